/*
 * Decodes a byte stream of 16x16 tile definitions into 256-entry ARGB pixel arrays and tile
 * descriptors. decodeTileDefn reads a header byte, an optional explicit column and row, and an
 * optional 15-bit colour table, which is either plain or delta-compressed. It then passes the rest
 * to decodePixelEncoding, which picks the single-colour, map, block-list, point-list or raw
 * decoder by type. State carries over between calls: the last tile's position and colour table
 * drive relative positioning and table reuse, and a history cache resolves duplicate references,
 * so definitions must be decoded in stream order. Counters updated on each successful decode feed
 * showHistogramData and getStats.
 */
package com.dormelio.groupware.appshare;

import com.dormelio.util.Debug;

/**
 * This class decodes <tt>AppShareTileDefn</tt> instances into pixel
 * values.  The <tt>decodeTileDefn()</tt> method provides for decoding
 * duplicate tile definitions.
 * <p>
 */
public final class AppShareTileDecoder {

    /**
     * Current encoding format version.
     */
    public static final int CUR_ENCODING_FORMAT = 2;

    /**
     * Receives every successfully decoded definition of types 1 to 15 that is not a duplicate;
     * duplicate headers name an earlier entry by a 16-bit ID passed to lookupDuplicate.
     */
    protected AppShareHistoryCache history;
    /**
     * Position of the last decoded tile, used as the base for the three relative position modes in
     * the header; reset to 0,0 by the constructor and purgeHistory.
     */
    protected int prevCol;
    protected int prevRow;
    /**
     * Colour table of the last tile that read or reused one, kept in 15-bit form and in parallel
     * expanded ARGB form so reuse needs no re-expansion; a header with bit 0x10 set on types 0 to
     * 14 takes both.
     */
    protected short[] prevColors15;
    protected int[] prevColors32;
    /**
     * Single-entry tables holding the background colour; they seed the previous-table fields at
     * construction and after purgeHistory.
     */
    protected short[] dftColors15;
    protected int[] dftColors32;

    // Gather stats:

    protected int[] typeCount = new int[17];
    /**
     * typeCount (above) and typeBytes share one index: slots 0 to 15 are encoding types and slot
     * 16 counts duplicates; typeBytes sums the bytes consumed per slot and is a long, so the
     * percentage arithmetic below runs in long.
     */
    protected long[] typeBytes = new long[17];
    /**
     * Histogram indexed by colour table length; slot 0 counts tiles without a table of their own
     * (raw and duplicate), and a 256-entry compressed table falls outside the array and is not
     * counted.
     */
    protected int[] clutLength = new int[256];
    /**
     * Total bytes consumed by all successful decodeTileDefn calls; a call that throws adds
     * nothing.
     */
    protected int nDataBytes;

    /**
     * Constructs a tile decoder using the specified parameters.
     *
     * @param hostID the host ID of whomever is sending us encoded
     * tiles (or ourselves).
     * @param historyCnt the history size in number of tiles.
     * @param bgColor the background colour for this decoding context.
     */
    public AppShareTileDecoder(int hostID, int historyCnt, short bgColor) {
        nDataBytes = 0;
        history = new AppShareHistoryCache(hostID, historyCnt);
        prevCol = prevRow = 0;
        // The background becomes a one-entry table so that a first tile carrying the reuse flag
        // still finds a usable colour table.
        dftColors15 = new short[]{bgColor};
        dftColors32 = new int[]{expandColor(bgColor)};
        // The previous-table fields share the default arrays here; purgeHistory restores exactly
        // this state.
        prevColors15 = dftColors15;
        prevColors32 = dftColors32;
    }

    /**
     * Accesses the tile history cache.
     * @return the cache.
     */
    public AppShareHistoryCache getHistory() {
        return history;
    }

    /**
     * Show histogram data.
     */
    public void showHistogramData() {        
        Debug.message(this, "showHistogramData", "Encoding Type Histogram, w/byte counts");

        // Totals the tiles across all 17 slots to get the denominator for the count percentages.
        int countSum = 0;
        for (byte ix = 0; ix < typeCount.length; ++ix) {
            countSum += typeCount[ix];
        }
        for (byte ix = 0; ix < typeCount.length; ++ix) {
            String label;
            // Slots 0 to 15 take their names from the encoding type; slot 16 holds duplicates.
            if (ix <= 15) {
                label = AppShareTileDefn.typeName(ix);
            } else {
                label = "Dup";
            }
            // Each value is rounded to one decimal by adding half the divisor before the integer
            // division; for example, 3 tiles of 7 gives (3000 + 3) / 7 = 429, shown as 42.9. A
            // zero denominator yields 0 instead of dividing.
            final float countPct = countSum > 0
                    ? ((typeCount[ix] * 1000) +
                    (countSum / 2)) / countSum / 10f : 0f;
            final float sizePct = nDataBytes > 0
                    ? ((typeBytes[ix] * 1000) +
                    (nDataBytes / 2)) / nDataBytes / 10f : 0f;
            final float avgSize = typeCount[ix] > 0
                    ? ((typeBytes[ix] * 10) +
                    (typeCount[ix] / 2)) / typeCount[ix] / 10f : 0f;
            Debug.message("  " + label + ":\t" +
                    typeCount[ix] + "\t" + countPct + "%\t" +
                    typeBytes[ix] + "\t" + sizePct + "%\t" +
                    avgSize + " ea");
        }

        Debug.message(this, "showHistogramData", "Colour Map Histogram:");
        int maxColorCnt;
        // Walks down from index 255 to the highest non-zero colour-table length, ending at 0 when
        // the histogram is empty.
        for (maxColorCnt = clutLength.length - 1;
                maxColorCnt > 0 && clutLength[maxColorCnt] <= 0;
                --maxColorCnt) {
            /*EMPTY*/
        }
        // Prints rows of eight counts, each headed by a starting index that is a multiple of 8
        // below maxColorCnt; the largest such start is 248, so ix + 7 stays inside the 256-entry
        // array.
        for (int ix = 0; ix < maxColorCnt; ix += 8) {
            Debug.message(ix + ":\t" +
                    clutLength[ix] + "\t" +
                    clutLength[ix + 1] + "\t" +
                    clutLength[ix + 2] + "\t" +
                    clutLength[ix + 3] + "\t" +
                    clutLength[ix + 4] + "\t" +
                    clutLength[ix + 5] + "\t" +
                    clutLength[ix + 6] + "\t" +
                    clutLength[ix + 7]);
        }
    }

