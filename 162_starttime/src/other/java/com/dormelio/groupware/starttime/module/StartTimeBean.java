package com.dormelio.groupware.starttime.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.imps.SessionTimeAPI;
import com.dormelio.groupware.starttime.StartTimeProtocol;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;

import java.awt.BorderLayout;
import java.io.DataInputStream;

import javax.swing.JLabel;

/**
 * Shows how long until, or how long since, the session start time received on the channel, and
 * offers that time through SessionTimeAPI.
 */
public class StartTimeBean extends ApplicationBean implements ChannelListener, ChannelDataListener, SessionTimeAPI {

   private I18n i18n = new I18n(this);

   /** The time that the session is supposed to start */
   private volatile long startTime = 0;

   /**
    * Indicates whether or not the bean is online. When the bean is offline, the displayed time is cleared and not updated.
    */
   private volatile boolean online = false;

   /**
    * Indicates that a session time update should be sent out even thouhg the previous time shown is the same as the new time. This
    * is used when doing initial update and connection state change.
    */
   private volatile boolean forceUpdate = false;

   /**
    * Periodically refreshes the displayed session time.
    */
   private volatile LightweightTimer timer = null;
   
   
   private Runnable action = null;
   

   JLabel label = new JLabel();
   BorderLayout layout = new BorderLayout();

   /**
    * Creates a new StartTimeBean object.
    */
   public StartTimeBean() {
      try {
         jbInit();
      }
      catch (Exception e) {
         Debug.exception(this, "StartTimeBean", e, true);
      }
      action = new Runnable() {
                     long prev_h = -1;
                     long prev_m = -1;

                     public void run() {
                        // Negative delta means before the start. Division truncates toward zero
                        // before abs, so -90,000 ms gives m = 1, and 3,900,000 ms (65 minutes)
                        // gives h = 1, m = 5.
                        long delta = StartTimeBean.this.getClient().getConnectedMillis() - startTime;
                        long m = Math.abs(delta / (60 * 1000));
                        long h = m / 60;

                        m = m - h * 60;
                        // The label is rebuilt only when the shown hour or minute changes, or an
                        // update is forced, so most timer ticks do no Swing work.
                        if (forceUpdate || (h != prev_h) || (m != prev_m)) {
                           forceUpdate = false;
                           String key;
                           // These keys are literal strings and must stay equal to the
                           // StringsProperties values for beginsIn and inSessionFor.
                           if (delta < 0) {
                              key = "StartTimeBean.beginsIn";
                           }
                           else {
                              key = "StartTimeBean.inSessionFor";
                           }
                           label.setText(i18n.getStringLegacy(key, new Object[] {showTime(h, m)}));
                           StartTimeBean.this.invalidate();
                           StartTimeBean.this.repaint();
                           prev_h = h;
                           prev_m = m;
                        }
                     }
                  };
      // The timer is created idle; it is first scheduled only when a start time arrives in
      // onChannelData.
      timer = new LightweightTimer( (byte)2, action );      
   }

   /**
    * Identify the client service for which this client bean is servicing. In this case, we'll lookup the channel IDs for the
    * definning channel.
    * 
    * @param theClient Client that has the StartTimeProtocol service.
    */
   public void setClient(Client theClient) {
      setClient(theClient, new StartTimeProtocol(), this, this, null);
   }

   /**
    * Called when the channel connection state changes, we need this to know when to clear the displayed time, and when to start
    * checking for updated time.
    * 
    * @see com.dormelio.jinx.ChannelListener#channelStateChanged(ChannelEvent)
    */
   public void channelStateChanged(ChannelEvent cevt) {
      // On state 2 the timer stops and the label is blanked; getSessionTime then reports
      // Long.MIN_VALUE.
      if (cevt.getState() == 2) {
         online = false;
         if( timer != null ) {
            timer.cancel();            
         }
         Debug.swingInvokeLater(new Runnable() {
            public void run() {
               label.setText("");
               StartTimeBean.this.invalidate();
               StartTimeBean.this.repaint();
            }
         });
      }
      // Set on every state change, so the next run redraws even if hour and minute equal the last
      // ones shown.
      forceUpdate = true;
   }

