package com.dormelio.groupware.video.module;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.VideoFrame;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;
import java.beans.PropertyChangeListener;
import javax.swing.JPanel;

@Singleton public class VideoBean extends ApplicationBean_Video
    implements ChannelDataListener, ChannelListener,
               ImageAcceptAccessibleListener, PropertyChangeListener,
               ReceiveListener
  {
  private String prefix = null;

  private Preferences preferences;
  private DialogParentProvider dialogParentProvider;

/**
 * This class holds information about a given filmer.
 */
class FilmerInf
  {
  /** The video frame for this filmer. */
  VideoFrame videoFrame = new VideoFrame();

  /** Time of earliest possible display, in milliseconds. */
  long earliestShowTime;

  /** The client address (NULL_ADDRESS when unused). */
  short filmerAddr;

  /** The last sequence number seen for this filmer. */
  byte seqNum;

  /** Tells whether or not the next frame from this filmer uses a CRC. */
  boolean usingCRC;

  /** Holds incoming video frame packets. */
  byte[] encodingInBuf;
  int encodingInLen;

  /** The current encoding mode. */
  int encodingMode;

  /** If true, then we've started the process of encoding a video frame. */
  boolean encodingStarted;

  /** Tells whether or not we are currently waiting for a full frame update to the screen. */
  volatile boolean awaitingFrameSync;

  FilmerInf()
    {
    // New slots start with the free address -32767.
    reset();
    }

  /**
   * Resets the state for the filmer.
   */
  void reset()
    {
    // The reset is made under receiveVideoDataLock, so received data never sees a half-reset slot.
    synchronized (receiveVideoDataLock)
      {
      awaitingFrameSync = false;
      earliestShowTime = 0;
      encodingInBuf = new byte[0];
      encodingInLen = 0;
      encodingMode = 0;
      encodingStarted = false;
      filmerAddr = -32767;
      seqNum = 0;
      usingCRC = false;

      videoFrame.clear();
      }
    }
  }

/**
 * This class holds information about a given video display view.
 */
class ViewInf
  {
  /** The address of the filmer associated with the view. */
  short filmerAddr = -32767;

  /** The VideoDisplayPanel associated with the viewer position (null if not open). */
  VideoDisplayPanel viewPane = null;

  /** The panel (if any) associated with the viewer position. */
  JPanel viewPanel = null;

  /**
   * Clears the VideoDisplayPanel associated with this view.
   */
  void clearViewPane()
    {
    // The pane is cleared under the same lock that guards received video data.
    synchronized (receiveVideoDataLock)
      {
      viewPane.clear();
      }
    }
  }

  private final I18n i18n = I18n.create(this);

  
  /** Tells whether or not the video device has been connected. */
  private volatile boolean cameraIsConnected = false;

  /** Tells whether or not the video device has been opened. */
  private volatile boolean cameraIsOpen = false;

  /** The capture height and width. */
  private volatile int captureHeight, captureWidth;
 
  /** If true, then ignore transmit hotkey presses. */
  private volatile boolean ignoreTransmitHotkey = false;
 
  /** If true, then the main view is reserved for the local preview. */
  private volatile boolean reservingMainView = false;

  /**
   * If encoding, holds the output data that will be passed to
   * {@link #fireChannelData(byte[], int, int, boolean)}.
   */
  private byte[] encodingOutBuf = new byte[0];

  /**
   * If encoding, holds the length of the valid data currently in {@link #encodingOutBuf}.
   */
  private int encodingOutLen = 0;

  /** Array holding all of the filmer information. */
  private FilmerInf[] filmersInf = new FilmerInf[9];

  /** If true, then follow the moderator into the main window. */
  private boolean followModeratorSelected = false;

  /** Holds information about the main viewing view. */
  private ViewInf mainView = null;

  /** The VideoModule responsible for managing this video bean. */
  private VideoModule module = null;

  /** The address of this client. */
  private short myAddr = -32767;

  /** The thread that reads frames and sends the encoded output. */
  private Thread readerThread = null;

  /** Lock guarding the video state. */
  private Object stateLock = new Object();

  /** The interface to the video implementation. */
  private VideoSupport videoSupport = null;

  /** Array holding all of the view information. */
  private ViewInf[] viewsInf = new ViewInf[10];

  /** The period used by the state watchdog timer. */
  private int watchdogPeriod = 5000;

  /** The last speaker on the main view window. */
  private short lastSpeaker = -32767;

  /** If true, then we've not yet opened the video window. */
  private boolean neverOpened = true;

  /** The handle (if any) of the current camera. */
  private String currentCameraHandle = null;

  /** The name (if any) of the current camera. */
  private String currentCameraName = null;

  /** If true, then disconnect on close. */
  private boolean disconnectOnClose = false;

  /** The maximum frame rate used when capturing video. */
  private int maximumFrameRate = 10;

  /**
   * The encoding mode to use for encoding video.
   */
  private int encodingMode = 1;

  /**
   * Adds a filmer so that their video will be displayed in a view.
   *
   * @param   filmerAddr   the filmer's client address
   * @param   filmerIdx    the filmer's index in the filmersInf array
   */
  private void addFilmer(final short filmerAddr, final int filmerIdx)
    {
    if (filmerAddr == -32767)
      throw new IllegalArgumentException("filmerAddr = NULL_ADDRESS");
    if ((filmerIdx < 0) || (filmerIdx >= filmersInf.length))
      throw new IllegalArgumentException("filmerIdx = " + filmerIdx);

    int viewIdx, oldFilmerIdx;
    ClientInfo ci;
    boolean layoutChanged;

    // An address may hold only one filmer slot, and a slot only one address. Either clash is
    // removed first without restoring an avatar.
    oldFilmerIdx = getFilmerIndex(filmerAddr);
    if (oldFilmerIdx >= 0)
      {
      ci = clients.get(filmerAddr);
      LogSupport.message(this, "addFilmer", "Duplicate filmerAddr: " +
        (ci == null ? "Unknown" : ci.getDisplayName()));
      removeFilmer(filmerAddr, false);
      }
    if (filmersInf[filmerIdx].filmerAddr != -32767)
      {
      ci = clients.get(filmerAddr);
      LogSupport.message(this, "addFilmer", "Duplicate filmerIdx: " +
        (ci == null ? "Unknown" : ci.getDisplayName()));
      removeFilmer(filmersInf[filmerIdx].filmerAddr, false);
      }

    filmersInf[filmerIdx].filmerAddr = filmerAddr;
    filmersInf[filmerIdx].seqNum = 0;

    // Assign a view..
    viewIdx = getViewIndex(filmerAddr);
    if (viewIdx < 0)
      {
      // An address of -32767 marks a free view. A filmer with no view takes the first free one,
      // and when none is free an exception is thrown.
      viewIdx = getViewIndex((short) -32767);
      if (viewIdx >= 0)
        {
        viewsInf[viewIdx].filmerAddr = filmerAddr;
        viewsInf[viewIdx].viewPane.setFrameText(null);
        updateProfileData(viewIdx);
        viewsInf[viewIdx].viewPane.setDisplayIndex(viewIdx);
        }
      else
        {
        ci = clients.get(filmerAddr);
        throw new RuntimeException("Cannot assign a view to the filmer: " +
          (ci == null ? "Unknown" : ci.getDisplayName()));
        }
      }
    viewsInf[viewIdx].viewPane.setDisplayMode(VideoDisplayPanel.DisplayMode.FILMING);
    updateTooltips(viewIdx);

    // View 0 is the main view. Taking it ends the local preview reservation, and the main filmer
    // is announced with command 21 when following the moderator, else 20.
    if (viewIdx == 0)  // main display
      {
      reservingMainView = false;

      final byte cmd = (followModeratorSelected ? (byte) 21 : (byte) 20);
      fireChannelData(cmd, mainView.filmerAddr);
      }
    // Only views beyond the main one change the window layout.
    layoutChanged = (viewIdx > 0);

    if (layoutChanged)
      layoutWindow();

    updateFilmerDesc();

    // The active view count, plus one for a reserved main view, is reported only until the first
    // view becomes active. Here neverOpened is never set back to true.
    if (neverOpened)
      {
      neverOpened = ((reservingMainView ? 1 + countActiveViews() :
        countActiveViews()) == 0);
      module.setActiveViewCount(reservingMainView ? 1 +
        countActiveViews() : countActiveViews());
      }
    }

  /**
   * Adds a speaker so that their avatar will be displayed in a view.
   *
   * @param   speakerAddr   the client address of the new speaker
   */
  private void addSpeaker(final short speakerAddr)
    {
    if (speakerAddr == -32767)
      throw new IllegalArgumentException("speakerAddr = NULL_ADDRESS");

    int viewIdx;
    ClientInfo ci;
    boolean layoutChanged;

    viewIdx = getViewIndex(speakerAddr);
    // While the main view is reserved, a match at view 0 is the local preview, so the speaker is
    // looked for from view 1 on.
    if (reservingMainView && (viewIdx == 0))
      {
      viewIdx = -1;
      // The main view is reserved, so look for the speaker in the other views.
      for (int i=1; i<viewsInf.length; i++)
        if (viewsInf[i].filmerAddr == speakerAddr)
          viewIdx = i;
      }
    // Assign a view..
    if (viewIdx < 0)
      {
      viewIdx = getViewIndex((short) -32767);
      if (viewIdx >= 0)
        {
        viewsInf[viewIdx].filmerAddr = speakerAddr;
        viewsInf[viewIdx].viewPane.setFrameText(null);
        updateProfileData(viewIdx);
        viewsInf[viewIdx].viewPane.setDisplayIndex(viewIdx);
        viewsInf[viewIdx].viewPane.setDisplayMode(VideoDisplayPanel.DisplayMode.AVATAR);
        updateTooltips(viewIdx);
        }
      else
        {
        ci = clients.get(speakerAddr);
        throw new RuntimeException("Cannot assign a view to the filmer: " +
          (ci == null ? "Unknown" : ci.getDisplayName()));
        }

      if (viewIdx == 0)  // main display
        {
        reservingMainView = false;

        final byte cmd = (followModeratorSelected ? (byte) 21 : (byte) 20);
        fireChannelData(cmd, mainView.filmerAddr);
        }
      layoutChanged = (viewIdx > 0);

      if (layoutChanged)
        layoutWindow();

      updateFilmerDesc();
      }
    }

  /**
   * Removes a filmer from the viewer.
   *
   * @param   filmerAddr   the filmer's client address
   * @param   restoreProfilePicture  tells whether or not to reassign avatar to this view
   */
  private void removeFilmer(final short filmerAddr,
    final boolean restoreProfilePicture)
    {
    if (filmerAddr == -32767)
      throw new IllegalArgumentException("filmerAddr = NULL_ADDRESS");

    boolean layoutChanged = false;
    int filmerIdx, viewIdx;

    filmerIdx = getFilmerIndex(filmerAddr);
    if (filmerIdx < 0)
      {
      ClientInfo ci = clients.get(filmerAddr);
      LogSupport.message(this, "removeFilmer", "Filmer not found in " +
        "filmersInf: " + (ci == null ? "Unknown" : ci.getDisplayName()));
      }
    else
      filmersInf[filmerIdx].reset();

    viewIdx = getViewIndex(filmerAddr);
    if (viewIdx < 0)
      {
      ClientInfo ci = clients.get(filmerAddr);
      LogSupport.message(this, "removeFilmer", "Filmer not found in " +
        "viewsInf: " + (ci == null ? "Unknown" : ci.getDisplayName()));
      }
    else if ((restoreProfilePicture && (filmerAddr == lastSpeaker)) ||
      (countActiveViews() == 1))
      {
      // If this is the last active filmer... just show the avatar of the last speaker that filmed.
      lastSpeaker = filmerAddr;

      viewsInf[viewIdx].viewPane.setDisplayMode(VideoDisplayPanel.DisplayMode.AVATAR);
      }
    else
      {
      // This is computed before the views shift, because the count drops afterwards.
      layoutChanged = (countActiveViews() > 1);

      // Later views shift left by one and the last is cleared, so active views stay packed from
      // index 0.
      for (int i=viewIdx; i<viewsInf.length; i++)
        {
        ViewInf viewInf = viewsInf[i];

        if ((i + 1) < viewsInf.length)
          {
          // Copy next viewInf to current position and update tooltips...
          copyViewInf(viewInf, viewsInf[i + 1], i);
          updateTooltips(i);
          }
        else
          {
          clearViewInf(viewInf);
          clearTooltips(i);
          }
        viewInf.clearViewPane();
        }
      // If the main view now holds someone else, it is announced again.
      if ((viewIdx == 0) &&
        (mainView.filmerAddr != -32767))
        {
        final byte cmd = (followModeratorSelected ? (byte) 21 : (byte) 20);
        fireChannelData(cmd, mainView.filmerAddr);
        }
      }

    if (layoutChanged)
      layoutWindow();

    updateFilmerDesc();

    if (neverOpened)
      {
      neverOpened = ((reservingMainView ? 1 + countActiveViews() :
        countActiveViews()) == 0);
      module.setActiveViewCount(reservingMainView ? 1 + countActiveViews() :
        countActiveViews());
      }
    }

  /**
   * Removes a speaker from the viewer.
   *
   * @param   speakerAddr   the speaker's client address
   */
  private void removeSpeaker(short speakerAddr)
    {
    if (speakerAddr == -32767)
      throw new IllegalArgumentException("filmerAddr = NULL_ADDRESS");

    boolean layoutChanged, isFilmer, isPreviewer;
    int i, viewIdx;

    viewIdx = getViewIndex(speakerAddr);
    // While reserving, the last match from view 1 on is used.
    if (reservingMainView)
      for (i=1; i<viewsInf.length; i++)
        if (viewsInf[i].filmerAddr == speakerAddr)
          viewIdx = i;
    if (viewIdx >= 0)
      {
      isFilmer = (getFilmerIndex(speakerAddr) >= 0);
      isPreviewer = ((viewIdx == 0) && reservingMainView);
      // Filmer views are removed through removeFilmer and the preview through reserveMainView, so
      // they are left alone here.
      if (!(isFilmer || isPreviewer))   // ignore filmers & previewers
        {
        layoutChanged = (countActiveViews() > 1);

        for (i=viewIdx; i<viewsInf.length; i++)
          {
          ViewInf viewInf = viewsInf[i];

          if ((i + 1) < viewsInf.length)
            {
            // Copy next viewInf to current position and update tooltips...
            copyViewInf(viewInf, viewsInf[i + 1], i);
            updateTooltips(i);
            }
          else
            {
            clearViewInf(viewInf);
            clearTooltips(i);
            }
          viewInf.clearViewPane();
          }
        if ((viewIdx == 0) &&
          (mainView.filmerAddr != -32767))
          {
          final byte cmd = (followModeratorSelected ? (byte) 21 : (byte) 20);
          fireChannelData(cmd, mainView.filmerAddr);
          }

        if (layoutChanged)
          layoutWindow();

        updateFilmerDesc();
        }
      }
    }

  /**
   * Connects and opens the camera and starts the frame reader thread.
   */
  private void requestCamera()
    {
    stateMessage("requesting camera");

    if (!cameraIsConnected)
      {
      if (selectCameraPrivate(dialogParentProvider.getDialogParent(), true))
        {
        try
          {
          videoSupport.connect(currentCameraHandle);
          // The flag is set only after connect returns, so the open step below is tried only on a
          // connected camera.
          cameraIsConnected = true;
          }
        catch (final Throwable t)
          {
          // The error dialog runs on the Swing thread. Transmit hotkey presses are ignored while
          // it is showing.
          SwingRunnerSupport.invokeLater(new Runnable()
            {
            public void run()
              {
              ignoreTransmitHotkey = true;
              ModalDialog.showMessageDialog(dialogParentProvider.getDialogParent(),
                i18n.getString(StringsProperties.VIDEOBEAN_CANNOTCONNECTMSG,
                  new Object[] {currentCameraName, t.toString()}),
                i18n.getString(StringsProperties.VIDEOBEAN_VIDEOERRORTITLE),
                0);
              ignoreTransmitHotkey = false;
              }
            });
          }
        }
      }
    // Open must not be called until after connect has succeeded.
    if (cameraIsConnected && !cameraIsOpen)
      {
      try
        {
        // The frame rate is read from the preferences again on every open.
        maximumFrameRate = getPreferredMaximumFrameRate(prefix, preferences);

        videoSupport.open(captureWidth, captureHeight,
          (encodingMode == 1 ? maximumFrameRate : 15));
        cameraIsOpen = true;
        }
      catch (final Throwable t)
        {
        SwingRunnerSupport.invokeLater(new Runnable()
          {
          public void run()
            {
            ignoreTransmitHotkey = true;
            ModalDialog.showMessageDialog(dialogParentProvider.getDialogParent(),
              i18n.getString(StringsProperties.VIDEOBEAN_CANNOTCONNECTMSG,
                 new Object[] {currentCameraName, t.toString()}),
              i18n.getString(StringsProperties.VIDEOBEAN_VIDEOERRORTITLE),
              0);
            ignoreTransmitHotkey = false;

            // After a failed open the camera is disconnected again, so a later request goes
            // through connect once more.
            if (cameraIsConnected)
              try
                {
                videoSupport.disconnect();
                cameraIsConnected = false;
                }
              catch (final Throwable t1)
                {
                LogSupport.exception(this, "requestCamera", t1, false);
                }
            }
          });
        }
      }
    if (cameraIsOpen)
      {
      // Start the frame reader thread...
      readerThread = new WorkerThread(new Runnable()
        {
        public void run()
          {
          int[] pixels = new int[0];
          long earliestReadTime = 0;
          int minMillisPerFrame;

          // Discard any pending output...
          encodingOutLen = 0;
          updateState(16, null);

          while (!readerThread.isInterrupted())
            {
            // Prepare for equalizing the framerate..
            minMillisPerFrame = Integer.MAX_VALUE;
            if (maximumFrameRate > 0)
              minMillisPerFrame = (1000 / (encodingMode == 1 ? maximumFrameRate : 15));

            final long now = Platform.currentTimeMillis();
            if (now < earliestReadTime)
              {
              try
                {
                Thread.sleep(earliestReadTime - now);
                // After sleeping, the next target moves on from the previous target rather than
                // from now, so the pacing does not drift.
                earliestReadTime += minMillisPerFrame;
                }
              catch (final InterruptedException ie)
                {
                break;
                }
              }
            else
              earliestReadTime = now + minMillisPerFrame;

            long lastFrameGetTime;
            synchronized (stateLock)
              {
              // Read the next frame from the VideoDevice
              // and reflect it back to the viewers.
              try
                {
                final int pixelCnt = captureWidth * captureHeight;
                // The pixel buffer only grows and is reused for every frame. It is resized when
                // the capture size exceeds its length.
                if (pixels.length < pixelCnt)
                  pixels = new int[pixelCnt];

                videoSupport.read(pixels);
                lastFrameGetTime = Platform.currentTimeMillis();
                }
              catch (final IllegalStateException x)
                {
                // An IllegalStateException from read marks the camera as not open, so the cleanup
                // below skips close. Any other error leaves cameraIsOpen set, so close still runs.
                if (VideoDebug.GENERAL.show())
                  LogSupport.message(this, "run", Debug.getStackTrace(x));
                cameraIsOpen = false;
                break;
                }
              catch (final Throwable t)
                {
                if (VideoDebug.GENERAL.show())
                  LogSupport.message(this, "run", Debug.getStackTrace(t));
                SwingRunnerSupport.invokeLater(new Runnable()
                  {
                  public void run()
                    {
                    ModalDialog.showMessageDialogAsync(-1,
                      dialogParentProvider.getDialogParent(),
                      i18n.getString(StringsProperties.VIDEOBEAN_CANNOTREADMSG, new Object[] {t.toString()}),
                      i18n.getString(StringsProperties.VIDEOBEAN_VIDEOERRORTITLE),
                      0);
                    }
                  });
                break;
                }

              try
                {
                updateState(18, pixels);
                }
              catch (final Throwable t)
                {
                LogSupport.exception(this, "run", t, true);
                break;
                }
              }

            // Check for encoding not necessary as there will be
            // no encoding data if encoder isn't being used...
            final int filmerIdx = getFilmerIndex(myAddr);
            // Output is sent only while this client holds a filmer slot. Otherwise it stays
            // buffered.
            if ((encodingOutLen > 0) && (filmerIdx >= 0))
              {
              FilmerInf filmerInf = filmersInf[filmerIdx];
              if (filmerInf.encodingMode == 1)
                {
                // Equalize network usage by limiting the send rate to about 71% of our xmit bandwidth.
                final int maxBytesPerSec = (int )((0.7097791798107256 * getClient().getMaxXmitSpeed()) / 8.0 + 0.5);
                // Sends are paced to about 71% of the transmit speed, which is divided by 8 as
                // bits per second. For example, a speed of 64000 gives (0.70978 * 64000) / 8 +
                // 0.5, or 5678 bytes per second, so a 2839-byte frame pushes the next read to 500
                // ms after the frame was captured.
                final long sendDoneTime = lastFrameGetTime + (1000l * encodingOutLen / maxBytesPerSec);

                // The read time only moves later here, so a frame-rate delay that is already
                // longer is kept.
                if (earliestReadTime < sendDoneTime)
                  earliestReadTime = sendDoneTime;
                }

              boolean isKeyframe = false;
              // A failed send ends the reader loop and leads to the close and cleanup below.
              if (!fireChannelData(encodingOutBuf, encodingOutLen, filmerInf.encodingMode, isKeyframe))
                break;

              // Done with the buffered packet..
              encodingOutLen = 0;
              }

            // Give other threads a chance to run.
            Thread.yield();
            }

          // Perform necessary cleanup...
          if (cameraIsOpen)
            {
            try
              {
              videoSupport.close();
              cameraIsOpen = false;

              if (disconnectOnClose())
                {
                videoSupport.disconnect();
                cameraIsConnected = false;
                }
              }
            catch (final Throwable t)
              {
              LogSupport.exception(this, "run", t, false);
              }
            }
          // Every exit from the loop ends with state event 17, the same event used when no camera
          // could be opened.
          updateState(17, null);
          }
        }, "VideoFrameReader");
      // As a daemon, the reader thread does not keep the JVM alive.
      readerThread.setDaemon(true);
      readerThread.start();
      }
    else  // no video device?  Whatever the case, reset state machine.
      updateState(17, null);
    }

  /**
   * Requests the floor, honoring the floor request debug options.
   */
  private void requestFloor()
    {
    if (VideoDebug.SUPPRESS_FLOOR_REQUEST.isEnabled())
      {
      startWatchdog(watchdogPeriod);
      stateMessage("Suppressing VideoProtocol.FLOOR_REQUEST");
      }
    else if (VideoDebug.DENY_FLOOR_REQUEST.isEnabled())
      {
      startWatchdog(watchdogPeriod);
      // The faked denial arrives at half the watchdog period, 2500 ms by default, before the
      // watchdog expires.
      new LightweightTimer(new Runnable()
        {
        public void run()
          {
          stateMessage("Faking floor request denial");
          updateState(7, null);
          }
        }).scheduleIn(watchdogPeriod / 2);
      }
    else if (VideoDebug.STALL_FLOOR_REQUEST.isEnabled())
      {
      startWatchdog(watchdogPeriod);
      }
    else if (VideoDebug.DELAY_FLOOR_REQUEST.isEnabled())
      {
      // The watchdog runs for twice the period, so it does not expire before the delayed request
      // fires at one period. With the defaults, the request goes out at 5000 ms and the watchdog
      // runs to 10000 ms.
      startWatchdog(2 * watchdogPeriod);
      new LightweightTimer(new Runnable()
        {
        public void run()
          {
          stateMessage("Firing VideoProtocol.FLOOR_REQUEST");
          fireChannelData((byte) 1);
          }
        }).scheduleIn(watchdogPeriod);
      }
    else  // normal timing
      {
      startWatchdog(watchdogPeriod);
      stateMessage("Firing VideoProtocol.FLOOR_REQUEST");
      fireChannelData((byte) 1);
      }
    }

  /**
   * Reserves or releases the main view for the local preview.
   *
   * @param   reserve    if true, then *this* client will reserve the main view
   */
  private void reserveMainView(boolean reserve)
    {
    int viewIdx, i;
    boolean layoutChanged = false;

    Debug.lockEnter(this, "reserveMainView", "stateLock", stateLock);
    synchronized (stateLock)
      {
      // A repeated request for the current reservation state returns early. lockLeave must still
      // be called on this path to pair with lockEnter.
      if (reserve == reservingMainView)
        {
        Debug.lockLeave(this, "reserveMainView", "stateLock", stateLock);
        return;
        }
      if (reserve)
        {
        // The preview takes the first free view and shows no frame text, name or avatar before the
        // active views are rotated.
        viewIdx = getViewIndex((short) -32767);
        viewsInf[viewIdx].filmerAddr = myAddr;
        viewsInf[viewIdx].viewPane.setFrameText(null);
        viewsInf[viewIdx].viewPane.setNameText(null);
        viewsInf[viewIdx].viewPane.setAvatarPicture(null);
        viewsInf[viewIdx].viewPane.setDisplayIndex(viewIdx);
        viewsInf[viewIdx].viewPane.setDisplayMode(VideoDisplayPanel.DisplayMode.PREVIEWING);
        viewsInf[viewIdx].viewPane.setDisplayName(true);

        layoutChanged = rotateActiveViews('R', false);
        }
      else if (mainView.filmerAddr == myAddr)
        {
        layoutChanged = rotateActiveViews('L', false);
        viewIdx = (countActiveViews() - 1);
        // After rotating left, the preview is expected in the last active view. If it is not
        // there, any view still in PREVIEWING mode is cleared.
        if (viewsInf[viewIdx].filmerAddr == myAddr)
          clearViewInf(viewsInf[viewIdx]);
        else
          {
          for (i=0; i<viewsInf.length; i++)
            if (viewsInf[i].viewPane.getDisplayMode() == VideoDisplayPanel.DisplayMode.PREVIEWING)
              clearViewInf(viewsInf[i]);
          }
        }

      reservingMainView = reserve;
      if (neverOpened)
        {
        neverOpened = ((reservingMainView ? 1 + countActiveViews() :
          countActiveViews()) == 0);
        module.setActiveViewCount(reservingMainView ? 1 +
          countActiveViews() : countActiveViews());
        }
      }
    Debug.lockLeave(this, "reserveMainView", "stateLock", stateLock);

    // The layout is redone after stateLock is released.
    if (layoutChanged)
      layoutWindow();
    }

}
