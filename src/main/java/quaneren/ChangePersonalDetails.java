/*
 * A JavaFX profile-edit screen that loads the user's email, given name, family name and date of
 * birth on a background task and then shows a form prefilled with them. callScreen only starts the
 * load; getDetails stores the loaded container and uan on success, then builds and shows the scene
 * through doScene. The Update handler validates every field and compares the form against the
 * loaded values. If nothing changed it returns to ManageDetails; otherwise it calls setWaitOn and
 * doTasks, which runs ChangeDetailsTask. When either task fails with proxy authentication
 * required, the same method is retried after a ProxyWaitTask succeeds.
 */
package quaneren;

import alert.AlertElement;

import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;

import quaneren.tasks.ChangeDetailsTask;
import quaneren.tasks.GetAllDetailsTask;
import quaneren.tasks.ProxyWaitTask;

import container.PersonalDetailsContainer;

import fidsOps.utils.DateOfBirthAttribute;
import fidsOps.utils.EmailAttribute;
import fidsOps.utils.FamilyNameAttribute;
import fidsOps.utils.GivenNamesAttribute;
import fidsOps.utils.InputValidation;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;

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

import utils.Alerts;

/**
 * Screen allows users to change their identity information (name, DOB, email).
 *
 */
public class ChangePersonalDetails extends PrivemexScreen {
    /**
     * Set by setPersonalDetails from the load task and read once in doScene; while null, the form
     * fields start from the empty-string defaults below.
     */
    PersonalDetailsContainer persDeetsCon;
    StackPane root = new StackPane();
    ScrollPane sp = new ScrollPane();
    ProgressIndicator pi = new ProgressIndicator();
    /**
     * Overlay holding the progress indicator; setWaitOn stacks it on top of the scroll pane inside
     * root and setWaitOff removes it again.
     */
    VBox box = new VBox(pi);
    FormatManager formatter = new FormatManager();
    BorderPane infoElementPane;
    Text infoText = new Text("Update your profile information");
    /**
     * name1, name2, dob and email hold the values as loaded; the Update handler compares the form
     * text against them with String.equals to decide whether anything changed.
     */
    String name1 = "";
    String name2 = "";
    String dob = "";
    String email = "";
            
    /**
     * Loaded date of birth, assigned only when a container was present; the no-change check
     * compares it to the entered date by millisecond value.
     */
    Date dobDate;
    /**
     * Taken from GetAllDetailsTask on success and passed unchanged to ChangeDetailsTask in
     * doTasks.
     */
    String uan = "";
                
    @Override
    public void callScreen(PrivemexState appState, Stage primaryStage, PrivemexScreen previousScreen)
    {   
        // The scene is not built here; it is built and shown only once the details have been
        // fetched.
        getDetails(appState, primaryStage, previousScreen);        
    }
    
    /**
     * Runs GetAllDetailsTask on a new thread. On success it stores the container and uan before
     * calling doScene, because doScene reads persDeetsCon to prefill the fields. previousScreen
     * stays responsible for clearing its own wait state if loading fails.
     */
    private void getDetails(PrivemexState appState, Stage primaryStage, PrivemexScreen previousScreen)
    {                
        GetAllDetailsTask task = new GetAllDetailsTask(appState);        
        
        // JavaFX Task success and failure handlers run on the application thread, so setting the
        // stage's scene from here is allowed.
        task.setOnSucceeded(e -> {
            setPersonalDetails(task.getPersonalDetailsContainer());
            uan = task.getUan();                        
            appState.doLoginCheck(this.getClass());
            primaryStage.setScene(doScene(appState, primaryStage));
            primaryStage.show();
        });
        
        task.setOnFailed(e -> {            
            // On a proxy-authentication failure, a dialog is shown and a ProxyWaitTask runs on its
            // own thread. Its success repeats the whole getDetails call with the same arguments;
            // its failure raises the proxy alert and clears the wait on previousScreen.
            if (task.getProxyAuthRequired()) {
                ProxyAuthDialog prox = new ProxyAuthDialog();
                prox.doDialog();            
                Alerts alerts = new Alerts();
            
                ProxyWaitTask wait = new ProxyWaitTask(appState, prox); 
                Thread thread1 = new Thread(wait);
                thread1.start();
                wait.setOnSucceeded(ee -> {
                    getDetails(appState, primaryStage, previousScreen);
                });
            
                wait.setOnFailed(ee -> {
                    alerts.setProxyAuthRequiredAlert(appState);
                    previousScreen.setWaitOff(appState);
                });
            } else {       
                // Any other failure only clears the previous screen's wait state, since this
                // screen has not been shown yet.
                previousScreen.setWaitOff(appState);
            }
        });
                
        Thread thread = new Thread(task);
        thread.start();
    }
    
