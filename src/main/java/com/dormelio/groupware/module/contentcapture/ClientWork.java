package com.dormelio.groupware.module.contentcapture;

import com.dormelio.contentcapture.CaptureClientConnection;

/**
 * ClientWork is a container of packet data that has been received by a
 * client, together with the {@link CaptureClientConnection} from which the
 * packet was received.
 */
class ClientWork
{
  //~ Instance fields --------------------------------------------------------

  /**
   * Packet containing output commands.
   */
  private byte[] packet;

  /**
   * CaptureClientConnection from which packet was received.
   */
  private CaptureClientConnection connection;

  //~ Constructors -----------------------------------------------------------

  /**
   * Creates a new ClientWork instance.
   *
   * @param connection Client connection from which the packet was received.
   * @param packet     Packet containing output commands.
   */
  public ClientWork(CaptureClientConnection connection, byte[] packet)
  {
    this.connection = connection;
    // The array is stored as given, not copied, so later changes by the sender show through
    // getPacket.
    this.packet = packet;
  }

  //~ Methods ----------------------------------------------------------------

  /**
   * Get the client connection from which the packet represented by this object
   * was received.
   *
   * @return Client connection.
   */
  public CaptureClientConnection getClientConnection()
  {
    return connection;
  }

  /**
   * Get the output commands packet represented by this object.
   *
   * @return Output commands packet.
   */
  public byte[] getPacket()
  {
    return packet;
  }

  @Override
  public String toString()
  {
    // This assumes a non-null packet, which the constructor does not check.
    return "ClientWork: " + packet.length + ", connection: " + connection;
  }
}
