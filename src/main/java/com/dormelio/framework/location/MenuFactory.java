package com.dormelio.framework.location;

import com.dormelio.framework.feature.Feature;
import com.google.inject.ImplementedBy;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * Guice uses DefaultMenuFactory whenever MenuFactory has no explicit binding.
 */
@ImplementedBy(DefaultMenuFactory.class)
public interface MenuFactory
{

    /**
     * Create a JMenu object with the specified location (the location of
     * the JMenu in the pulldown menu hierarchy)
     *
     * @param location the path to put the menu in the pulldown menu
     */
    public JMenu createMenu(String location);

    /**
     * Create a JMenuItem.
     */
    public JMenuItem createAction();

    /**
     * Create a JCheckBoxMenuItem.
     */
    public JCheckBoxMenuItem createCheckBox();

    /**
     * Create a JRadioButtonMenuItem.
     */
    public JRadioButtonMenuItem createRadioButton();

    /**
     * Create a menu item for a feature.
     *
     * @param f the feature to create a menu item for
     */
    public JMenuItem createItem(Feature f);
}
