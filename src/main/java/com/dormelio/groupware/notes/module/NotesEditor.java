/*
 * Shows the notes of a NotesDocument as a vertical stack of NoteComponent children and turns mouse
 * presses, keys, drags and focus changes into new, moved or removed notes. NotesLayout places
 * components in document order, each shifted down by its note's offset. Times for new or moved
 * notes are interpolated from neighbouring notes, and changeTime first pushes later notes forward
 * when neighbours are too close. setDocument must come before any input or time monitoring: it
 * registers the document listener and queues component creation on the event queue. noteToSelect
 * carries the note to focus from the action that creates it to addNewNoteComponent, and the
 * document's monitor guards both layout and time changes.
 */
package com.dormelio.groupware.notes.module;

import com.dormelio.groupware.notes.module.event.FontSizeChangeEvent;
import com.dormelio.groupware.notes.module.event.FontSizeChangeListener;
import com.dormelio.groupware.notes.module.text.NotesResizableText;
import com.dormelio.groupware.notes.module.text.ResizeableText;
import com.dormelio.gui.event.PopupGestureHandler;
import com.dormelio.util.LightweightTimer;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

/**
 * A Scrollable that tracks the viewport width but keeps its own height, so an enclosing scroll
 * pane only scrolls vertically.
 */
class NotesEditor extends JComponent implements Scrollable
{
	/**
	 * Name given to every FontSizeAction created when the text resizer reports a new size.
	 */
	private static final String FONT_SIZE_ACTION = "font-size-action";

	/**
	 * Source of the current session time; every caller here treats Long.MIN_VALUE as "no time
	 * available".
	 */
	public interface TimeProvider
	{
		long getTime();
	}

	private TimeProvider timeProvider;

	/**
	 * Both cursors are handed to each NoteComponent created in addNewNoteComponent.
	 */
	private Cursor handCursor;

	private Cursor grabCursor;

	private NotesDocument document;

	/**
	 * Width in pixels of the panel-coloured strip painted on the left; notes are placed by
	 * NotesLayout's own margin, not by this value.
	 */
	private int leftMargin = 23;

	private String author;

	/**
	 * Set by the focus listener whenever a note component or its editor pane gains focus.
	 */
	private NoteComponent selectedNoteComponent;

	/**
	 * Set only when a note's editor pane gains focus; focus on the component alone leaves it
	 * unchanged.
	 */
	private NoteComponent editedNoteComponent;

	/**
	 * Component highlighted by the time monitor; swapped only while holding playbackLock.
	 */
	private NoteComponent playedNoteComponent;

	/**
	 * Note created by an editor action whose component should take focus once built;
	 * addNewNoteComponent clears it after requesting focus.
	 */
	private Note noteToSelect = null;

	/**
	 * Last time handled by syncView, so a poll that returns an unchanged time does no lookup.
	 */
	private long lastPlayTime;

	/**
	 * While true, doLayout does nothing, so a component moved by a drag stays where the drag put
	 * it.
	 */
	private boolean draggingNoteComponent = false;

	private ResizeableText textResizer;

	private MouseListener textResizePopupListener;

	private MouseMotionListener componentDragListener;

	private PropertyChangeListener documentListener;

	private Object playbackLock = new Object();

	/**
	 * Drives syncView on each tick; started by startTimeMonitor and cancelled by stopTimeMonitor.
	 */
	private LightweightTimer timeMonitor = new LightweightTimer(new Runnable()
	{
		public void run()
		{
			syncView();
		}
	});

	/**
	 * When null, getPreferredScrollableViewportSize falls back to the preferred size.
	 */
	private Dimension preferredViewportSize;

	public NotesEditor(TimeProvider timeProvider, Cursor handCursor, Cursor grabCursor)
	{
		this.timeProvider = timeProvider;
		this.handCursor = handCursor;
		this.grabCursor = grabCursor;
		documentListener = new NotesEditorChangeListener(this);
		// Margins of 4 pixels on top, left and right and 200 at the bottom, with a 6-pixel gap
		// between notes; the bottom margin leaves background below the last note, where a press
		// adds a note.
		setLayout(new NotesLayout(new Insets(4, 4, 200, 4), 6));
		// Makes processMouseEvent receive presses on the editor's own background, which is where
		// new notes are created.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);

		// Must run before the popup is built, because the popup is given textResizer.
		initTextResizer();
		// The same popup listener is later added to every note component, so the font menu works
		// on notes and on the background alike.
		textResizePopupListener = new PopupGestureHandler(new NotesFontResizePopup(textResizer));
		componentDragListener = new ComponentDragMouseListener();
		addMouseListener(textResizePopupListener);
	}

	protected ResizeableText getTextResizer()
	{
		return textResizer;
	}

	/**
	 * Builds a component for one note and wires the shared popup and drag listeners plus its own
	 * key and focus listeners. The component is appended to the child list; its on-screen position
	 * comes from NotesLayout, which walks notes in document order rather than child order.
	 */
	protected void addNewNoteComponent(Note note)
	{
		// Decides whether the new component shows its author label.
		boolean isUnique = isUniqueAuthor(document, note);

		NoteComponent ncomp = new NoteComponent(note, handCursor, grabCursor, textResizer.getTextSize(),
											isUnique);
		ncomp.addMouseListener(textResizePopupListener);
		ncomp.addMouseMotionListener(componentDragListener);
		ncomp.addKeyListener(new NotesKeyListener());
		ncomp.addFocusListener(new NotesFocusListener());
		add(ncomp);
		// Only the note marked by the action that created it takes focus; other notes are added
		// silently.
		if (note == noteToSelect) {
			noteToSelect = null;
			ncomp.requestFocus();
		}
		invalidate();
		revalidate();
		repaint();
	}

