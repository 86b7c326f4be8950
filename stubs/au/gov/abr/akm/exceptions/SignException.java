/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * Thrown when data cannot be signed.
 */
package au.gov.abr.akm.exceptions;

public class SignException extends Exception {

    public SignException(String message) {
        super(message);
    }

    public SignException(String message, Throwable cause) {
        super(message, cause);
    }
}
