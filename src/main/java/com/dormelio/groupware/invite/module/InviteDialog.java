/*
 * Builds a dialog where the user edits an invitation message, sees the guest link and any session
 * password, and sends them to the system clipboard or to the mail client as a mailto URI. The
 * constructor lays out the fields, adds the Copy, Email and Cancel buttons, then fills the fields
 * from the InviteModule, which must already hold the link, password and labels. The Copy and Email
 * actions read the module again when pressed, and close the dialog only while the keep-open box is
 * unchecked. Their bare mnemonic keys are bound on the layered pane and ignored while the message
 * field has focus. doEmail assembles the subject and body, percent-encodes them in the preferred
 * charset, and lets InviteDebug switches drop or alter parts.
 */
package com.dormelio.groupware.invite.module;

import com.dormelio.groupware.invite.InviteDebug;
import com.dormelio.gui.Mnemonic;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.BrowserUtil;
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
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;

public class InviteDialog extends EasyDialog
{
  /**
   * Separate action-map keys, so each unmodified shortcut resolves to its own wrapped action.
   */
  private static final String COPY_ACTION_KEY = "copy-action";//$NON-NLS-1$
  private static final String EMAIL_ACTION_KEY = "email-action";//$NON-NLS-1$

  private I18n i18n = I18n.create(this);

  /**
   * Source of the link, password and labels; the buttons re-read it on each press, so copied or
   * mailed text reflects the module at that moment rather than what the link field showed at open
   * time.
   */
  private InviteModule module = null;
  private JTextPane messageField;
  private JTextPane linkField;
  private JCheckBox keepOpenBox;
  private JButton cancelButton;

  public InviteDialog(Component owner, String title, InviteModule module)
  {
    super(owner, title, true);
    this.module = module;

    // Closing releases the window, so each invite builds a fresh dialog.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    // With gridx fixed at 0 and gridy left relative, each added component lands in a new row below
    // the previous one, giving a single column.
    JPanel p = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();

    /*
    Message label
    */
    gbc.gridx = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets.top = 0;
    p.add(new JLabel(i18n.getString(StringsProperties.INVITEDIALOG_MESSAGELABEL)), gbc);

    /*
    Message text area
    */
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.insets.top = 6;
    messageField = new JTextPane();
    messageField.setToolTipText(i18n.getString(StringsProperties.INVITEDIALOG_MESSAGEEDITORTIP));
    messageField.setMargin(new Insets(1, 2, 1, 2));
    // Fixed 400-pixel width with no horizontal scrollbar, so long text wraps instead of scrolling
    // sideways.
    JScrollPane sp = new JScrollPane(messageField,
                                     JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                     JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    sp.setPreferredSize(new Dimension(400, 90));
    p.add(sp, gbc);

    /*
    Link field
    */
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.insets.top = 6;
    linkField = new JTextPane();
    linkField.setToolTipText(i18n.getString(StringsProperties.INVITEDIALOG_LINKFIELDTIP));
    linkField.setMargin(new Insets(1, 2, 1, 2));
    // Read-only, but its text can still be selected and copied by hand.
    linkField.setEditable(false);
    sp = new JScrollPane(linkField,
                         JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                         JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    sp.setPreferredSize(new Dimension(400, 65));
    p.add(sp, gbc);

    /*
    'Keep Window Open' checkbox
    */
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets.top = 6;
    keepOpenBox = new JCheckBox(i18n.getString(StringsProperties.INVITEDIALOG_KEEPWINDOWOPENBOX));
    keepOpenBox.setToolTipText(i18n.getString(StringsProperties.INVITEDIALOG_KEEPWINDOWOPENBOXTIP));
    // Relabels the cancel button Done or Cancel; cancelButton is assigned by addCancelButton
    // before the dialog can be shown, so it is set by the time this runs.
    keepOpenBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (keepOpenBox.isSelected())
          cancelButton.setText(i18n.getString(StringsProperties.INVITEDIALOG_DONEBUTTON));
        else
          cancelButton.setText(i18n.getString(StringsProperties.INVITEDIALOG_CANCELBUTTON));
      }
    });
    p.add(keepOpenBox, gbc);

    setContent(p);

    addCopyButton();
    addEmailButton();
    addCancelButton();

