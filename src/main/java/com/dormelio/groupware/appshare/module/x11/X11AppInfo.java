package com.dormelio.groupware.appshare.module.x11;

import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.module.ApplicationInformation;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * An ApplicationInformation instance passed up via JNI that describes one
 * shared application and its open windows.
 *
 * @see ApplicationInformation
 */
public class X11AppInfo implements ApplicationInformation
{
    /**
     * The I18n instance must be created before DFT_ICON and JAVA_APP below, because static
     * initializers run in textual order and both read from it. The class object is cached in
     * x11AppInfoClass after the first lookup.
     */
    private static I18n i18n = I18n.create(X11AppInfo.x11AppInfoClass != null ? X11AppInfo.x11AppInfoClass : (X11AppInfo.x11AppInfoClass = loadClass("com.dormelio.groupware.appshare.module.x11.X11AppInfo")));
    private static final Icon DFT_ICON = i18n.getIcon("X11AppInfo.defaultAppIcon");
    private static final String JAVA_APP_FLAG = "_JAVA_";
    private static final String JAVA_APP = i18n.getString("X11AppInfo.webStartAppName");

    private Integer key;
    private int clientID;
    private boolean me;
    private String xName;
    private String resName;
    private String execName;
    private ArrayList winList;
    private Icon icon;

    /**
     * Creates a new instance with the specified client ID and resource
     * and executable names.
     *
     * @param clientID the client ID for the application
     * @param resName  the resource name (may be <code>null</code>)
     * @param execName the complete path and name of the executable (may be <code>null</code>)
     */
    public X11AppInfo(int clientID, boolean isme, String xName, String resName, String execName)
    {
        // The key wraps clientID, so two instances with the same client ID produce equal keys from
        // getKey().
        this.key = new Integer(clientID);
        this.me = isme;
        this.clientID = clientID;
        this.xName = xName;
        this.icon = DFT_ICON;
        this.winList = new ArrayList();
        this.resName = resName;
        this.execName = execName;

        // Only the first constructor maps the "_JAVA_" marker to the localized web-start name. The
        // older constructor keeps resName exactly as passed.
        if (this.resName != null && this.resName.equals(JAVA_APP_FLAG))
            this.resName = JAVA_APP;
    }

    /**
     * Creates a new instance with the specified client ID, resource
     * and executable names, and a single window title.  This constructor
     * is used by old JNI libraries.
     *
     * @param clientID the client ID for the application
     * @param resName  the resource name (may be <code>null</code>)
     * @param execName the complete path and name of the executable (may be <code>null</code>)
     */
    X11AppInfo(int clientID, String xName, String resName, String execName, String windowName)
    {
        this.key = new Integer(clientID);
        this.clientID = clientID;
        // Instances built by this constructor are never marked as the local application and always
        // start with exactly one window title.
        this.me = false;
        this.xName = xName;
        this.resName = resName;
        this.execName = execName;
        this.icon = DFT_ICON;
        this.winList = new ArrayList();
        winList.add(windowName);
        Debug.message(this, "<init>", "Warning: old JNI library in use.");
    }

    /**
     * Adds a window title to the list of windows associated with this
     * single application.
     *
     * @param title the window title
     */
    void addWindow(String title)
    {
        winList.add(title);
    }

    /**
     * Sets the application icon image from an array of 32-bit pixel
     * color values.
     *
     * @param w      the icon width
     * @param h      the icon height
     * @param pixels the 32-bit pixel values
     */
    void setAppIcon(int w, int h, int[] pixels)
    {
        // A zero width or height, or missing pixels, clears the icon to null rather than restoring
        // DFT_ICON.
        if (w != 0 && h != 0 && pixels != null)
        {
            // setRGB with scansize w reads w*h values from pixels, so a shorter array throws
            // ArrayIndexOutOfBoundsException.
            Image img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            ((BufferedImage)img).setRGB(0, 0, w, h, pixels, 0, w);

            // We really only want the 16x16 images.  Scale down only those
            // that are too big.

            if (w > 16 || h > 16)
            {
                // The longer side is scaled to 16 and the aspect ratio is kept, with rounding. For
                // example, 32x24 gives scale 0.5 and becomes 16x12, and 48x20 becomes 16x7.
                double scale = (double)16 / Math.max(w, h);
                w = (int)(w * scale + 0.5);
                h = (int)(h * scale + 0.5);
                img = img.getScaledInstance(w, h, Image.SCALE_SMOOTH);
            }

            icon = new ImageIcon(img);
        }
        else
        {
            icon = null;
        }
    }

    /**
     * Returns the application name which is the resource name.  If
     * a resource name was not supplied, this defaults to the executable
     * name.
     *
     * @return the application name (may be <code>null</code>)
     */
    public String getAppName()
    {
        String name = null;

        // An empty resName counts as absent, and so does an empty execName. If both are absent the
        // result is null.
        if (resName != null && resName.length() > 0) name = resName;
        else if (execName != null && execName.length() > 0)
            name = parseAfterLast(execName, '/');

        return (name);
    }

    /**
     * Returns the full path of the application executable.
     *
     * @return executable path (may be <code>null</code>)
     */
    public String getAppPath()
    {
        return (execName);
    }

    /**
     * Returns the top-level shared window count.
     *
     * @return the number of shared windows
     */
    public int getWindowCount()
    {
        return (winList.size());
    }

