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
 * <p>Java mapping of a Mac OS X Core Audio module AudioUnit.</p>
 *
 */
public class CoreAudioUnit
{
    static
    {
        // load the core audio native library.
        System.loadLibrary("vcCoreAudio");
        // The native version is packed as 0x00MMmmBB. For example, 0x010203 is logged as "1.2.3".
        int vers = getVersionNative();
        Debug.message(CoreAudioUnit.class, "<clinit>", 
            "Loaded CoreAudio lib, version: " + (vers >>16) + "." + ((vers >> 8) & 0xff) + "." +
                (vers & 0xff));
        // IS_JAGUAR is a blank static final, so this initialiser must assign it exactly once.
        IS_JAGUAR = Platform.checkOSVersion(202, "10.2*");
    }

    /** True if OS X version is Jaguar (10.2). */
    private static final boolean IS_JAGUAR;

    /** Audio unit description. */
    private String info;

    /** True if object is disposed. */
    private boolean disposed;

    /** True if device is open. */
    private boolean devOpen;

    /** True if audio unit is for input. */
    private boolean inputMode;

    /** Open sample rate. */
    private int openRate;

    /** Output volume level (0.0 - 1.0). */
    private float volume;

    /** Audio device used for input / output. */
    private CoreAudioDevice dev;

    /** CoreAudio AudioUnit pointer. */
    private long unit;

    /** Client data pointer. */
    private long cbData;

    /**
     * Creates a CoreAudioUnit for the specified audio device.
     *
     * @param   isInput         Audio unit will be used for input.
     * @param   description     Human readable descriptive comment.
     */
    public CoreAudioUnit(boolean isInput, String description)
    {
        synchronized (this)
        {
            info = description;
            disposed = false;
            devOpen = false;
            inputMode = isInput;
            openRate = 0;
            volume = 0.0f;
            dev = null;
            unit = 0;
            cbData = 0;
            // unit starts at 0 and is replaced by the native AudioUnit pointer. If native creation
            // yields 0, every method that checks unit will throw "not yet created". Volume starts
            // at 0.0.
            unit = initializeNative(inputMode);
        }
    }

    /**
     * Gets a string representation of the audio unit.
     *
     * @return  String representation of the audio unit.
     */
    public String
    toString()
    {
        // toString reads fields without taking the lock. It is also used to build exception
        // messages while the lock is held.
        return (super.toString() +
            ",dev={" + dev + "}" +
            ",unit=" + unit +
            ",cbData=" + cbData +
            ",vol=" + volume +
            ",open=" + devOpen + (devOpen ? ("@" + openRate) : "") +
            ",info='" + info + "'");
    }

    /**
     * Dispose of the audio unit (close and deallocate resources).
     */
    public void
    dispose()
    {
        synchronized (this)
        {
            // dispose is idempotent: the flag is set before any cleanup, so repeated calls return
            // at once.
            if (disposed) return;
            disposed = true;
            // The native dispose must be preceded by close(), so an open unit is closed first.
            if (devOpen) close();
            disposeNative(unit, cbData);
            // The pointers are zeroed after release. Later calls then fail the unit == 0 checks
            // instead of passing freed pointers to native code.
            unit = 0;
            cbData = 0;
        }
    }

    /**
     * Set client data debug flag.
     *
     * @param   debug           true to enable debug messages.
     */
    public void
    setDebugFlag(boolean debug)
    {
        synchronized (this)
        {
            setDebugNative(cbData, debug);
        }
    }

    /**
     * Get the audio unit description.
     *
     * @return  Description string.
     */
    public String
    getDescription()
    {
        return (info);
    }

    /**
     * Check if this is an input unit.
     *
     * @return  true if this is an input unit.
     */
    public boolean
    isInputMode()
    {
        return (inputMode);
    }

    /**
     * Check if audio unit is open.
     *
     * @return  true if the audio device is open.
     */
    public boolean
    isOpen()
    {
        return (devOpen);
    }

