package fidsOps.utils;

import java.security.SecureRandom;
import java.util.Base64;

public class RandomIDGenerator {

    private final SecureRandom random = new SecureRandom();

    /**
     * a new random token that identifies this device to FIDS
     */
    public String getDeviceToken() {
        byte[] token = new byte[32];
        random.nextBytes(token);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(token);
    }
}
