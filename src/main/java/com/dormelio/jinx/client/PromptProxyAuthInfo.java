/*
 * Supplies proxy credentials per realm by asking the user in a modal dialog and caching each
 * answer with a serial number. getUser and getPass call updateRealm when nothing is cached or when
 * the cached serial is not newer than the one the caller passes, so a caller that reports the
 * serial it last used gets a fresh prompt. updateRealm re-shows the dialog until both fields are
 * non-blank or the user cancels. On success it stores a new entry whose serial is one above the
 * old one. getSerialNo reports -1 for a realm that has never been answered.
 */
package com.dormelio.jinx.client;

import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * ProxyAuthInfo implementation that shows a modal dialog to ask for
 * proxy server credentials.
 */
public class PromptProxyAuthInfo implements ProxyAuthInfo
{
    // Helpers
    // ----------------------------------------------------------------------

    /**
     * Holds credential information for a proxy realm
     */
    private static class RealmInfo
    {
        /**
         * A realm's first answer gets serial 1, and each later prompt adds one, so the -1 from
         * getSerialNo is below any stored serial.
         */
        int serial = 1;
        String user = null;
        String pass = null;
    }

    // Fields
    // ----------------------------------------------------------------------

    /** Localized messages helper */
    private I18n i18n = new I18n(this);

    /** Possible dialog owner, if any */
    private Component owner = null;

    /** Cache of realm info for each stored auth realm */
    private HashMap realms = new HashMap();

    // Construction
    // ----------------------------------------------------------------------

    public PromptProxyAuthInfo()
    {
        this(null);
    }

    public PromptProxyAuthInfo(Component parent)
    {
        this.owner = parent;
    }

    // Public methods - part of auth info interface
    // ----------------------------------------------------------------------

    public String getUser(String realm, int serial)
    {
        RealmInfo ri = (RealmInfo)this.realms.get(realm);

        // Example: the cached serial is 2 and the caller passes 2 after those credentials failed.
        // Since 2 <= 2, the user is prompted again and the new entry gets serial 3. A null result
        // means the user cancelled, and the cached entry is left as it was.
        if ((ri == null) || ri.serial <= serial)
            ri = updateRealm(realm);

        if (ri == null)
            return null;
        else
            return ri.user;
    }

    public String getPass(String realm, int serial)
    {
        RealmInfo ri = (RealmInfo)this.realms.get(realm);

        if ((ri == null) || ri.serial <= serial)
            ri = updateRealm(realm);

        if (ri == null)
            return null;
        else
            return ri.pass;
    }

    public int getSerialNo(String realm)
    {
        RealmInfo ri = (RealmInfo)this.realms.get(realm);

        if (ri == null)
            return -1;
        else
            return ri.serial;
    }

    // Private methods
    // ----------------------------------------------------------------------

    private RealmInfo updateRealm(String realm)
    {
        final Component[] parts = new Component[5];
        final Properties props = System.getProperties();
        final JTextField user = new JTextField(props.getProperty("user.name"));
        final JPasswordField pass = new JPasswordField();
        RealmInfo oldRI = (RealmInfo)this.realms.get(realm);

        // Pre-fills the name last entered for this realm in place of the user.name default, so a
        // retry starts from the previous name.
        if (oldRI != null)
            user.setText(oldRI.user);

        // Let the Enter key reach the dialog's default button
        user.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(10, 0));

        pass.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(10, 0));

        parts[0] = new JLabel(this.i18n.getString("PromptProxyAuthInfo.prompt", realm));
        parts[1] = new JLabel(this.i18n.getString("PromptProxyAuthInfo.userLabel"));
        parts[2] = user;
        parts[3] = new JLabel(this.i18n.getString("PromptProxyAuthInfo.passLabel"));
        parts[4] = pass;

        for (;;)
        {
            JOptionPane pane = new JOptionPane(parts,
                JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, null, null);

            JDialog dialog = pane.createDialog(this.owner,
                    this.i18n.getString("PromptProxyAuthInfo.title"));

            // Moves focus to the password field whenever the dialog becomes active, leaving the
            // name field as filled.
            dialog.addWindowListener(new WindowAdapter() {
                public void windowActivated(WindowEvent we)
                {
                    pass.requestFocus();
                }
            });

            dialog.show();

            int option = -1;
            Object selectedValue = pane.getValue();

            // A value that is not an Integer, such as the one left when the window is closed,
            // keeps option at -1 and counts as Cancel.
            if (selectedValue instanceof Integer)
                option = ((Integer)selectedValue).intValue();

            if (option != JOptionPane.OK_OPTION)
                return null;

            String nm = user.getText().trim();
            String pw = new String(pass.getPassword()).trim();

            // A blank name or password shows an error and loops back to a new dialog over the same
            // fields, so the typed values are kept. No realm entry changes.
            if (nm.equals(""))
            {
                JOptionPane.showMessageDialog(this.owner,
                    this.i18n.getString("PromptProxyAuthInfo.blankNameMsg"),
                    this.i18n.getString("PromptProxyAuthInfo.errorTitle"), JOptionPane.ERROR_MESSAGE);
            }
            else if (pw.equals(""))
            {
                JOptionPane.showMessageDialog(this.owner,
                    this.i18n.getString("PromptProxyAuthInfo.blankPassMsg"),
                    this.i18n.getString("PromptProxyAuthInfo.errorTitle"), JOptionPane.ERROR_MESSAGE);
            }
            else
            {
                RealmInfo newRI = new RealmInfo();

                // A new entry replaces the old one, so a RealmInfo handed out earlier is not
                // changed here.
                if (oldRI != null)
                    newRI.serial = oldRI.serial + 1;

                newRI.user = nm;
                newRI.pass = pw;

                this.realms.put(realm, newRI);

                return newRI;
            }
        }
    }
}
