/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * Encodes bytes as standard base64 text.
 */
package au.gov.abr.akm.utilities;

public class Base64 {

    public static String encodeToString(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
