/*
 * Shows each participant's captioning status in a client-list column by extending the access
 * column with a "caption.viewing" state. getValue gives viewing priority: a viewing client gets
 * one of two icons, chosen by "caption.access", and any other client falls back to the superclass
 * value. needsRepaint, addListeners and removeListeners each add "caption.viewing" to what the
 * superclass already watches, so cells refresh when it changes. A header click by the chair clears
 * the access property on every listed client in one committed change set.
 */
package com.dormelio.groupware.caption.module;

import com.dormelio.groupware.module.AccessInfoColumn;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.PropertyChangeSet;
import com.dormelio.util.I18n;

import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.ImageIcon;

public class CaptionColumn extends AccessInfoColumn
{
	// <editor-fold defaultstate="collapsed" desc="members">
	private static I18n i18n = I18n.create(CaptionColumn.class);
	/**
	 * Used when the client is viewing but lacks "caption.access".
	 */
	private ImageIcon viewIcon = i18n.getIcon("CaptionColumn.viewingIcon");
	/**
	 * Used when the client is both viewing and has "caption.access".
	 */
	private ImageIcon viewAccessIcon = i18n.getIcon("CaptionColumn.viewAccessIcon");
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="constructors">
	/**
	 * Creates a new instance of CaptionColumn
	 */
	public CaptionColumn()
	{
		// Binds the column to "caption.access" as its access property and "caption.sending" as its
		// active property.
		super(i18n.getString(StringsProperties.CAPTIONCOLUMN_DESC),
				i18n.getIcon("CaptionColumn.headerIcon"), "caption.access",
				"caption.sending", 100);

		super.setIcons(
				null,
				i18n.getIcon("CaptionColumn.accessIcon"),
				i18n.getIcon("CaptionColumn.sendingIcon"),
				null,
				i18n.getIcon("CaptionColumn.headerIcon"));

        setHeaderTooltip(i18n.getString(StringsProperties.CAPTIONINFOCOLUMN_COLUMNTOOLTIP), false);
        // The chair variant of the header tooltip is registered with true, the general one with
        // false.
        setHeaderTooltip(i18n.getString(StringsProperties.CAPTIONINFOCOLUMN_COLUMNTOOLTIPCHAIR), true);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="protected methods">
	public CaptionColumn(String desc, ImageIcon hdr, String access, String active)
	{
		super(desc, hdr, access, active);
	}

	@Override
	public boolean needsRepaint(String property)
	{
		return super.needsRepaint(property) || property.equals("caption.viewing");
	}

	@Override
	public Object getValue(ClientInfo clientInfo, ClientGroup group)
	{
		// Worked cases: viewing and access both true gives viewAccessIcon, viewing true with
		// access false gives viewIcon, and viewing false or a null client goes to the superclass
		// whatever access is.
		if(clientInfo != null && clientInfo.getProperty("caption.viewing", false))
		{
			if(clientInfo.getProperty("caption.access", false))
			{
				return viewAccessIcon;
			}
			return viewIcon;
		}
		return super.getValue(clientInfo, group);
	}


	@Override
	public void addListeners(ClientList clients, PropertyChangeListener lst)
	{
		super.addListeners(clients, lst);

		clients.addClientPropertyChangeListener("caption.viewing", lst);
	}

	@Override
	public void removeListeners(ClientList clients, PropertyChangeListener lst)
	{
		super.removeListeners(clients, lst);

		clients.removeClientPropertyChangeListener("caption.viewing", lst);
	}

    /**
     * Invoked when the header for this column is clicked. If someone other than the chair
     * clicks, nothing happens.
     *
     * @param	isChair true if the user is the chair, false otherwise.
     */
    public void handleHeaderClick(boolean isChair)
    {
        if(!isChair) return;

        ClientList clients = getClientList();
        // Whatever access property the superclass holds: "caption.access" from the no-arg
        // constructor, or the caller's value from the other one.
        String accessProp = getAccessProp();

        PropertyChangeSet changeSet = clients.getConnection().getPropertyChangeSet();

        Iterator i = clients.iterator();
        while(i.hasNext())
        {
            ClientInfo ci = (ClientInfo)i.next();
            // Changes are queued in the change set rather than applied one client at a time.
            ci.setProperty(changeSet, accessProp, false);
        }

        // A single commit sends all the cleared access flags together.
        changeSet.commit();
    }
// </editor-fold>
}
