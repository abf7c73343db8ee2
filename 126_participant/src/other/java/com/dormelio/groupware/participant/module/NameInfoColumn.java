package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.SortableInfoColumn;
import com.dormelio.groupware.participant.ParticipantProtocol;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;
import com.dormelio.util.StringComparator;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import javax.swing.ImageIcon;

/**
 * Name column in the participants table.  It shows the display name of a
 * client, or the name of a group, and can sort clients by display name.
 */
public class NameInfoColumn implements SortableInfoColumn
{
	private I18n i18n = new I18n(this);

	/** Column description */
	private String desc;

	private StringComparator stringComparator = new StringComparator(false, 1);

	/**
	 * Starts at 99. setSortOrder maps values below 1 back to 99, but only for a default sort
	 * column.
	 */
	private int sortOrder = 99;

	/**
	 * Construct the name column object.
	 */
	public NameInfoColumn()
	{
		desc = i18n.getString("NameInfoColumn.description");
	}


	/**
	 * Get the column description to be used as the column header.
	 */
	public String getDescription()
	{
		return desc;
	}


	/**
	 * Get the column header icon.
	 */
	public ImageIcon getHeaderIcon()
	{
		return null;
	}


	public String getHeaderTooltip(boolean isChair)
	{
		if(isChair)
		{
			return i18n.getString("NameInfoColumn.columnTooltipChair");
		}
		else
		{
			return i18n.getString("NameInfoColumn.columnTooltip");
		}
	}


	/**
	 * Get the class used for the cell value.
	 */
	public Class getValueClass()
	{
		// String's Class is looked up once and cached in a static field. If lookup fails, it
		// surfaces as NoClassDefFoundError.
		return stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
	}


	/**
	 * Get the value for a row.
	 */
	public Object getValue(ClientInfo ci, ClientGroup cg)
	{
		// A null client means the row is a group, so cg must then be non-null.
		if(ci != null)
		{
			return ci.getDisplayName();
		}
		else
		{
			return cg.getName();
		}
	}


	/**
	 * Return the preferred column width.
	 */
	public int getColumnWidth()
	{
		return -1;
	}


	/**
	 * Check whether the specified property change requires updating the value.
	 */
	public boolean needsRepaint(String prop)
	{
		// Only the away and audio-setup flags repaint this column. They change the annotated name,
		// and they match the properties subscribed in addListeners.
		return prop.equals(ParticipantProtocol.AWAY_PROPERTY) || prop.equals(ParticipantProtocol.SETTING_UP_AUDIO_PROPERTY);
	}


	/**
	 * Add listeners to update when client properties change.
	 */
	public void addListeners(ClientList clients, java.beans.PropertyChangeListener lst)
	{
		// Keep this list in step with removeListeners and needsRepaint. Otherwise listeners stay
		// attached or updates are missed.
		clients.addClientPropertyChangeListener(ParticipantProtocol.AWAY_PROPERTY, lst);
		clients.addClientPropertyChangeListener(ParticipantProtocol.SETTING_UP_AUDIO_PROPERTY, lst);
	}


	/**
	 * Remove the client property listeners added by addListeners.
	 */
	public void removeListeners(ClientList clients, java.beans.PropertyChangeListener lst)
	{
		clients.removeClientPropertyChangeListener(ParticipantProtocol.AWAY_PROPERTY, lst);
		clients.removeClientPropertyChangeListener(ParticipantProtocol.SETTING_UP_AUDIO_PROPERTY, lst);
	}


	/**
	 * Handle a single click on a user cell with this column.  This will be ignored
	 * if clicking on the column header.
	 *
	 * @param clientInfo Client information
	 * @param isChair Chair permission flag
	 */
	public void handleClick(ClientInfo clientInfo, boolean isChair)
	{
	}


	/**
	 * Handle a single click on a group cell with this column.  This will be ignored
	 * if clicking on the column header.
	 *
	 * @param clientGroup Client group information
	 * @param isChair Chair permission flag
	 */
	public void handleGroupClick(ClientGroup clientGroup, boolean isChair)
	{
	}


	/**
	 * Handle a single click on a column header.
	 *
	 * @param isChair Chair permission flag
	 */
	public void handleHeaderClick(boolean isChair)
	{
	}


	public synchronized Iterator getSortedIterator(ClientList clientList, Iterator currentSortedIterator)
	{
		// With no prior ordering, the visible clients come back in list order rather than sorted.
		if(currentSortedIterator == null)
		{
			// No prior ordering: use the visible clients in row order
			return clientList.visibleIterator();
		}
		else
		{
			//create a strictly sorted iterator
			TreeMap treeMap = new TreeMap(stringComparator);

			ClientInfo ci;
			// Clients sharing a display name are kept together in one list under that name.
			for(Iterator it = currentSortedIterator; it.hasNext(); )
			{
				ci = (ClientInfo)it.next();
				List sameName = (List)treeMap.get(ci.getDisplayName());
				if(sameName == null)
				{
					sameName = new ArrayList();
					treeMap.put(ci.getDisplayName(), sameName);
				}
				sameName.add(ci);
			}

			List sorted = new ArrayList();
			for(Iterator it = treeMap.values().iterator(); it.hasNext(); )
			{
				sorted.addAll((Collection)it.next());
			}
			return sorted.iterator();
		}
	}


	public void addSortPropertyChangeListener(ClientList clientList, PropertyChangeListener propertyChangeListener)
	{
	}


	public void removeSortPropertyChangeListener(ClientList clientList, PropertyChangeListener propertyChangeListener)
	{
	}


	public void setSortOrder(int newOrder)
	{
		// isDefaultSortColumn returns false here, so this clamp never applies and any value is
		// stored as given.
		if(isDefaultSortColumn() && newOrder < 1)
		{
			newOrder = 99;
		}
		sortOrder = newOrder;
	}


	public int getSortOrder()
	{
		return sortOrder;
	}


	public boolean isDefaultSortColumn()
	{
		return false;
	}


	public String getSortDescription()
	{
		return i18n.getString("ParticipantInfoBean.sortDescription");
	}


	public boolean isEnabled()
	{
		return true;
	}


	private static Class stringClass;

	/**
	 * Look up a class.
	 */

	static Class classForName(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch(ClassNotFoundException cnfe)
		{
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

}
