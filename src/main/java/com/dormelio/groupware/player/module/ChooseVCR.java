/*
 * A modal dialog returns either a typed URL or the path of a chosen ".vcr" file, read afterwards
 * through getURL(). Two radio buttons switch between a text field with its own Accept/Cancel panel
 * and an embedded file chooser that uses its own buttons. Every path that closes the dialog sets
 * the url field first: the text or the file path on acceptance, null on cancel, chooser cancel or
 * closing the window frame. The dialog is hidden rather than disposed, so the same instance and
 * its last url remain after it closes.
 */
package com.dormelio.groupware.player.module;

import com.dormelio.gui.swing.CDialog;
import com.dormelio.gui.swing.CFileChooser;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.util.I18n;
import com.dormelio.util.io.FileSysUtils;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * This dialog allows you to select a file or a url.
 */
public class ChooseVCR extends CDialog
{
    /**
     * Embedded in the dialog, not shown as a separate window, so its approve and cancel events
     * arrive through the action listener added below.
     */
    private JFileChooser chooser;
    private JTextField urlText = new JTextField();
    private JPanel modePanel = new JPanel();
    private JPanel chooserPanel = new JPanel(new BorderLayout());
    private JPanel buttonPanel = new JPanel(new GridBagLayout());
    private JButton cancelButton;
    private JButton acceptButton;
    private ButtonGroup group = new ButtonGroup();
    private JRadioButton urlButton;
    private JRadioButton fileButton;
    /**
     * Holds the result; null means the user cancelled or closed the dialog.
     */
    private String url = null;

    /**
     * Create a VCR chooser dialog.
     *
     * @param parentProv the dialog parent provider
     * @param i18n the internationalization support
     */
    @Inject
    public ChooseVCR(DialogParentProvider parentProv, final I18n i18n)
    {
        // The final argument makes the dialog modal, so showing it blocks the caller until one of
        // the handlers below hides it.
        super(parentProv.getDialogParent(), i18n.getString(StringsProperties.PLAYERMODULE_SELECTVCRDIALOG), true);
        Container contentPane = getContentPane();
        chooser = new CFileChooser();
        chooser.addChoosableFileFilter(new FileFilter()
        {
            @Override
            public boolean accept(File f)
            {
                // && binds tighter than ||, so a directory is always listed, and a file only when
                // it ends in ".vcr" in any letter case and is not empty.
                return FileSysUtils.isTraversableDirectory(f) || 
                        f.getName().toLowerCase(Locale.ENGLISH).endsWith(".vcr") && f.length() > 0;
            }

            @Override
            public String getDescription()
            {
                return i18n.getString(StringsProperties.PLAYERMODULE_VCRFILEDESCRIPTION);
            }
        });
        chooser.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The chooser's approve button sends "ApproveSelection". Any other command, such
                // as its cancel button, clears the result.
                if (e.getActionCommand().equals("ApproveSelection"))
                    url = chooser.getSelectedFile().getPath();
                else
                    url = null;
                hide();
            }
        });
        cancelButton = new JButton(i18n.getString(StringsProperties.PLAYERMODULE_CANCEL));
        acceptButton = new JButton(i18n.getString(StringsProperties.PLAYERMODULE_ACCEPT));
        // The chooser's approve button shows the same label as this dialog's Accept button.
        chooser.setApproveButtonText(acceptButton.getText());
        cancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                url = null;
                hide();
            }
        });
        acceptButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // In URL mode the typed text is the result. In file mode the chooser's current
                // selection is used instead.
                if (urlButton.isSelected())
                    url = urlText.getText();
                else
                    url = chooser.getSelectedFile().getPath();
                // An empty URL leaves the dialog open, with url holding "", until the user types
                // something, cancels or closes it.
                if (url.length() > 0) hide();
            }
        });
        urlButton = new JRadioButton(i18n.getString(StringsProperties.PLAYERMODULE_SELECTURL));
        fileButton = new JRadioButton(i18n.getString(StringsProperties.PLAYERMODULE_SELECTFILE));
        urlButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // URL mode needs the Accept/Cancel panel because the text field has no buttons of
                // its own. pack() resizes the dialog to fit whichever components are now visible.
                urlText.setVisible(true);
                chooser.setVisible(false);
                buttonPanel.setVisible(true);
                pack();
            }
        });
        fileButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // File mode hides this dialog's button panel because the chooser shows its own
                // approve and cancel buttons.
                urlText.setVisible(false);
                chooser.setVisible(true);
                buttonPanel.setVisible(false);
                pack();
            }
        });
        contentPane.setLayout(new BorderLayout());
        modePanel.add(urlButton);
        modePanel.add(fileButton);
        group.add(urlButton);
        group.add(fileButton);
        // The dialog opens in URL mode, matching the visibility set on the next lines.
        urlButton.setSelected(true);
        fileButton.setSelected(false);
        urlText.setVisible(true);
        chooser.setVisible(false);
        chooserPanel.add(urlText, BorderLayout.NORTH);
        chooserPanel.add(chooser, BorderLayout.CENTER);
        contentPane.add(modePanel, BorderLayout.NORTH);
        contentPane.add(chooserPanel, BorderLayout.CENTER);
        // Weight 1.0 gives the Accept cell all spare width, and the east anchor pushes the button
        // to the right, so both buttons sit together on the right edge.
        buttonPanel.add(acceptButton, new GridBagConstraints(
                0, 0,                                    // x, y [cell]
                1, 1,                                    // width, height [cells]
                1.0, 0.0,                                // extra x, y [weights]
                GridBagConstraints.EAST,                 // anchor
                GridBagConstraints.NONE,                 // fill
                new Insets(5, 0, 5, 5),                  // insets
                0, 0));                                  // ipad x, y
        buttonPanel.add(cancelButton, new GridBagConstraints(
                1, 0,                                    // x, y [cell]
                1, 1,                                    // width, height [cells]
                0.0, 0.0,                                // extra x, y [weights]
                GridBagConstraints.EAST,                 // anchor
                GridBagConstraints.NONE,                 // fill
                new Insets(5, 0, 5, 5),                  // insets
                0, 0));                                  // ipad x, y
        contentPane.add(buttonPanel, BorderLayout.SOUTH);
        pack();
        // The dialog is centred on its parent, which needs the packed size, so this must follow
        // pack(). Example: parent at (100,100) sized 800x600 with a 400x300 dialog gives (100+200,
        // 100+150) = (300,250).
        Frame parent = parentProv.getDialogParent();
        Point location = parent.getLocation();
        location.x += (parent.getSize().width - getSize().width) / 2;
        location.y += (parent.getSize().height - getSize().height) / 2;
        setLocation(location);
        // Closing the frame only hides the dialog. The listener below clears the result, so a
        // close counts as a cancel.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                // windowClosing fires when the user closes the window frame; the result is cleared then.
                url = null;
            }
        });
    }

    /**
     * Get the URL that the dialog returned
     */
    protected String getURL()
    {
        // Null after cancel or close; otherwise the typed text or the selected file's path.
        return (url);
    }
}
