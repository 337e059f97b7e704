/*
 * Local SQLite store for routers, their subscribers (pelanggan), connection events (kejadian) and
 * per-day disconnect counts (rollup_harian), with every child row keyed by router id. The main
 * write path is terapkan, which applies one engine change set in a single transaction. It upserts
 * the touched subscriber rows, then inserts events and increments the rollup for counted ones,
 * then runs the storm correction, and finally moves the log cursor forward. Daily queries turn a
 * local "yyyy-MM-dd" into a millisecond range with rentangHari, while rollup keys come from
 * tanggalLokal. Both use the default time zone, so reads line up with writes only while that zone
 * is unchanged. pangkas trims only events, so rollup counts outlive the events behind them.
 */
package net.torverel.mikrobot.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.torverel.mikrobot.mesin.MesinKejadian;

/**
 * Penyimpanan riwayat lokal.
 */
public final class GudangSqlite extends SQLiteOpenHelper {

    private static final String NAMA_DB = "mikrobot.db";
    /**
     * Schema version; a change here needs a matching branch in onUpgrade and the same change in
     * onCreate.
     */
    private static final int VERSI = 4;

    public GudangSqlite(Context konteks) {
        super(konteks, NAMA_DB, null, VERSI);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate builds the version 4 schema directly, so it already contains every column and
        // index that the onUpgrade branches add; a new column must go in both places.
        db.execSQL("CREATE TABLE router ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "nama TEXT NOT NULL,"
                + "host TEXT NOT NULL,"
                + "port INTEGER NOT NULL,"
                + "tls INTEGER NOT NULL DEFAULT 1,"
                + "tanpa_sertifikat INTEGER NOT NULL DEFAULT 0,"
                + "username TEXT NOT NULL,"
                + "sandi TEXT,"
                + "sidik_jari TEXT,"
                + "aktif INTEGER NOT NULL DEFAULT 1,"
                + "bootstrap_selesai INTEGER NOT NULL DEFAULT 0,"
                + "kursor_log TEXT,"
                + "dibuat INTEGER NOT NULL)");

        // The composite primary key allows one row per username per router, which the
        // update-then-insert in simpanPelanggan relies on.
        db.execSQL("CREATE TABLE pelanggan ("
                + "router_id INTEGER NOT NULL,"
                + "username TEXT NOT NULL,"
                + "nama TEXT, profile TEXT,"
                + "dari_secret INTEGER NOT NULL DEFAULT 0,"
                + "dinonaktifkan INTEGER NOT NULL DEFAULT 0,"
                + "online INTEGER NOT NULL DEFAULT 0,"
                + "sejak INTEGER, ip TEXT, mac TEXT, id_sesi TEXT,"
                + "pertama_terlihat INTEGER NOT NULL,"
                + "mulai_sesi INTEGER NOT NULL DEFAULT 0,"
                + "sejak_pasti INTEGER NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (router_id, username))");

        db.execSQL("CREATE TABLE kejadian ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "router_id INTEGER NOT NULL,"
                + "username TEXT NOT NULL,"
                + "naik INTEGER NOT NULL,"
                + "waktu INTEGER NOT NULL,"
                + "ip TEXT, mac TEXT,"
                + "sebab TEXT NOT NULL,"
                + "perkiraan INTEGER NOT NULL DEFAULT 0,"
                + "durasi INTEGER)");
        // Serves router-scoped reads ordered or ranged by waktu, such as kejadianTerbaru.
        db.execSQL("CREATE INDEX idx_kejadian_router_waktu ON kejadian(router_id, waktu)");
        buatIndeksKejadianPelanggan(db);

        // One counter row per router, local day string and username; rows are created at 0 by
        // tambahRollup and removed once koreksiBadai brings them to zero.
        db.execSQL("CREATE TABLE rollup_harian ("
                + "router_id INTEGER NOT NULL,"
                + "tanggal TEXT NOT NULL,"
                + "username TEXT NOT NULL,"
                + "jumlah_putus INTEGER NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (router_id, tanggal, username))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int lama, int baru) {
        // Upgrade steps are cumulative and run in order, each bringing the schema up one version;
        // for example, lama=1 runs all three blocks, and lama=3 runs only the last.
        if (lama < 2) {
            db.execSQL("ALTER TABLE kejadian ADD COLUMN perkiraan INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE kejadian ADD COLUMN durasi INTEGER");
            db.execSQL("ALTER TABLE pelanggan ADD COLUMN mulai_sesi INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE pelanggan ADD COLUMN sejak_pasti INTEGER NOT NULL DEFAULT 0");
        }
        if (lama < 3) {
            // Uses IF NOT EXISTS, so running this on a database that already has the index does
            // nothing.
            buatIndeksKejadianPelanggan(db);
        }
        if (lama < 4) {
            // Existing routers get 0 here, the same value simpanRouter writes whenever TLS is off.
            db.execSQL("ALTER TABLE router ADD COLUMN tanpa_sertifikat INTEGER NOT NULL DEFAULT 0");
        }
    }

    // Indeks untuk kueri riwayat per pelanggan.
    private static void buatIndeksKejadianPelanggan(SQLiteDatabase db) {
        // Matches the filters and ordering in peringkatHarian's subquery and in putusHarian:
        // router, then username, then a time range.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_kejadian_pelanggan"
                + " ON kejadian(router_id, username, waktu)");
    }

