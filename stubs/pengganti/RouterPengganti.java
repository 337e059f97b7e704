/*
 * PENGGANTI (stand-in) router MikroTik: perangkat ini tidak ada di mesin pengembang dan CI.
 * Server RouterOS API kecil di port loopback, berbicara API biner seperti yang diharapkan
 * RouterOsClient dan Wire (kata berawalan panjang, kalimat diakhiri kata kosong, setiap balasan
 * membawa .tag permintaannya). Ia menjawab hanya perintah yang dikirim kode proyek, dari
 * keadaannya sendiri: login, print (dengan .proplist, kueri ?nama=, count-only), /ppp/profile/set,
 * /ppp/active/listen sampai /cancel. Perintah lain dijawab !trap.
 *
 * Mulai:  java -cp target/classes stubs/pengganti/RouterPengganti.java PORT USER SANDI
 *           [--awal BERKAS] [--ssl KEYSTORE.p12 KATA] [--anon] [--lama]
 * Baris di stdin (dan di berkas --awal) mengubah keadaannya:
 *   masuk NAMA ALAMAT CALLER-ID | keluar NAMA | secret NAMA SANDI [PROFIL] | matikan NAMA
 *   | profil NAMA [SKRIP-ON-UP…] | log PESAN… | putus
 * Dengan --lama, login memakai tantangan MD5 seperti RouterOS sebelum 6.43.
 */
package pengganti;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import net.torverel.mikrobot.routeros.ByteStream;
import net.torverel.mikrobot.routeros.Wire;

public final class RouterPengganti implements Closeable {

    private final String user;
    private final String sandi;
    private final long mulai = System.currentTimeMillis();
    private final ServerSocket server;
    /** Tabel router: secret, sesi aktif, profil, log. Semua dijaga oleh {@code this}. */
    private final List<Map<String, String>> secret = new ArrayList<>();
    private final List<Map<String, String>> aktif = new ArrayList<>();
    /**
     * In this stub, profiles start empty, so only added ones exist. RouterOS always has its
     * default profiles, so a secret's profile "default" has no row here.
     */
    private final List<Map<String, String>> profil = new ArrayList<>();
    private final List<Map<String, String>> log = new ArrayList<>();
    private final Map<String, Long> sesiMulai = new LinkedHashMap<>();
    private int nomor;
    /** Nama sertifikat api-ssl; "none" untuk API polos dan api-ssl tanpa sertifikat. */
    private String sertifikat = "none";
    private volatile boolean loginLama;
    private final Set<Koneksi> koneksi = ConcurrentHashMap.newKeySet();

    private RouterPengganti(ServerSocket server, String user, String sandi) {
        this.server = server;
        this.user = user;
        this.sandi = sandi;
        Thread t = new Thread(this::terima, "router-pengganti");
        t.setDaemon(true);
        t.start();
    }

