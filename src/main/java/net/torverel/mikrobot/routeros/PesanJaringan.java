/*
 * Turns connection failures into user-facing text that is safe to display; it keeps no state and
 * every method is static. The public entry points untuk and untukFormulir both go through the
 * private untuk(error, dariFormulir). That method sends a RouterOsException to untukRouter by its
 * kode, and classifies any other exception by its simple class name, then by its lowercased
 * message. untukSesi handles errors on a session that is already running: it translates only
 * rejected commands and reports everything else as TERPUTUS. The dariFormulir flag decides whether
 * missing-certificate warnings get the SETUJUI_DI_UBAH hint, and untukFormulir also swaps TERPUTUS
 * for TERPUTUS_SAAT_UJI.
 */
package net.torverel.mikrobot.routeros;

import java.io.IOException;
import java.util.Locale;

/**
 * Penerjemah error koneksi ke pesan yang aman ditampilkan ke pengguna.
 */
public final class PesanJaringan {

    private PesanJaringan() {
        // tidak diciptakan
    }

    /** Pemutusan koneksi yang akan dicoba disambung kembali. */
    static final String TERPUTUS = "Koneksi ke router terputus. Aplikasi akan mencoba menyambung kembali.";

    /** Kegagalan koneksi TLS. */
    static final String TLS_GAGAL = "Koneksi terenkripsi ke router gagal. Pastikan port yang diisi adalah port api-ssl, sertifikat api-ssl di router memiliki kunci privat (sertifikat CA hasil impor seperti cacert.pem tidak dapat dipakai), dan alamat IP perangkat ini diizinkan pada layanan api-ssl (IP → Services, kolom Available From).";

    // ditambahkan pada peringatan sertifikat hilang, kecuali saat pengujian formulir
    private static final String SETUJUI_DI_UBAH =
            " Bila perubahan itu memang Anda lakukan, buka Ubah pada"
                    + " router ini di menu MikroTik, lalu tekan Tes koneksi.";

    /** Pemutusan saat pengujian formulir. */
    static final String TERPUTUS_SAAT_UJI = "Koneksi ke router terputus saat pengujian. Periksa koneksi, lalu coba lagi.";

    /** Pesan yang aman ditampilkan ke pengguna untuk kasus koneksi apa pun. */
    public static String untuk(IOException error) {
        // Passes dariFormulir as false, so the two missing-certificate warnings end with the hint
        // to approve the change through Ubah.
        return untuk(error, false);
    }

    /**
     * Pesan untuk kegagalan koneksi ke router. Kesalahan jaringan biasa
     * diklasifikasi dari nama kelasnya, lalu dari isi pesannya.
     */
    private static String untuk(IOException error, boolean dariFormulir) {
        // This check must come before the class-name switch. RouterOsException is itself an
        // IOException, and its simple name matches no case, so without this check it would fall
        // into the default message matching and its kode would be ignored.
        if (error instanceof RouterOsException) {
            return untukRouter((RouterOsException) error, dariFormulir);
        }
        // The match is on the exact simple name. A subclass with a different simple name does not
        // reach its parent's case; it lands in default, where only the message is inspected.
        final String kelas = error.getClass().getSimpleName();
        // A null message becomes empty, so every contains check below simply fails. Lowercasing
        // with Locale.ROOT keeps the case mapping independent of the device language, so "I/O
        // Error" still matches "i/o error".
        final String pesan = error.getMessage() == null ? "" : error.getMessage().toLowerCase(Locale.ROOT);
        switch (kelas) {
            case "UnknownHostException":
                return "Alamat router tidak ditemukan. Periksa penulisan IP atau nama domainnya.";
            case "EOFException":
                return "Router memutus koneksi. Pastikan port yang diisi sesuai dengan layanan di router, alamat IP perangkat ini diizinkan pada layanan tersebut (IP → Services, kolom Available From), dan bila memakai api-ssl, sertifikatnya memiliki kunci privat.";
            case "ConnectException":
                return "Koneksi ke router ditolak. Biasanya port salah atau layanan api/api-ssl belum diaktifkan di router.";
            // Koneksi yang putus di tengah TLS dianggap pemutusan biasa,
            // selain itu dianggap kegagalan TLS.
            case "SSLHandshakeException":
            case "SSLProtocolException":
            case "SSLException":
                // An SSL error whose message shows the link dropped counts as an ordinary
                // disconnect. For example, "Connection reset" lowercases to "connection reset",
                // which contains "reset", so TERPUTUS is returned; a message like "Received fatal
                // alert: handshake_failure" gives TLS_GAGAL.
                return pesan.contains("reset") || pesan.contains("closed")
                        || pesan.contains("broken pipe") || pesan.contains("i/o error")
                        ? TERPUTUS : TLS_GAGAL;
            case "SocketTimeoutException":
                return "Router tidak menjawab. Periksa IP dan port, pastikan layanan api-ssl aktif, dan pastikan firewall router mengizinkan perangkat Anda.";
            case "NoRouteToHostException":
                return "Router tidak dapat dijangkau dari jaringan perangkat ini. Periksa IP publik router dan koneksi internet perangkat.";
            default:
                // The unreachable test runs before the reset and closed test. A message such as
                // "Network is unreachable" therefore gets the network text, even if it also
                // contains one of the disconnect words.
                if (pesan.contains("unreachable")) {
                    return "Jaringan perangkat ini tidak dapat menjangkau router. Periksa koneksi internet perangkat.";
                }
                // Unlike the SSL case above, "i/o error" is not treated as a disconnect here; such
                // a message gets the generic failure text.
                if (pesan.contains("reset") || pesan.contains("broken pipe") || pesan.contains("closed")) {
                    return TERPUTUS;
                }
                return "Gagal menghubungi router. Periksa koneksi internet perangkat dan alamat router, lalu coba lagi.";
        }
    }

