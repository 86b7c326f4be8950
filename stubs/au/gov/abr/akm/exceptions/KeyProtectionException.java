/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * Thrown when a private key cannot be encrypted.
 */
package au.gov.abr.akm.exceptions;

public class KeyProtectionException extends Exception {

    public KeyProtectionException(String message) {
        super(message);
    }

    public KeyProtectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
