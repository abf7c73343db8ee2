package com.dormelio.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * <p>
 * TITLE: PreviewExTRA
 * </p>
 * <p>
 * DESCRIPTION: Display a dialog box containing a preview of the report that is about to be sent
 * </p>
 */

class PreviewExTRA extends JDialog implements ActionListener
{
    // ********************************************************************************
    /**
     * Construct the preview dialog
     *
     * @param parent Window to serve as the parent; may be null
     * @param title Title to appear on the preview dialog
     * @param label Text of the close button
     * @param report Text of the report to be displayed
     */
    public PreviewExTRA(Frame parent, String title, final String label, final String report)
    {
        // The false argument makes the dialog non-modal, so showing the preview does not block the
        // caller's window.
        super(parent, title, false);
        try {
            // All component setup is handed to Debug.swingInvokeAndWait as a Runnable; an
            // interruption while waiting is handled at the catch below.
            Debug.swingInvokeAndWait(new Runnable() {
                public void run() {
        // Create the components
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        final JButton ok = new JButton(label);
        final JTextPane display = new JTextPane();
        JScrollPane scroller = new JScrollPane(display);

        // Setup the document styles
        StyledDocument doc = display.getStyledDocument();
        // XML and Meta inherit from Basic, so they pick up its monospaced 12-point font and only
        // override the colour.
        Style basic = doc.addStyle("Basic", null);
        Style xml = doc.addStyle("XML", basic);
        Style meta = doc.addStyle("Meta", basic);

        // Setup the multi-line JTextPane for display of the report
        display.setMargin(new Insets(1, 4, 1, 4));
        display.setBackground(Color.WHITE);

        // Permit the ok/close button to be triggered by pressing <ENTER> or <ESC>
        final String defaultButtonAction = "default-button";

        // Enter and Escape both call ok.doClick(), so either key dismisses the dialog through the
        // same listener as a mouse click.
        Action dismissAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                ok.doClick();
            }
        };

        display.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), defaultButtonAction);
        display.getActionMap().put(defaultButtonAction, dismissAction);
        display.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), defaultButtonAction);
        display.getActionMap().put(defaultButtonAction, dismissAction);

        // Adjust various aspects of the appearance of the components
        scroller.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
        scroller.setBackground(display.getBackground());
        btnPanel.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));

        StyleConstants.setFontFamily(basic, "Monospaced");
        StyleConstants.setFontSize(basic, 12);
        StyleConstants.setForeground(basic, Color.black);
        StyleConstants.setForeground(xml, Color.red);
        StyleConstants.setForeground(meta, Color.blue);

        // Parse out the lines of the ExTRA
        StringTokenizer parser = new StringTokenizer(report, "\n");

        while (parser.hasMoreTokens())
        {
            String line = parser.nextToken();
            String trim = line.trim();

            Style lineStyle = null;

            // The "<?" test must come before the plain "<" test, which would also match these
            // lines. Leading whitespace is ignored for the test only.
            if (trim.startsWith("<?")) {
                display.setCharacterAttributes(meta, true);
            } else if (trim.startsWith("<")) {
                display.setCharacterAttributes(xml, true);
            } else {
                display.setCharacterAttributes(basic, true);
            }
            // The attributes set above apply at the caret, so each untrimmed line is appended in
            // its chosen style with its indentation kept.
            display.replaceSelection(line);
            display.replaceSelection("\n");

        }

        // Scroll back to the top, then lock the pane. replaceSelection does nothing on a
        // non-editable pane, so this must follow the loop.
        display.setCaretPosition(0);
        display.setEditable(false);

        // Configure the buttons and pack the window contents
        ok.addActionListener(PreviewExTRA.this);
        btnPanel.add(ok);

        getContentPane().add(scroller, BorderLayout.CENTER);
        getContentPane().add(btnPanel, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
    }

    });
} catch (InterruptedException intx) {
    // Restore the interrupt status instead of swallowing it.
    Thread.currentThread().interrupt();
}
}

    // ********************************************************************************
    /**
     * Handle the triggering of our sole button
     *
     * @param e
     */
    public void actionPerformed(ActionEvent e)
    {
        // Only hides the dialog; it is not disposed, so it can be shown again.
        setVisible(false);
    }
}