    /*
    Get the default message, and display it
    */
    messageField.setText(i18n.getString(StringsProperties.INVITEDIALOG_DEFAULTMESSAGE,
                                        new Object[] { module.getSessionLabel(),
                                                       module.getSessionDisplayName() }));

    /*
    Get the guest link, and display it
    */
    StringBuffer b = new StringBuffer();
    // Same text that doCopyToClipboard builds, minus its trailing newline: e.g. the link, then on
    // the next line the localized password line.
    b.append(module.getGuestLink());
    // InviteModule stores a null password as an empty string, so this test alone decides whether
    // the password line appears.
    if (module.isSessionPasswordAvailable())
    {
      b.append("\n");
      b.append(i18n.getString(StringsProperties.INVITEDIALOG_DISPLAYAREAPASSWORDCONTENTS,
                              new Object[] { module.getSessionPassword() }));
    }
    linkField.setText(b.toString());
  }

  /**
   * Do the Copy to Clipboard action
   */
  private void doCopyToClipboard()
  {
    // Rebuilt from the module rather than read from linkField, and ends with a newline so pasted
    // text finishes its last line.
    StringBuffer b = new StringBuffer();
    b.append(module.getGuestLink());
    if (module.isSessionPasswordAvailable())
    {
      b.append("\n");
      b.append(i18n.getString(StringsProperties.INVITEDIALOG_DISPLAYAREAPASSWORDCONTENTS,
                              new Object[] { module.getSessionPassword() }));
    }
    b.append("\n");

    Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
    // No clipboard owner is passed, so nothing is notified when another program replaces the
    // contents.
    cb.setContents(new StringSelection(b.toString()), null);
  }

  /**
   * Do the Email action
   *
   * @return true if the mail client was launched
   */
  private boolean doEmail()
  {
    // Becomes true only if gotoURL returns without throwing; the Email button closes the dialog
    // only then.
    boolean result = false;

    try
    {
      StringBuffer sb = new StringBuffer();
      sb.append("mailto:");

      // Without FAKE_TO no recipient is written, so the URI goes straight from "mailto:" to
      // "?subject=", leaving the address for the user to fill in.
      if (InviteDebug.FAKE_TO.show())
        sb.append("nobody@example.com");

      // TEST_SUBJECT takes precedence; NO_SUBJECT is consulted only when it is off.
      if (InviteDebug.TEST_SUBJECT.show())
      {
        sb.append("?subject=");
        sb.append("Test%20Subject");
      }
      else if (!InviteDebug.NO_SUBJECT.show())
      {
        sb.append("?subject=");
        String sessionLabel = module.getSessionTitleLabel();
        String subj = i18n.getString(StringsProperties.INVITEDIALOG_EMAILSUBJECT,
                                     new Object[] { sessionLabel });
        if (!InviteDebug.NO_ENCODE.show())
          subj = encodeStringForURI(subj);
        sb.append(subj);
      }

      if (!InviteDebug.NO_BODY.show())
      {
        StringBuffer body = new StringBuffer();

        body.append(messageField.getText());
        // Blank line between the user's message and the link.
        body.append("\n\n");

        body.append(module.getGuestLink());

        if (module.isSessionPasswordAvailable() && !InviteDebug.NO_PASSWORD.show())
        {
          if (!InviteDebug.NO_NEWLINES.show())
          {
            body.append("\n");
            body.append("\n");
          }
          body.append(i18n.getString(StringsProperties.INVITEDIALOG_DISPLAYAREAPASSWORDCONTENTS,
                                     new Object[] { module.getSessionPassword() }));
        }

        String bodyText = body.toString();
        // The whole body is encoded at once, so each newline in message or password line becomes
        // %0D%0A.
        if (!InviteDebug.NO_ENCODE.show())
          bodyText = encodeStringForURI(bodyText);

        sb.append("&body=" + bodyText);
      }

      String uri = sb.toString();
      BrowserUtil.gotoURL(uri);
      result = true;
    }
    catch (IOException iox)
    {
      // The full stack trace goes to the log, while the user sees only iox.toString() in an
      // asynchronous message dialog.
      LogSupport.message(this, "doEmail", Debug.getStackTrace(iox));

      String title = i18n.getString(StringsProperties.INVITEDIALOG_IOERRORDIALOGTITLE);
      String msg = i18n.getString(StringsProperties.INVITEDIALOG_IOERRORDIALOGMSG,
                                  new Object[] { iox.toString() });
      ModalDialog.showMessageDialogAsync(-1,
                                         this,
                                         msg,
                                         title,
                                         0);
    }
    catch (Throwable t)
    {
      // Any other failure is only logged; result stays false, so the dialog stays open for another
      // try.
      LogSupport.exception(this, "doEmail", t, true);
    }

    return result;
  }

  /**
   * Encode a string for use in a URI based on the preference
   *
   * @param  s                              string to be encoded
   *
   * @return                                encoded string
   *
   * @exception  UnsupportedEncodingException  if encoding fails
   */
  private String encodeStringForURI(String s)
    throws UnsupportedEncodingException
  {
    StringBuffer b = new StringBuffer();

    // An unknown charset name makes getBytes throw UnsupportedEncodingException, an IOException,
    // which doEmail reports through its error dialog.
    String enc = InvitePreferences.getEmailEncoding(module.getPrefix(),
                                                    module.getPreferences());
    byte[] data = s.getBytes(enc);
    for (int ix = 0; ix < data.length; ix++)
    {
      // Java bytes are signed, so the mask maps them to 0..255; "é" in UTF-8 yields bytes C3 A9,
      // which come out as "%C3%A9" through the branch for values above 0x7F.
      int c = data[ix] & 0xFF;

      if (c == '\n')
      {
        b.append("%0D%0A");
      }
      else if (c == '?')
      {
        // Characters that delimit mailto query fields or are unsafe in URIs are escaped, e.g. '&'
        // becomes "%26" and a space "%20".
        b.append(encodeChar(c));
      }
      else if (c == '=')
      {
        b.append(encodeChar(c));
      }
      else if (c == '&')
      {
        b.append(encodeChar(c));
      }
      else if (c == ' ')
      {
        b.append(encodeChar(c));
      }
      else if (c == '<')
      {
        b.append(encodeChar(c));
      }
      else if (c == '>')
      {
        b.append(encodeChar(c));
      }
      else if (c == '"')
      {
        b.append(encodeChar(c));
      }
      else if (c == '#')
      {
        b.append(encodeChar(c));
      }
      else if (c == '%')
      {
        b.append(encodeChar(c));
      }
      else if (c == '{')
      {
        b.append(encodeChar(c));
      }
      else if (c == '}')
      {
        b.append(encodeChar(c));
      }
      else if (c == '|')
      {
        b.append(encodeChar(c));
      }
      else if (c == '\\')
      {
        b.append(encodeChar(c));
      }
      else if (c == '^')
      {
        b.append(encodeChar(c));
      }
      else if (c == '~')
      {
        b.append(encodeChar(c));
      }
      else if (c == '[')
      {
        b.append(encodeChar(c));
      }
      else if (c == ']')
      {
        b.append(encodeChar(c));
      }
      else if (c == '`')
      {
        b.append(encodeChar(c));
      }
      else if (c < 0x20)
      {
        // Control bytes other than newline, e.g. a tab (9), become "%09".
        b.append(encodeChar(c));
      }
      else if (c > 0x7F)
      {
        // Covers every byte of a multi-byte character, not only single high characters.
        b.append(encodeChar(c));
      }
      else
      {
        // Letters, digits and marks such as '/', ':', '.' and '@' pass unchanged.
        b.append((char) c);
      }
    }

    return b.toString();
  }

  /**
   * Escape a character
   *
   * @param  c  character to escape (up to two bytes)
   *
   * @return    represented in hex like i.e. "%A0" for one or two bytes
   */
  private String encodeChar(int c)
  {
    StringBuffer result = new StringBuffer(8);
    result.append('%');

    // Pads to two hex digits: 9 gives "%09", while 0xC3 gives "%C3" unpadded.
    if (c < 16) result.append('0');
    if (c > 255 && c < 4096) result.append('0');

    // Fixed locale keeps the hex letters uppercase A to F whatever the default locale is.
    result.append(Integer.toHexString(c).toUpperCase(Locale.ENGLISH));

    return result.toString();
  }

  /**
   * Add the Copy button and establish shortcut key
   */
  private void addCopyButton()
  {
    String copyButtonLookupString = i18n.getString(StringsProperties.INVITEDIALOG_COPYBUTTONLABEL);

    /*
    Build the button and Action; The localization string contains the
    mnemonic indicator, but setAction() does not interpret it right.
    */
    JButton copyButton = new JButton();
    copyButton.setAction(new AbstractAction(Mnemonic.getText(copyButtonLookupString))
    {
      public void actionPerformed(ActionEvent e)
      {
        doCopyToClipboard();
        // Copy cannot fail here, so it closes whenever the keep-open box is unchecked.
        if (!keepOpenBox.isSelected())
          performDefaultCloseOperation();
      }
      // The tooltip comes from a getValue override, looked up each time Swing asks instead of
      // being stored on the action.
      public Object getValue(String key)
      {
        if (Action.SHORT_DESCRIPTION.equals(key))
        {
          return i18n.getString(StringsProperties.INVITEDIALOG_COPYBUTTONTIP);
        }
        return super.getValue(key);
      }
    });
    Mnemonic.setMnemonic(copyButton, copyButtonLookupString);

    /*
    Attach an input key accelerator which is unmodified.
    */
    KeyStroke copyKeyStroke =
      KeyStroke.getKeyStroke(Mnemonic.getMnemonic(copyButtonLookupString), 0);
    // Bound on the layered pane for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the bare mnemonic key
    // fires the action wherever focus sits in the dialog, except in the message field, where it
    // is typed. Each action needs its own action-map key.
    getRootPane().getLayeredPane().getActionMap().put(COPY_ACTION_KEY,
                                                      unlessEditingMessage(copyButton.getAction()));
    getRootPane().getLayeredPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(copyKeyStroke,
                                                                                                  COPY_ACTION_KEY);

    /*
    This button goes on the left
    */
    addAlternateActionButton(copyButton);
  }

  /**
   * Add the Email button and establish shortcut key
   */
  private void addEmailButton()
  {
    String emailButtonLookupString = i18n.getString(StringsProperties.INVITEDIALOG_EMAILBUTTONLABEL);

    /*
    Build the button and Action; The localization string contains the
    mnemonic indicator, but setAction() does not interpret it right.
    */
    JButton emailButton = new JButton();
    emailButton.setAction(new AbstractAction(Mnemonic.getText(emailButtonLookupString))
    {
      public void actionPerformed(ActionEvent e)
      {
        boolean success = doEmail();
        // On failure the dialog stays open regardless of the checkbox, so the user can retry or
        // copy instead.
        if (success && !keepOpenBox.isSelected())
          performDefaultCloseOperation();
      }
      public Object getValue(String key)
      {
        if (Action.SHORT_DESCRIPTION.equals(key))
        {
          return i18n.getString(StringsProperties.INVITEDIALOG_EMAILBUTTONTIP);
        }
        return super.getValue(key);
      }
    });
    Mnemonic.setMnemonic(emailButton, emailButtonLookupString);

    /*
    Attach an input key accelerator which is unmodified.
    */
    KeyStroke emailKeyStroke =
      KeyStroke.getKeyStroke(Mnemonic.getMnemonic(emailButtonLookupString), 0);
    // Same scheme as the Copy binding, under its own key.
    getRootPane().getLayeredPane().getActionMap().put(EMAIL_ACTION_KEY,
                                                      unlessEditingMessage(emailButton.getAction()));
    getRootPane().getLayeredPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(emailKeyStroke,
                                                                                                  EMAIL_ACTION_KEY);

    /*
    This button goes on the right
    */
    addActionButton(emailButton, true);
  }

  /**
   * Wrap an action so the bare shortcut key is ignored while the message field has focus.
   */
  private Action unlessEditingMessage(final Action action)
  {
    // The focus check happens at key time; clicking a button calls the unwrapped action directly,
    // so clicks always work.
    return new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Only the message field is excluded; the link field is read-only, so shortcuts still fire
        // while it has focus.
        if (!messageField.isFocusOwner())
          action.actionPerformed(e);
      }
    };
  }

  /**
   * Add the Cancel button.
   */
  private void addCancelButton()
  {
    // Stores the button in the field the keep-open listener relabels, then hands it to the
    // inherited one-argument addCancelButton.
    cancelButton = makeButton(i18n.getString(StringsProperties.INVITEDIALOG_CANCELBUTTON));
    addCancelButton(cancelButton);
  }
}
