/*
 * Checks the codec end to end through a sending and a receiving frame. putPixels fills the sender,
 * getEncoding writes bytes into a buffer, putEncoding hands them to the receiver, and getPixels
 * reads the result back. The helpers build a smooth picture with a bright 16x16 square and measure
 * the mean per-channel difference, so each test can compare what went in with what came out. The
 * change test sends a full refresh first and then partial encodings, so the receiver's state
 * carries over from one send to the next.
 */
package com.dormelio.groupware.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The video codec as the video module's sender and receiver use it: pixels into a frame, the
 * frame's encoding over to another frame, and its pixels back.
 */
public class VideoFrameTest
{
    /**
     * Every full-size pixel buffer here holds W * H ints.
     */
    private static final int W = VideoFrame.FINE_WIDTH, H = VideoFrame.FINE_HEIGHT;

    /** A smooth colored picture, with a bright square at (x, y). */
    private static int[] picture(int x, int y)
    {
        // Pixels are packed 0xRRGGBB ints in row-major order, so pixel (i, j) sits at j * W + i.
        int[] p = new int[W * H];
        for (int j = 0; j < H; j++)
        {
            for (int i = 0; i < W; i++)
            {
                // The square spans 16 pixels each way; for picture(100, 100) it covers columns and
                // rows 100 to 115.
                boolean square = i >= x && i < x + 16 && j >= y && j < y + 16;
                // Outside the square, red rises with the column and green with the row, one step
                // for every two pixels; at (10, 20) that gives r = 45, g = 70, b = 120.
                int r = square ? 250 : 40 + i / 2, g = square ? 250 : 60 + j / 2, b = square ? 250 : 120;
                p[j * W + i] = r << 16 | g << 8 | b;
            }
        }
        return p;
    }

    /** The mean difference of the channels of two pictures of w x h. */
    private static double difference(int[] a, int[] b, int w, int h)
    {
        long sum = 0;
        for (int k = 0; k < w * h; k++)
        {
            // Shifts of 0, 8 and 16 take blue, green and red in turn, and the top byte is ignored.
            for (int shift = 0; shift <= 16; shift += 8)
                sum += Math.abs((a[k] >> shift & 0xff) - (b[k] >> shift & 0xff));
        }
        // Dividing by three channels times the pixel count gives the mean absolute difference per
        // channel, on a scale of 0 to 255.
        return sum / (3.0 * w * h);
    }

    /** Sends the sender's frame to the receiver; returns the encoding's length. */
    private static int send(VideoFrame sender, VideoFrame receiver, boolean refreshAll)
    {
        // The buffer is sized from getMaxEncodingLength plus one byte.
        byte[] buffer = new byte[VideoFrame.getMaxEncodingLength() + 1];
        // getEncoding returns how many bytes it wrote, and only that many are handed to the
        // receiver.
        int length = sender.getEncoding(refreshAll, buffer);
        receiver.putEncoding(buffer, length);
        return length;
    }

    @Test
    public void aFrameArrivesAsItWasTaken()
    {
        VideoFrame sender = new VideoFrame(), receiver = new VideoFrame();
        int[] source = picture(100, 100);
        sender.putPixels(VideoFrame.FINE_RES, source.clone());
        send(sender, receiver, true);

        int[] shown = new int[W * H];
        // getPixels returns the resolution it filled.
        assertEquals(VideoFrame.FINE_RES, receiver.getPixels(shown));
        assertEquals(VideoFrame.FINE_COLOR, receiver.getTrueQuality());
        double d = difference(source, shown, W, H);
        assertTrue("mean difference " + d, d < 6);
    }

    @Test
    public void onlyTheChangedBlocksAreSent()
    {
        VideoFrame sender = new VideoFrame(), receiver = new VideoFrame();
        int whole = 0;
        sender.putPixels(VideoFrame.FINE_RES, picture(100, 100).clone());
        whole = send(sender, receiver, true);

        // the square moves: runs of unchanged blocks, then the changed ones
        int[] moved = picture(200, 160);
        sender.putPixels(VideoFrame.FINE_RES, moved.clone());
        int part = send(sender, receiver, false);
        // The partial encoding must come to less than a quarter of the full refresh's length.
        assertTrue("encoding " + part + " of " + whole, part < whole / 4);

        int[] shown = new int[W * H];
        receiver.getPixels(shown);
        double d = difference(moved, shown, W, H);
        assertTrue("mean difference " + d, d < 6);
        // the square is where it went, not where it was
        assertTrue((shown[168 * W + 208] & 0xff) > 200);
        assertTrue((shown[108 * W + 108] & 0xff) < 200);

        // nothing changed: only the quality goes
        sender.putPixels(VideoFrame.FINE_RES, moved.clone());
        // An unchanged frame sent without a full refresh is expected to encode to exactly one
        // byte.
        assertEquals(1, send(sender, receiver, false));
    }

    @Test
    public void aCoarseGrayFrameIsScaledAndWithoutColor()
    {
        VideoFrame sender = new VideoFrame(), receiver = new VideoFrame();
        sender.setQuality(VideoFrame.COARSE_GRAYS);
        sender.putPixels(VideoFrame.FINE_RES, picture(100, 100));
        int length = send(sender, receiver, true);
        assertTrue(length <= VideoFrame.getMaxEncodingLength(VideoFrame.COARSE_GRAYS));

        // The buffer holds 80 x 64 ints, but only the first 80 x 60 pixels are checked.
        int[] shown = new int[80 * 64];
        assertEquals(VideoFrame.COARSE_RES, receiver.getPixels(shown));
        assertEquals(VideoFrame.COARSE_GRAYS, receiver.getTrueQuality());
        for (int k = 0; k < 80 * 60; k++)
        {
            int r = shown[k] >> 16 & 0xff, g = shown[k] >> 8 & 0xff, b = shown[k] & 0xff;
            // A gray pixel has three equal channels.
            assertTrue("pixel " + k, r == g && g == b);
        }
    }

    @Test
    public void badInputIsRefused()
    {
        VideoFrame frame = new VideoFrame();
        try
        {
            // A length of zero is refused.
            frame.putEncoding(new byte[10], 0);
            fail("an empty encoding accepted");
        }
        catch (IllegalArgumentException expected)
        {
        }
        try
        {
            // A length of 11 is refused because it runs past the 10-byte buffer.
            frame.putEncoding(new byte[10], 11);
            fail("a length past the buffer accepted");
        }
        catch (IllegalArgumentException expected)
        {
        }
        try
        {
            // 3 is not one of the known resolutions.
            frame.putPixels(3, new int[W * H]);
            fail("an unknown resolution accepted");
        }
        catch (IllegalArgumentException expected)
        {
        }
        try
        {
            VideoFrame.getMaxEncodingLength(VideoFrame.INVALID_QUALITY);
            fail("no quality accepted");
        }
        catch (IllegalArgumentException expected)
        {
        }
    }
}
