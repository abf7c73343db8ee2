package com.dormelio.groupware.imps.module;

import com.dormelio.framework.imps.ImpsAPI;

import javax.swing.Icon;

/**
 * The API for the layout controller
 */
public interface LayoutAPI extends ImpsAPI
{
	/**
	 * Specifies a small layout icon.
	 */
	static final int ICON_SMALL = 16;

	/**
	 * Specifies a medium layout icon.
	 */
	static final int ICON_MEDIUM = 24;

	/**
	 * This is an internal constant that identifies the property name used by
	 * the the Desktop Controller when it passes the Layout API into modules
	 */
	static final String LAYOUT_PROPERTY = "layoutController";

	/**
	 * Returns an array of the layouts known to the Layout Controller.
	 */
	String[] getLayouts();

	/**
	 * Returns the identifier of the current layout in affect.
	 */
	String getCurrentLayout();

	/**
	 * Returns the identifier of the default layout.
	 */
	String getDefaultLayout();

	/**
	 * Reports whether this identifier identifies a layout known to the layout
	 * controller.
	 */
	boolean isLayoutValid(String uniqueIdentifier);

	/**
	 * Reports whether this layout has a locked dockable area position.
	 */
	boolean isPositionLocked(String uniqueIdentifier);

	/**
	 * Reports whether this layout will show the dockable content. A false value
	 * source hides the content. Note: This will return true even if there is
	 * not any active content. Layout specific dockable content is independent
	 * of the current layout.
	 */
	boolean isContentShown(String uniqueIdentifier);

	/**
	 * Returns the name of the layout that is suitable for display.
	 */
	String getDisplayName(String uniqueIdentifier);

	/**
	 * Returns an icon for the layout.
	 *
	 * @param uniqueIdentifier identifier for the layout
	 * @param iconSize desired size of the icon
	 * @return an icon for the layout
	 */
	Icon getLayoutIcon(String uniqueIdentifier, int iconSize);

	/**
	 * Returns the tool tip for the layout.
	 */
	String getToolTip(String uniqueIdentifier);

	/**
	 * Sets the desktop to its layout identified as uniqueIdentifier.
	 */
	void applyLayout(String uniqueIdentifier);
}
