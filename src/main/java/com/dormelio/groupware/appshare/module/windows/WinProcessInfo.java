/*
 * Models one Windows process for application sharing: the constructor takes the executable's file
 * name in lower case and an icon from the path, and gives a Java runtime process a shared
 * localized description. Window titles are added afterward through addWindow, so the window count,
 * titles and toString reflect every call made so far. The pid is both the boxed key and the hash
 * code, while equals also compares path or description and titles.
 */
package com.dormelio.groupware.appshare.module.windows;

import com.dormelio.groupware.appshare.module.ApplicationInformation;
import com.dormelio.groupware.appshare.module.StringsProperties;
import com.dormelio.gui.GuiUtils;
import com.dormelio.util.I18n;

import java.io.File;
import java.util.ArrayList;

import javax.swing.Icon;

/**
 * ApplicationInformation implementation for Windows Processes.
 *
 */
public final class WinProcessInfo implements ApplicationInformation
{
    static I18n i18n = I18n.create(WinProcessInfo.class);
    /**
     * Static fields initialize in declaration order, so i18n must be declared above this line or
     * it is still null here.
     */
    static final String JAVA_APP_DESC = i18n.getString(StringsProperties.WINPROCESSINFO_JAVAAPPDESCRIPTION);

    int pid;
    Integer key;
    String path;
    String desc;
    String name;
    Icon icon;
    // window titles of this process
    ArrayList titles = new ArrayList(16);

    public WinProcessInfo(int pid, String path, String desc)
    {
        this.pid = pid;
        key = new Integer(pid);
        this.path = path;

        if (path != null) {
            name = new File(path).getName().toLowerCase();
            icon = getFileIcon(path);
        } else {
            name = null;
            icon = null;
        }
        // Matches java.exe or javaw.exe whose description starts with "Java(TM)"; a null name
        // simply fails equalsIgnoreCase, so path-less processes keep their description.
        if ((("java.exe".equalsIgnoreCase(name)) ||
                ("javaw.exe".equalsIgnoreCase(name))) &&
                (desc != null) && (desc.startsWith("Java(TM)"))) {
            this.desc = JAVA_APP_DESC;
        } else {
            this.desc = desc;
        }
    }

    public String getAppName()
    {
        // Falls back from description to file name to "Process <pid>", so the result is never
        // null.
        if (desc != null) {
            return desc;
        }

        if (name != null) {
            return name;
        }

        return "Process " + pid;
    }

    public String getAppPath()
    {
        return path;
    }

    public int getWindowCount()
    {
        return titles.size();
    }

    public String getWindowTitle(int which)
    {
        return (String)titles.get(which);
    }

    public Icon getWindowIcon(int which)
    {
        return null;
    }

    public String[] getWindowTitles()
    {
        return (String[])titles.toArray(new String[titles.size()]);
    }

    public Object getKey()
    {
        return key;
    }

    public Icon getAppIcon()
    {
        return icon;
    }

    public int getProcessID()
    {
        return pid;
    }

    void addWindow(String title)
    {
        titles.add(title);
    }

    public String toString()
    {
        String promoted;

        // A title is appended only when there is exactly one; with several or none nothing is
        // added.
        if (titles.size() == 1) {
            promoted = " '" + getWindowTitle(0) + "'";
        } else {
            promoted = "";
        }

        if ((desc != null) && (name != null)) {
            return desc + " (" + name + ")" + promoted;
        }

        if (path != null) {
            return path + promoted;
        }

        if (desc != null) {
            return desc + promoted;
        }

        // Reached only with no path and no description; the first title is returned unquoted.
        if (!titles.isEmpty()) {
            return getWindowTitle(0);
        }

        return "Process " + pid;
    }

    public boolean equals(Object o)
    {
        try {
            WinProcessInfo other = (WinProcessInfo)o;

            // Equal pids still need equal paths, or both paths null with equal or both-null
            // descriptions, and the same titles in the same order.
            if (other.pid != this.pid) {
                return false;
            }

            if ((path == null) && (other.path == null)) {
                // without paths, compare the descriptions instead
                if ((desc == null) && (other.desc == null)) {
                    // nothing to compare, leave for the titles check below
                } else if (desc == null) {
                    return false;
                } else if (!desc.equals(other.desc)) {
                    return false;
                }
            } else if (path == null) {
                return false;
            } else if (!path.equals(other.path)) {
                return false;
            }

            return this.titles.equals(other.titles);
        } catch (Exception ex) {
            // A null argument throws on other.pid and another type throws on the cast, both ending
            // here as false.
            return false;
        }
    }

    public int hashCode()
    {
        // Consistent with equals, since equal objects always share a pid.
        return pid;
    }

    private static Icon getFileIcon(String file)
    {
        if (file == null)
            return null;

        return GuiUtils.getFileIcon(new File(file));
    }

}
