package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;
import com.dormelio.groupware.imps.whiteboard.WhiteboardScreenNode;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * The model-related public API for the Whiteboard IMPS.
 */
public interface WhiteboardModelAPI extends ImpsAPI
{
	/**
	 * Load a whiteboard from an external file.
	 *
	 * @param file the filesystem file to load.
	 * @return the whiteboard.
	 * @throws IOException if the file could not be read.
	 */
	public WhiteboardScreenNode readWhiteboard(File file)
		throws IOException;

	/**
	 * Load a whiteboard from an external URL.
	 *
	 * @param source the URL to load.
	 * @return the whiteboard.
	 * @throws IOException if the URL could not be read.
	 */
	public WhiteboardScreenNode readWhiteboard(URL source)
		throws IOException;
}
