package com.dormelio.groupware.telephony.module;

import com.dormelio.gui.component.EasyDialog;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxLabelProps;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Creates dialogs used to indicate status and confirm actions relating to
 * phone connection.
 */

public class ConnectionDialogs {
	protected static final I18n i18n =
			new I18n(ConnectionDialogs.class);

	/**
	 * One icon instance, loaded at class initialisation, is shared by every dialog.
	 */
	private static Icon telIcon = i18n.getIcon("ConnectionDialogs.dialogTelephoneIcon");

	static public final int RESULT_YES = 1;
	static public final int RESULT_NO = 0;

	// indent per level in html output
	static final String INDENT = "&nbsp;&nbsp;&nbsp;";

	/**
	 * Dialog to confirm leaving session if connected.
	 */
	ConnectionDialog dlgConfirmDisconnect;
	/**
	 * Dialog to confirm leaving session if we're being remotely disconnected
	 */
	ConnectionDialog dlgRemoteDisconnect;
	/**
	 * Dialog that pops up to show we've lost our audio connection
	 */
	ConnectionDialog dlgConnectFailed;
	/**
	 * Dialog that pops up to provide confirmation of successful connection
	 * to telephone or SIP client.
	 */
	ConnectionDialog dlgConnectConfirm;

	/**
	 * Number of milliseconds after which we automatically dismiss the
	 * connection failed dialog.
	 */
	private final int CONNECTION_FAILED_TIMEOUT = 30000;


	/**
	 * Timer to handle closing dialog and disconnecting dialog if user never
	 * clicks "No".
	 */
	LightweightTimer connFailedTimer = new LightweightTimer((byte) 2,
			new Runnable() {
				// Hiding the dialog unblocks show() in showConnectionFailedDialog without changing
				// its result, which stays RESULT_NO.
				public void run() {
					// We auto-disconnect in this case.
					hideConnectionFailedDialog();
				}
			});

	static class ConnectionDialog extends EasyDialog implements ActionListener {

		// content components
		private BorderLayout layout = new BorderLayout();
		private JPanel panel = new JPanel(layout);

		private JLabel img = new JLabel(telIcon);

		private JButton yes;
		private JButton no;
		/**
		 * Stays RESULT_NO unless setDefaultResult or a Yes/No click changes it.
		 */
		private int result = RESULT_NO;

		/* 
		 * Create a two function dialog with a telephone icon
		 * and use the specified message String.
		 */
		private ConnectionDialog(Component parent, String rootName,
				String arg0, String arg1, String arg2) {
			// The dialog is modal (true), so each show() call below blocks until setVisible(false)
			// is called.
			super(parent, i18n.getStringLegacy(rootName + "Title"), true);

			panel.add(img, BorderLayout.WEST);
			panel.add(getContent(rootName + "Msg", arg0, arg1, arg2),
					BorderLayout.CENTER);

			no = makeButton(i18n.getStringLegacy(rootName + "No"));
			yes = makeButton(i18n.getStringLegacy(rootName + "Yes"));

			setContent(panel);

			addCancelButton(no);
			addActionButton(yes, true);

			no.addActionListener(this);
			yes.addActionListener(this);

			// don't close the entire app!
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

			// we're treating a user trying to close the window as if they'd clicked "No"
			addWindowListener(new WindowAdapter() {
				// Hiding leaves result unchanged, so closing the window yields whatever default
				// the caller set with setDefaultResult, not always RESULT_NO.
				public void windowClosing(WindowEvent we) {
					setVisible(false);
				}
			});
		}

