/*
 * Progress-bar delegate that draws a level meter. It paints a rounded track with a vertical
 * gradient, then a darker bar over it whose length is proportional to the value. A change listener
 * added in installUI repaints on each model change and is removed in uninstallUI.
 */
package com.dormelio.classroom.swing.components.skin.shade;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.ProgressBarUI;

/**
 * Shade <code>LevelIndicator</code> user-interface.
 */
@SuppressWarnings("ALL")
public class ShadeLevelIndicatorUI extends ProgressBarUI
{
	private JProgressBar l;

	public static ComponentUI createUI(JComponent c)
	{
		return new ShadeLevelIndicatorUI();
	}

	private ChangeListener changeListener =
	new ChangeListener()
	{
		public void stateChanged(ChangeEvent e)
		{
			l.repaint();
		}
	};

	public void installUI(JComponent c)
	{
		l = (JProgressBar)c;

		l.addChangeListener(changeListener);
	}

	public void uninstallUI(JComponent c)
	{
		l.removeChangeListener(changeListener);
	}

	public Dimension getPreferredSize(JComponent c)
	{
		// The preferred size is fixed, whatever the range or value.
		return new Dimension(100, 5);
	}

	public void paint(Graphics g, JComponent c)
	{
		Graphics2D g2 = (Graphics2D)g;
		Dimension s = l.getSize();
		Color c1 = new Color(102, 100, 95);
		Color c2 = new Color(205, 200, 189);
		g2.setPaint(
			new GradientPaint(0.0f, 0.0f, c1, 0.0f, s.height - 1, c2));
		// Corner arcs equal to the height make both ends fully round.
		g2.fillRoundRect(0, 0, s.width, s.height, s.height, s.height);

		int value = l.getValue();
		int min = l.getMinimum();
		int max = l.getMaximum();
		// At or below the minimum, only the track is drawn.
		if (value > min)
		{
			// The value's fraction of the range times the width, truncated: min 0, max 10, value 3
			// and width 100 give 30.
			int len = (int)(s.width * (double)(value - min) / (max - min));
			g2.setColor(new Color(84, 72, 56));
			g2.fillRoundRect(0, 0, len, s.height, s.height, s.height);
		}
	}
}
