/*
 * Holds the state of one PPP subscriber: account data, whether they are online and since when, and
 * details of the active session. samaIsinya compares all 13 fields by value, and salin copies the
 * same 13 fields into a new object. A copy made with salin therefore always compares equal to its
 * source until one of them changes. Both methods must be extended together when a field is added,
 * or a change in that field goes unnoticed or is lost in copies.
 */
package net.torverel.mikrobot.data;

/**
 * Status ONLINE/OFFLINE pelanggan PPP.
 */
public final class Pelanggan {
    public String username;
    public String nama;
    public String profile;
    public boolean dariSecret;
    public boolean dinonaktifkan;
    public boolean online;
    public long sejak;          // epoch ms kapan status ini mulai berlaku
    public String ip;

    public String mac;

    /** `.id` sesi PPP aktif di router. */
    public String idSesi;
    /** Waktu mulai sesi aktif. */
    public long mulaiSesi;
    /** Apakah waktu mulai sesi diketahui pasti. */
    public boolean sejakPasti;
    /** Saat pertama kali sesi aktif ini terlihat. */
    public long pertamaTerlihat;

    public Pelanggan() {}

    public Pelanggan(String username) {
        this.username = username;
    }

    /** Membandingkan isi status, bukan identitas objek. */
    public boolean samaIsinya(Pelanggan lain) {
        // A null argument yields false; every field salin copies is checked here.
        return lain != null
                && samaTeks(username, lain.username)
                && samaTeks(nama, lain.nama)
                && samaTeks(profile, lain.profile)
                && dariSecret == lain.dariSecret
                && dinonaktifkan == lain.dinonaktifkan
                && online == lain.online
                && sejak == lain.sejak
                && samaTeks(ip, lain.ip)
                && samaTeks(mac, lain.mac)
                && samaTeks(idSesi, lain.idSesi)
                && mulaiSesi == lain.mulaiSesi
                && sejakPasti == lain.sejakPasti
                && pertamaTerlihat == lain.pertamaTerlihat;
    }

    private static boolean samaTeks(String kiri, String kanan) {
        // Null-safe equality: null matches only null, so an empty string and null count as
        // different.
        return kiri == null ? kanan == null : kiri.equals(kanan);
    }

    /**
     * Every field is a primitive or an immutable String, so copying the references gives a fully
     * independent object.
     */
    public Pelanggan salin() {
        Pelanggan hasil = new Pelanggan(username);
        hasil.nama = nama;
        hasil.profile = profile;
        hasil.dariSecret = dariSecret;
        hasil.dinonaktifkan = dinonaktifkan;
        hasil.online = online;
        hasil.sejak = sejak;
        hasil.ip = ip;
        hasil.mac = mac;
        hasil.pertamaTerlihat = pertamaTerlihat;
        hasil.idSesi = idSesi;
        hasil.mulaiSesi = mulaiSesi;
        hasil.sejakPasti = sejakPasti;
        return hasil;
    }
}
