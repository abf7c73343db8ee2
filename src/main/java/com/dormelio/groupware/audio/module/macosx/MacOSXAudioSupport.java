package com.dormelio.groupware.audio.module.macosx;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.module.AudioSupport;
import com.dormelio.groupware.audio.module.DeviceSelectionPanel;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.ProcessUtils;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.log.LogSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.accessibility.AccessibleContext;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Performs low-level access with Mac OS X CoreAudio, using one
 * CoreAudioUnit for the speaker and one for the mike.
 */
public class MacOSXAudioSupport implements AudioSupport, PropertyChangeListener {
  /**
   * parent is stored for callers only; nothing shown reads it.
   */
  private Component parent = null;
  private CoreAudioUnit inUnit = null;
  private CoreAudioUnit outUnit = null;
  private volatile int spkrOpenCount = 0;
  private I18n i18n = I18n.create(this);

  /** Creates a new MacOSXAudioSupport instance. */
  public MacOSXAudioSupport() {
    // Creating the first CoreAudioUnit loads the native library, so a missing library fails this
    // constructor. Both native units exist from here until terminate.
    inUnit = new CoreAudioUnit(true, "Microphone");
    outUnit = new CoreAudioUnit(false, "Speaker");
  }

  /**
   * Updates the native debug flag of both units when the native audio
   * debug setting changes.
   *
   * @param ev    event to be processed
   */
  public void propertyChange(PropertyChangeEvent ev) {
    // Reacts only to the native-debug source; other property sources are ignored.
    if (ev.getSource() == AudioDebug.NATIVE) {
      boolean debug = AudioDebug.NATIVE.show();

      // Null checks cover events that arrive after terminate cleared the units.
      if (inUnit != null) inUnit.setDebugFlag(debug);
      if (outUnit != null) outUnit.setDebugFlag(debug);
    }
  }

  /** Performs initialization as needed. */
  public void initialize() {
    boolean debug = AudioDebug.NATIVE.show();

    // Removed again in terminate.
    AudioDebug.NATIVE.addPropertyChangeListener(this);

    if (inUnit != null) inUnit.setDebugFlag(debug);
    if (outUnit != null) outUnit.setDebugFlag(debug);

    // Select the default input device.
    inUnit.setDevice(null);
  }

  /**
   * Sets the component that should be used as the owner (parent) of any GUI
   * components used by the audio interface.
   *
   * @param owner     owning component
   */
  public void setOwner(Component owner) {
    parent = owner;
  }

  /**
   * Returns <code>true</code> if this device supports concurrent capture and
   * playback.
   *
   * @return    <code>true</code> if full-duplex operation is supported;
   *            <code>false</code> otherwise
   */
  public boolean supportsFullDuplex() {
    // Capture and playback use separate units, so both can run at once.
    return true;
  }

  private synchronized int pendingSpkrSamples() {
    return (outUnit == null) ? 0 : outUnit.getPendingSamples();
  }

  /** Releases (disposes) the CoreAudioUnits used by this audio support. */
  public synchronized void terminate() {
    // Removed first so a late debug change does not reach units being disposed.
    AudioDebug.NATIVE.removePropertyChangeListener(this);

    if (inUnit != null) {
      inUnit.dispose();
    }
    // Nulled after dispose; methods that check for null then do nothing.
    inUnit = null;

    if (outUnit != null) {
      outUnit.dispose();
    }
    outUnit = null;
  }

  /**
   * Opens and configures the speaker (playback unit) for 16-bit mono
   * samples.
   *
   * @param desiredRate      the desired sample rate for the speaker,
   *                         such as 8000 or 11025
   * @return                 the actual sample rate that will be used
   *
   * @see                    #closeSpkr
   * @see                    #getSpkrVolume
   * @see                    #setSpkrVolume
   * @see                    #writeSpkr
   * @see                    #flushSpkr
   */
  public int openSpkr(int desiredRate) {
    // Returns the native rate, which can differ from desiredRate, or 0 or less when the native
    // open fails without throwing.
    spkrOpenCount++;
    return outUnit.open(desiredRate);
  }

