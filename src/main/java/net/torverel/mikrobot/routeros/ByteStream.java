package net.torverel.mikrobot.routeros;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Pembaca byte berpenyangga untuk aliran masukan dari router.
 *
 * <p>Setiap panggilan {@link InputStream#read(byte[])} bisa mengembalikan
 * sebagian byte saja (bahkan 0), lalu byte dipakai berurutan melintasi batas
 * pesan.</p>
 */
public final class ByteStream {

    private final InputStream input;
    /**
     * Refills overwrite this one array. Bytes from position up to filled are the ones not yet
     * handed out.
     */
    private final byte[] buffer = new byte[8_192];

    private int position;
    private int filled;

    public ByteStream(InputStream input) {
        this.input = input;
    }

    /** Membaca satu byte, mengisi penyangga ulang bila habis. */
    public byte readByte() throws IOException {
        if (position >= filled) {
            refill();
        }
        return buffer[position++];
    }

    /**
     * Membaca tepat sejumlah {@code count} byte secara berurutan, menggabungkan
     * hasil dari beberapa penyangga kalau diperlukan.
     */
    public byte[] readBytes(int count) throws IOException {
        if (count < 0) {
            throw new IllegalArgumentException("Jumlah byte tidak boleh negatif: " + count);
        }
        // A count of 0 returns an empty array without touching the stream.
        byte[] result = new byte[count];
        int copied = 0;
        while (copied < count) {
            if (position >= filled) {
                refill();
            }
            // Takes what is buffered, up to what is still needed. A 10-byte request with 4 bytes
            // buffered copies 4, refills, then copies 6.
            int available = Math.min(count - copied, filled - position);
            System.arraycopy(buffer, position, result, copied, available);
            position += available;
            copied += available;
        }
        return result;
    }

    private void refill() throws IOException {
        int read;
        do {
            // A read that returns 0 bytes is retried, so refill only returns with at least one
            // byte or throws.
            read = input.read(buffer);
            filled = read;
        } while (read == 0);
        position = 0;
        if (read < 0) {
            // At end of stream position and filled are both 0, so the buffer counts as empty. A
            // later read tries the stream again rather than returning old bytes.
            filled = 0;
            throw new EOFException("Koneksi ke router tertutup di tengah pembacaan.");
        }
    }
}
