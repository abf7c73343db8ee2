package com.dormelio.groupware.audio.module.macosx;

import com.dormelio.platform.Platform;
import com.dormelio.util.log.LogSupport;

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
 * Provides an interface to the CoreAudio capture/playback audio unit.
 *
 * <p>Every CoreAudioUnit has an <i>audio direction</i> (which direction
 * audio data is flowing), either "input" (data is coming in from the user,
 * and will be retrieved by the program), or "output" (data is being provided
 * by the program, and will be sent out to an audio device, typically a
 * speaker)</p>
 */
public class CoreAudioUnit {
  /**
   * Handed to the native code as its label; printed by toString and returned by getDescription,
   * and there is no setter.
   */
  private String info;
  private boolean disposed;
  private boolean devOpen;
  private boolean inputMode;
  private int openRate;
  private float volume;
  private CoreAudioDevice dev;
  /**
   * Native unit handle: 0 until initializeNative returns and again after dispose. Methods that
   * check it throw "not yet created" or return 0 while it is 0.
   */
  private long unit;
  private long cbData; // native callback data handle
  private static final boolean IS_JAGUAR; // true on Mac OS X 10.2

  /** Loads the native library, logs its version and checks the OS version. */
  static {
    // Must run before getVersionNative or any other native method. If it fails, class
    // initialization fails and no CoreAudioUnit can be created.
    System.loadLibrary("vcCoreAudio");

    int vers = getVersionNative();
    // Version is packed as 0x00MmRr: 0x010203 logs "1.2.3". Minor and revision are masked to 8
    // bits each.
    LogSupport.message("Loaded native library vcCoreAudio, " +
      "version: " + (vers >> 16) + "." + ((vers >> 8) & 0xFF) + "." + (vers & 0xFF));
    IS_JAGUAR = Platform.checkOSVersion(202, "10.2*");
  }

  /**
   * Creates a new CoreAudioUnit instance.
   *
   * @param inputMode       whether the audio unit will be set up for input
   *                        (<code>true</code>) or output (<code>false</code>)
   * @param description     a description string
   */
  public CoreAudioUnit(boolean inputMode, String description) {
    // Fields are reset before the native call, so a throwing initializeNative leaves no half-built
    // object in use.
    synchronized (this) {
      this.info = description;
      this.disposed = false;
      this.devOpen = false;
      this.inputMode = inputMode;
      this.openRate = 0;
      this.volume = 0.0f;
      this.dev = null;
      this.unit = 0L;
      this.cbData = 0L;

      // If this returns 0, the unit counts as "not yet created" for every method that checks unit.
      unit = initializeNative(inputMode);
    }
  }

  /**
   * Provides a string representation of this CoreAudioUnit instance, for
   * debugging. Do not attempt to infer meaning from the results.
   *
   * @return     a debug/log-oriented returned string
   */
  public String toString() {
    // Reads fields without taking the lock, so the values may come from different moments. Suited
    // to logs only.
    return super.toString()
      + ",dev={" + dev + "}"
      + ",unit=" + unit
      + ",cbData=" + cbData
      + ",vol=" + volume
      + ",open=" + devOpen + (devOpen ? "@" + openRate : "")
      + ",info='" + info + "'";
  }

  /**
   * Completely disposes the native unit referenced by this object. This
   * method should be called when this object is no longer needed.
   */
  public void dispose() {
    synchronized (this) {
      // dispose is idempotent; later calls return at once.
      if (disposed) {
        return;
      }

      // Set before the native work, so later calls return here even if close or disposeNative
      // throws.
      disposed = true;

      if (devOpen) {
        // An open unit is closed before its native unit is released.
        close();
      }

      disposeNative(unit, cbData);

      // Zeroing the handles makes checked methods treat the object as never created.
      unit = 0L;
      cbData = 0L;
    }
  }

