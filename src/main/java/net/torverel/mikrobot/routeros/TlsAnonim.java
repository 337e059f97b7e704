/*
 * Runs the client side of TLS 1.2 over an already-connected socket, offering only anonymous
 * Diffie-Hellman suites. The static jabatTangan entry point runs the whole handshake once. The
 * record reader and the message assembler deliver ServerHello, ServerKeyExchange and
 * ServerHelloDone. The DH secret is turned into key material by the PRF, and two Arah objects take
 * over encryption and decryption after each side's ChangeCipherSpec. Afterwards callers use
 * masuk() and keluar(): reads decrypt one record at a time into dataMasuk under kunciBaca, and
 * writes fill a 16384-byte buffer under kunciTulis. A nanoTime deadline bounds every handshake
 * read and is cleared to 0 afterwards, which switches alert and timeout handling to post-handshake
 * rules.
 */
package net.torverel.mikrobot.routeros;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Klien TLS 1.2 minimal yang HANYA menawarkan suite {@code TLS_DH_anon}
 * (Diffie-Hellman anonim, tanpa sertifikat).
 *
 * <p>Kalau router tidak memilih salah satu suite yang ditawarkan, tidak ada
 * fallback: koneksi gagal dengan pesan galat yang jelas.
 */
final class TlsAnonim {

  /** Batas bawah ukuran modulus DH dalam bit. */
  static final int DH_MIN_BIT = 2048;
  /** Batas atas ukuran modulus DH dalam bit. */
  static final int DH_MAKS_BIT = 4096;

  /**
   * Wire value 3.3. It is sent as the ClientHello body version and is the only version ServerHello
   * may select.
   */
  private static final int TLS_1_2 = 0x0303;

  // Jenis pesan handshake yang kita kenali.
  private static final int HS_HELLO_REQUEST = 0;
  /**
   * Accepted at most once between the client's Finished and the router's ChangeCipherSpec, and it
   * is then added to the transcript.
   */
  private static final int HS_NEW_SESSION_TICKET = 4;
  private static final int HS_CLIENT_HELLO = 1;
  private static final int HS_SERVER_HELLO = 2;
  private static final int HS_SERVER_KEY_EXCHANGE = 12;
  private static final int HS_SERVER_HELLO_DONE = 14;
  private static final int HS_CLIENT_KEY_EXCHANGE = 16;
  private static final int HS_FINISHED = 20;

  // Jenis rekaman.
  private static final int REKAMAN_CCS = 20;
  private static final int REKAMAN_ALERT = 21;
  private static final int REKAMAN_HANDSHAKE = 22;
  /**
   * bacaRekaman treats any record type outside 20..23 as a sign that the peer is not speaking TLS.
   */
  private static final int REKAMAN_DATA = 23;

  /** SCSV RFC 5746 (TLS_EMPTY_RENEGOTIATION_INFO_SCSV). */
  private static final int SCSV_RENEGOSIASI = 0x00FF;

  /**
   * Shared by all connections for client randoms, DH private exponents and CBC record IVs.
   */
  private static final SecureRandom ACAK = new SecureRandom();
  /**
   * Lower bound for the private exponent and the base of the Fermat check.
   */
  private static final BigInteger DUA = BigInteger.valueOf(2);

  /**
   * Suite yang ditawarkan, urut favorit: GCM (AEAD) dulu, lalu CBC sebagai
   * cadangan.
   */
  static final Suite[] DITAWARKAN = {
      new Suite(0x00A7, "TLS_DH_anon_WITH_AES_256_GCM_SHA384", true, 32, null, 0, "HmacSHA384", "SHA-384"),
      new Suite(0x00A6, "TLS_DH_anon_WITH_AES_128_GCM_SHA256", true, 16, null, 0, "HmacSHA256", "SHA-256"),
      new Suite(0x006D, "TLS_DH_anon_WITH_AES_256_CBC_SHA256", false, 32, "HmacSHA256", 32, "HmacSHA256", "SHA-256"),
      new Suite(0x006C, "TLS_DH_anon_WITH_AES_128_CBC_SHA256", false, 16, "HmacSHA256", 32, "HmacSHA256", "SHA-256"),
      new Suite(0x003A, "TLS_DH_anon_WITH_AES_256_CBC_SHA", false, 32, "HmacSHA1", 20, "HmacSHA256", "SHA-256"),
      new Suite(0x0034, "TLS_DH_anon_WITH_AES_128_CBC_SHA", false, 16, "HmacSHA1", 20, "HmacSHA256", "SHA-256"),
  };

  /**
   * Holds per-suite parameters for the key schedule and the record layer. For 0x003A the record
   * MAC is HMAC-SHA1 with 20-byte keys, while the PRF and transcript hash stay on SHA-256.
   */
  static final class Suite {
    final int kode;
    final String nama;
    /** true = AEAD (GCM): tanpa MAC sendiri, IV tetap 4 byte. */
    final boolean gcm;
    /** Panjang kunci enkripsi dalam byte. */
    final int panjangKunci;
    /** Algoritma MAC (CBC) untuk Mac.getInstance; null kalau AEAD. */
    final String algMac;
    /**
     * MAC key and tag length in bytes. It is 0 for GCM suites, so key expansion allocates no MAC
     * keys for them.
     */
    final int panjangMac;
    /** Algoritma HMAC buat PRF TLS-1.2 — SHA-384 untuk suite SHA-384. */
    final String algPrf;
    /** Algoritma hash transkrip handshake (SHA-256/384) untuk Finished. */
    final String algHash;

    Suite(int kode, String nama, boolean gcm, int panjangKunci,
          String algMac, int panjangMac, String algPrf, String algHash) {
      this.kode = kode;
      this.nama = nama;
      this.gcm = gcm;
      this.panjangKunci = panjangKunci;
      this.algMac = algMac;
      this.panjangMac = panjangMac;
      this.algPrf = algPrf;
      this.algHash = algHash;
    }

    /**
     * Fixed IV bytes taken from key expansion. GCM uses a 4-byte salt; CBC needs none because
     * every CBC record carries its own random 16-byte IV.
     */
    int panjangIvTetap() {
      return gcm ? 4 : 0;
    }
  }

  // --- state koneksi ---

  private final Socket dasar;
  /** Mentah: dibaca dari sini, ditulis ke {@link #keluarMentah}. */
  private final InputStream masukMentah;
  private final OutputStream keluarMentah;

  /** Timeout asal soket, dikembalikan sesudah jabat tangan. */
  private int batasBacaAsal;
  /** Deadline {@link System#nanoTime()} seluruh jabat tangan, 0 = sudah selesai. */
  private long tenggatNano;
  /** Mode tes jabat tangan saja: berhenti tepat sesudah ServerKeyExchange
   *  divalidasi, tanpa membuat kunci privat dan tanpa mengirim apa pun lagi
   *  ke router. */
  private boolean hanyaPeriksa;
  /** ServerHello sudah diterima; menentukan kode galat yang dilaporkan. */
  private boolean helloDiterima;
  /** Jumlah byte rekaman mentah yang dibaca selama jabat tangan. */
  private int totalHandshake;
  /** Jumlah NewSessionTicket yang diterima sebelum ChangeCipherSpec router. */
  private int tiketSesi;

