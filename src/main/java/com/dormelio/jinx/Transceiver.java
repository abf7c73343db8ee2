package com.dormelio.jinx;

import java.util.TooManyListenersException;

/**
 * Transceiver is an interface which defines the behavior of a packet
 * transmitter/receiver device.  The Transceiver concept is used within the
 * Jinx library to abstract the mechanics of receiving and sending packets.
 *
 * Each Transceiver implementation handles PacketEvents received from some
 * source, normally a separate endpoint, and transmit them as PacketEvents to the
 * opposite endpoint.</p>
 *
 * The Transceiver also defines an isNetwork method which returns a boolean
 * which states whether or not the Transceiver communicates over a real network.
 * This avoids the need to use the instanceof operator.</p>
 */
public interface Transceiver
        extends PacketListener
{
  /**
   * Connection established.
   *
   * @see #getState
   */
  public static final byte ESTABLISHED = 1;

  /**
   * Media enabled.
   *
   * @see #getState
   */
  public static final byte ENABLED = 2;

  /**
   * Disconnected.
   *
   * @see #getState
   */
  public static final byte DISCONNECTED = 3;

  /**
   * Adds the specified PacketListener to handle send/receive events for this
   * transceiver.
   *
   * @param lst a PacketListener to handle packet events
   * @throws TooManyListenersException if there are already too many listeners
   */
  public void addPacketListener(PacketListener lst)
          throws TooManyListenersException;

  /**
   * Removes the specified PacketListener from handling send/receive events for
   * this transceiver.
   *
   * @param lst a PacketListener to be removed
   */
  public void removePacketListener(PacketListener lst);

  /**
   * Add a TransceiverListener to handle events for this transceiver.
   *
   * @param lst a TransceiverListener to handle transceiver events
   */
  public void addTransceiverListener(TransceiverListener lst);

  /**
   * Remove a TransceiverListener from the list of listeners for this
   * transceiver.
   *
   * @param lst a TransceiverListener to be removed
   */
  public void removeTransceiverListener(TransceiverListener lst);

  /**
   * Disconnects this endpoint and frees resources used
   *
   * @param reason the reason for disconnection
   */
  public void disconnect(byte reason);

  /**
   * Get the protocol address of this Transceiver.
   *
   * @return short the protocol address identifying this Transceiver.
   */
  public short getAddress();

  /**
   * Get the multicast group address which will receive messages handled by this
   * Transceiver.
   *
   * @return short the group address associated with this Transceiver.
   */
  public short getGroup();

  /**
   * Set the multicast group which is allowed to communicate using this
   * transceiver.
   *
   * @param group short containing the multicast address.
   */
  public void setGroup(short group);

  /**
   * Get a symbolic name identifying this Transceiver.
   *
   * @return String containing a symbolic name identifying the Transceiver.
   */
  public String getName();

  /**
   * Get the state of this Transceiver.
   *
   * @return byte containing the state (one of ESTABLISHED, ENABLED or
   *         DISCONNECTED).
   */
  public byte getState();

  /**
   * Is this transceiver enabled?
   *
   * @return true if the transceiver is enabled, false if it is disabled.
   */
  public boolean isEnabled();

  /**
   * Is this a real network transceiver.  This is used only for interfaces which
   * connect across a real network.
   *
   * @return true if it is a network transceiver.
   */
  public boolean isNetwork();

  /**
   * Is the data for this media transferred in an encrypted (secure) session?
   *
   * @return true if transmission is secure (encrypted).
   */
  public boolean isSecure();

  /**
   * Get the cipher suite negotiated for the session.
   *
   * @return the cipher suite
   */
  public String getCipher();

  /**
   * Enable this transceiver (allow traffic to flow).
   */
  public void enable();

  /**
   * Get the maximum transmit speed for the transceiver.
   *
   * @return int containing the transmit speed in bits/sec.
   */
  public int getMaxXmitSpeed();

  /**
   * Returns whether the connection is timed out.
   *
   * @return true if the client is timed out, false otherwise.
   */
  public boolean isTimedOut();

  /**
   * Get the statistics collected for this transceiver.
   *
   * @return the client statistics
   */
  public ClientStats getStatistics();
}
