/*
 * Keeps secrets as password-based secret-key entries in a JCEKS keystore file, with the store
 * password kept in a separate plain file. The full store password is that file's contents plus a
 * suffix: the Base64 of a SHA-256 digest of a fixed string. createKeyStore writes both files once.
 * put and get load the keystore, then write or read an entry. Each load and entry read first tries
 * the suffixed password, then retries with the bare file contents, so keystores saved under the
 * unsuffixed password still open.
 */
package com.alrivo.security;

import com.alrivo.runtime.Server;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Random;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KeyStoreImpl {
    private static final String KEY_STORE_TYPE = "JCEKS";
    /**
     * Keystore file path; it is also the output path for every store.
     */
    private String pathToJKSFile;
    /**
     * File holding the bare store password; getPasswordForJKS and getOldPasswordForJKS read it on
     * each call.
     */
    private String pathToPasswordFile;

    private static final Logger logger = LogManager.getLogger(KeyStoreImpl.class);

    public KeyStoreImpl(String pathToJKSFile, String pathToPasswordFile) {
        this.pathToJKSFile = pathToJKSFile;
        this.pathToPasswordFile = pathToPasswordFile;
    }

    /**
     * Throws unless both files exist. Load failures other than the wrong-password case are only
     * logged, so the returned keystore may not be loaded.
     */
    private KeyStore loadKeyStore() throws Exception {
        if (keyStoreExists()) {
            KeyStore ks = null;
            try {
                ks = KeyStore.getInstance(KEY_STORE_TYPE);
            } catch (KeyStoreException e) {
                logger.error(e);
            }

            try (FileInputStream fis = new FileInputStream(pathToJKSFile)) {
                ks.load(fis, getPasswordForJKS().toCharArray());
            } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
                // Fall back to the password without the additional suffix
                if ("Keystore was tampered with, or password was incorrect".equals(e.getMessage())) {
                    // A fresh stream is opened because the first attempt has already consumed the
                    // previous one.
                    try (FileInputStream fis = new FileInputStream(pathToJKSFile)) {
                        ks.load(fis, getOldPasswordForJKS().toCharArray());
                    } catch (IOException ioe) {
                        logger.error(ioe);
                    }
                } else {
                    logger.error(e);
                }
            }
            return ks;
        } else {
            throw new Exception("KeyStore does not exist at the path : " + pathToJKSFile);
        }
    }

    // Intentionally not throwing out exception when File for keystore already exist
    public void createKeyStore(String password) throws Exception {
        // The keystore is protected with the suffixed password, while the password file below gets
        // only the bare one. getPasswordForJKS rebuilds the same suffixed value when it reads the
        // file back.
        StringBuilder sb = new StringBuilder();
        sb.append(password).append(getAdditionalPassword());

        // We are not creating the keystore file, when already available in the path
        if (keyStoreExists()) {
            logger.warn("There is a keystore file already created in the path : " + pathToJKSFile);
            // The early return needs both files to exist. If only one is present, both are written
            // again.
            return;
        }

        try {
            writePasswordForKeyStoreToFile(pathToPasswordFile, password);
        } catch (IOException e) {
            logger.error(e);
        }

        try {
            KeyStore ks = KeyStore.getInstance(KEY_STORE_TYPE);
            // Loading from a null stream gives an empty keystore, which is then saved at once so
            // the file exists for later loads.
            ks.load(null, sb.toString().toCharArray());

            try (FileOutputStream fos = new FileOutputStream(pathToJKSFile)) {
                ks.store(fos, sb.toString().toCharArray());
            }
        } catch (IOException | KeyStoreException | CertificateException | NoSuchAlgorithmException e) {
            logger.error(e);
        }
    }

    /**
     * If only one of the two files exists, the result is false. loadKeyStore then throws, and
     * createKeyStore overwrites both.
     */
    public boolean keyStoreExists() {
        return Files.exists(Paths.get(pathToJKSFile)) && Files.exists(Paths.get(pathToPasswordFile));
    }

    /**
     * Synchronized so concurrent puts don't interleave the load, modify and rewrite of the same
     * file. The file is always saved under the suffixed password, so a keystore opened with the
     * bare password is upgraded here.
     */
    public synchronized void put(String entry, String entryPassword) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBE");

        // Wrapping the value as a PBE key lets get recover the original characters through
        // getKeySpec.
        SecretKey generatedSecret = factory.generateSecret(new PBEKeySpec(entryPassword.toCharArray()));

        KeyStore ks = loadKeyStore();

        KeyStore.PasswordProtection keyStorePP = new KeyStore.PasswordProtection(getPasswordForJKS().toCharArray());
        ks.setEntry(entry, new KeyStore.SecretKeyEntry(generatedSecret), keyStorePP);

        try (FileOutputStream fos = new FileOutputStream(pathToJKSFile)) {
            ks.store(fos, getPasswordForJKS().toCharArray());
        }
    }

    /**
     * Returns the stored value, or null if the alias is absent or both entry passwords fail. It
     * ends the process when the password file or keystore can't be read.
     */
    public String get(String entry) {
        String password = null;
        try {
            password = getPasswordForJKS();
        } catch (IOException e) {
            Server.printf("Make sure TaldadexKeyStore files are created\n");
            logger.error("Unable to get password for KeyStore file...cant continue forward");
            System.exit(-1);
        }
        KeyStore ks = null;
        try {
            ks = loadKeyStore();
        } catch (Exception e) {
            logger.error("Unable to load keystore. Create keystore and continue");
            System.exit(-1);
        }
        try (FileInputStream fIn = new FileInputStream(pathToJKSFile)) {
            // Loads the keystore a second time from the file with the same suffixed-then-bare
            // fallback. Any load failure here exits.
            ks.load(fIn, password.toCharArray());
        } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
            if ("Keystore was tampered with, or password was incorrect".equals(e.getMessage())) {
                try (FileInputStream oldFIn = new FileInputStream(pathToJKSFile)) {
                    ks.load(oldFIn, getOldPasswordForJKS().toCharArray());
                } catch (IOException | NoSuchAlgorithmException | CertificateException ioe) {
                    logger.error("Keystore file unavailable");
                    logger.error(ioe);
                    System.exit(-1);
                }
            } else {
                logger.error("Keystore file unavailable");
                logger.error(e);
                System.exit(-1);
            }
        }

        SecretKeyFactory factory = null;
        try {
            factory = SecretKeyFactory.getInstance("PBE");
        } catch (NoSuchAlgorithmException e) {
            logger.error(e);
        }

        KeyStore.PasswordProtection keyStorePP = null;
        KeyStore.SecretKeyEntry ske = null;
        try {
            keyStorePP = new KeyStore.PasswordProtection(password.toCharArray());
            // Entries saved under the bare password fail with messages containing either fragment
            // below. Only those cases are retried with the bare file contents.
            ske = (KeyStore.SecretKeyEntry) ks.getEntry(entry, keyStorePP);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            if (e.getMessage().contains("invalid stream header") || e.getMessage().contains("Given final block " +
                    "not properly padded")) {
                try {
                    keyStorePP = new KeyStore.PasswordProtection(getOldPasswordForJKS().toCharArray());
                    ske = (KeyStore.SecretKeyEntry) ks.getEntry(entry, keyStorePP);
                } catch (IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException ee) {
                    logReCreateKeyStoreMessage();
                    logger.error(ee);
                }
            } else {
                logReCreateKeyStoreMessage();
                logger.error(e);
            }
        }

        // getEntry returns null for an unknown alias, and the failed retries above also leave ske
        // null.
        if (ske == null) {
            return null;
        }

        PBEKeySpec keySpec = null;
        try {
            // The PBE factory turns the stored secret key back into a PBEKeySpec, whose password
            // is the exact char array passed to put.
            keySpec = (PBEKeySpec) factory.getKeySpec(ske.getSecretKey(), PBEKeySpec.class);
        } catch (InvalidKeySpecException e) {
            logger.error(e);
        }
        char[] passwordChars = keySpec.getPassword();

        return new String(passwordChars);
    }

    /**
     * Writes the password without a newline, so reading the file back yields exactly this string.
     * An added line break would change the derived store password.
     */
    private void writePasswordForKeyStoreToFile(String path, String password) throws IOException {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(path))) {
            writer.write(password);
        }
    }

    public String getPasswordForJKS() throws IOException {
        StringBuilder sb = new StringBuilder();
        // The whole file is used verbatim, including any trailing whitespace added by hand edits.
        String data = new String(Files.readAllBytes(Paths.get(pathToPasswordFile)), StandardCharsets.UTF_8);
        sb.append(data).append(getAdditionalPassword());
        return sb.toString();
    }

    private String getOldPasswordForJKS() throws IOException {
        return new String(Files.readAllBytes(Paths.get(pathToPasswordFile)), StandardCharsets.UTF_8);
    }

    /**
     * The digest input is constant, so every call returns the same suffix. A 32-byte SHA-256 hash
     * encodes to 44 Base64 characters, ending in one '=' pad.
     */
    private String getAdditionalPassword() {
        String text = "ADDITIONAL_PASSWORD_PLACEHOLDER";
        String data = "";
        try {
            MessageDigest digest;
            digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            data = Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException nae) {
            logger.error(nae.getLocalizedMessage());
        }
        return data;
    }

    private String getNextPassword() {
        return PasswordHelper.hash(PasswordHelper.generateRandomPassword(new Random().nextInt(10) + 9));
    }

    /**
     * Logged when an entry can't be read with either password, pointing to the scripts that
     * rebuild the keystore.
     */
    private void logReCreateKeyStoreMessage() {
        logger.error("There's an issue with your keystore.");
        logger.error("Agent: please re-create it using aksConfig script in the bin folder.");
        logger.error("Server: please re-create it using sksConfig script in the bin folder.");
    }
}
