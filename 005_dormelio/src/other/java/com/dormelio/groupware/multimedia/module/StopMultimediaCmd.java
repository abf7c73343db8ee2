package com.dormelio.groupware.multimedia.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.StopMultimediaCommand;
import com.dormelio.groupware.Module;

/**
 * Command that stops the multimedia currently being played.
 */
public class StopMultimediaCmd
		extends AbstractCommand
			implements StopMultimediaCommand
{

	public StopMultimediaCmd(Module mod)
	{
		super(mod);
	}

	/**
	 * Executes a StopMultimedia Command. This stops playback through
	 * MultimediaBean, or fails if nothing is being played.
	 *
	 * @exception  CommandExecutionException  any exception executing this
	 *             command
	 */
	protected void doexecute()
		throws CommandExecutionException
	{
		// Only an online chair gets past this check.
		validateIsOnlineAndIsChair();

		MultimediaBean bean = (MultimediaBean)module.getBean();
		LibraryDialog ld = bean.getLibraryDialog();

		// A library dialog that was never set up counts as not playing, so the command fails
		// rather than doing nothing.
		if (ld != null && ld.isPlaying())
		{
			// This passes a null component and true, unlike requestClose, which passes the bean's
			// component and false.
			bean.stopPlaying(null, true);
		}
		else
		{
			throw new CommandContextException("No multimedia is currently being played");
		}
	}
}
