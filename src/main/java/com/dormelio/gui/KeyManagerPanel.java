package com.dormelio.gui;

import com.dormelio.gui.swing.CList;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A base class for panels that use a list and add/delete/edit controls.
 */
public abstract class KeyManagerPanel extends JPanel
{
   /**
    * Must stay above the button fields. Their initializers call i18n, and fields initialize in
    * textual order, so moving it down would leave it null there.
    */
   protected I18n i18n = I18n.create(this);
   protected JList list = new CList();
   protected JButton addBtn = new JButton(i18n.getString("KeyManagerPanel.addBtn"));
   protected JButton delBtn = new JButton(i18n.getString("KeyManagerPanel.delBtn"));
   protected JButton editBtn = new JButton(i18n.getString("KeyManagerPanel.editBtn"));
   
   
   /**
    * Creates a KeyManagerPanel with no initial list entries
    */
   public KeyManagerPanel()
   {
      super(new BorderLayout(0, 6));
      initComponents();
   }
   
   
   /**
    * Creates a KeyManagerPanel with the given set of list initial entries
    */
   public KeyManagerPanel(Vector data)
   {
      // Components are built first, so the list exists before data is set.
      this();
      setListData(data);
   }
   
   
   /**
    * Creates a KeyManagerPanel with the given set of list initial entries
    */
   public KeyManagerPanel(Collection data)
   {
      this();
      setListData(data);
   }
   
   
   /**
    * Creates a KeyManagerPanel with the given set of list initial entries
    */
   public KeyManagerPanel(Object[] data)
   {
      this();
      setListData(data);
   }
   
   
   /**
    * @return The JList that is the primary component of the panel
    */
   public Component getPrimaryComponent()
   {
      return (list);
   }
   
   
   /**
    * @return The currently selected Object, or null if none is selected
    */
   public Object getSelectedValue()
   {
      return (list.getSelectedValue());
   }
   
   
   /**
    * @return The index of the currently selected entry
    */
   public int getSelectedIndex()
   {
      return (list.getSelectedIndex());
   }
   
   
   /**
    * @param index The index of the entry to select
    */
   public void setSelectedIndex(int index)
   {
      list.setSelectedIndex(index);
   }
   
   
   /**
    * @param value The value of the entry to select
    */
   public void setSelectedValue(Object value)
   {
      list.setSelectedValue(value, true);
   }
   
   
   /**
    * @param r The renderer to use when drawing entries
    */
   public void setCellRenderer(ListCellRenderer r)
   {
      list.setCellRenderer(r);
   }
   
   
   /**
    * @param data The Vector of entries to set in the list
    */
   public void setListData(Vector data)
   {
      list.setListData(data);
   }
   
   
   /**
    * @param data The Array of entries to set in the list
    */
   public void setListData(Object[] data)
   {
      list.setListData(data);
   }
   
   
   /**
    * @param data The Collection of entries to set in the list
    */
   public void setListData(Collection data)
   {
      // The list shows an array snapshot, so later changes to the collection are not shown.
      list.setListData(data.toArray());
   }
   
   
   /**
    * Prompts the user for a new entry to add to the list.
    *
    * @return True if the user provided a new item
    */
   protected abstract boolean addNewEntry();
   
   
   /**
    * Removes the specified entry from the list.
    *
    * @param index The index of the entry to remove
    * @param selected The value of the entry being deleted
    */
   protected abstract void removeEntry(int index, Object selected);


   /**
    * Called when an entry is to be edited. The provided value
    * is the object that was at the selected index.
    *
    * @param selected The selected item
    */
   protected abstract void editEntry(Object selected);
   
   
   /**
    * Creates all the components and formats the GUI
    */
   private void initComponents()
   {
      // Sets the preferred viewport height of the scroll pane in rows.
      list.setVisibleRowCount(14);      
      list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
   
      // Delete and edit are enabled only while a row is selected. An index of -1 means nothing is
      // selected.
      list.addListSelectionListener(
         new ListSelectionListener()
         {
            public void valueChanged(ListSelectionEvent e)
            {
               boolean sel = (list.getSelectedIndex() != -1);
               
               delBtn.setEnabled(sel);
               editBtn.setEnabled(sel);
            }
         }
      );
      
      // Shared by the edit button, double-click and the space key. It does nothing when no row is
      // selected.
      final ActionListener editAction = new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               int selected = list.getSelectedIndex();
               
               if (selected != -1)
                  editEntry(list.getModel().getElementAt(selected));
            }
         };
      
      list.addMouseListener(
         new MouseAdapter()
         {
            // Any click count above 1 edits, so a triple click sends a second edit.
            public void mouseClicked(MouseEvent e)
            {
               // a double click edits the entry
               if (e.getClickCount() > 1)
                  editAction.actionPerformed(
                     new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, null));
            }
         }
      );
      // The space key edits only while the list itself has focus.
      list.registerKeyboardAction(
         editAction,
         KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0),
         WHEN_FOCUSED
      );
      
      editBtn.setToolTipText(i18n.getString("KeyManagerPanel.editBtnTip"));
      editBtn.addActionListener(editAction);
      
      addBtn.setToolTipText(i18n.getString("KeyManagerPanel.addBtnTip"));
      addBtn.addActionListener(
         new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // Selects and scrolls to the last row, which assumes addNewEntry appends new items
               // to the end of the model.
               if (addNewEntry()) {
                  int last = list.getModel().getSize() - 1;
                  
                  list.setSelectedIndex(last);
                  list.ensureIndexIsVisible(last);
               }
            }
         }
      );
      
      delBtn.setToolTipText(i18n.getString("KeyManagerPanel.delBtnTip"));
      delBtn.addActionListener(
         new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               int selected = list.getSelectedIndex();
               
               // The panel never touches the model itself. removeEntry must remove the row, given
               // both its index and value.
               if (selected != -1)
                  removeEntry(selected, list.getModel().getElementAt(selected));
            }
         }
      );
      
      // No horizontal scrollbar, so wide entries are clipped rather than scrolled.
      JScrollPane scroller = new JScrollPane(list, 
         JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
         JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
      );


      // Under the Aqua look and feel, the scroller's background is cleared and a 2-pixel empty
      // border is added outside its existing border.
      if (UIManager.getLookAndFeel().getID().equals("Aqua")) {
         scroller.setBackground(null);
         scroller.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(2, 2, 2, 2),
            scroller.getBorder()
         ));
      }

      // Starts disabled because the selection listener fires only on change, and nothing is
      // selected yet.
      delBtn.setEnabled(false);
      editBtn.setEnabled(false);
      
      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

      buttonPanel.add(addBtn);
      buttonPanel.add(Box.createHorizontalStrut(6));
      buttonPanel.add(editBtn);
      buttonPanel.add(Box.createHorizontalStrut(6));
      buttonPanel.add(delBtn);

      add(scroller, BorderLayout.CENTER);
      add(buttonPanel, BorderLayout.SOUTH);
   }
}
