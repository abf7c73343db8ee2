/*
 * Tracks recording state for the local client and reacts to it: the shared client-list properties
 * "recorder.enabled" and "recorder.forced", plus whether a client at address 1 is present, decide
 * what isEnabled, isForced and isRecording report. Client, channel and property events feed in
 * through the listeners registered in the constructor; property changes are handled on the Swing
 * event thread, where they re-evaluate the module's features, send audible notifications through
 * the feature broker and status messages through the publisher, and then schedule the reminder.
 * The reminder is a non-modal dialog shown to the chair while nothing is recording, playing or
 * forced, built once and then reused. The injected chair protocol, dialog parent, loading status
 * and publisher must be set before any event arrives, and dispose undoes the constructor's
 * registrations.
 */
package com.dormelio.groupware.recorder.module;

import com.dormelio.classroom.moduleloading.LoadingStatus;
import com.dormelio.classroom.moduleloading.LoadingStatusListener;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.module.JinxTerminal;
import com.dormelio.groupware.recorder.RecorderProtocol;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Guice creates one instance of this panel per injector, so the dialog, flags and listener
 * registrations below are shared by every caller.
 */
@Singleton
public class RecorderBean extends JPanel implements ClientListener, ChannelDataListener, PropertyChangeListener
{
   private static final long serialVersionUID = 1L;

   /**
    * System property read by setEnabledRecorder; only the exact string "true" shows the extra
    * message before recording starts.
    */
   private static final String PRERELEASE = "dormelio.prerelease";

   /**
    * The three notice paths are announced to the broker at construction and reused by
    * propertyChange when sending.
    */
   private static final String REC_START_NOTICE = "/recorder/notice/start";

   private static final String REC_STOP_NOTICE = "/recorder/notice/stop";

   private static final String REC_IN_PROGRESS_NOTICE = "/recorder/notice/inProgress";

   private I18n i18n;

   private RecorderModule rModule = null;

   private EasyDialog reminderDialog = null;

   /**
    * Set once the chair has dismissed the reminder, started recording from it, or been seen
    * recording or playing; only re-enabling the reminder preference clears it again.
    */
   private boolean recordReminded = false;

   /**
    * Inverse of the "don't ask again" checkbox; while false and no dialog exists,
    * manageRecordReminder does nothing.
    */
   private boolean reminderPreference = true;

   /**
    * The dialog is placed next to the main frame only once, the first time it is shown while that
    * frame is on screen.
    */
   private boolean reminderPositioned = false;

   private JCheckBox dontAskAgainCheckBox = null;

   private RecorderPublisher msgPublisher;

   private JinxTerminal terminal;

   private ClientList clients;

   // The recorder (address 1) whose leaving was announced; the list drops it only after that event.
   private volatile ClientInfo leftRecorder;

   private DialogParentProvider parentProv;

   private FeatureBroker broker;

   private ChairProtocol chairProtocol;

   /**
    * One-shot flag: lets setEnabledRecorder skip the start confirmation, and is cleared at the end
    * of every start request.
    */
   private boolean startRecordingFromReminder = false;

   private LoadingStatus loadingStatus;

   /**
    * Injects the recorder publisher. This is used to send the recorder status message.
    * 
    * @param pub the message publisher for the recorder
    */
   // METHOD: initRecorderPublisher
   @Inject
   public void initRecorderPublisher(RecorderPublisher pub)
   { msgPublisher = pub; }

   /**
    * Injects the dialog parent provider.
    * 
    * @param pp the provider to set
    */
   // METHOD: initParentProvider
   @Inject
   public void initParentProvider(DialogParentProvider pp)
   { parentProv = pp; }

   /**
    * Injects the chair protocol.
    * 
    * @param cp the chair protocol to set
    */
   // METHOD: initChairProtocol
   @Inject
   public void initChairProtocol(ChairProtocol cp)
   { chairProtocol = cp; }

   // METHOD: initLoadingStatus
   @Inject
   public void initLoadingStatus(LoadingStatus ls)
   { this.loadingStatus = ls; }

