package net.torverel.mikrobot.mesin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.torverel.mikrobot.data.Kejadian;
import net.torverel.mikrobot.data.Pelanggan;

/**
 * Otak diff: dari potret snapshot, baris aliran, atau feed server menjadi
 * perubahan state + daftar {@link Kejadian}. Murni logika, tanpa android.
 *
 * <ul>
 *   <li>Pelanggan {@code disabled} yang turun tidak menghasilkan kejadian.</li>
 *   <li>Sesi = id entri active router ({@code .id}).</li>
 *   <li>Badai = jumlah turun dalam {@link #BADAI_JENDELA_MS} &gt;= {@link #BADAI_MINIMAL}
 *       dan &gt;= {@link #BADAI_PERSEN} dari jumlah online di awal jendela.</li>
 * </ul>
 */
public final class MesinKejadian {

    /** Lama status badai bertahan setelah terdeteksi. */
    public static final long BADAI_DURASI_MS = 60_000L;
    /** Lebar jendela pengelompokan turun. */
    public static final long BADAI_JENDELA_MS = 20_000L;
    /** Perubahan pelanggan yang lebih baru dari potret hingga batas ini tidak ditimpa potret. */
    public static final long BATAS_BASI_MS = 120_000L;
    /** Badai = >= sebanyak ini dan >= sebanyak persen online di awal jendela. */
    public static final int BADAI_MINIMAL = 5;
    /**
     * Both conditions must hold. With 10 online at the start of the window, 5 drops gives 5/10 =
     * 0.5 and counts as a storm. With 30 online, 5 drops gives 0.17 and does not.
     */
    public static final double BADAI_PERSEN = 0.5;

    /**
     * One session event from the server feed: naik true is a login, false is a drop. A null or
     * empty ip or mac keeps the customer's previous value.
     */
    public static final class DariServer {
        public String pengguna;
        public boolean naik;
        public long waktu;
        public String ip;
        public String mac;

        public DariServer(String pengguna, boolean naik, long waktu, String ip, String mac) {
            this.pengguna = pengguna;
            this.naik = naik;
            this.waktu = waktu;
            this.ip = ip;
            this.mac = mac;
        }
    }

    /** Perubahan state yang harus dipersistsi + kejadian untuk rekaman/tampilan. */
    public static final class Perubahan {
        /** Kejadian yang dihasilkan. */
        public final List<Kejadian> kejadian = new ArrayList<>();
        /** State pelanggan setelah perubahan. */
        public final Map<String, Pelanggan> pelanggan = new LinkedHashMap<>();
        /** Pelanggan yang berubah dibanding sebelumnya → simpan ulang. */
        public final Set<String> tersentuh = new LinkedHashSet<>();
        /** Gelombang-putus (badai) terdeteksi pada batch ini. */
        public boolean badai;
        /**
         * Set only when a storm starts in this batch, otherwise it stays 0.
         */
        public long badaiSejak;
        /** Kursor log yang diproses. */
        public long kursorLog;
        /**
         * Number of drops in the storm window when the storm was seen.
         */
        public int jumlahTurunBadai;
    }

    /**
     * Static helpers only; no instances.
     */
    private MesinKejadian() { }

    // ------------------------------------------------------------------
    // Potret (diff snapshot)
    // ------------------------------------------------------------------

