/*
 * Shows one note as a Swing component: an optional gray author line above either an editable text
 * pane or an image label. Typed keys that reach the component itself are forwarded into the text
 * pane. A mouse press and release let the parent editor give the note a new time from its new
 * vertical position. The first character typed into a new last note stamps it with a session time.
 * Painting draws a left-margin marker whose shape depends on whether the note is being played and
 * on which component holds focus. The mouse and document handlers cast the parent to NotesEditor,
 * so the component must sit directly inside one.
 */
package com.dormelio.groupware.notes.module;

import com.dormelio.groupware.notes.module.util.NotesListUtilFactory;
import com.dormelio.gui.textparser.HyperlinkMouseHandler;
import com.dormelio.gui.textparser.TextParserStyledDocument;
import com.dormelio.util.Debug;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;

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
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

public class NoteComponent extends JComponent implements DocumentListener
{
   /*====== Constants ====================================================*/

    private static final int[] IGNORED_KEYS = {java.awt.event.KeyEvent.VK_ENTER,
                                               java.awt.event.KeyEvent.VK_ESCAPE,
                                               java.awt.event.KeyEvent.VK_DELETE,
                                               java.awt.event.KeyEvent.VK_ALT,
                                               java.awt.event.KeyEvent.VK_UP,
                                               java.awt.event.KeyEvent.VK_KP_UP,
                                               java.awt.event.KeyEvent.VK_DOWN,
                                               java.awt.event.KeyEvent.VK_KP_DOWN,
                                               java.awt.event.KeyEvent.VK_BACK_SPACE};
   /**
    * ignoredKeyCodes uses binarySearch, which needs ascending order, and the list as written is
    * not ascending (ENTER comes before BACK_SPACE).
    */
   static
   {
      Arrays.sort(IGNORED_KEYS);
   }

   /*====== Fields =======================================================*/

   private Note note = null;

   /**
    * The author label is always created. At most one of the image label and the editor pane is
    * set, depending on the note type, and both stay null for a note that is neither an ImageNote
    * nor a TextNote.
    */
   private JLabel authorLabel = null;
   private JLabel imagePane = null;
   private JEditorPane editorPane = null;

   /**
    * Both are set on mouse press and cleared on release only when the vertical position changed;
    * the anchor is exposed through getDragAnchor.
    */
   private Point oldLocation = null;
   private Point dragAnchor = null;

   /**
    * The flag is only stored and reported here; nothing in this class removes the component.
    */
   private boolean removeOnFocusLoss = false;
   /**
    * Used for the author label font and as the initial input font size of an empty styled text
    * note.
    */
   private int fontSize = 12;

   /**
    * When true, paintComponent draws an arrow marker instead of the rounded margin bar.
    */
   private boolean playedNoteComponent = false;

   /**
    * Decides whether the author label is shown by default; resetAuthorLabel returns to this value
    * after an override.
    */
   private boolean uniqueAuthor = false;

   private java.awt.Cursor grabCursor = null;
   private java.awt.Cursor handCursor = null;

   /*====== Constructor ==================================================*/

