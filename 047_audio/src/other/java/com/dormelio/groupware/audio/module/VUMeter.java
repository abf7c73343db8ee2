/*
 * Swing bar-graph level meter: paint lights value/range of the bars that fit the inner width,
 * green up to the yellow threshold, then yellow, then red past the red threshold.
 */
package com.dormelio.groupware.audio.module;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class VUMeter extends JPanel
{
	static final int BAR_WIDTH			= 3;
	static final int GAP_WIDTH			= 1;
	static final int BAR_INTERVAL		= BAR_WIDTH + GAP_WIDTH;
	static final int BAR_OFFSET			= 1;
	static final int MARGIN				= 1;

	/**
	 * Level data.
	 */
	int value = 0;
	int range = 100;

	/**
	 * Threshhold percentages.
	 */
	float yThreshold = 0.60f;
	float rThreshold = 0.85f;

	public VUMeter()
	{
		setBorder(BorderFactory.createLoweredBevelBorder());
		setBackground(Color.black);
	}

	public void paint(Graphics g)
	{
		Border b = getBorder();
		Insets insets = (b != null ? b.getBorderInsets(this) : new Insets(0, 0, 0, 0));

		int width		= getWidth() - (insets.left + insets.right);
		int height		= getHeight() - (insets.top + insets.bottom);
		int nSegments	= width / BAR_INTERVAL;
		// For example, an inner width of 40 gives 10 segments, and value 50 of range 100 lights 5
		// of them; yLimit 6 and rLimit 8 make bars 0-6 green, 7-8 yellow and 9 red. range is a
		// divisor here, so it must be nonzero.
		int nLit		= (int)((value * nSegments) / range);
		int yLimit		= (int)(yThreshold * nSegments);
		int rLimit		= (int)(rThreshold * nSegments);
		int x			= insets.left + BAR_OFFSET;
		int barHeight	= height - (MARGIN * 2);
		Color color;

		g.setColor(getBackground());
		g.fillRect(insets.left, insets.top, width, height);

		for (int i = 0; i < nLit; i++)
		{
			if (i > rLimit)
				color = Color.red;
			else if (i > yLimit)
				color = Color.yellow;
			else
				color = Color.green;

			g.setColor(color);
			g.fillRect(x, insets.top + MARGIN, BAR_WIDTH, barHeight);

			x += BAR_INTERVAL;
		}

		if (b != null)
			b.paintBorder(this, g, 0, 0, getWidth(), getHeight());
	}

	public void setValue(int newValue)
	{
		// Repaints only when the level actually changes, so repeated equal updates cost nothing.
		if (value != newValue)
		{
			value = newValue;
			repaint();
		}
	}

	public int getValue()
	{
		return value;
	}

	public void setRange(int newRange)
	{
		range = newRange;
		// Keeps value within the new range so that no more than every segment is lit.
		if (value > range)
			value = range;
		repaint();
	}

	public int getRange()
	{
		return range;
	}

	public void setYellowPercent(int percent)
	{
		// The new threshold takes effect at the next repaint, since no repaint is requested here.
		yThreshold = (float)percent / 100f;
	}

	public int getYellowPercent()
	{
		return (int)(yThreshold * 100f);
	}

	public void setRedPercent(int red)
	{
		rThreshold = (float)red / 100f;
	}

	public int getRedPercent()
	{
		return (int)(rThreshold * 100f);
	}
}
