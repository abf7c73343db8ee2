package com.dormelio.groupware.web.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.PublishWebTourURLToChatCommand;
import com.dormelio.util.I18n;
import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Command to publish the current WebTour URL to the chat.
 * 
 */
public class PublishWebTourURLToChatCmd extends AbstractCommand
		implements PublishWebTourURLToChatCommand{
	private I18n i18n = I18n.create(this);
	private Provider<WebBean> beanProvider;
	
	/**
	 * Construct a PublishWebTourURLToChat command object for the web module's bean.
	 * 
	 * @param bp  the provider of the web module's bean
	 */
	@Inject
	public PublishWebTourURLToChatCmd(Provider<WebBean> bp){
		beanProvider = bp;
	}

	protected void doexecute() throws CommandExecutionException{
		// Online and chair checks come first, so a non-chair gets that error even when no tour is
		// open.
		validateIsOnlineAndIsChair();
		WebBean bean = beanProvider.get();
		// 2: the web tour is open
		if (bean.getState() != 2){
			throw new CommandContextException(
					"A web tour is not open",
					i18n.getString(StringsProperties.WEBTOURCMD_BADCONTEXTNOWEBTOUR));
		}
		// Reached only in state 2. Closed (0), opening (1) and state 3 are rejected above.
		bean.doPublishURL();
	}

}
