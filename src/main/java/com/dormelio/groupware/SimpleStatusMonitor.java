package com.dormelio.groupware;

import com.dormelio.util.Debug;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;

public class SimpleStatusMonitor extends JLabel implements PropertyChangeListener
{
    String labelText = null;

    /**
     * The label text starts empty; it appears only after the first setValue or property change.
     */
    public SimpleStatusMonitor(String label)
    {
        labelText = label;
    }

    public Component getComponent()
    {
        return this;
    }

    /**
     * Update display with current value - keep it simple.
     *
     * @param value the object to convert to a displayable representation on the
     *              label.  It is appended to the label text using its string
     *              form; <I>null</I> is shown as "null".
     */
    public void setValue(Object value)
    {
        // The text is built now, so a later change to the value cannot alter it; only setText runs
        // inside the deferred Runnable.
        final String newLabel = labelText + " " + value;

        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                setText(newLabel);
            }
        });
    }

    /**
     * Sets the value of the monitor to the new value of the changed property.
     *
     * @param event the property change event
     */
    public void propertyChange(PropertyChangeEvent event)
    {
        setValue(event.getNewValue());
    }
}

// SimpleStatusMonitor
