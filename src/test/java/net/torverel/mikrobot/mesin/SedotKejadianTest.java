/*
 * Tests the FCM service and SedotKejadian, which pulls router events from ServerPengganti under
 * /api/v1, taken from lines of a temporary JSONL file. Server router ids map to local ids through
 * mikrobot.router.peta. Events are saved in GudangSqlite, the pull cursor is kept in
 * mikrobot.kejadian.sejak, and down events become notifications through NotifKejadian. Setup
 * stores a local router named Kantor as the mapping target.
 */
package net.torverel.mikrobot.mesin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.torverel.mikrobot.LayananNotifFcm;
import net.torverel.mikrobot.LayananPantau;
import net.torverel.mikrobot.data.GudangSqlite;
import net.torverel.mikrobot.data.Router;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pengganti.ServerPengganti;

/** Ketukan FCM dan penarikan kejadian dari server pengganti. */
@RunWith(RobolectricTestRunner.class)
public class SedotKejadianTest {

    private Application app;
    private SharedPreferences prefs;
    private File berkas;
    private ServerPengganti server;
    private String alamat;
    private long idLokal;

    @Before
    public void siapkan() throws Exception {
        Uji.bersihkan();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
        berkas = File.createTempFile("kejadian", ".jsonl");
        server = new ServerPengganti(0, berkas, berkas.getParentFile());
        alamat = "http://127.0.0.1:" + server.port() + "/api/v1";
        Router r = new Router();
        r.nama = "Kantor";
        r.host = "127.0.0.1";
        r.username = "admin";
        idLokal = PusatPantau.gudang(app).simpanRouter(r);
    }

    @After
    public void tutup() throws Exception {
        server.close();
        berkas.delete();
        Uji.bersihkan();
    }

    /**
     * Builds one event line whose waktu_router hour and minute come from menit: for example, 600
     * gives 10:00 and 251 gives 04:11.
     */
    private static String kejadian(long id, long routerId, String pengguna, String jenis, int menit) {
        return String.format("{\"id\":%d,\"router_id\":%d,\"pengguna\":\"%s\",\"jenis\":\"%s\","
                + "\"waktu_router\":\"2026-12-16T%02d:%02d:00+07:00\",\"diterima_pada\":null,"
                + "\"alamat_ip\":\"10.1.1.1\",\"id_pemanggil\":null}", id, routerId, pengguna, jenis,
                menit / 60, menit % 60);
    }

    @Test
    public void tokenFcmDisimpanSekaliDanPesanLainDiabaikan() {
        LayananNotifFcm fcm = Robolectric.buildService(LayananNotifFcm.class).create().get();
        // The first token is stored, and KUNCI_FCM_BARU is set to "1" so the page knows to resend
        // it.
        fcm.onNewToken("token-1");
        assertEquals("token-1", prefs.getString(LayananNotifFcm.KUNCI_FCM, null));
        assertEquals("1", prefs.getString(LayananNotifFcm.KUNCI_FCM_BARU, null));
        // Halaman sudah mengirim ulang; token yang sama tidak menandai ulang.
        prefs.edit().putString(LayananNotifFcm.KUNCI_FCM_BARU, "0").commit();
        // Receiving the same token again leaves the flag at "0".
        fcm.onNewToken("token-1");
        assertEquals("0", prefs.getString(LayananNotifFcm.KUNCI_FCM_BARU, null));

        prefs.edit().putString("mikrobot.token", "tkn").putString("mikrobot.router.peta", "{}").commit();
        // A message whose jenis is "lain" starts no pull: even with a token and a map set, the
        // cursor stays unset.
        fcm.onMessageReceived(new RemoteMessage.Builder("x@fcm").addData("jenis", "lain").build());
        assertEquals(null, prefs.getString("mikrobot.kejadian.sejak", null));
    }

    @Test
    public void kejadianServerDipetakanDisimpanBerhalamanLaluDiberitahukan() throws Exception {
        List<String> baris = new ArrayList<>();
        // 250 kejadian bergantian putus/naik, semenit sekali: dua halaman (batas 200).
        for (int i = 1; i <= 250; i++) baris.add(kejadian(i, 17, "budi", i % 2 == 1 ? "putus" : "naik", i));
        // Server router 99 appears in no map entry.
        baris.add(kejadian(251, 99, "asing", "putus", 251));  // router server tanpa peta
        Files.write(berkas.toPath(), baris);

        // Tanpa token atau tanpa peta, tidak ada yang diambil.
        assertEquals(0, SedotKejadian.jalankan(app, alamat).tersimpan);
        prefs.edit().putString("mikrobot.token", "tkn").commit();
        assertEquals(0, SedotKejadian.jalankan(app, alamat).tersimpan);
        assertEquals(0, server.permintaanKejadian());

        prefs.edit().putString("mikrobot.router.peta", "{\"" + idLokal + "\":17}").commit();
        SedotKejadian.Hasil hasil = SedotKejadian.jalankan(app, alamat);
        assertEquals(2, server.permintaanKejadian());
        // After two pages the cursor reaches 251, past the unmapped row, so that row is not
        // requested again.
        assertEquals("251", prefs.getString("mikrobot.kejadian.sejak", null));
        GudangSqlite gudang = PusatPantau.gudang(app);
        assertEquals(hasil.tersimpan, gudang.kejadianTerbaru(idLokal, 1000).size());
        // More than 200 saved proves that rows from the second page were stored.
        assertTrue(hasil.tersimpan > 200);
        // The notification title begins with the local router name Kantor, not the server id.
        assertTrue(Uji.notifikasi(app).toString(), Uji.notifikasi(app).stream().anyMatch(n -> n.startsWith("Kantor: ")));
    }

    @Test
    public void satuPutusServerDiberitahukanSekaliSaatLayananBerjalan() throws Exception {
        // User a comes up at 09:59 and drops at 10:00, with IP 10.1.1.1.
        Files.write(berkas.toPath(), List.of(kejadian(1, 17, "a", "naik", 599), kejadian(2, 17, "a", "putus", 600)));
        prefs.edit().putString("mikrobot.token", "tkn")
                .putString("mikrobot.router.peta", "{\"" + idLokal + "\":17}").commit();
        // onCreate layanan memasang pendengar tetapnya (yang meneruskan ke NotifKejadian).
        Robolectric.buildService(LayananPantau.class).create();

        // Both rows are saved. The drop then reaches the service listener and shows up as a
        // notification using the IP from alamat_ip.
        assertEquals(2, SedotKejadian.jalankan(app, alamat).tersimpan);
        List<String> n = Uji.notifikasi(app);
        assertTrue(n.toString(), n.contains("Kantor: PPPoE offline | a · IP terakhir 10.1.1.1"));
    }
}
