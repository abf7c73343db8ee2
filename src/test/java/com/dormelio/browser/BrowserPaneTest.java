package com.dormelio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BrowserPaneTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Browsing in the web tour: the pane chosen for this platform opens a page and reports it once
     * to each navigation listener and to the UI listeners, even when another listener fails;
     * once disposed it reports failure, so the tour falls back to pushing URLs.
     */
    @Test
    public void opensPageAndReportsNavigation() throws Exception
    {
        File page = tmp.newFile("tour.html");
        Files.write(page.toPath(), "<html><title>Tour</title><body>Tour</body></html>".getBytes("UTF-8"));
        String url = page.toURI().toString();

        final List<String> navigated = Collections.synchronizedList(new ArrayList<String>());
        final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
        final BrowserPane[] pane = new BrowserPane[1];
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                pane[0] = new BrowserPane();
            }
            catch (InstantiationException e)
            {
                throw new IllegalStateException(e);
            }
        });
        NavigationListener nav = new NavigationListener()
        {
            public void onNavigate(NavigationEvent e)
            {
                navigated.add(e.getURL());
            }

            public void onStop() {}
        };
        pane[0].addNavigationListener(nav);
        pane[0].addNavigationListener(nav);
        pane[0].addUIListener(new Recorder(null));
        pane[0].addUIListener(new Recorder(shown));
        assertTrue(pane[0].isPropertySupported(BrowserPane.POPUP_SUPPRESSION_PROP));

        for (int i = 0; i < 100 && navigated.isEmpty(); i++)
        { // the page engine starts in the background; until then a request is dropped
            pane[0].openURL(url);
            Thread.sleep(200);
        }
        Thread.sleep(500);
        assertEquals(1, navigated.size());
        assertTrue(navigated.get(0).endsWith("/tour.html"));
        assertTrue(shown.contains(navigated.get(0)));
        assertEquals(BrowserPaneImpl.INIT_OK, pane[0].getInitState());

        pane[0].dispose();
        assertEquals(BrowserPaneImpl.INIT_FAILED, pane[0].getInitState());
    }

    /** Records the URLs shown; with no list it fails, as a broken listener would. */
    private static class Recorder implements UIListener
    {
        private final List<String> urls;

        Recorder(List<String> urls)
        {
            this.urls = urls;
        }

        public void setCurrentURL(String s)
        {
            urls.add(s);
        }

        public void setPageTitle(String s) {}

        public void setBackEnabled(boolean b) {}

        public void setFwdEnabled(boolean b) {}
    }
}
