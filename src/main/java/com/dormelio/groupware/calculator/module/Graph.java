/*
 * Draws the functions of a GraphModel into an offscreen image sized to the panel's interior, and
 * lets the mouse zoom, pan, set a mark or find an intersection. The image is redrawn only when the
 * model fires a property change, the model is replaced, or the interior size changes. paint calls
 * plotCheck, which recreates and replots the image as needed, then copies it inside the border
 * insets and overlays the drag selection. Mouse handlers convert pixels to model coordinates and
 * write results back to the model, which leads to a replot. Every pixel/coordinate conversion
 * reads the model's current coord space, so these paths need a non-null model.
 */
package com.dormelio.groupware.calculator.module;

import com.dormelio.groupware.calculator.CoordPair;
import com.dormelio.groupware.calculator.CoordSpace;
import com.dormelio.groupware.calculator.Function;
import com.dormelio.groupware.calculator.GraphModel;
import com.dormelio.util.I18n;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;

import javax.swing.JPanel;
import javax.swing.border.Border;

public class Graph extends JPanel implements PropertyChangeListener
{
   /**
    * Formats both the mark label and the tracing tooltip from GRAPH_TOOLTIP with the x and y
    * values.
    */
   private I18n i18n = I18n.create(this);

   /**
    * Tolerance in y units used by between when testing whether a steep segment or a candidate
    * intersection really lies on a curve.
    */
   private static final double CurveMargin = 1.0;
   /**
    * Upper bound for findIntersection's near-touch tolerance; the tolerance used is the smaller of
    * this and a thousandth of the y range.
    */
   private static final double IntersectionMargin = 0.001;

   /**
    * setClickAction accepts only the range ClickNone to ClickSetMark, so these codes must stay
    * contiguous.
    */
   public final static int ClickNone = 0;
   public final static int ClickZoomIn = 1;
   public final static int ClickZoomOut = 2;
   public final static int ClickSetMark = 3;

   /**
    * setDragAction checks the range DragNone to DragIntersect, so these codes must stay contiguous
    * too.
    */
   public final static int DragNone = 0;
   public final static int DragZoom = 1;
   public final static int DragPan = 2;
   public final static int DragIntersect = 3;

   /**
    * imageWidth and imageHeight record the interior size the image was made for; plotCheck
    * compares them with the current interior to decide whether to recreate it.
    */
   private Image image = null;
   private int imageHeight = 10;
   private int imageWidth = 10;
   /**
    * Set by property changes, model replacement and resizes; cleared by plotCheck only after plot
    * has run.
    */
   private boolean replot = true;

   private GraphModel model = null;

   private boolean trace = false;
   private int clickAction = ClickNone;
   private int dragAction = DragNone;
   /**
    * Captured on press and cleared on release; panning measures the whole offset from these, so
    * the view moves relative to where the drag began rather than accumulating per event.
    */
   private Point dragPoint = null;
   private CoordPair dragCenter = null;
   private Color markColor = new Color(0, 100, 0);
   /**
    * Selection in component pixels, shown by paintSelect during zoom and intersect drags; null
    * when no drag is under way.
    */
   private Rectangle dragSelect = null;


   public Graph()
   {
      // Component.createImage returns null while the panel is not displayable, and paint skips
      // drawing when the image is null.
      image = createImage(imageWidth, imageHeight);

      // Both adapters only forward to the package-private handlers below.
      addMouseMotionListener(new MouseMotionAdapter()
      {
         public void mouseMoved(MouseEvent e)
         {
            graphMouseMoved(e);
         }
         public void mouseDragged(MouseEvent e)
         {
            graphMouseDragged(e);
         }
      });

      addMouseListener(new MouseAdapter()
      {
         public void mouseClicked(MouseEvent e)
         {
            graphMouseClicked(e);
         }
         public void mousePressed(MouseEvent e)
         {
            graphMousePressed(e);
         }
         public void mouseReleased(MouseEvent e)
         {
            graphMouseReleased(e);
         }
      });
   }


   /**
    * Any property, whatever its name, marks the image stale; the repaint then reaches plotCheck,
    * which redraws it.
    */
   public void propertyChange(PropertyChangeEvent e)
   {
      replot = true;
      repaint();
   }


