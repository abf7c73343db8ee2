/*
 * Implements a whiteboard text tool: a single line of text placed on the board, edited by
 * keyboard, and shown as a clickable link when its text parses as a URI with a valid host. Mouse
 * events first place the text and later move the caret, and key events edit the text buffer at the
 * caret index. Each change goes through setText, which triggers repaint and resizing and resets
 * the URI check. A paste containing newlines keeps only the first line and stores the rest, which
 * the ancestor-based toolFactory uses to seed the next tool one line lower. Bounds depend on font
 * metrics from the text UI, so the bounds are recomputed on the first render after creation or
 * loading.
 */
package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.groupware.whiteboard.WhiteboardConfig;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.ToolColor;
import com.dormelio.groupware.whiteboard.attributes.ToolFont;
import com.dormelio.groupware.whiteboard.attributes.ToolText;
import com.dormelio.groupware.whiteboard.compatibility.CompatibleFont;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.interfaces.WBClipboardInterface;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.Debug;
import com.dormelio.util.VClassURI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;

public class TextToolModel extends AbstractToolModel implements Cloneable {
    static final String WBD_NAME = "TextTool";

    /**
     * Class name passed to toolUIFactory by getUI to build the renderer used for drawing,
     * hit-testing caret positions and measuring bounds.
     */
    static final String TEXT_UI_CLASS = "com.dormelio.compatibility." + "whiteboard.module.ui.TextUI";

    protected ToolFont font = null;

    protected ToolText toolText = null;

    protected boolean sizeFontContext = false;

    /**
     * Font ascent reported by the UI; location.y plus ascent is the baseline, so clicks subtract
     * it to put the baseline under the pointer.
     */
    protected float ascent = 0;

    /**
     * Stays false until the first mouse release places the text; creationKeyEvent ignores keys
     * until then.
     */
    private boolean locationSet = false;

    /**
     * Caret position as an index into the text, from 0 to its length; edits insert or delete at
     * this index.
     */
    private int stringIndx = 0;

    /**
     * Set when the text was placed before the ascent was known, so the next setAscent shifts the
     * location up once by the ascent.
     */
    private boolean ascentMovesLocation = false;

    private boolean isURI = false;

    private String uri = "";

    /**
     * Caches the result of the URI parse in isURI; setText, setTextCursor and keyEvent clear it so
     * the parse runs again.
     */
    private boolean testedURI = false;

    /**
     * Text after the first newline of the last paste, or null; the ancestor toolFactory turns it
     * into the next line's tool.
     */
    private String pasteRemainder = null;

    /**
     * Holds 8 after a non-empty paste and 2 after an empty one; read through continuedResponse().
     */
    private int continuedResponse = 2;

    /**
     * Modifier state from the last mouseEvent, used by wantsMouse when it is called without an
     * event.
     */
    private boolean shiftDown = false;

    private boolean controlDown = false;

    /**
     * Color saved when the text turns into a link, restored when it stops being one.
     */
    private Color preUriColor = ToolDefinitions.COLOR_DEFAULT;

    /**
     * Point of a click outside the bounds during creation; the next line's tool is placed there
     * instead of one ascent lower.
     */
    private Point newLocation = null;

    // ===========================================================================================

    public TextToolModel(WhiteboardContext context)
    {
        this(context, WBD_NAME);
    }

    public TextToolModel(WhiteboardContext context, String name)
    {
        super(context, name);

        // Text has no size attribute or stroke of its own to set, so both are optional and the
        // stroke gets no properties panel.
        toolRect.setOptional(true);
        // Default font: Serif, plain, size 20.
        font = new ToolFont(context, "FONT", "Serif", Font.PLAIN, 20, false);
        toolText = new ToolText(context, "TEXT");

        stroke.setOptional(true);
        stroke.setPanelKey(null);

        font.setAlternateName("ToolFont");
        font.setDisplayName(I18N.getString("tool.font"));
        font.setPanelKey("textProperties");

        color.setAlternateName("textcolor");
        color.setDisplayName(I18N.getString("tool.textColor"));
        color.setPanelKey("textProperties");

        // Color and font are marked as quick attributes.
        color.setQuickAttribute(true);
        font.setQuickAttribute(true);

        registerIfClass("TextToolModel");
    }

