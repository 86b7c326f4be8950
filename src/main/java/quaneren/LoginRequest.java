package quaneren;

import alert.AlertElement;

import au.gov.abr.akm.exceptions.InvalidStateException;
import au.gov.abr.akm.utilities.LoggingUtilities;
import au.gov.abr.akm.utilities.LoggingUtilities.Level;

import privemex.PrivemexState;

import quaneren.tasks.CancelTask;
import quaneren.tasks.GetUanTask;
import quaneren.tasks.LoginTask;
import quaneren.tasks.ProxyWaitTask;
import quaneren.tasks.ReferenceCheckTask;

import container.PersonalDetailsContainer;

import fidsOps.containers.AuthReqContainer;

import java.text.ParseException;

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
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import utils.Alerts;

/**
 * Login request is posted from the WebSite
 * 
 *
 */
public class LoginRequest extends PrivemexScreen
{
	/**
	 * The StackPane lets the progress box be laid over the form without changing the form's
	 * layout.
	 */
	StackPane root = new StackPane();
    ScrollPane sp = new ScrollPane();
    ProgressIndicator pi = new ProgressIndicator();
    
    VBox box = new VBox(pi);
    
    FormatManager formatter = new FormatManager();
        BorderPane infoElementPane;
        Text titleInfoText1 = new Text("A request has been received with the following details "
                        + "and requires action");
        
        /**
         * Must be set through setAuthRequest before callScreen, because doScene and the button
         * handlers dereference it without a null check.
         */
        AuthReqContainer request = null;

        String uan = "";
    
	public LoginRequest()
	{
	}
	
	/**
	 * This screen takes its data from the auth request and the UAN, so personal details are
	 * ignored.
	 */
	@Override
    public void setPersonalDetails(PersonalDetailsContainer persDeetsCon) {
    }
	
	public void setAuthRequest(AuthReqContainer request) {
		this.request = request;
	}
	
	/**
	 * fetch the uan, then display the login request screen
	 * 
	 * @param appState
	 * @param primaryStage
	 * @param previousScreen
	 */
	@Override
	public void callScreen(PrivemexState appState, Stage primaryStage, PrivemexScreen previousScreen)
	{
	    // attempt to get uan
	    getUan(appState, primaryStage, previousScreen);
	}
	
	private void getUan(PrivemexState appState, Stage primaryStage, PrivemexScreen previousScreen) {
	    GetUanTask task = new GetUanTask(appState);
        task.setOnSucceeded(e -> {
            uan = task.getUan();
            // The UAN is stored before the scene is built, because doScene reads it for the
            // "Initiated by" line.
            appState.doLoginCheck(this.getClass());
            
            primaryStage.setScene(doScene(appState, primaryStage));
            primaryStage.show();
        });
        task.setOnFailed(e -> {
            if (task.getProxyAuthRequired()) {
                ProxyAuthDialog prox = new ProxyAuthDialog();
                prox.doDialog();
                Alerts alerts = new Alerts();
                
                ProxyWaitTask wait = new ProxyWaitTask(appState, prox);
                Thread thread = new Thread(wait);
                thread.start();
                // Each proxy success calls getUan again from the start. There is no retry limit,
                // so the loop ends only when the proxy wait fails or the fetch succeeds or fails
                // without needing the proxy.
                wait.setOnSucceeded(ee -> {
                    // retry
                    getUan(appState, primaryStage, previousScreen);
                });
                wait.setOnFailed(ee -> {
                    alerts.setProxyAuthRequiredAlert(appState);
                    previousScreen.setWaitOff(appState);
                    
                });
            }
            else {
                
                // On a failure that does not need the proxy, this screen is never shown. Only the
                // caller's wait indicator is cleared.
                previousScreen.setWaitOff(appState);
            }
        });
        // The task thread is started only after both handlers are set.
        Thread thread = new Thread(task);
        thread.start();
            
        
	}
	
