/*
 * Shows a form for changing the keystore password and moves on to another screen when it finishes.
 * callScreen only starts a background GetUanTask. The scene is built and shown when the task
 * succeeds. If proxy authentication is required, the fetch is retried after a proxy dialog, and on
 * other failures control goes back to the previous screen. The Update handler validates all three
 * fields, then changes, saves and re-caches the password. The root, sp, box and pi fields are
 * shared between the wait toggles and the scene, and infoElementPane exists only after doScene has
 * run.
 */
package quaneren;

import alert.AlertElement;

import au.gov.abr.akm.exceptions.IncorrectPasswordException;
import au.gov.abr.akm.exceptions.InvalidStateException;
import au.gov.abr.akm.exceptions.KeyProtectionException;
import au.gov.abr.akm.exceptions.KeyStoreWriteException;
import au.gov.abr.akm.exceptions.PasswordPolicyException;
import au.gov.abr.akm.utilities.LoggingUtilities;
import au.gov.abr.akm.utilities.LoggingUtilities.Level;

import privemex.PrivemexState;

import quaneren.tasks.GetUanTask;
import quaneren.tasks.ProxyWaitTask;

import container.PersonalDetailsContainer;

import fidsOps.utils.PasswordAttribute;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import utils.Alerts;

/**
 * 
 * ChangePassword - displays the Change Password screen
 * 
 */

public class ChangePassword extends PrivemexScreen{
    
    
    /**
     * Holds the scroll pane; while waiting, setWaitOn also stacks box on top of it and setWaitOff
     * removes it again.
     */
    StackPane root = new StackPane();
    ScrollPane sp = new ScrollPane();
    ProgressIndicator pi = new ProgressIndicator();
    VBox box = new VBox(pi);
    FormatManager formatter = new FormatManager();
    /**
     * Assigned only inside doScene, so setWaitOff and the Update handler depend on the scene
     * having been built first.
     */
    BorderPane infoElementPane;
    /**
     * A field rather than a local, because setWaitOff also passes it to the formatter's alert-pane
     * calls outside doScene.
     */
    Text descText = new Text("Create a new password");
    /**
     * Stays empty until GetUanTask succeeds.
     */
    String uan = "";
	
    /**
     * Returns right after starting the fetch; the scene appears later, from the success handler in
     * getUan.
     */
    public void callScreen(PrivemexState appState, Stage primaryStage, PrivemexScreen previousScreen) {
		getUan(appState, primaryStage, previousScreen);
		
	}
    
