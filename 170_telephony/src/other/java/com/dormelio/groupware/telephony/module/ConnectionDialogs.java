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

/**
 * Utility class for accumulating multiple dialogs related to the
 * connection/disconnection to the telephony server.
 *
 */
public class ConnectionDialogs
{
   protected static final I18n i18n = new I18n(ConnectionDialogs.class);

   /**
    * Loaded once when the class initializes and shared by every dialog.
    */
   private static Icon telIcon = i18n.getIcon("ConnectionDialogs.dialogTelephoneIcon");

   /**
    * Dialog returned result indicating an affirmative response.
    */
   public static final int RESULT_YES = 1;

   /**
    * Dialog returned result indicating a negative response.
    */
   public static final int RESULT_NO = 0;

   /**
    * Indent to use when showing multi-line detailed error messages.
    */
   static final String INDENT = "&nbsp;&nbsp;&nbsp;";

   ConnectionDialog dlgConfirmDisconnect;
   ConnectionDialog dlgRemoteDisconnect;
   ConnectionDialog dlgConnectFailed;
   ConnectionDialog dlgConnectConfirm;

   /**
    * In milliseconds: the failed-connection dialog hides itself after 30 seconds.
    */
   private final int CONNECTION_FAILED_TIMEOUT = 30000;

   /**
    * Firing hides the failed-connection dialog, which ends its modal show, so the caller reads the
    * dialog's default result.
    */
   LightweightTimer connFailedTimer =
   new LightweightTimer((byte) 2, new Runnable()
   {
      public void run()
      {
         hideConnectionFailedDialog();
      }
   });

   /**
    * Modal yes/no dialog with a telephone icon and an HTML message.
    */
   static class ConnectionDialog extends EasyDialog
   implements ActionListener
   {
      private BorderLayout layout = new BorderLayout();
      private JPanel panel = new JPanel(layout);
      private JLabel img = new JLabel(telIcon);
      private JButton yes;
      private JButton no;
      /**
       * Starts as No, so a dialog closed without a button press reports No unless setDefaultResult
       * changed it.
       */
      private int result = RESULT_NO;

      /**
       * Every text comes from keys built on prefix. For "ConnectionDialogs.confirmDisconnect"
       * these are ...Title, ...Msg, ...No and ...Yes. The three arguments fill the message's
       * placeholders and may be null.
       */
      private ConnectionDialog(
                               Component parent, String prefix, String firstArg, String secondArg, String thirdArg)
      {
         super(parent, i18n.getStringLegacy(prefix + "Title"), true);
         panel.add(img, BorderLayout.WEST);
         panel.add(
                   ConnectionDialogs.getContent(prefix + "Msg", firstArg, secondArg, thirdArg),
                   BorderLayout.CENTER);
         no = makeButton(i18n.getStringLegacy(prefix + "No")); //$NON-NLS-1$
         yes = makeButton(i18n.getStringLegacy(prefix + "Yes")); //$NON-NLS-1$
         setContent(panel);

         addCancelButton(no);
         addActionButton(yes, true);
         no.addActionListener(this);
         yes.addActionListener(this);

         // Closing the window only hides it and leaves result unchanged, so the window close
         // button yields the default result.
         setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
         addWindowListener(new WindowAdapter()
         {
            public void windowClosing(WindowEvent we)
            {
               setVisible(false);
            }
         });
      }

      public void actionPerformed(ActionEvent e)
      {
         // Events from any other source leave the result and visibility unchanged.
         if (e.getSource() == yes)
         {
            result = RESULT_YES;
            setVisible(false);
         }
         else if (e.getSource() == no)
         {
            result = RESULT_NO;
            setVisible(false);
         }
      }

      public int getResult()
      {
         return result;
      }

      /**
       * Sets the value getResult reports when the dialog is closed without Yes or No.
       */
      void setDefaultResult(int theResult)
      {
         result = theResult;
      }
   }

   private static JTextPane getContent(
                                       String msg, String firstArg, String secondArg, String thirdArg)
   {
      JTextPane content = new JTextPane();
      // HTML content lets messages carry markup such as the INDENT entities and the <br> tags from
      // getMultilineHtml.
      content.setContentType("text/html"); //$NON-NLS-1$
      content.setText(i18n.getStringLegacy(msg,
                                           new Object[]{firstArg, secondArg, thirdArg}));
      content.setEditable(false);
      content.setBackground(UIManager.getColor("Label.background")); //$NON-NLS-1$
      content.setFocusable(false);
      // Padding in pixels: 12 top and bottom, 6 left, 64 right.
      content.setBorder(BorderFactory.createEmptyBorder(
                                                        12, 6, 12, 64));
      return content;
   }

