/*
 * Shows a password prompt that must be passed before the user can manage their account details.
 * The Login handler rejects an empty password and then checks the entered one against the
 * keystore. A correct password is cached in the application state and GetPersonalDetails opens the
 * details screen. A wrong password or a keystore error puts an alert into the state and shows it
 * in the alert pane under the heading text. Back turns on the wait overlay and opens
 * RegisteredUserHome. setWaitOn and setWaitOff stack and remove the spinner over the form and must
 * be called in turn.
 */
package quaneren;

import alert.AlertElement;

import au.gov.abr.akm.exceptions.InvalidStateException;
import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;

import quaneren.tasks.GetPersonalDetails;

import container.PersonalDetailsContainer;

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
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import utils.Alerts;

public class EnterPasswordForManageDetails extends PrivemexScreen {
			
			//variables 
			StackPane root = new StackPane();
			ScrollPane sp = new ScrollPane();
			ProgressIndicator pi = new ProgressIndicator();
			VBox box = new VBox(pi); //overlay holding the progress indicator while waiting
			FormatManager formatter = new FormatManager();
			/**
			 * Created by doInitAlertPane right under infoText; every later alert is shown against
			 * infoText with the same (10, 0, 15, 0) insets.
			 */
			BorderPane infoElementPane;			   
			/**
			 * Kept as a field because the alert pane is anchored to it both in the Login handler
			 * and in setWaitOff.
			 */
			Text infoText = new Text("Login in to manage your account details");
	
						
			@Override
			public void callScreen(PrivemexState appState, Stage primaryStage, PrivemexScreen previousScreen) {				
				// Runs the state's login check for this screen class before the scene is built.
				appState.doLoginCheck(getClass());
				//create scene and set initial screen on primary stage
				primaryStage.setScene(doScene(appState, primaryStage));
				primaryStage.show();				
			}

						
			private Scene doScene(PrivemexState appState, Stage primaryStage) {
				
				LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "setting up EnterPassword for manage details screen");
					
					/* left border panel               */
					/* grid to hold the left border panel */
					    GridPane grid = formatter.getTitleNoImage("Manage your details");						   
				
						/* title block */						
						int vertGridPosition = 1;
						
						formatter.setLightInfoTextFormat(infoText); 
						grid.add(infoText, 0,vertGridPosition++);
						GridPane.setMargin(infoText, formatter.getWeightedInsets(10.0, 0.0, 35.0, 0.0));	
						
						// infoText takes row 1 and the alert pane takes row 2, so the password
						// label starts at row 3, the field at 4, its error label at 5 and the link
						// at 6.
						infoElementPane = formatter.doInitAlertPane(appState, grid, infoText, vertGridPosition++, formatter.getWeightedInsets(10.0, 0.0, 25.0, 0.0));
						
						//EnterPassword					
						Text passwordText = new Text("Password");
						formatter.setLightInfoTextFormat(passwordText); 
						grid.add(passwordText, 0, vertGridPosition++);
						GridPane.setMargin(passwordText, formatter.getWeightedInsets(0.0, 0.0, 5.0, 0.0));

						//password field - enter password
						PasswordField passwordField = new PasswordField();
						formatter.setTextFieldWidth(passwordField);			   			   	 
						grid.add(passwordField, 0,vertGridPosition++, 2, 1);						
						GridPane.setMargin(passwordField, formatter.getWeightedInsets(0.0, 0.0, 10.0, 0.0));

						 Label passwordErrorLabel = new Label("");
						 formatter.addErrorLabel(passwordErrorLabel, grid, vertGridPosition++);
				
						//Forgot password link 
						
						 HyperLinkCreator linkCreator = new HyperLinkCreator();
						 HaveAccountAlready	haveAccountAlready = new HaveAccountAlready("EnterPassword");
						 
						 // The "Forgotten your password?" link leads to a HaveAccountAlready
						 // screen built with "EnterPassword" as its name, with this screen passed
						 // to the link creator.
						 Hyperlink haveAccountAlreadyLink = linkCreator.createHyperLink(primaryStage, appState, haveAccountAlready, this, "Forgotten your password?", HaveAccountAlready.class);
					
						 grid.add(haveAccountAlreadyLink, 0, vertGridPosition++);
						 GridPane.setMargin(haveAccountAlreadyLink, formatter.getWeightedInsets(0.0, 0.0, 0.0, -5.0)); 
					//main border panel 
					    BorderPane pb = new BorderPane();
							    BorderPane.setMargin(grid, formatter.getWeightedInsets(0.0, 0.0, 0.0, 20.0));				   
							    pb.setLeft(grid);				    				    
								formatter.setBackgroundColor(pb);
						
					//login button 
					Button agreeBtn = new Button();			    
							   agreeBtn.setText("    Login    ");		    
							   formatter.setYesButtonFormat(agreeBtn);							    					      
						
