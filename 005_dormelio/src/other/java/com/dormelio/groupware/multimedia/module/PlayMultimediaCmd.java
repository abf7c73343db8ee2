package com.dormelio.groupware.multimedia.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.PlayMultimediaCommand;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.imps.PresentationModeAPI;
import com.dormelio.imps.Imps;

/**
 * A multimedia-related custom command that sets this module in the proper
 * state for presentation of the data indicated by the identifier supplied by
 * the command message's <code>fileName</code> property.
 */
public class PlayMultimediaCmd extends AbstractCommand implements PlayMultimediaCommand
{
	// instance variables

	/** Identifier of the object to be used for multimedia presentation */
	private String fileName = null;

	// cached presentation mode class object, resolved by name on first use

	static Class presentationModeApiClass;

	/**
	 * Prepares this command object for use.
	 *
	 * @param  mod     module to be associated with this class
	 */
	public PlayMultimediaCmd(Module mod)
	{
		super(mod);
	}

	/**
	 * Stores the file name to be used at the time this is executed.
	 *
	 * @param  fileName  identification code for the file or object to be playing
	 */
	public void setFileName(String fileName)
	{
		// The name is not checked here. A missing or unknown name is reported by doexecute when
		// the lookup returns a negative id.
		this.fileName = fileName;
	}

	/**
	 * Executes a PlayMultimedia Command: plays the library entry matching the
	 * stored file name.
	 *
	 * @exception  CommandExecutionException  any exception executing this
	 *             command
	 */
	public void doexecute()
		throws CommandExecutionException
	{
		// The online and chair validation runs before the bean or library is touched.
		validateIsOnlineAndIsChair();

		//get handles/references + other setup
		MultimediaBean bean = (MultimediaBean)module.getBean();

		//presentation mode
		PresentationModeAPI presentationAPI = (PresentationModeAPI)Imps.findBest(
				(presentationModeApiClass == null) ?
					   (presentationModeApiClass = classForName("com.dormelio.groupware.imps.PresentationModeAPI")) :
					   presentationModeApiClass);

		// Playback is refused only while a presentation mode implementation reports presenting. If
		// none is found, playback is allowed.
		if (presentationAPI != null && presentationAPI.isPresenting())
		{
			throw new CommandContextException("Cannot play multimedia when in " + "presentation mode");
		}

		//setup library if necessary
		bean.setupLibraryDialog(false);
		// setupLibraryDialog runs first, so the dialog returned here is expected to exist.
		LibraryDialog ld = bean.getLibraryDialog();

		//load the table with the library entries
		ld.getDataVector();

		//try and find the row index
		int id = ld.findMultimediaIdByName(fileName);

		// A negative id means no library row matched, including when no name was set.
		if (id < 0)
		{
			throw new CommandContextException("No match for multimedia name " + fileName +
					" or the name was not specified");
		}

		// Playback starts from the matched id, not from the name.
		bean.fireEventToPlayMultimediaId(id);
	}

	/**
	 * Helper method that serves as an analog to <code>Class.forName(String)
	 * </code>.  The only difference is that the exceptional case
	 * ClassNotFoundException is handled by generating a
	 * NoClassDefFoundError with the same detail message as the CNFE.
	 *
	 * @param  className  fully-qualified class name of the needed class
	 *
	 * @return  associated reflection class object
	 *
	 * @throws  NoClassDefFoundError in place of ClassNotFoundException
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// The message from ClassNotFoundException is kept in the Error.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
