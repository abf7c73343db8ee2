package com.dormelio.classroom.swing;

import com.dormelio.classroom.client.BrandingI18nProvider;
import com.dormelio.classroom.swing.debug.FocusDebugHighlight;
import com.dormelio.classroom.swing.debug.ShadeUiDebugFlags;
import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.framework.session.CRSession;
import com.dormelio.framework.session.listener.CRParticipantAdapter;
import com.dormelio.framework.session.listener.event.CRParticipantEvent;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nProvider;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

/**
 * This is the primary application frame which contains the other components of
 * the graphical user interface.
 */
public class MainFrame extends JFrame
{
   /**
    * Saved bounds are stored under this key and read back on the next start.
    */
   private static final String BOUNDS_PREF =
      "Gemini.mainFrame.bounds";

   /** Branding to use for application frame titles */
   private I18n branding;

   private I18n i18n;

   /** CRSession used to obtain session name for frame title updates */
   private CRSession session;

   private Preferences preferences;

   private ContentCapture contentCapture;

   /**
    * Initializes the saved content capture.
    *
    * @param contentCaptureProvider the content capture provider
    */
   @Inject
   public void initContentCaptureProvider(ContentCaptureProvider contentCaptureProvider)
   {
      contentCapture = contentCaptureProvider.get();
   }


   /**
    * Creates a new main frame to show the Gemini application UI.
    *
    * @param   brandingProvider the branding internationalization provider
    * @param   i18nProvider the internationalization provider
    * @param   session the connection session object
    * @param   preferences the local user preferences repository
    */
   @Inject
   public MainFrame(
      BrandingI18nProvider brandingProvider,
      I18nProvider i18nProvider,
      CRSession session,
      Preferences preferences)
   {
      this.branding = brandingProvider.get();
      this.i18n = i18nProvider.get(this);
      this.session = session;
      this.preferences = preferences;

      // The icon and branded title are skipped on platform 2. updateTitle leaves out the
      // application name under the same check, so the two must stay in step.
      if (Platform.getPlatform() != Platform.PLATFORM_MACINTOSH)
         setIconImage(branding.getImage(BrandingI18nProvider.Values.SYS_ICON));

      if (Platform.getPlatform() != Platform.PLATFORM_MACINTOSH)
         setTitle(this.branding.getString(BrandingI18nProvider.Values.APP_NAME));

      // A null result means no bounds were saved, so a default is computed.
      Rectangle bounds = preferences.getRectangleSetting(BOUNDS_PREF, null);

      if (bounds == null)
      {
         final Dimension BASE_SCREEN_SIZE = new Dimension(1024, 768);

         GraphicsDevice gd =
            GraphicsEnvironment.getLocalGraphicsEnvironment()
               .getDefaultScreenDevice();

         GraphicsConfiguration gc = gd.getDefaultConfiguration();
         Insets ins = Toolkit.getDefaultToolkit().getScreenInsets(gc);

         // The default is a 1024x768 area placed inside the screen insets. With a 40 pixel bottom
         // taskbar this gives 1024x728 at (0, 0).
         bounds = new Rectangle(ins.left, ins.top,
            BASE_SCREEN_SIZE.width - ins.left - ins.right,
            BASE_SCREEN_SIZE.height - ins.top - ins.bottom);
      }

      // Check to make sure this size still makes sense.
      ensureOnScreen(bounds);
      // Saved bounds are checked against the current screens first, since a monitor may have been
      // removed since they were stored.
      setBounds(bounds);

      // The listener is added after the first setBounds, so the initial placement is not written
      // back. Every later move or resize is saved.
      addComponentListener(new ComponentAdapter()
      {
         public void componentResized(ComponentEvent e)
         {
            updateBoundsPreference();
         }


         public void componentMoved(ComponentEvent e)
         {
            updateBoundsPreference();
         }
      });

      /* Create a listener that can tell us of our own participation in the
       * session.  This will be used to detect when we enter and exit the
       * session and update the applications title bar with the new session
       * name.
       */
      session.addParticipantListener(new CRParticipantAdapter()
      {
         public void onMeAdded(CRParticipantEvent e)
         {
            updateTitle();
         }


         public void onMeRemoved(CRParticipantEvent e)
         {
            updateTitle();
         }
      });

      if (ShadeUiDebugFlags.SHADE_DEBUG.show())
         new FocusDebugHighlight().registerGlobalFocusListener();
   }


