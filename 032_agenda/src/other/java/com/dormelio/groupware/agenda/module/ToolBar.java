/*
 * Builds a non-floating Swing tool bar of agenda commands and keeps which buttons are shown,
 * enabled and selected in step with the bean's state. Each button forwards its click to the shared
 * AgendaBean, and the tool bar itself only decides presentation. Besides the border, three update
 * methods recompute visibility, enabling and selection from the bean's targeted agendas and items,
 * the library's active agenda, and the online and chair flags. Each event handler calls just the
 * update methods that read what changed. The view field picks one of three button sets and the
 * border style, and it changes only through setView.
 */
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
import com.dormelio.gui.component.CToolBarButton;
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
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.border.Border;

/**
 * The tool bar for the agenda bean.
 *
 */
class ToolBar extends JToolBar
		implements PropertyChangeListener, AgendaListener, AgendaLibraryListener, ClientListener
{
	/** The tool bar is in the library view. */
	public static final int VIEW_LIBRARY = 1;

	/** The tool bar is in the editor view. */
	public static final int VIEW_EDITOR = 2;

	/** The tool bar is in the controller view. */
	public static final int VIEW_CONTROLLER = 3;

	/**
	 * Every listener routes its work through this bean, and the nested AddActionMenuItem reads it
	 * directly through its stored ToolBar reference.
	 */
	private AgendaBean bean;
	private AgendaLibrary library;
	private I18n i18n;

	/**
	 * Starts in the library view. Only setView changes it, and the constructor never calls
	 * setView, so a new tool bar shows the library button set until told otherwise.
	 */
	private int view = VIEW_LIBRARY;

	/**
	 * Captured once in the constructor, before any border change. This lets updateBorder wrap the
	 * same border on every call instead of nesting a new matte line inside the previous compound
	 * border.
	 */
	private Border normalBorder;

	/**
	 * These two buttons switch between the editor and controller views. updateButtonsVisible shows
	 * viewerButton only in the controller view and toolBarButton only to online chairs in the
	 * editor view, so at most one of them is visible at a time.
	 */
	private CToolBarButton viewerButton;
	private CToolBarButton toolBarButton;

	/**
	 * Separators are toggled individually in updateButtonsVisible rather than following their
	 * group's buttons. A change to a view's button set must set the separator too.
	 */
	private JSeparator manageToolsSeparator;
	private CToolBarButton newAgendaButton;
	private CToolBarButton openAgendaButton;
	private CToolBarButton saveAgendaButton;
	private CToolBarButton printAgendaButton;
	private CToolBarButton deleteAgendaButton;
	private CToolBarButton renameAgendaButton;
	private CToolBarButton closeAgendaButton;

	private JSeparator actionToolsSeparator;
	private CToolBarButton viewAgendaButton;
	private CToolBarButton editAgendaButton;
	private CToolBarButton activeAgendaButton;
	private CToolBarButton previousItemButton;
	private CToolBarButton nextItemButton;

	private JSeparator editToolsSeparator;
	private CToolBarButton addFileButton;
	private CToolBarButton addTopicButton;
	/**
	 * A drop-down rather than a plain button. Its menu holds one submenu per action group plus a
	 * compound-action entry.
	 */
	private ToolBarMenuButton addActionButton;
	private CToolBarButton addTextButton;
	private CToolBarButton removeItemButton;

	private JSeparator moveToolsSeparator;
	private CToolBarButton moveItemUpButton;
	private CToolBarButton moveItemDownButton;
	private CToolBarButton moveItemLeftButton;
	private CToolBarButton moveItemRightButton;

	/**
	 * Creates a new <code>ToolBar</code> instance.
	 *
	 * @param bean the bean this tool bar is associated with
	 * @param library the library of agendas
	 * @param i18n internationalization resources
	 */
	public ToolBar(final AgendaBean bean, AgendaLibrary library, I18n i18n)
	{
		setFloatable(false);
		this.bean = bean;
		this.library = library;
		this.i18n = i18n;

		// Registers for the events that change which buttons apply: this client's connection,
		// library activation and three bean properties. Targeted agendas get this listener later,
		// in propertyChange.
		bean.getClientList().addClientListener(this);
		library.addAgendaLibraryListener(this);
		bean.addPropertyChangeListener("targetedAgendas", this);
		bean.addPropertyChangeListener("targetedItems", this);
		bean.addPropertyChangeListener("moderator", this);

		// Saved before updateBorder replaces the border; see normalBorder.
		normalBorder = getBorder();

		viewerButton = new CToolBarButton(i18n.getIcon("AgendaToolBar.viewerViewIcon"));
		viewerButton.setToolTipText(i18n.getString("AgendaToolBar.viewerViewTip"));
		// Goes through bean.setView. The view field here changes only when setView on this tool
		// bar is called.
		viewerButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bean.setView(VIEW_EDITOR);
			}
		});
		add(viewerButton);

		toolBarButton = new CToolBarButton(i18n.getIcon("AgendaToolBar.toolBarViewIcon"));
		toolBarButton.setToolTipText(i18n.getString("AgendaToolBar.toolBarViewTip"));
		toolBarButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bean.setView(VIEW_CONTROLLER);
			}
		});
		add(toolBarButton);

		// A null size lets the look and feel pick the separator's dimensions.
		manageToolsSeparator = new JToolBar.Separator(null);
		add(manageToolsSeparator);

		newAgendaButton = new CToolBarButton(i18n.getIcon("AgendaToolBar.newAgendaIcon"));
		newAgendaButton.setToolTipText(i18n.getString("AgendaToolBar.newAgendaTip"));
		newAgendaButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bean.doNewAgenda();
			}
		});
		add(newAgendaButton);

		openAgendaButton = new CToolBarButton(i18n.getIcon("AgendaToolBar.openAgendaIcon"));
		openAgendaButton.setToolTipText(i18n.getString("AgendaToolBar.openAgendaTip"));
		openAgendaButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bean.doOpenAgenda();
			}
		});
		add(openAgendaButton);

		saveAgendaButton = new CToolBarButton(i18n.getIcon("AgendaToolBar.saveAgendaIcon"));
		saveAgendaButton.setToolTipText(i18n.getString("AgendaToolBar.saveAgendaTip"));
		saveAgendaButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bean.doSaveAgenda(false);
			}
		});
		add(saveAgendaButton);

		printAgendaButton = new CToolBarButton(i18n.getIcon("AgendaToolBar.printAgendaIcon"));
		printAgendaButton.setToolTipText(i18n.getString("AgendaToolBar.printAgendaTip"));
		printAgendaButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bean.doPrintAgenda();
			}
		});
		add(printAgendaButton);

		deleteAgendaButton = new CToolBarButton(i18n.getIcon("AgendaToolBar.deleteAgendaIcon"));
		deleteAgendaButton.setToolTipText(i18n.getString("AgendaToolBar.deleteAgendaTip"));
		deleteAgendaButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bean.doDeleteAgenda();
			}
		});
		add(deleteAgendaButton);

		renameAgendaButton = new CToolBarButton(i18n.getIcon("AgendaToolBar.renameAgendaIcon"));
		renameAgendaButton.setToolTipText(i18n.getString("AgendaToolBar.renameAgendaTip"));
		renameAgendaButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bean.doRenameAgenda();
			}
		});
		add(renameAgendaButton);

		closeAgendaButton = new CToolBarButton(i18n.getIcon("AgendaToolBar.closeAgendaIcon"));
		closeAgendaButton.setToolTipText(i18n.getString("AgendaToolBar.closeAgendaTip"));
		closeAgendaButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bean.doCloseAgenda();
			}
		});
		add(closeAgendaButton);

		actionToolsSeparator = new JToolBar.Separator(null);
		add(actionToolsSeparator);

		viewAgendaButton = new CToolBarButton(i18n.getIcon("AgendaToolBar.viewAgendaIcon"));
		viewAgendaButton.setToolTipText(i18n.getString("AgendaToolBar.viewAgendaTip"));
		viewAgendaButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bean.doViewAgenda();
			}
		});
		add(viewAgendaButton);

		editAgendaButton = new CToolBarButton(i18n.getIcon("AgendaToolBar.controlAgendaIcon"));
		editAgendaButton.setToolTipText(i18n.getString("AgendaToolBar.requestControlAgendaTip"));
		editAgendaButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Toggles control of the agenda. With exactly one targeted agenda, control is
				// released if that agenda's editor is this client and requested otherwise. With
				// zero or several targets the click does nothing, which matches
				// updateButtonsEnabled enabling the button only for a single agenda.
				Agenda[] ags = bean.getTargetedAgendas();
				if (ags != null && ags.length == 1) {
					if (bean.isMe(ags[0].getEditor()))
						bean.doUneditAgenda();
					else
						bean.doEditAgenda();
				}
			}
		});
		add(editAgendaButton);

		activeAgendaButton = new CToolBarButton(i18n.getIcon("AgendaToolBar.showAgendaIcon"));
		activeAgendaButton.setToolTipText(i18n.getString("AgendaToolBar.showAgendaTip"));
		activeAgendaButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Agenda[] ags = bean.getTargetedAgendas();
				if (ags != null && ags.length == 1) {
					// Uses the same single-agenda toggle as the edit button, keyed on whether the
					// library holds this agenda as active. The qualified ToolBar.this names the
					// outer field from inside the anonymous listener.
					if (ToolBar.this.library.isActiveAgenda(ags[0]))
						bean.doDeactivateAgenda();
					else
						bean.doActivateAgenda();
				}
			}
		});
		add(activeAgendaButton);

		previousItemButton = new CToolBarButton(i18n.getIcon("AgendaToolBar.goToPreviousIcon"));
		previousItemButton.setToolTipText(i18n.getString("AgendaToolBar.goToPreviousTip"));
		previousItemButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bean.doPreviousNode();
			}
		});
		add(previousItemButton);

		nextItemButton = new CToolBarButton(i18n.getIcon("AgendaToolBar.goToNextIcon"));
		nextItemButton.setToolTipText(i18n.getString("AgendaToolBar.goToNextTip"));
		nextItemButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bean.doNextNode();
			}
		});
		add(nextItemButton);

		editToolsSeparator = new JToolBar.Separator(null);
		add(editToolsSeparator);

		addFileButton = new CToolBarButton(i18n.getIcon("AgendaToolBar.addFileIcon"));
		addFileButton.setToolTipText(i18n.getString("AgendaToolBar.addFileTip"));
		addFileButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bean.doAddFile();
			}
		});
		add(addFileButton);

		addTopicButton = new CToolBarButton(i18n.getIcon("AgendaToolBar.addTopicIcon"));
		addTopicButton.setToolTipText(i18n.getString("AgendaToolBar.addTopicTip"));
		addTopicButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bean.doAddTopic();
			}
		});
		add(addTopicButton);

		addActionButton = new ToolBarMenuButton(i18n.getIcon("AgendaToolBar.addActionIcon"));
		addActionButton.setToolTipText(i18n.getString("AgendaToolBar.addActionTip"));
		// Builds one submenu per ActionGroup, labelled through the AgendaToolBar.actionGroupName
		// resource with the group's display name as its argument. Each submenu gets one
		// AddActionMenuItem per ActionInfo, in group order. A group with no actions still gets an
		// empty submenu.
		ActionGroup[] grps = Actions.getGroups();
		for (int i = 0; i < grps.length; i++) {
			ActionGroup grp = grps[i];
			JMenu m = new JMenu(i18n.getString("AgendaToolBar.actionGroupName",
					grp.getDisplayName()));
			m.setIcon(grp.getIcon());
			addActionButton.add(m);
			ActionInfo[] acts = grp.getActions();
			for (int j = 0; j < acts.length; j++) {
				ActionInfo act = acts[j];
				m.add(new AddActionMenuItem(this, act));
			}
		}
		// After the groups come a separator and a single entry that adds a compound action.
		addActionButton.addSeparator();
		JMenuItem mi = new JMenuItem(
				i18n.getString("AgendaToolBar.compoundActionItem"),
				i18n.getIcon("AgendaBean.compoundActionIcon"));
		mi.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The cast gives the null argument the Class type, so overload resolution picks
				// the Class version of doAddAction.
				bean.doAddAction((Class)null);
			}
		});
		addActionButton.add(mi);
		add(addActionButton);

		addTextButton = new CToolBarButton(i18n.getIcon("AgendaToolBar.addTextIcon"));
		addTextButton.setToolTipText(i18n.getString("AgendaToolBar.addTextTip"));
		addTextButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bean.doAddText();
			}
		});
		add(addTextButton);

		removeItemButton = new CToolBarButton(i18n.getIcon("AgendaToolBar.removeItemIcon"));
		removeItemButton.setToolTipText(i18n.getString("AgendaToolBar.removeItemTip"));
		removeItemButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bean.doRemoveItem();
			}
		});
		add(removeItemButton);

		moveToolsSeparator = new JToolBar.Separator(null);
		add(moveToolsSeparator);

		moveItemUpButton = new CToolBarButton(i18n.getIcon("AgendaToolBar.moveItemUpIcon"));
		moveItemUpButton.setToolTipText(i18n.getString("AgendaToolBar.moveItemUpTip"));
		moveItemUpButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bean.doMoveItemUp();
			}
		});
		add(moveItemUpButton);

		moveItemDownButton = new CToolBarButton(i18n.getIcon("AgendaToolBar.moveItemDownIcon"));
		moveItemDownButton.setToolTipText(i18n.getString("AgendaToolBar.moveItemDownTip"));
		moveItemDownButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bean.doMoveItemDown();
			}
		});
		add(moveItemDownButton);

		moveItemLeftButton = new CToolBarButton(i18n.getIcon("AgendaToolBar.moveItemLeftIcon"));
		moveItemLeftButton.setToolTipText(i18n.getString("AgendaToolBar.moveItemLeftTip"));
		moveItemLeftButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bean.doMoveItemLeft();
			}
		});
		add(moveItemLeftButton);

		moveItemRightButton = new CToolBarButton(i18n.getIcon("AgendaToolBar.moveItemRightIcon"));
		moveItemRightButton.setToolTipText(i18n.getString("AgendaToolBar.moveItemRightTip"));
		moveItemRightButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bean.doMoveItemRight();
			}
		});
		add(moveItemRightButton);

		// Listeners only report later changes, so the starting state is computed here, once every
		// button field has been assigned.
		updateBorder();
		updateButtonsEnabled();
		updateButtonsVisible();
		updateButtonsSelected();
	}

	/**
	 * Sets the layout of this tool bar only if none has been set yet;
	 * once a layout is in place, later calls are ignored.
	 *
	 * @param layout the new layout manager
	 */
	public void setLayout(LayoutManager layout)
	{
		// Only the first layout set on this component takes effect. Later calls, from this class,
		// its superclass or elsewhere, return without change, so the tool bar keeps the layout it
		// was given first.
		if (getLayout() == null)
			super.setLayout(layout);
	}

	/**
	 * Returns the overall view mode for this tool bar.
	 *
	 * @return one of VIEW_LIBRARY, VIEW_EDITOR, or VIEW_CONTROLLER
	 */
	public int getView()
	{
		return view;
	}

	/**
	 * Sets the overall view mode for this tool bar.
	 *
	 * @param view one of VIEW_LIBRARY, VIEW_EDITOR, or VIEW_CONTROLLER
	 */
	public void setView(int view)
	{
		// The value is not checked. A number outside the three constants leaves button visibility
		// unchanged, because updateButtonsVisible has no default case, and it gets the bordered
		// style.
		this.view = view;

		// Only the border and visibility depend on the view. Enabling and selection never read it,
		// so they are not recomputed here.
		updateBorder();
		updateButtonsVisible();
	}

	private void updateBorder()
	{
		// The controller view uses the plain border; the other views add a one-pixel light gray
		// line outside it. createMatteBorder takes top, left, bottom and right insets, so (0, 0,
		// 1, 0) draws only the bottom line.
		if (view == VIEW_CONTROLLER)
			setBorder(normalBorder);
		else
			setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY),
					normalBorder));
	}

	private void updateButtonsEnabled()
	{
		// Reads the bean's current targets rather than event values, so any handler can call this
		// method. Null arrays count as empty.
		Agenda[] ags = bean.getTargetedAgendas();
		AgendaItem[] its = bean.getTargetedItems();

		// Separates a single target from several. With two agendas targeted, agendaSelected is
		// false and agendasSelected is true, so delete stays enabled while save, print, rename and
		// close are disabled.
		boolean agendaSelected = ags != null && ags.length == 1;
		boolean agendaActive = ags != null && ags.length == 1 && library.isActiveAgenda(ags[0]);
		boolean agendasSelected = ags != null && ags.length != 0;
		boolean itemsSelected = its != null && its.length != 0;
		// Only the first targeted item is tested. A selection whose first element is an AgendaFile
		// disables all four move buttons, even if later items are not files.
		boolean filesSelected = its != null && its.length != 0 && (its[0] instanceof AgendaFile);

		// -32767 marks "no editor address"
		short editorAddress = (ags != null && ags.length == 1)
			? ags[0].getEditor()
			: (short)-32767;
		// The sentinel check skips bean.isMe when there is no single agenda, so editor is false
		// for zero or several targets.
		boolean editor = (editorAddress != -32767)
			&& bean.isMe(editorAddress);
		boolean online = bean.isOnline();

		// Checked only for a single agenda; with several targets, uploading is false.
		boolean uploading = ags != null && ags.length == 1 && ags[0].isTransferring(1);

		// New, open and the two view-switch buttons are never disabled here. Whether they can be
		// used depends only on their visibility.
		saveAgendaButton.setEnabled(agendaSelected);
		printAgendaButton.setEnabled(agendaSelected);
		deleteAgendaButton.setEnabled(agendasSelected);
		renameAgendaButton.setEnabled(agendaSelected && !uploading);
		closeAgendaButton.setEnabled(agendaSelected);

		// Adding items is allowed offline, or online only when this client is the agenda's editor.
		// For example, online with one agenda edited by another client gives true && (false ||
		// false), so all four add buttons are disabled.
		addFileButton.setEnabled(agendaSelected && (!online || editor));
		addTopicButton.setEnabled(agendaSelected && (!online || editor));
		addActionButton.setEnabled(agendaSelected && (!online || editor));
		addTextButton.setEnabled(agendaSelected && (!online || editor));
		// Removal needs only some targeted item. It does not check the agenda or the editor.
		removeItemButton.setEnabled(itemsSelected);
		moveItemUpButton.setEnabled(itemsSelected && !filesSelected);
		moveItemDownButton.setEnabled(itemsSelected && !filesSelected);
		moveItemLeftButton.setEnabled(itemsSelected && !filesSelected);
		moveItemRightButton.setEnabled(itemsSelected && !filesSelected);

		viewAgendaButton.setEnabled(agendaSelected && !uploading);
		activeAgendaButton.setEnabled(agendaSelected && !uploading);
		editAgendaButton.setEnabled(agendaSelected);
		// Stepping through items needs both control and an active agenda. An editor of an inactive
		// agenda therefore still sees these two buttons disabled.
		previousItemButton.setEnabled(editor && agendaActive);
		nextItemButton.setEnabled(editor && agendaActive);
	}

	private void updateButtonsVisible()
	{
		// Visibility depends on the view, the online and chair flags, and whether this client
		// edits the single targeted agenda. Unlike enabling, it ignores the targeted items.
		Agenda[] ags = bean.getTargetedAgendas();

		boolean online = bean.isOnline();
		boolean moderator = bean.isChair();

		short editorAddress = (ags != null && ags.length == 1)
			? ags[0].getEditor()
			: (short)-32767;
		boolean editor = (editorAddress != -32767)
			&& bean.isMe(editorAddress);
		boolean active = ags != null && ags.length == 1 && library.isActiveAgenda(ags[0]);

		// Each case sets every button and separator explicitly, so the result never depends on the
		// previous view.
		switch (view) {
			case VIEW_LIBRARY:
				// The library view offers only browsing and managing tools. New appears only
				// offline and the activate toggle only online.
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
				viewerButton.setVisible(false);
				// In the editor view, online moderators get the controller-view switch and the
				// session controls. The editing tools appear offline or to the agenda's editor.
				toolBarButton.setVisible(online && moderator);
				manageToolsSeparator.setVisible(online && moderator);
				newAgendaButton.setVisible(!online);
				openAgendaButton.setVisible(!online);
				saveAgendaButton.setVisible(true);
				printAgendaButton.setVisible(true);
				deleteAgendaButton.setVisible(false);
				renameAgendaButton.setVisible(false);
				// Close follows the chair flag alone, so a chair sees it even offline.
				closeAgendaButton.setVisible(moderator);
				actionToolsSeparator.setVisible(online && moderator);
				viewAgendaButton.setVisible(false);
				activeAgendaButton.setVisible(online && moderator);
				editAgendaButton.setVisible(online && moderator);
				previousItemButton.setVisible(online && moderator);
				nextItemButton.setVisible(online && moderator);
				// The edit and move groups share one condition, so their separators appear and
				// disappear with them. For example, an online non-chair who edits the single
				// agenda sees the session controls hidden and the editing tools shown.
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
				// The controller view shows the switch back to the editor, the creation tools when
				// offline and the session controls for online chairs. It shows no editing tools.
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
		// Visibility changes alter the tool bar's size, so layout must be recomputed. revalidate
		// queues that, and repaint redraws the area of buttons just hidden.
		repaint();
		revalidate();
	}

	private void updateButtonsSelected()
	{
		// Repeats the single-agenda derivations of the other update methods, so each of them can
		// run on its own.
		Agenda[] ags = bean.getTargetedAgendas();

		short editorAddress = (ags != null && ags.length == 1)
			? ags[0].getEditor()
			: (short)-32767;
		boolean editor = (editorAddress != -32767)
			&& bean.isMe(editorAddress);
		boolean active = ags != null && ags.length == 1 && library.isActiveAgenda(ags[0]);


		// Both toggle buttons show their state by looking selected. The edit button also swaps its
		// tool tip between the release and request texts.
		activeAgendaButton.setSelected(active);

		editAgendaButton.setSelected(editor);
		String tip = editor
			? i18n.getString("AgendaToolBar.releaseControlAgendaTip")
			: i18n.getString("AgendaToolBar.requestControlAgendaTip");
		editAgendaButton.setToolTipText(tip);
	}

	//---------------------------------------------------
	// event handling

	/**
	 * Handles events from the <code>AgendaBean</code> to enable/disable
	 * buttons as necessary.
	 */
	public void propertyChange(PropertyChangeEvent e)
	{
		// Each property refreshes only the aspects that read it. Targeted items are read only by
		// updateButtonsEnabled, and the chair flag only by updateButtonsVisible.
		String prop = e.getPropertyName();

		if (prop.equals("targetedAgendas")) {
			// The tool bar listens only to the agendas currently targeted, so editor and transfer
			// events from other agendas do not reach it. Old targets are detached before new ones
			// are attached, so an agenda in both arrays is removed and then re-added, ending up
			// registered.
			Agenda[] ags = (Agenda[])e.getOldValue();
			if (ags != null) {
				for (int i = 0; i < ags.length; i++)
					ags[i].removeAgendaListener(this);
			}
			// The refreshes read bean.getTargetedAgendas rather than the event's values, so they
			// already see the new targets at this point.
			updateButtonsVisible();
			updateButtonsEnabled();
			updateButtonsSelected();
			ags = (Agenda[])e.getNewValue();
			if (ags != null) {
				for (int i = 0; i < ags.length; i++)
					ags[i].addAgendaListener(this);
			}
		} else if (prop.equals("targetedItems")) {
			updateButtonsEnabled();
		} else if (prop.equals("moderator")) {
			updateButtonsVisible();
		}
	}

	/**
	 * Implemented to update state as necessary.
	 */
	public void editorChanged(AgendaEvent e)
	{
		// A change of editor affects all three aspects: visibility of the editing tools, the add
		// and step buttons, and the edit button's selected state and tool tip.
		updateButtonsVisible();
		updateButtonsEnabled();
		updateButtonsSelected();
	}

	/**
	 * Implemented to update state as necessary.
	 */
	public void transferAdded(AgendaEvent e)
	{
		// Transfers change only the uploading flag, and only updateButtonsEnabled reads it.
		updateButtonsEnabled();
	}

	/**
	 * Implemented to update state as necessary.
	 */
	public void transferRemoved(AgendaEvent e)
	{
		updateButtonsEnabled();
	}

	/** Implemented to satisfy <code>AgendaListener</code> interface */
	public void agendaPropertyChanged(AgendaEvent e)
	{
	}

	/** Implemented to satisfy <code>AgendaListener</code> interface */
	public void itemAdded(AgendaEvent e)
	{
	}

	/** Implemented to satisfy <code>AgendaListener</code> interface */
	public void itemRemoved(AgendaEvent e)
	{
	}

	/** Implemented to satisfy <code>AgendaListener</code> interface */
	public void itemPropertyChanged(AgendaEvent e)
	{
	}

	/** Implemented to satisfy <code>AgendaListener</code> interface */
	public void timerStarted(AgendaEvent e)
	{
	}

	/** Implemented to satisfy <code>AgendaListener</code> interface */
	public void timerStopped(AgendaEvent e)
	{
	}

	/**
	 * Implemented to update state as necessary.
	 */
	public void agendaActivated(AgendaLibraryEvent e)
	{
		// Activation feeds the step buttons' enabling and the activate button's selected state.
		// Visibility does not depend on it.
		updateButtonsEnabled();
		updateButtonsSelected();
	}

	/**
	 * Implemented to update state as necessary.
	 */
	public void agendaDeactivated(AgendaLibraryEvent e)
	{
		updateButtonsEnabled();
		updateButtonsSelected();
	}

	/** Implemented to satisfy <code>AgendaLibraryListener</code> interface */
	public void agendaAdded(AgendaLibraryEvent e)
	{
	}

	/** Implemented to satisfy <code>AgendaLibraryListener</code> interface */
	public void agendaRemoved(AgendaLibraryEvent e)
	{
	}

	/** Implemented to satisfy <code>AgendaLibraryListener</code> interface */
	public void agendaAutoloaded(AgendaLibraryEvent e)
	{
	}

	/**
	 * Implemented to update state as necessary.
	 */
	public void onAddClient(ClientEvent e)
	{
		// Only events about this client itself trigger a refresh. Both refreshed methods read
		// bean.isOnline.
		if (e.isMe()) {
			updateButtonsVisible();
			updateButtonsEnabled();
		}
	}

	/**
	 * Implemented to update state as necessary.
	 */
	public void onRemoveClient(ClientEvent e)
	{
		if (e.isMe()) {
			updateButtonsVisible();
			updateButtonsEnabled();
		}
	}

  //-----------------------------------------------------
  // ToolBarMenuButton class

  private static class ToolBarMenuButton extends CMenuButton
  {
	  public ToolBarMenuButton(Icon icon)
	  {
		  // Shows the icon with any text centred beneath it, and installs RollOverBehavior on the
		  // button.
		  super(icon);
		  setHorizontalTextPosition(CENTER);
		  setVerticalTextPosition(BOTTOM);
		  RollOverBehavior.install(this);
	  }
  }//class ToolBarMenuButton

  //-----------------------------------------------------
  // AddActionMenuItem class

  private static class AddActionMenuItem extends JMenuItem implements ActionListener
  {
	  /**
	   * Creates a new AddActionMenuItem instance.
	   * @param toolBar the tool bar whose bean adds the action
	   * @param action the action for which this menu item functions
	   */
	  public AddActionMenuItem(ToolBar toolBar, ActionInfo action)
	  {
		  // The menu label is the action's display name, and the item acts as its own listener.
		  super(action.getDisplayName());
		  this.toolBar = toolBar;
		  this.action = action;
		  addActionListener(this);
	  }

	  public void actionPerformed(ActionEvent e)
	  {
		// A static nested class can still read the enclosing class's private bean field through
		// the stored ToolBar reference.
		toolBar.bean.doAddAction(action.getCommandInterface());
	  }

	  private ActionInfo action;
	  private final ToolBar toolBar;
  }//class AddActionMenuItem

}//class ToolBar
