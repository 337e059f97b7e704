package net.torverel.mikrobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.List;

import net.torverel.mikrobot.data.Brankas;
import net.torverel.mikrobot.data.GudangSqlite;
import net.torverel.mikrobot.data.Kejadian;
import net.torverel.mikrobot.data.Pelanggan;
import net.torverel.mikrobot.mesin.MesinKejadian;
import net.torverel.mikrobot.mesin.PusatPantau;
import net.torverel.mikrobot.mesin.Uji;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pengganti.RouterPengganti;

/** Setiap pekerjaan plugin dipanggil lewat jembatan, seperti oleh halaman. */
@RunWith(RobolectricTestRunner.class)
public class MikrobotPluginTest {

    private Halaman h;
    private RouterPengganti router;

    @Before
    public void buka() throws Exception {
        Uji.bersihkan();
        h = Halaman.buka();
        router = RouterPengganti.biasa(0, "admin", "rahasia");
    }

    @After
    public void tutup() throws Exception {
        Uji.bersihkan();
        router.close();
    }

    private GudangSqlite gudang() {
        return PusatPantau.gudang(RuntimeEnvironment.getApplication());
    }

    private static JSONObject opsi(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject data(JSONObject jawaban) {
        assertTrue(jawaban.toString(), jawaban.optBoolean("success"));
        return jawaban.optJSONObject("data");
    }

    private static JSONObject galat(JSONObject jawaban) {
        assertFalse(jawaban.toString(), jawaban.optBoolean("success"));
        return jawaban.optJSONObject("error");
    }

    private long simpanRouter() throws Exception {
        return data(h.panggil("simpanRouter", opsi("nama", "Kantor", "host", "127.0.0.1", "port", router.port(),
                "tls", false, "username", "admin", "sandi", "rahasia"))).getLong("id");
    }

    /** Router disimpan lewat plugin, lalu pemantaunya dijalankan seperti oleh LayananPantau. */
    private long routerTersambung() throws Exception {
        router.tambahSecret("budi", "sandi-budi", "default");
        router.tambahProfil("default", "", "");
        router.tambahProfil("lain", ":log info orang-lain", "");
        router.masuk("budi", "10.0.0.2", "AA:01");
        long id = simpanRouter();
        PusatPantau.pantau(RuntimeEnvironment.getApplication(), id, null);
        long batas = System.currentTimeMillis() + 20_000;
        while (PusatPantau.pemantau(id).klienTersambung() == null || router.jumlahAliran() == 0) {
            if (System.currentTimeMillis() > batas) throw new AssertionError("Router tak tersambung");
            Thread.sleep(50);
        }
        return id;
    }

    @Test
    public void routerDisimpanDidaftarDiaturDanDihapus() throws Exception {
        long id = simpanRouter();
        JSONObject r = data(h.panggil("daftarRouter", null)).getJSONArray("router").getJSONObject(0);
        assertEquals("Kantor", r.getString("nama"));
        assertFalse(r.has("sandi") || r.has("sandiTersandi"));
        assertFalse(r.getBoolean("berjalan"));
        String tersegel = gudang().router(id).sandiTersandi;
        assertEquals("rahasia", Brankas.buka(tersegel));

        // Disimpan lagi tanpa sandi: sandi tersegel lama tetap dipakai.
        data(h.panggil("simpanRouter", opsi("id", id, "nama", "Kantor 2", "host", "127.0.0.1",
                "port", router.port(), "username", "admin")));
        assertEquals(tersegel, gudang().router(id).sandiTersandi);
        assertEquals("Kantor 2", gudang().router(id).nama);

        data(h.panggil("aturAktif", opsi("id", id, "aktif", false)));
        assertFalse(gudang().router(id).aktif);
        // Tanpa lisensi, pemantauan tidak dinyalakan.
        JSONObject mulai = data(h.panggil("mulaiPemantauan", null));
        assertFalse(mulai.getBoolean("dinyalakan"));
        assertFalse(mulai.getString("alasan").isEmpty());

        gudang().tulisKejadian(id, List.of(new Kejadian("budi", false, System.currentTimeMillis())));
        data(h.panggil("hapusRouter", opsi("id", id)));
        assertEquals(0, data(h.panggil("daftarRouter", null)).getJSONArray("router").length());
        assertTrue(gudang().kejadianTerbaru(id, 10).isEmpty());
    }

    @Test
    public void tesKoneksiMembacaInfoAtauMenolakDenganKode() throws Exception {
        router.tambahSecret("budi", "x", null);
        JSONObject info = data(h.panggil("tesKoneksi", opsi("host", "127.0.0.1", "port", router.port(),
                "tls", false, "username", "admin", "sandi", "rahasia")));
        assertEquals("7.16 (stable)", info.getString("versi"));
        assertEquals(1, info.getInt("pppSecret"));
        assertEquals("MikroTik-Pengganti", info.getString("identitas"));

        JSONObject e = galat(h.panggil("tesKoneksi", opsi("host", "", "port", router.port(),
                "username", "admin", "sandi", "rahasia")));
        assertEquals("host_kosong", e.getString("code"));
        assertFalse(e.getString("message").isEmpty());
    }

    @Test
    public void riwayatDariGudang() throws Exception {
        long id = simpanRouter();
        long kini = System.currentTimeMillis();
        MesinKejadian.Perubahan p = new MesinKejadian.Perubahan();
        for (String nama : new String[]{"budi", "sari"}) {
            Pelanggan c = new Pelanggan(nama);
            c.dariSecret = true;
            c.online = nama.equals("sari");
            c.sejak = kini;
            p.pelanggan.put(nama, c);
            p.tersentuh.add(nama);
        }
        p.kejadian.add(new Kejadian("budi", false, kini - 2000));
        p.kejadian.add(new Kejadian("budi", false, kini - 1000));
        gudang().terapkan(id, p);
        String hariIni = GudangSqlite.tanggalLokal(kini);

        JSONObject s = data(h.panggil("hitungStatus", opsi("id", id)));
        assertEquals(1, s.getInt("online"));
        assertEquals(1, s.getInt("offlineAktif"));
        assertEquals(2, s.getInt("total"));
        assertEquals(2, s.getInt("dariSecret"));
        JSONArray cari = data(h.panggil("cariPelanggan", opsi("id", id, "q", "bu", "status", "offline", "batas", 10)))
                .getJSONArray("hasil");
        assertEquals(1, cari.length());
        assertEquals("budi", cari.getJSONObject(0).getString("username"));
        JSONObject peringkat = data(h.panggil("peringkatHarian", opsi("id", id, "tanggal", hariIni, "batas", 5)))
                .getJSONArray("hasil").getJSONObject(0);
        assertEquals(2, peringkat.getInt("jumlah_putus"));
        assertEquals(kini - 1000, peringkat.getLong("terakhir"));
        assertEquals(2, data(h.panggil("putusHarian", opsi("id", id, "username", "budi", "tanggal", hariIni)))
                .getJSONArray("hasil").length());
        assertEquals(kini - 1000, data(h.panggil("kejadianTerbaru", opsi("id", id, "batas", 1)))
                .getJSONArray("hasil").getJSONObject(0).getLong("waktu"));

        assertEquals("Tanggal tidak sah: 16-12-2026", galat(h.panggil("peringkatHarian",
                opsi("id", id, "tanggal", "16-12-2026"))).getString("message"));
    }

    @Test
    public void bacaanSambunganHidupDanSkripPpp() throws Exception {
        long id = routerTersambung();
        assertEquals("7.16 (stable)", data(h.panggil("infoRouter", opsi("id", id))).getString("versi"));

        JSONObject ppp = data(h.panggil("bacaPpp", opsi("id", id)));
        JSONObject secret = ppp.getJSONArray("secret").getJSONObject(0);
        assertEquals("budi", secret.getString("name"));
        assertFalse(secret.has("password"));
        assertEquals("10.0.0.2", ppp.getJSONArray("aktif").getJSONObject(0).getString("address"));
        assertNotNull(ppp.getString("jamRouter"));

        JSONObject st = data(h.panggil("statusSkrip", opsi("id", id)));
        assertEquals(2, st.getInt("profile"));
        assertEquals(0, st.getInt("terpasang"));
        assertEquals("lain", st.getJSONArray("namaDipakaiOrangLain").getString(0));
        assertEquals("7.16 (stable)", st.getString("versi"));
        assertEquals(2, data(h.panggil("pasangSkrip", opsi("id", id, "onUp", ":log info \"MIKROBOT|up\" # mikrobot",
                "onDown", ":log info \"MIKROBOT|down\" # mikrobot"))).getInt("disentuh"));
        assertEquals(2, data(h.panggil("lepasSkrip", opsi("id", id))).getInt("disentuh"));
        assertEquals("Perintah skrip kosong.",
                galat(h.panggil("pasangSkrip", opsi("id", id, "onUp", "", "onDown", "x"))).getString("message"));

        // Router yang tidak dipantau tidak punya sambungan hidup.
        assertTrue(galat(h.panggil("infoRouter", opsi("id", 99))).getString("message").contains("belum tersambung"));
    }

    @Test
    public void aliranDiteruskanKeHalamanSampaiDibatalkan() throws Exception {
        long id = routerTersambung();
        String pendengar = h.kirim("Mikrobot", "addListener", opsi("eventName", "aliran"));
        String tag = data(h.panggil("dengarkan", opsi("id", id, "perintah", "/ppp/active/listen")))
                .getString("tag");
        router.masuk("sari", "10.0.0.3", "AA:02");
        JSONObject baris = data(h.tunggu(pendengar, 1).get(0));
        assertEquals(tag, baris.getString("tag"));
        assertEquals("sari", baris.getJSONObject("baris").getString("name"));

        data(h.panggil("batalkan", opsi("id", id, "tag", tag)));
        JSONObject akhir = data(h.tunggu(pendengar, 2).get(1));
        assertTrue(akhir.getBoolean("selesai"));
        assertEquals(tag, akhir.getString("tag"));
    }

    @Test
    public void pembaruanHanyaDariHostSahDanDipasangLewatFileProvider() throws Exception {
        JSONObject e = galat(h.panggil("unduhPembaruan", opsi("alamat", "http://127.0.0.1/mikrobot.apk",
                "sidik", "0".repeat(64), "ukuran", 10)));
        assertEquals("pembaruan_alamat", e.getString("code"));

        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pembaruan");
        folder.mkdirs();
        File apk = new File(folder, "mikrobot-0123456789ab.apk");
        apk.createNewFile();
        data(h.panggil("pasangPembaruan", opsi("berkas", apk.getAbsolutePath())));
        Intent pasang = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pasang.getAction());
        assertEquals("content", pasang.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", pasang.getType());
        assertTrue((pasang.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void identitasPerangkat() throws Exception {
        JSONObject id = data(h.panggil("identitas", null));
        assertTrue(id.getString("sidikJari").matches("[0-9a-f]{64}"));
        assertFalse(id.getString("model").isEmpty());
    }
}
