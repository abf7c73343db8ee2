/*
 * Builds a titled panel for picking the office application's executable, either the default found
 * by extension lookup or a path the user browses to. The checkbox swaps the read-only path field
 * between the default and the last explicitly browsed path. Browsing checks that the chosen file
 * is a valid application, then updates the field, the checkbox and the remembered path. Both
 * controls update the panel first and then forward their event to the caller's listener, so the
 * listener sees the new state. The accessors let an owner read or restore the settings, and
 * installInstallation applies a path to the shared StarOfficeInformation.
 */
package com.dormelio.groupware.whiteboard.module.presentations;

import com.dormelio.groupware.whiteboard.module.StarOfficeFilter;
import com.dormelio.groupware.whiteboard.module.StarOfficeInformation;
import com.dormelio.groupware.whiteboard.module.StringsProperties;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.swing.CFileChooser;
import com.dormelio.util.I18n;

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

public class StartOfficeAppInstallPanel extends JPanel {
    private I18n i18n;

    private JCheckBox useDefaultCheckBox;

    private JTextField pathField;

    private JLabel validInstallationField = new JLabel( );

    /**
     * Last browsed path that differed from the default. It is empty until such a browse succeeds,
     * is put back in the field when the checkbox is cleared, and seeds the chooser's starting
     * folder.
     */
    private String oldExplicitPath = "";
    
    /**
     * This constructor creates the StarOfficeAppInstallPanel.
     * 
     * @param listener
     *        the listener for the StarOffice path configuration events.
     * @param i18n
     *        the string source for the panel's labels.
     */
    public StartOfficeAppInstallPanel( final ActionListener listener, I18n i18n ) {
        this.i18n = i18n;

        setLayout( new GridBagLayout( ) );
        setBorder( BorderFactory.createCompoundBorder( BorderFactory
                                                                                      .createTitledBorder( i18n.getString( StringsProperties.STAROFFICE_PATHBOX ) ),
                                                                                BorderFactory
                                                                                             .createEmptyBorder( 4, 10, 10, 10 ) ) );

        GridBagConstraints gbc = new GridBagConstraints( );
        // gridx stays 0 while gridy is left relative, so each add goes on a new row below the
        // previous one: checkbox, path field, status label, then browse button.
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        useDefaultCheckBox =
            new JCheckBox(
                           i18n.getString( StringsProperties.STAROFFICE_USEDEFAULTBOX ) );
        // The panel is updated before the listener runs, so the listener reads the swapped path
        // from getPath.
        useDefaultCheckBox.addActionListener( new ActionListener( ) {
            public void actionPerformed( ActionEvent e ) {
                doUseDefaultCheckBox( );
                listener.actionPerformed( e );
            }
        } );
        add( useDefaultCheckBox, gbc );

        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        // The same constraints object is reused for every add, so this top inset also applies to
        // the rows added after it.
        gbc.insets.top = 6;
        pathField = new JTextField( );
        // Read-only, so the path changes only through the checkbox, the browse button or setPath.
        pathField.setEditable( false );
        add( pathField, gbc );
        
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 1.0;
        gbc.insets.top = 6;
        add( validInstallationField, gbc );
        
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.insets.top = 6;
        JButton browseButton = new JButton(i18n.getString(StringsProperties.STAROFFICE_BROWSEBUTTON));
        browseButton.addActionListener( new ActionListener( ) {
            public void actionPerformed( ActionEvent e ) {
                doBrowseButton( );
                listener.actionPerformed( e );
            }
        });
        add( browseButton, gbc );
    }

    private void doUseDefaultCheckBox( ) {
        if ( useDefaultCheckBox.isSelected( ) ) {
            pathField.setText( getDefaultPath( ) );
        } else {
            pathField.setText( oldExplicitPath );
        }
    }

    private void doBrowseButton( ) {
        CFileChooser fileChooser = new CFileChooser( );
        fileChooser.addChoosableFileFilter( new StarOfficeFilter( ) );
        // With no remembered path, the chooser opens in its own default folder.
        if ( !oldExplicitPath.equals( "" ) ) {
            fileChooser.setCurrentDirectory( new File( oldExplicitPath ) );
        }
        // Cancelling changes nothing here, but the button's listener is still called afterwards.
        if ( fileChooser.showOpenDialog( this ) != JFileChooser.APPROVE_OPTION )
            return;
        File f = fileChooser.getSelectedFile( );
        String path = f.getPath( );
        // A rejected file shows an error naming the path and leaves the field, the checkbox and
        // the remembered path as they were.
        if ( !StarOfficeInformation.isValidApp( path ) ) {
            ModalDialog.showMessageDialogAsync( JOptionPane.DEFAULT_OPTION, this,
                                                i18n
                                                    .getString( StringsProperties.STAROFFICE_NOTAPPLICATION,
                                                                new Object[] {
                                                                              path} ),
                                                i18n
                                                    .getString( StringsProperties.STAROFFICE_NOTAPPLICATIONTITLE ),
                                                JOptionPane.ERROR_MESSAGE );
            return;
        }
        pathField.setText( path );
        // The checkbox follows whether the pick equals the default. Only a non-default pick is
        // remembered; for example, when no default exists getDefaultPath returns "", so any chosen
        // path counts as explicit.
        boolean usingDefault = getDefaultPath( ).equals( path );
        useDefaultCheckBox.setSelected( usingDefault );
        if ( !usingDefault )
            oldExplicitPath = path;
    }

    /**
     * Returns the found executable's path only if that file exists, otherwise ""; with nothing
     * found, ticking the checkbox blanks the field.
     */
    public String getDefaultPath( ) {
        File exe = StarOfficeInformation.getAppByExtensions( );
        if ( exe != null && exe.exists( ) )
            return exe.getPath( );
        return "";
    }
    
    /**
     * Sets the path on the shared singleton, then shows whatever reason StarOfficeInformation
     * reports afterwards in the status label.
     */
    public void installInstallation(String appPath) {
        StarOfficeInformation sinfo = StarOfficeInformation.instance( );
        sinfo.setStarOfficeApplicationPath(appPath);
        validInstallationField.setText(StarOfficeInformation.getInvalidReason());
    }

    public boolean isUseDefaultSelected( ) {
        return useDefaultCheckBox.isSelected( );
    }

    /**
     * setSelected fires no action event, so the field is not swapped and the listener is not
     * called; callers set the path separately with setPath.
     */
    public void setUseDefaultSelected( boolean value ) {
        useDefaultCheckBox.setSelected( value );
    }

    public String getPath( ) {
        return pathField.getText( );
    }

    public void setPath( String path ) {
        pathField.setText( path );
    }
}
