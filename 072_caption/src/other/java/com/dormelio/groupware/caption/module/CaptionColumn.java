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
 * Class to implement the caption access information column for the participant
 * list.  An icon is displayed if a participant is allowed to sent or view
 * captions.
 *
 */
public class CaptionColumn
    extends AccessInfoColumn
{
    /** Internationalization object. */
    private static I18n              i18n                    = new I18n(CaptionColumn.class);

    /** The icon used by clients that are viewing captions. */
    private ImageIcon                viewIcon         = i18n.getIcon("CaptionColumn.viewingIcon");

    /** The icon used by users that can view captions. */
    private ImageIcon                viewAccessIcon = i18n
                                                              .getIcon("CaptionColumn.viewAccessIcon");

    /**
     * Creates a new <code>Column</code> instance.
     */
    public CaptionColumn()
    {
        // ACCESS_PROP is the column's access property and SENDING_PROP its active property.
        // VIEWING_PROP is layered on top in getValue.
        super(i18n.getString(StringsProperties.CAPTIONCOLUMN_DESC), i18n.getIcon("CaptionColumn.headerIcon"), CaptionProtocol.ACCESS_PROP,
                CaptionProtocol.SENDING_PROP);
        super.setIcons(null, i18n.getIcon("CaptionColumn.accessIcon"), i18n.getIcon("CaptionColumn.sendingIcon"), null, i18n.getIcon("CaptionColumn.headerIcon"));
        // There are separate header tooltips for non-chair (false) and chair (true) viewers.
        setHeaderTooltip(i18n.getString(StringsProperties.CAPTIONINFOCOLUMN_COLUMNTOOLTIP), false);
        setHeaderTooltip(i18n.getString(StringsProperties.CAPTIONINFOCOLUMN_COLUMNTOOLTIPCHAIR), true);
    }


    /**
     * @inheritDoc
     *
     */
    public Object getValue(ClientInfo ci, ClientGroup cg)
    {
        Object result;

        // Viewing takes precedence over the superclass icons. A viewer with access shows
        // viewAccessIcon, and one without shows viewIcon. A null client falls through to the
        // superclass.
        if ((ci != null) && (ci.getProperty(CaptionProtocol.VIEWING_PROP, false)))
        {
            if (ci.getProperty(CaptionProtocol.ACCESS_PROP, false))
                result = viewAccessIcon;
            else
                result = viewIcon;
        }
        else
            result = super.getValue(ci, cg);

        return (result);
    }

    /**
     * Creates a new <code>Column</code> instance.
     *
     *
     * @param  desc            Description of the column.
     * @param  hdr             The header icon.
     * @param  access          The property access string.
     * @param  active          The property active string.
     */
    public CaptionColumn(String desc,
                         ImageIcon hdr,
                         String access,
                         String active)
    {
        super(desc, hdr, access, active);
    }


    /**
     * @inheritDoc
     *
     */
    public boolean needsRepaint(String property)
    {
        // getValue depends on VIEWING_PROP, so its changes must also trigger a repaint. The
        // listener added in addListeners delivers them.
        return (super.needsRepaint(property)
                    || property.equals(CaptionProtocol.VIEWING_PROP));
    }


    /**
     * @inheritDoc
     *
     */
    public void addListeners(ClientList clients,
                             PropertyChangeListener pcl)
    {
        super.addListeners(clients, pcl);
        // This must stay symmetric with removeListeners so the same listener is later detached
        // from VIEWING_PROP.
        clients.addClientPropertyChangeListener(CaptionProtocol.VIEWING_PROP, pcl);
    }


    /**
     * @inheritDoc
     *
     */
    public void removeListeners(ClientList clients,
                                PropertyChangeListener pcl)
    {
        super.removeListeners(clients, pcl);
        clients.removeClientPropertyChangeListener(CaptionProtocol.VIEWING_PROP, pcl);
    }

    /**
     * Called when the header is clicked.  Chair only functionality.
     */
    public void handleHeaderClick(boolean chair)
    {
        // Only the chair can clear access. Clicks from anyone else are ignored.
        if (!chair)
            return;

        ClientList clients      = getClientList();
        String access     = getAccessProp();
        PropertyChangeSet pcs = clients.getConnection()
                                       .getPropertyChangeSet();

        // Access is cleared for every client in one change set. Sending and viewing properties are
        // left as they are.
        for (Iterator i = clients.iterator(); i.hasNext();)
        {
            ClientInfo ci = (ClientInfo)i.next();

            ci.setProperty(pcs, access, false);
        }

        // None of the access changes above take effect until this commit.
        pcs.commit();
    }
}
