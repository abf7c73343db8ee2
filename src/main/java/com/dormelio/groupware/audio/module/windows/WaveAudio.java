/*
 * Connects the platform-neutral AudioSupport calls to the native wave API in JIWAudio and to a
 * JIWMixer whose controls are read and written by index. openMike and openSpkr open the streams
 * and fall back to other standard rates if the requested one fails. The connect methods switch
 * devices and work out whether gain and volume go through the mixer, through the waveOut volume,
 * or through software scaling of the sample buffers. Swing tree panels let the user pick a device,
 * and devices are stored as bracketed descriptor strings. The connect methods throw while their
 * stream is open, so a caller must close the mike or speaker before changing that device.
 */
package com.dormelio.groupware.audio.module.windows;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.module.AudioEngine;
import com.dormelio.groupware.audio.module.AudioSupport;
import com.dormelio.groupware.audio.module.DeviceSelectionPanel;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.swing.CTree;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.log.LogSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Windows audioDevice support.
 */
public class WaveAudio implements AudioSupport
{
   //String Constants
   private static final String DEFAULT = "";
   /**
    * Descriptor markers: an input device with a source is written "[device]->[source]" and a
    * device alone "[device]". The empty DEFAULT string stands for "no particular device" in
    * descriptors, tree parsing and connect calls.
    */
   private static final String DESC_COMP_PREFIX = "[";
   private static final String DESC_COMP_SUFFIX = "]";
   private static final String DESC_COMP_SEPARATOR = "->";
   /**
    * Evaluates to "]->[", the text between the device and source parts. setInputDevice splits at
    * its first occurrence.
    */
   private static final String DESC_COMP_JOIN = DESC_COMP_SUFFIX + DESC_COMP_SEPARATOR + DESC_COMP_PREFIX;

   // Sample Rates
   private static final int[] TRIAL_RATES =
      {8000, 11025, 16000, 22050, 32000, 44100, 48000};
   
   //Buffer Sizes
   private static final int BUFFER_MILLIS = 20;
   /**
    * Each open call asks for 200 buffers. Each buffer holds BUFFER_MILLIS of audio at the opened
    * rate, rounded up, for example 160 samples at 8000 Hz or 882 at 44100 Hz.
    */
   private static final int WAVEIN_BUFFER_CNT = 200;
   private static final int WAVEOUT_BUFFER_CNT = 200;
   
   /**
    * Natural logs of the software scale range 0.05 to 20. The set methods interpolate linearly
    * between these logs, so percent maps exponentially: 0 gives 0.05, 50 gives exactly 1.0 (the
    * two logs cancel), and 100 gives 20.
    */
   private static final float LOG_MAX_SCALE_FACTOR = (float)Math.log(20.0);
   private static final float LOG_MIN_SCALE_FACTOR = (float)Math.log(0.05);

   // Platform Version
   private static final int VISTA = 6;

   /**
    * Set by the open methods and cleared by the close methods. The connect methods read them to
    * refuse a device switch while a stream is running.
    */
   private volatile boolean mikeOpen = false;
   private volatile boolean spkrOpen = false;
   private I18n             i18n = I18n.create(this);
   /**
    * Canonical name read back from JIWAudio. It is null until a device is connected or the mike is
    * opened, and it becomes "" when openMike cannot learn the name.
    */
   private String           inputDeviceName = null;
   /**
    * Device handles from the last tree population. parseSelection uses them to map a display name
    * back to a handle.
    */
   private String[]         inputDevices = null;
   /**
    * Set only when a recording mixer opens, so it stays null when the mixer fails or no device is
    * found.
    */
   private String           inputSourceName = null;
   /**
    * -1 means setMikeBoost has never been called. Otherwise it holds a mixer value from 0 to
    * 10000, which is reapplied to control 8 whenever a recording mixer opens.
    */
   private int              mikeBoost = -1;
   /**
    * Used by readMike only while simulateMikeGainControl is true. Its start value of 1.0 matches
    * the simulated gain of 50 percent.
    */
   private float            mikeScaleFactor = 1.0f;
   private JIWMixer         mixer = new JIWMixer();
   private String           outputDeviceName = null;
   private String[]         outputDevices = null;
   /**
    * Parent component for the confirm dialogs raised by the mixer listener. It stays null until
    * setOwner is called.
    */
   private Component        owner = null;
   /**
    * When true, gain or volume is applied by scaling samples in readMike or writeSpkr, and the
    * simulated percentages below are what the getters report.
    */
   private boolean          simulateMikeGainControl = false;
   private boolean          simulateSpkrVolControl = false;
   private int              simulatedMikeGain = 50;
   private int              simulatedSpkrVol = 50;
   private float            spkrScaleFactor = 1.0f;
   
   public WaveAudio()
   {
   }

   /**
    * Clears the flag only after the native close returns, so a device switch is allowed again
    * afterwards.
    */
   @Override
   public void closeMike()
   {
      JIWAudio.closeWaveIn();
      mikeOpen = false;
   }

   /**
    * Mirror of closeMike for the output stream.
    */
   @Override
   public void closeSpkr()
   {
      JIWAudio.closeWaveOut();
      spkrOpen = false;
   }

   /**
    * Switches the recording device and source, reopens the recording mixer, and decides whether
    * gain must be simulated. It ends by notifying AudioEngine with 1 in every path except the
    * early return.
    */
   private void connectInputDevice(String devName, String sourceName)
   {
      // A device may not be switched under a running stream. The selection panel catches this
      // exception and shows an error dialog.
      if (mikeOpen)
         throw new IllegalStateException("Mike is open");

      // A blank device forces a blank source too. The early return below happens only when both
      // the device and the source are named and both equal the current pair, so choosing the
      // default always reconnects.
      if ((devName == null) || devName.trim().equals(DEFAULT))
      {
         devName = sourceName = DEFAULT;
      }
      else if (sourceName == null || sourceName.trim().equals(DEFAULT))
      {
         sourceName = DEFAULT;
      }
      else if (inputDeviceName != null && devName.equals(inputDeviceName))
      {
         if (inputSourceName != null && sourceName.equals(inputSourceName))
         {
            return;
         }
      }
      // The old recording mixer is closed before the wave-in name changes, so the mixer is never
      // left bound to the previous device.
      mixer.closeRecordingMixer();
      JIWAudio.setWaveInDevName(devName);
      // Note that we must get the canonical version of the name
      inputDeviceName = JIWAudio.getWaveInDevName();
      // The source is cleared first, so a failed mixer open leaves no stale source name behind.
      inputSourceName = null;
      // No device was found, so gain is neither simulated nor taken from a mixer, and getMikeGain
      // then depends on the closed mixer's readings.
      if (inputDeviceName == null)
      {
         LogSupport.message(this, "connectInputDevice", 
               "No audio input device found.");
         simulateMikeGainControl = false;
      }
      else
      {
         LogSupport.message(this, "connectInputDevice", 
               "Input device name = " + inputDeviceName);
         if (mixer.openRecordingMixer(inputDeviceName, sourceName))
         {
            LogSupport.message(this, "connectInputDevice", 
                  "Recording mixer found.");
            simulateMikeGainControl = false;
            inputSourceName = mixer.getSelectedRecordingLineName();
            LogSupport.message(this, "connectInputDevice", 
                  "Input source name = " + inputSourceName);
            // A fresh recording mixer gets fixed control values: control 0 at full scale 10000 and
            // control 6 at 0. Control 8 is restored only if a boost was stored earlier.
            mixer.setControlValue(0, 10000);
            mixer.setControlValue(6, 0);
            if (mikeBoost >= 0)
               mixer.setControlValue(8, 
                                     mikeBoost);
         }
         else
         {
            // The debug switch turns off the software gain fallback, which leaves the mike without
            // any gain control.
            if (AudioDebug.NO_GAIN_CTRL_SIMULATION.isEnabled())
            {
               LogSupport.message(this, "connectInputDevice", 
                     "No recording mixer found: Disabling gain control.");
               simulateMikeGainControl = false;
            }
            else
            {
               LogSupport.message(this, "connectInputDevice", 
                     "No recording mixer found: Simulating gain control.");
               simulateMikeGainControl = true;
            }
         }
      }
      AudioEngine.controlChanged(1);
   }

