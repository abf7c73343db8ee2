package com.dormelio.compatibility;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;

/**
 * Helpers that apply or undo a Graphics2D transform and map mouse coordinates back through a
 * scale.
 */
public class CompatibleUIUtilities {

	/**
	 * Apply a new Graphics2D transform to a provided Graphics2D
	 * context, returning the previous transform (or null if no 
	 * transform was provided or unable to apply).
	 * 
	 * @param newTransform The new transform to apply.
	 * @param g2 Graphics2D context to apply new transform to.
	 *
	 * @return The old transform may be null.
	 */
	public static Object applyTransform(Object newTransform, Graphics2D g2) {
		// Stays null unless newTransform is an AffineTransform and g2 is non-null, in which case
		// the context is left untouched.
		Object oldTransform = null;
		if(newTransform instanceof AffineTransform && g2 != null) {
			// Graphics2D.getTransform returns a copy, so passing it back to setTransform undoes
			// this call.
			AffineTransform t = g2.getTransform();
			oldTransform = t;
			g2.setTransform((AffineTransform)newTransform);
		}
		return oldTransform;
	}

	/**
	 * Apply a new Graphics2D transform to a provided Graphics
	 * context, returning the previous transform (or null if no 
	 * transform was provided or unable to apply).
	 * 
	 * @param newTransform The new transform to apply.
	 * @param gc Graphics context to apply new transform to.
	 * 
	 * @return The old transform may be null.
	 */
	public static Object applyTransform(Object newTransform, Graphics gc) {
		if(!(gc instanceof Graphics2D)) {
			return null;
		}
		return applyTransform(newTransform, (Graphics2D)gc);
	}

	/**
	 * Apply scale transform to a graphics context and return
	 * the old transform to undo transform. If no transform is
	 * needed, null or the orginal transform is returned.
	 * 
	 * @param scaleX X scale transform.
	 * @param scaleY Y scale transform.
	 * @param g2 Graphics2D context to apply new scale transform to.
	 * 
	 * @return old transform which may be null if g2 is null.
	 */
	public static Object scaleTransform(double scaleX, double scaleY, Graphics2D g2) {
		Object oldTransform = null;
		if(g2 != null) {
			oldTransform = g2.getTransform();
			// Unit scales skip the transform, but the old transform is still returned so callers
			// can restore unconditionally.
			if(scaleX != 1.0 || scaleY != 1.0) {
				AffineTransform t = new AffineTransform();
				t.setToScale(scaleX, scaleY);
				// transform concatenates with the current transform instead of replacing it, so
				// the scale stacks on any existing one.
				g2.transform(t);
			}
		}
		return oldTransform;
	}

	/**
	 * Apply scale transform to a graphics context and return
	 * the old transform to undo transform. If no transform is
	 * needed, null or the orginal transform is returned.
	 * 
	 * @param scaleX X scale transform.
	 * @param scaleY Y scale transform.
	 * @param gc Graphics context to apply new scale transform to.
	 * 
	 * @return old transform which may be null if gc is not a Graphics2D.
	 */
	public static Object scaleTransform(double scaleX, double scaleY, Graphics gc) {
		if(!(gc instanceof Graphics2D)) {
			return null;
		}
		return scaleTransform(scaleX, scaleY, (Graphics2D)gc);
	}

	/**
	 * Set interpolation hints for a Graphics2D context in order
	 * to provide quality rendering.
	 * 
	 * @param g2 Graphics2D context to set interpolation hints for.
	 */
	public static void setInterpolationHints(Graphics2D g2) {
		g2.setRenderingHint(
				RenderingHints.KEY_INTERPOLATION, 
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	}
	
	public static MouseEvent scaleMouse(MouseEvent e, double scale_x, double scale_y) {
		// Events that are already TranslatedMouseEvent are passed through, so a second call does
		// not scale them twice.
		if ((scale_x != 1.0 || scale_y != 1.0)
				&& !(e instanceof TranslatedMouseEvent)) {
			// Avoid dividing by a (near) zero scale factor
			double x = (Math.abs(scale_x) > 1e-9) ? e.getX() / scale_x : e.getX();
			double y = (Math.abs(scale_y) > 1e-9) ? e.getY() / scale_y : e.getY();
		
			// The cast truncates toward zero. Example: x 101 at scale 2.0 gives 50.5, so dx is 50
			// - 101 = -51.
			int dx = (int)x - e.getX();
			int dy = (int)y - e.getY();

			TranslatedMouseEvent translatedEvent = new TranslatedMouseEvent(e);
			translatedEvent.translatePoint(dx, dy);
			e = translatedEvent;
		}
		return e;
	}
	
	/**
	 * Always true.
	 */
	public static boolean supportScaleTransform() {
		return true;
	}
}