    /**
     * Return decoding statistics.
     *
     * @return statistics string in ASCII.
     */
    public String getStats() {
        // Reports the total bytes consumed, the number of tiles, the largest colour-table length
        // seen, and the average bytes per tile.
        int countSum = 0;
        for (byte ix = 0; ix < typeCount.length; ++ix) {
            countSum += typeCount[ix];
        }
        int maxColourCnt;
        // Same downward scan as in showHistogramData: it yields the longest colour table counted,
        // or 0 when none was counted.
        for (maxColourCnt = clutLength.length - 1;
             maxColourCnt > 0 && clutLength[maxColourCnt] <= 0;
             --maxColourCnt) { /*EMPTY*/}

        // The average is rounded to one decimal in int arithmetic; for example, 1000 bytes over 3
        // tiles gives (10000 + 1) / 3 = 3333, shown as 333.3.
        final float avgSize =
                countSum > 0 ? (nDataBytes * 10 + countSum / 2) / countSum / 10f : 0f;
        return "nBytes=" + nDataBytes +
                " nTiles=" + countSum +
                " maxColorDepth=" + maxColourCnt + " avgSize=" + avgSize;
    }

    /**
     * Purge all history data.
     */
    public void purgeHistory() {
        // Resets the position and colour-table state as well as the cache, so the next relative
        // position or reuse flag is read against the same defaults a new decoder has; the
        // statistics are kept.
        history.purge();
        prevCol = prevRow = 0;
        prevColors15 = dftColors15;
        prevColors32 = dftColors32;
    }

    /**
     * Set history cache size, in tiles.
     */
    public void setCacheSize(int newSize) {
        if (history != null) {
            // Capacity changes go straight to the cache; the decoder keeps no size of its own.
            history.setCapacity(newSize);
        }
    }

    /**
     * Get history cache size, in tiles.
     */
    public int getCacheSize() {
        return history != null ? history.capacity() : 0;
    }

    /**
     * Demux colour data from five bit chunks.
     */
    private short demuxColour(short muxed) {
        // Each 15-bit input interleaves the channels one bit at a time, starting at the lowest
        // bit: bit 3k is red bit k, bit 3k+1 is green bit k and bit 3k+2 is blue bit k, for k from
        // 0 to 4. The result is packed as 5-5-5 RGB with red in bits 10 to 14. For example, 0x0007
        // gives red = green = blue = 1, which is 0x0421.
        int red = 0;
        int grn = 0;
        int blu = 0;
        int val = muxed;
        for (int pos = 0; pos < 5; ++pos) {
            red |= (val & 0x01) << pos;
            val >>= 1;
            grn |= (val & 0x01) << pos;
            val >>= 1;
            blu |= (val & 0x01) << pos;
            val >>= 1;
        }
        return (short) (((red & 0x1f) << 10) |
                ((grn & 0x1f) << 5) | (blu & 0x1f));
    }

