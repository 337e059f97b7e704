/*
 * Pulls new router events from the server in pages and saves them per router into the local
 * database. Each saved batch is then passed to notifications and to the `PusatPantau` listeners. A
 * cursor kept in shared preferences is sent with every request and moved forward from each reply.
 * Server router ids are translated to local ids through a JSON map in the same preferences. Work
 * for one router happens under that router's write lock from `PusatPantau`, using its storm
 * window.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.torverel.mikrobot.data.GudangSqlite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menarik kejadian dari server per halaman dan menyimpannya ke database lokal. Pointer "sejak"
 * maju setiap putaran yang berhasil.
 */
public final class SedotKejadian {

    private SedotKejadian() { }

    /**
     * Holds a JSON object whose keys are local router ids and whose values are server router ids.
     */
    static final String KUNCI_PETA = "mikrobot.router.peta";
    static final String KUNCI_SEJAK = "mikrobot.kejadian.sejak";

    private static final int BATAS_WAKTU_MS = 20_000;
    /**
     * 1,048,576 bytes, the largest reply body `baca` accepts.
     */
    private static final int MAKS_BALASAN = 1_048_576;
    /**
     * With `batas=200` per request, one run handles at most 10 × 200 = 2000 events.
     */
    private static final int BATAS_PUTARAN = 10;

    public static final class Hasil {
        /** Jumlah kejadian yang tersimpan ke database lokal. */
        public final int tersimpan;
        public final boolean badai;

        Hasil(int tersimpan, boolean badai) {
            this.tersimpan = tersimpan;
            this.badai = badai;
        }
    }

    public static Hasil jalankan(Context konteks) {
        return jalankan(konteks, "https://mikrobot.example/api/v1");
    }

    static Hasil jalankan(Context konteks, String alamatServer) {
        // The token and the maps are read from the preferences file named "CapacitorStorage".
        SharedPreferences preferensi = konteks.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
        String token = preferensi.getString("mikrobot.token", null);
        if (token == null || token.trim().isEmpty()) return new Hasil(0, false);

        // With no token, or no mapped router, nothing is fetched and the cursor stays where it is.
        Map<Long, Long> peta = petaRouter(preferensi);
        if (peta.isEmpty()) return new Hasil(0, false);

        GudangSqlite gudang = PusatPantau.gudang(konteks);
        // The cursor is never negative; 0 means it was missing or unreadable.
        long sejak = bacaSejak(preferensi);
        int tersimpan = 0;
        boolean badai = false;
        // Batas putaran mencegah perulangan tanpa akhir bila server terus memberi masih_ada.
        for (int putaran = 0; putaran < BATAS_PUTARAN; putaran++) {
            JSONObject data;
            try {
                // A null reply (non-200 status, empty body, or no data object) ends the run. That
                // page's cursor is not advanced, so the same page is requested again next time.
                data = ambil(alamatServer, token.trim(), sejak);
                if (data == null) return new Hasil(tersimpan, badai);
            } catch (IOException | JSONException e) {
                Log.w("MIKROBOT", "Sedot kejadian gagal: " + e.getClass().getSimpleName());
                // Events already saved in earlier rounds are still counted in the result.
                return new Hasil(tersimpan, badai);
            }

            JSONArray kejadian = data.optJSONArray("kejadian");
            if (kejadian != null && kejadian.length() > 0) {
                Map<Long, List<MesinKejadian.DariServer>> perRouter = kelompokkan(kejadian, peta);
                for (Map.Entry<Long, List<MesinKejadian.DariServer>> masuk : perRouter.entrySet()) {
                    long idRouter = masuk.getKey();
                    // Router yang tidak ada di database lokal dilewati.
                    if (gudang.router(idRouter) == null) continue;
                    // Baca dan tulis di bawah kunci tulis router yang sama.
                    MesinKejadian.Perubahan perubahan;
                    // The write lock is taken before KUNCI, which `jendelaServer` acquires inside
                    // it. Keep that order when adding code. Reading subscribers, computing changes
                    // and applying them happen atomically with respect to other writers of the
                    // same router.
                    synchronized (PusatPantau.kunciTulis(idRouter)) {
                        perubahan = MesinKejadian.dariServer(
                            gudang.pelanggan(idRouter),
                            masuk.getValue(),
                            PusatPantau.jendelaServer(idRouter));
                        gudang.terapkan(idRouter, perubahan);
                    }
                    // Notifications and broadcasts run after the write lock is released, so
                    // listeners never hold it.
                    if (perubahan.kejadian.isEmpty()) continue;

                    tersimpan += perubahan.kejadian.size();
                    badai = badai || perubahan.badai;
                    // While the monitoring service runs, its persistent listener already forwards the
                    // broadcast below to NotifKejadian, so the direct call is made only without it.
                    if (!PusatPantau.adaPendengarTetap()) NotifKejadian.milik(konteks).terima(
                        idRouter, perubahan.kejadian, perubahan.badai, perubahan.jumlahTurunBadai);
                    PusatPantau.siarkanKejadian(
                        idRouter, perubahan.kejadian, perubahan.badai, perubahan.jumlahTurunBadai);
                }
            }

            // A missing "terakhir" keeps the current cursor. Events skipped for an unknown router
            // are not fetched again once the cursor passes them.
            long baru = data.optLong("terakhir", sejak);
            // Pointer maju setiap putaran sukses, walau tidak ada kejadian yang tersimpan.
            if (baru > sejak) {
                // `apply` writes asynchronously, but the in-memory cursor is updated at once for
                // the next round.
                preferensi.edit().putString(KUNCI_SEJAK, String.valueOf(baru)).apply();
                sejak = baru;
            }
            if (!data.optBoolean("masih_ada", false)) return new Hasil(tersimpan, badai);
        }
        // Reached only after ten full rounds that all reported more data. The next run continues
        // from the saved cursor.
        return new Hasil(tersimpan, badai);
    }

