/*
 * Holds one image as a grid of 16x16 VideoTile objects and moves pixels and encoded bytes between
 * callers and those tiles. putPixels and previewPixels smooth the input with a 3x3 low-pass kernel
 * and then give each tile its region. getCompactEncoding and getFastEncoding pack the output of
 * each tile that yields any into one byte stream. putEncoding routes each record of such a stream
 * back to its tile, and getPixels gathers the tiles into one row-major buffer, optionally
 * sharpened with a 3x3 high-pass kernel. Static counters gather encoding statistics across all
 * frames until logStatistics reports and resets them.
 */
package com.dormelio.groupware.video;

import com.dormelio.util.Debug;

/**
 * The frame storage class contains a store of VideoTile objects and
 * knows how to disassemble "getPixels" requests into a series of calls to
 * specific VideoTile objects, then re-assemble the request into a single output
 * buffer.
 */
public class VideoFrame
{
    /**
     * Bit 7 of a tile record's first byte. When it is clear, the record belongs to the tile after
     * the last one written; when it is set, a position byte follows.
     */
    private static final int TILE_POS_IMPLICIT = 0;

    private static final int TILE_POS_EXPLICIT = 128;

    private static final int TILE_POS_MASK = 128;

    private static final int ALPHA_MASK = 0xff000000;

    private static final int BLUE8_MASK = 0xff;

    /**
     * setQuality accepts only these four values. For the two coarse ones, the sharpening pass in
     * getPixels and previewPixels works tile by tile.
     */
    public static final int COARSE_GRAYS = 0;

    public static final int COARSE_COLOR = 1;

    public static final int FINE_GRAYS = 2;

    public static final int FINE_COLOR = 3;

    private static final int GREEN8_SHIFT = 8;

    public static final int INVALID_QUALITY = -1;

    /**
     * Upper clamp for sharpening: at 8 the high-pass denominator, 9 - sharpening, reaches 1, its
     * smallest positive value.
     */
    public static final int MAX_SHARPENING_LEVEL = 8;

    private static final int TILE_DIM = 16;

    private static final int RED8_SHIFT = 16;

    /**
     * A 3x3 smoothing kernel listed row by row from the top-left. Its weights sum to 16, so a flat
     * area keeps its value.
     */
    private static final int[] LOW_PASS_NUMERS = { 1, 2, 1, 2, 4, 2, 1, 2, 1 };

    private static final int LOW_PASS_DENOM = sum(LOW_PASS_NUMERS);

    /**
     * Encoding statistics shared by every VideoFrame. The two encoders add to the sent pair,
     * putEncoding adds to the received pair, and logStatistics resets both.
     */
    private static int receivedEncodingCnt = 0;

    private static long receivedEncodingCumLen = 0;

    private static int sentEncodingCnt = 0;

    private static long sentEncodingCumLen = 0;

    private int frameHeight;

    private int frameWidth;

    private int quality;

    private int tileCnt;

    private int tileColCnt;

    private int tileRowCnt;

    /**
     * Tiles are stored in row-major order: the tile at column c and row r sits at index c + r *
     * tileColCnt.
     */
    private VideoTile[] tileStore;

    private int[] filterBuf = null;

    /**
     * Created on the first sharpened getPixels call and reused after that; it holds the
     * unsharpened tile output that the high-pass filter reads.
     */
    private int[] highPassBuf = null;

    private int highPassDenom = 0;

    private int[] highPassNumers = null;

    /**
     * Smoothed copy of the input, created on first use by putPixels or previewPixels and reused
     * afterwards.
     */
    private int[] lowPassBuf = null;

    /**
     * Rejects sizes that are not positive multiples of 16. For example, 176x144 gives 11 columns
     * by 9 rows, so 99 tiles, each starting at FINE_COLOR.
     */
    public VideoFrame(int frameWidth, int frameHeight)
    {
        // At most 16 tiles per direction, since a tile position is packed into 4 bits
        if (frameWidth < 1 || frameWidth % TILE_DIM != 0
                || frameWidth / TILE_DIM > 16) {
            throw new IllegalArgumentException("Width invalid: "
                    + String.valueOf(frameWidth));
        }
        if (frameHeight < 1 || frameHeight % TILE_DIM != 0
                || frameHeight / TILE_DIM > 16) {
            throw new IllegalArgumentException("Height invalid: "
                    + String.valueOf(frameHeight));
        }
        this.frameHeight = frameHeight;
        this.frameWidth = frameWidth;
        quality = FINE_COLOR;
        tileColCnt = frameWidth / TILE_DIM;
        tileRowCnt = frameHeight / TILE_DIM;
        tileCnt = tileColCnt * tileRowCnt;
        tileStore = new VideoTile[tileCnt];
        for (int idx = 0; idx < tileCnt; idx++) {
            tileStore[idx] = new VideoTile();
            tileStore[idx].setQuality(quality);
        }
    }

