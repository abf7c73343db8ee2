package com.dormelio.groupware.imps.notes;

import com.dormelio.framework.imps.ImpsAPI;

import java.util.List;

/**
 * getNotes returns the notes added through addNote as formatted text. Its start and end bounds use
 * the same millisecond units as the stamp.
 */
public interface NotesAPI extends ImpsAPI
{
	/**
	 * Adds a note with the specified details.
	 *
	 * @param userName the name of the user adding the note
	 * @param subject the note subject
	 * @param content the note content
	 * @param stamp the timestamp of the note (in milliseconds)
	 * @param prefix whether the note should be prefixed with a timestamp and
	 * user's name
	 */
	public boolean addNote(String userName, String subject, String content,
		long stamp, boolean prefix);


	/**
	 * Returns all notes submitted in between an optional start and an optional
	 * end time, as preformated text.
	 *
	 * @param start the start of the note content range (inclusive)
	 * @param end the end of the note content range (inclusive)
	 * @return a list of formated note texts
	 */
	public List<String> getNotes(long start, long end);

}
