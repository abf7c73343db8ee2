/*
 * Lays out a Swing card in which one main content component fills the area inside the insets and
 * wrapped palette components float above it. addPalette wraps each palette in an SPalette, stores
 * it by the caller's component and inserts it at child index 0. The nested layout manager places
 * each palette once: at a spot left by a removed palette of the same orientation, next to an
 * anchor palette, or at a default edge position. After that, it keeps palettes stuck to the bottom
 * or right edge as the card resizes. The palette move listener and removePalette keep the layout's
 * glue map current, and every palette is clamped inside the insets on each layout pass.
 */
package com.dormelio.classroom.swing;

import com.dormelio.classroom.swing.components.SPalette;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.HashMap;
import java.util.Map;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Stage content card component
 */
class StageContentCard extends JComponent implements Accessible
{
    /**
     * Keyed by the caller's component, not the wrapper, so removePalette and the relativeTo lookup
     * in addPalette can find the SPalette that was created for it.
     */
    private Map<Component, SPalette> palettes =
        new HashMap<Component, SPalette>();

    private StageContentLayout layout = new StageContentLayout();

    private ComponentListener paletteListener;

    public StageContentCard()
    {
        setLayout(layout);

        // Runs on every move of a palette, including moves made by layoutContainer's setBounds. A
        // palette dragged onto the bottom or right edge therefore becomes glued, and one moved
        // away from those edges loses its glue.
        this.paletteListener = new ComponentAdapter()
        {
            public void componentMoved(ComponentEvent e)
            {
                layout.checkGlued((SPalette)e.getComponent(),
                    StageContentCard.this);
            }
        };
    }

    /**
     * Returning false while palettes exist tells Swing that children may overlap, so painting
     * accounts for palettes drawn over the content.
     */
    public boolean isOptimizedDrawingEnabled()
    {
        return palettes.isEmpty();
    }

    /**
     * Add a content component to the card
     *
     * @param content component to add
     */
    public void addContent(Component content)
    {
        add(content);
        revalidate();
    }

    /**
     * Remove a content component from the card
     *
     * @param content component to remove
     */
    public void removeContent(Component content)
    {
        remove(content);
        revalidate();
    }

    /**
     * Add a palette component to the card
     *
     * @param palette palette to add
     * @param orientation the palette orientation
     * @param relativeTo a component relative to which the palette should be positioned
     */
    public void addPalette(Component palette, int orientation, Component relativeTo)
    {
        // Orientation 1 takes the branches that use the vertical next-location; any other value
        // takes the horizontal ones.
        SPalette p = new SPalette(palette, orientation);
        p.addComponentListener(paletteListener);
        // The anchor is used only if it is already a palette in this card; an unknown component or
        // the palette itself is ignored and the default placement applies.
        if (relativeTo != null && relativeTo != palette)
        {
            SPalette p2 = palettes.get(relativeTo);
            if (p2 != null)
            {
                p.putClientProperty(StageContentLayout.POSITION_RELATIVE_TO, p2);
            }
        }
        palettes.put(palette, p);
        // Index 0 puts the palette on top in Swing's paint order and first in layoutContainer's
        // loop, so a new palette is visited before the older palette it is anchored to.
        add(p, 0);
        revalidate();
        repaint();
    }

    /**
     * Remove a palette component from the card
     *
     * @param palette palette to remove
     */
    public void removePalette(Component palette)
    {
        SPalette p = palettes.get(palette);
        if (p != null)
        {
            // The location is kept as a one-shot hint, so the next palette added with the same
            // orientation takes over this spot.
            StageContentLayout l = (StageContentLayout)getLayout();
            if (p.getOrientation() == 1)
            {
                l.setNextVerticalPaletteLocation(p.getLocation());
            }
            else
            {
                l.setNextHorizontalPaletteLocation(p.getLocation());
            }

            palettes.remove(palette);
            // Removal must come before checkGlued: once the wrapper is no longer a descendant,
            // checkGlued drops its glue entry. Removing the listener stops later moves from adding
            // it back.
            remove(p);
            p.removeComponentListener(paletteListener);
            layout.checkGlued(p, this);
            revalidate();
            repaint();
        }
    }

    private static class StageContentLayout implements LayoutManager
    {
        /**
         * Edges that a palette stays attached to when the card is resized.
         */
        private enum Glue
        {
            BOTTOM,
            RIGHT,
            BOTTOM_RIGHT,
        }

        /**
         * Client property key set once a palette has had its first placement; a fresh Object
         * cannot collide with other client property keys.
         */
        private static final Object PALETTE_PLACED = new Object();

