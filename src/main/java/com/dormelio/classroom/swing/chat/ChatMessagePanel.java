package com.dormelio.classroom.swing.chat;

import com.dormelio.framework.session.CRSession;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.StringUtils;
import com.dormelio.util.BrowserUtil;
import com.google.inject.Provider;

import java.awt.Adjustable;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * A panel for displaying chat messages. Contains a single component that shows the messages, and
 * formats them in the HTML mode.
 */
@SuppressWarnings("serial")
public class ChatMessagePanel extends JScrollPane implements FontSizable
{
	public static enum MessageType {
		/**
		 * Normal messages from me.
		 */
		NORMAL_FROM_ME,
		/**
		 * Normal messages not from me.
		 */
		NORMAL_NOT_FROM_ME,
		/**
		 * Supervised message.
		 */
		SUPERVISED,
		/**
		 * Room private message.
		 */
		ROOM_PRIVATE,
		/**
		 * Event message.
		 */
		EVENT;
	}
	
	/**
	 * Optional. When no handler is set, browser launch failures are only printed.
	 */
	public static interface HyperlinkExceptionHandler
	{
		void problemLaunchingBrowser(URL url, Exception e);
	}
	
	/**
	 * The message panel to be inserted into the scroll panel.
	 */
	private JEditorPane messageField;
	
	/**
	 * Name of the last person who chatted. Is used when formatting chat messages.
	 */
	private String lastSender;
	
	/**
	 * The provider for the emoticon support to be supplied externally.
	 */
	private Provider<EmoticonSupport> emoticonSupportProvider;
	
	/**
	 * The provider for the "save chat" support.
	 */
	private Provider<SaveChatSupport> saveChatSupportProvider;
	
	/** The exception handler for handling problems related to hyperlinks. */
	private HyperlinkExceptionHandler hyperlinkExceptionHandler;
	
	/**
	 * Delta of font size. This delta defines how much greater than the default is the font size of
	 * the text.
	 */
	private int fontSizeDelta = 0;
	
	/**
	 * Defines by how many points the font size changes with single increase or decrease command.
	 */
	private int ptStep = 2;
	
	/**
	 * Whether emoticon shortcuts in messages are shown as images.
	 */
	private boolean showEmoticons = true;
	
	private static final I18n i18n = I18n.create(ChatMessagePanel.class);
	
	private String initialMessageHtmlTemplate;
	private String consecutiveMessageHtmlTemplate;
	private String initialSupervisedHtmlTemplate;
	private String consecutiveSupervisedHtmlTemplate;
	private String initialRoomPrivateHtmlTemplate;
	private String consecutiveRoomPrivateHtmlTemplate;
	private String eventMessageHtmlTemplate;
	
	private static final String SENDER_CLASS_PLACEHOLDER = "%sender-class%";
	private static final String SENDER_NAME_PLACEHOLDER = "%sender-display-name%";
	private static final String MESSAGE_BODY_PLACEHOLDER = "%message-body%";
	private static final String TIMESTAMP_PLACEHOLDER = "%short-timestamp%";
	private static final String SENDER_AND_RECIPIENT_NAMES_PLACEHOLDER = "%sender-and-recipient-names%";
	private static final String PRIVATE_MESSAGE_ICON = "%private-message-icon%";
	
	/**
	 * This is built once. Both placeholders are filled per message in appendMessage, the sender
	 * name first.
	 */
	private String clickToOpenTooltipText = "<span class=\'tooltip\' " + "alt=\'"
	        + i18n.getString(StringsProperties.CHATMESSAGEPANEL_PRIVATEMESSAGETOOOLTIP) + "\' "
	        + "value=\'" + SENDER_NAME_PLACEHOLDER + "\'>" + SENDER_AND_RECIPIENT_NAMES_PLACEHOLDER
	        + "</span>";
	
