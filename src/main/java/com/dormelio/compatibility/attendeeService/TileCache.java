package com.dormelio.compatibility.attendeeService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * Defines a cache of tiles organized by CRC value.
 */
public class TileCache
{
    public static final boolean DEBUG_TILE_CACHE = false;

    /*
     * Organize tiles by CRC.
     */
    private Hashtable crcTileMap = new Hashtable();

    /* Organize tiles by position */
    private HashMap tileMap = new HashMap();

    /**
     * Add a tile to the cache.
     *
     * @param tile Tile to add to the cache.
     */
    public synchronized void addTile(Tile tile)
    {
        // Check if the tile can be added which requires knowing what tile
        // if any it replaces. Don't want to add the same tile more than
        // once.
        Tile oldTile = (Tile)tileMap.get(tile.getTileNumber());
        if (oldTile != null)
        {
            // Will update iff new tile has different CRC. If CRCs are equal,
            // should contain identical data.
            Integer oldCRC = oldTile.getTileCRC();
            boolean updateCRC = true;
            // If the existing tile has the same CRC, the call returns and the old Tile object
            // stays. If the old CRC is null, no CRC entry is touched and the tile is simply
            // replaced below.
            if (oldCRC != null)
            {
                updateCRC = !oldCRC.equals(tile.getTileCRC());
                if (!updateCRC)
                    return;

                // Remove this tile number from this CRC mapping list.
                removeCRCEntry(oldCRC, tile.getTileNumber());
            }
        }

        // The new tile must have a CRC, because Hashtable throws NullPointerException on a null
        // key.
        CRCMapEntry entry = (CRCMapEntry)crcTileMap.get(tile.getTileCRC());
        if (entry == null)
        {
            // The first tile seen with a CRC becomes the entry's template. Later tiles with that
            // CRC only add their numbers.
            entry = new CRCMapEntry(tile);

            // Compress the tile at this point so the data from the first tile
            // is in the cache for matching.
            tile.getCompressedTile();
            crcTileMap.put(tile.getTileCRC(), entry);
        }
        else
            entry.addTile(tile);

        tileMap.put(tile.getTileNumber(), tile);
    }

    /**
     * Unconditionally clear the cache.
     */
    public synchronized void clear()
    {
        tileMap.clear();
        crcTileMap.clear();
    }

    /**
     * Test whether the cache contains the tile for the given tile position.
     *
     * @param tileNumber Position of frame tile to test.
     *
     * @return True if the cache contains the requested tile.
     */
    public synchronized boolean contains(Integer tileNumber)
    {
        return (tileMap.get(tileNumber) != null);
    }

    /**
     * Get the tile for the given tile position.
     *
     * @param tileNumber Tile position to retrieve a Tile object for.
     *
     * @return Tile object.
     */
    public synchronized Tile getTile(Integer tileNumber)
    {
        return (Tile)tileMap.get(tileNumber);
    }

    /**
     * Get a set of Integer objects that represent tile positions of the
     * tiles with the given CRC.
     *
     * @param crc Integer CRC of the tiles to be returned.
     *
     * @return Set of Tile position Integer objects. Null is returned if
     * there are no tiles with the given CRC value.
     */
    public synchronized Set getTileSet(Integer crc)
    {
        CRCMapEntry entry = (CRCMapEntry)crcTileMap.get(crc);
        if (entry == null)
            return null;

        // Returns the entry's own set, not a copy. Later removals change it or replace it with a
        // new set.
        return entry.tileNumberSet;
    }

    /**
     * Remove the tile position Integer from the CRCMapEntry data structure
     * referenced by the crc Integer argument. If the entry becomes empty
     * after the tileNumber is removed, the CRCMapEntry is entirely removed.
     * CAREFUL! This method should only be called by TileCache functions
     * that are themselves synchronized.
     *
     * @param crc CRC representing the tile to remove.
     * @param tileNumber Tile position to remove.
     */
    private synchronized void removeCRCEntry(Integer crc, Integer tileNumber)
    {
        if (crc == null)
            return;

        CRCMapEntry entry = (CRCMapEntry)crcTileMap.get(crc);
        if (entry != null)
        {
            entry.removeTile(tileNumber);
            // Removing the position here means removeTile needs no separate tileMap step.
            tileMap.remove(tileNumber);
            if (entry.isEmpty())
                crcTileMap.remove(crc);
        }
    }

