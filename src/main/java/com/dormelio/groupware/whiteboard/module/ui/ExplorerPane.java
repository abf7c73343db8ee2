/*
 * Assembles the pane in jbInit: a split pane in the centre with the screen tree on the left and
 * the tool tree on the right. Thin strips sit on the four sides, each wired to mouse and drag
 * listeners. The shared fields mouseLocation and alphaLevel hold the last pointer position in pane
 * coordinates and the current visibility level. The mouse handlers update these fields and switch
 * opacity when the pointer crosses the pane's bounds.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.gui.swing.CTree;
import com.dormelio.util.Debug;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Panel with a split pane holding two trees, which turns opaque while the mouse is over it.
 */
public class ExplorerPane extends JPanel
{
    JSplitPane jSplitPane1 = new JSplitPane();
    JScrollPane screenPane = new JScrollPane();
    JScrollPane toolPane = new JScrollPane();
    JTree jTree1 = new CTree();
    JTree jTree2 = new CTree();
    BorderLayout borderLayout1 = new BorderLayout();

    WhiteboardContext context;
    ScreenModel currentScreen;
    JPanel westBorder = new JPanel();
    JPanel eastBorder = new JPanel();
    JPanel northBorder = new JPanel();
    JPanel southBorder = new JPanel();

    /**
     * Always stored in this pane's coordinate space, whichever child reported the event.
     */
    Point mouseLocation = new Point();

    /**
     * Takes only the values 1 (opaque) and .1 (transparent), so the exact float comparisons below
     * are reliable.
     */
    float alphaLevel = .1f;
    /**
     * Any exception from jbInit is logged through Debug instead of propagating, so construction
     * never fails. The pane may then be only partly built.
     */
    public ExplorerPane(WhiteboardContext context, ScreenModel currentScreen)
    {
        this.context = context;
        this.currentScreen = currentScreen;

        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            Debug.exception(this, "constructor", ex, true);
        }
    }

    /**
     * Each side strip is 2 pixels thick (2 wide on west and east, 2 high on north and south) and
     * uses a null layout. The divider starts 100 pixels from the left. The pane starts non-opaque,
     * matching the initial alphaLevel of .1.
     */
    private void jbInit() throws Exception
    {
        setLayout(borderLayout1);
        addVetoableChangeListener(new ExplorerPane_this_vetoableChangeAdapter(this));
        addMouseListener(new ExplorerPane_this_mouseAdapter(this));
        setAlignmentX((float) 0.0);
        setAlignmentY((float) 0.0);
        setBorder(new EmptyBorder(0, 0, 0, 0));
        setOpaque(false);
        westBorder.setAlignmentX((float) 0.0);
        westBorder.setAlignmentY((float) 0.0);
        westBorder.setBorder(new EmptyBorder(0, 0, 0, 0));
        westBorder.setMinimumSize(new Dimension(2, 10));
        westBorder.setPreferredSize(new Dimension(2, 10));
        westBorder.addMouseListener(new ExplorerPane_westBorder_mouseAdapter(this));
        westBorder.setLayout(null);
        westBorder.addMouseMotionListener(new ExplorerPane_westBorder_mouseMotionAdapter(this));
        northBorder.setAlignmentX((float) 0.0);
        northBorder.setAlignmentY((float) 0.0);
        northBorder.setBorder(new EmptyBorder(0, 0, 0, 0));
        northBorder.setMinimumSize(new Dimension(10, 2));
        northBorder.setOpaque(true);
        northBorder.setPreferredSize(new Dimension(10, 2));
        northBorder.addMouseListener(new ExplorerPane_northBorder_mouseAdapter(this));
        northBorder.addMouseMotionListener(new ExplorerPane_northBorder_mouseMotionAdapter(this));
        northBorder.setLayout(null);
        southBorder.setAlignmentX((float) 0.0);
        southBorder.setAlignmentY((float) 0.0);
        southBorder.setBorder(new EmptyBorder(0, 0, 0, 0));
        southBorder.setMinimumSize(new Dimension(10, 2));
        southBorder.setPreferredSize(new Dimension(10, 2));
        southBorder.addMouseListener(new ExplorerPane_southBorder_mouseAdapter(this));
        southBorder.addMouseMotionListener(new ExplorerPane_southBorder_mouseMotionAdapter(this));
        southBorder.setLayout(null);
        eastBorder.setAlignmentX((float) 0.0);
        eastBorder.setAlignmentY((float) 0.0);
        eastBorder.setBorder(new EmptyBorder(0, 0, 0, 0));
        eastBorder.setMinimumSize(new Dimension(2, 10));
        eastBorder.setPreferredSize(new Dimension(2, 10));
        eastBorder.addMouseListener(new ExplorerPane_eastBorder_mouseAdapter(this));
        eastBorder.addMouseMotionListener(new ExplorerPane_eastBorder_mouseMotionAdapter(this));
        eastBorder.setLayout(null);
        jTree1.addMouseListener(new ExplorerPane_jTree1_mouseAdapter(this));
        jTree2.addMouseListener(new ExplorerPane_jTree2_mouseAdapter(this));
        jSplitPane1.addMouseListener(new ExplorerPane_jSplitPane1_mouseAdapter(this));
        jSplitPane1.setOneTouchExpandable(true);
        add(jSplitPane1, BorderLayout.CENTER);
        jSplitPane1.add(screenPane, "left");
        screenPane.getViewport().add(jTree1, null);
        jSplitPane1.add(toolPane, "right");
        toolPane.getViewport().add(jTree2, null);
        toolPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        screenPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        add(westBorder, BorderLayout.WEST);
        add(eastBorder, BorderLayout.EAST);
        add(northBorder, BorderLayout.NORTH);
        add(southBorder, BorderLayout.SOUTH);
        jSplitPane1.setDividerLocation(100);
    }

    /**
     * The event point is converted from the source component's coordinates into this pane's
     * coordinates. Without this, events from a tree or border strip would be tested against the
     * wrong origin. Opacity and repaint change only when the computed level differs from the
     * current one.
     */
    void mouseEntered(MouseEvent e)
    {
        mouseLocation = SwingUtilities.convertPoint((Component)e.getSource(), e.getX(), e.getY(), this);
        float newAlpha = contains(mouseLocation) ? 1 : .1f;
        if (alphaLevel != newAlpha)
        {
            alphaLevel = newAlpha;
            setOpaque(alphaLevel == 1f);
            repaint();
        }
    }

    /**
     * Leaving one child for another child inside the pane keeps it opaque. The level drops to .1
     * only when the converted point lies outside the pane.
     */
    void mouseExited(MouseEvent e)
    {
        mouseLocation = SwingUtilities.convertPoint((Component)e.getSource(), e.getX(), e.getY(), this);
        float newAlpha = contains(mouseLocation) ? 1 : .1f;
        if (alphaLevel != newAlpha)
        {
            alphaLevel = newAlpha;
            setOpaque(alphaLevel == 1f);
            repaint();
        }
    }

    void this_vetoableChange(PropertyChangeEvent e) throws PropertyVetoException
    {
    }

    void westBorder_mouseDragged(MouseEvent e)
    {
    }

    void southBorder_mouseDragged(MouseEvent e)
    {
    }

    void northBorder_mouseDragged(MouseEvent e)
    {
    }

    void eastBorder_mouseDragged(MouseEvent e)
    {
    }

    /**
     * Delegates to the standard paint. Transparency here comes only from the opaque flag set by
     * the mouse handlers.
     */
    public void paint(Graphics g)
    {
        super.paint(g);
    }
}
