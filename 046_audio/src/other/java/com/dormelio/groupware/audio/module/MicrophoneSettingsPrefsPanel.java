/*
 * Shows the microphone options as a Swing grid, loads them from a Preferences store, writes them
 * back, and resets the store to defaults. Every read and write goes through AudioBean static
 * accessors keyed by the owner's prefix. Each control's listener only marks the panel as modified.
 * Two settings are stored in a different form from how they are shown: the transmit-silence box is
 * the inverse of silence suppression, and the wide-range button stands for the gain boost setting.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.component.InvalidPreferenceSettingException;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

class MicrophoneSettingsPrefsPanel extends AbstractPreferencesPanel
{
	private I18n i18n;
	private JCheckBox gainControlBox;
	private JCheckBox peakLimiterBox;
	private JRadioButton narrowRangeButton;
	private JRadioButton wideRangeButton;
	private JCheckBox transmitSilenceBox;
	private JCheckBox boostBox;
	private JComboBox sampleRatePopup;

	public MicrophoneSettingsPrefsPanel(PreferencesPanelOwner owner, I18n i18n)
	{
		super(owner, i18n.getString(StringsProperties.MICROPHONESETTINGS_TITLE));

		this.i18n = i18n;

		// Built here, not in createContent, so setMicrophoneBoostSettingVisible can be called
		// before the content exists. It starts hidden, and populate, apply and reset skip the
		// boost preference while it stays hidden.
		boostBox = new JCheckBox();
		boostBox.setVisible(false);
	}

	protected void createContent()
	{
		// Rows are stacked by incrementing gridy. Each row resets gridx, gridwidth and insets
		// because one GridBagConstraints object is reused for every add call.
		setLayout(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0d;

		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.insets.top = 0;
		gbc.insets.left = 0;
		gainControlBox = new JCheckBox(i18n.
			getString(StringsProperties.MICROPHONESETTINGS_GAINCONTROLBOX));
		gainControlBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setModified(true);
			}
		} );
		add(gainControlBox, gbc);

		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.insets.top = 12;
		gbc.insets.left = 0;
		peakLimiterBox = new JCheckBox(i18n.
			getString(StringsProperties.MICROPHONESETTINGS_PEAKLIMITERBOX));
		peakLimiterBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setModified(true);

				// The range buttons only matter with the peak limiter on, so their enabled state
				// follows its selection; populate applies the same rule when loading.
				boolean en = peakLimiterBox.isSelected();
				narrowRangeButton.setEnabled(en);
				wideRangeButton.setEnabled(en);
			}
		} );
		add(peakLimiterBox, gbc);

		// Grouping makes narrow and wide mutually exclusive, so apply only needs to store whether
		// wide is selected.
		ButtonGroup grp = new ButtonGroup();

		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.insets.top = 4;
		gbc.insets.left = 20;
		narrowRangeButton = new JRadioButton(i18n.
			getString(StringsProperties.MICROPHONESETTINGS_NARROWRANGEBUTTON));
		narrowRangeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setModified(true);
			}
		} );
		grp.add(narrowRangeButton);
		add(narrowRangeButton, gbc);

		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.insets.top = 2;
		gbc.insets.left = 20;
		wideRangeButton = new JRadioButton(i18n.
				getString(StringsProperties.MICROPHONESETTINGS_WIDERANGEBUTTON));
		wideRangeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setModified(true);
			}
		} );
		grp.add(wideRangeButton);
		add(wideRangeButton, gbc);

		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.insets.top = 12;
		gbc.insets.left = 0;
		transmitSilenceBox = new JCheckBox(i18n.
			getString(StringsProperties.MICROPHONESETTINGS_TRANSMITSILENCEBOX));
		transmitSilenceBox.getAccessibleContext().setAccessibleDescription(
			i18n.getString(StringsProperties.MICROPHONESETTINGS_TRANSMITSILENCETEXT));
		transmitSilenceBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setModified(true);
			}
		} );
		add(transmitSilenceBox, gbc);

		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.insets.top = 4;
		gbc.insets.left = 26;
		// Horizontal fill lets the multiline text span the row. Fill goes back to NONE right after
		// so later rows are not stretched.
		gbc.fill = GridBagConstraints.HORIZONTAL;
		MultilineLabel text = new MultilineLabel(i18n.
				getString(StringsProperties.MICROPHONESETTINGS_TRANSMITSILENCETEXT));
		Font f = text.getFont();
		// The product is divided as integers before the float cast, so size 12 gives 11 and size
		// 13 gives 143 / 12 = 11.
		text.setFont(f.deriveFont((float)(f.getSize() * 11 / 12)));

		add(text, gbc);
		gbc.fill = GridBagConstraints.NONE;

		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.insets.top = 12;
		gbc.insets.left = 0;
		boostBox.setText(i18n.
			getString(StringsProperties.MICROPHONESETTINGS_BOOSTBOX));
		boostBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setModified(true);
			}
		} );
		add(boostBox, gbc);

		// A rate r is shown as "r Hz". Populate builds the same string to select an item and apply
		// strips the suffix, so all three formats must match.
		String[] rates = new String[AudioBean.SAMP_RATES.length];
		for (int i = 0; i < AudioBean.SAMP_RATES.length; i++)
			rates[i] = AudioBean.SAMP_RATES[i] + " Hz"; //$NON-NLS-1$

		gbc.gridy++;
		gbc.insets.top = 12;

		gbc.gridx = 0;
		gbc.gridwidth = 1;
		// Zero weight keeps the label column at its natural width, so the popup column takes any
		// extra space.
		gbc.weightx = 0.0d;
		gbc.insets.left = 0;
		JLabel l = new JLabel(i18n.
			getString(StringsProperties.MICROPHONESETTINGS_SAMPLERATELABEL));
		add(l, gbc);

		gbc.gridx = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 1.0d;
		gbc.insets.left = 6;
		sampleRatePopup = new JComboBox<String>(rates);
		sampleRatePopup.getAccessibleContext().setAccessibleDescription(
				i18n.getString(StringsProperties.MICROPHONESETTINGS_SAMPLERATETEXT));
		sampleRatePopup.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setModified(true);
			}
		} );
		l.setLabelFor(sampleRatePopup);
		add(sampleRatePopup, gbc);

		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.insets.top = 4;
		gbc.insets.left = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		text = new MultilineLabel(i18n.
				getString(StringsProperties.MICROPHONESETTINGS_SAMPLERATETEXT));
		f = text.getFont();
		text.setFont(f.deriveFont((float)(f.getSize() * 11 / 12)));

		add(text, gbc);
		gbc.fill = GridBagConstraints.NONE;
	}

	/**
	 * This visibility also decides whether populate, apply and reset touch the boost preference.
	 */
	public void setMicrophoneBoostSettingVisible(boolean visible)
	{
		boostBox.setVisible(visible);
	}

	protected void populate(Preferences preferences)
	{
		String prefix = getOwnerPrefix();
		gainControlBox.setSelected(AudioBean.getPreferredAGC(prefix, preferences));

		boolean en = AudioBean.getPreferredPeakLimiter(prefix, preferences);
		peakLimiterBox.setSelected(en);
		narrowRangeButton.setEnabled(en);
		wideRangeButton.setEnabled(en);
		// True selects wide and false selects narrow, so one button is always selected even while
		// both are disabled.
		if (AudioBean.getPreferredGainBoost(prefix, preferences))
			wideRangeButton.setSelected(true);
		else
			narrowRangeButton.setSelected(true);

		// Inverted: when silence suppression is on, the transmit-silence box is cleared.
		transmitSilenceBox.setSelected(
			!AudioBean.getPreferredSilenceSuppression(prefix, preferences));
		if (boostBox.isVisible())
			boostBox.setSelected(AudioBean.getPreferredMikeBoost(prefix, preferences));

		int rate = AudioBean.getPreferredMikeSampleRate(prefix, preferences);
		// If no item matches the stored rate, the non-editable combo box keeps its current
		// selection.
		sampleRatePopup.setSelectedItem(rate + " Hz"); //$NON-NLS-1$
	}

	protected void apply(Preferences preferences)
		throws InvalidPreferenceSettingException
	{
		String prefix = getOwnerPrefix();
		AudioBean.setPreferredAGC(prefix, preferences, gainControlBox.isSelected());
		AudioBean.setPreferredPeakLimiter(prefix, preferences, peakLimiterBox.isSelected());
		// Narrow stores false. The value is saved even while the limiter is off and the buttons
		// are disabled.
		AudioBean.setPreferredGainBoost(prefix, preferences, wideRangeButton.isSelected());
		AudioBean.setPreferredSilenceSuppression(prefix, preferences,
			!transmitSilenceBox.isSelected());
		if (boostBox.isVisible())
			AudioBean.setPreferredMikeBoost(prefix, preferences, boostBox.isSelected());

		// This fallback is used when nothing is selected or the text fails to parse.
		int rate = 44100;
		String item = (String)sampleRatePopup.getSelectedItem();
		if (item != null)
		{
			try
			{
				// Strips the three-character suffix, so "r Hz" yields r; a parse failure leaves
				// 44100 in place.
				rate = Integer.parseInt(item.substring(0, item.length() - " Hz".length())); //$NON-NLS-1$
			}
			catch (NumberFormatException ex)
			{
				// This should never happen
			}
		}

		AudioBean.setPreferredMikeSampleRate(prefix, preferences, rate);
	}

	/**
	 * Writes the defaults to the preferences, not to the controls. The boost default is written
	 * only while its box is visible.
	 */
	protected void reset(Preferences preferences)
	{
		String prefix = getOwnerPrefix();
		AudioBean.setPreferredAGC(prefix, preferences, true);
		AudioBean.setPreferredPeakLimiter(prefix, preferences, true);
		AudioBean.setPreferredGainBoost(prefix, preferences, true);
		AudioBean.setPreferredSilenceSuppression(prefix, preferences, true);
		if (boostBox.isVisible())
			AudioBean.setPreferredMikeBoost(prefix, preferences, false);
		AudioBean.setPreferredMikeSampleRate(prefix, preferences, 44100);
	}

}
