/*
 * Skins a stage component for the Shade look by giving it its own border and painting a tiled
 * image background with translucent shadow lines inside the insets. The tile image and both shadow
 * colours are built once, when the class is initialised, from a bundled resource and UIManager's
 * Shade.outlineColor, so that key must already be set when the class loads. paint uses the stage
 * reference captured by installUI rather than its argument.
 */
package com.dormelio.classroom.swing.components.skin.shade;

import com.dormelio.classroom.swing.components.SStage;
import com.dormelio.classroom.swing.components.skin.SStageUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/**
 * The Shade UI for Swing <code>SStage</code> components.
 * 
 */
public class ShadeStageUI extends SStageUI {
	private static final Image BACKGROUND_TILE;
	private static final Color TOP_SHADOW_COLOR;
	private static final Color LEFT_SHADOW_COLOR;
	
	static {
		BACKGROUND_TILE = (new ImageIcon(
				ShadeStageUI.class.getResource("resources/bckgrnd_tile_01.jpg"))).getImage();
		
		Color c = UIManager.getColor("Shade.outlineColor");
		TOP_SHADOW_COLOR = new Color(c.getRed(), c.getGreen(), c.getBlue(), 70);
		// Each channel is cut to a quarter with integer math: an outline of (200, 120, 80) gives
		// (50, 30, 20) at alpha 192, a darker and mostly opaque edge.
		LEFT_SHADOW_COLOR = new Color(c.getRed() * 1 / 4,
				c.getGreen() * 1 / 4, c.getBlue() * 1 / 4, 192);
	}

	private SStage st;	// shared reference to also to parent class
	
	/** {@inheritDoc} */
	public static ComponentUI createUI(JComponent c) {
		return new ShadeStageUI();
	}
	
	/** {@inheritDoc} */
	public void installUI(JComponent c) {
		st = (SStage)c;
		st.setBorder(new ShadeStageBorder());
	}
	
	/** {@inheritDoc} */
	public void uninstallUI(JComponent c) {
	}
	
	/** {@inheritDoc} */
	public void paint(Graphics g, JComponent component) {
		Dimension s = st.getSize();
		Insets ins = st.getInsets();
		
		// Paint the tiled background graphic
		
		int tileWidth = BACKGROUND_TILE.getWidth(st);
		int tileHeight = BACKGROUND_TILE.getHeight(st);
		
		// Image sizes are -1 while the image is not yet loaded, and a non-positive step would
		// never move the loop forward, so tiling is skipped in that case.
		if (tileWidth > 0 && tileHeight > 0) {
			for (int y = 0; y < s.height; y += tileHeight) {
				for (int x = 0; x < s.width; x += tileWidth) {
					g.drawImage(BACKGROUND_TILE, x, y, st);
				}
			}
		}
		
		// Paint the overlay shadow edges
		
		g.setColor(LEFT_SHADOW_COLOR);
		g.drawLine(ins.left, ins.top, ins.left, s.height - ins.bottom - 1);
		
		g.setColor(TOP_SHADOW_COLOR);
		g.drawLine(ins.left, ins.top, s.width - ins.right - 1, ins.top);
		g.drawLine(ins.left, s.height - ins.bottom - 1,
				s.width - ins.right - 1, s.height - ins.bottom - 1);
	}
}
