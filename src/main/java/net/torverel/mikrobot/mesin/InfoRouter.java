/*
 * Collects a snapshot of a RouterOS router through several API calls: system resource, identity,
 * counts of PPP secrets, active sessions and profiles, and the api-ssl service certificate. The
 * resource request is the only one whose RouterOsException reaches the caller. Each later request
 * catches its own router error and leaves its field null, while I/O errors still propagate. Blank
 * text and unparsable numbers also become null, so a null field means unknown, not zero or empty.
 */
package net.torverel.mikrobot.mesin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.torverel.mikrobot.routeros.RouterOsClient;
import net.torverel.mikrobot.routeros.RouterOsException;

/**
 * Pembacaan ringan tentang router yang sedang disambungkan: versi/model, uptime, muatan CPU, memori,
 * identitas, jumlah PPP, serta sertifikat layanan API-SSL.
 */
public final class InfoRouter {
    public String versi;
    public String papan;
    public String arsitektur;
    public String uptime;
    public Integer cpuLoad;
    public Long memoriBebas;
    public Long memoriTotal;
    public String identitas;
    public String sertifikatApiSsl;

    public Long pppSecret;
    public Long pppAktif;
    public Long pppProfile;

    public static InfoRouter baca(RouterOsClient api) throws IOException {
        InfoRouter info = new InfoRouter();

        List<Map<String, String>> resource = api.jalankan("/system/resource/print", null, 15_000);
        // An empty reply leaves every resource field null instead of failing on get(0).
        Map<String, String> r = resource.isEmpty() ? new LinkedHashMap<>() : resource.get(0);
        info.versi = teks(r.get("version"));
        info.papan = teks(r.get("board-name"));
        info.arsitektur = teks(r.get("architecture-name"));
        info.uptime = teks(r.get("uptime"));
        Long cpu = angka(r.get("cpu-load"));
        // Clamped to 0..100, so 130 becomes 100 and -5 becomes 0, which also keeps the int cast
        // exact.
        info.cpuLoad = (cpu == null) ? null : (int) Math.max(0, Math.min(100, cpu));
        info.memoriBebas = angka(r.get("free-memory"));
        info.memoriTotal = angka(r.get("total-memory"));

        try {
            List<Map<String, String>> identitas = api.jalankan("/system/identity/print", null, 10_000);
            info.identitas = identitas.isEmpty() ? null : teks(identitas.get(0).get("name"));
        } catch (RouterOsException e) {
            // identitas tetap null
        }

        info.pppSecret = hitung(api, "/ppp/secret/print");
        info.pppAktif = hitung(api, "/ppp/active/print");
        info.pppProfile = hitung(api, "/ppp/profile/print");

        try {
            Map<String, String> params = new LinkedHashMap<>();
            // "?name" is a RouterOS API query word, so only the api-ssl service row comes back.
            params.put("?name", "api-ssl");
            List<Map<String, String>> layanan = api.jalankan("/ip/service/print", params, 10_000);
            if (!layanan.isEmpty()) {
                String sertifikat = layanan.get(0).get("certificate");
                // A missing or empty certificate becomes the text "none", while a failed request
                // or no matching row leaves null.
                info.sertifikatApiSsl = (sertifikat == null || sertifikat.isEmpty()) ? "none" : sertifikat;
            }
        } catch (RouterOsException e) {
            // sertifikatApiSsl tetap null
        }
        return info;
    }

    private static Long hitung(RouterOsClient api, String path) throws IOException {
        try {
            long value = api.hitung(path, 15_000);
            // A negative count is treated as unknown. Router errors also give null, but
            // IOException still propagates.
            return value < 0 ? null : value;
        } catch (RouterOsException e) {
            return null;
        }
    }

    private static String teks(String nilai) {
        return (nilai == null || nilai.trim().isEmpty()) ? null : nilai.trim();
    }

    private static Long angka(String nilai) {
        if (nilai == null) return null;
        try {
            // Values with decimals or units, such as "12.5" or "30%", fail to parse and give null.
            return Long.parseLong(nilai.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
