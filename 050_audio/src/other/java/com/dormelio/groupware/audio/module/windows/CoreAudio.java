package com.dormelio.groupware.audio.module.windows;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.module.AudioEngine;
import com.dormelio.groupware.audio.module.AudioSupport;
import com.dormelio.groupware.audio.module.DeviceSelectionPanel;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.swing.CList;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.WorkerThread;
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
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CoreAudio implements AudioSupport
{
   final private static String LIB_NAME = "CoreAudio";

   /**
    * These are the buffer lengths passed to the native open calls. A buffer covers rate × millis /
    * 1000 sample periods, for example 8000 × 4000 / 1000 = 32000 for input.
    */
   private static final int INPUT_BUFFER_MILLIS = 4000;

   private static final int OUTPUT_BUFFER_MILLIS = 1000;

   /**
    * These control handles are the values controlChanged acts on.
    */
   private static final int INPUT_MUTE = 1;

   private static final int INPUT_VOLUME = 2;

   private static final int OUTPUT_MUTE = 3;

   private static final int OUTPUT_VOLUME = 4;

   /** Default device description. */
   private static final String DEFAULT = null;

   /** I18n services object. */
   private I18n i18n = I18n.create(this);

   /** The input device connection handle. */
   private String inputDeviceHnd = DEFAULT;

   /** The list of input device handles. */
   private String[] inputDeviceHnds = null;

   /** The list of input device names. */
   private String[] inputDeviceNames  = null;

   /** The input data source name - microphone or line, for example. */
   private String inputSourceName = null;

   /** The control monitor thread object. */
   private Thread monitorThread = null;

   /** The output device connection handle. */
   private String outputDeviceHnd = DEFAULT;

   /** The list of output device handles. */
   private String[] outputDeviceHnds  = null;

   /** The list of output device names. */
   private String[] outputDeviceNames  = null;

   /** Parent component used for modal dialogs. */
   private Component owner = null;

   private boolean stopMonitoring = false;

   private static String nativeVersion = null;

   static {
      // The library is loaded when the class is loaded. If loading fails, the class cannot be
      // initialized and no instance can be created.
      System.loadLibrary(LIB_NAME);
      nativeVersion = nativeGetVersion();
      LogSupport.message("Loaded native library " + LIB_NAME +
            ", version " + nativeVersion);
   }

   private native void nativeMonitorControls();

   private static native void nativeCloseInputDevice();

   private static native void nativeCloseOutputDevice();

   private static native String[] nativeEnumerateInputDevices();

   private static native String[] nativeEnumerateOutputDevices();

   private static native void nativeFlushInputDevice();

   private static native void nativeFlushOutputDevice();

   private static native String nativeGetInputDevice();

   private static native String nativeGetInputDeviceDisplayName(
         String deviceHnd);

   private static native int nativeGetInputVolume();

   private static native String nativeGetOutputDevice();

   private static native String nativeGetOutputDeviceDisplayName(
         String deviceHnd);

   private static native int nativeGetOutputVolume();

   private static native String nativeGetVersion();

   private static native boolean nativeIsInputMuted();

   private static native boolean nativeIsOutputMuted();

   private static native void nativeMuteInput(boolean mute);

   private static native void nativeMuteOutput(boolean mute);

   private static native int nativeOpenInputDevice(
         int rate, int bufferMillis);

   private static native int nativeOpenOutputDevice(
         int rate, int bufferMillis);

   private static native void nativeReadInputDevice(
         short[] sampleArray, int offset, int length);

   private static native void nativeSetDebug(boolean debug);

   private static native void nativeSetInputDevice(String deviceHnd);

   private static native void nativeSetInputVolume(int percentage);

   private static native void nativeSetOutputDevice(String deviceHnd);

   private static native void nativeSetOutputVolume(int percentage);

   private static native void nativeTerminate();

   private static native void nativeWriteOutputDevice(
         short[] sampleArray, int offset, int length);

   private NativeWorker nativeWorker = null;

   private Object workerLock = new Object();

   public CoreAudio()
   {
      // The native debug flag starts out matching AudioDebug.NATIVE and follows every later
      // change. Because this goes through nativeRequest, building an instance already starts the
      // worker thread.
      setDebug(AudioDebug.NATIVE.isEnabled());
      AudioDebug.NATIVE.addPropertyChangeListener(new PropertyChangeListener()
      {
         public void propertyChange(PropertyChangeEvent e)
         {
            setDebug(AudioDebug.NATIVE.isEnabled());
         }
      });
   }

   private void setDebug(final boolean debug)
   {
      nativeRequest(new Runnable()
      {
         public void run()
         {
            nativeSetDebug(debug);
         }
      }, "setDebug");
   }

   /**
    * -1 means no volume has been read yet.
    */
   private int oldInputVolume = -1;

   private int oldOutputVolume = -1;

   private boolean inputMuteDialogPosted = false;

   private boolean outputMuteDialogPosted = false;

   /**
    * Process a change in the state of an audio property.
    *
    * @param controlHnd the handle corresponding to the changed property.
    */
   private void controlChanged(int controlHnd)
   {
      // Only the four handles INPUT_MUTE through OUTPUT_VOLUME are acted on. Any other value is
      // ignored. This method reads the native state directly, not through the worker.
      switch (controlHnd) {
         case INPUT_MUTE:
            inputMuteFlag = nativeIsInputMuted();
            // inputMuteDialogPosted lets only one mute prompt be queued or open at a time. Further
            // mute events are ignored until the dialog closes and line 232 resets the flag on the
            // event thread.
            if (inputMuteFlag && !inputMuteDialogPosted) {
               inputMuteDialogPosted = true;
               SwingUtilities.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     int response = ModalDialog.showConfirmDialog(
                        owner, i18n.getString(StringsProperties.
                        WINAUDIO_MIC_MUTE_QUERY), i18n.getString(StringsProperties.
                        WINAUDIO_WARNING_TITLE), JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE);
                     if (response == JOptionPane.YES_OPTION) {
                        //hand the unmute off to the native worker.
                        nativeRequest(new Runnable()
                        {
                           public void run()
                           {
                              // The mute state is checked again on the worker, because it may have
                              // changed while the modal dialog was open. Unmuting runs only if the
                              // input is still muted.
                              if (nativeIsInputMuted()) {
                                 nativeMuteInput(false);
                              }
                           }
                        }, "controlChanged - mute input");
                     }
                     // This runs whatever the answer was, so a later mute event can post a new
                     // prompt.
                     inputMuteDialogPosted = false;
                  }
               });
            }
            break;
         case INPUT_VOLUME:
            oldInputVolume = nativeGetInputVolume();
            // inputVolume changes only here and in getNativeInputVolume. setMikeGain does not
            // touch it. AudioEngine is told only when the value read back differs from the cached
            // one, so re-reporting the same level does not fire a notification.
            if (oldInputVolume != inputVolume) {
               inputVolume = oldInputVolume;
               AudioEngine.controlChanged(1);
            }
            break;
         case OUTPUT_MUTE:
            outputMuteFlag = nativeIsOutputMuted();
            if (outputMuteFlag && !outputMuteDialogPosted) {
               outputMuteDialogPosted = true;
               SwingUtilities.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     // outputMuteFlag is checked again on the event thread. If the output was
                     // unmuted before this runnable ran, no dialog is shown, and the posted flag
                     // is still cleared below.
                     if (outputMuteFlag) {
                        int response = ModalDialog.showConfirmDialog(
                           owner, i18n.getString(StringsProperties.
                           WINAUDIO_MASTER_MUTE_QUERY), i18n.getString(StringsProperties.
                           WINAUDIO_WARNING_TITLE), JOptionPane.YES_NO_OPTION,
                           JOptionPane.WARNING_MESSAGE);
                        if (response == JOptionPane.YES_OPTION) {
                           //hand the unmute off to the native worker.
                           nativeRequest(new Runnable()
                           {
                              public void run()
                              {
                                 if (nativeIsOutputMuted()) {
                                    nativeMuteOutput(false);
                                 }
                              }
                           }, "controlChanged - mute output");
                        }
                     }
                     outputMuteDialogPosted = false;
                  }
               });
            }
            break;
         case OUTPUT_VOLUME:
            oldOutputVolume = nativeGetOutputVolume();
            // This is the output version of the input volume check: outputVolume changes only here
            // and in getNativeOutputVolume, and notification code 2 is sent only on a real change.
            if (oldOutputVolume != outputVolume) {
               outputVolume = oldOutputVolume;
               AudioEngine.controlChanged(2);
            }
            break;
      }
   }

   /**
    * Free the microphone device.
    */
   public void closeMike()
   {
      nativeRequest(new Runnable()
      {
         public void run()
         {
            nativeCloseInputDevice();
         }
      }, "closeMike");
   }

   /**
    * Free the speaker device.
    */
   public void closeSpkr()
   {
      nativeRequest(new Runnable()
      {
         public void run()
         {
            nativeCloseOutputDevice();
         }
      }, "closeSpkr");
   }

   /**
    * Establish a connection to an input device.
    *
    * @param deviceHnd the device connection handle. A <code>null</code> value
    * corresponds to the default run-time specified input device.
    */
   private void connectInputDevice(String deviceHnd)
   {
      /* A null or empty string device handle corresponds to the default
       * run-time specified input device.
       */
      if (deviceHnd == null || deviceHnd.trim().equals("")) {
         // A blank handle is treated like null, which means the default device.
         deviceHnd = DEFAULT;
      }
      setInputDevice(deviceHnd);
      // Code 1 is also what controlChanged sends for input volume changes.
      AudioEngine.controlChanged(1);
   }

   /**
    * Establish a connection to an output device.
    *
    * @param deviceHnd the device connection handle. A <code>null</code> value
    * corresponds to the default run-time specified output device.
    */
   private void connectOutputDevice(String deviceHnd)
   {
      /* A null or empty string device handle corresponds to the default
       * run-time specified output device.
       */
      if (deviceHnd == null || deviceHnd.trim().equals("")) {
         deviceHnd = DEFAULT;
      }
      setOutputDevice(deviceHnd);
      AudioEngine.controlChanged(2);
   }

   /** The button for invoking a selection candidate refresh pass. */
   private JButton refreshBtn;

   /**
    * A refresh in progress is marked by a value above zero. The value is used only on the event
    * thread, by the refresh listeners and the selection listener.
    */
   private int refreshRefCount = 0;

   private JComponent createDeviceSelectionPanel(final JButton okBtn, final CList list,
      final ActionListener refreshBtnAL, final ActionListener selectionAL,
      final boolean input)
   {
      ListSelectionListener listSelectionListener = new ListSelectionListener()
      {
         public void valueChanged(ListSelectionEvent e)
         {
            okBtn.setEnabled(list.getSelectedIndex() >= 0);
            // refreshRefCount is non-zero while a refresh is filling the list. Selection changes
            // made by the program during that time still update the OK button, but they do not
            // reach selectionAL.
            if (refreshRefCount == 0) {
               selectionAL.actionPerformed(null);
            }
         }
      };
      return createDeviceSelectionPanel(okBtn, list, refreshBtnAL,
         listSelectionListener, input);
   }

   private JComponent createDeviceSelectionPanel(final JButton okBtn,
      final CList list, final ActionListener refreshBtnAL, final
      ListSelectionListener listSelectionListener, final boolean input)
   {
      //
      // Allow only single device selection - no range or disjoint selections.
      //
      list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      /*
       * Double-clicking a list entry activates the "ok" button.
       */
      list.addMouseListener(new MouseAdapter()
      {
         public void mouseReleased(MouseEvent e)
         {
            // A double-click behaves like pressing OK. doClick does nothing while the button is
            // disabled.
            if (e.getClickCount() == 2) {
               okBtn.doClick();
            }
         }
      });

      //
      // Add a list selection listener.
      //
      list.addListSelectionListener(listSelectionListener);

      //
      // Add the list to a scroll pane to allow device selection as well as
      // providing scroll bars should the list of devices exceed the selection
      // dialog size.
      //
      JScrollPane scrollPane = new JScrollPane(list,
         JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
         JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

      //
      // A button allowing an operator to initiate a device selection
      // refresh pass.
      //
      refreshBtn = new JButton(i18n.getString(StringsProperties.
         WINAUDIO_REFRESH_BTN_NAME));

      refreshBtn.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // The listener is detached while the button-triggered refresh runs, so the list reload
            // and auto-select cause no selection events at all. The refresh sets the OK button
            // state itself.
            list.removeListSelectionListener(listSelectionListener);
            refreshBtnAL.actionPerformed(e);
            list.addListSelectionListener(listSelectionListener);
         }
      });

      //
      // Add the refresh button panel.
      //
      JPanel refreshPanel;
      refreshPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 12));
      refreshPanel.add(refreshBtn);

      //
      // Compose an enclosing panel for the selection text, refresh button and
      // scroll pane
      //
      final JPanel selectionPanel = new JPanel();
      selectionPanel.setLayout(new BorderLayout());
      String selectionText;
      if (input) {
         selectionText = "WinAudio.inputSelectionText";
      }
      else {
         selectionText = "WinAudio.outputSelectionText";
      }
      selectionPanel.add(createTextPanel(selectionText), BorderLayout.NORTH);
      selectionPanel.add(refreshPanel, BorderLayout.CENTER);
      selectionPanel.add(scrollPane, BorderLayout.SOUTH);

      /*
       * Pass focus received by the panel on to the device list.
       */
      selectionPanel.addFocusListener(new FocusAdapter()
      {
         public void focusGained(FocusEvent e)
         {
            list.requestFocus();
         }
      });

      /*
       * Refresh and auto-select the list whenever the panel becomes
       * showing to provide immediate status for the list entries.
       */
      selectionPanel.addHierarchyListener(new HierarchyListener()
      {
         public void hierarchyChanged(HierarchyEvent he)
         {
            long flags = he.getChangeFlags();
            // SHOWING_CHANGED fires when the panel is shown and again when it is hidden. The
            // isShowing check limits the refresh to the moment it becomes visible. This path calls
            // refreshBtnAL with the listener still attached, so refreshRefCount is what holds
            // selectionAL back.
            if ((flags & HierarchyEvent.SHOWING_CHANGED) != 0 &&
               selectionPanel.isShowing()) {
               refreshBtnAL.actionPerformed(null);
            }
         }
      });

      return selectionPanel;
   }

   private JPanel createTextPanel(String textI18nTag)
   {
      MultilineLabel label = new MultilineLabel(i18n.getStringLegacy(textI18nTag));
      // The label takes keyboard focus only for these two return values, so a screen reader can
      // reach the text. For any other value it stays out of the focus order.
      if (Platform.usingScreenReader() == 1 ||
         Platform.usingScreenReader() == -1) {
         label.setFocusable(true);
      }
      JPanel innerPanel = new JPanel();
      innerPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
      innerPanel.add(label);

      JPanel outerPanel = new JPanel();
      outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.Y_AXIS));
      // The glue above and below centers the label vertically inside the box.
      outerPanel.add(Box.createGlue());
      outerPanel.add(innerPanel);
      outerPanel.add(Box.createGlue());

      return outerPanel;
   }

   /**
    * Flush the data in the input device buffer.
    */
   public void flushMike()
   {
      nativeRequest(new Runnable()
      {
         public void run()
         {
            nativeFlushInputDevice();
         }
      }, "flushMike");
   }

   /**
    * Flush the data in the output device buffer.
    */
   public void flushSpkr()
   {
      nativeRequest(new Runnable()
      {
         public void run()
         {
            nativeFlushOutputDevice();
         }
      }, "flushSpkr");
   }

   private String inputDevice;

   /**
    * Get the current input device connection handle.
    *
    * @return the input device connection handle. A <code>null</code> value
    * corresponds to the default run-time specified input device.
    */
   public String getInputDevice()
   {
      // A Runnable cannot return a value, so the task writes its result into the inputDevice
      // field. The field is read only after nativeRequestAndWait returns. The other get* wrappers
      // pass their results back through their own fields in the same way.
      nativeRequestAndWait(new Runnable()
      {
         public void run()
         {
            inputDevice = nativeGetInputDevice();
         }
      }, "getInputDevice");

      return inputDevice;
   }

   /**
    * Get the list of available input device connection handles.
    *
    * @return an array of input device connection handles.
    */
   public String[] getInputDeviceList()
   {
      // The enumeration is called directly on the caller's thread here. The selection panels make
      // the same native call through the worker instead.
      return nativeEnumerateInputDevices();
   }

   private String inputDeviceDisplayName;

   /**
    * Get the display name string for an input device.
    *
    * @param deviceHnd the device connection handle. A <code>null</code> value
    * corresponds to the default run-time specified input device.
    */
   public String getInputDeviceDisplayName(final String deviceHnd)
   {
      nativeRequestAndWait(new Runnable()
      {
         public void run()
         {
            inputDeviceDisplayName = nativeGetInputDeviceDisplayName(deviceHnd);
         }
      }, "getInputDeviceDisplayName");
      return inputDeviceDisplayName;
   }

   /**
    * Return a panel containing an information message and the form and a
    * device selection list to allow a user to choose an input device.
    *
    * @param okBtn the dialog "Ok" button.
    * @param selectionAL the device selection action listener.
    *
    * @return a panel containing downstream-compatible information message and
    * the form and list used for input device selection.
    */
   public DeviceSelectionPanel getInputDeviceSelectionPanel(final JButton okBtn,
      final ActionListener selectionAL)
   {
      DeviceSelectionPanel panel = new DeviceSelectionPanel(okBtn, selectionAL)
      {
         CList list;

         /**
          * Perform any action required to apply a new input device selection.
          */
         public void apply()
         {
            int selectedIdx = list.getSelectedIndex();
            if (selectedIdx >= 0) {
               try {
                  // selectedIdx refers to the handle array from the most recent refresh. If
                  // connecting fails in any way, the error is logged and shown without blocking,
                  // and the selection is left as it was.
                  connectInputDevice(inputDeviceHnds[selectedIdx]);
               }
               catch (Throwable t) {
                  LogSupport.message(this, "inputDeviceSelectionOkBtn",
                     "Cant connect to selected audio device: " + t);
                  ModalDialog.showMessageDialogAsync(-1, okBtn,
                     i18n.getString(StringsProperties.
                     WINAUDIO_CANT_CONNECT_AUDIO_DEVICE), i18n.getString(StringsProperties.
                     WINAUDIO_ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
               }
            }
         }

         /**
          * Setup the panel for the input device specified.
          *
          * @param okBtn the panel "Ok" button.
          * @param selectionAL action listener for input device selection.
          */
         public void setup(final JButton okBtn,
            final ActionListener selectionAL)
         {
            list = new CList();

            ActionListener refreshBtnAL = new ActionListener()
            {
               public void actionPerformed(ActionEvent ae)
               {
                  // The counter goes up before any list change and back down at the end, which
                  // marks the refresh as in progress for the selection listener.
                  refreshRefCount++;
                  int curDevIdx = -1;

                  nativeRequestAndWait(new Runnable()
                  {
                     public void run()
                     {
                        inputDeviceHnds = nativeEnumerateInputDevices();
                     }
                  }, "nativeEnumerateInputDevices");
                  // The names array is built index for index from inputDeviceHnds. apply() depends
                  // on this, because it uses the list's selected index directly as an index into
                  // inputDeviceHnds. This line assumes the enumeration returned a non-null array.
                  inputDeviceNames = new String[inputDeviceHnds.length];

                  for (int i = 0; i < inputDeviceHnds.length; i++) {
                     inputDeviceNames[i] =
                        getInputDeviceDisplayName(inputDeviceHnds[i]);
                     // When inputDeviceHnd is null (the default device), nothing matches,
                     // curDevIdx stays -1 and OK ends up disabled. Each enumerated handle must be
                     // non-null for equals to be called on it.
                     if (inputDeviceHnds[i].equals(inputDeviceHnd)) {
                        curDevIdx = i;
                     }
                  }
                  list.setListData(inputDeviceNames);

                  /*
                   * Disable the selection Ok button before auto-selecting the
                   * the current device to ensure the enabled state is properlly
                   * initialized.
                   */
                  okBtn.setEnabled(false);
                  // selectionAL is told about the reset once, with a null event, before the
                  // current device is selected again. The selection made by setSelectedIndex below
                  // does not reach it.
                  selectionAL.actionPerformed(null);
                  /*
                   * If we found the current device, select it.
                   */
                  if (curDevIdx >= 0) {
                     // Selecting the current device enables OK. Without a match, OK stays disabled
                     // until the user picks an entry.
                     list.setSelectedIndex(curDevIdx);
                     okBtn.setEnabled(true);
                  }
                  else {
                     okBtn.setEnabled(false);
                  }
                  refreshRefCount--;
               }
            };
            selectionPanel = createDeviceSelectionPanel(okBtn, list, refreshBtnAL,
               selectionAL, true);
         }
      };

      return panel;
   }

   /**
    * Return the current analog microphone boost as a value from 0-100.
    *
    * @return the microphone boost scaled from 0 to 100 or -1 if not supported.
    */
   public int getMikeBoost()
   {
      // Not currently supported in Windows.
      return -1;
   }

   /** The current mike gain setting in percent 0-100. */
   private int inputVolume  = -1;
   /**
    * Return the current microphone gain level as a value from 0-100.
    *
    * @return the microphone gain scaled from 0 to 100.
    */
   public int getMikeGain()
   {
      // -1 means the gain has not been read yet, so it is fetched once. After that the cached
      // value is returned.
      if (inputVolume < 0) {
         getNativeInputVolume();
      }
      return inputVolume;
   }

   private int getNativeInputVolume()
   {
      nativeRequestAndWait(new Runnable()
      {
         public void run()
         {
            inputVolume = nativeGetInputVolume();
         }
      }, "getNativeInputVolume");

      return inputVolume;
   }

   private String outputDevice;

   /**
    * Get the current output device connection handle.
    *
    * @return the device connection handle. A <code>null</code> value
    * corresponds to the default run-time specified output device.
    */
   public String getOutputDevice()
   {
      nativeRequestAndWait(new Runnable()
      {
         public void run()
         {
            outputDevice = nativeGetOutputDevice();
         }
      }, "getOutputDevice");

      return outputDevice;
   }

   private int openInputDevice = -1;

   /**
    * Open the current input device.
    *
    * @return the actual input sample rate.
    */
   private int getOpenInputDevice(final int rate, final int millis)
   {
      nativeRequestAndWait(new Runnable()
      {
         public void run()
         {
            openInputDevice = nativeOpenInputDevice(rate, millis);
         }
      }, "getOpenInputDevice");

      return openInputDevice;
   }

   private int openOutputDevice = -1;

   /**
    * Open the current output device.
    *
    * @return the actual output sample rate.
    */
   private int getOpenOutputDevice(final int rate, final int millis)
   {
      nativeRequestAndWait(new Runnable()
      {
         public void run()
         {
            openOutputDevice = nativeOpenOutputDevice(rate, millis);
         }
      }, "getOpenOutputDevice");

      return openOutputDevice;
   }

   /**
    * Get the list of available output device connection handles.
    *
    * @return an array of output device connection handles.
    */
   public String[] getOutputDeviceList()
   {
      return nativeEnumerateOutputDevices();
   }

   private String outputDeviceDisplayName;
   /**
    * Get the display friendly name string for an output device.
    *
    * @param deviceHnd the device connection handle.
    */
   public String getOutputDeviceDisplayName(final String deviceHnd)
   {
      nativeRequestAndWait(new Runnable()
      {
         public void run()
         {
            outputDeviceDisplayName =
               nativeGetOutputDeviceDisplayName(deviceHnd);
         }
      }, "getOutputDeviceDisplayName");

      return outputDeviceDisplayName;
   }

   /**
    * Return a panel containing an information message and the form and a
    * device selection list to allow a user to choose an output device.
    *
    * @param okBtn the dialog "Ok" button.
    * @param selectionAL the device selection action listener.
    *
    * @return a panel containing downstream-compatible information message and
    * the form and list used for output device selection.
    */
   public DeviceSelectionPanel getOutputDeviceSelectionPanel(final JButton okBtn,
      final ActionListener selectionAL)
   {
      DeviceSelectionPanel panel = new DeviceSelectionPanel(okBtn, selectionAL)
      {
         CList list;

         /**
          * Perform any action required to apply a new output device selection.
          */
         public void apply()
         {
            int selectedIdx = list.getSelectedIndex();
            if (selectedIdx >= 0) {
               try {
                  connectOutputDevice(outputDeviceHnds[selectedIdx]);
               }
               catch (Throwable t) {
                  LogSupport.message(this, "outputDeviceSelectionOkBtn",
                     "Cant connect to selected audio device: " + t);
                  ModalDialog.showMessageDialogAsync(-1, okBtn,
                     i18n.getString(StringsProperties.
                     WINAUDIO_CANT_CONNECT_AUDIO_DEVICE), i18n.getString(StringsProperties.
                     WINAUDIO_ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
               }
            }
         }

         /**
          * Setup the panel for the ouput device specified.
          *
          * @param okBtn the panel "Ok" button.
          * @param selectionAL action listener for output device selection.
          */
         public void setup(final JButton okBtn,
            final ActionListener selectionAL)
         {
            list = new CList();

            ActionListener refreshBtnAL = new ActionListener()
            {
               public void actionPerformed(ActionEvent ae)
               {
                  refreshRefCount++;
                  int curDevIdx = -1;

                  nativeRequestAndWait(new Runnable()
                  {
                     public void run()
                     {
                        outputDeviceHnds = nativeEnumerateOutputDevices();
                     }
                  }, "nativeEnumerateOutputDevices");
                  // Same as the input refresh: outputDeviceNames lines up with outputDeviceHnds
                  // index for index, and apply() uses the selected index as an index into
                  // outputDeviceHnds.
                  outputDeviceNames = new String[outputDeviceHnds.length];

                  for (int i = 0; i < outputDeviceHnds.length; i++) {
                     outputDeviceNames[i] =
                        getOutputDeviceDisplayName(outputDeviceHnds[i]);
                     // A null outputDeviceHnd (the default device) matches no entry, so nothing is
                     // selected and OK stays disabled.
                     if (outputDeviceHnds[i].equals(outputDeviceHnd)) {
                        curDevIdx = i;
                     }
                  }
                  list.setListData(outputDeviceNames);

                  /*
                   * Disable the selection Ok button before auto-selecting the
                   * the current device to ensure the enabled state is properlly
                   * initialized.
                   */
                  okBtn.setEnabled(false);
                  selectionAL.actionPerformed(null);
                  /*
                   * If we found the current device, select it.
                   */
                  if (curDevIdx >= 0) {
                     list.setSelectedIndex(curDevIdx);
                     okBtn.setEnabled(true);
                  }
                  else {
                     okBtn.setEnabled(false);
                  }
                  refreshRefCount--;
               }
            };
            selectionPanel = createDeviceSelectionPanel(okBtn, list,
               refreshBtnAL, selectionAL, false);
         }
      };

      return panel;
   }

   /** The current spkr volume in percent 0-100. */
   private int outputVolume  = -1;

   /**
    * Return the current speaker volume as a value from 0-100.
    *
    * @return the speaker volume scaled from 0 to 100.
    */
   public int getSpkrVolume()
   {
      // The speaker volume uses the same lazy read as getMikeGain, with -1 meaning it has not been
      // read yet.
      if (outputVolume < 0) {
         getNativeOutputVolume();
      }
      return outputVolume;
   }

   private int getNativeOutputVolume()
   {
      nativeRequestAndWait(new Runnable()
      {
         public void run()
         {
            outputVolume = nativeGetOutputVolume();
         }
      }, "getNativeOutputVolume");

      return outputVolume;
   }

   /**
    * Initialize this audio support implementation.
    */
   public void initialize()
   {
      //
      // Interrupt a control monitor thread that may already exist.
      //
      if (monitorThread != null) {
         // An existing monitor thread is interrupted before a new one is started, and the field is
         // then replaced. The older thread clears monitorThread to null when it ends, which may
         // happen after the new thread has been stored.
         monitorThread.interrupt();
      }
      //
      // Start a new control monitor thread.
      //
      monitorThread = new WorkerThread(new Runnable()
      {
         public void run()
         {
            // stopMonitoring is cleared each time monitoring starts. terminate sets it to true on
            // the worker.
            stopMonitoring = false;
            nativeMonitorControls();
            monitorThread = null;
         }
      }, "AudioControlsMonitor");
      // As a daemon thread, the monitor does not keep the JVM alive while nativeMonitorControls is
      // blocked.
      monitorThread.setDaemon(true);
      monitorThread.start();
   }

   /**
    * Returns <code>true</code> to indicate full duplex operation is supported.
    */
   public boolean supportsFullDuplex()
   {
      return true;
   }

   /**
    * Returns <code>true</code> to indicate input device selection is supported.
    */
   public boolean isInputDeviceSelectionSupported()
   {
      return true;
   }

   /**
    * Returns <code>true</code> to indicate output device selection is supported.
    */
   public boolean isOutputDeviceSelectionSupported()
   {
      return true;
   }

   public int openMike(int desiredRate)
   {
      int actualRate = getOpenInputDevice(desiredRate, INPUT_BUFFER_MILLIS);
      // A null handle means the default device was used. Once the device is open, the handle the
      // native side reports is stored and listeners are told, so later refreshes can mark it as
      // current.
      if (inputDeviceHnd == null) {
         inputDeviceHnd = getInputDevice();
         AudioEngine.controlChanged(1);
      }
      return actualRate;
   }

   public int openSpkr(int desiredRate)
   {
      int actualRate = getOpenOutputDevice(desiredRate, OUTPUT_BUFFER_MILLIS);
      // This is the same default-device step for the output: store the reported handle after
      // opening and notify with code 2.
      if (outputDeviceHnd == null) {
         outputDeviceHnd = getOutputDevice();
         AudioEngine.controlChanged(2);
      }
      return actualRate;
   }

   /**
    * Read the specified number of samples from the microphone device.
    *
    * @param sampleArray the output sample array.
    * @param offset the initial array index to store the first sample read.
    * @param length the number of samples to read.
    */
   public void readMike(short[] sampleArray, int offset, int length)
   {
      // Samples are read on the caller's thread, not through the worker, so this does not wait
      // behind queued control requests.
      nativeReadInputDevice(sampleArray, offset, length);
   }

   /**
    * Queue up a Native Worker task without waiting for it to run.
    *
    *@param r the runnable to execute.
    *@param reason the reason string to be logged
    */

   private void nativeRequest(Runnable r, String reason)
   {
      // Every native call that goes through this method or nativeRequestAndWait runs on the single
      // NativeWorker thread, in the order queued. workerLock makes the null check, the startWorker
      // call and the invoke happen as one step, so concurrent callers never start two workers.
      // Here the caller does not wait for the runnable to finish.
      synchronized(workerLock) {
         if (AudioDebug.NATIVE.isEnabled()) {
            LogSupport.message("set: " + reason);
         }
         //
         //Launch a Native Worker to set the value.
         //
         if (nativeWorker == null) {
            startWorker();
         }
         nativeWorker.invoke(r, false);
      }
   }

   /**
    * Queue up a Native Worker task and wait for it to complete.
    *
    *@param r the runnable to execute.
    *@param reason the reason string to be logged
    */
   private void nativeRequestAndWait(Runnable r, String reason)
   {
      // Same as nativeRequest, except the caller waits for the runnable to finish. The lock stays
      // held for that whole time, so every other caller of either method blocks until this task is
      // done. Calling this from inside a task already running on the worker would make the worker
      // wait on itself.
      synchronized(workerLock) {
         if (AudioDebug.NATIVE.isEnabled()) {
            LogSupport.message("setAndWait: " + reason);
         }
         //
         //Launch a Native Worker to set the value.
         //
         if (nativeWorker == null) {
            startWorker();
         }
         nativeWorker.invoke(r, true);
      }
   }

   /**
    * Set the microphone input device.
    *
    * @param deviceHnd the device connection handle or <code>null</code> to
    * select the default run-time specified input device.
    */
   public void setInputDevice(final String deviceHnd)
   {
      // The handle is read back from the native side after it is set, rather than storing
      // deviceHnd, so inputDeviceHnd holds whatever the native side reports. Logging the display
      // name costs another round trip to the worker.
      nativeRequestAndWait(new Runnable()
      {
         public void run()
         {
            nativeSetInputDevice(deviceHnd);
         }
      }, "setInputDevice");

      /*
       * Now update the connection handle and log the selected device.
       */
      inputDeviceHnd = getInputDevice();
      LogSupport.message(this, "setInputDevice",
            "input device = " + (inputDeviceHnd == null ? "DEFAULT (null)" :
            (getInputDeviceDisplayName(inputDeviceHnd) + " (" +
            inputDeviceHnd + ")")));
   }

   /**
    * Set the microphone boost.
    *
    * @param percent value ranging from 0 (min) to 100 (max).
    */
   public void setMikeBoost(int percent)
   {
      // Not currently supported in Windows.
   }

   /**
    * Set the microphone input gain.
    *
    * @param percent value ranging from 0 (min) to 100 (max).
    */
   public void setMikeGain(final int percent)
   {
      // This is queued without waiting and does not update inputVolume. The cached gain changes
      // only when a volume control change is read back in controlChanged.
      nativeRequest(new Runnable()
      {
         public void run()
         {
            nativeSetInputVolume(percent);
         }
      }, "setMikeGain");
   }

   /**
    * Set the speaker output device.
    *
    * @param deviceHnd the device connection handle or <code>null</code> to
    * select the default run-time specified output device.
    */
   public void setOutputDevice(final String deviceHnd)
   {
      // This follows the same steps as setInputDevice: set on the worker, read the handle back,
      // then log it.
      nativeRequestAndWait(new Runnable()
      {
         public void run()
         {
            nativeSetOutputDevice(deviceHnd);
         }
      }, "setOuptutDevice");

      /*
       * Now update the connection handle and log the selected device.
       */
      outputDeviceHnd = getOutputDevice();
      LogSupport.message(this, "setOutputDevice",
         "output device = " + (outputDeviceHnd == null ? "DEFAULT (null)" :
         (getOutputDeviceDisplayName(outputDeviceHnd) + " (" +
         outputDeviceHnd + ")")));
   }

   /**
    * Set the parent component to be used for modal dialogs.
    *
    * @param owner the parent component used for modal dialog ownership.
    */
   public void setOwner(Component owner)
   {
      this.owner = owner;
   }

   /**
    * Set the speaker output volume.
    *
    * @param percent value ranging from 0 (min) to 100 (max).
    */
   public void setSpkrVolume(final int percent)
   {
      nativeRequest(new Runnable()
      {
         public void run()
         {
            nativeSetOutputVolume(percent);
         }
      }, "setSpkrVolume");
   }

   private void startWorker()
   {
      synchronized(workerLock) {
         // Checked again under the lock. nativeRequest and nativeRequestAndWait already hold
         // workerLock when they call this, and the lock is reentrant, so this nested synchronized
         // does not block them.
         if (nativeWorker == null) {
            nativeWorker = new NativeWorker();
            nativeWorker.start();
         }
      }
   }

   private void stopWorker()
   {
      synchronized(workerLock) {
         // terminate always reaches this after a nativeRequestAndWait, which has just started a
         // worker, so nativeWorker is not null here. Once it is cleared, the next nativeRequest or
         // nativeRequestAndWait starts a fresh worker.
         nativeWorker.interrupt();
         nativeWorker = null;
      }
   }

   /**
    * Terminate the audio support subsystem.
    */
   public void terminate()
   {
      nativeRequestAndWait(new Runnable()
      {
         public void run()
         {
            // Both steps run on the worker thread, so nativeTerminate comes after every task
            // queued before terminate. stopMonitoring is set before the native side is torn down.
            stopMonitoring = true;
            nativeTerminate();
         }
      }, "nativeTerminate");

      // The worker is stopped only after the terminate task has finished, because
      // nativeRequestAndWait blocked until then.
      stopWorker();
   }

   /**
    * Write the specified buffered sample array to the speaker device.
    *
    * @param sampleArray the input sample array.
    * @param offset the initial array index of the first sample to write.
    * @param length the number of samples to write.
    */
   public void writeSpkr(short[] sampleArray, int offset, int length)
   {
      // Samples are written on the caller's thread, outside the worker queue, like readMike.
      nativeWriteOutputDevice(sampleArray, offset, length);
   }

   private String[] inputEnumeration = null;

   private boolean inputMuteFlag = false;

   private String[] outputEnumeration = null;

   private boolean outputMuteFlag = false;
}
