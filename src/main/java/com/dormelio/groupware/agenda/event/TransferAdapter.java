package com.dormelio.groupware.agenda.event;

/**
 * An abstract adapter class for receiving various transfer events. The methods in this class are
 * empty; this class is provided as a convenience for easily creating listeners by extending this
 * class and overriding only the methods of interest.  <p> This class exists as convenience for
 * creating listener objects.
 *
 * @see TransferEvent
 * @see TransferListener
 */
public abstract class TransferAdapter implements TransferListener
{
    /**
     * Invoked when a transfer has started.
     *
     * @param event the transfer event
     */
    public void transferStarted(TransferEvent event)
    {
    }

    /**
     * Invoked when some data has been transfered.
     *
     * @param event the transfer event
     */
    public void transferData(TransferEvent event)
    {
    }

    /**
     * Invoked when a transfer completes.
     *
     * @param event the transfer event
     */
    public void transferFinished(TransferEvent event)
    {
    }

    /**
     * Invoked when a transfer has been canceled.
     *
     * @param event the transfer event
     */
    public void transferCanceled(TransferEvent event)
    {
    }

    /**
     * Invoked when a transfer stopped as a result of an IO error.
     *
     * @param event the transfer event
     */
    public void transferError(TransferEvent event)
    {
    }
}
