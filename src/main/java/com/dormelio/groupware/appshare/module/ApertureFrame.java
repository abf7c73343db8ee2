package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.component.AlphaIcon;
import com.dormelio.gui.DisabledIcon;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Overlay window that manages the display of the extent of the shared region.
 */
@SuppressWarnings("serial")
class ApertureFrame extends JFrame implements ActionListener {

   /** Color to set pixels to make them transparent when alpha works. */
   public static final Color TRANSPARENT = new Color(0, 0, 0, 0);

   private static final int BORDER_WIDTH = 3;
   /**
    * The handle spans a full border width on each side of a centre pixel, 3 + 1 + 3 = 7 pixels.
    */
   private static final int HANDLE_WIDTH = (2 * BORDER_WIDTH) + 1;

   private static final boolean IS_MAC = (Platform.getPlatform() == Platform.PLATFORM_MACINTOSH);
   private static final boolean IS_WIN = (Platform.getPlatform() == Platform.PLATFORM_WINDOWS);
   private static final boolean IS_VISTA = IS_WIN && (Platform.getOS() >= 406);
   private static final boolean IS_X11 = (Platform.getPlatform() == Platform.PLATFORM_UNIX);
   private static final boolean IS_LINUX = (Platform.getOS() == 300);
   private static final boolean MAC_LEOPARD = Platform.checkOSVersion(202, "10.5+");
   private static final boolean JAVA_6U10 = Platform.checkJavaVersion("1.6.0_10+");
   private static final boolean JAVA_7 = Platform.checkJavaVersion("1.7+");

   /** Is the Vista windows translucency bug in effect. */
   private static final boolean WIN_TRANS_BUG = IS_VISTA;

   /** Does Linux have a window translucency bug. */
   private static final boolean LINUX_TRANS_BUG = IS_LINUX && Platform.is64BitAddressable();

   /** Override support for testing on non-standard or updated O/S versions */
   private static final boolean TRANS_OVERRIDE =
            Boolean.getBoolean("com.dormelio.live.allowTranslucency");

   /** Is the X11 alpha issue in play? */
   private static final boolean X11_ALPHA_ISSUE =
            (IS_X11 && !Platform.checkJavaVersion("1.6.0_24+"));

   /** Is the X11 platform in use, in which case the outline is painted without alpha. */
   private static final boolean X11_ALPHA_PERFORMANCE = IS_X11;

   /**
    * DASH_TOTAL must equal the sum of DASH_DATA (12 + 6) for the phase animation to wrap without a
    * jump.
    */
   private static final float DASH_TOTAL = 18f;
   private static final float[] DASH_DATA = new float[] { 12f, 6f };

   private static final float ACTIVE_BUTTON_ALPHA = 1.0f;
   private static final float INACTIVE_BUTTON_ALPHA = 0.5f;
   /**
    * Under the X11 alpha issue, button alphas are never adjusted later, so icons start fully
    * opaque.
    */
   private static final float DEFAULT_BUTTON_ALPHA = X11_ALPHA_ISSUE ? 1.0f : 0.5f;

   private static final float ACTIVE_BACKGROUND_ALPHA = 0.75f;
   private static final float INACTIVE_BACKGROUND_ALPHA = 0.35f;

   /** Is ApertureFrame available? */
   private static boolean available = false;

   /** Can translucency of the window be altered after creation? */
   private static boolean hasWindowTranslucency = MAC_LEOPARD || TRANS_OVERRIDE;

   static {
      if (TRANS_OVERRIDE) {
         LogSupport.message(ApertureFrame.class, "<clinit>", "Transparency override in effect.");
      }

      // Order matters. The override wins, then the 64-bit Linux and Mac Java 7 exclusions are
      // applied before the 6u10 probe, and Leopard without 6u10 is accepted unprobed.
      if (TRANS_OVERRIDE) {
         available = true;
      } else if (LINUX_TRANS_BUG) {
         available = false;
      } else if (IS_MAC && JAVA_7) {
         available = false;
      } else if (JAVA_6U10) {
         available = checkPerPixelTranslucency();
      } else if (MAC_LEOPARD) {
         available = true;
      } else {
         available = false;
      }
   }

   /**
    * Check through com.sun.awt.AWTUtilities whether window translucency and per-pixel translucency are supported.
    * Also updates {@link #hasWindowTranslucency}.
    *
    * @return <code>true</code> if ApertureFrame can be used.
    */
   private static boolean checkPerPixelTranslucency() {
      if (JAVA_6U10) {
         try {
            // Must use reflection here to avoid import reference
            Class awtUtilities = Class.forName("com.sun.awt.AWTUtilities");
            Class translucency = Class.forName("com.sun.awt.AWTUtilities$Translucency");

            Method method = awtUtilities.getMethod("isTranslucencySupported", new Class[] { translucency });

            Field translucent = translucency.getField("TRANSLUCENT");
            Field perPixel = translucency.getField("PERPIXEL_TRANSLUCENT");

            // First query whole-window translucency, which only sets hasWindowTranslucency. The
            // second query, for per-pixel translucency, alone decides availability.
            Boolean result = (Boolean) method.invoke(null, new Object[] { translucent.get(null) });

            // On Leopard the window translucency flag keeps its initial true value whatever the
            // probe reports.
            if (!MAC_LEOPARD) {
               hasWindowTranslucency = TRANS_OVERRIDE || result;
               if (!hasWindowTranslucency) {
                  LogSupport.message(ApertureFrame.class, "checkPerPixelTranslucency",
                           "Window translucency not supported, drag-to-resize region disabled.");
               }
            }

            result = (Boolean) method.invoke(null, new Object[] { perPixel.get(null) });

            if (!result) {
               LogSupport.message(ApertureFrame.class, "checkPerPixelTranslucency",
                        "Per-pixel translucency not supported by JRE.");
               return false;
            }

            return true;
         } catch (Throwable t) {
            LogSupport.message(ApertureFrame.class, "checkPerPixelTranslucency", Debug.getStackTrace(t));
         }
      }

      return false;

   }

   /**
    * Returns whether ApertureFrame is available.
    *
    * @return {@link #available}
    */
   public static boolean isAvailable() {
      return available;
   }

   /**
    * Check GraphicsConfiguration for translucency capability using com.sun.awt.AWTUtilities.
    *
    * @param gc the GraphicsConfiguration to test.
    *
    * @return true if the GraphicsConfiguration supports translucency.
    *
    * @see java.awt.GraphicsConfiguration
    */
   private static boolean isCapable(GraphicsConfiguration gc) {
      if (!JAVA_6U10) {
         return false;
      }

      try {
         // Must use reflection here to avoid import reference
         Class awtUtilities = Class.forName("com.sun.awt.AWTUtilities");

         Method method = awtUtilities.getMethod("isTranslucencyCapable", new Class[] { GraphicsConfiguration.class });

         Boolean result = (Boolean) method.invoke(null, new Object[] { gc });

         if (!result) {
            return false;
         }

         return true;

      } catch (Throwable t) {
         LogSupport.message(ApertureFrame.class, "isCapable", Debug.getStackTrace(t));
         return false;
      }

   }

