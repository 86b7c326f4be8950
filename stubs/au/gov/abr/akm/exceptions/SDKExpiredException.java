/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * Thrown when the key manager has expired.
 */
package au.gov.abr.akm.exceptions;

public class SDKExpiredException extends Exception {

    public SDKExpiredException(String message) {
        super(message);
    }

    public SDKExpiredException(String message, Throwable cause) {
        super(message, cause);
    }
}
