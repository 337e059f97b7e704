/*
 * Tests the license gate. PerbaruiLisensi asks ServerPengganti for a license and stores a snapshot
 * under mikrobot.lisensi in CapacitorStorage, and GerbangLisensi.periksa later judges from what
 * was stored. LayananPantau stops and notifies when the gate refuses. The offline rules of
 * GerbangLisensi.nilai are checked directly with a fixed clock value, and Uji.bersihkan runs
 * before and after every test.
 */
package net.torverel.mikrobot.mesin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import net.torverel.mikrobot.LayananPantau;
import net.torverel.mikrobot.data.GudangSqlite;
import net.torverel.mikrobot.data.Router;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pengganti.ServerPengganti;

@RunWith(RobolectricTestRunner.class)
public class LisensiTest {

    /**
     * One day in milliseconds, used to build the clock values passed to nilai.
     */
    private static final long HARI = GerbangLisensi.HARI_MS;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void siapkan() throws Exception {
        Uji.bersihkan();
        app = RuntimeEnvironment.getApplication();
        // The same preferences file the code under test reads, as the later checks on
        // mikrobot.token, mikrobot.lisensi and the service stop flag show.
        prefs = app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    }

    @After
    public void tutup() throws Exception {
        Uji.bersihkan();
    }

    @Test
    public void serverMenolakLaluGerbangMenolakDenganTeksServer() throws Exception {
        try (ServerPengganti server = new ServerPengganti(0, new File("tidak-ada"), new File("."))) {
            String dasar = "http://127.0.0.1:" + server.port() + "/api/v1";
            prefs.edit().putString("mikrobot.token", "tkn").commit();
            // With a token present the request is made and the server refuses, so the result is
            // DITOLAK. A snapshot is still written, with boleh_memantau false.
            PerbaruiLisensi.Jawaban j = PerbaruiLisensi.jalankan(app, dasar);
            assertEquals(PerbaruiLisensi.Hasil.DITOLAK, j.hasil);
            JSONObject snap = new JSONObject(prefs.getString("mikrobot.lisensi", null));
            assertFalse(snap.getBoolean("boleh_memantau"));
            GerbangLisensi.Hasil h = GerbangLisensi.periksa(app);
            assertFalse(h.boleh);
            // The gate's reason equals the server's own message, so that text travels through the
            // stored snapshot rather than being rebuilt.
            assertEquals(j.pesan, h.alasan);
            assertTrue(h.alasan.startsWith("Server pengganti tidak memberi lisensi"));

            // Tanpa token, tidak ada permintaan.
            prefs.edit().putString("mikrobot.token", " ").commit();
            // A whitespace-only token counts as absent, which gives TIDAK_MASUK rather than
            // DITOLAK.
            assertEquals(PerbaruiLisensi.Hasil.TIDAK_MASUK, PerbaruiLisensi.jalankan(app, dasar).hasil);
        }
    }

