/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * Thrown when the key store is not in a state that allows the operation.
 */
package au.gov.abr.akm.exceptions;

public class InvalidStateException extends Exception {

    public InvalidStateException(String message) {
        super(message);
    }

    public InvalidStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