	private static final Pattern WEB_URL_PATTERN = Pattern
	        .compile("(?i)\\b((?:https?://|www\\d{0,3}[.]|[a-z0-9.\\-]+[.][a-z]{2,4}/)(?:[^\\s()<>]+|\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\))+(?:\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\)|[^\\s`!()\\[\\]{};:'\".,<>?«»“”‘’]))");
	
	private static final Pattern WEB_AND_EMAIL_URL_PATTERN = Pattern
	        .compile("(?i)\\b((?:https?://|www\\d{0,3}[.]|[a-z0-9.\\-]+[.][a-z]{2,4}/|mailto:)(?:[^\\s()<>]+|\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\))+(?:\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\)|[^\\s`!()\\[\\]{};:'\".,<>?«»“”‘’]))");
	
	private static final Pattern BETWEEN_ANCHORS_PATTERN = Pattern.compile("<a\\b[^>]*>(.*?)</a>");
	
	private static final String IMG_TAG_FORMAT = "<img src=\"%1$s\" alt=\"%2$s\"></img>";
	
	private static final String ANCHOR_TAG_FORMAT = "<a href=\"%1$s\">%2$s</a>";
	
	/**
	 * Keeps position of the caret the last time a message was added to the chat. Used to control
	 * scrolling behavior.
	 */
	private int lastCaretPosition = 0;
	
	private boolean autoScrollEnabled = true;
	
	private boolean currentlyAtBottom = false;
	
	/**
	 * Caret for the user to point at a given location in the document.
	 */
	private DefaultCaret caret;
	
	private CRSession session;
	
	private String embeddedPrivateMessageIcon;
	
	private String embeddedPrivateMessageIconCSSRule = "background: url("
	        + PRIVATE_MESSAGE_ICON + ")" + " left bottom no-repeat;";
	
