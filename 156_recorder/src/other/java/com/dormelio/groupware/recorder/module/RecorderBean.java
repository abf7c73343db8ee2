package com.dormelio.groupware.recorder.module;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.recorder.RecorderProtocol;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Administrator interface for controlling session recording.
 * 
 */
public class RecorderBean
   extends ApplicationBean
   implements ActionListener, ItemListener, ChannelDataListener,
   PropertyChangeListener
{
   private static I18n i18n = new I18n(new Object(){});

   static ImageIcon recOn = i18n.getIcon("RecorderBean.recordingIcon");
   static ImageIcon recNone = i18n.getIcon("RecorderBean.blankIcon");
   static ImageIcon recOff = i18n.getIcon("RecorderBean.disabledIcon");

   private JMenuItem clearMenuItem = null;
   private JCheckBoxMenuItem recordMenuItem = null;

   private GridBagLayout recordLayout = new GridBagLayout();

   /**
    * Starts blank; setImage, onAddClient and onRemoveClient pick the real icon once the state is
    * known.
    */
   JLabel image = new JLabel(recNone);

   JButton recordBtn = new JButton(i18n.getIcon("RecorderBean.recordIcon"));
   JButton pauseBtn = new JButton(i18n.getIcon("RecorderBean.pauseIcon"));

   /**
    * Creates a new instance.
    */
   public RecorderBean()
   {
      try
      {
         // A failure here is only printed, so the bean can exist with a partly built interface.
         jbInit();
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Gets the enable recording menu item.
    * 
    * @return the menu item.
    */
   public JMenuItem getRecordMenuItem()
   {
      return recordMenuItem;
   }

   /**
    * Gets the clear recording menu item.
    * 
    * @return the menu item.
    */
   public JMenuItem getClearMenuItem()
   {
      return clearMenuItem;
   }

   /**
    * @see com.dormelio.groupware.ApplicationBean#setClient(com.dormelio.jinx.Client)
    */
   @Override
   public void setClient(Client theClient)
   {
      setClient(theClient, new RecorderProtocol(), null, this, this);
      clients.addPropertyChangeListener("chair", this);
      clients.addPropertyChangeListener("Label.session", this);
   }

   private void jbInit()
      throws Exception
   {
      this.clearMenuItem = new JMenuItem(i18n.getString("RecorderBean.clearMenu"));
      this.clearMenuItem.addActionListener(this);

      recordMenuItem = new JCheckBoxMenuItem(i18n.getString("RecorderBean.recording"));
      recordMenuItem.addItemListener(this);

      setLayout(recordLayout);

      recordBtn.setMargin(new Insets(0,0,0,0));
      recordBtn.addActionListener(this);
      pauseBtn.setMargin(new Insets(0,0,0,0));
      pauseBtn.addActionListener(this);

      add(image,
         new GridBagConstraint(0,0,1,1,0.0,0.0,
         GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,3),0,0));
      add(recordBtn,
         new GridBagConstraint(1,0,1,1,0.0,0.0,
         GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
      add(pauseBtn,
         new GridBagConstraint(2,0,1,1,0.0,0.0,
         GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,8),0,0));

      // Hidden until setVisibility finds the local client is chair and recording is not forced.
      recordBtn.setVisible(false);
      pauseBtn.setVisible(false);
   }

   /**
    * Processes action events.
    * 
    * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
    */
   public void actionPerformed(ActionEvent e)
   {
      // Only the chair may clear, start or stop recording; events from anyone else are dropped
      // before any dialog.
      Chair chair = ChairProtocol.getChair(this.clients);
      if(!chair.isMe())
         return;

      if(e.getSource() == this.clearMenuItem)
      {
         int answer = JOptionPane.showConfirmDialog(getAppFrame(),
            i18n.getString("RecorderBean.clearConfirm",
            LabelProps.get(this.clients, "Label.session")),
            i18n.getString("RecorderBean.clearConfirmTitle"),
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE);
         // The dialog offers OK and Cancel; OK_OPTION and YES_OPTION share the value 0, so
         // pressing OK passes this test.
         if(answer == JOptionPane.YES_OPTION)
         {
            // Address 0 is also the only source onChannelData accepts, and a failed clear returns
            // there as CLEAR_ERROR.
            ChannelDataEvent msg =
               ChannelDataEvent.getInstance(this,(short) 0,
               RecorderProtocol.CLEAR_RECORDING);
            getChannel().onChannelData(msg);
         }
      }
      else if(e.getSource() == this.recordBtn)
      {
         int answer = JOptionPane.showConfirmDialog(getAppFrame(),
            i18n.getString("RecorderBean.startConfirm",
            LabelProps.get(this.clients, "Label.session")),
            i18n.getString("RecorderBean.startConfirmTitle"),
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE);
         if(answer == JOptionPane.YES_OPTION)
            this.clients.setProperty(RecorderProtocol.ENABLED_PROPERTY, true);
      }
      else if(e.getSource() == this.pauseBtn)
      {
         int answer = JOptionPane.showConfirmDialog(getAppFrame(),
            i18n.getString("RecorderBean.stopConfirm",
            LabelProps.get(this.clients, "Label.session")),
            i18n.getString("RecorderBean.stopConfirmTitle"),
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE);
         if(answer == JOptionPane.YES_OPTION)
            this.clients.setProperty(RecorderProtocol.ENABLED_PROPERTY, false);
      }
   }

   /**
    * Processes any item events.
    * 
    * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
    */
   public void itemStateChanged(ItemEvent e)
   {
      if(e.getSource() == this.recordMenuItem)
      {
         // Read the current state so an item event that only mirrors it does not prompt again.
         // setState in propertyChange fires such an event.
         boolean enabled =
            this.clients.getProperty(RecorderProtocol.ENABLED_PROPERTY, false);

         if(e.getStateChange() == ItemEvent.SELECTED)
         {
            // Check if appropriate
            if(enabled)
               return;

            int answer = JOptionPane.showConfirmDialog(getAppFrame(),
               i18n.getString("RecorderBean.startConfirm",
               LabelProps.get(this.clients, "Label.session")),
               i18n.getString("RecorderBean.startConfirmTitle"),
               JOptionPane.OK_CANCEL_OPTION,
               JOptionPane.QUESTION_MESSAGE);

            if(answer == JOptionPane.YES_OPTION)
               this.clients.setProperty(RecorderProtocol.ENABLED_PROPERTY, true);
            else
               this.recordMenuItem.setState(false);
         }
         else
         {
            // Check if appropriate
            if(!enabled)
               return;

            int answer = JOptionPane.showConfirmDialog(getAppFrame(),
               i18n.getString("RecorderBean.stopConfirm",
               LabelProps.get(this.clients, "Label.session")),
               i18n.getString("RecorderBean.stopConfirmTitle"),
               JOptionPane.OK_CANCEL_OPTION,
               JOptionPane.QUESTION_MESSAGE);
            if(answer == JOptionPane.YES_OPTION)
               this.clients.setProperty(RecorderProtocol.ENABLED_PROPERTY, false);

         }
      }
   }

   /**
    * Handle error response from channel server.
    * 
    * @see com.dormelio.jinx.ChannelDataListener#onChannelData(com.dormelio.jinx.ChannelDataEvent)
    */
   public void onChannelData(ChannelDataEvent e)
   {
      // Only messages from address 0 are handled; anything from another address is ignored.
      if(e.getSourceAddress() != 0)
         return;

      byte command = e.getCommand();
      // Commands other than CLEAR_ERROR are ignored.
      switch(command)
      {
         case RecorderProtocol.CLEAR_ERROR:
            JOptionPane.showMessageDialog(getAppFrame(),
               i18n.getString("RecorderBean.clearFailed"),
               i18n.getString("RecorderBean.clearFailedTitle"),
               JOptionPane.ERROR_MESSAGE);
            break;
      }
   }

   /**
    * Watches for property changes for properties that determine what UI should be
    * visible.
    * 
    * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
    */
   public void propertyChange(PropertyChangeEvent e)
   {
      String prop = e.getPropertyName();
      if(prop.equals("chair"))
      {
         // Only a change in whether the local client is chair matters; a hand-off between two
         // other clients returns below without updating.
         Chair was = new Chair(this.client, e.getOldValue());
         Chair now = new Chair(this.client, e.getNewValue());

         boolean enabled = isEnabled();
         boolean forced = isForced();

         /*
          * If chair status has not changed, nothing needs to be updated.
          */
         if(was.isMe() == now.isMe())
            return;

         setImage();
         setVisibility();
         setToolTips();
      }
      else if(prop.equals(RecorderProtocol.ENABLED_PROPERTY))
      {
         // This fires itemStateChanged, which returns early because the box now matches the
         // property, so no dialog appears.
         this.recordMenuItem.setState(isEnabled());
         setImage();
         setVisibility();
         setToolTips();
      }
      else if(prop.equals(RecorderProtocol.FORCED_PROPERTY))
      {
         setImage();
         setVisibility();
         setToolTips();
      }
      else if(prop.equals("Label.session"))
      {
         setToolTips();
      }
   }

   /**
    * Updates the status icon based on the current recording state.
    */
   private void setImage()
   {
      // The icon change is queued, so it lands after this method returns, not during it.
      Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               Chair chair = ChairProtocol.getChair(clients);

               // Order matters: recording wins even when forced. The disabled icon is shown only
               // to a chair who can actually switch recording on.
               if(isRecording())
               {
                  /*
                   * Session is recording, even for the chair, show the recording icon.
                   */
                  image.setIcon(recOn);
               }
               else if(chair.isMe() && !isForced())
               {
                  /*
                   * Session is not recording, the chair is allowed to manage recording and
                   * recording is not forced, show the disabled icon.
                   */
                  image.setIcon(recOff);
               }
               else
               {
                  /*
                   * Non-chair or when recording is forced, no icon is needed.
                   */
                  image.setIcon(recNone);
               }
            }
         });
   }

   /**
    * Updates the visible controls based on the current recording state and whether
    * recording is forced. The pause/record buttons are enabled and disabled as needed
    * and only shown if appropriate.
    */
   private void setVisibility()
   {
      // The change is queued like setImage; both read state when they run, not when they are
      // queued.
      Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               Chair chair = ChairProtocol.getChair(clients);
               boolean isChair = chair.isMe();
               boolean recording = isRecording();
               boolean forced = isForced();

               // Update button state
               pauseBtn.setVisible(!forced && isChair);
               recordBtn.setVisible(!forced && isChair);
               // Exactly one of the two buttons is enabled at a time, chosen by whether the
               // recorder at address 1 is present.
               pauseBtn.setEnabled(recording);
               recordBtn.setEnabled(!recording);
            }
         });
   }

   /**
    * Sets the tooltips for the menu items, buttons and image based on the recording
    * and chair state.
    */
   final void setToolTips()
   {
      // This runs on the calling thread, unlike setImage and setVisibility. onAddClient calls it
      // inside swingInvokeAndWait.
      Chair chair = ChairProtocol.getChair(this.clients);
      String session = LabelProps.get(this.clients, "Label.session");
      String onTip = i18n.getString("RecorderBean.recordOnTip", session);
      String offTip = i18n.getString("RecorderBean.recordOffTip", session);

      this.clearMenuItem.setToolTipText(i18n.getString("RecorderBean.clearTip", session));

      if(isRecording())
      {
         recordMenuItem.setToolTipText(onTip);
         image.setToolTipText(i18n.getString("RecorderBean.recordingTip", session));
         // The disabled button gets no tooltip, so only the button that can act shows one.
         recordBtn.setToolTipText(null);
         pauseBtn.setToolTipText(onTip);
      }
      else
      {
         recordMenuItem.setToolTipText(offTip);
         if(chair.isMe())
            image.setToolTipText(i18n.getString("RecorderBean.pausedTip", session));
         else
            image.setToolTipText(null);
         recordBtn.setToolTipText(offTip);
         pauseBtn.setToolTipText(null);
      }
   }

   /**
    * Watches for the recorder joining the session.
    */
   public void onAddClient(ClientEvent e)
   {
      // Nothing to show during playback
      if(isPlaying())
         return;

      // Check for the recorder joining
      if(e.getAddress() == 1)
      {
         // Blocks the caller until the icon and tooltips are set. Address 1 joining means
         // recording has started.
         Debug.swingInvokeAndWait(new Runnable()
            {
               public void run()
               {
                  image.setIcon(recOn);
                  setToolTips();
               }
            });
      }
   }

   /**
    * Watches for the recorder or the local client being removed.
    */
   public void onRemoveClient(ClientEvent e)
   {
      // Nothing to show during playback
      if(isPlaying())
         return;

      short addr = e.getAddress();
      // Both the local client leaving and the recorder at address 1 leaving reset the icon to the
      // not-recording state.
      if(addr == this.client.getAddress() ||   // Make sure the local client is tested
         addr == 1)                            // Always check for the recorder leaving
      {
         Chair chair = ChairProtocol.getChair(this.clients);
         if(chair.isMe())
            image.setIcon(recOff);
         else
            image.setIcon(recNone);
         setToolTips();
      }
   }

   /**
    * Gets the flag indicating if recording is enabled. This will simply return false if
    * the control clients are not yet set. If this used, it should be called after the
    * bean is configured.
    * 
    * @return the enabled flag
    */
   public boolean isEnabled()
   {
      // Before setClient there are no clients, so recording counts as not enabled.
      if(this.clients == null)
         return false;
      return this.clients.getProperty(RecorderProtocol.ENABLED_PROPERTY, false);
   }

   /**
    * Gets the flag indicating if recording is forced. This will simply return true if
    * the control clients are not yet set. If this used, it should be called after the
    * bean is configured.
    * 
    * @return the forced flag
    */
   public boolean isForced()
   {
      // Before setClient recording counts as forced, which keeps the chair controls hidden and the
      // icon blank.
      if(this.clients == null)
         return true;
      return this.clients.getProperty(RecorderProtocol.FORCED_PROPERTY, true);
   }

   /**
    * Checks if the current client is recording the session.
    * 
    * @return <code>true</code> if recording.
    */
   public boolean isRecording()
   {
      if(this.clients == null)
         return false;

      /*
       * During playback the session is never considered to be recording.
       */
      if(isPlaying())
         return false;

      // Recording when the recorder client is connected
      return this.clients.get((short) 1) != null;
   }

   /**
    * Checks if the recording session is being played back.
    * 
    * @return <code>true</code> if playing.
    */
   public boolean isPlaying()
   {
      // With no client yet, the bean counts as not playing.
      if(this.client == null)
         return false;
      /*
       * During playback the local client holds the recorder address.
       */
      return this.client.getAddress() == 1;
   }
}
