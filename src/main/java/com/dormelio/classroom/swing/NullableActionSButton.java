/*
 * Turns enabling and disabling into a detach-and-reattach of action listeners, and does not call
 * the Swing enabled state itself. setEnabled routes to setActionEnabled, which under one lock
 * either moves the button's action listeners into a private list or puts them back, then swaps the
 * icon and text colour. While actions are off, addActionListener and removeActionListener edit
 * that list instead of the button. The inTransition flag lets the detach step's own removals reach
 * the real button.
 */
package com.dormelio.classroom.swing;

import com.dormelio.classroom.swing.components.SButton;
import com.dormelio.platform.Platform;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.UIManager;

public class NullableActionSButton extends SButton 
{

    private final Object lock = new Object();

    private Icon origIcon;
    private Icon grayIcon;
    private List<ActionListener> listeners;
    private boolean actionsEnabled = true;
    private boolean inTransition = false;
    private Color enabledTextColor;
    private Color disabledTextColor;

    public void setEnabled(
        boolean enabled)
    {
        this.setActionEnabled(enabled);
    }

    public void setActionEnabled(
        boolean enabled)
    {
        // Returning early on a repeat call matters: a second disable would replace the list with
        // the button's now-empty listeners and lose them.
        if (this.actionsEnabled == enabled) {
            return;
        }

        synchronized (this.lock) {
            try {
                // The flag is set before disableActions runs, because actionsEnabled is already
                // false then; without it, each removal would go into the list being built and
                // empty it.
                this.inTransition = true;
                this.actionsEnabled = enabled;

                if (enabled) {
                    this.enableActions();
                    this.restoreIcon();
                    this.restoreText();
                } else {
                    this.disableActions();
                    this.greyOutIcon();
                    this.greyOutText();
                }
            } finally {
                this.inTransition = false;
            }
        }
    }

    private void greyOutText()
    {
        // The current foreground is saved on every disable so restoreText can put it back. The
        // disabled colour is chosen once from a UIManager key based on Platform.getOS(), then
        // cached.
        this.enabledTextColor = this.getForeground();
        if (disabledTextColor == null) {
            if (202 == Platform.getOS()) {
                disabledTextColor = new Color(
                                           UIManager.getColor("Button.disabledText").getRGB());
            } else if (300 == Platform.getOS()) {
                disabledTextColor = new Color(
                                           UIManager.getColor("Button.light").getRGB());
            } else {
                disabledTextColor = new Color(
                                           UIManager.getColor("Button.disabledForeground").getRGB());
            }
        }
        this.setForeground(this.disabledTextColor);

        this.repaint();
    }

    private void restoreText()
    {
        this.setForeground(this.enabledTextColor);

        this.repaint();
    }

    private void enableActions()
    {
        List<ActionListener> working = new ArrayList<ActionListener>(
            this.listeners);

        if (working != null) {
            for (ActionListener listener : working) {
                this.addActionListener(listener);
            }
        }

        // After the listeners are re-added to the button, the list is cleared so later calls go
        // straight to the button.
        this.listeners = null;
    }

    private void disableActions()
    {
        this.listeners = new ArrayList<ActionListener>(
            Arrays.asList(this.getListeners(ActionListener.class)));

        List<ActionListener> working = new ArrayList<ActionListener>(
            this.listeners);

        if (working != null) {
            for (ActionListener listener : working) {
                this.removeActionListener(listener);
            }
        }
    }

    private void greyOutIcon()
    {

        if (this.grayIcon == null) {
            // The grey icon is taken from getDisabledIcon on first use and cached; if it is null,
            // the icon is left as is.
            this.grayIcon = this.getDisabledIcon();
        }

        if (this.grayIcon != null) {
            this.setIcon(this.grayIcon);
        }

        this.repaint();
    }

    private void restoreIcon()
    {
        if (this.origIcon != null) {
            this.setIcon(this.origIcon);
        }

        this.repaint();
    }

    @Override
    public void setIcon(
        Icon defaultIcon)
    {

        // Records the icon to restore. Passing the cached grey icon or the current original
        // changes nothing, so greyOutIcon does not overwrite the original. A different icon while
        // grey becomes the new original and drops the cached grey, e.g. original O, grey G,
        // setIcon(N) gives original N and no grey.
        if (this.origIcon != null) {
            if (this.grayIcon != null) {
                if (this.grayIcon != defaultIcon && this.origIcon != defaultIcon) {
                    this.grayIcon = null;
                    this.origIcon = defaultIcon;
                }
            } else {
                if (this.origIcon != defaultIcon) {
                    this.origIcon = defaultIcon;
                }
            }
        } else {
            this.origIcon = defaultIcon;
        }

        super.setIcon(defaultIcon);
    }

    @Override
    public void addActionListener(
        ActionListener listener)
    {
        synchronized (this.lock) {
            // While disabled, a new listener is kept in the list for re-adding; if the list is
            // null it is not kept.
            if (this.actionsEnabled) {
                super.addActionListener(listener);
            } else if (this.listeners != null) {
                this.listeners.add(listener);
            }
        }
    }

    @Override
    public void removeActionListener(
        ActionListener listener)
    {
        synchronized (this.lock) {
            if (this.actionsEnabled || this.inTransition) {
                super.removeActionListener(listener);
            } else if (this.listeners != null) {
                this.listeners.remove(listener);
            }
        }
    }

}
