/*
 * Returns status 2 for the participant that the telephony API reports as the bridge. Any other
 * participant gets 0, as does any case where the module or its telephony API is null.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.jinx.ClientInfo;

public class ParticipantKeepTeleconferenceAlwaysLast extends AudioKeepOnTopFilter
{
	public ParticipantKeepTeleconferenceAlwaysLast(AudioModule module)
	{
		this.module = module;
	}

	public int getStatus(ClientInfo ci)
	{
		if (module != null && module.getTelephonyAPI() != null)
		{
			// The telephone bridge is kept last
			if (module.getTelephonyAPI().isBridge(ci.getAddress()) )
				return 2;
		}

		return 0;
	}

}
