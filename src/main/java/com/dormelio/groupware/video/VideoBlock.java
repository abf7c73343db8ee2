package com.dormelio.groupware.video;

import com.dormelio.util.Debug;

/**
 * One 8x8 block of a {@link VideoFrame}: its pixels kept as quantized DCT coefficients (a luma
 * channel, and two chroma channels at colour fidelity), what was last sent or received for it,
 * and its encoding.
 * <p>A changed block is encoded as a 1 bit, then per channel the 6-bit zig-zag index of its last
 * non-zero coefficient and the coefficients up to it, 8 bits each. Starting with a 1 bit, a block
 * never begins with the three zero bits that mark a run of unchanged blocks in the frame.</p>
 * <p>Blocks come from a pool: {@link #getVideoBlock()} and {@link #freeVideoBlock}.</p>
 */
public class VideoBlock
{
    private static final int DIM = 8;
    private static final int SIZE = DIM * DIM;

    private static final int BYTE_MASK = 0xff;
    private static final int GREEN_SHIFT = 8;
    private static final int RED_SHIFT = 16;

    private static final int GRAYS = 0;

    private static final int LAST_INDEX_SIZE = 6;
    private static final int COEFF_SIZE = 8;

    /** A source sample closer than this to the previous one keeps the previous value (delta filter). */
    private static final int DELTA_THRESHOLD = 8;

    /** Zig-zag order of the coefficients. */
    private static final int[] ZIGZAG = new int[SIZE];

    /** Cosine table: COS[x][u] = C(u) / 2 * cos((2x + 1) u pi / 16). */
    private static final double[][] COS = new double[DIM][DIM];

    /** Quantizer step per coefficient, luma and chroma. */
    private static final int[][] STEP = new int[2][SIZE];

    static
    {
        int i = 0;
        for (int s = 0; s < 2 * DIM - 1; s++)
        {
            for (int t = 0; t <= s; t++)
            {
                int row = (s % 2 == 0) ? s - t : t;
                int col = s - row;
                if (row < DIM && col < DIM)
                    ZIGZAG[i++] = row * DIM + col;
            }
        }
        for (int x = 0; x < DIM; x++)
        {
            for (int u = 0; u < DIM; u++)
                COS[x][u] = ((u == 0) ? Math.sqrt(0.5) : 1.0) / 2.0 * Math.cos((2 * x + 1) * u * Math.PI / 16.0);
        }
        for (int v = 0; v < DIM; v++)
        {
            for (int u = 0; u < DIM; u++)
            {
                STEP[0][v * DIM + u] = 8 + 2 * (u + v);
                STEP[1][v * DIM + u] = 2 * STEP[0][v * DIM + u];
            }
        }
    }

    private static final Object poolLock = new Object();
    private static VideoBlock[] pool = new VideoBlock[64];
    private static int poolCnt = 0;
    private static long createdCnt = 0;
    private static long changedCnt = 0;
    private static long unchangedCnt = 0;

    /** Channels kept: 1 at gray fidelity, 3 at colour. */
    private int channels = 3;

    /** The block's current coefficients, per channel; null until pixels or an encoding are put. */
    private final CoeffsBuf[] coeffs = new CoeffsBuf[3];

    /** The coefficients last sent or received, per channel; null when a full update is due. */
    private final CoeffsBuf[] sentCoeffs = new CoeffsBuf[3];

    /** The previous source pixels, for the history filters. */
    private final int[] history = new int[SIZE];
    private boolean haveHistory = false;

    private VideoBlock()
    {
    }

    /**
     * Gets a cleared block, from the pool when it holds one.
     */
    public static VideoBlock getVideoBlock()
    {
        synchronized (poolLock)
        {
            if (poolCnt > 0)
            {
                VideoBlock b = pool[--poolCnt];
                pool[poolCnt] = null;
                return b;
            }
            createdCnt++;
        }
        return new VideoBlock();
    }

