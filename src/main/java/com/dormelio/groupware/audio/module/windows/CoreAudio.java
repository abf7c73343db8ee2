/*
 * Connects the AudioSupport interface to a native audio library that is loaded when the class is
 * initialised. Device, volume, mute, boost, open, close and flush calls are wrapped in Runnables
 * and handed to a lazily started NativeWorker, either queued or waited for under workerLock, and
 * their results come back through instance fields. Sample reads and writes, latency counts,
 * getInputDeviceList and getOutputDeviceList call the library directly on the caller's thread.
 * controlChanged refreshes the cached volumes and boost, tells AudioEngine about changes and uses
 * Swing dialogs to ask whether to unmute. The two selection panels list the devices, preselect the
 * current one and connect the chosen handle on apply, and terminate shuts the library down before
 * it stops the worker.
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
     * Because this is null, a blank or null handle given to connectInputDevice or
     * connectOutputDevice reaches nativeSetInputDevice or nativeSetOutputDevice as null.
     * setInputDevice and setOutputDevice log a null handle read back afterwards as "DEFAULT
     * (null)".
     */
    private static final String DEFAULT = null;

    private static final String LIB_NAME = "CoreAudio";

    /**
     * openMike passes this as the millis argument of nativeOpenInputDevice, and openSpkr passes
     * the output value to nativeOpenOutputDevice.
     */
    private static final int INPUT_BUFFER_MILLIS = 4000;
    private static final int  OUTPUT_BUFFER_MILLIS = 1000;

    /**
     * These are the control handles that controlChanged switches on; any other value falls through
     * the switch and changes nothing.
     */
    private static final int INPUT_MUTE         = 1;
    private static final int INPUT_VOLUME       = 2;
    private static final int INPUT_BOOST        = 3;
    private static final int OUTPUT_MUTE        = 4;
    private static final int OUTPUT_VOLUME      = 5;

    /**
     * Localised strings for the dialogs, button and labels that this instance builds.
     */
    private I18n i18n = I18n.create(this);

    /**
     * Handle of the current input device as last read back from the native layer. It stays null
     * until openMike or setInputDevice fills it, and the refresh listener compares each enumerated
     * handle with it to choose the row to preselect.
     */
    private String inputDeviceHnd = null;
    /**
     * Handles from the latest enumeration, index-aligned with inputDeviceNames and with the rows
     * of the selection list, so apply can turn a selected row index straight into a handle.
     */
    private String[] inputDeviceHnds = null;
    private String[] inputDeviceNames = null;
    private String inputSourceName = null;

    /**
     * Thread that runs nativeMonitorControls. initialize interrupts any earlier one before
     * replacing it, and the thread clears this field itself when the native call returns.
     */
    private Thread monitorThread = null;

    private String outputDeviceHnd = null;
    private String[] outputDeviceHnds = null;
    private String[] outputDeviceNames = null;
    /**
     * Parent component for the mute confirmation dialogs; it stays null until setOwner is called.
     */
    private Component owner = null;
    /**
     * Set back to false when the monitor thread starts and set to true by terminate on the worker
     * thread.
     */
    private boolean stopMonitoring = false;

    // the following "shared" variables require no synchronization, they
    // will always be manipulated by the nativeWorker thread

    private String[] inputEnumeration = null;
    private String inputDevice = null;
    private String inputDeviceDisplayName = null;
    private int inputVolume = -1;
    private boolean inputMuteFlag = false;
    /**
     * Value last returned by nativeOpenInputDevice, which getOpenInputDevice hands back as the
     * actual sample rate; the output counterpart below works the same way.
     */
    private int openInputDevice = -1;

    private String[] outputEnumeration = null;
    private String outputDevice = null;
    private String outputDeviceDisplayName = null;
    private int outputVolume = -1;
    private boolean outputMuteFlag = false;
    private int openOutputDevice = -1;

    /**
     * Filled once by the static initializer and only logged there.
     */
    private static String nativeVersion = null;

    /**
     * Null until the first native request, and null again after stopWorker, so the next request
     * creates a new worker.
     */
    private NativeWorker nativeWorker = null;

    /**
     * Guards creation, use and removal of nativeWorker, so requests from several threads all see
     * the same worker.
     */
    private Object workerLock = new Object();

    /**
     * Latest native volume readings, taken in controlChanged before they are compared with the
     * cached inputVolume or outputVolume.
     */
    private int oldInputVolume = -1;
    private int oldOutputVolume = -1;

    /**
     * True while an unmute question is pending on the event thread, so repeated mute events don't
     * stack dialogs. It is cleared on the event thread once the dialog closes.
     */
    private boolean inputMuteDialogPosted = false;
    private boolean outputMuteDialogPosted = false;
    private JButton refreshBtn;

    /**
     * Above zero while a refresh listener rebuilds a device list. The list selection listener then
     * skips selectionAL, because the refresh calls selectionAL once itself.
     */
    private int refreshRefCount = 0;

    /**
     * Written by the worker thread and read by the requesting thread after the waited request
     * returns, which is why these are volatile.
     */
    private volatile boolean inputDeviceProblem = false;
    private volatile boolean outputDeviceProblem = false;
    /**
     * Boost cached by getMikeBoost and controlChanged, or -1 after a failed read. While
     * boostInitialized is false, the next getMikeBoost reads the boost again; setInputDevice
     * clears it so that the new device's boost gets fetched.
     */
    private volatile int inputBoostLevel = -1;
    private volatile boolean boostInitialized = false;

    /**
     * Runs once when the class is initialised. If the library can't be found, System.loadLibrary
     * throws UnsatisfiedLinkError and the class can't be used; otherwise the native version string
     * is read and logged.
     */
    static 
    {
        System.loadLibrary(LIB_NAME);
        nativeVersion = nativeGetVersion();
        LogSupport.message("Loaded native library " + LIB_NAME + ", version " +
                           nativeVersion);
    }

    /**
     * initialize runs this on the daemon AudioControlsMonitor thread, and that thread stays busy
     * until the call returns.
     */
    private native void nativeMonitorControls();

    private static native int nativeGetLatentInputSamplesCount();

    private static native int nativeGetLatentOutputSamplesCount();

    private static native void nativeCloseInputDevice();

    private static native void nativeCloseOutputDevice();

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

    private static native int nativeOpenInputDevice(int rate, int millis);

    private static native int nativeOpenOutputDevice(int rate, int millis);

    private static native void nativeReadInputDevice(short[] samples, int samplesOff, int samplesCnt);

    private static native void nativeSetDebug(boolean debug);

    private static native void nativeSetInputDevice(String deviceHnd);

    private static native void nativeSetInputVolume(int percent);

    private static native void nativeSetOutputDevice(String deviceHnd);

    private static native void nativeSetOutputVolume(int percent);

    private static native void nativeTerminate();

    private static native void nativeWriteOutputDevice(short[] samples, int samplesOff, int samplesCnt);

    /**
     * Applies the current native debug flag now and again whenever AudioDebug.NATIVE fires a
     * property change. setDebug goes through nativeRequest, so constructing the object already
     * starts the native worker thread.
     */
    public CoreAudio()
    {
        setDebug(AudioDebug.NATIVE.isEnabled());
        AudioDebug.NATIVE.addPropertyChangeListener(new PropertyChangeListener() 
        { 
           public void propertyChange(PropertyChangeEvent e) 
           { 
               setDebug(AudioDebug.NATIVE.isEnabled());
           }
        });
    }

    /**
     * Queued on the worker, like the device and volume calls, so a debug change takes effect in
     * order with them.
     */
    private void setDebug(final boolean debug)
    {
        nativeRequest(new Runnable()
        {
            public void run() {nativeSetDebug(debug);}
        }, "setDebug");
    }

    /**
     * Refreshes the cached state for one changed control and tells AudioEngine: channel 1 for
     * input volume and boost, channel 2 for output volume. A mute change instead asks the user on
     * the event thread whether to unmute. The native reads here run on whichever thread calls this
     * method.
     */
    private void controlChanged(int controlHnd)
    {
        switch (controlHnd) {
            case INPUT_MUTE:
                {
                    inputMuteFlag = nativeIsInputMuted();

                    // Only a newly seen mute, with no dialog already pending, posts a question.
                    // For example, two INPUT_MUTE events that arrive before the user answers post
                    // a single dialog.
                    if (inputMuteFlag && !inputMuteDialogPosted) {
                        inputMuteDialogPosted = true;
                        SwingUtilities.invokeLater(new Runnable() {
                                 public void run()
                                 {
                                     int response = ModalDialog.showConfirmDialog(owner,
                                             i18n.getString(StringsProperties.WINAUDIO_MIC_MUTE_QUERY),
                                             i18n.getString(StringsProperties.WINAUDIO_WARNING_TITLE),
                                             JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                                     // The unmute goes back through the worker, so the event
                                     // thread never calls the native layer itself.
                                     if (response == JOptionPane.YES_OPTION) {
                                         nativeRequest(new Runnable() {
                                                 public void run()
                                                 {
                                                     // only unmute if the input is still muted
                                                     try {
                                                         if (nativeIsInputMuted())
                                                             nativeMuteInput(false);
                                                     } catch (Throwable t) {
                                                         LogSupport.message(this, "controlChanged",
                                                                            "Failed handling INPUT_MUTE: " + t);
                                                     }
                                                 }
                                             }, "controlChanged - mute input");
                                     }
                                     // Cleared after any answer, yes or no, so a later mute event
                                     // can ask again.
                                     inputMuteDialogPosted = false;
                                 }
                             });
                    }
                }
                break;
            case INPUT_VOLUME:
                // Example: with inputVolume cached at 40 and the native volume now 55, inputVolume
                // becomes 55 and channel 1 is notified; a second event that still reads 55
                // notifies nothing.
                oldInputVolume = nativeGetInputVolume();
                if (oldInputVolume != inputVolume) {
                    inputVolume = oldInputVolume;
                    AudioEngine.controlChanged(1);
                }
                break;
            case INPUT_BOOST:
                int newInputBoostLevel = nativeGetInputBoost();
                // Marked as initialised before the comparison, so getMikeBoost uses this reading
                // instead of asking the native layer again.
                boostInitialized = true;
                if (newInputBoostLevel != inputBoostLevel) {
                    inputBoostLevel = newInputBoostLevel;
                    AudioEngine.controlChanged(1);
                }
                break;
            case OUTPUT_MUTE:
                {
                    outputMuteFlag = nativeIsOutputMuted();

                    if (outputMuteFlag && !outputMuteDialogPosted) {
                        outputMuteDialogPosted = true;
                        SwingUtilities.invokeLater(new Runnable() {
                                public void run()
                                {
                                    // Checks the flag again on the event thread, because a later
                                    // OUTPUT_MUTE event may have cleared it after this task was
                                    // posted; in that case no dialog is shown.
                                    if (outputMuteFlag) {
                                        int response = ModalDialog.showConfirmDialog(owner,
                                                i18n.getString(StringsProperties.WINAUDIO_MASTER_MUTE_QUERY),
                                                i18n.getString(StringsProperties.WINAUDIO_WARNING_TITLE),
                                                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                                        if (response == JOptionPane.YES_OPTION) {
                                            nativeRequest(new Runnable() {
                                                    public void run()
                                                    {
                                                        // only unmute if the output is still muted
                                                        try {
                                                            if (nativeIsOutputMuted())
                                                                nativeMuteOutput(false);
                                                        } catch (Throwable t) {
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
                }
                break;
            case OUTPUT_VOLUME:
                // Same change test as for input volume, but a change is reported on channel 2.
                oldOutputVolume = nativeGetOutputVolume();
                if (oldOutputVolume != outputVolume) {
                    outputVolume = oldOutputVolume;
                    AudioEngine.controlChanged(2);
                }
                break;
        }
    }

    /**
     * Calls the native layer directly on the caller's thread, not through the worker, and returns
     * -1 if the native call throws.
     */
    public int getLatentInputSamplesCount()
    {
        try {
            return nativeGetLatentInputSamplesCount();
        }
        catch (Throwable t)
        {
            LogSupport.message(this, "getLatentInputSamplesCount",
                               "Failed getting count: " + t);
        }
        return -1;
    }

    /**
     * Output counterpart of getLatentInputSamplesCount, also called directly and returning -1 on
     * failure.
     */
    public int getLatentOutputSamplesCount()
    {
        try {
            return nativeGetLatentOutputSamplesCount();
        }
        catch (Throwable t)
        {
            LogSupport.message(this, "getLatentOutputSamplesCount",
                               "Failed getting count: " + t);
        }
        return -1;
    }


    /**
     * Queued on the worker. A failure is only logged, so the caller can't tell whether the close
     * succeeded.
     */
    public void closeMike()
    {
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
                    LogSupport.message(this, "closeMike",
                                       "Failed closing microphone: " + t);
                }
            }
        }, "closeMike");
    }

    /**
     * Queued like closeMike; errors are logged and not passed on.
     */
    public void closeSpkr()
    {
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
                    LogSupport.message(this, "closeSpkr",
                                       "Failed closing speaker: " + t);
                }
            }
        }, "closeSpkr");
    }

    /**
     * Connects the given input device. A <code>null</code> or blank device
     * handle selects the system default device.
     */
    private void connectInputDevice(String deviceHnd)
    {
        if (deviceHnd == null || deviceHnd.trim().equals(""))
        {
            deviceHnd = DEFAULT;
        }
        // setInputDevice waits for the worker and reads the resulting handle back, so the engine
        // is notified on channel 1 only after the switch is done.
        setInputDevice(deviceHnd);
        AudioEngine.controlChanged(1);
    }

    /**
     * Output counterpart of connectInputDevice: a null or blank handle becomes DEFAULT,
     * setOutputDevice sets the device and reads it back, and then the engine is told on channel 2.
     */
    private void connectOutputDevice(String deviceHnd)
    {
        if (deviceHnd == null || deviceHnd.trim().equals(""))
        {
            deviceHnd = DEFAULT;
        }
        setOutputDevice(deviceHnd);
        AudioEngine.controlChanged(2);
    }

    /**
     * Wraps selectionAL in a list selection listener. Each selection change enables the OK button
     * only while a row is selected, and passes the change on to selectionAL only when no refresh
     * is running.
     */
    private JComponent createDeviceSelectionPanel(final JButton okBtn,
                                                  final CList list,
                                                  final ActionListener refreshBtnAL,
                                                  final ActionListener selectionAL,
                                                  boolean input)
    {
        final ListSelectionListener listSelectionListener = new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                okBtn.setEnabled(list.getSelectedIndex() >= 0);
                // Example: when a refresh calls setSelectedIndex, refreshRefCount is 1, so
                // selectionAL isn't called a second time for the same refresh.
                if (refreshRefCount == 0)
                {
                    selectionAL.actionPerformed(null);
                }
            }
        };

        return createDeviceSelectionPanel(okBtn, list, refreshBtnAL, listSelectionListener, input);
    }

    /**
     * Builds the panel with the text at the top, the refresh button in the middle and the
     * scrolling single-selection list at the bottom. A double click on a row presses OK, focus on
     * the panel moves to the list, and the list is refreshed each time the panel becomes visible.
     */
    private JComponent createDeviceSelectionPanel(final JButton okBtn,
                                                  final CList list,
                                                  final ActionListener refreshBtnAL,
                                                  final ListSelectionListener listSelectionListener,
                                                  boolean input)
    {
        JScrollPane scrollPane;
        JPanel refreshPanel;
        JPanel selectionPanel;

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
                // A click count of 2 on release means the second click of a double click; doClick
                // fires OK's listeners just as a real press would.
                if (e.getClickCount() == 2)
                {
                    okBtn.doClick();
                }
            }
        });
        list.addListSelectionListener(listSelectionListener);

        scrollPane = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                     JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // Each call replaces the refreshBtn field with the newest panel's button.
        refreshBtn = new JButton(i18n.getString(StringsProperties.WINAUDIO_REFRESH_BTN_NAME));

        refreshBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // A refresh started by the button detaches the selection listener, so rebuilding
                // and preselecting the list fires no selection events into it. The refresh started
                // by the hierarchy listener below keeps the listener attached and relies on
                // refreshRefCount instead.
                list.removeListSelectionListener(listSelectionListener);
                refreshBtnAL.actionPerformed(e);
                list.addListSelectionListener(listSelectionListener);
            }
        });

        refreshPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 12));
        refreshPanel.add(refreshBtn);
        selectionPanel = new JPanel();
        selectionPanel.setLayout(new BorderLayout());
        String selectionText;
        if (input)
        {
            // These keys are looked up with getStringLegacy in createTextPanel.
            selectionText = "WinAudio.inputSelectionText";
        } else
        {
            selectionText = "WinAudio.outputSelectionText";
        }
        selectionPanel.add(createTextPanel(selectionText), BorderLayout.NORTH);
        selectionPanel.add(refreshPanel, BorderLayout.CENTER);
        selectionPanel.add(scrollPane, BorderLayout.SOUTH);
        selectionPanel.addFocusListener(new FocusAdapter()
        {
            public void focusGained(FocusEvent e)
            {
                list.requestFocus();
            }
        });
        selectionPanel.addHierarchyListener(new HierarchyListener()
        {
            public void hierarchyChanged(HierarchyEvent he)
            {
                long flags = he.getChangeFlags();

                // SHOWING_CHANGED is also set when the panel is hidden, so the isShowing check
                // limits the refresh to the moment it becomes visible. The refresh listeners
                // accept the null event.
                if ((flags & HierarchyEvent.SHOWING_CHANGED) != 0 && selectionPanel.isShowing())
                {
                    refreshBtnAL.actionPerformed(null);
                }
            }
        });
        return selectionPanel;
    }

    /**
     * Puts a localised multi-line label in a centre-aligned flow panel, then places glue above and
     * below it in a vertical box, so the label sits centred vertically in whatever height the
     * panel gets.
     */
    private JPanel createTextPanel(String textI18nTag)
    {
        MultilineLabel label = new MultilineLabel(i18n.getStringLegacy(textI18nTag));
        // The label takes focus only when usingScreenReader returns 1 or -1, which lets focus
        // traversal reach it; any other return value leaves it unfocusable.
        if (Platform.usingScreenReader() == 1 || Platform.usingScreenReader() == -1)
        {
            label.setFocusable(true);
        }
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
     * Queued on the worker; a flush failure is only logged.
     */
    public void flushMike()
    {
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
                    LogSupport.message(this, "flushMike",
                                       "Failed flushing microphone: " + t);
                }
            }
        }, "flushMike");
    }

    /**
     * Queued like flushMike; errors are logged and not passed on.
     */
    public void flushSpkr()
    {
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
                    LogSupport.message(this, "flushSpkr",
                                       "Failed flushing speaker: " + t);
                }
            }
        }, "flushSpkr");
    }

    /**
     * Waits for the worker to read the device into the shared field. If the native call throws,
     * the field keeps its earlier value, and that value is returned.
     */
    public String getInputDevice()
    {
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
                    LogSupport.message(this, "getInputDevice",
                                       "Can't get audio device: " + t);
                }
            }
        }, "getInputDevice");
        return inputDevice;
    }

    /**
     * Unlike the refresh listeners, this enumerates directly on the caller's thread rather than
     * through the worker.
     */
    public String[] getInputDeviceList()
    {
        return nativeEnumerateInputDevices();
    }

    /**
     * Same pattern as getInputDevice: if the native call throws, this returns the name from the
     * last successful call, which may belong to another handle.
     */
    public String getInputDeviceDisplayName(final String deviceHnd)
    {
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
     * Creates the panel that lets the user choose an audio input device.
     *
     * @param okBtn the ok/accept button
     * @param selectionAL Listener that will be called when the selection of
     *                    the device changes
     * @return the component to be used
     */
    @SuppressWarnings("serial")
    public DeviceSelectionPanel getInputDeviceSelectionPanel(final JButton okBtn,
                                                             final ActionListener selectionAL)
    {
        // Anonymous DeviceSelectionPanel. Its setup builds list and selectionPanel, and apply
        // reads list, so setup must have run before apply is called.
        DeviceSelectionPanel panel = new DeviceSelectionPanel(okBtn, selectionAL) {
            CList list;

            @Override
            public void apply()
            {
                int selectedIdx = list.getSelectedIndex();

                // When no row is selected the index is -1, and nothing is connected.
                if (selectedIdx >= 0)
                {
                    try
                    {
                        // The dialog appears only if something thrown reaches this catch; native
                        // failures inside setInputDevice are already caught and logged there.
                        connectInputDevice(inputDeviceHnds[selectedIdx]);
                    }
                    catch (Throwable t)
                    {
                        LogSupport.message(this, "inputDeviceSelectionOkBtn",
                                           "Cant connect to selected audio device: " + t);
                        ModalDialog.showMessageDialogAsync(-1, okBtn,
                                            i18n.getString(StringsProperties.WINAUDIO_CANT_CONNECT_AUDIO_DEVICE),
                                            i18n.getString(StringsProperties.WINAUDIO_ERROR_TITLE),
                                            JOptionPane.ERROR_MESSAGE);
                    }
                }
            }

            @Override
            public void setup(final JButton okBtn, final ActionListener selectionAL)
            {
                list = new CList();

                final ActionListener refreshBtnAL = new ActionListener()
                {
                    // the event may be null
                    public void actionPerformed(ActionEvent ae)
                    {
                        // Kept raised for the whole rebuild, so the selection events fired by
                        // setListData and setSelectedIndex don't reach selectionAL; it is lowered
                        // again at the end.
                        refreshRefCount++;
                        int curDevIdx = -1;
                        /* Keep the currently selected device selected
                           if it is listed. */
                        nativeRequestAndWait(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    // If enumeration throws, inputDeviceHnds keeps the array from
                                    // the previous refresh.
                                    inputDeviceHnds = nativeEnumerateInputDevices();
                                }
                                catch (Throwable t)
                                {
                                    LogSupport.message(this, "setup",
                                                       "Can't enumerate input devices: " + t);
                                }
                            }
                        }, "nativeEnumerateInputDevices");
                        // A null array, whether never enumerated or returned as null, becomes an
                        // empty list with no rows.
                        if (inputDeviceHnds == null)
                        {
                            inputDeviceHnds = new String[0];
                        }
                        inputDeviceNames = new String[inputDeviceHnds.length];
                        for (int i = 0; i < inputDeviceHnds.length; i++)
                        {
                            // Each display name is a separate waited request on the worker.
                            inputDeviceNames[i] = getInputDeviceDisplayName(inputDeviceHnds[i]);
                            // equals against a null current handle is always false, so nothing is
                            // preselected until a handle is known. Example: handles A, B and C
                            // with B as the current handle give curDevIdx 1.
                            if (inputDeviceHnds[i].equals(inputDeviceHnd))
                            {
                                curDevIdx = i;
                            }
                        }
                        list.setListData(inputDeviceNames);
                        // The OK button is switched off and selectionAL is told once about the new
                        // list, both before any preselection.
                        okBtn.setEnabled(false);
                        selectionAL.actionPerformed(null);
                        // Continuing the example, row 1 is selected and OK is enabled. With no
                        // match, nothing is selected and OK stays disabled.
                        if (curDevIdx >= 0)
                        {
                            list.setSelectedIndex(curDevIdx);
                            okBtn.setEnabled(true);
                        } else
                        {
                            okBtn.setEnabled(false);
                        }
                        refreshRefCount--;
                    }
                };
                // true selects the input wording for the text above the list.
                selectionPanel = CoreAudio.this.createDeviceSelectionPanel(okBtn, list, refreshBtnAL, selectionAL, true);
            }

            };
        return panel;
    }

    /**
     * Reads the boost once through the worker and then returns the cached value until
     * setInputDevice clears boostInitialized. The value is -1 if the read failed.
     */
    public int getMikeBoost()
    {
        if (!boostInitialized) {
            getNativeInputBoost();
            boostInitialized = true;
        }
        return inputBoostLevel;
    }

    /**
     * Waits while the worker stores the native boost in inputBoostLevel, or -1 if the native call
     * throws.
     */
    private void getNativeInputBoost() {
        nativeRequestAndWait(new Runnable()
        {
            public void run()
            {
                try
                {
                    inputBoostLevel = nativeGetInputBoost();
                }
                catch (Throwable t)
                {
                    LogSupport.message(this, "getMikeBoost",
                                       "Can't get boost on current audio device: " + t);
                    inputBoostLevel = -1;
                }
            }
        }, "getMikeBoost");
    }

    /**
     * An inputVolume of -1 means the volume hasn't been read yet or setMikeGain has invalidated
     * it. Any value of 0 or more is returned from the cache, which controlChanged also updates on
     * INPUT_VOLUME events.
     */
    public int getMikeGain()
    {
        if (inputVolume < 0)
        {
            getNativeInputVolume();
        }
        return inputVolume;
    }

    /**
     * Waits for the worker's read. A failed read leaves the field as it was, possibly -1, and that
     * is what gets returned.
     */
    private int getNativeInputVolume()
    {
        nativeRequestAndWait(new Runnable()
        {
            public void run()
            {
                try
                {
                    inputVolume = nativeGetInputVolume();
                }
                catch (Throwable t)
                {
                    LogSupport.message(this, "getNativeInputVolume",
                                       "Can't get volume of current audio device: " + t);
                }
            }
        }, "getNativeInputVolume");
        return inputVolume;
    }

    /**
     * Same pattern as getInputDevice: after a failure, the previously stored handle is returned.
     */
    public String getOutputDevice()
    {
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
                    LogSupport.message(this, "getOutputDevice",
                                       "Can't get audio device: " + t);
                }
            }
        }, "getOutputDevice");
        return outputDevice;
    }

    /**
     * Return the actual sample rate
     */
    private int getOpenInputDevice(final int rate, final int millis)
    {
        // Reset before each attempt so an earlier failure doesn't fail this open. The worker sets
        // it on any Throwable, and the caller checks it only after the waited request has
        // returned.
        inputDeviceProblem=false;
        nativeRequestAndWait(new Runnable() {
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
        if (inputDeviceProblem) {
            // The native error itself is dropped; callers of openMike get only this
            // RuntimeException.
            throw new RuntimeException("Failed opening input device");
        }
        return openInputDevice;
    }

    /**
     * Return the actual sample rate
     */
    private int getOpenOutputDevice(final int rate, final int millis)
    {
        // Works the same way as getOpenInputDevice, using the output flag and field.
        outputDeviceProblem=false;
        nativeRequestAndWait(new Runnable() {
                public void run()
                {
                    try
                    {
                        openOutputDevice = nativeOpenOutputDevice(rate, millis);
                    }
                    catch (Throwable t)
                    {
                        outputDeviceProblem=true;
                    }
                }
            }, "getOpenOutputDevice");
        if (outputDeviceProblem) {
            throw new RuntimeException("Failed opening output device");
        }

        return openOutputDevice;
    }

    /**
     * Enumerates directly on the caller's thread, like getInputDeviceList.
     */
    public String[] getOutputDeviceList()
    {
        return nativeEnumerateOutputDevices();
    }

    /**
     * If the native call throws, this returns the name from the last successful call, which may
     * belong to another handle.
     */
    public String getOutputDeviceDisplayName(final String deviceHnd)
    {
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
     * Creates the panel that lets the user choose an audio output device.
     *
     * @param okBtn the ok/accept button
     * @param selectionAL Listener that will be called when the selection of
     *                    the device changes
     * @return the component to be used
     */
    @SuppressWarnings("serial")
    public DeviceSelectionPanel getOutputDeviceSelectionPanel(final JButton okBtn,
                                                              final ActionListener selectionAL)
    {
        // Output version of the input panel: same refresh, preselection and apply steps, using the
        // output handles and names and AudioEngine channel 2.
        DeviceSelectionPanel panel = new DeviceSelectionPanel(okBtn, selectionAL) {
            CList list;

            @Override
            public void apply()
            {
                int selectedIdx = list.getSelectedIndex();

                if (selectedIdx >= 0)
                {
                    try
                    {
                        // Maps the selected row to its handle through the array built by the last
                        // refresh, in the same order as the list rows.
                        connectOutputDevice(outputDeviceHnds[selectedIdx]);
                    }
                    catch (Throwable t)
                    {
                        LogSupport.message(this, "outputDeviceSelectionOkBtn",
                                           "Cant connect to selected audio device: " + t);
                        ModalDialog.showMessageDialogAsync(-1, okBtn,
                                            i18n.getString(StringsProperties.WINAUDIO_CANT_CONNECT_AUDIO_DEVICE),
                                            i18n.getString(StringsProperties.WINAUDIO_ERROR_TITLE),
                                            JOptionPane.ERROR_MESSAGE);
                    }
                }
            }

            @Override
            public void setup(final JButton okBtn, final ActionListener selectionAL)
            {
                list = new CList();

                final ActionListener refreshBtnAL = new ActionListener()
                {
                    // the event may be null
                    public void actionPerformed(ActionEvent ae)
                    {
                        refreshRefCount++;
                        int curDevIdx = -1;
                        /* Keep the currently selected device selected
                           if it is listed. */
                        nativeRequestAndWait(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    // If this throws, outputDeviceHnds keeps the array from the
                                    // previous refresh; a null array becomes empty just below.
                                    outputDeviceHnds = nativeEnumerateOutputDevices();
                                }
                                catch (Throwable t)
                                {
                                    LogSupport.message(this, "setup",
                                                       "Can't enumerate output devices: " + t);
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
                            if (outputDeviceHnds[i].equals(outputDeviceHnd))
                            {
                                // the list will initially have nothing selected,
                                // enable the ok button if the current device
                                // is listed
                                curDevIdx = i;
                            }
                        }
                        list.setListData(outputDeviceNames);
                        // disable the ok button until something has been
                        // (re)selected
                        okBtn.setEnabled(false);
                        selectionAL.actionPerformed(null);
                        if (curDevIdx >= 0)
                        {
                            list.setSelectedIndex(curDevIdx);
                            okBtn.setEnabled(true);
                        } else
                        {
                            okBtn.setEnabled(false);
                        }
                        refreshRefCount--;
                    }
                };

                // false selects the output wording for the text above the list.
                selectionPanel = CoreAudio.this.createDeviceSelectionPanel(okBtn, list, refreshBtnAL, selectionAL, false);
            }

            };
        return panel;
    }

    /**
     * Reads the native volume only while the cache is below zero. setSpkrVolume leaves the cache
     * as it is, and controlChanged updates it on OUTPUT_VOLUME events.
     */
    public int getSpkrVolume()
    {
        if (outputVolume < 0)
        {
            getNativeOutputVolume();
        }
        return outputVolume;
    }

    /**
     * Waits for the worker's read. After a failure the field keeps its old value, possibly -1.
     */
    private int getNativeOutputVolume()
    {
        nativeRequestAndWait(new Runnable()
        {
            public void run()
            {
                try
                {
                    outputVolume = nativeGetOutputVolume();
                }
                catch (Throwable t)
                {
                    LogSupport.message(this, "getNativeOutputVolume",
                                       "Can't get volume of current audio device: " + t);
                }
            }
        }, "getNativeOutputVolume");
        return outputVolume;
    }

    /**
     * Starts a new monitor thread on every call. An earlier thread is interrupted but not waited
     * for.
     */
    public void initialize()
    {
        if (monitorThread != null)
        {
            monitorThread.interrupt();
        }
        monitorThread = new WorkerThread(new Runnable()
                            {
            public void run()
            {
                stopMonitoring = false;
                nativeMonitorControls();
                monitorThread = null;
            }
        }, "AudioControlsMonitor");
        // A daemon thread, so the monitor doesn't keep the JVM alive.
        monitorThread.setDaemon(true);
        monitorThread.start();
    }

    public boolean isInputDeviceSelectionSupported()
    {
        return true;
    }

    public boolean isOutputDeviceSelectionSupported()
    {
        return true;
    }

    /**
     * Opens through the worker and throws a RuntimeException if the native open fails. The first
     * open also records the handle of the device in use and notifies channel 1.
     */
    public int openMike(int desiredRate)
    {
        // this always opens the current device as specified by
        // the system default or previously selected device
        int actualRate;

        actualRate = getOpenInputDevice(desiredRate,
                                        INPUT_BUFFER_MILLIS /* baseBuffer */);
        // Runs only while no handle is recorded; setInputDevice also assigns the handle.
        if (inputDeviceHnd == null)
        {
            inputDeviceHnd = getInputDevice();
            AudioEngine.controlChanged(1);
        }
        return actualRate;
    }

    public int openSpkr(int desiredRate)
    {
        // this always opens the current device as specified by
        // the system default or previously selected device
        int actualRate;

        actualRate = getOpenOutputDevice(desiredRate,
                                         OUTPUT_BUFFER_MILLIS /* baseBuffer */);
        if (outputDeviceHnd == null)
        {
            outputDeviceHnd = getOutputDevice();
            AudioEngine.controlChanged(2);
        }
        return actualRate;
    }

    /**
     * Reads the number of samples specified from the microphone (or other
     * input device).
     *
     * @param samples array to be filled with 16-bit PCM audio samples
     * @param samplesOff offset within the <code>samples</code> array where the first
     *                    sample should be stored
     * @param samplesCnt number of samples to be read
     */
     public void readMike(short[] samples, int samplesOff, int samplesCnt)
     {
        // Runs on the calling thread instead of the worker, so reads don't wait behind queued
        // control requests.
        nativeReadInputDevice(samples, samplesOff, samplesCnt);
    }

    /**
     * Queues a task on the native worker, starting a worker first if there is none, for example
     * after terminate. It passes false as the wait flag, where nativeRequestAndWait passes true.
     * Because the lock is held across invoke, requests from different threads reach the worker in
     * the order they acquired the lock.
     */
    private void nativeRequest(Runnable runnable, String reason)
    {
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

    /* A native audio operation is being requested.  It is run on the
       native worker thread; the requester will not receive control back
       from this call until the worker has run it.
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
            // workerLock stays held while the worker runs the task, so other threads' requests
            // wait until it finishes.
            nativeWorker.invoke(runnable, true);
        }
    }

    /**
     * Waits for the switch, then reads the handle back from the native layer, so inputDeviceHnd
     * holds whatever the native layer reports, not necessarily the argument.
     */
    public void setInputDevice(final String deviceHnd)
    {
        nativeRequestAndWait(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Cleared before the switch, so the next getMikeBoost reads the boost of the
                    // new device.
                    boostInitialized = false;
                    nativeSetInputDevice(deviceHnd);
                }
                catch (Throwable t)
                {
                    LogSupport.message(this, "setInputDevice",
                                       "Can't set device: " + t);
                }
            }
        }, "setInputDevice");
        inputDeviceHnd = getInputDevice();
        // Looking up the display name for this log line is another waited worker request.
        LogSupport.message(this, "setInputDevice",
                           "input device = " +
                           (inputDeviceHnd == null ?
                            "DEFAULT (null)" :
                            getInputDeviceDisplayName(inputDeviceHnd) +
                            " (" +  inputDeviceHnd + ")"));
    }

    public void setMikeBoost(int percent)
    {
        // setting the boost is not supported
    }

    /**
     * Queued on the worker. After a successful set the cache goes back to -1, so the next
     * getMikeGain reads the native volume instead of assuming the percent was applied exactly.
     */
    public void setMikeGain(final int percent)
    {
        nativeRequest(new Runnable()
        {
            public void run()
            {
                try
                {
                    nativeSetInputVolume(percent);
                    inputVolume = -1;
                }
                catch (Throwable t)
                {
                    LogSupport.message(this, "setMikeGain",
                                       "Can't set volume on current " +
                                        "audio device: " + t);
                }
            }
        }, "setMikeGain");
    }

    /**
     * Mirrors setInputDevice: waits for the switch, then reads outputDeviceHnd back from the
     * native layer and logs it.
     */
    public void setOutputDevice(final String deviceHnd)
    {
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
                    LogSupport.message(this, "setOutputDevice",
                                       "Can't set device: " + t);
                }
            }
        }, "setOuptutDevice");
        outputDeviceHnd = getOutputDevice();
        LogSupport.message(this, "setOutputDevice",
                           "output device = " +
                           (outputDeviceHnd == null ?
                           "DEFAULT (null)" :
                           getOutputDeviceDisplayName(outputDeviceHnd) +
                           " (" +  outputDeviceHnd + ")"));
    }

    /**
     * The component is used only as the parent of the mute dialogs.
     */
    public void setOwner(Component owner)
    {
        this.owner = owner;
    }

    /**
     *  Set the speaker volume on the current device to the given
     *  percent
     */
    public void setSpkrVolume(final int percent)
    {
        // Queued without waiting; outputVolume keeps its cached value.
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
                    LogSupport.message(this, "setSpkrVolume",
                                       "Can't set volume on current " +
                                        "audio device: " + t);
                }
            }
        }, "setSpkrVolume");
    }

    /**
     * Checks for null again under the lock. Both callers already hold workerLock, and Java
     * monitors are re-entrant, so this doesn't block them.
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

    public boolean supportsFullDuplex()
    {
        return true;
    }

    /**
     * Interrupts the worker and drops it, so the next nativeRequest or nativeRequestAndWait starts
     * a new one.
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
     * Order matters here: nativeTerminate runs on the worker and is waited for before the worker
     * is stopped, so the interrupt doesn't cut it off.
     */
    public void terminate()
    {
        final CoreAudio ca = this;

        nativeRequestAndWait(new Runnable()
        {
            public void run() 
            {
                // Goes through ca because inside the Runnable, this refers to the anonymous class
                // rather than the CoreAudio instance.
                ca.stopMonitoring = true;
                try
                {
                    nativeTerminate();
                }
                catch (Throwable t)
                {
                    LogSupport.message(this, "terminate",
                                       "Failed in nativeTerminate: " + t);
                }
            }
        }, "nativeTerminate");
        stopWorker();
    }

    /**
     * Writes the number of samples specified to the speaker (or other
     * output device).
     *
     * @param samples the 16-bit PCM audio samples to be written
     * @param samplesOff offset within the <code>samples</code> array where
     *                    the first sample is stored
     * @param samplesCnt number of samples to be written
     */
    public void writeSpkr(short[] samples, int samplesOff, int samplesCnt)
    {
        // Like readMike, this calls the native layer directly on the caller's thread.
        nativeWriteOutputDevice(samples, samplesOff, samplesCnt);
    }

}
