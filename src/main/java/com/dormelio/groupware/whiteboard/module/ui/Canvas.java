/*
 * Draws the current whiteboard screen as a Swing panel and keeps the drawing in step with the
 * screen model. noteScreen switches the watched screen: it moves this panel's listener
 * registration and the editor-UI visibility from the old screen to the new one, and onScreenChange
 * then turns model events into repaint requests. paintComponent (scaled) and paintUnscaled
 * (stream) both end in paintInternal. paintInternal holds the context lock and draws the tools,
 * the selection marks, the drag outline and the controller's tool creche, in that order. Repaint
 * areas are mapped to scaled pixels when auto-scaling is on, and editor UIs for tools are built by
 * reflection and cached.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.compatibility.CGraphics;
import com.dormelio.compatibility.CompatibleUIUtilities;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.GeometryUtils;
import com.dormelio.groupware.whiteboard.dataModel.ScreenChangeEvent;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ToolSelectionEntry;
import com.dormelio.groupware.whiteboard.interfaces.VisibleObject;
import com.dormelio.groupware.whiteboard.listeners.ScreenChangeListener;
import com.dormelio.groupware.whiteboard.module.WhiteboardBean;
import com.dormelio.groupware.whiteboard.module.ui.swingsupport.WBUIComponent;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.GroupToolModel;
import com.dormelio.groupware.whiteboard.tools.ToolRenderer;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/**
 * The actual canvas interface.
 * 
 */
public class Canvas extends JPanel implements ScreenChangeListener
{
	// =======================================================================
	// Constants

	private final static int ANTI_ALIAS_OVERPAINT = 1;

	// =======================================================================
	// Instance variables

	private WhiteboardContext context = null;
	/**
	 * Drag outline in model coordinates, which repaint scales when auto-scaling; kept after
	 * clearSelectionRectangle so that call can repaint the last drawn area.
	 */
	private Rectangle selectionRectangle = new Rectangle();
	private boolean showSelectionRectangle = false;

	/**
	 * When true, painting and repaint areas use the context's scale factors, and setSize follows
	 * the controller's view size instead of the screen size.
	 */
	private boolean autoScale = false;
	private boolean paintingStream = false;
	/**
	 * Gates the interpolation hints applied while auto-scaling.
	 */
	private boolean jreVer14Plus = Platform.checkJREVersion("1.4.0+");
	/**
	 * Starts true, so the first region repaint becomes a full repaint; repaintAll sets it again,
	 * and repaint(long, ...) clears it when it uses it.
	 */
	private boolean repaintAll = true;
	/**
	 * Listener set that is also the lock held while listeners are added, removed or fired.
	 */
	private HashSet screenGotoListeners = new HashSet();

	/**
	 * A copy of the current screen from the document. This is here so that we
	 * can add a listener on it to keep the GUI updated.
	 */
	private ScreenModel screen = null;

	/**
	 * Editor UI per tool, filled lazily by getUIComponent: keys are AbstractToolModel instances,
	 * values WBUIComponent renderers.
	 */
	private HashMap wbUIComponents = new HashMap();

	/**
	 * AbstractToolModel class used as the reflective constructor parameter type, loaded on first
	 * use and then reused.
	 */
	static Class abstractToolModelClass;

	public Canvas()
	{
		this(null);
	}

	/**
	 * Constructor for the Canvas object
	 */
	public Canvas(WhiteboardContext ctx)
	{
		// With a null layout manager, child editor UIs keep whatever bounds are set on them;
		// nothing here lays them out.
		super(null);
		context = ctx;
		try
		{
			// A setup Exception is logged and swallowed, so it does not abort construction.
			jbInit();
		}
		catch (Exception ex)
		{
			Debug.exception(this, "constructor", ex, true);
		}
	}

	/**
	 * Method jbInit is called by Canvas. Initialize
	 * 
	 * @throws Exception
	 *             if an Exception occurs
	 */
	private void jbInit() throws Exception
	{
		this.setBackground(java.awt.Color.white);
		this.setEnabled(true);
		this.setBorder(new LineBorder(Color.lightGray, 1));
		this.setMinimumSize(WhiteboardContext.DEFAULT_SIZE);
		this.setPreferredSize(WhiteboardContext.DEFAULT_SIZE);

		enableEvents(8);
	}

	/**
	 * Children are not painted, so that Swing components are not painted over
	 * the drawing.
	 */
	protected void paintChildren(Graphics g)
	{
	}

