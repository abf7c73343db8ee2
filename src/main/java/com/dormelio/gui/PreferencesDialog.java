/*
 * Shows a two-pane dialog with a tree of panel owners on the left, each owner holding its
 * preferences panels as children, and the selected panel on the right. While the dialog is
 * visible, panels edit working copies rather than live settings: a copy of the master Preferences
 * made in show(), and per-panel store copies kept in copiedStores keyed by panel. Switching panels
 * writes the outgoing panel's edits into those copies. OK or Apply validates every panel, writes
 * modified stores back permanently and then pushes the copied preferences into the master object.
 * A "settingsModified" property change from any panel recomputes the dialog-wide modified flag,
 * which drives the button states, and hide() drops all copies.
 */
package com.dormelio.gui;

import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Dialog which displays various preferences panels for user configuration.
 */
public class PreferencesDialog extends EasyDialog
{
   /**
    * Background for tree rows of panels with unapplied changes; an owner row takes it when some
    * child has it and no child is invalid.
    */
   private static final Color MODIFIED_COLOR = new Color(255, 235, 175);
   /**
    * Background for rows whose panel reports invalid settings; in getTreeColor it outranks
    * MODIFIED_COLOR.
    */
   private static final Color ERROR_COLOR = Color.PINK;

   /**
    * Scope codes for restoreSettings; SCOPE_ALL combines both bits, but the switch there matches
    * it as its own case value (3) rather than by testing bits.
    */
   private static final int SCOPE_PANEL = 0x1;
   private static final int SCOPE_MODULE = 0x2;
   private static final int SCOPE_ALL = SCOPE_PANEL | SCOPE_MODULE;

   private I18n i18n = I18n.create(this);
   private CTree panelTree;
   private ContentPane content;
   private JButton applyButton;
   private JButton cancelButton;
   private JButton okButton;
   private JToggleButton restoreButton;
   private CPopupMenu restoreMenu;
   private CMenuItem restorePanelItem;
   private CMenuItem restoreModuleItem;
   private CMenuItem restoreAllItem;
   /**
    * Hidden root whose children are owner nodes and whose grandchildren are panel nodes; every
    * loop in the class relies on this two-level shape. The node also serves as the lock object
    * around the tree walks.
    */
   private SortableTreeNode panelRootNode = new SortableTreeNode();
   /**
    * Orders siblings by title and is applied only in prepareShow.
    */
   private Comparator panelComparator;
   private PropertyChangeListener panelChangeListener;
   /**
    * Master settings; this class writes to them only through setSettings in applyChanges.
    */
   private Preferences preferences;
   /**
    * Working copy made in show() and cleared in hide(); panels without their own store populate
    * from it and apply into it. While it is null, such panels are neither populated nor applied.
    */
   private Preferences copiedPreferences;
   /**
    * Maps each panel to the copy of its own store returned by getStore(true). An entry is created
    * lazily on the first populate or restore and is dropped by hide() or removePanel.
    */
   private HashMap copiedStores = new HashMap();
   /**
    * True when at least one panel reports itself modified; it is recomputed from all panels on
    * each settingsModified event and read by enableButtons and the window-closing handler.
    */
   private boolean modified = false;
   /**
    * Set by the first prepareShow so that sorting and expansion happen only once; panels added
    * after that are appended in insertion order.
    */
   private boolean shown = false;

   /**
    * Construct a new, empty preferences dialog.  Panels must be added via the
    * {@link #addPanel} method before this dialog will do anything useful.
    * 
    * @param parent
    *           the parent frame for the constructed window.
    * @param preferences
    *           the application's master preferences object.
    */
   public PreferencesDialog(Frame parent, Preferences preferences)
   {
      // The localized title is set afterwards from the i18n field, because instance field
      // initialisers run only after the superclass constructor returns.
      super(parent, "");

      this.preferences = preferences;

      setTitle(i18n.getString(StringsProperties.PREFERENCESDIALOG_TITLE));

      setResizable(true);
      setSize(700, 500);

      // Create the content.
      //
      JSplitPane split = new JSplitPane();
      split.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      split.setDividerSize(10);
      split.setContinuousLayout(true);
      // The tree pane starts 200 pixels wide; the split's continuous layout redraws both sides
      // while the divider is dragged.
      split.setDividerLocation(200);
      setContent(split);

      panelTree = new CTree(panelRootNode);
      panelTree.setRootVisible(false);
      panelTree.setShowsRootHandles(true);
      panelTree.setRowHeight(18);
      panelTree.setCellRenderer(new TreeItemRenderer());
      // Single selection lets getLastSelectedPathComponent identify the one item that decides the
      // displayed panel.
      panelTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      JScrollPane sp = new JScrollPane(
            panelTree, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      // On the Aqua look and feel the tree's scroll pane gets no background of its own and a
      // 2-pixel empty margin around its existing border.
      if(Platform.getLAF() == Platform.LAF_AQUA)
      {
         sp.setBackground(null);
         sp.setBorder(
               BorderFactory.createCompoundBorder(
                     BorderFactory.createEmptyBorder(2, 2, 2, 2),
                     sp.getBorder()));
      }
      split.setLeftComponent(sp);

      // Panels are added at NORTH, so they keep their preferred height and sit at the top instead
      // of being stretched to fill the viewport.
      content = new ContentPane(new BorderLayout());
      sp = new JScrollPane(
            content, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      Color c = UIManager.getColor("Panel.background");
      // For this platform code the colour is rebuilt from its red, green and blue components,
      // giving a plain, fully opaque Color instead of the object UIManager returned.
      if(Platform.getOS() == 212)
         c = new Color(c.getRed(), c.getGreen(), c.getBlue());
      sp.getViewport().setBackground(c);
      split.setRightComponent(sp);

      // Every change of tree selection swaps the displayed panel through doListSelection,
      // including selections made by code in showPanel and validateSettings.
      panelTree.addTreeSelectionListener(new TreeSelectionListener()
      {
         public void valueChanged(TreeSelectionEvent e)
         {
            doListSelection();
         }
      });

      // Create the buttons.
      //
      applyButton = new JButton(i18n.getString(StringsProperties.PREFERENCESDIALOG_APPLY));
      applyButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doApplyButton();
         }
      });
      addAlternateActionButton(applyButton);

