package com.dormelio.gui.swing;

import com.dormelio.gui.Mnemonic;
import com.dormelio.platform.Platform;

import javax.swing.JMenu;

/**
 * Mostly handles mnemonic translation.
 *
 * @see CLabel
 */
public class CMenu extends JMenu
{
	/**
	 * Constructs a new <code>JMenu</code> with no text.
	 */
	public CMenu()
	{
		super();
	}

	/**
	 * Constructs a new <code>JMenu</code> with the supplied string
	 * as its text.
	 * @param s - the text for the menu label
	 */
	public CMenu(String s)
	{
		// Raw text goes to Mnemonic.setMnemonic, and only the translated form is displayed.
		super(Mnemonic.getText(s));
		Mnemonic.setMnemonic(this, s);
	}

	/**
	 * Constructs a new <code>JMenu</code> with the supplied string as
	 * its text and specified as a tear-off menu or not.
	 * @param s - the text for the menu label
	 * @param b - can the menu be turned into a tear-off menu?
	 */
	public CMenu(String s, boolean b)
	{
		super(Mnemonic.getText(s), b);
		Mnemonic.setMnemonic(this, s);
	}

	/**
	 * Sets the text for this menu.
	 */
	public void setText(String text)
	{
		super.setText(Mnemonic.getText(text));
		Mnemonic.setMnemonic(this, text);
	}

	/**
	 * Modifies the <code>mnemonic</code> property only
	 * when the platform is not macintosh.
	 * @param mnemonic - mnemonic, a character from A to Z or a to z
	 */
	public void setMnemonic(int mnemonic)
	{
		// Dropped on platform 2; the char overload and Mnemonic.setMnemonic both reach the base
		// class only through here.
		if (Platform.getPlatform() != Platform.PLATFORM_MACINTOSH)
		{
			super.setMnemonic(mnemonic);
		}
	}

	/**
	 * Converts a lower case letter to upper case and passes it to
	 * {@link #setMnemonic(int)}.
	 * @param mnemonic - mnemonic, a character from A to Z or a to z
	 */
	public void setMnemonic(char mnemonic)
	{
		int vk = mnemonic;
		// ASCII a to z become upper case, for example 'm' (109) becomes 'M' (77); other characters
		// are unchanged.
		if (vk >= 'a' && vk <= 'z')
		{
			vk -= ('a' - 'A');
		}
		setMnemonic(vk);
	}
}
