/*
 * Arranges the main window of a VClass app in one of eight layout variants and places each
 * module's window inside it. The variant chosen in the constructor sets the column geometry of a
 * VClassLayout and per-variant flags: dock side, presentation support and a stacked status bar.
 * attach() builds the main content pane (tool bar, desktop pane, bottom pane) and a
 * VClassLayoutMgr. Each layout() call then runs a one-time initial placement followed by regular
 * passes that also dock and restore frames. Each module gets a ModuleData record, keyed by module
 * name, holding an internal frame plus bordered panel or a MultimediaFrame dialog, and view
 * locking moves non-transient components between frame and panel. Presentation mode swaps the
 * whole content pane for one module's component plus an opt-out button, and presentationTerminate
 * puts everything back.
 */
package com.dormelio.vclass.client.layout;

import com.dormelio.compatibility.CDialog;
import com.dormelio.groupware.ModularAppSizeNegotiator;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.imps.DockingAPI;
import com.dormelio.groupware.imps.LayoutLockingAPI;
import com.dormelio.groupware.imps.PresentationLayoutAPI;
import com.dormelio.gui.component.AlphaIcon;
import com.dormelio.gui.component.BadgedIcon;
import com.dormelio.gui.component.LabeledBorder;
import com.dormelio.imps.Imps;
import com.dormelio.platform.Platform;
import com.dormelio.gui.PlatformTheme;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.vclass.VClassFlags;
import com.dormelio.vclass.client.AbstractLayoutController;
import com.dormelio.vclass.client.AbstractModularApp;
import com.dormelio.vclass.client.ModInfo;
import com.dormelio.vclass.client.VClass;
import com.dormelio.vclass.client.VClassToolPanel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.plaf.InternalFrameUI;
import javax.swing.plaf.basic.BasicInternalFrameUI;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Also acts as the LayoutLockingAPI provider: attach registers this instance with Imps and detach
 * revokes it, so the lock calls below are reachable from other code only while attached.
 */
public class VClassLayoutController extends AbstractLayoutController implements LayoutLockingAPI
{
	/**
	 * Variant 0 passes through initLayout and setLayout without configuring anything, leaving
	 * layoutID null and no columns.
	 */
	protected static final int NONE = 0;
	
	/**
	 * Variant codes accepted by the constructor; setLayout maps each one to the matching string ID
	 * below.
	 */
	public static final int STD_LAYOUT = 1;
	public static final int WIDE_LAYOUT = 2;
	public static final int TALL_LAYOUT = 3;
	public static final int MIN_LAYOUT = 4;
	public static final int FLAT_LAYOUT = 5;
	public static final int DOCK_LEFT_LAYOUT = 6;
	public static final int DOCK_RIGHT_LAYOUT = 7;
	public static final int WHITEBOARD_LAYOUT = 8;
	
	/**
	 * IDs are spliced into i18n keys, so STD_LAYOUT_ID gives the menu key
	 * VClassLayoutController.stdLayoutMenu and the tip key VClassLayoutController.stdLayoutTip.
	 */
	public static final String STD_LAYOUT_ID = "std";
	public static final String WIDE_LAYOUT_ID = "wide";
	public static final String TALL_LAYOUT_ID = "tall";
	public static final String MIN_LAYOUT_ID = "min";
	public static final String FLAT_LAYOUT_ID = "flat";
	public static final String DOCK_LEFT_LAYOUT_ID = "dockLeft";
	public static final String DOCK_RIGHT_LAYOUT_ID = "dockRight";
	public static final String WHITEBOARD_LAYOUT_ID = "whiteboard";
	
	/**
	 * Minimum size put on the main root pane by attach and removed again by detach.
	 */
	private static final int MIN_WIDTH = 200;
	private static final int MIN_HEIGHT = 200;
	
	/**
	 * Opt-out icon alpha levels: dimmed at rest, raised after mouse motion, highest while the
	 * pointer is over the button; optOutTimer drops it back to rest OPT_OUT_REST_DELAY
	 * milliseconds after motion or exit.
	 */
	private static final float OPT_OUT_REST_ALPHA = 0.5f;
	private static final float OPT_OUT_MOVE_ALPHA = 0.8f;
	private static final float OPT_OUT_OVER_ALPHA = 0.95f;
	private static final int OPT_OUT_REST_DELAY = 2500;
	
	/**
	 * Milliseconds between frames of the presented-module icon cross-fade, so one full 20-step
	 * cycle takes 4 seconds.
	 */
	private static final int PRESENT_ANIME_INTERVAL = 200;
	
	/**
	 * One handler shared by all instances, created in the static initializer only when the
	 * platform supports docking; every use checks it for null.
	 */
	private static DockingHandler dockingAPI;
	
	/**
	 * UI holders for one module, stored in modules under the module name; setupContentModule fills
	 * frame, panel and border, setupIndependentModule fills dialog.
	 */
	private class ModuleData
	{
		public JInternalFrame frame;
		public CDialog dialog;
		public JPanel panel;
		public LabeledBorder border;
		
		/**
		 * Picks the holder that currently hosts the module: a dialog first, else the bordered
		 * panel when the view is locked and the module is not transient, else the internal frame,
		 * which is null for a record that never got one.
		 */
		public Container getModuleContainer(Module module)
		{
			if (dialog != null)
				return dialog;
			
			if (isViewLocked() && !module.isTransient())
				return panel;
			
			return frame;
		}
	}
	
	private int variant;
	private String layoutID;
	
	/**
	 * Column and pane geometry that layoutMgr.execute applies on every pass; setLayout assigns it
	 * and VClassLayout calls below register frames into it.
	 */
	protected VClassLayout layout;
	/**
	 * 'N' for the undocked variants, 'L' or 'R' for the docked ones; doLayout pushes it to the
	 * DockingHandler.
	 */
	private char dockMode;
	private JDesktopPane desktopPane = new JDesktopPane();
	/**
	 * Module name to ModuleData; entries are created lazily by the setup methods and are not
	 * removed by this class.
	 */
	private HashMap modules = new HashMap();
	/**
	 * False until the first layout() call runs doInitialLayout; before that, setViewLocked only
	 * records the requested state in initViewLocked.
	 */
	private boolean initialized = false;
	private boolean initViewLocked = true;
	private boolean isLocked = false;
	/**
	 * Window bounds captured just before docking; getNormalWindowBounds prefers them over the
	 * current bounds so detach can hand back the undocked size.
	 */
	private Rectangle undockedBounds;
	/**
	 * Created by attach only when the app has a main container; invalidate, doLayout,
	 * deiconifyFrames and getTrimmedSize dereference it.
	 */
	private VClassLayoutMgr layoutMgr;
	
	/**
	 * Built once and reused, so the instance detach removes is the same one attach added.
	 */
	private ComponentListener mainComponentListener;
	
	/**
	 * Holds the playback and status panes; layoutBottomPane empties and refills it whenever that
	 * arrangement changes.
	 */
	private JPanel bottomPane = new JPanel();
	
	/**
	 * Presentation opt-out button state: the icon's alpha is raised by mouse activity and lowered
	 * again by optOutTimer.
	 */
	AlphaIcon optOutIcon = null;
	LightweightTimer optOutTimer = null;
	JButton presentationOptOut = new JButton();

	/**
	 * Set only for the std, wide and tall variants; when false, presentModule returns false and
	 * presentationTerminate returns at once.
	 */
	private boolean presentationSupport = false;
	
	/**
	 * Module shown in presentation mode, or null; layout() and the main-window resize listener do
	 * nothing while it is set.
	 */
	ModInfo presentedMod = null;
	private JComponent presentationPane = null;
	private Border presentationBorder = null;
	/**
	 * Registered with the default Toolkit only between presentModule and presentationTerminate.
	 */
	private AWTEventListener presAWTEvents = null;
	/**
	 * Drives PresentationAnimationUI; setting it to null makes the next animation frame stop
	 * rescheduling itself.
	 */
	private LightweightTimer presentAnimeTimer = null;
	
	private VClass vClass;
	private VClassToolPanel toolBar;
	private JPanel statusBar;
	private JPanel playbackPane;
	
	/**
	 * True for the min and docked variants; layoutBottomPane then stacks status above playback
	 * instead of placing them in one row.
	 */
	private boolean statusStacked;
	
	private I18n i18n = new I18n(this);
	
	/**
	 * Class objects resolved on first use through classForName by the assign-if-null ternaries
	 * used throughout the class.
	 */
	static Class dockingAPIClass;
	static Class presentationLayoutAPIClass;
	static Class layoutLockingAPIClass;
	static Class windowClass;
	
	static {
		// Runs once when the class loads: with docking support, creates the shared handler and
		// publishes it as the DockingAPI provider.
		if (Platform.isDockingSupported())
		{
			dockingAPI = new DockingHandler();
			Imps.provideAPI(dockingAPIClass == null ? dockingAPIClass = classForName("com.dormelio.groupware.imps.DockingAPI") : dockingAPIClass, dockingAPI);
		}
	}
	
