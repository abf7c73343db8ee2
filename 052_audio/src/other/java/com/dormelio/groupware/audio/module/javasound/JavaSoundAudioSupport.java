package com.dormelio.groupware.audio.module.javasound;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.module.AudioSupport;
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

/**
 * This class provides an audio support layer implementation based on the Java
 * Sound API.
 */
public class JavaSoundAudioSupport implements AudioSupport
{
    /**
     * The microphone buffer length (in seconds) we try to get.
     */
    private static final float MikeBufferSecs = 4f;

    /**
     * The speaker buffer length (in seconds) we try to get.
     */
    private static final float SpkrBufferSecs = 4f;

    /**
     * The maximum number of times we'll try to open a device if we fail.
     */
    private static final int MaxTryCount = 10;

    /**
     * Table of audio sample rates to search for.
     */
    private static final float[] StdAudioRates = { 8000f, 11025f, 22050f,
            44100f };

    /**
     * Table of audio sample sizes to search for.
     */
    private static final int[] StdAudioSizes = { 16, 8 };

    /**
     * Table of audio channel counts to search for.
     */
    private static final int[] StdAudioChnls = { 1, 2 };

    /**
     * Table of audio byte orders to search for.
     */
    private static final boolean[] StdAudioByteOrder = { false, true };

    /**
     * List of the audio formats that can be used for audio capture.
     */
    private LinkedList mikeFormats = new LinkedList();

    /**
     * List of the audio formats that can be used for audio playback.
     */
    private LinkedList spkrFormats = new LinkedList();

    /**
     * The format used by the microphone.
     */
    private AudioFormat mikeFmt = null;

    /**
     * The format used by the speaker.
     */
    private AudioFormat spkrFmt = null;

    /**
     * TargetDataLine used to access microphone.
     */
    private TargetDataLine mike = null;

    /**
     * Synchronizaton object for microphone access.
     */
    private Object mikeLock = new Object();

    /**
     * SourceDataLine used to access speakers.
     */
    private SourceDataLine spkr = null;

    /**
     * Synchronizaton object for speaker access.
     */
    private Object spkrLock = new Object();

    /**
     * The linear microphone gain value.
     */
    private float mikeGain = 0.75f;

    /**
     * The linear speaker volume value.
     */
    private float spkrVolume = -1f;

    /**
     * Utility for createing localized user interface strings.
     */
    private I18n i18n = new I18n(this);

    /**
     * Creates a new <code>JavaSoundAudioSupport</code> object.
     */
    public JavaSoundAudioSupport()
    {
    }

