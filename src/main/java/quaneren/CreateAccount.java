/*
 * Builds the first step of account creation, where the user picks a username and a password and
 * confirms it, then starts registration. callScreen runs the login check, builds the form through
 * doScene and shows it on the stage. The Next handler checks all three fields. If any check fails,
 * it only updates the error labels and the alert pane. Otherwise it turns on the wait overlay and
 * passes the username and password to doTasks. doTasks runs CreateAccountTask on its own thread
 * and passes both values on to PersonalDetails when the task succeeds. A failed task either goes
 * through a proxy login and retries, or ends in setWaitOff, which brings the form back and shows
 * an alert.
 */
package quaneren;

import alert.AlertElement;

import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;

import quaneren.tasks.CreateAccountTask;
import quaneren.tasks.ProxyWaitTask;

import container.PersonalDetailsContainer;

import fidsOps.utils.PasswordAttribute;
import fidsOps.utils.UsernameAttribute;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import utils.Alerts;

public class CreateAccount extends PrivemexScreen {

	//variables
	StackPane root = new StackPane();
	/**
	 * Wraps the whole form; setWaitOn disables it while the overlay box is stacked over it in
	 * root.
	 */
	ScrollPane sp = new ScrollPane();
	ProgressIndicator pi = new ProgressIndicator();
	/**
	 * The overlay holding the spinner; it is added to root by setWaitOn and removed by setWaitOff,
	 * so it sits in root only while a wait is on.
	 */
	VBox box = new VBox(pi);
	FormatManager formatter = new FormatManager();
	/**
	 * The alert pane that doInitAlertPane places in the row below linkFlow; the Next handler and
	 * setWaitOff switch it off and on, anchored to linkFlow with the same insets.
	 */
	BorderPane infoElementPane; 
	FlowPane linkFlow;
	TextField userNameField;
	
	@Override
	public void callScreen(PrivemexState appState, Stage primaryStage, PrivemexScreen previousScreen) {
		// Runs the state's login check for this screen class before any scene is built.
		appState.doLoginCheck(getClass());
		primaryStage.setScene(doScene(appState, primaryStage));
		primaryStage.show();		
	}
	
	private Scene doScene(PrivemexState appState, Stage primaryStage) {
		
		LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "setting up CreateAccount screen");
		
		GridPane grid = formatter.getTitleNoImage("Create your account");			
		
		// Each grid.add uses the current row and then moves down one, so rows run in order: step
		// text 1, instructions 2, link row 3, alert pane 4, username label 5, field 6, error 7,
		// password label 8, field 9, rules text 10, error 11, confirm label 12, field 13, error
		// 14.
		int vertGridPosition = 1;
		
		Text titleInfoText1 = new Text("Step 1 of 2");
		formatter.setLightInfoTextFormat(titleInfoText1);
		grid.add(titleInfoText1, 0,vertGridPosition++);
		GridPane.setMargin(titleInfoText1, formatter.getWeightedInsets(0.0,0.0,10.0,0.0));
		
		Text   titleInfoText2 = new Text("Provide the username and password you will use to access your account");
			   formatter.setLightInfoTextFormat(titleInfoText2);
			   grid.add(titleInfoText2, 0, vertGridPosition++);
			   GridPane.setMargin(titleInfoText2, formatter.getWeightedInsets(0.0,0.0,5.0,0.0));
			   
		Text titleInfoText3 = new Text("Already have an account?");
			 formatter.setLightInfoTextFormat(titleInfoText3);
			 
			 //Account exists link text 
			 HaveAccountAlready haveAccount = new HaveAccountAlready("CreateAccount");
			 HyperLinkCreator linkCreator = new HyperLinkCreator();
			 // The link leads to a HaveAccountAlready screen that carries this screen's name; this
			 // screen is passed to the link creator as well.
			 Hyperlink ExistingAccountLink = linkCreator.createHyperLink(primaryStage, appState, haveAccount, this, "Access an existing account", HaveAccountAlready.class);
			 FlowPane.setMargin(ExistingAccountLink, formatter.getWeightedInsets(0.0, 0.0, -2.0, 0.0));
			 
