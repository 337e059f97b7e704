/*
 * Refreshes the stored licence snapshot by sending the saved bearer token to GET <base>/lisensi
 * and mapping the HTTP outcome to a Hasil value. A 200 stores the returned licence object together
 * with the account, device and check time. A 401 erases the token and the snapshot. Most other 4xx
 * replies mark the stored snapshot as inactive. Every other status, and any exception, returns
 * TIDAK_BERUBAH and leaves storage as it was. Reads and writes go through the "CapacitorStorage"
 * SharedPreferences, with keys prefixed "mikrobot.".
 */
package net.torverel.mikrobot.mesin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Memperbarui snapshot lisensi di penyimpanan lokal lewat API lisensi.
 */
public final class PerbaruiLisensi {

    public static final String DASAR_API = "https://server.example/api/v1";
    private static final int BATAS_WAKTU_MS = 15_000;
    /**
     * Upper bound on a response body read by baca().
     */
    private static final int MAKS_BALASAN = 256 * 1024;

    public enum Hasil { DIPERBARUI, SESI_BERAKHIR, DITOLAK, TIDAK_MASUK, TIDAK_BERUBAH }

    /** Hasil pembaruan snapshot beserta pesan dari server, bila ada. */
    public static final class Jawaban {
        public final Hasil hasil;
        public final String pesan;

        /**
         * pesan is normalised so a Jawaban never carries a null message.
         */
        Jawaban(Hasil hasil, String pesan) {
            this.hasil = hasil;
            this.pesan = pesan == null ? "" : pesan;
        }
    }

    private PerbaruiLisensi() {
    }

    /**
     * Periksa lisensi lewat API; bila berhasil, simpan snapshot baru
     * (token dibaca dari penyimpanan, tidak dibawa Jawaban).
     */
    public static Jawaban jalankan(Context konteks) {
        return jalankan(konteks, DASAR_API);
    }

    static Jawaban jalankan(Context konteks, String dasar) {
        SharedPreferences prefs = konteks.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
        String token = prefs.getString("mikrobot.token", null);
        // No network request is made when the token is missing or blank.
        if (token == null || token.trim().isEmpty()) {
            return new Jawaban(Hasil.TIDAK_MASUK, "");
        }
        HttpURLConnection koneksi = null;
        try {
            URL url = new URL(dasar + "/lisensi");
            koneksi = (HttpURLConnection) url.openConnection();
            koneksi.setConnectTimeout(BATAS_WAKTU_MS);
            koneksi.setReadTimeout(BATAS_WAKTU_MS);
            koneksi.setRequestProperty("Accept", "application/json");
            koneksi.setRequestProperty("Authorization", "Bearer " + token.trim());
            koneksi.setRequestProperty("X-Sidik-Jari", IdentitasPerangkat.sidikJari(konteks));
            int status = koneksi.getResponseCode();
            // Replies with status 400 or above are read from the error stream. If that stream is
            // null, baca returns "".
            String teks = baca(status >= 400 ? koneksi.getErrorStream() : koneksi.getInputStream());
            // An empty body becomes an empty object, so the optString lookups below fall back to
            // their defaults.
            JSONObject data = teks.isEmpty() ? new JSONObject() : new JSONObject(teks);
            long kini = System.currentTimeMillis();
            if (status == HttpURLConnection.HTTP_OK) {
                JSONObject payload = data.getJSONObject("data");
                // The licence object is copied by round-tripping it through its text. akun and
                // perangkat are then added, stored as JSON null when the payload lacks them.
                JSONObject lisensi = new JSONObject(payload.getJSONObject("lisensi").toString());
                lisensi.put("akun", payload.opt("akun") == null ? JSONObject.NULL : payload.opt("akun"));
                lisensi.put("perangkat", payload.opt("perangkat") == null ? JSONObject.NULL : payload.opt("perangkat"));
                lisensi.put("diperiksa", kini);
                prefs.edit()
                     .putString("mikrobot.lisensi", lisensi.toString())
                     .putString("mikrobot.waktu-terakhir", String.valueOf(kini))
                     .apply();
                return new Jawaban(Hasil.DIPERBARUI, "");
            }
            String pesan = data.optString("pesan", "");
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                prefs.edit().remove("mikrobot.token")
                     .remove("mikrobot.lisensi").apply();
                return new Jawaban(Hasil.SESI_BERAKHIR, pesan);
            }
            // Examples: 403 with any other kode gives DITOLAK; 429, 500, or a 404 with kode
            // "perangkat_belum_terdaftar" gives TIDAK_BERUBAH without touching storage.
            if (status >= 400 && status < 500 && status != 429
                    && !"perangkat_belum_terdaftar".equals(data.optString("kode", ""))) {
                simpanDitolak(prefs, pesan, kini);
                return new Jawaban(Hasil.DITOLAK, pesan);
            }
            return new Jawaban(Hasil.TIDAK_BERUBAH, "");
        } catch (IOException | JSONException | NoSuchAlgorithmException | RuntimeException galat) {
            Log.w("MIKROBOT", "Pemeriksaan lisensi latar gagal: " + galat.getClass().getSimpleName());
            return new Jawaban(Hasil.TIDAK_BERUBAH, "");
        } finally {
            if (koneksi != null) koneksi.disconnect();
        }
    }

    /**
     * Keeps the other fields of the previous snapshot and overwrites only the status fields. A
     * missing or unparsable old snapshot starts from an empty object.
     */
    private static void simpanDitolak(SharedPreferences prefs, String pesan, long kini) throws JSONException {
        String lama = prefs.getString("mikrobot.lisensi", null);
        JSONObject lisensi;
        try {
            lisensi = lama == null ? new JSONObject() : new JSONObject(lama);
        } catch (JSONException galat) {
            lisensi = new JSONObject();
        }
        lisensi.put("aktif", false);
        lisensi.put("boleh_memantau", false);
        // An empty server message is replaced by a default reason so the snapshot always explains
        // the refusal.
        lisensi.put("alasan", pesan.isEmpty() ? "Lisensi perangkat ini tidak aktif." : pesan);
        lisensi.put("berlaku_sampai", JSONObject.NULL);
        lisensi.put("perangkat", JSONObject.NULL);
        lisensi.put("diperiksa", kini);
        prefs.edit()
             .putString("mikrobot.lisensi", lisensi.toString())
             .putString("mikrobot.waktu-terakhir", String.valueOf(kini))
             .apply();
    }

    private static String baca(InputStream masukan) throws IOException {
        if (masukan == null) return "";
        // The try-with-resources closes the caller's stream once reading finishes.
        try (InputStream used = masukan; ByteArrayOutputStream keluaran = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = used.read(buf)) > 0; ) {
                // Exactly 262144 bytes is accepted; one more byte throws. jalankan turns that
                // exception into TIDAK_BERUBAH.
                if (keluaran.size() + n > MAKS_BALASAN) {
                    throw new IOException("Balasan server terlalu besar.");
                }
                keluaran.write(buf, 0, n);
            }
            return new String(keluaran.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