	/**
	 * Paints the current screen.
	 * 
	 * @param g
	 *            the graphics to paint with
	 */
	protected void paintComponent(Graphics g)
	{
		Graphics pg;
		Graphics2D g2;

		// Works on a copy so the hints and scale transform set below stay off the caller's
		// Graphics; the copy is disposed after painting.
		pg = g.create();
		g2 = CGraphics.setRenderingHints(pg);
		// Fills the background before the screen check, so a canvas with no screen still shows
		// blank.
		super.paintComponent(g2);

		if (screen == null)
			return;

		if (autoScale)
		{
			if (jreVer14Plus)
				CompatibleUIUtilities.setInterpolationHints(g2);

			// The scale transform is applied only when a factor differs from 1.0, which leaves the
			// unscaled case untouched.
			if (context.getScaleX() != 1.0 || context.getScaleY() != 1.0)
				CompatibleUIUtilities.scaleTransform(context.getScaleX(), context.getScaleY(), g2);
		}

		// Passes the caller's original Graphics as the second argument, so tools get an
		// untransformed Graphics alongside the scaled one.
		paintInternal(g2, g, false);

		pg.dispose();
	}

	/**
	 * Paints this onto g ignoring the possibility of this being auto scaled -
	 * used for painting to stream player.
	 * 
	 * @param g
	 */
	public void paintUnscaled(Graphics g)
	{
		Graphics pg;
		Graphics2D g2;

		pg = g.create();
		g2 = (Graphics2D) pg;

		if (screen == null)
			return;

		// Clears the clip area to white directly on g, or the component bounds when there is no
		// clip, because no super.paintComponent runs on this path.
		g.setColor(Color.white);

		Rectangle clip = g.getClipBounds();
		if (clip != null)
			g.fillRect(clip.x, clip.y, clip.width, clip.height);
		else
			g.fillRect(getX(), getY(), getWidth(), getHeight());

		// noScale true makes paintInternal mask auto-scaling on the context for the length of this
		// paint.
		paintInternal(g2, pg, true);
	}

	private void paintInternal(Graphics2D g2, Graphics unmodifiedG, boolean noScale)
	{
		// The whole paint runs under the context lock, so maskAutoScale's temporary value and its
		// restore in the finally block fall inside one locked section.
		synchronized (context)
		{
			// maskAutoScale returns the previous flag, and the finally block restores it even when
			// painting throws.
			boolean oldNoScale = context.maskAutoScale(noScale);
			try
			{
				Iterator ink = screen.iterateTools();
				while (ink.hasNext())
				{
					Object obj = ink.next();
					try
					{
						if (obj instanceof VisibleObject)
						{
							VisibleObject vObj = (VisibleObject) obj;

							// A tool is drawn only if there is no clip or its bounds intersect the
							// clip; each tool's exception is swallowed, so a failing tool does not
							// stop the ones after it.
							if (g2.getClipBounds() == null
									|| GeometryUtils.intersects(g2.getClipBounds(),
											vObj.getVBounds()))
							{
								((VisibleObject) obj).render(g2, unmodifiedG);
							}
						}
					}
					catch (Exception ex)
					{
					}
				}
				// Selection marks, the drag outline and the creche come after all tools so they
				// sit on top, and they start from the reset stroke.
				CGraphics.resetCanvasStroke(g2);
				if (!screen.selectedToolListIsEmpty())
				{
					Iterator iter = screen.getSelectedToolListIterator();
					while (iter.hasNext())
					{
						try
						{
							AbstractToolModel paintingTool = (AbstractToolModel) iter.next();

							ToolSelectionEntry.paintSelectionRect(g2, paintingTool);
						}
						catch (Exception selectionEx)
						{
						}
					}
				}

				if (showSelectionRectangle)
				{
					try
					{
						ToolSelectionEntry.paintDragOutline(g2, selectionRectangle);
					}
					catch (Exception dragEx)
					{
					}
				}

				if (context.getController().getToolCreche() != null)
				{
					try
					{
						// The creche gets g2 for both graphics arguments, unlike the tools, which
						// also get the unmodified Graphics.
						context.getController().getToolCreche().render(g2, g2);
					}
					catch (Exception crecheEx)
					{
					}
				}

			}
			catch (Exception e)
			{
				Debug.exception(this, "paint", e, true);
			}
			finally
			{
				context.maskAutoScale(oldNoScale);
			}
		}

	}

	public void repaint(Rectangle rect)
	{
		repaint(rect.x, rect.y, rect.width, rect.height);
	}