    @Test
    public void layananTanpaLisensiBerhentiDanMemberiTahu() throws Exception {
        // Stores a router so the service has something to monitor; this test puts no token or
        // license into prefs.
        Router r = new Router();
        r.nama = "R1";
        r.host = "127.0.0.1";
        r.username = "admin";
        PusatPantau.gudang(app).simpanRouter(r);

        // Without a token the gate refuses. No monitor starts, the stop flag
        // PREF_DIHENTIKAN_LISENSI is set to "1", and a notification carrying BELUM_MASUK appears
        // on KANAL_KEJADIAN.
        Robolectric.buildService(LayananPantau.class).create().startCommand(0, 1);

        assertEquals(0, PusatPantau.jumlah());
        assertEquals("1", prefs.getString(LayananPantau.PREF_DIHENTIKAN_LISENSI, null));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The stop notification is picked by its title rather than by its position in the list.
        Notification n = shadowOf(nm).getAllNotifications().stream()
                .filter(x -> "Pemantauan MIKROBOT berhenti".equals(
                        String.valueOf(x.extras.getCharSequence(Notification.EXTRA_TITLE))))
                .findFirst().orElseThrow();
        assertEquals(LayananPantau.KANAL_KEJADIAN, n.getChannelId());
        assertEquals(GerbangLisensi.BELUM_MASUK, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aturanLuringGerbang() {
        // Fixes the clock at day 100 so that day offsets stay positive. The snapshot sah allows
        // monitoring and was checked one day before that clock.
        long kini = 100 * HARI;
        String sah = "{\"boleh_memantau\":true,\"diperiksa\":" + (kini - HARI) + "}";
        assertTrue(GerbangLisensi.nilai("t", null, sah, null, kini).boleh);
        // A null token gives BELUM_MASUK even when the snapshot is valid.
        assertEquals(GerbangLisensi.BELUM_MASUK, GerbangLisensi.nilai(null, null, sah, null, kini).alasan);
        // Sesi: tepat 30 hari masih boleh, lewat 1 ms berakhir.
        assertTrue(GerbangLisensi.nilai("t", String.valueOf(kini - 30 * HARI), sah, null, kini).boleh);
        // The second argument is a millisecond time given as a string. At kini minus 30 days minus
        // 1 ms, its age is one millisecond past the 30-day limit.
        assertEquals(GerbangLisensi.SESI_BERAKHIR,
                GerbangLisensi.nilai("t", String.valueOf(kini - 30 * HARI - 1), sah, null, kini).alasan);
        // A snapshot that cannot be parsed is treated as never checked, giving BELUM_DIPERIKSA.
        assertEquals(GerbangLisensi.BELUM_DIPERIKSA, GerbangLisensi.nilai("t", null, "{rusak", null, kini).alasan);
        // Jam mundur lebih dari toleransi 1 menit.
        assertEquals(GerbangLisensi.JAM_MUNDUR,
                GerbangLisensi.nilai("t", null, sah, String.valueOf(kini + 60_001), kini).alasan);
        // The fourth argument lies ahead of kini: 60 000 ms ahead still passes, while 60 001 ms
        // gives JAM_MUNDUR.
        assertTrue(GerbangLisensi.nilai("t", null, sah, String.valueOf(kini + 60_000), kini).boleh);
        // Tenggang luring: bawaan 7 hari, atau dari server; nol diganti 7.
        String lama = "{\"boleh_memantau\":true,\"diperiksa\":" + (kini - 7 * HARI - 1) + "}";
        // This snapshot was checked 7 days plus 1 ms ago, just past the default grace, so it gives
        // PERLU_DIPERBARUI. A grace of 8 days lets it pass, and a grace of 0 is replaced by 7, so
        // it is refused again.
        assertEquals(GerbangLisensi.PERLU_DIPERBARUI, GerbangLisensi.nilai("t", null, lama, null, kini).alasan);
        assertTrue(GerbangLisensi.nilai("t", null, lama.replace("}", ",\"tenggang_luring_hari\":8}"), null, kini).boleh);
        assertFalse(GerbangLisensi.nilai("t", null, lama.replace("}", ",\"tenggang_luring_hari\":0}"), null, kini).boleh);
        // Masa aktif: ditolak tepat 3 hari setelah berlaku_sampai.
        String habis = sah.replace("}", ",\"berlaku_sampai\":\"1970-04-08T00:00:00Z\"}");
        // The berlaku_sampai value falls 97 days after the epoch, so kini at day 100 is exactly 3
        // days later and is refused. One millisecond earlier still passes.
        assertEquals(GerbangLisensi.MASA_AKTIF_HABIS, GerbangLisensi.nilai("t", null, habis, null, kini).alasan);
        assertTrue(GerbangLisensi.nilai("t", null, habis, null, kini - 1).boleh);
        // Server menolak tanpa alasan: teks bawaan.
        assertEquals(GerbangLisensi.TIDAK_AKTIF,
                GerbangLisensi.nilai("t", null, "{\"boleh_memantau\":false}", null, kini).alasan);
    }
}
