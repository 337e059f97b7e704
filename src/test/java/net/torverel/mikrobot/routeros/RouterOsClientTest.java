/*
 * Connects RouterOsClient in each mode to a RouterPengganti on a free loopback port. The
 * anonymous-TLS case runs that router in a child JVM. The plain-API test checks InfoRouter values
 * seeded by the test. It also checks that a wrong password and a TLS request to a plain port fail
 * with their own RouterOsException codes, under both plain and MD5-challenge logins. The SSL tests
 * make throwaway keystores in a temp folder shared by the class. They pin the fingerprint seen
 * first and expect a different certificate to be refused.
 */
package net.torverel.mikrobot.routeros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.torverel.mikrobot.mesin.InfoRouter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pengganti.RouterPengganti;

/** Menyambung ke router pengganti: API polos, api-ssl bersertifikat, api-ssl anonim, diagnosis port. */
public class RouterOsClientTest {

    /**
     * Created once per class; bersihkan deletes the keystore files first, because File.delete
     * cannot remove a non-empty directory.
     */
    private static File folder;

    @BeforeClass
    public static void siapkan() throws Exception {
        folder = Files.createTempDirectory("router-ssl").toFile();
    }

    @AfterClass
    public static void bersihkan() {
        for (File f : folder.listFiles()) f.delete();
        folder.delete();
    }

    /** Keystore PKCS12 swatanda buatan keytool milik JDK. */
    static File keystore(String nama) throws Exception {
        File ks = new File(folder, nama + ".p12");
        // Uses the keytool of the JVM running the tests and makes a new RSA key pair on each call,
        // so two keystores give two different fingerprints. The store and key password "rahasia"
        // matches the char array passed to RouterPengganti.ssl.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "router", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=" + nama, "-storetype", "PKCS12", "-keystore", ks.getPath(),
                "-storepass", "rahasia", "-keypass", "rahasia").redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        return ks;
    }

    /**
     * Returns the kode of the thrown RouterOsException. fail throws when nothing is thrown, so the
     * null return is never reached, and other exception types propagate.
     */
    private static String kode(ThrowingRunnable r) throws Exception {
        try {
            r.run();
        } catch (RouterOsException e) {
            return e.kode;
        }
        fail("Tidak ada galat");
        return null;
    }

    interface ThrowingRunnable { void run() throws Exception; }

    @Test
    public void apiPolosLaluInfoRouter() throws Exception {
        try (RouterPengganti r = RouterPengganti.biasa(0, "admin", "rahasia")) {
            r.tambahSecret("budi", "x", null);
            r.tambahSecret("sari", "y", null);
            r.masuk("budi", "10.0.0.2", "AA:BB");
            try (RouterOsClient k = RouterOsClient.sambung("127.0.0.1", r.port(), false,
                    "admin", "rahasia", null, 5000)) {
                assertNull(k.sidikJari());
                InfoRouter info = InfoRouter.baca(k);
                assertEquals("7.16 (stable)", info.versi);
                assertEquals("MikroTik-Pengganti", info.identitas);
                // Two secrets and one masuk above give these counts.
                assertEquals(Long.valueOf(2), info.pppSecret);
                assertEquals(Long.valueOf(1), info.pppAktif);
                // For a plain-API router, the stub's single /ip/service row reports certificate
                // none, and its cpu-load is a fixed 3.
                assertEquals("none", info.sertifikatApiSsl);
                assertEquals(Integer.valueOf(3), info.cpuLoad);
            }
            // Sandi salah ditolak dengan kodenya sendiri, tanpa diagnosis port.
            assertEquals("login_ditolak", kode(() -> RouterOsClient.sambung("127.0.0.1", r.port(), false,
                    "admin", "salah", null, 5000)));
            // RouterOS lama: login lewat tantangan MD5.
            r.loginLama(true);
            RouterOsClient.sambung("127.0.0.1", r.port(), false, "admin", "rahasia", null, 5000).close();
            assertEquals("login_ditolak", kode(() -> RouterOsClient.sambung("127.0.0.1", r.port(), false,
                    "admin", "salah", null, 5000)));
            r.loginLama(false);
            // Meminta TLS dari port API polos.
            assertEquals("port_api_biasa", kode(() -> RouterOsClient.sambung("127.0.0.1", r.port(), true,
                    "admin", "rahasia", null, 3000)));
        }
    }

    @Test
    public void apiSslMencatatSidikJariLaluMenolakSertifikatLain() throws Exception {
        String sidik;
        try (RouterPengganti r = RouterPengganti.ssl(0, "admin", "rahasia", keystore("satu"), "rahasia".toCharArray())) {
            try (RouterOsClient k = RouterOsClient.sambung("127.0.0.1", r.port(), true,
                    "admin", "rahasia", null, 5000)) {
                // The fingerprint of certificate "satu" from this first, unpinned connection is
                // kept for the pin checks below.
                sidik = k.sidikJari();
                assertNotNull(sidik);
                assertEquals("pengganti", InfoRouter.baca(k).sertifikatApiSsl);
            }
            // Sidik jari yang sama diterima lagi.
            RouterOsClient.sambung("127.0.0.1", r.port(), true, "admin", "rahasia", sidik, 5000).close();
            // Meminta API polos dari port api-ssl.
            assertEquals("port_api_ssl", kode(() -> RouterOsClient.sambung("127.0.0.1", r.port(), false,
                    "admin", "rahasia", null, 3000)));
        }
        // A new key pair under the old pinned fingerprint must map to sidik_jari_berubah.
        try (RouterPengganti lain = RouterPengganti.ssl(0, "admin", "rahasia", keystore("dua"), "rahasia".toCharArray())) {
            assertEquals("sidik_jari_berubah", kode(() -> RouterOsClient.sambung("127.0.0.1", lain.port(), true,
                    "admin", "rahasia", sidik, 5000)));
        }
    }

    @Test
    public void apiSslTanpaSertifikatLewatTlsAnonim() throws Exception {
        // Suite anon diizinkan hanya di proses router pengganti, maka ia dijalankan terpisah.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/classes" + File.pathSeparator + "target/test-classes",
                "pengganti.RouterPengganti", "0", "admin", "rahasia", "--anon").start();
        try {
            // The child prints its port after the last colon of its first stdout line.
            String baris = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            int port = Integer.parseInt(baris.substring(baris.lastIndexOf(':') + 1).trim());
            try (RouterOsClient k = RouterOsClient.sambung("127.0.0.1", port, true, true,
                    "admin", "rahasia", null, 10000)) {
                assertNull(k.sidikJari());
                assertEquals("none", InfoRouter.baca(k).sertifikatApiSsl);
            }
        } finally {
            // Needed because the child blocks on its never-closed stdin and then joins itself, so
            // it would outlive the test.
            p.destroy();
        }
    }
}
