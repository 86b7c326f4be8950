/*
 * Builds the first step of regaining an account: the user enters a recovery code, family name and
 * date of birth, plus a username when the previous screen id is "CreateAccount". That id is set in
 * the constructor and used throughout: it decides whether callScreen reads device details from the
 * shared state, which title and text appear, whether the username row exists and where Back leads.
 * The Next handler validates every field, shows the wait overlay and calls doTasks, which runs a
 * recovery task on a new thread and opens the password reset screen on success. On failure the
 * code either asks for proxy credentials and retries, moves to another screen, or clears the
 * overlay and shows the alert held in the state.
 */
package quaneren;

import alert.AlertElement;

import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;

import quaneren.tasks.HaveAccountAlreadyTask;
import quaneren.tasks.ProxyWaitTask;

import container.PersonalDetailsContainer;

import fidsOps.utils.DateOfBirthAttribute;
import fidsOps.utils.FamilyNameAttribute;
import fidsOps.utils.InputValidation;
import fidsOps.utils.UsernameAttribute;

import java.text.ParseException;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import utils.Alerts;

/**
 * Entry page for recovering access to a pre-existing UAN.
 *
 */
public class HaveAccountAlready extends PrivemexScreen {

    // the ID of the screen being returned to
    String previousScreenId = "";

    // container with personal details for the recovery transaction
    PersonalDetailsContainer persDeetsCon;

    /**
     * Class constructor.
     *
     * @param previousScreenId - The ID of the screen being returned to
     */
    public HaveAccountAlready(String previousScreenId) {
        // Set before callScreen runs, so every later branch on this id sees the value given here.
        this.previousScreenId = previousScreenId;
    }

    /**
     * root stacks the scroll pane and, during waits, the progress box above it; setWaitOn adds box
     * to root and setWaitOff removes it, so the two calls must alternate.
     */
    StackPane root = new StackPane();
    ScrollPane sp = new ScrollPane();
    ProgressIndicator pi = new ProgressIndicator();
    VBox box = new VBox(pi);
    FormatManager formatter = new FormatManager();

    // used to display info, warning and error messages to the user
    BorderPane infoElementPane;

    // used to add a hot link for the contact us link
    TextFlow flower = new TextFlow();

    // used to enter the recovery code to validate the recovery identity transaction
    TextField recoveryCodeField;

    // the account device ID relating to the current account
    int accountDevId;

    // the credential ID relating to the current account
    int credId;

    // the device ID relating to the current account
    int deviceId;

    // the device token relating to the current account
    String devToken;

    /**
     * Instantiates and displays page content to the user for a UI event.
     *
     * @param primaryStage The stage upon which the page will be displayed.
     */
    @Override
    public void callScreen(PrivemexState appState, Stage primaryStage, PrivemexScreen previousScreen) {

        // the current account details are only taken from the state when not coming from account creation
        if (!previousScreenId.equals("CreateAccount")) {
            // Skipped on the CreateAccount path, so these four fields keep their Java defaults of
            // 0 and null there.
            accountDevId = appState.getAccountDeviceId();
            credId = appState.getCredentialId();
            deviceId = appState.getDeviceId();
            devToken = appState.getDeviceToken();
        }

        // Passes this screen's class to the state's login check before any scene is built.
        appState.doLoginCheck(this.getClass());

        // doScene queues the focus request with Platform.runLater, so it runs after this scene is
        // set and the stage is shown.
        primaryStage.setScene(doScene(appState, primaryStage));
        primaryStage.show();

    }

    /**
     * Instantiates and returns page content
     *
     * @param primaryStage The stage upon which the page will be displayed.
     */
    private Scene doScene(PrivemexState appState, Stage primaryStage) {

        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "setting up HaveAccountAlready screen");

