/*
 * Provides a fixed 31-by-31-pixel button with a 3-pixel empty border at rest, a raised bevel on
 * hover and a lowered bevel while pressed. The mouseInButton flag records hover state so that a
 * release restores the right border.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.util.Debug;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.border.SoftBevelBorder;

/**
 * WBButton provides a toolbar-style button whose border appears on hover.
 */

public class WBButton extends JButton
{
	boolean mouseInButton = false;

	public WBButton()
	{
		try
		{
			// Any exception from jbInit is logged through Debug.exception rather than propagated,
			// leaving the button partly configured.
			jbInit();
		}
		catch (Exception ex)
		{
			Debug.exception(this, "constructor", ex, true);
		}
	}

	private void jbInit() throws Exception
	{
		setMargin(new Insets(0, 0, 0, 0));
		setPreferredSize(new Dimension(31, 31));
		setMaximumSize(new Dimension(31, 31));
		setMinimumSize(new Dimension(31, 31));
		// This empty border is the resting look, and button_mouseExited restores the same one.
		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		setFocusPainted(false);
		setBorderPainted(true);
		setBackground(SystemColor.control);
		addMouseListener(new MouseAdapter()
		{
			public void mouseEntered(MouseEvent e)
			{
				button_mouseEntered(e);
			}

			public void mouseExited(MouseEvent e)
			{
				button_mouseExited(e);
			}

			public void mousePressed(MouseEvent e)
			{
				button_mousePressed(e);
			}

			public void mouseReleased(MouseEvent e)
			{
				// Returns to the raised bevel if the pointer is still inside, otherwise to the
				// empty border.
				if (mouseInButton)
					button_mouseEntered(e);
				else
					button_mouseExited(e);
			}
		});
	}

	void button_mousePressed(MouseEvent e)
	{
		((JButton) e.getSource()).setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
	}

	void button_mouseEntered(MouseEvent e)
	{
		mouseInButton = true;
		((JButton) e.getSource()).setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
	}

	void button_mouseExited(MouseEvent e)
	{
		mouseInButton = false;
		((JButton) e.getSource()).setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
	}
}
