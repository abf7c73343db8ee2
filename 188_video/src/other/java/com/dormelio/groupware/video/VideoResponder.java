package com.dormelio.groupware.video;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.ConnectionClass;
import com.dormelio.jinx.DefaultProtocolResponder;

/**
 * ProtocolResponder for the video protocol at the client level.
 */
public class VideoResponder extends DefaultProtocolResponder
                            implements ChannelDataListener
{


    /**
     * A fixed limit for the number of clients who can be filming at the same
     * time.
     */
    private static final int MAX_FILMERS_LIMIT = 9;
    /** A constant used to represent a null address. */
    private static final short NULL_ADDRESS = -32767;

    private short[] filmerAddrs;
    private short   mainFilmerAddr;
    private ClientList clients;
    private boolean    isRecorder;


    public VideoResponder()
    {
        super(new VideoProtocol());

        clients = new ClientList(null);
        // One slot per filmer index; the third byte of FLOOR_GRANT picks the slot, so indexes 0 to
        // 8 are accepted.
        filmerAddrs = new short[MAX_FILMERS_LIMIT];
        // Treated as a recorder until join() decides otherwise, which keeps grant, revoke and
        // main-filmer handling off before joining.
        isRecorder = true;
        // NULL_ADDRESS marks an empty slot or no main filmer, so -32767 cannot be used as a real
        // address.
        mainFilmerAddr = NULL_ADDRESS;
        setChannelDataListener(this);
        for (int i = 0; i < filmerAddrs.length; i++)
            filmerAddrs[i] = NULL_ADDRESS;
    }
    
    /**
     * Announce the main filmer for the channel on the channel.
     */
    private void announceMainFilmer(short mainFilmerAddr)
    {
      // Two bytes, big-endian, matching how onChannelData decodes addresses. Example: 0x0102
      // becomes {0x01, 0x02}.
      byte[] mainFilmer = new byte[] { (byte)(mainFilmerAddr >> 8),
                                       (byte)mainFilmerAddr };
      ChannelDataEvent cde = ChannelDataEvent.getInstance(this,
                                                          (short)0, (byte)VideoProtocol.MAIN_FILMER, mainFilmer);
      // Announcements go out on the first joined channel.
      Channel chnl = (Channel)channels.get(0);
      chnl.onChannelData(cde, (byte)1);
    }
    
    
    /** 
     * Randomly pick a filmer from the list of active ones.
     */
    private short chooseMainFilmer()
    {
      int filmerCnt = 0;
      for (int i = 0; i < filmerAddrs.length; ++i)
        if (filmerAddrs[i] != NULL_ADDRESS)
          ++filmerCnt;
    
      short mainFilmerAddr = NULL_ADDRESS;
      if (filmerCnt > 0)
      {
        // skipCnt, from 0 to filmerCnt-1, picks among occupied slots only. Example: with slots 0,
        // 3 and 5 used, a skipCnt of 1 picks slot 3.
        int skipCnt = random(filmerCnt);
        for (int i = 0; i < filmerAddrs.length; ++i)
        {
          if (filmerAddrs[i] != NULL_ADDRESS
              && skipCnt-- < 1)
          {
            mainFilmerAddr = filmerAddrs[i];
            break;
          }
        }
      }
    
      // NULL_ADDRESS when no slot is occupied.
      return mainFilmerAddr;
    }
    /**
     * Retrieve the max xmit speed of this client's connection: 0 if there is
     * no connection, 10000000 if the connection reports a negative speed.
     */
    private int getMaxXmitSpeed()
    {
        Connection connection = clients == null ? null : clients.getConnection();
        int        xmitSpeed = 0;

        if (connection != null)
        {
            xmitSpeed = connection.getMaxXmitSpeed();

            if (xmitSpeed < 0)
            {
                xmitSpeed = 10000000;
            }
        }

        return xmitSpeed;
    }

    /*
     * @see com.dormelio.jinx.DefaultProtocolResponder#join(Connection, String)
     */
    public void join(Connection connection, String chnlName)
    {
        super.join(connection, chnlName);

        try
        {
            // Determine if we are a recorder

            clients = connection.getClientList();

            ClientInfo ci = clients.get((short)1);

            // A recorder is assumed unless the client at address 1 exists and is this client.
            isRecorder = (ci != null && ci.isMe());
        }
        catch (Exception ex)
        {
            System.out.println("VideoResponder.join: Connection: " + connection
                               + ", channel: " + chnlName + ", clients: " + clients);
            System.err.println("VideoResponder.join, cannot instantiate test responder");
            // Any failure falls back to recorder mode, which turns off filmer tracking.
            isRecorder = true;
        }
    }


    /*
     * @see com.dormelio.jinx.ChannelDataListener#onChannelData(ChannelDataEvent)
     */
    public void onChannelData(ChannelDataEvent cde)
    {
      Channel chnl = (Channel)channels.get(0);
      // Masked to unsigned so data codes from 0x80 upward compare above VIDEO_DATA.
      int cmd = cde.getCommand() & 0xFF;
    
      if (cmd >= VideoProtocol.VIDEO_DATA)
      {
        // Bit 2 (NEED_ACK_FLAG) set on any data code, including the CRC range, gets exactly one
        // ack per packet.
        if ((cmd & 4) != 0 /* NEED_ACK_FLAG */)
        {
          // Acknowledge frames that need an ACK
            cde = ChannelDataEvent.getInstance(this, (short)0,
                (byte)VideoProtocol.VIDEO_DATA_ACK);
          chnl.onChannelData(cde, (byte)1);
        }
      }
    
      else if (cmd == VideoProtocol.FLOOR_GRANT
              && ! isRecorder)
      {
        // Mark another filmer
        byte[] contents = cde.getContents();
        if (contents == null || contents.length < 2)
          return;
        // Only the low byte is masked, so the sign comes from the high byte. Example: {0x01, 0x02}
        // gives 258 and {0xFF, 0xFE} gives -2.
        short who = (short)((256 * contents[0]) + (contents[1] & 0xFF));
    
        // A two-byte grant fills slot 0, and indexes past the table are ignored.
        int filmerIdx = ((contents.length < 3) ? 0 : (contents[2] & 0xFF));
        if (filmerIdx >= filmerAddrs.length)
          return;
        filmerAddrs[filmerIdx] = who;
    
        // Choose random main filmer
        mainFilmerAddr = chooseMainFilmer();
        // Every grant picks a new main filmer at random and announces it, even if one was already
        // set.
        announceMainFilmer(mainFilmerAddr);
      }
    
      else if (cmd == VideoProtocol.FLOOR_REVOKE
              && ! isRecorder)
      {
        // Remove filmer
        byte[] contents = cde.getContents();
        if (contents == null || contents.length < 2)
          return;
        short who = (short)((256 * contents[0]) + (contents[1] & 0xFF));
        for (int i = 0; i < filmerAddrs.length; ++i)
        {
          // Only the first slot holding this address is cleared.
          if (filmerAddrs[i] == who)
          {
            filmerAddrs[i] = NULL_ADDRESS;
            break;
          }
        }
    
        // Randomly reassign main filmer only if this was the main filmer
        if (who == mainFilmerAddr)
        {
          mainFilmerAddr = chooseMainFilmer();
          // When no filmers remain, nothing is announced and mainFilmerAddr stays NULL_ADDRESS.
          if (mainFilmerAddr != NULL_ADDRESS)
            announceMainFilmer(mainFilmerAddr);
        }
      }
      else if (cmd == VideoProtocol.MAIN_FILMER && ! isRecorder)
      {
        // Another client names the main filmer; forward this notification
        // on the local channel
        byte[] contents = cde.getContents();
        if (contents == null || contents.length < 2)
          return;
        // Stored so that a later revoke of this address triggers a new choice.
        mainFilmerAddr = (short)((256 * contents[0]) + (contents[1] & 0xFF));
        announceMainFilmer(mainFilmerAddr);
        
      }
      else if (cmd == VideoProtocol.QUERY_STATE)
      {
        // Find initial quality
        byte quality;
        // A recorder always starts at QUALITY_FC. Other clients go by transmit speed: LAN speed or
        // more gives FC, broadband MC, and anything slower CC. No connection means speed 0 and
        // therefore CC.
        if (isRecorder)
        {
          quality = VideoProtocol.QUALITY_FC;
        }
        else
        {
          int xmitSpeed = getMaxXmitSpeed();
          if (xmitSpeed >= ConnectionClass.LAN.getXmitBandwidth())
            quality = VideoProtocol.QUALITY_FC;
          else if (xmitSpeed >= ConnectionClass.BROADBAND.getXmitBandwidth())
              quality = VideoProtocol.QUALITY_MC;
          else
            quality = VideoProtocol.QUALITY_CC;
        }
    
        // Send initial quality
        cde = ChannelDataEvent.getInstance(this, (short)0, quality);
        chnl.onChannelData(cde, (byte)1);
    
        // Set initial maximum frame rate
        byte[] frameRate = new byte[] { (byte)(30 & 0xFF) };
        // 30 equals VideoConstants.MAX_FRAME_RATE_LIMIT and is sent as one unsigned byte.
        cde = ChannelDataEvent.getInstance(this, (short)0,
                                          (byte)VideoProtocol.FRAME_RATE, frameRate);
        chnl.onChannelData(cde, (byte)1);
      }
    }
    
    
    /**
     * Return a random integer between 0 and limit-1.
     */
    private int random(int limit)
    {
      // Math.random() lies in [0, 1), so the result runs from 0 to limit-1. Example: a limit of 3
      // yields 0, 1 or 2.
      return (int)(Math.random() * limit);
    }

}