	private Scene doScene(PrivemexState appState, Stage primaryStage)
    {
	    LoggingUtilities.log(Level.INFO, this.getClass(), "setting up LoginRequest screen");
		// Text inputs take 77% of the screen width. For example, 1000 gives 770.
		double textInputWidth = formatter.getScreenWidth() * 0.77;
		
        GridPane grid = new GridPane();
        grid.setAlignment(Pos.TOP_LEFT);
        grid.setHgap(formatter.getFormattedHgap(3.0));
        grid.setVgap(formatter.getFormattedVgap(3.0));
        grid.setPadding(formatter.getWeightedInsets(0.0, 0.0, 0.0, 25.0));
        
        formatter.setBackgroundColor(grid);
        
        // Each row is added at the current value and then incremented. How many rows there are
        // depends on whether the reference code must be typed.
        int vertGridPosition = 0;
        
        // Title text
        Text infoTitleText = new Text("Authentication request");
        formatter.setTitleTextFormat(infoTitleText);
        grid.add(infoTitleText, 0, vertGridPosition++);
        GridPane.setMargin(infoTitleText, formatter.getWeightedInsets(20.0, 0.0, 10.0, 0.0));
        
        // info pane title text
        
        formatter.setLightInfoTextFormat(titleInfoText1);
        grid.add(titleInfoText1, 0, vertGridPosition++);
        GridPane.setMargin(titleInfoText1, formatter.getWeightedInsets(0.0, 0.0, 10.0, 0.0));
        
        // info element pane
        infoElementPane = formatter.doInitAlertPane(appState, grid, this.titleInfoText1, 
                vertGridPosition++, formatter.getWeightedInsets(0.0, 0.0, 10.0, 0.0));
        
        
        Text userInfo = new Text("Initiated by: " + this.uan);
        formatter.setLightInfoTextFormat(userInfo);
        grid.add(userInfo, 0, vertGridPosition++);
        
        
        // requested site info
        Text portalInfo = new Text("Requesting access to: " + request.getTargetSite());
        
        formatter.setLightInfoTextFormat(portalInfo);
        grid.add(portalInfo, 0, vertGridPosition++);
        GridPane.setMargin(portalInfo, formatter.getWeightedInsets(0.0, 0.0, 0.0, 0.0));
        
        
        
        // If the time cannot be parsed, the line shows "Time sent: " with nothing after it, and
        // the screen is still built.
        String requestTimeStr = "";
        
        try {
            requestTimeStr = request.getRequestTimeString();
        }
        catch (ParseException ex) {
            LoggingUtilities.log(Level.ERROR, this.getClass(), "failed to parse request date/time", ex);
        }
        
        Text requestTime = new Text("Time sent: " + requestTimeStr);
        
        formatter.setLightInfoTextFormat(requestTime);
        grid.add(requestTime, 0, vertGridPosition++);
        GridPane.setMargin(requestTime, formatter.getWeightedInsets(0.0, 0.0, 0.0, 0.0));
        
        // ref code
        
        TextField refCodeField = new TextField();
        
        
        // A null or empty code in the request means the user must type the code shown in the
        // browser.
        if (request.refCode != null && ! request.refCode.equals("")) {
            Text refCodeText = new Text("Reference code: " + request.refCode);
            formatter.setLightInfoTextFormat(refCodeText);
            grid.add(refCodeText, 0, vertGridPosition++);
            GridPane.setMargin(refCodeText, formatter.getWeightedInsets(0.0, 0.0, 5.0, 0.0));
            
        }
        else {
            // create ref code input field
            LoggingUtilities.log(Level.INFO, this.getClass(), "must enter the ref code");
            Text refCodeText = new Text("Reference code");
            formatter.setLightInfoTextFormat(refCodeText);
            grid.add(refCodeText, 0, vertGridPosition++);
            GridPane.setMargin(refCodeText, formatter.getWeightedInsets(25.0, 0.0, 5.0, 0.0));
            
            // create ref code text entry field
            refCodeField.setMaxWidth(textInputWidth);
            grid.add(refCodeField, 0, vertGridPosition++, 1, 1);
            GridPane.setMargin(refCodeField, formatter.getWeightedInsets(0.0, 0.0, 5.0, 0.0));
            
            // info
            Text passwordInfoText = new Text("This is currently displayed on your browser awaiting confirmation");
            formatter.setSmallerInfoTextFormat(passwordInfoText);
            grid.add(passwordInfoText, 0, vertGridPosition++, 2, 1);
        }
        
        // error label
        
        Label refCodeErrorLabel = new Label("");
        // The error label takes a row even while it is empty, so later rows do not move when it is
        // turned on.
        formatter.addErrorLabel(refCodeErrorLabel, grid, vertGridPosition++);
        
        
        // password
        Text passwordText = new Text("Password");
        formatter.setLightInfoTextFormat(passwordText);
        grid.add(passwordText, 0, vertGridPosition++);
        GridPane.setMargin(passwordText, formatter.getWeightedInsets(15.0, 0.0, 5.0, 0.0));
        
        // password text box
        PasswordField passwordField = new PasswordField();
        passwordField.setMaxWidth(textInputWidth);
        grid.add(passwordField, 0, vertGridPosition++, 1,1);
        GridPane.setMargin(passwordField,formatter.getWeightedInsets(0.0, 0.0, 5.0, 0.0));


        // error label
        
        Label passwordErrorLabel = new Label("");
        formatter.addErrorLabel(passwordErrorLabel, grid, vertGridPosition++);
        
        // password info
        Text passwordInfoText = new Text("This is the password you specified when registering your PriveMex");
        formatter.setSmallerInfoTextFormat(passwordInfoText);
        grid.add(passwordInfoText, 0, vertGridPosition++, 2, 1);
        GridPane.setMargin(passwordInfoText, formatter.getWeightedInsets(0.0, 0.0, 15.0, 0.0));
        
        // forgotten password link
        HyperLinkCreator linkCreator = new HyperLinkCreator();
        HaveAccountAlready haveAccountAlready = new HaveAccountAlready("LoginRequest");
        
        Hyperlink haveAccountAlreadyLink = linkCreator.createHyperLink(primaryStage, appState, 
                haveAccountAlready, this, "Forgotten your password?", HaveAccountAlready.class);
        
        grid.add(haveAccountAlreadyLink, 0, vertGridPosition++);
        // The negative left inset pulls the link 5 units left of the grid's left edge.
        GridPane.setMargin(haveAccountAlreadyLink, formatter.getWeightedInsets(0.0, 0.0, 0.0, -5.0));
          
        
        BorderPane pb = new BorderPane();
        BorderPane.setMargin(grid, formatter.getWeightedInsets(0.0, 0.0, 0.0, 20.0));
        pb.setLeft(grid);
        
        formatter.setBackgroundColor(pb);
        
        Button agreeBtn = new Button();
        agreeBtn.setText("    Accept    ");
        
        formatter.setYesButtonFormat(agreeBtn);
        
        // Inside the anonymous handlers below, "this" is the handler object and not the screen, so
        // the screen is captured here and passed on as the previous screen for the login tasks.
        PrivemexScreen thisScreen = this;
        agreeBtn.setOnAction(new EventHandler<ActionEvent>() {
            Alerts alerts = new Alerts();
            
            @Override
            public void handle(ActionEvent event) {
                // Both the password and the reference code are checked before returning, so one
                // click can turn on both error labels.
                boolean validationErrors = false;
                
                // check the password
                if (passwordField.getText().equals("")) {
                    formatter.setErrorLabelOn(passwordErrorLabel, "password is required", formatter, 
                    		passwordField, formatter.getWeightedInsets(0.0, 0.0, 10.0, 0.0));
                    validationErrors = true;
                } else {
                    try {
                        // An InvalidStateException from the keystore counts as a validation error.
                        // It shows a keystore alert and leaves the screen usable.
                        if (appState.getKeystoreAccessor().isCorrectPassword(
                                passwordField.getText().toCharArray())) {
                            
                            formatter.setErrorLabelOff(passwordErrorLabel, formatter, 
                            		passwordField, formatter.getWeightedInsets(0.0, 0.0, 10.0, 0.0));
                        }
                        else {
                            // incorrect password
                            Alerts alerts = new Alerts();
                            alerts.setIncorrectPasswordAlert(appState);
                            FormatManager formatter = new FormatManager();
                            formatter.setAlertPaneOn(appState, infoElementPane, formatter, 
                            		titleInfoText1, formatter.getWeightedInsets(0.0, 0.0, 10.0, 0.0));
                            
                            validationErrors = true;
                        }
                    }
                    catch (InvalidStateException ex) {
                        alerts.setKeystoreAlert(appState, ex);
                        formatter.setAlertPaneOn(appState, infoElementPane, formatter, 
                        		titleInfoText1, formatter.getWeightedInsets(0.0, 0.0, 10.0, 0.0));
                        validationErrors = true;
                    }
                }
    
                // check the refCode
                if (request.refCode == null || request.refCode.equals("")) {
	                if (refCodeField.getText().equals("")) {
	                    formatter.setErrorLabelOn(refCodeErrorLabel, "Reference code is required", formatter, 
	                    		refCodeField, formatter.getWeightedInsets(0.0, 0.0, 5.0, 0.0));
	                    validationErrors = true;
	                } else if (refCodeField.getText().length() != 4) {
	                    formatter.setErrorLabelOn(refCodeErrorLabel, "Must be 4 characters", formatter, 
	                    		refCodeField, formatter.getWeightedInsets(0.0, 0.0, 5.0, 0.0));
	                    validationErrors = true;
	                } else {
	                    formatter.setErrorLabelOff(refCodeErrorLabel, formatter, 
	                    		refCodeField, formatter.getWeightedInsets(0.0, 0.0, 5.0, 0.0));
	                }
                }
                
                if (validationErrors) {
                    return;
                    
                }
                
                // The wait overlay goes on only after validation passes, so a failed check leaves
                // the form editable.
                setWaitOn();
               
                
               // Inside this anonymous class, this.getClass() is the handler's class, so these log
               // lines carry the handler's class name rather than LoginRequest.
               LoggingUtilities.log(Level.INFO, this.getClass(), "servicing the request");
               
               // This branch is chosen by requiresRefCode(), not by the null or empty test used
               // for validation. The reference code comes from the request on the single-task path
               // and from the typed field on the two-task path.
               if (! request.requiresRefCode()) {
                   LoggingUtilities.log(Level.INFO, this.getClass(), "reference code not required, doing login task");
                   // single login task if ref code present
                   doLoginNoRefCheckTasks(appState, primaryStage, appState.getCredentialId(), 
                		   request.refCode, 
                           appState.getAccountDeviceId(), passwordField.getText().toCharArray(), request, thisScreen);
               }
               else {
                   LoggingUtilities.log(Level.INFO, this.getClass(), "reference code is required, doing ref code check then login task");
                   // double task
                   doLoginWithRefCheckTasks(appState, primaryStage, request, appState.getAccountDeviceId(), 
                		   refCodeField.getText(), appState.getDeviceId(),
                		   appState.getDeviceToken(), appState.getCredentialId(), passwordField, thisScreen);
               }
             	                
            }
        });
        
        
        Button cancelBtn = new Button();
        cancelBtn.setText("    Decline    ");
        formatter.setNoButtonFormat(cancelBtn);

        // Decline passes true, so the user goes to the registered user home after the cancel task.
        cancelBtn.setOnAction(new EventHandler<ActionEvent>() {
            
            @Override
            public void handle(ActionEvent event) {
                
                setWaitOn();
                
                LoggingUtilities.log(Level.INFO, this.getClass(), "cancelling the request");
                
                doLoginCancel(appState, primaryStage, request, 
                        appState.getAccountDeviceId(), appState.getCredentialId(), thisScreen, true);
                
            }
        });
        
        // Setting onAction here replaces any action handler the link was given when it was
        // created. The link first declines the request, then false sends the user to
        // HaveAccountAlready instead of the home screen.
        haveAccountAlreadyLink.setOnAction(event -> {
            
            setWaitOn();
            
            LoggingUtilities.log(Level.INFO, this.getClass(), "cancelling the request");
            
            doLoginCancel(appState, primaryStage, request, 
                    appState.getAccountDeviceId(), appState.getCredentialId(), thisScreen, false);
            
        });
        
        BorderPane buttonPane = new BorderPane();
        buttonPane.setLeft(cancelBtn);
        buttonPane.setRight(agreeBtn);
        
        buttonPane.setPadding(formatter.getWeightedInsets(10.0, 25.0, 15.0, 45.0));
        
        pb.setBottom(buttonPane);
        
        sp.setContent(pb);
        
        sp.setHbarPolicy(ScrollBarPolicy.AS_NEEDED);
        sp.setVbarPolicy(ScrollBarPolicy.AS_NEEDED);
        // Fitting to both height and width stretches the content to the viewport, so scroll bars
        // appear only when the content is larger.
        sp.setFitToHeight(true);
        sp.setFitToWidth(true);
        
        root.getChildren().add(sp);
        // root holds the scroll pane. During a wait, the progress box is stacked above it.
        Scene scene = new Scene(root, formatter.getScreenWidth(), formatter.getScreenHeight());
        // replace the close request handler with a no-op
        primaryStage.setOnCloseRequest(event -> {

        });
        
        
        return scene;
     
    } 
	