	public ChatMessagePanel(final Provider<EmoticonSupport> emoticonSupportProvider,
	        Provider<SaveChatSupport> saveChatSupportProvider, String id, CRSession session)
	{
		this.session = session;
		this.emoticonSupportProvider = emoticonSupportProvider;
		this.saveChatSupportProvider = saveChatSupportProvider;
		
		setBorder(BorderFactory.createEmptyBorder());
		setViewportBorder(BorderFactory.createEmptyBorder());
		setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		messageField = new AxJEditorPane();
		
		// disable the Ctrl+Shift+O binding
		InputMap im = messageField.getInputMap(JComponent.WHEN_FOCUSED);
		im.put(KeyStroke.getKeyStroke("control shift O"), "none");
		
		messageField.setToolTipText(i18n.getString(StringsProperties.CHATMESSAGEPANEL_TOOLTIPTEXT));
		// This must come before the cast to HTMLDocument, because setting the content type
		// installs the HTML kit and a new document. Style rules must be added after this line, or
		// they would go to the discarded document.
		messageField.setContentType("text/html");
		messageField.setMargin(new Insets(2, 4, 2, 4));
		messageField.setEditable(false);
		
		messageField.setBackground(UIManager.getColor("SideBar.contentBackground"));
		
		// The id is used only for the accessible name.
		messageField.getAccessibleContext().setAccessibleName(
		        i18n.getString(StringsProperties.CHATMESSAGEPANEL_AX_NAME, new Object[] { id }));
		
		HTMLDocument doc = (HTMLDocument) messageField.getDocument();
		StyleSheet ss = ((HTMLDocument) messageField.getDocument()).getStyleSheet();
		
		Font f = UIManager.getFont("EditorPane.font");
		ss.addRule("body { font-family: " + f.getFamily() + "; }");
		
		applyFontSizeDelta();
		
		// An IOException stops the remaining loads, and any template not yet loaded stays null.
		try {
			initialMessageHtmlTemplate = loadResourceAsString("html/initial_message.html");
			consecutiveMessageHtmlTemplate = loadResourceAsString("html/consecutive_message.html");
			initialSupervisedHtmlTemplate = loadResourceAsString("html/initial_supervised_message.html");
			consecutiveSupervisedHtmlTemplate = loadResourceAsString("html/consecutive_supervised_message.html");
			initialRoomPrivateHtmlTemplate = loadResourceAsString("html/initial_room_private_message.html");
			consecutiveRoomPrivateHtmlTemplate = loadResourceAsString("html/consecutive_room_private_message.html");
			eventMessageHtmlTemplate = loadResourceAsString("html/event_message.html");
			
			// If the icon resource is missing, getResource returns null and the toString call
			// throws an exception that the IOException handler does not catch.
			embeddedPrivateMessageIcon = this
			        .getClass()
			        .getResource(
			                i18n.getString(StringsProperties.CHATMESSAGEPANEL_PRIVATEMESSAGEICONPATH))
			        .toString();
			
			// Fills the icon URL into the rule once. The rule is then reused for every
			// room-private message and in setShowingRoomPrivateMessages.
			embeddedPrivateMessageIconCSSRule = embeddedPrivateMessageIconCSSRule.replace(
			        PRIVATE_MESSAGE_ICON, embeddedPrivateMessageIcon);
			
			String cssString = loadResourceAsString("html/chat.css");
			
			Reader r = new StringReader(cssString);
			
			doc.getStyleSheet().loadRules(r, null);
			
			r.close();
			
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		setViewportView(messageField);
		
		messageField.addHyperlinkListener(new ChatHyperlinkListener());
		
		/* Set-up scrolling policy */
		
		caret = (DefaultCaret) messageField.getCaret();
		caret.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e)
			{
				int dot = caret.getDot();
				if (dot < getLastCaretPosition()) {
					setAutoScrollEnabled(false);
				}
				else if (dot >= getLastCaretPosition()) {
					setAutoScrollEnabled(true);
				}
			}
		});
		
		AdjustmentListener listener = new MyAdjustmentListener();
		JScrollBar vScrollBar = this.getVerticalScrollBar();
		vScrollBar.addAdjustmentListener(listener);
		
		/* Adding component listener */
		this.addComponentListener(new ComponentListener() {
			
			public void componentResized(ComponentEvent e)
			{
				JScrollBar vScrollBar = getVerticalScrollBar();
				// Every resize jumps to the bottom, whatever the auto-scroll state is.
				vScrollBar.setValue(vScrollBar.getMaximum());
			}

			public void componentShown(ComponentEvent e)
			{}

			public void componentMoved(ComponentEvent e)
			{}

			public void componentHidden(ComponentEvent e)
			{}
		});
		
		applyPlatformStyling();
	}
	
	/**
	 * Applies specific styling to the edit pane based on the platform.
	 */
	private void applyPlatformStyling()
	{
		if (Platform.getOS() == Platform.OS_MAC_OS_X) {
			StyleSheet ss = ((HTMLDocument) messageField.getDocument()).getStyleSheet();
			ss.addRule("body { color: #363636; }");
		}
	}
	
	private class ChatHyperlinkListener implements HyperlinkListener
	{
		@Override
		public void hyperlinkUpdate(HyperlinkEvent e)
		{
			// Only clicks open a browser. A null URL, which can come from an href that does not
			// parse, is ignored.
			if (e.getURL() != null && e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				URL url = e.getURL();
				try {
					BrowserUtil.gotoURL(url.toString());
				}
				catch (Exception ex) {
					if (hyperlinkExceptionHandler != null) {
						hyperlinkExceptionHandler.problemLaunchingBrowser(url, ex);
					}
					else {
						ex.printStackTrace();
					}
				}
			}
		}
	}
	
	class MyAdjustmentListener implements AdjustmentListener
	{
		private int lastValue;
		
		public void adjustmentValueChanged(AdjustmentEvent evt)
		{
			Adjustable source = evt.getAdjustable();
			// Ignores intermediate events while the thumb is being dragged, so only the final
			// position changes the auto-scroll state.
			if (evt.getValueIsAdjusting()) {
				return;
			}
			int type = evt.getAdjustmentType();
			int orient = source.getOrientation();
			int previousValue = lastValue;
			lastValue = evt.getValue();
			switch (type) {
				case AdjustmentEvent.UNIT_INCREMENT:
				case AdjustmentEvent.UNIT_DECREMENT:
				case AdjustmentEvent.BLOCK_INCREMENT:
				case AdjustmentEvent.BLOCK_DECREMENT:
				case AdjustmentEvent.TRACK: {
					if (orient == Adjustable.VERTICAL) {
						boolean isCurrentlyAutoScrollEnabled = isAutoScrollEnabled();
						// Reaching the bottom re-enables auto-scroll, and leaving it disables
						// auto-scroll. Text that grows under a following view at the bottom, the
						// value unchanged, is not the user leaving it: the view goes to the new
						// bottom. Any other scroll keeps the state that held before this event.
						if (isAtBottom()) {
							setAutoScrollEnabled(true);
							currentlyAtBottom = true;
						}
						else if (currentlyAtBottom && isCurrentlyAutoScrollEnabled
						        && evt.getValue() == previousValue) {
							source.setValue(source.getMaximum());
						}
						else if (currentlyAtBottom) {
							setAutoScrollEnabled(false);
							currentlyAtBottom = false;
						}
						else {
							setAutoScrollEnabled(isCurrentlyAutoScrollEnabled);
						}
					}
				}
					break;
			}
		}
	}
	
	public boolean isAtBottom()
	{
		Adjustable sb = this.getVerticalScrollBar();
		int val = sb.getValue();
		int lowest = val + sb.getVisibleAmount();
		int maxVal = sb.getMaximum();
		// The bottom is reached when value plus visible amount equals the maximum. For example,
		// value 380 with visible 120 and maximum 500 is at the bottom.
		boolean atBottom = (maxVal == (lowest));
		return atBottom;
	}
	
	/**
	 * Loads an entire resource as a string. Useful for resources that don't change at runtime, such
	 * as HTML templates.
	 * <p>
	 * TODO: this is potentially buggy as assumes the platform default encoding.
	 * </p>
	 * 
	 * @param resourcePath
	 *            string path to resource
	 * @return a string with the entire contents of the resource.
	 * @throws IOException
	 *             if there is a problem reading the resource.
	 */
	private String loadResourceAsString(final String resourcePath) throws IOException
	{
		StringBuilder b = new StringBuilder();
		Reader r = new InputStreamReader(getClass().getResourceAsStream(resourcePath));
		char[] buf = new char[1024];
		int charsRead = -1;
		while ((charsRead = r.read(buf)) != -1) {
			b.append(buf, 0, charsRead);
		}
		r.close();
		return b.toString();
	}
	
	/**
	 * Replaces all URL-like strings with clickable HTML.
	 * <p>
	 * Extended here to email-style URLs.
	 * </p>
	 * 
	 * @param text
	 *            text to linkify.
	 * @return the input text, with URLs converted to anchor tags.
	 */
	private String linkify(String text)
	{
		Matcher m = WEB_AND_EMAIL_URL_PATTERN.matcher(text);
		StringBuffer strb = new StringBuffer();
		while (m.find()) {
			
			String origText = m.group();
			
			String urlStr = m.group();
			if (!(urlStr.startsWith("http://") || urlStr.startsWith("https://") || urlStr
			        .startsWith("mailto:"))) {
				urlStr = new String("http://" + urlStr);
			}
			
			String str = String.format(Locale.ENGLISH, ANCHOR_TAG_FORMAT, urlStr, origText);
			// URLs may contain "$" or "\". Quoting stops appendReplacement from treating them as
			// group references.
			str = Matcher.quoteReplacement(str);
			m.appendReplacement(strb, str);
		}
		m.appendTail(strb);
		return strb.toString();
	}
	
	/**
	 * Determines whether two ranges (closed intervals) intersect as defined by end points.
	 * 
	 * @param start1
	 *            start of 1st range
	 * @param end1
	 *            end of 1st range
	 * @param start2
	 *            start of 2nd range
	 * @param end2
	 *            end of 2nd range
	 * @return true if and only if the intervals intersect.
	 */
	private static boolean rangesIntersect(int start1, int end1, int start2, int end2)
	{
		// True when either interval's start lies within the other, which covers overlap,
		// containment and shared end points.
		if (start1 <= end2 && start1 >= start2) {
			return true;
		}
		if (start2 <= end1 && start2 >= start1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Replaces all emoticon-shortcut-like strings with HTML IMG tags.
	 * <p>
	 * Places emoticon shortcuts between anchor tags into anchor tags as raw text (i.e. emoticons do
	 * not work within links in a chat message).
	 * </p>
	 * 
	 * @param text
	 *            text to convert.
	 * @return the text with shortcuts replaced by HTML.
	 */
	private String emoticonify(String text)
	{
		// The provider is asked for support on every call.
		EmoticonSupport es = emoticonSupportProvider.get();
		Pattern ep = es.getShortcutCapturePattern(EmoticonSupport.ShortcutType.HTML_ESCAPED_TEXT);
		Matcher em = ep.matcher(text);
		Matcher am = BETWEEN_ANCHORS_PATTERN.matcher(text);
		
		StringBuffer strb = new StringBuffer();
		while (em.find()) {
			boolean matchIsInAnchor = false;
			
			// determine if the match is within an anchor by checking its [start, end] against
			// every [start, end] of an anchor within the input string for intersection.
			while (am.find() && !matchIsInAnchor) {
				// The ranges are treated as closed, so a match that only touches an anchor still
				// counts. For example, [2, 5] and [5, 9] intersect.
				if (rangesIntersect(em.start(), em.end(), am.start(), am.end())) {
					matchIsInAnchor = true;
				}
			}
			
			// A match inside an anchor gets no appendReplacement. The next appendReplacement or
			// appendTail copies its text through unchanged.
			if (!matchIsInAnchor) {
				String str = String.format(Locale.ENGLISH, IMG_TAG_FORMAT,
				        es.imagePathForShortcut(em.group(), EmoticonSupport.ShortcutType.HTML_ESCAPED_TEXT),
				        em.group());
				str = Matcher.quoteReplacement(str);
				em.appendReplacement(strb, str);
			}
			// Resets the anchor scan so that each emoticon match is tested against every anchor
			// from the start of the text.
			am.reset();
		}
		em.appendTail(strb);
		return strb.toString();
	}
	
	/**
	 * Appends a chat message to the chat field. The message is stored in the document model in an
	 * HTML format. If the last message was from the same user, only add the message itself to the
	 * chat panel.
	 * 
	 * @param sender
	 *            name of the sender
	 * @param timestamp
	 *            timestamp of the message.
	 * @param message
	 *            body of the chat message.
	 * @param type
	 *            type of the message.
	 */
	public void appendMessage(final String sender, final Date timestamp, final String message,
	        final MessageType type)
	{
		// An empty names string is used for messages that are not private.
		appendMessage(sender, "", timestamp, message, type);
		
	}
	
	/**
	 * Appends a chat message to the chat field. The message is stored in the document model in an
	 * HTML format. If the last message was from the same user, only add the message itself to the
	 * chat panel.
	 * 
	 * In the case of private chat messages this method also accepts the names of the sender and
	 * the recipients.
	 * 
	 * @param sender
	 *            name of the sender
	 * @param senderAndRecipients
	 *            names of the sender and the recipients if a private message room message defaults
	 *            to an empty string if the message is not a private message
	 * @param timestamp
	 *            timestamp of the message.
	 * @param message
	 *            body of the chat message.
	 * @param type
	 *            type of the message.
	 */
	public void appendMessage(final String sender, final String senderAndRecipients,
	        final Date timestamp, String message, final MessageType type)
	{
		HTMLDocument doc = (HTMLDocument) messageField.getDocument();
		Element body = doc.getElement(doc.getDefaultRootElement(), StyleConstants.NameAttribute, HTML.Tag.BODY);
		
		/*
		 * Convert the message in the correct order: HTML escape -> URL linkificiation ->
		 * Emoticonification. Note that some URLs contain HTML-escaped characters, e.g. &
		 */
		message = StringUtils.htmlEscape(message);
		// Event messages are neither linkified nor emoticonified
		if (type != MessageType.EVENT) {
			message = linkify(message);
			if (showEmoticons) {
				message = emoticonify(message);
			}
		}
		
		// Cannot proceed with these special characters not escaped.
		message = Matcher.quoteReplacement(message);
		
		String htmlTemplate = null;
		String html = null;
		
		// If the sender of this message was the last sender to contribute to the message panel,
		// then instead of creating a message block with markup giving the name/image/etc., we just
		// append that message to the previous block. For event messages, don't append previous
		// messages to the new message.
		boolean consecutive = lastSender != null && lastSender.equals(sender);
		switch (type) {
			case SUPERVISED:
				// Create a supervised message
				htmlTemplate = consecutive ? consecutiveSupervisedHtmlTemplate
				        : initialSupervisedHtmlTemplate;
				// Supervised templates receive the names only; the sender class and sender name
				// are not substituted.
				html = htmlTemplate.replace(SENDER_AND_RECIPIENT_NAMES_PLACEHOLDER,
				        escapeText(senderAndRecipients));
				break;
			
			case ROOM_PRIVATE:
				// Create a private message
				htmlTemplate = consecutive ? consecutiveRoomPrivateHtmlTemplate
				        : initialRoomPrivateHtmlTemplate;
				
				String senderAndRecipientString = "";
				senderAndRecipientString = clickToOpenTooltipText.replace(SENDER_NAME_PLACEHOLDER,
				        escapeText(sender));
				
				senderAndRecipientString = senderAndRecipientString.replace(
				        SENDER_AND_RECIPIENT_NAMES_PLACEHOLDER, escapeText(senderAndRecipients));
				
				((HTMLDocument) messageField.getDocument()).getStyleSheet().addRule(
				        embeddedPrivateMessageIconCSSRule);
				
				html = htmlTemplate.replace(SENDER_AND_RECIPIENT_NAMES_PLACEHOLDER,
				        senderAndRecipientString);
				break;
			
			case EVENT:
				// Create a event message
				htmlTemplate = eventMessageHtmlTemplate;
				// Event templates get only the timestamp and body substitutions.
				html = htmlTemplate;
				break;
			
			case NORMAL_FROM_ME:
			case NORMAL_NOT_FROM_ME:
				// Create a normal message
				String senderClassName = type == MessageType.NORMAL_FROM_ME ? "sender-me"
				        : "sender-not-me";
				
				htmlTemplate = consecutive ? consecutiveMessageHtmlTemplate : initialMessageHtmlTemplate;
				
				html = htmlTemplate.replace(SENDER_CLASS_PLACEHOLDER, senderClassName).replace(
				        SENDER_NAME_PLACEHOLDER, escapeText(sender));
				break;
		}
		
		String shortTimeStr = DateFormat.getTimeInstance(DateFormat.SHORT).format(timestamp);
		// The timestamp is inserted with literal replace, but the body goes through replaceAll.
		// The placeholder has no regex metacharacters, so it still matches literally.
		html = html.replace(TIMESTAMP_PLACEHOLDER, shortTimeStr).replaceAll(MESSAGE_BODY_PLACEHOLDER, message);
		
		try {
			final boolean shouldScrollToBottom = isAutoScrollEnabled()
			        || type == MessageType.NORMAL_FROM_ME;
			// Records the document length before the insert. The caret listener compares the caret
			// to this value: a caret before it turns auto-scroll off, and a caret at or after it
			// turns it back on.
			setLastCaretPosition(doc.getLength());
			if (shouldScrollToBottom) {
				// The insert lands after the caret, so once it is in, the caret is put after the
				// new message and the view taken to the bottom.
				caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
			}
			else {
				// NEVER_UPDATE keeps the caret, and with it the view, where the user left it while
				// the new text is added.
				caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
			}
			
			// The HTML goes at the end of the body, beside the last message, not inside it.
			// lastSender changes only when this insert succeeds.
			doc.insertBeforeEnd(body, html);
			if (shouldScrollToBottom) {
				// Setting the caret fires the caret listener, and because the dot is past the
				// recorded position, auto-scroll is enabled again. A message of type
				// NORMAL_FROM_ME therefore always resumes auto-scroll.
				messageField.setCaretPosition(doc.getLength());
				// Lays the new lines out first, so the scroll bar's maximum is the new bottom.
				validate();
				getVerticalScrollBar().setValue(getVerticalScrollBar().getMaximum());
			}
			lastSender = sender;
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		catch (BadLocationException ble) {
			ble.printStackTrace();
		}
	}
	
	/**
	 * Escapes plain text for use in HTML content and quoted attribute values.
	 */
	private static String escapeText(String text)
	{
		// Apostrophes are escaped because the tooltip span quotes its attributes with single
		// quotes.
		return StringUtils.htmlEscape(text).replace("'", "&#39;");
	}
	
	/**
	 * Update style sheet for font sizes.
	 */
	private void applyFontSizeDelta()
	{
		int baseSize = UIManager.getFont("EditorPane.font").getSize();
		StyleSheet ss = ((HTMLDocument) messageField.getDocument()).getStyleSheet();
		// Each call appends a new body rule, and the latest one takes effect. For example, a base
		// of 12 with two increases of step 2 gives 16pt. The delta has no bound in either
		// direction.
		ss.addRule("body { font-size: " + (baseSize + fontSizeDelta) + "pt; }");
	}
	
	/**
	 * Increases the font size of the messages and update the display.
	 */
	public void increaseFontSize()
	{
		fontSizeDelta += ptStep;
		applyFontSizeDelta();
	}
	
	/**
	 * Decreases the font size of the messages and update the display.
	 */
	public void decreaseFontSize()
	{
		fontSizeDelta -= ptStep;
		applyFontSizeDelta();
	}
	
	/**
	 * Resets font size to original state.
	 */
	public void resetFontSize()
	{
		fontSizeDelta = 0;
		applyFontSizeDelta();
	}
	
	/**
	 * Sets the number of points by which the font size changes with single increase and decrease
	 * commands.
	 */
	public void setFontSizeStep(int pts)
	{
		ptStep = pts;
	}
	
	/**
	 * Sets whether emoticon shortcuts in messages added from now on are shown as images.
	 */
	public void setShowEmoticons(boolean showEmoticons)
	{
		this.showEmoticons = showEmoticons;
	}
	
	/**
	 * Returns the pane that holds the chat history.
	 */
	public JEditorPane getChatHistory()
	{
		return messageField;
	}
	
	/**
	 * Sets whether supervised messages are supposed to be displayed with a distinct markup.
	 * Otherwise hides them by setting the font size to very small.
	 * 
	 * @param showing
	 *            set to true to set the mode to show supervised messages, set to false otherwise
	 */
	public void setShowingSupervisedMessages(final boolean showing)
	{
		StyleSheet ss = ((HTMLDocument) messageField.getDocument()).getStyleSheet();
		if (showing) {
			ss.addRule("table.supervised-message td.message-body { font-size: 0.9em; }");
			ss.addRule("table.supervised-message td.timestamp { font-size: 0.9em; }");
			ss.addRule("table.supervised-message td.sender-and-recipients { font-size: 0.9em; }");
			
			ss.addRule("table.supervised-message tr.initial-row td { padding-top: 4px; }");
		}
		else {
			// Hiding sets the text to 0em, but the messages stay in the document. Each call
			// appends rules that override those from earlier calls.
			ss.addRule("table.supervised-message td.message-body { font-size: 0em; }");
			ss.addRule("table.supervised-message td.timestamp { font-size: 0em; }");
			ss.addRule("table.supervised-message td.sender-and-recipients { font-size: 0em; }");
			
			ss.addRule("table.supervised-message tr.initial-row td { padding-top: 0; }");
		}
	}
	
	/**
	 * Sets whether private messages in the room are supposed to be displayed with a distinct
	 * markup. Otherwise hides them by setting the font size to very small.
	 * 
	 * @param showing
	 *            set to true to set the mode to show room private messages, set to false otherwise
	 */
	public void setShowingRoomPrivateMessages(final boolean showing)
	{
		StyleSheet ss = ((HTMLDocument) messageField.getDocument()).getStyleSheet();
		if (showing) {
			ss.addRule("table.room-private-message td.message-body { font-size: 0.9em; }");
			ss.addRule("table.room-private-message td.timestamp { font-size: 0.9em; }");
			ss.addRule("table.room-private-message td.sender-and-recipients { font-size: 0.9em;"
			        + embeddedPrivateMessageIconCSSRule + "}");
			
			ss.addRule("table.room-private-message tr.initial-row td { padding-top: 4px; }");
		}
		else {
			ss.addRule("table.room-private-message td.message-body { font-size: 0em; }");
			ss.addRule("table.room-private-message td.timestamp { font-size: 0em; }");
			ss.addRule("table.room-private-message td.sender-and-recipients { font-size: 0em;"
			        + "background: none;");
			
			ss.addRule("table.room-private-message tr.initial-row td { padding-top: 0; }");
		}
	}
	
	/**
	 * Sets whether event messages in the room are supposed to be displayed with a distinct markup.
	 * Otherwise hides them by setting the font size to very small.
	 * 
	 * @param showing
	 *            set to true to set the mode to show event messages, set to false otherwise
	 */
	public void setShowingEventMessages(final boolean showing)
	{
		StyleSheet ss = ((HTMLDocument) messageField.getDocument()).getStyleSheet();
		if (showing) {
			ss.addRule("div.event-message  { font-size: 0.9em; }");
		}
		else {
			ss.addRule("div.event-message  { font-size: 0em; }");
		}
	}
	
	/**
	 * Saves the contents of the chat in to the disk, if user so requests.
	 */
	public void saveToDisk()
	{
		HTMLDocument htmlDoc = (HTMLDocument) messageField.getDocument();
		// Hidden message types are hidden only through CSS, so they remain in the document passed
		// to save.
		saveChatSupportProvider.get().save(htmlDoc);
	}
	
	/**
	 * Clears the chat panel of all messages.
	 */
	public void clear()
	{
		HTMLDocument olddoc = (HTMLDocument) messageField.getDocument();
		// The new document shares the old style sheet, so the font size and visibility rules carry
		// over. The parser must be copied, because insertAfterEnd throws IllegalStateException on
		// a document without one. lastSender and lastCaretPosition keep their values.
		HTMLDocument newdoc = new HTMLDocument(olddoc.getStyleSheet());
		newdoc.setParser(olddoc.getParser());
		messageField.setDocument(newdoc);
	}
	
	private int getLastCaretPosition()
	{
		return lastCaretPosition;
	}
	
	private void setLastCaretPosition(int lastCaretPosition)
	{
		this.lastCaretPosition = lastCaretPosition;
	}
	
	private boolean isAutoScrollEnabled()
	{
		return autoScrollEnabled;
	}
	
	private void setAutoScrollEnabled(boolean autoScrollEnabled)
	{
		this.autoScrollEnabled = autoScrollEnabled;
	}
	
	public JEditorPane getMessageField()
	{
		return messageField;
	}
}
