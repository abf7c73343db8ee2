package com.dormelio.groupware.web.module;

import com.dormelio.browser.NavigationEvent;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.WorkerThread;

import javax.swing.JOptionPane;

/**
 * Opens a tour URL in the embedded browser, or in the system browser when
 * the embedded one is not available.
 */
class TourThread extends WorkerThread
{

	String frm;
	String url;
	private final WebBean bean;

	public TourThread(WebBean bean, String frame, String URL)
	{
		super("WebTour TourThread");
		this.bean = bean;
		frm = frame;
		url = URL;
	}

	@Override
	public void run()
	{
		try {
			final byte initState = bean.getInitState();
			// A null frame is a top-level URL. Only top-level URLs fall back to the system
			// browser. Frame navigations are dropped when init has failed.
			if (frm == null) {
				url = bean.checkURL(url);
				if (initState != WebBean.INIT_FAILED) {
					bean.pane.openURL(url);
					bean.setState(WebBean.STATE_OPEN);
				} else {
					BrowserUtil.gotoURL(url);
					bean.setState(WebBean.STATE_EXTERN);
					// Feeding the URL to onNavigate records it in tourNow, and a guide broadcasts
					// it, as for an embedded navigation.
					bean.onNavigate(new NavigationEvent(this, url));
				}
			} else if (initState != WebBean.INIT_FAILED) {
				bean.pane.openURL(frm, url);
			}

			// If the browser's init state is still unknown, wait for it and
			// fall back to the system browser if initialization fails.
			if (initState == WebBean.INIT_UNKNOWN) {
				// Waits up to 10000 ms for the init state, checking at least every 1000 ms, so
				// about ten checks.
				long limit = System.currentTimeMillis() + 10000L;

				while (true) {
					long now = System.currentTimeMillis();
					long delay = limit - now;

					// If we have exceeded our allotted wait time, stop waiting.
					if (delay <= 0L) {
						break;
					}

					try {
						Thread.sleep(Math.min(1000L, delay));
					} catch (InterruptedException ex) {
						// This is harmless.
					}

					// If we got our answer, exit the wait loop.
					if (bean.getInitState() != WebBean.INIT_UNKNOWN) {
						break;
					}
				}
				if (bean.getInitState() == WebBean.INIT_FAILED) {
					// A guide whose browser failed ends the tour and pushes the URL to everyone
					// instead.
					if (bean.amTourGuide) {
						bean.tourClose();
						bean.pushURL(url);
						bean.amTourGuide = false;
						bean.guide.setSelected(false);
						return;
					} else {
						bean.setState(WebBean.STATE_EXTERN);
						BrowserUtil.gotoURL(url);
					}
				}
			}
		} catch (Exception ex) {
			ModalDialog.showMessageDialog(bean.getAppFrame(),
					bean.i18n.getString("WebBean.CantLaunchBrowserMsg", url, ex.getMessage()),
					bean.i18n.getString("WebBean.CantLaunchBrowserTitle"),
					JOptionPane.ERROR_MESSAGE);
			// Any failure leaves the browser marked closed.
			bean.setState(WebBean.STATE_CLOSED);
		}
	}
}
