/*
 * Supplies the icon shown for each client in a video column of a client list. When videoFloor is
 * set, videoActive chooses between the active and access icon families; otherwise the no-access
 * family is used, and the videoStatus property picks the member of the family. Each family is
 * built once at construction from one base icon by painting small red and yellow squares onto
 * copies. Listeners and needsRepaint cover the same three client properties, so any of their
 * changes redraws the cell.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.groupware.AccessInfoColumn;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;

/**
 * This column displays an icon indicating whether the client user has video
 * access.
 */

public class VideoInfoColumn
	extends AccessInfoColumn
{
	/**
	 * The red square covers a 5x5 area at (0, 5), just below the yellow one at the top-left
	 * corner.
	 */
	private static final int RED_ARGB = 0xffff0000;
	private static final int RED_H = 5;

	private static final int RED_W = 5;
	private static final int RED_X = 0;

	private static final int RED_Y = 5;
	/**
	 * Family members are indexed by videoStatus: 0 plain, 1 red, 2 yellow, 3 both; a status
	 * outside 0 to 3 indexes past the array.
	 */
	private static final int STATUS_CNT = 4;
	private static final int YELLOW_ARGB = 0xffffa000;
	private static final int YELLOW_H = 5;
	private static final int YELLOW_W = 5;
	private static final int YELLOW_X = 0;
	private static final int YELLOW_Y = 0;

	private ImageIcon[] activeIcons;
	private ImageIcon groupIcon;
	private I18n i18n = new I18n(this);
	private ImageIcon[] offIcons;
	private ImageIcon[] onIcons;

	public VideoInfoColumn(String desc, ImageIcon hdrIcon)
	{
		super(desc, hdrIcon, "videoFloor", null);

		activeIcons = createIconFamily("VideoModule.vicActiveIcon");
		groupIcon = i18n.getIcon("VideoModule.vicHeaderIcon");
		offIcons = createIconFamily("VideoModule.vicNoAccessIcon");
		onIcons = createIconFamily("VideoModule.vicAccessIcon");

		setHeaderTooltip(
			i18n.getString(StringsProperties.VIDEOINFOCOLUMN_COLUMNTOOLTIP),
			false);
		setHeaderTooltip(
			i18n.getString(
				StringsProperties.VIDEOINFOCOLUMN_COLUMNTOOLTIPCHAIR), true);
	}

	public void addListeners(ClientList clients, PropertyChangeListener pcl)
	{
		super.addListeners(clients, pcl);

		clients.addClientPropertyChangeListener("videoActive", pcl);
		clients.addClientPropertyChangeListener("videoFloor", pcl);
		clients.addClientPropertyChangeListener("videoStatus", pcl);
	}

	/**
	 * Copies the icon into a new ARGB image of the same size and fills an opaque square on it; the
	 * source icon is left unchanged.
	 */
	private ImageIcon compositeStatus(ImageIcon src, int x, int y, int w,
			int h, int argb)
	{
		Color col = new Color(argb, true);
		BufferedImage img = new BufferedImage(src.getIconWidth(),
				src.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = null;

		try {
			g = img.createGraphics();
			g.drawImage(src.getImage(), 0, 0, null);
			g.setColor(col);
			g.fillRect(x, y, w, h);
		}
		finally {
			if (g != null) {
				g.dispose();
			}
		}

		return new ImageIcon(img);
	}

	private ImageIcon[] createIconFamily(String baseIconName)
	{
		ImageIcon baseIcon = i18n.getIcon(baseIconName);
		ImageIcon[] iconFamily = new ImageIcon[STATUS_CNT];

		iconFamily[0] = baseIcon;

		iconFamily[1] = compositeStatus(baseIcon, RED_X, RED_Y, RED_W, RED_H,
				RED_ARGB);
		AccessibilityUtils.copyAccessibleInfo(baseIcon, iconFamily[1]);
		iconFamily[2] = compositeStatus(baseIcon, YELLOW_X, YELLOW_Y,
				YELLOW_W, YELLOW_H, YELLOW_ARGB);
		AccessibilityUtils.copyAccessibleInfo(baseIcon, iconFamily[2]);

		// Built from the red member, so it carries both squares; accessible information is copied
		// from the base icon to each new member.
		iconFamily[3] = compositeStatus(iconFamily[1], YELLOW_X, YELLOW_Y,
				YELLOW_W, YELLOW_H, YELLOW_ARGB);
		AccessibilityUtils.copyAccessibleInfo(baseIcon, iconFamily[3]);

		return iconFamily;
	}

	/**
	 * A null client means a group row, which gets the header icon. For example, videoFloor true,
	 * videoActive false and videoStatus 2 give onIcons[2], the access icon with a yellow square.
	 */
	public Object getValue(ClientInfo ci, ClientGroup cg)
	{
		Object value;

		if (ci == null) {
			value = groupIcon;
		}
		else {
			int statusIdx = ci.getProperty("videoStatus", 0);

			if (ci.getProperty("videoFloor", false)) {
				value = ci.getProperty("videoActive", false)
						? activeIcons[statusIdx]
						: onIcons[statusIdx];
			}
			else {
				value = offIcons[statusIdx];
			}
		}

		return value;
	}

	public Class getValueClass()
	{
		return ImageIcon.class;
	}

	/**
	 * Matches the three properties registered in addListeners, so only their changes cause a
	 * repaint.
	 */
	public boolean needsRepaint(String prop)
	{
		return prop.equals("videoActive") || prop.equals("videoFloor")
				|| prop.equals("videoStatus");
	}

	public void removeListeners(ClientList clients, PropertyChangeListener pcl)
	{
		super.removeListeners(clients, pcl);

		clients.removeClientPropertyChangeListener("videoActive", pcl);
		clients.removeClientPropertyChangeListener("videoFloor", pcl);
		clients.removeClientPropertyChangeListener("videoStatus", pcl);
	}
}
