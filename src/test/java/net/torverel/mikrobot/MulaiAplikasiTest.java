/*
 * Runs MulaiAplikasi.jalankan end to end on a temporary one-line call file. It then checks that
 * the printed output contains the hitungStatus reply, with every count zero once Uji.bersihkan has
 * run first.
 */
package net.torverel.mikrobot;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import net.torverel.mikrobot.mesin.Uji;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Contoh mulai README: satu panggilan dari berkas pengguna, jawabannya tercetak. */
@RunWith(RobolectricTestRunner.class)
public class MulaiAplikasiTest {

    @Test
    public void berkasSatuPanggilanMencetakJawaban() throws Exception {
        Uji.bersihkan();
        File berkas = File.createTempFile("panggilan", ".jsonl");
        Files.write(berkas.toPath(), List.of("{\"methodName\":\"hitungStatus\",\"options\":{\"id\":1}}"));
        ByteArrayOutputStream keluar = new ByteArrayOutputStream();
        // A wait of 0 makes the idle loop's deadline equal to its start, so the loop body never
        // runs and only replies printed right after each call reach the stream. Autoflush and
        // UTF-8 match the decoding below.
        MulaiAplikasi.jalankan(berkas, 0, new PrintStream(keluar, true, "UTF-8"));
        berkas.delete();
        String teks = keluar.toString("UTF-8");
        assertTrue(teks, teks.contains("\"methodName\":\"hitungStatus\",\"success\":true,"
                + "\"data\":{\"online\":0,\"offlineAktif\":0,\"total\":0,\"dariSecret\":0}"));
    }
}