    /**
     * Performs audio format selection and prepares this class for use.
     * See {@link AudioSupport#initialize}.
     */
    public void initialize()
    {
        SourceDataLine sLine = null;
        TargetDataLine tLine = null;

        // Rates are probed from lowest to highest, and every usable format is appended in probe
        // order. getFormat returns the first match, so within one rate the earliest format found
        // is the one used.
        for (int r = 0; r < StdAudioRates.length; r++) {
            boolean hasSpkr = false;
            boolean hasMike = false;

            // Within a rate, formats are tried 16-bit before 8-bit, mono before stereo, and
            // little-endian before big-endian. The first combination that opens for a direction is
            // the one that direction will use.
            sizeLoop:
            for (int s = 0; s < StdAudioSizes.length; s++) {
                for (int c = 0; c < StdAudioChnls.length; c++) {
                    for (int b = 0; b < StdAudioByteOrder.length; b++) {
                        AudioFormat fmt = new AudioFormat(StdAudioRates[r],
                                StdAudioSizes[s], StdAudioChnls[c], true,
                                StdAudioByteOrder[b]);

                        // Add format to input format list if line is supported.
                        try {
                            DataLine.Info info = new DataLine.Info(
                                    TargetDataLine.class, fmt);

                            // Getting a line is not enough to prove support. The format must
                            // actually open before it is recorded.
                            tLine = (TargetDataLine) AudioSystem.getLine(info);
                            tLine.open(fmt);
                            tLine.close();

                            if (AudioDebug.GENERAL.show()) {
                                Debug.message(this, "initialize",
                                        "Adding input format ".concat(
                                        String.valueOf(fmt))
                                );
                            }

                            mikeFormats.add(fmt);
                            hasMike = true;
                        } catch (Exception ex) {
                            if (tLine != null) {
                                tLine.close();
                                tLine = null;
                            }
                        }

                        // Add format to output format list if line is supported.
                        try {
                            DataLine.Info info = new DataLine.Info(
                                    SourceDataLine.class, fmt);

                            sLine = (SourceDataLine) AudioSystem.getLine(info);
                            sLine.open(fmt);

                            // The -1 sentinel means the master gain is read only from the first
                            // output line that opens. If no output line opens or none has the
                            // control, the volume falls back to 0.75 after the loop.
                            if (spkrVolume < 0) {
                                spkrVolume = getControlValue(sLine,
                                        FloatControl.Type.MASTER_GAIN);
                            }

                            sLine.close();
                            sLine = null;

                            if (AudioDebug.GENERAL.show()) {
                                Debug.message(this, "initialize",
                                        "Adding output format ".concat(
                                        String.valueOf(fmt))
                                );
                            }

                            spkrFormats.add(fmt);
                            hasSpkr = true;
                        } catch (Exception ex) {
                            if (sLine != null) {
                                sLine.close();
                                sLine = null;
                            }
                        }

                        // Once one rate has both an input and an output format, no further sizes,
                        // channel counts or byte orders are probed for that rate. The remaining
                        // rates are still probed. If only one direction succeeds, probing
                        // continues and may add later formats for that rate, but getFormat never
                        // chooses them.
                        if (hasSpkr && hasMike) {
                            break sizeLoop;
                        }
                    }
                }
            }
        }

        if (spkrVolume < 0) {
            spkrVolume = 0.75f;
        }
    }

    /**
     * Terminates this class and releases all acquired audio resources.  See
     * {@link AudioSupport#terminate}.
     */
    public void terminate()
    {
        Debug.lockEnter(this, "terminate", "mikeLock", mikeLock);
        // closeMike takes mikeLock again while this thread already holds it. Java monitors are
        // reentrant, so this does not deadlock.
        synchronized (mikeLock) {
            if (mike != null) {
                closeMike();
            }
        }
        Debug.lockLeave(this, "terminate", "mikeLock", mikeLock);

        Debug.lockEnter(this, "terminate", "spkrLock", spkrLock);
        synchronized (spkrLock) {
            if (spkr != null) {
                closeSpkr();
            }
        }
        Debug.lockLeave(this, "terminate", "spkrLock", spkrLock);
    }

    /**
     * Configures this audio module.  Since there is nothing to configure
     * here, this method has no effect.
     */
    public void configure()
    {
    }

    /**
     * Returns <CODE>false</CODE>.
     */
    public boolean isSourceSelectionSupported()
    {
        return false;
    }

    /**
     * Returns <CODE>null</CODE>.
     */
    public String getSource()
    {
        return null;
    }

    /**
     * Ignores the given source name.
     */
    public void setSource(String src)
    {
        // Do nothing
    }

    /**
     * Ignores the given parent window for the selection dialog.
     */
    public void selectAudioSource(Component parent)
    {
        // Do nothing
    }

    /**
     * Indicates if a certain microphone capture rate is supported.  See {@link
     * AudioSupport#isMikeRateOkay}.
     */
    public boolean isMikeRateOkay(int sampleRate)
    {
        // This depends on initialize having run. With an empty format list, every rate is reported
        // unsupported.
        return (getFormat(mikeFormats, sampleRate) != null);
    }

