package com.dormelio.contentcapture;

import com.dormelio.compatibility.attendeeService.Tile;

/**
 * One 16x16 pixel tile of a captured image feed: its pixels, their CRC and their compressed
 * form. It is the attendee service's tile under the content capture's name.
 */
public class CaptureTile extends Tile
{
    /**
     * An empty tile at the pixel, stamped with the capture time.
     */
    public CaptureTile(int x, int y, long time)
    {
        super(x, y, time);
    }
}
