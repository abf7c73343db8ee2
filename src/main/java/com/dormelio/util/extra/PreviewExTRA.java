/*
 * Builds a non-modal dialog that shows a report text line by line, colouring each line by its
 * leading characters, with an OK button that hides the dialog and a save button that writes the
 * shown text to a file. All components are built on the Swing event dispatch thread, and the
 * constructor waits for that to finish. Failures while building go to ExTRA.reportError instead of
 * being thrown. Save failures are shown in a message dialog.
 */
package com.dormelio.util.extra;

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
 * This class implements the preview dialog for the ExTRA dialog.  It
 * displays the report and allows it to be saved to a file.
 */
class PreviewExTRA extends JDialog implements ActionListener
{
	/**
	 * Loaded once, when the class initializes; getBundle throws MissingResourceException if the
	 * package's Strings bundle is absent, and class initialization then fails.
	 */
	private static ResourceBundle i18n = null;
	static {
		i18n = ResourceBundle.getBundle(PreviewExTRA.class.getPackage().getName() + ".Strings");
	}

// GUI COMPONENTS

	private JButton	    ok	    = null;
	private JButton	    save    = null;
	/**
	 * Created at field initialization, before the constructor body, so the Runnable can use it; ok
	 * and save are only assigned inside the Runnable.
	 */
	private JTextPane   display = new JTextPane();

// CONSTRUCTION

	/**
	 * Create and populate; also create the empty dialog box.
	 */
	public PreviewExTRA(final Frame parent, final String title,
				final String label, final String saveText,
				final String report)
	{
		// The false argument makes the dialog non-modal, so showing it does not block the caller.
		super(parent,title,false);

		try {
			final Runnable r = new Runnable() {
				public void run() {
					try {

						JPanel btnPanel      = new JPanel(new BorderLayout());
						JScrollPane scroller = new JScrollPane(display);

						StyledDocument doc = display.getStyledDocument();
						// XML and Meta take Basic as parent, so they inherit its font family and
						// size and only override the foreground colour.
						Style basic = doc.addStyle("Basic",null);
						Style   xml = doc.addStyle("XML",basic);
						Style  meta = doc.addStyle("Meta",basic);

						ok     = new JButton(label);
						save   = new JButton(saveText);

						display.setMargin(new Insets(1,4,1,4));
						display.setBackground(Color.WHITE);

						//KeyActions for Enter and Escape
						String defaultButtonAction = "default-button";

						Action dismissAction = new AbstractAction() {
							public void actionPerformed( ActionEvent e ) {
								ok.doClick();
							}
						};

						// Enter and Escape map to the same action name, so either key clicks OK
						// and hides the dialog.
						display.getInputMap().put( KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), defaultButtonAction );
						display.getActionMap().put( defaultButtonAction, dismissAction );

						display.getInputMap().put( KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), defaultButtonAction );
						display.getActionMap().put( defaultButtonAction, dismissAction );

						scroller.setBorder(BorderFactory.createMatteBorder(0,0,1,0,Color.GRAY));
						scroller.setBackground(display.getBackground());
						btnPanel.setBorder(BorderFactory.createEmptyBorder(14,14,14,14));

						basic.addAttribute(StyleConstants.FontFamily,"Monospaced");
						basic.addAttribute(StyleConstants.FontSize,new Integer(12));
						basic.addAttribute(StyleConstants.Foreground,Color.black);
						xml.addAttribute(StyleConstants.Foreground,Color.red);
						meta.addAttribute(StyleConstants.Foreground,Color.blue);

						// StringTokenizer skips empty tokens, so blank lines are dropped: "a\n\nb"
						// is shown as two lines.
						StringTokenizer parser = new StringTokenizer(report,"\n");
						Style lineStyle = null;
						while (parser.hasMoreTokens()) {
							String line = parser.nextToken();
							String trim = line.trim();
							// The style is picked from the trimmed line: "<?xml ...>" gets Meta
							// (blue), "<tag>" gets XML (red), and anything else gets Basic.
							if (trim.startsWith("<?"))
								display.setCharacterAttributes(meta,true);
							else if (trim.startsWith("<"))
								display.setCharacterAttributes(xml,true);
							else
								display.setCharacterAttributes(basic,true);
							// With no selection, setCharacterAttributes sets the input attributes,
							// so the text inserted at the caret here takes the style just chosen.
							display.replaceSelection(line);
							display.replaceSelection("\n");
						}
						display.setCaretPosition(0);
						// Must come after the text is inserted, because replaceSelection inserts
						// nothing into a non-editable pane.
						display.setEditable(false);
						ok.addActionListener(PreviewExTRA.this);
						btnPanel.add(ok,BorderLayout.EAST);
						save.addActionListener(PreviewExTRA.this);
						btnPanel.add(save,BorderLayout.WEST);
						btnPanel.add(Box.createHorizontalGlue(),BorderLayout.CENTER);
						getContentPane().add(scroller,BorderLayout.CENTER);
						getContentPane().add(btnPanel,BorderLayout.SOUTH);
						getRootPane().setDefaultButton(ok);
					} catch (Throwable t) {
						// The constructor still returns normally after this, and the dialog may be
						// only partly built.
						ExTRA.reportError("PreviewExTRA.run: "+
								ExTRA.getStackTrace(t));
					}
				}
			};
			// Running inline on the dispatch thread is required because
			// SwingUtilities.invokeAndWait throws an Error when called from that thread.
			if (SwingUtilities.isEventDispatchThread())
				r.run();
			else
				SwingUtilities.invokeAndWait(r);
		} catch (InterruptedException intx) {
			// Restores the interrupt flag that InterruptedException cleared, so callers can still
			// see it.
			Thread.currentThread().interrupt();
		} catch (Throwable t) {
			ExTRA.reportError("PreviewExTRA.<init>: "+
						ExTRA.getStackTrace(t));
		}
	}

