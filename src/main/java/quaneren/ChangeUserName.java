/*
 * Lets a signed-in user change their username. callScreen first runs a GetUanTask on a background
 * thread, and the scene is built only after it succeeds, with the fetched value filled into the
 * field. The Update button checks the password cache and validates the input. An unchanged name
 * returns straight to ManageDetails; a new one starts an AccountUpdateTask, which saves data on
 * success. Both tasks handle a proxy-auth failure the same way: show a proxy dialog, wait on a
 * ProxyWaitTask, then retry the same call. The root, sp and box fields are shared between scene
 * building and setWaitOn/setWaitOff, which lay a progress indicator over the form.
 */
package quaneren;

import alert.AlertElement;

import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;

import quaneren.tasks.AccountUpdateTask;
import quaneren.tasks.GetUanTask;
import quaneren.tasks.ProxyWaitTask;

import container.PersonalDetailsContainer;

import fidsOps.utils.InputValidation;
import fidsOps.utils.UsernameAttribute;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import persistance.Save;

import utils.Alerts;

public class ChangeUserName extends PrivemexScreen {
	
	/**
	 * Stacks the scroll pane and, while waiting, the progress box on top of it; setWaitOn and
	 * setWaitOff add and remove that box.
	 */
	StackPane root = new StackPane();
	ScrollPane sp = new ScrollPane();
	
	ProgressIndicator pi = new ProgressIndicator();
	VBox box = new VBox(pi);
	
	FormatManager formatter = new FormatManager();
	BorderPane infoElementPane;
	Text infoText = new Text("Create your new username");
	
	/**
	 * Holds the username returned by GetUanTask and stays empty until that task succeeds; doScene
	 * prefills the field from it and the Update handler compares against it to spot an unchanged
	 * name.
	 */
	String uan = "";
	
	@Override
	public void callScreen(PrivemexState appState, Stage primaryStage, PrivemexScreen previousScreen) {
		// No scene is set here; the screen appears only from the success handler of the username
		// fetch.
		getUan(appState, primaryStage, previousScreen);
	}

	@Override
	public void setPersonalDetails(PersonalDetailsContainer persDeetsCon) {
		
	}
	
	
	/**
	 * Each call, including each proxy retry, creates a fresh task and thread, since a task runs
	 * once.
	 */
	private void getUan(PrivemexState appState, Stage primaryStage, PrivemexScreen previousScreen) {
	
		//delegate get uan task
		GetUanTask task = new GetUanTask(appState);
		
		task.setOnSucceeded(e -> {
			// Must be assigned before doScene runs, because doScene reads uan into the text field.
			uan = task.getUan();
			
			appState.doLoginCheck(this.getClass());
			primaryStage.setScene(doScene(appState, primaryStage));					
			primaryStage.show();
		});
		
		task.setOnFailed(e -> {
			// A proxy-auth failure opens the dialog and retries; any other failure just clears the
			// wait state.
			if (task.getProxyAuthRequired()) {
	    		
	    		//set the proxy dialog waiting
	    		ProxyAuthDialog prox = new ProxyAuthDialog();
	    		prox.doDialog();

	    		//set the alerts
	    		Alerts alerts = new Alerts();
	    		
	    		//wait for proxy dialog to return
	    		ProxyWaitTask wait = new ProxyWaitTask(appState, prox);
	    		Thread proxyWaitThread = new Thread(wait);
	    		proxyWaitThread.start();

	    		//when proxy dialog returns okay, try getting the uan again
	    		wait.setOnSucceeded(ee -> {
	    			// Retries with the same arguments, so the loop ends only on success, a
	    			// non-proxy failure or a failed proxy wait.
	    			getUan(appState, primaryStage, previousScreen);
	    		});
	    		
	    		//if the proxy wait fails, show the proxy alert
	    		wait.setOnFailed(ee -> {
	    			alerts.setProxyAuthRequiredAlert(appState);
					// The wait is cleared on previousScreen because this screen's scene has not
					// been shown yet.
					previousScreen.setWaitOff(appState);
	    		});
	    	} else {
	    		previousScreen.setWaitOff(appState);
	    	}
		});

		Thread thread = new Thread(task);
		thread.start();
	}
	
