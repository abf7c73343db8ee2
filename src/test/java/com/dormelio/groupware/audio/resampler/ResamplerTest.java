/*
 * Checks that resampling 70 samples from 8000 to 7000 in one call, and in ten 7-sample calls on
 * one Resampler, produce the same samples. A stream fed in pieces must match the same stream fed
 * whole.
 */
package com.dormelio.groupware.audio.resampler;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

public class ResamplerTest
{
    /** Pieces whose output count equals their input count are still interpolated. */
    @Test
    public void piecewiseMatchesWhole()
    {
        short[] src = new short[70];
        for (int i = 0; i < src.length; i++)
            src[i] = (short) (8000 * Math.sin(2 * Math.PI * i / 20.0));

        short[] whole = new short[70];
        // n is how many samples were written; 70 output slots are enough, since the output rate is
        // lower than the input rate.
        int n = new Resampler(8000, 4).resampleWithoutFiltering(src, 0, 70, 7000, whole, 0);

        Resampler r = new Resampler(8000, 4);
        short[] pieces = new short[70];
        int m = 0;
        for (int off = 0; off < 70; off += 7)
            m += r.resampleWithoutFiltering(src, off, 7, 7000, pieces, m);

        // Only the written prefixes are compared, so the counts must match as well.
        assertArrayEquals(Arrays.copyOf(whole, n), Arrays.copyOf(pieces, m));
    }
}
