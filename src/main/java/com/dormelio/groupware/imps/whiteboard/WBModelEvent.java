package com.dormelio.groupware.imps.whiteboard;

/**
 * This class is used to encapsulate object modifications that occur on a
 * Whiteboard Screen Model.
 */
public class WBModelEvent
{
	/**
	 * This enumeration defines the actions that can occur on an object.
	 */
	public enum Action
	{
		/**
		 * The object is added to the screen
		 */
		ObjectAdded,
		/**
		 * The object was removed from the screen
		 */
		ObjectRemoved,
		/**
		 * The object moved to another position in it hierarchy
		 */
		ObjectMoved,
		/**
		 * One of the object's attributed changed
		 */
		ObjectAttributeChanged,
		/**
		 * The whole object changed, it was probably replaced
		 */
		ObjectContentChanged
	}


	/**
	 * Marks an unused from, to or after position. For an insertion, after equal to NONE means the
	 * object was added as the first child.
	 */
	public static final int NONE = -1;

	private Action action;
	private int uid;
	/**
	 * Each constructor sets only the positions its action uses, and the rest stay NONE. For
	 * example, a removal leaves to and after at -1.
	 */
	private int from = NONE;
	private int to = NONE;
	private int after = NONE;
	private String attribute = null;
	/**
	 * Only the content and attribute constructors take this flag. Add, remove and move events
	 * start as false until setMore is called.
	 */
	private boolean more = false;


	/**
	 * Creates a new Whiteboard Object Model Modified Event regarding a
	 * full object change.
	 *
	 * @param uid the unique identifier of the object that changed
	 * @param more whether there are more notifications to follow
	 */
	public WBModelEvent(int uid, boolean more)
	{
		this.action = Action.ObjectContentChanged;
		this.uid = uid;
		this.more = more;
	}


	/**
	 * Creates a new Whiteboard Object Model Modified Event regarding an
	 * object attribute.
	 *
	 * @param uid the object identifier of the object that changed
	 * @param nm the name of the changed attribute of the object
	 * @param more whether there are more notifications to follow
	 */
	public WBModelEvent(int uid, String nm, boolean more)
	{
		this.action = Action.ObjectAttributeChanged;
		this.uid = uid;
		this.attribute = nm;
		this.more = more;
	}


	/**
	 * Creates a new Whiteboard Object Model Modified Event regarding the
	 * insertion of a new object.
	 *
	 * @param uid the identifier of the object that was added
	 * @param to the identifier of the object to whom the added objects gets
	 * added
	 * @param after the identifier of the object after which the added object
	 * gets added or NONE if first
	 */
	public WBModelEvent(int uid, int to, int after)
	{
		// The add, remove and move constructors differ only in how many ints they take, so mixing
		// up the argument count records a different action.
		this.action = Action.ObjectAdded;
		this.uid = uid;
		this.to = to;
		this.after = after;
	}


	/**
	 * Creates a new Whiteboard Object Model Modified Event regarding the
	 * deletion of an object.
	 *
	 * @param uid the identifier of the object that was deleted
	 * @param from the uid of the object from which it was removed
	 */
	public WBModelEvent(int uid, int from)
	{
		// Two ints make a removal: the object and the parent it left.
		this.action = Action.ObjectRemoved;
		this.uid = uid;
		this.from = from;
	}


	/**
	 * Creates a new Whiteboard Object Model Modified Event regarding the
	 * moving of an object.
	 *
	 * @param uid the identifier of the object that was moved
	 * @param from the uid of the object from which it was moved
	 * @param to the uid of the object to which it was moved
	 * @param after the uid after which the object was moved
	 */
	public WBModelEvent(int uid, int from, int to, int after)
	{
		// Four ints make a move: the object, the old parent, the new parent and the sibling it now
		// follows.
		this.action = Action.ObjectMoved;
		this.uid = uid;
		this.from = from;
		this.to = to;
		this.after = after;
	}


	/**
	 * Returns the object action.
	 *
	 * @return the action
	 */
	public Action getAction()
	{
		return action;
	}


	/**
	 * Returns the object uid.
	 *
	 * @return the uid
	 */
	public int getUID()
	{
		return uid;
	}


	/**
	 * Returns the attribute changed during a change attribute event or
	 * <code>null</code> if the event doesn't represent an attribute change.
	 *
	 * @return the attribute name or <code>null</code>
	 */
	public String getAttributeName()
	{
		return attribute;
	}


	/**
	 * Returns the old source uid on a remove/move.
	 *
	 * @return the old source uid.
	 */
	public int getSourceUID()
	{
		return from;
	}


	/**
	 * Returns the new destination uid on an add/move. This is the parent
	 * uid to which the objects get added.
	 *
	 * @return the new destination uid.
	 */
	public int getDestinationUID()
	{
		return to;
	}


	/**
	 * Returns the uid of the object inside the new destination after which in
	 * insertion/modification happened.
	 *
	 * @return the position uid on a move.
	 */
	public int getAfter()
	{
		return after;
	}


	/**
	 * Returns whether there is more to follow.<br>
	 * This is true when:
	 * <ul>
	 * <li>A changing parent contains multiple objects on the screen
	 * getting added, moved or deleted</li>
	 * <li>A replay with multiple updates is in progress</li>
	 * </ul>
	 *
	 * Typically only the result after the last event gets displayed
	 * so animations for changes can be skipped when standing behind
	 * a slow client to catch up fast.
	 *
	 * @return whether there is more
	 */
	public boolean hasMore()
	{
		return more;
	}


	/**
	 * Specify whether there may be more updates.<br>
	 * This is useful when handling replays.
	 *
	 * @param more whether there may be more updates
	 */
	public void setMore(boolean more)
	{
		// This is the only field that can change after construction, so a replay can update the
		// flag on an event that is already built.
		this.more = more;
	}

	/** {@inheritDoc} */
	@Override
	public String toString()
	{
		// Every Action has a case, so desc is always set. A new Action added without a case would
		// print as "null (more)" or "null (done)".
		String desc = null;
		switch (action) {
			case ObjectAdded:
				desc = "Added object " + uid + " to " + to + " after " + after;
				break;
			case ObjectRemoved:
				desc = "Removed object " + uid + " from " + from;
				break;
			case ObjectMoved:
				desc = "Moved object " + uid + " from " + from + " to " + to
					+ " after " + after;
				break;
			case ObjectAttributeChanged:
				desc = "Changed attribute " + attribute + " of object " + uid;
				break;
			case ObjectContentChanged:
				desc = "Changed content of object " + uid;
				break;
		}
		// Example: adding object 5 to parent 2 as the first child with more false prints "Added
		// object 5 to 2 after -1 (done)".
		if (more) {
			return desc + " (more)";
		} else {
			return desc + " (done)";
		}
	}
}
