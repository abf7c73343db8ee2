/*
 * Builds the participant list's sort popup and keeps the participant table model in step with its
 * check boxes. Guice supplies the I18n, the model and the two keep-on-top boxes, while setClients
 * separately supplies the list used for the moderator label. Each createSortPopup call rereads the
 * model's columns and builds sort items, the shared keep-on-top pair and filter items. Keep-on-top
 * changes reach the model through updateKeepOnTop, or through updateKeepOnTopExclusive when the
 * string resources mark the options exclusive.
 */
package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.groupware.ParticipantInfoKeepOnTopFilter;
import com.dormelio.groupware.ParticipantKeepOnTopColumn;
import com.dormelio.groupware.SortableInfoColumn;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;
import com.dormelio.util.StringComparator;
import com.dormelio.util.SwingRunnerSupport;
import com.google.inject.Inject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;

/**
 * The {@code SortPopupClerk} is responsible for managing the sort column
 * popup menu.  The popup menu allows the user to select which column is used
 * to sort the user list, which users are kept on top, and which keep-on-top
 * filters are active.
 */
public class SortPopupClerk
{
	private CCheckBoxMenuItem keepMeOnTop = null;
	private CCheckBoxMenuItem keepChairsOnTop = null;
	private ParticipantTableModel tModel;
	private ClientList clients;
	private I18n i18n;

	@Inject
    SortPopupClerk(I18n i18n)
	{
		this.i18n = i18n;
	}

	@Inject
	public void initTableModel(ParticipantTableModel tModel)
	{
		this.tModel = tModel;
		// Matches the boxes' initial states: chairs selected, me cleared. The second argument is
		// false here and in updateKeepOnTopExclusive, which then sorts itself; updateKeepOnTop
		// passes true.
		tModel.setKeepChairsOnTop(true, false);
		tModel.setKeepMeOnTop(false, false);
	}

	public void setClients(ClientList clients)
	{
		this.clients = clients;
	}


	ItemListener keepOnTopListener = new ItemListener()
	{
		public void itemStateChanged(ItemEvent e)
		{
			updateKeepOnTop(e.getSource());
		}
	};

