/*
 * Reads, installs and removes the up/down scripts of every PPP profile on a router through a
 * connected client. Scripts count as "ours" when either field contains the PENANDA text; `status`,
 * `lepas` and `namaDipakaiOrangLain` all use this same test. Every operation first lists profiles
 * with `baca`, then sends one set command per affected profile. When the router rejects a limited
 * property list, the read is retried once without it.
 */
package net.torverel.mikrobot.mesin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.torverel.mikrobot.routeros.RouterOsClient;
import net.torverel.mikrobot.routeros.RouterOsException;

/**
 * Kendali skrip on-up/on-down profil PPP RouterOS lewat API.
 */
public final class SkripPpp {

    private SkripPpp() { }

    /** Penanda untuk mengenali skrip sendiri. */
    public static final String PENANDA = "mikrobot";

    public static final class Status {
        public final int profile;
        public final int terpasang;
        public final int dipakaiOrangLain;

        Status(int profile, int terpasang, int dipakaiOrangLain) {
            this.profile = profile;
            this.terpasang = terpasang;
            this.dipakaiOrangLain = dipakaiOrangLain;
        }
    }

    /**
     * Example: five profiles, two containing the marker, one with another script and two empty
     * give Status(5, 2, 1). Empty profiles count toward neither group.
     */
    public static Status status(RouterOsClient klien) throws IOException {
        List<Map<String, String>> profile = baca(klien);
        int terpasang = 0;
        int lain = 0;
        for (Map<String, String> p : profile) {
            String onUp = nilai(p, "on-up");
            String onDown = nilai(p, "on-down");
            if (punyaKita(onUp) || punyaKita(onDown)) {
                terpasang++;
            } else if (!onUp.isEmpty() || !onDown.isEmpty()) {
                lain++;
            }
        }
        return new Status(profile.size(), terpasang, lain);
    }

    /**
     * Menulis "on-up"/"on-down" di setiap profil; isi lama diganti.
     *
     * @return jumlah profil yang disentuh.
     */
    public static int pasang(RouterOsClient klien, String onUp, String onDown) throws IOException {
        // Both scripts must be non-empty. Clearing fields is handled by `lepas`.
        if (onUp == null || onUp.isEmpty() ||
                onDown == null || onDown.isEmpty()) {
            throw new IllegalArgumentException("Perintah skrip kosong.");
        }
        int disentuh = 0;
        // Every profile with an id is overwritten, including ones whose scripts are counted as
        // used by others. Profiles without an id are skipped and not counted.
        for (Map<String, String> p : baca(klien)) {
            String id = nilai(p, ".id");
            if (id.isEmpty()) continue;
            Map<String, String> kata = new LinkedHashMap<>();
            kata.put(".id", id);
            kata.put("on-up", onUp);
            kata.put("on-down", onDown);
            klien.jalankan("/ppp/profile/set", kata, 15000);
            disentuh++;
        }
        return disentuh;
    }

    /**
     * Lepas hanya mengosongkan kolom yang masih berisi penanda mikrobot di setiap profil.
     */
    public static int lepas(RouterOsClient klien) throws IOException {
        int disentuh = 0;
        for (Map<String, String> p : baca(klien)) {
            String id = nilai(p, ".id");
            boolean ubahUp = punyaKita(nilai(p, "on-up"));
            boolean ubahDown = punyaKita(nilai(p, "on-down"));
            // A field that holds another script stays untouched, even when the other field in the
            // same profile is cleared.
            if (id.isEmpty() || (!ubahUp && !ubahDown)) continue;
            Map<String, String> kata = new LinkedHashMap<>();
            kata.put(".id", id);
            // String kosong mengosongkan nilai kolom.
            if (ubahUp) kata.put("on-up", "");
            if (ubahDown) kata.put("on-down", "");
            klien.jalankan("/ppp/profile/set", kata, 15000);
            disentuh++;
        }
        return disentuh;
    }

    private static List<Map<String, String>> baca(RouterOsClient klien) throws IOException {
        // .proplist membatasi kolom; bila perintah ditolak, baca ulang tanpa argumen.
        Map<String, String> atribut = new LinkedHashMap<>();
        atribut.put(".proplist", ".id,name,on-up,on-down");
        try {
            return klien.jalankan("/ppp/profile/print", atribut, 20000);
        } catch (RouterOsException e) {
            // Only the "perintah_ditolak" code triggers the retry; every other router error is
            // rethrown.
            if ("perintah_ditolak".equals(e.kode)) {
                return klien.jalankan("/ppp/profile/print", null, 20000);
            }
            throw e;
        }
    }

    /** Versi RouterOS, atau null bila gagal dibaca. */
    public static String versi(RouterOsClient klien) {
        try {
            String versi = null;
            Map<String, String> atribut = new LinkedHashMap<>();
            atribut.put(".proplist", "version");
            List<Map<String, String>> hasil;
            try {
                hasil = klien.jalankan("/system/resource/print", atribut, 10000);
            } catch (RouterOsException e) {
                if ("perintah_ditolak".equals(e.kode)) {
                    hasil = klien.jalankan("/system/resource/print", null, 10000);
                } else {
                    throw e;
                }
            }
            // Uses the first row only. The result is null when the reply is empty or has no
            // version column.
            if (!hasil.isEmpty()) versi = hasil.get(0).get("version");
            return versi;
        } catch (IOException ignored) {
            return null;
        }
    }

    static boolean punyaKita(String teks) {
        return teks != null && teks.contains(PENANDA);
    }

    /** Nama profil dengan skrip orang lain. */
    public static List<String> namaDipakaiOrangLain(RouterOsClient klien) throws IOException {
        List<String> nama = new ArrayList<>();
        for (Map<String, String> p : baca(klien)) {
            String onUp = nilai(p, "on-up");
            String onDown = nilai(p, "on-down");
            // Uses the same test as the `dipakaiOrangLain` count in `status`. A profile without a
            // name column adds "".
            if (!punyaKita(onUp) && !punyaKita(onDown) && (!onUp.isEmpty() || !onDown.isEmpty())) {
                nama.add(nilai(p, "name"));
            }
        }
        return nama;
    }

    private static String nilai(Map<String, String> kata, String kunci) {
        // A missing key gives "", so callers can call isEmpty and contains without null checks.
        String v = kata.get(kunci);
        return v == null ? "" : v;
    }
}
