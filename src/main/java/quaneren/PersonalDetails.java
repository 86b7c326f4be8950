package quaneren;

import alert.AlertElement;

import au.gov.abr.akm.utilities.LoggingUtilities;
import au.gov.abr.akm.utilities.LoggingUtilities.Level;

import privemex.PrivemexState;

import quaneren.tasks.PersonalDetailsTask;
import quaneren.tasks.ProxyWaitTask;

import container.PersonalDetailsContainer;

import fidsOps.utils.DateOfBirthAttribute;
import fidsOps.utils.EmailAttribute;
import fidsOps.utils.FamilyNameAttribute;
import fidsOps.utils.GivenNamesAttribute;
import fidsOps.utils.InputValidation;

import java.io.IOException;
import java.text.ParseException;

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

/**
 * Builds a JavaFX view of the personal details screen and handles associated
 * events.
 */
public class PersonalDetails extends PrivemexScreen {

    /**
     * Top level node.
     */
    StackPane root = new StackPane();
    /**
     * Pane to be used for user input.
     */
    ScrollPane sp = new ScrollPane();
    /**
     * Busy indicator shown while the account is being created.
     */
    ProgressIndicator pi = new ProgressIndicator();
    /**
     * Create vertical box to display progress indicator.
     */
    VBox box = new VBox(pi);

    /**
     * Used to format GUI elements.
     */
    FormatManager formatter = new FormatManager();
    /**
     * The pane into which an information alert will be displayed, if a problem
     * occurs during processing.
     */
    BorderPane infoElementPane;
    /**
     * The main information text.
     */
    Text titleInfoText2 = new Text("Enter your profile information");
    /**
     * The password passed on to the account creation task.
     */
    char[] password;
    /**
     * The UAN as a string.
     */
    String uan = "";

    /**
     * The array is kept by reference, not copied, so the account creation task and any proxy retry
     * see whatever the caller's array holds at that moment.
     */
    void setPassword(char[] password) {
        this.password = password;
    }

    /**
     * This screen collects its own details from the form, so a container passed in is ignored.
     */
    @Override
    public void setPersonalDetails(PersonalDetailsContainer persDeetsCon) {
        //do nothing
    }

    /**
     * The UAN is passed unchanged to every account creation attempt, including retries after proxy
     * authentication.
     */
    public void setUan(String uan) {
        this.uan = uan;
    }

    /**
     * Calls the scene to be created on the stage.
     *
     * @param appState
     * @param primaryStage
     * @param previousScreen
     */
    @Override
    public void callScreen(PrivemexState appState, Stage primaryStage, PrivemexScreen previousScreen) {
        appState.doLoginCheck(getClass());
        // doScene adds the shared field nodes (root, sp) to a new Scene, so build the scene only
        // once per instance.
        primaryStage.setScene(doScene(appState, primaryStage));
        primaryStage.show();
    }