    private static JSONObject ambil(String alamatServer, String token, long sejak)
        throws IOException, JSONException {
        URL url = new URL(alamatServer + "/kejadian?sejak=" + sejak + "&batas=200");
        HttpURLConnection koneksi = null;
        try {
            koneksi = (HttpURLConnection) url.openConnection();
            koneksi.setConnectTimeout(BATAS_WAKTU_MS);
            koneksi.setReadTimeout(BATAS_WAKTU_MS);
            koneksi.setRequestProperty("Accept", "application/json");
            koneksi.setRequestProperty("Authorization", "Bearer " + token);

            // Any status other than 200 gives null, and the caller stops without moving the
            // cursor.
            if (koneksi.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            String batang = baca(koneksi.getInputStream());
            // A reply without a "data" object also gives null.
            return batang.isEmpty() ? null : new JSONObject(batang).optJSONObject("data");
        } finally {
            if (koneksi != null) koneksi.disconnect();
        }
    }

    private static Map<Long, Long> petaRouter(SharedPreferences preferensi) {
        Map<Long, Long> peta = new HashMap<>();
        String batang = preferensi.getString(KUNCI_PETA, null);
        if (batang == null || batang.isEmpty()) return peta;
        try {
            JSONObject objek = new JSONObject(batang);
            Iterator<String> kunci = objek.keys();
            while (kunci.hasNext()) {
                String idLokal = kunci.next();
                // The map is inverted to server id → local id. Example: {"3": 17} gives 17 → 3. If
                // two local ids share one server id, only one of them is kept.
                peta.put(objek.getLong(idLokal), Long.parseLong(idLokal));
            }
        } catch (JSONException | NumberFormatException e) {
            // Peta rusak dianggap kosong.
            return new HashMap<>();
        }
        return peta;
    }

    private static Map<Long, List<MesinKejadian.DariServer>> kelompokkan(
        JSONArray kejadian, Map<Long, Long> peta) {
        Map<Long, List<MesinKejadian.DariServer>> hasil = new LinkedHashMap<>();
        for (int i = 0; i < kejadian.length(); i++) {
            JSONObject obj = kejadian.optJSONObject(i);
            if (obj == null) continue;
            // An event without a router_id is looked up as -1.
            Long idLokal = peta.get(obj.optLong("router_id", -1L));
            if (idLokal == null) continue; // Router yang tidak terpetakan dilewati.
            String pengguna = obj.optString("pengguna", "");
            long waktu = waktu(obj);
            // Events with no user name, or with a time that is missing or unparsable, are dropped.
            if (pengguna.isEmpty() || waktu <= 0) continue;

            // The LinkedHashMap keeps routers in the order they first appear in the reply, so they
            // are processed in that order.
            hasil.computeIfAbsent(idLokal, k -> new ArrayList<>())
                .add(new MesinKejadian.DariServer(
                    pengguna, "naik".equals(obj.optString("jenis", "")), waktu,
                    obj.isNull("alamat_ip") ? null : obj.optString("alamat_ip", null),
                    obj.isNull("id_pemanggil") ? null : obj.optString("id_pemanggil", null)));
        }
        return hasil;
    }

    private static long waktu(JSONObject obj) {
        String teks = obj.isNull("waktu_router") ? null : obj.optString("waktu_router", null);
        // The router's own time is preferred. When it is null or empty, the server receipt time is
        // used instead.
        if (teks == null || teks.isEmpty()) teks = obj.optString("diterima_pada", "");
        return iso(teks);
    }

    static long iso(String teks) {
        if (teks == null || teks.isEmpty()) return 0;
        // Zona ±HH:MM dan akhiran Z diubah ke bentuk ±HHMM yang diterima pola Z.
        String normal = teks
            .replaceAll("([+-]\\d{2}):(\\d{2})$", "$1$2")
            .replaceAll("Z$", "+0000");
        // SimpleDateFormat is not thread-safe, so a new one is built for each call.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(normal).getTime();
        } catch (ParseException e) {
            // Unparsable text gives 0, which callers treat as having no time.
            return 0;
        }
    }

    private static long bacaSejak(SharedPreferences preferensi) {
        String batang = preferensi.getString(KUNCI_SEJAK, null);
        if (batang == null) return 0;
        try {
            long sejak = Long.parseLong(batang.trim());
            // Zero and negative values fall back to 0, so requests start from the beginning.
            return sejak > 0 ? sejak : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String baca(InputStream masukan) throws IOException {
        if (masukan == null) return "";
        ByteArrayOutputStream keluaran = new ByteArrayOutputStream();
        byte[] penyangga = new byte[8 * 1024];
        int dibaca;
        while ((dibaca = masukan.read(penyangga)) != -1) {
            keluaran.write(penyangga, 0, dibaca);
            // The check runs after each chunk of up to 8 KiB. The buffer can pass the limit by at
            // most one chunk before this exception is thrown.
            if (keluaran.size() > MAKS_BALASAN) throw new IOException("Balasan server terlalu besar.");
        }
        return keluaran.toString(StandardCharsets.UTF_8.name());
    }
}
