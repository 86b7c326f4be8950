/*
 * Builds and shows the screen where a user views their account and profile details. callScreen
 * starts a background task that loads personal details and the user name; on success the results
 * go into the fields and doScene builds the scene from them, and on failure the screen either asks
 * for proxy credentials and retries or returns control to the previous screen through its
 * setWaitOff. The fields root, sp, box and infoElementPane are shared between doScene and the wait
 * methods: setWaitOn lays a progress indicator over the scroll pane, and setWaitOff removes it and
 * shows an alert pane.
 */
package quaneren;

import alert.AlertElement;

import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;

import quaneren.tasks.GetAllDetailsTask;
import quaneren.tasks.ProxyWaitTask;

import container.PersonalDetailsContainer;

import java.text.ParseException;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import utils.Alerts;

public class ManageDetails extends PrivemexScreen {

	/**
	 * Stays null until the load task succeeds; doScene then shows empty profile values.
	 */
	PersonalDetailsContainer persDeetsCon;
	
	StackPane root = new StackPane();	
	ScrollPane sp = new ScrollPane();
	
	ProgressIndicator pi = new ProgressIndicator();
	/**
	 * Overlay holding the progress indicator, stacked on root above sp by setWaitOn and removed by
	 * setWaitOff.
	 */
	VBox box = new VBox(pi);
	
	FormatManager formatter = new FormatManager();
	/**
	 * Set by doScene and later used by setWaitOff to show an alert, so setWaitOff relies on
	 * doScene having run.
	 */
	BorderPane infoElementPane;
	Text infoText = new Text("Edit your account and profile details");
	/**
	 * Empty until the load task succeeds, so the username row stays blank if the scene is built
	 * without it.
	 */
	String uan = "";
	
	@Override
	public void callScreen(PrivemexState appState, Stage primaryStage, PrivemexScreen previousScreen) {	
		//get the data for the screen
		getDetails(appState, primaryStage, previousScreen);	
	}
	
	private void getDetails(PrivemexState appState, Stage primaryStage, PrivemexScreen previousScreen) {
		
		GetAllDetailsTask task = new GetAllDetailsTask(appState);
		
		task.setOnSucceeded(e -> {
			//set the data first
			setPersonalDetails(task.getPersonalDetailsContainer());
			// Both values must be stored before doScene runs, because doScene reads persDeetsCon
			// and uan to fill its text rows.
			uan = task.getUan();
			
			appState.doLoginCheck(getClass());
			//now setup and show scene
			primaryStage.setScene(doScene(appState, primaryStage));
			primaryStage.show();
			
		});		
		
		task.setOnFailed(e -> {
			// Proxy credentials are needed: show the dialog, then wait in the background for it to
			// finish before retrying.
			if (task.getProxyAuthRequired()) {
				
				//first show the dialog
				ProxyAuthDialog prox = new ProxyAuthDialog();
				prox.doDialog();
				
				//now setup the wait thread for the dialog
				Alerts alerts = new Alerts();
				ProxyWaitTask wait = new ProxyWaitTask(appState, prox);
				Thread thread1 = new Thread(wait);
				thread1.start();
				
				// Retries the whole load by calling getDetails again, so a repeated proxy failure
				// shows the dialog again.
				wait.setOnSucceeded(ee -> {
					//now check again
					getDetails(appState, primaryStage, previousScreen);
				});
				
				wait.setOnFailed(ee -> {
					// The alert is recorded in appState first so that the previous screen's
					// setWaitOff can find it and display it.
					alerts.setProxyAuthRequiredAlert(appState);
					previousScreen.setWaitOff(appState);
				});	
				
			} else {
				// Any other failure leaves this screen unshown and returns the previous screen to
				// its usable state.
				previousScreen.setWaitOff(appState);
			}	
		});
		
		// The task runs on its own thread so the load does not block the caller.
		Thread thread = new Thread(task);
		thread.start();
	}
	
	private Scene doScene(PrivemexState appState, Stage primaryStage) {
		
		LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "setting up ManageDetails screen");
		
