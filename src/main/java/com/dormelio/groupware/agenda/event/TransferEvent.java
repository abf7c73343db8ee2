package com.dormelio.groupware.agenda.event;

import com.dormelio.groupware.agenda.Transfer;

import java.util.EventObject;

/**
 * Represents various events that occur with the transfer of a file
 *
 * @see TransferListener
 */
public class TransferEvent extends EventObject
{
    /**
     * Values returned by getID(). Transfer.run() fires STARTED first, DATA per chunk, and then
     * exactly one of the last three.
     */
    public static final int TRANSFER_STARTED = 1;
    public static final int TRANSFER_DATA = 2;
    public static final int TRANSFER_FINISHED = 3;
    public static final int TRANSFER_CANCELED = 4;
    public static final int TRANSFER_ERROR = 5;

    private int id;

    /**
     * Constructs a transfer event representing the start, state change, or end of a transfer.
     *
     * @param source the object where the event originated
     * @param id the type of event
     */
    public TransferEvent(Object source, int id)
    {
        super(source);
        this.id = id;
    }

    /**
     * Returns the type of this event.
     *
     * @return the event type
     */
    public int getID()
    {
        return id;
    }

    /**
     * Returns the tranfer this event represents
     *
     * @return the transfer
     */
    public Transfer getTransfer()
    {
        // Transfer.fireTransferEvent always passes the transfer itself as the source. An event
        // built with any other source throws ClassCastException here.
        return (Transfer) source;
    }
}
