package com.dormelio.groupware.agenda.module.event;

import com.dormelio.groupware.agenda.Agenda;
import com.dormelio.groupware.agenda.AgendaAction;
import com.dormelio.groupware.agenda.AgendaFile;
import com.dormelio.groupware.agenda.AgendaItem;

import java.util.EventObject;

/**
 * Event signaling that the validity of an agenda item has changed.
 *
 */
public class AgendaValidatorEvent extends EventObject
{
	/** Event ID that an agenda problem has been found */
	public static final int PROBLEM_FOUND = 1;

	/** Event ID that an agenda problem has been resolved */
	public static final int PROBLEM_RESOLVED = 2;

    /** Type of problem: agenda exceeds a resource quota. */
    public static final int TYPE_QUOTA_EXCEEDED = 11;

	/** Type of problem: agenda action command not specified */
	public static final int TYPE_COMMAND_NOT_SPECIFIED = 12;

	/** Type of problem: agenda action command not found or not allowed */
	public static final int TYPE_COMMAND_INVALID = 13;

	/** Type of problem: agenda action parameter not specified */
	public static final int TYPE_PARAMETER_NOT_SPECIFIED = 14;

	/** Type of problem: agenda action parameter invalid */
	public static final int TYPE_PARAMETER_INVALID = 15;

	/** Type of problem: agenda file command parameter invalid */
	public static final int TYPE_PARAMETER_FILE_INVALID = 16;

	/** Type of problem: agenda URL command parameter invalid */
	public static final int TYPE_PARAMETER_URL_INVALID = 17;

	/** Type of problem: agenda file type parameter invalid */
	public static final int TYPE_PARAMETER_FILE_TYPE_INVALID = 18;

	/** Type of problem: agenda phone number parameter invalid */
	public static final int TYPE_PARAMETER_PHONE_NUMBER_INVALID = 19;

	/** Type of problem: agenda phone sip setting invalid */
	public static final int TYPE_PARAMETER_PHONE_SIP_INVALID = 20;

	/** Type of problem: agenda phone pin number invalid */
	public static final int TYPE_PARAMETER_PHONE_PIN_INVALID = 21;

	/** Type of problem: agenda integer parameter invalid */
	public static final int TYPE_PARAMETER_INTEGER_INVALID = 22;

	/** Type of problem: agenda integer value too small */
	public static final int TYPE_PARAMETER_INTEGER_TOO_SMALL = 23;

	/** Type of problem: agenda integer value too large */
	public static final int TYPE_PARAMETER_INTEGER_TOO_LARGE = 24;

	/** Type of problem: agenda item was disabled */
	public static final int TYPE_ITEM_DISABLED = 41;

	/** Type of problem: agenda item was deactivated */
	public static final int TYPE_ITEM_DEACTIVATED = 42;

	/** Type of problem: agenda file not loaded */
	public static final int TYPE_FILE_NOT_LOADED = 43;

	/**
	 * Expected to be PROBLEM_FOUND or PROBLEM_RESOLVED, but nothing here checks it.
	 */
	private int id;
	private Agenda agenda;
	private AgendaItem item;
	/**
	 * Holds one of the TYPE_ constants or 0. The codes are not contiguous: 11 to 24 cover quota,
	 * command and parameter problems, and 41 to 43 cover item state.
	 */
	private int problem;
	private Object culprit;

	/**
	 * Construct an agenda validator event
	 *
	 * @param source   event source
	 * @param id       PROBLEM_FOUND or PROBLEM_RESOLVED
	 * @param agenda   agenda containing the affected item
	 * @param item     affected item
	 * @param problem  problem constant or 0 if none
	 * @param culprit  responsible file, action or class, or <code>null</code>
	 */
	public AgendaValidatorEvent(Object source, int id, Agenda agenda,
			AgendaItem item, int problem, Object culprit)
	{
		// EventObject rejects a null source with IllegalArgumentException, so every event needs a
		// non-null sender.
		super(source);
		this.id = id;
		this.agenda = agenda;
		this.item = item;
		this.problem = problem;
		this.culprit = culprit;
	}

	/**
	 * Get the event ID
	 *
	 * @return  event ID
	 */
	public int getID()
	{
		return id;
	}

	/**
	 * Get the agenda containing the event agenda item
	 *
	 * @return  agenda
	 */
	public Agenda getAgenda()
	{
		return agenda;
	}

	/**
	 * Get the event agenda item
	 *
	 * @return  agenda item
	 */
	public AgendaItem getItem()
	{
		return item;
	}

	/**
	 * Get the item problem constant
	 *
	 * @return  problem constant or 0 for none
	 */
	public int getProblem()
	{
		return problem;
	}