  /**
   * Closes the speaker. If no audio is pending, the speaker is closed
   * immediately; otherwise a worker thread waits for the device to reach
   * the quiesced state before closing it. If that does not occur within
   * 15 seconds, the close is forced anyway.
   *
   * @see           #openSpkr
   */
  public void closeSpkr() {
    //
    // Nothing pending: close right away.
    //
    if (outUnit != null && outUnit.getPendingSamples() == 0) {
      // A closed speaker also reports 0 pending, so closing an already closed speaker ends here;
      // close is idempotent.
      outUnit.close();
      return;
    }

    //
    // There's audio pending, so spin up a thread to let it play out
    // without blocking the caller.
    //
    final int openCount = spkrOpenCount;
    final Thread waiter = new WorkerThread("Speaker Terminator") {
      public void run() {
        long t0 = System.currentTimeMillis(), elapsed;

        // loop while there's still data pending
        while (spkrOpenCount == openCount && pendingSpkrSamples() > 0) {
          // just wait a wee bit
          try {
            Thread.sleep(250);
          }
          catch (InterruptedException intx) {
            LogSupport.message(this, "run(forMacOSXAudioSupport.closeSpkr)", "Interrupted while waiting for channel to quiesce.\n" + Debug.getStackTrace(intx));
            // An interrupt ends the wait early; the speaker is then closed anyway.
            break;
          }

          // check how long we've been trying; bail if too long
          elapsed = System.currentTimeMillis() - t0;

          // Elapsed is measured after the sleep, so the wait can run to about 15.25 s.
          if (elapsed > 15000L) {
            LogSupport.message(this, "run(forMacOSXAudioSupport.closeSpkr)", "Audio output channel failed to quiesce, closing anyway.");
            break;
          }
        }

        // it is now reasonably safe to shut this device down, so do so
        synchronized (MacOSXAudioSupport.this) {
          if (outUnit != null && spkrOpenCount == openCount) {
            // close does nothing if the unit is already closed; a reopened unit is left open.
            outUnit.close();
          }
        }
      }
    };

    waiter.start();
  }

  /**
   * Returns the volume level for the speaker -- that is, the level for audio
   * sent out the speaker of the host computer.
   *
   * @return      the current volume for the speaker, as a percentage of the
   *              maximum volume level; i.e., 0..100, or -1 on error
   * @see         #openSpkr
   * @see         #setSpkrVolume
   * @see         #getMikeGain
   * @see         #getMikeBoost
   */
  public int getSpkrVolume() {
    int result = 0;

    try {
      // 0.0..1.0 becomes 0..100, e.g. 0.5 gives 50. Any failure, including a null outUnit after
      // terminate, yields -1.
      result = Math.round(outUnit.getVolume() * 100);
    }
    catch (Throwable t) {
      result = -1;
    }

    return result;
  }

  /**
   * Sets the volume level for the speaker -- that is, for audio sent out the
   * speaker of the host computer.
   *
   * @param percent      percent of full volume for the speaker volume; i.e.,
   *                     0..100
   *
   * @throws IllegalArgumentException if <code>percent</code> is outside the
   *                     range 0..100
   * @see                #getSpkrVolume
   * @see                #getMikeGain
   * @see                #getMikeBoost
   * @see                #setMikeGain
   * @see                #setMikeBoost
   */
  public void setSpkrVolume(int percent) {
    // Checked here in percent so the message uses the caller's units; 75 becomes 0.75 below.
    if (percent < 0 || percent > 100) {
      throw new IllegalArgumentException(
        "Invalid speaker volume: " + percent
      );
    }

    outUnit.setVolume(percent / 100.0);
  }