	public void repaint(long maxDelay, int x, int y, int width, int height)
	{
		// Empty or negative areas are dropped before the flag is checked, so they never use up a
		// pending full repaint.
		if (width <= 0 || height <= 0)
			return;
		try
		{
			// A pending full repaint absorbs this region request: the flag is cleared and the
			// whole panel repaints once.
			if (repaintAll)
			{
				{
					repaintAll = false;
					super.repaint();
				}
				return;
			}

			// Model coordinates become pixel coordinates: the origin is floored and moved one
			// pixel left and up, and the size is ceiled and grown by one. At scale 2.0, x=10 y=5
			// w=3 h=4 gives 20,10,6,8 and repaints 19,9,7,9, so the right and bottom edges stay at
			// the ceiled values while the left and top gain a pixel.
			if (autoScale && (context.getScaleX() != 1.0 || context.getScaleY() != 1.0))
			{
				double newX = x * context.getScaleX();
				double newWidth = width * context.getScaleX();

				double newY = y * context.getScaleY();
				double newHeight = height * context.getScaleY();

				if (maxDelay == 0)
					super.repaint(maxDelay, (int) Math.floor(newX) - 1, (int) Math.floor(newY) - 1,
							(int) Math.ceil(newWidth) + 1, (int) Math.ceil(newHeight) + 1);
				else
					super.repaint((int) Math.floor(newX) - 1, (int) Math.floor(newY) - 1,
							(int) Math.ceil(newWidth) + 1, (int) Math.ceil(newHeight) + 1);
			}
			else
			{
				// Without scaling, the area is passed on as given, with no delay.
				super.repaint(0, x, y, width, height);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void repaint(int x, int y, int width, int height)
	{
		// Sends every plain region repaint through the scaling logic with zero delay.
		repaint(0, x, y, width, height);
	}

	public void repaint()
	{
		super.repaint();
	}

	public void repaintAll()
	{
		super.repaint();
		// The flag is set after the full repaint request, so the next region request is also
		// widened to a full repaint.
		repaintAll = true;
	}

	public void setSelectionRectangle(Point press, Point release)
	{
		// Repaints the old outline's area first, so a shrinking drag leaves no trace.
		if (showSelectionRectangle)
		{
			repaint(selectionRectangle.x - ANTI_ALIAS_OVERPAINT, selectionRectangle.y - ANTI_ALIAS_OVERPAINT, selectionRectangle.width
					+ 2 + ANTI_ALIAS_OVERPAINT, selectionRectangle.height + 2
					+ ANTI_ALIAS_OVERPAINT);
		}

		// Orders the corners so any drag direction gives non-negative width and height: press
		// (50,40) and release (10,70) give x=10, y=40, width 40, height 30, and the repaint below
		// then covers 9,39,43,33.
		selectionRectangle.x = Math.min(press.x, release.x);
		selectionRectangle.y = Math.min(press.y, release.y);

		selectionRectangle.width = Math.max(release.x, press.x) - selectionRectangle.x;
		selectionRectangle.height = Math.max(release.y, press.y) - selectionRectangle.y;

		showSelectionRectangle = true;

		repaint(selectionRectangle.x - ANTI_ALIAS_OVERPAINT, selectionRectangle.y - ANTI_ALIAS_OVERPAINT, selectionRectangle.width + 2
				+ ANTI_ALIAS_OVERPAINT, selectionRectangle.height + 2 + ANTI_ALIAS_OVERPAINT);
	}

	/**
	 * Hides the drag selection rectangle.
	 */
	public void clearSelectionRectangle()
	{
		showSelectionRectangle = false;
		// Repaints the last drawn area with the same padding as setSelectionRectangle; the
		// rectangle itself is left unchanged.
		repaint(selectionRectangle.x - ANTI_ALIAS_OVERPAINT, selectionRectangle.y
				- ANTI_ALIAS_OVERPAINT, selectionRectangle.width + 2 + ANTI_ALIAS_OVERPAINT,
				selectionRectangle.height + 2 + ANTI_ALIAS_OVERPAINT);
	}

	public void noteScreen(ScreenModel newScreen)
	{
		// newScreen must not be null, since its ID and tools are read below without a check.
		ScreenModel oldScreen = screen;
		Long oldUID = (oldScreen == null) ? null : oldScreen.getObjectID();
		Long newUID = (newScreen == null) ? null : newScreen.getObjectID();
		// The exporter hears of the switch first; then the old screen leaves its viewed set and
		// the new one is added.
		context.getDataExporter().goneToScreen(oldUID, newUID);
		if (oldScreen != null)
		{
			oldScreen.removeScreenUIListener(this);
			context.getDataExporter().removeViewedScreen(oldScreen.getObjectID());

			if (oldScreen.getTools() != null)
			{
				// Hides the old screen's editor UIs and marks their tools' UI components inactive.
				showComponents(oldScreen.getTools().toArray(), false);
			}
		}

		context.getDataExporter().addViewedScreen(newScreen.getObjectID());

		screen = newScreen;
		// The listener moves to the new screen, so onScreenChange sees only events from the screen
		// being shown.
		screen.addScreenUIListener(this);
		showComponents(screen.getTools().toArray(), true);

		((ControllerPane) context.getController()).processScaleChange();
		// Runs after the new screen is stored, because fireScreenGotoListeners compares each
		// tool's parent against getScreen().
		fireScreenGotoListeners(oldScreen, newScreen);

		context.fireCanvasChangeListeners();
		repaint();
	}

	public void setAutoScaleMode(boolean autoScale)
	{
		this.autoScale = autoScale;
	}

	public Dimension getUnscaledSize()
	{
		return (screen == null) ? new Dimension() : screen.getScreenSize();
	}

	/**
	 * Returns 1 when auto-scaling is off, whatever the context's factors are.
	 */
	public double getScaleFactorX()
	{
		if (autoScale)
		{
			return context.getScaleX();
		}
		else
		{
			return 1;
		}
	}

	public double getScaleFactorY()
	{
		if (autoScale)
		{
			return context.getScaleY();
		}
		else
		{
			return 1;
		}
	}

	public void setSize()
	{
		// With auto-scaling, the panel takes the controller's view size as both minimum and
		// preferred size; otherwise the preferred size follows the screen size, which needs a
		// screen. An unchanged size returns early, without a repaint.
		if (autoScale)
		{
			Dimension size = ((ControllerPane) context.getController()).getViewSize();

			if (size.equals(this.getPreferredSize()))
			{
				return;
			}

			this.setMinimumSize(size);
			this.setPreferredSize(size);

			repaint();
		}
		else
		{
			if (screen.getScreenSize().equals(this.getPreferredSize()))
				return;

			this.setPreferredSize(screen.getScreenSize());

			repaint();
		}
	}

	public ScreenModel getScreen()
	{
		return screen;
	}

	public boolean isManagingFocus()
	{
		return true;
	}

	public boolean isRequestFocusEnabled()
	{
		return true;
	}

	public void addScreenGotoListener(ScreenGotoListener l)
	{
		synchronized (screenGotoListeners)
		{
			// Duplicates are ignored, so a listener is notified once per screen switch however
			// often it is added.
			if (!screenGotoListeners.contains(l))
			{
				screenGotoListeners.add(l);
			}
		}
	}

	public void removeScreenGotoListener(ScreenGotoListener l)
	{
		synchronized (screenGotoListeners)
		{
			screenGotoListeners.remove(l);
		}
	}

	private void fireScreenGotoListeners(ScreenModel oldScreen, ScreenModel newScreen)
	{
		synchronized (screenGotoListeners)
		{
			// show only the editor UIs that belong to the current screen
			Iterator iter = wbUIComponents.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry entry = (Map.Entry) iter.next();
				try
				{
					AbstractToolModel tool = (AbstractToolModel) entry.getKey();
					WBUIComponent ui = (WBUIComponent) entry.getValue();
					// Identity comparison: a UI stays visible only when its tool's parent screen
					// is the current screen object itself.
					ui.setVisible(tool.getScreenParent() == getScreen());
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			iter = screenGotoListeners.iterator();
			while (iter.hasNext())
			{
				// A Throwable from one listener is swallowed, so the rest are still notified.
				try
				{
					((ScreenGotoListener) iter.next()).onScreenGoto(oldScreen, newScreen);
				}
				catch (Throwable t)
				{
				}
			}
		}
	}

	public void onScreenChange(ScreenChangeEvent sce)
	{
		// Events from any screen other than the watched one are logged and ignored.
		if (screen != sce.getSource())
		{
			// Hmm, we got an event from a screen we aren't monitoring. Log
			// something and get out.
			Debug.error("Screen change event from screen: " + sce.getSource().getScreenName()
					+ ", monitoring: " + screen.getScreenName());
			return;
		}

		// A String payload is taken as the screen's new name and shown in the bean title.
		if (sce.getObject() instanceof String)
		{
			((WhiteboardBean) context.getBean()).setTitleScreenName((String) sce.getObject());
		}
		else if (sce.getObject() instanceof VisibleObject)
		{
			VisibleObject v = (VisibleObject) sce.getObject();
			// The bounds are padded by two pixels in width and height before repaint scales them.
			repaint(v.getVBounds().x, v.getVBounds().y, v.getVBounds().width + 2,
					v.getVBounds().height + 2);
		}
		else if (sce.getObject() instanceof Rectangle)
		{
			Rectangle paintBounds = (Rectangle) sce.getObject();
			repaint(paintBounds.x, paintBounds.y, paintBounds.width + 2, paintBounds.height + 2);
		}
		else
		{
			// Any other payload, including null, triggers a full repaint.
			repaint();
		}

	}

	public WBUIComponent getUIComponent(AbstractToolModel tool)
	{
		// Creation is tried only when no entry exists; a skipped or failed attempt stores nothing,
		// so this returns null and the next call tries again.
		if (!wbUIComponents.containsKey(tool))
		{
			try
			{
				if (tool instanceof ToolRenderer)
				{
					// The renderer class named by the tool needs a public constructor taking one
					// AbstractToolModel, and the tool itself is passed in.
					Class cls = Class.forName(((ToolRenderer) tool).getRendererClassName());
					Class[] params = new Class[]
					{
						abstractToolModelClass == null ? (abstractToolModelClass = loadClass("com.dormelio.groupware.whiteboard.tools.AbstractToolModel"))
								: abstractToolModelClass };
					Object[] args = new Object[]
					{ tool };

					Constructor cons = cls.getConstructor(params);

					WBUIComponent renderer = (WBUIComponent) cons.newInstance(args);
					wbUIComponents.put(tool, renderer);
				}
			}
			catch (Exception ex)
			{
				Debug.exception(this, "cannot create Editor UI!", ex, true);
			}
		}

		return (WBUIComponent) wbUIComponents.get(tool);
	}

	public void addComponent(WBUIComponent renderer)
	{
		// The UI becomes a child of this panel, though paintChildren draws nothing, and the
		// renderer starts listening to the current screen; removeComponent undoes each of these
		// steps.
		this.add(renderer.getUI());
		this.validate();
		getScreen().addToolSelectionListener(renderer);
		getScreen().addScreenUIListener(renderer);
	}

	public void disposeUIComponent(AbstractToolModel tool)
	{
		try
		{
			if (wbUIComponents.containsKey(tool))
			{
				WBUIComponent renderer = (WBUIComponent) wbUIComponents.get(tool);
				getScreen().removeToolSelectionListener(renderer);
				// Drops the cached renderer, so getUIComponent will build a new one for this tool.
				wbUIComponents.remove(tool);
			}
		}
		catch (Exception ex)
		{
			Debug.exception(this, "cannot dispose of Editor UI!", ex, true);
		}
	}

	public void removeComponent(WBUIComponent renderer)
	{
		try
		{
			if (renderer != null)
			{
				this.remove(renderer.getUI());
				getScreen().removeToolSelectionListener(renderer);
				getScreen().removeScreenUIListener(renderer);
			}
		}
		catch (Exception ex)
		{
			Debug.exception(this, "cannot dispose of Editor UI!", ex, true);
		}
	}

	private void showComponents(Object[] tools, boolean show)
	{
		for (int i = 0; i < tools.length; i++)
		{
			Object wbNode = tools[i];

			if (wbNode instanceof AbstractToolModel)
			{
				// Groups are walked recursively one child at a time, so nested groups reach their
				// leaf tools; only leaves have their UIs toggled.
				if (wbNode instanceof GroupToolModel)
				{
					int count = ((GroupToolModel) wbNode).getChildCount();
					for (int j = 0; j < count; j++)
					{
						Object[] childNodes = new Object[]
						{ ((GroupToolModel) wbNode).getChildAt(j) };

						showComponents(childNodes, show);
					}
				}
				else
				{
					if (wbUIComponents.containsKey(wbNode))
					{
						((WBUIComponent) wbUIComponents.get(wbNode)).getUI().setVisible(show);

						// Hiding also marks the tool's UI component inactive; showing does not
						// mark it active.
						if (!show)
						{
							((AbstractToolModel) wbNode).setUiComponentActive(false);
						}
					}
				}
			}

		}
	}

	public boolean isOptimizedDrawingEnabled()
	{
		// Returning false tells Swing that children may overlap, so it does not use its paint
		// shortcut for non-overlapping children.
		return false;
	}

	// ============================================================
	// Reflection support

	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// The rethrown NoClassDefFoundError is an Error, so getUIComponent's catch of
			// Exception does not catch it.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
