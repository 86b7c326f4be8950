/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * Thrown when a credential due for renewal has not been renewed.
 */
package au.gov.abr.akm.exceptions;

public class RenewalNotCalledException extends Exception {

    public RenewalNotCalledException(String message) {
        super(message);
    }

    public RenewalNotCalledException(String message, Throwable cause) {
        super(message, cause);
    }
}
