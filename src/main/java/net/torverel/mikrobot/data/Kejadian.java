package net.torverel.mikrobot.data;

/**
 * Satu kali pelanggan naik/turun.
 * sebab: "router" atau "sendiri".
 */
public final class Kejadian {
    public static final String SEBAB_SENDIRI = "sendiri";
    public static final String SEBAB_ROUTER = "router";

    public String username;
    public boolean naik;
    public long waktu;
    /**
     * Defaults to "sendiri", so a down event counts as a disruption unless sebab is set to
     * "router".
     */
    public String sebab = SEBAB_SENDIRI;
    /**
     * -1 marks an unknown duration.
     */
    public long durasiMs = -1;
    /** Waktu kejadian hanya perkiraan. */
    public boolean perkiraan;
    /** Identitas aktif, bila sempat dibaca; bisa null. */
    public String ip;

    public String mac;

    public Kejadian() {}

    public Kejadian(String username, boolean naik, long waktu) {
        this.username = username;
        this.naik = naik;
        this.waktu = waktu;
    }

    /** Hanya kejadian turun dengan sebab "sendiri" yang dihitung sebagai gangguan. */
    public boolean dihitungSebagaiGangguan() {
        return !naik && SEBAB_SENDIRI.equals(sebab);
    }
}
