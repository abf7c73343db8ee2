/*
 * Launches the system browser on a pushed URL on its own thread, so the caller is not blocked; any
 * failure is shown in an error dialog over the bean's frame.
 */
package com.dormelio.groupware.web.module;

import com.dormelio.util.BrowserUtil;

import javax.swing.JOptionPane;

/**
 * Background thread that launches the user's browser.
 */
class PushThread
	extends Thread
{
	private String url;
	private final WebBean bean;

	public PushThread(WebBean bean, String URL)
	{
		this.bean = bean;
		url = URL;
	}

	@Override
	public void run()
	{
		try
		{
			// url is replaced before launching, so the dialog shows the normalized address when
			// only the launch fails, and the raw one when checkURL throws.
			url = bean.checkURL(url);
			BrowserUtil.gotoURL(url);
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
