/*
 * Command that checks the session is online, then sets the participant's away state through the
 * shared module from the inverse of its availability flag.
 */
package com.dormelio.groupware.participant.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.SetStatusCommand;
import com.google.inject.Inject;

public class SetStatusCmd extends AbstractCommand implements SetStatusCommand {
	private ParticipantModule module;
	/**
	 * Defaults to available, so executing without calling setAvailable clears the away state.
	 */
	private boolean available = true;
	private String message = null;

	@Inject
	public SetStatusCmd(ParticipantModule module) {
		this.module = module;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public String[] getAvailableMessages() {
		return new String[0];
	}

	public void setMessage(String message) {
		this.message = message;
	}

	protected void doexecute() throws CommandExecutionException {
		validateIsOnline();
		// Away is the inverse of available: setAvailable(false) leads to updateAway(true).
		module.updateAway(!available);
	}
}
