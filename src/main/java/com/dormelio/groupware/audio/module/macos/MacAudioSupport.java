/*
 * Connects the audio system to a native audio layer: microphone capture, speaker playback, gain
 * and volume, and the choice of an input "device | source" pair. The chosen device and source are
 * kept as strings, and an empty string means the native default is used. Speaker closing is
 * deferred: closeSpkr marks a close as pending, and a daemon worker waits for buffered output to
 * drain before closing, unless openSpkr reclaims the channel first. Both open methods try the
 * requested rate and then fall back through a fixed rate list. Gain and volume are cached on
 * native scales and applied again whenever a device opens.
 */
package com.dormelio.groupware.audio.module.macos;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.module.AudioSupport;
import com.dormelio.gui.swing.CList;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.WorkerThread;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * MacAudioSupport is the Mac OS X audio support class for AudioSystem.
 *
 * <p>Applications should not use this class directly.</p>
 *
 */
public class MacAudioSupport implements AudioSupport
{
    /**
     * Number of native buffers. Each buffer holds rate * BufferedSecs / BufferCnt samples, so all
     * of them together hold about BufferedSecs seconds. For example, 44100 * 4 / 32 = 5512 samples
     * per buffer, and 32 such buffers hold 176384 samples, just under 4 seconds.
     */
    private static final int BufferCnt = 32;
    /**
     * Also sets the pause in writeSpkr between partial writes: 4 * 25 = 100 ms.
     */
    private static final int BufferedSecs = 4;
    /**
     * Fallback rates in ascending order. The retry loops in openMike and openSpkr rely on this
     * order: they try the rates above the requested one from low to high, then the rates below it
     * from high to low.
     */
    private static final int[] TrialRates = new int[] { 11025, 22050, 44100, 48000 };
    /**
     * Joins a device name and a source name into one selectable string. getSources and
     * getSelectedSource build these strings, and selectSource splits them at the first occurrence.
     */
    private static final String SOURCE_SEPARATOR = " | ";

    /**
     * The chosen input device and source, kept as the untrimmed names the native layer reports.
     * Both stay empty until findMike or selectSource sets them. getSelectedSource substitutes
     * native defaults for blanks, but openMike passes the values through as they are.
     */
    private String inputDevice = "";
    private String inputSource = "";

    private Component owningComponent = null;

    private I18n i18n = new I18n(this);

    /**
     * Cached levels on native scales: the mike uses 0..65536 (1<<16) and the speaker 0..1024
     * (1<<10). They hold the last requested setting, so it can be reported while closed and
     * applied again on open.
     */
    private int mikeVolume = 0;
    /**
     * Rate of the last successful speaker open. It is reset to 0 before each new attempt, so 0
     * after the fallback loop means every rate failed.
     */
    private int speakerSampleRate = 0;
    private int speakerVolume = 0;

    /**
     * These two flags are volatile because the close worker reads them in its polling loop without
     * holding the lock. Every change to them happens while synchronized on this instance.
     */
    private volatile boolean speakerOpen = false;
    private volatile boolean speakerClosePending = false;

    /**
     * Construct the audio support for Mac OS X, including initializing the native library.
     */
    public MacAudioSupport() {
        // Initializes the native library before any other native call is made on this instance.
        JNIMacAudio.initialize();
    }

    public void initialize() {
        // Reads the current native levels into the cache. This lets getMikeGain and getSpkrVolume
        // report them before a device is opened, and lets the open methods apply them again.
        mikeVolume = JNIMacAudio.getMikeLevel();
        speakerVolume = JNIMacAudio.getSpeakerLevel();
    }

