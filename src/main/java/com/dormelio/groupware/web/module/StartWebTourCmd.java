package com.dormelio.groupware.web.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.StartWebTourCommand;
import com.dormelio.util.I18n;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.net.MalformedURLException;

/**
 * Command to start the WebTour.
 * 
 */
public class StartWebTourCmd extends AbstractCommand
		implements StartWebTourCommand{
	private String url = null;
	private I18n i18n = I18n.create(this);
	private Provider<WebBean> beanProvider;

	/**
	 * Construct a StartWebTour command object for the web module's bean.
	 * 
	 * @param bp  the provider of the web module's bean
	 */
	@Inject
	public StartWebTourCmd(Provider<WebBean> bp){
		beanProvider = bp;
	}

	/**
	 * Set the URL to bootstrap the WebTour.
	 * 
	 * @param url  the URL
	 */
	public void setURL(String url){
		// Checked only at execute time.
		this.url = url;
	}

	/*
	 * @see com.dormelio.engine.command.AbstractCommand#doexecute()
	 */
	protected void doexecute() throws CommandExecutionException{
		validateIsOnlineAndIsChair();
		// Null and empty are rejected before checkURL is reached.
		if (url == null || url.length() < 1){
			throw new CommandParameterException(
					"URL parameter must be set",
					i18n.getString(StringsProperties.WEBTOURCMD_BADPARAMURLNOTSET));
		}
		WebBean bean = beanProvider.get();
		try{
			// The checked form replaces url and is what gets opened or pushed. On failure url is
			// left unchanged, so the message shows the caller's input.
			url = bean.checkURL(url);
		}catch (MalformedURLException ex){
			throw new CommandParameterException(
					"Invalid URL: " + url,
					i18n.getString(StringsProperties.WEBTOURCMD_BADPARAMURLINVALID, new Object[]{url}));
		}
		// With any init state other than 1 the URL is only pushed. With init state 1 a closed tour
		// (0) is opened, and any other state navigates the open tour.
		if (bean.getInitState() != 1){
			bean.pushURL(url);
		}else{
			// 0: no web tour is open yet
			if (bean.getState() == 0){
				bean.openURL(url);
			}else{
				bean.goToURL(url);
			}
		}
	}
}
