/*
 * Builds a stable 64-character device identifier by hashing the package name, a fixed tag and the
 * Android ID with SHA-256. When no Android ID is available, the Build fingerprint, model and build
 * ID are used instead. model returns a readable manufacturer and model label.
 */
package net.torverel.mikrobot.mesin;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Sidik jari perangkat dari Android ID (atau data Build bila tidak tersedia), tanpa memakai
 * MAC/IP/IMEI.
 */
public final class IdentitasPerangkat {
    private IdentitasPerangkat() {}

    /** Sidik jari 64 karakter heksadesimal (SHA-256). */
    public static String sidikJari(Context context) throws NoSuchAlgorithmException {
        String androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An empty Android ID counts as missing, the same as null.
        String seed = (androidId == null || androidId.isEmpty())
                ? Build.FINGERPRINT + "|" + Build.MODEL + "|" + Build.ID
                : androidId;
        // Including the package name makes the same device give a different value under a
        // different package name.
        String mentah = context.getPackageName() + "|mikrobot|" + seed;
        byte[] hasil = MessageDigest.getInstance("SHA-256")
                .digest(mentah.getBytes(StandardCharsets.UTF_8));
        StringBuilder terstruktur = new StringBuilder(64);
        // Formatter treats a negative byte as unsigned, so -1 prints "ff". Each byte gives two
        // lowercase hex digits, so 32 digest bytes make exactly 64 characters.
        for (byte b : hasil) terstruktur.append(String.format(Locale.ROOT, "%02x", b));
        return terstruktur.toString();
    }

    public static String model() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
