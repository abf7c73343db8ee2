/*
 * Undecorated, non-resizable dialog with a thin coloured bar along its top or left edge that the
 * user drags to move the window, keeping the whole window on the desktop. getContentPane returns
 * an inner panel, so callers' components sit beside the bar and never replace it. The drag
 * listener and the bar share the movingWindow flag, which makes the bar paint sunken while
 * dragging.
 */
package com.dormelio.gui.component;

import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.swing.CDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This class represents a window that behaves like a tool palette or a properties dialog.
 * It cannot be resized, has no window decorations, and can be moved by dragging its
 * title bar.
 */
public class PaletteWindow
    extends CDialog
{

    /*---- Class constants ---------------------------------------------------------------*/

    public static final int TOP = 1;
    public static final int LEFT = 2;
    /**
     * NONE means no bar is shown, and dragging is disabled.
     */
    public static final int NONE = -1;


    /*---- Constructors ------------------------------------------------------------------*/

    public PaletteWindow()
    {
        initialize(null, TOP);
    }

    public PaletteWindow(JFrame owner)
    {
        super(owner, false);
        initialize(null, TOP);
    }

    public PaletteWindow(JDialog owner)
    {
        super(owner, false);
        initialize(null, TOP);
    }

    public PaletteWindow(JFrame owner, String title, int edge)
    {
        super(owner, false);
        initialize(title, edge);
    }

    public PaletteWindow(JDialog owner, String title, int edge)
    {
        super(owner, false);
        initialize(title, edge);
    }

    /**
     * titleBar must exist before setTitleBarEdge and setTitle run, because both repaint it.
     */
    private void initialize(String title, int edge)
    {
        setUndecorated(true);
        titleBar = new TitlePane();
        palettePane = new JPanel(new BorderLayout());
        titleBar.setBackground(barColour);

        // Uses the real content pane, because the override returns the inner panel.
        Container content = super.getContentPane();
        content.setLayout(new BorderLayout());
        content.add(palettePane, BorderLayout.CENTER);
        setTitleBarEdge(edge);
        setTitle(title);
        setResizable(false);
        dragListener = new WindowDragListener();
        // Events may come from a child component, so the handlers convert points into window
        // coordinates.
        addMouseListener(dragListener);
        addMouseMotionListener(dragListener);
    }


    /*---- Public methods ----------------------------------------------------------------*/

    public boolean isShowingCloseBox()
    {
        return showCloseBox;
    }

    public void setShowingCloseBox(boolean showCloseBox)
    {
        this.showCloseBox = showCloseBox;
        titleBar.repaint();
    }

    public Container getContentPane()
    {
        return palettePane;
    }

    /**
     * Swaps only the inner panel; the bar keeps its place.
     */
    public void setContentPane(Container contentPane)
    {
        Container content = super.getContentPane();
        content.remove(palettePane);
        palettePane = contentPane;
        content.add(palettePane, BorderLayout.CENTER);
        content.validate();
        content.repaint();
    }

    public void show()
    {
        super.show();
    }

    public void setTitle(String title)
    {
        this.title = title;
        super.setTitle(title);
        titleBar.repaint();
    }

    public void setTitleBarEdge(int edge)
    {
        if (edge != TOP && edge != LEFT && edge != NONE) {
            throw new IllegalArgumentException("Invalid edge: " + edge);
        }
        // barEdge starts as NONE, so the first call with TOP or LEFT is not skipped here.
        if (barEdge == edge) return;

        barEdge = edge;
        Container content = super.getContentPane();
        // Removing the bar before re-adding it keeps it in one place. With NONE there is no
        // matching case, so the bar simply disappears.
        content.remove(titleBar);
        switch (edge) {
        case TOP:
            content.add(titleBar, BorderLayout.NORTH);
            break;
        case LEFT:
            content.add(titleBar, BorderLayout.WEST);
            break;
        }
        titleBar.repaint();
    }


    /*---- Instance variable declarations ------------------------------------------------*/

    private TitlePane titleBar = null;
    private Container palettePane = null;
    private int barEdge = NONE;
    private Color barColour = new Color(128, 128, 160);
    private String title = null;
    private boolean showCloseBox = false;
    private WindowDragListener dragListener = null;
    private boolean movingWindow = false;


    /*---- Inner classes -----------------------------------------------------------------*/

    private class TitlePane
        extends JPanel
    {
        TitlePane()
        {
            setLayout(null);
        }

        public Dimension getPreferredSize()
        {
            // Only one dimension matters under BorderLayout: the 12 px height at NORTH, or the 12
            // px width at WEST.
            return new Dimension(12, 12);
        }

        public void paintComponent(Graphics g)
        {
            g.setColor(barColour);
            // The bevel is raised while idle and sunken during a drag.
            g.fill3DRect(0, 0, getWidth(), getHeight(), !movingWindow);
        }
    }


    private class WindowDragListener
        implements MouseListener, MouseMotionListener
    {
        public void mouseClicked(MouseEvent me)
        {
        }

        public void mouseEntered(MouseEvent me)
        {
        }

        public void mouseExited(MouseEvent me)
        {
        }

        public void mousePressed(MouseEvent me)
        {
            if (me.isConsumed()) return;
            if (barEdge == NONE) return;
            if (!isVisible()) return;

            Point pt = SwingUtilities.convertPoint(me.getComponent(), me.getPoint(),
                PaletteWindow.this);
            // A drag starts only from a press inside the bar. It records where in the window the
            // press landed and captures the desktop bounds for the whole drag.
            if (titleBar.getBounds().contains(pt)) {
                dragOffsetX = pt.x;
                dragOffsetY = pt.y;
                dragBounds = GuiUtils.getDesktopBounds();
                movingWindow = true;
                me.consume();
                titleBar.repaint();
            }
        }

        public void mouseReleased(MouseEvent me)
        {
            movingWindow = false;
            // MIN_VALUE marks the offsets as unset until the next press.
            dragOffsetX = Integer.MIN_VALUE;
            dragOffsetY = Integer.MIN_VALUE;
            dragBounds = null;
            titleBar.repaint();
        }

        public void mouseDragged(MouseEvent me)
        {
            if (me.isConsumed()) return;
            if (barEdge == NONE) return;
            if (!movingWindow) return;
            if (!isVisible()) return;

            Point pt = SwingUtilities.convertPoint(me.getComponent(), me.getPoint(),
                PaletteWindow.this);
            Point cur = getLocationOnScreen();
            // Moves the window by the mouse's offset from the original press point. For example, a
            // press at (5,5) followed by the mouse at (25,8) moves the window 20 right and 3 down.
            cur.x += pt.x - dragOffsetX;
            cur.y += pt.y - dragOffsetY;

            if (dragBounds == null) return;
            // The step is applied only if both the top-left and the bottom-right corner stay
            // inside the desktop. Otherwise this step is dropped and the window stays where it is.
            if (!dragBounds.contains(cur)) return;
            if (!dragBounds.contains(cur.x + getWidth(), cur.y + getHeight())) return;

            setLocation(cur);
        }

        public void mouseMoved(MouseEvent me)
        {
        }

        private int dragOffsetX = Integer.MIN_VALUE;
        private int dragOffsetY = Integer.MIN_VALUE;
        private Rectangle dragBounds = null;
    }
}
