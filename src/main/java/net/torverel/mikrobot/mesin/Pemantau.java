package net.torverel.mikrobot.mesin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.torverel.mikrobot.data.Brankas;
import net.torverel.mikrobot.data.GudangSqlite;
import net.torverel.mikrobot.data.Kejadian;
import net.torverel.mikrobot.data.Router;
import net.torverel.mikrobot.routeros.PesanJaringan;
import net.torverel.mikrobot.routeros.RouterOsClient;
import net.torverel.mikrobot.routeros.RouterOsException;

/**
 * Mesin pemantau di latar belakang.
 *
 * Satu contoh mewakili satu router. Siklus kerjanya:
 *  1. sambung ke router dan beri tahu "tersambung";
 *  2. tambal kejadian yang terlewat dari log router, lalu potret sekali:
 *     baca seluruh rahasia PPPoE dan seluruh sesi aktif;
 *  3. dengarkan lewat "listen" agar kejadian naik/turun tercatat segera;
 *  4. tiap beberapa menit, potret ulang untuk menebus kejadian yang terlewat;
 *  5. bila salah satu langkah putus, tutup sambungan lama lalu coba lagi sendiri
 *     dari langkah 1. Jeda dinaikkan berlipat sampai plafon dan kembali ke awal
 *     begitu sambungan terbukti sehat agak lama.
 *
 * Data dikirim lewat Pendengar dari thread latar belakang.
 */
public final class Pemantau {

    public interface Pendengar {
        /** Status koneksi berubah. */
        void status(long routerId, String status, String pesan);

        /** Perubahan nyata pada PPPoE; {@code kejadian} bisa berisi 0..n entri. */
        void kejadian(long routerId, List<Kejadian> kejadian, boolean badai, int jumlahTurunBadai);
    }

    public static final String TERSAMBUNG = "tersambung";
    public static final String TERPUTUS = "terputus";
    public static final String MENYAMBUNG = "menyambung";

    private static final long SAMBUNG_ULANG_AWAL_MS = 5_000;
    private static final long SAMBUNG_ULANG_MAKS_MS = 5 * 60_000;
    /** Tersambung selama ini dianggap pulih → jeda kembali ke awal. */
    private static final long SEHAT_MS = 2 * 60_000;

    private static final long POTRET_MS = 5 * 60_000;

    /** Pangkas riwayat tiap sekian potret (±24 jam pada interval standar). */
    private static final int PANGKAS_TIAP_POTRET = 288;
    private static final int RETENSI_HARI = 180;

    private final GudangSqlite gudang;
    private final Pendengar pendengar;
    private final long potretMs;
    private final ScheduledExecutorService jadwal;
    private final AtomicBoolean berjalan = new AtomicBoolean(false);
    private final MesinKejadian.JendelaBadai jendelaBadai = new MesinKejadian.JendelaBadai();
    private final AtomicBoolean sambungUlangTertunda = new AtomicBoolean(false);
    /* Semua penulisan gudang yang menyentuh {@code pelanggan} router ini—aliran, potret,
     * tambal-backlog—memegang PusatPantau.kunciTulis(routerId), kunci yang sama dengan
     * SedotKejadian, supaya baca-hitung-tulis tidak saling menimpa. Kunci tulis diambil
     * sebelum KUNCI milik PusatPantau, tidak pernah sebaliknya. */

    /** Sesi yang tersambung untuk router ini; null selama menyambung/berhenti. */
    private volatile RouterOsClient klien;
    /** Jeda sambung-ulang berikutnya. */
    private volatile long jedaSambungUlang = SAMBUNG_ULANG_AWAL_MS;
    private volatile ScheduledFuture<?> potretBerkala;
    private volatile ScheduledFuture<?> sambungUlangBerikut;
    private volatile long tersambungSejak;
    private volatile long routerId;
    private int potretSejakPangkas;