  /**
   * Sets the debugging flag for the native unit.
   *
   * @param flag    <code>true</code> to enable debugging, <code>false</code>
   *                to disable debugging
   */
  public void setDebugFlag(boolean flag) {
    synchronized (this) {
      // Not gated on unit or devOpen; cbData is passed as it stands.
      setDebugNative(cbData, flag);
    }
  }

  /**
   * Returns the description of this object. There is currently no provision for
   * changing the description once set.
   *
   * @return    this object's description string
   */
  public String getDescription() {
    return info;
  }

  /**
   * Returns <code>true</code> if this object represents an input audio unit.
   * If <code>false</code> is returned, this object represents an audio unit
   * for playback.
   *
   * @return    <code>true</code> if this is an input (capture) audio unit
   */
  public boolean isInputMode() {
    return inputMode;
  }

  /**
   * Determines if this audio unit is open.
   *
   * @return    <code>true</code> if the unit is open, <code>false</code>
   *            otherwise.
   */
  public boolean isOpen() {
    return devOpen;
  }

  /**
   * Reports the actual sample rate used by the audio unit. Note: This is only
   * valid while the audio unit is open.
   *
   * @return    current sample rate, in Hz; 0 if the device is not open
   */
  public int getSampleRate() {
    return openRate;
  }

  /**
   * Gets the current volume level of the unit. For input units, this is the
   * gain of data coming into the unit; for output units this is the volume of
   * data being sent from the unit.
   *
   * <p>The value is the one reported back by the native unit when the volume
   * was last set, so it may differ from the value passed to
   * <code>setVolume()</code>.</p>
   *
   * @return    current volume as reported by the native audio unit
   */
  public float getVolume() {
    return volume;
  }

  /**
   * Sets the volume for the audio unit. For input units, this sets the gain of
   * whatever data comes into the audio unit. For output units, this sets the
   * loudness of the data as sent to the speaker(s).
   *
   * @param val      volume level on a scale of 0.0 .. 1.0
   *
   * @throws IllegalArgumentException if the volume is outside the range 0.0 .. 1.0
   */
  public void setVolume(double val) {
    int id = 0;

    synchronized (this) {
      // ID 0 is sent when no specific device is set.
      if (dev != null) id = dev.getDeviceID();

      // Both bounds are inclusive, so 0.0 and 1.0 are accepted.
      if (val < 0.0 || val > 1.0)
        throw new IllegalArgumentException("Audio device volume outside range 0.0 .. 1.0: " + val);

      // Stores what the native side reports, not val, so getVolume can differ from the request.
      // This does not require the unit to be open.
      volume = setVolumeNative(unit, id, inputMode, cbData, (float)val);
    }
  }

  /**
   * Gets the device currently installed in the native AudioUnit. If a
   * specific device was selected, that device is returned; if no specific
   * device is selected, returns <code>null</code>.
   *
   * @return    the current audio device, or <code>null</code> for the default
   *            device
   * @see       #setDevice
   */
  public CoreAudioDevice getDevice() {
    return dev;
  }

  /**
   * Gets the name of the device currently installed in the native AudioUnit.
   * This method will always return a non-null value, but may return either
   * the reported name of a specific audio device, or <code>&lt;default&gt;
   * </code> if no specific device has been set.
   *
   * @return    a string describing the device to which the native audio unit
   *            is connected
   * @see       #getDevice
   */
  public String getDeviceInfo() {
    final CoreAudioDevice d = dev;

    return (d != null) ? d.toString() : "<default>";
  }

