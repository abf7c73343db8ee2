/*
 * Checks the six teleconference values gathered through the setters and then passes them to the
 * injected telephony module. The caller must be an online chair, and session teleconferencing must
 * be available. All three numbers are checked either strictly or loosely, depending on a client
 * list property. The three PINs are each checked by the same PIN test. The session value is stored
 * as either a number or a SIP URI, and the other is left empty. Any failed check throws before the
 * module is changed.
 */
package com.dormelio.groupware.telephony.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.ConfigureTeleconferenceCommand;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;
import com.google.inject.Inject;
import com.dormelio.util.TelephonyUtils;

/**
 * Command to set up the telephony module configuration. This is valid only for
 * online chairs.
 */
public class ConfigureTeleconferenceCmd extends AbstractCommand implements ConfigureTeleconferenceCommand
{
	/**
	 * The setters leave these fields null until they are called, and doexecute turns a null into
	 * an empty string before checking it.
	 */
	private String participantNumber = null;
	private String participantPIN = null;
	
	private String moderatorNumber = null;
	private String moderatorPIN = null;
	
	private String sessionNumberOrSIP = null;
	private String sessionPIN = null;
	
	private I18n i18n = I18n.create(this);
	
	private TelephonyModule telephonyModule;
	
	@Inject
	public ConfigureTeleconferenceCmd(TelephonyModule module)
	{
		telephonyModule = module;
	}
	
	/**
	 * Set the number the participants call in on.
	 */
	@Override
	public void setParticipantNumber(String participantNumber)
	{
		this.participantNumber = participantNumber;
	}
	
	/**
	 * Set the PIN number required to be entered by participants.
	 */
	@Override
	public void setParticipantPIN(String participantPIN)
	{
		this.participantPIN = participantPIN;
	}
	
	/**
	 * Set the number the moderator calls in on.
	 */
	@Override
	public void setModeratorNumber(String moderatorNumber)
	{
		this.moderatorNumber = moderatorNumber;
	}
	
	/**
	 * Set the PIN number required to be entered by moderators.
	 */
	@Override
	public void setModeratorPIN(String moderatorPIN)
	{
		this.moderatorPIN = moderatorPIN;
	}
	
	/**
	 * Set the session telephone number or SIP URI.
	 */
	@Override
	public void setSessionNumberOrSIP(String sessionNumberOrSIP)
	{
		this.sessionNumberOrSIP = sessionNumberOrSIP;
	}
	
	/**
	 * Set the session PIN number.
	 */
	@Override
	public void setSessionPIN(String sessionPIN)
	{
		this.sessionPIN = sessionPIN;
	}
	
	@Override
	public void doexecute() throws CommandExecutionException
	{
		// The role check runs before the availability check, so a caller who is not an online
		// chair fails here whatever the telephony state is.
		validateIsOnlineAndIsChair();
		
		TelephonyModule mod = telephonyModule;
		
		if (!mod.isSessionTeleconferencingAvailable())
			throw new CommandContextException("Telephony is not available",
			        i18n.getString(StringsProperties.TELECONFERENCECMD_BADCONTEXTTELEPHONYNOTAVAILABLE));
		
		// Test arguments.
		ClientList clients = mod.getClientList();
		// The property defaults to 1 when it is unset, so strict formatting is the default; any
		// other value, such as 0, switches all three number checks to
		// checkTelephonyNumberIsATelephoneNumber.
		boolean formatted = (clients.getProperty("Telephony.numberValidation", 1) == 1);
		
		// Participant Number
		boolean valid;
		// Turning null into an empty string means the validators and the error text never receive
		// null; whether an empty string passes is up to the validator.
		String partNum = participantNumber != null ? participantNumber : "";
		if (formatted)
		{
			valid = TelephonyUtils.isStringATelephoneNumber(partNum, false);
		}
		else
		{
			valid = TelephonyUtils.checkTelephonyNumberIsATelephoneNumber(partNum);
		}
		// The rejected value goes into the localized message so the user can see which input
		// failed.
		if (!valid)
			throw new CommandParameterException("Invalid participant telephone number",
			        i18n.getString(StringsProperties.CONFIGURETELECONFERENCECMD_BADPARAMETERPARTICIPANTNUMBERINVALID,
			                new Object[] { partNum }));
		
		// Participant PIN
		String partPIN = participantPIN != null ? participantPIN : "";
		if (!TelephonyUtils.isStringAPin(partPIN))
			throw new CommandParameterException("Invalid participant PIN",
			        i18n.getString(StringsProperties.CONFIGURETELECONFERENCECMD_BADPARAMETERPARTICIPANTPININVALID,
			                new Object[] { partPIN }));
		
		// Moderator Number
		String modNum = moderatorNumber != null ? moderatorNumber : "";
		if (formatted)
		{
			valid = TelephonyUtils.isStringATelephoneNumber(modNum, false);
		}
		else
		{
			valid = TelephonyUtils.checkTelephonyNumberIsATelephoneNumber(modNum);
		}
		if (!valid)
			throw new CommandParameterException("Invalid moderator telephone number",
			        i18n.getString(StringsProperties.CONFIGURETELECONFERENCECMD_BADPARAMETERMODERATORNUMBERINVALID,
			                new Object[] { modNum }));
		
		// Moderator PIN
		String modPIN = moderatorPIN != null ? moderatorPIN : "";
		if (!TelephonyUtils.isStringAPin(modPIN))
			throw new CommandParameterException("Invalid moderator PIN",
			        i18n.getString(StringsProperties.CONFIGURETELECONFERENCECMD_BADPARAMETERMODERATORPININVALID,
			                new Object[] { modPIN }));
		
		// Session Number / SIP
		String sessNum = "";
		String sessSIP = "";
		// The value is tried first as a telephone number, using the same strict or loose choice as
		// above, and only when that fails is it tested as a SIP URI.
		String sessNumOrSIP = sessionNumberOrSIP != null ? sessionNumberOrSIP : "";
		if (formatted)
		{
			valid = TelephonyUtils.isStringATelephoneNumber(sessNumOrSIP, false);
		}
		else
		{
			valid = TelephonyUtils.checkTelephonyNumberIsATelephoneNumber(sessNumOrSIP);
		}
		// A value accepted as a number goes into sessNum and sessSIP stays empty; a value that
		// fails the number test but is a valid SIP URI goes into sessSIP instead.
		if (valid)
		{
			sessNum = sessNumOrSIP;
		}
		else
		{
			if (TelephonyUtils.isStringAValidSipURI(sessNumOrSIP))
			{
				sessSIP = sessNumOrSIP;
			}
			else
			{
				throw new CommandParameterException("Invalid session telephone number or SIP URI",
				        i18n.getString(StringsProperties.CONFIGURETELECONFERENCECMD_BADPARAMETERSESSIONNUMBERORSIPINVALID,
				                new Object[] { sessNumOrSIP }));
			}
		}
		
		// Session PIN
		String sessPIN = sessionPIN != null ? sessionPIN : "";
		if (!TelephonyUtils.isStringAPin(sessPIN))
			throw new CommandParameterException("Invalid session PIN",
			        i18n.getString(StringsProperties.CONFIGURETELECONFERENCECMD_BADPARAMETERSESSIONPININVALID,
			                new Object[] { sessPIN }));
		
		// This line runs only after every check has passed, and one of sessNum and sessSIP is
		// always the empty string.
		mod.setUpSessionTeleconference(partNum, partPIN, modNum, modPIN, sessNum, sessSIP, sessPIN);
	}
}
