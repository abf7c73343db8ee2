/*
 * Builds the agenda module's menu items and keeps their enabled, visible and checked states in
 * step with the agenda bean, its client list, the agenda library and the targeted agendas. Each
 * item's action listener forwards a click to a matching bean operation, or for the window item to
 * the module. The class registers itself as a listener on all of those sources, and every event it
 * cares about ends in one or more of three refresh methods: one recomputes enablement, one
 * recomputes visibility through the host application, and one recomputes check marks. The
 * constructor wires the listeners, creates every item and then runs all three refreshes once, so
 * the menu is correct before any event arrives.
 */
package com.dormelio.groupware.agenda.module;

import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.agenda.Agenda;
import com.dormelio.groupware.agenda.AgendaItem;
import com.dormelio.groupware.agenda.AgendaLibrary;
import com.dormelio.groupware.agenda.AgendaNode;
import com.dormelio.groupware.agenda.event.AgendaEvent;
import com.dormelio.groupware.agenda.event.AgendaLibraryEvent;
import com.dormelio.groupware.agenda.event.AgendaLibraryListener;
import com.dormelio.groupware.agenda.event.AgendaListener;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.util.I18n;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

/**
 * A specialized menu bar for browsing and modifying agendas.
 */
class MenuBar implements PropertyChangeListener, AgendaLibraryListener, AgendaListener, ClientListener, HierarchyListener
{
   /** The main agenda application module. */
   private AgendaModule module;

   /** The bean representing the agenda application. */
   private AgendaBean bean;

   /** The agenda library containing the agendas used. */
   private AgendaLibrary library;

   /** The <CODE>I18n</CODE> object for the current locale. */
   private I18n i18n;

   /** Menu item for creating a new agenda. */
   private CMenuItem newAgendaItem;

   /** Menu item for opening an existing agenda. */
   private CMenuItem openAgendaItem;

   /** Menu item for saving an agenda. */
   private CMenuItem saveAgendaItem;

   /** Menu item for saving an agenda under a user-specified name. */
   private CMenuItem saveAsAgendaItem;

   /** Menu item for printing an agenda. */
   private CMenuItem printAgendaItem;

   /** Menu item for moving to the previous agenda node. */
   private CMenuItem goToPreviousItem;

   /** Menu item for moving to the next agenda node. */
   private CMenuItem goToNextItem;

   /** A menu separator for visual grouping. */
   private JSeparator optionSeparator;

   /** Menu item for selecting automatic time tracking. */
   private CCheckBoxMenuItem autoTimeTrackingItem;

   /** Menu item for selecting icons next to nodes. */
   private CCheckBoxMenuItem showIconsItem;

   /** Submenu for choosing a label type. */
   private CMenu labelsMenu;

   /** Menu item for not showing labels. */
   private CCheckBoxMenuItem labelNoneItem;

   /** Menu item for using leaders as labels. */
   private CCheckBoxMenuItem labelLeaderItem;

   /** Menu item for using bullets as labels. */
   private CCheckBoxMenuItem labelBulletItem;

   /** Menu item for using numbers as labels. */
   private CCheckBoxMenuItem labelNumberItem;

   /** Menu item for using legal numbers as labels. */
   private CCheckBoxMenuItem labelLegalItem;

   /** Menu item for using lowercase letters as labels. */
   private CCheckBoxMenuItem labelLowercaseItem;

   /** Menu item for using uppercase letters as labels. */
   private CCheckBoxMenuItem labelUppercaseItem;

   /** A menu separator for visual grouping. */
   private JSeparator viewabilitySeparator;

   /** Menu item for restricting viewability to moderators only. */
   private CCheckBoxMenuItem showToModeratorsItem;

   /** Menu item for allowing everyone to view the agenda. */
   private CCheckBoxMenuItem showToEveryoneItem;

   /** A menu separator for visual grouping. */
   private JSeparator editingSeparator;

   /** Menu item for adding a file node. */
   private CMenuItem addFileItem;