    protected void registerAttributes()
    {
        super.registerAttributes();
        addAttribute(font);
        addAttribute(toolText);
    }

    /**
     * Builds a default tool, then loads it from the element; load errors are reported through
     * Debug rather than thrown, so a partly loaded tool may result.
     */
    public TextToolModel(WhiteboardContext context, WBElement element, ProgressUpdate update)
    {
        this(context);
        try {
            elementToObject(element, update);
        } catch (Exception ex) {
            Debug.exception(this, "JDOM constructor", ex, true);
        }
    }

    public TextToolModel(WhiteboardContext context, WBInputStream istr)
    {
        this(context);
        try {
            streamToObject(istr);
        } catch (Exception ex) {
            Debug.exception(this, "stream constructor", ex, true);
        }
    }

    /**
     * Each new text tool starts as a clone of this one, so it inherits font, color and text
     * settings; if cloning fails it falls back to a default tool.
     */
    public AbstractToolModel toolFactory(ScreenModel screen, WBNode container, ActionEvent e, boolean reciprocal)
    {
        try {
            return (TextToolModel) clone();
        } catch (CloneNotSupportedException ex) {
            Debug.exception(this, "toolFactory", ex, true);
            return new TextToolModel(context);
        }
    }

    /**
     * Builds the tool for the next line of a multi-line paste or Enter. The clone gets its own UI,
     * takes the ancestor's stored remainder (which may leave a new remainder for the line after),
     * and is placed at the clicked point or one ascent below the ancestor with zero width.
     */
    public AbstractToolModel toolFactory(ScreenModel screen, WBNode container, boolean reciprocal,
            AbstractToolModel ancestor)
    {
        StringBuffer toolText = new StringBuffer();
        TextToolModel newTool = null;
        TextToolModel oldTool = (TextToolModel) ancestor;

        try {
            newTool = (TextToolModel) clone();
        } catch (CloneNotSupportedException ex) {
            newTool = new TextToolModel(context);
        }

        // Clearing the cloned UI references makes getUI build a fresh renderer instead of sharing
        // the ancestor's.
        newTool.uiData = null;
        newTool.toolUI = null;
        newTool.getUI();

        newTool.pasteResponse(oldTool.pasteRemainder, toolText, 0);
        // Clearing the ancestor's remainder means it is only handed on once.
        oldTool.pasteRemainder = null;
        newTool.setText(toolText.toString());
        newTool.ascentMovesLocation = false;

        if (oldTool.newLocation != null) {
            newTool.setLocation(oldTool.newLocation.x, oldTool.newLocation.y);
        } else {
            newTool.setLocation(oldTool.getLocation().getX(),
                    oldTool.getLocation().getY() + oldTool.getAscent());
        }
        newTool.setSize(0, oldTool.getSize().getHeight());
        newTool.setAscent(oldTool.getAscent(), false);
        newTool.locationSet = true;
        newTool.setCreating(true);
        newTool.setUIInvalid(true);
        newTool.evaluateBounds();
        newTool.repaintBounds();
        return newTool;
    }

    // ===========================================================================================

    public Object clone() throws CloneNotSupportedException
    {
        TextToolModel textToolModel = (TextToolModel) super.clone();

        // Font and text attributes are copied deeply so editing the clone does not change the
        // original.
        textToolModel.font = (ToolFont) font.clone();
        textToolModel.toolText = (ToolText) toolText.clone();
        textToolModel.registerIfClass("TextToolModel"); // Needed even
                                                        // after
                                                        // superclone.
        return textToolModel;
    }

    public boolean createOnlyToScreen()
    {
        return false;
    }

    public boolean canSizeTool()
    {
        return false;
    }

    public boolean isInitialized()
    {
        // A tool with null or empty text counts as uninitialized.
        return getText() != null && getText().length() > 0;
    }

    /**
     * Parses the text only once per change and never while the text is being created. Any parse
     * failure, or a host that fails validation, makes it plain text. On success the normalized URI
     * string is kept for the browser.
     */
    public boolean isURI()
    {
        if (!isURI && !testedURI && !isCreating()) {
            try {
                VClassURI uri = new VClassURI(getText());

                setIsURI(uri.isHostValid());
                this.uri = uri.toString();
            } catch (Exception ex) {
                setIsURI(false);
            }
            testedURI = true;
        }

        return isURI;
    }

