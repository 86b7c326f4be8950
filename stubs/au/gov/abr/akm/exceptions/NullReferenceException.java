/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * Thrown when a required value is missing.
 */
package au.gov.abr.akm.exceptions;

public class NullReferenceException extends Exception {

    public NullReferenceException(String message) {
        super(message);
    }

    public NullReferenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
