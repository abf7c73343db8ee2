/*
 * Checks a URL through the bean's checkURL on a worker thread, then opens it in the system
 * browser; any exception shows a modal error dialog naming the URL and the exception message.
 */
package com.dormelio.groupware.web.module;

import com.dormelio.gui.ModalDialog;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.WorkerThread;

import javax.swing.JOptionPane;

/**
 * Opens a pushed URL in the system browser.
 */
class PushThread extends WorkerThread
{

	private String url;
	private final WebBean bean;

	public PushThread(WebBean bean, String URL)
	{
		super("WebTour PushThread");
		this.bean = bean;
		url = URL;
	}

	@Override
	public void run()
	{
		try {
			// If checkURL throws, url keeps its raw value, so the dialog shows the unchecked URL.
			url = bean.checkURL(url);
			BrowserUtil.gotoURL(url);
		} catch (Exception ex) {
			ModalDialog.showMessageDialog(bean.getAppFrame(),
					bean.i18n.getString("WebBean.CantLaunchBrowserMsg", url, ex.getMessage()),
					bean.i18n.getString("WebBean.CantLaunchBrowserTitle"),
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
