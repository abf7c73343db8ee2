/*
 * Shows a preferences panel with two check boxes, one for the peak limiter and one for automatic
 * gain control, and stores them in Preferences through AudioBean's static accessors under the
 * owner's prefix. createContent builds the boxes and wires a shared listener that marks the panel
 * modified on any click. populate copies stored values into the boxes, apply writes the box states
 * back, and reset stores true for both. populate and apply read the boxes, so createContent must
 * run first.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

// preferences panel for the peak limiter and automatic gain control settings
class ALCPrefsPanel extends AbstractPreferencesPanel
{
    private I18n i18n;

    public ALCPrefsPanel(PreferencesPanelOwner owner, I18n i18n)
    {
        super(owner, i18n.getString("ALC.title"));
        // The superclass only gets the translated title, so the I18n is kept for the labels that
        // createContent builds later.
        this.i18n = i18n;
    }

    private JCheckBox peakLimiterCheckBox;
    private JCheckBox automaticLevelControlCheckBox;

    
    protected void createContent()
    {
        setLayout(new BorderLayout());
        JPanel p = new JPanel(new BorderLayout(0, 10));
        add(p, BorderLayout.NORTH);
        p.add(new MultilineLabel(i18n.getString("ALC.alcMsg")), BorderLayout.NORTH);
        // One listener serves both boxes; it only flags the panel as modified, and the actual
        // values are read later in apply.
        ActionListener al = new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    setModified(true);
                }
            };
        
        
        JPanel center = new JPanel(new GridBagLayout());
        p.add(center, BorderLayout.CENTER);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;

        gbc.gridy = 0;
        gbc.insets.left = 0;

        peakLimiterCheckBox = new JCheckBox(i18n.getString("ALC.peakLimit"));
        peakLimiterCheckBox.addActionListener(al);
        center.add(peakLimiterCheckBox, gbc);

        gbc.gridy = 1;
        // The same constraints object is reused, so this top inset also applies to the glue added
        // below in the same row.
        gbc.insets.top = 6;
        gbc.insets.left = 0;
        automaticLevelControlCheckBox = new JCheckBox(i18n.getString("ALC.agc"));
        automaticLevelControlCheckBox.addActionListener(al);
        center.add(automaticLevelControlCheckBox, gbc);

        // The glue goes into the next cell of row 1 and takes all extra width, which keeps both
        // check boxes packed to the left.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        
        gbc.insets.left = 0;
        center.add(Box.createHorizontalGlue(), gbc);
        
    }    

    
    protected void populate(Preferences preferences)
    {
        String prefix = getOwnerPrefix();
        peakLimiterCheckBox.setSelected(AudioBean.getPreferredPeakLimiter(prefix, preferences));
        automaticLevelControlCheckBox.setSelected(AudioBean.getPreferredAGC(prefix, preferences));
    }

    protected void apply(Preferences preferences) 
    {
        String prefix = getOwnerPrefix();
        AudioBean.setPreferredPeakLimiter(prefix, preferences, peakLimiterCheckBox.isSelected()); 
        AudioBean.setPreferredAGC(prefix, preferences, automaticLevelControlCheckBox.isSelected());

    }

    protected void reset(Preferences preferences)
    {
        String prefix = getOwnerPrefix();
        // Resetting writes true for both settings straight to the preferences and does not change
        // the check boxes themselves.
        AudioBean.setPreferredPeakLimiter(prefix, preferences, true); 
        AudioBean.setPreferredAGC(prefix, preferences, true);
    }

}