   /**
    * Return a GraphicsConfiguration that supports translucency on the indicated GraphicsDevice, which is usually the
    * primary.
    *
    * @param gDev the GraphicsDevice which the GraphicsConfiguration must support.
    *
    * @return a capable GraphicsConfiguration.
    */
   static GraphicsConfiguration getCompatibleGC(GraphicsDevice gDev) {
      if (!ApertureFrame.isAvailable()) {
         throw new UnsupportedOperationException("Not supported on this platform.");
      }

      // A null device means the default screen device.
      if (gDev == null) {
         GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
         gDev = gEnv.getDefaultScreenDevice();
      }

      GraphicsConfiguration gc = gDev.getDefaultConfiguration();

      if (!JAVA_6U10) {
         return gc;
      }

      Rectangle bounds = gc.getBounds();

      if (isCapable(gc)) {
         return gc;
      }

      // Fallback configurations are accepted only if they cover the same bounds as the default
      // one.
      GraphicsConfiguration[] gcList = gDev.getConfigurations();

      for (int ix = 0; ix < gcList.length; ix++) {
         gc = gcList[ix];

         if (bounds.equals(gc.getBounds()) && isCapable(gc)) {
            return gc;
         }

      }

      // No translucency capable GraphicsConfiguration available, cannot draw.
      LogSupport.message(ApertureFrame.class, "getCompatibleGC", "No translucency capable configuration available.");
      throw new UnsupportedOperationException("No translucency capable GC");

   }

   private I18n i18n = I18n.create(this);

   /** Screen bounds of frame */
   private final Rectangle display = new Rectangle();

   /** Does the frame support dynamic resizing of the region of interest. */
   private boolean allowLiveResize = false;

   private AppSharingHost host = null;

   /** Pane that spans entire display enabling positioning of child buttons and containment of Aperture window */
   private AperturePane mainPane = null;

   private AlphaIcon stopIcon;
   private JButton stopBtn = new JButton();
   private AlphaIcon pauseIcon;
   private AlphaIcon pauseSelectedIcon = null;
   private JToggleButton pauseBtn = new JToggleButton();
   private AlphaIcon snapIcon;
   private JButton snapBtn = new JButton();
   private ImageAcceptAPI imageAcceptor = null;

   /**
    * Call back to set this frame as the host's ignored window and force a repaint.
    */
   private class OpenHandler implements Runnable {
      @Override
      public void run() {
         if (host == null) {
            return;
         }

         // Until the host accepts the window, the request is requeued on every pass. A null host
         // ends it.
         if (!host.setIgnoredWindow(ApertureFrame.this)) {
            // host isn't ready for ignoredWindow yet, requeue request.
            SwingRunnerSupport.invokeLater(this);
            return;
         }

         // Repaint shortly after the ignoredWindow is set.
         Runnable updater = new Runnable() {
            @Override
            public void run() {
               mainPane.repaint();
            }
         };

         // A second repaint 500 ms later follows the ignored-window change.
         LightweightTimer forcedUpdate = new LightweightTimer(LightweightTimer.CONTEXT_SWING, updater);
         forcedUpdate.scheduleIn(500L);
      }
   }

   private Runnable openHandler = new OpenHandler();

   /**
    * Repaints the main pane.
    */
   private class Repainter implements Runnable {
      @Override
      public void run() {
         mainPane.repaint();
      }

   }

   /**
    * Shared opaque area of window has changed so a new window shape must be set.
    */
   private class LayoutRevalidator implements Runnable {

      private Runnable repainter = new Repainter();
      private LightweightTimer repaintTimer = new LightweightTimer(repainter);

      @Override
      public void run() {
         // Validate first so doLayout refreshes childBounds before the opaque area is rebuilt for
         // the new shape.
         mainPane.validate();
         setWindowShape(mainPane.getOpaqueArea());

         mainPane.repaint();
         // A delayed second repaint follows the immediate one.
         repaintTimer.scheduleIn(150L);
      }

   }

   private Runnable validator = new LayoutRevalidator();

   enum ResizeHandlePosition {
      TopLeft, Top, TopRight, Right, BottomRight, Bottom, BottomLeft, Left
   }

   private ArrayList<ResizeHandle> resizeHandles = new ArrayList<ResizeHandle>();

   /** If a drag is in progress this region is redrawn to display the outline. */
   private Rectangle dragOutline = null;

   /** The time the drag outline was started. */
   private long dragStartTime = 0L;

   private MouseHandler mouseHandler = new MouseHandler();

