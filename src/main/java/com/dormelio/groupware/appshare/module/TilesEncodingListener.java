package com.dormelio.groupware.appshare.module;

import java.util.EventListener;

/**
 * A listener for encoded screen tiles, from a host's tile encoder or from
 * the screen data received from a host.
 *
 * @see     TilesEncodingEvent
 */
public interface TilesEncodingListener
    extends EventListener
{
    /**
     * Takes a run of encoded tiles.
     *
     * @param evt the event holding the encoding
     */
    public void tilesEncoded(TilesEncodingEvent evt);

    /**
     * Drops the tiles buffered so far; the event says whether the flush is
     * to be acknowledged.
     *
     * @param evt the event holding the acknowledge flag
     */
    public void flushBufferedTiles(TilesEncodingEvent evt);
}
