/*
 * Wraps a single AWT graphics object and forwards every drawing, query and state call to it
 * unchanged, returning its result. All state such as color, paint, clip, font, hints and transform
 * lives in the wrapped object, so changes made through this wrapper or directly on that object are
 * seen by both. create makes a new wrapper around a copy, so copies keep this package's type.
 */
package com.dormelio.java2d;

import java.awt.Graphics;
import java.util.Map;

/**
 * A {@link Graphics2D} that draws through the Java2D graphics of the AWT that
 * it wraps.
 */
public class J2DGraphics
    extends Graphics2D
{
    /** The graphics drawn to. */
    private final java.awt.Graphics2D g;

    /**
     * @param g the AWT graphics to draw to
     */
    public J2DGraphics(Graphics g)
    {
        // The cast throws ClassCastException if g is not a java.awt.Graphics2D. A null g passes
        // the cast, and every later call then throws NullPointerException.
        this.g = (java.awt.Graphics2D)g;
    }

    public boolean drawImage(java.awt.Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, java.awt.Color bgcolor, java.awt.image.ImageObserver observer)
    {
        // The source rectangle sx1..sx2, sy1..sy2 is scaled into dx1..dx2, dy1..dy2. For example,
        // source x 0..10 drawn to destination x 0..20 doubles the width. Transparent pixels are
        // drawn over bgcolor.
        return g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
    }

    public boolean drawImage(java.awt.Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, java.awt.image.ImageObserver observer)
    {
        // A false result means the image is not yet fully available, and the observer is notified
        // as more of it arrives.
        return g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
    }

    public boolean drawImage(java.awt.Image img, int x, int y, int width, int height, java.awt.Color bgcolor, java.awt.image.ImageObserver observer)
    {
        // The image is scaled to width by height, with transparent pixels drawn over bgcolor.
        return g.drawImage(img, x, y, width, height, bgcolor, observer);
    }

    public boolean drawImage(java.awt.Image img, int x, int y, int width, int height, java.awt.image.ImageObserver observer)
    {
        return g.drawImage(img, x, y, width, height, observer);
    }

    public boolean drawImage(java.awt.Image img, int x, int y, java.awt.Color bgcolor, java.awt.image.ImageObserver observer)
    {
        return g.drawImage(img, x, y, bgcolor, observer);
    }

    public boolean drawImage(java.awt.Image img, int x, int y, java.awt.image.ImageObserver observer)
    {
        // Draws at the image's own size, with its top-left corner at x, y.
        return g.drawImage(img, x, y, observer);
    }

    public boolean drawImage(java.awt.Image img, java.awt.geom.AffineTransform xform, java.awt.image.ImageObserver observer)
    {
        // xform maps image space into user space and applies on top of the current transform.
        return g.drawImage(img, xform, observer);
    }

    public boolean hit(java.awt.Rectangle rect, java.awt.Shape s, boolean onStroke)
    {
        // rect is in device space, while s is in user space.
        return g.hit(rect, s, onStroke);
    }

    public java.awt.Color getBackground()
    {
        return g.getBackground();
    }

    public java.awt.Color getColor()
    {
        return g.getColor();
    }

    public java.awt.Composite getComposite()
    {
        return g.getComposite();
    }

    public java.awt.Font getFont()
    {
        return g.getFont();
    }

    public java.awt.FontMetrics getFontMetrics(java.awt.Font f)
    {
        // Returns metrics for f, which need not be the current font.
        return g.getFontMetrics(f);
    }

    public java.awt.Graphics create()
    {
        // The copy has its own state, so changes to it leave this object unchanged, and it must be
        // disposed separately.
        return new J2DGraphics(g.create());
    }

    public java.awt.GraphicsConfiguration getDeviceConfiguration()
    {
        return g.getDeviceConfiguration();
    }

    public java.awt.Paint getPaint()
    {
        return g.getPaint();
    }

    /**
     * Returns null when no clip is set.
     */
    public java.awt.Rectangle getClipBounds()
    {
        return g.getClipBounds();
    }

    public java.awt.RenderingHints getRenderingHints()
    {
        return g.getRenderingHints();
    }

    public java.awt.Shape getClip()
    {
        return g.getClip();
    }

    public java.awt.Stroke getStroke()
    {
        return g.getStroke();
    }

    public java.awt.font.FontRenderContext getFontRenderContext()
    {
        return g.getFontRenderContext();
    }

    public java.awt.geom.AffineTransform getTransform()
    {
        return g.getTransform();
    }

    public Object getRenderingHint(java.awt.RenderingHints.Key hintKey)
    {
        return g.getRenderingHint(hintKey);
    }

    public void addRenderingHints(Map<?, ?> hints)
    {
        // Merges hints into the current set. setRenderingHints replaces the whole set instead.
        g.addRenderingHints(hints);
    }

    public void clearRect(int x, int y, int width, int height)
    {
        // Fills the rectangle with the background color, not the current color.
        g.clearRect(x, y, width, height);
    }

    public void clip(java.awt.Shape s)
    {
        // Narrows the clip to its intersection with s. The setClip methods replace it instead.
        g.clip(s);
    }

    public void clipRect(int x, int y, int width, int height)
    {
        g.clipRect(x, y, width, height);
    }

    public void copyArea(int x, int y, int width, int height, int dx, int dy)
    {
        // Copies the area to x + dx, y + dy. For example, dx = 5 shifts the pixels five units
        // right.
        g.copyArea(x, y, width, height, dx, dy);
    }

    public void dispose()
    {
        // The wrapped object is released, and this wrapper has no other target, so it must not be
        // used afterwards.
        g.dispose();
    }

    public void draw(java.awt.Shape s)
    {
        g.draw(s);
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        g.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    public void drawGlyphVector(java.awt.font.GlyphVector glyphs, float x, float y)
    {
        g.drawGlyphVector(glyphs, x, y);
    }

    public void drawImage(java.awt.image.BufferedImage img, java.awt.image.BufferedImageOp op, int x, int y)
    {
        // op filters img before it is drawn at x, y.
        g.drawImage(img, op, x, y);
    }

    public void drawLine(int x1, int y1, int x2, int y2)
    {
        g.drawLine(x1, y1, x2, y2);
    }

    public void drawOval(int x, int y, int width, int height)
    {
        g.drawOval(x, y, width, height);
    }

    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints)
    {
        // Only the first nPoints entries of each array are used, so neither array may be shorter
        // than nPoints.
        g.drawPolygon(xPoints, yPoints, nPoints);
    }

    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints)
    {
        g.drawPolyline(xPoints, yPoints, nPoints);
    }

    public void drawRenderableImage(java.awt.image.renderable.RenderableImage img, java.awt.geom.AffineTransform xform)
    {
        g.drawRenderableImage(img, xform);
    }

    public void drawRenderedImage(java.awt.image.RenderedImage img, java.awt.geom.AffineTransform xform)
    {
        g.drawRenderedImage(img, xform);
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void drawString(String str, float x, float y)
    {
        // y is the baseline of the text, not its top.
        g.drawString(str, x, y);
    }

    public void drawString(String str, int x, int y)
    {
        g.drawString(str, x, y);
    }

    public void drawString(java.text.AttributedCharacterIterator iterator, float x, float y)
    {
        g.drawString(iterator, x, y);
    }

    public void drawString(java.text.AttributedCharacterIterator iterator, int x, int y)
    {
        g.drawString(iterator, x, y);
    }

    public void fill(java.awt.Shape s)
    {
        g.fill(s);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public void fillOval(int x, int y, int width, int height)
    {
        g.fillOval(x, y, width, height);
    }

    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints)
    {
        g.fillPolygon(xPoints, yPoints, nPoints);
    }

    public void fillRect(int x, int y, int width, int height)
    {
        g.fillRect(x, y, width, height);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void rotate(double theta)
    {
        // theta is in radians and is added to the current transform.
        g.rotate(theta);
    }

    public void rotate(double theta, double x, double y)
    {
        // Same as translate(x, y), then rotate(theta), then translate(-x, -y), which rotates about
        // the point x, y.
        g.rotate(theta, x, y);
    }

    public void scale(double sx, double sy)
    {
        g.scale(sx, sy);
    }

    public void setBackground(java.awt.Color color)
    {
        g.setBackground(color);
    }

    public void setClip(int x, int y, int width, int height)
    {
        g.setClip(x, y, width, height);
    }

    public void setClip(java.awt.Shape clip)
    {
        g.setClip(clip);
    }

    public void setColor(java.awt.Color c)
    {
        // Setting the color also sets the paint, so it overrides an earlier setPaint.
        g.setColor(c);
    }

    public void setComposite(java.awt.Composite comp)
    {
        g.setComposite(comp);
    }

    public void setFont(java.awt.Font font)
    {
        g.setFont(font);
    }

    public void setPaint(java.awt.Paint paint)
    {
        g.setPaint(paint);
    }

    public void setPaintMode()
    {
        // Ends XOR mode, so drawing again overwrites pixels with the current color.
        g.setPaintMode();
    }

    public void setRenderingHint(java.awt.RenderingHints.Key hintKey, Object hintValue)
    {
        g.setRenderingHint(hintKey, hintValue);
    }

    public void setRenderingHints(Map<?, ?> hints)
    {
        // Clears all current hints before it applies the new ones.
        g.setRenderingHints(hints);
    }

    public void setStroke(java.awt.Stroke s)
    {
        g.setStroke(s);
    }

    public void setTransform(java.awt.geom.AffineTransform Tx)
    {
        // Replaces the whole transform. transform concatenates onto it instead.
        g.setTransform(Tx);
    }

    public void setXORMode(java.awt.Color c1)
    {
        // Pixels of the current color become c1 and the reverse, so drawing the same shape twice
        // restores the original pixels.
        g.setXORMode(c1);
    }

    public void shear(double shx, double shy)
    {
        g.shear(shx, shy);
    }

    public void transform(java.awt.geom.AffineTransform Tx)
    {
        // Tx is applied before the existing transform to points in user space.
        g.transform(Tx);
    }

    public void translate(double tx, double ty)
    {
        g.translate(tx, ty);
    }

    public void translate(int x, int y)
    {
        // Moves the origin, so later coordinates are relative to x, y.
        g.translate(x, y);
    }
}
