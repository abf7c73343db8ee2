/*
 * Preferences page with one checkbox for the microphone boost setting, stored through AudioBean
 * under the owner's prefix. createContent places an explanatory label above the checkbox; populate
 * loads the saved value into it, apply writes the checkbox state back, and reset stores false. Any
 * click marks the panel modified so its owner knows there is something to apply.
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

class MicrophoneBoostPrefsPanel extends AbstractPreferencesPanel {
   private I18n i18n;
   private JCheckBox mikeBoostCheckBox;

   public MicrophoneBoostPrefsPanel(PreferencesPanelOwner owner, I18n i18n) {
      super(owner, i18n.getString("MicrophoneBoost.title"));
      this.i18n = i18n;
   }

   protected void createContent() {
      this.setLayout(new BorderLayout());
      JPanel p = new JPanel(new BorderLayout(0, 10));
      this.add(p, "North");
      p.add(new MultilineLabel(this.i18n.getString("MicrophoneBoost.boostMikeGainMsg")), "North");
      JPanel center = new JPanel(new GridBagLayout());
      p.add(center, "Center");
      GridBagConstraints gbc = new GridBagConstraints();
      // 17 is GridBagConstraints.WEST, so the checkbox sits at the left of its cell.
      gbc.anchor = 17;
      this.mikeBoostCheckBox = new JCheckBox(this.i18n.getString("MicrophoneBoost.boostMikeGain"));
      this.mikeBoostCheckBox.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            MicrophoneBoostPrefsPanel.this.setModified(true);
         }
      });
      center.add(this.mikeBoostCheckBox, gbc);
      // 2 is HORIZONTAL; with weightx 1 the glue takes all spare width and keeps the checkbox at
      // its natural size on the left.
      gbc.fill = 2;
      gbc.weightx = 1.0D;
      gbc.insets.left = 0;
      center.add(Box.createHorizontalGlue(), gbc);
   }

   protected void populate(Preferences preferences) {
      String prefix = this.getOwnerPrefix();
      boolean boost = AudioBean.getPreferredMikeBoost(prefix, preferences);
      this.mikeBoostCheckBox.setSelected(boost);
   }

   protected void apply(Preferences preferences) {
      String prefix = this.getOwnerPrefix();
      boolean boost = this.mikeBoostCheckBox.isSelected();
      AudioBean.setPreferredMikeBoost(prefix, preferences, boost);
   }

   protected void reset(Preferences preferences) {
      String prefix = this.getOwnerPrefix();
      // Only the stored preference is changed here; the checkbox keeps its state until populate
      // runs again.
      AudioBean.setPreferredMikeBoost(prefix, preferences, false);
   }
}
