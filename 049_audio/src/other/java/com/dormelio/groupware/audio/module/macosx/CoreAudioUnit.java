package com.dormelio.groupware.audio.module.macosx;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Wraps a CoreAudio AudioUnit.
 */
public class CoreAudioUnit
{
    /**
     * unit and cbData hold native references passed to every native call. A unit value of 0 means
     * not created or already disposed. Mutable state is guarded by this instance's lock.
     */
    private String info;
    private boolean disposed;
    private boolean devOpen;
    private boolean inputMode;
    private int openRate;
    private float volume;
    private CoreAudioDevice dev;
    private long unit;
    private long cbData;

    private static final boolean IS_JAGUAR;

    /**
     * Loads the native library and logs its encoded version. For example, 0x010203 prints as
     * "1.2.3": major from bits 16 and up, then two 8-bit fields.
     */
    static
    {
        System.loadLibrary("vcCoreAudio");
        int vers = getVersionNative();
        Debug.message(CoreAudioUnit.class, "<clinit>",
                      "Loaded CoreAudio lib, version: " + (vers >> 16) + "." + 
                      ((vers >> 8) & 0xFF) + "." + (vers & 0xFF));

        IS_JAGUAR = Platform.checkOSVersion(202, "10.2*");
    }

    /**
     * Creates an AudioUnit instance for the designated purpose.
     *
     * @param inp whether the instance is for input
     * @param info a description to identify this instance
     */
    public CoreAudioUnit(boolean inp, String info)
    {
        // Locking during construction makes these field writes visible to any thread that later
        // synchronizes on the instance.
        synchronized(this)
        {
            this.info = info;
            disposed = false;
            devOpen = false;
            inputMode = inp;
            openRate = 0;
            volume = 0;
            dev = null;
            unit = 0;
            cbData = 0;

            unit = initializeNative(inputMode);
        }
    }

    public String toString()
    {
        return super.toString() +
               ",dev={" + dev + "}" +
               ",unit=" + unit +
               ",cbData=" + cbData +
               ",vol=" + volume +
               ",open=" + devOpen + (devOpen ? "@" + openRate : "") +
               ",info='" + info + "'";
    }

    /**
     * Frees the unit resources.  An instance may not be used after it is
     * disposed.  If the indicated audio unit is currently open, it is
     * first closed.
     */
    public void dispose()
    {
        // Safe to call more than once: the disposed flag is set first, so later calls return at
        // once.
        synchronized(this)
        {
            if(disposed)
                return;

            disposed = true;

            // An open unit is closed before its native resources are released, because
            // closeNative() still needs the unit and context.
            if(devOpen)
                close();

            disposeNative(unit, cbData);
            // Zeroing the handles makes later calls that check for unit == 0 fail with "not yet
            // created" instead of passing stale references.
            unit = 0;
            cbData = 0;
        }
    }

    /**
     * Sets the debug flag of the native callback code.
     *
     * @param dflag true to enable debug code
     */
    public void setDebugFlag(boolean dflag)
    {
        synchronized(this)
        {
            setDebugNative(cbData, dflag);
        }
    }

    /**
     * Retrieves the description string assigned to this unit.
     *
     * @return the assigned description string
     */
    public String getDescription(){ return info; }

    /**
     * Supplies the audio direction configured for this unit.
     *
     * @return true if this unit is configured for audio input, false
     *         if it is configured for audio output.
     */
    public boolean isInputMode(){ return inputMode; }

    /**
     * Supplies an indication of whether this unit is currently open,
     * i.e., whether the channel is currently live.
     *
     * @return true if this unit is open, false if not
     */
    public boolean isOpen()
    {
        // Read without the lock, so the result is only a snapshot and can change immediately.
        return devOpen;
    }

    /**
     * Supplies the actual sample rate at which this unit was opened.
     *
     * @return The actual rate, in Hz, at which the unit was opened, or
     *         0 if the unit is not currently open.
     */
    public int getSampleRate(){ return openRate; }

    /**
     * Supplies the relative volume level assigned to this unit.
     *
     * @return the relative volume level assigned to this unit
     */
    public float getVolume(){ return volume; }