    Pemantau(GudangSqlite gudang, Pendengar pendengar, long potretMs) {
        this.gudang = gudang;
        this.pendengar = pendengar;
        this.potretMs = potretMs;
        this.jadwal = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread t = new Thread(runnable, "mikrobot-pemantau");
            t.setDaemon(true);
            return t;
        });
    }

    /** Pemantau dengan interval potret standar. */
    public Pemantau(GudangSqlite gudang, Pendengar pendengar) {
        this(gudang, pendengar, POTRET_MS);
    }

    /** Mulai memantau router ini. Aman dipanggil berulang. */
    public void mulai(long idRouter) {
        // The id is stored before the running check, so calling this again while running changes
        // which router the next connect or snapshot reads. No second cycle is started.
        this.routerId = idRouter;
        if (!berjalan.compareAndSet(false, true)) {
            return;
        }
        // Connect rounds and periodic snapshots all run on the single "mikrobot-pemantau" thread,
        // so they never run at the same time.
        jadwal.execute(this::putaranSambung);
    }

    /**
     * Hentikan pemantauan tanpa mematikan pekerjanya; dapat dimulai lagi lewat
     * {@link #mulai(long)}.
     */
    public void hentikan() {
        // Clearing the flag first makes an in-flight connect or stream callback drop its result
        // rather than install or write it.
        berjalan.set(false);
        batalkanPotret();
        batalkanSambungUlang();
        pasangKlien(null);
    }

    /** Hentikan dan nonaktifkan pekerja sepenuhnya. */
    public void matikan() {
        hentikan();
        // After shutdown, scheduling a retry throws RejectedExecutionException.
        // jadwalkanSambungUlang turns that into a full stop.
        jadwal.shutdownNow();
    }

    public boolean sedangBerjalan() {
        return berjalan.get();
    }

    /**
     * Klien yang tersambung untuk router ini, atau null bila mesin berhenti/tak tersambung.
     */
    public RouterOsClient klienTersambung() {
        // Returns null while stopped even if a client reference is still held.
        return berjalan.get() ? klien : null;
    }

    // -------------------------------------------------------------------
    // Siklus sambungan
    // -------------------------------------------------------------------

    private void putaranSambung() {
        // The pending flag is cleared first so that a failure in this round can schedule the next
        // retry. Otherwise the compareAndSet in jadwalkanSambungUlang would refuse it.
        sambungUlangTertunda.set(false);
        sambungUlangBerikut = null;
        try {
            sambungLaluPantau();
        } catch (Throwable e) {
            gagal(e);
        }
    }

    private void gagal(Throwable e) {
        try {
            pendengar.status(routerId, TERPUTUS, pesanGalat(e));
        } catch (Throwable abaikan) {
            // Suara dari pendengar telah gagal; mesin latar belakang tetap harus pulih.
        }
        jadwalkanSambungUlang();
    }

    static String pesanGalat(Throwable e) {
        if (e instanceof IOException) {
            return PesanJaringan.untuk((IOException) e);
        }
        return "Terjadi kendala di perangkat saat memantau router ini. Aplikasi akan mencoba lagi secara otomatis.";
    }

    private void sambungLaluPantau() {
        if (!berjalan.get()) {
            return;
        }

        Router router = gudang.router(routerId);
        // A deleted or disabled router stops the engine with no retry.
        if (router == null || !router.aktif) {
            berjalan.set(false);
            return;
        }

        pendengar.status(routerId, MENYAMBUNG, null);

        String sandi = Brankas.buka(router.sandiTersandi);
        // An unreadable password stops for good, because retrying cannot help until the user
        // enters it again.
        if (sandi == null) {
            pendengar.status(routerId, TERPUTUS,
                    "Sandi router tidak bisa dibuka. Masukkan ulang di pengaturan router.");
            berjalan.set(false);
            return;
        }

        try {
            RouterOsClient sambungan = sambungRouter(gudang, routerId, router, sandi);

            // A stop that arrived during the connect closes the fresh connection instead of
            // installing it, so nothing stays open after hentikan. The check and the install share
            // pasangKlien's lock, so a stop between them still closes the new session.
            synchronized (this) {
                if (!berjalan.get()) {
                    sambungan.close();
                    return;
                }

                pasangKlien(sambungan);
            }

            // Only fills an empty fingerprint. A stored one is never overwritten here.
            if (router.sidikJari == null && sambungan.sidikJari() != null) {
                // Sidik jari pertama kali terlihat: simpan untuk sambungan berikutnya.
                gudang.simpanSidikJari(routerId, sambungan.sidikJari());
            }

            // Start time used by jadwalkanSambungUlang to decide whether the connection was
            // healthy for at least SEHAT_MS.
            tersambungSejak = System.currentTimeMillis();
            pendengar.status(routerId, TERSAMBUNG, null);

            // Tambal backlog SEBELUM aliran dipasang; bila ada kejadian yang ditambal,
            // potret pertama ikut dipaksa.
            potret(router, tambalBacklog(router) > 0);
            mulaiAliran();
            jadwalkanPotret();
        } catch (IOException e) {
            pendengar.status(routerId, TERPUTUS, PesanJaringan.untuk(e));
            jadwalkanSambungUlang();
        }
    }

    /**
     * Sambung ke router. Bila mode TLS tanpa sertifikat ditolak dengan kode
     * {@code port_api_ssl}, coba sekali lagi dengan pemeriksaan sertifikat dan
     * naikkan router ke mode bersertifikat memakai sidik jari yang didapat.
     */
    static RouterOsClient sambungRouter(GudangSqlite gudang, long idRouter, Router router, String sandi)
            throws IOException {
        try {
            return RouterOsClient.sambung(router.host, router.portEfektif(), router.tls,
                    router.tanpaSertifikat, router.username, sandi, router.sidikJari, 12000);
        } catch (RouterOsException e) {
            // The fallback applies only to a TLS router without certificate checking that is
            // refused with code port_api_ssl. Every other error is rethrown unchanged.
            if (!router.tls || !router.tanpaSertifikat || !"port_api_ssl".equals(e.kode)) {
                throw e;
            }
            // A single attempt; its failure propagates to the caller.
            RouterOsClient denganSertifikat = RouterOsClient.sambung(router.host, router.portEfektif(),
                    true, false, router.username, sandi, router.sidikJari, 12000);
            String sidik = denganSertifikat.sidikJari();
            // The upgrade is stored only when a fingerprint was obtained. Updating the router
            // object too stops the caller from saving the same fingerprint again.
            if (sidik != null) {
                gudang.naikkanKeSertifikat(idRouter, sidik);
                router.tanpaSertifikat = false;
                router.sidikJari = sidik;
            }
            return denganSertifikat;
        }
    }

    /**
     * Tambal kejadian yang terlewat dari log router sejak kursor terakhir.
     *
     * @return jumlah kejadian yang direkam
     */
    private int tambalBacklog(Router router) throws IOException {
        // Read once: hentikan may null the field from another thread.
        RouterOsClient sesi = klien;
        if (sesi == null) {
            return 0;
        }
        long uptimeDetik;
        long nowMs;
        List<Map<String, String>> log;
        try {
            List<Map<String, String>> resource = sesi.jalankan("/system/resource/print", null, 15000);
            // The clock is read right after the uptime so the pair anchors log times together.
            nowMs = System.currentTimeMillis();
            uptimeDetik = resource.isEmpty() ? -1 : PembacaLog.uptimeKeDetik(resource.get(0).get("uptime"));

            Map<String, String> kueri = new LinkedHashMap<>();
            kueri.put("?buffer", "mikrobot");
            log = sesi.jalankan("/log/print", kueri, 30000);
        } catch (RouterOsException e) {
            return 0; // router menolak perintah → pelacakan berjalan lewat potret
        }
        // No usable uptime or no log entries: nothing can be timed, so nothing is patched.
        if (uptimeDetik < 0 || log.isEmpty()) {
            return 0;
        }

        // A missing or unparsable cursor means every timed entry in the log counts as new.
        long kursorLama = 0;
        try {
            if (router.kursorLog != null) {
                kursorLama = Long.parseLong(router.kursorLog);
            }
        } catch (NumberFormatException abaikan) {
            // nilai lama tak terbaca—mulai dari nol
        }

        PembacaLog.Tambalan tambalan = PembacaLog.tambalan(log, uptimeDetik, nowMs, kursorLama);
        if (tambalan.kejadian.isEmpty()) {
            return 0;
        }

        int jumlahOnline;
        MesinKejadian.Backlog backlog;
        // Counting, writing the events and saving the cursor happen together, so the next connect
        // does not record the same entries twice.
        synchronized (PusatPantau.kunciTulis(routerId)) {
            jumlahOnline = gudang.hitungStatus(routerId)[0];
            backlog = MesinKejadian.nilaiBadaiBacklog(tambalan.kejadian, jumlahOnline);
            gudang.tulisKejadian(routerId, tambalan.kejadian);
            gudang.simpanKursorLog(routerId, String.valueOf(tambalan.kursor));
        }
        // The listener is called outside the lock so a slow listener does not hold up stream
        // writes.
        pendengar.kejadian(routerId, tambalan.kejadian, backlog.badai, backlog.jumlahTurunBadai);
        return tambalan.kejadian.size();
    }

    /** Satu potret penuh kondisi PPPoE, disiram ke lapis data. */
    private void potret(Router router, boolean paksa) throws IOException {
        RouterOsClient sesi = klien;
        if (sesi == null) {
            return;
        }

        List<Map<String, String>> rahasia = sesi.jalankan("/ppp/secret/print", null, 30000);
        long nowMs = System.currentTimeMillis();
        List<Map<String, String>> aktif = sesi.jalankan("/ppp/active/print", null, 30000);
        // True on the router's first snapshot, or when forced after a backlog patch.
        boolean awal = !router.bootstrapSelesai || paksa;
        MesinKejadian.Perubahan semua;
        synchronized (PusatPantau.kunciTulis(routerId)) {
            semua = MesinKejadian.dariSnapshot(gudang.pelanggan(routerId), rahasia, aktif, nowMs, awal);
            gudang.terapkan(routerId, semua);
            // Only the store is marked. putaranPotret reloads the router each round, so it sees
            // the change.
            if (!router.bootstrapSelesai) {
                gudang.tandaiBootstrapSelesai(routerId);
            }
        }
        if (!semua.kejadian.isEmpty()) {
            pendengar.kejadian(routerId, semua.kejadian, semua.badai, semua.jumlahTurunBadai);
        }
    }

    // -------------------------------------------------------------------
    // Aliran realtime
    // -------------------------------------------------------------------

    private void mulaiAliran() throws IOException {
        final RouterOsClient sesi = klien;
        if (sesi == null) {
            return;
        }
        // Kueri kosong = semua entri.
        sesi.dengarkan("/ppp/active/listen", null, new RouterOsClient.AliranPendengar() {
            @Override
            public void baris(Map<String, String> baris) {
                try {
                    MesinKejadian.Perubahan perubahan;
                    synchronized (PusatPantau.kunciTulis(routerId)) {
                        // After a reconnect, lines still arriving from the old session are dropped
                        // under the lock, so two sessions never write for the same router.
                        if (!berjalan.get() || klien != sesi) {
                            return; // kabar dari sambungan yang sudah ditinggalkan diabaikan
                        }
                        perubahan = MesinKejadian.dariAliran(gudang.pelanggan(routerId), baris,
                                System.currentTimeMillis(), jendelaBadai);
                        gudang.terapkan(routerId, perubahan);
                    }
                    if (!perubahan.kejadian.isEmpty()) {
                        pendengar.kejadian(routerId, perubahan.kejadian, perubahan.badai, perubahan.jumlahTurunBadai);
                    }
                } catch (RuntimeException e) {
                    // Satu kabar yang tidak bisa dibaca tidak boleh memutus sambungan.
                    pendengar.status(routerId, TERSAMBUNG, "Satu kabar dari router tidak dapat diproses dan dilewati.");
                }
            }

            @Override
            public void selesai(String pesan) {
                // Only the end of the current session's stream triggers a retry. Ends from
                // sessions closed by pasangKlien are ignored.
                if (berjalan.get() && klien == sesi) {
                    pendengar.status(routerId, TERPUTUS, pesan);
                    jadwalkanSambungUlang();
                }
            }
        });
    }

    // -------------------------------------------------------------------
    // Potret berkala
    // -------------------------------------------------------------------

    private void jadwalkanPotret() {
        batalkanPotret();
        // Fixed delay: each snapshot starts potretMs after the previous one finishes. The first
        // waits too, since one was just taken.
        potretBerkala = jadwal.scheduleWithFixedDelay(
                this::putaranPotret, potretMs, potretMs, TimeUnit.MILLISECONDS);
    }

    private void putaranPotret() {
        if (!berjalan.get() || klien == null) {
            return;
        }
        try {
            Router router = gudang.router(routerId);
            if (router != null) {
                potret(router, false);
            }
            pangkasBilaWaktunya();
        } catch (Throwable e) {
            gagal(e);
        }
    }

    private void pangkasBilaWaktunya() {
        // Touched only on the scheduler thread, so no lock. 288 snapshots × 5 minutes = 1440
        // minutes = 24 hours.
        potretSejakPangkas++;
        if (potretSejakPangkas >= PANGKAS_TIAP_POTRET) {
            potretSejakPangkas = 0;
            try {
                gudang.pangkas(RETENSI_HARI, System.currentTimeMillis());
            } catch (RuntimeException e) {
                // Kegagalan pemangkasan tidak boleh memutus pemantauan.
            }
        }
    }

    private void batalkanPotret() {
        ScheduledFuture<?> p = potretBerkala;
        potretBerkala = null;
        if (p != null) {
            // cancel(false) lets a running snapshot finish.
            p.cancel(false);
        }
    }

    // -------------------------------------------------------------------
    // Sambung ulang
    // -------------------------------------------------------------------

    private void jadwalkanSambungUlang() {
        batalkanPotret();
        // Klien lama ditutup DULU—lalu baru sambungan ULANG dijadwalkan, supaya
        // tak pernah ada dua sambungan terbuka ke router yang sama.
        pasangKlien(null);
        // Only one retry can be pending, even when a stream end and a snapshot failure report the
        // same drop.
        if (!berjalan.get() || !sambungUlangTertunda.compareAndSet(false, true)) {
            return;
        }

        long sejak = tersambungSejak;
        tersambungSejak = 0;
        // Example: connected at T, dropped at T+3 min, which is at least 2 min, so the wait goes
        // back to 5 s.
        if (sejak > 0 && System.currentTimeMillis() - sejak >= SEHAT_MS) {
            // Sambungan yang sempat sehat agak lama: putusnya hal baru, bukan
            // lanjutan kegagalan lama—mulai lagi dari jeda terkecil.
            jedaSambungUlang = SAMBUNG_ULANG_AWAL_MS;
        }

        long tunggu = jedaSambungUlang;
        // The wait doubles, capped at 5 minutes: 5, 10, 20, 40, 80, 160 and then 300 s.
        jedaSambungUlang = Math.min(jedaSambungUlang * 2, SAMBUNG_ULANG_MAKS_MS);
        try {
            sambungUlangBerikut = jadwal.schedule(
                    this::putaranSambung, tunggu, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // The executor is shut down (matikan), so stop for good.
            sambungUlangTertunda.set(false);
            berjalan.set(false);
        }
    }

    private void batalkanSambungUlang() {
        ScheduledFuture<?> p = sambungUlangBerikut;
        sambungUlangBerikut = null;
        // Cleared so a later mulai can schedule retries again.
        sambungUlangTertunda.set(false);
        if (p != null) {
            p.cancel(false);
        }
    }

    /**
     * synchronized so each replaced client is closed exactly once. Installing the same client
     * again does not close it.
     */
    private synchronized void pasangKlien(RouterOsClient baru) {
        RouterOsClient lama = klien;
        klien = baru;
        if (lama != null && lama != baru) {
            lama.close();
        }
    }
}
