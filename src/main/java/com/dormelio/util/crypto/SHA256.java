/*
 * Computes a SHA-256 digest incrementally. process() packs input bytes big-endian into 32-bit
 * words in a 16-word buffer and calls processBlock() each time 16 words (64 bytes) are filled,
 * which folds the block into the eight chaining values h0..h7. hash() calls pad() to finish the
 * message, writes the chaining values out as 32 bytes and then calls reset(), so one instance can
 * hash one message after another.
 */
package com.dormelio.util.crypto;

/**
 * SHA-256 one-way hash algorithm
 */
public class SHA256
    implements SecureHash
{
    // -- Private data items --

    private static final byte PAD_HEADER[] = { (byte)0x80, 0x00, 0x00, 0x00 };

    /**
     * The 64 round constants; round t of processBlock() adds K[t].
     */
    private static final int K[] = {
        0x428A2F98,0x71374491,0xB5C0FBCF,0xE9B5DBA5,0x3956C25B,0x59F111F1,
        0x923F82A4,0xAB1C5ED5,0xD807AA98,0x12835B01,0x243185BE,0x550C7DC3,
        0x72BE5D74,0x80DEB1FE,0x9BDC06A7,0xC19BF174,0xE49B69C1,0xEFBE4786,
        0x0FC19DC6,0x240CA1CC,0x2DE92C6F,0x4A7484AA,0x5CB0A9DC,0x76F988DA,
        0x983E5152,0xA831C66D,0xB00327C8,0xBF597FC7,0xC6E00BF3,0xD5A79147,
        0x06CA6351,0x14292967,0x27B70A85,0x2E1B2138,0x4D2C6DFC,0x53380D13,
        0x650A7354,0x766A0ABB,0x81C2C92E,0x92722C85,0xA2BFE8A1,0xA81A664B,
        0xC24B8B70,0xC76C51A3,0xD192E819,0xD6990624,0xF40E3585,0x106AA070,
        0x19A4C116,0x1E376C08,0x2748774C,0x34B0BCB5,0x391C0CB3,0x4ED8AA4A,
        0x5B9CCA4F,0x682E6FF3,0x748F82EE,0x78A5636F,0x84C87814,0x8CC70208,
        0x90BEFFFA,0xA4506CEB,0xBEF9A3F7,0xC67178F2
    };

    /**
     * Starting chaining values. reset() restores these same eight values, and processBlock() adds
     * each block's result into them.
     */
    private int h0 = 0x6A09E667;
    private int h1 = 0xBB67AE85;
    private int h2 = 0x3C6EF372;
    private int h3 = 0xA54FF53A;
    private int h4 = 0x510E527F;
    private int h5 = 0x9B05688C;
    private int h6 = 0x1F83D9AB;
    private int h7 = 0x5BE0CD19;
    /**
     * Slots 0..15 are filled by process(); processBlock() then overwrites slots 16..63 with the
     * expanded schedule before the rounds.
     */
    private int buffer[] = new int[64];    // message schedule

    /**
     * word collects up to four bytes, wordx counts the bytes in it (0..3), and bufx counts the
     * complete words in buffer (0..15 between calls).
     */
    private int word; private int bufx = 0; private int wordx = 0;
    /**
     * Counts bytes fed so far. It also counts the padding bytes once pad() runs, which is why
     * pad() reads it first.
     */
    private long length = 0L;

    // -- Construction --

    /**
     * Constructor for SHA256.
     */
    public SHA256()
    {
    }


    // -- Methods --

    /** {@inheritDoc} */
    public String getName()
    {
        return "SHA256";
    }


    /** {@inheritDoc} */
    public int hashByteLength()
    {
        return 32;
    }


    /** {@inheritDoc} */
    public int hashBitLength()
    {
        return 256;
    }


    /** {@inheritDoc} */
    public void reset()
    {
        this.h0 = 0x6A09E667;
        this.h1 = 0xBB67AE85;
        this.h2 = 0x3C6EF372;
        this.h3 = 0xA54FF53A;
        this.h4 = 0x510E527F;
        this.h5 = 0x9B05688C;
        this.h6 = 0x1F83D9AB;
        this.h7 = 0x5BE0CD19;
        this.word = 0; this.bufx = 0; this.wordx = 0; this.length = 0L;
    }

    /** {@inheritDoc} */
    public void process(byte[] buf)
    {
        process(buf, 0, buf.length);
    }

    /** {@inheritDoc} */
    public void process(byte[] in, int off, int len)
    {
        // Each byte is shifted into the low end of word, so feeding 0x01, 0x02, 0x03, 0x04 leaves
        // word = 0x01020304; the input length need not be a multiple of 4 or 64.
        int limit = off+len;
        while(off < limit)
        {
            int b = in[off++] & 0xFF;
            length++;
            this.word = (this.word << 8) | b;
            if(++wordx == 4)
            {
                this.buffer[bufx++] = this.word;
                wordx = 0; this.word = 0;
                // A full 16-word block is hashed at once and bufx wraps to 0; any partial word or
                // block stays in the fields for the next call.
                if(bufx == 16)
                {
                    processBlock(); bufx = 0;
                }
            }
        }
    }

    /** {@inheritDoc} */
    public byte[] hash()
    {
        byte[] digest = new byte[32];
        // pad() must run before h0..h7 are read, because it hashes the last one or two blocks.
        pad(); // Pad the message and output the hash value
        writeWord(digest,0,h0);
        writeWord(digest,4,h1);
        writeWord(digest,8,h2);
        writeWord(digest,12,h3);
        writeWord(digest,16,h4);
        writeWord(digest,20,h5);
        writeWord(digest,24,h6);
        writeWord(digest,28,h7);
        // After the reset, calling hash() again with no input returns the hash of zero bytes.
        reset();
        return digest;
    }


    /**
     * Process a 512-bit block.
     */
    private void processBlock()
    {
        int T1, T2;
        int a;
        int b;
        int c;
        int d;
        int e;
        int f;
        int g;
        int h;
        // Extends the 16 input words to 64. Each new word mixes words t-2, t-7, t-15 and t-16;
        // each paired shift is a rotation, e.g. (x>>>17)|(x<<15) rotates x right by 17.
        for(int t = 16; t < 64; t++)
        {
            int t1 = buffer[t-2];
            int t2 = buffer[t-15];
            buffer[t] = (((t1>>>17) | (t1<<15)) ^ ((t1>>>19) | (t1<<13)) ^ (t1>>>10))
                      + buffer[t-7] + (((t2>>>7) | (t2<<25)) ^ ((t2>>>18) | (t2<<14)) ^ (t2>>>3))
                      + buffer[t-16];
        }

        a = h0;
        b = h1;
        c = h2;
        d = h3;
        e = h4;
        f = h5;
        g = h6;
        h = h7;
        // 64 rounds: T1 is built from e, f, g, h, K[t] and buffer[t], and T2 from a, b and c. Each
        // variable then moves down one place, with e and a taking the new sums. int addition wraps
        // modulo 2^32.
        for(int t = 0; t < 64; t++)
        {
            T1 = h + (((e>>>6) | (e<<26)) ^ ((e>>>11) | (e<<21)) ^ ((e>>>25) | (e<<7)))
               + ((e & f) ^ (~e & g)) + K[t] + buffer[t];
            T2 = (((a>>>2) | (a<<30)) ^ ((a>>>13) | (a<<19)) ^ ((a>>>22) | (a<<10)))
               + ((a & b) ^ (a & c) ^ (b & c));
            h = g;
            g = f;
            f = e;
            e = d + T1;
            d = c;
            c = b;
            b = a;
            a = T1 + T2;
        }
        // Adding the working variables back in chains each block onto all earlier ones.
        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
        h5 += f;
        h6 += g;
        h7 += h;
    }

    /**
     * Insert padding into the message.
     * Pad to the next 512-bit block boundary
     */
    private void pad()
    {
        // Taken before process() below adds padding bytes to length, so it counts message bits
        // only.
        long bitLength = length * 8;
        // For example, wordx = 0 gives padLen 4 and a whole word 0x80000000, while wordx = 3 gives
        // padLen 1 and only 0x80 completes the word. Either way the word is flushed into buffer.
        int padLen = 4 - wordx;

        process(PAD_HEADER,0,padLen);
        // Fills zero words up to slot 14, leaving two slots for the length. If bufx is 15 after
        // the 0x80 word, one zero completes the block, it is hashed, and a second block of zeros
        // follows.
        while(bufx != 14)
        {
            this.buffer[bufx++] = 0;
            if(bufx == 16)
            {
                processBlock(); bufx = 0;
            }
        }

        // The message bit length goes into slots 14 and 15, high word first. bufx ends at 16 here,
        // and the reset() in hash() clears it.
        buffer[bufx++] = (int)((bitLength>>32) & 0xFFFFFFFF);
        buffer[bufx++] = (int)(bitLength & 0xFFFFFFFF);
        processBlock();
    }

    private void writeWord(byte[] out, int off, int word)
    {
        // Big-endian output: the word 0x01020304 is written as bytes 01 02 03 04.
        out[off++] = (byte)((word>>24) & 0xFF);
        out[off++] = (byte)((word>>16) & 0xFF);
        out[off++] = (byte)((word>>8) & 0xFF);
        out[off++] = (byte)(word & 0xFF);
    }

    /**
     * Prints the hex digests of two test strings, using a fresh instance for each.
     */
    public static void main(String args[])
    {
        SHA256 sha = null;

        // Check the SHA-256 function
        sha = new SHA256();
        sha.process(getBytes("abc"));
        System.out.println(Hex.toString(sha.hash()));

        sha = new SHA256();
        sha.process(getBytes("abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq"));
        System.out.println(Hex.toString(sha.hash()));
    }

    private static byte[] getBytes(String s)
    {
        // Takes one byte per char from its low 8 bits, so chars above 0xFF lose their high bits.
        byte arr[] = new byte[s.length()];
        for(int i = 0; i < arr.length; i++)
            arr[i] = (byte)(s.charAt(i) & 0xFF);
        return arr;
    }
}
