/*
 * Modal dialog that creates one to twenty new whiteboard screens under one or more parent screens,
 * each with a size, a relation to its parents and an editable name. setVisible(true, parents)
 * resets the count to 1 and fills in one default name. It enables the controls when any parent can
 * create screens, and snapshots the size and relation panels so that Cancel can restore them. The
 * count field feeds processScreenCount, which parses and bounds the count and resizes the shared
 * screenNames array through createRows; ScreenNameTableModel reads and writes that same array. OK
 * and Apply both create screens through createScreens, and haveChanges decides whether Apply and
 * the count field are enabled.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenPasteEntry;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.gui.swing.CTable;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

public class NewScreenDialog extends EasyDialog implements ScreenSizePanelListener
{
	/**
	 * Column indices used by ScreenNameTableModel: column 0 shows the 1-based row number and
	 * column 1 the editable screen name.
	 */
	private static final int NUMBER_COLUMN = 0;
	private static final int NAME_COLUMN = 1;
	private static final int TOTAL_COLUMNS = 2;

	private static I18n i18n = new I18n(new Object() {});

	private JPanel dialogPanel = new JPanel(new GridBagLayout());
	private JButton cancelButton = new JButton();
	private JButton okButton = new JButton();
	private JButton applyButton = new JButton();

	ScreenSizePanel screenSizePanel;
	private ScreenRelationPanel creationLocation;
	private JPanel screenNamesPanel = new JPanel(new GridBagLayout());
	private TitledBorder screenNamesBorder;
	private JLabel numberOfScreens = new JLabel();
	private JTextField numberOfScreensText = new JTextField();
	JTable screenNameTable = new CTable();
	private ScreenNameTableModel tableModel = new ScreenNameTableModel(this);
	private JScrollPane scrollPane;

	/**
	 * Relation selected in creationLocation when the dialog last closed; reapplied on the next
	 * opening when some parent is not a ScreenRoot.
	 */
	private int defaultButtonSelection = 1;
	/**
	 * One name per screen to create, shared with the table model, whose row count is this array's
	 * length; createRows keeps its length equal to the accepted count.
	 */
	private String[] screenNames = new String[0];
	/**
	 * While true, setValueAt drops an empty name without showing the empty-name message; it is set
	 * only around the editCellAt call in setVisible.
	 */
	private boolean editLock = false;
	private int screenCount = 1;
	/**
	 * Count text last handled by processScreenCount: equal text skips reparsing, and resetting it
	 * to empty forces the next call to reparse.
	 */
	private String lastScreenCountText = "";
	/**
	 * Becomes false as soon as new count text is parsed and true only once it is accepted, so a
	 * rejected count blocks creation in okProcessing and createScreens.
	 */
	private boolean validScreenCount = true;
	private ScreenModel[] screenParents = new ScreenModel[0];

	private String numberColumnHeaderText;
	private String nameColumnHeaderText;

	/**
	 * Enables Apply and the count field when the size is also valid; it is cleared after a
	 * successful creation or a rejected count.
	 */
	private boolean haveChanges = true;

	private WhiteboardContext context;

	private MouseAdapter clickAdapter = new DialogClickAdapter(this);

	/**
	 * Exceptions from jbInit are caught and passed to Debug.exception, so the constructor itself
	 * does not throw them.
	 */
	public NewScreenDialog(WhiteboardContext context)
	{
		super(context.getBean().getAppFrame(), "", true);
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		this.context = context;
		setTitle(i18n.getString("NewScreenDialog.dialogTitle"));
		numberColumnHeaderText = i18n.getString("NewScreenDialog.numberColumn");
		nameColumnHeaderText = i18n.getString("NewScreenDialog.nameColumn");
		try
		{
			jbInit();
		}
		catch(Exception ex)
		{
			Debug.exception(this, "constructor", ex, true);
		}
	}


	private void jbInit() throws Exception
	{
		creationLocation = new ScreenRelationPanel(i18n.getString(
				"NewScreenDialog.locationBorder"), defaultButtonSelection, true
				);
		screenSizePanel = new ScreenSizePanel(context, this, 4200,
				4200);
		screenSizePanel.setDefaultSize(WhiteboardContext.DEFAULT_SIZE);

		cancelButton.setText(i18n.getString("NewScreenDialog.cancel"));
		okButton.setText(i18n.getString("NewScreenDialog.ok"));
		applyButton.setText(i18n.getString("NewScreenDialog.apply"));

		screenNamesBorder = new TitledBorder(i18n.getString(
				"NewScreenDialog.screenNumberBorder"));
		screenNamesPanel.setBorder(BorderFactory.createCompoundBorder(screenNamesBorder,
				BorderFactory.createEmptyBorder(0, 10, 10, 10)));
		numberOfScreens.setHorizontalAlignment(SwingConstants.LEFT);
		numberOfScreens.setText(i18n.getString("NewScreenDialog.numberOfScreens"));
		numberOfScreensText.setHorizontalAlignment(SwingConstants.LEFT);
		numberOfScreensText.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				processScreenCount();
			}
		});

		dialogPanel.add(
				creationLocation, new GridBagConstraint(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		dialogPanel.add(screenSizePanel, new GridBagConstraint(0, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(6, 0, 0, 0), 0, 0));
		dialogPanel.add(screenNamesPanel, new GridBagConstraint(0, 2, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(6, 0, 0, 0), 0, 0));

		screenNamesPanel.add(numberOfScreens, new GridBagConstraint(0, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		screenNamesPanel.add(numberOfScreensText, new GridBagConstraint(1, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 6, 0, 0), 0, 0));
		screenNameTable.createDefaultColumnsFromModel();
		screenNameTable.setModel(tableModel);
		screenNameTable.setIntercellSpacing(new Dimension(0, 1));
		screenNameTable.setShowHorizontalLines(false);
		screenNameTable.setShowVerticalLines(false);
		scrollPane = new JScrollPane(screenNameTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		if (Platform.getLAF() == 502)
		{
			scrollPane.setBackground(null);
			scrollPane.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(2, 2, 2, 2), scrollPane.getBorder()));
		}
		// Gives the viewport the table's background so the empty area below the last row matches
		// the rows.
		scrollPane.getViewport().setBackground(screenNameTable.getBackground());
		scrollPane.getViewport().addMouseListener(new ViewportMouseAdapter(this));
		screenNameTable.setPreferredScrollableViewportSize(new Dimension(100, 150));
		screenNamesPanel.add(scrollPane, new GridBagConstraint(0, 2, 2, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(6, 0, 0, 0), 0, 0));

		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				okProcessing();
			}
		});
		applyButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(screenSizePanel.validateSizes())
				{
					createScreens();
				}
			}
		});
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				cancelDialog();
			}
		});

		screenNameTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		// Equal min, preferred and max widths pin the number column at 50 pixels, and
		// AUTO_RESIZE_LAST_COLUMN gives any remaining width to the name column.
		TableColumn col = screenNameTable.getColumnModel().getColumn(0);
		col.setMinWidth(50);
		col.setPreferredWidth(50);
		col.setMaxWidth(50);

		screenNameTable.getTableHeader().setReorderingAllowed(false);
		screenNameTable.getTableHeader().setResizingAllowed(false);

		setHaveChanges(true);

		ActionListener buttonListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setHaveChanges(true);
			}
		};
		creationLocation.addActionListener(buttonListener);

		addMouseListener(clickAdapter);
		numberOfScreensText.addMouseListener(new NumberFieldMouseAdapter(this));
		screenNameTable.addMouseListener(new NameTableMouseAdapter(this));
		// Each handler removes this listener while it runs and adds it back afterwards, so focus
		// events raised during the work, such as by processScreenCount's modal error message, do
		// not call back into it.
		numberOfScreensText.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e)
			{
				numberOfScreensText.removeFocusListener(this);
				if(!screenSizePanel.isSizeValid())
				{
					numberOfScreensText.setEnabled(false);
				}
				numberOfScreensText.addFocusListener(this);
			}


			public void focusLost(FocusEvent e)
			{
				numberOfScreensText.removeFocusListener(this);
				// Moving focus to Cancel skips parsing, so an invalid count does not raise an
				// error message just before the dialog is cancelled.
				if(e.getOppositeComponent() != cancelButton)
				{
					processScreenCount();
				}
				numberOfScreensText.addFocusListener(this);
			}
		});
		screenSizePanel.addFocusListener(sizeFocusListener);

		setContent(dialogPanel);
		addActionButton(okButton, true);
		addCancelButton(cancelButton);
	}


	/**
	 * The flag is stored at once, but the enabling of Apply and the count field is queued through
	 * Debug.swingInvokeLater and reads haveChanges when it runs, so after several quick calls the
	 * last value wins; both controls also need a valid size.
	 */
	final void setHaveChanges(boolean changes)
	{
		haveChanges = changes;
		Debug.swingInvokeLater(new Runnable()
		{
			public void run()
			{
				applyButton.setEnabled(haveChanges && screenSizePanel.isSizeValid());
				numberOfScreensText.setEnabled(haveChanges &&
						screenSizePanel.isSizeValid());
			}
		});
	}

	/**
	 * With nothing pending and a valid count, it only closes the dialog. With a valid size and
	 * count it creates the screens and stays open if that fails. Otherwise, for example after the
	 * count "abc" made validScreenCount false, it asks for confirmation; answer 0 cancels and
	 * restores the panels, and any other answer still reaches exitDialog without restoring them.
	 */
	private void okProcessing()
	{
		if(haveChanges || !validScreenCount)
		{
			if(screenSizePanel.isSizeValid() && validScreenCount)
			{
				if(!createScreens())
				{
					return;
				}
			}
			else
			{
				int choice = ModalDialog.showConfirmDialog(
						this, i18n.getString("NewScreenDialog.cannotDoOk"),
						i18n.getString("NewScreenDialog.cannotDoOkTitle"),
						0, 0
				);
				if(choice == 0)
				{
					cancelDialog();
				}
			}
		}
		exitDialog();
	}


	/**
	 * Returns both panels to the values saved by setVisible, discarding size and relation edits
	 * made since the dialog opened.
	 */
	private void cancelDialog()
	{
		screenSizePanel.restoreSettings();
		creationLocation.restoreSettings();
		exitDialog();
	}


	/**
	 * Called by ScreenSizePanel, which received this dialog as its listener in jbInit.
	 */
	public void onScreenSizePanelChange()
	{
		setHaveChanges(true);
	}


	/**
	 * Validates the sizes whenever focus leaves the size panel, removing itself during validation
	 * for the same reason as the count field's focus listener.
	 */
	private FocusListener sizeFocusListener = new FocusListener()
				{
					public void focusGained(FocusEvent e)
					{
					}

					public void focusLost(FocusEvent e)
					{
						Component c = (Component) e.getSource();
						c.removeFocusListener(this);
						screenSizePanel.validateSizes();
						c.addFocusListener(this);
					}
				};


	/**
	 * An invalid size disables the count field and stops here, before any parsing.
	 */
	final void processScreenCount()
	{
		if(!screenSizePanel.isSizeValid())
		{
			numberOfScreensText.setEnabled(false);
			return;
		}
		// Commits a name being edited before rows may be removed, so the typed text reaches
		// screenNames.
		if(screenNameTable.isEditing())
		{
			TableCellEditor cellEditor = screenNameTable.getCellEditor();
			cellEditor.stopCellEditing();
		}
		setHaveChanges(true);
		// Unchanged text is not parsed again, but haveChanges has already been set above.
		if(numberOfScreensText.getText().equals(lastScreenCountText))
		{
			return;
		}
		validScreenCount = false;
		lastScreenCountText = numberOfScreensText.getText();
		try
		{
			screenCount = Integer.parseInt(numberOfScreensText.getText());
			// Accepts 1 to 20. For example, "5" resizes the table to five rows, while "0", "21" or
			// "x" all fall through to the error message below.
			if(screenCount <= 0 || screenCount >= 21)
			{
				throw (new NumberFormatException());
			}
			createRows(screenCount);
			validScreenCount = true;
			return;
		}
		catch(NumberFormatException ex) {}
		// no longer use this screen count
		setHaveChanges(false);
		// The message receives 21, the exclusive upper bound checked above.
		ModalDialog.showMessageDialog(this,
				i18n.getString("NewScreenDialog.badNumber", new Integer(21)),
				i18n.getString("NewScreenDialog.errorTitle"),
				0);
		numberOfScreensText.setEnabled(true);
	}


	private boolean createScreens()
	{
		String screenName = "";
		boolean success = true;
			// Clearing the remembered text forces the processScreenCount call below to reparse the
			// field, so screenNames matches the current count before creation.
			lastScreenCountText = "";
		if(screenSizePanel.isSizeValid() && validScreenCount)
		{
			processScreenCount();
			int buttonSelected = creationLocation.getSelectedRelation();
			// Each ScreenPasteEntry supplies a parent screen and an insertion index chosen from
			// the selected relation.
			LinkedList parents = ActionUtilities.determinePastedParents(screenParents,
					context, buttonSelected
			);
			Iterator iter = parents.iterator();
			if(validScreenCount && screenSizePanel.validateSizes())
			{
				while(iter.hasNext())
				{
					ScreenPasteEntry entry = (ScreenPasteEntry) iter.next();
					ScreenModel parentScreen = entry.screen;
					try
					{
						// Creates screenCount screens per entry; for example, two parents and a
						// count of 3 give up to six screens. Parents that cannot create are
						// skipped without error, and entry.index++ gives consecutive screens
						// consecutive positions.
						for(int i = 0; i < screenCount; i++)
						{
							if(parentScreen.canCreate())
							{
								Dimension screenSize = screenSizePanel.getSize(
										WhiteboardContext.DEFAULT_SIZE
								);
								ActionUtilities.createScreen(screenNames[i], context,
										screenSize, parentScreen, entry.index++, false
								);
							}
						}
					}
					catch(Exception ex)
					{
						// An exception ends creation for this parent only; the loop goes on to the
						// next entry, but the method then returns false.
						ModalDialog.showMessageDialog(this,
								i18n.getString("NewScreenDialog.addError",
								screenName, ex.getMessage()),
								i18n.getString("NewScreenDialog.addErrorTitle"),
								0
						);
						success = false;
					}
				}
			}
			else
			{
				success = false;
			}
			// Success clears haveChanges, which disables Apply until the next change.
			if(success)
			{
				setHaveChanges(false);
			}
		}
		else
		{
			success = false;
		}
		return success;
	}


	void exitDialog()
	{
		// Remembers the chosen relation so that setVisible can reselect it on the next opening.
		defaultButtonSelection = creationLocation.getSelectedRelation();
		setVisible(false);
	}


	public void setVisible(boolean visible)
	{
		// Uses the controller's current screen as the only parent.
		setVisible(visible, new ScreenModel[]{context.getController().getScreen()});
	}


	/**
	 * The counters and flags are reset on both showing and hiding.
	 */
	public void setVisible(boolean visible, ScreenModel[] screenParents)
	{
		boolean canModify = false;
		screenCount = 1;
		lastScreenCountText = "";
		haveChanges = false;
		validScreenCount = true;
		if(visible)
		{
			this.screenParents = screenParents;
			numberOfScreensText.setText(Integer.toString(screenCount));
			createRows(screenCount);
			setHaveChanges(true);
			boolean enable = false;
			// enable becomes true if any parent is not a ScreenRoot, and canModify if any parent
			// can create screens.
			for(int i = 0; i < screenParents.length; i++)
			{
				if (!(screenParents[i] instanceof ScreenRoot))
				{
					enable = true;
				}
				if (screenParents[i].canCreate())
				{
					canModify = true;
				}
			}
			screenSizePanel.setEnabled(canModify);
			numberOfScreensText.setEnabled(canModify);
			screenNameTable.setEnabled(canModify);
			creationLocation.enableButtons(enable && canModify, 7);
			// When every parent is a ScreenRoot, the remembered relation is not reapplied and a
			// fixed relation is selected instead.
			if(enable)
			{
				creationLocation.setButtonSelected(defaultButtonSelection);
			}
			else
			{
				creationLocation.setButtonSelected(8);
			}
		}
		else
		{
			// Clearing the names on hide makes the next show's createRows(1) generate a fresh
			// default name.
			screenNames = new String[0];
		}

		// this is a hack to cancel edits on a table and save the values
		editLock = true;
		// this triggers a stop editing
		screenNameTable.editCellAt(0, 1);
		editLock = false;

		// Snapshots the panels after the resets above; cancelDialog returns to this state.
		screenSizePanel.saveSettings();
		creationLocation.saveSettings();

		super.setVisible(visible);
	}


	/**
	 * Keeps the names of surviving rows, generates the missing ones, and fires matching table
	 * events; an unchanged count fires nothing. For example, going from 2 to 4 keeps rows 0 and 1,
	 * names rows 2 and 3 and fires rowsInserted(2, 3), while going from 4 to 1 fires
	 * rowsDeleted(1, 3).
	 */
	void createRows(int screenCount)
	{
		int oldLength = screenNames.length;
		if(screenCount == oldLength)
		{
			return;
		}
		int newIndex = 0;
		String[] names = new String[screenCount];
		for(newIndex = 0; newIndex < oldLength && newIndex < screenCount; newIndex++)
		{
			names[newIndex] = screenNames[newIndex];
		}
		if(screenCount > oldLength)
		{
			for(; newIndex < screenCount; newIndex++)
			{
				// Default names are drawn from the parent only when there is exactly one; with
				// several parents nextScreenName receives null.
				if(screenParents.length == 1)
				{
					names[newIndex] = ActionUtilities.nextScreenName(screenParents[0], context);
				}
				else
				{
					names[newIndex] = ActionUtilities.nextScreenName(null, context);
				}
			}
		}
		screenNames = names;
		if(screenCount > oldLength)
		{
			tableModel.fireTableRowsInserted(oldLength, screenCount - 1);
		}
		else
		{
			tableModel.fireTableRowsDeleted(screenCount, oldLength - 1);
		}
	}


	static class ScreenNameTableModel extends AbstractTableModel
	{
		private final NewScreenDialog dialog;


		ScreenNameTableModel(NewScreenDialog dialog)
		{
			this.dialog = dialog;
		}


		public int getRowCount()
		{
			return dialog.screenNames.length;
		}


		public int getColumnCount()
		{
			return TOTAL_COLUMNS;
		}


		/**
		 * Any exception, such as a row beyond screenNames, yields null instead of propagating.
		 */
		public Object getValueAt(int row, int column)
		{
			try
			{
				switch(column)
				{
				case NUMBER_COLUMN:
					return new Integer(row + 1);

				case NAME_COLUMN:
					return dialog.screenNames[row];

				default:
					return null;
				}
			}
			catch(Exception ex)
			{
				return null;
			}
		}


		/**
		 * Empty names are rejected and the old name is kept. Non-string values, other columns and
		 * rows outside the array are ignored.
		 */
		public void setValueAt(Object value, int row, int column)
		{
			if(column == NAME_COLUMN && value instanceof String)
			{
				if(((String) value).length() <= 0)
				{
					if(!dialog.editLock)
					{
						ModalDialog.showMessageDialog(dialog.dialogPanel,
								i18n.getString("NewScreenDialog.emptyName"),
								i18n.getString("NewScreenDialog.emptyNameTitle"),
								0);
						Thread.currentThread().dumpStack();
					}
					return;
				}
				if(row >= 0 && row < dialog.screenNames.length)
				{
					dialog.screenNames[row] = (String) value;
				}
			}
		}


		public String getColumnName(int column)
		{
			switch(column)
			{
			case NUMBER_COLUMN:
				return dialog.numberColumnHeaderText;
			case NAME_COLUMN:
				return dialog.nameColumnHeaderText;
			default:
				return "unknown";
			}
		}


		/**
		 * Class objects are loaded once through classForName and then served from the static
		 * caches.
		 */
		public Class getColumnClass(int column)
		{
			switch(column)
			{
			case NUMBER_COLUMN:
				return integerClass == null ?
						(integerClass = classForName(
						"java.lang.Integer")) : integerClass;
			case NAME_COLUMN:
				return stringClass == null ?
						(stringClass = classForName(
						"java.lang.String")) : stringClass;
			default:
				return objectClass == null ?
						(objectClass = classForName(
						"java.lang.Object")) : objectClass;
			}
		}


		public boolean isCellEditable(int row, int column)
		{
			return (column == NAME_COLUMN);
		}
	}

	/**
	 * Lazy caches for getColumnClass; null means the class has not been looked up yet.
	 */
	static Class integerClass;

	static Class stringClass;

	static Class objectClass;

	/**
	 * Turns a ClassNotFoundException into a NoClassDefFoundError carrying the same message.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