		/**
		 * Only the Yes and No buttons register this listener; events from any other source leave
		 * the result and visibility unchanged.
		 */
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == yes) {
				result = RESULT_YES;
				setVisible(false);
			} else if (e.getSource() == no) {
				result = RESULT_NO;
				setVisible(false);
			}
		}

		public int getResult() {
			return result;
		}

		void setDefaultResult(int theResult) {
			result = theResult;
		}

	}

	/**
	* Returns a read-only HTML text pane holding the localized message
	* formatted with the given arguments.
	* 
	* @return a JTextPane
	*/
	private static JTextPane getContent(String msg, String arg0, String arg1,
			String arg2) {
		// Use a JTextPane so we can use HTML text,
		// and so we can use styles instead of having to use a LayoutManager
		JTextPane content = new JTextPane();
		content.setContentType("text/html");
		// The three arguments fill placeholders 0 to 2 of the message pattern; dialogs with fewer
		// values pass null for the rest.
		content.setText(i18n.getStringLegacy(msg, new Object[]{arg0, arg1, arg2}));
		content.setEditable(false);
		// Matching the label background and disabling focus make the pane read as a static label.
		content.setBackground(UIManager.getColor("Label.background"));
		content.setFocusable(false);
		// use empty borders to provide margins
		content.setBorder(
				BorderFactory.createEmptyBorder(12, 6, 12, 64));
		return content;
	}

	/**
	 * Each visible dialog is hidden, and its blocked show() returns that dialog's default result.
	 */
	void hideAllDialogs() {
		hideConnectionConfirmationDialog();
		hideConnectionFailedDialog();
		hideConfigDisconnectDialog();
		hideRemoteDisconnectDialog();
	}

	void hideRemoteDisconnectDialog() {
		// Hiding may run while the owning show() is tearing down or has cleared the field, so the
		// null check and the swallowed Throwable keep this from failing.
		try {
			if (dlgRemoteDisconnect != null) {
				dlgRemoteDisconnect.setVisible(false);
			}
		} catch (Throwable ignorable) {
		}
	}

	void hideConfigDisconnectDialog() {
		try {
			if (dlgConfirmDisconnect != null) {
				dlgConfirmDisconnect.setVisible(false);
			}
		} catch (Throwable ignorable) {
		}
	}

	/*
	 * Present a dialog to confirm a phone connection.
	 */
	boolean showConnectionConfirmationDialog(Component parent, ClientList clients,
			ActionListener reannounceListener) {
		String sessionLabel = JinxLabelProps.get(clients, "Label.session");

		dlgConnectConfirm = new ConnectionDialog(
				parent,
				"ConnectionDialogs.confirmConnect",
				sessionLabel,
				null, null);

		JButton reannounce = new JButton(i18n.getString(StringsProperties.CONNECTIONDIALOGS_CONFIRMCONNECTREANNOUNCE));
		dlgConnectConfirm.addAlternateActionButton(reannounce);
		reannounce.addActionListener(reannounceListener);

		// With a YES default, closing the window or calling hideConnectionConfirmationDialog
		// counts as confirming the connection.
		dlgConnectConfirm.setDefaultResult(RESULT_YES);
		dlgConnectConfirm.show();
		int result = dlgConnectConfirm.getResult();
		dlgConnectConfirm.dispose();
		// Clearing the field makes the hide method a no-op once this dialog is disposed.
		dlgConnectConfirm = null;

		return (result == RESULT_YES);
	}

	void hideConnectionConfirmationDialog() {
		try {
			if (dlgConnectConfirm != null) {
				dlgConnectConfirm.setVisible(false);
			}
		} catch (Throwable ignorable) {
		}
	}

	/*
	 * Present a dialog reporting a failed connection; returns true if the
	 * user chose "Yes".
	 */
	boolean showConnectionFailedDialog(Component parent,
			ClientList clients,
			String failedReason,
			String detailedReason) {
		int result = RESULT_NO;

		// Get the session telephone number, or the SIP address if there is none
		String phone = clients.getProperty("Telephony.sessionTelephone", "");
		// If neither property is set, phone stays "" and the message shows an empty number.
		if (phone == null || phone.equals("")) {
			phone = clients.getProperty("Telephony.sessionSIP", "");
		}

		// html for detailed reason
		dlgConnectFailed = new ConnectionDialog(
				parent,
				"ConnectionDialogs.connectionFailed",
				phone, // call/session number
				failedReason, // failure title reason
				getMultilineHtml(detailedReason, INDENT)); // full details

		dlgConnectFailed.setDefaultResult(RESULT_NO);

		// The timer hides the dialog after 30000 ms, so the blocked show() below returns with the
		// RESULT_NO default and the method yields false.
		connFailedTimer.scheduleIn(CONNECTION_FAILED_TIMEOUT);

		// dialog's show is blocking
		dlgConnectFailed.show();

		// stop the auto-dismiss timer
		connFailedTimer.cancel();

		// guard against the dialog having been cleared meanwhile
		if (dlgConnectFailed != null) {
			result = dlgConnectFailed.getResult();
			dlgConnectFailed.dispose();
		}

		dlgConnectFailed = null;
		return (result == RESULT_YES);
	}

	void hideConnectionFailedDialog() {
		try {
			if (dlgConnectFailed != null) {
				dlgConnectFailed.setVisible(false);
			}
		} catch (Throwable ignorable) {
		}
	}

	boolean showRemoteDisconnectDialog(Component parent, ClientList clients,
			String disconnectReason) {
		String sessionLabel = JinxLabelProps.get(clients, "Label.session");
		String participantsLabel = JinxLabelProps.get(clients, "Label.Participants");

		dlgRemoteDisconnect = new ConnectionDialog(
				parent,
				"ConnectionDialogs.sessionDisconnect",
				getMultilineHtml(disconnectReason, INDENT),
				sessionLabel,
				participantsLabel);

		dlgRemoteDisconnect.setDefaultResult(RESULT_NO);
		dlgRemoteDisconnect.show();

		int result = dlgRemoteDisconnect.getResult();
		dlgRemoteDisconnect.dispose();
		dlgRemoteDisconnect = null;
		return (result == RESULT_YES);
	}

	/**
	 * Shows a dialog that requires the user to confirm closing the
	 * current active phone connection.
	 */
	boolean showConfirmDisconnectDialog(Component parent, ClientList clients) {
		String sessionLabel = JinxLabelProps.get(clients, "Label.session");
		dlgConfirmDisconnect = new ConnectionDialog(
				parent,
				"ConnectionDialogs.confirmDisconnect",
				sessionLabel,
				null, null);

		dlgConfirmDisconnect.setDefaultResult(RESULT_NO);
		dlgConfirmDisconnect.show();

		int result = dlgConfirmDisconnect.getResult();
		dlgConfirmDisconnect.dispose();
		dlgConfirmDisconnect = null;

		return (result == RESULT_YES);
	}

	/**
	 * Helper function to emit HTML output for a multiline String, with an
	 * indent prefix on each line.
	 *
	 * @param msg    the message content
	 * @param prefix the prefix String to be pre-pended to each line of `msg`
	 * @return HTML output from msg
	 */
	private static String getMultilineHtml(String msg, String prefix) {
		// A null or empty message gives "", so the placeholder it fills is blank.
		if (msg == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer();
		// StringTokenizer skips empty tokens, so blank lines are dropped. For example, "a\n\nb"
		// with INDENT becomes "&nbsp;&nbsp;&nbsp;a<br>&nbsp;&nbsp;&nbsp;b<br>".
		StringTokenizer parser = new StringTokenizer(msg, "\n");
		while (parser.hasMoreTokens()) {
			String line = parser.nextToken();
			buf.append(prefix);
			buf.append(line);
			buf.append("<br>");
		}
		return buf.toString();
	}
}
