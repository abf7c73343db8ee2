package com.dormelio.groupware.activity.module;

import com.dormelio.groupware.activity.module.model.ActivityDisplayStateModel;
import com.dormelio.groupware.activity.module.model.ActivityTypeConfig;
import com.dormelio.classroom.client.messaging.MessagePublisherMetadata;
import com.dormelio.classroom.client.messaging.MessageType;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.component.InvalidPreferenceSettingException;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.swing.CTable;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Implementation of the preferences panel for editing message type display
 * filters.
 */
@Singleton
public class MessageFilterPrefsPanel extends AbstractPreferencesPanel
{
	/** Table model containing the table's rows and columns */
	private DefaultTableModel tableModel;

	/** Current activity display state model */
	private ActivityDisplayStateModel uiModel;

	/** Standardized string resolver */
	private static I18n i18n = I18n.create(MessageFilterPrefsPanel.class);

	/** Indicates no change in the default message type filter */
	private final String NONE = i18n.getString(
		StringsProperties.MESSAGEFILTERPREFS_UNCHANGED);

	/** Indicates a change in the default message type filter to show always */
	private final String ALWAYS = i18n.getString(
		StringsProperties.MESSAGEFILTERPREFS_ALWAYS);

	/** Indicates a change in the default message type filter to show never */
	private final String NEVER = i18n.getString(
		StringsProperties.MESSAGEFILTERPREFS_NEVER);

	/**
	 * Create a message type default display filter preferences pane and inject
	 * dependencies.
	 *
	 * @param module our controlling module
	 */
	@Inject
	public MessageFilterPrefsPanel(ActivityModule module)
	{
		// The title comes from the string resources under the MESSAGEFILTERPREFS_TITLE key.
		super(module, i18n.getString(StringsProperties.MESSAGEFILTERPREFS_TITLE));
	}

	/**
	 * Instruct being-configured module to inject our activity display state
	 * model.
	 *
	 * @param model ActivityDisplayStateModel instance to be injected
	 */
	@Inject
	public void initActivityDisplayStateModel(ActivityDisplayStateModel model)
	{
		uiModel = model;
	}

