package com.dormelio.groupware.audio.module.macosx;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.module.AudioSupport;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.ProcessUtils;
import com.dormelio.util.WorkerThread;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Mac OS X implementation of an audio control class.
 */
public class MacOSXAudioSupport implements AudioSupport, PropertyChangeListener {
  static {
    // Loading this class is itself the version check: on an older system, class initialization
    // fails and no instance can be made.
    if (!Platform.checkOSVersion(202, "10.2+")) {
      throw new RuntimeException("Unsupported OS version: " + Platform.getInfo());
    }
  }

  private Component parent = null;
  private CoreAudioUnit inUnit = null;
  private CoreAudioUnit outUnit = null;
  private volatile int spkrOpenCount = 0;
  private I18n i18n;

  /** Constructor */
  public MacOSXAudioSupport() {
    i18n = new I18n(this);
    inUnit = new CoreAudioUnit(true, "Microphone");
    outUnit = new CoreAudioUnit(false, "Speaker");
  }

  /**
   * React to changes in a property.
   * 
   * @param ev
   *          the property change event
   */
  public void propertyChange(PropertyChangeEvent ev) {
    if (ev.getSource() == AudioDebug.NATIVE) {
      boolean debug = AudioDebug.NATIVE.show();
      if (inUnit != null) {
        inUnit.setDebugFlag(debug);
      }
      if (outUnit != null) {
        outUnit.setDebugFlag(debug);
      }
    }
  }

  /**
   * Perform any early intialization that might not get done when the module is
   * loaded or constructed.
   */
  public void initialize() {
    boolean debug = AudioDebug.NATIVE.show();
    // Later changes to AudioDebug.NATIVE reach both units through propertyChange; the current
    // value is applied directly below.
    AudioDebug.NATIVE.addPropertyChangeListener(this);

    if (inUnit != null) {
      inUnit.setDebugFlag(debug);
    }
    if (outUnit != null) {
      outUnit.setDebugFlag(debug);
    }

    // Start out with the default input device.
    inUnit.setDevice(null);
  }

  /**
   * Specify the parent component for messages and dialogs.
   * 
   * @param owner
   *          the parent component owning popup messages and dialogs
   */
  public void setOwner(Component owner) {
    this.parent = owner;
  }

  /**
   * Can the audio module support full-duplex audio I/O streams? Returns
   * <code>true</code>.
   * 
   * @return <code>true</code>
   */
  public boolean supportsFullDuplex() {
    return true;
  }

  private synchronized int pendingSpkrSamples() {
    return (outUnit == null) ? 0 : outUnit.getPendingSamples();
  }

  /** Close audio input and output channels. */
  public synchronized void terminate() {
    // The listener is removed first so a debug-flag change cannot reach a unit being disposed; the
    // fields are then nulled so propertyChange and flushSpkr skip them.
    AudioDebug.NATIVE.removePropertyChangeListener(this);

    if (inUnit != null) {
      inUnit.dispose();
    }
    inUnit = null;

    if (outUnit != null) {
      outUnit.dispose();
    }
    outUnit = null;
  }

  /**
   * Open an audio output channel.
   * 
   * @param rate
   *          required sample rate
   * @return the actual sample rate in effect
   */
  public int openSpkr(int rate) {
    spkrOpenCount++;
    return outUnit.open(rate);
  }

  /** Close the audio output channel. */
  public void closeSpkr() {
    // Closes inline only when nothing is queued; otherwise a worker thread does the close, so the
    // caller does not wait behind buffered playback.
    if (outUnit != null && outUnit.getPendingSamples() == 0) {
      outUnit.close();
    } else {
      // A close may block out behind all the queued buffers. Detach the audio
      // channel so that the caller can continue, then close it asynchronously.
      final int openCount = spkrOpenCount;
      Thread waiter = new WorkerThread("Speaker Terminator") {
        @Override
        public void run() {
          // Wait until all pending samples have drained.
          long t0 = System.currentTimeMillis();
          // outUnit is re-read on every pass because terminate() may set it to null while this
          // thread waits.
          while (spkrOpenCount == openCount && pendingSpkrSamples() > 0) {
            try {
              Thread.sleep(250);
            } catch (InterruptedException intx) {
              Debug.message(this, "run(forMacOSXAudioSupport.closeSpkr)", "Interrupted while waiting for channel to quiesce.\n" + Debug.getStackTrace(intx));
              // An interrupt ends the wait early but still falls through to the close below.
              break;
            }

            // Force-close after 15 seconds to prevent program hangs in the
            // event of a bug. We want close() to let already-queued data drain
            // first, though, if at all possible.
            long elapsed = System.currentTimeMillis() - t0;
            // At 250 ms per poll, the 15000 ms cap is reached after about 60 polls.
            if (elapsed > 15000) {
              Debug.message(this, "run(forMacOSXAudioSupport.closeSpkr)", "Audio output channel failed to quiesce, closing anyway.");
              break;
            }
          }

          // Close the speaker if it hasn't vanished or been reopened.
          synchronized (MacOSXAudioSupport.this) {
            if (outUnit != null && spkrOpenCount == openCount) {
              outUnit.close();
            }
          }
        }
      };
      waiter.start();
    }
  }

