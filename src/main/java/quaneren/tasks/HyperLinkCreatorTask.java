/*
 * Background task that asks the server for the user account name and fails unless a successful
 * reply comes back; the returned name is not kept. Connectivity and server-side failures raise
 * alerts on the app state. A proxy-authentication failure only sets a flag, readable through
 * getProxyAuthRequired.
 */
package quaneren.tasks;

import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;

import fidsOps.containers.UserNameResponseContainer;
import fidsOps.exceptions.FailedToCompleteRequestException;
import fidsOps.exceptions.NotAvailableException;
import fidsOps.exceptions.ProxyAuthenticationRequiredException;

import javafx.concurrent.Task;

import requests.DataRequests;

import utils.Alerts;

public class HyperLinkCreatorTask extends Task {

    boolean proxyAuthRequired = false;
    private PrivemexState appState;

    public HyperLinkCreatorTask(PrivemexState appState) {
        this.appState = appState;
    }

    @Override
    public Void call() throws InterruptedException, FailedToCompleteRequestException {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "HyperLinkCreatorTask call");
        Alerts alerts = new Alerts();
        try {
            DataRequests reqs = new DataRequests();

            // The inner try handles only connectivity. ProxyAuthenticationRequiredException
            // therefore passes to the outer catch, which records the flag instead of showing an
            // alert.
            try {
                UserNameResponseContainer resp = reqs.getUAN(appState);
                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "uan fetch complete");
                // An unsuccessful reply shows the server's raw response to the user before the
                // task fails.
                if (!resp.succeeded) {
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "uan fetch failed");
                    alerts.setServerReturnedAlert(appState, resp.rawResponse);
                    throw new FailedToCompleteRequestException("not successful in getting uan");
                }
            } catch (NotAvailableException ex) {
                alerts.setConnectivityAlert(appState);
                throw new FailedToCompleteRequestException("no connection");
            }
        } catch (ProxyAuthenticationRequiredException ex) {
            proxyAuthRequired = true;
            throw new FailedToCompleteRequestException("proxy auth required: " + ex);
        }
        return null;
    }

    public boolean getProxyAuthRequired() {
        return proxyAuthRequired;
    }
}
