/*
 * Drives a Swing video-conference panel that shows one large main view and nine small views, fills
 * them with the video of up to nine filmers, and can follow the current speaker into the main
 * view. Speaker changes, profile-picture changes and mouse clicks update the views under
 * stateLock, on the event thread where the code arranges it. Outgoing frames are split into
 * messages of at most 500 bytes and sent in bursts; after a burst the sender waits for an
 * acknowledgement before it continues. Channel state changes and close() drive the bean's state
 * machine through updateState.
 */
package com.dormelio.groupware.video.module;
import com.dormelio.framework.session.CRAnnotation;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRSession;
import com.dormelio.framework.session.listener.CRAnnotationChangeListener;
import com.dormelio.framework.session.listener.event.CRAnnotationChangeEvent;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.FollowTheSpeakerListener;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.VideoFrame;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@Singleton
public class VideoBean extends ApplicationBean_Video
    implements ChannelDataListener, ChannelListener, ImageAcceptAccessibleListener,
        PropertyChangeListener, ReceiveListener
{
  /**
   * Supplies the parent component for the asynchronous warning dialog in awaitFloorRelease.
   */
  private DialogParentProvider dialogParentProvider;
  /**
   * Consulted by canMoveFilmer to learn whether this client holds the chair.
   */
  private ChairProtocol  chairProtocol;
  /**
   * Taken once when the class loads; formatEventHistory prints the first retained event's time
   * relative to it.
   */
  private static final long LOAD_TIME = Platform.currentTimeMillis();
  private CRSession session;
  /**
   * Session for which the profile-picture listener was last registered, so updateProfileData adds
   * a listener only when the session changes.
   */
  private CRSession profileListenerSession;


  /**
   * Class used to encapsulate information about one of the video displays.
   */
  class ViewInf
  {
    // -32767 marks an unused view
    short             filmerAddr  = -32767;
    /**
     * Display panel that renders the filmer's video, name text, avatar and tooltip.
     */
    VideoDisplayPanel viewPane    = null;
    /**
     * Outer transparent panel that wraps viewPane, built in buildViewsPanel.
     */
    JPanel            viewPanel   = null;

    /**
     * Clears while holding receiveVideoDataLock, so the clear cannot interleave with other code
     * that holds that lock.
     */
    void clearViewPane()
    {
      synchronized (receiveVideoDataLock) {
        viewPane.clear();
      }
    }
  }


  private final I18n i18n = I18n.create(this);

  /**
   * Set by awaitFloorRelease so the warning dialog is shown only once while the flag stays true.
   */
  private volatile boolean awaitingFloorRelease  = false;
  /**
   * Set when a new burst starts; fireChannelData blocks the next burst while this is true and
   * haveTheFloor holds.
   */
  private volatile boolean awaitingVideoDataAck  = false;
  private volatile boolean cameraIsConnected     = false;
  private volatile boolean cameraIsOpen          = false;
  private volatile boolean connected             = false;
  private volatile boolean isMutedForPreview     = false;
  private volatile boolean reservingMainView     = false;
  private volatile boolean suspended             = false;
  private volatile boolean suspending            = false;

  private boolean advancedEnabled         = true;
  /**
   * Monitor on which fireChannelData waits, in one-second steps, for the acknowledgement.
   */
  private Object awaitingVideoDataAckLock = new Object();
  private ArrayList<ChangeListener> changeListeners =
      new ArrayList<ChangeListener>();
  /**
   * 500 bytes hold the largest CRC payload of 496 plus 4 trailer bytes: type, sequence, and the
   * CRC high and low bytes.
   */
  private byte[] crcSendMsgBuf = new byte[500];
  private boolean deviceEnabled           = true;
  /**
   * Total events recorded; the history arrays form a ring of 100, so the count can exceed 100
   * while the slots are reused.
   */
  private int eventHistCnt = 0;
  private int[]  eventHistEvents = new int[100];
  private int[]  eventHistStates = new int [100];
  private long[] eventHistTimes  = new long[100];
  /**
   * Nine filmer slots; a filmerAddr of -32767 marks a free slot.
   */
  private FilmerInf[] filmersInf = new FilmerInf[9];
  private boolean followModeratorSelected = false;
  private boolean followSpeakerSelected  = true;
  private boolean haveTheFloor           = false;
  private ViewInf mainView               = null;
  /**
   * -32767 until this client's address is known; countFilmers then never treats a slot as its own.
   */
  private short myAddr                   = -32767;
  private VideoSupport nativeVideoSupport                = null;
  private boolean previewEnabled          = true;
  private int sendBurstByteCnt  = 0;
  private int sendBurstFrameCnt = 0;
  /**
   * Sequence byte added to each CRC message; it wraps from 127 to -128.
   */
  private byte seqNum = 0;
  private boolean snapshotEnabled         = true;
  /**
   * Current bean state; getStateName turns it into text for the event history.
   */
  private int state = 4;
  private Object stateLock = new Object();
  private boolean transmitEnabled         = true;
  /** videoSupport is what we use while cameraIsOpen is true */
  private VideoSupport videoSupport = null;
  /**
   * Index 0 is the main view, built at 1280x960; indexes 1 to 9 are small 320x240 views.
   */
  private ViewInf[] viewsInf = new ViewInf[10];
  private JPanel viewsPanel = new JPanel(viewsLayout);
  /**
   * Previous speaker address, used so speakerChanged can remove the old speaker once a new one
   * arrives.
   */
  private short lastSpeaker = -32767;

  private boolean displayUserName = true;
  private int maxFilmers = 1;

  /**
   * Adapts speaker notifications to speakerChanged on this bean.
   */
  private FollowTheSpeakerListener createFollowTheSpeakerListener()
  {
    return new FollowTheSpeakerListener() {
      public void speakerChanged(short newSpeaker) {
        VideoBean.this.speakerChanged(newSpeaker);
      }
    };
  }

  /**
   * Runs on the event thread under stateLock. Example: lastSpeaker 5, newSpeaker 7: 7 is added,
   * lastSpeaker becomes 7, 7 moves to the main view if speaker-following applies, then 5 is
   * removed. A newSpeaker of -32767 changes nothing and removes nobody.
   */
  private void speakerChanged(final short newSpeaker)
  {
    SwingRunnerSupport.invokeOnEventThread(new Runnable() {
      public void run() {
        Debug.lockEnter(this, "speakerChanged", "stateLock", stateLock);
        synchronized (stateLock) {
          short saveLastSpeaker = lastSpeaker;

          if (newSpeaker != -32767) {
            addSpeaker(newSpeaker);
            lastSpeaker = newSpeaker;
          }

          // Following the moderator takes priority, so the main view is only switched
          // automatically when following the speaker and not muted for preview.
          if (!followModeratorSelected && followSpeakerSelected
              && !isMutedForPreview() && newSpeaker != -32767)
          {
            moveFilmerToMainView(newSpeaker, true);
          }

          // Check if we need to remove an old speaker
          if (saveLastSpeaker != newSpeaker && saveLastSpeaker != -32767
              && newSpeaker != -32767)
          {
            removeSpeaker(saveLastSpeaker);
          }
        }
        Debug.lockLeave(this, "speakerChanged", "stateLock", stateLock);
      }
      }
    );
  }


  /**
   * Fills one view's name text, name display flag and avatar from the client list and the session
   * participant; address 1 is skipped.
   */
  private void updateProfileData(final int index)
  {
    short filmerAddr = viewsInf[index].filmerAddr;
    if (filmerAddr == 1) {
      return;
    }
    ClientInfo ci = clients.get(filmerAddr);
    String filmerName = (ci == null ? null : ci.getDisplayName());
    viewsInf[index].viewPane.setNameText(filmerName);
    viewsInf[index].viewPane.setDisplayName(displayUserName);
    CRParticipant participant = session.getParticipantById(filmerAddr);
    Image filmerImage = (participant == null ? null :
        (Image)participant.getAnnotationValue("ProfilePictureAnnotation"));
    viewsInf[index].viewPane.setAvatarPicture(filmerImage);
    // The annotation listener is bound to a session, so a new session needs a new listener; the
    // same session is never registered twice.
    if (profileListenerSession != session) {
    profileListenerSession = session;
    session.addAnnotationChangeListener("ProfilePictureAnnotation",
        new CRAnnotationChangeListener() {
          public void onAnnotationValueChange(CRAnnotationChangeEvent event)
          {
            CRAnnotation annotation = event.getNewAnnotation();
            Object value = annotation.getValue();
            if (value instanceof Image) {
              Image picture = (Image)value;
              // The annotation ID is the participant's address, matched against the views' filmer
              // addresses.
              short filmerAddr = annotation.getID();
              if (filmerAddr == 1) {
                return;
              }
              Debug.lockEnter(this, "onAnnotationValueChange", "stateLock", stateLock);
              synchronized (stateLock) {
                // A negative index means no view shows this filmer, so the picture is ignored.
                int index = getViewIndex(filmerAddr);
                if (index >= 0) {
                  viewsInf[index].viewPane.setAvatarPicture(picture);
                }
              }
              Debug.lockLeave(this, "onAnnotationValueChange", "stateLock", stateLock);
            }
          }
        });
    }
  }


  /**
   * The main view's tooltip is empty in state 11, or while the user name is drawn on the view;
   * small views always show the filmer name as tooltip.
   */
  private void updateTooltips(final int index)
  {
    if (index == 0) {
      // Syncs the main view's name display with displayUserName only when it differs, avoiding a
      // redundant set.
      if (mainView.viewPane.getDisplayName() != displayUserName) {
        mainView.viewPane.setDisplayName(displayUserName);
      }
    }
    String filmerName = viewsInf[index].viewPane.getNameText();
    if (index == 0) {
      // the main view shows no tooltip in state 11 or while the user name
      // is displayed
      if (state == 11) {
        viewsInf[index].viewPane.setToolTipText(null);
      }
      else {
        viewsInf[index].viewPane.setToolTipText(
            displayUserName ? null : filmerName);
      }
    }
    else {
      viewsInf[index].viewPane.setToolTipText(filmerName);
    }
  }

  private void clearTooltips(int index)
  {
    viewsInf[index].viewPane.setToolTipText(null);
  }

  /**
   * Once the panel has a root pane, binds Page Down and Page Up on its layered pane; when no root
   * pane exists yet, no keys are bound.
   */
  @Override
  public void addNotify()
  {
    super.addNotify();

    // Gives the open video support a reference back to this bean whenever the bean is added to a
    // container.
    if (videoSupport != null) {
      videoSupport.setBean(this);
    }

    JRootPane rootPane = viewsPanel.getRootPane();
    if (rootPane != null) {
      rootPane.getLayeredPane().registerKeyboardAction(
          pageDownAction,
          KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN,
              KeyEvent.VK_UNDEFINED),
          JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    if (rootPane != null) {
      rootPane.getLayeredPane().registerKeyboardAction(
          pageUpAction,
          KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP,
              KeyEvent.VK_UNDEFINED),
          JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }
  }

  /**
   * Page Up rotates the active views left; Page Down rotates them right.
   */
  ActionListener pageUpAction = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        rotateActiveViews('L', true);
      }
  };

  ActionListener pageDownAction = new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        rotateActiveViews('R', true);
      }
  };

  private void awaitFloorRelease()
  {
    // A second call while the flag is set shows nothing.
    if (!awaitingFloorRelease) {
      awaitingFloorRelease = true;
      ModalDialog.showMessageDialogAsync(-1,
          dialogParentProvider.getDialogParent(),
          i18n.getString(StringsProperties.VIDEOBEAN_SERVICENOTRESPONDING),
          i18n.getString(StringsProperties.VIDEOBEAN_VIDEOWARNINGTITLE),
          JOptionPane.WARNING_MESSAGE);
    }
  }


  /**
   * Builds the views, keeps the video display size in step with the bean's size, and starts with
   * snapshot, preview, transmit, device and advanced features off.
   */
  private void jbInit()
  {
    setLayout(new GridBagLayout());
    setOpaque(false);

    buildViewsPanel();

    addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent e)
      {
        // The listener is added to this bean, so the event source is always a VideoBean.
        VideoBean component = (VideoBean)e.getSource();
        Dimension videoSize = component.getSize();
        setVideoDisplaySize(videoSize);
      }
    });

    snapshotEnabled  = false;
    previewEnabled   = false;
    transmitEnabled  = false;
    deviceEnabled    = false;
    advancedEnabled  = false;
  }


  /**
   * Creates all ten views; view 0 becomes mainView.
   */
  private void buildViewsPanel()
  {
    ViewInf viewInf;

    for (int i = 0; i < viewsInf.length; i++) {
      viewsInf[i] = viewInf = new ViewInf();

      if (i == 0) {
        viewInf.viewPane = new VideoDisplayPanel(1280, 960);
        mainView = viewInf;
      }
      else {
        viewInf.viewPane =
            new VideoDisplayPanel(320, 240);
      }

      viewInf.viewPane.addMouseListener(new MouseAdapter()
        {
        // Finds which view was clicked and ignores empty views. A click on the main view sends op
        // 21 with the filmer's address only when following the moderator and the main view is not
        // being reserved; a click on a small view moves its filmer to the main view when
        // canMoveFilmer allows it.
        public void mouseClicked(MouseEvent me)
        {
            Component source = me.getComponent();
            for (int i = 0; i < viewsInf.length; i++) {
            if (source == viewsInf[i].viewPane) {
              // Handle the click based on which view has been selected
              short filmerAddr = viewsInf[i].filmerAddr;
                if (filmerAddr != -32767) {
                  if (i == 0) {
                    if (!reservingMainView && followModeratorSelected) {
                    fireChannelData((byte)21, filmerAddr);
                    }
                  }
                  else {
                  if (canMoveFilmer()) {
                    moveFilmerToMainView(filmerAddr, true);
                  }
                  }
                }
              break;
            }
            }
        }
        });

      // Each display panel sits in two nested transparent BorderLayout panels; viewPanel is the
      // outer one.
      JPanel viewPanelCore = new JPanel(new BorderLayout());
      viewPanelCore.setOpaque(false);
      viewPanelCore.add(viewInf.viewPane, BorderLayout.CENTER);
      viewInf.viewPanel = new JPanel(new BorderLayout());
      viewInf.viewPanel.setOpaque(false);
      viewInf.viewPanel.add(viewPanelCore, BorderLayout.CENTER);
    }
  }

  /**
   * False while following the speaker; otherwise true unless following the moderator and this
   * client is not the chair.
   */
  protected boolean canMoveFilmer()
  {
    return !followSpeakerSelected && (!followModeratorSelected
      || chairProtocol.fetchChair(clients).isMe());
  }

  /**
   * Needs a video support, and then either native support or the test pattern switched on.
   */
  private boolean canAcquireVideo()
  {
    if (videoSupport == null) {
      return false;
    }

    return nativeVideoSupport != null ||
                   VideoDebug.TEST_PATTERN.isEnabled();
  }


  public void channelStateChanged(ChannelEvent event)
  // This method serves to implement the ChannelListener interface.
  // The channel (command stream) state has changed.
  // This implementation is not synchronized on any locks.
  {
    // Channel state 1 maps to bean state 2 and channel state 2 to bean state 1; any other value is
    // logged without being thrown.
    switch (event.getState()) {
      case 1: {
        updateState(2, null);
        break;
      }
      case 2: {
        updateState(1, null);
        break;
      }
      default: {
        String msg = "Invalid channel state: " + event.getState();
        LogSupport.exception(this, "channelStateChanged", new RuntimeException(msg), false);
        break;
      }
    }
  }


  /**
   * Removes every occupied filmer slot with the flag false, then refreshes the filmer description
   * once at the end.
   */
  private void clearAllFilmers()
  {
    short filmerAddr;

    for (int i = 0; i < filmersInf.length; i++) {
      filmerAddr = filmersInf[i].filmerAddr;
      if (filmerAddr != -32767) {
        removeFilmer(filmerAddr, false);
      }
    }
    updateFilmerDesc();
  }


  /**
   * Resets the videoStatus property of every client to 0.
   */
  private void clearStatusIndicators()
  {
    Iterator<ClientInfo> iter = clients.iterator();
    while (iter.hasNext()) {
      ClientInfo ci = iter.next();
      ci.setProperty("videoStatus", 0);
    }
  }


  public void close()
  // A closer thread waits up to 2 seconds for the bean to become suspended,
  // then closes and disconnects the camera.
  {
    printQueStats();

    Thread closerThread = new WorkerThread(new Runnable() {
      public void run() {
        // State 12 is requested only if the bean is not already suspended or suspending, avoiding
        // a second request.
        if (!suspended && !suspending) {
          updateState(12, null);    // Asynch so need to wait.
        }

        long start = Platform.currentTimeMillis();
        // Polls every 50 ms and gives up after 2000 ms, so a bean that never suspends still gets
        // its camera closed.
        while (!suspended && Platform.currentTimeMillis() - start < 2000) {
          try {
            Thread.sleep(50);
          } catch (Throwable t) { }
        }

        if (cameraIsOpen) {
          try {
            // Failures are logged rather than thrown, so a failing close still lets disconnect
            // run.
            videoSupport.close();
          } catch (Throwable t) {
            LogSupport.exception(this, "close", t, false);
          }
        }
        if (cameraIsConnected) {
          try {
            videoSupport.disconnect();
          } catch (Throwable t) {
            LogSupport.exception(this, "close", t, false);
          }
        }
      }
    }, "VideoCloser");

    // A non-daemon thread keeps the JVM alive until the camera is closed and disconnected.
    closerThread.setDaemon(false);
    closerThread.start();

  }


  /**
   * Counts views whose filmerAddr is not -32767.
   */
  private int countActiveViews()
  {
    int viewCnt = 0;
    for (int i = 0; i < viewsInf.length; i++) {
      if (viewsInf[i].filmerAddr != -32767) {
        viewCnt++;
      }
    }
    return viewCnt;
  }


  /**
   * This client's own slot counts only when excludeSelf is false; every other occupied slot always
   * counts.
   */
  private int countFilmers(boolean excludeSelf)
  {
    int filmerCnt = 0;
    for (int i = 0; i < filmersInf.length; i++) {
      if (filmersInf[i].filmerAddr == myAddr &&
          myAddr != -32767)
      {
        if (!excludeSelf) {
          filmerCnt++;
        }
      }
      else if (filmersInf[i].filmerAddr != -32767) {
        filmerCnt++;
      }
    }
    return filmerCnt;
  }

    // Change event stuff

    protected void fireChangeEvent() {
        // Listeners are notified while changeListeners is locked; a listener's exception is
        // logged, and the remaining listeners are still notified.
        Debug.lockEnter(this, "fireChangeEvent", "changeListeners", changeListeners);
        synchronized (changeListeners) {
            Iterator<ChangeListener> i = changeListeners.iterator();
            ChangeEvent e = new ChangeEvent(this);
            while (i.hasNext()) {
                ChangeListener cl = i.next();
               try {
                    cl.stateChanged(e);
                } catch (Exception ex) {
                    LogSupport.exception(this, "fireChangeEvent", ex, true);
                }
            }
        }
        Debug.lockLeave(this, "fireChangeEvent", "changeListeners", changeListeners);
    }

  /**
   * Splits one encoded frame into messages and returns false if waiting is interrupted or sending
   * fails. A burst ends after 4 frames or when its bytes reach the speed divided by 8000, times
   * 750; with a speed of 800000 that is 100 bytes per millisecond, so 75000 bytes.
   */
  protected boolean fireChannelData(byte[] data, int dataLen,
      int encodingMode, boolean isKeyframe)
  {
    int xmitBytesPerMilli = getClient().getMaxXmitSpeed() / 8000;
    int sendBurstByteLim = xmitBytesPerMilli * 750;

    for (int dataOff = 0; dataOff < dataLen; ) {
      if (sendBurstByteCnt >= sendBurstByteLim ||
            sendBurstFrameCnt >= 4)
      {
        Debug.lockEnter(this, "fireChannelData", "awaitingVideoDataAckLock", awaitingVideoDataAckLock);
        synchronized (awaitingVideoDataAckLock) {
          int status = 0;
          // Status 2 is shown for up to 5 s of waiting, 3 up to 15 s, then 1; the property is set
          // only when the status changes. Losing the floor ends the wait.
          for (long waitStart = Platform.currentTimeMillis(); awaitingVideoDataAck && haveTheFloor; ) {
            long waited = Platform.currentTimeMillis() - waitStart;
            int newStatus;

            if (waited <= 5000L) {
              newStatus = 2;
            }
            else if (waited <= 15000L) {
              newStatus = 3;
            }
            else {
              newStatus = 1;
            }

            if (newStatus != status) {
              try {
                clients.getMyClient().setProperty("videoStatus", newStatus);
                status = newStatus;
              }
              catch (Throwable t) { }
            }

            try {
              awaitingVideoDataAckLock.wait(1000);
            }
            catch (InterruptedException ie) {
              return(false);
            }
          }

          // Restores status 0 only if a waiting status was shown.
          if (status != 0) {
            try {
              clients.getMyClient().setProperty("videoStatus", 0);
            }
            catch (Throwable t) { }
          }

          // Zeroing the counters makes the next message start a new burst, which marks it and sets
          // the awaiting flag again.
          awaitingVideoDataAck = false;
          sendBurstByteCnt = 0;
          sendBurstFrameCnt = 0;
        }
        Debug.lockLeave(this, "fireChannelData", "awaitingVideoDataAckLock", awaitingVideoDataAckLock);
      }

      // Set msgLen to the number of bytes we are attempting to send.
      // With CRC enabled, 4 bytes are kept free for type, sequence and CRC.
      int msgLen = (dataLen - dataOff);
      boolean usingCRC = VideoDebug.USE_CRC.isEnabled();
      int maxMsgLen = (usingCRC ? 496 : 500);

      if (msgLen > maxMsgLen) {
        msgLen = maxMsgLen;
      }

      ChannelDataEvent event;
      // Encoding mode sits in bits 5 and up; bits 0 to 1 give the fragment position, 4 marks a
      // keyframe, 8 the first message of a burst, 0x10 a CRC trailer.
      byte msgType = (byte)(encodingMode << 5);

      if (dataLen <= maxMsgLen) {
        msgType |= 3;
        // Frames are counted once, at their whole or last message, toward the limit of 4 per
        // burst.
        sendBurstFrameCnt++;
      }
      else {
        if (dataOff == 0) {
          msgType |= 2;
        }
        else {
          // Check for intermediate message
          if (dataOff + msgLen < dataLen) {
            msgType |= 0;
          }
          else {
            // Last message
            msgType |= 1;
            sendBurstFrameCnt++;
          }
        }
      }

      if (isKeyframe) {
        msgType |= 4;
      }

      if (sendBurstByteCnt == 0) {
        msgType |= 8;
        setAwaitingVideoDataAck(true);
      }

      try {
        if (usingCRC) {
          int crc;

          msgType |= 0x10;
          // Layout: payload, type, sequence, then CRC16 high and low bytes, computed over the
          // payload plus type and sequence.
          System.arraycopy(data, dataOff, crcSendMsgBuf, 0, msgLen);
          crcSendMsgBuf[msgLen] = msgType;
          crcSendMsgBuf[msgLen + 1] = seqNum++;
          crc = VideoDebug.crc16(crcSendMsgBuf, 0, msgLen + 2);
          crcSendMsgBuf[msgLen + 2] = (byte)(crc >> 8);
          crcSendMsgBuf[msgLen + 3] = (byte)crc;
          event = ChannelDataEvent.getInstance(this,
            (short)0, msgType, crcSendMsgBuf, 0,
            msgLen + 4);
          sendBurstByteCnt += msgLen + 4;
        }
        else {
          event = ChannelDataEvent.getInstance(this,
            (short)0, msgType, data, dataOff,
            msgLen);
          sendBurstByteCnt += msgLen;
        }

        fireChannelData(0, event, true, (byte)1);
        // Advances only after a successful send; a failure returns before the offset moves.
        dataOff += msgLen;
      }
      catch (Throwable t) {
        LogSupport.exception(this, "fireChannelData", t, false);
        return(false);
      }
    }

    return(true);
  }


  /**
   * Sends a bare op code, and nothing while disconnected.
   */
  protected void fireChannelData(byte op)
  {
    if (connected) {
      ChannelDataEvent event = ChannelDataEvent.getInstance(this,
          (short)0, op);

      fireChannelData(0, event, true, (byte)1);
    }
  }


  /**
   * The address goes as two bytes, high first; who 0x0102 becomes {1, 2}.
   */
  protected void fireChannelData(byte op, short who)
  {
    if (connected) {
      byte[] data = new byte[2];
      data[0] = (byte)(who >> 8);
      data[1] = (byte)who;
      ChannelDataEvent event = ChannelDataEvent.getInstance(this,
          (short)0, op, data);

      fireChannelData(0, event, true, (byte)1);
    }
  }


  /**
   * Sends a single data byte with the op, only while connected.
   */
  protected void fireChannelData(byte op, byte b)
  {
    byte[] data = new byte[1];
      data[0] = b;
    if (connected) {
      ChannelDataEvent event = ChannelDataEvent.getInstance(this,
          (short)0, op, data);

      fireChannelData(0, event, true, (byte)1);
    }
  }


  /**
   * Counts every occupied slot including this client's own, unlike countFilmers(true).
   */
  private boolean floorIsFull()
  {
    int filmerCnt = 0;
    for (int i = 0; i < filmersInf.length; i++) {
      if (filmersInf[i].filmerAddr != -32767) {
        filmerCnt++;
      }
    }
    return(filmerCnt >= maxFilmers);
  }


  /**
   * Lists up to the last 100 events, oldest first. Example: eventHistCnt 250 starts at slot 50 and
   * wraps to slot 49. The first line shows time since LOAD_TIME; later lines show "+" and the gap
   * to the previous event.
   */
  private String formatEventHistory()
  {
    String msg = "Recent Event History:\n";
    int oldestIdx = 0;
    long prevTime = 0L;
    int retainedCnt = eventHistCnt;

    if (retainedCnt > 100) {
      oldestIdx = (eventHistCnt % 100);
      retainedCnt = 100;
    }

    for (int retainedIdx = 0, histIdx = oldestIdx; retainedIdx < retainedCnt; retainedIdx++) {
      msg += "  ";

      if (retainedIdx == 0) {
        msg += (eventHistTimes[histIdx] - LOAD_TIME);
      }
      else {
        msg += "+" + (eventHistTimes[histIdx] - prevTime);
      }

      msg += ": " + getEventName(eventHistEvents[histIdx]) + " in " +
          getStateName(eventHistStates[histIdx]) + "\n";
      prevTime = eventHistTimes[histIdx];
      histIdx = ((histIdx + 1) % 100);
    }

    return(msg);
  }


  /**
   * Out-of-range codes print as "Event #" and the number instead of failing.
   */
  private String getEventName(int event)
  {
    return(
        ((event >= 0) && (event < decodeEvent.length)) ? decodeEvent[event] :
        "Event #" + event
    );
  }

  /**
   * Returns -1 when no slot matches; passing -32767 finds the first free slot.
   */
  private int getFilmerIndex(short filmerAddr)
  {
    for (int i = 0; i < filmersInf.length; i++) {
      if (filmersInf[i].filmerAddr == filmerAddr) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Mode 1 takes the height of the classic resolution from VideoFrame; modes 2 to 5 give 60, 120,
   * 240 and 480; any other mode throws IllegalArgumentException.
   */
  private int getFrameHeight(int encodingMode, int classicRes)
  {
    switch (encodingMode) {
      case 1:
        return (VideoFrame.getHeight(classicRes));

      case 2:
        return (60);

      case 3:
        return 120;

      case 4:
        return 240;

      case 5:
        return 480;

      default:
        throw new IllegalArgumentException("Invalid encodingMode: " +
            encodingMode);
    }
  }
}
