/*
 * A JPasswordField whose constructors each finish by calling init, which under the Aqua look and
 * feel replaces the echo character; other look and feels keep JPasswordField's default.
 */
package com.dormelio.gui;

import com.dormelio.platform.Platform;

import javax.swing.JPasswordField;
import javax.swing.text.Document;

public class CPasswordField extends JPasswordField
{
	public CPasswordField()
	{
		super();
		init();
	}

	public CPasswordField(String text)
	{
		super(text);
		init();
	}

	public CPasswordField(int columns)
	{
		super(columns);
		init();
	}

	public CPasswordField(String text, int columns)
	{
		super(text, columns);
		init();
	}

	public CPasswordField(Document doc, String txt, int columns)
	{
		super(doc, txt, columns);
		init();
	}

	/**
	 * Runs after the superclass constructor, so this setting replaces the default echo character.
	 */
	private void init()
	{
		// Bullet echo character under the Mac look and feel.
		if (Platform.getLAF() == Platform.LAF_AQUA)
		{
			setEchoChar('\u2022');
		}
	}
}
