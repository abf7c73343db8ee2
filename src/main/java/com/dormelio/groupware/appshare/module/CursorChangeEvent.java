package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

/**
 * An event indicating that the host mode's cursor has changed to a
 * particular index.
 */

public final
class CursorChangeEvent
    extends EventObject
{
    /**
     * The index of the cursor now in use.
     */
    private short                                    index;

    /**
     * Instantiates an event for the specified index.
     *
     * @param source the event source
     * @param index  a value in [0, 255] inclusive
     *
     * @throws IllegalArgumentException if the index is out-of-range
     */

    public
    CursorChangeEvent(
        Object                                   source,
        int                                      index)
    {
        super(source);
        // 0xff is 255. The index is stored as a short rather than a byte, so values above 127 stay
        // positive when read back.
        if (index < 0 || index > 0xff) {
            throw(new IllegalArgumentException("Invalid index: " + index));
        }
        this.index = (short)index;
    }

    /**
     * Returns the index of the cursor now in use.
     *
     * @return the index
     */

    public short
    getIndex()
    {
        return(index);
    }
}