   /**
    * The old model's dragging flag is cleared and this panel unregistered so the old model no
    * longer triggers replots; a null model leaves only the background to draw.
    */
   public void setModel(GraphModel newModel)
   {
      if (model != null)
      {
         model.setDragging(false);
         model.removePropertyChangeListener(this);
      }

      model = newModel;

      if (model != null)
      {
         model.addPropertyChangeListener(this);
      }

      replot = true;
      repaint();
   }


   public int getClickAction()
   {
      return(clickAction);
   }


   public void setClickAction(int action)
   {
      if ((action < ClickNone) || (action > ClickSetMark))
      {
         throw(new IllegalArgumentException("Invalid click action value - " +
               action));
      }

      clickAction = action;
   }


   public int getDragAction()
   {
      return(dragAction);
   }


   public void setDragAction(int action)
   {
      if ((action < DragNone) || (action > DragIntersect))
      {
         throw(new IllegalArgumentException("Invalid drag action value - " +
               action));
      }

      dragAction = action;
   }


   public boolean isTracing()
   {
      return(trace);
   }


   public void setTracing(boolean state)
   {
      trace = state;
   }


   /**
    * Painting the image at the inset offset makes image pixel (0,0) the interior's top-left
    * corner, which getCoordinates and findIntersection undo by subtracting the insets. The border
    * and then the selection are drawn over the image.
    */
   public void paint(Graphics g)
   {
      if ((getWidth() <= 0) || (getHeight() <= 0))
      {
         return;
      }

      plotCheck();

      if (image == null)
      {
         return;
      }

      Border b = getBorder();

      if (b != null)
      {
         Insets insets = b.getBorderInsets(this);

         g.drawImage(image, insets.left, insets.top, null);
         b.paintBorder(this, g, 0, 0, getWidth(), getHeight());
         paintSelect(g);
      }
      else
      {
         g.drawImage(image, 0, 0, null);
         paintSelect(g);
      }
   }


   /**
    * XOR mode makes the outline visible on any background; the rectangle is in component
    * coordinates because it is built straight from mouse event points.
    */
   public void paintSelect(Graphics g)
   {
      if (dragSelect != null)
      {
         g.setXORMode(Color.darkGray);
         g.drawRect((int)Math.round(dragSelect.getMinX()),
               (int)Math.round(dragSelect.getMinY()),
               dragSelect.width, dragSelect.height);
         g.setPaintMode();
      }
   }


   /**
    * Works out the interior size, e.g. a 400x300 panel with a 2-pixel border all round gives
    * 396x296. A size below 1 returns early, so no empty image is ever created.
    */
   public void plotCheck()
   {
      Border b = getBorder();
      int w = getWidth();
      int h = getHeight();

      if (b != null)
      {
         Insets insets = b.getBorderInsets(this);

         w -= (insets.left + insets.right);
         h -= (insets.top + insets.bottom);
      }

      if ((w < 1) || (h < 1))
      {
         return;
      }

      if ((imageWidth != w) || (imageHeight != h))
      {
         imageWidth = w;
         imageHeight = h;
         image = createImage(w, h);
         replot = true;
      }

      if (replot)
      {
         plot();
         replot = false;
      }
   }


   /**
    * Draw order is background, grid, axis, functions, then mark, each one over the last; the image
    * must already exist.
    */
   public void plot()
   {
      Graphics g = image.getGraphics();

      g.setColor(new Color(14737632));
      g.fillRect(0, 0, imageWidth, imageHeight);

      g.setColor(new Color(12632256));
      drawGrid(g);

      g.setColor(Color.black);
      drawAxis(g);

      if (model == null)
      {
         return;
      }

      // Each function that is both visible and non-null is drawn in its model color.
      for (int i = 0; i < model.getFunctionCount(); i++)
      {
         Function f = model.getFunction(i);
         Color c = model.getFunctionColor(i);

         if (model.isFunctionVisible(i) && (f != null))
         {
            g.setColor(c);
            plotFunction(g, f);
         }
      }

      drawMark(g);

      g.dispose();
   }