    /** Muat peta pelanggan satu router, diurutkan menurut username. */
    public Map<String, Pelanggan> pelanggan(long routerId) {
        // LinkedHashMap keeps the username order from the ORDER BY clause, so iteration follows
        // the sorted order.
        Map<String, Pelanggan> hasil = new LinkedHashMap<>();
        try (Cursor kursor = getReadableDatabase().query("pelanggan", null,
                "router_id=?", new String[]{String.valueOf(routerId)}, null, null, "username")) {
            while (kursor.moveToNext()) {
                Pelanggan p = new Pelanggan(kursor.getString(kursor.getColumnIndexOrThrow("username")));
                p.nama = kursor.getString(kursor.getColumnIndexOrThrow("nama"));
                p.profile = kursor.getString(kursor.getColumnIndexOrThrow("profile"));
                p.dariSecret = kursor.getInt(kursor.getColumnIndexOrThrow("dari_secret")) == 1;
                p.dinonaktifkan = kursor.getInt(kursor.getColumnIndexOrThrow("dinonaktifkan")) == 1;
                p.online = kursor.getInt(kursor.getColumnIndexOrThrow("online")) == 1;
                p.sejak = kursor.getLong(kursor.getColumnIndexOrThrow("sejak"));
                p.ip = kursor.getString(kursor.getColumnIndexOrThrow("ip"));
                p.mac = kursor.getString(kursor.getColumnIndexOrThrow("mac"));
                p.idSesi = kursor.getString(kursor.getColumnIndexOrThrow("id_sesi"));
                p.pertamaTerlihat = kursor.getLong(kursor.getColumnIndexOrThrow("pertama_terlihat"));
                p.mulaiSesi = kursor.getLong(kursor.getColumnIndexOrThrow("mulai_sesi"));
                p.sejakPasti = kursor.getInt(kursor.getColumnIndexOrThrow("sejak_pasti")) == 1;
                // Usernames are unique per router by the primary key, so put never overwrites an
                // earlier row here.
                hasil.put(p.username, p);
            }
        }
        return hasil;
    }

