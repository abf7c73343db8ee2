/*
 * Pairs a process id with a window title. toString gives the title, so a list of these shows
 * titles. Equality needs both pid and title to match, while the hash uses pid alone, which stays
 * consistent with equals.
 */
package com.dormelio.groupware.appshare.module.windows;

public final class WinProcessInfo
{
    int pid;
    String title;

    public WinProcessInfo(int pid, String title)
    {
        this.pid = pid;
        this.title = title;
    }

    public WinProcessInfo(int pid, char[] chars)
    {
        this.pid = pid;
        this.title = new String(chars);
    }

    public String toString()
    {
        return title;
    }

    public boolean equals(Object obj)
    {
        try
        {
            // A null or non-WinProcessInfo argument throws here, and the catch turns that into
            // false.
            WinProcessInfo oi = (WinProcessInfo) obj;
            if (oi.pid != pid)
            {
                return false;
            }
            return title.equals(oi.title);
        }

        catch (Exception e)
        {
            return false;
        }
    }

    public int hashCode()
    {
        return pid;
    }
}
