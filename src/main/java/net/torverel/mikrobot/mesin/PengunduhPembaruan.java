/*
 * Downloads an update APK from an HTTPS address on one fixed host and streams it into a
 * ".apk.part" file beside its final name, hashing every byte with SHA-256 as it is written. The
 * caller must supply a 64-hex-digit digest. The file is only renamed to its final ".apk" name once
 * the byte count and digest both match. On any failure an exception is thrown, and the partial
 * file is deleted in the finally block. The optional Progres callback and the AtomicBoolean cancel
 * flag are checked inside the read loop, so one download uses both.
 */
package net.torverel.mikrobot.mesin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.torverel.mikrobot.routeros.RouterOsException;

/**
 * Mengunduh berkas APK pembaruan sebagai aliran via HttpURLConnection: isi
 * ditulis bertahap ke berkas sementara sambil dihitung sidik SHA-256-nya.
 */
public final class PengunduhPembaruan {

    static final String HOST_SAH = "server.example";
    /**
     * Hard cap of 64 MiB, enforced both against the declared Content-Length and against the bytes
     * actually read.
     */
    static final long MAKS_BYTE = 64L * 1024 * 1024;
    /**
     * Minimum number of bytes between progress callbacks, so the UI is not called for every 16 KiB
     * chunk.
     */
    private static final int SELA_KABAR = 64 * 1024;

    /** Pelapor progres bertahap untuk tampilan antarmuka. */
    public interface Progres {
        void kabar(long terunduh, long total);
    }

    private PengunduhPembaruan() {
    }

    /**
     * Mengunduh berkas pembaruan dan memeriksa sidik SHA-256-nya. Unduhan tanpa
     * pengalihan, hanya dari host yang sah, dan hanya dipindah ke nama akhir
     * setelah ukuran dan sidik cocok. Berkas sementara selalu dibersihkan.
     */
    public static File unduh(String alamat, String sidikHarapan, long ukuranHarapan,
                             File folder, Progres progres, AtomicBoolean batal) throws IOException {
        // Public entry point that fixes the protocol to https and the host to HOST_SAH; the
        // package-private overload below takes both as parameters.
        return unduh(alamat, sidikHarapan, ukuranHarapan, folder, progres, batal, "https", HOST_SAH);
    }

