package com.dormelio.gui;

import com.dormelio.platform.Platform;

import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * <code>CMenuItem</code> overrides the <code>setText()</code> and
 * <code>setMnemonic()</code> methods from <code>JMenuItem</code>
 * and implements the following functionality:
 * 
 *		<li>Convert any '&' character the app sets to '_'
 *		</li>
 *		<li>Set the Mnemonic key if a '_' is present in the text.
 *		    The character that follows the '_' is used for the
 *		    mnemonic key, and the '_' itself is removed before
 *		    setting the text in the superclass.
 *		</li>
 *		<li>Disable all attempts to programmatically set the
 *		    mnemonic key on the OSX platform since most menus have
 *		    no need to have mnemonic keys due to having
 *		    a mouse and global key bindings (cmd-key)
 *		</li>
 * 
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
		// The marker is stripped for display; the raw text goes to setMnemonic, since only it
		// still shows the character after the '_'.
		super(Mnemonic.getText(text));
		Mnemonic.setMnemonic(this, text);
	}

	public CMenuItem(String text, Icon icon)
	{
		super(Mnemonic.getText(text), icon);
		Mnemonic.setMnemonic(this, text);
	}

	public CMenuItem(String text, int mnemonic)
	{
		// This text is set as given, without '_' parsing; the mnemonic comes only from the
		// argument.
		super(text);
		setMnemonic(mnemonic);
	}

	/**
	 * Set the text of the menu item, changing the '&' character to
	 * be the fundamental '_' used as the first step of setting the
	 * mnemonic key.
	 */
	public void setText(String text)
	{
		super.setText(Mnemonic.getText(text));
		Mnemonic.setMnemonic(this, text);
	}

	/**
	 * We don't want unneeded mnemonic bindings on OSX, so provide
	 * a way in the code to say "Not needed."  Note that the '&'/'_'
	 * replacement for setText() still applies, it's just the mnemonic
	 * key-binding that is taken away.
	 * 
	 * @param mnemonic the key code which represents the mnemonic
	 */
	public void setMnemonic(int mnemonic)
	{
		// On this platform the call is silently ignored.
		if (Platform.getPlatform() != Platform.PLATFORM_MACINTOSH)
		{
			super.setMnemonic(mnemonic);
		}
	}

	/**
	 * @param mnemonic char value for key (converted to KeyCode)
	 */
	public void setMnemonic(char mnemonic)
	{
		int vk = (int)mnemonic;
		if (vk >= 'a' && vk <= 'z')
		{
			// Letter key codes equal upper-case ASCII, so 'm' (109) becomes 77, VK_M.
			vk -= ('a' - 'A');
		}
		// Routed through setMnemonic(int) so the platform check applies.
		setMnemonic(vk);
	}
}
