package net.torverel.mikrobot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Contoh mulai: membuka MainActivity di Robolectric, lalu mengirim panggilan dari berkas (satu
 * objek JSON per baris: {"methodName":…, "options":{…}}, plugin "Mikrobot" kecuali baris menyebut
 * "pluginId") lewat androidBridge seperti halaman. Setiap jawaban dan kabar dicetak, lalu
 * notifikasi yang terpasang di akhir.
 *
 *   mvn -B -q test -Dtest=MulaiAplikasi -Dpanggilan=contoh/panggilan.jsonl [-Dtunggu=ms]
 */
@RunWith(RobolectricTestRunner.class)
public class MulaiAplikasi {

    @Test
    public void mulai() throws Exception {
        jalankan(new File(System.getProperty("panggilan", "contoh/panggilan.jsonl")),
                Long.getLong("tunggu", 2000), System.out);
    }

    static void jalankan(File berkas, long tungguMs, PrintStream keluar) throws Exception {
        Halaman h = Halaman.buka();
        int[] tercetak = {0};
        for (String baris : Files.readAllLines(berkas.toPath())) {
            if (baris.trim().isEmpty()) continue;
            JSONObject p = new JSONObject(baris);
            keluar.println("> " + baris.trim());
            String metode = p.getString("methodName");
            String id = h.kirim(p.optString("pluginId", "Mikrobot"), metode, p.optJSONObject("options"));
            // addListener tetap hidup tanpa jawaban langsung; kabarnya datang kemudian.
            if (!"addListener".equals(metode)) h.tunggu(id, 1);
            cetakBaru(keluar, tercetak);
        }
        for (long batas = System.currentTimeMillis() + tungguMs; System.currentTimeMillis() < batas; ) {
            h.idle();
            cetakBaru(keluar, tercetak);
            Thread.sleep(50);
        }
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            keluar.println("notifikasi: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private static void cetakBaru(PrintStream keluar, int[] tercetak) throws Exception {
        List<JSONObject> semua = Halaman.semuaJawaban();
        for (; tercetak[0] < semua.size(); tercetak[0]++) keluar.println("< " + semua.get(tercetak[0]));
    }
}
