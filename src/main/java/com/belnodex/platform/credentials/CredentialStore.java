/*
 * Keeps login credentials in the default shared preferences, encrypted with an RSA key pair held
 * in the Android keystore under one alias. The constructor loads that entry or generates it, and
 * records in keyStoreReady whether this worked. saveCredentials and loadCredentials both branch on
 * that flag: encrypting and decrypting when it is set, passing strings through unchanged when it
 * is not. Extra data is stored under prefixed preference keys. putValue, getValue and removeValue
 * hand arbitrary objects to internal files through FsUtils.
 */
package com.belnodex.platform.credentials;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.security.KeyPairGeneratorSpec;
import android.text.TextUtils;
import android.util.Base64;

import com.belnodex.platform.errors.NetworkException;
import com.belnodex.platform.errors.RequestException;
import com.belnodex.platform.errors.StorageException;
import com.belnodex.platform.i.file.FsUtils;
import com.belnodex.platform.logging.Logger;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public class CredentialStore {

    private KeyStore keyStore;

    private Context context;

    /**
     * True only after the constructor obtained or created a usable entry. Any exception there
     * leaves it false, and credentials are then stored and returned as given.
     */
    private boolean keyStoreReady = false;

    /**
     * Null when construction failed. getPublicKey2 and getPrivateKey dereference it, and within
     * this class they are only called when keyStoreReady is true.
     */
    private KeyStore.PrivateKeyEntry keyEntry;

    private SharedPreferences preferences;

    public CredentialStore(Context context) {
        super();

        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The keystore must be loaded before it can be queried. AndroidKeyStore takes no input
            // stream, hence null.
            keyStore.load(null);
            keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("rcsplatform", null);
            // If any part of the entry is missing, the pair is regenerated under the same alias,
            // replacing what was there.
            if (keyEntry == null || keyEntry.getCertificate() == null || keyEntry.getCertificate().getPublicKey() == null || keyEntry.getPrivateKey() == null) {
                createKeyPair();
            }
            keyStoreReady = true;
        } catch (Exception e) {
            keyStoreReady = false;
            Logger.error("TAG_ERROR", e);
        }
    }

    /**
     * Generates the pair directly into AndroidKeyStore under the alias, valid for one year from
     * now, then reloads and re-reads the entry so keyEntry refers to the new key. Because the
     * method is public, a call replaces the key, and strings encrypted with the old key can no
     * longer be decrypted.
     */
    public void createKeyPair() throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, KeyStoreException, IOException, CertificateException, UnrecoverableEntryException {
        // Create a start and end time, for the validity range of the key pair that's about to be
        // generated.
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 1);

        // Initialize a KeyPair generator using the intended algorithm (RSA)
        // and the AndroidKeyStore.
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias("rcsplatform")
                .setSubject(new X500Principal("CN=rcsplatform"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime()).setEndDate(end.getTime())
                .build();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(spec);
        generator.generateKeyPair();

        // The entry read in the constructor may be null or refer to the replaced key, so it is
        // fetched again.
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("rcsplatform", null);
    }

    public PublicKey getPublicKey2() throws StorageException {
        return (RSAPublicKey) keyEntry.getCertificate().getPublicKey();
    }

    public PrivateKey getPrivateKey() throws StorageException {
        return keyEntry.getPrivateKey();
    }

    /**
     * Encodes the text in the given charset and encrypts it as one RSA block. The result is
     * returned as Base64 with flag 0, which wraps long lines. With PKCS#1 padding the input must
     * fit in the key size minus 11 bytes; longer input makes doFinal throw.
     */
    private String encryptValue(String plainText, PublicKey publicKey, String rsaTransformation, String charset) throws IOException, GeneralSecurityException {

        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        Cipher inputCipher = Cipher.getInstance(rsaTransformation);
        inputCipher.init(Cipher.ENCRYPT_MODE, publicKey, random);

        byte[] crypted = inputCipher.doFinal(plainText.getBytes(charset));
        String value = Base64.encodeToString(crypted, 0);

        return value;
    }

    /**
     * Reverses encryptValue. Malformed Base64 throws IllegalArgumentException, and a wrong key or
     * bad padding throws GeneralSecurityException; loadCredentials turns both into
     * StorageException.
     */
    private String decryptValue(String cipherText, PrivateKey privateKey, String rsaTransformation, String charset) throws IllegalArgumentException, IOException, GeneralSecurityException {

        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        Cipher output = Cipher.getInstance(rsaTransformation);
        output.init(Cipher.DECRYPT_MODE, privateKey, random);

        byte[] cipherBytes = Base64.decode(cipherText, 0);
        byte[] plainBytes = output.doFinal(cipherBytes);

        String value = new String(plainBytes, charset);

        return value;
    }

    /**
     * IO and crypto failures are logged and not rethrown. Nothing is written and the caller sees
     * no error. In the encrypting branch, a null username or password fails in getBytes.
     */
    public void saveCredentials(Credentials credentials) throws StorageException {
        String username, password;

        try {
            if (keyStoreReady) {
                username = encryptValue(credentials.getUsername(), getPublicKey2(), "RSA/ECB/PKCS1Padding", "UTF-8");
                password = encryptValue(credentials.getPassword(), getPublicKey2(), "RSA/ECB/PKCS1Padding", "UTF-8");
            } else {
                username = credentials.getUsername();
                password = credentials.getPassword();
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("storedCredentialsUsername", username);
            editor.putString("storedCredentialsPassword", password);
            // Both keys go out in one synchronous commit, so this method never leaves just one of
            // them written.
            editor.commit();


        } catch (IOException e) {
            Logger.error("TAG_ERROR", e);
        } catch (GeneralSecurityException e) {
            Logger.error("TAG_ERROR", e);
        }
    }

    /**
     * After the prefix, each key gets its first letter upper-cased, so "token" is stored as
     * storedCredentialsExtraDataToken. Entries with null values are skipped. An empty key makes
     * substring throw StringIndexOutOfBoundsException. Each entry is committed separately.
     */
    public void saveExtraData(Map<String, String> extraData) {
        Iterator it = extraData.entrySet().iterator();
        SharedPreferences.Editor editor = preferences.edit();

        while (it.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) it.next();
            if (mapEntry.getValue() != null) {
                editor.putString("storedCredentialsExtraData" + ((String) mapEntry.getKey()).substring(0, 1).toUpperCase() + ((String) mapEntry.getKey()).substring(1), (String) mapEntry.getValue());
                editor.commit();
            }
        }
    }

    /**
     * Stored as an internal file rather than a preference, so clearCredentials and clearExtraData
     * leave it in place; removeValue deletes it.
     */
    public void putValue(String name, Object value) throws RequestException {
        FsUtils.writeInternalObject(context, name, value);
    }

    public Object getValue(String name) throws NetworkException {
        return FsUtils.readInternalObject(context, name);
    }

    /**
     * True only when both keys exist. Empty strings count as present here, although
     * loadCredentials returns null for them when encryption is on.
     */
    public boolean hasCredentials() {
        String username = preferences.getString("storedCredentialsUsername", null);
        String password = preferences.getString("storedCredentialsPassword", null);

        if (username != null && password != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when either key is missing. When encryption is on, an empty value also gives
     * null. Decoding or decryption failures surface as StorageException.
     */
    public Credentials loadCredentials() throws StorageException {
        Credentials credentials = null;

        try {
            String username = preferences.getString("storedCredentialsUsername", null);
            String password = preferences.getString("storedCredentialsPassword", null);

            if (username != null && password != null) {
                credentials = new Credentials();
                if (keyStoreReady) {
                    if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                        username = decryptValue(username, getPrivateKey(), "RSA/ECB/PKCS1Padding", "UTF-8");
                        password = decryptValue(password, getPrivateKey(), "RSA/ECB/PKCS1Padding", "UTF-8");
                        if (username != null && password != null) {
                            credentials.setPassword(password);
                            credentials.setUsername(username);
                        } else {
                            credentials = null;
                        }
                    } else {
                        credentials = null;
                    }
                } else {
                    credentials.setPassword(password);
                    credentials.setUsername(username);
                }
            }
        } catch (IOException e) {
            Logger.error("TAG_ERROR", e);
            throw new StorageException(e);
        } catch (GeneralSecurityException e) {
            Logger.error("TAG_ERROR", e);
            throw new StorageException(e);
        } catch (IllegalArgumentException e) {
            Logger.error("TAG_ERROR", e);
            throw new StorageException(e);
        }
        return credentials;
    }

    /**
     * Applies the same key transform as saveExtraData, so "token" and "Token" read the same value.
     */
    public String getExtraData(String name) {
        return preferences.getString("storedCredentialsExtraData" + name.substring(0, 1).toUpperCase() + name.substring(1), null);
    }

    /**
     * Removes only the two credential keys, with one commit per removal; extra data and files are
     * kept.
     */
    public void clearCredentials() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("storedCredentialsUsername").commit();
        editor.remove("storedCredentialsPassword").commit();
    }

    /**
     * Removes every key in the default preferences except the two credential keys, compared
     * ignoring case. This clears the prefixed extra data and also any other value the app keeps in
     * those preferences.
     */
    public void clearExtraData() {
        Map<String, ?> map = preferences.getAll();
        if (map != null) {
            SharedPreferences.Editor editor = preferences.edit();
            for (String key : map.keySet()) {
                if (!"storedCredentialsUsername".equalsIgnoreCase(key) && !"storedCredentialsPassword".equalsIgnoreCase(key)) {
                    editor.remove(key);
                }
            }
            editor.commit();
        }
    }

    public void removeValue(String name) {
        FsUtils.deleteInternalFile(context, name);
    }
}
