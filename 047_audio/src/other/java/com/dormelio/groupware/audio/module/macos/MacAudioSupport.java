/*
 * Connects the generic audio-support interface to the native Mac sound layer in JNIMacAudio. It
 * keeps the chosen input device and source as two strings, and the mike and speaker levels in
 * native units so they can be reapplied whenever a channel opens. Users see and choose inputs as
 * "device | source" strings, which getSources and getSelectedSource build and selectSource parses.
 * When the source is reset, findMike inspects the native devices and may ask the user, in dialogs
 * parented on the owner component, to switch to a microphone. Closing the speaker is deferred to a
 * daemon thread that waits for queued output to drain, and it is coordinated with openSpkr through
 * two flags guarded by the instance lock.
 */
package com.dormelio.groupware.audio.module.macos;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.module.AudioSupport;
import com.dormelio.util.CList;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.sun.java.util.collections.ArrayList;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Native audio interface for the Mac OS. Both sound card input and output are
 * supported by this class and the native library behind it.
 */
public class MacAudioSupport implements AudioSupport
{
    /**
     * Total seconds of audio the native buffers hold, split across BufferCnt buffers, so at 8000
     * Hz each of the 32 buffers holds 4 * 8000 / 32 = 1000 samples.
     */
    private static final int BufferedSecs       = 4;
    private static final int BufferCnt          = 32;
    /**
     * Joins device and source names in the strings exchanged with callers; selectSource splits at
     * its first occurrence, so the device part always ends there.
     */
    private static final String SOURCE_SEPARATOR = " | ";

    /**
     * An empty string means no explicit choice: getSelectedSource then falls back to the native
     * default, and setSource(null) resets both fields to empty before running findMike.
     */
    private String inputDevice = "";
    private String inputSource = "";
    /**
     * Parent for the dialogs findMike shows; it stays null until setOwner is called.
     */
    private Component owningComponent = null;

    private I18n i18n = new I18n(this);
    /**
     * Stored in native units (mike 0 to 0x10000, speaker 0 to 0x400), seeded by initialize and
     * applied again each time a channel opens.
     */
    private int mikeVolume = 0;
    private int speakerVolume = 0;

    /*
     * The speaker support.  The actual close is done by a background task
     * once the output channel is quiescent, so the speaker may be re-opened
     * before that task has finished.  So we maintain "open" and "close
     * pending" flags and don't really perform the close unless the task
     * finds that it should still happen.
     */
    volatile boolean speakerOpen = false;
    /**
     * Both flags are volatile because the waiter thread polls them without the lock; every write
     * happens while holding the instance lock.
     */
    volatile boolean speakerClosePending = false;


    /** {@inheritDoc} */
    public void initialize()
    {
        // The native layer is set up first so the current levels can be read; storing them means a
        // later open keeps the existing gain and volume unless the setters change them.
        JNIMacAudio.initialize();
        mikeVolume = JNIMacAudio.getMikeLevel();
        speakerVolume = JNIMacAudio.getSpeakerLevel();
    }


