/*
 * Shows each client's poll answer as an icon in a column, and lets the chair clear answers. A
 * header click clears the answers of every client in the list. A group click clears only that
 * group's members. A click on one row clears that client alone. The header and group paths record
 * their changes in one change set from the connection and commit it once at the end, while a
 * single clear is written directly.
 */
package com.dormelio.groupware.polling.module;

import com.dormelio.groupware.PropertyInfoColumn;
import com.dormelio.groupware.polling.PollingProtocol;
import com.dormelio.jinx.AbstractPropertyStore;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.PropertyChangeSet;
import com.dormelio.util.I18n;
import com.sun.java.util.collections.Iterator;

import javax.swing.ImageIcon;

public class PollInfoColumn extends PropertyInfoColumn
{
	private static I18n         i18n  = new I18n(new Object() { });

	private static final ImageIcon YES = i18n.getIcon("PollInfoColumn.yesIcon");
	private static final ImageIcon NO = i18n.getIcon("PollInfoColumn.noIcon");
	private static final ImageIcon A = i18n.getIcon("PollInfoColumn.aIcon");
	private static final ImageIcon B = i18n.getIcon("PollInfoColumn.bIcon");
	private static final ImageIcon C = i18n.getIcon("PollInfoColumn.cIcon");
	private static final ImageIcon D = i18n.getIcon("PollInfoColumn.dIcon");
	private static final ImageIcon E = i18n.getIcon("PollInfoColumn.eIcon");
	private static final ImageIcon FASTER = i18n.getIcon("PollInfoColumn.fasterIcon");
	private static final ImageIcon SLOWER = i18n.getIcon("PollInfoColumn.slowerIcon");

	/**
	 * Set by the constructor. The header and group clicks use it to reach the connection's change
	 * set, and the header click also iterates over it.
	 */
	private ClientList clients = null;

	public PollInfoColumn(ClientList clients)
	{
		super(null, null, PollingProtocol.PROPERTY, ImageIcon.class, 20);
		setDescription(i18n.getString("PollInfoColumn.description"));
		this.clients = clients;
	}
	
	public Object getValue(ClientInfo ci, ClientGroup cg)
	{
		// A null client stands for the header cell, which shows the column's header icon instead
		// of an answer.
		if (ci == null)
		{
			return getHeaderIcon();
		}
		// The client must also be an AbstractPropertyStore. Otherwise this cast throws
		// ClassCastException.
		Character c = (Character)((AbstractPropertyStore)ci).getProperty(property);
		// An unset property gives an empty cell. The blank NONE code and any unknown character
		// also end at the final null.
		if (c == null) return null;
		char chr = c.charValue();
		if (chr == PollingProtocol.YES) return YES;
		if (chr == PollingProtocol.NO) return NO;
		if (chr == PollingProtocol.A) return A;
		if (chr == PollingProtocol.B) return B;
		if (chr == PollingProtocol.C) return C;
		if (chr == PollingProtocol.D) return D;
		if (chr == PollingProtocol.E) return E;
		if (chr == PollingProtocol.FASTER) return FASTER;
		if (chr == PollingProtocol.SLOWER) return SLOWER;
		return null;
	}
	
	public void handleHeaderClick(boolean chair)
	{
		// Clicks from anyone other than the chair are ignored.
		if (!chair) return;
		// Every client's reset goes into one change set. It is sent together at the commit below,
		// rather than as one update per client.
		PropertyChangeSet changeSet = clients.getConnection().getPropertyChangeSet();
		for (Iterator i = clients.iterator(); i.hasNext();)
		{
			ClientInfo ci = (ClientInfo)i.next();
			((AbstractPropertyStore)ci).setProperty(changeSet, property, PollingProtocol.NONE);
		}
		changeSet.commit();
	}
	
	/**
	 * Works like the header click, but it clears only the clients in the clicked group.
	 */
	public void handleGroupClick(ClientGroup cg, boolean chair)
	{
		if (!chair) return;
		PropertyChangeSet changeSet = clients.getConnection().getPropertyChangeSet();
		for (Iterator i = cg.iterator(); i.hasNext();)
		{
			ClientInfo ci = (ClientInfo)i.next();
			((AbstractPropertyStore)ci).setProperty(changeSet, property, PollingProtocol.NONE);
		}
		changeSet.commit();
	}
	
	public void handleClick(ClientInfo ci, boolean chair)
	{
		// A single client is cleared directly, without a change set.
		if (!chair) return;
		((AbstractPropertyStore)ci).setProperty(property, PollingProtocol.NONE);
	}
}
