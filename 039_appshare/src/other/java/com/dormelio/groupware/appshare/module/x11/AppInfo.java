package com.dormelio.groupware.appshare.module.x11;

/** Container for information about a shareable application. */
public class AppInfo
{
    private String xName;
	private String resName;
	private String appName;

    /**
     * Create an AppInfo object in consistent manner.
     *
     * @param name
     * @param res
     * @param app
     */
    public AppInfo(String name, String res, String app)
    {
		this.xName = name;
		resName = res;
		appName = app;
	}

    /** Get X11 window name for this app, if any. */
    public String getXName()
    {
		return xName;
	}

    /** Get resource name, if any. */
    public String getResName()
    {
		return resName;
	}

    /** Get application name, if known. */
    public String getAppName()
    {
		return appName;
	}

    public String toString()
    {
        // Prefer the application name, then the X11 window name, then the resource name; the
        // resource name is added in parentheses when another name is used.
        if(appName != null && appName.length() > 0) {
            String s = null;
            // Keep only the last path segment, so "/usr/bin/xterm" shows as "xterm"; a trailing
            // slash keeps the whole name.
            int pos = appName.lastIndexOf('/');
            if(pos >= 0 && pos < appName.length()-1) 
				s = appName.substring(pos+1);
			else 
				s = appName;
            if(resName != null && resName.length() > 0) 
				return s + " ("+resName+")";
			else
				return s;
        } else if(xName != null && xName.length() > 0) {
            String s = null;
            // Keep the text after the last dot, so "a.b.Tool" shows as "Tool"; a trailing dot
            // keeps the whole name.
            int pos = xName.lastIndexOf('.');
            if(pos >= 0 && pos < xName.length()-1) 
				s = xName.substring(pos+1);
			else 
				s = xName;
            if(resName != null && resName.length() > 0) 
				return s + " ("+resName+")";
			else
				return s;
        } else {
            if(resName != null && resName.length() > 0) 
				return resName;
			else
				return super.toString();
		}
	}
}