    /**
     * Remove the tile that is in the frame at the given tileNumber.
     *
     * @param tileNumber Tile position.
     */
    public synchronized void removeTile(Integer tileNumber)
    {
        Tile tile = (Tile)tileMap.get(tileNumber);
        if (tile == null)
            return;

        Integer crc = tile.getTileCRC();
        // A tile with a null CRC returns early inside removeCRCEntry and stays in tileMap.
        removeCRCEntry(crc, tileNumber);
    }

    /**
     * Inner class used to hold tile position Integers referred to by a
     * common CRC Integer.
     */
    class CRCMapEntry
    {
        private static final int INITIAL_CAPACITY = 10;
        private static final float LOAD_FACTOR = .75f;

        Tile tileTemplate;
        HashSet tileNumberSet = new HashSet(INITIAL_CAPACITY, LOAD_FACTOR);
        float peakEntries = 0;

        /**
         * Create a new CRCMapEntry object for tiles with the CRC the
         * same as that referenced by 'tile'.
         *
         * @param tile Tile object representing the tiles in the CRCMapEntry.
         */
        public CRCMapEntry(Tile tile)
        {
            // Every access to the set locks the entry itself. getTile does not lock.
            synchronized (this)
            {
                this.tileTemplate = tile;
                tileNumberSet.add(tile.getTileNumber());
            }
        }

        /**
         * Get the template Tile this entry is based on with regard to CRC.
         *
         * @return Tile data.
         */
        public Tile getTile()
        {
            return tileTemplate;
        }

        /**
         * Query whether the given tileNumber is contained within this
         * collection entry.
         *
         * @param tileNumber Tile number to query.
         *
         * @return True if the tile number is in this entry.
         */
        public boolean contains(Integer tileNumber)
        {
            boolean contains;
            synchronized (this)
            {
                contains = tileNumberSet.contains(tileNumber);
            }
            return contains;
        }

        /**
         * Test whether this entry is empty.
         *
         * @return True if the entry is empty, false otherwise.
         */
        public boolean isEmpty()
        {
            boolean empty;
            synchronized (this)
            {
                empty = tileNumberSet.isEmpty();
            }
            return empty;
        }

        /**
         * Insert the Tile's tile number into the tile collection represented
         * by this CRCMapEntry.
         *
         * @param tile Tile with which to ensure this entry has an entry.
         *
         * @return True if the tile number did not exist in this collection and
         * it was successfully added.
         */
        public boolean addTile(Tile tile)
        {
            boolean added;
            synchronized (this)
            {
                added = tileNumberSet.add(tile.getTileNumber());
                // Only addTile raises the peak, so the tile added by the constructor leaves the
                // peak at 0.
                if (tileNumberSet.size() > peakEntries)
                    peakEntries = tileNumberSet.size();
            }

            return added;
        }

        /**
         * Remove a tile number from this entry, shrinking the set when it
         * has become much smaller than its peak size.
         *
         * @param tileNumber Tile number to remove from this entry.
         *
         * @return True if the tile number was present and has been removed.
         */
        public boolean removeTile(Integer tileNumber)
        {
            boolean removed;
            synchronized (this)
            {
                removed = tileNumberSet.remove(tileNumber);
                // The set is rebuilt at its current size once it falls well below its peak. With a
                // peak of 40 the limit is 30, so a size of 29 triggers a rebuild and the peak
                // resets to 29. A peak of 13 or less never triggers one, because the size term is
                // never below 10.
                if (Math.max(tileNumberSet.size(), INITIAL_CAPACITY) < (peakEntries * LOAD_FACTOR))
                {
                    tileNumberSet = new HashSet(tileNumberSet);
                    peakEntries = tileNumberSet.size();
                }
            }

            return removed;
        }
    }
}