   /** Menu item for adding a topic node. */
   private CMenuItem addTopicItem;

   /** Menu item for adding an action node. */
   private CMenuItem addActionItem;

   /** Menu item for adding a text node. */
   private CMenuItem addTextItem;

   /** A menu separator for visual grouping. */
   private JSeparator movingSeparator;

   /** Menu item for moving the node up. */
   private CMenuItem moveUpItem;

   /** Menu item for moving the node down. */
   private CMenuItem moveDownItem;

   /** Menu item for moving the node left. */
   private CMenuItem moveLeftItem;

   /** Menu item for moving the node right. */
   private CMenuItem moveRightItem;

   /** Menu item for indicating whether the agenda is shown. */
   private CCheckBoxMenuItem showAgendaItem;


   /**
    * Creates a new <CODE>MenuBar</CODE> object for the specified module,
    * bean and agenda library. This menu bar will execute various functions
    * of the bean and keep itself updated with the state of the bean.
    *
    * @param module the main <CODE>AgendaModule</CODE> object
    * @param bean the <CODE>AgendaBean</CODE> controlling the module
    * @param library the <CODE>AgendaLibrary</CODE> used to store agendas
    * @param i18n the <CODE>I18n</CODE> object for the current locale
    */
   public MenuBar(AgendaModule module, AgendaBean bean,
         AgendaLibrary library, I18n i18n)
   {
      this.module = module;
      this.bean = bean;
      this.library = library;
      this.i18n = i18n;

      // Library activation and deactivation events change which agenda is active, which gates the
      // previous and next navigation items.
      library.addAgendaLibraryListener(this);

      // Platform menu shortcut modifier, such as Ctrl on Windows or Command on macOS; every add
      // and move accelerator below combines its key with this mask.
      int mod = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

      // The bean properties subscribed here are exactly the names that propertyChange dispatches
      // on; a new property to react to must be both registered here and handled there.
      bean.addPropertyChangeListener("targetedAgendas",this);
      bean.addPropertyChangeListener("targetedItems",this);
      bean.addPropertyChangeListener("moderator",this);
      bean.addPropertyChangeListener("view",this);
      // Viewability of the agenda is held on the shared client list rather than on the bean, so
      // its changes are heard through the client list.
      bean.getClientList().addPropertyChangeListener("agenda.viewability",this);
      // Client add and remove events for this client can change its chair status, which drives
      // item visibility.
      bean.getClientList().addClientListener(this);
      // Hierarchy events tell the menu when the bean's component starts or stops showing, so check
      // marks and enablement are refreshed at that moment.
      bean.addHierarchyListener(this);

      newAgendaItem = new CMenuItem(i18n.getString("AgendaMenuBar.fileNewAgendaItem"));
      newAgendaItem.setToolTipText(i18n.getString("AgendaMenuBar.fileNewAgendaItemTip"));
      newAgendaItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            MenuBar.this.bean.doNewAgenda();
         }
      });

      openAgendaItem = new CMenuItem(i18n.getString("AgendaMenuBar.fileOpenAgendaItem"));
      openAgendaItem.setToolTipText(i18n.getString("AgendaMenuBar.fileOpenAgendaItemTip"));
      openAgendaItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            MenuBar.this.bean.doOpenAgenda();
         }
      });

      saveAgendaItem = new CMenuItem(i18n.getString("AgendaMenuBar.fileSaveAgendaItem"));
      saveAgendaItem.setToolTipText(i18n.getString("AgendaMenuBar.fileSaveAgendaItemTip"));
      saveAgendaItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // False selects a plain save; the Save As item below passes true to the same bean
            // method.
            MenuBar.this.bean.doSaveAgenda(false);
         }
      });

      saveAsAgendaItem = new CMenuItem(i18n.getString("AgendaMenuBar.fileSaveAsAgendaItem"));
      saveAsAgendaItem.setToolTipText(i18n.getString("AgendaMenuBar.fileSaveAsAgendaItemTip"));
      saveAsAgendaItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            MenuBar.this.bean.doSaveAgenda(true);
         }
      });

      printAgendaItem = new CMenuItem(i18n.getString("AgendaMenuBar.filePrintAgendaItem"));
      printAgendaItem.setToolTipText(i18n.getString("AgendaMenuBar.filePrintAgendaItemTip"));
      printAgendaItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            MenuBar.this.bean.doPrintAgenda();
         }
      });

      goToPreviousItem = new CMenuItem(i18n.getString("AgendaMenuBar.toolsGoToPrevious"));
      goToPreviousItem.setToolTipText(i18n.getString("AgendaMenuBar.toolsGoToPreviousTip"));
      // Navigation accelerators come from the bean, so the menu and whatever else uses those key
      // strokes share one definition.
      goToPreviousItem.setAccelerator(bean.goToPreviousAccelerator);
      goToPreviousItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            MenuBar.this.bean.doPreviousNode();
         }
      });

      goToNextItem = new CMenuItem(i18n.getString("AgendaMenuBar.toolsGoToNext"));
      goToNextItem.setToolTipText(i18n.getString("AgendaMenuBar.toolsGoToNextTip"));
      goToNextItem.setAccelerator(bean.goToNextAccelerator);
      goToNextItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            MenuBar.this.bean.doNextNode();
         }
      });

      optionSeparator = new JPopupMenu.Separator();

      autoTimeTrackingItem = new CCheckBoxMenuItem(i18n.getString("AgendaMenuBar.toolsTrackTimeAutomatically"));
      autoTimeTrackingItem.setToolTipText(i18n.getString("AgendaMenuBar.toolsTrackTimeAutomaticallyTip"));
      autoTimeTrackingItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // The item's new check state is read after Swing has toggled it and passed to the bean
            // as the desired setting.
            MenuBar.this.bean.doTimeTracking(autoTimeTrackingItem.isSelected());
         }
      });

      showIconsItem = new CCheckBoxMenuItem(i18n.getString("AgendaMenuBar.toolsShowIcons"));
      showIconsItem.setToolTipText(i18n.getString("AgendaMenuBar.toolsShowIconsTip"));
      showIconsItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            MenuBar.this.bean.doShowIcons(showIconsItem.isSelected());
         }
      });

      // The seven label items below are added to this submenu in display order and are each tied
      // to one Agenda label constant.
      labelsMenu = new CMenu(i18n.getString("AgendaMenuBar.toolsLabels"));

      labelNoneItem = new CCheckBoxMenuItem(
            i18n.getString("AgendaMenuBar.LabelTypeNone"));
      labelNoneItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            MenuBar.this.bean.doSetLabelType(Agenda.LABEL_NONE);
         }
      });
      labelsMenu.add(labelNoneItem);

      labelLeaderItem = new CCheckBoxMenuItem(
            i18n.getString("AgendaMenuBar.LabelTypeLeader"));
      labelLeaderItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            MenuBar.this.bean.doSetLabelType(Agenda.LABEL_LEADER);
         }
      });
      labelsMenu.add(labelLeaderItem);

      labelBulletItem = new CCheckBoxMenuItem(
            i18n.getString("AgendaMenuBar.LabelTypeBullet"));
      labelBulletItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            MenuBar.this.bean.doSetLabelType(Agenda.LABEL_BULLET);
         }
      });
      labelsMenu.add(labelBulletItem);

      labelNumberItem = new CCheckBoxMenuItem(
            i18n.getString("AgendaMenuBar.LabelTypeNumber"));
      labelNumberItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            MenuBar.this.bean.doSetLabelType(Agenda.LABEL_NUMBER);
         }
      });
      labelsMenu.add(labelNumberItem);

      labelLegalItem = new CCheckBoxMenuItem(
            i18n.getString("AgendaMenuBar.LabelTypeLegal"));
      labelLegalItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            MenuBar.this.bean.doSetLabelType(Agenda.LABEL_LEGAL);
         }
      });
      labelsMenu.add(labelLegalItem);

      labelLowercaseItem = new CCheckBoxMenuItem(
            i18n.getString("AgendaMenuBar.LabelTypeLowercaseLetter"));
      labelLowercaseItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            MenuBar.this.bean.doSetLabelType(Agenda.LABEL_LETTER_LOWERCASE);
         }
      });
      labelsMenu.add(labelLowercaseItem);

      labelUppercaseItem = new CCheckBoxMenuItem(
            i18n.getString("AgendaMenuBar.LabelTypeUppercaseLetter"));
      labelUppercaseItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            MenuBar.this.bean.doSetLabelType(Agenda.LABEL_LETTER_UPPERCASE);
         }
      });
      labelsMenu.add(labelUppercaseItem);

      // The group makes the seven label items mutually exclusive, so selecting one in
      // updateItemsSelected clears whichever was checked before.
      ButtonGroup grp = new ButtonGroup();
      grp.add(labelNoneItem);
      grp.add(labelLeaderItem);
      grp.add(labelBulletItem);
      grp.add(labelNumberItem);
      grp.add(labelLegalItem);
      grp.add(labelLowercaseItem);
      grp.add(labelUppercaseItem);

      viewabilitySeparator = new JPopupMenu.Separator();

      ClientList clients = bean.getClientList();
      // The moderators label text can change at run time; this subscription lets propertyChange
      // rewrite the item text with the new value.
      clients.addPropertyChangeListener("Label.Moderators", this);
      // The item text is a localized pattern filled with the client list's current moderators
      // label.
      showToModeratorsItem = new CCheckBoxMenuItem(
            i18n.getString("AgendaMenuBar.toolsShowToModerators",
            LabelProps.get(clients, "Label.Moderators")));
      showToModeratorsItem.setToolTipText(
            i18n.getString("AgendaMenuBar.toolsShowToModeratorsTip"));
      showToModeratorsItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // False restricts the agenda to moderators; the Show To Everyone item passes true to
            // the same method.
            MenuBar.this.bean.doViewability(false);
         }
      });

      showToEveryoneItem = new CCheckBoxMenuItem(
            i18n.getString("AgendaMenuBar.toolsShowToEveryone"));
      showToEveryoneItem.setToolTipText(
            i18n.getString("AgendaMenuBar.toolsShowToEveryoneTip"));
      showToEveryoneItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            MenuBar.this.bean.doViewability(true);
         }
      });

      // A second group keeps the two viewability items exclusive, mirroring the single boolean the
      // bean reports.
      grp = new ButtonGroup();
      grp.add(showToModeratorsItem);
      grp.add(showToEveryoneItem);

      editingSeparator = new JPopupMenu.Separator();

      addFileItem = new CMenuItem(i18n.getString("AgendaMenuBar.toolsAddFile"));
      addFileItem.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_F,mod));
      addFileItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            MenuBar.this.bean.doAddFile();
         }
      });

      addTopicItem = new CMenuItem(i18n.getString("AgendaMenuBar.toolsAddTopic"));
      addTopicItem.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_T,mod));
      addTopicItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            MenuBar.this.bean.doAddTopic();
         }
      });

      addActionItem = new CMenuItem(i18n.getString("AgendaMenuBar.toolsAddAction"));
      addActionItem.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_G,mod));
      addActionItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            MenuBar.this.bean.doAddAction();
         }
      });

      addTextItem = new CMenuItem(i18n.getString("AgendaMenuBar.toolsAddText"));
      addTextItem.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_E,mod));
      addTextItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            MenuBar.this.bean.doAddText();
         }
      });

      movingSeparator = new JPopupMenu.Separator();

      moveUpItem = new CMenuItem(i18n.getString("AgendaMenuBar.toolsMoveUp"));
      moveUpItem.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_UP,mod));
      moveUpItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            MenuBar.this.bean.doMoveItemUp();
         }
      });

      moveDownItem = new CMenuItem(i18n.getString("AgendaMenuBar.toolsMoveDown"));
      moveDownItem.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_DOWN,mod));
      moveDownItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            MenuBar.this.bean.doMoveItemDown();
         }
      });

      moveLeftItem = new CMenuItem(i18n.getString("AgendaMenuBar.toolsMoveLeft"));
      moveLeftItem.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_LEFT,mod));
      moveLeftItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            MenuBar.this.bean.doMoveItemLeft();
         }
      });

      moveRightItem = new CMenuItem(i18n.getString("AgendaMenuBar.toolsMoveRight"));
      moveRightItem.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_RIGHT,mod));
      moveRightItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            MenuBar.this.bean.doMoveItemRight();
         }
      });

      showAgendaItem = new CCheckBoxMenuItem(
            i18n.getString("AgendaMenuBar.windowAgendaItem"));
      showAgendaItem.setToolTipText(
            i18n.getString("AgendaMenuBar.windowAgendaItemTip"));
      showAgendaItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // The item is forced back to checked whatever the click did, and the module is then
            // shown.
            showAgendaItem.setSelected(true);
            MenuBar.this.module.setVisible(true);
         }
      });

      // The three refreshes run last because each one dereferences every item field, which must
      // all exist by now.
      updateItemsEnabled();
      updateItemsVisible();
      updateItemsSelected();
   }

   /**
    * Update the enabled state of the menu items.
    */
   private void updateItemsEnabled()
   {
      // Targeted agendas and items are read fresh on each call; many checks below need exactly one
      // targeted agenda, and a null or empty array disables them.
      Agenda[] ags = bean.getTargetedAgendas();
      AgendaItem[] its = bean.getTargetedItems();
      boolean visible = module.isVisible();
      // Viewing means a single agenda is targeted while the bean is not in library view.
      boolean viewing = bean.getView() != AgendaBean.VIEW_LIBRARY &&
            ags != null && ags.length == 1;
      boolean online = bean.isOnline();

      // Offline, the current user counts as the editor; online, only a targeted agenda whose
      // editor address is this client grants editing.
      boolean editor = true;
      if (online)
      {
         // -32767 marks "no editor"
         short editorAddress = ags != null && ags.length == 1 ?
               ags[0].getEditor() : (short)-32767;
         editor = editorAddress != -32767 &&
               bean.isMe(editorAddress);
      }

      // Online, saving is always allowed once an agenda is being viewed; offline, it also needs
      // the one targeted agenda to be modified. For example, offline with one unmodified agenda,
      // saveable is false and Save stays disabled even though Save As and Print are enabled.
      boolean saveable = true;
      if (!online)
         saveable = ags != null && ags.length == 1 && ags[0].isModified();

      // Active means the library reports the single targeted agenda as its active one; it only
      // gates the previous and next navigation items.
      boolean active = ags != null && ags.length == 1 &&
            library.isActiveAgenda(ags[0]);

      // File items need the module visible and a single agenda being viewed; only Save adds the
      // saveable condition.
      saveAgendaItem.setEnabled(visible && viewing && saveable);
      saveAsAgendaItem.setEnabled(visible && viewing);
      printAgendaItem.setEnabled(visible && viewing);

      // Option and label items additionally require edit rights, so online a client that is not
      // the editor sees them disabled.
      boolean en = visible && viewing && editor;
      autoTimeTrackingItem.setEnabled(en);
      showIconsItem.setEnabled(en);
      labelNoneItem.setEnabled(en);
      labelLeaderItem.setEnabled(en);
      labelBulletItem.setEnabled(en);
      labelNumberItem.setEnabled(en);
      labelLegalItem.setEnabled(en);
      labelLowercaseItem.setEnabled(en);
      labelUppercaseItem.setEnabled(en);

      // Navigation needs all four conditions; for example, a visible editor viewing one agenda
      // that is not active in the library still gets both items disabled.
      goToPreviousItem.setEnabled(visible && viewing && editor && active);
      goToNextItem.setEnabled(visible && viewing && editor && active);

      // Adding nodes does not depend on module visibility or view; offline it needs only one
      // targeted agenda, online also edit rights.
      boolean agendaSelected = ags != null && ags.length == 1;
      addFileItem.setEnabled(agendaSelected && (!online || editor));
      addTopicItem.setEnabled(agendaSelected && (!online || editor));
      addActionItem.setEnabled(agendaSelected && (!online || editor));
      addTextItem.setEnabled(agendaSelected && (!online || editor));

      // Only the first targeted item is checked; moving is enabled when it is an AgendaNode,
      // whatever the remaining items are.
      boolean nodesSelected = its != null && its.length != 0 &&
            its[0] instanceof AgendaNode;
      moveUpItem.setEnabled(nodesSelected);
      moveDownItem.setEnabled(nodesSelected);
      moveLeftItem.setEnabled(nodesSelected);
      moveRightItem.setEnabled(nodesSelected);
   }

   /**
    * Update the visible state of the menu items.
    */
   private void updateItemsVisible()
   {
      // Visibility is driven by three roles: standalone mode, chair status and whether the agenda
      // is viewable by everyone.
      boolean plan = module.isStandalone();
      boolean chair = bean.isChair();
      boolean viewable = bean.isViewableByEveryone();

      // The editor test here mirrors the one in updateItemsEnabled, including the no-editor marker
      // for anything other than exactly one targeted agenda.
      Agenda[] ags = bean.getTargetedAgendas();
      short editorAddress = ags != null && ags.length == 1 ?
            ags[0].getEditor() : (short)-32767;
      boolean editor = editorAddress != -32767 &&
            bean.isMe(editorAddress);

      // Each item is shown or hidden through the host application, which receives the module, two
      // numeric arguments as given here and the component itself.
      ModularApp app = module.getApplication();
      // New and Save As are only for standalone mode, while Save and Print are also offered to
      // chairs and, when the agenda is viewable by everyone, to any client.
      app.setInterfaceItemVisible(module, 1, 4, newAgendaItem, plan);
      app.setInterfaceItemVisible(module, 1, 5, openAgendaItem, plan || chair);
      app.setInterfaceItemVisible(module, 1, 6, saveAgendaItem, plan || chair || viewable);
      app.setInterfaceItemVisible(module, 1, 7, saveAsAgendaItem, plan);
      app.setInterfaceItemVisible(module, 1, 8, printAgendaItem, plan || chair || viewable);

      // Navigation and the separator before the options appear only for a chair, whereas the
      // option items also appear in standalone mode.
      app.setInterfaceItemVisible(module, 1, 2, goToPreviousItem, chair);
      app.setInterfaceItemVisible(module, 1, 2, goToNextItem, chair);
      app.setInterfaceItemVisible(module, 1, 2, optionSeparator, chair);
      app.setInterfaceItemVisible(module, 1, 2, autoTimeTrackingItem, plan || chair);
      app.setInterfaceItemVisible(module, 1, 2, showIconsItem, plan || chair);
      app.setInterfaceItemVisible(module, 1, 2, labelsMenu, plan || chair);
      app.setInterfaceItemVisible(module, 1, 2, viewabilitySeparator, chair);
      // Viewability choices are shown only to a chair, since only the chair's choice is sent
      // through doViewability.
      app.setInterfaceItemVisible(module, 1, 3, showToModeratorsItem, chair);
      app.setInterfaceItemVisible(module, 1, 3, showToEveryoneItem, chair);

      // Editing and moving items, with their separators, appear only in standalone mode.
      app.setInterfaceItemVisible(module, 1, 2, editingSeparator, plan);
      app.setInterfaceItemVisible(module, 1, 2, addFileItem, plan);
      app.setInterfaceItemVisible(module, 1, 2, addTopicItem, plan);
      app.setInterfaceItemVisible(module, 1, 2, addActionItem, plan);
      app.setInterfaceItemVisible(module, 1, 2, addTextItem, plan);

      app.setInterfaceItemVisible(module, 1, 2, movingSeparator, plan);
      app.setInterfaceItemVisible(module, 1, 2, moveUpItem, plan);
      app.setInterfaceItemVisible(module, 1, 2, moveDownItem, plan);
      app.setInterfaceItemVisible(module, 1, 2, moveLeftItem, plan);
      app.setInterfaceItemVisible(module, 1, 2, moveRightItem, plan);

      // The window item follows the same rule as Save and Print.
      app.setInterfaceItemVisible(module, 1, 1, showAgendaItem, plan || chair || viewable);
   }

   /**
    * Update the selected state of the menu items.
    */
   private void updateItemsSelected()
   {
      // The group makes exactly one of the two viewability items checked, matching the bean's
      // boolean.
      if (bean.isViewableByEveryone())
         showToEveryoneItem.setSelected(true);
      else
         showToModeratorsItem.setSelected(true);

      // Defaults apply unless the bean is in editor or controller view with exactly one targeted
      // agenda; then both check boxes end up cleared and labelType stays 0.
      boolean auto = false;
      int labelType = 0;
      boolean showing = false;
      int view = bean.getView();
      // Library view and any other view fall through to the defaults, so option check marks never
      // reflect an agenda that is merely listed.
      if (view == AgendaBean.VIEW_EDITOR || view == AgendaBean.VIEW_CONTROLLER)
      {
         Agenda[] ags = bean.getTargetedAgendas();

         if (ags != null && ags.length == 1)
         {
            auto = ags[0].isTimeTrackingAutomatic();
            labelType = ags[0].getLabelType();
            showing = ags[0].isShowingIcons();
         }
      }
      autoTimeTrackingItem.setSelected(auto);
      showIconsItem.setSelected(showing);

      // Because the label items share a button group, each matched case checks one item and clears
      // the rest; the default case leaves the previous check mark in place.
      switch (labelType)
      {
         case Agenda.LABEL_NONE:
            labelNoneItem.setSelected(true);
            break;

         case Agenda.LABEL_LEADER:
            labelLeaderItem.setSelected(true);
            break;

         case Agenda.LABEL_BULLET:
            labelBulletItem.setSelected(true);
            break;

         case Agenda.LABEL_NUMBER:
            labelNumberItem.setSelected(true);
            break;

         case Agenda.LABEL_LEGAL:
            labelLegalItem.setSelected(true);
            break;

         case Agenda.LABEL_LETTER_LOWERCASE:
            labelLowercaseItem.setSelected(true);
            break;

         case Agenda.LABEL_LETTER_UPPERCASE:
            labelUppercaseItem.setSelected(true);
            break;

         default:
            break;
      }

      // The window item's check mark mirrors whether the bean is showing, which hierarchy events
      // keep current.
      showAgendaItem.setSelected(bean.isShowing());
   }

   /**
    * Handle a property change of the bean, client list or a targeted agenda.
    *
    * @param e the property change event
    */
   public void propertyChange(PropertyChangeEvent e)
   {
      // The name is compared with equals, so an event carrying a null property name would throw
      // here.
      String prop = e.getPropertyName();
      // A new set of targeted agendas moves this menu's agenda and property listeners from the old
      // array to the new one, so modified and agenda property events come from the agendas now
      // targeted.
      if (prop.equals("targetedAgendas"))
      {
         // The old value may be null, for example on the first change, in which case nothing is
         // detached.
         Agenda[] ags = (Agenda[])e.getOldValue();
         if (ags != null)
         {
            for (int i = 0; i < ags.length; i++)
            {
               ags[i].removeAgendaListener(this);
               ags[i].removePropertyChangeListener(this);
            }
         }

         ags = (Agenda[])e.getNewValue();
         if (ags != null)
         {
            for (int i = 0; i < ags.length; i++)
            {
               ags[i].addAgendaListener(this);
               ags[i].addPropertyChangeListener(this);
            }
         }
         // Enablement and check marks both depend on the targeted agendas, so both are refreshed;
         // visibility does not depend on them beyond the editor test.
         updateItemsEnabled();
         updateItemsSelected();
      }
      else if (prop.equals("targetedItems"))
      {
         // Targeted items only affect the move items, which updateItemsEnabled handles.
         updateItemsEnabled();
      }
      else if (prop.equals("moderator"))
      {
         // A moderator change can change chair status, which drives visibility only.
         updateItemsVisible();
      }
      else if (prop.equals("view"))
      {
         // Switching views can turn viewing on or off and changes whether check marks reflect an
         // agenda.
         updateItemsEnabled();
         updateItemsSelected();
      }
      else if (prop.equals("agenda.viewability"))
      {
         // Viewability affects which items are visible to non-chair clients.
         updateItemsVisible();
      }
      else if (prop.equals("modified"))
      {
         // Modified comes from a targeted agenda's property listener and only affects whether Save
         // is enabled while offline.
         updateItemsEnabled();
      }
      else if (prop.equals("Label.Moderators"))
      {
         // The new label value replaces the pattern argument, so the item text follows the client
         // list's moderators label.
         showToModeratorsItem.setText(
               i18n.getString("AgendaMenuBar.toolsShowToModerators",e.getNewValue()));
      }
   }


   //------------------------------------------------------------


   /**
    * Handle the activation of an agenda.
    *
    * @param e the agenda library event
    */
   public void agendaActivated(AgendaLibraryEvent e)
   {
      // Activation changes library.isActiveAgenda, which gates the navigation items.
      updateItemsEnabled();
   }

   /**
    * Handle the deactivation of an agenda.
    *
    * @param e the agenda library event
    */
   public void agendaDeactivated(AgendaLibraryEvent e)
   {
      updateItemsEnabled();
   }

   /**
    * Other library events leave the menu state unchanged, so these handlers do nothing.
    */
   public void agendaAdded(AgendaLibraryEvent e) { }
   public void agendaRemoved(AgendaLibraryEvent e) { }
   public void agendaAutoloaded(AgendaLibraryEvent e) { }


   //------------------------------------------------------------


   /**
    * Handle an editor address change of an agenda.
    *
    * @param e the agenda event
    */
   public void editorChanged(AgendaEvent e)
   {
      // A new editor address changes the editor flag, and with it the option, label, navigation
      // and add items.
      updateItemsEnabled();
   }

   /**
    * Handle an agenda property change.
    *
    * @param e the agenda event
    */
   public void agendaPropertyChanged(AgendaEvent e)
   {
      // Agenda property changes can alter time tracking, icons or label type, so only check marks
      // are refreshed.
      updateItemsSelected();
   }

   /**
    * Item, timer and transfer events do not affect any menu state.
    */
   public void itemAdded(AgendaEvent e) { }
   public void itemRemoved(AgendaEvent e) { }
   public void itemPropertyChanged(AgendaEvent e) { }
   public void timerStarted(AgendaEvent e) { }
   public void timerStopped(AgendaEvent e) { }
   public void transferAdded(AgendaEvent e) { }
   public void transferRemoved(AgendaEvent e) { }


   //------------------------------------------------------------


   public void onAddClient(ClientEvent e)
   {
      // Only events about this client matter, since they can change its chair status and so the
      // visible items.
      if (e.isMe())
         updateItemsVisible();
   }

   /**
    * As with additions, removals of other clients leave visibility unchanged.
    */
   public void onRemoveClient(ClientEvent e)
   {
      if (e.isMe())
         updateItemsVisible();
   }


   //------------------------------------------------------------


   /**
    * Handle the visibility of the object changing.
    *
    * @param  e          the change event
    */
   public void hierarchyChanged(HierarchyEvent e)
   {
      // Only a change in the showing flag triggers a refresh; other hierarchy changes such as
      // reparenting are ignored.
      if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
      {
         // Check marks include the window item, which mirrors bean.isShowing, and enablement is
         // refreshed alongside because it depends on module visibility.
         updateItemsSelected();
         updateItemsEnabled();
      }
   }
}
