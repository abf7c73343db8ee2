package com.dormelio.groupware.audio.ecelp;

import java.util.Arrays;
import java.util.Random;

/**
 * <p> What the ECELP {@link Encoder} and {@link Decoder} share: the quantization tables, the
 * parameters of one frame with their packing into 18 bytes, and the linear prediction
 * arithmetic. </p>
 * <p/>
 * <p> A frame holds ten LSP frequency indices and, for each of its four subframes, an adaptive
 * codebook delay and gain index and a stochastic codebook and gain index. Predictor coefficients
 * are {@code pc[0] = 1, pc[1..10]}, the filter {@code A(z) = 1 + pc[1] z^-1 + ... + pc[10]
 * z^-10}. LSP frequencies are fractions of the sample rate (0 to 0.5). </p>
 */
abstract class Base
{
    /** Bits of each LSP index within the encoding. */
    static final int[] LSP_BITS = {3, 4, 4, 4, 4, 3, 3, 3, 3, 3};

    /** Bits of a subframe's adaptive delay, adaptive gain, stochastic index and stochastic gain. */
    static final int ADI_BITS = 8;
    static final int AGI_BITS = 5;
    static final int SCI_BITS = 9;
    static final int SGI_BITS = 5;

    /** The LSP quantization levels in Hz, indexed [level][lsp]; 3-bit LSPs use 8 levels. */
    static final float[][] LspFreqTbl = new float[16][10];

    /** Lowest and highest level of each LSP, in Hz. */
    private static final float[] LSP_LOW = {100, 210, 420, 620, 1000, 1470, 1800, 2220, 2600, 3000};
    private static final float[] LSP_HIGH = {500, 940, 1400, 1850, 2300, 2600, 2950, 3250, 3520, 3760};

    /** LSP frequencies of a flat spectrum, which the codec starts from. */
    static final float[] InitLSPFreq = new float[10];

    /**
     * Adaptive codebook delays in samples, ascending: quarter steps from 20 to 41.75, half steps
     * from 42 to 103.5, whole samples from 104 to 147 (every whole delay from 20 to 147 once).
     */
    static final float[] ADelayTbl = new float[1 << ADI_BITS];

    /** Adaptive codebook gains. */
    static final float[] AGainTbl = {
        -0.993F, -0.75F, -0.55F, -0.4F, -0.28F, -0.18F, -0.1F, -0.03F,
        0.03F, 0.1F, 0.17F, 0.24F, 0.31F, 0.38F, 0.45F, 0.52F,
        0.59F, 0.65F, 0.71F, 0.77F, 0.83F, 0.88F, 0.93F, 0.98F,
        1.04F, 1.11F, 1.2F, 1.31F, 1.44F, 1.6F, 1.78F, 1.997F
    };

    /** Stochastic codebook gains, ascending, symmetric about zero. */
    static final float[] SGainTbl = new float[1 << SGI_BITS];

    /**
     * The stochastic codebook: 512 overlapping code vectors of 40 ternary samples, code vector k
     * starting at {@code 2 * (511 - k)}.
     */
    static final float[] SCodebook = new float[2 * 511 + 60];

    static
    {
        for (int i = 0; i < 10; i++)
        {
            int levels = 1 << LSP_BITS[i];
            for (int k = 0; k < levels; k++)
                LspFreqTbl[k][i] = LSP_LOW[i] + (LSP_HIGH[i] - LSP_LOW[i]) * k / (levels - 1);
            InitLSPFreq[i] = (i + 1) / 22.0F;
        }

        int n = 0;
        for (int d = 20; d < 42; d++)
            for (int q = 0; q < 4; q++)
                ADelayTbl[n++] = d + q / 4.0F;
        for (int d = 42; d < 104; d++)
            for (int q = 0; q < 2; q++)
                ADelayTbl[n++] = d + q / 2.0F;
        for (int d = 104; d < 148; d++)
            ADelayTbl[n++] = d;

        int half = SGainTbl.length / 2;
        for (int k = 0; k < half; k++)
        {
            float gain = (float)(5.0 * Math.pow(1500.0 / 5.0, k / (double)(half - 1)));
            SGainTbl[half + k] = gain;
            SGainTbl[half - 1 - k] = -gain;
        }

        // Center-clipped Gaussian samples: about three in four are zero.
        Random random = new Random(1016);
        for (int i = 0; i < SCodebook.length; i++)
        {
            double g = random.nextGaussian();
            SCodebook[i] = g > 1.2 ? 1.0F : g < -1.2 ? -1.0F : 0.0F;
        }
    }