							   // Inside the anonymous handlers below, this refers to the handler,
							   // so the screen is captured here.
							   EnterPasswordForManageDetails thisScreen = this;							    					      
							   agreeBtn.setOnAction(new EventHandler<ActionEvent>() 
							   {	
								   // A single Alerts instance per handler, reused on every click.
								   Alerts alerts = new Alerts();
									
								   public void handle(ActionEvent event) 
									{
										try {
											// An empty password shows the error and returns before
											// the keystore is queried.
											if(passwordField.getText().equals("")) {
												formatter.setErrorLabelOn(passwordErrorLabel, "Password is required", formatter, passwordField, formatter.getWeightedInsets(0.0, 0.0, 10.0, 0.0));
												return;
											}else {
												formatter.setErrorLabelOff(passwordErrorLabel, formatter, passwordField, formatter.getWeightedInsets(0.0, 0.0, 10.0, 0.0));
											}
										// The keystore check may throw InvalidStateException,
										// which the catch below turns into a keystore alert
										// instead of a crash.
										if(appState.getKeystoreAccessor().isCorrectPassword(passwordField.getText().toCharArray())) 
										//If true, then log user in
										
										{ 
											formatter.setErrorLabelOff(passwordErrorLabel, formatter, passwordField, formatter.getWeightedInsets(0.0, 0.0, 10.0, 0.0));
											// The password is cached in the state before the
											// details screen is requested, ahead of any work
											// doManageDetailsScreen does.
											appState.setPasswordCacheTask(passwordField.getText().toCharArray());										
											GetPersonalDetails persDeets = new GetPersonalDetails();
											persDeets.doManageDetailsScreen(appState, primaryStage, thisScreen); 
										}
										else{
											//incorrect password
											LoggingUtilities.log(LoggingUtilities.Level.ERROR, getClass(), "Password not correct, EnterPassword");
											// The cause is logged, then the incorrect-password
											// alert is put into the state and shown in the alert
											// pane.
											alerts.setIncorrectPasswordAlert(appState);
											formatter.setAlertPaneOn(appState, infoElementPane, formatter, infoText, formatter.getWeightedInsets(10.0, 0.0, 15.0, 0.0));
										}												
							  			}catch(InvalidStateException ex) {
							  				LoggingUtilities.log(LoggingUtilities.Level.ERROR,getClass(), "InvalidStateException thrown in EnterPassword",ex);
							  				alerts.setKeystoreAlert(appState, ex);	
											formatter.setAlertPaneOn(appState, infoElementPane, formatter, infoText, formatter.getWeightedInsets(10.0, 0.0, 15.0, 0.0));
							  			}
									}
								});
							Button cancelBtn = new Button();				      
								  cancelBtn.setText("    Back    ");
								  formatter.setNoButtonFormat(cancelBtn);				  
								  cancelBtn.setOnAction(new EventHandler<ActionEvent>() {
									  
								   @Override
								   public void handle(ActionEvent event) 
								   {
									   // Turns on this screen's overlay before switching to
									   // RegisteredUserHome.
									   setWaitOn();
									  RegisteredUserHome existingUserHome = new RegisteredUserHome();
									  existingUserHome.callScreen(appState, primaryStage, thisScreen);
								   }
							   }); 

						//bottom  border panel (holds back & login)
							BorderPane buttonPane = new BorderPane();
									   buttonPane.setLeft(cancelBtn);
									   buttonPane.setRight(agreeBtn);
									   buttonPane.setPadding(formatter.getWeightedInsets(10.0, 25.0, 15.0, 45.0));
									  
							  pb.setBottom(buttonPane);
							  pb.setLeft(grid);
							  
									     sp.setContent(pb);
									     sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
									     sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
									     sp.setFitToHeight(true);
									     sp.setFitToWidth(true);
									     
									     root.getChildren().add(sp);					    				    
									    	Scene scene = new Scene(root, formatter.getScreenWidth(), formatter.getScreenHeight());							    								    							    							    				    			
							    // Installs an empty close handler in place of any handler an
							    // earlier screen set on this stage; the event is not consumed, so
							    // the window still closes.
							    primaryStage.setOnCloseRequest(e->{
								});	
				return scene;						
			}
			
			
			/**
			 * This screen takes no personal details from its caller, so the override does nothing.
			 */
			@Override
			public void setPersonalDetails(PersonalDetailsContainer persDeetsCon) {
			}
			
			/**
			 * Must alternate with setWaitOff, because JavaFX rejects the same overlay node being
			 * added twice to root.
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
				formatter.setAlertPaneOn(appState, infoElementPane, formatter, infoText, formatter.getWeightedInsets(10.0, 0.0, 15.0, 0.0));
			}else {
				Alerts alerts = new Alerts();		    				    	
		    	alerts.setUnknownAlert(appState);
		    	formatter.setAlertPaneOn(appState, infoElementPane, formatter, infoText, formatter.getWeightedInsets(10.0, 0.0, 15.0, 0.0));	   
		    }
		}

}