    /** API polos (port 0 = port bebas). */
    public static RouterPengganti biasa(int port, String user, String sandi) throws IOException {
        return new RouterPengganti(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), user, sandi);
    }

    /** api-ssl dengan sertifikat dari keystore PKCS12 buatan keytool. */
    public static RouterPengganti ssl(int port, String user, String sandi, File keystore, char[] kata)
            throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, kata); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, kata);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        RouterPengganti r = new RouterPengganti(ctx.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress()), user, sandi);
        r.sertifikat = "pengganti";
        return r;
    }

    /** api-ssl tanpa sertifikat (certificate=none): hanya suite TLS_DH_anon, grup 2048 bit. */
    public static RouterPengganti anon(int port, String user, String sandi) throws Exception {
        // Suite anon dinonaktifkan JDK secara bawaan; izinkan lagi, hanya untuk proses ini.
        String mati = Security.getProperty("jdk.tls.disabledAlgorithms");
        Security.setProperty("jdk.tls.disabledAlgorithms", mati.replaceAll("(^|,)\\s*anon\\s*(?=,|$)", ""));
        System.setProperty("jdk.tls.ephemeralDHKeySize", "2048");
        SSLContext ctx = SSLContext.getInstance("TLSv1.2", "SunJSSE");
        ctx.init(null, null, null);
        SSLServerSocket s = (SSLServerSocket) ctx.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        List<String> suite = new ArrayList<>();
        for (String n : s.getSupportedCipherSuites()) if (n.startsWith("TLS_DH_anon_")) suite.add(n);
        s.setEnabledCipherSuites(suite.toArray(new String[0]));
        s.setEnabledProtocols(new String[]{"TLSv1.2"});
        return new RouterPengganti(s, user, sandi);
    }

    public int port() {
        return server.getLocalPort();
    }

    // ─────────────── perubahan keadaan (stdin, berkas awal, uji) ───────────────

    /** .id baru bergaya RouterOS ("*1", "*A", …); dipanggil di bawah {@code this}. */
    private String idBaru() {
        return "*" + Integer.toHexString(++nomor).toUpperCase(Locale.ROOT);
    }

    /** Pengguna login: sesi aktif baru, dikabarkan ke setiap /ppp/active/listen. */
    public void masuk(String nama, String alamat, String caller) {
        Map<String, String> sesi = new LinkedHashMap<>();
        synchronized (this) {
            sesi.put(".id", idBaru());
            sesi.put("name", nama);
            sesi.put("service", "pppoe");
            sesi.put("caller-id", caller);
            sesi.put("address", alamat);
            aktif.add(sesi);
            sesiMulai.put(sesi.get(".id"), System.currentTimeMillis());
        }
        kabarkan(barisAktif(sesi));
    }

    /** Pengguna logout: sesinya hilang, dikabarkan sebagai .dead=true. */
    public void keluar(String nama) {
        List<Map<String, String>> mati = new ArrayList<>();
        synchronized (this) {
            for (Map<String, String> a : new ArrayList<>(aktif)) {
                if (nama.equals(a.get("name"))) { aktif.remove(a); mati.add(a); }
            }
        }
        for (Map<String, String> a : mati) {
            Map<String, String> baris = new LinkedHashMap<>();
            baris.put(".id", a.get(".id"));
            baris.put(".dead", "true");
            kabarkan(baris);
        }
    }

    public synchronized void tambahSecret(String nama, String kata, String namaProfil) {
        Map<String, String> s = new LinkedHashMap<>();
        s.put(".id", idBaru());
        s.put("name", nama);
        s.put("service", "pppoe");
        s.put("password", kata);
        s.put("profile", namaProfil == null ? "default" : namaProfil);
        s.put("disabled", "false");
        secret.add(s);
    }

    public synchronized void nonaktifkanSecret(String nama) {
        for (Map<String, String> s : secret) if (nama.equals(s.get("name"))) s.put("disabled", "true");
    }

    public synchronized void tambahProfil(String nama, String onUp, String onDown) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put(".id", idBaru());
        p.put("name", nama);
        p.put("on-up", onUp == null ? "" : onUp);
        p.put("on-down", onDown == null ? "" : onDown);
        profil.add(p);
    }

    /** Tambah satu baris ke buffer log "mikrobot". */
    public synchronized void catatLog(String pesan) {
        Map<String, String> l = new LinkedHashMap<>();
        l.put(".id", idBaru());
        l.put("time", new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date()));
        l.put("buffer", "mikrobot");
        l.put("topics", "script,info");
        l.put("message", pesan);
        log.add(l);
    }

    /** Uptime router sekarang bergaya RouterOS, mis. "1h2m3s" (untuk log bergaya skrip on-up/on-down). */
    public String uptime() {
        return uptime((System.currentTimeMillis() - mulai) / 1000);
    }

    /** Login bergaya RouterOS lama: tantangan MD5 alih-alih sandi polos. */
    public void loginLama(boolean lama) {
        loginLama = lama;
    }

    private static byte[] md5(String kata, byte[] tantangan) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update((byte) 0);
            md.update(kata.getBytes(StandardCharsets.UTF_8));
            return md.digest(tantangan);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Jumlah /ppp/active/listen yang sedang terbuka di semua sambungan. */
    public int jumlahAliran() {
        int n = 0;
        for (Koneksi k : koneksi) n += k.dengar.size();
        return n;
    }

    /** Putuskan setiap sambungan klien. */
    public void putuskanSemua() {
        for (Koneksi k : koneksi) k.tutup();
    }

    /** Satu baris perintah manusia (stdin atau berkas awal). */
    public void perintah(String baris) {
        String[] k = baris.trim().split("\\s+");
        switch (k[0]) {
            case "masuk": masuk(k[1], k.length > 2 ? k[2] : "", k.length > 3 ? k[3] : ""); break;
            case "keluar": keluar(k[1]); break;
            case "secret": tambahSecret(k[1], k.length > 2 ? k[2] : "", k.length > 3 ? k[3] : null); break;
            case "matikan": nonaktifkanSecret(k[1]); break;
            case "profil": {
                String[] p = baris.trim().split("\\s+", 3);
                tambahProfil(p[1], p.length > 2 ? p[2] : "", "");
                break;
            }
            case "log": catatLog(baris.trim().substring(3).trim()); break;
            case "putus": putuskanSemua(); break;
            default: System.err.println("perintah tidak dikenal: " + baris);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        putuskanSemua();
    }

    // ─────────────── protokol ───────────────

    private void terima() {
        while (!server.isClosed()) {
            try {
                Koneksi k = new Koneksi(server.accept());
                koneksi.add(k);
                Thread t = new Thread(k, "router-pengganti-klien");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private synchronized Map<String, String> barisAktif(Map<String, String> a) {
        Map<String, String> b = new LinkedHashMap<>(a);
        Long sejak = sesiMulai.get(a.get(".id"));
        b.put("uptime", uptime(sejak == null ? 0 : (System.currentTimeMillis() - sejak) / 1000));
        return b;
    }

    private void kabarkan(Map<String, String> baris) {
        for (Koneksi k : koneksi) k.kabarkan(baris);
    }

    private static String uptime(long detik) {
        StringBuilder sb = new StringBuilder();
        long[] satuan = {604800, 86400, 3600, 60, 1};
        char[] huruf = {'w', 'd', 'h', 'm', 's'};
        for (int i = 0; i < satuan.length; i++) {
            if (detik >= satuan[i] || (i == 4 && sb.length() == 0)) {
                sb.append(detik / satuan[i]).append(huruf[i]);
                detik %= satuan[i];
            }
        }
        return sb.toString();
    }

    /** Baris tabel untuk perintah print, sebelum kueri dan .proplist. */
    private synchronized List<Map<String, String>> tabel(String perintah) {
        List<Map<String, String>> t = new ArrayList<>();
        switch (perintah) {
            case "/system/resource/print": {
                Map<String, String> r = new LinkedHashMap<>();
                r.put("uptime", uptime());
                // These values are fixed in this stub, and the memory figures are this JVM's heap.
                // RouterOS reports its own live system resources.
                r.put("version", "7.16 (stable)");
                r.put("board-name", "CHR");
                r.put("architecture-name", "x86_64");
                r.put("cpu-load", "3");
                r.put("free-memory", String.valueOf(Runtime.getRuntime().freeMemory()));
                r.put("total-memory", String.valueOf(Runtime.getRuntime().totalMemory()));
                t.add(r);
                return t;
            }
            case "/system/identity/print":
                t.add(new LinkedHashMap<>(Map.of("name", "MikroTik-Pengganti")));
                return t;
            case "/system/clock/print": {
                Date kini = new Date();
                Map<String, String> c = new LinkedHashMap<>();
                c.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(kini));
                c.put("time", new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(kini));
                t.add(c);
                return t;
            }
            case "/ppp/secret/print": for (Map<String, String> s : secret) t.add(new LinkedHashMap<>(s)); return t;
            case "/ppp/active/print": for (Map<String, String> a : aktif) t.add(barisAktif(a)); return t;
            case "/ppp/profile/print": for (Map<String, String> p : profil) t.add(new LinkedHashMap<>(p)); return t;
            case "/log/print": for (Map<String, String> l : log) t.add(new LinkedHashMap<>(l)); return t;
            case "/ip/service/print": {
                Map<String, String> s = new LinkedHashMap<>();
                // This stub has only an api-ssl row, always on port 8729 even when it listens
                // elsewhere. RouterOS lists every IP service with its configured port.
                s.put("name", "api-ssl");
                s.put("port", "8729");
                s.put("certificate", sertifikat);
                t.add(s);
                return t;
            }
            default: return null;
        }
    }

    private final class Koneksi implements Runnable {
        private final Socket soket;
        private OutputStream keluar;
        private boolean masukOk;
        private final byte[] tantangan = new byte[16];
        /** Tag /ppp/active/listen yang masih terbuka. */
        private final Set<String> dengar = ConcurrentHashMap.newKeySet();

        Koneksi(Socket soket) {
            this.soket = soket;
        }

        @Override
        public void run() {
            try {
                keluar = soket.getOutputStream();
                ByteStream masuk = new ByteStream(soket.getInputStream());
                while (true) {
                    List<String> kalimat = new ArrayList<>();
                    for (long n; (n = Wire.decodeLength(masuk)) > 0; ) {
                        kalimat.add(new String(masuk.readBytes((int) n), StandardCharsets.UTF_8));
                    }
                    if (!kalimat.isEmpty()) tangani(kalimat);
                }
            } catch (IOException | RuntimeException e) {
                tutup();
            }
        }

        void tutup() {
            koneksi.remove(this);
            try { soket.close(); } catch (IOException ignored) { }
        }

        private synchronized void kirim(String jenis, Map<String, String> atribut, String tag) {
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                List<String> kata = new ArrayList<>();
                kata.add(jenis);
                if (atribut != null) for (Map.Entry<String, String> e : atribut.entrySet()) {
                    kata.add("=" + e.getKey() + "=" + e.getValue());
                }
                if (tag != null) kata.add(".tag=" + tag);
                for (String w : kata) {
                    byte[] b = w.getBytes(StandardCharsets.UTF_8);
                    buf.write(Wire.encodeLength(b.length));
                    buf.write(b);
                }
                buf.write(0);
                keluar.write(buf.toByteArray());
                keluar.flush();
            } catch (IOException e) {
                tutup();
            }
        }

        void kabarkan(Map<String, String> baris) {
            for (String tag : dengar) kirim("!re", baris, tag);
        }

        private void trap(String pesan, String tag) {
            kirim("!trap", Map.of("message", pesan), tag);
            kirim("!done", null, tag);
        }

        private void tangani(List<String> kalimat) {
            String perintah = kalimat.get(0);
            Map<String, String> atr = new LinkedHashMap<>();
            Map<String, String> kueri = new LinkedHashMap<>();
            String tag = null;
            for (String w : kalimat.subList(1, kalimat.size())) {
                int sama = w.indexOf('=', 1);
                String k = sama < 0 ? w.substring(1) : w.substring(1, sama);
                String v = sama < 0 ? "" : w.substring(sama + 1);
                if (w.startsWith(".tag=")) tag = w.substring(5);
                else if (w.startsWith("=")) atr.put(k, v);
                else if (w.startsWith("?")) kueri.put(k, v);
            }
            if ("/login".equals(perintah)) {
                if (loginLama && !atr.containsKey("response")) {
                    // RouterOS lama (sebelum 6.43): abaikan sandi, kirim tantangan MD5.
                    new SecureRandom().nextBytes(tantangan);
                    kirim("!done", Map.of("ret", hex(tantangan)), tag);
                    return;
                }
                masukOk = user.equals(atr.get("name")) && (loginLama
                        ? ("00" + hex(md5(sandi, tantangan))).equals(atr.get("response"))
                        : sandi.equals(atr.get("password")));
                if (masukOk) kirim("!done", null, tag);
                else trap("invalid user name or password (6)", tag);
                return;
            }
            if (!masukOk) {
                trap("not logged in", tag);
                return;
            }
            if ("/cancel".equals(perintah)) {
                String batal = atr.get("tag");
                if (batal != null && dengar.remove(batal)) {
                    kirim("!trap", Map.of("category", "2", "message", "interrupted"), batal);
                    kirim("!done", null, batal);
                }
                kirim("!done", null, tag);
                return;
            }
            if ("/ppp/active/listen".equals(perintah)) {
                dengar.add(tag);
                return;
            }
            // This stub selects the profile only by .id and applies only on-up and on-down,
            // ignoring other attributes, whereas RouterOS applies them.
            if ("/ppp/profile/set".equals(perintah)) {
                synchronized (RouterPengganti.this) {
                    for (Map<String, String> p : profil) {
                        if (!p.get(".id").equals(atr.get(".id"))) continue;
                        if (atr.containsKey("on-up")) p.put("on-up", atr.get("on-up"));
                        if (atr.containsKey("on-down")) p.put("on-down", atr.get("on-down"));
                        kirim("!done", null, tag);
                        return;
                    }
                }
                trap("no such item", tag);
                return;
            }
            List<Map<String, String>> baris = tabel(perintah);
            if (baris == null) {
                trap("no such command", tag);
                return;
            }
            // Queries here are only exact name=value tests that must all match, with a missing
            // property counted as empty. RouterOS also has ?>, ?< and ?# operations, which this
            // stub treats as plain property names.
            baris.removeIf(b -> kueri.entrySet().stream()
                    .anyMatch(q -> !q.getValue().equals(b.getOrDefault(q.getKey(), ""))));
            if (atr.containsKey("count-only")) {
                kirim("!done", Map.of("ret", String.valueOf(baris.size())), tag);
                return;
            }
            String proplist = atr.get(".proplist");
            for (Map<String, String> b : baris) {
                if (proplist != null) b.keySet().retainAll(Arrays.asList(proplist.split(",")));
                kirim("!re", b, tag);
            }
            kirim("!done", null, tag);
        }
    }

    public static void main(String[] arg) throws Exception {
        if (arg.length < 3) {
            System.err.println("pakai: PORT USER SANDI [--awal BERKAS] [--ssl KEYSTORE.p12 KATA] [--anon] [--lama]");
            System.exit(2);
        }
        List<String> sisa = Arrays.asList(arg);
        int port = Integer.parseInt(arg[0]);
        int ssl = sisa.indexOf("--ssl");
        RouterPengganti r = ssl > 0 ? ssl(port, arg[1], arg[2], new File(arg[ssl + 1]), arg[ssl + 2].toCharArray())
                : sisa.contains("--anon") ? anon(port, arg[1], arg[2]) : biasa(port, arg[1], arg[2]);
        r.loginLama(sisa.contains("--lama"));
        int awal = sisa.indexOf("--awal");
        if (awal > 0) {
            for (String b : Files.readAllLines(new File(arg[awal + 1]).toPath())) {
                if (!b.trim().isEmpty()) r.perintah(b);
            }
        }
        System.out.println("Router pengganti mendengarkan di 127.0.0.1:" + r.port());
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String b; (b = stdin.readLine()) != null; ) {
            if (!b.trim().isEmpty()) r.perintah(b);
        }
        // stdin habis (mis. dijalankan tanpa terminal): tetap melayani sampai dihentikan.
        Thread.currentThread().join();
    }
}