    /**
     * Clear all data in the frame.
     */
    public synchronized void clear()
    {
        for (int idx = 0; idx < tileCnt; idx++) {
            tileStore[idx].clear();
        }
    }

    /**
     * Discard the pixel history of every tile.
     */
    public void discardHistory()
    {
        for (int idx = 0; idx < tileCnt; idx++) {
            tileStore[idx].discardHistory();
        }
    }

    /**
     * Releases the tiles and sets tileCnt to 0, so later loops bounded by tileCnt do nothing.
     */
    public synchronized void dispose()
    {
        filterBuf = null;
        for (int idx = 0; idx < tileCnt; idx++) {
            tileStore[idx].dispose();
            tileStore[idx] = null;
        }
        tileCnt = 0;
        tileStore = null;
    }

    /**
     * Applies a 3x3 kernel to the width-by-height rectangle at (x, y) of row-major buffers whose
     * rows are srcWidth long, writing into dstBuf. Pixels on the rectangle's outer rows and
     * columns are copied unchanged, because their neighbourhoods would reach outside it. Each
     * 8-bit channel is filtered separately, and every written pixel gets alpha 0xff.
     */
    void filterPixels(int numers[], int denom, int x, int y, int width,
            int height, int srcWidth, int[] srcBuf, int[] dstBuf)
    {
        final int horizLoops = width - 1;
        final int totalDenom = denom + denom;
        int nIdx;
        int rowPos = y * srcWidth + x;
        int col;
        int row;

        System.arraycopy(srcBuf, rowPos, dstBuf, rowPos, width);
        rowPos = (y + height - 1) * srcWidth + x;
        System.arraycopy(srcBuf, rowPos, dstBuf, rowPos, width);

        rowPos = y * srcWidth + x + srcWidth;
        for (row = y + height - 2; row > y; row--) {
            dstBuf[rowPos] = srcBuf[rowPos];
            dstBuf[rowPos + horizLoops] = srcBuf[rowPos + horizLoops];
            rowPos += srcWidth;
        }

        for (row = height - 2; row > 0; row--) {
            int colPos = (y + row) * srcWidth + (x + 1);
            for (col = horizLoops - 1; col > 0; col--) {
                int alpha;
                int b = 0;
                int r = 0;
                int g = 0;
                nIdx = 0;
                // Weights are read in row order, from the row above (j = -1) to the row below and
                // left to right within each row, which matches the layout of the kernel arrays.
                for (int j = -1; j < 2; j++) {
                    for (int k = -1; k < 2; k++) {
                        int n = numers[nIdx++];
                        int pix = srcBuf[colPos + j * srcWidth + k];
                        b += n * (pix & BLUE8_MASK);
                        g += n * ((pix >> GREEN8_SHIFT) & BLUE8_MASK);
                        r += n * ((pix >> RED8_SHIFT) & BLUE8_MASK);
                    }
                }
                // (2*sum + denom) / (2*denom) rounds sum/denom to the nearest integer for
                // non-negative sums. For example, sum 40 and denom 16 give 96/32 = 3, where plain
                // division gives 2.
                b = (b + b + denom) / totalDenom;
                g = (g + g + denom) / totalDenom;
                r = (r + r + denom) / totalDenom;
                // Some high-pass weights are negative, so a channel can fall outside 0..255 and is
                // clamped.
                if (b < 0) {
                    b = 0;
                } else if (b > 255) {
                    b = 255;
                }
                if (g < 0) {
                    g = 0;
                } else if (g > 255) {
                    g = 255;
                }
                if (r < 0) {
                    r = 0;
                } else if (r > 255) {
                    r = 255;
                }
                alpha = 0xff000000 + (r << RED8_SHIFT) + (g << GREEN8_SHIFT)
                        + b;
                dstBuf[colPos] = alpha;
                colPos++;
            }
        }
    }