    public boolean isEditable()
    {
        return true;
    }

    /**
     * On the first release the text is placed so its baseline sits at the click. A later release
     * outside the bounds returns 2 and records that point as newLocation. A release inside moves
     * the caret. Presses only invalidate the UI.
     */
    public int creationMouseEvent(MouseEvent e)
    {
        int response = 0;

        switch (e.getID()) {
        case MouseEvent.MOUSE_PRESSED:
            setUIInvalid(true);
            break;
        case MouseEvent.MOUSE_RELEASED:
            if (!locationSet) {
                getUI();
                repaintBounds();
                // An ascent of 0 means the font is not measured yet, so the location is corrected
                // later in setAscent.
                ascentMovesLocation = (getAscent() == 0);
                setLocation(e.getX(), e.getY() - getAscent());
                locationSet = true;
                setCreating(true);
                repaintBounds();
            } else if (!getVBounds().contains(e.getX(), e.getY())) {
                response = 2;
                newLocation = new Point(e.getX(), (int) (e.getY() - getAscent()));
            } else {
                setTextCursor((int) (e.getX() - getLocation().getX()), (int) (e.getY() - getLocation().getY()));
            }
            break;
        } // switch

        return response;
    } // creationMouseEvent

    /**
     * Repaints the visible bounds widened by 3 pixels on the left, 2 on top, 5 on the right and 4
     * below. For example, bounds (10,20,100,30) repaint (7,18,108,36).
     */
    public void repaintBounds()
    {
        setUIInvalid(true);
        context.getController().repaint(getVBounds().x - 3, getVBounds().y - 2, getVBounds().width + 8,
                getVBounds().height + 6);
    } // repaintBounds

    public void notifyVisibleChange()
    {
        super.notifyVisibleChange();
        // Repaints only for board objects whose screen is the controller's current screen.
        if (isConferenceNode() && context.getController() != null
                && context.getController().getScreen() == getScreenParent()) {
            repaintBounds();
        }
    }

    public Cursor getCursor()
    {
        if (wantKeyboard) {
            return Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
        } else {
            return null;
        }
    } // getCursor

    /**
     * Shows a hand only over a link that is not being edited and only without Shift or Ctrl;
     * otherwise it returns null.
     */
    public Cursor getBehaviourCursor(MouseEvent e)
    {
        return e != null && (e.isShiftDown() || e.isControlDown()) ? null
                : !isURI() ? null : isEditing() ? null : Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    } // getBehaviourCursor

    /**
     * A link takes the mouse only without Shift or Ctrl. With no event, the modifiers stored by
     * the last mouseEvent are used.
     */
    public boolean wantsMouse(MouseEvent e)
    {
        if (e == null) {
            return isURI() && !shiftDown && !controlDown;
        } else {
            return isURI() && !e.isShiftDown() && !e.isControlDown();
        }
    } // wantsMouse

    public void startEditing()
    {
        super.setEditing(true);
        // The caret starts at the text index nearest the horizontal middle of the top edge.
        setTextCursor(visibleBounds.width / 2, 0);
        if (context.getController() != null) {
            context.getController().setKeyboardTool(this);
        }
    }

    /**
     * Only a double or further click changes anything: it puts the caret at the click, consumes
     * the event and returns 5. Every other case returns 0.
     */
    public int receivedClick(MouseEvent e)
    {
        if (isEditing() || !isURI || e.isControlDown() || e.isShiftDown() || e.getID() != MouseEvent.MOUSE_RELEASED
                || e.getClickCount() != 1) {
            if (e.getClickCount() >= 2) {
                setTextCursor(e);
                e.consume();
                return 5;
            }
            return 0;
        }

        return 0;
    }

    private void setTextCursor(MouseEvent e)
    {
        setTextCursor(e.getX(), e.getY());
        e.consume();
    }

    /**
     * Enters edit mode and drops the link styling so the text can be typed in. The UI turns the
     * pixel offset into the caret index. With null text the caret index stays as it was.
     */
    private void setTextCursor(int xOffset, int yOffset)
    {
        wantKeyboard = true;
        wantMouse = true;
        setCreating(true);
        setIsURI(false);
        testedURI = false;

        if (getText() != null) {
            stringIndx = ((TextUIInterface) getUI()).getTextIndex(this, xOffset, yOffset);
        }

        repaintBounds();
    } // setTextCursor

