/*
 * Decides offline whether monitoring may run, using four text values from the CapacitorStorage
 * preferences: login token, last-opened time, license JSON and last recorded time. periksa reads
 * them and passes them, with the current time, to nilai. nilai applies its checks in a fixed order
 * and returns the first refusal with its user-facing message, or the shared BOLEH result. adaSesi
 * repeats only the token and session checks, and umurStatus reports the age of the license's
 * diperiksa timestamp. Times are epoch milliseconds stored as text, and an unparsable number
 * counts as 0, meaning absent.
 */
package net.torverel.mikrobot.mesin;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keputusan lisensi OFFLINE yang dihitung dari data tersimpan, tanpa jaringan.
 */
public final class GerbangLisensi {
    public static final String SIMPANAN = "CapacitorStorage";
    static final String KUNCI_TOKEN = "mikrobot.token";
    static final String KUNCI_DIBUKA = "mikrobot.terakhir-dibuka";
    static final String KUNCI_LISENSI = "mikrobot.lisensi";
    static final String KUNCI_WAKTU = "mikrobot.waktu-terakhir";
    /**
     * One day is 86,400,000 ms. Because this is a long, int multiples such as SESI_HARI * HARI_MS
     * are computed in long arithmetic.
     */
    static final long HARI_MS = 24L * 60 * 60 * 1000;
    static final int SESI_HARI = 30;
    static final int TENGGANG_HARI_BAWAAN = 7;
    /** Toleransi jam perangkat yang mundur dari waktu terakhir yang tercatat. */
    static final long TOLERANSI_JAM_MS = 60_000;
    /** Tenggang setelah berlaku_sampai. */
    static final int TENGGANG_BATAS_HARI = 3;

    static final String BELUM_MASUK =
            "Anda belum masuk ke akun MIKROBOT. Buka aplikasi, lalu masuk untuk memulai pemantauan.";
    static final String SESI_BERAKHIR =
            "Sesi berakhir karena aplikasi MIKROBOT tidak dibuka lebih dari 30 hari. Buka aplikasi, lalu masuk kembali.";
    static final String BELUM_DIPERIKSA =
            "Status lisensi belum diperiksa. Buka aplikasi MIKROBOT saat perangkat terhubung ke internet.";
    static final String PERLU_DIPERBARUI =
            "Status lisensi perlu diperbarui. Buka aplikasi MIKROBOT saat perangkat terhubung ke internet.";
    static final String JAM_MUNDUR =
            "Tanggal dan jam perangkat tidak sesuai. Perbaiki tanggal dan jam, lalu buka aplikasi MIKROBOT.";
    static final String MASA_AKTIF_HABIS =
            "Masa aktif berakhir. Buka aplikasi MIKROBOT untuk memeriksa langganan Anda.";
    static final String TIDAK_AKTIF = "Lisensi perangkat ini tidak aktif.";

    /** boleh=true berarti pemantauan boleh dipakai; selain itu `alasan` menjelaskan langkah berikut. */
    public static final class Hasil {
        public final boolean boleh;
        public final String alasan;

        Hasil(boolean boleh, String alasan) {
            this.boleh = boleh;
            this.alasan = alasan;
        }
    }

    /**
     * One shared instance is returned for every success, with an empty alasan.
     */
    private static final Hasil BOLEH = new Hasil(true, "");

    private GerbangLisensi() {}

