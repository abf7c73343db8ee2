package com.dormelio.compatibility;

import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Custom {@link JDialog JDialog} class that coordinates the reveal of modal
 * dialogs, supports temporary reparenting through a clone, and works around
 * a Mac location reporting bug.
 */
public class CDialog
    extends JDialog
{
    private static final String WINDOW_MODIFIED_PROP = "windowModified";

    /**
     * Once a modal dialog has been opened or activated while a reveal lock
     * is held, schedules the release of that lock.
     */
    private WindowListener wListener = new WindowAdapter()
    {
        // A modal show() does not return until the dialog closes, so the lock is released by a
        // timer 500 ms after the dialog opens or activates rather than when show() returns.
        public void windowOpened(WindowEvent we)
        {
            if (!isModal())
                return;
            
            if (revealLockID != 0)
                Debug.swingInvokeLater(revealScheduler);
        }

        public void windowActivated(WindowEvent we)
        {
            if (!isModal())
                return;
            
            if (revealLockID != 0)
                Debug.swingInvokeLater(revealScheduler);
        }
    };


    /**
     * Starts the reveal timer if a reveal lock is still held.
     */
    private Runnable revealScheduler = new Runnable()
    {
        // This runs from the event queue, after events already waiting there are handled, and
        // starts the timer only if the lock has not been released meanwhile.
        public void run()
        {
            if (revealLockID != 0)
                revealTimer.scheduleIn(500);
        }
    };


    /**
     * Releases the held reveal lock when the timer fires.
     */
    private LightweightTimer revealTimer = new LightweightTimer(
        (byte) 2, new Runnable()
    {
        public void run()
        {
            // The field is cleared before the release, so whichever of this timer and show()'s
            // finally block gets here first releases the lock, and the other then sees zero and
            // does nothing.
            int tmp = revealLockID;
            if (tmp != 0)
            {
                revealLockID = 0;
                ModalDialog.releaseRevealLock(tmp);
            }
        }
    });


    /** The owner window from which to re-map parent associations */
    private static Window remapFrom = null;

    /** The window to which parent associations should be re-mapped */
    private static Window remapTo = null;
    
    
    /**
     * Registers a hook for global parent window remapping.
     * Once a hook is in place, an instance of {@link CDialog CDialog}
     * which has <code>from</code> as its owner is shown through a
     * reparented clone that has <code>to</code> as its owner.
     * <p>
     * May be reset as many times as desired to dynamically remap parents.
     * 
     * @param from owner to remap
     * @param to owner substitution to apply (null disables remapping)
     */
    public static synchronized void setParentRemapping(Window from, Window to)
    {
        // The pair is assigned under ModalDialog's class lock as well as this class's, so code
        // locking either one sees both values change together.
        synchronized(ModalDialog.class)
        {
            remapFrom = from;
            remapTo = to;
        }
    }


    /**
     * The owner is returned unchanged, so construction is never redirected. Remapping happens only
     * in show().
     */
    private static Frame remapOwner(Frame owner)
    {
        return owner;
    }


    private static Dialog remapOwner(Dialog owner)
    {
        return owner;
    }


    /**
     * Whether the dialog has been shown at least once.
     */
    private boolean hasBeenShown = false;


    /**
     * The current reveal lock ID (if zero, no lock is acquired).
     */
    private int revealLockID = 0;


    /**
     * Reparented clone currently shown in place of this dialog, if any.
     */
    private CDialog remappedClone = null;


    /**
     * Creates a modeless dialog without a title and without an owner.
     */
    public CDialog()
    {
        super();
        addWindowListener(wListener);
    }
    

    /**
     * Creates a modeless dialog without a title and with the
     * specified <code>Frame</code> as its owner.
     *
     * @param owner the owner of the dialog, or <code>null</code>
     * if this dialog has no owner
     *
     * @exception IllegalArgumentException if the <code>owner</code>'s
     *            <code>GraphicsConfiguration</code> is not from a 
     *            screen device
     * @exception HeadlessException if <code>GraphicsEnvironment.isHeadless()< 
     *            </code> returns true
     */
    public CDialog(Frame owner)
    {
        super(remapOwner(owner));
        addWindowListener(wListener);
    }
    
    
    /**
     * Creates a dialog without a title and with the specified 
     * <code>Frame</code> as its owner.  If <code>modal</code> is 
     * <code>true</code>, the dialog blocks input to other visible windows; 
     * otherwise, it does not.
     *
     * @param owner the owner of this dialog or <code>null</code>
     * if this dialog has no owner
     * @param modal is this dialog modal
     *
     * @exception IllegalArgumentException if the <code>owner</code>'s
     *            <code>GraphicsConfiguration</code> is not from a 
     *            screen device
     * @exception HeadlessException if <code>GraphicsEnvironment.isHeadless()< 
     *            </code> returns true
     */
    public CDialog(Frame owner, boolean modal)
    {
        super(remapOwner(owner), modal);
        addWindowListener(wListener);
    }


    /**
     * Creates a modeless dialog with the specified title and with the
     * specified owner frame.
     *
     * @param owner the owner of the dialog, or <code>null</code>
     * if this dialog has no owner
     * @param title the title of the dialog, or <code>null</code> if this
     * dialog has no title
     *
     * @exception IllegalArgumentException if the <code>owner</code>'s
     *            <code>GraphicsConfiguration</code> is not from a 
     *            screen device
     * @exception HeadlessException if <code>GraphicsEnvironment.isHeadless()< 
     *            </code> returns true
     */
    public CDialog(Frame owner, String title)
    {
        super(remapOwner(owner), title);
        addWindowListener(wListener);
    }


    /**
     * Creates a dialog with the specified title and owner <code>Frame</code>.
     * If <code>modal</code> is <code>true</code>, the dialog blocks input 
     * to other visible windows; otherwise, it does not.
     *
     * @param owner the owner of the dialog, or <code>null</code>
     * if this dialog has no owner
     * @param title the title of the dialog, or <code>null</code> if this
     * dialog has no title
     * @param modal is this dialog modal
     *
     * @exception IllegalArgumentException if the <code>owner</code>'s
     *            <code>GraphicsConfiguration</code> is not from a 
     *            screen device
     * @exception HeadlessException if <code>GraphicsEnvironment.isHeadless()< 
     *            </code> returns true
     */
    public CDialog(Frame owner, String title, boolean modal)
    {
        super(remapOwner(owner), title, modal);
        addWindowListener(wListener);
    }


    /**
     * Creates a modeless dialog without a title and with the specified
     * owner dialog.
     *
     * @param owner the owner of the dialog, or <code>null</code>
     * if this dialog has no owner
     *
     * @exception IllegalArgumentException if the <code>owner</code>'s
     *            <code>GraphicsConfiguration</code> is not from a 
     *            screen device
     * @exception HeadlessException if <code>GraphicsEnvironment.isHeadless()< 
     *            </code> returns true
     */
    public CDialog(Dialog owner)
    {
        super(remapOwner(owner));
        addWindowListener(wListener);
    }


    /**
     * Creates a dialog without a title and with the specified 
     * <code>Dialog</code> as its owner.  If <code>modal</code> is 
     * <code>true</code>, the dialog blocks input to other visible windows; 
     * otherwise, it does not.
     *
     * @param owner the owner of the dialog, or <code>null</code>
     * if this dialog has no owner
     * @param modal is this dialog modal
     *
     * @exception IllegalArgumentException if the <code>owner</code>'s
     *            <code>GraphicsConfiguration</code> is not from a 
     *            screen device
     * @exception HeadlessException if <code>GraphicsEnvironment.isHeadless()< 
     *            </code> returns true
     */
    public CDialog(Dialog owner, boolean modal)
    {
        super(remapOwner(owner), modal);
        addWindowListener(wListener);
    }


    /**
     * Creates a modeless dialog with the specified title and with the
     * specified owner dialog.
     *
     * @param owner the owner of the dialog, or <code>null</code>
     * if this dialog has no owner
     * @param title the title of the dialog, or <code>null</code> if this
     * dialog has no title
     *
     * @exception IllegalArgumentException if the <code>owner</code>'s
     *            <code>GraphicsConfiguration</code> is not from a 
     *            screen device
     * @exception HeadlessException if <code>GraphicsEnvironment.isHeadless()< 
     *            </code> returns true
     */
    public CDialog(Dialog owner, String title)
    {
        super(remapOwner(owner), title);
        addWindowListener(wListener);
    }


    /**
     * Creates a dialog with the specified title and owner <code>Dialog</code>.
     * If <code>modal</code> is <code>true</code>, the dialog blocks input 
     * to other visible windows; otherwise, it does not.
     *
     * @param owner the owner of the dialog, or <code>null</code>
     * if this dialog has no owner
     * @param title the title of the dialog, or <code>null</code> if this
     * dialog has no title
     * @param modal is this dialog modal
     *
     * @exception IllegalArgumentException if the <code>owner</code>'s
     *            <code>GraphicsConfiguration</code> is not from a 
     *            screen device
     * @exception HeadlessException if <code>GraphicsEnvironment.isHeadless()< 
     *            </code> returns true
     */
    public CDialog(Dialog owner, String title, boolean modal)
    {
        super(remapOwner(owner), title, modal);
        addWindowListener(wListener);
    }

    
    /**
     * Creates a new reparented 'clone' of this dialog owned by the
     * indicated container.
     * <p>
     * The clone copies this dialog's settings and bounds, and takes over
     * its content pane, default button and window, window focus, window
     * state, container and component listeners; these listeners are
     * removed from the original.  The original is left with an empty
     * content pane.
     * 
     * @param parent the new clone's owner: a <code>Frame</code>, a
     *        <code>Dialog</code> or <code>null</code> for no owner
     * @return the new clone
     * @exception IllegalArgumentException if the parent is neither a
     *            <code>Frame</code> nor a <code>Dialog</code>
     */
    public CDialog createReparentedClone(Container parent)
    {
        return createReparentedClone(parent, true);
    }


    /**
     * When stripOrig is false, the original keeps its listeners and title. Those listeners are
     * still added to the clone.
     */
    private CDialog createReparentedClone(Container parent, boolean stripOrig)
    {
        CDialog clone = null;
        
        if (parent == null)
        {
            clone = new CDialog();
            clone.setModal(isModal());
        }
        else if (parent instanceof Frame)
        {
            // The clone takes the original's modality for every kind of parent.
            clone = new CDialog((Frame)parent, isModal());
        }
        else if (parent instanceof Dialog)
        {
            clone = new CDialog((Dialog)parent, isModal());
        }
        else
        {
            throw new IllegalArgumentException("Parent of clone must be Frame " +
                    "or Dialog, not " + parent.getClass().getName());
        }

        Component         focalPoint      = getFocusOwner();
        WindowListener[]      winListeners    = getWindowListeners();
        WindowFocusListener[] winFocusListeners = getWindowFocusListeners();
        WindowStateListener[] winStateListeners = getWindowStateListeners();
        ContainerListener[]   contListeners   = getContainerListeners();
        ComponentListener[]   compListeners   = getComponentListeners();

        if (stripOrig)
        {
            // wListener stays on the original to keep its reveal-lock handling. The clone already
            // has its own from its constructor.
            for (int ix = 0; ix < winListeners.length; ix++)
                if (winListeners[ix] != wListener)
                    removeWindowListener(winListeners[ix]);
            for (int ix = 0; ix < winFocusListeners.length; ix++)
                removeWindowFocusListener(winFocusListeners[ix]);
            for (int ix = 0; ix < winStateListeners.length; ix++)
                removeWindowStateListener(winStateListeners[ix]);
            for (int ix = 0; ix < contListeners.length; ix++)
                removeContainerListener(contListeners[ix]);
            for (int ix = 0; ix < compListeners.length; ix++)
                removeComponentListener(compListeners[ix]);
        }
        
        clone.setDefaultCloseOperation(getDefaultCloseOperation());
        CDialog dialog = clone;
        setDefaultLookAndFeelDecorated(isDefaultLookAndFeelDecorated());
        clone.setResizable(isResizable());
        clone.setTitle(getTitle());
        clone.setUndecorated(isUndecorated());
        clone.setFocusableWindowState(getFocusableWindowState());

        clone.setBackground(getBackground());
        // getBounds() is overridden below, so where MAC_GET_LOC_BUG is set the clone gets the
        // screen location.
        clone.setBounds(getBounds());
        clone.setEnabled(isEnabled());
        clone.setFocusable(isFocusable());
        clone.setForeground(getForeground());
        clone.setName(getName());

        // The stripped original is retitled with its class name and hash code so it can be told
        // apart from the clone.
        if (stripOrig)
            setTitle(getClass().getName() + " # " + hashCode());

        JButton dftBtn = getRootPane().getDefaultButton();
        getRootPane().setDefaultButton(null);
        
        Container content = getContentPane();
        // The placeholder marks the original as having handed its content to a clone. The hide
        // handler in show() looks for it when returning the content.
        setContentPane(new DummyPanel());
        clone.setContentPane(content);
        
        if (dftBtn != null)
            clone.getRootPane().setDefaultButton(dftBtn);
            
        clone.setRootPaneCheckingEnabled(isRootPaneCheckingEnabled());
        
        // Remove first so that no listener is registered twice
        
        for (int ix = 0; ix < winListeners.length; ix++)
        {
            // This dialog's wListener is not copied, or the clone's open and activate events would
            // drive this dialog's reveal lock.
            if (winListeners[ix] != wListener)
            {
                clone.removeWindowListener(winListeners[ix]);
                clone.addWindowListener(winListeners[ix]);
            }
        }
        
        for (int ix = 0; ix < winFocusListeners.length; ix++)
        {
            clone.removeWindowFocusListener(winFocusListeners[ix]);
            clone.addWindowFocusListener(winFocusListeners[ix]);
        }
        
        for (int ix = 0; ix < winStateListeners.length; ix++)
        {
            clone.removeWindowStateListener(winStateListeners[ix]);
            clone.addWindowStateListener(winStateListeners[ix]);
        }
        
        for (int ix = 0; ix < contListeners.length; ix++)
        {
            clone.removeContainerListener(contListeners[ix]);
            clone.addContainerListener(contListeners[ix]);
        }
        
        for (int ix = 0; ix < compListeners.length; ix++)
        {
            clone.removeComponentListener(compListeners[ix]);
            clone.addComponentListener(compListeners[ix]);
        }

        // For a modal clone this call does not return until the clone is hidden, so everything
        // after it runs only then.
        if (isVisible())
            clone.setVisible(true);
        
        // Focus is requested only if the clone is visible, since a window that is not showing
        // cannot take it.
        if (clone.isVisible() && (focalPoint != null))
            focalPoint.requestFocusInWindow();

        return clone;
    }


    /**
     * Positions the window relative to the specified component using
     * {@link ModalDialog#positionWindow ModalDialog.positionWindow()}.
     *
     * @param parent the component providing positional reference
     */
    public void setLocationRelativeTo(Component parent)
    {
        ModalDialog.positionWindow(this, parent);
    }


    protected Frame getParentFrame()
    {
        // This walks the parent chain, which for a window is its owner chain, and returns the
        // nearest Frame, or null if there is none.
        for (Container parent = getParent(); parent != null; parent = parent.getParent())
            if (parent instanceof Frame)
                return (Frame)parent;
                
        return null;
    }


    /**
     * Reports the dialog as not showing while its parent frame is
     * minimized.
     */
    public boolean isShowing()
    {
        final Frame frame = getParentFrame();
        // State 1 is the minimized state named in the method comment.
        if (frame != null && Compatibility.getFrameState(frame) == 1)
            return false;
            
        return super.isShowing();
    }


    /**
     * Shows the dialog, first restoring a minimized parent frame.
     * <p>
     * If the owner is the current remapping source, a reparented clone is
     * shown instead.  Modal dialogs hold a reveal lock while being shown.
     */
    public void show()
    {
        // This is set even when the dialog is already visible and show() returns at once.
        if (!hasBeenShown)
            hasBeenShown = true;

        if (isVisible())
            return;

        final Frame frame = getParentFrame();
        if ((frame != null) && (Compatibility.getFrameState(frame) == 1))
        {
            try
            {
                Debug.swingInvokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        // The frame is restored on the event thread, and show() waits for it. If
                        // the wait is interrupted, show() goes on anyway.
                        Compatibility.setFrameState(frame, 0);
                    }
                });
            }
            catch (InterruptedException ignored)
            {
            }
        }

        final Window realOwner = getOwner();

        // Remapping is checked at each show(), so a hook set after construction still applies. The
        // static fields are read here without the lock used by setParentRemapping().
        if ((realOwner != null) && (realOwner == remapFrom) && (remapTo != null)) 
        {
            // Only one clone at a time. show() returns early while the clone is visible, so this
            // throws only if show() is called again after the clone is hidden but before the hide
            // handler below has cleared the field.
            if (remappedClone != null)
                throw new RuntimeException("Already have a remapped clone!");

            // With false, the original keeps its listeners and title, and those listeners are also
            // added to the clone. Only the content pane and default button move.
            remappedClone = createReparentedClone(remapTo, false); 
            remappedClone.addComponentListener(new ComponentAdapter()
            {
                public void componentHidden(ComponentEvent ev)
                {
                    final CDialog clone = (CDialog)ev.getComponent();
                    Debug.swingInvokeLater(new Runnable()
                    {
                        long t0 = 0;
                        
                        public void run()
                        {
                            // The two-second limit counts from the first run of this task, not
                            // from the hide event. Until then the task requeues itself on the
                            // event queue each pass.
                            if (t0 == 0)
                                t0 = System.currentTimeMillis();

                            if (clone.isVisible())
                            {
                                // Wait up to two seconds for the clone to hide, then force it
                                
                                if ((System.currentTimeMillis() - t0) < 2000)
                                {
                                    Debug.swingInvokeLater(this);
                                    return;
                                }
                                clone.setVisible(false);
                            }

                            JButton dftBtn = clone.getRootPane().getDefaultButton();
                            clone.getRootPane().setDefaultButton(null);

                            Container content = clone.getContentPane();
                            clone.setContentPane(new DummyPanel());

                            // A clone other than this one is left in place.
                            if (remappedClone == clone)
                                remappedClone = null;
                                
                            // The content goes back only if the original still holds the
                            // placeholder and the clone held real content. This keeps a content
                            // pane set on the original in the meantime, and never moves a
                            // placeholder back.
                            if ((getContentPane() instanceof DummyPanel) && 
                                    !(content instanceof DummyPanel))
                            {
                                setContentPane(content);
                                getRootPane().setDefaultButton(dftBtn);
                            }
                            for (WindowListener l : clone.getWindowListeners())
                                clone.removeWindowListener(l);
                            clone.dispose();
                        }
                    });
                }
            });

            // A modal clone blocks here until it is hidden. This path never acquires a reveal
            // lock.
            remappedClone.setVisible(true); 
            return;
        }
        else if (!isModal()) 
        {
            // Modeless dialogs are shown without a reveal lock.
            super.show();
            return;
        }

        // The lock is taken only for modal dialogs that are shown directly. Modeless and remapped
        // dialogs never hold one.
        revealLockID = ModalDialog.acquireRevealLock();

        try
        {
            super.show();
        }
        finally
        {
            // This also runs if super.show() throws, so the lock is never left held.
            int tmp = revealLockID;
            if (tmp != 0)
            {
                revealLockID = 0;
                ModalDialog.releaseRevealLock(tmp);
            }
        }
    }


    /**
     * Hides the remapped clone if there is one, otherwise this dialog.
     */
    public void hide()
    {
        // A local copy is used because the hide handler in show() may clear remappedClone between
        // the check and the call.
        CDialog clone = remappedClone;
        
        if (clone != null)
            clone.setVisible(false);
        
        else super.hide();
    }


    /**
     * Reports the remapped clone's visibility if there is one, otherwise
     * this dialog's.
     */
    public boolean isVisible()
    {
        CDialog clone = remappedClone;

        if (clone != null)
            return clone.isVisible();
        
        return super.isVisible();
    }


    /**
     * Any value other than these three, such as EXIT_ON_CLOSE, throws before reaching the
     * superclass.
     */
    public void setDefaultCloseOperation(int operation)
    {
        if (operation != DO_NOTHING_ON_CLOSE
                && operation != HIDE_ON_CLOSE
                && operation != DISPOSE_ON_CLOSE)
            throw new IllegalArgumentException("defaultCloseOperation " +
                    "must be one of: DO_NOTHING_ON_CLOSE, HIDE_ON_CLOSE " +
                    "or DISPOSE_ON_CLOSE");
        
        super.setDefaultCloseOperation(operation);
    }
    
    
    /**
     * This is evaluated once, at class load.
     */
    private static final boolean HAS_UNDECORATED = Platform.checkJavaVersion("1.4+");


    public static boolean isUndecoratedImplemented()
    {
        return HAS_UNDECORATED;
    }


    /**
     * @return true if the dialog is <i>not</i> decorated
     */
    public boolean isUndecorated()
    {
        // On runtimes below 1.4 the dialog always reports decorated, and any Throwable from the
        // superclass call, including a missing method, gives false.
        if (!HAS_UNDECORATED)
            return false;
        
        try
        {
            return super.isUndecorated();
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }


    /**
     * Sets whether or not the dialog is <i>not</i> decorated.
     *  
     * @param undecorated true to set the dialog to <i>not</i> be decorated
     */
    public void setUndecorated(boolean undecorated)
    {
        // On runtimes below 1.4, and on any Throwable, the request is silently ignored.
        if (!HAS_UNDECORATED)
            return;
        
        try
        {
            super.setUndecorated(undecorated);
        }
        catch (Throwable ignored)
        {
        }
    }


    /**
     * This is fixed at class load and is true only for one OS code and a range of JRE versions.
     */
    private static final boolean MAC_GET_LOC_BUG =
            Platform.getOS() == Platform.OS_MAC_OS_X &&
            Platform.checkJREVersion("1.4.1_01-40+") &&
            !Platform.checkJREVersion("1.4.2_05-141.4+");
    
    
    private Point lastKnownLoc = null;


    public Rectangle getBounds()
    {
        Rectangle bounds = super.getBounds();
        
        if (MAC_GET_LOC_BUG)
        {
            try
            {
                // This calls this class's getLocationOnScreen(), which also refreshes
                // lastKnownLoc. It throws while the window is not showing, and then the last set
                // or read location is used, or the superclass bounds if there is none.
                Point screenLoc = getLocationOnScreen();
                bounds.setLocation(screenLoc);
            }
            catch (Throwable t)
            {
                if (lastKnownLoc != null)
                    bounds.setLocation(lastKnownLoc);
            }
        }
        
        return bounds;
    }
    

    public Point getLocation()
    {
        if (MAC_GET_LOC_BUG)
        {
            try
            {
                // This calls the superclass directly, so unlike getBounds() it does not refresh
                // lastKnownLoc.
                return super.getLocationOnScreen();
            }
            catch (Throwable t)
            {
                if (lastKnownLoc != null)
                    return new Point(lastKnownLoc);
            }
        }
        
        return super.getLocation();
    }
    

    public void setLocation(int x, int y)
    {
        // The requested location is recorded so getBounds() and getLocation() can report it while
        // the screen location cannot be read.
        super.setLocation(x, y);
        
        if (MAC_GET_LOC_BUG)
        {
            if (lastKnownLoc == null)
                lastKnownLoc = new Point(x, y);
            else
                lastKnownLoc.setLocation(x, y);
        }
    }
    

    public void setBounds(int x, int y, int w, int h)
    {
        super.setBounds(x, y, w, h);
        
        if (MAC_GET_LOC_BUG)
        {
            if (lastKnownLoc == null)
                lastKnownLoc = new Point(x, y);
            else
                lastKnownLoc.setLocation(x, y);
        }
    }
    

    public Point getLocationOnScreen()
    {
        Point p = super.getLocationOnScreen();
        
        if (MAC_GET_LOC_BUG)
        {
            if (lastKnownLoc == null)
                lastKnownLoc = new Point(p);
            else
                lastKnownLoc.setLocation(p);
        }
        
        return p;
    }
    

    public void setModified(boolean modified)
    {
        // The flag is kept as a client property on the root pane, not in a field.
        getRootPane().putClientProperty(WINDOW_MODIFIED_PROP, 
                modified ? Boolean.TRUE : Boolean.FALSE);
    }


    public boolean isModified()
    {
        Object val = getRootPane().getClientProperty(WINDOW_MODIFIED_PROP);
        // An unset or non-Boolean value reads as false.
        return (val instanceof Boolean) ? ((Boolean)val).booleanValue() : false;
    }
    

    /**
     * This is a marker type for a content pane handed to a clone. It is compared by type only, so
     * it must not be used as real content.
     */
    private class DummyPanel
        extends JPanel
    {
    }
}