    /**
     * Get the sample rate at which the device is open.
     *
     * @return  The sample rate at which the device is open,
     *          or 0 if device is not open.
     */
    public int
    getSampleRate()
    {
        return (openRate);
    }

    /**
     * Get the volume level for audio unit.
     *
     * @return  Volume level (0.0 to 1.0).
     */
    public float
    getVolume()
    {
        return (volume);
    }

    /**
     * Set the volume level for audio unit.
     *
     * @param   val             New volume level.
     *
     * @throws  IllegalArgumentException if the new volume if not 0 .. 1.0
     */
    public void
    setVolume(double val)
    {
        synchronized (this)
        {
            // Device ID 0 stands for the default device when none has been selected.
            int id = 0;
            if (dev != null) id = dev.getDeviceID();
            // The range is inclusive, so 0.0 and 1.0 are both accepted.
            if (val < 0 || val > 1) throw new IllegalArgumentException(
                "Audio device volume outside range 0.0 .. 1.0: " + val);
            // The stored volume is the level returned by native code, derived from the device
            // setting. getVolume may therefore differ slightly from the value passed in.
            volume = setVolumeNative(unit, id, inputMode, cbData, (float)val);
        }
    }

    /**
     * <p>Get the audio device used for input / output.
     *
     * @return  The audio device used for input / output,
     *          or null if device is the default.
     */
    public CoreAudioDevice
    getDevice()
    {
        return (dev);
    }

    /**
     * Get device info.
     *
     * @return  Device information string.
     */
    public String
    getDeviceInfo()
    {
        // The field is copied to a local without locking, so the null check and toString see the
        // same reference.
        CoreAudioDevice dev = this.dev;
        return (dev != null ? dev.toString() : "<default>");
    }

    /**
     * <p>Set the audio device used for input / output.</p>
     *
     * @param   d               The audio device used for input / output
     *                          (or null for the default).
     */
    public void
    setDevice(CoreAudioDevice d)
    {
        synchronized (this)
        {
            // The device may be changed only on an existing, closed, input unit. Passing null
            // selects the default device (ID 0).
            if (unit == 0) throw new RuntimeException(
                "AudioUnit not yet created: " + this);
            if (devOpen) throw new RuntimeException(
                "AudioUnit is open: " + this);
            if (!inputMode) throw new RuntimeException(
                "AudioUnit configured for output: " + this);
            dev = d;
            int devID = 0;
            if (dev != null) devID = dev.getDeviceID();
            setDeviceNative(unit, devID, inputMode);
        }
    }

    /**
     * Open the audio unit. If the audio device is invalid attempt to find the
     * device with the same Persistent UID.
     *
     * @param   sampleRate      Number of samples per second.
     *
     * @return  Actual sample rate device was opened at (0 for failed open).
     */
    public int
    open(int sampleRate)
    {
        synchronized (this)
        {
            if (unit == 0) throw new RuntimeException(
                "AudioUnit not yet created: " + this);
            if (devOpen) throw new RuntimeException(
                "AudioUnit is already open: " + this);
            int id = 0;
            if (dev != null)
            {
                // If the selected device's ID is no longer valid, it is looked up again by
                // persistent UID among the enumerated input devices. A valid match replaces dev
                // and is pushed to the native unit. Otherwise open throws and the unit stays
                // closed.
                if (!dev.isCurrentlyValid(inputMode))
                {
                    String uid = dev.getPersistentUID();
                    CoreAudioDevice d2 = CoreAudioDevice.getPersistentInputDevice(uid);
                    if (d2 != null && d2.isCurrentlyValid(inputMode))
                    {
                        dev = d2;
                        id = dev.getDeviceID();
                        setDeviceNative(unit, id, inputMode);
                    }
                    else throw new RuntimeException(
                        "Audio device not found: " + dev);
                }
                // The ID is read after any replacement so that the open uses the current device.
                id = dev.getDeviceID();
            }
            // devOpen is set before the native call. The finally block clears it if openNative
            // throws or returns a rate of 0 or less, so a failed open always leaves the unit
            // closed.
            devOpen = true;
            boolean openedOK = false;
            try
            {
                // The unit is always opened for 16-bit mono samples. The stored volume is passed
                // through as well.
                openRate = openNative(unit, id, inputMode, cbData, sampleRate, 16, 1, volume);
                openedOK = (openRate > 0);
            }
            finally
            {
                if (!openedOK)
                {
                    devOpen = false;
                }
            }
        }
        return (openRate);
    }

