package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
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
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * This is a translucent window that displays an outline denoting the
 * current application sharing aperture.
 */
class ApertureFrame extends JFrame implements ActionListener
{
	/**
	 * Transparent color
	 */
	public static final Color TRANSPARENT = new Color(0, 0, 0, 0);

	/**
	 * Is Windows platform
	 */
	private static final boolean IS_WIN = Platform.getPlatform() == 1;

	/**
	 * Is Mac 10.5+ platform
	 */
	private static final boolean MAC_LEOPARD = Platform.checkOSVersion(
			202, "10.5+");

	/**
	 * Is JRE 1.6 u10+
	 */
	private static final boolean JAVA_6U10 = Platform.checkJavaVersion("1.6.0_10+");

	/**
	 * Alpha issue for X11 platforms
	 */
	private static final boolean X11_ALPHA_ISSUE = Platform.getPlatform() == 3;

	/**
	 * Is capable of aperture display
	 */
	private static boolean available;

	/**
	 * Computed once when the class loads; every later availability check reads this cached flag.
	 */
	static
	{
		if (JAVA_6U10)
		{
			// Check for per-pixel translucency support
			available = checkPerPixelTranslucency();
		}
		else if (MAC_LEOPARD)
		{
			// Translucency is always available on the Mac in 10.5+
			available = true;
		}
		else
			available = false;
	}

	/**
	 * Returns <code>true</code> if this platform's set-up allows for the formation of an
	 * aperture window, otherwise <code>false</code>.
	 * 
	 * @return <code>true</code> to use an Aperture window,
	 *         <code>false</code> if not supported
	 */
	public static boolean isAvailable()
	{
		return available;
	}

	/**
	 * Check for per-pixel translucency support in the JRE.
	 * 
	 * @return <code>true</code> if per-pixel translucency is supported
	 *         in the running JVM.
	 */
	private static boolean checkPerPixelTranslucency()
	{
		if (JAVA_6U10)
		{
			try
			{
				// Reflection lets this class load on JREs without com.sun.awt. A missing class or
				// method lands in the catch below and yields false.
				Class<?> cls = Class.forName("com.sun.awt.AWTUtilities"); //$NON-NLS-1$
				@SuppressWarnings("unchecked")
				final Class trns = Class.forName("com.sun.awt.AWTUtilities$Translucency");	//$NON-NLS-1$
				Method mthd = cls.getMethod("isTranslucencySupported", //$NON-NLS-1$
					new Class[] { trns });
				Field fld = trns.getField("PERPIXEL_TRANSLUCENT"); //$NON-NLS-1$
				Boolean result = (Boolean)mthd.invoke(null,
					new Object[] { fld.get(null) });
				if (!result.booleanValue())
				{
					Debug.message(ApertureFrame.class, "checkPerPixelTranslucency", //$NON-NLS-1$
						"Per-pixel translucency not supported by JRE."); //$NON-NLS-1$
					return false;
				}

				return true;
			}
			catch (Throwable t)
			{
				Debug.message(ApertureFrame.class, "checkPerPixelTranslucency", //$NON-NLS-1$
					Debug.getStackTrace(t));
			}
		}

		return false;
	}

	/**
	 * Check that the passed graphics configuration has translucency support.
	 * 
	 * @param gc
	 *        the graphics configuration to check
	 * @return <code>true</code> if translucency is available
	 */
	private static boolean isCapable(GraphicsConfiguration gc)
	{
		// Without AWTUtilities there is nothing to ask, so no configuration is reported as
		// capable.
		if (!JAVA_6U10)
			return false;

		try
		{
			Class<?> cls = Class.forName("com.sun.awt.AWTUtilities"); //$NON-NLS-1$
			Method mthd = cls.getMethod("isTranslucencyCapable", //$NON-NLS-1$
				new Class[] { GraphicsConfiguration.class });
			Boolean result = (Boolean)mthd.invoke(null,
				new Object[] { gc });
			if (!result.booleanValue())
				return false;

			return true;
		}
		catch (Throwable t)
		{
			Debug.message(ApertureFrame.class, "isCapable", Debug.getStackTrace(t)); //$NON-NLS-1$
		}

		return false;
	}

