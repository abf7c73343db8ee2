package com.dormelio.groupware.audio.module.javasound;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.module.AudioSupport;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.util.Iterator;
import java.util.LinkedList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * JavaSound specific representation of AudioSupport, which leverages the
 * Java Sound API to offer support for audio.<p>
 *
 * Notes on Java Sound implementation:<br>
 * <ul>
 * <li>To access and open mike and speaker, use corresponding DataLine objects
 * and the methods in corresponding classes, i.e. TargetDataLine
 * and SourceDataLine.
 * </ul><br>
 * @see javax.sound.sampled.DataLine
 */
public class JavaSoundAudioSupport implements AudioSupport
{
    // Standard buffer lengths, in seconds.
    private static final float MIKE_BUFFER_SECS = 4F;
    /**
     * Applied only when Platform.getOS() matches the Solaris code in openMike.
     */
    private static final float SOLARIS_MIKE_BUFFER_SECS = .5F; // Reduced from above
    private static final float SPKR_BUFFER_SECS = 4F;

    // Opening audio devices can fail, so we make several attempts.
    private static final int MAX_TRY_COUNT = 10;

    // Table of standard audio rates we test
    private final static float[] STD_AUDIO_RATES =
        {8000F, 11025F, 22050F, 44100F};

    // Table of standard audio bit sizes we test
    private final static int[] STD_AUDIO_SIZES =
        {16, 8};

    // Table of standard audio channel counts we test
    private final static int[] STD_AUDIO_CHNLS = {1, 2};

    // Table of endian possibilities we test
    private final static boolean[] STD_AUDIO_BYTE_ORDER =
        {false, true};

    /**
     * Filled in probe order, so rates ascend: 16-bit before 8-bit, mono before stereo,
     * little-endian before big. getFormat relies on the ascending rates.
     */
    private LinkedList mikeFormats = new LinkedList();
    private LinkedList spkrFormats = new LinkedList();

    // The current audio format specification. The format is what specifies the
    // actual sample rate currently in use.
    private AudioFormat mikeFmt = null;
    private AudioFormat spkrFmt = null;

    // Our reference to the current mike
    private TargetDataLine mike = null;
    private Object mikeLock = new Object();

    // Our reference to the current speaker
    private SourceDataLine spkr = null;
    private Object spkrLock = new Object();

    // Current gain and volume
    private float mikeGain = 0.75f;
    /**
     * -1 means "not yet read from a line". initialize replaces it with the first readable
     * MASTER_GAIN fraction, or 0.75.
     */
    private float spkrVolume = -1;

    // Locale-specific string resources
    private I18n i18n = new I18n(this);

    /**
     * Probes the audio system for the supported input and output formats.
     */
    public void initialize()
    {
        // Declared outside the loops so the catch blocks can close a line that was obtained but
        // failed to open.
        SourceDataLine sLine = null;
        TargetDataLine tLine = null;

        // Finds the current supported audio rates by testing the standard array
        // that we use. In general, the callee will want to know what the best
        // (i.e. highest) available rate is. We test both open and close.
        for (int r = 0; r < STD_AUDIO_RATES.length; ++r)
        {
            boolean hasSpkr = false;

            boolean hasMike = false;

            // There can be areas of support in the rate/size/channel space only.
            // We must detect if the open call is a success.
            ttt2:
            for (int s = 0; s < STD_AUDIO_SIZES.length; ++s)
                for (int c = 0; c < STD_AUDIO_CHNLS.length; ++c)
                    for (int b = 0; b < STD_AUDIO_BYTE_ORDER.length; ++b)
                    {
                        // Every probed format is signed PCM. readMike and writeSpkr assume signed
                        // samples.
                        AudioFormat fmt = new AudioFormat(STD_AUDIO_RATES[r],
                            STD_AUDIO_SIZES[s], STD_AUDIO_CHNLS[c], true,
                            STD_AUDIO_BYTE_ORDER[b]);
                        // MIKE
                        try
                        {
                            DataLine.Info info = new DataLine.Info(TargetDataLine.class, fmt);

                            tLine = (TargetDataLine)AudioSystem.getLine(info);
                            tLine.open(fmt);
                            // Opened only to prove the format works; the real open happens in
                            // openMike.
                            tLine.close();

                            if (AudioDebug.GENERAL.show())
                                Debug.message(this, "initialize",
                                    "Adding input format " + fmt);

                            mikeFormats.add(fmt);
                            hasMike = true;
                        }
                        catch (Exception ex)
                        {
                            if (tLine != null)
                            {
                                tLine.close();
                                tLine = null;
                            }
                        }

                        // SPKR
                        try
                        {
                            DataLine.Info info = new DataLine.Info(SourceDataLine.class, fmt);

                            sLine = (SourceDataLine)AudioSystem.getLine(info);
                            sLine.open(fmt);

                            // The first format in the loop serves to specify what
                            // the default volume is. We remember it so we can
                            // start out at that level for each open.
                            if (spkrVolume < 0)
                                spkrVolume = getControlValue(sLine, FloatControl.Type.MASTER_GAIN);
                            sLine.close();
                            sLine = null;

                            if (AudioDebug.GENERAL.show())
                                Debug.message(this, "initialize",
                                    "Adding output format " + fmt);

                            spkrFormats.add(fmt);
                            hasSpkr = true;
                        }
                        catch (Exception ex)
                        {
                            if (sLine != null)
                            {
                                sLine.close();
                                sLine = null;
                            }
                        }

                        // Leaves all three inner loops but not the rate loop. A rate where only
                        // one direction works keeps probing and may add several formats of that
                        // rate for the other direction.
                        if (hasSpkr && hasMike)
                            // Once we find a configuration for this rate we don't probe
                            // any more configurations for this rate.
                            break ttt2;
                    }
        }

        // Default to 75%
        if (spkrVolume < 0)
            spkrVolume = 0.75f;
    }