        /**
         * Client property key holding the anchor palette; it is cleared after first placement, so
         * it only affects that placement.
         */
        private static final Object POSITION_RELATIVE_TO = new Object();

        /**
         * Consumed and reset to null by the next vertical placement, so a stored location is used
         * at most once.
         */
        private Point nextVerticalPaletteLocation;

        private Point nextHorizontalPaletteLocation;

        private Map<SPalette, Glue> glues = new HashMap<SPalette, Glue>();

        public void setNextVerticalPaletteLocation(Point nextVerticalPaletteLocation)
        {
            this.nextVerticalPaletteLocation = nextVerticalPaletteLocation;
        }

        public void setNextHorizontalPaletteLocation(Point nextHorizontalPaletteLocation)
        {
            this.nextHorizontalPaletteLocation = nextHorizontalPaletteLocation;
        }

        /**
         * Glue is decided from the far edges using >=, so touching an edge counts. For example, in
         * an 800x600 card with zero insets, bounds (700,500,100,100) reach 600>=600 and 800>=800,
         * giving BOTTOM_RIGHT.
         */
        public void checkGlued(SPalette palette, Container container)
        {
            if (!SwingUtilities.isDescendingFrom(palette, container))
            {
                glues.remove(palette);
            }
            else
            {
                Dimension s = container.getSize();
                Insets ins = container.getInsets();
                Rectangle b = palette.getBounds();
                boolean bottom = b.y + b.height >= s.height - ins.bottom;
                boolean right = b.x + b.width >= s.width - ins.right;
                if (bottom && right)
                {
                    glues.put(palette, Glue.BOTTOM_RIGHT);
                }
                else if (bottom)
                {
                    glues.put(palette, Glue.BOTTOM);
                }
                else if (right)
                {
                    glues.put(palette, Glue.RIGHT);
                }
                else
                {
                    glues.remove(palette);
                }
            }
        }

        public void addLayoutComponent(String name, Component component)
        {
        }

        public void removeLayoutComponent(Component component)
        {
        }

        /**
         * Only the first non-palette child counts; palettes never affect the size. With no such
         * child the result is 0x0.
         */
        public Dimension preferredLayoutSize(Container container)
        {
            synchronized (container.getTreeLock())
            {
                Dimension ps = new Dimension();
                for (Component c : container.getComponents())
                {
                    if (!(c instanceof SPalette))
                    {
                        Dimension s = c.getPreferredSize();
                        ps.width = s.width;
                        ps.height = s.height;
                        break;
                    }
                }
                return ps;
            }
        }

        public Dimension minimumLayoutSize(Container container)
        {
            synchronized (container.getTreeLock())
            {
                Dimension ms = new Dimension();
                for (Component c : container.getComponents())
                {
                    if (!(c instanceof SPalette))
                    {
                        Dimension s = c.getMinimumSize();
                        ms.width = s.width;
                        ms.height = s.height;
                        break;
                    }
                }
                return ms;
            }
        }

