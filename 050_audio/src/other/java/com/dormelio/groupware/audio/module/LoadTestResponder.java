/*
 * Runs a small floor-control state machine that, when this client's audioFloor property or the
 * list's audioTesters property turns true, asks for the floor on the first channel and, once
 * granted, sends a prerecorded clip over it in an endless loop. Property changes arrive through
 * propertyChange and channel commands through onChannelData; both end in setState. On the grant
 * the clip is decoded once, re-encoded into packets and cached, and a timer calls sendECELP every
 * 240 ms to send the next packet. Until setChannels supplies a non-empty list, every channel event
 * and state change only stops sending.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.audio.LoadTestResponderInterface;
import com.dormelio.groupware.audio.ecelp.ECELPCodec;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Resource;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedList;

public class LoadTestResponder implements LoadTestResponderInterface, PropertyChangeListener {
   private static I18n i18n = new I18n(new Object(){});
   /**
    * Only the first entry is used; a null or empty list makes every event stop sending.
    */
   private LinkedList channels = null;
   private Channel chnl = null;
   private ClientList clients = new ClientList(null);
   private ECELPCodec codec = new ECELPCodec();
   /**
    * Cursor into setupAudio shared by loadSetupAudio and sendECELP; it is reassigned and advanced
    * only under this object's lock.
    */
   private Iterator ecelpIterator = null;
   private LightweightTimer emitTimer = null;
   /**
    * Set once the command-1 event has gone out, so a request is sent once; stopSending needs it
    * true, together with sending, before it sends command 2.
    */
   private boolean requested = false;
   private boolean sending = false;
   private LinkedList setupAudio = null;
   /**
    * One of the four STATE_ values below; stopSending always puts it back to idle.
    */
   private int state = 0;
   private static final int STATE_IDLE = 0;
   private static final int STATE_GRANTED = 1;
   private static final int STATE_REVOKED = 2;
   private static final int STATE_REQUESTED = 3;

   public LoadTestResponder() {
      this.channels = null;
      // Each timer tick sends one packet; the timer is started only by startSending.
      this.emitTimer = new LightweightTimer(new Runnable(){
         public void run() {
            LoadTestResponder.this.sendECELP();
         }
      });
   }

   public void onChannelData(ChannelDataEvent cde) {
      // The current channel is re-read from the list on every event, so a replaced first channel
      // takes effect at once.
      if(this.channels != null && this.channels.size() >= 1) {
         this.chnl = (Channel)this.channels.get(0);
         switch(cde.getCommand()) {
         case 2:
         case 3:
            // The first two bytes are a big-endian client address; bytes 0x01, 0x2C give 300.
            // Commands for any other client are ignored, 3 granting and 2 releasing.
            short address = this.loadShortField(cde.getContents(), 0);
            ClientInfo ci = this.clients.get(address);
            if(ci.isMe()) {
               if(cde.getCommand() == 3) {
                  this.floorGrant();
               } else {
                  this.floorRelease();
               }
            }
            break;
         case 7:
            // Command 7 is answered at once with a command-6 event to address 0, whatever the
            // current state.
            ChannelDataEvent event = ChannelDataEvent.getInstance(this, (short)0, (byte)6);
            this.chnl.onChannelData(event, (byte)2);
            break;
         case 65:
            this.receiveAudio(cde);
         }

      } else {
         this.stopSending();
      }
   }

   private void floorGrant() {
      this.setState(1);
   }

   private void floorRelease() {
      this.setState(2);
   }

   public void floorRequest() {
      this.setState(3);
   }

   private void loadSetupAudio() {
      // The packet list is built only on the first call; every call, including later ones, rewinds
      // the iterator to the start of the clip.
      if(this.setupAudio == null) {
         if(!this.codec.isDecoderOpen()) {
            this.codec.openDecoder();
         }

         this.codec.resetDecoder();
         this.setupAudio = new LinkedList();

         try {
            // The resource name comes from the i18n table, so the clip is looked up under a
            // localized key.
            byte[] ecelpData = (new Resource(this, i18n.getString("AudioSetupWizard.setupAudio"))).load();
            if(ecelpData == null) {
               throw new RuntimeException("Cannot find setup prerecorded audio");
            }

            short[] samples = this.codec.decode(ecelpData);
            // Packet size in samples; a clip of 5000 samples becomes packets of 1920, 1920 and
            // 1160.
            int wavSize = 1920;
            if(!this.codec.isEncoderOpen()) {
               this.codec.openEncoder();
            }

            // Starting from a reset encoder keeps earlier encoding out of the first packet.
            this.codec.resetEncoder();

            // Re-encode the decoded samples into fixed-size packets
            for(int i = 0; i < samples.length; i += wavSize) {
               short[] buf = new short[Math.min(wavSize, samples.length - i)];
               System.arraycopy(samples, i, buf, 0, buf.length);
               this.setupAudio.add(this.codec.encode(buf));
            }
         } catch (Throwable t) {
            t.printStackTrace();
            Debug.exception(this, "loadSetupAudio", t, false);
         }
      }

      synchronized(this) {
         this.ecelpIterator = this.setupAudio.iterator();
      }
   }

   // Reads a big-endian short from the buffer
   private short loadShortField(byte[] buffer, int fieldOff) {
      // Masking the low byte keeps its sign from spilling over: bytes 0xFF, 0x80 give (-1 << 8) +
      // 128 = -128.
      return (short)((buffer[fieldOff] << 8) + (buffer[fieldOff + 1] & 255));
   }

   public void propertyChange(PropertyChangeEvent event) {
      short addr = this.clients.getPropertyOwner(event.getSource());
      String pName = event.getPropertyName();
      // For audioFloor only this client's own change counts, and the current property value is
      // read rather than the event's new value; true requests the floor, false returns to idle.
      if(pName.equals("audioFloor") && addr == this.clients.getMyAddress()) {
         ClientInfo me = this.clients.getMyClient();
         if(me.getProperty("audioFloor", false)) {
            this.floorRequest();
         } else {
            this.setState(0);
         }
      } else if(pName.equals("audioTesters") && event.getNewValue() instanceof Boolean) {
         if(((Boolean)event.getNewValue()).booleanValue()) {
            this.floorRequest();
         } else {
            this.setState(0);
         }
      }

   }

   private void receiveAudio(ChannelDataEvent cde) {
   }

   public void setClientList(ClientList clients) {
      this.clients = clients;
      // Listens for audioFloor on each client and for audioTesters on the list itself.
      clients.addClientPropertyChangeListener("audioFloor", this);
      clients.addPropertyChangeListener("audioTesters", this);
   }

   private void setState(int newState) {
      // The channel is picked under the lock; without one, sending stops and the state stays idle.
      synchronized(this) {
         if(this.channels != null && this.channels.size() >= 1) {
            this.chnl = (Channel)this.channels.get(0);
         } else {
            this.stopSending();
            return;
         }
      }

      // State is set before the switch, but stopSending resets it to idle, so only idle to
      // requested and requested to granted keep the new state. From granted, a new request ends at
      // idle without sending anything; a second true property change is needed.
      int oldState = this.state;
      this.state = newState;
      switch(oldState) {
      case 0:
         switch(newState) {
         case 3:
            if(!this.requested && this.chnl != null) {
               ChannelDataEvent event = ChannelDataEvent.getInstance(this, (short)0, (byte)1);
               this.chnl.onChannelData(event, (byte)0);
               this.requested = true;
            }

            return;
         default:
            this.stopSending();
            return;
         }
      case 1:
         this.stopSending();
         break;
      case 2:
         this.stopSending();
         this.state = 0;
         break;
      case 3:
         switch(newState) {
         case 1:
            // Guards against a repeated grant starting a second pass of loading and scheduling.
            if(!this.sending) {
               this.loadSetupAudio();
               this.sending = true;
               this.startSending();
            }

            return;
         default:
            this.stopSending();
            this.state = 0;
            return;
         }
      default:
         this.stopSending();
         this.state = 0;
      }

   }

   private void sendECELP() {
      // Without a channel, iterator or packets, the timer is stopped instead of sending.
      if(this.chnl != null && this.ecelpIterator != null && !this.setupAudio.isEmpty()) {
         byte[] piece = null;
         synchronized(this) {
            // At the end of the list the iterator wraps, so the clip repeats until sending stops.
            if(!this.ecelpIterator.hasNext()) {
               this.ecelpIterator = this.setupAudio.iterator();
            }

            piece = (byte[])this.ecelpIterator.next();
         }

         try {
            // Each packet goes as a command-65 event to address -4; failures are dropped so the
            // timer keeps running.
            ChannelDataEvent event = ChannelDataEvent.getInstance(this, (short)-4, (byte)65, piece);
            this.chnl.onChannelData(event, (byte)0);
         } catch (Exception ex) {
            ;
         }

      } else {
         this.stopSending();
      }
   }

   public void setChannels(LinkedList channels) {
      this.channels = channels;
   }

   private void startSending() {
      try {
         // 1920 samples every 240 ms paces the clip at 8000 samples a second.
         this.emitTimer.scheduleEvery(240L);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   private void stopSending() {
      // Command 2 goes out only if a request was made and the clip was being sent, so a request
      // that was never granted sends nothing; the flags are then cleared in every case.
      this.state = 0;
      this.emitTimer.cancel();
      if(this.chnl != null && this.sending && this.requested) {
         try {
            ChannelDataEvent event = ChannelDataEvent.getInstance(this, (short)0, (byte)2);
            this.chnl.onChannelData(event, (byte)0);
         } catch (Exception ex) {
            ;
         }
      }

      this.requested = false;
      this.sending = false;
   }
}
