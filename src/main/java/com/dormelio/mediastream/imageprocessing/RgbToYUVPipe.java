/*
 * Writes BufferedImage frames as an uncompressed YUV4MPEG2 stream. The first emitFrame call writes
 * the stream header from that frame's size and the configured rate. Every call then writes a FRAME
 * marker followed by planar 4:4:4 Y, U and V bytes, and flushes. close closes the wrapped stream.
 */
package com.dormelio.mediastream.imageprocessing;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

public class RgbToYUVPipe {

    private int rateNumerator;
    private int rateDenominator;
    private OutputStream ostr;
    /**
     * Set after the first header write and never cleared, so the header appears once per pipe and
     * carries only the first frame's size.
     */
    private boolean headerWritten;

    public RgbToYUVPipe(int rateNumberator, int rateDenominator, OutputStream ostr) {
        this.rateNumerator = rateNumberator;
        this.rateDenominator = rateDenominator;
        this.ostr = ostr;
    }

    public void close()
            throws IOException {
        ostr.close();
    }

    public void emitFrame(BufferedImage image)
            throws IOException {
        int w = image.getWidth();
        int h = image.getHeight();

        // The stream starts with one YUV4MPEG2 header giving size, frame rate and 4:4:4 chroma.
        if (!headerWritten) {
        StringBuffer determiner = new StringBuffer();
        determiner.append("YUV4MPEG2");
        determiner.append((new StringBuilder()).append(" W").append(w).toString());
        determiner.append((new StringBuilder()).append(" H").append(h).toString());
        determiner.append((new StringBuilder()).append(" F").append(rateNumerator).append(":").append(rateDenominator).toString());
        determiner.append(" Ip A0:0 C444mpeg2\n");
        ostr.write(determiner.toString().getBytes());
        headerWritten = true;
        }
        ostr.write("FRAME\n".getBytes());

        int rgb[] = new int[w * h];
        image.getRGB(0, 0, w, h, rgb, 0, w);

        ostr.write(rgbToYuv(rgb));
        ostr.flush();
    }

    private byte[] rgbToYuv(int rgb[]) {
        // Planar layout: all Y bytes first, then all U bytes, then all V bytes, each block
        // rgb.length long.
        byte yuv[] = new byte[rgb.length * 3];
        int yIn = 0;
        int yOut = 0;
        int uOut = rgb.length;
        int vOut = rgb.length * 2;

        for(; yOut < rgb.length; yIn++) {
            int pix = rgb[yIn];
            double r = pix >> 16 & 0xff;
            double g = pix >> 8 & 0xff;
            double b = pix & 0xff;
            // Luma uses weights summing to one, so it stays within 0 to 255, but chroma can
            // overflow: pure red gives v of about 284.8, which the clamp below cuts to 255.
            double y = 0.29899999999999999D * r + 0.58699999999999997D * g + 0.114D * b;
            double u = 0.49199999999999999D * (b - y) + 128D;
            double v = 0.87700000000000001D * (r - y) + 128D;
            u = Math.max(0D, Math.min(255D, u));
            v = Math.max(0D, Math.min(255D, v));
            // The cast truncates, and values above 127 keep their unsigned bit pattern as negative
            // bytes.
            yuv[yOut++] = (byte)y;
            yuv[uOut++] = (byte)u;
            yuv[vOut++] = (byte)v;
        }

        return yuv;
    }
}
