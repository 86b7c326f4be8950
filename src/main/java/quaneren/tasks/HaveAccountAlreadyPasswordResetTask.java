/*
 * Replaces the device's credential under a new password on a background thread, as a JavaFX task.
 * It empties the keystore, builds a P10 request and registers it with the service, downloads the
 * P7, stores the credential with its fingerprint, and records the new credential id. It then sends
 * a signed account-details request. All steps work on appState's partial device data. That data
 * becomes the device data, and is saved with the password cache, only after the network steps
 * succeed. Keystore, crypto and connectivity failures raise alerts and end as
 * FailedToCompleteRequestException. A proxy authentication failure also sets a flag for the
 * caller.
 */
package quaneren.tasks;

import au.gov.abr.akm.exceptions.ABRUnhandledException;
import au.gov.abr.akm.exceptions.CannotReplaceCredentialException;
import au.gov.abr.akm.exceptions.CertificateChainException;
import au.gov.abr.akm.exceptions.CredentialFactoryException;
import au.gov.abr.akm.exceptions.EncodingException;
import au.gov.abr.akm.exceptions.IncorrectPasswordException;
import au.gov.abr.akm.exceptions.InvalidCredentialTypeException;
import au.gov.abr.akm.exceptions.InvalidP7CException;
import au.gov.abr.akm.exceptions.InvalidStateException;
import au.gov.abr.akm.exceptions.KeyStoreWriteException;
import au.gov.abr.akm.exceptions.MismatchedP7Exception;
import au.gov.abr.akm.exceptions.NoSuchAliasException;
import au.gov.abr.akm.exceptions.NullReferenceException;
import au.gov.abr.akm.exceptions.PasswordPolicyException;
import au.gov.abr.akm.exceptions.RenewalNotCalledException;
import au.gov.abr.akm.exceptions.SDKExpiredException;
import au.gov.abr.akm.exceptions.SignException;
import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;
import privemex.DeviceData;

import fidsOps.containers.GetP7Container;
import fidsOps.containers.P10RequestContainer;
import fidsOps.containers.RegisterCredentialCertRequestContainer;
import fidsOps.exceptions.FailedToCompleteRequestException;
import fidsOps.exceptions.NotAvailableException;
import fidsOps.exceptions.ProxyAuthenticationRequiredException;
import fidsOps.utils.SignDataInput;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javafx.concurrent.Task;

import org.abr.bouncycastle.operator.OperatorCreationException;

import persistance.Save;

import requests.RegistrationRequests;

import utils.Alerts;

public class HaveAccountAlreadyPasswordResetTask extends Task{
    
    
     /**
      * Set before the task fails when a request needs proxy authentication; read through
      * getProxyAuthRequired.
      */
     boolean proxyAuthRequired = false;
    
    private PrivemexState appState;
    /**
     * The new password. It is used for the P10 request and for signing, and is cached at save
     * time.
     */
    private char[] password;
    
    private char[] curPassword;
    
    /**
     * The password cache in effect before the reset. Its password is written back if saving fails.
     */
    private PasswordCache curPwCache;
    
    /**
     * The device data in effect before the reset. It is put back into appState if saving fails.
     */
    private DeviceData curData;
    
    
  
    
    /**
     * We need to do a bit of stuff, preparing the new password, setting up the new device details
      */
    public HaveAccountAlreadyPasswordResetTask(PrivemexState appState, char[] password, PasswordCache curPwCache, DeviceData curData ){
        this.appState = appState;
        this.password = password;
        this.curPassword = curPassword;
       this.curPwCache = curPwCache;
       this.curData = curData;
        
    }
    
    @Override
    public Void call() throws InterruptedException, FailedToCompleteRequestException{
        Alerts alerts = new Alerts();
        // All registration calls below go through this one instance, bound to appState.
        RegistrationRequests reg =new RegistrationRequests(appState);
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "creating the credential");
        
