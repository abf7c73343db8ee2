package com.dormelio.groupware.recorder;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Provides the communication protocol implementation for control of session
 * recording.
 *
 */
public class RecorderProtocol
   extends JinxProtocolAdapter
{
   /**
    * Property specifying if recording is enabled.
    */
   public static final String ENABLED_PROPERTY = "recorder.enabled";

   /**
    * Property specifying if recording can be turned off.
    */
   public static final String FORCED_PROPERTY = "recorder.forced";

   /**
    * If enabled, this flag will log debugging info.
    */
   public static final DebugFlag DEBUG = Debug.getDebugFlag("recorder");

   public static final String CHANNEL = "recorder";
   public static final byte PRIORITY = 2;

   // commands
   public static final byte CLEAR_RECORDING = 1;
   /**
    * Sent from address 0 when a clear request fails; RecorderBean only acts on it when the source
    * address is 0, and then shows an error dialog.
    */
   public static final byte CLEAR_ERROR = 2;

   /**
    * Creates a new protocol instance for use by the local client.
    */
   public RecorderProtocol()
   {
      // Defaults to not forced and not enabled, so the chair may start recording and nothing
      // records until then.
      this(false, false);
   }

   /**
    * Creates a new protocol instance for use by the local client.
    * 
    * @param forced <code>true</code> if recording cannot be disabled
    * @param enabled <code>true</code> if recording is immediately enabled
    */
   public RecorderProtocol(boolean forced, boolean enabled)
   {
      // Both properties take their first value from the constructor arguments.
      defineChannel(CHANNEL, PRIORITY);
      defineProperty(ENABLED_PROPERTY, true, enabled ? Boolean.TRUE : Boolean.FALSE);
      defineProperty(FORCED_PROPERTY, true, forced ? Boolean.TRUE : Boolean.FALSE);
   }

}
