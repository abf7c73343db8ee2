package com.dormelio.groupware.audio.module;

/**
 * Receives input events taken from the transmit queue.
 */
public interface TransmitListener
{
    /**
     * Called by TransmitQueue for each queued event. Anything thrown here is caught and logged
     * there.
     */
    public void onTransmit(InputEvent evt);

} // interface TransmitListener
