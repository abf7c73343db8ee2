package com.dormelio.groupware;

import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.PropertyChangeSet;

import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.ImageIcon;

/**
 * A display column for showing the state of some boolean client
 * property that represents some kind of access that can be turned
 * on or off. A client property identifies the state of the ability,
 * and the column can also include a way of turning on/off the
 * very ability being indicated.
 */
public class AccessInfoColumn implements ParticipantInfoColumn {
	private String description = null;
	private ImageIcon header = null;
	private String accessProp = null;
	private String activeProp = null;

	private ImageIcon grpIcon = null;
	private ImageIcon offIcon = null;
	private ImageIcon onIcon = null;
	private ImageIcon activeIcon = null;

	private ClientList clients = null;

	/**
	 * Creates a new AccessInfoColumn.
	 *
	 * @param desc the description of the column
	 * @param hdr the header icon for the column
	 * @param access the client property for access state
	 * @param active the client property for active access state
	 */
	public AccessInfoColumn(String desc, ImageIcon hdr,
		String access, String active) 
		{
		description = desc;
		header = hdr;
		accessProp = access;
		activeProp = active;
	}

	/**
	 * Sets the icons to be used when displaying the per-client
	 * access state. If an icon is null, then no icon will be
	 * drawn for that state.
	 *
	 * @param off the icon to display in case access is off
	 * @param on the icon to display in case access is on
	 * @param active the icon to display in case access is on and the active property is set
	 * @param grp the icon to display for group rows
	 */
	public void setIcons(ImageIcon off, ImageIcon on, ImageIcon active, ImageIcon grp) {
		offIcon = off;
		onIcon = on;
		activeIcon = active;
		grpIcon = grp;
	}

	/**
	 * Gets the column description as provided at construction.
	 *
	 * @return the column description
	 */
	public String getDescription () {
		return description;
	}

	/**
	 * Gets the column header icon as provided at construction.
	 *
	 * @return the header icon
	 */
	public ImageIcon getHeaderIcon () {
		return header;
	}

	/**
	 * Provides the value class of the column: the boolean property
	 * itself when no icons are set, otherwise the icon for its state.
	 *
	 * @return Boolean.class without icons, otherwise ImageIcon.class
	 */
	public Class getValueClass () {
		// Icon mode depends on onIcon alone. With onIcon set and offIcon null, clients without
		// access show no icon.
		if (onIcon == null) {
			return Boolean.class;
		} else {
			return ImageIcon.class;
		}
	}

	/**
	 * Returns the value shown for a client or a group row. For a client,
	 * this is the state of the access property when no icons are set;
	 * otherwise it is the active icon if both the access property and the
	 * active property are true, or else the on or off icon for the access
	 * property. For a group row, the group icon is returned.
	 *
	 * @param ci the client, or null to identify a group entry
	 * @param cg the client group
	 * @return the value of the access property or the icon for the client; or the group icon
	 */
	public Object getValue(ClientInfo ci, ClientGroup cg) {
		if (ci != null) {
			if (onIcon == null) {
				// Returns the raw property, which is null if never set. A non-Boolean value throws
				// ClassCastException.
				return (Boolean)ci.getProperty(accessProp);
			} else {
				boolean access = ci.getProperty(accessProp, false);
				if (access) {
					// The active icon needs both activeIcon and activeProp. Otherwise an enabled
					// client shows onIcon.
					if (activeIcon != null && activeProp != null) {
						boolean active = ci.getProperty(activeProp, false);
						if (active) {
							return activeIcon;
						}
					}
					return onIcon;
				} else {
					return offIcon;
				}
			}
		} else {
			return grpIcon;
		}
	}

	/**
	 * Returns a fixed width for the column.
	 *
	 * @return the column width
	 */
	public int getColumnWidth() {
		return 20;
	}

	/**
	 * Indicates whether this column needs to have a repaint identified in
	 * the table based on the provided property issuing a change event.
	 * Returns true in case this column monitors the property, i.e. it is
	 * the access property or the active property.
	 *
	 * @param prop the changed property
	 * @return true to trigger a repaint event for the column for all rows
	 */
	public boolean needsRepaint(String prop) {
		// prop must not be null, since it is dereferenced.
		if (prop.equals(accessProp)) {
			return true;
		} else if (activeProp != null && prop.equals(activeProp)) {
			return true;
		}
		return false;
	}

