/*
 * Builds a preferences panel with two rows, one for presented sharing and one for controlled
 * sharing, each pairing a checkbox with a color picker, and moves their state to and from a
 * Preferences store. createContent lays out the widgets and adds listeners so that any checkbox
 * click or color change marks the panel modified. populate reads four settings under the owner's
 * prefix into the widgets, and apply writes the widget state back under the same keys. reset
 * writes the defaults straight into the store without touching the widgets. The four key names are
 * repeated in all three methods and must stay identical.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.component.CColorPicker;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The AppShare viewer preferences panel object.
 * 
 */
@Singleton
public class ViewingPrefsPanel
    extends AbstractPreferencesPanel
{
    /**
     * Kept for createContent, because the superclass constructor only needs the already translated
     * title.
     */
    private I18n i18n;
    
    /**
     * These widgets are assigned only in createContent, and populate and apply use them directly,
     * so createContent must run before either of them.
     */
    private JCheckBox presentedSharingBox;
    private CColorPicker presentedSharingColor;
    private JCheckBox controlledSharingBox;
    private CColorPicker controlledSharingColor;
    
    /**
     * Create the viewer preferences panel.
     *
     * @param owner	the prefs owner
     * @param i18n	the string source
     */
    @Inject
    public ViewingPrefsPanel(PreferencesPanelOwner owner, I18n i18n)
    {
        super(owner, i18n.getString(StringsProperties.VIEWINGPREFSPANEL_TITLE));
        this.i18n = i18n;
    }
    
    
    /**
     * Create the panel content.
     */
    @Override
    protected void createContent()
    {
        JPanel content = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        JLabel label;
        
        // The grid panel sits in the BorderLayout center so that it fills the whole preferences
        // panel.
        setLayout(new BorderLayout());
        add(content, BorderLayout.CENTER);
        
        // With gridx fixed at 0 and gridy left at its default, each added component goes on a new
        // row of one column; weightx 1 with HORIZONTAL fill stretches rows to full width, and WEST
        // keeps them left-aligned.
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1.0f;
        
        // The heading label gets a 6-pixel gap below it and no indent.
        gbc.insets.top = 0;
        gbc.insets.left = 0;
        gbc.insets.bottom = 6;
        gbc.insets.right = 0;
        
        label = new JLabel
            (i18n.getString(StringsProperties.VIEWINGPREFSPANEL_BORDERSLABEL));
        content.add(label, gbc);
        
        // GridBagLayout copies the constraints on each add, so these changes affect only the rows
        // added after this point: no bottom gap and a 20-pixel indent under the heading.
        gbc.insets.bottom = 0;
        gbc.insets.left = 20;
        
        // The 12-pixel strut separates the checkbox from its picker, and the trailing glue takes
        // up spare width so the pair stays at the left.
        Box presentedPane = Box.createHorizontalBox();
        presentedSharingBox = new JCheckBox(
                i18n.getString(StringsProperties.VIEWINGPREFSPANEL_PRESENTEDBTN));
        presentedSharingBox.setToolTipText
            (i18n.getString(StringsProperties.VIEWINGPREFSPANEL_PRESENTEDTIP));
        // Starts at the default color; populate later replaces it with the stored value.
        presentedSharingColor =
            new CColorPicker(AppShareBean.DFT_PRESENTED_SHARING_COLOR);
        presentedPane.add(presentedSharingBox);
        presentedPane.add(Box.createHorizontalStrut(12));
        presentedPane.add(presentedSharingColor);
        presentedPane.add(Box.createHorizontalGlue());
        
        content.add(presentedPane, gbc);
        
        Box controlledPane = Box.createHorizontalBox();
        controlledSharingBox = new JCheckBox(
                i18n.getString(StringsProperties.VIEWINGPREFSPANEL_CONTROLLEDBTN));
        controlledSharingBox.setToolTipText
            (i18n.getString(StringsProperties.VIEWINGPREFSPANEL_CONTROLLEDTIP));
        controlledSharingColor =
            new CColorPicker(AppShareBean.DFT_CONTROLLED_SHARING_COLOR);
        controlledPane.add(controlledSharingBox);
        controlledPane.add(Box.createHorizontalStrut(12));
        controlledPane.add(controlledSharingColor);
        controlledPane.add(Box.createHorizontalGlue());
        
        content.add(controlledPane, gbc);
        
        // One listener serves both checkboxes and only flags the panel as modified; apply reads
        // the actual values later.
        ActionListener actionListener =
            new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    setModified(true);
                }
            };
        
        // Registered only for the "color" property of each picker, so other property changes on
        // the pickers do not mark the panel modified.
        PropertyChangeListener propListener =
            new PropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent ev)
                {
                    setModified(true);
                }
            };
        
        presentedSharingBox.addActionListener(actionListener);
        controlledSharingBox.addActionListener(actionListener);
        presentedSharingColor.addPropertyChangeListener("color", propListener);
        controlledSharingColor.addPropertyChangeListener("color", propListener);
    }
    
    
    /**
     * An unset key falls back to enabled and to the AppShareBean default color; for example, with
     * prefix "p" the first read is "p.presentedSharingEnabled".
     */
    @Override
    protected void populate(Preferences preferences)
    {
        boolean selected;
        Color   color;
        String  prefix = getOwnerPrefix();
        
        selected = preferences.getBooleanSetting(prefix + ".presentedSharingEnabled",
                                                 true);
        color = preferences.getColorSetting(prefix + ".presentedSharingColor",
                                            AppShareBean.DFT_PRESENTED_SHARING_COLOR);
        presentedSharingBox.setSelected(selected);
        presentedSharingColor.setColor(color);

        selected =
            preferences.getBooleanSetting(prefix + ".controlledSharingEnabled",
                                          true);
        color =
            preferences.getColorSetting(prefix + ".controlledSharingColor",
                                        AppShareBean.DFT_CONTROLLED_SHARING_COLOR);
        controlledSharingBox.setSelected(selected);
        controlledSharingColor.setColor(color);
    }


    /**
     * Writes all four settings every time, whether or not each widget changed.
     */
    @Override
    protected void apply(Preferences preferences)
    {
        String  prefix = getOwnerPrefix();
        boolean selected;
        Color   color;
        
        selected = presentedSharingBox.isSelected();
        color = presentedSharingColor.getColor();
        preferences.setSetting(prefix + ".presentedSharingEnabled", selected);
        preferences.setSetting(prefix + ".presentedSharingColor", color);

        selected = controlledSharingBox.isSelected();
        color = controlledSharingColor.getColor();
        preferences.setSetting(prefix + ".controlledSharingEnabled",	selected);
        preferences.setSetting(prefix + ".controlledSharingColor", color);
    }


    /**
     * Only the store changes here; the widgets keep their old values until populate runs again.
     */
    @Override
    protected void reset(Preferences preferences)
    {
        String prefix = getOwnerPrefix();
        
        preferences.setSetting(prefix + ".presentedSharingEnabled", true);
        preferences.setSetting
            (prefix + ".presentedSharingColor",
             AppShareBean.DFT_PRESENTED_SHARING_COLOR);

        preferences.setSetting(prefix + ".controlledSharingEnabled", true);
        preferences.setSetting
            (prefix + ".controlledSharingColor",
             AppShareBean.DFT_CONTROLLED_SHARING_COLOR);
    }
}
