package com.dormelio.groupware.telephony.bridge;

import com.dormelio.groupware.telephony.TelephonyMessage;
import com.dormelio.groupware.telephony.TelephonyProtocol;
import com.dormelio.jinx.AttachableClient;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.JinxChannelException;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
   Handles the remote participant call lifecycle.  This covers
   the following parts:<br>
   
   <ul>
      <li>Responding to client events.</li>
      <li>Responding to commands on the telephony channel.</li>
      <li>Terminating the call.</li>
      <li>Performing idle timeout protection.</li>
   </ul>
   <p>
   
   While a call is active the BridgeController can be kept in a
   queue of active calls, where it is referenced by name and by a
   unique ID.  When the call ends it is removed from that queue,
   the client is hung up and the listeners are removed.
 */
public class BridgeController
      implements ChannelListener, ChannelDataListener,
                 ClientListener, PropertyChangeListener
{
   // Call states.
   private static final int AWAITING_PLACE_CALL           = 0;
   private static final int CALL_IN_PROGRESS              = 1;
   private static final int DISCONNECT_RECEIVED           = 2;
   private static final int CLI_HANGUP_RECEIVED           = 3;
   private static final int DISCONNECT_ACK_EXPECTED       = 4;
   private static final int TERMINATED                    = 5;

   /**
    * Both values are in milliseconds for LightweightTimer.scheduleIn.
    */
   private static final int TWO_MINUTES   = 2 * 60 * 1000;
   private static final int THIRTY_SECONDS = 30 * 1000;

   /** The client on which this controller is operating on behalf of */
   private AttachableClient client = null;

   /** The list of clients for this controller's client. */
   private ClientList clientList = null;

   /** The telephony channel for controller interaction with the CLI */
   private Channel telephonyChannel = null;

   /** The telephony protocol used to handle telephony channel messages */
   private TelephonyProtocol protocol = new TelephonyProtocol();

   /** The time at which the call was started. */
   private long startTime = 0;

   /** The time at which the call was stopped. */
   private long stopTime = 0;

   /** The current connection status code */
   private volatile int connectionStatus = 1;

   
   private I18nMessage connectionStatusMsg = null;
   // The current call status message.

   /** The message used to create a call failure record */
   private volatile String failureMsg = null;

   /** The lock object used to synchronize state change access. */
   private Object stateLock = new Object();

   /** The call state */
   private volatile int callState = AWAITING_PLACE_CALL;
 
   /** the Unique ID of this call */
   private Integer callID;

   /** Indicate that this call was initiated by the client removal. */
   private boolean isHangupOnRemoveClient = false;
   
   /** A timer triggered some time after requesting a call disconnect. */
   private LightweightTimer terminateCallTimer = new LightweightTimer(new Runnable() {
      // Runs 30 seconds after a hangup request unless cancelled by terminate, and forces the
      // disconnect.
      public void run() {
         terminateTheCall(true);
      }
   });
   
   /** A timeout that will not wait indefinitely for placing a call */
   private LightweightTimer terminateTimer = new LightweightTimer(new Runnable() {
      public void run() {
         terminate();
      }
   });
   
   private I18n i18n = I18n.create(TelephonyMessage.class);
      
   /** The queue of controllers for active calls */
   private static final CallQueue activeCallQueue = new CallQueue();
   
   private void configure()
   {
      // Add ourselves as listener to the client
      clientList = client.getClientList();
      clientList.addClientListener(this);
      clientList.addClientPropertyChangeListener("Telephony.audioMode", this);
      
      // Idle protection: if nothing cancels this, terminate runs after two minutes.
      terminateTimer.scheduleIn(TWO_MINUTES);
   }
   
   private void unconfigure()
   {
      clientList.removeClientListener(this);
      clientList.removeClientPropertyChangeListener("Telephony.audioMode", this);
   }
   
   // Observe session changes
   public void channelStateChanged(ChannelEvent event)
   {
      if (event.getChannel().equalsIgnoreCase("telephony"))
      {
         if (event.getState() == 1)
         {
            // Each time the telephony channel reports state 1, the two-minute terminate timeout is
            // scheduled again.
            terminateTimer.scheduleIn(TWO_MINUTES);
         }
      }
   }

    // Observe client properties.
    public void propertyChange(final PropertyChangeEvent e)
    {
        short who = clientList.getPropertyOwner(e.getSource());

        // Only property changes on this controller's own client are handled.
        if (who != client.getAddress()) return;

        if ("Telephony.audioMode".equals(e.getPropertyName())) {
            Integer mode = (Integer) e.getNewValue();

            // 3 is the value onAddClient writes for the own client, so the channel is acquired
            // once that change comes back.
            if (mode != null && mode.intValue() == 3) {
                try {
                    telephonyChannel = client.acquireChannel("telephony",
                                                             (byte) 2, this,
                                                             this);
                    telephonyChannel.setProtocol(protocol);
                } catch (JinxChannelException cx) {
                    LogSupport.exception(this, "configure", cx, true);
                    // On failure, telephonyChannel keeps its earlier value, which is null if it
                    // was never acquired.
                    return;
                }
            }
        }
    }

    // Respond to commands on the telephony channel.
    public void onChannelData(ChannelDataEvent event)
    {
        try {
            TelephonyMessage msg = new TelephonyMessage(event);
            switch (msg.getCommand()) {
                case 33:
                    // Call request.
                    if (callState == AWAITING_PLACE_CALL) {
                        // A failed placement goes through terminate(), which in
                        // AWAITING_PLACE_CALL completes the call at once.
                        if (!placeCall(msg)) { 
                            terminate();
                        }
                    }
                    else {
                        // Any call request after the first is answered with status 2 and leaves
                        // the current call alone.
                        sendConnectAckCmd(2,
                                i18n.getMessageLegacy("TelephonyMessage.CallAlreadyInProgress"));
                    }
                    break;
                case 35:
                    // Disconnect request.
                    synchronized(stateLock) {
                      if (callState != TERMINATED) {
                          // Only hangup if we aren't already hungup.
                          callState = DISCONNECT_RECEIVED;
                      }
                    }
                    hangup();
                    break;
                case 4:
                    // Disconnect acknowledgement.
                    if (callState == DISCONNECT_ACK_EXPECTED) {
                        terminateTheCall(false);
                    }
                    else {
                        LogSupport.error(this, "onChannelData",
                                         "the DISCONNECT_ACK_CMD was not expected, ignoring.");
                    }
                    break;
                // These commands are accepted silently; any other command is logged as invalid.
                case 14:
                case 36:
                case 37:
                    // Ignore these messages.
                    break;
                default:
                    LogSupport.error(this, "", "Invalid command: " + msg);
                    break;
            }
        }
        catch (Throwable t) {
            LogSupport.exception(this, "onChannelData", t, true,
                "Error processing event: " + event);
        }        
    }
    
    // When our own client is added, switch its audio mode to telephony.
    public void onAddClient(ClientEvent e)
    {
        ClientInfo ci = clientList.get(e.getAddress());
        if (ci != null && ci.isMe()) {
            ci.setProperty("Telephony.audioMode", 3);
        }
    }

    // If a client we care about exits, clean up time.
    public void onRemoveClient(ClientEvent e)
    {
        ClientInfo ci = clientList.get(e.getAddress());
        if (ci != null && ci.isMe()) {
            // The flag is set before hangup() so that terminate skips client.hangup() for a client
            // that is already gone.
            isHangupOnRemoveClient = true;
            hangup();
        }
    }
    
    // Called when the CLI is hanging up the call.
    public boolean hangUpCall()
    {
        boolean doHangup = false;
        // Before the call is placed, terminate right away.  With a
        // call in progress, send the remote disconnect command and
        // hang up.  In any other state there is nothing to do.

        synchronized (stateLock) {
          // The check and the set happen under stateLock, so only one caller moves the state out
          // of AWAITING_PLACE_CALL here.
          if (callState == AWAITING_PLACE_CALL) {
              callState = CLI_HANGUP_RECEIVED;
              doHangup = true;
          }
        }

        if (doHangup) {
            // Because the state is now CLI_HANGUP_RECEIVED, terminate runs its full completion
            // path and does not only start a hangup.
            terminate();
            logCallFailure(i18n.getStringLegacy("TelephonyMessage.CLIHangupBeforePlaceCall"));
            return true;
        }
        else if (callState == CALL_IN_PROGRESS) {
            // This moves the state to DISCONNECT_ACK_EXPECTED, so the client's acknowledgement can
            // complete the call. hangup() then schedules the same 30-second timer again.
            sendRemoteDisconnectCmd(i18n.getMessageLegacy("TelephonyMessage."+
                                  "RemoteDisconnect"));
            hangup();
            return true;                                  
        }
        else {
            return false;
        }
    }
    
    /**
     * hangup() changes no state. It only arms the forced-termination timer.
     */
    private void hangup()
    {
        // Start a timer during which if the call is not terminated,
        // force termination.
        terminateCallTimer.scheduleIn(THIRTY_SECONDS);
    }
    
    private void terminateTheCall(boolean forceDisconnect)
    {
    }
    
    /**
       Place the call.  Returns false if the call could not be placed.
     */
    private boolean placeCall(TelephonyMessage msg)
    {
      return false;
    }

   
   private void logCallFailure(String failureMsg)
   {
      // Failures accumulate one per line; logging "A" and then "B" gives "A\nB".
      if (this.failureMsg == null) {
        this.failureMsg = failureMsg;
      }
      else {
        this.failureMsg = this.failureMsg + "\n" + failureMsg;
      }
   }
   
   /**
       Send the telephony CALL_ACK_CMD to the client.
    */
   private void sendConnectAckCmd(int status, I18nMessage msg)
   {
      TelephonyMessage out = TelephonyMessage.createCallAckMsg(status, msg);
      sendCmdOnTelephonyChannel(out);
   }
   
   private void sendConnectionStatusCmd(int status, I18nMessage msg)
   {
       TelephonyMessage out =
         TelephonyMessage.createConnectionStatusMsg(status, msg);
       sendCmdOnTelephonyChannel(out);
       // These are stored after sending and are read later by getStatusByName.
       connectionStatus = status;
       connectionStatusMsg = msg;
   }
   
   /**
       Send the telephony DISCONNECT_ACK_CMD to the client.
    */
   private void sendDisconnectAckCmd(I18nMessage msg)
   {
       TelephonyMessage out =
         TelephonyMessage.createDisconnectAckMsg(true, msg);
       sendCmdOnTelephonyChannel(out);
        TelephonyMessage.createDisconnectAckMsg(true, msg);
        ChannelDataEvent event = null;
        try {
          event = out.createEventRec(this, (short) 0);
        }
        catch (IOException ex) {
            LogSupport.exception(this, "sendDisconnectAckCmd", ex, true);
        }
        if (event != null) {
            telephonyChannel.onChannelData(event);
        }
   }
   
   /**
      Send the telephony REMOTE_DISCONNECT_CMD to the client.
    */
   private void sendRemoteDisconnectCmd(I18nMessage msg)
   {
        // Start a timer during which if the call is not terminated,
        // force termination.
        terminateCallTimer.scheduleIn(THIRTY_SECONDS);
        // The state is set before the message goes out, so an acknowledgement (command 4) that
        // arrives at once finds DISCONNECT_ACK_EXPECTED.
        callState = DISCONNECT_ACK_EXPECTED;
      
        TelephonyMessage out =
        TelephonyMessage.createRemoteDisconnectMsg(msg);
        sendCmdOnTelephonyChannel(out);
   }
   
   /**
      Send specified telephony command on telephony channel.
   */
   private void sendCmdOnTelephonyChannel(TelephonyMessage msg)
   {
      ChannelDataEvent event = null;
      try {
        event = msg.createEventRec(this, (short) 0);
      }
      catch (IOException ex) {
        LogSupport.exception(this, "sendDisconnectAckCmd", ex, true);
      }
      // A failed event creation is only logged and nothing is sent. A closed channel drops the
      // command without an error.
      if (event != null) {
      try {
        telephonyChannel.onChannelData(event);
      }
      catch (IllegalStateException ex) {
            // The channel is closed; the command is dropped.
      }
    }
   }

   /**
       Listener for call status changes.
    */
    public void statusChanged(int status, String sipMsg, I18nMessage statusMsg) {}

    private String getSessionName()
    {
      return client.getConferenceName().getCanonicalName();
    }
   
   private String getLogString(boolean startOnly, boolean includeDuration)
   {
      String sessionName = getSessionName();
      String sipURI=null;
      boolean failed = (failureMsg != null);
     
      StringBuilder sb = new StringBuilder();
      sb.append(sessionName);
      
      // A startTime of 0 means the call never started, so no times are written.
      if (startTime > 0)
      {
         String startTimeStr = getDateString(startTime);
         sb.append(" Start time: ").append(startTimeStr);
         if (includeDuration)
         {
            long duration = System.currentTimeMillis() - startTime;
            // stopTime is used only when it lies after startTime; otherwise the duration runs to
            // now. Example: start 1000 and stop 61000 gives 60 seconds.
            if (stopTime > startTime)
            {
               duration = stopTime - startTime;
            }
            sb.append(" Duration: ").append(duration/1000).append(" seconds ");            
         }
      }
      // The start-only form is used for the active-call listing.
      if (startOnly) { return sb.toString(); }
      if (stopTime > 0)
      {
         String stopTimeStr = getDateString(stopTime);
         sb.append(" stop time: ").append(stopTimeStr);
      }
      if (failed) { 
            sb.append(" FAILED with reason: ").append(failureMsg);
      }
         
      return sb.toString();
   }
   
   public String toString() {
      return "BridgeController for " + getSessionName();
   }
   
   private String getDateString(long dateTime)
   {
      Date date = new Date(dateTime);
      // A new formatter on each call, because SimpleDateFormat is not safe to share between
      // threads.
      SimpleDateFormat fmt = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
      return fmt.format(date);
   }
   
   
   /**
       Completes the call.  This logs the call, removes it from the
       list of active calls, hangs up the client unless it was removed
       already, and removes the client listeners.  With a call still in
       progress it only starts a hangup.
   */
   private void terminate()
   {

       terminateCallTimer.cancel(); // There may or may not be a running timer
       terminateTimer.cancel();

       // Both timers are cancelled before this check, so a repeated call still stops any pending
       // timeout. Past this point, logging, queue removal and client hangup happen at most once.
       if (callState == TERMINATED) return; // Already terminated.

       // With a call in progress, terminate does not finish the call. It arms the 30-second timer
       // and moves to CLI_HANGUP_RECEIVED, so a later terminate call passes this branch.
       if (callState == CALL_IN_PROGRESS) {
           // With a call in progress we can only hangup.
           hangup();
           callState = CLI_HANGUP_RECEIVED;
           LogSupport.error(this, "terminate",  "In terminate with callstate as call in progress. Hanging up");
           return;
       }

      // The state becomes TERMINATED before logging and queue removal, so re-entry from a timer or
      // channel event returns at the check above.
      callState = TERMINATED;
        
        // Announce call completion to the log file
        LogSupport.message("CALL_COMPLETE: " + getLogString(false, true));

        try {
            if (startTime != 0) {
                long callDurationInSeconds = System.currentTimeMillis() - startTime;
                callDurationInSeconds /= 1000;
            }
        } catch (Throwable t) { 
            LogSupport.exception(this, "terminate", t, true);
        }

        activeCallQueue.removeBridgeController(this);

        // If the client was removed already, it is not hung up again.
        if (!isHangupOnRemoveClient) {
            try {
                // Any exception from the pause is swallowed, so client.hangup() still runs.
                Thread.sleep(10);
            }
            catch (Throwable ignorable) {}
           
            client.hangup();
        }
        
        // Removes the listeners that configure() added; the timers were already cancelled above.
        unconfigure();
   }

   /**
      Return a string representation of this queue
   */
   public static String getCallListString()
   {
      Object[] list = activeCallQueue.getActiveControllerList();
      StringBuffer sb = new StringBuffer();
      sb.append(list.length).append(" active calls");
      for (int i = 0; i < list.length; i++)
      {
         BridgeController controller = (BridgeController)list[i];
         sb.append("\n");
         sb.append(controller.getLogString(true, true));
      }
      return sb.toString();
   }
   
   /**
      Hangup a call associated with the specified
      sessionName.
   */
   public static boolean hangupCallByName(String sessionName)
   {
      BridgeController controller = activeCallQueue.getControllerByName(sessionName);
      if (controller == null) { return false; }
      // The result is true whenever a controller was found, even if hangUpCall had nothing to do.
      controller.hangUpCall();
      
      return true;
   }
   
   /**
      Retrieve the status of the current call.
   */
   public static boolean getStatusByName(String sessionName, StringBuffer sb)
   {
       BridgeController controller = activeCallQueue.getControllerByName(sessionName);
       if (controller == null) { return false; }
       
       // connectionStatus is volatile because it is read here from another thread.
       sb.append("Status: ").append(TelephonyProtocol.getConnectionStatusName(controller.connectionStatus));
       
       if (controller.connectionStatusMsg != null) {
           sb.append(" with message ").append(controller.connectionStatusMsg.toString());
       }
       
       return true;
   }
   
   /**
      Hangup all active calls.  Optionally, this method will wait
      until all calls are hung up but will not take longer than about
      8 seconds.
   */
      
   public static void hangupAllCalls(boolean waitForCallComplete)
   {
      Object[] controllers = activeCallQueue.getActiveControllerList();
      
      // Now hangup all the calls.
      if (controllers != null) {
      for (int i = 0; i < controllers.length; i++)
      {
         BridgeController controller = (BridgeController)controllers[i];
         controller.hangUpCall();
      }
      }
      
      if (waitForCallComplete)
      {
         // 20 waits of 400 ms is 8000 ms, which is the "about 8 seconds" limit.
         int shutdownCount = 0;  // Wait at most about 8 seconds
         while ((controllers.length > 0) && (shutdownCount < 20))
         {
            shutdownCount++;
            try { Thread.sleep(400); } catch (Throwable ignorable) {}
            // The list is read again on each pass; the loop ends when the queue is empty or after
            // 20 waits.
            controllers = activeCallQueue.getActiveControllerList();
         }
      }
   }
   
   /**
      return the maximum number of active calls encountered (not
      reset at the beginning of a call)
   */
   public static int getMaxConcurrentCalls()
   {
      return activeCallQueue.getMaxConcurrentCalls();
   }
   
   /**
      return the current call count.
   */
   public static int getCurrentCallCount()
   {
      return activeCallQueue.getCurrentCallCount();
   }

   /**
      A data structure used to hold the queue of active
      calls.  Elements get populated as calls are created
      and cleared as calls are terminated.
   */
   private static class CallQueue
   {
      /* The queued BridgeControllers by name */
      private Map byNameMap = new HashMap();
      
      /* The queued BridgeControllers by ID */
      private Map byIDMap = new HashMap();
      
      /* The last used ID key for a queued BridgeController */
      private int lastUsedID  = 0;
      
      /* The object used to lock the map */
      private Object mapLockObject = new Object();
      
      /** The maximum number of concurrent calls handled */
      private int maxConcurrentCalls = 0;
      
      CallQueue()
      {}
     
      /** Return the maximum number of concurrent
          calls handled. */
      private int getMaxConcurrentCalls()
      {
          return maxConcurrentCalls;
      }
      
     private int getCurrentCallCount()
     {
        return byIDMap.size();
     }
      
      /** 
         Queue the specified bridge controller.  Return
         the unique ID created for the specified controller.
      */
      private Integer addBridgeController(BridgeController controller)
      {
         Integer callID;
         synchronized(mapLockObject)
         {
            callID = new Integer(lastUsedID++);
            // Wraps back to 1 once the counter reaches Integer.MAX_VALUE, so 0 is handed out only
            // for the first call and MAX_VALUE never is. Example: the ID MAX_VALUE-1 is returned,
            // the counter becomes MAX_VALUE and is reset to 1.
            if (lastUsedID >= Integer.MAX_VALUE) { lastUsedID = 1; }
            
            byIDMap.put(callID, controller);
            
            int totalCalls = byIDMap.size();
            // The maximum is raised only when a controller is added and is never lowered.
            if (totalCalls > maxConcurrentCalls) { maxConcurrentCalls = totalCalls; }
            
            String sessionName = controller.getSessionName();
            // Entries are keyed by session name, so a second controller for the same session
            // replaces the first here while both stay in byIDMap. getCurrentCallCount and
            // getActiveControllerList can then report different numbers.
            try { byNameMap.put(sessionName, controller); }
               catch (Throwable ignorable)
            {}
         }
         
         return callID;
      }
      
      private void removeBridgeController(BridgeController controller)
      {
         synchronized(mapLockObject)
         {
            try
            {
               if (byIDMap.containsKey(controller.callID))
               {
                  byIDMap.remove(controller.callID);
               }
            }
            catch (Throwable ignorable) {}
            
            try
            {
               if (byNameMap.containsKey(controller.getSessionName()))
               {
                  byNameMap.remove(controller.getSessionName());
               }
            }
            catch (Throwable ignorable) {}
         }
      }
      
      private BridgeController getControllerByName(String sessionName)
      {
         synchronized(mapLockObject)
         {
            return (BridgeController)byNameMap.get(sessionName);
         }
      }
      
      private BridgeController getControllerById(int id)
      {
         synchronized(mapLockObject)
         {
            Integer callID = new Integer(id);
            return (BridgeController)byIDMap.get(callID);
         }
      }
      
      private Object[] getActiveControllerList()
      {
         synchronized(mapLockObject)
         {
            Collection collection = byNameMap.values();
            // The values are copied to an array under the lock, so callers can iterate without
            // holding it while the queue changes.
            Object objects[] = collection.toArray();
            return objects;
         }
      }
   }
}
