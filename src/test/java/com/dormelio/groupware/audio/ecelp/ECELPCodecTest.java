/*
 * Checks the voice codec on synthetic input. A 440 Hz tone is encoded, decoded and compared with
 * the input by lag-tolerant correlation and by RMS loudness. Three frames of silence must encode
 * to one multi-frame packet and decode back quiet. Encoding or decoding before the codec is opened
 * must throw IllegalStateException, and partial frames, empty data or null data must throw
 * IllegalArgumentException.
 */
package com.dormelio.groupware.audio.ecelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The voice codec the audio module sends and plays with (the Java codec where the native one is
 * missing, as on this machine).
 */
public class ECELPCodecTest
{
    /** A second of a 440 Hz tone at 8 kHz, in frames of 160 samples. */
    private static short[] tone(int frames)
    {
        // The length is a whole number of frames, so the result is always something encode
        // accepts; tone(50) gives 50 × 160 = 8000 samples.
        short[] s = new short[frames * ECELPCodec.FRAME_LEN];
        // An amplitude of 8000 stays well inside the short range, and i / SAMP_RATE turns the
        // sample index into seconds for the sine's phase.
        for (int i = 0; i < s.length; i++)
            s[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / (double) ECELPCodec.SAMP_RATE));
        return s;
    }

    private static double rms(short[] s, int from, int to)
    {
        double sum = 0;
        for (int i = from; i < to; i++)
            sum += (double) s[i] * s[i];
        // Takes the RMS over the half-open range [from, to), so callers must pass a non-empty
        // range.
        return Math.sqrt(sum / (to - from));
    }

    /** The best normalized correlation of b against a, over small lags (the codec delays a little). */
    private static double correlation(short[] a, short[] b, int from, int to)
    {
        double best = 0;
        // Lags 0 to 199 are tried and the best score is kept, so a decoder delay of up to 199
        // samples still lines up. Because best starts at 0, an inverted match scores 0 rather than
        // a negative value.
        for (int lag = 0; lag < 200; lag++)
        {
            double ab = 0, aa = 0, bb = 0;
            // The loop stops at to - lag so that b[i + lag] never reads past to; the compared
            // window shrinks as the lag grows.
            for (int i = from; i < to - lag; i++)
            {
                ab += (double) a[i] * b[i + lag];
                aa += (double) a[i] * a[i];
                bb += (double) b[i + lag] * b[i + lag];
            }
            // Dividing by sqrt(aa * bb) makes the score independent of gain, so loudness is judged
            // separately by the RMS ratio.
            best = Math.max(best, ab / Math.sqrt(aa * bb));
        }
        return best;
    }

    @Test
    public void speechEncodedInEighteenBytesPerFrameIsDecodedBackToTheSameSound()
    {
        ECELPCodec codec = new ECELPCodec();
        // Both open calls report success as a boolean, and they are asserted so that a failure to
        // open shows up here rather than as a later exception.
        assertTrue(codec.openEncoder());
        assertTrue(codec.openDecoder());

        short[] speech = tone(50);
        byte[] encoded = codec.encode(speech);
        // Each 160-sample frame becomes a fixed number of bytes, so 50 frames give exactly 50 ×
        // ENCODED_FRAME_SIZE bytes with no header.
        assertEquals(50 * ECELPCodec.ENCODED_FRAME_SIZE, encoded.length);

        short[] decoded = codec.decode(encoded);
        assertEquals(speech.length, decoded.length);
        // after the first frames the decoder has settled: the tone comes back, about as loud
        int from = 10 * ECELPCodec.FRAME_LEN;
        assertTrue("correlation " + correlation(speech, decoded, from, speech.length),
            correlation(speech, decoded, from, speech.length) > 0.8);
        // Any gain within a factor of two passes, for example 0.7 × or 1.5 ×.
        double ratio = rms(decoded, from, speech.length) / rms(speech, from, speech.length);
        assertTrue("loudness ratio " + ratio, ratio > 0.5 && ratio < 2.0);

        codec.closeEncoder();
        codec.closeDecoder();
    }

    @Test
    public void silenceStaysQuietAndPacketsOfSeveralFramesDecodeAsOne()
    {
        ECELPCodec codec = new ECELPCodec();
        codec.openEncoder();
        codec.openDecoder();
        // the module sends packets of several 20 ms frames (three here, 60 ms)
        byte[] packet = codec.encode(new short[3 * ECELPCodec.FRAME_LEN]);
        // 3 × 18 = 54 bytes, and decoding gives back 3 × 160 = 480 samples.
        assertEquals(54, packet.length);
        short[] decoded = codec.decode(packet);
        assertEquals(480, decoded.length);
        // An RMS of 200 is far below the 8000-amplitude tone, so decoded silence must stay near
        // zero.
        assertTrue("silence decodes loud: " + rms(decoded, 0, decoded.length), rms(decoded, 0, decoded.length) < 200);
    }

    @Test
    public void partialFramesAndAClosedCodecAreRefused()
    {
        // This codec is never opened before the first two calls.
        ECELPCodec codec = new ECELPCodec();
        try
        {
            codec.encode(new short[160]);
            fail("encoded while closed");
        }
        catch (IllegalStateException expected)
        {
        }
        try
        {
            codec.decode(new byte[18]);
            fail("decoded while closed");
        }
        catch (IllegalStateException expected)
        {
        }
        codec.openEncoder();
        codec.openDecoder();
        // 0, 100 and 200 samples are no frame, less than a frame, and one frame plus part of
        // another. None of them is a positive multiple of 160.
        for (int bad : new int[] {0, 100, 200})
        {
            try
            {
                codec.encode(new short[bad]);
                fail(bad + " samples encoded");
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
        // 0, 17 and 20 bytes are none, or not a positive multiple of the 18-byte frame.
        for (int bad : new int[] {0, 17, 20})
        {
            try
            {
                codec.decode(new byte[bad]);
                fail(bad + " bytes decoded");
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
        try
        {
            // Null input is refused with IllegalArgumentException, the same exception used for bad
            // lengths.
            codec.decode(null);
            fail("null decoded");
        }
        catch (IllegalArgumentException expected)
        {
        }
    }
}