   /**
    * Construct a frame overlaying the entire display.
    *
    * @param host the parent host of this frame,
    * @param outline the line color to be drawn around the region, which should be fully opaque.
    * @param dispBounds the display shape. No region extending outside these bounds may be created.
    */
   public ApertureFrame(AppSharingHost host, Color outline, Rectangle dispBounds) {
      // Throws UnsupportedOperationException when the frame is unavailable or no capable
      // configuration exists, so callers should check isAvailable first.
      super(getCompatibleGC(null));

      this.host = host;
      display.setBounds(dispBounds);
      // Live resizing needs window translucency and host support, and the region must currently be
      // shown.
      allowLiveResize = hasWindowTranslucency && host.isLiveRegionResizeAvailable() && host.isShowingRegion();

      setBounds(dispBounds);

      setFocusableWindowState(false);
      setUndecorated(true);

      // With the Vista workaround the window stays opaque white, and only the window shape limits
      // what is visible.
      if (WIN_TRANS_BUG) {
         setWindowOpaque(true);
         setBackground(Color.WHITE);
      } else {
         setWindowOpaque(false);
         setBackground(TRANSPARENT);
      }

      // Start with an empty shape so nothing appears until an aperture is set.
      setWindowShape(new Rectangle(0, 0, 0, 0));
      enableEvents(202L);
      host.setWindowFloating(this, true);

      mainPane = new AperturePane();
      mainPane.setLineWidth(BORDER_WIDTH);
      mainPane.setShowDragHandles(allowLiveResize);
      mainPane.setBackground(TRANSPARENT);

      if (allowLiveResize) {
         mainPane.setShowDragHandles(true);
         mainPane.addMouseListener(mouseHandler);
         mainPane.addMouseMotionListener(mouseHandler);
      }

      resizeHandles.add(new ResizeHandle(ResizeHandlePosition.TopLeft));
      resizeHandles.add(new ResizeHandle(ResizeHandlePosition.Top));
      resizeHandles.add(new ResizeHandle(ResizeHandlePosition.TopRight));
      resizeHandles.add(new ResizeHandle(ResizeHandlePosition.Right));
      resizeHandles.add(new ResizeHandle(ResizeHandlePosition.BottomRight));
      resizeHandles.add(new ResizeHandle(ResizeHandlePosition.Bottom));
      resizeHandles.add(new ResizeHandle(ResizeHandlePosition.BottomLeft));
      resizeHandles.add(new ResizeHandle(ResizeHandlePosition.Left));

      imageAcceptor = (ImageAcceptAPI) host.getImps().findBest(ImageAcceptAPI.class);
      if (imageAcceptor != null) {
         ImageAcceptAccessibleListener ial = new ImageAcceptAccessibleListener() {

            @Override
            public void onAccessChange() {
               boolean isAvail = (imageAcceptor != null) && imageAcceptor.isAccessible(1);
               snapBtn.setEnabled(isAvail);
            }
         };

         imageAcceptor.addAccessibleListener(ial);
      }

      Icon icon;

      // Opaque icon variants are used under the X11 alpha issue unless the debug flag asks for the
      // normal ones.
      if (X11_ALPHA_ISSUE && !AppShareDebug.AOI_BUTTONS.show()) {
         icon = i18n.getIcon(StringsProperties.APPSHARINGHOST_APERTUREPANEOPAQUESTOPICON);
      } else {
         icon = i18n.getIcon(StringsProperties.APPSHARINGHOST_APERTUREPANESTOPICON);
      }
      stopIcon = new AlphaIcon(icon, DEFAULT_BUTTON_ALPHA);
      stopBtn.setIcon(stopIcon);
      stopBtn.setMargin(new Insets(0, 0, 0, 0));
      stopBtn.setToolTipText(i18n.getString(StringsProperties.APPSHARINGHOST_APERTUREPANESTOPTIP));
      stopBtn.setFocusable(false);
      stopBtn.setOpaque(false);
      stopBtn.setBorderPainted(false);
      stopBtn.setContentAreaFilled(false);
      stopBtn.addActionListener(this);

      if (X11_ALPHA_ISSUE && !AppShareDebug.AOI_BUTTONS.show()) {
         icon = i18n.getIcon(StringsProperties.APPSHARINGHOST_APERTUREPANEOPAQUEPAUSEICON);
         pauseIcon = new AlphaIcon(icon, DEFAULT_BUTTON_ALPHA);
         pauseBtn.setIcon(pauseIcon);
         icon = i18n.getIcon(StringsProperties.APPSHARINGHOST_APERTUREPANEOPAQUESELECTEDPAUSEICON);
         pauseSelectedIcon = new AlphaIcon(icon, DEFAULT_BUTTON_ALPHA);
         pauseBtn.setSelectedIcon(pauseSelectedIcon);
      } else {
         icon = i18n.getIcon(StringsProperties.APPSHARINGHOST_APERTUREPANEPAUSEICON);
         pauseIcon = new AlphaIcon(icon, DEFAULT_BUTTON_ALPHA);
         pauseBtn.setIcon(pauseIcon);
      }

      pauseBtn.setMargin(new Insets(0, 0, 0, 0));
      pauseBtn.setToolTipText(i18n.getString(StringsProperties.APPSHARINGHOST_APERTUREPANEPAUSETIP));
      pauseBtn.setFocusable(false);
      pauseBtn.setOpaque(false);
      pauseBtn.setBorderPainted(false);
      pauseBtn.setContentAreaFilled(false);
      pauseBtn.addActionListener(this);

      if (X11_ALPHA_ISSUE && !AppShareDebug.AOI_BUTTONS.show()) {
         icon = i18n.getIcon(StringsProperties.APPSHARINGHOST_APERTUREPANEOPAQUESNAPSHOTICON);
      } else {
         icon = i18n.getIcon(StringsProperties.APPSHARINGHOST_APERTUREPANESNAPSHOTICON);
      }
      snapIcon = new AlphaIcon(icon, DEFAULT_BUTTON_ALPHA);
      snapBtn.setIcon(snapIcon);
      snapBtn.setDisabledIcon(DisabledIcon.getDisabledIcon(snapIcon, mainPane));
      snapBtn.setMargin(new Insets(0, 0, 0, 0));
      snapBtn.setToolTipText(i18n.getString(StringsProperties.APPSHARINGHOST_APERTUREPANESNAPSHOTTIP));
      snapBtn.setFocusable(false);
      snapBtn.setOpaque(false);
      snapBtn.setBorderPainted(false);
      snapBtn.setContentAreaFilled(false);
      snapBtn.addActionListener(this);

      boolean isAvail = (imageAcceptor != null) && imageAcceptor.isAccessible(1);
      snapBtn.setEnabled(isAvail);

      ButtonVisibilityListener btnVisListener = new ButtonVisibilityListener();

      mainPane.addMouseListener(btnVisListener);
      mainPane.addMouseMotionListener(btnVisListener);
      stopBtn.addMouseListener(btnVisListener);
      stopBtn.addMouseMotionListener(btnVisListener);
      pauseBtn.addMouseListener(btnVisListener);
      pauseBtn.addMouseMotionListener(btnVisListener);
      snapBtn.addMouseListener(btnVisListener);
      snapBtn.addMouseMotionListener(btnVisListener);

      mainPane.add(stopBtn);
      mainPane.add(pauseBtn);
      // The 8x8 rigid area separates snapshot from stop and pause. doLayout treats it as a child.
      mainPane.add(Box.createRigidArea(new Dimension(8, 8)));
      mainPane.add(snapBtn);
      setContentPane(mainPane);
      setOutlineColor(outline);
   }

   /**
    * Sets the Aperture of interest rectangle within this window.
    *
    * @param aperture the Aperture of interest rectangle within this window.
    */
   public void setAperture(Rectangle aperture) {
      mainPane.setAperture(aperture);
      SwingRunnerSupport.invokeLater(validator);

      if (AppShareDebug.AOI_DISPLAY.show()) {
         LogSupport.message(this, "setAperture", "aperture=" + aperture + " bounds=" + getBounds());
      }

   }

   /**
    * Gets the Aperture of interest displayed in this frame.
    *
    * @return the Aperture of interest rectangle.
    */
   public Rectangle getAperture() {
      return mainPane.getAperture();
   }

   public void setOutlineColor(Color c) {
      Color paintCol = c;
      // The translucent outline (alpha 192) is used only with window translucency and neither the
      // X11 conditions nor the Vista workaround. Otherwise the given colour is used unchanged.
      if (hasWindowTranslucency && !X11_ALPHA_ISSUE && !X11_ALPHA_PERFORMANCE && !WIN_TRANS_BUG) {
         paintCol = new Color(c.getRed(), c.getGreen(), c.getBlue(), 192);
      }

      mainPane.setForeground(paintCol);
   }

   /**
    * Reflect pause / un-pause state from another cause in the pause button.
    *
    * @param paused set to <code>true</code> if pause button should appear to be on.
    */
   public void setPauseState(boolean paused) {
      // JToggleButton.setSelected fires no ActionEvent, so reflecting the state here does not call
      // back into host.doPause.
      if (pauseBtn.isSelected() != paused) {
         pauseBtn.setSelected(paused);
      }

   }

   /**
    * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
    */
   @Override
   public void actionPerformed(ActionEvent ev) {
      Object src = ev.getSource();
      if (src == stopBtn) {
         host.fireShutDown(0);
      } else if (src == pauseBtn) {
         host.doPause(pauseBtn.isSelected());
      } else if (src == snapBtn) {
         host.doSnapshot();
      }

   }

   /**
    * Receives window events needed for the ApertureWindow. Errors while handling an event hide the aperture.
    *
    * @see java.awt.Window#processWindowEvent(WindowEvent)
    */
   @Override
   protected void processWindowEvent(WindowEvent ev) {
      // Default handling runs first. Any failure in the extra handling is logged and hides the
      // aperture rather than propagating.
      super.processWindowEvent(ev);

      try {
         switch (ev.getID()) {
            case WindowEvent.WINDOW_OPENED:
               SwingRunnerSupport.invokeOnEventThread(openHandler);
               break;

            case WindowEvent.WINDOW_CLOSED:
               host.setIgnoredWindow(null);
               break;
         }

      } catch (Throwable t) {
         LogSupport.message(this, "processWindowEvent", "Error handling window event: " + ev.paramString() + "\n"
                  + Debug.getStackTrace(t));

         host.hideAperture();
      }

   }

   private void setWindowOpaque(boolean opaque) {
      if (JAVA_6U10) {
         try {
            // Must use reflection here to avoid import reference
            Class awtUtilities = Class.forName("com.sun.awt.AWTUtilities");
            Method method = awtUtilities.getMethod("setWindowOpaque", new Class[] { Window.class, boolean.class });
            method.invoke(null, new Object[] { this, opaque });
         } catch (Throwable t) {
            // Reflection failure here is rethrown, so it propagates out of the constructor.
            throw new UnsupportedOperationException("Java 6u10 setWindowOpaque failed", t);
         }
      }

      // Stop OSX from treating the window background as draggable.
      getRootPane().putClientProperty("apple.awt.draggableWindowBackground", Boolean.FALSE);

   }

