/*
 * Registers an in-memory AndroidKeyStore provider that makes real software EC key pairs and keeps
 * them by alias in a static map for the whole process.
 */
package land.avis.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore2.AndroidKeyStoreSpi;

import java.io.InputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks: keeps real EC key pairs under
 * their aliases in memory, leaving user authentication to the biometric prompt stand-in.
 */
public class StubKeyStore extends Provider {
    private static final Map<String, KeyPair> KEYS = new HashMap<>();

    public StubKeyStore() {
        super("AndroidKeyStore", "1.0", "device key store stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /** The device's own key store class, with its entries held here. */
    public static class Store extends AndroidKeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        /**
         * Returns the readable private key, unlike the Android Keystore's non-exportable handle;
         * an unknown alias throws NullPointerException rather than returning null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias).getPrivate(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }

        @Override
        public Certificate engineGetCertificate(String alias) {
            PublicKey key = KEYS.get(alias).getPublic();
            return new Certificate("X.509") {
                @Override public PublicKey getPublicKey() { return key; }
                @Override public byte[] getEncoded() { throw new UnsupportedOperationException(); }
                @Override public void verify(PublicKey k) { throw new UnsupportedOperationException(); }
                @Override public void verify(PublicKey k, String provider) { throw new UnsupportedOperationException(); }
                @Override public String toString() { return alias; }
            };
        }
    }

    /** Makes a real EC key pair on the spec's curve and keeps it under the spec's alias. */
    public static class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
        @Override public void initialize(int keySize, SecureRandom random) { throw new UnsupportedOperationException(); }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
                ec.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = ec.generateKeyPair();
                KEYS.put(spec.getKeystoreAlias(), pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