   // METHOD: setRecordReminderPreference
   protected void setRecordReminderPreference(boolean setting)
   {
      // A value equal to the current one returns at once, so nothing is re-armed.
      if (reminderPreference != setting)
      {
         reminderPreference = setting;
         if (dontAskAgainCheckBox != null)
         {
            // The checkbox shows the inverse; its item listener then writes !selected back into
            // reminderPreference, which already equals setting, so the two stay in step.
            dontAskAgainCheckBox.setSelected(!setting);
         }
         // Only switching reminders on schedules anything; switching them off leaves the dialog as
         // it is.
         if (reminderPreference)
         {
            Runnable reminderPeferenceChangeHandler = new Runnable()
            {
               @Override
               public void run()
               {
                  // Clearing the flag lets a reminder the chair dismissed earlier appear again;
                  // this runs on the event thread because it touches Swing components.
                  recordReminded = false;
                  manageRecordReminder();
               }
            };
            SwingRunnerSupport.invokeOnEventThread(reminderPeferenceChangeHandler);
         }
      }
   }

   // METHOD: getRecordReminderPreference
   protected boolean getRecordReminderPreference()
   { return reminderPreference; }

   // CONSTRUCTOR: RecorderBean
   @Inject
   public RecorderBean(RecorderModule mod, JinxTerminal terminal, I18n i18n,
      FeatureBroker aBroker)
   {
      // Fields are set before setUpAudioAlerts because announceNotification needs the broker.
      this.rModule = mod;
      this.terminal = terminal;
      this.broker = aBroker;
      this.i18n = i18n;
      try
      {
         setUpAudioAlerts();
      }
      catch (Exception e)
      {
         // A failure while announcing is only printed; construction continues without those
         // notices.
         e.printStackTrace();
      }

      // clients must be set before the listener methods run, since they all read it.
      clients = terminal.getClientList();
      clients.addClientListener(this);

      terminal.setProtocolAndListeners(new RecorderProtocol(), null, this, this);

      // Only these two names are registered here, yet propertyChange also handles the
      // "recorder.enabled" and "recorder.forced" names.
      clients.addPropertyChangeListener("chair", this);
      clients.addPropertyChangeListener("Label.session", this);
   }

   // METHOD: dispose
   public void dispose()
   {
      // Reverses the constructor's registrations; once clients is null, isEnabled and isRecording
      // return false and isForced returns true.
      terminal.removeProtocolPropertyListeners(this);
      clients.removePropertyChangeListener("chair", this);
      clients.removePropertyChangeListener("Label.session", this);
      clients.removeClientListener(this);
      clients = null;
   }

   // METHOD: setUpAudioAlerts
   private void setUpAudioAlerts()
   {
      // announce the hooks we're interested in:
      announceNotification(REC_START_NOTICE);
      announceNotification(REC_STOP_NOTICE);
      announceNotification(REC_IN_PROGRESS_NOTICE);
   }

   // METHOD: announceNotification
   private void announceNotification(String path)
   { broker.announceNotification(this, path); }

   // METHOD: sendNotification
   private void sendNotification(String path, String msg)
   {
      // Each notification is stamped with the local client's current session time.
      long ts = terminal.getClient().getSessionTime();
      broker.sendNotification(this, path, msg, ts);
   }

