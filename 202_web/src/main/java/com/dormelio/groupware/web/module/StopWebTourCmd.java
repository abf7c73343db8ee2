package com.dormelio.groupware.web.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.StopWebTourCommand;
import com.dormelio.groupware.module.Module;
import com.dormelio.util.I18n;

/**
 * Command to stop the WebTour.
 * 
 */
public class StopWebTourCmd extends AbstractCommand
		implements StopWebTourCommand{
	private I18n i18n = I18n.create(this);

	/**
	 * Construct a StopWebTour command object for the specified module.
	 * 
	 * @param mod  the relevant module
	 */
	public StopWebTourCmd(Module mod){
		super(mod);
	}

	/*
	 * @see com.dormelio.engine.command.AbstractCommand#doexecute()
	 */
	protected void doexecute() throws CommandExecutionException{
		validateIsOnlineAndIsChair();
		WebBean bean = (WebBean) module.getBean();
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
