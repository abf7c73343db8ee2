/*
 * Builds and shows the small yes/no dialogs for the telephony connection steps: asking the user to
 * join or leave the audio session, reporting a failed join and reporting a remote disconnect. Each
 * show method builds a fresh ConnectionDialog from a resource key prefix, stores it in its own
 * field, and reads the result once show() returns. It then disposes the dialog and clears the
 * field. While a dialog is up, the matching hide method (or hideAllDialogs) can close it through
 * that field, and the dialog then answers with the default result set before showing.
 */
package com.dormelio.groupware.telephony.module;

import com.dormelio.gui.component.EasyDialog;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxServerProps;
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

public class ConnectionDialogs {

	protected static final I18n i18n =
		I18n.create(ConnectionDialogs.class);

	/**
	 * One icon instance loaded with the class and shared by every dialog's image label.
	 */
	private static Icon telIcon =
		i18n.getIcon("ConnectionDialogs.dialogTelephoneIcon");

	public static final int RESULT_YES = 1;
	public static final int RESULT_NO = 0;

	/**
	 * Put in front of each line of a multi-line reason so detail lines appear indented in the HTML
	 * message.
	 */
	static final String INDENT = "&nbsp;&nbsp;&nbsp;";

	/**
	 * Each field holds the dialog of that kind while it is showing and is null otherwise, so the
	 * hide methods have something to close.
	 */
	ConnectionDialog dlgConfirmDisconnect;
	ConnectionDialog dlgRemoteDisconnect;
	ConnectionDialog dlgConnectFailed;
	ConnectionDialog dlgConnectConfirm;

	private final int CONNECTION_FAILED_TIMEOUT = 30000; // milliseconds

	/**
	 * When it fires, the timer hides the failed-connection dialog, which then returns its default
	 * answer of no.
	 */
	LightweightTimer connFailedTimer = new LightweightTimer(
		(byte) 2, new Runnable()
	{
		public void run()
		{
			hideConnectionFailedDialog();
		}
	});

	/**
	 * Dialog with an icon, an HTML message and two buttons whose text, title and message all come
	 * from resource keys built from one prefix.
	 */
	static class ConnectionDialog extends EasyDialog implements ActionListener
	{

		private BorderLayout layout = new BorderLayout();
		private JPanel panel = new JPanel(layout);
		private JLabel img = new JLabel(telIcon);
		private JButton yes;
		private JButton no;
		/**
		 * Left unchanged when the window is closed, so the value set through setDefaultResult
		 * becomes the answer.
		 */
		private int result = RESULT_NO;

