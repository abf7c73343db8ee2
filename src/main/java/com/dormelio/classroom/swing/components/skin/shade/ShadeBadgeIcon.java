/*
 * Badge icon that draws text inside a rounded, pill-shaped label whose size follows the text and
 * font. Font metrics and size are computed lazily and cached. setText and setFont clear the caches
 * they affect, while setColor only changes painting. Font and color start from the UIManager
 * entries Badge.font and Badge.color.
 */
package com.dormelio.classroom.swing.components.skin.shade;

import com.dormelio.classroom.swing.components.skin.SBadgeIcon;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.UIManager;

/**
 * A minimal {@link SBadgeIcon} for the shade L&F.
 */
@SuppressWarnings("ALL")
public class ShadeBadgeIcon extends SBadgeIcon
{
	/**
	 * Shared off-screen component used only to obtain FontMetrics, so a badge can be measured
	 * before it is shown anywhere.
	 */
	private static Component component = new Canvas();

	private String text;
	private Font font = UIManager.getFont("Badge.font");
	private Color color = UIManager.getColor("Badge.color");
	private FontMetrics fontMetrics;
	private Dimension size;

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;

		// Size depends on the text width, so it is recomputed on the next request.
		size = null;
	}

	public Font getFont()
	{
		return font;
	}

	public void setFont(Font font)
	{
		this.font = font;

		// Both the metrics and the size depend on the font.
		fontMetrics = null;
		size = null;
	}

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color color)
	{
		this.color = color;
	}

	private FontMetrics getFontMetrics()
	{
		if (fontMetrics == null)
		{
			fontMetrics = component.getFontMetrics(font);
		}

		return fontMetrics;
	}

	private Dimension getSize()
	{
		if (size == null)
		{
			FontMetrics fm = getFontMetrics();
			// Adds six pixels of horizontal padding to the text width. The height is one more than
			// the font's ascent plus descent.
			size = new Dimension(fm.stringWidth(text) + 6,
				fm.getAscent() + fm.getDescent() + 1);
			// Width never falls below height, so short text yields a circle: ascent 9, descent 3
			// and a 5-pixel digit give 13 by 13.
			size.width = Math.max(size.width, size.height);
		}

		return size;
	}

	public int getIconWidth()
	{
		return getSize().width;
	}

	public int getIconHeight()
	{
		return getSize().height;
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		Graphics2D g2 = (Graphics2D)g.create();
		Object oldHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);

		Dimension s = new Dimension(getIconWidth(), getIconHeight());
		// An arc almost as large as the height makes both ends semicircular.
		int arc = s.height - 1;
		g2.setColor(color);
		// The fill is inset one pixel inside the outline drawn next, which is 20% darker than the
		// fill.
		g2.fillRoundRect(x + 1, y + 1, s.width - 2, s.height - 2, arc - 2, arc - 2);
		g2.setColor(Shade.darkenColor(color, 0.2));
		g2.drawRoundRect(x, y, s.width - 1, s.height - 1, arc - 1, arc - 1);

		if (text != null)
		{
			// Black or white is picked from the fill's brightness so the text stays readable.
			g2.setColor(Shade.contrastColor(color));
			g2.setFont(font);

			FontMetrics fm = getFontMetrics();
			// Centres the text horizontally. fy places the baseline so the ascent-plus-descent box
			// sits centred vertically.
			float fx = x + (s.width - fm.stringWidth(text)) / 2.0f;
			float fy = y + s.height / 2.0f + (fm.getAscent() + fm.getDescent()) / 2.0f -
				fm.getDescent();

			// Drawing the same text several times makes the antialiased glyphs heavier
			for (int i = 0; i < 3; i++)
			{
				g2.drawString(text, fx, fy);
			}
		}

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
	}
}