	/**
	 * Find a compatible graphics configuration for the given display.
	 * 
	 * @param gDev
	 *        the display to find the configuration for
	 * @return the <code>GraphicsConfiguration</code> to use
	 * @throws UnsupportedOperationException
	 *         if no configuration was found that supports translucent windows
	 *         of the appropriate type for the current platform.
	 */
	static GraphicsConfiguration getCompatibleGC(GraphicsDevice gDev)
		throws UnsupportedOperationException
	{
		if (!isAvailable())
			throw new UnsupportedOperationException("Not supported on this platform."); //$NON-NLS-1$

		if (gDev == null)
		{
			GraphicsEnvironment gEnv = GraphicsEnvironment
				.getLocalGraphicsEnvironment();
			gDev = gEnv.getDefaultScreenDevice();
		}

		GraphicsConfiguration gc = gDev.getDefaultConfiguration();

		// The Mac path has no capability query, so the default configuration is taken as is.
		if (!JAVA_6U10)
			return gc;

		Rectangle bounds = gc.getBounds();

		if (isCapable(gc))
			return gc;

		GraphicsConfiguration[] gcList = gDev.getConfigurations();

		// Only configurations with the same bounds as the default are accepted, so the frame stays
		// on the same screen area.
		for (int ix = 0; ix < gcList.length; ix++)
		{
			gc = gcList[ix];
			if (bounds.equals(gc.getBounds()) && isCapable(gc))
				return gc;
		}

		Debug.message(ApertureFrame.class, "getCompatibleGC", //$NON-NLS-1$
			"No translucency capable configuration available."); //$NON-NLS-1$

		// This exception propagates out of the ApertureFrame constructor through its super call.
		throw new UnsupportedOperationException("No translucency capable GC"); //$NON-NLS-1$
	}

	/**
	 * Private translatable resource accessor
	 */
	private I18n i18n = new I18n(this);

	/**
	 * Main background pane
	 */
	private AperturePane mainPane = null;

	/**
	 * The parent host
	 */
	private AppSharingHost host = null;

	/**
	 * Stop button
	 */
	private JButton stopBtn = new JButton();

	/**
	 * Pause button
	 */
	private JToggleButton pauseBtn = new JToggleButton();

	/**
	 * Snapshot button
	 */
	private JButton snapBtn = new JButton();