    /**
     * Tells whether the underlying audio implementation is capable of
     * full duplex or not.
     */
    public boolean supportsFullDuplex()
    {
        // Full duplex is decided by Java version alone, not by the formats found.
        return Platform.checkJavaVersion("1.5+");
    }

    /**
     * Does any cleanup action to prepare for shutdown of the entire
     * application. Should be called before program exit.  Closes
     * all configured mikes and speakers.
     */
    public void terminate()
    {
        // Each lock is taken alone and released before the other, so the two are never held
        // together. closeMike re-enters mikeLock, which Java monitors allow.
        Debug.lockEnter(this, "terminate", "mikeLock", mikeLock);
        synchronized (mikeLock)
        {
            if (mike != null)
                closeMike();
        }
        Debug.lockLeave(this, "terminate", "mikeLock", mikeLock);

        Debug.lockEnter(this, "terminate", "spkrLock", spkrLock);
        synchronized (spkrLock)
        {
            if (spkr != null)
                closeSpkr();
        }
        Debug.lockLeave(this, "terminate", "spkrLock", spkrLock);
    }

    /**
     * Causes configuration dialog to be displayed for configuring
     * runtime attributes of this audio implementation.  Does nothing
     * in this implementation.
     */
    public void configure()
    {
    }

    /**
     * Queries whether a 'configuration' dialog is available that
     * allows the user to select input devices.
     *
     * @return true if a configuration dialog is available (some
     *         audio implementations may not support this because
     *         it is automatically done (e.g. windows mixer).
     */
    public boolean isInputDeviceSelectionSupported()
    {
        return false;
    }

    /**
     * Returns the current input device.
     *
     * @return device name. {@code null} if device selection is not supported
     *         or no specific device has been set.
     */
    public String getInputDevice()
    {
        return null;
    }

    /**
     * Returns a panel of controls which can be used to facilitate selecting
     * the input device. Will return null if device selection is not supported.
     *
     * @param okBtn the soon-to-be-created button which commits the operation
     *              that the returned control panel contributes to.
     * @return a component containing controls for device selection
     */
    public JComponent getInputDeviceSelectionPanel(JButton okBtn)
    {
        return null;
    }

    /**
     * Sets the device to use as the current input device.  This is a NOP
     * if the audio implementation does not support device selection.
     *
     * @param deviceDesc readable string describing the input device
     */
    public void setInputDevice(String deviceDesc)
    {
        // Ignored.
    }

    /**
     * Queries whether a 'configuration' dialog is available that
     * allows the user to select output devices.
     *
     * @return true if a configuration dialog is available
     */
    public boolean isOutputDeviceSelectionSupported()
    {
        return false;
    }

    /**
     * Returns the current output device.
     *
     * @return device name. {@code null} if device selection is not supported
     *         or no specific device has been set.
     */
    public String getOutputDevice()
    {
        return null;
    }

    /**
     * Returns a panel of controls which can be used to facilitate selecting
     * the speaker output device. Will return null if device selection is
     * not supported.
     *
     * @param okBtn the soon-to-be-created button which commits the operation
     *              that the returned control panel contributes to.
     * @return a component for selecting speaker output devices
     */
    public JComponent getOutputDeviceSelectionPanel(JButton okBtn)
    {
        return null;
    }

