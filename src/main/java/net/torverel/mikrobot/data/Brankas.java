/*
 * Encrypts and decrypts strings with an AES key kept in the Android Keystore under a fixed alias,
 * and creates that key on first use. kunci encrypts with AES-GCM and returns Base64 of the nonce
 * followed by the ciphertext and tag. buka splits such a token and decrypts it with the same key.
 * Both get the key through kunciRahasia, so old tokens open only while that Keystore entry still
 * exists. kunci throws on failure, while buka turns any failure into null.
 */
package net.torverel.mikrobot.data;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Menyimpan sandi router agar terenkripsi dengan kunci rahasia dari Android Keystore. Kunci
 * tidak pernah keluar dari Keystore; format hasilnya berupa Base64(nonce+ciphertext/tag AES-GCM).
 */
public final class Brankas {
    private static final String PENYEDIA = "AndroidKeyStore";
    private static final String ALIAS = "mikrobot-sandi-router";
    private static final String TRANSFORMASI = "AES/GCM/NoPadding";
    /**
     * Tag length in bits passed to GCMParameterSpec in buka when decrypting.
     */
    private static final int PANJANG_TAG_BIT = 128;
    /**
     * buka assumes a 12-byte nonce when it splits a token, while kunci writes whatever length
     * cipher.getIV() returns, so the two agree only while that IV is 12 bytes.
     */
    private static final int PANJANG_IV = 12;

    private Brankas() {}

    public static String kunci(String teks) throws Exception {
        if (teks == null) return null;
        Cipher cipher = Cipher.getInstance(TRANSFORMASI);
        // No IV is supplied, so the Keystore cipher generates a fresh random nonce on each call;
        // getIV reads it back so it can travel inside the token.
        cipher.init(Cipher.ENCRYPT_MODE, kunciRahasia());
        byte[] iv = cipher.getIV();
        byte[] terenkripsi = cipher.doFinal(teks.getBytes("UTF-8"));
        // token: | iv (12 byte) | ciphertext+tag |
        byte[] gabungan = new byte[iv.length + terenkripsi.length];
        System.arraycopy(iv, 0, gabungan, 0, iv.length);
        System.arraycopy(terenkripsi, 0, gabungan, iv.length, terenkripsi.length);
        // NO_WRAP keeps the token on one line and matches the flag buka decodes with. Example: a
        // 5-byte UTF-8 string with a 16-byte tag gives 12 + 5 + 16 = 33 bytes, which is 44 Base64
        // characters.
        return Base64.encodeToString(gabungan, Base64.NO_WRAP);
    }

    public static String buka(String tersandi) {
        if (tersandi == null) return null;
        try {
            byte[] gabungan = Base64.decode(tersandi, Base64.NO_WRAP);
            // A token of 12 bytes or fewer holds no ciphertext, so it is rejected before the
            // cipher is built; a ciphertext shorter than the tag still fails in doFinal and ends
            // in the catch.
            if (gabungan.length <= PANJANG_IV) return null;
            byte[] iv = new byte[PANJANG_IV];
            System.arraycopy(gabungan, 0, iv, 0, PANJANG_IV);
            byte[] ct = new byte[gabungan.length - PANJANG_IV];
            System.arraycopy(gabungan, PANJANG_IV, ct, 0, ct.length);

            Cipher cipher = Cipher.getInstance(TRANSFORMASI);
            // doFinal checks the GCM tag, so a wrong key or an altered or truncated token throws,
            // and the catch returns null.
            cipher.init(Cipher.DECRYPT_MODE, kunciRahasia(), new GCMParameterSpec(PANJANG_TAG_BIT, iv));
            byte[] teks = cipher.doFinal(ct);
            return new String(teks, "UTF-8");
        } catch (Exception e) {
            return null; // token rusak atau tidak dapat dibuka
        }
    }

    private static SecretKey kunciRahasia() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(PENYEDIA);
        // The AndroidKeyStore provider must be loaded before any lookup; it takes no stream or
        // password, hence null.
        keyStore.load(null);

        KeyStore.Entry entry = keyStore.getEntry(ALIAS, null);
        // Only a secret-key entry is reused; a missing alias (null) or an entry of another type
        // falls through to generating a new key under the same alias.
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PENYEDIA);
        // The key is limited to GCM without padding, matching TRANSFORMASI, and needs no user
        // authentication, so it works without the user unlocking anything.
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(false)
                .build());
        return generator.generateKey();
    }
}
