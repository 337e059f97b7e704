package net.torverel.mikrobot;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.torverel.mikrobot.mesin.SedotKejadian;

/**
 * Penerima pesan FCM — jalur tambahan untuk mendeteksi kejadian.
 *
 * Pesan data berjenis {"jenis":"kejadian"} hanya menjadi KETUKAN: layanan ini lalu
 * menjalankan {@link SedotKejadian} untuk menarik kejadian baru.
 *
 * Token FCM baru disimpan lewat simpanToken() dan ditandai agar dikirim ulang.
 */
public class LayananNotifFcm extends FirebaseMessagingService {

    /** Berbagi satu tempat simpan dengan Capacitor Preferences ("CapacitorStorage"). */
    public static final String KUNCI_FCM = "mikrobot.fcm.token";
    /** Tanda "token baru, perlu dikirim ulang". */
    public static final String KUNCI_FCM_BARU = "mikrobot.fcm.baru";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        simpanToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage pesan) {
        super.onMessageReceived(pesan);
        // Only the type field is read. The message is just a wake-up signal: a missing or
        // different "jenis" is ignored, and no event data is taken from the message itself.
        if (!"kejadian".equals(pesan.getData().get("jenis"))) {
            return; // bukan sinyal kejadian
        }
        try {
            SedotKejadian.Hasil hasil = SedotKejadian.jalankan(this);
            if (hasil.tersimpan > 0) {
                Log.i("MIKROBOT", "Ketukan FCM: " + hasil.tersimpan + " kejadian baru tersimpan.");
            }
        } catch (RuntimeException e) {
            // Non-fatal: ketukan ini cukup dicatat lalu diabaikan.
            Log.w("MIKROBOT", "Ketukan FCM gagal diproses: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Simpan token bila berubah, sekaligus tandai sebagai baru. Bila token sama dengan yang
     * tersimpan, tidak ada yang ditulis.
     */
    static void simpanToken(Context ctx, String token) {
        // A null or empty token is dropped, so it can never overwrite a stored token.
        if (token == null || token.isEmpty()) return;
        SharedPreferences p = ctx.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
        // For an unchanged token nothing is written, so a pending resend flag from an earlier
        // change stays as it is.
        if (token.equals(p.getString(KUNCI_FCM, null))) return;
        // Token and flag go in one editor and one apply(), so they are stored together.
        p.edit().putString(KUNCI_FCM, token).putString(KUNCI_FCM_BARU, "1").apply();
    }
}
