package com.dormelio.classroom.swing.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * <p>This object manages the dynamic docking and undocking behavior of a Component inside its parent container.
 * The adapter is registered as mouse listener and mouse motion listener; dragging near the top edge of the
 * component undocks it into its own window, and dragging the window back over the original container redocks it.</p>
 *
 * <p>The container must be prepared to manage the visual layout parameters of the Component while it is active.</p>
 */
class DockingAdapter
	implements MouseListener, MouseMotionListener
{
	/** The name of the docked property, exposed via the {@link #addPropertyChangeListener} method. */
	public static final String DOCKED_PROPERTY="docked";
	/** The name of the client property on the RootPane that controls bypassing Focusable Window State handling. */
	public static final String FOCUSABLE_WINDOW_STATE_BYPASS="DockingAdapter.bypassFocusableWindowState";

	/**
	 * Height of the drag strip: mousePressed records a handle only for y from 5 to 29 and x more
	 * than 5 pixels left of the right edge.
	 */
	private static final int DOCKING_BORDER=30;

	private Component component; // The component to dock
	private Class<? extends RootPaneContainer> windowClass; // The optional class of window used when undocking
	private WindowListener closeListener; // The window listener that handles the close button

	private PropertyChangeSupport propertySupport=new PropertyChangeSupport(this); // The property change listener support instance
	private Container originalContainer; // The original Container parent of the Component
	private Object originalConstraints; // The saved constraints of the Component within the original parent
	private JPanel placeholder; // The instance of a placeholder panel used when docking and undocking Components in the Component's original parent
	private int originalIndex; // The saved z-order index of the Component within the original parent
	private int newIndex; // A new z-order index computed from a predocking event, -1 if no such event or the original index was restored
	private boolean docked=true; // The state of the Component, docked or undocked
	private boolean enabled=true; // Whether undocking behavior is enabled or not
	private Point handle; // The undocking handle point within the component to be undocked (component relative coordinates)
	private Frame originalWindow; // Saved window when undocked
	private Point undockedLocation; // The optionally set undocked location
	private Dimension undockedSize; // The optionally set undocked size of the new undocked window
	private boolean resizeOnUndock; // If true, resize the component when undocking instead of attempting to preserve its original size
	private Insets insets; // The insets for the undocked window

	/**
	 * Create a DockingAdapter instance for a Component. The undocked window the Component is placed in is a JWindow.
	 * To change that to a JFrame, use the alternate constructor.
	 *
	 * @param component the Component to be docked and undocked
	 */
	public DockingAdapter(Component component)
	{
		this(component, JWindow.class);
	}

	/**
	 * Create a DockingAdapter instance for a Component, where the undocked window is of the given class.
	 *
	 * @param component the Component to be docked and undocked
	 * @param windowClass the Class of window in which the Component is placed when it is undocked
	 */
	public DockingAdapter(Component component, Class<? extends RootPaneContainer> windowClass)
	{
		this.component=component;
		this.windowClass=windowClass;
		// The close button redocks instead of closing; undock sets DO_NOTHING_ON_CLOSE so the
		// window stays up until dock disposes of it.
		closeListener=new WindowAdapter(){
			@Override
			public void windowClosing(WindowEvent e)
			{
				dock(false);
			}
		};
	}

	/**
	 * Set the class of window the Component is placed inside when it is undocked.
	 *
	 * @param windowClass the Class of window in which the Component is placed when it is undocked
	 */
	public void setWindowClass(Class<? extends RootPaneContainer> windowClass)
	{
		this.windowClass=windowClass;
	}

	/**
	 * Set the optional location of the undocked window.
	 *
	 * @param undockedLocation the optional location of the undocked window
	 */
	public void setUndockedLocation(Point undockedLocation)
	{
		this.undockedLocation=undockedLocation;
	}

	/**
	 * Set the optional size of the undocked window. When the Component is undocked by clicking and dragging, the
	 * undocked window is sized to the component's current size and will <b>not</b>
	 * resize the component unless {@link #setResizeOnUndock} has been set to true.
	 *
	 * @param undockedSize the optional size of the undocked window
	 */
	public void setUndockedSize(Dimension undockedSize)
	{
		this.undockedSize=undockedSize;
	}

	/**
	 * Set whether the Component is resized to the undocked size when undocked using the undocking handle.
	 *
	 * @param resizeOnUndock if the Component is resized to the undocked size when undocked using the undocking handle
	 */
	public void setResizeOnUndock(boolean resizeOnUndock)
	{
		this.resizeOnUndock=resizeOnUndock;
	}

	/**
	 * Determine whether this adapter is enabled or disabled.
	 *
	 * @return whether this adapter is enabled or disabled
	 */
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Enable or disable the adapter. Disabling the adapter has no effect once the Component has been undocked.
	 *
	 * @param enabled whether to enable or disable the adapter
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled=enabled;
	}

	/**
	 * Determine if the Component is docked or undocked.
	 *
	 * @return if the Component is docked or undocked
	 */
	public boolean isDocked()
	{
		return docked;
	}

	/**
	 * Manage the docked state of the Component.
	 *
	 * @param docked true to dock the Component in its original parent, false to undock it into its own window
	 */
	public void setDocked(boolean docked)
	{
		// Returns early when the state already matches, so dock is only reached while an undocked
		// window and a saved originalContainer exist.
		if(this.docked==docked)
			return;

		if(docked)
			dock(false);
		else
			undock();
	}

	/**
	 * Update the stored docked state and fire the docked property change event.
	 *
	 * @param docked true to dock the Component in its original parent, false to undock it into its own window
	 */
	private void updateDocked(boolean docked)
	{
		boolean old=this.docked;
		this.docked=docked;
		propertySupport.firePropertyChange(DOCKED_PROPERTY, old, docked);
	}

	/**
	 * Restore docked state.
	 *
	 * @param dragging if the Component was undocked by dragging
	 */
	private void dock(boolean dragging)
	{
		// Remember the focus owner before the window is disposed so focus can be restored afterwards

		Window undockedWindow=SwingUtilities.getWindowAncestor(component);

		// Captured before the window is disposed, and final so the deferred Runnable can use it.
		final Component focused=KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

		// Only a close-button or programmatic dock saves the window geometry for the next undock;
		// a drag dock leaves the saved values as they were.
		if(!dragging)
		{
			undockedLocation=undockedWindow.getLocation(); // Save location of the window
			// The size is overwritten only when one was already set, so a null size keeps later
			// undocked windows sized to the component.
			if(undockedSize!=null)
				undockedSize=undockedWindow.getSize(); // Save size of the window
		}

		// A predock position wins; otherwise the original z-order index is used.
		int index=originalIndex;

		if(newIndex!=-1)
		{
			index=newIndex;
		}
		else
		{
			// Clamped because siblings may have been removed while undocked; Container.add rejects
			// an index above the child count.
			index=Math.min(index, originalContainer.getComponentCount());
		}

		// Adding the component here also takes it out of the undocked window's content pane, since
		// AWT removes a component from its old parent on add.
		originalContainer.add(component, originalConstraints, index);

		// Removed after the component is re-added; the guard covers a placeholder that was never
		// created or that maybeDock already removed.
		if(placeholder!=null&&placeholder.getParent()==originalContainer)
		{
			originalContainer.remove(placeholder);
		}

		component.invalidate();
		originalContainer.validate();
		originalContainer.repaint();

		undockedWindow.removeWindowListener(closeListener);
		undockedWindow.setVisible(false);
		undockedWindow.dispose();

		updateDocked(true);

		// Deferred so focus is requested after the hide, dispose and revalidation above have been
		// processed.
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run()
			{
				if(focused!=null)
					focused.requestFocus();
			}
		});
	}

	/**
	 * Restore docked state based on a mouse event. Does nothing.
	 *
	 * @param e mouse event which initiated the docking request
	 */
	private void dock(MouseEvent e)
	{
	}

	/**
	 * Dispatch undock event to an undock handler.
	 */
	private void undock()
	{
		if(!enabled)
			return;

		// A programmatic undock places the window at the last saved location, or at screen point
		// (50,50) if none was set.
		Point pt=undockedLocation!=null?new Point(undockedLocation):null;
		if(pt==null)
			pt=new Point(50, 50);

		undock(pt, false);
		// Cleared because no drag is in progress.
		originalWindow=null;
	}

	/**
	 * Dispatch undock event to an undock handler.
	 *
	 * @param e mouse event which initiated the undock request
	 */
	private void undock(MouseEvent e)
	{
		if(!enabled)
			return;

		// Converted in place, relative to the source component, which may be a child of the docked
		// component.
		Point pt=e.getPoint();
		SwingUtilities.convertPointToScreen(pt, e.getComponent());
		undock(pt, true);
	}

	/**
	 * Undock the Component, moving it from its parent container to a new undocked window.
	 *
	 * @param mouseLocationOnScreen the mouse location on screen when the undock request was initiated
	 * @param dragging if true, the Component was undocked from dragging using the handle, otherwise it was undocked
	 *          using the supplied undocked window size/position
	 */
	private void undock(Point mouseLocationOnScreen, boolean dragging)
	{
		if(!enabled)
			return;

		// Parent, constraints and z-order are captured before line 435 moves the component into
		// the new window.
		originalContainer=component.getParent();
		originalConstraints=saveOriginalConstraints(originalContainer);
		originalIndex=originalContainer.getComponentZOrder(component);
		// Reset so a predock position left from an earlier cycle is not reused.
		newIndex=-1;

		// Precondition: the component's window ancestor must be a Frame, or this cast throws.
		originalWindow=(Frame)SwingUtilities.getWindowAncestor(component);

		// Try the constructor that takes a parent frame first, then the no-arg constructor;
		// if both fail, give up without undocking

		Window w;
		Constructor<? extends RootPaneContainer> init;

		// Tries the owner-taking constructor first. If both constructors fail, the component stays
		// in place and docked stays true, although the saved fields above are already overwritten.
		try
		{
			init=windowClass.getConstructor(Frame.class);
			w=(Window)init.newInstance(originalWindow);
		}
		catch(Exception ex)
		{
			try
			{
				init=windowClass.getConstructor();
				w=(Window)init.newInstance();
			}
			catch(Exception ex2)
			{
				return;
			}
		}

		// The default HIDE_ON_CLOSE would hide the window with the component still inside; with
		// DO_NOTHING_ON_CLOSE only closeListener reacts.
		if(w instanceof JDialog)
			((JDialog)w).setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		if(w instanceof JFrame)
			((JFrame)w).setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		w.addWindowListener(closeListener);
		// Uses the pointer position rather than the window position, so the placeholder follows
		// the drag handle.
		w.addComponentListener(new ComponentAdapter(){
			@Override
			public void componentMoved(ComponentEvent e)
			{
				// Follow the pointer location while the undocked window is moved
				maybePredock(MouseInfo.getPointerInfo().getLocation());
			}
		});

		prepareUndockedWindow(w);

		// Creates the native peer so getInsets reports the real decorations; before that the
		// insets are zero.
		w.addNotify();

		insets=w.getInsets();

		// A drag keeps the component's current size unless resizeOnUndock is set. The insets are
		// added so the content area matches, e.g. a 200x100 component with 22 top and 4 on the
		// other sides gives 208x126.
		Dimension s=null;
		if(!dragging||resizeOnUndock)
			s=undockedSize;

		if(s==null)
		{
			s=new Dimension(component.getSize());
			s.width+=insets.left+insets.right;
			s.height+=insets.top+insets.bottom;
		}

		// Keeps the handle under the pointer, e.g. pointer (500,300), handle (40,10), insets left
		// 4 and top 22 give a window at (456,268). A null handle makes the location the window
		// origin.
		Point pos=new Point(mouseLocationOnScreen);
		if(handle!=null)
		{
			pos.x-=handle.x+insets.left;
			pos.y-=handle.y+insets.top;
		}

		w.setBounds(pos.x, pos.y, s.width, s.height);

		// The cast relies on the default content pane being a JPanel.
		JPanel c=(JPanel)((RootPaneContainer)w).getContentPane();
		c.setLayout(new BorderLayout());
		c.add(component, BorderLayout.CENTER);

		// If the owner is not showing, finishing waits for its first activation; the listener
		// removes itself so this runs once.
		if(originalWindow.isShowing())
		{
			finishUndock(w, mouseLocationOnScreen);
		}
		else
		{
			final Window w2=w;
			final Point mouseLocationOnScreen2=mouseLocationOnScreen;

			originalWindow.addWindowListener(new WindowAdapter(){
				@Override
				public void windowActivated(WindowEvent e)
				{
					e.getWindow().removeWindowListener(this);
					finishUndock(w2, mouseLocationOnScreen2);
				}
			});
		}
	}

	private void finishUndock(Window w, Point mouseLocationOnScreen)
	{
		// A null method skips both opacity steps. Otherwise the window is shown at opacity 0 and
		// set to 1 in the deferred step.
		Method setWindowOpacityMethod=getSetWindowOpacityMethod();
		try
		{
			if(setWindowOpacityMethod!=null)
				setWindowOpacityMethod.invoke(null, w, 0f);
		}
		catch(Exception ex)
		{
			// do nothing
		}

		// If focus is held by a component outside the undocked one, keep the new window from grabbing focus;
		// otherwise remember the focus owner so it can be restored
		Component focused=null;
		boolean preventFocusGrab=false;
		Component c=KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if(c!=null&&!(c instanceof JRootPane)&&!SwingUtilities.isDescendingFrom(c, component))
		{
			// This client property is cleared again in the deferred step once the window is
			// visible.
			preventFocusGrab=true;
			((RootPaneContainer)w).getRootPane().putClientProperty(FOCUSABLE_WINDOW_STATE_BYPASS, Boolean.FALSE);
		}
		else if(!(c instanceof JRootPane))
			focused=c;

		w.setVisible(true);

		// Until this runs, isDocked still reports true even though the component already sits in
		// the new window.
		updateDocked(false);

		final Method method=setWindowOpacityMethod;
		final Window window=w;
		final boolean preventFocusGrab2=preventFocusGrab;
		final Component focused2=focused;
		final Point mouseLocationOnScreen2=mouseLocationOnScreen;

		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run()
			{
				try
				{
					if(method!=null)
						method.invoke(null, window, 1f);
				}
				catch(Exception ex)
				{
					// do nothing
				}

				// If the pointer is still over the original container, a placeholder is inserted
				// right away.
				maybePredock(mouseLocationOnScreen2);
				originalContainer.validate();
				originalContainer.repaint();

				if(preventFocusGrab2)
					((RootPaneContainer)window).getRootPane().putClientProperty(FOCUSABLE_WINDOW_STATE_BYPASS, null);
				else if(focused2!=null)
					focused2.requestFocus();
			}
		});
	}

	/**
	 * Subclasses may override this method to initialize properties or actions on newly created undocked window. The
	 * default implementation does nothing.
	 *
	 * @param window the newly created undocked window
	 */
	protected void prepareUndockedWindow(Window window)
	{
	}

	/**
	 * Check to see if the Component should be redocked in its original parent.
	 *
	 * @param mouseLocationOnScreen the mouse location on screen when a predock event was triggered
	 */
	private void maybePredock(Point mouseLocationOnScreen)
	{
		// pt aliases the caller's Point, and the conversion rewrites it, so callers must not reuse
		// that Point afterwards.
		Point pt=mouseLocationOnScreen;
		SwingUtilities.convertPointFromScreen(pt, originalContainer);

		if(originalContainer.contains(pt))
		{
			if(placeholder==null)
			{
				placeholder=new JPanel();
				placeholder.setOpaque(false);
			}

			// Minimum, preferred and maximum sizes all match the component, so the layout reserves
			// exactly its space.
			placeholder.setMinimumSize(component.getSize());
			placeholder.setPreferredSize(component.getSize());
			placeholder.setMaximumSize(component.getSize());
			predock(originalContainer, placeholder, pt);
		}
		else if(placeholder!=null&&placeholder.getParent()==originalContainer)
		{
			// The pointer has left the container, so the placeholder's slot is given back to the
			// siblings.
			originalContainer.remove(placeholder);
			originalContainer.validate();
			originalContainer.repaint();
		}
	}

	/**
	 * Add the specified component to the specified container in the order represented by the specified point.
	 *
	 * @param container the container into which the component is being predocked
	 * @param placeholder the component to predock in the container
	 * @param location the position at which the component is being redocked
	 */
	protected void predock(Container container, Component placeholder, Point location)
	{
		int index=originalIndex;
		Component c=container.getComponentAt(location);

		// Over the placeholder itself nothing changes, which avoids re-adding on every move.
		if(c==placeholder)
			return; // already predocked at this position
		else if(c==null||c==container)
		{
			// not over a child component; keep the original index
		}
		else
		{
			Point pt=SwingUtilities.convertPoint(container, location, c);
			int idx=container.getComponentZOrder(c);
			// The upper half of a child inserts before it and the lower half after it, e.g. a
			// 40-pixel child at z-order 2 gives index 2 for y=15 and 3 for y=25.
			if(pt.y<c.getHeight()/2)
				index=idx;
			else
				index=idx+1;
		}

		// An index of -1 tells Container.add to append.
		if(index>=container.getComponentCount())
		{
			// Append at the end
			index=-1;
		}

		// The saved constraints put the placeholder in the same kind of slot the component
		// occupied, such as its BorderLayout region.
		container.add(placeholder, originalConstraints, index);
		placeholder.invalidate();
		container.validate();
		container.repaint();

		// A newIndex of -1 makes dock fall back to the original index.
		if(index!=originalIndex)
			newIndex=index;
		else
			newIndex=-1;
	}

	/**
	 * Check to see if the Component is in its original parent. If so, dock the Component.
	 */
	private void maybeDock()
	{
		// Redocks on release only when the placeholder sits in the original container; otherwise
		// the window stays where it was dropped.
		if(placeholder!=null&&placeholder.getParent()==originalContainer)
		{
			// Removed first so its slot is free. dock(true) leaves the saved window geometry
			// untouched.
			originalContainer.remove(placeholder);
			dock(true);
		}
	}

	/**
	 * Track the mouse during the drag operation.
	 *
	 * @param e the last mouse event
	 */
	private void track(MouseEvent e)
	{
		Window w=SwingUtilities.getWindowAncestor(component);

		Point pt=e.getPoint();
		SwingUtilities.convertPointToScreen(pt, e.getComponent());

		// Same handle-under-pointer formula as undock.
		Rectangle bounds=new Rectangle(new Point(pt.x-handle.x-insets.left, pt.y-handle.y-insets.top), w.getSize());

		// The y of the target is clamped against the usable area (screen bounds minus screen
		// insets) of every screen it overlaps.
		GraphicsEnvironment ge=GraphicsEnvironment.getLocalGraphicsEnvironment();
		for(GraphicsDevice gd : ge.getScreenDevices())
		{
			GraphicsConfiguration gc=gd.getDefaultConfiguration();

			Rectangle b=gc.getBounds();
			Insets ins=Toolkit.getDefaultToolkit().getScreenInsets(gc);
			b.x+=ins.left;
			b.y+=ins.top;
			b.width-=ins.left+ins.right;
			b.height-=ins.top+ins.bottom;

			// Only the top edge is clamped, e.g. a usable top of 25 and a target y of 10 give 25;
			// x is never limited.
			if(b.intersects(bounds))
				bounds.y=Math.max(b.y, bounds.y);
		}

		w.setLocation(bounds.getLocation());
	}

	/**
	 * Save the layout constraints of the Component in its original container. The default implementation handles
	 * {@link BorderLayout}, {@link GridBagLayout}, and {@link WeightLayout} layout constraints. Subclasses may override
	 * to provide storage for constraints in other types of containers.
	 *
	 * @param container the original container
	 * @return the constraints for the Component in its original container
	 */
	protected Object saveOriginalConstraints(Container container)
	{
		// Other layouts return null, so the component is re-added with null constraints.
		LayoutManager l=container.getLayout();
		if(l instanceof BorderLayout)
			return ((BorderLayout)l).getConstraints(component);
		else if(l instanceof GridBagLayout)
			return ((GridBagLayout)l).getConstraints(component);
		else if(l instanceof WeightLayout)
			return ((WeightLayout)l).getConstraints(component);

		return null;
	}

	/**
	 * Return the "com.sun.awt.AWTUtilities.setWindowOpacity" utility method as a Method object if it is available;
	 * otherwise return null.
	 *
	 * @return a Method object for setting window opacity
	 */
	private static Method getSetWindowOpacityMethod()
	{
		try
		{
			// Looked up reflectively; any failure, such as a missing class or method, yields null.
			Class<?> cls=Class.forName("com.sun.awt.AWTUtilities");
			return cls.getMethod("setWindowOpacity", Window.class, float.class);
		}
		catch(Exception ex)
		{
		}

		return null;
	}

	/**
	 * Add a property change listener to this instance.
	 *
	 * @param l the new listener
	 */
	public void addPropertyChangeListener(PropertyChangeListener l)
	{
		propertySupport.addPropertyChangeListener(l);
	}

	/**
	 * Add a property change listener to this instance for a property.
	 *
	 * @param property the name of the property for which events should be delivered to the new listener
	 * @param l the new listener
	 */
	public void addPropertyChangeListener(String property, PropertyChangeListener l)
	{
		propertySupport.addPropertyChangeListener(property, l);
	}

	/**
	 * Remove a property change listener.
	 *
	 * @param l the old listener to remove
	 */
	public void removePropertyChangeListener(PropertyChangeListener l)
	{
		propertySupport.removePropertyChangeListener(l);
	}

	/**
	 * Remove a property change listener for a property.
	 *
	 * @param property the name of the property for which the old listener is listening for events
	 * @param l the old listener to remove
	 */
	public void removePropertyChangeListener(String property, PropertyChangeListener l)
	{
		propertySupport.removePropertyChangeListener(property, l);
	}

	/**
	 * Mouse pressed consumer.
	 *
	 * @param e a mouse event
	 */
	public void mousePressed(MouseEvent e)
	{
		Component c=e.getComponent();
		// Coordinates are relative to the pressed component. Outside the strip, handle stays null,
		// so dragging neither undocks nor moves the window.
		if(e.getX()>=c.getWidth()-5||e.getY()<5||e.getY()>=DOCKING_BORDER)
			return;
		handle=e.getPoint();
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		// maybeDock is tried only after a handle drag that left the component undocked.
		if(handle!=null)
		{
			handle=null;
			if(!docked)
				maybeDock();
		}

		originalWindow=null;
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	/**
	 * Mouse dragged consumer.
	 *
	 * @param e a mouse event
	 */
	public void mouseDragged(MouseEvent e)
	{
		// The first drag after a handle press undocks; later drags move the undocked window.
		if(handle!=null)
		{
			if(docked)
				undock(e);
			else
				track(e);
		}
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
	}
}