    /**
     * Decodes a single tile defn embedded within a larger array.
     *
     * @param defnBuf an array containing the tile definition to be
     * decoded.
     * @param defnOff index into defnBuf of the first byte to be
     * decoded.
     * @param defnLim index into defnBuf of first byte beyond the
     * last byte in the tile definition.
     * @param desc if non-<tt>null</tt>, the coordinates of the
     * decoded tile and the resulting tile defn will be stored in
     * <tt>desc</tt>.
     * @param tile if non-<tt>null</tt>, the coordinates of the
     * decoded tile and the resulting pixels will be stored in
     * <tt>tile</tt>.
     *
     * @throws RuntimeException if the encodered defn is malformed.
     *
     * @return The number of bytes that were decoded.
     */
    public int decodeTileDefn(byte[] defnBuf, int defnOff, int defnLim,
            AppShareTileDesc desc, AppShareTile tile) {
        // Read once so that the whole tile is either logged fully or not at all.
        final boolean debug =
                AppShareDebug.DECODE.show();
        int[] pixmap = null;

        // A null pixmap means the definition is only parsed, measured and recorded, with no pixels
        // painted.
        if (tile != null && tile.pixels != null) {
            pixmap = tile.pixels;
        }
        // An empty range returns 0 without touching any decoder state or statistic.
        if (defnOff >= defnLim) {
            if (debug) {
                Debug.message(this, "decodeTileDefn", "Off >= Lim");
            }
            return (0); // Let caller handle
        }
        int defnIdx = defnOff;

        // Read the header, which contains the type, R/C-Specification
        // and reuse flag.

        int header = defnBuf[defnIdx++];
        // The low four bits select the encoding type (0 to 15), bit 0x10 is the reuse or duplicate
        // flag, and bits 0x60 select the position mode.
        byte type = (byte) (header & 0xF);
        boolean usePrevColors = (header & 0x10) != 0;
        boolean isDup = false;

        // For type 15 the reuse flag marks a duplicate rather than
        // a raw tile.

        if (type == 15) {
            // For type 15 the flag separates a duplicate reference from raw pixels; neither kind
            // reads or reuses a colour table.
            isDup = usePrevColors;
            usePrevColors = false;
        }
        if (debug) {
            if (type == 15) {
                Debug.message(this, "decodeTileDefn",
                        "Type: " + header + "=" +
                        (isDup ? "Duplicate" : "Raw"));
            } else {
                Debug.message(this, "decodeTileDefn",
                        "Type: " + header + "=" +
                        AppShareTileDefn.typeName(type) +
                        (usePrevColors ? " reusing previous CLUT" : ""));
            }
        }

        // Determine the row and column of the tile.

        int curRow = 0, curCol = 0;

        // Mode 0x20 places the tile one column to the right of the previous tile, 0x40 one column
        // to the left, 0x60 one row down, and 0 reads explicit bytes. For example, with the
        // previous tile at row 3, column 5, header 0x25 gives row 3, column 6.
        switch (header & 0x60) {
            case 32:
                curCol = prevCol + 1;
                curRow = prevRow;
                if (debug) {
                    Debug.message(this, "decodeTileDefn",
                            "Same row, next col: R=" +
                            curRow + " C=" + curCol);
                }
                break;

            case 64:
                curCol = prevCol - 1;
                curRow = prevRow;
                if (debug) {
                    Debug.message(this, "decodeTileDefn",
                            "Same row, next col: R=" +
                            curRow + " C=" + curCol);
                }
                break;

            case 96:
                curCol = prevCol;
                curRow = prevRow + 1;
                if (debug) {
                    Debug.message(this, "decodeTileDefn",
                            "Same col, next row: R=" +
                            curRow + " C=" + curCol);
                }
                break;

            default:
                // Explicit positions are one unsigned byte each, column first, so both range from
                // 0 to 255.
                if (defnIdx + 1 > defnLim) {
                    throw new RuntimeException(
                            "No column or row specified in header: " +
                            Integer.toHexString(header) + " @ " +
                            defnIdx + " in tile @ " + defnOff);
                }
                curCol = defnBuf[defnIdx++] & 0xFF;
                if (defnIdx + 1 > defnLim) {
                    throw new RuntimeException(
                            "No row specified in header: " +
                            Integer.toHexString(header) + " @ " +
                            defnIdx + " in tile @ " + defnOff);
                }
                curRow = defnBuf[defnIdx++] & 0xFF;
                if (debug) {
                    Debug.message(this, "decodeTileDefn",
                            "R=" + curRow + " C=" + curCol);
                }
                break;
        }
        // The tile coordinates are set before any table or pixel check, so they are already
        // updated if a later step throws.
        if (tile != null) {
            tile.row = curRow;
            tile.col = curCol;
        }

        // Read the CLUT, if any.

        short[] colors15 = null;
        int[] colors32 = null;

        // Reuse takes both the 15-bit and the expanded forms from the previous tile, so no bytes
        // are read and nothing is expanded.
        if (usePrevColors) {
            colors15 = prevColors15;
            colors32 = prevColors32;
            if (debug) {
                Debug.message(this, "decodeTileDefn",
                        "Reuse CLUT: " + colors15.length);
            }
        } else if (type != 15) {
            // Any tile that is neither raw nor reusing must carry a table, so an empty remainder
            // is an error.
            if (defnIdx >= defnLim) {
                throw new RuntimeException(
                        "No CLUT: @ " + defnIdx + " in tile @ " + defnOff);
            }
            int colorIdx;
            int colorStart = defnIdx;

            // A set high bit in the first table byte marks a compressed table; type 0 always reads
            // its table in plain form, whatever that bit is.
            boolean compressed = type != 0 &&
                    defnBuf[defnIdx] < 0;

            if (!compressed)
            {
                // A plain table is a run of 2-byte big-endian entries. It ends at the first entry
                // whose first byte has the high bit set, and that entry is kept, or once
                // getMaxColors(type) entries have been read. For example, with a limit of 4, the
                // bytes 00 11 00 22 80 33 give 3 colours.
                int maxColours = AppShareTileDefn.getMaxColors(type);

                for (colorIdx = defnIdx; ; colorIdx += 2) {
                    if (colorIdx + 2 > defnLim) {
                        throw new RuntimeException(
                                "CLUT incomplete @ " + (colorIdx + 2) +
                                " in tile @ " + defnOff);
                    }
                    if (defnBuf[colorIdx] < 0) {
                        break;
                    }
                    if (((colorIdx + 2) - defnIdx) / 2 >= maxColours) {
                        break;
                    }
                }
                // colorIdx points at the last entry kept, hence the + 2 when converting the byte
                // span to an entry count.
                int colorCnt = ((colorIdx + 2) - defnIdx) / 2;

                colors15 = new short[colorCnt];
                colors32 = new int[colorCnt];
                for (colorIdx = 0; colorIdx < colorCnt; ++colorIdx) {
                    // The 16-bit entry is assembled big-endian; masking with 0x7fff next drops the
                    // terminator bit, leaving the plain RGB15 colour.
                    short reducedColor = (short) ((defnBuf[defnIdx] << 8) |
                            (defnBuf[defnIdx + 1] & 0xFF));

                    reducedColor &= 0x7fff;
                    colors15[colorIdx] = reducedColor;
                    colors32[colorIdx] = expandColor(reducedColor);
                    defnIdx += 2;
                    if (debug) {
                        Debug.message(this, "decodeTileDefn",
                                "  CLUT " + Integer.toHexString(colorIdx) +
                                ": " +
                                Integer.toHexString(reducedColor));
                    }
                }

            } else // Colour list is being transmitted as compressed, read it in.
            {
                int colorCnt;
                short reducedColorRaw;
                short reducedColor;

                // A compressed table starts with a 2-byte first colour, whose high bit is the
                // compressed marker, and a count byte holding the number of entries minus one, so
                // it yields 1 to 256 entries.
                if (defnIdx + 3 > defnLim) {
                    throw new RuntimeException(
                            "Compressed CLUT malformed @ " +
                            defnIdx + " in tile @ " + defnOff);
                }
                colorCnt = 1 + (defnBuf[defnIdx + 2] & 0xFF);
                if (colorCnt > 256) {
                    throw new RuntimeException(
                            "Invalid compressed CLUT length: " + colorCnt +
                            " @ " + defnIdx + 2 + " in tile @ " + defnOff);
                }
                colors15 = new short[colorCnt];
                colors32 = new int[colorCnt];

                // Compressed entries are stored in interleaved form and go through demuxColour
                // before use.
                reducedColorRaw = (short) ((defnBuf[defnIdx] << 8) |
                        (defnBuf[defnIdx + 1] & 0xFF));
                reducedColorRaw &= 0x7fff;
                reducedColor = demuxColour(reducedColorRaw);
                colors15[0] = reducedColor;
                colors32[0] = expandColor(reducedColor);
                defnIdx += 2;
                // The count byte sits after the first colour, which is why it is read at defnIdx +
                // 2 above but skipped only now.
                defnIdx++;           // Skip the colour count byte
                if (debug) {
                    Debug.message(this, "decodeTileDefn",
                            "  Compressed CLUT 0: " +
                            Integer.toHexString(reducedColor));
                }
                for (colorIdx = 1; colorIdx < colorCnt; ++colorIdx) {
                    if (defnIdx + 1 > defnLim) {
                        throw new RuntimeException(
                                "Compressed CLUT-a incomplete @ " +
                                defnIdx + " in tile @ " + defnOff);
                    }
                    // A byte with the high bit set is a delta: its low seven bits plus one (1 to
                    // 128) are added to the previous interleaved value, not the demuxed one. For
                    // example, raw 0x0010 followed by 0x82 becomes 0x0013. Any other entry is a
                    // full 2-byte interleaved colour.
                    if (defnBuf[defnIdx] < 0) {
                        short colorDelta;
                        colorDelta = (short) ((defnBuf[defnIdx] & 0x7F) + 1);
                        reducedColorRaw += colorDelta;
                        reducedColor = demuxColour(reducedColorRaw);
                        defnIdx += 1;
                    } else {
                        if (defnIdx + 2 > defnLim) {
                            throw new RuntimeException(
                                    "Compressed CLUT-b incomplete @ " +
                                    defnIdx + " in tile @ " + defnOff);
                        }
                        reducedColorRaw = (short) ((defnBuf[defnIdx] << 8) |
                                (defnBuf[defnIdx + 1] & 0xFF));
                        reducedColorRaw &= 0x7fff;
                        reducedColor = demuxColour(reducedColorRaw);
                        defnIdx += 2;
                    }
                    colors15[colorIdx] = reducedColor;
                    colors32[colorIdx] = expandColor(reducedColor);
                    if (debug) {
                        Debug.message(this, "decodeTileDefn",
                                "  Compressed CLUT " +
                                Integer.toHexString(colorIdx) +
                                ": " +
                                Integer.toHexString(reducedColor));
                    }
                }
            }

            if (debug) {
                Debug.message(this, "decodeTileDefn",
                        "Read CLUT: " + colors15.length);
            }
        }

        // Decode the pixels or pixel encoding.

        AppShareTileDefn defn = null;
        int encodingLen;
        byte[] pixelEnc = null;

        if (isDup) {
            // A duplicate's body is exactly a 2-byte big-endian history ID, so it always consumes
            // two bytes after the header and position.
            encodingLen = 2;
            if (defnIdx + encodingLen > defnLim) {
                throw new RuntimeException(
                        "Original ID missing @ " + defnIdx +
                        " in tile @ " + defnOff);
            }
            int dupIdx = ((defnBuf[defnIdx] & 0xFF) << 8) |
                    (defnBuf[defnIdx + 1] & 0xFF);

            if (debug || AppShareDebug.DUPLICATES.show()) {
                Debug.message(this, "decodeTileDefn",
                        "Decoding duplicate of " + dupIdx);
            }
            // An ID the cache cannot resolve aborts the decode before any state is updated, so the
            // history and previous-tile fields stay as they were.
            AppShareTileDefn orig = history.lookupDuplicate(dupIdx);

            if (orig == null) {
                throw new RuntimeException(
                        "Invalid duplicate ID: " + dupIdx +
                        " @ " + curRow + "," + curCol +
                        " @ " + defnIdx +
                        " in tile @ " + defnOff);
            }

            // If requested, decode the pixels at the original encoding
            // into the specified tile.

            if (pixmap != null) {
                // The original's table is expanded again unless it is the very array held as the
                // previous table, in which case the cached expansion is reused. Because colors15
                // stays null, a duplicate never changes the previous table.
                short[] dupColors15 = orig.colors;

                colors32 = null;
                if (dupColors15 != null) {
                    if (dupColors15 == prevColors15) {
                        colors32 = prevColors32;
                    } else {
                        colors32 = new int[dupColors15.length];
                        for (int i = 0; i < colors32.length; ++i) {
                            colors32[i] = expandColor(dupColors15[i]);
                        }
                    }
                }
                // Pixels are rebuilt from the original's own stored encoding and type; only a
                // negative length is treated as a failure, and the length is otherwise unused.
                int origLen = decodePixelEncoding(
                        orig.pixelEnc, 0, orig.pixelEnc.length,
                        orig.type, colors32, pixmap);

                if (origLen < 0) {
                    throw new RuntimeException(
                            "Invalid original encoding: " + dupIdx +
                            " @ " + defnIdx +
                            " in tile @ " + defnOff);
                }
            }
            // A duplicate gets a new definition that refers to the original and is not inserted
            // into the history.
            defn = new AppShareTileDefn(type, null, null, orig);
        } else if (type == 0) {
            // A single-colour tile has no pixel bytes; its definition comes from
            // getUnicolorTileDefn and is not inserted into the history.
            encodingLen = 0;
            defn = AppShareTileDefn.getUnicolorTileDefn(colors15[0]);
            if (pixmap != null) {
                decodePixelEncoding(
                        defnBuf, defnIdx, defnLim, type, colors32, pixmap);
            }
        } else {
            // One pass both paints the pixels (when a pixmap is given) and measures the encoding.
            // Exactly those bytes are then copied into the definition, so a later duplicate can
            // decode it again without the original buffer.
            encodingLen = decodePixelEncoding(
                    defnBuf, defnIdx, defnLim, type, colors32, pixmap);
            if (encodingLen < 0) {
                throw new RuntimeException(
                        "Pixel encoding incomplete @ " + defnIdx +
                        " in tile @ " + defnOff);
            }
            pixelEnc = new byte[encodingLen];
            defn = new AppShareTileDefn(type, colors15, pixelEnc);
            if (encodingLen > 0) {
                System.arraycopy(defnBuf, defnIdx, pixelEnc, 0, encodingLen);
            }
            // The definition is inserted only after decoding has succeeded, so a malformed tile
            // never enters the history.
            history.insert(defn);
        }
        defnIdx += encodingLen;

        // Return the output values, and set up in-decoder state with
        // last-used values.

        if (desc != null) {
            desc.row = curRow;
            desc.col = curCol;
            desc.defn = defn;
        }
        // The position is updated for every decoded tile, duplicates included, but the table only
        // when this tile read or reused one.
        prevCol = curCol;
        prevRow = curRow;
        if (colors15 != null) {
            prevColors15 = colors15;
            prevColors32 = colors32;
        }
        if (debug) {
            // The debug dump lists the consumed bytes in hex, then the 16 rows of the pixmap with
            // four hex digits per pixel.
            StringBuffer dump =
                    new StringBuffer(encodingLen * 3 + 1);

            for (int jj = defnOff; jj < defnIdx; ++jj) {
                if ((defnBuf[jj] & 0xFF) < 16) {
                    dump.append(" 0" + Integer.toHexString(defnBuf[jj] & 0x0F));
                } else {
                    dump.append(" " + Integer.toHexString(defnBuf[jj] & 0xFF));
                }
            }
            Debug.message(this, "decodeTileDefn",
                    "Decoded " + (defnIdx - defnOff) +
                    " bytes @ " + curCol + "," + curRow + ": " + dump);
            if (pixmap != null) {
                Debug.message(this, "decodeTileDefn",
                        "Decoded pixmap:");
                for (int ii = 0; ii < 16; ++ii) {
                    dump.setLength(0);
                    if (ii == 0) {
                        dump.append("0");
                    }
                    dump.append(Integer.toHexString(ii * 16) + ":");
                    for (int jj = 0; jj < 16; ++jj) {
                        dump.append(" ");
                        int color32 = pixmap[ii * 16 + jj];
                        short color15 = (short) (((color32 >> 19) & 0x1F) |
                                ((color32 >> 11) & 0x1F) |
                                (color32 & 0x1F));

                        for (int kk = 3; kk >= 0; --kk)
                        {
                            int nibble;
                            nibble = (color15 >> (4 * kk)) & 0x0F;
                            dump.append(Integer.toHexString(nibble));
                        }
                    }
                    Debug.message("  " + dump.toString());
                }
            }
        }

        // Gather stats:

        nDataBytes += defnIdx - defnOff;
        // Statistics are reached only on success; duplicates go to slot 16 and the rest to their
        // header type.
        int typeIdx = type;
        if (isDup) {
            typeIdx = 16;
        }
        if (typeIdx >= 0 && typeIdx < typeCount.length) {
            ++typeCount[typeIdx];
            typeBytes[typeIdx] += defnIdx - defnOff;
        }
        // A null colors15 covers raw and duplicate tiles, which are counted under length 0.
        if (colors15 == null) {
            ++clutLength[0];
        } else if (colors15.length < clutLength.length) {
            ++clutLength[colors15.length];
        }

        // Returns the number of bytes consumed, so the caller can advance to the next definition
        // in the same buffer.
        return (defnIdx - defnOff);
    }

