package com.dormelio.groupware.recorder.module;

import com.dormelio.groupware.LabelProps;
import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * This class presents the user with preferences pertaining to the record reminder. As in:
 * Show I forgot to record reminder
 */
// CLASS: RecReminderPrefsPanel
public class RecReminderPrefsPanel extends AbstractPreferencesPanel
{
	private static final long				serialVersionUID	= 1L;
	// FIELDS //
	private I18n						i18n;

	private JCheckBox					recordReminderCheckBox;

	private ClientProvider			clientProvider;

	/**
	 * Constructs a new preferences panel for the record reminder settings with the given owner.
	 * 
	 * @param owner
	 *           the panel used to house the preferences panel
	 */
	// CONSTRUCTOR: RecReminderPrefsPanel
	@Inject
	public RecReminderPrefsPanel(PreferencesPanelOwner owner, I18n i18n)
	{
		super(owner, i18n.getString(StringsProperties.REMINDERPREFSPANEL_TITLE));
		this.i18n = i18n;
	}

	// METHOD: initClientProvider
	@Inject
	public void initClientProvider(ClientProvider prov)
	{
		// Guice runs method injection after the constructor, and populate relies on it.
		this.clientProvider = prov;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dormelio.gui.component.AbstractPreferencesPanel#createContent()
	 */
	// METHOD: createContent
	protected void createContent()
	{
		setLayout(new BorderLayout());
		JPanel p = new JPanel(new GridBagLayout());
		add(p, BorderLayout.NORTH);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 100.0;
		recordReminderCheckBox = new JCheckBox();
		recordReminderCheckBox.addActionListener(new ActionListener()
		{
			@Override
			// METHOD: actionPerformed
			public void actionPerformed(ActionEvent e)
			{
				// A click only marks the panel modified; the value is stored when apply runs.
				setModified(true);
			}
		});
		p.add(recordReminderCheckBox, gbc);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dormelio.gui.component.AbstractPreferencesPanel#populate(com.dormelio. util.Preferences)
	 */
	// METHOD: populate
	protected void populate(Preferences preferences) {

		ClientList clients = clientProvider.get().getClientList();
		// The checkbox text names the moderator using the session's label, so it is rebuilt on
		// every populate. clientProvider must be injected by then.
		String mod = LabelProps.get(clients, "Label.moderator");
		recordReminderCheckBox.setText(i18n.getString(StringsProperties.REMINDERPREFSPANEL_REMINDTORECORD, new Object[] { mod }));
		String prefix = getOwnerPrefix();
		// The key is the owner prefix plus ".showRecordReminder". populate, apply and reset must
		// all build the same key.
		String pName = prefix + ".showRecordReminder";
		// A missing setting reads as true, the same value reset writes.
		boolean recordReminderPreference = preferences.getBooleanSetting(pName, true);
		recordReminderCheckBox.setSelected(recordReminderPreference);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dormelio.gui.component.AbstractPreferencesPanel#apply(com.dormelio. util.Preferences)
	 */
	// METHOD: apply
	protected void apply(Preferences preferences)
	{
		String prefix = getOwnerPrefix();
		String pName = prefix + ".showRecordReminder";
		boolean recordReminderPreference = recordReminderCheckBox.isSelected();
		preferences.setSetting(pName, recordReminderPreference);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dormelio.gui.component.AbstractPreferencesPanel#reset(com.dormelio.util .Preferences)
	 */
	// METHOD: reset
	protected void reset(Preferences preferences)
	{
		String prefix = getOwnerPrefix();
		String pName = prefix + ".showRecordReminder";
		boolean recordReminderPreference = true; // default if pref not set.
		// Reset writes true explicitly rather than removing the setting.
		preferences.setSetting(pName, recordReminderPreference);
	}

}
