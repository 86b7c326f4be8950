/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * Thrown when a key store cannot be written.
 */
package au.gov.abr.akm.exceptions;

public class KeyStoreWriteException extends Exception {

    public KeyStoreWriteException(String message) {
        super(message);
    }

    public KeyStoreWriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
