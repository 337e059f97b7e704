/*
 * Reads PPP state from a RouterOS router in three requests: the secret list, the active-session
 * list and the router clock. The two PPP lists are each limited to a set of columns through
 * denganProplist, which retries without .proplist if the router rejects that parameter. Rows then
 * pass through tanpaSandi, which removes in place any key containing "password". The time each
 * reading finished is stored beside it. A RouterOsException from the clock request is swallowed,
 * while errors from either PPP request reach the caller.
 */
package net.torverel.mikrobot.mesin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.torverel.mikrobot.routeros.RouterOsClient;
import net.torverel.mikrobot.routeros.RouterOsException;

/**
 * Pengambilan status PPP: secret, sesi aktif, dan jam router.
 */
public final class BacaPpp {
    /**
     * Columns requested from /ppp/secret; the password column is not among them.
     */
    static final String PROP_SECRET =
            "name,comment,profile,disabled,service,last-logged-out,last-caller-id,last-disconnect-reason";
    static final String PROP_AKTIF = ".id,name,address,caller-id,uptime,service,radius";

    public static final class Hasil {
        public List<Map<String, String>> secret = new ArrayList<>();
        public List<Map<String, String>> aktif = new ArrayList<>();
        /** Saat /ppp/active selesai dibaca. */
        public long aktifDiambil;
        /** Jam router dan waktu pembacaannya. */
        public String tanggalRouter;
        public String jamRouter;
        public long jamDiambil;
    }

    private BacaPpp() {}

    public static Hasil baca(RouterOsClient api) throws IOException {
        Hasil hasil = new Hasil();
        // Batasi kolom yang diminta dan buang kolom sandi.
        hasil.secret = tanpaSandi(denganProplist(api, "/ppp/secret/print", PROP_SECRET));
        hasil.aktif = tanpaSandi(denganProplist(api, "/ppp/active/print", PROP_AKTIF));
        // Recorded after both PPP reads, so it marks the moment the active list was complete.
        hasil.aktifDiambil = System.currentTimeMillis();
        try {
            List<Map<String, String>> jam = api.jalankan("/system/clock/print", null, 10_000);
            // Set only when the clock request succeeds; otherwise it stays 0 and the date and time
            // stay null.
            hasil.jamDiambil = System.currentTimeMillis();
            if (!jam.isEmpty()) {
                hasil.tanggalRouter = jam.get(0).get("date");
                hasil.jamRouter = jam.get(0).get("time");
            }
        } catch (RouterOsException e) {
            // Jam router bersifat opsional.
        }
        return hasil;
    }

    static List<Map<String, String>> denganProplist(
            RouterOsClient api, String perintah, String proplist) throws IOException {
        Map<String, String> atribut = new LinkedHashMap<>();
        atribut.put(".proplist", proplist);
        try {
            return api.jalankan(perintah, atribut, 30_000);
        } catch (RouterOsException e) {
            // Only the perintah_ditolak code triggers the retry, and other router errors are
            // rethrown. The retry returns every column, which is why the result still goes through
            // tanpaSandi.
            if (!"perintah_ditolak".equals(e.kode)) throw e;
            return api.jalankan(perintah, null, 30_000); // ulangi tanpa .proplist
        }
    }

    static List<Map<String, String>> tanpaSandi(List<Map<String, String>> baris) {
        for (Map<String, String> item : baris) {
            Iterator<String> kunci = item.keySet().iterator();
            while (kunci.hasNext()) {
                // Lower-casing with Locale.ROOT also catches keys such as "Password" or
                // "local-password". Removing through the iterator avoids a
                // ConcurrentModificationException, and the same list is returned with its maps
                // changed.
                if (kunci.next().toLowerCase(Locale.ROOT).contains("password")) kunci.remove();
            }
        }
        return baris;
    }
}
