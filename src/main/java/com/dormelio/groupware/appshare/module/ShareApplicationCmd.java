/*
 * Finds a running application by key or by path, or launches one (optionally with a document), and
 * then starts hosting it for sharing. The setters store fields that doexecute reads, so they must
 * be called before it. doexecute checks the online state, the bean state and the sharing host,
 * then fills appToShare from the bean's application list or by launching and polling. It then
 * starts hosting through an inline controller, which in presentation mode schedules a presentation
 * task that retries itself. getAvailableApplications and getMatchingApplications wrap
 * ApplicationInformation entries as RunningApplication values for callers.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.ShareApplicationCommand;
import com.dormelio.engine.model.ShareableApplication;
import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.imps.module.PresentationModeAPI;
import com.dormelio.groupware.imps.view.ViewAPI;
import com.dormelio.groupware.imps.view.ViewMode;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.StringUtils;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;

import java.awt.Component;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Icon;

public class ShareApplicationCmd extends AbstractCommand implements
        ShareApplicationCommand {
    /**
     * Passed inverted to the host's setExcludeMenuBar, and only when the host reports that
     * excluding the menu bar is supported.
     */
    private boolean includeScreenMenuBar = false;
    /**
     * When true, a timer task tries to present the module once hosting has started.
     */
    private boolean presentationMode = false;
    private String filePath = null;
    private String applicationPath = null;
    /**
     * Compared with equals against each entry's getKey(); when no document is set, a match here
     * wins over applicationPath.
     */
    private Object key = null;
    private boolean appLaunchSuccess = false;
    /**
     * Result of the application lookup: set by the key lookup, the path search or
     * waitForAppToLaunch; if it is still null after launching, doexecute fails.
     */
    private ApplicationInformation appToShare = null;
    /**
     * Milliseconds; with the 250 ms sleep per poll, the default allows about 40 polls of the
     * application list.
     */
    private int timeout = 10000;
    @Inject private I18n i18n;
    @Inject private AppShareModule module;
    private Imps imps;

    /**
     * Method injection; imps is used only to look up the ViewAPI when switching view mode.
     */
    @Inject void initImps(Imps imps) {
        this.imps = imps;
    }

    /**
     * Sets a time-out for the application launch.  Within this time the
     * list of running applications is checked for the launched application.
     * 
     * @param timeout the launch time-out in milliseconds
     */
    @Override
    public void setLaunchTimeout (int timeout) {
        // No range check: with zero or a negative value the wait loop's condition is false at
        // once, so a launched application is never polled for.
        this.timeout = timeout;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ShareableApplication[] getAvailableApplications() {
        // A null list from the bean is passed on as null; an empty list gives an empty array.
        ApplicationInformation[] arr = module.getAppBean().getApplicationList();

        if (arr == null) {
            return null;
        }

        RunningApplication[] returnValue = new RunningApplication[arr.length];
        for (int i = 0; i < arr.length; i++) {
            // Each entry is wrapped one to one, in list order; the icon and the window titles
            // array are stored as the references the entry returns.
            returnValue[i] = new RunningApplication(arr[i].getAppName(),
                    arr[i].getAppIcon(), arr[i].getAppPath(), arr[i].getKey(),
                    arr[i].getWindowTitles());
        }

        if (AppShareDebug.VERBOSE.show()) {
            LogSupport
                    .message(this, "ShareApplicationCmd", "Array returned from ShareApplicationCmd#getAvailableApplications");
            LogSupport.message(StringUtils.getStringValue(returnValue));
        }

        return returnValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ShareableApplication[] getMatchingApplications (String application) {
        // Null both when the list is unavailable and when nothing matches, so this method never
        // returns an empty array.
        ArrayList infos = getMatchingApplicationInfos(application);
        if (infos == null) {
            return null;
        }
        RunningApplication[] apps = new RunningApplication[infos.size()];
        Iterator itr = infos.iterator();
        for (int i = 0; i < apps.length; i++) {
            ApplicationInformation info = (ApplicationInformation) itr.next();
            apps[i] = new RunningApplication(info.getAppName(),
                    info.getAppIcon(), info.getAppPath(), info.getKey(),
                    info.getWindowTitles());
        }

        return apps;
    }

    /**
     * Matches case-insensitively: an entry matches on exact full-path equality or when its name
     * contains the leaf name. Example: "C:\Tools\Editor.exe" gives the leaf "editor", so an app
     * named "Editor Pro" matches even with another path. A null argument throws
     * NullPointerException at toLowerCase.
     */
    private ArrayList getMatchingApplicationInfos (String application) {
        ApplicationInformation[] apps = module.getAppBean()
                .getApplicationList();
        if (apps == null) {
            return null;
        }

        ArrayList matches = new ArrayList();

        // Lowered once here; the entry's path and name are lowered at comparison time, so both
        // tests ignore case.
        String specPath = application.toLowerCase();
        String specName = getLeafNameFromPath(specPath);
        // A path ending in a separator has no leaf, so nothing could match and null is returned at
        // once.
        if (specName == null) {
            return null; // Guaranteed no apps will match this specification
        }

        for (int i = 0; i < apps.length; i++) {
            ApplicationInformation app = apps[i];
            String name = app.getAppName();
            String path = app.getAppPath();
            // The path must equal the whole specification, while the name test is a substring test
            // against the leaf only.
            if ((path != null && path.toLowerCase().equals(specPath))
                    || (name != null && name.toLowerCase().indexOf(specName) != -1)) {
                matches.add(app);
            }
        }

        if (matches.size() == 0) {
            return null;
        }

        return matches;
    }

    /**
     * Looks for a backslash first, then a slash only if there is no backslash, then a colon only
     * if there is neither. Example: "/usr/bin/editor" gives "editor". With no separator, pos stays
     * -1 and substring(0) keeps the whole string.
     */
    private static String getLeafNameFromPath (String path) {
        if (path == null) {
            return null;
        }

        int pos = path.lastIndexOf("\\");
        if (pos == -1) {
            pos = path.lastIndexOf("/");
            if (pos == -1) {
                pos = path.lastIndexOf(":");
            }
        }
        if (pos == path.length() - 1) {
            return null; // No file name, just a directory
        }

        String name = path.substring(pos + 1);
        pos = name.lastIndexOf(".");
        if (pos != -1 && pos != path.length() - 1) {
            String ext = name.substring(pos + 1);
            // Only "exe" and "app" extensions are stripped, ignoring case: "editor.exe" becomes
            // "editor", while "notes.txt" stays as it is.
            if (ext.equalsIgnoreCase("exe") || ext.equalsIgnoreCase("app")) {
                name = name.substring(0, pos);
            }
        }

        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setApplication (String applicationPath, Object key) {
        // Path and key may both be set; doexecute tries the key first and uses the path as the
        // fallback.
        this.applicationPath = applicationPath;
        this.key = key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFile (String filePath) {
        // A null or empty path means no document, which makes doexecute search running
        // applications instead of opening a file.
        this.filePath = filePath;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setIncludeScreenMenuBar (boolean includeScreenMenuBar) {
        this.includeScreenMenuBar = includeScreenMenuBar;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPresenting (boolean presenting) {
        this.presentationMode = presenting;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doexecute() throws CommandExecutionException {
        // Context checks run before parameter checks: online, not viewing, idle state, and a host
        // present.
        validateIsOnline();
        final AppShareBean bean = module.getAppBean();

        if (bean.isViewing()) {
            throw new CommandContextException("Already sharing",
                    i18n.getString(StringsProperties.SHARECMD_BADCONTEXTALREADYSHARING));
        }

        // Any state other than idle rejects the command, not only active hosting.
        if (bean.getState() != AppShareBean.STATE_IDLE) {
            throw new CommandContextException("Already hosting",
                    i18n.getString(StringsProperties.SHARECMD_BADCONTEXTALREADYHOSTING));
        }

        final AppSharingHost appShareHost = bean.getAppSharingHost();
        if (appShareHost == null) {
            throw new CommandContextException(
                    "No AppSharingHost implementation defined for this platform",
                    i18n.getString(StringsProperties.SHAREAPPLICATIONCMD_BADCONTEXTNOSHARINGHOST));
        }

        // At least one of path or key is required; a key alone is enough only if it matches a
        // running application.
        if ((applicationPath == null || applicationPath.length() < 1)
                && (key == null)) {
            throw new CommandParameterException(
                    "An application to share must be specified by application pathe or by key",
                    i18n.getString(StringsProperties.SHAREAPPLICATIONCMD_BADPARAMAPPLICATIONNOTSET));
        }

        // If a document is to be opened, then the document must exist
        File file = null;
        ApplicationInformation[] possibles = null;
        // With a document, the running-application search is skipped and the flow goes on to
        // launch applicationPath with the file.
        if (filePath != null && filePath.length() != 0) {
            file = new File(filePath);
            if (!file.exists()) {
                throw new CommandParameterException(
                        "The document specified to be opened does not exist",
                        i18n.getString(
                                StringsProperties.SHAREAPPLICATIONCMD_BADPARAMDOCUMENTNOTFOUND,
                                new Object[] { filePath }));
            }
        } else {

            // No file to open, search list of running applications
            possibles = bean.getApplicationList();
            if (key != null && possibles != null) {
                for (int i = 0; i < possibles.length; i++) {
                    // Linear search that takes the first entry whose key is equal.
                    if (key.equals(possibles[i].getKey())) {
                        appToShare = possibles[i];
                        break;
                    }
                }
            }
            // A key with no match and no path to fall back on fails here; a key that matches makes
            // the path unused.
            if (appToShare == null
                    && (applicationPath == null || applicationPath.length() < 1)) {
                throw new CommandParameterException(
                        "Cannot find requested process id to share and no application path was provided",
                        i18n.getString(StringsProperties.SHAREAPPLICATIONCMD_BADPARAMAPPLICATIONNOTFOUND,
                                new Object[] { key }));
            } else if (appToShare == null && possibles != null) {
                // Unlike getMatchingApplicationInfos, this compares the full path exactly and with
                // case. The HashSet has no fixed order, so among entries with the same path, which
                // one is chosen is not fixed.
                appToShare = searchForApplication(new HashSet(Arrays.asList(possibles)));
            }
        }

        // Is the requested application running?
        if (appToShare == null) {

            if (applicationPath == null || applicationPath.length() < 1) {
                throw new CommandParameterException(
                        "An application path must be specified to launch the application",
                        i18n.getString(StringsProperties.SHAREAPPLICATIONCMD_BADPARAMAPPLICATIONNOTSET));
            }

            // Check that the application exists before attempting to launch it
            File app = new File(applicationPath);
            if (!app.exists()) {
                throw new CommandParameterException(
                        "The requested application does not exist",
                        i18n.getString(
                                StringsProperties.SHAREAPPLICATIONCMD_BADPARAMAPPLICATIONNOTFOUND,
                                new Object[] { applicationPath }));
            }

            // Snapshot taken before launching so that, on UNIX, waitForAppToLaunch can pick out
            // entries that appear afterwards.
            ApplicationInformation[] appsBeforeLaunch = bean.getApplicationList();
            // file is null when no document was given.
            appLaunchSuccess = Platform.launchApp(app, file);
            if (!appLaunchSuccess) {
                throw new CommandExecutionException(
                        "Failed to launch the requested application",
                        i18n.getString(StringsProperties.SHAREAPPLICATIONCMD_BADRESULTLAUNCHINGFAILED));
            }
            // Blocks the calling thread for up to the launch timeout; it sets appToShare only if a
            // match shows up.
            waitForAppToLaunch(appsBeforeLaunch);
        }

        // Reached when the launch succeeded but no matching application appeared before the
        // timeout.
        if (appToShare == null) {

            // Launched application did not show up in time
            throw new CommandParameterException(
                    "Unable to launch and share the desired application",
                    i18n.getString(
                            StringsProperties.SHAREAPPLICATIONCMD_BADPARAMAPPLICATIONNOTFOUND,
                            new Object[] { applicationPath }));
        }

        // Configure menu sharing settings
        if (appShareHost.isExcludeMenuBarSupported()) {
            appShareHost.setExcludeMenuBar(!includeScreenMenuBar);
        }
        // Only selectApps and cancel work; the other two throw. module and its bean are captured
        // when the controller is created.
        AppShareController ctl = new AppShareController() {
            Rectangle initAOI = null;
            Object[] appList = null;
            AppShareModule appMod = module;
            AppShareBean appShareBean = module.getAppBean();

            @Override
            public void selectRegion(Rectangle rgn) {
                throw new UnsupportedOperationException(
                        "Invalid method. ShareApplicationCmd shares applications, not regions.");
            }

            @Override
            public void selectApps(Object[] appsToShare) {
                // Exactly one application is accepted; null or more than one throws
                // IllegalArgumentException, which doexecute turns into a CommandContextException.
                if (appsToShare != null && appsToShare.length == 1) {
                    // The state is changed before the bounds are computed; if hosting then fails,
                    // cancel sets the state to 1.
                    appShareBean.changeState(4);
                    appList = appsToShare;

                    // Choose our AOI based on the desired applications
                    initAOI = appShareBean.getAppSharingHost()
                            .getAppDisplayBounds(appList);
                    // A false result here is raised as a RuntimeException, so doexecute reports
                    // the failure through its catch block.
                    if (!startSharing()) {
                        throw new RuntimeException(
                                "Sharing application was unsuccessful");
                    }
                } else {
                    throw new IllegalArgumentException(
                            "Apps to share array must be of length 1.");
                }
            }

            @Override
            public void cancel() {
                appShareBean.changeState(1);
            }

            @Override
            public void showOptions(Component parent) {
                throw new UnsupportedOperationException(
                        "Invalid method. Cannot show options.");
            }

            /**
             * Worker method to start sharing on the currently set region of
             * interest bounds.
             * 
             * @return <code>true</code> if sharing was started otherwise
             *         <code>false</code>.
             */
            private boolean startSharing() {
                // The area of interest comes from the host's display bounds for the chosen
                // application.
                if (appShareBean.startHosting(appList, initAOI)) {

                    // Hosting worked
                    if (ShareApplicationCmd.this.presentationMode) {

                        // Make the shared application the one to present
                        Runnable presentAction = new Runnable() {
                            @Override
                            public void run() {

                                // Hosting still starting up: try again shortly
                                if (appShareBean.getState() == AppShareBean.STATE_HOST_REQ) {
                                    LightweightTimer timer = new LightweightTimer(
                                            (byte) 2, this);
                                    timer.scheduleIn(100);
                                    return;
                                }

                                // If state changed again before we could
                                // present, do nothing
                                if (appShareBean.getState() != AppShareBean.STATE_HOST) {
                                    return;
                                }
                                PresentationModeAPI presentationAPI = null;
                                if (appMod != null) {
                                    presentationAPI = appMod.getPresentationAPI();
                                }

                                // No presentation API: do nothing
                                if (presentationAPI == null) {
                                    return;
                                }

                                // The module is always marked presentable, but it is presented
                                // only when presentation is permitted.
                                presentationAPI.setPresentable(appMod, true);
                                if (presentationAPI.isPresentationPermitted()) {
                                    presentationAPI.present(appMod, false);
                                }
                            }
                        };

                        // Start after a short delay so hosting can get going
                        LightweightTimer timer = new LightweightTimer(
                                (byte) 2, presentAction);
                        // The first attempt runs 250 ms after hosting starts; later ones follow
                        // the 100 ms retry.
                        timer.scheduleIn(250);
                    }
                } else {

                    // Hosting didn't work. Terminate.
                    cancel();
                    return false;
                }
                return true;
            }
        };

        // Switch to the application sharing view mode
        ViewAPI viewApi = imps.findBest(ViewAPI.class);
        if (viewApi != null)
            viewApi.requestMode(ViewMode.APPSHARE);

        // Start sharing
        try {
            ctl.selectApps(new Object[] { appToShare });
        } catch (RuntimeException re) {
            if (AppShareDebug.VERBOSE.show()) {
                LogSupport.message(re.getMessage());
                LogSupport.message(Debug.getStackTrace(re));
            }
            // The exception's message is kept as the internal text, while the user sees a generic
            // localized error.
            throw new CommandContextException(re.getMessage(),
                    i18n.getString(StringsProperties.SHARECMD_BADRESULTERROROCCURRED));
        }
    }

    /**
     * Returns the intersection of applicationPath against the content of
     * possibles. If applicationPath is not in possibles, null.
     * 
     * @param possibles possible choices of applications
     * @return the chosen ApplicationInformation, or null
     */
    private ApplicationInformation searchForApplication (Set possibles) {
        // Returns the first entry whose path equals applicationPath exactly, with case; a missing
        // path returns null without iterating.
        if (applicationPath == null || applicationPath.length() < 1) {
            return null;
        }

        ApplicationInformation info = null;
        Iterator i = possibles.iterator();
        while (i.hasNext()) {
            try {
                // An element of another type ends the search with null instead of being skipped.
                info = (ApplicationInformation) i.next();
            } catch (ClassCastException e) {
                return null;
            }
            if (applicationPath.equals(info.getAppPath())) {
                return info;
            }
        }

        return null;
    }

    /**
     * Wait for the new application instance to show up.  The wait will
     * time out based on the value set with setLaunchTimeout().
     * 
     * @param appsBeforeLaunch the applications running before the launch
     */
    private void waitForAppToLaunch (ApplicationInformation[] appsBeforeLaunch) {
        ArrayList oldList = new ArrayList();
        if (appsBeforeLaunch != null) {
            // Copied into a list so that removeAll can subtract earlier entries from each new
            // snapshot using the entries' equals.
            oldList.addAll(Arrays.asList(appsBeforeLaunch));
        }

        long now = System.currentTimeMillis();
        // The sleep comes before each poll, so the first check runs about 250 ms after the launch.
        while (System.currentTimeMillis() - now < timeout) {
            try {
                // An interruption does not end the wait early; the loop goes on until the timeout.
                Thread.sleep(250);
            } catch (InterruptedException ex) {
                // Ignore - we'll try again
            }

            // UNIX compares the list against the snapshot taken before launch; other platforms use
            // name and path matching, so there any running entry that matches counts, not only a
            // new one.
            if (Platform.getPlatform() == Platform.PLATFORM_UNIX) {
                // Sort through the application list to search for new launched
                // apps.
                ApplicationInformation[] appsNow = module.getAppBean()
                        .getApplicationList();
                if (appsNow == null) {
                    continue;
                }
                ArrayList newList = new ArrayList(Arrays.asList(appsNow));
                // Entries equal to any entry from before the launch are removed, leaving only
                // those that appeared since.
                newList.removeAll(oldList);

                if (newList.size() < 1) {
                    continue;
                }

                // Will choose the first app in the new list, but really
                // there should only be one new item
                appToShare = (ApplicationInformation) newList.get(0);
                break;
            } else {
                // Check the app path against the launched app to see if we
                // have a match
                ArrayList infos = getMatchingApplicationInfos(applicationPath);
                if (infos == null || infos.size() == 0) {
                    continue;
                }
                // Will assign the first found with a matching name as the app
                // to share
                appToShare = (ApplicationInformation) infos.get(0);
                break;
            }
        }
    }

    /**
     * Returned to callers as ShareableApplication; getUID gives back the entry's key, which
     * setApplication accepts to pick that application.
     */
    private static class RunningApplication implements ShareableApplication {
        private String displayName;
        private Icon smallIcon;
        private String path;
        private Object uid;
        private String[] windowTitles;

        public RunningApplication(String displayName, Icon smallIcon,
                String path, Object uid, String[] windowTitles) {
            this.displayName = displayName;
            this.smallIcon = smallIcon;
            this.path = path;
            this.uid = uid;
            this.windowTitles = windowTitles;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public Icon getSmallIcon() {
            return smallIcon;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public Object getUID() {
            return uid;
        }

        @Override
        public String[] getWindowTitles() {
            return windowTitles;
        }
    }
}