    /**
     * Each call creates and starts a fresh GetUanTask; after a successful proxy wait, this method
     * calls itself again, so a second proxy failure repeats the dialog cycle.
     */
    private void getUan(PrivemexState appState, Stage primaryStage, PrivemexScreen previousScreen) {
    	GetUanTask task = new GetUanTask(appState);
		
		task.setOnSucceeded(e -> {
			uan = task.getUan();
			// The login check runs before the scene is built and shown.
			appState.doLoginCheck(this.getClass());
			primaryStage.setScene(doScene(appState, primaryStage));
			primaryStage.show();
		});

		task.setOnFailed(e -> {
			// Only a proxy-authentication failure gets a retry; any other failure falls through to
			// the else branch.
			if (task.getProxyAuthRequired() == true) {
				ProxyAuthDialog prox = new ProxyAuthDialog();
				prox.doDialog();
				Alerts alerts = new Alerts();
				
				// The wait task is given the dialog and runs on its own thread; success retries
				// the whole fetch.
				ProxyWaitTask wait = new ProxyWaitTask(appState, prox);
				
				Thread thread1 = new Thread(wait);
				thread1.start();
				
				wait.setOnSucceeded(ee -> {
					getUan(appState, primaryStage, previousScreen);
				});
				wait.setOnFailed(ee -> {
					alerts.setProxyAuthRequiredAlert(appState);
					// On failure this screen is never shown; the previous screen's busy state is
					// cleared so it can be used again.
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
	public void setPersonalDetails(PersonalDetailsContainer persDeetsCon) {
		
		
	}

	@Override
	public void setWaitOn() {
		box.setAlignment(Pos.CENTER);
		pi.setDisable(false);
		pi.setVisible(true);
		pi.setManaged(true);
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
AlertElement errorEle = appState.getAlertElement();
		
		if (errorEle != null) {
			formatter.setAlertPaneOn(appState, infoElementPane, formatter, descText, formatter.getWeightedInsets(0.0, 0.0, 20.0, 0.0));
		} else {
			Alerts alerts = new Alerts();
			alerts.setUnknownAlert(appState);
			formatter.setAlertPaneOn(appState, infoElementPane, formatter, descText, formatter.getWeightedInsets(5.0, 0.0, 20.0, 0.0));
		}
		
	}

	/**
	 * Each grid.add advances vertGridPosition. That gives banner row 0 spanning two columns,
	 * description row 1, alert pane row 2, current-password label, field and error rows 3 to 5,
	 * new-password rows 6 to 9 (label, field, info text, error), and confirm rows 10 to 12.
	 */
	private Scene doScene(PrivemexState appState, Stage primaryStage) {
    	LoggingUtilities.log(Level.INFO, this.getClass(), "setting up ChangePassword screen");
		GridPane grid = new GridPane();
		grid.setAlignment(Pos.TOP_LEFT);
		grid.setHgap(formatter.getFormattedHgap(3));
		grid.setVgap(formatter.getFormattedVgap(3));
		grid.setPadding(formatter.getWeightedInsets(20, 0, 0, 25));
		formatter.setBackgroundColor(grid);
		
		// Keeps track of current vert position in Grid
		int vertGridPosition = 0;
		
		//title text	
		Text bannerText = new Text("Change password"); 
		formatter.setTitleTextFormat(bannerText);
		
		//Banner text
		grid.add(bannerText, 0, vertGridPosition++, 2, 1);
		GridPane.setMargin(bannerText, formatter.getWeightedInsets(10, 0, 15, 0));
		
		//descriptive text
		formatter.setNormalTextFormat(descText);
		grid.add(descText, 0, vertGridPosition++);
		GridPane.setMargin(descText, formatter.getWeightedInsets(0, 0, 20, 0));
		
		// Reserves row 2 for the alert pane and keeps the returned pane for the later show and
		// hide calls.
		infoElementPane = formatter.doInitAlertPane(appState, grid, descText, vertGridPosition++, formatter.getWeightedInsets(0, 0, 20, 0));
		
		Text curPasswordText = new Text("Current password"); 
		formatter.setNormalTextFormat(curPasswordText);
		grid.add(curPasswordText, 0, vertGridPosition++);
					
		PasswordField curPasswordField = new PasswordField();
		formatter.setTextFieldWidth(curPasswordField);
		grid.add(curPasswordField, 0, vertGridPosition++, 2, 1);
		GridPane.setMargin(curPasswordField, formatter.getWeightedInsets(0, 0, 15, 0));
		
		Label curPasswordErrorLabel = new Label("");
		formatter.addErrorLabel(curPasswordErrorLabel, grid, vertGridPosition++);
		
		Text passwordText = new Text("New password"); 
		formatter.setNormalTextFormat(passwordText);
		grid.add(passwordText, 0, vertGridPosition++);
					
		PasswordField passwordField = new PasswordField();
		formatter.setTextFieldWidth(passwordField);
		grid.add(passwordField, 0, vertGridPosition++, 2, 1);
		
		Text passwordInfoText = new Text("Your password must be a minimum of 10 characters and contain an uppercase character, a lowercase character,\r\n"
				+ "and either a number or a special character");
		formatter.setPasswordInfoTextFormat(passwordInfoText);
		grid.add(passwordInfoText, 0, vertGridPosition++, 2, 1);
		GridPane.setMargin(passwordInfoText, formatter.getWeightedInsets(0, 0, 15, 0));

		Label passwordErrorLabel = new Label("");
		formatter.addErrorLabel(passwordErrorLabel, grid, vertGridPosition++);
		
		Text confPasswordText = new Text("Confirm new password"); 
		formatter.setNormalTextFormat(confPasswordText);
		grid.add(confPasswordText, 0, vertGridPosition++);
					
		PasswordField confPasswordField = new PasswordField();
		formatter.setTextFieldWidth(confPasswordField);
		grid.add(confPasswordField, 0, vertGridPosition++, 2, 1);
				
		Label confPasswordErrorLabel = new Label("");
		formatter.addErrorLabel(confPasswordErrorLabel, grid, vertGridPosition++);
		
		// Set after the error label is added; it still takes effect because a margin is a per-node
		// layout constraint.
		GridPane.setMargin(confPasswordField, formatter.getWeightedInsets(0, 0, 15, 0));
		
		//BorderPane to contain the Gridpane and keep scroll pane window 
		//the same size as the layout
		BorderPane pb = new BorderPane();
		BorderPane.setMargin(grid, formatter.getWeightedInsets(0,0,0,20));
		pb.setLeft(grid);
		formatter.setBackgroundColor(pb);
		
			//yes button
			Button agreeBtn = new Button();
			agreeBtn.setText("    Update    ");
			formatter.setYesButtonFormat(agreeBtn);
			// Inside the anonymous handlers below, this refers to the handler, so the screen is
			// captured here and passed on as the previous screen.
			PrivemexScreen thisScreen = this;
			
			agreeBtn.setOnAction(new EventHandler<ActionEvent>() {
				// Created once per handler and reused across clicks.
				Alerts alerts = new Alerts();
	        
	        @Override
	        public void handle(ActionEvent event) {
	        	
				// Every check runs even after one fails, so one click updates all three error
				// labels; validated collects the result.
				try {
					boolean validated = true;
					boolean passwordError = false;
					PasswordAttribute pwAttribute = new PasswordAttribute();
					LoggingUtilities.log(Level.INFO, this.getClass(), "entered curPasswordField");
					LoggingUtilities.log(Level.INFO, this.getClass(), "entered passwordField");
					LoggingUtilities.log(Level.INFO, this.getClass(), "entered confPasswordField");
					
					boolean curPasswordError = false;
					// Only emptiness is checked here; a wrong current password surfaces later as
					// IncorrectPasswordException from changePassword.
					if (curPasswordField.getText().equals("")) {
						validated = false;
						curPasswordError = true;
						formatter.setErrorLabelOn(curPasswordErrorLabel, "Password is required", formatter, curPasswordField, formatter.getWeightedInsets(0,0,15,0));
					} else {
						formatter.setErrorLabelOff(curPasswordErrorLabel, formatter, curPasswordField, formatter.getWeightedInsets(0,0,15,0));
					}
					
					// The local rule runs first; the keystore policy check below runs only if it
					// passes, so passwordErrorLabel shows a single message. For example, "abc"
					// shows the PasswordAttribute message and skips the policy call.
					if (pwAttribute.isValid(passwordField.getText()) == false) {
						validated = false;
						passwordError = true;
						formatter.setErrorLabelOn(passwordErrorLabel, pwAttribute.getErrorMessage(), formatter, passwordInfoText, formatter.getWeightedInsets(0,0,15,0));
					} else {
						formatter.setErrorLabelOff(passwordErrorLabel, formatter, passwordInfoText, formatter.getWeightedInsets(0,0,15,0));
					}
					
					if (passwordError == false) {
						if (appState.getKeystoreAccessor().checkPasswordForPolicyCompliance(passwordField.getText().toCharArray()) == false) {
							validated = false;
							formatter.setErrorLabelOn(passwordErrorLabel, "Password does not meet requirements", formatter, passwordInfoText, formatter.getWeightedInsets(0,0,15,0));
						} else {
							formatter.setErrorLabelOff(passwordErrorLabel, formatter, passwordInfoText, formatter.getWeightedInsets(0,0,15,0));
						}
					}
					
					boolean confPasswordError = false;
					// Mismatch is checked before emptiness, so the required message appears only
					// when the two fields match. For example, with both fields empty the labels
					// show "Confirm password is required".
					if (passwordField.getText().equals(confPasswordField.getText()) == false) {
						validated = false;
						confPasswordError = true;
						formatter.setErrorLabelOn(confPasswordErrorLabel, "Passwords do not match", formatter, confPasswordField, formatter.getWeightedInsets(0,0,0,0));
					} else {
						formatter.setErrorLabelOff(confPasswordErrorLabel, formatter, confPasswordField, formatter.getWeightedInsets(0,0,0,0));
					}
					
					if (confPasswordError == false) {
						if (confPasswordField.getText().equals("")) {
							validated = false;
							formatter.setErrorLabelOn(confPasswordErrorLabel, "Confirm password is required", formatter, confPasswordField, formatter.getWeightedInsets(0,0,0,0));
						} else {
							formatter.setErrorLabelOff(confPasswordErrorLabel, formatter, confPasswordField, formatter.getWeightedInsets(0,0,0,0));
						}
					}				
					
					// Any failed check hides the alert pane and returns before the keystore is
					// touched.
					if (validated == false) {
						formatter.setAlertPaneOff(appState, infoElementPane, formatter, descText, formatter.getWeightedInsets(0, 0, 20, 0));
						return;
					}
					
					LoggingUtilities.log(Level.INFO, this.getClass(), "changing password");
							
					// Order matters: the change, then the save, then the cache update. If
					// changePassword throws, nothing is saved and the cache keeps its old value.
					appState.getKeystoreAccessor().changePassword(curPasswordField.getText().toCharArray(), passwordField.getText().toCharArray());
							
					appState.getKeystoreAccessor().saveStore(appState);
							
					// Caches the new password; the Back button judges session expiry by this cache
					// task.
					appState.setPasswordCacheTask(passwordField.getText().toCharArray());
							
					LoggingUtilities.log(Level.INFO, this.getClass(), "going to existing user screen");
							
					// The success alert is set before ManageDetails is called.
					alerts.setSuccessAlert(appState, "You have changed your password");
					ManageDetails details = new ManageDetails();
					details.callScreen(appState, primaryStage, thisScreen);
				} catch (IncorrectPasswordException ex) {
					LoggingUtilities.log(Level.INFO, this.getClass(), "password not correct", ex);
					alerts.setIncorrectPasswordAlert(appState);
					formatter.setAlertPaneOn(appState, infoElementPane, formatter, descText, formatter.getWeightedInsets(0, 0, 20, 0));
				} catch (PasswordPolicyException ex) {
					LoggingUtilities.log(Level.INFO, this.getClass(), "password policy not met", ex);
					alerts.setPasswordPolicyAlert(appState);
					formatter.setAlertPaneOn(appState, infoElementPane, formatter, descText, formatter.getWeightedInsets(0, 0, 20, 0));
				} catch (KeyProtectionException | InvalidStateException | IOException | KeyStoreWriteException ex) {
					LoggingUtilities.log(Level.ERROR, this.getClass(), "keystore exception", ex);
					alerts.setKeystoreAlert(appState, ex);
					formatter.setAlertPaneOn(appState, infoElementPane, formatter, descText, formatter.getWeightedInsets(0, 0, 20, 0));
				}
	        }          
	    });
		
			//cancel button
			Button cancelBtn = new Button();
			cancelBtn.setText("    Back    ");
			formatter.setNoButtonFormat(cancelBtn);
			
			// Shows the wait state first, then picks the destination from the password cache.
			// Missing or expired goes to RegisteredUserHome with a session timeout alert;
			// otherwise it goes to ManageDetails.
			cancelBtn.setOnAction(new EventHandler<ActionEvent>() {
				 @Override
		            public void handle(ActionEvent event) {
		            	LoggingUtilities.log(Level.INFO, this.getClass(), "back button pressed, going back to existing user home");
		            	setWaitOn();
		            	
		            	if (appState.getPasswordCacheTask() == null || appState.getPasswordCacheTask().isExpired()) {
		            		LoggingUtilities.log(Level.INFO, this.getClass(), "checking if password cache has expired - was null or expired");
		            		Alerts alerts = new Alerts();
		            		alerts.setSessionTimeoutAlert(appState);
		            		RegisteredUserHome home = new RegisteredUserHome();
		            		home.callScreen(appState, primaryStage, thisScreen);
		            	} else {
		            		ManageDetails details = new ManageDetails();
		            		details.callScreen(appState, primaryStage, thisScreen);
		            	}
		            }         
		        });
					 
				// Back sits on the left and Update on the right.
				BorderPane buttonPane = new BorderPane();
				buttonPane.setLeft(cancelBtn);
				buttonPane.setRight(agreeBtn);
				buttonPane.setPadding(formatter.getWeightedInsets(10, 25, 15, 45)); 
				pb.setBottom(buttonPane);
		
				// Fitting to width and height makes pb stretch to fill the scroll viewport.
				sp.setContent(pb);	
				sp.setHbarPolicy(ScrollBarPolicy.AS_NEEDED);
				sp.setVbarPolicy(ScrollBarPolicy.AS_NEEDED);
				sp.setFitToHeight(true);
				sp.setFitToWidth(true);		
		
				root.getChildren().add(sp);
				
				// The scene's root is the stack, so setWaitOn can later layer the progress box
				// above the scroll pane.
				Scene scene = new Scene(root, formatter.getScreenWidth(), formatter.getScreenHeight());
		        
		        return scene;
    }
}
