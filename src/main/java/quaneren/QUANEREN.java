/*
 * Starts the JavaFX application: it sets up logging and the proxy, loads the saved state, shows
 * the start screen and checks the version on a background thread. A passing check leads to
 * RegisteredUserHome for a registered device, or to TermsAndConditions otherwise. An outdated
 * version or unreadable data leads to the unrecoverable error screen. When the proxy asks for
 * credentials, a dialog opens and the check runs again once the wait succeeds. stop shuts down the
 * login poller and the password cache task.
 */
package quaneren;

import au.gov.abr.akm.utilities.LoggingUtilities;
import au.gov.abr.akm.utilities.LoggingUtilities.Level;

import privemex.PrivemexState;

import quaneren.tasks.ProxyWaitTask;
import quaneren.tasks.VersionCheckTask;

import javafx.application.Application;
import javafx.stage.Stage;

import persistance.Load;

import utils.Alerts;
import utils.ConnectionUtils;

/**
 * The start of PriveMex: applies the settings, loads the saved state, checks
 * the version with FIDS and shows the first screen.
 */
public class QUANEREN extends Application {

    PrivemexState appState;
    StartScreen startScreen = new StartScreen();

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) {
        Load load = new Load();
        // the logging config sets the logger's properties, so it comes before the first log line
        load.setLoggingConfig();
        LoggingUtilities.log(Level.INFO, this.getClass(), "starting PriveMex");

        ConnectionUtils conUtils = new ConnectionUtils();
        // The config file takes precedence over the system proxy settings; with neither flag set,
        // no proxy is applied here.
        if (PrivemexState.useProxyConfigFile) {
            conUtils.doProxyDetailsFromConfig();
        } else if (PrivemexState.useSystemProxies) {
            conUtils.doSystemProxy();
        }

        FormatManager formatter = new FormatManager();
        primaryStage.setTitle("PriveMex");
        primaryStage.getIcons().add(formatter.getWindowIconImage());

        try {
            appState = load.loadAppData(this);
        } catch (Exception ex) {
            LoggingUtilities.log(Level.ERROR, this.getClass(), "failed to load the application data", ex);
            appState = new PrivemexState();
            appState.applicationInstance = this;
            Alerts alerts = new Alerts();
            alerts.setFailedToReadDataAlert(appState);
            showErrorScreen(primaryStage);
            return;
        }

        startScreen.callScreen(appState, primaryStage, null);
        // The start screen is shown first and stays up while the check runs on its own thread.
        doVersionCheck(primaryStage);
    }

    private void doVersionCheck(Stage primaryStage) {
        VersionCheckTask task = new VersionCheckTask(appState);
        // JavaFX delivers a Task's succeeded and failed events on the FX application thread, so
        // screens can be switched in these handlers.
        task.setOnSucceeded(e -> {
            if (task.isMinVersion()) {
                showFirstScreen(primaryStage);
            } else {
                LoggingUtilities.log(Level.INFO, this.getClass(), "below the minimum version, update required");
                Alerts alerts = new Alerts();
                alerts.setSoftwareUpdateAlert(appState, task.getUpdateUrl());
                showErrorScreen(primaryStage);
            }
        });
        task.setOnFailed(e -> {
            // For proxy authentication, the dialog collects credentials and ProxyWaitTask waits on
            // it in another thread. On success a fresh version check starts, so the cycle repeats
            // until the proxy accepts or the wait fails.
            if (task.getProxyAuthRequired()) {
                ProxyAuthDialog prox = new ProxyAuthDialog();
                prox.doDialog();
                ProxyWaitTask wait = new ProxyWaitTask(appState, prox);
                Thread thread1 = new Thread(wait);
                thread1.start();
                wait.setOnSucceeded(ee -> {
                    doVersionCheck(primaryStage);
                });
                // If the wait fails, startup goes on to the first screen without a version result.
                wait.setOnFailed(ee -> {
                    showFirstScreen(primaryStage);
                });
            } else {
                // the task has set the alert (no connection) that the next screen shows
                showFirstScreen(primaryStage);
            }
        });
        Thread thread = new Thread(task);
        thread.start();
    }

    private void showFirstScreen(Stage primaryStage) {
        // Device data is tested for null first, so isAlreadyRegistered is only asked when there is
        // data.
        if (appState.getDeviceData() != null && new Load().isAlreadyRegistered(appState)) {
            RegisteredUserHome home = new RegisteredUserHome();
            home.callScreen(appState, primaryStage, startScreen);
        } else {
            TermsAndConditions terms = new TermsAndConditions();
            terms.callScreen(appState, primaryStage, startScreen);
        }
    }

    private void showErrorScreen(Stage primaryStage) {
        UnrecoverableErrorScreen errorScreen = new UnrecoverableErrorScreen();
        primaryStage.setScene(errorScreen.getScene(appState, primaryStage, ""));
        primaryStage.show();
    }

    @Override
    public void stop() {
        LoggingUtilities.log(Level.INFO, this.getClass(), "stopping PriveMex");
        // appState is still null if start ended before the load step, so the shutdown calls are
        // guarded.
        if (appState != null) {
            appState.shutLoginPollerDown();
            appState.shutDownPasswordCacheTask();
        }
    }
}
