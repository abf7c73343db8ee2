/*
 * Passes browser pane UI callbacks to the WebBean. The page title goes straight to setTitle, which
 * fires the title property change on the calling thread. URL text and back/forward enabling are
 * wrapped in runnables and handed to Debug.swingInvokeLater.
 */
package com.dormelio.groupware.web.module;

import com.dormelio.browser.UIListener;
import com.dormelio.util.Debug;

class WebBeanUIListener
	implements UIListener
{
	final WebBean webBean;

	WebBeanUIListener(WebBean webBean)
	{
		this.webBean = webBean;
	}

	@Override
	public void setPageTitle(String t)
	{
		webBean.setTitle(t);
	}

	@Override
	public void setCurrentURL(String u)
	{
		Debug.swingInvokeLater(new UrlTextUpdate(this, u));
	}

	@Override
	public void setFwdEnabled(boolean enabled)
	{
		Debug.swingInvokeLater(webBean.new EnableTask(webBean.forward, enabled));
	}

	@Override
	public void setBackEnabled(boolean enabled)
	{
		Debug.swingInvokeLater(webBean.new EnableTask(webBean.back, enabled));
	}
}
