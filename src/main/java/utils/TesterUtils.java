/*
 * Fetches the account's recovery code from the server for testing. It builds the account-details
 * message from the device and credential IDs held in the app state, signs it with the keystore
 * using the cached password, and sends it through RegistrationRequests. It then reads recoveryCode
 * from the JSON response, or returns fixed text when no cached password is live.
 */
package utils;

import au.gov.abr.akm.exceptions.ABRUnhandledException;
import au.gov.abr.akm.exceptions.CertificateChainException;
import au.gov.abr.akm.exceptions.EncodingException;
import au.gov.abr.akm.exceptions.IncorrectPasswordException;
import au.gov.abr.akm.exceptions.InvalidP7CException;
import au.gov.abr.akm.exceptions.NoSuchAliasException;
import au.gov.abr.akm.exceptions.RenewalNotCalledException;
import au.gov.abr.akm.exceptions.SignException;

import privemex.PrivemexState;

import fidsOps.containers.ResponseContainer;
import fidsOps.exceptions.NotAvailableException;
import fidsOps.exceptions.ProxyAuthenticationRequiredException;
import fidsOps.utils.SignDataInput;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;

import requests.RegistrationRequests;

public class TesterUtils {

    public static String getRecoveryCode(PrivemexState appState) throws NoSuchAliasException, IncorrectPasswordException, SignException, InvalidP7CException, EncodingException, CertificateChainException, ABRUnhandledException, RenewalNotCalledException, NotAvailableException, ProxyAuthenticationRequiredException {
        SignDataInput sigInput = new SignDataInput();
        // The numeric IDs are sent as decimal strings, so a device ID of 42 becomes "42".
        String accountDetailsMessageToSign = sigInput.getAccountDetailsMessage(Integer.toString(appState.getDeviceId()), appState.getDeviceToken(), Integer.toString(appState.getCredentialId()), Integer.toString(appState.getAccountDeviceId()));
        RegistrationRequests reg = new RegistrationRequests(appState);
        // When no password cache exists or it has expired, no request is sent and a fixed message
        // string is returned in place of a code.
        if (appState.getPasswordCacheTask() != null && !appState.getPasswordCacheTask().isExpired()) {
            ResponseContainer resCon = reg.getAccountDetails(appState.getCredentialId(), appState.getAccountDeviceId(), appState.getKeystoreAccessor().getSignedData(accountDetailsMessageToSign, appState.getPasswordCacheTask().getPasswordCache()), appState.getDeviceId(), appState.getDeviceToken());
            JsonObject json = Json.createReader(new StringReader(resCon.rawResponse)).readObject();
            // JsonObject.getString throws if recoveryCode is missing or not a string, and that
            // exception reaches the caller.
            String recoveryCode = json.getString("recoveryCode");
            return recoveryCode;
        } else {
            return "The password cache has expired";
        }

    }

}