    /**
     * Registers the specified device as the current output device.  This is a
     * NOP if the audio implementation does not support device selection.
     *
     * @param deviceDesc readable string describing the output device
     */
    public void setOutputDevice(String deviceDesc)
    {
        // Ignored.
    }

    /**
     * Set the owning component to use as the IO Driver for the Mike.
     *
     * @param owner the owning component to use as the IO Driver for the Mike.
     */
    public void setOwner(Component owner)
    {
    }

    /**
     * Attempts to initiate sound recording from the hardware device and reports
     * the actual sample rate that was used.
     *
     * @param sampleRate the desired rate of recording, in samples per second.
     * @return an integer specifying the actual and opened sample rate.
     * @exception IllegalArgumentException if the request cannot  be met.
     */
    public int openMike(int sampleRate)
    {
        // Locks out use of this code while closing the mike
        Debug.lockEnter(this, "openMike", "mikeLock", mikeLock);
        synchronized (mikeLock)
        {
            closeMike();
            // From our table of audio rates find the first one >= what they ask for.
            mikeFmt = getFormat(mikeFormats, sampleRate);

            if (mikeFmt == null)
                throw new IllegalArgumentException(i18n.getString("JavaSoundAudio.unsupMicRate",
                    new Integer(sampleRate)));

            // Sized from the requested rate, not the chosen format's rate. For example, 4 s at
            // 8000 Hz with 2-byte frames is 64000 bytes.
            int bufLen;

            // 210 identifies Solaris
            if (Platform.getOS() == 210)
                bufLen = (int)(SOLARIS_MIKE_BUFFER_SECS * sampleRate *
                    mikeFmt.getFrameSize());
            else
                bufLen = (int)(MIKE_BUFFER_SECS * sampleRate *
                    mikeFmt.getFrameSize());

            // Try repeatedly to open the mike.
            for (int nTries = 1; nTries <= MAX_TRY_COUNT; ++nTries)
            {
                // Retried up to MAX_TRY_COUNT times. Only the final failure is reported, and
                // earlier exceptions are dropped.
                try
                {
                    DataLine.Info mikeInfo = new DataLine.Info(TargetDataLine.class, mikeFmt);

                    mike = (TargetDataLine)AudioSystem.getLine(mikeInfo);
                    mike.open(mikeFmt, bufLen);
                    mike.start();

                    // May be higher than requested; callers must use this rate for the data they
                    // read.
                    return (int)mikeFmt.getSampleRate();
                }
                catch (Exception ex)
                {
                    // Let the exception go if we've run out of tries
                    if (nTries == MAX_TRY_COUNT)
                    {
                        // Clear out any info so we won't deliver again (dangerous state!)
                        mikeFmt = null;
                        mike = null;

                        throw new IllegalArgumentException(i18n.getString("JavaSoundAudio.cantOpenMic",
                            ex.getMessage()));
                    }
                }
            }
        }
        Debug.lockLeave(this, "openMike", "mikeLock", mikeLock);

        // Only reached if the loop ends without returning or throwing, which cannot happen with
        // MAX_TRY_COUNT of 1 or more.
        return -1;
    }

    /**
     * Closes the currently open sound recording interface. Resets the IO driver.
     */
    public void closeMike()
    {
        // Locks out use of this code while closing the mike
        Debug.lockEnter(this, "closeMike", "mikeLock", mikeLock);
        synchronized (mikeLock)
        {
            // If the mike was already stopped then it would no-op.
            if (mike != null)
            {
                // Stop capture, discard what is buffered, then release the device. mikeFmt is
                // kept, but readMike checks mike first.
                mike.stop();
                mike.flush();
                mike.close();
                mike = null;
            }
        }
        Debug.lockLeave(this, "closeMike", "mikeLock", mikeLock);
    }