   /**
    * Set the window shape from an Area in screen coordinates.
    * <p>
    * Requires Java 6u10+ for AWTUtilities support, otherwise this is a no-op.
    */
   void setWindowShape(Area area) {
      if (area == null) {
         setWindowShape(new Rectangle(0, 0, 0, 0));
         return;
      }

      // Copy the area first, because the caller may pass the cached opaque area and the
      // translation below must not alter it.
      area = new Area(area);

      // Convert to window coordinates
      Point scrnPos = getLocation();

      if ((scrnPos.x != 0) || (scrnPos.y != 0)) {
         double dx = -scrnPos.x;
         double dy = -scrnPos.y;
         AffineTransform transform = AffineTransform.getTranslateInstance(dx, dy);

         area = new Area(area);
         area.transform(transform);
      }

      setWindowShapeReflected(area);

   }

   /**
    * Set the window shape from a Rectangle in screen coordinates.
    * <p>
    * Requires Java 6u10+ for AWTUtilities support, otherwise this is a no-op.
    */
   void setWindowShape(Rectangle r) {
      if (r == null) {
         r = new Rectangle(0, 0, 0, 0);
      }

      // Convert to window coordinates
      Point scrnPos = getLocation();

      if ((scrnPos.x != 0) || (scrnPos.y != 0)) {
         // Copy before translating so that the caller's rectangle, such as the display bounds
         // passed during a drag, is not moved.
         r = new Rectangle(r);
         r.translate(-scrnPos.x, -scrnPos.y);
      }

      setWindowShapeReflected(r);

   }

   private void setWindowShapeReflected(Shape s) {
      if (!JAVA_6U10) {
         return;
      }

      // On Windows the always-on-top state is toggled before every reshape.
      if (IS_WIN) {
         // refresh the always-on-top state on Windows
         setAlwaysOnTop(false);
         setAlwaysOnTop(true);
      }

      try {
         // Must use reflection here to avoid import reference
         Class awtUtilities = Class.forName("com.sun.awt.AWTUtilities");
         Method method = awtUtilities.getMethod("setWindowShape", new Class[] { Window.class, Shape.class });
         method.invoke(null, new Object[] { this, s });

      } catch (Throwable t) {
         boolean unsupportedOp = false;
         // The cause chain is walked because reflective calls wrap the underlying exception in
         // InvocationTargetException.
         for (Throwable t2 = t; t2 != null; t2 = t2.getCause()) {
            if (t2 instanceof UnsupportedOperationException) {
               unsupportedOp = true;
               break;
            }

         }

         // Failures are never thrown from here. Only Leopard's known unsupported operation is left
         // unlogged.
         if (MAC_LEOPARD && unsupportedOp) {
            // don't pollute the log with exceptions if known but unsupported.
            return;
         }

         LogSupport.message(this, "setWindowShapeReflected", Debug.getStackTrace(t));
      }

   }

   /**
    * Tests for a band about 4 pixels wide straddling each edge. Example: aperture
    * (100,100,200,200) with lineWidth 3 gives a border at x 97..100 and 299..302. The outer bounds
    * are clipped to the display first, like the window shape.
    */
   private boolean isOnBorder(Point pt) {
      Rectangle r = new Rectangle(mainPane.getAperture());
      int lineW = mainPane.getLineWidth();

      // on screen location
      r.x -= lineW;
      r.y -= lineW;
      r.width += (lineW * 2);
      r.height += (lineW * 2);

      // constrain to display as is the shape of the window
      r = r.intersection(display);

      if (!r.contains(pt)) { // not within exterior bounds
         return false;
      }

      // on screen location
      r.x += (lineW + 1);
      r.y += (lineW + 1);
      r.width -= ((lineW * 2) + 2);
      r.height -= ((lineW * 2) + 2);

      // pt not on outside boundary if pt -> inside region
      if (r.contains(pt)) {
         return false;
      }

      return true;

   }

   private void recomputeHandles() {
      for (ResizeHandle handle : resizeHandles) {
         handle.recompute();
      }

   }

   private void setHandleRolloverCursor(Point pt) {
      Rectangle aoi = mainPane.getAperture();
      Cursor cursor = null;

      if (!isOnBorder(pt)) { // not on the border
         cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
         mainPane.setCursor(cursor);
         return;
      }

      // if on the border, set the appropriate (resize) cursor:
      for (ResizeHandle handle : resizeHandles) {
         if (handle.isTrigger(pt)) {
            cursor = handle.getCursor();
            break;
         }
      }

      if (cursor == null) {
         // on the border but not on handle so set hand cursor:
         cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
      }

      mainPane.setCursor(cursor);

   }

   /**
    * Set the opaqueness of an AbstractButton and it's selection icon if necessary
    *
    * @param btn the AbstractButton button
    * @param isOpaque true iff btn should be opaque
    */
   private void setButtonState(AbstractButton btn, boolean isOpaque) {
      // Return early when nothing changed, so mouse motion does not trigger repaints.
      if (btn.isOpaque() == isOpaque) {
         return;
      }

      btn.setOpaque(isOpaque);
      btn.setBorderPainted(isOpaque);
      btn.setContentAreaFilled(isOpaque);

      float alpha = 1.0f;

      // Icon alpha changes only with window translucency and no X11 issue. Otherwise icons keep
      // DEFAULT_BUTTON_ALPHA.
      if (hasWindowTranslucency && !X11_ALPHA_ISSUE) {
         alpha = isOpaque ? ACTIVE_BUTTON_ALPHA : INACTIVE_BUTTON_ALPHA;
         setIconAlpha(btn.getIcon(), alpha);
         setIconAlpha(btn.getSelectedIcon(), alpha);
      }

      btn.repaint();

   }

   private void setIconAlpha(Icon icon, float alpha) {
      if (icon instanceof AlphaIcon) {
         AlphaIcon alphaIcon = (AlphaIcon) icon;
         alphaIcon.setAlpha(alpha);
      }

   }

   private int getLuminance(Color c) {
      int r = c.getRed();
      int g = c.getGreen();
      int b = c.getBlue();

      // The weighted sum is rounded by adding 0.5. Example: pure red 255 gives 76.5 + 0.5 = 77.
      int lum = (int) ((0.30 * r) + (0.59 * g) + (0.11 * b) + 0.5);
      return lum;
   }

   /**
    * Controls opacity of the buttons based on mouse location.
    */
   class ButtonVisibilityListener extends MouseAdapter implements MouseMotionListener {

      @Override
      public void mousePressed(MouseEvent ev) {
         updateOpacity(ev);
      }

      @Override
      public void mouseReleased(MouseEvent ev) {
         updateOpacity(ev);
      }

      @Override
      public void mouseEntered(MouseEvent ev) {
         updateOpacity(ev);
      }

      @Override
      public void mouseExited(MouseEvent ev) {
         updateOpacity(ev);
      }

      @Override
      public void mouseMoved(MouseEvent ev) {
         updateOpacity(ev);
      }

      @Override
      public void mouseDragged(MouseEvent ev) {
         updateOpacity(ev);
      }