    /**
     * Pesan untuk kegagalan pada sesi yang sudah berjalan: perintah yang
     * ditolak router diterjemahkan, selain itu dianggap terputus.
     */
    public static String untukSesi(IOException error) {
        // Only the perintah_ditolak kode is translated. Every other RouterOsException kode, for
        // example login_ditolak, and every other IOException return TERPUTUS.
        if (error instanceof RouterOsException
                && "perintah_ditolak".equals(((RouterOsException) error).kode)) {
            // Uses the overload with dariFormulir false; the perintah_ditolak branch does not read
            // that flag.
            return untukRouter((RouterOsException) error);
        }
        return TERPUTUS;
    }

    /**
     * Pesan untuk pengujian di formulir. Pemutusan diperjelas sebagai
     * pemutusan saat pengujian.
     */
    public static String untukFormulir(IOException error) {
        // Any path that yields TERPUTUS becomes TERPUTUS_SAAT_UJI. This includes the kodes
        // terputus, fatal and koneksi_tertutup, SSL messages containing "reset", and default
        // messages containing "closed".
        final String pesan = untuk(error, true);
        return TERPUTUS.equals(pesan) ? TERPUTUS_SAAT_UJI : pesan;
    }

    /** Pesan untuk kegagalan yang dilaporkan klien RouterOS. */
    static String untukRouter(RouterOsException error) {
        return untukRouter(error, false);
    }