	/**
	 * Get the responsible file, action or class
	 *
	 * @return  culprit, may be null
	 */
	public Object getCulprit()
	{
		return culprit;
	}

	/**
	 * Render this event to a string representation
	 *
	 * @return  string representation
	 */
	@Override
	public String toString()
	{
		// Produces "<class name>[id=...,agenda=...,item=...,problem=...,culprit=...]", leaving out
		// the item, problem and culprit parts when they are absent.
		StringBuffer b = new StringBuffer();

		b.append(getClass().getName());
		b.append('[');

		b.append("id=");
		// There is no default branch, so an id other than PROBLEM_FOUND or PROBLEM_RESOLVED prints
		// "id=" with an empty value, as in "[id=,agenda=...".
		switch (id) {
		case PROBLEM_FOUND:
			b.append("PROBLEM_FOUND");
			break;
		case PROBLEM_RESOLVED:
			b.append("PROBLEM_RESOLVED");
			break;
		}

		b.append(",agenda=");
		// The agenda is used without a null check, so an event built with a null agenda makes
		// toString throw NullPointerException.
		b.append(agenda.getName());

		if (item != null) {
			b.append(",item=");

			// Files are shown by name and actions by description; any other item falls back to its
			// own toString.
			if (item instanceof AgendaFile) {
				b.append(((AgendaFile)item).getName());
			} else if (item instanceof AgendaAction) {
				b.append(((AgendaAction)item).getDescription());
			} else {
				b.append(item);
			}
		}

		// Zero means no problem, and negative values are skipped as well; a positive code without
		// a case below still prints "problem=" with nothing after it.
		if (problem > 0) {
			b.append(",problem=");
			switch (problem) {
			case TYPE_QUOTA_EXCEEDED:
				b.append("TYPE_QUOTA_EXCEEDED");
				break;
			case TYPE_COMMAND_NOT_SPECIFIED:
				b.append("TYPE_COMMAND_NOT_SPECIFIED");
				break;
			case TYPE_COMMAND_INVALID:
				b.append("TYPE_COMMAND_INVALID");
				break;
			case TYPE_PARAMETER_NOT_SPECIFIED:
				b.append("TYPE_PARAMETER_NOT_SPECIFIED");
				break;
			case TYPE_PARAMETER_INVALID:
				b.append("TYPE_PARAMETER_INVALID");
				break;
			case TYPE_PARAMETER_FILE_INVALID:
				b.append("TYPE_PARAMETER_FILE_INVALID");
				break;
			case TYPE_PARAMETER_URL_INVALID:
				b.append("TYPE_PARAMETER_URL_INVALID");
				break;
			case TYPE_PARAMETER_FILE_TYPE_INVALID:
				b.append("TYPE_PARAMETER_FILE_TYPE_INVALID");
				break;
			case TYPE_PARAMETER_PHONE_NUMBER_INVALID:
				b.append("TYPE_PARAMETER_PHONE_NUMBER_INVALID");
				break;
			case TYPE_PARAMETER_PHONE_SIP_INVALID:
				b.append("TYPE_PARAMETER_PHONE_SIP_INVALID");
				break;
			case TYPE_PARAMETER_PHONE_PIN_INVALID:
				b.append("TYPE_PARAMETER_PHONE_PIN_INVALID");
				break;
			case TYPE_PARAMETER_INTEGER_INVALID:
				b.append("TYPE_PARAMETER_INTEGER_INVALID");
				break;
			case TYPE_PARAMETER_INTEGER_TOO_SMALL:
				b.append("TYPE_PARAMETER_INTEGER_TOO_SMALL");
				break;
			case TYPE_PARAMETER_INTEGER_TOO_LARGE:
				b.append("TYPE_PARAMETER_INTEGER_TOO_LARGE");
				break;
			case TYPE_ITEM_DISABLED:
				b.append("TYPE_ITEM_DISABLED");
				break;
			case TYPE_ITEM_DEACTIVATED:
				b.append("TYPE_ITEM_DEACTIVATED");
				break;
			case TYPE_FILE_NOT_LOADED:
				b.append("TYPE_FILE_NOT_LOADED");
				break;
			}
		}

		if (culprit != null) {
			b.append(",culprit=");

			// Matches the item rendering, and also prints a Class culprit by its name alone,
			// without the "class " prefix that Class.toString adds.
			if (culprit instanceof AgendaFile) {
				b.append(((AgendaFile)culprit).getName());
			} else if (culprit instanceof AgendaAction) {
				b.append(((AgendaAction)culprit).getDescription());
			} else if (culprit instanceof Class) {
				b.append(((Class)culprit).getName());
			} else {
				b.append(culprit);
			}
		}

		b.append(']');

		return b.toString();
	}
}
