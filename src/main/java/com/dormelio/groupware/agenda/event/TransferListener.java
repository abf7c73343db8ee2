package com.dormelio.groupware.agenda.event;

import java.util.EventListener;

/**
 * Is notified of events that occur during the transfer of an agenda file
 *
 * @see TransferEvent
 */
public interface TransferListener extends EventListener
{
    /**
     * Invoked when a transfer has started.
     *
     * @param event the event that characterizes this change
     */
    void transferStarted(TransferEvent event);

    /**
     * Invoked when some of the data has been transfered.
     *
     * @param event the event that characterizes the change.
     */
    void transferData(TransferEvent event);

    /**
     * Invoked when a transfer has completed.
     *
     * @param event the event that characterizes the change.
     */
    void transferFinished(TransferEvent event);

    /**
     * Invoked when an transfer has been canceled.
     *
     * @param event the event that characterizes the change.
     */
    void transferCanceled(TransferEvent event);

    /**
     * Invoked when a transfer has ceased as a result of an IO error.
     *
     * @param event the event that characterizes the change.
     */
    void transferError(TransferEvent event);
}
