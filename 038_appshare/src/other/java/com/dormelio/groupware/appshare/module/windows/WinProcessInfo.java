package com.dormelio.groupware.appshare.module.windows;

import com.dormelio.groupware.appshare.module.ApplicationInformation;
import com.dormelio.gui.GuiUtils;
import com.dormelio.util.I18n;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.Icon;

/**
 * Information about a running application on Windows.  This class holds PID
 * information for the process, along with the application's icon, name and
 * description.
 */
public final class WinProcessInfo implements ApplicationInformation
{
    static I18n i18n = I18n.create(WinProcessInfo.class);

    static final String JAVA_APP_DESC =
        i18n.getString(StringsProperties.WINPROCESSINFO_JAVAAPPDESCRIPTION);

    /**
     * The operating system's identifier for this process.
     */
    int pid;

    /**
     * Key unique identifying this process on this host.
     */
    Integer key;

    /**
     * Absolute path to application.
     */
    String path;

    /**
     * Application description string.
     */
    String desc;

    /**
     * File name portion of the path.
     */
    String name;

    /**
     * Application icon.
     */
    Icon icon;

    /**
     * List of titles of top-level windows belonging to this process,
     * built up via addWindow().
     */
    ArrayList titles;

    /**
     * Create a container to hold a running application.
     *
     * @param   pid  operating system application identifier (PID)
     * @param   path  path to application's executable file
     * @param   desc  descriptor of application
     */
    public WinProcessInfo(int pid, String path, String desc)
    {
        this.titles = new ArrayList(16);

        this.pid = pid;
        // Boxed once, so getKey always returns the same Integer object for this process.
        this.key = new Integer(pid);
        this.path = path;

        // The name is lower-cased with Locale.ENGLISH, so the result does not depend on the
        // default locale. With a null path, name and icon stay null, the Java check below cannot
        // match, and getAppName falls back to desc or "Process <pid>".
        if (this.path != null) {
            // Parse out the file name portion.
            this.name = new File(path).getName().toLowerCase(Locale.ENGLISH);

            // Get the system icon for the app file.
            this.icon = getFileIcon(path);
        }
        else {
            this.name = null;
            this.icon = null;
        }

        // Replace the generic Java runtime description with the common
        // Java application description.
        if ("java.exe".equalsIgnoreCase(this.name)
                || "javaw.exe".equalsIgnoreCase(this.name)) {
            // Only a description beginning with "Java(TM)" from java.exe or javaw.exe is replaced.
            // Any other description, including null, is kept as given.
            if ((desc != null) && desc.startsWith("Java(TM)")) {
                this.desc = JAVA_APP_DESC;
            }
            else {
                this.desc = desc;
            }
        }
        else {
            this.desc = desc;
        }
    }


    /**
     * Get the "nice" file name of the given application.
     *
     * @return  Description if we can get it, else the file name portion;
     *          if no file name then "Process" followed by the PID.
     */
    public String getAppName()
    {
        if (this.desc != null) {
            return this.desc;
        }
        if (this.name != null) {
            return this.name;
        }
        return "Process " + this.pid;
    }


    /**
     * Get the absolute path to the application's executable file.
     *
     * @return  Path to application or null.
     */
    public String getAppPath()
    {
        return this.path;
    }


    /**
     * Get the number of titles known for top level windows owned by this
     * application.  Some applications may have no such entries while others
     * may have many.
     *
     * @return  Number of top-level window titles.
     */
    public int getWindowCount()
    {
        return this.titles.size();
    }


    /**
     * Get the title for a particular top level window associated with the
     * application.
     *
     * @param   which  index into window title array.
     *
     * @return  Window title; may be null if non available.
     */
    public String getWindowTitle(int which)
    {
        // which must lie in 0..getWindowCount()-1, or ArrayList throws IndexOutOfBoundsException.
        return (String)this.titles.get(which);
    }


