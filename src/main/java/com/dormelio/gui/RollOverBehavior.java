/*
 * Gives a button a hover look: its border and content area are painted only while the pointer is
 * over it and it is enabled, or while it is selected, and it is made non-opaque and non-focusable.
 * install creates one listener per button, records the button's original painting, opacity and
 * focus settings in it, and stores it as a client property. remove finds the listener there,
 * detaches it and restores those settings, while update reapplies the resting look after outside
 * code changes the button. All three hold a lock on the class, so each check and its property
 * write happen together.
 */
package com.dormelio.gui;

import com.dormelio.platform.Platform;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Method;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;

/**
 *'Roll over' listening behavior for buttons.
 * <p>
 * The border and content area of the button are painted only while the
 * mouse pointer is over the (enabled) button or while it is selected.
 */

public class RollOverBehavior implements MouseListener, ItemListener
{
    /**
     * Client-property key under which the installed listener is kept; its presence is what marks a
     * button as installed.
     */
    private static final String INSTALLED_PROP =
        "com.dormelio.gui.RollOverBehavior.installed";

    private static final boolean IS_LEOPARD =
	Platform.checkOSVersion(202, "10.5+");

    private static final boolean IS_JAVA_15 =
        Platform.checkJavaVersion("1.5+");

    private static final boolean IS_JAVA_14 =
        Platform.checkJavaVersion("1.4+");

    // any version of MacOSX
    private static final boolean IS_MAC =
	Platform.getPlatform() == Platform.PLATFORM_MACINTOSH;

    // AbstractButton focus methods, looked up reflectively; null when unavailable
    private static Method setFocusableMethod = null;
    private static Method isFocusableMethod = null;

    /**
     * Read in installOnButton and written back in removeFromButton; each button gets its own
     * listener, so these settings are per button.
     */
    private boolean buttonWasFocusable = false;
    private boolean borderWasPainted = false;
    private boolean contentAreaWasFilled = false;
    private boolean buttonWasOpaque = false;

    /**
     * Both lookups sit in one try, so if either is missing both end up null and the focus helpers
     * fall back.
     */
    static
    {
        try
        {
            Class abstractButtonClass = AbstractButton.class;

            Class[] m1Args = { Boolean.TYPE };

            setFocusableMethod = abstractButtonClass.getMethod(
                "setFocusable", m1Args);

            isFocusableMethod = abstractButtonClass.getMethod(
                "isFocusable", (Class[])null);
        }
        catch (Exception ex)
        {
            // methods not available
            setFocusableMethod = null;
            isFocusableMethod = null;
        }
    }

    public static void install(AbstractButton button)
    {
        synchronized (RollOverBehavior.class)
        {
            // A second install on the same button returns here, so listeners are never added
            // twice.
            if (null != button.getClientProperty(INSTALLED_PROP)) return;

            RollOverBehavior listener = new RollOverBehavior();

            listener.installOnButton(button);

            button.putClientProperty(INSTALLED_PROP, listener);
        }
    }

    public static void remove(AbstractButton button)
    {
        synchronized (RollOverBehavior.class)
        {
            RollOverBehavior listener = null;

            try
            {
                // Any other object stored under the key fails the cast and is treated as not
                // installed.
                listener = (RollOverBehavior)button.getClientProperty(
                    INSTALLED_PROP);
            }
            catch (Throwable ignored)
            {
                listener = null;
            }

            if (null == listener) return;

            listener.removeFromButton(button);

            button.putClientProperty(INSTALLED_PROP, null);
        }
    }

    public static void update(AbstractButton button)
    {
        synchronized (RollOverBehavior.class)
        {
            RollOverBehavior listener = null;

            try
            {
                listener = (RollOverBehavior)button.getClientProperty(
                    INSTALLED_PROP);
            }
            catch (Throwable ignored)
            {
                listener = null;
            }

            if (null == listener) return;

            // Reapplies the resting look, which still paints the border and fill when the button
            // is selected.
            listener.applyBorder(button, false);
        }
    }

    private void RollOverBehavior() { }

    private void installOnButton(AbstractButton button)
    {
        // Captured before any change so removeFromButton can restore it; applyBorder later
        // overwrites the border and content-area painting.
        this.buttonWasFocusable = isFocusableReflected(button);

        this.borderWasPainted = button.isBorderPainted();
        this.contentAreaWasFilled = button.isContentAreaFilled();
        this.buttonWasOpaque = button.isOpaque();

        button.setOpaque(false);

        setFocusableReflected(button, false);

        button.addMouseListener(this);
        button.addItemListener(this);

        // On a Mac with Java 1.5+ where the OS check passes, only toggle buttons get the square
        // style with 4-pixel margins, and other buttons get nothing here. On a Mac with Java 1.4+
        // but not that combination, every button gets the toolbar style.
        if (IS_MAC)
        {
            if (IS_JAVA_15 && IS_LEOPARD)
            {
	        if (button instanceof JToggleButton)
		{
                    button.putClientProperty(
                        "JButton.buttonType", "square");

                    button.setMargin(new Insets(4, 4, 4, 4));

                }
	    }
            else if (IS_JAVA_14)
            {
                button.putClientProperty(
                    "JButton.buttonType", "toolbar");
            }
        }

        // Starts in the resting look, which is painted only if the button is already selected.
        applyBorder(button, false);
    }

    private void removeFromButton(AbstractButton button)
    {
        button.removeMouseListener(this);
        button.removeItemListener(this);

        setFocusableReflected(button, buttonWasFocusable);

        button.setBorderPainted(borderWasPainted);
        button.setContentAreaFilled(contentAreaWasFilled);
        button.setOpaque(buttonWasOpaque);
    }

    private void setFocusableReflected(AbstractButton button, boolean b)
    {
        // no method pointer means disabled
        if (! IS_JAVA_14 || null == setFocusableMethod) return;

        try
        {
            Object[] args = { b ? Boolean.TRUE : Boolean.FALSE };
            
            setFocusableMethod.invoke(button, args);
        }
        catch (Exception ignored)
        {
        }
    }

    private boolean isFocusableReflected(AbstractButton button)
    {
        // no method pointer means default value
        if (! IS_JAVA_14 || null == isFocusableMethod) return true;

        try
        {
            return ((Boolean)isFocusableMethod.invoke(button, (Object[])null)).
                booleanValue();
        }
        catch (Exception ex)
        {
            return true; // default value
        }
    }

    private void applyBorder(AbstractButton button, boolean hovering)
    {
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

    public void mouseEntered(MouseEvent ev)
    {
        AbstractButton button = (AbstractButton)ev.getSource();

        // Selected buttons already show a border and fill, and disabled buttons get no hover look.
        if (button.isEnabled() && ! button.isSelected())
            applyBorder(button, true);
    }

    public void mouseExited(MouseEvent ev)
    {
        AbstractButton button = (AbstractButton)ev.getSource();

        // Leaves selected buttons painted.
        if (! button.isSelected()) applyBorder(button, false);
    }

    public void mousePressed(MouseEvent ev) { }
    public void mouseReleased(MouseEvent ev)
    {
    }
    public void mouseClicked(MouseEvent ev) { }

    public void itemStateChanged(ItemEvent ev)
    {
        // Selection changes go through the resting rule; for example, deselecting a button while
        // hovering hides its border until the pointer re-enters.
        AbstractButton button = (AbstractButton)ev.getSource();

        applyBorder(button, false);
    }

}
