/*
 * Walks every nested class of R by reflection. It checks that each hand-written id resolves by
 * name and type to the same id, and that the id maps back to the same entry name. It then loads
 * one string, one drawable and one color to show they read correctly.
 */
package net.torverel.mikrobot;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Setiap id R.java tulisan tangan harus menunjuk sumber daya yang sama di tabel aapt. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void setiapIdRJavaMenunjukSumberDayanya() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int diperiksa = 0;
        for (Class<?> jenis : R.class.getDeclaredClasses()) {
            for (Field f : jenis.getDeclaredFields()) {
                // Style fields use underscores where resource names use dots, so a field a_b is
                // looked up as a.b; other types use the field name unchanged.
                String nama = jenis.getSimpleName().equals("style") ? f.getName().replace('_', '.') : f.getName();
                int id = f.getInt(null);
                assertEquals(jenis.getSimpleName() + "/" + nama, id,
                        res.getIdentifier(nama, jenis.getSimpleName(), "net.torverel.mikrobot"));
                assertEquals(nama, res.getResourceEntryName(id));
                diperiksa++;
            }
        }
        // Pins the total number of fields checked across all R classes, so adding or removing an
        // id in R requires updating this count.
        assertEquals(26, diperiksa);
        assertEquals("MIKROBOT", res.getString(R.string.app_name));
        res.getDrawable(R.drawable.ic_notif, null);
        res.getColor(R.color.mikrobot_pembuka, null);
    }
}
