package net.torverel.mikrobot;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "420dpi")
public class MainActivityTest {

    private static String tepiTerakhir() {
        List<String> skrip = Halaman.skrip();
        for (int i = skrip.size() - 1; i >= 0; i--) {
            if (skrip.get(i).contains("--tepi-atas")) return skrip.get(i);
        }
        throw new AssertionError("Skrip tepi aman tidak pernah disuntikkan");
    }

    @Test
    public void pluginTerdaftarDanTepiAmanDisuntikkanDalamDp() {
        Halaman h = Halaman.buka();
        assertNotNull(h.aktivitas.getBridge().getPlugin("Mikrobot"));

        View decor = h.aktivitas.getWindow().getDecorView();
        // 63 px pada densitas 2,625 = 24 dp; 126 px = 48 dp.
        ViewCompat.dispatchApplyWindowInsets(decor, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 63, 0, 126))
                .build());
        h.idle();
        String js = tepiTerakhir();
        assertTrue(js, js.contains("'--tepi-atas','24px'") && js.contains("'--tepi-bawah','48px'"));
        assertTrue(js, js.contains("classList.add('tepi-asli')") && js.contains("toggle('papan-ketik',false)"));
        assertTrue(js, js.contains("new Event('tepi-layar')"));

        // Papan ketik terbuka: tanda papan-ketik menyala dan tepi bawah menjadi 0.
        ViewCompat.dispatchApplyWindowInsets(decor, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 63, 0, 126))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 840))
                .setVisible(WindowInsetsCompat.Type.ime(), true)
                .build());
        h.idle();
        js = tepiTerakhir();
        assertTrue(js, js.contains("'--tepi-bawah','0px'") && js.contains("toggle('papan-ketik',true)"));
        assertTrue(js, js.contains("'--tepi-atas','24px'"));
    }
}
