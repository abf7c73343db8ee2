package com.dormelio.vclass.client;

import com.dormelio.util.Debug;
import com.dormelio.vclass.VClassFlags;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

/**
 * <p>Manage the layout of the virtual classroom.</p>
 */
public class VClassLayoutMgr
{
   /**
    * Minimum width of the layout region.
    */
   public static final int MIN_WIDTH = 200;

   /**
    * Minimum height of the layout region.
    */
   public static final int MIN_HEIGHT = 200;

   /**
    * The frame for which layout is being managed.
    */
   private JFrame frm = null;

   /**
    * The tool panel being managed.
    */
   private VClassToolPanel tools = null;

   /**
    * The status line panel being managed.
    */
   private JPanel status = null;

   /**
    * The largest size for the layout of the displayed items and desktop
    * subject to zooming.
    */
   private Rectangle fullLayout = null;

   /**
    * The current size for the layout of the displayed items and desktop
    * subject to zooming.
    */
   private Rectangle currLayout = null;

   /**
    * The current size for the layout of the items in the content area.
    */
   private Rectangle content = null;

   /**
    * The current translation from origin of desktop, or <code>null</code>
    * if at top left origin.
    */
   private Point translation = null;

   /**
    * The last executed layout moved the frame away from its position.
    */
   private boolean moved = false;

   /**
    * Create a new layout manager for the supplied frame and tool panel.
    * 
    * @param frame
    *           the frame being layed out.
    * @param toolBar
    *           the tool panel.
    * @param statusBar
    *           the status line panel.
    */
   public VClassLayoutMgr(JFrame frame, VClassToolPanel toolBar,
         JPanel statusBar)
   {
      frm = frame;
      tools = toolBar;
      status = statusBar;
   }

   /**
    * Get the bounds of the frame required to fit the current layout region.
    */
   public Rectangle getWindowBounds()
   {
      // The insets are the frame size minus the raw region. For example, a frame of 800x600 with a
      // raw region of 780x520 gives insets of 20x80. A full layout of 1000x700 then needs a frame
      // of 1020x780.
      Rectangle insets = getInsets();
      Rectangle layer = getLayoutRegion();
      Rectangle bounds = frm.getBounds();

      bounds.width = layer.width + insets.width;
      bounds.height = layer.height + insets.height;

      return bounds;
   }

   /**
    * Get the bounds in the layered pane minus the menu bar and status line,
    * without subtracting for the tool bar or adjusting for scale changes.
    */
   public Rectangle getRawLayoutRegion()
   {
      Rectangle region = frm.getLayeredPane().getBounds();
      JMenuBar menus = frm.getJMenuBar();

      // Requires the frame to have a menu bar.
      region.height -= menus.getHeight();
      region.height -= status.getHeight();

      return region;
   }

   /**
    * Get the full layout region if zoomed, otherwise the raw layout region.
    */
   public Rectangle getLayoutRegion()
   {
      if (fullLayout != null)
         return fullLayout;
      else
         return getRawLayoutRegion();
   }

   /**
    * Get the bounds in the layered pane minus the space for the tool bar.
    */
   public Rectangle getDesktopRect()
   {
      return layoutToDesktop(getLayoutRegion());
   }

   /**
    * Get the bounds in the layered pane minus the space for the tool bar,
    * without adjusting for scale changes.
    */
   public Rectangle getRawDesktopRect()
   {
      return layoutToDesktop(getRawLayoutRegion());
   }

   /**
    * Get the content area of the last executed layout.
    */
   public Rectangle getContentRect()
   {
      return content;
   }

   /**
    * Resize current configuration.
    */
   public void resize()
   {
      if (fullLayout != null)
      {
         Rectangle rect = getRawLayoutRegion();
         // Ratio of the full zoom size to the current one. For example, full width 1000 and
         // current width 500 give xScale 2.0, so a raw width of 600 becomes a full width of 1200.
         double xScale = (float)fullLayout.width / (float)currLayout.width;
         double yScale = (float)fullLayout.height / (float)currLayout.height;

         Dimension size = rect.getSize();

         size.width = (int)(size.width * xScale);
         size.height = (int)(size.height * yScale);

         fullLayout = new Rectangle(rect.getLocation(), size);
         currLayout = new Rectangle(rect);
      }
   }

