/*
 * Builds the main screen navigator window around the data model's display tree model, and adds
 * custom rendering, in-place editing, mouse handling and keyboard shortcuts. The constructor
 * creates the display model on first use and registers the navigator tree as one of its viewers.
 * Key events from the tree go to processAcceleratorKey, which acts only on key release and hands
 * off to delete, copy, cut, paste, select and clipboard helpers. setScreen defers selection
 * changes into a SetScreenRunnable, which expands, selects and scrolls to the screen's tree node.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavCopyAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavCutAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavEmptyScreenClipboardAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavPasteMenu;
import com.dormelio.util.Debug;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.WindowConstants;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

/**
 * The primary <code>Navigator</code> class.
 */
public class MainTreeNavigator extends AbstractNavigator
{

   /**
    * Created in the constructor and installed as the motion adapter; null before that.
    */
   MainNavMouseAdapter mouseAdapter = null;

   /**
    * Constructor for MainTreeNavigator.
    *
    * @param context
    * @param parent
    * @param title
    */
   public MainTreeNavigator(WhiteboardContext context, Frame parent,
                            String title)
   {
      super(context, parent, title);
      // The display model is built only when the data model has none yet, so any later
      // construction with the same context reuses the stored one.
      if (context.getDataModel().getDisplayModel() == null)
      {
         context.getDataModel().setDisplayModel(
               DisplayUtilities.createScreenTreeModel(context.getDataModel().getRoot(),
                                                      context));
      }
      setModel(context.getDataModel().getDisplayModel());
      context.getDataModel().getDisplayModel()
            .addViewer(navigatorTree);
      navigatorTree.setEditable(true);
      // The root is hidden but root handles are shown, so top-level screens appear as expandable
      // entries directly under the invisible root.
      navigatorTree.setRootVisible(false);
      navigatorTree.setShowsRootHandles(true);
      // The same renderer instance is set on the tree and passed to the editor.
      ScreenCellRenderer screenCellRenderer = new ScreenCellRenderer(context);
      navigatorTree.setCellRenderer(screenCellRenderer);
      TreeCellEditor editor =
            new ScreenCellEditor(
                  navigatorTree,
                  screenCellRenderer,
                  context);
      navigatorTree.setCellEditor(editor);
      // Closing the window hides it instead of disposing it, so the same navigator can be shown
      // again.
      setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
      mouseAdapter = new MainNavMouseAdapter(context, this);
      setMotionAdapter(mouseAdapter);
      // The navigator receives the tree's key events itself, and all three key callbacks route to
      // processAcceleratorKey.
      navigatorTree.addKeyListener(this);
      //ctrl-a for select-all
      Utils.actionMapPut(navigatorTree, "selectAll",
                         new SelectAllAction(this));
   }


   static class SelectAllAction extends AbstractAction
   {
      private final MainTreeNavigator navigator;


      SelectAllAction(MainTreeNavigator navigator)
      {
         this.navigator = navigator;
      }


      public void actionPerformed(ActionEvent e)
      {
      }
   }


   /**
    * Sets the current tree selection to the given ScreenModel.
    *
    * @param screen The screen to mark as currently selected
    */
   public void setScreen(ScreenModel screen)
   {
      // The tree is not changed in this call; the work is wrapped in a runnable and passed to
      // Debug.swingInvokeLater.
      Runnable run = new SetScreenRunnable(screen, this);
      Debug.swingInvokeLater(run);
      return;
   }


   /**
    * Typed and pressed events reach processAcceleratorKey too, but it acts only on KEY_RELEASED,
    * so for them it does nothing.
    */
   public void keyTyped(KeyEvent e)
   {
      processAcceleratorKey(e, navigatorTree, context);
   }


   /**
    * Perform the actions for Navigation menu bar accelerators
    *
    * @param e The keyboard event
    */
   public void keyPressed(KeyEvent e)
   {
      processAcceleratorKey(e, navigatorTree, context);
   }


   public void keyReleased(KeyEvent e)
   {
      processAcceleratorKey(e, navigatorTree, context);
   }


   @Override
   void frameClosing(WindowEvent e)
   {
      // The result of canClose is ignored here.
      canClose();
   }


   /**
    * Turns off screen-navigator posting on the controller when it is on, and always answers false.
    * The controller is cast to ControllerPane, so a controller of another type would throw
    * ClassCastException.
    */
   boolean canClose()
   {
      if (context != null && context.getController() != null &&
          ((ControllerPane) context.getController()).getPostScreenNavigator())
      {
         ((ControllerPane) context.getController())
               .postScreenNavigator(false);
      }
      return false;
   }


   public static void processAcceleratorKey(KeyEvent event,
                                            DndTree navigatorTree,
                                            WhiteboardContext context)
   {

      // True when the platform's menu shortcut modifier from Toolkit is held, which is not
      // necessarily the Ctrl key.
      boolean controlDown = ((Toolkit.getDefaultToolkit()
            .getMenuShortcutKeyMask() & event.getModifiers()) != 0);
      if (event.getID() == KeyEvent.KEY_RELEASED)
      {
         TreePath[] paths = navigatorTree.getSelectionPaths();
         // Delete or Backspace deletes only with no modifier at all and at least one selected
         // path; otherwise the event falls through to the shortcut check, so Shift+Delete does
         // nothing.
         if (paths != null && paths.length > 0 &&
             event.getModifiers() == 0 &&
             (event.getKeyCode() == KeyEvent.VK_DELETE ||
              event.getKeyCode() == KeyEvent.VK_BACK_SPACE))
         {
            DisplayUtilities.deleteScreens(paths, context);
         }
         else if (controlDown)
         {
            // paths may be null or empty when nothing is selected, and each helper receives it as
            // is. T and V both paste, passing 8 and 1 as the paste argument; E ignores the
            // selection; other keys are ignored.
            switch (event.getKeyCode())
            {
            case KeyEvent.VK_A:
               DisplayUtilities.selectPeerScreens(paths, context, navigatorTree);
               break;
            case KeyEvent.VK_C:
               NavCopyAction.copyScreens(paths, context);
               break;
            case KeyEvent.VK_E:
               NavEmptyScreenClipboardAction.emptyScreenClipboard(context);
               break;
            case KeyEvent.VK_T:
               NavPasteMenu.pasteScreens(paths, context, 8);
               break;
            case KeyEvent.VK_V:
               NavPasteMenu.pasteScreens(paths, context, 1);
               break;
            case KeyEvent.VK_X:
               NavCutAction.cutScreens(paths, context, false);
               break;
            }
         }
      }
   }


   /**
    * Expands, selects and scrolls to the tree node of the given screen.
    */
   public class SetScreenRunnable implements Runnable
   {
      Component comp;
      ScreenModel screen;


      public SetScreenRunnable(ScreenModel screen, Component comp)
      {
         this.screen = screen;
         this.comp = comp;
      }


      /**
       * Does nothing for a null screen or a screen without a display peer. The path runs from the
       * display model's root to the peer, and the node is expanded, selected and then scrolled
       * into view.
       */
      public void run()
      {
         if (screen != null && (context != null || !comp.isVisible()) &&
             screen.getDisplayPeer() != null)
         {
            TreePath path = new TreePath(context.getDataModel()
                  .getDisplayModel().getPathToRoot(screen.getDisplayPeer()));
            navigatorTree.expandPath(path);
            navigatorTree.setSelectionPath(path);
            navigatorTree.scrollPathToVisible(path);
         }
      }
   }
}
