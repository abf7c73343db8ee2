/*
 * Shows one named property of a ClientInfo as a table column. The property name set at
 * construction drives what getValue reads, which changes needsRepaint accepts, and which
 * ClientList property listeners are added and removed, so the three stay in step. Header tooltips
 * are kept apart for chair and non-chair users, and the click handlers do nothing.
 */
package com.dormelio.groupware;

import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;

import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;

/**
 * The simplest form of persistent participant column is one that simply displays
 * the value of a named property belonging to the associated ClientInfo.  The
 * PropertyInfoColumn class implements this behavior.
 */
public class PropertyInfoColumn implements ParticipantInfoColumn
{
    protected String description = null;
    protected ImageIcon header = null;
    /**
     * Used both as the key for ci.getProperty and as the only property name that triggers a
     * repaint or listener registration.
     */
    protected String property = null;
    protected Class valueClass = null;
    protected int columnWidth = -1;
    /**
     * Null until setHeaderTooltip is called with chair false; the chair tooltip is kept
     * separately.
     */
    private String headerTooltip;
    private String headerTooltipChair;

    public PropertyInfoColumn(String desc, ImageIcon hdr, String prop,
        Class cls, int width)
    {
        description = desc;
        header = hdr;
        property = prop;
        valueClass = cls;
        columnWidth = width;
    }

    public void setDescription(String desc)         {description = desc;}
    public String getDescription()                  {return description;}
    public void setHeaderIcon(ImageIcon hdr)        {header = hdr;}
    public ImageIcon getHeaderIcon()                {return header;}
    public String getHeaderTooltip(boolean isChair)
    {
        // A chair gets only the chair tooltip, with no fallback, so it is null if only the
        // non-chair one was set.
        if (isChair)
        {
            return headerTooltipChair;
        }

        return headerTooltip;
    }
    public void setHeaderTooltip(String headerTooltip, boolean chair)
    {
        if (chair)
        {
            this.headerTooltipChair = headerTooltip;
        }
        else
        {
            this.headerTooltip = headerTooltip;
        }
    }

    public Class getValueClass()                    {return valueClass;}
    public Object getValue(ClientInfo ci, ClientGroup gi)
    {
        // A null client yields null as the interface asks; the group argument is never read.
        if(ci == null)
            return null;
        
        return ci.getProperty(property);
    }
    public int getColumnWidth()                     {return columnWidth;}
    public boolean needsRepaint (String propertyName)
    {
        // An exact, case-sensitive match; a null propertyName throws NullPointerException.
        return propertyName.equals(property);
    }

    public void addListeners(ClientList context, PropertyChangeListener pcl)
    {
        // Listens only for changes to this column's property; removeListeners must get the same
        // context and listener to undo it.
        context.addClientPropertyChangeListener(property, pcl);
    }
    public void removeListeners(ClientList context, PropertyChangeListener pcl)
    {
        context.removeClientPropertyChangeListener(property, pcl);
    }
    
    /**
     * {@inheritDoc}
     */
    public void handleClick(ClientInfo ci, boolean isChair)
    {
    }
    
    /**
     * {@inheritDoc}
     */
    public void handleGroupClick(ClientGroup cg, boolean isChair)
    {
    }
    
    /**
     * {@inheritDoc}
     */
    public void handleHeaderClick(boolean isChair)
    {
    }
}

// PropertyInfoColumn