    /**
     * Writes one record for each tile whose encoder returns a positive length, in row-major order,
     * and returns the total byte count. For example, if only tiles 0, 1 and 3 of an 11-column
     * frame produce output, tiles 0 and 1 are implicit, and tile 3 is explicit with position byte
     * 48.
     */
    public synchronized int getCompactEncoding(byte[] destBuf)
    {
        int destPos = 0;
        int lastPos = -1;

        for (int row = 0; row < tileRowCnt; row++) {
            for (int col = 0; col < tileColCnt; col++) {
                int idx = col + row * tileColCnt;
                int posFlag;
                int posLen;
                if (idx == lastPos + 1) {
                    posFlag = TILE_POS_IMPLICIT;
                    posLen = 0;
                } else {
                    posFlag = TILE_POS_EXPLICIT;
                    posLen = 1;
                }
                // When a position byte is needed, the tile writes one byte further on, which
                // leaves room for the flag byte in front.
                int tileLen = tileStore[idx].getCompactEncoding(destBuf,
                        destPos + posLen);
                if (tileLen > 0) {
                    // Moves the tile's first byte, with the flag ORed in, to destPos. For an
                    // explicit record, the byte it came from is then overwritten by the position,
                    // so the tile's first byte must have bit 7 clear.
                    destBuf[destPos] = (byte) (posFlag | destBuf[destPos
                            + posLen]);
                    if (posLen > 0) {
                        // The column goes in the high 4 bits and the row in the low 4 bits, as
                        // putEncoding unpacks them; for example, column 3, row 0 gives 48.
                        destBuf[destPos + 1] = (byte) ((col * TILE_DIM) + row);
                    }
                    destPos += posLen + tileLen;
                    // Tiles with no output leave lastPos behind, so the next tile that is written
                    // becomes explicit.
                    lastPos = idx;
                }
            }
        }
        sentEncodingCnt++;
        sentEncodingCumLen += destPos;
        return destPos;
    }

    /**
     * Uses the same record layout and position rules as getCompactEncoding, but each tile encodes
     * through its own getFastEncoding.
     */
    public synchronized int getFastEncoding(byte[] destBuf)
    {
        int destPos = 0;
        int lastPos = -1;

        for (int row = 0; row < tileRowCnt; row++) {
            for (int col = 0; col < tileColCnt; col++) {
                int idx = col + row * tileColCnt;
                int posFlag;
                int posLen;
                if (idx == lastPos + 1) {
                    posFlag = TILE_POS_IMPLICIT;
                    posLen = 0;
                } else {
                    posFlag = TILE_POS_EXPLICIT;
                    posLen = 1;
                }
                int tileLen = tileStore[idx].getFastEncoding(destBuf, destPos
                        + posLen);
                if (tileLen > 0) {
                    destBuf[destPos] = (byte) (posFlag | destBuf[destPos
                            + posLen]);
                    if (posLen > 0) {
                        destBuf[destPos + 1] = (byte) ((col * TILE_DIM) + row);
                    }
                    destPos += posLen + tileLen;
                    lastPos = idx;
                }
            }
        }
        sentEncodingCnt++;
        sentEncodingCumLen += destPos;
        return destPos;
    }

    /**
     * Gathers every tile into a row-major buffer of frameWidth*frameHeight pixels. Without
     * sharpening, the tiles write straight into destBuf; with sharpening, they write into
     * highPassBuf, which is then filtered into destBuf.
     */
    public synchronized void getPixels(int[] destBuf, int sharpening)
    {
        int[] pxlBuf;

        if (sharpening > 0) {
            if (highPassBuf == null) {
                highPassBuf = new int[frameWidth * frameHeight];
            }
            pxlBuf = highPassBuf;
        } else {
            pxlBuf = destBuf;
        }

        int idx = 0;
        for (int row = 0; row < tileRowCnt; row++) {
            for (int col = 0; col < tileColCnt; col++) {
                tileStore[idx++].getPixels(pxlBuf, col * TILE_DIM, row
                        * TILE_DIM, frameWidth);
            }
        }
        if (sharpening > 0) {
            setHighPassFilter(sharpening);
            // For the coarse qualities, as tile 0 reports them, each tile is filtered on its own,
            // so the kernel never mixes pixels across tile borders. Otherwise only the frame's
            // outer ring is left unsharpened.
            switch (tileStore[0].getTrueQuality()) {
            case VideoFrame.COARSE_COLOR:
            case VideoFrame.COARSE_GRAYS:
                for (int y = 0; y < frameHeight; y += TILE_DIM) {
                    for (int x = 0; x < frameWidth; x += TILE_DIM) {
                        filterPixels(highPassNumers, highPassDenom, x, y,
                                TILE_DIM, TILE_DIM, frameWidth, highPassBuf,
                                destBuf);
                    }
                }
                break;
            default:
                filterPixels(highPassNumers, highPassDenom, 0, 0, frameWidth,
                        frameHeight, frameWidth, highPassBuf, destBuf);
                break;
            }
        }
    }

    public int getMaxEncodingLength()
    {
        return tileCnt * 514;
    }

