/*
 * Shows a text report in a non-modal dialog, colors each line by how it starts, and lets the user
 * dismiss it or save it to a file. The constructor builds every component on the Swing event
 * thread and connects both buttons to actionPerformed. OK, Enter and Escape all hide the dialog.
 * The save button runs saveReport, whose file chooser only closes once approveSaveFile accepts the
 * choice, and then writes out the pane's current text.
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

class PreviewExTRA extends JDialog implements ActionListener
{
    // Constants //////////////////////////////////////////////////////////////
    private static ResourceBundle i18n =
        ResourceBundle.getBundle(PreviewExTRA.class.getPackage().getName() + ".Strings"); // NOI18N

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    //
    public PreviewExTRA(final Frame parent, final String title,
        final String label, final String saveText,
        final String report)
    {
        // Passing false makes the dialog non-modal. The display field already exists here, because
        // field initializers run right after this super call, before the rest of the constructor.
        super(parent, title, false);

        try
        {
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        JPanel btnPanel = new JPanel(new BorderLayout());
                        JScrollPane scroller = new JScrollPane(display);
                        StyledDocument doc = display.getStyledDocument();
                        // Meta and XML take Basic as parent, so they inherit its monospaced
                        // 12-point font and override only the foreground color.
                        Style basic = doc.addStyle("Basic", null); // NOI18N
                        Style xml = doc.addStyle("XML", basic); // NOI18N
                        Style meta = doc.addStyle("Meta", basic); // NOI18N
                        ok = new JButton(label);
                        save = new JButton(saveText);

                        display.setMargin(new Insets(1, 4, 1, 4));
                        display.setBackground(Color.WHITE);

                        // Enable 'Enter' key and 'Esc' key to dismiss dialog
                        String DEFAULT_BUTTON = "default-button"; // NOI18N

                        // Enter and Escape both end here; clicking OK programmatically sends them
                        // down the same path as a mouse click, ending in setVisible(false).
                        Action dismissAction = new AbstractAction()
                            {
                                @Override
                                public void actionPerformed(ActionEvent ev)
                                {
                                    ok.doClick();
                                }
                            };

                        // These bindings sit on the text pane's own input map, so they fire while
                        // the report has keyboard focus.
                        display.getInputMap().
                            put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), DEFAULT_BUTTON);
                        display.getActionMap().
                            put(DEFAULT_BUTTON, dismissAction);
                        display.getInputMap().
                            put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), DEFAULT_BUTTON);
                        display.getActionMap().
                            put(DEFAULT_BUTTON, dismissAction);

                        scroller.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
                        scroller.setBackground(display.getBackground());
                        btnPanel.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
                        basic.addAttribute(StyleConstants.FontFamily, "Monospaced"); // NOI18N
                        basic.addAttribute(StyleConstants.FontSize, new Integer(12));
                        basic.addAttribute(StyleConstants.Foreground, Color.black);
                        xml.addAttribute(StyleConstants.Foreground, Color.red);
                        meta.addAttribute(StyleConstants.Foreground, Color.blue);

                        // StringTokenizer treats consecutive newlines as one delimiter, so blank
                        // lines vanish: a report of a line "a", an empty line and a line "b" shows
                        // as "a" and "b", each followed by one newline.
                        StringTokenizer parser = new StringTokenizer(report, "\n"); //NOI18N

                        // Display the supplied report with some basic
                        // syntax coloring;
                        while (parser.hasMoreTokens())
                        {
                            String line = parser.nextToken();
                            String trim = line.trim();

                            // The test reads the trimmed line, so indentation is ignored, but the
                            // untrimmed line is inserted. "<?" must be tested before "<" since it
                            // also starts with "<": "  <?a?>" gets Meta (blue), "<b>" gets XML
                            // (red), anything else Basic (black).
                            if (trim.startsWith("<?")) // NOI18N
                                display.setCharacterAttributes(meta, true);
                            else if (trim.startsWith("<")) // NOI18N
                                display.setCharacterAttributes(xml, true);
                            else
                                display.setCharacterAttributes(basic, true);

                            // With the caret at the end and nothing selected,
                            // setCharacterAttributes with replace set to true changes the input
                            // attributes, so this text takes the style chosen above.
                            display.replaceSelection(line);
                            display.replaceSelection("\n"); // NOI18N
                        }

                        display.setCaretPosition(0);
                        // Made read-only only after filling, because replaceSelection inserts
                        // nothing into a non-editable pane.
                        display.setEditable(false);
                        ok.addActionListener(PreviewExTRA.this);
                        btnPanel.add(ok, BorderLayout.EAST);
                        save.addActionListener(PreviewExTRA.this);
                        btnPanel.add(save, BorderLayout.WEST);
                        btnPanel.add(Box.createHorizontalGlue(), BorderLayout.CENTER);
                        getContentPane().add(scroller, BorderLayout.CENTER);
                        getContentPane().add(btnPanel, BorderLayout.SOUTH);
                        getRootPane().setDefaultButton(ok);
                    }
                    catch (Throwable t)
                    {
                        // A failure while building is passed to ExTRA.reportException and not
                        // rethrown, so the constructor may return a partly built dialog.
                        ExTRA.reportException(PreviewExTRA.class, "run", t);
                    }
                }
            };

            // On the event thread the runnable runs directly, since invokeAndWait throws an Error
            // there; elsewhere invokeAndWait blocks until the components exist, so the caller gets
            // a finished dialog.
            if (SwingUtilities.isEventDispatchThread())
                r.run();
            else
                SwingUtilities.invokeAndWait(r);
        }
        catch (InterruptedException intx)
        {
            Thread.currentThread().interrupt();
        }
        catch (Throwable t)
        {
            ExTRA.reportException(PreviewExTRA.class, "<init>", t);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // ActionListener Interface
    //
    @Override
    public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();

        // OK only hides the dialog, so the same instance can be shown again; any other source is
        // ignored.
        if (src == ok)
            setVisible(false);
        else if (src == save)
            saveReport();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private Methods
    //

    private boolean approveSaveFile(JFileChooser parent, File f)
    {
        // No selection refuses; a path that does not exist is accepted at once; a directory is
        // refused with an error; an existing file needs Yes to the overwrite question, and closing
        // that question counts as No.
        if (f == null)
        {
            return (false);
        }
        else if (!f.exists())
        {
            return (true);
        }
        else if (f.isDirectory())
        {
            String title = i18n.getString("ExTRA.badFileTitle");
            String msg = MessageFormat.format(i18n.getString("ExTRA.badFileMsg"),
                    f.getName());

            JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.ERROR_MESSAGE);

            return (false);
        }

        String title = i18n.getString("ExTRA.overwriteTitle");
        String msg = MessageFormat.format(i18n.getString("ExTRA.overwriteMsg"),
                f.getName());
        int which = JOptionPane.showConfirmDialog(parent, msg, title,
                JOptionPane.YES_NO_OPTION);

        return (which == JOptionPane.YES_OPTION);
    }

    private void saveReport()
    {
        // super.approveSelection, which closes the chooser with APPROVE_OPTION, runs only after
        // approveSaveFile agrees; otherwise the chooser stays open.
        JFileChooser chooser = new JFileChooser()
            {
                @Override
                public void approveSelection()
                {
                    if (approveSaveFile(this, getSelectedFile()))
                        super.approveSelection();
                }
            };

        int which = chooser.showSaveDialog(this);

        if (which != JFileChooser.APPROVE_OPTION)
            return;

        File f = chooser.getSelectedFile();
        String text = display.getText();
        PrintWriter pw = null;

        try
        {
            // PrintWriter on a File creates or truncates it using the default charset; a path that
            // cannot be opened throws here and its exception text is shown in the error dialog.
            pw = new PrintWriter(f);
            pw.print(text);
        }
        catch (Throwable t)
        {
            String title = i18n.getString("ExTRA.saveErrorTitle");
            String msg = MessageFormat.format(i18n.getString("ExTRA.saveErrorMsg"),
                    t.toString());

            JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            if (pw != null)
            {
                try
                {
                    pw.close();
                }
                catch (Throwable ignore)
                {
                }
            }
        }
    }

    // Instance Variables //////////////////////////////////////////////////////
    private JButton ok = null;
    private JButton save = null;
    /**
     * Created along with the instance so the constructor's runnable can fill it; ok and save stay
     * null until that runnable runs.
     */
    private JTextPane display = new JTextPane();
}