    /**
     * Returns the top-level shared window title.  This may return
     * <code>null</code> when the title is not available or supported.
     *
     * @param n the shared window of interest
     * @return the window title or <code>null</code>
     */
    public String getWindowTitle(int n)
    {
        // n must be in 0..getWindowCount()-1, otherwise ArrayList throws
        // IndexOutOfBoundsException.
        return ((String)winList.get(n));
    }

    /**
     * Returns the top-level shared window icon.  This always returns
     * <code>null</code> since this level of X11AppInfo discards the
     * window icons.
     *
     * @param n the shared window of interest
     * @return always <code>null</code>
     */
    public Icon getWindowIcon(int n)
    {
        return (null);
    }

    /**
     * Returns all the top-level window titles as an array of strings.
     *
     * @return the array of window titles
     * @see #getWindowTitle(int)
     */
    public String[] getWindowTitles()
    {
        String[] result = new String[winList.size()];
        // The array is sized exactly, so toArray fills and returns this same array.
        return ((String[])winList.toArray(result));
    }

    /**
     * Returns a hash map key object that uniquely identifies this
     * instance.
     *
     * @return the unique key
     */
    public Object getKey()
    {
        return (key);
    }

    /**
     * Returns the application's icon image or <code>null</code> if none
     * is available.
     *
     * @return the icon image or <code>null</code> if none is available
     */
    public Icon getAppIcon()
    {
        return (icon);
    }

    /**
     * Returns the client ID associated with the shared application.
     *
     * @return the X11 client ID
     */
    public int getClientID()
    {
        return (clientID);
    }

    /**
     * Returns <code>true</code> if this particular instance represents
     * the shared application running on the local machine.
     *
     * @return <code>true</code> if this instance represents the local
     * shared application.
     */
    public boolean isMe()
    {
        return (me);
    }

    /**
     * Returns the X name supplied for this application.
     *
     * @return the X name
     */
    public String getXName()
    {
        return (xName);
    }

    /**
     * Returns the resource name of the executable.
     * This value may or may not be available.
     *
     * @return the resource name (may be <code>null</code>)
     * @see #getAppName
     */
    public String getResName()
    {
        return (resName);
    }

    /**
     * Returns the full path and name of the executable.
     *
     * @return the executable path (may be <code>null</code>)
     * @see #getAppPath
     */
    public String getExecName()
    {
        return (execName);
    }

    /**
     * Converts this object to a human-readable string.
     *
     * @return a human-readable string
     */
    public String toString()
    {
        String result = getAppName();

        if (result == null)
            result = super.toString();

        // A single window title is appended only when the name does not already contain it.
        if (winList.size() == 1)
        {
            String title = getWindowTitle(0);

            if (title != null && result.indexOf(title) < 0)
                result += " '" + title + "'";
        }

        // With host debugging on, the hex client ID and executable path are appended. For example,
        // clientID 4194305 adds " 0x400001".
        if (AppShareDebug.HOST.show())
            result += " 0x" + Integer.toHexString(clientID) + " " + execName;

        return (result);
    }

    /**
     * Tests for object equality.  Equality is generally determined by
     * <code>clientID</code>.  When 0 is the client ID, equality is
     * determined by resName.  The winList content must match as well.
     *
     * @param other object to compare against
     * @return <code>true</code> if the two objects are equivalent.
     */
    public boolean equals(Object other)
    {
        if (other == null) return (false);
        else if (other == this) return (true);
        else if (!(other instanceof X11AppInfo)) return (false);
        else
        {
            X11AppInfo bOther = (X11AppInfo)other;

            // Test the clientID, or the resource name when the clientID
            // is 0.

            if (clientID != 0)
            {
                if (this.clientID != bOther.clientID)
                    return (false);
            }
            else if (bOther.clientID != 0)
                return (false);
            else if (this.resName != null)
            {
                if (!this.resName.equals(bOther.resName))
                    return (false);
            }
            else if (bOther.resName != null)
                return (false);

            // If we have a window list, perform a tie breaker test using
            // the window list contents.

            if (this.winList != null)
            {
                if (bOther.winList == null) return (false);
                // Window titles must match in the same order.
                if (!this.winList.equals(bOther.winList))
                    return (false);
            }

            return (true);
        }
    }

    /**
     * Returns a hash code for this object.  This value is derived from the
     * <code>clientID</code> field only.
     *
     * @return the hash code for this object
     */
    public int hashCode()
    {
        // This is consistent with equals, because equal instances always have the same clientID.
        return (clientID);
    }

    private static String parseAfterLast(String str, char search)
    {
        int pos = str.lastIndexOf(search);
        // If there is no separator, or the separator is the last character, the whole string is
        // returned. "/usr/bin/xterm" gives "xterm", while "/usr/bin/" is returned unchanged.
        return (pos < 0 || pos >= str.length() - 1) ? str : str.substring(pos + 1);
    }

    static Class x11AppInfoClass;

    static Class loadClass(String className)
    {
        try
        {
            return (Class.forName(className));
        }
        catch(ClassNotFoundException e)
        {
            // The checked exception becomes an Error, so the lookup can run inside static field
            // initializers.
            throw(new NoClassDefFoundError(e.getMessage()));
        }
    }
}