    /**
     * @param sebelum     state pelanggan sebelum potret
     * @param dariSecret  baris /ppp/secret
     * @param dariActive  baris /ppp/active
     * @param potretAt    waktu potret
     * @param seedOnly    true → state diperbarui tanpa kejadian
     */
    public static Perubahan dariSnapshot(Map<String, Pelanggan> sebelum,
                                         List<Map<String, String>> dariSecret,
                                         List<Map<String, String>> dariActive,
                                         long potretAt, boolean seedOnly) {
        // The input map is never changed; every customer is copied before it is modified.
        Perubahan hasil = new Perubahan();

        // 1) salin state lama sebagai titik awal (termasuk pelanggan yang secret-nya hilang)
        for (Map.Entry<String, Pelanggan> e : sebelum.entrySet()) {
            Pelanggan p = e.getValue().salin();
            p.dariSecret = false;     // muat ulang dari secret baru di bawah
            hasil.pelanggan.put(e.getKey(), p);
        }

        // 2) merge daftar secret (katalog)
        for (Map<String, String> s : dariSecret) {
            String nama = teks(s.get("name"));
            // Rows without a name are ignored.
            if (nama.isEmpty()) continue;
            Pelanggan p = ambilAtauBuat(hasil.pelanggan, nama, potretAt);
            p.dariSecret = true;
            // Only the exact text "true", in any case, disables the customer; any other value
            // enables it.
            p.dinonaktifkan = "true".equalsIgnoreCase(teks(s.get("disabled")));
            String komen = teks(s.get("comment"));
            // An empty comment or profile keeps the earlier value instead of clearing it.
            if (!komen.isEmpty()) p.nama = komen;
            String profil = teks(s.get("profile"));
            if (!profil.isEmpty()) p.profile = profil;
        }

        // 3) indeks active berdasarkan name
        Map<String, Map<String, String>> aktif = new LinkedHashMap<>();
        for (Map<String, String> a : dariActive) {
            String nama = teks(a.get("name"));
            if (nama.isEmpty()) continue;
            // If a name appears twice in the active list, the last row wins.
            aktif.put(nama, a);
            // yang online tanpa secret ikut dimasukkan
            ambilAtauBuat(hasil.pelanggan, nama, potretAt);
        }

        // 4) diff status online + kumpulkan kejadian
        List<Kejadian> turun = new ArrayList<>();
        List<Kejadian> naik = new ArrayList<>();
        int onlineLama = 0;

        for (Pelanggan p : hasil.pelanggan.values()) {
            boolean lama = p.online;
            // Counted before the recent-change skip, so the storm base covers everyone online
            // before the snapshot.
            if (lama) onlineLama++;
            if (lebihBaruDariPotret(p, potretAt)) {
                continue;                       // sudah diurus alur-aliran, jangan ditimpa
            }
            Map<String, String> baris = aktif.get(p.username);
            boolean sekarangOnline = baris != null;

            String sesiLama = p.idSesi;
            // Terapkan sesi/IP sebelum menentukan kejadian, supaya kejadian memuat IP/MAC terbaru.
            long perkiraanMulai = -1;
            if (sekarangOnline) {
                p.ip = teks(baris.get("address"));
                p.mac = teks(baris.get("caller-id"));
                p.idSesi = teks(baris.get(".id"));
                // Example: potretAt 1,000,000 and uptime 300 s give a start of 700,000. A negative
                // uptime leaves the start at -1, meaning unknown.
                long up = PembacaLog.uptimeKeDetik(baris.get("uptime"));
                if (up >= 0) perkiraanMulai = potretAt - up * 1000L;
            } else {
                p.idSesi = null;
            }

            if (lama == sekarangOnline) {
                // tidak ada transisi; kalau id sesi berganti (reconnect cepat) perbarui mulai
                if (sekarangOnline && perkiraanMulai > 0
                        && (p.mulaiSesi <= 0 || !Objects.equals(sesiLama, p.idSesi))) {
                    p.mulaiSesi = perkiraanMulai;
                    p.sejak = perkiraanMulai;
                    p.sejakPasti = true;
                }
                continue;
            }
            // transisi
            p.online = sekarangOnline;
            if (sekarangOnline) {
                // When uptime is unknown, mulaiSesi becomes 0, sejak falls back to potretAt and is
                // marked as not exact.
                p.mulaiSesi = Math.max(perkiraanMulai, 0);
                p.sejak = perkiraanMulai > 0 ? perkiraanMulai : potretAt;
                p.sejakPasti = perkiraanMulai > 0;
            } else {
                p.mulaiSesi = 0;
                p.sejak = potretAt;     // offline sejak = saat diamati turun (bukan putus sebenarnya)
                p.sejakPasti = false;
            }

            // In seed mode the state and the touched set are still updated; only events are
            // suppressed, and no storm can be raised.
            if (seedOnly) continue;             // tanpa kejadian
            // A disabled customer going offline stays silent, but a disabled customer coming
            // online still produces an event.
            if (!sekarangOnline && p.dinonaktifkan) continue;  // disable → offline senyap

            // waktu pasti hanya bila naik dan uptime diketahui; selain itu waktu potret (perkiraan)
            boolean waktuPasti = sekarangOnline && perkiraanMulai > 0;
            Kejadian k = new Kejadian(p.username, sekarangOnline, waktuPasti ? perkiraanMulai : potretAt);
            k.ip = p.ip;
            k.mac = p.mac;
            k.perkiraan = !waktuPasti;
            if (sekarangOnline) {
                naik.add(k);
            } else {
                turun.add(k);
            }
        }

        // 5) deteksi gelombang terhadap jumlah online sebelum potret
        if (badai(turun.size(), onlineLama)) {
            hasil.badai = true;
            hasil.jumlahTurunBadai = turun.size();
            for (Kejadian k : turun) k.sebab = Kejadian.SEBAB_ROUTER;
            hasil.badaiSejak = potretAt - BADAI_JENDELA_MS;
        }

        // Drops are listed before logins.
        hasil.kejadian.addAll(turun);
        hasil.kejadian.addAll(naik);

        // 6) hitung siapa yang berubah
        for (Map.Entry<String, Pelanggan> e : hasil.pelanggan.entrySet()) {
            if (!e.getValue().samaIsinya(sebelum.get(e.getKey()))) hasil.tersentuh.add(e.getKey());
        }
        return hasil;
    }

