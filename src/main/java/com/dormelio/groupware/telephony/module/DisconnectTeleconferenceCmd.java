package com.dormelio.groupware.telephony.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.DisconnectTeleconferenceCommand;
import com.dormelio.util.I18n;
import com.google.inject.Inject;

/**
 * Command to disconnect the telephony. This is valid only for online chairs;
 * the session telephony must be fully set up before this command can be issued;
 * the session telephony must be connected before this command can be issued.
 */
public class DisconnectTeleconferenceCmd extends AbstractCommand implements DisconnectTeleconferenceCommand
{
	private I18n i18n = I18n.create(this);
	
	private TelephonyModule telephonyModule;
	
	@Inject
	public DisconnectTeleconferenceCmd(TelephonyModule module)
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
		
		// Disconnecting is allowed only while the module is not disconnected. A repeated
		// disconnect is rejected as a context error.
		if (mod.isDisconnected())
			throw new CommandContextException("Teleconference is not connected",
			        i18n.getString(StringsProperties.TELECONFERENCECMD_BADCONTEXTNOTCONNECTED));
		
		// This is reached only when telephony is available, configured and currently connected.
		mod.disconnect();
	}
}
