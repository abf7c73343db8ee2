/*
 * Encodes shared-screen tiles with AppShareTileAssembler into a 4096-byte buffer, appending at
 * length, and decodes them with AppShareTileDecoder from offset 0. Each decoded tile's row, column
 * and pixels are compared with the source, with the 15-bit colours widened through expandColor.
 * The assembler and the decoder get the same first two constructor arguments. A final offset equal
 * to length shows that every byte was used.
 */
package com.dormelio.groupware.appshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tiles encoded by the sharer's AppShareTileAssembler and decoded by the
 * viewer's AppShareTileDecoder, as a shared screen travels.
 */
public class AppShareTileCodecTest
{
    /**
     * JUnit makes a new instance for each test, so every test starts with empty caches and an
     * empty buffer.
     */
    private final AppShareTileAssembler assembler = new AppShareTileAssembler(-1, 20480);
    private final AppShareTileDecoder decoder = new AppShareTileDecoder(-1, 20480, (short) 0);
    private final byte[] wire = new byte[4096];
    private int length = 0;

    private void send(AppShareTileDefn tile, int row, int col)
    {
        // encode writes at the current length, no further than the end of wire, and returns the
        // bytes it wrote, which are added to length.
        int n = assembler.encode(tile, row, col, wire, length, wire.length);
        length += n;
    }

    /** Decodes the next tile at the offset and returns the offset after it. */
    private int receive(int offset, AppShareTile tile)
    {
        // decodeTileDefn fills the given tile in place, reading no further than length, and
        // returns the bytes it consumed.
        return offset + decoder.decodeTileDefn(wire, offset, length, null, tile);
    }

    private static int[] expand(short[] pixels15)
    {
        int[] argb = new int[pixels15.length];
        for (int i = 0; i < argb.length; i++)
            argb[i] = AppShareTileDecoder.expandColor(pixels15[i]);
        return argb;
    }

    /** A tile of the given colours, each pixel the colour at its index modulo the count. */
    private static short[] pixels(int colours)
    {
        short[] p = new short[256];
        for (int i = 0; i < p.length; i++)
            p[i] = (short) (((i % colours) * 0x0421 + 7 * (i % colours)) & 0x7FFF);
        return p;
    }

    /** A two-colour tile as a one-bit map over its colour table. */
    private static AppShareTileDefn twoColourTile(short[] p)
    {
        // The 32 bytes hold 256 bits, one for each pixel: bit i % 8 of byte i / 8 is set where the
        // pixel equals p[1], so every other pixel is drawn from table entry 0.
        byte[] map = new byte[32];
        for (int i = 0; i < 256; i++)
        {
            if (p[i] == p[1])
                map[i / 8] |= (byte) (1 << (i % 8));
        }
        return new AppShareTileDefn((byte) AppShareTileDefn.ENCODE_2COLOR_1MAP_TILE,
            new short[] { p[0], p[1] }, map);
    }

    @Test
    public void sharedTilesArriveWithTheirPixelsAndPlaces()
    {
        short[] two = pixels(2);
        short[] raw = pixels(200);
        byte[] rawEnc = new byte[512];
        for (int i = 0; i < 256; i++)
        {
            // Raw pixels go two bytes each, the high byte first.
            rawEnc[2 * i] = (byte) (raw[i] >> 8);
            rawEnc[2 * i + 1] = (byte) raw[i];
        }

        // Three tiles in a row: one colour at (3,5), two colours at (3,6) and raw at (4,6). They
        // are decoded in the same order.
        send(AppShareTileDefn.getUnicolorTileDefn((short) 0x1234), 3, 5);
        send(twoColourTile(two), 3, 6);
        send(new AppShareTileDefn((byte) AppShareTileDefn.ENCODE_RAW_OR_DUP_TILE, null, rawEnc), 4, 6);

        AppShareTile tile = new AppShareTile(0, 0, new int[256]);
        int at = receive(0, tile);
        assertEquals(3, tile.row);
        assertEquals(5, tile.col);
        short[] one = new short[256];
        java.util.Arrays.fill(one, (short) 0x1234);
        assertArrayEquals(expand(one), tile.pixels);

        at = receive(at, tile);
        assertEquals(3, tile.row);
        assertEquals(6, tile.col);
        assertArrayEquals(expand(two), tile.pixels);

        at = receive(at, tile);
        assertEquals(4, tile.row);
        assertEquals(6, tile.col);
        assertArrayEquals(expand(raw), tile.pixels);
        assertEquals(length, at);
    }

    @Test
    public void aLargeColourTableIsCompressedAndRestored()
    {
        short[] p = pixels(40);
        short[] table = new short[40];
        byte[] map = new byte[256];
        for (int i = 0; i < 256; i++)
        {
            int index = i % 40;
            // Index i % 40 both fills the 40-entry table and gives pixel i's one-byte map entry,
            // so the map rebuilds p exactly.
            table[index] = p[i];
            map[i] = (byte) index;
        }
        send(new AppShareTileDefn((byte) AppShareTileDefn.ENCODE_256COLOR_1MAP_TILE, table, map), 0, 0);

        // Above CLUT_COMPRESS_THRESHOLD colours the table goes compressed (first word flagged).
        assertEquals(AppShareTileDefn.COMPRESSED_CLUT_FLAG >> 8, (wire[3] & 0xFF) & 0x80);

        AppShareTile tile = new AppShareTile(0, 0, new int[256]);
        assertEquals(length, receive(0, tile));
        assertArrayEquals(expand(p), tile.pixels);
    }

    @Test
    public void aShrunkHistoryStillHoldsAsManyTilesAsItsCapacity()
    {
        // Both sides get a cache of 2, so the first two tiles, both built from pixels(2), still
        // fit when the third refers back to the first.
        assembler.setCacheSize(2);
        decoder.setCacheSize(2);
        short[] two = pixels(2);
        AppShareTileDefn first = twoColourTile(two);
        send(first, 0, 0);
        send(twoColourTile(pixels(2)), 0, 1);
        int before = length;
        send(new AppShareTileDefn((byte) AppShareTileDefn.ENCODE_RAW_OR_DUP_TILE, null, null, first), 0, 2);

        // The first tile is still cached, so it goes as a reference: command byte and index.
        assertEquals(3, length - before);
        AppShareTile tile = new AppShareTile(0, 0, new int[256]);
        // Decodes all three tiles in turn; the last one, at column 2, must come back with the
        // first tile's pixels.
        assertEquals(length, receive(receive(receive(0, tile), tile), tile));
        assertEquals(2, tile.col);
        assertArrayEquals(expand(two), tile.pixels);
    }

    @Test(expected = RuntimeException.class)
    public void aCutEncodingIsRefused()
    {
        send(twoColourTile(pixels(2)), 9, 9);
        // Dropping the last 10 bytes cuts the tile, and the decoder must throw rather than read
        // past length.
        length -= 10;
        receive(0, new AppShareTile(0, 0, new int[256]));
    }
}