   /**
    * Switches the playback device and decides between mixer volume, waveOut volume and software
    * scaling. It ends by notifying AudioEngine with 2 unless the name is unchanged.
    */
   private void connectOutputDevice(String devName)
   {
      // Same precondition as the input side: close the speaker before switching.
      if (spkrOpen)
         throw new IllegalStateException("Spkr is open");

      if ((devName == null) || devName.trim().equals(DEFAULT))
      {
         devName = DEFAULT;
      }
      // Unlike the input side, this check also covers the default. If the current name is already
      // "", a request for the default returns without reconnecting.
      if (outputDeviceName != null && devName.equals(outputDeviceName))
      {
         return;
      }

      // Before version 6, an active screen reader (usingScreenReader returning 1) forces software
      // volume even when a mixer exists. That branch skips the mixer open entirely.
      boolean mustSimulateSpkrVolControl = 
         (Platform.getVersion() < VISTA) && 
         (Platform.usingScreenReader() == 1);
      
      mixer.closePlaybackMixer();
      JIWAudio.setWaveOutDevName(devName);
      // Note that we must get the canonical version of the name
      outputDeviceName = JIWAudio.getWaveOutDevName();
      if (outputDeviceName == null)
      {
         LogSupport.message(this, "connectOutputDevice", 
               "No audio output device found.");
         // With no device, volume is simulated only when the screen-reader rule demands it.
         simulateSpkrVolControl = mustSimulateSpkrVolControl;
      }
      else if (mustSimulateSpkrVolControl)
      {
         simulateSpkrVolControl = true;
         LogSupport.message(this, "connectOutputDevice", 
               "Simulating speaker volume control due to screen reader");
      }
      else if (mixer.openPlaybackMixer(outputDeviceName))
      {
         LogSupport.message(this, "connectOutputDevice", 
               "Output device name = " + outputDeviceName);
         LogSupport.message(this, "connectOutputDevice", 
               "Playback mixer found.");
         simulateSpkrVolControl = false;
         // A new playback mixer gets fixed values for controls 1, 0 and 3, so the listener's
         // confirm prompts start from a known state.
         mixer.setControlValue(1, 0);
         mixer.setControlValue(0, 10000);
         mixer.setControlValue(3, 0);
      }
      else
      {
         LogSupport.message(this, "connectOutputDevice", 
               "Output device name = " + outputDeviceName);
         // A non-negative waveOut volume means the driver exposes its own volume, which
         // getSpkrVolume and setSpkrVolume fall back to.
         if (JIWAudio.getWaveOutVolume() >= 0)
         {
            LogSupport.message(this, "connectOutputDevice", 
                  "No playback mixer found: Using waveOut volume control.");
            simulateSpkrVolControl = false;
         }
         else
         {
            if (AudioDebug.NO_VOL_CTRL_SIMULATION.isEnabled())
            {
               LogSupport.message(this, "connectOutputDevice", 
                     "No playback mixer found: Disabling volume control.");
               simulateSpkrVolControl = false;
            }
            else
            {
               LogSupport.message(this, "connectOutputDevice", 
                     "No playback mixer found: Simulating volume control.");
               simulateSpkrVolControl = true;
            }
         }
      }
      AudioEngine.controlChanged(2);
   }

