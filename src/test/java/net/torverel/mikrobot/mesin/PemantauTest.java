/*
 * Drives live monitoring against RouterPengganti. Each router is stored with a password sealed by
 * Brankas, and PusatPantau.pantau starts a monitor whose listener records status strings and
 * forwards event batches to NotifKejadian. Tests wait by polling the database, the status list and
 * Uji.notifikasi. They cover the first snapshot, drops and reconnects, the per-router write lock,
 * storm grouping and log backfill after a reconnect. Separately, the cursor rule of
 * PembacaLog.tambalan is tested without a router.
 */
package net.torverel.mikrobot.mesin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.torverel.mikrobot.KeystoreUji;
import net.torverel.mikrobot.data.Brankas;
import net.torverel.mikrobot.data.GudangSqlite;
import net.torverel.mikrobot.data.Kejadian;
import net.torverel.mikrobot.data.Router;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pengganti.RouterPengganti;

/**
 * Pemantauan lewat router pengganti: PusatPantau.pantau dengan pendengar yang meneruskan ke
 * NotifKejadian seperti pendengar LayananPantau.
 */
@RunWith(RobolectricTestRunner.class)
public class PemantauTest {

    private Application app;
    private GudangSqlite gudang;
    private RouterPengganti router;
    private long id;
    /**
     * The monitor calls status while the test polls and clears this list, hence a copy-on-write
     * list.
     */
    final List<String> status = new CopyOnWriteArrayList<>();

    /**
     * Keeps only the state string from each status call, dropping the router id and message. Event
     * batches go on to NotifKejadian with their storm flag and start index intact.
     */
    private final Pemantau.Pendengar pendengar = new Pemantau.Pendengar() {
        @Override public void status(long idRouter, String s, String pesan) { status.add(s); }
        @Override public void kejadian(long idRouter, List<Kejadian> k, boolean badai, int mulai) {
            NotifKejadian.milik(app).terima(idRouter, k, badai, mulai);
        }
    };

    @Before
    public void siapkan() throws Exception {
        Uji.bersihkan();
        app = RuntimeEnvironment.getApplication();
        gudang = PusatPantau.gudang(app);
        // The admin/rahasia credentials must match the username and sealed password that
        // simpanRouter stores.
        router = RouterPengganti.biasa(0, "admin", "rahasia");
    }

    @After
    public void tutup() throws Exception {
        Uji.bersihkan();
        router.close();
    }

    /** Router tersimpan dengan sandi disegel Brankas, sama seperti simpanRouter plugin. */
    static long simpanRouter(GudangSqlite gudang, RouterPengganti router) throws Exception {
        // KeystoreUji.pasang runs before Brankas.kunci seals the password.
        KeystoreUji.pasang();
        Router r = new Router();
        r.nama = "R1";
        r.host = "127.0.0.1";
        r.port = router.port();
        r.username = "admin";
        r.sandiTersandi = Brankas.kunci("rahasia");
        return gudang.simpanRouter(r);
    }

    static void tunggu(BooleanSupplier syarat) throws InterruptedException {
        // Polls every 50 ms for up to 20 s; on timeout it throws AssertionError, which fails the
        // test.
        long batas = System.currentTimeMillis() + 20_000;
        while (!syarat.getAsBoolean()) {
            if (System.currentTimeMillis() > batas) throw new AssertionError("Waktu habis menunggu");
            Thread.sleep(50);
        }
    }

    private void mulai(int jumlahOnline) throws Exception {
        for (int i = 0; i < jumlahOnline; i++) {
            router.tambahSecret("u" + i, "x", "default");
            router.masuk("u" + i, "10.0.0." + (i + 2), "AA:00:" + i);
        }
        id = simpanRouter(gudang, router);
        PusatPantau.pantau(app, id, pendengar);
        // Waits until the online count (index 0 of hitungStatus) equals jumlahOnline and the
        // router reports exactly one open stream. Changes made after this point therefore arrive
        // as events.
        tunggu(() -> gudang.hitungStatus(id)[0] == jumlahOnline && router.jumlahAliran() == 1);
    }

    @Test
    public void putusDanNaikLewatAliranTercatatDanDiberitahukan() throws Exception {
        mulai(3);
        // Potret pertama mengisi pelanggan tanpa kejadian.
        assertEquals(3, gudang.pelanggan(id).size());
        assertTrue(gudang.kejadianTerbaru(id, 10).isEmpty());
        assertTrue(gudang.router(id).bootstrapSelesai);

        // A single logout should yield a down event with sebab "sendiri". It should also count
        // once in today's ranking and produce a notification naming the last IP, 10.0.0.3.
        router.keluar("u1");
        tunggu(() -> gudang.kejadianTerbaru(id, 10).size() == 1);
        Map<String, Object> putus = gudang.kejadianTerbaru(id, 10).get(0);
        assertEquals("u1", putus.get("username"));
        assertEquals(false, putus.get("naik"));
        assertEquals("sendiri", putus.get("sebab"));
        List<Map<String, Object>> peringkat =
                gudang.peringkatHarian(id, GudangSqlite.tanggalLokal(System.currentTimeMillis()), 10);
        assertEquals(1, peringkat.size());
        assertEquals(1, peringkat.get(0).get("jumlah_putus"));
        tunggu(() -> !Uji.notifikasi(app).isEmpty());
        assertEquals("R1: PPPoE offline | u1 · IP terakhir 10.0.0.3", Uji.notifikasi(app).get(0));

        // The login with a new IP becomes the newest event, at index 0, and brings the online
        // count back to 3.
        router.masuk("u1", "10.0.0.9", "AA:00:1");
        tunggu(() -> gudang.kejadianTerbaru(id, 10).size() == 2);
        Map<String, Object> naik = gudang.kejadianTerbaru(id, 10).get(0);
        assertEquals(true, naik.get("naik"));
        assertEquals("10.0.0.9", naik.get("ip"));
        assertEquals(3, gudang.hitungStatus(id)[0]);
    }

