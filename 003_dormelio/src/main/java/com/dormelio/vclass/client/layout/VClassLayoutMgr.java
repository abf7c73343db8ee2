package com.dormelio.vclass.client.layout;

import com.dormelio.util.Debug;
import com.dormelio.vclass.VClassFlags;
import com.dormelio.vclass.client.VClassToolPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;

import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

/**
 * This class manages the window bounds and saves/restores layout
 * information over layout changes.
 *
 */
class VClassLayoutMgr {
    /** the necessary on-screen components */
    private RootPaneContainer root = null;
    private Container rootComponent = null;
    private VClassToolPanel toolBar = null;
    private JPanel statusBar = null;
    private JPanel playbackPane = null;
    /** the desktop layout info used for the full client layout */
    private Rectangle fullLayout = null;
    /** the desktop layout info when full display is overriden */
    private Rectangle currLayout = null;
    /** the desktop content area */
    private Rectangle content = null;
    /** the translation applied to the desktop */
    private Point translation = null;
    /** True if the window has been moved */
    private boolean moved = false;

    /** True if presentation status window is directly stacked on playback pane */
    private boolean statusStacked = false;

    /**
     * Creates a new VClassLayoutMgr.
     *
     * @param root the root component that needs to be resized
     * @param toolBar the toolbar that indicates the margins
     * @param statusBar the status bar for extra space
     * @param playbackPane the presentation playback pane
     * @param statusStacked true if presentation status window is directly
     * stacked on playback pane; false otherwise
     * @param originalBounds the original bounds of the client window
     */
    public VClassLayoutMgr(RootPaneContainer root, VClassToolPanel toolBar, JPanel statusBar, JPanel playbackPane,
        boolean statusStacked, Rectangle originalBounds)
    {
        this.root = root;
        // The root must also be a Container, or this cast fails.
        this.rootComponent = (Container)root;
        this.toolBar = toolBar;
        this.statusBar = statusBar;
        this.playbackPane = playbackPane;
        this.statusStacked = statusStacked;

        // The original bounds are reduced to a layout region at 0,0 by removing the window
        // decorations. Null bounds leave no full layout saved.
        Rectangle r = originalBounds != null ?
            new Rectangle(originalBounds) :
            null;

        if (r != null) {
            r.x = 0;
            r.y = 0;

            Rectangle ins = getInsets();

            r.height -= ins.height;
            r.width -= ins.width;
        }

        this.fullLayout = r;
    }

    /**
     * Get the window bounds for the current layout.
     *
     * @return a bounds object
     */
    public Rectangle getWindowBounds() {
        Rectangle insets = getInsets();
        Rectangle layer = getLayoutRegion();
        Rectangle bounds = rootComponent.getBounds();

        // The window keeps its position. Its size becomes the layout region plus the decoration
        // insets.
        bounds.width = layer.width + insets.width;
        bounds.height = layer.height + insets.height;

        return bounds;
    }

    /**
     * Get the layout region of the client without taking into
     * account restored window sizes.
     *
     * @return a rectangle
     */
    private Rectangle getRawLayoutRegion() {
        Rectangle region = root.getLayeredPane().getBounds();
        JMenuBar menus = root.getRootPane().getJMenuBar();
        int statusHeight = statusBar == null ? 0 : statusBar.getHeight();
        int playbackHeight = playbackPane == null ? 0 : playbackPane.getHeight();

        region.height -= menus == null ? 0 : menus.getHeight();
        if (statusStacked) {
            // A stacked status bar sits on the playback pane, so both heights are removed, less 2
            // pixels. Otherwise only the taller of the two is removed.
            region.height -= statusHeight + playbackHeight - 2;
        } else {
            region.height -= Math.max(statusHeight, playbackHeight);
        }

        return region;
    }

    /**
     * Gets the layout region including the full layout area from
     * window resizes.
     *
     * @return a rectangle
     */
    private Rectangle getLayoutRegion() {
        // A saved full layout takes precedence over the live region.
        if (fullLayout != null) {
            return fullLayout;
        }
        return getRawLayoutRegion();
    }

    /**
     * Gets the currently available desktop rectangle with respect to the
     * known layout area.
     *
     * @return a rectangle
     */
    public Rectangle getDesktopRect() {
        return layoutToDesktop(getLayoutRegion());
    }