    /**
     * Lays out the form rows top to bottom, incrementing vertGridPosition after each add so every
     * element gets its own row. It wires up the Update and Back buttons and wraps the result in a
     * scroll pane inside root.
     */
    private Scene doScene(PrivemexState appState, Stage primaryStage)
    {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "setting up ChangePersonalDetails screen");
        GridPane grid = formatter.getTitleNoImage("Edit your profile");
        // Row trace: info text 1, alert pane 2, email label 3, field 4, error label 5; given name
        // 6 to 8; family name 9 to 11; date of birth 12 to 14.
        int vertGridPosition = 1;
        
        formatter.setLargerInfoTextFormat(infoText);
        grid.add(infoText, 0 , vertGridPosition++); 
        GridPane.setMargin(infoText, formatter.getWeightedInsets(0, 0, 25, 0));
        
        infoElementPane = formatter.doInitAlertPane(appState, grid, infoText, vertGridPosition++, formatter.getWeightedInsets(0, 0, 25, 0));
        
        // If getDisplayDob throws ParseException, dob keeps its previous value, initially empty.
        // dobDate is still set in that case, so the date field can show blank while the no-change
        // check still has a date.
        if (persDeetsCon != null) {
            name1 = persDeetsCon.getName1();
            name2 = persDeetsCon.getName2();
            dobDate = persDeetsCon.getDob();
            try {
                dob = appState.getDisplayDob(persDeetsCon.getDob());
            } catch (ParseException e) {}
            email = persDeetsCon.getEmail();
        }
        
        //Email
        Text emailText = new Text ("Email");
        formatter.setNormalTextFormat(emailText);
        grid.add(emailText, 0 , vertGridPosition++);        
        GridPane.setMargin(emailText, formatter.getWeightedInsets(0, 0, 5, 0));
                    
        final TextField emailField = new TextField();
        emailField.setText(email);
        formatter.setTextFieldWidth(emailField);
        // Each text field spans two columns and one row; the label above it takes a single column.
        grid.add(emailField, 0, vertGridPosition++, 2, 1);
        GridPane.setMargin(emailField, formatter.getWeightedInsets(0, 0, 15, 0));
        
        Label emailErrorLabel = new Label("");
        // The error label occupies a row directly under its field; setErrorLabelOn and
        // setErrorLabelOff later toggle it.
        formatter.addErrorLabel(emailErrorLabel, grid, vertGridPosition++);                   
                
        //Given Name
        Text givenNamesText = new Text("Given name");
        formatter.setNormalTextFormat(givenNamesText);
        grid.add(givenNamesText, 0, vertGridPosition++);
        GridPane.setMargin(givenNamesText, formatter.getWeightedInsets(0, 0, 5, 0));
        
        final TextField givenNamesField = new TextField();
        givenNamesField.setText(name1);
        grid.add(givenNamesField, 0, vertGridPosition++, 2, 1);
        formatter.setTextFieldWidth(givenNamesField);
        GridPane.setMargin(givenNamesField, formatter.getWeightedInsets(0, 0, 15, 0));
        
        Label givenNamesErrorLabel = new Label("");
        formatter.addErrorLabel(givenNamesErrorLabel, grid, vertGridPosition++);                   
        
        //Family Name
        Text familyNameText = new Text("Family/Surname");
        formatter.setNormalTextFormat(familyNameText);
        grid.add(familyNameText, 0, vertGridPosition++);
        GridPane.setMargin(familyNameText, formatter.getWeightedInsets(0, 0, 5, 0));
        
        final TextField familyNameField = new TextField();
        familyNameField.setText(name2);
        grid.add(familyNameField, 0, vertGridPosition++, 2, 1);
        formatter.setTextFieldWidth(familyNameField);
        GridPane.setMargin(familyNameField, formatter.getWeightedInsets(0, 0, 15, 0));
        