    /**
     * Attempts to open and start the microphone at a particular sample rate.
     * See {@link AudioSupport#openMike}.
     */
    public void openMike(int sampleRate)
    {
        Debug.lockEnter(this, "openMike", "mikeLock", mikeLock);
        synchronized (mikeLock) {
            mikeFmt = getFormat(mikeFormats, sampleRate);
            if (mikeFmt == null) {
                throw new IllegalArgumentException(
                        i18n.getString("JavaSoundAudio.unsupMicRate",
                        new Integer(sampleRate)));
            }

            // The buffer is sized in bytes for four seconds of audio. For example, at 8000 Hz,
            // 16-bit mono, the frame size is 2, giving 4 * 8000 * 2 = 64000 bytes.
            int bufLen = (int) (MikeBufferSecs * sampleRate *
                    mikeFmt.getFrameSize());

            // The open is retried up to MaxTryCount times with no delay between tries. Only the
            // final failure is reported, and it clears mikeFmt and mike.
            for (int nTries = 1; nTries <= MaxTryCount; nTries++) {
                try {
                    DataLine.Info mikeInfo = new DataLine.Info(
                            TargetDataLine.class, mikeFmt);

                    mike = (TargetDataLine) AudioSystem.getLine(mikeInfo);
                    mike.open(mikeFmt, bufLen);
                    mike.start();
                    return;
                } catch (Exception ex) {
                    if (nTries == MaxTryCount) {
                        mikeFmt = null;
                        mike = null;

                        throw new IllegalArgumentException(i18n.getString(
                                "JavaSoundAudio.cantOpenMic", ex.getMessage()));
                    }
                }
            }
        }
        Debug.lockLeave(this, "openMike", "mikeLock", mikeLock);
    }

    /**
     * Closes the microphone line.  See {@link AudioSupport#closeMike}.
     */
    public void closeMike()
    {
        Debug.lockEnter(this, "closeMike", "mikeLock", mikeLock);

        synchronized (mikeLock) {
            if (mike != null) {
                // Stopping before flushing discards any captured data that has not been read, so
                // the next open starts empty.
                mike.stop();
                mike.flush();
                mike.close();
                mike = null;
            }
        }

        Debug.lockLeave(this, "closeMike", "mikeLock", mikeLock);
    }

    /**
     * Returns the number of currently buffered microphone samples.  See {@link
     * AudioSupport#getMikeBuffered}.
     */
    public int getMikeBuffered()
    {
        Debug.lockEnter(this, "getMikeBuffered", "mikeLock", mikeLock);
        synchronized (mikeLock) {
            if (mike != null) {
                return (mike.available() / mikeFmt.getFrameSize());
            }
        }
        Debug.lockLeave(this, "getMikeBuffered", "mikeLock", mikeLock);

        return (0);
    }

    /**
     * Reads microphone samples.  See {@link AudioSupport#readMike}.
     */
    public void readMike(short[] samples, int offset, int length)
    {
        Debug.lockEnter(this, "readMike", "mikeLock", mikeLock);
        synchronized (mikeLock) {
            if (mike != null) {
                // Arguments are checked only while the microphone is open. With no line open, the
                // call returns without reading or checking anything.
                if (samples == null || offset < 0 ||
                        (offset + length) > samples.length) {
                    throw new IllegalArgumentException();
                }

                // Read in all the raw input data
                byte[] buffer = new byte[length * mikeFmt.getFrameSize()];

                try {
                    int nRead = 0;
                    while (nRead < buffer.length) {
                        // read blocks until bytes arrive, so this loop returns only after length
                        // frames have been captured.
                        nRead += mike.read(buffer, nRead, buffer.length - nRead);
                    }
                } catch (Exception ex) {
                    throw new RuntimeException(ex.getMessage());
                }

                int nChannels = mikeFmt.getChannels();
                boolean shift = (mikeFmt.getSampleSizeInBits() == 8);
                boolean big = mikeFmt.isBigEndian();

                // Distill samples down to mono and fill audio buffer
                for (int i = 0, o = offset; o < (offset + length); o++) {
                    int value = 0;

                    for (int c = 0; c < nChannels; c++) {
                        if (shift) {
                            // An 8-bit signed sample is shifted into the high byte to match the
                            // 16-bit scale. For example, 64 becomes 16384.
                            value += buffer[i++] << 8;
                        } else {
                            if (big) {
                                // The low byte is masked with 0xFF so its sign bit does not
                                // spread. Only the high byte carries the sign.
                                value += (short) ((short) buffer[i + 1] & 0xFF |
                                        (short) (buffer[i] << 8));
                                i += 2;
                            } else {
                                value += (short) ((short) buffer[i] & 0xFF |
                                        (short) (buffer[i + 1] << 8));
                                i += 2;
                            }
                        }
                    }

                    // Adjust gain value if we have multiple channels
                    if (nChannels > 1) {
                        // Channels are summed in an int so the sum cannot overflow, then averaged
                        // and scaled. For example, stereo samples of 1000 and 3000 sum to 4000,
                        // which averages to 2000 and becomes 1500 at a gain of 0.75.
                        samples[o] = (short) (value / nChannels * mikeGain);
                    } else {
                        // mikeGain comes from delinearize, which keeps it between 0 and 1 for
                        // percentages from 0 to 100. Scaling therefore only attenuates.
                        samples[o] = (short) (value * mikeGain);
                    }
                }
            } else {
                return;
            }
        }
        Debug.lockLeave(this, "readMike", "mikeLock", mikeLock);
    }