    /** Adaptive codebook delay indices, one per subframe. */
    int[] adi = new int[4];

    /** Adaptive codebook gain indices, one per subframe. */
    int[] agi = new int[4];

    /** Stochastic codebook indices, one per subframe. */
    int[] sci = new int[4];

    /** Stochastic codebook gain indices, one per subframe. */
    int[] sgi = new int[4];

    /** LSP frequency indices. */
    int[] lspi = new int[10];

    /**
     * Clears the frame parameters.
     */
    void resetBase()
    {
        Arrays.fill(adi, 0);
        Arrays.fill(agi, 0);
        Arrays.fill(sci, 0);
        Arrays.fill(sgi, 0);
        Arrays.fill(lspi, 0);
    }

    static void zeroArray(float[] a)
    {
        Arrays.fill(a, 0.0F);
    }

    /**
     * Fills {@code w} with a Hamming window of {@code n} points.
     */
    static void initHammingWindow(int n, float[] w)
    {
        for (int i = 0; i < n; i++)
            w[i] = (float)(0.54 - 0.46 * Math.cos(2.0 * Math.PI * i / (n - 1)));
    }

    /**
     * Multiplies each predictor coefficient {@code pc[k]} by {@code gamma^k}.
     */
    static void expandBandwidth(float gamma, float[] pc, float[] out)
    {
        float g = 1.0F;
        out[0] = pc[0];
        for (int k = 1; k <= 10; k++)
        {
            g *= gamma;
            out[k] = pc[k] * g;
        }
    }

    /**
     * Computes the predictor coefficients of a frame from the autocorrelation of its windowed
     * samples, with the bandwidth expanded by {@code omega}.
     *
     * @return false if the frame is silent or gives no stable predictor
     */
    static boolean analAutocor(float omega, float[] s, float[] hamw, float[] fpc)
    {
        int n = hamw.length;
        double[] x = new double[n];
        for (int i = 0; i < n; i++)
            x[i] = s[i] * hamw[i];

        double[] r = new double[11];
        for (int k = 0; k <= 10; k++)
        {
            double sum = 0.0;
            for (int i = k; i < n; i++)
                sum += x[i] * x[i - k];
            r[k] = sum;
        }
        if (r[0] <= 0.0)
            return false;
        // A trace of white noise keeps the recursion well conditioned.
        r[0] *= 1.0001;

        double[] a = new double[11];
        double[] prev = new double[11];
        a[0] = 1.0;
        double err = r[0];
        for (int i = 1; i <= 10; i++)
        {
            double acc = r[i];
            for (int j = 1; j < i; j++)
                acc += a[j] * r[i - j];
            double k = -acc / err;
            if (Math.abs(k) >= 1.0)
                return false;
            System.arraycopy(a, 0, prev, 0, i);
            for (int j = 1; j < i; j++)
                a[j] = prev[j] + k * prev[i - j];
            a[i] = k;
            err *= 1.0 - k * k;
        }

        double g = 1.0;
        fpc[0] = 1.0F;
        for (int k = 1; k <= 10; k++)
        {
            g *= omega;
            fpc[k] = (float)(a[k] * g);
        }
        return true;
    }

    /**
     * Converts predictor coefficients to reflection coefficients; {@code rc[0]} is positive for a
     * spectrum that falls with frequency.
     */
    static void pctorc(float[] pc, float[] rc)
    {
        double[] a = new double[11];
        double[] prev = new double[11];
        for (int k = 1; k <= 10; k++)
            a[k] = pc[k];
        Arrays.fill(rc, 0, 10, 0.0F);
        for (int m = 10; m >= 1; m--)
        {
            double k = a[m];
            rc[m - 1] = (float)-k;
            if (Math.abs(k) >= 1.0)
                return;
            System.arraycopy(a, 0, prev, 0, m);
            for (int j = 1; j < m; j++)
                a[j] = (prev[j] - k * prev[m - j]) / (1.0 - k * k);
        }
    }

