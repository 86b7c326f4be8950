/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * Thrown when a credential cannot be replaced in the key store.
 */
package au.gov.abr.akm.exceptions;

public class CannotReplaceCredentialException extends Exception {

    public CannotReplaceCredentialException(String message) {
        super(message);
    }

    public CannotReplaceCredentialException(String message, Throwable cause) {
        super(message, cause);
    }
}
