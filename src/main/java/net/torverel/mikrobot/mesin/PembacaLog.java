package net.torverel.mikrobot.mesin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.torverel.mikrobot.data.Kejadian;

/**
 * Penerjemah log router untuk kejadian PPPoE yang terlewat.
 *
 * Entri {@code /log/print} yang memuat penanda {@link #PENANDA} diurai jadi
 * kejadian naik/turun. Waktu tiap entri dihitung dari uptime router:
 * waktu entri = sekarang dikurangi (uptime sekarang - uptime entri).
 */
public final class PembacaLog {

    /** Penanda awal pesan log milik aplikasi. */
    public static final String PENANDA = "MIKROBOT|";

    /** Satu entri log yang berhasil diurai dari penanda-MIKROBOT. */
    public static final class Baris {
        public long waktu;
        public String username;
        public boolean naik;
        public String ip;
        public String mac;
        /** Uptime router pada saat entri ditulis; -1 bila tak terbaca atau tak masuk akal. */
        public long uptimeDetik;
    }

    /** Hasil {@link #tambalan}: kejadian baru dan kursor berikutnya. */
    public static final class Tambalan {
        public final List<Kejadian> kejadian = new ArrayList<>();
        /** Waktu kejadian terbaru yang sudah direkam. */
        public long kursor;
    }

    private PembacaLog() {}

    /**
     * Urai entri {@code /log/print} mentah jadi baris-baris bermakna.
     *
     * @param uptimeSekarang uptime router sekarang dalam detik
     * @param nowMs          waktu sekarang (ms) yang sepadan dengan {@code uptimeSekarang}
     */
    public static List<Baris> urai(List<Map<String, String>> entri, long uptimeSekarang,
                                   long nowMs) {
        List<Baris> hasil = new ArrayList<>();
        if (entri == null) {
            return hasil;
        }
        for (Map<String, String> e : entri) {
            String pesan = e.get("message");
            if (pesan == null) {
                continue;
            }
            // The marker may appear anywhere in the message; text before it is ignored.
            int posisi = pesan.indexOf(PENANDA);
            if (posisi < 0) {
                continue; // bukan pesan milik aplikasi
            }
            // Format: MIKROBOT|up/down|username|ip|mac|uptime
            String[] bagian = pesan.substring(posisi).split("\\|", -1);
            // Marker, type and username are required.
            if (bagian.length < 3) {
                continue;
            }
            String tipe = bagian[1].trim();
            if (!"up".equals(tipe) && !"down".equals(tipe)) {
                continue;
            }
            String username = bagian[2].trim();
            if (username.isEmpty()) {
                continue;
            }

            Baris baris = new Baris();
            baris.username = username;
            // Bagian setelah username opsional: yang hilang atau kosong menjadi null.
            baris.naik = "up".equals(tipe);
            baris.ip = bagian.length > 3 ? kosongJadiNull(bagian[3]) : null;
            baris.mac = bagian.length > 4 ? kosongJadiNull(bagian[4]) : null;
            baris.uptimeDetik = bagian.length > 5 ? uptimeKeDetik(bagian[5]) : -1;
            // An entry uptime above the current uptime cannot be anchored to now. Such rows are
            // kept with uptime -1: tambalan uses them for pairing but never records them.
            if (baris.uptimeDetik < 0 || uptimeSekarang < baris.uptimeDetik) {
                // Tanpa jangkar waktu yang masuk akal, pakai "sekarang".
                baris.waktu = nowMs;
                baris.uptimeDetik = -1;
                hasil.add(baris);
                continue;
            }
            // Example: uptime now 1000 s, entry at 400 s, so the entry time is nowMs − 600000.
            baris.waktu = nowMs - (uptimeSekarang - baris.uptimeDetik) * 1000L;
            hasil.add(baris);
        }
        return hasil;
    }

