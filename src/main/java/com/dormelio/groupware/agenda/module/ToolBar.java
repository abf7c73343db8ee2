package com.dormelio.groupware.agenda.module;

import com.dormelio.groupware.agenda.Agenda;
import com.dormelio.groupware.agenda.AgendaFile;
import com.dormelio.groupware.agenda.AgendaItem;
import com.dormelio.groupware.agenda.AgendaLibrary;
import com.dormelio.groupware.agenda.event.AgendaEvent;
import com.dormelio.groupware.agenda.event.AgendaLibraryEvent;
import com.dormelio.groupware.agenda.event.AgendaLibraryListener;
import com.dormelio.groupware.agenda.event.AgendaListener;
import com.dormelio.groupware.agenda.module.action.ActionGroup;
import com.dormelio.groupware.agenda.module.action.ActionInfo;
import com.dormelio.gui.CMenuButton;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientListener;
import com.dormelio.util.I18n;

import java.awt.Color;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * This class implements the top-most, always-visible area on the Agenda
 * Module's UI.  It is the tool bar containing all the control buttons for
 * manipulating Agendas.
 */

class ToolBar
   extends JToolBar
   implements PropertyChangeListener, AgendaListener, AgendaLibraryListener,
      ClientListener
{
   /**
    * This is a CONSTANT value - view constant for the library view.
    */
   public static final int VIEW_LIBRARY = 1;
   /**
    * This is a CONSTANT value - view constant for the editor view.
    */
   public static final int VIEW_EDITOR = 2;
   /**
    * This is a CONSTANT value - view constant for the moderator view.
    */
   public static final int VIEW_CONTROLLER = 3;

   private AgendaBean bean;              // Enclosing agenda bean
   private AgendaLibrary library;        // Agenda library model
   private I18n i18n;                    // Internationalization

   /**
    * Holds one of the VIEW_ constants and starts at VIEW_LIBRARY; it changes only through setView.
    */
   private int view = VIEW_LIBRARY;      // Current view mode

   private Border normalBorder;          // The normal border of this toolbar

   private ToolBarButton viewerButton;   // Button for viewer view
   private ToolBarButton toolBarButton;   // Button for toolbar view

   private JSeparator manageToolsSeparator; // Manage tools separator
   private ToolBarButton newAgendaButton;   // New agendas button
   private ToolBarButton openAgendaButton;  // Open agendas button
   private ToolBarButton saveAgendaButton;  // Save agendas button
   private ToolBarButton printAgendaButton; // Print agendas button
   private ToolBarButton deleteAgendaButton; // Delete agendas button
   private ToolBarButton renameAgendaButton; // Rename agendas button
   private ToolBarButton closeAgendaButton; // Close agendas button

   private JSeparator actionToolsSeparator; // Action tools separator
   private ToolBarButton viewAgendaButton;   // View agenda button
   private ToolBarButton editAgendaButton;   // Edit agenda button
   private ToolBarButton activeAgendaButton; // Activate agenda button
   private ToolBarButton previousItemButton; // Previous item button
   private ToolBarButton nextItemButton;     // Next item button

   private JSeparator editToolsSeparator;    // Edit tools separator
   private ToolBarButton addFileButton;      // Add file button
   private ToolBarButton addTopicButton;     // Add topic button
   private ToolBarMenuButton addActionButton; // Add action button
   private ToolBarButton addTextButton;      // Add text button
   private ToolBarButton removeItemButton;   // Remove item button

   private JSeparator moveToolsSeparator;    // Move tools separator
   private ToolBarButton moveItemUpButton;   // Move item up button
   private ToolBarButton moveItemDownButton; // Move item down button
   private ToolBarButton moveItemLeftButton; // Move item left button
   private ToolBarButton moveItemRightButton; // Move item right button


   /**
    * Creates a new instance of ToolBar
    */

   public ToolBar(AgendaBean bean, AgendaLibrary library, I18n i18n)
   {
      // Don't allow the toolbar to float off and become a mobile panel.
      setFloatable(false);

      // Save of key references from other objects in the agenda framework
      this.bean = bean;
      this.library = library;
      this.i18n = i18n;

      // Add a listener for tracking membership of the client list in order
      // to show and enable controls, appropriately.
      bean.getClientList().addClientListener(this);

      // Add a listener for keeping track of newly active Agendas.
      library.addAgendaLibraryListener(this);

      // Add listeners for keeping track of property changes on the enclosing
      // AgendaBean.
      bean.addPropertyChangeListener("targetedAgendas", this);
      // These three names are the only properties handled in propertyChange; any other property of
      // the bean does not reach this toolbar.
      bean.addPropertyChangeListener("targetedItems", this);
      bean.addPropertyChangeListener("moderator", this);

      // Remember the default border; updateBorder() wraps it as needed.
      normalBorder = getBorder();

      // Button that switches the bean to the editor view.
      viewerButton = new ToolBarButton("Viewer",
            i18n.getIcon("AgendaToolBar.viewerViewIcon"));
      viewerButton.setToolTipText(i18n.getString("AgendaToolBar.viewerViewTip"));
      viewerButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // Named Viewer but switches to the editor view; it is shown only in the controller
               // view, as the way back from it.
               ToolBar.this.bean.setView(VIEW_EDITOR);
            }
         });
      add(viewerButton);

      // Button that switches the bean to the controller view.
      toolBarButton = new ToolBarButton("Toolbar",
            i18n.getIcon("AgendaToolBar.toolBarViewIcon"));
      toolBarButton.setToolTipText(i18n.getString("AgendaToolBar.toolBarViewTip"));
      toolBarButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // Shown only in the editor view, and there only to an online moderator.
               ToolBar.this.bean.setView(VIEW_CONTROLLER);
            }
         });
      add(toolBarButton);

      // Standard tool bar separator on all Agenda button bars.
      manageToolsSeparator = new Separator();
      add(manageToolsSeparator);

      // Create the "New Agenda" button.
      newAgendaButton = new ToolBarButton("New",
            i18n.getIcon("AgendaToolBar.newAgendaIcon"));
      newAgendaButton.setToolTipText(i18n.getString("AgendaToolBar.newAgendaTip"));
      newAgendaButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               ToolBar.this.bean.doNewAgenda();
            }
         });
      add(newAgendaButton);

      // Create the "Open Agenda" button.
      openAgendaButton = new ToolBarButton("Open",
            i18n.getIcon("AgendaToolBar.openAgendaIcon"));
      openAgendaButton.setToolTipText(i18n.getString("AgendaToolBar.openAgendaTip"));
      openAgendaButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               ToolBar.this.bean.doOpenAgenda();
            }
         });
      add(openAgendaButton);

      // Create the "Save Agenda" button.
      saveAgendaButton = new ToolBarButton("Save",
            i18n.getIcon("AgendaToolBar.saveAgendaIcon"));
      saveAgendaButton.setToolTipText(i18n.getString("AgendaToolBar.saveAgendaTip"));
      saveAgendaButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               ToolBar.this.bean.doSaveAgenda(false);
            }
         });
      add(saveAgendaButton);

      // Create the "Print Agenda" button.
      printAgendaButton = new ToolBarButton("Print",
            i18n.getIcon("AgendaToolBar.printAgendaIcon"));
      printAgendaButton.setToolTipText(i18n.getString("AgendaToolBar.printAgendaTip"));
      printAgendaButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               ToolBar.this.bean.doPrintAgenda();
            }
         });
      add(printAgendaButton);

      // Create the "Delete Agenda" button.
      deleteAgendaButton = new ToolBarButton("Delete",
            i18n.getIcon("AgendaToolBar.deleteAgendaIcon"));
      deleteAgendaButton.setToolTipText(i18n.getString("AgendaToolBar.deleteAgendaTip"));
      deleteAgendaButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               ToolBar.this.bean.doDeleteAgenda();
            }
         });
      add(deleteAgendaButton);

      // Create the "Rename Agenda" button.
      renameAgendaButton = new ToolBarButton("Rename",
            i18n.getIcon("AgendaToolBar.renameAgendaIcon"));
      renameAgendaButton.setToolTipText(i18n.getString("AgendaToolBar.renameAgendaTip"));
      renameAgendaButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               ToolBar.this.bean.doRenameAgenda();
            }
         });
      add(renameAgendaButton);

      // Create the "Close Agenda" button.
      closeAgendaButton = new ToolBarButton("Close",
            i18n.getIcon("AgendaToolBar.closeAgendaIcon"));
      closeAgendaButton.setToolTipText(i18n.getString("AgendaToolBar.closeAgendaTip"));
      closeAgendaButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               ToolBar.this.bean.doCloseAgenda();
            }
         });
      add(closeAgendaButton);

      // Standard tool bar separator on all Agenda action button bars.
      actionToolsSeparator = new Separator();
      add(actionToolsSeparator);

      // Create the "View Agenda" button.
      viewAgendaButton = new ToolBarButton("View",
            i18n.getIcon("AgendaToolBar.viewAgendaIcon"));
      viewAgendaButton.setToolTipText(i18n.getString("AgendaToolBar.viewAgendaTip"));
      viewAgendaButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               ToolBar.this.bean.doViewAgenda();
            }
         });
      add(viewAgendaButton);

      // Create the "Control Agenda" button.
      editAgendaButton = new ToolBarButton("Control",
            i18n.getIcon("AgendaToolBar.controlAgendaIcon"));
      editAgendaButton.setToolTipText(i18n.getString(
            "AgendaToolBar.requestControlAgendaTip"));
      editAgendaButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               Agenda[] ags = ToolBar.this.bean.getTargetedAgendas();
               // Does nothing unless exactly one agenda is targeted. The button toggles: the
               // client that is already the agenda's editor releases control, any other client
               // requests it.
               if ((ags != null) && (ags.length == 1)) {
                  if (ToolBar.this.bean.isMe(ags[0].getEditor())) {
                     ToolBar.this.bean.doUneditAgenda();
                  } else {
                     ToolBar.this.bean.doEditAgenda();
                  }
               }
            }
         });
      add(editAgendaButton);

      // Create the "Activate/Deactivate" button.
      activeAgendaButton = new ToolBarButton("Activate",
            i18n.getIcon("AgendaToolBar.showAgendaIcon"));
      activeAgendaButton.setToolTipText(i18n.getString("AgendaToolBar.showAgendaTip"));
      activeAgendaButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               Agenda[] ags = ToolBar.this.bean.getTargetedAgendas();
               // Same single-agenda rule; the button toggles activation according to the library's
               // current state for that agenda.
               if ((ags != null) && (ags.length == 1)) {
                  if (ToolBar.this.library.isActiveAgenda(ags[0])) {
                     ToolBar.this.bean.doDeactivateAgenda();
                  } else {
                     ToolBar.this.bean.doActivateAgenda();
                  }
               }
            }
         });
      add(activeAgendaButton);

      previousItemButton = new ToolBarButton("Previous",
            i18n.getIcon("AgendaToolBar.goToPreviousIcon"));
      previousItemButton.setToolTipText(i18n.getString(
            "AgendaToolBar.goToPreviousTip"));
      previousItemButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               ToolBar.this.bean.doPreviousNode();
            }
         });
      add(previousItemButton);

      nextItemButton = new ToolBarButton("Next",
            i18n.getIcon("AgendaToolBar.goToNextIcon"));
      nextItemButton.setToolTipText(i18n.getString("AgendaToolBar.goToNextTip"));
      nextItemButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               ToolBar.this.bean.doNextNode();
            }
         });
      add(nextItemButton);

      // Standard tool bar separator on all Agenda edit button bars.
      editToolsSeparator = new Separator();
      add(editToolsSeparator);

      // Create the "Add File" button.
      addFileButton = new ToolBarButton("File",
            i18n.getIcon("AgendaToolBar.addFileIcon"));
      addFileButton.setToolTipText(i18n.getString("AgendaToolBar.addFileTip"));
      addFileButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               ToolBar.this.bean.doAddFile();
            }
         });
      add(addFileButton);

      // Create the "Add Topic" button.
      addTopicButton = new ToolBarButton("Topic",
            i18n.getIcon("AgendaToolBar.addTopicIcon"));
      addTopicButton.setToolTipText(i18n.getString("AgendaToolBar.addTopicTip"));
      addTopicButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               ToolBar.this.bean.doAddTopic();
            }
         });
      add(addTopicButton);

      // Create the "Add Action" button.
      addActionButton = new ToolBarMenuButton("Action",
            i18n.getIcon("AgendaToolBar.addActionIcon"));
      addActionButton.setToolTipText(i18n.getString("AgendaToolBar.addActionTip"));

      // Build the menu as a submenu for each action group, which is a menu
      // item for each action in the group.
      ActionGroup[] grps = Actions.getGroups();
      // Groups and actions are read once, here in the constructor; the menu is not rebuilt
      // afterwards.
      for (int i = 0; i < grps.length; i++) {
         ActionGroup grp = grps[i];

         // Create a submenu for this action group, with the name and that is
         // localized and qualified for the current language.
         JMenu m = new JMenu(i18n.getString("AgendaToolBar.actionGroupName",
               grp.getDisplayName()));
         m.setIcon(grp.getIcon());
         addActionButton.add(m);

         // Add a menu item to the submenu for each action in the action
         // group.
         ActionInfo[] acts = grp.getActions();
         for (int j = 0; j < acts.length; j++) {
            ActionInfo act = acts[j];
            m.add(new AddActionMenuItem(this, act));
         }
      }

      // Add a separator.
      addActionButton.addSeparator();

      // Add a menu item for creating a compound action.
      JMenuItem mi = new JMenuItem(i18n.getString(
            "AgendaToolBar.compoundActionItem"),
            i18n.getIcon("AgendaBean.compoundActionIcon"));
      mi.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // A null command interface asks the bean for a compound action; the items built per
               // action pass their own command interface instead.
               ToolBar.this.bean.doAddAction((Class)null);
            }
         });
      addActionButton.add(mi);
      add(addActionButton);

      // Create the "Add Text" button.
      addTextButton = new ToolBarButton("Text",
            i18n.getIcon("AgendaToolBar.addTextIcon"));
      addTextButton.setToolTipText(i18n.getString("AgendaToolBar.addTextTip"));
      addTextButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               ToolBar.this.bean.doAddText();
            }
         });
      add(addTextButton);

      // Create the "Remove Item" button.
      removeItemButton = new ToolBarButton("Remove",
            i18n.getIcon("AgendaToolBar.removeItemIcon"));
      removeItemButton.setToolTipText(i18n.getString("AgendaToolBar.removeItemTip"));
      removeItemButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               ToolBar.this.bean.doRemoveItem();
            }
         });
      add(removeItemButton);

      // Standard tool bar separator on all Agenda edit button bars.
      moveToolsSeparator = new Separator();
      add(moveToolsSeparator);

      // Create the "Move Item Up" button.
      moveItemUpButton = new ToolBarButton("Up",
            i18n.getIcon("AgendaToolBar.moveItemUpIcon"));
      moveItemUpButton.setToolTipText(i18n.getString("AgendaToolBar.moveItemUpTip"));
      moveItemUpButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               ToolBar.this.bean.doMoveItemUp();
            }
         });
      add(moveItemUpButton);

      // Create the "Move Item Down" button.
      moveItemDownButton = new ToolBarButton("Down",
            i18n.getIcon("AgendaToolBar.moveItemDownIcon"));
      moveItemDownButton.setToolTipText(i18n.getString(
            "AgendaToolBar.moveItemDownTip"));
      moveItemDownButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               ToolBar.this.bean.doMoveItemDown();
            }
         });
      add(moveItemDownButton);

      // Create the "Move Item Left" button.
      moveItemLeftButton = new ToolBarButton("Left",
            i18n.getIcon("AgendaToolBar.moveItemLeftIcon"));
      moveItemLeftButton.setToolTipText(i18n.getString(
            "AgendaToolBar.moveItemLeftTip"));
      moveItemLeftButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               ToolBar.this.bean.doMoveItemLeft();
            }
         });
      add(moveItemLeftButton);

      // Create the "Move Item Right" button.
      moveItemRightButton = new ToolBarButton("Right",
            i18n.getIcon("AgendaToolBar.moveItemRightIcon"));
      moveItemRightButton.setToolTipText(i18n.getString(
            "AgendaToolBar.moveItemRightTip"));
      moveItemRightButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               ToolBar.this.bean.doMoveItemRight();
            }
         });
      add(moveItemRightButton);

      // Set up the button states.
      updateBorder();
      // The view starts as VIEW_LIBRARY, so the toolbar first shows the library buttons with the
      // bottom line border. All the updates run here because the listeners registered above only
      // call them when something changes.
      updateButtonsEnabled();
      updateButtonsVisible();
      updateButtonsSelected();
   }


   /**
    * Sets the layout manager for the toolbar.
    * @param       layout the new layout manager
    */
   public void setLayout(LayoutManager layout)
   {
      // Only the first layout ever installed takes effect, which is the one JToolBar sets while
      // the superclass is being constructed. Every later call, from this class, a look and feel or
      // any other caller, is ignored, so installing a different layout needs a change here.
      if (getLayout() == null) {
         super.setLayout(layout);
      }
   }


   /**
    * Gets the currently selected view.
    * @return      the selected view, one of the VIEW_<type> constants.
    */
   public int getView()
   {
      return view;
   }


   /**
    * Sets the current view and update the buttons, accordingly.
    * @param view the new view
    */
   public void setView(int view)
   {
      // Only the border and visibility follow a view change; enabled and selected states do not
      // depend on the view and are left as they are.
      this.view = view;
      updateBorder();
      updateButtonsVisible();
   }


   /**
    * Updates the components border based on the view.
    */
   private void updateBorder()
   {
      // The controller view keeps the original border. Every other view adds a one-pixel light
      // gray line along the bottom edge only, outside the original border.
      if (view == VIEW_CONTROLLER) {
         setBorder(normalBorder);
      } else {
         setBorder(BorderFactory.createCompoundBorder(
               BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY),
               normalBorder));
      }
   }


   /**
    * Updates the enabled state of all the control buttons based on the
    * current selection of Agendas and items and the online state.
    * This does NOT include changing the visibility of the control
    * buttons; that is done by updateButtonsVisible().
    */
   private void updateButtonsEnabled()
   {
      // Get the currently targeted Agendas and items.
      Agenda[] ags = bean.getTargetedAgendas();
      AgendaItem[] its = bean.getTargetedItems();

      // Set up some flags from the currently targeted agenda information.
      boolean agendaSelected = (ags != null) && (ags.length == 1);
      boolean agendaActive = (ags != null) && (ags.length == 1) &&
         library.isActiveAgenda(ags[0]);
      // Unlike agendaSelected, this accepts any number of targeted agendas above zero. Delete
      // therefore works on a multiple selection, while the other agenda actions need exactly one.
      boolean agendasSelected = (ags != null) && (ags.length != 0);

      // Set up some flags from the currently targeted item information.
      boolean itemsSelected = (its != null) && (its.length != 0);
      // Only the first targeted item is tested for being a file; when it is one, all four move
      // buttons below are disabled.
      boolean filesSelected = (its != null) && (its.length != 0) &&
         (its[0] instanceof AgendaFile);

      // Get the address of the current Agenda editor (-32767 means none).
      // If there is one and it is the current client, then this instance
      // is the agenda editor.
      short editorAddress = ((ags != null) && (ags.length == 1)) ?
         ags[0].getEditor() : (short) -32767;
      // The placeholder is compared first so isMe is only asked about a real editor address. With
      // zero or several targeted agendas the address is the placeholder and editor is false.
      boolean editor = (editorAddress != -32767) &&
         bean.isMe(editorAddress);
      boolean online = bean.isOnline();
      // True only when exactly one agenda is targeted and it reports isTransferring(1). While it
      // holds, Rename, View and Activate stay disabled. The transferAdded and transferRemoved
      // callbacks refresh this flag.
      boolean uploading = (ags != null) && (ags.length == 1) &&
         ags[0].isTransferring(1);

      // Set enabled of file menu buttons.
      saveAgendaButton.setEnabled(agendaSelected);
      printAgendaButton.setEnabled(agendaSelected);
      deleteAgendaButton.setEnabled(agendasSelected);
      renameAgendaButton.setEnabled(agendaSelected && !uploading);
      closeAgendaButton.setEnabled(agendaSelected);

      // Set enabled of edit menu buttons.  When online, only allow
      // addition of items when we are the editor.
      addFileButton.setEnabled(agendaSelected && (!online || editor));
      addTopicButton.setEnabled(agendaSelected && (!online || editor));
      addActionButton.setEnabled(agendaSelected && (!online || editor));
      addTextButton.setEnabled(agendaSelected && (!online || editor));
      removeItemButton.setEnabled(itemsSelected);

      // Set enabled for move button buttons.  Can't rearrange file items.
      moveItemUpButton.setEnabled(itemsSelected && !filesSelected);
      moveItemDownButton.setEnabled(itemsSelected && !filesSelected);
      moveItemLeftButton.setEnabled(itemsSelected && !filesSelected);
      moveItemRightButton.setEnabled(itemsSelected && !filesSelected);

      // Set enabled for view button.
      viewAgendaButton.setEnabled(agendaSelected && !uploading);

      // Set enabled for activate button; not while uploading.
      activeAgendaButton.setEnabled(agendaSelected && !uploading);

      // Set enabled for edit button.
      editAgendaButton.setEnabled(agendaSelected);

      // Set enabled for next and previous buttons.  Only the editor of the
      // active agenda may step through its items.
      previousItemButton.setEnabled(editor && agendaActive);
      nextItemButton.setEnabled(editor && agendaActive);
   }


   /**
    * Updates the visibility of the Agenda buttons based on the current
    * view, whether the client is online and whether it is the moderator.
    * This does NOT include changing the enabled states of the control buttons,
    * that is done by updateButtonsEnabled();
    */
   private void updateButtonsVisible()
   {
      Agenda[] ags = bean.getTargetedAgendas();
      boolean online = bean.isOnline();
      boolean moderator = bean.isChair();

      // Get the address of the current Agenda editor (-32767 means none).
      // If there is one and it is the current client, then this instance
      // is the agenda editor.
      short editorAddress = ((ags != null) && (ags.length == 1)) ?
         ags[0].getEditor() : (short) -32767;
      boolean editor = (editorAddress != -32767) &&
         bean.isMe(editorAddress);
      boolean active = (ags != null) && (ags.length == 1) &&
         library.isActiveAgenda(ags[0]);

      // Use the current view mode to decide which set of buttons to show.
      switch (view) {
         case VIEW_LIBRARY:
            // In the library view New appears only offline and Activate only online, while the
            // editing and moving tools are hidden.
            viewerButton.setVisible(false);
            toolBarButton.setVisible(false);
            manageToolsSeparator.setVisible(false);
            newAgendaButton.setVisible(!online);
            openAgendaButton.setVisible(true);
            saveAgendaButton.setVisible(false);
            printAgendaButton.setVisible(false);
            deleteAgendaButton.setVisible(true);
            renameAgendaButton.setVisible(true);
            closeAgendaButton.setVisible(false);

            actionToolsSeparator.setVisible(true);
            viewAgendaButton.setVisible(true);
            activeAgendaButton.setVisible(online);
            editAgendaButton.setVisible(false);
            previousItemButton.setVisible(false);
            nextItemButton.setVisible(false);

            editToolsSeparator.setVisible(false);
            addFileButton.setVisible(false);
            addTopicButton.setVisible(false);
            addActionButton.setVisible(false);
            addTextButton.setVisible(false);
            removeItemButton.setVisible(false);

            moveToolsSeparator.setVisible(false);
            moveItemUpButton.setVisible(false);
            moveItemDownButton.setVisible(false);
            moveItemLeftButton.setVisible(false);
            moveItemRightButton.setVisible(false);
            break;

         case VIEW_EDITOR:
            // In the editor view the switch to the controller view and the agenda control buttons
            // appear only for an online moderator, while the editing and moving tools appear only
            // offline or to the agenda's editor. Close is shown to any moderator, online or not.
            viewerButton.setVisible(false);
            toolBarButton.setVisible(online && moderator);
            manageToolsSeparator.setVisible(online && moderator);
            newAgendaButton.setVisible(!online);
            openAgendaButton.setVisible(!online);
            saveAgendaButton.setVisible(true);
            printAgendaButton.setVisible(true);
            deleteAgendaButton.setVisible(false);
            renameAgendaButton.setVisible(false);
            closeAgendaButton.setVisible(moderator);

            actionToolsSeparator.setVisible(online && moderator);
            viewAgendaButton.setVisible(false);
            activeAgendaButton.setVisible(online && moderator);
            editAgendaButton.setVisible(online && moderator);
            previousItemButton.setVisible(online && moderator);
            nextItemButton.setVisible(online && moderator);

            editToolsSeparator.setVisible(!online || editor);
            addFileButton.setVisible(!online || editor);
            addTopicButton.setVisible(!online || editor);
            addActionButton.setVisible(!online || editor);
            addTextButton.setVisible(!online || editor);
            removeItemButton.setVisible(!online || editor);

            moveToolsSeparator.setVisible(!online || editor);
            moveItemUpButton.setVisible(!online || editor);
            moveItemDownButton.setVisible(!online || editor);
            moveItemLeftButton.setVisible(!online || editor);
            moveItemRightButton.setVisible(!online || editor);
            break;

         case VIEW_CONTROLLER:
            // The controller view shows the way back to the editor view, the control buttons for
            // an online moderator, and New and Open only when offline.
            viewerButton.setVisible(true);
            toolBarButton.setVisible(false);
            manageToolsSeparator.setVisible(true);
            newAgendaButton.setVisible(!online);
            openAgendaButton.setVisible(!online);
            saveAgendaButton.setVisible(false);
            printAgendaButton.setVisible(false);
            deleteAgendaButton.setVisible(false);
            renameAgendaButton.setVisible(false);
            closeAgendaButton.setVisible(false);

            actionToolsSeparator.setVisible(false);
            viewAgendaButton.setVisible(false);
            activeAgendaButton.setVisible(online && moderator);
            editAgendaButton.setVisible(online && moderator);
            previousItemButton.setVisible(online && moderator);
            nextItemButton.setVisible(online && moderator);

            editToolsSeparator.setVisible(false);
            addFileButton.setVisible(false);
            addTopicButton.setVisible(false);
            addActionButton.setVisible(false);
            addTextButton.setVisible(false);
            removeItemButton.setVisible(false);

            moveToolsSeparator.setVisible(false);
            moveItemUpButton.setVisible(false);
            moveItemDownButton.setVisible(false);
            moveItemLeftButton.setVisible(false);
            moveItemRightButton.setVisible(false);
            break;
      }

      // Visibility changes alter which components take space, so revalidate is needed for the
      // layout to be redone; repaint alone does not recompute it.
      repaint();
      revalidate();
   }


   /**
    * Updates the selected state of all toggling control buttons based on
    * the current selection of Agendas.
    */
   private void updateButtonsSelected()
   {
      // Get the currently targeted Agenda.
      Agenda[] ags = bean.getTargetedAgendas();

      // Get the address of the current Agenda editor (-32767 means none).
      // If there is one and it is the current client, then this instance
      // is the agenda editor.
      short editorAddress = ((ags != null) && (ags.length == 1)) ?
         ags[0].getEditor() : (short) -32767;
      boolean editor = (editorAddress != -32767) &&
         bean.isMe(editorAddress);
      boolean active = (ags != null) && (ags.length == 1) &&
         library.isActiveAgenda(ags[0]);

      // Set selection of view menu buttons.
      activeAgendaButton.setSelected(active);
      editAgendaButton.setSelected(editor);
      // The tooltip set in the constructor is the request text; this replaces it with the release
      // text while this client holds the editor role, and restores the request text otherwise.
      String tip = editor ?
         i18n.getString("AgendaToolBar.releaseControlAgendaTip") :
         i18n.getString("AgendaToolBar.requestControlAgendaTip");
      editAgendaButton.setToolTipText(tip);
   }


   /**
    * A listener method implementation.  This is used to track property changes
    * to the enclosing AgendaBean.  Changes in the targeted Agendas and items
    * and in the moderator state are tracked here.
    */
   public void propertyChange(PropertyChangeEvent e)
   {
      String prop = e.getPropertyName();
      // Listeners move from the old targets to the new ones, so editor and transfer events arrive
      // only for the agendas currently targeted. An agenda present in both arrays is removed and
      // then added back. Either array may be null, which is skipped.
      if (prop.equals("targetedAgendas")) {
         // Remove our agenda listener from any previously targeted agendas.
         Agenda[] ags = (Agenda[])e.getOldValue();
         if (ags != null) {
            for (int i = 0; i < ags.length; i++) {
               ags[i].removeAgendaListener(this);
            }
         }

         // These refreshes read the targets from the bean rather than from the event, so they do
         // not depend on the new agendas already having this listener.
         updateButtonsVisible();
         updateButtonsEnabled();
         updateButtonsSelected();

         // Add this as a listener to any selected Agendas, so that Agenda
         // changes can result in changes to button enablement.
         ags = (Agenda[])e.getNewValue();
         if (ags != null) {
            for (int i = 0; i < ags.length; i++) {
               ags[i].addAgendaListener(this);
            }
         }
      } else if (prop.equals("targetedItems")) {
         updateButtonsEnabled();
      } else if (prop.equals("moderator")) {
         // A moderator change affects only which buttons are shown, so enabled and selected states
         // are not refreshed.
         updateButtonsVisible();
      }
   }


   /**
    * A listener method implementation.  This is used to track changes
    * to the targeted Agendas.  Any changes here can result in a need to
    * reestablish button configuration.
    */
   public void editorChanged(AgendaEvent e)
   {
      // An editor change affects the enablement of the editing and stepping buttons and the
      // control button's selected state and tooltip, so all three refreshes run.
      updateButtonsVisible();
      updateButtonsEnabled();
      updateButtonsSelected();
   }


   /**
    * A listener method implementation.  This is used to track changes
    * to the targeted Agendas.  Any changes here can result in a need to
    * reestablish button configuration.
    */
   public void transferAdded(AgendaEvent e)
   {
      // A transfer starting or ending changes only the uploading flag, which affects enablement
      // alone.
      updateButtonsEnabled();
   }


   /**
    * A listener method implementation.  This is used to track changes
    * to the targeted Agendas.  Any changes here can result in a need to
    * reestablish button configuration.
    */
   public void transferRemoved(AgendaEvent e)
   {
      // Same as transferAdded: only the uploading flag can change, so only enablement is
      // refreshed.
      updateButtonsEnabled();
   }


   /**
    * A listener method implementation.  This is not used.  It is necessary
    * only because this object is an AgendaListener.
    */
   public void agendaPropertyChanged(AgendaEvent e)
   {
   }


   /**
    * A listener method implementation.  This is not used.  It is necessary
    * only because this object is an AgendaListener.
    */
   public void itemAdded(AgendaEvent e)
   {
   }


   /**
    * A listener method implementation.  This is not used.  It is necessary
    * only because this object is an AgendaListener.
    */
   public void itemRemoved(AgendaEvent e)
   {
   }


   /**
    * A listener method implementation.  This is not used.  It is necessary
    * only because this object is an AgendaListener.
    */
   public void itemPropertyChanged(AgendaEvent e)
   {
   }


   /**
    * A listener method implementation.  This is not used.  It is necessary
    * only because this object is an AgendaListener.
    */
   public void timerStarted(AgendaEvent e)
   {
   }


   /**
    * A listener method implementation.  This is not used.  It is necessary
    * only because this object is an AgendaListener.
    */
   public void timerStopped(AgendaEvent e)
   {
   }


   /**
    * A listener method implementation.  This is used to track changes to the
    * Agenda library.  That is, the activation or deactivation of Agendas.
    */
   public void agendaActivated(AgendaLibraryEvent e)
   {
      // Activation changes the Previous and Next enablement and the Activate button's selected
      // state; visibility is not refreshed.
      updateButtonsEnabled();
      updateButtonsSelected();
   }


   /**
    * A listener method implementation.  This is used to track changes to the
    * Agenda library.  That is, the activation or deactivation of Agendas.
    */
   public void agendaDeactivated(AgendaLibraryEvent e)
   {
      // Same refresh as agendaActivated, since both states depend on whether the single targeted
      // agenda is active.
      updateButtonsEnabled();
      updateButtonsSelected();
   }


   /**
    * A listener method implementation.  This is not used.  It is necessary
    * only because this object is an AgendaLibraryListener.
    */
   public void agendaAdded(AgendaLibraryEvent e)
   {
   }


   /**
    * A listener method implementation.  This is not used.  It is necessary
    * only because this object is an AgendaLibraryListener.
    */
   public void agendaRemoved(AgendaLibraryEvent e)
   {
   }


   /**
    * A listener method implementation.  This is not used.  It is necessary
    * only because this object is an AgendaLibraryListener.
    */
   public void agendaAutoloaded(AgendaLibraryEvent e)
   {
   }


   /**
    * A listener method implementation.  This is used to track changes to the
    * client list.  When the local client is added, the visible and enabled
    * states of the buttons are updated.
    */
   public void onAddClient(ClientEvent e)
   {
      // Only the local client's own arrival is acted on; events about other clients are ignored.
      // Selected states are not refreshed here.
      if (e.isMe()) {
         updateButtonsVisible();
         updateButtonsEnabled();
      }
   }


   /**
    * A listener method implementation.  This is used to track changes to the
    * client list.  When the local client is removed, the visible and enabled
    * states of the buttons are updated.
    */
   public void onRemoveClient(ClientEvent e)
   {
      // Only the local client's own departure is acted on; events about other clients are ignored.
      if (e.isMe()) {
         updateButtonsVisible();
         updateButtonsEnabled();
      }
   }


   /**
    * This is the class used for displayable ToolBar JButtons.  This is a
    * simple subclass of JButton that sets up the text position and rollover
    * behavior of the icon buttons in the ToolBar panel.
    */
   private static class ToolBarButton
      extends JButton
   {
      /**
       * Constructs a ToolBarButton without an icon.
       */

      public ToolBarButton(String text)
      {
         this(text, null);
      }


      /**
       * Constructs a ToolBarButton with the specified icon.
       */

      public ToolBarButton(String text, Icon icon)
      {
         super(icon);
         setHorizontalTextPosition(SwingConstants.CENTER);
         setVerticalTextPosition(SwingConstants.BOTTOM);

         // Enable rollover behavior for this button.  Content area, border
         // and margin are left to the RollOverBehavior class.
         RollOverBehavior.install(this);
      }
   }


   /**
    * This is the class used for displayable ToolBar menu buttons.  This is a
    * simple subclass of CMenuButton that sets up the text position and
    * rollover behavior of the icon buttons in the ToolBar panel.
    */
   private static class ToolBarMenuButton
      extends CMenuButton
   {
      /**
       * Constructs a ToolBarMenuButton without an icon.
       */

      public ToolBarMenuButton(String text)
      {
         this(text, null);
      }


      /**
       * Constructs a ToolBarMenuButton with the specified icon.
       */

      public ToolBarMenuButton(String text, Icon icon)
      {
         super(icon);
         setHorizontalTextPosition(SwingConstants.CENTER);
         setVerticalTextPosition(SwingConstants.BOTTOM);

         // Enable rollover behavior for this button.  Content area, border
         // and margin are left to the RollOverBehavior class.
         RollOverBehavior.install(this);
      }
   }


   /**
    * This is an internal class that has as an instance state an Action.
    * This class is a presentation mechanism for a command action selection.
    */

   private static class AddActionMenuItem
      extends JMenuItem
      implements ActionListener
   {
      private ActionInfo action;
      /**
       * Held explicitly because the class is static and has no enclosing instance; it is used to
       * reach the bean when the item is chosen.
       */
      private final ToolBar outer;


      /**
       * Creates a new instance of AddActionMenuItem
       */

      public AddActionMenuItem(ToolBar outer, ActionInfo action)
      {
         super(action.getDisplayName());
         this.outer = outer;
         this.action = action;

         // Add a listener to add the action when selected.
         addActionListener(this);
      }


      public void actionPerformed(ActionEvent e)
      {
         // Adds the command interface of the action this item was built for, as opposed to the
         // compound action item, which passes null.
         outer.bean.doAddAction(action.getCommandInterface());
      }
   }
}
