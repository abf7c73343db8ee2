package com.dormelio.groupware.appshare.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.ShareApplicationCommand;
import com.dormelio.engine.model.ShareableApplication;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.imps.PresentationModeAPI;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.StringUtils;

import java.awt.Component;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Icon;

/**
 * AppShareModule implementation of {@link ShareApplicationCommand}. Launches a given
 * application and starts sharing it via the AppShare system.
 */
public class ShareApplicationCmd extends AbstractCommand implements ShareApplicationCommand
{
    /** <code>true</code> if the menu bar should be included in the screen */
    private boolean includeScreenMenuBar = false;
    // presentationMode is package access since it is used by inner class in this file.
    /** <code>true</code> if the desktop should be marked presentable */
    boolean presentationMode = false;
    /** The path of the file to open with the app to be shared */
    private String filePath = null;
    /** The path of the application to be shared */
    private String applicationPath = null;
    /** The identifier of the application to be shared */
    private Object key = null;
    /** <code>true</code> if the application was successfully launched */
    private boolean appLaunchSuccess = false;
    /** The application instance that is going to be shared (either identified or launched) */
    private ApplicationInformation appToShare = null;
    /** Time in milliseconds to wait for application launch */
    private int timeout = 10000;


    /**
     * Creates a ShareApplicationCmd associated with the AppShareModule.
     *
     * @param mod the AppShareModule associated with this command
     */
    public ShareApplicationCmd(Module mod)
    {
        super(mod);
    }

    /**
     * Set the time to wait, in milliseconds, for an application to launch before the share
     * operation is considered a failure. This is only used if the application to be shared is not
     * already running.
     *
     * @param t the number of milliseconds to wait
     */
    public void setLaunchTimeout(int t)
    {
        timeout = t;
    }


    /**
     * Wraps the bean's current application list as ShareableApplication entries. Returns null when
     * the bean gives no list, and an empty array when the list is empty.
     */
    public ShareableApplication[] getAvailableApplications()
    {
        ApplicationInformation[] arr = ((AppShareBean)module.getBean()).
            getApplicationList(null);
        if (arr == null)
            return null;
        RunningApplication[] returnValue =
            new RunningApplication[arr.length];
        for (int i = 0; i < arr.length; i++)
        {
            returnValue[i] =
                new RunningApplication(arr[i].getAppName(),
                    arr[i].getAppIcon(),
                    arr[i].getAppPath(),
                    arr[i].getKey(),
                    arr[i].getWindowTitles());
        }
        if (AppShareDebug.VERBOSE.show())
        {
            Debug.message(this, "ShareApplicationCmd",
                "Array returned from ShareApplicationCmd#getAvailableApplications");
            Debug.message(StringUtils.getStringValue(returnValue));
        }
        return returnValue;
    }

    /**
     * Returns null rather than an empty array when nothing matches or no list is available.
     */
    public ShareableApplication[] getMatchingApplications(String application)
    {
        ArrayList infos = getMatchingApplicationInfos(application);

        if (infos == null)
            return null;

        RunningApplication[] apps = new RunningApplication[infos.size()];

        // The array length comes from the same list, so next() is called exactly size() times.
        Iterator itr = infos.iterator();

        for (int i = 0; i < apps.length; i++)
        {
            ApplicationInformation info = (ApplicationInformation)itr.next();
            apps[i] = new RunningApplication(info.getAppName(), info.getAppIcon(), info.getAppPath(), info.getKey(),
                info.getWindowTitles());
        }

        return apps;
    }

    /**
     * A running app matches if its path equals the given path ignoring case, or if its name
     * contains the leaf name ignoring case. Example: "C:\Apps\Notepad.EXE" gives specPath
     * "c:\apps\notepad.exe" and specName "notepad", so an app named "Notepad" matches by name. No
     * matches yields null, not an empty list.
     */
    private ArrayList getMatchingApplicationInfos(String application)
    {
        ApplicationInformation[] apps =
            ((AppShareBean)module.getBean()).getApplicationList(null);

        if (apps == null)
            return null;

        ArrayList matches = new ArrayList();

        // application must not be null, since toLowerCase is called on it directly.
        String specPath = application.toLowerCase();
        String specName = getLeafNameFromPath(specPath);

        for (int i = 0; i < apps.length; i++)
        {
            ApplicationInformation app = apps[i];
            String name = app.getAppName();
            String path = app.getAppPath();

            // The path test is an exact match after lowercasing, but the name test is a substring
            // test. A leaf of "edit" matches both "Edit" and "Code Edit", so several apps can be
            // returned.
            if ((path != null && path.toLowerCase().equals(specPath)) ||
                (name != null && name.toLowerCase().indexOf(specName) != -1))
            {
                matches.add(app);
            }
        }

        if (matches.size() == 0)
            return null;

        return matches;
    }

