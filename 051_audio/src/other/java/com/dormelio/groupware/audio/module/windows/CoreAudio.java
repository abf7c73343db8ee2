/*
 * Wraps a native audio library behind the AudioSupport interface, opening, reading, writing,
 * flushing and closing the input and output devices, and exposing volume, mute, boost and device
 * selection. Most native calls are funnelled through one lazily started NativeWorker:
 * nativeRequest queues work without waiting, while nativeRequestAndWait is used where the caller
 * then reads a result field the runnable wrote. A separate daemon monitor thread runs
 * nativeMonitorControls, which calls back into controlChanged so cached volumes, boost and mute
 * state stay current and AudioEngine is notified. Two device selection panels enumerate devices
 * through the worker, show display names and connect the chosen handle when apply is called.
 */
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
    /**
     * Value used for the default device; because it is null, a blank handle passed to
     * connectInputDevice or connectOutputDevice is sent to the native setter as null.
     */
    private static final String DEFAULT = null;

    /**
     * Buffer length, in milliseconds, requested when opening the input device.
     */
    private static final int INPUT_BUFFER_MILLIS = 4000;

    /**
     * Base name given to System.loadLibrary, which maps it to the platform's library file name and
     * searches java.library.path.
     */
    private static final String LIB_NAME = "CoreAudio";

    /**
     * Buffer length, in milliseconds, requested when opening the output device.
     */
    private static final int OUTPUT_BUFFER_MILLIS = 1000;

    /**
     * Control handles passed by native code to controlChanged; each value selects one branch of
     * its switch, and any other value is ignored.
     */
    private static final int INPUT_MUTE = 1;

    private static final int INPUT_VOLUME = 2;

    private static final int INPUT_BOOST = 3;

    private static final int OUTPUT_MUTE = 4;

    private static final int OUTPUT_VOLUME = 5;

    private static String nativeVersion = null;

    /**
     * Runs once, when the class is initialized; if the library can't be found, loadLibrary throws
     * UnsatisfiedLinkError and the class can't be used at all. The version string is read here
     * only so it can be logged.
     */
    static
    {
        System.loadLibrary(LIB_NAME);
        nativeVersion = nativeGetVersion();
        LogSupport.message("Loaded native library " + LIB_NAME + ", version "
                + nativeVersion);
    }

    /**
     * Loops in native code, reading the latest audio control values and
     * reporting changes by calling controlChanged.
     */
    private native void nativeMonitorControls();

    /**
     * Latency queries are called directly from the caller's thread rather than through the worker;
     * see getLatentInputSamplesCount.
     */
    private static native int nativeGetLatentInputSamplesCount();

    private static native int nativeGetLatentOutputSamplesCount();

    private static native void nativeCloseInputDevice();

    private static native void nativeCloseOutputDevice();

    /**
     * Returns device handles; each handle is later passed to the matching display name method and
     * to nativeSetInputDevice or nativeSetOutputDevice.
     */
    private static native String[] nativeEnumerateInputDevices();

    private static native String[] nativeEnumerateOutputDevices();

    private static native void nativeFlushInputDevice();

    private static native void nativeFlushOutputDevice();

    private static native int nativeGetInputBoost();

    private static native String nativeGetInputDevice();
    
    private static native String nativeGetInputDeviceDisplayName(String deviceHnd);

    private static native int nativeGetInputVolume();

    private static native String nativeGetOutputDevice();
    
    private static native String nativeGetOutputDeviceDisplayName(String deviceHnd);

    private static native int nativeGetOutputVolume();

    private static native String nativeGetVersion();

    private static native boolean nativeIsInputMuted();

    private static native boolean nativeIsOutputMuted();

    private static native void nativeMuteInput(boolean mute);

    private static native void nativeMuteOutput(boolean mute);

    /**
     * Takes the desired sample rate and a buffer length in milliseconds and returns an int that
     * openMike hands back to its caller as the actual rate.
     */
    private static native int nativeOpenInputDevice(int desiredRate, int bufferMillis);

    private static native int nativeOpenOutputDevice(int desiredRate, int bufferMillis);

    /**
     * Sample transfer is called straight from readMike and writeSpkr, not through the worker, so
     * it doesn't wait behind queued control requests.
     */
    private static native void nativeReadInputDevice(short[] samples, int samplesOff, int samplesCnt);

    private static native void nativeSetDebug(boolean debug);

    private static native void nativeSetInputDevice(String deviceHnd);

    private static native void nativeSetInputVolume(int percent);

    private static native void nativeSetOutputDevice(String deviceHnd);

    private static native void nativeSetOutputVolume(int percent);

    private static native void nativeTerminate();

    private static native void nativeWriteOutputDevice(short[] samples, int samplesOff, int samplesCnt);

    /**
     * Localized strings for this class.
     */
    private I18n i18n = I18n.create(this);

    /**
     * Handle of the input device last read back after setInputDevice or the first openMike; the
     * refresh code matches it against enumerated handles to preselect the current device.
     */
    private String inputDeviceHnd = null;

    /**
     * Handles from the last enumeration, index-aligned with inputDeviceNames and so with the rows
     * of the input list; apply uses the selected row index straight into this array.
     */
    private String[] inputDeviceHnds = null;

    private String[] inputDeviceNames = null;

    private String inputSourceName = null;

    /**
     * Runs the native control monitor, which does not return until
     * terminated.
     */
    private Thread monitorThread = null;

    /**
     * Output counterpart of inputDeviceHnd, set by setOutputDevice and the first openSpkr.
     */
    private String outputDeviceHnd = null;

    /**
     * Output handles from the last enumeration, index-aligned with outputDeviceNames and the
     * output list rows.
     */
    private String[] outputDeviceHnds = null;

    private String[] outputDeviceNames = null;

    /**
     * Parent component for the mute warning dialogs; stays null until setOwner is called.
     */
    private Component owner = null;

    /**
     * Set true by terminate and false when a monitor thread starts running.
     */
    private boolean stopMonitoring = false;

    private String[] inputEnumeration = null;

    /**
     * Result slot written by the worker runnable in getInputDevice and returned once it has run;
     * if the native call fails, the value from the previous call is returned.
     */
    private String inputDevice = null;

    /**
     * Result slot for getInputDeviceDisplayName, shared by every call, so a failed lookup returns
     * the name found by the previous call.
     */
    private String inputDeviceDisplayName = null;

    /**
     * Cached input volume; -1 means not yet known, which makes getMikeGain read it from the
     * device.
     */
    private int inputVolume = -1;

    /**
     * Latest input mute state, read in controlChanged when the monitor reports INPUT_MUTE.
     */
    private boolean inputMuteFlag = false;

    /**
     * Needed? True sample rate may be different than desired?
     */
    @SuppressWarnings("unused")
    private int openInputDevice = -1;

    private String[] outputEnumeration = null;

    private String outputDevice = null;

    private String outputDeviceDisplayName = null;

    /**
     * Cached output volume; -1 means not yet known, which makes getSpkrVolume read it from the
     * device.
     */
    private int outputVolume = -1;

    private boolean outputMuteFlag = false;

    /**
     * Needed? True sample rate may be different than desired?
     */
    @SuppressWarnings("unused")
    private int openOutputDevice = -1;

    /**
     * Single worker that runs native control requests in order; created on first use by
     * startWorker and cleared by stopWorker, so a later request starts a new one.
     */
    private NativeWorker nativeWorker = null;

    /**
     * Guards creation and use of nativeWorker; nativeRequest, nativeRequestAndWait, startWorker
     * and stopWorker all synchronize on it.
     */
    private Object workerLock = new Object();

    /**
     * Holds the value just read in controlChanged for INPUT_VOLUME, so it can be compared with the
     * cached inputVolume.
     */
    private int oldInputVolume = -1;

    private int oldOutputVolume = -1;

    /**
     * True while an input mute warning is queued or showing, so repeated INPUT_MUTE reports don't
     * stack more dialogs; cleared once the dialog is answered.
     */
    private boolean inputMuteDialogPosted = false;

    private boolean outputMuteDialogPosted = false;

    private JButton refreshBtn;

    /**
     * Greater than zero while a device list refresh is running; the selection listener built in
     * createDeviceSelectionPanel then skips its pass-through so the rows being loaded and
     * reselected aren't reported as user choices. Input and output panels share this counter.
     */
    private int refreshRefCount = 0;

    /**
     * Written inside the worker runnable and read afterwards on the calling thread, hence
     * volatile; true means the last native open threw.
     */
    private volatile boolean inputDeviceProblem = false;

    private volatile boolean outputDeviceProblem = false;

    /**
     * Cached boost level, -1 when unread or when reading it failed; written by the worker and by
     * the monitor thread through controlChanged.
     */
    private volatile int inputBoostLevel = -1;

    /**
     * False means inputBoostLevel must be re-read; setInputDevice clears it so the boost of a
     * newly chosen device is fetched on the next getMikeBoost.
     */
    private volatile boolean boostInitialized = false;

    /**
     * Construct the instance.
     */
    public CoreAudio()
    {
        // Init nativeDebug, and register for future changes.

        setDebug(AudioDebug.NATIVE.isEnabled());
        // Keeps the native debug flag in step with AudioDebug.NATIVE; each change is forwarded
        // through the worker like any other native request.
        AudioDebug.NATIVE.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                setDebug(AudioDebug.NATIVE.isEnabled());
            }
        });
    }

    /**
     * Enable native library debugging.
     */
    private void setDebug(final boolean debug)
    {
        // Queued without waiting, so the constructor returns before the native flag is applied;
        // the first call also starts the worker thread.
        nativeRequest(new Runnable()
        {
            public void run()
            {
                nativeSetDebug(debug);
            }
        }, "setDebug");
    }

    /**
     * Called from native code when an audio control value changes. Input
     * changes are reported by calling AudioEngine.controlChanged(1) and output
     * changes by calling AudioEngine.controlChanged(2).
     * 
     * @param controlHnd
     *            of changed control.
     */
    private void controlChanged(final int controlHnd)
    {
        // Runs on the thread that called nativeMonitorControls, so the native getters here are
        // called directly rather than through the worker. Dialogs are shown with
        // SwingUtilities.invokeLater because this is not the event dispatch thread.
        switch (controlHnd)
        {
            case INPUT_MUTE:
            {
                inputMuteFlag = nativeIsInputMuted();
                // Only a change to muted, with no warning already pending, posts a dialog;
                // unmuting just updates inputMuteFlag.
                if (inputMuteFlag && !inputMuteDialogPosted)
                {
                    inputMuteDialogPosted = true;
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            int response = ModalDialog.showConfirmDialog(owner, i18n
                                    .getString(StringsProperties.WINAUDIO_MIC_MUTE_QUERY), i18n
                                    .getString(StringsProperties.WINAUDIO_WARNING_TITLE),
                                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                            if (response == JOptionPane.YES_OPTION)
                            {
                                nativeRequest(new Runnable()
                                {
                                    public void run()
                                    {
                                        try
                                        {
                                            // The mute state is checked again because it can
                                            // change while the dialog is open; the input is
                                            // unmuted only if it is still muted.
                                            if (nativeIsInputMuted())
                                            {
                                                nativeMuteInput(false);
                                            }
                                        }
                                        catch (Throwable t)
                                        {
                                            LogSupport.message(this, "controlChanged", "Failed handling INPUT_MUTE: "
                                                    + t);
                                        }
                                    }
                                }, "controlChanged - mute input");
                            }
                            // Cleared on the event dispatch thread after the user answers,
                            // whichever button was chosen, so a later mute posts a new warning.
                            inputMuteDialogPosted = false;
                        }
                    });
                }
            }
                break;

            case INPUT_VOLUME:
                oldInputVolume = nativeGetInputVolume();

                // Only a real change notifies AudioEngine. Example: cached 40 and the device now
                // reports 55, so inputVolume becomes 55 and controlChanged(1) fires; a second
                // report of 55 does nothing.
                if (oldInputVolume != inputVolume)
                {
                    inputVolume = oldInputVolume;
                    AudioEngine.controlChanged(1);
                }

                break;

            case INPUT_BOOST:
            {
                int newInputBoostLevel = nativeGetInputBoost();

                // Marked initialized even when the level is unchanged, so getMikeBoost uses this
                // cached value instead of making a worker round trip.
                boostInitialized = true;

                if (newInputBoostLevel != inputBoostLevel)
                {
                    inputBoostLevel = newInputBoostLevel;
                    AudioEngine.controlChanged(1);
                }
            }
                break;

            case OUTPUT_MUTE:
                outputMuteFlag = nativeIsOutputMuted();

                if (outputMuteFlag && !outputMuteDialogPosted)
                {
                    outputMuteDialogPosted = true;
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            // Checked again on the event dispatch thread: if a later OUTPUT_MUTE
                            // report has already set outputMuteFlag back to false, no dialog
                            // appears, but the posted flag is still cleared below.
                            if (outputMuteFlag)
                            {
                                int response = ModalDialog.showConfirmDialog(owner, i18n
                                        .getString(StringsProperties.WINAUDIO_MASTER_MUTE_QUERY), i18n
                                        .getString(StringsProperties.WINAUDIO_WARNING_TITLE),
                                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                                if (response == JOptionPane.YES_OPTION)
                                {
                                    nativeRequest(new Runnable()
                                    {
                                        public void run()
                                        {
                                            try
                                            {
                                                // Re-read because the output may have been unmuted
                                                // while the dialog was open; only a still-muted
                                                // output is changed.
                                                if (nativeIsOutputMuted())
                                                {
                                                    nativeMuteOutput(false);
                                                }
                                            }
                                            catch (Throwable t)
                                            {
                                                LogSupport.message(this, "controlChanged",
                                                        "Failed handling OUTPUT_MUTE: " + t);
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

                // Same change test as the input volume; a changed value is stored and
                // AudioEngine.controlChanged(2) marks an output change.
                if (oldOutputVolume != outputVolume)
                {
                    outputVolume = oldOutputVolume;
                    AudioEngine.controlChanged(2);
                }

                break;
        }
    }

    /**
     * Calls the native method directly on the caller's thread; any Throwable, including a linkage
     * error, is logged and turned into -1.
     */
    public int getLatentInputSamplesCount()
    {
        try
        {
            return nativeGetLatentInputSamplesCount();
        }
        catch (Throwable t)
        {
            LogSupport.message(this, "getLatentInputSamplesCount", "Failed getting count: " + t);
        }
        return -1;
    }

    public int getLatentOutputSamplesCount()
    {
        try
        {
            return nativeGetLatentOutputSamplesCount();
        }
        catch (Throwable t)
        {
            LogSupport.message(this, "getLatentOutputSamplesCount", "Failed getting count: " + t);
        }
        return -1;
    }

    /**
     * Close audio input device. Failures are logged.
     */
    public void closeMike()
    {
        // Queued without waiting, so the device may still be open when closeMike returns; a
        // failure is only logged from the worker thread.
        nativeRequest(new Runnable()
        {
            public void run()
            {
                try
                {
                    nativeCloseInputDevice();
                }
                catch (Throwable t)
                {
                    LogSupport.message(this, "closeMike", "Failed closing microphone: " + t);
                }
            }
        }, "closeMike");
    }

    /**
     * Close audio output device. Failures are logged.
     */
    public void closeSpkr()
    {
        // Asynchronous like closeMike; failures are logged on the worker thread and never reach
        // the caller.
        nativeRequest(new Runnable()
        {
            public void run()
            {
                try
                {
                    nativeCloseOutputDevice();
                }
                catch (Throwable t)
                {
                    LogSupport.message(this, "closeSpkr", "Failed closing speaker: " + t);
                }
            }
        }, "closeSpkr");
    }

    /**
     * Connect to the specified input device. This is called from the audio
     * control panel's input device selection panel callback.
     * 
     * @param deviceHnd
     *            handle of selected device
     */
    private void connectInputDevice(String deviceHnd)
    {
        // A null, empty or all-whitespace handle selects DEFAULT. Example: "  " trims to "", so
        // null is passed to setInputDevice.
        if (deviceHnd == null || deviceHnd.trim().equals(""))
        {
            deviceHnd = DEFAULT;
        }
        // setInputDevice waits for the native change and reads back the device now in use, so the
        // notification below follows the switch.
        setInputDevice(deviceHnd);
        AudioEngine.controlChanged(1);
    }

    /**
     * Connect to the specified output device. This is called from the audio
     * control panel's output device selection panel callback.
     * 
     * @param deviceHnd
     *            handle of selected device
     */
    private void connectOutputDevice(String deviceHnd)
    {
        // Same blank-to-DEFAULT rule as connectInputDevice, then AudioEngine is told of an output
        // change with controlChanged(2).
        if (deviceHnd == null || deviceHnd.trim().equals(""))
        {
            deviceHnd = DEFAULT;
        }
        setOutputDevice(deviceHnd);
        AudioEngine.controlChanged(2);
    }

    /**
     * Adapts a plain ActionListener to a ListSelectionListener, then delegates to the overload
     * that builds the panel.
     */
    private JComponent createDeviceSelectionPanel(final JButton okBtn, final CList list,
            final ActionListener refreshBtnAL, final ActionListener selectionAL, boolean input)
    {
        ListSelectionListener listSelectionListener = new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // The OK button follows the list: enabled whenever a row is selected, disabled
                // when the selection is cleared, refresh or not.
                okBtn.setEnabled(list.getSelectedIndex() >= 0);
                // Selection events fired while a refresh rebuilds the list are not forwarded; the
                // refresh code calls selectionAL itself once the list is loaded.
                if (refreshRefCount == 0)
                {
                    selectionAL.actionPerformed(null); // pass-through
                    // selection
                    // event
                }
            }
        };
        return createDeviceSelectionPanel(okBtn, list, refreshBtnAL, listSelectionListener, input);
    }

    private JComponent createDeviceSelectionPanel(final JButton okBtn, final CList list,
            final ActionListener refreshBtnAL, final ListSelectionListener listSelectionListener, boolean input)
    {
        // Set up the list.

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A double click acts like pressing OK, which lets the dialog apply the clicked device.
        list.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
                if (e.getClickCount() == 2)
                {
                    okBtn.doClick();
                }
            }
        });
        list.addListSelectionListener(listSelectionListener);

        JScrollPane scrollPane = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                 JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // Build a panel for the Refresh button.

        refreshBtn = new JButton(i18n.getString(StringsProperties.WINAUDIO_REFRESH_BTN_NAME));

        // Each created panel replaces refreshBtn, so the field refers only to the button of the
        // most recently built panel.
        refreshBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Refreshing can potentially generate selection events but
                // we don't want those just now, so temporarily throw the
                // listener

                list.removeListSelectionListener(listSelectionListener);
                // The listener is re-added after the refresh returns normally; if the refresh
                // throws, it stays removed from this list.
                refreshBtnAL.actionPerformed(e);
                list.addListSelectionListener(listSelectionListener);
            }
        });

        JPanel refreshPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 12));

        refreshPanel.add(refreshBtn);

        // Build the selection panel.

        final JPanel selectionPanel = new JPanel();
        selectionPanel.setLayout(new BorderLayout());
        String selectionText;
        // Chooses the legacy i18n key for the explanatory text; the text sits above the Refresh
        // button and the list goes at the bottom.
        if (input)
        {
            selectionText = "WinAudio.inputSelectionText";
        }
        else
        {
            selectionText = "WinAudio.outputSelectionText";
        }
        selectionPanel.add(createTextPanel(selectionText), BorderLayout.NORTH);
        selectionPanel.add(refreshPanel, BorderLayout.CENTER);
        selectionPanel.add(scrollPane, BorderLayout.SOUTH);

        // Pass focus on to the list.
            selectionPanel.addFocusListener(new FocusAdapter()
            {
                // Focus given to the panel itself is moved to the list so keyboard users land on
                // the device rows.
                public void focusGained(FocusEvent e)
                {
                    list.requestFocus();
                }
            });

        // Refresh the device list whenever the panel becomes visible.
        selectionPanel.addHierarchyListener(new HierarchyListener()
        {
            public void hierarchyChanged(HierarchyEvent he)
            {
                long flags = he.getChangeFlags();
                // Only SHOWING_CHANGED events are handled, and only when the panel is now showing,
                // so the devices are enumerated again every time the panel appears, not when it is
                // hidden.
                if ((HierarchyEvent.SHOWING_CHANGED & flags) != 0)
                {
                    if (selectionPanel.isShowing())
                    {
                        // Calls the refresh listener directly, without the listener removal that
                        // the Refresh button adds; the selection listener stays attached and the
                        // refreshRefCount check suppresses pass-through instead.
                        refreshBtnAL.actionPerformed(null);
                    }
                }
            }
        });

        return selectionPanel;
    }

    private JPanel createTextPanel(String textI18nTag)
    {
        // Uses getStringLegacy because the tag is a raw key string rather than a StringsProperties
        // constant.
        MultilineLabel label = new MultilineLabel(i18n.getStringLegacy(textI18nTag));
        // Made focusable when Platform.usingScreenReader returns 1 or -1, so a screen reader can
        // reach the text by tabbing; any other value leaves the label unfocusable.
        if ((Platform.usingScreenReader() == 1)
                || (Platform.usingScreenReader() == -1)
        )
        {
            label.setFocusable(true);
        }
        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        innerPanel.add(label);

        // Having two glues lets us expand vertically but only takes one to
        // center horizontally.

        JPanel outerPanel = new JPanel();
        outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.Y_AXIS));
        outerPanel.add(Box.createGlue());
        outerPanel.add(innerPanel);
        outerPanel.add(Box.createGlue());
        return outerPanel;
    }

    /**
     * Empty the audio input device.
     */
    public void flushMike()
    {
        // Queued without waiting; the flush may not have happened yet when flushMike returns.
        nativeRequest(new Runnable()
        {
            public void run()
            {
                try
                {
                    nativeFlushInputDevice();
                }
                catch (Throwable t)
                {
                    LogSupport.message(this, "flushMike", "Failed flushing microphone: " + t);
                }
            }
        }, "flushMike");
    }

    /**
     * Empty the audio output device.
     */
    public void flushSpkr()
    {
        // Asynchronous, like flushMike; failures are logged only.
        nativeRequest(new Runnable()
        {
            public void run()
            {
                try
                {
                    nativeFlushOutputDevice();
                }
                catch (Throwable t)
                {
                    LogSupport.message(this, "flushSpkr", "Failed flushing speaker: " + t);
                }
            }
        }, "flushSpkr");
    }

    /**
     * Return the current input device. THIS CAN BE NULL.
     * 
     * @return current audio device name or null for default.
     */
    public String getInputDevice()
    {
        // Must wait, since the field set by the runnable is returned straight after this call.
        nativeRequestAndWait(new Runnable()
        {
            public void run()
            {
                try
                {
                    inputDevice = nativeGetInputDevice();
                }
                catch (Throwable t)
                {
                    LogSupport.message(this, "getInputDevice", "Can't get audio device: " + t);
                }
            }
        }, "getInputDevice");

        return inputDevice;
    }

    /**
     * Enumerates directly on the caller's thread, unlike the refresh listener, which enumerates
     * through the worker.
     */
    public String[] getInputDeviceList()
    {
        return nativeEnumerateInputDevices();
    }

    public String getInputDeviceDisplayName(final String deviceHnd)
    {
        // Waits so the shared inputDeviceDisplayName field holds this handle's name before it is
        // returned.
        nativeRequestAndWait(new Runnable()
        {
            public void run()
            {
                try
                {
                    inputDeviceDisplayName = nativeGetInputDeviceDisplayName(deviceHnd);
                }
                catch (Throwable t)
                {
                    LogSupport.message(this, "getInputDeviceDisplayName",
                            "Can't get audio device display name: " + t);
                }
            }
        }, "getInputDeviceDisplayName");

        return inputDeviceDisplayName;
    }

    /**
     * Construct a selection panel that allows the user to choose an input
     * device.
     * 
     * @param okBtn
     *            ok button for enclosing dialog
     * @param selectionAL
     *            selection ActionListener
     * @return the panel.
     */
    public DeviceSelectionPanel getInputDeviceSelectionPanel(final JButton okBtn, final ActionListener selectionAL)
    {
        // The anonymous panel keeps its own list but reads and writes the outer inputDeviceHnds,
        // so the row index chosen in apply matches the array built by the last refresh.
        DeviceSelectionPanel panel = new DeviceSelectionPanel(okBtn, selectionAL)
        {
            CList list;

            public void apply()
            {
                int selectedIdx = list.getSelectedIndex();
                // Nothing happens when no row is selected; a failure to connect is logged and
                // reported in a non-blocking error dialog parented to the OK button.
                if (selectedIdx >= 0)
                {
                    try
                    {
                        connectInputDevice(inputDeviceHnds[selectedIdx]);
                    }
                    catch (Throwable t)
                    {
                        LogSupport.message(this, "inputDeviceSelectionOkBtn", "Cant connect to selected audio device: "
                                + t);
                        ModalDialog.showMessageDialogAsync(-1, okBtn, i18n
                                .getString(StringsProperties.WINAUDIO_CANT_CONNECT_AUDIO_DEVICE), i18n
                                .getString(StringsProperties.WINAUDIO_ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
                    }
                }
            }

            public void setup(final JButton okBtn, final ActionListener selectionAL)
            {
                list = new CList();

                ActionListener refreshBtnAL = new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        // Raised for the whole refresh so the list's own selection events are not
                        // passed on; lowered again at the end.
                        refreshRefCount++; // don't pass each selection on while refreshing

                        int curDevIdx = -1;

                        nativeRequestAndWait(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    // If enumeration throws, inputDeviceHnds keeps the previous
                                    // array; it is replaced only on success.
                                    inputDeviceHnds = nativeEnumerateInputDevices();
                                }
                                catch (Throwable t)
                                {
                                    LogSupport.message(this, "setup", "Can't enumerate input devices: " + t);
                                }
                            }
                        }, "nativeEnumerateInputDevices");

                        // A null result, or no enumeration ever succeeding, becomes an empty
                        // array, so the loop below runs zero times and the list is cleared.
                        if (inputDeviceHnds == null)
                        {
                            inputDeviceHnds = new String[0];
                        }

                        inputDeviceNames = new String[inputDeviceHnds.length];
                        for (int i = 0; i < inputDeviceHnds.length; i++)
                        {
                            // Each display name is its own blocking worker round trip. Example:
                            // handles [A, B, C] with inputDeviceHnd equal to B yields three names
                            // and curDevIdx 1.
                            inputDeviceNames[i] = getInputDeviceDisplayName(inputDeviceHnds[i]);
                            if (inputDeviceHnds[i].equals(inputDeviceHnd))
                            {
                                curDevIdx = i;
                            }
                        }
                        // Replacing the list data drops the old selection; the selection listener
                        // then disables OK, and the refreshRefCount check keeps that change from
                        // being forwarded.
                        list.setListData(inputDeviceNames);

                        okBtn.setEnabled(false);

                        // Notify the selection listener.

                        selectionAL.actionPerformed(null);

                        // When the current device is present, its row is selected and OK enabled;
                        // if inputDeviceHnd is null or missing from the list, no row is selected
                        // and OK stays disabled.
                        if (curDevIdx >= 0)
                        {
                            list.setSelectedIndex(curDevIdx);
                            okBtn.setEnabled(true);
                        }
                        else
                        {
                            okBtn.setEnabled(false);
                        }

                        refreshRefCount--;
                    }
                };

                // Passing selectionAL, an ActionListener, selects the wrapping overload, which
                // adds the refreshRefCount check.
                selectionPanel = createDeviceSelectionPanel(okBtn, list, refreshBtnAL, selectionAL, true);
            }
        };
        return panel;
    }

    /**
     * Return the input boost level.
     * 
     * @return boost level, or -1 if it can't be read
     */
    public int getMikeBoost()
    {
        // Reads through the worker only when the level is not yet known; after that the cached
        // value, kept current by INPUT_BOOST reports, is returned without a native call.
        if (!boostInitialized)
        {
            getNativeInputBoost();
            boostInitialized = true;
        }

        return inputBoostLevel;
    }

    private void getNativeInputBoost()
    {
        nativeRequestAndWait(new Runnable()
        {
            public void run()
            {
                try
                {
                    // On failure the level is set to -1, and getMikeBoost still marks it
                    // initialized, so -1 is returned until the monitor reports a boost or
                    // setInputDevice clears the flag.
                    inputBoostLevel = nativeGetInputBoost();
                }
                catch (Throwable t)
                {
                    LogSupport.message(this, "getMikeBoost", "Can't get boost on current audio device: " + t);
                    inputBoostLevel = -1;
                }
            }
        }, "getMikeBoost");
    }

    /**
     * Return the input volume, reading it from the device if not known.
     * 
     * @return the input volume
     */
    public int getMikeGain()
    {
        // A negative cache means unknown; setMikeGain resets it to -1 so the next call reads the
        // new level back from the device.
        if (inputVolume < 0)
        {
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
                try
                {
                    // If this throws, inputVolume stays negative and the read is tried again on
                    // the next getMikeGain.
                    inputVolume = nativeGetInputVolume();
                }
                catch (Throwable t)
                {
                    LogSupport.message(this, "getNativeInputVolume", "Can't get volume of current audio device: " + t);
                }
            }
        }, "getNativeInputVolume");

        return inputVolume;
    }

    /**
     * Return the current output device. THIS CAN BE NULL.
     * 
     * @return current audio device name or null for default.
     */
    public String getOutputDevice()
    {
        // Waits so outputDevice holds this call's result; on failure the previous value is
        // returned.
        nativeRequestAndWait(new Runnable()
        {
            public void run()
            {
                try
                {
                    outputDevice = nativeGetOutputDevice();
                }
                catch (Throwable t)
                {
                    LogSupport.message(this, "getOutputDevice", "Can't get audio device: " + t);
                }
            }
        }, "getOutputDevice");

        return outputDevice;
    }

    /**
     * The problem flag is reset before each attempt and set inside the worker if the native open
     * throws, because an exception thrown there can't reach this thread; it is turned into a
     * RuntimeException here.
     */
    private int getOpenInputDevice(final int rate, final int millis)
    {
        inputDeviceProblem = false;
        nativeRequestAndWait(new Runnable()
        {
            public void run()
            {
                try
                {
                    openInputDevice = nativeOpenInputDevice(rate, millis);
                }
                catch (Throwable t)
                {
                    inputDeviceProblem = true;
                }
            }
        }, "getOpenInputDevice");

        if (inputDeviceProblem)
        {
            throw new RuntimeException("Failed opening input device");
        }

        // Returns the value just stored by the worker in openInputDevice.
        return openInputDevice;
    }

    /**
     * Output counterpart of getOpenInputDevice, with the same flag-and-rethrow handling of
     * failures.
     */
    private int getOpenOutputDevice(final int rate, final int millis)
    {
        outputDeviceProblem = false;
        nativeRequestAndWait(new Runnable()
        {
            public void run()
            {
                try
                {
                    openOutputDevice = nativeOpenOutputDevice(rate, millis);
                }
                catch (Throwable t)
                {
                    outputDeviceProblem = true;
                }
            }
        }, "getOpenOutputDevice");

        if (outputDeviceProblem)
        {
            throw new RuntimeException("Failed opening output device");
        }

        return openOutputDevice;
    }

    public String[] getOutputDeviceList()
    {
        // Called directly on the caller's thread rather than through the worker.
        return nativeEnumerateOutputDevices();
    }

    public String getOutputDeviceDisplayName(final String deviceHnd)
    {
        // Waits so the shared outputDeviceDisplayName field holds this handle's name before it is
        // returned.
        nativeRequestAndWait(new Runnable()
        {
            public void run()
            {
                try
                {
                    outputDeviceDisplayName = nativeGetOutputDeviceDisplayName(deviceHnd);
                }
                catch (Throwable t)
                {
                    LogSupport.message(this, "getOutputDeviceDisplayName",
                            "Can't get audio device display name: " + t);
                }
            }
        }, "getOutputDeviceDisplayName");

        return outputDeviceDisplayName;
    }

    /**
     * Construct a selection panel that allows the user to choose an output
     * device.
     * 
     * @param okBtn
     *            ok button for enclosing dialog
     * @param selectionAL
     *            selection ActionListener
     * @return the panel.
     */
    public DeviceSelectionPanel getOutputDeviceSelectionPanel(final JButton okBtn, final ActionListener selectionAL)
    {
        // Mirrors the input panel, using outputDeviceHnds and outputDeviceHnd and calling
        // connectOutputDevice in apply.
        DeviceSelectionPanel panel = new DeviceSelectionPanel(okBtn, selectionAL)
        {
            CList list;

            public void apply()
            {
                int selectedIdx = list.getSelectedIndex();
                // Nothing happens when no row is selected; a failure to connect is logged and
                // reported in a non-blocking error dialog.
                if (selectedIdx >= 0)
                {
                    try
                    {
                        connectOutputDevice(outputDeviceHnds[selectedIdx]);
                    }
                    catch (Throwable t)
                    {
                        LogSupport.message(this, "outputDeviceSelectionOkBtn", "Cant connect to selected audio device: "
                                + t);
                        ModalDialog.showMessageDialogAsync(-1, okBtn, i18n
                                .getString(StringsProperties.WINAUDIO_CANT_CONNECT_AUDIO_DEVICE), i18n
                                .getString(StringsProperties.WINAUDIO_ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
                    }
                }
            }

            public void setup(final JButton okBtn, final ActionListener selectionAL)
            {
                list = new CList();

                ActionListener refreshBtnAL = new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        refreshRefCount++; // don't pass each selection on while refreshing

                        int curDevIdx = -1;

                        nativeRequestAndWait(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    // A failed enumeration leaves the previous outputDeviceHnds; a
                                    // null array is replaced by an empty one below.
                                    outputDeviceHnds = nativeEnumerateOutputDevices();
                                }
                                catch (Throwable t)
                                {
                                    LogSupport.message(this, "setup", "Can't enumerate output devices: " + t);
                                }
                            }
                        }, "nativeEnumerateOutputDevices");

                        if (outputDeviceHnds == null)
                        {
                            outputDeviceHnds = new String[0];
                        }

                        outputDeviceNames = new String[outputDeviceHnds.length];
                        for (int i = 0; i < outputDeviceHnds.length; i++)
                        {
                            outputDeviceNames[i] = getOutputDeviceDisplayName(outputDeviceHnds[i]);
                            // Finds the row of the current output device so it can be reselected
                            // after the list is reloaded; a null outputDeviceHnd matches no row.
                            if (outputDeviceHnds[i].equals(outputDeviceHnd))
                            {
                                curDevIdx = i;
                            }
                        }
                        list.setListData(outputDeviceNames);

                        okBtn.setEnabled(false);
                        // Called before the current device is reselected and while refreshRefCount
                        // is still raised, so the listener sees one notification for the rebuilt
                        // list.
                        selectionAL.actionPerformed(null); // pass-through selection event

                        if (curDevIdx >= 0)
                        {
                            list.setSelectedIndex(curDevIdx);
                            okBtn.setEnabled(true);
                        }
                        else
                        {
                            okBtn.setEnabled(false);
                        }

                        refreshRefCount--;
                    }
                };

                // Passing selectionAL as an ActionListener picks the wrapping overload, which
                // suppresses pass-through while refreshRefCount is above zero.
                selectionPanel = createDeviceSelectionPanel(okBtn, list, refreshBtnAL, selectionAL, false);
            }
        };
        return panel;
    }

    /**
     * Return current volume, reading it from the device if not known.
     * 
     * @return the output volume
     */
    public int getSpkrVolume()
    {
        // Reads from the device only while the cache is negative; after that, changes arrive
        // through OUTPUT_VOLUME reports in controlChanged.
        if (outputVolume < 0)
        {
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
                try
                {
                    // On failure outputVolume keeps its previous value, which may still be -1, so
                    // a later getSpkrVolume tries again.
                    outputVolume = nativeGetOutputVolume();
                }
                catch (Throwable t)
                {
                    LogSupport.message(this, "getNativeOutputVolume", "Can't get volume of current audio device: " + t);
                }
            }
        }, "getNativeOutputVolume");

        return outputVolume;
    }

    /**
     * Start monitoring the audio controls on a daemon thread, replacing any
     * previous monitor thread.
     */
    public void initialize()
    {
        // The previous thread is interrupted before its field is replaced, and the new thread's
        // runnable clears monitorThread when nativeMonitorControls returns.
        if (monitorThread != null)
        {
            monitorThread.interrupt();
        }
        monitorThread = new WorkerThread(new Runnable()
        {
            public void run()
            {
                // Cleared on the monitor thread just before entering the native loop, so an
                // earlier terminate's true value doesn't carry over into a new monitor.
                stopMonitoring = false;
                nativeMonitorControls();
                monitorThread = null;
            }
        }, "AudioControlsMonitor");

        // A daemon thread does not keep the JVM running, so the blocking native loop can't prevent
        // shutdown.
        monitorThread.setDaemon(true);
        monitorThread.start();
    }

    /**
     * Inquire about a feature.
     * 
     * @return true
     */
    public boolean isInputDeviceSelectionSupported()
    {
        return true;
    }

    /**
     * Inquire about a feature.
     * 
     * @return true
     */
    public boolean isOutputDeviceSelectionSupported()
    {
        return true;
    }

    /**
     * Open the audio input device and remember the current device handle.
     * 
     * @param desiredRate
     *            desired sample rate
     * @return the actual rate.
     */
    public int openMike(int desiredRate)
    {
        // A failed open throws from getOpenInputDevice, so the handle below is recorded only after
        // a successful open.
        int actualRate = getOpenInputDevice(desiredRate, INPUT_BUFFER_MILLIS);

        // Only the first successful open records the handle and notifies AudioEngine; later opens
        // keep the handle set here or by setInputDevice.
        if (inputDeviceHnd == null)
        {
            inputDeviceHnd = getInputDevice();
            AudioEngine.controlChanged(1);
        }

        return actualRate;
    }

    /**
     * Open the audio output device and remember the current device handle.
     * 
     * @param desiredRate
     *            desired sample rate
     * @return the actual rate.
     */
    public int openSpkr(int desiredRate)
    {
        // Uses the 1000 ms output buffer; a failed open throws RuntimeException before the handle
        // is recorded.
        int actualRate = getOpenOutputDevice(desiredRate, OUTPUT_BUFFER_MILLIS);

        // Records the output handle and sends controlChanged(2) only while no handle has been
        // recorded yet.
        if (outputDeviceHnd == null)
        {
            outputDeviceHnd = getOutputDevice();
            AudioEngine.controlChanged(2);
        }

        return actualRate;
    }

    /**
     * Read samples from the open audio input device. Sample count is the
     * number of mono short values to read, not a byte count.
     * 
     * @param samples
     *            an array to which sampled values are to be added.
     * @param samplesOff
     *            element in samples at which to start.
     * @param samplesCnt
     *            number of 16-bit samples to read.
     */
    public void readMike(short[] samples, int samplesOff, int samplesCnt)
    {
        // Runs on the caller's thread without the worker or workerLock, so reads are not held up
        // by queued control requests.
        nativeReadInputDevice(samples, samplesOff, samplesCnt);
    }

    /**
     * Passes false to invoke, unlike nativeRequestAndWait, so callers don't rely on the work
     * having run when this returns.
     */
    private void nativeRequest(Runnable runnable, String reason)
    {
        // The worker is created and used under the same lock, so concurrent callers can't start
        // two workers or queue to one being stopped.
        synchronized (workerLock)
        {
            if (AudioDebug.NATIVE.isEnabled())
            {
                LogSupport.message("set: " + reason);
            }

            if (nativeWorker == null)
            {
                startWorker();
            }
            nativeWorker.invoke(runnable, false);
        }
    }

    /**
     * Passes true to invoke; callers read fields written by the runnable straight after this
     * returns. The lock is held across the call, so other threads' requests wait until it returns.
     */
    private void nativeRequestAndWait(Runnable runnable, String reason)
    {
        synchronized (workerLock)
        {
            if (AudioDebug.NATIVE.isEnabled())
            {
                LogSupport.message("setAndWait: " + reason);
            }

            if (nativeWorker == null)
            {
                startWorker();
            }
            nativeWorker.invoke(runnable, true);
        }
    }

    /**
     * Change the current input device, then read back and log the device now
     * in use. Failures are logged.
     * 
     * @param deviceHnd
     *            handle to desired device
     */
    public void setInputDevice(final String deviceHnd)
    {
        nativeRequestAndWait(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Cleared on the worker thread before the switch, so the next getMikeBoost
                    // re-reads the boost, which can differ on the newly selected device.
                    boostInitialized = false;
                    nativeSetInputDevice(deviceHnd);
                }
                catch (Throwable t)
                {
                    LogSupport.message(this, "setInputDevice", "Can't set device: " + t);
                }
            }
        }, "setInputDevice");

        // The handle is read back rather than copied from deviceHnd, so inputDeviceHnd reflects
        // the device actually in use, including when null requested the default.
        inputDeviceHnd = getInputDevice();

        // The display name lookup is a second worker round trip, made only when a non-null handle
        // came back.
        LogSupport.message(this, "setInputDevice", "input device = "
                + (inputDeviceHnd == null ? "DEFAULT (null)" : getInputDeviceDisplayName(inputDeviceHnd) + " ("
                        + inputDeviceHnd + ")"));
    }

    /**
     * Setting the mic boost level is not supported; this does nothing.
     * 
     * @param percent
     *            desired level.
     */
    public void setMikeBoost(int percent)
    {
    }

    /**
     * Set mic input gain.
     * 
     * @param percent
     *            desired level.
     */
    public void setMikeGain(final int percent)
    {
        // Queued without waiting, so setMikeGain can return before the level changes.
        nativeRequest(new Runnable()
        {
            public void run()
            {
                try
                {
                    nativeSetInputVolume(percent);
                    // Reset only after a successful set, forcing the next getMikeGain to read the
                    // level actually applied; a failed set leaves the old cache.
                    inputVolume = -1; // ensure re-get
                }
                catch (Throwable t)
                {
                    LogSupport.message(this, "setMikeGain", "Can't set volume on current audio device: " + t);
                }
            }
        }, "setMikeGain");
    }

    /**
     * Change the current output device, then read back and log the device now
     * in use. Failures are logged.
     * 
     * @param deviceHnd
     *            handle to desired device. null for default.
     */
    public void setOutputDevice(final String deviceHnd)
    {
        // Waits for the native switch so the read-back in getOutputDevice sees the new device.
        nativeRequestAndWait(new Runnable()
        {
            public void run()
            {
                try
                {
                    nativeSetOutputDevice(deviceHnd);
                }
                catch (Throwable t)
                {
                    LogSupport.message(this, "setOutputDevice", "Can't set device: " + t);
                }
            }
        }, "setOuptutDevice");

        // Stores the handle now in use, which the output refresh uses to preselect the current
        // row.
        outputDeviceHnd = getOutputDevice();

        LogSupport.message(this, "setOutputDevice", "output device = "
                + (outputDeviceHnd == null ? "DEFAULT (null)" : getOutputDeviceDisplayName(outputDeviceHnd) + " ("
                        + outputDeviceHnd + ")"));
    }

    /**
     * Set the component used as the parent of the mute warning dialogs.
     * 
     * @param owner
     *            parent component
     */
    public void setOwner(Component owner)
    {
        this.owner = owner;
    }

    /**
     * Set current volume.
     * 
     * @param percent
     *            desired level.
     */
    public void setSpkrVolume(final int percent)
    {
        // Queued without waiting; outputVolume is left as it is and changes when the monitor
        // reports OUTPUT_VOLUME.
        nativeRequest(new Runnable()
        {
            public void run()
            {
                try
                {
                    nativeSetOutputVolume(percent);
                }
                catch (Throwable t)
                {
                    LogSupport.message(this, "setSpkrVolume", "Can't set volume on current audio device: " + t);
                }
            }
        }, "setSpkrVolume");
    }

    /**
     * Re-checks under workerLock, which is reentrant for the request methods that already hold it,
     * so only one NativeWorker is created and started.
     */
    private void startWorker()
    {
        synchronized (workerLock)
        {
            if (nativeWorker == null)
            {
                nativeWorker = new NativeWorker();
                nativeWorker.start();
            }
        }
    }

    /**
     * Does the implementation support full duplex operation of IO devices?
     * 
     * @return true.
     */
    public boolean supportsFullDuplex()
    {
        return true;
    }

    /**
     * Interrupts the worker and drops the reference under the lock; the next native request builds
     * and starts a new one.
     */
    private void stopWorker()
    {
        synchronized (workerLock)
        {
            nativeWorker.interrupt();
            nativeWorker = null;
        }
    }

    /**
     * Clean up. Shutdown the audio duplex system.
     */
    public void terminate()
    {
        // Waits for nativeTerminate to finish on the worker before that worker is stopped, so the
        // shutdown call runs before the interrupt.
        nativeRequestAndWait(new Runnable()
        {
            public void run()
            {
                // Set before the native shutdown, on the worker thread, to mark that monitoring
                // should stop.
                stopMonitoring = true;
                try
                {
                    nativeTerminate();
                }
                catch (Throwable t)
                {
                    LogSupport.message(this, "terminate", "Failed in nativeTerminate: " + t);
                }
            }
        }, "nativeTerminate");

        stopWorker();
    }

    /**
     * Write samples to the open audio output device.
     * 
     * @param samples
     *            an array of samples to write.
     * @param samplesOff
     *            element in samples from which to copy.
     * @param samplesCnt
     *            number of 16-bit samples to copy. This is not a byte count.
     */
    public void writeSpkr(short[] samples, int samplesOff, int samplesCnt)
    {
        // Writes directly from the caller's thread without the worker, like readMike; the count is
        // in samples, starting at samplesOff.
        nativeWriteOutputDevice(samples, samplesOff, samplesCnt);
    }
}
