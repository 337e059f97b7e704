/*
 * PENGGANTI (stand-in) server pembuat aplikasi (API lisensi, umpan kejadian, berkas pembaruan),
 * yang tidak bisa dijangkau dari sini. Server HTTP kecil di port loopback:
 *   GET /api/v1/lisensi       selalu MENOLAK (401 tanpa token, 403 dengan token); tidak memberi
 *                              kunci atau status berbayar apa pun.
 *   GET /api/v1/kejadian?sejak=N&batas=M
 *                              perlu "Authorization: Bearer <token>"; membaca kejadian dari berkas
 *                              (satu objek JSON per baris, dengan "id" angka), dibaca ulang tiap
 *                              permintaan, lalu menjawab per halaman menurut kursor sejak.
 *   GET /unduh/NAMA            berkas dari folder unduhan, dengan Content-Length.
 *
 * Mulai:  java stubs/pengganti/ServerPengganti.java PORT BERKAS-KEJADIAN FOLDER-UNDUHAN
 */
package pengganti;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServerPengganti implements AutoCloseable {

    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");

    private final HttpServer server;
    private final File berkasKejadian;
    private final File folderUnduhan;
    private final AtomicInteger permintaanKejadian = new AtomicInteger();

    public ServerPengganti(int port, File berkasKejadian, File folderUnduhan) throws IOException {
        this.berkasKejadian = berkasKejadian;
        this.folderUnduhan = folderUnduhan;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/lisensi", this::lisensi);
        server.createContext("/api/v1/kejadian", this::kejadian);
        server.createContext("/unduh/", this::unduh);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Jumlah permintaan umpan kejadian yang diterima. */
    public int permintaanKejadian() {
        return permintaanKejadian.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static String token(HttpExchange x) {
        String a = x.getRequestHeaders().getFirst("Authorization");
        return a != null && a.startsWith("Bearer ") ? a.substring(7).trim() : "";
    }

    private static void jawab(HttpExchange x, int status, String json) throws IOException {
        byte[] isi = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, isi.length);
        try (OutputStream o = x.getResponseBody()) { o.write(isi); }
    }

    private void lisensi(HttpExchange x) throws IOException {
        if (token(x).isEmpty()) {
            jawab(x, 401, "{\"pesan\":\"Sesi tidak sah. Masuk kembali.\"}");
        } else {
            jawab(x, 403, "{\"kode\":\"lisensi_tidak_aktif\","
                    + "\"pesan\":\"Server pengganti tidak memberi lisensi: perangkat ini tidak aktif.\"}");
        }
    }

    private void kejadian(HttpExchange x) throws IOException {
        permintaanKejadian.incrementAndGet();
        if (token(x).isEmpty()) {
            jawab(x, 401, "{\"pesan\":\"Sesi tidak sah.\"}");
            return;
        }
        long sejak = 0;
        int batas = 200;
        String kueri = x.getRequestURI().getQuery();
        for (String bagian : kueri == null ? new String[0] : kueri.split("&")) {
            String[] kv = bagian.split("=", 2);
            if (kv.length < 2) continue;
            if (kv[0].equals("sejak")) sejak = Long.parseLong(kv[1]);
            if (kv[0].equals("batas")) batas = Integer.parseInt(kv[1]);
        }
        List<String> kirim = new ArrayList<>();
        long terakhir = sejak;
        boolean masihAda = false;
        for (String baris : Files.readAllLines(berkasKejadian.toPath(), StandardCharsets.UTF_8)) {
            Matcher m = ID.matcher(baris);
            if (!m.find() || Long.parseLong(m.group(1)) <= sejak) continue;
            if (kirim.size() == batas) {
                masihAda = true;
                break;
            }
            kirim.add(baris.trim());
            terakhir = Long.parseLong(m.group(1));
        }
        jawab(x, 200, "{\"data\":{\"kejadian\":[" + String.join(",", kirim) + "],\"terakhir\":" + terakhir
                + ",\"masih_ada\":" + masihAda + "}}");
    }

    private void unduh(HttpExchange x) throws IOException {
        File f = new File(folderUnduhan, new File(x.getRequestURI().getPath()).getName());
        if (!f.isFile()) {
            jawab(x, 404, "{\"pesan\":\"Berkas tidak ada.\"}");
            return;
        }
        x.sendResponseHeaders(200, f.length());
        try (OutputStream o = x.getResponseBody()) { Files.copy(f.toPath(), o); }
    }

    public static void main(String[] arg) throws Exception {
        if (arg.length < 3) {
            System.err.println("pakai: PORT BERKAS-KEJADIAN FOLDER-UNDUHAN");
            System.exit(2);
        }
        ServerPengganti s = new ServerPengganti(Integer.parseInt(arg[0]), new File(arg[1]), new File(arg[2]));
        System.out.println("Server pengganti mendengarkan di http://127.0.0.1:" + s.port());
    }
}
