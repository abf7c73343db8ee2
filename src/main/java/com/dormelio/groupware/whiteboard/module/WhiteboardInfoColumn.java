package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.groupware.StatusImageFilter;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.PropertyChangeSet;
import com.dormelio.util.I18n;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.ImageIcon;

/**
 * The whiteboard info column.
 *
 */
public class WhiteboardInfoColumn
    implements ParticipantInfoColumn
{
    private I18n i18n = I18n.create(this);

    // Matrix indices for ICONS.
    private static final int OFF_ICON = 0;
    /**
     * Type indices are combined with | in getValue. OFF_ACTIVE_ICON 1 | ON_ICON 2 gives
     * ON_ACTIVE_ICON 3, so an active client gets index 3 when it holds the floor, else 1.
     */
    private static final int OFF_ACTIVE_ICON = 1;
    private static final int ON_ICON = 2;
    private static final int ON_ACTIVE_ICON = 3;
    private static final int ICON_TYPES = 4;

    /**
     * Colour indices are bit flags: RED_ICON | YELLOW_ICON gives 3, which is RED_YELLOW_ICON, used
     * when both status properties are set.
     */
    private static final int COLORLESS_ICON = 0;
    private static final int RED_ICON = 1;
    private static final int YELLOW_ICON = 2;
    private static final int RED_YELLOW_ICON = 3;
    private static final int ICON_COLORS = 4;

    /**
     * Tints applied over the colourless icons to build the red and yellow rows.
     */
    private StatusImageFilter redFilter = new StatusImageFilter(0xffff0000, 0x0, 5, 5, 5);
    private StatusImageFilter yellowFilter = new StatusImageFilter(0xffffa000, 0x0, 0, 5, 5);

    private String description;
    private ImageIcon header;

    private String accessProp;
    private String activeProp;
    private String statusYellowProp;
    private String statusRedProp;

    /**
     * Rows are colours and columns are types. Row 0 holds the icons passed to setIcons, and rows 1
     * to 3 are derived from it.
     */
    private ImageIcon[][] icons = new ImageIcon[ICON_COLORS] [ICON_TYPES];
    private ImageIcon grpIcon;

    private ClientList clients;

    /**
     * Create a whiteboard info column.
     */
    public WhiteboardInfoColumn(String desc, ImageIcon hdr)
    {
        grpIcon = null;
        clients = null;
        description = desc;
        header = hdr;

        // Client property names this column reads and listens to. The first is the one a chair
        // click flips.
        accessProp = "whiteboardFloor";
        activeProp = "whiteboardActive";
        statusYellowProp = "whiteboardYellowStatus";
        statusRedProp = "whiteboardRedStatus";
    }

    /**
     * Builds red, yellow and red-yellow variants of each colourless icon. Where a colourless icon
     * is null, the derived slots keep their previous value, which starts as null.
     */
    public void setIcons(ImageIcon off, ImageIcon off_active,
        ImageIcon on, ImageIcon active, ImageIcon grp)
    {
        icons[COLORLESS_ICON][OFF_ICON] = off;
        icons[COLORLESS_ICON][OFF_ACTIVE_ICON] = off_active;
        icons[COLORLESS_ICON][ON_ICON] = on;
        icons[COLORLESS_ICON][ON_ACTIVE_ICON] = active;
        grpIcon = grp;

        for (int iconType = OFF_ICON; iconType < ICON_TYPES; ++iconType)
        {
            // Starts at 1 because row 0 holds the supplied icons.
            for (int iconColor = 1; iconColor < ICON_COLORS; ++iconColor)
            {
                // Use the colorless icon to build the colored one.
                ImageIcon newIcon = icons[COLORLESS_ICON][iconType];

                if (newIcon != null)
                {
                    ImageProducer orig = newIcon.getImage().getSource();

                    switch (iconColor)
                    {
                        case RED_ICON:
                            {
                                FilteredImageSource src =
                                    new FilteredImageSource(orig, redFilter);
                                Image im = Toolkit.getDefaultToolkit().createImage(src);

                                icons[iconColor][iconType] = new ImageIcon(im);
                                break;
                            }

                        case YELLOW_ICON:
                            {
                                FilteredImageSource src =
                                    new FilteredImageSource(orig, yellowFilter);
                                Image im = Toolkit.getDefaultToolkit().createImage(src);

                                icons[iconColor][iconType] = new ImageIcon(im);
                                break;
                            }

                        case RED_YELLOW_ICON:
                            {
                                // Apply yellow first.
                                FilteredImageSource src =
                                    new FilteredImageSource(orig, yellowFilter);
                                Image im = Toolkit.getDefaultToolkit().createImage(src);
                                newIcon = new ImageIcon(im);

                                // Now apply red filter on top of that.
                                orig = newIcon.getImage().getSource();
                                src = new FilteredImageSource(orig, redFilter);
                                im = Toolkit.getDefaultToolkit().createImage(src);

                                icons[iconColor][iconType] = new ImageIcon(im);
                                break;
                            }

                        default:
                            // Default is to leave it just as the colorless icon.
                            icons[iconColor][iconType] = newIcon;
                            break;
                    }
                }
            }
        }

        // The participant list reads each value's accessible name.
        String[] names = { "WhiteboardModule.offIcon.accessibleName",
            "WhiteboardModule.offActive.accessibleName", "WhiteboardModule.accessIcon.accessibleName",
            "WhiteboardModule.activeIcon.accessibleName" };

        for (int iconType = OFF_ICON; iconType < ICON_TYPES; ++iconType)
            for (int iconColor = 0; iconColor < ICON_COLORS; ++iconColor)
                describe(icons[iconColor][iconType], names[iconType]);
        describe(grpIcon, "WhiteboardModule.headerIcon.accessibleName");
    }

    private void describe(ImageIcon icon, String key)
    {
        if (icon != null && icon.getAccessibleContext().getAccessibleName() == null)
        {
            icon.setDescription(i18n.getString(key));
            icon.getAccessibleContext().setAccessibleName(icon.getDescription());
        }
    }

    /**
     * Get the description of the column.
     *
     * @return the description of the column.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Get the icon to use in the column header.
     *
     * @return the icon to use in the column header (null for none).
     */
    public ImageIcon getHeaderIcon()
    {
        return header;
    }

    /**
     * Get the tooltip to use in the column header.
     *
     * @param isChair true if the current user is chair, false otherwise.
     * @return the tooltip to use in the column header (null for none).
     */
    public String getHeaderTooltip(boolean isChair)
    {
        return isChair ? i18n.getString("WhiteboardInfoColumn.columnTooltipChair")
            : i18n.getString("WhiteboardInfoColumn.columnTooltip");
    }

    /**
     * Get the Class for the column values.
     *
     * @return the Class for the column values.
     */
    public Class getValueClass()
    {
        // With no ON icon the column shows plain Booleans, matching getValue returning the floor
        // property directly.
        return (icons[COLORLESS_ICON][ON_ICON] == null)
            ? Boolean.class
            : ImageIcon.class;
    }

    /**
     * Get the value of the column.
     *
     * @param ci the ClientInfo (null if this is for a group).
     * @param cg the ClientGroup (null if this is for a client).
     * @return the value of the column (null for blank column).
     */
    public Object getValue(ClientInfo ci, ClientGroup cg)
    {
        int iconType = OFF_ICON;
        int iconColor = COLORLESS_ICON;

        // Group rows, where ci is null, always get grpIcon, which may be null.
        if (ci != null)
        {
            if (icons[COLORLESS_ICON][ON_ICON] == null)
                return (Boolean)ci.getProperty(accessProp);

            // The active state is used only when an active icon was supplied.
            if ((icons[COLORLESS_ICON][ON_ACTIVE_ICON] != null) &&
                (activeProp != null) && ci.getProperty(activeProp, false))
            {
                iconType |= OFF_ACTIVE_ICON;
            }

            if (ci.getProperty(accessProp, false))
                iconType |= ON_ICON;

            if (ci.getProperty(statusRedProp, false))
                iconColor |= RED_ICON;

            if (ci.getProperty(statusYellowProp, false))
                iconColor |= YELLOW_ICON;

            return icons[iconColor][iconType];
        }
        else
            return grpIcon;
    }

    /**
     * Get the width of the column.
     *
     * @return the width of the column (-1 for default).
     */
    public int getColumnWidth()
    {
        return 20;
    }

    /**
     * Test if a property change should cause a repaint.
     *
     * @param prop the name of the changed property.
     */
    public boolean needsRepaint(String prop)
    {
        // prop must be non-null.
        if (prop.equals(accessProp))
            return true;

        if ((activeProp != null) && prop.equals(activeProp))
            return true;

        if ((statusRedProp != null) && prop.equals(statusRedProp))
            return true;

        if ((statusYellowProp != null) && prop.equals(statusYellowProp))
            return true;

        return false;
    }

    /**
     * Add the column to the given client list as a property change listener.
     *
     * @param clients the client list to listen for property changes in.
     * @param lst the property change listener to use.
     */
    public void addListeners(ClientList clients, PropertyChangeListener lst)
    {
        // The list is kept for the click handlers, so handleGroupClick and handleHeaderClick need
        // addListeners called first and removeListeners not called since.
        this.clients = clients;

        clients.addClientPropertyChangeListener(accessProp, lst);

        if (activeProp != null)
            clients.addClientPropertyChangeListener(activeProp, lst);

        if (statusRedProp != null)
            clients.addClientPropertyChangeListener(statusRedProp, lst);

        if (statusYellowProp != null)
            clients.addClientPropertyChangeListener(statusYellowProp, lst);
    }

    /**
     * Remove the column from the given client list as a property change listener.
     *
     * @param clients the client list to stop listening for property changes in.
     * @param lst the property change listener to use.
     */
    public void removeListeners(ClientList clients, PropertyChangeListener lst)
    {
        clients.removeClientPropertyChangeListener(accessProp, lst);

        if (activeProp != null)
            clients.removeClientPropertyChangeListener(activeProp, lst);

        if (statusRedProp != null)
            clients.removeClientPropertyChangeListener(statusRedProp, lst);

        if (statusYellowProp != null)
            clients.removeClientPropertyChangeListener(statusYellowProp, lst);

        this.clients = null;
    }

    /**
     * Handle a single-click in the column.
     *
     * @param ci the ClientInfo clicked on.
     * @param isChair true if the current user is chair, false otherwise.
     */
    public void handleClick(ClientInfo ci,
        boolean isChair)
    {
        // Only the chair may toggle a client's floor property.
        if (!isChair)
            return;

        boolean current = ci.getProperty(accessProp, false);

        ci.setProperty(accessProp, !current);
    }

    /**
     * Handle a click on a group in the column.
     *
     * @param cg the ClientGroup clicked on.
     * @param isChair true if the current user is chair, false otherwise.
     */
    public void handleGroupClick(ClientGroup cg,
        boolean isChair)
    {
        if (!isChair)
            return;

        // First pass: off ends true if any visible non-chair member lacks the floor. Second pass
        // sets every such member to off, so a group where anyone lacks it gains the floor, and a
        // group where all have it loses it. Chair members and hidden clients are not changed.
        boolean off = false;
        Chair chair = ChairProtocol.getChair(clients);

        for (Iterator it = cg.iterator(); it.hasNext(); )
        {
            ClientInfo ci = (ClientInfo)it.next();

            if (!chair.contains(ci.getAddress()) && ci.isVisible())
                off |= !ci.getProperty(accessProp, false);
        }

        // All changes go into one change set, committed once after the loop.
        PropertyChangeSet changeSet =
            clients.getConnection().getPropertyChangeSet();

        for (Iterator it = cg.iterator(); it.hasNext(); )
        {
            ClientInfo ci = (ClientInfo)it.next();

            if (!chair.contains(ci.getAddress()) && ci.isVisible())
                ci.setProperty(changeSet, accessProp, off);
        }
        changeSet.commit();
    }

    /**
     * Handle a click on the column header.
     *
     * @param isChair true if the current user is chair, false otherwise.
     */
    public void handleHeaderClick(boolean isChair)
    {
        if (!isChair)
            return;

        // Same rule as handleGroupClick, applied to every client in the list.
        boolean off = false;
        Chair chair = ChairProtocol.getChair(clients);

        for (Iterator it = clients.iterator(); it.hasNext(); )
        {
            ClientInfo ci = (ClientInfo)it.next();

            if (!chair.contains(ci.getAddress()) && ci.isVisible())
                off |= !ci.getProperty(accessProp, false);
        }

        PropertyChangeSet changeSet =
            clients.getConnection().getPropertyChangeSet();

        for (Iterator it = clients.iterator(); it.hasNext(); )
        {
            ClientInfo ci = (ClientInfo)it.next();

            if (!chair.contains(ci.getAddress()) && ci.isVisible())
                ci.setProperty(changeSet, accessProp, off);
        }
        changeSet.commit();
    }
}