      private void updateOpacity(MouseEvent ev) {
         Point pt = new Point(ev.getPoint());
         SwingUtilities.convertPointToScreen(pt, ev.getComponent());
         // The opaque area is in screen coordinates, so the event point is converted before the
         // test.
         boolean isOpaque = mainPane.getOpaqueArea().contains(pt);

         setButtonState(stopBtn, isOpaque);
         setButtonState(pauseBtn, isOpaque);
         setButtonState(snapBtn, isOpaque);

         float childAlpha = 1.0f;

         if (!X11_ALPHA_ISSUE && hasWindowTranslucency) {
            childAlpha = isOpaque ? ACTIVE_BACKGROUND_ALPHA : INACTIVE_BACKGROUND_ALPHA;
         }

         // Repaint only when the background alpha actually changes.
         if (mainPane.getChildBackgroundAlpha() != childAlpha) {
            mainPane.setChildBackgroundAlpha(childAlpha);
            mainPane.repaint();
         }

      }

   }

   private class MouseHandler extends MouseAdapter implements MouseMotionListener {

      /** fields for managing a drag in progress. */
      private ResizeHandle dragHandle = null;
      private Point dragStartLoc = null;
      private Point dragBase = null;
      private boolean dragging = false;
      private boolean resizing = false;

      private Runnable repainter = new DragRepainter();
      private LightweightTimer animator = new LightweightTimer(LightweightTimer.CONTEXT_SWING, repainter);

      private class DragRepainter implements Runnable {

         @Override
         public void run() {
            repaintDrag();

            if (!dragging) {
               clearDrag();
            }

         }
      }

      @Override
      public void mousePressed(MouseEvent ev) {
         Rectangle aoi = mainPane.getAperture();

         Point pt = new Point(ev.getPoint());
         SwingUtilities.convertPointToScreen(pt, ev.getComponent());
         Cursor cursor = null;

         // Handles are tested before the border, so a press on a handle resizes even where it lies
         // outside the border band. The first matching handle in list order wins when handles
         // overlap.
         for (ResizeHandle handle : resizeHandles) {
            if (handle.isTrigger(pt)) {
               startDrag(handle, pt, aoi);
               cursor = handle.getCursor();
               break;
            }
         }

         // A press on the border that hits no handle moves the region without resizing it.
         if (!dragging && isOnBorder(pt)) {
            startDrag(null, pt, aoi);
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
         }

         if (dragging) {
            mainPane.setCursor(cursor);
            // Widen the window shape to the whole display while dragging, because the outline may
            // be painted anywhere on it.
            setWindowShape(display);

            // With the Vista workaround the window is normally opaque white. It must be made
            // non-opaque while the full-display shape is in effect, and mouseReleased makes it
            // opaque again.
            if (WIN_TRANS_BUG) {
               setWindowOpaque(false);
            }

         }

         ApertureFrame.this.repaint();
      }

      @Override
      public void mouseReleased(MouseEvent ev) {
         // Capture the outline before clearDrag sets it to null.
         Rectangle neoRegion = dragOutline;
         Point pt = new Point(ev.getPoint());
         SwingUtilities.convertPointToScreen(pt, ev.getComponent());
         setHandleRolloverCursor(pt);

         if (WIN_TRANS_BUG) {
            setWindowOpaque(true);
         }

         // Restore the window shape to the ring, handles and buttons. During the drag it was
         // widened to the whole display so the outline could be seen anywhere.
         setWindowShape(mainPane.getOpaqueArea());
         repaint();
         clearDrag();

         if (neoRegion == null) {
            return;
         }

         // on screen coordinates restricted to visible screen
         neoRegion = neoRegion.intersection(display);

         // Regions 21 pixels or smaller after clipping are discarded. paintComponent uses the same
         // limit, so an outline too small to draw is never applied.
         if (neoRegion.width <= 21) {
            return;
         }

         if (neoRegion.height <= 21) {
            return;
         }

         // The host is told only when the region actually changed.
         if (!mainPane.getAperture().equals(neoRegion)) {
            // on screen coordinates restricted to visible screen
            host.changeRegion(neoRegion);
         }

      }

      @Override
      public void mouseMoved(MouseEvent ev) {
         Point pt = new Point(ev.getPoint());
         SwingUtilities.convertPointToScreen(pt, ev.getComponent());
         setHandleRolloverCursor(pt);
      }

      @Override
      public void mouseDragged(MouseEvent ev) {
         repaintDrag();
         if (!dragging) {
            return;
         }

         Point pt = new Point(ev.getPoint());
         SwingUtilities.convertPointToScreen(pt, ev.getComponent());
         updateDrag(pt);
         repaintDrag();

      }

      private void startDrag(ResizeHandle handle, Point startLoc, Rectangle r) {
         dragging = true;
         resizing = (handle != null);
         dragHandle = handle;
         dragStartLoc = new Point(startLoc);
         dragBase = r.getLocation();
         dragOutline = new Rectangle(r);

         if (handle != null) {
            handle.updateDragRegion(startLoc);
         }

         dragStartTime = System.currentTimeMillis();
         // Repaint every 40 ms while dragging so the dash phase animates. DragRepainter clears the
         // drag once dragging has stopped.
         animator.scheduleEvery(40L);
      }

      private void updateDrag(Point pt) {
         // Repaint before and after the change so that both the old and the new outline areas are
         // invalidated.
         repaintDrag();
         if (dragHandle != null) {
            dragHandle.updateDragRegion(pt);
         } else {
            // Move
            int dx = pt.x - dragStartLoc.x;
            int dy = pt.y - dragStartLoc.y;
            int x0 = dragBase.x + dx;
            int y0 = dragBase.y + dy;
            // Keep the moved outline inside the display. Example: a display 0..1920 wide and an
            // outline 400 wide allow x from 0 to 1520. Because max is applied last, an outline
            // wider than the display is pinned to display.x.
            x0 = Math.max(display.x, Math.min(display.x + display.width - dragOutline.width, x0));
            y0 = Math.max(display.y, Math.min(display.y + display.height - dragOutline.height, y0));
            dragOutline.x = x0;
            dragOutline.y = y0;
         }
         repaintDrag();
      }

      private void clearDrag() {
         animator.cancel();
         dragging = false;
         resizing = false;
         dragHandle = null;
         dragStartLoc = null;
         dragOutline = null;
         dragBase = null;
         dragStartTime = 0L;
      }

      /**
       * Repaints the area required to update the dragged outline.
       */
      private void repaintDrag() {
         if (dragOutline == null) {
            ApertureFrame.this.repaint();
         } else {
            // The repaint area extends past the outline by the larger of handle and line width
            // plus BORDER_WIDTH on each side. Example: lineWidth 3 gives 7 + 3 = 10 pixels,
            // converted from screen to window coordinates.
            int w = Math.max(HANDLE_WIDTH, mainPane.getLineWidth());

            Point p = getLocation();
            ApertureFrame.this.repaint(dragOutline.x - p.x - w - BORDER_WIDTH,
                     dragOutline.y - p.y - w - BORDER_WIDTH, dragOutline.width + (2 * w) + (2 * BORDER_WIDTH),
                     dragOutline.height + (2 * w) + (2 * BORDER_WIDTH));
         }

      }

   }

   private class ResizeHandle {

      private final ResizeHandlePosition pos;
      private final Point location = new Point();
      private final Point centreLoc = new Point();
      private final Rectangle paintBounds = new Rectangle();

      /**
       * Create a drag handle for the provided position.
       */
      ResizeHandle(ResizeHandlePosition pos) {
         this.pos = pos;
         recompute();
      }

