/*
 * Keeps one shared monitor per router, keyed by router id, together with the listeners attached to
 * it, and hands out the local database and per-router locks and storm windows. `pantau` creates or
 * reuses an entry, attaches listeners and starts its monitor. `lepas` detaches a listener and
 * stops the monitor once the entry has no listeners left. All maps are guarded by KUNCI. Monitors
 * are always stopped after KUNCI is released. Events can reach listeners through two paths: the
 * entry's own forwarding listener, or `siarkanKejadian`, which is used for events fetched from the
 * server.
 */
package net.torverel.mikrobot.mesin;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.torverel.mikrobot.data.GudangSqlite;
import net.torverel.mikrobot.data.Kejadian;

/**
 * Pusat tunggal pemantau RouterOS: satu pemantau per router beserta pendengarnya.
 */
public final class PusatPantau {

    private PusatPantau() { }

    /**
     * Guards `entri`, `gudang`, `jendelaServer`, `kunciTulis` and every change to `tetap`.
     */
    private static final Object KUNCI = new Object();
    private static GudangSqlite gudang;
    /**
     * Router id to entry. An entry exists exactly while its monitor is in use, and it is removed
     * before that monitor is stopped.
     */
    private static final Map<Long, Entri> entri = new HashMap<>();
    /**
     * Listeners that every entry receives. Copy-on-write lets `siarkanKejadian` copy this list
     * without holding KUNCI.
     */
    private static final CopyOnWriteArrayList<Pemantau.Pendengar> tetap = new CopyOnWriteArrayList<>();

    /**
     * Keadaan pemantau terakhir beserta waktu sejak keadaan itu berlaku.
     */
    public static final class Status {
        public final String keadaan;
        public final String pesan;
        public final long sejak;

        Status(String keadaan, String pesan, long sejak) {
            this.keadaan = keadaan;
            this.pesan = pesan;
            this.sejak = sejak;
        }
    }

    // Jendela badai dan kunci tulis dibagi per router.
    private static final Map<Long, MesinKejadian.JendelaBadai> jendelaServer = new HashMap<>();
    /**
     * Entries are never removed, so a router id always maps to the same lock object for the life
     * of the process. Writers that synchronize on it are therefore serialized.
     */
    private static final Map<Long, Object> kunciTulis = new HashMap<>();

    public static GudangSqlite gudang(Context konteks) {
        synchronized (KUNCI) {
            // Created lazily on first use from the application context, so the stored instance
            // does not keep the caller's context alive.
            if (gudang == null) gudang = new GudangSqlite(konteks.getApplicationContext());
            return gudang;
        }
    }

    /**
     * Memasang pendengar tetap; ikut dipasang ke semua entri yang ada dan yang baru.
     */
    public static void pasangPendengarTetap(Pemantau.Pendengar pendengar) {
        if (pendengar == null) return;

        synchronized (KUNCI) {
            // Duplicates are detected by identity rather than equals. Adding the same listener
            // twice leaves a single copy, both here and in each entry.
            if (!adaIdentitas(tetap, pendengar)) tetap.add(pendengar);
            for (Entri aktif : entri.values()) aktif.tambah(pendengar);
        }
    }

    /** Apakah ada pendengar tetap (layanan pemantau) yang ikut menerima siaran. */
    public static boolean adaPendengarTetap() {
        return !tetap.isEmpty();
    }

    /** Menyiarkan kejadian ke pendengar tetap dan pendengar router tersebut. */
    public static void siarkanKejadian(long idRouter, List<Kejadian> daftar, boolean badai, int jumlahTurunBadai) {
        if (daftar == null || daftar.isEmpty()) return;
        // Copied before taking KUNCI. The list is copy-on-write, so the snapshot cannot change
        // while it is read.
        List<Pemantau.Pendengar> tujuan = new ArrayList<>(tetap);
        synchronized (KUNCI) {
            Entri aktif = entri.get(idRouter);
            if (aktif != null) {
                // A listener that is both persistent and attached to this router is called only
                // once.
                for (Pemantau.Pendengar pendengar : aktif.pendengar) {
                    if (!adaIdentitas(tujuan, pendengar)) tujuan.add(pendengar);
                }
            }
        }
        // Listeners run outside KUNCI. A failing listener is logged and does not stop delivery to
        // the others.
        for (Pemantau.Pendengar pendengar : tujuan) {
            try {
                pendengar.kejadian(idRouter, daftar, badai, jumlahTurunBadai);
            } catch (RuntimeException ex) {
                Log.w("Mikrobot", "Pendengar kejadian server gagal", ex);
            }
        }
    }

    /** Jendela badai per router. */
    public static MesinKejadian.JendelaBadai jendelaServer(long idRouter) {
        synchronized (KUNCI) {
            // Created on first request and then reused, so repeated calls for the same router
            // share one storm window.
            return jendelaServer.computeIfAbsent(idRouter, k -> new MesinKejadian.JendelaBadai());
        }
    }

    /** Kunci tulis per router. */
    public static Object kunciTulis(long idRouter) {
        synchronized (KUNCI) {
            return kunciTulis.computeIfAbsent(idRouter, k -> new Object());
        }
    }

    public static void lepasPendengarTetap(Pemantau.Pendengar pendengar) {
        synchronized (KUNCI) {
            // Only the persistent list changes here. Entries that already received this listener
            // keep it until `lepas` or `lepasSemua` removes it.
            buangIdentitas(tetap, pendengar);
        }
    }