    // ------------------------------------------------------------------
    // Aliran log (live)
    // ------------------------------------------------------------------

    /**
     * Terapkan satu baris aliran ke state pelanggan.
     *
     * @param sebelum      state pelanggan saat ini (read-only)
     * @param baris        baris aliran mentah
     * @param kursorLama   waktu baris; juga menjadi kursor hasil
     * @param jendela      ingatan jendela badai (dibaca & dimutasi)
     */
    public static Perubahan dariAliran(Map<String, Pelanggan> sebelum, Map<String, String> baris,
                                       long kursorLama, JendelaBadai jendela) {
        Perubahan hasil = new Perubahan();
        // The line time becomes the result cursor unchanged.
        hasil.kursorLog = kursorLama;
        for (Map.Entry<String, Pelanggan> e : sebelum.entrySet()) {
            hasil.pelanggan.put(e.getKey(), e.getValue().salin());
        }
        Pelanggan p = prosesBarisAliran(hasil, sebelum, baris, kursorLama, jendela);
        if (p != null && !p.samaIsinya(sebelum.get(p.username))) hasil.tersentuh.add(p.username);
        return hasil;
    }

    /** Logika per-baris aliran. Mengubah {@code hasil} dan {@code jendela}. */
    private static Pelanggan prosesBarisAliran(Perubahan hasil, Map<String, Pelanggan> sebelum,
                                               Map<String, String> baris, long kursorLama,
                                               JendelaBadai jendela) {
            // A removal row carries only .id, so the customer is looked up by session id, not by
            // name.
            boolean dibongkar = "true".equalsIgnoreCase(teks(baris.get(".dead")));
            String sesi = teks(baris.get(".id"));

            if (dibongkar) {
                Pelanggan p = cariLewatIdSesi(hasil.pelanggan, sesi);
                // An unknown session or a customer who is already offline changes nothing.
                if (p == null || !p.online) return null;
                // Example: start 700,000 and cursor 1,000,000 give a duration of 300,000 ms. An
                // unknown start, or one later than the cursor, gives -1.
                long durasi = p.mulaiSesi > 0 && p.mulaiSesi <= kursorLama
                        ? kursorLama - p.mulaiSesi : -1;
                p.online = false;
                p.sejak = kursorLama;
                p.sejakPasti = true;
                p.mulaiSesi = 0;
                p.idSesi = null;
                // Disabled customers are not added to the storm window.
                if (p.dinonaktifkan) return p;  // state berubah, tanpa kejadian

                // The window keeps the online count of its oldest drop, so the ratio is measured
                // against the count at the window start.
                jendela.catatTurun(kursorLama, hitungOnline(sebelum));
                // Read before mulaiBadai so that only the first drop crossing the threshold counts
                // as a new storm. Every qualifying drop extends the storm by BADAI_DURASI_MS.
                boolean sudahBadai = jendela.sedangBadai(kursorLama);
                boolean gelombang = badai(jendela.turunDalamJendela(), jendela.onlineAwalJendela());
                boolean mulaiBaru = gelombang && !sudahBadai;
                if (gelombang) jendela.mulaiBadai(kursorLama);

                Kejadian k = new Kejadian(p.username, false, kursorLama);
                k.ip = p.ip;
                k.mac = p.mac;
                k.durasiMs = durasi;
                if (gelombang || sudahBadai) {
                    k.sebab = Kejadian.SEBAB_ROUTER;
                    hasil.badai = true;
                    hasil.jumlahTurunBadai = jendela.turunDalamJendela();
                    if (mulaiBaru) hasil.badaiSejak = jendela.mulaiJendela();
                }
                hasil.kejadian.add(k);
                return p;
            }

            // login (entri hidup dengan id sesi)
            String nama = teks(baris.get("name"));
            if (nama.isEmpty()) return null;
            // A login for an unknown name creates the customer, first seen at the line time.
            Pelanggan p = ambilAtauBuat(hasil.pelanggan, nama, kursorLama);
            String sesiLama = p.idSesi;

            p.ip = teks(baris.get("address"));
            p.mac = teks(baris.get("caller-id"));
            p.idSesi = sesi;
            long up = PembacaLog.uptimeKeDetik(baris.get("uptime"));
            // If uptime is unknown, the session is assumed to start at the line time.
            long perkiraanMulai = up >= 0 ? kursorLama - up * 1000L : kursorLama;

            // IP, MAC and session id have already been overwritten. An empty session id never
            // resets the start.
            if (p.online) {
                // sudah online: cuma kalau id sesi berganti (reconnect cepat) perbarui mulai
                if (!sesi.isEmpty() && !Objects.equals(sesiLama, sesi)) {
                    p.mulaiSesi = perkiraanMulai;
                    p.sejak = perkiraanMulai;
                    p.sejakPasti = true;
                }
                return p;
            }
            p.online = true;
            p.mulaiSesi = perkiraanMulai;
            p.sejak = perkiraanMulai;
            p.sejakPasti = true;
            // The event uses the line time, not the estimated start.
            Kejadian k = new Kejadian(nama, true, kursorLama);
            k.ip = p.ip;
            k.mac = p.mac;
            hasil.kejadian.add(k);
            return p;
    }