    @Test
    public void aliranMenungguKunciTulisYangDipegangPenulisLain() throws Exception {
        mulai(2);
        // Selama penulis lain (mis. SedotKejadian) memegang kunci tulis router, aliran tidak menulis.
        synchronized (PusatPantau.kunciTulis(id)) {
            router.keluar("u0");
            Thread.sleep(500);
            assertTrue(gudang.kejadianTerbaru(id, 10).isEmpty());
        }
        tunggu(() -> gudang.kejadianTerbaru(id, 10).size() == 1);
        // Pendengar selesai sebelum uji ditutup, supaya notifikasinya tak jatuh ke uji berikutnya.
        tunggu(() -> !Uji.notifikasi(app).isEmpty());
    }

    @Test
    public void limaPutusDariSepuluhMenjadiBadaiRouter() throws Exception {
        // When 5 of 10 users drop, every event gets sebab "router", today's ranking stays empty,
        // and a single summary notification replaces five separate ones.
        mulai(10);
        for (int i = 0; i < 5; i++) router.keluar("u" + i);
        tunggu(() -> gudang.kejadianTerbaru(id, 20).size() == 5);
        for (Map<String, Object> k : gudang.kejadianTerbaru(id, 20)) assertEquals("router", k.get("sebab"));
        // Rollup dikoreksi: putus karena badai bukan gangguan per pelanggan.
        assertTrue(gudang.peringkatHarian(id, GudangSqlite.tanggalLokal(System.currentTimeMillis()), 10).isEmpty());
        tunggu(() -> Uji.notifikasi(app).toString().contains("R1: 5 pelanggan terputus bersamaan"));
        List<String> judul = Uji.notifikasi(app);
        assertEquals(judul.toString(), 1, judul.size());
        assertTrue(judul.get(0), judul.get(0).startsWith("R1: 5 pelanggan terputus bersamaan"));
    }

    @Test
    public void logSelamaAplikasiPergiDitambalDanSambungUlangSendiri() throws Exception {
        // Skrip on-down router menulis ke log "mikrobot" saat aplikasi tidak tersambung.
        router.catatLog("MIKROBOT|down|u7|10.0.0.7|AA:07|" + router.uptime());
        mulai(1);
        tunggu(() -> gudang.kejadianTerbaru(id, 10).size() == 1);
        assertEquals("u7", gudang.kejadianTerbaru(id, 10).get(0).get("username"));
        long kursor1 = Long.parseLong(gudang.router(id).kursorLog);

        // Waits just over 2 s so the u8 entry carries a later uptime than u7's entry.
        Thread.sleep(2100);
        router.catatLog("MIKROBOT|down|u8|||" + router.uptime());
        status.clear();
        // Cutting every connection must produce TERPUTUS, then a reconnect with no outside help.
        // After reconnecting, the monitor backfills u8, the log cursor moves forward, and u7 is
        // not stored twice.
        router.putuskanSemua();
        tunggu(() -> status.contains(Pemantau.TERPUTUS));
        // Sambung ulang sendiri setelah jeda awal, lalu entri baru ditambal.
        tunggu(() -> status.contains(Pemantau.TERSAMBUNG) && gudang.kejadianTerbaru(id, 10).stream()
                .anyMatch(k -> "u8".equals(k.get("username"))));
        assertTrue(Long.parseLong(gudang.router(id).kursorLog) > kursor1);
        assertEquals(1, gudang.kejadianTerbaru(id, 10).stream()
                .filter(k -> "u7".equals(k.get("username"))).count());
        assertTrue(PusatPantau.berjalan(id));
        assertFalse(PusatPantau.pemantau(id).klienTersambung() == null);
    }

    @Test
    public void entriLogYangSudahDitambalTidakDitambalLagi() {
        // Tambalan pertama: uptime 100 s pada jam 1.000.000 ms, entri di uptime 95.
        List<Map<String, String>> log = new ArrayList<>(
                List.of(Map.of("message", "MIKROBOT|down|u1|||95s")));
        PembacaLog.Tambalan pertama = PembacaLog.tambalan(log, 100, 1_000_000, 0);
        assertEquals(1, pertama.kejadian.size());
        // 10,6 s jam kemudian uptime terbaca 110: entri lama jatuh 600 ms setelah kursor.
        log.add(Map.of("message", "MIKROBOT|up|u2|||108s"));
        // At clock 1 010 600 ms and uptime 110 s, boot moves to 900 600 ms, which shifts u1 to 995
        // 600 ms. Only u2 at 108 s comes back, so that 600 ms drift does not make u1 new again.
        PembacaLog.Tambalan kedua = PembacaLog.tambalan(log, 110, 1_010_600, pertama.kursor);
        assertEquals(1, kedua.kejadian.size());
        assertEquals("u2", kedua.kejadian.get(0).username);
    }
}