  /**
   * Sets the device for the native audio unit. If the audio unit is operating
   * in output (playback) mode, this method will throw an exception.
   *
   * @param d      device to install in the native audio unit
   * @see          #getDevice
   */
  public void setDevice(CoreAudioDevice d) {
    synchronized (this) {
      // Checks run in this order, and the first one that fails decides the message.
      if (unit == 0L) {
        throw new RuntimeException("AudioUnit not yet created: " + this);
      }
      else if (devOpen) {
        throw new RuntimeException("AudioUnit is open: " + this);
      }
      else if (!inputMode) {
        // Only input units take a device; output units always use the default. The device cannot
        // change while the unit is open, so close it first.
        throw new RuntimeException("AudioUnit configured for output: " + this);
      }
      // dev already holds d if setDeviceNative throws.
      dev = d;

      int devID = 0;
      // null selects ID 0, the same rule setVolume uses.
      if (dev != null) devID = dev.getDeviceID();

      setDeviceNative(unit, devID, inputMode);
    }
  }

  /**
   * Opens the underlying audio unit to the selected or default device and
   * using the desired sample rate. If a sample rate error occurs, this method
   * may throw an exception.
   *
   * @param sampleRate     desired sample rate
   * @return               actual sample rate in use as reported by the audio
   *                       unit; this may differ from the rate requested
   */
  public int open(int sampleRate) {
    int id = 0;

    synchronized (this) {
      if (unit == 0L) {
        throw new RuntimeException("AudioUnit not yet created: " + this);
      }
      else if (devOpen) {
        throw new RuntimeException("AudioUnit is already open: " + this);
      }

      if (dev != null) {
        // Verify device exists and is valid. If device is bad, try to find
        // operational device by persistent name before getting anxious.
        if (!dev.isCurrentlyValid(inputMode)) {
          final String uid = dev.getPersistentUID();
          // dev is non-null only on input units, because setDevice rejects output units, so
          // searching input devices by UID matches. The returned object may carry a different
          // device ID.
          final CoreAudioDevice d2 = CoreAudioDevice.getPersistentInputDevice(uid);
          if (d2 != null && d2.isCurrentlyValid(inputMode)) {
            // The replacement is kept, so later opens and getDevice see the renewed device.
            dev = d2;
            id = dev.getDeviceID();
            setDeviceNative(unit, id, inputMode);
          }
          else {
            // devOpen is still false here, so the unit stays closed and open can be retried.
            throw new RuntimeException("Audio device not found: " + dev);
          }
        }
        else {
          id = dev.getDeviceID();
        }
      }
      // Marked open before the native call. The finally block clears the flag if openNative throws
      // or returns 0 or less, so a failed open never leaves the unit marked open.
      devOpen = true;

      boolean openedOK = false;

      try {
        // Always 16-bit mono. The stored volume is applied, so a unit never given a volume opens
        // at 0.0.
        openRate = openNative(unit, id, inputMode, cbData,
          sampleRate, 16, 1, volume);

        openedOK = openRate > 0;
      }
      finally {
        if (!openedOK) devOpen = false;
      }
    }

    // A failed open that does not throw returns the native result (0 or less) instead of raising
    // an exception.
    return openRate;
  }

  /**
   * Closes the AudioUnit. In input mode there may be audio buffered and
   * available; in playback mode there may be data still queued for playback.
   * Further attempts to read or write audio data will result in an exception
   * until the unit is opened again.
   */
  public void close() {
    synchronized (this) {
      // close is idempotent, so dispose and repeated callers can call it freely.
      if (!devOpen) {
        return;
      }

      // Cleared before closeNative, so the unit counts as closed even if the native close throws.
      devOpen = false;
      closeNative(unit, inputMode, cbData);
      openRate = 0;
    }
  }

  /**
   * Returns the number of samples currently available, as reported by the
   * native audio unit.
   *
   * @return    the number of samples currently available; 0 if the device
   *            has not been created or opened
   * @see       #getPendingSamples
   */
  public int getAvailableSamples() {
    synchronized (this) {
      if (unit == 0L) {
        // Returns 0 instead of throwing, so polling callers treat a missing unit as empty.
        return 0;
      }
      else if (!devOpen) {
        return 0;
      }

      return getAvailableNative(cbData);
    }
  }

