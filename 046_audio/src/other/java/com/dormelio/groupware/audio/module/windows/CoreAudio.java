package com.dormelio.groupware.audio.module.windows;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.module.AudioEngine;
import com.dormelio.groupware.audio.module.AudioSupport;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This class provides a facade for talking to the CoreAudio native library.
 *
 */
public class CoreAudio
    implements AudioSupport
{
    /**
     * Passed to System.loadLibrary, which maps it to the platform file name, e.g. CoreAudio.dll on
     * Windows.
     */
    private static final String LIB_NAME = "CoreAudio"; //$NON-NLS-1$

    /**
     * A null handle stands for the system default device: the connect methods turn blank handles
     * into it, and the setters log it as "DEFAULT (null)".
     */
    private static final String DEFAULT = null;

    /**
     * Control codes that controlChanged switches on. Mute codes lead to a prompt, volume codes are
     * forwarded to AudioEngine, and any other value is ignored.
     */
    private static final int INPUT_MUTE = 1;
    private static final int INPUT_VOLUME = 2;
    private static final int OUTPUT_MUTE = 3;
    private static final int OUTPUT_VOLUME = 4;

    /**
     * Buffer lengths in milliseconds for the native open calls: four seconds for input, one second
     * for output.
     */
    private static final int INPUT_BUFFER_MILLIS = 4000;
    private static final int OUTPUT_BUFFER_MILLIS = 1000;

    //
    // JAR native library services methods (map to the native library functions
    //

    static
    {
        // Load the native implementation:
        System.loadLibrary(LIB_NAME);

        // Must come after loadLibrary, because calling a native method before the library is
        // loaded throws UnsatisfiedLinkError and class initialization fails.
        LogSupport.message("Loaded native library " + LIB_NAME //$NON-NLS-1$
            + ", version " + nativeGetVersion()); //$NON-NLS-1$
    }

    /**
     * The only instance native method here. initialize runs it on the AudioControlsMonitor worker
     * thread, not on the caller's thread.
     */
    private native void nativeMonitorControls();

    private native static void nativeSetDebug(boolean enable);
    private static native String nativeGetVersion();
    private static native void nativeTerminate();

    private native static boolean nativeIsInputMuted();
    private static native void nativeMuteInput(boolean mute);
    private native static boolean nativeIsOutputMuted();
    private static native void nativeMuteOutput(boolean mute);
    private static native int nativeGetInputVolume();
    private static native void nativeSetInputVolume(int percent);
    private static native int nativeGetOutputVolume();
    private static native void nativeSetOutputVolume(int percent);

    private native static String nativeGetInputDevice();
    private native static String nativeGetInputDeviceDisplayName(String handle);
    private native static String nativeGetOutputDevice();
    private native static String nativeGetOutputDeviceDisplayName(String handle);
    private native static String[] nativeEnumerateInputDevices();
    private native static String[] nativeEnumerateOutputDevices();
    private native static void nativeSetInputDevice(String handle);
    private native static void nativeSetOutputDevice(String handle);

    private static native int nativeOpenInputDevice(int rate,
                                                    int bufferMSecs);
    private static native void nativeCloseInputDevice();
    private native static void nativeReadInputDevice(short[] data,
                                                     int offset, int length);
    private static native int nativeOpenOutputDevice(int rate,
                                                     int bufferMSecs);
    private native static void nativeWriteOutputDevice(short[] data,
                                                       int offset, int length);
    private static native void nativeCloseOutputDevice();
    private static native void nativeFlushOutputDevice();
    private static native void nativeFlushInputDevice();

    //
    // Instance data
    //

    private I18n i18n = I18n.create(this);

    /**
     * Handle of the current input device, or null for the default. It is reread from the native
     * side after every set, and openMike fills it in while it is still null.
     */
    private String inputDeviceHnd = DEFAULT;

    /**
     * Parallel to inputDeviceNames: the list shows the names, and the selected index picks the
     * handle from this array, so both are rebuilt together. Both stay null until the first
     * refresh.
     */
    private String[] inputDeviceHnds = null;
    private String[] inputDeviceNames = null;
    private String inputSourceName = null;

    private Thread monitorThread = null;
    private String outputDeviceHnd = DEFAULT;

    /**
     * Paired with outputDeviceNames by index, in the same way as the input arrays.
     */
    private String[] outputDeviceHnds = null;
    private String[] outputDeviceNames = null;
    private Component owner = null;
    private boolean stopMonitoring = false;

    //
    // Instance methods
    //

    /**
     * Construct a new <code>CoreAudio</code> object.
     */
    public CoreAudio()
    {
        // Push the current debug flag now. The listener below keeps the native side in step when
        // the flag changes later.
        nativeSetDebug(AudioDebug.NATIVE.isEnabled());

        AudioDebug.NATIVE.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                nativeSetDebug(AudioDebug.NATIVE.isEnabled());
            }
        });
    }

    /**
     * Handle a notification that one of the audio controls we are
     * watching has changed.
     *
     * @param controlHnd a control handle updated, must be either
     *        <code>INPUT_MUTE</code>, <code>INPUT_VOLUME</code>,
     *        <code>OUTPUT_MUTE</code>, or <code>OUTPUT_VOLUME</code>
     */
    private void controlChanged(int controlHnd)
    {
        int response;

        // A code that matches no case passes through without effect.
        switch(controlHnd)
        {
            case INPUT_MUTE:
                // Only a change into the muted state prompts, and unmuting passes silently. The
                // dialog is modal, so this thread waits for the answer, and only Yes unmutes.
                if(nativeIsInputMuted())
                {
                    response
                        = ModalDialog.showConfirmDialog(owner,
                            i18n.getString(
                            StringsProperties.WINAUDIO_MIC_MUTE_QUERY),
                            i18n.getString(
                            StringsProperties.WINAUDIO_WARNING_TITLE),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);

                    if(response == JOptionPane.YES_OPTION)
                        nativeMuteInput(false);
                }

                break;

            case INPUT_VOLUME:
                // AudioEngine gets 1 for the input side and 2 for the output side, the same values
                // sent after a connect or a first open.
                AudioEngine.controlChanged(1);

                break;

            case OUTPUT_MUTE:
                if(nativeIsOutputMuted())
                {
                    response
                        = ModalDialog.showConfirmDialog(owner,
                            i18n.getString(
                            StringsProperties.WINAUDIO_MASTER_MUTE_QUERY),
                            i18n.getString(
                            StringsProperties.WINAUDIO_WARNING_TITLE),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);

                    if(response == JOptionPane.YES_OPTION)
                        nativeMuteOutput(false);
                }

                break;

            case OUTPUT_VOLUME:
                AudioEngine.controlChanged(2);

                break;
        }
    }

    /**
     * Terminate audio input to a microphone or other audio input source.
     *
     * @see JIWAudio#closeWaveIn
     */
    public void closeMike()   { nativeCloseInputDevice(); }

    /**
     * Terminate audio output to a speaker or other audio playback
     * device.
     *
     * @see JIWAudio#closeWaveOut
     */
    public void closeSpkr()   { nativeCloseOutputDevice(); }

    /**
     * Connect to the given input device.
     *
     * @param deviceHnd device handle
     */
    private void connectInputDevice(String deviceHnd)
    {
        // A null, empty or whitespace-only handle selects the default device. For example, "  "
        // becomes null.
        if(deviceHnd == null || deviceHnd.trim().equals("")) //$NON-NLS-1$
            deviceHnd = DEFAULT;

        setInputDevice(deviceHnd);
        // Tell AudioEngine the input side changed, using the same code 1 as an input volume
        // change.
        AudioEngine.controlChanged(1);
    }

    /**
     * Connect to the given output device.
     *
     * @param deviceHnd device handle
     */
    private void connectOutputDevice(String deviceHnd)
    {
        if(deviceHnd == null || deviceHnd.trim().equals("")) //$NON-NLS-1$
            deviceHnd = DEFAULT;

        setOutputDevice(deviceHnd);
        // Same notification for the output side, with code 2.
        AudioEngine.controlChanged(2);
    }

    /**
     * Create UI panel for selecting an audio device.
     *
     * @param okBtn button to connect to the selected audio device
     * @param list audio device list box
     * @param okBtnAL action listener for the okBtn
     * @param refreshBtnAL action listener for the refresh button
     * @return audio device selection panel
     */
    public JComponent createDeviceSelectionPanel(final JButton okBtn,
                                                 final CList list,
                                                 ActionListener okBtnAL,
                                                 ActionListener refreshBtnAL)
    {
        // Set up device selection list box

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A double-click acts as pressing OK. It reaches okBtnAL only while the panel is showing.
        list.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseReleased(MouseEvent e)
            {
                if(e.getClickCount() == 2)
                    okBtn.doClick();
            }
        });
        // OK stays enabled only while a row is selected.
        list.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            { okBtn.setEnabled(list.getSelectedIndex() >= 0); }
        });

        // Set up a scrolling panel for the list box

        JScrollPane scrollPane = new JScrollPane(list,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // Set up device list refresh button

        JButton refreshBtn
            = new JButton(
            i18n.getString(StringsProperties.WINAUDIO_REFRESH_BTN_NAME));

        // Must be attached before the doClick at the end, which fills the list through this
        // listener.
        refreshBtn.addActionListener(refreshBtnAL);

        JPanel refreshPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,
                                                        12, 12));

        refreshPanel.add(refreshBtn);

        // Set up the audio device selection panel

        final JPanel selectionPanel = new JPanel();

        selectionPanel.setLayout(new BorderLayout());
        selectionPanel.add(createTextPanel("WinAudio.inputSelectionText"), //$NON-NLS-1$
                           BorderLayout.NORTH);
        selectionPanel.add(refreshPanel, BorderLayout.CENTER);
        selectionPanel.add(scrollPane, BorderLayout.SOUTH);
        // Focus given to the panel is passed on to the list, so keyboard navigation starts on the
        // devices.
        selectionPanel.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                list.requestFocus();
            }
        });
        // okBtn belongs to the caller and may serve other panels. Binding okBtnAL only while this
        // panel shows keeps a hidden panel from acting on OK. Reacting only to SHOWING_CHANGED
        // keeps other hierarchy events from adding the listener again.
        selectionPanel.addHierarchyListener(new HierarchyListener()
        {
            public void hierarchyChanged(HierarchyEvent he)
            {
                long flags = he.getChangeFlags();

                // Only listen to the OK button while the panel is showing
                if ((flags & HierarchyEvent.SHOWING_CHANGED) != 0)
                {
                    if(selectionPanel.isShowing())
                        okBtn.addActionListener(okBtnAL);
                    else
                        okBtn.removeActionListener(okBtnAL);
                }
            }
        });

        // doClick runs the refresh listener synchronously, so the list and the OK state are filled
        // before the panel is returned.
        refreshBtn.doClick();

        return(selectionPanel);
    }

    /**
     * Create a panel that displays the text for a help message.
     *
     * @param textI18nTag i18n tag that is associated with the text
     *
     * @return  panel that displays the help message
     */
    private JPanel createTextPanel(String textI18nTag)
    {
        // Box the message text

        MultilineLabel label
            = new MultilineLabel(i18n.getStringLegacy(textI18nTag));

        // Screen reader in use (1) or unknown (-1)
        if(Platform.usingScreenReader() == 1
            || Platform.usingScreenReader() == -1)
            label.setFocusable(true);

        JPanel innerPanel = new JPanel();

        innerPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        innerPanel.add(label);

        // Center the boxed message text in the panel

        JPanel outerPanel = new JPanel();

        // Glue above and below the inner panel centres the text vertically in the Y-axis box.
        outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.Y_AXIS));
        outerPanel.add(Box.createGlue());
        outerPanel.add(innerPanel);
        outerPanel.add(Box.createGlue());

        return(outerPanel);
    }

    /**
     * Discard audio input from a microphone or other audio input source.
     *
     * @see JIWAudio#flushWaveIn
     */
    public void flushMike()   { nativeFlushInputDevice() ; }

    /**
     * Discard any queued audio output that has not been heard yet.
     *
     * @see JIWAudio#flushWaveOut
     */
    public void flushSpkr()   { nativeFlushOutputDevice(); }

    /**
     * Get input audio device name.
     *
     * @return input device name
     */
    public String getInputDevice() { return(nativeGetInputDevice()); }

    /**
     * Get the internationalized input device for a given input device handle.
     *
     * @param deviceHnd device handle
     *
     * @return internationalized input device display name
     */
    private String getInputDeviceDisplayName(String deviceHnd)
    { return(nativeGetInputDeviceDisplayName(deviceHnd)); }

    /**
     * Return a user interface component that can be used to select an audio
     * input device.
     *
     * @param okBtn button that the user presses to connect to the selected
     * input device
     *
     * @return UI for selecting an audio input device
     */
    public JComponent getInputDeviceSelectionPanel(final JButton okBtn)
    {
        final CList list = new CList();
        ActionListener okBtnAL = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // The index is valid for inputDeviceHnds because the list data came from
                // inputDeviceNames, built in the same order on the last refresh.
                int selectedIdx = list.getSelectedIndex();

                if(selectedIdx >= 0)
                {
                    // Any Throwable, including errors from the native call, is logged and reported
                    // in an error dialog instead of leaving the event handler.
                    try
                    {
                        connectInputDevice(inputDeviceHnds[selectedIdx]);
                    }
                    catch(Throwable t)
                    {
                        LogSupport.message(this, "inputDeviceSelectionOkBtn", //$NON-NLS-1$
                            "Cant connect to selected audio device: " + t); //$NON-NLS-1$

                        ModalDialog.showMessageDialogAsync(-1,
                            okBtn,
                            i18n.getString(
                            StringsProperties.WINAUDIO_CANT_CONNECT_AUDIO_DEVICE),
                            i18n.getString(
                            StringsProperties.WINAUDIO_ERROR_TITLE),
                            JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        };
        ActionListener refreshBtnAL = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                int curDevIdx = -1;

                // Both arrays are replaced on every refresh, so indices taken from an earlier list
                // no longer apply.
                inputDeviceHnds = nativeEnumerateInputDevices();
                inputDeviceNames = new String[inputDeviceHnds.length];

                for(int i = 0; i < inputDeviceHnds.length; i++)
                {
                    inputDeviceNames[i]
                        = getInputDeviceDisplayName(inputDeviceHnds[i]);

                    // With the default device (null handle), or a device that is no longer listed,
                    // nothing matches. Then nothing is preselected and OK starts disabled.
                    if(inputDeviceHnds[i].equals(inputDeviceHnd))
                        curDevIdx = i;
                }

                list.setListData(inputDeviceNames);

                // Preselecting the current device lets OK reconnect to it at once. Otherwise OK
                // waits for the user to choose.
                if(curDevIdx >= 0)
                {
                    list.setSelectedIndex(curDevIdx);
                    okBtn.setEnabled(true);
                }
                else
                    okBtn.setEnabled(false);
            }
        };

        return(createDeviceSelectionPanel(okBtn, list, okBtnAL,
                                          refreshBtnAL));
    }

    /**
     * Get microphone boost gain; not supported by this implementation.
     *
     * @return -1
     */
    public int getMikeBoost() { return(-1); }

    /**
     * Get microphone volume or gain.
     *
     * @return microphone volume or gain (in the range 0..100)
     */
    public int getMikeGain()  { return(nativeGetInputVolume()); }

    /**
     * Get output audio device name.
     *
     * @return output device name
     */
    public String getOutputDevice() { return(nativeGetOutputDevice()); }

    /**
     * Get the internationalized output device for a given output device handle.
     *
     * @param deviceHnd device handle
     *
     * @return internationalized output device display name
     */
    private String getOutputDeviceDisplayName(String deviceHnd)
    { return(nativeGetOutputDeviceDisplayName(deviceHnd)); }

    /**
     * Return a user interface component that can be used to select an audio
     * output device.
     *
     * @param okBtn button that the user presses to connect to the selected
     * output device
     *
     * @return UI for selecting an audio output device
     */
    public JComponent getOutputDeviceSelectionPanel(final JButton okBtn)
    {
        final CList list = new CList();
        ActionListener okBtnAL = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // Same lookup as on the input side: the list data and outputDeviceHnds share
                // indices from the last refresh.
                int selectedIdx = list.getSelectedIndex();

                if(selectedIdx >= 0)
                {
                    try
                    {
                        connectOutputDevice(outputDeviceHnds[selectedIdx]);
                    }
                    catch(Throwable t)
                    {
                        LogSupport.message(this, "outputDeviceSelectionOkBtn", //$NON-NLS-1$
                            "Cant connect to selected audio device: " + t); //$NON-NLS-1$

                        ModalDialog.showMessageDialogAsync(-1,
                            okBtn,
                            i18n.getString(
                            StringsProperties.WINAUDIO_CANT_CONNECT_AUDIO_DEVICE),
                            i18n.getString(
                            StringsProperties.WINAUDIO_ERROR_TITLE),
                            JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        };
        ActionListener refreshBtnAL = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                int curDevIdx = -1;

                // Same rebuild as the input refresh, matched against outputDeviceHnd.
                outputDeviceHnds = nativeEnumerateOutputDevices();
                outputDeviceNames = new String[outputDeviceHnds.length];

                for(int i = 0; i < outputDeviceHnds.length; i++)
                {
                    outputDeviceNames[i]
                        = getOutputDeviceDisplayName(outputDeviceHnds[i]);

                    if(outputDeviceHnds[i].equals(outputDeviceHnd))
                        curDevIdx = i;
                }

                list.setListData(outputDeviceNames);

                if(curDevIdx >= 0)
                {
                    list.setSelectedIndex(curDevIdx);
                    okBtn.setEnabled(true);
                }
                else
                    okBtn.setEnabled(false);
            }
        };

        return(createDeviceSelectionPanel(okBtn, list, okBtnAL,
                                          refreshBtnAL));
    }

    /**
     * Get speaker volume.
     *
     * @return speaker volume (in the range 0..100)
     */
    public int getSpkrVolume() { return(nativeGetOutputVolume()); }

    /**
     * Initialize audio services.
     */
    public void initialize()
    {
        // nativeMonitorControls runs on its own thread, and stopMonitoring is cleared first so a
        // restart after terminate does not begin in the stopped state.
        monitorThread = new WorkerThread(new Runnable() {
            public void run() {
                stopMonitoring = false;
                nativeMonitorControls();
            }
        }, "AudioControlsMonitor"); //$NON-NLS-1$

        // Daemon, so the monitor thread alone does not keep the JVM running.
        monitorThread.setDaemon(true);
        monitorThread.start();
    }

    /**
     * Return true if the audio implementation supports selection of input
     * devices.
     *
     * @return true if the audio implementation supports audio input device
     * selection.
     */
    public boolean isInputDeviceSelectionSupported()
    { return(true); }

    /**
     * Return true if the audio implementation supports selection of output
     * devices.
     *
     * @return true if the audio implementation supports audio output device
     * selection.
     */
    public boolean isOutputDeviceSelectionSupported()
    { return(true); }

    /**
     * Initiate audio input from a microphone or other audio input source.
     *
     * @param desiredRate desired sample rate in samples per second
     *
     * @return actual sample rate in samples per second
     *
     * @see JIWAudio#openWaveIn
     */
    public int openMike(int desiredRate)
    {
        // The device is opened first, so getInputDevice below reports what the native side
        // actually opened.
        int actualRate = nativeOpenInputDevice(desiredRate, INPUT_BUFFER_MILLIS);

        // Still on the default: record the handle now in use and notify AudioEngine, as
        // connectInputDevice does.
        if(inputDeviceHnd == null)
        {
            inputDeviceHnd = getInputDevice();
            AudioEngine.controlChanged(1);
        }

        return(actualRate);
    }

    /**
     * Initiate audio output to a speaker or other audio playback
     * device.
     *
     * @param desiredRate desired sample rate in samples per second
     *
     * @return actual sample rate in samples per second
     *
     * @see JIWAudio#openWaveOut
     */
    public int openSpkr(int desiredRate)
    {
        // Opened before the handle is read, for the same reason as in openMike.
        int actualRate =nativeOpenOutputDevice(desiredRate, OUTPUT_BUFFER_MILLIS);

        // Records the actual output handle the first time, and notifies AudioEngine with code 2.
        if(outputDeviceHnd == null)
        {
            outputDeviceHnd = getOutputDevice();
            AudioEngine.controlChanged(2);
        }

        return(actualRate);
    }

    /**
     * Receive audio input from a microphone or other audio input source.
     *
     * @param samples audio samples buffer
     * @param samplesOff offset into the samples buffer to write samples
     * @param samplesCnt maximum number of samples to write into the buffer
     *
     * @see JIWAudio#readWaveIn
     */
    public void readMike(short[] samples, int samplesOff, int samplesCnt)
    { nativeReadInputDevice(samples, samplesOff, samplesCnt); }

    /**
     * Set the input audio device name
     *
     * @param deviceHnd input device handle
     *
     */
    public void setInputDevice(String deviceHnd)
    {
        // The stored handle is what the native side reports after the set, not the argument. A
        // null request may therefore be recorded as a concrete handle, or stay null.
        nativeSetInputDevice(deviceHnd);
        inputDeviceHnd = getInputDevice();

        LogSupport.message(this, "setInputDevice", //$NON-NLS-1$
                      "input device = " //$NON-NLS-1$
                          + (inputDeviceHnd == null
                                ? "DEFAULT (null)" //$NON-NLS-1$
                                : (getInputDeviceDisplayName(inputDeviceHnd)
                                      + " (" + inputDeviceHnd + ")"))); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Set microphone boost gain; not supported by this implementation.
     *
     * @param percent microphone boost gain
     */
    public void setMikeBoost(int percent)   { }

    /**
     * Set microphone volume or gain.
     *
     * @param percent microphone volume or gain (in the range 0..100)
     */
    public void setMikeGain(int percent)    { nativeSetInputVolume(percent); }

    /**
     * Set the output audio device name
     *
     * @param deviceHnd output device handle
     *
     */
    public void setOutputDevice(String deviceHnd)
    {
        // As in setInputDevice, the stored handle is read back from the native side rather than
        // taken from the argument.
        nativeSetOutputDevice(deviceHnd);
        outputDeviceHnd = getOutputDevice();

        LogSupport.message(this, "setOutputDevice", //$NON-NLS-1$
                      "output device = " //$NON-NLS-1$
                          + (outputDeviceHnd == null
                                ? "DEFAULT (null)" //$NON-NLS-1$
                                : (getOutputDeviceDisplayName(outputDeviceHnd)
                                      + " (" + outputDeviceHnd + ")"))); //$NON-NLS-1$  //$NON-NLS-2$
    }

    /**
     * Set the top level owner component used by this audio implementation for
     * things like modal dialogs.
     *
     * @param owner top level owner component
     */
    public void setOwner(Component owner) { this.owner = owner; }

    /**
     * Set speaker volume.
     *
     * @param percent speaker volume (in the range 0..100)
     */
    public void setSpkrVolume(int percent)  { nativeSetOutputVolume(percent); }

    /**
     * Return true if the audio implementation supports full duplex operation.
     * This implementation does support full duplex operation.
     *
     * @return true if the audio implementation supports full duplex operation.
     */
    public boolean supportsFullDuplex() { return(true); }

    /**
     * Terminate audio services.
     */
    public void terminate()
    {
        // The flag is raised before the native shutdown, so it already reads true while the
        // teardown runs.
        stopMonitoring = true;
        nativeTerminate();
    }

    /**
     * Send audio output to a speaker or other audio playback device.
     *
     * @param samples audio samples buffer
     * @param samplesOff offset into the samples buffer to read samples
     * @param samplesCnt number of samples to send out
     *
     * @see JIWAudio#writeWaveOut
     */
    public void writeSpkr(short[] samples, int samplesOff, int samplesCnt)
    { nativeWriteOutputDevice(samples, samplesOff, samplesCnt); }
}