        // used to lay out user info, error messages and screen elements
        GridPane grid;
        // The CreateAccount path gets the title for reaching an existing account; every other
        // previous id gets the forgotten password title.
        if (previousScreenId.equals("CreateAccount")) {
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "create account was prev screen");
            grid = formatter.getTitleNoImage("Access an existing account");
        } else {
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "create account was not prev screen");
            grid = formatter.getTitleNoImage("Forgotten your password?");
        }

        // keeps track of the grid position vertically
        int vertGridPosition = 1;

        // Each add passes vertGridPosition++, so every element takes the next free row: this text
        // goes in row 1, the flow in row 2, the alert pane in row 3 and the recovery code label in
        // row 4.
        Text titleInfoText1 = new Text("Step 1 of 2");
        formatter.setLightInfoTextFormat(titleInfoText1);
        grid.add(titleInfoText1, 0, vertGridPosition++);
        GridPane.setMargin(titleInfoText1, formatter.getWeightedInsets(0, 0, 10, 0));

        HyperLinkCreator linkCreator = new HyperLinkCreator();
        // The link is built from the state and placed inside the sentence, between infoText and
        // infoText2.
        Hyperlink contactUs = linkCreator.createWebHyperLink(appState, "Contact us", "https://www.ato.gov.au/ausidaccess");
        Text infoText;
        if (previousScreenId.equals("CreateAccount")) {
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "create account was prev screen");
            infoText = new Text("To access an existing account you will " +
                "need a recovery code.");
        } else {
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "create account was not prev screen");
            infoText = new Text("To create a new password you will " +
                "need a recovery code.");
        }
        formatter.setNormalTextFormat(infoText);

        Text infoText2 = new Text("to prove your identity and we " +
                "will provide you one.");
        formatter.setNormalTextFormat(infoText2);

        // Child order sets the reading order of the flow: first text, then the link, then the
        // closing text.
        flower.getChildren().addAll(infoText, contactUs, infoText2);
        formatter.setPaneMinWidth(flower);
        grid.add(flower, 0, vertGridPosition++);
        GridPane.setMargin(flower, formatter.getWeightedInsets(0,0, 25, 0));

        // The alert pane is positioned relative to flower with the same bottom inset, and
        // setWaitOff later reuses this pane and flower to show alerts.
        infoElementPane = formatter.doInitAlertPane(appState, grid, flower, vertGridPosition++, formatter.getWeightedInsets(0,0,25,0));

        Text recoveryCodeText = new Text("Recovery code");
        formatter.setNormalTextFormat(recoveryCodeText);
        grid.add(recoveryCodeText, 0, vertGridPosition++);
        GridPane.setMargin(recoveryCodeText, formatter.getWeightedInsets(0,0,5,0));

        recoveryCodeField = new TextField();
        formatter.setTextFieldWidth(recoveryCodeField);
        // The field spans two columns and one row, wider than its label.
        grid.add(recoveryCodeField, 0, vertGridPosition++, 2, 1);
        GridPane.setMargin(recoveryCodeField, formatter.getWeightedInsets(0,0,15,0));

        Label recoveryCodeErrorLabel = new Label("");
        formatter.addErrorLabel(recoveryCodeErrorLabel, grid, vertGridPosition++);

        TextField userNameField = new TextField();
        Label userNameErrorLabel = new Label("");
        // Username rows are built only on the CreateAccount path; otherwise userNameField stays
        // empty and is never added to the grid, and the family name label lands in row 7 instead
        // of row 10.
        if (previousScreenId.equals("CreateAccount")) {

            Text userNameText = new Text("Username");
            formatter.setNormalTextFormat(userNameText);
            grid.add(userNameText, 0, vertGridPosition++);
            GridPane.setMargin(userNameText, formatter.getWeightedInsets(0,0,5,0));

            grid.add(userNameField, 0, vertGridPosition++, 2, 1);
            formatter.setTextFieldWidth(userNameField);
            GridPane.setMargin(userNameField, formatter.getWeightedInsets(0,0,15,0));

            formatter.addErrorLabel(userNameErrorLabel, grid, vertGridPosition++);
        }

        Text familyNameText = new Text("Family/Surname");
        formatter.setNormalTextFormat(familyNameText);
        grid.add(familyNameText, 0, vertGridPosition++);
        GridPane.setMargin(familyNameText, formatter.getWeightedInsets(0,0,5,0));

        TextField familyNameField = new TextField();
        grid.add(familyNameField, 0, vertGridPosition++, 2, 1);
        formatter.setTextFieldWidth(familyNameField);
        GridPane.setMargin(familyNameField, formatter.getWeightedInsets(0,0,15,0));

        Label familyNameErrorLabel = new Label("");
        formatter.addErrorLabel(familyNameErrorLabel, grid, vertGridPosition++);

        Text dobText = new Text("Date of birth");
        formatter.setNormalTextFormat(dobText);
        grid.add(dobText, 0, vertGridPosition++);
        GridPane.setMargin(dobText, formatter.getWeightedInsets(0,0,5,0));

        TextField dobTextField = new TextField();
        // The prompt shows the expected day/month/year order; the validators below decide what
        // input is accepted.
        dobTextField.setPromptText("dd/mm/yyyy");
        formatter.setTextFieldWidth(dobTextField);
        grid.add(dobTextField, 0, vertGridPosition++, 2, 1);
        GridPane.setMargin(dobTextField, formatter.getWeightedInsets(0,0,15,0));

        Label dobErrorLabel = new Label("");
        formatter.addErrorLabel(dobErrorLabel, grid, vertGridPosition++);

        // this pane holds the user info, error messages and screen elements
        BorderPane pb = new BorderPane();
        BorderPane.setMargin(grid, formatter.getWeightedInsets(0,0,0,20));
        pb.setLeft(grid);
        formatter.setBackgroundColor(pb);

        // the 'next' button
        Button agreeBtn = new Button();
        agreeBtn.setText("    Next    ");
        formatter.setYesButtonFormat(agreeBtn);

        PrivemexScreen thisScreen = this;

        // Next handler: validate, then either stop with errors shown or start the recovery task.
        agreeBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                // if validation results in errors, turn to true
                boolean validationErrors = false;

                InputValidation validator = new InputValidation();

                // Every field is checked even after an earlier one fails, so all errors show at
                // once; validationErrors only collects the outcome.
                if (recoveryCodeField.getText().equals("")) {
                    formatter.setErrorLabelOn(recoveryCodeErrorLabel, "Recovery code is required",
                            formatter, recoveryCodeField, formatter.getWeightedInsets(0,0,15,0));
                    validationErrors = true;
                } else if (recoveryCodeField.getText().length() != 10) {
                    // Empty input is caught first, so a blank field shows the required message,
                    // while a three-character code such as "ABC" reaches this branch and shows the
                    // length message.
                    formatter.setErrorLabelOn(recoveryCodeErrorLabel, "Must be 10 characters",
                    formatter, recoveryCodeField,
                    formatter.getWeightedInsets(0,0,15,0));
                    validationErrors = true;
                } else {
                    formatter.setErrorLabelOff(recoveryCodeErrorLabel,
                    formatter, recoveryCodeField, formatter.getWeightedInsets(0,0,15,0));
                }

                // The username is validated only when its row was built.
                if (previousScreenId.equals("CreateAccount")) {

                    UsernameAttribute userNameValidator = new UsernameAttribute();
                    if (!userNameValidator.isValid(userNameField.getText())) {
                        // user name is not valid
                        formatter.setErrorLabelOn(userNameErrorLabel, userNameValidator.getErrorMessage(),
                                formatter, userNameField, formatter.getWeightedInsets(0,0,15,0));
                        validationErrors = true;
                    } else {
                        formatter.setErrorLabelOff(userNameErrorLabel,
                                formatter, userNameField, formatter.getWeightedInsets(0,0,15,0));
                    }
                }

                FamilyNameAttribute name2Validator = new FamilyNameAttribute();
                if (!name2Validator.isValid(familyNameField.getText())) {
                    // family name is not valid
                    formatter.setErrorLabelOn(familyNameErrorLabel, name2Validator.getErrorMessage(),
                            formatter, familyNameField, formatter.getWeightedInsets(0,0,15,0));
                    validationErrors = true;
                } else {
                    formatter.setErrorLabelOff(familyNameErrorLabel,
                            formatter, familyNameField, formatter.getWeightedInsets(0,0,15,0));
                }

                // Computed from the raw text before validation, but only used for the parse
                // attempt when the raw text passes the validator.
                String formattedDob = validator.doDobFormat(dobTextField.getText());

                DateOfBirthAttribute dobValidator = new DateOfBirthAttribute();
                // The validator checks the raw text; a value that passes can still fail the date
                // parse below, which sets its own error.
                if (!dobValidator.isValid(dobTextField.getText())) {
                    // dob field not valid
                    formatter.setErrorLabelOn(dobErrorLabel, dobValidator.getErrorMessage(),
                            formatter, dobTextField, formatter.getWeightedInsets(0, 0 ,15, 0));
                    validationErrors = true;
                } else {
                    // field is valid so we will try to obtain a date out of the string
                    // CHECKSTYLE:OFF
                    try {
                        // The returned date is discarded; the call only confirms the formatted
                        // text parses, and a ParseException marks the field as an error.
                        validator.getDobDate(formattedDob);
                        formatter.setErrorLabelOff(dobErrorLabel,
                                formatter, dobTextField, formatter.getWeightedInsets(0, 0 ,15, 0));
                    } catch (ParseException ex) {
                        formatter.setErrorLabelOn(dobErrorLabel, "Could not parse given date",
                                formatter, dobTextField, formatter.getWeightedInsets(0, 0, 15, 0));
                        validationErrors = true;
                    }
                    // CHECKSTYLE:ON
                }

                // Any error ends the handler here, with error labels showing and no wait overlay
                // started.
                if (validationErrors) {
                    return;
                }

                // A new reset screen is given to the task and shown only if the task succeeds.
                HaveAccountAlreadyPasswordReset screen = new HaveAccountAlreadyPasswordReset();

                // The overlay disables the form until a task outcome calls setWaitOff or another
                // screen takes over the stage.
                setWaitOn();
                // userNameField text is empty when the username row was not built.
                doTasks(appState, primaryStage, thisScreen, previousScreenId, dobTextField.getText(),
                    userNameField.getText(), familyNameField.getText(), recoveryCodeField.getText(), screen);
            }
        });

        // the 'back' button
        Button cancelBtn = new Button();
        cancelBtn.setText("    Back    ");
        formatter.setNoButtonFormat(cancelBtn);

        // if the 'back' button is clicked, move to the screen that was being used
        cancelBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                // Back returns according to the previous screen id, and any id other than the two
                // named ones goes to the registered user home screen.
                if (previousScreenId.equals("CreateAccount")) {
                    CreateAccount screen = new CreateAccount();
                    screen.callScreen(appState, primaryStage, thisScreen);
                } else if (previousScreenId.equals("EnterPassword")) { //previous screen was the EnterPassword
                    EnterPasswordForManageDetails screen = new EnterPasswordForManageDetails();
                    screen.callScreen(appState, primaryStage, thisScreen);
                } else { // previous screen was the RegisteredUserHome
                    // Only this branch shows the wait overlay before handing over the stage.
                    setWaitOn();
                    RegisteredUserHome screen = new RegisteredUserHome();
                    screen.callScreen(appState, primaryStage, thisScreen);
                }
            }
        });

        // lay out the back and next buttons
        BorderPane buttonPane = new BorderPane();
        buttonPane.setLeft(cancelBtn);
        buttonPane.setRight(agreeBtn);
        // Pads around the buttons so they sit in from the window edges and below the grid.
        buttonPane.setPadding(formatter.getWeightedInsets(10, 25, 15, 45));
        pb.setBottom(buttonPane);

        sp.setContent(pb);
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        // Fitting to both sizes lets the content fill the viewport, with scroll bars appearing
        // only when content exceeds it.
        sp.setFitToHeight(true);
        sp.setFitToWidth(true);
        root.getChildren().add(sp);

        // Window size comes from the formatter, so every screen built with it opens at the same
        // size.
        Scene scene = new Scene(root, formatter.getScreenWidth(), formatter.getScreenHeight());

        // move focus to the recovery code field
        Platform.runLater(() -> recoveryCodeField.requestFocus());

        return scene;

    }

    /**
     * Call to execute all required tasks for a transaction.
     *
     *
     * @param primaryStage The stage upon which the page will be displayed.
     */
    private void doTasks(PrivemexState appState, Stage primaryStage, PrivemexScreen thisScreen,
        String previousScreenId, String dobString, String uan, String name2, String recoveryCode,
        HaveAccountAlreadyPasswordReset screen) {

        // Carries the previous screen id and all entered values; the reset screen is passed in so
        // the task can use it.
        HaveAccountAlreadyTask task = new HaveAccountAlreadyTask(appState, previousScreenId,
            dobString, uan, name2, recoveryCode, screen);
        
        // On success the reset screen learns the previous screen id before it is shown, so its own
        // navigation can follow the same path.
        task.setOnSucceeded(e -> {

            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "success linking device to existing UAN");

            screen.setPreviousScreen(previousScreenId);
            screen.callScreen(appState, primaryStage, thisScreen);

        });

        task.setOnFailed(e -> {

            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "do tasks failed");

            // A proxy authentication demand is handled before any other failure handling.
            if (task.getProxyAuthRequired()) {

                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "proxy auth required");
                ProxyAuthDialog prox = new ProxyAuthDialog();
                prox.doDialog();

                // ProxyWaitTask runs on its own thread; on success doTasks is called again with
                // the same inputs, so each proxy prompt retries the whole recovery with a new task
                // and new handlers.
                ProxyWaitTask wait = new ProxyWaitTask(appState, prox);
                Thread thread1 = new Thread(wait);
                thread1.start();

                wait.setOnSucceeded(ee -> {
                    doTasks(appState, primaryStage, thisScreen, previousScreenId, dobString, uan, name2, recoveryCode,
                        screen);
                });

                // If the proxy wait fails, a proxy alert is placed in the state and setWaitOff
                // then displays it.
                wait.setOnFailed(ee -> {
                    Alerts alerts = new Alerts();
                    alerts.setProxyAuthRequiredAlert(appState);
                    setWaitOff(appState);
                });

            } else {

                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "failed to recover account");
                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "return to prev screen is: "
                    + task.getReturnToPreviousScreen());
                // The task decides whether a failure leaves this screen: true sends the user back
                // to account creation or the registered home screen, false keeps them here.
                if (task.getReturnToPreviousScreen()) {

                    LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "return to previous screen is true");
                    if (previousScreenId.equals("CreateAccount")) {

                        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "going to create account");
                        CreateAccount createAccountScreen = new CreateAccount();
                        createAccountScreen.callScreen(appState, primaryStage, thisScreen);

                    } else {
                        Alerts alerts = new Alerts();

                        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "going to registered user home screen");
                        RegisteredUserHome registeredUserHome = new RegisteredUserHome();
                        registeredUserHome.callScreen(appState, primaryStage, thisScreen);
                    }
                } else {
                    // Staying on this screen: setWaitOff re-enables the form and shows the alert
                    // held in the state.
                    setWaitOff(appState);
                }
            }
        });

        // The handlers are attached before the worker thread starts.
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Sets the personal details for this screen
     *
     * @param persDeetsCon the personal details container
     */
    @Override
    public void setPersonalDetails(PersonalDetailsContainer persDeetsCon) {
        // Stores the container given by the caller on this screen.
        this.persDeetsCon = persDeetsCon;
    }

    /**
     * Disables the page and shows a progress indicator while waiting.
     */
    @Override
    public void setWaitOn() {
        // Centres the indicator in box, which root stacks above the disabled scroll pane.
        box.setAlignment(Pos.CENTER);
        pi.setDisable(false);
        pi.setVisible(true);
        pi.setManaged(true);
        sp.setDisable(true);
        root.getChildren().add(box);
    }

    /**
     * Restores display state following data load.
     */
    @Override
    public void setWaitOff(PrivemexState appState) {
        pi.setDisable(true);
        pi.setVisible(false);
        pi.setManaged(false);
        root.getChildren().remove(box);
        sp.setDisable(false);
        sp.setManaged(true);
        // With no alert element in the state, a generic unknown alert is set first, so the alert
        // pane is shown either way.
        AlertElement errorEle = appState.getAlertElement();
        if (errorEle != null) {
            formatter.setAlertPaneOn(appState, infoElementPane, formatter, flower, formatter.getWeightedInsets(0, 0, 25, 0));
        } else {
            Alerts alerts = new Alerts();
            alerts.setUnknownAlert(appState);
            formatter.setAlertPaneOn(appState, infoElementPane, formatter, flower, formatter.getWeightedInsets(0, 0, 25, 0));
        }
    }

}
