package com.dormelio.groupware.module.contentcapture;

import com.dormelio.contentcapture.CaptureTile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * Tile cache support utility. This utility gives an easy way to retrieve
 * known capture tiles associated with a given tile number and to find all
 * capture tile numbers with a given CRC.
 * This class is thread-safe.
 */
public class CaptureTileCache
{
  //~ Static fields/initializers ---------------------------------------------

  public static final boolean DEBUG_TILE_CACHE =
    System.getProperty("debugtilecache", null) != null;

  //~ Instance fields --------------------------------------------------------

  /**
   * Map of tile CRC to tile number set entries.
   */
  private Hashtable<Integer, CRCMapEntry> crcTileMap = new Hashtable<Integer, CRCMapEntry>();

  /**
   * Map of tile number to capture tile entries.
   */
  private HashMap<Integer, CaptureTile> tileMap = new HashMap<Integer, CaptureTile>();

  //~ Methods ----------------------------------------------------------------

  /**
   * Add a capture tile to the cache. If the cache previously contained a tile
   * with a different CRC for this tile's tile number, the incoming tile
   * replaces the old one; if the CRC is unchanged nothing is done. <p> Add
   * this tileNumber to the set associated with the CRC.
   *
   * @param tile The capture tile to insert.
   */
  public synchronized void addCaptureTile(CaptureTile tile)
  {
    // A tile number lives in exactly one CRC entry's set. This lookup decides whether it must
    // leave its old entry first. An old tile with a null CRC is replaced without touching any CRC
    // entry.
    CaptureTile oldTile = tileMap.get(tile.getTileNumber());

    if (oldTile != null)
      {
        Integer oldCRC = oldTile.getTileCRC();

        boolean updateCRC = true;

        if (oldCRC != null)
          {
            updateCRC = (!oldCRC.equals(tile.getTileCRC()));

            // IF CRC is unchanged, the tile already existed in the cache
            if (!updateCRC)
              return;

            // OTHERWISE, remove the tile number from the old CRC entry. This
            // prevents the CRC entry collecting stale tile numbers.
            removeCRCEntry(oldCRC, tile.getTileNumber());
          }
      }

    /* Creates entry in crcTileMap */
    CRCMapEntry entry = crcTileMap.get(tile.getTileCRC());

    if (entry == null)
      {
        entry = new CRCMapEntry(tile);
        // Compression is forced only for the tile that becomes this CRC's template. Tiles joining
        // an existing entry are not compressed here.
        tile.getCompressedTile();     // force compression here
        crcTileMap.put(tile.getTileCRC(), entry);
      }
    else
      {
        /* Adds this tile number to the set of the existing CRC entry. */
        entry.addCaptureTile(tile);
      }

    // then add tile to tileNumber map for thread-safe gets
    tileMap.put(tile.getTileNumber(), tile);

    if (DEBUG_TILE_CACHE)
      System.out.println("CaptureTileCache.addTile: " +
                         Integer.toHexString(tile.getTileNumber().intValue()) +
                         ":" + tile.getTileTime() + ":" + tile.getLoc() + ":" +
                         tile.getTileCRC());
  }

  /**
   * Clears the contents of the capture tile cache.
   */
  public synchronized void clear()
  {
    tileMap.clear();
    crcTileMap.clear();
  }

  /**
   * Tests whether a capture tile associated with the given tileNumber is in
   * the cache.
   *
   * @param tileNumber A capture tile number.
   *
   * @return <code>true</code> when the cache contains the tile.
   */
  public synchronized boolean contains(Integer tileNumber)
  {
    return (tileMap.get(tileNumber) != null);
  }

  /**
   * Gets a tile from the cache.
   *
   * @param tileNumber A capture tile number.
   *
   * @return Capture tile associated with the given tileNumber.
   */
  public synchronized CaptureTile getCaptureTile(Integer tileNumber)
  {
    return tileMap.get(tileNumber);
  }

  /**
   * Gets the set of tileNumbers associated with the given CRC.
   *
   * @param crc A tile CRC.
   *
   * @return A set of tile numbers.
   */
  public synchronized Set getCaptureTileSet(Integer crc)
  {
    CRCMapEntry entry = crcTileMap.get(crc);

    if (entry == null)
      return null;

    // This is the entry's live set, not a copy, so it follows later adds and removes. After a
    // shrink in removeCaptureTile the entry holds a new set, and one returned earlier stops
    // tracking it. The result is null when no tile has this CRC.
    return entry.tileNumberSet;
  }