   /**
    * Get the insets of the frame.
    */
   private Rectangle getInsets()
   {
      Rectangle whole = frm.getBounds();
      Rectangle layered = getRawLayoutRegion();

      return new Rectangle(0, 0, whole.width - layered.width,
            whole.height - layered.height);
   }

   /**
    * <p>Get the offset of the layered pane within the frame, below the menu
    * bar and past the tool bar, which is either above the desktop or to its
    * left depending on the layout's tool bar orientation.</p>
    * 
    * @param layout
    *           the current layout.
    */
   private Point getOffset(VClassLayout layout)
   {
      int x = 0, y = 0;
      Component c = frm.getLayeredPane();
      Point p = null;
      JMenuBar menus = frm.getJMenuBar();

      // Sums the parent locations up to the frame. The layered pane must lie inside the frame.
      while (c != frm)
      {
         p = c.getLocation();
         x += p.x;
         y += p.y;

         c = c.getParent();
      }

      Point offset = new Point(x, y);
      offset.translate(0, menus.getHeight());

      int delta;

      // Orientation 1 is vertical, anything else horizontal.
      if (tools.getOrientation() == 1)
         delta = tools.getWidth();
      else
         delta = tools.getHeight();

      // Delta comes from the panel's current orientation, and the direction comes from the
      // layout's. execute aligns the two before calling this.
      if (layout.getToolBarOrientation() == 1)
         offset.translate(delta, 0);
      else
         offset.translate(0, delta);

      return offset;
   }

   /**
    * Get the screen origin of the desktop, below the menu bar and past the
    * tool bar, adjusted by the current translation, if any.
    */
   private Point getOrigin()
   {
      int x = 0, y = 0;
      Component c = frm.getLayeredPane();
      Point origin = frm.getLocation();
      Point p = null;
      JMenuBar menus = frm.getJMenuBar();

      while (c != frm)
      {
         p = c.getLocation();
         x += p.x;
         y += p.y;

         c = c.getParent();
      }

      origin.translate(x, y);
      origin.translate(0, menus.getHeight());

      // Orientation values other than 0 and 1 add no tool bar space.
      switch (tools.getOrientation())
      {
         case 0: // horizontal
            origin.translate(0, tools.getHeight());
            break;

         case 1: // vertical
            origin.translate(tools.getWidth(), 0);
            break;
      }

      // The current translation moves the origin up and left.
      if (translation != null)
         origin.translate(-translation.x, -translation.y);

      return origin;
   }

   /**
    * Convert the rectangle in the layered pane into one for the desktop
    * by subtracting space for the tool bar.
    * 
    * @param rect
    *           the rectangle in the layered pane.
    */
   private Rectangle layoutToDesktop(Rectangle rect)
   {
      // getBounds returns a new Rectangle, so the caller's rectangle is not changed.
      Rectangle desk = rect.getBounds();

      switch (tools.getOrientation())
      {
         case 0: // horizontal
            desk.height -= tools.getHeight();
            break;

         case 1: // vertical
            desk.width -= tools.getWidth();
            break;
      }

      return desk;
   }

   /**
    * Convert the rectangle on the desktop into one in the layered pane
    * by adding space for the tool bar.
    * 
    * @param desk
    *           the rectangle on the desktop.
    * @param includeOffset
    *           include the translation offset, if any.
    */
   private Rectangle desktopToLayout(Rectangle desk, boolean includeOffset)
   {
      Rectangle rect = desk.getBounds();

      switch (tools.getOrientation())
      {
         case 0: // horizontal
            rect.height += tools.getHeight();
            break;

         case 1: // vertical
            rect.width += tools.getWidth();
            break;
      }

      if (includeOffset && (translation != null))
      {
         rect.x -= translation.x;
         rect.y -= translation.y;
      }

      return rect;
   }