   // METHOD: clearRecording
   public void clearRecording()
   {
      // Only the chair may clear a recording; anyone else returns without a prompt.
      Chair chair = chairProtocol.fetchChair(clients);

      if (!chair.isMe())
      { return; }

      int answer = ModalDialog.showConfirmDialog(parentProv.getDialogParent(),
         i18n.getString(StringsProperties.RECORDERBEAN_CLEARCONFIRM),
         i18n.getString(StringsProperties.RECORDERBEAN_CLEARCONFIRMTITLE),
         2, 3);

      // Only an answer of 0 goes on; the message (address 0, command byte 1) is handed straight to
      // the terminal's own channel.
      if (answer == 0)
      {
         ChannelDataEvent msg =
            ChannelDataEvent.getInstance(this, (short) 0,
               (byte) 1);

         terminal.getChannel().onChannelData(msg);
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.dormelio.jinx.ChannelDataListener#onChannelData(com.dormelio.jinx.ChannelDataEvent)
    */
   // METHOD: onChannelData
   public void onChannelData(ChannelDataEvent e)
   {
      // Only events from address 0 that carry command 2 reach the failure dialog; everything else
      // is ignored.
      if (e.getSourceAddress() != 0)
      { return; }

      if (e.getCommand() != 2)
      { return; }

      // If we got to here in the code then something untoward happened
      // when the recording was cleared, so let the user know
      ModalDialog.showMessageDialogAsync(-1, parentProv.getDialogParent(),
         i18n.getString(StringsProperties.RECORDERBEAN_CLEARFAILED),
         i18n.getString(StringsProperties.RECORDERBEAN_CLEARFAILEDTITLE),
         0);
   }

   /**
    * Fires at most once per registration: it removes itself, then starts a one-shot 100 ms Swing
    * timer whose action runs manageRecordReminder on the event thread. Its arguments are never
    * read, so propertyChange may call it directly with nulls.
    */
   LoadingStatusListener readyStateListener = new LoadingStatusListener()
   {
      public void onStatusChange(LoadingStatus statusSource, String entityName)
      {
         // Removing itself first keeps a later status change from starting a second timer.
         loadingStatus.removeListener(readyStateListener);

         // Show the record reminder after a short delay.
         Timer t = new Timer(100, new ShowRecordReminderListener());
         t.setRepeats(false);
         t.start();
      }
   };

   /*
    * (non-Javadoc)
    * 
    * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
    */
   // METHOD: propertyChange
   public void propertyChange(final PropertyChangeEvent e)
   {
      // The event's name and values are copied into fields when the runnable is created, so the
      // deferred run sees this event's data.
      Runnable changeHandler = new Runnable()
      {
         private String prop = e.getPropertyName();

         private Object oldVal = e.getOldValue();

         private Object newVal = e.getNewValue();

         @Override
         public void run()
         {
            // A chair change that does not alter whether the local client is chair returns here,
            // which also skips scheduling the reminder.
            if (prop.equals("chair"))
            {
               Chair was = new Chair(terminal.getClient(), oldVal);
               Chair now = new Chair(terminal.getClient(), newVal);

               // if my ability to initiate recordings has not changed, do
               // nothing
               if (was.isMe() == now.isMe())
               { return; }

               // otherwise, re-evaluate my play / record capabilities
               rModule.updateFeatures();
            }
            else if (prop.equals("recorder.enabled"))
            {
               // Features are re-evaluated even during playback; only the notices and the status
               // message are skipped then.
               rModule.updateFeatures();

               // do not announce any recorder messages for playback
               if (!isPlaying())
               {
                  // audible alerts
                  if (isEnabled())
                  {
                     // recording started (or "joined recording")
                     if (oldVal != null)
                     // use oldVal to distinguish
                     {
                        // oldVal tells the cases apart: false to true means a start, while a null
                        // oldVal (the property first seen with recording on) gives "in progress"
                        // instead.
                        sendNotification(REC_START_NOTICE, "Recording started");
                     }
                     else
                     { sendNotification(REC_IN_PROGRESS_NOTICE, "Recording in progress"); }
                  }
                  else // the flag turned OFF...
                  {
                     // If both oldVal and newVal are not null, then the recording was stopped.
                     if (oldVal != null && newVal != null)
                     {
                        // A turn-off with a null oldVal, such as first learning the flag is off,
                        // plays no stop sound.
                        sendNotification(REC_STOP_NOTICE, "Recording stopped");
                     }
                  }

                  // The status message goes out while enabled or on a real transition; for example
                  // old null and new false sends nothing.
                  if ((oldVal != null && newVal != null) ||
                     isEnabled())
                  {
                     // send initial / forced recorder status message
                     msgPublisher.sendRecorderStatusMessage(isEnabled());
                  }
               }
            }
            else if (prop.equals("recorder.forced"))
            {
               // Forced and session-label changes only re-evaluate features, then fall through to
               // the reminder scheduling below.
               rModule.updateFeatures();
            }
            else if (prop.equals("Label.session"))
            {
               rModule.updateFeatures();
            }

            // Set up record reminder when either:
            // (1) after loading is complete, or
            // (2) right now, if the loading was complete already.
            if (loadingStatus.isReady())
            {
               // Loading is already complete, so the listener runs at once and starts the timer.
               readyStateListener.onStatusChange(null, null);
            }
            else
            {
               loadingStatus.addListener(readyStateListener);
            }
         }
      };

      // All handling, including the reminder dialog, is handed to the Swing event thread.
      SwingRunnerSupport.invokeOnEventThread(changeHandler);
   }

   private class ShowRecordReminderListener implements ActionListener
   {
      @Override
      // METHOD: actionPerformed
      public void actionPerformed(ActionEvent e)
      { manageRecordReminder(); }
   }

   // METHOD: manageRecordReminder
   private void manageRecordReminder()
   {
      // Once the dialog exists the method carries on even with reminders off, so the dialog can
      // still be hidden below.
      if (reminderDialog == null && !reminderPreference)
      { return; }
      Chair chair = chairProtocol.fetchChair(clients);
      // Seeing the chair record or play suppresses the reminder for the rest of the session, even
      // after recording stops.
      if (chair.isMe() && (isRecording() || isPlaying()))
      {
         // once Chair is recording do not display the reminder again
         recordReminded = true;
      }

      // The dialog is built only once; later calls reuse it and only change its visibility.
      if (chair.isMe() && !isPlaying() && !isRecording() && !isForced() && !recordReminded &&
         reminderDialog == null)
      {
         reminderDialog = new EasyDialog(parentProv.getDialogParent(),
            i18n.getString(StringsProperties.RECORDERBEAN_DONTFORGETTOSTARTRECORDINGTITLE),
            false);
         reminderDialog.setDefaultCloseOperation(1);
         // Closing the window counts as a dismissal, like the close button.
         reminderDialog.addWindowListener(new WindowAdapter()
         {
            @Override
            // METHOD: windowClosing
            public void windowClosing(WindowEvent e)
            {
               recordReminded = true;
               reminderDialog.setVisible(false);
            }
         });
         // set up and assign reminder dialog's content
         BorderLayout layout = new BorderLayout();
         JPanel panel = new JPanel(layout);
         JLabel recordReminderIconLabel =
            new JLabel(i18n.getIcon("RecorderBean.disabledIcon"), SwingConstants.LEFT);
         recordReminderIconLabel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
         panel.add(recordReminderIconLabel, BorderLayout.WEST);
         JLabel recordReminderLabel =
            new JLabel(
               i18n.getString(StringsProperties.RECORDERBEAN_RECORDINGNOTSTARTEDREMINDER),
               SwingConstants.RIGHT);
         recordReminderLabel.getAccessibleContext().setAccessibleName(null);

         recordReminderLabel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
         panel.add(recordReminderLabel, BorderLayout.EAST);

         dontAskAgainCheckBox = new JCheckBox(i18n.getString(StringsProperties.RECORDERBEAN_DONTASKMETHISAGAIN));
         // Starts from the current preference, inverted the same way setRecordReminderPreference
         // does.
         dontAskAgainCheckBox.setSelected(!reminderPreference);
         dontAskAgainCheckBox.setHorizontalAlignment(SwingConstants.CENTER);
         dontAskAgainCheckBox.addItemListener(new ItemListener()
         {
            public void itemStateChanged(ItemEvent e)
            {
               // since it's the dont ask, set the reminderPreference to the opposite
               reminderPreference = !dontAskAgainCheckBox.isSelected();
               if (rModule != null)
               {
                  rModule.reminderCheckBoxChanged(reminderPreference);
               }
            }
         });
         JPanel dontAskAgainPanel = new JPanel();
         dontAskAgainPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEmptyBorder(), ""));
         dontAskAgainPanel.add(dontAskAgainCheckBox);
         panel.add(dontAskAgainPanel, BorderLayout.SOUTH);

         reminderDialog.setContent(panel);

         JButton startButton =
            reminderDialog.makeButton(i18n.getString(StringsProperties.RECORDERBEAN_STARTRECORDINGBUTTONLABEL));
         startButton.addActionListener(new ActionListener()
         {
            // METHOD: actionPerformed
            public void actionPerformed(ActionEvent e)
            {
               // Set before the call so setEnabledRecorder leaves answer at 0 and starts recording
               // without asking.
               startRecordingFromReminder = true; // so that there's no confirmation dialog
               setEnabledRecorder(true, true);
               recordReminded = true;
               reminderDialog.setVisible(false);
            }
         });
         reminderDialog.addActionButton(startButton, true);
         JButton closeButton =
            reminderDialog.makeButton(i18n.getString(StringsProperties.RECORDERBEAN_CLOSEBUTTONLABEL));
         closeButton.addActionListener(new ActionListener()
         {
            // METHOD: actionPerformed
            public void actionPerformed(ActionEvent e)
            {
               recordReminded = true;
               reminderDialog.setVisible(false);
            }
         });
         reminderDialog.addAlternateActionButton(closeButton, false);
      }
      if (reminderDialog != null)
      {
         // Re-checks the live state each time, because the dialog is reused after being built.
         if (chair.isMe() && !isPlaying() && !isRecording() && !isForced() && !recordReminded)
         {
            if (!reminderDialog.isVisible())
            {
               reminderDialog.setVisible(true);
               if (!reminderPositioned)
               {
                  Frame frame = parentProv.getDialogParent();
                  // If the frame is not showing, reminderPositioned stays false and placement is
                  // retried the next time the dialog goes from hidden to shown.
                  if (frame.isShowing())
                  {
                     // These are the dimensions of the main app frame including its borders
                     Dimension appFrameDimension = frame.getSize();

                     // These are the dimensions of the reminderDialog including its borders
                     Dimension reminderDialogDimension = reminderDialog.getSize();

                     Point pt = frame.getLocationOnScreen();
                     // Places the dialog inside the frame's right edge with a gap of one eighth of
                     // its width; e.g. frame at (100, 50) sized 1200x800 and dialog 400x160 gives
                     // x = 100 + 1200 - 400 - 50 = 850.
                     pt.x += appFrameDimension.width - reminderDialogDimension.width -
                        reminderDialogDimension.width / 8;
                     // Integer division: height 160 gives 160 / 4 * 3 = 120, so y = 50 + 120 =
                     // 170; height 150 gives 37 * 3 = 111.
                     pt.y += reminderDialogDimension.height / 4 * 3;
                     reminderDialog.setLocation(pt);
                     reminderPositioned = true;
                  }
               }
            }
         }
         else
         {
            // Hides the dialog once the conditions fail, for instance after recording has started.
            if (reminderDialog.isVisible())
            {
               reminderDialog.setVisible(false);
            }
         }
      }
   }