    public static Hasil periksa(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SIMPANAN, Context.MODE_PRIVATE);
        return nilai(
                prefs.getString(KUNCI_TOKEN, null),
                prefs.getString(KUNCI_DIBUKA, null),
                prefs.getString(KUNCI_LISENSI, null),
                prefs.getString(KUNCI_WAKTU, null),
                System.currentTimeMillis());
    }

    /** Logika murni tanpa Android. */
    static Hasil nilai(String token, String terakhirDibuka, String json, String waktuTerakhir, long sekarang) {
        if (token == null || token.trim().isEmpty()) return tolak(BELUM_MASUK);

        long dibuka = angka(terakhirDibuka);
        // Applies only when a last-opened time is known; 0 or unparsable text skips it. Example:
        // opened at T and now T + 30 days + 1 ms gives SESI_BERAKHIR, while exactly 30 days still
        // passes.
        if (dibuka > 0 && sekarang - dibuka > SESI_HARI * HARI_MS) return tolak(SESI_BERAKHIR);

        if (json == null || json.trim().isEmpty()) return tolak(BELUM_DIPERIKSA);

        JSONObject lisensi;
        try {
            lisensi = new JSONObject(json);
        } catch (JSONException e) {
            // Corrupt JSON gets the same message as missing JSON.
            return tolak(BELUM_DIPERIKSA);
        }

        // Jam perangkat lebih mundur dari waktu terakhir yang tercatat.
        long maks = angka(waktuTerakhir);
        // Example: with maks = 1,000,000 the limit is 940,000, so sekarang = 939,999 is refused
        // and 940,000 passes.
        if (maks > 0 && sekarang < maks - TOLERANSI_JAM_MS) return tolak(JAM_MUNDUR);

        if (!lisensi.optBoolean("boleh_memantau", false)) {
            String alasan = lisensi.optString("alasan", "").trim();
            // A license that forbids monitoring shows the JSON's own alasan; a blank or missing
            // one falls back to TIDAK_AKTIF.
            return tolak(alasan.isEmpty() ? TIDAK_AKTIF : alasan);
        }

        long diperiksa = lisensi.optLong("diperiksa", 0);
        int tenggang = lisensi.optInt("tenggang_luring_hari", TENGGANG_HARI_BAWAAN);
        // A missing, zero or negative value falls back to 7 days.
        if (tenggang <= 0) tenggang = TENGGANG_HARI_BAWAAN;
        // A missing or non-positive diperiksa is always refused. Example: with tenggang 7, now =
        // diperiksa + 7 days passes and one millisecond later is refused.
        if (diperiksa <= 0 || sekarang - diperiksa > tenggang * HARI_MS) return tolak(PERLU_DIPERBARUI);

        // Masa aktif berakhir setelah berlaku_sampai ditambah tenggang.
        long berlaku = waktuIso(lisensi.optString("berlaku_sampai", ""));
        // A missing or unparsable berlaku_sampai (0) skips this check. Unlike the strict
        // comparisons above, refusal starts at exactly berlaku + 3 days.
        if (berlaku > 0 && sekarang >= berlaku + TENGGANG_BATAS_HARI * HARI_MS)
            return tolak(MASA_AKTIF_HABIS);

        return BOLEH;
    }

    /** Apakah ada sesi masuk yang belum kedaluwarsa. */
    public static boolean adaSesi(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SIMPANAN, Context.MODE_PRIVATE);
        return adaSesi(
                prefs.getString(KUNCI_TOKEN, null),
                prefs.getString(KUNCI_DIBUKA, null),
                System.currentTimeMillis());
    }

    static boolean adaSesi(String token, String terakhirDibuka, long sekarang) {
        if (token == null || token.trim().isEmpty()) return false;
        long dibuka = angka(terakhirDibuka);
        // Mirrors nilai: a missing or invalid opened time counts as a live session, and the 30-day
        // limit is inclusive.
        return dibuka <= 0 || sekarang - dibuka <= SESI_HARI * HARI_MS;
    }

    /**
     * Usia (ms) keputusan lisensi yang tersimpan, atau MAX_VALUE bila tidak ada/cacat.
     */
    public static long umurStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SIMPANAN, Context.MODE_PRIVATE);
        String json = prefs.getString(KUNCI_LISENSI, null);
        if (json == null) return Long.MAX_VALUE;
        try {
            long diperiksa = new JSONObject(json).optLong("diperiksa", 0);
            if (diperiksa <= 0) return Long.MAX_VALUE;
            // Clamped at 0, so a diperiksa later than the device clock yields 0 rather than a
            // negative age.
            return Math.max(0, System.currentTimeMillis() - diperiksa);
        } catch (JSONException e) {
            return Long.MAX_VALUE;
        }
    }

    private static Hasil tolak(String alasan) {
        return new Hasil(false, alasan);
    }

    private static long angka(String teks) {
        if (teks == null) return 0;
        try {
            // Surrounding whitespace is accepted; negative numbers parse, then fail the > 0 checks
            // in callers.
            return Long.parseLong(teks.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static long waktuIso(String teks) {
        // The text "null" is treated as absent, since org.json optString returns "null" for a JSON
        // null value.
        if (teks == null || teks.trim().isEmpty() || "null".equals(teks.trim())) return 0;
        // ISO-8601 dengan offset, tanpa dan dengan milidetik.
        String[] pola = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"};
        for (String susunan : pola) {
            try {
                // Patterns are tried in order and the first success wins; XXX accepts "Z" or
                // ±hh:mm. A value with fractional seconds fails the first pattern at the "." and
                // is parsed by the second.
                Date hasil = new SimpleDateFormat(susunan, Locale.US).parse(teks.trim());
                if (hasil != null) return hasil.getTime();
            } catch (ParseException ignored) {
            }
        }
        return 0;
    }
}
