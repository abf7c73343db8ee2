/*
 * Static helpers for the navigator trees. They build display models for the screen hierarchy and
 * for one screen's tools, expand a tree selection to whole sibling groups of screens, and delete
 * screens. Building a model creates the root DisplayNode and DisplayModel first, then walks the
 * data iterators and asks each screen or tool to create its own peer. Deletion first filters the
 * requested screens, then moves the user off a screen about to vanish, and only then removes them.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.DisplayModel;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;

import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class DisplayUtilities
{
    private DisplayUtilities()
    {

    }

    /**
     * The root node is registered as nodeRoot's display peer before the model is created and
     * before any child screen peers are made.
     */
    public static DisplayModel createScreenTreeModel(WBNode nodeRoot, WhiteboardContext context)
    {
        DisplayNode root = new DisplayNode("DisplayRoot", true);
        nodeRoot.setDisplayPeer(root);
        DisplayModel displayModel = new DisplayModel(root, true, context);

        addScreens(root, nodeRoot.iterateScreens());
        return displayModel;
    }

    /**
     * Depth-first: each ScreenModel creates its peer, then its own child screens are processed
     * recursively. Items that are not ScreenModel are skipped, and a null iterator ends that
     * branch.
     */
    static void addScreens(DisplayNode node, Iterator screens)
    {
        if (screens == null)
        {
            return;
        }
        while (screens.hasNext())
        {
            Object object = screens.next();
            if (object instanceof ScreenModel)
            {
                ScreenModel screen = (ScreenModel)object;
                screen.createPeer();
                addScreens(screen.getDisplayPeer(), screen.iterateScreens());
            }
        }
    }

    /**
     * For each selected path ending in a DisplayNode that wraps a screen, all screens under that
     * screen's parent are expanded and selected. For example, selecting B under parent P with
     * children A, B and C selects A, B and C. For a ScreenRoot, its own path is deselected and its
     * direct children are selected instead. Paths that are already selected are left untouched.
     */
    public static void selectPeerScreens(TreePath[] paths, WhiteboardContext context, JTree navigatorTree)
    {
        if (paths == null || paths.length == 0)
        {
            return;
        }
        for (int i = 0; i < paths.length; i++)
        {
            if (paths[i].getLastPathComponent() instanceof DisplayNode)
            {
                DisplayNode displayNode = (DisplayNode)paths[i].getLastPathComponent();
                if (displayNode.whiteboardPeer() instanceof ScreenModel)
                {
                    ScreenModel screen = (ScreenModel)displayNode.whiteboardPeer();
                    ScreenModel screenParent;
                    if (screen instanceof ScreenRoot)
                    {
                        screenParent = screen;
                        navigatorTree.removeSelectionPath(paths[i]);
                    }
                    else
                    {
                        screenParent = (ScreenModel)screen.getParent();
                    }
                       Iterator iter = screenParent.iterateScreens();
                    while (iter.hasNext())
                    {
                         // Every item from iterateScreens is cast to ScreenModel, so any other
                         // type throws ClassCastException here.
                         ScreenModel screenToSelect = (ScreenModel)iter.next();
                         TreePath path = new TreePath(context.getDataModel().getDisplayModel().getPathToRoot(screenToSelect.getDisplayPeer()));
                         if (!navigatorTree.isPathSelected(path))
                        {
                            navigatorTree.expandPath(path);
                            navigatorTree.addSelectionPath(path);
                        }

                    }
                }
            }
        }
    }

    /**
     * Converts the tree paths to data nodes and applies the array overload below.
     */
    public static void deleteScreens(TreePath[] paths, WhiteboardContext context)
    {
        deleteScreens(ActionUtilities.pathsToNodes(paths), context);
    }

    /**
     * Every element must be a ScreenModel, or the cast throws. A screen is kept only if canDelete
     * is true and it is either not a ScreenRoot or a ScreenRoot whose group ID is 0. If nothing
     * survives the filter, nothing is changed, including the current view.
     */
    public static void deleteScreens(WBNode[] screensIn, WhiteboardContext context)
    {
        if (screensIn == null || screensIn.length == 0)
        {
            return;
        }

        // remove non-deletable screens
        LinkedList deletable = new LinkedList();
        for (int i = 0; i < screensIn.length; i++)
        {
            if (((ScreenModel)screensIn[i]).canDelete())
            {
                if (!(screensIn[i] instanceof ScreenRoot)
                        || ((ScreenRoot)screensIn[i]).getGroupID() == 0)
                {
                    deletable.add(screensIn[i]);
                }
            }
        }
        if (deletable.isEmpty())
        {
            return;
        }

        WBNode[] screens = new WBNode[deletable.size()];
        screens = (WBNode[])deletable.toArray(screens);

        // Move the user to another screen, if needed, before the
        // screens are deleted
        ScreenModel watching = context.getController().getScreen();
        Long watchingUID = watching == null ? null : watching.getObjectID();
        watching = ActionUtilities.getGotoTarget(screens, -1, null, watchingUID);
        if (watching != null)
        {
            ((ControllerPane)context.getController()).setSelectMode();
            context.getController().gotoUIScreen(watching.getObjectID(), false);
        }

        ActionUtilities.deleteScreens(screens, context);
    }

    /**
     * The model is attached to the screen before the tools create their peers. The root node takes
     * the screen's name.
     */
    public static DisplayModel createToolTreeModel(ScreenModel screen, WhiteboardContext context)
    {
        DisplayNode root = new DisplayNode(screen.getScreenName(), true);
        DisplayModel displayModel = new DisplayModel(root, true, context);
        screen.setToolTreeModel(displayModel);
        addTools(root, screen.iterateTools());
        return displayModel;
    }

    /**
     * Calls createPeer on each AbstractToolModel and skips other objects. A null iterator does
     * nothing.
     */
    static void addTools(DisplayNode node, Iterator tools)
    {
        if (tools == null)
        {
            return;
        }
        while (tools.hasNext())
        {
            Object object = tools.next();
            if (object instanceof AbstractToolModel)
            {
                ((AbstractToolModel)object).createPeer();
            }
        }
    }
}
