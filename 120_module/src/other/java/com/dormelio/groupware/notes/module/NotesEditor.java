package com.dormelio.groupware.notes.module;

import com.dormelio.gui.textparser.HyperlinkMouseHandler;
import com.dormelio.gui.textparser.TextParserStyledDocument;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

/**
 * Content pane implementation for an editor of {@code NotesDocument}s.
 *
 * @see com.dormelio.groupware.notes.module.NotesDocument
 */
class NotesEditor
	extends JComponent
	implements Scrollable
{
	/**
	 * Provider of the current time during a slideshow.
	 * 
	 * @see NotesEditor#NotesEditor
	 */
	public interface TimeProvider
	{
		/**
		 * Returns the current slide show time or Long.MIN_VALUE if there is no current slide
		 * show.
		 * 
		 * @return the current slide show time
		 */
		public long getTime();
	}


	/**
	 * Stylised characters used for representing bulleted lines.
	 */
	private static final String BULLET_CHARACTERS = "-\u2022";

	/**
	 * Stylised characters used for representing numbered lines.
	 */
	private static final String NUMBERED_BULLET_CHARACTERS = ".-)";

	/**
	 * Action for the bold font style.
	 */
	private static final Action boldAction;

	static
	{
		StyledEditorKit.BoldAction action = new StyledEditorKit.BoldAction();
		boldAction = action;
	}


	/**
	 * Action for the italic font style.
	 */
	private static final Action italicAction;

	static
	{
		StyledEditorKit.ItalicAction action = new StyledEditorKit.ItalicAction();
		italicAction = action;
	}


	/**
	 * Action for the underline font style.
	 */
	private static final Action underlineAction;

	static
	{
		StyledEditorKit.UnderlineAction action = new StyledEditorKit.UnderlineAction();
		underlineAction = action;
	}


	/**
	 * Action for the increasing the font size.
	 */
	private static final Action increaseFontSizeAction;

	static
	{
		ChangeFontSizeAction action = new ChangeFontSizeAction("font-size-increase", ChangeFontSizeAction.INCREASE);
		increaseFontSizeAction = action;
	}


	/**
	 * Action for decreasing the font size.
	 */
	private static final Action decreaseFontSizeAction;

	static
	{
		ChangeFontSizeAction action = new ChangeFontSizeAction("font-size-decrease", ChangeFontSizeAction.DECREASE);
		decreaseFontSizeAction = action;
	}


	/**
	 * Provides access to the current time in a slideshow.
	 */
	private TimeProvider timeProvider;

	/**
	 * Cusror shown when the mouse is over a {@code NoteComponent} that can be selected.
	 */
	private Cursor handCursor;

	/**
	 * Cursor shown when the mouse is over a {@code NoteComponent} being moved by dragging.
	 */
	private Cursor grabCursor;


	/**
	 * The document being rendered by this editor.
	 */
	NotesDocument document;

	/**
	 * The left margin width used for displaying annotations.
	 */
	private int leftMargin = 23;

	/**
	 * The current author of this editor.
	 */
	private String author;

	/**
	 * Flag indicating if this editor contains notes from the same author. This flag is used
	 * to determine if author labels are displayed for each note.
	 */
	private boolean uniqueAuthor = true;

	/**
	 * The currently selected {@code NoteComponent}.
	 */
	NoteComponent selectedNoteComponent;

	/**
	 * The currently edited {@code NoteComponent}.
	 */
	NoteComponent editedNoteComponent;

	/**
	 * The currently highlighted {@code NoteComponent} as determined by the time-monitor
	 * thread.
	 */
	private NoteComponent playedNoteComponent;

	/**
	 * A note that has been created for a note component to display but has not yet become
	 * selected and edited.
	 */
	private Note noteToSelect = null;

	/**
	 * The last time tested for displaying from the time-monitor thread.
	 */
	private long lastPlayTime;

	/**
	 * Flag set while a note component is being dragged, suppressing the layout of the
	 * note components.
	 */
	private boolean draggingNoteComponent = false;

	/**
	 * Object to monitor changes to the notes document being displayed.
	 */
	private PropertyChangeListener documentListener = new PropertyChangeListener()
	{
		public void propertyChange(PropertyChangeEvent e)
		{
			String prop = e.getPropertyName();

			if (prop.equals("note"))
			{
				Object oldVal = e.getOldValue();
				Object newVal = e.getNewValue();

				if ((oldVal != null) && (newVal != null))
				{
					// Notification that an existing note has changed.

					if (oldVal.equals("time") || oldVal.equals("offset"))
					{
						revalidate();
						repaint();
					}
				}
				else if (newVal != null)
				{
					// A note has been added to the document.

					NoteComponent ncomp = new NoteComponent((Note)newVal);

					add(ncomp);
					revalidate();
					repaint();

					// The note was added by this editor itself, so its new component takes the
					// focus. Other notes added to the document do not steal focus.
					if (newVal == noteToSelect)
					{
						noteToSelect = null;
						ncomp.requestFocus();
					}
				}
				else if (oldVal != null)
				{
					// A note has been removed from the document.

					NoteComponent ncomp = getNoteComponent((Note)oldVal);

					if (ncomp != null)
					{
						remove(ncomp);
						revalidate();
						repaint();

						NotesDocument doc = (NotesDocument)e.getSource();

						// The document is never left empty. Removing the last note immediately
						// adds a fresh note for this author, which then gets the focus.
						if (doc.getNoteCount() == 0)
						{
							TextNote n = new TextNote();

							n.setAuthor(author);

							long t = timeProvider.getTime();

							if (t != Long.MIN_VALUE)
								n.setTime(t);

							// This is set before addNote so that the add notification can
							// recognise the note and focus its component.
							noteToSelect = n;
							doc.addNote(n);
						}
					}
				}
			}
		}
	};

	/**
	 * Thread for monitoring the timer provided by {@code timeProvider}.
	 */
	private LightweightTimer timeMonitor = new LightweightTimer(new Runnable()
	{
		public void run()
		{
			syncView();
		}
	});

	/**
	 * Stored preferred viewport size for use in {@code Scrollable} interface.
	 */
	private Dimension preferredViewportSize;


	/**
	 * Creates a new {@code NotesEditor} instance. After calling the constructor, a
	 * document must be provided by calling the {@code setDocument} method.
	 * 
	 * @param timeProvider provider of the current time for slideshow synchronization
	 * @param handCursor cursor to show when mouse overs over notes that can be selected
	 *            (moved)
	 * @param grabCursor cursor to show when mouse is dragging a selected note to a new
	 *            position
	 */
	public NotesEditor(TimeProvider timeProvider, Cursor handCursor, Cursor grabCursor)
	{
		this.timeProvider = timeProvider;
		this.handCursor = handCursor;
		this.grabCursor = grabCursor;

		// The 200 px bottom inset leaves empty space below the last note. A mouse press anywhere
		// on this component's own area adds a new note there.
		setLayout(new NotesLayout(new Insets(4, 4, 200, 4), 6));
		// Mouse events are enabled without a listener so that processMouseEvent receives presses
		// on the background.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}


	/**
	 * Requests focus to be transfered to this document.
	 * <p>
	 * This implementation forwards the request to the editor of the edited note component,
	 * to the selected note component or else to the first note component.
	 */
	public void requestFocusInDocument()
	{
		synchronized (getTreeLock())
		{
			// The order of preference is the edited note's text, then the selected note, then the
			// first note.
			if (editedNoteComponent != null)
				editedNoteComponent.requestFocusInEditor();
			else if (selectedNoteComponent != null)
				selectedNoteComponent.requestFocus();
			else if (getComponentCount() > 0)
				getComponent(0).requestFocus();
		}
	}


	/**
	 * Returns the note layout manager associated with this component.
	 * 
	 * @return the note layout manager
	 */
	private NotesLayout getNotesLayout()
	{
		return (NotesLayout)getLayout();
	}


	/**
	 * Returns the notes document currently being edited/displayed by this editor.
	 * 
	 * @return the document being edited/displayed
	 */
	public NotesDocument getDocument()
	{
		return document;
	}


	/**
	 * Sets the notes document providing the notes data to be edited/displayed by this
	 * editor. When passing in a new document, the previous document's data is completely
	 * replaced.
	 * 
	 * @param document the document to be edited/displayed
	 */
	public synchronized void setDocument(NotesDocument document)
	{
		NotesDocument oldDoc = this.document;

		// do nothing if we are setting the same document

		if (document == oldDoc)
			return;

		// remove listeners from the old document

		if (oldDoc != null)
		{
			// The listener is detached first so that events from the old document cannot add or
			// remove components while the editor is being cleared.
			oldDoc.removePropertyChangeListener(documentListener);

			// remove all note components associated with the old document

			removeAll();

			selectedNoteComponent = null;
			editedNoteComponent = null;
			playedNoteComponent = null;
		}

		// add listeners to the new document

		this.document = document;

		uniqueAuthor = true;

		if (document != null)
		{
			// if the document is empty, insert an empty note by default

			if (document.getNoteCount() == 0)
			{
				TextNote n = new TextNote();

				n.setAuthor(author);

				long t = timeProvider.getTime();

				if (t != Long.MIN_VALUE)
					n.setTime(t);

				document.addNote(n);
			}

			// determine if the notes in the document are all from the same author

			String auth = document.getAuthor();
			Note[] notes = document.getNotes();

			for (int i = 0; i < notes.length; i++)
			{
				Note n = notes[i];

				add(new NoteComponent(n));

				// uniqueAuthor stays true only if the document has an author and every note has
				// that same author. A null document author always makes it false.
				if ((auth != null) && !(auth.equals(n.getAuthor())))
					auth = null;
			}

			uniqueAuthor = (auth != null);

			// The listener is attached last, after the components for the existing notes have been
			// built.
			document.addPropertyChangeListener(documentListener);
		}

		revalidate();
		repaint();
	}


	/**
	 * Sets the author of the notes created/edited by the user.
	 * 
	 * @param author the name of the user/author of this component
	 */
	public void setAuthor(String author)
	{
		this.author = author;
	}


	/**
	 * Initializes and starts the time monitor thread.
	 * 
	 * @param interval interval in milliseconds between time samples
	 */
	public void startTimeMonitor(int interval)
	{
		// The reset makes the first sample always differ from lastPlayTime. invoke() runs one sync
		// immediately instead of waiting a full interval.
		lastPlayTime = Long.MIN_VALUE;

		if ((document != null) && (interval > 0))
		{
			timeMonitor.invoke();
			timeMonitor.scheduleEvery(interval);
		}
	}


	/**
	 * Stops the time monitor thread.
	 */
	public void stopTimeMonitor()
	{
		timeMonitor.cancel();
		// Clearing the played component removes the playback arrow when monitoring stops.
		playNoteComponent(null);
	}


	/**
	 * Synchronizes the display of the notes with the current slideshow time. This method
	 * is meant to be called by the time monitor thread.
	 */
	private void syncView()
	{
		if (document == null)
		{
			stopTimeMonitor();
			return;
		}

		long t = timeProvider.getTime();

		if (t == Long.MIN_VALUE)
			return;

		// While layout is pending, component bounds may be stale, and playNoteComponent scrolls to
		// those bounds, so sampling is skipped. lastPlayTime is not updated, so the same time is
		// retried on the next tick.
		if (isValid() == false)
			return;

		if (t != lastPlayTime)
		{
			NoteComponent ncomp = getNoteComponentAt(t);

			if (ncomp != null)
				playNoteComponent(ncomp);

			lastPlayTime = t;
		}
	}


	/**
	 * Draws the background of this component. This implementation fills the left margin
	 * with the panel background color and the rest with white, separated by a light gray
	 * line.
	 * 
	 * @param g the graphics context
	 */
	protected void paintComponent(Graphics g)
	{
		Dimension s = getSize();

		// The annotation margin is painted in the panel colour and the note area in white.
		g.setColor(UIManager.getColor("Panel.background"));
		g.fillRect(0, 0, leftMargin, s.height);

		g.setColor(Color.WHITE);
		g.fillRect(leftMargin, 0, s.width - leftMargin, s.height);

		g.setColor(Color.LIGHT_GRAY);
		g.drawLine(leftMargin, 0, leftMargin, s.height);
	}


	/**
	 * Returns the {@code NoteComponent} instance that is rendering the note provided, or
	 * {@code null} if the note has not yet been rendered by a component.
	 * 
	 * @param note the note to be searched for in the components
	 * @return the note component instance responsible for rendering the note
	 */
	private NoteComponent getNoteComponent(Note note)
	{
		synchronized (getTreeLock())
		{
			for (int i = 0; i < getComponentCount(); i++)
			{
				// Every child of this editor is assumed to be a NoteComponent.
				NoteComponent ncomp = (NoteComponent)getComponent(i);

				if (ncomp.note == note)
					return ncomp;
			}

			return null;
		}
	}


	/**
	 * Returns the note component for the note that is responsible for rendering the note
	 * data at a specific time.
	 * 
	 * @param time the time in the slideshow for which to search
	 * @return the note component corresponding to the time provided
	 */
	private NoteComponent getNoteComponentAt(long time)
	{
		// The notes and their times are copied under the document lock, which layout takes
		// inside the tree lock; components are looked up, under the tree lock, after it is
		// released.
		Note[] notes;
		long[] times;
		synchronized (document)
		{
			notes = document.getNotes();
			times = new long[notes.length];
			for (int i = 0; i < notes.length; i++)
				times[i] = notes[i].getTime();
		}

		NoteComponent ncomp = null;
		for (int i = 0; i < notes.length; i++)
		{
			NoteComponent comp = getNoteComponent(notes[i]);

			if (comp != null)
			{
				// The result is the last component whose note time is strictly before the
				// given time. A note whose time equals it is not chosen. For example, notes at
				// 0, 5000 and 9000 with time 6000 give the note at 5000. Time 5000 gives the
				// note at 0, and any time at or before the first note gives null.
				if (times[i] >= time)
					return ncomp;

				ncomp = comp;
			}
		}

		return ncomp;
	}


	/**
	 * Returns the note components before and after a specific location on the screen in
	 * logical ordering. The components are determined using the layout position of each
	 * note component in the editor.
	 * 
	 * @param y the location in the editor
	 * @param inquiringNote the note that should be excluded from the search
	 * @return the previous and next note comonents relative to the location provided
	 */
	private NoteComponent[] getNoteComponentsAt(int y, Note inquiringNote)
	{
		NoteComponent prevComp = null;
		NoteComponent nextComp = null;

		synchronized (document)
		{
			Note[] notes = document.getNotes();

			for (int i = 0; i < notes.length; i++)
			{
				NoteComponent comp = getNoteComponent(notes[i]);

				// The note being placed is skipped so that its own current bounds cannot be chosen
				// as a neighbour. This assumes document order matches top-to-bottom order on
				// screen.
				if ((comp != null) && (comp.note != inquiringNote))
				{
					Rectangle b = comp.getBounds();

					if (b.y < y)
						prevComp = comp;
					else if (y <= b.y)
					{
						nextComp = comp;
						break;
					}
				}
			}
		}

		return new NoteComponent[] { prevComp, nextComp };
	}


	/**
	 * Processes key events relavant to the managemnt of note order, deletion and editing.
	 * 
	 * @param e the key event being processed, which was consumed by the component
	 * @param comp the component for which the key event is being processed
	 * @return {@code true} if the event has been consumed, or {@code false} if it should
	 *         go to other interested objects
	 */
	private boolean handleNoteGesture(KeyEvent e, NoteComponent comp)
	{
		int id = e.getID();

		switch (e.getKeyCode())
		{
			case KeyEvent.VK_BACK_SPACE:
			case KeyEvent.VK_DELETE:

				// Each gesture fires only on KEY_PRESSED. The other event types of these keys
				// return false and go to default handling.
				if (id == KeyEvent.KEY_PRESSED)
				{
					doDeleteAction(comp);

					return true;
				}
				break;

			case KeyEvent.VK_ENTER:

				if (id == KeyEvent.KEY_PRESSED)
				{
					doSelectAfterAction(comp);

					return true;
				}
				break;

			case KeyEvent.VK_LEFT:
			case KeyEvent.VK_KP_LEFT:

				if (id == KeyEvent.KEY_PRESSED)
				{
					doEditAction(comp, 0);

					return true;
				}
				break;

			case KeyEvent.VK_UP:
			case KeyEvent.VK_KP_UP:

				if (id == KeyEvent.KEY_PRESSED)
				{
					if (e.isAltDown())
						doMoveBeforeAction(comp);
					else
						doSelectBeforeAction(comp);

					return true;
				}
				break;

			case KeyEvent.VK_RIGHT:
			case KeyEvent.VK_KP_RIGHT:

				if (id == KeyEvent.KEY_PRESSED)
				{
					doEditAction(comp, -1);

					return true;
				}
				break;

			case KeyEvent.VK_DOWN:
			case KeyEvent.VK_KP_DOWN:

				if (id == KeyEvent.KEY_PRESSED)
				{
					if (e.isAltDown())
						doMoveAfterAction(comp);
					else
						doSelectAfterAction(comp);

					return true;
				}
				break;

			default:
				char ch = e.getKeyChar();

				// Any printable character typed on a selected note starts editing and is forwarded
				// to its text.
				if (!(Character.isISOControl(ch)))
				{
					doEditAction(comp, e);

					return true;
				}
		}

		return false;
	}


	/**
	 * Processes key events relavant to text navigation and editing within a note.
	 * 
	 * @param e the key event being processed, which was consumed by the component
	 * @param comp the component for which the key event is being processed
	 * @return {@code true} if the event has been consumed, or {@code false} if it should
	 *         go to other interested objects
	 */
	final boolean handleTextGesture(KeyEvent e, NoteComponent comp)
	{
		int id = e.getID();

		switch (e.getKeyCode())
		{
			case KeyEvent.VK_ENTER:

				if (id == KeyEvent.KEY_PRESSED)
				{
					// Alt+Enter, or Enter while typing a list, falls through so the pane inserts a
					// line break.
					if (!(e.isAltDown()) && !(comp.isEnteringList()))
					{
						doSelectAfterAction(comp);

						return true;
					}
				}
				else if (id == KeyEvent.KEY_PRESSED)
				{
					doSelectAction(comp);

					return true;
				}
				break;

			case KeyEvent.VK_ESCAPE:

				if (id == KeyEvent.KEY_PRESSED)
				{
					doSelectAction(comp);

					return true;
				}
				break;
		}

		return false;
	}


	/**
	 * Handles the delete note type action for a specific note component. If there is only
	 * one note in the document, the action is relegated to clearing all the note data.
	 * 
	 * @param comp the note component for which this action is being called
	 */
	private void doDeleteAction(NoteComponent comp)
	{
		// Focus moves to the following note, or to the preceding one when deleting the last note.
		// The deleted component removes its note once it loses focus.
		int index = document.getNoteIndex(comp.note);

		if (index == -1)
			return;

		int count = document.getNoteCount();

		// The only note is cleared instead of removed, so the document never becomes empty.
		if (count == 1)
		{
			comp.clear();

			return;
		}

		Note n = (index + 1 < count) ? document.getNote(index + 1) : document.getNote(index - 1);
		NoteComponent newComp = getNoteComponent(n);

		comp.removeOnFocusLoss();
		newComp.requestFocus();
	}


	/**
	 * Handles a select note action for a specific note component. The action request is
	 * mapped to a focus request for that component.
	 * 
	 * @param comp the note component for which this action is being called
	 */
	private void doSelectAction(NoteComponent comp)
	{
		comp.requestFocus();
	}


	/**
	 * Handles an insert note after type action for a specific note component. If the note
	 * of the specified component is empty, the focus moves to the next component and the
	 * empty note is removed. Otherwise, a new note is inserted after the specified note.
	 * <p>
	 * New notes are inserted at a time that is some proportion between the preceeding and
	 * following notes. If there are current notes are too close to a neighboring note,
	 * they are all shifted by a few milliseconds to make room for the new note
	 * 
	 * @param comp the note component for which this action is being called
	 */
	private void doSelectAfterAction(NoteComponent comp)
	{
		int index = document.getNoteIndex(comp.note);

		if (index == -1)
			return;

		boolean empty = comp.note.isEmpty();

		// test for condition where new note cannot or should not be inserted

		if ((index == document.getNoteCount() - 1) && empty)
			return;

		// select note after or move focus from an empty note to one after

		if (empty)
		{
			Note n = document.getNote(index + 1);
			NoteComponent nextComp = getNoteComponent(n);

			if (nextComp != null)
			{
				comp.removeOnFocusLoss();
				nextComp.requestFocus();
			}
		}
		else
		{
			// insert a note between this note and the next

			NoteComponent nextComp = null;

			if (index + 1 < document.getNoteCount())
			{
				Note n = document.getNote(index + 1);

				nextComp = getNoteComponent(n);
			}

			// compute a new time that is between this time and the next

			long t;

			if (nextComp != null)
			{
				long t1 = comp.note.getTime();
				long t2 = nextComp.note.getTime();

				// Notes less than 2 ms apart leave no whole millisecond between them, so the next
				// note and any notes it would collide with are pushed later first. For example, t1
				// = 100 and t2 = 101 gives a shift of 1, then t2 = 102 and t = 101.
				if ((t2 - t1) < 2)
				{
					changeTime(nextComp.note, 2 - (t2 - t1));
					t2 = nextComp.note.getTime();
				}

				// This is the midpoint, e.g. 100 and 200 give 150. The t1/t2 nudges below keep the
				// new time strictly between both neighbours.
				t = t1 + (long)(0.5 * (t2 - t1));

				if (t == t1)
					t++;
				else if (t == t2)
					t--;
			}
			else
			{
				// With no following component, the slideshow time is used if it lies after this
				// note. Otherwise, or with no slideshow, the new note goes 1000 ms after this one.
				t = timeProvider.getTime();

				long t1 = comp.note.getTime();

				if ((t == Long.MIN_VALUE) || (t <= t1))
					t = t1 + 1000;
			}

			// insert the new note after the selected note

			TextNote n = new TextNote();

			n.setAuthor(author);
			n.setTime(t);

			noteToSelect = n;

			document.addNote(n);
		}
	}


	/**
	 * Handles an insert note before type action for a specific note component. If the
	 * note of the specified component is empty, the focus moves to the previous component
	 * and the empty note is removed. Otherwise, a new note is inserted before the
	 * specified note.
	 * <p>
	 * New notes are inserted at a time that is some proportion between the preceeding and
	 * following notes. If there are current notes are too close to a neighboring note,
	 * they are all shifted by a few milliseconds to make room for the new note
	 * 
	 * @param comp the note component for which this action is being called
	 */
	private void doSelectBeforeAction(NoteComponent comp)
	{
		int index = document.getNoteIndex(comp.note);

		if (index == -1)
			return;

		boolean empty = comp.note.isEmpty();

		// test for condition where new note cannot or should not be inserted

		if ((index == 0) && empty)
			return;

		// select note before or move focus from an empty note to one before

		if (empty)
		{
			Note n = document.getNote(index - 1);
			NoteComponent prevComp = getNoteComponent(n);

			if (prevComp != null)
			{
				comp.removeOnFocusLoss();
				prevComp.requestFocus();
			}
		}
		else
		{
			// insert a note between this note and the previous

			NoteComponent prevComp = null;

			if (index - 1 >= 0)
			{
				Note n = document.getNote(index - 1);

				prevComp = getNoteComponent(n);
			}

			// compute a new time that is between the previous time and this one

			long t;

			if (prevComp != null)
			{
				long t1 = prevComp.note.getTime();
				long t2 = comp.note.getTime();

				// This mirrors the insert-after case. Here the current note, not the previous one,
				// is pushed later to open a gap.
				if ((t2 - t1) < 2)
				{
					changeTime(comp.note, 2 - (t2 - t1));
					t2 = comp.note.getTime();
				}

				t = t1 + (long)(0.5 * (t2 - t1));

				if (t == t1)
					t++;
				else if (t == t2)
					t--;
			}
			else
			{
				t = timeProvider.getTime();

				long t1 = comp.note.getTime();

				// With no previous component, the slideshow time is used only if it lies before
				// this note. Otherwise the new note goes 1000 ms before it.
				if ((t == Long.MIN_VALUE) || (t >= t1))
					t = t1 - 1000;
			}

			// insert the new note before the selected note

			TextNote n = new TextNote();

			n.setAuthor(author);
			n.setTime(t);

			noteToSelect = n;

			document.addNote(n);
		}
	}


	/**
	 * Handles a move note before type action for a specific note component. For the action
	 * to take effect, there must be a note component before the one for which the action
	 * is called.
	 * 
	 * @param comp the note component for which this action is being called
	 */
	private void doMoveBeforeAction(NoteComponent comp)
	{
		int index = document.getNoteIndex(comp.note);

		if (index == -1)
			return;

		if (index == 0)
			return;

		Note n = document.getNote(index - 1);
		NoteComponent prevComp = getNoteComponent(n);

		if (prevComp != null)
		{
			Point pos = prevComp.getLocation();

			// One pixel above the previous component's top, so the previous component becomes the
			// "next" neighbour and the note lands before it.
			calculateTimeAndOffset(comp.note, pos.y - 1);
		}
	}


	/**
	 * Handles a move note after type action for a specific note component. For the action
	 * to take effect, there must be a note component after the one for which the action
	 * is called.
	 * 
	 * @param comp the note component for which this action is being called
	 */
	private void doMoveAfterAction(NoteComponent comp)
	{
		int index = document.getNoteIndex(comp.note);

		if (index == -1)
			return;

		if (index == document.getNoteCount() - 1)
			return;

		Note n = document.getNote(index + 1);
		NoteComponent nextComp = getNoteComponent(n);

		if (nextComp != null)
		{
			Rectangle r = nextComp.getBounds();

			// Just below the next component's bottom edge, so that component becomes the
			// "previous" neighbour and the note lands after it.
			calculateTimeAndOffset(comp.note, r.y + r.height);
		}
	}


	/**
	 * Handles a edit not type action for a specific note component. The meaning of the
	 * <i>location</i> parameter is defined by the {@code edit} method of the
	 * {@code NoteComponent} class.
	 * 
	 * @param comp the note component for which this action is being called
	 * @param location the location in the note editor to move the caret
	 */
	private void doEditAction(NoteComponent comp, int location)
	{
		comp.edit(location);
	}


	/**
	 * Handles a edit note type action for a specific note component. This method is called
	 * when a character is pressed for a currently selected note component.
	 * 
	 * @param comp the note component for which this action is being called
	 * @param e the key event representing the key pressed that gives rise to this action
	 * @see NoteComponent#insert
	 */
	private void doEditAction(NoteComponent comp, KeyEvent e)
	{
		comp.insert(e);
	}


	/**
	 * Updates the assets used to display the currently playing note. This method is called
	 * by the time monitor thread to indicate the next component which should be shown as
	 * being currently selected from the time monitor.
	 * <p>
	 * Only one note component can be flagged as the currently officially selected compoent
	 * of the time monitor.
	 * 
	 * @param comp the note component being currently played
	 */
	private synchronized void playNoteComponent(NoteComponent comp)
	{
		NoteComponent oldComp = playedNoteComponent;

		if (oldComp != comp)
		{
			playedNoteComponent = comp;

			if (oldComp != null)
				oldComp.repaint();

			if (playedNoteComponent != null)
			{
				// The newly played component is scrolled into view, so playback follows the
				// slideshow.
				scrollRectToVisible(comp.getBounds());
				playedNoteComponent.repaint();
			}
		}
	}


	/**
	 * Computes the time or offset value for the note object provided. The offset value is
	 * computed relative to the previous note. If the note provided is dragged by the mouse
	 * to a position before or after another note, the note provided and the one
	 * immediately before or after it have their time changed to reflect the new lacation
	 * of the one provided.
	 * <p>
	 * New notes are inserted at a time that is some proportion between the preceeding and
	 * following notes. If there are current notes are too close to a neighboring note,
	 * they are all shifted by a few milliseconds to make room for the new note
	 * 
	 * @param note the note whose time and offset are to be recalculated
	 * @param y the location above which the note should be inserted
	 */
	private void calculateTimeAndOffset(Note note, int y)
	{
		NoteComponent[] comps = getNoteComponentsAt(y, note);
		NoteComponent prevComp = comps[0];
		NoteComponent nextComp = comps[1];
		Rectangle b1 = (prevComp != null) ? prevComp.getBounds() : null;
		Rectangle b2 = (nextComp != null) ? nextComp.getBounds() : null;

		if ((prevComp == null) && (nextComp == null))
		{
			// Without neighbours there is no time reference, so only the offset from the top
			// margin is recorded and the note's time is left unchanged.
			note.setOffset(y - getNotesLayout().getMargin().top);
		}

		else if ((prevComp != null) && (nextComp != null))
		{
			// compute a time based on the between proportion

			long t1 = prevComp.note.getTime();
			long t2 = nextComp.note.getTime();

			// adjust time of after note to get space

			if ((t2 - t1) < 2)
			{
				changeTime(nextComp.note, 2 - (t2 - t1));
				t2 = nextComp.note.getTime();
			}

			// set the time of the note being added

			float prop = ((float)y - b1.y) / ((float)b2.y - b1.y);
			long t = t1 + (long)(prop * (t2 - t1));

			if (t == t1)
				t++;
			else if (t == t2)
				t--;

			note.setTime(t);

			// set offset to be the discance between the preceeding note and this one

			int off = Math.max(y - (b1.y + b1.height + getNotesLayout().getVerticalGap()), 0);

			note.setOffset(off);
		}

		else if (prevComp != null)
		{
			// compute a time based on the current time of the slide show

			long t = timeProvider.getTime();

			long t1 = prevComp.note.getTime();

			if ((t == Long.MIN_VALUE) || (t <= t1))
				t = t1 + 1000;

			note.setTime(t);

			// set offset to be the discance between the preceeding note and this one

			int off = Math.max(y - (b1.y + b1.height + getNotesLayout().getVerticalGap()), 0);

			note.setOffset(off);
		}

		else if (nextComp != null)
		{
			// compute a time based on the current time of the slide show

			long t = timeProvider.getTime();

			long t2 = nextComp.note.getTime();

			// A slideshow time at or after the next note would place this note behind it, so the
			// note goes 1000 ms before the next note instead.
			if ((t == Long.MIN_VALUE) || (t >= t2))
				t = t2 - 1000;

			note.setTime(t);

			// set offset to be the discance between the top of the editor and this note

			note.setOffset(y - getNotesLayout().getMargin().top);
		}
	}


	/**
	 * Changes the time of a note specified and all the following notes by the number of
	 * millisecond provided. The times are updated for all effected notes different to the
	 * one provided whose resulting times would be too close to the one addeed to support
	 * addition of new notes.
	 * 
	 * @param note the note whose time is to be increased
	 * @param timeChange the number of milliseconds to add to the vent's time
	 */
	private void changeTime(Note note, long timeChange)
	{
		synchronized (document)
		{
			int count = document.getNoteCount();
			int i = document.getNoteIndex(note);
			i++;

			ArrayList notes = new ArrayList();
			Note thisNote = note;
			Note nextNote = (i < count) ? document.getNote(i) : null;

			while (true)
			{
				// Inserting at index 0 reverses the list, so the loop below shifts the latest
				// affected note first and the given note last.
				notes.add(0, thisNote);

				if (nextNote == null)
					break;

				// A following note joins the shift only if the shifted time would reach or pass
				// it. For example, with times 10, 11, 12 and a change of 2, all three notes move,
				// to 12, 13 and 14. With times 10, 20 and a change of 2, only the first note
				// moves.
				if (thisNote.getTime() + timeChange >= nextNote.getTime())
				{
					i++;
					thisNote = nextNote;
					nextNote = (i < count) ? document.getNote(i) : null;
				}
				else
				{
					break;
				}
			}

			for (Iterator itr = notes.iterator(); itr.hasNext();)
			{
				Note n = (Note)itr.next();

				n.setTime(n.getTime() + timeChange);
			}
		}
	}


	/**
	 * Processes mouse events that indicate a user request for a new note.
	 * 
	 * @param e the mouse event being processed
	 */
	protected void processMouseEvent(MouseEvent e)
	{
		switch (e.getID())
		{
			case MouseEvent.MOUSE_PRESSED:

				if (document != null)
				{
					// An empty selected note is flagged so that it is removed when the new note
					// takes the focus.
					if ((selectedNoteComponent != null) && (selectedNoteComponent.note.isEmpty()))
						selectedNoteComponent.removeOnFocusLoss();

					TextNote n = new TextNote();

					n.setAuthor(author);

					calculateTimeAndOffset(n, e.getY());

					noteToSelect = n;
					document.addNote(n);
				}
				break;
		}

		super.processMouseEvent(e);
	}


	/**
	 * Implementation method from the {@code Scrollable} interface.
	 * 
	 * @param size the preferred size of the viewport that views this component
	 * @see javax.swing.Scrollable
	 */
	public void setPreferredScrollableViewportSize(Dimension size)
	{
		preferredViewportSize = size;
	}


	/**
	 * Implementation method from the {@code Scrollable} interface that returns the
	 * preferred scroll size for this component.
	 * 
	 * @return the preferred size of the viewport that views this component
	 * @see javax.swing.Scrollable
	 */
	public Dimension getPreferredScrollableViewportSize()
	{
		return (preferredViewportSize != null) ? preferredViewportSize : getPreferredSize();
	}


	/**
	 * Implementation method from the {@code Scrollable} interface.
	 * 
	 * @param visibleRect
	 * @param orientation
	 * @param direction
	 * @return the scrolling increment in pixels
	 * @see javax.swing.Scrollable
	 */
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		if (orientation == SwingConstants.VERTICAL)
			return 16;

		return 100;
	}


	/**
	 * Implementation method from the {@code Scrollable} interface.
	 * 
	 * @param visibleRect
	 * @param orientation
	 * @param direction
	 * @return the block viewing increment in pixels
	 * @see javax.swing.Scrollable
	 */
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		if (orientation == SwingConstants.VERTICAL)
		{
			int unit = getScrollableUnitIncrement(visibleRect, orientation, direction);

			// The vertical block step is a whole number of unit steps. For example, a 410 px view
			// gives 410 / 16 = 25, so 25 * 16 = 400 px.
			return (unit > 0) ? (Math.max(unit, visibleRect.height / unit) * unit) : visibleRect.height;
		}

		return visibleRect.width;
	}


	/**
	 * Implementation method from the {@code Scrollable} interface.
	 * 
	 * @return the preferred tracking size for width
	 * @see javax.swing.Scrollable
	 */
	public boolean getScrollableTracksViewportWidth()
	{
		return true;
	}


	/**
	 * Implementation method from the {@code Scrollable} interface.
	 * 
	 * @return the preferred tracking size for height
	 * @see javax.swing.Scrollable
	 */
	public boolean getScrollableTracksViewportHeight()
	{
		return false;
	}


	/**
	 * Lays out this component but does not lay out its children if a note component is
	 * being move by dragging it with the mouse cursor.
	 * 
	 * @see com.dormelio.groupware.notes.module.NotesEditor.NoteComponent
	 */
	public void doLayout()
	{
		// While a note is being dragged, layout is skipped so that the dragged note keeps its
		// manual position.
		if (!draggingNoteComponent)
			super.doLayout();
	}


	/**
	 * Component implementation for displaying an entry of a notes document.
	 * 
	 * @see com.dormelio.groupware.notes.module.NotesDocument
	 */
	class NoteComponent
		extends JComponent
	{
		/**
		 * Radius of the corners of the selection rectangle.
		 */
		private final int ARC_SIZE = 8;

		/**
		 * Width of the left mouse arrow shown when this component is being played.
		 */
		private final int ARROW_SIZE = 16;

		/**
		 * The note being rendered by this component.
		 */
		Note note;

		/**
		 * Label value containing the note author's name.
		 */
		JLabel authorLabel;

		/**
		 * Component used for displaying {@code ImageNote} data.
		 * 
		 * @see com.dormelio.groupware.notes.module.ImageNote
		 */
		private JLabel imagePane;

		/**
		 * Component used for displaying {@code TextNote} data.
		 * 
		 * @see com.dormelio.groupware.notes.module.TextNote
		 */
		private JEditorPane editorPane;

		/**
		 * The location where this component was located when the user most recently grabbed
		 * it with the mouse.
		 */
		private Point oldLocation;

		/**
		 * The anchor location for a drag of this note with the mouse.
		 */
		private Point dragAnchor;

		/**
		 * Flag indicating if this component should be removed if focus is ever lost on it.
		 */
		boolean removeOnFocusLoss = false;


		/**
		 * Creates a new {@code NoteComponent} instance.
		 * 
		 * @param note the note to be rendered by this component
		 */
		public NoteComponent(Note note)
		{
			this.note = note;

			// set up this component's layout and borders

			setLayout(new BorderLayout(0, 0));
			// The left border keeps the content clear of the annotation margin drawn by the
			// editor.
			setBorder(BorderFactory.createEmptyBorder(1, leftMargin + 1, 2, 2));
			setCursor(handCursor);

			// add the author label

			authorLabel = new JLabel();

			Font f = authorLabel.getFont();
			// The author label is 4 points smaller than the default, with a floor of 9. For
			// example, 12 gives 9 and 14 gives 10.
			int fsize = Math.max(f.getSize() - 4, 9);

			authorLabel.setFont(new Font(f.getName(), Font.PLAIN, fsize));
			authorLabel.setForeground(Color.GRAY);

			add(authorLabel, BorderLayout.NORTH);

			// initialize the author label value

			String auth = note.getAuthor();

			if ((auth != null) && (auth.length() != 0))
				authorLabel.setText(auth);

			if (note.isEmpty())
				authorLabel.setVisible(false);

			// add a component for viewing/editing the note

			if (note instanceof ImageNote)
			{
				ImageNote inote = (ImageNote)note;

				imagePane = new JLabel();

				Image im = inote.getImage();

				if (im != null)
					imagePane.setIcon(new ImageIcon(im));

				add(imagePane, BorderLayout.CENTER);
			}

			else if (note instanceof TextNote)
			{
				TextNote tnote = (TextNote)note;

				// editor pane that passes text gestures to the notes editor and marks this
				// component as the edited one when it gains focus

				editorPane = new JEditorPane()
				{
					protected void processKeyEvent(KeyEvent e)
					{
						// Enter and Escape are intercepted before the pane's key bindings. Other
						// keys go on to normal text editing.
						if (!(handleTextGesture(e, NoteComponent.this)))
							super.processKeyEvent(e);
					}

					protected void processFocusEvent(FocusEvent e)
					{
						if (e.getID() == FocusEvent.FOCUS_GAINED)
						{
							// Focus inside the text marks this component as edited. This switches
							// its painting and keeps its full height and author label visible.
							editedNoteComponent = NoteComponent.this;
							NoteComponent.this.revalidate();
							NoteComponent.this.repaint();
						}

						super.processFocusEvent(e);
					}
				};

				if (tnote.getDocument() instanceof TextParserStyledDocument)
				{
					HyperlinkMouseHandler h = new HyperlinkMouseHandler();

					editorPane.addMouseMotionListener(h);
					editorPane.addMouseListener(h);
				}

				editorPane.setOpaque(false);
				// null makes the pane inherit traversal keys from its ancestors instead of using
				// its own set.
				editorPane.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
				editorPane.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);

				InputMap imap = editorPane.getInputMap();

				// Plain Enter is taken by handleTextGesture to create a new note, so Alt+Enter is
				// the way to insert a line break.
				imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
														  InputEvent.ALT_MASK),
						   DefaultEditorKit.insertBreakAction);

				editorPane.setContentType(tnote.getContentType());

				Document doc = tnote.getDocument();

				editorPane.setDocument(doc);
				editorPane.setCaretPosition(doc.getLength());

				EditorKit kit = editorPane.getEditorKit();

				// installed styled editor actions

				if ((kit instanceof StyledEditorKit) && (doc instanceof StyledDocument))
				{
					// force the editor to show characters in the right font

					if (tnote.isEmpty())
					{
						StyledEditorKit skit = (StyledEditorKit)kit;
						StyledDocument sdoc = (StyledDocument)doc;
						MutableAttributeSet attrs = skit.getInputAttributes();

						f = editorPane.getFont();

						StyleConstants.setFontFamily(attrs, f.getFamily());
						StyleConstants.setFontSize(attrs, f.getSize());
						StyleConstants.setItalic(attrs, (f.getStyle() & Font.ITALIC) != 0);
						StyleConstants.setBold(attrs, (f.getStyle() & Font.BOLD) != 0);
						StyleConstants.setForeground(attrs, editorPane.getForeground());

						// The range runs one past the length to cover the document's trailing
						// newline, so the first typed characters use the editor's font and colour.
						sdoc.setCharacterAttributes(0, sdoc.getLength() + 1, attrs, false);
					}

					ActionMap amap = editorPane.getActionMap();
					// This is the platform menu shortcut modifier, such as Ctrl or Command.
					int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
					Action act;
					String actName;

					// The shared static actions act on whichever editor pane is the event source
					// or has focus. This lets every note component use the same instances.
					act = boldAction;
					actName = (String)act.getValue(Action.NAME);
					imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_B, mask), actName);
					amap.put(actName, act);

					act = italicAction;
					actName = (String)act.getValue(Action.NAME);
					imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_I, mask), actName);
					amap.put(actName, act);

					act = underlineAction;
					actName = (String)act.getValue(Action.NAME);
					imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_U, mask), actName);
					amap.put(actName, act);

					act = increaseFontSizeAction;
					actName = (String)act.getValue(Action.NAME);
					imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, mask), actName);
					imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, mask), actName);
					imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, mask), actName);
					amap.put(actName, act);

					act = decreaseFontSizeAction;
					actName = (String)act.getValue(Action.NAME);
					imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, mask), actName);
					imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, mask), actName);
					imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, mask), actName);
					amap.put(actName, act);
				}

				add(editorPane, BorderLayout.CENTER);
			}

			// set event mask to get focus, key, mouse and mouse motion events directly

			enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}


		/**
		 * Requests the focus be assigned directly on the editor pane immediately. The
		 * caller assumes that this component has focus.
		 */
		public void requestFocusInEditor()
		{
			if (editorPane != null)
				editorPane.requestFocus();
		}


		/**
		 * Draws the background of this component. For the non-edited note entries, this
		 * method draws a round rect to show that the component is selected. The round rect
		 * does not encompass the left margin.
		 */
		protected void paintComponent(Graphics g)
		{
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			Rectangle b = getBounds();

			if (editedNoteComponent == this)
			{
				g.setColor(Color.LIGHT_GRAY);
				g.drawRoundRect(0, 0, b.width - 1, b.height - 1, ARC_SIZE, ARC_SIZE);
			}

			else if (playedNoteComponent == this)  // also covers the scenario where this component is the selected one
			{
				// Compute positions for polygon points based on the size of this component, the gap and
				// arrow size.

				int[] xs;
				int[] ys;

				// Components taller than two arrow heights get a stem down their full height
				// ending in an arrow head. Shorter ones get only the head, which is ARROW_SIZE (16
				// px) tall.
				if (b.height > (2 * ARROW_SIZE))
				{
					int x0 = 0;
					// b.x is the layout's left margin, so the marker fills the annotation margin
					// less a 4 px gap. For example, 23 - 4 - 4 = 15 px wide.
					int x3 = leftMargin - b.x - 4;
					int x1 = x0 + 2;
					int x2 = x3 / 2;

					int y0 = 0;
					int y4 = ARROW_SIZE;
					int y2 = y4 / 2;
					int y1 = y0 + 4;
					int y3 = y4 - 4;
					int y5 = b.height - 1;

					xs = new int[] {
										x0, x2, x2, x3, x2, x2, x1, x1, x0
								   };

					ys = new int[] {
									   y1, y1, y0, y2, y4, y3, y3, y5, y5
								   };
				}
				else
				{
					int x0 = 0;
					int x2 = leftMargin - b.x - 4;
					int x1 = x2 / 2;

					int y0 = 0;
					int y4 = ARROW_SIZE;
					int y2 = y4 / 2;
					int y1 = y0 + 4;
					int y3 = y4 - 4;

					xs = new int[] {
										x0, x1, x1, x2, x1, x1, x0
								   };

					ys = new int[] {
									   y1, y1, y0, y2, y4, y3, y3
								   };
				}

				// Fill the inside of the polygon.

				if (selectedNoteComponent == this)
					g.setColor(UIManager.getColor("EditorPane.selectionBackground"));
				else
					g.setColor(Color.LIGHT_GRAY);

				g.fillPolygon(xs, ys, xs.length);

				// Draw the outline of the polygon.

				g.setColor(Color.GRAY);
				g.drawPolygon(xs, ys, xs.length);
			}
			else if (selectedNoteComponent == this)
			{
				g.setColor(UIManager.getColor("EditorPane.selectionBackground"));
				g.fillRoundRect(0, 0, leftMargin - b.x - 4, b.height - 1, ARC_SIZE, ARC_SIZE);
				g.setColor(Color.LIGHT_GRAY);
				g.drawRoundRect(0, 0, leftMargin - b.x - 4, b.height - 1, ARC_SIZE, ARC_SIZE);
			}
			else
			{
				g.setColor(Color.LIGHT_GRAY);
				g.drawRoundRect(0, 0, leftMargin - b.x - 4, b.height - 1, ARC_SIZE, ARC_SIZE);
			}
		}


		/**
		 * Computes the preferred size for this component. This value is determined by
		 * looking at the size required by any rendering component, and at the size of the
		 * annotation header if there is one.
		 * 
		 * @return the preferred size of this component
		 */
		public Dimension getPreferredSize()
		{
			// determine if the header should be shown based on whether the notes
			// are all from the same author

			if (uniqueAuthor)
			{
				if (authorLabel.isVisible())
					authorLabel.setVisible(false);
			}
			else if ((editedNoteComponent != this) && (note.isEmpty()))
			{
				if (authorLabel.isVisible())
					authorLabel.setVisible(false);
			}
			else if (!(authorLabel.isVisible()))
			{
				authorLabel.setVisible(true);
			}

			// compute the actual preferred size

			Dimension ps = super.getPreferredSize();

			// adjust the preferred height for the case when there is a empty note

			if ((editedNoteComponent != this) && (note.isEmpty()))
				ps = new Dimension(ps.width, 8);

			// return the preferred size

			return ps;
		}


		/**
		 * Moves the caret in this component to a position and gives this component the
		 * input focus. This method is called from the editor as a result of moving focus
		 * to this component using the left or right arrow keys.
		 * 
		 * @param location the location of the caret in the rendering component, or -1 for
		 *            the end of the text
		 */
		public void edit(int location)
		{
			if (editorPane != null)
			{
				// A location of -1 means the end of the text, and 0 means the start. The selection
				// is collapsed onto the caret.
				int pos = (location == -1) ? editorPane.getDocument().getLength() : location;

				editorPane.setCaretPosition(pos);
				editorPane.setSelectionStart(pos);
				editorPane.setSelectionEnd(pos);
				editorPane.requestFocus();
			}
		}


		/**
		 * Inserts the character represented by the key event provided into this component
		 * at the current caret position and transfers focus to this component.
		 * 
		 * @param e the key event representing the character to insert into this component
		 * @see NoteComponent#processKeyEvent
		 */
		public void insert(KeyEvent e)
		{
			if (editorPane != null)
			{
				editorPane.dispatchEvent(e);

				// Focus moves to the pane only once the typed character arrives. Pressed and
				// released events are just forwarded.
				if (e.getID() == KeyEvent.KEY_TYPED)
					editorPane.requestFocus();
			}
		}


		/**
		 * Clears all of the note data responsible for this component. This is the action
		 * taken when a request is made to delete this note and it is the only one in the
		 * document.
		 */
		public void clear()
		{
			if (editorPane != null)
			{
				try
				{
					Document doc = editorPane.getDocument();

					doc.remove(0, doc.getLength());
				}
				catch (BadLocationException ex)
				{
					Debug.error(this, "clear", ex.toString());
				}
			}
			else if (imagePane != null)
			{
				imagePane.setIcon(null);
			}

			authorLabel.setVisible(false);
		}


		/**
		 * Returns a flag indicating if the user is in the process of entering a list in
		 * this component.
		 * 
		 * @return true if the user is entering a list
		 */
		public boolean isEnteringList()
		{
			String txt;

			try
			{
				Document doc = editorPane.getDocument();

				txt = doc.getText(0, doc.getLength());

				if (txt == null)
					return false;
			}
			catch (BadLocationException ex)
			{
				return false;
			}

			int st = editorPane.getSelectionStart();
			String subtxt = txt.substring(0, st);
			int sublen = subtxt.length();

			// determine what the line is

			String line;
			int pos = subtxt.lastIndexOf('\n');

			if (pos != -1)
				line = subtxt.substring(pos + 1);
			else
				line = subtxt;

			// The caret is at the end and the current line is empty, meaning Enter was just
			// pressed on a blank list line. That newline is removed and false is returned, so this
			// Enter ends the list and creates a new note.
			if ((line.length() == 0) && (txt.length() == sublen))
			{
				try
				{
					editorPane.getDocument().remove(st - 1, 1);
				}
				catch (BadLocationException ex)
				{
					Debug.log(this, "isEnteringList", ex.toString());
				}

				return false;
			}

			line = line.trim();

			// From here the line is non-empty after trimming, which the charAt(0) in
			// isBulletedLine relies on.
			if (line.length() == 0)
				return false;

			// test if the line is a bulleted line

			if (isBulletedLine(line))
				return true;

			// test if the line is a numbered line

			if (isNumberedLine(line))
				return true;

			return false;
		}


		/**
		 * Returns a flag indicating if the text provided is presented by the first
		 * character of the line as a bulleted point. The caret for this test is the index
		 * position 0 in the line.
		 * 
		 * @param line the current line of text
		 * @return true if the line is bulleted
		 * @see com.dormelio.groupware.notes.module.NotesEditor#BULLET_CHARACTERS
		 */
		private boolean isBulletedLine(String line)
		{
			return (BULLET_CHARACTERS.indexOf(line.charAt(0)) != -1);
		}


		/**
		 * Returns a flag indicating if the text provided begins with a number followed by
		 * a numbering character.
		 * 
		 * @param line the current line of text
		 * @return true if the line is numbered
		 * @see com.dormelio.groupware.notes.module.NotesEditor#NUMBERED_BULLET_CHARACTERS
		 */
		private boolean isNumberedLine(String line)
		{
			for (int i = 0; i < NUMBERED_BULLET_CHARACTERS.length(); i++)
			{
				char bullet = NUMBERED_BULLET_CHARACTERS.charAt(i);
				int pos = line.indexOf(bullet);

				if (pos == -1)
					continue;

				try
				{
					// The text before the numbering character must be an integer. For example,
					// "12. x" and "3)" match, while "1.5" and "a. x" do not.
					Integer.parseInt(line.substring(0, pos));

					// only numbered if the numbering character is followed by space or nothing

					if ((pos + 1 < line.length()) && !(Character.isWhitespace(line.charAt(pos + 1))))
						continue;

					return true;
				}
				catch (NumberFormatException ex)
				{
					continue;
				}
			}

			return false;
		}


		/**
		 * Sets the flag indicating that this component should be removed from the editor
		 * when it gets its first focus lost event.
		 */
		public void removeOnFocusLoss()
		{
			removeOnFocusLoss = true;
		}


		/**
		 * Processes mouse events for this component. This method is only called for those
		 * events managed by the parent. All other events are managed by the text
		 * component.
		 * 
		 * @param e
		 */
		protected void processMouseEvent(MouseEvent e)
		{
			switch (e.getID())
			{
				case MouseEvent.MOUSE_PRESSED:

					// While the text is being edited, a press goes to the text without pulling
					// focus back to the note component.
					if (editedNoteComponent != this)
						requestFocus();

					oldLocation = getLocation();
					dragAnchor = e.getPoint();

					setCursor(grabCursor);
					break;

				case MouseEvent.MOUSE_RELEASED:

					setCursor(handCursor);

					Point loc = getLocation();

					// Only a vertical move changes order. A press and release without moving keeps
					// the note's time and offset.
					if (loc.y != oldLocation.y)
					{
						oldLocation = null;
						dragAnchor = null;

						calculateTimeAndOffset(note, loc.y);
					}

					break;
			}

			super.processMouseEvent(e);
		}


		/**
		 * Processes mouse motion events for this component. This is only used to support
		 * dragging the note vertically to rearrange the notes, all other position change
		 * is handled using keyboard shortcuts.
		 * 
		 * @param e
		 */
		protected void processMouseMotionEvent(MouseEvent e)
		{
			switch (e.getID())
			{
				case MouseEvent.MOUSE_DRAGGED:

					Point pos = getLocation();

					int y = pos.y + e.getY() - dragAnchor.y;

					// The dragged component is moved directly and never placed above the top
					// margin. Its time is recalculated only on release.
					setLocation(pos.x, Math.max(y, getNotesLayout().getMargin().top));

					// move the component without laying it out or causing the scroll
					// pane to fix the location

					draggingNoteComponent = true;
					NotesEditor.this.scrollRectToVisible(getBounds());
					draggingNoteComponent = false;
					break;
			}

			super.processMouseMotionEvent(e);
		}


		/**
		 * Processes key events for this component. If the key event does not represent a
		 * note gesture, it is processed by the default component handling.
		 * 
		 * @param e
		 * @see NoteComponent#insert
		 */
		protected void processKeyEvent(KeyEvent e)
		{
			if (!(handleNoteGesture(e, this)))
				super.processKeyEvent(e);
		}


		/**
		 * Processes focus events for this component. This is necessary for determining when
		 * this component is currently selected. This method sets the view's component to
		 * be the last component with focus.
		 * 
		 * @param e
		 */
		protected void processFocusEvent(FocusEvent e)
		{
			switch (e.getID())
			{
				case FocusEvent.FOCUS_GAINED:

					// Selecting another note discards the previously selected note if it is still
					// empty.
					if ((selectedNoteComponent != null) && (selectedNoteComponent != this) && (selectedNoteComponent.note.isEmpty()))
						document.removeNote(selectedNoteComponent.note);

					selectedNoteComponent = this;
					// Focus on the component itself means "selected", not "edited". The editor
					// pane's focus handler sets the edited state.
					editedNoteComponent = null;
					repaint();
					NotesEditor.this.scrollRectToVisible(getBounds());
					break;

				case FocusEvent.FOCUS_LOST:

					// A note flagged for removal is still kept if it is the only note, because the
					// document must keep at least one note.
					if ((document != null) && (document.getNoteCount() != 1) && removeOnFocusLoss)
					{
						document.removeNote(note);
					}
					else
					{
						repaint();
					}
					break;
			}

			super.processFocusEvent(e);
		}
	}


	/**
	 * Action for changing the font size of selected characters.
	 */
	private static class ChangeFontSizeAction
		extends StyledEditorKit.StyledTextAction
	{
		/**
		 * Flag used to indicate that the font size is to be increased.
		 */
		public static final int INCREASE = 1;

		/**
		 * Flag used to indicate that the font size is to be decreased.
		 */
		public static final int DECREASE = 2;

		/**
		 * The change code associated with this action.
		 */
		private int change;


		/**
		 * Creates a new instance of {@code ChangeFontSizeAction}.
		 * 
		 * @param name the name of the action
		 * @param change the change code associated with this font action, either INCREASE
		 *            or DECREASE
		 */
		public ChangeFontSizeAction(String name, int change)
		{
			super(name);

			this.change = change;
		}


		/**
		 * Handles the action request.
		 * 
		 * @param e the action event
		 */
		public void actionPerformed(ActionEvent e)
		{
			JEditorPane editor = getEditor(e);

			if (editor != null)
			{
				StyledEditorKit kit = getStyledEditorKit(editor);
				MutableAttributeSet attr = kit.getInputAttributes();
				int size = StyleConstants.getFontSize(attr);

				switch (change)
				{
					case INCREASE:
						size++;
						break;

					case DECREASE:
						// Font size never drops below 1, and at 1 a decrease does nothing. The
						// size is read from the input attributes at the caret.
						if (size > 1)
							size--;
						else
							return;
						break;

					default:
						return;
				}

				SimpleAttributeSet sas = new SimpleAttributeSet();

				StyleConstants.setFontSize(sas, size);
				setCharacterAttributes(editor, sas, false);
			}
		}
	}


	/**
	 * Layout manager for {@code NoteComponent}s that supports offset relative to
	 * arbitrary time intervals between the components.
	 * 
	 * @see com.dormelio.groupware.notes.module.NotesEditor.NoteComponent
	 */
	private class NotesLayout
		implements LayoutManager
	{
		/**
		 * Margins to leave on this component.
		 */
		private Insets margin;

		/**
		 * Vertical gap between components.
		 */
		private int verticalGap;


		/**
		 * Creates a new {@code NotesLayout} instance.
		 * 
		 * @param margin the margins to use on this component
		 * @param verticalGap the vertical gap between managed components
		 */
		public NotesLayout(Insets margin, int verticalGap)
		{
			this.margin = margin;
			this.verticalGap = verticalGap;
		}


		/**
		 * Returns the margin around components.
		 * 
		 * @return the border insets
		 */
		public Insets getMargin()
		{
			return margin;
		}


		/**
		 * Gets the vertical gap between components.
		 * 
		 * @return the vertical gap between components
		 */
		public int getVerticalGap()
		{
			return verticalGap;
		}


		/**
		 * Adds the specified component to the layout, using the specified constraint.
		 * 
		 * @param name
		 * @param comp the component to be added
		 */
		public void addLayoutComponent(String name, Component comp)
		{
		}


		/**
		 * Removes the specified component from the layout.
		 * 
		 * @param comp
		 */
		public void removeLayoutComponent(Component comp)
		{
		}


		/**
		 * Calculates the preferred size dimensions for the specified container, using the
		 * current components in it.
		 * 
		 * @param container the container for which the preferred size is being queried
		 * @return the dimension information for the container size
		 */
		public Dimension preferredLayoutSize(Container container)
		{
			Dimension s = container.getSize();
			Insets ins = container.getInsets();
			// The width follows the current container width, since the editor tracks the viewport
			// width.
			Dimension ps = new Dimension(s.width, margin.top);

			if (document != null)
			{
				synchronized (document)
				{
					Note[] notes = document.getNotes();

					for (int i = 0; i < notes.length; i++)
					{
						NoteComponent ncomp = getNoteComponent(notes[i]);

						if (ncomp != null)
						{
							ps.height += ncomp.note.getOffset();

							Dimension cps = ncomp.getPreferredSize();

							ps.height += cps.height;

							if (i + 1 < notes.length)
								ps.height += verticalGap;
						}
					}
				}

				ps.height += margin.bottom;
				ps.height += margin.top;
			}

			return ps;
		}


		/**
		 * Calculates the minimum size dimensions for the specified container, using the
		 * current components in it.
		 * 
		 * @param container the container for which the minimum size is being queried
		 * @return the dimension information for the container size
		 */
		public Dimension minimumLayoutSize(Container container)
		{
			return preferredLayoutSize(container);
		}


		/**
		 * Positions the components in the specified container.
		 * 
		 * @param container the container holding the components
		 */
		public void layoutContainer(Container container)
		{
			if (document == null)
				return;

			synchronized (document)
			{
				Dimension s = container.getSize();
				Insets ins = container.getInsets();
				int w = s.width - ins.left - ins.right - margin.left - margin.right;
				int y = margin.top;
				int x = margin.left;
				Note[] notes = document.getNotes();

				for (int i = 0; i < notes.length; i++)
				{
					Note n = notes[i];
					NoteComponent ncomp = getNoteComponent(n);

					if (ncomp != null)
					{
						int h = ncomp.getPreferredSize().height;

						// Each note sits at the previous note's bottom plus the gap plus its own
						// offset. For example, top margin 4, height 20, gap 6 and offset 0 put the
						// next note at y = 30.
						y += ncomp.note.getOffset();
						ncomp.setBounds(x, y, w, h);
						y += h + verticalGap;
					}
				}
			}
		}
	}
}