    /**
     * Reads data from the mike and places it in the specified buffer. The
     * number of samples put into the buffer will be as specified by the length
     * parameter.
     *
     * @param buffer the buffer to store samples into.
     * @param offset the offset within the buffer to store recorded data.
     * @param length the number of samples of data to attempt to read.
     */
    public void readMike(short[] buffer, int offset, int length)
    {
        // Locks out use of this code while closing the mike
        Debug.lockEnter(this, "readMike", "mikeLock", mikeLock);
        synchronized (mikeLock)
        {
            // Ignore read request if mike is closed
            if (mike == null)
                return;

            // Checked only when the mike is open, so bad arguments on a closed mike return
            // silently.
            if (buffer == null || offset < 0 || offset + length > buffer.length)
                throw new IllegalArgumentException();

            // Read a more bytes than requested if 2 channels and/or 16 bit samples
            int bytesPerSample = mikeFmt.getFrameSize();
            byte[] targetData = new byte[length * bytesPerSample];

            // Read all the data that was asked for
            int nRead = 0;

            try
            {
                // Blocks until the whole request has been read.
                while (nRead < targetData.length)
                    nRead += mike.read(targetData, nRead, targetData.length - nRead);
            }
            catch (Exception ex)
            {
                // Only the message survives; the original exception type and stack are not kept.
                throw new RuntimeException(ex.getMessage());
            }

            int nChannels = mikeFmt.getChannels();
            boolean shift = (mikeFmt.getSampleSizeInBits() == 8);
            boolean big = mikeFmt.isBigEndian();

            for (int i = 0, o = offset; o < offset + length; ++o)
            {
                // Sum 1 or 2 channel values into a signed int.
                int value = 0;

                for (int c = 0; c < nChannels; ++c)
                {
                    // Convert from 8 bit to 16 bit
                    if (shift)
                        value += (targetData[i++] << 8);
                    else if (big)
                    {
                        // Mask the low byte so its sign does not spread; the high byte carries the
                        // sign. Bytes 0x12 0x34 give 0x1234.
                        value += (short)((short)(targetData[i + 1]) & 255 |
                            (short)(targetData[i]) << 8);
                        i += 2;
                    }
                    else
                    {
                        value += (short)((short)(targetData[i]) & 255 |
                            (short)(targetData[i + 1]) << 8);
                        i += 2;
                    }
                }

                // Convert from int into short as long as stereo summing doesn't
                // put us out of range.
                if (nChannels > 1)
                    buffer[o] = (short)((value / nChannels) * mikeGain);
                else
                    buffer[o] = (short)(value * mikeGain);
            }
        }
        Debug.lockLeave(this, "readMike", "mikeLock", mikeLock);
    }

    /**
     * Tells the input device to flush any residual input data
     * that is still buffered by the driver or hardware.
     */
    public void flushMike()
    {
        // Locks out use of this code while closing the mike
        Debug.lockEnter(this, "flushMike", "mikeLock", mikeLock);
        synchronized (mikeLock)
        {
            if (mike != null)
                mike.flush();
        }
        Debug.lockLeave(this, "flushMike", "mikeLock", mikeLock);
    }

    /**
     * Returns the current value of the mike gain as a percentage (non-linear in
     * nature).
     *
     * @return integer value for mike gain in range of 0 to 100.
     */
    public int getMikeGain()
    {
        return linearize(mikeGain);
    }

    /**
     * Sets the gain of the input mike level from a range of 0-100 percent, with
     * 0 representing negative infinity and 100 percent representing 1.0
     * (0 decibels).
     *
     * @param percent integer value in range of 0 to 100.
     */
    public void setMikeGain(int percent)
    {
        mikeGain = delinearize(percent);
    }

    /**
     * Returns the current mike boost.
     * NOP - Java Sound does not support mike boost at present.
     *
     * @return integer value indicating the boost level in decibels. Always -1.
     */
    public int getMikeBoost()
    {
        return -1;
    }

    /**
     * Sets mike boost to different levels. NOP - Java Sound does not
     * currently implement this functionality
     *
     * @param dB integer value indicating boost level in decibels.
     */
    public void setMikeBoost(int dB)
    {
    }

