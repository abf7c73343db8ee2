package com.dormelio.groupware.web.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.StopWebTourCommand;
import com.dormelio.util.I18n;
import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Command to stop the WebTour.
 * 
 */
public class StopWebTourCmd extends AbstractCommand
		implements StopWebTourCommand{
	private I18n i18n = I18n.create(this);
	private Provider<WebBean> beanProvider;

	/**
	 * Construct a StopWebTour command object for the web module's bean.
	 * 
	 * @param bp  the provider of the web module's bean
	 */
	@Inject
	public StopWebTourCmd(Provider<WebBean> bp){
		beanProvider = bp;
	}

	/*
	 * @see com.dormelio.engine.command.AbstractCommand#doexecute()
	 */
	protected void doexecute() throws CommandExecutionException{
		validateIsOnlineAndIsChair();
		WebBean bean = beanProvider.get();
		// With any init state other than 1 the command does nothing and raises no error.
		if (bean.getInitState() == 1){
			// 0: no web tour is open
			if (bean.getState() == 0){
				throw new CommandContextException(
						"No web tour is open to stop",
						i18n.getString(StringsProperties.WEBTOURCMD_BADCONTEXTNOWEBTOUR));
			}
			// States 1, 2 and 3 are all closed here. Only state 0 is rejected.
			bean.tourClose();
		}
	}
}
