package com.dormelio.groupware.notes.module;

import com.dormelio.groupware.notes.module.util.NotesListUtilFactory;
import com.dormelio.gui.textparser.HyperlinkMouseHandler;
import com.dormelio.gui.textparser.TextParserStyledDocument;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleText;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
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
 * Displays and edits a single note.
 */
public class NoteComponent extends JComponent implements DocumentListener, Accessible
{
	private AccessibleContext accessibleContext = null;
	private static I18n i18n = new I18n(NotesBean.class);
	private static enum CURSOR_POSITION
	{
		LEADING,
		TRAILING
	}

	/**
	 * processKeyEvent compares the typed character's numeric value against these codes. A typed
	 * character whose value matches one of them is not forwarded to the editor.
	 */
	private static final int[] IGNORED_KEYS = new int[] { KeyEvent.VK_ENTER, KeyEvent.VK_ESCAPE, KeyEvent.VK_DELETE,
		KeyEvent.VK_ALT, KeyEvent.VK_BACK_SPACE};

	static
	{
		// The array MUST be sorted for the binarySearch to work correctly.
		Arrays.sort(IGNORED_KEYS);
	}

	private static final int ARC_SIZE = 8;
	private static final int ARROW_SIZE = 16;

	// NOTE: LEFT_MARGIN does not set any margin in the editorPane. It is the
	// size of the area left at the left for the 'arrow' representing note
	// being recorded during Note Playback.
	private static final int LEFT_MARGIN = 23;

	private Note note = null;
	private JLabel authorLabel = null;
	private JLabel imagePane = null;
	private JEditorPane editorPane = null;

	private Point oldLocation = null;

	private Point dragAnchor = null;

	private boolean removeOnFocusLoss = false;

	// Preferred font size for this NoteComponent
	private int fontSize = 12;
	// Toggles whether this NoteComponent is currently being played
	private boolean playedNoteComponent = false;

	private boolean uniqueAuthor = false;

	private Cursor grabCursor = null;
	private Cursor handCursor = null;

	private static final Action
		boldAction, italicAction, underlineAction, increaseFontSizeAction, decreaseFontSizeAction;

	static
	{
		boldAction = new StyledEditorKit.BoldAction();
		italicAction = new StyledEditorKit.ItalicAction();
		underlineAction = new StyledEditorKit.UnderlineAction();
		increaseFontSizeAction = new ChangeFontSizeAction("font-size-increase",
			ChangeFontSizeAction.INCREASE);
		decreaseFontSizeAction = new ChangeFontSizeAction("font-size-decrease",
			ChangeFontSizeAction.DECREASE);
	}