    /**
     * Close the audio unit.
     */
    public void
    close()
    {
        synchronized (this)
        {
            // close is idempotent. The flag is cleared before closeNative, and openRate is reset
            // so getSampleRate reports 0 while closed.
            if (!devOpen) return;
            devOpen = false;
            closeNative(unit, inputMode, cbData);
            openRate = 0;
        }
    }

    /**
     * Get the number of audio samples available for reading.
     *
     * @return  Samples available for reading.
     */
    public int
    getAvailableSamples()
    {
        synchronized (this)
        {
            // Every buffer query requires a created, open unit. Reads are further limited to input
            // units, and writes to output units.
            if (unit == 0) throw new RuntimeException(
                "AudioUnit not yet created: " + this);
            if (!devOpen) throw new RuntimeException(
                "AudioUnit not open: " + this);
            return (getAvailableNative(cbData));
        }
    }

    /**
     * Get the number of audio samples pending for playback.
     *
     * @return  Samples pending for playback.
     */
    public int
    getPendingSamples()
    {
        synchronized (this)
        {
            if (unit == 0) throw new RuntimeException(
                "AudioUnit not yet created: " + this);
            if (!devOpen) throw new RuntimeException(
                "AudioUnit not open: " + this);
            return (getPendingNative(cbData));
        }
    }

    /**
     * Get the audio sample buffer size.
     *
     * @return  Audio sample buffer size.
     */
    public int
    getBufferSize()
    {
        synchronized (this)
        {
            if (unit == 0) throw new RuntimeException(
                "AudioUnit not yet created: " + this);
            if (!devOpen) throw new RuntimeException(
                "AudioUnit not open: " + this);
            return (getBufferSizeNative(cbData));
        }
    }

    /**
     * <p>Read audio data samples.</p>
     *
     * @param   samples         Storage for client data samples.
     * @param   pos             Storage position.
     * @param   len             Number of samples to read.
     *
     * @return  Real number of samples read.
     */
    public int
    readAudioData(short[] samples, int pos, int len)
    {
        synchronized (this)
        {
            if (unit == 0) throw new RuntimeException(
                "AudioUnit not yet created: " + this);
            if (!devOpen) throw new RuntimeException(
                "AudioUnit not open: " + this);
            if (!inputMode) throw new RuntimeException(
                "AudioUnit configured for output: " + this);
            // The returned count may be smaller than len.
            return (readNative(cbData, samples, pos, len));
        }
    }

    /**
     * <p>Writes audio data samples.</p>
     *
     * @param   samples         Client data samples.
     * @param   pos             Position in client data.
     * @param   len             Number of samples to write.
     *
     * @return  Number of samples actually written.
     */
    public int
    writeAudioData(short[] samples, int pos, int len)
    {
        synchronized (this)
        {
            if (unit == 0) throw new RuntimeException(
                "AudioUnit not yet created: " + this);
            if (!devOpen) throw new RuntimeException(
                "AudioUnit not open: " + this);
            if (inputMode) throw new RuntimeException(
                "AudioUnit configured for input: " + this);
            // The returned count may be smaller than len when the playback buffer is full.
            return (writeNative(cbData, samples, pos, len));
        }
    }

    /**
     * Flush all audio data samples.
     */
    public void
    flushData()
    {
        synchronized (this)
        {
            if (unit == 0) throw new RuntimeException(
                "AudioUnit not yet created: " + this);
            if (!devOpen) throw new RuntimeException(
                "AudioUnit not open: " + this);
            flushDataNative(cbData);
        }
    }

