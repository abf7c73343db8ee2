package com.dormelio.groupware;

import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.PropertyChangeSet;

import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.ImageIcon;

/**
 * <CODE>AccessInfoColumn</CODE> is a general purpose implementation
 * of <CODE>ParticipantInfoColumn</CODE> that is useful for many
 * participant columns controlled by Boolean properties.  When the associated
 * column displays on or off icons for a group of clients, icon images for 
 * all on, all off, and mixed selections must be provided.  Chair-click control 
 * of such columns can be implemented with this class by simply toggling the
 * associated properties on the targeted participants.
 *
 */
public class AccessInfoColumn 
    implements ParticipantInfoColumn
{
    private String description  = null;
    private String headerTooltip = null;
    private String headerTooltipChair = null;
    private ImageIcon header = null;
    private String accessProp = null;
    private String activeProp = null;
    private ImageIcon grpIcon = null;
    private ImageIcon offIcon = null;
    private ImageIcon activeOffIcon = null;
    private ImageIcon onIcon =  null;
    private ImageIcon activeIcon = null;
    private ClientList clients = null;
    
    /**
     * Create a column handler defined by the provided property and icon 
     * values.
     * 
     * @param desc			short column description text
     * @param hdr			header label icon
     * @param access		name of property controlling access
     * @param active		name of existence property, or null
     */
    public AccessInfoColumn(String desc, ImageIcon hdr, String access, String active)
    {
        description = desc;
        header = hdr;
        accessProp = access;
        activeProp = active;
    }
    
    /**
     * Specify the icons that can be used to show clients with physical access
     * to the associated feature (pen, spreadsheet, etc).
     * 
     * @param off		icon for access turned off
     * @param on		icon for access turned on
     * @param active	icon for access turned on, with clients connected
     * @param activeOff icon for access turned off, with clients connected
     * @param grp		icon for all/mixed/none selected items
     */
    public void setIcons(ImageIcon off, ImageIcon on, ImageIcon active, ImageIcon activeOff, ImageIcon grp)
    {
        offIcon = off;
        onIcon = on;
        activeIcon = active;
        grpIcon = grp;
        activeOffIcon = activeOff;
    }
    
    /**
     * Get the short text description associated with this column.
     * 
     * @return the description
     */
    @Override
    public String getDescription()
    {
        return description;
    }

    /**
     * Get the icon to be displayed in the participant list header.
     * 
     * @return the icon
     */
    @Override
    public ImageIcon getHeaderIcon()
    {
        return header;
    }

    /**
     * Get this column's header tooltip.
     *
     * @param isChair true if current attendee is chair
     *
     * @return the tooltip
     */
    @Override
    public String getHeaderTooltip(boolean isChair)
    {
        if (isChair)
            return headerTooltipChair;
        else
            return headerTooltip;
    }

    /**
     * Set this column's header tooltips.
     *
     * @param tooltip		the tooltip string
     * @param isChair       true if this tooltip is for chair
     */
    public void setHeaderTooltip(String tooltip, boolean isChair)
    {
        if (isChair)
            headerTooltipChair = tooltip;
        else
            headerTooltip = tooltip;
    }

    /**
     * Get the value class of this column's data.  If icons are not 
     * specified then the values are boolean.  Otherwise, they are
     * icons used to represent off, on, and mixed states.
     * 
     * @return the class
     */
    @Override
    public Class getValueClass()
    {
        // The choice rests on onIcon alone: with a null on icon, getValue returns Boolean values
        // whatever other icons are set.
        if (onIcon == null)
            return Boolean.class;
        else
            return ImageIcon.class;
    }

    /**
     * Get the value of this column for a specific client (or a collection
     * of clients).
     * 
     * @param ci the client (or null for 'all')
     * @param cg a client group
     * @return the value
     */
    @Override
    public Object getValue(ClientInfo ci, ClientGroup cg)
    {
        if (ci != null)
        {
            if (onIcon == null)
            {
                // handle the boolean access control case
                return (Boolean) ci.getProperty(accessProp);
            }
            else
            {
                // handle the access control icons case
                boolean access = ci.getProperty(accessProp, false);
                if (access)
                {
                    // The active icon is used only when both the icon and activeProp are set and
                    // the client reports active. Otherwise the plain on icon is used.
                    if (activeIcon != null && activeProp != null)
                    {
                        boolean active = ci.getProperty(activeProp, false);
                        if (active)
                            return activeIcon;
                    }

                    return onIcon;
                }

                // has no access
                if (activeOffIcon != null && activeProp != null)
                {
                    boolean active = ci.getProperty(activeProp, false);
                    if (active)
                        return activeOffIcon;
                }

                return offIcon;
            }
        }
        else
        {
            // otherwise it must be for multiple clients
            return grpIcon;
        }
    }

    /**
     * Get the display width of this column.
     * 
     * @return the width
     */
    @Override
    public int getColumnWidth()
    {
        return 20;
    }

    /**
     * Determine whether a property change might have affected the
     * data in the associated column.  In every case, this requires
     * a repaint of the affected area.
     * 
     * @param prop the full name of a property
     * @return true if the column is affected
     */
    @Override
    public boolean needsRepaint(String prop)
    {
        // prop must not be null, since equals is called on it.
        if (prop.equals(accessProp))
            return true;

        if (activeProp != null && prop.equals(activeProp))
            return true;

        return false;
    }

    /**
     * Attach the necessary listeners to the client where the registered
     * participant listeners are dropping attendee-specific property changes.
     * 
     * @param clients			client list
     * @param lst				the registered listener
     */
    @Override
    public void addListeners(ClientList clients, PropertyChangeListener lst)
    {
        // The click handlers use this list, so they must run only between addListeners and
        // removeListeners.
        this.clients = clients;

        clients.addClientPropertyChangeListener(accessProp, lst);

        if (activeProp != null)
            clients.addClientPropertyChangeListener(activeProp, lst);
    }

    /**
     * Detach the necessary listeners to the client.
     * 
     * @param clients			client list
     * @param lst				the registered listener
     */
    @Override
    public void removeListeners(ClientList clients, PropertyChangeListener lst)
    {
        clients.removeClientPropertyChangeListener(accessProp, lst);

        if (activeProp != null)
            clients.removeClientPropertyChangeListener(activeProp, lst);

        this.clients = null;
    }

    /**
     * Handle a left click with the mouse on a cell in this column.
     * 
     * @param ci the client whose row was clicked
	 * @param isChair true if current attendee is chair
     */
    @Override
    public void handleClick(ClientInfo ci, boolean isChair)
    {
        if (!isChair)
            return;

        // Clicks change nothing unless the access property is shared.
        if (!clients.isPropertyShared(accessProp))
            return;

        // An unset property counts as false, so the first click grants access. The chair's own row
        // is not excluded here.
        boolean current = ci.getProperty(accessProp, false);
        ci.setProperty(accessProp,  !current);
    }

    /**
     * Handle a left click with the mouse on a cell in this column when
     * there are multiple clients represented in the cell.
     * 
     * @param cg the client group associated with the cell
	 * @param isChair true if current attendee is chair
     */
    @Override
    public void handleGroupClick(ClientGroup cg, boolean isChair)
    {
        if (!isChair)
            return;

        if (!clients.isPropertyShared(accessProp))
            return;

        // toggle properties for all nonchair participants in the indicated group
        // to the same value
        boolean off = false;
		Chair chair = ChairProtocol.getChair(clients);
        for (Iterator i = cg.iterator(); i.hasNext();)
        {
            ClientInfo ci = (ClientInfo)i.next();
            // Chair members and invisible clients are neither counted nor changed.
            if (!chair.contains(ci.getAddress()) && ci.isVisible())
             off |= !ci.getProperty(accessProp, false);
        }

        // All changes go into one change set and are committed together.
        PropertyChangeSet changeSet = clients.getConnection().getPropertyChangeSet();
        for (Iterator i = cg.iterator(); i.hasNext();)
        {
            ClientInfo ci = (ClientInfo)i.next();
            if (!chair.contains(ci.getAddress()) && ci.isVisible())
                ci.setProperty(changeSet, accessProp, off);
        }

        changeSet.commit();
    }

    /**
     * Handle a left click with the mouse on a cell in the column header.
     * 
	 * @param isChair true if current attendee is chair
     */
    @Override
    public void handleHeaderClick(boolean isChair)
    {
        if (!isChair)
            return;

        if (!clients.isPropertyShared(accessProp))
            return;

        // toggle properties for all nonchair participants to the same value
        boolean off = false;
		Chair chair = ChairProtocol.getChair(clients);
        for (Iterator i = clients.iterator(); i.hasNext();)
        {
            ClientInfo ci = (ClientInfo)i.next();
            if (!chair.contains(ci.getAddress()) && ci.isVisible())
                off |= !ci.getProperty(accessProp, false);
        }

        PropertyChangeSet changeSet = clients.getConnection().getPropertyChangeSet();
        for (Iterator i = clients.iterator(); i.hasNext();)
        {
            ClientInfo ci = (ClientInfo)i.next();
            if (!chair.contains(ci.getAddress()) && ci.isVisible())
                ci.setProperty(changeSet, accessProp, off);
        }

        changeSet.commit();
    }
    
    /**
     * Get the client list using this column.
     * 
     * @return client list
     */
    protected ClientList getClientList()
    {
    	return clients;
    }
    
    /**
     * Get the property name used by any attendees to communicate access.
     * 
     * @return property name
     */
    protected String getAccessProp()
    {
    	return accessProp;
    }
    
    /**
     * Get the property name used by any attendees to communicate existence.
     * 
     * @return property name
     */
    protected String getActiveProp()
    {
    	return activeProp;
    }

}
