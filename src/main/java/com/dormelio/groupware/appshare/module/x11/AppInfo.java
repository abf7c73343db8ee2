package com.dormelio.groupware.appshare.module.x11;

import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.module.ApplicationWindows;
import com.dormelio.util.I18n;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Holds information about an X11 application and the windows it owns.
 */
public class AppInfo implements ApplicationWindows
{
    //----  Static Stuff  --------------------------------------------------

    private static I18n i18n = I18n.create(AppInfo.class);

    private static final Icon DFT_ICON =
        i18n.getIcon("AppInfo.defaultAppIcon");    // NOI18N

    //
    // Special Java Web Start name flag and app name.
    //
    private static final String JAVA_APP_FLAG = "_JAVA_";           // NOI18N
    private static final String JAVA_APP = i18n.getString("AppInfo.webStartAppName"); // NOI18N

    //----  Instance Stuff  ------------------------------------------------

    private int clientID;

    // Quick lookup for Sets and Maps.
    private Integer key = null;

    // Is this mine?
    private boolean me = false;

    // X11 APPNAME property.  Should be application class (for instance, Xterm).
    private String xName = null;

    // X11 RES_NAME property.  Should be application name (for instance, xterm).
    private String resName = null;

    // X11 exec name property (after removing command line arguments).  Unix
    // program path (for instance, /usr/X11/bin/xterm).
    private String execName = null;

    private String winName = null;

    // Window names owned by this application.
    private ArrayList winList = new ArrayList();

    // Size of icon depends on what OS and GUI toolkit is running on the client.
    // Settle for 16x16 for small.
    private Icon icon = DFT_ICON;

    /**
     * Creates a new AppInfo instance.
     *
     * @param id client ID
     * @param isme true if this is my application
     * @param name X11 APPNAME property
     * @param res X11 RES_NAME property
     * @param exe X11 executable name property
     */
    public AppInfo(int id, boolean isme, String name, String res, String exe)
    {
        clientID = id;
        // The key is derived only from the client ID, so two instances for the same client give
        // equal keys.
        key = new Integer(id);
        me = isme;

        xName = name;
        resName = res;
        execName = exe;

        // res must not be null, since equals is called on it. The Web Start marker is replaced by
        // its display name only in this constructor.
        if (resName.equals(JAVA_APP_FLAG))
            resName = JAVA_APP;
    }

    /**
     * Creates a new AppInfo instance holding a single window.
     *
     */
    AppInfo(int id, String name, String res, String app, String win)
    {
        clientID = id;
        key = new Integer(id);
        me = false;
        xName = name;
        resName = res;
        execName = app;
        winList.add(win);
    }

    /**
     * Adds a window name.
     *
     * @param title window name
     */
    void addWindow(String title)
    {
        winList.add(title);
    }

    /**
     * Sets the application icon.  Scales large icons down to 16x16.
     *
     * @param w icon width
     * @param h icon height
     * @param pixels icon data: values read from left-to-right, then
     * top-to-bottom, using TYPE_INT_ARGB data.
     */
    void setAppIcon(int w, int h, int[] pixels)
    {
        // A zero size or missing pixel data clears the icon to null, not the default icon. pixels
        // must hold at least w*h values laid out row by row with stride w.
        if (w != 0 && h != 0 && pixels != null)
        {
            Image img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            ((BufferedImage) img).setRGB(0, 0, w, h, pixels, 0, w);

            if (w > 16 || h > 16)
            {
                // Scale to fit a standard 16x16.
                double scale = 16. / Math.max(w, h);
                w = (int) (w * scale + .5);
                h = (int) (h * scale + .5);
                img = ((BufferedImage) img).getScaledInstance(w, h, Image.SCALE_SMOOTH);
            }

            icon = new ImageIcon(img);
        }
        else icon = null;
    }

    // Implement the ApplicationWindows interface.

    /**
     * {@inheritDoc}
     */
    public String getAppName()
    {
        // Name fallback order: RES_NAME, then the last path element of the exec name, then the
        // first window title, then Object.toString.
        if (resName != null && resName.length() > 0)
            return resName;
        else
        {
            if (execName != null && execName.length() > 0)
                return parseAfterLast(execName, '/'); // NOI18N
            else
            {
                if (winList.size() > 0)
                    return getWindowTitle(0);
                else
                    return super.toString();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getWindowCount()
    {
        return winList.size();
    }

    /**
     * {@inheritDoc}
     */
    public Icon getWindowIcon(int which)
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getWindowTitle(int which)
    {
        // which must be between 0 and getWindowCount()-1, otherwise the list throws
        // IndexOutOfBoundsException.
        return (String) winList.get(which);
    }

    /**
     * {@inheritDoc}
     */
    public String[] getWindowTitles()
    {
        String[] result = new String[winList.size()];
        return (String[]) winList.toArray(result);
    }

    /**
     * {@inheritDoc}
     */
    public Object getKey()
    {
        return key;
    }

    /**
     * Returns this application's icon.
     *
     * @return a small icon
     */
    public Icon getAppIcon()
    {
        return icon;
    }

    /**
     * Returns this application's client ID.
     *
     * @return client ID
     */
    public int getClientID()
    {
        return clientID;
    }

    /**
     * See if this is my application.
     *
     * @return <code>true</code> if the selected application is one of mine
     */
    public boolean isMe()
    {
        return me;
    }

    /**
     * Gets the APPNAME name.
     *
     * @return the APPNAME type of the application for use with a window manager
     */
    public String getXName()
    {
        return xName;
    }

    /**
     * Returns the RES_NAME name.
     *
     * @return the RES_NAME name
     */
    public String getResName()
    {
        return resName;
    }

    /**
     * Returns the application's executable name.
     *
     * @return the executable name
     */
    public String getExecName()
    {
        return execName;
    }

    public String toString()
    {
        String result = getAppName();

        // Add the window name if it isn't already part of the application
        // name.
        if (winList.size() == 1)  // Only one window.
        {
            String title = getWindowTitle(0);
            // The title is appended only with exactly one window, and only when the name does not
            // already contain it. For example, xterm with the title "xterm" stays "xterm".
            if (title != null && result.indexOf(title) < 0)
                result = result + " '" + title + "'";
        }

        // When debugging, append the client ID and executable name.
        if (AppShareDebug.HOST.show())
        {
            // Debug output adds the client ID in hex, such as 0x1a, and the exec name, which may
            // be null.
            result += " 0x" + Integer.toHexString(clientID) + " " + execName; // NOI18N
        }

        return result;
    }


    private static String parseAfterLast(String s, char c)
    {
        int pos = s.lastIndexOf(c);
        // A trailing separator or no separator returns the whole string. For example,
        // "/usr/X11/bin/xterm" gives "xterm", but "bin/" stays "bin/".
        if (pos >= 0 && pos < s.length() - 1)
            return s.substring(pos + 1);
        else
            return s;
    }

}
