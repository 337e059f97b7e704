/*
 * Turns each batch of PPPoE session events from a router into Android notifications. terima passes
 * the same event list to two PeredamNotif instances, one for disconnects and one for reconnects;
 * each returns a summary or null. A non-null summary becomes a notification only if its switch in
 * the Capacitor preferences file is on. kirim builds the notification on KANAL_KEJADIAN so that
 * tapping it opens MainActivity. The class is a process-wide singleton obtained through milik,
 * which also takes from PusatPantau the GudangSqlite used to look up router names.
 */
package net.torverel.mikrobot.mesin;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

import java.util.List;

import net.torverel.mikrobot.MainActivity;
import net.torverel.mikrobot.R;
import net.torverel.mikrobot.data.GudangSqlite;
import net.torverel.mikrobot.data.Kejadian;
import net.torverel.mikrobot.data.Router;

/**
 * Notifikasi kejadian PPPoE (putus dan naik) per router, setelah diredam lewat
 * {@link PeredamNotif}.
 */
public final class NotifKejadian {

    public static final String KANAL_KEJADIAN = "mikrobot_kejadian";
    /** Kunci preferensi. */
    private static final String PREF_PUTUS = "mikrobot.notif.putus";
    private static final String PREF_NAIK = "mikrobot.notif.naik";
    private static final String PREF_SUARA = "mikrobot.notif.suara";
    /** Nama file SharedPreferences milik Capacitor Preferences. */
    private static final String SIMPANAN_CAPACITOR = "CapacitorStorage";

    /**
     * Created on the first call to milik and kept for the life of the process; later contexts
     * passed to milik are ignored.
     */
    private static NotifKejadian instance;

    /** Peredam terpisah untuk putus dan naik. */
    private final PeredamNotif peredam = new PeredamNotif();
    private final PeredamNotif peredamNaik = new PeredamNotif(true);

    private final Context ctx;
    private final GudangSqlite gudang;

    private NotifKejadian(Context ctx) {
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // on to a short-lived component.
        this.ctx = ctx.getApplicationContext();
        this.gudang = PusatPantau.gudang(this.ctx);
    }

    public static synchronized NotifKejadian milik(Context ctx) {
        if (instance == null) instance = new NotifKejadian(ctx);
        return instance;
    }

    public void terima(long routerId, List<Kejadian> jejak, boolean lengkap, int onlineAwal) {
        long sekarang = System.currentTimeMillis();
        String router = namaRouter(routerId);
        PeredamNotif.Ringkasan putus = peredam.terima(routerId, jejak, lengkap, onlineAwal, sekarang);
        // The reconnect damper always gets false and 0, so only the disconnect damper sees the
        // caller's completeness flag and starting online count.
        PeredamNotif.Ringkasan naik = peredamNaik.terima(routerId, jejak, false, 0, sekarang);

        // Disconnect alerts default to on and reconnect alerts to off when the preference has
        // never been written.
        if (putus != null && pengaturan(PREF_PUTUS, true)) {
            if (putus.badai) {
                kirim(putus.id, router + ": " + putus.jumlah + " pelanggan terputus bersamaan",
                        "Kemungkinan router atau jalur utama bermasalah, bukan gangguan per pelanggan.");
            } else {
                // With one disconnect the body is the name plus the IP if known; with, say, 3 the
                // title reads "<router>: 3 pelanggan PPPoE offline" and the body names only the
                // last one.
                String isi = putus.jumlah == 1
                        ? putus.terakhir + (putus.ip == null ? "" : " · IP terakhir " + putus.ip)
                        : "Terakhir: " + putus.terakhir;
                kirim(putus.id, router + ": " + (putus.jumlah == 1
                        ? "PPPoE offline"
                        : putus.jumlah + " pelanggan PPPoE offline"), isi);
            }
        }
        if (naik != null && pengaturan(PREF_NAIK, false)) {
            kirim(naik.id, router + ": " + (naik.jumlah == 1
                            ? "PPPoE online"
                            : naik.jumlah + " pelanggan PPPoE online"),
                    naik.jumlah == 1
                            ? naik.terakhir + (naik.ip == null ? "" : " · IP " + naik.ip)
                            : "Terakhir: " + naik.terakhir);
        }
    }

    private void kirim(int id, String judul, String isi) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        Intent intent = new Intent(ctx, MainActivity.class);
        // Request code 1 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent that opens MainActivity.
        PendingIntent buka = PendingIntent.getActivity(ctx, 1, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, KANAL_KEJADIAN)
                .setContentTitle(judul)
                .setContentText(isi)
                .setSmallIcon(R.drawable.ic_notif)
                .setAutoCancel(true)
                .setSilent(!pengaturan(PREF_SUARA, true))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(buka);
        // Notifying again with the same summary id replaces the notification already shown,
        // instead of stacking a new one.
        nm.notify(id, b.build());
    }

    private boolean pengaturan(String kunci, boolean bawaan) {
        SharedPreferences p = ctx.getSharedPreferences(SIMPANAN_CAPACITOR, Context.MODE_PRIVATE);
        String nilai = p.getString(kunci, null);
        if (nilai == null) return bawaan;
        // Only "1" or a case-insensitive "true" count as on; any other stored string, such as "0",
        // reads as off.
        return "1".equals(nilai) || "true".equalsIgnoreCase(nilai);
    }

    /** Nama router dari gudang, atau "MikroTik #id" bila kosong. */
    private String namaRouter(long routerId) {
        Router r = gudang.router(routerId);
        // A missing router or an empty name falls back to "MikroTik #" plus the id, e.g. "MikroTik
        // #7".
        return (r == null || r.nama == null || r.nama.isEmpty()) ? "MikroTik #" + routerId : r.nama;
    }
}