    /** Terapkan daftar kejadian sesi dari server ke state pelanggan. */
    public static Perubahan dariServer(Map<String, Pelanggan> sebelum, List<DariServer> aliran,
                                       JendelaBadai jendela) {
        Perubahan out = new Perubahan();
        for (Map.Entry<String, Pelanggan> e : sebelum.entrySet()) {
            out.pelanggan.put(e.getKey(), e.getValue().salin());
        }
        // Counted once for the whole list, so every drop in this batch records the same base.
        int onlineAwal = hitungOnline(sebelum);
        for (DariServer s : aliran) {
            // Null entries and entries without a user are skipped.
            if (s == null || s.pengguna == null || s.pengguna.isEmpty()) continue;
            Pelanggan p = terapkanSatuDariServer(out, s, onlineAwal, jendela);
            if (p != null && !p.samaIsinya(sebelum.get(p.username))) out.tersentuh.add(p.username);
        }
        return out;
    }

    private static Pelanggan terapkanSatuDariServer(Perubahan hasil, DariServer s,
                                                    int onlineAwal, JendelaBadai jendela) {
        Pelanggan p = ambilAtauBuat(hasil.pelanggan, s.pengguna, s.waktu);
        if (s.naik) {
            String ip = teks(s.ip), mac = teks(s.mac);
            if (!ip.isEmpty()) p.ip = ip;
            if (!mac.isEmpty()) p.mac = mac;
            // An existing session only gets its IP or MAC refreshed; there is no event and the
            // start is unchanged.
            if (p.online) return p;
            p.online = true;
            p.mulaiSesi = s.waktu;
            p.sejak = s.waktu;
            p.sejakPasti = true;
            Kejadian k = new Kejadian(p.username, true, s.waktu);
            k.ip = p.ip;
            k.mac = p.mac;
            hasil.kejadian.add(k);
            return p;
        }
        // A drop for a customer who is already offline is ignored.
        if (!p.online) return null;
        long durasi = p.mulaiSesi > 0 && p.mulaiSesi <= s.waktu
                ? s.waktu - p.mulaiSesi : -1;
        p.online = false;
        p.sejak = s.waktu;
        p.sejakPasti = true;
        p.mulaiSesi = 0;
        p.idSesi = null;
        if (p.dinonaktifkan) return p;

        jendela.catatTurun(s.waktu, onlineAwal);
        boolean sudahBadai = jendela.sedangBadai(s.waktu);
        boolean gelombang = badai(jendela.turunDalamJendela(), jendela.onlineAwalJendela());
        boolean mulaiBaru = gelombang && !sudahBadai;
        if (gelombang) jendela.mulaiBadai(s.waktu);

        Kejadian k = new Kejadian(p.username, false, s.waktu);
        k.ip = p.ip;
        k.mac = p.mac;
        k.durasiMs = durasi;
        if (gelombang || sudahBadai) {
            k.sebab = Kejadian.SEBAB_ROUTER;
            hasil.badai = true;
            hasil.jumlahTurunBadai = jendela.turunDalamJendela();
            if (mulaiBaru) hasil.badaiSejak = jendela.mulaiJendela();
        }
        hasil.kejadian.add(k);
        return p;
    }