   /**
    * Hide all dialogs.
    */
   void hideAllDialogs()
   {
      // Each hide tolerates a dialog that was never shown and swallows its own errors, so one
      // failure cannot stop the others.
      hideConnectionConfirmationDialog();
      hideConnectionFailedDialog();
      hideConfigDisconnectDialog();
      hideRemoteDisconnectDialog();
   }

   /**
    * Hide the remote disconnect dialog.
    */
   void hideRemoteDisconnectDialog()
   {
      try
      {
         if (dlgRemoteDisconnect != null)
         {
            dlgRemoteDisconnect.setVisible(false);
         }
      }
      catch (Throwable ignorable)
      {
      }
   }


   /**
    * Hide the client confirmation disconnect dialog.  If the dialog is not
    * visible, does nothing.
    */
   void hideConfigDisconnectDialog()
   {
      try
      {
         if (dlgConfirmDisconnect != null)
         {
            dlgConfirmDisconnect.setVisible(false);
         }
      }
      catch (Throwable ignorable)
      {
      }
   }

   /**
    * Display the confirmation for session start with telephony.
    *
    * @param parent The owner of the dialog, or <code>null</code> for an
    *            unparented dialog.
    * @param clients Client manager from which to pull label strings.
    * @param reannounceListener Action listener to attach to the "re-announce"
    *            button.
    * @return <code>true</code> if we should connect to telephony, otherwise
    *         <code>false</code>.
    */
   boolean showConnectionConfirmationDialog(Component parent,
                                                   ClientList clients, ActionListener reannounceListener)
   {
      int result = RESULT_NO;
      String sessionLabel = JinxLabelProps.get(clients, "Label.session"); //$NON-NLS-1$

      // Unlike the other dialogs this one defaults to Yes, so closing the window or hiding it from
      // elsewhere counts as consent to connect.
      dlgConnectConfirm = new ConnectionDialog(parent,
                                               "ConnectionDialogs.confirmConnect", sessionLabel, null, null); //$NON-NLS-1$

      // Add the other button.
      JButton reannounce = new JButton(
                                       i18n.getString(StringsProperties.CONNECTIONDIALOGS_CONFIRMCONNECTREANNOUNCE));
      dlgConnectConfirm.addAlternateActionButton(reannounce);
      reannounce.addActionListener(reannounceListener);

      // Show the dialog (returns only when dialog is closed).
      dlgConnectConfirm.setDefaultResult(RESULT_YES);
      dlgConnectConfirm.show();
      // If the field was cleared while show was blocking, the result stays No and nothing is
      // disposed here.
      if (dlgConnectConfirm != null)
      {
         result = dlgConnectConfirm.getResult();
         dlgConnectConfirm.dispose();
      }
      dlgConnectConfirm = null;
      return result == RESULT_YES;
   }

   /**
    * Hide the confirmation for session start with telephony.
    */
   void hideConnectionConfirmationDialog()
   {
      try
      {
         if (dlgConnectConfirm != null)
         {
            dlgConnectConfirm.setVisible(false);
         }
      }
      catch (Throwable ignorable)
      {
      }
   }

   /**
    * Show a dialog describing the session connection that failed.  The dialog
    * will timeout after a given period of time.
    *
    * @param parent The owner of the dialog, or <code>null</code> for an
    *            unparented dialog.
    * @param clients Client manager from which to pull label strings.
    * @param failedReason the reason for which the connection failed (brief).
    * @param detailedReason if the basic reason needs clarification, a
    *            multi-line detailed explanation of what went on. May be
    *            <code>null</code>.
    * @return <code>true</code> if we should try to re-connect, otherwise
    *         <code>false</code>.
    */
   boolean showConnectionFailedDialog(Component parent,
                                             ClientList clients, String failedReason, String detailedReason)
   {
      int result = RESULT_NO;

      // The session telephone is shown when set; otherwise the SIP address is shown, which may
      // itself be empty.
      String phone = clients.getProperty("Telephony.sessionTelephone", ""); //$NON-NLS-1$ //$NON-NLS-2$
      if (phone == null || phone.equals("")) //$NON-NLS-1$
      {
         phone = clients.getProperty("Telephony.sessionSIP", ""); //$NON-NLS-1$ //$NON-NLS-2$
      }
      dlgConnectFailed = new ConnectionDialog(parent,
                                              "ConnectionDialogs.connectionFailed", phone, failedReason, //$NON-NLS-1$
                                              getMultilineHtml(detailedReason, INDENT));

      // Change the result so that defaults to "No".
      dlgConnectFailed.setDefaultResult(RESULT_NO);

      // Show the dialog (returns only when dialog is closed).
      connFailedTimer.scheduleIn(CONNECTION_FAILED_TIMEOUT);
      dlgConnectFailed.show();

      // Cancelled once show returns, whether the dialog was closed by a button or by the timer, so
      // a stale firing cannot hide a later failed-connection dialog.
      connFailedTimer.cancel();
      if (dlgConnectFailed != null)
      {
         result = dlgConnectFailed.getResult();
         dlgConnectFailed.dispose();
      }
      dlgConnectFailed = null;
      return result == RESULT_YES;
   }

