/*
 * Polls the server once for pending authentication requests for this device, identified by the
 * account-device id, device id and device token held in the app state. The returned list is stored
 * in the reqs result holder, with isRequests set. When doWait is true, the task then sleeps for
 * the configured login polling delay before finishing. A connectivity failure raises an alert and
 * becomes a FailedToCompleteRequestException, while proxy authentication sets a flag instead.
 */
package quaneren.tasks;

import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;

import fidsOps.FidsServiceRequests;
import fidsOps.containers.AuthReqContainer;
import fidsOps.containers.RetrieveAuthReqContainer;
import fidsOps.exceptions.FailedToCompleteRequestException;
import fidsOps.exceptions.NotAvailableException;
import fidsOps.exceptions.ProxyAuthenticationRequiredException;

import java.util.LinkedList;

import javafx.concurrent.Task;

import utils.Alerts;

public class LoginRequestFetchTask extends Task {

    private boolean proxyAuthRequired = false;

    private boolean doWait;
    private LinkedList<AuthReqContainer> requests = new LinkedList();		//a list of requests
    private LinkedList<AuthReqContainer> servicedRequests = new LinkedList();
    private AuthReqContainer currentAuthReqContainer = null;            //to keep track of the currently displayed authenticate request
    FidsServiceRequests service;
    /**
     * Filled by call: isRequests stays false until a reply has been received and its list copied
     * in.
     */
    RequestsResults reqs = new RequestsResults();
    public ShutDownAuth shutDown = new ShutDownAuth();
    PrivemexState appState;

    public LoginRequestFetchTask(PrivemexState appState, boolean doWait) {
        service = new FidsServiceRequests(appState.getIgnoreSslScurity());
        this.appState = appState;
        this.doWait = doWait;
    }

    @Override
    public Void call() throws InterruptedException, FailedToCompleteRequestException {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "LoginRequestFetchTask call");
        Alerts alerts = new Alerts();
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "login request task");
        try {
            RetrieveAuthReqContainer retrieveAuthReqContainer;
            try {
                // The account-device id is sent as its decimal string form, while the other values
                // are passed as the app state holds them.
                retrieveAuthReqContainer = service.retrieveAuthReq(appState.getServerAddress(),
                        Integer.toString(appState.getAccountDeviceId()), appState.getDeviceId(), appState.getDeviceToken());
                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "LoginRequestFetchTask request complete");
                // An unsuccessful reply only raises the server alert and does not throw. The
                // requests are still read from the container, and isRequests is still set.
                if (retrieveAuthReqContainer.succeeded == false) {
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "LoginRequestFetchTask failed");
                    alerts.setServerReturnedAlert(appState, retrieveAuthReqContainer.rawResponse);
                }
            } catch (NotAvailableException e) {
                alerts.setConnectivityAlert(appState);
                throw new FailedToCompleteRequestException("failed to complete: " + e);
            }
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "LoginRequestFetchTask getting requests");
            reqs.requestList = retrieveAuthReqContainer.getRequests();
            reqs.isRequests = true;
            // The sleep comes after the results are stored, so they are already in reqs while the
            // task waits.
            if (doWait) {
                try {
                    Thread.sleep(appState.getLoginPollingDelay());
                } catch (InterruptedException ex) {
                    // An interrupt during the wait is logged at ERROR and swallowed, so the task
                    // still completes normally.
                    LoggingUtilities.log(LoggingUtilities.Level.ERROR, this.getClass(), "thread interupt error", ex);
                }

            }
        } catch (ProxyAuthenticationRequiredException ex) {
            proxyAuthRequired = true;
            throw new FailedToCompleteRequestException("proxy auth required: " + ex);
        }
        return null;
    }

    public class ShutDownAuth {

        public boolean shutDown = false;
    }

    class RequestsResults {

        boolean isRequests = false;
        LinkedList<AuthReqContainer> requestList = new LinkedList();
    }

    public boolean getProxyAuthRequired() {
        return proxyAuthRequired;
    }
}