		private ConnectionDialog(Component parent,
								 String prefix,
								 String firstArg,
								 String secondArg,
								 String thirdArg)
		{

			// The prefix is joined with Title, Msg, No and Yes, so every dialog kind needs all
			// four keys.
			super(parent, i18n.getStringLegacy(prefix + "Title"), true);

			panel.add(img, BorderLayout.WEST);
			panel.add(getContent(prefix + "Msg", firstArg, secondArg, thirdArg),
				BorderLayout.CENTER);

			no = makeButton(i18n.getStringLegacy(prefix + "No"));
			yes = makeButton(i18n.getStringLegacy(prefix + "Yes"));

			setContent(panel);
			addCancelButton(no);
			addActionButton(yes, true);

			no.addActionListener(this);
			yes.addActionListener(this);

			// Closing the window only hides the dialog and leaves result as it is, so the answer
			// is the preset default rather than a fixed no.
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

			addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent we)
				{
					setVisible(false);
				}
			});
		}

		/**
		 * Events from any other source, such as an added alternate button, are ignored and neither
		 * set the result nor hide the dialog.
		 */
		public void actionPerformed(ActionEvent e)
		{
			if (e.getSource() == yes) {
				result = RESULT_YES;
				setVisible(false);
			}
			else if (e.getSource() == no) {
				result = RESULT_NO;
				setVisible(false);
			}
		}

		public int getResult()
		{
			return result;
		}

		void setDefaultResult(int theResult)
		{
			result = theResult;
		}
	}

	/**
	 * The three arguments go into the looked-up message, and unused ones are passed as null. The
	 * pane is read-only, not focusable and uses the label background, so it reads like a label.
	 */
	private static JTextPane getContent(String msg,
										String firstArg,
										String secondArg,
										String thirdArg)
	{
		JTextPane content = new JTextPane();
		content.setContentType("text/html");
		content.setText(i18n.getStringLegacy(msg,
			new Object[]{firstArg, secondArg, thirdArg}));
		content.setEditable(false);
		content.setBackground(UIManager.getColor("Label.background"));
		content.setFocusable(false);
		// Padding of 12 top, 6 left, 12 bottom and 64 right pixels around the message.
		content.setBorder(BorderFactory.createEmptyBorder(12, 6, 12, 64));
		return content;
	}

	/**
	 * Hides all connection process dialogs
	 */
	void hideAllDialogs()
	{
		hideConnectionConfirmationDialog();
		hideConnectionFailedDialog();
		hideConfigDisconnectDialog();
		hideRemoteDisconnectDialog();
	}

	/**
	 * Each hide method does nothing when no dialog of its kind is up, and it swallows any
	 * Throwable so that hideAllDialogs always goes on to the next dialog.
	 */
	void hideRemoteDisconnectDialog()
	{
		try {
			if (dlgRemoteDisconnect != null) {
				dlgRemoteDisconnect.setVisible(false);
			}

		}
		catch (Throwable ignorable) {
		}
	}

	void hideConfigDisconnectDialog()
	{
		try {
			if (dlgConfirmDisconnect != null) {
				dlgConfirmDisconnect.setVisible(false);
			}

		}
		catch (Throwable ignorable) {
		}
	}

	/**
	 * Shows the dialog that asks the user to accept or reject participation in
	 * the meeting's audio session.
	 *
	 * @param parent
	 *            the <code>Component</code> that originated the request (and
	 *            over which the request will be displayed)
	 * @param clients
	 *            the list of clients
	 */
	boolean showConnectionConfirmationDialog(Component parent,
											 ClientList clients,
											 ActionListener reannounceListener)
	{
		int result = RESULT_NO;
		String sessionLabel = JinxServerProps.get(clients, "Label.session");
		dlgConnectConfirm = new ConnectionDialog(parent,
			"ConnectionDialogs.confirmConnect", sessionLabel, null, null);
		JButton reannounce = new JButton(i18n
				.getString(StringsProperties.CONNECTIONDIALOGS_CONFIRMCONNECTREANNOUNCE));
		// The reannounce button only calls the caller's listener; it neither sets the result nor
		// hides the dialog by itself.
		dlgConnectConfirm.addAlternateActionButton(reannounce);
		reannounce.addActionListener(reannounceListener);
		// Here the default is yes, so closing the window or hiding the dialog from outside counts
		// as accepting the connection.
		dlgConnectConfirm.setDefaultResult(RESULT_YES);
		dlgConnectConfirm.show();

		// The shared field is checked again after show() returns, before the result is read and
		// the dialog disposed.
		if (dlgConnectConfirm != null) {
			result = dlgConnectConfirm.getResult();
			dlgConnectConfirm.dispose();
		}

		dlgConnectConfirm = null;
		return (result == RESULT_YES);
	}

	void hideConnectionConfirmationDialog()
	{
		try {
			if (dlgConnectConfirm != null) {
				dlgConnectConfirm.setVisible(false);
			}

		}
		catch (Throwable ignorable) {
		}
	}

	/**
	 * Shows a dialog to users to display the reason their attempt to join this
	 * audio session failed.
	 *
	 * @param parent
	 *            the <code>Component</code> that originated the request (and
	 *            over which the request will be displayed)
	 * @param failedReason
	 */
	boolean showConnectionFailedDialog(Component parent,
									   ClientList clients,
									   String failedReason,
									   String detailedReason)
	{
		int result = RESULT_NO;
		String phone = clients.getProperty("Telephony.sessionTelephone", "");

		// A missing or empty telephone number falls back to the SIP address, and the lookup
		// default keeps it from being null.
		if (phone == null || phone.equals("")) {
			phone = clients.getProperty("Telephony.sessionSIP", "");
		}

		dlgConnectFailed = new ConnectionDialog(parent,
			"ConnectionDialogs.connectionFailed", phone, failedReason,
			getMultilineHtml(detailedReason, INDENT));

		dlgConnectFailed.setDefaultResult(RESULT_NO);
		// The 30 second timer starts before show() and is cancelled once show() returns, so it can
		// only close the dialog it was started for.
		connFailedTimer.scheduleIn(CONNECTION_FAILED_TIMEOUT);
		dlgConnectFailed.show();
		connFailedTimer.cancel();

		if (dlgConnectFailed != null) {
			result = dlgConnectFailed.getResult();
			dlgConnectFailed.dispose();
		}

		dlgConnectFailed = null;

		return (result == RESULT_YES);
	}

	void hideConnectionFailedDialog()
	{
		try {
			if (dlgConnectFailed != null) {
				dlgConnectFailed.setVisible(false);
			}

		}
		catch (Throwable ignorable) {
		}
	}

	/**
	 * Shows the dialog that tells the user the audio session was disconnected
	 * remotely and why.
	 *
	 * @param parent
	 *            the <code>Component</code> that originated the request (and
	 *            over which the request will be displayed)
	 * @param clients
	 *            the list of clients
	 */
	boolean showRemoteDisconnectDialog(Component parent,
									   ClientList clients,
									   String disconnectReason)
	{
		String sessionLabel = JinxServerProps.get(clients, "Label.session");
		String participantsLabel = JinxServerProps.get(clients, "Label.Participants");
		dlgRemoteDisconnect = new ConnectionDialog(parent,
			"ConnectionDialogs.sessionDisconnect",
			getMultilineHtml(disconnectReason, INDENT),
			sessionLabel, participantsLabel);
		dlgRemoteDisconnect.setDefaultResult(RESULT_NO);
		dlgRemoteDisconnect.show();
		// The result is read as soon as show() returns, so the user's choice must already be set
		// by then.
		int result = dlgRemoteDisconnect.getResult();
		dlgRemoteDisconnect.dispose();
		dlgRemoteDisconnect = null;
		return (result == RESULT_YES);
	}

	/**
	 * Shows the dialog that asks the user to confirm disconnecting from the
	 * meeting's audio session.
	 *
	 * @param parent
	 *            the <code>Component</code> that originated the request (and
	 *            over which the request will be displayed)
	 * @param clients
	 *            the list of clients
	 */
	boolean showConfirmDisconnectDialog(Component parent, ClientList clients)
	{
		String sessionLabel = JinxServerProps.get(clients, "Label.session");
		dlgConfirmDisconnect = new ConnectionDialog(parent,
			"ConnectionDialogs.confirmDisconnect", sessionLabel, null, null);
		dlgConfirmDisconnect.setDefaultResult(RESULT_NO);
		dlgConfirmDisconnect.show();
		int result = dlgConfirmDisconnect.getResult();
		dlgConfirmDisconnect.dispose();
		dlgConfirmDisconnect = null;
		return (result == RESULT_YES);
	}

	/**
	 * Splits msg on newlines and emits each non-empty line as prefix + line + "<br>". For example,
	 * "a\n\nb" gives two lines, because StringTokenizer skips empty tokens. A null message gives
	 * "".
	 */
	private static String getMultilineHtml(String msg, String prefix)
	{
		if (msg == null) {
			return "";
		}

		StringBuffer buf = new StringBuffer();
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
