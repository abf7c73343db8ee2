package com.dormelio.gui.swing;

import com.dormelio.platform.Platform;

import javax.swing.JPasswordField;
import javax.swing.text.Document;

/**
 * A {@link JPasswordField} that uses a bullet character as its echo
 * character when the Aqua L&F is active.
 */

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

	private void init()
	{
		// Every constructor calls this after super; the bullet echo character is set only when
		// Platform.getLAF() returns 502, and otherwise the default is kept.
		if (Platform.getLAF() == Platform.LAF_AQUA)
		{
			setEchoChar('\u2022');
		}
	}
}
