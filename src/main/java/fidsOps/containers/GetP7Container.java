/*
 * Reads the issued PKCS#7 and its fingerprint from the body of a certificate retrieval call.
 */
package fidsOps.containers;

public class GetP7Container extends ResponseContainer {

    // base64 of the certs-only PKCS#7 holding the issued certificate
    public String PKCS_7;
    private String fingerPrint;

    public GetP7Container(boolean succeeded, String rawResponse) {
        super(succeeded, rawResponse);
        // Both fields stay null unless the call succeeded, because a failed body is never read.
        if (succeeded) {
            PKCS_7 = json().getString("pkcs7");
            fingerPrint = json().getString("fingerprint");
        }
    }

    public String getFingerPrint() {
        return fingerPrint;
    }
}