		// Create title 
		GridPane grid = formatter.getTitleNoImage("Manage your details");
		
		//keep track of the grid position
		int vertGridPosition = 1;
		
		formatter.setLightInfoTextFormat(infoText);
		grid.add(infoText, 0, vertGridPosition++);
		GridPane.setMargin(infoText, formatter.getWeightedInsets(10, 0, 25, 0));
		
		//this is where an info/alert pane goes if required
		infoElementPane = formatter.doInitAlertPane(appState, grid, infoText, vertGridPosition++, 
				formatter.getWeightedInsets(10, 0, 15, 0));
		
		//ACCOUNT
		BorderPane accountPane = new BorderPane();
		
		Text accountText = new Text("Your account");
		formatter.setBlackHeadingManageDetailsTextFormat(accountText);
		accountPane.setLeft(accountText);
		
		HyperLinkCreator linkCreator = new HyperLinkCreator();
		
		ChangeUserName changeUAN = new ChangeUserName();
		Hyperlink editUANDetails = linkCreator.createHyperLinkCheckPasswordCache(primaryStage, appState, changeUAN, this, "Edit",
				HyperLinkCreator.class);
		accountPane.setRight(editUANDetails);
		
		// The first time the Edit link gains focus, focus moves to the grid instead, so the link
		// does not appear focused when the screen first shows; later focus changes are left alone.
		BooleanProperty firstTime = new SimpleBooleanProperty(true);
		editUANDetails.focusedProperty().addListener((observable, oldValue, newValue) -> {
			  if (newValue && firstTime.get()) {
			    grid.requestFocus(); // Delegate the focus to container.
			    firstTime.setValue(false); // Variable value changed for future references.
			  } 
			});
		
		grid.add(accountPane, 0, vertGridPosition++);	
		
		GridPane detailsGrid = new GridPane();
		detailsGrid.setAlignment(Pos.TOP_LEFT);
		detailsGrid.setHgap(formatter.getFormattedHgap(3));
		detailsGrid.setVgap(formatter.getFormattedVgap(3));
		detailsGrid.setPadding(formatter.getWeightedInsets(0, 20, 0, 0));	
		// Rows in detailsGrid: 0 username, 1 recovery code, 2 change password link.
		int detailsVertGridPosition = 0;
				
		Text userNameInfoText = new Text("Username:");
		formatter.setLightInfoTextFormat(userNameInfoText);
		detailsGrid.add(userNameInfoText, 0, detailsVertGridPosition);
		GridPane.setMargin(userNameInfoText, formatter.getWeightedInsets(5, 0, 5, 0));
		
		Text userNameText = new Text(uan);
		formatter.setLightInfoTextFormat(userNameText);
		detailsGrid.add(userNameText, 1, detailsVertGridPosition);		
		GridPane.setMargin(userNameText, formatter.getWeightedInsets(5, 0, 5, 60));
		detailsVertGridPosition++;
		
		Text recoveryCodeInfoText = new Text("Recovery code:");
		formatter.setLightInfoTextFormat(recoveryCodeInfoText);
		detailsGrid.add(recoveryCodeInfoText, 0, detailsVertGridPosition);
		GridPane.setMargin(recoveryCodeInfoText, formatter.getWeightedInsets(5, 0, 5, 0));
		
		// Displays the value held in appState.recoveryCodeForTest.
		Text recoveryCodeText = new Text(appState.recoveryCodeForTest);
		formatter.setLightInfoTextFormat(recoveryCodeText);
		detailsGrid.add(recoveryCodeText, 1, detailsVertGridPosition);		
		GridPane.setMargin(recoveryCodeText, formatter.getWeightedInsets(5, 0, 5, 60));
		detailsVertGridPosition++;
		
		ChangePassword changePassword = new ChangePassword();
		Hyperlink updateDetails = linkCreator.createHyperLinkCheckPasswordCache(primaryStage, appState, changePassword, this, "Change password",
				ChangePassword.class);
		// A negative left inset pulls the link slightly to the left.
		GridPane.setMargin(updateDetails, formatter.getWeightedInsets(5, 40, 0, -5));
		detailsGrid.add(updateDetails, 0, detailsVertGridPosition++);
		
