/*
 * Records in the session recording index when bridge audio mode starts or stops among the
 * channel's clients. The first join registers this responder for changes to each client's audio
 * mode property, scans the visible clients for one in bridge mode and, if the result differs from
 * inCall, writes the matching entry. After that, propertyChange reports each change into or out of
 * bridge mode, and leave unregisters the listener. The listening and inCall flags carry state
 * between these calls.
 */
package com.dormelio.groupware.telephony;

import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.DefaultProtocolResponder;
import com.dormelio.jinx.VCRFile;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

/**
 * Responder for the telephony channel.
 */
public class TelephonyResponder extends DefaultProtocolResponder implements
		PropertyChangeListener {
	private I18n i18n = I18n.create(this);
	/**
	 * Keeps repeated joins from registering the listener twice; leave clears it so a later join
	 * registers again.
	 */
	private boolean listening = false;
	/**
	 * Holds the last state passed to noteCall, so join can skip writing an entry that matches it.
	 */
	private boolean inCall = false;
	private I18nMessage mod = i18n.getMessage(StringsProperties.TELEPHONYRESPONDER_INDEXICON);
	private I18nMessage typeJoin = i18n
			.getMessage(StringsProperties.TELEPHONYRESPONDER_INDEXTYPEJOIN);
	private I18nMessage typeLeave = i18n
			.getMessage(StringsProperties.TELEPHONYRESPONDER_INDEXTYPELEAVE);
	
	
	/**
	 * Construct a responder for the telephony channel.
	 */
	TelephonyResponder() {
		super(new TelephonyProtocol());
	}
	
	
	/**
	 * Start listening for client audio mode changes on the first join.
	 * 
	 * @see com.dormelio.jinx.DefaultProtocolResponder#join(com.dormelio.jinx.Connection,
	 *      java.lang.String)
	 */
	public void join(Connection connection, String channel) {
		super.join(connection, channel);
		
		if (!listening) {
			
			ClientList clients = getClientList();
			clients.addClientPropertyChangeListener(TelephonyProtocol.AUDIO_MODE_PROPERTY,
					this);
			
			boolean haveBridge = false;
			
			// Stops at the first client found in bridge mode; a client without the property counts
			// as VoIP.
			for (Iterator i = clients.visibleIterator(); !haveBridge && i.hasNext();) {
				ClientInfo ci = (ClientInfo)i.next();
				int mode = ci.getProperty(TelephonyProtocol.AUDIO_MODE_PROPERTY,
						TelephonyProtocol.AUDIO_MODE_VOIP);
				haveBridge = (mode == TelephonyProtocol.AUDIO_MODE_BRIDGE);
			}
			
			if (inCall != haveBridge) {
				noteCall(haveBridge);
			}
			
			listening = true;
		}
	}
	
	
	/**
	 * Stop listening for client audio mode changes if we were listening.
	 * 
	 * @see com.dormelio.jinx.DefaultProtocolResponder#leave(java.lang.String)
	 */
	public void leave(String channel) {
		if (listening) {
			
			ClientList clients = getClientList();
			clients.removeClientPropertyChangeListener(
					TelephonyProtocol.AUDIO_MODE_PROPERTY, this);
			listening = false;
		}
		
		super.leave(channel);
	}
	
	
	/**
	 * Acts only when the old or new mode is bridge: VoIP to telephone (1 to 2) is ignored, while
	 * bridge to VoIP (3 to 1) writes a leave entry.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		boolean from = getValue(e.getOldValue()) == TelephonyProtocol.AUDIO_MODE_BRIDGE;
		boolean to = getValue(e.getNewValue()) == TelephonyProtocol.AUDIO_MODE_BRIDGE;
		
		if (from || to) {
			noteCall(to);
		}
	}
	
	
	/**
	 * Returns the audio mode held in a property value, or AUDIO_MODE_VOIP
	 * when the value is null.
	 */
	public int getValue(Object o) {
		// The cast expects audio mode values to be Integer or null.
		Integer i = (Integer)o;
		if (i == null) { return TelephonyProtocol.AUDIO_MODE_VOIP; }
		return i.intValue();
	}
	
	
	private void noteCall(boolean connected) {
		VCRFile.IndexEntry indexEntry;
		if (connected) {
			indexEntry = new VCRFile.IndexEntry(mod, typeJoin, null);
		} else {
			indexEntry = new VCRFile.IndexEntry(mod, typeLeave, null);
		}
		
		// inCall is updated only after the listeners have been notified.
		fireNotableEventListeners("recording.index", indexEntry);
		
		inCall = connected;
	}
}
