/*
 * Returns status 1 for the participant that the module's telephony API reports as the bridge.
 * Every other participant gets 0, as does any case where the module or its telephony API is null.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.jinx.ClientInfo;

public class ParticipantKeepTeleconferenceAlwaysFirst extends AudioKeepOnTopFilter
{
	public ParticipantKeepTeleconferenceAlwaysFirst(AudioModule module)
	{
		this.module = module;
	}

	public int getStatus(ClientInfo ci)
	{
		if (module != null && module.getTelephonyAPI() != null)
		{
			// The telephone bridge is kept first
			if (module.getTelephonyAPI().isBridge(ci.getAddress()) )
				return 1;
		}

		return 0;
	}

}