    public void mouseEvent(MouseEvent e, Component component)
    {
        shiftDown = e.isShiftDown();
        controlDown = e.isControlDown();
        // While creating with text, a release moves the caret. Otherwise a plain single release on
        // a link opens it in the browser, and a failure to open turns the link back into plain
        // text. Plain presses are consumed.
        if (isCreating() && getText() != null) {
            if (e.getID() == MouseEvent.MOUSE_RELEASED) {
                setTextCursor(e);
                e.consume();
            }
        } else if (!isEditing() && isURI && !e.isControlDown() && !e.isShiftDown()
                && e.getID() == MouseEvent.MOUSE_RELEASED && e.getClickCount() == 1) {
            try {
                BrowserUtil.gotoURL(uri);
                e.consume();
            } catch (IOException ex) {
                setIsURI(false);
            }
        } else if (e.getID() == MouseEvent.MOUSE_PRESSED && !e.isShiftDown() && !e.isControlDown()) {
            e.consume();
        }
    } // mouseEvent

    /**
     * Does nothing when the state is unchanged, so preUriColor is only saved once per change into
     * a link. Entering a link underlines, colors and frames it in blue; leaving restores the saved
     * color and black framing.
     */
    private void setIsURI(boolean isURI)
    {
        if (isURI != this.isURI) {
            if (isURI) {
                setSelectionRectangleColor(Color.blue);
                font.setUnderline(true);
                // Both the font attribute and the font object it returns are underlined.
                getFont().setUnderline(true);
                preUriColor = (Color) color.getColor();
                color.setColor(WhiteboardConfig.URI_COLOR.getRGB(), 255);
            } else {
                setSelectionRectangleColor(Color.black);
                font.setUnderline(false);
                getFont().setUnderline(false);
                color.setColor(preUriColor);
            }
            this.isURI = isURI;
            setUIInvalid(true);
            notifyVisibleChange();
        }
    }

    public void quiesceTool()
    {
        if (context.getController() != null) {
            context.getController().endComposition();
        }
    } // quiesceTool

