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
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A dialog for entering in a URL that may point to a transfer file
 *
 */
public class LoadDialog extends EasyDialog
    {
    private static final I18n i18n = new I18n(LoadDialog.class);
    
    private JPanel content = new JPanel();
    private JButton loadBtn = new JButton();
    private JButton cancelBtn = new JButton();
    private JLabel urlLabel = new JLabel();
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private JTextField urlField = new JTextField();
    private JCheckBox push = new JCheckBox();
    
    private URL url = null;
    private File file = null;
    private File wdir = null;
    private boolean canceled;

    /**
     * Create a new URL load dialog.
     */
    public LoadDialog(Component parent)
        {
        super(parent, i18n.getString("TransferBean.loadURLTitle"));
        try
            {
            jbInit();
            // pack runs first so that the preferred height is computed before the width is fixed.
            pack();
            
            // Set preferred width to 425 while preserving
            // the calculated preferred height
            setSize(425, getSize().height);
            }
        catch(Exception e)
            {
            e.printStackTrace();
            }
        }

    private void jbInit() throws Exception
        {
        // The dialog is hidden rather than disposed, so showDialog can show it again with its
        // field contents kept.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        content.setLayout(gridBagLayout1);
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.NONE;
        
        urlLabel.setText(i18n.getString("LoadDialog.srcUrlLabel"));
        content.add(urlLabel, gbc);
        
        gbc.gridx = 1;
        // The URL field takes all extra width while the label keeps its preferred size.
        gbc.weightx = 100.0;
        gbc.insets.left = 6;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        if (url != null)
            urlField.setText(url.toExternalForm());
        content.add(urlField, gbc);

        gbc.gridy = 1;
        gbc.gridx = 0;
        // The checkbox spans both columns of the second row. The left inset is reset so it lines
        // up with the label.
        gbc.gridwidth = 2;
        gbc.weightx = 0.0;
        gbc.insets.top = 6;
        gbc.insets.left = 0;
        gbc.fill = GridBagConstraints.NONE;
        
        push.setText(i18n.getString("LoadDialog.push"));
        content.add(push, gbc);
        
        setContent(content);
        
        cancelBtn.setText(i18n.getString("LoadDialog.cancel"));
        addCancelButton(cancelBtn);
        loadBtn.setText(i18n.getString("LoadDialog.load"));
        addActionButton(loadBtn, true);
        
        setInitialFocus(urlField);

        // Every edit rechecks the text, so Load stays enabled only while the text parses as a URL.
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
                try
                    {
                    // Text that does not parse leaves the dialog open. validateURL normally keeps
                    // Load disabled in that case.
                    url = new URL(urlField.getText());
                    hide();
                    }
                catch (MalformedURLException mue)
                    {}
                }
            });
        cancelBtn.addActionListener(new ActionListener()
            {
            public void actionPerformed(ActionEvent e)
                {
                canceled = true;
                // After Cancel, getSelectedURL returns null.
                url = null;
                hide();
                }
            });
        }

    /**
     * Sets the current selected URL within this dialog
     *
     * @param url the selected URL
     */
    public void setSelectedURL(URL url)
        {
        this.url = url;
        if (url != null)
            urlField.setText(url.toExternalForm());
        }

    /**
     * Returns the current URL selected within this dialog
     *
     * @return the selected URL or null if none is selected
     */
    public URL getSelectedURL()
        {
        return url;
        }

    /**
     * Sets the push selected checkbox within this dialog
     * 
     * @param selected true if push is to be selected
     */
    public void setPushSelected(boolean selected)
        {
        push.setSelected(selected);
        }

    /**
     * Returns whether the push selected checkbox is selected
     * 
     * @return true if push is selected
     */
    public boolean isPushSelected()
        {
        return push.isSelected();
        }

    /**
     * Validates that the URL in the URL text field is correct in format.
     */
    private void validateURL()
        {
        try
            {
            // Only the syntax is checked; the URL is not opened.
            new URL(urlField.getText());
            loadBtn.setEnabled(true);
            }
        catch (MalformedURLException ex)
            {
            loadBtn.setEnabled(false);
            }
        }

    /**
     * Show this modal dialog and return <code>JFileChooser.APPROVE_OPTION</code>
     * if the user hit the OK button. Return <code>JFileChooser.CANCEL_OPTION</code>
     * if the user hit the Cancel button.
     */
    public int showDialog()
        {
        // canceled starts true, so closing the window without pressing Load counts as a cancel.
        canceled = true;
        String oldURL = urlField.getText();
        // Brings the Load button in line with the current text before showing.
        validateURL();
        // Returns only once the dialog is hidden, as it is modal.
        show();
        if (canceled)
            urlField.setText(oldURL);
        return !canceled ? JFileChooser.APPROVE_OPTION : JFileChooser.CANCEL_OPTION;
        }
    }