   /**
    * Hide the session connection failed dialog.
    */
   void hideConnectionFailedDialog()
   {
      try
      {
         if (dlgConnectFailed != null)
         {
            dlgConnectFailed.setVisible(false);
         }
      }
      catch (Throwable ignorable)
      {
      }
   }

   /**
    * Show a dialog to notify the user of a teleconference disconnect from a
    * remote source.
    *
    * @param parent The owner of the dialog, or <code>null</code> for an
    *            unparented dialog.
    * @param clients Client manager from which to pull label strings.
    * @param disconnectReason the reason why the disconnect happened.
    * @return <code>true</code> if we should try to re-connect, otherwise
    *         <code>false</code>.
    */
   boolean showRemoteDisconnectDialog(
                                      Component parent, ClientList clients, String disconnectReason)
   {
      String sessionLabel = JinxLabelProps.get(clients, "Label.session"); //$NON-NLS-1$
      String participantsLabel = JinxLabelProps.get(clients, "Label.Participants"); //$NON-NLS-1$
      dlgRemoteDisconnect = new ConnectionDialog(parent,
                                                 "ConnectionDialogs.sessionDisconnect",
                                                 getMultilineHtml(disconnectReason, INDENT), sessionLabel, participantsLabel); //$NON-NLS-1$

      // Change the result so that defaults to "No".
      dlgRemoteDisconnect.setDefaultResult(RESULT_NO);

      // Show the dialog (returns only when dialog is closed).
      dlgRemoteDisconnect.show();
      // show blocks until the dialog closes, so the result read here is final.
      int result = dlgRemoteDisconnect.getResult();
      dlgRemoteDisconnect.dispose();
      dlgRemoteDisconnect = null;
      return result == RESULT_YES;
   }

   /**
    * Show a confirmation dialog to notify the user the teleconference
    * connection is about to cut-off.
    *
    * @param parent The owner of the dialog, or <code>null</code> for an
    *            unparented dialog.
    * @param clients Client manager from which to pull label strings.
    * @return <code>true</code> if we should make the stream cut.
    */
   boolean showConfirmDisconnectDialog(Component parent, ClientList clients)
   {
      String sessionLabel = JinxLabelProps.get(clients, "Label.session"); //$NON-NLS-1$
      dlgConfirmDisconnect = new ConnectionDialog(parent,
                                                  "ConnectionDialogs.confirmDisconnect", sessionLabel, null, null); //$NON-NLS-1$

      // Change the result so that defaults to "No".
      dlgConfirmDisconnect.setDefaultResult(RESULT_NO);

      // Show the dialog (returns only when dialog is closed).
      dlgConfirmDisconnect.show();
      int result = dlgConfirmDisconnect.getResult();
      dlgConfirmDisconnect.dispose();
      dlgConfirmDisconnect = null;
      return result == RESULT_YES;
   }

   /**
    * Convert a \n delimited string into HTML lines, each starting with the
    * given prefix and ending with a line break.
    */
   private static String getMultilineHtml(String msg, String prefix)
   {
      // A null message yields no lines. StringTokenizer skips empty tokens, so blank lines vanish:
      // "a\n\nb" with INDENT gives INDENT + "a<br>" + INDENT + "b<br>". INDENT is three
      // non-breaking spaces, which HTML does not collapse.
      if (msg == null)
      {
         return ""; //$NON-NLS-1$
      }

      StringBuffer buf = new StringBuffer();
      StringTokenizer parser = new StringTokenizer(msg, "\n"); //$NON-NLS-1$
      while (parser.hasMoreTokens())
      {
         String line = parser.nextToken();
         buf.append(prefix);
         buf.append(line);
         buf.append("<br>"); //$NON-NLS-1$
      }
      return buf.toString();
   }
}
