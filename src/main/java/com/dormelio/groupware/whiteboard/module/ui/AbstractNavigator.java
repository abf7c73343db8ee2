package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.compatibility.CDialog;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayModel;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreeModel;

/**
 * Dialog for viewing the various DisplayModel objects, each shown in its own tree.
 *
 */
public abstract class AbstractNavigator
    extends CDialog
    implements KeyListener
{
    protected static I18n i18n = I18n.create(new Object(){});

    private BorderLayout navigatorLayout = new BorderLayout();
    protected JScrollPane navigatorScroller = null;
    /**
     * Maps each DisplayModel to its own DndTree. A tree is built once and reused on later setModel
     * calls for the same model.
     */
    private HashMap modelTrees = new HashMap();

    /** Gets the current navigator tree */
    protected DndTree navigatorTree = null;

    private AbstractNavMouseAdapter mouseAdapter = null;
    protected WhiteboardContext context = null;

    /*
     * popup that is hidden when the navigator is hidden
     */
    protected JPopupMenu popup = null;

    public AbstractNavigator(WhiteboardContext context, Frame parent, String title)
    {
        super(parent, title, false);
        this.context = context;
        try {
            jbInit();
        }
        catch (Exception ex) {
            // Initialisation failures are logged only; construction continues with whatever was
            // built.
            Debug.exception(this, "constructor", ex, true);
        }
        // Makes key events reach processKeyEvent even when no KeyListener is registered.
        enableEvents(AWTEvent.KEY_EVENT_MASK);
    }

    private void jbInit()
        throws Exception
    {

        getContentPane().setLayout(navigatorLayout);
        addWindowListener(
                          new WindowAdapter() {
                              public void windowClosing(WindowEvent e) {
                                  frameClosing(e);
                              }
                          });
        // Placeholder bounds; setVisible(true) moves the dialog relative to the application frame.
        setBounds(0, 0, 200, 200);
        navigatorScroller = new JScrollPane();

        navigatorScroller.setBorder(new EmptyBorder(0,0,0,0));

        getContentPane().add(navigatorScroller, BorderLayout.CENTER);
    }

    public void registerPopup(JPopupMenu popup)
    {
        this.popup = popup;
    }

    /*
     * implement it for the closing of the window popupMenu
     */
    public void setVisible(boolean visible)
    {
        // Hiding the navigator also hides the registered popup, so it is not left floating.
        if (!visible)
            if ( popup != null )
                popup.setVisible(false);

        if (visible && context != null) {
            Rectangle parent = context.getBean().getAppFrame().getBounds();
            // Negative frame coordinates are clamped to 0 before the offset. A frame at (-8, -8)
            // places the dialog at (10, 22).
            Point loc = new Point(Math.max(0, parent.x), Math.max(0, parent.y));
            loc.x += 10;
            loc.y += 22;
            setLocation(loc);
        }

        super.setVisible(visible);
    }

    /**
     * Gets the line style for the tree. Possible line styles are specified in
     * <code>JTree</code> with <code>JTree.lineStyle</code>. Supported line
     * styles are <code>None</code>, <code>Horizontal</code> and
     * <code>Angled</code>.
     * @returns current line style
     */
    public String getLineStyle()
    {
        return (String) navigatorTree.getClientProperty("JTree.lineStyle");
    }

    /**
     * Sets the line style of the tree. Set the property <code>JTree.lineStyle</code> to <code>Angled</code>,
     * <code>Horizontal</code>, or <code>None</code>.
     */
    public void setLineStyle(String style)
    {
        try {
            navigatorTree.putClientProperty("JTree.lineStyle", style);
        }
        catch (Exception e) {
            Debug.exception(this, "setLineStyle", e, true);
        }
    }

    /**
     * Gets whether the tree is configured large model.  A return value
     * of <b>true</b> specifies that large model behavior is in effect.
     *
     * @return whether large model is in effect
     */
    public boolean getLargeModel() {
        return navigatorTree.isLargeModel();
    }

    /**
     * Sets whether the jtree is configured large model.  If <i>b</i>
     * is <b>true</b> large model behavior is enabled.
     *
     * @param b  <b>true</b> for large model behavior, otherwise <b>false</b>
     *
     * @see javax.swing.JTree#setLargeModel
     */
    public void setLargeModel(boolean b) {
        navigatorTree.setLargeModel(b);
    }

    /**
     * Set <code>MouseMotionAdapter<code> to kick off the various events
     * @param mouseAdapter The adapter for ui events
     */
    public void setMotionAdapter(AbstractNavMouseAdapter mouseAdapter)
    {
        this.mouseAdapter = mouseAdapter;
        // Attaches only to the current tree. Trees created later in setModel get the adapter
        // there.
        navigatorTree.addMouseMotionListener(mouseAdapter);
        navigatorTree.addMouseListener(mouseAdapter);
    }

    /**
     * Gets the tree's model for the hosted display model.
     * @returns current TreeModel
     */
    public TreeModel getModel()
    {
        return navigatorTree.getModel();
    }

    /**
     * Sets the tree's model for the hosted display model.
     * @param model Data model component for the Navigator
     */
    public void setModel(DisplayModel model)
    {
        DndTree tree = (DndTree) modelTrees.get(model);

        if(tree == null) {
            tree = new DndTree();
            tree.setModel(model);
            // Registers the tree with the model as a viewer, once per model.
            model.addViewer(tree);

            if(mouseAdapter != null){
                tree.addMouseListener(mouseAdapter);
                tree.addMouseMotionListener(mouseAdapter);
            }
            modelTrees.put(model, tree);
        }
        // The old tree is removed first so the viewport shows only the new one.
        if(navigatorTree != null)
            navigatorScroller.getViewport().remove(navigatorTree);
        navigatorScroller.getViewport().add(tree, null);
        navigatorScroller.getViewport().setExtentSize(tree.getPreferredSize());
        navigatorTree = tree;
        // Forces a layout pass so the swapped tree is sized and shown.
        navigatorScroller.invalidate();
    }

    /**
     * Tests to see if the given <code>TreeModel</code> object is part
     * of this navigator's window
     * @param model TreeModel to test for equality
     */
    public boolean equal(TreeModel model)
    {
        // Compares by identity, not equals().
        if ( model != null &&
             model instanceof TreeModel &&
             model == navigatorTree.getModel())
            return true;
        return false;
    }

    /**
     * Gets whether the tree automatically scrolls to show
     * a node's children when it is expanded
     * @return true if the the tree scrolls on expand
     */
    public boolean getScrollsOnExpand()
    {
        return navigatorTree.getScrollsOnExpand();
    }

    /**
     * Set whether the tree scrolls when a node expands
     */
    public void setScrollsOnExpand(boolean b)
    {
        navigatorTree.setScrollsOnExpand(b);
    }

    /**
     * Implement to specifiy how to close a window
     * @param e Type of close window event
     */
     abstract void frameClosing(WindowEvent e);

    /**
     * Enable the navigation UI
     * @param enabled Boolean on to turn on or off the UI on navigation
     */
    public void setEnabled ( boolean enabled )
    {
        // Does not call super, so only the mouse adapter is toggled; with no adapter this does
        // nothing.
        if ( mouseAdapter != null )
            mouseAdapter.setEnabled ( enabled );
    }

}
