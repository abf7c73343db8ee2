package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLEntry;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.BackgroundTool;
import com.dormelio.groupware.whiteboard.tools.GroupToolModel;
import com.dormelio.groupware.whiteboard.tools.ToolRenderer;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Dimension;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

/**
 * <p>
 * Static methods to execute different UI actions.
 * </p>
 */
public class ActionUtilities
{
  private static I18n i18n = I18n.create(new Object () {});
  /**
   * Counter for the names of screens that have no parent. It is static, so every context in the
   * process shares it, and each such name advances it by one.
   */
  private static int nextScreenSequence = 1;

  /**
   * Insert after sibling node.
   */
  public static final int AFTER = 1;

  /**
   * Add at end of parent node.
   */
  public static final int AT_END = 2;

  /**
   * Insert before sibling node.
   */
  public static final int BEFORE = 4;

  /**
   * Add one level below parent node.
   */
  public static final int SUBTOPIC = 8;

  /**
   * Replace receiver.
   */
  public static final int REPLACE = 16;


  private ActionUtilities ()
  {
    // No instances allowed.
  }


  /**
   * Cut the indicated screen group tree.
   *
   * @param context the whiteboard context
   * @param oldPaths the selection paths of the top node to be cut.
   * @param forDelete true if this is a delete operation
   * @param canDeleteRoots true if root deletion can be done
   *
   * @return the screenModel tree, with null entries for screens that were not cut.
   */
  public static ScreenModel [] cutScreenTree (WhiteboardContext context, TreePath [] oldPaths, boolean forDelete,
      boolean canDeleteRoots)
  {
    // A null selection gives an empty array, not null.
    if (oldPaths == null)
      return new ScreenModel [0];

    // Sized to the selection; a slot stays null when its screen is refused or not cut.
    ScreenModel [] screens = new ScreenModel [oldPaths.length];
    // The paths are put into breadth-first tree order, so the result lists screens in display
    // order.
    TreePath [] paths = orderPaths (oldPaths, context);

    // Codecs stay blocked for the whole loop. Each modal dialog below unblocks them first and
    // blocks them again afterwards, so the single unblock at the end always balances.
    context.getDataExporter ().blockCodecs ();
    for (int i = 0; i < screens.length; i++) {
      screens [i] = null;
      DisplayNode peer = (DisplayNode) paths [i].getLastPathComponent ();
      DisplayModel displayModel = peer.getDisplayModel ();
      ScreenModel screen = (ScreenModel) peer.whiteboardPeer ();
      // A screen is cut only when it allows deletion. A ScreenRoot additionally needs
      // canDeleteRoots.
      if (screen.canDelete () && (canDeleteRoots || !(screen instanceof ScreenRoot))) {
        screen.setOriginator ();
        // On a client, the private screens root is never cut. Its slot stays null, and the message
        // appears only when a controller exists.
        if (context.isClient () && screen == context.getDataModel ().getPrivateScreens ()) {
          if (context.getController () != null) {
            context.getDataExporter ().unblockCodecs ();
            ModalDialog.showMessageDialog (context.getBean ().getAppFrame (),
                i18n.getString ("ActionUtilities.private"),
                i18n.getString ("ActionUtilities.private"), JOptionPane.ERROR_MESSAGE);
            context.getDataExporter ().blockCodecs ();
          }
        } else if (context.getController () != null && screen instanceof ScreenRoot && !forDelete) {
          if (context.getController () != null) {
            context.getDataExporter ().unblockCodecs ();
            ModalDialog.showMessageDialog (context.getBean ().getAppFrame (),
                i18n.getString ("ActionUtilities.cannotCut", screen.getScreenName ()),
                i18n.getString ("ActionUtilities.cannotCutTitle"), JOptionPane.ERROR_MESSAGE);
            context.getDataExporter ().blockCodecs ();
          }
          screens [i] = null;
        } else {
          // Debug lock bookkeeping wraps the monitor on the data model; lockLeave runs in finally,
          // so it pairs even on an exception.
          Debug.lockEnter (null, "ActionUtilities.cutScreenTree", "DataModel", context.getDataModel ());
          try {
            synchronized (context.getDataModel ()) {
              // Screens in the conference's own display model are removed through the data model.
              // Screens in any other display model are detached from that display and from their
              // parent directly.
              if (displayModel == context.getDataModel ().getDisplayModel ()) {
                screen.setOriginator ();
                screen.clearNodeReparenting ();
                if (screen instanceof ScreenRoot) {
                  context.getDataModel ().removeScreenGroup ((ScreenRoot) screen);
                } else {
                  context.getDataModel ().removeScreenModel (screen);
                }
              } else {
                if (displayModel != null && peer != null)
                  displayModel.removeNodeFromParent (peer);
                screen.getParent ().remove (screen);
              }
              // The parent is cleared so the returned screen is fully detached and can be pasted
              // elsewhere.
              screen.setParent (null);
            }
          } finally {
            Debug.lockLeave (null, "ActionUtilities.cutScreenTree", "DataModel", context.getDataModel ());
          }
          screens [i] = screen;
        }
      } else {
        if (context.getController () != null) {
          context.getDataExporter ().unblockCodecs ();
          ModalDialog.showMessageDialog (context.getBean ().getAppFrame (),
              i18n.getString ("ActionUtilities.cannotDelete", screen.getScreenName ()),
              i18n.getString ("ActionUtilities.cannotDeleteTitle"), JOptionPane.ERROR_MESSAGE);
          context.getDataExporter ().blockCodecs ();
        }
      }
    }
    context.getDataExporter ().unblockCodecs ();
    return screens;
  }