			 linkFlow = new FlowPane();
			
			 linkFlow.getChildren().addAll(titleInfoText3, ExistingAccountLink);
			 
			 grid.add(linkFlow, 0, vertGridPosition++);
			 GridPane.setMargin(linkFlow, formatter.getWeightedInsets(5.0, 0.0, 20.0, 0.0));
			 
			 // The alert pane takes row 4 whatever it shows, which is why the username label lands
			 // on row 5.
			 infoElementPane = formatter.doInitAlertPane(appState, grid, linkFlow, vertGridPosition++, formatter.getWeightedInsets(5.0, 0.0, 20.0, 0.0));
						  	   			     
		Text userNameText = new Text("Username");
			 formatter.setLightInfoTextFormat(userNameText);
			 grid.add(userNameText, 0, vertGridPosition++);
			 GridPane.setMargin(userNameText, formatter.getWeightedInsets(0.0, 0.0, 5.0, 0.0));
			
			 userNameField = new TextField();
			 formatter.setTextFieldWidth(userNameField);
			 grid.add(userNameField, 0, vertGridPosition++,1,1);
			 GridPane.setMargin(userNameField, formatter.getWeightedInsets(0.0, 0.0, 20.0, 0.0));	
			 
			 Label userNameErrorLabel = new Label("");
			 formatter.addErrorLabel(userNameErrorLabel, grid, vertGridPosition++);			
			
		/* Password entry	     */
		
		Text passwordText = new Text("Password");
			 formatter.setLightInfoTextFormat(passwordText);
			 grid.add(passwordText, 0, vertGridPosition++);
			 
			//password field - enter password
			 PasswordField passwordField = new PasswordField();
			 formatter.setTextFieldWidth(passwordField);
			 grid.add(passwordField, 0,vertGridPosition++, 2, 1);
			 
			 // The \r\n breaks the rule text onto a second line inside one Text node.
			 Text passwordInfoText = new Text("Your password must be a minimum of 10 characters and contain an uppercase character, a lowercase character,"
			 								+ "\r\nand either a number or a special character"); 		
			 formatter.setPasswordInfoTextFormat(passwordInfoText); 		
			 grid.add(passwordInfoText, 0, vertGridPosition++, 2, 1);
			 GridPane.setMargin(passwordInfoText, formatter.getWeightedInsets(0.0,0.0,15.0,0.0));
					   			
			Label passwordErrorLabel = new Label("");
			formatter.addErrorLabel(passwordErrorLabel, grid, vertGridPosition++);

		
		/* Confirm password text field */
		
		Text confPasswordText = new Text("Confirm password");
			formatter.setLightInfoTextFormat(confPasswordText);
			grid.add(confPasswordText, 0, vertGridPosition++);
			
			//confirm password field 
			PasswordField confPasswordField = new PasswordField();
			formatter.setTextFieldWidth(confPasswordField);
			grid.add(confPasswordField, 0,vertGridPosition++, 2, 1);
			
			Label confPasswordLabel = new Label("");
			formatter.addErrorLabel(confPasswordLabel, grid, vertGridPosition++);
			
		BorderPane pb = new BorderPane();
				   BorderPane.setMargin(grid, formatter.getWeightedInsets(0.0, 0.0, 0.0, 25.0));				  
				   pb.setLeft(grid);
				   
				   formatter.setBackgroundColor(pb);
										
		/* Bottom hbox - continue button.. */
		HBox hbox = new HBox();
				   
				   hbox.setAlignment(Pos.BOTTOM_RIGHT);		
				   
				   Button agreeBtn = new Button();				      
					      agreeBtn.setText("    Next    ");
					      formatter.setYesButtonFormat(agreeBtn);
					      
					      // Inside the anonymous handler below, this refers to the handler, so the
					      // screen is captured here for doTasks.
					      PrivemexScreen thisScreen = this;
					      