   /**
    * Updates the main frame bounds preference to contain the current bounds
    * value.
    */
   private void updateBoundsPreference()
   {
      preferences.setSetting(BOUNDS_PREF, getBounds());
   }


   /**
    * Stores the given bounds instead of the frame's current ones.
    */
   void updateBoundsPreference(Rectangle bounds)
   {
      preferences.setSetting(BOUNDS_PREF, bounds);
   }


   /**
    * Updates the title of this main frame to reflect the current session name.
    */
   private void updateTitle()
   {
      StringBuilder title = new StringBuilder();
      String sessionName = session.getSessionName();

      // A null or empty session name leaves only the application name. Outside a session the title
      // shows just the branding.
      if (sessionName != null && sessionName.length() != 0)
      {
         title.append(sessionName);
      }

      if (Platform.getPlatform() != Platform.PLATFORM_MACINTOSH)
      {
         // The en dash separator is only added when a session name comes before it, for example
         // "Math 101 – App".
         if (title.length() != 0)
            title.append(" \u2013 ");
         title.append(branding.getString(BrandingI18nProvider.Values.APP_NAME));
      }

      setTitle(title.toString());
      // Content capture receives exactly the same text as the window title.
      contentCapture.setSessionName(title.toString());
   }


   /**
    * Ensures that the specified rectangle (initialized to the persisted
    * bounds of the main frame) is on one of our connected screens. If not, the
    * given rectangle will be moved onto the nearest screen that is big enough
    * to hold it, or fitted to the screen nearest the origin.
    *
    * @param rect The rectangle to check, will be moved if needed.
    */
   private void ensureOnScreen(Rectangle rect)
   {
      /* Create a list of visible bounds for screens. */
      List<Rectangle> screens = new ArrayList<Rectangle>();
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      GraphicsDevice[] gds =
         GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
      for (GraphicsDevice gd : gds)
      {
         GraphicsConfiguration config = gd.getDefaultConfiguration();
         Rectangle screenRect = config.getBounds();
         Insets insets = toolkit.getScreenInsets(config);

         // Screens are measured without their insets, such as taskbars, so the frame is never
         // placed under them.
         screenRect.x += insets.left;
         screenRect.y += insets.top;
         screenRect.width -= (insets.left + insets.right);
         screenRect.height -= (insets.top + insets.bottom);

         screens.add(screenRect);
      }

      /* See if the bounds lies within any of the screen areas. */
      if (isOnScreen(rect, screens))
         return;

      /*
       * Now we find the nearest screen that is big enough to contain all of
       * our bounds.
       */
      RectDistance best = null;
      for (Rectangle screen : screens)
      {
         // Only screens that can hold the whole rectangle are candidates. best stays null if none
         // is large enough.
         if (screen.width >= rect.width && screen.height >= rect.height)
         {
            RectDistance distance = new RectDistance(rect, screen);
            best = distance.nearer(best);
         }
      }

      if (best != null)
      {
         best.apply(rect);
         return;
      }

      /*
       * No screen is big enough, so we just constrain our rect to the
       * screen whose top-left corner is nearest the origin.
       */

      Rectangle main = null;
      Point origin = new Point(0, 0);
      // Screens are compared by the distance of their top-left corner from (0, 0). The first
      // screen wins ties.
      for (Rectangle screen : screens)
      {
         if (main == null)
         {
            main = screen;
         } else
         {
            if (screen.getLocation().distance(origin) <
               main.getLocation().distance(origin))
            {
               main = screen;
            }
         }
      }

      /* Adjust the bounds rectangle. */
      rect.x = main.x + 20;
      // The rectangle is fitted inside that screen with a 20 pixel margin. A 1920x1040 area at (0,
      // 0) gives (20, 20, 1880, 1000).
      rect.y = main.y + 20;
      rect.width = main.width - 40;
      rect.height = main.height - 40;
   }


   private boolean isOnScreen(Rectangle r, List<Rectangle> screens)
   {
      for (Rectangle screen : screens)
      {
         // The whole rectangle must fit inside a single screen. A frame spanning two monitors
         // counts as off screen and is moved.
         if (screen.contains(r))
            return true;
      }
      return false;
   }


   /* (non-Javadoc)
    * @see javax.swing.JFrame#setContentPane(java.awt.Container)
    */
   @Override
   public void setContentPane(Container contentPane)
   {
      super.setContentPane(contentPane);
   }
}