  /**
   * Check whether it is possible to create the selected screen model trees
   *
   * @param context the whiteboard context
   * @param paths the paths of the selected screen model trees
   *
   * @return <CODE>true</CODE> if any of the given paths can be created false
   *         otherwise
   */
  public static boolean canCreateTree (WhiteboardContext context, TreePath [] paths)
  {
    // True as soon as one selected screen allows creation; a null or empty selection gives false.
    boolean result = false;
    if (paths != null) {
      for (int i = 0; i < paths.length; i++) {
        DisplayNode peer = (DisplayNode) paths [i].getLastPathComponent ();
        ScreenModel screen = (ScreenModel) peer.whiteboardPeer ();
        if (screen.canCreate ()) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  private static void cannotCreateTo (ScreenModel screen, WhiteboardContext context)
  {
    if (context.getController () == null)
      Debug.message (i18n.getString ("ActionUtilities.cannotCreateTo", screen.getScreenName ()));
    else
      ModalDialog.showMessageDialog (context.getBean ().getAppFrame (), i18n.getString (
          "ActionUtilities.cannotCreateTo", screen.getScreenName ()),
          i18n.getString ("ActionUtilities.cannotCreateToTitle"), JOptionPane.ERROR_MESSAGE);
  }


  /**
   * Determine whether any of the screens at the passed in TreePaths can be cut.
   *
   * @param context the whiteboard context
   * @param paths the TreePaths of the screens
   *
   * @return true if at least one of the screens can be deleted
   */
  public static boolean canCutTree (WhiteboardContext context, TreePath [] paths)
  {
    // True as soon as one selected screen allows deletion; a null or empty selection gives false.
    boolean result = false;
    if (paths != null) {
      for (int i = 0; i < paths.length; i++) {
        DisplayNode peer = (DisplayNode) paths [i].getLastPathComponent ();
        @SuppressWarnings ("unused")
        DisplayModel displayModel = peer.getDisplayModel ();
        ScreenModel screen = (ScreenModel) peer.whiteboardPeer ();
        if (screen.canDelete ()) {
          result = true;
          break;
        }
      }
    }
    return result;
  }


  /**
   * Cut the indicated tool tree. This causes all the tools selected to be detached from
   * the tree after which any additional action such as paste or delete can be performed.
   *
   * @param context the whiteboard context
   * @param tools the tools to be cut.
   * @param forDelete true if this is a delete operation
   *
   * @return the cut tools, sorted to index order
   */
  public static AbstractToolModel [] cutToolTree (WhiteboardContext context, AbstractToolModel [] tools,
      boolean forDelete)
  {
    if (tools == null)
      return new AbstractToolModel [0];

    // Sorts the caller's array in place, so the returned array is that same array in index order.
    sortToIndexOrder (tools);

    // Lock bookkeeping is entered before codecs are blocked; the finally block undoes both in
    // reverse order.
    Debug.lockEnter (null, "ActionUtilities.cutToolTree", "DataModel", context.getDataModel ());
    context.getDataExporter ().blockCodecs ();
    try {
      synchronized (context.getDataModel ()) {
        for (int i = 0; i < tools.length; i++) {
          if (tools [i] != null) {
            tools [i].setOriginator ();
            tools [i].clearNodeReparenting ();
            // Deselect while the tool is still attached. unselectTool finds the screen from the
            // tool and does nothing when none is found.
            unselectTool (tools [i]);
            tools [i].getParent ().remove (tools [i]);
            // Renderer tools also release their renderer once detached.
            if (tools [i] instanceof ToolRenderer)
              ((ToolRenderer) tools [i]).removeRenderer ();
          }
        }
      }
    } catch (Exception ex) {
      // On an exception the same array comes back, with any tools before the failure already
      // detached. The finally block still unblocks and leaves the lock.
      return tools;
    } finally {
      context.getDataExporter ().unblockCodecs ();
      Debug.lockLeave (null, "ActionUtilities.cutToolTree", "DataModel", context.getDataModel ());
    }
    return tools;
  }

  /**
   * Deselects the tool and, for containers, every tool nested inside, at any depth.
   */
  private static void unselectTool (AbstractToolModel tool)
  {
    ScreenModel screen = tool.findScreenParent ();
    if (screen != null) {
      screen.deSelectTool (tool);
      if (tool.isContainer ()) {
        Iterator iter = tool.iterateTools ();
        while (iter.hasNext ()) {
          Object object = iter.next ();
          if (object instanceof AbstractToolModel)
            unselectTool ((AbstractToolModel) object);
        }
      }
    }
  }


  /**
   * Copy a screen model tree from the conference to the clip board
   *
   * @param pathsIn the selection paths to be copied to the clipboard
   * @param context the whiteboard context
   */
  public static void copyScreensToClipboard (TreePath [] pathsIn, WhiteboardContext context)
  {
    // Ordered first, so the clipboard holds screens in tree order.
    TreePath [] paths = orderPaths (pathsIn, context);
    copyScreensToClipboard (pathsToNodes (paths), context);
  }


  /**
   * Copy a screen model tree from the conference to the clip board
   *
   * @param screens the nodes to copy to the clipboard
   * @param context the whiteboard context
   */
  public static void copyScreensToClipboard (WBNode [] screens, WhiteboardContext context)
  {
    // Cloning and flagging happen under the data model monitor, so the tree cannot change
    // mid-copy.
    synchronized (context.getDataModel ()) {
      ScreenModel [] copiedScreens = copyScreens (screens, context);
      if (copiedScreens != null) {
        for (int i = 0; i < copiedScreens.length; i++)
          if (copiedScreens [i] != null) {
            // Every copy is marked as outside the conference, down its whole subtree, before it
            // goes to the clipboard.
            copiedScreens [i].setInConference (false);
            copiedScreens [i].propagateInConference ();
          }
        context.setScreenClipboard (copiedScreens);
      }
    }
  }


  /**
   * Make a copy of the given screen tree from the conference.
   *
   * @param pathsIn the paths to be copied
   * @param context the whiteboard context
   *
   * @return the copied screen model tree or null on some error
   */
  public static ScreenModel [] copyScreens (TreePath [] pathsIn, WhiteboardContext context)
  {
    TreePath [] paths = orderPaths (pathsIn, context);
    return copyScreens (pathsToNodes (paths), context);
  }


  /**
   * Make a copy of the given screen tree from the conference.
   *
   * @param screens the nodes to be copied
   * @param context the whiteboard context
   *
   * @return the copied screen model tree or null on some error
   */
  public static ScreenModel [] copyScreens (WBNode [] screens, WhiteboardContext context)
  {
    LinkedList newNodes = new LinkedList ();
    // Null or empty input shows an information dialog and returns null.
    if (screens == null || screens.length == 0) {
      ModalDialog.showMessageDialog (context.getBean ().getAppFrame (),
          i18n.getString ("ActionUtilities.noScreensToCopy"),
          i18n.getString ("ActionUtilities.noScreensToCopyTitle"), JOptionPane.INFORMATION_MESSAGE);
      return null;
    }
    // Screens whose ancestor is also in the list are dropped; only the topmost selected screens
    // are cloned.
    WBNode [] nodes = pruneRootChildren (screens);
    for (int i = 0; i < nodes.length; i++) {
      if (nodes [i] instanceof ScreenModel)
        try {
          // A clone that fails is skipped, so the result can be shorter than the selection.
          newNodes.add (nodes [i].clone ());
        } catch (CloneNotSupportedException ex) {}
    }
    ScreenModel [] newScreens = new ScreenModel [newNodes.size ()];
    newScreens = (ScreenModel []) newNodes.toArray (newScreens);
    return newScreens;
  }


  /**
   * Copy all selected copyable tools and drawings from a screen
   *
   * @param screen the screen with options to be copied
   * @param context the whiteboard context
   */
  public static void copySelectedTools (ScreenModel screen, WhiteboardContext context)
  {
    // Nothing happens when nothing is selected or the screen forbids copying.
    if (screen.selectedToolListIsEmpty () || !screen.canCopy ())
      return;

    AbstractToolModel [] tools = new AbstractToolModel [screen.getSelectedToolCount ()];
    tools = (AbstractToolModel []) screen.getSelectedToolList ().toArray (tools);
    // Index order keeps the clipboard in the tools' stacking order.
    sortToIndexOrder (tools);

    try {
      int index = 0;
      while (index < tools.length) {
        if (!(tools [index] instanceof GroupToolModel)) {}
        ScreenModel toolScreen;
        toolScreen = tools [index].findScreenParent ();
        // The original is deselected before it is cloned. The array slot then holds the clone, and
        // the originals stay on the screen.
        toolScreen.deSelectTool (tools [index]);
        tools [index] = (AbstractToolModel) tools [index].clone ();
        index++;
      }
      for (int i = 0; i < tools.length; i++)
        if (tools [i] != null) {
          tools [i].setInConference (false);
          tools [i].propagateInConference ();
        }
      context.setToolClipboard (tools);
      // Each copy raises the screen's paste offset by 10; from 0, the next pastes land at 10, 20,
      // and so on.
      screen.setPasteOffset (screen.getPasteOffset () + 10.0);
    } catch (Exception ex) {
      Debug.exception (actionUtilitiesClass == null
          ? (actionUtilitiesClass = classForName ("com.dormelio.groupware."
              + "whiteboard.dataModel.ActionUtilities"))
          : actionUtilitiesClass, "copySelectedTools", ex, true);
    }
  }


  /**
   * Delete the screen model subtrees and all screens selected at the given path
   *
   * @param pathsIn the array of paths to delete
   * @param context the whiteboard context
   */
  public static void deleteScreens (TreePath [] pathsIn, WhiteboardContext context)
  {
    deleteScreens (pathsToNodes (pathsIn), context);
  }


  /**
   * Delete the screen model subtrees and all screens for each given node
   *
   * @param screensIn the nodes to delete
   * @param context the whiteboard context
   */
  public static void deleteScreens (WBNode [] screensIn, WhiteboardContext context)
  {
    if (screensIn == null || screensIn.length == 0)
      return;
    // Only the topmost selected screens are kept. The public and private roots are replaced by
    // their own subscreens, because expand is true.
    ScreenModel [] screens = removeFixedScreenRoots (nodesToScreens (pruneRootChildren (screensIn)), true, context);
    context.getDataExporter ().blockCodecs ();
    // Walks from last to first, deleting in reverse of the pruned order.
    for (int i = screens.length - 1; i >= 0; i--) {
      screens [i].setOriginator ();
      if (screens [i] instanceof ScreenRoot)
        context.getDataModel ().removeScreenGroup ((ScreenRoot) screens [i]);
      else
        if (screens [i].getBoardParent () != null)
          screens [i].getParent ().remove (screens [i]);
      screens [i].delete ();
    }
    context.getDataExporter ().unblockCodecs ();
  }


  /**
   * Cut selected copyable tools and drawings from a screen
   *
   * @param screen the screen with tools to be cut
   * @param context the whiteboard context
   */
  public static void cutSelectedTools (ScreenModel screen, WhiteboardContext context)
  {
    if (!screen.canCopy ())
      return;

    LinkedList toolList = getToolsEligibleForDeletion (screen);
    if (toolList.isEmpty ())
      return;
    AbstractToolModel [] cutTools = new AbstractToolModel [toolList.size ()];
    cutTools = (AbstractToolModel []) toolList.toArray (cutTools);
    // The cut tools, detached and in index order, become the tool clipboard.
    context.setToolClipboard (cutToolTree (context, cutTools, true));
  }


  /**
   * Determine which of the selected tools and drawings for a screen can be deleted based
   * on ownership and rights to delete according to creator.
   *
   * @param screen the screen with options to be checked for deletion
   *
   * @return the list of selected tools and drawings that may be deleted
   */
  public static LinkedList getToolsEligibleForDeletion (ScreenModel screen)
  {
    LinkedList toolList = new LinkedList ();
    // An empty list means nothing is selected or the user holds neither delete right.
    if (screen.selectedToolListIsEmpty ()
        || (!screen.canDeleteOthersTools () && !screen.canDeleteOwnTools ()))
      return toolList;
    Iterator iter = screen.getSelectedToolList ().iterator ();
    while (iter.hasNext ()) {
      AbstractToolModel tool = (AbstractToolModel) iter.next ();
      // setOriginator is called on every selected tool, including ones not returned.
      tool.setOriginator ();
      // Tools the local user created need the own-tools right; all others need the others-tools
      // right.
      if (ObjectUID.isMyNode (tool)) {
        if (screen.canDeleteOwnTools ())
          toolList.add (tool);
      } else
        if (screen.canDeleteOthersTools ())
          toolList.add (tool);
    }
    return toolList;
  }


  /**
   * Delete selected tools and drawings from a screen. If the user has rights to delete
   * only his own tools, or no tools, then only those tools for which he has rights will
   * be deleted.
   *
   * @param screen the screen with tools to be deleted
   * @param context the whiteboard context
   */
  public static void deleteSelectedTools (ScreenModel screen, WhiteboardContext context)
  {
    LinkedList toolList = getToolsEligibleForDeletion (screen);
    // With nothing deletable, the selection is simply cleared.
    if (toolList.isEmpty ()) {
      screen.deSelectAllTools ();
      return;
    }
    AbstractToolModel [] cutTools = new AbstractToolModel [toolList.size ()];
    cutTools = (AbstractToolModel []) toolList.toArray (cutTools);
    // The cut detaches and deselects the tools first; its result is not kept, so nothing reaches
    // the clipboard.
    cutToolTree (context, cutTools, true);
    context.getDataExporter ().blockCodecs ();
    try {
      for (int i = 0; i < cutTools.length; i++)
        if (cutTools [i] != null)
          cutTools [i].delete ();
    } catch (Exception ex) {
      // The first failing delete stops the rest; codecs are still unblocked.
      return;
    } finally {
      context.getDataExporter ().unblockCodecs ();
    }
  }


  /**
   * Delete a screen and all subscreens
   *
   * @param screen the screen to delete
   * @param context the whiteboard context
   */
  public static void deleteScreen (ScreenModel screen, WhiteboardContext context)
  {
    // A screen with no parent is left untouched and is not deleted.
    WBNode parent = screen.getParent ();
    if (parent != null) {
      context.getDataExporter ().blockCodecs ();
      Debug.lockEnter (null, "ActionUtilities.cutScreenTree", "DataModel", context.getDataModel ());
      try {
        synchronized (context.getDataModel ()) {
          // Conference screens are removed through the data model; others are detached from their
          // display and parent directly.
          if (screen.isConferenceNode ()) {
            screen.setOriginator ();
            screen.clearNodeReparenting ();
            if (screen instanceof ScreenRoot)
              context.getDataModel ().removeScreenGroup ((ScreenRoot) screen);
            else
              context.getDataModel ().removeScreenModel (screen);
          } else {
            DisplayNode peer = screen.getDisplayPeer ();
            if (peer != null)
              peer.getDisplayModel ().removeNodeFromParent (screen.getDisplayPeer ());
            screen.getParent ().remove (screen);
          }
          screen.setParent (null);
        }
        screen.delete ();
      } finally {
        Debug.lockLeave (null, "ActionUtilities.cutScreenTree", "DataModel", context.getDataModel ());
        context.getDataExporter ().unblockCodecs ();
      }
    }
  }


  /**
   * Delete a tool
   *
   * @param tool the tool to delete
   * @param context the whiteboard context
   */
  public static void deleteTool (AbstractToolModel tool, WhiteboardContext context)
  {
    // A tool with no parent is neither removed nor deleted.
    WBNode parent = tool.getParent ();
    if (parent != null) {
      context.getDataExporter ().blockCodecs ();
      try {
        parent.remove (tool);
        tool.delete ();
      } catch (Exception ex) {
        return;
      } finally {
        context.getDataExporter ().unblockCodecs ();
      }
    }
  }


  /**
   * Delete tools currently in the local tool clipboard without actually letting them
   * be added anywhere. This removes all objects in the clipboard from the conference.
   *
   * @param context the whiteboard context
   */
  public static void emptyToolClipboard (WhiteboardContext context)
  {
    // The clipboard must be non-null; an empty array simply deletes nothing.
    AbstractToolModel [] tools = (AbstractToolModel []) context.getToolClipboard ();
    for (int i = 0; i < tools.length; i++)
      if (tools [i] != null) {
        tools [i].setOriginator ();
        tools [i].delete ();
      }
    // The clipboard is replaced by an empty array, so a later paste finds nothing.
    context.setToolClipboard (new AbstractToolModel [0]);
  }


  /**
   * Paste tools and drawings from the local tool clipboard into the current screen
   *
   * @param screen the current screen for drawings to be added.
   * @param context the whiteboard context
   */
  public static void pasteSelectedTools (ScreenModel screen, WhiteboardContext context)
  {
    // A null mouse point makes pasteTools use the paste offset instead of the pointer.
    WBNode [] tools = (WBNode []) context.getToolClipboard ();
    pasteTools (screen, context, null, tools);
  }


  /**
   * Paste tools and drawings from the given array of WBNodes into the current screen.
   *
   * @param screen the current screen for drawings to be added.
   * @param mousePoint the location of the mouse pointer in screen coordinates
   * @param tools an array of WBNodes to be pasted.
   * @param context the whiteboard context
   */
  public static void pasteTools (ScreenModel screen, WhiteboardContext context, DPoint mousePoint, WBNode [] tools)
  {
    // When a group or screen is selected, the tools are pasted into each selected group or screen
    // instead of into the screen itself.
    boolean haveGroup = haveGroupSelected (screen, context);
    double x, y;

    // If the mousePoint is not null, we need to find the upper left corner
    // of the enclosing bounding box of all tools for which we will need to
    // displace all the tools in order to put the upper left corner where
    // the mouse pointer is located. We do this simply by comparing well-known
    // x and y positions for each tool.
    if (mousePoint != null) {
      // With a mouse point, every tool must be an AbstractToolModel, because its location is read
      // here.
      DPoint topLeftConer = new DPoint ();
      DPoint thisLocation;
      for (int i = 0; i < tools.length; i++) {
        thisLocation = ((AbstractToolModel) tools [i]).getLocation ();
        if (i == 0)
          topLeftConer = thisLocation;
        else {
          if (thisLocation.getX () < topLeftConer.getX ())
            topLeftConer.setX (thisLocation.getX ());
          if (thisLocation.getY () < topLeftConer.getY ())
            topLeftConer.setY (thisLocation.getY ());
        }
      }
      // mousePoint is rewritten in place as the offset from the tools' top-left corner. For
      // example, a pointer at (200,150) and a top-left corner at (40,30) give an offset of
      // (160,120), which puts that corner under the pointer.
      mousePoint.setX (mousePoint.getX () - topLeftConer.getX ());
      mousePoint.setY (mousePoint.getY () - topLeftConer.getY ());
    }

    context.getDataExporter ().blockCodecs ();
    try {
      if (!haveGroup) {
        // Without a pointer, the offset is diagonal. A paste offset of 20 moves the tools by
        // (20,20), and the next paste uses 30.
        if (mousePoint == null) {
          x = screen.getPasteOffset ();
          screen.setPasteOffset (x + 10.0);
          y = x;
          mousePoint = new DPoint (x, y);
        }
        addTools (screen, context, mousePoint, tools);
      } else {
        Iterator iter = screen.getSelectedToolListIterator ();
        while (iter.hasNext ()) {
          Object object = iter.next ();
          WBNode node = (WBNode) object;
          if (node instanceof GroupToolModel) {
            // Only the first selected group or screen supplies and raises a paste offset. Every
            // later target reuses the same point, because it is no longer null.
            if (mousePoint == null) {
              x = ((GroupToolModel) node).getPasteOffset ();
              ((GroupToolModel) node).setPasteOffset (x + 10.0);
              y = x;
              mousePoint = new DPoint (x, y);
            }
            // Each target gets its own clones, since addTools clones every node.
            addTools (node, context, mousePoint, tools);
          } else {
            if (node instanceof ScreenModel) {
              if (mousePoint == null) {
                x = ((ScreenModel) node).getPasteOffset ();
                ((ScreenModel) node).setPasteOffset (x + 10.0);
                y = x;
                mousePoint = new DPoint (x, y);
              }
              addTools (node, context, mousePoint, tools);
            }
          }
        }
      }
    } catch (Exception ex) {
      Debug.exception (actionUtilitiesClass == null
          ? (actionUtilitiesClass = classForName ("com.dormelio.groupware."
              + "whiteboard.dataModel.ActionUtilities"))
          : actionUtilitiesClass, "pasteTools", ex, true);
    } finally {
      context.getDataExporter ().unblockCodecs ();
    }
  }


  /**
   * Insert an array of WBNode objects into the containing node.
   *
   * @param node the containing node
   * @param context the whiteboard context
   * @param offset the x and y coordinate pair to move each tool
   * @param nodes the tools to be inserted
   */
  public static void addTools (WBNode node, WhiteboardContext context, DPoint offset, WBNode [] nodes)
  {
    int j;
    AbstractToolModel cloned;
    NodeList toolList;

    // Codecs stay blocked for the whole batch and are unblocked in finally.
    context.getDataExporter ().blockCodecs ();
    try {
      for (j = 0; j < nodes.length; j++) {
        // Skip backgrounds if the screen does not allow editing its background
        if (nodes [j] instanceof BackgroundTool && !node.findScreenParent ().canEditBackground ())
          continue;
        // A background is pasted as a plain group holding clones of its children, not as a second
        // background. The target screen must then have a screen parent that allows background
        // edits.
        if (nodes [j] instanceof BackgroundTool) {
          cloned = new GroupToolModel (context);
          toolList = nodes [j].toolList;
          if (toolList != null) {
            Iterator iter = toolList.iterator ();
            while (iter.hasNext ()) {
              WBNode tool = (WBNode) iter.next ();
              cloned.add ((WBNode) tool.clone ());
            }
          }
        } else
          cloned = (AbstractToolModel) nodes [j].clone ();
        cloned.setOriginator ();
        cloned.setNodeReparenting (false);
        // On a screen, the z-order is set before adding: backgrounds go before the first
        // non-background, everything else on top. Other containers append at the end.
        if (node instanceof ScreenModel) {
          if (cloned instanceof BackgroundTool)
            cloned.setZOrder (node.firstNonBackground (0));
          else
            cloned.setZOrder (node.getChildCount (cloned));
          node.add (cloned);
        } else
          node.insert (cloned, node.getChildCount ());
        // Every clone is shifted by the offset, which must not be null.
        if (cloned instanceof AbstractToolModel)
          cloned.moveTool (offset.getX (), offset.getY ());
        // The view is updated only when a controller exists.
        if (context.getController () != null)
          context.getController ().moveToolOnScreen (cloned, true);
      }
    } catch (Exception ex) {
      // A failure stops the remaining nodes; nodes already added stay added.
      Debug.exception (actionUtilitiesClass == null
          ? (actionUtilitiesClass = classForName ("com.dormelio.groupware."
              + "whiteboard.dataModel.ActionUtilities"))
          : actionUtilitiesClass, "addTools", ex, true);
    } finally {
      context.getDataExporter ().unblockCodecs ();
    }
  }


  /**
   * Check if a group is currently selected on the given screen
   *
   * @param screen the screen to search for tools
   * @param context the whiteboard context
   *
   * @return true if a group tool is selected on the given screen
   */
  public static boolean haveGroupSelected (ScreenModel screen, WhiteboardContext context)
  {
    boolean haveGroup = false;

    // The screen's selected-tool list must be non-null.
    if (screen == null || screen.getSelectedToolList ().isEmpty ())
      return false;
    Iterator iter = screen.getSelectedToolListIterator ();
    while (iter.hasNext ()) {
      Object object = iter.next ();
      // A selected ScreenModel counts as a group here.
      if (object instanceof GroupToolModel || object instanceof ScreenModel) {
        haveGroup = true;
        break;
      }
    }
    return haveGroup;
  }


  /**
   * Create a group with the selected tools and drawings on the screen. If there are no
   * tools or drawings selected for this screen then do nothing.
   *
   * @param screen the screen with selectable tools
   * @param context the whiteboard context
   */
  public static void groupSelectedTools (ScreenModel screen, WhiteboardContext context)
  {
    groupSelectedTools (screen, context, new GroupToolModel (context));
  }

  private static void groupSelectedTools (ScreenModel screen, WhiteboardContext context, GroupToolModel group)
  {
    // The group is registered in the object map before it joins the screen.
    group.setOriginator ();
    AbstractToolModel [] tools = new AbstractToolModel [screen.getSelectedToolList ().size ()];
    tools = (AbstractToolModel []) screen.getSelectedToolList ().toArray (tools);
    sortToIndexOrder (tools);
    context.getObjectManager ().setObjectInMap (group);
    context.getDataExporter ().blockCodecs ();
    try {
      screen.setOriginator ();
      // The group is added to the screen first. The tools then move into it in index order, which
      // keeps their stacking order inside it.
      screen.add (group);
      for (int i = 0; i < tools.length; i++) {
        AbstractToolModel tool = tools [i];
        tool.setOriginator ();
        group.add (tool);
      }
      screen.getDisplayPeer ();
    } catch (Exception ex) {
      Debug.exception (actionUtilitiesClass == null
          ? (actionUtilitiesClass = classForName ("com.dormelio.groupware."
              + "whiteboard.dataModel.ActionUtilities"))
          : actionUtilitiesClass, "groupSelectedTools", ex,
          true);
    } finally {
      // The group is selected even if moving tools failed; background groups are never selected.
      if (!(group instanceof BackgroundTool))
        screen.selectTool (group);
      context.getDataExporter ().unblockCodecs ();
    }
  }


  /**
   * Reorder the given array of WBNodes to index ascending order
   *
   * @param nodes the WBNode array to be sorted by index
   */
  public static void sortToIndexOrder (WBNode [] nodes)
  {
    // Nodes whose OrderedElements compare equal collapse into one set entry. The tail of the array
    // then keeps its earlier contents.
    TreeSet indexOrderMap = new TreeSet ();
    for (int i = 0; i < nodes.length; i++) {
      Integer order = new Integer (nodes [i].getIndex ());
      indexOrderMap.add (new OrderedElement (order, nodes [i]));
    }
    int i = 0;
    Iterator iter = indexOrderMap.iterator ();
    while (iter.hasNext ()) {
      OrderedElement element = (OrderedElement) iter.next ();
      // Every node must be an AbstractToolModel, and none may be null.
      nodes [i++] = (AbstractToolModel) element.getElement ();
    }
    indexOrderMap.clear ();
  }


  /**
   * Check if the passed in ScreenModel contains any background tools.
   *
   * @param screen the screen to be checked
   *
   * @return true if the screen contains background tools
   */

  public static boolean hasBackgrounds (ScreenModel screen)
  {
    if (screen == null || screen.getTools () == null)
      return false;
    Iterator iter = screen.getTools ().iterator ();
    while (iter.hasNext ()) {
      Object object = iter.next ();
      if (object instanceof BackgroundTool)
        return true;
    }
    return false;
  }


  /**
   * Check if a ScreenModel has selectable tools.
   *
   * @param context the whiteboard context
   * @param screen the screen to check
   *
   * @return true if the passed in ScreenModel contains selectable tools
   */
  public static boolean hasSelectableTools (WhiteboardContext context, ScreenModel screen)
  {
    boolean chair = context.isChair ();
    if (screen == null || screen.getTools () == null)
      return false;
    Iterator iter = screen.getTools ().iterator ();
    while (iter.hasNext ()) {
      Object obj = iter.next ();
      if (obj instanceof AbstractToolModel) {
        AbstractToolModel tool = (AbstractToolModel) obj;
        if (tool.isSelectable ()) {
          // The chair may select tools in the background; others may select only foreground tools.
          if (chair || !tool.isInBackground ())
            return true;
        }
      }
    }
    return false;
  }

  /**
   * Get the first background tool in the tool list
   *
   * @param screen the screen to be checked
   *
   * @return a background tool or null
   */

  public static BackgroundTool getFirstBackground (ScreenModel screen)
  {
    if (screen == null || screen.getTools () == null)
      return null;
    Iterator iter = screen.getTools ().iterator ();
    while (iter.hasNext ()) {
      Object object = iter.next ();
      if (object instanceof BackgroundTool)
        return (BackgroundTool) object;
      // The scan stops at the first entry that is neither a background nor a WBNodeProxy. Only a
      // background at the front of the list, after any proxies, is found.
      if (!(object instanceof WBNodeProxy))
        return null;
    }
    return null;
  }


  /**
   * Check if the passed in ScreenModel contains any group tools.
   *
   * @param screen the screen to be checked
   *
   * @return true if the screen contains group tools
   */

  public static boolean hasGroups (ScreenModel screen)
  {
    if (screen == null || screen.getTools () == null)
      return false;
    Iterator iter = screen.getTools ().iterator ();
    while (iter.hasNext ()) {
      Object object = iter.next ();
      // BackgroundTool counts as a GroupToolModel here, so it is excluded explicitly.
      if (object instanceof GroupToolModel && !(object instanceof BackgroundTool))
        return true;
    }
    return false;
  }


  /**
   * Move the grouped tools and drawings into a background tool
   *
   * @param screen the screen with selectable tools
   * @param context the whiteboard context
   */
  public static void groupSelectedToolsToBackground (ScreenModel screen, WhiteboardContext context)
  {
    // With an existing background, the selected tools are appended to it. With none, a new
    // BackgroundTool is built from the selection.
    BackgroundTool background = getFirstBackground (screen);
    if (background != null) {
      context.getDataExporter ().blockCodecs ();
      try {
        AbstractToolModel [] tools = new AbstractToolModel [screen.getSelectedToolCount ()];
        tools = (AbstractToolModel []) screen.getSelectedToolList ().toArray (tools);
        sortToIndexOrder (tools);
        for (int i = 0; i < tools.length; i++)
          if (!(tools [i] instanceof BackgroundTool)) {
            tools [i].setOriginator ();
            background.add (tools [i]);
          }
      } finally {
        context.getDataExporter ().unblockCodecs ();
      }
    } else
      groupSelectedTools (screen, context, new BackgroundTool (context));
  }


  /**
   * Dissolve group tools into a sequence of drawings and tools. All children of a group
   * are inserted into the group's parent at the location occupied by the group.
   *
   * @param screen the screen with selectable tools
   * @param context the whiteboard context
   */
  public static void ungroupSelectedTools (ScreenModel screen, WhiteboardContext context)
  {
    Iterator iter = screen.getSelectedToolList ().iterator ();
    // The selection is copied into an array first. ungroupTools deselects groups and selects their
    // children, which changes the list being iterated.
    AbstractToolModel [] tools = new AbstractToolModel [screen.getSelectedToolList ().size ()];
    int i = 0;
    while (iter.hasNext ())
      tools [i++] = (AbstractToolModel) iter.next ();
    ungroupTools (tools, screen, context);
  }


  /**
   * Dissolve all group tools into a sequence of drawings and tools. All children of a
   * group are inserted into the group's parent at the location occupied by the group.
   * Only those tools that were passed in are ungrouped.
   *
   * @param tools the tools to be ungrouped
   * @param context the whiteboard context
   * @param screen the screen currently being edited.
   */
  public static void ungroupTools (AbstractToolModel [] tools, ScreenModel screen, WhiteboardContext context)
  {
    try {
      context.getDataExporter ().blockCodecs ();
      for (int i = 0; i < tools.length; i++) {
        if (tools [i] instanceof GroupToolModel) {
          GroupToolModel group = (GroupToolModel) tools [i];
          // The group is deselected; its children are selected instead below.
          if (group.isSelected ())
            group.getScreenParent ().deSelectTool (group);
          WBNode newParent = group.getParent ();
          group.setOriginator ();
          int groupIndex = group.getIndex ();
          // The children are copied first, so the loop walks a fixed list while children move to
          // the new parent.
          WBNode [] groupedTools = new WBNode [group.getChildCount ()];
          int j;
          for (j = 0; j < groupedTools.length; j++)
            groupedTools [j] = group.getChildAt (j);
          for (j = 0; j < groupedTools.length; j++)
            if (groupedTools [j] instanceof AbstractToolModel) {
              AbstractToolModel tool = (AbstractToolModel) groupedTools [j];
              tool.setOriginator ();
              // Children take the group's index and the ones after it. For example, a group at
              // index 3 with two children gives indices 3 and 4. Backgrounds go before the first
              // non-background.
              if (newParent instanceof ScreenModel) {
                if (tool instanceof BackgroundTool)
                  tool.setZOrder (newParent.firstNonBackground (0));
                else
                  tool.setZOrder (groupIndex++);
                newParent.add (tool);
              } else
                newParent.insert (tool, groupIndex++);
              screen.selectTool (tool);
            }
        }
      }
    } catch (Exception ex) {
      Debug.exception (actionUtilitiesClass == null
          ? (actionUtilitiesClass = classForName ("com.dormelio.groupware."
              + "whiteboard.dataModel.ActionUtilities"))
          : actionUtilitiesClass, "ungroupTools", ex, true);
    } finally {
      context.getDataExporter ().unblockCodecs ();
    }
  }


  /**
   * Creates a new root screen with one topic. Only chair or automaton accessible.
   *
   * @param root the public root for which a default name is determined
   * @param context the whiteboard context
   */
  public static void createScreenGroup (ScreenModel root, WhiteboardContext context)
  {
    // The name is derived from the given root, not from the new group.
    String screenName = nextScreenName (root, context);
    createScreenGroup (screenName, context);
  }


  /**
   * Creates a new root screen with one topic. Only chair or automaton accessible.
   *
   * @param screenGroupName the name for the new screen group
   * @param context the whiteboard context
   */
  public static void createScreenGroup (String screenGroupName, WhiteboardContext context)
  {
    ScreenRoot newRoot;

    context.getDataExporter ().blockCodecs ();
    try {
      // Exceptions here are swallowed, so the group can exist without its first screen.
      newRoot = new ScreenRoot (screenGroupName, context);
      context.getObjectManager ().setObjectInMap (newRoot);
      newRoot.setOriginator ();
      // Distribution is accepted for all clients, groups and roles. Background editing is limited
      // to the chair.
      newRoot.getACLTerm ("disribution").addAcceptEntry (
          new ACLEntry (context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.ALL_ROLES));
      newRoot.getACLTerm ("edit background").addAcceptEntry (ACLTerm.CHAIR_ENTRY);
      context.getDataModel ().setPublicRootACLs (newRoot);
      context.getDataModel ().addScreenGroup (newRoot);

      String screenName = nextScreenName (newRoot, context);
      // The first screen goes in at index 0 with the default size, subject to the normal creation
      // limit.
      createScreen (screenName, context, null, newRoot, 0, false);
    } catch (Exception ex) {
    } finally {
      context.getDataExporter ().unblockCodecs ();
    }
  }


  /**
   * Get the next sequence number to be used for default screen names.
   *
   * @param parent the parent of the location for which the next screen name is desired
   *
   * @return next free screen names
   */
  public static Integer nextScreenSequence (ScreenModel parent)
  {
    // Roots that are not a ScreenRoot always yield 0.
    ScreenModel root = parent.getRoot ();
    if (root instanceof ScreenRoot)
      return new Integer (((ScreenRoot) root).getNextScreenSequence ());
    return new Integer (0);
  }


  /**
   * Construct the default name for a new screen. The name is constructed from optionally a
   * screen group name, a screen number, and possibly the word "private".
   *
   * @param parent the parent of the location for which the next screen name is desired
   * @param context the whiteboard context
   *
   * @return a default name for the next screen model.
   */
  public static String nextScreenName (ScreenModel parent, WhiteboardContext context)
  {
    // Without a parent, the static counter is used and then advanced: the first such name uses 1,
    // the next 2.
    if (parent == null)
      return i18n.getString ("ActionUtilities.defaultUnrootedScreenName",
          new Integer (nextScreenSequence ++));
    ScreenModel root = parent.getRoot ();
    // Private roots use the private pattern. Group roots (nonzero group id) give "group name - n",
    // for example "Group A - 3". The public root uses the context's default public screen name.
    if (root.isPrivate ())
      return i18n.getString ("ActionUtilities.defaultPrivateScreenName", nextScreenSequence (root));
    else if (root.getGroupID () != 0)
      return root.getScreenName () + " - " + nextScreenSequence (root);
    else
      return i18n.getString ("ActionUtilities.defaultPublicScreenName", context.getDefaultPublicScreenName (),
          nextScreenSequence (root));
  }


  /**
   * Create 1 or more new topics inserted before, after, below, or at the end of the topic
   * or screen group associated with the currently selected topic.
   *
   * @param context the whiteboard context
   * @param count the number topics or screens group to create
   * @param mode one of the constants AFTER, BEFORE, SUBTOPIC, or AT_END
   * @param overrideCreateLimit override creation limit on individual topic
   *
   * @return the first new topic.
   */
  public static ScreenModel newScreen (WhiteboardContext context, int count, int mode, boolean overrideCreateLimit)
  {
    ScreenModel result = null;
    // When the selected screen is a ScreenRoot, mode is ignored and this stays 0, so new screens
    // go in ahead of the existing children.
    int insertIndex = 0;
    // Needs a controller; its current screen is the anchor for mode.
    ScreenModel screen = context.getController ().getScreen ();
    ScreenModel parentScreen;

    context.getDataExporter ().blockCodecs ();

    try {
      // First, determine the real parent and index for the new screen
      // depending on the current selection and the paste mode constant
      if (screen instanceof ScreenRoot)
        parentScreen = screen;
      else {
        // For every mode except SUBTOPIC, the new screens become siblings of the selected screen.
        parentScreen = (ScreenModel) screen.getParent ();
        switch (mode) {
          case AFTER: {
            insertIndex = screen.getIndex () + 1;
            break;
          }
          case AT_END: {
            insertIndex = parentScreen.getChildCount ();
            break;
          }
          case BEFORE: {
            insertIndex = screen.getIndex ();
            break;
          }
          case SUBTOPIC: {
            // SUBTOPIC makes the selected screen the parent and appends at its end.
            parentScreen = context.getController ().getScreen ();
            insertIndex = parentScreen.getChildCount ();
            break;
          }
          // An unknown mode prints a stack trace and creates nothing; codecs are still unblocked
          // by finally.
          default: {
            Thread.dumpStack ();
            return result;
          }
        }
      }

      ScreenModel contextScreen = context.getController ().getScreen ();
      Dimension screenSize = contextScreen.getScreenSize ();
      // Sizes outside 50..4200 in either dimension are replaced; for example, 30 by 600 becomes
      // 651 by 551.
      if (screenSize.width < 50 || screenSize.height < 50 || screenSize.width > 4200 || screenSize.height > 4200) {
        screenSize.width = 651;
        screenSize.height = 551;
      }

      // create the number of screens requested
      for (int i = 0; i < count; i++)
        if (overrideCreateLimit || parentScreen.canCreate ()) {
          // The limit is checked before each screen, so fewer than count may be made. The indices
          // run on: AFTER a screen at index 2 with count 3 gives 3, 4 and 5.
          screen = createScreen (nextScreenName (parentScreen, context), context, screenSize, parentScreen,
              insertIndex ++, overrideCreateLimit);
          if (result == null)
            result = screen;
        }
    } catch (Exception ex) {
    } finally {
      context.getDataExporter ().unblockCodecs ();
    }
    // The first screen created, or null when none was. Exceptions above are swallowed.
    return result;
  }


  /**
   * Create a new topic and add it to the given parent at the given index.
   *
   * @param screenName the name given to the new screen
   * @param context the whiteboard context
   * @param screenSize the size for the new screen
   * @param parentScreen the node of the parent screen model
   * @param index the index for the new child node
   * @param overrideCreateLimit if true bypass normal creation interface locks
   *
   * @return the new screen model
   */
  public static ScreenModel createScreen (String screenName, WhiteboardContext context, Dimension screenSize,
      ScreenModel parentScreen, int index, boolean overrideCreateLimit)
  {
    ScreenModel screen;

    try {
      context.getDataExporter ().blockCodecs ();
      Debug.lockEnter (actionUtilitiesClass == null
          ? (actionUtilitiesClass = classForName ("com.dormelio.groupware."
              + "whiteboard.dataModel.ActionUtilities"))
          : actionUtilitiesClass, "createScreen", "DataModel", context.getDataModel ());

      // The dialog is shown with codecs unblocked, and they are blocked again before returning, so
      // the single unblock in finally balances.
      if (!overrideCreateLimit && !parentScreen.canCreate ()) {
        context.getDataExporter ().unblockCodecs ();
        cannotCreateTo (parentScreen, context);
        context.getDataExporter ().blockCodecs ();
        return null;
      }
      // The new screen is registered in the object map and takes private or public ACLs from its
      // parent before insertion.
      synchronized (context.getDataModel ()) {
        screen = new ScreenModel (screenName, context);
        context.getObjectManager ().setObjectInMap (screen);
        screen.setOriginator ();
        // A null size keeps the screen's own default.
        if (screenSize != null)
          screen.setScreenSize (screenSize);
        // inherit rights from containing screen
        if (parentScreen.isPrivate ())
          context.getDataModel ().setPrivateScreenACLs (screen);
        else
          context.getDataModel ().setPublicScreenACLs (screen);
        parentScreen.insert (screen, index);
      }
    } finally {
      Debug.lockLeave (actionUtilitiesClass == null
          ? (actionUtilitiesClass = classForName ("com.dormelio.groupware."
              + "whiteboard.dataModel.ActionUtilities"))
          : actionUtilitiesClass, "createScreen", "DataModel", context.getDataModel ());
      context.getDataExporter ().unblockCodecs ();
    }
    return screen;
  }


  /**
   * Paste copies of the given screens relative to the receivers, as allowed by mode
   *
   * @param receivers the receivers of the pasted screens
   * @param context the whiteboard context
   * @param mode the screen paste mode
   * @param screensToPaste the copied screens to be pasted in the new location
   *
   * @return a list of the screens that were added to the document
   */
  @SuppressWarnings ("unchecked")
  public static LinkedList pasteScreens (TreePath [] receivers, WhiteboardContext context, int mode,
      ScreenModel [] screensToPaste)
  {
    // Nothing to paste gives an empty list, not null; the dialog appears only with a controller.
    if (screensToPaste == null || screensToPaste.length == 0) {
      if (context.getController () != null)
        ModalDialog.showMessageDialog (context.getBean ().getAppFrame (),
            i18n.getString ("ActionUtilities.noScreensToPaste"),
            i18n.getString ("ActionUtilities.noScreensToPasteTitle"), JOptionPane.INFORMATION_MESSAGE);
      return new LinkedList ();
    }
    TreePath [] paths = orderPaths (receivers, context);
    // orderPaths returns null only for null receivers.
    if (paths == null) {
      ModalDialog.showMessageDialog (context.getBean ().getAppFrame (),
          i18n.getString ("ActionUtilities.noScreensToPasteTo"),
          i18n.getString ("ActionUtilities.noScreensToPasteToTitle"), JOptionPane.INFORMATION_MESSAGE);
      return new LinkedList ();
    }
    ScreenModel [] receiverScreens = new ScreenModel [paths.length];
    for (int i = 0; i < receivers.length; i++) {
      DisplayNode peer = (DisplayNode) paths [i].getLastPathComponent ();
      receiverScreens [i] = (ScreenModel) peer.whiteboardPeer ();
    }
    return pasteScreens (receiverScreens, context, mode, screensToPaste);
  }


  /**
   * Paste a copy of the ScreenModel adding to the receiver (as allowed by mode)
   *
   * @param receivers the receivers of the pasted screens
   * @param context the whiteboard context
   * @param mode the screen paste mode
   * @param screensToPaste the copied screens to be pasted in the new location
   *
   * @return a list of the screens that were added to the document, or null if the
   *         user cancelled
   */
  @SuppressWarnings ("unchecked")
  public static LinkedList pasteScreens (ScreenModel [] receivers, WhiteboardContext context, int mode,
      ScreenModel [] screensToPaste)
  {
    int index = 0;
    ScreenModel screen;
    ScreenPasteEntry entry = null;
    ScreenModel target = null;
    LinkedList pastedToTargets = new LinkedList ();

    // Resolve the receivers to the parents actually pasted to, with one
    // entry per parent screen, so that no parent is pasted into twice.
    LinkedList pastedToList = determinePastedParents (receivers, context, mode);

    // If the list contains more than one node indicate user confirmation is needed
    if (context.getController () != null)
      if (pastedToList.size () > 1) {
        // Pasting under more than one parent needs confirmation; any answer but yes (0) returns
        // null. Without a controller there is no prompt.
        if (ModalDialog.showConfirmDialog (context.getBean ().getAppFrame (),
            i18n.getString ("ActionUtilities.multiPaste"),
            i18n.getString ("ActionUtilities.multiPasteTitle"), JOptionPane.YES_NO_OPTION) != 0)
          return null;
      }

    HashSet pastedToScreens = new HashSet (pastedToList.size ());
    pastedToScreens.clear ();
    context.getDataExporter ().blockCodecs ();
    try {
      Iterator iter = pastedToList.iterator ();
      while (iter.hasNext ()) {
        entry = (ScreenPasteEntry) iter.next ();
        // Each entry is one parent screen and the index where pasting starts.
        entry.screen.setOriginator ();
        entry.screen.setNodeReparenting (false);
        // store the first screen pasted to this parent, if one exists
        target = null;
        try {
          Debug.lockEnter (actionUtilitiesClass == null
              ? (actionUtilitiesClass = classForName ("com.dormelio.groupware."
                  + "whiteboard.dataModel.ActionUtilities"))
              : actionUtilitiesClass, "pasteScreens", "DataModel", context.getDataModel ());
          synchronized (context.getDataModel ()) {
            for (int j = 0; j < screensToPaste.length; j++) {
              ScreenModel thisScreen = screensToPaste [j];
              // A clipboard ScreenRoot is pasted as an ordinary screen, named from the root's
              // name, holding clones of the root's screens.
              if (thisScreen instanceof ScreenRoot) {
                ScreenModel screenClone = new ScreenModel (thisScreen.getContext ());
                screenClone.setOriginator ();
                screenClone.setNodeReparenting (false);
                screenClone.setScreenNameLocal (i18n.getString ("ActionUtilities.defaultScreenRootProxy",
                    thisScreen.getScreenName ()));
                // target records the first screen pasted under this parent; it is reset for each
                // entry.
                if (target == null)
                  target = screenClone;
                Iterator rootIterator = thisScreen.iterateScreens ();
                while (rootIterator.hasNext ()) {
                  screen = (ScreenModel) rootIterator.next ();
                  screen = (ScreenModel) screen.clone ();
                  screen.setOriginator ();
                  screen.setNodeReparenting (false);
                  screenClone.add (screen);
                }
                screen = screenClone;
              } else {
                screen = (ScreenModel) screensToPaste [j].clone ();
                if (target == null)
                  target = screen;
              }
              screen.setOriginator ();
              screen.setNodeReparenting (false);
              // ACLs follow the destination tree: private when it sits under the private screens
              // root, public otherwise.
              if (entry.screen.getRoot () == context.getDataModel ().getPrivateScreens ())
                context.getDataModel ().setPrivateScreenACLs (screen);
              else
                context.getDataModel ().setPublicScreenACLs (screen);
              // Screens land at consecutive indices; from index 2, three screens go to 2, 3 and 4.
              // The entry's index is consumed in the process.
              entry.screen.insert (screen, entry.index ++);
            }
          }
        } finally {
          Debug.lockLeave (actionUtilitiesClass == null
              ? (actionUtilitiesClass = classForName ("com.dormelio.groupware."
                  + "whiteboard.dataModel.ActionUtilities"))
              : actionUtilitiesClass, "pasteScreens", "DataModel", context.getDataModel ());
        }
        // The result holds the first pasted screen for each parent, in parent order.
        if (target != null) {
          pastedToTargets.add (target);
        }
      }
    } catch (Exception ex) {
      Debug.exception (actionUtilitiesClass == null
          ? (actionUtilitiesClass = classForName ("com.dormelio.groupware."
              + "whiteboard.dataModel.ActionUtilities"))
          : actionUtilitiesClass, "pasteScreens", ex, true);
    } finally {
      context.getDataExporter ().unblockCodecs ();
    }
    // The entries have been consumed, so the list is cleared.
    pastedToList.clear ();
    return pastedToTargets;
  }


  /**
   * Resolve each given receiver to a real parent and insert location.
   *
   * @param receivers base paste receivers
   * @param context the whiteboard context
   * @param mode the screen mode
   *
   * @return a list of element containing the real parent screen and index for each
   *         receiver
   */
  @SuppressWarnings ("unchecked")
  public static LinkedList determinePastedParents (ScreenModel [] receivers, WhiteboardContext context, int mode)
  {
    int index = 0;
    ScreenModel parentScreen;
    ScreenModel screen;
    ScreenPasteEntry entry = null;
    HashMap pastedToScreens = new HashMap (receivers.length, 0.75f);
      LinkedList pastedToList = new LinkedList ();
      for (int i = 0; i < receivers.length; i++) {
        screen = receivers [i];
        // Null receivers and receivers that forbid creation are skipped; a message appears for the
        // non-null ones.
        if (screen == null || !screen.canCreate ()) {
          if (screen != null)
            cannotCreateTo (screen, context);
          continue;
        }

        // A ScreenRoot receiver always appends at its end, whatever the mode.
        if (screen instanceof ScreenRoot) {
          parentScreen = screen;
          index = parentScreen.getChildCount ();
        } else {
          // resolve all the insertion options to a parent and an index
          // required to paste the screen.
          switch (mode) {
            case AFTER:
              index = screen.getIndex () + 1;
              parentScreen = (ScreenModel) screen.getParent ();
              break;
            case AT_END:
              parentScreen = (ScreenModel) screen.getParent ();
              index = parentScreen.getChildCount ();
              break;
            case BEFORE:
              index = screen.getIndex ();
              parentScreen = (ScreenModel) screen.getParent ();
              break;
            case SUBTOPIC:
              parentScreen = screen;
              index = parentScreen.getChildCount ();
              break;
            default:
              // An unknown mode throws, unlike newScreen.
              throw new RuntimeException ("Bad screen paste mode: " + mode);
          }
        }
        if (parentScreen == null)
          continue;
        // There is one entry per parent, and the first receiver fixes its place in the list. Later
        // receivers with the same parent overwrite the index, so the last one wins. For example,
        // AFTER with siblings at 1 and 4 gives a single entry at 5.
        if (!pastedToScreens.containsKey (parentScreen)) {
          entry = new ScreenPasteEntry (parentScreen, index);
          pastedToScreens.put (parentScreen, entry);
          pastedToList.add (entry);
        } else {
          entry = (ScreenPasteEntry) pastedToScreens.get (parentScreen);
          // if the user selected one screen and is adding a paste before or
          // after the selected screen then it is possible that parent has
          // changed from the one found in the map and we must find the one
          // that was actually stored.
          if (mode == AFTER) {
            if (entry == null || entry.screen != parentScreen) {
              Iterator iter = pastedToList.iterator ();
              while (iter.hasNext ()) {
                entry = (ScreenPasteEntry) iter.next ();
                if (entry.screen == parentScreen)
                  break;
                entry = null;
              }
            }
          }
          if (entry != null)
            entry.index = index;
        }
      }
      return pastedToList;
  }


  /**
   * Convert an array of TreePaths to an array of the selected whiteboard nodes.
   *
   * @param paths the TreePaths to be converted
   *
   * @return array of whiteboard nodes selected by the given paths
   */
  public static WBNode [] pathsToNodes (TreePath [] paths)
  {
    if (paths == null)
      return null;
    LinkedList list = new LinkedList ();
    // Null paths and paths not ending in a DisplayNode are skipped, so the result can be shorter.
    for (int i = 0; i < paths.length; i++)
      if (paths [i] != null && paths [i].getLastPathComponent () instanceof DisplayNode)
        list.add (((DisplayNode) paths [i].getLastPathComponent ()).whiteboardPeer ());
    WBNode [] nodes = new WBNode [list.size ()];
    nodes = (WBNode []) list.toArray (nodes);
    return nodes;
  }


  /**
   * The whiteboard node that a tree path of a navigator leads to.
   *
   * @param path a path ending in a display node
   *
   * @return the path's whiteboard node, or null when the path ends elsewhere
   */
  public static WBNode getWBNode (TreePath path)
  {
    if (path == null || !(path.getLastPathComponent () instanceof DisplayNode))
      return null;
    return ((DisplayNode) path.getLastPathComponent ()).whiteboardPeer ();
  }


  /**
   * Copy screens to the end of each of the given screen groups (the boards of breakout rooms).
   * The copies take the public screen access of their group.
   *
   * @param context the whiteboard context
   * @param screens the screens to be copied
   * @param groups the screen groups to copy to
   */
  public static void duplicateScreensToGroups (WhiteboardContext context, ScreenModel [] screens, ScreenRoot [] groups)
  {
    if (screens == null || groups == null)
      return;
    context.getDataExporter ().blockCodecs ();
    try {
      synchronized (context.getDataModel ()) {
        for (int i = 0; i < groups.length; i++)
          for (int j = 0; j < screens.length; j++) {
            ScreenModel screen = (ScreenModel) screens [j].clone ();
            screen.setOriginator ();
            screen.setNodeReparenting (false);
            context.getDataModel ().setPublicScreenACLs (screen);
            groups [i].insert (screen, groups [i].getChildCount ());
          }
      }
    } catch (CloneNotSupportedException ex) {
      Debug.exception (ActionUtilities.class, "duplicateScreensToGroups", ex, true);
    } finally {
      context.getDataExporter ().unblockCodecs ();
    }
  }


  /**
   * Copy screens of the screen groups (breakout rooms) back to the end of the main room's
   * screens.
   *
   * @param context the whiteboard context
   * @param screens the screens to be copied
   */
  public static void duplicateScreensToMainGroup (WhiteboardContext context, ScreenModel [] screens)
  {
    ScreenRoot main = context.getDataModel ().getPublicScreens ();
    if (main != null)
      duplicateScreensToGroups (context, screens, new ScreenRoot [] { main });
  }


  /**
   * Convert an array of whiteboard nodes to an array of the selected TreePaths.
   *
   * @param nodes the nodes to be converted
   *
   * @return array of the TreePaths for each node.
   */
  @SuppressWarnings ("unchecked")
  public static TreePath [] nodesToPaths (WBNode [] nodes)
  {
    if (nodes == null)
      return null;
    LinkedList paths = new LinkedList ();
    for (int i = 0; i < nodes.length; i++) {
      // Nodes without a display peer are dropped from the result.
      DisplayNode displayNode = nodes [i].getDisplayPeer ();
      if (displayNode != null)
        paths.add (new TreePath (displayNode.getPath ()));
    }
    TreePath [] newPaths = new TreePath [paths.size ()];
    newPaths = (TreePath []) paths.toArray (newPaths);
    return newPaths;
  }


  /**
   * Convert an array of WBNodes to an array of ScreenModels
   *
   * @param nodes the array of WBNodes to convert to ScreenModels
   *
   * @return an array of ScreenModels
   */
  @SuppressWarnings ("unchecked")
  public static ScreenModel [] nodesToScreens (WBNode [] nodes)
  {
    if (nodes == null)
      return null;
    // Every node must be a ScreenModel, or the cast in the loop throws.
    LinkedList screenList = new LinkedList ();
    for (int i = 0; i < nodes.length; i++)
      screenList.add ((ScreenModel) nodes [i]);
    ScreenModel [] screens = new ScreenModel [screenList.size ()];
    screens = (ScreenModel []) screenList.toArray (screens);
    return screens;
  }


  /**
   * Remove the public and private screen roots from a list of screen paths.
   *
   * @param paths the selected screen paths for which ScreenModels are checked for root
   *        deletion
   * @param expand expand fixed screen root tree if true
   * @param context the whiteboard context
   *
   * @return a possibly reduced list of paths containing only screens deleteable.
   */
  public static TreePath [] removeFixedScreenRoots (TreePath [] paths, boolean expand, WhiteboardContext context)
  {
    if (paths == null)
      return null;
    // The paths are ordered and pruned before the fixed roots are removed. Screens without a
    // display peer drop out when converted back.
    WBNode [] orderedNodes = pathsToNodes (orderPaths (paths, context));
    WBNode [] prunedNodes = pruneRootChildren (orderedNodes);
    ScreenModel [] screens = nodesToScreens (prunedNodes);
    return nodesToPaths (removeFixedScreenRoots (screens, expand, context));
  }


  /**
   * Remove the public and private screen roots from a list of ScreenModels, replacing
   * them by their subscreens if expand is true.
   *
   * @param screens the selected ScreenModels to be checked for root deletion
   * @param expand expand fixed screen root tree if true
   * @param context the whiteboard context
   *
   * @return a possibly reduced list of ScreenModels containing only deleteable screens.
   */
  public static ScreenModel [] removeFixedScreenRoots (ScreenModel [] screens, boolean expand,
      WhiteboardContext context)
  {
    if (screens == null)
      return null;
    LinkedList screensList = new LinkedList ();
    // Matches by identity against the data model's public and private roots. With expand, a root
    // is replaced by its direct screens; without it, the root is dropped.
    for (int i = 0; i < screens.length; i++)
      if (screens [i] == context.getDataModel ().getPublicScreens ()
          || screens [i] == context.getDataModel ().getPrivateScreens ()) {
        if (expand) {
          Iterator iter = screens [i].iterateScreens ();
          while (iter.hasNext ()) {
            WBNode node = (WBNode) iter.next ();
            if (node instanceof ScreenModel)
              screensList.add ((ScreenModel) node);
          }
        }
      } else
        screensList.add (screens [i]);

    ScreenModel [] newScreens = new ScreenModel [screensList.size ()];
    // Pruned again, since a root's expanded children may be ancestors of other selected screens.
    newScreens = nodesToScreens (pruneRootChildren ((ScreenModel []) screensList.toArray (newScreens)));
    return newScreens;
  }


  /**
   * Replace a ScreenRoot with its subscreens in the list containing a groups root,
   * otherwise just remove single screen roots
   *
   * @param screens a list of screens that may contain roots
   * @param expand true means any roots found are be replaced by their subscreens
   * @param context the whiteboard context
   *
   * @return a screen array from which ScreenRoots have been removed
   */
  public static ScreenModel [] removeScreenRoots (ScreenModel [] screens, boolean expand, WhiteboardContext context)
  {
    if (screens == null)
      return null;
    LinkedList screensList = new LinkedList ();
    for (int i = 0; i < screens.length; i++) {
      // Any ScreenRoot is removed here, not only the fixed public and private roots.
      if (screens [i] instanceof ScreenRoot) {
        if (expand) {
          Iterator iter = screens [i].iterateScreens ();
          while (iter.hasNext ()) {
            WBNode node = (WBNode) iter.next ();
            if (node instanceof ScreenModel)
              screensList.add ((ScreenModel) node);
          }
        }
      } else
        screensList.add (screens [i]);
    }
    ScreenModel [] newScreens = new ScreenModel [screensList.size ()];
    newScreens = nodesToScreens (pruneRootChildren ((ScreenModel []) screensList.toArray (newScreens)));
    return newScreens;
  }


  /**
   * Order the screen selection paths in the order they appear in the tree.
   *
   * @param pathsIn the selection paths to be ordered in tree order
   * @param context the whiteboard context
   *
   * @return an array of TreePaths in the order they appear in the tree.
   */
  @SuppressWarnings ("unchecked")
  public static TreePath [] orderPaths (TreePath [] pathsIn, WhiteboardContext context)
  {
    // Null, single-path or display-less input is returned as the same array, unordered.
    if (pathsIn == null || pathsIn.length <= 1
        || context.getDataModel ().getDisplayModel () == null
        || context.getDataModel ().getDisplayModel ().getDisplayRoot () == null)
      return pathsIn;
    Object key;
    int resultIndex = 0;
    Integer index;
    DisplayNode node;
    // Paths are keyed by their node's user object, so two paths to the same object collapse into
    // one.
    HashMap map = new HashMap (pathsIn.length, 0.5f);
    for (int i = 0; i < pathsIn.length; i++)
      if (pathsIn [i] != null) {
        node = (DisplayNode) pathsIn [i].getLastPathComponent ();
        key = node.getUserObject ();
        map.put (key, new Integer (i));
      }
    TreePath [] resultPaths = new TreePath [map.size ()];
    // Breadth-first order puts shallower screens first and siblings in child order. A top-level
    // screen therefore comes before any subscreen, whatever the selection order.
    Enumeration enumeration = context.getDataModel ().getDisplayModel ().getDisplayRoot ().breadthFirstEnumeration ();
    while (enumeration.hasMoreElements ()) {
      node = (DisplayNode) enumeration.nextElement ();
      index = (Integer) map.get (node.getUserObject ());
      if (index != null)
        resultPaths [resultIndex ++] = pathsIn [index.intValue ()];
    }
    // Every path must be found in the display tree exactly once. Null entries or duplicates also
    // leave the count short and throw.
    if (resultIndex != pathsIn.length)
      throw new RuntimeException ("missed some node in orderPaths");
    return resultPaths;
  }


  /**
   * Check if a given object id was found in a list of selection paths.
   *
   * @param uid the object id for which the check is done
   * @param pathsIn a list of zero or more TreePaths
   *
   * @return true if the uid id was the contained in one or more nodes at the given
   *         paths.
   */
  public static boolean isUIDInPaths (Long uid, TreePath [] pathsIn)
  {
    return isUIDInScreens (uid, pathsToNodes (pathsIn)) != null;
  }


  /**
   * Determine if a given object ID is found in any screen in a list of screens
   *
   * @param uid the ID for which the search is done
   * @param nodes the screen list to be searched
   *
   * @return the <CODE>ScreenModel</CODE> that contains the object ID
   */
  public static ScreenModel isUIDInScreens (Long uid, WBNode [] nodes)
  {
    ScreenModel result = null;
    if (nodes == null)
      return null;
    // Returns the first screen in array order whose subtree holds the uid.
    for (int i = 0; i < nodes.length; i++)
      if (nodes [i] instanceof ScreenModel && isUIDInScreen (uid, (ScreenModel) nodes [i])) {
        result = (ScreenModel) nodes [i];
        break;
      }
    return result;
  }


  /**
   * Determine if a given object ID is found in the subscreens of a screen model
   *
   * @param uid the ID for which the search is done
   * @param node searched for uid and subscreens containing the UID
   *
   * @return true if the subscreens of node contain the UID
   */
  public static boolean isUIDInScreen (Long uid, WBNode node)
  {
    if (uid == null || node == null)
      return false;

    WBNode child = null;
    boolean result = false;

    // The node itself counts; subscreens are then searched depth-first.
    if (uid.equals (node.getObjectID ()))
      return true;

    Iterator iter = node.iterateScreens ();
    while (iter.hasNext ()) {
      child = (WBNode) iter.next ();
      if (child instanceof ScreenModel)
        result = isUIDInScreen (uid, child);
      if (result)
        break;
    }
    return result;
  }


  /**
   * Remove any child nodes whose enclosing parents are also in the path list.
   *
   * @param paths the TreePaths to have children removed
   * @return the array of TreePaths with children removed
   */
  public static TreePath [] pruneRootChildren (TreePath [] paths)
  {
    return nodesToPaths (pruneRootChildren (pathsToNodes (paths)));
  }


  /**
   * Removes any children if enclosing parents are also in the WBNode list.
   *
   * @param nodes the WBNodes that may be children of other nodes in the list
   * @return an array of the pruned WBNodes
   */
  public static WBNode [] pruneRootChildren (WBNode [] nodes)
  {
    if (nodes == null)
      return null;

    // The set holds the candidates; a node is removed as soon as one of its ancestors is in it.
    HashSet set = new HashSet (nodes.length, 0.5f);
    int i;
    for (i = 0; i < nodes.length; i++)
      set.add (nodes [i]);
    for (i = 0; i < nodes.length; i++) {
      WBNode node = nodes [i].getParent ();
      // The walk stops at ScreenGroups, so that top node never counts as an ancestor.
      while (node != null && !(node instanceof ScreenGroups)) {
        if (set.contains (node)) {
          set.remove (nodes [i]);
          break;
        }
        node = node.getParent ();
      }
    }
    int j = 0;
    WBNode [] result = new WBNode [set.size ()];
    // Output keeps input order. Removing each copied node from the set makes duplicates appear
    // once. For example, A, A/B, C gives A, C.
    for (i = 0; i < nodes.length; i++) {
      WBNode node = nodes [i];
      if (set.contains (node)) {
        result [j ++] = node;
        set.remove (node);
      }
    }
    return result;
  }


  /**
   * Selects the tools created by the given participant, recursing into groups that
   * the participant did not create.
   *
   * @param screen the screen on which the tools are selected
   * @param container the node whose tools are searched
   * @param clientId the id of the participant
   */
  public static void selectParticipantsTools (ScreenModel screen, WBNode container, Short clientId)
  {
    // The container's tool list must be non-null.
    Object [] tools = container.toolList.toArray ();

    if (tools != null && tools.length > 0) {
      WBNode node;
      for (int toolIndex = 0; toolIndex < tools.length; toolIndex ++) {
        node = (WBNode) tools [toolIndex];
        if (node instanceof AbstractToolModel && !(node instanceof GroupToolModel)) {
          AbstractToolModel tool = (AbstractToolModel) node;
          // The creator is taken from the client id encoded in the tool's object ID.
          short toolID = ObjectUID.decodeClientId (tool.getObjectID ());
          if (toolID == clientId.shortValue () && tool.isSelectable ()) {
            if (tool.getParent () instanceof GroupToolModel) {
            }
            screen.selectTool (tool);
          }
        } else if (node instanceof GroupToolModel && !(node instanceof BackgroundTool)) {
          // A group the participant created is selected whole. Otherwise the search descends into
          // it, so their tools inside other people's groups are selected one by one. Backgrounds
          // are never entered.
          AbstractToolModel tool = (AbstractToolModel) node;
          short toolID = ObjectUID.decodeClientId (tool.getObjectID ());
          if (toolID == clientId.shortValue () && tool.isSelectable ()) {
            screen.selectTool (tool);
          } else {
            selectParticipantsTools (screen, node, clientId);
          }
        }
      }
    }
  }


  /**
   * Select the next screen to go to after some set of screens is removed
   *
   * @param screens the screen delete set
   * @param tryIndex the location for the next likely index after screens are removed
   * @param tryParent the parent where screen replacement is preferred
   * @param watchingUID the uid that was selected before this screen delete
   *
   * @return the next screen delegate to display.
   */
  public static ScreenModel getGotoTarget (WBNode [] screens, int tryIndex, WBNode tryParent, Long watchingUID)
  {
    WBNode parent;
    ScreenModel root = null;

    // Null input gives null.
    if (screens == null || watchingUID == null)
      return null;

    WBNode [] nodes = pruneRootChildren (screens);
    // Null also when the watched uid is not within any of the pruned screens.
    root = isUIDInScreens (watchingUID, nodes);
    if (root == null)
      return null;
    // A hidden watched screen under a screen parent goes to a root's delegate: the public screens
    // for group id 0, otherwise that group's root.
    if (!root.isVisible () && tryParent instanceof ScreenModel) {
      if (((ScreenModel) tryParent).getGroupID () == 0) {
        ScreenModel screen = root.getContext ().getDataModel ().getPublicScreens ();
        return screen != null ? screen.getScreenDelegate () : (ScreenModel) null;
      }
      Short groupId = new Short (((ScreenModel) tryParent).getGroupID ());
      ScreenModel screen = root.getContext ().getDataModel ().getGroupRoot (groupId);
      return screen != null ? screen.getScreenDelegate () : (ScreenModel) null;
    }
    // A removed ScreenRoot always goes to the public screens' delegate.
    if (root instanceof ScreenRoot) {
      ScreenModel screen = root.getContext ().getDataModel ().getPublicScreens ();
      return screen != null ? screen.getScreenDelegate () : (ScreenModel) null;
    }
    int rootIndex = root.getIndex ();
    // A detached screen searches from tryIndex instead. With tryIndex 3, the forward scan starts
    // at 3 and the backward scan at 2.
    if (rootIndex < 0)
      if (tryIndex < 0)
        return null;
      else
        rootIndex = tryIndex - 1;
    parent = root.getParent ();
    if (parent == null) {
      if (tryParent == null)
        return null;
      else
        parent = tryParent;
    }
    int i;
    WBNode node;
    // The first following sibling screen that is not itself being removed wins.
    for (i = rootIndex + 1; i < parent.getChildCount (); i ++) {
      node = parent.getChildAt (i);
      if (node instanceof ScreenModel) {
        if (isUIDInScreens (node.getObjectID (), nodes) == null)
          return (ScreenModel) node;
      }
    }
    rootIndex = root.getIndex ();
    if (rootIndex < 0)
      rootIndex = tryIndex;
    // Next, the preceding siblings are tried, nearest first.
    for (i = rootIndex - 1; i >= 0; i --) {
      node = parent.getChildAt (i);
      if (node instanceof ScreenModel) {
        if (isUIDInScreens (node.getObjectID (), nodes) == null)
          return (ScreenModel) node;
      }
    }
    // Falls back to the parent, which must be a ScreenModel.
    return (ScreenModel) parent;
  }

  /**
   * Filled in on first use by the Debug calls above, then reused.
   */
  static Class actionUtilitiesClass;

  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers need no try
   * block.
   */
  static Class classForName (String className)
  {
    try {
      return Class.forName (className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError (e.getMessage ());
    }
  }
}
