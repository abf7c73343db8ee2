package com.dormelio.classroom.swing;

import com.dormelio.classroom.swing.components.SPlayerBar;
import com.dormelio.classroom.swing.location.PlayerLocationHandler;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * The projected window player bar.
 */
public class PlayerBar extends SPlayerBar
{
    /**
     * The player diplay panel
     */
    private JPanel displayPanel;
    /**
     * The navigation panel
     */
    private JPanel navigationPanel;
    /**
     * The loaded media control panel
     */
    private JPanel controlPanel;

    /**
     * Default constructor
     */
    public PlayerBar()
    {
        super();
        this.setLayout(new BorderLayout());
        this.setBorder(BorderFactory.createLineBorder(UIManager.getColor("PlayerBar.BorderColor"),
                2));
        this.setBackground(UIManager.getColor("PlayerBar.background"));
        GridBagConstraints c = new GridBagConstraints();
        this.setLayout(new GridBagLayout());
        displayPanel = new JPanel();
        displayPanel.setOpaque(false);
        navigationPanel = new JPanel();
        navigationPanel.setOpaque(false);
        controlPanel = new JPanel();
        controlPanel.setOpaque(false);

        // One row: navigation at its natural size, then the controls, then the display.
        c.fill = GridBagConstraints.NONE;
        c.gridx = 0;
        c.gridy = 0;
        this.add(navigationPanel,
                c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0.0;
        c.gridx = 1;
        c.gridy = 0;
        this.add(controlPanel,
                c);
        // The display takes all extra width. It keeps the HORIZONTAL fill set for the controls.
        c.weightx = 1.0;
        c.gridx = 2;
        c.gridy = 0;
        this.add(displayPanel,
                c);
    }

    /**
     * Registers this bar with its location handler.
     *
     * @param locationHandler
     */
    @Inject
    public void initLocationHandler(final PlayerLocationHandler locationHandler)
    {
        locationHandler.setPlayerBar(this);
    }

    /**
     * Adds a component to the display panel associated with a display.
     *
     * @param component
     */
    public void addDisplayComponent(final Component component)
    {
        // Components added to a showing container are not laid out again until revalidate; repaint
        // clears the old pixels.
        displayPanel.add(component, new GridBagConstraints());
        displayPanel.revalidate();
        displayPanel.repaint();
        // Width 0 leaves the width to the parent's layout, while the height is fixed at 40 once
        // anything is added. Removal never resets it.
        this.setPreferredSize(new Dimension(0, 40));
    }

    /**
     * Add a component to the selector (navigation) panel
     *
     * @param cb
     */
    public void addSelectorComponent(final JComboBox cb)
    {
        // A fixed 250x25 keeps the selector inside the 40-pixel bar whatever its item lengths.
        cb.setPreferredSize(new Dimension(250, 25));
        navigationPanel.add(cb, new GridBagConstraints());
        navigationPanel.revalidate();
        navigationPanel.repaint();
        this.setPreferredSize(new Dimension(0, 40));
    }

    /**
     * Add a display action button.
     *
     * @param button
     */
    public void addAction(final AbstractButton button)
    {
        // Buttons are drawn flat, showing only their icon or text on the bar background.
        button.setBorder(BorderFactory.createEmptyBorder());
        button.setContentAreaFilled(false);
        controlPanel.add(button, new GridBagConstraints());
        controlPanel.revalidate();
        controlPanel.repaint();
        this.setPreferredSize(new Dimension(0, 40));
    }

    /**
     * Remove a display action button
     *
     * @param c
     */
    public void removeAction(final Component c)
    {
        controlPanel.remove(c);
        controlPanel.revalidate();
        controlPanel.repaint();
    }

    /**
     * Remove a display component frim the display panel.
     *
     * @param c
     */
    public void removeDisplay(final Component c)
    {
        displayPanel.remove(c);
        displayPanel.revalidate();
        displayPanel.repaint();
    }

    /**
     * Remove a component from the navigation (selection or tabs) panel.
     *
     * @param c
     */
    public void removeNavigation(final JComponent c)
    {
        navigationPanel.remove(c);
        navigationPanel.revalidate();
        navigationPanel.repaint();
    }
}