	/**
	 * Creates an NoteComponent.
	 * 
	 * @param note the data for this component.
	 * @param handCursor the cursor to use when not moving the note.
	 * @param grabCursor the cursor to use when moving the note.
	 * @param fontSize the font size to use for the component & its text.
	 * @param uniqueAuthor true if this note comes from an author that hasn't previously added a
	 *            note in the playing window.
	 */
	public NoteComponent(Note note, Cursor handCursor, Cursor grabCursor, int fontSize, boolean uniqueAuthor)
	{
		this.note = note;
		this.fontSize = fontSize;
		this.grabCursor = grabCursor;
		this.handCursor = handCursor;
		this.uniqueAuthor = uniqueAuthor;

		setLayout(new BorderLayout(0, 0));
		// The wide left inset keeps the text clear of the LEFT_MARGIN strip that paintComponent
		// draws the arrow or box into.
		setBorder(BorderFactory.createEmptyBorder(1, LEFT_MARGIN + 1, 2, 2));

		// use the supplied cursor
		setCursor(this.handCursor);

		authorLabel = new JLabel();
		Font font = authorLabel.getFont();
		authorLabel.setFont(font.deriveFont((float) this.fontSize));
		authorLabel.setForeground(Color.GRAY);
		add(authorLabel, BorderLayout.NORTH);

		// add the author name if it exists
		String auth = note.getAuthor();
		if(auth!=null && auth.length()!=0) authorLabel.setText(auth);

		// the author is only shown if this is the 1st note by this author
		authorLabel.setVisible(uniqueAuthor);

		if (note instanceof ImageNote)
		{
			addImageNote((ImageNote) note);
		}
		else if (note instanceof TextNote)
		{
			addTextNote((TextNote) note);
		}

		// let this component get some mouse and key events
		enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
			| AWTEvent.KEY_EVENT_MASK);
	}

	/**
	 * Create an editor pane to contain the text and add it to the component.
	 */
	private void addTextNote(TextNote tnote)
	{
		editorPane = new JEditorPane();

		Document doc = tnote.getDocument();
		if(doc instanceof TextParserStyledDocument){
		    HyperlinkMouseHandler hyperlinkMouseHandler = new HyperlinkMouseHandler("notes");
		    editorPane.addMouseMotionListener(hyperlinkMouseHandler);
		    editorPane.addMouseListener(hyperlinkMouseHandler);
		}

		editorPane.setOpaque(false);

		// Remove focus traversal keys from the EditorPane
		editorPane.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		editorPane.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);

		InputMap imap = editorPane.getInputMap();
		// Alt+Enter inserts a line break inside the note. Plain Enter keeps the pane's existing
		// binding.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.ALT_MASK), DefaultEditorKit.insertBreakAction);

		// setContentType installs a new editor kit and a fresh empty document. The note's own
		// document must therefore be set after this call, or it would be replaced.
		editorPane.setContentType(tnote.getContentType());

		// The listener lets insertUpdate timestamp the note when its first character is typed.
		doc.addDocumentListener(this);
		editorPane.setDocument(doc);
		// The caret starts after any existing text.
		editorPane.setCaretPosition(doc.getLength());
		EditorKit kit = editorPane.getEditorKit();
		if (kit instanceof StyledEditorKit && doc instanceof StyledDocument)
		{
			// Default styling is applied only to empty notes, so text that already exists keeps
			// its formatting. The length + 1 also covers the document's implicit trailing newline,
			// so the range is never zero-length.
			if (tnote.isEmpty())
			{
				StyledEditorKit skit = (StyledEditorKit) kit;
				StyledDocument sdoc = (StyledDocument) doc;
				MutableAttributeSet attrs = skit.getInputAttributes();
				Font font = editorPane.getFont();
				StyleConstants.setFontFamily(attrs, font.getFamily());
				StyleConstants.setFontSize(attrs, fontSize);
				StyleConstants.setItalic(attrs, (font.getStyle() & Font.ITALIC) != 0);
				StyleConstants.setBold(attrs, (font.getStyle() & Font.BOLD) != 0);
				StyleConstants.setForeground(attrs, editorPane.getForeground());
				sdoc.setCharacterAttributes(0, sdoc.getLength() + 1, attrs, false);
			}
            ActionMap amap = editorPane.getActionMap();
            // This is the platform menu modifier, such as Ctrl or Command.
            int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
            Action act = boldAction;
            // Each action is bound under its own NAME, so the input map and the action map use the
            // same key.
            String actName = (String) act.getValue(Action.NAME);
            imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_B, mask), actName);
            amap.put(actName, act);
            act = italicAction;
            actName = (String) act.getValue(Action.NAME);
            imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_I, mask), actName);
            amap.put(actName, act);
            act = underlineAction;
            actName = (String) act.getValue(Action.NAME);
            imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_U, mask), actName);
            amap.put(actName, act);
            act = increaseFontSizeAction;
            actName = (String) act.getValue(Action.NAME);
            // Three keys are bound so that ']', unshifted '=' and keypad '+' all enlarge the text.
            imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, mask), actName);
            imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, mask), actName);
            imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, mask), actName);
            amap.put(actName, act);
            act = decreaseFontSizeAction;
            actName = (String) act.getValue(Action.NAME);
            // The same three-key pattern applies for shrinking: '[', '-' and keypad '-'.
            imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, mask), actName);
            imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, mask), actName);
            imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, mask), actName);
            amap.put(actName, act);
		}

		add(editorPane, BorderLayout.CENTER);
	}

	/**
	 * Returns the Note associated with this Component.
	 * 
	 * @return the Note it represents
	 */
	public Note getNote()
	{
		return note;
	}

	/**
	 * Handles an ARROW KEY event, to allow a user to use the navigation keys to move between notes.
	 * 
	 * @param e The key event to be handled
	 * @return true if the key event is an arrow key
	 */
	private boolean handleArrowKeyEvent(KeyEvent e)
	{
		// Only KEY_PRESSED is handled. Arrow keys produce no KEY_TYPED event.
		if (e.getID() == KeyEvent.KEY_PRESSED)
		{
			switch (e.getKeyCode())
			{
				case KeyEvent.VK_LEFT:
				case KeyEvent.VK_KP_LEFT:
					// if successful, move focus to EditorPane
					if (setPositionOnNote(CURSOR_POSITION.LEADING)) requestFocusInEditor();
					return true;

				case KeyEvent.VK_RIGHT:
				case KeyEvent.VK_KP_RIGHT:
					// if successful, move focus to EditorPane
					if (setPositionOnNote(CURSOR_POSITION.TRAILING)) requestFocusInEditor();
					return true;
			}
		}
		return false;
	}

	/**
	 * Sets the position of the cursor or focus within the note.
	 * 
	 * @param pos The position where the cursor is to be positioned.
	 * @return true If successful
	 */
	private boolean setPositionOnNote(CURSOR_POSITION pos)
	{
		Document doc = (editorPane != null) ? editorPane.getDocument() : null;
		// An empty document returns false, so focus stays on this component.
		if (doc != null && doc.getLength() > 0)
		{
			if (pos == CURSOR_POSITION.LEADING)
				editorPane.setCaretPosition(doc.getStartPosition().getOffset());

			else if (pos == CURSOR_POSITION.TRAILING)
				editorPane.setCaretPosition(doc.getEndPosition().getOffset() - 1);

			return true;
		}

		return false;
	}

	/**
	 * Insert method, used to insert characters.
	 * 
	 * @param e the KeyEvent to be inserted.
	 */
	public void insert(KeyEvent e)
	{
		if (editorPane != null)
		{
			//source is this component and target is our editorPane
			editorPane.dispatchEvent(e);

			// If a character was entered, request focus
			if (e.getID() == KeyEvent.KEY_TYPED) requestFocusInEditor();
		}
	}

	/**
	 * Processes key events occurring on this component by dispatching them to any registered
	 * KeyListener objects. This method is not called unless key events are enabled for this
	 * component. Key events are enabled when one of the following occurs:
	 * 
	 * A KeyListener object is registered via addKeyListener. Key events are enabled via
	 * enableEvents. Note that if the event parameter is null, the behavior is unspecified and may
	 * result in an exception.
	 * 
	 * @param e the key event
	 */
	protected void processKeyEvent(KeyEvent e)
	{
		// A typed character while Alt is held falls through to super instead of being inserted.
		if (e.getID() == KeyEvent.KEY_TYPED && !ignoredKeyCodes(e.getKeyChar()))
		{

			// Alt might be pressed to create unicode, so if Alt is not the currently key
			// being pressed, we can also pass the insert methods AWTEvent on to the
			// JTextcomponent for insertion, otherwise...
			if (!e.isAltDown())
			{
				insert(e);
				return;
			}
		}
		else if (e.getID() == KeyEvent.KEY_PRESSED)
		{
			if (handleArrowKeyEvent(e) == true) return;
		}
		// ...pass KeyEvent on for processing
		super.processKeyEvent(e);
	}

	/**
	 * Returns the status of the key that was pressed
	 * 
	 * @param key The key to be checked
	 * @return true If the key is to be ignored
	 */
	private boolean ignoredKeyCodes(char key)
	{
		// The char is widened to int before the search. The search is only valid because the
		// static block sorts IGNORED_KEYS.
		return (Arrays.binarySearch(IGNORED_KEYS, key) >= 0);
	}

	/**
	 * Add an image note to the component.
	 */
	private void addImageNote(ImageNote note)
	{
		ImageNote inote = note;
		imagePane = new JLabel();
		Image im = inote.getImage();
		if (im != null)
		{
			imagePane.setIcon(new ImageIcon(im));
		}
		add(imagePane, BorderLayout.CENTER);
	}

	public synchronized void addMouseListener(MouseListener l)
	{
		super.addMouseListener(l);
		// Listeners are also attached to the editor pane so that events inside the text area reach
		// them. Image notes have no editor pane and get only the outer registration.
		if (editorPane != null)
		{
			editorPane.addMouseListener(l);
		}
	}

	public synchronized void addKeyListener(KeyListener l)
	{
		super.addKeyListener(l);
		if (editorPane != null)
		{
			editorPane.addKeyListener(l);
		}
	}

	public synchronized void addFocusListener(FocusListener l)
	{
		super.addFocusListener(l);
		if (editorPane != null)
		{
			editorPane.addFocusListener(l);
		}
	}

	/**
	 * Requests focus in the editor.
	 */
	public void requestFocusInEditor()
	{
		if (editorPane != null)
		{
			editorPane.requestFocus();
		}		
	}

	/**
	 * @return Returns the editorPane.
	 */
	public JEditorPane getEditorPane()
	{
		return editorPane;
	}

	/**
	 * Toggles whether or not this NoteComponent is being played
	 * 
	 * @param toggle True if is being played
	 */
	public void setIsPlayedNoteComponent(boolean toggle)
	{
		playedNoteComponent = toggle;
	}

	/**
	 * @return True if this is the NoteComponent being played
	 */
	public boolean isPlayedNoteComponent()
	{
		return playedNoteComponent;
	}

	public boolean isRemoveOnFocusLoss()
	{
		return removeOnFocusLoss;
	}

	/**
	 * This method is responsible for drawing the box that represents the Note. It handles the
	 * inverse of the color when selected.
	 * 
	 * @param g The Graphics drawing surface
	 */
	protected void paintComponent(Graphics g)
	{
		// draw this comp. smoothly w/curved corners
		Graphics2D g2D = (Graphics2D) g;
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Rectangle b = getBounds();

		if (isPlayedNoteComponent())
		{
			int[] xs, ys;

			// The long arrow is used only when the note is taller than 32 pixels (2 × ARROW_SIZE).
			// Otherwise the bar down the left side would not fit below the head.
			if (b.height > ARROW_SIZE * 2)
			{
				// Long arrow version, used when the note is more than twice
				// ARROW_SIZE high: the arrow head sits at the top and a bar runs
				// down the left side to the bottom of the note.

				// The arrow fits into the area left free by LEFT_MARGIN.
				int rAO = LEFT_MARGIN - b.x - 4;

				int p0x = 0;
				int p1x = p0x + 2;
				int p2x = rAO / 2;
				int p3x = rAO;

				int p0y = 0;
				int p3y = ARROW_SIZE / 2;
				int p1y = p0y + 4;
				int p2y = ARROW_SIZE - 4;
				int p4y = ARROW_SIZE;
				int p5y = b.height - 1;

				// The polygon starts at the top of the left bar, runs out to the head and back,
				// then down the bar to the bottom edge. The bar is 2 pixels wide.
				xs = new int[] { p0x, p2x, p2x, p3x, p2x, p2x, p1x, p1x, p0x };
				ys = new int[] { p1y, p1y, p0y, p3y, p4y, p2y, p2y, p5y, p5y };
			}
			else
			{

				// Small arrow version: just the arrow, fitted into the area left
				// free by LEFT_MARGIN.
				int rAO = LEFT_MARGIN - b.x - 4;

				int p0x = 0;
				int p1x = rAO / 2;
				int p2x = rAO;

				int p0y = 0;
				int p2y = ARROW_SIZE / 2;
				int p1y = p0y + 4;
				int p3y = ARROW_SIZE - 4;
				int p4y = ARROW_SIZE;

				// This is the same head without the bar. The polygon closes back at the left edge.
				xs = new int[] { p0x, p1x, p1x, p2x, p1x, p1x, p0x };
				ys = new int[] { p1y, p1y, p0y, p2y, p4y, p3y, p3y };
			}

			if (isFocusOwner())
			{
				g.setColor(UIManager.getColor("EditorPane.selectionBackground"));
				g.fillPolygon(xs, ys, xs.length);
				g.setColor(Color.GRAY);
				g.drawPolygon(xs, ys, xs.length);

			}
			else
			{
				// No Focus
				g.setColor(Color.LIGHT_GRAY);
				g.fillPolygon(xs, ys, xs.length);
				g.setColor(Color.GRAY);
				g.drawPolygon(xs, ys, xs.length);

			}
		}
		else
		{ // NOT being played

			// if we have focus then draw the color
			if (isFocusOwner())
			{
				// color the box
				g.setColor(UIManager.getColor("EditorPane.selectionBackground"));
				// The box fills only the left strip. With b.x = 0 it is 19 pixels wide and spans
				// the full height.
				g.fillRoundRect(0, 0, LEFT_MARGIN - b.x - 4, b.height - 1, ARC_SIZE, ARC_SIZE);
				g.setColor(Color.LIGHT_GRAY);
				g.drawRoundRect(0, 0, LEFT_MARGIN - b.x - 4, b.height - 1, ARC_SIZE, ARC_SIZE);
			}
			else if (editorPane != null && editorPane.isFocusOwner())
			{ // Note is being entered - outline the whole note
				g.setColor(Color.LIGHT_GRAY);
				// While the text is being edited, the whole note is outlined instead of just the
				// strip.
				g.drawRoundRect(0, 0, b.width - 1, b.height - 1, ARC_SIZE, ARC_SIZE);
			}
			else
			{ // No Focus
				// draw a lite squish
				g.setColor(Color.LIGHT_GRAY);
				g.drawRoundRect(0, 0, LEFT_MARGIN - b.x - 4, b.height - 1, ARC_SIZE, ARC_SIZE);
			}
		}
	}

	/**
	 * Sets whether this note is the first from its author, which shows or hides the author label.
	 * 
	 * @param isUniqueAuthor true if this is the first note from an author.
	 */
	public void setIsUniqueAutor(boolean isUniqueAuthor)
	{
		this.uniqueAuthor = isUniqueAuthor;
		authorLabel.setVisible(uniqueAuthor);
	}
	
	public boolean isUniqueAuthor()
	{
		return uniqueAuthor;
	}
	
	public void overrideAuthorLable(boolean visible)
	{
		authorLabel.setVisible(visible);
	}
	
	public void resetAuthorLabel()
	{
		if (isUniqueAuthor()) 
		{
			authorLabel.setVisible(true);
		}
		else
		{
			authorLabel.setVisible(false);
		}
	}

	/**
	 * Calculate the preferred size for the component. Overridden for the empty case so that all
	 * components take some vertical space.
	 * 
	 * @return the preferred size.
	 */
	public Dimension getPreferredSize()
	{
		Dimension dm = super.getPreferredSize();

		if (note.isEmpty())
		{
			// An empty note keeps its width but is 8 pixels high, so it can still be seen and
			// clicked.
			dm = new Dimension(dm.width, 8);
		}

		return dm;
	}

	/**
	 * Delete all of the content from the note.
	 */
	public void clear()
	{

		if (editorPane != null)
		{
			try
			{
				Document doc = editorPane.getDocument();
				// A failure here is only logged, and the author label is hidden afterward either
				// way.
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
		// The label stays hidden until setIsUniqueAutor or resetAuthorLabel shows it again.
		authorLabel.setVisible(false);
	}

	/**
	 * Determine if this note is entering a list.
	 * 
	 * @param keyEventID
	 * @return status of whether the passed KeyEvent is entering or secondarily creating a list
	 */
	public boolean isEnteringList(int keyEventID)
	{
		if (editorPane == null) return false;
		String txt = null;
		try
		{
			Document doc = editorPane.getDocument();
			txt = doc.getText(0, doc.getLength());
			if (txt == null) return false;
		}
		catch (BadLocationException ex)
		{
			return false;
		}

		// Only the text before the selection start, that is before the caret, is checked for a
		// list marker.
		int endIndex = editorPane.getSelectionStart();

		// get the correct listUtilis based on the passed keyEventID (handles different locales)
		return NotesListUtilFactory.getInstance(keyEventID).isEnteringList(txt.substring(0, endIndex));
	}

	/**
	 * Cause this note to be removed when focus is lost. This would be used to remove really small
	 * empty notes.
	 */
	public void removeOnFocusLoss()
	{
		removeOnFocusLoss(true);
	}

	public void removeOnFocusLoss(boolean toRemove)
	{
		this.removeOnFocusLoss = toRemove;
	}

	/**
	 * Handles pressing and releasing the mouse, which starts and finishes dragging the note.
	 * 
	 * @param e
	 */
	protected void processMouseEvent(MouseEvent e)
	{
		switch (e.getID())
		{
			case MouseEvent.MOUSE_PRESSED:
				// The note takes focus on press, so the focused-box painting applies while it is
				// dragged.
				this.requestFocus();
				oldLocation = this.getLocation();
				dragAnchor = e.getPoint();
				this.setCursor(grabCursor);
				break;
			case MouseEvent.MOUSE_RELEASED:
				this.setCursor(handCursor);
				Point loc = this.getLocation();
				// The note's time is recalculated from its new y only when the vertical position
				// changed. Otherwise the anchor and old location are left as they are. The parent
				// must be a NotesEditor, or the cast throws.
				if (loc != null && oldLocation != null && loc.y != oldLocation.y)
				{
					oldLocation = null;
					dragAnchor = null;
					((NotesEditor) this.getParent()).calculateTimeAndOffset(this.getNote(), loc.y);
				}
				break;
		}
		super.processMouseEvent(e);
	}

	protected Point getDragAnchor()
	{
		return dragAnchor;
	}

	/**
	 * DocumentListener method. When this Document inserts 1st letter, the time is set to the
	 * relevant time position in the Session.
	 * 
	 * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
	 */
	public void insertUpdate(DocumentEvent e)
	{
		// The parent must be a NotesEditor, or the cast throws.
		NotesEditor notesEditor = (NotesEditor) this.getParent();
		NotesDocument document = notesEditor.getDocument();
		int noteCount = document.getNoteCount();
		// Only the first character typed into the last note stamps a time. Later edits, and edits
		// to earlier notes, leave it unchanged.
		if (isNewNote() && isAtEnd(document, this.getNote()))
		{
			long sessionTime = notesEditor.getTimeProvider().getTime();
			// If the time in session is the same or less than the offset time of the previous note
			// the offset time has to be increased
			if (noteCount > 1)
			{
				// This note is the last one, so index noteCount - 2 is the note just before it.
				Note prevNote = document.getNote(noteCount - 2);
				long prevNoteTimestamp = prevNote.getTime();
				// Long.MIN_VALUE counts as no time. For example, if the previous note is at 5000
				// and the session time is 4000, this note gets 6000. That keeps note times
				// strictly increasing.
				if (sessionTime == Long.MIN_VALUE || sessionTime <= prevNoteTimestamp)
				{
					sessionTime = prevNoteTimestamp + 1000;
				}
			}
			this.getNote().setTime(sessionTime);
		}
	}

	private boolean isNewNote()
	{
		if (editorPane == null) return false;
		// The listener runs after the insert, so a length of 1 means the document was empty
		// before. Pasting several characters at once does not match. Image notes always return
		// false.
		return editorPane.getDocument().getLength() == 1;
	}

	private boolean isAtEnd(NotesDocument doc, Note theNote)
	{
		int lastNoteIndex = doc.getNoteCount() - 1;
		int currentNoteIndex = doc.getNoteIndex(theNote);
		return currentNoteIndex == lastNoteIndex;
	}

	/**
	 * DocumentListener method
	 * 
	 * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
	 */
	public void removeUpdate(DocumentEvent e)
	{}

	/**
	 * DocumentListener method
	 * 
	 * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
	 */
	public void changedUpdate(DocumentEvent e)
	{}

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
			if (editor != null)
			{
				StyledEditorKit kit = getStyledEditorKit(editor);
				MutableAttributeSet attr = kit.getInputAttributes();
				// The size is read from the input attributes, which follow the caret position.
				int size = StyleConstants.getFontSize(attr);
				switch (change)
				{
					case INCREASE:
						size++;
						break;
					case DECREASE:
						// At size 1 the DECREASE case falls through to return, so sizes never drop
						// below 1. Any unknown change value also returns without changing
						// anything.
						if (size > 1)
						{
							size--;
							break;
						}
						// already at the smallest size, nothing to change
					default:
						return;
				}
				SimpleAttributeSet sas = new SimpleAttributeSet();
				StyleConstants.setFontSize(sas, size);
				// This applies to the selection. With no selection it changes only the attributes
				// for new typing.
				setCharacterAttributes(editor, sas, false);
			}
		}
	}

	/**
	 * Return the AccessibleContext associated with this object, creating it on first use.
	 * 
	 * @return the AccessibleNoteComponent for this component
	 */
	public AccessibleContext getAccessibleContext()
	{
		if (accessibleContext == null)
		{
			accessibleContext = new AccessibleNoteComponent();
		}

		return accessibleContext;
	}

	/**
	 * Inner class to implement accessibility for NoteComponent class.
	 */
	class AccessibleNoteComponent extends AccessibleJComponent
	{
		/**
		 * Constructor for the AccessibleNoteComponent class.
		 */
		AccessibleNoteComponent()
		{
			super();
		}

		/**
		 * Get the role of this object.
		 * 
		 * @return an instance of AccessibleRole describing the role of the object
		 * @see javax.accessibility.AccessibleRole
		 */
		public AccessibleRole getAccessibleRole()
		{
			return AccessibleRole.TEXT;
		}

		public String getAccessibleName()
		{
			try
			{
				NotesEditor editor = (NotesEditor) NoteComponent.this.getParent();
				// idx + 1 makes the announced position 1-based.
				int idx = editor.getDocument().getNoteIndex(NoteComponent.this.note);
				String cmpName = NoteComponent.this.i18n.getString(
					StringsProperties.NOTECOMPONENT_ACCESSIBLENAME, new Object[]{new Integer(idx + 1)});
				return cmpName;
			}catch(NullPointerException npe)
			{
				return null;
			}
		}

		public AccessibleText getAccessibleText()
		{
			try
			{
				try
				{
					String allText = NoteComponent.this.editorPane.getDocument().getText(0, NoteComponent.this.editorPane.getDocument().getLength());
					// Newlines become spaces, so the note reads as one line.
					allText = allText.replace('\n', ' ');
					return new NoteComponentAccessibleText(allText);
				}
				catch (BadLocationException e)
				{
					 // Shouldn't happen...
					e.printStackTrace();
					return NoteComponent.this.editorPane.getAccessibleContext().getAccessibleText();
				}
			}catch(NullPointerException npe)
			{
				npe.printStackTrace();
				return null;
			}
		}

	}


	/**
	 * Inner class that holds the text based representation of a note component. This text is
	 * extracted from the note components editorPane.
	 */
	class NoteComponentAccessibleText implements AccessibleText
	{
		/**
		 * Every part query returns the whole text, and the whole text is also reported as the
		 * selection.
		 */
		private String text = null;

		/**
		 * Creates a NoteComponentAccessibleText instance that represents the text within an
		 * editorPane contained in a note.
		 */
		public NoteComponentAccessibleText(String text)
		{
			 super();

			 this.text = text;
		}

		/**
		 * Fetch a portion of the text from the text object. The whole text is always returned.
		 * 
		 * @param part one of LETTER, WORD, or SENTENCE
		 * @param index an index within the accessible text
		 * @return the whole text
		 */
		public String getAfterIndex(int part, int index)
		{
			return text;
		}

		/**
		 * Fetch a portion of the text from the text object. The whole text is always returned.
		 * 
		 * @param part one of LETTER, WORD, or SENTENCE
		 * @param index an index within the accessible text
		 * @return the whole text
		 */
		public String getAtIndex(int part, int index)
		{
			return text;
		}

		/**
		 * Fetch a portion of the text from the text object. The whole text is always returned.
		 * 
		 * @param part one of LETTER, WORD, or SENTENCE
		 * @param index an index within the accessible text
		 * @return the whole text
		 */
		public String getBeforeIndex(int part, int index)
		{
			return text;
		}

		/**
		 * Returns the zero-based offset of the caret.
		 * 
		 * @return always 0.
		 */
		public int getCaretPosition()
		{
			// the character positions don't really matter because the assistive technology
			// can't tell which character is at what position since it can't get the font
			// or the x, y coordinates of the text or each character in the text anyways
			return 0;
		}

		/**
		 * Returns the number of characters contained in this text object.
		 * 
		 * @return the number of characters.
		 */
		public int getCharCount()
		{
			return text.length();
		}

		/**
		 * Determine the attribute set of the character at the specified index.
		 * 
		 * @param i the index into the text
		 * @return the attribute set
		 */
		public AttributeSet getCharacterAttribute(int i)
		{
			 // not supported
			return null;
		}

		/**
		 * Returns the bounding rectangle of the text at the specified index.
		 * 
		 * @return The bounding rectangle.
		 */
		public Rectangle getCharacterBounds(int i)
		{
			 // not supported
			return null;
		}

		/**
		 * Given a point in local coordinates, return the zero-based index of the closest character.
		 * 
		 * @param p the Point to translate to an offset
		 * @return always 0.
		 */
		public int getIndexAtPoint(Point p)
		{
			return 0;
		}

		/**
		 * Returns the portion of the text that is selected.
		 * 
		 * @return the portion of the text that is selected.
		 */
		public String getSelectedText()
		{
			return text;
		}

		/**
		 * Returns the zero-based offset of the selection end.
		 * 
		 * @return the zero-based offset of the selection end
		 */
		public int getSelectionEnd()
		{
			return text.length();
		}

		/**
		 * Returns the zero-based offset of the selection start.
		 * 
		 * @return the zero-based offset of the selection start
		 */
		public int getSelectionStart()
		{
			return 0;
		}
	}


}
