/*
 * Declares the telephony debug flags as shared constants, each obtained once at class
 * initialization by passing a dotted name under "telephony." to DebugFlag.get. Code elsewhere
 * tests a flag to decide whether to log, as TelephonyMessage.loadEvent does with
 * MESSAGE_DECODE.show() before warning about extra bytes in a message.
 */
package com.dormelio.groupware.telephony;

import com.dormelio.util.DebugFlag;

/**
 * Telephony-related debug flags
 */
public class TelephonyFlags
{
    public static final DebugFlag BETA = DebugFlag.get("telephony.beta");

    public static final DebugFlag BRIDGE = DebugFlag.get("telephony.bridge");

    public final static DebugFlag CALL = DebugFlag.get("telephony.call");

    public final static DebugFlag CALL_SERVER_CONNECT = DebugFlag.get("telephony.callServerConnect");
    
    /**
     * Its name is the callServerConnect flag's name with a further ".ioError" segment appended.
     */
    public final static DebugFlag CALL_SERVER_IOERR = DebugFlag.get("telephony.callServerConnect.ioError");
    
    public final static DebugFlag CONFIGURE = DebugFlag.get("telephony.configure");

    public final static DebugFlag CONNECT = DebugFlag.get("telephony.connect");
    
    public final static DebugFlag DEFERRED_ACTIONS = DebugFlag.get("telephony.deferredActions");

    public final static DebugFlag MESSAGE_DECODE = DebugFlag.get("telephony.messageDecode");
    
    public final static DebugFlag PROPERTY_CHANGE = DebugFlag.get("telephony.propertyChange");

    public final static DebugFlag REQUEST = DebugFlag.get("telephony.request");
    
    public final static DebugFlag STATE_CHANGE = DebugFlag.get("telephony.stateChange");    

    public final static DebugFlag STATS = DebugFlag.get("telephony.stats");

    public final static DebugFlag TIME = DebugFlag.get("telephony.time");

    public final static DebugFlag UPDATE_UI = DebugFlag.get("telephony.updateUI");

    public final static DebugFlag CLIENT_STATE_TRACE = DebugFlag.get("telephony.clientStateTrace");

    public final static DebugFlag DONT_DISTRIBUTE_CALLS = DebugFlag.get("telephony.dontDistributeCalls");
    
    public final static DebugFlag CHANNEL_STATE = DebugFlag.get("telephony.channelState");
}
