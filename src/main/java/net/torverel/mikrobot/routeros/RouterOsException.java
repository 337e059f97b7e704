package net.torverel.mikrobot.routeros;

import java.io.IOException;

/**
 * Galat protokol yang punya makna. Yang ditampilkan ke pengguna
 * diterjemahkan dari {@link #kode}.
 */
public class RouterOsException extends IOException {

    /** Kode galat tetap; sumber terjemahan di {@link PesanJaringan}. */
    public final String kode;

    public RouterOsException(String kode, String message) {
        super(message);
        // kode may be null; PesanJaringan then falls back to its default text.
        this.kode = kode;
    }

    /**
     * Membersihkan teks dari router sebelum boleh masuk log atau pesan galat:
     * baris baru dan tab diganti spasi, lalu dipotong menjadi paling banyak
     * 200 karakter.
     */
    public static String bersihkan(String teks) {
        if (teks == null) {
            return "";
        }
        // Runs of CR, LF and tab collapse into one space: "a\r\n\tb" becomes "a b".
        String bersih = teks.replaceAll("[\\r\\n\\t]+", " ");
        // The cut happens after replacement, so a 250-character text keeps its first 200.
        return bersih.length() > 200 ? bersih.substring(0, 200) : bersih;
    }
}