  /**
   * Returns the buffer size of the audio unit, in samples, as reported by
   * the native unit.
   *
   * @return    the buffer size of the audio unit in samples
   */
  public int getBufferSize() {
    synchronized (this) {
      if (unit == 0L) {
        // Unlike the counters, buffer size throws when the unit is missing or closed.
        throw new RuntimeException("AudioUnit not yet created: " + this);
      }
      else if (!devOpen) {
        throw new RuntimeException("AudioUnit not open: " + this);
      }

      return getBufferSizeNative(cbData);
    }
  }

  /**
   * Returns the number of samples currently pending in the native audio
   * unit. For input units these are captured samples waiting to be read;
   * for output units these are samples still waiting to be played, so a
   * value of 0 means the unit can be closed without cutting off audio.
   *
   * @return    the number of pending samples; 0 if the device has not been
   *            created or opened
   */
  public int getPendingSamples() {
    synchronized (this) {
      if (unit == 0L) {
        return 0;
      }
      else if (!devOpen) {
        return 0;
      }

      return getPendingNative(cbData);
    }
  }

  /**
   * Reads audio samples from the native audio unit into a local array.
   *
   * @param samples    array to receive the audio data
   * @param samplesOff offset into local array of first sample
   * @param samplesCnt the number of samples (shorts) to read into the local array
   * @return           number of samples read from the native device
   */
  public int readAudioData(short[] samples, int samplesOff, int samplesCnt) {
    synchronized (this) {
      if (unit == 0L) {
        throw new RuntimeException("AudioUnit not yet created: " + this);
      }
      else if (!devOpen) {
        throw new RuntimeException("AudioUnit not open: " + this);
      }
      else if (!inputMode) {
        throw new RuntimeException("AudioUnit configured for output: " + this);
      }

      // Offset and count are passed on unchecked; MacOSXAudioSupport validates them before
      // calling.
      return readNative(cbData, samples, samplesOff, samplesCnt);
    }
  }

  /**
   * Writes samples to the native audio unit.
   *
   * @param samples     array of audio data to write
   * @param samplesOff  offset into <code>samples</code> of first sample
   * @param samplesCnt  the number of samples (shorts) to write from the local array
   * @return            number of samples written to the native device
   */
  public int writeAudioData(short[] samples, int samplesOff, int samplesCnt) {
    synchronized (this) {
      if (unit == 0L) {
        throw new RuntimeException("AudioUnit not yet created: " + this);
      }
      else if (!devOpen) {
        throw new RuntimeException("AudioUnit not open: " + this);
      }
      else if (inputMode) {
        throw new RuntimeException("AudioUnit configured for input: " + this);
      }

      // Offset and count are passed on unchecked. writeSpkr loops until the whole count has been
      // taken.
      return writeNative(cbData, samples, samplesOff, samplesCnt);
    }
  }

  /**
   * Flush any buffered audio data held in the native stream source.
   */
  public void flushData() {
    synchronized (this) {
      // Flushing a missing or closed unit is silently a no-op.
      if (unit == 0L) {
        return;
      }
      else if (!devOpen) {
        return;
      }

      flushDataNative(cbData);
    }
  }

  /**
   * Returns the native audio library's version, for logging and debugging
   * purposes.
   *
   * @return    the version in the format 0x00MmRr, where M denotes major version,
   *            m denotes minor version, and r denotes the revision level
   */
  private static native int getVersionNative();

  /**
   * Creates a new CoreAudio AudioUnit instance in native space, returning
   * its ID value.
   *
   * @param inputMode    <code>true</code> if the unit is to be opened for
   *                      input, or <code>false</code> for playback (output)
   * @return             the newly-created native unit's ID
   */
  private native long initializeNative(boolean inputMode);

  /**
   * Releases (disposes) the native AudioUnit created by initializeNative().
   *
   * @param unit         the native unit ID to be disposed
   * @param cbData       the native callback data handle
   */
  private native void disposeNative(long unit, long cbData);

