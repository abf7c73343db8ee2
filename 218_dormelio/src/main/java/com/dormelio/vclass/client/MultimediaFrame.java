package com.dormelio.vclass.client;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.Compatibility;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * This dialog provides automatic positioning relative to its
 * parent frame, if possible.
 */
public class MultimediaFrame extends CDialog implements ComponentListener
{
    /** Flag to disable all auto-positioning */
    private boolean autoPosition = true;
    /** Flag for first show */
    private boolean firstShow = true;
    /** Our X-axis offset from our parent */
    private int dx = 0;
    /** Our Y-axis offset from our parent */
    private int dy = 0;
    /** Keeps track of our previous concrete position */
    private Point prevPos = new Point(Integer.MAX_VALUE,Integer.MAX_VALUE);
    /** Reference to our parent frame */
    private Frame parent = null;
    /** Recursion protector */
    private boolean recursive = false;
    /** List of 'move back' positions if we detect infinite looping */
    private LinkedList positions = new LinkedList();
    /** Timer to reposition ourselves when the parent moves */
    private LightweightTimer posTimer = null;
    /** Timer to recalculate our offset when we are moved by the user */
    private LightweightTimer offTimer = null;

    // Use client-side decorations?
    private boolean clientDecorations = false;
    /**
     * These are filled in by reflection only when the running JRE and look and feel support window
     * decorations drawn by the client.
     */
    private Method setDecorationStyleMethod = null;
    private Object plafDecorationStyle = null;
    private Object selfDecorationStyle = null;

