/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * Thrown for an error the key manager does not otherwise handle.
 */
package au.gov.abr.akm.exceptions;

public class ABRUnhandledException extends Exception {

    public ABRUnhandledException(String message) {
        super(message);
    }

    public ABRUnhandledException(String message, Throwable cause) {
        super(message, cause);
    }
}
