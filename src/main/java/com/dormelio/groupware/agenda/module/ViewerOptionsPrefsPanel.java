/*
 * A preferences panel for Agenda viewer options, holding five check boxes and two color pickers.
 * createContent builds the components and wires each one so that a click, or a "color" property
 * change on a picker, marks the panel modified. populate copies stored values into the components
 * through AgendaPreferences, and apply writes the component values back, both under the owner
 * prefix. reset writes fixed defaults straight into the preferences and leaves the components
 * alone. The component fields are assigned only in createContent, so populate and apply depend on
 * it having run first.
 */
package com.dormelio.groupware.agenda.module;

import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.component.CColorPicker;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * ViewerOptionsPrefsPanel - options preferences panel for Agenda module.
 *
 */
class ViewerOptionsPrefsPanel
	extends AbstractPreferencesPanel
{
	/** localized resources */
	private I18n i18n;

	/**
	 * Each field stays null until createContent assigns it, so populate or apply would throw a
	 * NullPointerException if called before createContent.
	 */
	private JCheckBox openDisplaysAgendaBox;
	private JCheckBox executeBackwardBox;
	private JCheckBox executeRandomlyBox;
	private JCheckBox clickCurrentsNodeBox;
	private JCheckBox suppressActionErrorsBox;
	private CColorPicker coveredNodeColorPicker;
	private CColorPicker actionHyperlinkColorPicker;


	/**
	 * Creates a options panel for Agenda preferences.
	 *
	 * @param module             the module to pick up preferences from
	 * @param i18n               the i18n for localized text
	 */
	public ViewerOptionsPrefsPanel(AgendaModule module, I18n i18n)
	{
		super(module, i18n.getString("ViewerOptions.title"));
		this.i18n = i18n;
	}


	/**
	 * Create the panel.
	 */
	protected void createContent()
	{
		setLayout(new GridBagLayout());

		GridBagConstraints gbc;

		// Open displays its agenda
		gbc = new GridBagConstraints();
		// Every check box row spans all five grid columns and is anchored west. The color rows
		// further down split the same five columns into a two-column label and a three-column
		// picker, so their gridwidths must still add up to five.
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.gridwidth = 5;
		gbc.weightx = 100;
		gbc.insets.left = 0;
		openDisplaysAgendaBox =
			new JCheckBox(i18n.getString(
				"ViewerOptions.openDisplaysAgendaBox"));
		openDisplaysAgendaBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Any click marks the panel modified, even one that returns the box to its stored
				// state.
				setModified(true);
			}
		});
		add(openDisplaysAgendaBox, gbc);

		// Progressing backward executes nodes
		gbc.gridy++;
		// One GridBagConstraints is reused for every row, so each field is set again here. Setting
		// insets.top to 6 from the second row on spaces the rows apart, while the first row keeps
		// a top inset of 0.
		gbc.insets.top = 6;
		gbc.gridx = 0;
		gbc.gridwidth = 5;
		gbc.weightx = 100;
		gbc.insets.left = 0;
		executeBackwardBox =
			new JCheckBox(i18n.getString("ViewerOptions.executeNodesBackwardBox"));
		executeBackwardBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setModified(true);
			}
		});
		add(executeBackwardBox, gbc);

		// Progressing randomly executes nodes
		gbc.gridy++;
		gbc.insets.top = 6;
		gbc.gridx = 0;
		gbc.gridwidth = 5;
		gbc.weightx = 100;
		gbc.insets.left = 0;
		executeRandomlyBox =
			new JCheckBox(i18n.getString("ViewerOptions.executeNodesRandomlyBox"));
		executeRandomlyBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setModified(true);
			}
		});
		add(executeRandomlyBox, gbc);

		// Clicking a node marks it as current
		gbc.gridy++;
		gbc.insets.top = 6;
		gbc.gridx = 0;
		gbc.gridwidth = 5;
		gbc.weightx = 100;
		gbc.insets.left = 0;
		clickCurrentsNodeBox =
			new JCheckBox(i18n.getString("ViewerOptions.clickCurrentsNodeBox"));
		clickCurrentsNodeBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setModified(true);
			}
		});
		add(clickCurrentsNodeBox, gbc);

		// Suppress action errors
		gbc.gridy++;
		gbc.insets.top = 6;
		gbc.gridx = 0;
		gbc.gridwidth = 5;
		gbc.weightx = 100;
		gbc.insets.left = 0;
		suppressActionErrorsBox =
			new JCheckBox(i18n.getString("ViewerOptions.suppressActionErrorsBox"));
		suppressActionErrorsBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setModified(true);
			}
		});
		add(suppressActionErrorsBox, gbc);

		// covered item color
		gbc.gridy++;
		gbc.insets.top = 6;
		gbc.gridx = 0;
		// The label takes columns 0 and 1 with weightx 0, so all extra horizontal space goes to
		// the picker in columns 2 to 4, which has weightx 100.
		gbc.gridwidth = 2;
		gbc.weightx = 0;
		gbc.insets.left = 0;
		add(new JLabel(i18n.getString("ViewerOptions.coveredItemColorLabel")), gbc);
		gbc.gridx = 2;
		gbc.gridwidth = 3;
		gbc.weightx = 100;
		gbc.insets.left = 6;
		coveredNodeColorPicker = new CColorPicker();
		coveredNodeColorPicker.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				// Only the "color" property counts as an edit. Any other bound property the picker
				// fires is ignored.
				if (e.getPropertyName().equals("color"))
				{
					setModified(true);
				}
			}
		});
		add(coveredNodeColorPicker, gbc);

		// action hyperlink color
		gbc.gridy++;
		gbc.insets.top = 6;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.weightx = 0;
		gbc.insets.left = 0;
		add(new JLabel(i18n.getString(
			"ViewerOptions.actionHyperlinkColorLabel")), gbc);
		gbc.gridx = 2;
		gbc.gridwidth = 3;
		gbc.weightx = 100;
		gbc.insets.left = 6;
		actionHyperlinkColorPicker = new CColorPicker();
		actionHyperlinkColorPicker.addPropertyChangeListener(
			new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent e)
				{
					if (e.getPropertyName().equals("color"))
					{
						setModified(true);
					}
				}
			});
		add(actionHyperlinkColorPicker, gbc);
	}


	/**
	 * Populate components with values from the given preferences.
	 *
	 * @param preferences  the preferences to pick values from
	 */
	protected void populate(Preferences preferences)
	{
		// Every AgendaPreferences call gets the same owner prefix, so values read here, written in
		// apply and written in reset all address the same entries.
		String prefix = getOwnerPrefix();

		openDisplaysAgendaBox.setSelected(
			AgendaPreferences.isOpenFunctionDisplaysAgenda(prefix, preferences));
		executeBackwardBox.setSelected(
			AgendaPreferences.isProgressingBackwardExecutesNodes(prefix,
				preferences));
		executeRandomlyBox.setSelected(
			AgendaPreferences.isProgressingRandomlyExecutesNodes(prefix,
				preferences));
		clickCurrentsNodeBox.setSelected(
			AgendaPreferences.isClickingNodeMarksAsCurrent(prefix, preferences));
		suppressActionErrorsBox.setSelected(
			AgendaPreferences.isSuppressActionErrors(prefix, preferences));
		coveredNodeColorPicker.setColor(AgendaPreferences.getCoveredNodeColor(
			prefix, preferences));
		actionHyperlinkColorPicker.setColor(AgendaPreferences.getActionHyperlinkColor(
			prefix, preferences));
	}


	/**
	 * Apply all the options to the given preferences.
	 *
	 * @param preferences  the preferences to change
	 */
	protected void apply(Preferences preferences)
	{
		String prefix = getOwnerPrefix();

		// The single selected variable is reused for each check box in turn. All five boolean
		// options are written on every apply, whether or not they changed.
		boolean selected = openDisplaysAgendaBox.isSelected();
		AgendaPreferences.setOpenFunctionDisplaysAgenda(prefix, preferences,
			selected);

		selected = executeBackwardBox.isSelected();
		AgendaPreferences.setProgressingBackwardExecutesNodes(prefix, preferences,
			selected);

		selected = executeRandomlyBox.isSelected();
		AgendaPreferences.setProgressingRandomlyExecutesNodes(prefix, preferences,
			selected);

		selected = clickCurrentsNodeBox.isSelected();
		AgendaPreferences.setClickingNodeMarksAsCurrent(prefix, preferences,
			selected);

		selected = suppressActionErrorsBox.isSelected();
		AgendaPreferences.setSuppressActionErrors(prefix, preferences, selected);

		// A null color from a picker is skipped, so the stored color stays as it was instead of
		// being cleared. The check boxes have no such guard.
		Color color = coveredNodeColorPicker.getColor();
		if (color != null)
		{
			AgendaPreferences.setCoveredNodeColor(prefix, preferences, color);
		}

		color = actionHyperlinkColorPicker.getColor();
		if (color != null)
		{
			AgendaPreferences.setActionHyperlinkColor(prefix, preferences, color);
		}
	}


	/**
	 * Reset all preferences to default values.
	 *
	 * @param preferences  the preferences to reset
	 */
	protected void reset(Preferences preferences)
	{
		// Defaults are written directly to the preferences and no component is updated here.
		// Opening a node's agenda, backward execution and click-to-current default to true, while
		// random execution and error suppression default to false. The two colors take the
		// AgendaPreferences default constants.
		String prefix = getOwnerPrefix();
		AgendaPreferences.setOpenFunctionDisplaysAgenda(prefix, preferences, true);
		AgendaPreferences.setProgressingBackwardExecutesNodes(prefix, preferences,
			true);
		AgendaPreferences.setProgressingRandomlyExecutesNodes(prefix, preferences,
			false);
		AgendaPreferences.setClickingNodeMarksAsCurrent(prefix, preferences,
			true);
		AgendaPreferences.setSuppressActionErrors(prefix, preferences, false);
		AgendaPreferences.setCoveredNodeColor(prefix, preferences,
			AgendaPreferences.COVERED_NODE_COLOR_DEFAULT);
		AgendaPreferences.setActionHyperlinkColor(prefix, preferences,
			AgendaPreferences.ACTION_HYPERLINK_COLOR_DEFAULT);
	}
}
