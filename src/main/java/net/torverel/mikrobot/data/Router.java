package net.torverel.mikrobot.data;

public final class Router {
    public long id;
    public String nama;
    public String host;
    public int port;
    public String username;
    public String sandiTersandi; // sandi terenkripsi; jangan diproses sebagai sandi nyata
    public boolean tls;
    public boolean tanpaSertifikat;
    public String sidikJari;
    public String kursorLog;
    public boolean bootstrapSelesai;
    public boolean aktif = true;
    public long dibuat;

    /** Port efektif: pakai yang diisi, atau default 8728 (API) / 8729 (API-SSL). */
    public int portEfektif() {
        // Any value of 0 or below, including the unset default, falls back to the default. For
        // example, tls=true with port=0 gives 8729.
        if (port > 0) return port;
        return tls ? 8729 : 8728;
    }
}
