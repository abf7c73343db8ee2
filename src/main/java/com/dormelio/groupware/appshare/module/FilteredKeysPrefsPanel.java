package com.dormelio.groupware.appshare.module;

import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.swing.CTable;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * User interface component for configuring the keystrokes that should be
 * filtered from AppShare.
 */
class FilteredKeysPrefsPanel
      extends AbstractPreferencesPanel
{
   /** Master internationalization object */
   private I18n i18n;

   /** Table model for the list of filtered keys. */
   private FilteredKeyModel keyModel;

   /** Table for the list of filtered keys. */
   JTable keyTable;

   /** Scroller for the list of filtered keys. */
   private JScrollPane keyScroller;

   /** Add filtered key click button. */
   private JButton addBtn;

   /** Edit filtered key click button. */
   JButton changeBtn;

   /** Remove filtered key click button. */
   private JButton removeBtn;

   /** Key filtering enable check box. */
   private JCheckBox enableFilteringBox;

   /** List of filtered keys. */
   private ArrayList filteredKeys = new ArrayList();

   /**
    * Create a new panel.
    *
    * @param   owner   panel owner
    * @param   i18n    messages specific to this panel
    */
   @Inject
   public FilteredKeysPrefsPanel(PreferencesPanelOwner owner, I18n i18n)
   {
      super(owner, i18n.getString("FilteredKeys.title"));
      this.i18n = i18n;
   }

   /**
    * Implementation of AbstractPreferencesPanel method to construct the
    * GUI.
    */
   protected void createContent()
   {
      setLayout(new BorderLayout());

      JPanel p = new JPanel(new BorderLayout(0, 6));
      add(p, BorderLayout.NORTH);

      // Construct the keystroke table.
      TableColumnModel columnModel = new DefaultTableColumnModel();
      TableColumn column = new TableColumn(0);
      column.setResizable(true);
      column.setHeaderValue(i18n.getString("FilteredKeys.keystrokeColumn"));
      columnModel.addColumn(column);

      keyModel = new FilteredKeyModel(this);
      keyTable = new CTable(keyModel, columnModel);
      keyTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      keyTable.setShowGrid(false);
      keyTable.setIntercellSpacing(new Dimension(0, 1));
      // A null set makes the table inherit its parent's traversal keys, so Tab and Shift-Tab move
      // focus out of the table rather than using the table's own keys.
      keyTable.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
      keyTable.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);

      // Keystroke table scroller.
      keyScroller = new JScrollPane(
            keyTable,
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      keyScroller.setPreferredSize(new Dimension(300, 200));
      // Matching the viewport to the table keeps the area below the last row the same color as the
      // rows.
      keyScroller.getViewport().setBackground(keyTable.getBackground());

      // Listen to mouse-clicks on the viewport background so that we can
      // deselect when the user clicks on an empty part of the viewport.
      keyScroller.getViewport().addMouseListener(
            new MouseAdapter()
            {
               public void mousePressed(MouseEvent e)
               {
                  // Pressing focuses the table and releasing clears its selection. The cleared
                  // selection then disables change and remove through the selection listener.
                  keyTable.requestFocus();
               }

               public void mouseReleased(MouseEvent e)
               {
                  keyTable.clearSelection();
               }
            }
      );
      // A double-click on a row acts like the change button.
      keyTable.addMouseListener(
            new MouseAdapter()
            {
               public void mouseReleased(MouseEvent ev)
               {
                  // Checking isEnabled keeps a double-click with no selected row from opening the
                  // dialog.
                  if ((ev.getClickCount() == 2) && changeBtn.isEnabled()) {
                     changeBtn.doClick();
                  }
               }
            }
      );

      // Listen for changes to the selection in the key table so that we can
      // conditionally enable or disable the modify and delete buttons.
      keyTable.getSelectionModel().addListSelectionListener(
            new ListSelectionListener()
            {
               public void valueChanged(ListSelectionEvent e)
               {
                  enableButtons();
               }
            }
      );

      // Construct button panel.
      addBtn = new JButton(i18n.getString("FilteredKeys.addBtn"));
      addBtn.setToolTipText(i18n.getString("FilteredKeys.addBtnTip"));
      addBtn.addActionListener(
            new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  doAddButton();
               }
            }
      );

      changeBtn = new JButton(i18n.getString("FilteredKeys.changeBtn"));
      changeBtn.setToolTipText(i18n.getString("FilteredKeys.changeBtnTip"));
      changeBtn.addActionListener(
            new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  doModifyButton();
               }
            }
      );

      removeBtn = new JButton(i18n.getString("FilteredKeys.removeBtn"));
      removeBtn.setToolTipText(i18n.getString("FilteredKeys.removeBtnTip"));
      removeBtn.addActionListener(
            new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  doRemoveButton();
               }
            }
      );

      JPanel bottomPanel = new JPanel(new BorderLayout(0, 6));
      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
      bottomPanel.add(buttonPanel, BorderLayout.CENTER);
      buttonPanel.add(addBtn);
      buttonPanel.add(Box.createHorizontalStrut(6));
      buttonPanel.add(changeBtn);
      buttonPanel.add(Box.createHorizontalStrut(6));
      buttonPanel.add(removeBtn);

      // Checkbox panel.
      JPanel checkboxPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      bottomPanel.add(checkboxPanel, BorderLayout.SOUTH);

      enableFilteringBox = new JCheckBox(i18n.getString("FilteredKeys.enabledBtn"));
      enableFilteringBox.setToolTipText(i18n.getString("FilteredKeys.enabledBtnTip"));
      enableFilteringBox.addActionListener(
            new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  doEnableFilteringBox();
               }
            }
      );
      checkboxPanel.add(enableFilteringBox);

      // Under look-and-feel 502, pad the scroller with an empty border.
      if (Platform.getLAF() == Platform.LAF_AQUA) {
         // A null background makes the scroller take its parent's background behind the added
         // padding.
         keyScroller.setBackground(null);
         keyScroller.setBorder(
               BorderFactory.createCompoundBorder(
                     BorderFactory.createEmptyBorder(2, 2, 2, 2),
                     keyScroller.getBorder()
               )
         );
      }

      MultilineLabel exposition = new MultilineLabel(i18n.getString("FilteredKeys.expositoryText"));
      p.add(exposition, BorderLayout.NORTH);
      p.add(keyScroller, BorderLayout.CENTER);
      p.add(bottomPanel, BorderLayout.SOUTH);

      // Nothing is selected yet, so change and remove start out disabled.
      enableButtons();
   }

   /**
    * Update the enabled/disabled condition of the buttons based on the
    * current selection.
    */
   private void enableButtons()
   {
      boolean en = keyTable.getSelectedRowCount() > 0;
      changeBtn.setEnabled(en);
      removeBtn.setEnabled(en);
   }

   /**
    * Allow the user to configure a new keystroke.
    */
   private void doAddButton()
   {
      FilteredKeyStroke newKey = new FilteredKeyStroke();
      // A cancelled dialog or a key left at code 0 adds nothing and leaves the panel unmodified.
      if (newKey.showConfigureDialog(keyTable) && newKey.isValid()) {
         filteredKeys.add(newKey);
         int row = filteredKeys.size() - 1;
         // The insert is announced before selecting, so the table already counts the new last row.
         // A selection failure is only logged, and the add still marks the panel modified.
         keyModel.fireTableRowsInserted(row, row);
         try {
            keyTable.setRowSelectionInterval(row, row);
         }
         catch (IndexOutOfBoundsException ex) {
            Debug.exception(this, "doAddButton", ex, false);
         }

         setModified(true);
      }
   }

   /**
    * Allow the user to change the selected keystroke.
    */
   private void doModifyButton()
   {
      int row = keyTable.getSelectedRow();
      // Guards against there being no selection, and against a row index the list no longer holds.
      if (row == -1 || row >= filteredKeys.size()) {
         return;
      }

      FilteredKeyStroke key = (FilteredKeyStroke)filteredKeys.get(row);
      // showConfigureDialog rewrites the listed key itself on OK, so no write-back into
      // filteredKeys is needed.
      if (key.showConfigureDialog(keyTable) && key.isValid()) {
         keyModel.fireTableRowsUpdated(row, row);
         setModified(true);
      }
   }

   /**
    * Remove the selected keystroke.
    */
   private void doRemoveButton()
   {
      int row = keyTable.getSelectedRow();
      if (row == -1 || row >= filteredKeys.size()) {
         return;
      }

      // The row is removed from the list before firing, because the model reads the list directly
      // when notified.
      filteredKeys.remove(row);
      keyModel.fireTableRowsDeleted(row, row);

      setModified(true);
   }

   /**
    * Notify the dialog when the enabled checkbox changes.
    */
   private void doEnableFilteringBox()
   {
      setModified(true);
   }

   /**
    * Implementation of AbstractPreferencesPanel method to populate the
    * GUI from a set of preferences.
    *
    * @param   preferences     the preferences
    */
   protected void populate(Preferences preferences)
   {
      String prefix = getOwnerPrefix();

      int oldKeyCount = filteredKeys.size();
      filteredKeys.clear();

      // Only a missing setting falls back to the defaults; a stored empty string yields an empty
      // list.
      String data = preferences.getSetting(prefix + ".keyfilter");
      if (data != null) {
         filteredKeys.addAll(FilteredKeyStroke.parseSet(data));
      }
      else {
         filteredKeys.addAll(FilteredKeyStroke.makeDefaultSet());
      }

      // Report deleted, updated and inserted rows relative to the old count.
      int keyCount = filteredKeys.size();
      // Example: 3 old rows and 1 new one fire deleted 1..2 and updated 0..0. 1 old row and 3 new
      // ones fire updated 0..0 and inserted 1..2.
      if (oldKeyCount > keyCount) {
         keyModel.fireTableRowsDeleted(keyCount, oldKeyCount - 1);
      }
      keyModel.fireTableRowsUpdated(0, Math.min(keyCount, oldKeyCount) - 1);
      if (oldKeyCount < keyCount) {
         keyModel.fireTableRowsInserted(oldKeyCount, keyCount - 1);
      }

      // Filtering counts as enabled when the setting is absent.
      boolean en = preferences.getBooleanSetting(
            prefix + ".keyfilterEnabled", true);
      enableFilteringBox.setSelected(en);
   }

   /**
    * Implementation of AbstractPreferencesPanel method to apply the
    * current settings to the preferences set.
    *
    * @param   preferences     the preferences
    */
   protected void apply(Preferences preferences)
   {
      String prefix = getOwnerPrefix();

      // An empty list is stored as an empty string, which populate reads back as no keys rather
      // than as the defaults.
      String data = FilteredKeyStroke.formatSet(filteredKeys);
      preferences.setSetting(prefix + ".keyfilter", data);

      boolean en = enableFilteringBox.isSelected();
      preferences.setSetting(prefix + ".keyfilterEnabled", en);
   }

   /**
    * Implementation of AbstractPreferencesPanel method to reset the various
    * settings to their default values.
    */
   protected void reset(Preferences preferences)
   {
      String prefix = getOwnerPrefix();

      // Writes the defaults only to the preferences; filteredKeys and the checkbox keep their
      // current contents.
      ArrayList keys = FilteredKeyStroke.makeDefaultSet();
      String data = FilteredKeyStroke.formatSet(keys);
      preferences.setSetting(prefix + ".keyfilter", data);
      preferences.setSetting(prefix + ".keyfilterEnabled", true);
   }

   /**
    * Table model for the keystroke list.
    */
   private static class FilteredKeyModel
         extends AbstractTableModel
   {
      /**
       * The model holds no rows of its own and reads panel.filteredKeys live, so every change to
       * the list must be followed by a matching fire call.
       */
      private final FilteredKeysPrefsPanel panel;

      /**
       * Create a model for the given preferences panel.
       *
       * @param   panel   preferences panel
       */
      private FilteredKeyModel(FilteredKeysPrefsPanel panel)
      {
         this.panel = panel;
      }

      /**
       * Implementation of TableModel method to return the number of
       * columns in the table.
       *
       * @return  number of columns
       */
      public int getColumnCount()
      {
         return 1;
      }

      /**
       * Implementation of TableModel method to return the number of
       * rows in the table.
       *
       * @return  number of rows
       */
      public int getRowCount()
      {
         return panel.filteredKeys.size();
      }

      /**
       * Implementation of TableModel method to return the content
       * of the table for the given row and column.
       *
       * @param   row         row index
       * @param   column      column index
       *
       * @return  value of cell
       */
      public Object getValueAt(int row, int column)
      {
         try {
            FilteredKeyStroke key = (FilteredKeyStroke)panel.filteredKeys.get(row);
            // Columns other than 0 fall through to a null cell.
            switch (column) {
               case 0:
                  return key.getKeystroke();
            }
         }
         catch (Throwable t) {
            // Any failure yields an empty cell.
         }
         return null;
      }
   }
}