  /**
   * Get the current speaker volume.
   * 
   * @return volume from 0 to 100, or -1 if unsupported or unknown
   */
  public int getSpkrVolume() {
    int result = 0;
    try {
      // Volume is scaled from 0.0–1.0 to a percentage, e.g. 0.736 rounds to 74; any failure,
      // including a null unit after terminate(), yields -1.
      result = Math.round(outUnit.getVolume() * 100);
    } catch (Throwable t) {
      // Unable to read it.
      result = -1;
    }
    return result;
  }

  /**
   * Set the speaker volume.
   *
   * @param vol volume from 0 to 100
   */
  public void setSpkrVolume(int vol) {
    if (vol >= 0 && vol <= 100) {
      // Values outside 0–100 are rejected, not clamped; 50 becomes 0.5.
      outUnit.setVolume((double)vol / 100.0);
    } else {
      throw new IllegalArgumentException("Invalid speaker volume: " + vol);
    }
  }

  /** Play samples to the speaker. */
  public void writeSpkr(short[] samples, int offset, int count) {
    if (samples == null) {
      throw new IllegalArgumentException("Null sample data");
    } else if (offset < 0 || offset >= samples.length) {
      throw new IllegalArgumentException("Invalid samples offset: " + offset + " / " + (samples.length - 1));
    } else if (count < 0 || offset + count > samples.length) {
      throw new IllegalArgumentException("Invalid samples count: " + count + " / " + (samples.length - offset));
    } else {
      // Wait until the samples drain if we run out of queue space.
      int nWritten = 0;
      long t0 = System.currentTimeMillis();

      do {
        // writeAudioData may accept fewer samples than offered, so each pass resumes at offset +
        // nWritten with only the remainder; for example, 160 requested and 100 accepted leaves 60
        // for the next pass.
        int n = outUnit.writeAudioData(samples, offset + nWritten, count - nWritten);
        if (n < 0) {
          throw new RuntimeException("Invalid return from CoreAudioUnit.writeAudioData: " + n);
        }

        nWritten += n;

        // With count 0 the first pass queues nothing and leaves here at once.
        if (nWritten >= count) {
          // All samples are queued.
          break;
        }

        // If still no room, wait a short time that some play out.
        try {
          // An interrupt stops the wait and returns with only nWritten of the count samples
          // queued; no exception reports the shortfall.
          Thread.sleep(100);
        } catch (InterruptedException intx) {
          break;
        }

        long elapsed = System.currentTimeMillis() - t0;
        // The 2000 ms limit runs from the first write, not from the last progress, so a queue that
        // drains slowly but steadily can still throw here once the whole call passes two seconds.
        if (elapsed > 2000) {
          throw new RuntimeException("Timeout waiting for audio to drain: " + elapsed + " ms");
        }
      } while (true);
    }
  }

  /** Discard any unplayed sound data queued for the speaker. */
  public void flushSpkr() {
    if (outUnit != null) {
      outUnit.flushData();
    }
  }

  /**
   * Open an audio input channel.
   * 
   * @param rate
   *          required sample rate
   * @return the actual sample rate in effect
   */
  public int openMike(int rate) {
    int result = -1;
    if (inUnit.getDevice() == null) {
      // If no device id has ever been set, start with the default device.
      inUnit.setDevice(null);
    }

    result = inUnit.open(rate);
    return result;
  }

