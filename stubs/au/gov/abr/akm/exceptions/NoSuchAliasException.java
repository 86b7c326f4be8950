/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * Thrown when no credential has the given alias.
 */
package au.gov.abr.akm.exceptions;

public class NoSuchAliasException extends Exception {

    public NoSuchAliasException(String message) {
        super(message);
    }

    public NoSuchAliasException(String message, Throwable cause) {
        super(message, cause);
    }
}