	/**
     * Sets up and starts the login cancel task
     * 
     * @param appState
     * Current application state
     * 
     * @param primaryStage
     * Primary javafx stage
     * 
     * @param request
     * The authentication request being declined
     * 
     * @param accountDeviceId
     * Account device ID of this device
     * 
     * @param credentialId
     * Credential ID of the PriveMex object
     * 
     * @param previousScreen
     * The previous application screen
     * 
     * @param goToHome
     * true to show the registered user home afterwards, false to show the have account already screen
     * 
     */
   private void doLoginCancel(PrivemexState appState, Stage primaryStage, AuthReqContainer request, int accountDeviceId, int credentialId, 
           PrivemexScreen previousScreen, boolean goToHome) {
     CancelTask task = new CancelTask(appState, request, accountDeviceId, credentialId);
       task.setOnSucceeded(e -> {
           LoggingUtilities.log(Level.INFO, this.getClass(), "cancel success");
           
           Alerts alerts = new Alerts();
           alerts.setDeclinedAlert(appState);
           
           if (goToHome) {
               RegisteredUserHome existingUserHome = new RegisteredUserHome();
               existingUserHome.callScreen(appState, primaryStage, previousScreen);
           }
           else {
               HaveAccountAlready haveAccountAlready = new HaveAccountAlready("LoginRequest");
               haveAccountAlready.callScreen(appState, primaryStage, previousScreen);
           }
       });

       task.setOnFailed(e -> {
           if (task.getProxyAuthRequired()) {
               ProxyAuthDialog prox = new ProxyAuthDialog();
               prox.doDialog();
               
               ProxyWaitTask wait = new ProxyWaitTask(appState, prox);
               Thread thread = new Thread(wait);
               thread.start();
               wait.setOnSucceeded(ee -> {
                   doLoginCancel(appState, primaryStage, request, 
                           accountDeviceId, credentialId, previousScreen, goToHome);
               });
               wait.setOnFailed(ee -> {
                   Alerts alerts = new Alerts();
                   alerts.setProxyAuthRequiredAlert(appState);
                   // The wait is cleared on this screen here, not on previousScreen, because the
                   // scene is already showing.
                   setWaitOff(appState);
               });
           }
           else {
               // log and go to home
               LoggingUtilities.log(Level.INFO, this.getClass(), "login cancel failed: " + e.toString());
               
               if (goToHome) {
                   RegisteredUserHome existingUserHome = new RegisteredUserHome();
                   existingUserHome.callScreen(appState, primaryStage, previousScreen);
               }
               else {
                   HaveAccountAlready haveAccountAlready = new HaveAccountAlready("LoginRequest");
                   haveAccountAlready.callScreen(appState, primaryStage, previousScreen);
               }
           }
       });
    
    Thread thread = new Thread(task);
    thread.start();  
   }

