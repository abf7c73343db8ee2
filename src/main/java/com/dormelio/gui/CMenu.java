package com.dormelio.gui;

import com.dormelio.platform.Platform;

import javax.swing.JMenu;

/**
 * <code>CMenu</code> overrides the <code>setText()</code> and
 * <code>setMnemonic()</code> methods from <code>JMenu</code> and
 * implements the following functionality:
 * 
 *		<li>Convert any '&' character the app sets to '_'.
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
public class CMenu extends JMenu
{
	public CMenu()
	{
		super();
	}

	public CMenu(String s)
	{
		// The marker is stripped before the text reaches JMenu. The raw string goes to
		// setMnemonic, since only it still shows which character follows the '_'.
		super(Mnemonic.getText(s));
		Mnemonic.setMnemonic(this, s);
	}

	public CMenu(String s, boolean b)
	{
		super(Mnemonic.getText(s), b);
		Mnemonic.setMnemonic(this, s);
	}

	/**
	 * Set the text of the menu button.  Parse the text for the
	 * '_' syntax for setting the mnemonic as well. 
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
			// Letter key codes equal upper-case ASCII, so 'm' (109) becomes 77, VK_M. Other
			// characters pass unchanged.
			vk -= ('a' - 'A');
		}
		// Routed through setMnemonic(int) so the platform check applies.
		setMnemonic(vk);
	}
}
