/*
 * Answers video-channel commands with locally generated replies sent back through the first joined
 * channel at priority 1. Video data packets flagged for an ACK get a VIDEO_DATA_ACK, and
 * QUERY_STATE gets a quality code plus a frame rate of 30. When this client is not the recorder,
 * FLOOR_GRANT and FLOOR_REVOKE update a fixed table of floor holders, and a randomly chosen holder
 * is announced as main filmer. join should run before data arrives, because it sets the client
 * list and the recorder flag that onChannelData reads.
 */
package com.dormelio.groupware.video;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.ConnectionClass;
import com.dormelio.jinx.DefaultProtocolResponder;

public class VideoResponder extends DefaultProtocolResponder
    implements ChannelDataListener
{

    /**
     * Slot count for floor holders; a FLOOR_GRANT slot index (its third content byte) must be
     * below this.
     */
    private static final int MAX_FILMERS_LIMIT = 9;
    /**
     * Marks an empty slot and the absence of a main filmer, so a user whose ID equals this value
     * would count as no user.
     */
    private static final short NULL_ADDRESS = -32767;

    private ClientList clients = new ClientList(null);

    private short[] filmerAddrs = new short[MAX_FILMERS_LIMIT];
    /**
     * Starts true, so until join decides otherwise only data ACKs and QUERY_STATE are answered,
     * and the latter always with QUALITY_FC.
     */
    private boolean isRecorder = true;
    private short mainFilmerAddr = NULL_ADDRESS;

    /**
     * Construct a VideoResponder.
     */
    public VideoResponder()
    {
        super(new VideoProtocol());
        setChannelDataListener(this);
        // Without this fill the slots would hold 0, which chooseMainFilmer would count as a real
        // user.
        for (int i = 0; i < filmerAddrs.length; i++)
            filmerAddrs[i] = NULL_ADDRESS;
    }


    private void announceMainFilmer(short mainFilmerAddr)
    {
        // Big-endian, matching the 256 * high + (low & 0xff) decoding in onChannelData; for
        // example, address 0x0102 becomes {1, 2}.
        byte[] mainFilmer = new byte[] {
            (byte)(mainFilmerAddr >> 8),
            (byte)mainFilmerAddr
        };
        ChannelDataEvent cde = ChannelDataEvent.getInstance(this,
            (short) 0, VideoProtocol.MAIN_FILMER, mainFilmer);
        Channel     chnl = (Channel)channels.get(0);
        chnl.onChannelData(cde, (byte) 1);
    }

    private short chooseMainFilmer()
    {
        // Choose the main filmer.  Randomly choose one of the users on the
        // floor.
        int     filmerCnt = 0;
        for (int i = 0; i < filmerAddrs.length; i++)
        {
            if (filmerAddrs[i] != NULL_ADDRESS)
                filmerCnt++;
        }

        short   mainFilmerAddr = NULL_ADDRESS;
        if (filmerCnt > 0)
        {
            // skipCnt picks which occupied slot wins: with slots {empty, 7, empty, 9} and skipCnt
            // 1, slot 1 only decrements it to 0 and slot 3 is chosen, giving 9.
            int     skipCnt = random(filmerCnt);
            for (int i = 0; i < filmerAddrs.length; i++)
            {
                if (filmerAddrs[i] == NULL_ADDRESS)
                    continue;

                if (skipCnt-- < 1)
                {
                    mainFilmerAddr = filmerAddrs[i];
                    break;
                }
            }
        }

        return mainFilmerAddr;
    }

    /**
     * Returns the max transmit bandwidth of the client's connection, or 0
     * when there is no connection.
     *
     * @return                                 the bandwidth.
     */
    private int getMaxXmitSpeed()
    {
        Connection  connection = (clients == null)
            ? null : clients.getConnection();
        int         xmitSpeed = 0;
        if (connection != null)
        {
            xmitSpeed = connection.getMaxXmitSpeed();
            // A negative speed is treated as 10,000,000 before it reaches the LAN and broadband
            // thresholds in onChannelData.
            if (xmitSpeed < 0)
                xmitSpeed = 10000000;
        }
        return (xmitSpeed);
    }

    public void join(final Connection connection, final String channel)
    {
        super.join(connection, channel);
        try
        {
            clients = connection.getClientList();
            // Recorder means client 1 exists and is this client; if anything here throws, the flag
            // is forced back to true.
            ClientInfo    ci = clients.get((short) 1);
            isRecorder = ci != null && ci.isMe();
        }
        catch (Exception ex)
        {
            System.out.println("VideoResponder.join: Connection: "
                + connection + ", channel: " + channel + ", clients: "
                + clients);
            System.err.println("VideoResponder.join, cannot instantiate " +
                "test responder");
            isRecorder = true;
        }
    }

    public void onChannelData(final ChannelDataEvent cde)
    {
        Channel     chnl = (Channel)channels.get(0);
        int         cmd = cde.getCommand() & 0xff;
        if (cmd >= VideoProtocol.VIDEO_DATA)
        {
            // If this video frame needs an ACK, generate it.
            if ((cmd & VideoProtocol.NEED_ACK_FLAG) != 0)
            {
                ChannelDataEvent    cde2 = ChannelDataEvent.getInstance(this,
                    (short) 0, VideoProtocol.VIDEO_DATA_ACK);
                chnl.onChannelData(cde2, (byte) 1);
            }
        }
        else if (cmd == VideoProtocol.FLOOR_GRANT && !isRecorder)
        {
            byte[]      contents = cde.getContents();
            // The first two content bytes form a signed big-endian user ID, so the message must
            // carry at least two bytes.
            short       who = (short)(256 * contents[0] + (contents[1] & 0xff));
            // A two-byte grant goes to slot 0, and any grant overwrites whoever held that slot
            // before; a new main filmer is then drawn and announced every time.
            int         filmerIdx = contents.length < 3
                ? 0 : contents[2] & 0xff;
            filmerAddrs[filmerIdx] = who;
            mainFilmerAddr = chooseMainFilmer();
            announceMainFilmer(mainFilmerAddr);
        }
        else if (cmd == VideoProtocol.FLOOR_REVOKE && !isRecorder)
        {
            byte[]      contents = cde.getContents();
            short       who = (short)(256 * contents[0] + (contents[1] & 0xff));
            // Only the first slot holding this user is cleared, so a user granted into two slots
            // keeps one of them.
            for (int i = 0; i < filmerAddrs.length; i++)
            {
                if (filmerAddrs[i] == who)
                {
                    filmerAddrs[i] = NULL_ADDRESS;
                    break;
                }
            }

            // If the revoked user was the main filmer, choose another main
            // filmer.
            if (who == mainFilmerAddr)
            {
                // The new choice is announced only when some holder remains; otherwise the main
                // filmer simply becomes NULL_ADDRESS.
                mainFilmerAddr = chooseMainFilmer();
                if (mainFilmerAddr != NULL_ADDRESS)
                    announceMainFilmer(mainFilmerAddr);
            }
        }
        else if (cmd == VideoProtocol.MAIN_FILMER && !isRecorder)
        {
            byte[]      contents = cde.getContents();
            // Accepted as given, even if this user holds no floor slot, and echoed back as
            // MAIN_FILMER.
            mainFilmerAddr = (short)(256 * contents[0] + (contents[1] & 0xff));
            announceMainFilmer(mainFilmerAddr);
        }
        else if (cmd == VideoProtocol.QUERY_STATE)
        {
            byte        quality;

            if (isRecorder)
            {
                // The recorder client uses the maximum frame quality.
                quality = VideoProtocol.QUALITY_FC;
            }
            else
            {
                // Send an appropriate quality code based on the maximum
                // transmit speed of the connection.
                int     xmitSpeed = getMaxXmitSpeed();

                // A LAN-class speed gets HQ capture quality and a broadband-class speed gets HQ
                // minimal, while anything slower, including 0 when no connection is set, gets
                // classic capture.
                if (xmitSpeed >= ConnectionClass.LAN.getXmitBandwidth())
                    quality = VideoProtocol.QUALITY_FC;
                else if (xmitSpeed >= ConnectionClass.BROADBAND
                        .getXmitBandwidth())
                    quality = VideoProtocol.QUALITY_MC;
                else
                    quality = VideoProtocol.QUALITY_CC;
            }

            ChannelDataEvent    cde2 = ChannelDataEvent.getInstance(this,
                (short) 0, quality);
            chnl.onChannelData(cde2, (byte) 1);

            // Also answer with the frame rate.
            byte[]  frameRate = new byte[] { 30 };
            cde2 = ChannelDataEvent.getInstance(this, (short) 0,
                VideoProtocol.FRAME_RATE, frameRate);
            chnl.onChannelData(cde2, (byte) 1);
        }
    }

    /**
     * Returns a random integer from 0 (inclusive) up to the given limit
     * (exclusive).
     *
     * @param limit  the upper bound.
     *
     * @return  the random integer.
     */
    private int random(int limit)
    {
        // Math.random is in [0, 1), so the truncated result lies in [0, limit) for a positive
        // limit.
        return (int)(Math.random() * limit);
    }
}
