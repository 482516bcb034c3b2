/*
 * Keeps generated RSA pairs only in memory, in a static map shared by every instance, and makes
 * them as plain SunRsaSign software keys whose private key can be exported, unlike the device key
 * store, which keeps keys across runs and does not export private key material.
 */
package stubs;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks: RSA key pair
 * generation (KeyGenParameterSpec / KeyPairGeneratorSpec name the alias) and a key store holding
 * the generated pairs in memory, so com.SK.cfp.util.RsaKeyStoreHelper encrypts and decrypts for real.
 */
public final class AndroidKeyStoreStub extends Provider {
    static final Map<String, KeyPair> PAIRS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStub() {
        super("AndroidKeyStore", "1.0", "stand-in for the device key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private int size = 2048;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            size = keysize;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            // Only the alias and key size are read from either spec; purposes, paddings, digests
            // and validity dates are ignored.
            if (params instanceof KeyGenParameterSpec) {
                alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
                if (((KeyGenParameterSpec) params).getKeySize() > 0) size = ((KeyGenParameterSpec) params).getKeySize();
            } else if (params instanceof KeyPairGeneratorSpec) {
                alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
                if (((KeyPairGeneratorSpec) params).getKeySize() > 0) size = ((KeyPairGeneratorSpec) params).getKeySize();
            } else {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec or KeyPairGeneratorSpec needed");
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                g.initialize(size);
                KeyPair pair = g.generateKeyPair();
                if (alias != null) PAIRS.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A certificate that only carries the public key (all RsaKeyStoreHelper reads). */
    static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        /**
         * Its encoding is just the public key and verify accepts anything, where the device key
         * store hands back a self-signed X.509 certificate.
         */
        KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey k) {}
        @Override public void verify(PublicKey k, String sigProvider) {}
        @Override public String toString() { return "KeyCertificate[" + key + "]"; }
        @Override public PublicKey getPublicKey() { return key; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyPair p = PAIRS.get(alias);
            return p == null ? null : p.getPrivate();
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[]{c};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            KeyPair p = PAIRS.get(alias);
            return p == null ? null : new KeyCertificate(p.getPublic());
        }
        /**
         * Gives the time of this call, not the time the pair was generated.
         */
        @Override public Date engineGetCreationDate(String alias) { return PAIRS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { PAIRS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(PAIRS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return PAIRS.containsKey(alias); }
        @Override public int engineSize() { return PAIRS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return PAIRS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyPair> e : PAIRS.entrySet())
                if (e.getValue().getPublic().equals(cert.getPublicKey())) return e.getKey();
            return null;
        }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }
}
