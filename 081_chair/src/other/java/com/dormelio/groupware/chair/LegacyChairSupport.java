package com.dormelio.groupware.chair;

import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.PropertyValue;
import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * The <code>LegacyChairSupport</code> updates a legacy short array of chairs on
 * the client list, built from the <code>chair.role</code> property of each
 * client.
 */

public class LegacyChairSupport
    implements PropertyChangeListener
{
    ClientList clients;
    short[] chairs = new short[0];

    public LegacyChairSupport(ClientList clist)
    {
        clients = clist;
        clients.addClientPropertyChangeListener("chair.role", this);
    }

    public void dispose()
    {
        clients.removeClientPropertyChangeListener("chair.role", this);
        clients = null;
    }

    /**
     * Handle "chair.role" changes.
     *
     * @param evt  the event that happened
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Rechecked because only "chair.role" events are expected here.
        if ("chair.role".equals(evt.getPropertyName())) {
            short[] newChairs;
            short addr;
            Boolean oldValue, newValue;
            boolean wasChair, isChair;
            oldValue = (Boolean) evt.getOldValue();
            newValue = (Boolean) evt.getNewValue();
            // A missing value counts as not chair, so a first assignment of true adds the client
            // and a first false does nothing.
            wasChair = oldValue == null ? false : oldValue.booleanValue();
            isChair = newValue == null ? false : newValue.booleanValue();
            addr = clients.getPropertyOwner(evt.getSource());
            if (ChairDebug.LEGACY.show()) {
                LogSupport
                        .message("chair.role(" + addr + ") changing from " + wasChair + " to " + isChair);
            }
            // An unchanged role returns here, so the "chair" property is republished only when the
            // list actually changes.
            if (isChair == wasChair) {
                // No change
                return;
            } else if (isChair) {
                // Add chair to list
                newChairs = new short[chairs.length + 1];
                // A fresh array is built on every change, so an array already handed to
                // PropertyValue is never altered here.
                System.arraycopy(chairs, 0, newChairs, 0, chairs.length);
                // New chairs are appended, so the list keeps grant order: {3,7} plus 9 gives
                // {3,7,9}.
                newChairs[chairs.length] = addr;
                chairs = newChairs;
            } else {
                // remove chair from list
                newChairs = new short[chairs.length - 1];
                int j = 0;
                for (int i = 0; i < chairs.length; i++) {
                    // Every entry equal to addr is dropped, so an address listed twice leaves j
                    // short of the new length.
                    if (chairs[i] != addr) {
                        newChairs[j++] = chairs[i];
                    }
                }
                if (j != newChairs.length) {
                    LogSupport
                            .error(this,
                                   "propertyChange", "Inconsistent chair list - expected " + newChairs.length
                                                     + " elements, got " + j);
                }
                chairs = newChairs;
            }
            if (ChairDebug.LEGACY.show()) {
                StringBuffer msg;
                boolean first;
                msg =
                        new StringBuffer("chair = short[" + chairs.length
                                         + "] {");
                first = true;
                for (short c : chairs) {
                    if (first) {
                        first = false;
                    } else {
                        msg.append(',');
                    }
                    msg.append(c);
                }
                msg.append("}");
                LogSupport.message(msg.toString());
            }
            // Assign the "chair" property on the client list, only while the list holds the shared
            // one: when the connection ends, the list's properties are reset before its members'
            // roles, and setting it then would define a local one holding the wrapper instead.
            if (clients.getProperty("chair") != null) {
                clients.setProperty("chair", new PropertyValue(chairs));
            }
        }
    }
}
