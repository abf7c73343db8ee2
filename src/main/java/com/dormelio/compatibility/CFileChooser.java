package com.dormelio.compatibility;

import com.dormelio.gui.GUIDebug;
import com.dormelio.util.MacMouseListenerSelectProxy;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.lang.reflect.Method;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * A wrapper for JFileChooser.
 *
 * @see javax.swing.JFileChooser
 */
public class CFileChooser extends JFileChooser
{
    /**
     * Minimum time interval in milliseconds between two automatic refreshes
     * which should take place while this component is shown, in order to
     * accomodate non-triggered external file modifications.
     */
    private static final int REFRESH_PERIOD = 2000;

    /**
     * True when running on the Mac platform.
     */
    private static final boolean isMac = (Platform.getPlatform() == Platform.PLATFORM_MACINTOSH);

    /**
     * Shorthand to <code>Platform.checkJavaVersion("1.3*")</code>.
     */
    private static final boolean isJRE13 = Platform.checkJavaVersion("1.3*");

    /**
     * Shorthand to <code>Platform.checkJavaVersion("1.4+")</code>.
     */
    private static final boolean isJRE14 = Platform.checkJavaVersion("1.4+");


    // End-of-configuration

    private static final String AQUA_14_DOUBLE_CLICK_LISTENER =
        "apple.laf.AquaFileChooserUI$DoubleClickListener";

    /**
     * These names are compared with getClass().getName() of the installed listeners, so nested
     * classes need the '$' form; a name that matches nothing makes findMouseListener return null.
     */
    private static final String AQUA_14_MOUSE_LISTENER =
        "apple.laf.AquaTableUI$MouseInputHandler";

    private static final String AQUA_13_MOUSE_LISTENER =
        "com.apple.mrj.swing.MacTableUI$MouseInputHandler";

    private static final String METAL_MOUSE_LISTENER =
        "javax.swing.plaf.basic.BasicListUI$MouseInputHandler";

    private static final String METAL_CLICK_LISTENER =
        "javax.swing.plaf.metal.MetalFileChooserUI$SingleClickListener";


    // Quasi-constant

    boolean isAqua = false;

    /**
     * True by default; on the Mac initialize sets it to !isAqua, and when false showDialog starts
     * no rescanning timer.
     */
    private boolean enableRefresh = true;

    /**
     * Set only by initialize on the Mac and stays null elsewhere; sync acts only when it is a
     * JList.
     */
    Component selector = null;    // will be a JList or JTable


    // Our state - member variables

    /**
     * When <code>propertiesLocked</code> flag is set to false,
     * the JFileChooser will work as normal - it fires its property-changed
     * events as they happen.
     *
     * When this flag is set to <code>true</code>, the selection
     * property-changed events are suppressed until the lock is released.
     */
    private boolean propertiesLocked = false;

    /**
     * These two variables are only used if <code>propertiesLocked</code> has
     * been set to <code>true</code>.
     */
    private File savedSelectedFile = null;
    /**
     * Old values for the single event unlockProps fires; both are cleared again when the lock is
     * released.
     */
    private File[] savedSelectedList = null;


    /**
     * Added to every dialog built by createDialog; opening or activating that window while a
     * reveal lock is held schedules the lock's release on the Swing event thread.
     */
    private WindowListener wListener = new WindowAdapter()
    {
        public void windowOpened(WindowEvent we)
        {
            if (revealLockID != 0)
                Debug.swingInvokeLater(revealScheduler);
        }

        public void windowActivated(WindowEvent we)
        {
            if (revealLockID != 0)
                Debug.swingInvokeLater(revealScheduler);
        }
    };

    /**
     * Re-checks the id because the lock may already be gone by the time this runs; release happens
     * 500 ms later through revealTimer, not here.
     */
    private Runnable revealScheduler = new Runnable()
    {
        public void run()
        {
            if (revealLockID != 0)
                revealTimer.scheduleIn(500);
        }
    };

