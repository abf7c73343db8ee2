package com.dormelio.groupware.caption.module;

import com.dormelio.groupware.AccessInfoColumn;
import com.dormelio.groupware.caption.CaptionProtocol;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.PropertyChangeSet;
import com.dormelio.util.I18n;

import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.ImageIcon;

/**
 * Info column for displaying captioning access, sending and viewing state.
 */
public class CaptionColumn
    extends AccessInfoColumn
{
    /** Internationalized resources */
    private static I18n i18n = new I18n(CaptionColumn.class);

    /** The viewing icon */
    private ImageIcon viewIcon = i18n.getIcon("CaptionColumn.viewingIcon");

    /** The viewing access icon */
    private ImageIcon viewAccessIcon = i18n.getIcon("CaptionColumn.viewAccessIcon");

    /** Constructs a ColumnInfo for caption access */
    public CaptionColumn()
    {
        // Access and sending state are handled by the parent column; this class adds the viewing
        // state on top.
        super(i18n.getString("CaptionColumn.desc"),
            i18n.getIcon("CaptionColumn.headerIcon"),
            CaptionProtocol.ACCESS_PROP, CaptionProtocol.SENDING_PROP);

        super.setIcons(null, i18n.getIcon("CaptionColumn.accessIcon"),
            i18n.getIcon("CaptionColumn.sendingIcon"), null,
            i18n.getIcon("CaptionColumn.headerIcon"));

        setHeaderTooltip(i18n.getString("CaptionInfoColumn.columnTooltip"),
            false);
        // The second tooltip is the variant shown to the chair, who can click the header.
        setHeaderTooltip(i18n.getString("CaptionInfoColumn.columnTooltipChair"),
            true);
    }

    /**
     * Constructor for use by subclasses
     *
     * @param desc    column description
     * @param hdr     column header icon
     * @param access  access property name
     * @param active  active property name
     */
    public CaptionColumn(String desc, ImageIcon hdr, String access,
        String active)
    {
        super(desc, hdr, access, active);
    }

    /**
     * Returns the icon to display, if any for the given client
     * and clientgroup.
     *
     * @param    ci   a ClientInfo value
     * @param    cg   a ClientGroup value
     * @return   an Object value
     */
    public Object getValue(ClientInfo ci, ClientGroup cg)
    {
        // Viewing takes precedence over the parent's access and sending icons. A viewer who also
        // has access gets its own icon; a null client falls through to the parent.
        if ((ci != null)
            && ci.getProperty(CaptionProtocol.VIEWING_PROP, false))
        {
            if (ci.getProperty(CaptionProtocol.ACCESS_PROP, false))
            {
                return viewAccessIcon;
            }
            else
            {
                return viewIcon;
            }
        }

        return super.getValue(ci, cg);
    }

    /** Returns true if a change of the given property needs a repaint */
    public boolean needsRepaint(String prop)
    {
        // getValue depends on the viewing property, so its changes must repaint the column too.
        return super.needsRepaint(prop)
            || prop.equals(CaptionProtocol.VIEWING_PROP);
    }

    /**
     * Required my parent to listen for changes to my known
     * properties.
     */
    public void addListeners(ClientList clients, PropertyChangeListener lst)
    {
        // The listener for the viewing property must be added here and removed in removeListeners,
        // or repaints will be missed or leak.
        super.addListeners(clients, lst);
        clients.addClientPropertyChangeListener(CaptionProtocol.VIEWING_PROP, lst);
    }

    /**
     * Required my parent to listen for changes to my known
     * properties.
     */
    public void removeListeners(ClientList clients, PropertyChangeListener lst)
    {
        super.removeListeners(clients, lst);
        clients.removeClientPropertyChangeListener(CaptionProtocol.VIEWING_PROP,
            lst);
    }

    /**
     * When the access column header is clicked we will check if the class
     * user is the chair and then take away user access rights.
     *
     * @param isChair True if the current user has permission to modify  properties.
     */
    public void handleHeaderClick(boolean isChair)
    {
        // Clicks by anyone other than the chair are ignored.
        if (!isChair)
        {
            return;
        }

        ClientList clients = getClientList();
        String accessProp = getAccessProp();
        // Every client's access is revoked inside one change set, and a single commit at the end
        // sends all the changes together rather than one per client.
        PropertyChangeSet changeSet = clients.getConnection()
                                             .getPropertyChangeSet();
        Iterator i = clients.iterator();

        while (i.hasNext())
        {
            ClientInfo ci = (ClientInfo)i.next();
            ci.setProperty(changeSet, accessProp, false);
        }

        changeSet.commit();

    } // end handleHeaderClick()

} // end class CaptionColumn