   /**
    * Builds a wrapped text label centred horizontally by FlowLayout and vertically by the glue
    * above and below it in a vertical BoxLayout.
    */
   private JPanel createTextPanel(String textI18nTag)
   {
     // MultilineLabel set to be focusable if screen reader is on
      MultilineLabel label = new MultilineLabel(i18n.getStringLegacy(textI18nTag));
      // Both 1 and -1 from usingScreenReader make the label focusable, so a screen reader can
      // reach the text by keyboard.
      if ((Platform.usingScreenReader() == 1) ||
          (Platform.usingScreenReader() == -1))
         label.setFocusable(true);

      JPanel innerPanel = new JPanel();
      innerPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
      innerPanel.add(label);

      JPanel outerPanel = new JPanel();
      outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.Y_AXIS));
      outerPanel.add(Box.createGlue());
      outerPanel.add(innerPanel);
      outerPanel.add(Box.createGlue());
      return outerPanel;
   }

   /**
    * Passes straight to the native flush. flushSpkr does the same for output.
    */
   @Override
   public void flushMike()
   {
      JIWAudio.flushWaveIn();
   }

   @Override
   public void flushSpkr()
   {
      JIWAudio.flushWaveOut();
   }

   /**
    * Returns null when no named device is connected. Otherwise it returns "[dev]" or
    * "[dev]->[src]", a form that setInputDevice parses back into the same pair.
    */
   @Override
   public String getInputDevice()
   {
      String deviceDesc = null;
      if ((inputDeviceName != null) && !inputDeviceName.equals(DEFAULT))
      {
         if ((inputSourceName != null) && !inputSourceName.equals(DEFAULT))
         {
            deviceDesc = DESC_COMP_PREFIX + inputDeviceName + DESC_COMP_JOIN
                         + inputSourceName + DESC_COMP_SUFFIX;
         }
         else
         {
            deviceDesc = DESC_COMP_PREFIX + inputDeviceName + DESC_COMP_SUFFIX;
         }
      }
      return deviceDesc;
   }

   @Override
   public String[] getInputDeviceList()
   {
      // The list always has exactly one entry: the current descriptor, or "" when no named device
      // is connected.
      String[] deviceDescriptions = new String[] {DEFAULT};
      if ((inputDeviceName != null) && !inputDeviceName.equals(DEFAULT))
      {
         if ((inputSourceName != null) && !inputSourceName.equals(DEFAULT))
         {
            deviceDescriptions[0] = 
               DESC_COMP_PREFIX + inputDeviceName + DESC_COMP_JOIN
               + inputSourceName + DESC_COMP_SUFFIX;
         }
         else
         {
            deviceDescriptions[0] = 
               DESC_COMP_PREFIX + inputDeviceName + DESC_COMP_SUFFIX;
         }
      }
      return deviceDescriptions;
   }

   @Override
   public String getInputDeviceDisplayName(String deviceHnd)
   {
      // The handle argument is ignored, and the current canonical device name is returned instead.
      return inputDeviceName;
   }

   @Override
   public DeviceSelectionPanel getInputDeviceSelectionPanel(
         final JButton okBtn, final ActionListener selectionAL)
   {
      // Each call returns a new panel that keeps its own tree. The okBtn field shadows the
      // parameter and is filled in by setup.
      DeviceSelectionPanel panel = new DeviceSelectionPanel(okBtn, selectionAL)
      {
         private  DefaultTreeModel treeModel;
         private  CTree   treeViewer;
         private  JButton okBtn;
         private  String  deviceName;
         private  String  sourceName;
         private  JButton refreshBtn;
         // Starts true, so selection events fired while setup preselects a row do not reach
         // selectionAL. Only the refresh handler sets it to false when it finishes.
         private  boolean supressDuringRefresh = true;

         @Override
         public void setup(JButton okBtn, ActionListener selectionAL)
         {
            this.okBtn = okBtn;
            DefaultMutableTreeNode treeData = 
               new DefaultMutableTreeNode("Audio Output Devices");
            // Fills the tree and returns the path of the current device or source, or null. This
            // call also refreshes inputDevices, which parseSelection relies on.
            TreePath currentPath = populateInputDeviceDataTree(treeData);
            treeModel = new DefaultTreeModel(treeData);
            treeViewer = new CTree(treeModel);
            // The root node is hidden, so the top visible rows are the devices and their sources
            // sit one level below.
            treeViewer.setRootVisible(false);
            treeViewer.setVisibleRowCount(15);
            treeViewer.setShowsRootHandles(true);
            treeViewer.getSelectionModel().setSelectionMode(
                           TreeSelectionModel.SINGLE_TREE_SELECTION);
            treeViewer.setExpandsSelectedPaths(true);
            treeViewer.expandAll();
            DefaultTreeCellRenderer renderer = 
               new DefaultTreeCellRenderer();
            renderer.setLeafIcon(null);
            renderer.setClosedIcon(null);
            renderer.setOpenIcon(null);
            treeViewer.setCellRenderer(renderer);

            // OK starts enabled only when the current device appears in the tree, so the user
            // cannot confirm without a selection.
            if (currentPath != null)
            {
               treeViewer.getSelectionModel().setSelectionPath(currentPath);
               okBtn.setEnabled(true);
            }
            else
            {
               okBtn.setEnabled(false);
            }

            // A double click on a leaf confirms at once by enabling OK and clicking it. On this
            // tree, leaves are sources, plus devices that list no sources.
            treeViewer.addMouseListener(
                           new MouseAdapter()
                           {
                              @Override
                              public void mousePressed(MouseEvent me)
                              {
                                 DefaultMutableTreeNode node = 
                                       (DefaultMutableTreeNode)
                                       treeViewer.getLastSelectedPathComponent();
                                 if (node == null) return;
                                 if (me.getClickCount() == 2 && node.isLeaf())
                                 {
                                    okBtn.setEnabled(true);
                                    okBtn.doClick();
                                 }
                              }
                           }
            );

            // OK tracks whether the selected node is a leaf, so a device that has sources cannot
            // be confirmed by itself. The callback is held back while a refresh rebuilds the tree.
            treeViewer.addTreeSelectionListener(
                           new TreeSelectionListener()
                           {
                              public void valueChanged(TreeSelectionEvent e)
                              {
                                 DefaultMutableTreeNode node = 
                                       (DefaultMutableTreeNode)
                                       treeViewer.getLastSelectedPathComponent();
                                 if (node == null) return;
                                 okBtn.setEnabled(node.isLeaf());
                                 if (!supressDuringRefresh)
                                    selectionAL.actionPerformed(null);
                              }
                           }
            );

            JScrollPane        scrollPane;
            JPanel             refreshPanel;

            scrollPane = new JScrollPane(treeViewer, 
                                         JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                         JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            refreshBtn = new JButton(i18n.getString(
                  StringsProperties.WINAUDIO_REFRESH_BTN_NAME));
            refreshBtn.addActionListener (
                           new ActionListener() 
                           {
                              public void actionPerformed(ActionEvent ae) 
                              {
                                 // Refresh order: suppress callbacks, rebuild the children, tell
                                 // the model the structure changed, expand, disable OK, notify the
                                 // listener once, then reselect the current path and re-enable OK
                                 // if it was found.
                                 supressDuringRefresh = true;
                                 TreePath currentPath = populateInputDeviceDataTree(treeData);
                                 treeModel.nodeStructureChanged(treeData);
                                 treeViewer.expandAll();
                                 okBtn.setEnabled(false);
                                 selectionAL.actionPerformed(null);

                                 if (currentPath != null)
                                 {
                                    treeViewer.getSelectionModel().setSelectionPath(currentPath);
                                    okBtn.setEnabled(true);
                                 }
                                 else
                                 {
                                    okBtn.setEnabled(false);
                                 }
                                 treeViewer.requestFocus();
                                 supressDuringRefresh = false;
                              }
                           }
            );

            refreshPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 12));
            refreshPanel.add(refreshBtn);

            selectionPanel.setLayout(new BorderLayout());
            selectionPanel.add(createTextPanel("WinAudio.inputSelectionText"), BorderLayout.NORTH);
            selectionPanel.add(refreshPanel, BorderLayout.CENTER);
            selectionPanel.add(scrollPane, BorderLayout.SOUTH);
            // Focus that lands on the outer panel is passed on to the tree, so keyboard users
            // reach the list directly.
            selectionPanel.addFocusListener(new FocusAdapter()
                                            {
                                               @Override
                                               public void focusGained(FocusEvent e)
                                               {
                                                  treeViewer.requestFocus();
                                               }
                                            });
            // Each time the panel becomes showing, a simulated refresh click re-enumerates the
            // devices, so a reopened dialog shows the present hardware.
            selectionPanel.addHierarchyListener(new HierarchyListener()
                                                {
                                                   public void hierarchyChanged(HierarchyEvent he)
                                                   {
                                                      long flags = he.getChangeFlags();
                                                      // Force a device refresh on hierarchy changes,
                                                      // but only when the panel is visible
                                                      if (((flags & HierarchyEvent.SHOWING_CHANGED) != 0)
                                                          && selectionPanel.isShowing())
                                                         refreshBtn.doClick();
                                                   }
                                                });
         }

         // Does nothing without a selection. Any failure to connect, including the open-mike
         // exception, is logged and reported in an asynchronous error dialog.
         @Override
         public void apply()
         {
            if (!parseSelection())
               return;
            try
            {
               connectInputDevice(deviceName, sourceName);
            }
            catch (Throwable t)
            {
               LogSupport.message(this,"inputDeviceSelectionOkBtn", 
                                  "Cant connect to selected audio device: " + t);
               ModalDialog.showMessageDialogAsync(
                                -1,
                                this.okBtn,
                                i18n.getString(StringsProperties.WINAUDIO_CANT_CONNECT_AUDIO_DEVICE),
                                i18n.getString(StringsProperties.WINAUDIO_ERROR_TITLE),
                                0
               );
            }
         }

         // Fills deviceName and sourceName from the selected path and returns false only when
         // nothing is selected.
         private boolean parseSelection()
         {
            TreePath selectionPath = treeViewer.getSelectionPath();
            if (selectionPath == null)
               return false;

            int componentCnt = selectionPath.getPathCount();
            // Path index 0 is the hidden root, index 1 the device node and index 2 the source
            // node. Missing levels give the empty DEFAULT string.
            DefaultMutableTreeNode component1 = 
               (componentCnt <= 1) ? null : 
               (DefaultMutableTreeNode)selectionPath.getPathComponent(1);
            DefaultMutableTreeNode component2 =
               (componentCnt <= 2) ? null : 
               (DefaultMutableTreeNode)selectionPath.getPathComponent(2);

            String deviceDisplayName = (component1 == null) ? DEFAULT : component1.toString();
            deviceName = deviceDisplayName;
            sourceName = (component2 == null) ? DEFAULT : component2.toString();
            // Tree nodes hold display names, so the first handle whose display name matches is
            // used. If none matches, the display name itself is passed on.
            for (int i = 0; i < inputDevices.length; i++)
            {
               if (deviceDisplayName.equals(JIWAudio.getInputDeviceDisplayName(inputDevices[i])))
               {
                  deviceName = inputDevices[i];
                  break;
               }
            }

            return true;
         }
      };
      
      return panel;
   }

   @Override
   public boolean isInputDeviceSelectionSupported()
   {
      return true;
   }

   @Override
   public boolean isOutputDeviceSelectionSupported()
   {
      return true;
   }

   @Override
   public int getMikeBoost()
   {
      // The mixer value runs from 0 to 10000 and is rounded to a percent: 5000 becomes 50 and 49
      // becomes 0. A negative reading means no such control and yields -1.
      int mikeBoost = mixer.getControlValue(8);
      return (mikeBoost < 0) ? -1 : (100 * mikeBoost + 5000) / 10000;
   }

   @Override
   public int getMikeGain()
   {
      // A simulated gain returns the stored percent without touching the mixer.
      if (simulateMikeGainControl)
         return simulatedMikeGain;
      // A zero in control 7 makes the gain unavailable (-1), and setMikeGain then ignores changes
      // as well.
      if (mixer.getControlValue(7) == 0)
         return -1;
      int mikeGain = mixer.getControlValue(5);
      return (mikeGain < 0) ? -1 : (100 * mikeGain + 5000) / 10000;
   }

   @Override
   public String getOutputDevice()
   {
      String deviceDesc = null;
      // This uses trim, unlike getInputDevice, so a whitespace-only name also counts as no device.
      if ((outputDeviceName != null) && !outputDeviceName.trim().equals(DEFAULT))
      {
         deviceDesc = DESC_COMP_PREFIX + outputDeviceName + DESC_COMP_SUFFIX;
      }
      return deviceDesc;
   }

   @Override
   public String[] getOutputDeviceList()
   {
      String[] deviceDescriptions = new String[] {DEFAULT};
      if ((outputDeviceName != null) && !outputDeviceName.trim().equals(DEFAULT))
         deviceDescriptions[0] = DESC_COMP_PREFIX + outputDeviceName + DESC_COMP_SUFFIX;
      return deviceDescriptions;
   }

   @Override
   public String getOutputDeviceDisplayName(String deviceHnd)
   {
      // The handle argument is ignored, as on the input side.
      return outputDeviceName;
   }

   @Override
   public DeviceSelectionPanel getOutputDeviceSelectionPanel(
         final JButton okBtn, final ActionListener selectionAL)
   {
      // Same structure as the input panel, except that the tree has only one level, so every
      // device is a leaf and parseSelection reads path index 1 only.
      DeviceSelectionPanel panel = new DeviceSelectionPanel(okBtn, selectionAL)
      {
         private  DefaultTreeModel treeModel;
         private  CTree   treeViewer;
         private  JButton okBtn;
         private  String  deviceName;
         private  JButton refreshBtn;
         private  boolean supressDuringRefresh = true;

         @Override
         public void setup(JButton okBtn, ActionListener selectionAL)
         {
            this.okBtn = okBtn;
            DefaultMutableTreeNode treeData = 
               new DefaultMutableTreeNode("Audio Output Devices");
            TreePath currentPath = populateOutputDeviceDataTree(treeData);
            treeModel = new DefaultTreeModel(treeData);
            treeViewer = new CTree(treeModel);
            treeViewer.setRootVisible(false);
            treeViewer.setVisibleRowCount(15);
            treeViewer.setShowsRootHandles(true);
            treeViewer.getSelectionModel().setSelectionMode(
                  TreeSelectionModel.SINGLE_TREE_SELECTION);
            treeViewer.setExpandsSelectedPaths(true);
            treeViewer.expandAll();
            DefaultTreeCellRenderer renderer = 
               new DefaultTreeCellRenderer();
            renderer.setLeafIcon(null);
            renderer.setClosedIcon(null);
            renderer.setOpenIcon(null);
            treeViewer.setCellRenderer(renderer);

            if (currentPath != null)
            {
               treeViewer.getSelectionModel().setSelectionPath(currentPath);
               okBtn.setEnabled(true);
            }
            else
            {
               okBtn.setEnabled(false);
            }

            treeViewer.addMouseListener(
                  new MouseAdapter()
                  {
                     @Override
                     public void mousePressed(MouseEvent me)
                     {
                        DefaultMutableTreeNode node = 
                           (DefaultMutableTreeNode)
                           treeViewer.getLastSelectedPathComponent();
                        if (node == null) return;
                        if (me.getClickCount() == 2 && node.isLeaf())
                        {
                           okBtn.setEnabled(true);
                           okBtn.doClick();
                        }
                     }
                  }
            );

            treeViewer.addTreeSelectionListener(
                  new TreeSelectionListener()
                  {
                     public void valueChanged(TreeSelectionEvent e)
                     {
                        DefaultMutableTreeNode node = 
                           (DefaultMutableTreeNode)
                           treeViewer.getLastSelectedPathComponent();
                        if (node == null) return;
                        okBtn.setEnabled(node.isLeaf());
                        if (!supressDuringRefresh)
                           selectionAL.actionPerformed(null);
                     }
                  }
            );

            JScrollPane        scrollPane;
            JPanel             refreshPanel;

            scrollPane = new JScrollPane(treeViewer, 
                                         JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                         JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            refreshBtn = new JButton(i18n.getString(StringsProperties.WINAUDIO_REFRESH_BTN_NAME));
            refreshBtn.addActionListener(
                  new ActionListener() 
                  {
                     public void actionPerformed(ActionEvent ae) 
                     {
                        supressDuringRefresh = true;
                        TreePath currentPath = populateOutputDeviceDataTree(treeData);
                        treeModel.nodeStructureChanged(treeData);
                        treeViewer.expandAll();
                        okBtn.setEnabled(false);
                        selectionAL.actionPerformed(null);

                        if (currentPath != null)
                        {
                           treeViewer.getSelectionModel().setSelectionPath(currentPath);
                           okBtn.setEnabled(true);
                        }
                        else
                        {
                           okBtn.setEnabled(false);
                        }
                        treeViewer.requestFocus();
                        supressDuringRefresh = false;
                     }
                  }
            );

            refreshPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 12));
            refreshPanel.add(refreshBtn);

            selectionPanel.setLayout(new BorderLayout());
            selectionPanel.add(createTextPanel("WinAudio.outputSelectionText"), BorderLayout.NORTH);
            selectionPanel.add(refreshPanel, BorderLayout.CENTER);
            selectionPanel.add(scrollPane, BorderLayout.SOUTH);
            selectionPanel.addFocusListener(new FocusAdapter()
                                            {
                                               @Override
                                               public void focusGained(FocusEvent e)
                                               {
                                                  treeViewer.requestFocus();
                                               }
                                            });
            selectionPanel.addHierarchyListener(new HierarchyListener()
                                                {
                                                   public void hierarchyChanged(HierarchyEvent he)
                                                   {
                                                      long flags = he.getChangeFlags();
                                                      // Force a device refresh on hierarchy changes,
                                                      // but only when the panel is visible
                                                      if (((flags & HierarchyEvent.SHOWING_CHANGED) != 0)
                                                          && selectionPanel.isShowing())
                                                         refreshBtn.doClick();
                                                   }
                                                });
         }

         public String getSelectedDeviceName()
         {
            // With nothing selected this returns the empty DEFAULT string instead of the
            // previously parsed name.
            return parseSelection() ? deviceName : DEFAULT;
         }

         public String getSelectedSourceName()
         {
            // Output devices have no sources here, so this is always empty.
            return DEFAULT;
         }

         @Override
         public void apply()
         {
            if (!parseSelection())
               return;
            try
            {
               // Runs connectOutputDevice under the same error handling as the input apply.
               connectOutputDevice(deviceName);
            }
            catch (Throwable t)
            {
               LogSupport.message(this,"outputDeviceSelectionOkBtn", 
                                  "Cant connect to selected audio device: " + t);
               ModalDialog.showMessageDialogAsync(
                     -1,
                     this.okBtn,
                     i18n.getString(StringsProperties.WINAUDIO_CANT_CONNECT_AUDIO_DEVICE),
                     i18n.getString(StringsProperties.WINAUDIO_ERROR_TITLE),
                     0
               );
            }
         }

         private boolean parseSelection()
         {
            TreePath selectionPath = treeViewer.getSelectionPath();
            if (selectionPath == null)
               return false;

            int componentCnt = selectionPath.getPathCount();
            DefaultMutableTreeNode component1 = 
               (componentCnt <= 1) ? null : 
               (DefaultMutableTreeNode)selectionPath.getPathComponent(1);

            String deviceDisplayName = (component1 == null) ? DEFAULT : component1.toString();
            deviceName = deviceDisplayName;
            for (int i = 0; i < outputDevices.length; i++)
            {
               if (deviceDisplayName.equals(JIWAudio.getOutputDeviceDisplayName(outputDevices[i])))
               {
                  deviceName = outputDevices[i];
                  break;
               }
            }
            return true;
         }
      };

      return panel;
   }

   @Override
   public int getSpkrVolume()
   {
      // Percent comes from the first source that works: the simulated value, then the mixer, then
      // the waveOut volume.
      if (simulateSpkrVolControl)
         return simulatedSpkrVol;
      // From version 6 onward the master control (index 2) is not consulted, and only control 4
      // counts.
      int masterVol = (Platform.getVersion() >= VISTA) ? 
         -1 : mixer.getControlValue(2);
      int waveVol = mixer.getControlValue(4);
      // With both mixer values present, they multiply on the 0 to 10000 scale. For example, master
      // 5000 and wave 8000 give 4000, which becomes 40 percent.
      int spkrVol;
      if (masterVol < 0)
         spkrVol = waveVol;
      else if (waveVol < 0)
         spkrVol = masterVol;
      else
         spkrVol = (masterVol * waveVol + 5000) / 10000;
      if (spkrVol >= 0)
         return (100 * spkrVol + 5000) / 10000;
      // waveOut volume runs from 0 to 65535 and is rounded to a percent, so 32768 gives 50. A
      // negative reading gives -1.
      int waveOutVol = JIWAudio.getWaveOutVolume();
      return (waveOutVol < 0) ? -1 : (100 * waveOutVol + 32767) / 65535;
   }

   @Override
   public void initialize()
   {
      // Registers one listener that reacts to mixer control changes by index. Several branches
      // show confirm dialogs that can block, and they restore the previous value only when the
      // user answers with option 0.
      mixer.addChangeListener(
            new JIWMixer.ChangeListener()
            {
               @Override
               public void stateChanged(JIWMixer.ChangeEvent event)
               {
                  switch (event.CONTROL_IDX)
                  {
                     // If control 0 drops to 0, the user is asked, and answering 0 puts it back to
                     // full scale.
                     case 0:
                        if (mixer.getControlValue(0) == 0)
                           if (0 == ModalDialog.showConfirmDialog(
                                 owner,
                                 i18n.getString(StringsProperties.WINAUDIO_MIC_ECHO_QUERY),
                                 i18n.getString(StringsProperties.WINAUDIO_WARNING_TITLE),
                                 0, 2)) // Potentially blocking call
                              mixer.setControlValue(0, 10000);
                        break;

                     // If control 1 reaches full scale, the user may have it set back to 0.
                     case 1:
                        if (mixer.getControlValue(1) == 10000)
                           if (0 == ModalDialog.showConfirmDialog(
                                 owner,
                                 i18n.getString(StringsProperties.WINAUDIO_MASTER_MUTE_QUERY),
                                 i18n.getString(StringsProperties.WINAUDIO_WARNING_TITLE),
                                 0, 2)) // Potentially blocking call
                              mixer.setControlValue(1, 0);
                        break;

                     // Changes to controls 2 and 4 alter the computed speaker volume, so
                     // AudioEngine is told with 2.
                     case 2:
                     case 4:
                        AudioEngine.controlChanged(2);
                        break;

                     // Any nonzero value in control 3 prompts, and answering 0 sets it back to 0.
                     case 3:
                        if (mixer.getControlValue(3) != 0)
                           if (0 == ModalDialog.showConfirmDialog(
                                 owner,
                                 i18n.getString(StringsProperties.WINAUDIO_SPKR_MUTE_QUERY),
                                 i18n.getString(StringsProperties.WINAUDIO_WARNING_TITLE),
                                 0, 2)) // Potentially blocking call
                              mixer.setControlValue(3, 0);
                        break;

                     // A change in control 5 is reported only while control 7 is nonzero, which
                     // matches when getMikeGain reads it.
                     case 5:
                        if (mixer.getControlValue(7) != 0)
                           AudioEngine.controlChanged(1);
                        break;

                     // The prompt appears only while control 7 is nonzero and control 6 sits at
                     // full scale.
                     case 6:
                        if (mixer.getControlValue(7) != 0
                            && mixer.getControlValue(6) == 10000)
                           if (0 == ModalDialog.showConfirmDialog(
                                 owner,
                                 i18n.getString(StringsProperties.WINAUDIO_MIC_MUTE_QUERY),
                                 i18n.getString(StringsProperties.WINAUDIO_WARNING_TITLE),
                                 0, 2)) // Potentially blocking call
                              mixer.setControlValue(6, 0);
                        break;

                     // If control 7 drops to 0 and the user answers 0, it is restored and no
                     // notification is sent. In every other case AudioEngine is told with 1.
                     case 7:
                        if (mixer.getControlValue(7) == 0)
                        {
                           boolean disallow = 0 == ModalDialog.showConfirmDialog(
                                 owner,
                                 i18n.getString(StringsProperties.WINAUDIO_MIC_SELECT_QUERY),
                                 i18n.getString(StringsProperties.WINAUDIO_WARNING_TITLE),
                                 0, 2); // Potentially blocking call

                           if (disallow)
                           {
                              mixer.setControlValue(7, 10000);
                              break;
                           }
                        }
                        AudioEngine.controlChanged(1);
                        break;

                     // Both directions of control 8 prompt: a nonzero value may be reset to 0, and
                     // a zero value may be raised to full scale.
                     case 8:
                        if (mixer.getControlValue(8) != 0)
                        {
                           if (0 == ModalDialog.showConfirmDialog(
                                 owner,
                                 i18n.getString(StringsProperties.WINAUDIO_MIKE_BOOST_ENABLED_QUERY),
                                 i18n.getString(StringsProperties.WINAUDIO_WARNING_TITLE),
                                 0, 2)) // Potentially blocking call
                              mixer.setControlValue(8, 0);
                        }
                        else
                        {
                           if (0 == ModalDialog.showConfirmDialog(
                                 owner,
                                 i18n.getString(StringsProperties.WINAUDIO_MIKE_BOOST_DISABLED_QUERY),
                                 i18n.getString(StringsProperties.WINAUDIO_WARNING_TITLE),
                                 0, 2)) // Potentially blocking call
                              mixer.setControlValue(8, 10000);
                        }
                        break;
                  }
               }
            }
      );
   }

   @Override
   public int openMike(int desiredRate)
   {
      int actualRate = 0;
      try
      {
         JIWAudio.openWaveIn(
               desiredRate, WAVEIN_BUFFER_CNT,
               (desiredRate * BUFFER_MILLIS + 999) / 1000);
         actualRate = desiredRate;
         mikeOpen = true;
      }
      catch (RuntimeException x)
      {
         // The desired rate failed: try the standard rates above it,
         // then the ones below it.
         for (int i = 0; i < 2 * TRIAL_RATES.length; i++)
         {
            int trialRate;
            if (i < TRIAL_RATES.length)
            {
               trialRate = TRIAL_RATES[i];
               if (trialRate <= desiredRate)
                  continue;
            }
            else
            {
               // The second pass walks the table backwards. With a desired rate of 12000 the order
               // tried is 16000, 22050, 32000, 44100, 48000, then 11025, 8000, and the desired
               // rate itself is never retried.
               trialRate = TRIAL_RATES[2 * TRIAL_RATES.length - i - 1];
               if (trialRate >= desiredRate)
                  continue;
            }
            try
            {
               JIWAudio.openWaveIn(
                     trialRate, WAVEIN_BUFFER_CNT,
                     (trialRate * BUFFER_MILLIS + 999) / 1000);
               actualRate = trialRate;
               mikeOpen = true;
               break;
            }
            catch (Throwable t)
            {
               // Ignore this failure and try the next rate
            }

         }
         // A zero actual rate means every trial failed, so the caller gets the original exception,
         // not a later one.
         if (actualRate == 0)
            throw x;
      }

      // The name lookup and mixer setup run only while no device name is known yet. After the
      // first open, connectInputDevice becomes the only path that changes them.
      if (inputDeviceName == null)
      {
         inputDeviceName = JIWAudio.getWaveInDevName();
         inputSourceName = null;
         if (inputDeviceName == null)
         {
            // The empty string marks "unknown" while stopping this branch from running again, and
            // gain falls back to software simulation.
            inputDeviceName = "";
            LogSupport.message(this, "openMike", 
               "Input device name unknown.");
            simulateMikeGainControl = true;
         }
         else
         {
            // The mixer is opened with an empty source, and the line it actually selected is read
            // back afterwards.
            if (mixer.openRecordingMixer(inputDeviceName, ""))
            {
               LogSupport.message(this, "openMike", 
                     "Input device name = " + inputDeviceName);
               LogSupport.message(this, "openMike", 
                     "Recording mixer found.");
               simulateMikeGainControl = false;
               inputSourceName = mixer.getSelectedRecordingLineName();
               LogSupport.message(this, "openMike", 
                     "Input source name = " + inputSourceName);
               mixer.setControlValue(
                  0, 10000);
               mixer.setControlValue(
                  6, 0);
               if (mikeBoost >= 0)
                  mixer.setControlValue(
                     8, mikeBoost);
            }
            else
            {
               LogSupport.message(this, "openMike", 
                     "Input device name = " + inputDeviceName);
               LogSupport.message(this, "openMike", 
                     "No recording mixer found: Simulating gain control.");
               simulateMikeGainControl = true;
            }
         }
         // Notification with 1 happens once, after the first-time setup, whatever branch was
         // taken.
         AudioEngine.controlChanged(1);
      }
      
      return actualRate;
   }

   @Override
   public int openSpkr(int desiredRate)
   {
      int actualRate = 0;
      try
      {
         JIWAudio.openWaveOut(
               desiredRate, WAVEOUT_BUFFER_CNT,
               (desiredRate * BUFFER_MILLIS + 999) / 1000);
         actualRate = desiredRate;
         spkrOpen = true;
      }
      catch (RuntimeException x)
      {
         // The desired rate failed: try the standard rates above it,
         // then the ones below it.
         for (int i = 0; i < 2 * TRIAL_RATES.length; i++)
         {
            int trialRate;
            if (i < TRIAL_RATES.length)
            {
               trialRate = TRIAL_RATES[i];
               if (trialRate <= desiredRate)
                  continue;
            }
            else
            {
               trialRate = TRIAL_RATES[2 * TRIAL_RATES.length - i - 1];
               if (trialRate >= desiredRate)
                  continue;
            }
            try
            {
               JIWAudio.openWaveOut(
                     trialRate, WAVEOUT_BUFFER_CNT,
                     (trialRate * BUFFER_MILLIS + 999) / 1000);
               actualRate = trialRate;
               spkrOpen = true;
               break;
            }
            catch (Throwable t)
            {
               // Ignore this failure and try the next rate
            }

         }
         if (actualRate == 0)
            throw x;
      }
      
      // First-open setup, similar to connectOutputDevice but without the screen-reader rule and
      // without the debug switch.
      if (outputDeviceName == null)
      {
         outputDeviceName = JIWAudio.getWaveOutDevName();
         if (outputDeviceName == null)
         {
            outputDeviceName = "";
            LogSupport.message(this, "openSpkr", 
               "Output device name unknown");
            // Unlike openMike, an unknown output name turns simulation off, so volume control then
            // depends on the mixer and waveOut readings.
            simulateSpkrVolControl = false;
         }
         else
         {
            if (mixer.openPlaybackMixer(outputDeviceName))
            {
               LogSupport.message(this, "openSpkr", 
                     "Output device name = " + outputDeviceName);
               LogSupport.message(this, "openSpkr", 
                     "Playback mixer found.");
               simulateSpkrVolControl = false;
               // The same fixed control values that connectOutputDevice applies to a new playback
               // mixer.
               mixer.setControlValue(1, 0);
               mixer.setControlValue(0, 10000);
               mixer.setControlValue(3, 0);
            }
            else
            {
               LogSupport.message(this, "openSpkr", 
                     "Output device name = " + outputDeviceName);
               if (JIWAudio.getWaveOutVolume() >= 0)
               {
                  LogSupport.message(this, "openSpkr", 
                        "No playback mixer found: Using waveOut volume control.");
                  simulateSpkrVolControl = false;
               }
               else
               {
                  LogSupport.message(this, "openSpkr", 
                        "No playback mixer found: Simulating volume control.");
                  simulateSpkrVolControl = true;
               }
            }
         }
         AudioEngine.controlChanged(2);
      }
      
      return actualRate;
   }

   /**
    * Populates the data tree with all combinations of devices and sources.
    *
    * @param treeData  Data tree to receive results.
    *
    * @return A TreePath representing the current device, or <tt>null</tt>
    * if the current device name is not set, is invalid, or its current
    * source is not among its sources.
    */
   private TreePath populateInputDeviceDataTree(DefaultMutableTreeNode treeData)
   {
      TreePath currentPath = null;
      // The children are cleared and rebuilt on every call, so a refresh shows only the devices
      // present now.
      treeData.removeAllChildren();
      inputDevices = JIWAudio.enumerateInputDevices();
      for (int i = 0; i < inputDevices.length; i++)
      {
         DefaultMutableTreeNode deviceNode = 
            new DefaultMutableTreeNode(JIWAudio.getInputDeviceDisplayName(inputDevices[i]));
         treeData.add(deviceNode);
         
         // A device is matched by comparing the stored canonical name with each enumerated handle.
         boolean isCurrentDevice = inputDeviceName != null && inputDeviceName.equals(inputDevices[i]); 
         
         // Add a corresponding path to the currentPath variable if this is the current device w/o a source set
         if (isCurrentDevice && (inputSourceName == null || inputSourceName.equals(DEFAULT)))
            currentPath = new TreePath(deviceNode.getPath());
         
         // Sources become child nodes. A device with no sources stays a leaf and can therefore be
         // confirmed directly.
         String[] sourceLines = JIWMixer.enumerateWaveInSourceLines(inputDevices[i]);
         for (int j = 0; j < sourceLines.length; j++)
         {
            DefaultMutableTreeNode sourceNode = new DefaultMutableTreeNode(sourceLines[j]);
            deviceNode.add(sourceNode);
            // A matching source wins over the bare device node, because the device path is set
            // only when no source is stored.
            if (isCurrentDevice)
            {
               // Add a corresponding path to the currentPath variable if this is the current device w/ a source set
               if (inputSourceName != null && inputSourceName.equals(sourceLines[j]))
                  currentPath = new TreePath(sourceNode.getPath());
            }
         }
      }
      return currentPath;
   }

   /**
    * Populates the data tree with all devices.
    *
    * @param treeData  Data tree to receive results.
    *
    * @return A TreePath representing the current device, or <tt>null</tt>
    * if the current device name is not set or is invalid.
    */
   private TreePath populateOutputDeviceDataTree(DefaultMutableTreeNode treeData)
   {
      TreePath currentPath = null;
      treeData.removeAllChildren();
      // This refreshes outputDevices, which the output parseSelection scans.
      outputDevices = JIWAudio.enumerateOutputDevices();
      for (int i = 0; i < outputDevices.length; i++)
      {
         DefaultMutableTreeNode deviceNode = 
            new DefaultMutableTreeNode(JIWAudio.getOutputDeviceDisplayName(outputDevices[i]));
         treeData.add(deviceNode);

         // Add a corresponding path to the currentPath variable name if this is the current device name
         if (outputDeviceName != null && outputDeviceName.equals(outputDevices[i]))
            currentPath = new TreePath(deviceNode.getPath());
      }
      return currentPath;
   }

   @Override
   public void readMike(short[] samples, int samplesOff, int samplesCnt)
   {
      // Reads first, then scales in place while simulating. For example, a factor of 20 turns 2000
      // into 40000, which is clamped to 32767.
      JIWAudio.readWaveIn(samples, samplesOff, samplesCnt);
      if (simulateMikeGainControl)
      {
         for (int i = 0; i < samplesCnt; i++)
         {
            int sampIdx = samplesOff + i;
            int newSamp = (int)(mikeScaleFactor * samples[sampIdx]);
            if (newSamp < -32768)
               newSamp = -32768;
            else if (newSamp > 32767)
               newSamp = 32767;
            samples[sampIdx] = (short)newSamp;
         }
      }
   }

   @Override
   public void setInputDevice(String deviceDesc)
   {
      if ((deviceDesc == null) || deviceDesc.trim().equals(DEFAULT))
      {
         connectInputDevice(DEFAULT, DEFAULT);
         return;
      }
      else  {
         int prefixLen = DESC_COMP_PREFIX.length();
         // The prefix is checked on the untrimmed text, so leading spaces make the descriptor
         // count as invalid.
         String prefix = deviceDesc.substring(0, prefixLen);
         if (!prefix.equals(DESC_COMP_PREFIX))
         {
            LogSupport.message(this, "setInputDevice", 
                  "Invalid prefix in device descriptor: \"" + deviceDesc + "\"");
            return;
         }
         int suffixLen = DESC_COMP_SUFFIX.length();
         String suffix = deviceDesc.substring(deviceDesc.length() - suffixLen);
         if (!suffix.equals(DESC_COMP_SUFFIX))
         {
            LogSupport.message(this, "setInputDevice", 
                  "Invalid suffix in input device descriptor: "
                  + "\"" + deviceDesc + "\"");
            return;
         }
         // For "[Mic]->[Line]" the join is found at index 4, the device is taken from characters 1
         // to 4 ("Mic") and the source from 8 up to the final bracket ("Line").
         int joinIdx = deviceDesc.indexOf(DESC_COMP_JOIN);
         String deviceName;
         String sourceName;
         if (joinIdx < 0)
         {
            deviceName = deviceDesc.substring(prefixLen, deviceDesc.length() - suffixLen);
            sourceName = DEFAULT;
         }
         else
         {
            int joinLen = DESC_COMP_JOIN.length();
            deviceName = deviceDesc.substring(prefixLen, joinIdx);
            sourceName = deviceDesc.substring(joinIdx + joinLen, 
                                             deviceDesc.length() - suffixLen);
         }
         connectInputDevice(deviceName, sourceName);
      }
   }

   @Override
   public void setMikeBoost(int percent)
   {
      if (percent < 0 || percent > 100)
         throw new IllegalArgumentException();
      // A percent becomes a 0 to 10000 mixer value with rounding: 33 becomes 3300, and
      // getMikeBoost turns that back into 33. The value is stored so later reconnects can reapply
      // it.
      mikeBoost = (percent * 10000 + 50) / 100;
      mixer.setControlValue(8, mikeBoost);
   }

   @Override
   public void setMikeGain(int percent)
   {
      // The range check throws for anything outside 0 to 100.
      int MAX_GAIN = 100;

      if (percent < 0 || percent > MAX_GAIN)
         throw new IllegalArgumentException();
      if (simulateMikeGainControl)
      {
         simulatedMikeGain = percent;
         // The percent is interpolated between the log bounds, so 50 gives a factor of 1.0 and 100
         // gives 20.
         mikeScaleFactor =
            (float)Math.exp(percent * (LOG_MAX_SCALE_FACTOR - LOG_MIN_SCALE_FACTOR) / MAX_GAIN + LOG_MIN_SCALE_FACTOR);
        
      }
      else
      {
         // With control 7 at zero the request is dropped silently, and otherwise the percent is
         // written to control 5 on the 0 to 10000 scale.
         if (mixer.getControlValue(7) != 0)
         {
            int mikeGain = (percent * 10000 + 50) / 100;
            mixer.setControlValue(5, mikeGain);
         }
      }
   }

   public void setOwner(Component owner)
   {
      this.owner = owner;
   }

   @Override
   public void setOutputDevice(String deviceDesc)
   {
      if ((deviceDesc == null) || deviceDesc.trim().equals(DEFAULT))
      {
         connectOutputDevice(DEFAULT);
         return;
      }
      else  {
         int prefixLen = DESC_COMP_PREFIX.length();
         String prefix = deviceDesc.substring(0, prefixLen);
         if (!prefix.equals(DESC_COMP_PREFIX))
         {
            LogSupport.message(this, "setOutputDevice", 
                  "Invalid prefix in device descriptor: \"" + deviceDesc + "\"");
            return;
         }
         int suffixLen = DESC_COMP_SUFFIX.length();
         String suffix = deviceDesc.substring(deviceDesc.length() - suffixLen);
         if (!suffix.equals(DESC_COMP_SUFFIX))
         {
            LogSupport.message(this, "setOutputDevice", 
                  "Invalid suffix in output device descriptor: "
                  + "\"" + deviceDesc + "\"");
            return;
         }
         String deviceName =
            deviceDesc.substring(prefixLen, deviceDesc.length() - suffixLen);
         connectOutputDevice(deviceName);
      }
   }

   @Override
   public void setSpkrVolume(int percent)
   {
      int MAX_VOL = 100;

      if (percent < 0 || percent > MAX_VOL)
         throw new IllegalArgumentException();
      if (simulateSpkrVolControl)
      {
         simulatedSpkrVol = percent;
         spkrScaleFactor =
            (float)Math.exp((percent * (LOG_MAX_SCALE_FACTOR - LOG_MIN_SCALE_FACTOR) / MAX_VOL) + LOG_MIN_SCALE_FACTOR);
      }
      else
      {
         int masterVol = (Platform.getVersion()>= VISTA) ? 
            -1 : mixer.getControlValue(2);
         int waveVol = mixer.getControlValue(4);
         // Without usable mixer controls the waveOut volume is set instead: 50 percent becomes
         // 32768 on its 0 to 65535 scale.
         if (masterVol < 0 && waveVol < 0)
         {
            int newVol = (percent * 65535 + 50) / 100;
            JIWAudio.setWaveOutVolume(newVol);
         }
         else if (masterVol < 0)
         {
            int newVol = (percent * 10000 + 50) / 100;
            mixer.setControlValue(4, newVol);
         }
         else if (waveVol < 0)
         {
            int newVol = (percent * 10000 + 50) / 100;
            mixer.setControlValue(2, newVol);
         }
         else
         {
            int newVol = (percent * 10000 + 50) / 100;
            // Zero mutes through control 4 alone and leaves the master value untouched.
            if (newVol == 0)
            {
               mixer.setControlValue(4, 0);
            }
            else
            {
               // Above the current master level, master takes the new level and wave goes to full
               // scale. For example, 80 percent with master 5000 gives master 8000 and wave 10000.
               if (newVol > masterVol)
               {
                  mixer.setControlValue(2, newVol);
                  mixer.setControlValue(4, 10000);
               }
               else
               {
                  // At or below master, only wave changes, so that master times wave equals the
                  // target. For example, 40 percent with master 5000 gives wave 8000, and the
                  // product reads back as 40. Master is above zero here because the target is
                  // positive and not larger than it.
                  mixer.setControlValue(4,
                                        (10000 * newVol + masterVol / 2) / masterVol);
               }
            }
         }
      }
   }

   @Override
   public boolean supportsFullDuplex()
   {
      return true;
   }

   @Override
   public void terminate()
   {
      // Releases the mixer. The wave streams are closed separately through the close methods.
      mixer.terminate();
   }

   @Override
   public void writeSpkr(short[] samples, int samplesOff, int samplesCnt)
   {
      // The caller's array is scaled in place before it is written, so the caller sees the
      // adjusted samples afterwards.
      if (simulateSpkrVolControl)
      {
         for (int i = 0; i < samplesCnt; i++)
         {
            int sampIdx = samplesOff + i;
            int newSamp = (int)(spkrScaleFactor * samples[sampIdx]);
            if (newSamp < -32768)
               newSamp = -32768;
            else if (newSamp > 32767)
               newSamp = 32767;
            samples[sampIdx] = (short)newSamp;
         }
      }
      JIWAudio.writeWaveOut(samples, samplesOff, samplesCnt);
   }

    /**
     * The wave driver does not report how many samples it holds.
     */
    public int getLatentInputSamplesCount()
    {
        // -1 means the count is unknown. The output count below is reported the same way.
        return -1;
    }

    public int getLatentOutputSamplesCount()
    {
        return -1;
    }
}