  /** Penampung pesan handshake parsial lintas rekaman. */
  private final Perakit rakitan = new Perakit();
  /** Transkrip raw pesan handshake untuk hash Finished. */
  private final ByteArrayOutputStream transkrip = new ByteArrayOutputStream();

  /** Buffer byte dekripsian rekaman data terbaru. */
  private byte[] dataMasuk = new byte[0];
  /**
   * Read position inside dataMasuk. Once it reaches the end, the stream fetches another record.
   */
  private int posMasuk;
  /**
   * Set by close_notify; from then on reads return -1.
   */
  private boolean selesaiBaca;
  /**
   * Serializes readers, because a read may decrypt a record and advance the receive sequence
   * counter in baca.
   */
  private final Object kunciBaca = new Object();

  /** Jumlah HelloRequest yang diabaikan sesudah koneksi terbuka. */
  private int helloRequestDiabaikan;

  /** Arah tulis/baca sesuai transisi ChangeCipherSpec. */
  private Arah tulis;
  /**
   * Stays null until the router's ChangeCipherSpec. While it is null, records are taken as
   * plaintext and limited to MAKS_TEKS.
   */
  private Arah baca;
  /**
   * The suite picked by ServerHello; namaSuite() returns null before that.
   */
  private Suite suite;

  /**
   * Holds outgoing plaintext up to the maximum TLS fragment, so a full buffer becomes exactly one
   * maximum-size data record.
   */
  private final byte[] penampungKeluar = new byte[16384];
  private int isiKeluar;
  /**
   * Set once by tutup. Writes check it under kunciTulis and fail afterwards.
   */
  private volatile boolean ditutup;
  private final Object kunciTulis = new Object();

  /**
   * Application-data view of the connection. Bytes come only from decrypted data records, never
   * from handshake or alert records.
   */
  private final InputStream aliranMasuk = new InputStream() {
    @Override
    public int read() throws IOException {
      byte[] b = new byte[1];
      // Returns the byte as 0..255, so a data byte of 0xFF is not confused with end of stream.
      return read(b, 0, 1) < 0 ? -1 : (b[0] & 0xFF);
    }

    @Override
    public int read(byte[] buf, int ofs, int len) throws IOException {
      // A zero-length request returns at once without touching the socket.
      if (len == 0) return 0;
      synchronized (kunciBaca) {
        // Loops because a fetched record may add no data: an empty data record, an ignored warning
        // alert or a HelloRequest leaves dataMasuk empty.
        while (posMasuk >= dataMasuk.length) {
          // End of stream is checked before the broken flag, so a read after close_notify returns
          // -1 instead of failing.
          if (selesaiBaca) return -1;
          if (rusak) throw new IOException(
              "Koneksi TLS ke router sudah tidak dapat dipakai.");
          isiDataBerikut();
        }
        // Returns at most what is left of the current record and never waits for a second record
        // once some bytes are available.
        int n = Math.min(len, dataMasuk.length - posMasuk);
        System.arraycopy(dataMasuk, posMasuk, buf, ofs, n);
        posMasuk += n;
        return n;
      }
    }

    @Override
    public void close() {
      tutup();
    }
  };

  /**
   * Buffers plaintext and turns it into data records. Only flush or a full buffer actually sends.
   */
  private final OutputStream aliranKeluar = new OutputStream() {
    @Override
    public void write(int b) throws IOException {
      write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] buf, int ofs, int len) throws IOException {
      synchronized (kunciTulis) {
        if (ditutup) throw new IOException("Koneksi TLS ke router sudah ditutup.");
        // Copies in chunks that fit the buffer. For example, 20000 bytes into an empty buffer send
        // one 16384-byte record, and the remaining 3616 bytes wait for flush or further writes.
        while (len > 0) {
          int space = penampungKeluar.length - isiKeluar;
          int n = Math.min(len, space);
          System.arraycopy(buf, ofs, penampungKeluar, isiKeluar, n);
          isiKeluar += n;
          ofs += n;
          len -= n;
          if (isiKeluar == penampungKeluar.length) {
            kirimPenampung();
          }
        }
      }
    }

    @Override
    public void flush() throws IOException {
      synchronized (kunciTulis) {
        // A partial buffer is sent as a shorter record, then the raw socket stream is flushed.
        if (isiKeluar > 0) {
          kirimPenampung();
        }
        keluarMentah.flush();
      }
    }

