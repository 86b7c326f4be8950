/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * Thrown when data cannot be encoded.
 */
package au.gov.abr.akm.exceptions;

public class EncodingException extends Exception {

    public EncodingException(String message) {
        super(message);
    }

    public EncodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