   /**
    * This provides the user with a way to add a custom entry to the public
    * lecture label index.
    */
   // METHOD: addCustomIndexEntry
   public void addCustomIndexEntry()
   {
      Chair chair = chairProtocol.fetchChair(clients);
      String text = null;

      // Index marks are only added while a recorder is present and by the chair; a cancelled input
      // (null) sends nothing.
      if (!isRecording())
      { return; }

      if (!chair.isMe())
      { return; }

      String title = i18n.getString(StringsProperties.RECORDERBEAN_ADDINDEXINPUTTITLE);
      String prompt = i18n.getString(StringsProperties.RECORDERBEAN_ADDINDEXINPUTMSG);

      text = ModalDialog.showInputDialog(parentProv.getDialogParent(), prompt, title, -1);

      if (text == null)
      { return; }

      sendAddIndexMessage(text);
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.dormelio.jinx.ClientListener#onAddClient(com.dormelio.jinx.ClientEvent)
    */
   // METHOD: onAddClient
   public void onAddClient(ClientEvent e)
   {
      // Client arrivals during playback are ignored.
      if (terminal.isPlayback())
      { return; }

      // The recorder joining re-evaluates features at once, unlike a removal, which is deferred.
      if (e.getAddress() == 1)
      {
         if (rModule != null)
         {
            rModule.updateFeatures();
         }
         if (RecorderProtocol.DEBUG.show())
         { System.out.println("Recording started."); }
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.dormelio.jinx.ClientListener#onRemoveClient(com.dormelio.jinx.ClientEvent)
    */
   // METHOD: onRemoveClient
   public void onRemoveClient(ClientEvent e)
   {
      if (terminal.isPlayback())
      { return; }

      short addr = e.getAddress();

      // Features are re-evaluated when this client or address 1 leaves. During playback, client
      // changes are ignored. The client list drops the address only after this event, so
      // isRecording no longer counts the recorder once its leaving is announced here.
      if (addr == 1)
      {
         // The entry is captured before the list drops it, so isRecording can treat this same
         // object as gone.
         leftRecorder = terminal.getClientList().get(addr);
      }
      if (addr == terminal.getClient().getAddress() || addr == 1)
      {
         // Deferred with invokeLater, so updateFeatures runs after this event returns.
         SwingRunnerSupport.invokeLater(new Runnable()
         {
            public void run()
            {
               rModule.updateFeatures();
            }
         });
         if (RecorderProtocol.DEBUG.show())
         { System.out.println("Recording stopped."); }
      }
   }

   @Override
   // METHOD: isEnabled
   public boolean isEnabled()
   {
      if (clients == null)
      { return false; }

      return clients.getProperty("recorder.enabled", false);
   }

   // METHOD: isForced
   public boolean isForced()
   {
      if (clients == null)
      { return true; }

      // Defaults to true when the property is absent, which keeps the reminder hidden until the
      // property is set false.
      return clients.getProperty("recorder.forced", true);
   }

   // METHOD: isRecording
   public boolean isRecording()
   {
      if (clients == null)
      { return false; }

      // Playback never counts as recording, even if address 1 is present.
      if (terminal.isPlayback())
      { return false; }

      // even if the Recorder is forced on, I want to know if the client recorder
      // was initiated
      ClientInfo recorder = clients.get((short) 1);
      // Compared by reference against the announced leaver, so that entry is not counted while it
      // is still in the list.
      return (recorder != null && recorder != leftRecorder);
   }

   // METHOD: isPlaying
   public boolean isPlaying()
   { return terminal.isPlayback(); }

   // METHOD: setEnabledRecorder
   public void setEnabledRecorder(boolean value, boolean confirm)
   {
      // Starts at 0 so calls without confirmation proceed as if confirmed.
      int answer = 0;

      Frame frame = parentProv.getDialogParent();

      if (value)
      {
         if (confirm && !startRecordingFromReminder)
         {
            answer =
               ModalDialog.showConfirmDialog(frame,
                  i18n.getString(StringsProperties.RECORDERBEAN_STARTCONFIRM),
                  i18n.getString(StringsProperties.RECORDERBEAN_STARTCONFIRMTITLE),
                  2, 3);
         }

         if (answer == 0)
         {
            // Shown after confirmation and before the property is set, so recording starts once
            // the message is closed.
            if (System.getProperty(PRERELEASE, "false").equals("true"))
            {
               ModalDialog.showMessageDialog(frame,
                  i18n.getString(StringsProperties.RECORDERBEAN_PRERELEASEMSG),
                  i18n.getString(StringsProperties.RECORDERBEAN_PRERELEASETITLE),
                  2);
            }

            clients.setProperty("recorder.enabled", true);
            if (RecorderProtocol.DEBUG.show())
            { System.out.println("Request recording start"); }
         }
         // Cleared whether or not the start went ahead, so a later start request asks again.
         startRecordingFromReminder = false;
      }
      else
      {
         // Stopping ignores startRecordingFromReminder and asks whenever confirm is true.
         if (confirm)
         {
            answer =
               ModalDialog.showConfirmDialog(frame,
                  i18n.getString(StringsProperties.RECORDERBEAN_STOPCONFIRM),
                  i18n.getString(StringsProperties.RECORDERBEAN_STOPCONFIRMTITLE),
                  2, 3);
         }
         if (answer == 0)
         {
            clients.setProperty("recorder.enabled", false);
            if (RecorderProtocol.DEBUG.show())
            { System.out.println("Request recording stop"); }
         }
      }
   }

   // METHOD: sendAddIndexMessage
   void sendAddIndexMessage(String label)
   {
      ChannelDataEvent msg =
         ChannelDataEvent.getInstance(this, (short) 0,
            (byte) 3);
      DataOutputStream strm = null;

      try
      {
         // writeUTF writes a two-byte length and then modified UTF-8; a label over 65535 encoded
         // bytes throws an IOException, which is logged and the message is not sent.
         strm = msg.write();
         strm.writeUTF(label);
      }
      catch (IOException iox)
      {
         LogSupport.exception(this, "addCustomIndexEntry", iox, true);
         return;
      }
      finally
      {
         // Errors from closing the stream are swallowed so they cannot stop the send below.
         try
         {
            if (strm != null)
            { strm.close(); }
         }
         catch (Throwable x)
         {
         }
      }

      // Reached only when the label was written, since the IOException path returns first.
      terminal.getChannel().onChannelData(msg);

      if (RecorderProtocol.DEBUG.show())
      { System.out.println("Adding index mark - " + label); }
   }
}