    /*******************************************************************************/
    /*                                                                             */
    /*                            Constructors                                     */
    /*                                                                             */
    /*******************************************************************************/
    /**
     * Create a new MultimediaFrame.  These frames know how to position
     * themselves around their parent frame.
     *
     * @param owner   parent frame
     * @param title   Title of frame
     */
    public MultimediaFrame(Frame owner, String title)
    {
        // The dialog is non-modal.
        super(owner,title,false);
        parent = owner;

        useClientDecorations();
        
        // Create inline timers for positioning
        posTimer = new LightweightTimer((byte) 2,
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Runs again after a parent move once the delay given to scheduleIn has
                    // passed, so the final parent position is followed after a burst of move
                    // events.
                    updatePosition();
                }
            });
        offTimer = new LightweightTimer((byte) 2,
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    updateOffsets();
                }
            });

        // This listens to both the parent and itself; the event handlers tell the two apart by the
        // event source.
        owner.addComponentListener(this);
        this.addComponentListener(this);
    }

    /**
     * Enable/disable auto-positioning.
     */
    public void enableAutoPositioning(boolean enable)
    {
        autoPosition = enable;
    }

    /**
     * Hide notice
     */
    public void hide()
    {
        posTimer.cancel();
        offTimer.cancel();
        super.hide();
    }

    /**
     * Dispose notice; stops listening to the parent frame.
     */
    public void dispose()
    {
        if (parent != null) parent.removeComponentListener(this);
        super.dispose();
    }

    /**
     * Set our bounds.  While we are not showing, this also records
     * our offsets from the parent, to alleviate size/position clashes
     * for newly popped up windows.
     *
     * @param x         New left offset
     * @param y         New top offset
     * @param w         New width
     * @param h         New height
     */
    public void setBounds(int x, int y, int w, int h)
    {
        // Offsets are recorded only while this dialog is hidden, and never during its own
        // repositioning, when recursive is set.
        super.setBounds(x,y,w,h);
        if (recursive) return;
        if (parent == null) return;
        if (isShowing()) return;
        Point pOrigin = null;
        // getLocationOnScreen throws IllegalComponentStateException for a component that is not
        // showing, so a hidden parent uses getLocation instead.
        if(parent.isShowing()) {
            pOrigin = parent.getLocationOnScreen();
        } else {
            pOrigin = parent.getLocation();
        }
        updateOffsets(pOrigin, new Point(x,y));
    }

    /**
     * Turn on client side decorations if the Java version is enough.
     */
    private void useClientDecorations()
    {
        // Reflection lets this class load and run on JREs that lack setUndecorated or
        // setWindowDecorationStyle.
        if (!Platform.checkJREVersion("1.4+")) return;

        Method checker = null;
        Method undecorate = null;
        
        try {
            Class[] noArgs = new Class[0];
            LookAndFeel laf = UIManager.getLookAndFeel();
            checker = laf.getClass().getMethod("getSupportsWindowDecorations",noArgs);
            Boolean decorAvail = (Boolean)checker.invoke(laf,noArgs);
            if (!decorAvail.booleanValue()) return;

            undecorate = this.getClass().getMethod("setUndecorated",new Class[] { Boolean.TYPE });
            setDecorationStyleMethod = ((jRootPaneClass==null) ? (jRootPaneClass=classForName("javax.swing.JRootPane")) : jRootPaneClass)
                    .getMethod("setWindowDecorationStyle", new Class[] { Integer.TYPE });
            Field styleFld = ((jRootPaneClass==null) ? (jRootPaneClass=classForName("javax.swing.JRootPane")) : jRootPaneClass)
                    .getField("FRAME");
            plafDecorationStyle = styleFld.get(null);
            styleFld = ((jRootPaneClass==null) ? (jRootPaneClass=classForName("javax.swing.JRootPane")) : jRootPaneClass)
                    .getField("NONE");
            selfDecorationStyle = styleFld.get(null);
            // The native title bar is removed first and the root pane then draws the FRAME style.
            // setUndecorated throws once the dialog is displayable, so this must run from the
            // constructor.
            undecorate.invoke(this,new Object[] { Boolean.TRUE });
            setDecorationStyle(plafDecorationStyle);
            clientDecorations = true;
        } catch (Throwable t) {
            // On any failure the native decorations are restored, and clientDecorations stays
            // false.
            if (undecorate != null) try { undecorate.invoke(this,new Object[] { Boolean.FALSE }); } catch (Throwable t2) {}
        }
    }

    private boolean setDecorationStyle(Object style)
    {
        // Returns false when decoration styles are unavailable or the invocation fails.
        if (setDecorationStyleMethod == null) return(false);
        try {
            setDecorationStyleMethod.invoke(getRootPane(),new Object[] { style });
            return(true);
        } catch (Throwable t) {
            return(false);
        }
    }

    /**
     * Set the offsets for positioning this frame, based on the current location of this frame, if possible.
     */
    final void updateOffsets()
    {
        // Some quick bad returns
        if (recursive) return;
        if (parent == null) return;
        if (!isShowing()) return;
        if (!parent.isShowing()) return;

        updateOffsets(parent.getLocationOnScreen(),getLocationOnScreen());
    }

    /**
     * Set the offsets for positioning this frame based on the concrete
     * positions of the parent and ourselves.
     *
     * @param pOrigin       Parent's concrete location
     * @param mOrigin       Our concrete location
     */
    private void updateOffsets(Point pOrigin, Point mOrigin)
    {
        Debug.lockEnter(this,"updateOffsets","MMFrame",this);
        synchronized (this)
        {
            // A report of the same location as last time is ignored, so duplicate move events
            // change nothing.
            if (mOrigin.equals(prevPos)) return;
            prevPos.setLocation(mOrigin);

            // The list holds locations this dialog set itself, newest first. A match means this
            // move is an echo of that setLocation, not a user move, so the matching entry and all
            // older ones are dropped and the offset is kept.
            int pos = positions.lastIndexOf(mOrigin);
            if (pos >= 0) {
                ListIterator it = positions.listIterator(pos);
                while (it.hasNext()) {
                    it.next();
                    it.remove();
                }
                return;
            }

            // For example, a parent at (100,50) and this dialog at (700,80) give dx=600 and dy=30.
            dx = mOrigin.x - pOrigin.x;
            dy = mOrigin.y - pOrigin.y;
        }
        Debug.lockLeave(this,"updateOffsets","MMFrame",this);
    }

    /**
     * Update our position based on the current position of our parent.
     */
    final void updatePosition()
    {
        if (!autoPosition) return;
        if (recursive) return;
        if (parent == null) return;
        if (!isShowing()) return;
        if (!parent.isShowing()) return;

        Debug.lockEnter(this,"updatePosition","MMFrame",this);
        synchronized (this)
        {
            Point p = parent.getLocationOnScreen();
            Dimension siz = getSize();
            p.translate(dx,dy);

            // Add a little smarts here - we avoid the case where
            // we are totally off the edge of the desktop, or all
            // but a little corner of us is off the edge.

            Rectangle dt = Compatibility.getDesktopBounds();
            // These checks keep at least 24 pixels on the desktop. On a desktop of
            // (0,0,1280,1024), x=1300 becomes 1256. With width 300, x=-400 becomes -276, leaving
            // the right 24 pixels visible.
            if (p.x + 24 > dt.x + dt.width) p.x = dt.x+dt.width - 24;
            if (p.x + siz.width - 24 < dt.x) p.x = dt.x - siz.width + 24;
            if (p.y + 24 > dt.y + dt.height) p.y = dt.y+dt.height - 24;
            if (p.y + siz.height - 24 < dt.y) p.y = dt.y - siz.height + 24;

            if (!p.equals(getLocationOnScreen())) {
                // The target is recorded before moving, so the componentMoved event this move
                // causes is recognised as our own.
                positions.add(0,p);
                try {
                    // setLocation reaches setBounds, and the flag stops that call from recording
                    // offsets. The finally clears the flag even if the move throws.
                    recursive = true;
                    super.setLocation(p);
                } finally {
                    recursive = false;
                }
            }
        }
        Debug.lockLeave(this,"updatePosition","MMFrame",this);
    }

    /*******************************************************************************/
    /*                                                                             */
    /*                           ComponentListener Methods                         */
    /*                                                                             */
    /*******************************************************************************/
    /**
     * React to moves of this component.  If our parent was moved, we
     * position relative to that change, otherwise we assume this was a
     * user move of ourselves, so we reposition the relative offset.
     *
     * @param e   The event to handle.
     */
    public void componentMoved(ComponentEvent e)
    {
        if (parent == null) return;
        if (!isShowing()) return;

        Component c = e.getComponent();
        // A parent move makes this dialog follow it. A move of this dialog is taken as a user
        // move, and its offset is recalculated.
        if (c == parent) {
            updatePosition();
            posTimer.scheduleIn(250);
        }
        else if (c == this) {
            updateOffsets();
            offTimer.scheduleIn(250);
        }
    }

    public void componentResized(ComponentEvent e)
    {
        // No-op for this instance
    }

    public void componentShown(ComponentEvent e)
    {
        Component c = e.getComponent();
        // When the parent appears, the current offset is captured. When this dialog appears, it is
        // placed at that offset.
        if (c == parent) {
            updateOffsets();
        } else if (c == this)      {
            updatePosition();
        }
    }

    /**
     * Cancel the pending timer when our parent is hidden; when we are
     * hidden, cancel repositioning and forget the saved positions.
     *
     * @param e   The event to handle
     */
    public void componentHidden(ComponentEvent e)
    {
        Component c = e.getComponent();
        // When the parent hides, pending offset updates are cancelled. When this dialog hides,
        // repositioning is cancelled and the remembered self-set locations are cleared.
        if (c == parent) {
            offTimer.cancel();
        } else if (c == this) {
            posTimer.cancel();
            positions.clear();
        }
    }

    // Compatibility Methods
    static Class jRootPaneClass;

    static Class classForName(String className)
            throws NoClassDefFoundError
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
