package com.dormelio.groupware.appshare;

/**
 * One tile of a shared screen: its column and row in the screen's grid of
 * {@link #SIZE} by {@link #SIZE} pixel tiles, and its pixels (row-major,
 * ARGB) once decoded.
 */
public final class AppShareTile
{
    /** The width and height of a tile in pixels. */
    public static final int SIZE = 16;

    /** The tile's column in the screen's tile grid. */
    public int col;

    /** The tile's row in the screen's tile grid. */
    public int row;

    /** The tile's <code>SIZE * SIZE</code> pixels, row-major. */
    public int[] pixels;

    /**
     * Creates a tile.
     *
     * @param col    the column of the tile
     * @param row    the row of the tile
     * @param pixels the pixels of the tile (the array is kept, not copied)
     */
    public AppShareTile(int col, int row, int[] pixels)
    {
        this.col = col;
        this.row = row;
        this.pixels = pixels;
    }
}
