package com.dormelio.groupware.audio.service;

import com.dormelio.groupware.audio.StatusIndicators;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.server.GroupChannelDataEvent;
import com.dormelio.util.Debug;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;

/**
 * An AudioContext tracks the one client that holds the microphone in a
 * group. Only clients in the context's group can take the microphone.
 */
public class AudioContext
        implements PropertyChangeListener
{
    private Channel channel = null;
    private short group = -32767;

    /** hold the ClientInfo of the client that is talking */
    private ClientInfo talking = null;

    //shared status indicators that clients joining and leaving are reported to
    private StatusIndicators statusIndicators;

    /**
     * Create an audio context on a given channel for a given group.
     *
     * @param chnl The Jinx channel this context runs on.
     * @param grp The group that corresponds to this context
     * @param statusIndicators The status indicators to report joins and leaves to
     */
    public AudioContext(Channel chnl,
                        short grp,
                        StatusIndicators statusIndicators)
    {
        channel = chnl;
        group = grp;
        this.statusIndicators = statusIndicators;
    }

    /**
     * Get the channel this context uses.
     *
     * @return The channel that was given in the constructor.
     */
    public Channel getChannel()
    { return channel; }

    /**
     * Get the group this context corresponds to.
     *
     * @return The group set in the constructor.
     */
    public short getGroup()
    { return group; }

    /**
     * Check whether the given client is the one holding the microphone.
     *
     * @param ci The client to check.
     *
     * @return Whether someone is talking and has the address of this client.
     */
    public boolean isTalking(ClientInfo ci)
    {
        if (talking == null)
        {
            return false;
        }

        // Matches by address, so a different ClientInfo for the same client still counts.
        return ci.getAddress() == talking.getAddress();
    }

    /**
     * Request to talk on the group.
     * <p>
     * If nobody is talking and the client has floor access, it gets the
     * microphone and the group is told. If someone else is talking, the
     * requester is told who it is.
     *
     * @param ci The client info of the client that requests to speak.
     *
     * @return false if the client is not in this context's group, else true
     */
    public boolean requestMic(ClientInfo ci)
    {
        // Read with default false, so a client without the property cannot take the mic. The
        // property is read before the group check.
        boolean hasAccess = ci.getProperty("audioFloor", false);		//is this one allowed to speak

        // A client of another group gets nothing sent and false returned.
        if (ci.getGroupID() != group)
        {
            return false;
        }

        // With nobody talking and no floor access, nothing is sent but true is still returned.
        if (talking == null && hasAccess)
        {
            // The talker is held by reference; leave() compares against this same object.
            talking = ci;
            //listen to the floor access so the talker can be stopped as
            //soon as it is revoked
            talking.addPropertyChangeListener("audioFloor", this);

            //mark who is on this context's mic
            talking.setProperty("audioActive", true);

            // tell clients of the group that somebody is talking
            broadcast((byte)3, talking.getAddress());
        }
        else if (talking != null)
        {
            // only send to the requester who was blocked
            sendTo(ci.getAddress(), (byte)3, talking.getAddress());
        }

        return true;
    }

    /**
     * Release the microphone held by the client so other clients on the
     * group are able to use it. The release is broadcast to the group.
     *
     * @param ci The client that releases his microphone.
     *
     * @return true if the client was the one talking and the microphone was
     *      released
     */
    public boolean releaseMic(ClientInfo ci)
    {
        if (!isTalking(ci))
        {
            return false;
        }

        // Broadcast before talking is cleared, because its address is written into the event.
        broadcast((byte)4, talking.getAddress());

        // remember to remove the property listener
        talking.removePropertyChangeListener("audioFloor", this);

        talking.setProperty("audioActive", false);

        talking = null;
        return true;
    }

    /**
     * The status indicators given in the constructor.
     *
     * @return The status indicators of this context
     */
    public StatusIndicators getStatusIndicators()
    { return statusIndicators; }

    /**
     * Called when the floor access property of the talker changes. If the
     * talker lost floor access, the stop is broadcast and the microphone is
     * released.
     *
     * @param e The PropertyChangeEvent of the "audioFloor" property.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        if (talking != null)
        {
            // A missing audioFloor property counts as no access.
            if (!talking.getProperty("audioFloor", false))
            {
                // Only the broadcast depends on the channel; the listener removal and reset run
                // even when it is down.
                if (channel.isUp())
                { // tell the group the talker stopped
                    broadcast((byte)4, talking.getAddress());
                }

                talking.removePropertyChangeListener("audioFloor", this);

                // audioActive is left set when the new value is null.
                if (e.getNewValue() != null)
                { talking.setProperty("audioActive", false); }

                //and the pointer too
                talking = null;
            }
        }
    }

    /**
     * Called when a client joins the context. A client of this group is told
     * who is talking, if anyone.
     *
     * @param ci The client that joined
     */
    public void join(ClientInfo ci)
    {
        // Clients of other groups are not told who talks, but are still reported to the status
        // indicators.
        if (talking != null && ci.getGroupID() == group)
        {
            sendTo(ci.getAddress(), (byte)3, talking.getAddress());
        }

        statusIndicators.joinContext(ci, this);
    }

    /**
     * Called when a client leaves the context. The client is told that the
     * talker stopped, and if it was the talker, the microphone is released.
     *
     * @param ci Client that is leaving.
     */
    public void leave(ClientInfo ci)
    {
        if (talking != null)
        {
            // Sent to every leaver while someone talks, whatever its group and even if the leaver
            // is the talker itself.
            sendTo(ci.getAddress(), (byte)4, talking.getAddress());
        }

        // Identity comparison, unlike the address check in isTalking; only the same ClientInfo
        // object that took the mic is released here.
        if (talking == ci)
        {
            // releaseMic broadcasts command 4 to the group, so a leaving talker may get the stop a
            // second time.
            releaseMic(ci);
            // sends the stop to the group
        }

        statusIndicators.leaveContext(ci, this);
    }

    // send to all clients of the group
    private void broadcast(byte op,
                           short who)
    {
        sendTo((short)-4, op, who);
    }

    /**
     * Sends a JINX ChannelData event on this context's channel. Group targets
     * are sent as group events for this context's group.
     *
     * @param target The recipient address or a group target.
     * @param op The audio command byte.
     * @param who The address written into the event.
     */
    private void sendTo(short target,
                        byte op,
                        short who)
    {
        ChannelDataEvent ce;

        // Targets -4 and -2 both become a group event with target -4, and -3 and -1 a group event
        // with target -3, both for this context's group. Any other value is a single recipient
        // address.
        switch ((int)target)
        {
            case -4:
            case -2:
            {
                ce = new GroupChannelDataEvent(this,
                                               (short)-4,
                                               group,
                                               op);
            }
            break;

            case -3:
            case -1:
            {
                ce = new GroupChannelDataEvent(this,
                                               (short)-3,
                                               group,
                                               op);
            }
            break;

            default:
            {
                ce = new ChannelDataEvent(this, target, op);
            }
        }

        try
        {
            // The payload is only the who address, as a short.
            DataOutputStream str = ce.write();
            str.writeShort(who);
            str.close();
        }
        catch (Exception ex)
        {
            Debug.exception(this, "sendTo", ex, true);
            // After a failed write nothing is sent.
            return; // no point going further
        }

        // A null channel is only logged.
        if (channel != null)
        {
            try
            { channel.onChannelData(ce); }
            catch (Exception ex)
            { Debug.exception(this, "sendTo", ex, true); }
        }
        else
        { Debug.message(this, "sendTo", "sendTo null channel"); }
    }
}
