/*
 * A Swing dialog where the chair chooses how participants go into breakout rooms. The choices are
 * to keep the current breakout (or, with no bean, not move anyone), to distribute into a number of
 * rooms, or to split into rooms of a set size, with a moderators checkbox and a base room name.
 * With a BreakoutBean present, OK validates the input and calls redist, distNGroups or
 * distNPeople, hiding the dialog when the call succeeds. Without a bean it only validates and
 * hides. The three radio buttons share one ButtonGroup, and their item events enable the room name
 * field only when it is used.
 */
package com.dormelio.groupware.breakout.module;

import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class Distributor extends EasyDialog implements ItemListener, ActionListener
{
	static Class distributorClass;
	/**
	 * During class initialisation distributorClass is still null, so loadClass resolves this class
	 * by name and stores it in the field; the resulting I18n supplies every label and message
	 * shown by the dialog.
	 */
	private static I18n i18n = new I18n(
			distributorClass == null ? (distributorClass = loadClass("com.dormelio.groupware.breakout.module.Distributor")) : distributorClass);
	/**
	 * Stays null when the dialog is built with the two-argument constructor; show,
	 * itemStateChanged and actionPerformed all branch on that.
	 */
	private BreakoutBean breakout;
	private ClientList clients;
	JPanel centerPanel = new JPanel();
	BorderLayout centerLayout = new BorderLayout();
	JButton cancelButton = new JButton();
	JButton okButton = new JButton();
	JPanel distPanel = new JPanel();
	JRadioButton last = new JRadioButton();
	JRadioButton nGroups = new JRadioButton();
	JRadioButton nPeople = new JRadioButton();
	GridLayout distLayout = new GridLayout();
	FlowLayout distItemLayout = new FlowLayout();
	JPanel lastPanel = new JPanel();
	JPanel nGroupsPanel = new JPanel();
	JPanel nPeoplePanel = new JPanel();
	JTextField nGroupsCount = new JTextField();
	JLabel nGroupsAfterLabel = new JLabel();
	JTextField nPeopleCount = new JTextField();
	JLabel nPeopleAfterLabel = new JLabel();
	JPanel optionPanel = new JPanel();
	TitledBorder optionBorder;
	TitledBorder distBorder;
	JCheckBox inclModerators = new JCheckBox();
	GridBagLayout optionLayout = new GridBagLayout();
	JLabel roomNameLabel = new JLabel();
	JTextField roomName = new JTextField();
	ButtonGroup grp = new ButtonGroup();

	/**
	 * Takes the bean from the module; an exception from jbInit is only printed, leaving the dialog
	 * partly built.
	 */
	public Distributor(Frame owner, String title, BreakoutModule mod, ClientList cl)
	{
		super(owner, title);
		breakout = mod.getBean();
		clients = cl;
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The module's form: the dialog only takes the moderator's choice, which the module reads
	 * with the getters once show() returns.
	 */
	public Distributor(Frame owner, ClientList cl)
	{
		super(owner, i18n.getString("Distributor.title"));
		clients = cl;
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public Distributor(Dialog owner, String title, BreakoutBean brk, ClientList cl)
	{
		super(owner, title);
		breakout = brk;
		clients = cl;
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds every component and must run before show, which writes into distBorder, last and
	 * inclModerators.
	 */
	private void jbInit() throws Exception
	{
		optionBorder = BorderFactory.createTitledBorder(i18n.getString("Distributor.optionTitle"));
		distBorder = BorderFactory.createTitledBorder(i18n.getString("Distributor.distTitle", "Participants"));
		centerLayout.setVgap(6);
		centerPanel.setLayout(centerLayout);
		cancelButton.setText(i18n.getString("Distributor.cancel"));
		okButton.setText(i18n.getString("Distributor.ok"));
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);

		// top panel
		distLayout.setColumns(1);
		// Zero rows with one column lets GridLayout stack the option rows vertically, one per row,
		// however many are added.
		distLayout.setRows(0);
		distLayout.setVgap(6);
		distPanel.setLayout(distLayout);
		last.setText(i18n.getString("Distributor.last", "breakout room"));
		nGroups.setText("");
		nPeople.setText("");
		last.addItemListener(this);
		nGroups.addItemListener(this);
		nPeople.addItemListener(this);
		// The item listeners are already registered, so this selection fires itemStateChanged and,
		// with a bean present, starts the dialog with the room name disabled.
		last.setSelected(true);
		nGroups.setText(i18n.getString("Distributor.nGroupsBefore"));
		nGroupsCount.setPreferredSize(new Dimension(30, 20));
		nGroupsCount.setRequestFocusEnabled(true);
		nGroupsCount.setText("4");
		nGroupsAfterLabel.setText(i18n.getString("Distributor.nGroupsAfter"));
		nPeople.setText(i18n.getString("Distributor.nPeopleBefore"));
		nPeopleCount.setPreferredSize(new Dimension(30, 20));
		nPeopleCount.setText("4");
		nPeopleAfterLabel.setText(i18n.getString("Distributor.nPeopleAfter"));

		// middle panel
		optionPanel.setLayout(optionLayout);
		inclModerators.setText(i18n.getString("Distributor.includeModerators", "moderators"));
		roomNameLabel.setText(i18n.getString("Distributor.roomNameLabel"));
		roomName.setPreferredSize(new Dimension(128, 20));
		roomName.setText(i18n.getString("Distributor.defaultRoomName"));

		centerPanel.add(distPanel, BorderLayout.NORTH);
		distPanel.setBorder(BorderFactory.createCompoundBorder(distBorder, BorderFactory.createEmptyBorder(4, 6, 10, 6)));
		optionPanel.setBorder(BorderFactory.createCompoundBorder(optionBorder, BorderFactory.createEmptyBorder(4, 10, 10, 10)));
		distPanel.add(lastPanel, null);
		distPanel.add(nGroupsPanel, null);
		distPanel.add(nPeoplePanel, null);
		// Alignment 0 is FlowLayout.LEFT, so each option row is left aligned.
		distItemLayout.setAlignment(0);
		distItemLayout.setVgap(0);
		distItemLayout.setHgap(4);
		lastPanel.setLayout(distItemLayout);
		nGroupsPanel.setLayout(distItemLayout);
		nPeoplePanel.setLayout(distItemLayout);
		lastPanel.add(last, null);
		nGroupsPanel.add(nGroups, null);
		nGroupsPanel.add(nGroupsCount, null);
		nGroupsPanel.add(nGroupsAfterLabel, null);
		nGroupsAfterLabel.setForeground(nGroups.getForeground());
		// Typing a count selects its radio button, so the number just entered is the one
		// actionPerformed reads.
		nGroupsCount.addKeyListener(new KeyAdapter()
		{
			public void keyTyped(KeyEvent e)
			{
				nGroups.setSelected(true);
			}
		});
		// Clicking the trailing label selects its option as well.
		nGroupsAfterLabel.addMouseListener(new MouseAdapter()
		{
			public void mouseReleased(MouseEvent e)
			{
				nGroups.setSelected(true);
				nGroups.requestFocus();
			}
		});
		nPeoplePanel.add(nPeople, null);
		nPeoplePanel.add(nPeopleCount, null);
		nPeoplePanel.add(nPeopleAfterLabel, null);
		nPeopleAfterLabel.setForeground(nPeople.getForeground());
		nPeopleCount.addKeyListener(new KeyAdapter()
		{
			public void keyTyped(KeyEvent e)
			{
				nPeople.setSelected(true);
			}
		});
		nPeopleAfterLabel.addMouseListener(new MouseAdapter()
		{
			public void mouseReleased(MouseEvent e)
			{
				nPeople.setSelected(true);
				nPeople.requestFocus();
			}
		});
		centerPanel.add(optionPanel, BorderLayout.CENTER);
		optionPanel.setBorder(BorderFactory.createCompoundBorder(optionBorder, BorderFactory.createEmptyBorder(4, 10, 10, 10)));
		// The checkbox spans both columns of row 0; the room name label and field share row 1,
		// with the field stretching horizontally through weightx 1.0 and HORIZONTAL fill.
		optionPanel.add(inclModerators, new GridBagConstraint(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		optionPanel.add(roomNameLabel, new GridBagConstraint(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 0, 0, 0), 0, 0));
		optionPanel.add(roomName, new GridBagConstraint(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 0), 0, 0));

		grp.add(last);
		grp.add(nGroups);
		grp.add(nPeople);
		// Hiding rather than disposing keeps the widgets' state, so the getters still work after
		// the dialog closes.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		setContent(centerPanel);
		addActionButton(okButton, true);
		addCancelButton(cancelButton);
	}

	public void show()
	{
		// Labels are looked up per client list, so the words used for participants, groups and
		// moderators come from the session's label properties on each show.
		String parts = LabelProps.get(clients, "Label.Participants");
		String room = LabelProps.get(clients, "Label.group");
		String mods = LabelProps.get(clients, "Label.moderators");
		distBorder.setTitle(i18n.getString("Distributor.distTitle", parts));
		last.setText(i18n.getString(breakout == null ? "Distributor.dontMove" : "Distributor.last", room));
		inclModerators.setText(i18n.getString("Distributor.includeModerators", mods));
		super.show();
	}

	public void itemStateChanged(ItemEvent e)
	{
		// The room name is enabled when the first option is not selected, or when no bean is
		// present.
		boolean opts = !last.isSelected() || breakout == null;

		roomName.setEnabled(opts);
		roomNameLabel.setEnabled(opts);
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == cancelButton)
		{
			hide();
			return;
		}
		// With a bean, the first option redistributes into the existing breakout and skips the
		// count and name checks.
		if (last.isSelected() && breakout != null)
		{
			breakout.redist(inclModerators.isSelected());
			hide();
			return;
		}

		int count = -1;
		clients.getClientGroup((short) 0);
		Chair chair = ChairProtocol.getChair(clients);
		String nm = roomName.getText().trim();

		// When the local user is not the chair, OK does nothing and the dialog stays open.
		if (!chair.isMe())
			return;
		// The name is trimmed first, so a name of only spaces counts as blank.
		if (nm.equals(""))
		{
			ModalDialog.showMessageDialogAsync(-1, this, i18n.getString("Distributor.blankNameMsg"), i18n.getString("Distributor.blankNameTitle"), JOptionPane.OK_OPTION);
			return;
		}
		if (nGroups.isSelected() || last.isSelected())
		{
			try
			{
				count = Integer.parseInt(nGroupsCount.getText().trim());
			}
			catch (NumberFormatException nfx)
			{
				// Text that is not a number falls through to the same message as a count too small
				// (below 2 rooms to distribute into, below 1 room to create).
				count = -1;
			}
			// The first option needs at least 1 room and is only reached here with no bean;
			// distributing into rooms needs at least 2. For example, "1" with nGroups selected
			// shows the message, while "1" with the first option and no bean is accepted.
			if (count < (last.isSelected() ? 1 : 2))
			{
				ModalDialog.showMessageDialogAsync(-1, this, i18n.getString("Distributor.badGroupCountMsg"), i18n.getString("Distributor.badGroupCountTitle"), JOptionPane.OK_OPTION);
				return;
			}
			// With no bean the dialog hides once the input passes validation; otherwise it stays
			// open when distNGroups returns false.
			if (breakout == null || breakout.distNGroups(count, nm, inclModerators.isSelected()))
				hide();
		}
		else if (nPeople.isSelected())
		{
			try
			{
				count = Integer.parseInt(nPeopleCount.getText().trim());
			}
			catch (NumberFormatException nfx)
			{
				count = -1;
			}
			// Groups of fewer than 2 people, or text that is not a number, show the group size
			// message and keep the dialog open.
			if (count < 2)
			{
				ModalDialog.showMessageDialogAsync(-1, this, i18n.getString("Distributor.badGroupSizeMsg"), i18n.getString("Distributor.badGroupSizeTitle"), JOptionPane.OK_OPTION);
				return;
			}
			// As for the rooms branch, the dialog stays open when distNPeople returns false.
			if (breakout == null || breakout.distNPeople(count, nm, inclModerators.isSelected()))
				hide();
		}
	}

	/**
	 * @return 0 to create empty rooms, 1 to distribute into a number of rooms, 2 to split into
	 *         rooms of a size
	 */
	public int getDistributeOption()
	{
		// For example, with nPeople selected, both tests fail and the result is 2.
		return last.isSelected() ? 0 : (nGroups.isSelected() ? 1 : 2);
	}

	public String getRoomName()
	{
		return roomName.getText().trim();
	}

	public int getRoomCount()
	{
		// Parses without the fallback used in actionPerformed, so text that is not a number throws
		// NumberFormatException here.
		return Integer.parseInt(nGroupsCount.getText().trim());
	}

	public int getRoomSize()
	{
		return Integer.parseInt(nPeopleCount.getText().trim());
	}

	public boolean isIncludingModerators()
	{
		return inclModerators.isSelected();
	}

	// Resolves a class by name, turning a missing class into an error
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// Turning the checked exception into an unchecked error lets this method be called
			// from the static field initialiser above.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