    /**
     * Opens the specified audio output device and reports the actual sample rate
     * that was opened.
     *
     * @param sampleRate the desired rate to use for the output audio clip, in samples per second.
     * @return the actual and opened numeric value for the sample rate, in samples per second.
     * @exception IllegalArgumentException if the requested sample rate is not available.
     */
    public int openSpkr(int sampleRate)
    {
        Debug.lockEnter(this, "openSpkr", "spkrLock", spkrLock);
        synchronized (spkrLock)
        {
            closeSpkr();
            // From our table of audio rates find the first one >= what they ask for.
            spkrFmt = getFormat(spkrFormats, sampleRate);

            if (spkrFmt == null)
                throw new IllegalArgumentException(i18n.getString("JavaSoundAudio.unsupSpkrRate",
                    new Integer(sampleRate)));

            int bufLen = (int)(SPKR_BUFFER_SECS * sampleRate *
                spkrFmt.getFrameSize());

            // Try repeatedly to open the speaker.
            for (int nTries = 1; nTries <= MAX_TRY_COUNT; ++nTries)
            {
                try
                {
                    DataLine.Info spkrInfo = new DataLine.Info(SourceDataLine.class, spkrFmt);

                    spkr = (SourceDataLine)AudioSystem.getLine(spkrInfo);
                    spkr.open(spkrFmt, bufLen);
                    spkr.start();

                    // If this device supports it, set the master volume to the current default
                    setControlValue(spkr, FloatControl.Type.MASTER_GAIN, spkrVolume);

                    return (int)spkrFmt.getSampleRate();
                }
                catch (Exception ex)
                {
                    // Unlike openMike, each failed attempt is logged.
                    Debug.exception(this, "openSpkr", ex, true);

                    // Let the exception go if we've run out of tries
                    if (nTries == MAX_TRY_COUNT)
                    {
                        // Clear out any info so we won't deliver again (dangerous state!)
                        spkrFmt = null;
                        spkr = null;

                        throw new IllegalArgumentException(i18n.getString("JavaSoundAudio.cantOpenSpkr",
                            ex.getMessage()));
                    }
                }
            }
        }
        Debug.lockLeave(this, "openSpkr", "spkrLock", spkrLock);

        return -1;
    }

    /**
     * Closes the speaker interface and resets the IO driver.
     */
    public void closeSpkr()
    {
        Debug.lockEnter(this, "closeSpkr", "spkrLock", spkrLock);
        synchronized (spkrLock)
        {
            if (spkr != null)
            {
                // Drain first so queued audio plays out; drain blocks until then, with spkrLock
                // held. Unlike closeMike, the format is cleared too.
                spkr.drain();
                spkr.stop();
                spkr.close();

                spkr = null;
                spkrFmt = null;
            }
        }
        Debug.lockLeave(this, "closeSpkr", "spkrLock", spkrLock);
    }

    /**
     * Writes data from the specified buffer and sends it to the speaker.
     * The number of samples of sent data must match the length parameter.
     *
     * @param buffer the buffer containing samples to send to the speaker.
     * @param offset the beginning data offset within the buffer to use.
     * @param length the number of samples of data to send to the speaker.
     */
    public void writeSpkr(short[] buffer, int offset, int length)
    {
        Debug.lockEnter(this, "writeSpkr", "spkrLock", spkrLock);
        synchronized (spkrLock)
        {
            // Ignore write request if speaker is closed
            if (spkr == null)
                return;

            int bytesPerSample = spkrFmt.getFrameSize();
            // One mono sample is repeated for every channel. For example, 16-bit stereo turns 160
            // samples into 640 bytes.
            byte[] targetData = new byte[length * bytesPerSample];
            boolean shift = (spkrFmt.getSampleSizeInBits() == 8);
            int nChannels = spkrFmt.getChannels();
            boolean big = spkrFmt.isBigEndian();

            if (buffer == null || offset < 0 || offset + length > buffer.length)
                throw new IllegalArgumentException();

            // Convert from shorts to bytes.
            for (int i = offset, o = 0; i < offset + length; ++i)
            {
                // Each sample is written once for each channel
                for (int c = 0; c < nChannels; ++c)
                {
                    // Convert to 8 bit data, rounding
                    if (shift)
                        targetData[o++] = (byte)((((int)(buffer[i]) + 128) >> 8) & 255);
                    // Big-endian, MSB first
                    else if (big)
                    {
                        targetData[o++] = (byte)((buffer[i] >> 8) & 255);
                        targetData[o++] = (byte)(buffer[i] & 255);
                    }
                    // Little-endian, LSB first
                    else
                    {
                        targetData[o++] = (byte)(buffer[i] & 255);
                        targetData[o++] = (byte)((buffer[i] >> 8) & 255);
                    }
                }
            }

            // May block until the line accepts all bytes, holding spkrLock the whole time.
            spkr.write(targetData, 0, targetData.length);
        }
        Debug.lockLeave(this, "writeSpkr", "spkrLock", spkrLock);
    }

    /**
     * Tells the output device to flush any data that is still
     * buffered by the driver or hardware.
     */
    public void flushSpkr()
    {
        Debug.lockEnter(this, "flushSpkr", "spkrLock", spkrLock);
        synchronized (spkrLock)
        {
            if (spkr != null)
                spkr.flush();
        }
        Debug.lockLeave(this, "flushSpkr", "spkrLock", spkrLock);
    }

