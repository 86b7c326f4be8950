/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * Thrown when a PKCS#7 holds no usable certificate chain.
 */
package au.gov.abr.akm.exceptions;

public class CertificateChainException extends Exception {

    public CertificateChainException(String message) {
        super(message);
    }

    public CertificateChainException(String message, Throwable cause) {
        super(message, cause);
    }
}
