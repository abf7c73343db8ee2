/*
 * Opens one link in a browser from a worker thread that HyperlinkMouseHandler starts. The string
 * is first parsed with java.net.URL. A malformed URL, or any exception from BrowserUtil.gotoURL,
 * ends in a localized error dialog parented on the link's component, which may be null.
 */
package com.dormelio.gui.textparser;

import com.dormelio.gui.ModalDialog;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.I18n;
import com.dormelio.util.WorkerThread;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JComponent;

class OpenBrowserThread extends WorkerThread
{
    private String uri;
    private JComponent linkSourceComponent;
    private I18n i18n;

    public OpenBrowserThread(String uri, JComponent linkSourceComponent, I18n theI18n)
    {
        super("Hyperlink Mousehandler PushThread");
        this.uri = uri;
        this.linkSourceComponent = linkSourceComponent;
        this.i18n = theI18n;
    }

    @Override
    public void run()
    {
        // validate the URL
        try {
            // The URL object is discarded; parsing only rejects malformed strings before a browser
            // launch is tried.
            new URL(uri);
        } catch (MalformedURLException m) {

            // post dialog, and return.
            ModalDialog.showMessageDialog(linkSourceComponent,
                  i18n.getString(StringsProperties.HYPERLINKMOUSEHANDLER_CANTLAUNCHBROWSERMSG, uri, m.getMessage()),
                  i18n.getString(StringsProperties.HYPERLINKMOUSEHANDLER_CANTLAUNCHBROWSERTITLE),
                  0);
            return;
        }

        try {
            BrowserUtil.gotoURL(uri);

        } catch (Exception ex) {

            // post dialog, and return.
            ModalDialog.showMessageDialog(linkSourceComponent,
                  i18n.getString(StringsProperties.HYPERLINKMOUSEHANDLER_CANTLAUNCHBROWSERMSG, uri, ex.getMessage()),
                  i18n.getString(StringsProperties.HYPERLINKMOUSEHANDLER_CANTLAUNCHBROWSERTITLE),
                  0);
            return;
        }
    }
}
