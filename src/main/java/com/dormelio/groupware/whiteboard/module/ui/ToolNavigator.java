/*
 * A window that shows one screen's tools as a tree and keeps the tree's selection in step with the
 * screen's. setScreen wires a screen in: it creates the screen's tool tree model if needed,
 * installs the model, renderer, editor and mouse adapter, sets the title, and selects rows for
 * tools already selected. After that, onSelectTool and onDeSelectTool push screen selection into
 * the tree, while the mouse adapter pushes tree selection back to the screen. Model events and
 * client-ID changes re-expand the first row or rebuild the tree later, and key events are
 * forwarded to the controller pane adapter.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayModel;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.ToolSelectionListener;
import com.dormelio.groupware.whiteboard.listeners.ClientIDListener;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.util.Debug;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Iterator;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ToolNavigator extends AbstractNavigator implements ClientIDListener,
    TreeModelListener, ToolSelectionListener
{
    private ScreenModel screen;
    private boolean displayUpdating = false;
    ControllerPaneMouseAdapter keyProcessor;

    public ToolNavigator(WhiteboardContext context, ScreenModel screen,
        ControllerPaneMouseAdapter keyProcessor)
    {
        super(context, context.getBean().getAppFrame(), "");
        this.keyProcessor = keyProcessor;
        // Closing is handled by frameClosing and canClose instead of the default window behaviour.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setScreen(screen);
    }

    public void setModel(DisplayModel model)
    {
        super.setModel(model);
        // Registers on each model it is given, so that model's events reach the treeNodes and
        // treeStructure handlers below.
        model.addTreeModelListener(this);
    }


    void frameClosing(WindowEvent e)
    {
        canClose();
    }

    boolean canClose()
    {
        // Unposts the navigator through the controller when it is posted; canClose returns false
        // in every case.
        if (context != null && context.getController() != null
            && ((ControllerPane) context.getController()).getPostToolNavigator())
        {
            context.getController().postNavigator(false);
        }

        return false;
    }

    public void setScreen(ScreenModel screen)
    {
        // Passing the current screen again returns early, so nothing is rebuilt or registered
        // twice.
        if (this.screen == screen)
            return;
        this.screen = screen;

        // The model is read back from the screen on the next lines, so the creation call must
        // leave it stored on the screen.
        if (screen.getToolTreeModel() == null)
            DisplayUtilities.createToolTreeModel(screen, context);

        ToolEditMouseAdapter mouseAdapter = new ToolEditMouseAdapter(context, this);

        setModel(screen.getToolTreeModel());
        // Removing before adding keeps exactly one registration of this key listener when
        // setScreen runs for several screens on the same tree.
        navigatorTree.removeKeyListener(this);
        navigatorTree.addKeyListener(this);
        setMotionAdapter(mouseAdapter);
        navigatorTree.setShowsRootHandles(true);

        ToolCellRenderer toolRenderer = new ToolCellRenderer(context);
        navigatorTree.setCellRenderer(toolRenderer);

        // The editor shares the renderer, so the edited row keeps the same icon and offset.
        TreeCellEditor editor = new ToolCellEditor(navigatorTree, toolRenderer,
            context);
        navigatorTree.setCellEditor(editor);
        // Done before setSelections, so the rows selected there also pass through the adapter's
        // valueChanged.
        mouseAdapter.setScreen(screen, navigatorTree);

        this.setTitle(i18n.getString("ToolNavigator.item",
                screen.getScreenName()));

        setSelections(true);
    }

    public void setSelections(boolean visible)
    {
        // Holding the data-model lock keeps code that also synchronizes on it from changing the
        // selected-tool list during the walk.
        synchronized (context.getDataModel())
        {
            // Select the tree nodes of the tools selected on the screen.
            Iterator iter = screen.getSelectedToolListIterator();
            while (iter.hasNext())
            {
                // A tool without a display peer has no row and is skipped.
                DisplayNode peer = ((WBNode) iter.next()).getDisplayPeer();

                if (peer != null)
                {
                    // Get the display treePath. Following method will navigate up
                    // to the top of the tree.
                    TreePath path =
                        new TreePath(peer.getDisplayModel().getPathToRoot(peer));
                    addSelectionPath(path);
                }
            }
        }
        navigatorTree.expandRow(0);
    }

    public void onSelectTool(AbstractToolModel tool)
    {
        if (tool.getDisplayPeer() != null)
        {
            TreePath path = new TreePath(tool.getDisplayPeer().getPath());
            // The isPathSelected check skips the tree call when the selection already came from
            // the tree through the mouse adapter.
            if (path != null && !navigatorTree.isPathSelected(path))
                addSelectionPath(path);
        }
    }

    public void onDeSelectTool(AbstractToolModel tool)
    {
        if (tool.getDisplayPeer() != null)
        {
            TreePath path = new TreePath(tool.getDisplayPeer().getPath());
            if (path != null && navigatorTree.isPathSelected(path))
                navigatorTree.removeSelectionPath(path);
        }
    }

    private void addSelectionPath(TreePath path)
    {
        navigatorTree.addSelectionPath(path);
        // Expanding the selected path also reveals its children.
        navigatorTree.expandPath(path);
    }

    public void setPopup(JPopupMenu popup)
    {
        this.popup = popup;
    }

    public void treeNodesChanged(TreeModelEvent e)
    {
        // Update when the screenModel name changes.
        if (e.getTreePath().getLastPathComponent() instanceof DisplayNode)
        {
            DisplayNode node =
                ((DisplayNode) e.getTreePath().getLastPathComponent());
            // Any changed node whose user object is a String retitles the window, whatever its
            // depth.
            if (node.getUserObject() instanceof String)
                setScreenName((String) node.getUserObject());
        }
        navigatorTree.expandRow(0);
    }

    public void setScreenName(String screenName)
    {
        setTitle(i18n.getString("ToolNavigator.item", screenName));
    }

    public void treeNodesInserted(TreeModelEvent e)
    {
        processNodeChange();
    }

    private void processNodeChange()
    {
        // The root-row expansion is handed to Debug.swingInvokeLater instead of being done inside
        // the model event.
        Runnable run = new Runnable()
        {
            public void run()
            {
                if (!navigatorTree.isExpanded(0))
                    navigatorTree.expandRow(0);
            }
        };
        Debug.swingInvokeLater(run);
    }

    private String pathToString(TreePath path)
    {
        StringBuffer buf = new StringBuffer();
        Object[] components = path.getPath();
        for (int i = 0; i < components.length; i++)
        {
            buf.append(components[i].toString());
            if (i < components.length - 1)
            {
                buf.append(", ");
            }
        }
        return buf.toString();
    }

    public void onClientID(int type, Short clientId, Short clientAddress)
    {
        updateDisplay();
    }

    private void updateDisplay()
    {
        Runnable run = new Runnable()
        {
            public void run()
            {
                DisplayModel model = (DisplayModel)navigatorTree.getModel();
                // nodeStructureChanged on the root makes the tree re-read every node, so rows are
                // redrawn with the renderer's current online or offline styling after a client-ID
                // change.
                model.nodeStructureChanged((TreeNode)model.getRoot());
            }
        };
        Debug.swingInvokeLater(run);
    }

    public void treeNodesRemoved(TreeModelEvent e)
    {
        processNodeChange();
    }

    public void treeStructureChanged(TreeModelEvent e)
    {
        processNodeChange();
    }

    public void keyTyped(KeyEvent e)
    {
        // Tests the platform menu-shortcut mask, such as Ctrl on most systems, so Ctrl+C sets
        // controlDown to true.
        boolean controlDown =
            (Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() &
            e.getModifiers()) != 0;

        keyProcessor.processAcceleratorKey(e, controlDown);
    }

    public void keyPressed(KeyEvent e)
    {
        // Presses and releases are forwarded like typed keys, so processAcceleratorKey sees up to
        // three events per keystroke, each with its own event id.
        keyTyped(e);
    }

    public void keyReleased(KeyEvent e)
    {
        keyTyped(e);
    }
}