   /**
    * Do tasks required for login involving the use of a password and reference code
    * 
    * @param appState
    * Current application state reference
    * 
    * @param primaryStage
    * The javafx primary stage
    * 
    * @param request
    * the AuthReqContainer that was delivered by the subscriber service, contains the 
    * reference code
    * 
    * @param accountDeviceId
    * Account device ID as provided at registration of the assoc PriveMex object
    * 
    * @param referenceCode
    * The reference code entered by the user
    * 
    * @param deviceId
    * Device id of the PriveMex object, as provided by the Device table of the AKM
    * 
    * @param deviceToken
    * Device token as provided by the underlying platform
    * 
    * @param credentialId
    * Credential ID of the PriveMex Object, generated during registration process
    * 
    * @param passwordField
    * javafx password user input object
    * 
    * @param previousScreen
    * The 'previous' screen, whose setWait is off should an error occur here
    */
   private void doLoginWithRefCheckTasks(PrivemexState appState, Stage primaryStage, AuthReqContainer request, 
           int accountDeviceId, String referenceCode, int deviceId, String deviceToken, int credentialId,
           PasswordField passwordField, PrivemexScreen previousScreen) {
           
       LoggingUtilities.log(Level.INFO, this.getClass(), "do login with ref check tasks");

       // The password is passed as a fresh char array taken from the field. The same field is read
       // again for the login task that follows.
       ReferenceCheckTask task = new ReferenceCheckTask(appState, request, accountDeviceId, referenceCode, deviceId, deviceToken, passwordField.getText().toCharArray());
       
       task.setOnSucceeded(e -> {
           LoggingUtilities.log(Level.INFO, this.getClass(), "do login with ref check tasks success");
           
           // The password is read from the field again when the check succeeds. The scroll pane
           // stays disabled during the wait, so the field should still hold the value the check
           // was given.
           doLoginNoRefCheckTasks(appState, primaryStage, credentialId, referenceCode, 
                   accountDeviceId, passwordField.getText().toCharArray(), request, previousScreen);
           
           
       });
       
       task.setOnFailed(e -> {
           LoggingUtilities.log(Level.INFO, this.getClass(), "do login with ref check tasks failed");
           
           if (task.getProxyAuthRequired()) {
               ProxyAuthDialog prox = new ProxyAuthDialog();
               prox.doDialog();
               
               ProxyWaitTask wait = new ProxyWaitTask(appState, prox);
               Thread thread = new Thread(wait);
               thread.start();
               wait.setOnSucceeded(ee -> {
                   doLoginWithRefCheckTasks(appState, primaryStage, request, accountDeviceId, referenceCode, 
                           deviceId, deviceToken, credentialId, passwordField, previousScreen);
               });
               wait.setOnFailed(ee -> {
                   Alerts alerts = new Alerts();
                   alerts.setProxyAuthRequiredAlert(appState);
                   setWaitOff(appState);
               });
           }
           else {
               // not a proxy issue
               if (task.getNoMoreRetries()) {
                   RegisteredUserHome existingUserHome = new RegisteredUserHome();
                   existingUserHome.callScreen(appState, primaryStage, previousScreen);
               }
               else {
                   setWaitOff(appState);
               }
           }
       });

       Thread thread = new Thread(task);
       thread.start();  
   }
   
