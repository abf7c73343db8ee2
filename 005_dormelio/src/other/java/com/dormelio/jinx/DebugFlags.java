package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * DebugFlags contains the debug flags controlling the Jinx debug messages
 *
 ******************************************************************************/
public class DebugFlags
{
    /**
     * Flag to control debugging of Jinx communication performance.
     */
    public static final DebugFlag BANDWIDTH = Debug.getDebugFlag("jinx.bandwidth");
    
    /**
     * Flag to control instance debugging for ByteList objects.
     */
    public static final DebugFlag BYTELIST_INST = Debug.getDebugFlag("jinx.bytelist.instance");
    
    /**
     * Flag to control consistency verification for ByteList objects.
     */
    public static final DebugFlag BYTELIST_CHECK = Debug.getDebugFlag("jinx.bytelist.verify");
    
    /**
     * Flag to control whether caller information is used for message output.
     */
    public static final DebugFlag CALLER = Debug.getDebugFlag("jinx.caller");
    
    /**
     * Flag to control debugging of Jinx channel allocation.
     */
    public static final DebugFlag CHANNELS = Debug.getDebugFlag("jinx.channels");
    
    /**
     * Flag to control debugging of Jinx encryption/decryption.
     */
    public static final DebugFlag CIPHER = Debug.getDebugFlag("jinx.cipher");
    
    /**
     * Flag to control debugging of Jinx client handling.
     */
    public static final DebugFlag CLIENTS = Debug.getDebugFlag("jinx.clients");
    
    /**
     * Flag to control debugging of Jinx connection process.
     */
    public static final DebugFlag CONNECTION = Debug.getDebugFlag("jinx.connection");
    
    /**
     * Flag to control debugging of Jinx disconnection process.
     */
    public static final DebugFlag DISCONNECTION = Debug.getDebugFlag("jinx.disconnection");
    
    /**
     * Flag to control debugging of internal serialization process.
     */
    public static final DebugFlag FRAMES = Debug.getDebugFlag("jinx.frames");
    
    /**
     * Flag to control debugging of hang-up notifications.
     */
    public static final DebugFlag HANGUP = Debug.getDebugFlag("jinx.hangup");
    
    /**
     * Flag to control debugging of initial contact handling.
     */
    public static final DebugFlag HELLO = Debug.getDebugFlag("jinx.hello");
    
    /**
     * Flag to control debugging of lock/object relationships.
     */
    public static final DebugFlag LOCKS = Debug.getDebugFlag("jinx.locks");
    
    /**
     * Flag to control message debugging.
     */
    public static final DebugFlag MESSAGES = Debug.getDebugFlag("jinx.messages");
    
    /**
     * Flag to control debugging of Jinx packet processing.
     */
    public static final DebugFlag PACKETS = Debug.getDebugFlag("jinx.packets");
    
    /**
     * Flag to control debugging of playing back packets and messages.
     */
    public static final DebugFlag PLAYBACK = Debug.getDebugFlag("jinx.playback");
    
    /**
     * Flag to control debugging of property propagation within channels.
     */
    public static final DebugFlag PROPERTIES = Debug.getDebugFlag("jinx.properties");
    
    /**
     * Flag to control debugging of Jinx protocol.
     */
    public static final DebugFlag PROTOCOL = Debug.getDebugFlag("jinx.protocol");
    
    /**
     * Flag to control debugging of Jinx packet scheduling.
     */
    public static final DebugFlag SCHEDULER = Debug.getDebugFlag("jinx.scheduler");
    
    /**
     * Flag to control debugging of Jinx Switchboard functions.
     */
    public static final DebugFlag SWITCHBOARD = Debug.getDebugFlag("jinx.switchboard");
    
    /**
     * Flag to control debugging of SSL.
     */
    public static final DebugFlag SSL = Debug.getDebugFlag("jinx.ssl");
}