    /**
     * Converts predictor coefficients to LSP frequencies. The frequencies are the zeros, on the
     * unit circle, of {@code A(z) + z^-11 A(1/z)} (the 1st, 3rd ... LSP) and
     * {@code A(z) - z^-11 A(1/z)} (the 2nd, 4th ...). If ten are not found {@code lsp} is left
     * as it was.
     */
    static void pctolsp(float[] pc, float[] lsp)
    {
        double[] a = new double[12];
        for (int k = 0; k <= 10; k++)
            a[k] = pc[k];
        a[0] = 1.0;

        // P(z) / (1 + z^-1) and Q(z) / (1 - z^-1), both symmetric of degree 10.
        double[] p = new double[11];
        double[] q = new double[11];
        p[0] = 1.0;
        q[0] = 1.0;
        for (int k = 1; k <= 10; k++)
        {
            p[k] = a[k] + a[11 - k] - p[k - 1];
            q[k] = a[k] - a[11 - k] + q[k - 1];
        }

        double[] found = new double[10];
        int np = findZeros(p, found, 0);
        int nq = findZeros(q, found, np);
        if (np != 5 || nq != 5)
            return;
        Arrays.sort(found);
        for (int i = 0; i < 10; i++)
            lsp[i] = (float)(found[i] / (2.0 * Math.PI));
    }

    /**
     * The value on the unit circle, less its linear phase, of a symmetric polynomial of degree
     * 10.
     */
    private static double symmetricValue(double[] c, double w)
    {
        double sum = c[5];
        for (int k = 0; k < 5; k++)
            sum += 2.0 * c[k] * Math.cos((5 - k) * w);
        return sum;
    }

    /**
     * Finds the zeros between 0 and pi of a symmetric polynomial of degree 10, storing at most 5
     * of them from {@code found[start]}.
     *
     * @return the number found
     */
    private static int findZeros(double[] c, double[] found, int start)
    {
        final int steps = 256;
        int n = 0;
        double w0 = 0.0;
        double v0 = symmetricValue(c, w0);
        for (int i = 1; i <= steps && n < 5; i++)
        {
            double w1 = Math.PI * i / steps;
            double v1 = symmetricValue(c, w1);
            if (v0 == 0.0 || (v0 < 0.0) != (v1 < 0.0))
            {
                double lo = w0;
                double hi = w1;
                double vlo = v0;
                for (int j = 0; j < 24; j++)
                {
                    double mid = 0.5 * (lo + hi);
                    double vmid = symmetricValue(c, mid);
                    if ((vmid < 0.0) == (vlo < 0.0))
                    {
                        lo = mid;
                        vlo = vmid;
                    }
                    else
                        hi = mid;
                }
                found[start + n++] = 0.5 * (lo + hi);
            }
            w0 = w1;
            v0 = v1;
        }
        return n;
    }

    /**
     * Converts LSP frequencies, ascending, to predictor coefficients.
     */
    static void lsptopc(float[] lsp, float[] pc)
    {
        double[] p = {1.0};
        double[] q = {1.0};
        for (int i = 0; i < 10; i++)
        {
            double[] section = {1.0, -2.0 * Math.cos(2.0 * Math.PI * lsp[i]), 1.0};
            if (i % 2 == 0)
                p = multiply(p, section);
            else
                q = multiply(q, section);
        }
        p = multiply(p, new double[] {1.0, 1.0});
        q = multiply(q, new double[] {1.0, -1.0});
        for (int k = 0; k <= 10; k++)
            pc[k] = (float)(0.5 * (p[k] + q[k]));
    }

    private static double[] multiply(double[] u, double[] v)
    {
        double[] w = new double[u.length + v.length - 1];
        for (int i = 0; i < u.length; i++)
            for (int j = 0; j < v.length; j++)
                w[i + j] += u[i] * v[j];
        return w;
    }

    /**
     * Quantizes the LSP frequencies of a frame, keeping them ascending: {@code idx} takes each
     * one's level and {@code lsp} the quantized frequency.
     */
    static void quantizeLSPFreqs(float[] lsp, int[] idx)
    {
        float below = 0.0F;
        for (int i = 0; i < 10; i++)
        {
            int levels = 1 << LSP_BITS[i];
            float hz = lsp[i] * 8000.0F;
            int best = 0;
            for (int k = 1; k < levels; k++)
            {
                if (Math.abs(LspFreqTbl[k][i] - hz) < Math.abs(LspFreqTbl[best][i] - hz))
                    best = k;
            }
            while (LspFreqTbl[best][i] <= below && best < levels - 1)
                best++;
            idx[i] = best;
            below = LspFreqTbl[best][i];
            lsp[i] = below / 8000.0F;
        }
    }

    static int quantizeAGain(float gain)
    {
        return nearest(AGainTbl, gain);
    }

