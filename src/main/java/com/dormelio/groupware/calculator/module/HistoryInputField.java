package com.dormelio.groupware.calculator.module;

import javax.swing.JComboBox;

/**
 * An editable input field that keeps the entries made in it, the newest first, in its drop-down
 * list. Pressing Enter or picking an entry from the list fires an action event; entries added to
 * the history by the program fire none.
 */
@SuppressWarnings("serial")
public class HistoryInputField extends JComboBox
{
    /**
     * Set while the program adds an entry, so that no action event goes out.
     */
    private boolean adding = false;

    /**
     * Creates an empty field.
     */
    public HistoryInputField()
    {
        setEditable(true);
    }

    /**
     * Puts an entry at the head of the history, once, and shows it in the field. An empty entry
     * clears the field and is not kept.
     *
     * @param entry the entry
     */
    @SuppressWarnings("unchecked")
    public void addInputHistory(String entry)
    {
        adding = true;
        try
        {
            if (entry != null && entry.length() > 0)
            {
                removeItem(entry);
                insertItemAt(entry, 0);
            }
            setSelectedItem(entry == null ? "" : entry);
        }
        finally
        {
            adding = false;
        }
    }

    @Override
    protected void fireActionEvent()
    {
        if (!adding)
        {
            super.fireActionEvent();
        }
    }
}
