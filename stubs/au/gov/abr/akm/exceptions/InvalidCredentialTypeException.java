/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * Thrown for a credential type other than the supported one.
 */
package au.gov.abr.akm.exceptions;

public class InvalidCredentialTypeException extends Exception {

    public InvalidCredentialTypeException(String message) {
        super(message);
    }

    public InvalidCredentialTypeException(String message, Throwable cause) {
        super(message, cause);
    }
}