	/**
	 * Returns false only when the document's author equals this editor's author and the note's
	 * author is null or that same author. For example, with document and editor author "a", a note
	 * by "b" is unique but one by "a" or with no author is not; with document author "b", every
	 * note counts as unique.
	 */
	private boolean isUniqueAuthor(NotesDocument document, Note note)
	{
		boolean isUnique = true;

		if (document.getAuthor().equals(author)) {
			String noteAuthor = note.getAuthor();
			if (noteAuthor == null || noteAuthor.equals(author)) {
				isUnique = false;
			}
		}
		return isUnique;
	}

	/**
	 * Shows or hides the author of each note shown from the document, by the rule that
	 * addNewNoteComponent applies, after a note was added to or removed from it.
	 *
	 * @param document the document whose notes changed
	 */
	protected void setAuthorDisplayInDocument(NotesDocument document)
	{
		Component[] comps = getComponents();
		for (int i = 0; i < comps.length; i++) {
			if (comps[i] instanceof NoteComponent) {
				NoteComponent ncomp = (NoteComponent) comps[i];
				// Applies the same rule as addNewNoteComponent to every existing note component.
				ncomp.setIsUniqueAutor(isUniqueAuthor(document, ncomp.getNote()));
			}
		}
	}

	/**
	 * After removing a child, lays out again and makes sure the document is not left without
	 * notes.
	 */
	@Override
	public void remove(Component comp)
	{
		super.remove(comp);
		revalidate();
		repaint();
		checkMinimumDocumentCount();
	}