      /**
       * @see java.lang.Object#toString()
       */
      @Override
      public String toString() {
         StringBuilder buf = new StringBuilder();
         buf.append("ResizeHandle ");
         buf.append(pos);
         buf.append(" @ ");
         buf.append(getLocation());
         return buf.toString();
      }

      public boolean isTrigger(Point pt) {
         Rectangle b = getPaintBounds();

         if (b.contains(pt)) {
            return true;
         }

         return false;

      }

      public Point getLocation() {
         return location;
      }

      public Point getCentreLocation() {
         return centreLoc;
      }

      public Rectangle getPaintBounds() {
         return paintBounds;
      }

      void recompute() {
         location.setLocation(computeLocation(pos));
         centreLoc.setLocation(computeCentreLocation(pos));
         paintBounds.setBounds(computePaintBounds(centreLoc));
      }

      /**
       * Returns the location of the handle for the specified position.
       *
       * @param pos the handle position.
       * @return the location for the requested handle position.
       */
      private Point computeLocation(ResizeHandlePosition pos) {
         Point result = new Point();
         // Before the pane exists every handle computes to (0,0).
         Rectangle aoi = (mainPane == null) ? null : mainPane.getAperture();

         if (aoi != null) {
            switch (pos) {
               case TopLeft:
                  result.x = aoi.x;
                  result.y = aoi.y;
                  break;

               case Top:
                  result.x = aoi.x + (aoi.width / 2);
                  result.y = aoi.y;
                  break;

               case TopRight:
                  result.x = aoi.x + aoi.width;
                  result.y = aoi.y;
                  break;

               case Right:
                  result.x = aoi.x + aoi.width;
                  result.y = aoi.y + (aoi.height / 2);
                  break;

               case BottomRight:
                  result.x = aoi.x + aoi.width;
                  result.y = aoi.y + aoi.height;
                  break;

               case Bottom:
                  result.x = aoi.x + (aoi.width / 2);
                  result.y = aoi.y + aoi.height;
                  break;

               case BottomLeft:
                  result.x = aoi.x;
                  result.y = aoi.y + aoi.height;
                  break;

               case Left:
                  result.x = aoi.x;
                  result.y = aoi.y + (aoi.height / 2);
                  break;

               default:
                  throw new IllegalStateException("Invalid ResizeHandle position: " + pos);
            }

         }

         return result;

      }

      /**
       * Returns the location of the centre of the handle for the specified position. The centre location of a handle
       * changes depending on it's position along the outside perimeter of the hosts border relative to the screen in
       * order to allow the handle to appear to straddle the transparent outside edge such that it is contained within
       * the screen bounds.
       *
       * @param pos the handle position.
       * @return the centre location for the requested handle position.
       */
      private Point computeCentreLocation(ResizeHandlePosition pos) {
         Point loc = computeLocation(pos);
         // A width of 1 is used while the pane does not exist yet.
         int w = (mainPane == null) ? 1 : mainPane.getLineWidth();

         switch (pos) {
            case TopLeft:
               // The handle centre is nudged outward by half a line, but never closer than w/2 to
               // the display edge. Example: w=3 and aperture x=0 on a display at 0 give max(1, -1)
               // = 1.
               loc.x = Math.max(display.x + (w / 2), loc.x - (w / 2));
               loc.y = Math.max(display.y + (w / 2), loc.y - (w / 2));
               break;

            case Top:
               loc.y = Math.max(display.y + (w / 2), loc.y - (w / 2));
               break;

            case TopRight:
               // On the right and bottom sides the offset is (w+1)/2 + 1, so w=3 moves the centre
               // 3 pixels past the edge, capped at display right minus 1.
               loc.x = Math.min(display.x + display.width - (w / 2), loc.x + ((w + 1) / 2) + 1);
               loc.y = Math.max(display.y + (w / 2), loc.y - (w / 2));
               break;

            case Right:
               loc.x = Math.min(display.x + display.width - (w / 2), loc.x + ((w + 1) / 2) + 1);
               break;

            case BottomRight:
               loc.x = Math.min(display.x + display.width - (w / 2), loc.x + ((w + 1) / 2) + 1);
               loc.y = Math.min(display.y + display.height - (w / 2), loc.y + ((w + 1) / 2) + 1);
               break;

            case Bottom:
               loc.y = Math.min(display.y + display.height - (w / 2), loc.y + ((w + 1) / 2) + 1);
               break;

            case BottomLeft:
               loc.x = Math.max(display.x + (w / 2), loc.x - (w / 2));
               loc.y = Math.min(display.y + display.height - (w / 2), loc.y + ((w + 1) / 2) + 1);
               break;

            case Left:
               loc.x = Math.max(display.x + (w / 2), loc.x - (w / 2));
               break;

            default:
               throw new IllegalStateException("Invalid ResizeHandle position: " + pos);
         }

         return loc;

      }

      /**
       * Returns a Rectangle describing the maximum area covered by the handle at the specified location.
       *
       * @param loc the location for which to compute the bounding rectangle.
       * @return the bounding rectangle for a handle at the specified location.
      */
      private Rectangle computePaintBounds(Point loc) {
         // Example: HANDLE_WIDTH 7 gives dW 4, so a centre at x=100 covers pixels 96..102.
         int dW = (HANDLE_WIDTH + 1) / 2;

         return new Rectangle(loc.x - dW, loc.y - dW, HANDLE_WIDTH, HANDLE_WIDTH);
      }

      public Cursor getCursor() {
         switch (pos) {
            case TopLeft:
               return Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
            case Top:
               return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
            case TopRight:
               return Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
            case Right:
               return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
            case BottomRight:
               return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
            case Bottom:
               return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
            case BottomLeft:
               return Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
            case Left:
               return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
            default:
               throw new IllegalStateException("Invalid ResizeHandle position: " + pos);
         }

      }

      public ResizeHandlePosition getOppositePosition() {
         switch (pos) {
            case TopLeft:
               return ResizeHandlePosition.BottomRight;
            case Top:
               return ResizeHandlePosition.Bottom;
            case TopRight:
               return ResizeHandlePosition.BottomLeft;
            case Right:
               return ResizeHandlePosition.Left;
            case BottomRight:
               return ResizeHandlePosition.TopLeft;
            case Bottom:
               return ResizeHandlePosition.Top;
            case BottomLeft:
               return ResizeHandlePosition.TopRight;
            case Left:
               return ResizeHandlePosition.Right;
            default:
               throw new IllegalStateException("Invalid ResizeHandle position: " + pos);
         }

      }

      void updateDragRegion(Point pt) {
         switch (pos) {
            case TopLeft:
            case TopRight:
            case BottomRight:
            case BottomLeft:
               updateDragCorner(pt);
               break;

            case Top:
               dragOutline.height += dragOutline.y - pt.y;
               dragOutline.y = pt.y;
               break;

            case Right:
               // The width excludes the pixel under the pointer. Example: x=100 and pt.x=350 give
               // width 249.
               dragOutline.width = (pt.x - dragOutline.x) - 1;
               break;

            case Bottom:
               dragOutline.height = (pt.y - dragOutline.y) - 1;
               break;

            case Left:
               dragOutline.width += dragOutline.x - pt.x;
               dragOutline.x = pt.x;
               break;

            default:
               throw new IllegalStateException("Invalid ResizeHandle position: " + pos);
         }

      }