   /**
    * Grid lines fall on multiples of spacing, mirrored about zero. A direction is skipped when it
    * would need more lines than half its pixel count: with an x range of 100, spacing 0.1 and a
    * 400-pixel image, 1000 > 200, so no vertical lines are drawn.
    */
   private void drawGrid(Graphics g)
   {
      boolean drawHorizontal = true;
      boolean drawVertical = true;

      if ((model == null) || !model.isGridVisible())
      {
         return;
      }

      double at;
      double spacing = model.getGridSpacing();
      CoordSpace space = model.getCoordSpace();

      double minX = space.getMinX();
      double maxX = space.getMaxX();
      double minY = space.getMinY();
      double maxY = space.getMaxY();

      if ((space.getXRange() / spacing) > (imageWidth / 2))
      {
         drawVertical = false;
      }

      if ((space.getYRange() / spacing) > (imageHeight / 2))
      {
         drawHorizontal = false;
      }

      // Walks at upward, drawing at and -at only when strictly inside the range. For x in [-3,5]
      // with spacing 1 it starts at 1, draws 1 to 4 and -1 to -2, and stops at 5 once neither 5 <
      // 5 nor -5 > -3 holds.
      for (at = getGridStart(minX, maxX, spacing);
            (drawVertical && ((at < maxX) || (-at > minX)));
            at += spacing)
      {
         if ((at < maxX) && (at > minX))
         {
            int loc = xCoordToPixel(at);
            g.drawLine(loc, 0, loc, imageHeight);
         }

         if ((-at < maxX) && (-at > minX))
         {
            int loc = xCoordToPixel(-at);
            g.drawLine(loc, 0, loc, imageHeight);
         }
      }

      for (at = getGridStart(minY, maxY, spacing);
            (drawHorizontal && ((at < maxY) || (-at > minY)));
            at += spacing)
      {
         if ((at < maxY) && (at > minY))
         {
            int loc = yCoordToPixel(at);
            g.drawLine(0, loc, imageWidth, loc);
         }

         if ((-at < maxY) && (-at > minY))
         {
            int loc = yCoordToPixel(-at);
            g.drawLine(0, loc, imageWidth, loc);
         }
      }
   }


   /**
    * A range spanning zero starts at spacing, because zero itself is the axis. Otherwise the start
    * is one step below the truncated multiple under the smaller absolute bound, e.g. min 7.5, max
    * 20, spacing 2 gives (int)(5.5/2)*2 = 4. For min -20, max -7.5 it also gives 4, and the -at
    * branch then covers -8 to -18.
    */
   private double getGridStart(double min, double max, double spacing)
   {
      if ((min < 0) && (max > 0))
      {
         return(spacing);
      }

      double minAbs = (min < 0) ? -min : min;
      double maxAbs = (max < 0) ? -max : max;
      double lower = (minAbs < maxAbs) ? minAbs : maxAbs;

      return(((int)((lower - spacing) / spacing)) * spacing);
   }


   /**
    * Each axis is drawn only when zero lies in the range, bounds included.
    */
   private void drawAxis(Graphics g)
   {
      if (model == null)
      {
         return;
      }
      // axis

      CoordSpace space = model.getCoordSpace();

      if ((space.getMinX() <= 0) && (space.getMaxX() >= 0))
      {
         int loc = xCoordToPixel(0.0);
         g.drawLine(loc, 0, loc, imageHeight);
      }

      if ((space.getMinY() <= 0) && (space.getMaxY() >= 0))
      {
         int loc = yCoordToPixel(0.0);
         g.drawLine(0, loc, imageWidth, loc);
      }
   }


   /**
    * Samples the function once per pixel column; setVariable's return is taken as y. Each column
    * is joined to the previous one, starting from minX at column 0.
    */
   private void plotFunction(Graphics g, Function f)
   {
      CoordSpace space = model.getCoordSpace();
      double prevY = f.setVariable("x", space.getMinX());
      int prevPY = yCoordToPixel(prevY);
      int w = imageWidth;
      int h = imageHeight;

      for (int px = 1; px < w; px++)
      {
         double x = xPixelToCoord(px);
         double y = f.setVariable("x", x);
         int py = yCoordToPixel(y);
         boolean draw = true;

         // A NaN or infinite value at either end leaves a gap instead of a line.
         if (Double.isNaN(y) || Double.isNaN(prevY))
         {
            draw = false;
         }
         else if (Double.isInfinite(y) || Double.isInfinite(prevY))
         {
            draw = false;
         }
         else if (Math.abs(y - prevY) > 50.0)
         {
            double prevX = xPixelToCoord(px - 1);
            double midX = (x + prevX) / 2.0;
            double midY = f.setVariable("x", midX);

            draw = between(midY, prevY, y, CurveMargin);
         }

         // Segments lying wholly above or wholly below the image are skipped. Ends beyond the
         // image are clamped to row -1 or h-1, so the line still runs off the correct edge.
         if (draw && ((prevPY <= h) || (py <= h)) &&
               ((prevPY >= 0) || (py >= 0)))
         {
            int y1 = (prevPY < 0) ? -1 : Math.min(prevPY, h - 1);
            int y2 = (py < 0) ? -1 : Math.min(py, h - 1);

            g.drawLine(px - 1, y1, px, y2);
         }

         prevY = y;
         prevPY = py;
      }
   }