    /**
     * Creates the Scene object then returns it to the caller.
     *
     * @param appState
     * @param primaryStage
     * @return
     */
    private Scene doScene(PrivemexState appState, Stage primaryStage) {
        // Rows are placed top to bottom with a post-incremented counter starting at 1: step text
        // row 1, main text row 2, alert pane row 3, email rows 4 to 6, given names rows 7 to 9,
        // family name rows 10 to 12, date of birth rows 13 to 15.
        LoggingUtilities.log(Level.INFO, getClass(), "setting up PersonalDetails screen");
        //create and set the main form layout and format
        GridPane grid = formatter.getTitleNoImage("Create your account");

        //track the vertical position of the grid elements
        int vertGridPosition = 1;
        //create the info elements to be displayed at the top of the screen
        Text titleInfoText1 = new Text("Step 2 of 2");
        formatter.setLightInfoTextFormat(titleInfoText1);
        grid.add(titleInfoText1, 0, vertGridPosition++);
        GridPane.setMargin(titleInfoText1, formatter.getWeightedInsets(0, 0, 10, 0));
        // titleInfoText2 is a field because the alert pane calls in the handler and in setWaitOff
        // pass it back in.
        formatter.setLightInfoTextFormat(titleInfoText2);
        grid.add(titleInfoText2, 0, vertGridPosition++);
        GridPane.setMargin(titleInfoText2, formatter.getWeightedInsets(0, 0, 10, 0));
        //add the error pane, initially disabled
        infoElementPane = formatter.doInitAlertPane(appState, grid, titleInfoText2, vertGridPosition++, formatter.getWeightedInsets(0, 0, 10, 0));
   
        //add the e-mail address input elements
        Text emailText = new Text("Email");
        formatter.setLightInfoTextFormat(emailText);
        grid.add(emailText, 0, vertGridPosition++);
        GridPane.setMargin(emailText, formatter.getWeightedInsets(10, 0 ,5 , 0));
        TextField emailField = new TextField();
        formatter.setTextFieldWidth(emailField);
        grid.add(emailField, 0, vertGridPosition++ , 1 ,1);
        GridPane.setMargin(emailField, formatter.getWeightedInsets(0, 0 ,20 , 0));
        //an error label for the e-mail field
        Label emailErrorLabel = new Label("");
        formatter.addErrorLabel(emailErrorLabel, grid, vertGridPosition++);

        
        
        
        //add the given names attribute input form elements
        Text givenNamesText = new Text("Given name");
        formatter.setLightInfoTextFormat(givenNamesText);
        grid.add(givenNamesText, 0, vertGridPosition++);
        GridPane.setMargin(givenNamesText, formatter.getWeightedInsets(0, 0 ,5 , 0));
        TextField givenNamesField = new TextField();
        formatter.setTextFieldWidth(givenNamesField);
        grid.add(givenNamesField, 0, vertGridPosition++ , 1 ,1);
        GridPane.setMargin(givenNamesField, formatter.getWeightedInsets(0, 0 ,20 , 0));
        //an error label for the given names field
        Label givenNamesErrorLabel = new Label("");
        formatter.addErrorLabel(givenNamesErrorLabel, grid, vertGridPosition++);

        //add the family/surname attribute input form elements
        Text familyNameText = new Text("Family/Surname");
        formatter.setLightInfoTextFormat(familyNameText);
        grid.add(familyNameText, 0, vertGridPosition++);
        GridPane.setMargin(familyNameText, formatter.getWeightedInsets(0, 0 ,5 , 0));
        TextField familyNameField = new TextField();
        formatter.setTextFieldWidth(familyNameField);
        grid.add(familyNameField, 0, vertGridPosition++, 1 ,1);
        GridPane.setMargin(familyNameField, formatter.getWeightedInsets(0, 0 ,20 , 0));
        //an error label for the surname field
        Label familyNameErrorLabel = new Label("");
        formatter.addErrorLabel(familyNameErrorLabel, grid, vertGridPosition++);
        
        //add the date of birth attribute input form elements
        Text dobText = new Text("Date of birth");
        formatter.setLightInfoTextFormat(dobText);
        grid.add(dobText, 0, vertGridPosition++);
        GridPane.setMargin(dobText, formatter.getWeightedInsets(0, 0 ,5 , 0));
        TextField dobField = new TextField();
        formatter.setTextFieldWidth(dobField);
        dobField.setPromptText("dd/mm/yyyy");
        grid.add(dobField, 0, vertGridPosition++, 1 ,1);
        GridPane.setMargin(dobField, formatter.getWeightedInsets(0, 0 ,20 , 0));
        //an error label for the date of birth field
        Label dobErrorLabel = new Label("");
        formatter.addErrorLabel(dobErrorLabel, grid, vertGridPosition++);
        
        //set the border panes and set the form elements inside them.
        BorderPane pb = new BorderPane();//the main form panel
        BorderPane.setMargin(grid, formatter.getWeightedInsets(0, 0, 0, 20));
        pb.setLeft(grid);
        formatter.setBackgroundColor(pb);
        
        //create the 'Create account' button
        Button agreeBtn = new Button();
        agreeBtn.setText("  Create account  ");
        formatter.setYesButtonFormat(agreeBtn);
        // Inside the anonymous handler below, 'this' is the handler, so the screen is captured
        // here for the success and retry paths.
        PrivemexScreen thisScreen = this;
        agreeBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                /*
                 * perform validation on form input values
                 */
                boolean validationErrors = false;
                // Every field is checked on each click, without stopping at the first failure, so
                // all invalid fields show their labels at once and fields that are now valid have
                // their labels cleared.
                InputValidation validator = new InputValidation();
                //check the given names value
                GivenNamesAttribute givenNamesValidator = new GivenNamesAttribute();
                if(!givenNamesValidator.isValid(givenNamesField.getText()))
                {
                    formatter.setErrorLabelOn(givenNamesErrorLabel, givenNamesValidator.getErrorMessage(), formatter, givenNamesField, formatter.getWeightedInsets(0, 0, 20, 0));
                    validationErrors = true;
                }
                else { //valid value, so turn off the error display
                    formatter.setErrorLabelOff(givenNamesErrorLabel, formatter, givenNamesField, formatter.getWeightedInsets(0, 0, 20, 0));
                }
                //check the family names validation
                FamilyNameAttribute familyNameValidator = new FamilyNameAttribute();
                if(!familyNameValidator.isValid(familyNameField.getText()))
                {
                    formatter.setErrorLabelOn(familyNameErrorLabel, familyNameValidator.getErrorMessage(), formatter, familyNameField, formatter.getWeightedInsets(0, 0, 20, 0));
                    validationErrors = true;
                }
                else { //valid value, so turn off the error display
                    formatter.setErrorLabelOff(familyNameErrorLabel, formatter, familyNameField, formatter.getWeightedInsets(0, 0, 20, 0));
                }
                //check the e-mail address
                EmailAttribute emailValidator = new EmailAttribute();
                if(!emailValidator.isValid(emailField.getText()))
                {
                    formatter.setErrorLabelOn(emailErrorLabel, emailValidator.getErrorMessage(), formatter, emailField, formatter.getWeightedInsets(0, 0, 20, 0));
                    validationErrors = true;
                }
                else { //valid value, so turn off the error display
                    formatter.setErrorLabelOff(emailErrorLabel, formatter, emailField, formatter.getWeightedInsets(0, 0, 20, 0));
                }
                //check the date of birth format validation
                String formattedDob = validator.doDobFormat(dobField.getText());
                DateOfBirthAttribute dobValidator = new DateOfBirthAttribute();
                if(!dobValidator.isValid(dobField.getText()))
                {
                    formatter.setErrorLabelOn(dobErrorLabel, dobValidator.getErrorMessage(), formatter, dobField, formatter.getWeightedInsets(0, 0, 20, 0));
                    validationErrors = true;
                }
                else 
                {
                    try {
                        //check the date of birth date value
                        validator.getDobDate(formattedDob);
                        formatter.setErrorLabelOff(dobErrorLabel, formatter, dobField, formatter.getWeightedInsets(0, 0, 20, 0));
                    }
                    catch(java.text.ParseException ex)
                    {
                        formatter.setErrorLabelOn(dobErrorLabel, "Could not parse given date", formatter, dobField, formatter.getWeightedInsets(0, 0, 20, 0));
                        validationErrors = true;
                    }
                }
                
                // Any failure returns before setWaitOn, so no task starts and the form stays
                // enabled.
                if(validationErrors)
                {
                    //validation errors - the field error labels show them, so turn the info pane off
                    formatter.setAlertPaneOff(appState, infoElementPane, formatter, titleInfoText2, formatter.getWeightedInsets(0, 0, 10, 0));
                    //then return without doing anything else.
                    return;
                }
                
                // this.getClass() here is the anonymous handler's class, so these entries are
                // logged under it rather than under PersonalDetails.
                LoggingUtilities.log(Level.INFO, this.getClass(),"setting up the existing user scene and wait dialog");    
         
                // Disabling the scroll pane also disables the button inside it, so a second click
                // cannot start another task while this one runs.
                setWaitOn();
                LoggingUtilities.log(Level.INFO, this.getClass(),"parsing the DOB");    
                Alerts alerts = new Alerts();
                try {
                    //do the task to create new user and process next steps
                    final java.sql.Date dobSqlDate = validator.getDobDate(formattedDob);
                    doTasks(appState, primaryStage, uan, emailField.getText(), givenNamesField.getText(), familyNameField.getText(), dobSqlDate, password, thisScreen);
                } catch (ParseException ex) {
                    alerts.setDateParsingAlert(appState);          
                    formatter.setAlertPaneOn(appState, infoElementPane, formatter, titleInfoText2, formatter.getWeightedInsets(0, 0, 10, 0));
                }

            }
        });
        //create border pane to put the agree button in
        BorderPane buttonPane = new BorderPane();
        buttonPane.setRight(agreeBtn);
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
     * Executes the task to create a new user and performs the appropriate processing
     * based on the outcome.
     * @param appState
     * @param primaryStage
     * @param uan
     * @param email
     * @param givenNames
     * @param familyName
     * @param dob
     * @param password
     * @param thisScreen 
     */
    private void doTasks(PrivemexState appState, Stage primaryStage, String uan, String email, String givenNames, String familyName, java.sql.Date dob, char[] password, PrivemexScreen thisScreen) {
        // Each call builds a new task on a new thread. A proxy retry calls this method again with
        // the same arguments, and there is no limit on how many times it may retry.
        LoggingUtilities.log(Level.INFO, this.getClass(),"do tasks");    
        Alerts alerts = new Alerts();
        PersonalDetailsTask task = new PersonalDetailsTask(appState, uan, email, givenNames, familyName, dob, password);
        // Task state handlers run on the JavaFX application thread, so they may change the scene
        // directly.
        task.setOnSucceeded(event -> {
            LoggingUtilities.log(Level.INFO, this.getClass(),"do tasks success");    
           //write data to file
            Save saver = new Save();
            try {
                // Registration data is saved before device and UAN data; if the first save throws,
                // the second is not attempted. In both cases the task has already succeeded.
                saver.saveRegistrationData(appState);
                saver.saveDeviceAndUANData(appState);
               //present main outcome screen
                alerts.setSuccessAlert(appState, "Your account is now created");
                RegisteredUserHome registeredUserHome = new RegisteredUserHome();
                // The wait indicator is not turned off here because the stage gets a new scene.
                registeredUserHome.callScreen(appState, primaryStage, thisScreen);
            } catch (IOException ex) {
                LoggingUtilities.log(Level.ERROR, this.getClass(),"failed to save application data", ex);    
                alerts.setFailedToWriteDataAlert(appState);
                //do wait off and remain on screen
                setWaitOff(appState);
            }
        });

        task.setOnFailed(event -> {
            LoggingUtilities.log(Level.INFO, this.getClass(),"do tasks failed");    
            // Only this branch retries; any other failure just shows the alert recorded in
            // appState, or a generic one.
            if (task.getProxyAuthRequired()) {
                //do proxy set up dialog
                ProxyAuthDialog proxyDialog = new ProxyAuthDialog();
                // doDialog returns as soon as the window is shown, so the wait happens on
                // ProxyWaitTask's own thread.
                proxyDialog.doDialog();
                ProxyWaitTask proxyWaitTask = new ProxyWaitTask(appState, proxyDialog);
                Thread proxyWaitThread = new Thread(proxyWaitTask);
                proxyWaitThread.start();
                // Handlers set just after start still fire, because task state changes are
                // delivered on the JavaFX application thread, which is busy running this handler
                // until it returns.
                proxyWaitTask.setOnSucceeded(proxyEvent -> {
                    doTasks(appState, primaryStage, uan, email, givenNames, familyName, dob, password, thisScreen);
                });
                proxyWaitTask.setOnFailed(proxyEvent -> {
                    //put an alert on the task dialog
                    alerts.setProxyAuthRequiredAlert(appState);
                    //do wait off and remain on screen
                    setWaitOff(appState);
                });
            } else {
                //do wait off and remain on screen
                setWaitOff(appState);
            }
        });
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Set the busy wait indicator on.
     */
    @Override
    public void setWaitOn()
    {
        // box is stacked over sp in the StackPane, so the indicator shows centred on top of the
        // disabled form.
        box.setAlignment(Pos.CENTER);
        pi.setDisable(false);
        pi.setVisible(true);
        pi.setManaged(true);
        sp.setDisable(true);
        // Calls must alternate with setWaitOff: adding box while it is already a child of root
        // throws IllegalArgumentException.
        root.getChildren().add(box);
    }
    
    /**
     * Set the busy wait indicator off.
     */
    @Override
    public void setWaitOff(PrivemexState appState)
    {
        // Only called on failure paths, so it always ends by showing the alert pane.
        pi.setDisable(true);
        pi.setVisible(false);
        pi.setManaged(false);
        root.getChildren().remove(box);
        sp.setDisable(false);
        sp.setManaged(true);
        AlertElement errorEle = appState.getAlertElement();
        if(errorEle != null)
        {
            formatter.setAlertPaneOn(appState, infoElementPane, formatter, titleInfoText2, formatter.getWeightedInsets(0, 0, 10, 0));
        }
        else
        {
            Alerts alerts = new Alerts();
            // If no alert was recorded in appState, a generic one is set so the pane is never
            // shown empty.
            alerts.setUnknownAlert(appState);
            formatter.setAlertPaneOn(appState, infoElementPane, formatter, titleInfoText2, formatter.getWeightedInsets(0, 0, 10, 0));
        }
    }
}