  /**
   * Writes audio sample data to the speaker, retrying for up to two seconds
   * until all samples have been accepted.
   *
   * @param samples     array of audio data to write; must not be null
   * @param samplesOff  offset into <code>samples</code> of first sample
   * @param samplesCnt  the number of samples (shorts) to write from the
   *                    local array
   * @see               #openSpkr
   * @see               #closeSpkr
   */
  public void writeSpkr(short[] samples, int samplesOff, int samplesCnt) {
    if (samples == null) {
      throw new IllegalArgumentException(
        "Null sample data"
      );
    }

    // The offset must lie inside the array, so an empty array is rejected even with a count of 0.
    if (samplesOff < 0 || samplesOff >= (samples.length)) {
      throw new IllegalArgumentException(
        "Invalid samples offset: " + samplesOff + " / " + (samples.length - 1)
      );
    }

    if (samplesCnt < 0 || (samplesOff + samplesCnt) > (samples.length)) {
      throw new IllegalArgumentException(
        "Invalid samples count: " + samplesCnt + " / " +
        (samples.length - samplesOff)
      );
    }

    int n;
    int nWritten = 0;

    long t0 = System.currentTimeMillis(), elapsed;

    // Each pass writes only the part not yet accepted. A count of 0 makes one zero-length write
    // and stops.
    do {
      n = outUnit.writeAudioData(
        samples, samplesOff + nWritten, samplesCnt - nWritten
      );

      // A negative result is treated as an error, never as progress.
      if (n < 0) {
        throw new RuntimeException(
          "Invalid return from CoreAudioUnit.writeAudioData: " + n
        );
      }

      nWritten += n;
      if (nWritten >= samplesCnt) {
        break;
      }

      // Pauses 100 ms between partial writes so playback can drain buffer space.
      try {
        Thread.sleep(100);
      }
      catch (InterruptedException intx) {
        // An interrupt ends the call quietly with only nWritten samples accepted.
        break;
      }

      elapsed = System.currentTimeMillis() - t0;

      // Checked after each sleep, so the 2 s budget allows about 20 retries. The exception leaves
      // the samples partly written.
      if (elapsed > 2000L) {
        throw new RuntimeException(
          "Timeout waiting for audio to drain: " + elapsed + " ms"
        );
      }
    }
    while (true);
  }

  /**
   * Discards any pending audio data in the speaker's buffers.
   *
   * @see          #openSpkr
   * @see          #closeSpkr
   * @see          #writeSpkr
   */
  public void flushSpkr() {
    // Null after terminate; then nothing is flushed.
    if (outUnit != null) {
      outUnit.flushData();
    }
  }

  /**
   * Opens the microphone for capture, using the specified desired sample
   * rate.
   *
   * @param desiredRate      the desired sample rate for the microphone
   *                         such as 8000 or 11025
   * @return                 the actual sample rate that will be used
   *
   * @see                    #closeMike
   * @see                    #getMikeGain
   * @see                    #getMikeBoost
   * @see                    #setMikeGain
   * @see                    #setMikeBoost
   * @see                    #readMike
   */
  public int openMike(int desiredRate) {
    int result = -1;

    // No specific device means the system default is re-selected in the native unit before each
    // open. If the mike is already open, setDevice throws "AudioUnit is open" before open is
    // reached.
    if (inUnit.getDevice() == null) {
      inUnit.setDevice(null);
    }

    // 0 or less when the native open fails without throwing.
    result = inUnit.open(desiredRate);

    return result;
  }

  /**
   * Closes the microphone if it is open. If the microphone has not been
   * opened, or has been closed, this method has no effect.
   *
   * @see           #openMike
   */
  public void closeMike() {
    // Idempotent; closing a closed mike does nothing.
    inUnit.close();
  }

  /**
   * Returns the boost level for the microphone. This method always returns -1,
   * as microphone boost is not supported here.
   *
   * @return      always -1
   * @see         #openMike
   * @see         #getMikeGain
   * @see         #setMikeBoost
   */
  public int getMikeBoost() {
    return -1;
  }

  /**
   * Sets the microphone boost level. This operation is a no-op, as
   * microphone boost is not supported here.
   *
   * @param percent      boost percent (ignored)
   * @see                #getMikeBoost
   * @see                #getMikeGain
   * @see                #setMikeGain
   */
  public void setMikeBoost(int percent) {
    // no-op
  }

  /**
   * Returns the gain level for the microphone.
   *
   * @return      percent of full gain for the microphone, i.e., 0..100, or
   *              -1 on error
   * @see         #openMike
   * @see         #getMikeBoost
   * @see         #setMikeGain
   * @see         #setMikeBoost
   */
  public int getMikeGain() {
    int result = 0;

    try {
      // Same scaling and -1 rule as getSpkrVolume.
      result = Math.round(inUnit.getVolume() * 100);
    }
    catch (Throwable t) {
      result = -1;
    }

    return result;
  }

