package com.dormelio.gui.component;

import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A dialog that shows a message, a note on the current step and a progress
 * bar, with a Cancel button. It hides itself once the progress reaches the
 * maximum, unless auto hide is turned off.
 */
public class ProgressDialog
    extends JDialog
{
    private final I18n i18n = I18n.create(this);

    private final JLabel noteLabel = new JLabel();
    private final JProgressBar progressBar;
    private final JButton cancelButton;
    private boolean canceled = false;
    private boolean autoHide = true;

    /**
     * A non-modal dialog with progress from 0 to 100.
     */
    public ProgressDialog(Component parent, Object message, String title, String note)
    {
        this(parent, null, message, title, note, 0, 100, false);
    }

    public ProgressDialog(Component parent, Object message, String title, String note,
                          int min, int max, boolean modal)
    {
        this(parent, null, message, title, note, min, max, modal);
    }

    /**
     * @param parent the component the dialog belongs to
     * @param icon the icon shown beside the message, or null
     * @param message the message: a String or a Component
     * @param title the title, or null for the default title
     * @param note the note on the current step, or null
     * @param min the progress at the start
     * @param max the progress at the end
     * @param modal true for a modal dialog
     */
    public ProgressDialog(Component parent, Icon icon, Object message, String title, String note,
                          int min, int max, boolean modal)
    {
        super((parent == null || parent instanceof Window) ? (Window)parent
              : SwingUtilities.getWindowAncestor(parent),
            modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
        setTitle(title != null ? title
                 : i18n.getString(StringsProperties.PROGRESSDIALOG_DEFAULTTITLE));
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        progressBar = new JProgressBar(min, max);
        progressBar.setValue(min);
        noteLabel.setText(note);

        cancelButton = new JButton(i18n.getString(StringsProperties.PROGRESSDIALOG_CANCELBTN));
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                canceled = true;
                close();
            }
        });

        JPanel center = new JPanel(new BorderLayout(0, 6));
        center.add(message instanceof Component ? (Component)message
                   : new JLabel(String.valueOf(message)), BorderLayout.NORTH);
        center.add(noteLabel, BorderLayout.CENTER);
        center.add(progressBar, BorderLayout.SOUTH);

        JPanel buttons = new JPanel();
        buttons.add(cancelButton);

        JPanel content = new JPanel(new BorderLayout(12, 12));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        if (icon != null)
            content.add(new JLabel(icon), BorderLayout.WEST);
        content.add(center, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        pack();
        setLocationRelativeTo(parent);
    }

    /** Calls the listener when the user presses Cancel. */
    public void addCancelListener(ActionListener l)
    {
        cancelButton.addActionListener(l);
    }

    /** True once the user has pressed Cancel. */
    public boolean isCanceled()
    {
        return canceled;
    }

    public void setCancelVisible(boolean visible)
    {
        cancelButton.setVisible(visible);
    }

    /** Whether the dialog hides itself when the progress reaches the maximum. */
    public void setAutoHideEnabled(boolean enabled)
    {
        autoHide = enabled;
    }

    public void setNote(String note)
    {
        noteLabel.setText(note);
    }

    public int getMaximum()
    {
        return progressBar.getMaximum();
    }

    public void setMaximum(int max)
    {
        progressBar.setMaximum(max);
    }

    public void setProgress(int progress)
    {
        progressBar.setValue(progress);
        if (autoHide && progress >= progressBar.getMaximum())
            close();
    }

    public void setProgress(int progress, String note)
    {
        setNote(note);
        setProgress(progress);
    }

    /** Hides and disposes the dialog. */
    public void close()
    {
        setVisible(false);
        dispose();
    }
}
