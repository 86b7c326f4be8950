package requests;

import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;

import fidsOps.FidsServiceRequests;
import fidsOps.containers.CreateDeviceContainer;
import fidsOps.containers.GetP7Container;
import fidsOps.containers.RegisterAccountDeviceContainer;
import fidsOps.containers.RegisterCredentialCertRequestContainer;
import fidsOps.containers.ResponseContainer;
import fidsOps.exceptions.FailedToCompleteRequestException;
import fidsOps.exceptions.NotAvailableException;
import fidsOps.exceptions.ProxyAuthenticationRequiredException;
import fidsOps.utils.RandomIDGenerator;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.sql.Date;
import java.util.HashMap;
import java.util.Map;

import org.abr.bouncycastle.operator.OperatorCreationException;

/**
 * Convenience class, acts as a point of reference to direct common calls
 * (similar to FidsServiceRequests) used by different screens in the gui
 * 
 */
public class RegistrationRequests {

    /**
     * Built once in the constructor, so this instance keeps the SSL setting it started with.
     */
    FidsServiceRequests requests;
    RandomIDGenerator gen = new RandomIDGenerator();
    PrivemexState appState;
    
    /**
     * creates the service requests, ignoring ssl security if the app state
     * says so.
     *
     * @param appState
     */
    public RegistrationRequests(PrivemexState appState) {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "RegistrationRequests");
        this.appState = appState;
        requests = new FidsServiceRequests(appState.getIgnoreSslScurity());
    }

    /**
     * make a call to FIDS to insert this device into it's records, using a
     * newly generated device token.
     *
     */
    public CreateDeviceContainer createDevice() throws NotAvailableException, ProxyAuthenticationRequiredException {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "RegistrationRequests - createDevice");

        // A fresh token is generated on every call and is not stored here. Callers take the token
        // from the returned container, as recoverAccount does.
        String deviceToken = gen.getDeviceToken();
        CreateDeviceContainer createDeviceResponse;
        // The computer name comes from the environment. The OS name and version come from JVM
        // system properties.
        createDeviceResponse = requests.createDevice(appState.getServerAddress(), getComputerName(), "PriveMex", "", System.getProperty("os.name"), System.getProperty("os.version"), deviceToken);

        return createDeviceResponse;
    }

    /**
     * makes a call to FIDS with the relevant device data to update FIDS record
     *
     * @param deviceId
     * @param deviceToken
     */
    public ResponseContainer updateDevice(Integer deviceId, String deviceToken) throws NotAvailableException, ProxyAuthenticationRequiredException {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "RegistrationRequests - updateDevice");

        // Only the OS version is sent with the update.
        ResponseContainer resCont = requests.updateDevice(appState.getServerAddress(), System.getProperty("os.version"), deviceId, deviceToken);

        return resCont;
    }
    
    /**
     * Passes the call straight through. Unlike the other methods, it uses the serverAddress
     * argument rather than the one in the app state.
     */
    public ResponseContainer registerNewDeviceToExistingAccountRecoveryCode(String serverAddress, int deviceId, int accountDeviceId, String deviceToken, String givenNames, String familyName, Date dob, String recoveryCode) throws NotAvailableException, ProxyAuthenticationRequiredException {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "RegistrationRequests - registerNewDeviceToExistingAccountRecoveryCode");
        
        return requests.registerNewDeviceToExistingAccountRecoveryCode(serverAddress, deviceId, accountDeviceId, deviceToken, givenNames, familyName, dob, recoveryCode);
        
    }

    /**
     * Returns the container even when registration fails, so the caller must check succeeded.
     */
    public RegisterAccountDeviceContainer registerUAN(String UAN, int deviceId, String devRegToken) throws NotAvailableException, ProxyAuthenticationRequiredException{
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "RegistrationRequests - registerUAN");
        
        RegisterAccountDeviceContainer registerUANResponse = requests.registerAccountDevice(appState.getServerAddress(), UAN, deviceId, devRegToken);
        
        return registerUANResponse;
    }
    /**
     * register a credential CSR and device information.
     *
     * @param deviceToken
     * @param accountDeviceId
     * @param certificateRequest
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws FailedToCompleteRequestException
     * @throws OperatorCreationException
     * @throws IOException
     */
    public RegisterCredentialCertRequestContainer registerCredential(String deviceToken, int accountDeviceId, String certificateRequest, int deviceId) throws NoSuchAlgorithmException, NoSuchProviderException, FailedToCompleteRequestException, OperatorCreationException, IOException, NotAvailableException, ProxyAuthenticationRequiredException {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "RegistrationRequests - registerCredential");
        
        // Unlike the other methods, this one throws on an unsuccessful response instead of
        // returning it.
        RegisterCredentialCertRequestContainer regCertReqCon = requests.registerCredentialCertRequest(appState.getServerAddress(), deviceToken, deviceId, accountDeviceId, certificateRequest);

        if (regCertReqCon.succeeded) {
            return regCertReqCon;
        }
        throw new FailedToCompleteRequestException("Failed to register the credential");
    }

    /**
     * poll FIDS to retrieve a signed P7 object
     *
     * @param deviceToken
     * @param accountDeviceId
     * @param regCertReqCon
     * @throws IOException
     * @throws FailedToCompleteRequestException
     * @throws InterruptedException
     */
    public GetP7Container downloadP7(String deviceToken, int accountDeviceId, RegisterCredentialCertRequestContainer regCertReqCon, int deviceId) throws IOException, FailedToCompleteRequestException,
            InterruptedException, NotAvailableException, ProxyAuthenticationRequiredException {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "RegistrationRequests - downloadP7");
        
        // The result of this first call is not examined. Only a result from the loop below can be
        // returned.
        requests.getP7(appState.getServerAddress(), deviceToken, regCertReqCon.getTransactionNumber(), accountDeviceId, regCertReqCon.getCredentialId(), deviceId);

        // At most 10 polls, each preceded by a sleep of getRegistrationRequestTime. For example,
        // 1000 ms gives about 10 s of waiting before failing. A null container means no P7 yet,
        // and an interrupt propagates.
        int count = 0;
        while (count < 10) {
            count++;
            Thread.sleep(appState.getRegistrationRequestTime());

            GetP7Container p7Cont = requests.getP7(appState.getServerAddress(), deviceToken, regCertReqCon.getTransactionNumber(), accountDeviceId, regCertReqCon.getCredentialId(), deviceId);

            if (p7Cont != null) {
                return p7Cont;
            }

        }

        throw new FailedToCompleteRequestException("Failed to recieve a response in time");
    }

    /**
     * Calls the fids requests class to update the account details held by fids.
     *
     * @param deviceId
     * @param deviceToken
     * @param accountDeviceId
     * @param signedData
     * @param details
     */
    public ResponseContainer updateAccount(int deviceId, String deviceToken, int credentialId, int accountDeviceId, String signedData, HashMap<String, String> details) throws NotAvailableException, ProxyAuthenticationRequiredException {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "RegistrationRequests - updateAccount");

        ResponseContainer response = requests.updateAccountDetails(appState.getServerAddress(), deviceId, deviceToken, credentialId, accountDeviceId, signedData, details);

        return response;
    }

    /**
     * Calls the fids requests class to update account UAN details held by fids,
     *
     * @param uan
     * @param accountDeviceId
     * @param credentialId
     * @param deviceToken
     * @param deviceId
     * @param signedData
     */
    public ResponseContainer updateUAN(String uan, int accountDeviceId, int credentialId, String deviceToken, String deviceId, String signedData) throws NotAvailableException, ProxyAuthenticationRequiredException {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "RegistrationRequests - updateUAN");

        // deviceId is passed as a String here, unlike the int used by the other methods.
        ResponseContainer response = requests.updateUAN(appState.getServerAddress(), uan, accountDeviceId, credentialId, deviceToken, deviceId, signedData);

        return response;
    }

    /**
     * Calls the fids requests class to retrieve users account details, requires
     * signedData
     *
     * @param credentialId
     * @param accountDeviceId
     */
    public ResponseContainer getAccountDetails(int credentialId, int accountDeviceId, String signedData, int deviceId, String deviceToken) throws NotAvailableException, ProxyAuthenticationRequiredException {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "RegistrationRequests - getAccountDetails");

        ResponseContainer response = requests.getAccountDetails(appState.getServerAddress(), signedData, credentialId, accountDeviceId, deviceId, deviceToken);

        return response;
    }

    /**
     * used to return the computer name from the environment, or unknown if no
     * name can be found.
     */
    private String getComputerName() {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "RegistrationRequests - getComputerName");

        Map<String, String> env = System.getenv();
        // COMPUTERNAME is tried before HOSTNAME, and "Unknown name" is used when neither is set.
        if (env.containsKey("COMPUTERNAME")) {
            return env.get("COMPUTERNAME");
        } else if (env.containsKey("HOSTNAME")) {
            return env.get("HOSTNAME");
        } else {
            return "Unknown name";
        }
    }

}
