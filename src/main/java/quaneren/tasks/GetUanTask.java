/*
 * Fetches the account's username (the uan) from the service on a background thread, as a JavaFX
 * task, and keeps it for getUan. A response the server marks as failed raises a server-returned
 * alert, and a connectivity failure raises a connectivity alert. A username that cannot be read
 * from the response is logged without an alert. Every failure leaves call as
 * FailedToCompleteRequestException. A proxy authentication failure also sets a flag the caller can
 * check.
 */
package quaneren.tasks;

import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;

import fidsOps.FidsServiceRequests;
import fidsOps.containers.UserNameResponseContainer;
import fidsOps.exceptions.FailedToCompleteRequestException;
import fidsOps.exceptions.NotAvailableException;
import fidsOps.exceptions.ProxyAuthenticationRequiredException;

import javafx.concurrent.Task;

import utils.Alerts;

/**
 * Get the UAN from the server
 */
public class GetUanTask extends Task {
    
     /**
      * Set before the task fails when the service needs proxy authentication; read through
      * getProxyAuthRequired.
      */
     boolean proxyAuthRequired = false;
    PrivemexState appState;
    
    /**
     * Stays empty unless the response succeeds and the username is read from it.
     */
    String uan = "";
    
    public GetUanTask(PrivemexState appState){
        this.appState = appState;
    }

    @Override
    public Void call() throws InterruptedException, FailedToCompleteRequestException{
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "get uan task call");
        Alerts alerts = new Alerts();
        
        try{
            FidsServiceRequests reqs = new FidsServiceRequests(appState.getIgnoreSslScurity());
             // Identifies the device by its account device id (passed as a string), credential id,
             // device id and device token from appState. The ignore-SSL setting is given to the
             // request object.
             UserNameResponseContainer resCon  = reqs.getUserName(appState.getServerAddress(), Integer.toString(appState.getAccountDeviceId()),appState.getCredentialId(),appState.getDeviceId(),appState.getDeviceToken());
             LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "get username complete");
            // The FailedToCompleteRequestException thrown here does not match the catch clauses
            // below, so it leaves call directly.
            if(!resCon.succeeded){
                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "get username failed");
                LoggingUtilities.log(LoggingUtilities.Level.ERROR, this.getClass(), "Failed to load the uan, setting a server returned response");
                
                alerts.setServerReturnedAlert(appState, resCon.rawResponse);
                throw new FailedToCompleteRequestException("failed to get uan");
            }
             // Any exception while reading the username, runtime ones included, becomes
             // FailedToCompleteRequestException. This path is logged but raises no alert.
             try{
                uan = resCon.getUserName();
                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "uan is: " +uan);
             }catch(Exception e){
                  LoggingUtilities.log(LoggingUtilities.Level.ERROR, this.getClass(), "Failed to parse the uan from the response: ", e);
                  throw new FailedToCompleteRequestException("failed to parse the uan");
             }
            
        }
        catch(ProxyAuthenticationRequiredException ex){
             LoggingUtilities.log(LoggingUtilities.Level.ERROR, this.getClass(), "Failed to load the uan, ProxyAuthenticationRequiredException", ex);
            // The flag must be set before rethrowing so the caller's failure handler sees it.
            proxyAuthRequired = true;
            throw new FailedToCompleteRequestException("proxy auth required: " +ex);
        }
        catch(NotAvailableException ex){
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, this.getClass(), "Failed to load the uan, NotAvailableException", ex);
            alerts.setConnectivityAlert(appState);
            throw new FailedToCompleteRequestException("failed to connect to server");
        }
        
        // The result type is Void; the username is read through getUan.
        return null;
        
    }
    
    /**
     * Get the uan
     * @return the uan
     */
    public String getUan(){
        return uan;
    }
    
    public boolean getProxyAuthRequired(){
        return proxyAuthRequired;
    }
}
