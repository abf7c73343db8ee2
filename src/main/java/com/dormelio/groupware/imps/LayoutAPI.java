package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

import javax.swing.Icon;

/**
 * The Layout module provides a convenient, centralized way for providers of
 * module layout presets to distribute and manage various arrangements of the
 * view.
 */
public interface LayoutAPI extends ImpsAPI
{
    /**
     * The only two sizes getLayoutIcon documents for its size argument. Layouts are named by
     * string ids: the values from getLayouts, getCurrentLayout and getDefaultLayout are what the
     * other methods take, and isLayoutValid checks one before use.
     */
    public static final int ICON_SMALL = 16;
    public static final int ICON_MEDIUM = 24;

    /**
     * The property used to change the layout controlled by this IMPS.
     */
    public static final String LAYOUT_PROPERTY = "layoutController";

    /**
     * Returns the identifiers for each layout preset currently supplied.
     *
     * @return list of identifiers for all supported layouts
     */
    public String[] getLayouts();

    /**
     * Returns the identifier for the layout currently in effect.
     *
     * @return identifier for the current layout
     */
    public String getCurrentLayout();

    /**
     * Returns the identifier for the layout to be applied if no preference
     * is available for what specific layout to use.
     *
     * @return identifier for the default layout
     */
    public String getDefaultLayout();

    /**
     * Tests a layout identifier for validity.
     *
     * @param      layout  layout identifier to validate
     * @return     <CODE>true</CODE> if the layout identifier is valid
     */
    public boolean isLayoutValid(String layout);

    /**
     * Tests whether the positions in a specific layout are locked so that a
     * user is not able to modify them.
     *
     * @param  layout  layout identifier to test
     * @return <CODE>true</CODE> if the layout positions are locked
     */
    public boolean isPositionLocked(String layout);

    /**
     * Returns the internationalized user interface string associated with a
     * specific layout.
     *
     * @param layout identifier for the layout for which the display name is
     *  requested
     * @return user interface string to be displayed in association with the
     *  requested layout
     */
    public String getDisplayName(String layout);

    /**
     * Returns the tooltip associated with a layout name.
     *
     * @param layout identifier for the layout for which the tool tip is requested
     * @return tooltip associated with the requested layout
     */
    public String getToolTip(String layout);

    /**
     * Applies the specified layout preset to the container.
     *
     * @param layout the identifier for the layout to apply.
     */
    public void applyLayout(String layout);

    /**
     * Determine if content is shown in a particular layout.
     *
     * @param layout layout whose notion of shown content is of interest.
     *
     * @return true iff layout specifies content is to be shown in this layout.
     */
    public boolean isContentShown(String layout);

    /**
     * Returns the user interface icon associated with the specified layout name.
     *
     * @param layout identifier for the layout for which the icon is requested
     * @param size <CODE>ICON_SMALL</CODE> or <CODE>ICON_MEDIUM</CODE>
     * @return icon associated with the requested layout
     */
    public Icon getLayoutIcon(String layout, int size);
}

// LayoutAPI