  /**
   * Sets the gain level for the microphone. No exceptions are generated if
   * the device is unable to set the gain to the requested value.
   *
   * @param percent      percent of full gain for the microphone, i.e., 0..100
   * @see                #getMikeGain
   * @see                #getMikeBoost
   * @see                #setMikeBoost
   */
  public void setMikeGain(int percent) {
    try {
      // Out-of-range values such as 150 (1.5) are logged, not thrown, unlike setSpkrVolume.
      inUnit.setVolume(percent / 100.0);
    }
    catch (Throwable t) {
      LogSupport.message(
        this, "setMikeGain", "gain=" + percent + "%: " + t
      );
    }
  }

  /**
   * Reads audio sample data from the open capture device into a
   * caller-supplied buffer, waiting up to two seconds for enough samples
   * to become pending.
   *
   * @param samples     array to receive the audio data; must not be null
   * @param samplesOff  offset into <code>samples</code> of first sample
   * @param samplesCnt  the number of samples (shorts) to read into the
   *                    local array
   * @see               #openMike
   * @see               #closeMike
   * @see               #flushMike
   */
  public void readMike(short[] samples, int samplesOff, int samplesCnt) {
    if (samples == null) {
      throw new IllegalArgumentException(
        "Null sample data"
      );
    }

    // The offset must lie inside the array, so an empty array is always rejected.
    if (samplesOff < 0 || samplesOff >= (samples.length)) {
      throw new IllegalArgumentException(
        "Invalid samples offset: " + samplesOff + " / " + (samples.length - 1)
      );
    }

    if (samplesCnt < 0 || (samplesOff + samplesCnt) > (samples.length)) {
      throw new IllegalArgumentException(
        "Invalid samples count: " + samplesCnt + " / " +
        (samples.length - samplesOff)
      );
    }

    long startTime = System.currentTimeMillis();

    // Waits until the whole count is pending. A count of 0 skips the wait. A closed mike reports 0
    // pending, so it waits out the timeout and then throws.
    while (inUnit.getPendingSamples() < samplesCnt) {
      long dt = System.currentTimeMillis() - startTime;

      // Checked before each sleep, so the wait can reach about 2.1 s.
      if (dt > 2000) {
        throw new RuntimeException(
          "Audio input has stalled, no new data in " + dt +
          " milliseconds on " + inUnit.getDevice()
        );
      }

      try {
        Thread.sleep(100);
      }
      catch (InterruptedException intx) {
        // An interrupt does not stop the wait; only data or the timeout does. The interrupt status
        // is cleared.
        continue;
      }
    }

    // At least samplesCnt samples were pending when last checked, so the read is expected to fill
    // the whole range.
    inUnit.readAudioData(samples, samplesOff, samplesCnt);
  }

  /**
   * Returns the number of audio data samples pending in the capture device.
   *
   * @return      the number of pending input samples
   * @see         #readMike
   */
  public int getLatentInputSamplesCount() {
    return inUnit.getPendingSamples();
  }

  /**
   * Returns the number of samples still pending for playback on the
   * speaker. Note that this value may change as the device continues to play.
   *
   * @return      the number of samples pending for playback
   */
  public int getLatentOutputSamplesCount() {
    return outUnit.getPendingSamples();
  }

  /** Flushes any buffered audio data */
  public void flushMike() {
    // no-op for CoreAudio
  }

  /**
   * Returns the persistent UID of the selected input device, or
   * <code>null</code> if the default device is in use.
   *
   * @return      a string identifying the selected input device, or
   *              <code>null</code> if the default is in use
   */
  public String getInputDevice() {
    // The persistent UID is returned rather than the device ID; setInputDevice accepts the same
    // string.
    CoreAudioDevice dev = inUnit.getDevice();
    return (dev == null) ? null : dev.getPersistentUID();
  }

  /**
   * Returns a list of available input (capture) devices reported by the
   * operating system, identified by their persistent UIDs.
   *
   * @return        all available (legal) devices for capture
   */
  public String[] getInputDeviceList() {
    String list[];
    CoreAudioDevice[] choices;

    choices = CoreAudioDevice.enumerateInputDevices();
    list = new String[choices.length];
    for (int i = 0; i < choices.length; i++) {
      // UIDs serve as handles, and getInputDeviceDisplayName returns them unchanged.
      list[i] = choices[i].getPersistentUID();
    }

    return list;
  }

