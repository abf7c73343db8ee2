/*
 * Models a whiteboard text box. The box is a rectangle sized by a mouse drag, and its text, font
 * and color runs, smileys and fill color are held in attribute objects registered with the
 * template. Drawing and editing are handed to a UI object that is built from a class name. New
 * boxes come from toolFactory, which clones this prototype, gives the clone its own copy of each
 * attribute and sets a default 250 by 70 size. Keystrokes go through keyEvent into
 * creationKeyEvent, which edits a buffer at the caret offset stringIndx and writes it back with
 * setText; a paste that contains a newline keeps its first line and leaves the rest in
 * pasteRemainder. Selection tests once whether the text is a URI, so that Ctrl-click can open it
 * in a browser, and typing clears that test.
 */
package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.attributes.ToolColor;
import com.dormelio.groupware.whiteboard.attributes.ToolColorList;
import com.dormelio.groupware.whiteboard.attributes.ToolComponent;
import com.dormelio.groupware.whiteboard.attributes.ToolFontList;
import com.dormelio.groupware.whiteboard.attributes.ToolSmileyMap;
import com.dormelio.groupware.whiteboard.attributes.ToolStyleRunList;
import com.dormelio.groupware.whiteboard.attributes.ToolText;
import com.dormelio.groupware.whiteboard.attributes.subattributes.ColorSubAttribute;
import com.dormelio.groupware.whiteboard.attributes.subattributes.FontSubAttribute;
import com.dormelio.groupware.whiteboard.attributes.subattributes.SmileySubAttribute;
import com.dormelio.groupware.whiteboard.attributes.subattributes.StyleRunSubAttribute;
import com.dormelio.groupware.whiteboard.attributes.subattributes.StyleSubAttribute;
import com.dormelio.groupware.whiteboard.compatibility.CompatibleFont;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.interfaces.ToolActivationListener;
import com.dormelio.groupware.whiteboard.interfaces.WBClipboardInterface;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.Debug;
import com.dormelio.util.ExternalDataBean;
import com.dormelio.util.VClassURI;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * The textEditor tool
 */