   /**
    * Execute the supplied layout.
    * 
    * @param layout
    *           the layout to use.
    */
   public void execute(VClassLayout layout)
   {
      Rectangle frmRegion = frm.getBounds();
      Rectangle rawLayout = getRawLayoutRegion();
      Rectangle layoutRegion = getLayoutRegion();
      Rectangle insets = getInsets();
      boolean tooSmall = false;
      Point origin = getOrigin();

      if (rawLayout.width < MIN_WIDTH)
      {
         rawLayout.width = MIN_WIDTH;
         tooSmall = true;
      }

      if (rawLayout.height < MIN_HEIGHT)
      {
         rawLayout.height = MIN_HEIGHT;
         tooSmall = true;
      }

      // The frame is grown to the minimum and the layout is not run on this call.
      if (tooSmall)
      {
         frmRegion.height = rawLayout.height + insets.height;
         frmRegion.width = rawLayout.width + insets.width;

         frm.setBounds(frmRegion);
         frm.validate();

         return;
      }

      // The orientation is switched before the desktop region and offset are computed. Both read
      // the tool panel's current size.
      if (layout.getToolBarOrientation() != tools.getOrientation())
         tools.setOrientation(layout.getToolBarOrientation());

      origin = getOrigin();

      Rectangle desktopRegion = layoutToDesktop(layoutRegion);
      Rectangle resizeRegion = layout.execute(origin, desktopRegion,
            getOffset(layout));

      // The content area is recorded even when the frame is not resized.
      this.content = layout.getContentArea();

      // A translated layout that did not move the frame and now fits at the origin drops its
      // translation and runs again. The second call cannot recurse further, because the
      // translation is null by then.
      if ((translation != null) && !moved && (resizeRegion.x == 0) &&
            (resizeRegion.y == 0))
      {
         translation = null;
         execute(layout);
         return;
      }

      Rectangle newLayout = desktopToLayout(resizeRegion, false);

      if (VClassFlags.LAYOUT.show())
         Debug.message(this, "execute", "raw=" + rawLayout +
               ", new=" + newLayout +
               ", layout=" + layoutRegion);

      // When the layout already matches the raw region, the frame bounds are left unchanged.
      if (!newLayout.equals(rawLayout))
      {
         Rectangle bounds = frm.getBounds();

         // Recomputed with the translation so that its x and y shift the frame below.
         newLayout = desktopToLayout(resizeRegion, true);

         // Zoom state is either fully set or fully cleared: fullLayout and currLayout are always
         // null or non-null together. The first change records the unzoomed raw region as the full
         // size.
         if (fullLayout == null)
         {
            fullLayout = rawLayout;
            currLayout = newLayout;
            translation = layout.getTranslation();
         }
         else if (newLayout.getSize().equals(layoutRegion.getSize()))
         {
            newLayout = new Rectangle(new Point(0, 0), fullLayout.getSize());

            fullLayout = null;
            currLayout = null;
            translation = null;
         }
         else
         {
            currLayout = newLayout;
            translation = layout.getTranslation();
         }

         if (layout.isMoveable())
         {
            bounds.x += newLayout.x;
            bounds.y += newLayout.y;
            // Recorded so the next execute knows whether to retry without translation.
            moved = ((newLayout.x != 0) || (newLayout.y != 0));
         }
         else
            moved = false;

         bounds.width = newLayout.width + insets.width;
         bounds.height = newLayout.height + insets.height;

         // Leaves the maximized state first, so the bounds set next take effect.
         unmaximize();
         frm.setBounds(bounds);
         frm.validate();
      }
   }

   /**
    * Unmaximize the frame, using reflection so that runtimes without
    * setExtendedState are silently ignored.
    */
   private void unmaximize()
   {
      // Any failure, including a missing method, is ignored and the frame's state stays as it was.
      Class cls = frm.getClass();

      try
      {
         Class[] setStateSig = { int.class };
         Object[] setStateArgs = { new Integer(Frame.NORMAL) };
         Method setStateMethod = cls.getMethod(
               "setExtendedState", setStateSig);

         setStateMethod.invoke(frm, setStateArgs);
      }
      catch (Throwable t)
      {
      }
   }
}
