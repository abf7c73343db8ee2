/*
 * Context menu for the agenda editors that sends the file, node, add, remove and move commands to
 * the shared AgendaBean. Cut, copy and paste go through the Swing TransferHandler of whichever
 * component opened the menu. The constructor builds every item once, in a fixed order with three
 * separators, and keeps each one as a field. The show overload then works out each entry's
 * visibility on every opening, from the selection, the invoker's type, the invoker's transfer
 * handler and the system clipboard, before it calls JPopupMenu.show. The clipboard listeners read
 * getInvoker when clicked, so they act on the component passed to the latest show call.
 */
package com.dormelio.groupware.agenda.module;

import com.dormelio.groupware.agenda.AgendaFile;
import com.dormelio.groupware.agenda.AgendaItem;
import com.dormelio.groupware.agenda.AgendaNode;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.TransferHandler;

class PopupMenu
   extends JPopupMenu
{
   /**
    * Receives every command except cut, copy and paste; it is set once in the constructor.
    */
   private AgendaBean bean;

   /**
    * Items and separators are kept as fields so that show can change the visibility of each one;
    * hidden entries keep their slot, so the order built below is the order the user sees.
    */
   private JMenuItem editItem;
   private JMenuItem saveItem;
   private JSeparator clipboardSeparator;
   private JMenuItem cutItem;
   private JMenuItem copyItem;
   private JMenuItem pasteItem;
   private JSeparator editingSeparator;
   private JMenuItem addFileItem;
   private JMenuItem addTopicItem;
   private JMenuItem addActionItem;
   private JMenuItem addTextItem;
   private JMenuItem removeItem;
   private JSeparator movingSeparator;
   private JMenuItem moveUpItem;
   private JMenuItem moveDownItem;
   private JMenuItem moveLeftItem;
   private JMenuItem moveRightItem;

   /**
    * Labels come from i18n under the StringsProperties keys; nothing is hidden here, so every
    * entry stays visible until show adjusts them.
    */
   public PopupMenu(AgendaBean bean, I18n i18n)
   {
      this.bean = bean;

      editItem = new JMenuItem(i18n.getString(StringsProperties.AGENDAPOPUPMENU_EDIT));
      editItem.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            PopupMenu.this.bean.doEditFiles();
         }
      });
      add(editItem);

      saveItem = new JMenuItem(i18n.getString(StringsProperties.AGENDAPOPUPMENU_SAVE));
      saveItem.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            PopupMenu.this.bean.doSaveFiles();
         }
      });
      add(saveItem);

      clipboardSeparator = new JPopupMenu.Separator();
      add(clipboardSeparator);

      // Cut asks the invoker's handler to export with MOVE, and that handler decides what happens
      // to the source; an invoker that is not a JComponent, or has no handler, makes the click do
      // nothing.
      cutItem = new JMenuItem(i18n.getString(StringsProperties.AGENDAPOPUPMENU_CUT));
      cutItem.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            Component comp = PopupMenu.this.getInvoker();
            if (comp instanceof JComponent)
            {
               JComponent jcomp = (JComponent)comp;
               TransferHandler h = jcomp.getTransferHandler();
               if (h != null)
               {
                  h.exportToClipboard(jcomp, Toolkit.getDefaultToolkit().getSystemClipboard(), TransferHandler.MOVE);
               }
            }
         }
      });
      add(cutItem);

      // Same path as cut, but it requests COPY instead of MOVE.
      copyItem = new JMenuItem(i18n.getString(StringsProperties.AGENDAPOPUPMENU_COPY));
      copyItem.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            Component comp = PopupMenu.this.getInvoker();
            if (comp instanceof JComponent)
            {
               JComponent jcomp = (JComponent)comp;
               TransferHandler h = jcomp.getTransferHandler();
               if (h != null)
               {
                  h.exportToClipboard(jcomp, Toolkit.getDefaultToolkit().getSystemClipboard(), TransferHandler.COPY);
               }
            }
         }
      });
      add(copyItem);

      // Paste hands the current system clipboard contents straight to the invoker's handler; show
      // has already checked whether the flavors fit, since that check decides whether this item
      // appears at all.
      pasteItem = new JMenuItem(i18n.getString(StringsProperties.AGENDAPOPUPMENU_PASTE));
      pasteItem.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            Component comp = PopupMenu.this.getInvoker();
            if (comp instanceof JComponent)
            {
               JComponent jcomp = (JComponent)comp;
               TransferHandler h = jcomp.getTransferHandler();
               if (h != null)
               {
                  Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                  h.importData(jcomp, cb.getContents(this));
               }
            }
         }
      });
      add(pasteItem);

      editingSeparator = new JPopupMenu.Separator();
      add(editingSeparator);

      addFileItem = new JMenuItem(i18n.getString(StringsProperties.AGENDAPOPUPMENU_ADDFILE));
      addFileItem.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            PopupMenu.this.bean.doAddFile();
         }
      });
      add(addFileItem);

      addTopicItem = new JMenuItem(i18n.getString(StringsProperties.AGENDAPOPUPMENU_ADDTOPIC));
      addTopicItem.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            PopupMenu.this.bean.doAddTopic();
         }
      });
      add(addTopicItem);

      addActionItem = new JMenuItem(i18n.getString(StringsProperties.AGENDAPOPUPMENU_ADDACTION));
      addActionItem.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            PopupMenu.this.bean.doAddAction();
         }
      });
      add(addActionItem);

      addTextItem = new JMenuItem(i18n.getString(StringsProperties.AGENDAPOPUPMENU_ADDTEXT));
      addTextItem.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            PopupMenu.this.bean.doAddText();
         }
      });
      add(addTextItem);

      removeItem = new JMenuItem(i18n.getString(StringsProperties.AGENDAPOPUPMENU_REMOVE));
      removeItem.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            PopupMenu.this.bean.doRemoveItem();
         }
      });
      add(removeItem);

      movingSeparator = new JPopupMenu.Separator();
      add(movingSeparator);

      moveUpItem = new JMenuItem(i18n.getString(StringsProperties.AGENDAPOPUPMENU_MOVEUP));
      moveUpItem.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            PopupMenu.this.bean.doMoveItemUp();
         }
      });
      add(moveUpItem);

      moveDownItem = new JMenuItem(i18n.getString(StringsProperties.AGENDAPOPUPMENU_MOVEDOWN));
      moveDownItem.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            PopupMenu.this.bean.doMoveItemDown();
         }
      });
      add(moveDownItem);

      moveLeftItem = new JMenuItem(i18n.getString(StringsProperties.AGENDAPOPUPMENU_MOVELEFT));
      moveLeftItem.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            PopupMenu.this.bean.doMoveItemLeft();
         }
      });
      add(moveLeftItem);

      moveRightItem = new JMenuItem(i18n.getString(StringsProperties.AGENDAPOPUPMENU_MOVERIGHT));
      moveRightItem.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            PopupMenu.this.bean.doMoveItemRight();
         }
      });
      add(moveRightItem);
   }

   /**
    * A null or empty selection hides edit, save, cut, copy, remove and all four moves, so only
    * paste and the add entries can still appear.
    */
   public void show(AgendaItem[] selectedItems, Component invoker, int x, int y)
   {
      boolean canAddFiles = (invoker instanceof FilesEditor);
      boolean canAddNodes = (invoker instanceof AgendaEditor);

      boolean itemsSelected = false;

      boolean filesSelected = false;
      boolean nodesSelected = false;

      // Both type flags start true and are only cleared inside the loop: filesSelected stays true
      // only if every item is an AgendaFile, while nodesSelected is cleared only by an item that
      // is an AgendaFile but not an AgendaNode.
      if (selectedItems != null && selectedItems.length != 0)
      {
         itemsSelected = true;

         filesSelected = true;
         nodesSelected = true;
         for (int i = 0; i < selectedItems.length; i++)
         {
            AgendaItem it = selectedItems[i];
            if (!(it instanceof AgendaFile))
            {
               filesSelected = false;
            }
            else if (!(it instanceof AgendaNode))
            {
               nodesSelected = false;
            }
         }
      }

      // Up and down need every selected item to allow the move, while left and right need only one
      // item to allow it; for example, with two items where only the first can move left, moveLeft
      // ends true, and moveUp turns false as soon as either item refuses.
      boolean moveUp = itemsSelected;
      boolean moveDown = itemsSelected;
      boolean moveLeft = false;
      boolean moveRight = false;
      if (itemsSelected)
      {
         for (int i = 0; i < selectedItems.length; i++)
         {
            if (!selectedItems[i].canMoveUp())
            {
               moveUp = false;
            }
            if (!selectedItems[i].canMoveDown())
            {
               moveDown = false;
            }
            if (selectedItems[i].canMoveLeft())
            {
               moveLeft = true;
            }
            if (selectedItems[i].canMoveRight())
            {
               moveRight = true;
            }

            // Once up and down are already false and left and right are already true, no later
            // item can change any flag, so the loop stops early.
            if (!moveUp && !moveDown && moveLeft && moveRight)
            {
               break;
            }
         }
      }

      boolean canCut = false;
      boolean canCopy = false;
      boolean canPaste = false;
      if (invoker instanceof JComponent)
      {
         JComponent jcomp = (JComponent)invoker;
         TransferHandler h = jcomp.getTransferHandler();
         if (h != null)
         {
            // getSourceActions returns a bit mask in which COPY is 1, MOVE is 2 and COPY_OR_MOVE
            // is 3, so a handler that reports 3 enables both cut and copy, while one that reports
            // 1 enables only copy.
            canCut = (h.getSourceActions(jcomp) & TransferHandler.MOVE) != 0;
            canCopy = (h.getSourceActions(jcomp) & TransferHandler.COPY) != 0;

            // Paste depends only on the clipboard and the invoker's handler, not on the selection,
            // so it can appear with nothing selected; null clipboard contents keep it hidden.
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            Transferable t = cb.getContents(invoker);
            if (t != null)
            {
               canPaste = h.canImport(jcomp, t.getTransferDataFlavors());
            }
         }
      }

      editItem.setVisible(filesSelected);
      saveItem.setVisible(filesSelected);

      // This separator sits between save and cut, so it uses the same flag as edit and save.
      clipboardSeparator.setVisible(filesSelected);

      cutItem.setVisible((filesSelected || nodesSelected) && canCut);
      copyItem.setVisible((filesSelected || nodesSelected) && canCopy);
      pasteItem.setVisible(canPaste);

      // Shown when the clipboard group above may hold entries, which means a file or node
      // selection or a clipboard that can be pasted.
      editingSeparator.setVisible(filesSelected || nodesSelected || canPaste);

      // The add entries depend only on the invoker's class: a FilesEditor offers adding files, an
      // AgendaEditor offers the three node kinds, and any other invoker shows none of them.
      addFileItem.setVisible(canAddFiles);
      addTopicItem.setVisible(canAddNodes);
      addActionItem.setVisible(canAddNodes);
      addTextItem.setVisible(canAddNodes);

      removeItem.setVisible(filesSelected || nodesSelected);

      movingSeparator.setVisible(moveUp || moveDown || moveLeft || moveRight);

      moveUpItem.setVisible(moveUp);
      moveDownItem.setVisible(moveDown);
      moveLeftItem.setVisible(moveLeft);
      moveRightItem.setVisible(moveRight);

      // The inherited show records invoker as the popup's invoker, which the cut, copy and paste
      // listeners read later through getInvoker.
      show(invoker, x, y);
   }
}
