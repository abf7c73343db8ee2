/*
 * Computes a 16-byte MD4 digest incrementally. process() packs input bytes little-endian into a
 * 16-word block and runs compute() each time 64 bytes fill it, carrying the chaining values A–D
 * forward between blocks. hash() pads the message, appends its bit length, writes A–D out
 * little-endian and resets every field, so the same object can start a new message at once.
 */
package com.dormelio.util;

/**
* MD4 message digest computation.
*
*/
public class MD4
{
    interface RoundFunc
    {
        public int exec(int A, int B, int C, int D, int X, int s);
    }

    /**
     * Source bytes for pad(); pad() reads at most 64 of them (len peaks at 64 when the block
     * offset is exactly 56), so the array length is enough.
     */
    private static final byte[] PAD =
    {
        (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    private static final String HEX = "0123456789abcdef";

    /**
     * Rotation amounts per step, indexed in step with the matching SEQ table.
     */
    private static final int[] SHIFT1 = new int[] { 3, 7, 11, 19, 3, 7, 11, 19, 3, 7, 11, 19, 3, 7, 11, 19 };
    private static final int[] SHIFT2 = new int[] { 3, 5, 9, 13, 3, 5, 9, 13, 3, 5, 9, 13, 3, 5, 9, 13 };
    private static final int[] SHIFT3 = new int[] { 3, 9, 11, 15, 3, 9, 11, 15, 3, 9, 11, 15, 3, 9, 11, 15 };

    /**
     * Order in which the words of buf are read during each of the three rounds.
     */
    private static final int[] SEQ1 = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
    private static final int[] SEQ2 = new int[] { 0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15 };
    private static final int[] SEQ3 = new int[] { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };

    private int                A    = 0x67452301;
    private int                B    = 0xefcdab89;
    private int                C    = 0x98badcfe;
    private int                D    = 0x10325476;
    /**
     * Bit count of caller data only; padding passes track=false so the appended length is never
     * inflated by the padding itself.
     */
    private long               total = 0;
    /**
     * buf holds the current block; word is the next int to fill and shift is the byte position
     * inside it (0, 8, 16 or 24).
     */
    private int[]              buf   = new int[16];
    private int                word  = 0;
    private int                shift = 0;
    private RoundFunc          FF    = new Round1();
    private RoundFunc          GG    = new Round2();
    private RoundFunc          HH    = new Round3();

    public MD4() {
        for (int i=0; i<buf.length; ++i)
            buf[i] = 0;
    }

    public void process(byte[] data) {
        doProcess(data, 0, data.length, true);
    }

    public void process(byte[] data, int off, int len) {
        doProcess(data, off, len, true);
    }

    /**
     * Once pad() returns, the last block has been compressed and buf cleared, so only the counters
     * and A–D still need resetting.
     */
    public byte[] hash() {
        byte[] ret;

        pad();                          // finish out last block
        ret = new byte[16];
        writeInt(A, ret, 0);
        writeInt(B, ret, 4);
        writeInt(C, ret, 8);
        writeInt(D, ret, 12);
        total = 0;
        word = 0;
        shift = 0;
        A = 0x67452301;                 // reset the ABCD values
        B = 0xefcdab89;
        C = 0x98badcfe;
        D = 0x10325476;

        return ret;
    }

    private int F(int X, int Y, int Z) {
        return (X & Y) | (~X & Z);
    }

    private int G(int X, int Y, int Z) {
        return (X & Y) | (X & Z) | (Y & Z);
    }

    private int H(int X, int Y, int Z) {
        return X ^ Y ^ Z;
    }

    private int rotl(int X, int N) {
        return ((X << N) | (X >>> (32 - N)));
    }

    /**
     * Keeps the pre-block values so they can be added back after the rounds; the int additions
     * wrap modulo 2^32.
     */
    private void compute() {
        int AA = A;
        int BB = B;
        int CC = C;
        int DD = D;

        doRound(FF, SEQ1, SHIFT1);
        doRound(GG, SEQ2, SHIFT2);
        doRound(HH, SEQ3, SHIFT3);

        A += AA;
        B += BB;
        C += CC;
        D += DD;
    }

    private void dumpState(String marker) {
        System.out.println(marker + hex(A) + "," + hex(B) + "," + hex(C) + "," + hex(D));
    }

    /**
     * Emits the most significant byte first, e.g. 0x0102a0ff gives "01", "02", "a0", "ff".
     */
    public static String hex(int v) {
        StringBuffer buf = new StringBuffer();
        byte b;

        for (int i=3; i>=0; --i) {
            b = (byte) ((v >> (i * 8)) & 0xff);
            buf.append(hex(b));
        }

        return buf.toString();
    }

    /**
     * Masking after the shift removes sign extension: byte 0xa0 is -96, -96 >> 4 is -6, and -6 &
     * 0x0f is 10, giving 'a'.
     */
    public static String hex(byte v) {
        int l = v & 0x0f;
        int u = (v >> 4) & 0x0f;

        return "0123456789abcdef".substring(u, u + 1) +
               "0123456789abcdef".substring(l, l + 1);
    }

    public static String hex(byte[] v) {
        StringBuffer buf = new StringBuffer();

        for (int i=0; i<v.length; ++i)
            buf.append(hex(v[i]));

        return buf.toString();
    }

    /**
     * The body advances i three more times, so each of the four passes does four steps and all 16
     * words are consumed; the registers rotate A, D, C, B between steps.
     */
    private void doRound(RoundFunc  func,
                         int []     seq,
                         int []     shifts) {
        for (int i=0; i<16; ++i) {
            A = func.exec(A, B, C, D, buf[seq[i]], shifts[i]);
            D = func.exec(D, A, B, C, buf[seq[++i]], shifts[i]);
            C = func.exec(C, D, A, B, buf[seq[++i]], shifts[i]);
            B = func.exec(B, C, D, A, buf[seq[++i]], shifts[i]);
        }
    }

    /**
     * Bytes are ORed in, so buf must be all zero before a block starts; it is cleared after each
     * compute(). Example: bytes 0x61, 0x62 leave buf[0] = 0x6261.
     */
    private void doProcess(byte[] data, int idx, int n, boolean track) {

        while (n > 0) {
            buf[word] |= ((data[idx] & 0xff) << shift);
            ++idx;
            --n;
            shift += 8;

            if (shift == 32) {
                shift = 0;
                ++word;
            }

            if (word == 16) {
                compute();
                for (int i=0; i<buf.length; ++i)
                    buf[i] = 0;
                word = 0;
            }

            if (track) {
                total += 8;
            }
        }
    }

    private void pad() {
        // Byte offset within the current 64-byte block. Example: 60 data bytes give at = 60, len =
        // 60: 4 bytes finish this block and 56 start the next, leaving room for the 8 length
        // bytes.
        int    at = (int) (total % 512) / 8;
        int    len;
        byte[] bits;

        if (at < 56) {
            len = 56 - at;
        } else {
            // We need to fill of the rest of this block
            // and create a new block with only data known
            // on the last word.
            len = 56 + (64 - at);
        }

        doProcess(PAD, 0, len, false);

        bits = new byte[8];

        // Length is written low byte first, completing a block exactly at 64 bytes.
        for (int i=0; i<8; ++i) {
            bits[i] = (byte) ((total >> (i * 8)) & 0xff);
        }

        doProcess(bits, 0, bits.length, false);
    }

    private void writeInt(int V, byte[] buf, int off) {
        for (int i=0; i<4; ++i) {
            buf[off + i] = (byte)((V >> (i * 8)) & 0xff);
        }
    }

    /**
     * Inner, not static, so it can call rotl() and F() of the enclosing digest.
     */
    private class Round1 implements RoundFunc
    {
        public int exec(int A, int B, int C, int D, int X, int s) {
            return rotl(A + F(B, C, D) + X, s);
        }
    }

    private class Round2 implements RoundFunc
    {
        public int exec(int A, int B, int C, int D, int X, int s) {
            return rotl(A + G(B, C, D) + X + 0x5A827999, s);
        }
    }

    private class Round3 implements RoundFunc
    {
        public int exec(int A, int B, int C, int D, int X, int s) {
            return rotl(A + H(B, C, D) + X + 0x6ED9EBA1, s);
        }
    }
}