    /**
     * Clears a block and returns it to the pool. The caller must not use it afterwards.
     */
    public static void freeVideoBlock(VideoBlock block)
    {
        block.clear();
        synchronized (poolLock)
        {
            if (poolCnt == pool.length)
            {
                VideoBlock[] bigger = new VideoBlock[pool.length * 2];
                System.arraycopy(pool, 0, bigger, 0, poolCnt);
                pool = bigger;
            }
            pool[poolCnt++] = block;
        }
    }

    /**
     * Writes the low <code>size</code> bits of a value, most significant first, at a bit index.
     */
    public static void putBitField(byte[] buffer, int bitIndex, int size, int value)
    {
        for (int i = 0; i < size; i++)
        {
            int bit = bitIndex + i;
            int mask = 0x80 >> (bit & 7);
            if (((value >> (size - 1 - i)) & 1) != 0)
                buffer[bit >> 3] |= mask;
            else
                buffer[bit >> 3] &= ~mask;
        }
    }

    /**
     * Reads <code>size</code> bits, most significant first, as an unsigned value. Bits past the
     * end of the buffer read as zero.
     */
    public static int getBitField(byte[] buffer, int bitIndex, int size)
    {
        int value = 0;
        for (int i = 0; i < size; i++)
        {
            int bit = bitIndex + i;
            value <<= 1;
            if ((bit >> 3) < buffer.length && (buffer[bit >> 3] & (0x80 >> (bit & 7))) != 0)
                value |= 1;
        }
        return value;
    }

    /**
     * Logs the block statistics.
     */
    public static void logStatistics()
    {
        synchronized (poolLock)
        {
            Debug.log("VideoBlock.createdCnt = " + createdCnt);
            Debug.log("VideoBlock.freeCnt = " + poolCnt);
            Debug.log("VideoBlock.changedCnt = " + changedCnt);
            Debug.log("VideoBlock.unchangedCnt = " + unchangedCnt);
            changedCnt = 0;
            unchangedCnt = 0;
        }
        CoeffsBuf.logStatistics();
    }

    /**
     * Clears the block: black, with nothing sent.
     */
    public synchronized void clear()
    {
        for (int c = 0; c < 3; c++)
        {
            coeffs[c] = release(coeffs[c]);
            sentCoeffs[c] = release(sentCoeffs[c]);
        }
        haveHistory = false;
    }

    /**
     * Forgets what was sent, so the next encoding sends the whole block.
     */
    public synchronized void discardHistory()
    {
        for (int c = 0; c < 3; c++)
            sentCoeffs[c] = release(sentCoeffs[c]);
        haveHistory = false;
    }

    /**
     * Sets the block's quality; its fidelity bit chooses gray or colour.
     */
    public synchronized void setQuality(int quality)
    {
        channels = ((quality & 1) == GRAYS) ? 1 : 3;
        for (int c = channels; c < 3; c++)
        {
            coeffs[c] = release(coeffs[c]);
            sentCoeffs[c] = release(sentCoeffs[c]);
        }
    }

    /**
     * Encodes the block if it changed since it was last sent.
     *
     * @param ignoreErrors a change whose summed squared coefficient difference is below this counts
     * as none
     * @param buffer where the encoding is written, or null to count its length only
     * @param bitIndex where the encoding starts
     * @return the encoding's length in bits, or 0 when the block is unchanged
     */
    public synchronized int getEncoding(int ignoreErrors, byte[] buffer, int bitIndex)
    {
        if (coeffs[0] == null)
        {
            // a block never given pixels is sent black
            for (int c = 0; c < channels; c++)
                coeffs[c] = CoeffsBuf.get();
            encode(new int[SIZE], channels, coeffs);
        }
        if (sentCoeffs[0] != null && difference() < ignoreErrors)
        {
            if (buffer != null)
                unchangedCnt++;
            return 0;
        }
        int start = bitIndex;
        if (buffer != null)
            putBitField(buffer, bitIndex, 1, 1);
        bitIndex++;
        for (int c = 0; c < channels; c++)
        {
            byte[] q = (coeffs[c] == null) ? new byte[SIZE] : coeffs[c].buffer;
            int last = 0;
            for (int k = SIZE - 1; k > 0; k--)
            {
                if (q[ZIGZAG[k]] != 0)
                {
                    last = k;
                    break;
                }
            }
            if (buffer != null)
                putBitField(buffer, bitIndex, LAST_INDEX_SIZE, last);
            bitIndex += LAST_INDEX_SIZE;
            for (int k = 0; k <= last; k++)
            {
                if (buffer != null)
                    putBitField(buffer, bitIndex, COEFF_SIZE, q[ZIGZAG[k]]);
                bitIndex += COEFF_SIZE;
            }
        }
        if (buffer != null)
        {
            changedCnt++;
            for (int c = 0; c < 3; c++)
            {
                release(sentCoeffs[c]);
                sentCoeffs[c] = (c < channels && coeffs[c] != null) ? coeffs[c].share() : null;
            }
        }
        return bitIndex - start;
    }

