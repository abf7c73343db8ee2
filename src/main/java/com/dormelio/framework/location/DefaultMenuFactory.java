/*
 * Builds Swing menu components and, in createItem, picks which kind a feature gets from its
 * runtime type. Because createItem calls the other factory methods rather than constructing items
 * itself, a subclass that overrides one of them also changes what createItem returns.
 */
package com.dormelio.framework.location;

import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.StringFeature;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.CRadioButtonMenuItem;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * This is the default {@link MenuFactory} implementation.
 * 
 */
public class DefaultMenuFactory implements MenuFactory {
    // Action features carrying this hint are rendered as checkbox
    // menu items instead of plain menu items.
    public static final String INVERSE_HINT = "menus.inverse";

    public JMenu createMenu(final String name) {
        return new CMenu(name);
    }

    public JMenuItem createAction() {
        return new CMenuItem();
    }

    public JCheckBoxMenuItem createCheckBox() {
        return new CCheckBoxMenuItem();
    }

    public JRadioButtonMenuItem createRadioButton() {
        return new CRadioButtonMenuItem();
    }

    /**
     * Labels use the same plain item class as actions.
     */
    public JMenuItem createLabel() {
        return new CMenuItem();
    }

    /**
     * The type checks run in order, so a feature that implements several of these types gets the
     * first match. A null feature fails every check and then throws NullPointerException at
     * f.getClass(), not the IllegalArgumentException.
     */
    public JMenuItem createItem(final Feature f) {
        if (f instanceof ActionFeature) {
            if (f.hasHint(INVERSE_HINT)) {
                return createCheckBox();
            }
            return createAction();
        } else if (f instanceof BooleanFeature) {
            return createCheckBox();
        } else if (f instanceof EnumeratedFeature) {
            // An enumerated feature becomes a submenu with an empty name, and no choices are added
            // to it here.
            return createMenu("");
        } else if (f instanceof StringFeature) {
            return createLabel();
        }

        // Any other feature type is rejected.
        throw new IllegalArgumentException("Unsupported Feature type '"
                + f.getClass() + "'");
    }

}