    /**
     * Simple hueristic to extract an EXE leaf name from an absolute path.
     *
     * Will attempt to remove an EXE/APP suffix.
     *
     * @param path the path to extract the leaf name from
     * @return the leaf name, or <code>null</code> if there is none
     */
    private static String getLeafNameFromPath(String path)
    {
        if (path == null)
            return null;

        // A backslash takes precedence. A slash is tried only when there is no backslash, and a
        // colon only when neither is present. With no separator, pos stays -1 and the whole string
        // is kept. Example: "/usr/bin/gedit" gives "gedit".
        int pos = path.lastIndexOf("\\");

        if (pos == -1)
        {
            pos = path.lastIndexOf("/");

            if (pos == -1)
                pos = path.lastIndexOf(":");
        }

        if (pos == path.length() - 1) // Ends in a path sep character
            return null;

        String name = path.substring(pos + 1);

        pos = name.lastIndexOf(".");

        if ((pos != -1) && (pos != path.length() - 1))
        {
            String ext = name.substring(pos + 1);

            // Only "exe" and "app" are stripped, ignoring case. "c:\tools\run.app" gives "run",
            // while "setup.msi" is returned unchanged.
            if (ext.equalsIgnoreCase("exe") || ext.equalsIgnoreCase("app"))
                name = name.substring(0, pos);
        }

        return name;
    }

    /**
     * Set the application to be shared.
     *
     * @param applicationPath the full path of the application
     * @param key the platform "key" (id) of the application to share
     */
    public void setApplication(String applicationPath, Object key)
    {
        this.applicationPath = applicationPath;
        this.key = key;
    }

    /**
     * Set the the application document file to open
     *
     * @param filePath the file path
     */
    public void setFile(String filePath)
    {
        this.filePath = filePath;
    }


    /**
     * Toggles the including of the screen menu bar in the sharing operation.
     *
     * @param includeScreenMenuBar <code>true</code> to include the screen menu bar
     */
    public void setIncludeScreenMenuBar(boolean includeScreenMenuBar)
    {
        this.includeScreenMenuBar = includeScreenMenuBar;
    }

    /**
     * Enables or disables presentation mode marking. By default, the desktop is not marked as
     * presentable.
     *
     * @param presenting <code>true</code> if the desktop should be made presentable
     */
    public void setPresenting(boolean presenting)
    {
        presentationMode = presenting;
    }

