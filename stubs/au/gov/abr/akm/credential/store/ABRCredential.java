/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * One credential of the key store: a certificate and its password-encrypted private key.
 */
package au.gov.abr.akm.credential.store;

import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;

public class ABRCredential {

    final String alias;
    final X509Certificate certificate;
    final String fingerprint;
    byte[] encryptedKey;
    byte[] salt;

    ABRCredential(String alias, X509Certificate certificate, byte[] encryptedKey, String fingerprint, byte[] salt) {
        this.alias = alias;
        this.certificate = certificate;
        this.encryptedKey = encryptedKey;
        this.fingerprint = fingerprint;
        this.salt = salt;
    }

    public String alias() {
        return alias;
    }

    public boolean isReadyForRenewal() {
        Instant renewFrom = certificate.getNotAfter().toInstant().minus(Duration.ofDays(30));
        return !Instant.now().isBefore(renewFrom);
    }
}
