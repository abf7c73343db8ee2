package com.dormelio.gui.swing;

import com.dormelio.gui.Mnemonic;
import com.dormelio.platform.Platform;

import javax.swing.Icon;
import javax.swing.JRadioButtonMenuItem;

/**
 * Mostly handles mnemonic translation.  Also turns off mnemonics for the
 * mac platform.
 */
public class CRadioButtonMenuItem extends JRadioButtonMenuItem
{
	/**
	 * Creates a <code>RadioButtonMenuItem</code> with no set text or icon.
	 */
	public CRadioButtonMenuItem()
	{
		super();
	}

	/**
	 * Creates a <code>RadioButtonMenuItem</code> with an icon.
	 *
	 * @param icon the Icon to display on the <code>RadioButtonMenuItem</code>
	 */
	public CRadioButtonMenuItem(Icon icon)
	{
		super(icon);
	}

	/**
	 * Creates a <code>RadioButtonMenuItem</code> with set text.
	 *
	 * @param text the text of the <code>RadioButtonMenuItem</code>
	 */
	public CRadioButtonMenuItem(String text)
	{
		// Raw text goes to Mnemonic.setMnemonic, and only the translated form is displayed.
		super(Mnemonic.getText(text));
		Mnemonic.setMnemonic(this, text);
	}

	/**
	 * Creates a <code>RadioButtonMenuItem</code> with set text and an icon.
	 *
	 * @param text the text of the <code>RadioButtonMenuItem</code>
	 * @param icon the icon to display on the <code>RadioButtonMenuItem</code>
	 */
	public CRadioButtonMenuItem(String text, Icon icon)
	{
		super(Mnemonic.getText(text), icon);
		Mnemonic.setMnemonic(this, text);
	}

	/**
	 * Creates a <code>RadioButtonMenuItem</code> with set text and selection
	 * state.
	 *
	 * @param text the text of the <code>RadioButtonMenuItem</code>
	 * @param selected the selected state of the <code>RadioButtonMenuItem</code>
	 */
	public CRadioButtonMenuItem(String text, boolean selected)
	{
		super(Mnemonic.getText(text), selected);
		Mnemonic.setMnemonic(this, text);
	}

	/**
	 * Creates a <code>RadioButtonMenuItem</code> with set text, an icon, and
	 * selection state.
	 *
	 * @param text the text of the <code>RadioButtonMenuItem</code>
	 * @param icon the icon to display on the <code>RadioButtonMenuItem</code>
	 * @param selected the selected state of the <code>RadioButtonMenuItem</code>
	 */
	public CRadioButtonMenuItem(String text, Icon icon, boolean selected)
	{
		super(Mnemonic.getText(text), icon, selected);
		Mnemonic.setMnemonic(this, text);
	}

	/**
	 * Sets the text for this menu item.
	 */
	public void setText(String text)
	{
		// Every text change is translated again, so the mnemonic follows the new text.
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
		// Dropped on platform 2, so no mnemonic is set there; the char overload and
		// Mnemonic.setMnemonic both pass through here.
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
		// Only ASCII a to z are shifted, for example 'r' (114) minus 32 gives 'R' (82), the key
		// code for that letter; other characters are unchanged.
		if (vk >= 'a' && vk <= 'z')
		{
			vk -= ('a' - 'A');
		}
		setMnemonic(vk);
	}

}