    /**
     * Decodes an encoding of this block.
     *
     * @return the encoding's length in bits
     */
    public synchronized int putEncoding(byte[] buffer, int bitIndex)
    {
        int start = bitIndex;
        bitIndex++;   // the leading 1 bit
        for (int c = 0; c < 3; c++)
        {
            coeffs[c] = release(coeffs[c]);
            sentCoeffs[c] = release(sentCoeffs[c]);
        }
        for (int c = 0; c < channels; c++)
        {
            CoeffsBuf q = CoeffsBuf.get();
            java.util.Arrays.fill(q.buffer, (byte) 0);
            int last = getBitField(buffer, bitIndex, LAST_INDEX_SIZE);
            bitIndex += LAST_INDEX_SIZE;
            for (int k = 0; k <= last; k++)
            {
                q.buffer[ZIGZAG[k]] = (byte) getBitField(buffer, bitIndex, COEFF_SIZE);
                bitIndex += COEFF_SIZE;
            }
            coeffs[c] = q;
            sentCoeffs[c] = q.share();
        }
        return bitIndex - start;
    }

    /**
     * Writes the block's pixels, as 0x00RRGGBB, into an image at (x, y).
     */
    public synchronized void getPixels(int[] pixels, int x, int y, int width)
    {
        int[] block = new int[SIZE];
        if (coeffs[0] != null)
            decode(coeffs, channels, block);
        for (int j = 0; j < DIM; j++)
            System.arraycopy(block, j * DIM, pixels, (y + j) * width + x, DIM);
    }

    /**
     * Takes the block's pixels from an image at (x, y).
     *
     * @param filterAlgorithm 0 none, 1 keeps samples that changed less than a small threshold
     * (history delta), 2 averages with the previous pixels (history average)
     */
    public synchronized void putPixels(int[] pixels, int x, int y, int width, int filterAlgorithm)
    {
        int[] block = filter(pixels, x, y, width, filterAlgorithm, true);
        for (int c = 0; c < channels; c++)
        {
            if (coeffs[c] != null)
                coeffs[c] = coeffs[c].unshare();
            else
                coeffs[c] = CoeffsBuf.get();
        }
        encode(block, channels, coeffs);
    }

    /**
     * Replaces the pixels at (x, y) by what they will look like once encoded at a fidelity,
     * leaving the block as it is.
     */
    public synchronized void previewPixels(int[] pixels, int x, int y, int width, int fidelity, int filterAlgorithm)
    {
        int[] block = filter(pixels, x, y, width, filterAlgorithm, false);
        int n = (fidelity == GRAYS) ? 1 : 3;
        CoeffsBuf[] q = new CoeffsBuf[3];
        for (int c = 0; c < n; c++)
            q[c] = CoeffsBuf.get();
        encode(block, n, q);
        decode(q, n, block);
        for (int c = 0; c < n; c++)
            q[c].release();
        for (int j = 0; j < DIM; j++)
            System.arraycopy(block, j * DIM, pixels, (y + j) * width + x, DIM);
    }

