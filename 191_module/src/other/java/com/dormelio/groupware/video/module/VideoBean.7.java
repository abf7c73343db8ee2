/*
 * Keeps the local client's video state as a numeric state machine guarded by stateLock, and turns
 * start, preview and stop commands into state changes that run later on the Swing thread through
 * SwingRunnerSupport.invokeLater. Quality changes update the per-filmer video frames. When the
 * capture resolution changes while the camera is open in encoding mode 1, the camera is closed and
 * reopened on a serializer thread while stateLock is held. The moderator dialogs for encoding mode
 * and maximum filmers publish their results through clients.setProperty. The window-control and
 * filmer-description helpers must run on the Swing thread, and the description feeds the static
 * content-capture title.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.VideoFrame;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.AccessibleTextSlider;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.component.MultilineLabel;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.SerializerThread;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

/**
 * Manages the state of video.
 */
@Singleton public class VideoBean extends ApplicationBean_Video
      implements ChannelDataListener, ChannelListener, ImageAcceptAccessibleListener, PropertyChangeListener, ReceiveListener
{
   /**
    * Volatile because the serializer thread writes these camera flags and the Swing-thread error
    * handler in setVideoQuality reads them.
    */
   private volatile boolean cameraIsConnected = false;
   private volatile boolean cameraIsOpen = false;
   /**
    * The capture width, height and resolution index are written together under stateLock, and the
    * width and height always come from VideoFrame for the current captureRes.
    */
   private volatile int captureHeight;
   private volatile int captureWidth;
   private volatile int captureRes;
   /**
    * Set true only while the camera error dialog is showing, so toggleTransmit ignores the hotkey
    * during that modal wait.
    */
   private volatile boolean ignoreTransmitHotkey = false;
   /**
    * Starts at 1 and only advances when state debugging is on, so logged message numbers have no
    * gaps.
    */
   private volatile int msgNumber = 1;
   /**
    * When set, cmdVideoWindowControl counts one extra active view when it shrinks the view count.
    */
   private volatile boolean reservingMainView = false;
   /**
    * Nine slots; setVideoQuality and updateFilmerDesc dereference every element without a null
    * check, so all slots must be filled before either runs.
    */
   private FilmerInf[] filmersInf = new FilmerInf[9];
   /**
    * Both frame counters are reset to zero on every accepted quality change.
    */
   private int frameInCnt = 0;
   private int frameOutCnt = 0;
   private VideoModule module = null;
   /**
    * The same value marks an empty filmer slot, which updateFilmerDesc skips.
    */
   private short myAddr = -32767;
   /**
    * Cleared while an asynchronous camera reopen is pending; the module is told only when the flag
    * actually flips.
    */
   private boolean qualityEnabled = true;
   /**
    * Runs camera close, reconnect and reopen off the calling thread, one task at a time.
    */
   private SerializerThread serialThread = new SerializerThread("Video Access Thread");
   // the current state of video, i.e. filming, floor, preview, etc.

   private int state = 4;
   private Object stateLock = new Object();  // lock for state transitions
   private boolean transmitEnabled = true;
   private boolean transmitSelected = false;

   /**
    * Because -1 is outside 0..5, the first valid setVideoQuality call never takes the same-quality
    * early return.
    */
   private int videoQuality = -1;      // -1 indicates 'undefined' quality
   private VideoSupport videoSupport = null;
   /**
    * Must be assigned before startWatchdog is called, which dereferences it directly.
    */
   private LightweightTimer watchdogTimer = null;
   /**
    * True until the first window open sets one active view; it becomes true again when a close
    * leaves zero views, including a reserved main view.
    */
   private boolean neverOpened = true;
   private String currentCameraHandle = null;
   private String currentCameraName = null;
   private boolean disconnectOnClose = false;
   /**
    * maxFilmers starts at 1, and maxFilmersLimit sets the upper end of the slider in
    * showMaxFilmersDialog.
    */
   private int maxFilmers = 1;
   private int maxFilmersLimit = 6;

   /**
    * Default frame rate; it is refreshed from preferences just before the camera is reopened.
    */
   private int maximumFrameRate = 10;

   private String prefix;

   /**
    * Mode 1 matches the "Classic Video" choice and is the only mode in which a resolution change
    * reopens the camera.
    */
   private int encodingMode = 1;
   
   private final I18n i18n = I18n.create(this);

   /**
    * Static and shared by all instances; updateFilmerDesc leaves the title alone while it is null.
    */
   private static ContentCapture contentCapture;

   private Preferences preferences;

   private DialogParentProvider dialogParentProvider;

   /**
    * Changes the quality of video for this client only.
    *
    * @param q new quality of video (0 <= q <= 5)
    */
   private void setVideoQuality(final int q)
   {
      // Values outside 0..5 are only logged, and no field changes.
      if (q >= 0 && q < 6)
      {
         // Returning here skips the module notification and the counter reset.
         if (q == videoQuality)
         {
            return;
         }

         videoQuality = q;

         if (module != null)
         {
            module.setMaximumQuality(maximumQualityIndexToString(q));
         }

         frameInCnt = frameOutCnt = 0;
         // Qualities 0-3 map to resolution 1 and 4-5 map to resolution 2. For example, going from
         // 2 to 3 keeps resolution 1, so only the frames are updated; going from 3 to 4 switches
         // to resolution 2.
         final int newCaptureRes = (q < 4) ? 1 : 2;

         if (newCaptureRes == captureRes)
         {
            // Same resolution: the camera stays as it is and each frame just takes the new
            // quality.
            for (int i = 0; i < filmersInf.length; i++)
            {
               filmersInf[i].videoFrame.setQuality(q);
            }
         }
         else // ...then new capture resolution
         {
            // A reopen is needed only when the camera is open in mode 1; otherwise the new
            // resolution is only recorded below.
            if (cameraIsOpen && encodingMode == 1)
            {
               // First disable options for other clients during setup.
               boolean oldQualityEnabled = qualityEnabled;

               // Disabled before the task is queued, so other clients cannot change quality while
               // the reopen is pending.
               qualityEnabled = false;

               if (qualityEnabled != oldQualityEnabled)
               {
                  module.setMaximumQualityEnabled(qualityEnabled);
               }

               // Holding stateLock for the whole reopen makes the state commands wait until the
               // camera is usable again.
               serialThread.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     Debug.lockEnter(this, "setVideoQuality", "stateLock", stateLock);
                     synchronized (stateLock)
                     {
                        try
                        {
                           // Close and (maybe) reconnect the video driver.

                           videoSupport.close();
                           // Each flag is updated right after its step, so the error handler sees
                           // exactly how far the sequence got before a failure.
                           cameraIsOpen = false;

                           // The camera is reconnected with the same handle only when
                           // disconnectOnClose() asks for it.
                           if (disconnectOnClose())
                           {
                              videoSupport.disconnect();
                              cameraIsConnected = false;
                              videoSupport.connect(currentCameraHandle);
                              cameraIsConnected = true;
                           }

                           // Pick up potentially new maximum frame rate
                           // before issuing the open call.

                           maximumFrameRate = getPreferredMaximumFrameRate(prefix, preferences);

                           // Open the (possibly reconnected) camera.

                           captureRes = newCaptureRes;
                           captureWidth = VideoFrame.getWidth(captureRes);
                           captureHeight = VideoFrame.getHeight(captureRes);

                           // Opens at the new resolution's dimensions with the refreshed frame
                           // rate.
                           videoSupport.open(captureWidth, captureHeight, maximumFrameRate);
                           cameraIsOpen = true;
                        }
                        catch (final Throwable t)
                        {
                           // Any failure moves the state to 17 and reports the camera name and
                           // exception text on the Swing thread.
                           updateState(17, null);
                           SwingRunnerSupport.invokeLater(new Runnable()
                           {
                              public void run()
                              {
                                 // Blocks the transmit hotkey while the modal error dialog is up.
                                 ignoreTransmitHotkey = true;
                                 ModalDialog.showMessageDialog(
                                       dialogParentProvider.getDialogParent(),
                                       i18n.getString(StringsProperties.VIDEOBEAN_CANNOTCONNECTMSG,
                                                      new Object[] {currentCameraName, t.toString()}),
                                       i18n.getString(
                                             StringsProperties.VIDEOBEAN_VIDEOERRORTITLE),
                                       JOptionPane.ERROR_MESSAGE);
                                 ignoreTransmitHotkey = false;

                                 // Disconnects the camera if it is still connected; a failure here
                                 // is only logged.
                                 if (cameraIsConnected)
                                 {
                                    try
                                    {
                                       videoSupport.disconnect();
                                       cameraIsConnected = false;
                                    }
                                    catch (Throwable tc)
                                    {
                                       LogSupport.exception(this, "run", tc, false);
                                    }
                                 }
                              }
                           });
                        }

                        // Frames take the new quality whether or not the reopen succeeded.
                        for (int i = 0; i < filmersInf.length; i++)
                        {
                           filmersInf[i].videoFrame.setQuality(q);
                        }

                        // Now re-enable the options for other clients.

                        boolean oldQualityEnabled = qualityEnabled;

                        // Re-enables the quality option for other clients, telling the module only
                        // if the flag changed.
                        qualityEnabled = true;

                        if (qualityEnabled != oldQualityEnabled)
                        {
                           module.setMaximumQualityEnabled(qualityEnabled);
                        }
                     }

                     // Pairs with lockEnter outside the synchronized block, so the debug trace
                     // brackets the whole locked section.
                     Debug.lockLeave(this, "setVideoQuality", "stateLock", stateLock);
                  }
               });

               // The capture settings and frame qualities are updated asynchronously.

               return;
            }

            // With no reopen, the resolution is still set under stateLock so a concurrent reopen
            // cannot interleave with it.
            synchronized (stateLock)
            {
               captureRes = newCaptureRes;
               captureWidth = VideoFrame.getWidth(captureRes);
               captureHeight = VideoFrame.getHeight(captureRes);
            }

            for (int i = 0; i < filmersInf.length; i++)
            {
               filmersInf[i].videoFrame.setQuality(q);
            }
         }
      }
      else
      {
         LogSupport.exception(this, "setVideoQuality",
                              new IllegalArgumentException("Invalid quality: " + q), true);
      }
   }

   // ---------------
   // Camera Settings
   // ---------------

   public void showEncodingModeDialog()
   {
      final MultilineLabel blurb = new MultilineLabel(
            "Warning:  The ability of a moderator to set the encoding\n"
            + "mode is temporary.  Eventually the server will set it\n"
            + "when launching a room, and it will be immutable for the\n"
            + "life of the room.\n");
      // The buttons map to modes 1, 3, 4 and 5, and the one matching the current mode is
      // preselected.
      final JRadioButton classicBtn = new JRadioButton("Classic Video", encodingMode == 1);
      final JRadioButton hqSmallBtn = new JRadioButton("High-quality small video", encodingMode == 3);
      final JRadioButton hqMediumBtn = new JRadioButton("High-quality medium video", encodingMode == 4);
      final JRadioButton hqLargeBtn = new JRadioButton("High-quality large video", encodingMode == 5);
      final ButtonGroup buttonGrp = new ButtonGroup();
      buttonGrp.add(classicBtn);
      buttonGrp.add(hqSmallBtn);
      buttonGrp.add(hqMediumBtn);
      buttonGrp.add(hqLargeBtn);

      final Box buttonBox = Box.createVerticalBox();
      buttonBox.add(classicBtn);
      buttonBox.add(hqSmallBtn);
      buttonBox.add(hqMediumBtn);
      buttonBox.add(hqLargeBtn);

      Component parent = getAppFrame();
      final String title = "Encoding Mode";
      final JPanel content = new JPanel(new BorderLayout(0, 6));

      content.add(blurb, BorderLayout.NORTH);
      content.add(buttonBox, BorderLayout.CENTER);

      final EasyDialog d = new EasyDialog(parent, title);
      d.setContent(content);
      d.addActionButton(d.makeButton(1), true);
      d.addCancelButton(d.makeButton(0));
      d.setInitialFocus(buttonBox);
      d.show();

      // Cancelling leaves the mode unchanged; on OK any selection that is not a high-quality
      // button falls back to mode 1.
      if (!d.wasCanceled())
      {
         int newMode;
         if (hqSmallBtn.isSelected())
         {
            newMode = 3;
         }
         else if (hqMediumBtn.isSelected())
         {
            newMode = 4;
         }
         else if (hqLargeBtn.isSelected())
         {
            newMode = 5;
         }
         else
         {
            newMode = 1;
         }

         // Published to the other clients as "encodingMode" only when the mode really changes.
         if (encodingMode != newMode)
         {
            encodingMode = newMode;
            clients.setProperty("encodingMode", new Integer(newMode));
         }
      }
   }

   public void showMaxFilmersDialog()
   {

      final MultilineLabel blurb = new MultilineLabel(
            i18n.getString(StringsProperties.VIDEOBEAN_MAXFILMERSMSG));

      // The slider runs from 1 to maxFilmersLimit and starts at the current maximum.
      final JSlider slider = new AccessibleTextSlider(1, maxFilmersLimit, maxFilmers);
      // Keeps about eight or fewer major ticks. With the limit of 6, (6-1)/8+1 = 1, so every value
      // gets a label; a limit of 17 would give 16/8+1 = 3.
      slider.setMajorTickSpacing((maxFilmersLimit - 1) / 8 + 1);
      slider.setMinorTickSpacing(1);
      slider.setPaintLabels(true);
      slider.setPaintTicks(true);
      slider.setPaintTrack(true);
      // Snapping to the unit minor ticks keeps the chosen value a whole number.
      slider.setSnapToTicks(true);
      slider.getAccessibleContext().setAccessibleDescription(
            i18n.getString(StringsProperties.VIDEOBEAN_MAXCAMERA_ACCESSIBLE_DESC));

      Component parent = getAppFrame();
      final String title = i18n.getString(StringsProperties.VIDEOBEAN_MAXFILMERSTITLE);

      final JPanel content = new JPanel(new BorderLayout(0, 6));
      content.add(blurb, BorderLayout.NORTH);
      content.add(slider, BorderLayout.CENTER);

      final EasyDialog d = new EasyDialog(parent, title);
      d.setContent(content);
      d.addActionButton(d.makeButton(1), true);
      d.addCancelButton(d.makeButton(0));
      d.setInitialFocus(slider);
      d.show();

      if (!d.wasCanceled())
      {
         int newMaxFilmers = slider.getValue();

         // Published as "videoMaxTalkers" only when the value changed.
         if (maxFilmers != newMaxFilmers)
         {
            maxFilmers = newMaxFilmers;
            clients.setProperty("videoMaxTalkers", new Integer(maxFilmers));
         }
      }
   }

   public boolean startTransmitVideoCmd()
   {
      // Returns whether the current state accepted the command; any queued work runs later on the
      // Swing thread.
      synchronized (stateLock)
      {
         switch (state)
         {
            // In these states the command is accepted with nothing to do.
            case 1:
            case 5:
            case 6:
            {
               break;
            }

            case 2:
            {
               // State 2 accepts the command unless the floor is full.
               if (floorIsFull())
               {
                  return false;
               }

               break;
            }

            // State 15 checks the floor and, if there is room, falls through to open the window
            // and move to 14.
            case 15:
            {
               if (floorIsFull())
               {
                  return false;
               }
               // Fall through.
            }
            case 3:
            case 11:
            case 14:
            {
               // The window is opened before the state becomes 14, and true is returned before
               // this queued work runs.
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     cmdVideoWindowControl(true); // before transmitting
                     updateState(14, null);
                  }
               });
               return true;
            }

            // In these preview states, transmitting only needs the preview unmuted, once the floor
            // has room.
            case 7:
            case 8:
            {
               if (floorIsFull())
               {
                  return false;
               }
               // Set my preview state inactive.
               setMutedForPreview(false);
               return true;
            }

            // Every other state rejects the command.
            default:
               // can't do anything else
               return false;
         }

         return true;
      }
   }

   public boolean startVideoPreviewCmd()
   {
      synchronized (stateLock)
      {
         switch (state)
         {
            // States 1 and 2 change immediately under the lock, to 7 and 8, and then mute for
            // preview.
            case 1:
            {
               setState(7);
               setMutedForPreview(true);
               return true;
            }

            case 2:
            {
               setState(8);
               setMutedForPreview(true);
               return true;
            }

            // These states open the window and move to 9 later on the Swing thread.
            case 3:
            case 5:
            case 6:
            case 14:
            case 15:
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     cmdVideoWindowControl(true);
                     updateState(9, null);
                  }
               });
               return true;
            }

            // Already in a preview-capable state, so only the mute is applied again.
            case 7:
            case 8:
            case 11:
            {
               setMutedForPreview(true);
               return true;
            }

            default:
               break;
         }
         // can't do anything else
         return false;
      }
   }

   /**
    * Every listed state returns true; only the default returns false. The actual work runs later
    * on the Swing thread.
    */
   public boolean stopVideoCmd()
   {
      synchronized (stateLock)
      {
         switch (state)
         {
            // State 1 moves to 12, releases the camera, then closes the window; state 2 does the
            // same with 13 and the floor.
            case 1:
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     setState(12);
                     releaseCamera();
                     cmdVideoWindowControl(false);
                  }
               });
               return true;
            }

            case 2:
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     setState(13);
                     releaseFloor();
                     cmdVideoWindowControl(false);
                  }
               });
               return true;
            }

            // Only closes the window; cmdVideoWindowControl itself moves 14 to 11 when auto-hide
            // applies.
            case 3:
            case 4:
            case 14:
            case 15:
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     cmdVideoWindowControl(false);
                  }
               });
               return true;
            }

            // States 5 and 6 move to 15 before the window closes.
            case 5:
            case 6:
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     updateState(15, null);
                     cmdVideoWindowControl(false);
                  }
               });
               return true;
            }

            // Preview states step down: 7 moves to 9 and releases the camera, and 8 moves to 10
            // and releases the floor.
            case 7:
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     setState(9);
                     releaseCamera();
                     cmdVideoWindowControl(false);
                  }
               });
               return true;
            }

            case 8:
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     setState(10);
                     releaseFloor();
                     cmdVideoWindowControl(false);
                  }
               });
               return true;
            }

            // These states only close the window.
            case 9:
            case 10:
            case 12:
            case 13:
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     cmdVideoWindowControl(false);
                  }
               });
               return true;
            }

            // State 11 moves to 10 before the window closes.
            case 11:
            {
               SwingRunnerSupport.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     updateState(10, null);
                     cmdVideoWindowControl(false);
                  }
               });
               return true;
            }

            default:
               break;
         }
         // can't do anything else
         return false;
      }
   }

   private void startWatchdog(int delay)
   {
      // A non-positive delay is ignored, and a timer that is already scheduled keeps its earlier
      // deadline.
      if (delay > 0 && !watchdogTimer.isScheduled())
      {
         watchdogTimer.scheduleIn(delay);
         stateMessage("Watchdog timer set at " + delay);
      }
   }

   // ----------------
   // Support Methods
   // ----------------

   private int stateMessage(String msg)
   {
      // Returns 0 when state debugging is off; otherwise it logs, for example, "3: Watchdog timer
      // set at 500" and returns 3.
      int msgNum = 0;

      if (VideoDebug.STATE.show())
      {
         StringBuilder builder = new StringBuilder();

         msgNum = msgNumber++;
         LogSupport.message(builder.append(msgNum).append(": ").append(msg).toString());
      }

      return msgNum;
   }

   // called from the Swing event thread

   private void cmdVideoWindowControl(boolean open)
   {
      // A call from the wrong thread is only logged; the method still goes on.
      if (!SwingUtilities.isEventDispatchThread())
      {
         LogSupport.exception(
               this, "cmdVideoWindowControl",
               new IllegalThreadStateException("Must be called from Swing Thread"), true);
      }

      // Closing acts only when auto-hide is on, countFilmers(true) is zero and countFilmers(false)
      // is at most one.
      if (open)
      {
         // Only the first open after a full close sets the view count to 1; later opens change
         // nothing.
         if (neverOpened)
         {
            neverOpened = false;

            module.setActiveViewCount(1);
         }
      }
      else if (isHideAutomatic()
            && countFilmers(true) == 0
            && countFilmers(false) <= 1)
      {
         if (!neverOpened)
         {
            // For example, with no active views but a reserved main view the count is 1 and
            // neverOpened stays false; with no views and no reservation it becomes true, so the
            // next open sets one view again.
            neverOpened = countActiveViews() + (reservingMainView ? 1 : 0) == 0;

            module.setActiveViewCount(countActiveViews() + (reservingMainView ? 1 : 0));
         }

         // A close while in state 14 moves the state to 11.
         if (state == 14)
         {
            updateState(11, null);
         }
      }
   }

   /**
    * Runs on the Swing thread, flipping transmitSelected and passing it to setTransmitting unless
    * the error dialog is up or transmit is disabled.
    */
   void toggleTransmit()
   {
      SwingRunnerSupport.invokeLater(new Runnable()
      {
         public void run()
         {
            if (!ignoreTransmitHotkey
                  && transmitEnabled)
            {
               transmitSelected = !transmitSelected;
               setTransmitting(transmitSelected);
            }
         }
      });
   }

   private void updateFilmerDesc()
   {
      // When called from another thread, it reposts itself to the Swing thread and returns, so the
      // loop below always runs there.
      if (!SwingUtilities.isEventDispatchThread())
      {
         SwingRunnerSupport.invokeLater(new Runnable()
         {
            public void run()
            {
               updateFilmerDesc();
            }
         });
         return;
      }

      int filmerCnt = 0;
      String firstFilmerName = null;

      for (int i = 0; i < filmersInf.length; i++)
      {
         // Skips empty slots and this client's own slot.
         if (filmersInf[i].filmerAddr == -32767
               || filmersInf[i].filmerAddr == myAddr)
         {
            continue;
         }

         // Skips addresses that clients no longer knows.
         ClientInfo ci = clients.get(filmersInf[i].filmerAddr);
         if (ci == null)
         {
            continue;
         }

         // Only the first remote filmer's name is kept.
         if (filmerCnt < 1)
         {
            firstFilmerName = ci.getDisplayName();
         }

         filmerCnt++;
      }

      final String filmerDesc;
      // Zero filmers gives no description, one gives that filmer's name, and two or more give the
      // localized multiple-filmers text.
      if (filmerCnt < 1)
      {
         filmerDesc = null;
      }
      else if (filmerCnt == 1)
      {
         filmerDesc = firstFilmerName;
      }
      else
      {
         filmerDesc = i18n.getString(StringsProperties.VIDEOBEAN_MULTIPLEFILMERSDESC);
      }

      if (contentCapture != null)
      {
         // The title becomes "Video - " plus the description, or just "Video" when there is none.
         if (filmerDesc != null && filmerDesc.length() > 0)
         {
            contentCapture.setTitle("Video - " + filmerDesc);
         }
         else
         {
            contentCapture.setTitle("Video");
         }
      }
   }
}