	/**
	 * Create user-interface components of panel.
	 */
	@Override
	protected void createContent()
	{
		// Configure layout manager
		setLayout(new BorderLayout(0, 6));

		// Provide an explanatory note at the top of panel
		add(new MultilineLabel(i18n.getString(
			StringsProperties.MESSAGEFILTERPREFS_EXPLANATION)), BorderLayout.NORTH);

		// Define columns
		TableColumnModel cm = new DefaultTableColumnModel();
		TableColumn col = new TableColumn(0);
		col.setHeaderValue(i18n.getString(
			StringsProperties.MESSAGEFILTERPREFS_EVENTCOLUMN));
		cm.addColumn(col);
		col = new TableColumn(1);
		col.setHeaderValue(i18n.getString(
			StringsProperties.MESSAGEFILTERPREFS_DISPLAYCOLUMN));
		// The display column is kept between 130 and 200 pixels. The event column takes the rest
		// of the width.
		col.setMinWidth(130);
		col.setMaxWidth(200);
		final JComboBox cb = new JComboBox();
		cb.putClientProperty("JComponent.sizeVariant", "small");
		cb.addItem(NONE);
		cb.addItem(ALWAYS);
		cb.addItem(NEVER);
		cb.addAncestorListener(new AncestorListener()
			{
				public void ancestorAdded(AncestorEvent event)
				{
					// When the editor combo is shown in the table, focus moves to it so it takes
					// keys at once.
					cb.requestFocusInWindow();
				}

				public void ancestorMoved(AncestorEvent event)
				{
				}

				public void ancestorRemoved(AncestorEvent event)
				{
				}
			});
		// The editor combo offers the same three String instances that apply compares against.
		col.setCellEditor(new DefaultCellEditor(cb));
		cm.addColumn(col);

		// Create table model
		tableModel =  new DefaultTableModel(0, 2)
			{
				@Override
				public boolean isCellEditable(int row, int column)
				{
					// Publisher header rows carry null in the display column, so only message type
					// rows can be edited.
					return column == 1 && getValueAt(row, column) != null;
				}

				@Override
				public void setValueAt(Object value, int row, int column)
				{
					// Identity check: picking the same choice again hands back the same String
					// instance, so the panel is not marked modified.
					if (value != getValueAt(row, column))
					{
						super.setValueAt(value, row, column);
						setModified(true);
					}
				}
			};

		// Create table and add it to panel
		CTable t = new CTable(tableModel, cm)
			{
				@Override
				public void updateUI()
				{
					super.updateUI();
					// updateUI reinstalls the look-and-feel key bindings, so the space binding is
					// removed again after each reinstall.
					GuiUtils.removeKeyBinding(KeyStroke.getKeyStroke(
						KeyEvent.VK_SPACE, 0), this);
				}
			};
		// A width of 1 leaves the width to the layout; only the 300-pixel height is a real
		// preference.
		t.setPreferredScrollableViewportSize(new Dimension(1, 300));

		CellRenderer r = new CellRenderer();
		t.setDefaultRenderer(Object.class, r);
		// Rows are sized to the combo renderer so a choice fits without clipping.
		t.setRowHeight(r.getPreferredHeight());

		final JScrollPane sp = new JScrollPane(t, JScrollPane.
			VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		add(sp);
	}

	/**
	 * Populate the table with the list of message types configured for our
	 * activity module instance.
	 *
	 * @param preferences the current common preferences
	 */
	@Override
	protected void populate(Preferences preferences)
	{
		// Rows are cleared first so repeated populate calls do not add duplicate rows.
		tableModel.setRowCount(0);
		String prefix = getOwnerPrefix();
		List<String> incs = ActivityTypeConfig.getIncludedMessages(prefix,
			preferences);
		List<String> excs = ActivityTypeConfig.getExcludedMessages(prefix,
			preferences);
		List<MessagePublisherMetadata> pubs = uiModel.getAllPublishers();
		MessagePublisherMetadata[] sortedPubs =
			pubs.toArray(new MessagePublisherMetadata[0]);
		Arrays.sort(sortedPubs, new Comparator<MessagePublisherMetadata>()
			{
				public int compare(MessagePublisherMetadata pub1,
					MessagePublisherMetadata pub2)
				{
					return pub1.getModuleDisplayName().compareTo(
						pub2.getModuleDisplayName());
				}

				@Override
				public boolean equals(Object object)
				{
					return object == this;
				}
			});
		for (MessagePublisherMetadata pub: sortedPubs)
		{
			// Header row for the publisher; its null display cell keeps the row read-only and
			// gives it panel colours.
			tableModel.addRow(new Object[] {pub, null});
			// The publisher's types are copied into an array before sorting, so the sort works on
			// a separate array.
			List<MessageType> types = new ArrayList<MessageType>(pub.getMessageTypes());
			MessageType[] sortedTypes = types.toArray(new MessageType[0]);
			Arrays.sort(sortedTypes, new Comparator<MessageType>()
				{
					public int compare(MessageType type1, MessageType type2)
					{
						return type1.getDisplayName().compareTo(type2.getDisplayName());
					}	
	
					@Override
					public boolean equals(Object object)
					{
						return object == this;
					}
				});
			for (MessageType type: sortedTypes)
			{
				String state = NONE;
				String name = type.getUniqueName();
				// Inclusion is checked first, so a name found in both stored lists shows as
				// ALWAYS.
				if (incs.contains(name))
				{
					state = ALWAYS;
				}
				else if (excs.contains(name))
				{
					state = NEVER;
				}
				tableModel.addRow(new Object[] {type, state});
			}
		}
	}

	/**
	 * Persist the values from the panel's table into the preferences.
	 *
	 * @param preferences the current common preferences
	 * @throws InvalidPreferenceSettingException if the change is rejected
	 */
	@Override
	protected void apply(Preferences preferences)
		throws InvalidPreferenceSettingException
	{
		List<String> incs = new ArrayList<String>();
		List<String> excs = new ArrayList<String>();
		// Only message type rows count. Rows left as NONE go into neither list and so drop out of
		// both stored lists.
		for (int i = 0; i < tableModel.getRowCount(); i++)
		{
			Object val = tableModel.getValueAt(i, 0);
			if (val instanceof MessageType)
			{
				MessageType type = (MessageType)val;
				String state = (String) tableModel.getValueAt(i, 1);
				// Column 1 only ever holds the NONE, ALWAYS or NEVER instances put there by
				// populate or by the editor combo, so comparing by identity matches the choice. A
				// value that is equal but a different String would match none of them and would be
				// saved as unchanged.
				if (state == ALWAYS)
				{
					incs.add(type.getUniqueName());
				}
				else if (state == NEVER)
				{
					excs.add(type.getUniqueName());
				}
			}
		}
		String prefix = getOwnerPrefix();
		// Both lists are always written, even when empty, so they replace the earlier stored
		// values.
		ActivityTypeConfig.setIncludedMessages(prefix, preferences, incs);
		ActivityTypeConfig.setExcludedMessages(prefix, preferences, excs);
	}

	/**
	 * Remove entries for the message types for this activity module instance.
	 *
	 * @param preferences the current common preferences
	 */
	@Override
	protected void reset(Preferences preferences)
	{
		String prefix = getOwnerPrefix();
		// Passing null clears both stored lists for this owner prefix.
		ActivityTypeConfig.setIncludedMessages(prefix, preferences, null);
		ActivityTypeConfig.setExcludedMessages(prefix, preferences, null);
	}

	/**
	 * Message type cell renderer factory. This handles both module rows and
	 * message type rows, providing distinctive presentation for each.
	 *
	 */
	private static class CellRenderer implements TableCellRenderer
	{
		/**
		 * Each thread gets its own renderer instance, so no thread shares a component with
		 * another.
		 */
		private final ThreadLocal<EventRenderer> eventRendererStore =
			new ThreadLocal<EventRenderer>()
			{
				@Override
				protected synchronized EventRenderer initialValue()
				{
					return new EventRenderer();
				}
			};

		private final ThreadLocal<DisplayRenderer> displayRendererStore =
			new ThreadLocal<DisplayRenderer>()
			{
				@Override
				protected synchronized DisplayRenderer initialValue()
				{
					return new DisplayRenderer();
				}
			};

		public int getPreferredHeight()
		{
			DisplayRenderer displayRenderer = displayRendererStore.get();
			int h = displayRenderer.getPreferredSize().height;
			// Under this look and feel the row height is 6 pixels less than the combo's preferred
			// height.
			if (Platform.getLAF() == Platform.LAF_AQUA)
			{
				h -= 6;
			}
			return h;
		}

		public Component getTableCellRendererComponent(JTable table,
			Object value, boolean selected, boolean focused, int row, int column)
		{

			// Only choice strings get the combo renderer. Publishers, message types and the null
			// display cell of header rows go to the event renderer.
			if (value instanceof String)
			{
				DisplayRenderer displayRenderer = displayRendererStore.get();
				return displayRenderer.getTableCellRendererComponent(table, value,
					selected, focused, row, column);
			}
			else
			{
				EventRenderer eventRenderer = eventRendererStore.get();
				return eventRenderer.getTableCellRendererComponent(table, value,
					selected, focused, row, column);
			}
		}
	}

	/**
	 * Cell renderer for message type table event column. This is used for both
	 * modules and event names.
	 *
	 */
	private static class EventRenderer extends DefaultTableCellRenderer
	{
		/**
		 * Given either a message publisher (module) or message type (event),
		 * configure and populate the column cell in which it occurs.
		 *
		 * @param table table to which the cell belongs
		 * @param value value to be displayed (publisher or message type)
		 * @param selected true if cell is currently selected
		 * @param focused true if the cell has current focus
		 * @param row row number (0-based) of cell
		 * @param column column number (0-based) of cell
		 */
		public Component getTableCellRendererComponent(JTable table,
			Object value, boolean selected, boolean focused, int row, int column)
		{

			super.getTableCellRendererComponent(
				table, value, selected, focused, row, column);

			// The renderer is reused for every cell, so the icon left from a publisher row must be
			// cleared.
			setIcon(null);
			// A null value is the display cell of a header row. It gets panel colours with no
			// text, so the header shading spans both columns.
			if (value == null || value instanceof MessagePublisherMetadata)
			{
				MessagePublisherMetadata pub = (MessagePublisherMetadata)value;
				if (pub != null)
				{
					setText(pub.getModuleDisplayName());
					setIcon(pub.getPublisherIcon());
				}
				setBackground(UIManager.getColor("Panel.background"));
				setForeground(UIManager.getColor("Panel.foreground"));
			}
			else if (value instanceof MessageType)
			{
				setText(((MessageType)value).getDisplayName());
				setBackground(table.getBackground());
				setForeground(table.getForeground());
			}

			return this;
		}
	}

	/**
	 * Cell renderer for message type table display column. This is used only
	 * for event type names. For publisher names, an empty cell is used, so a
	 * default table cell renderer is adequate.
	 *
	 */
	private static class DisplayRenderer extends JComboBox implements TableCellRenderer
	{
		/** Border to use for all non-focused cells */
		private Border noFocusBorder =
			BorderFactory.createEmptyBorder(1, 1, 1, 1);

		/**
		 * Create a renderer that functions like the table display cell editor.
		 */
		public DisplayRenderer()
		{
			setBorder(noFocusBorder);
			putClientProperty("JComponent.sizeVariant", "small");
		}

		/**
		 * Given an event type name, configure and populate the column cell in
		 * which it occurs.
		 *
		 * @param table table to which the cell belongs
		 * @param value the event type name
		 * @param selected true if cell is currently selected
		 * @param focused true if the cell has current focus
		 * @param row row number (0-based) of cell
		 * @param column column number (0-based) of cell
		 */
		public Component getTableCellRendererComponent(JTable table,
			Object value, boolean selected, boolean focused, int row, int column)
		{
            Border b = null;
            if (focused)
            {
                if (selected)
                {
                    b = UIManager.getBorder("Table.focusSelectedCellHighlightBorder");
                }
                if (b == null)
                {
                    b = UIManager.getBorder("Table.focusCellHighlightBorder");
                }
            }
            if (b == null)
            {
                b = noFocusBorder;
            }
            setBorder(b);

			// The renderer combo holds just the current value, so it shows that choice and nothing
			// else.
			removeAllItems();
			if (value != null)
			{
				addItem(value);
			}

			// Screen readers get the choice text, or "null" for an empty cell.
			getAccessibleContext().setAccessibleName(String.valueOf(value));

			return this;
		}
	}
}
