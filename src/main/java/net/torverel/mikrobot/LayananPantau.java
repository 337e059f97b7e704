/*
 * Keeps router monitoring alive in a foreground service, gated by the license check. onCreate
 * registers one shared listener, creates the channels and goes foreground at once. Each start
 * checks the license: if allowed, monitoring begins; if not but a session exists, a refresh runs
 * on a single worker thread and its answer is posted back to the main handler in terapkanStatus;
 * otherwise the service stops. A self-reposting Runnable repeats the check every 30 minutes, and
 * the flags memantau and selesai are only touched on the main thread. Static helpers start or stop
 * the service depending on whether any router is active.
 */
package net.torverel.mikrobot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import net.torverel.mikrobot.data.GudangSqlite;
import net.torverel.mikrobot.data.Kejadian;
import net.torverel.mikrobot.data.Router;
import net.torverel.mikrobot.mesin.GerbangLisensi;
import net.torverel.mikrobot.mesin.NotifKejadian;
import net.torverel.mikrobot.mesin.Pemantau;
import net.torverel.mikrobot.mesin.PerbaruiLisensi;
import net.torverel.mikrobot.mesin.PusatPantau;

/**
 * Pemantauan otomatis yang hidup walau layar padam dan aplikasi tertutup.
 *
 * Android punya konsep "foreground service": layanan yang boleh berjalan terus, dengan
 * syarat memperlihatkan notifikasi tetap. Pengguna jadi TAHU bahwa pemantauan sedang aktif.
 *
 * Tugas layanan ini: menyambungkan router lewat {@link PusatPantau}, lalu meneruskan temuan
 * ke {@link NotifKejadian}, serta memeriksa lisensi secara berkala.
 */
public class LayananPantau extends Service {

    /** Kanal notifikasi tetap selama pemantauan berjalan (kepentingan rendah). */
    public static final String KANAL_JALAN = "mikrobot_jalan";
    /** Kanal kejadian pelanggan (kepentingan tinggi). */
    public static final String KANAL_KEJADIAN = "mikrobot_kejadian";

    private static final String PREF_SUARA = "mikrobot.notif.suara";
    private static final String PREF_PUTUS = "mikrobot.notif.putus";
    private static final String PREF_NAIK = "mikrobot.notif.naik";

    /** Tempat simpan pengaturan bersama Capacitor Preferences. */
    private static final String SIMPANAN_CAPACITOR = "CapacitorStorage";

    /**
     * Set in onCreate and read by mulaiPemantauan, namaRouter and hentikanKarenaLisensi, so none
     * of them may run before onCreate.
     */
    private GudangSqlite gudang;