					      agreeBtn.setOnAction(new EventHandler<ActionEvent>() {

							@Override
							public void handle(ActionEvent event) {
						
								// Every check runs and no check returns early, so a single click
								// updates the error label of each field; validated ends true only
								// if all of them pass.
								boolean validated = true;								
								
								boolean passwordError = false;
								
																
								/* validates the password format */
								PasswordAttribute pwAttribute = new PasswordAttribute();
							
								// The format check runs first. When it fails, passwordError skips
								// the keystore policy check, so the format message is not
								// overwritten; for example, an empty password shows only the
								// PasswordAttribute error.
								if(!pwAttribute.isValid(passwordField.getText())) { 
									
									validated = false;
									passwordError = true;
								
									formatter.setErrorLabelOn(passwordErrorLabel, pwAttribute.getErrorMessage(), formatter, passwordInfoText, formatter.getWeightedInsets(0.0, 0.0, 15.0, 0.0));								 
								 
								}else{		
								
									formatter.setErrorLabelOff(passwordErrorLabel, formatter, passwordInfoText, formatter.getWeightedInsets(0.0, 0.0, 0.0, 0.0));
								}		
								
								if(!passwordError) {
									// Runs only for a password that passed the format check and
									// asks the keystore accessor whether it also meets that
									// store's policy.
									if(!appState.getKeystoreAccessor().checkPasswordForPolicyCompliance(passwordField.getText().toCharArray())) {
									/* checks the password against the keystore password policy */
									
									validated = false;
								
									formatter.setErrorLabelOn(passwordErrorLabel, "Password does not meet requirements", formatter, passwordInfoText, formatter.getWeightedInsets(0.0, 0.0, 15.0, 0.0));									
									
									}else {
										formatter.setErrorLabelOff(passwordErrorLabel, formatter, passwordInfoText, formatter.getWeightedInsets(0.0, 0.0, 15.0, 0.0));
								}
							
							}
								/* Non empty confirm password 	      	
								   Matching passwordField, confirm password 
								*/			
								boolean passConfError = false;
								
								// An empty confirmation sets passConfError so that the mismatch
								// check below is skipped and the "required" message stays.
								if(confPasswordField.getText().equals("")) {
									
									passConfError = true;
									
									validated = false;									
									formatter.setErrorLabelOn(confPasswordLabel, "Confirm password is required", formatter, confPasswordField, formatter.getWeightedInsets(0.0, 0.0, 0.0, 0.0));													
									
								}
								else {
									formatter.setErrorLabelOff(confPasswordLabel, formatter, confPasswordField, formatter.getWeightedInsets(0.0, 0.0, 0.0, 0.0));
								}
								if(!passConfError) {									
									// Compares the exact text: "Abcdefghij1" against "Abcdefghij2"
									// gives "Passwords do not match", even when both pass the
									// format rules.
									if(!passwordField.getText().equals(confPasswordField.getText())) {								
																	
									validated = false;	
									
									formatter.setErrorLabelOn(confPasswordLabel, "Passwords do not match", formatter, confPasswordField, formatter.getWeightedInsets(0.0, 0.0, 0.0, 0.0));
								}else {
									formatter.setErrorLabelOff(confPasswordLabel, formatter, confPasswordField, formatter.getWeightedInsets(0.0, 0.0, 0.0, 0.0));
								}					   	   	
								}
							UsernameAttribute userNameValidator = new UsernameAttribute();
							// The username is checked whatever the password checks decided.
							if(!userNameValidator.isValid(userNameField.getText())) {															 
								formatter.setErrorLabelOn(userNameErrorLabel, userNameValidator.getErrorMessage(), formatter, userNameField, formatter.getWeightedInsets(0.0, 0.0, 20.0, 0.0));
							    validated = false;
							}else {
								 formatter.setErrorLabelOff(userNameErrorLabel, formatter, userNameField, formatter.getWeightedInsets(0.0, 0.0, 20.0, 0.0));								 
							}
							// With any field invalid, no task starts; the alert pane is switched
							// off with the same insets it was created with.
							if(!validated) {								
								formatter.setAlertPaneOff(appState, infoElementPane, formatter, linkFlow, formatter.getWeightedInsets(5.0, 0.0, 20.0, 0.0));		
							    
							}
							else {
								// The overlay goes on before the task starts; only setWaitOff,
								// which runs on the failure paths, removes it again.
								setWaitOn();		
								doTasks(appState, primaryStage, userNameField.getText(), passwordField.getText().toCharArray(), thisScreen );								
							}					
						}
					});
				 
