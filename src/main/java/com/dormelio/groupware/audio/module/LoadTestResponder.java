/*
 * Answers the server's audio load-test traffic for one client. Channel data is handled on the
 * first channel of the list given to setChannels, by command: floor grants and releases addressed
 * to this client, a probe answered with command 6, and a speed query answered with 9 or 10. Floor
 * changes, and the client properties audioFloor and audioTesters, drive setState; only a move from
 * requested to granted starts the emit timer. The timer sends a looped prerecorded encoded clip as
 * audio packets until stopSending cancels it and tells the server. Without a channel list every
 * event just stops sending.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.audio.AudioConstants;
import com.dormelio.groupware.audio.LoadTestResponderInterface;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Resource;
import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;

public class LoadTestResponder implements LoadTestResponderInterface, PropertyChangeListener
{
   private static I18n i18n = I18n.create(new Object()
   {
   });

   /**
    * Upper bound on audio per packet; audioPacket is sized to hold this many milliseconds of whole
    * encoded frames.
    */
   private static final int MAX_MILLIS_PER_PACKET = 240;

   private static final int NULL_TALKER_INDEX = -1;

   private static final int STATE_IDLE = 0;

   private static final int STATE_GRANTED = 1;

   private static final int STATE_REVOKED = 2;

   private static final int STATE_REQUESTED = 3;

   private byte[] audioPacket = new byte[(MAX_MILLIS_PER_PACKET / AudioConstants.ECELP_FRAME_MILLIS) * AudioConstants.ECELP_ENCODED_FRAME_SIZE];

   private LinkedList channels;

   private Channel chnl = null;

   private ClientList clients = new ClientList(null);

   private LightweightTimer emitTimer = null;

   private long emitTimerDesiredStart = 0L;

   /**
    * Rounded to a multiple of 20 within 20 to 240 by setMinMillisPerPacket; it is volatile since
    * property changes write it and sendECELP reads it.
    */
   private volatile int minMillisPerPacket = 20;

   /**
    * Index taken from the server's grant; sendECELP adds it to 64 to form the audio command. -1
    * means no grant.
    */
   private volatile int myTalkerIdx = NULL_TALKER_INDEX;

   /**
    * Set once command 1 is sent, so repeated requests send it only once; cleared by stopSending.
    */
   private boolean requested = false;

   /**
    * Set when sending starts; stopSending sends command 2 only if both this and requested are set.
    */
   private boolean sending = false;

   private LinkedList setupAudio = null;

   private int state = STATE_IDLE;

   /**
    * Creates a LoadTestResponder for responding to audio load test messages from
    * server.
    */
   public LoadTestResponder()
   {
      this.channels = null;
      this.emitTimer = new LightweightTimer(new Runnable()
      {
         public void run()
         {
            sendECELP();
         }
      });
   }

   /** Process AudioData messages from server. */
   public void onChannelData(ChannelDataEvent cde)
   {
      // Without a channel nothing can be answered, so any outgoing stream is stopped.
      if (channels == null || channels.size() < 1)
      {
         stopSending();
         return;
      }

      chnl = (Channel) channels.get(0);

      ChannelDataEvent event;

      switch (cde.getCommand())
      {
         case 2:
         case 3:
         {
            byte[] contents = cde.getContents();
            // Commands 2 and 3 start with a big-endian client address, and only events for this
            // client change the floor. Command 3 also carries the talker index as an unsigned byte
            // at offset 2.
            short address = loadShortField(contents, 0);
            ClientInfo ci = clients.get(address);
            if (ci != null && ci.isMe())
            {
               if (cde.getCommand() == 3)
               {
                  myTalkerIdx = contents[2] & 0xFF;
                  floorGrant();
               }
               else
               {
                  floorRelease();
                  myTalkerIdx = NULL_TALKER_INDEX;
               }
            }
            break;
         }

         case 7:
            // reply with command 6
            event = ChannelDataEvent.getInstance(this, (short) 0, (byte) 6);

            chnl.onChannelData(event, (byte) 2);
            break;

         case 11:
         {
            // report whether the connection is fast enough for audio
            byte reply;

            // No connection gives a speed of 0, which also yields the slow reply 9.
            if (getMaxXmitSpeed() < AudioConstants.MIN_UNBUFFERED_XMIT_SPEED)
            {
               reply = 9;
            }
            else
            {
               reply = 10;
            }

            event = ChannelDataEvent.getInstance(this, (short) 0, reply);

            chnl.onChannelData(event, (byte) 0);
            break;
         }

         // Any other command whose unsigned value is 64 or more is audio data; the 0xFF mask keeps
         // values 128 to 255 from reading as negative.
         default:
            // audio data commands start at 64
            if ((cde.getCommand() & 0xFF) >= 64)
            {
               receiveAudio(cde);
            }
            break;
      }
   }

   /** Indicate we have permission to speak. */
   private void floorGrant()
   {
      setState(STATE_GRANTED);
   }

   // Indicate we have lost permission to speak.
   private void floorRelease()
   {
      setState(STATE_REVOKED);
   }

   public void floorRequest()
   {
      // ask the server for permission to speak
      setState(STATE_REQUESTED);
   }

   private int getMaxXmitSpeed()
   {
      // Returns 0 when there is no client list or connection; a negative reported speed is taken
      // as 10,000,000, so it counts as fast.
      Connection connection = (clients == null) ? null : clients.getConnection();
      int xmitSpeed = 0;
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

   private void loadSetupAudio()
   {
      // The list is non-null after the first call, so a failed load is not retried; the empty list
      // then makes sendECELP stop.
      if (setupAudio == null)
      {
         setupAudio = new LinkedList();

         try
         {
            byte[] ecelpData = new Resource(this,
                  i18n.getString(StringsProperties.AUDIOSETUPWIZARD_SETUPAUDIO)).load();

            if (ecelpData == null)
            {
               ecelpData = new Resource(this,
                     i18n.getString(StringsProperties.AUDIOSETUPWIZARD_SETUPAUDIOBACKUP))
                     .load();
            }

            if (ecelpData == null)
            {
               throw new RuntimeException("Cannot find setup prerecorded audio");
            }

            final int encodedFrameSize = AudioConstants.ECELP_ENCODED_FRAME_SIZE;
            int off = 0;

            // Only whole frames are kept: with a frame size of 10 and 25 bytes of data, two frames
            // are added and the last 5 bytes are dropped.
            while (off + encodedFrameSize <= ecelpData.length)
            {
               byte[] encodedFrame = new byte[encodedFrameSize];
               System.arraycopy(ecelpData, off, encodedFrame, 0, encodedFrameSize);
               setupAudio.add(encodedFrame);
               off += encodedFrameSize;
            }
         }
         catch (Throwable t)
         {
            t.printStackTrace();
            LogSupport.exception(this, "loadSetupAudio", t, false);
         }
      }
   }

   private short loadShortField(byte[] buffer, int fieldOff)
   {
      // Big-endian: bytes 0x01, 0x2C give 256 + 44 = 300; the high byte keeps its sign, so 0xFF,
      // 0xFE give -256 + 254 = -2.
      return (short) ((buffer[fieldOff] << 8) + (buffer[fieldOff + 1] & 0xFF));
   }

   public void propertyChange(PropertyChangeEvent event)
   {
      // audioFloor is registered per client, so it is only acted on when its owner is this client;
      // true asks for the floor, false goes idle.
      short addr = clients.getPropertyOwner(event.getSource());
      String pName = event.getPropertyName();

      // show we've been issued/revoked audio permissions
      if (pName.equals("audioFloor")
            && addr == clients.getMyAddress())
      {
         ClientInfo me = clients.getMyClient();

         if (me.getProperty("audioFloor", false))
         {
            floorRequest();
         }
         else
         {
            setState(STATE_IDLE);
         }
      }
      // requesting more time per audio packet
      else if (pName.equals("audioMinMillisPerPacket"))
      {
         setMinMillisPerPacket();
      }
      // our resources have changed
      else if (pName.equals("audioTesters") && event.getNewValue() instanceof Boolean)
      {
         // audioTesters is only handled when its new value is a Boolean; true asks for the floor,
         // false goes idle.
         if (((Boolean) event.getNewValue()).booleanValue())
         {
            floorRequest();
         }
         else
         {
            setState(STATE_IDLE);
         }
      }
   }

   private void setMinMillisPerPacket()
   {
      // Rounds up to a multiple of 20 and clamps to 20 to 240: 45 gives (45 + 19) / 20 * 20 = 60,
      // 5 gives 20, and 300 gives 240.
      minMillisPerPacket = clients.getProperty("audioMinMillisPerPacket", 20);

      if (minMillisPerPacket <= 20)
         minMillisPerPacket = 20;
      else if (minMillisPerPacket >= MAX_MILLIS_PER_PACKET)
         minMillisPerPacket = MAX_MILLIS_PER_PACKET;
      else
         minMillisPerPacket = (minMillisPerPacket + 20 - 1) / 20 * 20;
   }

   private void receiveAudio(ChannelDataEvent cde)
   {
   }

   /**
    * Responders need a list of other clients.
    * 
    * @param clients list of clients
    */
   public void setClientList(ClientList clients)
   {
      // Assigned before setMinMillisPerPacket, which reads the property from this list.
      this.clients = clients;
      setMinMillisPerPacket();
      clients.addClientPropertyChangeListener("audioFloor", this);
      clients.addPropertyChangeListener("audioMinMillisPerPacket", this);
      clients.addPropertyChangeListener("audioTesters", this);
   }

   private void setState(int newState)
   {
      // With no channel, stopSending resets to idle and the method returns before newState is
      // stored.
      synchronized (this)
      {
         if (channels == null || channels.size() < 1)
         {
            stopSending();
            return;
         }

         chnl = (Channel) channels.get(0);
      }

      // state takes newState here, but stopSending resets it to idle, so only IDLE to REQUESTED
      // and REQUESTED to GRANTED end in a non-idle state.
      int oldState = state;
      state = newState;

      switch (oldState)
      {
         case STATE_IDLE:
            switch (newState)
            {
               case STATE_REQUESTED:
                  // Sends command 1 to ask for the floor only once until stopSending clears
                  // requested.
                  if (!requested && chnl != null)
                  {
                     ChannelDataEvent event = ChannelDataEvent.getInstance(this,
                           (short) 0, (byte) 1);
                     chnl.onChannelData(event, (byte) 0);
                     requested = true;
                  }
                  return;

               default:
                  stopSending();
                  return;
            }

         // Any event while granted, including a revoke, ends the stream and returns to idle.
         case STATE_GRANTED:
            stopSending();
            break;

         case STATE_REVOKED:
            stopSending();
            state = STATE_IDLE;
            break;

         case STATE_REQUESTED:
            switch (newState)
            {
               case STATE_GRANTED:
                  // Starts the timer only once, and the clip is loaded before the first packet is
                  // due.
                  if (!sending)
                  {
                     loadSetupAudio();
                     sending = true;
                     startSending();
                  }
                  return;

               default:
                  stopSending();
                  state = STATE_IDLE;
                  return;
            }

         default:
            stopSending();
            state = STATE_IDLE;
            break;
      }
   }

   private void sendECELP()
   {
      int packetMillis = 0;

      if (chnl != null && !setupAudio.isEmpty())
      {
         try
         {
            // 64 + index must fit in an unsigned byte, so the index must lie in 0 to 191.
            if (myTalkerIdx < 0 || 64 + myTalkerIdx > 0xFF)
            {
               throw new RuntimeException("myTalkerIdx invalid: " + myTalkerIdx);
            }

            // Slow or missing connections use the whole buffer, 240 ms of frames; otherwise a
            // packet holds minMillisPerPacket of audio, that is minMillisPerPacket /
            // ECELP_FRAME_MILLIS frames.
            int maxPacketSize = (getMaxXmitSpeed() < AudioConstants.MIN_UNBUFFERED_XMIT_SPEED) ? audioPacket.length
                  : (minMillisPerPacket * AudioConstants.ECELP_ENCODED_FRAME_SIZE / AudioConstants.ECELP_FRAME_MILLIS);
            int packetSize = 0; // bytes!

            while (packetSize + AudioConstants.ECELP_ENCODED_FRAME_SIZE <= maxPacketSize)
            {
               // Each frame is moved to the back after copying, so the clip loops without end.
               byte[] encodedFrame = (byte[]) setupAudio.removeFirst();
               System.arraycopy(encodedFrame, 0, audioPacket, packetSize,
                     encodedFrame.length);
               packetMillis += AudioConstants.ECELP_FRAME_MILLIS;
               packetSize += encodedFrame.length;
               setupAudio.addLast(encodedFrame);
            }

            ChannelDataEvent event = ChannelDataEvent.getInstance(this, (short) 0,
                  (byte) (64 + myTalkerIdx), audioPacket, 0, packetSize);

            chnl.onChannelData(event, (byte) 0);
         }
         catch (Exception ex)
         {
            // ignore
         }

         // The target start advances by the audio just sent, so packets keep pace with real time;
         // when behind, the next packet goes out after 1 ms to catch up.
         emitTimerDesiredStart += packetMillis;

         if (emitTimerDesiredStart <= Platform.currentTimeMillis())
         {
            emitTimer.scheduleIn(1);
         }
         else
         {
            emitTimer.scheduleAt(emitTimerDesiredStart);
         }
      }
      else
         stopSending();
   }

   public void setChannels(LinkedList channels)
   {
      this.channels = channels;
   }

   private void startSending()
   {
      try
      {
         emitTimerDesiredStart = Platform.currentTimeMillis() + 1;
         emitTimer.scheduleAt(emitTimerDesiredStart);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }

   private void stopSending()
   {
      // Cancels the timer and, if a request was sent and sending had started, tells the server
      // with command 2 before clearing both flags.
      state = STATE_IDLE;
      emitTimer.cancel();
      if (chnl != null)
      {
         if (sending && requested)
         {
            try
            {
               ChannelDataEvent event = ChannelDataEvent.getInstance(this, (short) 0,
                     (byte) 2);

               chnl.onChannelData(event, (byte) 0);
            }
            catch (Exception ex)
            {
               // ignore
            }
         }
      }

      requested = false;
      sending = false;
   }
}
