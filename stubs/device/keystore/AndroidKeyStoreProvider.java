package device.keystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the device's "AndroidKeyStore" JCA provider, which the Android platform installs
 * and Robolectric lacks. Keys live in memory for the life of the process: a KeyStore of that type
 * (private-key and secret-key entries; protection parameters are ignored) and RSA/EC key pair
 * generators that take a KeyGenParameterSpec or KeyPairGeneratorSpec, generate the pair with the
 * default providers and store it under the spec's alias with a certificate that carries the real
 * public key. The host side installs it with {@link #install()}, as the platform would.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /**
     * Shared by every Store and Generator in the process and held only in memory, whereas the
     * platform key store keeps keys across restarts.
     */
    private static final Map<String, KeyStore.Entry> ENTRIES = new LinkedHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android key store");
        putService(new Factory(this, "KeyStore", NAME, () -> new Store()));
        putService(new Factory(this, "KeyPairGenerator", "RSA", () -> new Generator("RSA")));
        putService(new Factory(this, "KeyPairGenerator", "EC", () -> new Generator("EC")));
    }

    /** Adds the provider (after the others) unless it is there. */
    public static synchronized void install() {
        Provider installed = Security.getProvider(NAME);
        if (installed != null && installed.getClass() != AndroidKeyStoreProvider.class) {
            // one from another class loader (an earlier test sandbox)
            Security.removeProvider(NAME);
            installed = null;
        }
        if (installed == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    /** Drops all keys, as a fresh device would have none (for tests). */
    public static void reset() {
        synchronized (ENTRIES) {
            ENTRIES.clear();
        }
    }

    private interface Maker {
        Object make();
    }

    private static final class Factory extends Service {
        private final Maker maker;

        Factory(Provider provider, String type, String algorithm, Maker maker) {
            super(provider, type, algorithm, maker.getClass().getName(), null, null);
            this.maker = maker;
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            return maker.make();
        }
    }

    /** A certificate that only carries a public key. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey publicKey;

        KeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "KeyCertificate[" + publicKey.getAlgorithm() + "]";
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    static final class Generator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private String alias;
        private int keySize;
        private AlgorithmParameterSpec params;

        Generator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("initialize with a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (spec instanceof KeyGenParameterSpec) {
                KeyGenParameterSpec keySpec = (KeyGenParameterSpec) spec;
                alias = keySpec.getKeystoreAlias();
                keySize = keySpec.getKeySize();
                params = keySpec.getAlgorithmParameterSpec();
            } else if (spec instanceof KeyPairGeneratorSpec) {
                KeyPairGeneratorSpec keySpec = (KeyPairGeneratorSpec) spec;
                alias = keySpec.getKeystoreAlias();
                keySize = keySpec.getKeySize();
                params = keySpec.getAlgorithmParameterSpec();
            } else {
                throw new InvalidAlgorithmParameterException("unsupported spec " + spec);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
                if (params != null) {
                    generator.initialize(params);
                } else {
                    generator.initialize(keySize > 0 ? keySize : ("EC".equals(algorithm) ? 256 : 2048));
                }
                KeyPair pair = generator.generateKeyPair();
                put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                        new Certificate[]{new KeyCertificate(pair.getPublic())}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void put(String alias, KeyStore.Entry entry) {
        synchronized (ENTRIES) {
            ENTRIES.put(alias, entry);
        }
    }

    private static KeyStore.Entry get(String alias) {
        synchronized (ENTRIES) {
            return ENTRIES.get(alias);
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = get(alias);
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                // This is the software key itself; the platform's private keys give no encoding.
                return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            } else if (entry instanceof KeyStore.SecretKeyEntry) {
                return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            }
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry entry = get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry
                    ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // A new date on each call, whereas the platform gives the date the entry was made.
            return get(alias) == null ? null : new Date();
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam)
                throws KeyStoreException {
            if (!(entry instanceof KeyStore.PrivateKeyEntry) && !(entry instanceof KeyStore.SecretKeyEntry)) {
                throw new KeyStoreException("unsupported entry " + entry);
            }
            put(alias, entry);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (key instanceof java.security.PrivateKey) {
                put(alias, new KeyStore.PrivateKeyEntry((java.security.PrivateKey) key, chain));
            } else if (key instanceof javax.crypto.SecretKey) {
                put(alias, new KeyStore.SecretKeyEntry((javax.crypto.SecretKey) key));
            } else {
                throw new KeyStoreException("unsupported key " + key);
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("encoded keys are not supported");
        }

        /**
         * The platform accepts trusted certificate entries; this stub refuses them.
         */
        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("certificate entries are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            synchronized (ENTRIES) {
                ENTRIES.remove(alias);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return get(alias) != null;
        }

        @Override
        public int engineSize() {
            synchronized (ENTRIES) {
                return ENTRIES.size();
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return get(alias) != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, KeyStore.Entry> e : ENTRIES.entrySet()) {
                    if (e.getValue() instanceof KeyStore.PrivateKeyEntry
                            && ((KeyStore.PrivateKeyEntry) e.getValue()).getCertificate().equals(cert)) {
                        return e.getKey();
                    }
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
        }
    }
}
