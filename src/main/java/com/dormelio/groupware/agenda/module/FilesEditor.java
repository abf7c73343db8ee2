package com.dormelio.groupware.agenda.module;

import com.dormelio.groupware.agenda.Agenda;
import com.dormelio.groupware.agenda.AgendaFile;
import com.dormelio.groupware.agenda.AgendaItem;
import com.dormelio.groupware.agenda.AgendaUtils;
import com.dormelio.groupware.agenda.event.AgendaEvent;
import com.dormelio.groupware.agenda.event.AgendaListener;
import com.dormelio.groupware.agenda.module.event.AgendaValidatorEvent;
import com.dormelio.groupware.agenda.module.event.AgendaValidatorListener;
import com.dormelio.gui.swing.CTable;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.io.File;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * A table used for showing and editing the agenda file collection.  Each row
 * shows a file's name and icon, its size and its autoload state.
 */
class FilesEditor
		extends CTable
		implements AgendaListener
{
	/** Editor modes */
	public static final int MODE_VIEWING = 1;
	/**
	 * Only MODE_EDITING changes rendering, switching problem files from gray struck-through text
	 * to a tinted cell. Viewing and presenting render alike.
	 */
	public static final int MODE_PRESENTING = 2;
	public static final int MODE_EDITING = 3;
	
	/** Alternate row color */
	private static final Color ALTERNATE_ROW_COLOR = new Color(0xED, 0xF3, 0xFE);

	/** Localization resources */
	private I18n i18n;
	/** Editing model */
	private FileListModel fileListModel;
	/** Parent agenda */
	private Agenda agenda;
	/** Agenda validator if any */
	private AgendaValidator validator;
	/** Validator listener */
	private AgendaValidatorListener validatorListener = new AgendaValidatorListener()
	{
		/** {@inheritDoc} */
		public void problemFound(AgendaValidatorEvent event)
		{
			problemChanged(event);
		}

		/** {@inheritDoc} */
		public void problemResolved(AgendaValidatorEvent event)
		{
			problemChanged(event);
		}

		/**
		 * Repaint an item that has a problem change.
		 *
		 * @param event the event relating to the problem change
		 */
		private void problemChanged(AgendaValidatorEvent event)
		{
			AgendaItem item = event.getItem();

			// Repaint the file's row
			if (item instanceof AgendaFile) {
				repaintFile((AgendaFile) item);
			}
		}
	};
	/** Problem color */
	private Color problemColor;
	/** Transparent problem color */
	private Color transparentProblemColor;
	/** Editor mode */
	private int mode = MODE_VIEWING;
	/** Default font */
	private Font font;

	/**
	 * Create a new FilesEditor.
	 *
	 * @param i18n localizer
	 */
	public FilesEditor(
			final I18n i18n)
	{
		// Remember localizer
		this.i18n = i18n;

		//
		// Basic UI setup.
		//

		setOpaque(false);
		// The row height also sets the stripe pitch in paintComponent. With 18, the bands start at
		// y = 0, 36, 72.
		setRowHeight(18);
		// Zero spacing lets the cell backgrounds and the painted stripes meet without gaps.
		setIntercellSpacing(new Dimension(0, 0));

		// Set the problem color
		setProblemColor(Color.red, 64);

		// Disable the shortcut-modified arrow keys
		int shortcutKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		InputMap inputMap = getInputMap();
		// Binding to "none", a name with no action, takes these keys away from the table's default
		// selection handling.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, shortcutKey), "none");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, shortcutKey), "none");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, shortcutKey), "none");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, shortcutKey), "none");

		// Size the font slightly smaller for one look and feel
		font = getFont();

		if (Platform.getLAF() == Platform.LAF_AQUA) {
			font = font.deriveFont(font.getSize() - 1f);
			setFont(font);
		}

		//
		// Create model
		//

		// Create and install the table model
		fileListModel = new FileListModel();
		// The three columns are name with icon, size, and autoload marker. Each row stores the
		// same AgendaFile in all three, so the renderer gets the file whatever the column.
		fileListModel.addColumn(i18n.getString(StringsProperties.FILESEDITOR_FILELISTNAME));
		fileListModel.addColumn("");
		fileListModel.addColumn("");
		setModel(fileListModel);

		// Disable resizing and reordering.
		JTableHeader header = getTableHeader();

		if (header != null) {
			header.setResizingAllowed(false);
			header.setReorderingAllowed(false);
		}

		// Size columns
		TableColumn column = getColumnModel().getColumn(1);
		// Equal min, preferred and max widths fix the size column at 75 pixels, and the name
		// column takes the remaining width.
		column.setMinWidth(75);
		column.setPreferredWidth(75);
		column.setMaxWidth(75);

		column = getColumnModel().getColumn(2);
		// The autoload column is fixed at 20 pixels, enough for the 6-pixel marker.
		column.setMinWidth(20);
		column.setPreferredWidth(20);
		column.setMaxWidth(20);

		// Install renderers
		setDefaultRenderer(Object.class, new FileRenderer());
	}

	/**
	 * Set the problem color used to indicate problems.  If
	 * <code>problemColor</code> is null the previous color will not change,
	 * otherwise the color will be changed and the table repainted.
	 *
	 * @param problemColor color
	 * @param alpha alpha to use for fills
	 */
	public void setProblemColor(
			final Color problemColor,
			final int alpha)
	{
		// Handle change
		if (problemColor != null) {
			// Remember the color
			this.problemColor = problemColor;
			// The fill uses the same hue at the given alpha (64 of 255 from the constructor), and
			// the outline uses the opaque color. An alpha outside 0-255 makes the Color
			// constructor throw.
			this.transparentProblemColor = new Color(
					problemColor.getRed(),
					problemColor.getGreen(),
					problemColor.getBlue(),
					alpha);

			// Repaint
			repaint();
		}
	}

	/**
	 * Return the problem color used to indicate problems.
	 *
	 * @return the problem color
	 */
	public Color getProblemColor()
	{
		return problemColor;
	}

	/**
	 * Set the validator.
	 *
	 * @param validator the new validator or null
	 */
	synchronized public void setValidator(
			final AgendaValidator validator)
	{
		// Remove old hookup
		if (this.validator != null && agenda != null) {
			// Listeners are registered per agenda, so removal must pass the same agenda that was
			// used when adding.
			this.validator.removeAgendaValidatorListener(agenda, validatorListener);
		}

		// Remember new validator
		this.validator = validator;

		// Add new hookup
		if (this.validator != null && agenda != null) {
			this.validator.addAgendaValidatorListener(agenda, validatorListener);
		}
	}

	/**
	 * Return the agenda backing this editor.
	 *
	 * @return the agenda
	 */
	public Agenda getAgenda()
	{
		return agenda;
	}

	/**
	 * Set the agenda backing this editor.
	 *
	 * @param agenda the new agenda
	 */
	synchronized public void setAgenda(
			final Agenda agenda)
	{
		// Remove old state
		if (this.agenda != null) {
			// Listeners are detached while this.agenda still holds the old agenda. Assigning first
			// would detach from the new one instead.
			this.agenda.removeAgendaListener(this);

			if (validator != null) {
				validator.removeAgendaValidatorListener(this.agenda, validatorListener);
			}
		}

		// Clear table content
		fileListModel.setRowCount(0);

		// Remember new agenda
		this.agenda = agenda;

		// Populate from agenda
		if (agenda != null) {
			// Rows were cleared above, so populating cannot duplicate rows from the previous
			// agenda. A null agenda leaves the table empty.
			populate();
			agenda.addAgendaListener(this);

			if (validator != null) {
				validator.addAgendaValidatorListener(agenda, validatorListener);
			}
		}
	}

	/**
	 * Return the selected files.
	 *
	 * @return array of selected files
	 */
	public AgendaFile[] getSelectedFiles()
	{
		int[] rows = getSelectedRows();
		AgendaFile[] selectedFiles = new AgendaFile[rows.length];

		for (int i = 0; i < rows.length; i++) {
			// Column 0 holds the AgendaFile. The result follows the ascending order of
			// getSelectedRows and is empty when nothing is selected.
			selectedFiles[i] = (AgendaFile) fileListModel.getValueAt(rows[i], 0);
		}

		return selectedFiles;
	}

	/**
	 * Populate the table from the agenda.
	 */
	private void populate()
	{
		for (int i = 0; i < agenda.getFileCount(); i++) {
			AgendaFile file = agenda.getFile(i);

			fileListModel.addRow(new Object[] {
				file, file, file
			});
		}
	}

	/**
	 * {@inheritDoc} Overridden to clear any selection when the mouse is pressed
	 * in empty space, and to select the row under a popup trigger.
	 */
	protected void processMouseEvent(
			final MouseEvent event)
	{
		// Handle clicks on empty space
		switch (event.getID()) {
			case MouseEvent.MOUSE_PRESSED:

				// Clear selected items on empty space clicks
				if (rowAtPoint(event.getPoint()) == -1) {
					// A press outside any row clears the selection, and the focus request keeps
					// keyboard input on the table.
					clearSelection();
					requestFocus();
				}
		}

		// Select the row under a popup trigger
		if (event.isPopupTrigger()) {
			// Get the row location
			Point p = event.getPoint();
			int row = rowAtPoint(p);

			// Check to see if clicked within cell
			if (row != -1) {
				// Get the cell bounds
				Rectangle rect = getCellRect(row, 0, false);

				// Select the row if it isn't already selected
				if (rect.y <= p.y && p.y <= rect.y + rect.height
						&& !isRowSelected(row)) {
					// An already-selected row is left alone, so a popup over a multi-row selection
					// keeps the whole selection.
					setRowSelectionInterval(row, row);
				}
			}
		}

		// Process normally
		super.processMouseEvent(event);
	}

	/**
	 * {@inheritDoc} Overridden to do odd row background coloring.
	 */
	protected void paintComponent(
			final Graphics graphics)
	{
		// Paint background
		graphics.setColor(ALTERNATE_ROW_COLOR);

		Dimension size = getSize();
		int rowHeight = getRowHeight();

		// Stripes fill the even rows from y = 0, matching the row % 2 == 0 test in the renderer.
		// Painting them here also stripes the space below the last row.
		for (int y = 0; y < size.height; y += rowHeight * 2) {
			graphics.fillRect(0, y, size.width, rowHeight);
		}

		// Continue with normal paint
		super.paintComponent(graphics);
	}

	/**
	 * Repaint the specified file.
	 *
	 * @param file the file to update
	 */
	private void repaintFile(
			final AgendaFile file)
	{
		synchronized (fileListModel) {
			for (int i = 0; i < fileListModel.getRowCount(); i++) {
				// Rows are matched by identity, not equals, and only the first match is updated.
				if (fileListModel.getValueAt(i, 0) == file) {
					fileListModel.updateRow(i);
					break;
				}
			}
		}
	}

	//
	// AgendaListener Methods
	//

	/** {@inheritDoc} */
	public void editorChanged(
			final AgendaEvent event)
	{
	}

	/** {@inheritDoc} */
	public void agendaPropertyChanged(
			final AgendaEvent event)
	{
	}

	/** {@inheritDoc} */
	public void itemAdded(
			final AgendaEvent event)
	{
		AgendaItem item = event.getItem();

		if (item instanceof AgendaFile) {
			int row = event.getIndex();

			if (row == -1) {
				// An index of -1 means append. The new row is added to the current selection
				// rather than replacing it.
				row = fileListModel.getRowCount();
			}

			fileListModel.insertRow(row, new Object[] {
				item, item, item
			});
			getSelectionModel().addSelectionInterval(row, row);
		}
	}

	/** {@inheritDoc} */
	public void itemRemoved(
			final AgendaEvent event)
	{
		AgendaItem item = event.getItem();

		if (item instanceof AgendaFile) {
			// Lock since a test is being done to find the row
			synchronized (fileListModel) {
				for (int i = 0; i < fileListModel.getRowCount(); i++) {
					if (fileListModel.getValueAt(i, 0) == item) {
						fileListModel.removeRow(i);
						break;
					}
				}
			}
		}
	}

	/** {@inheritDoc} */
	public void itemPropertyChanged(
			final AgendaEvent event)
	{
		AgendaItem item = event.getItem();

		if (item instanceof AgendaFile) {
			AgendaFile file = (AgendaFile) item;
			String property = event.getProperty();

			// The event property is expected to be non-null. Other property changes do not cause a
			// repaint.
			if (property.equals("name")
					|| property.equals("autoload")
					|| property.equals("size")) {
				repaintFile(file);
			}
		}
	}

	/** {@inheritDoc} */
	public void timerStarted(
			final AgendaEvent event)
	{
	}

	/** {@inheritDoc} */
	public void timerStopped(
			final AgendaEvent event)
	{
	}

	/** {@inheritDoc} */
	public void transferAdded(
			final AgendaEvent event)
	{
	}

	/** {@inheritDoc} */
	public void transferRemoved(
			final AgendaEvent event)
	{
	}

	/**
	 * Return the current mode.
	 *
	 * @return the current mode
	 */
	public int getMode()
	{
		return mode;
	}

	/**
	 * Set the mode.
	 *
	 * @param mode the new mode
	 */
	public void setMode(
			final int mode)
	{
		this.mode = mode;
	}

	/**
	 * Defines editing model.
	 */
	private static class FileListModel
			extends DefaultTableModel
	{
		/** {@inheritDoc} */
		public boolean isCellEditable(
				final int row,
				final int column)
		{
			return false;
		}

		/**
		 * Update specific row.  In this case there is no additional information
		 * to be set, so just fire a table update event.
		 *
		 * @param row the row to update
		 */
		public void updateRow(
				final int row)
		{
			fireTableRowsUpdated(row, row);
		}
	}

	/**
	 * Renderer for file cells.
	 */
	private class FileRenderer
			extends DefaultTableCellRenderer
	{
		/** Kilobyte value */
		private static final double KB = 1024;
		/** Megabyte value */
		private static final double MB = KB * KB;
		/** Gigabyte value */
		private static final double GB = KB * KB * KB;
		/** Formatter for sizes */
		private NumberFormat format = NumberFormat.getNumberInstance();
		/** Icon to indicate an autoload file */
		private Icon autoloadIcon = new AutoloadIcon();
		/** Current problems */
		private AgendaValidatorEvent[] problems;

		/**
		 * Create a new renderer.
		 */
		public FileRenderer()
		{
		}

		/** {@inheritDoc} */
		public Component getTableCellRendererComponent(
				final JTable table,
				final Object value,
				final boolean selected,
				final boolean focused,
				final int row,
				final int column)
		{
			// Clear problems set
			problems = null;

			// One renderer component serves every cell, so problems is reset per cell before paint
			// reads it. Otherwise a problem from an earlier cell would tint this one.
			super.getTableCellRendererComponent(table, value, selected,
					focused, row, column);

			if (!selected) {
				// Even rows use the stripe color to agree with paintComponent, while selected rows
				// keep the selection background set by super.
				if (row % 2 == 0) {
					setBackground(ALTERNATE_ROW_COLOR);
				} else {
					setBackground(table.getBackground());
				}
			}

			setBorder(noFocusBorder);

			if (value instanceof AgendaFile) {
				AgendaFile file = (AgendaFile) value;

				// Cache problems set for efficiency
				if (validator != null) {
					problems = validator.getProblems(file);
				}

				switch (column) {
					case 0:

						// Outside editing, problem files are grayed and struck through. In editing
						// the text stays normal and paint adds the tint.
						if (problems != null && mode != MODE_EDITING) {
							if (!selected) {
								setForeground(Color.gray);
							}

							setText(getStrikeThroughText(file.getName(), selected));
						} else {
							if (!selected) {
								setForeground(Color.black);
							}

							// Reset the font in case strikethrough was switched on
							setFont(font);
							setText(file.getName());
						}

						setIcon(AgendaUtils.getFileIcon(new File(file.getPath())));
						break;

					case 1:
						setFont(font);
						setText(formatSize(file.getSize()));
						// Icons and fonts persist on the shared renderer, so each column clears
						// what another column set.
						setIcon(null);
						break;

					case 2:
						// Text is cleared so only the marker shows, and files without autoload get
						// an empty cell.
						setText(null);
						setIcon(file.isAutoload() ? autoloadIcon : null);
						break;
				}
			}

			return this;
		}

		/** {@inheritDoc} */
		public void paint(
				final Graphics graphicsIn)
		{
			// The tint is drawn over the finished cell, so text and icon stay visible beneath it.
			super.paint(graphicsIn);

			// Check for problems while editing
			if (problems != null && mode == MODE_EDITING) {
				// Fill the background for obvious visibility
				Dimension size = getSize();
				graphicsIn.setColor(transparentProblemColor);
				graphicsIn.fillRect(0, 0, size.width, size.height);

				// Stroke the top and bottom edges
				graphicsIn.setColor(problemColor);
				graphicsIn.drawLine(0, 0, size.width - 1, 0);
				graphicsIn.drawLine(0, size.height - 1, size.width - 1, size.height - 1);
			}
		}

		/**
		 * Format the bytes into a localized string
		 *
		 * @param bytes the number of bytes to format
		 *
		 * @return the string containing the formatted number
		 */
		private String formatSize(
				final long bytes)
		{
			// Thresholds are powers of 1024. The shared format is changed per branch, so every
			// branch sets its own fraction digits. For example, 1,572,864 bytes shows as 1.5 MB
			// and 5,120 bytes as 5 KB.
			if (bytes >= GB) {
				format.setMaximumFractionDigits(1);

				return i18n.getString(
						StringsProperties.FILESEDITOR_FILESIZEGIGABYTES,
						new Object[] { format.format(bytes / GB) });
			} else if (bytes >= MB) {
				format.setMaximumFractionDigits(1);

				return i18n.getString(
						StringsProperties.FILESEDITOR_FILESIZEMEGABYTES,
						new Object[] { format.format(bytes / MB) });
			} else if (bytes >= KB) {
				format.setMaximumFractionDigits(0);

				return i18n.getString(
						StringsProperties.FILESEDITOR_FILESIZEKILOBYTES,
						new Object[] { format.format(bytes / KB) });
			} else {
				format.setMaximumFractionDigits(0);

				return i18n.getString(
						StringsProperties.FILESEDITOR_FILESIZEBYTES,
						new Object[] { format.format(bytes) });
			}
		}
	}

	/**
	 * Icon used to represent the autoload state.
	 */
	private static class AutoloadIcon
			implements Icon
	{
		/** Size of icon in pixels */
		private static final int SIZE = 6;
		/** Icon color */
		private static final Color COLOR = new Color(0x74, 0xbf, 0x71);

		/**
		 * {@inheritDoc}
		 *
		 * @return {@inheritDoc}
		 */
		public int getIconWidth()
		{
			return SIZE;
		}

		/**
		 * {@inheritDoc}
		 *
		 * @return {@inheritDoc}
		 */
		public int getIconHeight()
		{
			return SIZE;
		}

		/**
		 * {@inheritDoc}
		 *
		 * @param component {@inheritDoc}
		 * @param graphicsIn {@inheritDoc}
		 * @param x {@inheritDoc}
		 * @param y {@inheritDoc}
		 */
		public void paintIcon(
				final Component component,
				final Graphics graphicsIn,
				final int x,
				final int y)
		{
			// Turn on smooth
			((Graphics2D) graphicsIn).setRenderingHint(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			// Fill a circle in the icon color
			graphicsIn.setColor(COLOR);
			// The circle fills the whole 6 by 6 box starting at x and y.
			graphicsIn.fillOval(x, y, SIZE, SIZE);
		}
	}

	/**
	 * Return the text shown struck through.  On Java 1.6 and later a
	 * strikethrough font is installed on the cell renderer and the text
	 * returned unchanged;
	 * otherwise the text is wrapped in HTML strike markup.
	 *
	 * @param text the text to strike through
	 * @param isSelected whether the cell is selected
	 *
	 * @return the text to display
	 */
	public String getStrikeThroughText(String text, boolean isSelected)
	{
		// On Java 1.6 and later the strike comes from a font attribute and the text is returned
		// plain. Older runtimes get HTML markup with the color embedded, white on selected rows
		// and gray otherwise.
		if (Platform.checkJavaVersion("1.6+")) {
			Map<TextAttribute, Object> attrs = new HashMap<TextAttribute, Object>();
			attrs.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
			((DefaultTableCellRenderer) getDefaultRenderer(Object.class)).setFont(font.deriveFont(attrs));
			return text;
		} else {
			if (isSelected)
				text = "<html><span style='color:white'><strike>" + text + "</strike></span></html>";
			else
				text = "<html><span style='color:gray'><strike>" + text + "</strike></span></html>";
			return text;
		}
	}
}
