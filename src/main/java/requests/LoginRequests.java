/*
 * Polls the FIDS service for pending login requests through a chain of JavaFX Tasks. Each task
 * fetches the list on a background thread and can then sleep for the polling delay. Its success
 * handler runs on the FX thread: it merges the results into the stored list, drops stored requests
 * missing from the latest poll, and starts the next task. When the home screen is active, the
 * first stored request not yet shown opens a LoginRequest screen. If the shown request vanishes
 * while the login screen is active, a timeout alert is raised and the home screen returns. Polling
 * stops once the shared shutdown flag is set or a task fails.
 */
package requests;

import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;

import quaneren.PrivemexScreen;
import quaneren.LoginRequest;
import quaneren.RegisteredUserHome;

import fidsOps.FidsServiceRequests;
import fidsOps.containers.AuthReqContainer;
import fidsOps.containers.RetrieveAuthReqContainer;
import fidsOps.exceptions.FailedToCompleteRequestException;
import fidsOps.exceptions.NotAvailableException;
import fidsOps.exceptions.ProxyAuthenticationRequiredException;

import java.util.LinkedList;

import javafx.concurrent.Task;
import javafx.stage.Stage;

import utils.Alerts;

/**
 * Polls FIDS for login requests and shows them to the user.
 * 
 */
public class LoginRequests {

    /**
     * Set in the constructor. Inside getLoginRequestsTask, the method's own appState parameter
     * shadows this field, so the task and its handlers use the parameter.
     */
    PrivemexState appState;
    //all received requests. If a request is new then add it to the list
    private LinkedList<AuthReqContainer> requests = new LinkedList<>();
    /**
     * Requests already opened as a LoginRequest screen. Entries are only ever added, never
     * removed. Membership is checked with contains, so it depends on AuthReqContainer's equals.
     */
    private LinkedList<AuthReqContainer> servicedRequests = new LinkedList<>();
    /**
     * The request whose screen is open; it is kept so its disappearance from a later poll can be
     * detected.
     */
    private AuthReqContainer currentAuthReqContainer = null;
    FidsServiceRequests service;

    /**
     * Shared with every chained task. Once it is true, the next success handler skips processing
     * and schedules no further poll.
     */
    public ShutDownAuth shutDown;
    
    public LoginRequests(PrivemexState appState) {
        shutDown = new ShutDownAuth();
        service = new FidsServiceRequests(appState.getIgnoreSslScurity());
        this.appState = appState;
    }	

    public void shutDownAuthRequestsTask(){
        // Does not cancel the task already running; the chain ends only when that task's success
        // handler sees the flag.
        shutDown.shutDown = true;
    }
    