    /**
     * Gives the same figure from a size alone. Integer division drops partial tiles; for example,
     * 176x144 gives 11 * 9 * 514 = 50,886.
     */
    public static int getMaxEncodingLength(int width, int height)
    {
        return (width / TILE_DIM) * (height / TILE_DIM) * 514;
    }

    public int getQuality()
    {
        return quality;
    }

    /**
     * Only the tile counts are checked before tiles are paired index by index, with quarter passed
     * through to each.
     */
    public synchronized void importPixels(VideoFrame srcFrame, boolean quarter)
    {
        if (srcFrame.tileCnt != tileCnt) {
            throw new IllegalArgumentException("Tile counts are different");
        }
        VideoTile[] srcTiles = srcFrame.tileStore;
        for (int idx = 0; idx < tileCnt; idx++) {
            tileStore[idx].importPixels(srcTiles[idx], quarter);
        }
    }

    /**
     * Logs the count and mean length, to one decimal, of the encodings received and of those sent
     * since the last call, skipping a side that has none. It then resets those counters and has
     * VideoTile log its own figures.
     */
    public static void logStatistics()
    {
        double val;

        if (receivedEncodingCnt > 0) {
            Debug.log("VideoFrame.receivedEncodingCnt = "
                    + String.valueOf(receivedEncodingCnt));
            // For example, 3 encodings totalling 1000 bytes give 3333.33 + 0.5, truncated to 3333
            // and logged as 333.3.
            val = 10.0 * ((double) receivedEncodingCumLen)
                    / ((double) receivedEncodingCnt) + 0.5;
            val = (int) val;
            val = val / 10.0;
            Debug.log("VideoFrame.avgReceivedEncodingLen = "
                    + String.valueOf(val));
            receivedEncodingCnt = 0;
            receivedEncodingCumLen = 0;
        }
        if (sentEncodingCnt > 0) {
            Debug.log("VideoFrame.sentEncodingCnt = "
                    + String.valueOf(sentEncodingCnt));
            val = 10.0 * ((double) sentEncodingCumLen)
                    / ((double) sentEncodingCnt) + 0.5;
            val = (int) val;
            val = val / 10.0;
            Debug.log("VideoFrame.avgSentEncodingLen = " + String.valueOf(val));
            sentEncodingCnt = 0;
            sentEncodingCumLen = 0;
        }
        VideoTile.logStatistics();
    }

    /**
     * Smooths pxlBuf into lowPassBuf and passes each tile its region of lowPassBuf through
     * previewPixels. It then writes lowPassBuf back into pxlBuf, sharpened as in getPixels or
     * copied as it is. pxlBuf is therefore both input and output.
     */
    public synchronized void previewPixels(int[] pxlBuf, int sharpening)
    {
        if (lowPassBuf == null) {
            lowPassBuf = new int[frameWidth * frameHeight];
        }
        filterPixels(LOW_PASS_NUMERS, LOW_PASS_DENOM, 0, 0, frameWidth,
                frameHeight, frameWidth, pxlBuf, lowPassBuf);
        int idx = 0;
        for (int row = 0; row < tileRowCnt; row++) {
            for (int col = 0; col < tileColCnt; col++) {
                tileStore[idx++].previewPixels(lowPassBuf, col * TILE_DIM, row
                        * TILE_DIM, frameWidth);
            }
        }
        if (sharpening > 0) {
            setHighPassFilter(sharpening);
            switch (tileStore[0].getTrueQuality()) {
            case VideoFrame.COARSE_COLOR:
            case VideoFrame.COARSE_GRAYS:
                for (int y = 0; y < frameHeight; y += TILE_DIM) {
                    for (int x = 0; x < frameWidth; x += TILE_DIM) {
                        filterPixels(highPassNumers, highPassDenom, x, y,
                                TILE_DIM, TILE_DIM, frameWidth, lowPassBuf,
                                pxlBuf);
                    }
                }
                break;
            default:
                filterPixels(highPassNumers, highPassDenom, 0, 0, frameWidth,
                        frameHeight, frameWidth, lowPassBuf, pxlBuf);
                break;
            }
        } else {
            System.arraycopy(lowPassBuf, 0, pxlBuf, 0, lowPassBuf.length);
        }
    }

