package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

/**
 * An event holding a run of encoded screen tiles, or a request to flush
 * the buffered tiles (with or without an acknowledgement).
 */
public final class TilesEncodingEvent
    extends EventObject
{
    /** the encoded tiles (never null) */
    private byte[] encoding;

    /** whether a flush is to be acknowledged */
    private boolean acknowledge;

    /**
     * Creates an event for a whole encoding buffer.
     *
     * @param source   the object triggering this event
     * @param encoding the encoded tiles
     */
    public TilesEncodingEvent(Object source, byte[] encoding)
    {
        super(source);
        this.encoding = encoding;
    }

    /**
     * Creates an event for a part of an encoding buffer, which is copied.
     *
     * @param source   the object triggering this event
     * @param encoding the buffer holding the encoded tiles
     * @param offset   the start of the encoding in the buffer
     * @param length   the length of the encoding
     */
    public TilesEncodingEvent(Object source, byte[] encoding, int offset, int length)
    {
        super(source);
        this.encoding = new byte[length];
        System.arraycopy(encoding, offset, this.encoding, 0, length);
    }

    /**
     * Creates a flush event.
     *
     * @param source      the object triggering this event
     * @param acknowledge whether the flush is to be acknowledged
     */
    public TilesEncodingEvent(Object source, boolean acknowledge)
    {
        super(source);
        this.encoding = new byte[0];
        this.acknowledge = acknowledge;
    }

    /**
     * Gets the encoded tiles.
     *
     * @return the encoding, empty for a flush event
     */
    public byte[] getEncoding()
    {
        return encoding;
    }

    /**
     * Tells whether a flush is to be acknowledged.
     *
     * @return true to acknowledge the flush
     */
    public boolean getAcknowledge()
    {
        return acknowledge;
    }
}
