/*
 * Shows a report's text in a non-modal, read-only dialog, colouring each line by its first
 * non-blank characters, and lets the user write that text to a file. The constructor builds the
 * whole UI on the Swing event thread. The OK and Save buttons both go through actionPerformed,
 * which either hides the dialog or runs saveReport. saveReport and approveSaveFile work as a pair:
 * the chooser calls back into approveSaveFile before it closes, so only an accepted file reaches
 * the writing step.
 */
package com.dormelio.extra;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Class for previewing an <I>ExTRA.</I> Provides syntax highlighting of the
 * XML and the ability to save the report to a file.
 */
public class PreviewExTRA extends JDialog implements ActionListener
{
    /**
     * Resource bundle providing localizable strings
     */
    private static ResourceBundle i18n = null;

    /**
     * Both buttons are created inside the constructor's Runnable and stay null until it has run;
     * actionPerformed compares event sources against them by identity.
     */
    private JButton ok = null;
    private JButton save = null;
    private JTextPane display = new JTextPane();
    
    static {
        // Loaded once per class; a missing Strings bundle fails class initialisation before any
        // dialog can be built.
        i18n = ResourceBundle.getBundle(
            PreviewExTRA.class.getPackage().getName() + ".Strings");
    }

    public PreviewExTRA(Frame parent, String title, final ExTRA report)
    {
        // The false flag makes the dialog non-modal, so the owner window stays usable while the
        // preview is open.
        super(parent, title, false);

        try {
            // All component creation and document edits happen in this Runnable so that they run
            // on the event dispatch thread, whichever thread calls the constructor.
            Runnable r = new Runnable() {
                public void run()
                {
                    try {
                        JPanel btnPanel = new JPanel(new BorderLayout());
                        JScrollPane scroller = new JScrollPane(display);
                        StyledDocument doc = display.getStyledDocument();
                        // Basic is the parent of XML and Meta, so those two inherit its monospaced
                        // 12-point font and override only the foreground colour.
                        Style basic = doc.addStyle("Basic", null);
                        Style xml = doc.addStyle("XML", basic);
                        Style meta = doc.addStyle("Meta", basic);
                        ok = new JButton(i18n.getString("ExTRA.ok"));
                        save = new JButton(i18n.getString("ExTRA.save"));

                        display.setMargin(new Insets(1, 4, 1, 4));
                        display.setBackground(Color.WHITE);

                        String defaultButtonAction = "default-button";
                        Action dismissAction = new AbstractAction() {
                            public void actionPerformed(ActionEvent e)
                            {
                                ok.doClick();
                            }
                        };
                        // Enter and Escape are bound under the same action key, so either key
                        // clicks OK and hides the dialog while the text pane has focus.
                        display.getInputMap().put(
                            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), defaultButtonAction);
                        display.getActionMap().put(defaultButtonAction, dismissAction);
                        display.getInputMap().put(
                            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), defaultButtonAction);
                        display.getActionMap().put(defaultButtonAction, dismissAction);

                        scroller.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
                        scroller.setBackground(display.getBackground());
                        btnPanel.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));

                        StyleConstants.setFontFamily(basic, "Monospaced");
                        StyleConstants.setFontSize(basic, 12);
                        StyleConstants.setForeground(basic, Color.black);

                        StyleConstants.setForeground(xml, Color.red);

                        StyleConstants.setForeground(meta, Color.blue);

                        // StringTokenizer skips empty tokens, so blank lines in the report do not
                        // appear in the preview; every kept line is written back with its own
                        // trailing newline.
                        StringTokenizer parser = new StringTokenizer(report.toString(), "\n");

                        while (parser.hasMoreTokens()) {
                            String line = parser.nextToken();
                            String trim = line.trim();

                            // The "<?" test has to come first because such lines also start with
                            // "<"; for example "<?xml ...?>" is shown blue, "<report>" red and
                            // plain text black.
                            if (trim.startsWith("<?")) {
                                // With nothing selected, setting attributes with replace set to
                                // true changes the input attributes, which the following
                                // replaceSelection applies to the inserted line.
                                display.setCharacterAttributes(meta, true);
                            } else if (trim.startsWith("<")) {
                                display.setCharacterAttributes(xml, true);
                            } else {
                                display.setCharacterAttributes(basic, true);
                            }
                            display.replaceSelection(line);
                            display.replaceSelection("\n");
                        }
                        // Inserting leaves the caret at the end, so it is moved back to show the
                        // top of the report. Editing is turned off only after the text is in,
                        // because replaceSelection inserts nothing into a non-editable pane.
                        display.setCaretPosition(0);
                        display.setEditable(false);

                        ok.addActionListener(PreviewExTRA.this);
                        btnPanel.add(ok, BorderLayout.EAST);

                        save.addActionListener(PreviewExTRA.this);
                        btnPanel.add(save, BorderLayout.WEST);

                        btnPanel.add(Box.createHorizontalGlue(), BorderLayout.CENTER);
                        getContentPane().add(scroller, BorderLayout.CENTER);
                        getContentPane().add(btnPanel, BorderLayout.SOUTH);
                        getRootPane().setDefaultButton(ok);
                    } catch (Throwable t) {
                        ExTRA.reportException(PreviewExTRA.class, "run", t);
                    }
                }
            };

            // invokeAndWait throws an Error when called on the event thread, so the Runnable is
            // run directly there; from any other thread the constructor blocks until the UI is
            // built.
            if (SwingUtilities.isEventDispatchThread())
                r.run();
            else
                SwingUtilities.invokeAndWait(r);
        } catch (InterruptedException intx) {
            // Restores the interrupt status so the calling thread can still see it; the queued
            // Runnable is not cancelled and may still finish later on the event thread.
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            ExTRA.reportException(PreviewExTRA.class, "<init>", t);
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();
        if (src == ok) {
            setVisible(false);
        } else if (src == save) {
            saveReport();
        }
    }

    /**
     * Decides whether the chooser may close with f. A null choice is refused, and so is a
     * directory, after an error message. A new path is accepted. An existing file is accepted only
     * on a Yes to the overwrite question, and closing that question counts as No.
     */
    private boolean approveSaveFile(JFileChooser parent, File f)
    {
        if (f == null)
            return false;
        if (!f.exists())
            return true;
        if (f.isDirectory()) {
            String title = i18n.getString("ExTRA.badFileTitle");
            String msg = MessageFormat.format(i18n.getString("ExTRA.badFileMsg"), f.getName());
            JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.ERROR_MESSAGE);
            return false;
        }

        String title = i18n.getString("ExTRA.overwriteTitle");
        String msg = MessageFormat.format(i18n.getString("ExTRA.overwriteMsg"), f.getName());
        int which = JOptionPane.showConfirmDialog(parent, msg, title, JOptionPane.YES_NO_OPTION);
        return which == JOptionPane.YES_OPTION;
    }

    private void saveReport()
    {
        // Overriding approveSelection keeps the chooser open after a refused file, so the user can
        // pick again instead of the save being cancelled.
        JFileChooser chooser = new JFileChooser()
        {
            public void approveSelection()
            {
                if (approveSaveFile(this, getSelectedFile())) {
                    super.approveSelection();
                }
            }
        };
        // Cancel, closing the chooser or a chooser error all end the save without writing
        // anything.
        int which = chooser.showSaveDialog(this);
        if (which != JFileChooser.APPROVE_OPTION)
            return;

        File f = chooser.getSelectedFile();
        // The text is read from the pane rather than from the report, so the file matches the
        // preview: blank lines are dropped and a final newline is included.
        String text = display.getText();
        PrintWriter pw = null;

        try {
            // PrintWriter(File) truncates an existing file and uses the platform default charset;
            // its print methods throw no IOException, so the catch mostly sees failures to open
            // the file.
            pw = new PrintWriter(f);
            pw.print(text);
        } catch (Throwable t) {
            String title = i18n.getString("ExTRA.saveErrorTitle");
            String msg = MessageFormat.format(i18n.getString("ExTRA.saveErrorMsg"), t.toString());
            JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE);
        } finally {
            // pw stays null when opening failed, so only an opened writer is closed; closing also
            // flushes the buffered text.
            if (pw != null) {
                try {
                    pw.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
