package com.dormelio.gui;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.Compatibility;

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
 * A special window type that can be moved by dragging the edge.
 */
public class PaletteWindow extends CDialog {

    public static final int TOP = 1;
    public static final int LEFT = 2;

    /**
     * Hides the title bar and disables dragging.
     */
    public static final int NONE = -1;

    //
    //   Instance data
    //

    private Container palettePane = null;
    private TitlePane titleBar = null;
    /**
     * Starts as NONE so the first setTitleBarEdge call from initialize is not skipped by its
     * equality check.
     */
    private int barEdge = NONE;
    private Color barColour = new Color(128, 128, 160);
    private String title = null;
    private boolean showCloseBox = false;
    private WindowDragListener dragListener = null;
    private boolean movingWindow = false;

    /**
     * Create a new <code>PaletteWindow</code>
     */
    public PaletteWindow() {
        initialize(null, TOP);
    }

    /**
     * Create a new <code>PaletteWindow</code> with the specified parent.
     *
     * @param owner parent
     */
    public PaletteWindow(JFrame owner) {
        super(owner, false);
        initialize(null, TOP);
    }

    /**
     * Create a new <code>PaletteWindow</code> with the specified parent and title.
     *
     * @param owner  parent
     * @param title  window title
     * @param edge   title bar edge: TOP, LEFT or NONE
     */
    public PaletteWindow(JFrame owner, String title, int edge) {
        super(owner, false);
        initialize(title, edge);
    }

    /**
     * Create a new <code>PaletteWindow</code> with the specified parent.
     *
     * @param owner parent
     */
    public PaletteWindow(JDialog owner) {
        super(owner, false);
        initialize(null, TOP);
    }

    /**
     * Create a new <code>PaletteWindow</code> with the specified parent and title.
     *
     * @param owner  parent
     * @param title  window title
     * @param edge   title bar edge: TOP, LEFT or NONE
     */
    public PaletteWindow(JDialog owner, String title, int edge) {
        super(owner, false);
        initialize(title, edge);
    }

    /**
     * Initialize this window.
     * @param title  window title
     * @param edge   title bar edge: TOP, LEFT or NONE
     */
    private void initialize(String title, int edge) {
        // No native title bar; the TitlePane is the only drag handle.
        setUndecorated(true);

        // Created before setTitleBarEdge and setTitle, which both use it.
        titleBar = new TitlePane(this);
        palettePane = new JPanel(new BorderLayout());
        titleBar.setBackground(barColour);

        // super.getContentPane is needed because this class's getContentPane returns palettePane.
        Container content = super.getContentPane();

        content.setLayout(new BorderLayout());
        content.add(palettePane, BorderLayout.CENTER);

        setTitleBarEdge(edge);
        setTitle(title);
        setResizable(false);

        dragListener = new WindowDragListener();

        // The drag listener is registered on the window itself. Points are converted from the
        // event source to window coordinates.
        addMouseListener(dragListener);
        addMouseMotionListener(dragListener);
    }

    /**
     * Determine whether this panel shows a "close" box.
     *
     * @return true if showing a close box
     */
    public boolean isShowingCloseBox() {
        return showCloseBox;
    }

    /**
     * Set whether this panel shows a "close" box.
     *
     * @param showCloseBox true to show a close box
     */
    public void setShowingCloseBox(boolean showCloseBox) {
        this.showCloseBox = showCloseBox;
        titleBar.repaint();
    }

    /**
     * Get this panel's content pane.  This is analogous to a
     * <code>JFrame</code> object's content pane.
     *
     * @return palette content pane
     * @see javax.swing.JFrame#getContentPane
     */
    public Container getContentPane() {
        return palettePane;
    }

    /**
     * Set this panel's content pane.  This is analogous to a
     * <code>JFrame</code> object's content pane.
     *
     * @param contentPane palette content pane
     * @see javax.swing.JFrame#setContentPane
     */
    public void setContentPane(Container contentPane) {
        Container content = super.getContentPane();
        content.remove(palettePane);
        this.palettePane = contentPane;
        content.add(palettePane, BorderLayout.CENTER);
        content.validate();
        content.repaint();
    }

    /**
     * Show this window.
     *
     * @see java.awt.Window#show
     */
    public void show() {
        super.show();
    }

    /**
     * Set the title on this window and repaint the title bar.
     *
     * @param title title text
     * @see java.awt.Dialog#setTitle
     */
    public void setTitle(String title) {
        this.title = title;
        super.setTitle(title);
        titleBar.repaint();
    }

