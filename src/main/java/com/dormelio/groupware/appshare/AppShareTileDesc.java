package com.dormelio.groupware.appshare;

/**
 * What the tile decoder found for one tile: its column, row and
 * definition.
 */
public final class AppShareTileDesc
{
    /** The tile's column in the screen's tile grid. */
    public int col;

    /** The tile's row in the screen's tile grid. */
    public int row;

    /** The decoded definition of the tile. */
    public AppShareTileDefn defn;
}