    /**
     * Sets the relative volume level to use for this unit.
     *
     * @param v the new relative volume level
     */
    public void setVolume(double v)
    {
        int id = 0;

        synchronized(this)
        {
            // Device ID 0 is passed when no device is assigned, meaning the system default.
            if(dev != null)
                id = dev.getDeviceID();

            // The range 0.0 .. 1.0 is inclusive at both ends.
            if((v < 0) || (v > 1))
            {
                throw new IllegalArgumentException("Audio device volume " +
                                                   "outside range 0.0 .. 1.0: " + v);
            }

            // Stores the level the native layer reports as actually set, so getVolume() may differ
            // from v.
            volume = setVolumeNative(unit, id, inputMode, cbData, (float)v);
        }
    }

    /**
     * Gets the CoreAudioDevice associated with this unit.
     * 
     * @return the device associated with this unit 
     */
    public CoreAudioDevice getDevice() { return dev; }

    /**
     * Gets a String which describes the currently assigned device.
     * 
     * @return a string describing the current device 
     */
    public String getDeviceInfo()
    {
        // Copies the field once so the null check and toString() use the same device even if
        // setDevice() runs concurrently.
        CoreAudioDevice dev = this.dev;
        return (dev != null) ? dev.toString() : "<default>" ;
    }

    /**
     * Sets the device associated with this unit.
     * 
     * @param d the device to be associated with the unit 
     */
    public void setDevice(CoreAudioDevice d)
    {
        synchronized(this)
        {
            int id = 0;

            // The device may only be changed on a created, closed, input-mode unit. A null device
            // selects the default (ID 0).
            if(unit == 0)
                throw new RuntimeException("AudioUnit not yet created: " + this);
            if(devOpen)
                throw new RuntimeException("AudioUnit is open: " + this);
            if(!inputMode)
                throw new RuntimeException("AudioUnit configured for output: " +
                                           this);

            dev = d;
            if(dev != null)
                id = dev.getDeviceID();

            setDeviceNative(unit, id, inputMode);
        }
    }

    /**
     * Opens this audio unit for audio input or output, depending on the
     * way in which this instance is configured.
     *
     * @param rate the sample rate requested for the open
     *
     * @return the sample rate actually used for the open.
     */
    public int open(int rate)
    {
        synchronized(this)
        {
            int id = 0;

            if(unit == 0)
                throw new RuntimeException("AudioUnit not yet created: " + this);
            if(devOpen)
                throw new RuntimeException("AudioUnit is already open: " +
                                           this);

            // If the stored device ID is no longer valid, the device is looked up again by its
            // persistent UID and the unit is rebound to the new ID. Open fails if no valid match
            // exists.
            if(dev != null)
            {
                if(!dev.isCurrentlyValid(inputMode))
                {
                    String uid = dev.getPersistentUID();
                    CoreAudioDevice d2 = CoreAudioDevice.getPersistentInputDevice(uid);
                    if((d2 == null) || !d2.isCurrentlyValid(inputMode))
                        throw new RuntimeException("Audio device not found: " + dev);

                    dev = d2;
                    id = dev.getDeviceID();
                    setDeviceNative(unit, id, inputMode);
                }
                else
                    id = dev.getDeviceID();
            }

            // devOpen is set before the native open. The finally block clears it if openNative()
            // throws or returns a rate of 0 or less, so a failed open leaves the unit closed.
            devOpen = true;
            boolean openedOK = false;
            try
            {
                // Always opens with 16-bit samples on one channel, at the stored volume.
                openRate =
                    openNative(unit, id, inputMode, cbData, rate, 16, 1, volume);
                openedOK = openRate > 0;
            }
            finally
            {
                if(!openedOK)
                {
                    devOpen = false;
                }
            }
        }

        // Returns the rate the native layer chose, which may differ from the requested rate. A
        // value of 0 or less means the open failed.
        return openRate;
    }

