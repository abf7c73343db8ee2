/*
 * Holds one capture tile together with a set of tile numbers seeded with that tile's own number;
 * callers add and remove numbers and use isEmpty or tileCount to see how many remain.
 */
package com.dormelio.groupware.module.contentcapture;

import com.dormelio.contentcapture.CaptureTile;

import java.util.HashSet;
import java.util.Iterator;

/**
 * TileNumberSet
 */
public class TileNumberSet {

    private CaptureTile tile;
    private HashSet<Integer> tileNumberSet;
    
    public TileNumberSet(CaptureTile tile) {
        tileNumberSet = new HashSet<Integer>();
        this.tile = tile;
        tileNumberSet.add(tile.getTileNumber());
    }
    
    public CaptureTile getTile() {
        return tile;
    }
    
    public boolean isEmpty() {
        return tileNumberSet.isEmpty();
    }
    
    /**
     * Returns false when the number is already present, since the set keeps no duplicates.
     */
    public boolean addTileNumber(Integer tileNumber) {
        return tileNumberSet.add(tileNumber);
    }


    public boolean removeTileNumber(Integer tileNumber) {
        return tileNumberSet.remove(tileNumber);
    }

    public Iterator iterator() {
        return tileNumberSet.iterator();
    }

    public int tileCount() {
        return tileNumberSet.size();
    }

}
