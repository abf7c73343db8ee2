package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.ParticipantInfoKeepOnTopFilter;
import com.dormelio.groupware.ParticipantKeepOnTopColumn;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.jinx.ClientList;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * This ItemListener adds/removes the filter from the column's filter list.
 * When removing the filter, the column's keep-on-top property change listener
 * is removed as well.
 *
 */
public class FilterItemListener implements ItemListener
{
   private ParticipantInfoKeepOnTopFilter filter;
   private CCheckBoxMenuItem filterItem;
   private ParticipantKeepOnTopColumn filterColumn;
   private ParticipantTableModel tModel;
   private ClientList clients;

   public FilterItemListener(ParticipantInfoKeepOnTopFilter filter,
                             CCheckBoxMenuItem filterItem,
                             ParticipantKeepOnTopColumn filterColumn,
                             ClientList clients,
                             ParticipantTableModel tModel)
   {
      this.filter = filter;
      this.filterItem = filterItem;
      this.filterColumn = filterColumn;
      this.tModel = tModel;
      this.clients = clients;
   }

   public void itemStateChanged(ItemEvent e)
   {
      this.filterColumn.setFilterActive(filter, filterItem.isSelected());

      //Make sure we are only listening to property changes if a filter
      //is active
      filterColumn.removeKeepOnTopPropertyChangeListener(clients, tModel);

      if (filterItem.isSelected())
      {
         filterColumn.addKeepOnTopPropertyChangeListener(clients, tModel);
      }

      // Re-sort so row order reflects the new filter state.
      tModel.sort();
   }
}