    /**
     * Launches a given application with (potentially) a document in it and starts sharing the
     * application with the AppShare system.
     *
     * @throws CommandExecutionException if the command can not be executed
     */
    public void doexecute() throws CommandExecutionException
    {
        validateIsOnline();

        final AppShareBean appShareBean = (AppShareBean)module.getBean();

        AppSharingHost appShareHost = appShareBean.getAppSharingHost();

        if (appShareHost == null)
            throw new CommandContextException("No AppSharingHost implementation defined for this platform");

        // State 1 is the idle (not sharing) state
        if (appShareBean.getState() != 1)
            throw new CommandContextException("Already sharing");

        // A non-empty path or a key is required. When both are given, the key is tried first.
        if ((applicationPath == null || applicationPath.length() < 1) && key == null)
            throw new CommandParameterException("An application to share must be specified by application pathe or by key");

        ApplicationInformation[] possibles = null;
        File file = null;

        // Without a document, an app that is already running is reused, found first by key and
        // then by exact path. With a document, no lookup is done and the app is always launched so
        // that it opens the file.
        if (filePath == null || filePath.length() == 0)
        {
            possibles = appShareBean.getApplicationList(null);
            if (key != null)
                for (int i = 0; i < possibles.length; i++)
                    if (key.equals(possibles[i].getKey()))
                    {
                        appToShare = possibles[i];
                        break;
                    }
            // A key that matches nothing is not fatal if a path is also given: the path search and
            // then a launch serve as fallbacks.
            if (appToShare != null || applicationPath != null && applicationPath.length() >= 1)
            {
                if (appToShare == null)
                    appToShare = searchForApplication(new HashSet<ApplicationInformation>(Arrays.asList(possibles)));
            }
            else
                throw new CommandExecutionException("Cannot find requested process id to share and no application path was provided");
        }
        else
        {
            file = new File(filePath);

            if (!file.exists())
                throw new CommandParameterException("The document specified to be opened does not exist");
        }

        // Reached when no running app was found or a document was given.
        if (appToShare == null)
        {
            if (applicationPath == null || applicationPath.length() < 1)
                throw new CommandParameterException("An application path is required to open a document with the application");

            File app = new File(applicationPath);

            if (!app.exists())
                throw new CommandExecutionException("The requested application does not exist");

            // This snapshot must be taken before launchApp so that waitForAppToLaunch can tell the
            // new process apart from ones already running.
            ApplicationInformation[] appsBeforeLaunch = appShareBean.getApplicationList(null);

            appLaunchSuccess = Platform.launchApp(app, file);
            if (!appLaunchSuccess)
                throw new CommandExecutionException("Failed to launch the requested application");

            // On timeout this returns with appToShare still null, which the next check turns into
            // an exception.
            waitForAppToLaunch(appsBeforeLaunch);
        }

        if (appToShare == null)
            throw new CommandExecutionException("Unable to launch and share the desired application");

        // Set before hosting starts so that the menu-bar choice applies to this share.
        if (appShareHost.isExcludeMenuBarSupported())
            appShareHost.setExcludeMenuBar(!includeScreenMenuBar);

        // This controller accepts only selectApps with exactly one app. Region selection and
        // options throw.
        final AppShareController ctl = new AppShareController()
        {
            Rectangle initAOI = null;
            Object[] appList = null;
            AppShareModule appMod = (AppShareModule)module;
            AppShareBean appShareBean = (AppShareBean)appMod.getBean();

            public void selectRegion(Rectangle rgn)
            {
                throw new UnsupportedOperationException("Invalid method. ShareApplicationCmd shares applications, not regions.");
            }

            public void selectApps(Object[] appsToShare)
            {
                if(appsToShare == null || appsToShare.length != 1)
                    throw new IllegalArgumentException("Apps to share array must be of length 1.");

                // State 4 is set before startHosting. If the start fails, cancel() restores state
                // 1 so that later commands are not rejected as "Already sharing".
                appShareBean.changeState(4);
                appList = appsToShare;
                initAOI = appShareBean.getAppSharingHost().getAppDisplayBounds(appList);

                if(!startSharing())
                    throw new RuntimeException("Sharing application was unsuccessful");
            }

            public void cancel()
            {
                appShareBean.changeState(1);
            }

            public void showOptions(Component parent)
            {
                throw new UnsupportedOperationException("Invalid method. Cannot show options.");
            }

            private boolean startSharing()
            {
                if (appShareBean.startHosting(appList, initAOI))
                {
                    if (presentationMode)
                    {
                        // Presenting is deferred. The first check runs after 250 ms, then repeats
                        // every 100 ms while the state is 5. It gives up silently in any state
                        // other than 5 or 6, or when there is no presentation API.
                        Runnable presentAction = new Runnable()
                        {
                            public void run()
                            {
                                // Still in state 5: check again later
                                if (appShareBean.getState() == 5)
                                {
                                    LightweightTimer timer = new LightweightTimer((byte) 2,
                                        this);
                                    timer.scheduleIn(100);
                                    return;
                                }
                                if (appShareBean.getState() != 6)
                                    return;

                                PresentationModeAPI presentationAPI = null;
                                if (appMod != null)
                                    presentationAPI = appMod.getPresentationAPI();
                                if (presentationAPI == null)
                                    return;

                                // The desktop is marked presentable even when presenting is not
                                // permitted. present is called only when it is permitted.
                                presentationAPI.setPresentable(appMod, true);
                                if (presentationAPI.isPresentationPermitted())
                                    presentationAPI.present(appMod, false);
                            }
                        };
                        LightweightTimer timer = new LightweightTimer((byte) 2,
                            presentAction);
                        timer.scheduleIn(250);
                    }
                    return true;
                }
                else
                {
                    cancel();
                    return false;
                }
            }
        };

        try
        {
            // Runs on the caller's thread. Every RuntimeException from selectApps, including the
            // length check and a failed start, is rethrown as CommandExecutionException with the
            // same message.
            ctl.selectApps(new Object[] { appToShare });
        }
        catch (RuntimeException re)
        {
            if (AppShareDebug.VERBOSE.show())
            {
                Debug.message(re.getMessage());
                Debug.message(Debug.getStackTrace(re));
            }
            throw new CommandExecutionException(re.getMessage());
        }

    }

