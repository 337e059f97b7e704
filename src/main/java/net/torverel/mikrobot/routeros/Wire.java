package net.torverel.mikrobot.routeros;

import java.io.IOException;

/**
 * Kerangka kawat RouterOS API: pengodean panjang kata.
 *
 * <p>Setiap kata didahului panjangnya. Bit-bit awal pada byte pertama
 * menandai berapa byte lanjutan yang memuat sisa panjang.</p>
 */
public final class Wire {

    private Wire() {
        // utilitas murni
    }

    /** Mengodekan awalan panjang sebuah kata ke bentuk panjang kata RouterOS. */
    public static byte[] encodeLength(int length) {
        if (length < 0) {
            throw new IllegalArgumentException("Panjang kata tidak boleh negatif: " + length);
        }
        // Each range stops where its prefix bits would begin. One byte covers up to 127, two up to
        // 16,383, three up to 2,097,151 and four up to 268,435,455. Larger lengths take 0xF0 plus
        // four full bytes.
        if (length < 0x80) {
            return new byte[]{(byte) length};
        }
        if (length < 0x4000) {
            // 300 (0x12C) becomes 0x81 0x2C, and 128 becomes 0x80 0x80.
            int masked = length | 0x8000;
            return new byte[]{(byte) (masked >>> 8), (byte) masked};
        }
        if (length < 0x0020_0000) {
            int masked = length | 0x00C0_0000;
            return new byte[]{(byte) (masked >>> 16), (byte) (masked >>> 8), (byte) masked};
        }
        if (length < 0x1000_0000) {
            // As an int this mask is negative, but only its four bytes are emitted.
            int masked = length | 0xE000_0000;
            return new byte[]{(byte) (masked >>> 24), (byte) (masked >>> 16),
                    (byte) (masked >>> 8), (byte) masked};
        }
        return new byte[]{(byte) 0xF0, (byte) (length >>> 24), (byte) (length >>> 16),
                (byte) (length >>> 8), (byte) length};
    }

    /**
     * Membaca panjang kata dari koneksi. Dikembalikan sebagai {@code long}
     * karena panjang 4 byte penuh bisa melebihi batas {@code int}.
     */
    public static long decodeLength(ByteStream input) throws IOException {
        // Masked to 0–255 so a byte such as 0x81 is not sign-extended to a negative value.
        int first = input.readByte() & 0xFF;

        if ((first & 0x80) == 0x00) {
            return first;
        }
        if ((first & 0xC0) == 0x80) {
            int second = input.readByte() & 0xFF;
            // Stays an int because the result is at most 0x3FFF.
            return ((first & 0x3F) << 8) + second;
        }
        if ((first & 0xE0) == 0xC0) {
            byte[] next = input.readBytes(2);
            // Widening to long before shifting keeps all later shifts in long arithmetic.
            long length = ((long) (first & 0x1F) << 8) + (next[0] & 0xFF);
            return (length << 8) + (next[1] & 0xFF);
        }
        if ((first & 0xF0) == 0xE0) {
            byte[] next = input.readBytes(3);
            long length = ((long) (first & 0x0F) << 8) + (next[0] & 0xFF);
            length = (length << 8) + (next[1] & 0xFF);
            return (length << 8) + (next[2] & 0xFF);
        }
        // byte pertama 0xF0 ke atas: panjang 4 byte penuh
        byte[] next = input.readBytes(4);
        // The low four bits of the first byte are ignored. The four following bytes are the whole
        // length, up to 0xFFFFFFFF, which exceeds int.
        long length = ((long) (next[0] & 0xFF) << 8) + (next[1] & 0xFF);
        length = (length << 8) + (next[2] & 0xFF);
        return (length << 8) + (next[3] & 0xFF);
    }
}
