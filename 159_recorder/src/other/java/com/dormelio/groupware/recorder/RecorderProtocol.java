package com.dormelio.groupware.recorder;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

import java.io.DataInputStream;

/**
 * The Recorder extension to the Jinx protocol.
 *
 */
public class RecorderProtocol
    extends JinxProtocolAdapter
{
  // Property names and debug flags
  public static final String ENABLED_PROPERTY = "recorder.enabled";
  public static final String FORCED_PROPERTY = "recorder.forced";
  public static final DebugFlag DEBUG = Debug.getDebugFlag("recorder");
  public static final DebugFlag INDEX = Debug.getDebugFlag("recorder.index");
  public static final DebugFlag VCR_FILE = Debug.getDebugFlag("recorder.vcrfile");
  public static final DebugFlag WATCHDOG = Debug.getDebugFlag("recorder.watchdog");
  public static final DebugFlag WATCHDOG_STATUS = Debug.getDebugFlag("recorder.watchdogStatus");

  // Channels used in this protocol
  public static final String CHANNEL = "recorder";

  // Priorities for channels
  public static final byte PRIORITY = 2;

  // Command codes
  public static final byte CLEAR_RECORDING = 1;
  public static final byte CLEAR_ERROR = 2;
  public static final byte ADD_INDEX = 3;

  /**
   * Creates the Recorder protocol with default properties
   */
  public RecorderProtocol()
  {
    // Defaults advertise the recorder as neither enabled nor forced.
    this(false, false);
  }

  /**
   * Creates the Recorder protocol with the given capability properties
   *
   * @param force   should recorder be forced to record
   * @param enabled should recorder be enabled
   */
  public RecorderProtocol(boolean force, boolean enabled)
  {
    defineChannel(CHANNEL, PRIORITY);

    // Both capability properties carry Boolean values taken straight from the constructor flags.
    defineProperty(ENABLED_PROPERTY, (byte) 1,
        enabled ? Boolean.TRUE : Boolean.FALSE);
    defineProperty(FORCED_PROPERTY, (byte) 1,
        force ? Boolean.TRUE : Boolean.FALSE);
  }

  /**
   * Generates a human-readable representation of the given Recorder command
   *
   * @param cmd the recorder command code
   * @return a decoded and formatted description of cmd
   */
  public String commandToString(byte cmd)
  {
    // Only codes 1 to 3 are named here; any other code falls through to the adapter's formatting.
    switch (cmd)
    {
      case CLEAR_RECORDING:
        // The numeric code is kept after the name, so CLEAR_RECORDING prints as
        // "ClearRecording#1".
        return "ClearRecording#" + cmd;
      case CLEAR_ERROR:
        return "ClearError#" + cmd;
      case ADD_INDEX:
        return "AddIndex#" + cmd;
      default:
        return super.commandToString(cmd);
    }
  }

  /**
   * Generates a human-readable representation of the given Recorder command and
   * arguments
   *
   * @param cmd  the command code
   * @param data the command arguments
   * @return a decoded and formatted description of the given command and
   * parameters
   */
  public String messageToString(byte cmd, DataInputStream data)
  {
    // Only ADD_INDEX is decoded here: its single argument is read as one UTF string.
    if (cmd == ADD_INDEX)
    {
      String text = null;
      try
      {
        text = data.readUTF();
      }
      catch (Throwable t)
      {
        text = "N/A (" + t + ")";
      }
      return "cmd=" + commandToString(cmd) + ", text=" + text;
    }

    return super.messageToString(cmd, data);
  }
}