    /** Batas umur status lisensi tersimpan; lebih tua dari ini, status diperbarui. */
    private static final long UMUR_MAKS_STATUS_MS = 3 * 3600_000L;
    /** Jeda pemeriksaan lisensi berkala. */
    private static final long JEDA_PERIKSA_LISENSI_MS = 30 * 60_000L;
    /**
     * Written as "1" in the Capacitor store when monitoring stops for license reasons; it is
     * public so other code can read the same key.
     */
    public static final String PREF_DIHENTIKAN_LISENSI = "mikrobot.lisensi.dihentikan";
    /**
     * Differs from ID_NOTIF_TETAP (1), so the license notice survives when stopForeground removes
     * the persistent notification.
     */
    private static final int ID_NOTIF_LISENSI = 2;
    /**
     * Bound to the main looper, so the periodic check and terapkanStatus run on the main thread;
     * this is why memantau and selesai need no locking.
     */
    private final Handler penjadwal = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so license refreshes run one after another and off the main thread.
     */
    private final ExecutorService pelaksana = Executors.newSingleThreadExecutor();
    /**
     * The same instance is registered in onCreate and removed in onDestroy, so registration and
     * removal match.
     */
    private final Pemantau.Pendengar pendengar = buatPendengar();
    private final Runnable periksaBerkala = new Runnable() {
        @Override
        public void run() {
            // A status older than 3 × 3,600,000 = 10,800,000 ms is refreshed rather than trusted;
            // the refresh cancels this chain and terapkanStatus restarts it.
            if (GerbangLisensi.umurStatus(LayananPantau.this) > UMUR_MAKS_STATUS_MS) {
                perbaruiLaluTerapkan();
                return;
            }

            GerbangLisensi.Hasil hasil = GerbangLisensi.periksa(LayananPantau.this);
            if (!hasil.boleh) {
                // Masih ada sesi: perbarui status dulu sebelum memutuskan berhenti.
                if (GerbangLisensi.adaSesi(LayananPantau.this)) {
                    perbaruiLaluTerapkan();
                } else {
                    hentikanKarenaLisensi(hasil.alasan);
                }
                return;
            }
            // Reached only when the license allows; every stopping or refreshing branch returns
            // first, so the chain is not reposted twice.
            penjadwal.postDelayed(this, JEDA_PERIKSA_LISENSI_MS);
        }
    };
    private boolean memantau = false;
    private boolean selesai = false;
    private static final int ID_NOTIF_TETAP = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground comes last but still inside onCreate, so it runs before any license
        // branch in onStartCommand can stop the service.
        gudang = PusatPantau.gudang(this);
        PusatPantau.pasangPendengarTetap(pendengar);
        buatKanal();
        startForeground(ID_NOTIF_TETAP, notifTetap("Menyiapkan pemantauan…"));
    }

    /** START_STICKY: bila Android mematikan layanan, ia dinyalakan lagi sendiri. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every mulai call; a denied license with a live session keeps the service alive
        // (START_STICKY) while the refresh decides.
        GerbangLisensi.Hasil hasil = GerbangLisensi.periksa(this);
        if (!hasil.boleh) {
            if (GerbangLisensi.adaSesi(this)) {
                perbaruiNotifTetap("Memeriksa status langganan…");
                perbaruiLaluTerapkan();
            } else {
                hentikanKarenaLisensi(hasil.alasan);
                // NOT_STICKY so the system does not restart a service stopped for license reasons.
                return START_NOT_STICKY;
            }
            return START_STICKY;
        }

        mulaiPemantauan();
        // Monitoring starts first; a stale status then triggers a refresh that removes the check
        // just posted, and terapkanStatus reposts it.
        if (GerbangLisensi.umurStatus(this) > UMUR_MAKS_STATUS_MS) perbaruiLaluTerapkan();
        return START_STICKY;
    }

    private void perbaruiLaluTerapkan() {
        // Cancels any pending check so it cannot run while the refresh is in flight.
        penjadwal.removeCallbacks(periksaBerkala);
        try {
            // After onDestroy's shutdownNow, execute throws RejectedExecutionException, which is
            // caught below.
            pelaksana.execute(() -> {
                PerbaruiLisensi.Jawaban jawaban = PerbaruiLisensi.jalankan(this);
                // Hands the answer back to the main thread, where the flags live.
                penjadwal.post(() -> terapkanStatus(jawaban));
            });
        } catch (RejectedExecutionException usai) {
            // Layanan sudah ditutup; tidak ada yang perlu dikerjakan.
        }
    }

    private void terapkanStatus(PerbaruiLisensi.Jawaban jawaban) {
        // Drops an answer that arrives after onDestroy.
        if (selesai) return;
        GerbangLisensi.Hasil hasil = GerbangLisensi.periksa(this);
        if (!hasil.boleh) {
            // The refresh's own message is shown only for SESI_BERAKHIR or DITOLAK with non-empty
            // text; otherwise the gate's reason is used.
            hentikanKarenaLisensi((jawaban.hasil == PerbaruiLisensi.Hasil.SESI_BERAKHIR
                    || jawaban.hasil == PerbaruiLisensi.Hasil.DITOLAK)
                    && !jawaban.pesan.isEmpty() ? jawaban.pesan : hasil.alasan);
            return;
        }
        // Covers a start that was denied but had a session: once the refresh allows it, monitoring
        // begins here.
        if (!memantau) {
            mulaiPemantauan();
            return;
        }
        penjadwal.removeCallbacks(periksaBerkala);
        penjadwal.postDelayed(periksaBerkala, JEDA_PERIKSA_LISENSI_MS);
    }

    private void mulaiPemantauan() {
        memantau = true;
        penjadwal.removeCallbacks(periksaBerkala);
        penjadwal.postDelayed(periksaBerkala, JEDA_PERIKSA_LISENSI_MS);

        // Counts active routers only; with 5 stored and 3 active, the text reads "3 router
        // dipantau".
        int hidup = 0;
        for (Router r : gudang.daftarRouter()) {
            if (!r.aktif) continue;
            hidup++;
            PusatPantau.pantau(this, r.id, pendengar);
        }
        perbaruiNotifTetap(hidup + " router dipantau");
    }

    private Pemantau.Pendengar buatPendengar() {
        return new Pemantau.Pendengar() {
            // Events go straight to NotifKejadian, which builds the customer notifications.
            @Override public void kejadian(long idRouter, List<Kejadian> k, boolean badai, int jumlahTurunBadai) {
                NotifKejadian.milik(LayananPantau.this).terima(idRouter, k, badai, jumlahTurunBadai);
            }

            @Override public void status(long idRouter, String status, String pesan) {
                // Cukup catat perubahan di notifikasi tetap.
                if (Pemantau.TERPUTUS.equals(status)) {
                    perbaruiNotifTetap("Terputus dari " + namaRouter(idRouter) + ". Mencoba menyambung kembali…");
                } else if (Pemantau.TERSAMBUNG.equals(status)) {
                    // On reconnect the count comes from PusatPantau.jumlah(), not from the count
                    // made in mulaiPemantauan.
                    perbaruiNotifTetap(PusatPantau.jumlah() + " router dipantau");
                }
            }
        };
    }

    private String namaRouter(long idRouter) {
        Router r = gudang.router(idRouter);
        // Falls back when the router is missing or its name is null or empty; id 7 gives "MikroTik
        // #7".
        return r != null && r.nama != null && !r.nama.isEmpty() ? r.nama : "MikroTik #" + idRouter;
    }

    /** Berhenti total, lepaskan semua router, tandai penghentian karena lisensi, lalu beri tahu pengguna. */
    private void hentikanKarenaLisensi(String pesan) {
        memantau = false;
        penjadwal.removeCallbacks(periksaBerkala);
        // Stops every stored router, active or not.
        for (Router r : gudang.daftarRouter()) PusatPantau.hentikan(r.id);
        // The flag is saved before the notice and stopSelf, so it is already set when the service
        // goes down.
        getSharedPreferences(SIMPANAN_CAPACITOR, MODE_PRIVATE)
                .edit().putString(PREF_DIHENTIKAN_LISENSI, "1").apply();
        kirimNotifLisensi(pesan);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void kirimNotifLisensi(String pesan) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Request code 2 differs from 0 and 1, so with FLAG_UPDATE_CURRENT this PendingIntent does
        // not replace the others that open MainActivity.
        PendingIntent buka = PendingIntent.getActivity(this, ID_NOTIF_LISENSI,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notif = new NotificationCompat.Builder(this, KANAL_KEJADIAN)
                .setContentTitle("Pemantauan MIKROBOT berhenti")
                .setContentText(pesan)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(pesan))
                .setSmallIcon(R.drawable.ic_notif)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(buka)
                .build();
        nm.notify(ID_NOTIF_LISENSI, notif);
    }

    /** Dua kanal: satu untuk notifikasi tetap pemantauan, satu untuk kejadian. */
    private void buatKanal() {
        // Channels exist only from API 26; older versions ignore the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);

        NotificationChannel jalan = new NotificationChannel(KANAL_JALAN,
                "Pemantauan berjalan", NotificationManager.IMPORTANCE_LOW);
        jalan.setDescription("Pemberitahuan tetap selama MIKROBOT memantau router Anda.");
        jalan.setShowBadge(false);
        nm.createNotificationChannel(jalan);

        NotificationChannel kejadian = new NotificationChannel(KANAL_KEJADIAN,
                "Pelanggan putus", NotificationManager.IMPORTANCE_HIGH);
        kejadian.setDescription("Dikirim saat pelanggan PPPoE offline atau online kembali.");
        nm.createNotificationChannel(kejadian);
    }

    private Notification notifTetap(String teks) {
        PendingIntent buka = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, KANAL_JALAN)
                .setContentTitle("MIKROBOT")
                .setContentText(teks)
                .setSmallIcon(R.drawable.ic_notif)
                .setOngoing(true)          // tak bisa disapu selama pemantauan berjalan
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(buka)
                .build();
    }

    /**
     * Re-posting under ID_NOTIF_TETAP replaces the text of the foreground notification in place.
     */
    private void perbaruiNotifTetap(String teks) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.notify(ID_NOTIF_TETAP, notifTetap(teks));
        }
    }

    /** Notifikasi kejadian; suara mengikuti pengaturan pengguna. */
    private void kirimNotif(int id, String judul, String isi) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;

        PendingIntent buka = PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notif = new NotificationCompat.Builder(this, KANAL_KEJADIAN)
                .setContentTitle(judul)
                .setContentText(isi)
                .setSmallIcon(R.drawable.ic_notif)
                .setAutoCancel(true)                // sekali ketuk, hilang
                .setSilent(!pengaturan(PREF_SUARA, true))  // hormati pengaturan suara
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(buka)
                .build();
        nm.notify(id, notif);
    }

    /**
     * A missing key gives the default; "1" or "true" in any case means true, and any other stored
     * value means false.
     */
    private boolean pengaturan(String kunci, boolean bawaan) {
        String v = getSharedPreferences(SIMPANAN_CAPACITOR, MODE_PRIVATE).getString(kunci, null);
        return v == null ? bawaan : ("1".equals(v) || "true".equalsIgnoreCase(v));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // layanan murni; tak ada yang perlu mengikat padanya
    }

    @Override
    public void onDestroy() {
        // Set first, so terapkanStatus ignores an answer that is still queued on the handler.
        selesai = true;
        penjadwal.removeCallbacks(periksaBerkala);
        // Interrupts a running refresh and makes later execute calls throw
        // RejectedExecutionException.
        pelaksana.shutdownNow();
        PusatPantau.lepasPendengarTetap(pendengar);
        // Lepas semua pemantauan yang memakai pendengar layanan ini.
        PusatPantau.lepasSemua(pendengar);
        super.onDestroy();
    }

    /**
     * Nyalakan pemantauan hanya bila ada router aktif dan lisensi mengizinkan — atau, bila
     * {@code izinkanSesi}, masih ada sesi yang statusnya bisa diperbarui.
     *
     * @return true bila layanan memang dinyalakan
     */
    public static boolean nyalakanBilaPerlu(Context ctx, boolean izinkanSesi) {
        boolean adaRouter;
        try {
            // A store read failure counts as "don't start" and returns false.
            adaRouter = PusatPantau.gudang(ctx).adaRouterAktif();
        } catch (RuntimeException e) {
            Log.w("MIKROBOT", "Gagal membaca daftar router: " + e.getMessage());
            return false;
        }
        if (!adaRouter) return false;
        // Not allowed starts the service only if izinkanSesi is true and a session exists; with
        // izinkanSesi false, a denied license always returns false.
        if (!GerbangLisensi.periksa(ctx).boleh && (!izinkanSesi || !GerbangLisensi.adaSesi(ctx))) {
            return false;
        }
        try {
            // Can throw when the system refuses a start from the background, which is caught
            // below.
            mulai(ctx);
            return true;
        } catch (RuntimeException e) {
            // Sistem bisa menolak menyalakan layanan dari latar belakang.
            Log.w("MIKROBOT", "Sistem menolak menyalakan pemantauan: " + e.getMessage());
        }
        return false;
    }

    /**
     * Matikan pemantauan bila tidak ada lagi router aktif.
     */
    public static void hentikanBilaTidakPerlu(Context ctx) {
        boolean adaRouter;
        try {
            adaRouter = PusatPantau.gudang(ctx).adaRouterAktif();
        } catch (RuntimeException e) {
            return; // Daftar belum terbaca. Jangan mematikan layanan karena alasan yang meragukan.
        }
        // Stops the service only after a successful read that found no active router.
        if (!adaRouter) hentikan(ctx);
    }

    /**
     * Nyalakan layanan. Aman dipanggil berkali-kali — Android akan memanggil onStartCommand ulang,
     * bukan membuat layanan kedua.
     */
    public static void mulai(Context ctx) {
        Intent intent = new Intent(ctx, LayananPantau.class);
        // From API 26 a service started this way must call startForeground, which onCreate does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
    }

    public static void hentikan(Context ctx) {
        // Stopping through the system leads to onDestroy, which releases the listener and the
        // worker thread.
        ctx.stopService(new Intent(ctx, LayananPantau.class));
    }
}
