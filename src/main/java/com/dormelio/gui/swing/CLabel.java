package com.dormelio.gui.swing;

import com.dormelio.gui.Mnemonic;
import com.dormelio.platform.Platform;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Handles mnemonic translation since labels can not receive the
 * focus directly.
 */
public class CLabel extends JLabel
{
	/**
	 * Creates a <code>JLabel</code> instance with no image and with
	 * an empty string for the title.
	 * The label is centered vertically
	 * in its display area.
	 * The label's contents, once set, will be displayed on the leading edge
	 * of the label's display area.
	 */
	public CLabel()
	{
		super();
	}

	/**
	 * Creates a <code>JLabel</code> instance with the specified
	 * image.
	 * The label is centered vertically and horizontally
	 * in its display area.
	 *
	 * @param image  The image to be displayed by the label.
	 */
	public CLabel(Icon image)
	{
		super(image);
	}

	/**
	 * Creates a <code>JLabel</code> instance with the specified image
	 * and horizontal alignment.
	 * The label is centered vertically
	 * in its display area.
	 *
	 * @param image  The image to be displayed by the label.
	 * @param horizontalAlignment One of the following constants
	 *		defined in <code>SwingConstants</code>:
	 *		<code>LEFT</code>,
	 *		<code>CENTER</code>,
	 *		<code>RIGHT</code>,
	 *		<code>LEADING</code> or
	 *		<code>TRAILING</code>.
	 */
	public CLabel(Icon image, int horizontalAlignment)
	{
		super(image, horizontalAlignment);
	}

	/**
	 * Creates a <code>JLabel</code> instance with the specified text.
	 * The label is aligned against the leading edge of its display area,
	 * and centered vertically.
	 *
	 * @param text  The text to be displayed by the label.
	 */
	public CLabel(String text)
	{
		// The raw text, markers and all, goes to Mnemonic.setMnemonic, while only the
		// Mnemonic.getText form is displayed.
		super(Mnemonic.getText(text));
		// Runs after super, so the mnemonic is set on a label that already shows its text; it
		// passes through this class's setDisplayedMnemonic overrides.
		Mnemonic.setMnemonic(this, text);
	}

	/**
	 * Creates a <code>JLabel</code> instance with the specified
	 * text, image, and horizontal alignment.
	 * The label is centered vertically in its display area.
	 * The text is on the trailing edge of the image.
	 *
	 * @param text  The text to be displayed by the label.
	 * @param icon  The image to be displayed by the label.
	 * @param horizontalAlignment One of the following constants
	 *		defined in <code>SwingConstants</code>:
	 *		<code>LEFT</code>,
	 *		<code>CENTER</code>,
	 *		<code>RIGHT</code>,
	 *		<code>LEADING</code> or
	 *		<code>TRAILING</code>.
	 */
	public CLabel(String text, Icon icon, int horizontalAlignment)
	{
		super(Mnemonic.getText(text), icon, horizontalAlignment);
		Mnemonic.setMnemonic(this, text);
	}

	/**
	 * Creates a <code>JLabel</code> instance with the specified
	 * text and horizontal alignment.
	 * The label is centered vertically in its display area.
	 *
	 * @param text The text to be displayed by the label.
	 * @param horizontalAlignment One of the following constants
	 *		defined in <code>SwingConstants</code>:
	 *		<code>LEFT</code>,
	 *		<code>CENTER</code>,
	 *		<code>RIGHT</code>,
	 *		<code>LEADING</code> or
	 *		<code>TRAILING</code>.
	 */
	public CLabel(String text, int horizontalAlignment)
	{
		super(Mnemonic.getText(text), horizontalAlignment);
		Mnemonic.setMnemonic(this, text);
	}

	/**
	 * Every text change goes through the same translation as the constructors, so the mnemonic
	 * follows the new text.
	 */
	public void setText(String text)
	{
		super.setText(Mnemonic.getText(text));
		Mnemonic.setMnemonic(this, text);
	}

	/**
	 * Modifies the <code>displayedMnemonic</code> property only
	 * when the platform is not macintosh.
	 *
	 * @param mnemonic - mnemonic, a character from A to Z or a to z
	 *
	 * @see #getDisplayedMnemonic
	 * @see #setDisplayedMnemonic(char)
	 */
	public void setDisplayedMnemonic(int mnemonic)
	{
		// On platform 2 the call is dropped, so no displayed mnemonic is set there; the char
		// overload also ends up here.
		if (Platform.getPlatform() != Platform.PLATFORM_MACINTOSH)
		{
			super.setDisplayedMnemonic(mnemonic);
		}
	}

	/**
	 * Converts a lower case letter to upper case and passes it to
	 * {@link #setDisplayedMnemonic(int)}.
	 * @param mnemonic - mnemonic, a character from A to Z or a to z
	 */
	public void setDisplayedMnemonic(char mnemonic)
	{
		int vk = mnemonic;
		// Only ASCII a to z are shifted, for example 'c' (99) minus 32 gives 'C' (67), matching
		// the key code for that letter; every other character passes unchanged.
		if (vk >= 'a' && vk <= 'z')
		{
			vk -= ('a' - 'A');
		}
		setDisplayedMnemonic(vk);
	}
}
