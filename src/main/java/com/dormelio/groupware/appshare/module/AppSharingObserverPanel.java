package com.dormelio.groupware.appshare.module;

import com.dormelio.compatibility.CMouseWheelEvent;
import com.dormelio.compatibility.CMouseWheelListener;
import com.dormelio.compatibility.CompatibleUIUtilities;
import com.dormelio.compatibility.Compatibility;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.AppShareTile;
import com.dormelio.groupware.appshare.AppShareTileDecoder;
import com.dormelio.groupware.appshare.AppShareTileDefn;
import com.dormelio.groupware.appshare.AppShareTileDesc;
import com.dormelio.gui.GUIDebug;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.I18n;
import com.dormelio.util.IntKeyedCollection;
import com.dormelio.util.LightweightTimer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventListener;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

//-----------------------------------------------------------------------------
/**
 * Presentation panel for the observer side of application sharing. Displays
 * decoded application tiles received from the host shared application.
 */
public final class AppSharingObserverPanel
   extends JPanel
   implements CanvasDefinitionListener, CursorChangeListener,
              CursorDefinitionListener, CursorMoveListener,
              TilesEncodingListener, KeyListener, MouseListener,
              MouseMotionListener, CMouseWheelListener, Scrollable, Runnable
{
   /*------------------------------------------------------------------------*\
   ||* MouseWheelListener reflection stuff                                   *||
   \*------------------------------------------------------------------------*/

   // Field:
   //    mouseWheelListenerClass
   //
   // Purpose:
   //    Reference to the MouseWheelListener interface, if it exists in the JVM
   //    used to launch us.
   //
   // Value Range:
   //    This field is initialized in the static code block for this class to a
   //    reference to the MouseWheelListener interface or null if it does not
   //    exist.

   private static Class mouseWheelListenerClass = null;


   // Field:
   //    addMouseWheelListenerMethod
   //
   // Purpose:
   //    Reference to the
   //    AppSharingObserverPanel.addMouseWheelListener method.
   //
   // Value Range:
   //    This field is initialized in the static code block for this class to a
   //    reference to the addMouseWheelListener method or null if it does not
   //    exist.

   private static Method addMouseWheelListenerMethod = null;


   // Field:
   //    removeMouseWheelListenerMethod
   //
   // Purpose:
   //    Reference to the
   //    AppSharingObserverPanel.removeMouseWheelListener method.
   //
   // Value Range:
   //    This field is initialized in the static code block for this class to a
   //    reference to the removeMouseWheelListener method or null if it does
   //    not exist.

   private static Method removeMouseWheelListenerMethod = null;


   /**
    * MouseWheelListener is looked up by name so this class also loads on JVMs without it.
    * getMethod finds the add and remove methods that this panel inherits.
    */
   static
   {
      try
      {
         mouseWheelListenerClass =
            Class.forName("java.awt.event.MouseWheelListener");

         Class[] args = new Class[] { mouseWheelListenerClass };

         addMouseWheelListenerMethod =
            AppSharingObserverPanel.class.
               getMethod("addMouseWheelListener", args);

         removeMouseWheelListenerMethod =
            AppSharingObserverPanel.class.
               getMethod("removeMouseWheelListener", args);
      }
      catch (Throwable ex)
      {
         // Any failure disables wheel support completely. The install and uninstall methods then
         // do nothing.
         mouseWheelListenerClass = null;
         addMouseWheelListenerMethod = null;
         removeMouseWheelListenerMethod = null;
      }
   }

   /*------------------------------------------------------------------------*\
   ||* Constants                                                             *||
   \*------------------------------------------------------------------------*/

   // Constant:
   //    UNDEFINED_CHAR
   //
   // Purpose:
   //    Value for KeyInputEvent indicating that the Unicode character for an
   //    event is undefined.

   public static final char UNDEFINED_CHAR = (char)0xFFFF;


   // Constant:
   //    MOUSE_INTERVAL
   //
   // Purpose:
   //    Minimum time interval in milliseconds between sending mouse move
   //    messages while the mouse is moving but no button is held down.

   public static final int MOUSE_INTERVAL = 50;


   // Constant:
   //    DRAG_MOUSE_INTERVAL
   //
   // Purpose:
   //    Minimum time in milliseconds between "mouse move" messages while the
   //    mouse is being dragged.

   private static final int DRAG_MOUSE_INTERVAL = 10;


   // Constant:
   //    BAD_MOUSE_BTNS
   //
   // Purpose:
   //    Flag indicating whether mouse buttons are messed up on this platform.

   private static final boolean BAD_MOUSE_BTNS =
      (Platform.getPlatform() == Platform.PLATFORM_MACINTOSH) &&
      !Platform.checkJavaVersion("1.4+");


   // Constant:
   //    DRAG_ALL_PTS
   //
   // Purpose:
   //    Debug flag that causes every point of a drag to be sent immediately.

   private static final DebugFlag DRAG_ALL_PTS =
      Debug.getDebugFlag("appShare.dragAllPoints");

   /*------------------------------------------------------------------------*\
   ||* Extended modifier and mouse button reflection stuff                   *||
   \*------------------------------------------------------------------------*/

   // Whether InputEvent.getModifiersEx() and the *_DOWN_MASK constants can be
   // used.  Cleared if they are missing or fail.
   private static boolean hasExtendedModifiers = true;

   // Values of the InputEvent *_DOWN_MASK constants, or 0 if not available.
   private static final int SHIFT_EXT_MASK;
   private static final int CTRL_EXT_MASK;
   private static final int META_EXT_MASK;
   private static final int ALT_EXT_MASK;

   // Values of the MouseEvent BUTTON1..BUTTON3 constants, or 0 if not
   // available.
   private static final int BTN_1_ID;
   private static final int BTN_2_ID;
   private static final int BTN_3_ID;

   // MouseEvent.getButton() and InputEvent.getModifiersEx(), or null if not
   // available.
   private static Method getButton = null;
   private static Method getModifiersEx = null;

   private static final Object[] EMPTY_ARG_LIST = new Object[0];


   static
   {
      try
      {
         Class[] noArgs = new Class[0];
         Class cls = Class.forName("java.awt.event.MouseEvent");
         getButton = cls.getMethod("getButton", noArgs);
         cls = Class.forName("java.awt.event.InputEvent");
         getModifiersEx = cls.getMethod("getModifiersEx", noArgs);
      }
      catch (Throwable t)
      {
         // Only getButton is reset here. getModifiersEx stays null unless its own lookup
         // succeeded, and isModifierKeyDown recovers from a null value through its catch.
         getButton = null;
      }

      int btn1 = 0;
      int btn2 = 0;
      int btn3 = 0;

      try
      {
         Class cls = Class.forName("java.awt.event.MouseEvent");
         Field fld = cls.getField("BUTTON1");
         btn1 = fld.getInt(null);
         fld = cls.getField("BUTTON2");
         btn2 = fld.getInt(null);
         fld = cls.getField("BUTTON3");
         btn3 = fld.getInt(null);
      }
      catch (Throwable t)
      {
         btn1 = btn2 = btn3 = 0;
      }

      BTN_1_ID = btn1;
      BTN_2_ID = btn2;
      BTN_3_ID = btn3;

      int shiftExtMask = 0;
      int ctrlExtMask = 0;
      int metaExtMask = 0;
      int altExtMask = 0;

      try
      {
         Class cls = Class.forName("java.awt.event.InputEvent");
         Field fld = cls.getField("SHIFT_DOWN_MASK");
         shiftExtMask = fld.getInt(null);
         fld = cls.getField("CTRL_DOWN_MASK");
         ctrlExtMask = fld.getInt(null);
         fld = cls.getField("META_DOWN_MASK");
         metaExtMask = fld.getInt(null);
         fld = cls.getField("ALT_DOWN_MASK");
         altExtMask = fld.getInt(null);
      }
      catch (Throwable t)
      {
         // Missing masks switch isModifierKeyDown to the old-style getModifiers() path.
         hasExtendedModifiers = false;
         shiftExtMask = ctrlExtMask = metaExtMask = altExtMask = 0;
      }

      SHIFT_EXT_MASK = shiftExtMask;
      CTRL_EXT_MASK = ctrlExtMask;
      META_EXT_MASK = metaExtMask;
      ALT_EXT_MASK = altExtMask;
   }

   /*------------------------------------------------------------------------*\
   ||* Private Data Members                                                  *||
   \*------------------------------------------------------------------------*/

   // Variable: i18n
   // Access:   private instance
   // Usage:
   //    Internationalization facilities for this class.

   private I18n i18n = I18n.create(this);


   // Variable: decoderTile
   // Access:   private instance
   // Usage:
   //    Tile instance reused for decoding.

   private AppShareTile decoderTile = null;


   // Variable: src
   // Access:   private instance
   // Usage:
   //    Image source that supports updating specific image tile by tile
   //    regions, i.e., individually replacing corresponding rectangular patches
   //    in the image when an image tile has been successfully decoded by the
   //    decoder.

   private TileImageSource src = null;


   // Variable: img
   // Access:   private instance
   // Usage:
   //    Current image for the panel made from the image tile source

   private Image img = null;


   // Variable: imgRect
   // Access:   private instance
   // Usage:
   //    Global coordinates of the current image.

   private Rectangle imgRect = null;


   // Variable: decoder
   // Access:   private instance
   // Usage:
   //    Decoder for the tiles of the application data stream.

   private AppShareTileDecoder decoder = null;


   // Variable: region
   // Access:   private instance
   // Usage:
   //    Global coordinate bounding rectangle for the playout region.

   private Rectangle region = null;

   // Variable: wheelListenerFactory
   // Access:   private instance
   // Usage:
   //    The proxy factory for creating an (optional)
   //    java.awt.event.MouseWheelListener proxy.

   private CMouseWheelEvent.ProxyFactory wheelListenerFactory =
      new CMouseWheelEvent.ProxyFactory();


   // Variable: buttonLst
   // Access:   private instance
   // Usage:
   //    Button input listener.

   private ButtonInputListener buttonLst = null;


   // Variable: keyLst
   // Access:   private instance
   // Usage:
   //    Keyboard input listener.

   private KeyInputListener keyLst = null;


   // Variable: mouseLst
   // Access:   private instance
   // Usage:
   //    Mouse motion listener.

   private MouseMoveListener mouseLst = null;


   // Variable: scrollLst
   // Access:   private instance
   // Usage:
   //    The listener to receive scroll wheel updates.  May be null.

   private ScrollWheelListener scrollLst = null;


   // Variable: inputEnabledLst
   // Access:   private instance
   // Usage:
   //    Listener for changes in the input-enabled state of this component.

   private InputEnabledListener inputEnabledLst = null;


   // Variable: inputEnabled
   // Access:   private instance
   // Usage:
   //    Flag indicating whether input is enabled or not.

   private boolean inputEnabled = false;


   // Variable: dftCursorImg
   // Access:   protected instance
   // Usage:
   //    Default cursor image for use when no cursor definition is provided.

   protected Image dftCursorImg =
      i18n.getIcon("AppSharingObserverPanel.defaultCursor").getImage();


   // Variable: cursorDefnVec
   // Access:   protected instance
   // Usage:
   //    Cursor definitions. There are 256 elements indexed by the cursor
   //    index supplied by the host.

   protected CursorDefn[] cursorDefnVec = new CursorDefn[256];


   // Variable: hostCursorImg
   // Access:   protected instance
   // Usage:
   //    Image of the current host cursor, or null if no cursor has been
   //    shown yet.

   protected Image hostCursorImg = null;


   // Variable: hostCursorPos
   // Access:   protected instance
   // Usage:
   //    Position of the host cursor hotspot relative to the playout region.
   //    Defined as 0,0 until the host has reported the first cursor position.

   protected Point hostCursorPos = new Point(0, 0);


   // Variable: hostCursorRect
   // Access:   protected instance
   // Usage:
   //    The rectangular extent of the host cursor relative to the playout
   //    region.

   protected Rectangle hostCursorRect = new Rectangle(0, 0, 0, 0);


   // Variable: controllerCursor
   // Access:   protected instance
   // Usage:
   //   The controller cursor to display when control is enabled.

   protected Cursor controllerCursor = null;


   // Variable: mouseTimer
   // Access:   private instance
   // Usage:
   //    Timer for throttling mouse motion reports when the mouse is moved.
   //    It is only scheduled when not already scheduled, so reports are not
   //    queued multiple times.

   private LightweightTimer mouseTimer = new LightweightTimer(this);


   // Variable: lastX
   // Access:   private instance
   // Usage:
   //    X location of the last mouse motion reported via mouseMoved.

   private int lastX = -1;


   // Variable: lastY
   // Access:   private instance
   // Usage:
   //    Y location of the last mouse motion reported via mouseMoved.

   private int lastY = -1;


   // Variable: mouseBtnMask
   // Access:   private instance
   // Usage:
   //    Mask indicating whether a mouse button has been pressed.

   private int mouseBtnMask = 0;


   // Variable: shift
   // Access:   private instance
   // Usage:
   //    Flag that indicates the state of the shift key modifier on the host.

   private boolean shift = false;


   // Variable: control
   // Access:   private instance
   // Usage:
   //    Flag that indicates the state of the control key modifier on the host.

   private boolean control = false;


   // Variable: alt
   // Access:   private instance
   // Usage:
   //   Flag that indicates the state of the alt key modifier on the host.

   private boolean alt = false;


   // Variable: meta
   // Access:   private instance
   // Usage:
   //    Flag that indicates the state of the meta key modifier on the host.

   private boolean meta = false;


   // Variable: button
   // Access:   private instance
   // Usage:
   //    Flag that indicates the state of the mouse buttons on the host.

   private boolean[] button = new boolean[] { false, false, false };


   // Variable: simulatingKey
   // Access:   private instance
   // Usage:
   //    Flag that is set while another key is being simulated.  This prevents
   //    the keys synthesized for the simulated event from being filtered by
   //    the filtering code.

   private boolean simulatingKey = false;


   // Variable: allowRepaints
   // Access:   private instance
   // Usage:
   //    Control flag indicating whether the playout panel is allowed to
   //    repaint itself.

   private boolean allowRepaints = true;


   // Variable: scaleToFit
   // Access:   private instance
   // Usage:
   //    Flag indicating whether to scale the playout when the scale size
   //    is smaller than the playout region.

   private volatile boolean scaleToFit = false;


   // Variable: scale
   // Access:   private instance
   // Usage:
   //    Scale factor to apply if scaleToFit is true. This is a floating-point
   //    value - see <CODE>getScalePercent()<CODE> for a percentage presentation
   //    value.

   private volatile double scale = 1.0;


   // Variable: scaleWidth
   // Access:   private instance
   // Usage:
   //    Width the playout is scaled to fit into.

   private int scaleWidth = -1;


   // Variable: scaleHeight
   // Access:   private instance
   // Usage:
   //   Height the playout is scaled to fit into.

   private int scaleHeight = -1;


   // Variable: totalTileBytes
   // Access:   private instance
   // Usage:
   //    Total number of tile bytes received

   private long totalTileBytes = 0;


   // Variable: numTileMsgs
   // Access:   private instance
   // Usage:
   //    Total number of tile messages

   private long numTileMsgs = 0;


   // Variable: triggerKeys
   // Access:   private instance
   // Usage:
   //    The collection of key trigger-modifier / key-code combinations that
   //    result in the simulation of a different key event.  Each element in
   //    the collection is a <CODE>TriggerKey</CODE> instance.

   private IntKeyedCollection triggerKeys = new IntKeyedCollection();

   /*------------------------------------------------------------------------*\
   ||* Static Inner Classes                                                  *||
   \*------------------------------------------------------------------------*/

   //--------------------------------------------------------------------------
   /**
    * Interface for classes wishing to receive input-enabled events.
    */
   public static interface InputEnabledListener
      extends EventListener
   {
      //-----------------------------------------------------------------------
      /**
       * Called when the input-enabled state of the observer panel has changed.
       *
       * @param   enabled        <CODE>true</CODE> if local input is now
       *                         enabled, <CODE>false</CODE> otherwise.
       */
      public void inputEnableChanged(boolean enabled);
   }

   //--------------------------------------------------------------------------
   /**
    * Cursor definition.
    */
   protected final class CursorDefn
   {
      public int height;
      public int hotspotX;
      public int hotspotY;
      public Image image;
      public int width;
   }

   //--------------------------------------------------------------------------
   /**
    * Stores information about keys that trigger the simulation of another key
    * event.
    */
   private static final class TriggerKey
      implements IntKeyedCollection.Element
   {
      /**
       * The key stroke to be sent if the trigger key stroke is detected.
       */
      SimulatedKeyStroke send;


      /**
       * Creates a new trigger key from the simulated key spec.
       *
       * @param  key             The simulated key that defines the trigger
       *                         key and the replacement key.
       */
      TriggerKey(SimulatedKeyStroke key)
      {
         send = key;
      }


      /**
       * Returns the lookup integer for this entry.  The lookup integer is the
       * trigger key modifier code in the upper 16 bits followed by the main
       * key code in the lowest 16 bits.
       *
       * @return The lookup integer.
       */
      public int getKey()
      {
         // Example: a CTRL_MASK (2) trigger on VK_F1 (0x70) gives 0x20070. keyPressed and
         // keyReleased build the same layout from e.getModifiers(), so trigger modifiers must use
         // the old-style masks to match.
         return
            send.getTriggerKeyModifiers() << 16 | send.getTriggerKeyCode();
      }
   }

   //--------------------------------------------------------------------------
   /**
    * Constructs an application-sharing observer panel.
    */
   public AppSharingObserverPanel()
   {
      super(null);

      //---                           * * *                              ---//

      int desiredCursorHeight = 5;
      int desiredCursorWidth = 5;
      Dimension cursorSize =
         Compatibility.getBestCursorSize(desiredCursorWidth, desiredCursorHeight);

      // A zero size means custom cursors are unavailable, so the crosshair is used.
      if((cursorSize.width > 0) && (cursorSize.height > 0))
      {
         // The 5x5 pattern is copied into the top-left of the best cursor size, and the remaining
         // pixels are transparent (0). Example: at 32x32, 1024 pixels are filled and 25 come from
         // the pattern. A best size under 5 truncates the pattern.
         final int B = 0xff000000;
         final int W = 0xffffffff;

         // The centre of the 5x5 pattern.
         Point desiredCursorHotspot = new Point(2, 2);

         int[] desiredCursorPix = {
            0, 0, B, 0, 0,
            0, B, W, B, 0,
            B, W, W, W, B,
            0, B, W, B, 0,
            0, 0, B, 0, 0};

         int[] cursorPix = new int[cursorSize.width * cursorSize.height];

         for(int row = 0; row < cursorSize.height; row++)
         {
            for(int col = 0; col < cursorSize.width; col++)
            {
               cursorPix[row * cursorSize.width + col] =
                  (col < desiredCursorWidth) &&
                     (row < desiredCursorHeight) ?
                  desiredCursorPix[row * desiredCursorWidth + col] : 0;
            }
         }

         MemoryImageSource memImgSrc =
            new MemoryImageSource(
               cursorSize.width, cursorSize.height, cursorPix, 0,
               cursorSize.width);

         Image cursorImg = createImage(memImgSrc);

         controllerCursor =
            Compatibility.createCustomCursor(
               cursorImg, desiredCursorHotspot, "ControllerCursor");
      }
      else
         controllerCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

      //---                           * * *                              ---//

      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
   }

   //--------------------------------------------------------------------------
   /**
    * Returns whether this panel is currently scaling its playout to fit the
    * panel size.
    *
    * @return  <CODE>true</CODE> if scaling to fit, <CODE>false</CODE>
    *          otherwise.
    */
   public boolean isScaling()
   {
      return scaleToFit;
   }


   //---------------------------------------------------------------------------
   /**
    * Returns the current scale in percent. If the panel is not scaling to fit,
    * the result will be 100%.
    * <P>
    * The value returned is rounded to the nearest integer value.
    *
    * @return  the current scale in percent
    */
   public int getScalePercent()
   {
      if(!scaleToFit)
         return 100;

      // Rounds to the nearest percent. For example, 0.333 gives 33.8, which truncates to 33.
      return (int)( scale * 100 + 0.5 );
   }


   //---------------------------------------------------------------------------
   /**
    * Returns the scaled bounds of this component. The <CODE>getSize()</CODE>
    * method (and subsequently <CODE>getWidth()</CODE> and
    * <CODE>getHeight()</CODE>) return the size of the component before
    * scaling. This method will return a <CODE>{@link Rectangle}</CODE> with the
    * bounds of the panel after scaling.
    * <P>
    * If the panel is not scaling, the result is identical to
    * <CODE>getBounds()</CODE>.
    *
    * @return  the new scaled bounds of the panel.
    */
   public Rectangle getScaledBounds()
   {
      Rectangle result = new Rectangle();
      double scale = 1.0;

      if( scaleToFit )
         scale = this.scale;

      // The position is rounded with rint (ties go to even), while the size adds 0.5 and
      // truncates.
      result.x = (int)Math.rint( getX() * scale );
      result.y = (int)Math.rint( getY() * scale );
      result.width = (int)( getWidth() * scale + 0.5 );
      result.height = (int)( getHeight() * scale + 0.5 );
      return result;
   }


   //---------------------------------------------------------------------------
   /**
    * Sets the size the playout is scaled to fit into when the component is in
    * scale-to-fit mode, and recomputes the scale factor.
    *
    * @param  w               The width to fit the playout into.
    * @param  h               The height to fit the playout into.
    */
   public void setScaleSize(int w, int h)
   {
      scaleWidth = w;
      scaleHeight = h;
      computeScaling();

      // With the debug flag set, a repaint from another thread is posted to the event dispatch
      // thread.
      if (Debug.getDebugFlag("vclass.repaintThread").show() &&
          !SwingUtilities.isEventDispatchThread())
      {
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               repaint();
            }
         });
      }
      else
         repaint();
   }

   //--------------------------------------------------------------------------
   /**
    * Establishes whether the panel is scaling its playout to fit the panel
    * size.
    *
    * @param   scalingValue
    *          <CODE>true</CODE> to scale the playout when the scale size is
    *          smaller than that of the playout, <CODE>false</CODE> to keep
    *          the playout size always the same.
    */
   public void setScaling( boolean scalingValue )
   {
      boolean wasScaling = scaleToFit;
      scaleToFit = scalingValue;
      computeScaling();

      if (Debug.getDebugFlag("vclass.repaintThread").show() &&
          !SwingUtilities.isEventDispatchThread())
      {
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               repaint();
            }
         });
      }
      else
         repaint();

      if ((!scaleToFit) && wasScaling && AppShareDebug.SCALE.show())
         Debug.message(this, "setScaling", "Scaling off");
   }

   //--------------------------------------------------------------------------
   /**
    * (Re)calculates the scale factor that must be applied to the playout
    * before repainting.
    */
   protected void computeScaling()
   {
      try
      {
         // The debug lock tracking is entered before the monitor and left in finally, so it stays
         // balanced if the computation throws.
         Debug.lockEnter(this, "computeScaling",
                         "AppShare display lock", this);

         synchronized(this)
         {
            computeScalingLocked();
         }
      }
      finally
      {
         Debug.lockLeave(this, "computeScaling",
                         "AppShare display lock", this);
      }
   }

   //--------------------------------------------------------------------------
   /**
    * Does the work of calculating the scale factor. The caller must hold the
    * display lock.
    */
   private void computeScalingLocked()
   {
      // The scale only ever shrinks the playout, never enlarges it. Example: region 1600x1200 in
      // 800x900 gives scaleX 0.5 and scaleY 0.75, so the scale is 0.5. Without a usable size or
      // region, the scale is 1.0.
      if (scaleToFit && (scaleWidth > 0)     && (scaleHeight > 0)  &&
          (region != null) && (!region.isEmpty()))
      {
         double scaleFactor = 1.0;
         double scaleX = scaleWidth / (double)region.width;
         double scaleY = scaleHeight / (double)region.height;

         if (scaleX < scaleFactor)
            scaleFactor = scaleX;

         if (scaleY < scaleFactor)
            scaleFactor = scaleY;

         if (scaleFactor != scale)
         {
            if (AppShareDebug.SCALE.show())
               Debug.message(this, "computeScaling",
                             "Scaling " + region.width + "x" + region.height +
                             " => " + scaleWidth + "x" + scaleHeight +
                             " @ " + ((int)(scaleFactor * 10000 + 0.5) / 100.0) + "%");
         }

         scale = scaleFactor;
      }
      else
         scale = 1.0;
   }

   //--------------------------------------------------------------------------
   /**
    * Configures whether this panel is allowed to repaint its playout.  When
    * repainting is re-enabled, the panel is repainted immediately.
    *
    * @param b                  <code>true</code> to allow repaints, or
    *                           <code>false</code> to prevent repaints.
    */
   public void setAllowRepaint(boolean b)
   {
      allowRepaints = b;

      if (b)
         repaint();
   }

   //--------------------------------------------------------------------------
   /**
    * Tells whether the playout is paused, that is not repainted as tiles
    * arrive (see {@link #setAllowRepaint}).
    *
    * @return <code>true</code> while repaints are not allowed
    */
   public boolean isPaused()
   {
      return !allowRepaints;
   }

   //--------------------------------------------------------------------------
   /**
    * Gets the panel's current playout image, which stands while the
    * playout is paused.
    *
    * @return the playout image, or <code>null</code> before a canvas is defined
    */
   public Image getSnapImage()
   {
      return img;
   }

   //---------------------------------------------------------------------------
   /**
    * Adds a listener for changes  to the input enabled state of this component.
    *
    * @param listener         The listener to receive input enables updates.
    */
   public void addInputEnabledListener(InputEnabledListener listener)
   {
      // Only one listener is allowed. A second add throws, and remove only clears the listener if
      // the same instance is passed.
      if(inputEnabledLst != null)
         throw new RuntimeException("Too many Input Enabled Listeners.");

      inputEnabledLst = listener;
   }
   //---------------------------------------------------------------------------
   /**
    * Removes a listener for changes to the input enabled state of this
    * component.
    *
    * @param listener         The listener to stop receiving input-enabled
    *                         updates.
    */
   public void removeInputEnabledListener(InputEnabledListener listener)
   {
      if(inputEnabledLst == listener)
         inputEnabledLst = null;
   }
   //---------------------------------------------------------------------------
   /**
    * Sends an inputEnableChanged() notification to the registered input
    * enabled listener.
    *
    * @param   inputEnabled
    *          <CODE>true</CODE> if this component is ready to receive and
    *          process keyboard and mouse input events, otherwise <CODE>
    *          false</CODE>.
    */
   protected void fireInputEnabled(boolean inputEnabled)
   {
      // Copied to a local, so a concurrent removal cannot clear it between the null check and the
      // call.
      InputEnabledListener lst = inputEnabledLst;
      if(lst == null)
         return;

      try
      {
         lst.inputEnableChanged(inputEnabled);
      }
      catch(Throwable t)
      {
         Debug.exception(this, "fireInputEnabled", t, true);
      }
   }
   //--------------------------------------------------------------------------
   /**
    * Adds a listener for button input events.
    *
    * @param listener Button listener.
    */
   public void addButtonInputListener(ButtonInputListener listener)
   {
      if(buttonLst != null)
         throw new RuntimeException("Too many Button Input Listeners.");

      buttonLst = listener;
   }
   //--------------------------------------------------------------------------
   /**
    * Removes a listener for button input events.
    *
    * @param listener Button listener.
    */
   public void removeButtonInputListener(ButtonInputListener listener)
   {
      if(buttonLst == listener)
         buttonLst = null;
   }
   //--------------------------------------------------------------------------
   /**
    * Sends a buttonInput() notification to the registered button listener (if
    * any).
    *
    * @param buttonDown True for "button down", false for "button up".
    * @param e          The mouse event that triggered this button event.
    */
   protected void fireButtonInput(boolean buttonDown, MouseEvent e)
   {
      if(buttonLst == null)
         return;

      // The panel takes focus on each button event, so key input follows the mouse.
      requestFocus();

      int btn = 0;
      // On platforms flagged by BAD_MOUSE_BTNS, every button is reported as BUTTON1.
      if(BAD_MOUSE_BTNS)
         btn = MouseEvent.BUTTON1;
      else
         btn = getWhichButton(e);

      // Maps BUTTON1..BUTTON3 to indexes 0..2 of button. Any other value leaves the array
      // untouched.
      if((btn >= MouseEvent.BUTTON1) && (btn <= MouseEvent.BUTTON3))
         button[btn - MouseEvent.BUTTON1] = buttonDown;

      // Sends a pending position first, so the host sees the pointer at the click location before
      // the button event.
      flushMouseMoved();

      try
      {
         buttonLst.buttonInput(new ButtonInputEvent(this, btn, buttonDown));
      }
      catch(Throwable ex)
      {
         Debug.exception(this, "fireButtonInput", ex, true);
      }
   }
   //--------------------------------------------------------------------------
   /**
    * Adds a listener for key input events.
    *
    * @param listener Key input listener.
    */
   public void addKeyInputListener(KeyInputListener listener)
   {
      if(keyLst != null)
         throw new RuntimeException("Too many Key Input Listeners.");

      keyLst = listener;
   }
   //--------------------------------------------------------------------------
   /**
    * Removes a listener for key input events.
    *
    * @param listener Key input listener.
    */
   public void removeKeyInputListener(KeyInputListener listener)
   {
      if(keyLst == listener)
         keyLst = null;
   }
   //--------------------------------------------------------------------------
   /**
    * Sends a keyInput() notification to the key input listener.  See
    * additional notes at {@link #fireKeyInput(boolean, int, char)}.
    *
    * @param   keyDown        True for "key down", false for "key up".
    * @param   e              The keyboard event that triggered this
    *                         notification.
    */
   protected void fireKeyInput(boolean keyDown, KeyEvent e)
   {
      if(keyLst == null)
         return;

      // Handle keys and characters that Java doesn't handle rationally.

      int javaKeyCode = e.getKeyCode();
      char unicode = e.getKeyChar();

      // Checked first, so an undefined character skips the control mapping below.
      if (unicode==KeyEvent.CHAR_UNDEFINED) unicode = UNDEFINED_CHAR;

      // With control held, map the ASCII control characters explicitly.
      else if(e.isControlDown())
      {
         if(unicode == '@')
         {
            // Ctrl+@ is the only way a NUL character is sent. Without control held, a NUL is
            // treated as undefined below.
            unicode = (char)0x00;
            javaKeyCode = KeyEvent.VK_UNDEFINED;
         }
         else if(unicode == '[')
         {
            unicode = (char)0x1B;
            javaKeyCode = KeyEvent.VK_OPEN_BRACKET;
         }
         else if(unicode == '\\')
         {
            unicode = (char)0x1C;
            javaKeyCode = KeyEvent.VK_BACK_SLASH;
         }
         else if(unicode == ']')
         {
            unicode = (char)0x1D;
            javaKeyCode = KeyEvent.VK_CLOSE_BRACKET;
         }
         else if(unicode == '^')
         {
            unicode = (char)0x1E;
            javaKeyCode = KeyEvent.VK_UNDEFINED;
         }
         else if(unicode == '_')
         {
            unicode = (char)0x1F;
            javaKeyCode = KeyEvent.VK_UNDEFINED;
         }
      }

      // A NUL character is treated as undefined.
      else if (unicode == 0) unicode = UNDEFINED_CHAR;

      // On this platform a print screen release is preceded by a press.
      if(Platform.getPlatform() == Platform.PLATFORM_WINDOWS && !keyDown &&
         javaKeyCode == KeyEvent.VK_PRINTSCREEN)
      {
         // Goes to the three-argument overload, so the key is not mapped again.
         fireKeyInput(true, javaKeyCode, unicode);
      }

      fireKeyInput(keyDown, javaKeyCode, unicode);
   }
   /**
    * Sends a keyInput() notification to the registered key listener (if any).
    * Nothing is sent if neither a key code nor a character is defined.  For
    * numeric keypad keys only the key code is sent.
    *
    * @param keyDown True for "key down", false for "key up".
    * @param javaKeyCode The Java key code of the key.
    * @param unicode The character associated with the key, or UNDEFINED_CHAR
    * (0xFFFF) if there is none.
    */
   protected void fireKeyInput(boolean keyDown, int javaKeyCode, char unicode)
   {
      if(keyLst == null)
         return;

      if(javaKeyCode == 0)
         javaKeyCode = KeyEvent.VK_UNDEFINED;

      // Neither a key code nor a character is defined, so there is nothing to send.
      if((javaKeyCode == KeyEvent.VK_UNDEFINED) &&
         (unicode == UNDEFINED_CHAR))
         return;

      // If the keycode is a numpad key, send the key code only.
      switch(javaKeyCode){
      case KeyEvent.VK_ADD:
      case KeyEvent.VK_DIVIDE:
      case KeyEvent.VK_SUBTRACT:
      case KeyEvent.VK_MULTIPLY:
      case KeyEvent.VK_DECIMAL:
      case KeyEvent.VK_NUMPAD0:
      case KeyEvent.VK_NUMPAD1:
      case KeyEvent.VK_NUMPAD2:
      case KeyEvent.VK_NUMPAD3:
      case KeyEvent.VK_NUMPAD4:
      case KeyEvent.VK_NUMPAD5:
      case KeyEvent.VK_NUMPAD6:
      case KeyEvent.VK_NUMPAD7:
      case KeyEvent.VK_NUMPAD8:
      case KeyEvent.VK_NUMPAD9:
         // The character is dropped, so the listener sees only the key code.
         unicode = UNDEFINED_CHAR;
         break;
      }

      try
      {
         keyLst.keyInput(new KeyInputEvent(this, unicode, javaKeyCode, keyDown));
      }
      catch(Throwable ex)
      {
         Debug.exception(this, "fireKeyInput", ex, true);
      }
   }

   //--------------------------------------------------------------------------
   /**
    * Adds a listener for mouse movement events.
    *
    * @param listener Mouse movement listener.
    */
   public void addMouseMoveListener(MouseMoveListener listener)
   {
      if(mouseLst != null)
         throw new RuntimeException("Too many Mouse Move Listeners.");

      mouseLst = listener;
   }
   //--------------------------------------------------------------------------
   /**
    * Removes a listener for mouse movement events.
    *
    * @param listener Mouse movement listener.
    */
   public void removeMouseMoveListener(MouseMoveListener listener)
   {
      if(mouseLst == listener)
         mouseLst = null;
   }
   //--------------------------------------------------------------------------
   /**
    * Sends a mouseMoved() notification to the registered mouse listener (if
    * any).
    *
    * @param   e
    *          The source of the mouse move event.
    */
   protected void fireMouseMoved(MouseEvent e)
   {
      if(mouseLst == null)
         return;

      // Converts panel coordinates to global coordinates and drops points outside the playout
      // region. A canvas must have been defined, because region is dereferenced.
      int x = e.getX() + region.x;
      int y = e.getY() + region.y;

      if(!region.contains(x, y))
         return;

      lastX = x;
      lastY = y;

      // Only the latest position is kept, and the timer sends it through run(). Continuous
      // movement produces at most one report per 50 ms, or one per 10 ms while a button is held.
      // With the debug flag set during a drag, every point is sent at once and any pending report
      // is dropped.
      if(DRAG_ALL_PTS.show() && mouseBtnMask != 0)
      {
         mouseTimer.cancel();
         run();
      }
      else if(!mouseTimer.isScheduled())
      {
         long dt = MOUSE_INTERVAL;
         if(mouseBtnMask != 0)  // process dragging events quicker.
            dt = DRAG_MOUSE_INTERVAL;
         mouseTimer.scheduleIn(dt);
      }
   }
   //--------------------------------------------------------------------------
   /**
    * Immediately flushes a pending mouse movement message when the button is
    * being pressed or released, so that the position update reaches the
    * listener before the button event.
    */
   protected void flushMouseMoved()
   {
      // Sends the pending report at once instead of waiting for the timer.
      if(mouseTimer.isScheduled())
      {
         mouseTimer.cancel();
         run();
      }
   }
   //--------------------------------------------------------------------------
   /**
    * Handles mouse wheel events, delivered through a
    * <CODE>MouseWheelListener</CODE> proxy where that interface is available.
    *
    * @param   ev             The mouse wheel event.
    */
   public void mouseWheelMoved(CMouseWheelEvent ev)
   {
      if(inputEnabled)
         fireScrollWheel(ev);
   }

   //--------------------------------------------------------------------------
   /**
    * Adds a listener for scroll wheel events.  Only one listener is allowed
    * at a time.
    *
    * @param listener         The listener to add.
    */
   public void addScrollWheelListener(ScrollWheelListener listener)
   {
      if(scrollLst != null)
         throw new RuntimeException("Too many Scroll Wheel Listeners.");

      scrollLst = listener;
   }
   //--------------------------------------------------------------------------
   /**
    * Removes a listener for scroll wheel events if it is the registered
    * listener.
    *
    * @param listener         The listener to remove.
    */
   public void removeScrollWheelListener(ScrollWheelListener listener)
   {
      if(scrollLst == listener)
         scrollLst = null;
   }
   //--------------------------------------------------------------------------
   /**
    * Sends the scroll wheel event to the registered scroll wheel listener (if any).
    *
    * @param   ev
    *          The source of the scroll event.
    */
   public void fireScrollWheel(CMouseWheelEvent ev)
   {
      if(scrollLst == null)
         return;

      int rot = ev.getWheelRotation();
      if(rot == 0)
         return;  // Ignore tracking with no wheel change.

      try
      {
         scrollLst.scrollWheelMoved(new ScrollWheelEvent(this, rot));
      }
      catch(Throwable ex)
      {
         Debug.exception(this, "fireScrollWheel", ex, true);
      }
   }
   //--------------------------------------------------------------------------
   /**
    * Purges this panel of applications sharing history.
    */
   public void purgeHistory()
   {
      Debug.lockEnter(this, "purgeHistory",
                      "AppShare display lock", this);

      try
      {
         synchronized(this)
         {
            if(decoder != null)
               decoder.purgeHistory();
            if(src != null)
               src.erase();
         }
      }
      finally
      {
         Debug.lockLeave(this, "purgeHistory",
                         "AppShare display lock", this);
      }

      if(!allowRepaints)
         return;

      if (Debug.getDebugFlag("vclass.repaintThread").show() &&
          !SwingUtilities.isEventDispatchThread())
      {
         // Invoke on the Swing event dispatch thread
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               repaint();
            }
         });
      }
      else
         repaint();
   }
   //--------------------------------------------------------------------------
   /**
    * Changes the number of elements in the tile decoding cache, if a decoder
    * exists.
    *
    * @param   sz             The new number of elements to store.
    */
   public void setCacheSize(int sz)
   {
      if(decoder != null)
         decoder.setCacheSize(sz);
   }
   //--------------------------------------------------------------------------
   /**
    * Retrieves the current size of the decoder cache.
    *
    * @return  The decoder cache size, or 0 if there is no decoder.
    */
   public int getCacheSize()
   {
      if(decoder != null)
         return decoder.getCacheSize();
      return(0);
   }
   //--------------------------------------------------------------------------
   /**
    * Sends the last recorded mouse position to the mouse move listener.
    */
   public void run()
   {
      try
      {
         // Reports the last point recorded by fireMouseMoved, in global coordinates.
         mouseLst.mouseMoved(new MouseMoveEvent(this, lastX, lastY));
      }
      catch(Exception ex)
      {
         Debug.exception(this, "sendMouseMotionInfo", ex, true);
      }
   }

   //--------------------------------------------------------------------------
   /**
    * Registers a dynamically created proxy to implement the
    * <CODE>MouseWheelListener</CODE> interface if that interface exists in the
    * JRE that was used to launch this application.
    *
    * @param   l
    *          The {@link CMouseWheelListener} implementation that will receive
    *          the mouse wheel listener reports.
    */
   private void installMouseWheelListener(CMouseWheelListener l)
   {
      if(addMouseWheelListenerMethod != null)
      {
         // Without a proxy there is nothing to register, and the wheel stays inactive.
         Object proxy = wheelListenerFactory.createListenerProxy(l);

         if(proxy == null)
            return;

         Object[] args = new Object[] { proxy };

         try
         {
            addMouseWheelListenerMethod.invoke(this, args);
         }
         catch(Throwable t)
         {
            Debug.message(this, "installMouseWheelListener",
                          Debug.getStackTrace(t));
         }
      }
   }

   //--------------------------------------------------------------------------
   /**
    * Removes a proxy that implements the <CODE>MouseWheelListener<CODE>
    * interface from the list of listeners for this instance.
    *
    * @param   l
    *          The {@link CMouseWheelListener} instance that was
    *          registered for listener reports with this instance.
    */
   private void uninstallMouseWheelListener(CMouseWheelListener l)
   {
      if(removeMouseWheelListenerMethod != null)
      {
         Object proxy = wheelListenerFactory.removeListenerProxy(l);

         if(proxy == null)
            return;

         Object[] args = new Object[] { proxy };

         try
         {
            removeMouseWheelListenerMethod.invoke(this, args);
         }
         catch(Throwable t)
         {
            Debug.message(this, "installMouseWheelListener",
                          Debug.getStackTrace(t));
         }
      }
   }

   //--------------------------------------------------------------------------
   /**
    * Allows or prevents all user input. When the state changes, the key,
    * mouse, mouse motion and mouse wheel listeners are attached or detached,
    * the cursor is updated, the modifier, button and trigger key state is
    * reset, and fireInputEnabled() is called.
    *
    * @param   enable
    *          <CODE>true</CODE> to enable local user input,
    *          <CODE>false</CODE> to disable local keyboard and mouse input
    *          handling.
    */
   public void enableInput(boolean enable)
   {
      // Acts only on a change, so the listeners are never added twice.
      if(inputEnabled != enable)
      {
         inputEnabled = enable;

         if (inputEnabled)
         {
            mouseBtnMask = 0;

            addKeyListener(this);
            addMouseListener(this);
            addMouseMotionListener(this);
            installMouseWheelListener(this);

            setCursor(controllerCursor);

            // Focus is needed for key events to arrive.
            requestFocus();
         }
         else
         {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

            removeKeyListener(this);
            removeMouseListener(this);
            removeMouseMotionListener(this);
            uninstallMouseWheelListener(this);

            mouseBtnMask = 0;
         }

         // Modifier and button state is reset without sending any release events.
         shift = false;
         control = false;
         alt = false;
         meta = false;
         button[0] = false;
         button[1] = false;
         button[2] = false;

         // Every change of input state clears the triggers. defineTriggerKeys must therefore be
         // called after enabling input.
         triggerKeys.clear();

         fireInputEnabled(enable);
      }
   }

   //--------------------------------------------------------------------------
   /**
    * Defines which incoming key strokes are replaced by a simulated key
    * stroke.
    *
    * @param  keys            The collection of simulated key strokes.  The
    *                         elements in the collection must be
    *                         {@link SimulatedKeyStroke} instances; only those
    *                         with a defined trigger key are used.
    */
   public void defineTriggerKeys(Collection keys)
   {
      triggerKeys.clear();

      for (Iterator it = keys.iterator(); it.hasNext(); )
      {
         // Every element must be a SimulatedKeyStroke, or a ClassCastException is thrown part way
         // through the loop. Strokes without a trigger key are skipped.
         SimulatedKeyStroke stroke = (SimulatedKeyStroke)it.next();

         if (stroke.isTriggerKeyDefined())
            triggerKeys.add(new TriggerKey(stroke));
      }
   }

   //--------------------------------------------------------------------------
   /**
    * Defines the playout area and necessary rendering resources.
    */
   public void canvasDefined(final CanvasDefinitionEvent e)
   {
      //---                      * * * * * * * * * * * *                   ---//

      try
      {
         // Runs on the event dispatch thread and blocks the caller until the canvas is set up.
         Debug.swingInvokeAndWait(new Runnable()
         {
            public void run()
            {
               try
               {
                  Debug.lockEnter(AppSharingObserverPanel.this, "canvasDefined",
                                  "AppShare display lock",
                                  AppSharingObserverPanel.this);

                  synchronized(AppSharingObserverPanel.this)
                  {
                     short rgb15 = e.getColor();

                     region = new Rectangle(e.getX(), e.getY(), e.getWidth(),
                                            e.getHeight());

                     // A new decoder for each canvas drops all earlier tile history.
                     decoder =
                        new AppShareTileDecoder(-1,
                                                e.getHistoryCount(),
                                                rgb15);

                     // 256 ints hold one 16x16 tile of pixels.
                     decoderTile = new AppShareTile(0, 0, new int[256]);
                     totalTileBytes = 0;
                     numTileMsgs = 0;

                     int argb = 0xFF000000;

                     for(int i = 0; i < 3; i++)
                     {
                        // Expands each 5-bit channel to 8 bits by repeating its top bits in the
                        // low bits, so 0 stays 0x00 and 0x1F becomes 0xFF. For example 0x10 gives
                        // 0x80 | 0x04 = 0x84. Channel i comes from bits 5*i..5*i+4 and goes to
                        // bits 8*i..8*i+7.
                        int chnl = (rgb15 >> (i * 5)) & 0x001F;
                        chnl = (chnl << 3) | (chnl >> 2);
                        argb |= chnl << (i * 8);
                     }

                     Color bg = new Color(argb);
                     setBackground(bg);

                     // An empty region has no image, so paintComponent only clears the panel.
                     if(region.isEmpty())
                     {
                        src = null;
                        img = null;
                        imgRect = null;
                     }
                     else
                     {
                        src = new TileImageSource(region, bg);
                        img = createImage(src);
                        imgRect = region;
                        // Completes the initial frame before any tile has been decoded into it.
                        src.frameComplete();
                     }

                     // Recomputed under the same lock, because the region has changed.
                     if(scaleToFit)
                        computeScalingLocked();
                  }
               }
               finally
               {
                  Debug.lockLeave(AppSharingObserverPanel.this, "canvasDefined",
                                  "AppShare display lock",
                                  AppSharingObserverPanel.this);
               }
            }
         });

      }
      catch(InterruptedException intx)
      {
         // Restores the interrupt flag so the caller can still see it.
         Thread.currentThread().interrupt();
      }
   }
   //--------------------------------------------------------------------------
   /**
    * Handles changes of the playout area. The new rectangle is defined,
    * the image source is replaced, the image is replaced, and the retained
    * pixel data is copied from the old image onto the new image source. If a
    * failure occurs handling the image change, this routine returns false.
    *
    * @param   area           The new area definition
    * @return  True if the image was handled successfully.
    */
   public boolean areaChanged(Rectangle area)
   {
      // Nothing to do if the area is unchanged.
      if(region.equals(area))
         return true;

      // get the current image and rectangle.
      boolean imageOK = true;
      Image oldImg = img;
      Rectangle oldRegion = region;
      // A copy, so later changes to the caller's rectangle do not move the playout region.
      region = new Rectangle(area);

      // An empty area has no image; its origin is reset to 0,0.
      if(area.isEmpty())
      {
         try
         {
            Debug.lockEnter(this, "areaChanged",
                            "AppShare display lock", this);

            synchronized(this)
            {
               // An empty area keeps no image. Its origin is reset, and the cursor is shifted by
               // the change of origin, as in the non-empty case.
               region.y = region.x = 0;
               src = null;
               img = null;
               imgRect = null;

               int deltaX = region.x - oldRegion.x;
               int deltaY = region.y - oldRegion.y;

               hostCursorPos.translate(deltaX, deltaY);
               hostCursorRect.translate(deltaX, deltaY);

               if(scaleToFit)
                  computeScalingLocked();
            }
         }
         finally
         {
            Debug.lockLeave(this, "areaChanged",
                            "AppShare display lock", this);
         }

         // Flushed outside the lock, after the image is no longer referenced.
         if(oldImg != null)
            oldImg.flush();
         return true;
      }

      // update notice
      if(AppShareDebug.AOI.show())
         Debug.message(this, "areaChanged", "New area = " + region);

      // Free memory before allocating the new image.
      System.gc();

      // Build the new image source and image locally so they can be
      // discarded if there is a problem.
      TileImageSource neoSrc =
         new TileImageSource(region, getBackground());
      Image neoImg = null;

      // Transform the image with some exception trapping for low resources.
      try
      {
         try
         {
            neoImg = createImage(neoSrc);
         }
         catch(Throwable t)
         {
            Debug.exception(this, "areaChanged", t, true,
                            "Creating new image from new TileImageSource");
            return false;
         }

         // Stop here if interrupted.
         if(Thread.interrupted())
            return true;

         // Fetch the pixels from the old image that remain inside the new
         // area.
         Rectangle retain = oldRegion.intersection(area);
         int[] pixels = null;

         if(!retain.isEmpty())
         {
            System.gc();

            String grabOp = "Initializing";
            Image tmpImg = null;

            try
            {
               // Draw the old image into a temporary image and grab the
               // pixels from it.
               grabOp = "tmpImage-create";
               // The temporary image has the old region's size. The old image is drawn at 0,0, so
               // its coordinates are old-region-relative.
               tmpImg = createImage(oldRegion.width, oldRegion.height);
               grabOp = "tmpImage-done";

               if(tmpImg == null)
               {
                  // No off-screen image could be created.
                  Debug.message(this, "areaChanged",
                                "No off-screen image for drawing: " +
                                   oldRegion.width + "x" + oldRegion.height +
                                   " from " + this);
               }
               else
               {
                  // Stays false until grabPixels reports success, so an exception at any step in
                  // between reports failure.
                  imageOK = false;
                  grabOp = "imgGC-getGraphics";
                  Graphics gc = tmpImg.getGraphics();
                  grabOp = "imgGC-drawing";
                  gc.drawImage(oldImg, 0, 0, null);
                  grabOp = "imgGC-disposing";
                  gc.dispose();
                  grabOp = "imgGC-done";

                  if(Thread.interrupted())
                     return true;

                  Rectangle grabArea;

                  grabOp = "grab-setup";
                  grabArea = new Rectangle(retain);
                  grabArea.translate(-oldRegion.x, -oldRegion.y);

                  grabOp = "grab-alloc";
                  pixels = new int[retain.width * retain.height];

                  grabOp = "grab-create";
                  PixelGrabber grab =
                     new PixelGrabber(tmpImg, grabArea.x, grabArea.y,
                                      grabArea.width, grabArea.height,
                                      pixels, 0, grabArea.width);

                  grabOp = "grab-grabbing";
                  imageOK = grab.grabPixels();
                  grabOp = "grab-done";
               }
            }
            catch(Throwable ex)
            {
               Debug.exception(this, "areaChanged", ex, true,
                               "Grab failed: " + retain + " from " + oldRegion
                               + " op=" + grabOp);
               imageOK = false;
            }
            finally
            {
               if(tmpImg != null)
                  tmpImg.flush();  // releases the memory immediately.
            }

            if(!imageOK)
            {
               Debug.message(this, "areaChanged",
                             "Grab failed: " +
                                retain + " from " + oldRegion);
            }

            System.gc();
         }

         // Stop here if interrupted.
         if(Thread.interrupted())
            return true;

         // Copy the retained pixels into the new image source.
         if((pixels != null) && imageOK)
            neoSrc.setPixels(retain, pixels);

         // Install the new image.  This needs to be in sync because these
         // fields are used on the paint thread.
         try
         {
            Debug.lockEnter(this, "areaChanged",
                            "AppShare display lock", this);

            synchronized(this)
            {
               hostCursorPos.translate(region.x - oldRegion.x,
                                       region.y - oldRegion.y);
               hostCursorRect.translate(region.x - oldRegion.x,
                                        region.y - oldRegion.y);

               // The new source, image and region are switched together under the lock, because
               // paintComponent reads them under the same lock.
               src = neoSrc;
               img = neoImg;
               imgRect = region;
               // Cleared once installed, so the finally block below flushes only an image that was
               // never installed.
               neoImg = null;

               if(scaleToFit)
                  computeScalingLocked();
            }
         }
         finally
         {
            Debug.lockLeave(this, "areaChanged",
                            "AppShare display lock", this);
         }
      }
      finally
      {
         // remove the old image.
         if(oldImg != null)
            oldImg.flush();
         // Only still set if the new image was not installed.
         if(neoImg != null)
            neoImg.flush();
      }

      // return our status
      return imageOK;
   }

   //--------------------------------------------------------------------------
   /**
    * Returns a copy of the current playout area (global coordinates).
    *
    * @return  The current playout area (global coordinates)
    */
   public Rectangle getArea()
   {
      return(new Rectangle(region));
   }
   //--------------------------------------------------------------------------
   /**
    * Clears the current playout context: releases the image, the host cursor
    * image and the decoder, and repaints the panel.
    */
   public void shutdown()
   {
      Image oldImg = null;
      Image oldCursorImg = null;
      AppShareTileDecoder oldDecoder = null;
      StringBuffer statusMsg = null;

      Debug.lockEnter(this, "shutdown", "AppShare display lock", this);

      try
      {
         synchronized(this)
         {
            if(AppShareDebug.STATS.show())
            {
               // Accumulate status in the lock but do not post it until the
               // lock has been released.

               statusMsg = new StringBuffer(512);

               if(decoder != null)
               {
                  decoder.showHistogramData();
                  statusMsg.append(decoder.getStats());
               }
               if(numTileMsgs > 0)
               {
                  if(statusMsg.length() > 0)
                     statusMsg.append("\n");
                  statusMsg.append("Avg tile bytes/msg: " +
                                   (((totalTileBytes * 10) +
                                     (numTileMsgs / 2)) / numTileMsgs) / 10.0);
               }
            }

            // References are kept so the image, cursor and decoder can be released after the lock
            // is left.
            oldImg = img;
            oldCursorImg = hostCursorImg;
            oldDecoder = decoder;

            // zap playout information.
            region = null;
            src = null;
            img = null;
            imgRect = null;
            hostCursorImg = null;

            decoder = null;
            totalTileBytes = 0;
            numTileMsgs = 0;
            decoderTile = null;
         }
      }
      finally
      {
         Debug.lockLeave(this, "shutdown", "AppShare display lock", this);
      }

      // Release the old resources after the lock has been released.
      if(oldImg != null)
         oldImg.flush();
      if(oldCursorImg != null)
         oldCursorImg.flush();
      if(oldDecoder != null)
         oldDecoder.purgeHistory();
      if((statusMsg != null) && (statusMsg.length() > 0))
         Debug.message(this, "shutdown", statusMsg.toString());

      // redraw
      if(Debug.getDebugFlag("vclass.repaintThread").show() &&
         !SwingUtilities.isEventDispatchThread())
      {
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               repaint();
            }
         });
      }
      else
         repaint();
   }
   //--------------------------------------------------------------------------
   /**
    * Switches the host cursor image to the cursor defined for the index, or
    * to the default cursor if no cursor definition is available at that
    * index, and aligns it with the current cursor position.
    *
    * @param   e              The cursor change event.
    */
   public void cursorChanged(CursorChangeEvent e)
   {
      int cursorDefnIdx = e.getIndex();

      if((cursorDefnIdx >= 0) && (cursorDefnIdx < cursorDefnVec.length) &&
         (cursorDefnVec[cursorDefnIdx] != null))
      {
         Rectangle prevCursorRect;

         Debug.lockEnter(this, "cursorChanged", "AppShare display lock", this);

         synchronized(this)
         {
            // The old area is captured before the change, so both the old and the new cursor areas
            // are repainted.
            prevCursorRect = scaledCursorRect(hostCursorRect, hostCursorPos);

            CursorDefn cursorDefn = cursorDefnVec[cursorDefnIdx];

            hostCursorRect.setBounds(hostCursorPos.x - cursorDefn.hotspotX,
                                     hostCursorPos.y - cursorDefn.hotspotY,
                                     cursorDefn.width, cursorDefn.height);

            hostCursorImg = cursorDefn.image;

            repaintArea(prevCursorRect);
            repaintArea(scaledCursorRect(hostCursorRect, hostCursorPos));
         }

         Debug.lockLeave(this, "cursorChanged", "AppShare display lock", this);
      }
      else
      {
         Rectangle prevCursorRect;

         Debug.lockEnter(this, "cursorChanged", "AppShare display lock", this);

         synchronized(this)
         {
            prevCursorRect = scaledCursorRect(hostCursorRect, hostCursorPos);

            // The default cursor has no hotspot offset, so its top-left corner sits on the cursor
            // position.
            hostCursorRect.setBounds(hostCursorPos.x, hostCursorPos.y,
                                     dftCursorImg.getWidth(null),
                                     dftCursorImg.getHeight(null));

            hostCursorImg = dftCursorImg;

            repaintArea(prevCursorRect);
            repaintArea(scaledCursorRect(hostCursorRect, hostCursorPos));
         }

         Debug.lockLeave(this, "cursorChanged", "AppShare display lock", this);
      }
   }
   //--------------------------------------------------------------------------
   /**
    * Defines a cursor image at the given index and makes it the current host
    * cursor, aligned with the current cursor position.
    *
    * @param   e              The cursor definition event.
    */
   public void cursorDefined(CursorDefinitionEvent e)
   {
      int cursorDefnIdx = e.getIndex();
      int cursorWidth = e.getWidth();
      int cursorHeight = e.getHeight();
      int hotspotX = e.getHotspotX();
      int hotspotY = e.getHotspotY();
      short[] pixels = e.getPixels16();

      // The product is computed in long so sizes such as 65536 x 65536, which overflow int to 0,
      // are rejected. Invalid indexes, negative sizes and short pixel arrays are ignored without
      // changing anything.
      if((cursorDefnIdx < 0) || (cursorDefnIdx >= cursorDefnVec.length) ||
         (cursorWidth < 0) || (cursorHeight < 0) || (pixels == null) ||
         ((long)cursorWidth * cursorHeight > pixels.length))
         return;

      int pixelCnt = cursorWidth * cursorHeight;
      int[] cursorPix = new int[cursorWidth * cursorHeight];

      for(int pixelIdx = 0, cursorPixIdx = 0; pixelIdx < pixelCnt; pixelIdx++)
      {
         short pixel15 = pixels[pixelIdx];
         // A negative value, with the top bit set, becomes a fully transparent pixel. Other values
         // are converted by AppShareTileDecoder.expandColor.
         cursorPix[cursorPixIdx++] =
            pixel15 < 0 ? 0x00000000 : AppShareTileDecoder.expandColor(pixel15);
      }

      if(Thread.interrupted())
         return;
      MemoryImageSource memImgSrc =
         new MemoryImageSource(cursorWidth, cursorHeight, cursorPix, 0,
                               cursorWidth);

      Image cursorImg = createImage(memImgSrc);

      Debug.lockEnter(this, "cursorDefined", "AppShare display lock", this);

      synchronized(this)
      {
         CursorDefn cursorDefn = cursorDefnVec[cursorDefnIdx];

         if(cursorDefn == null)
         {
            cursorDefn = new CursorDefn();
            cursorDefnVec[cursorDefnIdx] = cursorDefn;
         }
         else
            cursorDefn.image.flush();

         cursorDefn.height = cursorHeight;
         cursorDefn.image = cursorImg;
         cursorDefn.hotspotX = hotspotX;
         cursorDefn.hotspotY = hotspotY;
         cursorDefn.width = cursorWidth;

         Rectangle prevCursorRect =
            scaledCursorRect(hostCursorRect, hostCursorPos);

         // Places the image so its hotspot lies on the cursor position. Example: position 50,40
         // with hotspot 3,2 puts the image at 47,38.
         hostCursorRect.setBounds(hostCursorPos.x - hotspotX,
                                  hostCursorPos.y - hotspotY,
                                  cursorWidth, cursorHeight);

         hostCursorImg = cursorImg;

         repaintArea(prevCursorRect);
         repaintArea(scaledCursorRect(hostCursorRect, hostCursorPos));
      }

      Debug.lockLeave(this, "cursorDefined", "AppShare display lock", this);
   }
   //--------------------------------------------------------------------------
   /**
    * Updates the playout cursor position. This moves the current cursor image
    * to the reported location and repaints only the old and new cursor
    * areas. Positions outside the playout region are ignored.
    *
    * @param   e              The cursor move event.
    */
   public void cursorMoved(CursorMoveEvent e)
   {
      int x = e.getX();
      int y = e.getY();

      if(AppShareDebug.CURSOR.show())
      {
         Debug.message(this, "cursorMoved", " => " + x + "," + y + " " + region);
      }

      // test this first.
      if(!region.contains(x, y))
         return;

      // Make the position relative to the playout region.
      x -= region.x;
      y -= region.y;

      Rectangle prevCursorRect = null;
      Rectangle newCursorRect = null;

      try
      {
         Debug.lockEnter(this, "cursorMoved", "AppShare display lock", this);

         synchronized(this)
         {
            prevCursorRect = scaledCursorRect(hostCursorRect, hostCursorPos);

            // A move that arrives before any cursor definition shows the default cursor.
            if(hostCursorImg == null)
            {
               hostCursorRect.setBounds(hostCursorPos.x, hostCursorPos.y,
                                        dftCursorImg.getWidth(null),
                                        dftCursorImg.getHeight(null));
               hostCursorImg = dftCursorImg;
            }

            // The position and the rectangle are moved by the same delta, which keeps the hotspot
            // offset of the current image.
            int deltaX = x - hostCursorPos.x;
            int deltaY = y - hostCursorPos.y;
            hostCursorPos.translate(deltaX, deltaY);
            hostCursorRect.translate(deltaX, deltaY);

            newCursorRect = scaledCursorRect(hostCursorRect, hostCursorPos);

            repaintArea(prevCursorRect);
            repaintArea(newCursorRect);
         }
      }
      finally
      {
         Debug.lockLeave(this, "cursorMoved", "AppShare display lock", this);
      }
   }
   //---------------------------------------------------------------------------
   /**
    * Repaints an area of the panel.
    * @param area    area to repaint
    */
   private void repaintArea(Rectangle area)
   {
      final int x = area.x;
      final int y = area.y;
      final int w = area.width;
      final int h = area.height;

      repaintArea(x, y, w, h);
   }
   //---------------------------------------------------------------------------
   /**
    * Repaints an area of the panel, if repaints are allowed.
    * @param x       left x location
    * @param y       top y location
    * @param w       width of the area to repaint
    * @param h       height of the area to repaint
    */
   private void repaintArea(final int x, final int y, final int w, final int h)
   {
      // Does nothing while repaints are off. setAllowRepaint(true) repaints the whole panel
      // instead.
      if(!allowRepaints)
         return;
      // Invoke on the Swing event dispatch thread
      if(GUIDebug.REPAINT_THREAD.show() &&
         !SwingUtilities.isEventDispatchThread())
      {
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               repaint(x, y, w, h);
            }
         });
      }
      else
         repaint(x, y, w, h);
   }
   //--------------------------------------------------------------------------
   /**
    * Decodes the tiles in the encoding into the current image source and
    * repaints the area they cover.
    *
    * @param   e              The tiles encoding event.
    * @throws  RuntimeException
    *          If encoding data is left over after decoding stops.
    */
   public void tilesEncoded(TilesEncodingEvent e)
   {
      byte[] buffer = e.getEncoding();
      int bufLen = buffer.length;
      int start = 0;
      int nBytes = 0;
      // The bounds start inverted, with min at the region's right and bottom edge and max just
      // before its left and top edge, so the first tile sets them. With no tiles, maxX stays below
      // minX and the repaint has a negative width.
      int minX = (region == null) ? 65535 : (region.x + region.width);
      int minY = (region == null) ? 65535 : (region.y + region.height);
      int maxX = (region == null ? -1 : region.x) - 1;
      int maxY = (region == null ? -1 : region.y) - 1;
      getBackground().getRGB();
      AppShareTile tile = decoderTile;

      if(tile == null)
         tile = new AppShareTile(0, 0, new int[256]);

      AppShareTileDesc desc = null;

      if(AppShareDebug.TILE_INFO.show())
         desc = new AppShareTileDesc();

      if(AppShareDebug.STATS.show())
      {
         // Counted only while the statistics flag is on.
         totalTileBytes += bufLen;
         numTileMsgs++;
      }

      // for all of the tiles in the tile set.
      for(start = 0; true;)
      {
         int orig = -999999;
         int tileOff = start;
         AppShareTileDecoder localDecoder = null;
         TileImageSource localSrc = null;

         // allow tile loop interruption.
         if(Thread.interrupted())
            return;

         // Fetch the decoder and image source in one lock; stop if the
         // decoder has been released by shutdown().
         Debug.lockEnter(this, "tilesEncoded",
                         "AppShare display lock", this);

         try
         {
            // The decoder and image source are read together under the lock for each tile, while
            // decoding runs outside the lock so painting is not blocked. A shutdown during a long
            // buffer stops the loop at the next tile.
            synchronized(this)
            {
               if(decoder == null)
               {
                  if(AppShareDebug.TILE_INFO.show())
                  {
                     Debug.message(this, "tilesEncoded",
                                   "Asynchronous termination: discarding " +
                                   (buffer.length - start) + "/" +
                                   buffer.length + " bytes");
                  }
                  return;
               }
               localDecoder = decoder;
               localSrc = src;
            }
         }
         finally
         {
            Debug.lockLeave(this, "tilesEncoded",
                            "AppShare display lock", this);
         }

         // Returns the number of bytes consumed by one tile definition. A value of zero or less
         // ends the buffer.
         nBytes = localDecoder.decodeTileDefn(buffer, start, bufLen, desc, tile);

         if(nBytes <= 0)
         {
            // At the end, so complete the frame buffer
            Debug.lockEnter(this, "tilesEncoded",
                            "AppShare display lock", this);

            try
            {
               synchronized(this)
               {
                  if(src != null)
                     src.frameComplete();
               }
            }
            finally
            {
               Debug.lockLeave(this, "tilesEncoded",
                               "AppShare display lock", this);
            }

            // Trigger repainting the big area.
            minX -= region.x;
            minY -= region.y;
            maxX -= region.x;
            maxY -= region.y;

            if(maxX >= region.width)
               maxX = region.width - 1;
            if(maxY >= region.height)
               maxY = region.height - 1;
            if(minX < 0)
               minX = 0;
            if(minY < 0)
               minY = 0;

            if(scaleToFit)
            {
               int x1 = minX;
               int y1 = minY;
               int x2 = maxX;
               int y2 = maxY;

               // Floor for the lower edges and ceiling for the upper edges, so partially covered
               // pixels are still repainted. Example: at scale 0.5, minX 17 becomes 8 and maxX 49
               // becomes 25.
               minX = (int)(Math.floor(minX * scale));
               minY = (int)(Math.floor(minY * scale));
               maxX = (int)(Math.ceil(maxX * scale));
               maxY = (int)(Math.ceil(maxY * scale));

               if(AppShareDebug.SCALE.show())
               {
                  Debug.message("Scaled repaint bounds: " +
                                "[" + x1 + "," + y1 + "] .. " +
                                "[" + x2 + "," + y2 + "] by " + scale +
                                " => [" + minX + "," + minY + "] .. " +
                                "[" + maxX + "," + maxY + "]");
               }
            }

            repaintArea(minX, minY, maxX - minX, maxY - minY);

            // Decoding stopped before the end of the buffer. The repaint above has already been
            // issued when this is thrown.
            if(start < bufLen)
               throw new RuntimeException("Unprocessed tile encoding data left over: " +
                                          (bufLen - start) + " bytes");
            return;
         }

         start += nBytes;

         // Tiles are 16x16 pixels.
         int x = tile.col * 16;
         int y = tile.row * 16;
         int w = 16;
         int h = 16;

         if(AppShareDebug.TILE_INFO.show())
         {
            orig = localDecoder.getHistory().lookupDuplicate(desc.defn);

            Debug.message("Decoded @ " + tileOff + " " + nBytes +
                          " byte type " + AppShareTileDefn.typeName(desc.defn.type) +
                          " tile at " + tile.row + "," + tile.col +
                          " global=[" + x + "," + y + "]" +
                          " window=[" + (x - region.x) + "," + (y - region.y) + "]" +
                          " cache=" + orig);
         }

         // Store the tile and extend the area to repaint.
         if(localSrc != null)
            localSrc.setTile(tile, false);

         if(y < minY)
            minY = y;
         if(x < minX)
            minX = x;
         // The max values are exclusive ends, one past the tile's last pixel.
         if((y + h) > maxY)
            maxY = y + h;
         if((x + w) > maxX)
            maxX = x + w;
      }
   }
   //--------------------------------------------------------------------------
   /**
    * Does nothing for this panel.
    *
    * @param   e              The tiles encoding event.
    */
   public void flushBufferedTiles(TilesEncodingEvent e)
   {
   }
   //---------------------------------------------------------------------------
   /**
    * Paints the playout window with a solid color.  Used to overwrite all of
    * the pixels using a single pass.
    *
    * @param colour             The color to use to overwrite the pixels.
    */
   void paintOver(int colour)
   {
      Rectangle r = null;

      Debug.lockEnter(this, "paintOver",
                      "AppShare display lock", this);

      try
      {
         synchronized(this)
         {
            if((src != null) && (region != null) && !region.isEmpty())
            {
               // One int per region pixel. Example: 800x600 needs 480000 ints.
               int[] data = new int[region.width * region.height];
               r = region;
               Arrays.fill(data, colour);
               src.setPixels(region, data);
            }
         }
      }
      finally
      {
         Debug.lockLeave(this, "paintOver",
                         "AppShare display lock", this);
      }

      if(r != null)
         repaintArea(r);
   }
   //---------------------------------------------------------------------------
   /**
    * Returns whether or not this component is managing focus.
    *
    * @return  The <CODE>true</CODE> value.
    */
   public boolean isManagingFocus()
   {
      return(true);
   }
   //--------------------------------------------------------------------------
   /**
    * Key typed events are ignored.
    */
   public void keyTyped(KeyEvent e)
   {
   }
   //--------------------------------------------------------------------------
   /**
    * Handles a key press: either simulates the key stroke bound to a trigger
    * key or forwards the key to the key input listener.
    */
   public void keyPressed(KeyEvent e)
   {
      if(AppShareDebug.KEYS.show())
      {
         Debug.message(this, "keyPressed",
                       "code=" + e.getKeyCode() +
                       " " + KeyEvent.getKeyText(e.getKeyCode()) +
                       " glyph=0x" +
                       Integer.toHexString(e.getKeyChar() & 0xFFFF) +
                       (Character.isISOControl(e.getKeyChar()) ? " " :
                        (" '" + e.getKeyChar() + "'")) +
                       " modifiers=" +
                       KeyEvent.getKeyModifiersText(e.getModifiers()));
      }

      e.consume();

      if(inputEnabled)
      {
         TriggerKey trigger;

         // Must match the layout of TriggerKey.getKey(), with the modifiers in the upper 16 bits
         // and the key code in the lower 16 bits.
         int key = (e.getModifiers() << 16) | e.getKeyCode();

         // simulateKey calls back into keyPressed. The simulatingKey test stops a simulated stroke
         // that is itself a trigger from being simulated again, which would recurse without end.
         // The simulated stroke then goes through updateModifiers like a real key.
         if ((trigger = (TriggerKey)triggerKeys.get(key)) != null &&
             !simulatingKey)
         {
            simulateKey(this, trigger.send.getKeyCode(),
                        trigger.send.getKeyModifiers());
         }
         else if (updateModifiers(true, e))
            fireKeyInput(true, e);
      }
   }
   //--------------------------------------------------------------------------
   /**
    * Handles a key release and forwards it to the key input listener unless
    * it is a trigger key.
    */
   public void keyReleased(KeyEvent e)
   {
      if(AppShareDebug.KEYS.show())
      {
         Debug.message(this, "keyReleased",
                       "code=" + e.getKeyCode() +
                       " " + KeyEvent.getKeyText(e.getKeyCode()) +
                       " glyph=0x" +
                       Integer.toHexString(e.getKeyChar() & 0xFFFF) +
                       (Character.isISOControl(e.getKeyChar()) ? " " :
                        (" '" + e.getKeyChar() + "'")) +
                       " modifiers=" +
                       KeyEvent.getKeyModifiersText(e.getModifiers()));
      }

      e.consume();
      if(inputEnabled)
      {
         // trigger keys don't like to be released.
         int key = (e.getModifiers() << 16) | e.getKeyCode();
         // The press of a trigger key was replaced by a full simulated press and release, so its
         // release is swallowed here. Forwarding it would send the host a release with no matching
         // press.
         TriggerKey trigger = (TriggerKey)triggerKeys.get(key);

         if (trigger == null)
         {
            if (updateModifiers(false, e))
               fireKeyInput(false, e);

            // No modifiers are held, so release any still recorded.
            if ((e.getModifiers() == 0) && (getModState() != 0) &&
                !simulatingKey)
            {
               setModState(0);
            }
         }
      }
   }

   //---------------------------------------------------------------------------
   /**
    * Simulates a key being pressed and released.  This method can be used to
    * generate the key event for a key other than the key that was really
    * pressed on the keyboard.
    *
    * @param src                The source object for the events.  If
    *                           <code>null</code> the source will be set to
    *                           this object.
    * @param code               The simulated key to be pressed and released,
    *                           using the same value as
    *                           <code>KeyEvent.getKeyCode()</code> would
    *                           return.
    * @param mods               The simulated modifiers for the press and
    *                           release.
    */
   public void simulateKey(Component src, int code, int mods)
   {
      if (!inputEnabled)
         return;

      try
      {
         simulatingKey = true;

         if (src == null)
            src = this;

         long t0 = System.currentTimeMillis();

         //---                  * * * * * * * * * * * *                   ---//

         // Release the currently held modifiers that are not part of mods
         // before synthesizing the input.
         int oldMods = getModState();
         // Example: held SHIFT|CTRL (1|2 = 3) with mods = CTRL (2) gives toRelease = 1, so only
         // shift is released. oldMods & ~toRelease equals oldMods & mods, so this step only
         // releases modifiers. Those in mods are pressed by updateModifiers during the synthetic
         // keyPressed.
         int toRelease = oldMods & (~mods);

         if (toRelease != 0)
            setModState(oldMods & (~toRelease));

         //---                  * * * * * * * * * * * *                   ---//
         keyPressed(
            new KeyEvent(src, KeyEvent.KEY_PRESSED, t0, mods, code,
                         KeyEvent.CHAR_UNDEFINED));

         keyReleased(
            new KeyEvent(src, KeyEvent.KEY_RELEASED, t0, mods, code,
                         KeyEvent.CHAR_UNDEFINED));
      }
      finally
      {
         simulatingKey = false;
      }
   }

   //--------------------------------------------------------------------------
   /**
    * Updates the modifier key state variables, firing events as needed.
    *
    * @param press <code>true</code> for a key press, <code>false</code> for a
    *        release.
    * @param e This is the KeyEvent to process.
    * @return <code>true</code> if the caller should forward the key, and
    *         <code>false</code> if it is a lock key or a modifier key whose
    *         state did not change.
    */
   private boolean updateModifiers(boolean press, KeyEvent e)
   {
      int code = e.getKeyCode();
      char ch = e.getKeyChar();

      // Lock keys are not forwarded.
      if(((code == KeyEvent.VK_CAPS_LOCK) ||
          (code == KeyEvent.VK_NUM_LOCK)))
         return false;

      // Real modifiers have to be compared.
      if(code == KeyEvent.VK_SHIFT)
      {
         // An event for a modifier key is forwarded only when its state changes. Auto-repeat of a
         // held shift therefore sends a single press.
         if(press != shift)
         {
            shift = press;
            return true;
         }
         return false;
      }
      else if(code == KeyEvent.VK_CONTROL)
      {
         if(press != control)
         {
            control = press;
            return true;
         }
         return false;
      }
      else if(code == KeyEvent.VK_ALT)
      {
         if(press != alt)
         {
            alt = press;
            return true;
         }
         return false;
      }
      else if(code == KeyEvent.VK_META)
      {
         if(press != meta)
         {
            meta = press;
            return true;
         }
         return false;
      }

      // The shift state follows the case of the character when it has one.
      if(Character.isUpperCase(ch))
      {
         if(!shift)
         {
            fireKeyInput(true, KeyEvent.VK_SHIFT, UNDEFINED_CHAR);
            shift = true;
         }
         control = checkMod(e.isControlDown(), control, KeyEvent.VK_CONTROL);
         alt = checkMod(e.isAltDown(), alt, KeyEvent.VK_ALT);
         meta = checkMod(e.isMetaDown(), meta, KeyEvent.VK_META);
      }
      else if(Character.isLowerCase(ch))
      {
         if(shift)
         {
            fireKeyInput(false, KeyEvent.VK_SHIFT, UNDEFINED_CHAR);
            shift = false;
         }
         control = checkMod(e.isControlDown(), control, KeyEvent.VK_CONTROL);
         alt = checkMod(e.isAltDown(), alt, KeyEvent.VK_ALT);
         meta = checkMod(e.isMetaDown(), meta, KeyEvent.VK_META);
      }
      else
      {
         shift = checkMod(e.isShiftDown(), shift, KeyEvent.VK_SHIFT);
         control = checkMod(e.isControlDown(), control, KeyEvent.VK_CONTROL);
         alt = checkMod(e.isAltDown(), alt, KeyEvent.VK_ALT);
         meta = checkMod(e.isMetaDown(), meta, KeyEvent.VK_META);
      }

      return true;
   }

   //--------------------------------------------------------------------------
   /**
    * Sets all of the modifier flags from the given modifier mask, firing
    * events for the modifiers that change.
    *
    * @param mods The modifier mask (as by KeyEvent.getModifiers()).
    */
   private void setModState(int mods)
   {
      shift = checkMod(checkMask(mods, KeyEvent.SHIFT_MASK), shift, KeyEvent.VK_SHIFT);
      control = checkMod(checkMask(mods, KeyEvent.CTRL_MASK), control, KeyEvent.VK_CONTROL);
      alt = checkMod(checkMask(mods, KeyEvent.ALT_MASK), alt, KeyEvent.VK_ALT);
      meta = checkMod(checkMask(mods, KeyEvent.META_MASK), meta, KeyEvent.VK_META);
   }

   //--------------------------------------------------------------------------
   /**
    * 'Reconstructs' the bitmask for modifier keys from the current state.
    *
    * @return Returns the modifier mask bits (as by KeyEvent.getModifiers())
    */
   private int getModState()
   {
      int mask = getMaskForFlag(control, KeyEvent.CTRL_MASK) |
         getMaskForFlag(shift, KeyEvent.SHIFT_MASK) |
         getMaskForFlag(meta, KeyEvent.META_MASK) |
         getMaskForFlag(alt, KeyEvent.ALT_MASK);

      return mask;
   }

   //--------------------------------------------------------------------------
   /**
    * If flag is true, return mask, else return 0. 
    *
    * @param flag The flag to test.
    * @param mask The mask to return if the flag is set.
    * @return The mask or 0.
    */
   private int getMaskForFlag(boolean flag, int mask)
   {
      return(flag ? mask : 0);
   }

   //--------------------------------------------------------------------------
   /** 
    * Returns whether any bit of the mask is set in the flags. 
    *
    * @param flags The flags to test.
    * @param mask The mask bits to look for.
    * @return <code>true</code> if any mask bit is set.
    */
   private boolean checkMask(int flags, int mask)
   {
      return((flags & mask) != 0);
   }

   //--------------------------------------------------------------------------
   /**
    * Fires a key event for a modifier key if its state has changed.
    *
    * @param mod The new state of the modifier.
    * @param state The currently recorded state of the modifier.
    * @param code The key code of the modifier key.
    * @return The new state of the modifier.
    */
   private boolean checkMod(boolean mod, boolean state, int code)
   {
      if(mod == state)
         return state;

      fireKeyInput(mod, code, UNDEFINED_CHAR);

      if(AppShareDebug.KEYS.show())
      {
         Debug.message(this, "checkMod",
                       "Synthesizing modifier key event for " + code + " " +
                       KeyEvent.getKeyText(code) + ": " +
                       (mod ? "pressed" : "released"));
      }

      return mod;
   }

   //--------------------------------------------------------------------------
   /**
    * Scales the mouse event coordinates to match the current scaling factor.
    *
    * @param   e              Mouse event to scale appropriately.
    */
   private void scaleMouseEvent(MouseEvent e)
   {
      int x = (int)(e.getX() / scale + 0.5);
      int y = (int)(e.getY() / scale + 0.5);

      // Mutates the event in place, so it must run at most once per event. Example: scale 0.5 and
      // a panel x of 150 give a playout x of 300.
      e.translatePoint(x - e.getX(), y - e.getY());
   }

   //--------------------------------------------------------------------------
   /**
    * Mouse clicks are ignored.
    */
   public void mouseClicked(MouseEvent e)
   {
   }
   //--------------------------------------------------------------------------
   /**
    * Forwards mouse drags as mouse moves.
    */
   public void mouseDragged(MouseEvent e)
   {
      if(inputEnabled)
      {
         if(scaleToFit)
            scaleMouseEvent(e);

         fireMouseMoved(e);
      }
   }
   //--------------------------------------------------------------------------
   /**
    * Mouse enter events are ignored.
    */
   public void mouseEntered(MouseEvent e)
   {
   }
   //--------------------------------------------------------------------------
   /**
    * Mouse exit events are ignored.
    */
   public void mouseExited(MouseEvent e)
   {
   }
   //--------------------------------------------------------------------------
   /**
    * Forwards mouse moves.
    */
   public void mouseMoved(MouseEvent e)
   {
      if(inputEnabled)
      {
         if(scaleToFit)
            scaleMouseEvent(e);

         fireMouseMoved(e);
      }
   }

   //--------------------------------------------------------------------------
   /**
    * Retrieve the button from the mouse event.  MouseEvent.getButton() is
    * used if available, otherwise the SwingUtilities button tests.
    *
    * @param e                  The mouse event to be checked.
    */
   private static int getWhichButton(MouseEvent e)
   {
      if(getButton != null)
      {
         try
         {
            int which = ((Integer)getButton.invoke(e, EMPTY_ARG_LIST)).intValue();

            if(which == BTN_1_ID)
               return MouseEvent.BUTTON1;
            else if(which == BTN_2_ID)
               return MouseEvent.BUTTON2;
            else if(which == BTN_3_ID)
               return MouseEvent.BUTTON3;
         }
         catch(Throwable t)
         {
            // Fall back to the SwingUtilities tests.
         }
      }

      if(SwingUtilities.isLeftMouseButton(e))
         return MouseEvent.BUTTON1;
      else if(SwingUtilities.isMiddleMouseButton(e))
         return MouseEvent.BUTTON2;
      else if(SwingUtilities.isRightMouseButton(e))
         return MouseEvent.BUTTON3;

      // No test identified the button, so BUTTON1 is assumed.
      return MouseEvent.BUTTON1;  // we're messed up so just guess.
   }

   //--------------------------------------------------------------------------
   /**
    * Return the state of the shift key for a mouse event. 
    *
    * @param ev The mouse event.
    * @return <code>true</code> if the key is down.
    */
   private boolean isShiftDownEx(MouseEvent ev)
   {
      return isModifierKeyDown(ev, InputEvent.SHIFT_MASK, SHIFT_EXT_MASK, shift);
   }

   //--------------------------------------------------------------------------
   /**
    * Return the state of the control key for a mouse event. 
    *
    * @param ev The mouse event.
    * @return <code>true</code> if the key is down.
    */
   private boolean isControlDownEx(MouseEvent ev)
   {
      return isModifierKeyDown(ev, InputEvent.CTRL_MASK, CTRL_EXT_MASK, control);
   }

   //--------------------------------------------------------------------------
   /**
    * Return the state of the meta key for a mouse event. 
    *
    * @param ev The mouse event.
    * @return <code>true</code> if the key is down.
    */
   private boolean isMetaDownEx(MouseEvent ev)
   {
      return isModifierKeyDown(ev, InputEvent.META_MASK, META_EXT_MASK, meta);
   }

   //--------------------------------------------------------------------------
   /**
    * Return the state of the alt key for a mouse event. 
    *
    * @param ev The mouse event.
    * @return <code>true</code> if the key is down.
    */
   private boolean isAltDownEx(MouseEvent ev)
   {
      return isModifierKeyDown(ev, InputEvent.ALT_MASK, ALT_EXT_MASK, alt);
   }

   //--------------------------------------------------------------------------
   /**
    * Retrieve the state of a modifier key, using the extended modifiers if
    * available, otherwise the old modifier mask.
    *
    * @param ev The mouse event.
    * @param mask The old-style modifier mask.
    * @param extMask The extended modifier mask.
    * @param cur The currently recorded state of the modifier.
    * @return <code>true</code> if the key is down.
    */
   private boolean isModifierKeyDown(
      MouseEvent ev, int mask, int extMask, boolean cur)
   {
      if(hasExtendedModifiers)
      {
         try
         {
            // Every bit of extMask must be set. If getModifiersEx is null or the call fails, the
            // invoke throws, the flag is cleared for good, and this and every later call use the
            // old-mask path below.
            return (((Integer)getModifiersEx.invoke(ev, EMPTY_ARG_LIST)).intValue()
                    & extMask) == extMask;
         }
         catch(Throwable t)
         {
            hasExtendedModifiers = false;
         }
      }

      // The old InputEvent masks share bits with the mouse buttons: ALT_MASK equals BUTTON2_MASK
      // and META_MASK equals BUTTON3_MASK. When such a button is held or is the button of this
      // event, the bit in getModifiers() cannot be trusted. The recorded modifier state is
      // returned instead. SHIFT_MASK and CTRL_MASK overlap no button bit, so for those two the
      // loop never returns early.
      int curBtn = getWhichButton(ev);

      // The old modifier masks share bits with the mouse buttons, so use the
      // recorded state when a button with an overlapping bit is involved.

      for(int btn = MouseEvent.BUTTON1; btn <= MouseEvent.BUTTON3; btn++)
      {
         if(button[btn - MouseEvent.BUTTON1] || (btn == curBtn))
         {
            if((btn == MouseEvent.BUTTON1) && ((mask & InputEvent.BUTTON1_MASK) != 0))
               return cur;
            else if((btn == MouseEvent.BUTTON2) && ((mask & InputEvent.BUTTON2_MASK) != 0))
               return cur;
            else if((btn == MouseEvent.BUTTON3) && ((mask & InputEvent.BUTTON3_MASK) != 0))
               return cur;
         }
      }

      return (mask & ev.getModifiers()) == mask;
   }

   //--------------------------------------------------------------------------
   /**
    * Updates the mouse button mask for a press or release event.
    *
    * @param   me             The current mouse event.
    */
   private void updateMouseMask(MouseEvent me)
   {
      int prevMask = mouseBtnMask;

      int btnNo = getWhichButton(me);
      // getWhichButton returns only BUTTON1..BUTTON3 (1..3), so the mask is 0x1, 0x2 or 0x4. A
      // release clears the same bit that its press set.
      int mask = 1 << (btnNo - 1);

      switch(me.getID())
      {
      case MouseEvent.MOUSE_PRESSED:
         mouseBtnMask |= mask;
         break;

      case MouseEvent.MOUSE_RELEASED:
         mouseBtnMask &= ~mask;
         break;

      default:
         break;
      }
   }

   //--------------------------------------------------------------------------
   /**
    * Updates the modifier state and forwards a button press.
    */
   public void mousePressed(MouseEvent e)
   {
      if(inputEnabled)
      {
         // The button mask is updated before the event is scaled. getWhichButton does not depend
         // on the coordinates, so the order only matters for the modifier and button calls below.
         updateMouseMask(e);

         if(scaleToFit)
            scaleMouseEvent(e);

         // records the previous state
         boolean wasShifted = shift;
         boolean wasCtrled = control;
         boolean wasMetaed = meta;
         boolean wasAlted = alt;

         // record the new state
         shift = checkMod(isShiftDownEx(e), shift, KeyEvent.VK_SHIFT);
         control = checkMod(isControlDownEx(e), control, KeyEvent.VK_CONTROL);
         alt = checkMod(isAltDownEx(e), alt, KeyEvent.VK_ALT);
         meta = checkMod(isMetaDownEx(e), meta, KeyEvent.VK_META);

         if(AppShareDebug.CURSOR.show())
         {
            Debug.message(this, "mousePressed", "Mouse button " +
                          getWhichButton(e) + " pressed, mod=" +
                          e.getModifiers());
         }

         fireButtonInput(true, e);
      }
   }
   //--------------------------------------------------------------------------
   /**
    * Forwards a button release.
    */
   public void mouseReleased(MouseEvent e)
   {
      if(inputEnabled)
      {
         // update button mask
         updateMouseMask(e);

         if(scaleToFit)
            scaleMouseEvent(e);

         if(AppShareDebug.CURSOR.show())
         {
            Debug.message(this, "mousePressed", "Mouse button " +
                          getWhichButton(e) + " released, mod=" +
                          e.getModifiers());
         }

         fireButtonInput(false, e);
      }
   }

   //--------------------------------------------------------------------------
   /**
    * Paints the playout image and the host cursor.
    *
    * @param   gc             The graphics context to use for rendering.
    */
   protected void paintComponent(Graphics gc)
   {
      // error recovery
      if(gc == null)
         return;

      try
      {
         Debug.lockEnter(this, "paintComponent",
                         "AppShare display lock", this);

         synchronized(this)
         {
            if((img != null) && (imgRect != null))
            {
               int imgWidth = imgRect.width;
               int imgHeight = imgRect.height;
               int cursorX = 0;
               int cursorY = 0;

               if(hostCursorPos != null)
               {
                  cursorX = hostCursorPos.x;
                  cursorY = hostCursorPos.y;
               }

               if(scaleToFit)
               {
                  // Example: an 800-pixel image at scale 0.75 is drawn 600 pixels wide.
                  imgWidth = (int)(imgWidth * scale + 0.5);
                  imgHeight = (int)(imgHeight * scale + 0.5);
                  cursorX = (int)(cursorX * scale + 0.5);
                  cursorY = (int)(cursorY * scale + 0.5);
               }

               // Clear the area outside the image.
               if(imgWidth < getWidth())
                  gc.clearRect(imgWidth, 0, getWidth() - imgWidth, getHeight());
               if(imgHeight < getHeight())
                  gc.clearRect(0, imgHeight, getWidth(), getHeight() - imgHeight);

               Object oldTransform = null;

               // When scaling without a scale transform, the image is
               // resized by drawImage.
               if(scaleToFit && CompatibleUIUtilities.supportScaleTransform())
                  oldTransform = CompatibleUIUtilities.scaleTransform(scale, scale, gc);

               if(scaleToFit && (oldTransform == null))
                  gc.drawImage(img, 0, 0, imgWidth, imgHeight, null);
               else
               {
                  gc.drawImage(img, 0, 0, null);

                  if(oldTransform != null)
                     CompatibleUIUtilities.applyTransform(oldTransform, gc);
               }

               // Paint the cursor on top, unscaled, at its offset from the
               // (scaled) host cursor position.

               if((hostCursorRect != null) && (hostCursorImg != null))
               {
                  // The cursor image is drawn unscaled, at its unscaled offset from the scaled
                  // hotspot, matching scaledCursorRect.
                  int dx = hostCursorRect.x - hostCursorPos.x;
                  int dy = hostCursorRect.y - hostCursorPos.y;

                  gc.drawImage(hostCursorImg, cursorX + dx, cursorY + dy, null);
               }
            }
            else
               gc.clearRect(0, 0, getWidth(), getHeight());
         }
      }
      catch(Throwable t)
      {
         Debug.exception(this, "paintComponent", t, true);
      }
      finally
      {
         Debug.lockLeave(this, "paintComponent",
                         "AppShare display lock", this);
      }
   }
   //--------------------------------------------------------------------------
   /**
    * Calculates a modified cursor rectangle whose location corresponds to a
    * scaled representation of the cursor position as indicated by the specified
    * hotspot point. The way this works:
    *
    * <UL>
    * <LI>the input rectangle provides a relationship between the indicated
    *     hotspot point and the current cursor image; its dimensions and
    *     offset relative to the hotspot remain unchanged.
    * <LI>only the hotspot position is scaled.
    * </UL>
    *
    * The end result is that the returned rectangle is the position of the new
    * cursor that needs to be repainted.  If scaling is disabled, the result
    * is another rectangle with the same coordinates, but is not the same
    * instance.
    *
    * @param   globalRect     Cursor rectangle.
    * @param   hotSpot        Current cursor position to be represented
    *                         <I>unscaled</I>.
    * @return  The location and size of the current cursor, scaled if scaling
    *          is active, otherwise unscaled.
    */
   private Rectangle scaledCursorRect(Rectangle globalRect, Point hotSpot)
   {
      Rectangle result = new Rectangle(globalRect);

      if(scaleToFit)
      {
         // Only the hotspot is scaled, and the image keeps its unscaled offset from it. Example:
         // hotspot 100,60 and rectangle x 97 at scale 0.5 give x = 50 + 97 - 100 = 47.
         // paintComponent draws at the same place.
         result.x = ( (int)(hotSpot.x * scale + 0.5) ) +
            globalRect.x - hotSpot.x;
         result.y = ( (int)(hotSpot.y * scale + 0.5) ) +
            globalRect.y - hotSpot.y;
      }

      return result;
   }

   //--------------------------------------------------------------------------
   /**
    * Returns the preferred size as the preferred viewport size.
    */
   public Dimension getPreferredScrollableViewportSize()
   {
      return getPreferredSize();
   }

   //--------------------------------------------------------------------------
   /**
    * Scrolls by one tile (16 pixels).
    *
    * @param vis The visible area.
    * @param orient The scroll orientation.
    * @param dir The scroll direction.
    * @return The unit increment.
    */
   public int getScrollableUnitIncrement(Rectangle vis, int orient, int dir)
   {
      return 0x10;
   }
   //--------------------------------------------------------------------------
   /**
    * Scrolls by the visible size, rounded down to whole tiles.
    *
    * @param vis The visible area.
    * @param orient The scroll orientation.
    * @param dir The scroll direction.
    * @return The block increment.
    */
   public int getScrollableBlockIncrement(Rectangle vis, int orient, int dir)
   {
      // Rounded down to whole 16-pixel tiles. Example: a visible height of 250 scrolls 240.
      return (orient == SwingConstants.VERTICAL ? vis.height / 0x10 * 0x10
              : vis.width / 0x10 * 0x10);
   }
   //--------------------------------------------------------------------------
   /**
    * The width does not track the viewport.
    *
    * @return <code>false</code>.
    */
   public boolean getScrollableTracksViewportWidth()
   {
      return false;
   }
   //--------------------------------------------------------------------------
   /**
    * The height does not track the viewport.
    *
    * @return <code>false</code>.
    */
   public boolean getScrollableTracksViewportHeight()
   {
      return false;
   }
}