      /**
       * The anchor is the opposite handle of the current aperture, not of the outline. Dragging
       * past it flips the side. Example: anchor (300,200) and point (250,180) give x=250,
       * width=50, y=180, height=20.
       */
      private void updateDragCorner(Point pt) {
         // reference point on opposite corner for anchoring
         Point opposite = computeLocation(getOppositePosition());

         // update the offset from the fixed point
         int dx = pt.x - opposite.x;
         int dy = pt.y - opposite.y;

         if (dx < 0) {
            // dragging to the West (Left)
            dragOutline.x = pt.x;
            dragOutline.width = -dx;
         } else {
            // dragging to the East (Right)
            dragOutline.x = opposite.x;
            dragOutline.width = dx;
         }

         if (dy < 0) {
            // dragging to the North (Top)
            dragOutline.y = pt.y;
            dragOutline.height = -dy;
         } else {
            // dragging to the South (Bottom)
            dragOutline.y = opposite.y;
            dragOutline.height = dy;
         }

      }

   }

   /**
    * Full size component which positions children and paints everything of note except for the buttons.
    */
   class AperturePane extends JPanel {

      /** Region of shared screen area. */
      private final Rectangle sharedRegion = new Rectangle();

      private final Rectangle childBounds = new Rectangle();

      /** Width of the Aperture window line. */
      private int lineWidth = 1;

      private Area opaqueArea = null;

      private float childBackgroundAlpha = INACTIVE_BACKGROUND_ALPHA;

      private boolean showDragHandles = false;

      /**
       * Create an AperturePane
       */
      public AperturePane() {
         this(null);
      }

      /**
       * Create an AperturePane with a region.
       */
      public AperturePane(Rectangle aoi) {
         // No layout manager is used, because doLayout places the children itself.
         super(null);
         setDoubleBuffered(false);
         setOpaque(false);
         setAperture(aoi);
      }

      /**
       * Adjust if drag handles should be shown for resize by dragging.
       *
       * @param b <code>true</code> if drag handles should be shown.
       */
      void setShowDragHandles(boolean b) {
         if (showDragHandles != b) {
            showDragHandles = b;
            repaint();
         }

      }

      /**
       * Returns the width of the window line.
       *
       * @return the width of the window line.
       */
      public int getLineWidth() {
         return lineWidth;
      }

      /**
       * Sets the width of the window line.
       */
      public void setLineWidth(int w) {
         lineWidth = w;
         recomputeHandles();
         invalidate();
         repaint();
         SwingRunnerSupport.invokeLater(validator);
      }

      public float getChildBackgroundAlpha() {
         return childBackgroundAlpha;
      }

      /**
       * Set the alpha value to be used for children's painted background.
       *
       * @param alpha the alpha to set, in range from 0 (transparent) to 1.0 (opaque).
       */
      public void setChildBackgroundAlpha(float alpha) {
         // Both ends of the range, 0 and 1.0, are accepted.
         if (alpha < 0f || alpha > 1.0f) {
            throw new IllegalArgumentException("Invalid alpha: " + alpha);
         }

         childBackgroundAlpha = alpha;
         repaint();
      }

      /**
       * Get the bounding rectangle of the children.
       *
       * @return the bounding rectangle of the children.
       */
      public Rectangle getChildBounds() {
         // Returns a copy, so callers cannot change the stored bounds.
         return new Rectangle(childBounds);
      }

      /**
       * Get the opaque area of the pane.
       *
       * @return the opaque area of the pane.
       */
      public Area getOpaqueArea() {
         // The area is cached in screen coordinates. setAperture and doLayout reset it to null so
         // it is rebuilt on the next call.
         if (opaqueArea == null) {
            Area result = new Area();

            if (!sharedRegion.isEmpty()) {
               Rectangle r = new Rectangle(sharedRegion);
               r.x -= lineWidth;
               r.y -= lineWidth;
               // The outer rectangle reaches lineWidth past the left and top edges and lineWidth +
               // 1 past the right and bottom edges, so the ring also covers the pixel at x +
               // width. Example: x=100, width=200, lineWidth=3 gives outer x 97..303 and hole
               // 100..299. It is clipped to the display before the hole is cut.
               r.width += (2 * lineWidth) + 1;
               r.height += (2 * lineWidth) + 1;
               r = r.intersection(display);

               result.add(new Area(r));

               // The hole is derived from the clipped rectangle, so at a screen edge the ring
               // moves inside the region. Example: x=0 on a display starting at 0 gives outer x=0,
               // width=204 and hole x=3, width=197, so the border covers pixels 0..2 of the
               // region.
               r.x += lineWidth;
               r.y += lineWidth;
               // Clamp at zero so that a clipped ring narrower than two lines leaves no hole
               // instead of a negative-sized one.
               r.width = Math.max(0, r.width - (2 * lineWidth) - 1);
               r.height = Math.max(0, r.height - (2 * lineWidth) - 1);

               if (!r.isEmpty()) {
                  result.subtract(new Area(r));
               }

               if (showDragHandles) {
                  // Add drag handles:
                  for (ResizeHandle handle : resizeHandles) {
                     result.add(new Area(handle.getPaintBounds()));
                  }

               }

            }

            if (!childBounds.isEmpty()) {
               // include child components:
               result.add(new Area(childBounds));
            }

            opaqueArea = result;
         }

         return opaqueArea;

      }

      /**
       * Returns the region of shared screen area.
       *
       * @return the shared aperture region.
       */
      public Rectangle getAperture() {
         // Returns the internal rectangle, not a copy. Callers that adjust it copy it first, as
         // isOnBorder and startDrag do.
         return sharedRegion;
      }

      /**
       * Set the region of shared screen area.
       *
       * @param aoi the shared screen area to paint.
       */
      public void setAperture(Rectangle aoi) {
         // A null aperture clears the region to an empty rectangle at 0,0. An equal aperture
         // changes nothing.
         if (aoi != null && sharedRegion.equals(aoi)) {
            return;
         }

         if (aoi == null) {
            sharedRegion.setBounds(0, 0, 0, 0);
         } else {
            sharedRegion.setBounds(aoi);
         }

         opaqueArea = null;
         invalidate();
         recomputeHandles();
      }