    static int quantizeSGain(float gain)
    {
        return nearest(SGainTbl, gain);
    }

    private static int nearest(float[] table, float value)
    {
        int best = 0;
        for (int i = 1; i < table.length; i++)
        {
            if (Math.abs(table[i] - value) < Math.abs(table[best] - value))
                best = i;
        }
        return best;
    }

    /**
     * Builds the adaptive code vector of a delay in {@code acBuf[147..186]}, after the 147
     * samples of past excitation, with an 8 point interpolation of fractional delays.
     */
    static void getACodeVec8(float delay, float[] acBuf)
    {
        getACodeVec(delay, acBuf, 8);
    }

    /**
     * Builds the adaptive code vector of a delay in {@code acBuf[147..186]}, with a 40 point
     * interpolation of fractional delays.
     */
    static void getACodeVec40(float delay, float[] acBuf)
    {
        getACodeVec(delay, acBuf, 40);
    }

    /**
     * A delay shorter than the vector repeats the vector's own start; a fractional delay is
     * interpolated with a Hamming-windowed sinc of {@code taps} points.
     */
    private static void getACodeVec(float delay, float[] acBuf, int taps)
    {
        int whole = (int)delay;
        float frac = delay - whole;
        for (int m = 0; m < 40; m++)
        {
            int n = 147 + m;
            if (frac == 0.0F)
            {
                acBuf[n] = acBuf[n - whole];
                continue;
            }
            // The sample wanted lies mu past acBuf[base].
            int base = n - whole - 1;
            double mu = 1.0 - frac;
            double sum = 0.0;
            for (int t = 1 - taps / 2; t <= taps / 2; t++)
            {
                int i = base + t;
                if (i < 0 || i >= n)
                    continue;
                double x = t - mu;
                double window = 0.54 + 0.46 * Math.cos(Math.PI * x / (taps / 2));
                sum += acBuf[i] * window * Math.sin(Math.PI * x) / (Math.PI * x);
            }
            acBuf[n] = (float)sum;
        }
    }

    /**
     * Adds the gain-scaled adaptive code vector of a delay to a subframe's excitation, then
     * shifts the excitation into the past excitation buffer.
     */
    static void updateACB(float delay, float gain, float[] acBuf, float[] excitation)
    {
        getACodeVec40(delay, acBuf);
        for (int i = 0; i < 40; i++)
            excitation[i] += gain * acBuf[147 + i];
        System.arraycopy(acBuf, 40, acBuf, 0, 107);
        System.arraycopy(excitation, 0, acBuf, 107, 40);
    }

    /**
     * Packs the frame parameters into 18 bytes.
     */
    void pack(byte[] buf, int off)
    {
        Arrays.fill(buf, off, off + 18, (byte)0);
        int bit = off * 8;
        for (int i = 0; i < 10; i++)
            bit = putBits(buf, bit, lspi[i], LSP_BITS[i]);
        for (int sf = 0; sf < 4; sf++)
        {
            bit = putBits(buf, bit, adi[sf], ADI_BITS);
            bit = putBits(buf, bit, agi[sf], AGI_BITS);
            bit = putBits(buf, bit, sci[sf], SCI_BITS);
            bit = putBits(buf, bit, sgi[sf], SGI_BITS);
        }
    }

    /**
     * Unpacks the frame parameters from 18 bytes.
     */
    void unpack(byte[] buf, int off)
    {
        int[] bit = {off * 8};
        for (int i = 0; i < 10; i++)
            lspi[i] = getBits(buf, bit, LSP_BITS[i]);
        for (int sf = 0; sf < 4; sf++)
        {
            adi[sf] = getBits(buf, bit, ADI_BITS);
            agi[sf] = getBits(buf, bit, AGI_BITS);
            sci[sf] = getBits(buf, bit, SCI_BITS);
            sgi[sf] = getBits(buf, bit, SGI_BITS);
        }
    }

    private static int putBits(byte[] buf, int bit, int value, int count)
    {
        for (int b = count - 1; b >= 0; b--, bit++)
        {
            if (((value >> b) & 1) != 0)
                buf[bit >> 3] |= (byte)(0x80 >> (bit & 7));
        }
        return bit;
    }

    private static int getBits(byte[] buf, int[] bit, int count)
    {
        int value = 0;
        for (int b = 0; b < count; b++, bit[0]++)
            value = (value << 1) | ((buf[bit[0] >> 3] >> (7 - (bit[0] & 7))) & 1);
        return value;
    }
}
