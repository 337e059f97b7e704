/*
 * Drives SkripPpp against a local RouterPengganti that holds three PPP profiles. One profile is
 * empty, one has a foreign on-up script, and one mixes a mikrobot-marked on-up with a foreign
 * on-down. The test checks the status counts, checks that lepas clears only the marked field, and
 * then checks that pasang reports all three profiles as installed.
 */
package net.torverel.mikrobot.mesin;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import net.torverel.mikrobot.routeros.RouterOsClient;

import org.junit.Test;

import pengganti.RouterPengganti;

/** Skrip profil PPP di router pengganti: status, pasang, dan lepas tanpa menyentuh skrip orang lain. */
public class SkripPppTest {

    @Test
    public void statusPasangLepasMembiarkanSkripOrangLain() throws Exception {
        try (RouterPengganti r = RouterPengganti.biasa(0, "admin", "rahasia")) {
            r.tambahProfil("kosong", "", "");
            r.tambahProfil("lain", ":log info radius", "");
            // The "# mikrobot" marker in on-up makes status count this profile as installed rather
            // than as used by others, even though its on-down is foreign.
            r.tambahProfil("campur", ":log info \"MIKROBOT|up\" # mikrobot", ":log info lain");
            try (RouterOsClient k = RouterOsClient.sambung("127.0.0.1", r.port(), false,
                    "admin", "rahasia", null, 5000)) {
                SkripPpp.Status s = SkripPpp.status(k);
                assertEquals(3, s.profile);
                assertEquals(1, s.terpasang);
                assertEquals(1, s.dipakaiOrangLain);
                assertEquals(List.of("lain"), SkripPpp.namaDipakaiOrangLain(k));

                // Lepas hanya mengosongkan kolom yang bertanda mikrobot.
                assertEquals(1, SkripPpp.lepas(k));
                Map<String, String> campur = k.jalankan("/ppp/profile/print", Map.of("?name", "campur"), 5000).get(0);
                assertEquals("", campur.get("on-up"));
                assertEquals(":log info lain", campur.get("on-down"));

                // After pasang, all three profiles count as installed, including "lain", which
                // held a foreign script.
                assertEquals(3, SkripPpp.pasang(k, "# mikrobot naik", "# mikrobot turun"));
                assertEquals(3, SkripPpp.status(k).terpasang);
                assertEquals("7.16 (stable)", SkripPpp.versi(k));
            }
        }
    }
}