    /**
     * Decodes a tile encoded as a single colour (pixels all the
     * same colour).
     */
    protected static final int decode1Color(final byte[] defnBuf,
            final int defnOff, final int defnLim, final int[] colors, final int[] pixels)
            throws IllegalArgumentException {
        // At least one colour is required; all 256 pixels take colors[0] and no encoding bytes are
        // consumed, hence the return of 0.
        if (colors == null || colors.length < 1) {
            throw new IllegalArgumentException(
                    "Color table invalid @ " + defnOff);
        }
        if (pixels != null) {
            for (int pixelIdx = 0; pixelIdx < 256; ++pixelIdx) {
                pixels[pixelIdx] = colors[0];
            }
        }
        return (0);
    }

    /**
     * Decodes a list of blocks encoding.
     */
    protected static final int decodeBlockLists(final byte[] defnBuf,
            final int defnOff, final int defnLim, final int[] colors, final int[] pixels)
            throws IllegalArgumentException {
        // Needs a background and at least one foreground colour; the whole tile is first filled
        // with colors[0], and each later colour paints over it in table order.
        if (colors == null || colors.length < 2) {
            throw new IllegalArgumentException(
                    "Color table invalid @ " + defnOff);
        }
        if (pixels != null) {
            final int background = colors[0];

            for (int pixelIdx = 0; pixelIdx < 256; ++pixelIdx) {
                pixels[pixelIdx] = background;
            }
        }
        int colorStart = defnOff;
        int colorIdx;
        // For each foreground colour, the encoding holds an optional block count, two bytes per
        // block, an optional point count and then the point bytes. For example, 01 00 11 81 22
        // paints the block from (0,0) to (1,1) plus pixel 0x22 (row 2, column 2).
        for (colorIdx = 1; colorIdx < colors.length; ++colorIdx) {
            int blockCnt, pointCnt;
            int foreground = colors[colorIdx];

            if (colorStart >= defnLim) {
                throw new RuntimeException(
                        "BlockList encoding incomplete -- " +
                        "no block count for colour " + colorIdx +
                        " @ " + colorStart);
            }
            blockCnt = (int) defnBuf[colorStart] & 0xFF;
            // A count byte with the high bit set is not a block count: the colour then has no
            // blocks, and the byte is left unconsumed so it is read as the point count below.
            if ((blockCnt & 0x80) != 0x00) {
                blockCnt = 0;
            } else {
                ++colorStart;
            }
            if (colorStart + 2 * blockCnt > defnLim) {
                throw new RuntimeException(
                        "BlockList encoding incomplete -- " +
                        "missing blocks of colour " + colorIdx +
                        " @ " + colorStart);
            }
            if (pixels == null) {
                colorStart += 2 * blockCnt;
            } else {
                int blockIdx;
                for (blockIdx = 0; blockIdx < blockCnt; ++blockIdx) {
                    // Each block is two bytes, the low nibble holding x and the high nibble
                    // holding y, for the inclusive top-left and bottom-right corners; if a start
                    // corner lies beyond its end corner, nothing is painted.
                    int x1 = (int) defnBuf[colorStart] & 0x0F;
                    int y1 = (defnBuf[colorStart] >> 4) & 0x0F;

                    ++colorStart;
                    int x2 = (int) defnBuf[colorStart] & 0x0F;
                    int y2 = (defnBuf[colorStart] >> 4) & 0x0F;

                    ++colorStart;
                    for (int y = y1; y <= y2; ++y) {
                        for (int x = x1; x <= x2; ++x) {
                            pixels[16 * y + x] = foreground;
                        }
                    }
                }
            }
            // Only the last colour may omit its point count at the end of the data; every other
            // colour must supply a byte here.
            if (colorIdx == colors.length - 1 && colorStart >= defnLim) {
                pointCnt = 0;
            } else {
                if (colorStart >= defnLim) {
                    throw new RuntimeException(
                            "BlockList encoding incomplete -- " +
                            "missing point count for colour " + colorIdx +
                            " @ " + colorStart);
                }
                pointCnt = (int) defnBuf[colorStart] & 0xFF;
                // A point count carries the high bit, with the count in the low seven bits (0 to
                // 127); a byte with the high bit clear is left unconsumed and means no points, as
                // it starts the next colour's block count.
                if ((pointCnt & 0x80) != 0x00) {
                    pointCnt &= 0x7F;
                    ++colorStart;
                } else {
                    pointCnt = 0;
                }
            }
            if (colorStart + pointCnt > defnLim) {
                throw new RuntimeException(
                        "BlockList encoding incomplete -- " +
                        "missing point for colour " + colorIdx +
                        " @ " + colorStart);
            }
            if (pixels == null) {
                colorStart += pointCnt;
            } else {
                for (int pointIdx = 0; pointIdx < pointCnt; ++pointIdx) {
                    // Each point is a pixel index from 0 to 255, computed as row * 16 + column.
                    pixels[(int) defnBuf[colorStart++] & 0xFF] = foreground;
                }
            }
        }
        return (colorStart - defnOff);
    }

