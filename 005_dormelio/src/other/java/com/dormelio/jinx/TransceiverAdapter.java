package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TooManyListenersException;

/**
 * TransceiverAdapter is an abstract class that provides a <i>partial</i>
 * implementation of the Transceiver interface.
 */
public abstract class TransceiverAdapter implements Transceiver {
   /**Address of this Transceiver.*/
   private short address = -0x7fff;
   /**Group ID of this Transceiver.*/
   private short group = -0x7fff;
   /**Name of this Transceiver.*/
   private String name = null;
   /**PacketListener currently registered with this Transceiver.*/
   private PacketListener pListener = null;
   /**TransceiverListeners currently registered with this Transceiver.*/
   private ArrayList tListener = new ArrayList();
   /**Used to lock listener fields.*/
   private Object listenerLock = new Object();

   /**
    * Sets this Transceiver's address.
    */
   public void setAddress(short addr) {
      address = addr;
   }

   /**
    * Returns this Transceiver's address.
    */
   public short getAddress() {
      return address;
   }


   /**
    * Sets the group ID of this Transceiver.
    */
   public void setGroup(short grp) {
      group = grp;
   }

   /**
    * Returns the group ID of this Transceiver.
    */
   public short getGroup() {
      return group;
   }

   /**
    * Sets the name of this Transceiver.
    */
   public void setName(String who) {
      name = who;
   }

   /**
    * Returns the name of this Transceiver.
    */
   public String getName() {
      return name;
   }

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
         throws TooManyListenersException {
      Debug.lockEnter(this, "addPacketListener", "listenerLock", listenerLock);
      synchronized (listenerLock) {
         if (pListener != null) {
            throw
               new TooManyListenersException(getClass().getName() +
                                             ": only 1 PacketListener " +
                                             "allowed.");
         }

         pListener = lst;
      }

      Debug.lockLeave(this, "addPacketListener", "listenerLock", listenerLock);
   }

   /**
    * Removes the specified PacketListener from receiving packet and
    * transmit status messages from this Transceiver.
    *
    * @param lst PacketListener to remove
    */
   public void removePacketListener(PacketListener lst) {
      Debug.lockEnter(this, "removePacketListener", "listenerLock",
                      listenerLock);
      synchronized (listenerLock) {
         if (pListener == lst) {
            pListener = null;
         }
      }

      Debug.lockLeave(this, "removePacketListener", "listenerLock",
                      listenerLock);
   }

   /**
    * Fires a packet event, if there is a listener.
    */
   protected void fireOnPacket(PacketEvent event) {
      try {
         PacketListener l = pListener;

         if (l != null) {
            l.onPacket(event);
         }

         event.dispose();
      } catch (Exception ex) {
         Debug.exception(this, "fireOnPacket", ex, true);
      }
   }

   /**
    * Fires a transmit status event.
    */
   protected void fireTransmitComplete(TransmitStatusEvent event) {
      try {
         PacketListener l = pListener;

         if (l != null) {
            l.onTransmitStatus(event);
         }
      } catch (Exception ex) {
         Debug.exception(this, "fireTransmitComplete", ex, true);
      }
   }

   /**
    * Adds the specified TransceiverListener to receive status messages
    * from this Transceiver.  A Transceiver instance can handle multiple
    * TransceiverListeners.
    *
    * @param lst TransceiverListener to add
    */
   public void addTransceiverListener(TransceiverListener lst) {
      Debug.lockEnter(this, "addTransceiverListener", "listenerLock",
                      listenerLock);
      synchronized (listenerLock) {
         if (!tListener.contains(lst)) {
            ArrayList copy = (ArrayList) tListener.clone();
            copy.add(lst);
            tListener = copy;
         }
      }

      Debug.lockLeave(this, "addTransceiverListener", "listenerLock",
                      listenerLock);
   }

   /**
    * Removes the specified TransceiverListener from receiving status
    * messages from this Transceiver.
    *
    * @param lst TransceiverListener to remove
    */
   public void removeTransceiverListener(TransceiverListener lst) {
      Debug.lockEnter(this, "removeTransceiverListener", "listenerLock",
                      listenerLock);
      synchronized (listenerLock) {
         if (tListener.contains(lst)) {
            ArrayList copy = (ArrayList) tListener.clone();
            copy.remove(lst);
            tListener = copy;
         }
      }

      Debug.lockLeave(this, "removeTransceiverListener", "listenerLock",
                      listenerLock);
   }

   /**
    * Fires a transceiver event.
    */
   protected void fireTransceiverStatusChanged(byte action, byte reason)
         throws JinxConnectionException {
      TransceiverEvent e = new TransceiverEvent(this, this, action, reason);
      Iterator i = tListener.iterator();

      while (i.hasNext()) {
         TransceiverListener lst = (TransceiverListener) i.next();

         try {
            lst.transceiverStatusChanged(e);
         } catch (JinxConnectionException ex) {
            throw ex;
         } catch (Exception ex) {
            Debug.exception(this, "fireTransceiverStatusChanged", ex, true);
         }
      }
   }

   /**
    * Invoked when a packet is received.
    */
   public abstract void onPacket(PacketEvent event);

   /**
    * Invoked when the status of a transmit operation completes.
    */
   public abstract void onTransmitStatus(TransmitStatusEvent event);

   /**
    * Disconnects this Transceiver.  No further PacketEvents or status
    * events will be sent.
    */
   public abstract void disconnect(byte reason);

   /**
    * Returns true if this Transceiver is enabled.
    * @see #enable
    */
   public abstract boolean isEnabled();

   /**
    * Dis-ables and re-enables this Transceiver.
    */
   public abstract void enable();

   /**
    * Returns the maximum transmission speed (in bytes per second) of
    * either the local network connection itself, or the maximum
    * transfer rate that this transceiver was configured with.
    */
   public abstract int getMaxXmitSpeed();

   /**
    * Returns true if this Transceiver has timed out.
    */
   public abstract boolean isTimedOut();
}