    /**
     * Pilih kejadian yang lebih baru dari {@code kursor}. Durasi kejadian turun
     * dihitung dari kejadian naik sebelumnya untuk username yang sama di log yang sama.
     */
    public static Tambalan tambalan(List<Map<String, String>> entri, long uptimeSekarang,
                                    long nowMs, long kursor) {
        Tambalan t = new Tambalan();
        t.kursor = kursor;
        Map<String, Baris> terbuka = new HashMap<>();
        for (Baris b : urai(entri, uptimeSekarang, nowMs)) {
            // Read before the map is updated, so a down sees the up that preceded it.
            Baris naikSebelumnya = terbuka.get(b.username);
            if (b.naik) {
                terbuka.put(b.username, b);
            } else {
                terbuka.remove(b.username);
            }
            // Pairing is updated before this filter, so an up older than the cursor can still give
            // a newer down its duration. Uptime has whole seconds only, so the same entry can be
            // timed up to 999 ms later on the next poll: it is new only a full second past the cursor.
            if (b.uptimeDetik < 0 || b.waktu < kursor + 1000) {
                continue;
            }

            Kejadian k = new Kejadian(b.username, b.naik, b.waktu);
            k.ip = b.ip;
            k.mac = b.mac;
            // Duration is set only when both entries have an anchored uptime and the up is not
            // later than the down.
            if (!b.naik && naikSebelumnya != null && naikSebelumnya.uptimeDetik >= 0
                    && naikSebelumnya.uptimeDetik <= b.uptimeDetik) {
                // Selisih uptime pasangan naik-turun = lama sesi.
                k.durasiMs = (b.uptimeDetik - naikSebelumnya.uptimeDetik) * 1000L;
            }
            t.kejadian.add(k);
            // The cursor only moves forward: the newest recorded time, or the old cursor if none
            // is newer.
            if (b.waktu > t.kursor) {
                t.kursor = b.waktu;
            }
        }
        return t;
    }

    /**
     * Terjemahkan teks uptime RouterOS (mis. "2d5h13m8s" atau "4:08:09") jadi detik;
     * -1 bila tak terbaca.
     */
    public static long uptimeKeDetik(String teks) {
        if (teks == null) {
            return -1;
        }
        teks = teks.trim();
        if (teks.isEmpty()) {
            return -1;
        }

        // Example: "2d5h13m8s" = 172800 + 18000 + 780 + 8 = 191588. "4:08:09" falls to hitungJam
        // and gives 14889. "1d04:00:00" gives 86400 + 14400 = 100800.
        long hasil = 0;
        long angka;
        int i = 0;
        while (i < teks.length()) {
            int mulaiAngka = i;
            while (i < teks.length() && Character.isDigit(teks.charAt(i))) {
                i++;
            }
            // A non-digit where a number should start ends the loop; the rest is read as a clock
            // time.
            if (i == mulaiAngka) {
                break;
            }
            // A bare trailing number such as "30" in "1h30" has only one field, so hitungJam
            // returns -1.
            if (i >= teks.length()) {
                // Angka tanpa satuan di ujung: baca sebagai ekor jam.
                return hitungJam(teks.substring(mulaiAngka), hasil);
            }
            try {
                angka = Long.parseLong(teks.substring(mulaiAngka, i));
            } catch (NumberFormatException e) {
                // A number too long for a long makes the whole text unreadable.
                return -1;
            }
            char satuan = teks.charAt(i);
            switch (satuan) {
                case 'w': angka *= 604800; break;
                case 'd': angka *= 86400; break;
                case 'h': angka *= 3600; break;
                case 'm': angka *= 60; break;
                case 's': break;
                default: return hitungJam(teks.substring(mulaiAngka), hasil);
            }
            hasil += angka;
            i++;
        }

        // Sisa tanpa satuan dibaca sebagai ekor jam.
        if (i < teks.length()) {
            return hitungJam(teks.substring(i), hasil);
        }
        return hasil;
    }

    /** Tambahkan sisa berformat jam:menit:detik atau menit:detik ke {@code hasil}. */
    private static long hitungJam(String sisa, long hasil) {
        String[] angka = sisa.split(":");
        try {
            long detik;
            if (angka.length == 3) {
                detik = Long.parseLong(angka[0]) * 3600
                        + Long.parseLong(angka[1]) * 60
                        + Long.parseLong(angka[2]);
            } else if (angka.length == 2) {
                detik = Long.parseLong(angka[0]) * 60 + Long.parseLong(angka[1]);
            } else {
                // Only two or three colon-separated fields are accepted.
                return -1;
            }
            return hasil + detik;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String kosongJadiNull(String teks) {
        String bersih = teks == null ? "" : teks.trim();
        return bersih.isEmpty() ? null : bersih;
    }
}