    /**
     * Gets the raw desktop rectangle with respect to the know layout area.
     *
     * @return a rectangle
     */
    public Rectangle getRawDesktopRect() {
        return layoutToDesktop(getRawLayoutRegion());
    }

    /**
     * Gets the content rectangle indicated by the layout.
     *
     * @return a rectangle
     */
    public Rectangle getContentRect() {
        return content;
    }

    /**
     * Inform the manager of window resizes so that the full desktop
     * layout can be resized as well.
     */
    public void resized() {
        if ((fullLayout != null) && (currLayout != null)) {
            Rectangle rect = getRawLayoutRegion();
            double xScale = ((float)fullLayout.width / currLayout.width);
            double yScale = ((float)fullLayout.height / currLayout.height);
            Dimension size = rect.getSize();

            size.width = fullLayout.width;
            // Only the height is scaled. Example: full height 600, previous current height 400,
            // new raw height 500 gives 500 * 1.5 = 750. The width stays at the full width.
            size.height = (int)((double)size.height * yScale);
            fullLayout = new Rectangle(rect.getLocation(), size);

            currLayout = new Rectangle(rect);
        }
    }

    /**
     * Gets the window decoration insets.
     *
     * @return a rectangle with the insets
     */
    private Rectangle getInsets() {
        // The insets are the difference between the whole window and the raw layout region,
        // covering decorations, menu bar and bottom panes.
        Rectangle whole = rootComponent.getBounds();
        Rectangle layered = getRawLayoutRegion();

        return new Rectangle(0, 0, whole.width - layered.width, whole.height - layered.height);
    }

    /**
     * Get absolute desktop location of the core.
     *
     * @return a point
     */
    private Point getOffset(VClassLayout layout) {
        int x = 0;
        int y = 0;
        Component c = root.getLayeredPane();
        Point p = null;
        JMenuBar menus = root.getRootPane().getJMenuBar();

        // Sums each ancestor's location up to the root, giving the layered pane's position inside
        // the root.
        while (c != root) {
            p = c.getLocation();
            x += p.x;
            y += p.y;
            c = c.getParent();
        }

        Point offset = new Point(x, y);

        // The menu bar sits above the layered pane and pushes the usable area down.
        offset.translate(0, menus == null ? 0 : menus.getHeight());

        int delta;

        // orientation 1 is vertical
        if (toolBar.getOrientation() == 1) {
            delta = toolBar.getPreferredSize().width;
        } else {
            delta = toolBar.getPreferredSize().height;
        }

        // The delta is measured from the toolbar's current orientation, but the direction of the
        // shift follows the orientation the new layout will use.
        if (layout.getToolBarOrientation() == 1) {
            offset.translate(delta, 0);
        } else {
            offset.translate(0, delta);
        }

        return offset;
    }

    /**
     * Gets the origin of the desktop area that is occupied by the root-frame
     * of the core.  This location is the left/top corner, not the content
     * are.
     *
     * @return a point
     */
    private Point getOrigin() {
        int x = 0;
        int y = 0;
        Component c = root.getLayeredPane();
        Point origin = rootComponent.getLocation();
        Point p = null;
        JMenuBar menus = root.getRootPane().getJMenuBar();

        while (c != root) {
            p = c.getLocation();
            x += p.x;
            y += p.y;
            c = c.getParent();
        }

        origin.translate(x, y);
        origin.translate(0, menus == null ? 0 : menus.getHeight());

        // Orientations other than 0 or 1 leave the origin unshifted, as in the other toolbar
        // switches.
        switch (toolBar.getOrientation()) {
            case 0:
                origin.translate(0, toolBar.getPreferredSize().height);
                break;
            case 1:
                origin.translate(toolBar.getPreferredSize().width, 0);
                break;
        }

        // The active translation is undone so the layout sees the untranslated origin.
        if (translation != null) {
            origin.translate(-translation.x, -translation.y);
        }

        return origin;
    }

    /**
     * Remove the toolbar area from the rectangle to give the area
     * available for desktop content.
     *
     * @param rect a rectangle
     *
     * @return a rectangle
     */
    private Rectangle layoutToDesktop(Rectangle rect) {
        Rectangle desk = rect.getBounds();

        switch (toolBar.getOrientation()) {
            case 0:
                desk.height -= toolBar.getPreferredSize().height;
                break;
            case 1:
                desk.width -= toolBar.getPreferredSize().width;
                break;
        }

        return desk;
    }