    private LightweightTimer revealTimer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, new Runnable()
    {
        public void run()
        {
            // The id is copied and the field zeroed before releasing, so the finally block in
            // showDialog or a later timer run sees 0 and does not release the same lock again.
            int tmp = revealLockID;

            if (tmp != 0)
            {
                revealLockID = 0;
                ModalDialog.releaseRevealLock(tmp);
            }
        }
    });

    /**
     * 0 means no reveal lock is held; otherwise it is the id from ModalDialog.acquireRevealLock,
     * released by whichever of revealTimer or showDialog's finally block sees it first.
     */
    private int revealLockID = 0;


    // Construction

    /**
     * Creates a JFileChooser pointing to the user's default directory.
     * This default depends on the operating system. It is
     * typically the "My Documents" folder on Windows,
     * and the home directory on Unix.
     */
    public CFileChooser()
    {
        super();
        // initialize searches the component tree built by the superclass constructor, so it must
        // run after super.
        initialize();
    }

    /**
     * Creates a JFileChooser using the given <code>File</code> as the path.
     * Passing in a <code>null</code> string causes the file
     * chooser to point to the user's default directory. This default
     * depends on the operating system. It is
     * typically the "My Documents" folder on Windows,
     * and the home directory on Unix.
     *
     * @param currentDirectory a <code>File</code> object specifying
     * the path to a file or directory
     */
    public CFileChooser(File currentDirectory)
    {
        super(currentDirectory);
        initialize();
    }

    /**
     * Creates a JFileChooser using the given <code>File</code> as the path,
     * and uses the given <code>FileSystemView</code>.
     * Passing in a <code>null</code> string causes the file
     * chooser to point to the user's default directory. This default
     * depends on the operating system. It is
     * typically the "My Documents" folder on Windows,
     * and the home directory on Unix.
     *
     * @param currentDirectory  a <code>File</code> object specifying
     * the path to a file or directory
     * @param fsv               a <code>FileSystemView</code>
     */
    public CFileChooser(File currentDirectory, FileSystemView fsv)
    {
        super(currentDirectory, fsv);
        initialize();
    }


    /**
     * Creates a JFileChooser using the given <code>FileSystemView</code>
     * to obtain the home path.
     *
     * @param fsv  a <code>FileSystemView</code>
     */
    public CFileChooser(FileSystemView fsv)
    {
        super(fsv);
        initialize();
    }


    /**
     * Creates a JFileChooser using the given path.
     * Passing in a <code>null</code> string causes the file
     * chooser to point to the user's default directory. This default
     * depends on the operating system. It is
     * typically the "My Documents" folder on Windows,
     * and the home directory on Unix.
     *
     * @param currentDirectoryPath a <code>String</code>
     * 	specifying the path to
     * 	a file or directory
     */
    public CFileChooser(String currentDirectoryPath)
    {
        super(currentDirectoryPath);
        initialize();
    }


    /**
     * Creates a JFileChooser using the given path
     * and using the given <code>FileSystemView</code>.
     * Passing in a <code>null</code> string causes the file
     * chooser to point to the user's default directory. This default
     * depends on the operating system. It is
     * typically the "My Documents" folder on Windows,
     * and the home directory on Unix.
     *
     * @param currentDirectoryPath  a <code>String</code> specifying
     *                              the path to a file or directory
     * @param fsv                   a <code>FileSystemView</code>
     */
    public CFileChooser(String currentDirectoryPath, FileSystemView fsv)
    {
        super(currentDirectoryPath, fsv);
        initialize();
    }


    // Methods

    /**
     * Sets the UI (peer) associated with this component.
     */
    protected void setUI(ComponentUI newUI)
    {
        super.setUI(newUI);
    }

    /**
     * Shows a modal file-selection dialog to the user.
     *
     * @param parent the parent component of the dialog,
     *  can be <code>null</code>
     * @param approveButtonText the text of the <code>ApproveButton</code>
     * @return the return state of the file chooser on popdown:
     * <ul>
     * <li>JFileChooser.CANCEL_OPTION
     * <li>JFileChooser.APPROVE_OPTION
     * <li>JFileChooser.ERROR_OPTION if an error occurs or the
     *			dialog is dismissed
     * </ul>
     * @exception HeadlessException if GraphicsEnvironment.isHeadless()
     * 	returns true.
     *
     * @see java.awt.GraphicsEnvironment#isHeadless()
     */
    public int showDialog(Component parent, String approveButtonText)
    {
        Timer refreshTimer = null;

        // The lock is taken before the dialog exists, so it is held from the start of showDialog
        // until the window has been open for 500 ms or the modal call returns.
        int tmp = revealLockID = ModalDialog.acquireRevealLock();

        try
        {
            int returnVal = CANCEL_OPTION;

            if (enableRefresh)
            {
                // Create a refresh timer
                ActionListener refreshAction = new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        rescanCurrentDirectory();
                    }
                };

                // While the modal dialog is up, the current directory is rescanned every 2000 ms
                // so files changed outside the chooser appear without user action.
                refreshTimer = new Timer(REFRESH_PERIOD, refreshAction);
                refreshTimer.setRepeats(true);
                refreshTimer.start();
            }

            // Blocks until the modal dialog is dismissed; the timer keeps firing on the event
            // thread meanwhile.
            returnVal = super.showDialog(parent, approveButtonText);

            if (enableRefresh)
            {
                refreshTimer.stop();
            }

            return returnVal;
        }
        finally
        {
            // Re-read the field: if revealTimer already released the lock it is 0 here and nothing
            // is released twice.
            tmp = revealLockID;

            if (tmp != 0)
            {
                revealLockID = 0;
                ModalDialog.releaseRevealLock(tmp);
            }
        }
    }

    /**
     * Creates the chooser dialog, hooks the reveal-lock window listener
     * into it and positions it relative to the parent.
     *
     * @param parent the parent component of the dialog
     * @return the positioned dialog
     */
    protected JDialog createDialog(Component parent)
    {
        JDialog dialog = super.createDialog(parent);

        // The listener must be attached before the dialog is shown, otherwise windowOpened is
        // missed and the lock is held until showDialog returns.
        dialog.addWindowListener(wListener);
        ModalDialog.positionWindow(dialog, parent);

        return dialog;
    }

    /**
     * Fires the property change, except for the selected-file(s) change
     * events while the properties are locked.
     *
     * @param propertyName  a <code>String</code> containing the property that
     * 			changed.
     * @param oldValue      a <code>Object</code> containing the old value
     * 			of the property.
     * @param newValue      a <code>Object</code> containing
     * 			the new value of the property.
     */
    protected void firePropertyChange(String propertyName,
                                      Object oldValue,
                                      Object newValue)
    {
        // Both selection events are dropped while locked; unlockProps fires a single replacement
        // through super.firePropertyChange, which bypasses this filter while the flag is still
        // set.
        if (((propertyName.equals("SelectedFilesChangedProperty")) ||
             (propertyName.equals("SelectedFileChangedProperty"))) &&
            (propertiesLocked))
            return;

        super.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * Only locks on the Mac with JRE 1.3 outside Aqua; elsewhere it does nothing and unlockProps
     * returns at once. Not reentrant: locking twice without unlocking throws
     * IllegalStateException.
     */
    void lockProps()
    {
        if ((!isMac) || (!isJRE13) || isAqua) return;

        if (propertiesLocked)
            throw new IllegalStateException("Recursive properties lock");

        savedSelectedFile = super.getSelectedFile();
        savedSelectedList = super.getSelectedFiles();

        propertiesLocked = true;
    }

    /**
     * Brings the chooser's selection in line with the list, then fires one event with the values
     * saved at lock time as old values. The finally block clears the lock even if sync or a
     * listener throws.
     */
    void unlockProps()
    {
        if (!propertiesLocked) return;

        try
        {
            // sync up...
            sync();

            // and fire the events...
            File curSelectedFile = super.getSelectedFile();
            File[] curSelectedList = super.getSelectedFiles();

            // A null or one-entry array counts as a single selection and fires the single-file
            // event.
            if ((curSelectedList != null) && (curSelectedList.length > 1))
                super.firePropertyChange("SelectedFilesChangedProperty",
                                         savedSelectedList,
                                         curSelectedList);
            else
                super.firePropertyChange("SelectedFileChangedProperty",
                                         savedSelectedFile,
                                         curSelectedFile);
        }
        finally
        {
            // reset...
            propertiesLocked = false;
            savedSelectedFile = null;
            savedSelectedList = null;
        }
    }

    /**
     * Copies the selection of the list selector back into the chooser's
     * selected file(s) and into the file name of the basic UI.
     */
    private void sync()
    {
        // do we need to do this?
        if (!propertiesLocked) return;

        // read values...
        File curFile = super.getSelectedFile();
        File[] selected = null;

        // value provider...
        if (selector instanceof JList)
        {
            // Non-File[] arrays are copied entry by entry; the cast requires every entry to be a
            // File.
            Object[] ls = ((JList) selector).getSelectedValues();

            if (ls == null)
                selected = new File[0];
            else if (ls instanceof File[])
                selected = (File[]) ls;
            else
            {
                // this should never happen...
                selected = new File[ls.length];

                for (int ix = 0; ix < selected.length; ix++)
                    selected[ix] = (File) ls[ix];
            }

            // No selection clears the chosen file, one entry selects it, and several keep the
            // current file if it is among them.
            if (selected.length == 0)
            {
                // Note that we set the curFile value HERE
                curFile = null;
                super.setSelectedFile(null);
            }
            else if (selected.length == 1)
            {
                // Note that we set the curFile value HERE
                curFile = selected[0];
                super.setSelectedFile(selected[0]);
            }
            else
            {
                // check to see if "curFile" is among the selected values...
                // if it is, we DO NOT change it...
                // o/w, it becomes selected[0]...
                File f = null;

                // Example: current file b with selection {a, b, c} keeps b; current file d, or
                // none, makes a current.
                if (curFile != null)
                    for (int ix = 0; (f == null) && (ix < selected.length); ix++)
                        if (selected[ix].equals(curFile))
                            f = curFile;

                if (f != null)
                    curFile = f;
                else
                    curFile = selected[0];

                // go back up...
                super.setSelectedFile(curFile);
                super.setSelectedFiles(selected);
            }

            // Now, we must also set the BasicFileChooserUI correctly:
            FileChooserUI myPeer = this.getUI();
            BasicFileChooserUI metalPeer = null;

            if (myPeer instanceof BasicFileChooserUI)
                metalPeer = (BasicFileChooserUI) myPeer;

            // Only a BasicFileChooserUI offers setFileName here; with any other UI the name field
            // is left as it is.
            if (metalPeer != null)
            {
                if (curFile == null)
                    metalPeer.setFileName("");
                else
                    metalPeer.setFileName(curFile.getName());
            }

            return;
        }

        // we expect a JList... we do not support JTable (OR JTREE!)
        return;
    }


    // Patching

    private void initialize()
    {
        // no need to do anything if we're not on the mac
        if (!isMac)
            return;

        // Quasi-constant
        isAqua = ((isMac) && (Platform.getLAF() == Platform.LAF_AQUA));

        // OK, on the Mac... patch...
        selector = findSelector(this,
                                isAqua ? (Class) JTable.class : (Class) JList.class);

        if (GUIDebug.MOUSE_PATCH.show())
            Debug.message(this, "initialize", "found selector " +
                          (selector == null ? null : selector.getClass().getName()));

        // With no selector nothing is patched, and enableRefresh keeps its default of true even
        // under Aqua.
        if (selector == null)
            return;

        // The array is taken once, so the later lookups search this snapshot and never match the
        // proxies added below.
        Object[] listeners = selector.getListeners(MouseListener.class);

        // For Aqua (JRE 1.4), there is a "double click listener".
        if ((isAqua) && (isJRE14))
        {
            MouseListener dcl = findMouseListener(listeners,
                                                  AQUA_14_DOUBLE_CLICK_LISTENER);

            if (GUIDebug.MOUSE_PATCH.show())
                Debug.message(this, "initialize", "found double click listener " +
                              dcl);

            if (dcl != null)
            {
                // The original is removed and re-added only inside the proxy, so it no longer
                // receives events directly.
                selector.removeMouseListener(dcl);
                MouseListener proxy = new AquaDoubleClickProxy(dcl);
                selector.addMouseListener(proxy);

                if (GUIDebug.MOUSE_PATCH.show())
                    Debug.message(this, "initialize", "Tail-patched " + dcl);
            }
        }

        // Now for the main mouse event listener
        MouseListener ml = findMouseListener(listeners,
                                             isAqua
                                             ? isJRE13
                                               ? AQUA_13_MOUSE_LISTENER
                                               : AQUA_14_MOUSE_LISTENER
                                             : METAL_MOUSE_LISTENER);

        if (GUIDebug.MOUSE_PATCH.show())
            Debug.message(this, "initialize", "found mouse listener " + ml);

        if (ml != null)
        {
            selector.removeMouseListener(ml);
            // On Mac JRE 1.3 the proxy also takes the selector's selection model so it can end a
            // still-adjusting selection after a release.
            MouseListener proxy = new MouseListenerProxy(ml, selector);
            selector.addMouseListener(proxy);

            if (GUIDebug.MOUSE_PATCH.show())
                Debug.message(this, "initialize", "Tail-patched " + ml);
        }

        // For Metal, there is a "single click listener" that processes
        // single clicks to set the file name.
        // It is wrapped in a ClickListenerProxy, which only passes on
        // plain left-button clicks.
        if (!isAqua)
        {
            // If no listener has this name, ml is null and the proxy added below forwards nothing.
            ml = findMouseListener(listeners, METAL_CLICK_LISTENER);

            if (GUIDebug.MOUSE_PATCH.show())
                Debug.message(this, "initialize", "found click listener " + ml);

            selector.removeMouseListener(ml);

            MouseListener proxy = new ClickListenerProxy(ml);

            selector.addMouseListener(proxy);

            if (GUIDebug.MOUSE_PATCH.show())
                Debug.message(this, "initialize", "Tail-patched " + ml);
        }

        // automatic refreshing is only used outside of Aqua
        enableRefresh = !isAqua;
    }

    /**
     * Depth-first search in child order; returns the first component of the given type without
     * looking inside it, or null if none is found.
     */
    private static Component findSelector(Container c, Class type)
    {
        Component[] content = c.getComponents();

        for (int ix = 0; ix < content.length; ix++)
        {
            if (type.isInstance(content[ix]))
                return content[ix];
            else if (content[ix] instanceof Container)
            {
                Component found = findSelector((Container) content[ix], type);

                if (found != null)
                    return found;
            }
        }

        return null;
    }

    /**
     * Matches the exact runtime class name, so subclasses of the named class are not found;
     * returns the first hit or null.
     */
    private static MouseListener findMouseListener(Object[] listeners,
                                                   String className)
    {
        for (int ix = 0; ix < listeners.length; ix++)
            if ((listeners[ix] instanceof MouseListener) &&
                (listeners[ix].getClass().getName().equals(className)))
                return (MouseListener) listeners[ix];

        return null;
    }


    // Inner classes

    class MouseListenerProxy extends MacMouseListenerSelectProxy
    {
        /**
         * Set only on Mac JRE 1.3 when a selector is given; while null, mouseReleased skips the
         * adjusting fix.
         */
        ListSelectionModel selectModel = null;

        /**
         * creates a new instance using the supplied mouseListener as
         * delegate
         *
         * @param target the MouseListener to delegate to
         */
        MouseListenerProxy(MouseListener target,
                           Component selector)
        {
            super(target);

            if ((isMac) && (isJRE13) && (selector != null))
                if (selector instanceof JTable)
                    selectModel = ((JTable) selector).getSelectionModel();
                else if (selector instanceof JList)
                    selectModel = ((JList) selector).getSelectionModel();

            if ((GUIDebug.MOUSE_PATCH.show()) && (selectModel != null))
                Debug.message(this, "<init>",
                              "patched JFileChooser selection model: " +
                              selectModel);
        }

        /**
         * The delegate changes the list selection while the chooser's selection events are held
         * back; unlockProps then syncs and fires one event.
         */
        public void mouseReleased(MouseEvent e)
        {
            // we want to intercept the method and lock all selection change
            // and other events, until the operation is complete...
            lockProps();

            try
            {
                super.mouseReleased(e);

                // the list selection may still be adjusting at this point
                if ((selectModel != null) && (selectModel.getValueIsAdjusting()))
                {
                    if (GUIDebug.MOUSE_PATCH.show())
                        Debug.message(this, "mouseReleased",
                                      "forcing valueIsAdjusting to false");
                    // Ending the adjusting state completes the pending list selection change
                    // before unlockProps reads the list.
                    selectModel.setValueIsAdjusting(false);
                }
            }
            finally
            {
                // now unlock the JFileChooser properties...
                unlockProps();
            }
        }
    }

    /**
     * Only mouseClicked is filtered; the other events always pass through. A null target makes
     * every method do nothing.
     */
    class ClickListenerProxy implements MouseListener
    {
        MouseListener peer = null;

        ClickListenerProxy(MouseListener target)
        {
            peer = target;
        }

        public void mousePressed(MouseEvent e)
        {
            if (peer != null) peer.mousePressed(e);
        }

        public void mouseReleased(MouseEvent e)
        {
            if (peer != null) peer.mouseReleased(e);
        }

        public void mouseEntered(MouseEvent e)
        {
            if (peer != null) peer.mouseEntered(e);
        }

        public void mouseExited(MouseEvent e)
        {
            if (peer != null) peer.mouseExited(e);
        }

        public void mouseClicked(MouseEvent e)
        {
            if (peer == null) return;

            // add additional checks to make sure that this is, in fact,
            // a simple click, as far as the user could possibly think,
            // and not, for instance, a dragging event

            // 1. Button1 and no modifiers
            if ((e.getModifiers() & ~MouseEvent.BUTTON1_MASK) != 0)
                return;

            // 2. this is not a popup trigger
            if (e.isPopupTrigger())
                return;

            // 3. click button must be "left"
            if (!SwingUtilities.isLeftMouseButton(e))
                return;

            // OK, now add this:
            peer.mouseClicked(e);
        }
    }

    /**
     * Keeps a double-click from changing the Aqua file name field: the name read before the click
     * is written back after it. Reflection is used because FileChooserUI declares no getFileName
     * or setFileName.
     */
    private class AquaDoubleClickProxy implements MouseListener
    {
        /**
         * The MouseListener Object who's methods we delegate to
         */
        private MouseListener peer = null;

        /**
         * Method object used to retrieve the FileChooserUI's
         * "fileName" property.
         */
        private Method getFileNameMethod;

        /**
         * Method object used to reset the FileChooserUI's
         * "fileName" property.
         */
        private Method setFileNameMethod;

        /**
         * Simple constructor that sets the peer MouseListener
         */
        public AquaDoubleClickProxy(MouseListener peer)
        {
            // peer must not be null, since these methods call it unchecked; initialize only builds
            // this proxy with a found listener.
            this.peer = peer;

            try
            {
                // Find the String getFileName() method of the FileChooserUI
                Class clss = CFileChooser.this.getUI().getClass();

                // getMethod finds only public methods; if either lookup fails, both are cleared
                // and the proxy only forwards events.
                getFileNameMethod = clss.getMethod("getFileName",
                                                   (java.lang.Class[]) null);

                // Find the void setFileName(String) method of the FileChooserUI
                setFileNameMethod = clss.getMethod("setFileName",
                                                   new Class[] {String.class});
            }
            catch (Exception ex)
            {
                // If methods cannot be found, standard behaviour
                // will be exhibited by this proxy.
                getFileNameMethod = null;
                setFileNameMethod = null;
            }
        }

        public void mousePressed(MouseEvent e)
        {
            peer.mousePressed(e);
        }

        public void mouseReleased(MouseEvent e)
        {
            peer.mouseReleased(e);
        }

        public void mouseEntered(MouseEvent e)
        {
            peer.mouseEntered(e);
        }

        public void mouseExited(MouseEvent e)
        {
            peer.mouseExited(e);
        }

        /**
         * On a double-click event, this method preserves the value of the
         * FileChooserUI's "fileName" property prior to calling the peer's
         * mouseClicked() method.  It then sets the same fileName property
         * after the peer's mouseClicked() has been called.
         */
        public void mouseClicked(MouseEvent e)
        {
            // If this is a double-click
            // Cache the Aqua Look and Feel's FileChooserUI "fileName" property.
            String cachedFileName = null;

            // Only a click count of exactly 2 is guarded; a null name means nothing is restored
            // afterwards.
            if ((e.getClickCount() == 2) && (getFileNameMethod != null))
            {
                try
                {
                    cachedFileName = (String) getFileNameMethod.invoke(CFileChooser.this.getUI(),
                                                                       (Object[]) null);
                }
                catch (Exception ex)
                {
                }
            }

            // Always forwarded, even when reading the name failed.
            peer.mouseClicked(e);

            if ((cachedFileName != null) && (setFileNameMethod != null))
            {
                // restore old fileName now
                try
                {
                    setFileNameMethod.invoke(CFileChooser.this.getUI(),
                                             new Object[] {cachedFileName});
                }
                catch (Exception ex)
                {
                }
            }
        }
    }
}
