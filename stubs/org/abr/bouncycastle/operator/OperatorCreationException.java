/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * Thrown when a cryptographic operator cannot be created.
 */
package org.abr.bouncycastle.operator;

public class OperatorCreationException extends Exception {

    public OperatorCreationException(String message) {
        super(message);
    }

    public OperatorCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