    /**
     * Closes this unit.
     */
    public void close()
    {
        synchronized(this)
        {
            // Closing an unopened unit does nothing, which lets dispose() call this without extra
            // checks.
            if(!devOpen)
                return;

            devOpen = false;
            closeNative(unit, inputMode, cbData);
            // Reset to 0 so getSampleRate() reports 0 while closed.
            openRate = 0;
        }
    }

    /**
     * Determines how many samples of audio data are currently available.
     *
     * @return the number of available samples
     */
    public int getAvailableSamples()
    {
        int n;

        synchronized(this)
        {
            if(unit == 0)
                throw new RuntimeException("AudioUnit not yet created: " + this);
            if(!devOpen)
                throw new RuntimeException("AudioUnit not open: " + this);

            // The buffer queries and data transfers all require a created unit that is currently
            // open.
            n = getAvailableNative(cbData);
        }

        return n;
    }

    /**
     * Determines the total size of the audio output and read backlog buffers
     * in samples.
     *
     * @return the buffer size in samples
     */
    public int getPendingSamples()
    {
        int n;

        synchronized(this)
        {
            if(unit == 0)
                throw new RuntimeException("AudioUnit not yet created: " + this);
            if(!devOpen)
                throw new RuntimeException("AudioUnit not open: " + this);

            n = getPendingNative(cbData);
        }

        return n;
    }

    /**
     * Determines how many samples the circular buffer can contain.
     *
     * @return the maximum buffer size in samples
     */
    public int getBufferSize()
    {
        int n;

        synchronized(this)
        {
            if(unit == 0)
                throw new RuntimeException("AudioUnit not yet created: " + this);
            if(!devOpen)
                throw new RuntimeException("AudioUnit not open: " + this);

            n = getBufferSizeNative(cbData);
        }

        return n;
    }

    /**
     * Reads audio data captured by this unit into the application-provided
     * array.
     *
     * @param samp the array to receive the audio data
     * @param off the offset in the array at which to store samples
     * @param len the number of samples to store in the array.
     *
     * @return the number of samples stored in the array
     */
    public int readAudioData(short[] samp, int off, int len)
    {
        int n;

        synchronized(this)
        {
            if(unit == 0)
                throw new RuntimeException("AudioUnit not yet created: " + this);
            if(!devOpen)
                throw new RuntimeException("AudioUnit not open: " + this);
            // Reading is only allowed in input mode, and writing only in output mode.
            if(!inputMode)
                throw new RuntimeException("AudioUnit configured for output: " +
                                           this);

            n = readNative(cbData, samp, off, len);
        }

        return n;
    }

    /**
     * Writes audio data to be output by this unit from the application-
     * provided array.
     *
     * @param samp the array from which to take the audio data
     * @param off the offset in the array from which to read samples
     * @param len the number of samples to write
     *
     * @return the actual number of samples stored, which may be less than
     *         the number specified
     */
    public int writeAudioData(short[] samp, int off, int len)
    {
        int n;

        synchronized(this)
        {
            if(unit == 0)
                throw new RuntimeException("AudioUnit not yet created: " + this);
            if(!devOpen)
                throw new RuntimeException("AudioUnit not open: " + this);
            if(inputMode)
                throw new RuntimeException("AudioUnit configured for input: " +
                                           this);

            // May accept fewer than len samples. Callers must use the returned count.
            n = writeNative(cbData, samp, off, len);
        }

        return n;
    }

    /**
     * Discards all audio data currently stored in the audio buffer.
     */
    public void flushData()
    {
        synchronized(this)
        {
            if(unit == 0)
                throw new RuntimeException("AudioUnit not yet created: " + this);
            if(!devOpen)
                throw new RuntimeException("AudioUnit not open: " + this);

            flushDataNative(cbData);
        }
    }

    /**
     * Supplies the CoreAudio library version indicator for the loaded
     * CoreAudio library.  The bits above the lowest 16 hold the major
     * version number, followed by two 8-bit sub-version fields.
     *
     * @return the encoded version information
     */
    private static native int getVersionNative();

    /**
     * Initializes the native unit instance.  This should *not* actually
     * start any audio activity; that is deferred until openNative() is
     * called.
     *
     * @param inp if true, indicates that this unit is being opened in
     *            audio input mode
     *
     * @return an application-defined reference to the initialized unit
     *         instance, which should be passed to all subsequent native
     *         calls for it.
     */
    private native long initializeNative(boolean inp);

