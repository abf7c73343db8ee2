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

/** TelephonyResponder notes calls through the session bridge as recording
 *  index entries.
 */

public class
    TelephonyResponder
    extends DefaultProtocolResponder
    implements PropertyChangeListener
{
    private I18n i18n = new I18n(this);

    private boolean listening = false;
    private boolean inCall = false;
    private I18nMessage mod = i18n.getMessage(StringsProperties.TELEPHONYRESPONDER_INDEXICON);
    private I18nMessage typeJoin = i18n.getMessage(StringsProperties.TELEPHONYRESPONDER_INDEXTYPEJOIN);
    private I18nMessage typeLeave = i18n.getMessage(StringsProperties.TELEPHONYRESPONDER_INDEXTYPELEAVE);

/** Simple constructor. */

    TelephonyResponder()
    {
        super(new TelephonyProtocol());
    }

/** Informs the responder it will be processing messages from the given
 *  connection and jinx channel. This also registers interest in the
 *  AUDIO_MODE_PROPERTY, informing us when a client enters or leaves the
 *  session bridge.
 */

    public void
    join(Connection connection, String channel)
    {
        super.join(connection, channel);

        // The listening flag stops the listener from being registered twice when join() is called
        // more than once.
        if (!listening) {
            ClientList                  clients = getClientList();

            clients.addClientPropertyChangeListener(
                TelephonyProtocol.AUDIO_MODE_PROPERTY,
                this);

            // The initial scan stops at the first visible client in bridge mode, since one is
            // enough to count as a call in progress.
            Iterator it = clients.visibleIterator();
            boolean haveBridge = false;
            
            while (!haveBridge && it.hasNext()) {
                ClientInfo c = (ClientInfo) it.next();
                int audioMode = c.getProperty(TelephonyProtocol.AUDIO_MODE_PROPERTY,
                    TelephonyProtocol.AUDIO_MODE_VOIP);

                haveBridge = audioMode == TelephonyProtocol.AUDIO_MODE_BRIDGE;
            }
            
            // An index entry is written only when this differs from inCall, so joining again does
            // not repeat the last entry.
            if (inCall != haveBridge) {
                noteCall(haveBridge);
            }

            listening = true;
        }
    }

/** Informs the responder it will no longer be processing messages from
 *  any jinx channels.
 */

    public void
    leave(String channel)
    {
        // The listener is removed only if it was added.
        if (listening) {
            ClientList                  clients = getClientList();

            clients.removeClientPropertyChangeListener(
                TelephonyProtocol.AUDIO_MODE_PROPERTY,
                this);

            listening = false;
        }

        super.leave(channel);
    }

/** Responds to audio mode changes. Changes into or out of bridge mode are
 *  recorded as index entries.
 */

    public void
    propertyChange(PropertyChangeEvent e)
    {
        boolean from = getValue(e.getOldValue()) == TelephonyProtocol.AUDIO_MODE_BRIDGE;
        boolean to = getValue(e.getNewValue()) == TelephonyProtocol.AUDIO_MODE_BRIDGE;
        
        // A change with bridge mode on either side records an entry: a join when the new value is
        // bridge, a leave otherwise.
        if (from || to) {
            noteCall(to);
        }
    }

    // Audio mode value of a property, VoIP when unset.
    public int getValue(Object o)
    {
        Integer i = (Integer) o;
        // An unset value maps to VoIP, the same fallback the scan in join() uses.
        if (i == null)
            return TelephonyProtocol.AUDIO_MODE_VOIP;
        else
            return (i).intValue();
    }
    
    // Fires a recording index entry for the bridge call starting or ending.
    private void noteCall(boolean connected)
    {
        VCRFile.IndexEntry e;

        if (connected) {
            e = new VCRFile.IndexEntry(mod, typeJoin, null );
        } else {
            e = new VCRFile.IndexEntry(mod, typeLeave, null );
        }
        fireNotableEventListeners("recording.index", e);
        // inCall tracks the last recorded entry, which join() compares against.
        inCall = connected;
    }


}