    /**
     * Removes any buffered data from the microphone.  See {@link
     * AudioSupport#flushMike}.
     */
    public void flushMike()
    {
        Debug.lockEnter(this, "flushMike", "mikeLock", mikeLock);
        synchronized (mikeLock) {
            if (mike != null) {
                mike.flush();
            }
        }
        Debug.lockLeave(this, "flushMike", "mikeLock", mikeLock);
    }

    /**
     * Returns the microphone linear gain.  See {@link AudioSupport#getMikeGain}.
     */
    public int getMikeGain()
    {
        // The default gain of 0.75 reports as 33: sqrt(1 - 0.5625) is about 0.661, and 100 * 0.339
        // truncates to 33.
        return (linearize(mikeGain));
    }

    /**
     * Sets the microphone linear gain value.  See {@link AudioSupport#setMikeGain}.
     */
    public void setMikeGain(int percent)
    {
        // A round trip through delinearize and linearize can lose one point because linearize
        // truncates.
        mikeGain = delinearize(percent);
    }

    /**
     * Returns <CODE>-1</CODE>.
     */
    public int getMikeBoost()
    {
        return (-1);
    }

    /**
     * Ignores the given gain boost value.
     */
    public void setMikeBoost(int percent)
    {
        // Do nothing
    }

    /**
     * Indicates if a certain speaker playback rate is supported.  See {@link
     * AudioSupport#isSpkrRateOkay}.
     */
    public boolean isSpkrRateOkay(int sampleRate)
    {
        return (getFormat(spkrFormats, sampleRate) != null);
    }

    /**
     * Attempts to open and start the speaker at a particular sample rate.
     * See {@link AudioSupport#openSpkr}.
     */
    public void openSpkr(int sampleRate)
    {
        Debug.lockEnter(this, "openSpkr", "spkrLock", spkrLock);
        synchronized (spkrLock) {
            spkrFmt = getFormat(spkrFormats, sampleRate);
            if (spkrFmt == null) {
                throw new IllegalArgumentException(
                        i18n.getString("JavaSoundAudio.unsupSpkrRate",
                        new Integer(sampleRate)));
            }

            // This is the requested size. The line may grant a different one, which
            // getSpkrBuffered reads from the line.
            int bufLen = (int) (SpkrBufferSecs * sampleRate *
                    spkrFmt.getFrameSize());

            for (int nTries = 1; nTries <= MaxTryCount; nTries++) {
                try {
                    DataLine.Info spkrInfo = new DataLine.Info(
                            SourceDataLine.class, spkrFmt);

                    spkr = (SourceDataLine) AudioSystem.getLine(spkrInfo);
                    spkr.open(spkrFmt, bufLen);
                    spkr.start();
                    // The stored volume is applied after every open, so a change made while the
                    // speaker was closed takes effect here.
                    setControlValue(spkr, FloatControl.Type.MASTER_GAIN,
                            spkrVolume);
                    return;
                } catch (Exception ex) {
                    Debug.exception(this, "openSpkr", ex, true);
                    if (nTries == MaxTryCount) {
                        spkrFmt = null;
                        spkr = null;

                        throw new IllegalArgumentException(i18n.getString(
                                "JavaSoundAudio.cantOpenSpkr", ex.getMessage()));
                    }
                }
            }
        }
        Debug.lockLeave(this, "openSpkr", "spkrLock", spkrLock);
    }