	/**
	 * Adds a property change listener to the client list for the access
	 * property (and the active property, if any) of all clients. Also
	 * holds a reference to this client list for later purposes.
	 *
	 * @param clients the client list to listen to for property changes
	 * @param lst the listener to install
	 */
	public void addListeners(ClientList clients, PropertyChangeListener lst) {
		this.clients = clients;
		clients.addClientPropertyChangeListener(accessProp, lst);
		if (activeProp != null) {
			clients.addClientPropertyChangeListener(activeProp, lst);
		}
	}
	
	/**
	 * Removes a property change listener from the client list for the access
	 * property of all clients, and clears information about the client list.
	 *
	 * @param clients the client list to listen to for property changes
	 * @param lst the listener to remove
	 */
	public void removeListeners(ClientList clients, PropertyChangeListener lst) {
		clients.removeClientPropertyChangeListener(accessProp, lst);
		if (activeProp != null) {
			clients.removeClientPropertyChangeListener(activeProp, lst);
		}
		this.clients = null;
	}

	/**
	 * Toggles the access state of the given client. Only a chair may
	 * do so.
	 *
	 * @param ci the client to alter
	 * @param isChair true if this action is from a chair, false otherwise
	 */
	public void handleClick(ClientInfo ci, boolean isChair) {
		if (!isChair) {
			return;
		}
		// A missing property counts as false, so the first click grants access.
		boolean current = ci.getProperty(accessProp, false);
		ci.setProperty(accessProp, !current);
	}

	/**
	 * Changes the access state of all visible non-chair clients in the
	 * group: if any of them lacks access, access is turned on for all of
	 * them; otherwise it is turned off for all of them.
	 *
	 * @param cg the group to alter
	 * @param isChair true if this action is from a chair, false otherwise
	 */
	public void handleGroupClick(ClientGroup cg, boolean isChair) {
		if (!isChair) {
			return;
		}
                
		// off ends up true if any visible non-chair client lacks access, and that value is then
		// set on all of them. Example: true, false, true sets all three to true; all true sets all
		// to false. An empty group changes nothing.
		boolean off = false;
                // Uses the list stored by addListeners. It must have been called, and not undone
                // by removeListeners, before any group or header click.
                Chair chair = ChairProtocol.getChair(clients);

		for (Iterator i = cg.iterator(); i.hasNext(); ) {
			ClientInfo ci = (ClientInfo)i.next();
			// Chair members and invisible clients are neither counted nor changed.
			if (!chair.contains(ci.getAddress()) && ci.isVisible()) {
				off |= !ci.getProperty(accessProp, false);
			}
		}
		// All changes go into one change set and are committed together instead of as separate
		// per-client updates.
		PropertyChangeSet changeSet = clients.getConnection().getPropertyChangeSet();
		for (Iterator i = cg.iterator(); i.hasNext(); ) {
			ClientInfo ci = (ClientInfo)i.next();
			if (!chair.contains(ci.getAddress()) && ci.isVisible()) {
				ci.setProperty(changeSet, accessProp, off);
			}
		}
		changeSet.commit();
	}

	/**
	 * Changes the access state of all visible non-chair clients: if any
	 * of them lacks access, access is turned on for all of them; otherwise
	 * it is turned off for all of them.
	 *
	 * @param isChair true if this action was from a chair, false otherwise
	 */
	public void handleHeaderClick(boolean isChair) {
		if (!isChair) {
			return;
		}

		boolean off = false;
                // Same all-on or all-off rule as handleGroupClick, applied to the whole client
                // list.
                Chair chair = ChairProtocol.getChair(clients);

		for (Iterator i = clients.iterator(); i.hasNext(); ) {
			ClientInfo ci = (ClientInfo)i.next();
			if (!chair.contains(ci.getAddress()) && ci.isVisible()) {
				off |= !ci.getProperty(accessProp, false);
			}
		}
		PropertyChangeSet changeSet = clients.getConnection().getPropertyChangeSet();
		for (Iterator i = clients.iterator(); i.hasNext(); ) {
			ClientInfo ci = (ClientInfo)i.next();
			if (!chair.contains(ci.getAddress()) && ci.isVisible()) {
				ci.setProperty(changeSet, accessProp, off);
			}
		}
		changeSet.commit();
	}


}