	/**
	 * Create an application sharing aperture window
	 * 
	 * @param host
	 *        the application sharing host
	 * @param outline
	 *        the outline color
	 * @param dispBounds
	 *        the desktop display bounds
	 * @throws UnsupportedOperationException
	 *         if no configuration was found that supports translucent windows
	 *         of the appropriate type for the current platform.
	 */
	public ApertureFrame(AppSharingHost host, Color outline, Rectangle dispBounds)
		throws UnsupportedOperationException
	{
		// Call the super constructor
		super(getCompatibleGC(null));

		// Save parameters
		this.host = host;

		// Set always on top
		setAlwaysOnTop(true);

		// Set no focus capability if supported
		setFocusableWindowState(false);

		// Undecorated (transparent)
		setUndecorated(true);

		// Make transparent
		makeTransparent();

		// Set empty initial bounds
		setWindowShape(new Rectangle(0, 0, 0, 0));

		// Enable window events
		enableEvents(WindowEvent.WINDOW_OPENED |
				WindowEvent.WINDOW_CLOSED);

		// Create main background pane
		mainPane = new AperturePane();
		// Must come before setLineWidth so the first layout already sees the display bounds.
		mainPane.setDisplayBounds(dispBounds);
		mainPane.setLineWidth(3);

		Icon icon;
		// Opaque icon variants are used on X11 unless the debug flag asks for the translucent
		// ones.
		if (X11_ALPHA_ISSUE && !AppShareDebug.AOI_BUTTONS.show())
			icon = i18n.getIcon(StringsProperties.APPSHARINGHOST_APERTUREPANEOPAQUESTOPICON);
		else
			icon = i18n.getIcon(StringsProperties.APPSHARINGHOST_APERTUREPANESTOPICON);
		stopBtn.setIcon(icon);
		stopBtn.setMargin(new Insets(0, 0, 0, 0));
		stopBtn.setToolTipText(i18n
			.getString(StringsProperties.APPSHARINGHOST_APERTUREPANESTOPTIP));
		stopBtn.setFocusable(false);
		stopBtn.addActionListener(this);

		if (X11_ALPHA_ISSUE && !AppShareDebug.AOI_BUTTONS.show())
		{
			icon = i18n.getIcon(StringsProperties.APPSHARINGHOST_APERTUREPANEOPAQUEPAUSEICON);
			pauseBtn.setIcon(icon);
			icon = i18n.getIcon(StringsProperties.APPSHARINGHOST_APERTUREPANEOPAQUESELECTEDPAUSEICON);
			pauseBtn.setSelectedIcon(icon);
		}
		else
		{
			icon = i18n.getIcon(StringsProperties.APPSHARINGHOST_APERTUREPANEPAUSEICON);
			pauseBtn.setIcon(icon);
		}
		pauseBtn.setMargin(new Insets(0, 0, 0, 0));
		pauseBtn.setToolTipText(i18n
			.getString(StringsProperties.APPSHARINGHOST_APERTUREPANEPAUSETIP));
		pauseBtn.setFocusable(false);
		pauseBtn.addActionListener(this);

		if (X11_ALPHA_ISSUE && !AppShareDebug.AOI_BUTTONS.show())
			icon = i18n.getIcon(StringsProperties.APPSHARINGHOST_APERTUREPANEOPAQUESNAPSHOTICON);
		else
			icon = i18n.getIcon(StringsProperties.APPSHARINGHOST_APERTUREPANESNAPSHOTICON);
		snapBtn.setIcon(icon);
		snapBtn.setMargin(new Insets(0, 0, 0, 0));
		snapBtn.setToolTipText(i18n
			.getString(StringsProperties.APPSHARINGHOST_APERTUREPANESNAPSHOTTIP));
		snapBtn.setFocusable(false);
		snapBtn.addActionListener(this);

		mainPane.add(stopBtn);
		mainPane.add(pauseBtn);
		// The rigid area counts as a child in doLayout, so its 8 pixels plus gap widen the button
		// strip.
		mainPane.add(Box.createRigidArea(new Dimension(8, 8)));
		mainPane.add(snapBtn);

		// Set up the main content pane
		setContentPane(mainPane);

		// Set the outline color
		setOutlineColor(outline);
	}

	/**
	 * Set the displayed aperture within the desktop
	 * 
	 * @param aperture
	 *        the desktop area of interest
	 */
	public void setAperture(Rectangle aperture)
	{
		mainPane.setAperture(aperture);
		// The layout and window shape are rebuilt later on the event thread, not in this call.
		Debug.swingInvokeLater(validator);
		if (AppShareDebug.AOI_DISPLAY.show())
			Debug.message(this, "setAperture", "aperture=" + aperture //$NON-NLS-1$ //$NON-NLS-2$
				+ " bounds=" + getBounds()); //$NON-NLS-1$
	}

	/**
	 * Set the outline color of the displayed aperture. Put some transparency
	 * in to soften things (unless on an X11 platform)
	 * 
	 * @param c
	 *        the outline color
	 */
	public void setOutlineColor(Color c)
	{
		Color paintCol = c;
		if (!X11_ALPHA_ISSUE)
			paintCol = new Color(c.getRed(), c.getGreen(), c.getBlue(), 192);
		mainPane.setForeground(paintCol);
	}

	/**
	 * Set the pause state button displays
	 * 
	 * @param paused
	 *        <code>true</code> to display 'paused' state
	 */
	public void setPauseState(boolean paused)
	{
		// setSelected fires no ActionEvent, so this does not call back into host.doPause.
		if (pauseBtn.isSelected() != paused)
			pauseBtn.setSelected(paused);
	}

