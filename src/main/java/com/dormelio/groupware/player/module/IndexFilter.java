package com.dormelio.groupware.player.module;

import com.dormelio.jinx.VCRFile;

/**
 * Defines a filtering mechanism for entries in an index, enabling only
 * certain rows to be accepted.
 */
public interface IndexFilter
{
    /**
     * Tests whether or not a row at a given index in a given map should be
     * accepted or rejected by the filter. The map cannot be changed in any
     * way, but the filter may choose to cache information about previously
     * visited index rows (eg: it could keep a piece of state that monitors if
     * the filter always passes the rows in linear order; if so, then it knows
     * that when row value N is tested, row value N-1 has already been seen and
     * could store the value of whether or not N-1 was accepted - and this could
     * allow for clever tricks that are often seen when filtering for
     * duplicates).
     *
     * @param map the map to examine a value from.
     * @param row the row in the map to compare.
     *
     * @return <code>true</code> to include the row, or <code>false</code> to
     *      exclude it.
     */
    public boolean accept(VCRFile.IndexEntry[] map, int row);
}   // interface IndexFilter