    /**
     * Set the title bar edge.  The title bar can be on the top or the
     * left side of the window, or not shown.
     *
     * @param edge PaletteWindow.TOP, PaletteWindow.LEFT or PaletteWindow.NONE
     */
    public void setTitleBarEdge(int edge) {
        // Rejected before any state changes, so an invalid edge leaves the window as it was.
        if (edge != TOP && edge != LEFT && edge != NONE) {
            throw new IllegalArgumentException("Invalid edge: " + edge);
        }

        if (barEdge == edge) {
            return;
        }

        barEdge = edge;

        Container content = super.getContentPane();

        // Removed before re-adding so an edge change never leaves two bars. For NONE it is simply
        // not re-added.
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

    //
    //   Inner classes
    //

    /**
     * Display panel used in this window's title bar.
     */
    private static class TitlePane extends JPanel {

        private final PaletteWindow owner;

        TitlePane(PaletteWindow owner) {
            this.owner = owner;
            setLayout(null);
        }

        /**
         * Get this component's preferred size.
         *
         * @return preferred size
         */
        public Dimension getPreferredSize() {
            // 12 by 12, so the bar is 12 pixels thick at either edge: BorderLayout uses its height
            // at NORTH and its width at WEST.
            return new Dimension(12, 12);
        }

        /**
         * Paint the title bar.
         *
         * @param g graphics
         */
        public void paintComponent(Graphics g) {
            g.setColor(owner.barColour);
            // Drawn raised while idle and sunken while the window is being dragged.
            g.fill3DRect(0, 0, getWidth(), getHeight(), !owner.movingWindow);
        }

    }

    private class WindowDragListener implements MouseListener, MouseMotionListener {

        /**
         * MIN_VALUE marks that no drag is in progress.
         */
        private int dragOffsetX = Integer.MIN_VALUE;
        private int dragOffsetY = Integer.MIN_VALUE;
        private Rectangle dragBounds = null;

        //
        //   MouseListener methods
        //

        public void mouseClicked(MouseEvent me) {}
        public void mouseEntered(MouseEvent me) {}
        public void mouseExited(MouseEvent me) {}

        public void mousePressed(MouseEvent me) {
            if (me.isConsumed()) {
                return;
            }

            if (barEdge == NONE) {
                return;
            }

            if (!isVisible()) {
                return;
            }

            Point pt = SwingUtilities.convertPoint(me.getComponent(),
                                                   me.getPoint(),
                                                   PaletteWindow.this);

            // Only a press inside the title bar starts a drag. The press point becomes the offset
            // that is held under the pointer.
            if (titleBar.getBounds().contains(pt)) {
                dragOffsetX = pt.x;
                dragOffsetY = pt.y;
                // Desktop bounds are captured once per drag, at the press.
                dragBounds = Compatibility.getDesktopBounds();
                movingWindow = true;
                me.consume();
                titleBar.repaint();
            }
        }

        public void mouseReleased(MouseEvent me) {
            // Any release ends a drag, whether or not one was started.
            movingWindow = false;
            dragOffsetX = Integer.MIN_VALUE;
            dragOffsetY = Integer.MIN_VALUE;
            dragBounds = null;
            titleBar.repaint();
        }

        //
        //   MouseMotionListener methods
        //

        public void mouseDragged(MouseEvent me) {
            if (me.isConsumed()) {
                return;
            }

            if (barEdge == NONE) {
                return;
            }

            if (!movingWindow) {
                return;
            }

            if (!isVisible()) {
                return;
            }

            Point pt = SwingUtilities.convertPoint(me.getComponent(),
                                                   me.getPoint(),
                                                   PaletteWindow.this);

            Point cur = getLocationOnScreen();

            // The window moves by the pointer's displacement from the press point. Example: press
            // at (5,3), pointer now at (25,13), so the window moves by (20,10).
            cur.x += (pt.x - dragOffsetX);
            cur.y += (pt.y - dragOffsetY);

            if (dragBounds == null) {
                return;
            }

            // Moves that would put the top-left or bottom-right corner outside the desktop are
            // dropped, not clamped; the window stays where it was.
            if (!dragBounds.contains(cur)) {
                return;
            }

            if (!dragBounds.contains(cur.x + getWidth(), cur.y + getHeight())) {
                return;
            }

            setLocation(cur);
        }

        public void mouseMoved(MouseEvent me) {
        }

    }

}