   /**
    * Jinx data listener. Called when we receive a set_start_time_command from the StartTimeModule.
    * 
    * @param cdevt Event with starting time data.
    * 
    * @see com.dormelio.jinx.ChannelDataListener#onChannelData(ChannelDataEvent)
    */
   public void onChannelData(ChannelDataEvent cdevt) {
      DataInputStream din = null;

      try {
         din = cdevt.read();
         // If the read fails the method returns early, leaving online and the timer unchanged.
         startTime = din.readLong();
         online = true;
      }
      catch (Exception ex) {
         Debug.exception(this, "onChannelData", ex, false);
         return;
      }
      finally {
         if (din != null) {
            // Close errors are ignored because the start time has already been read.
            try {
               din.close();
            }
            catch (Throwable t) {
               // ignored
            }
         }
      }

      // Scheduling happens once. Later start times only replace startTime, and the running timer
      // shows them on its next tick. The immediate run keeps the label from waiting 5 seconds for
      // its first text.
      if( !timer.isScheduled() ) {
         timer.scheduleEvery(5000);
         Debug.swingInvokeLater(action);
      }
   }

   /**
    * Utility method to create proper string representation for start time.
    * 
    * @param h hours
    * @param m minutes
    * @return String containing formatted time string
    */
   private String showTime(long h, long m) {

      String time;
      Integer hrs = new Integer((int)h);
      Integer min = new Integer((int)m);

      // h above 1 uses plural hour keys and h equal to 1 uses singular ones. Within each, m of 0,
      // 1 or more picks the minute form.
      if (h > 1) {
         switch ((int)m) {
            case 0:
               time = i18n.getString(StringsProperties.STARTTIMEBEAN_HOURS, new Object[] {hrs});
               break;
            case 1:
               time = i18n.getString(StringsProperties.STARTTIMEBEAN_HOURSMINUTE, new Object[] {hrs});
               break;
            default:
               time = i18n.getString(StringsProperties.STARTTIMEBEAN_HOURSMINUTES, new Object[] {hrs, min});
         }
      }
      else if (h > 0) {
         switch ((int)m) {
            case 0:
               time = i18n.getString(StringsProperties.STARTTIMEBEAN_HOUR);
               break;
            case 1:
               time = i18n.getString(StringsProperties.STARTTIMEBEAN_HOURMINUTE);
               break;
            default:
               time = i18n.getString(StringsProperties.STARTTIMEBEAN_HOURMINUTES, new Object[] {min});
         }
      }
      else if (m > 1) {
         time = i18n.getString(StringsProperties.STARTTIMEBEAN_MINUTES, new Object[] {min});
      }
      else if (m > 0) {
         time = i18n.getString(StringsProperties.STARTTIMEBEAN_MINUTE);
      }
      else {
         // first minute or prior to start time
         time = i18n.getString(StringsProperties.STARTTIMEBEAN_SUBMINUTE);
      }

      return time;
   }


   public long getSessionTime() {
      // Long.MIN_VALUE marks "no session time" while offline. Values before the start are
      // negative.
      return online ? client.getConnectedMillis() - startTime : Long.MIN_VALUE;
   }


   public String getProvider() {
      return i18n.getString(StringsProperties.STARTTIMEBEAN_SESSIONTIMEAPI_PROVIDERSTARTTIMEMODULE);
   }


   public byte getTier() {
      return 32;
   }


   /**
    * Component initialization.
    */
   private void jbInit() throws Exception {
      label.setText(""); //$NON-NLS-1$
      this.setLayout(layout);
      this.add(label, BorderLayout.CENTER);
   }

   
}
