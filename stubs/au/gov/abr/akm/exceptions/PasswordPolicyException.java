/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * Thrown when a password does not match the password policy.
 */
package au.gov.abr.akm.exceptions;

public class PasswordPolicyException extends Exception {

    public PasswordPolicyException(String message) {
        super(message);
    }

    public PasswordPolicyException(String message, Throwable cause) {
        super(message, cause);
    }
}