      /**
       * Locates children and the Aperture window.
       *
       * @see java.awt.Container#doLayout
       */
      @Override
      public void doLayout() {
         opaqueArea = null;

         // Without children, childBounds becomes an empty rectangle at the region's origin and
         // adds nothing to the opaque area.
         if (getComponentCount() == 0) {
            // nothing to do: early out.
            childBounds.setBounds(sharedRegion.x, sharedRegion.y, 0, 0);

            if (AppShareDebug.AOI_DISPLAY.show()) {
               LogSupport.message(this, "doLayout", "No children: aperture=" + sharedRegion + " children=" + childBounds
                        + " display=" + display);
            }

            return;
         }

         Insets insets = getDisplayInsets();

         // clip available area by the display insets
         int layoutX = display.x + insets.left;
         int layoutY = display.y + insets.top;
         int layoutW = display.width - insets.left - insets.right;
         int layoutH = display.height - insets.top - insets.bottom;
         int pad = BORDER_WIDTH;

         // Total extent of the children laid out in a row or a column, and their largest size.
         int totalWidth = pad; // left edge pad
         int totalHeight = pad; // top edge pad
         int maxWidth = 0;
         int maxHeight = 0;
         Component[] cmp = getComponents();

         for (int ix = 0; ix < cmp.length; ix++) {
            Dimension size = cmp[ix].getPreferredSize();
            totalWidth += (size.width + pad);
            totalHeight += (size.height + pad);

            if (size.width > maxWidth) {
               maxWidth = size.width;
            }

            if (size.height > maxHeight) {
               maxHeight = size.height;
            }

         }

         // if these unreal values remain the buttons will be non-visible
         Point pos = new Point(32768, 32768);
         boolean vertical = false;
         boolean placed = false;

         // sharedRegion if relative to display, NOT the frame.
         if (!sharedRegion.isEmpty()) {
            // Placement is tried above, then below, then left, then right. A side is chosen only
            // if the space between the region's line and the inset edge of the display is larger
            // than the tallest or widest child.
            if (((sharedRegion.y - layoutY) - lineWidth) > maxHeight) {
               // Above
               placed = true;
               vertical = false;
               pos.x = Math.min(sharedRegion.x, layoutX + layoutW - totalWidth);
               pos.y = (sharedRegion.y - lineWidth) - maxHeight - 1;
               childBounds.setBounds(pos.x - lineWidth, pos.y - lineWidth, totalWidth + lineWidth + 1, maxHeight
                        + lineWidth + 1);
            } else if (((layoutH - (sharedRegion.y + sharedRegion.height - layoutY)) - lineWidth) > maxHeight) {
               // Below
               placed = true;
               vertical = false;
               pos.x = Math.min(sharedRegion.x, layoutX + layoutW - totalWidth);
               pos.y = (sharedRegion.y + sharedRegion.height) + lineWidth;
               childBounds.setBounds(pos.x - lineWidth, pos.y + 1, totalWidth + lineWidth + 1, maxHeight + lineWidth
                        - 1);
            } else if (((sharedRegion.x - layoutX) - lineWidth) > maxWidth) {
               // Left
               placed = true;
               vertical = true;
               pos.x = (sharedRegion.x - lineWidth) - maxWidth - 1;
               pos.y = Math.min(sharedRegion.y, layoutY + layoutH - totalHeight);
               childBounds.setBounds(pos.x - lineWidth, pos.y - lineWidth, maxWidth + lineWidth + 1, totalHeight
                        + lineWidth + 1);
            } else if (((layoutW - (sharedRegion.x + sharedRegion.width - layoutX)) - lineWidth) > maxWidth) {
               // Right
               placed = true;
               vertical = true;
               pos.x = (sharedRegion.x + sharedRegion.width) + lineWidth;
               pos.y = Math.min(sharedRegion.y, layoutY + layoutH - totalHeight);
               childBounds.setBounds(pos.x + 1, pos.y - lineWidth, maxWidth + lineWidth - 1, totalHeight + lineWidth
                        + 1);
            }

         }

         // If no side fits, the children go at the top of the usable area, aligned with the
         // region's right edge but never past the display's right inset.
         if (!placed) {
            // Default layout takes account of insets
            placed = true;
            vertical = false;

            if (sharedRegion.isEmpty()) {
               sharedRegion.setLocation(pos.x + totalWidth, childBounds.y);
               pos.x = layoutX + layoutW - totalWidth;
            } else {
               pos.x = Math.min((sharedRegion.x + sharedRegion.width) - totalWidth, layoutX + layoutW - totalWidth);
            }

            pos.y = layoutY + lineWidth + 1;
            childBounds.setBounds(pos.x - lineWidth, layoutY + lineWidth - 1, totalWidth + lineWidth, maxHeight
                     + lineWidth);
         }

         // convert to frame coords for child location starting with pad of 3 from bounds as correctly computed above:
         SwingUtilities.convertPointFromScreen(pos, this);

         if (vertical) {
            pos.y += pad;
         } else {
            pos.x += pad;
         }

         for (int ix = 0; ix < cmp.length; ix++) {
            Dimension size = cmp[ix].getPreferredSize();
            cmp[ix].setBounds(pos.x, pos.y, size.width, size.height);

            if (vertical) {
               pos.y += ((size.height) + pad);
            } else {
               pos.x += ((size.width) + pad);
            }

         }

         if (AppShareDebug.AOI_DISPLAY.show()) {
            LogSupport.message(this, "doLayout", "aperture=" + sharedRegion + " children=" + childBounds + " display="
                     + display + " insets=" + insets + " opaqueBounds=" + getOpaqueArea().getBounds());
         }

      }

      /**
       * Draw translucent overlay and if necessary apertureWindow.
       */
      @Override
      public void paintComponent(Graphics g) {
         Graphics2D g2 = (Graphics2D) g.create();

         try {
            // clear area and paint translucently
            Composite origComposite = g2.getComposite();
            try {
               // Src replaces pixels instead of blending, so filling with the transparent
               // background actually clears what was painted before.
               g2.setComposite(AlphaComposite.Src);
               g2.setColor(getBackground());
               g2.fillRect(0, 0, getWidth(), getHeight());
            } finally {
               g2.setComposite(origComposite);
            }

            Color col = getForeground();
            Point origin = getLocationOnScreen();
            // The region, the opaque area and the handles are all in screen coordinates, so
            // drawing is shifted by the pane's screen origin.
            g2.translate(-origin.x, -origin.y);

            int x = Math.max(display.x, sharedRegion.x - lineWidth + 1);
            int y = Math.max(display.y, sharedRegion.y - lineWidth + 1);
            int w = Math.min(display.width, sharedRegion.width + (lineWidth * 2) - 2);
            int h = Math.min(display.height, sharedRegion.height + (lineWidth * 2) - 2);

            g2.setColor(col);
            g2.fill(getOpaqueArea());

            // Handles are hidden while a drag outline is shown.
            if (showDragHandles && dragOutline == null) {
               // The handle fill contrasts with the outline colour: black over light colours,
               // white over dark ones.
               Color c2 = getLuminance(col) > 128 ? Color.BLACK : Color.WHITE;

               for (ResizeHandle handle : resizeHandles) {
                  Rectangle hb = handle.getPaintBounds();

                  g2.setColor(col);
                  // A one-pixel frame in the outline colour is drawn just outside the filled
                  // handle.
                  g2.drawRect(hb.x - 1, hb.y - 1, hb.width + 1, hb.height + 1);

                  g2.setColor(c2);
                  g2.fillRect(hb.x, hb.y, hb.width, hb.height);
               }

            }

            Rectangle r = dragOutline;

            if (r != null) {
               // on-screen coordinates restricted to visible screen
               r = display.intersection(r);

               if ((r.width > 21) && (r.height > 21)) {
                  Stroke origStroke = g2.getStroke();
                  // The dash pattern advances one full period every 350 ms. Example: 525 ms
                  // elapsed gives 1.5 cycles, and 0.5 * 18 gives phase 9.
                  long elapsed = System.currentTimeMillis() - dragStartTime;
                  double cycles = (double) elapsed / 350f;
                  float phase = (float) ((cycles - Math.floor(cycles)) * DASH_TOTAL);

                  Stroke stroke = new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f,
                           DASH_DATA, phase);

                  g2.setStroke(stroke);
                  g2.setColor(Color.gray);

                  g2.drawRect(r.x - lineWidth + 1, r.y - lineWidth + 1, r.width + (lineWidth * 2) - 2, r.height
                           + (lineWidth * 2) - 2);
                  g2.setStroke(origStroke);
               }

            }

         } finally {
            g2.dispose();
         }

      }

      /**
       * Get the insets on the given graphics configuration
       *
       * @return the insets.
       */
      private Insets getDisplayInsets() {
         // Without a graphics configuration, or if the insets lookup yields null, zero insets are
         // used.
         Insets result = null;
         GraphicsConfiguration gc = getGraphicsConfiguration();

         if (gc != null) {
            result = GuiUtils.getScreenInsets(gc);
         }

         if (result == null) {
            result = new Insets(0, 0, 0, 0);
         }

         return result;
      }
   }

}