  /** Close the audio input channel. */
  public void closeMike() {
    inUnit.close();
  }

  /**
   * Get the microphone boost control percentage. Not supported on Mac OS X.
   * 
   * @return boost from 0 to 100, or -1 if unsupported or failed
   */
  public int getMikeBoost() {
    return -1;
  }

  /**
   * Set the microphone boost control percentage. Not supported on Mac OS X.
   * 
   * @param boost
   *          boost from 0 to 100
   */
  public void setMikeBoost(int boost) {
  }

  /**
   * Get the microphone gain control percentage.
   * 
   * @return gain from 0 to 100, or -1 if unsupported
   */
  public int getMikeGain() {
    int result = 0;
    try {
      result = Math.round(inUnit.getVolume() * 100);
    } catch (Throwable t) {
      result = -1;
    }
    
    return result;
  }

  /**
   * Set the microphone gain control percentage.
   *
   * @param gain the new microphone gain from 0 to 100
   */
  public void setMikeGain(int gain) {
    try {
      // Unlike setSpkrVolume, gain is not range-checked here, and errors from the unit are logged
      // instead of thrown.
      inUnit.setVolume((double)gain / 100.0);
    } catch (Throwable t) {
      Debug.message(this, "setMikeGain", "gain=" + gain + "%: " + t);
    }
  }

  /** Read the requested number of samples. Blocks until data is available. */
  public void readMike(short[] samples, int offset, int count) {
    if (samples == null) {
      throw new IllegalArgumentException("Null sample data");
    } else if (offset < 0 || offset >= samples.length) {
      throw new IllegalArgumentException("Invalid samples offset: " + offset + " / " + (samples.length - 1));
    } else if (count < 0 || offset + count > samples.length) {
      throw new IllegalArgumentException("Invalid samples count: " + count + " / " + (samples.length - offset));
    } else {
      // Wait until we have enough data to satisfy the request.
      long startTime = System.currentTimeMillis();
      // The request is served only when all count samples are buffered; the 2000 ms stall limit
      // runs from the start of this call, and interrupts are swallowed, so only data or the
      // timeout ends the loop.
      while (inUnit.getPendingSamples() < count) {
        long dt = System.currentTimeMillis() - startTime;
        if (dt > 2000) {
          throw new RuntimeException("Audio input has stalled, no new data in " + dt + " milliseconds on " + inUnit.getDevice());
        }
        try {
          Thread.sleep(100);
        } catch (InterruptedException intx) {
          // Ignore exception until timeout occurs.
        }
      }
      inUnit.readAudioData(samples, offset, count);
    }
  }

  /** Discard any unread input data. */
  public void flushMike() {
    // Nothing to do.
  }

  /**
   * Return the input (recording) source that is currently set for the sound
   * card.
   *
   * @return String representing current input recording source
   */
  public String getInputDevice() {
    CoreAudioDevice dev = inUnit.getDevice();
    if (dev == null) {
      return null;
    }
    // The persistent UID is the form setInputDevice looks up through getPersistentInputDevice.
    return dev.getPersistentUID();
  }

  /**
   * Provides a component that allows selection of the input recording source
   * for the sound card.
   *
   * @param okBtn
   *            button used to signal the selection is completed
   *
   * @return component to include in a dialog for input source selection
   */
  public JComponent getInputDeviceSelectionPanel(JButton okBtn) {
    return new AudioInputSelectionPanel(inUnit, okBtn);
  }

  /**
   * Test the audio subsystem's capability of switching devices on the fly.
   *
   * @return true if an input device selection control is supported
   */
  public boolean isInputDeviceSelectionSupported() {
    return true;
  }

  /**
   * Set the device source for audio input. If the named source cannot be
   * found, the default source is used instead.
   * 
   * @param src string identifying the source
   */
  public void setInputDevice(String src) {
    CoreAudioDevice dev = null;
    if (src != null) {
      // An unknown src leaves dev null, so setDevice(null) below selects the default device, as
      // initialize() does.
      dev = CoreAudioDevice.getPersistentInputDevice(src);
      if (dev == null) {
        Debug.message(this, "setSource", "Cannot locate device " + src + ", using default.");
      }
    }
    inUnit.setDevice(dev);
  }

