package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.module.AbstractParticipantColumn;
import com.dormelio.groupware.SortableInfoColumn;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;
import com.dormelio.util.StringComparator;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * The NameInfoColumn provides the name field for the participant information
 * list.
 * 
 */
public class NameInfoColumn extends AbstractParticipantColumn implements SortableInfoColumn
{
    private I18n i18n = I18n.create(this);
    /**
     * The same comparator orders the display names in getSortedIterator.
     */
    private StringComparator stringComparator = new StringComparator(false,
            1);
    /**
     * Starts at 99. setSortOrder swaps values below 1 for 99 only when isDefaultSortColumn is
     * true, and that is never the case in this class.
     */
    private int sortOrder = 99;

    public NameInfoColumn()
    {
        super(0);
        super.setDescription(i18n.getString(StringsProperties.NAMEINFOCOLUMN_DESCRIPTION));
        super.setHeaderTooltip(
                i18n.getString(StringsProperties.NAMEINFOCOLUMN_COLUMNTOOLTIPCHAIR),
                true);
        super.setHeaderTooltip(i18n.getString(StringsProperties.NAMEINFOCOLUMN_COLUMNTOOLTIP),
                false);
    }

    @SuppressWarnings("unchecked")
    public Class getValueClass()
    {
        return String.class;
    }

    /**
     * get the display value
     * 
     * @param ci
     * @param cg
     * @return the participant's display name, or the group name
     */
    public Object getValue(ClientInfo ci, ClientGroup cg)
    {
        if (ci != null)
            return ci.getDisplayName();
        // When ci is null, cg must be non-null or this throws a NullPointerException.
        return cg.getName();
    }

    public int getColumnWidth()
    {
        return -1;
    }

    public boolean needsRepaint(String prop)
    {
        // Checks exactly the two properties registered in addListeners, so keep both lists in
        // step. A null prop throws.
        return prop.equals("participant.steppedAway") || prop.equals("participant.settingUpAudio");
    }

    public void addListeners(ClientList clients, PropertyChangeListener lst)
    {
        // Use the same property names as removeListeners, so that removal detaches everything
        // added here.
        clients.addClientPropertyChangeListener("participant.steppedAway", lst);
        clients.addClientPropertyChangeListener("participant.settingUpAudio", lst);
    }

    public void removeListeners(ClientList clients, PropertyChangeListener lst)
    {
        clients.removeClientPropertyChangeListener("participant.steppedAway", lst);
        clients.removeClientPropertyChangeListener("participant.settingUpAudio", lst);
    }

    public void handleClick(ClientInfo ci, boolean chair)
    {
        // no action for this field when clicked
    }

    public void handleGroupClick(ClientGroup cg, boolean chair)
    {
        // no action for this field when clicked

    }

    public void handleHeaderClick(boolean chair)
    {
    // nothing for default column type
    }

    /**
     * Sort the clients using their DisplayName values.
     * 
     * @param clientList
     * @param origItr
     * @return iterator over the sorted clients
     */
    public synchronized Iterator getSortedIterator(ClientList clientList, Iterator origItr)
    {
        // A null iterator means there is no order to sort, so the list's visible iterator is
        // returned as is, unsorted.
        if (origItr == null) return clientList.visibleIterator();

        // Clients are sorted by display name. The sort is stable, so clients whose names compare
        // equal are all kept, in the order they arrived.
        ArrayList<ClientInfo> list = new ArrayList<ClientInfo>();
        while (origItr.hasNext())
        {
            ClientInfo ci = (ClientInfo)origItr.next();
            list.add(ci);
        }
        Collections.sort(list, new Comparator<ClientInfo>()
        {
            public int compare(ClientInfo a, ClientInfo b)
            {
                return stringComparator.compare(a.getDisplayName(), b.getDisplayName());
            }
        });
        return list.iterator();
    }

    /**
     * Not used for this column
     * 
     * @param clients
     * @param listener
     */
    public void addSortPropertyChangeListener(ClientList clients, PropertyChangeListener listener)
    {
    // nothing to do here
    }

    /**
     * Not used for this column
     * 
     * @param clients
     * @param listener
     */
    public void removeSortPropertyChangeListener(ClientList clients, PropertyChangeListener listener)
    {
    // nothing to do here
    }

    /**
     * @param sortOrder The sortOrder to set.
     */
    public void setSortOrder(int sortOrder)
    {
        if (isDefaultSortColumn() && sortOrder < 1) sortOrder = 99;
        this.sortOrder = sortOrder;
    }

    /**
     * @return Returns the sortOrder.
     */
    public int getSortOrder()
    {
        return sortOrder;
    }

    /**
     * The column sorts by its own values, so its sort is described as the column is.
     */
    public String getSortDescription()
    {
        return getDescription();
    }

    /**
     * Is the default table sort column
     * 
     * @return true / false
     */
    public boolean isDefaultSortColumn()
    {
        // Always false, so the reset to 99 in setSortOrder never applies to this column.
        return false;
    }

    /**
     * is this capability enabled
     * @return true /false
     */
    public boolean isEnabled()
    {
        return true;
    }
}