   /**
    * Creates a new NoteComponent.
    */
   public NoteComponent(Note note, java.awt.Cursor handCursor,
         java.awt.Cursor grabCursor, int fontSize, boolean uniqueAuthor)
   {
      this.note = note;
      this.fontSize = fontSize;
      this.grabCursor = grabCursor;
      this.handCursor = handCursor;
      this.uniqueAuthor = uniqueAuthor;
      setLayout(new BorderLayout(0, 0));
      // The 24-pixel left inset leaves room for the margin marker that paintComponent draws at the
      // left edge.
      setBorder(BorderFactory.createEmptyBorder(1, 24, 2, 2));
      setCursor(this.handCursor);

      authorLabel = new JLabel();
      Font font = authorLabel.getFont();
      authorLabel.setFont(font.deriveFont((float)this.fontSize));
      authorLabel.setForeground(Color.GRAY);
      add(authorLabel, BorderLayout.NORTH);
      String auth = note.getAuthor();

      // A null or empty author leaves the label blank, but it is still shown when uniqueAuthor is
      // true.
      if (auth != null && auth.length() != 0)
      {
         authorLabel.setText(auth);
      }

      authorLabel.setVisible(uniqueAuthor);

      // ImageNote is checked first, so a note that is both kinds is shown as an image.
      if (note instanceof ImageNote)
      {
         addImageNote((ImageNote)note);
      }
      else if (note instanceof TextNote)
      {
         addTextNote((TextNote)note);
      }

      // Enabling these masks makes processKeyEvent and processMouseEvent receive events even when
      // no listener is registered.
      enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK
            | AWTEvent.MOUSE_MOTION_EVENT_MASK);
   }

   /*====== Main functionality ===========================================*/

   private void addTextNote(TextNote tnote)
   {
      editorPane = new JEditorPane();

      // Hyperlink mouse handling is added only for documents of the text parser's styled type.
      if (tnote.getDocument() instanceof TextParserStyledDocument)
      {
         HyperlinkMouseHandler hyperlinkMouseHandler = new HyperlinkMouseHandler();
         editorPane.addMouseMotionListener(hyperlinkMouseHandler);
         editorPane.addMouseListener(hyperlinkMouseHandler);
      }

      editorPane.setOpaque(false);
      // Passing null makes the pane inherit its parent's forward and backward traversal keys
      // instead of keeping its own.
      editorPane.setFocusTraversalKeys(java.awt.KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
      editorPane.setFocusTraversalKeys(java.awt.KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);

      InputMap imap = editorPane.getInputMap();
      imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, ActionEvent.ALT_MASK), "insert-break");

      editorPane.setContentType(tnote.getContentType());

      Document doc = tnote.getDocument();
      // The listener is attached before the document is installed so that insertUpdate sees every
      // insertion into this note.
      doc.addDocumentListener(this);
      editorPane.setDocument(doc);
      // The caret starts at the end, so typing appends to any existing text.
      editorPane.setCaretPosition(doc.getLength());

      EditorKit kit = editorPane.getEditorKit();

      if ((kit instanceof StyledEditorKit) && (doc instanceof StyledDocument))
      {
         // For an empty note, the input attributes are seeded from the pane's font family, style
         // and colour but with this component's fontSize. The range is length + 1 so the trailing
         // position also gets them; for an empty document that is 0 to 1.
         if (tnote.isEmpty())
         {
            StyledEditorKit skit = (StyledEditorKit)kit;
            StyledDocument sdoc = (StyledDocument)doc;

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
         // The menu shortcut modifier is the platform's usual one (Ctrl or Command), so the
         // bindings below follow platform convention.
         int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
         String actName;

         // Each action is bound under its own NAME so the InputMap key and the ActionMap entry
         // match. The actions are shared static instances that find their target editor from the
         // event.
         Action act = boldAction;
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
         // Increase is reachable by three keys (close bracket, equals and keypad plus), and
         // decrease below by open bracket, minus and keypad minus.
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

   public Note getNote()
   {
      return note;
   }

   public void insert(KeyEvent e)
   {
      if (editorPane != null)
      {
         // The event is dispatched to the pane as if typed there. Focus moves only for KEY_TYPED,
         // so later keystrokes go straight to the pane.
         editorPane.dispatchEvent(e);

         if ((e.getID() == KeyEvent.KEY_TYPED))
         {
            requestFocusInEditor();
         }
      }
   }

   protected void processKeyEvent(KeyEvent e)
   {
      // Typed characters are redirected into the text pane unless Alt is held or the character is
      // an ignored control key; e.g. 'a' is inserted, while Escape (27) falls through to normal
      // processing.
      if ((e.getID() == KeyEvent.KEY_TYPED) &&
            !ignoredKeyCodes(e.getKeyChar()) && !e.isAltDown())
      {
         insert(e);
      }
      else
      {
         super.processKeyEvent(e);
      }
   }

   private boolean ignoredKeyCodes(char key)
   {
      // Only control characters are looked up among key codes, so printable characters whose
      // value equals a key code (such as the arrow keys) are not ignored.
      return Character.isISOControl(key) && Arrays.binarySearch(IGNORED_KEYS, key) >= 0;
   }

   private void addImageNote(ImageNote note)
   {
      ImageNote imageNote = note;
      imagePane = new JLabel();

      Image im = imageNote.getImage();

      // A null image leaves the label without an icon.
      if (im != null)
      {
         imagePane.setIcon(new ImageIcon(im));
      }

      add(imagePane, BorderLayout.CENTER);
   }

   public synchronized void addMouseListener(MouseListener l)
   {
      // The listener is also added to the text pane, which receives the clicks, keys and focus
      // changes made inside it; an image note registers on the component only.
      super.addMouseListener(l);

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

   public void requestFocusInEditor()
   {
      if (editorPane != null)
      {
         editorPane.requestFocus();
      }
   }

   public JEditorPane getEditorPane()
   {
      return editorPane;
   }

   public void setIsPlayedNoteComponent(boolean toggle)
   {
      playedNoteComponent = toggle;
   }

   public boolean isPlayedNoteComponent()
   {
      return playedNoteComponent;
   }

   public boolean isRemoveOnFocusLoss()
   {
      return removeOnFocusLoss;
   }

   protected void paintComponent(Graphics g)
   {
      ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);

      // The marker's right edge is LEFT_MARGIN - b.x - 4, so it narrows as the component sits
      // further right; e.g. b.x = 0 gives 19 and b.x = 5 gives 14.
      Rectangle b = getBounds();

      if (isPlayedNoteComponent())
      {
         int[] xs;
         int[] ys;

         // Taller than 32 pixels: an arrow whose tip is at (xRight, 8), plus a 2-pixel tail down
         // to the bottom. Otherwise only the arrow head and shoulder are drawn.
         if (b.height > 32)
         {
            int xLeft = 0;
            int xRight = LEFT_MARGIN - b.x - 4;
            int xInner = xLeft + 2;
            int xCenter = xRight / 2;
            int yTop = 0;
            int yBottom = ARROW_SIZE;
            int yCenter = yBottom / 2;
            int yShoulder = yTop + 4;
            int yNotch = yBottom - 4;
            int yTail = b.height - 1;
            xs = new int[] {xLeft, xCenter, xCenter, xRight, xCenter, xCenter,
                            xInner, xInner, xLeft};
            ys = new int[] {yShoulder, yShoulder, yTop, yCenter, yBottom, yNotch,
                            yNotch, yTail, yTail};
         }
         else
         {
            int xLeft = 0;
            int xRight = LEFT_MARGIN - b.x - 4;
            int xCenter = xRight / 2;
            int yTop = 0;
            int yBottom = ARROW_SIZE;
            int yCenter = yBottom / 2;
            int yShoulder = yTop + 4;
            int yNotch = yBottom - 4;
            xs = new int[] {xLeft, xCenter, xCenter, xRight, xCenter, xCenter, xLeft};
            ys = new int[] {yShoulder, yShoulder, yTop, yCenter, yBottom, yNotch, yNotch};
         }


         // A played note's arrow uses the look-and-feel selection colour while this component
         // holds focus, and light gray otherwise; its outline is always gray.
         if (isFocusOwner())
         {
            g.setColor(UIManager.getColor("EditorPane.selectionBackground"));
         }
         else
         {
            g.setColor(Color.LIGHT_GRAY);
         }

         g.fillPolygon(xs, ys, xs.length);
         g.setColor(Color.GRAY);
         g.drawPolygon(xs, ys, xs.length);

      }
      else if (isFocusOwner())
      {
         g.setColor(UIManager.getColor("EditorPane.selectionBackground"));
         g.fillRoundRect(0, 0, LEFT_MARGIN - b.x - 4, b.height - 1, ARC_SIZE, ARC_SIZE);
         g.setColor(Color.LIGHT_GRAY);
         g.drawRoundRect(0, 0, LEFT_MARGIN - b.x - 4, b.height - 1, ARC_SIZE, ARC_SIZE);
      }
      else
      {
         // While the text pane has focus, a light-gray outline surrounds the whole component;
         // otherwise only the margin bar is outlined.
         if ((editorPane != null) && editorPane.isFocusOwner())
         {
            g.setColor(Color.LIGHT_GRAY);
            g.drawRoundRect(0, 0, b.width - 1, b.height - 1, ARC_SIZE, ARC_SIZE);
         }
         else
         {
            g.setColor(Color.LIGHT_GRAY);
            g.drawRoundRect(0, 0, LEFT_MARGIN - b.x - 4, b.height - 1, ARC_SIZE, ARC_SIZE);
         }
      }
   }

   public void setIsUniqueAutor(boolean isUniqueAuthor)
   {
      // Both the flag and the current visibility change, replacing any override made through
      // overrideAuthorLable.
      uniqueAuthor = isUniqueAuthor;
      authorLabel.setVisible(uniqueAuthor);
   }

   public boolean isUniqueAuthor()
   {
      return uniqueAuthor;
   }

   public void overrideAuthorLable(boolean visible)
   {
      // Visibility changes without touching the flag, so resetAuthorLabel can later restore it.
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

   public Dimension getPreferredSize()
   {
      Dimension dm = super.getPreferredSize();

      // An empty note collapses to 8 pixels high but keeps its preferred width.
      if (note.isEmpty())
      {
         dm = new Dimension(dm.width, 8);
      }

      return dm;
   }

   public void clear()
   {
      if (editorPane != null)
      {
         try
         {
            Document doc = editorPane.getDocument();
            // The pane shares the note's document, so removing the text here empties the note's
            // document itself.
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

      // The author label is hidden in both cases, whatever the uniqueAuthor flag says.
      authorLabel.setVisible(false);
   }

   /**
    * Returns true if this note component contains text and the text before
    * the selection start is entering something into a list.
    *
    * @return True if enters a list
    */
   public boolean isEnteringList(int keyEventID)
   {
      if (editorPane == null)
      {
         return false;
      }

      String txt;

      try
      {
         Document doc = editorPane.getDocument();
         txt = doc.getText(0, doc.getLength());

         if (txt == null)
         {
            return false;
         }
      }
      catch (BadLocationException ex)
      {
         return false;
      }

      // Only the text before the selection start is checked, by a list helper chosen from
      // keyEventID; e.g. with the caret at 6 in "- a\n- b", "- a\n- " is passed.
      int endIndex = editorPane.getSelectionStart();
      return NotesListUtilFactory.getInstance(keyEventID).
            isEnteringList(txt.substring(0, endIndex));
   }

   public void removeOnFocusLoss()
   {
      removeOnFocusLoss(true);
   }

   public void removeOnFocusLoss(boolean toRemove)
   {
      removeOnFocusLoss = toRemove;
   }

   protected void processMouseEvent(MouseEvent e)
   {
      switch (e.getID())
      {
         case MouseEvent.MOUSE_PRESSED:
         {
            // A press takes focus, records the current location and the click point, and shows the
            // grab cursor.
            requestFocus();
            oldLocation = getLocation();
            dragAnchor = e.getPoint();
            setCursor(grabCursor);

            break;
         }

         case MouseEvent.MOUSE_RELEASED:
         {
            setCursor(handCursor);

            Point loc = getLocation();

            // Only a changed y position lets the parent recompute the note's time and offset from
            // the new y; the drag state is cleared only in that case.
            if (loc.y != oldLocation.y)
            {
               oldLocation = null;
               dragAnchor = null;
               ((NotesEditor)getParent()).calculateTimeAndOffset(getNote(), loc.y);
            }

            break;
         }

         default:
         {
            break;
         }
      }

      // Normal processing runs after the drag state is updated, so listeners see the new state.
      super.processMouseEvent(e);
   }

   protected Point getDragAnchor()
   {
      return dragAnchor;
   }

   public void insertUpdate(DocumentEvent e)
   {
      NotesEditor notesEditor = (NotesEditor)getParent();
      NotesDocument document = notesEditor.getDocument();
      int noteCount = document.getNoteCount();

      // The time is stamped only when the document holds exactly one character (the first typed
      // into an empty note) and the note is the last in the document.
      if (isNewNote() && (isAtEnd(document, getNote())))
      {
         long sessionTime = notesEditor.getTimeProvider().getTime();

         // With an earlier note present, index noteCount - 2 is the one just before this last
         // note. If the provider gives Long.MIN_VALUE or a time not after that note's, the time
         // becomes that note's time plus 1000; e.g. previous 5000 and provider 4000 give 6000.
         if (noteCount > 1)
         {
            Note prevNote = document.getNote(noteCount - 2);
            long prevNoteTimestamp = prevNote.getTime();

            if ((sessionTime == Long.MIN_VALUE) ||
                  (sessionTime <= prevNoteTimestamp))
            {
               sessionTime = prevNoteTimestamp + 1000;
            }
         }

         getNote().setTime(sessionTime);
      }
   }

   private boolean isNewNote()
   {
      if (editorPane == null)
      {
         return false;
      }

      // Pasting two or more characters into an empty note gives a length of at least 2, so such a
      // note is not stamped.
      return editorPane.getDocument().getLength() == 1;
   }

   private boolean isAtEnd(NotesDocument doc, Note theNote)
   {
      int lastNoteIndex = doc.getNoteCount() - 1;
      int currentNoteIndex = doc.getNoteIndex(theNote);
      return currentNoteIndex == lastNoteIndex;
   }

   public void removeUpdate(DocumentEvent e)
   {
   }

   public void changedUpdate(DocumentEvent e)
   {
   }

   /*====== Nested Classes ===============================================*/

   private static class ChangeFontSizeAction extends StyledEditorKit.StyledTextAction
   {
      /**
       * Selects the direction in actionPerformed; any other value makes the action do nothing.
       */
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
            // The current size comes from the input attributes at the caret, and the new size is
            // applied through StyledTextAction, which sets it on the selection and the input
            // attributes; e.g. 12 becomes 13.
            int size = StyleConstants.getFontSize(attr);

            switch (change)
            {
               case INCREASE:
                  size++;

                  break;
               case DECREASE:

                  // A size of 1 is the floor for decreasing, so a decrease at 1 does nothing.
                  if (size > 1)
                  {
                     size--;
                  }
                  else
                  {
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

   /** Arc size for the note background. */
   private static final int ARC_SIZE = 8;
   /** Arrow size for the marking arrow. */
   private static final int ARROW_SIZE = 16;
   /**
    * The margin marker is drawn up to LEFT_MARGIN - x - 4 pixels wide, where x is the component's
    * own x position.
    */
   private static final int LEFT_MARGIN = 23;

   /*====== Static Fields =================================================*/

   private static final Action boldAction = new StyledEditorKit.BoldAction();
   /**
    * Static and shared by every NoteComponent; each action finds its target pane from the event.
    */
   private static final Action italicAction = new StyledEditorKit.ItalicAction();
   private static final Action underlineAction = new StyledEditorKit.UnderlineAction();
   private static final Action increaseFontSizeAction =
         new ChangeFontSizeAction("font-size-increase", ChangeFontSizeAction.INCREASE);
   private static final Action decreaseFontSizeAction =
         new ChangeFontSizeAction("font-size-decrease", ChangeFontSizeAction.DECREASE);
}
