package com.dormelio.jinx;

import java.util.TooManyListenersException;

/**
 * Transceiver is the public interface that defines a set of methods that
 * must be implemented by all Transmitter and Receiver implementation
 * classes.
 *
 * <P><table border=0 width="90%" align="center"><tr><td><b>NOTE.</b>
 * Clients must never interact with a Transceiver through its methods.  All
 * interaction with Transceivers must be mediated by a Jinx instance.
 * </td></tr></table>
 */
public interface Transceiver extends PacketListener {
   /**
    * Adds the specified PacketListener to receive packet and transmit
    * status messages from this Transceiver.  A Transceiver instance can
    * only register one PacketListener at a time.
    *
    * @param lst PacketListener to add
    * @throws TooManyListenersException if an attempt is made to add a
    *          PacketListener when one has already been added
    */
   public void addPacketListener(PacketListener lst)
         throws TooManyListenersException;

   /**
    * Removes the specified PacketListener from receiving packet and
    * transmit status messages from this Transceiver.
    *
    * @param lst PacketListener to remove
    */
   public void removePacketListener(PacketListener lst);

   /**
    * Adds the specified TransceiverListener to receive status messages
    * from this Transceiver.
    *
    * @param lst TransceiverListener to add
    */
   public void addTransceiverListener(TransceiverListener lst);

   /**
    * Removes the specified TransceiverListener from receiving status
    * messages from this Transceiver.
    *
    * @param lst TransceiverListener to remove
    */
   public void removeTransceiverListener(TransceiverListener lst);

   /**
    * Disconnects this Transceiver.  No further PacketEvents or
    * TransceiverStatusChanged events will be sent.
    */
   public void disconnect(byte reason);

   /**
    * Returns the address of this Transceiver.
    */
   public short getAddress();


   /**
    * Sets the group ID of this Transceiver.
    */
   public void setGroup(short grp);

   /**
    * Returns the group ID of this Transceiver.
    */
   public short getGroup();

   /**
    * Returns the name of this Transceiver.
    */
   public String getName();

   /**
    * Returns true if this Transceiver is enabled for reception.
    */
   public boolean isEnabled();

   /**
    * Dis-ables and then re-enables this Transceiver for reception.
    */
   public void enable();

   /**
    * Returns the maximum transmission speed (in bytes per second) of
    * either the local network connection itself, or the maximum
    * transfer rate that this transceiver was configured with.
    */
   public int getMaxXmitSpeed();

   /**
    * Returns true if this Transceiver has not received data recently.
    *
    * @see #enable
    */
   public boolean isTimedOut();
}