		grid.add(detailsGrid, 0, vertGridPosition++);
		GridPane.setMargin(detailsGrid, formatter.getWeightedInsets(0, 0, 25, 0));
	
		//PROFILE	
		BorderPane profilePane = new BorderPane();
		
		Text profileText = new Text("Your profile");
		formatter.setBlackHeadingManageDetailsTextFormat(profileText);
		profilePane.setLeft(profileText);
		
		Hyperlink editOtherDetails = linkCreator.createChangeDetailsHyperLink(primaryStage, appState, this, "Edit",
				ChangePersonalDetails.class);
		profilePane.setRight(editOtherDetails);
		
		grid.add(profilePane, 0, vertGridPosition++);	
			
		GridPane details2Grid = new GridPane();
		details2Grid.setAlignment(Pos.TOP_LEFT);
		details2Grid.setHgap(formatter.getFormattedHgap(3));
		details2Grid.setVgap(formatter.getFormattedVgap(3));
		// Rows in details2Grid: 0 email, 1 given name, 2 family name, 3 date of birth.
		int detailsVertGrid2Position = 0;
		
		String name1 = "";
		String name2 = "";
		String dob = "";
		String email = "";
		// Without loaded details, all four profile values stay as empty strings.
		if (persDeetsCon != null) {
			name1 = persDeetsCon.getName1();
			name2 = persDeetsCon.getName2();
			try {
				// The stored date of birth is converted to display form by appState; if that
				// throws ParseException, dob stays empty.
				dob = appState.getDisplayDob(persDeetsCon.getDob());
			} catch (ParseException e) {
				//leave date of birth blank if it can't be parsed
			}
			email = persDeetsCon.getEmail();
		}
		
		Text emailInfoText = new Text("Email: ");
		formatter.setLightInfoTextFormat(emailInfoText);
		details2Grid.add(emailInfoText, 0, detailsVertGrid2Position);
		GridPane.setMargin(emailInfoText, formatter.getWeightedInsets(5, 40, 5, 0));
		
		Text emailNameText = new Text(email);
		formatter.setLightInfoTextFormat(emailNameText);
		details2Grid.add(emailNameText, 1, detailsVertGrid2Position);	
		GridPane.setMargin(emailNameText, formatter.getWeightedInsets(5, 0, 5, 60));
		detailsVertGrid2Position++;
		
		Text givenNameInfoText = new Text("Given name: ");
		formatter.setLightInfoTextFormat(givenNameInfoText);
		details2Grid.add(givenNameInfoText, 0, detailsVertGrid2Position);
		GridPane.setMargin(givenNameInfoText, formatter.getWeightedInsets(5, 40, 5, 0));
		
		Text givenNameText = new Text(name1);
		formatter.setLightInfoTextFormat(givenNameText);
		details2Grid.add(givenNameText, 1, detailsVertGrid2Position);		
		GridPane.setMargin(givenNameText, formatter.getWeightedInsets(5, 0, 5, 60));
		detailsVertGrid2Position++;
			
		Text familyNameInfoText = new Text("Family/Surname: ");
		formatter.setLightInfoTextFormat(familyNameInfoText);
		details2Grid.add(familyNameInfoText, 0, detailsVertGrid2Position);
		GridPane.setMargin(familyNameInfoText, formatter.getWeightedInsets(5, 40, 5, 0));	
			
		Text familyNameText = new Text(name2);
		formatter.setLightInfoTextFormat(familyNameText);
		details2Grid.add(familyNameText, 1, detailsVertGrid2Position);	
		GridPane.setMargin(familyNameText, formatter.getWeightedInsets(5, 0, 5, 60));
		detailsVertGrid2Position++;
		
