package fidsOps.utils;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * Builds the messages that the client signs and FIDS checks, one format per
 * signed call. The parts are joined with '|'; the details of an account update
 * are written in key order so both sides build the same text.
 */
public class SignDataInput {

    public String getAccountDetailsMessage(String deviceId, String deviceToken, String credentialId, String accountDeviceId) {
        return join("accountDetails", deviceId, deviceToken, credentialId, accountDeviceId);
    }

    public String getAccountUpdateMessage(int deviceId, String deviceToken, int credentialId, int accountDeviceId, HashMap<String, String> details) {
        return join("accountUpdate", Integer.toString(deviceId), deviceToken, Integer.toString(credentialId),
                Integer.toString(accountDeviceId), new TreeMap<>(details).toString());
    }

    public String getAccountUANMessage(String uan, String credentialId, String deviceId, String deviceToken) {
        return join("userName", uan, credentialId, deviceId, deviceToken);
    }

    public String getLoginMessage(String refCode, String credentialId, String deviceId, String deviceToken, String status) {
        return join("login", refCode, credentialId, deviceId, deviceToken, status);
    }

    private String join(String... parts) {
        return String.join("|", parts);
    }
}
