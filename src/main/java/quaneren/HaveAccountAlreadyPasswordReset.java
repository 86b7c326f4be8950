/*
 * Shows the password-entry step used both for accessing an existing account and for resetting a
 * forgotten password, picking titles, button text, alerts and follow-on screens by whether
 * previousScreenId equals "CreateAccount". callScreen first fetches the uan on a background thread
 * when none is set, then builds and shows the scene. The main button validates both fields and
 * passes the confirmed password to a background task; success opens RegisteredUserHome with a
 * success alert. A proxy-authentication failure opens ProxyAuthDialog and retries once
 * ProxyWaitTask succeeds. setWaitOn lays a progress overlay over the disabled scroll pane, and
 * setWaitOff removes it and shows the alert pane.
 */
package quaneren;

import alert.AlertElement;

import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;
import privemex.DeviceData;

import quaneren.tasks.GetUanTask;
import quaneren.tasks.HaveAccountAlreadyPasswordResetTask;
import quaneren.tasks.PasswordCache;
import quaneren.tasks.ProxyWaitTask;

import container.PersonalDetailsContainer;

import fidsOps.utils.PasswordAttribute;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import utils.Alerts;

/* FX Screen that asks user for a new password
 * This screen is reused when accessing an existing account and when resetting a forgotten password
 * asks for password and confirm
 */
public class HaveAccountAlreadyPasswordReset extends PrivemexScreen { 

	/**
	 * Holds the scroll pane and, while waiting, the progress box stacked on top of it.
	 */
	StackPane root = new StackPane();
	
	ScrollPane sp = new ScrollPane();
	
	ProgressIndicator pi = new ProgressIndicator();
	/**
	 * Wrapping the indicator in one box lets setWaitOn and setWaitOff add and remove it as a
	 * single child of root.
	 */
	VBox box = new VBox(pi);

	FormatManager formatter = new FormatManager();
	/**
	 * Assigned only in doScene, so the button handler and setWaitOff depend on doScene having run
	 * first.
	 */
	BorderPane infoElementPane;
	
	/**
	 * Shared with setWaitOff, which passes it again when switching the alert pane on.
	 */
	Text infoText = new Text("Enter your new password");
	
	/**
	 * Only "CreateAccount" is ever compared; any other value, including this default, takes the
	 * forgotten-password path.
	 */
	String previousScreenId = "";
	
	/**
	 * An empty value makes callScreen fetch the uan before building the scene.
	 */
	String uan = "";

	/**
	 * Must be set before callScreen, because doScene reads it for the title and button text.
	 */
	public void setPreviousScreen(String previousScreenId) {
		this.previousScreenId = previousScreenId;
	}
	
	public void setUan(String uan) {
		this.uan = uan;
	}

	@Override
	public void callScreen(PrivemexState appState, Stage primaryStage, PrivemexScreen previousScreen) {
		// With no uan, scene construction moves into getUan's success handler, so nothing is shown
		// until the fetch finishes.
		if (uan.equals("")){
			getUan(appState, primaryStage, previousScreen);
		} else {
			appState.doLoginCheck(this.getClass());	
		primaryStage.setScene(doScene(appState, primaryStage));
		primaryStage.show();
		}
	}
	
	private Scene doScene(PrivemexState appState, Stage primaryStage){	
		LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "setting up HaveAccountAlreadyPasswordReset screen");

		GridPane grid;
		if (previousScreenId.equals("CreateAccount")) {
			grid = formatter.getTitleNoImage("Access an existing account");
		} else {
			grid = formatter.getTitleNoImage("Forgotten your password?");
		}
		// Each row takes the current value and then increments it, e.g. step text row 1, infoText
		// row 2, alert pane row 3, password label row 4, password field row 5, up to the confirm
		// error label at row 10.
		int vertGridPosition = 1;

		Text titleInfoText1 = new Text("Step 2 of 2");
		formatter.setLightInfoTextFormat(titleInfoText1);
		grid.add(titleInfoText1, 0, vertGridPosition++);
		GridPane.setMargin(titleInfoText1, formatter.getWeightedInsets(0, 0, 20, 0));
		
