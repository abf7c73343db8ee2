/*
 * Shows a report in a non-modal dialog, with a read-only text pane that colours each line by how
 * its trimmed text starts and one button that hides the dialog. The constructor hands all
 * component building to Debug.swingInvokeAndWait as a Runnable, and the button's clicks come back
 * to actionPerformed.
 */
package com.dormelio.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 *  A non-modal dialog that displays a text report, highlighting lines that
 *  look like XML.
 */
class PreviewExTRA extends JDialog
    implements ActionListener
{

    /**
     *  Create the report Dialog
     *
     *  @param  parent  parent Frame for the Dialog
     *  @param  title   Title for the dialog box
     *  @param  label   String to place in OK button
     *  @param  report  the report to displayed
     */
    public PreviewExTRA(Frame parent,
                   String title,
                   final String label,
                   final String report)
    {
        // The false argument makes the dialog non-modal, so the caller's window stays usable while
        // the report is open.
        super(parent, title, false);

        Debug.swingInvokeAndWait(new Runnable()
            {
                public void run()
                {
                    JPanel btnPanel = new JPanel();
                    JButton ok = new JButton(label);
                    JTextPane display = new JTextPane();
                    JScrollPane scroller = new JScrollPane(display);
                    StyledDocument doc = display.getStyledDocument();
                    Style basic = doc.addStyle("Basic", null);
                    // Both XML and Meta take Basic as their parent, so they inherit its monospaced
                    // 12-point font and change only the colour.
                    Style xml = doc.addStyle("XML", basic);
                    Style meta = doc.addStyle("Meta", basic);
                    Style lineStyle = null;

                    basic.addAttribute(StyleConstants.FontFamily, "Monospaced");
                    basic.addAttribute(StyleConstants.FontSize, new Integer(12));
                    basic.addAttribute(StyleConstants.Foreground, Color.black);

                    xml.addAttribute(StyleConstants.Foreground, Color.red);
                    meta.addAttribute(StyleConstants.Foreground, Color.blue);

                    // StringTokenizer skips empty tokens, so blank lines are dropped: "a\n\nb"
                    // yields just "a" and "b".
                    for (StringTokenizer parser = new StringTokenizer(report, "\n");
                        parser.hasMoreTokens();)
                    {
                        final String line = parser.nextToken();
                        final String trim = line.trim();

                        // "<?" must be tested first because any line starting with "<?" also
                        // starts with "<"; "  <?xml?>" turns blue and "<tag>" turns red.
                        if (trim.startsWith("<?"))
                            display.setCharacterAttributes(meta, true);
                        else if (trim.startsWith("<"))
                            display.setCharacterAttributes(xml, true);
                        else
                            display.setCharacterAttributes(basic, true);
                        // The line and its newline are inserted at the caret in the attributes
                        // just set, so each line keeps its own colour.
                        display.replaceSelection(line);
                        display.replaceSelection("\n");
                    }

                    display.setCaretPosition(0);
                    // This must follow the inserts, since replaceSelection inserts nothing into a
                    // pane that is not editable.
                    display.setEditable(false);

                    ok.addActionListener(PreviewExTRA.this);
                    btnPanel.add(ok);

                    getContentPane().add(scroller, BorderLayout.CENTER);
                    getContentPane().add(btnPanel, BorderLayout.SOUTH);
                }
            });
    }


    /**
     *  Invoked when an action occurs.
     *
     *  @param  e  ActionEvent object
     */
    public void actionPerformed(ActionEvent e)
    {
        // This hides the dialog rather than disposing it, so it can be shown again.
        setVisible(false);
    }
}
