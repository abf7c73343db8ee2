/*
 * A scroll pane that keeps a list of overlay components and paints them over its normal content
 * after the regular paint, but only while the mouse flag is on. Mouse listeners go on the viewport
 * and, through a container listener, on every child added under it. Any mouse activity there
 * repaints each overlay's area. Overlay sizes are re-measured on each add and on each full
 * repaint, and the largest visible size feeds the view bounds used when repainting.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.compatibility.CVector;
import com.dormelio.compatibility.Utils;
import com.dormelio.util.Debug;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

public class WBScroller  extends JScrollPane
   {
   /**
    * Overlays painted on top of the scrolled content; every reader casts elements to JComponent,
    * so only JComponents may be added (through addComponent).
    */
   private List dressings = new CVector();
   /**
    * Controls both overlay painting in paint and the repaint in viewport_Changed; starting at
    * false makes the enableMouse(true) call in jbInit count as a change and trigger a repaint.
    */
   private boolean mouseEnabled = false;
   private MouseAdapter mouseAdapter = null;
   private MouseMotionAdapter mouseMotionAdapter = null;
   private ContainerAdapter containerAdapter = null;
   /**
    * Stays true until the first addComponent call has set up double buffering and backing-store
    * scrolling.
    */
   private boolean setViewport = true;
   /**
    * Largest width and height among visible overlays, set by getComponentSize and added to the
    * maximum size in getViewBounds.
    */
   private int maxDressingWidth = 0;
   private int maxDressingHeight = 0;

   public WBScroller()
      {
      try
         {
         jbInit();
         }
      catch (Exception ex)
         {
         Debug.exception(this, "constructor", ex, true);
         }
      }

   /**
    * Builds the three adapters first, because the wiring below and this_componentAdded hand them
    * to components.
    */
   private void jbInit() throws Exception
      {
      mouseAdapter = new MouseAdapter()
      {
         public void mouseReleased(MouseEvent e)
            { processMouseReleased(e); }
         public void mouseEntered(MouseEvent e)
            { processMouseEntered(e); }
         public void mouseExited(MouseEvent e)
            { processMouseExited(e); }
         public void mousePressed(MouseEvent e)
            { processMousePressed(e); }
      };

      mouseMotionAdapter = new MouseMotionAdapter()
      {
         public void mouseMoved(MouseEvent e)
            { processMouseMotionEvent(e); }
      };

      containerAdapter = new ContainerAdapter()
      {
         public void componentRemoved(ContainerEvent e)
            { this_componentRemoved(e); }
         public void componentAdded(ContainerEvent e)
            { this_componentAdded(e); }
      };

      // The viewport gets the container listener so views placed in it later are wired through
      // this_componentAdded, and gets the mouse listeners for its own area.
      addComponentListener(getViewport());
      addListeners(getViewport());

      // turn on the mouse events
      enableMouse(true);
      }

   public void paint(Graphics g)
      {
      super.paint(g);
      if (!mouseEnabled)
         return;
      // Overlays are drawn with the pane's own Graphics in list order, so later ones cover earlier
      // ones.
      Iterator iter = dressings.iterator();

      while (iter.hasNext())
         {
         JComponent component = (JComponent)iter.next();
         component.paint(g);
         }
      }

   private void viewport_Changed(ChangeEvent e)
      {
      if (mouseEnabled)
         repaintAll();
      }

   public void addComponent(JComponent component)
      {
      // Configure the viewport only once.
      if (setViewport)
         {
         setDoubleBuffered(true);
         Utils.setBackingStoreScrollMode(getViewport());
         setViewport = false;
         }
      // The maxima are recomputed before the repaint so the new overlay's size is already counted.
      dressings.add(component);
      getComponentSize();
      repaintComponent(component);
      }

   public void processMouseReleased(MouseEvent e)
      {
      Point p = new Point(SwingUtilities.convertPoint((Component)e.getSource(), e.getPoint(), getViewport()));
      JComponent component;
      Iterator iter = dressings.iterator();
      while (iter.hasNext())
         {
         component = (JComponent)iter.next();
         if (component.isVisible())
            {
            }
         }
      }

   public void processMousePressed(MouseEvent e)
      {
      processMouseMotionEvent(e);
      }

   public void processMouseEntered(MouseEvent e)
      {
      processMouseMotionEvent(e);
      }

   public void processMouseExited(MouseEvent e)
      {
      processMouseMotionEvent(e);
      }

   /**
    * Presses, enters, exits and moves from any listened component all end here; each overlay is
    * repainted, hidden ones included, and the event then goes to JScrollPane's own mouse-event
    * processing.
    */
   public void processMouseMotionEvent(MouseEvent e)
      {
      Component comp = (Component)e.getSource();
      Point p = new Point(SwingUtilities.convertPoint(comp, e.getPoint(), getViewport()));

      JComponent component;
      Iterator iter = dressings.iterator();
      while (iter.hasNext())
         {
         component = (JComponent)iter.next();
         repaintComponent(component);
         }
      super.processMouseEvent(e);
      }

   /**
    * Switches off the pane's own mouse and motion event masks on every call, leaving mouse
    * handling to the listeners from addListeners. Overlays are repainted only when the flag
    * actually flips.
    */
   public void enableMouse(boolean enable)
      {
      disableEvents(AWTEvent.MOUSE_EVENT_MASK);
      disableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);

      // internal stuff
      if (mouseEnabled != enable)
         repaintAll();
      mouseEnabled = enable;
      }

   void this_componentRemoved(ContainerEvent e)
      {
      Component comp = e.getChild();
      // Removes exactly what this_componentAdded attached, so a removed child stops forwarding
      // mouse events here.
      comp.removeMouseListener(mouseAdapter);
      comp.removeMouseMotionListener(mouseMotionAdapter);
      if (comp instanceof JComponent)
         ((JComponent)comp).removeContainerListener(containerAdapter);
      }

   void this_componentAdded(ContainerEvent e)
      {
      Component comp = e.getChild();
      // JComponent children also get the container listener, so their own descendants are wired
      // when added, recursively down nested containers.
      if (comp instanceof JComponent)
         {
         JComponent jComp = (JComponent)comp;
         addComponentListener(jComp);
         addListeners(jComp);
         }
      else
         addListeners(comp);
      }


   private void addListeners(Component comp)
      {
      comp.addMouseListener(mouseAdapter);
      comp.addMouseMotionListener(mouseMotionAdapter);
      }

   private void addComponentListener(JComponent comp)
      {
      comp.addContainerListener(containerAdapter);
      }

   public void repaintComponent(JComponent component)
      {
      // getBounds(Rectangle) writes the overlay's own bounds into the rectangle it is given and
      // returns it, so the area repainted is the overlay's bounds.
      repaint(component.getBounds(getViewBounds()));
      }

   private void repaintAll()
      {
      getComponentSize();
      JComponent component;
      Iterator iter = dressings.iterator();
      while (iter.hasNext())
         {
         component = (JComponent)iter.next();
         repaintComponent(component);
         }
      }

   /**
    * Starts from the viewport bounds. When the viewport holds a view, width is cut to the smallest
    * of bounds width, viewport width and maximum width plus the widest overlay, and height
    * likewise. Example: viewport 400 wide, maximum width 300, widest overlay 50 gives min(400,
    * 400, 350) = 350.
    */
   private Rectangle getViewBounds()
      {
      Rectangle viewBounds = new Rectangle(getViewport().getBounds());
      Dimension viewSize = new Dimension(getViewport().getSize());

      if (getViewport().getComponentCount() > 0)
         viewBounds.setSize(Math.min(Math.min(viewBounds.width, viewSize.width), getMaximumSize().width + maxDressingWidth),
               Math.min(Math.min(viewBounds.height, viewSize.height), getMaximumSize().height + maxDressingHeight));
      return viewBounds;
      }

   /**
    * Resets {@link #maxDressingHeight} and {@link #maxDressingWidth}
    * after finding the maximums among current
    * {@link #dressings} components.
    */
   private void getComponentSize()
      {
      JComponent component;
      // With no visible overlays both stay 0, so getViewBounds adds nothing for overlays.
      maxDressingWidth = 0;
      maxDressingHeight = 0;

      Iterator iter = dressings.iterator();
      while (iter.hasNext())
         {
         component = (JComponent)iter.next();
         // Hidden overlays are skipped so they don't widen the view bounds.
         if (!component.isVisible())
            continue;
         maxDressingWidth = Math.max(component.getWidth(), maxDressingWidth);
         maxDressingHeight = Math.max(component.getHeight(), maxDressingHeight);
         }
      }
   }
