package net.torverel.mikrobot.mesin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Pembantu uji: keadaan statis proses dikosongkan, seperti proses aplikasi yang baru. */
public final class Uji {
    private Uji() { }

    public static void bersihkan() throws Exception {
        PusatPantau.bersihkanUntukTes();
        // NotifKejadian menyimpan konteks dan gudang aplikasi uji sebelumnya.
        Field f = NotifKejadian.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Notifikasi yang terpasang, masing-masing "judul | isi". */
    public static List<String> notifikasi(Context ctx) {
        List<String> hasil = new ArrayList<>();
        for (Notification n : shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications()) {
            hasil.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return hasil;
    }
}
