/*
 * Preferences page with one check box for the Web bean's popup suppression setting, stored under
 * the owner prefix plus WebBean.POPUP_SUPPRESS_PREF. createContent builds the box, populate copies
 * the stored value into it, apply writes the box back, and reset stores true. Any click on the box
 * marks the panel modified.
 */
package com.dormelio.groupware.web.module;

import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A preferences panel that allows users to set the popup suppression status. If this panel is
 * present in the Preferences Dialog, the option will be available. If this panel is absent, the
 * setting will not be changeable.
 * 
 */
class PopupSuppressionPrefsPanel extends AbstractPreferencesPanel{
	private I18n i18n;
	
	/**
	 * Created in createContent, so populate and apply need createContent to have run first.
	 */
	private JCheckBox popupSuppressChkBox;
	
	@Inject
	public PopupSuppressionPrefsPanel(PreferencesPanelOwner owner, I18n i18n){
		// The title is looked up through the parameter; the field is kept for createContent's
		// later lookups.
		super(owner, i18n.getString(StringsProperties.POPUPSUPPRESSPREFS_TITLE));
		this.i18n = i18n;
	}

	protected void createContent(){
		setLayout(new BorderLayout());
		JPanel p = new JPanel(new BorderLayout(0, 10));
		add(p, BorderLayout.NORTH);
		
		MultilineLabel exposition = new MultilineLabel();
		exposition.setText(i18n.getString(StringsProperties.POPUPSUPPRESSPREFS_EXPOSITION));
		p.add(exposition, BorderLayout.NORTH);
		
		JPanel center = new JPanel(new GridBagLayout());
		p.add(center, BorderLayout.CENTER);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		
		String name = i18n.getString(StringsProperties.POPUPSUPPRESSPREFS_CHKBOXTITLE);
		popupSuppressChkBox = new JCheckBox(name);
		String toolTip = i18n.getString(StringsProperties.POPUPSUPPRESSPREFS_CHKBOXTIP);
		popupSuppressChkBox.setToolTipText(toolTip);
		popupSuppressChkBox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Any click marks the panel modified, even one that returns the box to its stored
				// value.
				PopupSuppressionPrefsPanel.this.setModified(true);
			}
		});
		center.add(popupSuppressChkBox, gbc);

		// The glue takes all spare width, which keeps the check box at the west edge.
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.insets.left = 0;
		center.add(Box.createHorizontalGlue(), gbc);		
	}

	/*
	 * @see com.dormelio.gui.component.AbstractPreferencesPanel#populate(com.dormelio.util.Preferences)
	 */
	protected void populate(Preferences prefs){
		String prop = getOwnerPrefix() + WebBean.POPUP_SUPPRESS_PREF;
		// A missing setting reads as true, the same value reset stores, so suppression is on by
		// default.
		boolean suppress = prefs.getBooleanSetting(prop, true);
		popupSuppressChkBox.setSelected(suppress);
	}

	/*
	 * @see com.dormelio.gui.component.AbstractPreferencesPanel#apply(com.dormelio.util.Preferences)
	 */
	protected void apply(Preferences prefs){
		String prop = getOwnerPrefix() + WebBean.POPUP_SUPPRESS_PREF;
		boolean suppress = popupSuppressChkBox.isSelected();
		prefs.setSetting(prop, suppress);
	}

	/*
	 * @see com.dormelio.gui.component.AbstractPreferencesPanel#reset(com.dormelio.util.Preferences)
	 */
	protected void reset(Preferences prefs){
		String prop = getOwnerPrefix() + WebBean.POPUP_SUPPRESS_PREF;
		// Reset writes true straight into the preferences instead of only changing the check box.
		boolean suppress = true;
		prefs.setSetting(prop, suppress);

	}
}