    /**
     * Find/select the best mike.
     */
    private void findMike()
    {
        // These localized names are compared directly with the strings the native layer returns,
        // so they must match the native device and source names exactly.
        String SOURCE_CD = i18n.getString("MacAudioSupport.sourceCD"); //$NON-NLS-1$
        String SOURCE_DVD = i18n.getString("MacAudioSupport.sourceDVD"); //$NON-NLS-1$
        String SOURCE_NONE = i18n.getString("MacAudioSupport.sourceNone"); //$NON-NLS-1$
        String SOURCE_INT_MIC = i18n.getString("MacAudioSupport.sourceIntMic");  //$NON-NLS-1$
        String SOURCE_EXT_MIC = i18n.getString("MacAudioSupport.sourceExtMic");  //$NON-NLS-1$
        String DEVICE_USB = i18n.getString("MacAudioSupport.deviceUSB"); //$NON-NLS-1$

        // Get the list of in devices and see if one of them is the USB device.
        // If so, use that one...
        String[] devlist = JNIMacAudio.getWaveInDevList();
        String  origDevice = JNIMacAudio.getWaveInDevName();
        String origSource = JNIMacAudio.getWaveInSourceName(origDevice);

        // First pass: note whether the USB device offers an internal or external mike, keeping the
        // first such source in its list.
        boolean hasUSB = false;
        String usbSrc = null;
        if(devlist != null)
        {
            for(int devix = 0; devix < devlist.length; devix++)
            {
                if(DEVICE_USB.equals(devlist[devix]))
                {
                    String[] srcList = JNIMacAudio.getWaveInSourceList(devlist[devix]);
                    for(int srcix = 0; srcix < srcList.length; srcix++)
                    {
                        if(SOURCE_EXT_MIC.equals(srcList[srcix])
                                || SOURCE_INT_MIC.equals(srcList[srcix]))
                        {
                            hasUSB = true;
                            usbSrc = srcList[srcix];
                            break;
                        }
                    }
                }
            }
        }

        // Re-evaluation happens only when the default input is unusable: no device, no source, the
        // none source, or a CD or DVD source.
        if(origDevice.equals("") || origSource.equals(SOURCE_CD) || origSource.equals(SOURCE_DVD) //$NON-NLS-1$
                || origSource.equals("") || origSource.equals(SOURCE_NONE))
        {
            String newSource = null;
            String newDevice = null;
            if(devlist != null)
            {
                if(AudioDebug.NATIVE.show())
                {
                    Debug.message(this, "configure", "Re-evaluating configuration: " + origDevice + " | " + origSource); //$NON-NLS-1$ //$NON-NLS-2$
                }

                // Try to find either an internal or external microphone,
                // walking the list of devices and checking the source list
                // of each.  Move the current device to the head of the list
                // so that it is checked first.
                for(int devix = 0; devix < devlist.length; devix++)
                {
                    // Shifts the earlier entries right by one and puts the current device at index
                    // 0, so for [A, B, C] with current C the order becomes [C, A, B] and the
                    // current device is searched first.
                    if(devlist[devix].equals(origDevice))
                    {
                        for(; devix > 0; devix--){
                            devlist[devix] = devlist[devix - 1];
                        }
                        devlist[0] = origDevice;
                        break;
                    }
                }

                // Unless a USB mike was found, look for an internal
                // microphone first, then for an external one.
                if (!hasUSB)
                {
                    // Within one device an internal mike beats an external one, but an external
                    // mike on an earlier device beats an internal mike on a later device.
                    for(int devix = 0; devix < devlist.length; devix++)
                    {
                        if(AudioDebug.NATIVE.show())
                        {
                            Debug
                                    .message(this, "configure", "Checking source list of " + devlist[devix]);  //$NON-NLS-1$//$NON-NLS-2$
                        }
                        String[] srcList = JNIMacAudio.getWaveInSourceList(devlist[devix]);
                        for(int srcix = 0; srcix < srcList.length; srcix++)
                        {
                            if(srcList[srcix].equals(SOURCE_INT_MIC))
                            {
                                newSource = SOURCE_INT_MIC;
                                newDevice = devlist[devix];
                                break;
                            }
                        }

                        if(newSource != null) break;

                        for(int srcix = 0; srcix < srcList.length; srcix++)
                        {
                            if(srcList[srcix].equals(SOURCE_EXT_MIC))
                            {
                                newSource = SOURCE_EXT_MIC;
                                newDevice = devlist[devix];
                                break;
                            }
                        }

                        if(newSource != null) break;
                    }
                }
                else
                {
                    newDevice = DEVICE_USB;
                    newSource = usbSrc;
                }

                // Nothing changes without the user's consent; answering NO or closing the dialog
                // leaves the fields as they were, so the native default stays in effect.
                if(newDevice != null && newSource != null)
                {
                    if(AudioDebug.NATIVE.show())
                    {
                        Debug.message(this, "configure",  "Suggesting reconfiguration to " + newDevice + " | " + newSource); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                    String msg = i18n.getString("MacAudioSupport.switchInputDeviceMsg", //$NON-NLS-1$
                            origDevice.trim(), origSource.trim(),
                            newDevice.trim(), newSource.trim());
                    int selection =
                        JOptionPane.showConfirmDialog(owningComponent,
                                msg, i18n.getString("MacAudioSystem.warningTitle"), //$NON-NLS-1$
                                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                    // Only the names are stored; the new input takes effect the next time openMike
                    // resolves them.
                    if(selection == JOptionPane.YES_OPTION)
                    {
                        inputDevice = newDevice;
                        inputSource = newSource;
                        if(AudioDebug.NATIVE.show())
                        {
                            Debug.message(this, "configure",  "Reconfigured audio from " + origDevice.trim() + " | " + origSource.trim() + " to " + inputDevice.trim() + " | " + inputSource.trim()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        }
                    }
                }
            }
        }
        else
        {
            // if the users select USB in the prefs then leave it alone
            // otherwise, if tuner wants to use it then ask to use it
            if(origDevice.equals(DEVICE_USB) || !hasUSB)
            {
                // nothing to do
            }
            else
            {
                // if not the current mike then let user use it
                if(AudioDebug.NATIVE.show())
                {
                    Debug.message(this, "configure", "Found unselected USB mike " + DEVICE_USB + " | " + usbSrc); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
                // Reached when the default input is usable but is not the USB device while a USB
                // mike exists, so the user is offered that mike.
                String msg = i18n.getString("MacAudioSupport.switchToUSBMsg", origDevice, origSource, DEVICE_USB, usbSrc); //$NON-NLS-1$
                int selection =
                    JOptionPane.showConfirmDialog(owningComponent, msg,
                            i18n.getString("MacAudioSystem.warningTitle"), //$NON-NLS-1$
                            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                if(selection == JOptionPane.YES_OPTION)
                {
                    inputDevice = DEVICE_USB;
                    inputSource = usbSrc;
                    if(AudioDebug.NATIVE.show())
                    {
                        Debug.message(this, "configure",  "Reconfigured audio from " + origDevice.trim() + " | " + origSource.trim() + " to " + inputDevice + " | " + inputSource); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                }
            }
        }
    }


    /** {@inheritDoc} */
    public boolean isSourceSelectionSupported()
    {
        return(true);
    }


    /** {@inheritDoc} */
    public String getSource()
    {
        // Null means "use the default" and is returned only when both stored names are blank or
        // equal the native defaults; any failure also yields null. For example, a blank device
        // with a non-default source returns the default device paired with that source.
        String result = null;
        try
        {
            // If the default is being used (blank selection) then just return
            // null.  Otherwise, get the currently selected source and use
            // that.
            String dftDevice = JNIMacAudio.getWaveInDevName();
            String dftSource = JNIMacAudio.getWaveInSourceName(dftDevice);
            boolean isDftDev = (inputDevice == null || inputDevice.trim().equals("") || //$NON-NLS-1$
                                inputDevice.equals(dftDevice));
            boolean isDftSrc = (inputSource == null || inputSource.trim().equals("") || //$NON-NLS-1$
                                inputSource.equals(dftSource));
            if((isDftDev == false) || (isDftSrc == false))
            {
                result = getSelectedSource();
            }
        }
        catch(Throwable t)
        {
            result = null;
        }
        return(result);
    }


    /** {@inheritDoc} */
    public void setSource(String src)
    {
        // A null argument clears the selection and runs findMike, which may show modal dialogs; a
        // string goes to selectSource, whose exceptions for malformed or unknown names are
        // swallowed, so the previous selection is kept.
        try
        {
            if(src == null)
            {
                inputDevice = ""; //$NON-NLS-1$
                inputSource = ""; //$NON-NLS-1$
                findMike();
            }
            else
            {
                selectSource(src);
            }
        }
        catch(Throwable e)
        {
            // ignored
        }
    }


    /** {@inheritDoc} */
    public String[] getSources()
    {
        // Builds one "device | source" entry for each source of each device, with both names
        // trimmed; if the native layer lists no devices the result is an empty array.
        ArrayList sourceList = new ArrayList();
        String[] devList = JNIMacAudio.getWaveInDevList();
        if((devList == null) || (devList.length == 0))
            return(new String[0]);

        for(int devix = 0; devix < devList.length; devix++)
        {
            String[] sources = JNIMacAudio.getWaveInSourceList(devList[devix]);
            String devName = devList[devix].trim();
            for(int srcix = 0; srcix < sources.length; srcix++)
            {
                sourceList.add(devName + SOURCE_SEPARATOR + sources[srcix].trim());
            }
        }

        String[] result = new String[sourceList.size()];
        return((String[])sourceList.toArray(result));
    }


    /** {@inheritDoc} */
    public String getSelectedSource()
    {
        // Blank fields fall back separately: a blank device uses the native default device, and a
        // blank source uses that device's default source, giving a pair in the getSources format.
        String curDevice = inputDevice;
        String curSource = inputSource;

        if((curDevice == null) || (curDevice.length() == 0))
            curDevice = JNIMacAudio.getWaveInDevName();
        if((curSource == null) || (curSource.length() == 0))
            curSource = JNIMacAudio.getWaveInSourceName(curDevice);
        return(curDevice.trim() + SOURCE_SEPARATOR + curSource.trim());
    }


    /** {@inheritDoc} */
    public void selectSource(String source)
    {
        // Requires at least one character before the separator and one after it: "USB | Mic" gives
        // pos 3 < 9 - 3 and is accepted, while "USB | " gives pos 3, not below 6 - 3, and is
        // rejected as invalid.
        int pos = source.indexOf(SOURCE_SEPARATOR);
        if((pos >= 1) && (pos < (source.length() - SOURCE_SEPARATOR.length())))
        {
            String devName = source.substring(0, pos);
            String srcName = source.substring(pos + SOURCE_SEPARATOR.length());
            String[] devList = JNIMacAudio.getWaveInDevList();

            for(int devix = 0; devix < devList.length; devix++)
            {
                // Trimmed native names are compared, matching the trimmed strings from getSources,
                // but the untrimmed names are stored because the native open and index lookup
                // receive them.
                if(devName.equals(devList[devix].trim()))
                {
                    String[] srcList = JNIMacAudio.getWaveInSourceList(devList[devix]);
                    for(int srcix = 0; srcix < srcList.length; srcix++)
                    {
                        if(srcName.equals(srcList[srcix].trim()))
                        {
                            inputDevice = devList[devix];
                            inputSource = srcList[srcix];
                            return;
                        }
                    }
                }
            }
            // The string was well-formed but named no current device and source pair, and the
            // stored selection is left unchanged.
            throw(new RuntimeException("Unrecognized audio source: " + source));
        }
        throw(new RuntimeException("Invalid audio source: " + source));
    }


    /** {@inheritDoc} */
    public void selectAudioSource(Component parent)
    {
        /*
         * Make sure the mike is currently closed before changing the source.
         */
        if(isMikeOpen())
        {
            // Changing the input while capturing is refused, because openMike resolves the device
            // and source only at open time.
            String mikeOpenMsg = i18n.getString("MacAudioSupport.mikeOpenMsg"); //$NON-NLS-1$
            String mikeOpenTitle = i18n.getString("MacAudioSupport.mikeOpenTitle"); //$NON-NLS-1$
            JOptionPane.showMessageDialog(parent, mikeOpenMsg, mikeOpenTitle, //
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        String title = i18n.getString("MacAudioSupport.selectSourceTitle"); //$NON-NLS-1$
        String[] choices = getSources();
        String current = getSelectedSource();
        // Clearing first means no row is preselected if the current source is not among the
        // choices; setSelectedValue also scrolls to the current entry.
        JList list = new CList(choices);
        list.clearSelection();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setSelectedValue(current, true);

        int action = JOptionPane.showConfirmDialog(parent, new JScrollPane(list),
                title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancel, closing the dialog, and OK with nothing selected all leave the selection
        // unchanged.
        if(action == JOptionPane.CANCEL_OPTION)
            return;
        if(action == JOptionPane.CLOSED_OPTION)
            return;
        if(list.isSelectionEmpty())
            return;

        String source = (String)list.getSelectedValue();
        try
        {
            if(!source.equals(current))
                selectSource(source);
        }
        catch(Throwable t)
        {
            Debug.message(this, "selectAudioSource", "Error selecting sound input source: " + t);
            String failMsg = i18n.getString("MacAudioSupport.selectSourceFailed", source, current);
            String failTitle = i18n.getString("MacAudioSupport.selectSourceFailedTitle");
            JOptionPane.showMessageDialog(parent, failMsg, failTitle, //
                    JOptionPane.ERROR_MESSAGE);

            // Restores the previous choice if the reported source changed; this reselect can throw
            // in turn, and that exception is not caught here.
            if(!getSelectedSource().equals(current))
                selectSource(current);
        }
    }


    /** {@inheritDoc} */
    public void closeMike()
    {
        // The input closes at once, unlike the speaker, whose close waits for queued output to
        // drain.
        JNIMacAudio.closeWaveIn();
    }


    /** {@inheritDoc} */
    public void closeSpkr()
    {
        // Under the lock, the speaker is marked closed with a close pending; calling this when the
        // speaker is not open throws, so each openSpkr allows one closeSpkr.
        Debug.lockEnter(this, "closeSpkr", "MacAudioSupport", this);
        try
        {
            synchronized(this)
            {
                if(speakerOpen == true)
                {
                    speakerOpen = false;
                    speakerClosePending = true;
                }
                else
                {
                    throw(new RuntimeException("Speaker is not open"));
                }
            }
        }
        finally
        {
            Debug.lockLeave(this, "closeSpkr", "MacAudioSupport" , this);
        }

        // Now, we need to start a task which waits for the audio channel to
        // become quiescent before closing the channel.  To avoid any problems
        // with the audio channel being re-opened while we're waiting, the
        // task checks the open and close pending flags before closing.  If
        // the speaker was re-opened, we don't need to do anything.
        Thread  waiter = new Thread(new Runnable()
        {
            public void run()
            {
                // The waiter checks every 100 ms and gives up waiting after 8000 ms, then still
                // closes unless the speaker was reopened or another waiter took over.
                long endTime = System.currentTimeMillis() + 8000;
                if(AudioDebug.NATIVE.show())
                {
                    Debug.message(this, "run (for closeSpkr)", "waiting for channel to quiesce...");
                }

                while(JNIMacAudio.getWaveOutBuffered() > 0)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch(InterruptedException iex)
                    {
                        // An interrupt ends the wait early and goes straight to the close check
                        // below.
                        break;
                    }

                    // If the speaker is open again, then we're done.
                    // Likewise, if the close is no longer pending, then
                    // this means there's another task waiting around doing
                    // the job.  Likewise, just punt if we've already waited
                    // long enough.
                    if((speakerOpen == true) || (speakerClosePending == false)
                            || (System.currentTimeMillis() > endTime))
                    {
                        break;
                    }
                }

                if(AudioDebug.NATIVE.show())
                {
                    Debug.message(this, "run (for closeSpkr)", "channel quiescent, closing");
                }
                Debug.lockEnter(this, "run (for closeSpkr)", "MacAudioSupport", MacAudioSupport.this);
                try
                {
                    synchronized(MacAudioSupport.this)
                    {
                        // The close runs only if no openSpkr came in between (open is false) and
                        // no other waiter has claimed it (pending is still true); clearing the
                        // flag claims it, so of several waiters at most one closes the channel.
                        boolean doClose = ((speakerOpen == false) && (speakerClosePending == true));
                        speakerClosePending = false;
                        if(doClose)
                        {
                            JNIMacAudio.closeWaveOut();
                        }
                    }
                }
                finally
                {
                    Debug.lockLeave(this, "run (for closeSpkr)", "MacAudioSupport" , MacAudioSupport.this);
                }
                if(AudioDebug.NATIVE.show())
                {
                    Debug.message(this, "run (for closeSpkr)", "channel closed");
                }
            }
        }, "Close Speaker Task");
        // A daemon thread, so a pending close does not keep the JVM running at exit.
        waiter.setDaemon(true);
        waiter.start();
    }


    /** {@inheritDoc} */
    public void flushMike()
    {
        JNIMacAudio.flushWaveIn();
    }


    /** {@inheritDoc} */
    public void flushSpkr()
    {
        JNIMacAudio.flushWaveOut();
    }


    /** {@inheritDoc} */
    public int getMikeBoost()
    {
        // -1 reports boost as unavailable, which matches setMikeBoost doing nothing.
        return(-1);
    }


    /** {@inheritDoc} */
    public int getMikeBuffered()
    {
        return(JNIMacAudio.getWaveInBuffered());
    }


    /** {@inheritDoc} */
    public int getMikeGain()
    {
        // Scales the native level over 0 to 0x10000 to a rounded percentage: 32768 * 100 / 65536 =
        // 50.0, plus 0.5, truncates to 50.
        int val = JNIMacAudio.getMikeLevel();
        final int max = 0x10000;
        int percent = (int)(((double)val * 100.0) / max + 0.5);

        if(AudioDebug.GAIN.show() || AudioDebug.NATIVE.show())
        {
            Debug.message(this, "getMikeGain",  //$NON-NLS-1$
                    "native level = " + val + " / " + max + " (" + percent + "%)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        return(percent);
    }


    /** {@inheritDoc} */
    public int getSpkrBuffered()
    {
        return(JNIMacAudio.getWaveOutBuffered());
    }


    /** {@inheritDoc} */
    public int getSpkrVolume()
    {
        // Same rounding over 0 to 0x400: a native 512 gives 50, and 1023 gives 99.9 + 0.5, which
        // truncates to 100.
        final int max = 0x400;
        return((int)(((double)JNIMacAudio.getSpeakerLevel() * 100.0) / max + 0.5));
    }


    /** {@inheritDoc} */
    public boolean isMikeRateOkay(int sampleRate)
    {
        // The rate check needs the index of the stored source on the stored device; a negative
        // index means the pair was not found, and that throws instead of testing.
        int inputIdx = JNIMacAudio.getWaveInSourceIndex(inputDevice, inputSource);
        if(inputIdx < 0)
        {
            throw(new RuntimeException("Could not select sound input source: " + inputDevice + " | " + inputSource));
        }
        return(JNIMacAudio.isWaveInRateOkay(inputDevice, inputIdx, sampleRate));
    }


    /** {@inheritDoc} */
    public boolean isSpkrRateOkay(int sampleRate)
    {
        return(JNIMacAudio.isWaveOutRateOkay(sampleRate));
    }


    /** {@inheritDoc} */
    public boolean isMikeOpen()
    {
        return(JNIMacAudio.isWaveInOpen());
    }


    /** {@inheritDoc} */
    public void openMike(int sampleRate)
    {
        // The same lookup runs before anything is opened, so an unknown pair fails without
        // touching the native input.
        int inputIdx = JNIMacAudio.getWaveInSourceIndex(inputDevice, inputSource);
        if(inputIdx < 0)
        {
            throw(new RuntimeException("Could not select sound input source: " + inputDevice + " | " + inputSource));
        }

        // At 16000 Hz this asks for 32 buffers of 4 * 16000 / 32 = 2000 samples, 4 seconds in
        // total.
        JNIMacAudio.openWaveIn(inputDevice, inputIdx, sampleRate, BufferCnt,
                (BufferedSecs * sampleRate) / BufferCnt);

        if(AudioDebug.NATIVE.show())
            Debug.message(this, "openMike", "Opened device '" + getSelectedSource() + "' @ " + sampleRate + " Hz");

        try
        {
            // Applies the stored gain to the newly opened input; a failure here is only logged,
            // and the mike stays open.
            JNIMacAudio.setMikeLevel(mikeVolume);
        }
        catch(Throwable t)
        {
            if(AudioDebug.NATIVE.show())
                Debug.exception(this, "openMike", t, true);
        }
    }


    /** {@inheritDoc} */
    public void openSpkr(int sampleRate)
    {
        Debug.lockEnter(this, "openSpkr", "MacAudioSupport", this);
        try
        {
            synchronized(this)
            {
                // Only open the channel if no close request is pending;
                // otherwise the channel is still open and the pending close
                // is cancelled.
                if(speakerClosePending != true)
                {
                    JNIMacAudio.openWaveOut(sampleRate, BufferCnt,
                        (BufferedSecs * sampleRate) / BufferCnt);
                }

                // Setting open and clearing pending makes any waiting close thread skip its close
                // when it next checks.
                speakerOpen = true;
                speakerClosePending = false;
            }
        }
        finally
        {
            Debug.lockLeave(this, "openSpkr", "MacAudioSupport", this);
        }

        if(AudioDebug.NATIVE.show())
            Debug.message(this, "openSpkr", "Opened output @ " + sampleRate + " Hz, " + BufferCnt + " x " + (sampleRate * BufferedSecs) / BufferCnt + " samples");

        try
        {
            // Applies the stored volume to the open output; as with the mike, a failure is only
            // logged.
            JNIMacAudio.setSpeakerLevel(speakerVolume);
        }
        catch(Throwable t)
        {
            if(AudioDebug.NATIVE.show())
                Debug.exception(this, "openSpkr", t, true);
        }
    }


    /** {@inheritDoc} */
    public void readMike(short[] samples, int samplesOff, int samplesCnt)
    {
        // Polls the native input until it gets data. Any positive count ends the call even if
        // fewer than samplesCnt samples arrived, a negative count throws, and zero retries every
        // 15 ms for up to 2000 ms. If the input is closed, or closes while polling, the method
        // returns with nothing read.
        int count = 0;
        long start = System.currentTimeMillis();
        while(JNIMacAudio.isWaveInOpen())
        {
            int nread = JNIMacAudio.readWaveIn(samples, samplesOff, samplesCnt);
            if(nread < 0)
                throw(new RuntimeException("Error reading native audio data: " + nread));
            if(nread > 0)
            {
                if(nread != samplesCnt)
                {
                    if(AudioDebug.NATIVE.show())
                        Debug.message(this, "readMike",  "Sample count mismatch, read " + nread + ", expected " + samplesCnt);
                }
                return;
            }

            count++;
            if(System.currentTimeMillis() - start > 2000)
                throw(new RuntimeException("Timeout waiting for native audio data (" + count + " tries)"));

            try
            {
                Thread.sleep(15);
            }
            catch(InterruptedException ex)
            {
                // Sets the interrupt flag again after sleep cleared it, so the check below throws
                // IllegalThreadStateException and the caller's thread stays marked as interrupted.
                Thread.currentThread().interrupt();
            }
            if(Thread.currentThread().isInterrupted())
                throw(new IllegalThreadStateException("Interrupted"));
        }
    }


    /** {@inheritDoc} */
    public void setMikeBoost(int percent)
    {
        /*
         * Do nothing: mike boost is not supported.
         */
    }


    /** {@inheritDoc} */
    public void setMikeGain(int percent)
    {
        // Only 0 to 100 is accepted.
        if((percent < 0) || (percent > 100))
            throw(new IllegalArgumentException());
        // 50% becomes round(50 * 65536 / 100) = 32768 native units.
        mikeVolume = (int)Math.round(percent * (double)0x10000 / 100.0);
        if(AudioDebug.NATIVE.show() || AudioDebug.GAIN.show())
        {
            Debug.message(this, "setMikeGain",
                    "Setting native gain to " + mikeVolume + " / " + 0x10000 + " (" + percent + "%)");
        }
        // If the input is closed the value is only stored, and the next openMike applies it.
        if(JNIMacAudio.isWaveInOpen())
        {
            try
            {
                JNIMacAudio.setMikeLevel(mikeVolume);
            }
            catch(Throwable t)
            {
                if(AudioDebug.NATIVE.show())
                    Debug.exception(this, "setMikeGain", t, true);
            }
        }
    }


    /** {@inheritDoc} */
    public void setSpkrVolume(int percent)
    {
        if((percent < 0) || (percent > 100))
            throw(new IllegalArgumentException());
        // 50% becomes round(50 * 1024 / 100) = 512, and 33% becomes round(337.92) = 338; if the
        // output is closed the value waits for openSpkr.
        speakerVolume = (int)Math.round(percent * (double)0x400 / 100.0);
        if(JNIMacAudio.isWaveOutOpen())
        {
            try
            {
                JNIMacAudio.setSpeakerLevel(speakerVolume);
            }
            catch(Throwable t)
            {
                if(AudioDebug.NATIVE.show())
                    Debug.exception(this, "setSpkrVolume", t, true);
            }
        }
    }


    /** {@inheritDoc} */
    public void terminate()
    {
        /*
         * Do nothing.
         */
    }


    /** {@inheritDoc} */
    public void writeSpkr(short[] samples, int samplesOff, int samplesCnt)
    {
        // The native write may accept only part of the samples, so offset and count advance by the
        // amount accepted, with a 100 ms wait before each retry. Interrupts are ignored, so the
        // method returns only once every sample is queued or a negative result throws.
        while(samplesCnt > 0)
        {
            int nWritten = JNIMacAudio.writeWaveOut(samples, samplesOff, samplesCnt);
            if(nWritten < 0)
                throw(new RuntimeException("JNIMacAudio: write failed: " + nWritten));
            samplesCnt -= nWritten;
            samplesOff += nWritten;
            if(samplesCnt > 0)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch(InterruptedException e) {}
            }
        }
    }

    /** {@inheritDoc} */
    public void setOwner(Component owner)
    {
        // The owner is used only as the parent of findMike's dialogs; selectAudioSource takes its
        // own parent.
        owningComponent = owner;
    }
}
