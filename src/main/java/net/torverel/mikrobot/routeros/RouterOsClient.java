/*
 * Speaks the RouterOS binary API over one socket. sambung checks its input, opens a plain,
 * certificate-pinned TLS or anonymous TLS connection, logs in on the calling thread, and only then
 * starts a daemon reader thread. After that, every request gets a fresh numeric .tag from one
 * counter. Synchronous calls park a Tertunda in menunggu, stream subscriptions park a listener in
 * pendengar, and the reader routes each incoming sentence to whichever map holds its tag. The
 * tutup flag is set once, by bubarkan or close; it ends the reader loop and makes new calls fail,
 * while tulisSentence serialises writes from many threads. When a connect or login fails, short
 * extra probes of the same port pick a more specific error code.
 */
package net.torverel.mikrobot.routeros;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Klien RouterOS API (biner) berbalas-tag.
 *
 * <p>Sentence berakhir dengan kata 0-byte, tanda {@code .tag} mengorelasikan balasan router
 * (beberapa perintah bisa berjalan paralel di atas satu koneksi), dan jalur aman {@code api-ssl}
 * (TLS, sertifikat dicocokkan lewat sidik jari).
 *
 * <p>Kontrak:
 * <ul>
 *   <li>{@link #sambung} membuka koneksi, opsional membungkus TLS, lalu login — sinkron.</li>
 *   <li>{@link #jalankan}/{@link #hitung} = panggilan sinkron (satu-jawab).</li>
 *   <li>{@link #dengarkan} = berlangganan aliran balasan (untuk layar langsung).</li>
 *   <li>Pembaca berjalan di thread latar: merutekan {@code !re} per tag, menyelesaikan
 *   panggilan sinkron dengan {@code !done}, dan {@code !trap}/{@code !fatal} jadi galat ter-tag.</li>
 * </ul>
 */
public final class RouterOsClient implements Closeable {

    /**
     * Caps that bacaSentence applies to every sentence the router sends: at most 1024 words, each
     * at most 65536 bytes. Exceeding any cap throws, and on the reader thread that tears the
     * connection down through bubarkan.
     */
    private static final int MAKS_KATA_PER_SENTENCE = 1024;
    private static final int MAKS_PANJANG_KATA = 65536;
    /**
     * Running byte total across the words of one sentence. The counter restarts on every
     * bacaSentence call, so a single sentence may carry up to 4194304 bytes of word data.
     */
    private static final long MAKS_TOTAL_BALASAN = 4194304L;

    /** Pendengar aliran: baris data ({@code !re}), penutup ({@code !done}/{@code !trap}/{@code !fatal}). */
    public interface AliranPendengar {
        /**
         * Called on the reader thread once per !re sentence that carries this stream's tag, with
         * the parsed attribute map including its .tag entry. A slow implementation delays the
         * routing of every other reply on the connection.
         */
        void baris(Map<String, String> baris);
        /** {@code null} jika berakhir bersih, atau pesan galat jika ditolak/terputus. */
        void selesai(String pesan);
    }

    /**
     * Mailbox for one synchronous call. The reader thread fills re and trap, sets doneAttrs or
     * galat, then counts the latch down. The caller reads the lists only after await returns, and
     * the latch orders that read after those writes.
     */
    private static final class Tertunda {
        volatile IOException galat;            // !fatal/terputus
        final List<Map<String, String>> re = new ArrayList<>();
        final List<Map<String, String>> trap = new ArrayList<>();
        /**
         * Holds the !done attributes, which is where hitung finds ret. It is volatile because the
         * reader thread replaces it.
         */
        volatile Map<String, String> doneAttrs = Collections.emptyMap();
        /**
         * Count of one. It is released by !done, by !fatal for this tag, or by bubarkan or close
         * with galat set, whichever comes first.
         */
        final CountDownLatch selesai = new CountDownLatch(1);
    }

    /**
     * Kept alongside the streams so login reads can narrow the read timeout per read, and so close
     * can break a reader that is stuck in a blocking read.
     */
    private final Socket socket;
    private final ByteStream in;
    private final OutputStream out;
    /** Sidik jari SHA-256 sertifikat router (api-ssl), atau {@code null} bila tanpa sertifikat. */
    private final String sidikJariSertifikat;

    /**
     * One counter serves sync calls, stream subscriptions and /cancel requests, so every tag sent
     * on this connection is distinct. The first tag is "1".
     */
    private final AtomicLong tagBerikut = new AtomicLong(1);
    /**
     * Maps a tag to its pending synchronous call. An entry lives only from registration in
     * jalankanTertunda until that method's finally block.
     */
    private final Map<String, Tertunda> menunggu = new ConcurrentHashMap<>();
    /**
     * Maps a tag to its stream listener. The reader consults this map before menunggu and removes
     * the entry when the stream's !done, !trap or !fatal arrives.
     */
    private final Map<String, AliranPendengar> pendengar = new ConcurrentHashMap<>();
    /**
     * Tag aliran yang sudah kita {@code /cancel}. Penutup {@code !trap}/{@code !fatal}
     * untuk tag ini diteruskan ke pendengar sebagai selesai bersih, bukan galat.
     */
    private final Set<String> sedangDibatalkan =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Flipped from false to true only through compareAndSet, by bubarkan or close. Once it is
     * true, the reader loop stops, pastikanHidup rejects new calls and batalkan acts only locally.
     */
    private final AtomicBoolean tutup = new AtomicBoolean(false);
    /**
     * Message of the error that tore the connection down, reused as the koneksi_tertutup text for
     * later calls. It stays null after a plain close.
     */
    private volatile String galatFatal;
    /**
     * Assigned only after a successful login; until then, all reads run on the calling thread.
     */
    private Thread pembaca;

    /**
     * Only sambung builds instances. The raw input is wrapped in ByteStream, which bacaSentence
     * passes to Wire.decodeLength and reads words from with readBytes.
     */
    private RouterOsClient(Socket s, InputStream in, OutputStream out, String sidik) {
        this.socket = s;
        this.in = new ByteStream(in);
        this.out = out;
        this.sidikJariSertifikat = sidik;
    }

    /** Sidik jari SHA-256 sertifikat router untuk koneksi api-ssl (TOFU), atau {@code null}. */
    public String sidikJari() { return sidikJariSertifikat; }

    /**
     * Sambung + (opsional TLS {@code api-ssl}) + login.
     *
     * @param pakaiTls         {@code true} = port api-ssl (sertifikat diverifikasi via sidik jari,
     *                         bukan rantai CA).
     * @param sidikJariDiharapkan sidik jari tersimpan (TOFU); jika TLS dan tidak cocok → galat
     *                         {@code sidik_jari_berubah}. {@code null} = catat dulu.
     * @throws IOException {@link RouterOsException} dengan {@code kode}: {@code login_ditolak},
     *         {@code sidik_jari_berubah}, atau galat jaringan.
     */
    public static RouterOsClient sambung(String host, int port, boolean pakaiTls,
            String user, String kataSandi, String sidikJariDiharapkan, int tenggatMs)
            throws IOException {
        // On this path tlsTanpaSertifikat is always false, so TLS means the
        // certificate-fingerprint form.
        return sambung(host, port, pakaiTls, false, user, kataSandi, sidikJariDiharapkan, tenggatMs);
    }

    /**
     * Sambung + (opsional TLS) + login. Bila {@code tlsTanpaSertifikat} =
     * {@code true} dan {@code pakaiTls} menyala, koneksi dibuka lewat {@link TlsAnonim}
     * untuk api-ssl {@code certificate=none}: tetap terenkripsi, tetapi identitas
     * router tidak diverifikasi dan tidak ada sidik jari yang dicatat.
     */
    public static RouterOsClient sambung(String host, int port, boolean pakaiTls, boolean tlsTanpaSertifikat,
            String user, String kataSandi, String sidikJariDiharapkan, int tenggatMs)
            throws IOException {
        // Input checks run first, so a blank host or user fails with its own code before any
        // network traffic.
        if (host == null || host.trim().isEmpty()) {
            throw new RouterOsException("host_kosong", "Alamat router belum diisi.");
        }
        if (user == null || user.trim().isEmpty()) {
            throw new RouterOsException("user_kosong", "Nama pengguna router belum diisi.");
        }
        // Out-of-range ports get a coded error here instead of the IllegalArgumentException that
        // InetSocketAddress would throw.
        if (port < 1 || port > 65535) {
            throw new RouterOsException("port_tidak_sah", "Port router harus di antara 1 dan 65535.");
        }
        /* Probe diagnosis ("port ini sebenarnya apa?") memakai tenggat paling lama 6 detik. */
        int tenggatProbe = Math.min(tenggatMs, 6000);

        /* Ketiga cabang (TLS anonim, TLS bersertifikat, polos) hanya menyiapkan soket dan
           aliran; login dan pembaca latar dijalankan bersama di bawah. */
        final Socket s;
        // Exactly one branch below assigns these final locals. Java's definite-assignment rule
        // guarantees that none is unset when the shared login code runs.
        final InputStream sIn;
        final OutputStream sOut;
        final String sidikJariTerima;
        // Anonymous TLS branch. The raw socket is connected here and handed to TlsAnonim, whose
        // streams replace the socket's own, while the socket remains the object that later
        // timeouts and close act on.
        if (pakaiTls && tlsTanpaSertifikat) {
            s = new Socket();
            TlsAnonim terowongan = null;
            try {
                s.connect(new InetSocketAddress(host, port), tenggatMs);
                s.setSoTimeout(tenggatMs);
                terowongan = TlsAnonim.jabatTangan(s, tenggatMs);  // melempar berarti soket ini ditutup di catch bawah
            } catch (IOException | RuntimeException e) {
                // The socket is closed before classification, so the probes below open their own
                // fresh connections.
                tutupDiam(s);
                if (e instanceof RouterOsException) {
                    /* Tanpa sertifikat pun tidak tersambung: mungkin port ini
                       bukan api-ssl sama sekali — bedakan supaya pesan galatnya
                       menyebut apa yang sebenarnya ditemukan. */
                    throw kenaliGagalTanpaSertifikat((RouterOsException) e, host, port, tenggatProbe);
                }
                // Failures that are not a RouterOsException, such as a refused connect, propagate
                // unchanged and without probing.
                throw e;
            }
            sIn = terowongan.masuk();
            sOut = terowongan.keluar();
            sidikJariTerima = null;  // tidak ada sertifikat yang diverifikasi
        } else {
            String sidikJariLokal = null;
            // Certificate TLS branch. The fingerprint is captured during the handshake; it must
            // then exist, and when one was stored earlier, it must match case-insensitively.
            if (pakaiTls) {
                PenampungSertifikat penampung = new PenampungSertifikat();
                SSLSocket ts;
                try {
                    ts = bukaTls(host, port, tenggatMs, penampung);
                } catch (RouterOsException e) {
                    /* Jabat tangan gagal: port ini bisa saja API tanpa enkripsi,
                       atau api-ssl dengan certificate=none. */
                    boolean anonimMenutup = "tls_tak_dijawab".equals(e.kode);
                    // Only tls_gagal and tls_tak_dijawab lead to probing; timeout and other codes
                    // from bukaTls are rethrown as they are. Example: tls_gagal with a port that
                    // answers the plain /login probe becomes port_api_biasa, or
                    // sertifikat_hilang_api_biasa when a fingerprint was stored.
                    if ("tls_gagal".equals(e.kode) || anonimMenutup) {
                        /* Kode "sertifikat_hilang_*" dipakai bila sidik jari sudah pernah
                           disimpan, artinya router ini dulu tersambung lewat TLS bersertifikat. */
                        boolean adaRiwayatSidikJari = sidikJariDiharapkan != null;
                        // The plain-API probe runs first, so a port that would satisfy both probes
                        // is reported as plain API.
                        if (apiBiasaMenjawab(host, port, tenggatProbe)) {
                            throw new RouterOsException(
                                    adaRiwayatSidikJari ? "sertifikat_hilang_api_biasa" : "port_api_biasa",
                                    "Port " + port + " menjawab sebagai API tanpa enkripsi, bukan api-ssl.");
                        }
                        // Skipped for tls_tak_dijawab. That code instead falls through to
                        // rethrowing the original network error.
                        if (!anonimMenutup && TlsAnonim.menjawab(host, port, tenggatProbe)) {
                            throw new RouterOsException(
                                    adaRiwayatSidikJari ? "sertifikat_hilang_tanpa_sertifikat" : "api_ssl_tanpa_sertifikat",
                                    "Port " + port + " melayani api-ssl tanpa sertifikat (certificate=none).");
                        }
                        /* Jabat tangan tak dijawab: lempar galat jaringan aslinya. */
                        if (anonimMenutup && e.getCause() instanceof IOException) {
                            // For tls_tak_dijawab the cause is the SocketTimeoutException wrapped
                            // in bukaTls, so the caller sees that timeout exception itself.
                            throw (IOException) e.getCause();
                        }
                    }
                    throw e;
                }
                // checkServerTrusted has already run inside startHandshake, so the fingerprint is
                // available now. It is null when the chain was empty or hashing failed.
                sidikJariLokal = penampung.sidikJari;
                if (sidikJariLokal == null) {
                    // Both rejection paths close the TLS socket before throwing, because no client
                    // object owns it yet.
                    ts.close();
                    throw new RouterOsException("tls_tanpa_sertifikat", "Router tidak mengirim sertifikat TLS.");
                }
                // A null stored fingerprint skips the comparison, so a first connection accepts
                // whatever certificate is presented. The caller reads that fingerprint back
                // through sidikJari().
                if (sidikJariDiharapkan != null && !sidikJariDiharapkan.equalsIgnoreCase(sidikJariLokal)) {
                    ts.close();
                    throw new RouterOsException("sidik_jari_berubah",
                            "Sertifikat router berubah sejak sambungan pertama. Jika Anda tidak baru saja "
                                    + "mengganti sertifikat router, koneksi ini mungkin sedang disadap. "
                                    + "Jangan lanjutkan, dan periksa router Anda terlebih dahulu.");
                }
                // The SSLSocket also becomes s, so the later timeout, option and close calls go to
                // the layered socket.
                sIn = ts.getInputStream();
                sOut = ts.getOutputStream();
                s = ts;
                sidikJariTerima = sidikJariLokal;
            } else {
                // Plain branch: only connect is bounded by tenggatMs here; the read timeout is set
                // below.
                s = new Socket();
                try {
                    s.connect(new InetSocketAddress(host, port), tenggatMs);
                    sIn = s.getInputStream();
                    sOut = s.getOutputStream();
                } catch (IOException | RuntimeException e) {
                    /* Soket yang sudah dibuat harus ditutup di rute galat ini. */
                    tutupDiam(s);
                    throw e;
                }
                sidikJariTerima = null;
            }
        }

        // The client is built before the socket options are set, so klien.tutupDiam can close the
        // socket on every failure path that follows.
        RouterOsClient klien = new RouterOsClient(s, sIn, sOut, sidikJariTerima);
        try {
            // tenggatMs bounds each login read; terapkanTenggat later narrows it to the time
            // remaining.
            s.setSoTimeout(tenggatMs);
            // Each sentence is written and flushed whole and a reply is awaited at once, so Nagle
            // buffering would only add delay.
            s.setTcpNoDelay(true);
            s.setKeepAlive(true);
        } catch (IOException | RuntimeException e) {
            /* Pembaca latar belum jalan: tutup soketnya di sini. */
            klien.tutupDiam();
            throw e;
        }
        // Watchdog for the whole login, set at tenggatMs + 2000 ms (5000 gives 7000 ms). When it
        // fires, it sets habis and closes the socket, which turns a blocked read into an
        // IOException.
        Pengawas pengawas = new Pengawas(Math.max(1, tenggatMs) + 2000L);
        pengawas.awasi(s);
        try {
            klien.login(user, kataSandi, tenggatMs);
            // A login that returned after the watchdog fired is still a timeout. This throw lands
            // in the IOException handler below, which closes the socket and throws a fresh timeout
            // with this one as its cause.
            if (pengawas.habis) {
                throw new RouterOsException("timeout",
                        "Router tidak menyelesaikan login dalam batas waktu.");
            }
        } catch (IOException e) {
            klien.tutupDiam();                 // pembaca belum jalan — tutup soketnya
            // A close by the watchdog surfaces as an arbitrary socket error, and habis tells it
            // apart so the caller always gets code timeout.
            if (pengawas.habis) {
                RouterOsException timeout = new RouterOsException("timeout",
                        "Router tidak menyelesaikan login dalam batas waktu.");
                timeout.initCause(e);
                throw timeout;
            }
            /* Login gagal bukan karena sandi ditolak pada sambungan tanpa TLS:
               periksa apakah port ini sebenarnya api-ssl, supaya pesan galatnya
               menyebut itu. */
            boolean salahSandi = e instanceof RouterOsException
                    && "login_ditolak".equals(((RouterOsException) e).kode);
            // Probes run only for plain connections whose password was not rejected. Certificate
            // TLS is tried first, then anonymous TLS, each bounded by tenggatProbe.
            if (!pakaiTls && !salahSandi) {
                RouterOsException saran = null;
                if (tlsMenjawab(host, port, tenggatProbe)) {
                    saran = new RouterOsException("port_api_ssl",
                            "Port " + port + " menjawab sebagai api-ssl (terenkripsi).");
                } else if (TlsAnonim.menjawab(host, port, tenggatProbe)) {
                    saran = new RouterOsException("api_ssl_tanpa_sertifikat",
                            "Port " + port + " melayani api-ssl tanpa sertifikat (certificate=none).");
                }
                if (saran != null) {
                    saran.initCause(e);
                    throw saran;
                }
            }
            // Reached when no probe matched, the connection used TLS, or the password was
            // rejected; the original error, including login_ditolak, propagates.
            throw e;
        } catch (Throwable e) {
            klien.tutupDiam();                    // galat tak terduga selain IOException; pembaca belum jalan, tanpa ini soketnya bocor
            if (e instanceof Error) throw (Error) e;   // Error JVM dilempar apa adanya
            RouterOsException fatal = new RouterOsException("login_gagal_tak_terduga",
                    "Login ke router gagal di luar dugaan (" + e.getClass().getSimpleName() + ").");
            fatal.initCause(e);
            throw fatal;
        } finally {
            // Always cancels the watchdog, so it cannot later close a socket that the reader
            // thread is now using.
            pengawas.close();
        }
        // Reads now block without limit: the reader waits indefinitely for replies and ends only
        // on an error or close.
        s.setSoTimeout(0);
        // Started last, after login has consumed its untagged replies, so the reader never sees
        // them.
        klien.mulaiPembaca();
        return klien;
    }

    /** Buka soket TCP berbatas-waktu lalu jabat tangan TLS; sertifikat dicatat oleh {@code penampung}. */
    private static SSLSocket bukaTls(String host, int port, int tenggatMs,
            PenampungSertifikat penampung) throws IOException {
        try {
            // penampung is the only trust manager, and the key managers and randomness are left at
            // their defaults (both null). Certificate acceptance therefore comes down to
            // checkServerTrusted.
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{penampung}, null);
            SSLSocketFactory pabrikTls = ctx.getSocketFactory();

            Socket tcp = new Socket();
            SSLSocket ts;
            try {
                tcp.connect(new InetSocketAddress(host, port), tenggatMs);
                tcp.setSoTimeout(tenggatMs);
                // With autoClose set to true, closing the SSLSocket also closes tcp, so after this
                // point only ts needs closing.
                ts = (SSLSocket) pabrikTls.createSocket(tcp, host, port, true);
            } catch (IOException | RuntimeException e) {
                /* Gagal sebelum/selama createSocket membungkus: soket TCP-nya
                   belum dimiliki SSLSocket mana pun, maka ditutup di sini. */
                tutupDiam(tcp);
                throw e;
            }
            ts.setUseClientMode(true);
            // Protocols and suites are widened before startHandshake so that this handshake uses
            // them.
            aktifkanKompatibel(ts);

            /* setSoTimeout di atas hanya membatasi tiap pembacaan, bukan jabat tangan
               secara keseluruhan. Timer ini memaksa soket ditutup jika handshake belum
               selesai dalam tenggat + 2 detik, sehingga startHandshake tidak memblokir
               tanpa batas. */
            final Pengawas pengawasJabatTangan = new Pengawas(Math.max(1, tenggatMs) + 2000L);
            // The raw tcp socket is the one watched, because closing it aborts the handshake read
            // beneath the SSL layer.
            pengawasJabatTangan.awasi(tcp);
            try {
                ts.startHandshake();
            } catch (SocketTimeoutException e) {
                tutupDiam(ts);
                RouterOsException diam = new RouterOsException("tls_tak_dijawab",
                        "Router tidak menjawab jabat tangan TLS.");
                diam.initCause(e);
                throw diam;
            } catch (IOException e) {
                tutupDiam(ts);
                // habis means the watchdog closed the socket mid-handshake, so the error is
                // reported as timeout rather than tls_gagal.
                if (pengawasJabatTangan.habis) {
                    RouterOsException habis = new RouterOsException("timeout",
                            "Router tidak menyelesaikan jabat tangan TLS dalam batas waktu.");
                    habis.initCause(e);
                    throw habis;
                }
                // Any other handshake failure becomes tls_gagal, whose text carries the
                // exception's simple class name and, if present, its message.
                RouterOsException gagal = new RouterOsException("tls_gagal",
                        "Jabat tangan TLS dengan router gagal: " + e.getClass().getSimpleName()
                                + (e.getMessage() == null ? "" : " — " + e.getMessage()));
                gagal.initCause(e);
                throw gagal;
            } finally {
                /* Jabat tangan sudah selesai (berhasil atau gagal): timer tidak boleh
                   menutup soket yang sama belakangan, di tengah penggunaan yang sah. */
                pengawasJabatTangan.close();
            }
            return ts;
        } catch (IOException e) {
            // IOExceptions, including the RouterOsException codes chosen above, pass through
            // untouched. Only other exceptions, such as the checked ones from
            // SSLContext.getInstance or init, become tls_gagal.
            throw e;
        } catch (Exception e) {
            throw new RouterOsException("tls_gagal", "Gagal membuka TLS ke router: " + e.getMessage());
        }
    }

    /**
     * TrustManager yang mencatat sidik jari SHA-256 sertifikat router tanpa memeriksa
     * rantainya; pencocokan dengan sidik jari tersimpan dilakukan di {@link #sambung}.
     */
    private static final class PenampungSertifikat implements X509TrustManager {
        /**
         * Written on the handshake thread during startHandshake and read afterwards by sambung or
         * tlsMenjawab; it is volatile for that hand-over.
         */
        volatile String sidikJari;

        public void checkClientTrusted(X509Certificate[] rantai, String jenis) { /* klien, abaikan */ }

        /**
         * Never throws, so every presented chain is accepted. Only the leaf certificate,
         * rantai[0], is fingerprinted.
         */
        public void checkServerTrusted(X509Certificate[] rantai, String jenis) {
            if (rantai != null && rantai.length > 0) {
                sidikJari = sidikJariDari(rantai[0]);
            }
        }

        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }

        /**
         * SHA-256 over the DER encoding yields 32 bytes, written as uppercase hex pairs joined by
         * colons. Bytes 0x0A, 0xFF become "0A:FF", and a full fingerprint is 95 characters. Any
         * failure returns null instead of throwing.
         */
        private static String sidikJariDari(X509Certificate cert) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
                StringBuilder sb = new StringBuilder(digest.length * 3);
                for (int i = 0; i < digest.length; i++) {
                    if (i > 0) sb.append(':');
                    sb.append(String.format(Locale.ROOT, "%02X", digest[i]));
                }
                return sb.toString();
            } catch (Exception e) { return null; }
        }
    }

    /**
     * Setelah TLS tanpa sertifikat gagal, periksa apakah port itu sebenarnya API tanpa
     * enkripsi atau api-ssl bersertifikat; bila ya, kembalikan galat yang menyebutnya
     * (dengan galat asli sebagai penyebab), bila tidak kembalikan galat asli.
     */
    private static RouterOsException kenaliGagalTanpaSertifikat(RouterOsException e, String host, int port,
            int tenggatMs) {
        String kode = e.kode;
        // Codes meaning the peer did not act as a TLS server justify the plain-API probe. Codes
        // meaning the anonymous offer or its version was refused justify the certificate-TLS
        // probe. tls_anonim_ditutup belongs to both sets.
        boolean periksaApiBiasa = kode.equals("tls_anonim_bukan_tls")
                || kode.equals("tls_anonim_ditutup") || kode.equals("tls_anonim_tak_dijawab");
        boolean periksaTlsBersertifikat = kode.equals("tls_anonim_ditolak") || kode.equals("tls_anonim_versi")
                || kode.equals("tls_anonim_ditutup");
        RouterOsException saran = null;
        // The plain-API result wins when both probes apply. The certificate probe runs only if the
        // first is not applicable or answers no.
        if (periksaApiBiasa && apiBiasaMenjawab(host, port, tenggatMs)) {
            saran = new RouterOsException("port_api_biasa",
                    "Port " + port + " menjawab sebagai API tanpa enkripsi, bukan api-ssl.");
        } else if (periksaTlsBersertifikat && tlsMenjawab(host, port, tenggatMs)) {
            saran = new RouterOsException("port_api_ssl",
                    "Port " + port + " melayani api-ssl bersertifikat, bukan api-ssl tanpa sertifikat.");
        }
        // When no probe matched, the original TlsAnonim error is returned unchanged.
        if (saran == null) {
            return e;
        }
        saran.initCause(e);
        return saran;
    }

    /**
     * Used on error paths, so a failure while closing cannot replace the exception being thrown.
     * Only IOException is swallowed.
     */
    private static void tutupDiam(Closeable c) {
        try { c.close(); } catch (IOException ignored) { /* buang: galat asli sedang dilempar */ }
    }

    /**
     * Aktifkan TLS 1.0–1.3 yang didukung perangkat, dan tambahkan cipher suite AES
     * yang didukung (kecuali varian anonim, NULL, EXPORT, SCSV, RC4, DES, KRB5, ECDH/DH
     * statis) ke daftar yang sudah aktif, supaya router lawas tetap bisa dijabat.
     */
    private static void aktifkanKompatibel(SSLSocket ts) {
        // Only the four named TLS versions that this socket supports are kept; any other supported
        // protocol name is left disabled.
        List<String> protokol = new ArrayList<>();
        for (String p : ts.getSupportedProtocols()) {
            if ("TLSv1".equals(p) || "TLSv1.1".equals(p) || "TLSv1.2".equals(p) || "TLSv1.3".equals(p)) {
                protokol.add(p);
            }
        }
        // With an empty list the defaults stay in force. An IllegalArgumentException from the
        // socket likewise leaves the defaults in place.
        if (!protokol.isEmpty()) {
            try {
                ts.setEnabledProtocols(protokol.toArray(new String[0]));
            } catch (IllegalArgumentException iae) {
                /* tetap dengan protokol bawaan */
            }
        }
        // Suites that are already enabled keep their order at the front, additions go after them,
        // and the set drops duplicates.
        LinkedHashSet<String> suite = new LinkedHashSet<>();
        suite.addAll(Arrays.asList(ts.getEnabledCipherSuites()));
        for (String s : ts.getSupportedCipherSuites()) {
            String u = s.toUpperCase(Locale.ROOT);
            // Filter example: TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 passes, because "_ECDHE_" does
            // not contain "_ECDH_". TLS_ECDH_RSA_WITH_AES_128_CBC_SHA is excluded; in the same
            // way, DHE suites pass and static _DH_ ones do not.
            boolean cepat = u.contains("_AES_");
            boolean baik = !(u.contains("_ANON_") || u.contains("NULL") || u.contains("EXPORT")
                    || u.contains("SCSV") || u.contains("_RC4_") || u.contains("_DES")
                    || u.contains("KRB5") || u.contains("_ECDH_") || u.contains("_DH_"));
            if (cepat && baik) {
                suite.add(s);
            }
        }
        try {
            ts.setEnabledCipherSuites(suite.toArray(new String[0]));
        } catch (IllegalArgumentException iae) {
            /* tetap dengan cipher suite bawaan */
        }
    }

    /**
     * Memeriksa apakah {@code port} menjawab sebagai API tanpa enkripsi: mengirim satu
     * {@code /login} tanpa kredensial dan membaca kata pertama balasannya
     * ({@code !done}, {@code !trap} atau {@code !fatal} = ya). Galat apa pun = tidak.
     *
     * <p>Seluruh probe (connect+tulis+baca) dibatasi {@link Pengawas} sebesar dua kali
     * tenggat, yang dibatalkan begitu probe selesai.
     */
    static boolean apiBiasaMenjawab(String host, int port, int tenggatMs) {
        // The resources close in reverse order, the watchdog's task first and then the socket, on
        // success and on every failure.
        try (Socket s = new Socket();
             Pengawas penjaga = new Pengawas(Math.max(1, tenggatMs) * 2L)) {
            // Registered before connect, so the watchdog at twice the timeout (6000 gives 12000
            // ms) also cuts off a stalled connect.
            penjaga.awasi(s);
            s.connect(new InetSocketAddress(host, port), tenggatMs);
            s.setSoTimeout(tenggatMs);
            OutputStream keluar = s.getOutputStream();
            byte[] perintah = "/login".getBytes(StandardCharsets.US_ASCII);
            // The length 6 is written as one raw byte rather than through Wire.encodeLength. The
            // zero byte after the word is the empty terminator word.
            keluar.write(perintah.length);
            keluar.write(perintah);
            keluar.write(0);  // akhiri sentence
            keluar.flush();
            InputStream masuk = s.getInputStream();
            int panjang = masuk.read();
            // "!done" and "!trap" are 5 bytes and "!fatal" is 6. Any other first length byte, or
            // end of stream (-1), means this is not the API.
            if (panjang < 5 || panjang > 6) return false;
            byte[] kata = new byte[panjang];
            int terbaca = 0;
            // This loops because read may return fewer bytes than requested; end of stream in the
            // middle of the word counts as no.
            while (terbaca < panjang) {
                int n = masuk.read(kata, terbaca, panjang - terbaca);
                if (n < 0) return false;
                terbaca += n;
            }
            String jenis = new String(kata, StandardCharsets.US_ASCII);
            return jenis.equals("!done") || jenis.equals("!trap") || jenis.equals("!fatal");
        } catch (IOException | RuntimeException e) {
            // Every failure, including the watchdog closing the socket, is reported as false
            // rather than thrown.
            return false;
        }
    }

    /**
     * Memeriksa apakah jabat tangan TLS berhasil dan router mengirim sertifikat
     * (sertifikat apa saja; tidak diverifikasi). Kegagalan apa pun dianggap "bukan api-ssl".
     */
    static boolean tlsMenjawab(String host, int port, int tenggatMs) {
        try {
            PenampungSertifikat penampung = new PenampungSertifikat();
            // The probe socket is closed at once; only whether a fingerprint was captured matters.
            // A handshake without a certificate yields false.
            bukaTls(host, port, tenggatMs, penampung).close();
            return penampung.sidikJari != null;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Login RouterOS — modern (pesan {@code ret} polos) dan lama (challenge MD5). */
    private void login(String user, String pass, int tenggatMs) throws IOException {
        // Batas total seluruh prosedur login (bukan per-balasan).
        long batasNs = System.nanoTime() + (tenggatMs > 0 ? tenggatMs : LOGIN_TENGGAT_BAWAAN_MS) * 1_000_000L;
        // Modern form: name and password go in one /login, and a null password is sent as an empty
        // value.
        tulisSentence(new String[]{"/login", "=name=" + user, "=password=" + (pass == null ? "" : pass)});
        // Login replies carry no tag and no reader thread runs yet, so they are read here against
        // the absolute deadline batasNs.
        Balasan r = bacaBalasanTanpaTag(batasNs);
        // Any !trap counts as a rejection, and so does !fatal, which bacaBalasanTanpaTag also
        // files under trap.
        if (!r.trap.isEmpty()) {
            throw new RouterOsException("login_ditolak",
                    RouterOsException.bersihkan(pesanTrap(r.trap)));
        }
        String ret = r.doneAttrs.get("ret");
        // Success is !done with ret missing or empty; anything else must be a legacy challenge or
        // is refused.
        if (!"done".equals(r.jenis) || (ret != null && !ret.isEmpty())) {
            // Legacy challenge: ret must be exactly 32 hex digits, which dariHex turns into 16
            // bytes.
            if ("done".equals(r.jenis) && ret != null && ret.matches("[0-9a-fA-F]{32}")) {
                byte[] challenge = dariHex(ret);
                byte[] passBytes = pass == null ? new byte[0] : pass.getBytes("UTF-8");
                // The MD5 input is one zero byte, then the UTF-8 password, then the challenge; for
                // password "abc" that is 1 + 3 + 16 = 20 bytes.
                byte[] komposit = new byte[1 + passBytes.length + challenge.length];
                komposit[0] = 0;
                System.arraycopy(passBytes, 0, komposit, 1, passBytes.length);
                System.arraycopy(challenge, 0, komposit, 1 + passBytes.length, challenge.length);
                byte[] digest;
                try {
                    digest = MessageDigest.getInstance("MD5").digest(komposit);
                } catch (Exception e) {
                    throw new RouterOsException("md5_tak_ada",
                            "Perangkat ini tidak menyediakan MD5 untuk login RouterOS lama.");
                }
                // The response is "00" followed by the 32 lowercase hex digits of the digest, 34
                // characters in all.
                tulisSentence(new String[]{"/login", "=name=" + user, "=response=00" + keHex(digest)});
                // Uses the same deadline as the first exchange, so both round trips together must
                // fit within the login timeout.
                Balasan balasan = bacaBalasanTanpaTag(batasNs);
                if (!balasan.trap.isEmpty()) {
                    throw new RouterOsException("login_ditolak",
                            RouterOsException.bersihkan(pesanTrap(balasan.trap)));
                }
                if (!"done".equals(balasan.jenis)) {
                    throw new RouterOsException("login_tak_dikenali", "Router menolak login (balasan tidak dikenali).");
                }
            } else {
                // Reached when ret is non-empty but is not a 32-digit hex string.
                throw new RouterOsException("login_tak_dikenali",
                        "Router membalas login dengan bentuk yang tidak dikenali.");
            }
        }
    }

    // ───────────────────────── panggilan sinkron ─────────────────────────

    /** Jalankan perintah; kembalikan semua baris {@code !re}. */
    public List<Map<String, String>> jalankan(String perintah, Map<String, String> atribut, int tenggatMs)
            throws IOException {
        // Only the !re rows are returned. A !trap with no rows raises perintah_ditolak inside
        // jalankanTertunda, while traps that come with rows are not reported here.
        return jalankanTertunda(perintah, atribut, tenggatMs).re;
    }

    /**
     * Hitung baris lewat {@code count-only}. Mengembalikan {@code -1} bila router
     * tidak mengirim {@code ret} berupa angka, sehingga pemanggil bisa jatuh ke
     * {@link #jalankan}.
     */
    public long hitung(String perintah, int tenggatMs) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        // susunKata sends this entry as the word "=count-only=".
        p.put("count-only", "");
        String ret = jalankanTertunda(perintah, p, tenggatMs).doneAttrs.get("ret");
        if (ret == null) return -1L;
        // A ret of " 42" gives 42 after trimming; "abc" or a missing ret gives -1.
        try { return Long.parseLong(ret.trim()); } catch (NumberFormatException nfe) { return -1L; }
    }

    private Tertunda jalankanTertunda(String perintah, Map<String, String> atribut, int tenggatMs)
            throws IOException {
        // Fails at once with koneksi_tertutup when tutup is set, carrying the fatal error's
        // message if there was one.
        pastikanHidup();
        String tag = String.valueOf(tagBerikut.getAndIncrement());
        Tertunda t = new Tertunda();
        // The mailbox is registered before writing, so a reply arriving before await still finds
        // it.
        menunggu.put(tag, t);
        try {
            tulisSentence(susunKata(perintah, atribut, tag));
            // On timeout the finally block removes the tag, and the reader then ignores any late
            // reply as belonging to an unknown tag.
            if (!t.selesai.await(tenggatMs, TimeUnit.MILLISECONDS)) {
                throw new RouterOsException("timeout", "Router tidak membalas perintah dalam " + tenggatMs + " ms.");
            }
            // Covers a !fatal for this tag and teardown by bubarkan or close.
            if (t.galat != null) throw t.galat;
            if (t.re.isEmpty() && !t.trap.isEmpty()) {
                throw new RouterOsException("perintah_ditolak",
                        RouterOsException.bersihkan(pesanTrap(t.trap)));
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new RouterOsException("terputus", "Menunggu balasan router dihentikan.");
        } finally {
            // Runs on every exit, including timeout, interruption and write failure.
            menunggu.remove(tag);
        }
        return t;
    }

    // ───────────────────────── panggilan aliran ─────────────────────────

    /** Berlangganan aliran balasan; kembalikan tag (untuk {@link #batalkan}). */
    public String dengarkan(String perintah, Map<String, String> atribut, AliranPendengar pendengar) throws IOException {
        pastikanHidup();
        String tag = String.valueOf(tagBerikut.getAndIncrement());
        // The listener is registered before the write, so the first !re cannot be missed. Its
        // callbacks arrive on the reader thread.
        this.pendengar.put(tag, pendengar);
        try {
            tulisSentence(susunKata(perintah, atribut, tag));
        } catch (IOException e) {
            this.pendengar.remove(tag);
            throw e;
        }
        return tag;
    }

    /** Hentikan aliran dengarkan pada {@code tag} (mengirim {@code /cancel}). */
    public void batalkan(String tag) throws IOException {
        // Once the connection is closed, a listener that is still registered is ended locally as a
        // clean finish.
        if (tutup.get()) {
            // Tak ada router untuk diberitahu lagi; hentikan sisi lokal saja.
            AliranPendengar p = pendengar.remove(tag);
            if (p != null) p.selesai(null);
            return;
        }
        // The tag is marked before /cancel is sent, so the router's closing !trap for this stream,
        // even if it arrives quickly, is delivered as a clean finish.
        sedangDibatalkan.add(tag);  // penutup untuk tag ini nanti bukan galat
        // The /cancel request gets its own tag. Nothing registers that tag, so the reader discards
        // its reply.
        String tagBatal = String.valueOf(tagBerikut.getAndIncrement());
        tulisSentence(new String[]{"/cancel", "=tag=" + tag, ".tag=" + tagBatal});
    }

    // ───────────────────────────── internal ─────────────────────────────

    private static String[] susunKata(String perintah, Map<String, String> atribut, String tag) {
        // Word order is the command, then one word per attribute in map iteration order, then .tag
        // last. Example: "/ip/address/print" with {"interface": "ether1", "?disabled": "false"}
        // and tag "3" gives "/ip/address/print", "=interface=ether1", "?disabled=false", ".tag=3".
        List<String> kata = new ArrayList<>();
        kata.add(perintah);
        if (atribut != null) {
            for (Map.Entry<String, String> e : atribut.entrySet()) {
                String k = e.getKey();
                if (k == null || k.isEmpty()) continue;
                char awal = k.charAt(0);
                if (awal == '?' || awal == '~') {
                    // kueri ?nama dan ~nama dikirim apa adanya: "?nama=nilai".
                    kata.add(awal + k.substring(1) + "=" + e.getValue());
                } else {
                    kata.add("=" + k + "=" + e.getValue());
                }
            }
        }
        kata.add(".tag=" + tag);
        return kata.toArray(new String[0]);
    }

    /**
     * The reader is a daemon thread, so an unclosed client does not keep the JVM alive. sambung
     * starts it exactly once per client.
     */
    private void mulaiPembaca() {
        pembaca = new Thread(this::putaranBaca, "routeros-pembaca");
        pembaca.setDaemon(true);
        pembaca.start();
    }

    private void putaranBaca() {
        try {
            while (!tutup.get()) {
                String[] s = bacaSentence();
                // An empty sentence, meaning a bare terminator, is skipped.
                if (s.length == 0) continue;
                String jenis = s[0];
                Map<String, String> atr = keObjek(s);
                String tag = atr.get(".tag");

                // Streams are checked before synchronous calls. The two maps never share a tag,
                // because every tag comes from one counter.
                AliranPendengar p = tag == null ? null : pendengar.get(tag);
                if (p != null) {
                    if ("!re".equals(jenis)) {
                        p.baris(atr);
                    } else if ("!done".equals(jenis)) {
                        pendengar.remove(tag);
                        sedangDibatalkan.remove(tag);
                        p.selesai(null);
                    } else if ("!trap".equals(jenis) || "!fatal".equals(jenis)) {
                        pendengar.remove(tag);
                        /* Penutup untuk tag yang sudah kita batalkan adalah selesai
                           bersih; selain itu, galat perintah biasa. */
                        if (sedangDibatalkan.remove(tag)) {
                            p.selesai(null);
                        } else {
                            // A genuine refusal reaches the listener as a session message that
                            // PesanJaringan builds from the router's message attribute.
                            p.selesai(PesanJaringan.untukSesi(new RouterOsException("perintah_ditolak",
                                    RouterOsException.bersihkan(atr.get("message")))));
                        }
                    }
                    // Any other sentence type for a stream tag is consumed without effect.
                    continue;
                }

                Tertunda t = tag == null ? null : menunggu.get(tag);
                if (t == null) {
                    // A !fatal with an unknown or missing tag ends the whole connection, failing
                    // every waiter and listener.
                    if ("!fatal".equals(jenis)) {
                        bubarkan(new RouterOsException("fatal", RouterOsException.bersihkan(atr.get("message"))));
                        return;  // bubarkan juga menutup soket
                    }
                    continue;  // balasan untuk tag tak dikenal (mis. setelah /cancel) diabaikan
                }
                if ("!re".equals(jenis)) {
                    // !trap rows accumulate without releasing the caller; only !done or !fatal
                    // counts the latch down.
                    t.re.add(atr);
                } else if ("!trap".equals(jenis)) {
                    t.trap.add(atr);
                } else if ("!done".equals(jenis)) {
                    t.doneAttrs = atr;
                    t.selesai.countDown();
                } else if ("!fatal".equals(jenis)) {
                    t.galat = new RouterOsException("fatal", RouterOsException.bersihkan(atr.get("message")));
                    t.selesai.countDown();
                }
            }
        } catch (IOException e) {
            // A read failure, including one caused by close() shutting the socket, ends the loop
            // here. If close already set tutup, bubarkan returns at once.
            bubarkan(e);
        } catch (RuntimeException re) {
            // Bug pemrosesan pun harus membebaskan semua pemanggil yang menunggu.
            bubarkan(new IOException("Galat tidak terduga saat membaca dari router: " + re.getMessage(), re));
        } catch (Throwable fatal) {
            // Galat JVM (Error) pun jangan sampai membiarkan pemanggil menunggu
            // sambungan yang sudah mati tanpa batas.
            bubarkan(new IOException("Galat fatal saat membaca dari router: " + fatal, fatal));
        }
    }

    /**
     * Bubarkan penunggu & pendengar dengan galat yang sama, lalu tutup soket.
     * Idempoten (dijaga {@code tutup.compareAndSet}): hanya pemanggil pertama yang
     * menjalankannya.
     */
    private void bubarkan(IOException galat) {
        if (!tutup.compareAndSet(false, true)) return;   // sudah ditutup oleh jalur lain
        // Stored before callers are woken, so any call they make next fails in pastikanHidup with
        // this message.
        galatFatal = galat.getMessage();
        // Waiters are woken while the map is still filled; a caller's own finally-remove
        // afterwards simply finds nothing.
        for (Map.Entry<String, Tertunda> e : menunggu.entrySet()) {
            e.getValue().galat = galat;
            e.getValue().selesai.countDown();
        }
        menunggu.clear();
        // Sisa aliran diberi pesan terputus agar tidak menunggu tanpa batas.
        String sesiTerputus = PesanJaringan.untukSesi(galat);
        for (Map.Entry<String, AliranPendengar> e : pendengar.entrySet()) {
            e.getValue().selesai(sesiTerputus);
        }
        pendengar.clear();
        // The socket is shut only after every waiter and listener has been told.
        tutupDiam();
    }

    /**
     * Kirim satu sentence (array kata) + kata 0-byte penanda akhir. {@code synchronized}
     * supaya sentence dari beberapa thread tidak bercampur di {@link #out}.
     */
    private synchronized void tulisSentence(String[] kata) throws IOException {
        for (String w : kata) {
            // Each word is prefixed with its UTF-8 byte length, not its character count: "é" is 1
            // character but 2 bytes.
            byte[] b = w.getBytes("UTF-8");
            out.write(Wire.encodeLength(b.length));
            out.write(b);
        }
        // A zero-length word ends the sentence, and flush sends it at once because a reply is
        // awaited right after.
        out.write(Wire.encodeLength(0));
        out.flush();
    }

    /** Baca satu sentence tanpa tenggat absolut. */
    private String[] bacaSentence() throws IOException {
        // Long.MIN_VALUE is the sentinel that terapkanTenggat treats as no deadline; the reader
        // thread uses it with a socket timeout of 0.
        return bacaSentence(Long.MIN_VALUE);
    }

    /**
     * Baca satu sentence, dibatasi tenggat absolut {@link System#nanoTime} (atau tanpa
     * tenggat bila {@link Long#MIN_VALUE}). Panjang kata, total byte dan jumlah kata
     * dibatasi; melewatinya memutus koneksi dengan galat.
     */
    private String[] bacaSentence(long batasNs) throws IOException {
        List<String> kata = new ArrayList<>();
        long total = 0;
        while (true) {
            // The deadline is checked and the socket timeout reset before each length and each
            // word, so the read timeout never exceeds the time still left.
            terapkanTenggat(batasNs);
            long len = Wire.decodeLength(in);
            if (len == 0) break;
            // These checks run before readBytes, so an oversized length is never read. Because len
            // is at most 65536, the int cast below cannot overflow.
            if (len > MAKS_PANJANG_KATA) {
                throw new RouterOsException("kata_terlalu_panjang",
                        "Router mengirim kata " + len + " byte (batas " + MAKS_PANJANG_KATA
                                + ") — koneksi diputus.");
            }
            total += len;
            if (total > MAKS_TOTAL_BALASAN) {
                throw new RouterOsException("balasan_terlalu_besar",
                        "Balasan router melebihi " + MAKS_TOTAL_BALASAN + " byte — koneksi diputus.");
            }
            // The size is checked before adding, so the 1025th word is refused.
            if (kata.size() >= MAKS_KATA_PER_SENTENCE) {
                throw new RouterOsException("kata_terlalu_banyak",
                        "Router mengirim lebih dari " + MAKS_KATA_PER_SENTENCE
                                + " kata dalam satu balasan — koneksi diputus.");
            }
            terapkanTenggat(batasNs);
            kata.add(new String(in.readBytes((int) len), "UTF-8"));
        }
        return kata.toArray(new String[0]);
    }

    /** Tenggat login bila {@code tenggatMs} bukan positif. */
    private static final long LOGIN_TENGGAT_BAWAAN_MS = 15_000L;

    /**
     * Remaining time is converted to whole milliseconds: 1500.4 ms left sets a 1500 ms read
     * timeout. Under 1 ms left, it throws instead, because setSoTimeout(0) would mean no limit at
     * all.
     */
    private void terapkanTenggat(long batasNs) throws IOException {
        if (batasNs == Long.MIN_VALUE) return;  // tanpa tenggat (bacaSentence() di pembaca latar)
        long sisaMs = (batasNs - System.nanoTime()) / 1_000_000L;
        if (sisaMs <= 0) {
            throw new RouterOsException("timeout", "Router tidak menyelesaikan login dalam batas waktu.");
        }
        // The int cap matters only for deadlines more than about 24 days away.
        socket.setSoTimeout((int) Math.min(sisaMs, Integer.MAX_VALUE));
    }

    /** Jumlah sentence terbanyak yang dibaca untuk satu balasan login sebelum menyerah. */
    private static final int LOGIN_MAKS_SENTENCE = 32;

    /**
     * Collects untagged login replies until !done or !fatal, at most LOGIN_MAKS_SENTENCE (32)
     * sentences under one absolute deadline. A !fatal is stored in trap, so callers treat it as a
     * rejection.
     */
    private Balasan bacaBalasanTanpaTag(long batasNs) throws IOException {
        Balasan r = new Balasan();
        int maksSentence = LOGIN_MAKS_SENTENCE;
        while (maksSentence-- > 0) {
            String[] s;
            try {
                s = bacaSentence(batasNs);
            } catch (SocketTimeoutException ste) {
                // setSoTimeout per-read habis: router tersambung tapi tak
                // merespons login tepat waktu.
                throw new RouterOsException("timeout", "Router tidak menyelesaikan login dalam batas waktu.");
            }
            // Empty sentences still use up one of the 32 slots, so a stream of bare terminators
            // cannot loop forever.
            if (s.length == 0) continue;
            String jenis = s[0];
            if ("!re".equals(jenis)) {
                r.re.add(keObjek(s));
            } else if ("!trap".equals(jenis)) {
                r.trap.add(keObjek(s));
            } else if ("!done".equals(jenis)) {
                r.jenis = "done";
                r.doneAttrs = keObjek(s);
                return r;
            } else if ("!fatal".equals(jenis)) {
                r.jenis = "fatal";
                r.trap.add(keObjek(s));
                return r;
            } else {
                // Jenis sentence di luar protokol: hentikan login.
                throw new RouterOsException("sentence_asing", "Router mengirim sentence yang tidak dikenal.");
            }
        }
        throw new RouterOsException("login_banjir",
                "Router mengirim lebih dari " + LOGIN_MAKS_SENTENCE + " balasan login tanpa penutup — koneksi diputus.");
    }

    /**
     * Untagged counterpart of Tertunda, used only during login on the calling thread, so its
     * fields need no volatile.
     */
    private static final class Balasan {
        String jenis = "";
        final List<Map<String, String>> re = new ArrayList<>();
        final List<Map<String, String>> trap = new ArrayList<>();
        Map<String, String> doneAttrs = Collections.emptyMap();
    }

    /** Ubah kata {@code =k=v} menjadi peta; kata tanpa {@code =} dipetakan {@code ""}. */
    private static Map<String, String> keObjek(String[] kata) {
        // The map keeps sentence order. "=name=ether1" gives name:"ether1" and ".tag=7" gives
        // .tag:"7". "=comment=a=b" gives comment:"a=b", because only the first '=' after the
        // prefix splits. "=disabled" gives disabled:"". For duplicate keys the last value wins.
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 1; i < kata.length; i++) {  // kata[0] adalah jenis sentence (!re dll.)
            String w = kata[i];
            if (w.isEmpty()) continue;
            int mulai = (w.charAt(0) == '=' || w.charAt(0) == '.') ? 1 : 0;
            int sama = w.indexOf('=', mulai);
            if (sama < 0) {
                m.put(w.substring(mulai), "");
            } else {
                String k = w.substring(mulai, sama);
                // Kunci bertitik (mis. ".tag") mempertahankan '.' awal, supaya
                // pencocokan tag di pembaca berhasil.
                if (w.charAt(0) == '.') k = "." + k;
                m.put(k, w.substring(sama + 1));
            }
        }
        return m;
    }

    /**
     * Joins the non-empty message attributes with "; ", so traps "no such item" and "bad value"
     * give "no such item; bad value". With no messages, a generic refusal text is used.
     */
    private static String pesanTrap(List<Map<String, String>> trap) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> e : trap) {
            String pesan = e.get("message");
            if (pesan != null && !pesan.isEmpty()) {
                if (sb.length() > 0) sb.append("; ");
                sb.append(pesan);
            }
        }
        return sb.length() == 0 ? "Router menolak perintah." : sb.toString();
    }

    private void pastikanHidup() throws IOException {
        if (tutup.get()) {
            throw new RouterOsException("koneksi_tertutup",
                    galatFatal == null ? "Koneksi ke router sudah tertutup." : galatFatal);
        }
    }

    /**
     * Penjaga waktu: setelah {@code masaMs}, menandai {@link #habis} dan menutup semua
     * soket yang diawasi, kecuali sudah dibatalkan lebih dulu lewat {@link #close()}.
     */
    static final class Pengawas implements AutoCloseable {
        /**
         * One daemon scheduler thread is shared by all watchdogs; each Pengawas schedules a single
         * task on it.
         */
        private static final ScheduledExecutorService JAM =
                Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "mikrobot-pengawas-sambung");
                    t.setDaemon(true);
                    return t;
                });
        /**
         * Copy-on-write, so the timer thread can iterate while awasi adds sockets from another
         * thread.
         */
        private final List<Socket> diawasi = new CopyOnWriteArrayList<>();
        /**
         * Read by the owner after an operation fails or returns, to tell a close by the watchdog
         * apart from a genuine error.
         */
        volatile boolean habis;
        private final ScheduledFuture<?> tugas;

        Pengawas(long masaMs) {
            tugas = JAM.schedule(() -> {
                habis = true;
                for (Socket s : diawasi) RouterOsClient.tutupDiam(s);
            }, masaMs, TimeUnit.MILLISECONDS);
        }

        void awasi(Socket s) {
            diawasi.add(s);
            // Covers the case where the timer fired between construction and registration: the
            // socket is closed immediately.
            if (habis) RouterOsClient.tutupDiam(s);  /* sudah habis sebelum sempat didaftarkan */
        }

        /**
         * cancel(false) does not interrupt a task that is already running. If the task has
         * started, the sockets it closes stay closed and habis stays true.
         */
        @Override public void close() { tugas.cancel(false); }
    }

    /** Tutup soket, abaikan galatnya. */
    private void tutupDiam() {
        try { socket.close(); } catch (IOException ignored) { }
    }

    /**
     * Unlike bubarkan, this gives waiters a fixed koneksi_tertutup error, leaves galatFatal
     * untouched and drops stream listeners without a selesai callback.
     */
    @Override
    public void close() {
        // Hanya penutupan pertama yang membebaskan penunggu; soket selalu ditutup.
        if (tutup.compareAndSet(false, true)) {
            for (Map.Entry<String, Tertunda> e : menunggu.entrySet()) {
                e.getValue().galat = new RouterOsException("koneksi_tertutup", "Koneksi ditutup.");
                e.getValue().selesai.countDown();
            }
            menunggu.clear();
            pendengar.clear();
        }
        // Closing the socket makes the reader's blocking read fail and so ends putaranBaca. Its
        // bubarkan then finds tutup already set and does nothing.
        tutupDiam();
    }

    /**
     * Expects an even-length hex string, so "0aff" gives {0x0A, (byte) 0xFF}. login calls it only
     * after checking for exactly 32 hex digits.
     */
    private static byte[] dariHex(String hex) {
        byte[] hasil = new byte[hex.length() / 2];
        for (int i = 0; i < hasil.length; i++) {
            hasil[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return hasil;
    }

    /**
     * Lowercase, two digits per byte with a leading zero: {0x0A, (byte) 0xFF} gives "0aff". %02x
     * formats a negative byte as its unsigned value.
     */
    private static String keHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte x : bytes) sb.append(String.format(Locale.ROOT, "%02x", x));
        return sb.toString();
    }

}
