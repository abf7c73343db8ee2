package com.dormelio.groupware.module.contentcapture;

import com.dormelio.contentcapture.CaptureLogicalImageRoot;
import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.util.LightweightTimer;
import com.google.inject.Inject;

import java.awt.Container;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimerTask;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Handles painting components. When a repaint request is made, the
 * component's parent chain is walked to find the registered image roots that
 * must repaint the dirty region. This class is also responsible for
 * initiating the transmission of compressed image data.
 */
public class ComponentRepaintManager
{
  //~ Instance fields --------------------------------------------------------

  private Hashtable<Container, CaptureLogicalImageRoot> registeredContainer = new Hashtable<Container, CaptureLogicalImageRoot>();
  private LightweightTimer sendTimer;
  private boolean componentsDirty = false;

  //~ Static fields/initializers ---------------------------------------------

  private static ComponentRepaintManager instance = null;
  /**
   * This is set through static injection and read on every addDirtyRegion and timer run, so it
   * must be set before either runs.
   */
  private static ContentCaptureProvider contentCaptureProvider;

  //~ Constructors -----------------------------------------------------------

  @Inject
  static public void initContentCaptureProvider(ContentCaptureProvider contentCaptureProviderArg)
  {
    ComponentRepaintManager.contentCaptureProvider = contentCaptureProviderArg;
  }

  /**
   * Creates a new ComponentRepaintManager instance. Private constructor used to
   * force singleton use.
   */
  private ComponentRepaintManager()
  {
    sendTimer = new LightweightTimer(LightweightTimer.CONTEXT_SWING,
                                     new SendTimer());
  }

  //~ Methods ----------------------------------------------------------------

  public static ComponentRepaintManager getInstance()
  {
    if (instance == null)
      {
        instance = new ComponentRepaintManager();
      }

    return instance;
  }

  /**
   * Registering a container again replaces its root in the map. The replaced root is not disposed
   * here.
   */
  public void registerContainer(Container container,
                                ContentCapture feed)
  {
    // demand create an image root
    CaptureLogicalImageRoot logicalRoot =
      new CaptureLogicalImageRootImpl(container, feed);

    // associate image root with container
    synchronized (registeredContainer)
      {
        registeredContainer.put(container, logicalRoot);
      }
  }

  public void unregisterContainer(Container container)
  {
    synchronized (registeredContainer)
      {
        CaptureLogicalImageRoot root =
          registeredContainer.remove(container);

        // Disposal happens under the map lock, so addDirtyRegion cannot mark a root while it is
        // being disposed.
        if (root != null) root.dispose();
      }
  }

