/*
 * Supplies the icon shown in a client-list column for each client's video state. The constructor
 * builds three four-icon arrays (active, access and no-access), each holding a base icon and three
 * filtered copies of it. getValue picks an array from the boolean client properties "videoFloor"
 * and "videoActive" and indexes it by the integer "videoStatus", while group rows get one header
 * icon. addListeners, removeListeners and needsRepaint name the same three properties, so a change
 * to any of them leads to a repaint of this column.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.groupware.AccessInfoColumn;
import com.dormelio.groupware.StatusImageFilter;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;

import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;

public class VideoInfoColumn extends AccessInfoColumn
{
	/**
	 * Colour and position/size arguments for the red StatusImageFilter; the yellow constants below
	 * are partly derived from these.
	 */
	private static final int RED_X	= 0;
	private static final int RED_Y	= 5;
	private static final int RED_W	= 5;
	private static final int RED_H	= 5;
	private static final int RED_ARGB = 0xFFFF0000;

    private static final int YELLOW_X    = RED_X;
    private static final int YELLOW_Y    = 0;
    /**
     * Evaluates to 0 + 5 = 5, so it equals RED_W only while RED_X stays 0.
     */
    private static final int YELLOW_W    = YELLOW_X + RED_W;
    private static final int YELLOW_H    = 5;
    private static final int YELLOW_ARGB = 0xFFFFA000;

    /**
     * Length of each icon array, so "videoStatus" must lie in 0 to 3 or getValue throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int    STATUS_CNT = 4;

    private I18n i18n = new I18n(this);

    /**
     * Each array holds STATUS_CNT icons indexed by the client's "videoStatus" value.
     */
    private ImageIcon[] activeIcons;
    private ImageIcon   groupIcon;
    private ImageIcon[] offIcons;
    private ImageIcon[] onIcons;

    /**
     * Creates the video column.
     *
     * @param description column description
     * @param headerIcon column header icon
     */
    public VideoInfoColumn(String description, ImageIcon headerIcon)
    {
        // Hands the superclass "videoFloor", the same property getValue reads to choose between
        // access and no-access icons.
        super(description, headerIcon, "videoFloor", null);

        this.activeIcons = createIconFamily("VideoModule.vicActiveIcon");
        this.groupIcon   = i18n.getIcon("VideoModule.vicHeaderIcon");
        this.offIcons    = createIconFamily("VideoModule.vicNoAccessIcon");
        this.onIcons     = createIconFamily("VideoModule.vicAccessIcon");
    }

    public void addListeners(ClientList clients, PropertyChangeListener pcl)
    {
        super.addListeners(clients, pcl);

        // Keep these three names in step with needsRepaint and removeListeners, or changes will be
        // missed or listeners left behind.
        clients.addClientPropertyChangeListener("videoActive", pcl);
        clients.addClientPropertyChangeListener("videoFloor", pcl);
        clients.addClientPropertyChangeListener("videoStatus", pcl);
    }

    // Builds the base icon plus its red, yellow and red+yellow status variants
    private ImageIcon[] createIconFamily(String baseIconName)
    {
        // getIcon must return a non-null icon, because getImage is called on it below.
        final ImageIcon      baseIcon     = i18n.getIcon(baseIconName);
        final ImageIcon[]    iconFamily   = new ImageIcon[STATUS_CNT];
        final StatusImageFilter filter       = new StatusImageFilter(RED_ARGB, RED_X, RED_Y, RED_W, RED_H);
        final Toolkit           toolkit      = Toolkit.getDefaultToolkit();

        final StatusImageFilter filter2      = new StatusImageFilter(YELLOW_ARGB,
            YELLOW_X, YELLOW_Y, YELLOW_W, YELLOW_H);

        iconFamily[0] = baseIcon;

        iconFamily[1] = new ImageIcon(toolkit.createImage(
                    new FilteredImageSource(baseIcon.getImage().getSource(), filter)));

        iconFamily[2] = new ImageIcon(toolkit.createImage(
                    new FilteredImageSource(baseIcon.getImage().getSource(), filter2)));

        // Runs the yellow filter over the red-filtered image, so index 3 carries both changes
        // rather than yellow alone.
        iconFamily[3] = new ImageIcon(toolkit.createImage(
                    new FilteredImageSource(iconFamily[1].getImage().getSource(), filter2)));

        return iconFamily;
    }

    public Object getValue(ClientInfo ci, ClientGroup cg)
    {
        Object result;

        if (ci == null)
        {
            result = groupIcon;
        }
        else
        {
            // A client that never set "videoStatus" gets index 0, the unfiltered base icon.
            final int  statusIdx = ci.getProperty("videoStatus", 0);

            // Floor access decides first: without it offIcons is used even when "videoActive" is
            // true; with it, "videoActive" picks activeIcons over onIcons.
            if (ci.getProperty("videoFloor", false))
            {
                if (ci.getProperty("videoActive", false))
                {
                    result = activeIcons[statusIdx];
                }
                else
                {
                    result = onIcons[statusIdx];
                }
            }
            else
            {
                result = offIcons[statusIdx];
            }
        }

        return result;
    }

    private static Class imageIconClass;
    public Class getValueClass()
    {
        // Loads the class once and caches it in the static field for later calls.
        return (imageIconClass == null)? (imageIconClass =
                loadClass("javax.swing.ImageIcon")) : imageIconClass;
    }

    public boolean needsRepaint(String prop)
    {
        return prop.equals("videoActive") ||
            prop.equals("videoFloor") ||
            prop.equals("videoStatus");
    }

    public void removeListeners(ClientList clients, PropertyChangeListener pcl)
    {
        super.removeListeners(clients, pcl);

        clients.removeClientPropertyChangeListener("videoActive", pcl);
        clients.removeClientPropertyChangeListener("videoFloor", pcl);
        clients.removeClientPropertyChangeListener("videoStatus", pcl);
    }

    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // Rethrown as an Error, so callers need no checked-exception handling.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