    /**
     * Add the toolbar area to the desktop content area.
     *
     * @param desk a rectangle
     * @param untranslate used to remove previous translation
     *
     * @return a rectangle
     */
    private Rectangle desktopToLayout(Rectangle desk, boolean untranslate) {
        Rectangle rect = desk.getBounds();

        switch (toolBar.getOrientation()) {
            case 0:
                rect.height += toolBar.getPreferredSize().height;
                break;
            case 1:
                rect.width += toolBar.getPreferredSize().width;
                break;
        }

        if (untranslate && (translation != null)) {
            rect.x -= translation.x;
            rect.y -= translation.y;
        }

        return rect;
    }

    /**
     * Executes a layout change against the bounds of the layed out
     * desktop.
     *
     * @param layout the layout to apply
     */
    public void execute(VClassLayout layout) {
        Rectangle rawLayout = getRawLayoutRegion();
        Rectangle layoutRegion = getLayoutRegion();
        Rectangle insets = getInsets();
        Point origin = getOrigin();
        Rectangle desktopRegion = layoutToDesktop(layoutRegion);
        Rectangle resizeRegion = layout.execute(origin, desktopRegion, getOffset(layout));

        content = layout.getContentArea();

        // When a translation is still set, the window was not moved by the last layout, and the
        // new region lands at the origin, the translation is cleared and the layout run again so
        // the origin is recomputed without the old offset. The second call sees a null
        // translation, so this recurses only once.
        if ((translation != null) && !moved && (resizeRegion.x == 0) && (resizeRegion.y == 0)) {
            translation = null;
            execute(layout);

            return;
        }

        Rectangle newLayout = desktopToLayout(resizeRegion, false);

        if (VClassFlags.LAYOUT.show()) {
            Debug.message(
                this,
                "execute",
                "raw=" + rawLayout + ", new=" + newLayout + ", layout=" + layoutRegion);
        }

        // The window is only resized when the layout actually changes its region.
        if (!newLayout.equals(rawLayout)) {
            Rectangle bounds = rootComponent.getBounds();

            // Recomputed with the translation removed, because this value is stored and applied to
            // the window. The untranslated value above is only for the comparison.
            newLayout = desktopToLayout(resizeRegion, true);

            // The first override saves the raw region as the full layout. A later layout matching
            // the full size restores it and clears the saved state. Any other size just updates
            // the current layout.
            if (fullLayout == null) {
                fullLayout = rawLayout;
                currLayout = newLayout;
                translation = layout.getTranslation();
            } else if (newLayout.getSize().equals(layoutRegion.getSize())) {
                // Returning to the full layout uses its saved size at offset 0,0.
                newLayout = new Rectangle(new Point(0, 0), fullLayout.getSize());
                fullLayout = null;
                currLayout = null;
                translation = null;
            } else {
                currLayout = newLayout;
                translation = layout.getTranslation();
            }

            // Only movable layouts shift the window. Moved records whether the shift was non-zero.
            if (layout.isMoveable()) {
                bounds.x += newLayout.x;
                bounds.y += newLayout.y;
                moved = (newLayout.x != 0) || (newLayout.y != 0);
            } else {
                moved = false;
            }

            bounds.width = newLayout.width + insets.width;
            bounds.height = newLayout.height + insets.height;

            // The frame is first set to normal state before the new bounds are applied.
            unmaximize();
            rootComponent.setBounds(bounds);
            rootComponent.validate();
        }
    }

    /**
     * Unmaximize the core-client frame.
     */
    private void unmaximize() {
        // Reflection lets roots without setExtendedState pass through. Any failure leaves the
        // frame state unchanged.
        Class cls = root.getClass();

        try {
            Class[] setStateSig = new Class[] { Integer.TYPE };
            // 0 is the normal (not maximized) frame state
            Object[] setStateArgs = new Object[] { new Integer(0) };
            Method setStateMethod = cls.getMethod("setExtendedState", setStateSig);

            setStateMethod.invoke(root, setStateArgs);
        } catch (Throwable t2) {
            // failures are ignored
        }
    }
}
