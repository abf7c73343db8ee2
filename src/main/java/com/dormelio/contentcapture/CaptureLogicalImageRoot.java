package com.dormelio.contentcapture;

import java.awt.Container;
import java.awt.Dimension;
import java.util.Set;

/**
 * The container whose rendering an image feed captures, with the tiles cut from it so far.
 */
public interface CaptureLogicalImageRoot
{
    Container getLogicalRoot();

    /**
     * @return the lock that guards the tiles.
     */
    Object getLock();

    /**
     * Marks an area of a component of the root as needing capture.
     */
    void setDirtyUnion(int x, int y, int w, int h, Container container, int level);

    /**
     * Captures the marked areas and sends the changed tiles.
     */
    void paintDirtyComponents();

    Dimension getOutputSize();

    byte getEncoding();

    /**
     * Sends a subscriber all the tiles so far.
     */
    void replayTiles(CaptureFeedSubscription subscription);

    CaptureTile getCaptureTile(Integer tileNumber);

    /**
     * @return the numbers of the tiles with the CRC, or null.
     */
    Set getCaptureTileSet(Integer crc);

    void dispose();
}
