package com.dormelio.classroom.swing.location;

import com.dormelio.classroom.client.GeneralPrefsOwner;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.util.EnumCellRenderer;
import com.dormelio.gui.component.HotKeyPane;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.swing.CTable;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * This class is the panel used in the program preferences dialog to mnage hot keys.
 *
 */
public class HotKeyPrefsPanel
	extends AbstractPreferencesPanel
{
	private static I18n i18n = I18n.create(new Object() {});

	private HotKeyLocationHandler hotKeyMgr = null;
	private HotKeyModel keyModel;
	private JTable keyTable;
	private JScrollPane keyScroller;
	private JButton changeBtn;
	private EnumCellRenderer validRenderer = new EnumCellRenderer();
	private List<HotKeyInfo> hotKeys = new ArrayList<HotKeyInfo>();

	/**
	 * Pending edit of one action's hot key; nothing reaches the preferences until apply runs.
	 */
	class HotKeyInfo
	{
		HotKeyAction action;
		KeyStroke stroke;
		/**
		 * Cached result of the validity check; null means not yet checked, and isValid fills it in
		 * on first use.
		 */
		Boolean valid = null;

		public HotKeyInfo(Preferences prefs, HotKeyAction action)
		{
			this.action = action;
			setKeyStroke(action.getPreference(prefs));
		}

		public boolean isModified()
		{
			// Compares references, so a distinct but equal KeyStroke still counts as modified.
			return stroke != action.getKeyStroke();
		}

		public boolean isValid()
		{
			// The check waits for the first call, since setKeyStroke leaves valid null for a new
			// stroke.
			if (valid == null)
				valid = hotKeyMgr.isHotKeyValid(stroke);
			return valid.booleanValue();
		}

		public KeyStroke getKeyStroke()
		{
			return stroke;
		}

		public void setKeyStroke(KeyStroke stroke)
		{
			// The action's own stroke reuses the action's validity, no key (null) is always valid,
			// and any other stroke is checked by hotKeyMgr when first needed.
			this.stroke = stroke;
			if (stroke == action.getKeyStroke())
				this.valid = Boolean.valueOf(action.isValid());
			else if (stroke == null)
				valid = Boolean.TRUE;
			else
				valid = null;
		}

		public String getDesc()
		{
			return action.getDescription();
		}

		public void apply(Preferences prefs)
		{
			action.setPreference(prefs, stroke);
		}

		public void reset(Preferences prefs)
		{
			action.resetPreference(prefs);
		}
	}

	private class HotKeyModel
		extends AbstractTableModel
	{
		public int getColumnCount()
		{
			// Columns are 0 description, 1 key text, 2 validity flag; they must match the column
			// model built in createContent.
			return 3;
		}

		public int getRowCount()
		{
			return hotKeys.size();
		}

		public Object getValueAt(int row, int column)
		{
			// Any failure while reading a row, such as an index past the end of hotKeys, shows as
			// an empty cell instead of propagating into painting.
			try
			{
				HotKeyInfo info = hotKeys.get(row);
				switch (column)
				{
					case 0 : return info.getDesc();

					case 1 :
					{
						KeyStroke stroke = info.getKeyStroke();
						if (stroke == null)
							return i18n.getString(StringsProperties.HOTKEYS_NOKEY);
						else
							return GuiUtils.getKeystrokeText(stroke);
					}

					// validRenderer maps these two Boolean values to the valid and invalid icons.
					case 2 : return info.isValid() ? Boolean.TRUE : Boolean.FALSE;

					default : return null;
				}
			}
			catch (Throwable t)
			{
				return null;
			}
		}
	}

	@Inject
	public HotKeyPrefsPanel(GeneralPrefsOwner owner)
	{
		super(owner, i18n.getString(StringsProperties.HOTKEYS_TITLE));
	}

	/**
	 * hotKeyMgr is injected after construction; populate, reset and every validity check need it
	 * set first.
	 */
	@Inject
	public void initLocationHandler(HotKeyLocationHandler handler)
	{
		hotKeyMgr = handler;
	}

	protected void createContent()
	{
		TableColumnModel columnModel;
		MultilineLabel exposition;
		TableColumn column;
		JPanel bottomPanel;
		JPanel p;

		//	Create the essential GUI elements used by this panel...
		setLayout(new BorderLayout());

		//	The key list panel contains the prompt, key table, and change button
		p = new JPanel(new BorderLayout(0, 6));
		add(p, BorderLayout.NORTH);

		//	Create the column model to be used by the key binding table
		columnModel = new DefaultTableColumnModel();

		//	The first key table column is the description column...
		column = new TableColumn(0);
		column.setResizable(true);
		column.setHeaderValue(i18n.getString(StringsProperties.HOTKEYS_DESCCOLUMN));
		columnModel.addColumn(column);

		//	The second key table column is the key sequence column...
		column = new TableColumn(1, 100);
		// Starts at 100 pixels and may be resized between 50 and 150.
		column.setResizable(true);
		column.setMinWidth(50);
		column.setMaxWidth(150);
		column.setPreferredWidth(100);
		column.setHeaderValue(i18n.getString(StringsProperties.HOTKEYS_KEYSEQCOLUMN));
		columnModel.addColumn(column);

		//	The final key table column used to display the 'valid'/'invalid' glyph...
		validRenderer.addMapping(Boolean.TRUE, UIManager.getIcon("HotKey.validIcon"));
		validRenderer.addMapping(Boolean.FALSE, UIManager.getIcon("HotKey.invalidIcon"));
		// The min and max of 40 override the width of 32 given here, pinning the column at 40
		// pixels.
		column = new TableColumn(2, 32, validRenderer, null);
		column.setResizable(false);
		column.setMinWidth(40);
		column.setMaxWidth(40);
		column.setHeaderValue(i18n.getString(StringsProperties.HOTKEYS_VALIDCOLUMN));
		columnModel.addColumn(column);

		// Now finally create the key table with the previously built table model...
		keyModel = new HotKeyModel();
		keyTable = new CTable(keyModel, columnModel);
		keyTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		keyTable.setShowGrid(false);
		keyTable.setIntercellSpacing(new Dimension(0, 1));
		// Null makes the table inherit its ancestors' traversal keys, so Tab moves focus out of
		// the table rather than between cells.
		keyTable.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		keyTable.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);

		keyScroller = new JScrollPane(keyTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		keyScroller.setPreferredSize(new Dimension(300, 200));
		// Giving the viewport the table's background makes the empty space below the last row look
		// like part of the table.
		keyScroller.getViewport().setBackground(keyTable.getBackground());
		// A click in the empty space below the rows focuses the table and clears its selection,
		// which disables the change button through the selection listener.
		keyScroller.getViewport().addMouseListener(new MouseAdapter()
				{
					@Override
					public void mousePressed(MouseEvent e)
					{
						keyTable.requestFocus();
					}

					@Override
					public void mouseReleased(MouseEvent e)
					{
						keyTable.clearSelection();
					}
				});
		keyTable.addMouseListener(new MouseAdapter()
				{
					@Override
					public void mouseReleased(MouseEvent ev)
					{
						// Double-clicking a row acts like the change button, but only while the
						// button is enabled, i.e. a row is selected.
						if ((ev.getClickCount() == 2) && changeBtn.isEnabled())
							changeBtn.doClick();
					}
				});
		keyTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
				{
					public void valueChanged(ListSelectionEvent e)
					{
						enableModifyButton();
					}
				});

		//	The 'change' button to be used to modify the currently selected hot key...
		changeBtn = new JButton(i18n.getString(StringsProperties.HOTKEYS_CHANGEBTN));
		changeBtn.setToolTipText(i18n.getString(StringsProperties.HOTKEYS_CHANGEBTNTIP));
		changeBtn.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						doModifyButton();
					}
				});

		//	Create a panel to hold the change buttton...
		bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		bottomPanel.add(changeBtn);

		exposition = new MultilineLabel(i18n.getString(StringsProperties.HOTKEYS_EXPOSITORYTEXT));
		p.add(exposition, BorderLayout.NORTH);
		p.add(keyScroller, BorderLayout.CENTER);
		p.add(bottomPanel, BorderLayout.SOUTH);

		// Nothing is selected yet, so the change button starts disabled.
		enableModifyButton();
	}


	/**
	 * Enable the modify button if there is a selection
	 */
	private void enableModifyButton()
	{
		changeBtn.setEnabled(keyTable.getSelectedRowCount() > 0);
	}

	/**
	 * Handle the push of the modify button
	 */
	private void doModifyButton()
	{
		// -1 means no row is selected.
		int row = keyTable.getSelectedRow();
		if (row == -1)
			return;

		//	Process modifications of the selected key
		HotKeyInfo info = hotKeys.get(row);

		// Get the stroke and no change if equal
		KeyStroke prev = info.getKeyStroke();
		KeyStroke stroke = HotKeyPane.getHotKey(this, i18n.getString(StringsProperties.HOTKEYS_EDITDIALOGTITLE), prev);
		// The same reference back from the editor means the key was left unchanged.
		if (prev == stroke)
			return;

		// Test if the entered keystroke is valid
		boolean valid = hotKeyMgr.isHotKeyValid(stroke);
		if (!valid)
		{
			int answer = ModalDialog.showConfirmDialog(this,
					i18n.getString(StringsProperties.HOTKEYS_USEANYWAY, new Object[] { info.getDesc() }),
					i18n.getString(StringsProperties.HOTKEYS_USEANYWAYTITLE), JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);

			// 0 is JOptionPane.YES_OPTION; No or closing the dialog keeps the old key.
			if (answer != 0)
				return;
		}

		// Replace the keystroke of the selected entry with the one entered
		info.setKeyStroke(stroke);
		// setKeyStroke cleared the cached validity, so repainting this row rechecks it.
		keyModel.fireTableRowsUpdated(row, row);

		// Let everyone know that prefs may have changed
		setModified(true);
	}

	/**
	 * Method to populate the dialog with values from the preferences data.
	 *
	 * @param preferences the program preferences
	 */
	protected void populate(Preferences preferences)
	{
		hotKeys.clear();

		// Rebuilds the rows from the handler's current actions, dropping any unapplied edits.
		for (HotKeyAction action : hotKeyMgr.getActions())
			hotKeys.add(new HotKeyInfo(preferences, action));

		keyModel.fireTableRowsUpdated(0, hotKeys.size() - 1);
	}

	/**
	 * Method to apply changes in the current panel values to the program preferences
	 * object.
	 *
	 * @param preferences the program preferences object
	 */
	protected void apply(Preferences preferences)
	{
		// Every row is written back, whether or not its key was changed.
		for (HotKeyInfo info : hotKeys)
			info.apply(preferences);
	}

	/**
	 * Method to reset the hot key preferences of all actions to their defaults.
	 *
	 * @param preferences the program preferences
	 */
	protected void reset(Preferences preferences)
	{
		// Works on the actions directly, not on hotKeys, so the table keeps showing the old keys
		// until populate runs again.
		for (HotKeyAction action : hotKeyMgr.getActions())
			action.resetPreference(preferences);
	}
}