    /**
     * Decodes a map encoding, whether 1,2, or 3 -byte.
     */
    protected static final int decodeMapping(final int maxColorCnt,
            final int mapCnt, final byte[] defnBuf, final int defnOff,
            final int defnLim, final int[] colors, final int[] pixels)
            throws IllegalArgumentException {
        // The pixel depth is set by the colour table length, not by the maxColorCnt argument: 1
        // bit for 2 colours, 2 for up to 4, 4 for up to 16 and 8 above that. This gives a primary
        // map of 32, 64, 128 or 256 bytes.
        if (colors == null || colors.length < 2) {
            throw new IllegalArgumentException(
                    "Color table invalid @ " + defnOff);
        }
        int map1ElemsPerByte;
        if (colors.length <= 2) {
            map1ElemsPerByte = 8;  /* 2 colours: 1 bit/pixel => 8 pix/byte */
        } else if (colors.length <= 4) {
            map1ElemsPerByte = 4;  /* 4 colours: 2 bit/pixel => 4 pix/byte */
        } else if (colors.length <= 16) {
            map1ElemsPerByte = 2;  /* <=16 colours: 4 bit/pixel => 2 pix/byte */
        } else {
            map1ElemsPerByte = 1;  /* >16 colours: 8 bit/pixel => 1 pix/byte */
        }
        int map1Size = 256 / map1ElemsPerByte;
        int map2Size = 0;
        // Each extra level adds a bitmap with one bit per byte of the level below. A set bit means
        // that byte is present in the stream and a clear bit means it is zero. For example, with 2
        // colours and 3 levels the sizes are 1, 4 and 32 bytes.
        if (mapCnt > 1) {
            map2Size = (map1Size + 7) / 8; /* 1 bit/map-1 byte => act len of map-1 */
        }
        int map3Size = 0;
        if (mapCnt > 2) {
            map3Size = (map2Size + 7) / 8; /* 1 bit/map-2 byte => act len of map-2 */
        }

        // Handle the 3-byte map.  The primary invariant is that
        // when complete, map2 holds the proper secondary map.

        int defnIdx = defnOff;
        byte[] map2 = null;
        int map2Off = 0;

        // With no tertiary level, the secondary map is read in place from the buffer; with a
        // single level its size is 0 and it is never consulted.
        if (map3Size == 0) {
            map2 = defnBuf;
            map2Off = defnIdx;
            defnIdx += map2Size;
            if (defnIdx > defnLim) {
                throw new RuntimeException(
                        "Map Encoding incomplete -- " +
                        "secondary map truncated @ " + defnIdx);
            }
        } else {
            map2 = new byte[map2Size];
            byte[] map3 = defnBuf;
            int map3Off = defnIdx;
            defnIdx += map3Size;
            if (defnIdx > defnLim) {
                throw new RuntimeException(
                        "Map Encoding incomplete -- " +
                        "tertiary map truncated @ " + defnIdx);
            }
            // Bits are taken from the least significant end: entry i uses bit i % 8 of byte i / 8.
            // Only the entries whose bit is set consume a stream byte.
            for (int map2Idx = 0; map2Idx < map2Size; ++map2Idx) {
                if (((map3[map2Idx / 8 + map3Off] >> (map2Idx % 8)) & 0x01) == 0) {
                    map2[map2Idx] = 0;
                } else {
                    if (defnIdx >= defnLim) {
                        throw new RuntimeException(
                                "Map Encoding incomplete -- " +
                                "secondary map truncated @ " + defnIdx);
                    }
                    map2[map2Idx] = defnBuf[defnIdx++];
                }
            }
        }

        // Handle the 2-byte (plus, possibly, 3-byte) map.

        byte[] map1 = null;
        int map1Off = 0;

        // With no secondary map, the primary map is read in place from the buffer at its full
        // size.
        if (map2Size == 0) {
            map1 = defnBuf;
            map1Off = defnIdx;
            defnIdx += map1Size;
            if (defnIdx > defnLim) {
                throw new RuntimeException(
                        "Map Encoding incomplete -- " +
                        "primary map truncated @ " + defnIdx);
            }
        } else {
            map1 = new byte[map1Size];
            for (int map1Idx = 0; map1Idx < map1Size; ++map1Idx) {
                if (((map2[map1Idx / 8 + map2Off] >> (map1Idx % 8)) & 0x01) == 0) {
                    map1[map1Idx] = 0;
                } else {
                    if (defnIdx >= defnLim) {
                        throw new RuntimeException(
                                "Map Encoding incomplete -- " +
                                "primary map truncated @ " + defnIdx);
                    }
                    map1[map1Idx] = defnBuf[defnIdx++];
                }
            }
        }

        // Decode the actual map-1 into the pixel values.

        if (pixels != null) {
            // Pixel i takes its index from byte i / perByte, starting at bit (i % perByte) * bits,
            // with the lowest bits first. For example, with 4 colours pixel 5 uses byte 1, shifted
            // by 2 and masked with 3.
            int map1BitsPerElem = 8 / map1ElemsPerByte;
            int map1ElemMask = (1 << map1BitsPerElem) - 1;

            for (int pixelIdx = 0; pixelIdx < 256; ++pixelIdx) {
                int map1ElemShift = (pixelIdx % map1ElemsPerByte) * map1BitsPerElem;
                int map1Idx = pixelIdx / map1ElemsPerByte;
                int colorIdx = (map1[map1Idx + map1Off] >> map1ElemShift) & map1ElemMask;

                // The mask keeps the index non-negative, but it can still reach past a short table
                // (for example index 3 with 3 colours); such pixels become 0 and are logged
                // instead of raising an error.
                if (colorIdx < 0 || colorIdx >= colors.length) {
                    pixels[pixelIdx] = 0;
                    Debug.message(AppShareTileDecoder.class,
                            "decodeMapping", "Invalid colour: " +
                            colorIdx + " / " + colors.length);
                } else {
                    pixels[pixelIdx] = colors[colorIdx];
                }
            }
        }

        // The bytes consumed include only the map bytes actually present, so a sparse multi-level
        // map can be much shorter than the primary map.
        return (defnIdx - defnOff);
    }

