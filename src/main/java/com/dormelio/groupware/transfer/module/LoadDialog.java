/*
 * Modal Swing dialog that asks for a source URL and a push flag. jbInit lays out a two-row grid, a
 * label and text field on top and the push checkbox below, and wires the Load and Cancel buttons.
 * A document listener revalidates the text on every edit, so Load is enabled only for a parseable
 * URL with both a host and a real path. showDialog presets the cancelled state, shows the dialog,
 * and afterwards either keeps the accepted URL or restores the previous text. Callers read
 * getSelectedURL and isPushSelected once showDialog returns.
 */
package com.dormelio.groupware.transfer.module;

import com.dormelio.gui.component.EasyDialog;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A simple dialog to ask for a URL and optional push flag for loading
 * into the transfer bean.
 */
public class LoadDialog extends EasyDialog
{
    //-------------------------------------------------------------------------
    // Data

    /**
     * Localization instance.
     */
    private static final I18n i18n = I18n.create(LoadDialog.class);


    private JPanel content = new JPanel();

    private JButton loadBtn = new JButton();
    private JButton cancelBtn = new JButton();

    private JLabel urlLabel = new JLabel();
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private JTextField urlField = new JTextField();
    private JCheckBox push = new JCheckBox();

    /**
     * Selected URL.
     */
    private URL url = null;


    private File file = null;


    /**
     * Starting directory.
     */
    private File wdir = null;


    /**
     * True unless the Load button last parsed the field successfully; showDialog turns this into
     * CANCEL_OPTION or APPROVE_OPTION.
     */
    private boolean canceled;


    //-------------------------------------------------------------------------
    // Constructors

    /**
     * Creates a <code>LoadDialog</code> object.
     *
     * @param parent  parent component
     */
    public LoadDialog(Component parent)
    {
        super(parent, i18n.getString(StringsProperties.TRANSFERBEAN_LOADURLTITLE));
        try {
            jbInit();
            pack();
            // Keeps the packed height but fixes the width, so the URL field is wide enough for
            // typical addresses.
            setSize(425, getSize().height);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    //-------------------------------------------------------------------------
    // Methods

    private void jbInit()
            throws Exception
    {
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        content.setLayout(gridBagLayout1);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;
        urlLabel.setText(i18n.getString(StringsProperties.LOADDIALOG_SRCURLLABEL));
        content.add(urlLabel, gbc);
        gbc.gridx = 1;
        // The field column takes all extra horizontal space, so the text field stretches as the
        // dialog widens while the label keeps its preferred size.
        gbc.weightx = 100.0;
        gbc.insets.left = 6;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        if(this.url != null)
            urlField.setText(this.url.toExternalForm());
        content.add(urlField, gbc);
        gbc.gridy = 1;
        gbc.gridx = 0;
        // The checkbox spans both columns of row 1, and the left inset is reset so it lines up
        // under the label rather than the field.
        gbc.gridwidth = 2;
        gbc.weightx = 0.0;
        gbc.insets.top = 6;
        gbc.insets.left = 0;
        gbc.fill = GridBagConstraints.NONE;
        push.setText(i18n.getString(StringsProperties.LOADDIALOG_PUSH));
        content.add(push, gbc);
        setContent(content);
        cancelBtn.setText(i18n.getString(StringsProperties.LOADDIALOG_CANCEL));
        addCancelButton(cancelBtn);
        loadBtn.setText(i18n.getString(StringsProperties.LOADDIALOG_LOAD));
        addActionButton(loadBtn, true);
        setInitialFocus(urlField);
        urlField.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                validateURL();
            }


            public void removeUpdate(DocumentEvent e)
            {
                validateURL();
            }


            public void changedUpdate(DocumentEvent e)
            {
                validateURL();
            }
        });
        loadBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                canceled = false;
                try {
                    // The text is parsed again here; if it is malformed the dialog simply stays
                    // open and url keeps its previous value.
                    LoadDialog.this.url =  new URL(urlField.getText());
                    hide();
                }
                catch (MalformedURLException ex) {
                }

            }
        });
        cancelBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                canceled = true;
                // Clearing url makes getSelectedURL return null after a cancel, even when a URL
                // was set beforehand.
                url = null;
                hide();
            }
        });
    }


    /**
     * Sets the URL selected within the dialog.
     *
     * @param url new URL
     */
    public void setSelectedURL(URL url)
    {
        this.url = url;
        if(url != null)
            urlField.setText(url.toExternalForm());
    }


    /**
     * Returns the URL selected within the dialog.
     *
     * @return selected URL
     */
    public URL getSelectedURL()
    {
        return url;
    }


    public void setPushSelected(boolean selected)
    {
        push.setSelected(selected);
    }


    public boolean isPushSelected()
    {
        return push.isSelected();
    }


    private void validateURL()
    {
        try {
            URL u = new URL(urlField.getText());
            String fsep = System.getProperty("file.separator", "/");
            String host = u.getHost();
            String path = u.getPath();
            boolean hasHost = (host != null) && (host.length() > 0);
            boolean hasPath =
                    (path != null) &&
                    (path.length() > 0) &&
                    !path.equals("/") &&
                    !path.equals(fsep);
            loadBtn.setEnabled(hasHost && hasPath);
        }
        catch(MalformedURLException ex) {
            loadBtn.setEnabled(false);
        }
    }


    /**
     * Displays the modal dialog and blocks until completion.
     *
     * @return APPROVE_OPTION if a URL was accepted, CANCEL_OPTION otherwise
     */
    public int showDialog()
    {
        // Preset to cancelled so that closing the window, which only hides it, is reported as
        // CANCEL_OPTION.
        canceled = true;
        String oldURL = urlField.getText();
        // The document listener fires only on edits, so the button state is recomputed here for
        // text placed in the field beforehand.
        validateURL();
        show();
        // After a cancel the previous text is put back, so abandoned edits do not appear the next
        // time the dialog is shown.
        if(canceled)
            urlField.setText(oldURL);
        return canceled ? JFileChooser.CANCEL_OPTION : JFileChooser.APPROVE_OPTION;
    }
}
