package net.torverel.mikrobot.mesin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.torverel.mikrobot.data.Kejadian;

/**
 * Mengelompokkan notifikasi PER ROUTER. Kejadian yang tiba dalam sela
 * {@link #KELOMPOK_MS} digabung ke SATU notifikasi yang terus DIPERBARUI,
 * bukan dibanjiri puluhan notifikasi.
 *
 * Sela dihitung menurut waktu ARGUMEN terima(), bukan jam dinding perangkat.
 */
public final class PeredamNotif {
    /** Sela (ms) selama kejadian tetap digabung ke satu notifikasi. */
    public static final long KELOMPOK_MS = 20_000;

    /**
     * Lanes counting naik start at 5000, others at 1000, keeping the two ID ranges apart for 4000
     * bursts.
     */
    private static final int ID_AWAL = 1000;

    /** Ringkasan yang dikembalikan setelah rentetan diperbarui. */
    public static final class Ringkasan {
        /** ID notifikasi stabil tempat kejadian router digabung. */
        public int id;
        /** Jumlah kejadian yang saat ini dijadikan satu. */
        public int jumlah;
        /** True bila rentetan pernah ditandai badai. */
        public boolean badai;
        /** Nama pengguna kejadian terbaru dalam rentetan, jika ada. */
        public String terakhir;
        /** IP kejadian terbaru dalam rentetan, jika ada. */
        public String ip;
    }

    private static final class Rentetan {
        int id;
        int jumlah;
        boolean badai;
        String terakhir;
        String ip;
        long waktuTerakhir;
    }

    private final boolean hitungNaik;
    /**
     * There is one burst per router ID. An entry is replaced when its burst expires and never
     * removed.
     */
    private final Map<Long, Rentetan> perRouter = new HashMap<>();
    private int idBerikut;

    public PeredamNotif(boolean hitungNaik) {
        this.hitungNaik = hitungNaik;
        this.idBerikut = hitungNaik ? 5000 : ID_AWAL;
    }

    public PeredamNotif() {
        this(false);
    }

    /**
     * Masukkan kejadian yang menjadi milik lajur ini. Kembalikan ringkasan rentetan, atau
     * {@code null} bila tidak ada kejadian milik lajur ini.
     *
     * @param badai tandai rentetan sebagai badai
     * @param jumlahSampel jumlah minimum rentetan ketika {@code badai} bernilai true
     */
    public synchronized Ringkasan terima(long idRouter, List<Kejadian> sampel, boolean badai,
                                         int jumlahSampel, long waktuKini) {
        int lokal = 0;
        String terakhir = null, ip = null;
        if (sampel != null) {
            for (Kejadian k : sampel) {
                // Null events and events of the other lane are skipped. terakhir and ip come from
                // the last matching event in list order.
                if (k == null || k.naik != hitungNaik) continue;
                lokal++;
                terakhir = k.username; ip = k.ip;
            }
        }
        // Nothing changes here, so the burst window is not extended.
        if (lokal == 0) return null;

        // A gap of exactly KELOMPOK_MS still joins the old burst.
        Rentetan r = perRouter.get(idRouter);
        // Rentetan baru bila belum ada atau sela sejak kejadian terakhir melewati KELOMPOK_MS.
        if (r == null || waktuKini - r.waktuTerakhir > KELOMPOK_MS) {
            r = new Rentetan();
            // A new burst gets a fresh ID, so it does not overwrite the previous notification.
            r.id = idBerikut++;
            perRouter.put(idRouter, r);
        }
        // Each event restarts the window, so events every 19 s keep one notification indefinitely.
        r.waktuTerakhir = waktuKini;
        r.jumlah += lokal;
        r.badai |= badai;
        r.terakhir = terakhir;
        r.ip = ip;
        // During a storm the count is raised to at least jumlahSampel. For example, 3 becomes 50,
        // and a later call with 2 events gives 52.
        if (badai && jumlahSampel > r.jumlah) r.jumlah = jumlahSampel;
        // A copy is returned so callers cannot alter the stored burst.
        Ringkasan kembali = new Ringkasan();
        kembali.id = r.id;
        kembali.jumlah = r.jumlah;
        kembali.badai = r.badai;
        kembali.terakhir = r.terakhir;
        kembali.ip = r.ip;
        return kembali;
    }
}
