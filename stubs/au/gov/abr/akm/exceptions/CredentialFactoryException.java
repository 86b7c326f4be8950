/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * Thrown when a credential cannot be built.
 */
package au.gov.abr.akm.exceptions;

public class CredentialFactoryException extends Exception {

    public CredentialFactoryException(String message) {
        super(message);
    }

    public CredentialFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