    /**
     * Releases all resources used by the specified unit instance.
     *
     * @param unit the application-defined reference to the unit instance
     * @param context the application-defined reference to the instance's
     *                context object.
     */
    private native void disposeNative(long unit, long context);

    /**
     * Assigns the device to be used by the specified unit instance.
     *
     * @param unit an application defined reference to the intended
     *             input or output unit instance
     * @param deviceID the device ID of the input or output device to use
     * @param inp if true, indicates that the unit is configured for
     *            audio input
     */
    private native void setDeviceNative(long unit, int deviceID, boolean inp);

    /**
     * Sets the relative volume level for the specified instance.
     *
     * @param unit an application-defined reference to the unit instance
     * @param deviceID the device ID of the input or output device to use
     * @param inp if true, indicates that the unit is configured for
     *            audio input
     * @param context the application-specific context reference
     * @param volume the volume level to use, in the range 0.0 to 1.0, inclusive.
     *
     * @return the volume level actually set, which may differ from the
     *         requested level.
     */
    private native float setVolumeNative(long unit, int deviceID, boolean inp,
                                         long context, float volume);

    /**
     * Enables or disables debug output of the native code.
     *
     * @param context the application-defined reference to the instance context
     * @param dflag indicates whether to enable debug output
     */
    private native void setDebugNative(long context, boolean dflag);

    /**
     * Opens the audio device, using the provided device ID (if any), at
     * the indicated sample rate, with the designated bit-depth and
     * channel count.
     *
     * @param unit an application-defined reference to the unit instance
     * @param deviceID the device ID of the input or output device to use
     * @param inp if true, indicates that the unit is configured for
     *            audio input
     * @param context the application-specific context reference
     * @param sampleRate the sample rate to use for the open, in samples
     *                   per second
     * @param bitsPerSample the number of bits per audio sample to use for
     *                      the open
     * @param channelCount the number of channels to use for the open
     * @param volume the relative volume level to use for the open
     *
     * @return the sample rate actually set for the unit, which may differ
     *         from the requested rate
     */
    private native int openNative(long unit, int deviceID, boolean inp,
                                  long context, int sampleRate,
                                  int bitsPerSample, int channelCount,
                                  float volume);

    /**
     * Closes an already open instance.
     *
     * @param unit an application-defined reference to the instance.
     * @param inp if true, indicates that the unit is being closed on
     *            audio input mode
     * @param context the application-specific context reference
     */
    private native void closeNative(long unit, boolean inp, long context);

    /**
     * Determines the number of samples pending in the audio buffers.
     *
     * @param context the application-specific context reference
     *
     * @return the number of pending samples
     */
    private native int getPendingNative(long context);

    /**
     * Determines the total size of the available data in samples.
     *
     * @param context the application-specific context reference
     *
     * @return the data size in samples
     */
    private native int getAvailableNative(long context);

    /**
     * Determines how many samples the circular buffer can contain.
     *
     * @param context the application-specific context reference
     *
     * @return the maximum buffer size in samples
     */
    private native int getBufferSizeNative(long context);

    /**
     * Reads audio data available within the indicated unit instance into
     * the application-provided short Java array.
     *
     * @param context the application-specific context reference
     * @param samp the array into which the audio data is to be placed
     * @param off the offset within the target array in which to place
     *            the read audio data
     * @param len the maximum amount of data to transfer in shorts
     *
     * @return the number of samples that were transferred to the audio
     *         array
     */
    private native int readNative(long context, short[] samp, int off, int len);

    /**
     * Writes audio data to be output by the indicated unit instance from
     * the application-provided short Java array.
     *
     * @param context the application-specific context reference
     * @param samp the array from which the audio data is to be extracted
     * @param off the offset within the source array from which to take
     *            the data to be written
     * @param len the amount of data to transfer in shorts
     *
     * @return the number of samples that were accepted from the audio
     *         array
     */
    private native int writeNative(long context, short[] samp, int off, int len);

