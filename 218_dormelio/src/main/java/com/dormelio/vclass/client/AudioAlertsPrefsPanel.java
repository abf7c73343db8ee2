/*
 * Builds a preferences page listing every audio alert in a three-column table (name, enabled check
 * box, play button) above a short explanation and two bulk buttons. Rows are held in a lazily
 * created AlertTableModel that keeps each alert paired with a working enabled flag. Edits, the
 * bulk buttons and populate change only these flags. The page marks itself modified through
 * setModified, and apply copies the flags into Preferences under each alert's enabled key.
 * Clicking a preview cell goes through PreviewEditor, which plays the alert of the row being
 * edited.
 */
package com.dormelio.vclass.client;

import com.dormelio.audio.AudioAlert;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.gui.swing.CTable;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.accessibility.AccessibleContext;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class AudioAlertsPrefsPanel extends AbstractPreferencesPanel
{
	private static final boolean HAS_MAC_CLIENT_PROPS =
		Platform.checkOSVersion(202, "10.5+");

	//table column indices
	private static final int COL_NAME		= 0;
	/**
	 * These indices are used both as TableColumn model indexes and in the model's switch
	 * statements, so the two must stay in step.
	 */
	private static final int COL_ENABLED	= 1;
	private static final int COL_PREVIEW	= 2;

	private AlertTableModel tableModel 	= null;
	private CTable alertTable						= null;
	private JScrollPane scroller;
	private I18n i18n;
	private Icon playIcon;

	public AudioAlertsPrefsPanel(PreferencesPanelOwner owner, I18n i18n)
	{
		super(owner, i18n.getString(StringsProperties.AUDIOALERTSPREFS_TITLE));
		this.i18n = i18n;
		playIcon = i18n.getIcon(StringsProperties.AUDIOALERTSPREFS_PLAYICON);
	}

	/**
	 * Builds an explicit column model instead of letting the table create columns, so each column
	 * gets its own header text, renderer and width limit.
	 */
	protected void createContent()
	{
		setLayout(new BorderLayout());

		TableColumnModel colModel = new DefaultTableColumnModel();
		TableColumn col = new TableColumn(COL_NAME);
		col.setHeaderValue(
				i18n.getString(StringsProperties.AUDIOALERTSPREFS_NAMECOLUMN));
		col.setCellRenderer(new NameRenderer());
		colModel.addColumn(col);

		col = new TableColumn(COL_ENABLED);
		col.setHeaderValue(
				i18n.getString(StringsProperties.AUDIOALERTSPREFS_ENABLEDCOLUMN));
		col.setCellRenderer(new EnabledRenderer());
		col.setMaxWidth(100);
		colModel.addColumn(col);

		col = new TableColumn(COL_PREVIEW);
		col.setHeaderValue(
				i18n.getString(StringsProperties.AUDIOALERTSPREFS_PREVIEWCOLUMN));
		col.setMaxWidth(100);
		colModel.addColumn(col);

		alertTable = new CTable(getAlertTableModel(), colModel)
		{
			// Running the key-binding removal after super.updateUI repeats it whenever the UI is
			// reinstalled, for example on a look-and-feel change, which would otherwise bring back
			// the table's space binding.
			public void updateUI()
			{
				super.updateUI();
				GuiUtils.removeKeyBinding(
						KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), this);
			}
		};

		PreviewEditor previewEditor = new PreviewEditor(playIcon);

		// The preview column reports AudioAlert.class from getColumnClass, so these class-keyed
		// defaults apply only to that column. The enabled column keeps the table's default Boolean
		// editor.
		alertTable.setDefaultRenderer(
				AudioAlert.class, new PreviewRenderer(playIcon));
		alertTable.setDefaultEditor(AudioAlert.class, previewEditor);

		alertTable.setColumnAlignment(COL_ENABLED, SwingConstants.CENTER);
		alertTable.setColumnAlignment(COL_PREVIEW, SwingConstants.CENTER);

		// A width of 1 leaves the width to the enclosing layout, while 270 pixels fixes the
		// visible height.
		alertTable.setPreferredScrollableViewportSize(new Dimension(1, 270));

		// The row height must fit both the Boolean check-box editor and the play button. For
		// example, a table row height of 16, a check box of 21 and a 16-pixel icon (20 with
		// padding) give 21.
		int rowHeight = alertTable.getRowHeight();
		TableCellEditor enabledEditor =
				alertTable.getDefaultEditor(Boolean.class);
		int enabledHeight;

		// Each branch takes a height from whatever the editor turns out to be. When there is none,
		// or its component is missing, a fresh JCheckBox is measured instead.
		if (enabledEditor == null)
		{
			enabledHeight = new JCheckBox().getPreferredSize().height;
		}
		else if (enabledEditor instanceof JComponent)
		{
			enabledHeight = ((JComponent)enabledEditor).
					getPreferredSize().height;
		}
		else if (enabledEditor instanceof Component)
		{
			enabledHeight = ((Component)enabledEditor).getHeight();
		}
		else
		{
			Component c = enabledEditor.getTableCellEditorComponent(
					alertTable, Boolean.TRUE, true, 0, COL_ENABLED);

			if (c == null)
			{
				enabledHeight = new JCheckBox().getPreferredSize().height;
			}
			else if (c instanceof JComponent)
			{
				enabledHeight = ((JComponent)c).getPreferredSize().height;
			}
			else
			{
				enabledHeight = c.getHeight();
			}
		}

		rowHeight = Math.max(rowHeight, enabledHeight);
		rowHeight = Math.max(rowHeight, previewEditor.getPreferredRowHeight());
		alertTable.setRowHeight(rowHeight);


		scroller = new JScrollPane(alertTable,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		String expoText = i18n.getString(StringsProperties.AUDIOALERTSPREFS_EXPOSITORYTEXT);
		MultilineLabel exposition = new MultilineLabel(expoText);

		JPanel bottom = new JPanel(new GridBagLayout());
		JButton b;

		GridBagConstraints gbc = new GridBagConstraints();
		// The glue takes all spare width (weightx 1), which pushes the two buttons to the right
		// edge. The same constraints object is reused, because GridBagLayout keeps its own copy on
		// each add.
		gbc.weightx = 1.0d;
		gbc.insets.left = 0;
		bottom.add(Box.createHorizontalGlue(), gbc);

		b = new JButton(i18n.getString(StringsProperties.AUDIOALERTSPREFS_ALLBUTTON));
		b.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				AlertTableModel m = getAlertTableModel();
				Iterator<AlertInfo> itr = m.getInfoIterator();
				AlertInfo info;

				while (itr.hasNext())
				{
					info = itr.next();

					// This also enables rows whose alert is mandatory, which the table itself
					// would not let the user untick or tick. The panel is marked modified even if
					// every row was already enabled.
					info.enabled = true;
				}

				m.fireTableDataChanged();
				setModified(true);
			}
		});
		gbc.weightx = 0.0d;
		gbc.insets.left = 0;
		bottom.add(b, gbc);

		b = new JButton(i18n.getString(StringsProperties.AUDIOALERTSPREFS_STANDARDBUTTON));
		b.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				AlertTableModel m = getAlertTableModel();
				Iterator<AlertInfo> itr = m.getInfoIterator();
				AlertInfo info;

				while (itr.hasNext())
				{
					info = itr.next();

					// The standard set enables exactly the alerts reporting isLegacy and disables
					// all others.
					info.enabled = info.alert.isLegacy();
				}

				m.fireTableDataChanged();
				setModified(true);
			}
		});
		gbc.weightx = 0.0d;
		gbc.insets.left = 6;
		bottom.add(b, gbc);

		JPanel p = new JPanel(new BorderLayout(0, 6));
		// Placing the group in NORTH keeps it at its preferred height instead of stretching the
		// table to fill the page.
		add(p, BorderLayout.NORTH);
		p.add(exposition, BorderLayout.NORTH);
		p.add(scroller, BorderLayout.CENTER);
		p.add(bottom, BorderLayout.SOUTH);
	}

	/**
	 * Replaces each row's flag with the stored setting, falling back to the alert's default when
	 * none is stored. It does not call setModified.
	 */
	protected void populate(Preferences preferences)
	{
		AlertTableModel m = getAlertTableModel();
		Iterator<AlertInfo> itr = m.getInfoIterator();
		AlertInfo info;
		boolean enabled;

		while (itr.hasNext())
		{
			info = itr.next();

			enabled = preferences.getBooleanSetting(info.alert.getEnabledKey(),
					info.alert.isDefaultEnabled());
			info.enabled = enabled;
		}

		m.fireTableDataChanged();
	}

	/**
	 * Writes every row's flag, including mandatory ones, under the alert's enabled key.
	 */
	protected void apply(Preferences preferences)
	{
		AlertTableModel m = getAlertTableModel();
		Iterator<AlertInfo> itr = m.getInfoIterator();
		AlertInfo info;

		while (itr.hasNext())
		{
			info = itr.next();

			preferences.setSetting(info.alert.getEnabledKey(), info.enabled);
		}
	}

	/**
	 * Writes each alert's default into the preferences only; the table rows keep their current
	 * flags.
	 */
	protected void reset(Preferences preferences)
	{
		AlertTableModel m = getAlertTableModel();
		Iterator<AlertInfo> itr = m.getInfoIterator();
		AlertInfo info;

		while (itr.hasNext())
		{
			info = itr.next();

			preferences.setSetting(info.alert.getEnabledKey(),
					info.alert.isDefaultEnabled());
		}
	}

	/**
	 * Created on first use from AudioAlert.getAll(), whose iteration order becomes the row order.
	 * Later calls return the same model.
	 */
	private synchronized AlertTableModel getAlertTableModel()
	{
		if (tableModel == null)
		{
			tableModel = new AlertTableModel(AudioAlert.getAll());
		}
		return tableModel;
	}

	private static class AlertInfo
	{
		AudioAlert alert = null;
		boolean enabled = false;
	}

	private class AlertTableModel extends AbstractTableModel
	{
		private ArrayList<AlertInfo> alertData;

		/**
		 * The initial flags come from each alert's isEnabled(), not from preferences.
		 */
		private AlertTableModel(Collection<AudioAlert> alerts)
		{
			alertData = new ArrayList<AlertInfo>(alerts.size());
			Iterator<AudioAlert> itr = alerts.iterator();
			AudioAlert alert;
			AlertInfo info;

			while (itr.hasNext())
			{
				alert = itr.next();

				info = new AlertInfo();
				info.alert = alert;
				info.enabled = alert.isEnabled();
				alertData.add(info);
			}
		}

		public int getRowCount()
		{
			if (alertData == null)
			{
				return 0;
			}
			else
			{
				return alertData.size();
			}
		}

		public int getColumnCount()
		{
			// Must equal the number of columns added in createContent.
			return 3;
		}

		@SuppressWarnings("unchecked")
		public Class getColumnClass(int col)
		{
			switch (col)
			{
				case COL_NAME:			return String.class;
				case COL_ENABLED:		return Boolean.class;
				case COL_PREVIEW:		return AudioAlert.class;
				default:						return Object.class;
			}
		}

		public boolean isCellEditable(int row, int col)
		{
			if ((row >= 0) && (row < alertData.size()))
			{
				AlertInfo info = alertData.get(row);

				switch (col)
				{
					case COL_NAME:			return false;
					// Mandatory alerts cannot be toggled. The preview cell is editable only so
					// that its editor button receives clicks.
					case COL_ENABLED:		return !info.alert.isMandatory();
					case COL_PREVIEW:   return true;
					default:						return false;
				}
			}
			return false;
		}

		public Object getValueAt(int row, int col)
		{
			if ((row >= 0) && (row < alertData.size()))
			{
				AlertInfo info = alertData.get(row);

				switch (col)
				{
					case COL_NAME:			return info.alert.getName();
					case COL_ENABLED:		return info.enabled ?
												Boolean.TRUE : Boolean.FALSE;
					// Returns the alert itself, which the AudioAlert renderer and PreviewEditor
					// receive as their value.
					case COL_PREVIEW: 	return info.alert;
					default:						return "";
				}
			}
			// Out-of-range rows yield null rather than throwing.
			return null;
		}

		public void setValueAt(Object val, int row, int col)
		{
			if ((row >= 0) && (row < alertData.size()))
			{
				switch (col)
				{
					case COL_ENABLED:
					{
						AlertInfo info = alertData.get(row);

						// The cast assumes the Boolean editor supplied the value. Values for other
						// columns, such as the alert from PreviewEditor, are dropped by the
						// switch.
						info.enabled = ((Boolean)val).booleanValue();
						// Marks modified on every edit, even one that restores the original value.
						setModified(true);
						break;
					}
				}
			}
		}

		private AlertInfo getAlertInfo(int row)
		{
			return alertData.get(row);
		}

		private Iterator<AlertInfo> getInfoIterator()
		{
			return alertData.iterator();
		}

		private void checkModified()
		{
			boolean mod = false;
			Iterator<AlertInfo> itr = alertData.iterator();
			AlertInfo info;

			while (itr.hasNext())
			{
				info = itr.next();

				// Compares each flag with the alert's isEnabled(). It can only set the modified
				// state, never clear it.
				mod |= info.alert.isEnabled() != info.enabled;
			}

			if (mod)
			{
				setModified(true);
			}
		}
	}

	/**
	 * This renderer will present a button in a table cell.
	 */
	private class PreviewRenderer extends JButton implements TableCellRenderer
	{

		/**
		 * An inner, non-static class because it needs the panel's i18n for the accessible name and
		 * description.
		 */
		PreviewRenderer(Icon icon)
		{
			super(icon);
			setOpaque(false);
			setMargin(new Insets(0, 0, 0, 0));
			setContentAreaFilled(false);
			setFocusPainted(false);
			setFocusable(false);
			putClientProperty("JButton.buttonType", "toolbar");

			AccessibleContext ax = getAccessibleContext();
			ax.setAccessibleName(i18n.getString(
					StringsProperties.AUDIOALERTSPREFS_PLAYBTNNAME));
			ax.setAccessibleDescription(i18n.getString(
					StringsProperties.AUDIOALERTSPREFS_PLAYBTNTIP));
		}

		public Component getTableCellRendererComponent(
			JTable table, Object value,
			boolean selected, boolean focused,
			int row, int col)
		{
			// The one-pixel empty border on unfocused cells pairs with the focus border so the
			// button keeps a consistent inset. The same instance is returned for every row, and
			// the value is ignored.
			if (focused)
			{
				setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
			}
			else
			{
				setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			}

			return this;
		}
	}


	private static class NameRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table,
				Object value,
				boolean selected,
				boolean focused,
				int row,
				int column)
		{
			super.getTableCellRendererComponent(table, value, selected,
					focused, row, column);

			// Taking the table's colors instead of the selection colors means selected rows are
			// not highlighted in this column.
			setForeground(table.getForeground());
			setBackground(table.getBackground());

			if (focused)
			{
				setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
			}
			else
			{
				setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			}
			return this;
		}
	}


	private static class EnabledRenderer extends JCheckBox
		implements TableCellRenderer
	{
		public EnabledRenderer()
		{
			setHorizontalAlignment(CENTER);
			// JCheckBox does not paint its border by default, and without this the focus border
			// set below would not show.
			setBorderPainted(true);
		}
		public Component getTableCellRendererComponent(JTable table,
				Object value,
				boolean selected,
				boolean focused,
				int row,
				int column)
		{
			// Any value that is not a Boolean, including null, shows as unchecked.
			if (value instanceof Boolean)
			{
				setSelected((Boolean)value);
			}
			else
			{
				setSelected(false);
			}

			setForeground(table.getForeground());
			setBackground(table.getBackground());

			if (focused)
			{
				setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
			}
			else
			{
				setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			}
			return this;
		}
	}


	private static class PreviewEditor extends AbstractCellEditor
		implements TableCellEditor, ActionListener
	{
		private JButton editorBtn;
		/**
		 * Holds the alert of the row most recently handed to getTableCellEditorComponent, and that
		 * alert is played when the button is clicked.
		 */
		private AudioAlert alert;

		PreviewEditor(Icon icon)
		{
			editorBtn = new JButton(icon);
			editorBtn.setOpaque(false);
			editorBtn.setMargin(new Insets(0, 0, 0, 0));
			editorBtn.setContentAreaFilled(false);
			editorBtn.setFocusPainted(false);
			editorBtn.setFocusable(false);
			editorBtn.putClientProperty("JButton.buttonType", "toolbar");
			editorBtn.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
			editorBtn.addActionListener(this);
		}

		int getPreferredRowHeight()
		{
			// Adds 4 pixels to the icon height, so a 16-pixel icon asks for a 20-pixel row.
			return editorBtn.getIcon().getIconHeight() + 4;
		}

		public Object getCellEditorValue()
		{
			return alert;
		}

		public Component getTableCellEditorComponent(
				JTable table, Object value, boolean selected, int row, int col)
		{
			if (value instanceof AudioAlert)
			{
				alert = (AudioAlert)value;
			}
			else
			{
				alert = null;
			}

			return editorBtn;
		}

		public void actionPerformed(ActionEvent ev)
		{
			if (alert != null)
			{
				// Only runs when the edited cell held an AudioAlert; otherwise the click does
				// nothing.
				alert.previewCustomSound();
			}
		}
	}
}
