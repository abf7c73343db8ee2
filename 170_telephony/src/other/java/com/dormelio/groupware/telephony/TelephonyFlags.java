/*
 * Declares the telephony debug flags as static constants, each created once when the class loads
 * by passing a dotted key beginning "telephony." to Debug.getDebugFlag; other code tests a flag
 * with show(), as TelephonyMessage.loadEvent does.
 */
package com.dormelio.groupware.telephony;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/** Debugging flags for the core telephony classes.
 */

public class
    TelephonyFlags
{
    public static final DebugFlag BRIDGE = Debug.getDebugFlag("telephony.bridge");
    public static final DebugFlag CALL = Debug.getDebugFlag("telephony.call");
    public static final DebugFlag CALL_SERVER_CONNECT = Debug.getDebugFlag("telephony.callServerConnect");
    /**
     * Its key is the CALL_SERVER_CONNECT key with an ".ioError" suffix added.
     */
    public static final DebugFlag CALL_SERVER_IOERR = Debug.getDebugFlag("telephony.callServerConnect.ioError");
    public static final DebugFlag CONFIGURE = Debug.getDebugFlag("telephony.configure");
    public static final DebugFlag CONNECT = Debug.getDebugFlag("telephony.connect");
    /**
     * TelephonyMessage.loadEvent checks this flag after decoding a message; when it shows and
     * unread bytes remain, it logs their count along with the decoded message.
     */
    public static final DebugFlag MESSAGE_DECODE = Debug.getDebugFlag("telephony.messageDecode");
    public static final DebugFlag PROPERTY_CHANGE = Debug.getDebugFlag("telephony.propertyChange");
    public static final DebugFlag REQUEST = Debug.getDebugFlag("telephony.request");
    public static final DebugFlag STATE_CHANGE = Debug.getDebugFlag("telephony.stateChange");
    public static final DebugFlag STATS = Debug.getDebugFlag("telephony.stats");
    public static final DebugFlag TIME = Debug.getDebugFlag("telephony.time");
    public static final DebugFlag UPDATE_UI = Debug.getDebugFlag("telephony.updateUI");


    public static final DebugFlag CLIENT_STATE_TRACE = Debug.getDebugFlag("telephony.clientStateTrace");
    public static final DebugFlag DONT_DISTRIBUTE_CALLS = Debug.getDebugFlag("telephony.dontDistributeCalls");
    public static final DebugFlag CHANNEL_STATE = Debug.getDebugFlag("telephony.channelState");
};