  /**
   * Sets the CoreAudio device to be used for accessing audio data.
   *
   * @param unit         the native unit ID
   * @param id           ID of the device to be selected
   * @param inputMode    <code>true</code> if the unit is to be opened for
   *                      input, or <code>false</code> for playback (output)
   */
  private native void setDeviceNative(long unit, int id, boolean inputMode);

  /**
   * Sets the volume level (gain) of the native stream source.
   *
   * @param unit         the native unit ID
   * @param id           CoreAudioDeviceID to select
   * @param inputMode    <code>true</code> if the unit is to be opened for
   *                      input, or <code>false</code> for playback (output)
   * @param cbData       native callback data handle
   * @param vol          desired volume level
   * @return             the actual volume level, as returned by the stream source
   */
  private native float setVolumeNative(long unit, int id, boolean inputMode,
    long cbData, float vol);

  /**
   * Sets the debug flag for this native access structure.
   *
   * @param cbData       native callback data handle
   * @param flag         flag to set
   */
  private native void setDebugNative(long cbData, boolean flag);

  /**
   * Opens the native unit.
   *
   * @param unit         the native unit ID
   * @param id           ID of the native device to open
   * @param inputMode    <code>true</code> if the unit is to be opened for
   *                      input, or <code>false</code> for playback (output)
   * @param cbData       native callback data handle
   * @param smpRate      desired sample rate
   * @param smpSize      sample size in bits
   * @param channels     channel count
   * @param vol          desired volume level
   * @return             the actual sample rate in use, 0 or less on failure
   */
  private native int openNative(long unit, int id, boolean inputMode, long cbData,
    int smpRate, int smpSize, int channels, float vol);

  /**
   * Closes an open unit.
   *
   * @param unit         the native unit ID
   * @param inMode       <code>true</code> if the current unit is an input
   *                     device
   * @param cbData       native callback data handle
   */
  private native void closeNative(long unit, boolean inMode, long cbData);

  /**
   * Returns the number of samples currently pending in the native unit.
   *
   * @param cbData       native callback data handle
   * @return             number of samples currently pending
   */
  private native int getPendingNative(long cbData);

  /**
   * Returns the number of samples currently available in the native unit.
   *
   * @param cbData       native callback data handle
   * @return             number of samples currently available
   */
  private native int getAvailableNative(long cbData);

  /**
   * Returns the size of the unit's audio buffer in samples.
   *
   * @param cbData       native callback data handle
   * @return             the size of the buffer in samples
   */
  private native int getBufferSizeNative(long cbData);

  /**
   * Discards any audio data buffered in the native stream source.
   *
   * @param cbData       native callback data handle
   */
  private native void flushDataNative(long cbData);

  /**
   * Provides samples to the native stream source device for playback.
   *
   * @param cbData       native callback data handle
   * @param samples      array of samples to read from
   * @param samplesOff   offset into <code>samples</code> of first sample to read
   * @param samplesCnt   number of samples to read from <code>samples</code>
   * @return             number of samples actually read from the array
   */
  private native int writeNative(long cbData, short[] samples,
    int samplesOff, int samplesCnt);

  /**
   * Retrieves captured samples from the native stream source device.
   *
   * @param cbData       native callback data handle
   * @param samples      array to fill with samples
   * @param samplesOff   offset into <code>samples</code> of the first sample to
   *                     be written
   * @param samplesCnt   number of samples to write to <code>samples</code>
   * @return             number of samples actually written to the array
   */
  private native int readNative(long cbData, short[] samples,
    int samplesOff, int samplesCnt);

