/*
 * Turns each client's polling answer into an icon for a roster column, and lets the local user
 * clear answers by clicking. getValue maps the answer character to one of nine icons. It returns
 * the header icon when no client is given, and null for a blank or unknown answer. The click
 * handlers act only when the click is the local user's own. A header click clears every client in
 * the list and a group click clears that group's members, each staged in one change set from the
 * list's connection and then committed. A click on one client clears only that client.
 */
package com.dormelio.groupware.polling.module;

import com.dormelio.groupware.PropertyInfoColumn;
import com.dormelio.groupware.polling.PollingProtocol;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.PropertyChangeSet;
import com.dormelio.util.I18n;

import java.util.Iterator;

import javax.swing.ImageIcon;

/**
 * PollInfoColumn - Roster column text for polling replies. This allows
 * retrieving and clearing the polling property value. Note that most of the
 * state management for the polling column (visible or not, etc.) is handled by
 * the <code>PollingModule</code> code.
 */
public class PollInfoColumn extends PropertyInfoColumn
{
    /** Localization resources for this class. */
    private static I18n i18n = new I18n (new Object ()
    {
    });

    /**
     * One icon per answer character defined in PollingProtocol; FASTER and SLOWER belong to pacing
     * mode.
     */
    private static final ImageIcon YES = i18n.getIcon ("PollInfoColumn.yesIcon");
    private static final ImageIcon NO = i18n.getIcon ("PollInfoColumn.noIcon");
    private static final ImageIcon A = i18n.getIcon ("PollInfoColumn.aIcon");
    private static final ImageIcon B = i18n.getIcon ("PollInfoColumn.bIcon");
    private static final ImageIcon C = i18n.getIcon ("PollInfoColumn.cIcon");
    private static final ImageIcon D = i18n.getIcon ("PollInfoColumn.dIcon");
    private static final ImageIcon E = i18n.getIcon ("PollInfoColumn.eIcon");
    private static final ImageIcon FASTER = i18n.getIcon ("PollInfoColumn.fasterIcon");
    private static final ImageIcon SLOWER = i18n.getIcon ("PollInfoColumn.slowerIcon");

    /**
     * Supplies both the clients cleared by a header click and the connection whose change set
     * batches those updates.
     */
    private ClientList clients = null;

    ///////////////////////////////////////////////////////////////
    public PollInfoColumn (ClientList clients)
    {
        // Column initialization
        super (null, null, PollingProtocol.PROPERTY, ImageIcon.class, 20);
        setDescription (i18n.getString ("PollInfoColumn.description"));

        this.clients = clients;
    }

    /**
     * Query for the polling status of the client.
     * 
     * @param clientInfo client to query
     * @param rowGroup row group containing the client
     * @return determined column value
     */
    public Object getValue (ClientInfo clientInfo, ClientGroup rowGroup)
    {
        // A null client is the request for the header cell, so the header icon set by
        // PollingModule for the current mode is returned.
        if (clientInfo == null)
        {
            return getHeaderIcon ();
        }
        else
        {
            // Determine the property value
            Character prop = (Character) clientInfo.getProperty (property);

            // A client that has never posted an answer has no property value and gets an empty
            // cell.
            if (prop == null)
            {
                return null;
            }

            // For example, a stored 'b' falls through the yes, no and a tests and returns the B
            // icon.
            char chr = prop.charValue ();

            if (chr == PollingProtocol.YES)
            {
                return YES;
            }
            else if (chr == PollingProtocol.NO)
            {
                return NO;
            }
            else if (chr == PollingProtocol.A)
            {
                return A;
            }
            else if (chr == PollingProtocol.B)
            {
                return B;
            }
            else if (chr == PollingProtocol.C)
            {
                return C;
            }
            else if (chr == PollingProtocol.D)
            {
                return D;
            }
            else if (chr == PollingProtocol.E)
            {
                return E;
            }
            else if (chr == PollingProtocol.FASTER)
            {
                return FASTER;
            }
            else if (chr == PollingProtocol.SLOWER)
            {
                return SLOWER;
            }
            else
            {
                // The blank NONE answer and any unrecognized character both give an empty cell.
                return null;
            }
        }
    }

    ///////////////////////////////////////////////////////////////
    public void handleHeaderClick (boolean me)
    {
        // Clicks that are not the local user's are ignored, so clearing only happens from this
        // client.
        if (!me)
        {
            return;
        }

        // All resets are staged in one change set so they go out together at commit instead of one
        // update per client.
        PropertyChangeSet changeSet = clients.getConnection ().getPropertyChangeSet ();
        Iterator i = clients.iterator ();

        while (i.hasNext ())
        {
            ClientInfo ci = (ClientInfo) i.next ();

            // With three clients in the list, three resets are staged here and sent by the single
            // commit below.
            ci.setProperty (changeSet, property, PollingProtocol.NONE);
        }

        changeSet.commit ();
    }

    ///////////////////////////////////////////////////////////////
    public void handleGroupClick (ClientGroup clicked, boolean me)
    {
        if (!me)
        {
            return;
        }

        // Same batching as the header click, limited to the members of the clicked group.
        PropertyChangeSet changeSet = clients.getConnection ().getPropertyChangeSet ();
        Iterator i = clicked.iterator ();

        while (i.hasNext ())
        {
            ClientInfo ci = (ClientInfo) i.next ();

            ci.setProperty (changeSet, property, PollingProtocol.NONE);
        }

        changeSet.commit ();
    }

    ///////////////////////////////////////////////////////////////
    public void handleClick (ClientInfo clicked, boolean me)
    {
        if (!me)
        {
            return;
        }

        // A single client is updated directly, with no change set.
        clicked.setProperty (property, PollingProtocol.NONE);
    }
}