        Label familyNameErrorLabel = new Label("");
        formatter.addErrorLabel(familyNameErrorLabel, grid, vertGridPosition++);                   
        
        //DOB
        Text dobText = new Text("Date of birth");
        formatter.setNormalTextFormat(dobText);
        grid.add(dobText, 0, vertGridPosition++);        
        GridPane.setMargin(dobText, formatter.getWeightedInsets(0, 0, 5, 0));
        
        // Prefilled with the display form of the loaded date; the prompt text shows only when the
        // field is empty.
        TextField dobField = new TextField(dob);
        dobField.setPromptText("dd/mm/yyyy");
                              
        grid.add(dobField, 0, vertGridPosition++, 2, 1);
        formatter.setTextFieldWidth(dobField);
        GridPane.setMargin(dobField, formatter.getWeightedInsets(0, 0, 15, 0));
        
        Label dobErrorLabel = new Label("");
        formatter.addErrorLabel(dobErrorLabel, grid, vertGridPosition++);
        
        // Top pane
        BorderPane pb = new BorderPane();
        BorderPane.setMargin(grid, formatter.getWeightedInsets(0, 0, 0, 20));
        pb.setLeft(grid);
        formatter.setBackgroundColor(pb);
        
        //Bottom pane
        final Button agreeBtn = new Button();
        agreeBtn.setText("    Update    ");
                
