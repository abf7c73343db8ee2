/*
 * Builds a context menu for agenda items whose entries are created once in the constructor and
 * then shown or hidden on each call to show(AgendaItem[], Component, int, int). Editing, adding,
 * removing and moving entries forward to the AgendaBean given at construction. Cut, copy and paste
 * instead go through the Swing TransferHandler of the component that invoked the popup and the
 * system clipboard. show checks the selection, the invoker's type and the clipboard contents to
 * decide what is visible, then opens the menu, which also records the invoker that the clipboard
 * actions later read back with getInvoker.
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

/**
 * A popup for showing options available for the current selection.
 */
class PopupMenu extends JPopupMenu
{
	/**
	 * Receives every menu action except cut, copy and paste; the listeners reach it through
	 * PopupMenu.this because each anonymous listener has its own this.
	 */
	private AgendaBean bean;
	
	private JMenuItem editItem;
	private JMenuItem saveItem;

	/**
	 * show sets each separator's visibility from the same selection flags it uses for the entries
	 * in that group.
	 */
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
	 * A new popup menu for new items
	 *
	 * @param bean AgendaBean
	 * @param i18n I18n
	 */
	public PopupMenu (AgendaBean bean, I18n i18n)
	{
		this.bean = bean;

		// Items are added in the order they appear in the menu, and all start visible; only the
		// four-argument show hides entries, so opening the popup through the inherited
		// show(Component, int, int) alone would list every action.
		editItem = new JMenuItem (i18n.getString (StringsProperties.AGENDAPOPUPMENU_EDIT));
		editItem.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				PopupMenu.this.bean.doEditFiles ();
			}
		});
		add (editItem);

		saveItem = new JMenuItem (i18n.getString (StringsProperties.AGENDAPOPUPMENU_SAVE));
		saveItem.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				PopupMenu.this.bean.doSaveFiles ();
			}
		});
		add (saveItem);
		
		clipboardSeparator = new JPopupMenu.Separator ();
		add (clipboardSeparator);
		
		cutItem = new JMenuItem (i18n.getString (StringsProperties.AGENDAPOPUPMENU_CUT));
		cutItem.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				// getInvoker is the component passed to the last show call, so the cut acts on
				// whichever view opened the menu. An invoker that is not a JComponent, or one
				// without a TransferHandler, makes the click do nothing.
				Component comp = getInvoker ();
				
				if (comp instanceof JComponent)
				{
					JComponent jcomp = (JComponent) comp;
					TransferHandler handler = jcomp.getTransferHandler ();
					
					if (handler != null)
					{
						// MOVE, unlike the COPY used by the copy item, tells the handler that the
						// exported data may be removed from the source once it is on the
						// clipboard.
						handler.exportToClipboard (jcomp,
								Toolkit.getDefaultToolkit ().getSystemClipboard(),
								TransferHandler.MOVE);
					}
				}
			}
		});
		add (cutItem);
		
		copyItem = new JMenuItem (i18n.getString (StringsProperties.AGENDAPOPUPMENU_COPY));
		copyItem.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				Component comp = getInvoker ();
				
				if (comp instanceof JComponent)
				{
					JComponent jcomp = (JComponent) comp;
					TransferHandler handler = jcomp.getTransferHandler ();
					
					if (handler != null)
					{
						handler.exportToClipboard (jcomp,
							Toolkit.getDefaultToolkit ().getSystemClipboard(),
							TransferHandler.COPY);
					}
				}
			}
		});
		add (copyItem);
		
		pasteItem = new JMenuItem (i18n.getString (StringsProperties.AGENDAPOPUPMENU_PASTE));
		pasteItem.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				Component comp = getInvoker ();
				
				if (comp instanceof JComponent)
				{
					JComponent jcomp = (JComponent) comp;
					TransferHandler handler = jcomp.getTransferHandler ();
					
					if (handler != null)
					{
						Clipboard cb = Toolkit.getDefaultToolkit ().getSystemClipboard ();
						
						// show made this item visible only when the handler reported it could
						// import the flavors then on the clipboard.
						handler.importData (jcomp, cb.getContents (this));
					}
				}
			}
		});
		add (pasteItem);

		editingSeparator = new JPopupMenu.Separator ();
		add (editingSeparator);

		// Add-file is offered only when the invoker is a FilesEditor, while the three add-node
		// entries need an AgendaEditor; show decides this from the invoker's type.
		addFileItem = new JMenuItem (i18n.getString (StringsProperties.AGENDAPOPUPMENU_ADDFILE));
		addFileItem.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				PopupMenu.this.bean.doAddFile ();
			}
		});
		add (addFileItem);
		
		addTopicItem = new JMenuItem (i18n.getString (StringsProperties.AGENDAPOPUPMENU_ADDTOPIC));
		addTopicItem.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				PopupMenu.this.bean.doAddTopic ();
			}
		});
		add (addTopicItem);

		addActionItem = new JMenuItem (i18n.getString (StringsProperties.AGENDAPOPUPMENU_ADDACTION));
		addActionItem.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				PopupMenu.this.bean.doAddAction ();
			}
		});
		add (addActionItem);

		addTextItem = new JMenuItem (i18n.getString (StringsProperties.AGENDAPOPUPMENU_ADDTEXT));
		addTextItem.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				PopupMenu.this.bean.doAddText ();
			}
		});
		add (addTextItem);

		removeItem = new JMenuItem (i18n.getString (StringsProperties.AGENDAPOPUPMENU_REMOVE));
		removeItem.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				PopupMenu.this.bean.doRemoveItems ();
			}
		});
		add (removeItem);

		movingSeparator = new JPopupMenu.Separator ();
		add (movingSeparator);

		moveUpItem = new JMenuItem (i18n.getString (StringsProperties.AGENDAPOPUPMENU_MOVEUP));
		moveUpItem.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				PopupMenu.this.bean.doMoveItemUp ();
			}
		});
		add (moveUpItem);

		moveDownItem = new JMenuItem (i18n.getString (StringsProperties.AGENDAPOPUPMENU_MOVEDOWN));
		moveDownItem.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				PopupMenu.this.bean.doMoveItemDown ();
			}
		});
		add (moveDownItem);

		moveLeftItem = new JMenuItem (i18n.getString (StringsProperties.AGENDAPOPUPMENU_MOVELEFT));
		moveLeftItem.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				PopupMenu.this.bean.doMoveItemLeft ();
			}
		});
		add (moveLeftItem);

		moveRightItem = new JMenuItem (i18n.getString (StringsProperties.AGENDAPOPUPMENU_MOVERIGHT));
		moveRightItem.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				PopupMenu.this.bean.doMoveItemRight ();
			}
		});
		add (moveRightItem);
	}
	
	/**
	 * Show the popup for this selection, invoker, and location.
	 *
	 * @param selectedItems AgendaItem[]
	 * @param invoker       the invoking component
	 * @param x             int
	 * @param y             int
	 */
	public void show (AgendaItem[] selectedItems, Component invoker, int x, int y)
	{
		boolean canAddFiles = invoker instanceof FilesEditor;
		boolean canAddNodes = invoker instanceof AgendaEditor;
		
		// Only edit items if something is selected
		boolean itemsSelected = false;
		boolean filesSelected = false;
		boolean nodesSelected = false;
		// An empty array is treated like null, so no item counts as selected and only the add
		// entries and paste can appear.
		if (selectedItems != null && selectedItems.length != 0)
		{
			itemsSelected = true;
			filesSelected = true;
			nodesSelected = true;
			
			// Clear the file/node flags for items of another kind
			for (int i = 0; i < selectedItems.length; ++i)
			{
				AgendaItem item = selectedItems [i];
				
				// filesSelected stays true only if every item is an AgendaFile; nodesSelected is
				// cleared only by an item that is an AgendaFile and not an AgendaNode.
				if (!(item instanceof AgendaFile))
				{
					filesSelected = false;
				}
				else if (!(item instanceof AgendaNode))
				{
					nodesSelected = false;
				}
			}
		}

		// Up/down only if every item can move; left/right if any item can
		boolean moveUp = itemsSelected;
		boolean moveDown = itemsSelected;
		boolean moveLeft = false;
		boolean moveRight = false;
		// For example, with two items where the first can move up and the second cannot, moveUp
		// ends false, while a single item able to move right is enough to set moveRight.
		if (itemsSelected)
		{ 
			for (int i = 0; i < selectedItems.length; ++i)
			{
				if (!selectedItems [i].canMoveUp ())
				{
					moveUp = false;
				}
				if (!selectedItems [i].canMoveDown ())
				{
					moveDown = false;
				}
				if (selectedItems [i].canMoveLeft ())
				{
					moveLeft = true;
				}
				if (selectedItems [i].canMoveRight ())
				{
					moveRight = true;
				}
				
				// Shortcut
				if (!moveUp && !moveDown && moveLeft && moveRight)
				{
					break;
				}
			}
		}
		
		// Clipboard actions depend on the invoker's transfer handler.
		boolean canCut = false;
		boolean canCopy = false;
		boolean canPaste = false;
		if (invoker instanceof JComponent)
		{
			JComponent jcomp = (JComponent) invoker;
			TransferHandler handler = jcomp.getTransferHandler ();
			
			if (handler != null)
			{
				// getSourceActions returns a bit mask; COPY_OR_MOVE sets both bits and enables cut
				// and copy, while COPY alone enables copy only.
				canCut = (handler.getSourceActions (jcomp) & TransferHandler.MOVE) != 0;
				canCopy = (handler.getSourceActions (jcomp) & TransferHandler.COPY) != 0;
				
				Clipboard cb = Toolkit.getDefaultToolkit ().getSystemClipboard ();
				// If the clipboard is empty, getContents returns null and canPaste stays false.
				Transferable t = cb.getContents (invoker);
				
				if (t != null)
				{
					canPaste = handler.canImport (jcomp, t.getTransferDataFlavors ());
				}
			}
		}
		
		// Edit, save and the first separator need an all-file selection; cut and copy also need
		// the handler to support the matching action.
		editItem.setVisible (filesSelected);
		saveItem.setVisible (filesSelected);
		clipboardSeparator.setVisible (filesSelected);
		cutItem.setVisible ((filesSelected || nodesSelected) && canCut);
		copyItem.setVisible ((filesSelected || nodesSelected) && canCopy);
		// Paste does not depend on the selection, so it can appear even when nothing is selected.
		pasteItem.setVisible (canPaste);
		editingSeparator.setVisible (filesSelected || nodesSelected || canPaste);
		addFileItem.setVisible (canAddFiles);
		addTopicItem.setVisible (canAddNodes);
		addActionItem.setVisible (canAddNodes);
		addTextItem.setVisible (canAddNodes);
		removeItem.setVisible (filesSelected || nodesSelected);
		// The moving separator shows whenever at least one move entry below it is visible.
		movingSeparator.setVisible (moveUp || moveDown || moveLeft || moveRight);
		moveUpItem.setVisible (moveUp);
		moveDownItem.setVisible (moveDown);
		moveLeftItem.setVisible (moveLeft);
		moveRightItem.setVisible (moveRight);

		// This calls the inherited JPopupMenu.show, which records invoker for the clipboard
		// listeners and places the menu at x, y in the invoker's coordinates.
		show (invoker, x, y);
	}
}
