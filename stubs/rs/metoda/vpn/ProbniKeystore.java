package rs.metoda.vpn;

import java.io.InputStream;
import java.io.OutputStream;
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
 * Stand-in for the phone's Android Keystore (no such provider under Robolectric): a provider
 * named "AndroidKeyStore" with a KeyStore and an AES KeyGenerator that takes KeyGenParameterSpec.
 * Keys live in memory only.
 */
public final class ProbniKeystore extends Provider {

    private static final Map<String, SecretKey> KLJUCEVI = new ConcurrentHashMap<>();

    public ProbniKeystore() {
        super("AndroidKeyStore", "1.0", "stand-in za Android Keystore");
        put("KeyStore.AndroidKeyStore", Skladiste.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static void ugradi() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new ProbniKeystore());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private int bita;

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("potreban je KeyGenParameterSpec");
        }

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            // KeyGenParameterSpec se čita refleksijom: Robolectric ga učitava svojim class loader-om
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                bita = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("potreban je KeyGenParameterSpec");
        }

        /**
         * Keys here are plain SecretKeySpec objects holding their raw bytes, and only the alias
         * and size are read from the spec, so purposes, modes and authentication settings are
         * ignored; real Android Keystore keys return null from getEncoded and enforce those
         * settings.
         */
        @Override protected SecretKey engineGenerateKey() {
            byte[] k = new byte[bita / 8];
            new SecureRandom().nextBytes(k);
            SecretKey kljuc = new SecretKeySpec(k, "AES");
            KLJUCEVI.put(alias, kljuc);
            return kljuc;
        }
    }

    public static final class Skladiste extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KLJUCEVI.get(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            SecretKey k = KLJUCEVI.get(alias);
            return k == null ? null : new KeyStore.SecretKeyEntry(k);
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] p, Certificate[] c) {
            KLJUCEVI.put(alias, (SecretKey) key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] c) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate c) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { KLJUCEVI.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KLJUCEVI.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KLJUCEVI.containsKey(alias); }
        @Override public int engineSize() { return KLJUCEVI.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KLJUCEVI.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        /**
         * Does nothing here, whereas AndroidKeyStore throws UnsupportedOperationException on
         * store.
         */
        @Override public void engineStore(OutputStream o, char[] p) {}
        @Override public void engineLoad(InputStream i, char[] p) {}
    }
}
