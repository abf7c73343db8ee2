package com.dormelio.groupware.notes;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Notes Debug flags. Debug flags should be defined here and given a name
 * that is as descriptive as possible
 * 
 */
public class NotesDebug
{
	/**
	 * Each flag is looked up once, by its dotted name, when this class is first loaded.
	 */
	public static final DebugFlag ONE_CLICK_DEBUG = Debug.getDebugFlag("notes.oneClickDebug");
	public static final DebugFlag RESIZE_DEBUG = Debug.getDebugFlag("notes.resizeDebug");
	public static final DebugFlag DOC_WRITER_DEBUG = Debug.getDebugFlag("notes.docWriterDebug");
}
