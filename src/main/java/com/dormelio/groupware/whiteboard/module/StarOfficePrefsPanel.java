/*
 * Preferences panel that lets the user either use the default StarOffice application, located
 * through StarOfficeInformation.getAppByExtensions, or pick an explicit application with a file
 * chooser. The choice is stored under the owner prefix plus ".StarOfficeAppPath": populate reads
 * it into the check box and read-only path field, apply writes or clears it, and reset stores an
 * empty string. populate and apply use widgets built in createContent, so createContent must run
 * first. oldExplicitPath lets unticking the check box bring back the last non-default path that
 * was browsed to.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

class StarOfficePrefsPanel extends AbstractPreferencesPanel
{
    private I18n i18n;

    private JCheckBox useDefaultCheckBox;
    private JTextField pathField;
    /**
     * Shows the text from StarOfficeInformation.getInvalidReason after apply installs an explicit
     * path.
     */
    private JLabel validInstallationField = new JLabel();

    /**
     * Last browsed path that differs from the default; populate never sets it, so until a browse
     * it stays empty.
     */
    private String oldExplicitPath = "";


    /**
     * Constructor.
     *
     * @param owner  the preferences panel owner.
     * @param i18n   translations for this class.
     */
    public StarOfficePrefsPanel(PreferencesPanelOwner owner, I18n i18n)
    {
        super(owner, i18n.getString("StarOffice.title"));

        this.i18n = i18n;
    }

    protected void createContent()
    {
        setLayout(new BorderLayout());

        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(
                i18n.getString("StarOffice.pathBox")),
            BorderFactory.createEmptyBorder(4, 10, 10, 10)));
        add(p, BorderLayout.NORTH);

        // gridx stays 0 and gridy keeps its RELATIVE default, so each added component goes into a
        // new row of a single column.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;

        useDefaultCheckBox = new JCheckBox(i18n.getString("StarOffice.useDefaultBox"));
        useDefaultCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doUseDefaultCheckBox();
            }
        });
        p.add(useDefaultCheckBox, gbc);

        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets.top = 6;
        pathField = new JTextField();
        // The field cannot be typed into, so its text comes only from the check box, a browse or
        // populate.
        pathField.setEditable(false);
        p.add(pathField, gbc);

        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 1;
        gbc.insets.top = 6;
        p.add(validInstallationField, gbc);

        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.insets.top = 6;
        JButton b = new JButton(i18n.getString("StarOffice.browseButton"));
        b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doBrowseButton();
            }
        });
        p.add(b, gbc);
    }

    private void doUseDefaultCheckBox()
    {
        // Ticked shows the default path, or "" if none exists; unticked restores oldExplicitPath.
        if(useDefaultCheckBox.isSelected())
        {
            pathField.setText(getDefaultPath());

        }
        else
        {
            pathField.setText(oldExplicitPath);
        }

        setModified(true);
    }

    private void doBrowseButton()
    {
        boolean macosx = Platform.getOS() == Platform.OS_MAC_OS_X;

        CFileChooser ch = new CFileChooser();

        ch.addChoosableFileFilter(new StarOfficeFilter());
        // Opens the chooser at the last explicit path when there is one.
        if(!oldExplicitPath.equals(""))
            ch.setCurrentDirectory(new File(oldExplicitPath));

        if(ch.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;

        File f = ch.getSelectedFile();
        String path = f.getPath();

        // An invalid choice gets an async error dialog and leaves the field, check box and
        // modified flag unchanged.
        if(!StarOfficeInformation.isValidApp(path))
        {
            ModalDialog.showMessageDialogAsync(-1, this,
                i18n.getString("StarOffice.notApplication", path),
                i18n.getString("StarOffice.notApplicationTitle"),
                JOptionPane.ERROR_MESSAGE);

            return;
        }

        pathField.setText(path);

        // Picking the default application ticks the box, and only a non-default choice is
        // remembered in oldExplicitPath.
        boolean usingDefault = getDefaultPath().equals(path);

        useDefaultCheckBox.setSelected(usingDefault);

        if(!usingDefault)
            oldExplicitPath = path;

        setModified(true);
    }


    /**
     * Returns the default application's path only if it was found and exists on disk, otherwise
     * "".
     */
    private String getDefaultPath()
    {
        File exe = StarOfficeInformation.getAppByExtensions();

        if((exe != null) && exe.exists())
            return exe.getPath();

        return "";
    }

    /**
     * Pushes the path into the shared StarOfficeInformation instance, then shows why that
     * installation is invalid, if it is.
     */
    private void installInstallation(String appPath)
    {
        StarOfficeInformation sinfo = StarOfficeInformation.instance();

        sinfo.setStarOfficeApplicationPath(appPath);
        validInstallationField.setText(StarOfficeInformation.getInvalidReason());
    }

    protected void populate(Preferences preferences)
    {
        String prefix = getOwnerPrefix();

        // Get the path...
        String path = preferences.getSetting(
            prefix + ".StarOfficeAppPath", "");

        // If path is not valid, set it to null...
        if(!StarOfficeInformation.isValidApp(path))
            path = null;

        // Get the default path...
        String defaultPath = getDefaultPath();

        // An unset, empty or invalid stored path counts as no preference, so the default is shown
        // and the box is ticked.
        if((path == null) || path.equals(""))
        {
            // No preference...

            useDefaultCheckBox.setSelected(true);
            pathField.setText(defaultPath);
        }
        else
        {
            // Have a preference...

            if(defaultPath.equals(path))
            {
                // In this branch the comparison is always true, so the box ends up ticked exactly
                // when the stored path equals the default.
                useDefaultCheckBox.setSelected(
                    defaultPath.equals(path));
            }
            else
            {
                useDefaultCheckBox.setSelected(false);
            }

            pathField.setText(path);
        }
    }

    protected void apply(Preferences preferences)
    {
        String prefix = getOwnerPrefix();

        // Ticked clears the setting so the default applies, and installInstallation is not called
        // in this case.
        if(useDefaultCheckBox.isSelected())
            preferences.clearSetting(prefix + ".StarOfficeAppPath");
        else
        {
            String path = pathField.getText();

            // An invalid path is not saved but is still installed, so its invalid reason appears
            // in the panel.
            if(StarOfficeInformation.isValidApp(path))
                preferences.setSetting(prefix + ".StarOfficeAppPath", path);

            installInstallation(path);
        }
    }

    protected void reset(Preferences preferences)
    {
        String prefix = getOwnerPrefix();

        // Stores "" instead of clearing; populate treats "" as no preference and ticks the box.
        preferences.setSetting(prefix + ".StarOfficeAppPath", "");
    }
}
