package com.dormelio.groupware.quiz;

import com.dormelio.util.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * An object that manages quizzes in a library.  All quizzes have an
 * identifier, a description, any metadata information, a list of
 * questions and an answer guide.  Quizzes may also be locked while they
 * are modified so only one user can edit a quiz at a time.
 *
 * <p>
 * Quiz identifiers are 64-bit integers.  In order to allow unique, network
 * unique identifier values, the library starts numbering identifiers at
 * "delta" and increments the identifier value in increments of "delta".
 * For example, if the library is created for two networked machines, the
 * delta value for the library running on one machine should be 1 and the
 * delta value should be 2 for the library running on the other machine.
 * </p>
 */
public class QuizLib
{
	///////////////////////////////////////////////////////////////////
	// Constants:
	///////////////////////////////////////////////////////////////////
	/**
	 * A local entry source
	 */
	protected static final byte SRC_LOCAL = 1;

	/**
	 * A remote entry source (from the network)
	 */
	protected static final byte SRC_NETWORK = 2;

	///////////////////////////////////////////////////////////////////
	// QuizLibEntry Definition:
	///////////////////////////////////////////////////////////////////
	/**
	 * An entry in the library of quizzes.  A quiz can be locked and the
	 * lock removed.
	 */
	private class QuizLibEntry
	{
		//////////////////////////////////////////////////////
		// Fields:
		//////////////////////////////////////////////////////
		/**
		 * The quiz
		 */
		private Quiz quiz = null;

		/**
		 * The CID that locked this quiz or -32767 for unlocked.
		 */
		private short lockedBy = -32767;

		//////////////////////////////////////////////////////
		// Constructor:
		//////////////////////////////////////////////////////
		/**
		 * Creates an instance.
		 *
		 * @param q the quiz
		 */
		public QuizLibEntry(Quiz q)
		{
			quiz = q;
		}