  /**
   * Returns a string that describes the input device identified by the
   * device name. This implementation returns the name unchanged.
   *
   * @param deviceHnd     name of the device, that is, the device string
   *                       used internally to identify the device; this
   *                       device is one of the items returned from calling
   *                       <code>getInputDeviceList()</code>
   * @return              the given device name
   */
  public String getInputDeviceDisplayName(String deviceHnd) {
    return deviceHnd;
  }

  /**
   * Returns a device selection panel suitable for selecting the input device
   *
   * @return         a DeviceSelectionPanel instance for the input device
   */
  public DeviceSelectionPanel getInputDeviceSelectionPanel(
    final JButton okBtn, final ActionListener selectionAL
  )
  {
    DeviceSelectionPanel panel = new DeviceSelectionPanel(
      okBtn, selectionAL
    ) {
      private AudioInputSelectionPanel inputSelectionPanel;

      // Relies on setup having assigned inputSelectionPanel.
      public void apply() {
        // We let the AudioInputSelectionPanel handle the actual
        // application of the setting.
        inputSelectionPanel.apply();
      }

      public void setup(JButton okBtn, ActionListener selectionAL) {
        inputSelectionPanel = new AudioInputSelectionPanel(
          inUnit, okBtn, selectionAL
        );
        // The panel becomes the inherited selectionPanel.
        selectionPanel = inputSelectionPanel;
      }
    };

    return panel;
  }

  public boolean isInputDeviceSelectionSupported() {
    return true;
  }

  /**
   * Selects a device to be used as the audio source. If the device cannot
   * be located, the default device is used.
   *
   * @param src        the device (selected from list returned by
   *                   <code>getInputDeviceList()</code>) to be used for
   *                   capture, or <code>null</code> to specify the system
   *                   input device
   */
  public void setInputDevice(String src) {
    CoreAudioDevice dev = null;

    if (src != null) {
      dev = CoreAudioDevice.getPersistentInputDevice(src);
      // An unknown UID falls back to the default device with a log message instead of failing.
      if (dev == null) {
        LogSupport.message(
          this, "setSource", "Cannot locate device " + src + ", using default."
        );
      }
    }

    // Throws if the mike is open, because setDevice refuses changes on an open unit.
    inUnit.setDevice(dev);
  }

  /**
   * Returns a string that identifies the connected output device. This
   * implementation always returns <code>null</code>, meaning the default
   * device is in use.
   *
   * @return      always <code>null</code>
   */
  public String getOutputDevice() {
    // Playback always uses the system default; the output panel only points the user to System
    // Preferences.
    return null;
  }

  /**
   * Returns a list of available output (playback) devices. This
   * implementation always returns an empty list.
   *
   * @return      an empty array
   */
  public String[] getOutputDeviceList() {
    String[] empty = new String[0];

    return empty;
  }

  /**
   * Returns a string that describes the output device identified by the
   * device name. This implementation returns the name unchanged.
   *
   * @param deviceHnd     name of the device, that is, the device string
   *                      used internally to identify the device; this
   *                      device is one of the items returned from calling
   *                      <code>getOutputDeviceList()</code>
   * @return              the given device name
   */
  public String getOutputDeviceDisplayName(String deviceHnd) {
    return deviceHnd;
  }