        // Inside the anonymous handlers, this refers to the handler, so the outer screen is
        // captured here to pass as the previous screen when navigating.
        final PrivemexScreen thisScreen = this;
        formatter.setYesButtonFormat(agreeBtn);
        agreeBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // When the password cache task is missing or expired, a timeout alert is raised
                // and the user is sent to RegisteredUserHome without any validation or submission.
                if (appState.getPasswordCacheTask() == null || appState.getPasswordCacheTask().isExpired()) {
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "checking if password cache has expired - was null or expired");
                    Alerts alerts = new Alerts();
                    alerts.setSessionTimeoutAlert(appState);
                    RegisteredUserHome home = new RegisteredUserHome();
                    home.callScreen(appState, primaryStage, thisScreen); 
                } else {          
                    // Every validator runs even after an earlier one fails, so all fields show
                    // their error state at once; validationErrors records whether any failed.
                    Boolean validationErrors = false;
                    InputValidation validator = new InputValidation();
                    GivenNamesAttribute name1Validator = new GivenNamesAttribute();
                    if (!name1Validator.isValid(givenNamesField.getText())) {                        
                        formatter.setErrorLabelOn(givenNamesErrorLabel, name1Validator.getErrorMessage(), formatter, givenNamesField, formatter.getWeightedInsets(0, 0, 15, 0));
                        validationErrors = true;
                    } else {                
                        formatter.setErrorLabelOff(givenNamesErrorLabel, formatter, givenNamesField, formatter.getWeightedInsets(0, 0, 15, 0));
                    }            
                    FamilyNameAttribute name2Validator = new FamilyNameAttribute();
                    if (!name2Validator.isValid(familyNameField.getText())) {                        
                        formatter.setErrorLabelOn(familyNameErrorLabel, name2Validator.getErrorMessage(), formatter, familyNameField, formatter.getWeightedInsets(0, 0, 15, 0));
                        validationErrors = true;
                    } else {                
                        formatter.setErrorLabelOff(familyNameErrorLabel, formatter, familyNameField, formatter.getWeightedInsets(0, 0, 15, 0));
                    } 
                    EmailAttribute emailValidator = new EmailAttribute();
                    if (!emailValidator.isValid(emailField.getText())) {                        
                        formatter.setErrorLabelOn(emailErrorLabel, emailValidator.getErrorMessage(), formatter, emailField, formatter.getWeightedInsets(0, 0, 15, 0));
                        validationErrors = true;
                    } else {                
                        formatter.setErrorLabelOff(emailErrorLabel, formatter, emailField, formatter.getWeightedInsets(0, 0, 15, 0));
                    }                                             
                    // The raw text is checked by DateOfBirthAttribute, and the reformatted string
                    // must also parse through getDobDate. A date that passes the first check but
                    // fails to parse still gets an error.
                    String formattedDob = validator.doDobFormat(dobField.getText());
                    DateOfBirthAttribute dobValidator = new DateOfBirthAttribute();
                    if (!dobValidator.isValid(dobField.getText())) {
                        formatter.setErrorLabelOn(dobErrorLabel, dobValidator.getErrorMessage(), formatter, dobField, formatter.getWeightedInsets(0, 0, 15, 0));
                        validationErrors = true;
                    } else {
                        try {
                            validator.getDobDate(formattedDob);
                            formatter.setErrorLabelOff(dobErrorLabel, formatter, dobField, formatter.getWeightedInsets(0, 0, 15, 0));
                        }
                        catch (ParseException ex) {
                            formatter.setErrorLabelOn(dobErrorLabel,"Could not parse given date",  formatter, dobField,  formatter.getWeightedInsets(0, 0, 15, 0));
                            validationErrors = true;
                        }
                    }                                        
                    // On any validation error the handler returns and leaves the screen as it is,
                    // with the error labels showing.
                    if (validationErrors) return;  
                    else {
                        //Check if anything has changed
                        if (emailField.getText().equals(email)) {
                            if (givenNamesField.getText().equals(name1)) {                                
                                if (familyNameField.getText().equals(name2)) {  
                                     try {
                                        Date dobSqlDateGiven = validator.getDobDate(formattedDob);
                                         if (dobSqlDateGiven.getTime() == dobDate.getTime()) {                                          
                                             ManageDetails manageDetails = new ManageDetails();
                                             manageDetails.callScreen(appState, primaryStage, thisScreen); 
                                             return;
                                         }
                                     }
                                     catch (ParseException ex) {
                                         formatter.setErrorLabelOn(dobErrorLabel,"Could not parse given date",  formatter, dobField,  formatter.getWeightedInsets(0, 0, 10, 0));
                                         validationErrors = true;
                                         return;
                                     }
                                }
                            }
                        }
                        // The entered date is parsed again here, and setWaitOn runs before the
                        // task starts so the form is disabled while the change is in flight.
                        try {
                            Date dobSqlDateGiven = validator.getDobDate(formattedDob);                                           
                            setWaitOn();
                            // String.valueOf on a java.sql.Date gives yyyy-MM-dd, which this
                            // pattern reads back as local midnight of that day. For example,
                            // 1990-05-17 becomes 1990-05-17 00:00, dropping any time of day. The
                            // local dobDate shadows the field, so the loaded value is left
                            // untouched.
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                            java.util.Date dobDate= df.parse(String.valueOf(dobSqlDateGiven));
                            Date dobSqlDateGivenReform = new Date(dobDate.getTime());                           
                            // The values sent are the field texts as typed, not trimmed, together
                            // with the reformed date; this screen is passed as previousScreen.
                            doTasks(appState, primaryStage, uan, emailField.getText(), givenNamesField.getText(), familyNameField.getText() , dobSqlDateGivenReform, thisScreen);                            
                        } catch (ParseException ex) {
                            formatter.setErrorLabelOn(dobErrorLabel,"Could not parse given date",  formatter, dobField,  formatter.getWeightedInsets(0, 0, 15, 0));                            
                            validationErrors = true;
                            return;
                        }
                    }
                }
            }
        });
        
        // Back turns the wait overlay on first; both branches then navigate away, to
        // RegisteredUserHome when the session has expired and to ManageDetails otherwise.
        Button cancelBtn = new Button();
        cancelBtn.setText("    Back    ");     
        formatter.setNoButtonFormat(cancelBtn);
        cancelBtn.setOnAction(new EventHandler<ActionEvent>() {            
            @Override
            public void handle(ActionEvent event) {  
                setWaitOn();
                if (appState.getPasswordCacheTask() == null || appState.getPasswordCacheTask().isExpired()) {
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "checking if password cache has expired - was null or expired");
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

        // Back sits on the left and Update on the right of the bottom strip, below the form grid
        // in pb.
        BorderPane buttonPane = new BorderPane();
        buttonPane.setLeft(cancelBtn);
        buttonPane.setRight(agreeBtn);
        buttonPane.setPadding(formatter.getWeightedInsets(10, 25, 15, 45));

        pb.setBottom(buttonPane);
        
        // Both fit flags make the content stretch to the viewport, and scroll bars appear only
        // when the content is larger than that.
        sp.setContent(pb);
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        sp.setFitToHeight(true);
        sp.setFitToWidth(true);
        
        // root holds the scroll pane alone until setWaitOn adds the progress overlay above it.
        root.getChildren().add(sp);        
        Scene scene = new Scene(root, formatter.getScreenWidth(), formatter.getScreenHeight());     
        
        return scene;
        
    }
    
    /**
     * Only stores the container; it must be called before doScene for the fields to be prefilled.
     */
    @Override
    public void setPersonalDetails(PersonalDetailsContainer persDeetsCon) 
    {
        this.persDeetsCon = persDeetsCon;
    }
    
    /**
     * Shows the centred progress indicator and disables the scroll pane so the form cannot be used
     * while a task runs.
     */
    @Override
    public void setWaitOn() 
    {
        box.setAlignment(Pos.CENTER);
        pi.setDisable(false);
        pi.setVisible(true);
        pi.setManaged(true);
        sp.setDisable(true);
        root.getChildren().add(box);        
    }
        
    /**
     * Reverses setWaitOn and then shows the alert pane. If appState holds no AlertElement, an
     * unknown alert is set first so the pane has something to display.
     */
    @Override 
    public void setWaitOff(PrivemexState appState) 
    {
        pi.setDisable(true);
        pi.setVisible(false); 
        pi.setManaged(false);
        root.getChildren().remove(box); 
        sp.setDisable(false);
        sp.setManaged(true);
        
        AlertElement errorEle = appState.getAlertElement();
        if (errorEle != null) {
            formatter.setAlertPaneOn(appState, infoElementPane, formatter, infoText, formatter.getWeightedInsets(0, 0, 25, 0));            
        } else {
            Alerts alerts = new Alerts();
            alerts.setUnknownAlert(appState);
            formatter.setAlertPaneOn(appState, infoElementPane, formatter, infoText, formatter.getWeightedInsets(0, 0, 25, 0));
        }
    }
       
    /**
     * Runs ChangeDetailsTask on a new thread. On success it raises a success alert and opens
     * ManageDetails with previousScreen, which is this screen when called from the Update handler.
     * On a proxy-authentication failure it retries with identical arguments once the ProxyWaitTask
     * succeeds; any other failure logs and calls setWaitOff, which re-enables the form and shows
     * the current alert.
     */
    private void doTasks(PrivemexState appState, Stage primaryStage, String uan, String email, String name1, String name2, Date dob, PrivemexScreen previousScreen)
    {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "doing tasks method in change personal details");
        ChangeDetailsTask task = new ChangeDetailsTask(appState, uan, email, name1, name2, dob);                       
        
        task.setOnSucceeded(e -> {                    
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "tasks method in change personal details check success");
            Alerts alerts = new Alerts();
            alerts.setSuccessAlert(appState, "You have changed your profile information");
            ManageDetails details = new ManageDetails();
            details.callScreen(appState, primaryStage, previousScreen);
        });
        
        task.setOnFailed(e -> {
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "tasks method in change personal details check failed");
            if (task.getProxyAuthRequired()) {                 
                ProxyAuthDialog prox = new ProxyAuthDialog();
                prox.doDialog();                                                
                ProxyWaitTask wait = new ProxyWaitTask(appState, prox); 
                Thread thread1 = new Thread(wait);
                thread1.start();
                wait.setOnSucceeded(ee -> {                    
                    doTasks(appState, primaryStage, uan, email, name1, name2, dob, previousScreen);
                });
            
                wait.setOnFailed(ee -> {
                    Alerts alerts = new Alerts();
                    alerts.setProxyAuthRequiredAlert(appState);                    
                    setWaitOff(appState);
                });
            }
            else {                
                // Logs the failure event's string form; the task's exception itself is not
                // retrieved here.
                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "ChangeDetailsTask failed: " + e.toString());
                setWaitOff(appState);
            }
        });
        
        // The task starts only after both handlers are set, so a fast completion still reaches
        // them.
        Thread thread = new Thread(task);
        thread.start();
    }       
}
