/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * Thrown when a PKCS#7 certificate bundle cannot be parsed.
 */
package au.gov.abr.akm.exceptions;

public class InvalidP7CException extends Exception {

    public InvalidP7CException(String message) {
        super(message);
    }

    public InvalidP7CException(String message, Throwable cause) {
        super(message, cause);
    }
}
