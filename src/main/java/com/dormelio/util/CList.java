package com.dormelio.util;

import com.dormelio.platform.Platform;

import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.plaf.ListUI;

/**
 * <P>
 * A JList which wraps the look and feel's mouse listener in a proxy on
 * platforms which need it.
 * </P>
 *
 */
public class CList extends JList
{
    /** The JList Swing implementation MouseListener class name */
    private static final String METAL_MOUSE_LISTENER =
        "javax.swing.plaf.basic.BasicListUI$MouseInputHandler";

    /** The JList Apple Java implementation MouseListener class name */
    private static final String AQUA_14_MOUSE_LISTENER =
        "apple.laf.AquaListUI$MouseInputHandler";

    /** The older Apple Java 1.3 implementation MouseListener class name */
    private static final String AQUA_13_MOUSE_LISTENER =
        "com.apple.mrj.swing.MacListUI$MouseInputHandler";

    /** Flag set true for platforms which need to use mouse listener proxies */
    private static final boolean useProxy = Platform.getPlatform() == Platform.PLATFORM_MACINTOSH;

    /** (Maybe) the proxy mouse listener. */
    private MacMouseListenerSelectProxy proxyMouseListener;

    /** True while during the setUI method */
    private boolean inSetUI;

    /** Creates an empty list */
    public CList()
    {
        super();
    }

    /** Creates a list with the given data model */
    public CList(ListModel dataModel)
    {
        super(dataModel);
    }

    /** Creates a list with the given array of data */
    public CList(Object[] listData)
    {
        super(listData);
    }

    /** Creates a list with the given vector of data */
    public CList(Vector listData)
    {
        super(listData);
    }

    /**
     * Set the ListUI implementation.
     */
    public void setUI(ListUI ui)
    {
        try
        {
            // Marks the window in which the look and feel installs its listeners. finally clears
            // the flag even if setUI throws.
            inSetUI = true;
            super.setUI(ui);
        }
        finally
        {
            inSetUI = false;
        }
    }

    /**
     * Add a MouseListener to the collection with override support.
     *
     * @param ml    the MouseListener to add
     */
    public synchronized void addMouseListener(MouseListener ml)
    {
        if (inSetUI && UtilDebug.MOUSE_PATCH.show())
            Debug.message(this, "addMouseListener", ml.toString());

        String mlClass = ml.getClass().getName();

        // Only a listener added during setUI, of one of the three known UI classes, is wrapped,
        // and only once. All others are added directly. useProxy is fixed at class load.
        if (inSetUI && useProxy &&
            (proxyMouseListener == null) &&
            (mlClass.equals(METAL_MOUSE_LISTENER) ||
             mlClass.equals(AQUA_13_MOUSE_LISTENER) ||
             mlClass.equals(AQUA_14_MOUSE_LISTENER)))
        {
            proxyMouseListener = new MacMouseListenerSelectProxy(ml);
            // The proxy is registered in place of ml, and ml itself is never added.
            super.addMouseListener(proxyMouseListener);

            if (UtilDebug.MOUSE_PATCH.show())
                Debug.message(this, "addMouseListener", "Tail-patched " + ml);
        }
        else
            super.addMouseListener(ml);
    }

    /**
     * Remove a MouseListener from the collection with override support.
     *
     * @param ml    the MouseListener to remove
     * @see #getMouseListeners
     */
    public synchronized void removeMouseListener(MouseListener ml)
    {
        // When the UI removes its original listener, the proxy is removed instead, since only the
        // proxy was registered, and its peer is released.
        if ((proxyMouseListener != null) &&
            (ml == proxyMouseListener.getPeer()))
        {
            MacMouseListenerSelectProxy tmp = proxyMouseListener;

            // Clearing this lets a later setUI wrap the new UI's listener.
            proxyMouseListener = null;
            super.removeMouseListener(tmp);

            tmp.forgetPeer();
        }
        else
            super.removeMouseListener(ml);
    }
}