    /**
     * Get the small icon for a particular top level window associated
     * with the application.
     *
     * @param   which  index into window title array.
     *
     * @return  Always null.
     */
    public Icon getWindowIcon(int which)
    {
        return null;
    }


    /**
     * Get a collection of the application's top-level window titles.
     *
     * @return  Zero or more titles, never <code>null</code>.
     */
    public String[] getWindowTitles()
    {
        return (String[])this.titles.toArray(new String[this.titles.size()]);
    }


    /**
     * Get the key value to represent this application on the given host.
     *
     * @return  Integer value representing the Windows PID.
     */
    public Object getKey()
    {
        return this.key;
    }


    /**
     * Get the icon associated with this application (this is not the same
     * as any window icon).  Not all applications will have an icon, in which
     * case this method returns <code>null</code>.
     *
     * @return  The application icon, if any; <code>null</code> otherwise.
     */
    public Icon getAppIcon()
    {
        return this.icon;
    }


    /**
     * Get the operating system process identifier.
     *
     * @return  Process ID as used by the Windows host.
     */
    public int getProcessID()
    {
        return this.pid;
    }


    /**
     * Add the title of another top-level window to this process information
     * block.
     *
     * @param   title  title of a top-level window.
     */
    void addWindow(String title)
    {
        this.titles.add(title);
    }


    /**
     * Return application description with the file name and window title
     * that might be associated with it.
     *
     * @return  Application description to be presented to the user.
     */
    public String toString()
    {
        // Only show a window title if the process has exactly one.
        String promoted;
        // A title is appended, in single quotes, only when there is exactly one; with none or
        // several, nothing is added.
        if (this.titles.size() == 1) {
            promoted = (" '" + getWindowTitle(0) + "'");
        }
        else {
            promoted = "";
        }

        if ((this.desc != null) && (this.name != null)) {
            return this.desc + " (" + this.name + ")" + promoted;
        }
        if (this.path != null) {
            return this.path + promoted;
        }
        if (this.desc != null) {
            return this.desc + promoted;
        }
        // Reached only when path and desc are both null. It returns the first title unquoted, even
        // when there are several.
        if (!this.titles.isEmpty()) {
            return getWindowTitle(0);
        }
        return "Process " + this.pid;
    }


    /**
     * Compare this information block to another for the purposes of
     * determining if two blocks are for the same application on the
     * same host.
     *
     * @param   o  other block against which to compare this block.
     *
     * @return  True if the blocks are for the same host application;
     *          false otherwise.
     */
    public boolean equals(Object o)
    {
        try {
            WinProcessInfo other = (WinProcessInfo)o;

            // Process IDs must be the same.
            if (other.pid != this.pid) {
                return false;
            }

            // If both paths are null, the descriptions must match;
            // otherwise the paths must match.
            if ((this.path == null) && (other.path == null)) {
                // Two null paths are compared by description, and two null descriptions count as a
                // match. Exactly one null path never matches. The window titles must then be equal
                // and in the same order.
                if ((this.desc != null) || (other.desc != null)) {
                    if (this.desc == null) {
                        return false;
                    }
                    if (!this.desc.equals(other.desc)) {
                        return false;
                    }
                }
            }
            else if (this.path == null) {
                return false;
            }
            else if (!this.path.equals(other.path)) {
                return false;
            }

            // Ok, so the window title list must be the same...
            return this.titles.equals(other.titles);
        } catch (Exception ex) {
            return false;
        }

    }


    /**
     * Return a hash code to use to improve performance when we might be
     * using data values of this object as the keys in containers.
     *
     * @return  Hash code value appropriate for of of these objects.
     */
    public int hashCode()
    {
        // Consistent with equals, which always requires equal PIDs.
        return this.pid;
    }


    /**
     * Get the system's icon for a given file.
     *
     * @param   file  name of file for which you want an icon.
     *
     * @return  Icon for the given file name.
     */
    private static Icon getFileIcon(String file)
    {
        if (file == null) {
            return null;
        }
        return GuiUtils.getFileIcon(new File(file));
    }

}
