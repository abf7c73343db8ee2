package com.dormelio.groupware.audio.service;

import com.dormelio.groupware.audio.StatusIndicators;
import com.dormelio.jinx.AbstractPropertyStore;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.PropertyStore;
import com.dormelio.jinx.server.GroupChannelDataEvent;
import com.dormelio.util.Debug;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;

/**
 * Describes the audio context for a subgroup (or main) broadcast group.
 */

public class AudioContext
    implements PropertyChangeListener
{
    /**
     * The channel on which audio information flows in this context.
     */
    private Channel channel = null;

    /**
     * The group ID of this context.
     */
    private short group = -0x7FFF;

    /**
     * The ClientInfo of the client that is currently broadcasting audio, null
     * if no clients are broadcasting.
     */
    private ClientInfo talking = null;

    /**
     * Manager of audio status indicators.
     */
    private StatusIndicators statusIndicators;

    /**
     * Creates a new audio context on the channel and group ID specified and
     * sets the status indicator manager as specified.
     *
     * @param chnl The Channel object for generating audio data.
     * @param group The group ID of the broadcast group.
     * @param statusIndicators The status indicator manager used when talking
     *        with clients in this context.
     */
    public AudioContext(Channel chnl, short group,
        StatusIndicators statusIndicators)
    {
        this.channel = chnl;
        this.group = group;
        this.statusIndicators = statusIndicators;
    }

    /**
     * Returns the channel associated with this context.
     *
     * @return The channel for this context.
     */
    public Channel getChannel()
    {
        return channel;
    }

    /**
     * Returns the group number to which this context is attached.
     *
     * @return The group number.
     */
    public short getGroup()
    {
        return group;
    }

    /**
     * Determines if the specified client is broadcasting audio in this
     * context's group.
     *
     * @param ci The ClientInfo to check for broadcast participation.
     */
    public boolean isTalking(ClientInfo ci)
    {
        if (talking == null)
            return false;

        // Compares by address, not by object.
        return ci.getAddress() == talking.getAddress();
    }

    /**
     * Causes this context to process a request to access the microphone
     * resource (that is, turn on audio broadcast) from the client supplied in
     * <code>ci</code>.
     *
     * @param ci The ClientInfo describing the client that is attempting to
     *        access the microphone.
     */
    public boolean requestMic(ClientInfo ci)
    {
        // Read before the group check. The grant below needs both a free floor and this property.
        boolean hasAccess = ((AbstractPropertyStore)ci).getProperty(
            "audioFloor", false);

        // Requests from another group are refused. Every same-group request returns true, even
        // when the floor is not granted.
        if (ci.getGroupID() != group)
            return false;

        // The listener lets a revoked audioFloor drop the floor in propertyChange. The whole group
        // is told the new speaker with op 3.
        if (talking == null && hasAccess) {
            talking = ci;
            ((PropertyStore)talking).addPropertyChangeListener("audioFloor",
                this);
            ((AbstractPropertyStore)talking).setProperty("audioActive", true);
            broadcast((byte)3, talking.getAddress());
        } else if (talking != null)
            sendTo(ci.getAddress(), (byte)3, talking
                .getAddress());

        return true;
    }

    /**
     * Causes this context to stop sending audio data (allowing some other
     * voice, if any, to be broadcast).
     *
     * @param ci The ClientInfo describing the client that is disengaging the
     *        microphone.
     */
    public boolean releaseMic(ClientInfo ci)
    {
        // Only the current holder, matched by address, can release.
        if (!isTalking(ci))
            return false;

        // Broadcast before clearing talking, since the message carries its address.
        broadcast((byte)4, talking.getAddress());
        ((PropertyStore)talking).removePropertyChangeListener("audioFloor",
            this);
        ((AbstractPropertyStore)talking).setProperty("audioActive", false);
        talking = null;

        return true;
    }

    /**
     * Returns the manager for audio status indicators.
     *
     * @return The status indicator manager.
     */
    public StatusIndicators getStatusIndicators()
    {
        return statusIndicators;
    }

    /**
     * Called when the audioFloor property of the current floor holder is
     * changed. If the holder no longer has the floor, announces to all
     * clients in this context that the floor control state has changed.
     *
     * @param e The PropertyChangeEvent describing the property change.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        // Acts on the holder's current audioFloor value, not the event's value.
        if (talking != null
            && !((AbstractPropertyStore)talking).getProperty("audioFloor",
                false)) {
            if (channel.isUp()) {
                broadcast((byte)4, talking.getAddress());
            }
            ((PropertyStore)talking).removePropertyChangeListener("audioFloor",
                this);
            // audioActive is cleared only when the event carries a new value.
            if (e.getNewValue() != null)
                ((AbstractPropertyStore)talking).setProperty("audioActive",
                    false);
            talking = null;
        }
    }

    /**
     * Tells this context that the specified client has joined the broadcast
     * group in this context.
     *
     * @param ci The ClientInfo object of the newly joined client.
     */
    public void join(ClientInfo ci)
    {
        // A joiner in this group learns the current speaker.
        if (talking != null && ci.getGroupID() == group) {
            sendTo(ci.getAddress(), (byte)3, talking
                .getAddress());
        }

        statusIndicators.joinContext(ci, this);
    }

    /**
     * Tells this context that the specified client has left the broadcast group
     * in this context.
     *
     * @param ci The ClientInfo object of the leaving client.
     */
    public void leave(ClientInfo ci)
    {
        // The leaving client is always sent op 4. If it held the floor, releaseMic also broadcasts
        // op 4.
        if (talking != null)
            sendTo(ci.getAddress(), (byte)4, talking
                .getAddress());
        // Identity check: only the same ClientInfo object releases the floor.
        if (talking == ci)
            releaseMic(ci);
        statusIndicators.leaveContext(ci, this);
    }

    /**
     * Broadcasts an audio floor control change event out on the context's
     * channel to all clients in the broadcast group for this context.
     *
     * @param op The audio control operation to advertise.
     * @param who The address of the client having audio control.
     */
    private void broadcast(byte op, short who)
    {
        sendTo((short)-4, op, who);
    }

    /**
     * Sends an audio floor control change event out on the context's channel
     * to the specified client (or group).
     *
     * @param target The address of the client to receive the floor control
     *        change indication.
     * @param op The audio control operation to advertise.
     * @param who The address of the client having audio control.
     */
    private void sendTo(short target, byte op, short who)
    {
        ChannelDataEvent o = null;

        // -2 is sent as -4 and -1 as -3, both as group events. Any other target is a single client
        // address.
        switch (target) {
        case -4:
        case -2:
            o = new GroupChannelDataEvent(this, (short)-4,
                group, op);
            break;
        case -3:
        case -1:
            o = new GroupChannelDataEvent(this, (short)-3,
                group, op);
            break;
        default:
            o = new ChannelDataEvent(this, target, op);
            break;
        }
        try {
            DataOutputStream str = o.write();
            // The payload is only the holder's address. If writing fails, nothing is sent.
            str.writeShort(who);
            str.close();
        } catch (Exception ex) {
            Debug.exception(this, "sendTo", ex, true);
            return;
        }

        if (channel != null) {
            try {
                channel.onChannelData(o);
            } catch (Exception ex) {
                Debug.exception(this, "sendTo", ex, true);
            }
        } else
            Debug.message(this, "sendTo", "sendTo null channel");
    }
}
