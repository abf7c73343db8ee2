package com.dormelio.compatibility.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.compatibility.CompatibleFont;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.AbstractUI;
import com.dormelio.groupware.whiteboard.tools.TextToolModel;
import com.dormelio.groupware.whiteboard.tools.TextUIInterface;
import java.awt.geom.AffineTransform;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import com.dormelio.java2d.J2DGraphics;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import com.dormelio.util.Debug;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;

/**
 * Draws a single line of text, plus a caret and a bounding box while the text is being created.
 */
public class TextUI extends AbstractUI implements TextUIInterface {
    private TextLayout textLayout = null;
    /**
     * The font context is static and shared by all instances. Until some draw sets it,
     * evaluateBounds returns the model's stored bounds.
     */
    private static FontRenderContext fontContext = null;
    private float cloneYHeight;
    private int stringIndx;
    private TextHitInfo textHit = null;
    private static Stroke boundStroke =
            new BasicStroke(1, 0, 2, 0);

    /**
     * Defines the behavior of this tool's user interface states, including
     * actual drawing to the graphics context given.
     *
     * @param g  the graphics context in which to draw
     * @param tm the tool model which owns this UI
     */
    public void draw(Graphics g, AbstractToolModel tm) {
        TextToolModel tt = (TextToolModel) tm;
        // Null text draws nothing and leaves the invalid flag set.
        if (tt.getText() == null) {
            return;
        }

        J2DGraphics g2 = new J2DGraphics(g);
        // The ascent is stored on the model whenever the context is first obtained or the text has
        // changed, and the cached caret hit is dropped.
        if ((fontContext == null) || tt.isUIInvalid()) {
            fontContext = g2.getFontRenderContext();
            LineMetrics lineMetrics = ((Font) tt.getFont()).getLineMetrics(tt.getText(), fontContext);
            tt.setAscent(lineMetrics.getAscent(), true);
            textHit = null;
        }
        if (tm.getColor() != null) {
            g2.setColor((Color) tm.getColor().getColor());
        }

        try {
            if ((tt.getText() != null) &&
                    (tt.getText().length() > 0)) {
                // The layout is cached per instance and rebuilt only when the model is invalid or
                // no layout exists yet. The ascent plus descent gives the line height.
                if (tt.isUIInvalid() || (textLayout == null)) {
                    fontContext = g2.getFontRenderContext();
                    textLayout = new TextLayout(tt.getText(), tt.getFont(),
                            fontContext);
                    cloneYHeight = textLayout.getAscent() + textLayout.getDescent();
                }
                // The location is the top of the line, so the baseline is found by adding the
                // ascent.
                textLayout.draw(g2, (float) tm.getLocation().getX(),
                        (float) tm.getLocation().getY() + tt.getAscent());
            }
            if (tt.isCreating()) {
                if (textLayout != null) {
                    // For example stringIndx 3 places the caret with getNextRightHit(2), after the
                    // third character.
                    if (tt.getStringIndx() <= 0) {
                        textHit = textLayout.getNextLeftHit(1);
                    } else {
                        textHit = textLayout.getNextRightHit(tt.getStringIndx() - 1);
                    }
                    if (textHit != null) {
                        AffineTransform at = AffineTransform.getTranslateInstance(tm.getLocation().getX(), tm.getLocation().getY() +
                                tt.getAscent());
                        Shape shape = at.createTransformedShape(textLayout.getCaretShape(textHit));

                        g2.draw(shape);
                    }
                    else {
                        Debug.message(this, "draw", "getNextLeftHit returns null");
                    }
                }

                g2.setStroke(boundStroke);
                g2.setColor(Color.black);

                // The edit box starts 3 pixels left of and 2 pixels above the visual bounds, and
                // is 4 pixels taller than them.
                int x = tm.getVBounds().x - 3;
                int y = tm.getVBounds().y - 2;
                int width = tm.getVBounds().width;
                int height = tm.getVBounds().height + 4;

                g2.drawRect(x, y, width, height);
            }
        } catch (Throwable problem) {
            // Ignore potential graphics rendering exceptions as it simply
            // indicates a problem displaying this part of the graphic.
        }

        // The flag is cleared even when rendering threw above.
        tt.setUIInvalid(false);
        return;
    }

    /**
     * Calculates the character index that corresponds to the estimated
     * pixel location of the mouse cursor expected to be over a text
     * character in this line of text.
     *
     * @param tm     the tool model which is using this UI
     * @param curX   the X pixel location of the cursor
     * @param rowNdx the vertical pixel location of the row
     * @return the character index
     */

    public int getTextIndex(AbstractToolModel tm, int curX, int rowNdx) {
        TextToolModel tt = (TextToolModel) tm;
        String str = tt.getText();
        FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(tt.getFont());
        int i = str.length();
        // Scans down from the full length. It returns the first i for which the first i-1
        // characters are narrower than curX, or 0 if there is none. For example "abc" with curX
        // past the width of "ab" gives 3.
        for (int x = curX; i > 0;) {
            int strLeng = fontMetrics.stringWidth(str.substring(0, i - 1));
            if (strLeng < x) {
                break;
            }
            i -= 1;
        }
        return (i);
    }

    /**
     * Evaluates this text tool's physical bounds based on the font metrics
     * of its text.
     *
     * @param t the text tool model
     * @return the physical bounds of this text tool
     */
    public Rectangle evaluateBounds(AbstractToolModel t) {
        TextToolModel tt = (TextToolModel) t;
        CompatibleFont f = tt.getFont();
        if (fontContext == null) {
            return (t.getBounds());
        }
        Rectangle2D r = ((Font) f).getStringBounds(tt.getText(), fontContext);

        double width = r.getWidth();

        // While the text is being created, 8 pixels are added for the caret and box. Italic fonts
        // also add size/3 in integer arithmetic, so size 14 adds 4.
        if (tt.isCreating()) {
            width = width + 8;

            if (((java.awt.Font) tt.getFont()).isItalic()) {
                width = width + Math.ceil(((java.awt.Font) tt.getFont()).getSize() / 3);
            }
        }

        float height = ((Font) f).getLineMetrics(tt.getText(), fontContext).getHeight();

        // The top edge is the floored location y, not the bounds y, and the width and height are
        // rounded up.
        Rectangle bounds =
                new Rectangle(t.getBounds().x,
                        (int) Math.floor(t.getLocation().getY()),
                        (int) Math.ceil(width),
                        (int) Math.ceil(height));

        return bounds;
    }
}
