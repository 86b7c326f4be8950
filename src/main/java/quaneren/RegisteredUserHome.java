/*
 * Shows the signed-in home screen once a user identifier has been fetched on a background task.
 * The screen has an alert area, the identifier as a heading, and three links. callScreen only
 * starts getUan. On success, getUan stores the identifier, runs the state's login check and
 * installs the scene from doScene with login polling requested. On failure, getUan either waits
 * for proxy credentials and retries, or makes sure an alert is set and shows a fresh instance of
 * this screen without polling. The stack, scroll pane, progress box, alert pane and placeholder
 * are fields because setWaitOn and setWaitOff change them after the scene is built.
 */
package quaneren;

import alert.AlertElement;

import au.gov.abr.akm.utilities.LoggingUtilities;
import au.gov.abr.akm.utilities.LoggingUtilities.Level;

import privemex.PrivemexState;

import quaneren.tasks.GetUanTask;
import quaneren.tasks.ProxyWaitTask;

import container.PersonalDetailsContainer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.WorkerStateEvent;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import requests.LoginRequests;

import utils.Alerts;

public class RegisteredUserHome extends PrivemexScreen {

    
    /**
     * Scene root; holds the scroll pane and, while waiting, the progress box stacked above it.
     */
    StackPane root = new StackPane();
    ScrollPane sp = new ScrollPane();
      // progress indicator shown while waiting
    ProgressIndicator pi = new ProgressIndicator();
    /**
     * Overlay that setWaitOn adds to root and setWaitOff removes again.
     */
    VBox box = new VBox(pi);
    FormatManager formatter = new FormatManager();
    /**
     * Assigned in doScene; setWaitOff hands it back to the formatter to show an alert on the
     * already built scene.
     */
    BorderPane infoElementPane;
    /**
     * Marks the grid cell where the alert pane belongs, so the formatter can put an alert there
     * later.
     */
    Text prevElementPlaceHolder = new Text();
    /**
     * Created only when doScene is asked to start the login check; left null otherwise, which
     * skips the polling start.
     */
    Thread checkLoginThread;
    Thread checkDisplayLoginScreenThread;
    LoginRequests requestsTask ;
    /**
     * Stays empty until GetUanTask succeeds, so a screen shown on the failure path has an empty
     * heading.
     */
    String uan = "";

    @Override
    public void setPersonalDetails(PersonalDetailsContainer persDeetsCon) {

    }

    @Override
    public void callScreen(final PrivemexState appState, Stage primaryStage, PrivemexScreen previousScreen) {
        // Returns at once; the scene is installed later by the task's success or failure handler.
        getUan(appState, primaryStage, previousScreen); 
    }

    /**
     * Failure-path entry; passes false so no login poller thread is created.
     */
    private void callScreenNoUan(final PrivemexState appState, Stage primaryStage) {
        primaryStage.setScene(doScene(appState, primaryStage, false));
        primaryStage.show();
        
    }

    private void getUan(final PrivemexState appState, Stage primaryStage, PrivemexScreen previousScreen) {

        final GetUanTask task = new GetUanTask(appState);

        // Task handlers run on the JavaFX application thread, so they can change the stage
        // directly.
        task.setOnSucceeded((e) -> {
            LoggingUtilities.log(Level.INFO, this.getClass(), "Load uan success");
            uan = task.getUan();
            // The login check runs before the scene is built, and uan is set before doScene reads
            // it for the heading.
            appState.doLoginCheck(this.getClass());
            primaryStage.setScene(doScene(appState, primaryStage, true));
            primaryStage.show();
            
        });

        task.setOnFailed((e) -> {

            Alerts alerts = new Alerts();
            LoggingUtilities.log(Level.INFO, this.getClass(), "Load uan failed, handling now...");

            // Proxy credentials are needed: show the dialog, then wait for them on a separate
            // thread. Success re-enters getUan, so each retry uses a new GetUanTask.
            if (task.getProxyAuthRequired()) {

                ProxyAuthDialog prox = new ProxyAuthDialog();
                prox.doDialog();

                ProxyWaitTask wait = new ProxyWaitTask(appState, prox);
                Thread thread1 = new Thread(wait);
                thread1.start();
                wait.setOnSucceeded((h) -> {
                    getUan(appState, primaryStage, previousScreen);
                });

                // If the wait fails, a proxy alert is recorded and the previous screen's wait
                // state is turned off.
                wait.setOnFailed((h) -> {
                    alerts.setProxyAuthRequiredAlert(appState);
                    previousScreen.setWaitOff(appState);

                });

            } else {

                LoggingUtilities.log(Level.INFO, this.getClass(), "setting up home page for error");
                // An alert already present in the state is kept; the unknown alert is only a
                // fallback so the home screen has something to show.
                if (appState.getAlertElement() == null) {
                    LoggingUtilities.log(Level.INFO, this.getClass(), "setting alert element as setUnknownAlert since no other alert is set");
                    alerts.setUnknownAlert(appState);
                }

                // A new instance is used, so its fields start fresh and uan is empty.
                RegisteredUserHome regHome = new RegisteredUserHome();
                regHome.callScreenNoUan(appState, primaryStage);

            }
        });

        // run task
        Thread thread = new Thread(task);
        thread.start();
    }

