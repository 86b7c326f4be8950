/*
 * Background JavaFX task that changes the account's personal details. It builds a field map from
 * the constructor values, signs a message made from that map and the device and credential
 * identifiers in the application state, and sends the same map with the signature. An unexpired
 * cached password is required before signing. Every failure sets an alert on the application state
 * and throws FailedToCompleteRequestException. A proxy-authentication failure also sets a flag.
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

import java.sql.Date;
import java.util.HashMap;

import javafx.concurrent.Task;

import requests.RegistrationRequests;

import utils.Alerts;

/**
 * Task for  doing the call to change the personal details
 */
public class ChangeDetailsTask extends Task {
    
    /**
     * Set only in the proxy catch and exposed through getProxyAuthRequired.
     */
    boolean proxyAuthRequired = false;
    private PrivemexState appState ;
    private String email;
    private String name1;
    private String name2;
    private Date dob;
    private String uan;
    /**
     * name1 is sent as givenNames and name2 as familyName, so argument order decides which name
     * the server gets.
     */
    public ChangeDetailsTask(PrivemexState appState,String uan, String email, String name1, String name2, Date dob) {
        this.appState = appState;
        this.email = email;
        this.name1 = name1;
        this.name2= name2;
        this.dob = dob;
        this.uan = uan;
    }

    /**
     * The level of assurance is hard-coded to one, while the other map values come from the
     * fields.
     */
    @Override
    public Void call() throws InterruptedException, FailedToCompleteRequestException {
        
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(),"change details task call method");
        Alerts alerts = new Alerts();
        
        
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "update the account");
        
        
        try {
            //  do signature input stuff...
            SignDataInput sigInput = new SignDataInput();
            
            RegistrationRequests reg = new RegistrationRequests(appState);
            

            String loa1 = "1";
            // The same map feeds both the signed message and the request body, so the signature
            // covers exactly the values sent.
            HashMap<String, String> hm = new HashMap <String, String>();
            
            hm.put("email", email);
            
            // java.sql.Date gives its value as yyyy-mm-dd through String.valueOf. A null dob
            // becomes the string "null".
            hm.put("birthDate", String.valueOf(dob));
            hm.put("givenNames", name1);
            hm.put("familyName", name2);
            hm.put("levelOfAssurance", loa1);
            hm.put("userAccountName", uan);
            // Device id, token, credential id and account device id are read from appState here.
            // They are read again for the request at the update call.
            String accountUpdateMessageToSign = sigInput.getAccountUpdateMessage(appState.getDeviceId(), appState.getDeviceToken(), appState.getCredentialId(), appState.getAccountDeviceId(), hm);
          
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "sig input set up");
            
             
              
            // The session check comes after the message is built but before signing, because only
            // signing needs the cached password.
            if (appState.getPasswordCacheTask() == null || appState.getPasswordCacheTask().isExpired()) {
                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "timed out");
                   // This uses the timeout alert, while AccountUpdateTask uses the session-timeout
                   // alert.
                   alerts.setTimeoutAlert(appState);
                    throw new FailedToCompleteRequestException("Session has expired");
            }
            char[] password = appState.getPasswordCacheTask().getPasswordCache();
            
                 LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "signing");

            // Turns the keystore exceptions caught below into a keystore alert.
            String signedData =  appState.getKeystoreAccessor().getSignedData(accountUpdateMessageToSign, password);
            
            
            
            // Must get the same identifiers and map that were signed, or the signature will not
            // match the request.
            ResponseContainer accountUpdateContainer = reg.updateAccount(appState.getDeviceId(), appState.getDeviceToken(), appState.getCredentialId() , appState.getAccountDeviceId(),  signedData,  hm);

            if (!accountUpdateContainer.succeeded){
                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "request was not a success");
                
                alerts.setServerReturnedAlert(appState, accountUpdateContainer.rawResponse);

                throw new FailedToCompleteRequestException("Failed to complete LOA account update: \n" + accountUpdateContainer.rawResponse );
            } else {
                return null;
            }
             
        } catch (ProxyAuthenticationRequiredException ex) {
            // Catches proxy failures from any request call in the try. No alert is set; the caller
            // reads the flag instead.
            proxyAuthRequired = true;
            throw new FailedToCompleteRequestException("proxy auth required: " + ex);
        } catch (ABRUnhandledException | CertificateChainException | EncodingException | IncorrectPasswordException | InvalidP7CException | NoSuchAliasException | RenewalNotCalledException | SignException ex) {
                    // Unlike the other tasks, this logs keystore errors at INFO level.
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "keystore error: " + ex.toString(), ex);
                    alerts.setKeystoreAlert(appState, ex);
                    throw new FailedToCompleteRequestException("keystore error", ex);
        } catch (NotAvailableException ex) {
          // A connectivity failure from updateAccount becomes the cause of the thrown exception.
          alerts.setConnectivityAlert(appState);
          throw new FailedToCompleteRequestException("Couldn't connect to service", ex);
        }
           
        }
    /**
     * Read after the task fails to tell a proxy-authentication failure apart from other errors.
     */
    public boolean getProxyAuthRequired() {
        return proxyAuthRequired;
    }
}
