package com.dormelio.gui.component;

import com.dormelio.gui.FontUtils;
import com.dormelio.gui.Mnemonic;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.gui.swing.CTree;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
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
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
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

@Singleton
public class PreferencesDialog extends EasyDialog
{
	/**
	 * Scope values passed to restoreSettings by the restore menu items.
	 */
	private static final int SCOPE_PANEL = 1;
	private static final int SCOPE_MODULE = 2;
	private static final int SCOPE_ALL = 3;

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
	private SortableTreeNode panelRootNode = new SortableTreeNode();
	private Comparator panelComparator;
	private PropertyChangeListener panelChangeListener;

	private Preferences preferences;
	private Preferences copiedPreferences;
	/**
	 * Per-showing copies of each panel's store, keyed by panel identity. Emptied in hide.
	 */
	private HashMap<AbstractPreferencesPanel, Object> copiedStores	= new HashMap<AbstractPreferencesPanel, Object>();

	/**
	 * Cached result of checkModified. It drives the OK and Apply enable state, the Cancel/Close
	 * label and the close prompt.
	 */
	private boolean modified = false;
	/**
	 * Set once the first prepareShow has sorted and expanded the tree.
	 */
	private boolean shown = false;

	@Inject
	public PreferencesDialog(DialogParentProvider parentProvider,
							 Preferences preferences)
	{
		super(parentProvider.getDialogParent(), "");

		this.preferences = preferences;

		setTitle(i18n.getString(StringsProperties.PREFERENCESDIALOG_TITLE));
		setResizable(true);
		setSize(700, 500);

		JSplitPane split = new JSplitPane();
		split.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		split.setDividerSize(10);
		split.setContinuousLayout(true); // Set Dynamic Layout
		split.setDividerLocation(200);
		setContent(split);

		// Preferences panel tree
		//
		panelTree = new CTree(panelRootNode);
		panelTree.setRootVisible(false);
		panelTree.setShowsRootHandles(true);
		panelTree.setRowHeight(18);
		panelTree.setCellRenderer(new TreeItemRenderer());
		panelTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		// The vertical scrollbar is always shown and horizontal scrolling is never offered, so
		// long titles are clipped rather than scrolled.
		JScrollPane sp = new JScrollPane(panelTree, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		split.setLeftComponent(sp);

		// Preferences content pane
		//
		content = new ContentPane(new BorderLayout());
		sp = new JScrollPane(content, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		Color c = UIManager.getColor("Panel.background");
		// On this OS value the background is rebuilt as a plain opaque Color from its RGB parts,
		// so any alpha or look-and-feel resource subclass of the UIManager value is dropped.
		if (Platform.getOS() == 300)
			c = new Color(c.getRed(), c.getGreen(), c.getBlue());
		sp.getViewport().setBackground(c);
		split.setRightComponent(sp);

		panelTree.addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent e)
			{
				doListSelection();
			}
		});

		// Add buttons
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

		// Add "Restore" button to the passive bottom left side
		//
		restoreButton = new JToggleButton(i18n.getString(StringsProperties.PREFERENCESDIALOG_RESTORE));
		restoreButton.setIcon(i18n.getIcon(StringsProperties.PREFERENCESDIALOG_REVERTICON));
		restoreButton.setHorizontalTextPosition(SwingConstants.LEFT);

		if (Platform.getLAF() == Platform.LAF_AQUA)
		{
			// Toolbar style button
			//
			boolean leopard15 = Platform.checkJavaVersion("1.5+") && Platform.checkOSVersion(202, "10.5+");
			// The button style and margin depend on the leopard15 version check.
			restoreButton.putClientProperty("JButton.buttonType", leopard15 ? "square" : "toolbar");
			Font f = UIManager.getFont("Button.font");
			restoreButton.setFont(FontUtils.setFontStyleAndSize(f, f.getStyle(), f.getSize()));
			Insets m = restoreButton.getMargin();
			restoreButton.setMargin(
					leopard15 ?
						new Insets(m.top + 2, m.left + 4, m.bottom + 2, m.right + 4)
						:
						new Insets(m.top, m.left + 4, m.bottom, m.right + 4)
			);
		}

		restoreButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				doRestoreButton();
			}
		});
		addPassiveComponent(restoreButton);

		// Panel change listener
		//
		panelChangeListener = new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				String prop = e.getPropertyName();
				// Only settingsModified is acted on. The flag is recomputed over all panels rather
				// than taken from the event, so one panel reverting does not hide another panel's
				// edits.
				if (prop.equals("settingsModified"))
				{
					modified = checkModified();
					enableButtons();
				}
			}
		};

		// Panel comparator
		//
		panelComparator = new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				// Only o1's type is checked. Siblings are either all owners (children of the root)
				// or all panels (children of a module). A mixed pair or a non-node falls through
				// to the ClassCastException.
				if (o1 instanceof SortableTreeNode)
				{
					Object obj1 = ((SortableTreeNode)o1).getUserObject();
					Object obj2 = ((SortableTreeNode)o2).getUserObject();

					if (obj1 instanceof PreferencesPanelOwner &&
					    obj2 instanceof PreferencesPanelOwner)
					{
						String s1 = ((PreferencesPanelOwner)obj1).getTitle();
						String s2 = ((PreferencesPanelOwner)obj2).getTitle();

						// The reference test also covers two null titles. Otherwise a null title
						// sorts before any non-null one.
						if (s1 == s2)
							return 0;
						if (s1 == null)
							return -1;
						if (s2 == null)
							return 1;
						return s1.compareTo(s2);
					}
					else if (obj1 instanceof AbstractPreferencesPanel &&
							 obj2 instanceof AbstractPreferencesPanel)
					{
						String s1 = ((AbstractPreferencesPanel)obj1).getTitle();
						String s2 = ((AbstractPreferencesPanel)obj2).getTitle();

						if (s1 == s2)
							return 0;
						if (s1 == null)
							return -1;
						if (s2 == null)
							return 1;
						return s1.compareTo(s2);
					}
				}

				throw new ClassCastException("Unknown class: " + o1.getClass().getName());
			}
		};

		// Closing is routed through the listener below, so unsaved edits can prompt before hiding.
		// Any answer other than yes or no keeps the dialog open.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				if (!modified)
					setVisible(false);
				else
				{
					// If there are unsaved modifications, ask if they should
					// be applied before closing.
					//
					int which = ModalDialog.showConfirmDialog(PreferencesDialog.this,
							i18n.getString(StringsProperties.PREFERENCESDIALOG_CLOSECONFIRMATIONMESSAGE));
					switch (which)
					{
						// An invalid setting keeps the dialog open after the error message.
						case JOptionPane.YES_OPTION:
							try
							{
								applyChanges();
								setVisible(false);
							}
							catch (InvalidPreferenceSettingException ex)
							{
								AbstractPreferencesPanel p = ex.getPanel();
								ModalDialog.showMessageDialog(PreferencesDialog.this,
										i18n.getString(StringsProperties.PREFERENCESDIALOG_INVALIDSETTINGMESSAGE, new Object[] {p.getTitle()}),
										i18n.getString(StringsProperties.PREFERENCESDIALOG_INVALIDSETTINGTITLE), JOptionPane.ERROR_MESSAGE);
							}
							break;
						case JOptionPane.NO_OPTION:
							// Hiding clears the copies, which discards the unapplied edits.
							setVisible(false);
							break;
						default:
							break;
					}
				}
			}
		});

		enableButtons();
	}

	/**
	 * Handle a change in the list selection.
	 */
	private void doListSelection()
	{
		AbstractPreferencesPanel p = null;
		SortableTreeNode node = (SortableTreeNode)panelTree.getLastSelectedPathComponent();
		Object obj = (node != null) ? node.getUserObject() : null;
        if (obj instanceof PreferencesPanelOwner)
		{
			// Pick the first panel from this section
			//
			if (node.getChildCount() > 0)
			{
				node = (SortableTreeNode)node.getChildAt(0);
				p = (AbstractPreferencesPanel)node.getUserObject();
			}
		}
		else if (obj instanceof AbstractPreferencesPanel)
			p = (AbstractPreferencesPanel)obj;

		AbstractPreferencesPanel cp = null;
		if (content.getComponentCount() > 0)
			cp = (AbstractPreferencesPanel)content.getComponent(0);

		if (cp != null)
		{
			// Reselecting the displayed panel does nothing, so its unsaved edits are not reapplied
			// or repopulated.
			if (p == cp)
				return;

			try
			{
				// A non-permanent apply writes the edits into the panel's copied store, or into
				// copiedPreferences for panels without a store. Switching panels keeps the edits
				// without committing them.
				applyPanel(cp, false);
			}
			catch (InvalidPreferenceSettingException ex)
			{
				// Show this panel again since the settings were not valid
				//
				ModalDialog.showMessageDialog(PreferencesDialog.this,
						i18n.getString(StringsProperties.PREFERENCESDIALOG_INVALIDSETTINGMESSAGE, new Object[] {cp.getTitle()}),
						i18n.getString(StringsProperties.PREFERENCESDIALOG_INVALIDSETTINGTITLE), JOptionPane.ERROR_MESSAGE);
				// Reselecting the invalid panel fires the selection listener again, but that
				// nested call returns at the p == cp check because the panel is still in the
				// content pane; removeAll only runs after a successful apply.
				showPanel(cp);

				// No further processing
				//
				return;
			}

			content.removeAll();
		}

		if (p != null)
		{
			// Populating can make the panel report itself modified, so the prior flag is saved and
			// restored around it.
			boolean modified = p.isModified();
			populatePanel(p);
			p.setModified(modified); // Populating a panel should not count as a modification
			// NORTH keeps the panel at its preferred height at the top instead of stretching it to
			// fill the view.
			content.add(p, BorderLayout.NORTH);
		}
		
		// Revalidation is deferred until the selection event has finished being handled.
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
	 * Handle OK button push.
	 */
	private void doOKButton()
	{
		try
		{
			applyChanges();
			setVisible(false);
		}
		catch (InvalidPreferenceSettingException ex)
		{
			AbstractPreferencesPanel p = ex.getPanel();
			ModalDialog.showMessageDialog(PreferencesDialog.this,
					i18n.getString(StringsProperties.PREFERENCESDIALOG_INVALIDSETTINGMESSAGE, new Object[] {p.getTitle()}),
					i18n.getString(StringsProperties.PREFERENCESDIALOG_INVALIDSETTINGTITLE), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Handle Apply button push.
	 */
	private void doApplyButton()
	{
		try
		{
			applyChanges();
		}
		catch (InvalidPreferenceSettingException ex)
		{
			AbstractPreferencesPanel p = ex.getPanel();
			ModalDialog.showMessageDialog(PreferencesDialog.this,
					i18n.getString(StringsProperties.PREFERENCESDIALOG_INVALIDSETTINGMESSAGE, new Object[] {p.getTitle()}),
					i18n.getString(StringsProperties.PREFERENCESDIALOG_INVALIDSETTINGTITLE), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Handle Cancel button push.
	 */
	private void doCancelButton()
	{
		setVisible(false);
	}

	/**
	 * Handle Restore button push.
	 */
	private void doRestoreButton()
	{
		// The menu and its items are built once. Panel and module items are re-added and
		// relabelled on every press to match the current selection.
		if (restoreMenu == null)
		{
			restoreMenu = new CPopupMenu();
			restoreMenu.addPopupMenuListener(new PopupMenuListener()
			{
				public void popupMenuWillBecomeVisible(PopupMenuEvent e)
				{
				}

				public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
				{
					// The toggle button stays pressed while the popup is open and is released here
					// whichever way the popup closes.
					restoreButton.setSelected(false);
				}

				public void popupMenuCanceled(PopupMenuEvent e)
				{
					restoreButton.setSelected(false);
				}
			});

			ActionListener al = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Object src = e.getSource();
					if (src == restorePanelItem)
						restoreSettings(SCOPE_PANEL);
					else if (src == restoreModuleItem)
						restoreSettings(SCOPE_MODULE);
					else if (src == restoreAllItem)
						restoreSettings(SCOPE_ALL);
				}
			};
			restorePanelItem = new CMenuItem(); // Text is set each time the menu is built
			restorePanelItem.addActionListener(al);

			restoreModuleItem = new CMenuItem(); // Text is set each time the menu is built
			restoreModuleItem.addActionListener(al);

			restoreAllItem = new CMenuItem(i18n.getString(StringsProperties.PREFERENCESDIALOG_RESTOREALL));
			restoreAllItem.addActionListener(al);
		}

		restoreMenu.removeAll();

		Selection sel = getSelection();
		if (sel.panel != null)
		{
			restorePanelItem.setText(i18n.getString(StringsProperties.PREFERENCESDIALOG_RESTOREPANEL, new Object[] {sel.panel.getTitle()}));
			restoreMenu.add(restorePanelItem);
		}

		if (sel.owner != null)
		{
			restoreModuleItem.setText(i18n.getString(StringsProperties.PREFERENCESDIALOG_RESTOREMODULE, new Object[] {sel.owner.getTitle()}));
			restoreMenu.add(restoreModuleItem);
		}

		restoreMenu.add(restoreAllItem);

		// Opens the popup just below the restore button.
		restoreMenu.show(restoreButton, 0, restoreButton.getHeight());
	}

	/**
	 * Returns true if anything has been modifed.
	 *
	 * @return true if anything has been modifed
	 */
	private boolean checkModified()
	{
		synchronized (panelRootNode)
		{
			for (int i = 0; i < panelRootNode.getChildCount(); i++)
			{
				SortableTreeNode modNode = (SortableTreeNode)panelRootNode.getChildAt(i);
				for (int j = 0; j < modNode.getChildCount(); j++)
				{
					SortableTreeNode panelNode = (SortableTreeNode)modNode.getChildAt(j);
					AbstractPreferencesPanel p = (AbstractPreferencesPanel)panelNode.getUserObject();
					if (p.isModified())
						return true;
				}
			}

			return false;
		}
	}

	/**
	 * Returns the most likely selected panel/owner objects. The selected
	 * panel is the one displayed in the content area and the selected owner
	 * is the owner of that panel.
	 *
	 * @return the most likely selected panel/owner objects
	 */
	private Selection getSelection()
	{
		Selection sel = new Selection();

		if (content.getComponentCount() > 0)
		{
			sel.panel = (AbstractPreferencesPanel)content.getComponent(0);
			sel.owner = sel.panel.getOwner();
		}

		return sel;
	}

	/**
	 * Adds an {@link AbstractPreferencesPanel} to be displayed in the list of
	 * available panels.
	 *
	 * @param panel  the new AbstractPreferencesPanel
	 */
	public void addPanel(AbstractPreferencesPanel panel)
	{
		DefaultTreeModel model = (DefaultTreeModel)panelTree.getModel();

		SortableTreeNode moduleNode = null;

		synchronized (panelRootNode)
		{
			PreferencesPanelOwner owner = panel.getOwner();
			for (int i = 0; i < panelRootNode.getChildCount(); i++)
			{
				SortableTreeNode modNode = (SortableTreeNode)panelRootNode.getChildAt(i);
				PreferencesPanelOwner o = (PreferencesPanelOwner)modNode.getUserObject();
				if (o == owner)
				{
					moduleNode = modNode;
					break;
				}
			}

			if (moduleNode == null)
			{
				moduleNode = new SortableTreeNode(owner);
				model.insertNodeInto(moduleNode, panelRootNode, panelRootNode.getChildCount());

				// Expand tree if this is the first module
				//
				if (panelRootNode.getChildCount() == 1)
					panelTree.expandPath(new TreePath(panelRootNode.getPath()));
			}
		}

		SortableTreeNode panelNode = new SortableTreeNode(panel);
		model.insertNodeInto(panelNode, moduleNode, moduleNode.getChildCount());

		panel.addPropertyChangeListener(panelChangeListener);
	}

	/**
	 * Removes an {@link AbstractPreferencesPanel} from the list of
	 * available panels.
	 *
	 * @param panel  the AbstractPreferencesPanel to remove
	 */
	public void removePanel(AbstractPreferencesPanel panel)
	{
		synchronized (panelRootNode)
		{
			for (int i = 0; i < panelRootNode.getChildCount(); i++)
			{
				SortableTreeNode modNode = (SortableTreeNode)panelRootNode.getChildAt(i);

				for (int j = 0; j < modNode.getChildCount(); j++)
				{
					SortableTreeNode panelNode = (SortableTreeNode)modNode.getChildAt(j);
					AbstractPreferencesPanel p = (AbstractPreferencesPanel)panelNode.getUserObject();
					if (p == panel)
					{
						// Drops the panel's copied store and change listener and takes it out of
						// the content pane before its tree node is removed.
						copiedStores.remove(p);
						p.removePropertyChangeListener(panelChangeListener);
						content.remove(p);

						DefaultTreeModel model = (DefaultTreeModel)panelTree.getModel();
						model.removeNodeFromParent(panelNode);

						// If module is empty remove the module node
						//
						if (modNode.getChildCount() == 0)
							model.removeNodeFromParent(modNode);

						break;
					}
				}
			}
		}
	}

	/**
	 * Shows the {@link AbstractPreferencesPanel} for a particular Preferences
	 * panel.
	 *
	 * @param panel  the AbstractPreferencesPanel to show
	 */
	public void showPanel(AbstractPreferencesPanel panel)
	{
		// Makes sure the tree is sorted and expanded before the path is selected.
		if (!isVisible())
			prepareShow();

		synchronized (panelRootNode)
		{
			for (int i = 0; i < panelRootNode.getChildCount(); i++)
			{
				SortableTreeNode modNode = (SortableTreeNode)panelRootNode.getChildAt(i);

				for (int j = 0; j < modNode.getChildCount(); j++)
				{
					SortableTreeNode panelNode = (SortableTreeNode)modNode.getChildAt(j);
					AbstractPreferencesPanel p = (AbstractPreferencesPanel)panelNode.getUserObject();

					if (p == panel)
					{
						// Selecting the path triggers doListSelection through the tree selection
						// listener, which swaps in the panel.
						panelTree.setSelectionPath(new TreePath(panelNode.getPath()));
						break;
					}
				}
			}
		}
	}

	/**
	 * Populate a panel with a fresh preference settings. The settings for
	 * the most recently applied preferences are used. If the panel hasn't
	 * provided its storage object, the single combined preference object
	 * is used.
	 *
	 * @param panel  the AbstractPreferencesPanel to populate
	 */
	private void populatePanel(AbstractPreferencesPanel panel)
	{
		// The store copy is made lazily, once per showing, and is reused by later populate, apply
		// and restore calls until hide clears the map or removePanel drops the entry.
		if (panel.hasStore())
		{
			Object copiedStore = copiedStores.get(panel);

			if (copiedStore == null)
			{
				// Retrieve the panel's store object and make a copy of it to
				// protect the original
				//
				copiedStore = panel.getStore(true);
				if (copiedStore != null)
					copiedStores.put(panel, copiedStore);
			}

			if (copiedStore != null)
				panel.populateSettings(copiedStore);
		}

		// Legacy handling. If no storage object is present, use the combined
		// Preferences object
		//
		else if (copiedPreferences != null)
			panel.populateSettings(copiedPreferences);
	}

	/**
	 * Apply the settings from the panel, either permanently or temporarily.
	 * If the panel hasn't provided its storage object, the single combined
	 * preference object is used.
	 *
	 * @param panel  the panel being applied
	 * @param permanent  if true the applied settings will be permanently set,
	 *        if false they will only be temporary.
	 *
	 * @throws InvalidPreferenceSettingException if some preference property
	 *         has an invalid setting.
	 */
	private void applyPanel(AbstractPreferencesPanel panel,
							boolean permanent)
		throws InvalidPreferenceSettingException
	{
		if (panel.hasStore())
		{
			Object store;

			// A permanent apply writes into the panel's current store and hands it back with
			// setStore. A temporary apply only touches the copy. If no copy exists yet, nothing is
			// applied.
			if (permanent)

				// Use the most current store object to apply to the settings
				// permanently
				//
				store = panel.getStore(false);
			else
			{
				// In this case, apply the settings to the copied store object
				//
				
				store = copiedStores.get(panel);
			}

			if (store != null)
				panel.applySettings(store);
			if (permanent)
			{
				// Hand the applied store back to the panel
				//
				panel.setStore(store);
			}
		}

		// Legacy handling. If no storage object is present, use the combined
		// Preferences object
		//
		else if (copiedPreferences != null)
			panel.applySettings(copiedPreferences);
	}

	/**
	 * Restore the panel to its most recently saved preferences by re-populating
	 * from its store object.
	 *
	 * @param panel  the AbstractPreferencesPanel to reset
	 */
	private void restorePanel(AbstractPreferencesPanel panel)
	{
		// Resets from the same copied store that populatePanel uses, creating it if this showing
		// has not touched the panel yet.
		if (panel.hasStore())
		{
			Object copiedStore = copiedStores.get(panel);

			if (copiedStore == null)
			{
				// Retrieve the panel's store object and make a copy of it to
				// protect the original
				//
				copiedStore = panel.getStore(true);
				if (copiedStore != null)
					copiedStores.put(panel, copiedStore);
			}

			if (copiedStore != null)
				panel.resetSettings(copiedStore);
		}

		// Legacy handling. If no storage object is present, use the combined
		// Preferences object
		//
		else if (copiedPreferences != null)
			panel.resetSettings(copiedPreferences);
	}

	/**
	 * Apply all the changes that have been made to the preferences panels.
	 *
	 * @throws InvalidPreferenceSettingException if some preference property
	 *         has an invalid setting.
	 */
	private void applyChanges() throws InvalidPreferenceSettingException
	{
		// First get the currently displayed panel
		//
		AbstractPreferencesPanel cp = null;
		if (content.getComponentCount() > 0)
			cp = (AbstractPreferencesPanel)content.getComponent(0);

		synchronized (panelRootNode)
		{
			for (int i = 0; i < panelRootNode.getChildCount(); i++)
			{
				SortableTreeNode modNode = (SortableTreeNode)panelRootNode.getChildAt(i);
				// If applyPanel throws, earlier panels are already applied and cleared, the
				// failing panel stays modified, and setSettings below is not reached.
				for (int j = 0; j < modNode.getChildCount(); j++)
				{
					SortableTreeNode panelNode = (SortableTreeNode)modNode.getChildAt(j);
					AbstractPreferencesPanel p = (AbstractPreferencesPanel)panelNode.getUserObject();

					// Panels without a store that are not displayed were already written into
					// copiedPreferences when they were left, so only the current one needs an
					// apply here. The modified flag is still cleared for every modified panel.
					if (p.isModified())
					{
						// Only apply those panels that have a store or that are current (legacy).
						//
						if (p.hasStore() && p != cp)
							populatePanel(p);
						if (p.hasStore() || p == cp)
							applyPanel(p, true);

						// Immediately reset the modification state of the panel
						//
						p.setModified(false);
					}
				}
			}
		}

		// Set all the modified settings permanently.
		//
		preferences.setSettings(copiedPreferences);
	}

	/**
	 * Restore all the field values to their most recent values.
	 */
	synchronized private void restoreSettings(int scope)
	{
		Selection sel = getSelection();

		// Repopulate panels from the persistent store
		//
		switch (scope)
		{
			case SCOPE_PANEL:

				if (sel.panel != null && sel.owner != null)
				{
					restorePanel(sel.panel);
					// Marking restored panels modified enables OK and Apply, so the restored
					// values can be committed.
					sel.panel.setModified(true);
				}
				break;

			case SCOPE_MODULE:

				SortableTreeNode modNode = null;
				SortableTreeNode node = (SortableTreeNode)panelTree.getLastSelectedPathComponent();
				Object obj = node.getUserObject();
				if (obj instanceof PreferencesPanelOwner)
					modNode = node;
				else if (obj instanceof AbstractPreferencesPanel)
					modNode = (SortableTreeNode)node.getParent();
				if (modNode != null)
				{
					for (int i = 0; i < modNode.getChildCount(); i++)
					{
						SortableTreeNode panelNode = (SortableTreeNode)modNode.getChildAt(i);
						AbstractPreferencesPanel p = (AbstractPreferencesPanel)panelNode.getUserObject();
						restorePanel(p);
						p.setModified(true);
					}
				}
				break;

			case SCOPE_ALL:

				for (int i = 0; i < panelRootNode.getChildCount(); i++)
				{
					modNode = (SortableTreeNode)panelRootNode.getChildAt(i);
					for (int j = 0; j < modNode.getChildCount(); j++)
					{
						SortableTreeNode panelNode = (SortableTreeNode)modNode.getChildAt(j);
						AbstractPreferencesPanel p = (AbstractPreferencesPanel)panelNode.getUserObject();
						restorePanel(p);
						p.setModified(true);
					}
				}
				break;
		}

		// Populate any panels that are now being shown
		//
		if (sel.panel != null && sel.owner != null)
			populatePanel(sel.panel);
	}

	/**
	 * Enable or disable buttons based on whether field values have been modified
	 * or not.
	 */
	private void enableButtons()
	{
		// With nothing modified, OK and Apply are disabled and Cancel is relabelled Close.
		okButton.setEnabled(modified);
		applyButton.setEnabled(modified);
		cancelButton.setText(
				modified ? i18n.getString(StringsProperties.PREFERENCESDIALOG_CANCEL) : i18n.getString(StringsProperties.PREFERENCESDIALOG_CLOSE));
	}

	/**
	 * Show the dialog. A copy of the current settings are always made before
	 * this method shows the dialog.
	 */
	public void show()
	{
		if (!isVisible())
		{
			prepareShow();

			// Clone the current preferences
			//
			copiedPreferences = new Preferences(preferences);

			// Populate the panel that is currently showing
			//
			AbstractPreferencesPanel p = null;
			SortableTreeNode node = (SortableTreeNode)panelTree.getLastSelectedPathComponent();
			Object obj = (node != null) ? node.getUserObject() : null;
			if (obj instanceof PreferencesPanelOwner)
			{
				if (node.getChildCount() > 0)
				{
					node = (SortableTreeNode)node.getChildAt(0);
					p = (AbstractPreferencesPanel)node.getUserObject();
				}
			}
			else if (obj instanceof AbstractPreferencesPanel)
				p = (AbstractPreferencesPanel)obj;
			if (p != null)
			{
				populatePanel(p);
				p.setModified(false); // Populating isn't a modification, even though the panel makes it seem so
			}

			// Reset all panels of their modification status
			//
			for (int i = 0; i < panelRootNode.getChildCount(); i++)
			{
				SortableTreeNode modNode = (SortableTreeNode)panelRootNode.getChildAt(i);
				for (int j = 0; j < modNode.getChildCount(); j++)
				{
					SortableTreeNode panelNode = (SortableTreeNode)modNode.getChildAt(j);

					p = (AbstractPreferencesPanel)panelNode.getUserObject();
					p.setModified(false);
				}
			}

			setInitialFocus(panelTree);
		}

		super.show();
	}

	/**
	 * Internally prepare for showing.
	 */
	private void prepareShow()
	{
		if (!shown)
		{
			shown = true;

			// Sorting and expanding happen only on the first show. Panels added later are appended
			// at the end of their module and keep insertion order.
			panelRootNode.sortChildren(panelComparator, true);
			((DefaultTreeModel)panelTree.getModel()).reload();

			// Expand the tree completely.
			//
			for (int i = 0; i < panelRootNode.getChildCount(); i++)
			{
				TreeNode modNode = panelRootNode.getChildAt(i);
				TreePath modPath = new TreePath(((SortableTreeNode)modNode).getPath());
				panelTree.expandPath(modPath);
			}
		}
	}

	/**
	 * Hide the dialog, destroying all settings.
	 */
	public void hide()
	{
		// The copies are cleared after hiding, so Cancel and No discard unapplied edits and the
		// next show starts from a fresh clone.
		super.hide();

		// Remove all cloned stores and other objects.
		//
		copiedPreferences = null;
		copiedStores.clear();
	}

	/**
	 * Provide a mechanism for sorting tree nodes.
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
		 * Sort children nodes using the provided {@link Comparator}. The child
		 * nodes are passed in pairs to the comparator for sorting.
		 *
		 * @param comparator  the Comparator to use
		 * @param recurse     if true recursively sort nodes
		 */
		@SuppressWarnings("unchecked")
		public void sortChildren(Comparator comparator, boolean recurse)
		{
			if (children == null)
				return;

			Collections.sort(children, comparator);

			if (recurse)
			{
				for (int i = 0; i < getChildCount(); i++)
				{
					TreeNode node = getChildAt(i);
					if (node instanceof SortableTreeNode)
						((SortableTreeNode)node).sortChildren(comparator, recurse);
				}
			}
		}
	}

	/**
	 * Preference tree item renderer.
	 */
	private static class TreeItemRenderer extends DefaultTreeCellRenderer
	{
		public TreeItemRenderer()
		{
			super();
		}

		public Component getTreeCellRendererComponent(JTree tree,
													  Object value,
													  boolean sel,
													  boolean expanded,
													  boolean leaf,
													  int row,
													  boolean hasFocus)
		{
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

			SortableTreeNode node = (SortableTreeNode)value;
			Object obj = node.getUserObject();

			if (obj instanceof PreferencesPanelOwner)
			{
				PreferencesPanelOwner owner = (PreferencesPanelOwner)obj;
				setText(owner.getTitle());
				setIcon(owner.getIcon());
			}
			else if (obj instanceof AbstractPreferencesPanel)
			{
				AbstractPreferencesPanel p = (AbstractPreferencesPanel)obj;
				setText(p != null ? p.getTitle() : "<Unknown>");
				setIcon(null);
			}

			return this;
		}

		public void setText(String text)
		{
			// The displayed text has the mnemonic marker removed, but setMnemonic below must get
			// the raw text to find the marker.
			super.setText(Mnemonic.getText(text));

			// Set mnemonic at the same time
			//
			Mnemonic.setMnemonic(this, text);
		}

		@Override
		public void setDisplayedMnemonic(int key)
		{
			// Mnemonics are not displayed on platform 2
			if (Platform.getPlatform() != Platform.PLATFORM_MACINTOSH)
			{
				super.setDisplayedMnemonic(key);
			}
		}

		public void setDisplayedMnemonic(char c)
		{
			int vk = c;
			// Folds a lowercase ASCII letter to uppercase by subtracting 32, so 'm' (109) becomes
			// 'M' (77). Other characters pass through unchanged.
			if (vk >= 'a' && vk <= 'z')
				vk -= ('a' - 'A');
			setDisplayedMnemonic(vk);
		}
	}

	/**
	 * Class to hold selection information.
	 *
	 * @see PreferencesDialog#getSelection()
	 */
	private static class Selection
	{
		public PreferencesPanelOwner owner;
		public AbstractPreferencesPanel panel;
	}

	/**
	 * Content pane that implements the Scrollable interface so that it
	 * tracks the viewport width but not its height.
	 */
	private static class ContentPane extends JPanel implements Scrollable
	{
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
			// Falls back to the preferred size until a viewport size is set.
			return preferredViewportSize != null ? preferredViewportSize : getPreferredSize();
		}

		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
		{
			// Vertical scrolling moves 16px per unit and horizontal scrolling 100px.
			if (orientation == SwingConstants.VERTICAL)
				return 16;
			else
				return 100;
		}

		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
		{
			if (orientation == SwingConstants.VERTICAL)
			{
				int unit = getScrollableUnitIncrement(visibleRect, orientation, direction);
				// The block step is a whole number of units and never less than 16 units. With a
				// 400px view: 400 / 16 = 25, max(16, 25) * 16 = 400. With a 100px view: 100 / 16 =
				// 6, max(16, 6) * 16 = 256, which is more than the visible height.
				return unit > 0 ? Math.max(unit, visibleRect.height / unit) * unit : visibleRect.height;
			}
			else
				return visibleRect.width;
		}

		/**
		 * Tracking the viewport width makes panels fit the visible width and scroll only
		 * vertically. Not tracking the height lets tall panels exceed the view.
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