		formatter.setNormalTextFormat(infoText);
		grid.add(infoText, 0, vertGridPosition++);
		GridPane.setMargin(infoText, formatter.getWeightedInsets(0, 0, 25, 0));
		
		// alert elements
		infoElementPane = formatter.doInitAlertPane(appState, grid, infoText, vertGridPosition++, formatter.getWeightedInsets(0, 0, 30, 0));
	
		Text passwordText = new Text("Password");
		formatter.setNormalTextFormat(passwordText);
		grid.add(passwordText, 0, vertGridPosition++);
		GridPane.setMargin(passwordText, formatter.getWeightedInsets(0, 0, 5, 0));
		PasswordField passwordField = new PasswordField();
		formatter.setTextFieldWidth(passwordField);
		// Spans two columns so the field and its hint text can run wider than the first column.
		grid.add(passwordField, 0, vertGridPosition++, 2, 1);
		Text passwordInfoText = new Text("Your password must be a minimum of 10 characters and contain an uppercase character, a lowercase character,\r\n" + 
				"and either a number or a special character");
		formatter.setPasswordInfoTextFormat(passwordInfoText);
		grid.add(passwordInfoText, 0, vertGridPosition++, 2, 1);
		GridPane.setMargin(passwordInfoText, formatter.getWeightedInsets(0, 0, 15, 0));	
		
		// password error label
		Label passwordErrorLabel = new Label("");
		formatter.addErrorLabel(passwordErrorLabel, grid, vertGridPosition++);

		Text confPasswordText = new Text("Confirm password");
		formatter.setNormalTextFormat(confPasswordText);
		grid.add(confPasswordText, 0, vertGridPosition++);
		GridPane.setMargin(confPasswordText, formatter.getWeightedInsets(0, 0, 5, 0));
		PasswordField confPasswordField = new PasswordField();
		formatter.setTextFieldWidth(confPasswordField);
		grid.add(confPasswordField, 0, vertGridPosition++, 2, 1);
		
		// password confirm error label
		Label confPasswordErrorLabel = new Label("");
		formatter.addErrorLabel(confPasswordErrorLabel, grid, vertGridPosition++);
		
		// add space to the bottom
		GridPane.setMargin(confPasswordField, formatter.getWeightedInsets(0, 0, 15, 0));	
		
		BorderPane pb = new BorderPane();
		BorderPane.setMargin(grid, formatter.getWeightedInsets(0, 0, 0, 20));
		pb.setLeft(grid); 
		formatter.setBackgroundColor(pb);
		
