/*
 * Wraps a credential key store. It loads the store from, and saves it to, the path given by the
 * application state, checks and changes its password, creates certificate requests, adds issued
 * credentials and signs data with the first credential. The constructor registers software details
 * and creates an empty store, which loadExistingStore replaces with the one read from disk; later
 * calls act on whichever store is current. Added credentials are persisted because
 * addCredentialToStore calls saveStore, but purgeKeystore makes no save.
 */
package torteRel;

import au.gov.abr.akm.credential.store.ABRCertificateRequest;
import au.gov.abr.akm.credential.store.ABRCredential;
import au.gov.abr.akm.credential.store.ABRKeyStore;
import au.gov.abr.akm.credential.store.ABRProperties;
import au.gov.abr.akm.exceptions.ABRUnhandledException;
import au.gov.abr.akm.exceptions.CannotReplaceCredentialException;
import au.gov.abr.akm.exceptions.CertificateChainException;
import au.gov.abr.akm.exceptions.CredentialFactoryException;
import au.gov.abr.akm.exceptions.EncodingException;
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
import au.gov.abr.akm.exceptions.RenewalNotCalledException;
import au.gov.abr.akm.exceptions.SDKExpiredException;
import au.gov.abr.akm.exceptions.SignException;
import au.gov.abr.akm.utilities.Base64;
import au.gov.abr.akm.utilities.LoggingUtilities;

import privemex.PrivemexState;

import fidsOps.containers.P10RequestContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class KeystoreAccessor
{
    /**
     * Starts as the empty store made by the constructor and is replaced by loadExistingStore.
     */
    ABRKeyStore store;

    public KeystoreAccessor() throws SDKExpiredException, NullReferenceException
    {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "KeystoreAccessor - creating store");

        // The software details are registered before the store is constructed.
        ABRProperties.setSoftwareInfo("ATO", "PriveMexJavaFxClient", "1.0", "1/2/2017");
        store = new ABRKeyStore();
    }

    public void saveStore(PrivemexState appState) throws FileNotFoundException, KeyStoreWriteException, IOException
    {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "KeystoreAccessor - saving store");
        // Overwrites the file at the keystore location with the current in-memory store.
        store.save(new FileOutputStream(new File(appState.getKeystoreLocation())));
    }

    public void loadExistingStore(PrivemexState appState) throws FileNotFoundException, KeyStoreLoadException, SDKExpiredException, NullReferenceException, IOException
    {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "KeystoreAccessor - loading existing store");
        // Replaces the current store, so anything held only in memory in the previous store is
        // lost unless it was saved first.
        store = new ABRKeyStore(new FileInputStream(new File(appState.getKeystoreLocation())));
    }

    public void changePassword(char[] curPassword, char[] newPassword) throws IncorrectPasswordException, PasswordPolicyException, KeyProtectionException, InvalidStateException
    {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "KeystoreAccessor - changing password on store");
        store.changePassword(curPassword, newPassword);
    }

    public boolean checkPasswordForPolicyCompliance(char[] password)
    {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "KeystoreAccessor - checking password policy compliance");
        return store.doesPasswordMatchPolicy(password);
    }

    public boolean isCorrectPassword(char[] password) throws InvalidStateException
    {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "KeystoreAccessor - checking is correct password");
        // An empty store has no credential to check against, so any password that meets the policy
        // is accepted; on first setup the chosen password only needs to be policy-compliant.
        if(store.count() > 0)
        {
            return store.isCorrectPassword(password);
        }
        else
        {
            LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "KeystoreAccessor - no credentials in the store, just check for password policy compliance");
            return checkPasswordForPolicyCompliance(password);
        }
    }

    public P10RequestContainer getP10Request(char[] password, String name1, String name2, String accountDeviceId, String deviceId) throws PasswordPolicyException, IncorrectPasswordException, InvalidStateException, IOException
    {
        // The store's salt goes into the request and is also kept in the container with the names,
        // request and request key.
        byte[] salt = store.getSalt();

        ABRCertificateRequest req = store.createUserRequest(name1, name2, accountDeviceId, deviceId, password, salt);
        // The request bytes are Base64-encoded for the container; the request key is stored as
        // returned, and addCredentialToStore later encodes it.
        P10RequestContainer cont = new P10RequestContainer(name1, name2, accountDeviceId, deviceId, salt, Base64.encodeToString(req.getRequest()).intern(), req.getRequestKey());
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "KeystoreAccessor - getP10Request: " + Base64.encodeToString(req.getRequest()));

        return cont;
    }

    /**
     * Deletes every credential from the in-memory store, does nothing for an empty store and only
     * logs when store is null.
     */
    public void purgeKeystore()
    {
        if(store != null)
        {
            if (store.count() > 0)
            {
                LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "purgeKeystore, store count is not zero: " + store.count());
                LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "deleting credentials.");
                List<ABRCredential> credList = store.getCredentials();
                for (ABRCredential cred : credList) {
                    store.delete(cred);
                }
            }
        }
        else
        {
            LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "store is null");
        }
    }

    public void addCredentialToStore(PrivemexState appState, P10RequestContainer cont, String deviceToken) throws CertificateChainException, InvalidP7CException, SDKExpiredException, NullReferenceException, CredentialFactoryException, InvalidCredentialTypeException, MismatchedP7Exception, ABRUnhandledException, IncorrectPasswordException, InvalidStateException, CannotReplaceCredentialException, FileNotFoundException, KeyStoreWriteException, IOException
    {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "KeystoreAccessor - addCredentialToStore");
        // The request key kept in the container by getP10Request is Base64-encoded before it is
        // stored.
        String pkey = Base64.encodeToString(cont.requestKey);

        // Adds the issued credential using the container's names, the device token and the current
        // time, and then writes the store to disk straight away.
        store.add("U", cont.name1, cont.name2, cont.abn, cont.getP7(), deviceToken, pkey, store.getSalt(), new Date(), cont.getFingerPrint());
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "KeystoreAccessor - saving the store");
        saveStore(appState);
    }

    public String getSignedData(String dataToSign, char[] password) throws NoSuchAliasException, IncorrectPasswordException, SignException, EncodingException, InvalidP7CException, CertificateChainException, ABRUnhandledException, RenewalNotCalledException
    {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "KeystoreAccessor - getSignedData");
        // An empty store raises NoSuchAliasException rather than returning a value.
        if(store.count() > 0)
        {
            LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "KeystoreAccessor - getSignedData, generating signature");
            // Only the first credential signs, so when several are stored the order from
            // getCredentials decides which one is used.
            ABRCredential credObj = store.getCredentials().get(0);

            credObj.isReadyForRenewal();
            byte[] signature = store.generateRawSignature(dataToSign, credObj.alias(), password);
            // The raw signature bytes are returned Base64-encoded.
            String sig = Base64.encodeToString(signature).intern();
            return sig;
        }
        else
        {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, getClass(), "KeystoreAccessor - getSignedData, no credentials in store");
            throw new NoSuchAliasException("No credential in the store", null);
        }
    }
}