    static File unduh(String alamat, String sidikHarapan, long ukuranHarapan, File folder,
                      Progres progres, AtomicBoolean batal,
                      String protokolWajib, String hostWajib) throws IOException {
        URL url;
        try {
            url = new URL(alamat);
        } catch (IOException galat) {
            throw new RouterOsException("pembaruan_alamat",
                    "Alamat unduhan pembaruan tidak sah.");
        }
        // Protocol and host are compared without regard to case against the required values before
        // any connection is opened.
        if (!protokolWajib.equalsIgnoreCase(url.getProtocol()) ||
                !hostWajib.equalsIgnoreCase(url.getHost())) {
            throw new RouterOsException("pembaruan_alamat",
                    "Alamat unduhan pembaruan tidak sah.");
        }
        // A null digest becomes "", which fails the pattern below. Input such as " AB12…" is
        // trimmed and lower-cased so it can be compared with the lower-case output of hex().
        String sidik = sidikHarapan == null ? ""
                : sidikHarapan.trim().toLowerCase(Locale.ROOT);
        if (!sidik.matches("[0-9a-f]{64}")) {
            throw new RouterOsException("pembaruan_sidik",
                    "Sidik berkas pembaruan tidak tersedia. Coba lagi nanti.");
        }
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Folder pembaruan tidak dapat dibuat.");
        }
        // Both file names use the first 12 hex digits of the expected digest, so different
        // versions get different names in the same folder.
        File berkasPart = new File(folder, "mikrobot-" + sidik.substring(0, 12) + ".apk.part");
        File berkasAkhir = new File(folder, "mikrobot-" + sidik.substring(0, 12) + ".apk");
        HttpURLConnection koneksi = (HttpURLConnection) url.openConnection();
        // With redirects off, a 3xx reply is not followed to another host; it reaches the non-200
        // check below and is rejected.
        koneksi.setInstanceFollowRedirects(false);
        koneksi.setConnectTimeout(15000);
        koneksi.setReadTimeout(30000);
        // Asking for no content encoding keeps the received bytes equal to the file bytes, so the
        // byte count and the digest apply to the APK itself.
        koneksi.setRequestProperty("Accept-Encoding", "identity");
        MessageDigest pencerna;
        try {
            pencerna = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException galat) {
            throw new IOException(
                    "Perangkat ini tidak dapat memeriksa keaslian berkas pembaruan.", galat);
        }
        try {
            int kodeRespon = koneksi.getResponseCode();
            if (kodeRespon != HttpURLConnection.HTTP_OK) {
                throw new RouterOsException("pembaruan_server",
                        "Server pembaruan menjawab " + kodeRespon + ". Coba lagi nanti.");
            }
            // getContentLengthLong returns -1 when the length is unknown, and that value passes
            // this check. In that case only the per-chunk limits in the loop bound the size.
            long panjangKonten = koneksi.getContentLengthLong();
            if (panjangKonten > MAKS_BYTE ||
                    (ukuranHarapan > 0 && panjangKonten > 0 && panjangKonten != ukuranHarapan)) {
                throw new RouterOsException("pembaruan_ukuran",
                        "Ukuran berkas pembaruan tidak sesuai. Coba lagi nanti.");
            }
            // Example: with no expected size and no Content-Length, total is -1, and the callback
            // receives that as the total.
            long total = ukuranHarapan > 0 ? ukuranHarapan : panjangKonten;
            long terakhirKabar = 0;
            long terunduh = 0;
            try (InputStream masukan = koneksi.getInputStream();
                 OutputStream keluaran = new FileOutputStream(berkasPart)) {
                byte[] penampung = new byte[16 * 1024];
                for (int baca; (baca = masukan.read(penampung)) > 0; ) {
                    if (batal != null && batal.get()) {
                        throw new RouterOsException("pembaruan_batal", "Pengunduhan pembaruan dibatalkan.");
                    }
                    terunduh += baca;
                    // The limit is checked before the chunk is hashed or written, so the part file
                    // never grows past MAKS_BYTE or past the expected size.
                    if (terunduh > MAKS_BYTE || (ukuranHarapan > 0 && terunduh > ukuranHarapan)) {
                        throw new RouterOsException("pembaruan_ukuran",
                                "Ukuran berkas pembaruan tidak sesuai. Coba lagi nanti.");
                    }
                    pencerna.update(penampung, 0, baca);
                    keluaran.write(penampung, 0, baca);
                    // The first chunk always triggers a report because terakhirKabar starts at 0.
                    // After a 16384-byte chunk, the next report waits until at least 81920 bytes
                    // have been read.
                    if (progres != null && terunduh >= terakhirKabar) {
                        progres.kabar(terunduh, total);
                        terakhirKabar = terunduh + SELA_KABAR;
                    }
                }
            }
            // This catches a stream that ended early, which the loop alone cannot detect.
            if (ukuranHarapan > 0 && terunduh != ukuranHarapan) {
                throw new RouterOsException("pembaruan_ukuran",
                        "Berkas pembaruan terunduh tidak lengkap. Coba lagi.");
            }
            String sidikAktual = hex(pencerna.digest());
            // Both strings are ASCII hex, and MessageDigest.isEqual compares them byte by byte.
            if (!MessageDigest.isEqual(sidikAktual.getBytes(), sidik.getBytes())) {
                throw new RouterOsException("pembaruan_sidik",
                        "Berkas pembaruan tidak utuh. Unduh ulang.");
            }
            if (progres != null) {
                progres.kabar(terunduh, total);
            }
            // Every entry in the folder except the part file is deleted. This removes earlier
            // downloads and any file already holding the final name before the rename.
            File[] daftar = folder.listFiles();
            if (daftar != null) {
                for (File berkas : daftar) {
                    if (!berkas.equals(berkasPart)) {
                        //noinspection ResultOfMethodCallIgnored
                        berkas.delete();
                    }
                }
            }
            if (!berkasPart.renameTo(berkasAkhir)) {
                throw new IOException("Berkas pembaruan tidak dapat disiapkan.");
            }
            return berkasAkhir;
        } finally {
            // After a successful rename the part file no longer exists, so this delete only acts
            // on failure paths.
            koneksi.disconnect();
            //noinspection ResultOfMethodCallIgnored
            if (berkasPart.exists()) berkasPart.delete();
        }
    }

    /**
     * Formats each byte as two lower-case hex digits; negative bytes print as their unsigned
     * value, so -1 becomes "ff".
     */
    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }
}
