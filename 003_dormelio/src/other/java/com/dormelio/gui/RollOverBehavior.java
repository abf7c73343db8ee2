/*
 * Gives an AbstractButton a toolbar-style rollover look, where its border and content area are
 * painted only while an enabled button is hovered or while it is selected. install records the
 * button's original border, fill and opacity in a fresh listener, registers that listener for
 * mouse and item events, and stores it in a client property. remove looks the listener up there,
 * unregisters it and restores the recorded values. Both static entry points lock on the class
 * object, so an install and a remove on one button cannot interleave.
 */
package com.dormelio.gui;

import com.dormelio.platform.Platform;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Method;

import javax.swing.AbstractButton;

public class RollOverBehavior implements MouseListener, ItemListener
{
    // constants
    private static final String INSTALLED_PROP =
            "com.dormelio.gui.RollOverBehavior.installed";
    private static final boolean IS_JAVA_14 = Platform.checkJavaVersion("1.4+");
    private static final boolean IS_MAC =
            Platform.getPlatform() == 2;

    // class instance data
    private static Method setFocusableMethod = null;

    static
    {
        try
        {
            // Looks up setFocusable(boolean) reflectively and caches the AbstractButton class; any
            // failure leaves the method null, which makes setFocusableReflected do nothing.
            Class cls = (RollOverBehavior.abstractButtonClass == null) ? abstractButtonClass =
                    classForName("javax.swing.AbstractButton")
                    : RollOverBehavior.abstractButtonClass;
            Class[] args =
            {
                boolean.class
            };

            setFocusableMethod = cls.getMethod("setFocusable", args);
        }
        catch (Exception ex)
        {
            setFocusableMethod = null;
        }
    }

    // instance data
    private boolean borderWasPainted = false;
    private boolean contentAreaWasFilled = false;
    private boolean buttonWasOpaque = false;

    // RollOverBehavior methods
    public static void install(AbstractButton button)
    {
        // The Class object serves as a shared lock; classForName turns a missing class into
        // NoClassDefFoundError.
        Class c = (rollOverBehaviorClass == null) ? rollOverBehaviorClass =
                classForName("com.dormelio.gui.RollOverBehavior")
                : rollOverBehaviorClass;

        synchronized (c)
        {
            // A second install is ignored, so the saved originals are never overwritten by values
            // this behavior has already changed, such as the opacity it set to false.
            if (button.getClientProperty(INSTALLED_PROP) != null)
                return;

            RollOverBehavior listener = new RollOverBehavior();

            listener.installOnButton(button);
            // The client property both marks the button as installed and keeps the listener that
            // remove needs in order to unregister it.
            button.putClientProperty(INSTALLED_PROP, listener);
        }
    }

    public static void remove(AbstractButton button)
    {
        Class c = (rollOverBehaviorClass == null) ? rollOverBehaviorClass =
                classForName("com.dormelio.gui.RollOverBehavior")
                : rollOverBehaviorClass;

        synchronized (c)
        {
            RollOverBehavior listener = null;

            try
            {
                // The cast fails if something else is stored under this key; catching Throwable
                // treats that case as not installed.
                listener = (RollOverBehavior) button.getClientProperty(INSTALLED_PROP);
            }
            catch (Throwable t)
            {
                listener = null;
            }

            if (listener == null)
            {
                return;
            }

            listener.removeFromButton(button);
            // Clearing the marker lets a later install run again.
            button.putClientProperty(INSTALLED_PROP, null);
        }
    }

    // internal methods
    private void RollOverBehavior()
    {
    }

    private void installOnButton(AbstractButton button)
    {
        // The originals must be read before setOpaque and applyBorder below change them.
        borderWasPainted = button.isBorderPainted();
        contentAreaWasFilled = button.isContentAreaFilled();
        buttonWasOpaque = button.isOpaque();

        button.setOpaque(false);
        setFocusableReflected(button, false);

        button.addMouseListener(this);
        button.addItemListener(this);

        if (IS_MAC && IS_JAVA_14)
        {
            button.putClientProperty("JButton.buttonType", "toolbar");
        }

        // Starts in the not-hovered state, so the border shows only if the button is already
        // selected.
        applyBorder(button, false);
    }

    private void removeFromButton(AbstractButton button)
    {
        button.removeMouseListener(this);
        button.removeItemListener(this);

        // Focusability is set back to true whatever it was before install, because it is not
        // recorded.
        setFocusableReflected(button, true);
        button.setBorderPainted(borderWasPainted);
        button.setContentAreaFilled(contentAreaWasFilled);
        button.setOpaque(buttonWasOpaque);
    }

    private void setFocusableReflected(AbstractButton button, boolean b)
    {
        if (IS_JAVA_14 && (setFocusableMethod != null))
        {
            try
            {
                Object[] args =
                {
                    b ? Boolean.TRUE : Boolean.FALSE
                };

                // Any exception from invoke is swallowed, so focusability simply stays unchanged.
                setFocusableMethod.invoke(button, args);
            }
            catch (Exception ex)
            {
            }
        }
    }

    private void applyBorder(AbstractButton button, boolean hovering)
    {
        // Hover and selection both give the full look; only a button that is neither hovered nor
        // selected is drawn flat.
        if (hovering || button.isSelected())
        {
            button.setBorderPainted(true);
            button.setContentAreaFilled(true);
        }
        else
        {
            button.setBorderPainted(false);
            button.setContentAreaFilled(false);
        }
    }

    // MouseListener methods
    public void mouseEntered(MouseEvent e)
    {
        AbstractButton button = (AbstractButton) e.getSource();

        // Disabled buttons get no hover highlight, and selected buttons already show their border.
        if (button.isEnabled() && !button.isSelected())
        {
            applyBorder(button, true);
        }
    }

    public void mouseExited(MouseEvent e)
    {
        AbstractButton button = (AbstractButton) e.getSource();

        if (!button.isSelected())
        {
            applyBorder(button, false);
        }
    }

    public void mousePressed(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    // ItemListener methods
    public void itemStateChanged(ItemEvent e)
    {
        AbstractButton button = (AbstractButton) e.getSource();

        // Recomputes with hovering false, so a button deselected while the pointer is still over
        // it goes flat until the next mouseEntered.
        applyBorder(button, false);
    }

    // Class methods
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class abstractButtonClass;
    static Class rollOverBehaviorClass;
} // end com.dormelio.gui.RollOverBehavior
