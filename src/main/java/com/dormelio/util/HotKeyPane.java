package com.dormelio.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Simple components that allows you to capture a hot key sequence. The hot
 * key is made up of a key code and a list of modifier keys.
 */
public class HotKeyPane
	extends JPanel
{
	// I18n to use for resources:
	I18n i18n = new I18n(this);
	
	BorderLayout layout = new BorderLayout();
	JButton keySequence = new JButton();
	Border title;
	
	// The current key:
	int keyCode = -1;
	int keyMods = 0;
	
	
	/**
	 * Construct the pane.
	 */
	HotKeyPane()
	{
		try {
			jbInit();
		}
		catch (Exception ex) {
			Debug.exception(this, "HotKeyPane", ex, true);
		}
	}
	
	
	/**
	 * Obtain the key sequence currently representing the key.
	 */
	public int getKeyCode()
	{
		// -1, or any value not above 0, means no key is set.
		return keyCode;
	}
	
	
	/**
	 * Obtain the current modifiers.
	 */
	public int getKeyMods()
	{
		return keyMods;
	}
	
	
	/**
	 * Set the key sequence. If one has been previously set, it is replaced
	 * and the prior one discarded.
	 */
	public void setKeyCode(int code)
	{
		keyCode = code;
		update();
	}
	
	
	/**
	 * Set the key modifiers. If they have previously been set, it is replaced
	 * and the prior one discarded.
	 */
	public void setKeyMods(int mods)
	{
		keyMods = mods;
		update();
	}
	
	
	/**
	 * Update the button's display.
	 */
	private void update()
	{
		String key;
		// With no key, the display ignores any modifiers.
		if (keyCode <= 0)
			key = i18n.getString("HotKeyPane.NONE");
		else if (keyMods > 0)
			key = KeyEvent.getKeyModifiersText(keyMods) + '+' + KeyEvent.getKeyText(keyCode);
		else
			key = KeyEvent.getKeyText(keyCode);
		
		keySequence.setText(key);
	}

	
	private void jbInit()
		throws Exception
	{
		title = BorderFactory.createCompoundBorder(
				new TitledBorder(BorderFactory.createEtchedBorder(
					Color.white,new Color(148, 145, 140)), i18n.getString("HotKeyPane.prompt")),
					BorderFactory.createEmptyBorder(3,3,3,3));
		keySequence.setMinimumSize(new Dimension(200, 30));
		keySequence.setPreferredSize(new Dimension(200, 30));
		// The borderless button only serves as a focusable area that receives key presses.
		keySequence.setBorderPainted(false);
		keySequence.setHorizontalAlignment(SwingConstants.LEFT);
		keySequence.setText(i18n.getString("HotKeyPane.NONE"));
		setLayout(layout);
		setBorder(title);
		add(keySequence,  BorderLayout.CENTER);
		// The button must hold focus for the key listener to receive events.
		keySequence.setRequestFocusEnabled(true);
		keySequence.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Handle the hard coded commit seq (and just ignore it)
				if (e.getKeyCode() == KeyEvent.VK_ENTER &&
					(e.getModifiers() == 0 || 
					e.getModifiers() == KeyEvent.CTRL_MASK))
					return;

				// As a special case, an undefined key turns the key back off:
				if (e.getKeyCode() == KeyEvent.VK_UNDEFINED) {
					// Both setters call update(), so the text is refreshed twice.
					setKeyCode(-1);
					setKeyMods(0);
				}
				else if (!isModifier(e.getKeyCode())) {
					// Modifier keys pressed alone are skipped; their state arrives with the next
					// non-modifier key as getModifiers().
					setKeyCode(e.getKeyCode());
					setKeyMods(e.getModifiers());
				}
			}
		});
	}
	
	
	/**
	 * Determine if a key code is a modifier.
	 */
	boolean isModifier(int code)
	{
		if (code == KeyEvent.VK_SHIFT)
			return true;
		if (code == KeyEvent.VK_CONTROL)
			return true;
		if (code == KeyEvent.VK_ALT)
			return true;
		if (code == KeyEvent.VK_META)
			return true;
		
		return false;
	}
	
	
	
	/**
	 * Prompt for and read a hot key.
	 * @param parent Parent component for the dialog.
	 * @param title Title for the dialog.
	 * @return The hot key read, with the modifiers set as bits 32-63 and
	 * the keycode as bits 0-31. A return of -1 means the user cancelled.
	 */
	public static long getHotKey(Component parent, String title)
	{
		// Prompt for and read a hotkey. Must do this directly since we want
		// to allow some specialized modifier keys.
		final HotKeyPane input = new HotKeyPane();
		Object[] message = { input };
		JOptionPane pane = new JOptionPane(message,
				JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog = pane.createDialog(parent, title);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent we) {
				// Focus goes to the capture button each time the dialog activates, so keys are not
				// taken by the OK or Cancel buttons.
				input.keySequence.requestFocus();
			}
		});
		// Blocks, since createDialog returns a modal dialog.
		dialog.show();
		
		// Now obtain the result and evaluate:
		int option = -1;
		Object selectedValue = pane.getValue();
		// Closing the window leaves a non-Integer value, which is treated as cancel.
		if (selectedValue instanceof Integer)
			option = ((Integer)selectedValue).intValue();
		
		// The '0' option is OK:
		if (option == 0) {
			// If no key was chosen, code is -1 and sign-extends, so the result is -1, the same as
			// cancel. With modifiers 2 and code 65 the result is 0x200000041.
			long code  = input.getKeyCode();
			long mods = input.getKeyMods();
			return (mods << 32) | code;
		}
		
		return -1;
	}

}