			hbox.getChildren().add(agreeBtn);
			hbox.setSpacing(formatter.getFormattedBoxSpacing(15.0));
			pb.setBottom(hbox);
			BorderPane.setMargin(hbox, formatter.getWeightedInsets(15.0, 15.0, 15.0, 15.0));				
				
				sp.setContent(pb);
				sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
				sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
				sp.setFitToHeight(true);
				sp.setFitToWidth(true);

			
				root.getChildren().add(sp);
				Scene scene = new Scene(root, formatter.getScreenWidth(),formatter.getScreenHeight());
				// Deferred so that it runs after callScreen has set and shown the scene; a focus
				// request on a node that is not yet showing has no effect.
				Platform.runLater(() -> userNameField.requestFocus()); 
			
	return scene;	
	}
	
	/**
	 * Starts account creation for the given username off the UI thread. The password is not given
	 * to the task; it travels on to PersonalDetails once the task succeeds.
	 */
	private void doTasks(PrivemexState appState, Stage primaryStage, String uan, char[] password, PrivemexScreen previousScreen) {
		LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "do tasks method for create account called");
		// Each call builds a new task, so the proxy retry below does not reuse a finished one.
		CreateAccountTask task = new CreateAccountTask(appState, uan);
		task.setOnSucceeded(e->{
			LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "do tasks method for create account success");
			PersonalDetails persDetails = new PersonalDetails();
			
			persDetails.setUan(uan);
			persDetails.setPassword(password);
						
			persDetails.callScreen(appState, primaryStage, previousScreen);
		});
		
		task.setOnFailed(e->{
			LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "do tasks method for create account failed");
			// A failure that needs proxy login opens the dialog and waits for its result on a
			// separate thread instead of ending the wait.
			if(task.getProxyAuthRequired()) { 
				ProxyAuthDialog prox = new ProxyAuthDialog();
				prox.doDialog();
				
				ProxyWaitTask wait = new ProxyWaitTask(appState, prox);
				Thread thread1 = new Thread(wait);
				thread1.start();
				// Once the proxy wait succeeds, doTasks runs again with the same username,
				// password and screen; if that attempt also needs proxy login, the dialog opens
				// again.
				wait.setOnSucceeded(ee->{ 
	 				doTasks(appState, primaryStage, uan, password, previousScreen);	
				});
				wait.setOnFailed(ee->{
					
					Alerts alerts = new Alerts();
					// Sets the proxy alert before setWaitOff runs, so that alert is in the state
					// when setWaitOff shows the pane.
					alerts.setProxyAuthRequiredAlert(appState);
					
					setWaitOff(appState);
				});
			}else {
				// Any other failure brings the form back and shows whatever alert the state holds.
				setWaitOff(appState);
			}
		});
		Thread thread = new Thread(task);
		thread.start();
	}

	
	/**
	 * This screen takes no personal details from its caller, so the override does nothing.
	 */
	@Override
	public void setPersonalDetails(PersonalDetailsContainer persDeetsCon) {
		
	}
	
	/**
	 * Must alternate with setWaitOff, because JavaFX rejects the same node being added twice to
	 * root's children.
	 */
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
		AlertElement  errorEle = appState.getAlertElement();
		if(errorEle != null) {
			formatter.setAlertPaneOn(appState, infoElementPane, formatter, linkFlow, formatter.getWeightedInsets(5.0, 0.0, 20.0, 0.0));
		}else {
			Alerts alerts = new Alerts();
			alerts.setUnknownAlert(appState);
			formatter.setAlertPaneOn(appState, infoElementPane, formatter, linkFlow, formatter.getWeightedInsets(5.0, 0.0, 20.0, 0.0));
		}
	}
}
