/*
 * Approves one pending authentication request by signing a message through the keystore and
 * sending it to the server. The login message is built from the reference code, credential id,
 * device id, device token and the outcome "success". It is signed with the supplied password, and
 * completeAuthReq then sends the signature together with the request's array. Each failure class
 * gets its own alert on the app state (keystore, incorrect password, connectivity or the server's
 * raw reply) and is rethrown as FailedToCompleteRequestException. Proxy authentication only sets
 * the flag.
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

import fidsOps.FidsServiceRequests;
import fidsOps.containers.AuthReqContainer;
import fidsOps.containers.CompleteAuthReqContainer;
import fidsOps.exceptions.FailedToCompleteRequestException;
import fidsOps.exceptions.NotAvailableException;
import fidsOps.exceptions.ProxyAuthenticationRequiredException;
import fidsOps.utils.SignDataInput;

import javafx.concurrent.Task;

import utils.Alerts;

public class LoginTask extends Task {

    boolean proxyAuthRequired = false;
    private PrivemexState appState;
    private String referenceCode;
    private int accountDeviceId;
    private int credentialId;
    /**
     * Used only to unlock the keystore when signing the login message.
     */
    private char[] password;
    private AuthReqContainer request;

    public LoginTask(PrivemexState as, int credentialId, String referenceCode, int accountDeviceId, char[] password, AuthReqContainer request) {
        this.appState = as;
        this.referenceCode = referenceCode;
        this.accountDeviceId = accountDeviceId;
        this.credentialId = credentialId;
        this.password = password;
        this.request = request;
    }

    @Override
    public Void call() throws InterruptedException, FailedToCompleteRequestException {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "LoginTask call");
        Alerts alerts = new Alerts();
        FidsServiceRequests reqs = new FidsServiceRequests(appState.getIgnoreSslScurity());
        try {
            SignDataInput sigInput = new SignDataInput();
            // The outcome string "success" is part of the signed text, so it is covered by the
            // signature sent to the server. The ids are passed as decimal strings here but as ints
            // to completeAuthReq.
            String data = sigInput.getLoginMessage(this.referenceCode,
                    Integer.toString(this.credentialId),
                    Integer.toString(appState.getDeviceId()),
                    appState.getDeviceToken(),
                    "success");
            // Signing happens before any network call, so a wrong password or a keystore problem
            // fails the task without contacting the server.
            String signedData = appState.getKeystoreAccessor().getSignedData(data, this.password);
            // The inner try catches only proxy authentication, leaving NotAvailableException to
            // the outer catch and its connectivity alert.
            try {
                CompleteAuthReqContainer response = reqs.completeAuthReq(appState.getServerAddress(),
                        referenceCode,
                        accountDeviceId,
                        credentialId,
                        signedData,
                        request.array,
                        appState.getDeviceId(),
                        appState.getDeviceToken());
                LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "LoginTask do auth req complete");
                // A rejected completion shows the server's raw response before the task fails.
                if (response.succeeded == false) {
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "LoginTask do auth req failed");
                    alerts.setServerReturnedAlert(appState, response.rawResponse);
                    throw new FailedToCompleteRequestException("failed to complete, server response was not success");
                }
            } catch (ProxyAuthenticationRequiredException ex) {
                proxyAuthRequired = true;
                throw new FailedToCompleteRequestException("proxy auth required: " + ex);
            }
        } catch (ABRUnhandledException | CertificateChainException | EncodingException | InvalidP7CException | NoSuchAliasException | RenewalNotCalledException | SignException e) {
            LoggingUtilities.log(LoggingUtilities.Level.INFO, this.getClass(), "keystore error: " + e.toString(), e);
            alerts.setKeystoreAlert(appState, e);
            throw new FailedToCompleteRequestException("failed to complete: " + e);
        } catch (IncorrectPasswordException e) {
            alerts.setIncorrectPasswordAlert(appState);
            throw new FailedToCompleteRequestException("failed to complete: " + e);
        } catch (NotAvailableException e) {
            alerts.setConnectivityAlert(appState);
            throw new FailedToCompleteRequestException("failed to complete: " + e);
        }
        return null;
    }

    public boolean getProxyAuthRequired() {
        return proxyAuthRequired;
    }
}
