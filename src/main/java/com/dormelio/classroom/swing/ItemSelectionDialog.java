package com.dormelio.classroom.swing;

import com.dormelio.gui.component.EasyDialog;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * An item selection dialog, which presents the user with a list of items from which to choose one.
 */
public class ItemSelectionDialog extends EasyDialog {

    private DefaultListModel model;
    private JList list;

    /**
     * Creates a new dialog with an action button and a cancel button.
     *
     * @param parent the parent component for this dialog
     * @param title the title for this dialog
     * @param buttonText the text for the action button
     */
    public ItemSelectionDialog(Component parent, String title, String buttonText) {
        super(parent, title);
        JPanel c = new JPanel(new BorderLayout());
        setContent(c);
        model = new DefaultListModel();
        // Selects the first item whenever items are added while nothing is selected, so
        // getSelectedItem is non-null once the list has any item. The list field is assigned
        // below, before any item can be added.
        model.addListDataListener(new ListDataListener(){
                public void intervalAdded(ListDataEvent e) {
                    if (list.getSelectedIndex() == -1) {
                        list.setSelectedIndex(0);
                    }
                }

                public void intervalRemoved(ListDataEvent e) {
                }

                public void contentsChanged(ListDataEvent e) {
                }
            });
        list = new JList(model);
        // The viewport is sized for four rows.
        list.setVisibleRowCount(4);
        // Scrollbars appear only when items do not fit the viewport.
        JScrollPane sp = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Replaces the panel set as content above, so the scroll pane is what the dialog shows.
        setContent(sp);

        addActionButton(makeButton(buttonText), true);
        addCancelButton(makeButton(0));
    }

    /**
     * Sets the renderer for displaying the items.
     * 
     * @param itemRenderer the list cell renderer to use
     */
    public void setItemRenderer(ListCellRenderer itemRenderer) {
        list.setCellRenderer(itemRenderer);
    }

    /**
     * Adds an item.
     * 
     * @param item the item to add
     */
    public void addItem(Object item) {
        model.addElement(item);
    }

    /**
     * Returns the currently selected item.
     */
    public Object getSelectedItem() {
        // Returns null only while the list is empty.
        return list.getSelectedValue();
    }

}
