/*
 * Empty bodies for TransferListener's start, data, finish, cancel and error callbacks let a
 * subclass handle, say, only transferError while the other transfer events do nothing.
 */
package com.dormelio.groupware.agenda.event;

/**
 * The adapter class for TransferListener listeners.
 *
 */
public abstract class TransferAdapter implements TransferListener
{

    public void transferStarted(TransferEvent event)
    {

    }

    public void transferData(TransferEvent event)
    {

    }

    public void transferFinished(TransferEvent event)
    {

    }

    public void transferCanceled(TransferEvent event)
    {

    }

    public void transferError(TransferEvent event)
    {

    }
}
