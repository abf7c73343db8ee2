/*
 * Follows a tour move by normalizing the URL, then opening it in the embedded pane unless the
 * browser failed to initialize, or else in the system browser, and setting the bean state to
 * match. If initialization was still unknown at the start, it then waits for the browser to
 * settle. On a failed init, the tour guide closes the tour and re-sends the URL as a push, while a
 * follower switches to the external browser.
 */
package com.dormelio.groupware.web.module;

import com.dormelio.util.BrowserUtil;

import javax.swing.JOptionPane;

/**
 * Background thread that invokes a tour guide movement action on the embedded
 * browser.
 */
class TourThread
	extends Thread
{
	String url;
	private final WebBean bean;

	public TourThread(WebBean bean, String URL)
	{
		this.bean = bean;
		url = URL;
	}

	@Override
	public void run()
	{
		try
		{
			url = bean.checkURL(url);
			byte initState = bean.getInitState();
			if (bean.pane != null && initState != WebBean.INIT_FAILED)
			{
				bean.pane.openURL(url);
				bean.setState(WebBean.STATE_OPEN);
			}
			else
			{
				BrowserUtil.gotoURL(url);
				bean.setState(WebBean.STATE_EXTERN);
			}
			if (initState == WebBean.INIT_UNKNOWN)
			{
				// The deadline is ten seconds out, and each sleep is min(1000, remaining), so
				// there are about ten polls at most; the loop ends early once the state leaves
				// unknown.
				long now, delay,
					 timeout = System.currentTimeMillis()+10000;
				do
				{
					now = System.currentTimeMillis();
					delay = timeout-now;
					if (delay <= 0)
						break;
					try
					{
						TourThread.sleep(Math.min(1000, delay));
					}
					catch (InterruptedException e) {}
				}
				while (bean.getInitState() == WebBean.INIT_UNKNOWN);
				if (bean.getInitState() == WebBean.INIT_FAILED)
				{
					if (bean.amTourGuide)
					{
						// This sends TOUR_CLOSE and then PUSH_URL, moving the others from the tour
						// to a push.
						bean.tourClose();
						bean.pushURL(url);
						return;
					}
					else
					{
						bean.setState(WebBean.STATE_EXTERN);
						BrowserUtil.gotoURL(url);
					}
				}
			}
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(bean.getAppFrame(),
				bean.i18n.getString("WebBean.CantLaunchBrowserMsg", //$NON-NLS-1$
				url,
				e.getMessage()),
				bean.i18n.getString("WebBean.CantLaunchBrowserTitle"), //$NON-NLS-1$
				JOptionPane.ERROR_MESSAGE);
		}
	}
}