    public static Pemantau pantau(Context konteks, long idRouter, Pemantau.Pendengar pendengar) {
        Entri target;
        synchronized (KUNCI) {
            target = entri.get(idRouter);
            // A new entry gets the persistent listeners first, then the caller's listener. A null
            // caller listener is ignored by `tambah`.
            if (target == null) {
                target = new Entri(gudang(konteks));
                entri.put(idRouter, target);
                // Pendengar tetap ikut dipasang ke entri baru.
                for (Pemantau.Pendengar sudah : tetap) target.tambah(sudah);
            }
            target.tambah(pendengar);
        }

        // Called on every request, including for an existing entry, and outside KUNCI.
        target.pemantau.mulai(idRouter);
        return target.pemantau;
    }

    public static void lepas(long idRouter, Pemantau.Pendengar pendengar) {
        Pemantau berhenti = null;
        synchronized (KUNCI) {
            Entri target = entri.get(idRouter);
            if (target == null) return;
            target.buang(pendengar);
            // Persistent listeners also sit in the entry's list. While any of them is attached,
            // removing a normal listener never empties the entry or stops its monitor.
            if (target.kosong()) {
                entri.remove(idRouter);
                berhenti = target.pemantau;
            }
        }
        if (berhenti != null) berhenti.matikan();
    }

    public static void lepasSemua(Pemantau.Pendengar pendengar) {
        List<Long> daftar;
        // Takes a snapshot of the ids so that each `lepas` call acquires KUNCI on its own.
        // Stopping a monitor therefore never happens while the lock is held.
        synchronized (KUNCI) { daftar = new ArrayList<>(entri.keySet()); }
        for (long idRouter : daftar) lepas(idRouter, pendengar);
    }

    public static void hentikan(long idRouter) {
        Pemantau berhenti;
        synchronized (KUNCI) {
            // Removes the entry whatever listeners remain. Those listeners receive nothing further
            // from this monitor.
            Entri target = entri.remove(idRouter);
            berhenti = target == null ? null : target.pemantau;
        }
        if (berhenti != null) berhenti.matikan();
    }

    public static Pemantau pemantau(long idRouter) {
        synchronized (KUNCI) {
            Entri target = entri.get(idRouter);
            return target == null ? null : target.pemantau;
        }
    }

    public static boolean berjalan(long idRouter) {
        Pemantau p = pemantau(idRouter);
        return p != null && p.sedangBerjalan();
    }

    public static Status statusTerakhir(long idRouter) {
        synchronized (KUNCI) {
            Entri e = entri.get(idRouter);
            // Returns null when there is no entry, and also before the monitor has reported any
            // status.
            return e == null ? null : e.terakhir;
        }
    }

    public static int jumlah() {
        synchronized (KUNCI) { return entri.size(); }
    }

    /**
     * Stops every monitor and drops the persistent listeners and the database reference. The storm
     * windows and write locks are kept.
     */
    public static void bersihkanUntukTes() {
        List<Pemantau> berhenti = new ArrayList<>();
        synchronized (KUNCI) {
            for (Entri e : entri.values()) berhenti.add(e.pemantau);
            entri.clear();
            tetap.clear();
            gudang = null;
        }
        for (Pemantau p : berhenti) p.matikan();
    }

    private static boolean adaIdentitas(List<Pemantau.Pendengar> daftar, Pemantau.Pendengar cari) {
        for (Pemantau.Pendengar p : daftar) if (p == cari) return true;
        return false;
    }

    /**
     * Removes only the first identical object. At most one exists, because every add goes through
     * an identity check.
     */
    private static void buangIdentitas(List<Pemantau.Pendengar> daftar, Pemantau.Pendengar cari) {
        for (Pemantau.Pendengar p : daftar) {
            if (p == cari) { daftar.remove(p); return; }
        }
    }

    private static final class Entri {
        final Pemantau pemantau;
        final CopyOnWriteArrayList<Pemantau.Pendengar> pendengar = new CopyOnWriteArrayList<>();
        /**
         * Written from the monitor's callback and read under KUNCI by `statusTerakhir`. Volatile
         * makes the latest value visible across threads.
         */
        volatile Status terakhir;

        Entri(GudangSqlite gudang) {
            // Status terakhir disimpan di entri; "sejak" tetap bila keadaannya sama.
            this.pemantau = new Pemantau(gudang, new Pemantau.Pendengar() {
                @Override public void kejadian(long id, List<Kejadian> kejadian, boolean badai, int turunBadai) {
                    // This listener's field initializer runs before the constructor body, so the
                    // list already exists when the monitor calls back. Listener exceptions are not
                    // caught here.
                    for (Pemantau.Pendengar p : pendengar) p.kejadian(id, kejadian, badai, turunBadai);
                }

                @Override public void status(long id, String keadaan, String pesan) {
                    Status sebelum = terakhir;
                    // Example: state A reported at 1000 and again at 5000 keeps sejak at 1000. A
                    // switch to state B at 6000 sets sejak to 6000.
                    long sejak = sebelum != null && sebelum.keadaan.equals(keadaan) ? sebelum.sejak : System.currentTimeMillis();
                    terakhir = new Status(keadaan, pesan, sejak);
                    for (Pemantau.Pendengar p : pendengar) p.status(id, keadaan, pesan);
                }
            });
        }

        void tambah(Pemantau.Pendengar p) {
            if (p != null && !adaIdentitas(pendengar, p)) pendengar.add(p);
        }

        void buang(Pemantau.Pendengar p) {
            buangIdentitas(pendengar, p);
        }

        boolean kosong() {
            return pendengar.isEmpty();
        }
    }
}
