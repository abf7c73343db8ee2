package com.dormelio.gui.swing;

import com.dormelio.gui.Mnemonic;
import com.dormelio.platform.Platform;

import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * Handles mnemonic translation. On the Mac, mnemonics are not set.
 *
 * @see CLabel
 */

public class CMenuItem extends JMenuItem
{
	public CMenuItem()
	{
		super();
	}

	public CMenuItem(Icon icon)
	{
		super(icon);
	}

	public CMenuItem(String text)
	{
		super(Mnemonic.getText(text));
		Mnemonic.setMnemonic(this, text);
	}

	public CMenuItem(String text,
		Icon icon)
	{
		super(Mnemonic.getText(text), icon);
		Mnemonic.setMnemonic(this, text);
	}

	public CMenuItem(String text,
		int mnemonic)
	{
		// This constructor shows the text as given, without Mnemonic.getText, and uses the
		// explicit key code.
		super(text);
		// Goes through the override, so on platform 2 the mnemonic is not set.
		setMnemonic(mnemonic);
	}


	/**
	 * Sets the text for this menu item.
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
		// Dropped on platform 2; the char overload reaches the base class only through here.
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
		// ASCII a to z become upper case, for example 'f' (102) becomes 'F' (70).
		if (vk >= 'a' && vk <= 'z')
		{
			vk -= ('a' - 'A');
		}
		setMnemonic(vk);
	}
}
