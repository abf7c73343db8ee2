package com.dormelio.groupware.web.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.PushURLCommand;
import com.dormelio.util.I18n;
import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Command to push a URL to the WebTour.
 * 
 */
public class PushURLCmd extends AbstractCommand
		implements PushURLCommand{
	private String url = null;
	private I18n i18n = I18n.create(this);
	private Provider<WebBean> beanProvider;

	/**
	 * Construct a PushURL command object for the web module's bean.
	 *
	 * @param bp  the provider of the web module's bean
	 */
	@Inject
	public PushURLCmd(Provider<WebBean> bp){
		beanProvider = bp;
	}

	/**
	 * Set the URL to be pushed to the WebTour.
	 *
	 * @param url        the URL
	 */
	public void setURL(String url){
		// Not checked here. A null or empty value is rejected only when the command executes.
		this.url = url;
	}

	protected void doexecute() throws CommandExecutionException{
		// Online and chair checks come before the parameter check.
		validateIsOnlineAndIsChair();
		// Null and empty are rejected alike. Unlike StartWebTourCmd, the URL is not passed through
		// checkURL before pushing.
		if (url == null || url.length() < 1){
			throw new CommandParameterException(
					"URL parameter must be set",
					i18n.getString(StringsProperties.WEBTOURCMD_BADPARAMURLNOTSET));
		}
		WebBean bean = beanProvider.get();
		bean.pushURL(url);
	}
}