    /** Hasil penilaian badai atas backlog kejadian. */
    public static final class Backlog {
        public int jumlahTurun;
        public boolean badai;
        public int jumlahTurunBadai;
    }

    /**
     * Nilai ulang backlog kejadian secara berurutan waktu dan tandai turun yang termasuk
     * rentetan badai dengan sebab {@code "router"}.
     */
    public static Backlog nilaiBadaiBacklog(List<Kejadian> kejadianBacklog, int onlineAwal) {
        Backlog out = new Backlog();
        // Null or empty input gives all counts zero and no storm.
        if (kejadianBacklog == null || kejadianBacklog.isEmpty()) return out;
        List<Kejadian> urut = new ArrayList<>(kejadianBacklog);
        // Only the copied list is sorted, but the sebab of the original events is changed below.
        // The sort is stable, so events with equal times keep their input order.
        Collections.sort(urut, (a, b) -> Long.compare(a.waktu, b.waktu));
        // If no base is given, the number of distinct users in the backlog is used instead.
        int online = onlineAwal > 0 ? onlineAwal : jumlahPelangganBerbeda(urut);
        JendelaBadai jendela = new JendelaBadai();
        List<Rentetan> rentetan = new ArrayList<>();
        long turunTerakhir = 0;
        for (Kejadian k : urut) {
            if (k.naik) {
                online++;
                continue;
            }
            out.jumlahTurun++;
            // A gap of more than BADAI_JENDELA_MS starts a new run. Example: drops at 0, 15 s and
            // 30 s form one run, and a drop at 55 s starts another.
            if (rentetan.isEmpty() || k.waktu - turunTerakhir > BADAI_JENDELA_MS) {
                rentetan.add(new Rentetan());
            }
            Rentetan kini = rentetan.get(rentetan.size() - 1);
            kini.turun.add(k);
            turunTerakhir = k.waktu;
            // Recorded before the decrement, so the count still includes this customer.
            jendela.catatTurun(k.waktu, online);
            online = Math.max(0, online - 1);
            boolean sudahBadai = jendela.sedangBadai(k.waktu);
            boolean gelombang = badai(jendela.turunDalamJendela(), jendela.onlineAwalJendela());
            if (gelombang) jendela.mulaiBadai(k.waktu);
            // One qualifying drop marks its whole run, including the earlier drops that came
            // before the threshold was reached.
            if (gelombang || sudahBadai) kini.badai = true;
        }
        // seluruh turun dalam rentetan badai ditandai sebab router
        for (Rentetan r : rentetan) {
            if (!r.badai) continue;
            for (Kejadian k : r.turun) {
                // Drops already tagged "router" are not counted again, so badai is false if every
                // drop was already tagged.
                if (!Kejadian.SEBAB_ROUTER.equals(k.sebab)) {
                    k.sebab = Kejadian.SEBAB_ROUTER;
                    out.jumlahTurunBadai++;
                }
            }
        }
        out.badai = out.jumlahTurunBadai > 0;
        return out;
    }