  /**
   * Return the output (playback) source that is currently set for the sound
   * card. For CoreAudio, we don't use an "output device", just playback to
   * the user's selected destinations.
   *
   * @return String representing current output play none, as no device is
   *         available
   */
  public String getOutputDevice() {
    return null;
  }

  /**
   * Provides a component that allows selection of the output play source
   * for the sound card.
   *
   * @param okBtn
   *            button used to signal the selection is completed
   * @return component to include in a dialog for output source selection
   */
  public JComponent getOutputDeviceSelectionPanel(JButton okBtn) {

    String msgText = i18n.getString(StringsProperties.MACOSXAUDIOSUPPORT_OUTPUTSELECTMESSAGE);
    MultilineLabel message = new MultilineLabel(msgText);
    message.setOpaque(true);

    final JButton prefsBtn = new JButton();

    try {
      prefsBtn.setIcon(i18n.getIcon("MacOSXAudioSupport.outputSelectPrefsBtnIcon"));
      prefsBtn.putClientProperty("JButton.buttonType", "icon");
    } catch (Throwable t) {
      // Revert to a text button. Use null to reset the JButton.buttonType
      // property to default.
      prefsBtn.setIcon(null);
      prefsBtn.setText(i18n.getString(StringsProperties.MACOSXAUDIOSUPPORT_OUTPUTSELECTPREFSBTNNAME));
      prefsBtn.putClientProperty("JButton.buttonType", null);
    }
    ActionListener prefsAction = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ev) {
        MacOSXAudioSupport.revealSoundOutputPrefs();
      }
    };
    prefsBtn.addActionListener(prefsAction);

    Box prefsBox = Box.createHorizontalBox();
    prefsBox.add(Box.createHorizontalGlue());
    prefsBox.add(prefsBtn);
    prefsBox.add(Box.createHorizontalGlue());

    Box selector = Box.createVerticalBox();
    selector.add(Box.createVerticalGlue());
    // Gives 6-pixel margins above and below, with 24 pixels between the message and the button
    // row.
    selector.add(Box.createVerticalStrut(6));
    selector.add(message);
    selector.add(Box.createVerticalStrut(24));
    selector.add(Box.createVerticalGlue());
    selector.add(prefsBox);
    selector.add(Box.createVerticalStrut(6));
    selector.add(Box.createVerticalGlue());

    JPanel outer = new JPanel(new BorderLayout());
    // In NORTH the selector keeps its preferred height; extra dialog space goes to the empty
    // center.
    outer.add(selector, BorderLayout.NORTH);
    outer.add(Box.createVerticalGlue(), BorderLayout.CENTER);
    return outer;
  }

  /**
   * Reveal the Sound pane of System Preferences to the Output tab. <p>
   *
   * Runs the AppleScript commands through osascript.
   */
  private static void revealSoundOutputPrefs() {
    String asTell = "tell application \"System Preferences\" to ";

    // Slot 2 is filled below before exec; osascript runs the -e scripts in order, so the pane is
    // chosen before System Preferences is activated.
    final String[] command = {
        "osascript",
        "-e", null, // get filled in below
        "-e", asTell + "activate",
        };

    // The "reveal anchor" hook is only used on 10.4 and later; otherwise just
    // open the Sound pane.
    if (Platform.checkOSVersion(202, "10.4+")) {
      command[2] = asTell + "tell pane id \"com.apple.preference.sound\" to reveal anchor \"output\"";
    } else {
      command[2] = asTell + "set current pane to pane id \"com.apple.preference.sound\"";
    }

    try {
      Process p = Runtime.getRuntime().exec(command);
      ProcessUtils.ignoreProcessOutput(p);
    } catch (Throwable ignored) {
      // A failure to launch osascript is only printed; the button gives no other feedback.
      ignored.printStackTrace();
    }
  }

  /**
   * Test the audio subsystem's capability for switching output devices. On
   * Mac OS X a panel pointing to the system Sound preferences is offered.
   *
   * @return true
   */
  public boolean isOutputDeviceSelectionSupported() {
    return true;
  }

  /**
   * Set the device source for audio output. Because there is no support for
   * choosing an output device in Mac OS X, this string is ignored.
   *
   * @param deviceDesc string identifying the device output. ignored.
   */
  public void setOutputDevice(String deviceDesc) {
  }

}