    /**
     * Discards all audio data currently stored in the audio buffer.
     *
     * @param context the application-specific context reference
     */
    private native void flushDataNative(long context);

    /**
     * Interactive test: a volume slider and a toggle button that plays a generated tone through an
     * output unit.
     */
    public static void main(String[] argv)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                final CoreAudioUnit speaker = new CoreAudioUnit(false, "Speaker");

                JFrame frm = new JFrame("Audio Unit Test");
                final JSlider vol = new JSlider();
                final JToggleButton btn = new JToggleButton("Tone");

                // A new unit's volume is 0, so the slider starts at zero.
                vol.setValue((int)(speaker.getVolume() * 100));
                vol.addChangeListener(new ChangeListener()
                {
                    public void stateChanged(ChangeEvent ev)
                    {
                        speaker.setVolume(vol.getValue() / 100F);
                    }
                });

                btn.addActionListener(new ActionListener()
                {
                    Thread source = null;

                    public void actionPerformed(ActionEvent aev)
                    {
                        // The button toggles: close and stop the generator thread, or open at a
                        // requested 8000 Hz and start one.
                        if(speaker.isOpen())
                        {
                            System.err.println("Closing: " + speaker);
                            speaker.close();
                            if(source != null)
                                source.interrupt();
                            source = null;
                            btn.setSelected(false);
                        }
                        else
                        {
                            btn.setSelected(true);
                            System.err.println("Opening: " + speaker);
                            speaker.open(8000);
                            source = new Thread("SineSource")
                            {
                                public void run()
                                {
                                    int pos = 0;
                                    // Backlog thresholds for throttling the generator. For
                                    // example, a buffer size of 4096 gives lowerBound 819 and
                                    // upperBound 3277.
                                    int lowerBound = (speaker.getBufferSize() + 2) / 5;
                                    int upperBound = speaker.getBufferSize() - lowerBound;
                                    boolean generating = true;
                                    short[] buf = new short[512];
                                    // At 8000 Hz, a period of about 18.18 samples gives a 440 Hz
                                    // tone. period5, about 12.12 samples, gives 660 Hz.
                                    double period = 200 / 11.0;
                                    double period5 = period / 1.5;

                                    System.err.println("Thread starting: " + this);
                                    // The loop ends once the unit is closed. Exceptions, such as a
                                    // write racing the close, are swallowed so the loop can
                                    // re-check isOpen().
                                    while(speaker.isOpen())
                                    {
                                        for(int ix = 0; ix < buf.length; ix++)
                                        {
                                            double cur = pos++;
                                            // Half-scale amplitude (about 16384) plus the
                                            // third-scale second tone (about 10923) peaks near
                                            // 27307, which stays within short range.
                                            buf[ix] = (short)Math.round(Math.sin(2 * cur * Math.PI / period) * Short.MAX_VALUE / 2.0);
                                            // add a second tone during the upper half of every 16384 samples
                                            if((cur % 16384.0) >= 8192.0)
                                                buf[ix] += (short)Math.round(Math.sin(2 * cur * Math.PI / period5) * Short.MAX_VALUE / 3.0);
                                        }

                                        try
                                        {
                                            speaker.writeAudioData(buf, 0, buf.length);

                                            // Once the backlog has exceeded upperBound, the thread
                                            // sleeps 125 ms per block while more than lowerBound
                                            // samples remain pending.
                                            int pending = speaker.getPendingSamples();
                                            if(pending > upperBound)
                                                generating = false;
                                            if(!generating && (pending > lowerBound))
                                                Thread.sleep(125);
                                        }
                                        catch(Throwable em) {}
                                    }
                                    System.err.println("Thread terminating: " + this);
                                }
                            };

                            source.start();
                        }
                    }
                });

                JPanel btnPane = new JPanel(new FlowLayout());
                btnPane.add(btn);

                frm.getContentPane().setLayout(new BorderLayout());
                frm.getContentPane().add(vol, BorderLayout.CENTER);
                frm.getContentPane().add(btnPane, BorderLayout.SOUTH);
                frm.pack();
                frm.show();
            }
        });
    }
}
