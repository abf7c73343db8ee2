package com.dormelio.groupware.telephony;

import com.dormelio.util.DebugFlag;

/**
 * Constant declarations for telephony debug flags.
 */
public class TelephonyFlags {
	/** Output Bridge State messages when true */
	public static final DebugFlag BRIDGE = DebugFlag.get("telephony.bridge");
	
	/** Output Call Handling messages when true */
	public static final DebugFlag CALL = DebugFlag.get("telephony.call");
	
	/** Output Call Server connection messages when true */
	public static final DebugFlag CALL_SERVER_CONNECT = DebugFlag.get("telephony.callServerConnect");
	
	/** Output stack trace for Call Server IO Errors when true */
	public static final DebugFlag CALL_SERVER_IOERR = DebugFlag.get("telephony.callServerConnect.ioError");
	
	/** Output configuration messages when true */
	public static final DebugFlag CONFIGURE = DebugFlag.get("telephony.configure");
	
	/** Output bridge connect/disconnect messages when true */
	public static final DebugFlag CONNECT = DebugFlag.get("telephony.connect");
	
	/** Output Deferred Action handling messages when true */
	public static final DebugFlag DEFERRED_ACTIONS = DebugFlag
			.get("telephony.deferredActions");
	
	/** Output Message Decoding messages when true */
	public static final DebugFlag MESSAGE_DECODE = DebugFlag.get("telephony.messageDecode");
	
	/** Output Property Change handling messages when true */
	public static final DebugFlag PROPERTY_CHANGE = DebugFlag.get("telephony.propertyChange");
	
	/** Output Request Handling messages when true */
	public static final DebugFlag REQUEST = DebugFlag.get("telephony.request");
	
	/** Output Parameter State Change messages when true */
	public static final DebugFlag STATE_CHANGE = DebugFlag.get("telephony.stateChange");
	
	/** Output network statistics when true */
	public static final DebugFlag STATS = DebugFlag.get("telephony.stats");
	
	/** Output time limit handling messages when true */
	public static final DebugFlag TIME = DebugFlag.get("telephony.time");
	
	/** Output telephony-related User Interface updates when true */
	public static final DebugFlag UPDATE_UI = DebugFlag.get("telephony.updateUI");
	
	/** Output client state trace messages when true */
	public static final DebugFlag CLIENT_STATE_TRACE = DebugFlag
			.get("telephony.clientStateTrace");
	
	/**
	 * Disable distribution of complete call information when true
	 */
	public static final DebugFlag DONT_DISTRIBUTE_CALLS = DebugFlag
			.get("telephony.dontDistributeCalls");
	
	/** Output call channel state messages when true */
	public static final DebugFlag CHANNEL_STATE = DebugFlag.get("telephony.channelState");
}