    private static int jumlahPelangganBerbeda(List<Kejadian> kejadianBacklog) {
        Set<String> nama = new HashSet<>();
        for (Kejadian k : kejadianBacklog) if (k.username != null) nama.add(k.username);
        return nama.size();
    }

    /** Kelompok turun berurutan yang berjarak paling lama {@link #BADAI_JENDELA_MS}. */
    private static final class Rentetan {
        final List<Kejadian> turun = new ArrayList<>();
        boolean badai;
    }

    // ------------------------------------------------------------------
    // Jendela badai
    // ------------------------------------------------------------------

    /**
     * Ingatan jendela turun yang dipertahankan antar-panggilan. Turun yang lebih tua dari
     * {@link #BADAI_JENDELA_MS} terhadap turun terbaru dibuang.
     */
    public static final class JendelaBadai {
        /**
         * Entries hold [time, online at that time], oldest first; the count is stored as a long
         * and cast back.
         */
        private final List<long[]> turunTerakhir = new ArrayList<>();     // [waktuMs, onlineSaatItu]
        private long badaiSampai;

        private void catatTurun(long waktuMs, int onlineSaatItu) {
            turunTerakhir.add(new long[] {waktuMs, onlineSaatItu});
            // buang yang sudah lewat jendela
            while (!turunTerakhir.isEmpty() && waktuMs - turunTerakhir.get(0)[0] > BADAI_JENDELA_MS) {
                turunTerakhir.remove(0);
            }
        }

        private int turunDalamJendela() { return turunTerakhir.size(); }
        private int onlineAwalJendela() { return turunTerakhir.isEmpty() ? 0 : (int) turunTerakhir.get(0)[1]; }
        private long mulaiJendela() { return turunTerakhir.isEmpty() ? 0 : turunTerakhir.get(0)[0]; }

        /**
         * The storm ends exactly at badaiSampai; that moment is no longer part of it.
         */
        private boolean sedangBadai(long waktuMs) { return waktuMs < badaiSampai; }
        private void mulaiBadai(long waktuMs) { badaiSampai = waktuMs + BADAI_DURASI_MS; }
    }

    /**
     * Example: potretAt 1,000,000 and sejak 1,060,000 keep the change. A sejak of 1,200,000 is too
     * far ahead and gets overwritten. A sejak at or before potretAt is always overwritten.
     */
    private static boolean lebihBaruDariPotret(Pelanggan p, long potretAt) {
        // perubahan yang waktunya dalam (potretAt, potretAt + BATAS_BASI] dianggap baru, dipertahankan
        long selisih = p.sejak - potretAt;
        return selisih > 0 && selisih <= BATAS_BASI_MS;
    }

    private static int hitungOnline(Map<String, Pelanggan> m) {
        int n = 0;
        for (Pelanggan p : m.values()) if (p.online) n++;
        return n;
    }

    /** Predikat badai: cukup banyak turun dan cukup besar porsinya dari online awal. */
    private static boolean badai(int turun, int onlineAwal) {
        // With a base of 0 there is never a storm, which also avoids dividing by zero.
        return turun >= BADAI_MINIMAL && onlineAwal > 0 && turun / (double) onlineAwal >= BADAI_PERSEN;
    }

    /** Cari pelanggan lewat id sesi (logout hanya membawa .id). */
    private static Pelanggan cariLewatIdSesi(Map<String, Pelanggan> m, String idSesi) {
        if (idSesi == null || idSesi.isEmpty()) return null;
        // Linear scan; the first match in map order wins.
        for (Pelanggan p : m.values()) if (idSesi.equals(p.idSesi)) return p;
        return null;
    }

    /**
     * The given time becomes pertamaTerlihat only for newly created customers.
     */
    private static Pelanggan ambilAtauBuat(Map<String, Pelanggan> m, String nama, long potretAt) {
        Pelanggan p = m.get(nama);
        if (p == null) {
            p = new Pelanggan(nama);
            p.pertamaTerlihat = potretAt;
            m.put(nama, p);
        }
        return p;
    }

    /**
     * Null becomes empty and whitespace is trimmed, so blank values count as empty.
     */
    private static String teks(String s) { return s == null ? "" : s.trim(); }
}