    /**
     * Get the Core Audio DLL module version.
     *
     * @return  Version number (3 bytes of 8 bits each, 0x00MMmmBB=MM.mm.BB).
     */
    private static native int
    getVersionNative();

    /**
     * Create the AudioUnit.
     *
     * @param   isInput         If true create an input unit.
     *
     * @return  The pointer to the created AudioUnit.
     */
    private native long
    initializeNative(boolean isInput);

    /**
     * Dispose the AudioUnit.
     * <p>
     * Note: this must be preceeded by a call to close().
     * </p>
     *
     * @param   unit            The AudioUnit to dispose.
     * @param   cbData          The client data pointer (If non-zero 
     *                          the client data is deleted).
     */
    private native void
    disposeNative(long unit, long cbData);

    /**
     * Set the audio device.
     *
     * @param   unit            The AudioUnit
     * @param   devID           The device id to open (0 for default device).
     * @param   inputMode       true for input audio unit.
     */
    private native void
    setDeviceNative(long unit, int devID, boolean inputMode);

    /**
     * Set the output volume level.
     *
     * @param   unit            The AudioUnit.
     * @param   devID           The device id to open.
     * @param   inputMode       true for input audio unit.
     * @param   cbData          The client data pointer.
     * @param   level           The output volume level (0.0 to 1.0).
     *
     * @return  The adjusted volume level (derived from the device setting).
     */
    private native float
    setVolumeNative(long unit, int devID, boolean inputMode, long cbData, float level);

    /**
     * Turn client data debugging messages on or off.
     *
     * @param   cbData          The client data pointer.
     * @param   debug           true to enable debug messages.
     */
    private native void
    setDebugNative(long cbData, boolean debug);

    /**
     * Open the audio unit.
     *
     * @param   unit            The AudioUnit.
     * @param   devID           The device id to open.
     * @param   isInput         true for input audio unit.
     * @param   cbData          The client data pointer.
     * @param   rate            Sample rate in Hertz.
     * @param   bits            Bits per sample.
     * @param   chans           Number of audio channels.
     * @param   volume          Volume adjustment for duplex units.
     *
     * @return  Actual sample rate device was opened at (0 for failed open).
     */
    private native int
    openNative(long unit, int devID, boolean isInput, long cbData,
                int rate, int bits, int chans, float volume);

    /**
     * Close the AudioUnit.
     *
     * @param   unit            The AudioUnit.
     * @param   isInput         true for input audio unit.
     * @param   cbData          The client data pointer.
     */
    private native void
    closeNative(long unit, boolean isInput, long cbData);

    /**
     * Get pending sample count.
     *
     * @param   cbData          The client data pointer.
     *
     * @return  The number of samples pending write.
     */
    private native int
    getPendingNative(long cbData);

    /**
     * Get samples available to read.
     *
     * @param   cbData          The client data pointer.
     *
     * @return  The number of samples available to read.
     */
    private native int
    getAvailableNative(long cbData);

    /**
     * Get audio buffer size.
     *
     * @param   cbData          The client data pointer.
     *
     * @return  The size of the audio sample buffer.
     */
    private native int
    getBufferSizeNative(long cbData);

    /**
     * Read audio samples.
     *
     * @param   cbData          The client data pointer.
     * @param   samples         The sample storage.
     * @param   pos             The position in storage.
     * @param   len             The number of samples to read.
     *
     * @return  The number of samples read.
     *
     * @see #getAvailableNative
     */
    private native int
    readNative(long cbData, short[] samples, int pos, int len);

    /**
     * Write audio samples.
     *
     * @param   cbData          The client data pointer.
     * @param   samples         The sample data.
     * @param   pos             The position in storage.
     * @param   len             The number of samples to write.
     *
     * @return  The number of samples written.
     */
    private native int
    writeNative(long cbData, short[] samples, int pos, int len);

