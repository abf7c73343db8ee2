/*
 * Wraps a JxBrowser Browser as a browser pane. The browser is created lazily by init when
 * getComponent or getInitState is first called. Finished navigations feed a local BrowserHistory
 * that drives the back and forward buttons. Page loads, listener updates and delayed history moves
 * all run off the calling thread, either on new threads or on a timer.
 */
package com.dormelio.browser.macosx;

import com.dormelio.browser.BrowserDebug;
import com.dormelio.browser.BrowserPaneImplAdapter;
import com.dormelio.util.log.LogSupport;
import com.teamdev.jxbrowser.Browser;
import com.teamdev.jxbrowser.BrowserFactory;
import com.teamdev.jxbrowser.NewWindowContainer;
import com.teamdev.jxbrowser.NewWindowManager;
import com.teamdev.jxbrowser.NewWindowParams;
import com.teamdev.jxbrowser.events.NavigationEvent;
import com.teamdev.jxbrowser.events.NavigationFinishedEvent;
import com.teamdev.jxbrowser.events.NavigationListener;

import java.awt.Component;
import java.util.Timer;
import java.util.TimerTask;

public class JxBrowserContainer extends BrowserPaneImplAdapter
{
    private static final int HISTORY_WAIT = 1000;

    /**
     * Set only when init succeeds, so after a failure each later getComponent or getInitState call
     * runs init again.
     */
    private boolean initialized = false;

    /**
     * Stays null until init succeeds; openURL, stop and the history methods use it without a null
     * check, so they need a successful init first.
     */
    private Browser browser = null;

    private NavigationListener jxNavListener;

    /**
     * Static and shared by every container, so setupPopupListener installs it only on the browser
     * whose init runs first; later instances find it non-null and skip setNewWindowManager.
     */
    private static NewWindowManager jxWindowManager = null;

    // initialization state: 0 before init, 1 when the browser was created, -1 on failure
    private byte state = 0;

    private BrowserHistory history = new BrowserHistory();

    /**
     * Starts empty so the first finished navigation with a non-empty URL is always recorded.
     */
    private String lastUrl = "";

    /**
     * Cancelled by dispose; after that, schedule throws IllegalStateException, which
     * navigateHistory swallows.
     */
    private Timer historyTimer = new Timer("history timer");

    private TimerTask historyTask = null;


    private void init() {
    jxNavListener = new NavigationListener()
    {
        public void navigationStarted(NavigationEvent navigationEvent) {
        }

        public void navigationFinished(final NavigationFinishedEvent navigationFinishedEvent) {
            handleNavigateFinished(navigationFinishedEvent);
        }
    };


        try {
            browser = BrowserFactory.createBrowser();
        }
        catch( Exception e ) {
            LogSupport.error(this, "init", "Unable to load browser: " + e.getMessage());
            state = -1;
            return;
        }

        if (browser == null) {
            state = -1;
            return;
        }

        state = 1;

        setupNavigationListener();

        setupPopupListener();


        initialized = true;
    }

    private void setupPopupListener() {
        if (jxWindowManager == null) {
            jxWindowManager = new NewWindowManager()
            {
                public NewWindowContainer evaluateWindow(NewWindowParams newWindowParams) {
                    return NewWindowContainer.NO_DISPLAY;
                }
            };
            browser.getServices().setNewWindowManager(jxWindowManager);
        }
    }

    private void setupNavigationListener() {
        browser.addNavigationListener(jxNavListener);
    }

    public Component getComponent() {
        if (!initialized) {
            init();
        }

        return browser.getComponent();
    }

    public void openURL(final String url) {
        // For the page already shown, no navigation starts; listeners are refreshed directly
        // because this path never reaches handleNavigateFinished.
        if (url.equals(browser.getCurrentLocation())) {
            updateListeners(url);
            return;
        }

        // navigate and waitReady run on a new thread so the caller is not blocked until the page
        // is ready; history is updated later by the navigationFinished callback.
        new Thread(new Runnable()
        {
            public void run() {
                browser.navigate(url);
                browser.waitReady();
            }
        }).start();
    }

    private void updateListeners(final String url) {
        new Thread(new Runnable()
        {
            public void run() {
                fireSetCurrentURL(url);
                fireSetPageTitle(url);

                if (BrowserDebug.FWD_BACK.show()) {
                    LogSupport.message("History forward[" + history.canGoForward() +
                                       "] back[" + history.canGoBack() +
                                       "]");
                }

                fireSetBackEnabled(history.canGoBack());
                fireSetFwdEnabled(history.canGoForward());
            }
        }).start();
    }

    public void goForward() {
        if (history.canGoForward()) {
            navigateHistory(1);
        }
    }

    public void goBack() {
        if (history.canGoBack()) {
            navigateHistory(-1);
        }
    }

    private void navigateHistory(final int x) {
        // Only the last request within HISTORY_WAIT loads a page, but history.go still moves for
        // every request. For example, two back clicks less than a second apart move the history
        // two steps and load only the page two back.
        if (historyTask != null) {
            historyTask.cancel();
            historyTask = null;
        }

        final String navigateTo = history.go(x);
        historyTask = new TimerTask()
        {
            public void run() {
                // The buttons stay disabled until the next changed URL reaches
                // handleNavigateFinished, whose updateListeners call re-enables them from the
                // history.
                fireSetFwdEnabled(false);
                fireSetBackEnabled(false);
                openURL(navigateTo);

                if (BrowserDebug.FWD_BACK.show()) {
                    LogSupport.message("History.go(" + navigateTo + ") - " + history);
                }
            }
        };

        // If dispose has cancelled the timer, the exception is ignored and no navigation happens.
        try {
            historyTimer.schedule(historyTask, HISTORY_WAIT);
        }
        catch( Exception ignored ) {
        }
    }

    public void stop() {
        clearPage();
        clearHistory();
        browser.stop();
    }

    private void clearPage() {
        openURL("about:blank");
    }

    private void clearHistory() {
        history.clear();
    }

    public void dispose() {
        historyTimer.cancel();
        if (browser != null) {
            browser.removeNavigationListener(jxNavListener);
            browser.dispose();
        }
    }

    public byte getInitState() {
        if (!initialized) {
            init();
        }

        return state;
    }

    public boolean hasFrameSupport() {
        return false;
    }

    public void openURL(String frameID, String url) {
        openURL(url);
    }

    public void repaintContent() {
    }

    public boolean isPropertySupported(String key) {
        return false;
    }

    public void setProperty(String key, Object value) {
    }

    public Object getProperty(String key) {
        return null;
    }

    private void handleNavigateFinished(NavigationEvent navigationEvent) {
        final String url = navigationEvent.getUrl();

        // Repeated finish events for the same URL are ignored, so the history gets no duplicate
        // entries and listeners get no duplicate updates.
        if (!lastUrl.equals(url)) {
            lastUrl = url;
            history.add(url);

            fireOnNavigate(url);
            updateListeners(url);
        }
    }
}