    private Scene doScene(final PrivemexState appState, Stage primaryStage, boolean startLoginCheck) {
        LoggingUtilities.log(Level.INFO, this.getClass(), "setting up RegisteredUserHome screen");
        appState.removePasswordCache();
        GridPane grid = formatter.getTitleWithImage("Welcome");
        
        // Content starts at row 2, and each add takes the current row and then increments it. The
        // placeholder lands in row 2, the alert pane in 3, the name in 4, and the three links in
        // 5, 6 and 7.
        int vertGridPosition = 2;
       
        //place holder for alertElement so it can be modified
        grid.add(prevElementPlaceHolder, 0, vertGridPosition++);
        
        infoElementPane = formatter.doHomeScreenInitAlertPane(appState, grid, prevElementPlaceHolder, vertGridPosition++,
                formatter.getWeightedInsets(5, 0, 20, 0));
             
        Text userNameText = new Text(uan);
        formatter.setBlackHeadingTextFormat(userNameText);
        grid.add(userNameText, 0, vertGridPosition++);
        GridPane.setMargin(userNameText, formatter.getWeightedInsets(25, 0, 0, 0));

        //hyperlinks
        HyperLinkCreator linkCreator = new HyperLinkCreator();
        About about = new About();
        
        //create hyperlink pointing to ato page
        Hyperlink supportedServices = linkCreator.createWebHyperLink(appState, "Supported services", "https://www.ato.gov.au/ausidservices");
        grid.add(supportedServices, 0, vertGridPosition++);
        GridPane.setMargin(supportedServices, formatter.getWeightedInsets(2, 0, 0, 0));
        // A one-shot flag. The first time the link gains focus, focus moves to the grid instead.
        // Later focus changes are left alone, so the link stays reachable.
        BooleanProperty firstTime = new SimpleBooleanProperty(true);
        supportedServices.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (newValue && firstTime.get()) {
                grid.requestFocus(); 
                firstTime.setValue(false); 
            }
        });
        
        EnterPasswordForManageDetails enterPassword = new EnterPasswordForManageDetails();
        ManageDetails manageDetails = new ManageDetails();

        Hyperlink updateDetails = linkCreator.createGetManageDetailsWaitHyperLink(primaryStage, appState, this, manageDetails, enterPassword, "Manage your details", ManageDetails.class, this);
        grid.add(updateDetails, 0, vertGridPosition++);
        GridPane.setMargin(updateDetails, formatter.getWeightedInsets(2, 0, 0, 0));
        
        Hyperlink aboutDetails = linkCreator.createGetUanWaitHyperLink(primaryStage, appState, this, about, "About", About.class);
        grid.add(aboutDetails, 0, vertGridPosition++);
        GridPane.setMargin(aboutDetails, formatter.getWeightedInsets(2, 0, 0, 0));

        // The thread is only created here; it is started after the scene exists.
        if(startLoginCheck){
            requestsTask = new LoginRequests(appState);
            checkLoginThread = new Thread(requestsTask.getLoginRequestsTask(primaryStage, appState, false, this));
        }


        
        /*
        the Border pane stretches and keeps the grid cell on the left;
        margins handle the horizontal positioning.
         */
        BorderPane pb = new BorderPane();
        BorderPane.setMargin(grid, formatter.getWeightedInsets(0, 0, 0, 20));
        pb.setLeft(grid);
        
        formatter.setBackgroundColor(pb);

        sp.setContent(pb);
        
        sp.setHbarPolicy(ScrollBarPolicy.AS_NEEDED);
        sp.setVbarPolicy(ScrollBarPolicy.AS_NEEDED);
        sp.setFitToHeight(true);
        sp.setFitToWidth(true);

        root.getChildren().add(sp);
        final Scene scene = new Scene(root, formatter.getScreenWidth(), formatter.getScreenHeight());
        
        // replace any close handler set by an earlier screen
        
        primaryStage.setOnCloseRequest((t) -> {

        });
        
        

        //start login polling once the page is set up
        if(!appState.isLoginRequestPollingActive()&& checkLoginThread!=null){
            // Starts only if no poller is active and this call created one. The shutdown handle
            // and the active flag go into the shared state, so later home screens don't start a
            // second poller.
            checkLoginThread.start();
            appState.setLoginPollerShutDown(requestsTask.shutDown);
            appState.setLoginRequestPollingActive(true);
        }

        return scene;
    }

    @Override
    public void setWaitOn() {
        // Centres the spinner over the content and disables the scroll pane so the page can't be
        // used while waiting.
        box.setAlignment(Pos.CENTER);
        pi.setDisable(false);
        pi.setVisible(true);
        pi.setManaged(true);
        sp.setDisable(true);

        root.getChildren().add(box);
    }

    @Override
    public void setWaitOff(PrivemexState appState) {

        // Undoes setWaitOn in reverse: hides the spinner, removes the overlay and re-enables the
        // content. It then always shows an alert pane.
        pi.setDisable(true);
        pi.setVisible(false);
        pi.setManaged(false);

        root.getChildren().remove(box);
        sp.setDisable(false);
        sp.setManaged(true);

        //check if there is an alert to display
        AlertElement errorEle = appState.getAlertElement();
       
            // With no alert in the state, the unknown alert is set first, so both branches end
            // with an alert pane showing.
            if (errorEle != null) {
                //We have an alert element, put it in.
                formatter.setAlertPaneOn(appState, infoElementPane, formatter, prevElementPlaceHolder, formatter.getWeightedInsets(5, 0, 20, 0));
            }
            else {
                Alerts alerts = new Alerts();
                alerts.setUnknownAlert(appState);
                formatter.setAlertPaneOn(appState, infoElementPane, formatter, prevElementPlaceHolder, formatter.getWeightedInsets(5, 0, 20, 0));
            }
          
        
    }
}