public class TextEditorToolModel extends AbstractToolModel
	implements Cloneable, ToolRenderer, SwingSupport
{
	/**
	 * Name passed to the inherited constructor by the one-argument constructor.
	 */
	static final String WBD_NAME = "TextEditorTool";

	/** Text UI class */
	static final String TEXT_UI_CLASS =
		"com.dormelio.groupware.whiteboard.module.ui.TextEditorUI";

	private boolean ignoreAttrChange;

	/**
	 * Holds the box's text; creationKeyEvent writes its edits back here through setText. It is
	 * null after delete, which is why getText checks for null.
	 */
	protected ToolText toolText = null;
	protected ToolComponent toolComp = null;
	/**
	 * The font and color lists map a font or color to a StyleSubAttribute. The run lists record
	 * which stretch of text uses which sub-attribute id, and setFont and setColor update a list
	 * and its runs together.
	 */
	protected ToolFontList toolFontList = null;
	protected ToolStyleRunList toolFontRuns = null;
	protected ToolColorList toolColorList = null;
	protected ToolStyleRunList toolColorRuns = null;
	protected ToolColor fillColor = null;

	protected ToolSmileyMap toolSmileyMap = null;
	protected ToolStyleRunList toolSmileyRuns = null;

	/**
	 * Sub-attributes registered alongside the attributes; clone gives each copy its own instances.
	 */
	private ColorSubAttribute colorSub = null;
	private FontSubAttribute fontSub = null;
	private StyleRunSubAttribute styleRun = null;
	private SmileySubAttribute smileySub = null;

	/**
	 * Listeners told when the UI component is activated or deactivated; it is a raw list, and each
	 * entry is cast to ToolActivationListener when fired.
	 */
	private List toolActivationListeners = new LinkedList();

	/**
	 * Private, and set true only at the end of elementToObject; until then creationKeyEvent
	 * returns 0 without touching the text.
	 */
	private boolean locationSet = false;
	/**
	 * Caret offset into the text, kept by the key handling between 0 and the text length; 0 puts
	 * the caret before the first character.
	 */
	private int stringIndx = 0;
	/**
	 * isURI records that the text parsed as a URI with a valid host; testedURI stops setSelected
	 * from parsing again until keyEvent clears it.
	 */
	private boolean isURI = false, testedURI = false;
	private String uri = "";

	/**
	 * Text after the first newline of the last paste, or null when there was none or it was empty.
	 */
	private String pasteRemainder = null;
	/**
	 * Code returned by continuedResponse: 8 after a paste that had text, 2 after an empty paste,
	 * and 2 before any paste.
	 */
	private int continuedResponse = 2;

	private Point mousePoint = new Point();

	protected Object toolData = null;

	/**
	 * Default size in pixels for a new box and for a click without a drag; shared by all
	 * instances.
	 */
	private static int originalHeight = 70;
	private static int originalWidth = 250;

	/**
	 * Selection range that setColor and setFont apply to; a run is recorded only when xEnd is
	 * greater than xStart.
	 */
	private int xStart, xEnd;

	public TextEditorToolModel(WhiteboardContext context)
	{
		this(context, WBD_NAME);
	}

	public TextEditorToolModel(WhiteboardContext context, String name)
	{
		super(context, name);

		// The border is a 1-pixel square-capped line in light gray; the inherited color attribute
		// is renamed BorderColor and kept off the quick attribute bar.
		stroke.setStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL,
			0f, null, 0f);
		color.setAlternateName("BorderColor");
		color.setQuickAttribute(false);
		color.setColor(Color.LIGHT_GRAY);

		toolText = new ToolText(context, "Text");

		toolFontList = new ToolFontList(context);
		toolFontList.setAlternateName("ToolFontList");
		toolFontList.setDisplayName(I18N.getString("tool.font"));
		toolFontList.setPanelKey("textProperties");
		toolFontList.setQuickAttribute(true);
		// The font and text color lists appear as quick attributes in the textProperties panel and
		// open their editors when the tool is activated, while the run lists and the component
		// stay off the quick bar.
		toolFontList.setDisplayEditorOnActivation(true);

		toolColorList = new ToolColorList(context);
		toolColorList.setAlternateName("ToolColorList");
		toolColorList.setDisplayName(I18N.getString("tool.textColor"));
		toolColorList.setPanelKey("textProperties");
		toolColorList.setQuickAttribute(true);
		toolColorList.setDisplayEditorOnActivation(true);

		toolComp = new ToolComponent(context);
		toolComp.setAlternateName("ToolComponent");
		toolComp.setDisplayName(I18N.getString("tool.font"));
		toolComp.setPanelKey("textProperties");
		toolComp.setQuickAttribute(false);

		toolFontRuns = new ToolStyleRunList(context, "ToolFontRuns");
		toolFontRuns.setAlternateName("ToolFontRuns");
		toolFontRuns.setDisplayName(I18N.getString("tool.font"));
		toolFontRuns.setPanelKey("textProperties");
		toolFontRuns.setQuickAttribute(false);

		toolColorRuns = new ToolStyleRunList(context, "ToolColorRuns");
		toolColorRuns.setAlternateName("ToolColorRuns");
		toolColorRuns.setDisplayName(I18N.getString("tool.textColor"));
		toolColorRuns.setPanelKey("textProperties");
		toolColorRuns.setQuickAttribute(false);

		fillColor = new ToolColor(context, "FillColor");
		fillColor.setDisplayName(I18N.getString("tool.fillColor"));
		fillColor.setPanelKey("shapeProperties");
		// Initial settings
		fillColor.setColor(ToolDefinitions.BACKGROUND_COLOR_DEFAULT, 0);

		toolSmileyMap = new ToolSmileyMap(context);
		toolSmileyMap.setQuickAttribute(false);

		toolSmileyRuns = new ToolStyleRunList(context, "ToolSmileyRuns");
		toolSmileyRuns.setAlternateName("ToolSmileyRuns");
		toolSmileyRuns.setQuickAttribute(false);

		colorSub = new ColorSubAttribute(context);
		fontSub = new FontSubAttribute(context);
		styleRun = new StyleRunSubAttribute(context);
		smileySub = new SmileySubAttribute(context);

		// text/rtf is the default content type; the ExternalDataBean factory replaces it with the
		// bean's type.
		setContentType("text/rtf");
		registerIfClass("TextEditorToolModel");
	}

	public TextEditorToolModel(WhiteboardContext context, WBElement element,
		ProgressUpdate progress)
	{
		// Builds the default attributes first, then overwrites them from the element; a failure is
		// logged, not thrown, and the object keeps whatever was loaded before it.
		this(context);
		try
		{
			elementToObject(element, progress);
		}
		catch (Exception ex)
		{
			Debug.exception(this, "JDOM constructor", ex, true);
		}
	}

	public TextEditorToolModel(WhiteboardContext context, WBInputStream istr)
	{
		// As with the element constructor, a read failure is logged rather than thrown.
		this(context);
		try
		{
			streamToObject(istr);
		}
		catch (Exception ex)
		{
			Debug.exception(this, "stream constructor", ex, true);
		}
	}

	/**
	 * Adds all tool window attributes to the list of attributes of the
	 * <code>RegisteredTemplate</code>.
	 */
	@Override
	protected void registerAttributes()
	{
		// Each attribute and sub-attribute is added after the inherited ones so the template's
		// list holds all of them; the stream and element methods here delegate to the inherited
		// code for these values.
		super.registerAttributes();
		addAttribute(toolText);
		addAttribute(toolComp);
		addAttribute(toolFontList);
		addAttribute(toolColorList);
		addAttribute(toolFontRuns);
		addAttribute(toolColorRuns);
		addAttribute(fillColor);
		addAttribute(toolSmileyMap);
		addAttribute(toolSmileyRuns);
		addAttribute(fontSub);
		addAttribute(colorSub);
		addAttribute(styleRun);
		addAttribute(smileySub);
	}

	@Override
	public AbstractToolModel toolFactory(ScreenModel screen,
		WBNode container, ActionEvent e, boolean reciprocal)
	{
		TextEditorToolModel editorTool;
		try
		{
			// Cloning the prototype lets the new box start with its current attribute settings; if
			// cloning fails, a box with default attributes is built instead.
			editorTool = (TextEditorToolModel)clone();
		}
		catch (CloneNotSupportedException ex)
		{
			Debug.exception(this, "toolFactory", ex, true);
			editorTool = new TextEditorToolModel(context);
		}
		// Marked uninitialized and reset to 250 by 70; the creating mouse press sets initialized
		// again.
		editorTool.initialized = false;
		editorTool.toolRect.setSize(originalWidth, originalHeight);
		return editorTool;
	}

	@Override
	public AbstractToolModel toolFactory(ScreenModel screen,
		WBNode container, boolean reciprocal, AbstractToolModel ancestor)
	{
		return null;
	}

	@Override
	public AbstractToolModel toolFactory(ExternalDataBean toolData,
		ScreenModel screen, WBNode container, boolean reciprocal)
	{
		// Builds the box through the ActionEvent factory with a null event, then marks it
		// initialized because it is made from data rather than by a mouse press.
		TextEditorToolModel editorTool = (TextEditorToolModel)toolFactory(
			screen, container, null, reciprocal);

		editorTool.toolRect.setSize(originalWidth, originalHeight);
		editorTool.setContentType(toolData.getContentType());
		editorTool.initialized = true;
		editorTool.toolData = toolData.getData();
		// Only string data becomes the text; data of any other type is kept in toolData unchanged.
		if (editorTool.toolData != null && editorTool.toolData instanceof String)
		{
			editorTool.setText((String)editorTool.toolData);
		}
		return editorTool;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		TextEditorToolModel textEditorToolModel =
			(TextEditorToolModel)super.clone();
		// super.clone copies fields shallowly, so each attribute is cloned here to keep the copy
		// from sharing attribute objects with the prototype. The listener list is replaced so the
		// prototype's listeners are not notified for the copy.
		textEditorToolModel.toolActivationListeners = new LinkedList();
		textEditorToolModel.toolComp = (ToolComponent)toolComp.clone();
		textEditorToolModel.toolText = (ToolText)toolText.clone();
		textEditorToolModel.toolFontList = (ToolFontList)toolFontList.clone();
		textEditorToolModel.toolColorList = (ToolColorList)toolColorList.clone();
		textEditorToolModel.toolFontRuns = (ToolStyleRunList)toolFontRuns.clone();
		textEditorToolModel.toolColorRuns = (ToolStyleRunList)toolColorRuns.clone();
		textEditorToolModel.fillColor = (ToolColor)fillColor.clone();
		textEditorToolModel.toolSmileyMap = (ToolSmileyMap)toolSmileyMap.clone();
		textEditorToolModel.toolSmileyRuns = (ToolStyleRunList)toolSmileyRuns.
			clone();
		textEditorToolModel.fontSub = (FontSubAttribute)fontSub.clone();
		textEditorToolModel.colorSub = (ColorSubAttribute)colorSub.clone();
		textEditorToolModel.smileySub = (SmileySubAttribute)smileySub.clone();
		textEditorToolModel.styleRun = (StyleRunSubAttribute)styleRun.clone();
		setContentType("text/rtf");
		textEditorToolModel.registerIfClass("TextEditorToolModel");

		return textEditorToolModel;
	}

	/**
	 * This tool is not created only to the screen.
	 *
	 * @return boolean. Always false
	 */
	@Override
	public boolean createOnlyToScreen()
	{
		return false;
	}

	/**
	 * Whether this tool is initialized.
	 *
	 * @return boolean.
	 */
	@Override
	public boolean isInitialized()
	{
		return super.isInitialized();
	}

	public boolean isURI()
	{
		return isURI;
	}

	public boolean isEditable()
	{
		return true;
	}

	@Override
	public int creationMouseEvent(MouseEvent e)
	{
		// Returns 1 on release and 0 for any other event.
		int response = 0;
		switch (e.getID())
		{
		// A press anchors the corner at the mouse and starts the box at zero size.
		case MouseEvent.MOUSE_PRESSED:
			initialized = true;
			setLocation(e.getX(), e.getY());
			setCreating(true);
			setSize(0.0, 0.0);
			break;

		case MouseEvent.MOUSE_RELEASED:
			response = 1;
			// A zero width or height left by a click without a drag is replaced by its default. A
			// press and release at the same point gives 250 by 70, and a drag 100 wide but flat
			// gives 100 by 70.
			int width = toolRect.getBounds().width == 0 ? originalWidth
				: toolRect.getBounds().width;
			int height = toolRect.getBounds().height == 0 ? originalHeight
				: toolRect.getBounds().height;
			setSize(width, height);
			setCreating(false);
			break;
		case MouseEvent.MOUSE_DRAGGED:
			// Size is the offset from the anchor and is negative when dragging up or left;
			// evaluateBounds normalizes it.
			int x = e.getX() - getLocation().getIntLocation().x;
			int y = e.getY() - getLocation().getIntLocation().y;
			// Shift makes a square from the larger offset and keeps each sign: x 30 and y -50
			// become 50 and -50. An offset of 0 counts as negative.
			if (e.isShiftDown())
			{
				int max = Math.max(Math.abs(x), Math.abs(y));
				x = x <= 0 ? -max : max;
				y = y <= 0 ? -max : max;
			}
			setSize(x, y);
			break;
		}

		return response;
	}

	public void repaintBounds()
	{
		// Marks the UI stale and repaints the visible bounds with a margin of 3 pixels left, 2
		// above, 5 right and 4 below.
		setUIInvalid(true);
		context.getController().repaint(getVBounds().x - 3, getVBounds().y
			- 2, getVBounds().width + 8,
			getVBounds().height + 6);
	}

	@Override
	public void notifyVisibleChange()
	{
		super.notifyVisibleChange();
		// Repaints only for conference nodes shown on the controller's current screen.
		if (isConferenceNode() && context.getController() != null &&
			context.getController().getScreen() == getScreenParent())
		{
			repaintBounds();
		}
	}

	public void startEditing()
	{
		// Editing asks for mouse and keyboard input; endCreating clears both flags again.
		super.setEditing(true);
		wantMouse = true;
		wantKeyboard = true;
	}

	@Override
	public int receivedClick(MouseEvent e)
	{
		// Ctrl-click on a URI opens it in the browser.
		if (e.isControlDown() && isURI && e.getID() == MouseEvent.MOUSE_CLICKED)
		{
			try
			{
				BrowserUtil.gotoURL(uri);
				return 0;
			}
			catch (IOException ex1)
			{
				// If the browser cannot be opened, the URI flag is cleared, so later Ctrl-clicks
				// fall through to normal click handling.
				setIsURI(false);
			}
		}

		setMousePoint(new Point(e.getX(), e.getY()));

		// A double click activates the UI component, which also notifies the activation listeners.
		if (e.getClickCount() >= 2)
		{
			setUiComponentActive(true);
			notifyVisibleChange();

		}
		return 0;
	}

	public void setUiComponentActive(boolean uiComponentActive)
	{
		// Listeners are told only on an actual change, and before the inherited state is updated.
		if (uiComponentActive != isUiComponentActive())
		{
			fireToolActived(uiComponentActive);
		}
		super.setUiComponentActive(uiComponentActive);
	}

	@Override
	public void mouseEvent(MouseEvent e, Component component)
	{
		// getUI can return null without a controller, hence the check; focus is grabbed only for a
		// selected box that lacks it.
		TextEditorUIInterface comp = (TextEditorUIInterface)getUI();
		if (comp != null && isSelected() && !comp.hasFocus(this))
		{
			((TextEditorUIInterface)getUI()).grabFocus(this);
		}
	}

	private void setIsURI(boolean isURI)
	{
		// The selection rectangle turns blue for a URI and black otherwise; nothing happens when
		// the flag is unchanged.
		if (isURI != this.isURI)
		{
			if (isURI)
			{
				setSelectionRectangleColor(Color.blue);
			}
			else
			{
				setSelectionRectangleColor(Color.black);
			}
			this.isURI = isURI;
			notifyVisibleChange();
		}
	}

	public void setMousePoint(Point mousePoint)
	{
		this.mousePoint = mousePoint;
	}

	@Override
	public void setSelected(boolean selected)
	{
		super.setSelected(selected);
		// The text is parsed at most once per change, on the first selection after creation or
		// after typing. Any parse error counts as not a URI.
		if (!isURI && selected && !testedURI)
		{
			try
			{
				VClassURI uri = new VClassURI(getText());
				setIsURI(uri.isHostValid());
				this.uri = uri.toString();
			}
			catch (Exception ex)
			{
				setIsURI(false);
			}
			testedURI = true;
		}
		// Selecting a box still being created finishes its creation.
		if (isCreating())
		{
			endCreating();
			repaintBounds();
		}
	}

	@Override
	public int keyEvent(KeyEvent e, Component componeent)
	{
		// Typing may change the text, so the URI has to be tested again.
		setIsURI(false);
		testedURI = false;
		// Key events go through creationKeyEvent with single-line paste on. A 0 response keeps
		// editing. Any other response, such as Enter or a refused or multi-line paste, or a caret
		// beyond the text, ends creation and returns 4.
		if ((getText() != null) && (stringIndx <= getText().length()))
		{
			getBounds();
			if (creationKeyEvent(e, true) == 0)
			{
				repaintBounds();
				return 0;
			}
		}
		endCreating();
		repaintBounds();
		return 4;
	}

	/**
	 * Handles a key event while the tool is being created. The return value
	 * tells the screen what to do next.
	 *
	 * @param e KeyEvent. The key event
	 * @return int. The response code
	 */
	@Override
	public int creationKeyEvent(KeyEvent e)
	{
		// This path allows multi-line pastes; keyEvent passes true instead.
		return creationKeyEvent(e, false);
	}

	public int creationKeyEvent(KeyEvent e, boolean pasteSingleLine)
	{
		// This local buffer shadows the field of the same name. Edits reach the attribute only
		// through setText at the end, which runs even when nothing changed.
		StringBuffer toolText = new StringBuffer(getText());
		char c;
		int response = 0;

		repaintBounds();
		// Until elementToObject has set locationSet, no key changes the text.
		if (!locationSet)
		{
			return response;
		}

		WBClipboardInterface clipboard = context.getWBClipboard();

		setUIInvalid(true);
		switch (e.getID())
		{
		case KeyEvent.KEY_TYPED:
			String localString;
			c = e.getKeyChar();
			switch (c)
			{
			// Backspace arrives as a typed character and removes the character before the caret:
			// abc with the caret at 2 keeps c, moves the caret to 1 and gives ac. At caret 0 the
			// text is unchanged.
			case KeyEvent.VK_BACK_SPACE:
				localString = new String(toolText).substring(stringIndx,
					getText().length());
				stringIndx = Math.max(stringIndx - 1, 0);
				toolText.setLength(stringIndx);
				toolText.append(localString);
				break;
			// Enter ends creation and returns 2.
			case KeyEvent.VK_ENTER:
			case '\r':
				response = 2;
				endCreating();
				break;
			// Delete is handled on KEY_PRESSED, so the typed character is ignored here.
			case KeyEvent.VK_DELETE:
				break;
			default:
				// Characters typed with Ctrl or Alt are not inserted. Others go in at the caret,
				// which moves past them.
				if ((e.getModifiers() & (Event.CTRL_MASK | Event.ALT_MASK)) == 0)
				{
					if (stringIndx >= toolText.length())
					{
						toolText.append(e.getKeyChar());
						stringIndx = toolText.length();

					}
					else
					{
						toolText.insert(stringIndx, e.getKeyChar());
						stringIndx++;
					}
				}
				break;
			}
			e.consume();
			break;

		case KeyEvent.KEY_PRESSED:
			// Pressed keys with Alt are ignored, including Ctrl+Alt shortcuts.
			if ((e.getModifiers() & Event.ALT_MASK) != 0)
			{
				break;
			}

			switch (e.getKeyCode())
			{
			case KeyEvent.VK_DELETE:
				// Removes the character at the caret: abc with the caret at 1 becomes ac, and the
				// caret stays at 1. At the end of the text nothing is removed.
				if (stringIndx < toolText.length())
				{
					localString = new String(toolText).substring(stringIndx + 1,
						toolText.length());
				}
				else
				{
					localString = "";
				}
				toolText.setLength(stringIndx);
				toolText.append(localString);
				break;
			case KeyEvent.VK_LEFT:
				stringIndx = Math.max(stringIndx - 1, 0);
				break;
			case KeyEvent.VK_RIGHT:
				stringIndx = Math.min(stringIndx + 1, toolText.length());
				break;
			case KeyEvent.VK_HOME:
				stringIndx = 0;
				break;
			case KeyEvent.VK_END:
				stringIndx = toolText.length();
				break;
			case KeyEvent.VK_V:
				// Ctrl+V counts only without Alt. With pasteSingleLine set, multi-line clipboard
				// text is refused with a dialog and response 3; otherwise pasteResponse inserts
				// the text at the caret.
				if (clipboard != null &&
					((e.getModifiers() &
						(Event.CTRL_MASK | Event.ALT_MASK)) == Event.CTRL_MASK))
				{
					if (clipboard.clipboardHasText())
					{
						if (pasteSingleLine &&
							clipboard.clipboardHasMultiLineText())
						{
							ModalDialog.showMessageDialog(
								context.getBean().getAppFrame(),
								I18N.getString("TextToolModel.cannotPaste"),
								I18N.getString("TextToolModel.cannotPasteTitle"),
								JOptionPane.ERROR_MESSAGE);
							response = 3;
						}
						else
						{
							response = pasteResponse(clipboard.getTextFromClipboard(),
								toolText, stringIndx);
						}
					}
				}
				break;
			case KeyEvent.VK_C:
				if (clipboard != null &&
					((e.getModifiers() &
						(Event.CTRL_MASK | Event.ALT_MASK)) == Event.CTRL_MASK))
				{
					// Copies the whole text, not a selection.
					clipboard.pasteTextToClipboard(toolText.toString());
				}
				break;
			case KeyEvent.VK_X:
				if (clipboard != null &&
					((e.getModifiers() &
						(Event.CTRL_MASK | Event.ALT_MASK)) == Event.CTRL_MASK))
				{
					clipboard.pasteTextToClipboard(toolText.toString());
					// Cut copies the whole text, then empties the box and moves the caret to 0.
					toolText = new StringBuffer();
					stringIndx = 0;
				}
				break;
			}
			setUIInvalid(true);
			break;

		default:
			break;
		}
		setText(toolText.toString());
		repaintBounds();
		e.consume();
		return response;
	}

	/**
	 * Inserts textToPaste at the given caret up to its first newline, appending any text after the
	 * caret so that text is kept. With abcd, caret 2 and X\nY: the suffix is cd, toolText becomes
	 * ab, and textToPaste becomes X\nYcd. The box then holds abX, pasteRemainder is Ycd, the caret
	 * is 3, the response is 8, and creation ends.
	 */
	private int pasteResponse(String textToPaste, StringBuffer toolText,
		int stringIndx)
	{
		int pasteResponse = 2;
		int endOfPaste = 0;
		pasteRemainder = null;
		String suffix = ""; // Any trailing text to be reappended.

		if (textToPaste == null)
		{
			// A null paste returns 0 and leaves the text, caret and continuedResponse unchanged.
			return 0;
		}

		if (stringIndx < 0 || stringIndx > toolText.length())
		{
			// A caret out of range is treated as the end of the text.
			stringIndx = toolText.length();
		}

		// Don't forget trailing text if inserting.
		if (stringIndx < toolText.length() && toolText.length() > 0)
		{
			suffix = toolText.toString().substring(stringIndx);
			toolText.setLength(stringIndx);
			textToPaste += suffix;

		}

		// Is there text to paste after appropriate cropping.
		if (textToPaste != null && textToPaste.length() > 0)
		{
			continuedResponse = 8;
			int newline = textToPaste.indexOf("\n");
			if (newline < 0) // No newline found so append the whole thing.
			{
				// Without a newline the whole text goes in, and the caret lands after the pasted
				// part, before the kept suffix. abcd with the caret at 2 and a paste of XY gives
				// abXYcd with the caret at 6 − 2 = 4, response 0, and creation continues.
				toolText.append(textToPaste);
				pasteResponse = 0;
				this.stringIndx = toolText.length() - suffix.length();
			}
			else
			{
				toolText.append(textToPaste.substring(0, newline));
				if (newline < textToPaste.length())
				{
					pasteRemainder = textToPaste.substring(newline + 1);
					// A paste whose only newline is its last character leaves an empty remainder,
					// stored as null, so the response is 2 rather than 8.
					if ("".equals(pasteRemainder))
					{
						pasteRemainder = null;
					}
				}
				this.stringIndx = toolText.length();
			}
		} // No text to paste.
		else
		{
			// For an empty paste the caret goes to the end, continuedResponse becomes 2, and the
			// response of 2 ends creation.
			continuedResponse = 2;
			this.stringIndx = toolText.length();
		}

		// Text left over after the first line asks for a continued response.
		int response = (pasteRemainder != null && pasteRemainder.length() != 0)
			? 8 : pasteResponse;

		// Creation ends whenever a newline or an empty paste was met, including the case that
		// returns 8.
		if (pasteResponse != 0)
		{
			endCreating();
		}

		return response;
	}

	/**
	 * Called after a paste left text over so we'll know what to do next.
	 */
	public int continuedResponse()
	{
		return continuedResponse;
	}

	public void quiesceTool()
	{
		// Ends any pending input composition in the UI; nothing happens if the UI is missing or of
		// another type.
		if (getUI() instanceof TextEditorUIInterface)
		{
			((TextEditorUIInterface)getUI()).endComposition(this);
		}
	}

	@Override
	public void endCreating()
	{
		super.endCreating();
		wantKeyboard = false;
		wantMouse = false;
	}

	@Override
	public AbstractUI getUI()
	{
		// The UI is built from TEXT_UI_CLASS on first use, and only when a controller exists;
		// without one and no earlier UI, this returns null.
		if (toolUI == null && context.getController() != null)
		{
			toolUI = toolUIFactory(TEXT_UI_CLASS);
		}
		return toolUI;
	}

	@Override
	public void delete()
	{
		// The renderer is removed first, while toolUI is still set; once the attributes are
		// nulled, getText returns null.
		removeRenderer();
		toolText = null;
		toolComp = null;
		toolFontList = null;
		toolColorList = null;
		toolFontRuns = null;
		toolColorRuns = null;
		fillColor = null;
		toolSmileyMap = null;
		toolSmileyRuns = null;
		super.delete();
	}

	@Override
	public String getDisplayName()
	{
		// The display name is the prefix plus at most the first 40 characters of text; a
		// 100-character text shows only its first 40.
		if (getText() == null)
		{
			setDisplayName("TextEditorTool");
		}
		else
		{
			setDisplayName("TextEditorTool: " +
				getText().substring(0, Math.min(40, getText().length())));
		}
		return super.getDisplayName();
	}

	@Override
	public void toolComplete()
	{
		super.toolComplete();
		// Completing a box selects it on the current screen and activates its UI component; a
		// controller must be present.
		context.getController().getScreen().selectTool(this);
		setUiComponentActive(true);
		notifyVisibleChange();
	}

	/**
	 * Reads the data from a WBInputStream in binary form.
	 *
	 * @param istr WBInputStream
	 * @return this object
	 * @throws Exception
	 */
	@Override
	public RegisteredTemplate streamToObject(WBInputStream istr) throws
		Exception
	{
		super.streamToObject(istr);
		return this;
	}

	/**
	 * Converts the stream input to a string
	 *
	 * @param istr WBInputStream
	 * @return the string
	 */
	@Override
	public String streamToString(WBInputStream istr)
	{
		return super.streamToString(istr);
	}

	/**
	 * Writes the data to a WBOutputStream in binary form. streamToObject
	 * needs to match what this does.
	 *
	 * @param ostr WBOutputStream
	 * @throws Exception
	 */
	@Override
	public void objectToStream(WBOutputStream ostr) throws Exception
	{
		super.objectToStream(ostr);
	}

	/**
	 * Creates object from a JDOM WBElement.
	 *
	 * @param element A JDOM object WBElement
	 * @throws Exception
	 */

	@Override
	public RegisteredTemplate elementToObject(WBElement element,
		ProgressUpdate progress) throws Exception
	{
		super.elementToObject(element, progress);

		// The text child is accepted under the name Text or TEXT.
		WBElement textElement = (WBElement)element.getChild("Text");
		if (textElement == null)
		{
			textElement = (WBElement)element.getChild("TEXT");
		}
		if (textElement != null)
		{
			// Location is read only when X is present; a missing or non-numeric Y then fails and
			// is rethrown with the tool name.
			if (textElement.getAttribute("X") != null)
			{
				try
				{
					setLocation(
						textElement.getAttribute("X").getDoubleValue(),
						textElement.getAttribute("Y").getDoubleValue());
				}
				catch (Exception e)
				{
					throw new Exception(getName() +
						" Invalid digits in X or Y: " + e.getMessage());
				}
			}
			evaluateBounds();
		}
		else
		{
			Debug.error("Null Text in objectToElement.");
		}
		// Set even when the text child is missing, and it is what enables key editing.
		locationSet = true;
		return this;
	}

	/**
	 * Creates a JDOM WBElement from this object.
	 *
	 * @return A JDOM object WBElement
	 * @throws Exception
	 */
	@Override
	public WBElement objectToElement(WBElement parent, ProgressUpdate progress)
		throws Exception
	{
		// The element is named after the tool and filled by the inherited code.
		WBElement element = new WBElement(getName());
		super.objectToElement(element, progress);
		return element;
	}

	public void render(Graphics g)
	{
		((TextEditorUIInterface)getUI()).draw(g, this);
	}

	public void render(Graphics g, Graphics unscaledGraphics)
	{
		((TextEditorUIInterface)getUI()).draw(g, unscaledGraphics, this);
	}

	/**
	 * Called after the attribute is changed. Updates the UI when a
	 * controller is present.
	 *
	 * @param att AbstractAttribute the attribute that changed
	 */
	@Override
	public void onAttributeChange(AbstractAttribute att)
	{
		// Each attribute change is passed to the UI so conference updates show; this is skipped
		// without a controller.
		super.onAttributeChange(att);
		if (context.getController() != null)
		{
			((TextEditorUIInterface)getUI()).updateUIFromConference(this, att);
		}
	}

	public void setText(String theText)
	{
		toolText.setText(theText);
	}

	public void setColor(Object rgb, int transparency)
	{
		try
		{
			// rgb must be a Color, since any other type fails the cast and is logged. When the
			// color is in the list, its sub-attribute id is recorded over the selection: xStart 3
			// and xEnd 7 give changeUpdate(3, 4, id). The UI then applies it, and focus returns to
			// the editor even after a failure.
			Color theColor = (Color)rgb;
			StyleSubAttribute sa = (StyleSubAttribute)toolColorList.
				getAttribute(theColor);
			if (sa != null)
			{
				if ((getXEnd() - getXStart()) > 0)
				{
					toolColorRuns.changeUpdate(getXStart(), getXEnd() - getXStart(),
						sa.getSaId());
				}
				((TextEditorUIInterface)getUI()).applyAttributeChange(this, sa);
				notifyVisibleChange();
			}
		}
		catch (Exception ex)
		{
			Debug.exception(this, "setColor()", ex, true);
		}
		((TextEditorUIInterface)getUI()).grabFocus(this);
	}

	public void setFont(CompatibleFont theFont)
	{
		try
		{
			// Same steps as setColor, using the font list and font runs.
			StyleSubAttribute sa = (StyleSubAttribute)toolFontList.
				getAttribute(theFont);
			if (sa != null)
			{
				if ((getXEnd() - getXStart()) > 0)
				{
					toolFontRuns.changeUpdate(getXStart(), getXEnd() - getXStart(),
						sa.getSaId());
				}
				((TextEditorUIInterface)getUI()).applyAttributeChange(this, sa);
				notifyVisibleChange();
			}
		}
		catch (Exception ex)
		{
			Debug.exception(this, "setFont()", ex, true);
		}
		((TextEditorUIInterface)getUI()).grabFocus(this);
	}

	public void setIgnoreAttrChange(boolean ignoreAttrChange)
	{
		this.ignoreAttrChange = ignoreAttrChange;
	}

	public void setXStart(int start)
	{
		this.xStart = start;
	}

	public void setXEnd(int end)
	{
		this.xEnd = end;
	}

	public String getText()
	{
		return (toolText == null) ? null : toolText.getText();
	}

	public ToolText getToolText()
	{
		return toolText;
	}

	public ToolFontList getToolFontList()
	{
		return toolFontList;
	}

	public ToolColorList getToolColorList()
	{
		return toolColorList;
	}

	public ToolStyleRunList getToolFontRuns()
	{
		return toolFontRuns;
	}

	public ToolStyleRunList getToolColorRuns()
	{
		return toolColorRuns;
	}

	public ToolComponent getToolComponent()
	{
		return toolComp;
	}

	public Object getToolData()
	{
		return toolData;
	}

	public Point getMousePoint()
	{
		return mousePoint;
	}

	public boolean isIgnoreAttrChange()
	{
		return ignoreAttrChange;
	}

	public int getXStart()
	{
		return xStart;
	}

	public int getXEnd()
	{
		return xEnd;
	}

	public ToolColor getFillColor()
	{
		return fillColor;
	}

	public ToolStyleRunList getToolSmileyRuns()
	{
		return toolSmileyRuns;
	}

	public ToolSmileyMap getToolSmileyMap()
	{
		return toolSmileyMap;
	}

	public String getRendererClassName()
	{
		return "com.dormelio.groupware.whiteboard.module.ui.swingsupport." +
			"WBTextPane";
	}

	public void addActivationListener(ToolActivationListener l)
	{
		// Duplicates are ignored.
		if (!toolActivationListeners.contains(l))
		{
			toolActivationListeners.add(l);
		}
	}

	public void removeActivationListener(ToolActivationListener l)
	{
		if (toolActivationListeners.contains(l))
		{
			toolActivationListeners.remove(l);
		}
	}

	public List getActivationListeners()
	{
		// Returns the live list, so changes made by the caller affect later notifications.
		return toolActivationListeners;
	}

	private void fireToolActived(boolean activated)
	{
		// Listeners must not add or remove listeners during the callback, because the iterator
		// walks the live list.
		for (Iterator it = toolActivationListeners.iterator(); it.hasNext(); )
		{
			ToolActivationListener l = (ToolActivationListener)it.next();
			if (activated)
			{
				l.onActivateTool(this);
			}
			else
			{
				l.onDeActivateTool(this);
			}
		}
	}

	public void drawUI(Graphics g)
	{
		((TextEditorUIInterface)getUI()).drawImage(g, this);
	}

	public void removeRenderer()
	{
		// Only a UI already built and of the text editor type is asked to drop this box's editor;
		// getUI is not called, so no UI is created here.
		if (toolUI != null && toolUI instanceof TextEditorUIInterface)
		{
			((TextEditorUIInterface)toolUI).removeEditor(this);
		}
	}

	@Override
	protected void evaluateBounds()
	{
		// Normalizes bounds whose size may be negative after a drag: x 100 with width -40 gives x
		// 60 and width 40. With a visible border the bounds grow by 1 pixel on every side, giving
		// x 59 and width 42.
		visibleBounds.x = Math.min(getBounds().x, getBounds().x + getBounds().width);
		visibleBounds.y = Math.min(getBounds().y, getBounds().y + getBounds().height);
		visibleBounds.width = Math.abs(getBounds().width);
		visibleBounds.height = Math.abs(getBounds().height);
		if (visibleBorder())
		{
			double delta = 1;
			visibleBounds.x -= (int)delta;
			visibleBounds.y -= (int)delta;
			visibleBounds.width += (int)(2 * delta);
			visibleBounds.height += (int)(2 * delta);
		}
	}
}