	private Scene doScene(PrivemexState appState, Stage primaryStage) {
		
		//log test firing of the screen
		LoggingUtilities.log(LoggingUtilities.Level.INFO,this.getClass(),"setting up ChangeUserName screen");
		
		//setup the screen
		GridPane grid = formatter.getTitleNoImage("Edit your account");
		// Rows count up from 1, one per element: info text 1, alert pane 2, label 3, field 4,
		// error label 5.
		int vertGridPosition = 1;
		
		formatter.setLargerInfoTextFormat(infoText);
		grid.add(infoText, 0, vertGridPosition++);
		GridPane.setMargin(infoText, formatter.getWeightedInsets(0, 0, 25, 0));
		
		//adding the alert pane
		infoElementPane = formatter.doInitAlertPane(appState, grid, infoText, vertGridPosition++, formatter.getWeightedInsets(0, 0, 25, 0));
		
		//set the staring screen labels and fields.
		Text userNameText = new Text("Username");
			formatter.setLargerInfoTextFormat(userNameText);
		grid.add(userNameText, 0, vertGridPosition++);
		GridPane.setMargin(userNameText, formatter.getWeightedInsets(0, 0, 5, 0));
		
		TextField userNameField = new TextField();
		userNameField.setText(uan);
		// Spans two columns and one row.
		grid.add(userNameField, 0, vertGridPosition++, 2, 1);
		formatter.setTextFieldWidth(userNameField);
		GridPane.setMargin(userNameField,  formatter.getWeightedInsets(0, 0, 10, 0));
		
		//validation error labels
		Label userNameErrorLabel = new Label("");
			formatter.addErrorLabel(userNameErrorLabel, grid, vertGridPosition++);
		
		//now add button bars...
		BorderPane pb = new BorderPane();
		BorderPane.setMargin(grid, formatter.getWeightedInsets(0, 0, 0, 20));
		pb.setLeft(grid);
		
		//format and add button bars
		formatter.setBackgroundColor(pb);
		
		Button agreeBtn = new Button();
			agreeBtn.setText("    Update    ");
			formatter.setYesButtonFormat(agreeBtn);
		// Captured because inside the anonymous handlers below, this refers to the handler rather
		// than the screen.
		PrivemexScreen thisScreen = this;
		
		agreeBtn.setOnAction(new EventHandler<ActionEvent>() {
			
			Alerts alerts = new Alerts();
			
			@Override
			public void handle(ActionEvent event) {
				//do validation of input fields
				InputValidation inputValidator = new InputValidation();

				boolean validated = true;
				
				// Check if cache is present and not expired
                LoggingUtilities.log(LoggingUtilities.Level.INFO,this.getClass(),"checking if password cache has expired");
                // A missing or expired password cache sends the user to RegisteredUserHome with a
                // timeout alert and returns before any validation. Inside the handler,
                // this.getClass() logs the anonymous handler class.
                if (appState.getPasswordCacheTask() == null || appState.getPasswordCacheTask().isExpired()) {
                    LoggingUtilities.log(LoggingUtilities.Level.INFO,this.getClass(),"checking if password cache has expired - was null or expired");
                    alerts.setSessionTimeoutAlert(appState);
                    RegisteredUserHome home = new RegisteredUserHome();
                    home.callScreen(appState, primaryStage, thisScreen);
                    return;
                } else {
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "checking if password cache has expired - was not null or expired");
                }
		
				UsernameAttribute userNameValidator = new UsernameAttribute();
				// Invalid input shows the validator's message under the field and blocks the
				// update; valid input clears any earlier error.
				if (userNameValidator.isValid(userNameField.getText()) == false) {
					formatter.setErrorLabelOn(userNameErrorLabel, userNameValidator.getErrorMessage(), formatter, userNameField, formatter.getWeightedInsets(0, 0, 10, 0));
					validated = false;
				} else {
					formatter.setErrorLabelOff(userNameErrorLabel, formatter, userNameField, formatter.getWeightedInsets(0, 0, 10, 0));
				}


				// On a validation error the alert pane is turned off, leaving only the field's own
				// error visible.
				if (validated == false) {
					formatter.setAlertPaneOff(appState, infoElementPane, formatter, infoText, formatter.getWeightedInsets(0, 0, 25, 0));
				} else { if (userNameField.getText().equals(uan)) {
					//user name is same as previously, no need to do anything
					ManageDetails details = new ManageDetails();
					// For example, a fetched name of "alice" with "alice" still in the field goes
					// straight back to ManageDetails with no network call and no wait screen.
					details.callScreen(appState, primaryStage, thisScreen);
				} else {
					
					//turn on the wait screen
					setWaitOn();
					
					//carry out the change
					doTasks(appState,primaryStage,userNameField.getText(),appState.getAccountDeviceId(),appState.getCredentialId(),appState.getDeviceToken(),Integer.toString(appState.getDeviceId()),thisScreen);
				} }
			}
		});
		
		Button cancelBtn = new Button();
		
		cancelBtn.setText("    Back    ");
			formatter.setNoButtonFormat(cancelBtn);
		
