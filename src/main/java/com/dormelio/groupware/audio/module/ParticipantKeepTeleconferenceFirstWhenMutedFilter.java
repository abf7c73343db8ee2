/*
 * Gives the telephony bridge status 1, or 2 while its audioActive property is Boolean TRUE. Every
 * other participant gets 0, as does any case where the module or its telephony API is null.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.jinx.ClientInfo;

public class ParticipantKeepTeleconferenceFirstWhenMutedFilter extends AudioKeepOnTopFilter
{
	public ParticipantKeepTeleconferenceFirstWhenMutedFilter(AudioModule module)
	{
		this.module = module;
	}

	public int getStatus(ClientInfo ci)
	{
		if (module != null && module.getTelephonyAPI() != null)
		{
			// The telephone bridge goes first unless its audio is active
			if (module.getTelephonyAPI().isBridge(ci.getAddress()) )
			{
				Object active = ci.getProperty("audioActive"); //$NON-NLS-1$
				// A missing property, or a value other than Boolean TRUE, counts as inactive and
				// yields 1.
				if (active != null && Boolean.TRUE.equals(active))
					return 2;

				return 1;
			}
		}

		return 0;
	}

}
