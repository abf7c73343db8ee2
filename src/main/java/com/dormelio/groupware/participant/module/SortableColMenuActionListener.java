/*
 * Handles a click on one sort-by item built by SortPopupClerk, looking up its column in the shared
 * item-to-column map and updating the sort orders.
 */
package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.SortableInfoColumn;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;

public class SortableColMenuActionListener implements ActionListener
{
	private Map menuSortableInfoColumnMap;
	private ParticipantTableModel tModel;

	public SortableColMenuActionListener(Map menuSortableInfoColumnMap,
		ParticipantTableModel tModel)
	{
		this.menuSortableInfoColumnMap = menuSortableInfoColumnMap;
		this.tModel = tModel;
	}

	public void actionPerformed(ActionEvent e)
	{
		final JCheckBoxMenuItem source = (JCheckBoxMenuItem)e.getSource();
		final SortableInfoColumn sourceColumn = (SortableInfoColumn)
			menuSortableInfoColumnMap.get(source);
		if (source.isSelected()) {
			// Selecting the column already at order 1 does nothing; otherwise it becomes 1, every
			// other mapped column gets -1, and updateSortColumns is called. Clearing an item sets
			// its order to -1 without telling the model.
			if (sourceColumn.getSortOrder() != 1) {
				sourceColumn.setSortOrder(1);

				for (Iterator iterator =
					menuSortableInfoColumnMap.keySet().iterator();
					iterator.hasNext();) {

					Object sortItem = iterator.next();
					if (sortItem != source) {
						SortableInfoColumn curSortColumn =
							(SortableInfoColumn)menuSortableInfoColumnMap
								.get(sortItem);
						curSortColumn.setSortOrder(-1);
					}
				}

				tModel.updateSortColumns();
			}
		} else {
			sourceColumn.setSortOrder(-1);
		}
	}
}
