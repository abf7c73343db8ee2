/*
 * Adds a way to switch a button's actions off without disabling the button itself.
 * setActionEnabled(false) parks the registered action listeners in the listeners list, detaches
 * them and swaps in the disabled icon. setActionEnabled(true) re-registers them and restores the
 * remembered icon. The add and remove overrides redirect to the parked list while actions are off,
 * and the setIcon override tracks the normal icon across the swaps.
 */
package com.dormelio.gui.component;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;

public class NullableActionButton extends JButton
{
    private Icon origIcon;
    private Icon grayIcon = null;
    private List<ActionListener> listeners = null;
    private boolean actionsEnabled = true;
    private boolean inTransition = false;

    public NullableActionButton()
    {
    }

    public NullableActionButton(Icon icon)
    {
        super(icon);
    }

    public NullableActionButton(String text)
    {
        super(text);
    }

    public NullableActionButton(String text, Icon icon)
    {
        super(text, icon);
    }

    /**
     * The flag flips before the listeners move. On enable, the addActionListener override
     * therefore registers straight on the button. On disable, inTransition lets
     * removeActionListener reach the button even though actions are already off.
     */
    public void setActionEnabled(boolean enabled)
    {
        if (actionsEnabled == enabled)
        {
            return;
        }

        try
        {
            inTransition = true;

            actionsEnabled = enabled;

            if (enabled)
            {
                enableActions();
                restoreIcon();
            }
            else
            {
                disableActions();
                greyOutIcon();
            }
        }
        finally
        {
            inTransition = false;
        }
    }

    private void enableActions()
    {
        // Don't touch the main listeners list while processing it.
        List<ActionListener> working = new ArrayList<ActionListener>(listeners);

        if (working != null)
        {
            for (ActionListener listener : working)
            {
                addActionListener(listener);
            }
        }

        listeners = null;
    }

    private void disableActions()
    {
        // A snapshot of the currently registered listeners is parked for later re-registration.
        listeners = new ArrayList<ActionListener>(Arrays.asList(getListeners(ActionListener.class)));
        // Don't touch the main listeners list while processing it.
        List<ActionListener> working = new ArrayList<ActionListener>(listeners);

        if (working != null)
        {
            for (ActionListener listener : working)
            {
                removeActionListener(listener);
            }
        }
    }

    private void greyOutIcon()
    {
        if (grayIcon == null)
        {
            grayIcon = getDisabledIcon();
        }

        if (grayIcon != null)
        {
            setIcon(grayIcon);
        }

        repaint();
    }

    private void restoreIcon()
    {
        if (origIcon != null)
        {
            setIcon(origIcon);
        }

        repaint();
    }

    @Override
    public void setIcon(Icon defaultIcon)
    {
        // origIcon holds the normal icon. Setting the cached gray icon, or origIcon itself, leaves
        // it alone. Any other icon becomes the new origIcon and drops the cached gray icon, so
        // greyOutIcon derives a fresh one from getDisabledIcon.
        if (origIcon != null)
        {
            if (grayIcon != null)
            {
                if (grayIcon != defaultIcon && origIcon != defaultIcon)
                {
                    grayIcon = null;
                    origIcon = defaultIcon;
                }
            }
            else
            {
                if (origIcon != defaultIcon)
                {
                    origIcon = defaultIcon;
                }
            }
        }
        else
        {
            origIcon = defaultIcon;
        }

        super.setIcon(defaultIcon);
    }

    @Override
    public void addActionListener(ActionListener l)
    {
        // While actions are off, new listeners are parked and registered only when actions are
        // switched back on.
        if (actionsEnabled)
        {
            super.addActionListener(l);
        }
        else
        {
            if (listeners != null)
            {
                listeners.add(l);
            }
        }
    }

    @Override
    public void removeActionListener(ActionListener l)
    {
        // Outside a transition, removals while actions are off come out of the parked list.
        if (actionsEnabled || inTransition)
        {
            super.removeActionListener(l);
        }
        else
        {
            if (listeners != null)
            {
                listeners.remove(l);
            }
        }
    }
}