    /**
     * Determine if the mike input has been previously configured or put it into a reasonable state.
     */
    private void findMike() {
        // The device and source names below are compared with the names the native layer reports.
        // Matching therefore works only when these localized strings equal those names exactly.
        final String SOURCE_CD = i18n.getString("MacAudioSupport.sourceCD");
        final String SOURCE_DVD = i18n.getString("MacAudioSupport.sourceDVD");
        final String SOURCE_NONE = i18n.getString("MacAudioSupport.sourceNone");
        final String SOURCE_INT_MIC = i18n.getString("MacAudioSupport.sourceIntMic");
        final String SOURCE_EXT_MIC = i18n.getString("MacAudioSupport.sourceExtMic");
        final String DEVICE_USB = i18n.getString("MacAudioSupport.deviceUSB");

        // devlist may be null. The USB scan and the first reconfiguration branch are skipped in
        // that case.
        String[] devlist = JNIMacAudio.getWaveInDevList();
        String origDevice = JNIMacAudio.getWaveInDevName();
        String origSource = JNIMacAudio.getWaveInSourceName(origDevice);
        boolean hasUSB = false;
        String usbSrc = null;

        /**
         * We'll behave a little differently depending on what device/source is currently configured:
         * <ul>
         *  <li>None/none: we consider this a "factory-fresh" state, and try to move things forward if
         *                 the mike is even minimally configurable</li>
         *  <li>CD/DVD:  if it looks like we've got an external USB mike on line, we'll actually probe
         *               for that, and suggest configuring for that mike instead of the CD/DVD input</li>
         *  <li>other known combination:  if it looks like we've got an external USB mike on line, we'll
         *               actually probe for that, and suggest configuring for that mike</li>
         * </ul>
         */

        // look for a USB mike
        if (devlist != null) {
            // In each device named DEVICE_USB, the first source that is an external or internal
            // mike is recorded. The break only leaves the source loop, so later devices with the
            // same name can still overwrite usbSrc.
            for (int devix = 0; devix < devlist.length; ++devix) {
                if (DEVICE_USB.equals(devlist[devix])) {
                    String[] srcList = JNIMacAudio.getWaveInSourceList(devlist[devix]);
                    for (int srcix = 0; srcix < srcList.length; ++srcix) {
                        if (SOURCE_EXT_MIC.equals(srcList[srcix]) ||
                                SOURCE_INT_MIC.equals(srcList[srcix]))
                        {
                            hasUSB = true;
                            usbSrc = srcList[srcix];
                            break;
                        }
                    }
                }
            }
        }

        // This branch handles a "factory-fresh" or unsuitable setup: no device, no source, or a
        // CD/DVD or "none" source. The else-if below handles any other setup that is not on USB
        // while a USB mike is present.
        if ((origDevice.equals("") || origSource.equals(SOURCE_CD) || origSource.equals(SOURCE_DVD) ||
                origSource.equals("") || origSource.equals(SOURCE_NONE)) && devlist != null) {

            // try to find a better source & device, and present it to the user

            String newSource = null;
            String newDevice = null;

            if (AudioDebug.NATIVE.show()) {
                Debug.message(this, "configure", "Re-evaluating configuration: " + origDevice + SOURCE_SEPARATOR +
                        origSource);
            }

            // move the current device to the front of the list
            for (int devix = 0; devix < devlist.length; ++devix) {
                // Moves the current device to index 0 by shifting the entries before it right by
                // one. For example, [A, B, C] with current device C becomes [C, A, B]. This makes
                // the current device the first one searched. The array returned by the native call
                // is changed in place.
                if (devlist[devix].equals(origDevice)) {
                    for (; devix > 0; --devix) {
                        devlist[devix] = devlist[devix-1];
                    }
                    devlist[0] = origDevice;
                    break;
                }
            }

            // without a USB mike, look for an internal, then an external mike
            if (!hasUSB) {
                // On each device an internal mike is preferred to an external one, but the first
                // device that has either wins. So an external mike on the current device beats an
                // internal mike on a later device.
                for (int devix = 0; devix < devlist.length; ++devix) {
                    if (AudioDebug.NATIVE.show()) {
                        Debug.message(this, "configure", "Checking source list of " + devlist[devix]);
                    }
                    String[] srcList = JNIMacAudio.getWaveInSourceList(devlist[devix]);
                    for (int srcix = 0; srcix < srcList.length; ++srcix) {
                        if (srcList[srcix].equals(SOURCE_INT_MIC)) {
                            newSource = SOURCE_INT_MIC;
                            newDevice = devlist[devix];
                            break;
                        }
                    }
                    if (newSource != null) {
                        break;
                    }
                    for (int srcix = 0; srcix < srcList.length; ++srcix) {
                        if (srcList[srcix].equals(SOURCE_EXT_MIC)) {
                            newSource = SOURCE_EXT_MIC;
                            newDevice = devlist[devix];
                            break;
                        }
                    }
                    if (newSource != null) {
                        break;
                    }
                }
            } else {
                // When a USB mike was found, it is suggested directly without searching the other
                // devices.
                newDevice = DEVICE_USB;
                newSource = usbSrc;
            }

            // if we end up with something to suggest, suggest:
            if (newDevice != null && newSource != null) {
                if (AudioDebug.NATIVE.show()) {
                    Debug.message(this, "configure", "Suggesting reconfiguration to " + newDevice + SOURCE_SEPARATOR +
                            newSource);
                }

                // The message receives trimmed names: the original pair first, then the suggested
                // pair.
                String msg = i18n.getString("MacAudioSupport.switchInputDeviceMsg", origDevice.trim(),
                        origSource.trim(), newDevice.trim(), newSource.trim());

                int selection = ModalDialog.showConfirmDialog(owningComponent, msg,
                        i18n.getString("MacAudioSystem.warningTitle"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE);

                if (selection == JOptionPane.YES_OPTION) {
                    inputDevice = newDevice;
                    inputSource = newSource;
                    if (AudioDebug.NATIVE.show()) {
                        Debug.message(this, "configure", "Reconfigured audio from " + origDevice.trim() +
                                SOURCE_SEPARATOR + origSource.trim() + " to " + inputDevice.trim() + SOURCE_SEPARATOR +
                                inputSource.trim());
                    }
                }
            }
        } else if (!origDevice.equals(DEVICE_USB) && hasUSB) {
            // Recommend switching out of the built-in audio, since we've got a USB mike on line
            //
            if (AudioDebug.NATIVE.show()) {
                Debug.message(this, "configure", "Found unselected USB mike " + DEVICE_USB + SOURCE_SEPARATOR +
                        usbSrc);
            }

            // This branch is reached only when the current setup is one of the other known
            // combinations, its device is not USB, and the scan found a USB mike.
            String msg = i18n.getString("MacAudioSupport.switchToUSBMsg", origDevice, origSource, DEVICE_USB, usbSrc);

            int selection = ModalDialog.showConfirmDialog(owningComponent, msg,
                        i18n.getString("MacAudioSystem.warningTitle"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE);

            if (selection == JOptionPane.YES_OPTION) {
                inputDevice = DEVICE_USB;
                inputSource = usbSrc;
                if (AudioDebug.NATIVE.show()) {
                    Debug.message(this, "configure", "Reconfigured audio from " + origDevice.trim() + SOURCE_SEPARATOR +
                            origSource.trim() + " to " + inputDevice + SOURCE_SEPARATOR + inputSource);
                }
            }
        }
    }

    /**
     * Returns false, and getInputDeviceSelectionPanel returns null. Source choice goes through the
     * dialog in selectAudioSource instead.
     */
    public boolean isInputDeviceSelectionSupported() {
        return false;
    }

    /**
     * Returns null when both the stored device and source are blank or equal to the native
     * defaults, or when any native call throws. Otherwise it returns the "device | source" string
     * from getSelectedSource.
     */
    public String getInputDevice() {
        String result = null;

        try {
            String dftDevice = JNIMacAudio.getWaveInDevName();
            String dftSource = JNIMacAudio.getWaveInSourceName(dftDevice);

            boolean isDftDev = inputDevice == null || inputDevice.trim().equals("") ||
                    inputDevice.equals(dftDevice);
            boolean isDftSrc = inputSource == null || inputSource.trim().equals("") ||
                    inputSource.equals(dftSource);

            if (!isDftDev || !isDftSrc) {
                result = getSelectedSource();
            }
        } catch (Throwable t) {
            // no change
            result = null;
        }

        return result;
    }

    /**
     * A null argument clears the stored choice and runs findMike again, which may show a
     * confirmation dialog. Any other value is parsed by selectSource, which assigns the fields
     * only on success, so a rejected string leaves the previous choice in place. All errors are
     * swallowed.
     */
    public void setInputDevice(String src) {
        try {
            if (src == null) {
                inputDevice = "";
                inputSource = "";
                findMike();
            } else {
                selectSource(src);
            }
        } catch (Throwable t) {
            // ignore, not changed
        }
    }

    public JComponent getInputDeviceSelectionPanel(JButton okBtn) {
        return null;    // input devices/sources selection not supported
    }

    /**
     * Builds one "device | source" entry, with both names trimmed, for every non-null source of
     * every non-null device. It returns an empty array when the native layer reports no devices.
     */
    public String[] getSources()
    {
        String[] devList = JNIMacAudio.getWaveInDevList();
        if (devList == null || devList.length == 0) {
            return new String[0];
        }

        ArrayList sourceList = new ArrayList();
        for (int devix = 0; devix < devList.length; ++devix) {  // for every device:
            if (devList[devix] != null) {
                String[] sources = JNIMacAudio.getWaveInSourceList(devList[devix]); // find sources
                String devName = devList[devix].trim();
                for (int srcix = 0; srcix < sources.length; ++srcix) {
                    if (sources[srcix] != null) {       // add "device | source" for every source of every device:
                        sourceList.add(devName + SOURCE_SEPARATOR + sources[srcix].trim());
                    }
                }
            }
        }

        // The array passed in has exactly the right size, so toArray fills it and returns that
        // same array.
        String[] result = new String[sourceList.size()];
        return (String[]) sourceList.toArray(result);
    }

    /**
     * The device default is resolved first, so a blank source is filled with the default source of
     * the effective device. For example, a chosen device with an empty source gets that device's
     * default source.
     */
    public String getSelectedSource()
    {
        String curDevice = inputDevice;
        String curSource = inputSource;
        if (curDevice == null || curDevice.length() == 0) {
            curDevice = JNIMacAudio.getWaveInDevName();
        }
        if (curSource == null || curSource.length() == 0) {
            curSource = JNIMacAudio.getWaveInSourceName(curDevice);
        }
        return curDevice.trim() + SOURCE_SEPARATOR + curSource.trim();
    }

    /**
     * Splits at the first separator, so any later " | " belongs to the source name. A pos below 1
     * rejects a missing separator (-1) or an empty device name. The second test rejects an empty
     * source name. For example, "X | Mic" gives pos 1, which is less than 7 - 3 = 4, so it is
     * accepted. "X | " gives pos 1, which is not less than 4 - 3 = 1, so it is rejected.
     */
    public void selectSource(String source)
    {
        // parse out the "device | source"
        int pos = source.indexOf(SOURCE_SEPARATOR);
        if (pos < 1 || pos >= source.length() - SOURCE_SEPARATOR.length()) {
            throw new RuntimeException(i18n.getString("MacAudioSupport.invalidSourceMsg", source));
        }
        String devName = source.substring(0, pos);
        String srcName = source.substring(pos + SOURCE_SEPARATOR.length());

        // try to match device & source, set them:
        String[] devList = JNIMacAudio.getWaveInDevList();
        // Names are compared after trimming, but the untrimmed native strings are stored. That way
        // openMike passes exactly the names the native layer reported.
        for (int devix = 0; devix < devList.length; ++devix) {
            if (devName.equals(devList[devix].trim())) {
                String[] srcList = JNIMacAudio.getWaveInSourceList(devList[devix]);
                for (int srcix = 0; srcix < srcList.length; ++srcix) {
                    if (srcName.equals(srcList[srcix].trim())) {
                        inputDevice = devList[devix];
                        inputSource = srcList[srcix];
                        return;
                    }
                }
            }
        }

        // if failed, throw up:
        throw new RuntimeException(i18n.getString("MacAudioSupport.unknownSourceMsg", source));
    }

    /**
     * Refuses to change the source while the mike is open and shows an error instead. The dialog
     * lists every source from getSources with the current one preselected.
     */
    public void selectAudioSource(Component parent)
    {
        // don't mess with source if it's in use
        if (isMikeOpen()) {
            String mikeOpenMsg = i18n.getString("MacAudioSupport.mikeOpenMsg");
            String mikeOpenTitle = i18n.getString("MacAudioSupport.mikeOpenTitle");
            ModalDialog.showMessageDialog(parent, mikeOpenMsg, mikeOpenTitle,
                JOptionPane.ERROR_MESSAGE);
            return;
        }

        String title = i18n.getString("MacAudioSupport.selectSourceTitle");
        String[] choices = getSources();            // all source choices
        String current = getSelectedSource();       // current selected source

        JList list = new CList(choices);
        JScrollPane scrollPane = new JScrollPane(list,
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setPreferredSize(new Dimension(275, 175));
        // Adjusts the scroll pane only under the Aqua look and feel: it clears the background and
        // wraps the existing border in a 2-pixel empty margin.
        if (Platform.getLAF() == Platform.LAF_AQUA) {
            scrollPane.setBackground(null);
            scrollPane.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(2, 2, 2, 2),
                scrollPane.getBorder()));
        }
        list.clearSelection();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Selects the current entry and scrolls to it. If the current value is not among the
        // choices, the list is left with no selection.
        list.setSelectedValue(current, true);

        EasyDialog d = new EasyDialog(parent, title);
        d.setContent(scrollPane);
        d.addActionButton(d.makeButton(1), true);
        d.addCancelButton(d.makeButton(0));
        d.setInitialFocus(list);
        d.show();

        // Cancelling, or confirming with nothing selected, leaves the configuration unchanged.
        if (d.wasCanceled()) {
            return;
        }

        if (list.isSelectionEmpty()) {
            return;
        }

        // parse out the selected source
        String source = (String)list.getSelectedValue();
        // The new source is applied only when it differs from the current one. If applying fails,
        // the user sees an error, and the previous source is selected again if the stored
        // selection no longer matches it.
        try {
            if (!source.equals(current)) {
                selectSource(source);
            }
        } catch (Throwable t) {
            Debug.message(this, "selectAudioSource", "Error selecting sound input source: " + t);
            String failMsg = i18n.getString("MacAudioSupport.selectSourceFailed", source, current);
            String failTitle = i18n.getString("MacAudioSupport.selectSourceFailedTitle");
            ModalDialog.showMessageDialog(parent, failMsg, failTitle,
                    JOptionPane.ERROR_MESSAGE);
            if (!getSelectedSource().equals(current)) {
                selectSource(current);
            }
        }
    }

    /**
     * Output device selection is not offered. The getter returns null, the setter does nothing,
     * and no panel is provided.
     */
    public boolean isOutputDeviceSelectionSupported() {
        return false;
    }

    public String getOutputDevice() {
        return null;
    }

    public void setOutputDevice(String deviceDesc) {
        // can't do an output device selection... leaving implementation blank
    }

    public JComponent getOutputDeviceSelectionPanel(JButton okBtn) {
        return null;
    }

    /**
     * The mike closes at once, unlike the speaker, whose close is deferred until buffered output
     * drains.
     */
    public void closeMike()
    {
        JNIMacAudio.closeWaveIn();
    }

    /**
     * Throws if the speaker is not open. Otherwise it marks a close as pending and returns at
     * once, and the worker thread below performs the native close later. The flags are changed
     * under the same lock that openSpkr uses.
     */
    public void closeSpkr()
    {
        // short of doing a flush... do async
        Debug.lockEnter(this, "closeSpkr", "MacAudioSupport", this);
        try {
            synchronized (this) {
                if (!speakerOpen) {
                    throw new RuntimeException("Speaker is not open");
                } else {
                    speakerOpen = false;
                    speakerClosePending = true;
                }
            }
        } finally {
            Debug.lockLeave(this, "closeSpkr", "MacAudioSupport", this);
        }

        // Polls every 100 ms while output is still buffered. It stops waiting on interruption,
        // when openSpkr reopens the speaker, when the pending flag has been cleared, or after 8
        // seconds.
        Thread waiter = new WorkerThread(new Runnable() {
                public void run() {
                    long endTime = System.currentTimeMillis() + 8000L;

                    if (AudioDebug.NATIVE.show()) {
                        Debug.message(this, "run (for closeSpkr)", "waiting for channel to quiesce...");
                    }

                    while (JNIMacAudio.getWaveOutBuffered() > 0) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException iex) {
                            break;
                        }
                        if (speakerOpen) {
                            break;
                        }
                        if (!speakerClosePending) {
                            break;
                        }
                        if (System.currentTimeMillis() > endTime) {
                            break;
                        }
                    }

                    if (AudioDebug.NATIVE.show()) {
                        Debug.message(this, "run (for closeSpkr)", "channel quiescent, closing");
                    }

                    // after a suitable time, close if we weren't called by another open / close of the SPKR
                    //  (thus if someone else grabbed it, the close should be called by them.)
                    // this eats threads, but closing isn't a frequently called method... if it becomes frequently
                    //  called, we might consider re-using threads from a pool, and/or pooling timers,...
                    //
                    Debug.lockEnter(this, "run (for closeSpkr)", "MacAudioSupport", MacAudioSupport.this);
                    try {
                        synchronized (MacAudioSupport.this) {
                            // Closes only if no openSpkr has run in the meantime. The pending flag
                            // is cleared either way. If the channel was reclaimed, the next
                            // closeSpkr starts a new worker to close it.
                            boolean doClose = !speakerOpen && speakerClosePending;
                            speakerClosePending = false;
                            if (doClose) {
                                JNIMacAudio.closeWaveOut();
                            }
                        }
                    } finally {
                        Debug.lockLeave(this, "run (for closeSpkr)", "MacAudioSupport", MacAudioSupport.this);
                    }

                    if (AudioDebug.NATIVE.show()) {
                        Debug.message(this, "run (for closeSpkr)", "channel closed");
                    }
                }
            }, "Close Speaker Task");
        // A daemon thread, so a pending close does not keep the JVM alive.
        waiter.setDaemon(true);
        waiter.start();
    }


    public void flushMike()
    {
        JNIMacAudio.flushWaveIn();
    }


    public void flushSpkr()
    {
        JNIMacAudio.flushWaveOut();
    }


    public int getMikeBuffered()
    {
        int samples = JNIMacAudio.getWaveInBuffered();
        return samples;
    }


    /**
     * Uses the live native level while the mike is open and the cached value otherwise. It
     * converts from the 0..65536 scale to a rounded percentage: 32768 * 100 / 65536 + 0.5 = 50.5,
     * truncated to 50.
     */
    public int getMikeGain()
    {
        int val = mikeVolume;
        if (JNIMacAudio.isWaveInOpen()) {
            val = JNIMacAudio.getMikeLevel();
        }

        int percent = (int)(val * 100.0 / (1<<16) + 0.5);
        return percent;
    }


    public int getSpkrBuffered()
    {
        return JNIMacAudio.getWaveOutBuffered();
    }


    public int getSpkrVolume()
    {
        int val = speakerVolume;
        if (JNIMacAudio.isWaveInOpen()) {
            val = JNIMacAudio.getSpeakerLevel();
        }
        // Converts from the 0..1024 scale to a rounded percentage. For example, 512 gives 50.0 +
        // 0.5 = 50.5, truncated to 50.
        return (int)(val * 100.0 / (1<<10) + 0.5);
    }


    public boolean isMikeOpen()
    {
        return JNIMacAudio.isWaveInOpen();
    }


    /**
     * Returns the rate actually opened, which can differ from desiredRate, and callers should use
     * that rate. A negative source index means the stored device and source pair was not found,
     * and an error is thrown.
     */
    public int openMike(int desiredRate)
    {
        int inputIdx = JNIMacAudio.getWaveInSourceIndex(inputDevice, inputSource);
        if (inputIdx < 0) {
            throw new RuntimeException(i18n.getString("MacAudioSupport.cannotSelectSourceMsg",
                inputDevice + SOURCE_SEPARATOR + inputSource));
        }

        int mikeSampleRate = 0;

        // negotiate the optimum device sampling rate
        int bestRate = JNIMacAudio.getBestWaveInRate(inputDevice, inputIdx, desiredRate);
        // A non-positive result from the rate negotiation means there is no suggestion, so the
        // requested rate is used.
        if (bestRate <= 0) {
            bestRate = desiredRate;
        }

        // try to open device
        try {
            // The first attempt sizes its buffers from desiredRate even when bestRate differs. For
            // 8000 Hz that gives 8000 * 4 / 32 = 1000 samples per buffer.
            JNIMacAudio.openWaveIn(inputDevice, inputIdx, bestRate, BufferCnt,
                (desiredRate * BufferedSecs) / BufferCnt);
            mikeSampleRate = bestRate;
        } catch (RuntimeException x) {
            Debug.message(this, "openMike", "Failed to open at " + bestRate + "/" + desiredRate + " Hz");
            // In the first half of the loop the rates above desiredRate are tried in ascending
            // order. In the second half, index 7 - i walks the rates below it in descending order.
            // For example, 16000 tries 22050, 44100 and 48000, then 11025. A rate equal to the
            // request is skipped. If every rate fails, the first exception is rethrown.
            for (int i = 0; i < 2 * TrialRates.length; ++i) {
                int trialRate;
                if (i < TrialRates.length) {
                    trialRate = TrialRates[i];
                    if (trialRate <= desiredRate) {
                        continue;
                    }
                } else {
                    trialRate = TrialRates[2 * TrialRates.length - i - 1];
                    if (trialRate >= desiredRate) {
                        continue;
                    }
                }
                try {
                    Debug.message(this, "openMike", "... trying " + trialRate + " Hz");
                    JNIMacAudio.openWaveIn(inputDevice, inputIdx, trialRate, BufferCnt,
                        (trialRate * BufferedSecs) / BufferCnt);
                    mikeSampleRate = trialRate;
                    break;
                } catch (Throwable t) {
                    // keep trying
                }
            }
            if (mikeSampleRate == 0) {
                throw x;
            }
        }

        if (AudioDebug.NATIVE.show()) {
            Debug.message(this, "openMike", "Opened device '" +
                getSelectedSource() + "' @ " + mikeSampleRate + " Hz");
        }

        // apply the stored level to the newly opened device
        try {
            // Applies the cached gain to the newly opened device. A failure here is only logged,
            // so the open still succeeds.
            JNIMacAudio.setMikeLevel(mikeVolume);
        } catch (Throwable t) {
            if (AudioDebug.NATIVE.show()) {
                Debug.exception(this, "openMike", t, true);
            }
        }

        return mikeSampleRate;
    }


    /**
     * If a close is pending, the still-open channel is reused: the pending flag is cleared and
     * nothing is reopened. In that case speakerSampleRate keeps the earlier rate, so desiredRate
     * is ignored and the returned rate may differ from it.
     */
    public int openSpkr(int desiredRate)
    {
        Debug.lockEnter(this, "openSpkr", "MacAudioSupport", this);
        try {
            synchronized (this) {
                if (speakerClosePending) {
                    speakerClosePending = false;
                } else {
                    speakerSampleRate = 0;
                    try {
                        JNIMacAudio.openWaveOut(desiredRate, BufferCnt, (desiredRate * BufferedSecs) / BufferCnt);
                        speakerSampleRate = desiredRate;
                    } catch (RuntimeException x) {
                        Debug.message(this, "openSpkr", "Failed to open at " + desiredRate + " Hz");
                        // Uses the same fallback order as openMike, and each trial sizes its
                        // buffers from the trial rate. If every rate fails, the first exception
                        // propagates and speakerOpen is left unchanged.
                        for (int i = 0; i < 2 * TrialRates.length; ++i) {
                            int trialRate;
                            if (i < TrialRates.length) {
                                trialRate = TrialRates[i];
                                if (trialRate <= desiredRate) {
                                    continue;
                                }
                            } else {
                                trialRate = TrialRates[2 * TrialRates.length - i - 1];
                                if (trialRate >= desiredRate) {
                                    continue;
                                }
                            }
                            try {
                                Debug.message(this, "openSpkr", "... trying " + trialRate + " Hz");
                                JNIMacAudio.openWaveOut(trialRate, BufferCnt, (trialRate * BufferedSecs) / BufferCnt);
                                speakerSampleRate = trialRate;
                                break;
                            } catch (Throwable t) {
                                // keep trying
                            }
                        }
                        if (speakerSampleRate == 0) {
                            throw x;
                        }
                    }
                }

                // Set after either a fresh open or a reclaimed channel. This is what makes a
                // waiting close worker stop and skip its close.
                speakerOpen = true;
            }
        } finally {
            Debug.lockLeave(this, "openSpkr", "MacAudioSupport", this);
        }

        if (AudioDebug.NATIVE.show()) {
            // The logged buffer size is computed from desiredRate, not from the rate that actually
            // opened.
            Debug.message(this, "openSpkr", "Opened output @ " + speakerSampleRate +
                " Hz, " + BufferCnt + " x " + ((desiredRate * BufferedSecs) / BufferCnt) +
                " samples");
        }

        // apply the stored level to the newly opened device
        try {
            JNIMacAudio.setSpeakerLevel(speakerVolume);
        } catch (Throwable t) {
            if (AudioDebug.NATIVE.show()) {
                Debug.exception(this, "openSpkr", t, true);
            }
        }

        return speakerSampleRate;
    }


    /**
     * Returns after the first read that yields any samples, which may be fewer than samplesCnt,
     * and the count is not returned. If the mike is not open, it returns without reading. It
     * throws on a negative native result, after more than 2 seconds without data, or when the
     * thread is interrupted.
     */
    public void readMike(short[] samples, int samplesOff, int samplesCnt)
    {
        int count = 0;
        long start = System.currentTimeMillis();

        while (JNIMacAudio.isWaveInOpen()) {
            int nread = JNIMacAudio.readWaveIn(samples, samplesOff, samplesCnt);
            if (nread < 0) {
                throw new RuntimeException(i18n.getString("MacAudioSupport.micReadErrorMsg",
                    new Integer(nread)));
            } else if (nread > 0) {
                if (AudioDebug.NATIVE.show()) {
                    Debug.message(this, "readMike", "read " + nread + "/" + samplesCnt + " samples");
                }
                break;
            }
            ++count;
            if (System.currentTimeMillis() - start > 2000L) {
                throw new RuntimeException(i18n.getString("MacAudioSupport.micTimeoutMsg",
                    new Integer(count)));
            }

            try {
                Thread.sleep(15L);   // wait a moment for the hardware buffer to fill
            } catch (InterruptedException ex) {
                // Restores the interrupt flag so the check just below turns the interruption into
                // an exception.
                Thread.currentThread().interrupt();
            }
            if (Thread.currentThread().isInterrupted()) {
                throw new IllegalThreadStateException("Interrupted");
            }
        }
    }


    /**
     * Accepts 0..100 and maps it to 0..65536, so 50 becomes 32768 and 100 becomes 65536. The level
     * is applied at once only if the mike is open; otherwise it is stored for openMike to apply.
     */
    public void setMikeGain(int percent)
    {
        if (percent < 0 || percent > 100) {
            throw new IllegalArgumentException(i18n.getString("MacAudioSupport.invalidMicGainMsg",
                new Integer(percent)));
        }

        mikeVolume = (int)(percent * (1<<16) / 100.0 + 0.5);
        if (AudioDebug.NATIVE.show() || AudioDebug.GAIN.show()) {
            Debug.message(this, "setMikeGain", "Setting native gain to " + mikeVolume + " / " +
                (1<<16) + " (" + percent + "%)");
        }

        if (JNIMacAudio.isWaveInOpen()) {
            try {
                JNIMacAudio.setMikeLevel(mikeVolume);
            } catch (Throwable t) {
                if (AudioDebug.NATIVE.show()) {
                    Debug.exception(this, "setMikeGain", t, true);
                }
            }
        }
    }


    /**
     * Accepts 0..100 and maps it to 0..1024. For example, 33 gives 337.92 + 0.5 = 338.42,
     * truncated to 338. The level is applied at once only while the speaker is open.
     */
    public void setSpkrVolume(int percent)
    {
        if (percent < 0 || percent > 100) {
            throw new IllegalArgumentException(i18n.getString("MacAudioSupport.invalidSpeakerGainMsg",
                new Integer(percent)));
        }

        speakerVolume = (int)(percent * (1<<10) / 100.0 + 0.5);
        if (JNIMacAudio.isWaveOutOpen()) {
            try {
                JNIMacAudio.setSpeakerLevel(speakerVolume);
            } catch (Throwable t) {
                if (AudioDebug.NATIVE.show()) {
                    Debug.exception(this, "setSpkrVolume", t, true);
                }
            }
        }
    }


    public boolean supportsFullDuplex()
    {
        return true;
    }


    public void terminate()
    {
    }


    /**
     * Keeps writing until every sample is accepted, moving the offset forward after each partial
     * write. Between writes it sleeps 100 ms so some output can play. An interruption during the
     * sleep is ignored.
     */
    public void writeSpkr(short[] samples, int samplesOff, int samplesCnt)
    {
        while (samplesCnt > 0) {
            int nWritten = JNIMacAudio.writeWaveOut(samples, samplesOff, samplesCnt);
            if (nWritten < 0) {
                throw new RuntimeException("JNIMacAudio.writeWaveOut failed: " + nWritten);
            } else if (AudioDebug.NATIVE.show()) {
                Debug.message(this, "writeSpkr", "wrote " + nWritten + "/" + samplesCnt + " samples");
            }
            samplesCnt -= nWritten;
            samplesOff += nWritten;
            if (samplesCnt > 0) {
                // wait for some of the output to play before writing the rest
                try {
                    Thread.sleep(BufferedSecs * 25);
                } catch (InterruptedException ex) {
                    // don't care...
                }
            }
        }
    }

    /**
     * Returns -1, and setMikeBoost does nothing.
     */
    public int getMikeBoost()
    {
        return -1;
    }

    public void setMikeBoost(int percent)
    {
        // mike boost is not supported
    }


    /**
     * Becomes the parent of the confirmation dialogs that findMike shows.
     */
    public void setOwner(Component owner)
    {
        owningComponent = owner;
    }
}
