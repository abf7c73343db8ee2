package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Implemented by classes that receive the packets delivered by a
 * <tt>Transceiver</tt>, or that accept packets for transmission.
 */
public interface PacketListener extends EventListener
{
    /**
     * Invoked with a packet.
     *
     * @param event the packet
     */
    public void onPacket(PacketEvent event);

    /**
     * Invoked to report, or to request, the transmit status of the packets
     * queued before the event.
     *
     * @param event the transmit status event
     */
    public void onTransmitStatus(TransmitStatusEvent event);
}