		cancelBtn.setOnAction(new EventHandler<ActionEvent>() {
			
			@Override
			public void handle(ActionEvent event) {
				
				// The wait overlay goes up before the cache check; both branches then move to
				// another screen.
				setWaitOn();
				
				if (appState.getPasswordCacheTask() == null || appState.getPasswordCacheTask().isExpired()) {
                    LoggingUtilities.log(LoggingUtilities.Level.INFO,this.getClass(),"checking if password cache has expired - was null or expired");
					Alerts alerts = new Alerts();
					alerts.setSessionTimeoutAlert(appState);
					RegisteredUserHome home = new RegisteredUserHome();
					home.callScreen(appState, primaryStage, thisScreen);
				} else {
				ManageDetails manageDetails = new ManageDetails();
				manageDetails.callScreen(appState, primaryStage, thisScreen);
				}
			}
		});
		
		BorderPane buttonPane = new BorderPane();
		
		buttonPane.setLeft(cancelBtn);
		buttonPane.setRight(agreeBtn);
		
		//set the padding
		buttonPane.setPadding(formatter.getWeightedInsets(10, 25, 15, 45));
		pb.setBottom(buttonPane);
		
		//setup the scroll pane
		sp.setContent(pb);
		sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		sp.setFitToHeight(true);
		sp.setFitToWidth(true);
		
		root.getChildren().add(sp);
		
		Scene scene = new Scene(root, formatter.getScreenWidth(), formatter.getScreenHeight());
		
		return scene;
	}
	
	/**
	 * The uan parameter is the new name typed by the user and shadows the field holding the
	 * fetched one.
	 */
	private void doTasks(PrivemexState appState, Stage primaryStage, String uan, int accountDeviceId, int credentialId, String deviceToken, String deviceId, PrivemexScreen previousScreen) {
		
		AccountUpdateTask task = new AccountUpdateTask(appState, uan, accountDeviceId, credentialId, deviceToken,
				deviceId);

		Alerts alerts = new Alerts();
		
		// A successful update persists app state through Save; if writing fails with IOException,
		// the user still lands on ManageDetails, but with a write-failure alert instead of the
		// success alert.
		task.setOnSucceeded(e -> {

			Save save = new Save();

			try {
				save.saveUANData(appState);
				alerts.setSuccessAlert(appState, "You have changed your username");
				ManageDetails details = new ManageDetails();
				details.callScreen(appState, primaryStage, previousScreen);
			} catch (IOException ex) {
				alerts.setFailedToWriteDataAlert(appState);
				ManageDetails details = new ManageDetails();
				details.callScreen(appState, primaryStage, previousScreen);
			}
		});

		task.setOnFailed(e -> {
			// Same proxy pattern as getUan: on a confirmed proxy wait, the update is re-sent with
			// identical arguments.
			if (task.getProxyAuthRequired()) {
				
				//set the proxy dialog waiting
				ProxyAuthDialog prox = new ProxyAuthDialog();
				prox.doDialog();
				
				// wait for proxy dialog to return
	    		ProxyWaitTask wait = new ProxyWaitTask(appState, prox);
	    		Thread proxyWaitThread = new Thread(wait);
	    		proxyWaitThread.start();

	    		//when proxy dialog returns okay, try the account update again
	    		wait.setOnSucceeded(ee -> {
	    			doTasks(appState, primaryStage, uan, accountDeviceId, credentialId, deviceToken, deviceId, previousScreen);
	    		});
	    		
	    		//if the proxy wait fails, show the proxy alert
	    		wait.setOnFailed(ee -> {
	    			alerts.setProxyAuthRequiredAlert(appState);
	    			// Here the wait is cleared on this screen itself, because its scene is visible
	    			// while the update runs.
	    			setWaitOff(appState);
	    		});
			} else {
	    		// turn off the wait screen
	    		setWaitOff(appState);
	    	}
		});
		
		Thread thread = new Thread(task);

		thread.start();
	}
	
	@Override
	public void setWaitOn() {
		// The centred box sits above sp in the StackPane, and disabling sp blocks input to the
		// form underneath.
		box.setAlignment(Pos.CENTER);
		pi.setDisable(false);
		pi.setVisible(true);
		pi.setManaged(true);
		sp.setDisable(true);
		root.getChildren().add(box);
	}
	
	@Override
	public void setWaitOff(PrivemexState appState) {
		
		// Reverses setWaitOn: hides the indicator, removes the box and re-enables the form.
		pi.setDisable(true);
		pi.setVisible(false);
		pi.setManaged(false);
		root.getChildren().remove(box);
		sp.setDisable(false);
		sp.setManaged(true);
		
		// If a task has set an alert element, it is shown. Otherwise an unknown-error alert is set
		// first, so the pane always has something to display.
		AlertElement errorEle = appState.getAlertElement();
		if (errorEle != null) {
			formatter.setAlertPaneOn(appState, infoElementPane, formatter, infoText, formatter.getWeightedInsets(0, 0, 25, 0));
		} else {
			Alerts alerts = new Alerts();
			alerts.setUnknownAlert(appState);
			formatter.setAlertPaneOn(appState, infoElementPane, formatter, infoText, formatter.getWeightedInsets(0, 0, 25, 0));
		}
	}
}