    /**
     * Decodes a pixel encoding of type 1,2, or 3 -byte (colour)
     * map, solid, block lists, point lists, or raw RGB.
     */
    protected static final int decodePixelEncoding(final byte[] encodingBuf,
            final int encodingOff, final int encodingLim, final byte type,
            final int[] colors, final int[] pixels)
            throws IllegalArgumentException {
        // Types 1 to 12 go to the map decoder in groups of three, with depths 2, 4, 16 and 256 and
        // one, two or three map levels. The other types each have their own decoder; any value
        // outside 0 to 15 is rejected.
        switch (type) {
            case 0:
                return (decode1Color(encodingBuf, encodingOff, encodingLim,
                        colors, pixels));

            case 1:
                return (decodeMapping(2, 1, encodingBuf, encodingOff,
                        encodingLim, colors, pixels));

            case 2:
                return (decodeMapping(2, 2, encodingBuf, encodingOff,
                        encodingLim, colors, pixels));

            case 3:
                return (decodeMapping(2, 3, encodingBuf, encodingOff,
                        encodingLim, colors, pixels));

            case 4:
                return (decodeMapping(4, 1, encodingBuf, encodingOff,
                        encodingLim, colors, pixels));

            case 5:
                return (decodeMapping(4, 2, encodingBuf, encodingOff,
                        encodingLim, colors, pixels));

            case 6:
                return (decodeMapping(4, 3, encodingBuf, encodingOff,
                        encodingLim, colors, pixels));

            case 7:
                return (decodeMapping(16, 1, encodingBuf, encodingOff,
                        encodingLim, colors, pixels));

            case 8:
                return (decodeMapping(16, 2, encodingBuf, encodingOff,
                        encodingLim, colors, pixels));

            case 9:
                return (decodeMapping(16, 3, encodingBuf, encodingOff,
                        encodingLim, colors, pixels));

            case 10:
                return (decodeMapping(256, 1, encodingBuf, encodingOff,
                        encodingLim, colors, pixels));

            case 11:
                return (decodeMapping(256, 2, encodingBuf, encodingOff,
                        encodingLim, colors, pixels));

            case 12:
                return (decodeMapping(256, 3, encodingBuf, encodingOff,
                        encodingLim, colors, pixels));

            case 13:
                return (decodeBlockLists(encodingBuf, encodingOff,
                        encodingLim, colors, pixels));

            case 14:
                return (decodePointLists(encodingBuf, encodingOff,
                        encodingLim, colors, pixels));

            case 15:
                return (decodeRawPixels(encodingBuf, encodingOff,
                        encodingLim, pixels));

            default:
                throw new IllegalArgumentException(
                        "Invalid encoding type @ " + encodingOff + ": " + Integer.toHexString(type));
        }
    }

