package com.dormelio.groupware.appshare.module;

import com.dormelio.compatibility.CompatibleUIUtilities;
import com.dormelio.compatibility.Compatibility;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.AppShareTile;
import com.dormelio.groupware.appshare.AppShareTileDecoder;
import com.dormelio.groupware.appshare.AppShareTileDefn;
import com.dormelio.groupware.appshare.AppShareTileDesc;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.UtilDebug;

import java.awt.Color;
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

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A Swing <code>JComponent</code> that can be added to a GUI to display
 * host application sharing data to an observer in real-time.
 */
public final class AppSharingObserverPanel
    extends JPanel implements CanvasDefinitionListener
                              , CursorChangeListener
                              , CursorDefinitionListener
                              , CursorMoveListener
                              , TilesEncodingListener
                              , KeyListener
                              , MouseListener
                              , MouseMotionListener
                              , Scrollable
                              , Runnable
{
    /**
     * A type-less constant marking the keycode or modifiers as intentionally
     * empty.
     */
    public static final char  UNDEFINED_CHAR = Character.MAX_VALUE;


    /**
     * The number of milliseconds between mouse data packets being sent.
     */
    public static final int  MOUSE_INTERVAL = 50;

    /**
     * Support class to hold a raw cursor image and its hotspot location.
     * This is needed in case the display is scaled---a new scaled cursor image
     * will not be called for until the cursor moves.
     */
    protected final class CursorDefn
    {
        /** The source cursor image */
        public Image  image;

        /** The image width in pixels */
        public int    width;

        /** The image height in pixels */
        public int    height;

        /** The hotspot x (horizontal) offset in pixels */
        public int    hotspotX;

        /** The hotspot y (vertical) offset in pixels */
        public int    hotspotY;
    }


    private I18n  i18n = new I18n(this);


    /**
     * The source of image data fed to the panel.
     */
    TileImageSource  src = null;

    /**
     * The AWT image that gets displayed.
     */
    Image  img = null;

    /**
     * The area covered by the {@link #img}.
     */
    Rectangle  imgRect = null;

    /**
     * The tile decoder used to reconstruct host applicatin sharing data.
     */
    AppShareTileDecoder  decoder = null;

    /**
     * The area that the decoder is reconstructing.
     */
    Rectangle  region = null;


    /** Button event listener */
    private ButtonInputListener  buttonLst = null;

    /** Key event listener */
    private KeyInputListener  keyLst = null;

    /** Mouse motion event listener */
    private MouseMoveListener  mouseLst = null;

    /**
     * Set to <code>true</code> when input should be sent to host.
     * @see #enableInput
     */

    private boolean  inputEnabled = false;


    /**
     * The default host cursor image.
     */
    protected Image  dftCursorImg =
                         i18n.getIcon("AppSharingObserverPanel.defaultCursor")
                             .getImage();

    /**
     * The vector of custom cursor definitions indexed by the cursor index
     * reported on its origin host.
     */
    protected CursorDefn[]  cursorDefnVec = new CursorDefn[256];

    /**
     * The current custom cursor image.
     */
    protected Image  hostCursorImg = null;

    /**
     * The current position of the custom cursor in the observer panel.
     */
    protected Point  hostCursorPos = new Point(0, 0);

    /**
     * The current position and size of the custom cursor image in the
     * observer panel.
     */
    protected Rectangle  hostCursorRect = new Rectangle(0, 0, 0, 0);

    /**
     * The cursor used as the controller's cursor.
     */
    protected Cursor  controllerCursor = null;


    /**
     * The scheduler used to send mouse event data to the controlling host.
     */
    private LightweightTimer  mouseTimer = new LightweightTimer(this);

    /** The most recent point in the panel where the mouse cursor was moved */
    private int  lastX = -1;

    /** The most recent point in the panel where the mouse cursor was moved */
    private int  lastY = -1;


    /** Flags indicating what keys are currently down; used to detect strays */
    private boolean  shift = false;

    /** Flags indicating what keys are currently down; used to detect strays */
    private boolean  control = false;

    /** Flags indicating what keys are currently down; used to detect strays */
    private boolean  alt = false;

    /** Flags indicating what keys are currently down; used to detect strays */
    private boolean  meta = false;


    /**
     * Set to <code>true</code> when image scaling is desired. This must be
     * set using {@link #setScaling}.
     */
    volatile boolean  scaleToFit = false;

    /**
     * Set to the current scale factor
     */
    private volatile double  scale = 1.0;

    /**
     * The destination scale width in pixels
     */
    private int  scaleWidth = -1;

    /**
     * The destination scale height in pixels
     */
    private int  scaleHeight = -1;


    /**
     * Running total bytes for a tiles encoding; used to compute average bytes
     * per message.
     */
    long  totalTileBytes = 0;

    /**
     * Total number of messages used to compute average bytes per message.
     */
    long  numTileMsgs = 0;

    /**
     * Constructs the observer panel and its controller cursor.
     */
    public AppSharingObserverPanel()
    {
        super();

        //----Create a custom cursor using the small diamond image below

        //--Create an image from best-size cursor bits below

        Dimension  cursorSize =
                       Compatibility.getBestCursorSize(5, 5);
        // A zero size means no custom cursor can be made, and the crosshair is used instead.
        if ((cursorSize.width > 0) && (cursorSize.height > 0))
        {
            //--Create the image bits and hotspot for the cursor to use

            Point  desiredCursorHotspot = new Point(2, 2);
            int[]  desiredCursorPix =
                   {
                       0x00000000, 0x00000000, 0xFF000000, 0x00000000, 0x00000000
                       , 0x00000000, 0xFF000000, 0xFFFFFFFF, 0xFF000000, 0x00000000
                       , 0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000
                       , 0x00000000, 0xFF000000, 0xFFFFFFFF, 0xFF000000, 0x00000000
                       , 0x00000000, 0x00000000, 0xFF000000, 0x00000000, 0x00000000
                   };
            // The platform size may be larger than 5x5. The table fills the top-left corner, and
            // all other pixels are 0, which is transparent.
            int[]  cursorPix =
                       new int[cursorSize.width * cursorSize.height];

            for (int row = 0; row < cursorSize.height; row++)
            {
                for (int col = 0; col < cursorSize.width; col++)
                {
                    cursorPix[(row * cursorSize.width) + col] =
                        ((col < 5) && (row < 5))
                        ? desiredCursorPix[(row * 5) + col]
                        : 0;
                }
            }

            //--Use a 32-bit image source to generate the cursor

            MemoryImageSource memImgSrc =
                new MemoryImageSource(cursorSize.width, cursorSize.height,
                                      cursorPix, 0, cursorSize.width);
            Image  cursorImg = createImage(memImgSrc);

            controllerCursor =
                Compatibility.createCustomCursor(cursorImg,
                                                desiredCursorHotspot,
                                                "ControllerCursor");
        }
        else
        {
            controllerCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        }

        //--Immediately apply default cursor.

        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }


    /**
     * Determines if the display is scaling its host data for display in its
     * reported host size.
     *
     * @return  <code>true</code> if {@link #setScaling} has been called with
     *          <code>true</code>
     * @see #setScaling
     */
    public boolean isScaling()
    {
        return (scaleToFit);
    }

    public int getScalePercent()
    {
        // Rounded to the nearest percent. For example, a scale of 0.6667 gives 67, and the result
        // is always 100 when scaling is off.
        return (scaleToFit ? (int) (scale * 100.0 + 0.5) : 100);
    }

    /**
     * Sets the size that host data is scaled into.
     * @param  w  the desired scale width in pixels
     * @param  h  the desired scale height in pixels
     * @see #isScaling()
     */

    public void setScaleSize(int w, int h)
    {
        this.scaleWidth = w;
        this.scaleHeight = h;
        computeScaling();
        // The repaint is deferred to the event thread only when this debug flag is set and the
        // caller is off that thread.
        if (Debug.getDebugFlag("vclass.repaintThread").show() && !SwingUtilities.isEventDispatchThread())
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
        {
            repaint();
        }
    }

    /**
     * Controls scaling of host data into the size given by
     * {@link #setScaleSize}.
     * @param  scalingValue
     *              <code>true</code> to scale host data into the scale size
     * @see #isScaling()
     */
    public void setScaling(boolean  scalingValue)
    {
        boolean  wasScaling = scaleToFit;

        scaleToFit = scalingValue;
        computeScaling();
        if (Debug.getDebugFlag("vclass.repaintThread").show() && !SwingUtilities.isEventDispatchThread())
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
        {
            repaint();
        }
        if (!scaleToFit && wasScaling && AppShareDebug.SCALE.show())
        {
            Debug.message(this, "setScaling", "Scaling off");
        }
    }


    /**
     * Computes the current display scale factor.
     * @see #scale
     * @see #setScaling
     * @see #setScaleSize
     * @see #computeScalingLocked
     */
    protected void computeScaling()
    {
        try
        {
            // This panel's monitor guards the region, image, decoder and cursor state; the
            // lockEnter/lockLeave calls bracket it.
            Debug.lockEnter(this, "computeScaling", "AppShare display lock", this);

            synchronized (this)
            {
                computeScalingLocked();
            }
        }
        finally
        {
            Debug.lockLeave(this, "computeScaling", "AppShare display lock", this);
        }
    }


    /**
     * The caller must already hold this panel's monitor.
     */
    final void computeScalingLocked()
    {
        // Scaling only ever shrinks: the factor is the smaller of the two axis ratios, capped at
        // 1.0. For example, a 1600x1200 region into 800x900 gives min(0.5, 0.75) = 0.5, and a
        // region smaller than the target stays at 1.0. A non-positive target or an empty region
        // resets the factor to 1.0.
        if (!scaleToFit || scaleWidth <= 0 || scaleHeight <= 0 ||
            region == null || region.isEmpty())
        {
            scale = 1.0;
        }
        else
        {
            double  scaleFactor = 1.0;
            double  scaleX = (double) scaleWidth / region.width;
            double  scaleY = (double) scaleHeight / region.height;

            if (scaleX < scaleFactor)
            {
                scaleFactor = scaleX;
            }
            if (scaleY < scaleFactor)
            {
                scaleFactor = scaleY;
            }

            if (scaleFactor != scale && AppShareDebug.SCALE.show())
            {
                Debug.message(this, "computeScaling", "Scaling "
                              + region.width + "x" + region.height
                              + " => " + scaleWidth + "x" + scaleHeight
                              + " @ " + ((int) (scaleFactor * 10000 + 0.5)) / 100.0 + "%");
            }
            scale = scaleFactor;
        }
    }


    /**
     * Adds a listener for button events.  Only one listener is allowed.
     * @param  listener
     *              the new listener to be added
     */
    public void addButtonInputListener(ButtonInputListener  listener)
    {
        // Only one listener is kept. Adding a second one throws, and removal takes effect only for
        // the registered instance.
        if (buttonLst != null)
        {
            throw new RuntimeException("Too many Button Input Listeners.");
        }
        buttonLst = listener;
    }


    /**
     * Removes a listener for button events.
     * @param  listener
     *              the listener to be removed; this method does nothing if
     *              the listener is not currently registered
     */
    public void removeButtonInputListener(ButtonInputListener  listener)
    {
        if (buttonLst == listener)
        {
            buttonLst = null;
        }
    }


    /**
     * Synthesize and report a button press/release event.  This will auto-focus the
     * window prior to dispatching the event.
     * @param  buttonDown
     * @param  e
     */
    protected void fireButtonInput(boolean  buttonDown, MouseEvent  e)
    {
        if (buttonLst == null)
        {
            return;
        }

        //----Dispatch the event

        requestFocus();

        int  modifiers = e.getModifiers();
        // Button 3 takes precedence over button 2, and any other press is reported as button 1.
        int  button =
                 ((modifiers & InputEvent.BUTTON3_MASK) != 0)
                ? 3
                : (((modifiers & InputEvent.BUTTON2_MASK) != 0) ? 2 : 1);

        //--Flush a scheduled mouse move packet to the host if one is pending

        if (mouseTimer.isScheduled())
        {
            mouseTimer.cancel();
            run();
        }

        try
        {
            buttonLst.buttonInput(new ButtonInputEvent(this, button,
                                      buttonDown));
        }
        catch (Exception ex)
        {
            Debug.exception(this, "fireButtonInput", ex, true);
        }
    }


    /**
     * Adds a listener for key events.  Only one listener is allowed.
     * @param  listener
     *              the new listener to be added
     */
    public void addKeyInputListener(KeyInputListener  listener)
    {
        if (keyLst != null)
        {
            throw new RuntimeException("Too many Key Input Listeners.");
        }
        keyLst = listener;
    }


    /**
     * Removes a listener for key events.
     * @param  listener
     *              the listener to be removed; this method does nothing if
     *              the listener is not currently registered
     */
    public void removeKeyInputListener(KeyInputListener  listener)
    {
        if (keyLst == listener)
        {
            keyLst = null;
        }
    }


    /**
     * Synthesize and report a key press/release event.
     * @param  keyDown
     * @param  e
     */
    protected void fireKeyInput(boolean  keyDown, KeyEvent  e)
    {
        if (keyLst == null)
        {
            return;
        }

        //----Synthesize Unicode character from key press

        int   javaKeyCode = e.getKeyCode();
        char  unicode = e.getKeyChar();

        //--Handle invalid characters and translations for control operator
        //--with character

        if (unicode == KeyEvent.VK_UNDEFINED)
        {
            unicode = UNDEFINED_CHAR;
        }
        else if (e.isControlDown())
        {
            if (unicode == '@')       // Control @
            {
                unicode = 0;
                javaKeyCode = KeyEvent.VK_UNDEFINED;
            }
            else if (unicode == '[')  // Control [
            {
                unicode = 27;
                javaKeyCode = KeyEvent.VK_OPEN_BRACKET;
            }
            else if (unicode == '\\') // Control \
            {
                unicode = 28;
                javaKeyCode = KeyEvent.VK_BACK_SLASH;
            }
            else if (unicode == ']')  // Control ]
            {
                unicode = 29;
                javaKeyCode = KeyEvent.VK_CLOSE_BRACKET;
            }
            else if (unicode == '^')  // Control ^
            {
                unicode = 30;
                javaKeyCode = KeyEvent.VK_UNDEFINED;
            }
            else if (unicode == '_')  // Control _
            {
                unicode = 31;
                javaKeyCode = KeyEvent.VK_UNDEFINED;
            }
        }
        else if (unicode == KeyEvent.VK_UNDEFINED)
        {
            unicode = UNDEFINED_CHAR;
        }

        //--On platform 1, send a key press ahead of a Print Screen release

        if (Platform.getPlatform() == 1 && !keyDown
            && javaKeyCode == KeyEvent.VK_PRINTSCREEN)
        {
            fireKeyInput(true, javaKeyCode, unicode);
        }

        //--Send coded key

        fireKeyInput(keyDown, javaKeyCode, unicode);
    }


    /**
     * Synthesize and report a key press/release event.
     * @param  keyDown
     * @param  javaKeyCode
     * @param  unicode
     */
    protected void fireKeyInput(boolean keyDown, int javaKeyCode, char unicode)
    {
        if (keyLst == null)
        {
            return;
        }

        // VK_UNDEFINED is sent as code 0. An event with neither a code nor a character is dropped.
        if (javaKeyCode == KeyEvent.VK_UNDEFINED)
        {
            javaKeyCode = 0;
        }

        if (javaKeyCode == 0 && unicode == UNDEFINED_CHAR)
        {
            return;
        }

        //--Keypad keys are sent by key code only

        switch (javaKeyCode)
        {
            case KeyEvent.VK_DIVIDE:
            case KeyEvent.VK_MULTIPLY:
            case KeyEvent.VK_SUBTRACT:
            case KeyEvent.VK_ADD:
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
                // Clearing the character leaves the key code as the only identity of keypad keys.
                unicode = UNDEFINED_CHAR;  //--use code on receiving end
                break;
        }

        //----Send the event

        try
        {
            keyLst.keyInput(new KeyInputEvent(this, unicode, javaKeyCode,
                                keyDown));
        }
        catch (Exception ex)
        {
            Debug.exception(this, "sendKeyInfo", ex, true);
        }
    }


    /**
     * Adds a listener for mouse motion events.  Only one listener is allowed.
     * @param  listener
     *              the new listener to be added
     */
    public void addMouseMoveListener(MouseMoveListener  listener)
    {
        if (mouseLst != null)
        {
            throw new RuntimeException("Too many Mouse Move Listeners.");
        }
        mouseLst = listener;
    }


    /**
     * Removes a listener for mouse motion events.
     * @param  listener
     *              the listener to be removed; this method does nothing if
     *              the listener is not currently registered
     */
    public void removeMouseMoveListener(MouseMoveListener  listener)
    {
        if (mouseLst == listener)
        {
            mouseLst = null;
        }
    }


    /**
     * Report a mouse motion event. This will schedule an event to send the current
     * mouse position to the host.
     * @param  e
     * @see #fireButtonInput(boolean, MouseEvent)
     * @see #run
     */
    protected void fireMouseMoved(MouseEvent e)
    {
        if (mouseLst == null)
        {
            return;
        }

        //--Do not broadcast mouse event if it is not within the tile area

        int  x = e.getX() + region.x;
        int  y = e.getY() + region.y;

        if (!region.contains(x, y))
        {
            return;
        }

        //--Schedule an event to send the mouse if no timer is pending

        lastX = x;
        lastY = y;

        // Coalesces motion: at most one packet per MOUSE_INTERVAL, carrying only the latest
        // position. For example, ten moves within 50 ms produce a single packet with the tenth
        // position.
        if (!mouseTimer.isScheduled())
        {
            mouseTimer.scheduleIn(MOUSE_INTERVAL);
        }
    }


    /**
     * Clears the tile history cache of this display.
     */
    public void purgeHistory()
    {
        Debug.lockEnter(this, "purgeHistory", "AppShare display lock", this);

        try
        {
            synchronized (this)
            {
                if (decoder != null)
                {
                    decoder.purgeHistory();
                }
                if (src != null)
                {
                    src.erase(); // Erase the image
                }
            }
        }
        finally
        {
            Debug.lockLeave(this, "purgeHistory", "AppShare display lock", this);
        }

        if (Debug.getDebugFlag("vclass.repaintThread").show() && !SwingUtilities.isEventDispatchThread())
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
        {
            repaint();    //--force background clear
        }
    }


    /**
     * Sets the number of encoded tiles the observer will try to cache for
     * reuse.
     *
     * @param  newSize
     *              the new size of the decoder history cache
     */
    public void setCacheSize(int  newSize)
    {
        if (decoder != null)
        {
            decoder.setCacheSize(newSize);
        }
    }


    /**
     * Returns the current number of encoded tiles the observer will try to cache
     * for reuse.
     *
     * @return  the number of encoded tiles the decoder will try to cache
     */
    public int getCacheSize()
    {
        return ((decoder != null) ? decoder.getCacheSize() : 0);
    }


    /**
     * {@inheritDoc}
     * Sends the most recent mouse position to the mouse move listener.
     */
    public void run()
    {
        // Called by mouseTimer after MOUSE_INTERVAL, and directly by fireButtonInput to flush.
        // Listener exceptions are logged, not propagated.
        try
        {
            mouseLst.mouseMoved(new MouseMoveEvent(this, lastX, lastY));
        }
        catch (Exception ex)
        {
            Debug.exception(this, "sendMouseMotionInfo", ex, true);
        }
    }


    /**
     * Sets the enable state of user input events for this display.
     *
     * @param  enable
     *              <code>true</code> to allow the display to forward window
     *              events to the host
     */
    public void enableInput(boolean  enable)
    {
        // Repeated calls with the same value do nothing, so the listeners are never registered
        // twice. Modifier tracking is reset because key transitions are not followed while input
        // is disabled.
        if (inputEnabled == enable)
        {
            return;
        }

        inputEnabled = enable;
        if (inputEnabled)
        {
            addKeyListener(this);
            addMouseListener(this);
            addMouseMotionListener(this);
            setCursor(controllerCursor);
        }
        else
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            removeKeyListener(this);
            removeMouseListener(this);
            removeMouseMotionListener(this);
        }

        // Reset these
        shift = false;
        control = false;
        alt = false;
        meta = false;
    }


    /**
     * Creates the decoder for the viewport of an application to be shared.
     *
     * @param  e
     */
    public void canvasDefined(final CanvasDefinitionEvent  e)
    {
        // Runs on the event dispatch thread and blocks the caller until the new region, decoder
        // and image are installed.
        Debug.swingInvokeAndWait(new Runnable()
        {
            public void run()
            {
                try
                {
                    Debug.lockEnter(AppSharingObserverPanel.this, "canvasDefined", "AppShare display lock", AppSharingObserverPanel.this);

                    synchronized (AppSharingObserverPanel.this)
                    {
                        short rgb15 = e.getColor();

                        // Define the viewport region and decoder, then
                        // determine the background color of the canvas.

                        region =
                            new Rectangle(
                                    e.getX(), e.getY(), e.getWidth(), e.getHeight());
                        // Replaces any previous decoder and resets the statistics, because a new
                        // canvas restarts the tile stream.
                        decoder = new AppShareTileDecoder(-1, e.getHistoryCount(), rgb15);
                        totalTileBytes = 0;
                        numTileMsgs = 0;

                        int     argb = 0xFF000000;
                        for (int i = 0; i < 3; i++)
                        {
                            int chnl = (rgb15 >> (i * 5)) & 0x001F;
                            // Widens a 5-bit channel to 8 bits by repeating its top bits in the
                            // low bits, so full scale stays full scale. For example, 31 becomes
                            // 248 | 7 = 255 and 16 becomes 128 | 4 = 132. Pass 0 takes bits 0-4
                            // into bits 0-7, pass 1 takes bits 5-9 into bits 8-15, and pass 2
                            // takes bits 10-14 into bits 16-23. The alpha byte set beforehand
                            // keeps the color opaque.
                            chnl = (chnl << 3) | (chnl >> 2);  // 5 bits -> 8 bits
                            argb |= (chnl << (i * 8));
                        }
                        Color bg = new Color(argb);

                        setBackground(bg);

                        // An empty region leaves no image, so paintComponent just clears the
                        // panel.
                        if (region.isEmpty())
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
                            // Marks the initial background-filled image complete so it can be
                            // displayed before any tiles arrive.
                            src.frameComplete();
                        }

                        if (scaleToFit)
                        {
                            computeScalingLocked();
                        }
                    }
                }
                finally
                {
                    Debug.lockLeave(AppSharingObserverPanel.this, "canvasDefined", "AppShare display lock", AppSharingObserverPanel.this);
                }
            }
        });
    }


    /**
     * Changes the area of interest of the display, keeping the pixels of the
     * part shared by the old and new areas.
     * @param area
     *        the new area of interest for the display
     * @return  <code>false</code> if the new image could not be created or the
     *          retained pixels could not be copied
     */
    public boolean  areaChanged(Rectangle  area)
    {
        if (region.equals(area))
        {
            return (true);
        }

        //--Save the current source images as we'll need to retrieve pixels
        //--from the exposed portion of the existing image after this method

        boolean  imageOK = true;
        Image    oldImg = img;
        Rectangle  oldRegion = region;

        region = new Rectangle(area);

        //--Special case:  If the new area is empty, just drop the image.

        if (area.isEmpty())
        {
            try
            {
                Debug.lockEnter(this, "areaChanged", "AppShare display lock", this);

                synchronized (this)
                {
                    // The origin is reset to 0,0, and the cursor position and rectangle are moved
                    // by the same delta so they stay together.
                    region.x = region.y = 0;
                    src = null;
                    img = null;
                    imgRect = null;

                    int  deltaX = region.x - oldRegion.x;
                    int  deltaY = region.y - oldRegion.y;

                    hostCursorPos.translate(deltaX, deltaY);
                    hostCursorRect.translate(deltaX, deltaY);
                    if (scaleToFit)
                    {
                        computeScalingLocked();
                    }
                }
            }
            finally
            {
                Debug.lockLeave(this, "areaChanged", "AppShare display lock", this);
            }

            // Do this after releasing the lock
            if (oldImg != null)
            {
                oldImg.flush();
            }
            return (true);
        }

        //--Report area changes

        if (AppShareDebug.AOI.show())
        {
            Debug.message(this, "areaChanged", "New area = " + region);
        }

        //----Create the new image and array under no lock

        TileImageSource  neoSrc = new TileImageSource(region, getBackground());
        Image            neoImg = null;

        try
        {
            neoImg = createImage(neoSrc);
        }
        catch (Throwable t)
        {
            Debug.exception(this, "areaChanged", t, true,
                            "Creating new image from new TileImageSource");
            return (false);
        }

        // An interrupt abandons the change here, leaving src and img as they were.
        // Thread.interrupted() also clears the thread's interrupt status.
        if (Thread.interrupted())
        {
            region = oldRegion;
            return (true);
        }

        //----Look for the intersection between the old area and the new area.
        //----If there is one, construct a temporary image that we can use to
        //----pull pixels out of using a direct AWT render target

        Rectangle  retain = oldRegion.intersection(area);
        int[]      pixels = null;

        if (!retain.isEmpty())
        {
            try
            {
                Image  tmpImg = createImage(oldRegion.width, oldRegion.height);

                // With no off-screen image, imageOK stays true and pixels stays null, so the new
                // image starts as plain background.
                if (tmpImg == null)
                {
                    Debug.message(this, "areaChanged", "No off-screen image for"
                                                       + " drawing: " + oldRegion.width
                                                       + "x" + oldRegion.height + " from "
                                                       + this);
                }
                else
                {
                    // Stays false until grabPixels reports success, so an exception or interrupt
                    // in between leaves the result false.
                    imageOK = false; //--set up for success or failure later...

                    Graphics  gc = tmpImg.getGraphics();

                    gc.drawImage(oldImg, 0, 0, null);
                    if (Thread.interrupted())
                    {
                        region = oldRegion;
                        return (true);
                    }

                    Rectangle  grabArea = new Rectangle(retain);

                    grabArea.translate(-oldRegion.x, -oldRegion.y);
                    pixels = new int[retain.width * retain.height];

                    PixelGrabber  grab =
                                      new PixelGrabber(tmpImg, grabArea.x, grabArea.y,
                                                       grabArea.width, grabArea.height,
                                                       pixels, 0, grabArea.width);

                    imageOK = grab.grabPixels();
                    tmpImg.flush();
                }
            }
            catch (Throwable ex)
            {
                Debug.exception(this, "areaChanged", ex, true,
                                "Grab failed: " + retain + " from " + oldRegion);
                imageOK = false;
            }

            if (!imageOK)
            {
                Debug.message(this, "areaChanged", "Grab failed: " + retain + " from "
                                                   + oldRegion);
            }
        }

        if (Thread.interrupted())
        {
            region = oldRegion;
            return (true);
        }

        // Retained pixels are copied only after a complete grab; otherwise the new image shows
        // background there.
        if (pixels != null && imageOK)  // Set source image pixels
        {
            neoSrc.setPixels(retain, pixels);
        }

        //----Lock the state so we can update the image display and cursor

        try
        {
            Debug.lockEnter(this, "areaChanged", "AppShare display lock", this);

            synchronized (this)
            {
                hostCursorPos.translate(region.x - oldRegion.x, region.y - oldRegion.y);
                hostCursorRect
                    .translate(region.x - oldRegion.x, region.y - oldRegion.y);

                // Swaps in the new source and image together under the lock, so paintComponent
                // never sees one without the other.
                src = neoSrc;
                img = neoImg;
                imgRect = region;
                if (scaleToFit)
                {
                    computeScalingLocked();
                }
            }
        }
        finally
        {
            Debug.lockLeave(this, "areaChanged", "AppShare display lock", this);
        }

        if (oldImg != null)
        {
            oldImg.flush();
        }
        // The new image is installed even when this returns false; false only means the retained
        // pixels were not carried over.
        return (imageOK);
    }


    /**
     * Returns the rectangle, in pixel coordinates in the global screen,
     * describing this panel's defined area of interest.  The top left corner
     * of the rectangle is the actual area of interest's origin on the host's
     * screen.
     *
     * @return  a copy of the privately held rectangle
     */
    public Rectangle  getArea()
    {
        return (new Rectangle(region));
    }


    /**
     * Takes the AppShareDecoder that had been in use by this tool
     * and calls its purgehistory routine before setting the global
     * imagsource and decoder value to null. This is to prevent the
     * cache from holding a reference to the tool(it's img src)
     */
    public void shutdown()
    {
        Image                  oldImg = null;
        Image                  oldCursorImg = null;
        AppShareTileDecoder  oldDecoder = null;
        StringBuffer           statusMsg = null;

        Debug.lockEnter(this, "shutdown", "AppShare display lock", this);

        try
        {
            synchronized (this)
            {
                //----Shutdown the tile decoder

                if (AppShareDebug.STATS.show())
                {
                    statusMsg = new StringBuffer(512);
                    if (decoder != null)
                    {
                        decoder.showHistogramData();
                        statusMsg.append(decoder.getStats());
                    }

                    if (numTileMsgs > 0)
                    {
                        if (statusMsg.length() > 0)
                        {
                            statusMsg.append("\n");
                        }
                        // The average is rounded to one decimal place. For example, 1234 bytes
                        // over 3 messages gives (12340 + 1) / 3 = 4113, shown as 411.3.
                        statusMsg
                            .append("Avg tile bytes/msg: "
                                    + ((double) ((totalTileBytes * 10 + numTileMsgs / 2)
                                                 / numTileMsgs) / 10.0));
                    }
                }

                //----Drop all our resources

                oldImg = img;
                oldCursorImg = hostCursorImg;
                oldDecoder = decoder;

                region = null;
                src = null;
                img = null;
                imgRect = null;
                hostCursorImg = null;
                decoder = null;

                totalTileBytes = 0;
                numTileMsgs = 0;
            }
        }
        finally
        {
            Debug.lockLeave(this, "shutdown", "AppShare display lock", this);
        }

        //----All done: release resources

        if (oldImg != null)
        {
            oldImg.flush();
        }
        if (oldCursorImg != null)
        {
            oldCursorImg.flush();
        }

        if (oldDecoder != null)
        {
            oldDecoder.purgeHistory();
        }
        if (statusMsg != null && statusMsg.length() > 0)
        {
            Debug.message(this, "shutdown", statusMsg.toString());
        }

        if (Debug.getDebugFlag("vclass.repaintThread").show() && !SwingUtilities.isEventDispatchThread())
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
        {
            repaint();
        }
    }


    /**
     * Changes the current custom cursor used to display the host cursor.
     *
     * @param  e
     *              the event that details the new custom cursor to use in
     *              displaying host mouse cursor data
     */
    public void cursorChanged(final CursorChangeEvent  e)
    {
        // Valid indices are 0-255, the size of cursorDefnVec. An index out of range or never
        // defined falls back to dftCursorImg, with its top-left corner at the cursor position and
        // no hotspot offset.
        int cursorDefnIdx = e.getIndex();

        if (cursorDefnIdx >= 0 && cursorDefnIdx < cursorDefnVec.length
            && cursorDefnVec[cursorDefnIdx] != null)
        {
            Debug.lockEnter(this, "cursorChanged", "AppShare display lock", this);

            synchronized (this)
            {
                // The old bounds are captured before the change, so both the vacated area and the
                // new area get repainted.
                Rectangle  prevCursorRect =
                               scaledCursorRect(hostCursorRect, hostCursorPos);
                CursorDefn  cursorDefn = cursorDefnVec[cursorDefnIdx];

                hostCursorRect
                    .setBounds(hostCursorPos.x - cursorDefn.hotspotX,
                               hostCursorPos.y - cursorDefn.hotspotY,
                               cursorDefn.width, cursorDefn.height);

                hostCursorImg = cursorDefn.image;

                repaintArea(prevCursorRect);
                repaintArea(scaledCursorRect(hostCursorRect, hostCursorPos));
            }
            Debug.lockLeave(this, "cursorChanged", "AppShare display lock", this);
        }
        else
        {                     // custom cursor not yet defined:  use default
            Debug.lockEnter(this, "cursorChanged", "AppShare display lock", this);

            synchronized (this)
            {
                Rectangle  prevCursorRect =
                               scaledCursorRect(hostCursorRect, hostCursorPos);

                hostCursorRect
                    .setBounds(hostCursorPos.x, hostCursorPos.y,
                               dftCursorImg.getWidth(null), dftCursorImg.getHeight(null));

                hostCursorImg = dftCursorImg;

                repaintArea(prevCursorRect);
                repaintArea(scaledCursorRect(hostCursorRect, hostCursorPos));
            }
            Debug.lockLeave(this, "cursorChanged", "AppShare display lock", this);
        }
    }


    /**
     * Creates or replaces a custom cursor image indexed by this event's
     * custom cursor index. If this cursor index was previously defined,
     * the old image is discarded.
     *
     * @param  e
     *              the event that details the newly defined custom cursor
     */
    public void cursorDefined(final CursorDefinitionEvent  e)
    {
        int    cursorDefnIdx = e.getIndex();
        int    cursorWidth = e.getWidth();
        int    cursorHeight = e.getHeight();
        int    hotspotX = e.getHotspotX();
        int    hotspotY = e.getHotspotY();
        short[]  pixels = e.getPixels();
        int      pixelCnt = cursorWidth * cursorHeight;

        if (cursorDefnIdx < 0 || cursorDefnIdx >= cursorDefnVec.length
            || cursorWidth < 0 || cursorHeight < 0 || pixels == null
            || (long) cursorWidth * cursorHeight > pixels.length)
        {
            return;
        }

        //--Use a 32-bit image source to generate the cursor

        int[]  cursorPix = new int[cursorWidth * cursorHeight];
        int    cursorPixIdx = 0;

        for (int pixelIdx = 0; pixelIdx < pixelCnt; pixelIdx++)
        {
            short  pixel15 = pixels[pixelIdx];

            cursorPix[cursorPixIdx++] =
                (pixel15 < 0) ? 0 : AppShareTileDecoder.expandColor(pixel15);
        }

        if (Thread.interrupted())
        {
            return;
        }

        MemoryImageSource memImgSrc =
             new MemoryImageSource(cursorWidth, cursorHeight, cursorPix, 0,
                                   cursorWidth);
        Image  cursorImg = createImage(memImgSrc);

        //--Attach it to the array slot and render it immediately

        Debug.lockEnter(this, "cursorDefined", "AppShare display lock", this);

        synchronized (this)
        {
            // Defining an index again reuses its CursorDefn and flushes the old image. Defining a
            // cursor also makes it the current host cursor.
            CursorDefn  cursorDefn = cursorDefnVec[cursorDefnIdx];

            if (cursorDefn == null)
            {
                cursorDefn = new CursorDefn();
                cursorDefnVec[cursorDefnIdx] = cursorDefn;
            }
            else                  // release old image
            {
                cursorDefn.image.flush();
            }
            cursorDefn.height = cursorHeight;
            cursorDefn.image = cursorImg;
            cursorDefn.hotspotX = hotspotX;
            cursorDefn.hotspotY = hotspotY;
            cursorDefn.width = cursorWidth;

            //--Render change immediately (new image has been inserted)

            Rectangle  prevCursorRect =
                           scaledCursorRect(hostCursorRect, hostCursorPos);

            hostCursorRect.setBounds(hostCursorPos.x - hotspotX, hostCursorPos.y - hotspotY,
                                     cursorWidth, cursorHeight);
            hostCursorImg = cursorImg;

            repaintArea(prevCursorRect);
            repaintArea(scaledCursorRect(hostCursorRect, hostCursorPos));
        }
        Debug.lockLeave(this, "cursorDefined", "AppShare display lock", this);
    }


    /**
     * Handles a move of the host custom cursor on the panel by repaint
     * the old cursor region of the panel and the new one.
     *
     * @param  e
     *              the event that details the new location of the custom cursor
     */
    public void cursorMoved(CursorMoveEvent  e)
    {
        int  x = e.getX();
        int  y = e.getY();

        if (AppShareDebug.CURSOR.show())
        {
            Debug.message(this, "cursorMoved", " => " + x + "," + y + " " + region);
        }

        //--If point is beyond observed area, don't move cursor at all

        if (!region.contains(x, y))
        {
            return;
        }

        //--Compute position relative to upper left hand corner

        x -= region.x;
        y -= region.y;

        //--Update the visible cursor

        Rectangle  prevCursorRect = null;
        Rectangle  newCursorRect = null;

        try
        {
            Debug.lockEnter(this, "cursorMoved", "AppShare display lock", this);

            synchronized (this)
            {
                prevCursorRect = scaledCursorRect(hostCursorRect, hostCursorPos);

                // With no cursor image yet, the default image is placed at the old position and
                // then moved along with it.
                if (hostCursorImg == null)
                {                 // Custom cursor was not known:  create rect
                    hostCursorRect
                        .setBounds(hostCursorPos.x, hostCursorPos.y,
                                   dftCursorImg.getWidth(null),
                                   dftCursorImg.getHeight(null));

                    hostCursorImg = dftCursorImg;
                }

                int  deltaX = x - hostCursorPos.x;
                int  deltaY = y - hostCursorPos.y;

                // Moving the position and the rectangle by the same delta keeps the hotspot offset
                // intact.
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

    private void repaintArea(final Rectangle area)
    {
        repaintArea(area.x, area.y, area.width, area.height);
    }

    /**
     * The parameters are final so the deferred repaint can capture them.
     */
    private void repaintArea(final int x, final int y, final int w, final int h)
    {
        if (UtilDebug.REPAINT_THREAD.show() && !SwingUtilities.isEventDispatchThread())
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
        {
            repaint(x, y, w, h);
        }
    }


    /**
     * Handles a set of tiles coming from the host: the set is broken up into tile
     * messages and the decoded tile dimensions are recorded so that a single
     * repaint call can be made for the set.
     *
     * @param  e
     *              the encoding data to decode
     */
    public void tilesEncoded(TilesEncodingEvent  e)
    {
        byte[]  buffer = e.getEncoding();
        int     bufLen = buffer.length;
        int     start = 0;
        int     nBytes = 0;

        AppShareTile      tile = new AppShareTile((short) 0, (short) 0, new int[256]);
        AppShareTileDesc  desc = null;

        //--Initial repaint area is empty

        int  minX = region.x + region.width;
        int  minY = region.y + region.height;
        int  maxX = region.x - 1;
        int  maxY = region.y - 1;

        getBackground().getRGB();

        if (AppShareDebug.TILE_INFO.show())
        {
            desc = new AppShareTileDesc();
        }

        //--Keep track of some statistics if that switch is set

        if (AppShareDebug.STATS.show())
        {
            totalTileBytes += bufLen;
            numTileMsgs += 1;
        }

        // Decode until the decoder reports no more tiles.
        decoding :
        while (true)
        {
            int                    orig = -999999;
            int                    tileOff = start;
            TileImageSource      localSrc = null;
            AppShareTileDecoder  localDecoder = null;

            // An interrupt abandons the remaining tiles without marking the frame complete or
            // repainting. Thread.interrupted() also clears the thread's interrupt status.
            if (Thread.interrupted())
            {
                return;
            }

            Debug.lockEnter(this, "tilesEncoded", "AppShare display lock", this);

            try
            {
                synchronized (this)
                {         //-- get handles that are safe to use
                    // Takes the decoder and source under the lock, then decodes outside it, so
                    // shutdown or an area change is not blocked for the whole buffer. A null
                    // decoder means the panel was shut down, and the rest of the buffer is dropped
                    // without frameComplete or a repaint.
                    if (decoder != null)
                    {
                        localDecoder = decoder;
                        localSrc = src;
                    }
                    else
                    {
                        if (AppShareDebug.TILE_INFO.show())
                        {
                            Debug.message(this, "tilesEncoded",
                                          "Asynchronous termination: discarding "
                                          + (buffer.length - start) + "/" + buffer.length
                                          + " bytes");
                        }
                        return;
                    }
                }
            }
            finally
            {
                Debug.lockLeave(this, "tilesEncoded", "AppShare display lock", this);
            }

            nBytes = localDecoder.decodeTileDefn(buffer, start, bufLen, desc, tile);
            // A non-positive byte count ends decoding. Any bytes still unconsumed are reported by
            // the exception at the end of this method, after the repaint.
            if (nBytes <= 0)
            {                    // No more "defns"
                break decoding;
            }
            start += nBytes;

            // Tiles are 16x16 pixels, matching the 256-int buffer reused for every tile, and row
            // and column are converted to global pixel coordinates. For example, a tile at row 1,
            // column 2 covers x 32-47 and y 16-31.
            int  x = tile.col * 16;
            int  y = tile.row * 16;
            int  w = 16;
            int  h = 16;

            //--Tile info debug message

            if (AppShareDebug.TILE_INFO.show())
            {
                orig = localDecoder.getHistory().lookupDuplicate(desc.defn);

                Debug.message(("Decoded @ " + tileOff + " " + nBytes
                               + " byte type " + AppShareTileDefn.typeName(desc.defn.type)
                               + " tile at " + tile.row + "," + tile.col + " global=["
                               + x + "," + y + "] window=[" + (x - region.x) + ","
                               + (y - region.y) + "] cache=" + orig));
            }

            //--Add the tile to the image source

            if (localSrc != null)
            {
                localSrc.setTile(tile, false);
            }

            //--Bleed the occupied area into the union area to repaint at end.
            //--The bounds of the tile are specified in global coordinates.
            //--Remember to shift them into the local coordinate system when
            //--doing the final repaint of the displayed area.

            if (y < minY)
            {
                minY = y;
            }
            if (x < minX)
            {
                minX = x;
            }
            // maxX and maxY are one past the last covered pixel, so maxX - minX is the width. For
            // example, a single tile at row 1, column 2 in a region at (0,0) repaints
            // (32,16,16,16).
            if (y + h > maxY)
            {
                maxY = y + h;
            }
            if (x + w > maxX)
            {
                maxX = x + w;
            }
        }

        // Mark the frame complete so the image source updates the image
        Debug.lockEnter(this, "tilesEncoded", "AppShare display lock", this);

        try
        {
            synchronized (this)
            {
                // Tiles set during the loop become visible in the image only once the frame is
                // marked complete.
                if (src != null)
                {
                    src.frameComplete();
                }
            }
        }
        finally
        {
            Debug.lockLeave(this, "tilesEncoded", "AppShare display lock", this);
        }

        //--Fix the area of change to be relative to local coordinates

        minX -= region.x;
        minY -= region.y;
        maxX -= region.x;
        maxY -= region.y;

        //--Clip right and bottom edge if oversized due to partial tiles

        if (maxX >= region.width)
        {
            maxX = region.width - 1;
        }
        if (maxY >= region.height)
        {
            maxY = region.height - 1;
        }

        //--Force minX and minY to be no less than zero.

        if (minX < 0)
        {
            minX = 0;
        }
        if (minY < 0)
        {
            minY = 0;
        }

        //--If scaling is on, scale the repaint area and repaint.
        //--Bounds are inclusive, so round minx and miny down and maxx and maxy up
        //--before calling repaint

        if (scaleToFit) // Repaint with scale
        {
            int  x1 = minX;
            int  y1 = minY;
            int  x2 = maxX;
            int  y2 = maxY;

            // The minimum is rounded down and the maximum up, so the scaled rectangle still covers
            // every changed pixel. For example, at a scale of 0.5, minX 33 becomes 16 and maxX 49
            // becomes 25.
            minX = (int) Math.floor(minX * scale);
            minY = (int) Math.floor(minY * scale);
            maxX = (int) Math.ceil(maxX * scale);
            maxY = (int) Math.ceil(maxY * scale);

            if (AppShareDebug.SCALE.show())
            {
                Debug.message(("Scaled repaint bounds: [" + x1 + "," + y1 + "] .. ["
                               + x2 + "," + y2 + "] by " + scale + " => [" + minX + ","
                               + minY + "] .. [" + maxX + "," + maxY
                               + "]"));
            }
        }

        //--Repaint the changed area.

        repaintArea(minX, minY, (maxX - minX), (maxY - minY));

        //--Exception:  unprocessed data was left over?

        if (start < bufLen)
        {
            // The thrown exception comes after the repaint, so tiles decoded before the leftover
            // bytes are still shown.
            throw new RuntimeException("Unprocessed tile encoding data left over: "
                                       + (bufLen - start) + " bytes");
        }
    }


    /**
     * Does nothing; tiles are drawn as they are decoded.
     *
     * @param  e
     */
    public void flushBufferedTiles(TilesEncodingEvent  e)
    {
    }


    /**
     * Returning true lets Tab keystrokes reach this panel's key listener rather than move the
     * focus.
     */
    public boolean  isManagingFocus()
    {
        return (true);
    }


    // Interface KeyListener
    public void keyPressed(KeyEvent  e)
    {
        if (AppShareDebug.KEYS.show())
        {
            Debug.message(this, "keyPressed",
                          "code=" + e.getKeyCode() + " " + KeyEvent.getKeyText(e.getKeyCode())
                          + " glyph=0x" + Integer.toHexString(e.getKeyChar() & 0xFFFF)
                          + (Character.
                             isISOControl(e.getKeyChar()) ? " " : " '" + e.getKeyChar()
                                                                  + "'") + " modifiers="
                          + KeyEvent.getKeyModifiersText(e.getModifiers()));
        }

        //--Disable platform-specific processing

        e.consume();

        //--Report key event to listeners

        if (inputEnabled && updateModifiers(true, e))
        {
            fireKeyInput(true, e);
        }
    }


    // Interface KeyListener
    public void keyReleased(KeyEvent  e)
    {
        if (AppShareDebug.KEYS.show())
        {
            Debug.message(this, "keyReleased",
                          "code=" + e.getKeyCode() + " " + KeyEvent.getKeyText(e.getKeyCode())
                          + " glyph=0x" + Integer.toHexString(e.getKeyChar() & 0xFFFF)
                          + (Character.
                             isISOControl(e.getKeyChar()) ? " " : " '" + e.getKeyChar()
                                                                  + "'") + " modifiers="
                          + KeyEvent.getKeyModifiersText(e.getModifiers()));
        }

        //--Disable platform-specific processing

        e.consume();

        //--Report key event to listeners

        if (inputEnabled && updateModifiers(false, e))
        {
            fireKeyInput(false, e);
        }
    }


    /**
     * Update the local cache of the modifier key states.  Any change
     * triggers a key event for the Shift, Ctrl, Alt, and Meta keys.
     * <p/>
     * For regular keys, missed modifier transitions are detected and the
     * appropriate modifier transitions are synthesized.
     *
     * @param  inDown
     *              <code>true</code> if key is logically going Down
     * @param  e
     * @return  <code>true</code> if the key event should be forwarded
     */
    private boolean  updateModifiers(boolean inDown, KeyEvent e)
    {
        int   code = e.getKeyCode();
        char  ch = e.getKeyChar();

        // Caps Lock and Num Lock are never forwarded.
        if ((code != KeyEvent.VK_CAPS_LOCK) && (code != KeyEvent.VK_NUM_LOCK))
        {
            if (code == KeyEvent.VK_SHIFT)
            {
                // A modifier key is forwarded only when its tracked state changes, so repeated
                // presses while held are not resent.
                if (inDown != shift)
                {
                    shift = inDown;
                    return (true);
                }
                return (false);
            }
            else if (code == KeyEvent.VK_CONTROL)
            {
                if (inDown != control)
                {
                    control = inDown;
                    return (true);
                }
                return (false);
            }
            else if (code == KeyEvent.VK_ALT)
            {
                if (inDown != alt)
                {
                    alt = inDown;
                    return (true);
                }
                return (false);
            }
            else if (code == KeyEvent.VK_META)
            {
                if (inDown != meta)
                {
                    meta = inDown;
                    return (true);
                }
                return (false);
            }
            else                  // regular glyph
            {
                //--Synthesize modifier transitions in case we missed Shift or
                //--other modifier presses

                if (Character.isUpperCase(ch))
                {
                    //--Detect (or force) shift being DOWN when doing an upper
                    //--case letter

                    if (!shift)
                    {
                        fireKeyInput(true, KeyEvent.VK_SHIFT, UNDEFINED_CHAR);
                        shift = true;
                    }

                    control = checkMod(e.isControlDown(), control, KeyEvent.VK_CONTROL);
                    alt = checkMod(e.isAltDown(), alt, KeyEvent.VK_ALT);
                    meta = checkMod(e.isMetaDown(), meta, KeyEvent.VK_META);
                }
                else if (Character.isLowerCase(ch))
                {
                    //--Detect (or force) shift being UP when doing an lower
                    //--case letter

                    if (shift)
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
                    //--We know nothing for certain; check everyone

                    shift = checkMod(e.isShiftDown(), shift, KeyEvent.VK_SHIFT);
                    control = checkMod(e.isControlDown(), control, KeyEvent.VK_CONTROL);
                    alt = checkMod(e.isAltDown(), alt, KeyEvent.VK_ALT);
                    meta = checkMod(e.isMetaDown(), meta, KeyEvent.VK_META);
                }
                return (true);
            }
        }

        return (false);
    }


    /**
     * Checks a modifier for a change, and fires a key input if the modifier
     * has indeed changed.
     *
     * @param  inDown
     *              the current state of the modifier being checked
     * @param  modDown
     *              the saved state of the modifier being checked
     * @param  code
     *              the key code of the modifier being checked
     * @return  the new state of the modifier
     * @see #updateModifiers(boolean, KeyEvent)
     */
    private boolean  checkMod(boolean inDown, boolean modDown, int code)
    {
        // Returns the new state, and the caller must store it; a key event is sent only when the
        // state changes.
        if (inDown != modDown)
        {
            fireKeyInput(inDown, code, UNDEFINED_CHAR);
            return (inDown);
        }
        return (modDown);
    }


    // Interface KeyListener
    public void keyTyped(KeyEvent  e)
    {
    }


    /**
     * Transforms MouseEvent coordinates from the scaled display back to host
     * image coordinates.
     *
     * @param  e
     */
    private void scaleMouseEvent(MouseEvent e)
    {
        // Maps display coordinates back to host-image coordinates, rounding to the nearest pixel.
        // For example, at a scale of 0.75, x 100 becomes 133. The event is changed in place, so
        // later handlers see the host-scale values.
        int x = (int) (e.getX() / scale + 0.5);
        int y = (int) (e.getY() / scale + 0.5);

        e.translatePoint(x - e.getX(), y - e.getY());
    }


    // Interface MouseListener
    public void mouseClicked(MouseEvent  e)
    {
        //-- Do nothing
    }


    // Interface MouseMotionListener
    public void mouseDragged(MouseEvent  e)
    {
        if (inputEnabled)
        {
            if (scaleToFit)
            {
                scaleMouseEvent(e);
            }
            fireMouseMoved(e);
        }
    }


    // Interface MouseListener
    public void mouseEntered(MouseEvent  e)
    {
        //-- Do nothing
    }


    // Interface MouseListener
    public void mouseExited(MouseEvent  e)
    {
        //-- Do nothing
    }


    // Interface MouseMotionListener
    public void mouseMoved(MouseEvent  e)
    {
        if (inputEnabled)
        {
            if (scaleToFit)
            {
                scaleMouseEvent(e);
            }
            fireMouseMoved(e);
        }
    }


    // Interface MouseListener
    public void mousePressed(MouseEvent  e)
    {
        if (inputEnabled)
        {
            if (scaleToFit)
            {
                scaleMouseEvent(e);
            }
            // Modifiers are synchronized before the button event, so the host sees, for example,
            // Ctrl held before the click.
            shift = checkMod(e.isShiftDown(), shift, KeyEvent.VK_SHIFT);
            control = checkMod(e.isControlDown(), control, KeyEvent.VK_CONTROL);
            alt = checkMod(e.isAltDown(), alt, KeyEvent.VK_ALT);
            meta = checkMod(e.isMetaDown(), meta, KeyEvent.VK_META);
            fireButtonInput(true, e);
        }
    }


    // Interface MouseListener
    public void mouseReleased(MouseEvent  e)
    {
        if (inputEnabled)
        {
            if (scaleToFit)
            {
                scaleMouseEvent(e);
            }
            shift = checkMod(e.isShiftDown(), shift, KeyEvent.VK_SHIFT);
            control = checkMod(e.isControlDown(), control, KeyEvent.VK_CONTROL);
            alt = checkMod(e.isAltDown(), alt, KeyEvent.VK_ALT);
            meta = checkMod(e.isMetaDown(), meta, KeyEvent.VK_META);
            fireButtonInput(false, e); //--false if button up
        }
    }


    /**
     * Renders the shared application and possibly its cursor to the panel.
     *
     * @param  gc
     *              the object to render onto
     */
    public void paintComponent(Graphics gc)
    {
        if (gc == null)
        {
            return;
        }

        try
        {
            Debug.lockEnter(this, "paintComponent", "AppShare display lock", this);

            synchronized (this)
            {
                if ((img != null) && (imgRect != null))
                {
                    int  imgWidth = imgRect.width;
                    int  imgHeight = imgRect.height;
                    int  cursorX = 0;
                    int  cursorY = 0;

                    if (hostCursorPos != null)
                    {
                        cursorX = hostCursorPos.x;
                        cursorY = hostCursorPos.y;
                    }

                    //--Scale image size and cursor position if scaling is on.

                    if (scaleToFit)
                    {
                        // Rounds to the nearest pixel. These sizes decide which strips of the
                        // panel are cleared and the target size when no transform is used.
                        imgWidth = (int) (imgWidth * scale + 0.5);
                        imgHeight = (int) (imgHeight * scale + .5);
                        cursorX = (int) (cursorX * scale + .5);
                        cursorY = (int) (cursorY * scale + .5);
                    }

                    //--Cover over any exposed background if the image
                    //--does not fill panel.

                    if (imgWidth < getWidth())
                    {
                        // Clears only the strips right of and below the image. The bottom-right
                        // corner is cleared by both calls.
                        gc.clearRect(imgWidth, 0, getWidth() - imgWidth, getHeight());
                    }
                    if (imgHeight < getHeight())
                    {
                        gc.clearRect(0, imgHeight, getWidth(), getHeight() - imgHeight);
                    }

                    //--Perform the image rendering
                    Object oldTransform = null;    // Handle for restoring transform
                    // With a scale transform available, the image is drawn at host size under the
                    // transform, and the transform is restored before the cursor is drawn.
                    // Otherwise drawImage stretches it to the rounded scaled size.
                    if (scaleToFit && CompatibleUIUtilities.supportScaleTransform())
                    {
                        oldTransform =
                            CompatibleUIUtilities.scaleTransform(scale, scale, gc);
                    }

                    if (scaleToFit && (oldTransform == null))
                    {
                        gc.drawImage(img, 0, 0, imgWidth, imgHeight, null);
                    }
                    else
                    {
                        gc.drawImage(img, 0, 0, null);
                        if (oldTransform != null)
                        {
                            CompatibleUIUtilities.applyTransform(oldTransform, gc);
                        }
                    }

                    if (hostCursorRect != null && hostCursorImg != null)
                    {

                        //--Compute the displayed frame; this needs to be added to
                        //--the actual cursor location to account for custom cursors
                        //--whose hot spot is different from the image bounds

                        int  dx = hostCursorRect.x - hostCursorPos.x;
                        int  dy = hostCursorRect.y - hostCursorPos.y;

                        gc.drawImage(hostCursorImg, cursorX + dx, cursorY + dy, null);
                    }
                }
                else
                {
                    // Blank out the background.
                    gc.clearRect(0, 0, getWidth(), getHeight());
                }
            }
        }
        catch (Throwable t)
        {               // Don't let exceptions out during paint
            Debug.exception(this, "paintComponent", t, true);
        }
        finally
        {
            Debug.lockLeave(this, "paintComponent", "AppShare display lock", this);
        }
    }


    /**
     * Brute force tool to return a copy of the indicated cursor rectangle scaled to
     * match the application sharing tool's global screen coordinates.
     *
     * @param  gRect
     * @param cPos
     * @return  either the original rectangle or a new one with the rectangle's
     *          upper left corner scaled
     */
    private Rectangle  scaledCursorRect(Rectangle gRect, Point cPos)
    {
        Rectangle  gSpace = new Rectangle(gRect);

        if (scaleToFit)
        {
            // Only the position is scaled: the hotspot is placed at its scaled location, and the
            // image keeps its unscaled size and offset, matching how paintComponent draws the
            // cursor. For example, at a scale of 0.5, cPos (200,100) with rect (190,95) gives
            // (90,45).
            gSpace.x = (int) (cPos.x * scale + 0.5) + gRect.x - cPos.x;
            gSpace.y = (int) (cPos.y * scale + 0.5) + gRect.y - cPos.y;
        }
        return (gSpace);
    }


    public Dimension getPreferredScrollableViewportSize()
    {
        return (getPreferredSize());
    }


    public int getScrollableUnitIncrement(Rectangle  visibleRect, int  orientation,
                                          int  direction)
    {
        // The step matches the 16-pixel tile size.
        return (16);
    }


    public int getScrollableBlockIncrement(Rectangle  visibleRect, int  orientation,
                                           int  direction)
    {
        // The visible extent is rounded down to whole tiles. For example, a height of 500 scrolls
        // by 496, and an extent under 16 gives 0.
        return (orientation == SwingConstants.VERTICAL
                ? (visibleRect.height / 16) * 16
                : (visibleRect.width / 16) * 16);
    }


    /**
     * The panel keeps its own width and height and scrolls instead of being stretched to the
     * viewport.
     */
    public boolean getScrollableTracksViewportWidth()
    {
        return (false);
    }


    public boolean getScrollableTracksViewportHeight()
    {
        return (false);
    }
}