   /**
    * Runs only from plot after the null-model check. A null mark or one outside the space draws
    * nothing. The mark is a dot with four diagonal strokes from 2 to 8 pixels out, leaving a gap
    * around it.
    */
   private void drawMark(Graphics g)
   {
      CoordPair mark = model.getMark();
      CoordSpace space = model.getCoordSpace();

      if (mark == null)
      {
         return;
      }

      if (!space.contains(mark))
      {
         return;
      }

      String label = i18n.getString(StringsProperties.GRAPH_TOOLTIP, new Object[]
      {
         new Double(mark.x), new Double(mark.y)
      });
      int x = xCoordToPixel(mark.x);
      int y = yCoordToPixel(mark.y);

      g.setColor(markColor);
      g.drawLine(x, y, x, y);
      g.drawLine(x - 8, y - 8, x - 2, y - 2);
      g.drawLine(x - 8, y + 8, x - 2, y + 2);
      g.drawLine(x + 8, y - 8, x + 2, y - 2);
      g.drawLine(x + 8, y + 8, x + 2, y + 2);

      if (label != null)
      {
         Toolkit toolkit = Toolkit.getDefaultToolkit();
         Font f = g.getFont();
         FontMetrics fm = toolkit.getFontMetrics(f);
         Rectangle2D bounds = fm.getStringBounds(label, g);
         int width = (int)Math.round(bounds.getWidth());
         int height = (int)Math.round(bounds.getHeight());

         // The label goes 10 pixels off the mark: codes 0 and 1 put it left, 2 and 3 right; 0 and
         // 2 below, since the baseline is pushed down by the text height plus 10, and 1 and 3
         // above. Any other code leaves it at the mark.
         switch (space.getQuadrant(mark))
         {
            case 0:
               x -= (width + 10);
               y += (height + 10);
               break;
            case 1:
               x -= (width + 10);
               y -= 10;
               break;
            case 2:
               x += 10;
               y += (height + 10);
               break;
            case 3:
               x += 10;
               y -= 10;
               break;
         }

         g.drawString(label, x, y);
      }
   }


