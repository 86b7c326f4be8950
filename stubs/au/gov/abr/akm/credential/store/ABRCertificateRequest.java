/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * Holds a PKCS#10 certificate request and its password-encrypted private key.
 */
package au.gov.abr.akm.credential.store;

public class ABRCertificateRequest {

    private final byte[] request;
    private final byte[] requestKey;

    ABRCertificateRequest(byte[] request, byte[] requestKey) {
        this.request = request;
        this.requestKey = requestKey;
    }

    public byte[] getRequest() {
        return request;
    }

    public byte[] getRequestKey() {
        return requestKey;
    }
}
