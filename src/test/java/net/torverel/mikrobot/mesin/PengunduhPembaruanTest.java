/*
 * Exercises PengunduhPembaruan.unduh over HTTP against ServerPengganti, which serves a temporary
 * directory. A 300 KiB random file is served with its SHA-256 digest computed in advance. The
 * tests check the final file name, its content and the progress reports, and the error code for
 * each rejected case. These run on plain JUnit, without Robolectric.
 */
package net.torverel.mikrobot.mesin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import net.torverel.mikrobot.routeros.RouterOsException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pengganti.ServerPengganti;

/** Unduhan pembaruan lewat overload paket (http, 127.0.0.1) dari server pengganti. */
public class PengunduhPembaruanTest {

    private File asal;
    private File tujuan;
    private ServerPengganti server;
    private byte[] isi;
    private String sidik;

    @Before
    public void siapkan() throws Exception {
        asal = Files.createTempDirectory("unduhan-asal").toFile();
        tujuan = Files.createTempDirectory("unduhan-tujuan").toFile();
        isi = new byte[300 * 1024];
        // Seed 7 gives the same bytes on every run.
        new Random(7).nextBytes(isi);
        Files.write(new File(asal, "mikrobot.apk").toPath(), isi);
        sidik = PengunduhPembaruan.hex(MessageDigest.getInstance("SHA-256").digest(isi));
        // The first argument points to a file that does not exist; files under asal are served at
        // /unduh/<name>.
        server = new ServerPengganti(0, new File(asal, "tidak-ada"), asal);
    }

    @After
    public void tutup() {
        server.close();
        for (File d : new File[]{asal, tujuan}) {
            for (File f : d.listFiles()) f.delete();
            d.delete();
        }
    }

    private File unduh(String nama, String sidikHarapan, long ukuran, PengunduhPembaruan.Progres p,
                       AtomicBoolean batal) throws Exception {
        // The last two arguments are the scheme and host this overload accepts, and they match the
        // URL built here.
        return PengunduhPembaruan.unduh("http://127.0.0.1:" + server.port() + "/unduh/" + nama,
                sidikHarapan, ukuran, tujuan, p, batal, "http", "127.0.0.1");
    }

    private String kode(String nama, String sidikHarapan, long ukuran, AtomicBoolean batal) throws Exception {
        // Returns the RouterOsException code. A call that succeeds fails the test, and every
        // failure must leave no .part file in tujuan.
        try {
            unduh(nama, sidikHarapan, ukuran, null, batal);
            fail("Tidak ada galat");
        } catch (RouterOsException e) {
            // Berkas sementara selalu dibersihkan.
            assertEquals(0, tujuan.listFiles((d, n) -> n.endsWith(".part")).length);
            return e.kode;
        }
        return null;
    }

    @Test
    public void berkasTibaDenganNamaAkhirDanProgres() throws Exception {
        List<long[]> kabar = new ArrayList<>();
        File hasil = unduh("mikrobot.apk", sidik, isi.length, (t, total) -> kabar.add(new long[]{t, total}), null);
        // The final name is "mikrobot-", then the first 12 hex characters of the digest, then
        // ".apk".
        assertEquals("mikrobot-" + sidik.substring(0, 12) + ".apk", hasil.getName());
        assertArrayEquals(isi, Files.readAllBytes(hasil.toPath()));
        // The last progress report is (length, length), and at least two reports arrive.
        assertArrayEquals(new long[]{isi.length, isi.length}, kabar.get(kabar.size() - 1));
        assertFalse(kabar.size() < 2);
    }

    @Test
    public void ukuranSidikBatalDanServerDitolakDenganKodenya() throws Exception {
        // The cases in order are a size off by one, a first hex digit swapped between 0 and 1 so
        // it always differs, a cancel flag already set, and a file the server lacks.
        assertEquals("pembaruan_ukuran", kode("mikrobot.apk", sidik, isi.length + 1, null));
        assertEquals("pembaruan_sidik", kode("mikrobot.apk", sidik.replaceAll("^.", "0".equals(sidik.substring(0, 1)) ? "1" : "0"), isi.length, null));
        assertEquals("pembaruan_batal", kode("mikrobot.apk", sidik, isi.length, new AtomicBoolean(true)));
        assertEquals("pembaruan_server", kode("tidak-ada.apk", sidik, isi.length, null));
    }
}