		Text dobInfoText = new Text("Date of birth: ");
		formatter.setLightInfoTextFormat(dobInfoText);
		details2Grid.add(dobInfoText, 0, detailsVertGrid2Position);
		GridPane.setMargin(dobInfoText, formatter.getWeightedInsets(5, 40, 5, 0));	
		
		Text dobText = new Text();
		dobText.setText(dob);
		formatter.setLightInfoTextFormat(dobText);		
		details2Grid.add(dobText, 1, detailsVertGrid2Position);	
				
		GridPane.setMargin(dobText, formatter.getWeightedInsets(5, 0, 5, 60));
		detailsVertGrid2Position++;
		
		grid.add(details2Grid, 0, vertGridPosition++);
						
		BorderPane pb = new BorderPane();		
		BorderPane.setMargin(grid, formatter.getWeightedInsets(0, 0, 0, 20));		
		pb.setLeft(grid);		
		formatter.setBackgroundColor(pb);			
		
		Button cancelBtn = new Button();
		cancelBtn.setText("    Back    ");
		formatter.setNoButtonFormat(cancelBtn);
		// Kept in a local because inside the anonymous handler below, this would refer to the
		// handler rather than the screen.
		PrivemexScreen thisScreen = this;
		cancelBtn.setOnAction(new EventHandler<ActionEvent>() {
			
			@Override
			public void handle(ActionEvent event) {
				LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "cancelling, going back to prev screen");
				// The overlay is shown before the next screen loads, since that screen's task runs
				// in the background.
				setWaitOn();
				RegisteredUserHome existingUserHome = new RegisteredUserHome();
				// This screen is passed as the previous one, the role in which getDetails here
				// calls setWaitOff on a failed load.
				existingUserHome.callScreen(appState, primaryStage, thisScreen);				
			}			
		});

		BorderPane buttonPane = new BorderPane();	
		buttonPane.setLeft(cancelBtn);
		buttonPane.setPadding(formatter.getWeightedInsets(10, 25, 15, 45));
		
		pb.setBottom(buttonPane);
		
		
		sp.setContent(pb);
		sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);	
		sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		// Together with fit to width, the content is stretched to fill the viewport, and scroll
		// bars appear only when the content is larger.
		sp.setFitToHeight(true);
		sp.setFitToWidth(true);
		
		//the scene's root is the stackpane holding the scroll pane
		root.getChildren().add(sp);	
		
		Scene scene = new Scene(root, formatter.getScreenWidth(), formatter.getScreenHeight());
		
		primaryStage.setOnCloseRequest(event -> {
		});
		
		return scene;
	}	

	@Override
	public void setPersonalDetails(PersonalDetailsContainer persDeetsCon) {
		this.persDeetsCon = persDeetsCon;
	}

	@Override
	public void setWaitOn() {
		// Enables and shows the indicator, disables the content underneath so it takes no input,
		// and stacks the overlay on top.
		box.setAlignment(Pos.CENTER);
		pi.setDisable(false);
		pi.setVisible(true);
		pi.setManaged(true);
		sp.setDisable(true);
		root.getChildren().add(box);	
	}

	@Override
	public void setWaitOff(PrivemexState appState) {
		// Reverses setWaitOn: hides the indicator, removes the overlay and enables the scroll pane
		// again.
		pi.setDisable(true);
		pi.setVisible(false);
		pi.setManaged(false);
		root.getChildren().remove(box);	
		sp.setDisable(false);
		sp.setManaged(true);
				
		// An alert pane is always shown here; when appState holds no alert element, an
		// unknown-error alert is first stored in appState so there is something to display.
		AlertElement errorEle = appState.getAlertElement();
		if (errorEle!= null) {
	
			formatter.setAlertPaneOn(appState, infoElementPane, formatter, infoText, 
				formatter.getWeightedInsets(10, 0, 15, 0));
			
		} else {
			//no alert was set, so show an unknown error
			Alerts alerts = new Alerts();
			alerts.setUnknownAlert(appState);
			
			formatter.setAlertPaneOn(appState, infoElementPane, formatter, infoText, 
				formatter.getWeightedInsets(10, 0, 15, 0));
		}
	}
}
