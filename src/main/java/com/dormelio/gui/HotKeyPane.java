package com.dormelio.gui;

import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Panel prompting for a hot key sequence.
 */
public class HotKeyPane extends JPanel
{

	I18n i18n = I18n.create(this);
	BorderLayout layout = new BorderLayout();
	KeyConfigPanel keySequence = new KeyConfigPanel();
	JLabel title = new JLabel();

	/**
	 * Instances are created only through getHotKey. A jbInit failure is logged and the partly
	 * built pane is still used.
	 */
	HotKeyPane()
	{
		try
		{
			jbInit();
		}
		catch( Exception ex )
		{
			Debug.exception(this, "HotKeyPane", ex, true); //NON-NLS
		}
	}


	/**
	 * Obtain the code of the currently selected key sequence.
	 * <p/>
	 *
	 * @return Virtual key code
	 */
	public int getKeyCode()
	{
		return keySequence.getKeyCode();
	}


	/**
	 * Obtain the modifiers of the currently selected key sequence.
	 * <p/>
	 *
	 * @return Virtual key modifiers
	 */
	public int getKeyMods()
	{
		return keySequence.getKeyModifiers();
	}


	/**
	 * Sets the code of the currently selected key sequence.
	 * <p/>
	 *
	 * @param code Virtual key code
	 */
	public void setKeyCode(int code)
	{
		keySequence.setKeyCode(code);
	}


	/**
	 * Sets the modifiers of the currently selected key sequence.
	 * <p/>
	 *
	 * @param mods Virtual key modifiers
	 */
	public void setKeyMods(int mods)
	{
		keySequence.setKeyMods(mods);
	}


	private void jbInit() throws Exception
	{
		title.setText(i18n.getString("HotKeyPane.prompt")); //NON-NLS
		setLayout(layout);
		keySequence.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		add(title, BorderLayout.NORTH);
		add(keySequence, BorderLayout.CENTER);

	} // jbInit


	/**
	 * Run a GUI to prompt for a HotKey. Use this function to handle the insertion of a new hot key
	 * or the editing of an existing hot key.
	 * <p/>
	 *
	 * @param parent Parent component
	 * @param title Dialog title
	 * @param initCode Virtual key code
	 * @param initMods Virtual key modifiers
	 *
	 * @return Binary encoded virtual keycode suitable for use with the <code>HotKeyMgr</code>;
	 * <code>-1</code> if operation is cancelled
	 *
	 * @see com.dormelio.gui.HotKeyMgr
	 */
	public static long getHotKey(Component parent, String title, int initCode, int initMods)
	{
		HotKeyPane input = new HotKeyPane();
		Object[] message = {input};
		// The initial code and modifiers are set before the dialog is shown, so editing an
		// existing hot key starts from its current value.
		input.setKeyCode(initCode);
		input.setKeyMods(initMods);

		JOptionPane pane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		ModalDialog.showCustomDialog(parent, pane, title, input.keySequence.getPrimaryComponent());

		// A dialog closed without pressing a button leaves a value that is not an Integer, which
		// is treated like Cancel. Only OK yields a serialized key; every other outcome returns -1.
		int option = -1;
		Object selectedValue = pane.getValue();
		if( selectedValue instanceof Integer )
			option = (Integer) selectedValue;
		if( option==JOptionPane.OK_OPTION )
		{
			int code = input.getKeyCode();
			int mods = input.getKeyMods();
			return HotKeyMgr.serializeHotKey(code, mods);
		}
		else
			return -1;

	} // getHotKey

}