    /**
     * Closes the speaker line.  See {@link AudioSupport#closeSpkr}.
     */
    public void closeSpkr()
    {
        Debug.lockEnter(this, "closeSpkr", "spkrLock", spkrLock);
        synchronized (spkrLock) {
            if (spkr != null) {
                // Drain to let sound finish playing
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
     * Returns the number of currently buffered speaker samples.  See {@link
     * AudioSupport#getSpkrBuffered}.
     */
    public int getSpkrBuffered()
    {
        Debug.lockEnter(this, "getSpkrBuffered", "spkrLock", spkrLock);
        synchronized (spkrLock) {
            if (spkr != null) {
                int bufLen = spkr.getBufferSize();
                // Queued bytes equal the buffer size minus the free space. For example, with a
                // 64000-byte buffer and 48000 bytes available, 16000 bytes are queued: 8000
                // frames, or one second at 8000 Hz, 16-bit mono.
                int nBytes = bufLen - spkr.available();

                return (nBytes / spkrFmt.getFrameSize());
            }
        }
        Debug.lockLeave(this, "getSpkrBuffered", "spkrLock", spkrLock);

        return (0);
    }

    /**
     * Sends data to the speaker line.  See {@link AudioSupport#writeSpkr}.
     */
    public void writeSpkr(short[] samples, int offset, int length)
    {
        Debug.lockEnter(this, "writeSpkr", "spkrLock", spkrLock);
        synchronized (spkrLock) {
            if (spkr != null) {
                byte[] buffer = new byte[length * spkrFmt.getFrameSize()];
                boolean shift = (spkrFmt.getSampleSizeInBits() == 8);
                int nChannels = spkrFmt.getChannels();
                boolean big = spkrFmt.isBigEndian();

                // As with readMike, arguments are checked only while a speaker line is open.
                if (samples == null || offset < 0 ||
                        (offset + length) > samples.length) {
                    throw new IllegalArgumentException();
                }

                // Copy each mono sample to every channel and fill audio buffer
                for (int i = offset, o = 0; i < (offset + length); i++) {
                    // Each mono sample is written to every channel, so stereo output carries the
                    // same signal on both sides.
                    for (int c = 0; c < nChannels; c++) {
                        if (shift) {
                            // Adding 128 before dropping the low byte rounds to the nearest 8-bit
                            // value instead of truncating. For example, 300 becomes 428, which
                            // shifts to 1.
                            buffer[o++] =
                                    (byte) ((samples[i] + 128) >> 8 & 0xFF);
                        } else {
                            if (big) {
                                // Big-endian output writes the high byte first, the reverse of the
                                // little-endian branch below.
                                buffer[o++] =
                                        (byte) (samples[i] >> 8 & 0xFF);
                                buffer[o++] = (byte) (samples[i] & 0xFF);
                            } else {
                                buffer[o++] = (byte) (samples[i] & 0xFF);
                                buffer[o++] =
                                        (byte) (samples[i] >> 8 & 0xFF);
                            }
                        }
                    }

                }

                // Write raw bytes to mixer
                spkr.write(buffer, 0, buffer.length);
            } else {
                return;
            }
        }
        Debug.lockLeave(this, "writeSpkr", "spkrLock", spkrLock);
    }

    /**
     * Discards any data currently buffered for speaker playback.  See {@link
     * AudioSupport#flushSpkr}.
     */
    public void flushSpkr()
    {
        Debug.lockEnter(this, "flushSpkr", "spkrLock", spkrLock);
        synchronized (spkrLock) {
            if (spkr != null) {
                spkr.flush();
            }
        }
        Debug.lockLeave(this, "flushSpkr", "spkrLock", spkrLock);
    }

    /**
     * Returns the speaker volume in the range <code>0-100</code>.  See {@link
     * AudioSupport#getSpkrVolume}.
     */
    public int getSpkrVolume()
    {
        return (linearize(spkrVolume));
    }

    /**
     * Sets the speaker volume.  See {@link AudioSupport#setSpkrVolume}.
     */
    public void setSpkrVolume(int percent)
    {
        // The volume is stored even when no speaker is open. setControlValue ignores a null line,
        // and openSpkr applies the stored value later.
        spkrVolume = delinearize(percent);

        Debug.lockEnter(this, "setSpkrVolume", "spkrLock", spkrLock);
        synchronized (spkrLock) {
            setControlValue(spkr, FloatControl.Type.MASTER_GAIN, spkrVolume);
        }
        Debug.lockLeave(this, "setSpkrVolume", "spkrLock", spkrLock);
    }

    /**
     * Ignores the given parent window component.  See {@link
     * AudioSupport#setOwner}.
     */
    public void setOwner(Component owner)
    {
        // Do nothing
    }

    /**
     * Looks for the requested sample rate in a list of audio formats and
     * returns the format if found.  If not found, returns <CODE>null</CODE>.
     */
    private AudioFormat getFormat(LinkedList formats, int rate)
    {
        for (Iterator iter = formats.iterator(); iter.hasNext();) {
            AudioFormat fmt = (AudioFormat) iter.next();
            // The float sample rate is compared exactly with the int. This works because every
            // probed rate is a whole number.
            if (fmt.getSampleRate() == rate) {
                return (fmt);
            }
        }

        return (null);
    }

    /**
     * Utility method that extracts a floating point value between 0.0 and 1.0
     * from an audio line control.  If the control does not exist, a value of
     * -1 is returned.
     *
     * @param line  the audio line from which to find and read the control
     * @param type  audio line control type to look for and read
     *
     * @return the control's value between 0 and 1, or -1 if not found
     */
    private float getControlValue(Line line, Control.Type type)
    {
        if (line == null) {
            return (-1);
        }

        FloatControl ctl = null;
        try {
            ctl = (FloatControl) line.getControl(type);
        } catch (Exception ex) {
            return (-1);
        }

        if (ctl == null) {
            return (-1);
        }

        float min = ctl.getMinimum();
        float range = ctl.getMaximum() - min;
        // The value is the control's position within its own range, not its native unit. For
        // example, with a master gain from -80 to 6 dB set to 0 dB, the result is 80 / 86, about
        // 0.93.
        float value = (ctl.getValue() - min) / range;
        return (value);
    }

    /**
     * Utility method that sets a floating point value between 0.0 and 1.0
     * into an audio line control.
     *
     * @param line   the audio line from which to find and read the control
     * @param type   audio line control type to look for and set
     * @param value  the control's new value between 0 and 1
     */
    private void setControlValue(Line line, Control.Type type, float value)
    {
        if (line == null) {
            return;
        }

        FloatControl ctl = null;
        try {
            ctl = (FloatControl) line.getControl(type);
        } catch (Exception ex) {
            return;
        }

        if (ctl == null) {
            return;
        }

        float min = ctl.getMinimum();
        float range = ctl.getMaximum() - min;
        // This is the inverse of the mapping in getControlValue: 0.93 * 86 - 80 gives about 0 dB
        // for the example range.
        ctl.setValue(value * range + min);
    }

    /**
     * Non-linear conversion curve for volume gain functions.
     */
    private float convertNonLinear(float x)
    {
        // This is a quarter circle on 0 to 1, and applying it twice returns the input. That is why
        // delinearize and linearize can share it and still invert each other.
        return (float) Math.sqrt(1.0f - x * x);
    }

    /**
     * Converts a gain value from a linear scale in the range <code>0-100</code>
     * to a native value.
     *
     * @param pct  value in range <code>0-100</code> (linear scale)
     *
     * @return native value
     */
    private float delinearize(int pct)
    {
        // Percent is first mapped to 1 - pct / 100. For example, 50 becomes 0.5, which curves to
        // sqrt(0.75), about 0.866. The endpoints map as 0 to 0 and 100 to 1.
        float value = 1.0f - (float) pct / 100;
        return (convertNonLinear(value));
    }

    /**
     * Converts a gain value from a native scale to an integral percentage.
     *
     * @param value  native scale value in the range <code>0-1</code>
     *
     * @return linear scale value in the range <code>0-100</code>
     */
    private int linearize(float value)
    {
        float linear = convertNonLinear((float) value);
        // Continuing the example, 0.866 curves back to 0.5, giving 100 * (1 - 0.5) = 50. The int
        // cast truncates rather than rounds.
        return ((int) (100 * (1 - linear)));
    }
}