	/**
	 * Swing fires an ActionListener on user activation but not on setSelected, so the clearing
	 * done in updateKeepOnTopExclusive does not call back into it.
	 */
	ActionListener keepOnTopExclusiveActionListener =new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			updateKeepOnTopExclusive(e.getSource());
		}
	};

	public void updateKeepOnTop(Object source)
	{
		if (source == keepMeOnTop)
			tModel.setKeepMeOnTop(keepMeOnTop.isSelected(), true);
		else if (source == keepChairsOnTop)
			tModel.setKeepChairsOnTop(keepChairsOnTop.isSelected(), true);
	}

	public void updateKeepOnTopExclusive(Object eventSrc)
	{
		// Checking one box clears the other, but clearing a box may leave both off. Example:
		// chairs on, user checks me, so chairs is cleared, the model gets me true and chairs
		// false, and sort() runs once.
		if (eventSrc == keepMeOnTop && keepMeOnTop.isSelected())
			keepChairsOnTop.setSelected(false);
		else if (eventSrc == keepChairsOnTop && keepChairsOnTop.isSelected())
			keepMeOnTop.setSelected(false);
		tModel.setKeepMeOnTop(keepMeOnTop.isSelected(), false);
		tModel.setKeepChairsOnTop(keepChairsOnTop.isSelected(), false);
		tModel.sort();
	}

	/**
	 * Schedule an update of the moderator plural label on the Swing
	 * thread.
	 */
	public void requestUpdateModeratorPlural()
	{
		SwingRunnerSupport.invokeLater(new Runnable()
		{
			public void run()
			{
				updateModeratorPlural();
			}
		});
	}


	/**
	 * Update the check box label for the moderator plural
	 */
	public void updateModeratorPlural()
	{
		// keepChairsOnTop is null until initKeepChairsOnTop runs, so an early call does nothing.
		CCheckBoxMenuItem item = keepChairsOnTop;
		if (null == item)
			return;
		// Repeats the text built in initKeepChairsOnTop, using whatever clients list is stored at
		// the time of this call.
		String chairDesc =
			LabelProps.get(clients, "Label.Moderators");
		item.setText(i18n.getString(StringsProperties.PARTICIPANTINFOBEAN_KEEPONTOP,
			new Object[] { chairDesc }));
	}

	public JPopupMenu createSortPopup()
	{
		JPopupMenu sortPopup = new CPopupMenu();

		addSortableColumns(sortPopup);

		sortPopup.addSeparator();

		// A Swing component has only one parent, so adding these shared boxes moves them out of
		// any popup built earlier.
		sortPopup.add(keepMeOnTop);
		sortPopup.add(keepChairsOnTop);

		addFilterableColumnsTo(sortPopup);

		return sortPopup;
	}

	private void addFilterableColumnsTo(JPopupMenu sortPopup)
	{
  		ArrayList filterableColumns = getFilterableColumns();
		// The separator is added once, and only when a non-null filter yields an item.
		boolean hasSeparatorBeenAdded =false;

		for (Iterator dynamicFilterColumns = filterableColumns
			.iterator(); dynamicFilterColumns.hasNext();) {

			ParticipantKeepOnTopColumn filterColumn =
				(ParticipantKeepOnTopColumn) dynamicFilterColumns.next();
			ParticipantInfoKeepOnTopFilter[] filters =
				filterColumn.getFilters();

			if (filters != null) {

				for (int count = 0; count < filters.length; count++) {
					final ParticipantInfoKeepOnTopFilter filter =
						filters[count];
					if (filter != null) {

						final CCheckBoxMenuItem filterItem =
							new CCheckBoxMenuItem(filter.getName(),
								filterColumn.isFilterActive(filter));

						if (!hasSeparatorBeenAdded) {
							hasSeparatorBeenAdded = true;
							sortPopup.addSeparator();
						}

						sortPopup.add(filterItem);

						// Attached after the item is built with its initial state, so that initial
						// state does not fire it.
						filterItem.addItemListener(
							new FilterItemListener(filter, filterItem,
								filterColumn, clients, tModel));
					}
				}
			}
		}
	}

	private ArrayList getFilterableColumns()
	{
		ArrayList filterableColumns = new ArrayList();

		for (int c = 0; c < tModel.getColumnCount(); c++) {
			ParticipantInfoColumn infoCol = tModel.getColumn(c);
			if (infoCol instanceof ParticipantKeepOnTopColumn) {
				filterableColumns.add(infoCol);
			}
		}

		return filterableColumns;
	}

	private void addSortableColumns(JPopupMenu sortPopup)
	{
		ButtonGroup columnOrderGroup = new ButtonGroup();
		JCheckBoxMenuItem selection = null;
		// Holds the smallest positive sort order seen; Integer.MIN_VALUE marks that a default
		// column was chosen, which no later column can replace.
		int mostSignificantSortOrder = Integer.MAX_VALUE;
		TreeMap sortableColumns = new TreeMap(new StringComparator());
		HashMap menuSortableInfoColumnMap = new HashMap();

		for (int c = 0; c < tModel.getColumnCount(); c++)
		{
			ParticipantInfoColumn infoCol = tModel.getColumn(c);
			if (infoCol instanceof SortableInfoColumn) {
				SortableInfoColumn sortable = (SortableInfoColumn) infoCol;
				if (sortable.isEnabled()) {
					String sortByString = i18n
						.getString(StringsProperties.PARTICIPANTINFOBEAN_SORTBY,
							new Object[] { sortable.getDescription() });
					JCheckBoxMenuItem sortItem =
						new JCheckBoxMenuItem(sortByString);
					// The shared map is still being filled here, but it is read only on a click,
					// when it holds every item built in this loop.
					sortItem.addActionListener(
						new SortableColMenuActionListener(
							menuSortableInfoColumnMap, tModel));
					columnOrderGroup.add(sortItem);
					// A default column counts only if nothing is selected yet. Example: orders
					// A=3, B=1, then default C: A is picked, B replaces it and A's order becomes
					// -1, C is skipped, so B stays selected.
					if (sortable.isDefaultSortColumn() && selection == null) {
						mostSignificantSortOrder = Integer.MIN_VALUE;
						selection = sortItem;
					}
					if (sortable.getSortOrder() > 0 &&
						mostSignificantSortOrder > sortable.getSortOrder()) {

						if (selection != null) {
							SortableInfoColumn curColumn =
								(SortableInfoColumn) menuSortableInfoColumnMap.get
									(selection);
							curColumn.setSortOrder(-1);
						}

						mostSignificantSortOrder = sortable.getSortOrder();
						selection = sortItem;
					}

					// Items are ordered by label through StringComparator; labels that compare
					// equal keep only the later item in the menu, though both stay in the group
					// and the map.
					sortableColumns.put(sortByString, sortItem);
					menuSortableInfoColumnMap.put(sortItem, sortable);
				}
			}
		}

		// setSelected fires no ActionListener, so marking the initial choice does not run
		// SortableColMenuActionListener.
		if (selection != null)
			selection.setSelected(true);
		Iterator it = sortableColumns.values().iterator();
		while (it.hasNext())
		{
			sortPopup.add((JCheckBoxMenuItem)it.next());
		}
	}

	@Inject
	public void initKeepChairsOnTop(CCheckBoxMenuItem checkBox)
	{
		keepChairsOnTop = checkBox;
		String chairDesc =
			LabelProps.get(clients, "Label.Moderators");
		keepChairsOnTop.setText(i18n.getString(StringsProperties.PARTICIPANTINFOBEAN_KEEPONTOP,
			new Object[] { chairDesc }));
		keepChairsOnTop.setSelected(true);

		if (isKeepOntopExclusive()) {
			keepChairsOnTop.addActionListener(keepOnTopExclusiveActionListener);
		} else {
			keepChairsOnTop.addItemListener(keepOnTopListener);
		}
	}

	/**
	 * Whether the keep-on-top options are mutually exclusive, as configured
	 * in the string resources.
	 */
	private boolean isKeepOntopExclusive()
	{
		// Only the text true, in any letter case, gives true; any other value, null included,
		// means not exclusive.
		return Boolean.parseBoolean(i18n.getString(StringsProperties.PARTICIPANTINFOBEAN_KEEPONTOPEXCLUSIVE));
	}

	@Inject
	public void initKeepMeOnTop(CCheckBoxMenuItem checkBox)
	{
		String meString = i18n.getString(StringsProperties.PARTICIPANTINFOBEAN_ME);

		keepMeOnTop = checkBox;
		keepMeOnTop.setText(i18n.getString(StringsProperties.PARTICIPANTINFOBEAN_KEEPONTOP,
			new Object[] { meString }));
		keepMeOnTop.setSelected(false);

		if (isKeepOntopExclusive()) {
			keepMeOnTop.addActionListener(keepOnTopExclusiveActionListener);
		} else {
			keepMeOnTop.addItemListener(keepOnTopListener);
		}
	}

}
