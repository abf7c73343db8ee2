/*
 * Paints a panel as a filled, outlined body with a small triangular tick pointing at a related
 * component. The panel's margin becomes an empty border that leaves room for the tick. One
 * listener, registered in installUI for four properties, rebuilds the border on margin changes and
 * repaints for the others. paint picks the tick's side and size from where the related component
 * lies, builds a seven-point polygon, and fills it with a flat colour or a vertical gradient.
 * Nothing is drawn when there is no related component, its centre falls outside the panel, or the
 * inset leaves no room.
 */
package com.dormelio.classroom.swing.components.skin.shade;

import com.dormelio.classroom.swing.components.STickedPanel;
import com.dormelio.classroom.swing.components.skin.STickedPanelUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/**
 * The Shade UI for Swing <code>STickedPanel</code> components.
 * 
 */
public class ShadeTickedPanelUI extends STickedPanelUI {
	private STickedPanel p;	// shared reference

	/** {@inheritDoc} */
	public static ComponentUI createUI(JComponent c) {
		return new ShadeTickedPanelUI();
	}
	
	private PropertyChangeListener propertyListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			String prop = e.getPropertyName();
			
			if (prop.equals("margin")) {
				Insets m = (Insets)e.getNewValue();
				p.setBorder(BorderFactory.createEmptyBorder(m.top, m.left, m.bottom, m.right));
				p.revalidate();
				p.repaint();
			} else if (prop.equals("related")) {
				p.repaint();
			} else if (prop.equals("background")
					|| prop.equals("backgroundFlat")) {
				p.repaint();
			}
		}
	};
	
	/** {@inheritDoc} */
	public void installUI(JComponent c) {
		p = (STickedPanel)c;
		p.setLayout(new BorderLayout());
		
		p.setBackground(UIManager.getColor("TickedPanel.background"));
		
		Insets m = p.getMargin();
		p.setBorder(BorderFactory.createEmptyBorder(m.top, m.left, m.bottom, m.right));

		p.addPropertyChangeListener("margin", propertyListener);
		p.addPropertyChangeListener("related", propertyListener);
		p.addPropertyChangeListener("background", propertyListener);
		p.addPropertyChangeListener("backgroundFlat", propertyListener);
	}

	/** {@inheritDoc} */
	public void uninstallUI(JComponent c) {
		p.removePropertyChangeListener("margin", propertyListener);
		p.removePropertyChangeListener("related", propertyListener);
		p.removePropertyChangeListener("background", propertyListener);
		p.removePropertyChangeListener("backgroundFlat", propertyListener);
	}

	/** {@inheritDoc} */
	public void paint(Graphics g, JComponent component) {
		Graphics2D g2 = (Graphics2D)g;
		
		// Set up anti-aliasing preferences
		
		Object oldHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		
		// Set up the working area around the edges of the rectangle
		
		Dimension s = p.getSize();
		Insets ins = p.getInsets();
		
		// Drawing works in a frame one pixel larger on every side. The translate at the end of
		// paint undoes the shift.
		g.translate(-1, -1);
		s.width += 2;
		s.height += 2;
		
		// Calculate the tick position
		
		int[] xs = null;
		int[] ys = null;
		
		Component r = p.getRelated();
		if (r != null) {
			Rectangle rb = SwingUtilities.convertRectangle(r.getParent(), r.getBounds(), p);
			// This is the related component's horizontal centre in panel coordinates, rounding up:
			// x 10 and width 5 give 10 + 6 / 2 = 13.
			int cx = rb.x + (rb.width + 1) / 2;
			if (cx >= 0 && cx <= s.width - 1) {
				int tickSize;
				
				// A related component that ends at or above the panel's top gets an upward tick
				// cut from the top inset. Any other position gets a downward tick in the bottom
				// inset.
				if (rb.y + rb.height <= 0) {
					tickSize = ins.top - 1;
				} else {
					tickSize = ins.bottom - 1;
				}
				
				// The minus 1 above keeps a one-pixel gap. An inset of 1 or less therefore gives
				// no tick, leaving xs and ys null, so no shape is drawn.
				if (tickSize > 0) {
					xs = new int[] { ins.left, cx - tickSize, cx, cx + tickSize,
							s.width - 1 - ins.right, s.width - 1 - ins.right, ins.left };
					
					if (rb.y + rb.height <= 0) {
						// For an upward tick, the body's top edge sits at tickSize + 1 and the
						// apex at y 1. For example, a top inset of 8 gives tickSize 7, a body top
						// of 8 and an apex at 1.
						ys = new int[] { tickSize + 1, tickSize + 1, 1, tickSize + 1,
								tickSize + 1, s.height - 1 - ins.bottom, s.height - 1 - ins.bottom };
					} else {
						ys = new int[] { s.height - tickSize - 2, s.height - tickSize - 2,
								s.height - 2, s.height - tickSize - 2, s.height - tickSize - 2,
								ins.top, ins.top };
					}
				}
			}
		}
		
		if (xs != null && ys != null) {
			Color c = p.getBackground();
			
			if (p.isBackgroundFlat()) {
				g.setColor(c);
			} else {
				((Graphics2D)g).setPaint(new GradientPaint(0, 0, Shade.darkenColor(c, 0.10),
						0, s.height, Shade.lightenColor(c, 1.0)));
			}
			
			g.fillPolygon(xs, ys, xs.length);

			g.setColor(new Color(0, 0, 0, 64));
			g.drawPolygon(xs, ys, xs.length);
		}	
		
		g.translate(1, 1);
		// Restoring the earlier hint hands the Graphics back unchanged to whatever paints next.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
	}
}