  /**
   * The number is removed from both maps only when an entry exists for the CRC. With a null or
   * unknown CRC the tileMap entry stays. addCaptureTile relies on its later put to restore the
   * number.
   */
  private synchronized void removeCRCEntry(Integer crc, Integer tileNumber)
  {
    if (crc == null)
      return;

    CRCMapEntry entry = crcTileMap.get(crc);

    // if no CRC entry, then there is nothing to do.
    if (entry == null)
      return;

    entry.removeCaptureTile(tileNumber);
    tileMap.remove(tileNumber);

    // If we've just removed the last tile, remove the CRC entry
    if (entry.isEmpty())
      crcTileMap.remove(crc);
  }

  /**
   * Remove the given capture tile from the cache, preserving all others with
   * the same CRC in the cache.
   *
   * @param tileNumber The capture tile to remove.
   */
  public synchronized void removeCaptureTile(Integer tileNumber)
  {
    if (DEBUG_TILE_CACHE)
      System.out.println("CaptureTileCache.removeCaptureTile: " +
                         Integer.toHexString(tileNumber.intValue()));

    // Unknown tile numbers are ignored. The CRC comes from the cached tile, so callers pass only
    // the number.
    CaptureTile tile = tileMap.get(tileNumber);

    if (tile == null)
      return;

    Integer crc = tile.getTileCRC();
    removeCRCEntry(crc, tileNumber);
  }

  //~ Inner Classes ----------------------------------------------------------

  /**
   * This class keeps the numbers of tiles that have the same CRC stored under
   * this CRC, together with one template tile.
   */
  class CRCMapEntry
  {
    //~ Instance fields ------------------------------------------------------

    CaptureTile tileTemplate; // template tile for this CRC
    HashSet<Integer> tileNumberSet; // set of capture tile numbers
    /**
     * This is the largest set size since the set was last built. It starts at 0 even though the
     * constructor adds one number, and only addCaptureTile raises it.
     */
    float peakEntries;

    //~ Fields ---------------------------------------------------------------

    private static final int INITIAL_CAPACITY = 10;
    private static final float LOAD_FACTOR = 0.75f;

    //~ Constructors ---------------------------------------------------------

    public CRCMapEntry(CaptureTile tileTemplate)
    {
      synchronized (this)
        {
          tileNumberSet = new HashSet(INITIAL_CAPACITY, LOAD_FACTOR);
          peakEntries = 0;
          this.tileTemplate = tileTemplate;
          tileNumberSet.add(tileTemplate.getTileNumber());
        }
    }

    //~ Methods --------------------------------------------------------------

    public CaptureTile getCaptureTile()
    {
      // The template is fixed at construction and stays even after its own tile number leaves the
      // set.
      return tileTemplate;
    }

    public boolean contains(Integer tileNumber)
    {
      synchronized (this)
        {
          return tileNumberSet.contains(tileNumber);
        }
    }

    public boolean isEmpty()
    {
      synchronized (this)
        {
          return tileNumberSet.isEmpty();
        }
    }

    public boolean addCaptureTile(CaptureTile tile)
    {
      synchronized (this)
        {
          boolean added = tileNumberSet.add(tile.getTileNumber());

          // see if this table is filled with more entries than before
          if (tileNumberSet.size() > peakEntries)
            peakEntries = tileNumberSet.size();

          return added;
        }
    }

    public boolean removeCaptureTile(Integer tileNumber)
    {
      synchronized (this)
        {
          boolean removed = tileNumberSet.remove(tileNumber);

          // The set is rebuilt when max(size, 10) drops below 0.75 × peak. With a peak of 40 that
          // happens once size falls to 29. A peak of 13 or less never triggers it, since 0.75 × 13
          // = 9.75 is under the floor of 10.
          int minTableSize = INITIAL_CAPACITY;

          // see if we need to shrink the table
          if ((float) Math.max(tileNumberSet.size(),
                               minTableSize) < LOAD_FACTOR * peakEntries)
          {
            // HashSet never shrinks its table, so copying sizes a fresh set to the remaining
            // contents. The peak then restarts from that size.
            tileNumberSet = new HashSet(tileNumberSet);
            peakEntries = tileNumberSet.size();
          }

          return removed;
        }
    }
  }
}