		//////////////////////////////////////////////////////
		// Public Methods:
		//////////////////////////////////////////////////////
		/**
		 * Locks the quiz.  If it is already locked, false is returned.
		 *
		 * @param addr the CID seeking to lock this quiz
		 *
		 * @return true if the quiz is now locked to the provided CID
		 */
		public boolean lock(short addr)
		{
			// Only an unlocked entry can be locked. A second attempt fails even from the CID that
			// already holds the lock, so locking does not nest.
			if (lockedBy == -32767) {
				lockedBy = addr;
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Unlocks the quiz.  If it is locked by another CID false is
		 * returned.
		 *
		 * @param addr the CID attempting to unlock this quiz
		 *
		 * @return true if the quiz is now unlocked
		 */
		public boolean unlock(short addr)
		{
			// Only the holder can unlock. Passing -32767 also matches an unlocked entry and
			// reports success.
			if (lockedBy == addr) {
				lockedBy = -32767;
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Determines if this quiz is currently locked or not.
		 *
		 * @return true if the quiz is locked
		 */
		public boolean isLocked()
		{
			return (lockedBy != -32767);
		}

		/**
		 * Determines is this quiz is currently locked by the specified
		 * CID.
		 *
		 * @param who the CID to check for as a locker
		 *
		 * @return true if the CID has the quiz locked
		 */
		public boolean isLockedBy(short who)
		{
			return (lockedBy == who);
		}

		/**
		 * Returns the CID that has this quiz locked.
		 *
		 * @return a CID or -32767
		 */
		public short getLockedBy()
		{
			return lockedBy;
		}

		/**
		 * Returns the quiz.
		 *
		 * @return the quiz
		 */
		public Quiz getQuiz()
		{
			return quiz;
		}

		/**
		 * Sets the quiz for this library entry.
		 *
		 * @param q the new quiz
		 */
		public void setQuiz(Quiz q)
		{
			quiz = q;
		}
	}

	///////////////////////////////////////////////////////////////////
	// QuizLib Fields:
	///////////////////////////////////////////////////////////////////
	/**
	 * The library entries.
	 */
	private HashMap entries = new HashMap();

	/**
	 * The next ID to assign.
	 */
	protected long nextID = 1;

	/**
	 * The amount to increment the next ID.
	 */
	protected long deltaID = 1;

	/**
	 * The object to protect access to critical areas.
	 */
	private Object lock = new Object();

	/**
	 * The event listeners.
	 */
	private ArrayList listeners = new ArrayList();

	///////////////////////////////////////////////////////////////////
	// QuizLib Constructor:
	///////////////////////////////////////////////////////////////////
	/**
	 * Creates an instance and starts incrementing quiz identifiers at
	 * the delta provide and increments identifers by this delta.
	 *
	 * @param delta identifer increment value
	 */
	public QuizLib(long delta)
	{
		// IDs start at delta and step by delta, so delta 3 hands out 3, 6, 9. A delta of 0 makes
		// every generated ID 0.
		nextID = delta;
		deltaID = delta;
	}

	///////////////////////////////////////////////////////////////////
	// QuizLib Public Methods:
	///////////////////////////////////////////////////////////////////
	/**
	 * Returns the number of quizzes in the library.
	 */
	public int size()
	{
		return entries.size();
	}

	/**
	 * Returns true if the library contains a quiz with the provided ID.
	 *
	 * @param id the quiz identifier
	 *
	 * @pre id != 0
	 *
	 * @return true if quiz is in library
	 *
	 * @post $none
	 */
	public boolean contains(long id)
	{
		// Keys are boxed Longs, and Long.equals only matches another Long, so lookups must box the
		// same way.
		return entries.containsKey(new Long(id));
	}

	/**
	 * Returns an unmodifyable set of quiz identifiers.
	 *
	 * @return an unmodifyable set of quiz identifier Longs
	 */
	public Set keySet()
	{
		Set copy = null;

		Debug.lockEnter(this, "keySet", "lock", lock);
		synchronized (lock) {
			// The set is a snapshot taken under the lock, so later additions and removals do not
			// show through it.
			copy = new HashSet(entries.keySet());
		}
		Debug.lockLeave(this, "keySet", "lock", lock);
		return Collections.unmodifiableSet(copy);
	}

	/**
	 * Removes all quizzes.
	 */
	public void clear()
	{
		HashMap copy = null;

		Debug.lockEnter(this, "clear", "lock", lock);
		synchronized (lock) {
			// The snapshot is taken under the lock so delete events can be fired after it is
			// released. Listeners that call back into the library then do not run while the lock
			// is held.
			copy = (HashMap)entries.clone();
			entries.clear();
		}
		Debug.lockLeave(this, "clear", "lock", lock);

		Iterator i = copy.values().iterator();
		while (i.hasNext()) {
			QuizLibEntry ent = (QuizLibEntry)i.next();
			Quiz q = ent.getQuiz();
			// One delete event (action 2) is fired per removed quiz. An empty library fires
			// nothing.
			fireLibChanged((byte)2, q.getID(), q);
		}
	}

	/**
	 * Returns the quiz matching the provided identifier.  If the quiz is
	 * not in the library, an exception is thrown.
	 *
	 * @param id the quiz identifier
	 *
	 * @pre id != 0
	 *
	 * @return the matching quiz in the library
	 *
	 * @post $none
	 *
	 * @exception QuizException if the quiz does not exist
	 *    <ul>
	 *    <li>FAIL_NOT_FOUND the quiz does not exist
	 *    </ul>
	 */
	public Quiz get(long id)
		throws QuizException
	{
		Quiz quiz = null;

		Debug.lockEnter(this, "get", "lock", lock);
		synchronized (lock) {
			QuizLibEntry entry = (QuizLibEntry)entries.get(new Long(id));
			if (entry == null) {
				throw new QuizRequestException(QuizProtocol.FAIL_NOT_FOUND, id);
			}

			quiz = entry.getQuiz();
		}
		Debug.lockLeave(this, "get", "lock", lock);

		return quiz;
	}

	/**
	 * Registers a listener for library events.
	 *
	 * @param l the listener instance
	 */
	public void addQuizLibListener(QuizLibListener l)
	{
		Debug.lockEnter(this, "addQuizLibListener", "lock", lock);
		synchronized (lock) {
			// The list is replaced rather than changed, so fireLibChanged can iterate the old list
			// without the lock. Adding the same listener twice gets it notified twice.
			ArrayList newList = new ArrayList(listeners);
			newList.add(l);
			listeners = newList;
		}
		Debug.lockLeave(this, "addQuizLibListener", "lock", lock);
	}

	/**
	 * Unregisters a listener for library events.
	 *
	 * @param l the listener instance
	 */
	public void removeQuizLibListener(QuizLibListener l)
	{
		Debug.lockEnter(this, "removeQuizLibListener", "lock", lock);
		synchronized (lock) {
			ArrayList newList = new ArrayList(listeners);
			// ArrayList.remove drops only the first occurrence, so a listener added twice stays
			// registered once.
			newList.remove(l);
			listeners = newList;
		}
		Debug.lockLeave(this, "removeQuizLibListener", "lock", lock);
	}

	/**
	 * Fires a library change event.
	 *
	 * @param action the library event type code
	 * @param id the ID of the event quiz
	 * @param q the quiz
	 */
	private void fireLibChanged(byte action, long id, Quiz q)
	{
		QuizLibEvent e = new QuizLibEvent(this, action, id, q);
		// Iterates whichever list was current at the call. A listener that throws is logged, and
		// the rest still receive the event.
		Iterator i = listeners.iterator();
		while (i.hasNext()) {
			QuizLibListener l = (QuizLibListener)i.next();
			try {
				l.libraryChanged(e);
			} catch (Throwable t) {
				Debug.exception(this, "fireLibChange", t, true);
			}
		}
	}

	/**
	 * Returns the next ID to assign.
	 */
	public long getNextID()
	{
		long id;

		Debug.lockEnter(this, "add", "lock", lock);
		synchronized (lock) {
			// The ID is read and advanced under the lock so two callers never receive the same
			// one.
			id = nextID;
			nextID += deltaID;
		}
		Debug.lockLeave(this, "add", "lock", lock);

		return id;
	}

	/**
	 * Adds a quiz to the library, generating it's unique ID.  If a quiz
	 * already exists with the ID, the existing quiz is replaced and a
	 * replace notification is fired.  The ID is returned.
	 *
	 * @param q the new quiz to add
	 *
	 * @pre q != null
	 *
	 * @return the unique identifier for this quiz
	 *
	 * @post $result != 0
	 */
	public long add(Quiz q)
	{
		return add(q, getNextID());
	}

	/**
	 * Adds a quiz to the library, using the provided unique ID.  If a quiz
	 * already exists with the ID, the existing quiz is replaced and a
	 * replace notification is fired.  The ID is returned.
	 *
	 * @param q the new quiz to add
	 * @param id the unique ID for the quiz
	 *
	 * @pre $none
	 *
	 * @return the identifier for this quiz
	 */
	public long add(Quiz q, long id)
	{
		// 1 reports a new entry. It is switched to 3 when the key already exists.
		byte notify = 1;
		Debug.lockEnter(this, "add", "lock", lock);
		synchronized (lock) {
			Long key = new Long(id);
			// The ID is stamped on the quiz itself so its getID matches the map key.
			q.setID(id);
			if (entries.containsKey(key)) {
				notify = 3;
			}
			// A fresh entry replaces any existing one, so a lock held on the replaced quiz is
			// dropped.
			entries.put(key, new QuizLibEntry(q));
		}
		Debug.lockLeave(this, "add", "lock", lock);
		// Fired after the lock is released, like every library event.
		fireLibChanged(notify, id, q);

		return id;
	}

	/**
	 * Changes the identifier of a quiz.  Fires a CHANGE library event.
	 *
	 * @param from the old identifer
	 * @param to the new identifier
	 *
	 * @pre $none
	 *
	 * @exception QuizException the quiz does not exist
	 *
	 * @post $none
	 */
	public void changeID(long from, long to)
		throws QuizException
	{
		Quiz q = null;

		Debug.lockEnter(this, "changeID", "lock", lock);
		try {
			synchronized (lock) {
				// The same entry is moved to the new key, so its lock holder carries over. If the
				// target ID is already in use, that quiz is overwritten and no delete event is
				// fired for it.
				QuizLibEntry e = (QuizLibEntry)entries.remove(new Long(from));
				if (e == null) {
					throw new QuizRequestException(
						QuizProtocol.FAIL_NOT_FOUND, from);
				}

				q = e.getQuiz();
				q.setID(to);
				entries.put(new Long(to), e);
			}
		} finally {
			Debug.lockLeave(this, "changeID", "lock", lock);
		}
		// The event carries only the new ID.
		fireLibChanged((byte)3, to, q);
	}

	/**
	 * Removes a quiz from the library.  If the quiz is not in the library,
	 * an exception is thrown.  Fires a DELETE library event.
	 *
	 * @param id the quiz identifer
	 * @param who the client ID that is deleting the quiz
	 *
	 * @pre id != 0
	 *
	 * @exception QuizException if the quiz cannot be removed
	 *    <ul>
	 *    <li>FAIL_NOT_FOUND the quiz does not exist
	 *    <li>FAIL_LOCKED the quiz is already locked
	 *    </ul>
	 */
	public void remove(long id, short who)
		throws QuizException
	{
		Quiz q = null;

		Debug.lockEnter(this, "remove", "lock", lock);
		try {
			synchronized (lock) {
				Long key = new Long(id);
				QuizLibEntry e = (QuizLibEntry)entries.get(key);
				if (e == null) {
					throw new QuizRequestException(QuizProtocol.FAIL_NOT_FOUND,
												   id);
				}
				// Locking is the check that nobody holds the quiz. Deletion therefore fails with
				// FAIL_LOCKED even for the CID that acquired it. The entry is removed right after,
				// so the lock set here is never seen.
				if (e.lock(who) == false) {
					throw new QuizRequestException(QuizProtocol.FAIL_LOCKED, id,
												   e.getLockedBy());
				}

				q = e.getQuiz();
				entries.remove(key);
			}
		} finally {
			Debug.lockLeave(this, "remove", "lock", lock);
		}
		fireLibChanged((byte)2, id, q);
	}

	/**
	 * Marks a quiz as in use by locking it to the provided client ID.  The
	 * {@link #get(long)} method may be used to retrieve the quiz.
	 * Once {@link #release} is called, it is no longer locked and may be
	 * reacquired.  The quiz may be modified locally but it is not placed
	 * into the library until {@link #update} is called.
	 *
	 * @param id the quiz identifer
	 * @param who the client ID that is aquiring the quiz
	 *
	 * @pre id != 0
	 *
	 * @exception QuizException if the quiz cannot be locked and accessed
	 *    <ul>
	 *    <li>FAIL_NOT_FOUND the quiz does not exist
	 *    <li>FAIL_LOCKED the quiz is locked already
	 *    </ul>
	 *
	 * @see #get(long)
	 * @see #update
	 * @see #release
	 * @see #releaseLockedBy
	 */
	public void acquire(long id, short who)
		throws QuizException
	{
		Debug.lockEnter(this, "acquire", "lock", lock);
		try {
			synchronized (lock) {
				QuizLibEntry e = (QuizLibEntry)entries.get(new Long(id));
				if (e == null) {
					throw new QuizRequestException(QuizProtocol.FAIL_NOT_FOUND,
												   id);
				}

				// FAIL_LOCKED carries the holder's CID so the caller can report who has the quiz.
				if (e.lock(who) == false) {
					throw new QuizRequestException(QuizProtocol.FAIL_LOCKED, id,
												   e.getLockedBy());
				}
			}
		} finally {
			Debug.lockLeave(this, "acquire", "lock", lock);
		}
	}

	/**
	 * Unlocks the quiz and replaces it with the provided one.  If the quiz
	 * is not locked, then an exception is thrown.  Fires a CHANGE library
	 * event.
	 *
	 * @param id the quiz identifer
	 * @param who the client ID that is unlocking the quiz
	 * @param q the updated quiz
	 *
	 * @pre id != 0
	 *
	 * @exception QuizException if the quiz cannot be unlocked
	 *    <ul>
	 *    <li>FAIL_NOT_FOUND the quiz does not exist
	 *    <li>FAIL_NOT_LOCKED the quiz is not locked to the provided CID
	 *    </ul>
	 */
	public void update(long id, short who, Quiz q)
		throws QuizException
	{
		Debug.lockEnter(this, "update", "lock", lock);
		try {
			synchronized (lock) {
				QuizLibEntry e = (QuizLibEntry)entries.get(new Long(id));
				if (e == null) {
					throw new QuizRequestException(QuizProtocol.FAIL_NOT_FOUND,
												   id);
				}

				// Unlock must succeed before the quiz is replaced. On failure the stored quiz is
				// untouched. Unlike add, the new quiz's ID is not set here.
				if (e.unlock(who) == false) {
					throw new QuizRequestException(
						QuizProtocol.FAIL_NOT_LOCKED, id);
				}

				// The new quiz goes into the same entry, which is now unlocked.
				e.setQuiz(q);
			}
		} finally {
			Debug.lockLeave(this, "update", "lock", lock);
		}
		fireLibChanged((byte)3, id, q);
	}

	/**
	 * Unlocks the quiz without modifying it.  If the quiz is not locked,
	 * then an exception is thrown.
	 *
	 * @param id the quiz identifer
	 * @param who the client ID that is unlocking the quiz
	 *
	 * @pre id != 0
	 *
	 * @exception QuizException if the quiz cannot be unlocked
	 *    <ul>
	 *    <li>FAIL_NOT_FOUND the quiz does not exist
	 *    <li>FAIL_NOT_LOCKED the quiz is not locked to the provided CID
	 *    </ul>
	 */
	public void release(long id, short who)
		throws QuizException
	{
		Debug.lockEnter(this, "release", "lock", lock);
		try {
			synchronized (lock) {
				QuizLibEntry e = (QuizLibEntry)entries.get(new Long(id));
				if (e == null) {
					throw new QuizRequestException(QuizProtocol.FAIL_NOT_FOUND,
												   id);
				}

				if (e.unlock(who) == false) {
					throw new QuizRequestException(
						QuizProtocol.FAIL_NOT_LOCKED, id);
				}
			}
		} finally {
			Debug.lockLeave(this, "release", "lock", lock);
		}
	}

	/**
	 * Unlocks all quizzes locked by the provided client ID.  If none are
	 * locked, then no action is taken.  Fires no library events.
	 *
	 * @param addr the client ID to find and unlock quizzes locked by this
	 *		  client ID
	 *
	 * @pre addr != -32767
	 */
	public void releaseLockedBy(short addr)
	{
		Debug.lockEnter(this, "releaseLockedBy", "lock", lock);
		synchronized (lock) {
			Iterator i = entries.values().iterator();
			while (i.hasNext()) {
				QuizLibEntry entry = (QuizLibEntry)i.next();
				// Entries are changed in place, so the values can be iterated under the lock
				// without a copy. No events are fired.
				if (entry.isLockedBy(addr) == true) {
					entry.unlock(addr);
				}
			}
		}
		Debug.lockLeave(this, "releaseLockedBy", "lock", lock);
	}

	/**
	 * Returns true if a quiz in the library was changed, or made, since it was last written to
	 * or read from a file.
	 */
	public boolean isModified()
	{
		Iterator i = getQuizzes().iterator();
		while (i.hasNext()) {
			if (((Quiz)i.next()).needsSaving()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a list of pointers to the quizzes in the library.  This list
	 * may be modified but the quizzes it contains should be treated as
	 * read-only.
	 *
	 * @return an ArrayList of pointers to all the quizzes in the library
	 */
	public ArrayList getQuizzes()
	{
		ArrayList list = null;

		Debug.lockEnter(this, "getQuizzes", "lock", lock);
		synchronized (lock) {
			// A new list is returned, so callers may change it, but its elements are the stored
			// Quiz objects.
			list = new ArrayList(entries.size());
			Iterator i = entries.values().iterator();
			while (i.hasNext()) {
				QuizLibEntry entry = (QuizLibEntry)i.next();
				list.add(entry.getQuiz());
			}
		}
		Debug.lockLeave(this, "getQuizzes", "lock", lock);
		return list;
	}
}