	/**
	 * Process actions from the buttons
	 * 
	 * @param ev
	 *        the action event
	 */
	public void actionPerformed(ActionEvent ev)
	{
		Object src = ev.getSource();
		// The toggle button has already flipped when this runs, so isSelected is the new state.
		if (src == stopBtn)
			host.fireShutDown(0);
		else if (src == pauseBtn)
			host.doPause(pauseBtn.isSelected());
		else if (src == snapBtn)
			host.doSnapshot();
	}

	/**
	 * When opened, set the ignored window to this aperture window
	 * 
	 * @param ev
	 *        the window event
	 */
	@Override
	protected void processWindowEvent(WindowEvent ev)
	{
		// Call super class method
		super.processWindowEvent(ev);

		try
		{
			// Switch on event ID
			switch (ev.getID())
			{
				case WindowEvent.WINDOW_OPENED:
					// Deferred to the event queue so the host sees the window after opening has
					// finished.
					Debug.swingInvokeLater(openHandler);
					break;

				case WindowEvent.WINDOW_CLOSED:
					host.setIgnoredWindow(null);
			}
		}
		catch (Throwable t)
		{
			Debug.message(this, "processWindowEvent", //$NON-NLS-1$
				"Error handling window event: " + ev.paramString() //$NON-NLS-1$
					+ "\n" + Debug.getStackTrace(t)); //$NON-NLS-1$
			// Any failure while handling open or close removes the aperture rather than leaving it
			// half set up.
			host.hideAperture();
		}
	}

	/**
	 * Set's this frame's underlying window to be transparent.
	 */
	private void makeTransparent()
	{
		if (JAVA_6U10)
		{
			try
			{
				Class<?> cls = Class.forName("com.sun.awt.AWTUtilities"); //$NON-NLS-1$
				Method mthd = cls.getMethod("setWindowOpaque", //$NON-NLS-1$
					new Class[] { Window.class, boolean.class });
				mthd.invoke(null, new Object[] { this, Boolean.FALSE });
			}
			catch (Throwable t)
			{
				// Wrapped so the constructor fails with the UnsupportedOperationException it
				// declares.
				throw new UnsupportedOperationException("Java 6u10 setWindowOpaque failed", t); //$NON-NLS-1$
			}
		}
		else if (MAC_LEOPARD)
		{
			setBackground(TRANSPARENT);
		}

		// Set on every platform, whatever the outcome of the branches above.
		getRootPane().putClientProperty("apple.awt.draggableWindowBackground", //$NON-NLS-1$
			Boolean.FALSE);
	}

	/**
	 * Set the visible shape of this window.
	 * 
	 * @param area
	 *        the shape to display, in screen coordinates
	 */
	void setWindowShape(Area area)
	{
		if (area == null)
		{
			setWindowShape(new Rectangle(0, 0, 0, 0));
			return;
		}

		// An empty area leaves the window at zero size at the origin.
		Rectangle r = area.getBounds();
		if (r.isEmpty())
			r.setBounds(0, 0, 0, 0);

		setBounds(r);

		// Translate the area to the origin
		double dx = -r.x;
		double dy = -r.y;

		AffineTransform transform = AffineTransform.getTranslateInstance(dx, dy);
		// Transforms the caller's Area in place; callers must not reuse it in screen coordinates.
		area.transform(transform);

		// The window bounds are already set, so the shape is relative to the window origin.
		setWindowShapeReflected(area);
	}

	/**
	 * Set the visible shape of this window.
	 * 
	 * @param r
	 *        the shape to display, in screen coordinates
	 */
	void setWindowShape(Rectangle r)
	{
		if (r == null)
			r = new Rectangle(0, 0, 0, 0);

		// setBounds comes first because the shape is given relative to the window's top-left
		// corner.
		setBounds(r);

		// Translate the rectangle to the origin
		r.setLocation(0, 0);
		setWindowShapeReflected(r);
	}

