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

/**
 * The AGC and peak limiter settings page of the audio preferences dialog.
 * <p>
 * This page contains controls for both AGC and peak limiter settings.
 */
class ALCPrefsPanel extends AbstractPreferencesPanel
{
	private I18n i18n;

	private JCheckBox peakLimiterCheckBox;
	private JCheckBox automaticLevelControlCheckBox;

	/**
	 * Constructs a <code>ALCPrefsPanel</code>.
	 * 
	 * @param owner
	 *            the owning dialog
	 * @param i18n
	 *            i18n string lookup
	 */
	public ALCPrefsPanel(PreferencesPanelOwner owner, I18n i18n)
	{
		// The title is looked up through the parameter, because the field cannot be assigned
		// before super runs.
		super(owner, i18n.getString(StringsProperties.ALC_TITLE));
		this.i18n = i18n;
	}

	/**
	 * Creates the visible elements of the panel.
	 */
	protected void createContent()
	{
		setLayout(new BorderLayout());

		JPanel panel = new JPanel(new BorderLayout(0, 10));
		add(panel, BorderLayout.NORTH);

		panel.add(new MultilineLabel(i18n.getString(StringsProperties.ALC_ALCMSG)),
				BorderLayout.NORTH);

		// One shared listener marks the page modified on any click of either box, whatever the new
		// state.
		ActionListener al = new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				setModified(true);
			}
		};

		JPanel center = new JPanel(new GridBagLayout());
		panel.add(center, BorderLayout.CENTER);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;

		gbc.gridy = 0;
		gbc.insets.left = 0;
		peakLimiterCheckBox = new JCheckBox(i18n.getString(StringsProperties.ALC_PEAKLIMIT));
		peakLimiterCheckBox.addActionListener(al);
		center.add(peakLimiterCheckBox, gbc);

		gbc.gridy = 1;
		// gbc is shared, so this 6 px top inset also applies to the glue added below.
		gbc.insets.top = 6;
		gbc.insets.left = 0;
		automaticLevelControlCheckBox = new JCheckBox(
				i18n.getString(StringsProperties.ALC_AGC));
		automaticLevelControlCheckBox.addActionListener(al);
		center.add(automaticLevelControlCheckBox, gbc);

		// gridy is still 1, so the glue goes on the AGC row. Its weight takes the spare width,
		// which keeps both boxes at the left edge.
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1d;
		gbc.insets.left = 0;
		center.add(Box.createHorizontalGlue(), gbc);
	}

	/**
	 * Sets the components of the panel from the values in the supplied preferences.
	 * 
	 * @param map
	 *            the preferences to read
	 */
	protected void populate(Preferences map)
	{
		// populate, apply and reset all read and write under the same owner prefix.
		String prefix = getOwnerPrefix();

		// Peak limiter
		peakLimiterCheckBox.setSelected(AudioBean.getPreferredPeakLimiter(prefix, map));

		// AGC
		automaticLevelControlCheckBox.setSelected(AudioBean.getPreferredAGC(prefix, map));
	}

	/**
	 * Update the values in the preferences to match the panel values.
	 * 
	 * @param map
	 *            the preferences to update
	 */
	protected void apply(Preferences map)
	{
		String prefix = getOwnerPrefix();

		// Peak limiter
		AudioBean.setPreferredPeakLimiter(prefix, map, peakLimiterCheckBox.isSelected());

		// AGC
		AudioBean.setPreferredAGC(prefix, map, automaticLevelControlCheckBox
				.isSelected());

	}

	/**
	 * Reset the preferences to factory default values.
	 * 
	 * @param map
	 *            the preferences to reset
	 */
	protected void reset(Preferences map)
	{
		String prefix = getOwnerPrefix();
		// The factory default turns both the peak limiter and AGC on.
		AudioBean.setPreferredPeakLimiter(prefix, map, true);
		AudioBean.setPreferredAGC(prefix, map, true);
	}

}