  /**
   * Tester. Opens a window that plays a test tone on the speaker.
   *
   * @param args    commandline arguments (ignored)
   */
  public static void main(String[] args) {
    // The window is built on the event dispatch thread. Tone generation runs on its own thread,
    // started below.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        final CoreAudioUnit speaker = new CoreAudioUnit(false, "Speaker");

        final JFrame frm = new JFrame("Audio Unit Test");
        final JSlider vol = new JSlider();
        final JToggleButton btn = new JToggleButton("Tone");

        // A new unit's volume is 0.0, so the slider starts at 0.
        vol.setValue((int)(speaker.getVolume() * 100));
        vol.addChangeListener(new ChangeListener() {
          public void stateChanged(ChangeEvent ev) {
            // JSlider defaults to 0..100, so dividing by 100 stays inside setVolume's 0.0..1.0
            // range.
            speaker.setVolume(vol.getValue() / 100.0f);
          }
        });

        btn.addActionListener(new ActionListener() {
          private Thread source = null;

          public void actionPerformed(ActionEvent aev) {
            if (speaker.isOpen()) {
              System.err.println("Closing: " + speaker);
              speaker.close();
              // Interrupting wakes the generator from its sleep so it notices the closed unit
              // sooner.
              if (source != null) source.interrupt();
              source = null;
              // Keeps the toggle in step with the unit's actual state rather than the click.
              btn.setSelected(false);
            }
            else {
              btn.setSelected(true);

              System.err.println("Opening: " + speaker);
              // The tone maths below assumes 8000 samples per second.
              speaker.open(8000);

              source = new Thread("SineSource") {
                public void run() {
                  int pos = 0;
                  // About a fifth and four fifths of the buffer: a 4096-sample buffer gives 819
                  // and 3277.
                  final int lowerBound = (speaker.getBufferSize() + 2) / 5;
                  final int upperBound = speaker.getBufferSize() - lowerBound;
                  boolean generating = true;
                  double cur;
                  final short[] buf = new short[512];
                  // 8000 / 440 ≈ 18.18 samples per cycle, a 440 Hz tone. Dividing by 1.5 gives ≈
                  // 12.12 samples, a 660 Hz tone.
                  final double period = 8000 / 440.0;
                  final double period5 = period / 1.5;

                  System.err.println("Thread starting: " + this);
                  // Ends once close clears devOpen.
                  while (speaker.isOpen()) {
                    for (int ix = 0; ix < buf.length; ix ++) {
                      cur = pos++;
                      // Peak amplitude is about half of Short.MAX_VALUE, roughly 16384.
                      buf[ix] = (short)Math.round(Math.sin(2.0 * cur * Math.PI / period) * Short.MAX_VALUE / 2);

                      // In the upper half of every 16384 samples (8192 samples, about 1.02 s at
                      // 8000 Hz) the 660 Hz tone is added. The peak 16384 + 10923 = 27307 stays
                      // below 32767, so the short sum does not wrap.
                      if ((cur % 16384.0) >= 8192.0) {
                        buf[ix] += (short)Math.round(Math.sin(2.0 * cur * Math.PI / period5) * Short.MAX_VALUE / 3);
                      }
                    }

                    // Write failures after close and interrupts during sleep are swallowed; the
                    // loop then rechecks isOpen.
                    try {
                      speaker.writeAudioData(buf, 0, buf.length);

                      int pending = speaker.getPendingSamples();
                      if (pending > upperBound) {
                        generating = false;
                      }
                      // Once pending has passed upperBound, each pass sleeps while more than
                      // lowerBound samples remain, keeping the writer ahead without overfilling
                      // the buffer.
                      if (!generating && pending > lowerBound) {
                        // 125 ms is 1000 samples at 8000 Hz.
                        Thread.sleep(125); // an eighth of a second
                      }
                    }
                    catch (Throwable t) {
                    }
                  }
                  System.err.println("Thread terminating: " + this);
                }
              };

              source.start();
            }
          }
        });

        //
        // Executed on EDT and must not block.
        //
        final JPanel btnPane = new JPanel(new FlowLayout());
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