    /**
     * Selecting or deselecting ends any text creation still in progress.
     */
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);
        if (isCreating()) {
            endCreating();
            repaintBounds();
        }
    }

    /**
     * Single-line paste mode means a multi-line clipboard is refused. Creation ends and 4 is
     * returned when the text is null, the caret is past the end, or the edit returned a non-zero
     * code such as Enter (2), a refused paste (3) or a paste with a remainder (8).
     */
    public int keyEvent(KeyEvent e, Component componeent)
    {
        // Drop the URI styling while the text is being edited.
        setIsURI(false);
        testedURI = false;

        if (getText() == null || stringIndx > getText().length() || creationKeyEvent(e, true) != 0) {
            endCreating();
            repaintBounds();
            return 4;
        }

        repaintBounds();
        return 0;
    } // keyEvent

    public int creationKeyEvent(KeyEvent e)
    {
        return creationKeyEvent(e, false);
    }

    /**
     * Edits a copy of the text at the caret and writes it back with setText once at the end. The
     * event is consumed only for keys handled here. Modifier combos not handled here return before
     * any write-back.
     */
    public int creationKeyEvent(KeyEvent e, boolean pasteSingleLine)
    {
        boolean consume = true;
        StringBuffer toolText = new StringBuffer(getText());
        int response = 0;

        repaintBounds();

        if (!locationSet) {
            return response;
        }

        WBClipboardInterface clipboard = context.getWBClipboard();

        setUIInvalid(true);

        switch (e.getID()) {
        // ----------------------------------------
        case KeyEvent.KEY_TYPED:
            switch (e.getKeyChar()) {
            // ----------------------------------------
            case '\n':
            case '\r':
                // Enter ends creation and returns 2, which callers use to start a new line.
                response = 2;
                endCreating();
                break;
            // ----------------------------------------
            case 127: // discard
                break;
            // ----------------------------------------
            case 8: // backspace
                // Keeps the text after the caret, cuts back to one before the caret and appends
                // it. For "hello" with the caret at 3 this gives "helo" with the caret at 2. At
                // index 0 the text stays the same.
                String localString = new String(toolText).substring(stringIndx, getText().length());
                stringIndx = Math.max(stringIndx - 1, 0);
                toolText.setLength(stringIndx);
                toolText.append(localString);
                break;
            // ----------------------------------------
            default:
                // Only characters typed without Alt, Meta or Ctrl are inserted; the caret advances
                // past each inserted character.
                if ((e.getModifiers() & (KeyEvent.ALT_MASK | KeyEvent.META_MASK
                        | KeyEvent.CTRL_MASK)) == 0) {
                    if (stringIndx >= toolText.length()) {
                        toolText.append(e.getKeyChar());
                        stringIndx = toolText.length();
                    } else {
                        toolText.insert(stringIndx, e.getKeyChar());
                        stringIndx++;
                    }
                }
            } // switch
            break;
        // ----------------------------------------
        case KeyEvent.KEY_PRESSED:
            // Any key press with Alt is ignored here but still written back and repainted.
            if ((e.getModifiers() & KeyEvent.ALT_MASK) != 0) {
                break;
            }
            switch (e.getKeyCode()) {
            // ----------------------------------------
            case KeyEvent.VK_HOME:
                stringIndx = 0;
                break;
            // ----------------------------------------
            case KeyEvent.VK_LEFT:
                stringIndx = Math.max(stringIndx - 1, 0);
                break;
            // ----------------------------------------
            case KeyEvent.VK_RIGHT:
                stringIndx = Math.min(stringIndx + 1, toolText.length());
                break;
            // ----------------------------------------
            case KeyEvent.VK_END:
                stringIndx = toolText.length();
                break;
            // ----------------------------------------
            case KeyEvent.VK_DELETE:
                String localString = "";
                if (stringIndx < toolText.length()) {
                    // Drops the character just after the caret. For "hello" with the caret at 1
                    // this gives "hllo". At the end nothing changes.
                    localString = new String(toolText).substring(stringIndx + 1, toolText.length());
                }
                toolText.setLength(stringIndx);
                toolText.append(localString);
                break;
            // ----------------------------------------
            case KeyEvent.VK_C:
                if (clipboard != null && (e.getModifiers() & (KeyEvent.META_MASK | KeyEvent.CTRL_MASK)) != 0) {
                    // Copy and cut work on the whole text, since there is no selection; cut
                    // empties the text and resets the caret to 0.
                    clipboard.pasteTextToClipboard(toolText.toString());
                }
                break;
            // ----------------------------------------
            case KeyEvent.VK_X:
                if (clipboard != null && (e.getModifiers() & (KeyEvent.META_MASK | KeyEvent.CTRL_MASK)) != 0) {
                    clipboard.pasteTextToClipboard(toolText.toString());
                    toolText = new StringBuffer();
                    stringIndx = 0;
                }
                break;
            // ----------------------------------------
            case KeyEvent.VK_V:
                if (clipboard != null && (e.getModifiers() & (KeyEvent.META_MASK | KeyEvent.CTRL_MASK)) != 0
                        && clipboard.clipboardHasText()) {
                    // Multi-line text cannot be pasted in single-line mode; a dialog explains this
                    // and 3 is returned.
                    if (pasteSingleLine && clipboard.clipboardHasMultiLineText()) {
                        ModalDialog.showMessageDialog(context.getBean().getAppFrame(),
                                I18N.getString("TextToolModel.cannotPaste"),
                                I18N.getString("TextToolModel.cannotPasteTitle"), 0);
                        response = 3;
                    } else {
                        response = pasteResponse(clipboard.getTextFromClipboard(), toolText, stringIndx);
                    }
                }
                break;
            // ----------------------------------------
            default:
                consume = false;
                if ((e.getModifiers() & (KeyEvent.ALT_MASK | KeyEvent.META_MASK
                        | KeyEvent.CTRL_MASK)) != 0) {
                    // Unhandled Ctrl, Meta or Alt key presses return here before setText, so the
                    // buffer is left as it was.
                    return response;
                }
            } // switch
            setUIInvalid(true);
            break;
        // ----------------------------------------
        case KeyEvent.KEY_RELEASED:
            // If it is one of the keys pressed, then consume key release event also
            int ch = e.getKeyCode();
            // Release events are consumed only for keys that the press branch also consumes.
            if (ch == 8 || ch == 8 || ch == KeyEvent.VK_HOME || ch == KeyEvent.VK_END || ch == KeyEvent.VK_PAGE_UP
                    || ch == KeyEvent.VK_PAGE_DOWN || ch == KeyEvent.VK_DELETE) {
                consume = true;
            } else {
                consume = false;
            }
            break;
        // ----------------------------------------
        default:
            consume = false;
        } // switch

        setText(toolText.toString());
        repaintBounds();

        if (consume) {
            e.consume();
        }

        return response;
    } // creationKeyEvent

    /**
     * Inserts text at the caret, moving any text after the caret to the end of the pasted text.
     * Null input returns 0 and changes nothing. Without a newline the result is 0 and the caret
     * ends just before the moved suffix. With a newline only the first line is kept, the rest
     * becomes pasteRemainder, 8 is returned if it is non-empty and 2 otherwise, and creation ends.
     */
    private int pasteResponse(String textToPaste, StringBuffer toolText, int stringIndx)
    {
        int pasteResponse = 2;
        pasteRemainder = null;
        String suffix = "";

        if (textToPaste == null) {
            return 0;
        }

        // An out-of-range index is clamped to the end, so the paste is appended.
        if (stringIndx < 0 || stringIndx > toolText.length()) {
            stringIndx = toolText.length();
        }

        if (stringIndx < toolText.length() && toolText.length() > 0) {
            suffix = toolText.toString().substring(stringIndx);
            toolText.setLength(stringIndx);
            // Example: "ab|cd" pasting "X\nY" gives "abX" with remainder "Ycd". Pasting "X" gives
            // "abXcd" with the caret at 3.
            textToPaste += suffix;
        }

        if (textToPaste != null && textToPaste.length() > 0) {
            continuedResponse = 8;
            int newline = textToPaste.indexOf("\n");
            if (newline < 0) {
                toolText.append(textToPaste);
                pasteResponse = 0;
                this.stringIndx = toolText.length() - suffix.length();
            } else {
                toolText.append(textToPaste.substring(0, newline));
                if (newline < textToPaste.length()) {
                    pasteRemainder = textToPaste.substring(newline + 1);
                    // A trailing newline leaves an empty remainder, which is cleared so no empty
                    // next line is made.
                    if ("".equals(pasteRemainder)) {
                        pasteRemainder = null;
                    }
                }
                this.stringIndx = toolText.length();
            }
        } else {
            continuedResponse = 2;
            this.stringIndx = toolText.length();
        }

        int response = pasteRemainder != null && pasteRemainder.length() != 0 ? 8
                : pasteResponse;

        if (pasteResponse != 0) {
            endCreating();
        }

        return response;
    } // pasteResponse

    public int continuedResponse()
    {
        return continuedResponse;
    }

    /**
     * Leaves edit mode: keyboard and mouse are released so ordinary board handling resumes.
     */
    public void endCreating()
    {
        super.endCreating();
        wantKeyboard = false;
        wantMouse = false;
        setCreating(false);
        repaintBounds();
    }

    public int getStringIndx()
    {
        return stringIndx;
    }

    public AbstractUI getUI()
    {
        // The UI is built on first use and only when a controller exists; without one this returns
        // null.
        if (toolUI == null && context.getController() != null) {
            toolUI = toolUIFactory(TEXT_UI_CLASS);
        }

        return toolUI;
    } // getUI

    public Cursor getDrawingCursor()
    {
        return Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
    }

    /**
     * Delete and break references for garbage collection.
     */
    public void delete()
    {
        font = null;
        toolText = null;
        super.delete();
    }

    public String getDisplayName()
    {
        if (getText() == null) {
            setDisplayName("");
        } else {
            // Display name is the first 40 characters of the text; for example, a 55-character
            // string shows its first 40.
            setDisplayName(getText().substring(0, Math.min(40, getText().length())));
        }
        return super.getDisplayName();
    } // getDisplayName

    /**
     * Streamed tools are already positioned, and their bounds are measured on the first render
     * once font metrics are available.
     */
    public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception
    {
        super.streamToObject(istr);

        locationSet = true;
        sizeFontContext = true;
        return this;
    } // streamToObject

    /**
     * Appends the text attribute's description to the inherited one.
     */
    public String streamToString(WBInputStream istr)
    {
        return super.streamToString(istr) + ", " + toolText.streamToString(istr);
    }

    public void objectToStream(WBOutputStream ostr) throws Exception
    {
        super.objectToStream(ostr);
    } // objectToStream

    /**
     * Accepts a "Text" or "TEXT" child and takes its X and Y attributes as the location. Bad
     * numbers are rethrown with the tool name. A missing child is only logged, but the location
     * still counts as set.
     */
    public RegisteredTemplate elementToObject(WBElement element, ProgressUpdate progress) throws Exception
    {
        super.elementToObject(element, progress);
        WBElement textElement = (WBElement) element.getChild("Text");
        if (textElement == null) {
            textElement = (WBElement) element.getChild("TEXT");
        }

        if (textElement != null) {

            if (textElement.getAttribute("X") != null) {
                try {
                    setLocation(textElement.getAttribute("X").getDoubleValue(),
                            textElement.getAttribute("Y").getDoubleValue());
                } catch (Exception e) {
                    throw new Exception(
                            getName() + " Invalid digits in " + "X" + " or " + "Y" + ": "
                                    + e.getMessage());
                }
            }

            evaluateBounds();
        } else {
            Debug.error("Null Text in objectToElement.");
        }

        locationSet = true;
        return this;
    } // elementToObject

    public WBElement objectToElement(WBElement parent, ProgressUpdate progress) throws Exception
    {
        WBElement element = new WBElement(getName());
        super.objectToElement(element, progress);
        return element;
    } // objectToElement

    /**
     * The link check runs here so a changed text is parsed on the next paint. After the first draw
     * with pending sizing, bounds are measured and a visible change is announced once.
     */
    public void render(Graphics g)
    {

        isURI();

        ((TextUIInterface) getUI()).draw(g, this);

        if (sizeFontContext) {
            evaluateBounds();
            sizeFontContext = false;
            notifyVisibleChange();
        }
    } // render

    public ToolColor getColor()
    {
        return color;
    } // getColor

    /**
     * Each color change is announced as a visible change so the tool repaints.
     */
    public void setColor(Object color)
    {
        this.color.setColor(color);
        notifyVisibleChange();
    }

    public CompatibleFont getFont()
    {
        return font.getFont();
    } // getFont

    public String getText()
    {
        return toolText == null ? null : toolText.getText();
    } // getText

    /**
     * The old area is announced before the text changes, then sizing is announced, and the link
     * test is reset for the new text.
     */
    public void setText(String text)
    {
        notifyVisibleChange();
        toolText.setText(text);
        setFontAttributes();
        notifySizingChange();
        testedURI = false;
    } // setText

    private void setFontAttributes()
    {}

    /**
     * Zero bounds mean unmeasured, so the next render measures again. The UI computes bounds only
     * with a controller. Visible bounds flip negative sizes, so x=10 with width -4 gives x=6,
     * width 4.
     */
    protected void evaluateBounds()
    {
        if (getBounds().width == 0 && getBounds().height == 0) {
            sizeFontContext = true;
        }
        if (context.getController() != null) {
            setBounds(((TextUIInterface) getUI()).evaluateBounds(this));
        }
        visibleBounds.x = Math.min(getBounds().x, getBounds().x + getBounds().width);
        visibleBounds.y = Math.min(getBounds().y, getBounds().y + getBounds().height);
        visibleBounds.width = Math.abs(getBounds().width);
        visibleBounds.height = Math.abs(getBounds().height);
    } // evaluateBounds

    /**
     * Stores the ascent from the UI. The first call after a placement with zero ascent moves the
     * text up by it once. Repaints are skipped when called from inside the UI.
     */
    public void setAscent(float ascent, boolean inUI)
    {
        this.ascent = ascent;
        if (ascentMovesLocation) {
            ascentMovesLocation = false;
            setUIInvalid(true);
            if (!inUI) {
                repaintBounds();
            }
            setLocation(getLocation().getX(), getLocation().getY() - getAscent());
        }
        if (!inUI) {
            repaintBounds();
        }
    } // setAscent

    public float getAscent()
    {
        return ascent;
    }
} // TextToolModel
