package com.dormelio.groupware.profile.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.SetViewableProfilesCommand;
import com.dormelio.groupware.Module;
import com.dormelio.util.I18n;

/**
 * Enable only chair to control profile viewability.
 *
 */
public class SetViewableProfilesCmd extends AbstractCommand implements SetViewableProfilesCommand
{

	/**
	 * Viewable profile mode.
	 */
	private String mode = null;

	/**
	 * Default i18n implementation for this language/locale.
	 */
	private I18n i18n = new I18n(this);


	/**
	 * Construct a standard set viewable profile mode command.
	 *
	 * @param module the module to which the command belongs
	 */
	public SetViewableProfilesCmd(Module module)
	{
		super(module);
	}
	

	/**
	 * Get the list of available profile viewing modes.
	 *
	 * @return list mode for profile viewing
	 */
	private String[] getAvailableModeStrings() 
	{
		// Parallel to getAvailableModeValues(): the name at index i selects the value at index i,
		// so both arrays must keep the same length and order.
		String[] modes = {
			"none",
			"moderators",
			"all"};
		return modes;
	}


	/**
	 * Get the list of available profile viewing modes.
	 *
	 * @return list mode values for profile viewing
	 */
	private byte[] getAvailableModeValues()
	{
		byte[] modes = {
			0,
			1,
			3};
		return modes;
	}
	

	//
	// SetViewableProfilesCommand implementation
	//

	/**
	 * Get the profile viewing modes that can be set by this command.
	 *
	 * @return The array of profile viewing modes names that can be set.
	 */
	public String[] getAvailableModes()
	{
		return getAvailableModeStrings();
	}


	/**
	 * Set the mode for profile visibility.
	 *
	 * @param mode The profile visibility mode.
	 */
	public void setMode(String mode)
	{
		// Stored unchecked; null, empty or unknown names are rejected in doexecute().
		this.mode = mode;
		return;
	}


	//
	// AbstractCommand implementation
	//

	/**
	 * Execute this command.
	 *
	 * @exception CommandExecutionException if the command cannot be
	 *		successfully executed
	 */
	public void doexecute() throws CommandExecutionException
	{
		// 1. Verify that we are connected and logged in
		// 2. Verify that we are the chair
		validateIsOnlineAndIsChair();

		// Check if the mode is null or empty
		if (mode == null || mode.length() == 0)
			throw new CommandParameterException("Profile viewing mode not set",
				i18n.getString(
					StringsProperties.SETVIEWABLEPROFILESCMD_BADPARAMMODENOTSET));

		// Get the available modes
		String[] availableModeString = getAvailableModeStrings();
		byte[] availableModeValue = getAvailableModeValues();
		// Byte.MAX_VALUE marks "no match"; it works because no mode value is 127.
		byte modeByte = Byte.MAX_VALUE;

		// Check if the mode is valid
		for (int i = 0; i < availableModeValue.length; i++)
		{
			// Matching ignores case, so "All" and "ALL" both select mode 3.
			if (mode.equalsIgnoreCase(availableModeString[i]))
			{
				modeByte = availableModeValue[i];
				break;
			}
		}

		if (modeByte == Byte.MAX_VALUE)
			throw new CommandParameterException("Profile viewing mode invalid",
				i18n.getString(
					StringsProperties.SETVIEWABLEPROFILESCMD_BADPARAMMODEINVALID,
					new Object[] { mode }));

		// Get the profile module
		ProfileModule mod = (ProfileModule)module;

		// False when this client is no longer chair by the time the module checks, or when the
		// module rejects the mode.
		if (!mod.setViewableProfileModeCmd(modeByte))
			throw new CommandExecutionException("Cannot set mode to " + mode,
				i18n.getString(
					StringsProperties.SETVIEWABLEPROFILESCMD_BADRESULTERROROCCURRED,
					new Object[] {mode}));
	}
}