    /**
     * Decodes a list of point (pixel) lists encoding.  The first
     * colour is used as the background and is not transmitted.
     */
    protected static final int decodePointLists(byte[] defnBuf,
            int defnOff, int defnLim, int[] colors, int[] pixels)
            throws IllegalArgumentException {
        // Needs at least two colours; the tile is filled with colors[0] and each foreground colour
        // then paints its listed pixels, so a later colour overwrites an earlier one at the same
        // index.
        if (colors == null || colors.length < 2) {
            throw new IllegalArgumentException(
                    "Color table invalid @ " + defnOff);
        }
        if (pixels != null) {
            final int background = colors[0];
            for (int pixelIdx = 0; pixelIdx < 256; ++pixelIdx) {
                pixels[pixelIdx] = background;
            }
        }
        int colorStart = defnOff;
        // Every foreground colour has a count byte (0 to 255) followed by that many pixel indices.
        // For example, with 3 colours, 02 10 11 01 FF paints pixels 16 and 17 with colour 1 and
        // pixel 255 with colour 2, consuming 5 bytes.
        for (int colorIdx = 1; colorIdx < colors.length; ++colorIdx) {
            if (colorStart >= defnLim) {
                throw new RuntimeException(
                        "PointList Encoding incomplete -- " +
                        "missing point count for colour " + colorIdx +
                        " @ " + colorStart);
            }
            int pointCnt = defnBuf[colorStart++] & 0xFF;
            if (colorStart + pointCnt > defnLim) {
                throw new RuntimeException(
                        "PointList Encoding incomplete -- " +
                        "missing points for colour " + colorIdx +
                        " @ " + colorStart);
            }
            if (pixels == null) {
                colorStart += pointCnt;
            } else {
                int foreground = colors[colorIdx];
                for (int pointIdx = 0; pointIdx < pointCnt; ++pointIdx) {
                    pixels[defnBuf[colorStart++] & 0xFF] = foreground;
                }
            }
        }
        return (colorStart - defnOff);
    }

