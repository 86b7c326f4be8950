/*
 * Gives the credential id and transaction number from the answer to a certificate request
 * registration.
 */
package fidsOps.containers;

public class RegisterCredentialCertRequestContainer extends ResponseContainer {

    public RegisterCredentialCertRequestContainer(boolean succeeded, String rawResponse) {
        super(succeeded, rawResponse);
    }

    /**
     * Parses the body on every call and ignores succeeded, so a body without this key throws.
     */
    public int getCredentialId() {
        return json().getInt("credentialId");
    }

    public String getTransactionNumber() {
        return json().getString("transactionNumber");
    }
}
