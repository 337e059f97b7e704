package net.torverel.mikrobot;

import android.security.keystore.KeyGenParameterSpec;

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

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Pengganti Android Keystore (perangkat) yang tidak ada di Robolectric: penyedia JCA
 * "AndroidKeyStore" dengan KeyStore dan KeyGenerator AES. Kunci dibuat JDK dan disimpan di memori
 * menurut alias, sehingga Brankas berjalan apa adanya.
 */
public final class KeystoreUji extends Provider {

    private static final Map<String, SecretKey> KUNCI = new ConcurrentHashMap<>();

    private KeystoreUji() {
        super("AndroidKeyStore", "1.0", "Pengganti Android Keystore untuk uji");
        put("KeyStore.AndroidKeyStore", Simpanan.class.getName());
        put("KeyGenerator.AES", Pembuat.class.getName());
    }

    public static synchronized void pasang() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new KeystoreUji());
    }

    public static final class Pembuat extends KeyGeneratorSpi {
        private String alias;

        @Override protected void engineInit(SecureRandom acak) { }
        @Override protected void engineInit(int ukuran, SecureRandom acak) { }
        @Override protected void engineInit(AlgorithmParameterSpec spek, SecureRandom acak) {
            alias = ((KeyGenParameterSpec) spek).getKeystoreAlias();
        }

        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator jdk = KeyGenerator.getInstance("AES", "SunJCE");
                jdk.init(256);
                SecretKey kunci = jdk.generateKey();
                KUNCI.put(alias, kunci);
                return kunci;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Simpanan extends KeyStoreSpi {
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            SecretKey k = KUNCI.get(alias);
            return k == null ? null : new KeyStore.SecretKeyEntry(k);
        }
        @Override public Key engineGetKey(String alias, char[] sandi) { return KUNCI.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key k, char[] s, Certificate[] c) { }
        @Override public void engineSetKeyEntry(String alias, byte[] k, Certificate[] c) { }
        @Override public void engineSetCertificateEntry(String alias, Certificate c) { }
        @Override public void engineDeleteEntry(String alias) { KUNCI.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KUNCI.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KUNCI.containsKey(alias); }
        @Override public int engineSize() { return KUNCI.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KUNCI.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineStore(OutputStream o, char[] s) { }
        @Override public void engineLoad(InputStream i, char[] s) { }
    }
}