    /**
     * Terapkan satu perubahan dalam satu transaksi, termasuk pelanggan, kejadian,
     * koreksi badai, dan kursor log.
     */
    public void terapkan(long routerId, MesinKejadian.Perubahan perubahan) {
        // If any step throws, endTransaction runs without setTransactionSuccessful and every write
        // below is rolled back together, so event rows, rollup counts and the cursor never
        // disagree.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Hanya baris yang disentuh yang ditulis ulang.
            for (String user : perubahan.tersentuh) {
                // A touched username with no entry in the map is skipped; its row is neither
                // rewritten nor deleted.
                Pelanggan p = perubahan.pelanggan.get(user);
                if (p != null) {
                    simpanPelanggan(db, routerId, p);
                }
            }

            for (Kejadian k : perubahan.kejadian) {
                ContentValues nilai = new ContentValues();
                nilai.put("router_id", routerId);
                nilai.put("username", k.username);
                nilai.put("naik", k.naik ? 1 : 0);
                nilai.put("waktu", k.waktu);
                nilai.put("ip", k.ip);
                nilai.put("mac", k.mac);
                nilai.put("sebab", k.sebab);
                nilai.put("perkiraan", k.perkiraan ? 1 : 0);
                // Durasi hanya ditulis bila diketahui.
                if (k.durasiMs >= 0) {
                    nilai.put("durasi", k.durasiMs);
                }
                db.insert("kejadian", null, nilai);

                // The rollup is keyed by the event's own local date, not the time of writing; an
                // event at 23:59 local time counts toward that day even if it is stored after
                // midnight.
                if (k.dihitungSebagaiGangguan()) {
                    tambahRollup(db, routerId, tanggalLokal(k.waktu), k.username);
                }
            }

            // This must come after the inserts above, so self-caused disconnects in this same
            // change set with waktu at or after badaiSejak are also reclassified, and their
            // just-added rollup increments are taken back.
            if (perubahan.badaiSejak > 0) {
                koreksiBadai(db, routerId, perubahan.badaiSejak);
            }

            // A value of 0 or below means the change set carries no cursor, and the stored one is
            // left alone.
            if (perubahan.kursorLog > 0) {
                majukanKursorLog(db, routerId, perubahan.kursorLog);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void simpanPelanggan(SQLiteDatabase db, long routerId, Pelanggan p) {
        ContentValues nilai = new ContentValues();
        nilai.put("router_id", routerId);
        nilai.put("username", p.username);
        nilai.put("nama", p.nama);
        nilai.put("profile", p.profile);
        nilai.put("dari_secret", p.dariSecret ? 1 : 0);
        nilai.put("dinonaktifkan", p.dinonaktifkan ? 1 : 0);
        nilai.put("online", p.online ? 1 : 0);
        nilai.put("sejak", p.sejak);
        nilai.put("ip", p.ip);
        nilai.put("mac", p.mac);
        nilai.put("id_sesi", p.idSesi);
        nilai.put("pertama_terlihat", p.pertamaTerlihat);
        nilai.put("mulai_sesi", p.mulaiSesi);
        nilai.put("sejak_pasti", p.sejakPasti ? 1 : 0);
        // Update comes first so an existing row keeps its identity. Only when zero rows match is a
        // new row inserted; CONFLICT_REPLACE makes that insert overwrite rather than fail if a row
        // with the key appears anyway.
        if (db.update("pelanggan", nilai, "router_id=? AND username=?",
                new String[]{String.valueOf(routerId), p.username}) == 0) {
            db.insertWithOnConflict("pelanggan", null, nilai, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private static void majukanKursorLog(SQLiteDatabase db, long routerId, long nilai) {
        // Kursor hanya boleh bergerak maju.
        db.execSQL("UPDATE router SET kursor_log=?"
                        + " WHERE id=? AND (kursor_log IS NULL"
                        + " OR CAST(kursor_log AS INTEGER) < ?)",
                new Object[]{String.valueOf(nilai), routerId, nilai});
    }

    // Tambah satu putus ke rollup harian pelanggan.
    private static void tambahRollup(SQLiteDatabase db, long routerId, String tanggal,
                                     String username) {
        // Insert-or-ignore creates the row at 0 only when it is missing, then the update adds one.
        // The first disconnect of a day yields 1 and the second yields 2, without overwriting an
        // existing count.
        db.execSQL("INSERT OR IGNORE INTO rollup_harian"
                        + " (router_id, tanggal, username, jumlah_putus) VALUES (?,?,?,0)",
                new Object[]{routerId, tanggal, username});
        db.execSQL("UPDATE rollup_harian SET jumlah_putus = jumlah_putus + 1"
                        + " WHERE router_id=? AND tanggal=? AND username=?",
                new Object[]{routerId, tanggal, username});
    }

    /**
     * Ubah putus bersebab "sendiri" sejak awal badai menjadi bersebab "router",
     * lalu kurangi rollup harian yang sudah menghitungnya.
     */
    private static void koreksiBadai(SQLiteDatabase db, long routerId, long badaiSejak) {
        // Username and local date are collected before the UPDATE below, because afterwards the
        // sebab filter would no longer match these rows.
        List<String[]> tersentuh = new ArrayList<>(); // {username, "yyyy-MM-dd"}
        try (Cursor k = db.rawQuery("SELECT username, waktu FROM kejadian"
                        + " WHERE router_id=? AND naik=0 AND sebab=? AND waktu>=?",
                new String[]{String.valueOf(routerId), Kejadian.SEBAB_SENDIRI,
                        String.valueOf(badaiSejak)})) {
            while (k.moveToNext()) {
                tersentuh.add(new String[]{k.getString(0), tanggalLokal(k.getLong(1))});
            }
        }
        // With no matching events there is nothing to decrement, and the delete of empty rollup
        // rows is skipped as well.
        if (tersentuh.isEmpty()) {
            return;
        }

        // Uses the same WHERE clause as the query above, so inside this transaction exactly the
        // collected rows are reclassified.
        db.execSQL("UPDATE kejadian SET sebab=? WHERE router_id=? AND naik=0"
                        + " AND sebab=? AND waktu>=?",
                new Object[]{Kejadian.SEBAB_ROUTER, routerId, Kejadian.SEBAB_SENDIRI, badaiSejak});

        // One decrement per collected event; a user with three matching disconnects on a day loses
        // three. The jumlah_putus > 0 guard keeps counts from going below zero.
        for (String[] hari : tersentuh) {
            // Mundurkan jumlah putus yang sudah tercatat di rollup.
            db.execSQL("UPDATE rollup_harian SET jumlah_putus = jumlah_putus - 1"
                            + " WHERE router_id=? AND tanggal=? AND username=? AND jumlah_putus > 0",
                    new Object[]{routerId, hari[1], hari[0]});
        }
        // Hapus baris rollup yang jumlahnya habis.
        db.execSQL("DELETE FROM rollup_harian WHERE router_id=? AND jumlah_putus <= 0",
                new Object[]{routerId});
    }

    /** Tulis daftar kejadian dan rollup-nya dalam satu transaksi. */
    public void tulisKejadian(long routerId, List<Kejadian> daftar) {
        // An empty list returns before a writable database is opened or a transaction started.
        if (daftar.isEmpty()) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Uses the same column mapping and rollup rule as the event loop in terapkan; the two
            // must be kept in step.
            for (Kejadian k : daftar) {
                ContentValues nilai = new ContentValues();
                nilai.put("router_id", routerId);
                nilai.put("username", k.username);
                nilai.put("naik", k.naik ? 1 : 0);
                nilai.put("waktu", k.waktu);
                nilai.put("ip", k.ip);
                nilai.put("mac", k.mac);
                nilai.put("sebab", k.sebab);
                nilai.put("perkiraan", k.perkiraan ? 1 : 0);
                if (k.durasiMs >= 0) {
                    nilai.put("durasi", k.durasiMs);
                }
                db.insert("kejadian", null, nilai);
                if (k.dihitungSebagaiGangguan()) {
                    tambahRollup(db, routerId, tanggalLokal(k.waktu), k.username);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Simpan kursor log; hanya maju, nilai bukan angka diabaikan. */
    public void simpanKursorLog(long routerId, String kursorLog) {
        long n;
        try {
            // A non-numeric or null string makes parseLong throw NumberFormatException, so the
            // call returns with the stored cursor unchanged.
            n = Long.parseLong(kursorLog);
        } catch (NumberFormatException jelek) {
            return;
        }
        // Runs outside a transaction, and the forward-only rule in majukanKursorLog still applies.
        majukanKursorLog(getWritableDatabase(), routerId, n);
    }

    /** "yyyy-MM-dd" untuk epoch milidetik di zona waktu bawaan. */
    public static String tanggalLokal(long epochMs) {
        // Calendar months are zero-based, hence the + 1 below; month index 0 becomes "01".
        Calendar kal = Calendar.getInstance(TimeZone.getDefault());
        kal.setTimeInMillis(epochMs);
        // Locale.ROOT keeps ASCII digits, so the result matches stored rollup keys and the pattern
        // checked in rentangHari.
        return String.format(Locale.ROOT, "%04d-%02d-%02d",
                kal.get(Calendar.YEAR), kal.get(Calendar.MONTH) + 1,
                kal.get(Calendar.DAY_OF_MONTH));
    }

    // --- CRUD router --------------------------------

    public long simpanRouter(Router r) {
        // Saves or creates a router and returns its row id. insert returns -1 if the row could not
        // be written.
        ContentValues nilai = new ContentValues();
        nilai.put("nama", r.nama);
        nilai.put("host", r.host);
        nilai.put("port", r.portEfektif());
        nilai.put("tls", r.tls ? 1 : 0);
        // tanpa_sertifikat is forced to 0 whenever TLS is off, mirroring the rule in bacaRouter.
        nilai.put("tanpa_sertifikat", r.tls && r.tanpaSertifikat ? 1 : 0);
        nilai.put("username", r.username);
        nilai.put("sandi", r.sandiTersandi);
        nilai.put("sidik_jari", r.sidikJari);
        nilai.put("aktif", r.aktif ? 1 : 0);
        // An id above 0 means the router should already exist; update returns the number of rows
        // changed.
        if (r.id > 0) {
            int berubah = getWritableDatabase().update("router", nilai, "id=?",
                    new String[]{String.valueOf(r.id)});
            if (berubah > 0) {
                return r.id;
            }
            // Baris belum ada: sisipkan dengan ID yang sama.
            nilai.put("id", r.id);
        }
        // bootstrap_selesai, kursor_log and dibuat are written only on insert. The update path
        // above leaves them as stored, so they change through tandaiBootstrapSelesai,
        // simpanKursorLog and terapkan instead.
        nilai.put("bootstrap_selesai", r.bootstrapSelesai ? 1 : 0);
        nilai.put("kursor_log", r.kursorLog);
        // A dibuat of 0 or less is replaced by the current time.
        nilai.put("dibuat", r.dibuat > 0 ? r.dibuat : System.currentTimeMillis());
        return getWritableDatabase().insert("router", null, nilai);
    }

    public List<Router> daftarRouter() {
        List<Router> hasil = new ArrayList<>();
        try (Cursor kursor = getReadableDatabase()
                .query("router", null, null, null, null, null, "nama")) {
            while (kursor.moveToNext()) {
                hasil.add(bacaRouter(kursor));
            }
        }
        return hasil;
    }

    public void aturAktif(long routerId, boolean aktif) {
        ContentValues nilai = new ContentValues();
        nilai.put("aktif", aktif ? 1 : 0);
        // An unknown id updates no rows and is silently ignored.
        getWritableDatabase().update("router", nilai, "id=?",
                new String[]{String.valueOf(routerId)});
    }

    public boolean adaRouterAktif() {
        try (Cursor c = getReadableDatabase()
                .rawQuery("SELECT 1 FROM router WHERE aktif=1 LIMIT 1", null)) {
            // Returns true when at least one router has aktif=1.
            return c.moveToFirst();
        }
    }

    public Router router(long routerId) {
        try (Cursor kursor = getReadableDatabase().query("router", null,
                "id=?", new String[]{String.valueOf(routerId)}, null, null, null)) {
            // Returns null when no router has this id.
            return kursor.moveToFirst() ? bacaRouter(kursor) : null;
        }
    }

    /**
     * Columns are looked up by name, so this works with any query that selects all router columns.
     */
    private static Router bacaRouter(Cursor kursor) {
        Router r = new Router();
        r.id = kursor.getLong(kursor.getColumnIndexOrThrow("id"));
        r.nama = kursor.getString(kursor.getColumnIndexOrThrow("nama"));
        r.host = kursor.getString(kursor.getColumnIndexOrThrow("host"));
        // Holds the port as stored, which is the value portEfektif gave at save time.
        r.port = kursor.getInt(kursor.getColumnIndexOrThrow("port"));
        r.tls = kursor.getInt(kursor.getColumnIndexOrThrow("tls")) == 1;
        // tanpa_sertifikat hanya berlaku bila TLS aktif.
        r.tanpaSertifikat = r.tls
                && kursor.getInt(kursor.getColumnIndexOrThrow("tanpa_sertifikat")) == 1;
        r.username = kursor.getString(kursor.getColumnIndexOrThrow("username"));
        r.sandiTersandi = kursor.getString(kursor.getColumnIndexOrThrow("sandi"));
        r.sidikJari = kursor.getString(kursor.getColumnIndexOrThrow("sidik_jari"));
        r.aktif = kursor.getInt(kursor.getColumnIndexOrThrow("aktif")) == 1;
        r.bootstrapSelesai = kursor.getInt(kursor.getColumnIndexOrThrow("bootstrap_selesai")) == 1;
        r.kursorLog = kursor.getString(kursor.getColumnIndexOrThrow("kursor_log"));
        r.dibuat = kursor.getLong(kursor.getColumnIndexOrThrow("dibuat"));
        return r;
    }

    /** Hapus router beserta kejadian, rollup, dan pelanggannya. */
    public void hapusRouter(long routerId) {
        SQLiteDatabase db = getWritableDatabase();
        // Child tables are cleared before the router row, all in one transaction, so a failure
        // leaves no partly deleted router.
        db.beginTransaction();
        try {
            String[] a = {String.valueOf(routerId)};
            db.delete("kejadian", "router_id=?", a);
            db.delete("rollup_harian", "router_id=?", a);
            db.delete("pelanggan", "router_id=?", a);
            db.delete("router", "id=?", a);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Tandai pengisian awal selesai. */
    public void tandaiBootstrapSelesai(long routerId) {
        ContentValues nilai = new ContentValues();
        nilai.put("bootstrap_selesai", 1);
        getWritableDatabase().update("router", nilai, "id=?",
                new String[]{String.valueOf(routerId)});
    }

    /** Pindahkan router dari mode tanpa sertifikat ke sidik jari yang diberikan. */
    public void naikkanKeSertifikat(long routerId, String sidikJari) {
        ContentValues nilai = new ContentValues();
        nilai.put("tanpa_sertifikat", 0);
        nilai.put("sidik_jari", sidikJari);
        // Hanya berlaku untuk router dengan TLS.
        getWritableDatabase().update("router", nilai, "id=? AND tls=1",
                new String[]{String.valueOf(routerId)});
    }

    /** Simpan sidik jari sertifikat router. */
    public void simpanSidikJari(long routerId, String sidikJari) {
        ContentValues nilai = new ContentValues();
        nilai.put("sidik_jari", sidikJari);
        // Leaves tanpa_sertifikat untouched, unlike naikkanKeSertifikat.
        getWritableDatabase().update("router", nilai, "id=?",
                new String[]{String.valueOf(routerId)});
    }

    // --- kueri ----------------------

    /** Hitung {online, offline dari secret yang tidak dinonaktifkan, total, dari secret}. */
    public int[] hitungStatus(long routerId) {
        // GROUP BY returns one row per distinct combination of the three flags, and each group's
        // COUNT is added to the matching totals.
        int online = 0, offlineAktif = 0, total = 0, dariSecret = 0;
        try (Cursor k = getReadableDatabase().rawQuery("SELECT online, dari_secret, dinonaktifkan,"
                        + " COUNT(*) FROM pelanggan WHERE router_id=?"
                        + " GROUP BY online, dari_secret, dinonaktifkan",
                new String[]{String.valueOf(routerId)})) {
            while (k.moveToNext()) {
                int n = k.getInt(3);
                boolean on = k.getInt(0) == 1;
                boolean secret = k.getInt(1) == 1;
                total += n;
                // Online rows count as online whatever their other flags; offlineAktif takes only
                // offline rows that come from a secret and are not disabled. For example, a group
                // (0,1,0) with count 5 adds 5 to offlineAktif, total and dariSecret.
                if (on) {
                    online += n;
                } else if (secret && k.getInt(2) == 0) {
                    offlineAktif += n;
                }
                if (secret) {
                    dariSecret += n;
                }
            }
        }
        return new int[]{online, offlineAktif, total, dariSecret};
    }

    /** Literal-kan karakter khusus LIKE. */
    static String escapeLike(String s) {
        // Backslashes are escaped first; otherwise the backslashes added for % and _ would be
        // doubled. For example, "a_b%" becomes "a\_b\%".
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /** Cari pelanggan menurut username/nama dan status online, dibatasi jumlahnya. */
    public List<Map<String, Object>> cariPelanggan(long routerId, String q, String status, int batas) {
        StringBuilder sql = new StringBuilder("SELECT username, nama, profile, dari_secret,"
                + " dinonaktifkan, online, sejak, ip, mac, mulai_sesi, sejak_pasti"
                + " FROM pelanggan WHERE router_id=?");
        List<String> arg = new ArrayList<>();
        arg.add(String.valueOf(routerId));
        // A null or blank query adds no name filter; the trimmed text is matched anywhere in
        // username or nama.
        if (q != null && !q.trim().isEmpty()) {
            sql.append(" AND (username LIKE ? ESCAPE '\\' OR nama LIKE ? ESCAPE '\\')");
            String pola = "%" + escapeLike(q.trim()) + "%";
            arg.add(pola);
            arg.add(pola);
        }
        // Any other status, including null, applies no online filter.
        if ("online".equals(status)) {
            sql.append(" AND online=1");
        } else if ("offline".equals(status)) {
            sql.append(" AND online=0");
        }
        // batas is appended as an int literal rather than bound. Offline rows sort first, then by
        // oldest sejak, then by username.
        sql.append(" ORDER BY online ASC, sejak ASC, username ASC LIMIT ").append(batas);

        List<Map<String, Object>> hasil = new ArrayList<>();
        try (Cursor k = getReadableDatabase().rawQuery(sql.toString(),
                arg.toArray(new String[0]))) {
            while (k.moveToNext()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("username", k.getString(0));
                m.put("nama", k.getString(1));
                m.put("profile", k.getString(2));
                m.put("dari_secret", k.getInt(3) == 1);
                m.put("dinonaktifkan", k.getInt(4) == 1);
                m.put("online", k.getInt(5) == 1);
                m.put("sejak", k.getLong(6));
                m.put("ip", k.getString(7));
                m.put("mac", k.getString(8));
                m.put("mulai_sesi", k.getLong(9));
                m.put("sejak_pasti", k.getInt(10) == 1);
                hasil.add(m);
            }
        }
        return hasil;
    }

    /**
     * Rentang ms [awal, akhir) untuk satu hari lokal ("yyyy-MM-dd").
     */
    public static long[] rentangHari(String tanggal) {
        // Only the shape is checked. Calendar is lenient by default, so an out-of-range day or
        // month rolls over; for example, day 32 lands in the next month.
        if (tanggal == null || !tanggal.matches("\\d{4}-\\d{2}-\\d{2}")) {
            throw new IllegalArgumentException("Tanggal tidak sah: " + tanggal);
        }
        Calendar k = Calendar.getInstance(TimeZone.getDefault());
        // clear() zeroes every field, including milliseconds, so awal falls exactly on local
        // midnight.
        k.clear();
        k.set(Integer.parseInt(tanggal.substring(0, 4)),
                Integer.parseInt(tanggal.substring(5, 7)) - 1,
                Integer.parseInt(tanggal.substring(8, 10)), 0, 0, 0);
        long awal = k.getTimeInMillis();
        // Adding a calendar day rather than 86,400,000 ms gives the correct end on days that are
        // 23 or 25 hours long at a daylight-saving change.
        k.add(Calendar.DAY_OF_MONTH, 1);
        return new long[]{awal, k.getTimeInMillis()};
    }

    /**
     * Peringkat putus satu hari, dengan nama dan status pelanggan.
     * Kunci: username, jumlah_putus, nama, profile, online (hanya bila pelanggan
     * ditemukan), terakhir (waktu putus terakhir pada hari itu, bila ada).
     */
    public List<Map<String, Object>> peringkatHarian(long routerId, String tanggal, int batas) {
        // A malformed date throws IllegalArgumentException before any query runs.
        long[] rentang = rentangHari(tanggal);
        List<Map<String, Object>> hasil = new ArrayList<>();
        // Bind order follows the placeholders: the range bounds and the cause for the subquery,
        // then router and date for the outer query, then the limit.
        try (Cursor k = getReadableDatabase().rawQuery(
                "SELECT r.username, r.jumlah_putus, p.nama, p.profile, p.online,"
                        // Subkueri skalar agar baris peringkat tidak berganda.
                        + " (SELECT MAX(k.waktu) FROM kejadian k WHERE k.router_id = r.router_id"
                        + " AND k.username = r.username AND k.waktu >= ? AND k.waktu < ?"
                        + " AND k.naik = 0 AND k.sebab = ?) AS terakhir"
                        + " FROM rollup_harian r"
                        + " LEFT JOIN pelanggan p ON p.router_id = r.router_id"
                        + " AND p.username = r.username"
                        + " WHERE r.router_id=? AND r.tanggal=?"
                        // "terakhir" menjadi pembeda bila jumlah putus sama.
                        + " ORDER BY r.jumlah_putus DESC, terakhir DESC, r.username LIMIT ?",
                new String[]{String.valueOf(rentang[0]), String.valueOf(rentang[1]),
                        Kejadian.SEBAB_SENDIRI,
                        String.valueOf(routerId), tanggal, String.valueOf(batas)})) {
            while (k.moveToNext()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("username", k.getString(0));
                m.put("jumlah_putus", k.getInt(1));
                m.put("nama", k.getString(2));
                m.put("profile", k.getString(3));
                // The LEFT JOIN yields NULLs when no subscriber row exists; nama and profile are
                // then null and online is left out.
                if (!k.isNull(4)) {
                    m.put("online", k.getInt(4) == 1);
                }
                // terakhir is absent when the day holds no down event with this cause for the
                // user.
                if (!k.isNull(5)) {
                    m.put("terakhir", k.getLong(5));
                }
                hasil.add(m);
            }
        }
        return hasil;
    }

    /** Detail satu hari untuk satu pelanggan, terbaru dulu. */
    public List<Map<String, Object>> putusHarian(long routerId, String username, String tanggal) {
        // Lists only down events with the self cause inside the local day; ties on waktu are
        // ordered by id.
        long[] rentang = rentangHari(tanggal);
        List<Map<String, Object>> hasil = new ArrayList<>();
        try (Cursor k = getReadableDatabase().rawQuery("SELECT id, waktu, durasi, ip, mac,"
                        + " perkiraan FROM kejadian WHERE router_id=? AND username=?"
                        + " AND waktu >= ? AND waktu < ? AND naik = 0 AND sebab = ?"
                        + " ORDER BY waktu DESC, id DESC",
                new String[]{String.valueOf(routerId), username, String.valueOf(rentang[0]),
                        String.valueOf(rentang[1]), Kejadian.SEBAB_SENDIRI})) {
            while (k.moveToNext()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", k.getLong(0));
                m.put("waktu", k.getLong(1));
                if (!k.isNull(2)) {
                    m.put("durasi", k.getLong(2));
                }
                m.put("ip", k.getString(3));
                m.put("mac", k.getString(4));
                m.put("perkiraan", k.getInt(5) == 1);
                hasil.add(m);
            }
        }
        return hasil;
    }

    /** Kejadian terbaru, digabung dengan pelanggan untuk memberi nama (nama + profile bisa null). */
    public List<Map<String, Object>> kejadianTerbaru(long routerId, int batas) {
        List<Map<String, Object>> hasil = new ArrayList<>();
        // Covers both up and down events of every cause; ties on waktu are broken by the newest
        // id.
        try (Cursor k = getReadableDatabase().rawQuery("SELECT k.id, k.username, k.naik, k.waktu,"
                        + " k.ip, k.mac, k.sebab, k.perkiraan, k.durasi, p.nama, p.profile"
                        + " FROM kejadian k LEFT JOIN pelanggan p ON p.router_id = k.router_id"
                        + " AND p.username = k.username WHERE k.router_id=?"
                        + " ORDER BY k.waktu DESC, k.id DESC LIMIT ?",
                new String[]{String.valueOf(routerId), String.valueOf(batas)})) {
            while (k.moveToNext()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", k.getLong(0));
                m.put("username", k.getString(1));
                m.put("naik", k.getInt(2) == 1);
                m.put("waktu", k.getLong(3));
                m.put("ip", k.getString(4));
                m.put("mac", k.getString(5));
                m.put("sebab", k.getString(6));
                m.put("perkiraan", k.getInt(7) == 1);
                if (!k.isNull(8)) {
                    m.put("durasi", k.getLong(8));
                }
                m.put("nama", k.getString(9));
                m.put("profile", k.getString(10));
                hasil.add(m);
            }
        }
        return hasil;
    }

    /** Pangkas riwayat di luar retensi; kembalikan jumlah baris yang dihapus. */
    public int pangkas(int hariSimpan, long sekarang) {
        // The L suffix makes the multiplication long; 30 days gives 2,592,000,000 ms. Events older
        // than that are deleted for every router, while rollup_harian is left unchanged.
        long batas = sekarang - hariSimpan * 86_400_000L;
        return getWritableDatabase().delete("kejadian", "waktu < ?",
                new String[]{String.valueOf(batas)});
    }
}
