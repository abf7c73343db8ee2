/*
 * Draws grey placeholder text over a text field while it has no focus and no text, on top of a
 * DelegateTextUI base built with the key TextFieldUI. The constructor creates the listeners,
 * installUI attaches them to the field and uninstallUI detaches them. A focus listener tracks
 * focus, and a property listener repaints when the placeholder changes. update paints the normal
 * field first and the placeholder after it.
 */
package com.dormelio.classroom.swing.components.skin.shade;

import com.dormelio.classroom.swing.components.STextField;
import com.dormelio.classroom.swing.components.skin.delegate.DelegateTextUI;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * The Shade UI for Swing <code>STextField</code> components; draws the
 * placeholder text while the field is unfocused and empty.
 */
public class ShadeTextFieldUI extends DelegateTextUI
{
    private STextField tf;

    private PropertyChangeListener propertyListener;
    private FocusListener focusListener;

    /**
     * Only the focus listener sets and clears this flag. It starts false, so an empty field that
     * has never been focused shows the placeholder on its first paint.
     */
    private boolean focused = false;
    /**
     * The placeholder shows only while both flags are false. filled is refreshed when focus is
     * lost and before each paint.
     */
    private boolean filled = false;

    public static ComponentUI createUI(JComponent c)
    {
        return new ShadeTextFieldUI();
    }

    public ShadeTextFieldUI()
    {
        super("TextFieldUI");

        propertyListener = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                String prop = e.getPropertyName();

                if (prop.equals("placeholderText"))
                {
                    tf.repaint();
                }
            }
        };

        focusListener = new FocusListener()
        {
            public void focusGained(FocusEvent e)
            {
                focused = true;
                tf.repaint();
            }

            public void focusLost(FocusEvent e)
            {
                focused = false;
                filled = tf.getText().length() != 0;
                tf.repaint();
            }
        };
    }

    public void installUI(JComponent c)
    {
        super.installUI(c);

        tf = (STextField) c;

        tf.addPropertyChangeListener("placeholderText", propertyListener);
        tf.addFocusListener(focusListener);
    }

    public void uninstallUI(JComponent c)
    {
        super.uninstallUI(c);

        tf.removePropertyChangeListener("placeholderText", propertyListener);
        tf.removeFocusListener(focusListener);
    }

    public void update(Graphics g, JComponent c)
    {
        // The placeholder must come after the field's own painting, or the field's background
        // would cover it.
        super.update(g, c);

        filled = tf.getText().length() != 0;
        if (!focused && !filled)
        {
            g.setFont(tf.getFont());
            g.setColor(Color.GRAY);

            Insets ins = tf.getInsets();
            FontMetrics fm = g.getFontMetrics();

            // The baseline centres the text vertically: for height 24, ascent 12 and descent 4,
            // (24 - 12 - 4) / 2 + 12 = 16.
            g.drawString(tf.getPlaceholderText(), ins.left, (tf.getHeight() - fm
                    .getAscent() - fm.getDescent()) / 2 + fm.getAscent());
        }
    }
}