  /**
   * Returns a panel that explains how to select the output device and
   * offers a button to open the system sound preferences.
   *
   * @return         a DeviceSelectionPanel instance for the output device
   */
  public DeviceSelectionPanel getOutputDeviceSelectionPanel(
    JButton okBtn, ActionListener selectionAL)
  {
    DeviceSelectionPanel panel = new DeviceSelectionPanel(
      okBtn, selectionAL
    ) {
      // Output is chosen in System Preferences, so there is nothing to apply here.
      public void apply() { /* no-op */ }

      public void setup(JButton okBtn, ActionListener selectionAL) {

        String msgText;
        msgText = i18n.getString(StringsProperties.MACOSXAUDIOSUPPORT_OUTPUTSELECTMESSAGE);
        final MultilineLabel message = new MultilineLabel(msgText);

        message.setOpaque(true);
        message.setLineWrap(false);

        final JButton prefsBtn = new JButton();
        Icon prefsIcon = null;

        try {
          Image img;

          img = i18n.getImage(StringsProperties.MACOSXAUDIOSUPPORT_OUTPUTSELECTPREFSBTNICON);
          // A missing or placeholder image falls back to a text button.
          if (img != null && !i18n.isDummyImage(img)) {
            prefsIcon = new ImageIcon(img);
          }
        }
        catch (Throwable t) {
          prefsIcon = null;
          LogSupport.exception(
            this, "getOutputDeviceSelectionPanel", t, true, "Loading image resource: " + StringsProperties.MACOSXAUDIOSUPPORT_OUTPUTSELECTPREFSBTNICON
          );
        }

        if (prefsIcon != null) {
          prefsBtn.setIcon(prefsIcon);
          // Mac look-and-feel client property for an icon-only button; the text button clears it
          // to null.
          prefsBtn.putClientProperty("JButton.buttonType", "icon");
        }
        else {
          prefsBtn.setText(
            i18n.getString(
              StringsProperties.MACOSXAUDIOSUPPORT_OUTPUTSELECTPREFSBTNNAME
            )
          );
          prefsBtn.putClientProperty("JButton.buttonType", null);
        }

        // The accessible name is set even when only the icon shows, so assistive tools still get
        // text.
        AccessibleContext ax = prefsBtn.getAccessibleContext();
        ax.setAccessibleName(
          i18n.getString(StringsProperties.MACOSXAUDIOSUPPORT_OUTPUTSELECTPREFSBTNNAME)
        );
        ax.setAccessibleDescription(
          i18n.getString(StringsProperties.MACOSXAUDIOSUPPORT_OUTPUTSELECTPREFSBTNDESC)
        );

        ActionListener prefsAction = new ActionListener() {
          public void actionPerformed(ActionEvent ev) {
            revealSoundOutputPrefs();
          }
        };

        prefsBtn.addActionListener(prefsAction);

        JPanel messagePanel = new JPanel(new GridBagLayout());
        messagePanel.add(
          message,
          new GridBagConstraints(
            0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0
          )
        );
        messagePanel.add(
          prefsBtn,
          new GridBagConstraints(
            0, 1, 3, 3, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE,
            new Insets(4, 0, 4, 0), 0, 0
          )
        );

        JPanel outer = new JPanel(new BorderLayout());
        outer.add(messagePanel, BorderLayout.NORTH);
        outer.add(Box.createVerticalGlue(), BorderLayout.CENTER);

        selectionPanel = outer;
      }
    };

    return panel;
  }

  private static void revealSoundOutputPrefs() {
    final String asTell = "tell application \"System Preferences\" to ";
    // Slot 2 is filled below. osascript runs the -e scripts in order: first the pane is shown,
    // then System Preferences is brought to the front.
    final String[] command = { "osascript", "-e", null, "-e", asTell+"activate" };

    // On 10.4 and later the sound pane can reveal its "output" tab; earlier systems only select
    // the pane.
    if (Platform.checkOSVersion(202, "10.4+")) {
      command[2] = asTell+
        "tell pane id \"com.apple.preference.sound\" "+
        "to reveal anchor \"output\"";
    }
    else {
      command[2] = asTell+
         "set current pane to pane id \"com.apple.preference.sound\"";
    }

    //
    // Launch it and print a stack trace if it fails.
    //
    try {
      // A failure is printed, not thrown, so a button click never raises an exception.
      ProcessUtils.exec(command);
    }
    catch(Throwable ignored) {
      ignored.printStackTrace();
    }
  }

  public boolean isOutputDeviceSelectionSupported() {
    return true;
  }

  /**
   * Selects a device to be used as the audio destination. This
   * implementation does nothing.
   *
   * @param deviceDesc    the device (selected from list returned by
   *                      <code>getOutputDeviceList()</code>) to be used for
   *                      playback, or <code>null</code> to specify the
   *                      system output device
   */
  public void setOutputDevice(String deviceDesc) {
    /* no-op */
  }

}
