package com.dormelio.groupware.multimedia.module;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.LabelProps;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A modal warning dialog for the multimedia library, with a check box that
 * records whether the user wishes to be warned again.
 */
public class MultimediaWarnDialog
	extends CDialog
{
	/** The human interface I18n. */
	private static I18n i18n = new I18n(new Object()
	{
	});
	/** A button. */
	private JButton okButton = new JButton();
	/** A check box. */
	private JCheckBox warnAgain = new JCheckBox();
	/** A text area. */
	private JTextArea message = new JTextArea();
	/** Holds the message, check box and button. */
	private JPanel controlPanel = new JPanel(new GridBagLayout());

	/**
	 * owner is used to centre the dialog in jbInit, and clients supplies the participant label for
	 * the message.
	 */
	private Frame owner;
	private ImageIcon warnIcon;
	private ClientList clients;

	/**
	 * Creates a new instance. Initialize the warnAgain checkbox to indicate
	 * whether or not to show this dialog next time.
	 *
	 * @param  owner   application main window.
	 * @param  checkboxValue  whether warn again
	 * @param  clients the client list used for the participant label
	 */
	public MultimediaWarnDialog(Frame owner, Boolean checkboxValue,
			ClientList clients)
	{
		super(owner, i18n.getString("MultimediaWarnDialog.title"), true);

		// These fields must be set before jbInit, which reads the icon, owner and clients.
		warnIcon = i18n.getIcon("MultimediaWarnDialog.warnIcon");
		this.owner = owner;
		this.clients = clients;
		try
		{
			jbInit();
			setResizable(false);
			// If jbInit throws, setResizable and the initial check state are skipped and only a
			// stack trace is printed. A null checkboxValue throws here and is handled the same
			// way.
			warnAgain.setSelected(checkboxValue.booleanValue());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sets message content and initializes visual components.
	 *
	 * @throws  Exception  miscellaneous errors
	 */
	private void jbInit()
		throws Exception
	{
		// The message text is filled in with the participant label taken from the client list.
		message.setText(i18n.getString("MultimediaWarnDialog.content",
				LabelProps.get(clients, "Label.Participants")));

		getContentPane().setLayout(new BorderLayout());
		okButton.setText(i18n.getString("MultimediaWarnDialog.okButton"));
		warnAgain.setText(i18n.getString("MultimediaWarnDialog.again"));
		getContentPane().add(controlPanel, BorderLayout.SOUTH);

		JPanel messagePanel = new JPanel(new BorderLayout());
		JLabel warnLabel = new JLabel(warnIcon);
		messagePanel.add(warnLabel, BorderLayout.WEST);
		messagePanel.add(message, BorderLayout.CENTER);

		controlPanel.add(messagePanel,
				new GridBagConstraint(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(15, 5, 5, 5), 0, 0));

		controlPanel.add(warnAgain,
				new GridBagConstraint(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(10, 48, 5, 5), 0, 0));

		controlPanel.add(okButton,
				new GridBagConstraint(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				exitDialog();
			}
		});

		//set Pressing Enter as the same as pressing OK button
		getRootPane().setDefaultButton(okButton);

		// The background and font are copied so the read-only text area blends in with the rest of
		// the panel.
		message.setBackground(controlPanel.getBackground());
		message.setFont(warnAgain.getFont());
		message.setEditable(false);

		// pack must come before centring, because the position uses the packed size. For example,
		// an owner at x=100 with width 800 and a dialog of width 300 gives x = 100 + 250 = 350. A
		// dialog larger than its owner gets a negative offset.
		pack();
		setLocation(owner.getLocation().x +
				(owner.getSize().width - getSize().width) / 2,
				owner.getLocation().y +
				(owner.getSize().height - getSize().height) / 2);
	}

	/**
	 * The user warning state.
	 *
	 * @return  whether the user wishes to be warned again
	 */
	public boolean warnAgain()
	{
		// This reflects the box's state whenever it is read, including after the dialog has been
		// disposed.
		return warnAgain.isSelected();
	}

	/**
	 * Gets rid of the dialog.
	 */
	private void exitDialog()
	{
		// The dialog is hidden first, then its window resources are released.
		setVisible(false);
		dispose();
	}
}