        /**
         * Holds the tree lock so the child list and bounds do not change while palettes and
         * content are placed.
         */
        public void layoutContainer(Container container)
        {
            synchronized (container.getTreeLock())
            {
                Dimension s = container.getSize();
                Insets ins = container.getInsets();
                // Only the first non-palette child gets the content area; later ones are parked
                // off-screen.
                boolean contentPlaced = false;
                boolean retry = false;
                for (Component c : container.getComponents())
                {
                    if (c instanceof SPalette)
                    {
                        SPalette p = (SPalette)c;
                        Dimension ps = p.getPreferredSize();
                        // getLocation returns a copy, so changes to pos take effect only through
                        // setBounds below.
                        Point pos = p.getLocation();
                        SPalette anchor =
                            (SPalette)p.getClientProperty(POSITION_RELATIVE_TO);
                        // A palette placed relative to another one waits until that one is placed,
                        // so its bounds are known.
                        boolean waiting = anchor != null && anchor.getParent() == container &&
                            anchor.getClientProperty(PALETTE_PLACED) == null;
                        // First placement waits for a positive size, so a card that has not been
                        // sized yet leaves its palettes unplaced until a later pass.
                        if (p.getClientProperty(PALETTE_PLACED) == null &&
                            s.width > 0 && s.height > 0 && !waiting)
                        {
                            // Marked before positioning, so this branch runs only once per palette
                            // even if it is removed and added again with the property still set.
                            p.putClientProperty(PALETTE_PLACED, true);
                            SPalette relTo =
                                (SPalette)p.getClientProperty(POSITION_RELATIVE_TO);
                            if (relTo != null)
                            {
                                p.putClientProperty(POSITION_RELATIVE_TO, null);
                            }
                            if (p.getOrientation() == 1)
                            {
                                Point loc = nextVerticalPaletteLocation;
                                nextVerticalPaletteLocation = null;
                                if (loc != null)
                                {
                                    pos.x = loc.x;
                                    pos.y = loc.y;
                                }
                                else if (relTo != null)
                                {
                                    // Relative placement uses the palette's target layout size,
                                    // while the clamp below uses its preferred size.
                                    Dimension ts = p.getTargetLayoutSize();
                                    setPositionRelativeTo(pos, ts, s, ins, relTo);
                                }
                                else
                                {
                                    // Default vertical spot: the left inset, vertically centred.
                                    // For example, height 600, bottom inset 0 and palette height
                                    // 200 give y=200.
                                    pos.x = ins.left;
                                    pos.y = (s.height - ins.bottom -
                                        ps.height) / 2;
                                }
                            }
                            else
                            {
                                Point loc = nextHorizontalPaletteLocation;
                                nextHorizontalPaletteLocation = null;
                                if (loc != null)
                                {
                                    pos.x = loc.x;
                                    pos.y = loc.y;
                                }
                                else if (relTo != null)
                                {
                                    Dimension ts = p.getTargetLayoutSize();
                                    setPositionRelativeTo(pos, ts, s, ins, relTo);
                                }
                                else
                                {
                                    // Default horizontal spot: 80 pixels in from the left inset,
                                    // resting on the bottom edge.
                                    pos.x = ins.left + 80;
                                    pos.y = s.height - ins.bottom - ps.height;
                                }
                            }

                            // A palette whose first spot touches the bottom or right edge is glued
                            // from the start.
                            checkGlued(p, container);
                        }
                        else if (glues.containsKey(p))
                        {
                            // Keeps a glued palette on its edge after a resize. For example, if
                            // the card grows from 600 to 700 high, a 100-high palette glued to
                            // BOTTOM moves from y=500 to y=600.
                            switch (glues.get(p))
                            {
                                case BOTTOM:
                                    pos.y = s.height - ins.bottom - ps.height;
                                    break;

                                case RIGHT:
                                    pos.x = s.width - ins.right - ps.width;
                                    break;

                                case BOTTOM_RIGHT:
                                    pos.x = s.width - ins.right - ps.width;
                                    pos.y = s.height - ins.bottom - ps.height;
                                    break;
                            }
                        }

                        Rectangle b = new Rectangle(pos, ps);
                        // The right and bottom checks run before the left and top ones. So a
                        // palette larger than the card ends up at the left or top inset: width 300
                        // with a 400-wide palette gives x=-100, then x=0.
                        if (b.x + b.width > s.width - ins.right)
                        {
                            b.x = s.width - ins.right - b.width;
                        }
                        if (b.x < ins.left)
                        {
                            b.x = ins.left;
                        }
                        if (b.y + b.height > s.height - ins.bottom)
                        {
                            b.y = s.height - ins.bottom - b.height;
                        }
                        if (b.y < ins.top)
                        {
                            b.y = ins.top;
                        }
                        p.setBounds(b);
                        // A palette that waited for its anchor still gets its current bounds in
                        // this pass. The extra pass then places it relative to the anchor, which
                        // was set later in this pass.
                        retry |= waiting && s.width > 0 && s.height > 0;
                    }
                    else if (!contentPlaced)
                    {
                        c.setBounds(ins.left, ins.top,
                            s.width - ins.left - ins.right,
                            s.height - ins.top - ins.bottom);
                        contentPlaced = true;
                    }
                    else
                    {
                        // Extra non-palette children get zero size far above the card so they are
                        // not shown.
                        c.setBounds(0, -1000, 0, 0);
                    }
                }
                if (retry)
                {
                    layoutContainer(container);
                }
            }
        }