    /**
     * Returns the volume level for speaker output as a percentage.
     *
     * @return integer value indicating speaker output volume level as a percentage
     *         in the range of 0 to 100.
     */
    public int getSpkrVolume()
    {
        return linearize(spkrVolume);
    }

    /**
     * Sets the volume level for speaker output from a range of 0-100 percent, with
     * 0 representing negative infinity and 100 percent representing 1.0 (0 decibels).
     *
     * @param percent integer value in range of 0 to 100.
     */
    public void setSpkrVolume(int percent)
    {
        // Stored even when the speaker is closed, so openSpkr applies it later; setControlValue
        // ignores a null line.
        spkrVolume = delinearize(percent);

        Debug.lockEnter(this, "setSpkrVolume", "spkrLock", spkrLock);
        synchronized (spkrLock)
        {
            setControlValue(spkr, FloatControl.Type.MASTER_GAIN, spkrVolume);
        }
        Debug.lockLeave(this, "setSpkrVolume", "spkrLock", spkrLock);
    }

    /**
     * Local method to crawl a given format list and find a suitable matching
     * entry that is greater than or equal to the asked for rate. If no entry
     * can satisfy the asking rate then we return the last entry, or null if
     * the list is empty.
     */
    private AudioFormat getFormat(LinkedList formats, int rate)
    {
        AudioFormat fmt = null;
        Iterator i = formats.iterator();

        while (i.hasNext())
        {
            fmt = (AudioFormat)i.next();

            // We return the first one >= the request, or if there are none >= we
            // return the last one.
            if (fmt.getSampleRate() >= rate)
                break;
        }

        return fmt;
    }

    /**
     * Gets the value of a specific FloatControl, expressed as the fraction
     * of the way it lies between the min and max values of the control.
     *
     * @param line the line whose control values are to be obtained
     * @param type the type of control to read
     * @return the fractional value, or -1 if the control is not available
     */
    private float getControlValue(Line line, Control.Type type)
    {
        if (line == null)
            return -1;

        FloatControl ctl;

        try
        {
            ctl = (FloatControl)line.getControl(type);
        }
        catch (Exception ex)
        {
            return -1;
        }

        if (ctl == null)
            return -1;

        float min = ctl.getMinimum();
        float range = ctl.getMaximum() - min;

        // Linear position within the control's range, which for MASTER_GAIN is in decibels. On a
        // -80..6 dB control, 0 dB gives 80/86 ≈ 0.93.
        float value = (ctl.getValue() - min) / range;
        return value;
    }

    /**
     * Sets the value for a specific FloatControl. Figures out where the value
     * falls within the max and min values in the control and sets the value
     * to that percentage.
     *
     * @param line the line whose control values are to be set
     * @param type the type of control to modify
     * @param value the new value, expressed as a percentage that falls anywhere in the min-max range
     */
    private void setControlValue(Line line, Control.Type type, float value)
    {
        if (line == null)
            return;

        FloatControl ctl;

        try
        {
            ctl = (FloatControl)line.getControl(type);
        }
        catch (Exception ex)
        {
            return;
        }

        if (ctl == null)
            return;

        float min = ctl.getMinimum();
        float range = ctl.getMaximum() - min;

        // The inverse of getControlValue. On a -80..6 dB control, 0.75 sets -15.5 dB.
        ctl.setValue(value * range + min);
    }

    // This function converts an input value from a linear control to an
    // non-linear value for percentage
    private float convertNonLinear(float x)
    {
        // A quarter circle, sqrt(1 - x²), which is its own inverse on 0..1. That lets linearize
        // undo delinearize.
        return (float)Math.sqrt(1 - x * x);
    }

    // Converts from a nicely-targetted and small-range percentage to a
    // non-linear value that reaches 1 as the percentage goes to 100.
    private float delinearize(int pct)
    {
        // For example, 50 gives x = 0.5 and a result of 0.866, and 100 gives 1. Values outside
        // 0..100 take the square root of a negative, giving NaN.
        float value = 1 - pct / 100f;

        // Apply our non-linear formula
        return convertNonLinear(value);
    }

    // Does the reverse of delinearize - takes a non-linear value and
    // converts it into something that leads to a more userwise percentage.
    private int linearize(float value)
    {
        // The float result is truncated, so a round trip can land one below the percent set. The
        // default mikeGain of 0.75 reads back as 33.
        float linear = convertNonLinear(value);

        return (int)((1 - linear) * 100f);
    }
}