    /**
     * Decodes a stream in the record layout that the two encoders write. Implicit records go to
     * the tile after the last one decoded, starting at tile 0. Each tile's putEncoding returns how
     * many bytes it consumed, and srcPos advances by that count.
     */
    public synchronized void putEncoding(byte[] srcBuf, int srcLen)
    {
        int srcPos = 0;
        int idx = -1;
        int prevCmd = -1;

        if (srcLen > srcBuf.length) {
            throw new IllegalArgumentException("Invalid encodingLen");
        }

        while (srcPos < srcLen) {
            // cmd is the low 7 bits of the byte, kept only to label errors; for example, byte 0x85
            // gives cmd 5 with an explicit position.
            final int cmd = (srcBuf[srcPos] & 0x000000ff)
                    - (srcBuf[srcPos] & TILE_POS_MASK);
            final int pos = srcBuf[srcPos] & TILE_POS_MASK;
            try {
                if (pos == TILE_POS_IMPLICIT) {
                    if (idx + 1 >= tileCnt) {
                        throw new IllegalArgumentException(
                                "Tile index out of range: "
                                        + String.valueOf(idx + 1));
                    }
                    srcPos += tileStore[++idx].putEncoding(srcBuf, srcPos);
                } else {
                    srcPos++;
                    if (srcPos >= srcLen) {
                        throw new IllegalArgumentException(
                                "Truncated tile position");
                    }
                    byte coord = srcBuf[srcPos];
                    int col = (coord >> 4) & 0x0f;
                    int row = coord & 0x0f;
                    if (col >= tileColCnt || row >= tileRowCnt) {
                        throw new IllegalArgumentException(
                                "Tile position out of range: "
                                        + String.valueOf(col) + ","
                                        + String.valueOf(row));
                    }
                    idx = col + row * tileColCnt;
                    // Temporarily put the tile's type byte over the position byte
                    srcBuf[srcPos] = (byte) (srcBuf[srcPos - 1]
                            - TILE_POS_EXPLICIT);
                    // Subtracting 128 clears bit 7 once the result is cast to byte; for example,
                    // 0x85 (-123) becomes 5. The tile therefore reads an implicit-style record at
                    // srcPos, and the flag byte was already counted by the srcPos++ above.
                    int consumed = tileStore[idx].putEncoding(srcBuf, srcPos);
                    // Puts the position byte back after the tile has read its record.
                    srcBuf[srcPos] = coord;
                    srcPos += consumed;
                }
                prevCmd = cmd;
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException(ex.toString()
                        + " (prevEncodingType = " + String.valueOf(prevCmd)
                        + ")");
            }
        }
        receivedEncodingCnt++;
        receivedEncodingCumLen += srcPos;
    }

    /**
     * Smooths the incoming pixels into lowPassBuf and gives each tile its 16x16 region of the
     * result; pxlBuf itself is not written.
     */
    public synchronized void putPixels(int[] pxlBuf)
    {
        if (lowPassBuf == null) {
            lowPassBuf = new int[frameWidth * frameHeight];
        }
        filterPixels(LOW_PASS_NUMERS, LOW_PASS_DENOM, 0, 0, frameWidth,
                frameHeight, frameWidth, pxlBuf, lowPassBuf);
        int idx = 0;

        for (int row = 0; row < tileRowCnt; row++) {
            for (int col = 0; col < tileColCnt; col++) {
                tileStore[idx++].putPixels(lowPassBuf, col * TILE_DIM, row
                        * TILE_DIM, frameWidth);
            }
        }

    }

    /**
     * Surrounds a centre weight of 25 - sharpening with weights of -2, so the weights sum to 9 -
     * sharpening and a flat area keeps its value. For example, sharpening 1 gives centre 24 and
     * denominator 8.
     */
    private void setHighPassFilter(int sharpening)
    {
        if (sharpening > MAX_SHARPENING_LEVEL) {
            sharpening = MAX_SHARPENING_LEVEL;
        }
        if (highPassNumers == null) {
            highPassNumers = new int[9];
            for (int i = 0; i < highPassNumers.length; i++) {
                highPassNumers[i] = -2;
            }
        }
        highPassNumers[4] = 25 - sharpening;
        highPassDenom = sum(highPassNumers);
    }

    /**
     * Throws on anything other than the four quality constants, and pushes the value to the tiles
     * only when it changes.
     */
    public synchronized void setQuality(int q)
    {
        switch (q) {
        case COARSE_COLOR:
        case COARSE_GRAYS:
        case FINE_COLOR:
        case FINE_GRAYS:
            if (q != quality) {
                quality = q;
                for (int idx = 0; idx < tileCnt; idx++) {
                    tileStore[idx].setQuality(quality);
                }
            }
            break;
        default:
            throw new IllegalArgumentException("Invalid quality: "
                    + String.valueOf(q));
        }
    }

    private static int sum(int[] nums)
    {
        int sum = 0;

        for (int i = 0; i < nums.length; i++) {
            sum += nums[i];
        }
        return sum;
    }
}
