/*
 * Background JavaFX task that asks the FIDS service to cancel one pending auth request. It sends
 * the request's reference code and array together with the device identity held in the application
 * state. A connectivity failure, a null response or a failed response each set a matching alert
 * and throw FailedToCompleteRequestException. A proxy-authentication failure sets a flag instead.
 */
package quaneren.tasks;

import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;

import fidsOps.FidsServiceRequests;
import fidsOps.containers.AuthReqContainer;
import fidsOps.containers.CompleteAuthReqContainer;
import fidsOps.exceptions.FailedToCompleteRequestException;
import fidsOps.exceptions.NotAvailableException;
import fidsOps.exceptions.ProxyAuthenticationRequiredException;

import javafx.concurrent.Task;

import utils.Alerts;

/**
 * Task for  doing the call to cancel an auth request
 */
public class CancelTask extends Task {
    
    /**
     * Set only when the service asks for proxy authentication. It lets the caller tell that
     * failure apart from the others.
     */
    boolean proxyAuthRequired = false;
    private PrivemexState appState ;
    private int accountDeviceId;
    private int credentialId;
    private AuthReqContainer request;
    
    public CancelTask(PrivemexState appState,  AuthReqContainer request, int accountDeviceId, int credentialId) {
        this.appState = appState;
        this.accountDeviceId = accountDeviceId;
        this.credentialId = credentialId;
        this.request = request;
        
    }

    /**
     * No keystore signing happens here, so an expired session does not stop the cancel.
     */
    @Override
    public Void call() throws InterruptedException, FailedToCompleteRequestException {
        
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(),"cancel task call method");
        Alerts alerts = new Alerts();
        
        //  perform the task
        FidsServiceRequests reqs = new FidsServiceRequests(appState.getIgnoreSslScurity());
        // Starts as null so the null check below can tell when cancelAuthReq returned nothing.
        CompleteAuthReqContainer resp = null;
        try{
            try{
                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "doing cancel");
                // The server address, device id and token come from appState at call time, not
                // from when the task was built.
                resp = reqs.cancelAuthReq(appState.getServerAddress(), request.refCode, accountDeviceId, credentialId, request.array, appState.getDeviceId(), appState.getDeviceToken());
            
            } catch (NotAvailableException e) {
                LoggingUtilities.log(LoggingUtilities.Level.ERROR, this.getClass(), "not available", e);
                alerts.setConnectivityAlert(appState);
                throw new FailedToCompleteRequestException ("failed to complete: " + e);
            }
            // A missing response gets a generic unknown alert, because there is no raw body to
            // show.
            if (resp == null){
                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "null response, setting unknown error");
               
                alerts.setUnknownAlert(appState);
                throw new FailedToCompleteRequestException("failed to complete: ");
            }
            
            // The raw server response is shown in the alert, but it is left out of the exception
            // message.
            if (!resp.succeeded){
                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "reponse was not a success");
                alerts.setServerReturnedAlert(appState,resp.rawResponse);
                throw new FailedToCompleteRequestException("failed to complete cancel operation, error returned ");
            }        
            return null;
        } catch (ProxyAuthenticationRequiredException ex) {
            // Covers only the cancel request, since the inner try rethrows a different exception
            // for NotAvailableException.
            proxyAuthRequired = true;
            throw new FailedToCompleteRequestException("proxy auth required: " + ex);
        }
    }
    
    /**
     * Read after failure to decide whether to ask for proxy credentials.
     */
    public boolean getProxyAuthRequired() {
        return proxyAuthRequired;
    }
}