	/**
	 * init runs first so layout, variant and flags exist; the rest builds the presentation pane,
	 * opt-out button and listeners once per instance, and every presentModule call reuses them.
	 */
	public VClassLayoutController(int variant)
	{
		init(variant);
		
		bottomPane.setBorder(VClass.getSeparatorBorder(SwingConstants.TOP));
		
		// Run by optOutTimer: leaves the icon alone while the pointer hovers (alpha exactly at the
		// over level), otherwise dims it back to rest.
		Runnable resetAlpha = new Runnable() {
			public void run() {
				if (optOutIcon.getAlpha() == OPT_OUT_OVER_ALPHA)
					return;
				
				// don't just switch alpha values in trivial case, also request repaint
				optOutIcon.setAlpha(OPT_OUT_REST_ALPHA);
				presentationOptOut.repaint();
			}
		};
		optOutTimer = new LightweightTimer((byte) 2, resetAlpha);
		
		// Create the presentation pane; it arranges its own children in doLayout()
		presentationPane = new JComponent() {
			// Returning false tells Swing that children may overlap, so the opt-out button painted
			// over the module component is repainted correctly.
			@Override
			public boolean isOptimizedDrawingEnabled()
			{
				return false;
			}
			
			/**
			 * Lays out the last component to fill the pane and anchors the remaining
			 * ones (the opt-out button) at the top right, on top of it.
			 */
			@Override
			public void doLayout()
			{
				Insets insets = getInsets();
				final Dimension dim = getSize();
				int width = dim.width - insets.left - insets.right;
				int height = dim.height - insets.top - insets.bottom;
				
				Component[] cmp = getComponents();
				
				// The last child, which presentModule adds after the button, fills the whole area
				// inside the 6-pixel border.
				if (cmp.length > 0)
					cmp[cmp.length - 1].setBounds(insets.left, insets.top, width, height);
				
				// special handling for opt-out button, anchored top-right
				int x = insets.left + width;
				// Earlier children are placed right to left at preferred size; for an
				// 800-pixel-wide pane with 6-pixel insets, x starts at 794 and a 60-pixel button
				// lands at 734.
				for (int ix = 0; ix < cmp.length - 1; ix++)
				{
					Dimension sz;
					
					if (cmp[ix] == null)
						continue;
					
					sz = cmp[ix].getPreferredSize();
					x -= sz.width;
					cmp[ix].setBounds(x, insets.top, sz.width, sz.height);
				}
			}
		};
		// With no layout manager, the overridden doLayout alone positions the children.
		presentationPane.setLayout(null);
		presentationBorder = BorderFactory.createEmptyBorder(6, 6, 6, 6);
		presentationPane.setBorder(presentationBorder);
		
		// While a presentation runs this sees every mouse-motion and key event in the application,
		// not just events on the presentation pane.
		presAWTEvents = new AWTEventListener() {
			public void eventDispatched(final AWTEvent ev)
			{
				// Motion raises the icon to the move level and restarts the dimming countdown; if
				// the icon is already at the move or hover level it returns early and leaves the
				// timer as it is.
				if (ev instanceof MouseEvent) {
					if (optOutIcon.getAlpha() >= OPT_OUT_MOVE_ALPHA)
						return;
					
					// don't just switch alpha values in trivial case, also request repaint
					optOutIcon.setAlpha(OPT_OUT_MOVE_ALPHA);
					presentationOptOut.repaint();
					
					optOutTimer.scheduleIn(OPT_OUT_REST_DELAY);
				} else if (ev instanceof KeyEvent) {
					final KeyEvent kev = (KeyEvent)ev;
					
					// Only an unconsumed Escape press with no modifiers ends the presentation;
					// releases, typed events and modified keys are ignored.
					if (kev.getKeyCode() == KeyEvent.VK_ESCAPE &&
					    kev.getModifiers() == 0 &&
					    kev.getID() == KeyEvent.KEY_PRESSED &&
					    !kev.isConsumed()) {
						Component src;
						Window w1 = null, w2;
						
						// The window of the event's source is compared with the presentation
						// pane's window, so Escape pressed in another dialog is left alone.
						src = kev.getComponent();
						if (src instanceof Window)
							w1 = (Window)src;
						else
							w1 = SwingUtilities.windowForComponent(src);
						
						w2 = SwingUtilities.windowForComponent(presentationPane);
						
						if (w1 == w2)
						{
							kev.consume();
							// Disengaging goes through the best PresentationLayoutAPI provider;
							// with none registered, the consumed Escape has no other effect.
							PresentationLayoutAPI pres = (PresentationLayoutAPI)Imps.findBest(presentationLayoutAPIClass == null ? presentationLayoutAPIClass = classForName("com.dormelio.groupware.imps.PresentationLayoutAPI") : presentationLayoutAPIClass);
							if (pres != null)
								pres.setPresentationEngaged(false);
						}
					}
				}
			}
		};
		
		// Create the layout opt-out button / label for presentations
		optOutIcon = new AlphaIcon(i18n.getIcon("VClassLayoutController.presentOptOutBtnIcon"), OPT_OUT_REST_ALPHA);
		presentationOptOut.setToolTipText(i18n.getString("VClassLayoutController.presentOptOutBtnTip"));
		// Transparent, borderless and unfilled, so only the fading icon is drawn on top of the
		// module component.
		presentationOptOut.setOpaque(false);
		presentationOptOut.setBorderPainted(false);
		presentationOptOut.setContentAreaFilled(false);
		presentationOptOut.setIcon(optOutIcon);
		presentationOptOut.setMargin(new Insets(8, 16, 8, 16));
		
		// A click disengages through the PresentationLayoutAPI provider rather than calling
		// presentationTerminate directly.
		presentationOptOut.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				PresentationLayoutAPI pres = (PresentationLayoutAPI)Imps.findBest(presentationLayoutAPIClass == null ? presentationLayoutAPIClass = classForName("com.dormelio.groupware.imps.PresentationLayoutAPI") : presentationLayoutAPIClass);
				if (pres != null)
					pres.setPresentationEngaged(false);
			}
		});
		
		presentationOptOut.addMouseListener(new MouseAdapter()
		{
			// Hovering shows the button at the highest alpha and cancels any pending dim, so it
			// stays bright under the pointer.
			@Override
			public void mouseEntered(MouseEvent ev)
			{
				optOutIcon.setAlpha(OPT_OUT_OVER_ALPHA);
				presentationOptOut.repaint();
				
				optOutTimer.cancel();
			}
			
			// Leaving the button drops it to the move level and restarts the countdown back to
			// rest.
			@Override
			public void mouseExited(MouseEvent ev)
			{
				optOutIcon.setAlpha(OPT_OUT_MOVE_ALPHA);
				presentationOptOut.repaint();
				
				optOutTimer.scheduleIn(OPT_OUT_REST_DELAY);
			}
		});
	}
	
	/**
	 * Builds a fresh VClassLayout, configures its geometry, then stores it with the per-variant
	 * flags; an unknown variant throws IllegalArgumentException from initLayout before any field
	 * is set.
	 */
	protected void init(int variant)
	{
		VClassLayout layout = new VClassLayout();
		initLayout(layout, variant);
		setLayout(layout, variant);
	}
	
	/**
	 * Sets content-area visibility, tool bar orientation and columns for the variant; addColumn
	 * receives either float fractions or int pixel values, with negative arguments as in the tall
	 * and dock-right cases, and VClassLayout defines what each form means.
	 */
	protected static void initLayout(VClassLayout layout, int variant)
	{
		switch (variant)
		{
			case NONE:
				break;
				
			case STD_LAYOUT:
				layout.setHideContentArea(false);
				layout.setToolBarOrientation(SwingConstants.HORIZONTAL);
				layout.addColumn(0.30f, 1.0f);
				layout.addColumn(0.70f, 1.0f);
				break;
				
			case WIDE_LAYOUT:
				layout.setHideContentArea(false);
				layout.setToolBarOrientation(SwingConstants.HORIZONTAL);
				layout.addColumn(0.25f, 1.0f);
				layout.addColumn(0.25f, 1.0f);
				layout.addColumn(0.50f, 1.0f);
				break;
				
			case TALL_LAYOUT:
				layout.setHideContentArea(false);
				layout.setToolBarOrientation(SwingConstants.HORIZONTAL);
				layout.addColumn(0.50f, -0.40f);
				layout.addColumn(0.50f, -0.40f);
				break;
				
			case MIN_LAYOUT:
				// just the main window
				layout.setHideContentArea(true);
				layout.setToolBarOrientation(SwingConstants.VERTICAL);
				layout.addColumn(250, 1.0f);
				break;
				
			case FLAT_LAYOUT:
				layout.setHideContentArea(true);
				layout.setToolBarOrientation(SwingConstants.HORIZONTAL);
				layout.addColumn(0.5f, 300);
				layout.addColumn(0.5f, 300);
				break;
				
			// The docked variants throw on platforms without docking and are made non-moveable,
			// which isPositionLocked then reports.
			case DOCK_LEFT_LAYOUT:
				// docked on left
				if (!Platform.isDockingSupported())
					throw new IllegalArgumentException("Invalid layout on this platform, docking not supported: " + variant);
				
				layout.setHideContentArea(true);
				layout.setToolBarOrientation(SwingConstants.VERTICAL);
				layout.addColumn(250, 1.0f);
				layout.setMoveable(false);
				break;
				
			case DOCK_RIGHT_LAYOUT:
				// docked on right
				if (!Platform.isDockingSupported())
					throw new IllegalArgumentException("Invalid layout on this platform, docking not supported: " + variant);
				
				layout.setHideContentArea(true);
				layout.setToolBarOrientation(SwingConstants.VERTICAL);
				layout.addColumn(-250, 1.0f);
				layout.setMoveable(false);
				break;
				
			case WHITEBOARD_LAYOUT:
				layout.setHideContentArea(false);
				layout.setToolBarOrientation(SwingConstants.HORIZONTAL);
				layout.addColumn(0.0f, 0.0f);
				layout.addColumn(1.0f, 1.0f);
				break;
				
			default:
				throw new IllegalArgumentException("Invalid layout: " + variant);
		}
	}
	
	/**
	 * Resets statusStacked and then sets dock mode, layout ID and the presentation and stacking
	 * flags per variant; it repeats initLayout's docking check so a subclass calling it directly
	 * gets the same exception.
	 */
	protected void setLayout(VClassLayout layout, int variant)
	{
		this.layout = layout;
		this.variant = variant;
		this.statusStacked = false;
		
		switch (variant)
		{
			case NONE:
				break;
				
			case STD_LAYOUT:
				dockMode = 'N';
				layoutID = STD_LAYOUT_ID;
				presentationSupport = true;
				break;
				
			case WIDE_LAYOUT:
				dockMode = 'N';
				layoutID = WIDE_LAYOUT_ID;
				presentationSupport = true;
				break;
				
			case TALL_LAYOUT:
				dockMode = 'N';
				layoutID = TALL_LAYOUT_ID;
				presentationSupport = true;
				break;
				
			case MIN_LAYOUT:
				dockMode = 'N';
				layoutID = MIN_LAYOUT_ID;
				statusStacked = true;
				break;
				
			case FLAT_LAYOUT:
				dockMode = 'N';
				layoutID = FLAT_LAYOUT_ID;
				break;
				
			case DOCK_LEFT_LAYOUT:
				if (!Platform.isDockingSupported())
					throw new IllegalArgumentException("Invalid layout on this platform, docking not supported: " + variant);
				
				dockMode = 'L';
				layoutID = DOCK_LEFT_LAYOUT_ID;
				statusStacked = true;
				break;
				
			case DOCK_RIGHT_LAYOUT:
				if (!Platform.isDockingSupported())
					throw new IllegalArgumentException("Invalid layout on this platform, docking not supported: " + variant);
				
				dockMode = 'R';
				layoutID = DOCK_RIGHT_LAYOUT_ID;
				statusStacked = true;
				break;
				
			case WHITEBOARD_LAYOUT:
				dockMode = 'N';
				layoutID = WHITEBOARD_LAYOUT_ID;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid layout: " + variant);
		}
	}
	
	public String getID()
	{
		return layoutID;
	}
	
	public String getDisplayName()
	{
		return getDisplayName(layoutID);
	}
	
	/**
	 * Example: layoutID "wide" reads the i18n string VClassLayoutController.wideLayoutMenu.
	 */
	protected String getDisplayName(String layoutID)
	{
		return i18n.getString("VClassLayoutController." + layoutID + "LayoutMenu");
	}
	
	public String getToolTip()
	{
		return getToolTip(layoutID);
	}
	
	/**
	 * Example: layoutID "tall" reads VClassLayoutController.tallLayoutTip.
	 */
	protected String getToolTip(String layoutID)
	{
		return i18n.getString("VClassLayoutController." + layoutID + "LayoutTip");
	}
	
	public Icon getIcon(int size)
	{
		return(getIcon(layoutID, size));
	}
	
	/**
	 * Only sizes 16 (SmallLayoutIcon key) and 24 (LayoutIcon key) are supported; any other size
	 * returns null.
	 */
	protected Icon getIcon(String layoutID, int size)
	{
		switch (size)
		{
			case 16:
				return i18n.getIcon("VClassLayoutController." + layoutID + "SmallLayoutIcon");
				
			case 24:
				return i18n.getIcon("VClassLayoutController." + layoutID + "LayoutIcon");
		}
		
		return null;
	}
	
	/**
	 * Reports whether the variant shows the content area; false when no layout has been set.
	 */
	public boolean isContentShown()
	{
		if (layout == null)
			return false;
		
		return !layout.getHideContentArea();
	}
	
	/**
	 * Must run before layout(): it casts the app to VClass and caches the tool bar, status bar and
	 * playback pane that later methods read. With a main container, the content pane becomes a
	 * BorderLayout with the tool bar north or west by orientation, the desktop pane in the center
	 * and the bottom pane south, and layoutMgr is created; without one, layoutMgr stays null.
	 */
	public void attach(AbstractModularApp app, Rectangle originalBounds)
	{
		int toolBarOrientation;
		int oldToolBarOrientation;
		
		vClass = (VClass)app;
		
		toolBar = vClass.getToolBar();
		statusBar = vClass.getStatusBar();
		playbackPane = vClass.getPlaybackControllerPane();
		
		oldToolBarOrientation = toolBar.getOrientation();
		toolBarOrientation = layout.getToolBarOrientation();
		toolBar.setOrientation(toolBarOrientation);
		
		Container main = app.getMainContainer();
		// The main container is cast to RootPaneContainer here and for VClassLayoutMgr, so it must
		// be one.
		if (main != null)
		{
			((RootPaneContainer)main).getRootPane().setMinimumSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));
			
			Container cont = getEffectiveContainer(main);
			cont.setLayout(new BorderLayout());
			
			if (toolBarOrientation == SwingConstants.HORIZONTAL)
				cont.add(toolBar, BorderLayout.NORTH);
			else
				cont.add(toolBar, BorderLayout.WEST);
			cont.add(desktopPane, BorderLayout.CENTER);
			
			layoutBottomPane(playbackPane, statusBar);
			
			cont.add(bottomPane, BorderLayout.SOUTH);
			
			// The listener instance is created only once, so repeated attach/detach cycles add and
			// remove the same object.
			if (mainComponentListener == null)
			{
				mainComponentListener = createMainComponentListener();
			}
			
			main.addComponentListener(mainComponentListener);
			
			layoutMgr = new VClassLayoutMgr((RootPaneContainer)main, toolBar, statusBar, playbackPane, statusStacked, originalBounds);
		}
		
		Imps.provideAPI(layoutLockingAPIClass == null ? layoutLockingAPIClass = classForName("com.dormelio.groupware.imps.LayoutLockingAPI") : layoutLockingAPIClass, this);
		
		// Listeners hear about the tool bar only when its orientation actually changed, with state
		// 5 or 6 for old and new orientation.
		if (toolBarOrientation != oldToolBarOrientation)
		{
			int oldState = (oldToolBarOrientation == SwingConstants.HORIZONTAL ? 5 : 6);
			int newState = (toolBarOrientation == SwingConstants.HORIZONTAL ? 5 : 6);
			
			vClass.fireModuleUIStatusListener(toolBar, oldState, newState, 6, true);
		}
	}
	
	/**
	 * Saves each module's bounds under '<prefix>.<instance>.bounds', undoes attach, resets docking
	 * to 'N', and returns the bounds to restore for the min, flat and docked variants, otherwise
	 * null.
	 */
	public Rectangle detach(AbstractModularApp app)
	{
		Debug.lockEnter(this, "detach", null, this);
		synchronized(this)
		{
			ModInfo[] infos = vClass.getModuleInfos();
			for (int i = 0; i < infos.length; i++)
			{
				ModInfo info = infos[i];
				ModuleData data = (ModuleData)modules.get(info.module.getModuleName());
				
				String prefix = info.prefix + "." + info.instance;
				
				// Modules that were never set up here have no record and keep no saved bounds.
				if (data == null)
				{
					continue;
				}
				else if (data.frame != null)
				{
					Rectangle b = data.frame.getBounds();
					
					vClass.getPreferences().setSetting(prefix + ".bounds", b);
				}
				else if (data.dialog != null)
				{
					Container main = vClass.getMainContainer();
					if (main != null)
					{
						Rectangle b = data.dialog.getBounds();
						
						// Dialog positions are stored relative to the main container: a dialog at
						// screen (500, 300) over a main window at (100, 50) is saved as (400,
						// 250), which ResizeInfo reverses.
						Point pos = new Point(b.x, b.y);
						SwingUtilities.convertPointFromScreen(pos, main);
						
						b.x = pos.x;
						b.y = pos.y;
						
						vClass.getPreferences().setSetting(prefix + ".bounds", b);
					}
				}
			}
		}
		Debug.lockLeave(this, "detach", null, this);
		
		Imps.revokeAPI(layoutLockingAPIClass == null ? layoutLockingAPIClass = classForName("com.dormelio.groupware.imps.LayoutLockingAPI") : layoutLockingAPIClass, this);
		
		Rectangle originalBounds = null;
		Container main = app.getMainContainer();
		if (main != null)
		{
			((RootPaneContainer)main).getRootPane().setMinimumSize(null);
			
			Container cont = getEffectiveContainer(main);
			
			cont.remove(toolBar);
			cont.remove(desktopPane);
			cont.remove(bottomPane);
			if (statusBar != null)
				cont.remove(statusBar);
			if (playbackPane != null)
				cont.remove(playbackPane);
			
			// Emptying bottomPane detaches the status and playback panes so nothing stays parented
			// to this controller's panel.
			bottomPane.removeAll();
			
			main.removeComponentListener(mainComponentListener);
			
			// Read before layoutMgr is cleared below, since getNormalWindowBounds falls back to
			// it.
			switch (variant)
			{
				case MIN_LAYOUT:
				case FLAT_LAYOUT:
				case DOCK_LEFT_LAYOUT:
				case DOCK_RIGHT_LAYOUT:
					originalBounds = getNormalWindowBounds();
					break;
			}
		}
		
		// After this, attach must run again before layout() or any module setup, since those read
		// the cleared fields.
		vClass = null;
		toolBar = null;
		statusBar = null;
		playbackPane = null;
		
		layoutMgr = null;
		
		// Puts the main frame back in undocked mode so the next layout starts from the normal
		// window.
		if (dockingAPI != null)
		{
			dockingAPI.setDockMode('N');
		}
		
		return originalBounds;
	}
	
	/**
	 * Without stacking, one GridBag row holds playback stretched with status at preferred width,
	 * or status stretched when there is no playback. With stacking, a BorderLayout puts playback
	 * in the center with status on top, or status alone in the center. Either argument may be
	 * null; presentModule passes null for status.
	 */
	private void layoutBottomPane(Component playback, Component status)
	{
		boolean isMac = Platform.getPlatform() == 2;
		
		bottomPane.removeAll();
		if (!statusStacked)
		{
			bottomPane.setLayout(new GridBagLayout());
			
			GridBagConstraints gbc = new GridBagConstraints();
			// gbc is reused and its gridx stays RELATIVE, so each add goes to the right of the
			// previous one.
			if (playback != null)
			{
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.weightx = 1.0;
				bottomPane.add(playback, gbc);
			}
			if (status != null)
			{
				if (playback == null)
				{
					gbc.fill = GridBagConstraints.HORIZONTAL;
					gbc.weightx = 1.0;
				}
				else
				{
					gbc.fill = GridBagConstraints.NONE;
					gbc.weightx = 0.0;
				}
				
				bottomPane.add(status, gbc);
			}
			// On platform code 2 a 20-pixel strut ends the row, the same strut isMac adds on the
			// east side in the stacked case.
			if (Platform.getPlatform() == 2)
			{
				gbc.fill = GridBagConstraints.NONE;
				gbc.weightx = 0.0;
				bottomPane.add(Box.createHorizontalStrut(20), gbc);
			}
		}
		else
		{
			bottomPane.setLayout(new BorderLayout());
			
			if (playback != null)
			{
				bottomPane.add(playback, BorderLayout.CENTER);
				if (status != null)
					bottomPane.add(status, BorderLayout.NORTH);
			}
			else if (status != null)
			{
				bottomPane.add(status, BorderLayout.CENTER);
			}
			
			if (isMac)
				bottomPane.add(Box.createHorizontalStrut(20), BorderLayout.EAST);
		}
		
		bottomPane.repaint();
	}
	
	/**
	 * Marks a module as presented. On the Swing thread it puts the banner in the title of its
	 * visible window or frame, turns the border halo on and shows a BadgedIcon of the module icon
	 * (alpha 1) over the given icon (alpha 0). It then starts the timer whose
	 * PresentationAnimationUI cross-fades the two. Returns quietly if info, its module or its
	 * record is missing.
	 */
	public void setPresentedModule(final AbstractModularApp app, final ModInfo info, Icon icon)
	{
		if (info == null)
			return;
		
		if (info.module == null)
			return;
		
		final ModuleData data = (ModuleData)modules.get(info.module.getModuleName());
		if (data == null)
			return;
		
		AlphaIcon primaryIcon = new AlphaIcon(info.module.getIcon(), 1.0f);
		AlphaIcon secondaryIcon = new AlphaIcon(icon, 0.0f);
		final BadgedIcon faderIcon = new BadgedIcon(primaryIcon, secondaryIcon, SwingConstants.CENTER, SwingConstants.CENTER);
		
		// The container is resolved now and captured, so showMain updates the holder that was
		// current at call time.
		final Container container = data.getModuleContainer(info.module);
		final String banner = info.makeBanner();
		
		// swap label text and main icon out with the fader icon, and start the fader.
		Runnable showMain = new Runnable() {
			public void run() {
				if (container instanceof Frame && container.isVisible())
				{
					((Frame)container).setTitle(banner);
				}
				else if (container instanceof Dialog && container.isVisible())
				{
					((Dialog)container).setTitle(banner);
				}
				else if (container instanceof JInternalFrame && container.isVisible())
				{
					JInternalFrame ifrm = (JInternalFrame)container;
					
					ifrm.setTitle(banner);
				}
				if (data.border != null)
				{
					data.border.setHaloShown(true);
					data.border.setTitle(banner);
					data.border.setIcon(faderIcon);
				}
				if (container != null && container.isVisible()) {
					container.repaint();
				}
			}
		};
		
		// Title and border changes are queued to the Swing event thread through
		// Debug.swingInvokeLater.
		Debug.swingInvokeLater(showMain);
		
		// Replaces presentAnimeTimer with a new chain whose first frame runs
		// PRESENT_ANIME_INTERVAL milliseconds later.
		presentAnimeTimer = new LightweightTimer((byte) 2, new PresentationAnimationUI(info, primaryIcon, secondaryIcon));
		presentAnimeTimer.scheduleIn(PRESENT_ANIME_INTERVAL);
	}
	
	/**
	 * One cross-fade frame per run; it reschedules itself until presentAnimeTimer is null or the
	 * module reports it is no longer presented.
	 */
	private class PresentationAnimationUI implements Runnable
	{
		private ModInfo info;
		private AlphaIcon primus;
		private AlphaIcon secundus;
		private int frameCounter;
		private float[] alphaTable;
		
		PresentationAnimationUI(ModInfo info, AlphaIcon primus, AlphaIcon secundus)
		{
			this.info = info;
			this.primus = primus;
			this.secundus = secundus;
			
			frameCounter = 0;
			// Builds a 20-step triangle wave: entries 0 to 9 rise 0.0, 0.1 … 0.9 and entries 10 to
			// 19 fall 1.0, 0.9 … 0.1, so primus pulses while secundus does the opposite.
			alphaTable = new float[20];
			for(int ix = 0; ix < alphaTable.length / 2; ix++)
			{
				alphaTable[ix] = ix / (alphaTable.length / 2.0f);
				alphaTable[ix + alphaTable.length / 2] = 1f - alphaTable[ix];
			}
		}
		
		public void run()
		{
			// The container is looked up on every frame, so repaints follow a lock change; a
			// missing record only skips the repaint.
			ModuleData data = (ModuleData)modules.get(info.module.getModuleName());
			final Container container = data == null ? null : data.getModuleContainer(info.module);
			// Decided before drawing, so the last frame is still applied and repainted before the
			// chain ends.
			final boolean terminate = presentAnimeTimer == null || !info.isPresented();
			final float alpha = alphaTable[frameCounter % alphaTable.length];
			
			primus.setAlpha(alpha);
			secundus.setAlpha(1f - alpha);
			frameCounter = (frameCounter + 1) % alphaTable.length;
			
			if (container != null && container.isVisible())
			{
				container.repaint();
			}
			
			if(!terminate && presentAnimeTimer != null)
				presentAnimeTimer.scheduleIn(PRESENT_ANIME_INTERVAL);
		}
	}
	
	/**
	 * Reverses setPresentedModule on the Swing thread: restores the banner, puts back the plain
	 * module icon and turns the halo off.
	 */
	public void clearPresentedModule(AbstractModularApp app, final ModInfo info)
	{
		if (info == null)
			return;
		
		if (info.module == null)
			return;
		
		final ModuleData data = (ModuleData)modules.get(info.module.getModuleName());
		if (data == null)
			return;
		
		final Icon icon = info.module.getIcon();
		
		final Container container = data.getModuleContainer(info.module);
		
		final String banner = info.makeBanner();
		
		Runnable showMain = new Runnable() {
			public void run() {
				if (container instanceof Frame && container.isVisible())
				{
					((Frame)container).setTitle(banner);
				}
				else if (container instanceof Dialog && container.isVisible())
				{
					((Dialog)container).setTitle(banner);
				}
				else if (container instanceof JInternalFrame && container.isVisible())
				{
					JInternalFrame ifrm = (JInternalFrame)container;
					
					ifrm.setTitle(banner);
				}
				if (data.border != null)
				{
					data.border.setHaloShown(false);
					data.border.setTitle(banner);
					data.border.setIcon(icon);
				}
				if (container != null && container.isVisible()) {
					container.repaint();
				}
			}
		};
		
		Debug.swingInvokeLater(showMain);
		
		// Clearing the field makes the old chain stop: it is fired once more after half an
		// interval (100 ms), and that run sees null and does not reschedule.
		final LightweightTimer timer = presentAnimeTimer;
		presentAnimeTimer = null; // will trigger timer's rescheduling to terminate
		
		if(timer != null)
			timer.scheduleIn(PRESENT_ANIME_INTERVAL >> 1);
	}
	
	/**
	 * Returns true when the module is or becomes presented. Any module already presented is
	 * terminated first, even when the new request then fails because info is null, its content is
	 * not visible, or it has no component or main container.
	 */
	public boolean presentModule(AbstractModularApp app, ModInfo info)
	{
		if (!presentationSupport)
			return false;  // not supported by current layout
		
		if (presentedMod == info)
			return true;  // already presenting this module
		
		if (presentedMod != null)
			presentationTerminate(app, presentedMod);
		
		if (info == null)
			return false;
		
		if (info.module == null)
			return false;
		
		if (!info.module.isContentVisible())
			return false;
		
		final Component comp = info.component;
		if (comp == null)
			return false;
		
		Container main = app.getMainContainer();
		if (main == null)
			return false;
		
		// Adding comp to presentationPane takes it out of its module container;
		// presentationTerminate later puts it back.
		Container content = getEffectiveContainer(main);
		
		// switch to a program-directed presentation layout
		content.removeAll();
		// The status bar is left out of the bottom pane while presenting; only playback stays
		// visible.
		layoutBottomPane(playbackPane, null);
		
		presentationPane.removeAll();
		// Order matters: the overridden doLayout sizes the last child to fill the pane and treats
		// earlier ones as top-right buttons.
		presentationPane.add(presentationOptOut);
		presentationPane.add(comp);
		
		content.add(presentationPane, BorderLayout.CENTER);
		content.add(bottomPane, BorderLayout.SOUTH);
		
		// Ensure the opt-out button starts in dimmed state
		optOutIcon.setAlpha(OPT_OUT_REST_ALPHA);
		presentationOptOut.repaint();
		
		// Watch mouse motion to undim the opt-out button and Escape to end the presentation
		Toolkit.getDefaultToolkit().addAWTEventListener(presAWTEvents, AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
		
		// Give focus to whatever the main component is, to smooth transition to keyboard use
		try
		{
			comp.requestFocusInWindow();
		}
		catch (Throwable t)
		{
			// ignore focus failures
		}
		
		// revalidate exists only on JComponent; other components are just marked invalid.
		if (comp instanceof JComponent)
			((JComponent)comp).revalidate();
		else
			comp.invalidate();
		
		content.repaint();
		
		// Remember which module we're presenting
		presentedMod = info;
		
		// Visible modules of type 1 are skipped, as are type 6 or 7 modules whose layout hint 7 is
		// Boolean.TRUE; every other visible module gets status 9 with false, and the presented
		// module then gets 13 with true.
		ModInfo[] infoList = app.getModuleInfos();
		for (int ix = 0; ix < infoList.length; ix++)
		{
			Module m = infoList[ix].module;
			if (m != null && m != info.module)
			{
				if (!m.isVisible())
					continue;
				
				// put all non-focused infos in iconified state
				if (m.getModuleType() != 1)
				{
					if (m.getModuleType() == 7 || m.getModuleType() == 6)
					{
						Object hint = m.getLayoutHint(7);
						
						if (hint instanceof Boolean && (Boolean)hint)
							continue;
					}
					
					infoList[ix].fireContainerStatusEvent(app.getMainContainer(), 9, false);
				}
			}
		}
		// put desired focus info into restored/normal/open state
		info.fireContainerStatusEvent(app.getMainContainer(), 13, true);
		
		return true;
	}
	
	/**
	 * Undoes presentModule: removes the global event listener, rebuilds tool bar, desktop pane and
	 * full bottom pane as attach does, and returns the presented component to the place its module
	 * type calls for.
	 */
	public void presentationTerminate(AbstractModularApp app, ModInfo info)
	{
		if (!presentationSupport)
			return;
		
		if (presentedMod == null)
			return;
		
		// Stop watching for move/escape events on behalf of the presentation opt-out button
		Toolkit.getDefaultToolkit().removeAWTEventListener(presAWTEvents);
		
		Container main = app.getMainContainer();
		
		// Yank the presented main component from the presentation pane
		Component comp = presentedMod.component;
		// getModuleContainer resolves the frame, panel or dialog by current lock state; for root
		// pane holders the component goes back into their content pane.
		Container parent = getModuleContainer(presentedMod.module);
		Container content = getEffectiveContainer(main);
		
		if (parent instanceof RootPaneContainer)
			parent = ((RootPaneContainer)parent).getContentPane();
		
		if (main != null && content != null)
		{
			// yank the presentation content
			content.remove(presentationPane);
			presentationPane.removeAll();
			
			// restore old layout
			if (toolBar != null)
			{
				if (layout.getToolBarOrientation() == SwingConstants.HORIZONTAL)
					content.add(toolBar, BorderLayout.NORTH);
				else
					content.add(toolBar, BorderLayout.WEST);
			}
			
			if (desktopPane != null)
				content.add(desktopPane, BorderLayout.CENTER);
			layoutBottomPane(playbackPane, statusBar);
			content.add(bottomPane, BorderLayout.SOUTH);
			bottomPane.revalidate();
		}
		
		// Replace the yanked module content into its rightful place and place focus on it
		switch (info.module.getModuleType())
		{
			case 3:
				if (statusBar != null)
					statusBar.add(comp);
				break;
				
			// For types 4 and 5, a non-transient module in locked view has the BorderLayout panel
			// as parent, so the component goes to CENTER exactly as setViewLocked placed it.
			case 4:
			case 5:
				if (isLocked && !info.module.isTransient())
					parent.add(comp, BorderLayout.CENTER);
				else
					parent.add(comp);
				break;
				
			// Types 6 and 7 are plain re-adds to the resolved holder; other types are not
			// re-added.
			case 6:
			case 7:
				parent.add(comp);
				break;
		}
		
		try
		{
			comp.requestFocusInWindow();
		}
		catch (Throwable t)
		{
			// ignore focus failures
		}
		
		if (comp instanceof JComponent)
			((JComponent)comp).revalidate();
		else
			comp.invalidate();
		
		content.repaint();
		
		// no module being presented any more
		presentedMod = null;
		
		// run a relayout if we're in fixed view mode
		if (isViewLocked() && layoutMgr != null)
			layout();
		
		ModInfo[] infoList = app.getModuleInfos();
		for (int ix = 0; ix < infoList.length; ix++) {
			Module m = infoList[ix].module;
			if (m != null) {
				if (!m.isVisible())
					continue;
				
				// put all non-focused infos in normal/open/restored state
				if (m.getModuleType() != 1)
				{
					if (m.getModuleType() == 7 || m.getModuleType() == 6)
					{
						Object hint = m.getLayoutHint(7);
						
						if (hint instanceof Boolean && (Boolean)hint)
							continue;
					}
					
					// The state is chosen from each module's own container type, and defaults
					// to 1 for other types.
					int modState = 1;
					
					// A module in its bordered JPanel (locked view) gets 2, an internal frame 4, a
					// Window holder 3, anything else 1.
					Container cont = infoList[ix].getContainer();
					if (cont instanceof JInternalFrame)
						modState = 4;
					else if (cont instanceof JPanel)
						modState = 2;
					else if (cont instanceof Window)
						modState = 3;
					
					infoList[ix].fireContainerStatusEvent(app.getMainContainer(), modState, true);
				}
			}
		}
	}
	
	/**
	 * Only transient modules with a record are resized. A null size restores the bounds saved by
	 * the first non-null request and clears them. A non-null size saves the current bounds once,
	 * records negotiator and requested size, and keeps the location. The Swing work then runs
	 * later in ResizeUI.
	 */
	public void requestSize(Module mod, Dimension size, boolean bringToFront, ModularAppSizeNegotiator negotiator)
	{
		Rectangle resize = null;
		JInternalFrame frm = null;
		JDialog dlg = null;
		int layer = JLayeredPane.DEFAULT_LAYER.intValue();
		
		if (!mod.isTransient())
			return;
		
		Debug.lockEnter(this, "requestSize", null, this);
		synchronized(this)
		{
			ModInfo info = vClass.getModInfo(mod);
			ModuleData data = (ModuleData)modules.get(info.module.getModuleName());
			if (data == null)
			{
				return;
			}
			if (info != null)
			{
				if (size == null)
				{
					// revert to previous position, and clear saved position
					if (info.dftBounds != null)
					{
						frm = data.frame;
						dlg = data.dialog;
						resize = info.dftBounds;
						layer = JLayeredPane.DEFAULT_LAYER.intValue();
						info.dftBounds = null;
					}
				}
				else
				{
					// dftBounds is captured only on the first request, so a chain of requests
					// still restores the bounds from before the first one.
					if (info.dftBounds == null)
					{
						// remember previous position
						if (data.frame != null)
						{
							info.dftBounds = data.frame.getBounds();
						}
						else if (data.dialog != null)
						{
							info.dftBounds = data.dialog.getBounds();
						}
						else
						{
							return;  // can't move an undefined frame
						}
					}
					
					// Stored so deiconifyFrames can re-trim to the same size and getTrimmedSize
					// can consult the negotiator.
					info.sizeNegotiator = negotiator;
					info.reqSize = new Dimension(size);
					
					// resize, leaving position
					frm = data.frame;
					dlg = data.dialog;
					
					if (frm == null)
					{
						resize = new Rectangle(dlg.getLocation(), size);
					}
					else
					{
						Point location = data.frame.getLocation();
						resize = new Rectangle(location, getTrimmedSize(info, data, size));
						// Frames are trimmed to the content area and moved one layer above
						// DEFAULT_LAYER while enlarged; restoring puts them back on DEFAULT_LAYER.
						layer = JLayeredPane.DEFAULT_LAYER.intValue() + 1;
					}
				}
			}
		}
		Debug.lockLeave(this, "requestSize", null, this);
		
		class ResizeUI implements Runnable
		{
			private JInternalFrame frm;
			private JDialog dlg;
			private Rectangle bounds;
			private int layer;
			public ResizeUI(JInternalFrame frm, Rectangle bounds, int layer)
			{
				this.frm = frm;
				this.bounds = bounds;
				this.layer = layer;
			}
			
			public ResizeUI(JDialog dlg, Rectangle bounds)
			{
				this.dlg = dlg;
				this.bounds = bounds;
			}
			
			public void run()
			{
				if (frm != null)
				{
					// clamp location at +X,+Y of desktop to avoid title bar
					// get lost in invalid screen area
					int x = bounds.x, y = bounds.y;
					Rectangle desktop = null;
					if (frm.getDesktopPane() != null)
						desktop = frm.getDesktopPane().getBounds();
					else
						desktop = new Rectangle();
					// Keeps at least 32 pixels of the frame on the desktop horizontally and the
					// top edge at or below 0, using a 400x300 floor for small or missing desktops.
					// Example: desktop 1000x700 and bounds (1200, -10, 300x200) give x = min(968,
					// 1200) = 968 and y = max(0, min(672, -10)) = 0.
					x = Math.min(Math.max(400, desktop.width)-32, x);
					y = Math.min(Math.max(300, desktop.height)-28, y);
					x = Math.max(32-bounds.width, x);
					y = Math.max(0, y);
					frm.setBounds(x,y,bounds.width,bounds.height);
					frm.setLayer(new Integer(layer));
				}
				else if (dlg != null)
				{
					// For dialogs, bounds holds the wanted content size, and the difference is
					// added to the whole dialog so decorations are kept; content 300x200 wanted as
					// 400x250 turns a 320x240 dialog into 420x290. The location is not applied.
					Dimension sz = dlg.getContentPane().getSize();
					int dx = bounds.width - sz.width, dy = bounds.height - sz.height;
					sz = dlg.getSize();
					sz.width += dx;
					sz.height += dy;
					dlg.setSize(sz);
					
					dlg.invalidate();
					dlg.validate();
				}
			}
		}
		// The resize is queued only when one of the branches above produced bounds.
		if (resize != null && frm != null)
			moduleRun(new ResizeUI(frm, resize, layer));
		else if (resize != null && dlg != null)
			moduleRun(new ResizeUI(dlg, resize));
	}
	
	/**
	 * Tells layoutMgr the window size changed; requires that attach had a main container.
	 */
	public void invalidate()
	{
		layoutMgr.resized();
	}
	
	/**
	 * Does nothing while presenting; the first call does the one-time initial layout and later
	 * calls do regular passes.
	 */
	public void layout()
	{
		// Set the main view configuration appropriate to the task at hand
		if (presentedMod != null)
			return;
		else if (!initialized)
			doInitialLayout();
		else
			doLayout();
	}
	
	/**
	 * True only for the docked variants, whose layout was made non-moveable.
	 */
	public boolean isPositionLocked()
	{
		return !layout.isMoveable();
	}
	
	/**
	 * Root pane containers are handled through their content pane; other containers, and null, are
	 * returned unchanged.
	 */
	private Container getEffectiveContainer(Container container)
	{
		if (container instanceof RootPaneContainer)
		{
			container = ((RootPaneContainer)container).getContentPane();
		}
		
		return container;
	}
	
	/**
	 * In locked view and outside presentation, each resize of the main window reruns the layout.
	 */
	private ComponentListener createMainComponentListener()
	{
		return new ComponentAdapter() {
			public void componentResized(ComponentEvent e)
			{
				if (isViewLocked() && presentedMod == null)
				{
					invalidate();
					layout();
				}
			}
		};
	}
	
	/**
	 * Creates, once per module name, an internal frame with hint-driven decorations and a bordered
	 * panel showing the module icon (or the app icon) and name, then adds the container ModuleData
	 * picks to the desktop pane. Every call, new record or not, hands the border to the ModInfo.
	 */
	protected void setupContentModule(ModInfo info)
	{
		String name = info.module.getModuleName();
		ModuleData data = (ModuleData)modules.get(name);
		
		if (data == null)
		{
			data = new ModuleData();
			modules.put(name, data);
			
			int laf = Platform.getLAF();
			
			Icon icon = info.module.getIcon();
			if (icon == null)
				icon = vClass.getAppIcon();
			LabeledBorder border = new LabeledBorder(icon, info.module.getModuleName());
			// Under the Metal look and feel the border takes its line and title colors from the
			// app theme when one is set.
			if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel)
			{
				PlatformTheme theme = vClass.getTheme();
				
				if (theme != null)
				{
					border.setBorder(new LineBorder(theme.getPrimary1(), 1));
					border.setTitleColor(theme.getPrimary0());
				}
			}
			
			// Layout hints 1 to 4 are cast and unboxed, so each must return a non-null Boolean.
			boolean canResize = (Boolean)info.module.getLayoutHint(2);
			boolean canClose = (Boolean)info.module.getLayoutHint(1);
			boolean canMaximize = (Boolean)info.module.getLayoutHint(3);
			boolean canIconify = (Boolean)info.module.getLayoutHint(4);
			
			JInternalFrame frm = new JInternalFrame(info.module.getModuleName(), canResize, canClose, canMaximize, canIconify);
			// The frame ignores its close button and starts hidden until something shows it.
			frm.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
			frm.setVisible(false);
			// The frame icon is set for every look-and-feel code except 502.
			if (laf != 502)
				frm.setFrameIcon(vClass.getSysIcon());
			
			JPanel panel = new JPanel(new BorderLayout());
			panel.setBorder(border);
			
			boolean isInset = (Boolean)info.module.getLayoutHint(5);
			Insets fins = null;
			Insets pins = null;
			
			// Non-transient modules switch between frame and panel, so their padding is computed
			// to line the content up in both holders; transient ones only get standard window
			// insets when the inset hint is set.
			if (!info.module.isTransient())
			{
				fins = frm.getInsets();
				// duplicate to prevent ensuing UI changes from affecting insets
				fins = new Insets(fins.top, fins.left, fins.bottom, fins.right);
				
				InternalFrameUI ui = frm.getUI();
				JComponent p;
				if (ui instanceof BasicInternalFrameUI)
				{
					// calculate insets according to current LAF
				    p = ((BasicInternalFrameUI)ui).getNorthPane();
					if (p != null)
						fins.top += p.getPreferredSize().height;
					
					p = ((BasicInternalFrameUI)ui).getWestPane();
					if (p != null)
						fins.left += p.getPreferredSize().width;
					
					p = ((BasicInternalFrameUI)ui).getSouthPane();
					if (p != null)
						fins.bottom += p.getPreferredSize().height;
					
					p = ((BasicInternalFrameUI)ui).getEastPane();
					if (p != null)
						fins.right += p.getPreferredSize().width;
				}
				
				pins = panel.getInsets();
				 
				// Whichever of frame chrome and panel inset is larger on a side, the other holder
				// gets the difference, plus 6 pixels each. Example: chrome top 30 and panel top 20
				// give the frame 6 and the panel 16, so both total 36.
				int topDelta = fins.top - pins.top;
				int leftDelta = fins.left - pins.left;
				int bottomDelta = fins.bottom - pins.bottom;
				int rightDelta = fins.right - pins.right;
				fins = new Insets(
						topDelta < 0? Math.abs(topDelta) : 0,
						leftDelta < 0? Math.abs(leftDelta) : 0,
						bottomDelta < 0? Math.abs(bottomDelta) : 0,
						rightDelta < 0? Math.abs(rightDelta) : 0);
				
				fins.top += 6;
				fins.left += 6;
				if (laf != 502)
					fins.bottom += 6;
				fins.right += 6;
				
				pins = new Insets(
						topDelta < 0 ? 0 : Math.abs(topDelta),
						leftDelta < 0 ? 0 : Math.abs(leftDelta),
						bottomDelta < 0 ? 0 : Math.abs(bottomDelta),
						rightDelta < 0 ? 0 : Math.abs(rightDelta));
				
				pins.top += 6;
				if (laf == 503)
					pins.top -= 4;
				pins.left += 6;
				if (laf != 502)
					pins.bottom += 6;
				pins.right += 6;
			}
			else
			{
				if (isInset)
				{
					fins = getStandardWindowInsets();
					if (laf == 502)
						fins.bottom -= 15;
				}
			}
			
			if (fins != null)
			{
				// The frame's default content pane is a JPanel, which takes the padding as an
				// empty border.
				JPanel c = (JPanel)frm.getContentPane();
				c.setBorder(BorderFactory.createEmptyBorder(fins.top, fins.left, fins.bottom, fins.right));
			}
			
			if (pins != null)
			{
				// Panel padding is split into a part outside the labeled border and a part inside
				// it: half of the top and a quarter of each other side go outside. Top 16 splits
				// 8/8, and left 6 splits round(1.5) = 2 outside and 4 inside.
				int top1 = Math.round(pins.top * 0.5f);
				
				// When Platform.checkJavaVersion matches "1.1*", at most 2 pixels of top padding
				// go outside the border.
				if (Platform.checkJavaVersion("1.1*"))
					top1 = Math.min(top1, 2);
				
				int top2 = pins.top - top1;
				
				int left1 = Math.round(pins.left * 0.25f);
				int left2 = pins.left - left1;
				
				int bottom1 = Math.round(pins.bottom * 0.25f);
				int bottom2 = pins.bottom - bottom1;
				
				int right1 = Math.round(pins.right * 0.25f);
				int right2 = pins.right - right1;
				
				Border b1 = BorderFactory.createEmptyBorder(top1, left1, bottom1, right1);
				
				Border b2 = BorderFactory.createEmptyBorder(top2, left2, bottom2, right2);
				// From the outside in, the panel's border is b1, then the LabeledBorder, then b2.
				Border b3 = BorderFactory.createCompoundBorder(panel.getBorder(), b2);
				
				panel.setBorder(BorderFactory.createCompoundBorder(b1, b3));
			}
			
			sizeContainer(frm, info.module.getComponent());
			
			data.frame = frm;
			data.panel = panel;
			data.border = border;
			
			// The holder added to the desktop depends on the lock state at setup time;
			// setViewLocked swaps it later.
			Container cont = data.getModuleContainer(info.module);
			desktopPane.add(cont);
			
			// Only type 4 frames become content panes of the VClassLayout.
			if (info.module.getModuleType() == 4)
				addContentPane(frm);
		}
		info.setModuleBorder(data.border);
	}
	
	/**
	 * Interaction modules get the same frame-and-panel setup as content modules.
	 */
	protected void setupInteractionModule(ModInfo info)
	{
		setupContentModule(info);
	}
	
	protected void setupMultimediaModule(ModInfo info)
	{
		setupIndependentModule(info);
	}
	
	/**
	 * Creates, once per module name, a MultimediaFrame for the module, with resizing,
	 * auto-positioning, always-on-top and insets taken from its layout hints. Type 6 dialogs are
	 * registered as content panes. No border is handed to the ModInfo here.
	 */
	protected void setupIndependentModule(ModInfo info)
	{
		String name = info.module.getModuleName();
		ModuleData data = (ModuleData)modules.get(name);
		
		if (data == null)
		{
			data = new ModuleData();
			modules.put(name, data);
			
			boolean canResize = (Boolean)info.module.getLayoutHint(2);
			boolean autoPosition = (Boolean)info.module.getLayoutHint(6);
			boolean isInset = (Boolean)info.module.getLayoutHint(5);
			boolean isOnTop = (Boolean)info.module.getLayoutHint(9);
			
			Window main = vClass.getMainWindow();
			// The dialog's owner is the main window when it is a Frame, otherwise JOptionPane's
			// shared root frame.
			Frame parent = (main instanceof Frame ? (Frame)main : JOptionPane.getRootFrame());
			
			MultimediaFrame dlg;
			if (data.dialog instanceof MultimediaFrame)
			{
				dlg = (MultimediaFrame)data.dialog;
			}
			else
			{
				dlg = new MultimediaFrame(parent, info.module.getModuleName());
			}
			
			dlg.setResizable(canResize);
			dlg.enableAutoPositioning(autoPosition);
			dlg.setDefaultCloseOperation(MultimediaFrame.DO_NOTHING_ON_CLOSE);
			// setAlwaysOnTop is looked up and called by reflection; any failure is ignored and the
			// dialog keeps normal stacking.
			try
			{
				Class[] argTypes = new Class[]{ boolean.class };
				Method setOnTop = (windowClass == null ? windowClass = classForName("java.awt.Window") : windowClass).getMethod("setAlwaysOnTop", argTypes);
				Object[] args = new Object[]{ isOnTop ? Boolean.TRUE : Boolean.FALSE };
				setOnTop.invoke(dlg, args);
			}
			catch (Throwable t)
			{
				// method not available, ignore
			}
			
			JPanel c = (JPanel)dlg.getContentPane();
			if (isInset)
			{
				Insets ins = getStandardWindowInsets();
				c.setBorder(BorderFactory.createEmptyBorder(ins.top, ins.left, ins.bottom, ins.right));
			}
			
			sizeContainer(dlg, info.module.getComponent());
			
			data.dialog = dlg;
			
			if (info.module.getModuleType() == 6)
			{
				addContentPane(dlg);
			}
		}
	}
	
	/**
	 * Adds the component to the status bar unless it is already there or there is no status bar.
	 */
	protected void setupStatusModule(ModInfo info)
	{
		if (info.module.getComponent().getParent() != statusBar && statusBar != null)
			statusBar.add(info.module.getComponent());
	}
	
	protected void setupPlaybackModule(ModInfo info)
	{
		return;
	}
	
	protected void addContentPane(Component component)
	{
		layout.addContentPane(component);
	}
	
	/**
	 * Sends the current banner to every holder the record has, then lets the superclass finish
	 * syncing.
	 */
	protected void syncContainerProperties(ModInfo info, Container newContainer)
	{
		ModuleData data = (ModuleData)modules.get(info.module.getModuleName());
		
		if (data != null)
		{
			String banner = info.makeBanner();
			
			if (data.frame != null)
				data.frame.setTitle(banner);
			if (data.border != null)
				data.border.setTitle(banner);
			if (data.dialog != null)
				data.dialog.setTitle(banner);
		}
		
		super.syncContainerProperties(info, newContainer);
	}
	
	/**
	 * Returns null for modules that were never set up here.
	 */
	protected Container getModuleContainer(Module module)
	{
		ModuleData data = (ModuleData)modules.get(module.getModuleName());
		if (data != null)
			return data.getModuleContainer(module);
		
		return null;
	}
	
	/**
	 * Bounds saved before docking win; otherwise the current window bounds from layoutMgr.
	 */
	private Rectangle getNormalWindowBounds()
	{
		Rectangle b = undockedBounds;
		
		if (b != null)
			return b;
		
		return layoutMgr.getWindowBounds();
	}
	
	/**
	 * Runs once. It registers modules with the layout, validates the main container, applies the
	 * lock state without a relayout, and runs a layout pass. Floating holders then get their
	 * placement: all frames and dialogs when unlocked, only transient ones when locked.
	 */
	private void doInitialLayout()
	{
		if (initialized)
			throw new RuntimeException("VClassLayoutController already initialized");
		
		initialized = true;
		
		setup();
		
		Container main = vClass.getMainContainer();
		if (main != null)
		{
			main.validate();
		}
		
		boolean locked = initViewLocked;
		setViewLocked(locked, false);
		doLayout();
		Rectangle desktop = layoutMgr.getDesktopRect();
		final LinkedList resize = new LinkedList();
		int dx = 50;
		int dy = 50;
		
		Debug.lockEnter(this, "doInitialLayout", null, this);
		// Collected bounds are applied after the lock is released; dialog bounds are converted
		// back to screen coordinates here.
		class ResizeInfo
		{
			JDialog dlg = null;
			JInternalFrame frm = null;
			Rectangle bounds;
			
			public ResizeInfo(JDialog dlg, Rectangle bounds)
			{
				this.dlg = dlg;
				this.bounds = bounds;
				
				// Reverses detach's conversion: saved (400, 250) with the main window at (100, 50)
				// becomes screen (500, 300).
				Container main = vClass.getMainContainer();
				if (main != null)
				{
					Point posn = main.getLocation();
					bounds.x += posn.x;
					bounds.y += posn.y;
				}
			}
			
			public ResizeInfo(JInternalFrame frm, Rectangle bounds)
			{
				this.frm = frm;
				this.bounds = bounds;
			}
			
			public void exec()
			{
				if (frm != null)
					frm.setBounds(bounds);
				else if (dlg != null)
					dlg.setBounds(bounds);
			}
		}
		synchronized(this)
		{
			ModInfo[] modInfos = vClass.getModuleInfos();
			for (int i = 0; i < modInfos.length; i++)
			{
				ModInfo info = modInfos[i];
				ModuleData data = (ModuleData)modules.get(info.module.getModuleName());
				
				// Locked view keeps non-transient modules in the grid, so only transient ones are
				// placed here.
				boolean setPosition = (data != null && (data.frame != null || data.dialog != null));
				if (locked)
				{
					setPosition &= info.module.isTransient();
				}
				
				if (setPosition)
				{
					Rectangle bounds = info.initBounds;
					
					// Saved bounds at least partly on the desktop are clamped the same way as in
					// ResizeUI, keeping 32 pixels on screen.
					if (bounds != null && isVisible(desktop, bounds))
					{
						// clamp location at +X,+Y of desktop to avoid title bar
						// get lost in invalid screen area
						bounds.x = Math.min(Math.max(400, desktop.width)-32, bounds.x);
						bounds.y = Math.min(Math.max(300, desktop.height)-28, bounds.y);
						bounds.x = Math.max(32-bounds.width, bounds.x);
						bounds.y = Math.max(0, bounds.y);
					}
					else
					{
						if (data.frame != null)
						{
							bounds = data.frame.getBounds();
						}
						else
						{
							bounds = data.dialog.getBounds();
						}
						
						// Holders without usable saved bounds cascade at their current size: the
						// first at (50, 50), the next at (70, 70), and so on.
						bounds = new Rectangle(dx, dy, bounds.width, bounds.height);
						
						dx += 20;
						dy += 20;
					}
					ResizeInfo ri;
					if (data.frame != null)
						ri = new ResizeInfo(data.frame, bounds);
					else
						ri = new ResizeInfo(data.dialog, bounds);
					
					resize.add(ri);
				}
			}
		}
		Debug.lockLeave(this, "doInitialLayout", null, this);
		
		// setBounds calls happen here, after the synchronized block has been left.
		Iterator i = resize.iterator();
		while (i.hasNext())
		{
			ResizeInfo ri = (ResizeInfo)i.next();
			ri.exec();
		}
	}
	
	/**
	 * Requires a completed initial layout. Docking is adjusted around the layoutMgr pass, and when
	 * that changed docking while unlocked, another invalidate and layout is queued on the Swing
	 * thread; otherwise the main container is validated and repainted at once.
	 */
	private void doLayout()
	{
		if (!initialized)
			throw new RuntimeException("VClassLayoutController has not done an initial layout");
		
		boolean relayout = false;
		// Docked state is sampled before any change, so the two branches below cannot both fire in
		// one pass.
		boolean docked = (dockingAPI != null ? dockingAPI.isDocked() : false);
		
		// Already docked on a different side: switch sides before laying out.
		if (dockingAPI != null && docked && dockingAPI.getDockMode() != dockMode)
		{
			dockingAPI.setDockMode(dockMode);
			
			relayout = !isLocked;
		}
		
		layoutMgr.execute(layout);
		
		deiconifyFrames();
		
		// Not yet docked and this variant docks: remember the undocked bounds first, then dock;
		// undocked variants never dock here.
		if (dockingAPI != null && !docked && dockMode != 'N')
		{
			// remember undocked bounds so we can restore them later
			undockedBounds = layoutMgr.getWindowBounds();
			
			dockingAPI.setDockMode(dockMode);
			
			relayout = !isLocked;
		}
		
		if (relayout)
		{
			Runnable doit = new Runnable()
			{
				public void run()
				{
					invalidate();
					layout();
				}
			};
			Debug.swingInvokeLater(doit);
		}
		else
		{
			Container main = vClass.getMainContainer();
			if (main != null)
			{
				main.invalidate();
				main.validate();
				main.repaint();
			}
		}
	}
	
	/**
	 * Restores every internal frame from iconified and maximized state, ignoring vetoes. Transient
	 * frames other than type 4 are brought to front, and those lying wholly off the raw desktop
	 * are first cascaded from (20, 20). Transient modules with an active size request are
	 * re-trimmed.
	 */
	private void deiconifyFrames()
	{
		int x = 20;
		int y = 20;
		Rectangle desk = layoutMgr.getRawDesktopRect();
		
		Debug.lockEnter(this, "deiconifyFrames", null, this);
		synchronized(this)
		{
			ModInfo[] modInfos = vClass.getModuleInfos();
			for (int i = 0; i < modInfos.length; i++)
			{
				ModInfo info = modInfos[i];
				ModuleData data = (ModuleData)modules.get(info.module.getModuleName());
				
				if (data != null && data.frame != null)
				{
					try
					{
						data.frame.setIcon(false);
						data.frame.setMaximum(false);
					}
					catch (Exception ignore)
					{
					}
				}
				
				// Each transient frame that is moved advances the cascade by 20 pixels; ones
				// already on the desktop keep their place.
				if (info.module.isTransient() &&
						data != null && data.frame != null &&
						info.module.getModuleType() != 4)
				{
					Rectangle bounds = data.frame.getBounds();
					
					if (!isVisible(desk, bounds))
					{
						bounds.x = x;
						bounds.y = y;
						
						x += 20;
						y += 20;
						
						data.frame.setBounds(bounds);
					}
					
					data.frame.moveToFront();
				}
				
				// The current bounds become the new restore bounds, then the frame is re-trimmed
				// to its requested size against the current content area.
				if (info.module.isTransient() && info.dftBounds != null && data.frame != null)
				{
					info.dftBounds = new Rectangle(data.frame.getBounds());
					data.frame.setSize(getTrimmedSize(info, data, info.reqSize));
				}
			}
		}
		Debug.lockLeave(this, "deiconifyFrames", null, this);
	}
	
	protected void setup()
	{
		setupLayout(layout, variant);
	}
	
	/**
	 * Looks up three modules by these exact names; any missing one is skipped. Each present one
	 * must already have a record with a frame, since only frames are registered. Participant
	 * weight drops to 0 when that module is hidden.
	 */
	protected void setupLayout(VClassLayout layout, int variant)
	{
		Module participant = vClass.getModule("Participant Info");
		Module directMessaging = vClass.getModule("Chat");
		Module audio = vClass.getModule("Audio");
		
		boolean vis = participant != null && participant.isVisible();
		
		switch (variant)
		{
			case STD_LAYOUT:
				setupModuleLayout(layout, participant, 0, 0, vis ? 1.0f : 0.0f);  // Participant area
				setupModuleLayout(layout, directMessaging, 0, 0, 1.0f);  // DM/Info
				setupModuleLayout(layout, audio, 0, 0);  // Audio
				break;
				
			case WIDE_LAYOUT:
				setupModuleLayout(layout, participant, 0, 0, vis ? 1.0f : 0.0f);  // Participant area
				setupModuleLayout(layout, directMessaging, 1, 1, 1.0f);  // DM/Info
				setupModuleLayout(layout, audio, 0, 0);  // Audio
				break;
				
			case TALL_LAYOUT:
				setupModuleLayout(layout, participant, 0, 0, vis ? 0.30f : 0.0f);  // Participant Info
				setupModuleLayout(layout, directMessaging, 1, 1, 0.25f);  // DM/Info
				setupModuleLayout(layout, audio, 1, 1);  // Audio
				break;
				
			case MIN_LAYOUT:
			case DOCK_LEFT_LAYOUT:
			case DOCK_RIGHT_LAYOUT:
				setupModuleLayout(layout, participant, 0, 0, vis ? 1.0f : 0.0f);  // Participation Info
				setupModuleLayout(layout, directMessaging, 0, 0, 1.0f);  // DM/Info
				setupModuleLayout(layout, audio, 0, 0);  // Audio
				break;
				
			case FLAT_LAYOUT:
				setupModuleLayout(layout, participant, 0, 0, vis ? 0.30f : 0.0f);  // Participant Info
				setupModuleLayout(layout, directMessaging, 1, 1, 0.25f);  // DM/Info
				setupModuleLayout(layout, audio, 1, 1);  // Audio
				break;
				
			case WHITEBOARD_LAYOUT:
				// all modules get zero weight
				setupModuleLayout(layout, participant, 0, 0, 0.0f);  // Participant Info
				setupModuleLayout(layout, directMessaging, 0, 0, 0.0f);  // DM/Info
				setupModuleLayout(layout, audio, 0, 0, 0.0f);  // Audio
				break;
		}
	}
	
	/**
	 * Registers the module's internal frame across columns from..to; the frame, not the panel,
	 * goes in, and setViewLocked swaps it later through replaceComponent.
	 */
	private void setupModuleLayout(VClassLayout layout, Module mod, int from, int to)
	{
		if (mod == null)
			return;
		
		ModuleData info = (ModuleData)modules.get(mod.getModuleName());
		layout.addInteractionPane(info.frame, from, to);
	}
	
	/**
	 * Same, with a float weight passed to addInteractionPane.
	 */
	private void setupModuleLayout(VClassLayout layout, Module mod, int from, int to, float weight)
	{
		if (mod == null)
			return;
		
		ModuleData info = (ModuleData)modules.get(mod.getModuleName());
		layout.addInteractionPane(info.frame, from, to, weight);
	}
	
	/**
	 * Same, with an int value passed to the int overload of addInteractionPane.
	 */
	private void setupModuleLayout(VClassLayout layout, Module mod, int from, int to, int height)
	{
		if (mod == null)
			return;
		
		ModuleData info = (ModuleData)modules.get(mod.getModuleName());
		layout.addInteractionPane(info.frame, from, to, height);
	}
	
	/**
	 * True when the window overlaps the area from 0 to desktop width and height by at least one
	 * pixel on each axis; desktop x and y are ignored. For an 800x600 desktop, a window at x -100
	 * counts if 150 wide but not if 100 wide.
	 */
	private static boolean isVisible(Rectangle desktop, Rectangle window)
	{
		return window.x < desktop.width &&
				window.y < desktop.height &&
				window.x > -window.width &&
				window.y > -window.height;
	}
	
	/**
	 * Shrinks a content size so the whole frame, content plus chrome dX/dY, ends inside
	 * layoutMgr's content rect from its current location. It returns the outer frame size.
	 * Example: area 800 wide, frame at x 500, dX 10, request 400 gives content 290 and a returned
	 * width of 300.
	 */
	private Dimension getTrimmedSize(ModInfo info, ModuleData data, Dimension size)
	{
		Dimension resize = new Dimension(size);
		Rectangle area = layoutMgr.getContentRect();
		Point location = data.frame.getLocation();
		Dimension full = data.frame.getSize();
		Dimension content = data.frame.getContentPane().getSize();
		int dX = full.width - content.width;
		int dY = full.height - content.height;
		if (area == null)
		{
			area = new Rectangle();
		}
		
		// The negotiator gets up to four rounds: a counter-offer no larger than the trimmed size
		// is accepted at once, a larger one is trimmed again on the next round.
		for (int i = 0; i < 4; i++)
		{
			boolean negotiate = false;
			if (location.x + resize.width + dX > area.x + area.width)
			{
				resize.width = area.x + area.width - location.x - dX;
				negotiate = true;
			}
			
			if (location.y + resize.height + dY > area.y + area.height)
			{
				resize.height = area.y + area.height - location.y - dY;
				negotiate = true;
			}
			
			if (!negotiate || info.sizeNegotiator == null)
			{
				break;
			}
			
			// The negotiator must return a non-null size.
			Dimension counter = info.sizeNegotiator.negotiateResize(resize);
			if (counter.width <= resize.width && counter.height <= resize.height)
			{
				resize = counter;
				break;
			}
			
			resize = counter;
		}
		
		resize.width += dX;
		resize.height += dY;
		
		return resize;
	}
	
	/**
	 * Queues the action on the Swing thread; a failure to queue is reported through
	 * Debug.exception instead of being thrown.
	 */
	private void moduleRun(Runnable action)
	{
		try
		{
			Debug.swingInvokeLater(action);
		}
		catch (Exception ex)
		{
			Debug.exception(this, "moduleRun", ex, true);
		}
	}
	
	public String getProvider()
	{
		return "VClassLayoutController";
	}
	
	public byte getTier()
	{
		return 32;
	}
	
	public boolean isViewLocked()
	{
		return isLocked;
	}
	
	public void setViewLocked(boolean locked)
	{
		setViewLocked(locked, true);
	}
	
	/**
	 * Before the first layout this only records the requested state. A real change moves each
	 * non-transient module component between its internal frame and its bordered panel. Bounds and
	 * visibility carry over, and the ModInfo container and VClassLayout entry are updated. A
	 * relayout follows only when locking with relayout requested.
	 */
	private void setViewLocked(boolean locked, boolean relayout)
	{
		if (!initialized)
		{
			initViewLocked = locked;
			
			return;
		}
		if (locked == isLocked)
			return;
		
		// engaging/disengaging locked mode will always take us out of presentation mode
		PresentationLayoutAPI presentAPI = (PresentationLayoutAPI)Imps.findBest(presentationLayoutAPIClass == null ? presentationLayoutAPIClass = classForName("com.dormelio.groupware.imps.PresentationLayoutAPI") : presentationLayoutAPIClass);
		// A still-engaged presentation is disengaged before isLocked changes.
		if (presentAPI != null && presentAPI.isPresentationEngaged())
			presentAPI.setPresentationEngaged(false);
		
		isLocked = locked;
		
		Debug.lockEnter(this, "setViewLocked", null, this);
		synchronized(this)
		{
			ModInfo[] modInfos = vClass.getModuleInfos();
			for (int i = 0; i < modInfos.length; i++)
			{
				ModInfo info = modInfos[i];
				ModuleData data = (ModuleData)modules.get(info.module.getModuleName());
				
				if (data != null && data.frame != null && !info.module.isTransient())
				{
					boolean wasVisible = info.visible;
					Container oldContainer = null, newContainer = null;
					
					String banner = info.makeBanner();
					
					if (locked)
					{
						oldContainer = data.frame;
						newContainer = data.panel;
						
						// The frame leaves iconified and maximized state before being hidden;
						// vetoes are ignored.
						try
						{
							((JInternalFrame)oldContainer).setIcon(false);
						}
						catch (PropertyVetoException ex)
						{
						}
						
						try
						{
							((JInternalFrame)oldContainer).setMaximum(false);
						}
						catch (PropertyVetoException ex)
						{
						}
						
						oldContainer.hide();
						
						oldContainer.remove(info.component);
						newContainer.add(info.component, BorderLayout.CENTER);
						
						data.border.setTitle(banner);
						
						// Container status 2 is fired only when moving into the panel.
						info.fireContainerStatusEvent(this, 2, true);
					}
					else
					{
						oldContainer = data.panel;
						newContainer = data.frame;
						
						oldContainer.setVisible(false);
						
						oldContainer.remove(info.component);
						((JInternalFrame)newContainer).getContentPane().add(info.component);
						
						((JInternalFrame)newContainer).setTitle(banner);
					}
					
					// The new holder takes the old one's rectangle, so a frame at (10, 10,
					// 300x400) becomes a panel at the same place.
					desktopPane.remove(oldContainer);
					newContainer.setBounds(oldContainer.getBounds());
					desktopPane.add(newContainer);
					
					newContainer.setVisible(wasVisible);
					
					if (newContainer instanceof JInternalFrame)
						((JInternalFrame)newContainer).moveToBack();  // force to bottom
					
					info.setContainer(newContainer);
					replaceComponent(oldContainer, newContainer);
				}
			}
		}
		Debug.lockLeave(this, "setViewLocked", null, this);
		
		// rebuild on-screen layout to use new components
		if (locked && relayout)
		{
			layout();
		}
	}
	
	protected void replaceComponent(Component oldComponent, Component newComponent)
	{
		layout.replaceComponent(oldComponent, newComponent);
	}
	
	/**
	 * Converts a missing class into NoClassDefFoundError so the assign-if-null ternaries can call
	 * this inside an expression.
	 */
	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	/**
	 * Docks the single VClass main frame at platform level; mode 'N' means undocked, any other
	 * char is passed to Platform.dockFrame as the side.
	 */
	private static class DockingHandler implements DockingAPI
	{
		private char dockMode = 'N';
		
		public String getProvider()
		{
			return "DockingHandler";
		}
		
		public byte getTier()
		{
			return 32;
		}
		
		/**
		 * Any mode other than 'N' counts as docked.
		 */
		public boolean isDocked()
		{
			return getDockMode() != 'N';
		}
		
		public char getDockMode()
		{
			return dockMode;
		}
		
		/**
		 * Does nothing when the mode is unchanged or the main container is not a Frame.
		 */
		public void setDockMode(char mode)
		{
			if (mode == dockMode)
				return;
			
			Container cont = VClass.getInstance().getMainContainer();
			if (!(cont instanceof Frame))
				return;
			
			Frame frame = (Frame)cont;
			
			if (VClassFlags.DOCK.show())
				Debug.message(this, "setDockMode", "mode=" + mode + ", prev=" + dockMode);
			
			try
			{
				if (mode == 'N')
				{
					Platform.undockFrame(frame);
				}
				else
				{
					// Switching directly between sides undocks first, then docks on the new side.
					if (dockMode != 'N')
					{
						Platform.undockFrame(frame);
					}
					
					Platform.dockFrame(frame, mode);
				}
				
				// The mode is recorded only after the platform calls succeed; on any Throwable it
				// stays as before, so a later call tries again.
				dockMode = mode;
			}
			catch (Throwable t)
			{
				Debug.exception(this, "setDockMode", t, true);
			}
		}
	}
}
