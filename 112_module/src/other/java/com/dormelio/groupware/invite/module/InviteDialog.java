package com.dormelio.groupware.invite.module;

import com.dormelio.groupware.invite.InviteDebug;
import com.dormelio.gui.Mnemonic;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.browser.BrowserUtil;
import com.dormelio.util.log.LogSupport;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;

public class InviteDialog
  extends EasyDialog
{
  /** localized strings for this GUI */
  private I18n i18n;

  /**
   * Each key links the button's action in the ActionMap to its keystroke in the InputMap, so the
   * two puts must use the same key.
   */
  private static final String COPY_ACTION_KEY = "copy-action";
  private static final String EMAIL_ACTION_KEY = "email-action";

  /** the invite module that produced this dialog */
  private InviteModule module = null;

  /** text field for editing the message that accompanies the invitation */
  private JTextPane messageField;
  /** text field that represents the link to the room content page,
   * and the room password (if applicable).
   */
  private JTextPane linkField;
  private JCheckBox keepOpenBox;
  private JButton cancelButton;

  /**
   * Create a new invite dialog.
   *
   * @param owner Component owning this dialog
   * @param title Dialog box title.
   * @param module InviteModule producing this dialog object
   */
  public InviteDialog(Component owner, String title, InviteModule module)
  {
    // Modal, so the owner is blocked until this dialog is disposed.
    super(owner, title, true);
    i18n = I18n.create(this);

    this.module = module;
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    JPanel p = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();

    gbc.gridx = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets.top = 0;
    p.add(new JLabel(i18n.getString(StringsProperties.INVITEDIALOG_MESSAGELABEL)), gbc);

    // email message editor window
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.insets.top = 6;
    messageField = new JTextPane();
    messageField.setToolTipText(i18n.getString(StringsProperties.INVITEDIALOG_MESSAGEEDITORTIP));
    messageField.setMargin(new Insets(1, 2, 1, 2));
    // With no horizontal scrollbar the message wraps at the 400-pixel width, and the vertical bar
    // is always shown.
    JScrollPane sp = new JScrollPane(messageField,
        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    sp.setPreferredSize(new Dimension(400, 90));
    p.add(sp, gbc);

    // link and password
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.insets.top = 6;
    linkField = new JTextPane();
    linkField.setToolTipText(i18n.getString(StringsProperties.INVITEDIALOG_LINKFIELDTIP));
    linkField.setMargin(new Insets(1, 2, 1, 2));
    // Read-only; copy and email rebuild the link text from the module rather than reading this
    // field.
    linkField.setEditable(false);
    sp = new JScrollPane(linkField,
        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    sp.setPreferredSize(new Dimension(400, 65));
    p.add(sp, gbc);

    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets.top = 6;
    keepOpenBox = new JCheckBox(i18n.getString(StringsProperties.INVITEDIALOG_KEEPWINDOWOPENBOX));
    keepOpenBox.setToolTipText(i18n.getString(StringsProperties.INVITEDIALOG_KEEPWINDOWOPENBOXTIP));
    keepOpenBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Relabels the cancel button as "Done" while the dialog is kept open after copy or email.
        // cancelButton is set later in the constructor, but this only runs on a user click.
        if (keepOpenBox.isSelected()) {
          cancelButton.setText(i18n.getString(StringsProperties.INVITEDIALOG_DONEBUTTON));
        } else {
          cancelButton.setText(i18n.getString(StringsProperties.INVITEDIALOG_CANCELBUTTON));
        }
      }
    });
    p.add(keepOpenBox, gbc);

    // finish laying out dialog
    setContent(p);
    // The buttons must be added after keepOpenBox exists, because their actions read it.
    addCopyButton();
    addEmailButton();
    addCancelButton();

    // initial contents
    messageField.setText(i18n.getString(StringsProperties.INVITEDIALOG_DEFAULTMESSAGE,
        new Object[] {
            module.getSessionLabel(), module.getSessionDisplayName()
        }));

    // fill in the link field
    StringBuffer b = new StringBuffer();
    // Same text as doCopyToClipboard builds, minus its trailing newline.
    b.append(module.getGuestLink());
    if (module.isSessionPasswordAvailable()) {
      b.append("\n");
      b.append(i18n.getString(StringsProperties.INVITEDIALOG_DISPLAYAREAPASSWORDCONTENTS,
          new Object[] { module.getSessionPassword() }));
    }
    linkField.setText(b.toString());

  }

  /**
   * Copy the contents of the content display field to the clipboard.
   */
  private void doCopyToClipboard()
  {
    // Must build the same text as the link field in the constructor, plus a trailing newline;
    // change both together.
    StringBuffer b = new StringBuffer();

    // fill in the link
    b.append(module.getGuestLink());
    if (module.isSessionPasswordAvailable()) {
      b.append("\n");
      b.append(i18n.getString(StringsProperties.INVITEDIALOG_DISPLAYAREAPASSWORDCONTENTS,
          new Object[] { module.getSessionPassword() }));
    }
    b.append("\n");

    // Get the system clipboard
    Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();

    // Set the transferable text as the clipboard contents
    cb.setContents(new StringSelection(b.toString()), null);
  }

  /**
   * Create and fill an email.  The recipients are not specified,
   * so the user presumably will enter those before pressing 'send'
   * on the now visible (thanks to the mailto: handler) email window.
   *
   * @return true if the mailto: URI was handed off successfully,
   * false otherwise
   */
  private boolean doEmail()
  {
    // Stays false unless gotoURL returns normally; the email action closes the dialog only on
    // true, so a failure keeps the dialog open whatever the checkbox says.
    boolean result = false;
    try {
      // build the mailto: URI
      StringBuffer sb = new StringBuffer();
      sb.append("mailto:");

      // no recipient, unless we are in fake-to mode [run only when debug is set]
      if (InviteDebug.FAKE_TO.show())
        sb.append("nobody@example.com");

      // ... unless we are in subject test mode or no-subject mode
      //     [these run only when debug is on]
      if (InviteDebug.TEST_SUBJECT.show())
        sb.append("?subject=" + "Test%20Subject");
      else if (!InviteDebug.NO_SUBJECT.show()) {
        sb.append("?subject=");
        String sessionLabel = module.getSessionTitleLabel();
        String subj = i18n.getString(StringsProperties.INVITEDIALOG_EMAILSUBJECT,
                                     new Object[] { sessionLabel });

        // ... unless we need to not encode the URI
        //  [run in debug mode when specified]
        if (!InviteDebug.NO_ENCODE.show()) {
          // The subject is encoded for the same reason as the body: a raw '&' or '=' in the
          // session label would split the query into extra fields.
          subj = encodeStringForURI(subj);
        }
        sb.append(subj);
      }

      // ... unless we are in no-body mode
      //     [these run only when debug is on]
      if (!InviteDebug.NO_BODY.show()) {
        // bundle up all the parts of the body
        // before placing them in the URI
        StringBuffer body = new StringBuffer();
        // first the message text
        body.append(messageField.getText());
        // Two newlines leave a blank line between the message and the link once encoded.
        body.append("\n\n");          // NOTE: no \r\n since the encode will do that
        // next the link
        body.append(module.getGuestLink());
        // the password if supplied and not in no-pass mode
        //   [run in debug mode when specified]
        if (module.isSessionPasswordAvailable() && !InviteDebug.NO_PASSWORD.show()) {
          // .. unless we are in no-newlines mode
          //   [run in debug mode when specified]
          if (!InviteDebug.NO_NEWLINES.show()) {
            body.append("\n");
            body.append("\n");  // NOTE: no \r\n since the encode will do that
          }
          // finally the password as a separate entry on the body
          body.append(i18n.getString(StringsProperties.INVITEDIALOG_DISPLAYAREAPASSWORDCONTENTS, new Object[] { module.getSessionPassword() }));
        }
        String bodyText = body.toString();

        // ... unless we need to not encode the URI
        //   [run in debug mode when specified]
        if (!InviteDebug.NO_ENCODE.show()) {
          bodyText = encodeStringForURI(bodyText);
        }

        // place the body in the URI
        sb.append("&body=" + bodyText);
      }

      // hand the URI to the external mailto: handler
      String uri = sb.toString();
      BrowserUtil.gotoURL(uri);

      // success!!!
      result = true;

    } catch (IOException iox) {
      LogSupport.message(this, "doEmail", Debug.getStackTrace(iox));
      // general problem sending email.
      String title = i18n.getString(StringsProperties.INVITEDIALOG_IOERRORDIALOGTITLE);
      String msg = i18n.getString(StringsProperties.INVITEDIALOG_IOERRORDIALOGMSG,
                                   new Object[] { iox.toString() });
      ModalDialog.showMessageDialogAsync(
          -1,
          this,
          msg,
          title,
          JOptionPane.ERROR_MESSAGE);
    } catch (Throwable t) {
      // Errors other than IOException are only logged, with no dialog, and the method returns
      // false.
      LogSupport.exception(this, "doEmail", t, true);
    }
    return result;
  }

  /**
   * Encode a string value for use in a mailto: URI.
   *
   * @param s the string to encode
   * @return the encoded string
   * @throws UnsupportedEncodingException if the configured email encoding
   * is not supported.
   */
  private String encodeStringForURI(String s) throws UnsupportedEncodingException
  {
    StringBuffer b = new StringBuffer();
    String enc = InvitePreferences.getEmailEncoding(module.getPrefix(), module.getPreferences());
    // An unknown encoding name throws UnsupportedEncodingException, an IOException, so doEmail
    // reports it through its IOException handler with the error dialog.
    byte[] data = s.getBytes(enc);
    for (int ix = 0; ix < data.length; ix++) {
      // Java bytes are signed, so the mask is needed to map a byte such as 0xC3 to 195 rather than
      // -61; without it the c > 0x7f test fails and the byte would be appended as a raw char.
      int c = data[ix] & 0xff;
      // Newline has to be tested before the c < 0x20 branch, or it would come out as %0A instead
      // of the CRLF pair %0D%0A.
      if (c == '\n')
        b.append("%0D%0A");
      else if (c == '?')
        b.append(encodeChar(c));
      else if (c == '=')
        b.append(encodeChar(c));
      else if (c == '&')
        b.append(encodeChar(c));
      else if (c == ' ')
        b.append(encodeChar(c));
      else if (c == '<')
        b.append(encodeChar(c));
      else if (c == '>')
        b.append(encodeChar(c));
      else if (c == '\"')
        b.append(encodeChar(c));
      else if (c == '#')
        b.append(encodeChar(c));
      else if (c == '%')
        b.append(encodeChar(c));
      else if (c == '{')
        b.append(encodeChar(c));
      else if (c == '}')
        b.append(encodeChar(c));
      else if (c == '|')
        b.append(encodeChar(c));
      else if (c == '\\')
        b.append(encodeChar(c));
      else if (c == '^')
        b.append(encodeChar(c));
      else if (c == '~')
        b.append(encodeChar(c));
      else if (c == '[')
        b.append(encodeChar(c));
      else if (c == ']')
        b.append(encodeChar(c));
      else if (c == '`')
        b.append(encodeChar(c));
      else if (c < 0x20)        // the control characters
        b.append(encodeChar(c));
      else if (c > 0x7f)        // the non-ASCII characters
        b.append(encodeChar(c));
      else                    // everything else don't mess with
        b.append((char)c);
    }

    return b.toString();
  }

  /**
   * Create the percent-encoded hex representation of a character value.
   * @param c the character value to encode
   * @return a '%' followed by the upper-case hex digits of the value,
   * zero-padded for values below 0x10 and between 0x100 and 0xFFF.
   */
  private String encodeChar(int c)
  {
    StringBuffer result = new StringBuffer(8);
    result.append('%');
    // Pads single-digit values to two digits, so a tab (0x09) becomes "%09" and a space (0x20)
    // becomes "%20".
    if (c < 0x10)
      result.append('0');
    // Pads 0x100 to 0xFFF to four digits, so 0x1AB becomes "%01AB"; encodeStringForURI only passes
    // values 0 to 255, so there only the first pad applies.
    if ((c > 0xFF) && (c < 0x1000))
      result.append('0');
    result.append(Integer.toHexString(c).toUpperCase());
    return result.toString();
  }

  private void addCopyButton()
  {
    String copyButtonLookupString = i18n.getString(StringsProperties.INVITEDIALOG_COPYBUTTONLABEL);
    JButton copyButton = new JButton();
    copyButton.setAction(new AbstractAction(Mnemonic.getText(copyButtonLookupString))
      {
        public void actionPerformed(ActionEvent e)
        {
          doCopyToClipboard();
          // Copy closes the dialog unconditionally unless "keep open" is checked; unlike email
          // there is no success result to test.
          if (!keepOpenBox.isSelected()) {
            performDefaultCloseOperation();
          }
        }

        // The tooltip is looked up on every request rather than stored in the action.
        public Object getValue(String key)
        {
          if (SHORT_DESCRIPTION.equals(key)) {
            return i18n.getString(StringsProperties.INVITEDIALOG_COPYBUTTONTIP);
          } else {
            return super.getValue(key);
          }
        }
      });
    Mnemonic.setMnemonic(copyButton, copyButtonLookupString);
    // The shortcut is the bare mnemonic key with no modifiers. It is bound on the layered pane so
    // that it fires while focus is anywhere in the dialog, except in the message field, where it
    // is typed.
    KeyStroke copyKeyStroke = KeyStroke.getKeyStroke(Mnemonic.getMnemonic(copyButtonLookupString), 0);
    getRootPane().getLayeredPane().getActionMap().put(COPY_ACTION_KEY, unlessEditingMessage(copyButton.getAction()));
    getRootPane().getLayeredPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(copyKeyStroke, COPY_ACTION_KEY);
    addAlternateActionButton(copyButton);
  }

  private void addEmailButton()
  {
    String emailButtonLookupString = i18n.getString(StringsProperties.INVITEDIALOG_EMAILBUTTONLABEL);
    JButton emailButton = new JButton();
    emailButton.setAction(new AbstractAction(Mnemonic.getText(emailButtonLookupString))
      {
        public void actionPerformed(ActionEvent e)
        {
          boolean success = doEmail();
          if (success && !keepOpenBox.isSelected()) {
            performDefaultCloseOperation();
          }
        }

        public Object getValue(String key)
        {
          if (SHORT_DESCRIPTION.equals(key)) {
            return i18n.getString(StringsProperties.INVITEDIALOG_EMAILBUTTONTIP);
          } else {
            return super.getValue(key);
          }
        }
      });
    Mnemonic.setMnemonic(emailButton, emailButtonLookupString);
    KeyStroke emailKeyStroke = KeyStroke.getKeyStroke(Mnemonic.getMnemonic(emailButtonLookupString), 0);
    getRootPane().getLayeredPane().getActionMap().put(EMAIL_ACTION_KEY, unlessEditingMessage(emailButton.getAction()));
    getRootPane().getLayeredPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(emailKeyStroke, EMAIL_ACTION_KEY);
    addActionButton(emailButton, true);
  }

  private AbstractAction unlessEditingMessage(final javax.swing.Action action)
  {
    return new AbstractAction()
      {
        public void actionPerformed(ActionEvent e)
        {
          if (!messageField.isFocusOwner()) {
            action.actionPerformed(e);
          }
        }
      };
  }

  private void addCancelButton()
  {
    cancelButton = makeButton(i18n.getString(StringsProperties.INVITEDIALOG_CANCELBUTTON));
    addCancelButton(cancelButton);
  }
}