    /**
     * Decodes a RAW encoding.
     */
    protected static final int decodeRawPixels(byte[] defnBuf,
            int defnOff, int defnLim, int[] pixels)
            throws IllegalArgumentException {
        // A raw tile is always 512 bytes: 256 big-endian 15-bit colours in row-major order, with
        // no colour table.
        if (defnOff + 512 > defnLim) {
            throw new RuntimeException(
                    "Raw Encoding incomplete  @ " + defnOff);
        }

        int colorStart = defnOff;

        if (pixels == null) {
            colorStart += 512;
        } else {
            for (int pixelIdx = 0; pixelIdx < 256; ++pixelIdx) {
                // expandColor reads only bits 0 to 14, so the top bit of each raw pair has no
                // effect on the pixel.
                pixels[pixelIdx] = expandColor((short) ((defnBuf[colorStart] << 8) |
                        (defnBuf[colorStart + 1] & 0xFF)));
                colorStart += 2;
            }
        }
        return (colorStart - defnOff);
    }

    /**
     * Expand a 15-bit colour to an opaque 32-bit ARGB colour.
     */
    public static final int expandColor(short rgb15) {
        // Each 5-bit channel is shifted into the top of its 8-bit byte, and the alpha byte is set
        // to 0xFF.
        int red5 = (rgb15 >> 10) & 0x1F;
        int green5 = (rgb15 >> 5) & 0x1F;
        int blue5 = rgb15 & 0x1F;
        int argb =
                0xFF000000 |                    // opaque alpha
                ((red5) << 19) |                // red MSBs
                ((green5) << 11) |              // green MSBs
                ((blue5) << 3);                 // blue MSBs

        // The top three bits of each channel are copied into its empty low bits, so full scale
        // reaches 255 and zero stays 0; for example, red 0x1F gives 0xF8 | 0x07 = 0xFF. The mask
        // keeps alpha out, and the shift stays inside each channel.
        argb |= (argb & 0x00E0E0E0) >> 5;       // replicate MSBs into LSBs

        return (argb);
    }
}