        try{
          try{
            // The purge happens before any network call. Entries removed here are not put back by
            // this method if a later step throws.
            this.appState.getKeystoreAccessor().purgeKeystore();
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "keystore purge complete");
            // The ids go in the order device id, account device id, account device id, device id,
            // all as strings taken from the partial device data.
            P10RequestContainer credReq = this.appState.getKeystoreAccessor().getP10Request(this.password, Integer.toString(this.appState.getPartialDeviceData().getDeviceId()), Integer.toString(this.appState.getPartialDeviceData().getAccountDeviceId()), Integer.toString(this.appState.getPartialDeviceData().getAccountDeviceId()), Integer.toString(this.appState.getPartialDeviceData().getDeviceId()));
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "p10 request complete");
            // Sends the base64 P10 with the partial data's token and ids. The response also
            // carries the credential id used further down.
            RegisterCredentialCertRequestContainer p7ReqContainer = reg.registerCredential(this.appState.getPartialDeviceData().getDeviceToken(), this.appState.getPartialDeviceData().getAccountDeviceId(), credReq.p10Base64, this.appState.getPartialDeviceData().getDeviceId());
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "p7 req complete");
            // A declined registration raises an alert with the raw response. The exception thrown
            // is not caught by the outer catches, so it leaves call without a second alert.
            if(!p7ReqContainer.succeeded){
                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "p7 req failed");
                alerts.setServerReturnedAlert(appState, p7ReqContainer.rawResponse);
                throw new FailedToCompleteRequestException("Failed to install a credential: \n" +p7ReqContainer.rawResponse);
            }
    
            
            //now, success, download p7
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "download the p7");
            // Downloads the P7 using the registration response. Its success is not checked here
            // before its fields are used.
            GetP7Container p7fetchContainer = reg.downloadP7(this.appState.getPartialDeviceData().getDeviceToken(), this.appState.getPartialDeviceData().getAccountDeviceId(), p7ReqContainer, this.appState.getPartialDeviceData().getDeviceId());
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "downloading p7");
            
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "set the fingerprint etc");
            //fingerprint
            credReq.setFingerPrint(p7fetchContainer.getFingerPrint());
            credReq.setP7(p7fetchContainer.PKCS_7);
             LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "fingerprint and p7 set");
            
            
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "add the credential to the store");
            //now, add the credential to the store
            this.appState.getKeystoreAccessor().addCredentialToStore(this.appState, credReq, this.appState.getPartialDeviceData().getDeviceToken());
            
           
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "cred added to store");
            
           // Builds the text of the account-details message, which is signed below.
           SignDataInput sigInput = new SignDataInput();
           
            // Must come before the message is built, because the message includes the credential
            // id.
            this.appState.getPartialDeviceData().setCredentialId( p7ReqContainer.getCredentialId());
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "device id set");
            
            // The message combines the device id, device token, credential id and account device
            // id; the ids are turned into strings.
            String accountDetailsMessageToSign =  sigInput.getAccountDetailsMessage( Integer.toString(this.appState.getPartialDeviceData().getDeviceId()), this.appState.getPartialDeviceData().getDeviceToken(), Integer.toString(this.appState.getPartialDeviceData().getCredentialId()), Integer.toString(this.appState.getPartialDeviceData().getAccountDeviceId()));
            
            // The message is signed with the new password through the keystore, so this request
            // depends on the credential just stored. Its return value is not used.
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "about to do account update");
            //confirm the account
            reg.getAccountDetails(this.appState.getPartialDeviceData().getCredentialId(), this.appState.getPartialDeviceData().getAccountDeviceId(), this.appState.getKeystoreAccessor().getSignedData(accountDetailsMessageToSign, this.password), this.appState.getPartialDeviceData().getDeviceId(), this.appState.getPartialDeviceData().getDeviceToken());
       
          }
          catch(ProxyAuthenticationRequiredException ex){
            proxyAuthRequired = true;
            throw new FailedToCompleteRequestException("proxy auth required: " +ex);
          }
        }
        catch(ABRUnhandledException|CannotReplaceCredentialException|CertificateChainException|CredentialFactoryException|EncodingException|IncorrectPasswordException|InvalidCredentialTypeException|InvalidP7CException|InvalidStateException|KeyStoreWriteException|MismatchedP7Exception|NoSuchAliasException|NullReferenceException|PasswordPolicyException|RenewalNotCalledException|SDKExpiredException|SignException|IOException|InterruptedException|NoSuchAlgorithmException|NoSuchProviderException|OperatorCreationException e){
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, this.getClass(), "keystore error ", e);
            alerts.setKeystoreAlert(appState, e);
             throw new FailedToCompleteRequestException("keystore error", e);
        }
        catch(NotAvailableException e){
            alerts.setConnectivityAlert(appState);
            throw new FailedToCompleteRequestException("could not connect to service", e);
        }
        
       
        //now, try to save the data
        Save saver = new Save();
       
        // This point is reached only after every network and keystore step has succeeded.
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "about to save");
        try{
            // The password cache is replaced with the new password before the partial device data
            // becomes the active device data.
            this.appState.setPasswordCacheTask(this.password);
     
            this.appState.setDeviceData(this.appState.getPartialDeviceData());
            // Device and UAN data are saved before registration data. An IOException from either
            // one leads to the same handling below.
            saver.saveDeviceAndUANData(this.appState);
            saver.saveRegistrationData(this.appState);
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "save complete");
        }
        catch(IOException ex){
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "IOexception");
            //revert to previous password
            this.appState.updatePasswordCacheTask(this.curPwCache.getPasswordCache());
            // Device data goes back to what the caller passed in, so the partial data promoted
            // above is dropped.
            this.appState.setDeviceData(this.curData);
            this.appState.setPasswordCacheTask(this.password);
             LoggingUtilities.log(LoggingUtilities.Level.ERROR, this.getClass(), "failed to save application data", ex);
            alerts.setFailedToWriteDataAlert(appState);
            // The IOException is logged above and not attached as the cause.
            throw new FailedToCompleteRequestException("failed to write application data" );
        }
        
        // The result type is Void; the caller sees only success, or the failure with its flag.
        return null;
        
    }
    
     
    public boolean getProxyAuthRequired(){
        return proxyAuthRequired;
    }
}