      cancelButton = new JButton(i18n.getString(StringsProperties.PREFERENCESDIALOG_CANCEL));
      cancelButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doCancelButton();
         }
      });
      addCancelButton(cancelButton);

      okButton = new JButton(i18n.getString(StringsProperties.PREFERENCESDIALOG_OK));
      okButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doOKButton();
         }
      });
      addActionButton(okButton, true);

      restoreButton = new JToggleButton(i18n.getString(StringsProperties.PREFERENCESDIALOG_RESTORE));
      restoreButton.setIcon(i18n.getIcon("PreferencesDialog.revertIcon"));
      restoreButton.setHorizontalTextPosition(SwingConstants.LEFT);
      // On Aqua the button becomes "square" with 2 extra pixels of vertical margin when both
      // version checks pass, otherwise "toolbar"; either way 4 pixels are added to the left and
      // right margins.
      if(Platform.getLAF() == Platform.LAF_AQUA)
      {
         boolean leopard15 =
            Platform.checkJavaVersion("1.5+") && Platform.checkOSVersion(202, "10.5+");
         restoreButton.putClientProperty("JButton.buttonType", leopard15 ? "square" : "toolbar");
         Font f = UIManager.getFont("Button.font");
         restoreButton.setFont(FontUtils.setFontStyleAndSize(f, f.getStyle(), f.getSize()));
         Insets m = restoreButton.getMargin();
         restoreButton.setMargin(leopard15
               ? new Insets(m.top + 2, m.left + 4, m.bottom + 2, m.right + 4)
               : new Insets(m.top, m.left + 4, m.bottom, m.right + 4));
      }
      restoreButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doRestoreButton();
         }
      });
      addPassiveComponent(restoreButton);

      // Initialize final structures.
      //
      panelChangeListener = new PropertyChangeListener()
      {
         public void propertyChange(PropertyChangeEvent e)
         {
            String prop = e.getPropertyName();
            if(prop.equals("settingsModified"))
            {
               modified = checkModified();
               enableButtons();
            }
         }
      };

      // Compares owners with owners and panels with panels by title. The == test first treats two
      // nulls, or the same string instance, as equal; a null title sorts before any other;
      // otherwise String.compareTo applies, so "Display" comes before "General". Mixed or foreign
      // objects throw ClassCastException.
      panelComparator = new Comparator()
      {
         public int compare(Object obj1, Object obj2)
         {
            if(obj1 instanceof SortableTreeNode)
            {
               Object val1 = ((SortableTreeNode)obj1).getUserObject();
               Object val2 = ((SortableTreeNode)obj2).getUserObject();
               if(val1 instanceof PreferencesPanelOwner && val2 instanceof PreferencesPanelOwner)
               {
                  String title1 = ((PreferencesPanelOwner)val1).getTitle();
                  String title2 = ((PreferencesPanelOwner)val2).getTitle();
                  if(title1 == title2)
                     return 0;
                  else if(title1 == null)
                     return -1;
                  else if(title2 == null)
                     return 1;
                  else
                     return title1.compareTo(title2);
               }
               else if(val1 instanceof AbstractPreferencesPanel && val2 instanceof AbstractPreferencesPanel)
               {
                  String title1 = ((AbstractPreferencesPanel)val1).getTitle();
                  String title2 = ((AbstractPreferencesPanel)val2).getTitle();
                  if(title1 == title2)
                     return 0;
                  else if(title1 == null)
                     return -1;
                  else if(title2 == null)
                     return 1;
                  else
                     return title1.compareTo(title2);
               }
            }
            throw new ClassCastException(
                  "Unknown class: " + obj1.getClass().getName());
         }
      };

      // Handle apply on clicking the close button.
      //
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      // Closing via the window frame behaves like Cancel when nothing is modified; otherwise it
      // asks first and the answer picks the path below.
      addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent e)
         {
            if(!modified)
               setVisible(false);
            else
            {
               int which = ModalDialog.showConfirmDialog(PreferencesDialog.this,
                     i18n.getString(StringsProperties.PREFERENCESDIALOG_CLOSECONFIRMATIONMESSAGE));
               // Answer 0 applies and closes only if validation passed, otherwise the dialog stays
               // open with the repainted tree showing error colours; answer 1 closes and drops the
               // edits; any other answer leaves the dialog open.
               switch (which)
               {
                  case 0:
                     if(applyChanges())
                        setVisible(false);
                     else
                        panelTree.repaint();
                     break;
                  case 1:
                     setVisible(false);
                     break;
                  default:
                     break;
               }
            }
         }
      });

      // Called with modified still false, so OK and Apply start disabled and the cancel button
      // reads Close.
      enableButtons();
   }

   /**
    * Resolves the selection to a panel: a panel node stands for itself, an owner node stands for
    * its first child (or for none when it has no children), and no selection means no panel.
    * Before removal, the outgoing panel's edits are applied to the working copies without being
    * made permanent, so they come back when the user returns to that panel.
    */
   private void doListSelection()
   {
      // Check for the selected item.
      //
      AbstractPreferencesPanel p = null;
      SortableTreeNode node = (SortableTreeNode)panelTree.getLastSelectedPathComponent();
      Object obj = node != null ? node.getUserObject() : null;
      if(obj instanceof PreferencesPanelOwner)
      {
         if(node.getChildCount() > 0)
         {
            node = (SortableTreeNode)node.getChildAt(0);
            p = (AbstractPreferencesPanel)node.getUserObject();
         }
      }
      else if(obj instanceof AbstractPreferencesPanel)
      {
         p = (AbstractPreferencesPanel)obj;
      }

      // Move the old component out, if one exists.
      //
      AbstractPreferencesPanel cp = null;
      if(content.getComponentCount() > 0)
         cp = (AbstractPreferencesPanel)content.getComponent(0);
      if(cp != null)
      {
         // Reselecting the displayed panel, for example by clicking its owner after the panel
         // itself, returns early so its edits are neither applied nor reloaded.
         if(p == cp)
            return;
         applyPanel(cp, false);
         content.removeAll();
      }

      // Move the new component into the panel.
      //
      if(p != null)
      {
         // Populating can change the panel's modified flag and, through the shared listener, the
         // dialog flag; both are restored so that merely showing a panel does not count as an
         // edit.
         boolean saveModified = modified;
         boolean savePanelModified = p.isModified();
         populatePanel(p);
         p.setModified(savePanelModified);
         modified = saveModified;
         content.add(p, BorderLayout.NORTH);
      }

      enableButtons();

      // The layout refresh is queued on the event thread to run after the current event finishes.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            content.revalidate();
            content.repaint();
         }
      });
   }

   /**
    * On failure the dialog stays open; validateSettings has already selected the first invalid
    * panel, and the repaint updates the row colours.
    */
   private void doOKButton()
   {
      if(applyChanges())
         setVisible(false);
      else
         panelTree.repaint();
   }

   private void doApplyButton()
   {
      // The result is ignored because the dialog stays open either way; a failed validation has
      // already selected the invalid panel.
      applyChanges();
      panelTree.repaint();
   }

   private void doCancelButton()
   {
      // Only hides; hide() discards the working copies, so edits not yet applied are lost.
      setVisible(false);
   }

   private void doRestoreButton()
   {
      // The popup and its items are built on the first press only; a single listener dispatches by
      // source item to the matching scope.
      if(restoreMenu == null)
      {
         restoreMenu = new CPopupMenu();
         restoreMenu.addPopupMenuListener(new PopupMenuListener()
         {
            public void popupMenuCanceled(PopupMenuEvent e)
            {
               restoreButton.setSelected(false);
            }

            // Unselecting the toggle here and on cancel keeps the button from staying pressed once
            // the popup closes.
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
               restoreButton.setSelected(false);
            }

            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
               // Ignore.
            }
         });

         ActionListener al = new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               Object src = e.getSource();

               if(src == restorePanelItem)
                  restoreSettings(SCOPE_PANEL);
               else if(src == restoreModuleItem)
                  restoreSettings(SCOPE_MODULE);
               else if(src == restoreAllItem)
                  restoreSettings(SCOPE_ALL);
            }
         };

         restorePanelItem = new CMenuItem();
         restorePanelItem.addActionListener(al);

         restoreModuleItem = new CMenuItem();
         restoreModuleItem.addActionListener(al);

         restoreAllItem = new CMenuItem(
               i18n.getString(StringsProperties.PREFERENCESDIALOG_RESTOREALL));
         restoreAllItem.addActionListener(al);
      }

      // The contents are rebuilt on each press because the offered items and their texts depend on
      // the panel displayed at that moment.
      restoreMenu.removeAll();

      // Add the panel-specific item if there is a displayed panel.
      //
      Selection sel = getSelection();
      // The texts of the panel and module items include the current titles, so they are set anew
      // before each showing.
      if(sel.panel != null)
      {
         restorePanelItem.setText(
               i18n.getString(StringsProperties.PREFERENCESDIALOG_RESTOREPANEL, sel.panel.getTitle()));
         restoreMenu.add(restorePanelItem);
      }

      // Add the module-specific item if there is a selected module.
      //
      if(sel.owner != null)
      {
         restoreModuleItem.setText(
               i18n.getString(StringsProperties.PREFERENCESDIALOG_RESTOREMODULE, sel.owner.getTitle()));
         restoreMenu.add(restoreModuleItem);
      }

      // Always add the all settings item.
      //
      restoreMenu.add(restoreAllItem);

      // Finally, show the menu
      restoreMenu.show(restoreButton, 0, restoreButton.getHeight());
   }

   /**
    * Returns true if any panel is marked as modified.
    * 
    * @return true if any panel is marked as modified
    */
   private boolean checkModified()
   {
      // Holds the root lock like the other tree walks and returns at the first modified panel
      // found.
      synchronized (panelRootNode)
      {
         for(int i = 0; i < panelRootNode.getChildCount(); i++)
         {
            SortableTreeNode modNode = (SortableTreeNode)panelRootNode.getChildAt(i);
            for(int j = 0; j < modNode.getChildCount(); j++)
            {
               SortableTreeNode panelNode = (SortableTreeNode)modNode.getChildAt(j);
               AbstractPreferencesPanel p = (AbstractPreferencesPanel)panelNode.getUserObject();
               if(p.isModified())
               {
                  return true;
               }
            }
         }

         return false;
      }
   }

   /**
    * Returns a Selection object containing the displayed panel and its owner;
    * both are null if no panel is currently displayed.
    * 
    * @return a Selection object which details the selected items
    */
   private Selection getSelection()
   {
      // Reads the component in the content pane rather than the tree selection, so an owner node
      // with no children leaves both fields null.
      Selection sel = new Selection();
      if(content.getComponentCount() > 0)
      {
         sel.panel = (AbstractPreferencesPanel)content.getComponent(0);
         sel.owner = sel.panel.getOwner();
      }
      return sel;
   }

   /**
    * Add a preferences panel to this preferences dialog, grouped under its
    * owner.
    * 
    * @param panel
    *           the panel to add
    */
   public void addPanel(AbstractPreferencesPanel panel)
   {
      // Finds the owner node by identity (==), so distinct owner objects with equal titles form
      // separate groups. A new owner node is appended at the end, and its final position is
      // settled only by the first prepareShow.
      DefaultTreeModel model = (DefaultTreeModel)panelTree.getModel();
      SortableTreeNode moduleNode = null;

      synchronized (panelRootNode)
      {
         PreferencesPanelOwner owner = panel.getOwner();

         for(int i = 0; i < panelRootNode.getChildCount(); i++)
         {
            SortableTreeNode modNode = (SortableTreeNode)panelRootNode.getChildAt(i);
            PreferencesPanelOwner o = (PreferencesPanelOwner)modNode.getUserObject();
            if(o == owner)
            {
               moduleNode = modNode;
               break;
            }
         }

         if(moduleNode == null)
         {
            moduleNode = new SortableTreeNode(owner);
            model.insertNodeInto(moduleNode, panelRootNode, panelRootNode.getChildCount());

            // The root is hidden, so it must be expanded once the first owner node exists, or no
            // owners would appear.
            if(panelRootNode.getChildCount() == 1)
               panelTree.expandPath(new TreePath(panelRootNode.getPath()));
         }
      }

      SortableTreeNode panelNode = new SortableTreeNode(panel);
      model.insertNodeInto(panelNode, moduleNode, moduleNode.getChildCount());
      // Registering the shared listener makes this panel's settingsModified events update the
      // buttons and colours.
      panel.addPropertyChangeListener(panelChangeListener);
   }

   /**
    * Remove a preferences panel from this preferences dialog.
    * 
    * @param panel
    *           the panel to remove
    */
   public void removePanel(AbstractPreferencesPanel panel)
   {
      // Removing a panel also drops its store copy and its listener, takes it out of the content
      // pane if it is displayed, and removes its owner node when the owner node becomes empty. The
      // break ends only the inner loop.
      synchronized (panelRootNode)
      {
         for(int i = 0; i < panelRootNode.getChildCount(); i++)
         {
            SortableTreeNode modNode = (SortableTreeNode)panelRootNode.getChildAt(i);
            for(int j = 0; j < modNode.getChildCount(); j++)
            {
               SortableTreeNode panelNode = (SortableTreeNode)modNode.getChildAt(j);
               AbstractPreferencesPanel p = (AbstractPreferencesPanel)panelNode.getUserObject();
               if(p == panel)
               {
                  copiedStores.remove(p);
                  p.removePropertyChangeListener(panelChangeListener);
                  // Has no effect when the panel is not the one displayed.
                  content.remove(p);
                  DefaultTreeModel model = (DefaultTreeModel)panelTree.getModel();
                  model.removeNodeFromParent(panelNode);
                  if(modNode.getChildCount() == 0)
                     model.removeNodeFromParent(modNode);
                  break;
               }
            }
         }
      }
   }

   /**
    * Select the specified preferences panel in the panel tree.
    * 
    * @param panel
    *           the panel to select and display
    */
   public void showPanel(AbstractPreferencesPanel panel)
   {
      // Preparing first ensures the tree is sorted and expanded before the path is selected; the
      // selection then displays the panel through doListSelection.
      if(!isVisible())
         prepareShow();

      synchronized (panelRootNode)
      {
         // Locate our instance of the panel.
         //
         for(int i = 0; i < panelRootNode.getChildCount(); i++)
         {
            SortableTreeNode modNode = (SortableTreeNode)panelRootNode.getChildAt(i);
            for(int j = 0; j < modNode.getChildCount(); j++)
            {
               SortableTreeNode panelNode = (SortableTreeNode)modNode.getChildAt(j);
               AbstractPreferencesPanel p = (AbstractPreferencesPanel)panelNode.getUserObject();
               if(p == panel)
               {
                  panelTree.setSelectionPath(new TreePath(panelNode.getPath()));
                  break;
               }
            }
         }
      }
   }

   /**
    * Populate the given panel with the appropriate current settings.
    * 
    * @param panel
    *           the panel to recieve the settings
    */
   private void populatePanel(AbstractPreferencesPanel panel)
   {
      // Panels with their own store work on a private copy, fetched once with getStore(true) and
      // then reused, so edits made before switching away survive. Other panels read the shared
      // copiedPreferences, and nothing is loaded when the relevant copy is null.
      if(panel.hasStore())
      {
         Object copiedStore = copiedStores.get(panel);
         if(copiedStore == null)
         {
            copiedStore = panel.getStore(true);
            if(copiedStore != null)
               copiedStores.put(panel, copiedStore);
         }

         if(copiedStore != null)
            panel.populateSettings(copiedStore);
      }
      else
      {
         if(copiedPreferences != null)
            panel.populateSettings(copiedPreferences);
      }
   }

   /**
    * Apply the given panel's current settings. If permanently is true, the
    * settings are applied to the panel's original store, which is then set
    * back on the panel.
    * 
    * @param panel
    *           the panel to read the settings
    * @param permanently
    *           whether to perform permanent changes
    */
   private void applyPanel(AbstractPreferencesPanel panel, boolean permanently)
   {
      // A temporary apply writes the panel's controls into its cached copy, and does nothing if no
      // copy has been made yet. A permanent apply writes into the original store from
      // getStore(false) and hands that store back to the panel with setStore.
      if(panel.hasStore())
      {
         Object store;

         if(permanently)
            store = panel.getStore(false);
         else
            store = copiedStores.get(panel);

         if(store != null)
            panel.applySettings(store);

         if(permanently)
            panel.setStore(store);
      }
      else
      {
         if(copiedPreferences != null)
            panel.applySettings(copiedPreferences);
      }
   }

   /**
    * Reset the given panel to it's default settings.
    * 
    * @param panel
    *           the panel to restore
    */
   private void restorePanel(AbstractPreferencesPanel panel)
   {
      // Looks up or creates the copy exactly as populatePanel does, but resets the copy instead of
      // loading from it, so a restore touches the original store only once changes are applied.
      if(panel.hasStore())
      {
         Object copiedStore = copiedStores.get(panel);
         if(copiedStore == null)
         {
            copiedStore = panel.getStore(true);
            if(copiedStore != null)
               copiedStores.put(panel, copiedStore);
         }

         if(copiedStore != null)
            panel.resetSettings(copiedStore);
      }
      else
      {
         if(copiedPreferences != null)
            panel.resetSettings(copiedPreferences);
      }
   }

   /**
    * Apply the current settings to the preferences object.
    * 
    * @return true if the changes were successfully applied, otherwise false
    */
   private boolean applyChanges()
   {
      // The currently displayed panel is applied even if it has no store.
      //
      AbstractPreferencesPanel cp = null;
      // Taken first because the displayed panel's controls hold edits that have not been copied
      // anywhere yet.
      if(content.getComponentCount() > 0)
         cp = (AbstractPreferencesPanel)content.getComponent(0);

      synchronized (panelRootNode)
      {
         // Validation runs before any write, so one invalid panel stops the whole apply and leaves
         // every store and the master settings unchanged.
         if(!validateSettings())
            return false;

         for(int i = 0; i < panelRootNode.getChildCount(); i++)
         {
            SortableTreeNode modNode = (SortableTreeNode)panelRootNode.getChildAt(i);
            for(int j = 0; j < modNode.getChildCount(); j++)
            {
               SortableTreeNode panelNode = (SortableTreeNode)modNode.getChildAt(j);
               AbstractPreferencesPanel p = (AbstractPreferencesPanel)panelNode.getUserObject();
               if(p.isModified())
               {
                  // A panel with its own store that is not displayed holds its edits only in its
                  // cached copy, so it is loaded from that copy first and the permanent apply then
                  // reads them. A store-less panel that is not displayed already wrote into
                  // copiedPreferences when the user switched away from it, so only the displayed
                  // one is applied.
                  if(p.hasStore() && p != cp)
                     populatePanel(p);
                  if(p.hasStore() || p == cp)
                     applyPanel(p, true);
                  p.setModified(false);
               }
            }
         }
      }

      // Copy the edited settings into the master preferences object.
      //
      preferences.setSettings(copiedPreferences);

      // Reached only after every panel validated and the working copy of the master settings,
      // carrying all store-less edits, has been copied into preferences.
      return true;
   }

   private boolean validateSettings()
   {
      // Every panel's validateSettings is called even after a failure. The path of the first
      // invalid panel in tree order is kept and selected so that panel is displayed to the user.
      TreePath error = null;

      for(int i = 0; i < panelRootNode.getChildCount(); i++)
      {
         SortableTreeNode modNode = (SortableTreeNode)panelRootNode.getChildAt(i);
         for(int j = 0; j < modNode.getChildCount(); j++)
         {
            SortableTreeNode panelNode = (SortableTreeNode)modNode.getChildAt(j);
            AbstractPreferencesPanel p = (AbstractPreferencesPanel)panelNode.getUserObject();
            if(!p.validateSettings())
            {
               if(error == null)
               {
                  // Builds the path straight from the three nodes, which matches the fixed root,
                  // owner and panel shape.
                  Object[] path = new Object[] { panelRootNode, modNode, panelNode };
                  error = new TreePath(path);
               }
            }
         }
      }

      if(error != null)
         panelTree.setSelectionPath(error);

      return error == null;
   }

   /**
    * Restore the settings within the specified scope, either the selected
    * panel, or all panels belonging to the selected module (or all modules).
    * 
    * @param scope
    *           the scope to affect (SCOPE_PANEL, SCOPE_MODULE, or SCOPE_ALL)
    */
   private synchronized void restoreSettings(int scope)
   {
      // Each restored panel is then marked modified, so OK or Apply will write the default values
      // and the tree shows them as changed.
      Selection sel = getSelection();

      switch (scope)
      {
         case SCOPE_PANEL:
         {
            // Restore only the current panel if it is selected.
            //
            if(sel.panel != null && sel.owner != null)
            {
               // Applies only when a panel is displayed and it has an owner.
               restorePanel(sel.panel);
               sel.panel.setModified(true);
            }
            break;
         }

         case SCOPE_MODULE:
         {
            SortableTreeNode modNode = null;

            // Determine the selected group.
            //
            SortableTreeNode node = (SortableTreeNode)panelTree.getLastSelectedPathComponent();
            // The group comes from the tree selection: an owner node is used as it is, and a panel
            // node gives its parent.
            Object obj = node.getUserObject();
            if(obj instanceof PreferencesPanelOwner)
               modNode = node;
            else if(obj instanceof AbstractPreferencesPanel)
               modNode = (SortableTreeNode)node.getParent();

            // Restore all panels which are a part of the selected group.
            //
            if(modNode != null)
            {
               for(int i = 0; i < modNode.getChildCount(); i++)
               {
                  SortableTreeNode panelNode = (SortableTreeNode)modNode.getChildAt(i);
                  AbstractPreferencesPanel p = (AbstractPreferencesPanel)panelNode.getUserObject();

                  restorePanel(p);
                  p.setModified(true);
               }
            }
            break;
         }
         case SCOPE_ALL:
         {
            for(int i = 0; i < panelRootNode.getChildCount(); i++)
            {
               SortableTreeNode modNode = (SortableTreeNode)panelRootNode.getChildAt(i);
               for(int j = 0; j < modNode.getChildCount(); j++)
               {
                  SortableTreeNode panelNode = (SortableTreeNode)modNode.getChildAt(j);
                  AbstractPreferencesPanel p = (AbstractPreferencesPanel)panelNode.getUserObject();
                  restorePanel(p);
                  p.setModified(true);
               }
            }
            break;
         }
      }

      // The restore reset only the copies, so the displayed panel is reloaded from its copy to
      // show the restored values.
      if(sel.panel != null && sel.owner != null)
         populatePanel(sel.panel);
   }

   private void enableButtons()
   {
      // OK and Apply are enabled only while something is modified, and the cancel button reads
      // Cancel instead of Close while there are changes to discard.
      okButton.setEnabled(modified);
      applyButton.setEnabled(modified);
      cancelButton.setText(modified
            ? i18n.getString(StringsProperties.PREFERENCESDIALOG_CANCEL)
            : i18n.getString(StringsProperties.PREFERENCESDIALOG_CLOSE));
      // The repaint refreshes the row colours, which come from each panel's modified and valid
      // state.
      panelTree.repaint();
   }

   public void show()
   {
      // Only the move from hidden to visible starts a session: it makes a fresh copy of the master
      // settings, reloads the panel about to be shown and clears every panel's modified flag.
      // Calling show() while the dialog is already visible does none of this.
      if(!isVisible())
      {
         prepareShow();

         copiedPreferences = new Preferences(preferences);

         // Get the selected item.
         //
         AbstractPreferencesPanel p = null;
         SortableTreeNode node = (SortableTreeNode)panelTree.getLastSelectedPathComponent();
         Object obj = node != null ? node.getUserObject() : null;
         if(obj instanceof PreferencesPanelOwner)
         {
            if(node.getChildCount() > 0)
            {
               node = (SortableTreeNode)node.getChildAt(0);
               p = (AbstractPreferencesPanel)node.getUserObject();
            }
         }
         else if(obj instanceof AbstractPreferencesPanel)
         {
            p = (AbstractPreferencesPanel)obj;
         }

         // Populate the active panel since it won't be re-populated when
         // switching to it otherwise.
         //
         if(p != null)
         {
            // doListSelection skips a panel that is already in the content pane, so without this
            // the panel left from the last session would keep stale values.
            populatePanel(p);
            p.setModified(false);
         }

         // Clear the modified flag for all panels.
         //
         for(int i = 0; i < panelRootNode.getChildCount(); i++)
         {
            SortableTreeNode modNode = (SortableTreeNode)panelRootNode.getChildAt(i);
            for(int j = 0; j < modNode.getChildCount(); j++)
            {
               SortableTreeNode panelNode = (SortableTreeNode)modNode.getChildAt(j);
               p = (AbstractPreferencesPanel)panelNode.getUserObject();
               p.setModified(false);
            }
         }

         // The tree receives the initial focus whenever a new session starts.
         setInitialFocus(panelTree);
      }

      super.show();
   }

   private void prepareShow()
   {
      // Collections.sort in sortChildren reorders the child vectors without notifying the model,
      // so reload() is needed to make the tree show the new order before each owner is expanded.
      if(!shown)
      {
         shown = true;
         panelRootNode.sortChildren(panelComparator, true);

         // Reload and expand all folders.
         //
         ((DefaultTreeModel)panelTree.getModel()).reload();
         for(int i = 0; i < panelRootNode.getChildCount(); i++)
         {
            TreeNode modNode = (TreeNode)panelRootNode.getChildAt(i);
            TreePath modPath = new TreePath(((SortableTreeNode)modNode).getPath());
            panelTree.expandPath(modPath);
         }
      }
   }

   public void hide()
   {
      // Dropping both kinds of copy makes the next show start again from the master settings and
      // fetch fresh store copies.
      super.hide();
      copiedPreferences = null;
      copiedStores.clear();
   }

   /**
    * SortableTreeNode is a DefaultMutableTreeNode which adds the ability to
    * sort the child nodes using an arbitrary comparator.
    */
   private static class SortableTreeNode extends DefaultMutableTreeNode
   {
      public SortableTreeNode()
      {
         super();
      }

      public SortableTreeNode(Object userObject)
      {
         super(userObject);
      }

      /**
       * children is the node's child Vector inherited from DefaultMutableTreeNode, and it is null
       * until a child has been added. With recursive set, each SortableTreeNode child sorts its
       * own children with the same comparator.
       */
      public void sortChildren(Comparator comparator, boolean recursive)
      {
         if(children == null)
            return;
         Collections.sort(children, comparator);
         if(recursive)
         {
            for(int i = 0; i < getChildCount(); i++)
            {
               TreeNode node = getChildAt(i);
               if(node instanceof SortableTreeNode)
                  ((SortableTreeNode)node).sortChildren(comparator, recursive);
            }
         }
      }
   }

   /**
    * TreeItemRenderer renders panel owners and panels by title, colouring
    * the background by their modified and valid state.
    */
   private static class TreeItemRenderer extends DefaultTreeCellRenderer
   {
      /**
       * The superclass call sets the selection colours, font and default icon first; this method
       * then replaces the text and icon with the owner's or panel's own and sets the unselected
       * background from the node's state.
       */
      public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean selected, boolean expanded, boolean leaf, int row, boolean focused)
      {
         super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, focused);

         SortableTreeNode node = (SortableTreeNode)value;
         Object obj = node.getUserObject();

         // Only unselected rows use this colour, and a null result leaves the row without a state
         // colour.
         setBackgroundNonSelectionColor(PreferencesDialog.getTreeColor(node));

         if(obj instanceof PreferencesPanelOwner)
         {
            PreferencesPanelOwner owner = (PreferencesPanelOwner)obj;
            setText(owner.getTitle());
            setIcon(owner.getIcon());
         }
         else if(obj instanceof AbstractPreferencesPanel)
         {
            AbstractPreferencesPanel p = (AbstractPreferencesPanel)obj;
            setText(p != null ? p.getTitle() : "<Unknown>");
            setIcon(null);
         }

         return this;
      }
   }

   /**
    * Returns the color for the specified node. If the node is a preferences
    * panel, its valid and modified state is used. If the node is a preferences
    * panel owner, then each child panel is analyzed separately and an error
    * state takes priority over a modified state.
    * 
    * @param node
    *           the preferences node/object to analyze
    * 
    * @return the color representing the item, or null if it has no color
    */
   private static Color getTreeColor(SortableTreeNode node)
   {
      // A panel gives ERROR_COLOR when invalid, MODIFIED_COLOR when valid and modified, and null
      // otherwise. An owner scans its children and stops at the first error, so children that are
      // modified then invalid give ERROR_COLOR, while children that are modified then clean give
      // MODIFIED_COLOR.
      Object obj = node.getUserObject();
      Color nodeColor = null;

      if(obj instanceof AbstractPreferencesPanel)
      {
         AbstractPreferencesPanel panel = (AbstractPreferencesPanel)obj;

         // The color is based on the valid color.
         //
         if(panel.hasValidSettings())
         {
            // Check the modified state to determine the color.
            //
            if(panel.isModified())
               nodeColor = MODIFIED_COLOR;
         }
         else
            nodeColor = ERROR_COLOR;
      }
      else if(obj instanceof PreferencesPanelOwner)
      {
         for(Enumeration e = node.children(); e.hasMoreElements();)
         {
            SortableTreeNode child = (SortableTreeNode)e.nextElement();
            Color c = getTreeColor(child);
            if(c != null)
            {
               nodeColor = c;
               if(c == ERROR_COLOR)
                  break;
            }
         }
      }

      return nodeColor;
   }

   /**
    * Holder for the displayed panel and its owner, returned by getSelection.
    */
   private static class Selection
   {
      public PreferencesPanelOwner owner;
      public AbstractPreferencesPanel panel;
   }

   /**
    * ContentPane is a JPanel with extra behavior added to work within a
    * JScrollPane in a dialog box.
    */
   private static class ContentPane extends JPanel implements Scrollable
   {
      /**
       * Optional override; while it is null the viewport size follows the panel's preferred size.
       */
      private Dimension preferredViewportSize;

      public ContentPane(LayoutManager l)
      {
         super(l);
      }

      public void setPreferredScrollableViewportSize(Dimension size)
      {
         preferredViewportSize = size;
      }

      public Dimension getPreferredScrollableViewportSize()
      {
         return preferredViewportSize != null ? preferredViewportSize : getPreferredSize();
      }

      /**
       * Scrolling by one unit moves 16 pixels vertically and 100 pixels horizontally.
       */
      public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation,
            int direction)
      {
         if(orientation == SwingConstants.VERTICAL)
            return 16;
         else
            return 100;
      }

      public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation,
            int direction)
      {
         if(orientation == SwingConstants.VERTICAL)
         {
            int unit = getScrollableUnitIncrement(visibleRect, orientation, direction);
            // With a unit of 16 and a visible height of 400, 400 / 16 = 25, max(16, 25) = 25, so a
            // block is 25 × 16 = 400 pixels. With a height of 200, 200 / 16 = 12, max(16, 12) =
            // 16, so a block is 256 pixels.
            return unit > 0
                  ? (Math.max(unit, visibleRect.height / unit) * unit)
                  : visibleRect.height;
         }
         else
            return visibleRect.width;
      }

      /**
       * Tracking the viewport width makes the panel match the visible width, so the horizontal
       * scroll bar does not appear in normal use. Not tracking the height lets a tall panel scroll
       * vertically.
       */
      public boolean getScrollableTracksViewportWidth()
      {
         return true;
      }

      public boolean getScrollableTracksViewportHeight()
      {
         return false;
      }
   }
}
