/*
 * Preferences page with one checkbox for muting the speaker while talking, stored through
 * AudioBean under the owner's prefix. createContent places an explanatory label above the checkbox
 * and marks the panel modified on any click. populate asks the AudioEngine for the bean's
 * application frame whether full duplex is supported: if not, the box is forced checked and
 * disabled, otherwise it shows the saved value. apply stores the checkbox state and reset stores
 * false.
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

class MuteSoundPrefsPanel extends AbstractPreferencesPanel {
   private AudioBean bean;
   private I18n i18n;
   private JCheckBox muteCheckBox;

   public MuteSoundPrefsPanel(PreferencesPanelOwner owner, AudioBean bean, I18n i18n) {
      super(owner, i18n.getString("MuteSound.title"));
      this.bean = bean;
      this.i18n = i18n;
   }

   protected void createContent() {
      this.setLayout(new BorderLayout());
      JPanel p = new JPanel(new BorderLayout(0, 10));
      this.add(p, "North");
      p.add(new MultilineLabel(this.i18n.getString("MuteSound.muteWhenTalkingMsg")), "North");
      JPanel center = new JPanel(new GridBagLayout());
      p.add(center, "Center");
      GridBagConstraints gbc = new GridBagConstraints();
      // 17 is GridBagConstraints.WEST, so the checkbox is pinned to the left of its cell.
      gbc.anchor = 17;
      this.muteCheckBox = new JCheckBox(this.i18n.getString("MuteSound.muteWhenTalking"));
      this.muteCheckBox.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            MuteSoundPrefsPanel.this.setModified(true);
         }
      });
      center.add(this.muteCheckBox, gbc);
      // 2 is HORIZONTAL; with weightx 1 the glue soaks up the remaining width so the checkbox
      // stays left at its natural size.
      gbc.fill = 2;
      gbc.weightx = 1.0D;
      gbc.insets.left = 0;
      center.add(Box.createHorizontalGlue(), gbc);
   }

   protected void populate(Preferences preferences) {
      String prefix = this.getOwnerPrefix();
      // The engine is looked up again on every populate, so the duplex check reflects the current
      // engine for this frame.
      AudioEngine engine = AudioEngine.getInstance(this.bean.getAppFrame());
      // Without full duplex the speaker is always muted while talking
      if(!engine.supportsFullDuplex()) {
         // As the locked box stays checked, apply then stores true for mute on such engines.
         this.muteCheckBox.setSelected(true);
         this.muteCheckBox.setEnabled(false);
      } else {
         boolean mute = AudioBean.getPreferredSpeakerMute(prefix, preferences);
         this.muteCheckBox.setSelected(mute);
         this.muteCheckBox.setEnabled(true);
      }

   }

   protected void apply(Preferences preferences) {
      String prefix = this.getOwnerPrefix();
      boolean mute = this.muteCheckBox.isSelected();
      AudioBean.setPreferredSpeakerMute(prefix, preferences, mute);
   }

   protected void reset(Preferences preferences) {
      String prefix = this.getOwnerPrefix();
      // False is written even where full duplex is missing; populate still shows the box checked
      // and locked there.
      AudioBean.setPreferredSpeakerMute(prefix, preferences, false);
   }
}
