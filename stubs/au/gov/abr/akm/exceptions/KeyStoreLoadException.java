/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * Thrown when a saved key store cannot be read.
 */
package au.gov.abr.akm.exceptions;

public class KeyStoreLoadException extends Exception {

    public KeyStoreLoadException(String message) {
        super(message);
    }

    public KeyStoreLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
