package com.dormelio.util;

import com.dormelio.gui.HotKeyMgr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Popup dialog that displays all the hot keys and allows you to examine
 * their state and change them.
 */
public class HotKeyDialog
	extends EDialog
{
	// Components of the hot key table and buttons:
	I18n i18n = new I18n(this);
	JPanel dlg = new JPanel();
	BorderLayout dlgLayout = new BorderLayout();
	JPanel ctlPanel = new JPanel();
	FlowLayout ctlLayout = new FlowLayout();
	JPanel btnPanel = new JPanel();
	GridLayout btnLayout = new GridLayout();
	JButton changeBtn = new JButton();
	JButton closeBtn = new JButton();

	ImageIcon okIcon = i18n.getIcon("HotKeyDialog.okIcon");
	ImageIcon failIcon = i18n.getIcon("HotKeyDialog.failIcon");
	EnumCellRenderer validRenderer = new EnumCellRenderer();

	// Components for the key list proper:
	JScrollPane keyScroller;
	JTable keyTable;

	// The manager:
	HotKeyMgr hotKeyMgr;

	// The column model that the table will use:
	TableColumnModel columnModel;
	JTableHeader header;
	JPanel jPanel1 = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	Border border1;
	TitledBorder titledBorder1;
	Border border2;

	/**
	 * Construct a hot key dialog. This constructor is only
	 * avaliable in this package.
	 * @param frame Frame to own this dialog.
	 * @param title Title of the dialog.
	 * @param mgr The hot key manager to present.
	 */
	HotKeyDialog(Frame frame, String title, HotKeyMgr mgr)
	{
		// Modal, so show() in showHotKeyDialog blocks until the dialog is hidden, and only then is
		// it disposed.
		super(frame, title, true);
		hotKeyMgr = mgr;

		try {
			jbInit();
			pack();
		}
		catch (Exception ex) {
			// A layout failure is logged and the constructor still finishes, leaving a dialog that
			// may be only partly built.
			Debug.exception(this, "HotKeyDialog", ex, true);
		}
		if (frame != null)
			setLocationRelativeTo(frame);
	}

	/**
	 * Public default constructor.
	 */
	public HotKeyDialog()
	{
		// Uses a fresh manager with no keys and no property store, and a null frame, so the dialog
		// is not positioned relative to any owner.
		this(null, "", new HotKeyMgr());
	}


	void jbInit()
		throws Exception
	{
		// Description column:
		columnModel = new DefaultTableColumnModel();
		// Column 2 holds Boolean values from HotKeyMgr.getValueAt, which this renderer shows as
		// icons.
		validRenderer.addMapping(Boolean.TRUE, okIcon);
		validRenderer.addMapping(Boolean.FALSE, failIcon);

		// Columns are built by hand in model order 0..2, and the header text comes from the
		// manager's column names.
		TableColumn column = new TableColumn(0);
		border1 = BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140));
		titledBorder1 = new TitledBorder(border1,"Hot Keys");
		border2 = BorderFactory.createCompoundBorder(titledBorder1,
						BorderFactory.createEmptyBorder(5,5,5,5));
		column.setResizable(true);
		columnModel.addColumn(column);
		column.setHeaderValue(hotKeyMgr.getColumnName(0));

		// Key seq column:
		column = new TableColumn(1, 100);
		column.setResizable(true);
		column.setMinWidth(50);
		column.setMaxWidth(150);
		column.setPreferredWidth(100);
		columnModel.addColumn(column);
		column.setHeaderValue(hotKeyMgr.getColumnName(1));

		// Valid flag:
		column = new TableColumn(2, 32, validRenderer, null);
		column.setResizable(false);
		column.setMinWidth(32);
		column.setMaxWidth(32);
		columnModel.addColumn(column);
		column.setHeaderValue(hotKeyMgr.getColumnName(2));

		// Create the table proper:
		header = new JTableHeader(columnModel);
		header.resizeAndRepaint();
		keyTable = new CTable(hotKeyMgr, columnModel);
		keyTable.setTableHeader(header);
		// Keeps this hand-built column model, with its renderer and widths, from being replaced by
		// columns generated from the model.
		keyTable.setAutoCreateColumnsFromModel(false);
		keyTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		keyTable.setColumnSelectionAllowed(false);
		keyTable.setCellSelectionEnabled(false);
		keyTable.setRowSelectionAllowed(true);
		// The manager now holds a reference to this table; dispose() removes it.
		hotKeyMgr.addTableModelListener(keyTable);

		keyScroller = new JScrollPane(keyTable);

		// Handle the selection:
		keyTable.getSelectionModel().addListSelectionListener(
			new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					// Change is enabled only while a row is selected, because
					// changeBtn_actionPerformed reads getSelectedRow().
					changeBtn.setEnabled(keyTable.getSelectedRowCount() > 0);
				}
			}
		);

		dlg.setLayout(dlgLayout);
		closeBtn.setText("Close");
		closeBtn.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeBtn_actionPerformed(e);
			}
		});
		// No row is selected at first, so Change starts disabled.
		changeBtn.setEnabled(false);
		changeBtn.setText("Change...");
		changeBtn.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeBtn_actionPerformed(e);
			}
		});
		ctlPanel.setLayout(ctlLayout);
		ctlLayout.setAlignment(FlowLayout.RIGHT);
		btnPanel.setLayout(btnLayout);
		btnLayout.setHgap(3);
		jPanel1.setLayout(borderLayout1);
		jPanel1.setBorder(border2);
		getContentPane().add(dlg);
		dlg.add(ctlPanel,  java.awt.BorderLayout.SOUTH);
		ctlPanel.add(btnPanel, null);
		btnPanel.add(changeBtn, null);
		btnPanel.add(closeBtn, null);
		dlg.add(jPanel1, java.awt.BorderLayout.CENTER);
		jPanel1.add(keyScroller, java.awt.BorderLayout.CENTER);
		keyScroller.getViewport().add(keyTable, null);

		// Set before pack() runs in the constructor, so this size sets the packed dialog size.
		dlg.setPreferredSize(new Dimension(450, 150));
	}


	/**
	 * Removes the table listener first, so the manager stops referring to this table.
	 */
	public void dispose()
	{
		// Detach from everything so garbage collection can reap us:
		hotKeyMgr.removeTableModelListener(keyTable);

		// Normal cleanup:
		super.dispose();
	}

	void closeBtn_actionPerformed(ActionEvent e)
	{
		// Hiding ends the modal show(); the caller is expected to dispose afterwards.
		setVisible(false);
	}

	/**
	 * The user wants to try changing the value of a hot key.
	 */
	void changeBtn_actionPerformed(ActionEvent e)
	{
		// Tack down the data and request a new value:
		int idx = keyTable.getSelectedRow();
		// The old key and modifiers are captured before the prompt so they can be restored if the
		// user rejects a substituted key.
		int prevKey = hotKeyMgr.getKeyCode(idx);
		int prevMod = hotKeyMgr.getModifiers(idx);
		// A negative result means the prompt was cancelled or no key was entered.
		long hk = HotKeyPane.getHotKey(this, "Enter hot key...");
		if (hk < 0)
			return;

		// The low 32 bits are the key code and the high 32 bits are the modifiers, e.g. (2L << 32)
		// | 65 gives key 65 and modifiers 2.
		int newKey = (int)(hk & 0xFFFFFFFF);
		int newMod = (int)(hk >> 32);

		// Change the key and if the user rejects, restore the previous value:
		if (!hotKeyMgr.changeKey(idx, newKey, newMod)) {
			int answer =
				JOptionPane.showConfirmDialog(this,
					i18n.getString("HotKeyDialog.useAnyway",
						hotKeyMgr.getKeyDesc(idx)),
					i18n.getString("HotKeyDialog.useAnywayTitle"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);
			// Any answer except Yes, including closing the question box, restores the previous
			// key.
			if (answer != JOptionPane.YES_OPTION)
				hotKeyMgr.changeKey(idx, prevKey, prevMod);
		}
	}


	/**
	 * Convenience method for managing the dialog's state for ad-hoc
	 * use.
	 */
	public static void showHotKeyDialog(Frame parent,
		String title, HotKeyMgr mgr)
	{
		HotKeyDialog dlg = new HotKeyDialog(parent, title, mgr);
		// Blocks because the dialog is modal.
		dlg.show();
		// Detaches the table from the manager so the dialog can be collected.
		dlg.dispose();
	}

}