	/**
	 * Reflectively access Java 6 com.sun.awt. AWTUtilities.setWindowShape()
	 * 
	 * @param s
	 *        the shape to display, relative to the window origin
	 */
	@SuppressWarnings("unchecked")
	private void setWindowShapeReflected(Shape s)
	{
		if (!JAVA_6U10)
			return;

		if (IS_WIN)
		{
			// Toggle always-on-top so the frame repaints
			setAlwaysOnTop(false);
			setAlwaysOnTop(true);
		}

		try
		{
			// Use reflection to avoid compiling sun-specific api
			Class<?> cls = Class.forName("com.sun.awt.AWTUtilities"); //$NON-NLS-1$
			Method mthd = cls.getMethod("setWindowShape", //$NON-NLS-1$
				new Class[] { Window.class, Shape.class });
			mthd.invoke(null, new Object[] { this, s });
		}
		catch (Throwable t)
		{
			// On Mac 10.5+ without the 6u10 API this is expected to fail, so it is logged only
			// when debugging.
			if (!MAC_LEOPARD || AppShareDebug.AOI_DISPLAY.show())
				Debug.message(this, "setWindowShape", Debug.getStackTrace(t)); //$NON-NLS-1$
		}
	}

	/**
	 * Handler to fire when our window is opened
	 */
	private Runnable openHandler = new Runnable()
	{
		public void run()
		{
			try
			{
				host.setIgnoredWindow(ApertureFrame.this);

				// Set an occasional repaint on this frame to get the
				// buttons to update for transparent aperture
				Runnable updater = new Runnable()
				{
					public void run()
					{
						mainPane.repaint();
					}
				};

				// One shot: a single extra repaint 500 ms after opening.
				LightweightTimer forcedUpdate = new LightweightTimer((byte) 2, updater);
				forcedUpdate.scheduleIn(500L);
			}
			catch (Throwable t)
			{
				// Re-posts itself with no retry limit until setIgnoredWindow succeeds.
				Debug.swingInvokeLater(this);
			}
		}
	};

	/**
	 * Handler to fire when we need to re-validate the display layout
	 */
	private Runnable validator = new Runnable()
	{
		private Runnable repainter = new Runnable()
		{
			public void run()
			{
				mainPane.repaint();
			}
		};

		private LightweightTimer repaintTimer = new LightweightTimer(repainter);

		public void run()
		{
			mainPane.validate();
			// Window bounds follow the opaque area, and doLayout positions children relative to
			// those bounds, so validate must run first.
			setWindowShape(mainPane.getOpaqueArea());
			mainPane.repaint();
			// A second repaint 150 ms later; the same timer is reused on each call.
			repaintTimer.scheduleIn(150L);
		}
	};

	/**
	 * This subclass of JPanel exists so it can be guaranteed not to paint its
	 * background behind its children.
	 */
	class AperturePane extends JPanel
	{
		/**
		 * Desktop display bounds
		 */
		private final Rectangle display = new Rectangle();

		/**
		 * Current aperture area
		 */
		private final Rectangle area = new Rectangle();

		/**
		 * The bounds of the children
		 */
		private final Rectangle childBounds = new Rectangle();

		/**
		 * Aperture line width
		 */
		private int lineWidth = 1;

		/**
		 * Drawing stroke
		 */
		private Stroke stroke = null;

		/**
		 * Construct an aperture display that does not draw
		 */
		public AperturePane()
		{
			this(null);
		}

		/**
		 * Construct an aperture display that draws the outline of the provided
		 * aperture bounds
		 * 
		 * @param aoi
		 *        the aperture bounds
		 */
		public AperturePane(Rectangle aoi)
		{
			super(null);
			// The pane paints translucent pixels directly, so it does not use Swing double
			// buffering.
			setDoubleBuffered(false);

			// Don't paint the background
			setOpaque(false);

			// A null aperture clears the area, so the default pane draws nothing.
			setAperture(aoi);
		}

		/**
		 * Set the bounds defining the desktop display
		 * 
		 * @param dispBounds
		 *        the desktop display bounds
		 */
		void setDisplayBounds(Rectangle dispBounds)
		{
			display.setBounds(dispBounds);
		}

		/**
		 * Set the outline line width
		 * 
		 * @param w
		 *        the width to set
		 */
		public void setLineWidth(int w)
		{
			lineWidth = w;
			stroke = new BasicStroke(lineWidth);
			invalidate();
			repaint();
			// The line width changes both the outline ring and the child placement, so the window
			// shape must be rebuilt.
			Debug.swingInvokeLater(validator);
		}