    /**
     * Takes the content of a block of the same size.
     *
     * @param copyDiffs true to keep sending only what differs from what this block sent before,
     * false to send the whole imported block next
     */
    public synchronized void importPixels(VideoBlock source, boolean copyDiffs)
    {
        synchronized (source)
        {
            for (int c = 0; c < 3; c++)
            {
                coeffs[c] = release(coeffs[c]);
                if (c < channels && source.coeffs[c] != null)
                    coeffs[c] = source.coeffs[c].share();
            }
        }
        if (!copyDiffs)
            discardHistory();
    }

    /**
     * Takes the content of a 2x2 square of blocks (row by row, null for none), halved in size.
     */
    public void importPixelsReducing4To1(VideoBlock[] sources, boolean copyDiffs)
    {
        importReduced(sources, 2, copyDiffs);
    }

    /**
     * Takes the content of a 4x4 square of blocks (row by row, null for none), quartered in size.
     */
    public void importPixelsReducing16To1(VideoBlock[] sources, boolean copyDiffs)
    {
        importReduced(sources, 4, copyDiffs);
    }

    private void importReduced(VideoBlock[] sources, int n, boolean copyDiffs)
    {
        int side = n * DIM;
        int[] big = new int[side * side];
        for (int i = 0; i < n * n; i++)
        {
            if (sources[i] != null)
                sources[i].getPixels(big, (i % n) * DIM, (i / n) * DIM, side);
        }
        int[] small = new int[SIZE];
        int area = n * n;
        for (int j = 0; j < DIM; j++)
        {
            for (int i = 0; i < DIM; i++)
            {
                int red = 0, green = 0, blue = 0;
                for (int v = 0; v < n; v++)
                {
                    for (int u = 0; u < n; u++)
                    {
                        int p = big[(j * n + v) * side + i * n + u];
                        red += (p >> RED_SHIFT) & BYTE_MASK;
                        green += (p >> GREEN_SHIFT) & BYTE_MASK;
                        blue += p & BYTE_MASK;
                    }
                }
                small[j * DIM + i] = ((red + area / 2) / area << RED_SHIFT)
                                     | ((green + area / 2) / area << GREEN_SHIFT)
                                     | ((blue + area / 2) / area);
            }
        }
        synchronized (this)
        {
            putPixels(small, 0, 0, DIM, 0);
        }
        if (!copyDiffs)
            discardHistory();
    }

    /** The summed squared difference between the current and the last sent coefficients. */
    private int difference()
    {
        int diff = 0;
        for (int c = 0; c < channels; c++)
        {
            byte[] now = (coeffs[c] == null) ? null : coeffs[c].buffer;
            byte[] sent = (sentCoeffs[c] == null) ? null : sentCoeffs[c].buffer;
            if (now == sent)
                continue;
            for (int k = 0; k < SIZE; k++)
            {
                int d = ((now == null) ? 0 : now[k]) - ((sent == null) ? 0 : sent[k]);
                diff += d * d;
            }
        }
        return diff;
    }

    /** Reads the 8x8 source pixels, applying a history filter. */
    private int[] filter(int[] pixels, int x, int y, int width, int filterAlgorithm, boolean keep)
    {
        int[] block = new int[SIZE];
        for (int j = 0; j < DIM; j++)
            System.arraycopy(pixels, (y + j) * width + x, block, j * DIM, DIM);
        int[] previous = haveHistory ? history : null;
        int[] source = keep ? block.clone() : null;
        if (previous != null && filterAlgorithm != 0)
        {
            for (int k = 0; k < SIZE; k++)
            {
                int p = block[k], h = previous[k], r = 0;
                for (int shift = 0; shift <= RED_SHIFT; shift += GREEN_SHIFT)
                {
                    int now = (p >> shift) & BYTE_MASK;
                    int was = (h >> shift) & BYTE_MASK;
                    int v = (filterAlgorithm == 2) ? (now + was + 1) / 2
                            : ((Math.abs(now - was) < DELTA_THRESHOLD) ? was : now);
                    r |= v << shift;
                }
                block[k] = r;
            }
        }
        if (keep)
        {
            System.arraycopy((filterAlgorithm == 1) ? block : source, 0, history, 0, SIZE);
            haveHistory = true;
        }
        return block;
    }

