/*
 * Groups tile numbers that share one representative Tile, starting with that tile's own number. A
 * HashSet backs it, so duplicate numbers are ignored and the add and remove methods report whether
 * the set changed.
 */
package com.dormelio.compatibility.attendeeService;

import java.util.HashSet;
import java.util.Iterator;

public class TileNumberSet
{
    private Tile tile;
    private HashSet tileNumberSet = new HashSet ();

    public TileNumberSet (Tile tile)
    {
        this.tile=tile;
        tileNumberSet.add(tile.getTileNumber());
    }
    
    public Tile getTile ()
    {
        return tile;
    }
    
    public boolean isEmpty ()
    {
        return tileNumberSet.isEmpty();
    }
    
    public boolean addTileNumber(Integer tileNumber)
    {
        return tileNumberSet.add(tileNumber);
    }
    
    public boolean removeTileNumber(Integer tileNumber)
    {
        return tileNumberSet.remove(tileNumber);
    }
    
    /**
     * Returns the live HashSet iterator, so removing through it changes this set.
     */
    public Iterator iterator ()
    {
        return tileNumberSet.iterator();
    }
    
    public int tileCount ()
    {
        return tileNumberSet.size();
    }
}
