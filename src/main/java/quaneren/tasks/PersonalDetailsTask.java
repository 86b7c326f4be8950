/*
 * Registers a new credential for this device, then sends an account update carrying the user's
 * details with levelOfAssurance "1". Each step depends on the one before it. The keystore builds a
 * PKCS#10 request, and the server registers it and returns a credential id. The PKCS#7 certificate
 * is then downloaded and attached with its fingerprint, the credential is added to the keystore,
 * and the id is recorded in the device data. Last, an update message holding the details is signed
 * through the keystore and sent. The constructor's password unlocks the keystore for both creating
 * the request and signing. Failures map to keystore, connectivity or server alerts and are
 * rethrown as FailedToCompleteRequestException, while proxy authentication only sets a flag.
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

import container.PersonalDetailsContainer;

import fidsOps.containers.GetP7Container;
import fidsOps.containers.P10RequestContainer;
import fidsOps.containers.RegisterCredentialCertRequestContainer;
import fidsOps.containers.ResponseContainer;
import fidsOps.exceptions.FailedToCompleteRequestException;
import fidsOps.exceptions.NotAvailableException;
import fidsOps.exceptions.ProxyAuthenticationRequiredException;
import fidsOps.utils.SignDataInput;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.sql.Date;
import java.util.HashMap;

import javafx.concurrent.Task;

import org.abr.bouncycastle.operator.OperatorCreationException;

import requests.RegistrationRequests;

import utils.Alerts;

public class PersonalDetailsTask extends Task {

    /**
     * Set just before the task fails on ProxyAuthenticationRequiredException; read through
     * getProxyAuthRequired.
     */
    boolean proxyAuthRequired = false;
    private PrivemexState appState;
    private String email;
    private String name1;
    private String name2;
    private Date dob;
    private String uan;
    private char[] password;

    public PersonalDetailsTask(PrivemexState as, String uan, String email, String name1, String name2, Date dob, char[] password) {
        this.appState = as;
        this.email = email;
        this.name1 = name1;
        this.name2 = name2;
        this.dob = dob;
        this.uan = uan;
        this.password = password;
    }

    @Override
    public Void call() throws InterruptedException, FailedToCompleteRequestException {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "PersonalDetailsTask call");
        Alerts alerts = new Alerts();
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "doing registration task");
        try {
            //collect the personal details
            PersonalDetailsContainer persDeetsCon = new PersonalDetailsContainer(this.email, this.name1, this.name2, this.dob, "");
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "setting personal details in appstate");
            RegistrationRequests reg = new RegistrationRequests(appState);
            // Read once and reused for registration, download, message building and the update.
            // The certificate request reads the same value again, as a string, from the app state.
            int accountDevId = appState.getAccountDeviceId();
            //create the credential
            P10RequestContainer credReq;
            RegisterCredentialCertRequestContainer p7ReqContainer;
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "creating the credential");
            // The keystore builds the PKCS#10 request from the password, the two names and the
            // account-device and device ids as decimal strings. A wrong password here lands in the
            // shared keystore catch below.
            credReq = appState.getKeystoreAccessor().getP10Request(this.password, persDeetsCon.getName1(),
                    persDeetsCon.getName2(), Integer.toString(appState.getAccountDeviceId()),
                    Integer.toString(appState.getDeviceId()));
            //register the credential
            p7ReqContainer = reg.registerCredential(appState.getDeviceToken(),
                    accountDevId,
                    credReq.p10Base64,
                    appState.getDeviceId());
            // A rejected registration stops the task here, before anything is downloaded or
            // written to the keystore.
            if (p7ReqContainer.succeeded == false) {
                alerts.setServerReturnedAlert(appState, p7ReqContainer.rawResponse);
                throw new FailedToCompleteRequestException("Failed to install a credential: \n" + p7ReqContainer.rawResponse);
            }
            //download the p7 for the registered credential
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "download the p7");
            GetP7Container p7fetchContainer;
            // The download is given the whole registration reply together with the device token
            // and both ids.
            p7fetchContainer = reg.downloadP7(appState.getDeviceToken(), accountDevId, p7ReqContainer, appState.getDeviceId());
            //set the credential finger print and pkcs_7 certificate
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "set the fingerprint etc");
            // Attached to credReq so that the same container, passed next to addCredentialToStore,
            // carries the downloaded certificate and its fingerprint.
            credReq.setFingerPrint(p7fetchContainer.getFingerPrint());
            credReq.setP7(p7fetchContainer.PKCS_7);
            //add the credential to the store
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "add the credential to the store");
            appState.getKeystoreAccessor().addCredentialToStore(appState,
                    credReq,
                    appState.getDeviceToken());

            //set the credentialId
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "set the credentialId");
            SignDataInput sigInput = new SignDataInput();
            // The id from the registration reply is recorded before the update, and the update's
            // message and request use the same id.
            appState.getDeviceData().setCredentialId(p7ReqContainer.getCredentialId());

            //update the account
            ResponseContainer accountUpdateContainer;
            String loa1 = "1";
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "update the account");

            // The same map is passed both to build the message that gets signed and to the update
            // request, so the signed content and the sent details come from one source.
            HashMap<String, String> details = new HashMap<String, String>();
            details.put("email", persDeetsCon.getEmail());
            details.put("birthDate", String.valueOf(persDeetsCon.getDob()));
            details.put("givenNames", persDeetsCon.getName1());
            details.put("familyName", persDeetsCon.getName2());
            details.put("levelOfAssurance", loa1);
            details.put("userAccountName", this.uan);

            String accountUpdateMessageToSign = null;

            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "PersonalDetailsTask message to sign");

            accountUpdateMessageToSign = sigInput.getAccountUpdateMessage(
                    appState.getDeviceId(),
                    appState.getDeviceToken(),
                    p7ReqContainer.getCredentialId(),
                    accountDevId,
                    details);

            // Signing uses the same password that created the credential and runs after the
            // credential has been added to the store.
            String signedData = appState.getKeystoreAccessor().getSignedData(accountUpdateMessageToSign, this.password);
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "PersonalDetailsTask signed message");
            //send the signed data to update the account
            accountUpdateContainer = reg.updateAccount(
                    appState.getDeviceId(),
                    appState.getDeviceToken(),
                    p7ReqContainer.getCredentialId(),
                    accountDevId,
                    signedData,
                    details);
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "PersonalDetailsTask update account req complete");
            // By now the credential is stored and its id recorded; a failed update is reported
            // with the server's raw response and the task fails.
            if (accountUpdateContainer.succeeded == false) {
                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "PersonalDetailsTask failed update account req");
                alerts.setServerReturnedAlert(appState, accountUpdateContainer.rawResponse);
                throw new FailedToCompleteRequestException("Failed to complete LOA account update: \n" + accountUpdateContainer.rawResponse);
            }
        } catch (ProxyAuthenticationRequiredException ex) {
            proxyAuthRequired = true;
            throw new FailedToCompleteRequestException("proxy auth required: " + ex);
        } catch (ABRUnhandledException | CannotReplaceCredentialException | CertificateChainException |
                CredentialFactoryException | EncodingException | IncorrectPasswordException |
                InvalidCredentialTypeException | InvalidP7CException | InvalidStateException |
                KeyStoreWriteException | MismatchedP7Exception | NoSuchAliasException |
                NullReferenceException | PasswordPolicyException | RenewalNotCalledException |
                SDKExpiredException | SignException | IOException | NoSuchAlgorithmException |
                NoSuchProviderException | OperatorCreationException e) {
            // One catch covers every keystore, certificate, crypto and I/O exception above,
            // including IncorrectPasswordException. All of them are logged at ERROR and shown
            // through the single keystore alert.
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, this.getClass(), "error, failed to register ", e);
            alerts.setKeystoreAlert(appState, e);
            throw new FailedToCompleteRequestException("keystore error: ", e);
        } catch (NotAvailableException e) {
            // NotAvailableException from any of the server calls (registration, download or
            // update) ends up here.
            alerts.setConnectivityAlert(appState);
            throw new FailedToCompleteRequestException("could not connect to service ", e);
        }
        return null;
    }

    public boolean getProxyAuthRequired() {
        return proxyAuthRequired;
    }
}