   /**
    * Zoom in keeps the click as center with half the range: an x range of 20 clicked at 3 becomes
    * [-2,8]. Zoom out doubles it to [-17,23]. The panel redraws only when the model's change comes
    * back through propertyChange.
    */
   void graphMouseClicked(MouseEvent e)
   {
      CoordSpace space = model.getCoordSpace();
      CoordPair coords = getCoordinates(e.getPoint());
      double xRange = space.getXRange();
      double yRange = space.getYRange();
      CoordSpace newSpace;

      switch (clickAction)
      {
         case ClickZoomIn:
            newSpace = new CoordSpace(coords.x - (xRange / 4),
               coords.x + (xRange / 4),
               coords.y - (yRange / 4),
               coords.y + (yRange / 4));

            model.setCoordSpace(newSpace);
            break;
         case ClickZoomOut:
            newSpace = new CoordSpace(coords.x - xRange, coords.x + xRange,
               coords.y - yRange, coords.y + yRange);

            model.setCoordSpace(newSpace);
            break;
         case ClickSetMark:
            // The first button sets the mark at the click; any other button clears it.
            if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0)
            {
               model.setMark(coords);
            }
            else
            {
               model.setMark(null);
            }

            break;
      }
   }


   /**
    * While tracing is off the tooltip is left unchanged.
    */
   void graphMouseMoved(MouseEvent e)
   {
      if (trace)
      {
         CoordPair coords = getCoordinates(e.getPoint());

         setToolTipText(i18n.getString(
               StringsProperties.GRAPH_TOOLTIP, new Object[]
               {
                  new Double(coords.x), new Double(coords.y)
               }));
      }
   }


   /**
    * With DragNone, dragPoint stays null, so graphMouseDragged returns at once.
    */
   void graphMousePressed(MouseEvent e)
   {
      if (dragAction != DragNone)
      {
         CoordSpace space = model.getCoordSpace();

         dragPoint = e.getPoint();
         dragCenter = space.getCenter();
      }
   }


   /**
    * Acts only if the model reports dragging, which graphMouseDragged sets on the first motion, so
    * a press and release without motion is left to the click handler. Panning needs nothing here
    * because the space was updated while dragging.
    */
   void graphMouseReleased(MouseEvent e)
   {
      if (model.isDragging())
      {
         CoordPair where;

         switch (dragAction)
         {
            case DragZoom:
               // A zoom drag of 3 pixels or less is ignored; otherwise the new space spans the
               // start and end points.
               if (dragPoint.distance(e.getPoint()) > 3)
               {
                  where = getCoordinates(e.getPoint());

                  CoordSpace space = new CoordSpace(getCoordinates(dragPoint),
                     where);

                  model.setCoordSpace(space);
               }

               break;
            // The rectangle is in component pixels; findIntersection removes the border. A null
            // result clears the mark.
            case DragIntersect:
               Rectangle rect = new Rectangle(dragPoint);

               rect.add(e.getPoint());

               where = findIntersection(rect);

               model.setMark(where);
               break;
         }

         model.setDragging(false);
         repaint();
      }

      // Cleared on every release so the next drag starts fresh and paintSelect stops drawing.
      dragPoint = null;
      dragCenter = null;
      dragSelect = null;
   }


   void graphMouseDragged(MouseEvent e)
   {
      if (dragAction == DragNone)
      {
         return;
      }

      if (dragPoint == null)
      {
         return;
      }

      CoordSpace space = model.getCoordSpace();
      Point mouse = e.getPoint();
      // deltaX is start minus current so content follows the pointer; deltaY is reversed because
      // pixel y grows downward.
      int deltaX = dragPoint.x - mouse.x;
      int deltaY = mouse.y - dragPoint.y;
      double xRange = space.getXRange();
      double yRange = space.getYRange();
      CoordPair center = new CoordPair();

      model.setDragging(true);

      switch (dragAction)
      {
         case DragZoom:
         case DragIntersect:

            dragSelect = new Rectangle(dragPoint);
            dragSelect.add(mouse);
            repaint();
            break;
         case DragPan:
            // Uses the center saved at press and the total offset. With an x range of 20 and a
            // 400-pixel image, dragging 40 pixels right gives deltaX -40 and a center 2 units
            // lower.
            center.x = dragCenter.x + ((xRange * deltaX) / imageWidth);
            center.y = dragCenter.y + ((yRange * deltaY) / imageHeight);

            CoordSpace newSpace = new CoordSpace(center.x - (xRange / 2),
               center.x + (xRange / 2),
               center.y - (yRange / 2),
               center.y + (yRange / 2));

            model.setCoordSpace(newSpace);
            break;
      }
   }


   /**
    * Scans each pixel column of the rectangle. The first exact crossing between two visible
    * functions is returned at once. Failing that, it returns the closest near-touch within the
    * tolerance, then an x-axis crossing, then a y-axis crossing. It returns null when none is
    * found or no function is visible.
    */
   private CoordPair findIntersection(Rectangle rect)
   {
      CoordPair intersection = null;
      CoordPair xIntercept = null;
      CoordPair yIntercept = null;
      CoordPair approximation = null;
      double approxError = 0.0d;
      double approxMargin = model.getCoordSpace().getYRange() / 1000.0d;
      Border b = getBorder();
      int delta = 0;
      int minX = (int)Math.round(rect.getMinX());
      int maxX = (int)Math.round(rect.getMaxX());
      double[] prevY = null;
      double[] thisY = null;
      double prevX = Double.NaN;
      int n = 0;
      Function[] func = null;

      // With a y range of 20 the computed margin is 0.02, so the 0.001 cap applies.
      if (approxMargin > IntersectionMargin)
      {
         approxMargin = IntersectionMargin;
      }

      // get total number of visible functions

      for (int i = 0; i < model.getFunctionCount(); i++)
      {
         if (model.isFunctionVisible(i) && (model.getFunction(i) != null))
         {
            n++;
         }
      }

      if (n == 0)
      {
         return(null);
      }

      // Starting from NaN, together with prevX being NaN, makes getIntersection return null for
      // the first column, which has no previous sample.
      prevY = new double[n];
      thisY = new double[n];
      func = new Function[n];

      // populate function and y value arrays

      int f = 0;

      for (int i = 0; i < model.getFunctionCount(); i++)
      {
         if (model.isFunctionVisible(i) && (model.getFunction(i) != null))
         {
            func[f] = model.getFunction(i);
            thisY[f] = Double.NaN;
            prevY[f] = Double.NaN;
            f++;
         }
      }

      // Only the left inset shifts x here; the top inset is applied to y below through delta.
      if (b != null)
      {
         Insets insets = b.getBorderInsets(this);

         delta = insets.top;
         minX -= insets.left;
         maxX -= insets.left;
      }

      // The rectangle's bottom row maps to minY because pixel y grows downward.
      double minY = yPixelToCoord((int)Math.round(rect.getMaxY()) - delta);
      double maxY = yPixelToCoord((int)Math.round(rect.getMinY()) - delta);

      // When the rectangle spans x = 0, the first function whose value at 0 falls within the y
      // bounds gives the y-intercept.
      if ((xPixelToCoord(minX) <= 0.0d) && (xPixelToCoord(maxX) >= 0.0d))
      {
         for (f = 0; f < n; f++)
         {
            double y = func[f].setVariable("x", 0.0d);

            if ((y <= maxY) && (y >= minY))
            {
               yIntercept = new CoordPair(0.0d, y);

               break;
            }
         }
      }

      // An x-axis crossing is looked for only when the rectangle spans y = 0.
      boolean checkX = (minY <= 0.0d) && (maxY >= 0.0d);

      for (int i = minX; i <= maxX; i++)
      {
         double x = xPixelToCoord(i);

         for (f = 0; f < n; f++)
         {
            prevY[f] = thisY[f];
            thisY[f] = func[f].setVariable("x", x);

            // The x-axis is treated as the line y = 0. A computed crossing is kept only if the
            // function's value there lies between its two samples with no margin.
            if ((xIntercept == null) && checkX)
            {
               if (thisY[f] == 0.0d)
               {
                  xIntercept = new CoordPair(x, 0.0d);
               }
               else
               {
                  xIntercept = getIntersection(prevX, x, 0.0d, 0.0d, prevY[f],
                     thisY[f], minY, maxY);

                  if (xIntercept != null)
                  {
                     double checkY = func[f].setVariable("x", xIntercept.x);

                     if (!between(checkY, prevY[f], thisY[f], 0.0d))
                     {
                        xIntercept = null;
                     }
                  }
               }
            }

            // Each pair (g, f) with g < f is tested once per column.
            for (int g = 0; g < f; g++)
            {
               intersection = getIntersection(prevX, x, prevY[g], thisY[g],
                     prevY[f], thisY[f], minY, maxY);

               if (intersection != null)
               {
                  double checkY1 = func[f].setVariable("x", intersection.x);
                  double checkY2 = func[g].setVariable("x", intersection.x);

                  // Rejects crossings that exist only in the straight-line interpolation, e.g.
                  // across a jump, where the real value falls outside the two samples.
                  if (!between(checkY1, prevY[f], thisY[f], CurveMargin))
                  {
                     intersection = null;
                  }
                  else if (!between(checkY2, prevY[g], thisY[g], CurveMargin))
                  {
                     intersection = null;
                  }
               }

               if (intersection != null)
               {
                  return(intersection);
               }

               // A pair that lands on the same pixel row, within the tolerance and inside the box,
               // counts as a near-touch even without crossing; the smallest difference wins.
               int p1 = yCoordToPixel(thisY[f]);
               int p2 = yCoordToPixel(thisY[g]);
               double err = Math.abs(thisY[f] - thisY[g]);

               if ((p1 == p2) && (err < approxMargin) &&
                     (thisY[f] >= minY) && (thisY[f] <= maxY))
               {
                  if ((approximation == null) || (err < approxError))
                  {
                     approximation = new CoordPair(x, thisY[f]);
                     approxError = err;
                  }
               }
            }
         }

         prevX = x;
      }

      if (approximation != null)
      {
         return(approximation);
      }

      if (xIntercept != null)
      {
         return(xIntercept);
      }

      return(yIntercept);
   }


   /**
    * Inclusive test against [min-margin, max+margin], so from and to can come in either order:
    * between(5, 8, 2, 1) checks [1,9] and is true. A NaN value is always false.
    */
   private boolean between(double value, double from, double to, double margin)
   {
      if (Double.isNaN(value))
      {
         return(false);
      }

      if (value < (Math.min(from, to) - margin))
      {
         return(false);
      }

      if (value > (Math.max(from, to) + margin))
      {
         return(false);
      }

      return(true);
   }


   private CoordPair getIntersection(double x1, double x2, double l1y1,
      double l1y2, double l2y1, double l2y2, double minY, double maxY)
   {
      double x = Double.NaN;
      double y = Double.NaN;

      if (Double.isNaN(x1) || Double.isNaN(x2))
      {
         return(null);
      }

      if (l1y1 == l2y1)
      {
         x = x1;
         y = l1y1;
      }
      else if (l1y2 == l2y2)
      {
         x = x2;
         y = l1y2;
      }
      else if (((l1y1 < l2y1) && (l1y2 > l2y2)) ||
            ((l1y1 > l2y1) && (l1y2 < l2y2)))
      {
         double dx = x2 - x1;
         double s1 = (l1y2 - l1y1) / dx;
         double s2 = (l2y2 - l2y1) / dx;
         double i1 = l1y1 - (s1 * x1);
         double i2 = l2y1 - (s2 * x1);

         x = (i2 - i1) / (s1 - s2);
         y = (s1 * x) + i1;
      }

      if (Double.isNaN(y))
      {
         return(null);
      }

      if ((y < minY) || (y > maxY))
      {
         return(null);
      }

      return(new CoordPair(x, y));
   }


   /**
    * Maps minY to row imageHeight and maxY to row 0. The pixel count is clamped to the short range
    * before the int cast, so huge or infinite y stay bounded. For example, height 300 over
    * [-10,10] sends y = 5 to 300 - 225 = 75.
    */
   private int yCoordToPixel(double y)
   {
      CoordSpace space = model.getCoordSpace();
      double offset = y - space.getMinY();
      double pixelDouble = ((double)imageHeight * offset) / space.getYRange();
      double MAXY = Short.MAX_VALUE;
      double MINY = Short.MIN_VALUE;
      int pixel = (int)Math.min(MAXY, Math.max(pixelDouble, MINY));

      return(imageHeight - pixel);
   }


   /**
    * Not clamped; the cast truncates toward zero. A width of 400 over [-10,10] sends x = 2.5 to
    * 250.
    */
   private int xCoordToPixel(double x)
   {
      CoordSpace space = model.getCoordSpace();
      double offset = x - space.getMinX();
      int pixel = (int)(((double)imageWidth * offset) / space.getXRange());

      return(pixel);
   }


   /**
    * Inverse of yCoordToPixel before rounding: row 0 gives maxY and row imageHeight gives minY.
    */
   private double yPixelToCoord(int pixel)
   {
      CoordSpace space = model.getCoordSpace();
      double h = (double)imageHeight;

      return((((h - (double)pixel) * space.getYRange()) / h) + space.getMinY());
   }


   /**
    * Column 0 gives minX and column imageWidth gives maxX.
    */
   private double xPixelToCoord(int pixel)
   {
      CoordSpace space = model.getCoordSpace();
      double w = (double)imageWidth;

      return(((double)pixel * space.getXRange() / w) + space.getMinX());
   }


   /**
    * Removes the border insets first, matching paint's inset placement of the image.
    */
   public CoordPair getCoordinates(Point p)
   {
      CoordPair coords = new CoordPair();
      int x = p.x;
      int y = p.y;
      Border b = getBorder();

      if (b != null)
      {
         Insets i = b.getBorderInsets(this);

         x -= i.left;
         y -= i.top;
      }

      coords.x = xPixelToCoord(x);
      coords.y = yPixelToCoord(y);

      return(coords);
   }


   /**
    * Always four decimal places and at least one integer digit, e.g. 0.5 becomes "0.5000"; the
    * separator follows the default locale.
    */
   public static String coordToString(double v)
   {
      DecimalFormat fmt = new DecimalFormat("######0.0000");
      String str = fmt.format(v);

      return(str);
   }
}
