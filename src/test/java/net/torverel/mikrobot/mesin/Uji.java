package net.torverel.mikrobot.mesin;

import java.lang.reflect.Field;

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
}
