/*
 * Builds styled JavaFX hyperlinks whose click handlers move the user between screens, each method
 * making a new Hyperlink, formatting it through FormatManager, attaching a handler and returning
 * it. Most of the screen links first check the password cache task held in the shared
 * PrivemexState; if it is absent or expired they divert to a timeout alert or a password screen.
 * One link runs a HyperLinkCreatorTask on a background thread and, when that task fails for proxy
 * authentication, asks for proxy credentials and runs the task again. Another link opens a URL
 * through the application's host services.
 */
package quaneren;

import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;

import quaneren.tasks.GetPersonalDetails;
import quaneren.tasks.HyperLinkCreatorTask;
import quaneren.tasks.ProxyWaitTask;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.control.Hyperlink;
import javafx.stage.Stage;

import utils.Alerts;

public class HyperLinkCreator {
    
    /**
     * Plain navigation with no cache check: the click hands the state, stage and the screen being
     * left straight to nextScreen.callScreen.
     */
    public Hyperlink createHyperLink(Stage primaryStage, PrivemexState appState,
                            PrivemexScreen nextScreen, PrivemexScreen currentScreen, String text, Class sceneClass) {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "creating hyperlink");
        Hyperlink link = new Hyperlink(text);
        FormatManager fm = new FormatManager();
        fm.setLinkFormat(link);
        link.setOnAction((ActionEvent event) -> {
            nextScreen.callScreen(appState, primaryStage, currentScreen);
        });
        return link;
    }    
    
    // goes to the next screen only while the password cache is valid;
    // otherwise shows the session timeout alert and returns to the registered user home screen.
    public Hyperlink createHyperLinkCheckPasswordCache(Stage primaryStage, PrivemexState appState,
                            PrivemexScreen nextScreen, PrivemexScreen currentScreen, String text, Class sceneClass) {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "creating hyperlink");
        Hyperlink link = new Hyperlink(text);
        FormatManager fm = new FormatManager();
        fm.setLinkFormat(link);
        link.setOnAction((ActionEvent event) -> {
            // The null test must come first so that the short-circuiting || never calls isExpired
            // on a missing task; a missing task and an expired one are treated the same.
            if (appState.getPasswordCacheTask() == null ||
                    appState.getPasswordCacheTask().isExpired() == true) {
                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "checking if password cache has expired - " +
                            "was null or expired");
                Alerts alerts = new Alerts();
                alerts.setSessionTimeoutAlert(appState);
                RegisteredUserHome home = new RegisteredUserHome();
                // The user lands on the registered user home screen, not on nextScreen, after the
                // timeout alert.
                home.callScreen(appState, primaryStage, currentScreen);
            } else {
                nextScreen.callScreen(appState, primaryStage, currentScreen);
            }
        });
        return link;
    }
   
        
    // opens the change personal details screen while the password cache is valid
    public Hyperlink createChangeDetailsHyperLink(Stage primaryStage, PrivemexState appState,
                            PrivemexScreen currentScreen, String text, Class sceneClass) {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "creating hyperlink for change details");
        Hyperlink link = new Hyperlink(text);
        FormatManager fm = new FormatManager();
        fm.setLinkFormat(link);
        link.setOnAction((ActionEvent event) -> {
            if (appState.getPasswordCacheTask() == null ||
                        appState.getPasswordCacheTask().isExpired() == true) {
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "checking if password cache " +
                                "has expired - was null or expired");
                    Alerts alerts = new Alerts();
                    alerts.setSessionTimeoutAlert(appState);
                    RegisteredUserHome home = new RegisteredUserHome();
                    home.callScreen(appState, primaryStage, currentScreen);
            } else {
                // A new ChangePersonalDetails screen object is built on every click, so no screen
                // state carries over between clicks.
                ChangePersonalDetails changeDeets = new ChangePersonalDetails();
                changeDeets.callScreen(appState, primaryStage, currentScreen);
            }
        });
        return link;
    }
    
    public Hyperlink createGetManageDetailsWaitHyperLink(Stage primaryStage, PrivemexState appState,
                            PrivemexScreen currentScreen, PrivemexScreen manageDetailsScreen, PrivemexScreen passwordScreen,
                            String text, Class sceneClass, PrivemexScreen previousScreen) {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "creating hyperlink manage details wait");
        Hyperlink link = new Hyperlink(text);
        FormatManager fm = new FormatManager();
        fm.setLinkFormat(link);
        link.setOnAction((ActionEvent event) -> {
            // Unlike the other cache checks, an absent or expired cache raises no alert here and
            // opens passwordScreen instead, passing previousScreen rather than currentScreen.
            if (appState.getPasswordCacheTask() == null ||
                        appState.getPasswordCacheTask().isExpired() == true) {
                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "cache for password is null or " +
                                    "cache is expired");       
                passwordScreen.callScreen(appState, primaryStage, previousScreen);    
            } else {
                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "going to personal details");
                GetPersonalDetails persDeets = new GetPersonalDetails();
                // With a valid cache, loading and showing the details is handed to
                // GetPersonalDetails rather than calling a screen directly.
                persDeets.doManageDetailsScreen(appState, primaryStage, currentScreen);
            }
        });
        return link;
    }
    
    public Hyperlink createGetUanWaitHyperLink(Stage primaryStage, PrivemexState appState,
                            PrivemexScreen currentScreen, PrivemexScreen nextScreen, String text, Class sceneClass) {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "creating hyperlink for uan wait");
        Hyperlink link = new Hyperlink(text);
        FormatManager fm = new FormatManager();
        fm.setLinkFormat(link);
        link.setOnAction((ActionEvent event) -> {
            // The wait indicator is switched on before the background work starts; the failure
            // paths in doTasks switch it off, while the success path goes to nextScreen without
            // calling setWaitOff here.
            currentScreen.setWaitOn();
            doTasks(appState, primaryStage, currentScreen, nextScreen);
        });
        return link;
    }
    
    /**
     * Runs a fresh HyperLinkCreatorTask on its own thread and routes its outcome: success opens
     * nextScreen, a proxy-authentication failure prompts for credentials and retries, and any
     * other failure just ends the wait.
     */
    private void doTasks(PrivemexState appState, Stage primaryStage, 
                            PrivemexScreen currentScreen, PrivemexScreen nextScreen) {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "hyperlink do tasks");
        HyperLinkCreatorTask task = new HyperLinkCreatorTask(appState);
        // Handlers are attached before the thread is started at the end of this method; a JavaFX
        // Task delivers these events on the FX application thread, so screen calls here are
        // allowed.
        task.setOnSucceeded((Event event) -> {
                nextScreen.callScreen(appState, primaryStage, currentScreen);
        });
        task.setOnFailed((Event event) -> {
            // Only failures flagged as needing proxy authentication get the dialog and retry; any
            // other failure ends the wait with no alert.
            if (task.getProxyAuthRequired() == true) {
                // do dialog, then task to wait and auth proxy, as per below
                ProxyAuthDialog prox = new ProxyAuthDialog();
                // The dialog is shown first and the same dialog object is then passed to
                // ProxyWaitTask.
                prox.doDialog();
                ProxyWaitTask wait = new ProxyWaitTask(appState, prox);
                Thread thread1 = new Thread(wait);
                thread1.start();
                wait.setOnSucceeded((Event ee) -> {
                    // The retry calls doTasks again instead of rerunning the old task, because a
                    // JavaFX Task can run only once; the wait indicator stays on across the retry,
                    // and the cycle repeats as long as each attempt fails for proxy authentication
                    // and the proxy wait succeeds.
                    doTasks(appState, primaryStage, currentScreen, nextScreen);
                });
                wait.setOnFailed((Event ee) -> {
                    // proxy was not authenticated: alert and stop waiting
                    Alerts alerts = new Alerts();
                    alerts.setProxyAuthRequiredAlert(appState);
                    currentScreen.setWaitOff(appState);
                });    
            } else {
                // A non-proxy failure leaves the user on the current screen.
                currentScreen.setWaitOff(appState);
            }
        });
        Thread thread = new Thread(task);
        thread.start();
    }
    
    public Hyperlink createWebHyperLink(PrivemexState appState, String text, String url) {
        // launches in default web browser
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "creating hyperlink web");
        Hyperlink link = new Hyperlink(text);
        FormatManager fm = new FormatManager();
        fm.setLinkFormat(link);
        link.setOnAction((ActionEvent event) -> {
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "linking to url: " + 
                        url);
            // The url string is passed unchanged to the application's HostServices, reached
            // through the applicationInstance field of the shared state.
            appState.applicationInstance.getHostServices().showDocument(url);
        });
        return link;
    } 
    
}
