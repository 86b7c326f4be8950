/*
 * Wraps three FIDS service calls, each built from values held in the PrivemexState passed in.
 * Version info and user name go straight through a new FidsServiceRequests, using the state's
 * SSL-ignore flag and server address. Personal details take more steps: an account-details message
 * is built, signed through the state's keystore accessor with the caller's password, and the
 * signature is sent via RegistrationRequests.getAccountDetails. The class keeps no fields, so each
 * call reads the state afresh.
 */
package requests;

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

import fidsOps.FidsServiceRequests;
import fidsOps.containers.ResponseContainer;
import fidsOps.containers.UserNameResponseContainer;
import fidsOps.exceptions.NotAvailableException;
import fidsOps.exceptions.ProxyAuthenticationRequiredException;
import fidsOps.utils.SignDataInput;

/**
 * Requests class that collates all retrievable information
 * 
 */
public class DataRequests {

    /**
     * used to retrieve the version info REST call, returns the status code
     * and the body
     * @param appState
     */
    public ResponseContainer getVersionInfo(PrivemexState appState) throws NotAvailableException, ProxyAuthenticationRequiredException{
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "DataRequests - getVersionInfo");
        // A new service object is built on every call, so it picks up the state's current
        // SSL-ignore setting.
        FidsServiceRequests reqs = new FidsServiceRequests(appState.getIgnoreSslScurity());
        ResponseContainer resp = reqs.getVersionInfo(appState.getServerAddress());
        return resp;
    }

    /**
     * used to retrieve the user name (UAN) of the registered account
     * @param appState
     */
    public UserNameResponseContainer getUAN(PrivemexState appState) throws NotAvailableException, ProxyAuthenticationRequiredException{
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "DataRequests - getUAN");
        FidsServiceRequests reqs = new FidsServiceRequests(appState.getIgnoreSslScurity());
                                                                        
        // Only the account device id is converted to a string here; credential id, device id and
        // token are passed as the state holds them.
        UserNameResponseContainer resp = reqs.getUserName(appState.getServerAddress(), Integer.toString(appState.getAccountDeviceId()), appState.getCredentialId(), appState.getDeviceId(), appState.getDeviceToken());
        return resp;
    }
    
    /**
     * retrieves personal details from FIDS
     * 
     * @param password
     * @throws NotAvailableException
     * @throws IncorrectPasswordException
     * @throws InvalidP7CException
     * @throws CertificateChainException
     */
    public ResponseContainer getPersonalDetails(PrivemexState appState, char[] password) throws NotAvailableException,
             NoSuchAliasException,IncorrectPasswordException, SignException,
            EncodingException, InvalidP7CException, CertificateChainException, ABRUnhandledException, RenewalNotCalledException, ProxyAuthenticationRequiredException {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "DataRequests - getPersonalDetails");
        RegistrationRequests reg = new RegistrationRequests(appState);
        
        SignDataInput sigInput = new SignDataInput();
        // The signed message is built from the same device id, token, credential id and account
        // device id that are also passed unsigned to getAccountDetails below.
        String accountDetailsMessageToSign = sigInput.getAccountDetailsMessage(Integer.toString(appState.getDeviceId()), appState.getDeviceToken(), 
                                                                                Integer.toString(appState.getCredentialId()), Integer.toString(appState.getAccountDeviceId()));
        
        // Arguments are evaluated before the call, so signing runs first. Any exception from
        // getSignedData, such as a wrong password, surfaces before a request is sent.
        ResponseContainer resCon = reg.getAccountDetails( appState.getCredentialId(), appState.getAccountDeviceId(), 
                                            appState.getKeystoreAccessor().getSignedData(accountDetailsMessageToSign, password),
                                                        appState.getDeviceId(), appState.getDeviceToken());
        
        return resCon;
    }
}