// ActionListener interface

	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		// OK only hides the dialog; it is not disposed and can be shown again.
		if (src == ok)
			setVisible(false);
		else if (src == save)
			saveReport();
	}

// INTERNAL UTILITY METHODS

	/**
	 * Helped function for file save.
	 */
	private boolean approveSaveFile(JFileChooser parent,File f)
	{
		// Returning false keeps the chooser open. No file means reject, and a new file means
		// accept.
		if (f == null)
			return false;

		if (!f.exists())
			return true;

		// Writing into a directory is refused with an error message.
		if (f.isDirectory()) {
			String  title = i18n.getString("ExTRA.badFileTitle");
			String  msg   = MessageFormat.format(i18n.getString("ExTRA.badFileMsg"),
								f.getName());
			JOptionPane.showMessageDialog(parent,msg,title,
							JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// For an existing file, the user must confirm the overwrite; any answer but Yes rejects
		// the choice.
		String  title = i18n.getString("ExTRA.overwriteTitle");
		String  msg   = MessageFormat.format(i18n.getString("ExTRA.overwriteMsg"),
							f.getName());
		int     which = JOptionPane.showConfirmDialog(parent,msg,title,
								JOptionPane.YES_NO_OPTION);
		return which == JOptionPane.YES_OPTION;
	}

	/**
	 * Display a file save dialog and write the currently displayed
	 * report to a file if the button is pushed.
	 */
	private void saveReport()
	{
		// Overriding approveSelection runs approveSaveFile before the chooser closes, so a
		// rejected choice leaves the chooser open.
		JFileChooser chooser = new JFileChooser() {
			public void approveSelection() {
				if (approveSaveFile(this,getSelectedFile()))
					super.approveSelection();
			}
		};

		int which = chooser.showSaveDialog(PreviewExTRA.this);
		if (which != JFileChooser.APPROVE_OPTION)
			return;

		File   f   = chooser.getSelectedFile();
		// Only the plain text is saved, without styles, with the newline added after each line.
		String out = display.getText();

		PrintWriter pw = null;
		try {
			// PrintWriter(File) creates the file or truncates an existing one, and writes in the
			// platform default charset. Failures to open it are shown in the error dialog below.
			pw = new PrintWriter(f);
			pw.print(out);
		} catch (Throwable t) {
			String  title = i18n.getString("ExTRA.saveErrorTitle");
			String  msg   = MessageFormat.format(i18n.getString("ExTRA.saveErrorMsg"),
								t.toString());
			JOptionPane.showMessageDialog(PreviewExTRA.this,msg,title,
							JOptionPane.ERROR_MESSAGE);
		} finally {
			try {
				// Closing in finally releases the file whether or not printing failed.
				if (pw != null) pw.close();
			} catch (Throwable t) {
			}
		}
	}

}