    /**
     * get login requests, check them then feed them back to the screen caller
     * req
     */
    public Task<Void> getLoginRequestsTask(Stage primaryStage, PrivemexState appState, boolean doWait, PrivemexScreen currentScreen) {

        // Carries the fetched list from call(), on the background thread, to the success handler.
        // Each task gets its own instance.
        RequestsResults reqs = new RequestsResults();
        Alerts alerts = new Alerts();
        
        Task<Void> task = new Task<Void>() {

            @Override
            public Void call() throws FailedToCompleteRequestException, InterruptedException {

                LoggingUtilities.log(LoggingUtilities.Level.INFO,getClass(), "get login request task");
                try {
                    RetrieveAuthReqContainer retrieveAuthReqContainer;
                    try {
                       
                        retrieveAuthReqContainer = service.retrieveAuthReq(appState.getServerAddress(), Integer.toString(appState.getAccountDeviceId()), appState.getDeviceId(), appState.getDeviceToken());
                        
                        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "retrieveAuthReq complete");

                        // A failed response only raises an alert. Execution continues, and the
                        // container's request list is still handed on below.
                        if (!retrieveAuthReqContainer.succeeded) {
                            LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "retrieveAuthReq failed");
                            alerts.setServerReturnedAlert(appState, retrieveAuthReqContainer.rawResponse);
                        }

                    } catch (NotAvailableException e) {
                        alerts.setConnectivityAlert(appState);
                        // Throwing fails the task, so onFailed runs and no further poll is
                        // scheduled.
                        throw new FailedToCompleteRequestException("failed to complete: " + e);
                    }
                    reqs.requestList = retrieveAuthReqContainer.getRequests();
                    // Set whenever a response arrives, even with an empty list, so the merge can
                    // still remove stored requests that are gone.
                    reqs.isRequests = true;

                    // Tasks started from the success handler pass true, which spaces successive
                    // polls by getLoginPollingDelay. The sleep happens after the fetch and before
                    // success handling.
                    if (doWait) {
                        try {
                            Thread.sleep(appState.getLoginPollingDelay());
                        } catch (InterruptedException ex) {
                            // An interrupted sleep is only logged; the task still succeeds, so
                            // polling continues.
                            LoggingUtilities.log(LoggingUtilities.Level.ERROR, getClass(), "thread interupt error", ex);
                        }
                    }
                } catch (ProxyAuthenticationRequiredException ex) {
                    // A proxy authentication failure also fails the task and ends the chain.
                    alerts.setConnectivityAlert(appState); 
                    throw new FailedToCompleteRequestException("failed to complete, server response was not success");
                }

                return null;
            }

        };

        task.setOnSucceeded((e) -> {
            
            LoggingUtilities.log(LoggingUtilities.Level.INFO,getClass(), "login requests success");
            
            if(!shutDown.shutDown){
                //new requests to be processed into the stored requests list
                if (reqs.isRequests) {

                    LoggingUtilities.log(LoggingUtilities.Level.INFO,getClass(), "login requests are present, checking if they're new");
                    // A request counts as the same when authReqID and devReqId both match.
                    // Example: stored {(5,1)} and polled {(5,1),(6,1)} appends (6,1).
                    for (AuthReqContainer req : reqs.requestList) {

                        boolean isPresent = false;
                        for (AuthReqContainer existingReq : requests) {
                            if (req.authReqID == existingReq.authReqID
                                    && req.devReqId == existingReq.devReqId) {
                                isPresent = true;
                            }
                        }
                        if (!isPresent) {
                            LoggingUtilities.log(LoggingUtilities.Level.INFO,getClass(), "new login request present");
                            requests.add(req);
                        }
                    }

                    LoggingUtilities.log(LoggingUtilities.Level.INFO,getClass(), "login requests are present, checking if they're timed out requests");
                    //iterate over a copy so stored requests can be removed while checking
                    LinkedList<AuthReqContainer> requestCopies = new LinkedList<>();
                    for (AuthReqContainer r : requests) {
                        requestCopies.add(r);
                    }

                    // Drops stored requests the server no longer returns. Continuing the example,
                    // a poll returning only {(6,1)} removes (5,1).
                    for (AuthReqContainer existingReq : requestCopies) {

                        boolean isPresent = false;
                        for (AuthReqContainer req : reqs.requestList) {
                            if (req.authReqID == existingReq.authReqID
                                    && req.devReqId == existingReq.devReqId) {
                                isPresent = true;
                            }
                        }

                        if (!isPresent) {
                            LoggingUtilities.log(LoggingUtilities.Level.INFO,getClass(), "new login request present");
                            requests.remove(existingReq);
                        }
                    }

                }

      

                // At most one login screen opens per poll because of the break: the first stored
                // request not yet serviced.
                if (appState.isHomeScreenActive()) {

                    //request iteration
                    for (AuthReqContainer con : requests) {
                        if (!servicedRequests.contains(con)) {
                            servicedRequests.add(con);
                            currentAuthReqContainer = con;

                            LoginRequest loginScreen = new LoginRequest();
                            loginScreen.setAuthRequest(con);

                            loginScreen.callScreen(appState, primaryStage, currentScreen);
                            break;
                        }
                    }

                }

                // Runs after the removal pass. If the displayed request was removed while the
                // login screen is showing, the user gets a timeout alert and is sent back home.
                if (currentAuthReqContainer != null && appState.isLoginScreenActive()) {
                    if (!requests.contains(currentAuthReqContainer)) {

                        alerts.setTimeoutAlert(appState);

                        currentAuthReqContainer = null;

                        RegisteredUserHome registeredUserHome = new RegisteredUserHome();
                        registeredUserHome.callScreen(appState,primaryStage, currentScreen);
                    }
                }

               
                // The next poll is started only from a successful task, on a plain new thread,
                // with the same stage and screen and doWait set to true.
                Task<Void> tasker = getLoginRequestsTask(primaryStage, appState, true, currentScreen);

                Thread thread = new Thread(tasker); 
                thread.start();
                
            }
            
        });

        task.setOnFailed((e) -> {
            // Clears the polling-active flag in the state; nothing here starts a new task.
            appState.setLoginRequestPollingActive(false);
            LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "login requests failed");
            // Reloading the home screen is the only visible reaction. On other screens the failure
            // is just logged.
            if(appState.isHomeScreenActive()){
                LoggingUtilities.log(LoggingUtilities.Level.ERROR, getClass(), new Object[]{"login task error, no connection, restart the home page to show user", e});
                RegisteredUserHome registeredUserHome = new RegisteredUserHome();
                registeredUserHome.callScreen(appState, primaryStage, currentScreen);

            }
        });

        return task;
    }

    /**
     * Mutable holder, so the flag can be flipped through the shared reference from outside.
     */
    public class ShutDownAuth{
        public boolean shutDown = false;
    }
    
    class RequestsResults {

        boolean isRequests = false;
        LinkedList<AuthReqContainer> requestList = new LinkedList<>();

    }

}