    /** RGB pixels to quantized coefficients of the first n channels (Y, Cb, Cr). */
    private static void encode(int[] block, int n, CoeffsBuf[] out)
    {
        double[][] planes = new double[3][SIZE];
        for (int k = 0; k < SIZE; k++)
        {
            int p = block[k];
            double r = (p >> RED_SHIFT) & BYTE_MASK;
            double g = (p >> GREEN_SHIFT) & BYTE_MASK;
            double b = p & BYTE_MASK;
            planes[0][k] = 0.299 * r + 0.587 * g + 0.114 * b - 128.0;
            planes[1][k] = -0.168736 * r - 0.331264 * g + 0.5 * b;
            planes[2][k] = 0.5 * r - 0.418688 * g - 0.081312 * b;
        }
        for (int c = 0; c < n; c++)
        {
            double[] f = dct(planes[c]);
            int[] step = STEP[(c == 0) ? 0 : 1];
            for (int k = 0; k < SIZE; k++)
            {
                long q = Math.round(f[k] / step[k]);
                out[c].buffer[k] = (byte) Math.max(-127, Math.min(127, q));
            }
        }
    }

    /** Quantized coefficients to RGB pixels; with one channel, grays. */
    private static void decode(CoeffsBuf[] in, int n, int[] block)
    {
        double[][] planes = new double[3][];
        for (int c = 0; c < 3; c++)
        {
            double[] f = new double[SIZE];
            if (c < n && in[c] != null)
            {
                int[] step = STEP[(c == 0) ? 0 : 1];
                for (int k = 0; k < SIZE; k++)
                    f[k] = in[c].buffer[k] * step[k];
            }
            planes[c] = idct(f);
        }
        for (int k = 0; k < SIZE; k++)
        {
            double yy = planes[0][k] + 128.0, cb = planes[1][k], cr = planes[2][k];
            int r = clamp(yy + 1.402 * cr);
            int g = clamp(yy - 0.344136 * cb - 0.714136 * cr);
            int b = clamp(yy + 1.772 * cb);
            block[k] = (r << RED_SHIFT) | (g << GREEN_SHIFT) | b;
        }
    }

    private static int clamp(double v)
    {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    /** Two-dimensional DCT of an 8x8 plane, row-major, coefficient (u, v) at v * 8 + u. */
    private static double[] dct(double[] s)
    {
        double[] t = new double[SIZE];
        double[] f = new double[SIZE];
        for (int y = 0; y < DIM; y++)
            for (int u = 0; u < DIM; u++)
            {
                double sum = 0;
                for (int x = 0; x < DIM; x++)
                    sum += s[y * DIM + x] * COS[x][u];
                t[y * DIM + u] = sum;
            }
        for (int u = 0; u < DIM; u++)
            for (int v = 0; v < DIM; v++)
            {
                double sum = 0;
                for (int y = 0; y < DIM; y++)
                    sum += t[y * DIM + u] * COS[y][v];
                f[v * DIM + u] = sum;
            }
        return f;
    }

    /** The inverse of {@link #dct}. */
    private static double[] idct(double[] f)
    {
        double[] t = new double[SIZE];
        double[] s = new double[SIZE];
        for (int u = 0; u < DIM; u++)
            for (int y = 0; y < DIM; y++)
            {
                double sum = 0;
                for (int v = 0; v < DIM; v++)
                    sum += f[v * DIM + u] * COS[y][v];
                t[y * DIM + u] = sum;
            }
        for (int y = 0; y < DIM; y++)
            for (int x = 0; x < DIM; x++)
            {
                double sum = 0;
                for (int u = 0; u < DIM; u++)
                    sum += t[y * DIM + u] * COS[x][u];
                s[y * DIM + x] = sum;
            }
        return s;
    }

    private static CoeffsBuf release(CoeffsBuf buf)
    {
        if (buf != null)
            buf.release();
        return null;
    }
}