    /**
     * Matches the exact path, case-sensitively, unlike getMatchingApplicationInfos. The first
     * element that is not an ApplicationInformation ends the search with null instead of being
     * skipped.
     */
    private ApplicationInformation searchForApplication(Set possibles)
    {
        if (applicationPath == null || applicationPath.length() < 1)
            return null;

        ApplicationInformation info = null;
        for (Iterator i = possibles.iterator(); i.hasNext();)
        {
            try
            {
                info = (ApplicationInformation)i.next();
            }
            catch (ClassCastException e)
            {
                return null;
            }
            if (applicationPath.equals(info.getAppPath()))
                return info;
        }

        return null;
    }

    /**
     * Polls every 250 ms until a candidate is found or timeout ms have passed. The default of
     * 10000 allows about 40 polls. An interrupted sleep is ignored and polling continues.
     * appToShare is left untouched if nothing is found.
     */
    private void waitForAppToLaunch(ApplicationInformation[] appsBeforeLaunch)
    {
        ArrayList oldList = new ArrayList();
        if (appsBeforeLaunch != null)
            oldList.addAll(Arrays.asList(appsBeforeLaunch));

        long now = System.currentTimeMillis();

        while ((System.currentTimeMillis() - now) < timeout)
        {
            try
            {
                Thread.sleep(250);
            }
            catch (InterruptedException ex)
            {
            }

            // On platform 3, the candidate is any app absent from the pre-launch snapshot,
            // compared with equals through removeAll. Elsewhere it is the first name or path
            // match, which can be an instance that was already running.
            if (Platform.getPlatform() == 3)
            {
                ApplicationInformation[] appsNow = ((AppShareBean)module.getBean()).getApplicationList(null);
                ArrayList newList = new ArrayList(Arrays.asList(appsNow));
                newList.removeAll(oldList);

                if (newList.size() < 1)
                    continue;

                // An application that was not listed before the launch is the one we want
                appToShare = (ApplicationInformation)newList.get(0);
            }
            else
            {
                ArrayList infos = getMatchingApplicationInfos(applicationPath);

                if (infos == null || infos.size() == 0)
                    continue;

                // First matching app is the best guess
                appToShare = (ApplicationInformation)infos.get(0);
            }

            // Always fall through here with control anytime we find a candidate app to share
            break;
        }
    }

    /**
     * A fixed snapshot of one ApplicationInformation. It stores the references it is given, and
     * getUID returns the app's key, which doexecute compares with equals.
     */
    private static class RunningApplication implements ShareableApplication
    {
        private String displayName;
        private Icon smallIcon;
        private String path;
        private Object uid;
        private String[] windowTitles;

        public RunningApplication(String displayName, Icon smallIcon, String path, Object uid, String[] windowTitles)
        {
            this.displayName = displayName;
            this.smallIcon = smallIcon;
            this.path = path;
            this.uid = uid;
            this.windowTitles = windowTitles;
        }


        /**
         * @return the <code>displayName</code> value.
         */
        public String getDisplayName()
        {
            return displayName;
        }

        /**
         * @return the <code>smallIcon</code> value.
         */
        public Icon getSmallIcon()
        {
            return smallIcon;
        }

        /**
         * @return the <code>path</code> value.
         */
        public String getPath()
        {
            return path;
        }

        /**
         * @return the <code>uid</code> value.
         */
        public Object getUID()
        {
            return uid;
        }

        /**
         * @return the <code>windowTitles</code> value.
         */
        public String[] getWindowTitles()
        {
            return windowTitles;
        }
    }
}