    /**
     * Flush audio samples.
     *
     * @param   cbData          The client data pointer.
     */
    private native void
    flushDataNative(long cbData);

    /**
     * Test Native Core Audio classes.
     *
     * @param   args            Command line arguments.
     */
    public static void
    main(String[] args)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void
            run()
            {
                final CoreAudioUnit speaker = new CoreAudioUnit(false, "Speaker");
                final JFrame frm = new JFrame("Audio Unit Test");
                final JSlider vol = new JSlider();
                final JToggleButton btn = new JToggleButton("Tone");

                // JSlider defaults to 0..100, so the volume is shown as a percentage. The initial
                // volume is 0.0, so the slider starts at 0.
                vol.setValue((int)(speaker.getVolume() * 100));
                vol.addChangeListener(new ChangeListener()
                {
                    public void
                    stateChanged(ChangeEvent ev)
                    {
                        // Dividing by 100 maps the slider back to 0..1. For example, 50 becomes a
                        // volume of 0.5.
                        speaker.setVolume(vol.getValue() / 100.0f);
                    }
                });

                btn.addActionListener(new ActionListener()
                {
                    Thread source = null;
                    public void
                    actionPerformed(ActionEvent aev)
                    {
                        if (speaker.isOpen())
                        {
                            System.err.println("Closing: " + speaker);
                            speaker.close();
                            // Interrupting wakes the thread from its sleep. Its loop then ends
                            // because the speaker is no longer open.
                            if (source != null) source.interrupt();
                            source = null;
                            btn.setSelected(false);
                        }
                        else
                        {
                            btn.setSelected(true);
                            System.err.println("Opening: " + speaker);
                            speaker.open(8000);
                            source = new Thread("SineSource") { public void run() {
                                int pos = 0;
                                // The watermarks are about a fifth of the buffer and the buffer
                                // minus that. For example, a buffer of 4096 gives lowerBound (4096
                                // + 2) / 5 = 819 and upperBound 3277.
                                int lowerBound = (speaker.getBufferSize()  + 2) / 5;
                                int upperBound = speaker.getBufferSize() - lowerBound;
                                boolean generating = true;
                                int ix;
                                double cur;
                                short[] buf = new short[512];
                                // A period of 40 / 2.2 ≈ 18.18 samples gives 440 Hz at the
                                // requested 8000 samples per second. period5 ≈ 12.12 samples gives
                                // 660 Hz.
                                double period = 40.0 / 2.2;
                                double period5 = period / 1.5;
                                System.err.println("Thread starting: " + this);
                                while (speaker.isOpen())
                                {
                                    for (ix = 0; ix < buf.length; ix++)
                                    {
                                        cur = pos++;
                                        // The main tone peaks at about half of Short.MAX_VALUE
                                        // (about 16384) and the second at about a third (about
                                        // 10923). Their sum of about 27307 stays within the range
                                        // of short.
                                        buf[ix] = (short)Math.round(Math.sin(2 * cur * Math.PI / period) *
                                            Short.MAX_VALUE / 2.0);
                                        // mix in a second tone every other 8192-sample block
                                        if (cur % 16384 >= 8192)
                                        {
                                            buf[ix] += (short)Math.round(Math.sin(2 * cur * Math.PI / period5) *
                                                Short.MAX_VALUE / 3.0);
                                        }
                                    }
                                    try
                                    {
                                        speaker.writeAudioData(buf, 0, buf.length);
                                        int pending = speaker.getPendingSamples();
                                        // Once pending passes upperBound, generating stays false.
                                        // From then on, each 512-sample block is followed by a 125
                                        // ms pause whenever more than lowerBound samples are
                                        // pending.
                                        if (pending > upperBound) generating = false;
                                        if (!generating && pending > lowerBound) Thread.sleep(125);
                                    }
                                    catch (Throwable ignored) { }
                                }
                                System.err.println("Thread terminating: " + this);
                            } };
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
