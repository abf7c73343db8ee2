package com.dormelio.groupware.telephony.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.ConnectTeleconferenceCommand;
import com.dormelio.util.I18n;
import com.google.inject.Inject;

/**
 * Command to connect the telephony. This is valid only for online chairs;
 * the session telephony must be fully set up before this command can be issued;
 * the session telephony must be disconnected before this command can be issued.
 */
public class ConnectTeleconferenceCmd extends AbstractCommand implements ConnectTeleconferenceCommand
{
	private I18n i18n = I18n.create(this);
	
	private TelephonyModule telephonyModule;
	
	@Inject
	public ConnectTeleconferenceCmd(TelephonyModule module)
	{
		telephonyModule = module;
	}
	
	@Override
	public void doexecute() throws CommandExecutionException
	{
		// The checks run in a fixed order: role, availability, set-up, then connection state. Only
		// the first failing check is reported.
		validateIsOnlineAndIsChair();
		
		TelephonyModule mod = telephonyModule;
		if (!mod.isSessionTeleconferencingAvailable())
			throw new CommandContextException("Telephony is not available",
			        i18n.getString(StringsProperties.TELECONFERENCECMD_BADCONTEXTTELEPHONYNOTAVAILABLE));
		
		if (!mod.isSessionTeleconferenceSetUp())
			throw new CommandContextException("Teleconference is not configured",
			        i18n.getString(StringsProperties.TELECONFERENCECMD_BADCONTEXTNOTCONFIGURED));
		
		// Connecting is allowed only from the disconnected state. A second connect is rejected
		// instead of being resent.
		if (!mod.isDisconnected())
			throw new CommandContextException("Teleconference is already connected",
			        i18n.getString(StringsProperties.CONNECTTELECONFERENCECMD_BADCONTEXTALREADYCONNECTED));
		// This is reached only when telephony is available, configured and currently disconnected.
		mod.sendConnect();
	}
}