	/**
	 * Keeps at least one note: when the document is empty it adds an empty text note by this
	 * editor's author, timed with the session time when one is available, and marks it for focus.
	 * Needs a non-null document.
	 */
	private void checkMinimumDocumentCount()
	{
		if (document.getNoteCount() == 0) {
			TextNote textNote = new TextNote();
			textNote.setAuthor(author);
			try {
				textNote.getDocument().insertString(0, "", null);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
			long sessionTime = timeProvider.getTime();
			if (sessionTime != Long.MIN_VALUE) {
				textNote.setTime(sessionTime);
			}
			// Set before addNote so that, whenever addNewNoteComponent builds this note's
			// component, it requests focus.
			noteToSelect = textNote;
			document.addNote(textNote);
		}
	}

	protected TimeProvider getTimeProvider()
	{
		return timeProvider;
	}

	/**
	 * Initialize or re-initialize the text resizer object.
	 */
	private void initTextResizer()
	{
		textResizer = new NotesResizableText();
		textResizer.addFontSizeListener(new FontSizeChangeListener()
		{
			// Applies the new size to every child in batches of 10, each batch posted separately
			// with invokeLater; for example 25 children become batches of 10, 10 and 5, run as
			// three queued events. Every child is cast to NoteComponent inside the batch.
			public void fontSizeChanged(final FontSizeChangeEvent e)
			{

				// Process the font size change in batches of up to 10,
				// each batch run later on the event queue.

				List compList = new ArrayList();
				for (int i = 0; i < getComponentCount(); i++) {
					compList.add(getComponent(i));
					if (compList.size() == 10) {
						processBatch(compList, e.getFontSize());
						compList = new ArrayList();
					}
				}

				if (!compList.isEmpty()) {
					processBatch(compList, e.getFontSize());
					compList = new ArrayList();
				}
			}

			private void processBatch(final List componentBatch, final int fontSize)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						Iterator it = componentBatch.iterator();
						while (it.hasNext()) {
							NoteComponent comp = (NoteComponent) it.next();
							// The size travels as the action command string and is parsed back by
							// FontSizeAction.
							Action action = new FontSizeAction(NotesEditor.this, FONT_SIZE_ACTION);
							action.actionPerformed(
								new ActionEvent(comp, 0, Integer.toString(fontSize)));
							comp.revalidate();
							comp.repaint();
						}
					}
				});
			}
		});
	}

	public void addFontSizeChangeListener(FontSizeChangeListener l)
	{
		if (textResizer != null) {
			textResizer.addFontSizeListener(l);
		}
	}

	/**
	 * Focus order: the edited note's editor pane, then the selected note, then the first child,
	 * and finally the editor itself when it has no children.
	 */
	public void requestFocusInDocument()
	{
		if (editedNoteComponent != null) {
			editedNoteComponent.requestFocusInEditor();
		} else if (selectedNoteComponent != null) {
			selectedNoteComponent.requestFocus();
		} else if (getComponentCount() > 0) {
			getComponent(0).requestFocus();
		} else {
			requestFocus();
		}
	}

	private NotesLayout getNotesLayout()
	{
		return (NotesLayout) getLayout();
	}

	public NotesDocument getDocument()
	{
		return document;
	}

	/**
	 * Setting the same document does nothing; otherwise the old document's listener is removed and
	 * its components cleared before the new one is attached.
	 */
	public void setDocument(NotesDocument document)
	{
		NotesDocument oldDoc = this.document;
		if (document == oldDoc) {
			return;
		}
		if (oldDoc != null) {
			cleanupOldDocument(oldDoc);
		}

		this.document = document;
		if (document != null) {
			document.addPropertyChangeListener(documentListener);

			// Runs before getNotes so that an empty document gets a note before the notes are
			// read.
			checkMinimumDocumentCount();

			document.getAuthor();
			Note[] notes = document.getNotes();

			// One component per note is created later on the event queue, not inside this call.
			for (int i = 0; i < notes.length; i++) {
				final Note note = notes[i];
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						addNewNoteComponent(note);
					}
				});
			}

			// This runnable is queued after every creation runnable, so when it runs the first
			// note's component has already been added.
			final Note fontSizeNote = notes[0];
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					setDocumentFontSize(fontSizeNote);
				}
			});
		}
	}

	/**
	 * Clears the focus and playback references as well, so no component of the old document is
	 * reused for focus or highlighting.
	 */
	private void cleanupOldDocument(NotesDocument oldDoc)
	{
		oldDoc.removePropertyChangeListener(documentListener);
		removeAll();
		selectedNoteComponent = null;
		editedNoteComponent = null;
		playedNoteComponent = null;
	}

	/**
	 * Reads the font size from the input attributes of the note's editor pane and hands it to
	 * textResizer as a string; returns false, changing nothing, when the pane is missing or not
	 * using a StyledEditorKit.
	 */
	private boolean setDocumentFontSize(Note note)
	{
		NoteComponent noteComp = getNoteComponent(note);
		JEditorPane editorPane = noteComp.getEditorPane();
		if (editorPane != null && editorPane.getEditorKit() instanceof StyledEditorKit) {
			StyledEditorKit styledKit = ((StyledEditorKit) editorPane.getEditorKit());
			int compFontSize = StyleConstants.getFontSize(styledKit.getInputAttributes());

			textResizer.setTextSize(Integer.toString(compFontSize));
			return true;
		}
		return false;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	/**
	 * Runs syncView once at once and then every interval; with no document or an interval of 0 or
	 * less only lastPlayTime is reset. The reset to Long.MIN_VALUE makes the first valid time
	 * differ from lastPlayTime, so it is processed.
	 */
	public void startTimeMonitor(int interval)
	{
		lastPlayTime = Long.MIN_VALUE;
		if (document != null && interval > 0) {
			timeMonitor.invoke();
			timeMonitor.scheduleEvery(interval);
		}
	}

	public void stopTimeMonitor()
	{
		timeMonitor.cancel();
		// Passing null clears the current highlight.
		playNoteComponent(null);
	}

	/**
	 * Highlights the note being played at the current session time. It returns without changes
	 * when time is unavailable or layout is not valid, and looks up a note only when the time has
	 * changed; when no note is found the previous highlight stays.
	 */
	private void syncView()
	{
		if (document == null) {
			stopTimeMonitor();
			return;
		}

		long currentTime = timeProvider.getTime();
		if (currentTime == Long.MIN_VALUE) {
			return;
		}

		if (!isValid()) {
			return;
		}

		if (currentTime != lastPlayTime) {
			NoteComponent ncomp = getNoteComponentAt(currentTime);
			if (ncomp != null) {
				playNoteComponent(ncomp);
			}
			lastPlayTime = currentTime;
		}
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		// Paints a panel-coloured strip of leftMargin width, white on the rest, and a light gray
		// divider at x = leftMargin.
		Dimension s = getSize();
		g.setColor(UIManager.getColor("Panel.background"));
		g.fillRect(0, 0, leftMargin, s.height);
		g.setColor(Color.WHITE);
		g.fillRect(leftMargin, 0, s.width - leftMargin, s.height);
		g.setColor(Color.LIGHT_GRAY);
		g.drawLine(leftMargin, 0, leftMargin, s.height);
	}

	/**
	 * Linear search by identity under the AWT tree lock; returns null when no child shows the
	 * note. Every child is cast to NoteComponent.
	 */
	protected NoteComponent getNoteComponent(Note note)
	{
		synchronized (getTreeLock()) {
			for (int i = 0; i < getComponentCount(); i++) {
				NoteComponent ncomp = (NoteComponent) getComponent(i);
				if (ncomp.getNote() == note) {
					return ncomp;
				}
			}
			return null;
		}
	}

	/**
	 * Walks the notes in document order, remembering each note that has a component until the
	 * first whose time is at or after the given time. With times 100, 200, 300: time 250 gives the
	 * note at 200, time 200 gives the note at 100, and time 50 gives null.
	 */
	private NoteComponent getNoteComponentAt(long time)
	{
		// The note list and times are copied under the same document lock held by layout and
		// changeTime, so they do not change during the copy. Components are looked up after the
		// document lock is released.
		Note[] notes;
		long[] times;
		synchronized (document) {
			notes = document.getNotes();
			times = new long[notes.length];
			for (int i = 0; i < notes.length; i++) {
				times[i] = notes[i].getTime();
			}
		}
		NoteComponent ncomp = null;
		for (int i = 0; i < notes.length; i++) {
			NoteComponent comp = getNoteComponent(notes[i]);
			if (comp != null) {
				if (times[i] >= time) {
					break;
				} else {
					ncomp = comp;
				}
			}
		}
		return ncomp;
	}

	/**
	 * Returns {prev, next}: prev is the last component whose top edge lies above y, next the first
	 * whose top edge is at y or lower, either possibly null. Skipping inquiringNote lets a note
	 * being placed ignore its own current position.
	 */
	private NoteComponent[] getNoteComponentsAt(int y, Note inquiringNote)
	{
		NoteComponent prevComp = null;
		NoteComponent nextComp = null;
		synchronized (document) {
			Note[] notes = document.getNotes();
			for (int i = 0; i < notes.length; i++) {
				NoteComponent comp = getNoteComponent(notes[i]);
				if (comp != null && comp.getNote() != inquiringNote) {
					Rectangle b = comp.getBounds();
					if (b.y < y) {
						prevComp = comp;
					} else if (y <= b.y) {
						nextComp = comp;
						break;
					}
				}
			}
		}
		return new NoteComponent[]{ prevComp, nextComp };
	}

	/**
	 * Deleting the only note clears it instead of removing it. Otherwise focus goes to the next
	 * note, or to the previous one when this is the last, and the component is flagged so
	 * focusLost removes its note; if that neighbour has no component yet nothing happens.
	 */
	private void doDeleteAction(NoteComponent comp)
	{
		int index = document.getNoteIndex(comp.getNote());
		if (index == -1) {
			return;
		}
		int count = document.getNoteCount();
		if (count == 1) {
			comp.clear();
			return;
		}

		Note note;
		if (index + 1 < count) {
			note = document.getNote(index + 1);
		} else {
			note = document.getNote(index - 1);
		}
		NoteComponent nextComponent = getNoteComponent(note);
		if (nextComponent == null) {
			return;
		}

		// The flag must be set before focus moves, because focusLost checks it when focus leaves
		// comp.
		comp.removeOnFocusLoss();
		nextComponent.requestFocus();
	}

	/**
	 * An empty last note is left as it is. An empty note elsewhere gives focus to the next note
	 * and is dropped. A non-empty note gets a new empty note timed just after it, so Down or Enter
	 * on it inserts a note rather than moving to the existing next one.
	 */
	private void doSelectAfterAction(NoteComponent comp)
	{
		int index = document.getNoteIndex(comp.getNote());
		if (index == -1) {
			return;
		}
		boolean empty = comp.getNote().isEmpty();
		if (index == document.getNoteCount() - 1 && empty) {
			return;
		}

		if (empty) {
			Note note = document.getNote(index + 1);
			NoteComponent nextComp = getNoteComponent(note);
			if (nextComp != null) {
				comp.removeOnFocusLoss();
				nextComp.requestFocus();
			}
		} else {
			NoteComponent nextComp = null;
			if (index + 1 < document.getNoteCount()) {
				Note note = document.getNote(index + 1);
				nextComp = getNoteComponent(note);
			}

			long sessionTime;
			if (nextComp != null) {
				long compTime = comp.getNote().getTime();
				long nextCompTime = nextComp.getNote().getTime();
				// Neighbours less than 2 apart leave no time strictly between them, so changeTime
				// pushes the next note forward; for times 100 and 101 it moves the next note to
				// 102 and the new note gets 101.
				if (nextCompTime - compTime < 2) {
					changeTime(nextComp.getNote(), 2 - (nextCompTime - compTime));
					nextCompTime = nextComp.getNote().getTime();
				}
				// Midpoint, truncated; for 100 and 105 this gives 102. The checks below keep the
				// result strictly between the two times.
				sessionTime = compTime + (long) (0.5 * (nextCompTime - compTime));
				if (sessionTime == compTime) {
					sessionTime++;
				} else if (sessionTime == nextCompTime) {
					sessionTime--;
				}
			} else {
				// With no next note the session time is used, unless it is unavailable or not
				// later than this note; then the new note comes 1000 later, for example a note at
				// 5000 with session time 4000 gives 6000.
				sessionTime = timeProvider.getTime();
				long t1 = comp.getNote().getTime();
				if (sessionTime == Long.MIN_VALUE || sessionTime <= t1) {
					sessionTime = t1 + 1000;
				}
			}

			Note note = generateEmptyTextNote(sessionTime);
			noteToSelect = note;
			document.addNote(note);
		}
	}

	/**
	 * Returns a note by this editor's author at the given time; the caller has to add it to the
	 * document.
	 */
	public TextNote generateEmptyTextNote(long sessionTime)
	{
		TextNote note = new TextNote();
		note.setAuthor(author);
		note.setTime(sessionTime);
		return note;
	}

	/**
	 * Mirror of doSelectAfterAction toward the start: an empty first note stays, an empty note
	 * elsewhere gives focus to the previous note and is dropped, and a non-empty note gets a new
	 * empty note timed just before it.
	 */
	private void doSelectBeforeAction(NoteComponent comp)
	{
		int index = document.getNoteIndex(comp.getNote());
		if (index == -1) {
			return;
		}
		boolean empty = comp.getNote().isEmpty();
		if (index == 0 && empty) {
			return;
		}

		if (empty) {
			Note n = document.getNote(index - 1);
			NoteComponent prevComp = getNoteComponent(n);
			if (prevComp != null) {
				comp.removeOnFocusLoss();
				prevComp.requestFocus();
			}
		} else {
			NoteComponent prevComp = null;
			if (index - 1 >= 0) {
				Note n = document.getNote(index - 1);
				prevComp = getNoteComponent(n);
			}

			TextNote n;
			long t;
			if (prevComp != null) {
				long t1 = prevComp.getNote().getTime();
				long t2 = comp.getNote().getTime();
				if (t2 - t1 < 2) {
					// Here the current note, and any later notes it would reach, are pushed
					// forward, so the previous note keeps its time.
					changeTime(comp.getNote(), 2 - (t2 - t1));
					t2 = comp.getNote().getTime();
				}
				t = t1 + (long) (0.5 * (t2 - t1));
				if (t == t1) {
					t++;
				} else if (t == t2) {
					t--;
				}
			} else {
				// As the first note, the new note takes the session time when that is earlier than
				// this note, and otherwise comes 1000 before it.
				t = timeProvider.getTime();
				long t1 = comp.getNote().getTime();
				if (t == Long.MIN_VALUE || t >= t1) {
					t = t1 - 1000;
				}
			}

			n = new TextNote();
			n.setAuthor(author);
			n.setTime(t);

			noteToSelect = n;
			document.addNote(n);
		}
	}

	/**
	 * Moves the note up by placing it one pixel above the previous component's top edge;
	 * calculateTimeAndOffset then times it between the components around that point. The first
	 * note, or one whose previous component is missing, is not moved.
	 */
	private void doMoveBeforeAction(NoteComponent comp)
	{
		int index = document.getNoteIndex(comp.getNote());
		if (index == -1) {
			return;
		}

		if (index == 0) {
			return;
		}

		Note n = document.getNote(index - 1);
		NoteComponent prevComp = getNoteComponent(n);
		if (prevComp != null) {
			Point pos = prevComp.getLocation();
			calculateTimeAndOffset(comp.getNote(), pos.y - 1);
		}
	}

	private void doMoveAfterAction(NoteComponent comp)
	{
		int index = document.getNoteIndex(comp.getNote());
		if (index == -1) {
			return;
		}

		if (index == document.getNoteCount() - 1) {
			return;
		}

		Note n = document.getNote(index + 1);
		NoteComponent nextComp = getNoteComponent(n);
		if (nextComp != null) {
			Rectangle r = nextComp.getBounds();
			// The bottom edge of the next component counts as the drop point, so the note is timed
			// between that component and the one after it.
			calculateTimeAndOffset(comp.getNote(), r.y + r.height);
		}
	}

	/**
	 * Swaps playedNoteComponent under playbackLock and posts the visual change with invokeLater.
	 * The runnable reads playedNoteComponent when it runs, so it highlights whichever component is
	 * current at that moment.
	 */
	private void playNoteComponent(NoteComponent comp)
	{
		synchronized (playbackLock) {
			final NoteComponent oldComp = playedNoteComponent;
			if (oldComp != comp) {
				playedNoteComponent = comp;
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						if (oldComp != null) {
							oldComp.setIsPlayedNoteComponent(false);
							oldComp.repaint();
						}
						if (playedNoteComponent != null) {
							playedNoteComponent.setIsPlayedNoteComponent(true);

							// Ensure component is visible
							scrollRectToVisible(comp.getBounds());

							// Ensure component is drawn
							playedNoteComponent.repaint();
						}
					}
				});
			}
		}
	}

	/**
	 * Derives a note's time and offset from the drop point y. With components above and below, the
	 * time is interpolated by y between their top edges: prev top 10 at time 1000, next top 110 at
	 * time 2000, y 60 gives 1500. Since prev's top is above y and next's top is at or below it,
	 * the proportion lies in (0, 1]. With no components at all only the offset is set and the time
	 * is left unchanged.
	 */
	protected void calculateTimeAndOffset(Note note, int y)
	{
		NoteComponent[] comps = getNoteComponentsAt(y, note);
		NoteComponent prevComp = comps[0];
		NoteComponent nextComp = comps[1];
		Rectangle b1 = prevComp != null ? prevComp.getBounds() : null;
		Rectangle b2 = nextComp != null ? nextComp.getBounds() : null;

		if (prevComp == null && nextComp == null) {
			note.setOffset(y - getNotesLayout().getMargin().top);
		} else if (prevComp != null && nextComp != null) {
			long t1 = prevComp.getNote().getTime();
			long t2 = nextComp.getNote().getTime();
			if (t2 - t1 < 2) {
				changeTime(nextComp.getNote(), 2 - (t2 - t1));
				t2 = nextComp.getNote().getTime();
			}
			float prop = ((float) y - b1.y) / ((float) b2.y - b1.y);
			long t = t1 + (long) (prop * (t2 - t1));
			if (t == t1) {
				t++;
			} else if (t == t2) {
				t--;
			}
			note.setTime(t);
			// Offset is the distance below prev's bottom plus the gap, never negative: prev at 10
			// with height 40 ends at 50, plus 6 gives 56, so y 60 gives offset 4. NotesLayout adds
			// it above the note.
			int off = Math.max(y - (b1.y + b1.height + getNotesLayout().getVerticalGap()), 0);
			note.setOffset(off);
		} else if (prevComp != null) {
			// Below the last component, the session time is used when available and later than
			// prev, otherwise prev's time plus 1000.
			long t = timeProvider.getTime();
			long t1 = prevComp.getNote().getTime();
			if (t == Long.MIN_VALUE || t <= t1) {
				t = t1 + 1000;
			}
			note.setTime(t);
			int off = Math.max(y - (b1.y + b1.height + getNotesLayout().getVerticalGap()), 0);
			note.setOffset(off);
		} else if (nextComp != null) {
			// Above the first component, the session time is used when available and earlier than
			// next, otherwise next's time minus 1000; the offset is measured from the top margin.
			long t = timeProvider.getTime();
			long t2 = nextComp.getNote().getTime();
			if (t == Long.MIN_VALUE || t >= t2) {
				t = t2 - 1000;
			}
			note.setTime(t);
			note.setOffset(y - getNotesLayout().getMargin().top);
		}
	}

	/**
	 * Shifts a note and each following note it would reach by timeChange, keeping document order.
	 * It collects notes until the next note's time exceeds the shifted time of the last collected
	 * note, then shifts all of them. Times 100, 101, 102, 200 shifting 101 by 2: 103 reaches 102,
	 * and 104 stays below 200, giving 100, 103, 104, 200.
	 */
	private void changeTime(Note note, long timeChange)
	{
		synchronized (document) {
			int count = document.getNoteCount();
			int i = document.getNoteIndex(note);
			i++;
			ArrayList notes = new ArrayList();
			Note thisNote = note;
			Note nextNote = i < count ? document.getNote(i) : null;
			while (true) {
				notes.add(0, thisNote);
				if (nextNote == null
					|| thisNote.getTime() + timeChange < nextNote.getTime()) {
					break;
				}
				i++;
				thisNote = nextNote;
				nextNote = i < count ? document.getNote(i) : null;
			}
			Iterator itr = notes.iterator();
			while (itr.hasNext()) {
				Note n = (Note) itr.next();
				n.setTime(n.getTime() + timeChange);
			}
		}
	}

	/**
	 * Adds a new note at the pressed position, then passes the event on to the super class.
	 *
	 * @param e the event
	 */
	@Override
	protected void processMouseEvent(MouseEvent e)
	{
		switch (e.getID()) {
			case MouseEvent.MOUSE_PRESSED:
				// A press on the background first flags an empty selected note for removal, then
				// adds a new note timed and offset for the press height, which takes focus once
				// its component exists.
				if (document != null) {
					if (selectedNoteComponent != null && selectedNoteComponent.getNote().isEmpty()) {
						selectedNoteComponent.removeOnFocusLoss();
					}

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

	public void setPreferredScrollableViewportSize(Dimension size)
	{
		preferredViewportSize = size;
	}

	public Dimension getPreferredScrollableViewportSize()
	{
		// Falls back to the preferred size until a size has been set.
		return preferredViewportSize != null ? preferredViewportSize : getPreferredSize();
	}

	/**
	 * 16 pixels per vertical unit, 100 per horizontal unit.
	 */
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		if (orientation == SwingConstants.VERTICAL) {
			return 16;
		} else {
			return 100;
		}
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		if (orientation == SwingConstants.VERTICAL) {
			int unit = getScrollableUnitIncrement(visibleRect, orientation, direction);
			// Vertical block is max(16, height / 16) * 16: a visible height of 500 gives 31 * 16 =
			// 496, while a height of 100 gives 16 * 16 = 256.
			return unit > 0 ? Math.max(unit, visibleRect.height / unit) * unit : visibleRect.height;
		} else {
			return visibleRect.width;
		}
	}

	public boolean getScrollableTracksViewportWidth()
	{
		// editor always fills the viewport width
		return true;
	}

	public boolean getScrollableTracksViewportHeight()
	{
		// editor keeps its own height
		return false;
	}

	@Override
	public void doLayout()
	{
		if (!draggingNoteComponent) {
			super.doLayout();
		}
	}

	/**
	 * Stacks components top to bottom in document order across the full width inside the margins,
	 * each at its preferred height and moved down by its note's offset. It keeps no component list
	 * of its own; children are found through the document under its lock.
	 */
	private class NotesLayout implements LayoutManager
	{
		private Insets margin;

		private int verticalGap;

		public NotesLayout(Insets margin, int verticalGap)
		{
			this.margin = margin;
			this.verticalGap = verticalGap;
		}

		public Insets getMargin()
		{
			return margin;
		}

		public int getVerticalGap()
		{
			return verticalGap;
		}

		public void addLayoutComponent(String name, Component comp)
		{}

		public void removeLayoutComponent(Component comp)
		{}

		/**
		 * Width is the current width. Height adds the top margin, then each shown note's offset
		 * and height, a gap after every note but the last, then the bottom and top margins; one
		 * note with offset 0 and height 40 gives 4 + 40 + 200 + 4 = 248.
		 */
		public Dimension preferredLayoutSize(Container container)
		{
			Dimension s = container.getSize();
			Dimension ps = new Dimension(s.width, margin.top);
			if (document != null) {
				synchronized (document) {
					Note[] notes = document.getNotes();
					for (int i = 0; i < notes.length; i++) {
						NoteComponent ncomp = getNoteComponent(notes[i]);
						if (ncomp != null) {
							ps.height += ncomp.getNote().getOffset();
							Dimension cps = ncomp.getPreferredSize();
							ps.height += cps.height;
							if (i + 1 < notes.length) {
								ps.height += verticalGap;
							}
						}
					}
				}
				ps.height += margin.bottom;
				ps.height += margin.top;
			}
			return ps;
		}

		public Dimension minimumLayoutSize(Container container)
		{
			return preferredLayoutSize(container);
		}

		/**
		 * Starts at the top margin and advances by height plus gap after each component; a first
		 * note with offset 0 and height 40 spans 4 to 44, and the next starts at 50 plus its own
		 * offset.
		 */
		public void layoutContainer(Container container)
		{
			if (document == null) {
				return;
			}
			synchronized (document) {
				Dimension s = container.getSize();
				Insets ins = container.getInsets();
				int w = s.width - ins.left - ins.right - margin.left - margin.right;
				int y = margin.top;
				int x = margin.left;
				Note[] notes = document.getNotes();
				for (int i = 0; i < notes.length; i++) {
					Note n = notes[i];
					NoteComponent ncomp = getNoteComponent(n);
					if (ncomp != null) {
						int h = ncomp.getPreferredSize().height;
						y += ncomp.getNote().getOffset();
						ncomp.setBounds(x, y, w, h);
						y += h + verticalGap;
					}
				}
			}
		}
	}

	/**
	 * Raises or lowers the input-attribute font size by 1 and applies it through
	 * StyledTextAction.setCharacterAttributes; a decrease stops at 1, and any other change value
	 * does nothing.
	 */
	private static class ChangeFontSizeAction extends StyledEditorKit.StyledTextAction
	{
		public static final int INCREASE = 1;

		public static final int DECREASE = 2;

		private int change;

		public ChangeFontSizeAction(String name, int change)
		{
			super(name);
			this.change = change;
		}

		public void actionPerformed(ActionEvent e)
		{
			JEditorPane editor = getEditor(e);
			if (editor != null) {
				StyledEditorKit kit = getStyledEditorKit(editor);
				MutableAttributeSet attr = kit.getInputAttributes();

				int size = StyleConstants.getFontSize(attr);
				switch (change) {
					case INCREASE:
						size++;
						break;
					case DECREASE:
						if (size > 1) {
							size--;
						} else {
							return;
						}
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
	 * Sets the font size of the whole text of a note component.
	 */
	private static class FontSizeAction extends StyledEditorKit.StyledTextAction
	{
		private final NotesEditor notesEditor;

		public FontSizeAction(NotesEditor notesEditor, String name)
		{
			super(name);
			this.notesEditor = notesEditor;
		}

		/**
		 * Takes the size from the action command, keeps 10 when that is not a number, and ignores
		 * 0. The whole text is selected first because setCharacterAttributes acts on the
		 * selection, which is left spanning all the text.
		 */
		public void actionPerformed(ActionEvent e)
		{
			JEditorPane editorPane = getEditor(e.getSource());
			if (editorPane != null) {
				int size = 10;
				try {
					size = Integer.parseInt(e.getActionCommand());
				} catch (NumberFormatException nfe) {
				}
				if (size != 0) {
					// first we need to set selection to all
					setSelectedAreaToAll(editorPane);
					MutableAttributeSet attr = new SimpleAttributeSet();
					StyleConstants.setFontSize(attr, size);
					setCharacterAttributes(editorPane, attr, false);
				}
			}
		}

		private void setSelectedAreaToAll(JEditorPane editor)
		{
			editor.setSelectionStart(0);
			editor.setSelectionEnd(editor.getDocument().getLength());
		}

		/**
		 * Only a NoteComponent source yields a pane; for any other source the action does nothing.
		 */
		private JEditorPane getEditor(Object source)
		{
			if (source != null && source instanceof NoteComponent) {
				return ((NoteComponent) source).getEditorPane();
			}
			return null;
		}
	}

	private class ComponentDragMouseListener implements MouseMotionListener
	{
		/**
		 * Moves the dragged component vertically, following the pointer relative to its drag
		 * anchor and never above the top margin: at y 100 with anchor y 10 and pointer y 30 it
		 * moves to 120. The flag around scrollRectToVisible makes any doLayout during the scroll
		 * leave the component where it was moved.
		 */
		public void mouseDragged(MouseEvent e)
		{
			NoteComponent comp = (NoteComponent) e.getSource();
			Point pos = comp.getLocation();
			int y = pos.y + e.getY() - comp.getDragAnchor().y;
			comp.setLocation(pos.x, Math.max(y, getNotesLayout().getMargin().top));
			draggingNoteComponent = true;
			scrollRectToVisible(getBounds());
			draggingNoteComponent = false;
		}

		public void mouseMoved(MouseEvent e)
		{
		}
	}

	/**
	 * Handles events whose source is either a note component or a JEditorPane whose parent is a
	 * note component.
	 */
	private class NotesKeyListener implements KeyListener
	{
		private void handleEditorKeyTypedEvent(KeyEvent e)
		{
			JEditorPane editorPane = (JEditorPane) e.getSource();
			switch (e.getKeyChar()) {
				case KeyEvent.VK_ENTER:
					NoteComponent comp = (NoteComponent) editorPane.getParent();
					// Alt+Enter and Enter while entering a list are left to the editor pane; plain
					// Enter adds a note after this one.
					if (e.isAltDown()) {
					} else if (comp.isEnteringList(e.getID())) {
					} else {
						doSelectAfterAction(comp);
					}
					break;
				case KeyEvent.VK_ESCAPE:
					NoteComponent ncomp = (NoteComponent) editorPane.getParent();
					Document doc = editorPane.getDocument();
					// Escape in an empty editor goes to the previous note and drops this one;
					// otherwise focus moves to the component itself, which ends editing.
					if (doc.getLength() <= 0) {
						doSelectBeforeAction(ncomp);
					} else {
						ncomp.requestFocus();
					}
			}
		}

		private void handleComponentKeyTypedEvent(KeyEvent e)
		{
			NoteComponent comp = (NoteComponent) e.getSource();
			switch (e.getKeyChar()) {
				case KeyEvent.VK_ENTER:
					doSelectAfterAction(comp);
					break;
				case KeyEvent.VK_DELETE:
					doDeleteAction(comp);
					break;
			}
		}

		private void handleComponentKeyPressedEvent(KeyEvent e)
		{
			NoteComponent comp = (NoteComponent) e.getSource();
			// Up and Down, from either keypad, move the note when Alt is held and otherwise select
			// or create the neighbouring note.
			switch (e.getKeyCode()) {
				case KeyEvent.VK_UP:
				case KeyEvent.VK_KP_UP:
					if (e.isAltDown()) {
						doMoveBeforeAction(comp);
					} else {
						doSelectBeforeAction(comp);
					}
					break;
				case KeyEvent.VK_DOWN:
				case KeyEvent.VK_KP_DOWN:
					if (e.isAltDown()) {
						doMoveAfterAction(comp);
					} else {
						doSelectAfterAction(comp);
					}
			}
		}

		public void keyPressed(KeyEvent e)
		{
			if (e.getSource() instanceof NoteComponent) {
				handleComponentKeyPressedEvent(e);
			}
		}

		public void keyTyped(KeyEvent e)
		{
			if (e.getSource() instanceof JEditorPane) {
				handleEditorKeyTypedEvent(e);
			} else if (e.getSource() instanceof NoteComponent) {
				handleComponentKeyTypedEvent(e);
			}
		}

		public void keyReleased(KeyEvent e)
		{
		}
	}

	private class NotesFocusListener implements FocusListener
	{
		public void focusGained(FocusEvent e)
		{
			NoteComponent comp;

			// if the editor has focus, the note is both selected and edited
			if (e.getSource() instanceof JEditorPane) {
				JEditorPane editorPane = (JEditorPane) e.getSource();
				comp = (NoteComponent) editorPane.getParent();
				selectedNoteComponent = comp;
				editedNoteComponent = comp;
				setVisibleToFocus(comp);
			}

			// if the component has focus, the note is only selected
			if (e.getSource() instanceof NoteComponent) {
				comp = (NoteComponent) e.getSource();
				selectedNoteComponent = comp;
				// if the note is shown and has a unique author,
				// override the note's author label
				if (comp.isShowing() && comp.isUniqueAuthor()) {
					comp.overrideAuthorLable(false);
				}
				setVisibleToFocus(comp);
			}

			textResizer.getTextSize();
		}

		private void setVisibleToFocus(NoteComponent comp)
		{
			scrollRectToVisible(comp.getBounds());
			comp.repaint();
		}

		/**
		 * Flags empty notes, trims trailing line breaks when an editor pane loses focus, then
		 * removes the note from the document if its component is flagged.
		 */
		public void focusLost(FocusEvent e)
		{
			NoteComponent comp = null;

			if (e.getSource() instanceof NoteComponent) {
				comp = (NoteComponent) e.getSource();
				flagComponentForRemoval(comp);
			}
			if (e.getSource() instanceof JEditorPane) {
				JEditorPane editorPane = (JEditorPane) e.getSource();
				Document doc = editorPane.getDocument();
				comp = (NoteComponent) editorPane.getParent();

				// Reset the author label of the note if it is showing.
				if (comp.isShowing()) {
					comp.resetAuthorLabel();
				}

				// Trimming comes before flagging, so a note holding only line breaks becomes empty
				// and is flagged.
				cleanupDocument(doc);
				flagComponentForRemoval(comp);
			}

			comp.repaint();

			if (comp.isRemoveOnFocusLoss()) {
				NotesDocument doc = getDocument();
				if (doc != null) {
					doc.removeNote(comp.getNote());
				}
			}
		}

		/**
		 * Removes trailing line breaks from the document.
		 */
		private void cleanupDocument(Document doc)
		{
			try {
				String text = doc.getText(0, doc.getLength());
				// Removes one trailing line break per call and recurses, so "a\n\n" becomes "a\n"
				// and then "a".
				if (text.lastIndexOf('\n') == text.length() - 1) {
					doc.remove(doc.getLength() - 1, 1);
					cleanupDocument(doc);
				}
			} catch (BadLocationException ble) {
			}
		}

		/**
		 * Flags the component only when its pane's text is empty and the document holds more than
		 * one note, so the last remaining note is never removed this way.
		 */
		private void flagComponentForRemoval(NoteComponent comp)
		{
			JEditorPane editorPane = comp.getEditorPane();
			if (editorPane != null) {
				// remove notes empty even if it only has a formatting applied to it.
				if (editorPane.getDocument().getLength() <= 0
					&& getDocument().getNoteCount() > 1) {
					comp.removeOnFocusLoss();
				}
			}
		}
	}
}