    /**
     * Shared by both overloads. dariFormulir only affects the two sertifikat_hilang cases.
     */
    static String untukRouter(RouterOsException error, boolean dariFormulir) {
        // A null message is replaced so that the pass-through cases below never return null.
        final String pesan = error.getMessage() == null ? "" : error.getMessage();
        final String kecil = pesan.toLowerCase(Locale.ROOT);
        // Switching on a null String throws NullPointerException, so a null kode is mapped to an
        // empty string first. It matches no case and reaches default.
        switch (error.kode == null ? "" : error.kode) {
            case "terputus":
            case "fatal":
            case "koneksi_tertutup":
                return TERPUTUS;
            case "login_ditolak":
                return "Router menolak login. Periksa nama pengguna dan sandi router, serta pastikan alamat IP perangkat ini diizinkan untuk pengguna tersebut (System → Users), lalu coba lagi.";
            case "md5_tak_ada":
                return "Cara login RouterOS versi lama tidak didukung perangkat ini. Perbarui RouterOS ke versi 6.43 atau yang lebih baru.";
            case "tls_tak_dijawab":
                return "Router tidak menjawab. Periksa IP dan port, pastikan layanan api-ssl aktif, dan pastikan firewall router mengizinkan perangkat Anda.";
            case "tls_tanpa_sertifikat":
            case "tls_gagal":
                return TLS_GAGAL;
            case "perintah_ditolak":
                // Matched against the lowercased text. For example, "not enough permissions (9)"
                // contains "permission" and gets the rights message.
                if (kecil.contains("permission")) {
                    return "Pengguna router tidak memiliki hak yang cukup. Pastikan grup pengguna tersebut memiliki hak api dan read (System → Users → Groups).";
                }
                return "Router menolak perintah dari MIKROBOT. Pastikan pengguna router memiliki hak baca dan versi RouterOS masih didukung.";
            case "port_api_ssl":
                return "Port ini menjawab sebagai api-ssl, bukan api tanpa SSL. Pilih jenis layanan api-ssl untuk router ini, lalu coba lagi.";
            case "port_api_biasa":
                return "Port ini menjawab sebagai api tanpa SSL, bukan api-ssl. Periksa port api-ssl di router (IP → Services) dan aturan NAT yang meneruskan port ini; bisa jadi port ini diteruskan ke port api 8728. Bila memang ingin memakai api tanpa SSL, pilih jenis layanan api tanpa SSL.";
            case "api_ssl_tanpa_sertifikat":
                return "Port ini menjawab sebagai api-ssl tanpa sertifikat (certificate=none), bukan api tanpa SSL. Pilih jenis layanan api-ssl untuk router ini, lalu coba lagi.";
            case "sertifikat_hilang_tanpa_sertifikat":
                // The SETUJUI_DI_UBAH suffix is added only when dariFormulir is false. untuk
                // returns the warning with the hint to approve through Ubah, while untukFormulir
                // returns the warning alone.
                return "Router ini sebelumnya tersambung lewat api-ssl dengan sertifikat yang dikenali, tetapi kini menjawab sebagai api-ssl tanpa sertifikat. Bila Anda tidak menghapus sertifikat api-ssl di router, jangan lanjutkan: koneksi ini mungkin sedang disadap."
                        + (dariFormulir ? "" : SETUJUI_DI_UBAH);
            case "sertifikat_hilang_api_biasa":
                return "Router ini sebelumnya tersambung lewat api-ssl dengan sertifikat yang dikenali, tetapi kini menjawab sebagai api tanpa SSL. Bila Anda tidak mengubah pengaturan api-ssl atau NAT di router, jangan lanjutkan: koneksi ini mungkin sedang disadap."
                        + (dariFormulir ? "" : SETUJUI_DI_UBAH);
            case "timeout":
                return "Router tidak menjawab dalam batas waktu. Periksa koneksi ke router, lalu coba lagi.";
            // pesan ini dibuat sendiri oleh klien, jadi ditampilkan apa adanya
            case "port_tidak_sah":
            case "host_kosong":
            case "user_kosong":
            case "sidik_jari_berubah":
                // Returns pesan in its original case, not kecil, because the client wrote these
                // messages itself.
                return pesan;
            case "tls_anonim_ditolak":
                return "Router menolak koneksi api-ssl tanpa sertifikat. Periksa pengaturan api-ssl di router (IP → Services), lalu coba lagi.";
            case "tls_anonim_tak_dijawab":
            case "tls_anonim_ditutup":
                return "Port ini tidak menjawab sebagai api-ssl. Pastikan port yang diisi adalah port api-ssl di router (IP → Services), alamat IP perangkat ini diizinkan pada layanan itu (kolom Available From), dan aturan NAT meneruskannya dengan benar.";
            case "tls_anonim_versi":
                return "Router hanya mendukung TLS versi lama, yang tidak didukung untuk api-ssl tanpa sertifikat. Perbarui RouterOS ke versi yang mendukung TLS 1.2.";
            case "tls_anonim_alert":
                return "Router melayani api-ssl tanpa sertifikat, tetapi jabat tangan gagal diselesaikan. Coba lagi; bila berulang, pasang sertifikat pada api-ssl di router (IP → Services).";
            case "tls_anonim_kripto":
                return "Koneksi api-ssl tanpa sertifikat ke router gagal. Coba lagi; bila tetap gagal, pasang sertifikat pada api-ssl di router (IP → Services).";
            case "tls_anonim_bukan_tls":
                return "Port ini tidak menjawab sebagai api-ssl. Pastikan port yang diisi adalah port api-ssl di router (IP → Services) dan aturan NAT meneruskannya dengan benar.";
            case "tls_anonim_protokol":
                return "Koneksi api-ssl tanpa sertifikat ke router gagal. Coba lagi; bila tetap gagal, pasang sertifikat pada api-ssl di router (IP → Services).";
            case "tls_anonim_dh":
                return "Koneksi api-ssl tanpa sertifikat ke router gagal. Coba lagi; bila tetap gagal, pasang sertifikat pada api-ssl di router (IP → Services).";
            case "tls_anonim_dh_lemah":
                return "Parameter enkripsi api-ssl di router terlalu lemah. Pasang sertifikat pada api-ssl di router (IP → Services), atau perbarui RouterOS.";
            // Reached for any kode not listed above, including a null kode, which was mapped to an
            // empty string.
            default:
                return "Router mengirim balasan yang tidak dikenali. Pastikan alamat dan port mengarah ke layanan API MikroTik (8728 atau 8729).";
        }
    }

}