		/**
		 * Return a shape that covers this instance's opaque areas
		 * 
		 * @return the shape covering opaque areas
		 */
		public Area getOpaqueArea()
		{
			// An empty or full-display aperture yields an empty Area, which shrinks the window to
			// zero size.
			if (area.isEmpty())
				return new Area();

			if (area.equals(display))
				return new Area();

			Rectangle r = new Rectangle(area);
			r.x -= lineWidth;
			r.y -= lineWidth;
			// Example: area (100,50,200,100) with lineWidth 3 gives r (97,47,207,107). After
			// subtracting the area, the ring is 3 px on top and left and 4 px on right and bottom.
			r.width += (2 * lineWidth) + 1;
			r.height += (2 * lineWidth) + 1;

			Area result = new Area(r);

			result.subtract(new Area(area));

			if (!childBounds.isEmpty())
				result.add(new Area(childBounds));

			return result;
		}

		/**
		 * Set the displayed aperture
		 * 
		 * @param aoi
		 *        the bounds to displayed
		 */
		public void setAperture(Rectangle aoi)
		{
			// An unchanged aperture returns early so no layout is triggered; null always clears.
			if ((aoi != null) && area.equals(aoi))
				return;

			if (aoi == null)
				area.setBounds(0, 0, 0, 0);
			else
				area.setBounds(aoi);

			invalidate();
		}

		/**
		 * Override to do free-standing layout of the sub-components
		 */
		@Override
		public void doLayout()
		{
			// Check for no components
			if (getComponentCount() == 0)
			{
				childBounds.setBounds(area.x, area.y, 0, 0);
				if (AppShareDebug.AOI_DISPLAY.show())
					Debug.message(this, "doLayout", //$NON-NLS-1$
						"No children: aperture=" //$NON-NLS-1$
							+ area + " children=" //$NON-NLS-1$
							+ childBounds + " display=" //$NON-NLS-1$
							+ display);
				return;
			}

			// Compute area insets
			Insets insets = getDisplayInsets();
			int layoutX = display.x + insets.left;
			int layoutY = display.y + insets.top;
			int layoutW = display.width - insets.left - insets.right;
			int layoutH = display.height - insets.top - insets.bottom;

			// Determine the bounds of all components
			int totalWidth = 0;
			int totalHeight = 0;
			int maxWidth = 0;
			int maxHeight = 0;
			Component[] cmp = getComponents();
			for (int ix = 0; ix < cmp.length; ix++)
			{
				Dimension size = cmp[ix].getPreferredSize();
				// Each child adds one pixel of gap, matching the one-pixel step used when placing
				// them below.
				totalWidth += size.width + 1;
				totalHeight += size.height + 1;
				if (size.width > maxWidth)
					maxWidth = size.width;
				if (size.height > maxHeight)
					maxHeight = size.height;
			}

			// Find position. Default to invisible child area.
			int x = 0x8000;
			int y = 0x8000;

			// Default to horizontal flow
			boolean vertical = false;

			if (area.isEmpty())
			{
				childBounds.setBounds(area.x, area.y,
					0, 0);
			}

			// If there's enough room above, flow rightward
			else if ((area.y - layoutY - lineWidth) > maxHeight)
			{
				vertical = false;
				// Clamped so the row ends at the usable right edge. Example: usable width 1920
				// from 0, strip 120, area.x 1850 gives x 1800.
				x = Math.min(area.x, layoutX + layoutW - totalWidth);
				y = area.y - lineWidth - maxHeight - 1;
				// The child plate is grown by lineWidth so it joins the outline ring into one
				// opaque shape.
				childBounds.setBounds(x - lineWidth,
					y - lineWidth, totalWidth + lineWidth + 1,
					maxHeight + lineWidth + 1);
			}

			// If there's enough room below, flow rightward
			else if ((layoutH - (area.y + area.height - layoutY) - lineWidth) > maxHeight)
			{
				vertical = false;
				x = Math.min(area.x, layoutX + layoutW - totalWidth);
				y = area.y + area.height + lineWidth;
				childBounds.setBounds(x - lineWidth, y + 1,
					totalWidth + lineWidth + 1, maxHeight + lineWidth - 1);
			}

			// If there's enough room to the left flow downward
			else if ((area.x - layoutX - lineWidth) > maxWidth)
			{
				vertical = true;
				x = area.x - lineWidth - maxWidth - 1;
				y = Math.min(area.y, layoutY + layoutH - totalHeight);
				childBounds.setBounds(x - lineWidth,
					y - lineWidth, maxWidth + lineWidth + 1,
					totalHeight + lineWidth + 1);
			}
			// If there's enough room to the right flow downward
			else if ((layoutW - (area.x + area.width - layoutX) - lineWidth) > maxWidth)
			{
				vertical = true;
				x = area.x + area.width + lineWidth;
				y = Math.min(area.y, layoutY + layoutH - totalHeight);
				childBounds.setBounds(x + 1, y - lineWidth,
					maxWidth + lineWidth - 1, totalHeight + lineWidth + 1);
			}

			else
			{
				childBounds.setBounds(area.x, area.y,
					0, 0);
			}

			// Compensate for my bounds
			Rectangle win = getOpaqueArea().getBounds();
			x -= win.x;
			y -= win.y;

			// Move children on to display
			for (int ix = 0; ix < cmp.length; ix++)
			{
				Dimension size = cmp[ix].getPreferredSize();
				cmp[ix].setBounds(x, y, size.width, size.height);
				if (vertical)
					y += size.height + 1;
				else
					x += size.width + 1;
			}

			if (AppShareDebug.AOI_DISPLAY.show())
				Debug.message(this, "doLayout", //$NON-NLS-1$
					"aperture=" + area + " children=" //$NON-NLS-1$ //$NON-NLS-2$
						+ childBounds + " display=" + display //$NON-NLS-1$
						+ " insets=" + insets //$NON-NLS-1$
						+ " bounds=" + win); //$NON-NLS-1$
		}