        /**
         * Tries a series of spots around the anchor with a 3-pixel gap and writes the first that
         * fits into pos. Even that spot may fall outside the card; layoutContainer clamps it
         * afterwards.
         */
        private void setPositionRelativeTo(Point pos, Dimension ps,
            Dimension s, Insets ins, SPalette relTo)
        {
            Rectangle srcBounds = relTo.getBounds();
            int left = ins.left;
            int top = ins.top;
            int right = s.width - ins.right;
            int bottom = s.height - ins.bottom;

            // Vertical anchor: first align left edges and try below it, then beside it on the
            // right with bottoms aligned, then above it. For example, anchor (10,100,40,200), size
            // 40x150 and bottom 600 give 453<=600, so pos becomes (10,303).
            if (relTo.getOrientation() == 1)
            {
                if (srcBounds.x + ps.width <= right)
                {
                    pos.x = srcBounds.x;
                    if (srcBounds.y + srcBounds.height + 3 + ps.height <= bottom)
                    {
                        pos.y = srcBounds.y + srcBounds.height + 3;
                    }
                    else if (srcBounds.x + srcBounds.width + ps.width +
                        3 <= right)
                    {
                        pos.x = srcBounds.x + srcBounds.width + 3;
                        pos.y = srcBounds.y + srcBounds.height - ps.height;
                    }
                    else
                    {
                        pos.y = srcBounds.y - ps.height - 3;
                    }
                }
                else if (srcBounds.x + srcBounds.width - ps.width >= left)
                {
                    pos.x = srcBounds.x + srcBounds.width - ps.width;
                    if (srcBounds.y + srcBounds.height + 3 + ps.height <= bottom)
                    {
                        pos.y = srcBounds.y + srcBounds.height + 3;
                    }
                    else if (srcBounds.x - ps.width - 3 >= left)
                    {
                        pos.x = srcBounds.x - ps.width - 3;
                        pos.y = srcBounds.y + srcBounds.height - ps.height;
                    }
                    else
                    {
                        pos.y = srcBounds.y - ps.height - 3;
                    }
                }
                else
                {
                    // Neither edge alignment fits, so centre horizontally and go below the anchor
                    // or else above it; the +1 rounds the half up.
                    pos.x = (left + right - ps.width + 1) / 2;
                    if (srcBounds.y + srcBounds.height + 3 + ps.height <= bottom)
                    {
                        pos.y = srcBounds.y + srcBounds.height + 3;
                    }
                    else
                    {
                        pos.y = srcBounds.y - ps.height - 3;
                    }
                }
            }
            else
            {
                // Horizontal anchor: first align top edges and try to the left of it, then below
                // it with left edges aligned, then to its right.
                if (srcBounds.y + ps.height <= bottom)
                {
                    pos.y = srcBounds.y;
                    if (srcBounds.x - ps.width - 3 >= left)
                    {
                        pos.x = srcBounds.x - ps.width - 3;
                    }
                    else if (srcBounds.y + srcBounds.height + ps.height + 3 <= bottom)
                    {
                        pos.y = srcBounds.y + srcBounds.height + 3;
                        pos.x = srcBounds.x;
                    }
                    else
                    {
                        pos.x = srcBounds.x + srcBounds.width + 3;
                    }
                }
                else if (srcBounds.y + srcBounds.height - ps.height >= top)
                {
                    pos.y = srcBounds.y + srcBounds.height - ps.height;
                    if (srcBounds.x - ps.width - 3 >= left)
                    {
                        pos.x = srcBounds.x - ps.width - 3;
                    }
                    else if (srcBounds.y - ps.height - 3 >= top)
                    {
                        pos.y = srcBounds.y - ps.height - 3;
                        pos.x = srcBounds.x;
                    }
                    else
                    {
                        pos.x = srcBounds.x + srcBounds.width + 3;
                    }
                }
                else
                {
                    // Neither vertical alignment fits, so centre vertically and place to the left
                    // of the anchor or else to its right.
                    pos.y = (top + bottom - ps.height + 1) / 2;
                    if (srcBounds.x - ps.width - 3 >= left)
                    {
                        pos.x = srcBounds.x - ps.width - 3;
                    }
                    else
                    {
                        pos.x = srcBounds.x + srcBounds.width + 3;
                    }
                }
            }
        }
    }

    public AccessibleContext getAccessibleContext()
    {
        // Created lazily on first request and reused after that.
        if (accessibleContext == null)
        {
            accessibleContext = new AccessibleStageContentCard();
        }

        return accessibleContext;
    }

    class AccessibleStageContentCard extends AccessibleJComponent
    {
        /**
         * Construct a new accessible context
         */
        AccessibleStageContentCard()
        {
            super();
        }

        /**
         * Return the role of this accessible object
         *
         * @return the object's role
         */
        public AccessibleRole getAccessibleRole()
        {
            // Reported to assistive technology as a plain panel.
            return AccessibleRole.PANEL;
        }
    }
}
