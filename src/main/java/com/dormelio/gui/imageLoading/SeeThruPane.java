package com.dormelio.gui.imageLoading;

import com.dormelio.gui.imageLoading.ScreenSnapshot;
import com.dormelio.java2d.J2DGraphics;
import com.dormelio.platform.Platform;
import com.dormelio.util.LightweightTimer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JPanel;

/**
 * A pseudo see-thru panel that draws a snapshot of what is behind it.
 */
public class SeeThruPane extends JPanel
{
   // Instance variables ----------------------------------------------------------------------

   /** Snapshot of the screen */
   private ScreenSnapshot snapshot = null;

   /** Listen for moves on top component */
   private ComponentListener clisten = null;

   /** The top-most component */
   private Component topWin = null;

   /** Multiple paints avoidance */
   private LightweightTimer repaintTimer = null;

   /**
    * See-through component availablity.
    *
    * @return boolean
    */
   public static boolean isAvailable()
   {
      return ScreenSnapshot.isAvailable();
   }

   /**
    * Initialize.
    */
   public SeeThruPane()
   {
      initComponents();
      if (ScreenSnapshot.isAvailable()) {
         snapshot = new ScreenSnapshot();
      }
      // Moves are coalesced through a timer only for OS code 202 on JRE 1.4.1 or later. Elsewhere
      // each move repaints at once.
      if ((Platform.getOS() == Platform.OS_MAC_OS_X) && Platform.checkJREVersion("1.4.1+")) {
         repaintTimer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, new Runnable()
            {
               public void run() {
                  repaint();
               }
            });
      }
   }

   public void register()
   {
      if (topWin != null) {
         // A second register without a deregister is rejected, so at most one listener is
         // attached.
         throw new IllegalStateException("Component Listener already registered " + "on top-level component: " +
            topWin);
      }
      topWin = findTop();
      // The pane must already have a parent. The listener goes on the nearest enclosing Window, or
      // on the root if there is none.
      if (topWin == null) {
         throw new IllegalStateException("Component not in a container.");
      }

      clisten = new ComponentAdapter()
         {
            public void componentMoved(ComponentEvent e) {
               // don't allow movement when not registered
               if (!isRegistered()) {
                  return;
               }
               frameMoved(e);
            }

            // Resizes repaint at once, bypassing the move timer.
            public void componentResized(ComponentEvent e) {
               repaint();
            }
         };

      topWin.addComponentListener(clisten);
   }

   public void deregister()
   {
      if (topWin != null && clisten != null) {
         try {
            topWin.removeComponentListener(clisten);
         } finally {
            topWin = null;
            clisten = null;
         }
      }
   }

   public boolean isRegistered() { return (topWin != null) && (clisten != null); }

   /**
    * If supported, this will grab what is under this component.
    *
    * @return true if sucessful or not supported, false if unsucessful.
    */
   public boolean refresh()
   {
      // Without snapshot support there is nothing to grab, which counts as success.
      if (snapshot != null) {
         return snapshot.takeSnapshot();
      }
      else {
         return true;
      }
   }

   /**
    * Clears the snapshot of the screen, if it exists, that is drawn under the component.
    */
   public void clearSnapshot()
   {
      if (snapshot != null) {
         snapshot.clear();
      }
   }

   /**
    * gets the screen snapshot, if any.
    *
    * @return the screen snapshot, if any.
    */
   public ScreenSnapshot getSnapshot() { return snapshot; }

   /**
    * gets the screen snapshot image, if any.
    *
    * @return the screen snapshot image, if any.
    */
   public Image getImage()
   {
      if (snapshot != null && snapshot.hasSnapshot()) {
         return snapshot.getImage();
      }
      else {
         return null;
      }
   }

   /**
    * gets the screen snapshot image, if any.
    *
    * @param area sub-section of the screen snapshot to get image for.
    *
    * @return the screen snapshot image, if any.
    */
   public Image getImage(Rectangle area)
   {
      if (snapshot != null && snapshot.hasSnapshot()) {
         return snapshot.getImage(area);
      }
      else {
         return null;
      }
   }

   /** This method is called from within the constructor to initialize the form. */
   private void initComponents()
   {
      setDoubleBuffered(false);
   }

   /**
    * Find the top-most component.
    *
    * @return the top-most component.
    */
   private Component findTop()
   {
      Component c = getParent();
      if (c == null) {
         return null;
      }
      // Stops at the first Window, or at the root when no Window encloses the pane.
      while (!(c instanceof Window) && (c.getParent() != null)) {
         c = c.getParent();
      }
      return c;
   }


   // Public methods ------------------------------------------------------------------------

   public void removeNotify()
   {
      try {
         // Deregisters even when super.removeNotify throws, so the listener does not stay on the
         // top component.
         super.removeNotify();
      } finally {
         // clean up
         this.deregister();
      }
   }

   /**
    * Overridden to draw snapshot of the screen, if it exists, or a gray box if not.
    *
    * @param g graphics object to paint on.
    */
   public void paintComponent(Graphics g)
   {
      // defer to built-in paint
      try {
         // Exceptions from the default paint are swallowed so the snapshot is still drawn.
         super.paintComponent(g);
      }
      catch (Exception ex) {
      }

      // return if not showing
      if (!this.isShowing()) {
         return;
      }

      // compensate for insets
      Rectangle bounds = getBounds();
      Insets ins = getInsets();
      // bounds is in local coordinates, with its origin at the top-left inset and its size reduced
      // by all insets.
      bounds.x = ins.left;
      bounds.y = ins.top;
      bounds.width -= ins.left + ins.right;
      bounds.height -= ins.top + ins.bottom;

      // get bounds
      Rectangle screenBounds = getDisplayBounds();
      Rectangle clip = null;
      if (snapshot != null && snapshot.hasSnapshot()) {
         // clip is the part of the snapshot that lies under this pane. Both rectangles are in
         // screen coordinates.
         clip = snapshot.getBounds().intersection(screenBounds);
      }
      else {
         clip = new Rectangle(screenBounds);
      }

      // fail safe check!
      if (clip.isEmpty()) {
         // An empty overlap, such as a zero-size pane or one off the snapshot, draws nothing
         // beyond the default paint.
         return;
      }

      // create g2
      Graphics2D g2 = new J2DGraphics(g);

      // place the snapshot relative to the component's screen position
      if (snapshot != null && snapshot.hasSnapshot()) {
         Image img = snapshot.getImage(clip);
         // Offset of the snapshot inside the pane, clamped at 0. For example, snapshot x 100 and
         // pane screen x 80 give 20; with a 2-pixel left inset, a black strip 18 wide fills x 2 to
         // 20.
         int imgX = Math.max(0, snapshot.getBounds().x - screenBounds.x);
         int imgY = Math.max(0, snapshot.getBounds().y - screenBounds.y);

         // fill with black if/where needed
         if (imgX > bounds.x) {
            g2.setColor(Color.black);
            g2.fillRect(bounds.x, bounds.y, imgX - bounds.x, bounds.height);
         }
         if ((imgX + clip.width) < (bounds.x + bounds.width)) {
            g2.setColor(Color.black);
            g2.fillRect((imgX + clip.width), bounds.y, bounds.x + bounds.width - imgX - clip.width,
               bounds.height);
         }
         // Top and bottom strips span only the image columns, because the side strips already
         // cover the rest.
         if (imgY > bounds.y) {
            g2.setColor(Color.black);
            g2.fillRect(imgX, bounds.y, clip.width, imgY - bounds.y);
         }
         if ((imgY + clip.height) < (bounds.y + bounds.height)) {
            g2.setColor(Color.black);
            g2.fillRect(imgX, (imgY + clip.height), clip.width, bounds.y + bounds.height - imgY -
               clip.height);
         }

         g2.drawImage(img, imgX, imgY, null);
      }
      else {
         // fill with gray
         g2.setColor(Color.gray);
         g2.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

      }
   }

   /**
    * gets the bounds of the component that is being drawn on the screen. <br> These bounds may
    * +/-from the actual size of the component to compensate for platform bugs.
    */
   public Rectangle getDisplayBounds()
   {
      Rectangle bounds = new Rectangle(this.getBounds());
      Point loc = getScreenLocation();
      bounds.x = loc.x;
      bounds.y = loc.y;

      // compensate for insets
      Insets ins = this.getInsets();
      // Display bounds are the inner area on screen. With an unknown location, x and y stay near
      // Integer.MIN_VALUE.
      bounds.x += ins.left;
      bounds.y += ins.top;
      bounds.width -= ins.left + ins.right;
      bounds.height -= ins.top + ins.bottom;

      return bounds;
   }

   /**
    * Frame has changed, something needs to be done.
    *
    * @param e resize/move event.
    */
   final void frameMoved(ComponentEvent e)
   {
      if (repaintTimer != null) {
         repaintTimer.cancel();
         // Each move restarts the 100 ms delay, so a drag yields one repaint 100 ms after the last
         // move.
         repaintTimer.scheduleIn(100L);
      }
      else {
         repaint();
      }
   }

   /**
    * gets the location that the upper-left corner of the component is being drawn on the screen. <br> These bounds may
    * +/-from the actual size of the component to compensate for platform bugs.
    */
   public Point getScreenLocation()
   {
      Point loc = new Point();

      try {
         loc.setLocation(this.getLocationOnScreen());
      }
      catch (Throwable t) {
         // location not available
         loc.setLocation(Integer.MIN_VALUE, Integer.MIN_VALUE);
         // Integer.MIN_VALUE on both axes marks an unknown location, returned instead of an
         // exception.
         return loc;
      }

      // For OS code 201, the location is shifted by a fixed 5 right and 42 down. For OS code 202
      // with a JRE matching 1.4.1_01-39, the top-level location plus 22 down replaces it.
      if (Platform.getOS() == Platform.OS_MAC_CLASSIC) {
         // compensate for platform offset
         loc.x += 5;
         loc.y += 42;
      }
      else if ((Platform.getOS() == Platform.OS_MAC_OS_X) && Platform.checkJREVersion("1.4.1_01-39")) {
         // use the top-level location instead
         Component top = findTop();
         if (top != null) {
            loc.setLocation(top.getLocation());
         }
         else {
            loc.setLocation(getLocation());
         }
         loc.y += 22;
      }
      return loc;
   }
}