		/**
		 * Clears the pane to transparent, then draws the aperture outline and
		 * the background of the child area.
		 */
		@Override
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);

			Graphics2D g2 = null;

			try
			{
				g2 = (Graphics2D)g.create();

				// Clear the graphics completely with transparency
				Composite origComposite = g2.getComposite();
				try
				{
					// Src replaces pixels outright; drawing a transparent colour with the default
					// SrcOver would leave old content visible.
					g2.setComposite(AlphaComposite.Src);
					g2.setColor(TRANSPARENT);
					g2.fillRect(0, 0, getWidth(), getHeight());
				}
				finally
				{
					g2.setComposite(origComposite);
				}

				if (area.isEmpty())
					return;

				// Set the drawing stroke
				if (stroke != null)
					g2.setStroke(stroke);

				// Adjust for my position
				Point origin = getLocationOnScreen();

				g2.setColor(getForeground());
				// The stroke is centred on the path. With lineWidth 3 and area.x 100, the left
				// edge at 98 covers about pixels 97 to 99, inside the ring and outside the
				// aperture.
				g2.drawRect(area.x - lineWidth + 1 - origin.x,
					area.y - lineWidth + 1 - origin.y,
					area.width + (lineWidth * 2) - 2,
					area.height + (lineWidth * 2) - 2);

				if (!childBounds.isEmpty())
					g2.fillRect(childBounds.x - origin.x, childBounds.y - origin.y,
						childBounds.width, childBounds.height);
			}
			finally
			{
				if (g2 != null)
					g2.dispose();
			}
		}

		/**
		 * Returns the insets of this component's containing screen area.
		 * 
		 * @return insets for our configuration
		 */
		private Insets getDisplayInsets()
		{
			Insets result = null;
			GraphicsConfiguration gc = getGraphicsConfiguration();
			// The configuration is null until the pane is in a frame; zero insets are used then.
			if (gc != null)
				result = Toolkit.getDefaultToolkit().getScreenInsets(gc);

			if (result == null)
				result = new Insets(0, 0, 0, 0);

			return result;
		}
	}
}
