/*
 * STAND-IN for the device's keystore, not the real one. On a device, "AndroidKeyStore" holds keys
 * in secure hardware; on the JVM (Robolectric) there is none, and Offline's sealed storage cannot
 * work. This java.security.Provider, named "AndroidKeyStore", keeps its keys in memory: a KeyStore
 * (load, containsAlias, getEntry, deleteEntry) and an AES KeyGenerator that takes the
 * KeyGenParameterSpec that Offline.key() builds and stores the new key under its alias. Whatever
 * runs the app on the JVM installs it with install(); each Robolectric sandbox needs its own.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps AES keys in one static in-memory map shared by every Store and Generator of this class
 * loader, so the Generator's keys are what the Store reads and deletes, and they last only while
 * that class stays loaded.
 */
public final class AndroidKeyStoreStub extends Provider {
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStub() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the device keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Replaces any "AndroidKeyStore" of an earlier class loader with this one. */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStub());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] password) { }
        @Override public void engineStore(OutputStream out, char[] password) { }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            SecretKey k = KEYS.get(alias);
            return k == null ? null : new KeyStore.SecretKeyEntry(k);
        }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Always throws, unlike the Android keystore, which imports a secret key given with a
         * KeyProtection.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyGenerator");
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyGenerator");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("no certificates");
        }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom r)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
            if (r != null) random = r;
        }
        @Override protected void engineInit(SecureRandom r) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }
        @Override protected void engineInit(int keySize, SecureRandom r) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] b = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(b);
            // Here getEncoded exposes the key bytes, unlike a device keystore key, which returns
            // null; the spec's purposes, block modes and padding are stored nowhere and never
            // enforced.
            SecretKey k = new SecretKeySpec(b, "AES");
            KEYS.put(spec.getKeystoreAlias(), k);
            return k;
        }
    }
}
