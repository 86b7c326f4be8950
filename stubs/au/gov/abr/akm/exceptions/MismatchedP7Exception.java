/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * Thrown when a certificate does not match a pending certificate request.
 */
package au.gov.abr.akm.exceptions;

public class MismatchedP7Exception extends Exception {

    public MismatchedP7Exception(String message) {
        super(message);
    }

    public MismatchedP7Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
