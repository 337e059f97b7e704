package net.torverel.mikrobot;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.Locale;

public class MainActivity extends BridgeActivity {

    /**
     * Always replaced as a whole array and never modified in place, so another thread reads a
     * consistent set of four values.
     */
    private volatile int[] tepi = new int[] {0, 0, 0, 0}; // atas, kanan, bawah, kiri (dp)
    private volatile boolean papanKetikTerbuka = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugin didaftarkan eksplisit, sebelum super.onCreate().
        registerPlugin(MikrobotPlugin.class);
        super.onCreate(savedInstanceState);
        pasangTepiKeTepi();
    }

    /**
     * TEPI KE TEPI: aplikasi menggambar sampai ke balik status-bar, navigation-bar, dan takik
     * kamera. Status-bar transparan; navigation-bar transparan mulai Android 8, sebelumnya
     * hitam setengah tembus.
     *
     * TEPI AMAN (safe-area) disalurkan ke WebView lewat:
     *   1. CSS vars --tepi-* di {html}.
     *   2. Class {.tepi-asli} sebagai tanda, dan {.papan-ketik} saat papan ketik terbuka.
     */
    private void pasangTepiKeTepi() {
        Window window = getWindow();
        // With false, content draws behind the system bars, and the insets arrive through the
        // listener below.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? Color.TRANSPARENT : 0x66000000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);        // hormati warna transparan seadanya
            window.setNavigationBarContrastEnforced(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // SHORT_EDGES = konten boleh masuk ke area takik kamera di tepi pendek.
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }

        View decorView = window.getDecorView();
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, windowInsets) -> {
            int masker = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
            Insets zona = windowInsets.getInsets(masker);
            boolean papanAktif = windowInsets.isVisible(WindowInsetsCompat.Type.ime());
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());

            // Padding bawah setinggi papan ketik selama papan ketik terbuka.
            v.setPadding(0, 0, 0, papanAktif ? ime.bottom : 0);

            // Insets are in pixels, and dividing by density gives dp. For example, 63 px at
            // density 2.625 gives 24 dp.
            float dp = getResources().getDisplayMetrics().density;
            papanKetikTerbuka = papanAktif;
            // Bawah: 0 saat papan ketik terbuka, karena sudah ditangani padding di atas.
            tepi = new int[] {
                Math.round(zona.top / dp),
                Math.round(zona.right / dp),
                papanAktif ? 0 : Math.round(zona.bottom / dp),
                Math.round(zona.left / dp)
            };
            // Runs on every inset change, including keyboard open and close.
            suntikTepi();
            // Teruskan inset; bagian bawah dinolkan saat papan ketik terbuka.
            return new WindowInsetsCompat.Builder(windowInsets)
                    .setInsets(masker, Insets.of(
                            zona.left, zona.top, zona.right, papanAktif ? 0 : zona.bottom))
                    .build();
        });

        // Suntik ulang saat halaman siap/tampil.
        getBridge().addWebViewListener(new WebViewListener() {
            // A newly loaded document starts without the properties set on the previous one, so
            // they are injected again.
            @Override
            public void onPageLoaded(WebView webView) { suntikTepi(); }
            @Override
            public void onPageCommitVisible(WebView webView, String url) { suntikTepi(); }
        });

        // Triggers a first inset pass, so the values exist without waiting for a layout change.
        ViewCompat.requestApplyInsets(decorView); // picu baca inset awal
    }

    private void suntikTepi() {
        // The values are copied before posting, so the script uses the values as they were at call
        // time.
        int[] spasi = tepi;
        boolean papanTerbuka = papanKetikTerbuka;
        runOnUiThread(() -> {
            // The bridge or WebView may be absent, and injection is skipped then.
            if (getBridge() == null || getBridge().getWebView() == null) return;
            // Locale.US keeps the %d digits ASCII regardless of the device locale. The script's
            // try/catch keeps a page error from propagating.
            String js = String.format(Locale.US,
                    "(function(){try{var s=document.documentElement.style;"
                            + "s.setProperty('--tepi-atas','%dpx');"
                            + "s.setProperty('--tepi-kanan','%dpx');"
                            + "s.setProperty('--tepi-bawah','%dpx');"
                            + "s.setProperty('--tepi-kiri','%dpx');"
                            + "document.documentElement.classList.add('tepi-asli');"
                            + "document.documentElement.classList.toggle('papan-ketik',%b);"
                            + "window.dispatchEvent(new Event('tepi-layar'));}catch(e){}})();",
                    spasi[0], spasi[1], spasi[2], spasi[3], papanTerbuka);
            // Dijalankan di thread UI.
            getBridge().getWebView().evaluateJavascript(js, null);
        });
    }
}