  /**
   * Set the contents of c to dirty starting with x, y, w and h. Pass these
   * parameters up the parent chain to every registered image root; if none
   * is found, mark the image roots that lie beneath c.
   *
   * @param c The jcomponent that is now dirty.
   * @param x Horizontal component-relative pixel offset of the dirty rectangle.
   * @param y Vertical component-relative pixel offset of the dirty rectangle.
   * @param w Width of the dirty rectangle.
   * @param h Height of the dirty rectangle.
   */
  public synchronized void addDirtyRegion(JComponent c, int x, int y, int w,
                                          int h)
  {
    boolean isInferior = false;
    boolean isSuperior = false;

    // Empty rectangles, null components and zero-size components are dropped before anything is
    // locked or scheduled.
    if ((w <= 0) || (h <= 0) || (c == null))
      return;
    if ((c.getWidth() <= 0) || (c.getHeight() <= 0)) return;

    // Locks are taken as this, then registeredContainer. Other methods take only one of them.
    synchronized (registeredContainer)
      {
        CaptureLogicalImageRoot imageRoot;
        // relativeLevel is 0 at c and falls by one per ancestor. dx and dy carry the rectangle
        // into each ancestor's coordinates: x = 3 with c at x = 5 in its parent gives dx = 8 at
        // the parent.
        int relativeLevel = 0;
        int dx = x, dy = y;

        // find parent container with known image root
        for (Container p = c; p != null; p = p.getParent())
          {
            // One invisible or peerless ancestor drops the whole request, so nothing is marked and
            // no send is scheduled.
            if (!p.isVisible() || !p.isDisplayable())
              return;

            // Every registered ancestor with a logical root gets the region, not only the nearest.
            if ((imageRoot =
              registeredContainer.get(
                p)) != null && imageRoot.getLogicalRoot() != null)
              {
                isInferior = true;

                // update the root image to hold the total union of dirty areas
                imageRoot.setDirtyUnion(dx, dy, w, h, c, relativeLevel);
              }

            // image roots are getting closer to RootPane, so we add
            // rectangles during each pass through the loop
            dx += p.getBounds().x;
            dy += p.getBounds().y;
            --relativeLevel;
          }

        // When no ancestor is registered, find the roots that have c on their own parent chain,
        // and pass the rectangle in c's coordinates.
        if (!isInferior)
          {
            Iterator<CaptureLogicalImageRoot> iter = registeredContainer.values().iterator();

            while (iter.hasNext())
              {
                relativeLevel = 0;
                boolean found = false;
                imageRoot = iter.next();

                // relativeLevel rises by one per ancestor between the root and c.
                for (Container p = imageRoot.getLogicalRoot(); p != null;
                     p = p.getParent())
                  {
                    if (p == c)
                      {
                        found = true;
                        isSuperior = true;

                        break;
                      }
                    ++relativeLevel;
                  }

                if (found)
                  {
                    imageRoot.setDirtyUnion(x, y, w, h, c, relativeLevel);
                  }
              }
          }

        // Only a region that reached some root lets SendTimer send.
        componentsDirty |= isInferior || isSuperior;

        // start the display timer if it has not already started
        if (!sendTimer.isScheduled())
          {
            /* Note: a delay of zero sends the dirty regions on the EDT */
            if (contentCaptureProvider.get().getSendDelay() == 0)
              SwingUtilities.invokeLater(new Runnable()
                {
                  // With zero delay the timer is never scheduled, so each call posts its own send
                  // to the EDT. That send skips SendTimer's capturing and dirty checks.
                  public void run()
                  {
                    sendDirtyRegions();
                  }
                });
            else
              sendTimer.scheduleIn(contentCaptureProvider.get().getSendDelay());
          }
      }
  }

  /**
   * For each registered container, instruct the image root to paint any
   * dirty regions beneath it.
   */
  public void sendDirtyRegions()
  {
    // Holding this keeps addDirtyRegion from marking while roots paint. componentsDirty is cleared
    // only after all roots have painted.
    synchronized (this)
      {
        // image root maps to a list of dirty regions that
        // need to be honored when we render children
        CaptureLogicalImageRoot[] roots = new CaptureLogicalImageRoot[registeredContainer
          .size()];
        // Painting iterates this array copy, not the live map.
        roots = registeredContainer.values().toArray(roots);

        for (int i = 0; i < roots.length; i++)
          {
            roots[i].paintDirtyComponents();
          }

        componentsDirty = false;
      }
  }

  public CaptureLogicalImageRoot getImageRoot(Container container)
  {
    return registeredContainer.get(container);
  }

  /**
   * Debug aid that prints c and each JComponent ancestor. It returns the topmost parentless
   * JComponent or the first ancestor that is not a JComponent.
   */
  public Container displayComponentTree(JComponent c)
  {
    System.out.println("JComponent: " +
                       (c.getName() == null ? c.getClass().getName() :
                        c.getName()) + ", bounds: " + c.getBounds());

    if (c.getParent() instanceof JComponent)
      return displayComponentTree((JComponent) c.getParent());
    else if (c.getParent() == null)
      {
        System.out.println("JComponent with null parent: " +
                           c.getClass().getName());

        return c;
      }
    else
      {
        System.out.println("Component parent: " +
                           c.getParent().getClass().getName());

        return c.getParent();
      }
  }

  /**
   * This is the same walk as displayComponentTree, without printing.
   */
  public static Container returnRoot(Container c)
  {
    if (c.getParent() instanceof JComponent)
      return returnRoot((JComponent) c.getParent());
    else if (c.getParent() == null)
      return c;
    else
      return c.getParent();
  }

  //~ Inner Classes ----------------------------------------------------------

  class SendTimer
    extends TimerTask
  {
    public void run()
    {
      // Sends only while capturing and only if a region reached a root since the last send.
      // Throwables are printed so none escapes the task.
      if (contentCaptureProvider.get().isCapturingData() && componentsDirty)
        {
          try
            {
              sendDirtyRegions();
            }
          catch (Throwable t)
            {
              t.printStackTrace();
            }
        }
    }
  }
}
