/*
 * Builds and interprets the control messages exchanged between a client connection and the server
 * at address 0. Outgoing requests (channel activation and deactivation, new-channel notification)
 * write a small payload into a ProtocolBuffer and pass it to fireOnMessage. fireOnMessage wraps
 * the buffer in a MessageEvent sent from this connection's address and group, on channel 0 at
 * priority 1. Incoming control messages reach onMessage, and defaultMessageHandler dispatches them
 * by command number to update channels, clients, groups and properties through the connector,
 * clientMgr and clients fields, which this class does not declare. connectionStatusChanged ties
 * the two directions to the connection coming up (action 2) and going down (action 3).
 */
package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.TooManyListenersException;

/**
 * Provides the base functionality required by an client on a Jinx
 * connection.  This class processes the control messages received by the
 * client and sends the control messages appropriate to the client when
 * the connection opens.
 *
 */
public class Client
        extends Connection {
    /**
     * Asks the server to activate a channel.
     */
    protected void activateChannel(Channel chnl) {
        // The request carries only the channel's name. The byte ID the channel uses later is bound
        // by the command 2 case in defaultMessageHandler, which looks the name up again with
        // findChannel.
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();

        if (DebugFlags.CHANNELS.show()) {
            Debug.message(this, "activateChannel",
                    "Activating channel '" + chnl.getName() + "'");
        }

        try {
            out.writeUTF(chnl.getName());
            // Closing the stream completes the payload before the buffer is sent.
            out.close();
        } catch (Exception ex) {
            Debug.exception(this, "activateChannel", ex, true);
        }

        // The request is sent even if writing the name failed, because the exception above is only
        // logged.
        fireOnMessage((short) 0,
                      (byte) 1,
                      buf);
    }

    /**
     * Sends a message to the server to let it know that we will no longer
     * have anything to transmit on this channel.
     */
    protected void deactivateChannel(Channel chnl) {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();

        if (DebugFlags.CHANNELS.show()) {
            Debug.message(this, "deactivateChannel",
                    "Deactivating channel '" + chnl.getName() + "'");
        }

        try {
            // Deactivation names the channel by its byte ID, whereas activation uses its name.
            out.writeByte(chnl.getChannelID());
            out.close();
        } catch (Exception ex) {
            Debug.exception(this, "deactivateChannel", ex, true);
        }

        fireOnMessage((short) 0,
                      (byte) 3,
                      buf);
    }

    /**
     * Shortcut for constructing and firing a message event.
     *
     * @param to  the destination address for the message.
     * @param cmd the command.
     * @param buf the <code>ProtocolBuffer</code> holding the payload.
     */
    protected void fireOnMessage(short to, byte cmd, ProtocolBuffer buf) {
        // Channel 0 and priority 1 are fixed, so every control message from this class travels on
        // the same channel and priority, with the connection's current group.
        MessageEvent evt = MessageEvent.getInstance(this, getAddress(),
                to,
                getGroupID(),
                (byte) 1,
                (byte) 0,
                cmd,
                buf);

        try {
            // Failures while dispatching are logged rather than thrown, so callers such as
            // connectionStatusChanged carry on with their remaining steps.
            fireMessage(evt);
        } catch (Exception ex) {
            Debug.exception(this, "fireOnMessage", ex, true);
        }
    }

    /**
     * Shortcut for constructing and firing a message event.
     *
     * @param to  the destination address for the message.
     * @param cmd the command.
     */
    protected void fireOnMessage(short to, byte cmd) {
        // Variant for commands that carry no payload; it sends an empty buffer.
        fireOnMessage(to, cmd, ProtocolBuffer.getInstance());
    }

    /**
     * Activates the channels when the connection comes up and resets the
     * client state when it closes.
     */
    public void connectionStatusChanged(ConnectionEvent event) {
        switch (event.getAction()) {
            case 2:
                // New-channel notification is requested only when listeners are registered for it,
                // so the server is not asked for events nobody handles.
                if (!ncListeners.isEmpty()) {
                    setNewChannelNotify(true);
                }
                try {
                    // An activation failure is logged and the switch still breaks normally, so the
                    // connection event is fired below in either case.
                    activateAllChannels();
                } catch (JinxChannelException ex) {
                    Debug.exception(this, "connectionStatusChanged", ex, false);
                }
                break;

            case 3:
                // Channels are released before the group and client state is reset.
                deactivateAllChannels();

                // reset grouping to default
                if (getGroupID() != -32767) {
                    // The connector and the client manager are both moved back to group -32767, so
                    // the local membership view matches the connector's. Nothing changes when the
                    // connection is already in that group.
                    connector.setGroupID((short) -32767);
                    clientMgr.groupJoin((short) -32767, getAddress());
                }

                // Known clients and their properties are cleared, so the next connection starts
                // from an empty roster.
                clientMgr.clientClear();
                clients.resetProperties();
                break;
        }

        // fire the ConnectionEvent after processing here so the listeners
        // see the default state of everything.
        fireConnectionEvent(event);
    }

    /**
     * Default handler for control messages received from the server.
     *
     * @param msg the message event to process.
     * @return <code>false</code> if the command was not recognized,
     *         otherwise <code>true</code>.
     */
    protected boolean defaultMessageHandler(MessageEvent msg) {
        // The stream is opened before the early returns below and is closed only at the end of the
        // method.
        DataInputStream in = msg.read();
        boolean processed = true;

        // Returning true here means onMessage logs nothing for messages that arrive while
        // disconnected.
        if (!isConnected()) {
            return true;
        }

        traceMessage("recv", msg);

        // Control messages are only accepted from the server address.
        if (msg.getSourceAddress() != 0) {
            // A message from any other source also counts as processed, so it is ignored without
            // an error being logged.
            return true;
        }

        switch (msg.getCommand()) {
            case 2: {
                try {
                    // Payload layout: the channel name in modified UTF, then the byte channel ID.
                    String cName = in.readUTF();
                    byte cID = in.readByte();
                    // An unknown name is skipped and no acknowledgement is sent.
                    Channel chnl = findChannel(cName);

                    if (chnl != null) {
                        try {
                            // The wiring is two-way: the connector delivers incoming traffic for
                            // cID to the channel, and the channel sends outgoing traffic through
                            // the connector. A listener conflict is logged, but setup continues.
                            connector.addMessageListener(cID, chnl);
                            chnl.addMessageListener(connector);
                        } catch (TooManyListenersException ex) {
                            Debug.exception(this,
                                    "defaultMessageHandler",
                                    ex,
                                    true);
                        }

                        // set the connection up to transmit on the channel
                        chnl.getController().chnlUp(getAddress(), cID);

                        // notify the server that this client is now active
                        ProtocolBuffer buf = ProtocolBuffer.getInstance();
                        // The acknowledgement is command 7 and carries only the channel ID.
                        DataOutputStream wstr = buf.addPayload();

                        wstr.writeByte(cID);
                        wstr.close();

                        fireOnMessage((short) 0,
                                (byte) 7,
                                buf);
                    }
                } catch (IOException ex) {
                    Debug.exception(this,
                            "defaultMessageHandler",
                            ex,
                            true);
                }
                break;
            }

            case 4: {
                try {
                    String cName = in.readUTF();
                    Channel chnl = findChannel(cName);

                    if (chnl != null) {
                        // The controller is aborted before the channel is removed from this
                        // connection.
                        chnl.getController().chnlAbort();
                        removeChannel(chnl);
                    }
                } catch (IOException ex) {
                    Debug.exception(this,
                            "defaultMessageHandler",
                            ex,
                            true);
                }
                break;
            }

            case 6: {
                try {
                    // The count is a signed byte, so names are read only for counts from 1 to 127.
                    // Zero or a negative count reads nothing.
                    int count = in.readByte();

                    for (int i = 0; i < count; ++i) {
                        String cName = in.readUTF();
                        fireNewChannelEvent(cName);
                    }
                } catch (IOException ex) {
                    Debug.exception(this,
                            "defaultMessageHandler",
                            ex,
                            true);
                }

                break;
            }

            case 9:
            case 10: {
                try {
                    // Commands 9 and 10 share one layout: a byte channel ID, a short count, then
                    // that many short addresses. For example, ID 3, count 2 and addresses 5 and 8
                    // under command 9 call chnlJoin(5) and then chnlJoin(8).
                    byte id = in.readByte();

                    // The post-decrement test runs the loop exactly count times, and a count of
                    // zero or less runs it never.
                    for (short count = in.readShort(); count-- > 0; ) {
                        short addr = in.readShort();
                        // Addresses are read even when the channel is unknown, which keeps the
                        // loop consuming every entry in the payload.
                        Channel chnl = findChannel((short) id);

                        if (chnl != null) {
                            if (msg.getCommand() == 9) {
                                chnl.getController().chnlJoin(addr);
                            } else {
                                chnl.getController().chnlLeave(addr);
                            }
                        }
                    }
                } catch (IOException ex) {
                    Debug.exception(this,
                            "defaultMessageHandler",
                            ex,
                            true);
                }

                break;
            }

            case 12: {
                // Command 12 is accepted without any action, so it counts as processed.
                break;
            }

            case 17: {
                try {
                    // Each entry is a name, an address and a group. The count is a full int,
                    // unlike the byte and short counts in the other cases.
                    int count = in.readInt();

                    if (DebugFlags.CLIENTS.show()) {
                        Debug.message(this, "defaultMessageHandler",
                                "Adding " + count + " clients");
                    }

                    for (int i = 0; i < count; ++i) {
                        String name = in.readUTF();
                        short addr = in.readShort();
                        short grp = in.readShort();

                        // An address that is already known is not added again, but its entry is
                        // still read.
                        if ((clients.get(addr) == null)) {
                            clientMgr.clientAdd(name, addr, grp);
                        }
                    }
                } catch (IOException ex) {
                    Debug.exception(this,
                            "defaultMessageHandler",
                            ex,
                            true);
                }

                break;
            }

            case 18: {
                try {
                    short addr = in.readShort();
                    // Command 18 removes one client, identified by its address.
                    clientMgr.clientRemove(addr);
                } catch (IOException ex) {
                    Debug.exception(this,
                            "defaultMessageHandler",
                            ex,
                            true);
                }
                break;
            }

            case 33: {
                try {
                    // The payload is a run of serialized objects. PROPERTY_FILTER decides which
                    // classes may be deserialized, and the loop runs until decodePropertyDef
                    // returns false.
                    ObjectInputStream ostr = new ObjectInputStream(in);
                    ostr.setObjectInputFilter(PROPERTY_FILTER);

                    while (decodePropertyDef(ostr)) {
                        // just loop
                    }

                    ostr.close();
                    in = null;
                } catch (IOException ex) {
                    Debug.exception(this,
                            "defaultMessageHandler",
                            ex,
                            true);
                }
                break;
            }

            case 34: {
                try {
                    short from = msg.getSourceAddress();
                    ObjectInputStream ostr = new ObjectInputStream(in);
                    ostr.setObjectInputFilter(PROPERTY_FILTER);

                    // The source is always the server here, because messages from any other
                    // address were rejected above.
                    while (decodeProperty(null, from, ostr)) {
                        // just loop
                    }

                    ostr.close();
                    in = null;
                } catch (IOException ex) {
                    Debug.exception(this,
                            "defaultMessageHandler",
                            ex,
                            true);
                }
                break;
            }

            case 49: {
                try {
                    // Each entry is a short group ID, a name and a transient flag.
                    short count = in.readShort();

                    for (int i = 0; i < count; ++i) {
                        short id = in.readShort();
                        String name = in.readUTF();
                        boolean isTransient = in.readBoolean();

                        clientMgr.groupCreate(id, name, isTransient);
                    }
                } catch (IOException ex) {
                    Debug.exception(this,
                            "defaultMessageHandler",
                            ex,
                            true);
                }
                break;
            }

            case 50: {
                try {
                    // Each entry is a short group ID to delete.
                    short count = in.readShort();

                    for (int i = 0; i < count; ++i) {
                        short id = in.readShort();
                        clientMgr.groupDelete(id);
                    }
                } catch (IOException ex) {
                    Debug.exception(this,
                            "defaultMessageHandler",
                            ex,
                            true);
                }
                break;
            }

            case 51: {
                try {
                    // Layout: the target group, a short count, then the member addresses.
                    short grp = in.readShort();
                    short count = in.readShort();

                    for (int i = 0; i < count; ++i) {
                        short addr = in.readShort();

                        // When this connection is among the members, the connector's group is
                        // switched before the client manager records the join.
                        if (addr == getAddress()) {
                            connector.setGroupID(grp);
                        }

                        clientMgr.groupJoin(grp, addr);
                    }
                } catch (IOException ex) {
                    Debug.exception(this,
                            "defaultMessageHandler",
                            ex,
                            true);
                }
                break;
            }

            default: {
                // An unrecognized command returns false, and onMessage then logs it as unhandled.
                processed = false;
                break;
            }
        }

        try {
            // in is null only after a property case has already closed it through its
            // ObjectInputStream.
            if (in != null) {
                in.close();
            }
        } catch (IOException ex) {
            Debug.exception(this, "defaultMessageHandler", ex, true);
        }

        return processed;
    }

    /**
     * Processes control messages received on the connection, logging an
     * error if the control message is not understood.
     */
    public void onMessage(MessageEvent msg) {
        // Only a false result is logged; messages that are ignored because of their source or
        // connection state return true.
        if (!defaultMessageHandler(msg)) {
            Debug.error(this, "onMessage", "Unhandled control message command '" +
                    msg.getCommand() + "'");
        }
    }

    /**
     * Transmit status events are not expected here; they are only logged.
     */
    public void onTransmitStatus(TransmitStatusEvent event) {
        // The event is only logged; nothing is forwarded.
        Debug.error(this, "onTransmitStatus", "Unexpected transmit status event.");
    }

    /**
     * Asks the server to turn notification of new channels on or off.
     */
    protected void setNewChannelNotify(boolean on) {
        // The payload is a single boolean, sent as command 5.
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();

        try {
            out.writeBoolean(on);
            out.close();
            // Sending sits inside the try, so unlike activateChannel, a failed write here means no
            // message is sent.
            fireOnMessage((short) 0,
                    (byte) 5,
                    buf);
        } catch (Exception ex) {
            Debug.exception(this, "setNewChannelNotify", ex, true);
        }
    }

}
