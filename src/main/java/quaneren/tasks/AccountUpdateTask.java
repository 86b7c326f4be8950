/*
 * Background JavaFX task that signs a UAN update message with the keystore and sends it to the
 * registration service. It first requires an unexpired cached password, because that password
 * unlocks the key used for signing. Each failure puts an alert into the shared application state
 * and then ends the task with FailedToCompleteRequestException. A proxy-authentication failure
 * also sets a flag, which the caller can read after the task ends. On success the task returns
 * null and changes nothing locally.
 */
package quaneren.tasks;

import au.gov.abr.akm.exceptions.ABRUnhandledException;
import au.gov.abr.akm.exceptions.CertificateChainException;
import au.gov.abr.akm.exceptions.EncodingException;
import au.gov.abr.akm.exceptions.IncorrectPasswordException;
import au.gov.abr.akm.exceptions.InvalidP7CException;
import au.gov.abr.akm.exceptions.NoSuchAliasException;
import au.gov.abr.akm.exceptions.RenewalNotCalledException;
import au.gov.abr.akm.exceptions.SignException;
import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;

import fidsOps.containers.ResponseContainer;
import fidsOps.exceptions.FailedToCompleteRequestException;
import fidsOps.exceptions.NotAvailableException;
import fidsOps.exceptions.ProxyAuthenticationRequiredException;
import fidsOps.utils.SignDataInput;

import javafx.concurrent.Task;

import requests.RegistrationRequests;

import utils.Alerts;

/**
 * Task for running the UAN update
 */
public class AccountUpdateTask extends Task {
    
   
    /**
     * Starts false and is set only in the proxy catch. It is read through getProxyAuthRequired
     * once the task has failed.
     */
    boolean proxyAuthRequired = false;
    PrivemexState appState;
    String uan;
    int accountDeviceId;
    int credentialId;
    String deviceToken;
    String deviceId;
    
    public AccountUpdateTask(PrivemexState appState, String uan, int accountDeviceId, int credentialId, String deviceToken, String deviceId){
        this.appState = appState;
        this.uan = uan;
        this.accountDeviceId=accountDeviceId;
        this.credentialId=credentialId;
        this.deviceToken=deviceToken;
        this.deviceId=deviceId;
    }

    /**
     * Order matters: the session check, then signing, then the network call. The signature covers
     * the same uan, credential, device and token values that are sent, so those fields must not
     * change between the two steps.
     */
    @Override
    public Void call() throws FailedToCompleteRequestException, InterruptedException {
        
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "doing account update");
        Alerts alerts = new Alerts();
        RegistrationRequests reg = new RegistrationRequests(appState);
        
        try{
            //  the cached password is needed for signing
            if (appState.getPasswordCacheTask() == null || appState.getPasswordCacheTask().isExpired()) {
                // The alert is set before the throw. The session exception is not one of the
                // keystore types caught below, so it leaves call unchanged.
                alerts.setSessionTimeoutAlert(appState);
                 throw new FailedToCompleteRequestException("Session has expired");
            }
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "password cache wasn't null and wasn't expired");
            
            
            //  do the signed data  
            try{
                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "doing signed data");
                
                SignDataInput sigInput = new SignDataInput();
                // The credential id is turned into a string for the message. The cached password
                // characters unlock the keystore entry that does the signing.
                String sigData = appState.getKeystoreAccessor().getSignedData(sigInput.getAccountUANMessage(uan, Integer.toString(credentialId), deviceId, deviceToken), appState.getPasswordCacheTask().getPasswordCache());
                ResponseContainer resp;


                try{
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "updating the uan");
                    // Only NotAvailableException is turned into a connectivity alert here. Any
                    // other request failure goes on to the outer catches.
                    resp = reg.updateUAN(uan, accountDeviceId, credentialId, deviceToken, deviceId, sigData);
                } catch(NotAvailableException ex){
                    alerts.setConnectivityAlert(appState);
                    throw new FailedToCompleteRequestException("couldn't connect to the service", ex);
                }
                

                // A response that arrived but reports failure sends its raw body to both the alert
                // and the exception text.
                if (!resp.succeeded) {
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "update was not a success");
                    
                    alerts.setServerReturnedAlert(appState, resp.rawResponse);

                    throw new FailedToCompleteRequestException("Failed to update UAN. Raw response: " + resp.rawResponse);

                } else {
                    return null;
                }

            } catch (ProxyAuthenticationRequiredException ex) {
                // This catch covers signing and the update call alike, since both sit inside this
                // try. No alert is set for this case; only the flag records it.
                proxyAuthRequired = true;
                throw new FailedToCompleteRequestException("proxy auth required: " + ex);
            }
            
        }catch (NoSuchAliasException | IncorrectPasswordException | SignException | EncodingException | InvalidP7CException | CertificateChainException | ABRUnhandledException | RenewalNotCalledException ex) {
            // Keystore problems are logged at ERROR, shown through a keystore alert that carries
            // the original exception, and then wrapped as the cause.
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, this.getClass(), "keystore error: " + ex.toString(), ex);
            
            alerts.setKeystoreAlert(appState, ex);
            throw new FailedToCompleteRequestException("Keystore error: ", ex);
        }
        
        
    }
    
    /**
     * Only meaningful after call has thrown. It stays false when the task succeeds.
     */
    public boolean getProxyAuthRequired() {
        return proxyAuthRequired;
    }
    
}
