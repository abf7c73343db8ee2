/*
 * A runnable that writes one URL into the bean's address field, queued by WebBeanUIListener
 * through Debug.swingInvokeLater.
 */
package com.dormelio.groupware.web.module;

class UrlTextUpdate
	implements Runnable
{
	String content;
	private final WebBeanUIListener listener;

	public UrlTextUpdate(WebBeanUIListener listener, String value)
	{
		this.listener = listener;
		content = value;
	}

	@Override
	public void run()
	{
		listener.webBean.urlField.setText(content);
	}
}