    @Override
    public void close() {
      tutup();
    }
  };

  /**
   * Only captures the socket streams; jabatTangan sets the handshake state.
   */
  private TlsAnonim(Socket dasar) throws IOException {
    this.dasar = dasar;
    this.masukMentah = dasar.getInputStream();
    this.keluarMentah = dasar.getOutputStream();
  }

  /**
   * Menjabat tangan di atas {@code soket} yang sudah terkoneksi.
   *
   * @param timeoutMs batas total jabat tangan dalam milidetik (minimal 1).
   */
  static TlsAnonim jabatTangan(Socket soket, int timeoutMs) throws IOException {
    // Full handshake with keys. The returned object is ready for masuk() and keluar().
    return jabatTangan(soket, timeoutMs, false);
  }

  /**
   * Menjalankan jabat tangan; dengan {@code hanyaPeriksa} berhenti sesudah
   * parameter DH router divalidasi.
   */
  private static TlsAnonim jabatTangan(
      Socket soket, int timeoutMs, boolean hanyaPeriksa) throws IOException {
    TlsAnonim t = new TlsAnonim(soket);
    t.hanyaPeriksa = hanyaPeriksa;
    // Saves the caller's read timeout, because pasangBatasWaktu narrows it on every handshake
    // read.
    t.batasBacaAsal = soket.getSoTimeout();
    // Converts milliseconds to nanoseconds in long arithmetic. For example, 30000 ms gives a
    // deadline 30,000,000,000 ns ahead, and a value of 0 or less is treated as 1 ms.
    t.tenggatNano = System.nanoTime() + Math.max(1, timeoutMs) * 1_000_000L;
    try {
      t.jalankanJabatTangan();
    } catch (SocketException e) {
      RouterOsException r = new RouterOsException(t.helloDiterima
          ? "tls_anonim_protokol" : "tls_anonim_ditutup",
          "Router memutus koneksi di tengah jabat tangan TLS.");
      r.initCause(e);
      throw r;
    } catch (BadPaddingException e) {
      // Rekaman terenkripsi yang gagal dibuka (termasuk tag GCM salah).
      RouterOsException r = galatProtokol("rekaman terenkripsi dari router tidak utuh");
      r.initCause(e);
      throw r;
    } catch (GeneralSecurityException e) {
      RouterOsException r = new RouterOsException("tls_anonim_kripto",
          "Primitif kripto perangkat gagal: " + e.getClass().getSimpleName());
      r.initCause(e);
      throw r;
    }
    // Clearing the deadline switches bacaRekaman and bacaPenuh to post-handshake behaviour, and
    // the caller's original timeout comes back.
    t.tenggatNano = 0;
    soket.setSoTimeout(t.batasBacaAsal);
    return t;
  }

  /**
   * Benar-benar mengirim ClientHello dan menerima jawaban TLS sampai
   * ServerKeyExchange — bukan sekadar "port terbuka".
   */
  static boolean menjawab(String host, int port, int timeoutMs) {
    // Probe that connects, sends a ClientHello and returns after ServerKeyExchange passes the size
    // checks. Any exception yields false, and try-with-resources closes the socket either way.
    try (Socket s = new Socket()) {
      s.connect(new InetSocketAddress(host, port), timeoutMs);
      s.setSoTimeout(timeoutMs);
      jabatTangan(s, timeoutMs, /* hanyaPeriksa */ true);
      return true;
    } catch (IOException | RuntimeException e) {
      return false;
    }
  }

  String namaSuite() {
    return suite == null ? null : suite.nama;
  }

  InputStream masuk() {
    return aliranMasuk;
  }

  OutputStream keluar() {
    return aliranKeluar;
  }

  // --- handshake ---

  private void jalankanJabatTangan() throws IOException, GeneralSecurityException {
    // 1. ClientHello
    byte[] clientRandom = new byte[32];
    ACAK.nextBytes(clientRandom);
    // The record header of this first flight carries 0x0301. The version actually offered is the
    // 0x0303 inside the ClientHello body, which kirimHandshake also adds to the transcript.
    kirimHandshake(clientHello(clientRandom), 0x0301);

    // 2. ServerHello
    Pembaca sh = new Pembaca(terimaHandshake(HS_SERVER_HELLO));
    // From here on, failures are reported with protocol codes instead of "closed" or "not
    // answered".
    helloDiterima = true;
    int versi = sh.u16();
    // A version below 3.3 gets a message naming the old version; anything above 3.3 was never
    // offered and counts as a protocol error.
    if (versi != TLS_1_2) {
      if (versi < TLS_1_2) {
        throw new RouterOsException("tls_anonim_versi",
            "Router hanya mendukung TLS lama (" + namaVersi(versi)
                + ") untuk suite anonim.");
      }
      throw galatProtokol("ServerHello memilih versi yang tidak ditawarkan");
    }
    byte[] serverRandom = sh.bytes(32);
    int panjangSesi = sh.u8();
    // The session id is skipped. The client sent an empty one, so nothing is resumed.
    sh.bytes(panjangSesi); // session id diabaikan
    int suiteServer = sh.u16();
    suite = null;
    // The chosen suite must be one of the offered entries, or the handshake stops.
    for (Suite ditawarkan : DITAWARKAN) {
      if (ditawarkan.kode == suiteServer) {
        suite = ditawarkan;
      }
    }
    if (suite == null) {
      throw galatProtokol(String.format(
          "router memilih suite 0x%04X yang tidak ditawarkan", suiteServer));
    }
    // Only the null compression method (0) was offered.
    if (sh.u8() != 0) {
      throw galatProtokol("router memilih kompresi");
    }
    // The extension block is optional. When present, its 2-byte length bounds the inner parsing,
    // and a truncated entry throws in Pembaca.
    if (sh.sisa() > 0) {
      Pembaca ext = new Pembaca(sh.bytes(sh.u16()));
      while (ext.sisa() > 0) {
        int jenis = ext.u16();
        byte[] data = ext.bytes(ext.u16());
        // Kalau ada renegotiation_info, isinya harus kosong.
        if (jenis == 0xFF01 && (data.length != 1 || data[0] != 0)) {
          throw galatProtokol("renegotiation_info tidak kosong");
        }
      }
    }
    sh.habis();

    // 3. ServerKeyExchange → validasi parameter DH
    Pembaca ske = new Pembaca(terimaHandshake(HS_SERVER_KEY_EXCHANGE));
    // Reads p, g and the router's public value as length-prefixed unsigned integers. The signum of
    // 1 keeps them positive even when the top bit is set. Anonymous suites carry no signature, so
    // habis() requires the message to end after these three values.
    BigInteger p = new BigInteger(1, ske.bytes(ske.u16()));
    BigInteger g = new BigInteger(1, ske.bytes(ske.u16()));
    BigInteger bPublik = new BigInteger(1, ske.bytes(ske.u16()));
    ske.habis();
    periksaUkuranDh(p, g, bPublik);

    // Mode tes jabat tangan selesai di sini: tanpa kunci privat, tanpa
    // mengirim apa pun lagi.
    if (hanyaPeriksa) {
      return;
    }

    // Uji prima yang lebih mahal hanya kalau parameter benar-benar dipakai.
    periksaPrimaDh(p);
    // The modPow calls do no socket reads, so the socket timeout cannot bound them; the deadline
    // is checked explicitly instead.
    periksaTenggat();

    // ServerHelloDone must have an empty body.
    new Pembaca(terimaHandshake(HS_SERVER_HELLO_DONE)).habis();

    // 4. ClientKeyExchange: privat acak, publik = g^priv mod p
    BigInteger batasPrivat = p.subtract(DUA);
    BigInteger privat;
    // Rejection sampling: draws bitLength random bits and retries until the value lies in [2,
    // p-2]. With a 2048-bit p, which is at least 2^2047, about two draws are expected at most.
    do {
      privat = new BigInteger(p.bitLength(), ACAK);
    } while (privat.compareTo(DUA) < 0 || privat.compareTo(batasPrivat) > 0);
    // The client public value is g^x mod p, and the shared secret is the router's value raised to
    // the same x.
    BigInteger publik = g.modPow(privat, p);
    BigInteger rahasiaDh = bPublik.modPow(privat, p);
    periksaTenggat();
    // Rejects a shared secret of 0, 1 or p-1.
    if (rahasiaDh.compareTo(BigInteger.ONE) <= 0
        || rahasiaDh.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
      throw new RouterOsException("tls_anonim_dh", "Hasil pertukaran kunci DH tidak sah.");
    }
    // toByteArray adds a sign byte when the top bit is set. Stripping leading zeros sends Yc as
    // minimal unsigned bytes behind a 2-byte length.
    byte[] publikBytes = tanpaNolDepan(publik.toByteArray());
    ByteArrayOutputStream ckx = new ByteArrayOutputStream();
    tulisU16(ckx, publikBytes.length);
    ckx.write(publikBytes, 0, publikBytes.length);
    kirimHandshake(pesanHandshake(HS_CLIENT_KEY_EXCHANGE, ckx.toByteArray()), TLS_1_2);

    // 5. Kunci: premaster → master secret → blok kunci
    byte[] premaster = tanpaNolDepan(rahasiaDh.toByteArray());
    // 48-byte master secret, seeded with the client random followed by the server random.
    byte[] masterSecret = prf(suite.algPrf, premaster, "master secret",
        gabung(clientRandom, serverRandom), 48);
    Arrays.fill(premaster, (byte) 0);
    int panjangMac = suite.panjangMac;
    int panjangKunci = suite.panjangKunci;
    int panjangIv = suite.panjangIvTetap();
    // Key expansion reverses the seed order (server random first). Block length example:
    // AES_256_CBC_SHA needs 2*(20+32+0)=104 bytes, and AES_128_GCM needs 2*(0+16+4)=40.
    byte[] blok = prf(suite.algPrf, masterSecret, "key expansion",
        gabung(serverRandom, clientRandom),
        2 * (panjangMac + panjangKunci + panjangIv));
    int posisi = 0;
    // Slices in a fixed order: client MAC, server MAC, client key, server key, client IV, server
    // IV. GCM suites get empty MAC slices and CBC suites get empty IV slices.
    byte[] macClientWrite = Arrays.copyOfRange(blok, posisi, posisi + panjangMac);
    posisi += panjangMac;
    byte[] macServerWrite = Arrays.copyOfRange(blok, posisi, posisi + panjangMac);
    posisi += panjangMac;
    byte[] keyClientWrite = Arrays.copyOfRange(blok, posisi, posisi + panjangKunci);
    posisi += panjangKunci;
    byte[] keyServerWrite = Arrays.copyOfRange(blok, posisi, posisi + panjangKunci);
    posisi += panjangKunci;
    byte[] ivClientWrite = Arrays.copyOfRange(blok, posisi, posisi + panjangIv);
    posisi += panjangIv;
    byte[] ivServerWrite = Arrays.copyOfRange(blok, posisi, posisi + panjangIv);
    Arrays.fill(blok, (byte) 0);
    Arah arahKirim =
        new Arah(suite, macClientWrite, keyClientWrite, ivClientWrite);
    Arah arahTerima =
        new Arah(suite, macServerWrite, keyServerWrite, ivServerWrite);

    // 6. ChangeCipherSpec + Finished
    kirimRekaman(REKAMAN_CCS, new byte[]{1}, 0, 1, TLS_1_2);
    tulis = arahKirim;
    // The hash covers every handshake message so far, including ClientKeyExchange, but not this
    // Finished.
    byte[] hashTranskrip = hashTranskrip();
    byte[] verifikasiKirim =
        prf(suite.algPrf, masterSecret, "client finished", hashTranskrip, 12);
    kirimHandshake(pesanHandshake(HS_FINISHED, verifikasiKirim), TLS_1_2);
    // Pushes the whole client flight out before blocking on the router's reply.
    keluarMentah.flush();

    // 7. ChangeCipherSpec + Finished dari router. Sebelum CCS hanya satu
    //    NewSessionTicket yang diterima (dan masuk transkrip); pesan lain ditolak.
    router: while (true) {
      int jenis = bacaRekaman();
      switch (jenis) {
        case REKAMAN_CCS:
          // ChangeCipherSpec must be exactly the single byte 1 and must not split a pending
          // handshake message.
          if (dataMasuk.length != 1 || dataMasuk[0] != 1 || !rakitan.kosong()) {
            throw galatProtokol("ChangeCipherSpec tidak sah");
          }
          // Finished router dibuka dengan arah terima (rekaman sesudah CCS).
          baca = arahTerima;
          // The expected value is computed before terimaHandshake appends the router's Finished to
          // the transcript. Reversing the two steps would hash the wrong transcript.
          byte[] hashServer = prf(suite.algPrf, masterSecret, "server finished",
              hashTranskrip(), 12);
          Pembaca fin = new Pembaca(terimaHandshake(HS_FINISHED));
          byte[] verifikasiTerima = fin.bytes(12);
          fin.habis();
          // The master secret is wiped before the comparison, whatever its outcome.
          Arrays.fill(masterSecret, (byte) 0);
          if (!MessageDigest.isEqual(hashServer, verifikasiTerima)) {
            throw galatProtokol("Finished router tidak cocok");
          }
          // Drops the Finished plaintext so the application stream starts empty.
          dataMasuk = new byte[0];
          posMasuk = 0;
          return;
        case REKAMAN_HANDSHAKE:
          // Takes every complete message in the assembler. An incomplete one sends the outer loop
          // back for another record.
          tampungHandshake();
          byte[] pesan;
          while (true) {
            pesan = ambilPesanUtuh();
            if (pesan == null) continue router; // kumpulkan rekaman berikutnya
            // The counter also rises for the accepted ticket, so a second ticket fails. An
            // accepted ticket goes into the transcript and so into the router's Finished hash.
            if ((pesan[0] & 0xFF) == HS_NEW_SESSION_TICKET && ++tiketSesi <= 1) {
              transkrip.write(pesan, 0, pesan.length);
              continue;
            }
            throw galatProtokol("pesan jabat tangan " + (pesan[0] & 0xFF)
                + " sebelum ChangeCipherSpec");
          }
        default:
          // Alerts have already thrown inside bacaRekaman during the handshake, so this is mainly
          // application data arriving before ChangeCipherSpec.
          throw galatProtokol("rekaman jenis " + jenis + " sebelum ChangeCipherSpec");
      }
    }
  }

  /**
   * Builds the ClientHello body: version, 32 random bytes, empty session id, suite list, and
   * null-only compression, with no extension block.
   */
  private static byte[] clientHello(byte[] clientRandom) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    tulisU16(out, TLS_1_2);
    out.write(clientRandom, 0, clientRandom.length);
    out.write(0); // session id kosong
    // Suite list length in bytes, including the SCSV. With the six entries in DITAWARKAN this
    // writes 14.
    tulisU16(out, (DITAWARKAN.length + 1) * 2);
    for (Suite suite : DITAWARKAN) {
      tulisU16(out, suite.kode);
    }
    // The SCSV at the end signals secure-renegotiation support without sending the extension.
    tulisU16(out, SCSV_RENEGOSIASI);
    out.write(1); // 1 metode kompresi
    out.write(0); // null
    return pesanHandshake(HS_CLIENT_HELLO, out.toByteArray());
  }

  /**
   * Menolak parameter DH yang terlalu kecil, terlalu besar, bermodulus genap,
   * atau dengan g / nilai publik di luar (1, p-1).
   */
  private static void periksaUkuranDh(
      BigInteger p, BigInteger g, BigInteger bPublik) throws RouterOsException {
    int bit = p.bitLength();
    // An undersized modulus has its own error code, separate from other invalid parameters.
    if (bit < DH_MIN_BIT) {
      throw new RouterOsException("tls_anonim_dh_lemah",
          "Parameter DH router " + bit + " bit, di bawah batas aman "
              + DH_MIN_BIT + " bit.");
    }
    BigInteger pKurangSatu = p.subtract(BigInteger.ONE);
    // testBit(0) rejects an even p. g and the router's public value must lie strictly between 1
    // and p-1.
    if (bit > DH_MAKS_BIT || !p.testBit(0)
        || g.compareTo(BigInteger.ONE) <= 0 || g.compareTo(pKurangSatu) >= 0
        || bPublik.compareTo(BigInteger.ONE) <= 0
        || bPublik.compareTo(pKurangSatu) >= 0) {
      throw new RouterOsException("tls_anonim_dh", "Parameter DH dari router tidak sah.");
    }
  }

  /** Uji prima Fermat basis 2 pada modulus DH dari router. */
  private static void periksaPrimaDh(BigInteger p) throws RouterOsException {
    BigInteger pKurangSatu = p.subtract(BigInteger.ONE);
    // Rejects p when 2^(p-1) mod p is not 1. For example, p=7 gives 64 mod 7 = 1 and passes, while
    // p=9 gives 256 mod 9 = 4 and is rejected.
    if (!DUA.modPow(pKurangSatu, p).equals(BigInteger.ONE)) {
      throw new RouterOsException("tls_anonim_dh", "Modulus DH dari router bukan bilangan prima.");
    }
  }

  // --- lapisan rekaman + handshake ---

  /**
   * @return jenis rekaman (isinya di {@code dataMasuk}), atau -1 untuk alert
   *         peringatan yang diabaikan sesudah jabat tangan.
   */
  private int bacaRekaman() throws IOException, GeneralSecurityException {
    // The header is type, major version, minor version and a 16-bit length. The true flag lets a
    // clean end before a header be told apart from a cut-off record.
    byte[] hdr = bacaPenuh(5, true);
    int jenis = hdr[0] & 0xFF;
    int panjang = ((hdr[3] & 0xFF) << 8) | (hdr[4] & 0xFF);
    if (jenis < REKAMAN_CCS || jenis > REKAMAN_DATA || hdr[1] != 3 || (hdr[2] & 0xFF) > 3) {
      // Yang menjawab bukan TLS sama sekali.
      throw new RouterOsException("tls_anonim_bukan_tls",
          "Yang menjawab di port ini bukan layanan TLS.");
    }
    // Before decryption is active, a record may hold 16384 bytes. Encrypted records get 2048 extra
    // bytes for IV, MAC, tag and padding.
    int batasPanjang = baca == null ? MAKS_TEKS : MAKS_REKAMAN;
    if (panjang > batasPanjang) {
      throw galatProtokol("rekaman " + panjang + " byte melebihi batas");
    }
    // Counted only while the deadline is set, header bytes included. For example, a 4000-byte
    // record adds 4005 toward the 65536 limit.
    if (tenggatNano != 0 && (totalHandshake += panjang + 5) > MAKS_TOTAL_HANDSHAKE) {
      throw galatProtokol("jabat tangan melebihi 65536 byte");
    }
    // The body is allocated only after the length checks have passed.
    byte[] isi = bacaPenuh(panjang, false);
    if (baca != null) {
      // After the router's ChangeCipherSpec, every record is decrypted, alerts included.
      isi = baca.buka(jenis, isi);
    }
    if (jenis == REKAMAN_ALERT) {
      // Sesudah jabat tangan: close_notify mengakhiri aliran, alert peringatan
      // lain diabaikan. Selama jabat tangan setiap alert berarti gagal.
      if (isi.length != 2) {
        throw galatProtokol("alert tidak sah");
      }
      int level = isi[0] & 0xFF;
      int deskripsi = isi[1] & 0xFF;
      // close_notify after the handshake returns the alert type with empty data; isiDataBerikut
      // turns that into end of stream.
      if (deskripsi == 0 && tenggatNano == 0) {
        dataMasuk = new byte[0];
        return REKAMAN_ALERT;
      }
      String nama = namaAlert(deskripsi);
      // During the handshake every alert fails. After it, only warning-level alerts (level 1)
      // other than close_notify are ignored.
      if (level != 1 || deskripsi == 0 || tenggatNano != 0) {
        throw new RouterOsException(helloDiterima
            ? "tls_anonim_alert" : "tls_anonim_ditolak",
            "Router mengirim alert TLS " + deskripsi + " (" + nama + ").");
      }
      dataMasuk = new byte[0];
      return -1;
    }
    dataMasuk = isi;
    posMasuk = 0;
    return jenis;
  }

  /** Memindahkan {@code dataMasuk} ke rakitan (pesan bisa menyeberangi
   *  rekaman). */
  private void tampungHandshake() {
    // Moves handshake bytes out of dataMasuk so stream readers never see them.
    rakitan.tampung(dataMasuk);
    dataMasuk = new byte[0];
  }

  /** Mengambil satu pesan handshake UTUH dari rakitan; null kalau belum
   *  lengkap. Transkrip tidak disentuh di sini. */
  private byte[] ambilPesanUtuh() throws RouterOsException {
    return rakitan.ambil();
  }

  /** Membaca satu pesan handshake berjenis yang diharapkan dan
   *  menceburkannya ke transkrip; mengembalikan isinya tanpa header. */
  private byte[] terimaHandshake(int jenisDiharapkan)
      throws IOException, GeneralSecurityException {
    byte[] pesan;
    // Reads records until the assembler yields a complete message. Any non-handshake record here
    // fails, including a ChangeCipherSpec that comes too early.
    while ((pesan = ambilPesanUtuh()) == null) {
      int jenis = bacaRekaman();
      if (jenis != REKAMAN_HANDSHAKE) {
        throw galatProtokol("rekaman jenis " + jenis + " di tengah jabat tangan");
      }
      tampungHandshake();
    }
    int iJenis = pesan[0] & 0xFF;
    if (iJenis != jenisDiharapkan) {
      throw galatProtokol("pesan jabat tangan " + iJenis
          + ", diharapkan " + jenisDiharapkan);
    }
    // The full message, header included, goes into the transcript; the caller receives only the
    // body.
    transkrip.write(pesan, 0, pesan.length);
    return Arrays.copyOfRange(pesan, 4, pesan.length);
  }

  private void kirimHandshake(byte[] plaintext, int versiRekaman)
      throws IOException, GeneralSecurityException {
    // The transcript gets the plaintext before any encryption.
    transkrip.write(plaintext, 0, plaintext.length);
    kirimRekaman(REKAMAN_HANDSHAKE, plaintext, 0, plaintext.length, versiRekaman);
  }

  private void kirimRekaman(int jenis, byte[] data, int ofs, int len, int versiRekaman)
      throws IOException, GeneralSecurityException {
    // Without tulis the data goes out unchanged. With it, Arah.tutup returns nonce, ciphertext and
    // tag for GCM, or IV and ciphertext for CBC.
    byte[] hasil = tulis == null ? Arrays.copyOfRange(data, ofs, ofs + len)
        : tulis.tutup(jenis, data, ofs, len);
    byte[] out = new byte[5 + hasil.length];
    out[0] = (byte) jenis;
    out[1] = (byte) (versiRekaman >> 8);
    out[2] = (byte) versiRekaman;
    out[3] = (byte) (hasil.length >> 8);
    out[4] = (byte) hasil.length;
    System.arraycopy(hasil, 0, out, 5, hasil.length);
    // Header and body are written in one call.
    keluarMentah.write(out);
  }

  private byte[] bacaPenuh(int n, boolean awalRekaman) throws IOException {
    byte[] buf = new byte[n];
    int dapat = 0;
    // Loops because a socket read may return fewer bytes than requested.
    while (dapat < n) {
      pasangBatasWaktu();
      int baca;
      try {
        baca = masukMentah.read(buf, dapat, n - dapat);
      } catch (SocketTimeoutException e) {
        // Selama jabat tangan, timeout berarti tenggat total habis.
        if (tenggatNano != 0) {
          RouterOsException r = new RouterOsException(helloDiterima
              ? "timeout" : "tls_anonim_tak_dijawab",
              "Router tidak menyelesaikan jabat tangan TLS dalam batas waktu.");
          r.initCause(e);
          throw r;
        }
        throw e;
      }
      if (baca < 0) {
        if (tenggatNano != 0) {
          throw new RouterOsException(helloDiterima
              ? "tls_anonim_protokol" : "tls_anonim_ditutup",
              "Router menutup koneksi di tengah jabat tangan TLS.");
        }
        // Tells an end between records apart from an end inside a record.
        if (awalRekaman && dapat == 0) {
          throw new EOFException("Koneksi ke router tertutup.");
        }
        throw new EOFException("Koneksi ke router tertutup di tengah rekaman TLS.");
      }
      dapat += baca;
    }
    return buf;
  }

  private void periksaTenggat() throws RouterOsException {
    // Compares by subtraction so the check still works if nanoTime wraps.
    if (tenggatNano != 0 && System.nanoTime() - tenggatNano >= 0) {
      throw new RouterOsException("timeout",
          "Router tidak menyelesaikan jabat tangan TLS dalam batas waktu.");
    }
  }

  /** Sebelum tiap baca: timeout soket dipersempit ke sisa tenggat. */
  private void pasangBatasWaktu() throws IOException {
    if (tenggatNano == 0) {
      return;
    }
    // Integer division rounds down, so less than 1 ms left counts as expired. This also keeps
    // setSoTimeout from ever receiving 0, which would mean no timeout.
    long sisaMs = (tenggatNano - System.nanoTime()) / 1_000_000;
    if (sisaMs <= 0) {
      throw new RouterOsException(helloDiterima
          ? "timeout" : "tls_anonim_tak_dijawab",
          "Router tidak menyelesaikan jabat tangan TLS dalam batas waktu.");
    }
    dasar.setSoTimeout((int) Math.min(sisaMs, Integer.MAX_VALUE));
  }

  /** Membaca satu rekaman sesudah jabat tangan ke {@code dataMasuk}:
   *  close_notify mengakhiri aliran, HelloRequest diabaikan (dengan batas),
   *  pesan handshake lain ditolak. */
  private void isiDataBerikut() throws IOException {
    // Called only from aliranMasuk.read, while kunciBaca is held.
    try {
      int jenis = bacaRekaman();
      // A data record (possibly empty) or an ignored warning is returned as is; the read loop
      // handles an empty result.
      if (jenis == REKAMAN_DATA || jenis == -1) {
        return;
      }
      if (jenis == REKAMAN_ALERT) { // close_notify
        selesaiBaca = true;
        return;
      }
      if (jenis != REKAMAN_HANDSHAKE) {
        throw galatProtokol("rekaman jenis " + jenis + " sesudah koneksi terbuka");
      }
      tampungHandshake();
      byte[] pesan;
      while ((pesan = ambilPesanUtuh()) != null) {
        // A HelloRequest has an empty body, so its full length is 4. Across the connection's
        // lifetime four are ignored and the fifth fails.
        if ((pesan[0] & 0xFF) == HS_HELLO_REQUEST && pesan.length == 4) {
          if (++helloRequestDiabaikan > MAKS_HELLO_REQUEST) {
            throw galatProtokol("router terus meminta renegosiasi");
          }
          continue;
        }
        // Renegosiasi tidak didukung: pesan handshake lain ditolak.
        throw galatProtokol("pesan jabat tangan " + (pesan[0] & 0xFF)
            + " sesudah koneksi terbuka");
      }
      // Leftover handshake bytes are discarded so the stream sees no data from this record.
      dataMasuk = new byte[0];
      posMasuk = 0;
    } catch (IOException e) {
      // Any failure marks the connection broken, so later reads fail at once instead of resuming
      // mid-stream.
      rusak = true;
      throw e;
    } catch (GeneralSecurityException e) {
      rusak = true;
      RouterOsException bukaGagal = new RouterOsException("tls_anonim_protokol",
          "Rekaman TLS dari router tidak dapat dibuka.");
      bukaGagal.initCause(e);
      throw bukaGagal;
    }
  }

  /** Diset kalau pembacaan rekaman sesudah jabat tangan gagal: pembacaan
   *  berikutnya langsung gagal. */
  private volatile boolean rusak;

  /**
   * Runs under kunciTulis. The finally block empties the buffer even when sending fails, so those
   * bytes are not sent again.
   */
  private void kirimPenampung() throws IOException {
    try {
      kirimRekaman(REKAMAN_DATA, penampungKeluar, 0, isiKeluar, TLS_1_2);
    } catch (GeneralSecurityException e) {
      RouterOsException r = new RouterOsException("tls_anonim_kripto", "Enkripsi rekaman TLS gagal.");
      r.initCause(e);
      throw r;
    } finally {
      isiKeluar = 0;
    }
  }

  void tutup() {
    synchronized (kunciTulis) {
      // close_notify is sent only once, and only when encryption is active. Errors while sending
      // it are ignored.
      if (!ditutup && tulis != null) {
        try {
          // Level 1 (warning) with description 0 (close_notify).
          kirimRekaman(REKAMAN_ALERT, new byte[]{1, 0}, 0, 2, TLS_1_2); // close_notify
          keluarMentah.flush();
        } catch (Exception abaikan) {
        }
      }
      ditutup = true;
    }
    try {
      // The socket is closed even if the alert was never sent.
      dasar.close();
    } catch (IOException ignored) {
    }
  }

  // --- kriptografi TLS-1.2 (PRF + arah rekaman) ---

  /** PRF TLS 1.2 (RFC 5246 §5): P_hash dengan HMAC {@code algPrf}. */
  static byte[] prf(String algPrf, byte[] secret, String label, byte[] seed, int panjang)
      throws GeneralSecurityException {
    Mac mac = Mac.getInstance(algPrf);
    // Keyed once. Each doFinal resets the Mac but keeps the same key for the next round.
    mac.init(new SecretKeySpec(secret, algPrf));
    byte[] label_seed = gabung(label.getBytes(StandardCharsets.US_ASCII), seed);
    byte[] hasil = new byte[panjang];
    // Sets A(0) to label plus seed. Each round computes A(i)=HMAC(A(i-1)) and outputs HMAC(A(i)
    // plus label plus seed). For 48 bytes with HMAC-SHA256, two rounds run and the second block is
    // cut to 16 bytes.
    byte[] a = label_seed;
    int terisi = 0;
    while (terisi < panjang) {
      a = mac.doFinal(a);
      mac.update(a);
      mac.update(label_seed);
      byte[] blok = mac.doFinal();
      int n = Math.min(blok.length, panjang - terisi);
      System.arraycopy(blok, 0, hasil, terisi, n);
      terisi += n;
    }
    return hasil;
  }

  private byte[] hashTranskrip() throws GeneralSecurityException {
    // Hashes the whole transcript again on each call, with the suite's algorithm.
    return MessageDigest.getInstance(suite.algHash).digest(transkrip.toByteArray());
  }

  private static byte[] pesanHandshake(int jenis, byte[] isi) {
    byte[] out = new byte[4 + isi.length];
    out[0] = (byte) jenis;
    // A 1-byte type is followed by a 24-bit big-endian body length.
    out[1] = (byte) (isi.length >> 16);
    out[2] = (byte) (isi.length >> 8);
    out[3] = (byte) isi.length;
    System.arraycopy(isi, 0, out, 4, isi.length);
    return out;
  }

  private static void tulisU16(ByteArrayOutputStream out, int nilai) {
    // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so this writes the low 16 bits
    // big-endian.
    out.write(nilai >> 8);
    out.write(nilai);
  }

  static byte[] gabung(byte[] a, byte[] b) {
    byte[] out = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, out, a.length, b.length);
    return out;
  }

  private static byte[] tanpaNolDepan(byte[] bytes) {
    int i = 0;
    // Keeps at least one byte: {0,0,5} becomes {5}, and {0} stays {0}.
    while (i < bytes.length - 1 && bytes[i] == 0) {
      i++;
    }
    return Arrays.copyOfRange(bytes, i, bytes.length);
  }

  private static RouterOsException galatProtokol(String terinci) {
    return new RouterOsException("tls_anonim_protokol",
        "Jabat tangan TLS tanpa sertifikat gagal: " + terinci + ".");
  }

  private static String namaVersi(int versi) {
    switch (versi) {
      case 0x0300:
        return "SSL 3.0";
      case 0x0301:
        return "TLS 1.0";
      case 0x0302:
        return "TLS 1.1";
      default:
        return String.format("0x%04X", versi);
    }
  }

  /**
   * Used only to make alert error messages readable.
   */
  private static String namaAlert(int deskripsi) {
    switch (deskripsi) {
      case 0:
        return "close_notify";
      case 10:
        return "unexpected_message";
      case 20:
        return "bad_record_mac";
      case 40:
        return "handshake_failure";
      case 47:
        return "illegal_parameter";
      case 50:
        return "decode_error";
      case 51:
        return "decrypt_error";
      case 70:
        return "protocol_version";
      case 71:
        return "insufficient_security";
      case 80:
        return "internal_error";
      default:
        return "kode " + deskripsi;
    }
  }

  /** Batas panjang satu pesan handshake. */
  private static final int MAKS_PESAN_HANDSHAKE = 16384;
  /** Batas jumlah byte rekaman selama seluruh jabat tangan. */
  private static final int MAKS_TOTAL_HANDSHAKE = 65536;
  /** Batas panjang rekaman terenkripsi. */
  private static final int MAKS_REKAMAN = 16384 + 2048;
  /** Batas panjang rekaman plaintext dan isi rekaman yang dibuka. */
  private static final int MAKS_TEKS = 16384;
  /** Batas HelloRequest yang diabaikan sesudah koneksi terbuka. */
  private static final int MAKS_HELLO_REQUEST = 4;

  /** Perakit pesan handshake yang bisa terpotong lintas rekaman. */
  static final class Perakit {
    /** Byte tampungan; yang di depan {@link #awal} sudah dirakit. */
    private byte[] buf = new byte[0];
    /** Offset awal pesan berikut di {@link #buf}. */
    private int awal;

    /** Menambahkan byte baru di belakang sisa yang belum dirakit. */
    void tampung(byte[] tambahan) {
      // Copies the unconsumed tail plus the new bytes into a fresh array and resets awal to 0,
      // which drops messages already taken.
      byte[] baru = new byte[(buf.length - awal) + tambahan.length];
      System.arraycopy(buf, awal, baru, 0, buf.length - awal);
      System.arraycopy(tambahan, 0, baru, buf.length - awal, tambahan.length);
      buf = baru;
      awal = 0;
    }

    /** Tidak ada sisa byte yang belum dirakit. */
    boolean kosong() {
      return awal == buf.length;
    }

    /** Satu pesan utuh (dengan header 4 byte), atau null kalau belum lengkap. */
    byte[] ambil() throws RouterOsException {
      // Needs the 4-byte header first: a type byte, then a 24-bit big-endian length.
      int sisa = buf.length - awal;
      if (sisa < 4) {
        return null;
      }
      int panjang = ((buf[awal + 1] & 0xFF) << 16)
          | ((buf[awal + 2] & 0xFF) << 8)
          | (buf[awal + 3] & 0xFF);
      // The length is checked before waiting for the body, so an oversized announced length fails
      // at once instead of piling up.
      if (panjang > MAKS_PESAN_HANDSHAKE) {
        throw galatProtokol("pesan jabat tangan " + panjang
            + " byte melebihi batas");
      }
      if (sisa < 4 + panjang) {
        return null;
      }
      byte[] pesan = Arrays.copyOfRange(buf, awal, awal + 4 + panjang);
      // Advances past the message; any bytes beyond it remain for the next call.
      awal += 4 + panjang;
      return pesan;
    }
  }

  /** Pembaca berurutan untuk isi pesan handshake. */
  private static final class Pembaca {
    private final byte[] b;
    private int pos;

    Pembaca(byte[] b) {
      this.b = b;
    }

    int sisa() {
      return b.length - pos;
    }

    int u8() throws RouterOsException {
      butuh(1);
      return b[pos++] & 0xFF;
    }

    /**
     * Big-endian, as all TLS integer fields are.
     */
    int u16() throws RouterOsException {
      butuh(2);
      int nilai = ((b[pos] & 0xFF) << 8) | (b[pos + 1] & 0xFF);
      pos += 2;
      return nilai;
    }

    byte[] bytes(int n) throws RouterOsException {
      butuh(n);
      byte[] hasil = Arrays.copyOfRange(b, pos, pos + n);
      pos += n;
      return hasil;
    }

    void habis() throws RouterOsException {
      if (pos != b.length) {
        throw galatProtokol("sisa " + (b.length - pos)
            + " byte tidak terduga di pesan jabat tangan");
      }
    }

    private void butuh(int n) throws RouterOsException {
      // Throws on truncation or a negative count, so malformed lengths become protocol errors
      // instead of array exceptions.
      if (n < 0 || b.length - pos < n) {
        throw galatProtokol("pesan jabat tangan terpotong");
      }
    }
  }

  /** Aliran kunci satu arah (tulis ATAU baca) setelah ChangeCipherSpec. */
  private static final class Arah {
    private final Suite suite;
    private final SecretKeySpec kunci;
    private final byte[] ivTetap;
    private final Mac mac;
    private final Cipher sandi;
    /**
     * Per-direction record counter starting at 0, used once per record for the nonce and the MAC
     * input.
     */
    private long urutan;

    Arah(Suite suite, byte[] macKey, byte[] encKey, byte[] ivTetap)
        throws GeneralSecurityException {
      this.suite = suite;
      this.kunci = new SecretKeySpec(encKey, "AES");
      this.ivTetap = ivTetap;
      // CBC uses NoPadding because tutup and buka build and check the TLS padding by hand. For GCM
      // the MAC key is ignored.
      sandi = Cipher.getInstance(suite.gcm ? "AES/GCM/NoPadding" : "AES/CBC/NoPadding");
      if (!suite.gcm) {
        mac = Mac.getInstance(suite.algMac);
        mac.init(new SecretKeySpec(macKey, suite.algMac));
      } else {
        mac = null;
      }
    }

    private long urutanBerikut() throws RouterOsException {
      // Treats the counter as unsigned 64-bit. After 2^64-1 records it reaches -1, and that value
      // is refused.
      if (urutan == -1) {
        throw new RouterOsException("tls_anonim_protokol", "Nomor urut rekaman TLS habis.");
      }
      return urutan++;
    }

    /** 13 byte additional data: nomor urut, jenis, versi, panjang. */
    private static byte[] dataTambahan(long urut, int jenis, int panjang) {
      // Holds the sequence number as 8 big-endian bytes, then type, version 3.3 and the 16-bit
      // plaintext length.
      byte[] tambahan = new byte[13];
      for (int i = 0; i < 8; i++) {
        tambahan[i] = (byte) (urut >>> (56 - 8 * i));
      }
      tambahan[8] = (byte) jenis;
      tambahan[9] = 3;
      tambahan[10] = 3;
      tambahan[11] = (byte) (panjang >> 8);
      tambahan[12] = (byte) panjang;
      return tambahan;
    }

    byte[] tutup(int jenis, byte[] plaintext, int ofs, int len)
        throws GeneralSecurityException, RouterOsException {
      byte[] tambahan = dataTambahan(urutanBerikut(), jenis, len);
      if (suite.gcm) {
        // The 8 sequence bytes form the explicit nonce. The GCM nonce is the 4-byte fixed IV plus
        // these 8, and the output is the explicit nonce, then the ciphertext and a 16-byte tag.
        byte[] eksplisit = Arrays.copyOf(tambahan, 8); // nonce eksplisit = urut
        sandi.init(Cipher.ENCRYPT_MODE, kunci,
            new GCMParameterSpec(128, gabung(ivTetap, eksplisit)));
        sandi.updateAAD(tambahan);
        return gabung(eksplisit, sandi.doFinal(plaintext, ofs, len));
      }
      mac.update(tambahan);
      mac.update(plaintext, ofs, len);
      byte[] tagMac = mac.doFinal();
      // Padding: padding+1 byte, semuanya bernilai padding, sampai kelipatan blok.
      int panjangIsi = len + tagMac.length;
      // Pads to a 16-byte multiple including the padding-length byte. For example, 100 data bytes
      // plus a 20-byte SHA-1 tag give 120, (120+1)%16=9, so padding=7 and 128 bytes are filled
      // with the value 7 from offset 120.
      int padding = (16 - (panjangIsi + 1) % 16) % 16;
      byte[] teks = new byte[panjangIsi + padding + 1];
      System.arraycopy(plaintext, ofs, teks, 0, len);
      System.arraycopy(tagMac, 0, teks, len, tagMac.length);
      Arrays.fill(teks, panjangIsi, teks.length, (byte) padding);
      byte[] iv = new byte[16];
      // A fresh random IV for each record is prepended to the ciphertext.
      ACAK.nextBytes(iv);
      sandi.init(Cipher.ENCRYPT_MODE, kunci, new IvParameterSpec(iv));
      return gabung(iv, sandi.doFinal(teks));
    }

    byte[] buka(int jenis, byte[] rekaman) throws GeneralSecurityException, RouterOsException {
      long urut = urutanBerikut();
      if (suite.gcm) {
        // explicit_nonce(8) || ciphertext || tag(16)
        if (rekaman.length < 8 + 16) {
          throw galatProtokol("rekaman GCM terlalu pendek");
        }
        // The plaintext length excludes the 8-byte nonce and the 16-byte tag; it goes into the
        // additional data before decryption.
        int panjangPlain = rekaman.length - 24;
        sandi.init(Cipher.DECRYPT_MODE, kunci, new GCMParameterSpec(128,
            gabung(ivTetap, Arrays.copyOf(rekaman, 8))));
        sandi.updateAAD(dataTambahan(urut, jenis, panjangPlain));
        // doFinal checks the tag and throws AEADBadTagException on a mismatch.
        byte[] hasil = sandi.doFinal(rekaman, 8, rekaman.length - 8);
        if (hasil.length > MAKS_TEKS) {
          throw galatProtokol("isi rekaman melebihi batas");
        }
        return hasil;
      }
      int panjangMac = suite.panjangMac;
      // IV(16) || ciphertext kelipatan 16
      if (rekaman.length < 16 + 16 || (rekaman.length - 16) % 16 != 0) {
        throw galatProtokol("panjang rekaman CBC tidak sah");
      }
      sandi.init(Cipher.DECRYPT_MODE, kunci, new IvParameterSpec(rekaman, 0, 16));
      byte[] teks = sandi.doFinal(rekaman, 16, rekaman.length - 16);
      // The last byte gives the padding count. A value that leaves no room for the MAC makes
      // panjangIsi negative and fails the padding check.
      int nPad = teks[teks.length - 1] & 0xFF;
      int panjangIsi = teks.length - 1 - nPad - panjangMac;
      boolean padOk = panjangIsi >= 0;
      // Every padding byte before the length byte must equal the count.
      for (int i = teks.length - 1 - nPad; padOk && i < teks.length - 1; i++) {
        padOk = (teks[i] & 0xFF) == nPad;
      }
      if (!padOk) {
        throw galatProtokol("padding rekaman tidak sah");
      }
      // The MAC covers the sequence number, type, version and plaintext length, then the plaintext
      // itself.
      mac.update(dataTambahan(urut, jenis, panjangIsi));
      mac.update(teks, 0, panjangIsi);
      byte[] macHitung = mac.doFinal();
      byte[] macTerima = Arrays.copyOfRange(teks, panjangIsi, panjangIsi + panjangMac);
      if (!MessageDigest.isEqual(macHitung, macTerima)) {
        throw galatProtokol("MAC rekaman tidak cocok");
      }
      // Decrypted content may not exceed the plaintext record limit.
      if (panjangIsi > MAKS_TEKS) {
        throw galatProtokol("isi rekaman melebihi batas");
      }
      return Arrays.copyOf(teks, panjangIsi);
    }
  }

}