		// this is the code to add a button bar at the bottom of the screen
		Button agreeBtn = new Button();
		if (previousScreenId.equals("CreateAccount")) {
			LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "Create account was prev screen");
			agreeBtn.setText("    Create account    ");
		} else {
			LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "Create account was not prev screen");
			agreeBtn.setText("    Update    ");
		}
		formatter.setYesButtonFormat(agreeBtn);
		// Kept in a local because inside the anonymous handlers `this` would refer to the handler,
		// not the screen.
		PrivemexScreen thisScreen = this;
		agreeBtn.setOnAction(new EventHandler<ActionEvent>() {
			// These are read when the handler object is created during doScene, before any task
			// runs, so they hold the state that the failure path puts back.
			DeviceData curData = appState.getDeviceData();
			PasswordCache curPwCache = appState.getPasswordCacheTask();
			@Override
			public void handle(ActionEvent event) {
				boolean validated = true;
				
				// Set when the basic attribute check fails, so the keystore policy check is
				// skipped and only the first error message shows in the password label.
				boolean passwordError = false;
				PasswordAttribute pwAttribute = new PasswordAttribute();
				if (!pwAttribute.isValid(passwordField.getText())){
					validated = false;
					passwordError = true;
					formatter.setErrorLabelOn(passwordErrorLabel, pwAttribute.getErrorMessage(), formatter, 
							passwordInfoText, formatter.getWeightedInsets(0, 0, 15, 0));
				} else {
					formatter.setErrorLabelOff(passwordErrorLabel, formatter, 
							passwordInfoText, formatter.getWeightedInsets(0, 0, 15, 0));
				}
				if (!passwordError){
					if (!appState.getKeystoreAccessor().checkPasswordForPolicyCompliance(passwordField.getText().toCharArray())) {
						validated = false;
						formatter.setErrorLabelOn(passwordErrorLabel, "Password does not meet requirements", formatter, 
								passwordInfoText, formatter.getWeightedInsets(0, 0, 15, 0));
					} else {
						formatter.setErrorLabelOff(passwordErrorLabel, formatter, 
								passwordInfoText, formatter.getWeightedInsets(0, 0, 15, 0));
					}
				}
				// Checked regardless of the earlier results, so one click updates both error
				// labels together.
				if (!passwordField.getText().equals(confPasswordField.getText())){
					validated = false;
					formatter.setErrorLabelOn(confPasswordErrorLabel, "Passwords do not match", formatter, 
							confPasswordField, formatter.getWeightedInsets(0, 0, 0, 0));
				} else {
					formatter.setErrorLabelOff(confPasswordErrorLabel, formatter, 
							confPasswordField, formatter.getWeightedInsets(0, 0, 0, 0));
				}
				// Any validation error switches the alert pane off and stops here without starting
				// the task.
				if (!validated) {
					formatter.setAlertPaneOff(appState, infoElementPane, formatter, infoText, formatter.getWeightedInsets(0, 0, 30, 0));
					return;
				}
				// The overlay stays until setWaitOff runs on failure or the next screen replaces
				// this scene.
				setWaitOn();
				// The confirm field is passed, which equals the password field once the match
				// check has passed.
				doTasks(appState, primaryStage,confPasswordField.getText().toCharArray(), curPwCache, curData, thisScreen);			
			}
		});
		
		Button cancelBtn = new Button();
		cancelBtn.setText("    Cancel    ");
		formatter.setNoButtonFormat(cancelBtn);
		cancelBtn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "back button pressed, going back to existing user home");
				// Outside the create-account flow, cancel returns to RegisteredUserHome; otherwise
				// it returns to CreateAccount.
				if (!previousScreenId.equals("CreateAccount")) {
					LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "Create account was not prev screen");
					setWaitOn();
					RegisteredUserHome existingUserHome = new RegisteredUserHome();
					existingUserHome.callScreen(appState, primaryStage, null);
				} else {
					LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "Create account was prev screen");
					CreateAccount screen = new CreateAccount();
					screen.callScreen(appState, primaryStage, thisScreen);
				}
			}
		});
		
		BorderPane buttonPane = new BorderPane();
		buttonPane.setRight(agreeBtn);
		buttonPane.setLeft(cancelBtn);
		buttonPane.setPadding(formatter.getWeightedInsets(10, 25, 15, 45));
		pb.setBottom(buttonPane);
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
	 * Runs HaveAccountAlreadyPasswordResetTask on a new thread and routes the result, calling
	 * itself again to retry with the same password, cache and device data after proxy
	 * authentication.
	 */
	private void doTasks(PrivemexState appState, Stage primaryStage, char[] password, PasswordCache curPwCache, DeviceData curData, PrivemexScreen thisScreen) {
		HaveAccountAlreadyPasswordResetTask task = new HaveAccountAlreadyPasswordResetTask(appState, password, curPwCache, curData);
		LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "do tasks for have account already password reset screen");
		// Both branches open RegisteredUserHome and differ only in the success message.
		task.setOnSucceeded(e -> {
			LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "success do tasks");
			if (previousScreenId.equals("CreateAccount")) {
				LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "Create account was prev screen");
				Alerts alerts = new Alerts();
				alerts.setSuccessAlert(appState, "Your existing account is now created");
				RegisteredUserHome existingUserHome = new RegisteredUserHome();
				existingUserHome.callScreen(appState, primaryStage, thisScreen);
			} else {
				LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "Create account was not prev screen");
				Alerts alerts = new Alerts();
				alerts.setSuccessAlert(appState, "You have changed your password");
				RegisteredUserHome existingUserHome = new RegisteredUserHome();
				existingUserHome.callScreen(appState, primaryStage, thisScreen);
			}
		});
		task.setOnFailed(e -> {
			LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "failed do tasks");
			// A proxy failure keeps the overlay on while the dialog is shown, and the retry builds
			// a fresh task.
			if (task.getProxyAuthRequired()) {
				ProxyAuthDialog prox = new ProxyAuthDialog();
				prox.doDialog();
				ProxyWaitTask wait = new ProxyWaitTask(appState, prox);
				Thread thread1 = new Thread(wait);
				thread1.start();
				wait.setOnSucceeded(ee -> {
					doTasks(appState, primaryStage, password, curPwCache, curData, thisScreen);
				});
				// If proxy authentication fails, a proxy alert is stored in appState and
				// setWaitOff then shows it in the alert pane.
				wait.setOnFailed(ee -> {
					Alerts alerts = new Alerts();
					alerts.setProxyAuthRequiredAlert(appState);
					setWaitOff(appState);
				});
			} else {
				// The values saved when the button handler was created are put back into appState
				// only outside the create-account flow.
				if (!previousScreenId.equals("CreateAccount")) {
					LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "Create account was not prev screen");
					// restore the previous password cache and device data
					appState.updatePasswordCacheTask(curPwCache.getPasswordCache());
					appState.setDeviceData(curData);
					appState.setPasswordCacheTask(password);
				}
				setWaitOff(appState);
			}
		});
		// The task runs off the UI thread; its handlers decide which screen comes next.
		Thread thread = new Thread(task);
		thread.start();
	}
	
	@Override
	public void setPersonalDetails(PersonalDetailsContainer persDeetsCon) {
		//not needed
	}
	
	/**
	 * Fetches the uan in the background, then builds and shows this screen; on a proxy failure it
	 * retries by calling itself after ProxyWaitTask succeeds.
	 */
	private void getUan(PrivemexState appState, Stage primaryStage, PrivemexScreen previousScreen){
		GetUanTask task = new GetUanTask(appState);
		task.setOnSucceeded(e -> {
			uan = task.getUan();
			appState.doLoginCheck(this.getClass());	
			primaryStage.setScene(doScene(appState, primaryStage));
			primaryStage.show();
		});
		task.setOnFailed(e -> {
			// Failures turn off the wait state of previousScreen, because this screen's scene has
			// not been shown yet.
			if (task.getProxyAuthRequired()) {
				ProxyAuthDialog prox = new ProxyAuthDialog();
				prox.doDialog();
				Alerts alerts = new Alerts();
				ProxyWaitTask wait = new ProxyWaitTask(appState, prox);
				Thread thread1 = new Thread(wait);
				thread1.start();
				wait.setOnSucceeded(ee ->{
					getUan(appState, primaryStage, previousScreen);
				});
				wait.setOnFailed(ee -> {
					// set the proxy auth alert in the app state
					alerts.setProxyAuthRequiredAlert(appState);
					previousScreen.setWaitOff(appState);
				});
			} else {
				previousScreen.setWaitOff(appState);
			}
		});
		Thread thread = new Thread(task);
		thread.start();
	}
	
	@Override
	public void setWaitOn() {
		box.setAlignment(Pos.CENTER);
		pi.setDisable(false);
		pi.setVisible(true);
		pi.setManaged(true);
		// Disabling the scroll pane blocks input to the form while the overlay is up.
		sp.setDisable(true);
		root.getChildren().add(box);
	}

	@Override
	public void setWaitOff(PrivemexState appState) {
		pi.setDisable(true);
		pi.setVisible(false);
		pi.setManaged(false);
		root.getChildren().remove(box);
		sp.setDisable(false);
		sp.setManaged(true);
		// The alert pane is always switched on; with no alert element in appState, an unknown
		// alert is stored first so the pane has something to show.
		AlertElement errorEle = appState.getAlertElement();
		if (errorEle != null) {
			formatter.setAlertPaneOn(appState, infoElementPane, formatter, infoText, formatter.getWeightedInsets(0, 0, 30, 0));
		} else {
			Alerts alerts = new Alerts();
			alerts.setUnknownAlert(appState);
			formatter.setAlertPaneOn(appState, infoElementPane, formatter, infoText, formatter.getWeightedInsets(0, 0, 30, 0));
		}
	}
}
