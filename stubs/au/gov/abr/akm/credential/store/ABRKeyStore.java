/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * A key store of credentials: makes PKCS#10 requests with RSA keys, keeps the private keys
 * encrypted under a password (PBKDF2 + AES/GCM), adds the issued certificates, signs data,
 * and saves/loads itself as a Properties XML file.
 */
package au.gov.abr.akm.credential.store;

import au.gov.abr.akm.exceptions.CannotReplaceCredentialException;
import au.gov.abr.akm.exceptions.CertificateChainException;
import au.gov.abr.akm.exceptions.IncorrectPasswordException;
import au.gov.abr.akm.exceptions.InvalidCredentialTypeException;
import au.gov.abr.akm.exceptions.InvalidP7CException;
import au.gov.abr.akm.exceptions.InvalidStateException;
import au.gov.abr.akm.exceptions.KeyProtectionException;
import au.gov.abr.akm.exceptions.KeyStoreLoadException;
import au.gov.abr.akm.exceptions.KeyStoreWriteException;
import au.gov.abr.akm.exceptions.MismatchedP7Exception;
import au.gov.abr.akm.exceptions.NoSuchAliasException;
import au.gov.abr.akm.exceptions.NullReferenceException;
import au.gov.abr.akm.exceptions.PasswordPolicyException;
import au.gov.abr.akm.exceptions.SDKExpiredException;
import au.gov.abr.akm.exceptions.SignException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class ABRKeyStore {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] salt;
    private final List<ABRCredential> credentials = new ArrayList<>();
    private final Map<String, PublicKey> pending = new HashMap<>();

    public ABRKeyStore() throws SDKExpiredException, NullReferenceException {
        salt = new byte[16];
        RANDOM.nextBytes(salt);
    }

    public ABRKeyStore(InputStream in) throws KeyStoreLoadException, IOException {
        Properties p = new Properties();
        try {
            p.loadFromXML(in);
        } catch (InvalidPropertiesFormatException e) {
            throw new KeyStoreLoadException("Key store is not valid XML", e);
        }
        try {
            salt = decode(p.getProperty("salt"));
            int count = Integer.parseInt(p.getProperty("count"));
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < count; i++) {
                String prefix = "credential." + i + ".";
                byte[] der = decode(p.getProperty(prefix + "certificate"));
                X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
                credentials.add(new ABRCredential(p.getProperty(prefix + "alias"), cert,
                        decode(p.getProperty(prefix + "key")), p.getProperty(prefix + "fingerprint"),
                        decode(p.getProperty(prefix + "salt"))));
            }
        } catch (RuntimeException | CertificateException e) {
            throw new KeyStoreLoadException("Key store content is not valid", e);
        }
    }

    public void save(OutputStream out) throws KeyStoreWriteException, IOException {
        Properties p = new Properties();
        p.setProperty("salt", encode(salt));
        p.setProperty("count", Integer.toString(credentials.size()));
        try {
            for (int i = 0; i < credentials.size(); i++) {
                ABRCredential c = credentials.get(i);
                String prefix = "credential." + i + ".";
                p.setProperty(prefix + "alias", c.alias);
                p.setProperty(prefix + "certificate", encode(c.certificate.getEncoded()));
                p.setProperty(prefix + "key", encode(c.encryptedKey));
                p.setProperty(prefix + "salt", encode(c.salt));
                if (c.fingerprint != null) {
                    p.setProperty(prefix + "fingerprint", c.fingerprint);
                }
            }
        } catch (CertificateException e) {
            throw new KeyStoreWriteException("Cannot encode certificate", e);
        }
        try (out) {
            p.storeToXML(out, "fidsKeystore");
        }
    }

    public int count() {
        return credentials.size();
    }

    public List<ABRCredential> getCredentials() {
        return new ArrayList<>(credentials);
    }

    public void delete(ABRCredential cred) {
        credentials.remove(cred);
    }

    public byte[] getSalt() {
        return salt.clone();
    }

    public boolean doesPasswordMatchPolicy(char[] password) {
        if (password == null || password.length < 10) {
            return false;
        }
        boolean upper = false;
        boolean lower = false;
        boolean other = false;
        for (char ch : password) {
            if (Character.isUpperCase(ch)) {
                upper = true;
            } else if (Character.isLowerCase(ch)) {
                lower = true;
            } else if (!Character.isLetter(ch)) {
                other = true;
            }
        }
        return upper && lower && other;
    }

    public ABRCertificateRequest createUserRequest(String name1, String name2, String abn, String personId,
            char[] password, byte[] salt)
            throws PasswordPolicyException, IncorrectPasswordException, InvalidStateException, IOException {
        if (!doesPasswordMatchPolicy(password)) {
            throw new PasswordPolicyException("Password does not match the password policy");
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, RANDOM);
            KeyPair pair = generator.generateKeyPair();
            X500Name subject = new X500Name("CN=" + name1 + " " + name2 + ", OU=" + abn + ", SERIALNUMBER=" + personId);
            byte[] request = new JcaPKCS10CertificationRequestBuilder(subject, pair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()))
                    .getEncoded();
            byte[] key = encrypt(pair.getPrivate().getEncoded(), password, salt);
            pending.put(encode(key), pair.getPublic());
            return new ABRCertificateRequest(request, key);
        } catch (GeneralSecurityException | OperatorCreationException | IllegalArgumentException e) {
            throw new InvalidStateException("Cannot create certificate request", e);
        }
    }

    public void add(String type, String name1, String name2, String abn, String p7Base64, String deviceToken,
            String encryptedKeyBase64, byte[] salt, Date date, String fingerprint)
            throws CertificateChainException, InvalidP7CException, InvalidCredentialTypeException,
            MismatchedP7Exception, CannotReplaceCredentialException {
        if (!"U".equals(type)) {
            throw new InvalidCredentialTypeException("Unsupported credential type: " + type);
        }
        Collection<? extends Certificate> certs;
        try {
            byte[] p7 = Base64.getMimeDecoder().decode(p7Base64);
            certs = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(p7));
        } catch (CertificateException | RuntimeException e) {
            throw new InvalidP7CException("Cannot read PKCS#7", e);
        }
        if (certs.isEmpty()) {
            throw new CertificateChainException("PKCS#7 holds no certificate");
        }
        X509Certificate cert = (X509Certificate) certs.iterator().next();
        PublicKey requestKey = pending.get(encryptedKeyBase64);
        if (requestKey == null || !Arrays.equals(requestKey.getEncoded(), cert.getPublicKey().getEncoded())) {
            throw new MismatchedP7Exception("Certificate does not match a pending request");
        }
        pending.remove(encryptedKeyBase64);
        credentials.add(new ABRCredential(cert.getSerialNumber().toString(16), cert,
                decode(encryptedKeyBase64), fingerprint, salt));
    }

    public boolean isCorrectPassword(char[] password) throws InvalidStateException {
        if (credentials.isEmpty()) {
            throw new InvalidStateException("No credentials in the store");
        }
        try {
            decryptKey(credentials.get(0), password);
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    public void changePassword(char[] current, char[] newPassword)
            throws IncorrectPasswordException, PasswordPolicyException, KeyProtectionException, InvalidStateException {
        if (credentials.isEmpty()) {
            throw new InvalidStateException("No credentials in the store");
        }
        List<PrivateKey> keys = new ArrayList<>();
        for (ABRCredential c : credentials) {
            try {
                keys.add(decryptKey(c, current));
            } catch (GeneralSecurityException e) {
                throw new IncorrectPasswordException("Incorrect password", e);
            }
        }
        if (!doesPasswordMatchPolicy(newPassword)) {
            throw new PasswordPolicyException("Password does not match the password policy");
        }
        List<byte[]> blobs = new ArrayList<>();
        try {
            for (PrivateKey key : keys) {
                blobs.add(encrypt(key.getEncoded(), newPassword, salt));
            }
        } catch (GeneralSecurityException e) {
            throw new KeyProtectionException("Cannot encrypt private key", e);
        }
        for (int i = 0; i < credentials.size(); i++) {
            credentials.get(i).encryptedKey = blobs.get(i);
            credentials.get(i).salt = salt.clone();
        }
    }

    public byte[] generateRawSignature(String data, String alias, char[] password)
            throws NoSuchAliasException, IncorrectPasswordException, SignException {
        ABRCredential cred = null;
        for (ABRCredential c : credentials) {
            if (c.alias.equals(alias)) {
                cred = c;
            }
        }
        if (cred == null) {
            throw new NoSuchAliasException("No credential with alias " + alias);
        }
        PrivateKey key;
        try {
            key = decryptKey(cred, password);
        } catch (GeneralSecurityException e) {
            throw new IncorrectPasswordException("Incorrect password", e);
        }
        try {
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(key);
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return signer.sign();
        } catch (GeneralSecurityException e) {
            throw new SignException("Cannot sign data", e);
        }
    }

    private static SecretKeySpec deriveKey(char[] password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password, salt, 65536, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        spec.clearPassword();
        return new SecretKeySpec(key, "AES");
    }

    private static byte[] encrypt(byte[] plain, char[] password, byte[] salt) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain);
        byte[] blob = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, blob, iv.length, sealed.length);
        return blob;
    }

    private static PrivateKey decryptKey(ABRCredential cred, char[] password) throws GeneralSecurityException {
        byte[] blob = cred.encryptedKey;
        if (password == null || blob.length <= 12) {
            throw new GeneralSecurityException("Cannot decrypt private key");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, cred.salt), new GCMParameterSpec(128, blob, 0, 12));
        byte[] pkcs8 = cipher.doFinal(blob, 12, blob.length - 12);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }

    private static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
