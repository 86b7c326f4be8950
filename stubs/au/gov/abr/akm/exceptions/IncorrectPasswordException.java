/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * Thrown when a password does not decrypt a private key.
 */
package au.gov.abr.akm.exceptions;

public class IncorrectPasswordException extends Exception {

    public IncorrectPasswordException(String message) {
        super(message);
    }

    public IncorrectPasswordException(String message, Throwable cause) {
        super(message, cause);
    }
}