   /**
    * Do login task when ref code was already provided
    * 
    * @param appState
    * Current application state reference
    * 
    * @param primaryStage
    * The javafx primary stage
    * 
    * @param credId
    * Credential ID of the PriveMex Object, generated during registration process
    * 
    * @param entCode
    * The reference code entered by the user
    * 
    * @param accDevId
    * Account device ID as provided at registration of the assoc PriveMex object
    *  
    * @param pwd
    * char array of the entered password
    * 
    * @param request
    * the AuthReqContainer that was delivered by the subscriber service, contains the 
    * reference code
    * 
    * 
    * @param previousScreen
    * The 'previous' screen, whose setWait is off should an error occur here
    */
   private void doLoginNoRefCheckTasks (PrivemexState appState, Stage primaryStage, int credId, String entCode, 
           int accDevId, char[] pwd, AuthReqContainer request, PrivemexScreen previousScreen) {
       
       LoggingUtilities.log(Level.INFO, this.getClass(), "do login with no ref check tasks");

       // This one Alerts instance is shared by the success handler and the proxy failure handler.
       Alerts alerts = new Alerts();
       
       LoginTask task = new LoginTask(appState, credId, entCode, accDevId, pwd, request);
       
       task.setOnSucceeded(e -> {
           LoggingUtilities.log(Level.INFO, this.getClass(), "do login with no ref check tasks success");
           
           alerts.setSuccessAlert(appState, "You successfully accepted an authentication request");
           
           RegisteredUserHome existingUserHome = new RegisteredUserHome();
           existingUserHome.callScreen(appState, primaryStage, previousScreen);
       });

       task.setOnFailed(e -> {
           LoggingUtilities.log(Level.INFO, this.getClass(), "do login with no ref check tasks failed");
           
           if (task.getProxyAuthRequired()) {
               ProxyAuthDialog prox = new ProxyAuthDialog();
               prox.doDialog();
               
               ProxyWaitTask wait = new ProxyWaitTask(appState, prox);
               Thread thread = new Thread(wait);
               thread.start();
               wait.setOnSucceeded(ee -> {
                   // The retry reuses the same pwd array, so it must not be cleared while a proxy
                   // retry can still happen.
                   doLoginNoRefCheckTasks(appState, primaryStage, credId, entCode, accDevId, pwd, request, previousScreen);
               });
               wait.setOnFailed(ee -> {
                   alerts.setProxyAuthRequiredAlert(appState);
                   setWaitOff(appState);
               });
           }
           else {
               // setWaitOff shows whatever alert element the task left in appState, or an unknown
               // alert if it left none.
               setWaitOff(appState);
           }
       });
       Thread thread = new Thread(task);
       thread.start();        
   }

    @Override
    public void setWaitOn() {
        // The box is added to root on every call, so each setWaitOn needs a matching setWaitOff
        // before it is called again. A node may appear only once among a parent's children.
        box.setAlignment(Pos.CENTER);
        pi.setDisable(false);
        pi.setVisible(true);
        pi.setManaged(true);
        // Disabling the scroll pane blocks input to every form control while a task runs.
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
        
        // setWaitOff always shows an alert pane. If no alert element is set, an unknown alert is
        // set first so the pane has content.
        AlertElement errorEle = appState.getAlertElement();
        
        if (errorEle != null) {

            formatter.setAlertPaneOn(appState, infoElementPane, formatter, titleInfoText1, 
            		formatter.getWeightedInsets(0.0, 0.0, 10.0, 0.0));
        }
        else {
        	// unknown error occurred, setup the alert
        	Alerts alerts = new Alerts();
        	alerts.setUnknownAlert(appState);
	        formatter.setAlertPaneOn(appState, infoElementPane, formatter, titleInfoText1, 
	        		formatter.getWeightedInsets(0.0, 0.0, 10.0, 0.0));
        }
    }
}
