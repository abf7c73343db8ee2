package com.dormelio.gui.component;

import com.dormelio.gui.event.PopupGestureHandler;
import com.dormelio.gui.swing.CLabel;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.Document;

/**
 * An enhanced JTextField for entering search strings. The field includes an icon at the left side with a popup history
 * menu of search strings, and an 'X' on the right for clearing the field. Text change listeners are notified when the
 * user stops typing for the typing delay interval, when Enter is pressed, when the field loses focus with a pending
 * change, and when the text is set programmatically. Notifications are suppressed when the text has not changed since
 * the last notification.
 */
public class SearchTextField extends JTextField
{
  // This is the amount of padding (in addition to the basic TextField inset) needed on
  // one side for the label/button instruments
  private static final int PADDING = 3;

  // Whether the platform supports the Mac search field client properties (OS X 10.5+)
  private static final boolean HAS_MAC_CLIENT_PROPS = Platform.checkOSVersion(202, "10.5+");

  // I18n localizer
  private I18n i18n = I18n.create(this);

  // State flag indicating whether the field has focus (when true, the control buttons
  // do not get hidden)
  private boolean isEditing = false;

  // State toggle controlling that the text margins have been set exactly
  @SuppressWarnings("unused")
  private boolean textMarginsSet = false;

  // Contains the text margins prior to being set by the enhanced UI
  @SuppressWarnings("unused")
  private Insets origTextMargin = null;

  // The background text color and the background text (only shown when not in edit
  // mode)
  private Color bkgColor = Color.GRAY;
  private Icon icon = i18n.getIcon("SearchTextField.defaultIcon");
  private String bkgText = i18n.getString(StringsProperties.SEARCHTEXTFIELD_BACKGROUNDTEXT);

  // Component part that holds the magnifier icon
  private JLabel label = new CLabel(icon);

  // Component part that maintains the "cancel search" button (the 'X')
  private JButton closeBtn = new JButton(i18n.getIcon("SearchTextField.searchCancelIcon"));

  // Component part that contains the history popup button
  private JButton historyBtn = new JButton(i18n.getIcon("SearchTextField.searchHistoryIcon"));

  // Search history menu and the borders used to reserve room for the buttons
  private JPopupMenu historyMenu = new CPopupMenu();
  private CompoundBorder uberBorder = null;
  private Border textBorder = null;
  private Border marginBorder = null;

  // The timer and the delay period from the last typed character till text change
  // events are fired
  private long typingDelayInterval = 500L;
  private Runnable timerAction;
  private LightweightTimer typingDelayTimer;

  // This contains the text property of the superclass as of the last firing of search
  // update...
  // used for comparing text before and after for a fired action
  private String prevText = null;

  // Mechanisms for handling text change listeners
  private ArrayList listeners = null;
  private Object listenerLock = new Object();

  // Array used to hold current history search string
  private int maxHistoryLen = 10;
  private int minHistoryStringLen = 3;
  private ArrayList history = new ArrayList(maxHistoryLen);

  // Various actions
  private Action cancelSearch = null;
  private Action execSearch = null;
  private Action showHistory = null;

  /**
   * Constructor for the SearchTextField object
   */
  public SearchTextField()
  {
    super();
    initialize();
  }

  /**
   * Constructs a search text field with the specified number of columns
   *
   * @param columns the number of columns to display
   */
  public SearchTextField(int columns)
  {
    super(columns);
    initialize();
  }

  /**
   * Constructor for the SearchTextField object
   *
   * @param text the text to be displayed as the initial text value
   */
  public SearchTextField(String text)
  {
    super(text);
    initialize();
  }

  /**
   * Constructs a search text field initialized with the specified text and columns. The document model is set to the
   * default, a PlainDocument
   *
   * @param text the text to be displayed, or null
   * @param columns the number of columns to enforce
   */
  public SearchTextField(String text, int columns)
  {
    super(text, columns);
    initialize();
  }

  /**
   * Constructs a new JTextField that uses the given text storage model and the given number of columns.
   *
   * @param doc the text storage to use
   * @param text the initial string to display, or null
   * @param columns the number of columns to use to calculate the preferred width
   */
  public SearchTextField(Document doc, String text, int columns)
  {
    super(doc, text, columns);
    initialize();
  }

  /**
   * Initializes and configures this composite component
   */
  private void initialize()
  {
    // Shared by the typing timer, the Enter key and focus loss: record the text in history, then
    // notify listeners.
    timerAction = new Runnable()
    {

      public void run()
      {
        String text = getText();
        addToHistory(text);
        fireTextChangeListeners();
      }
    };

    typingDelayTimer = new LightweightTimer(LightweightTimer.CONTEXT_SWING,
                                            timerAction);

    // Define various actions
    showHistory = new AbstractAction("show-search-history")
    {
      public void actionPerformed(ActionEvent ev)
      {
        // Repeated keystrokes while the menu is open are ignored.
        if (historyMenu.isVisible())
          return;
        if (!prepareHistoryMenu())
          return;
        Point pt = getHistoryPopupLocation();
        historyMenu.show(SearchTextField.this, pt.x, pt.y);
      }
    };

    execSearch = new AbstractAction("execute-search")
    {
      public void actionPerformed(ActionEvent ev)
      {
        // Enter runs the same path as the timer. A timer still pending afterwards finds the text
        // unchanged and fires no event.
        timerAction.run();
      }
    };

    cancelSearch = new AbstractAction("cancel-search")
    {
      public void actionPerformed(ActionEvent ev)
      {
        setText("");
      }
    };

    // Add a document listener that (re)starts the typing delay timer on every change
    // and updates the visibility of the close button.
    getDocument().addDocumentListener(new DocumentListener()
    {
      public void changedUpdate(DocumentEvent de)
      {
        // Every edit restarts the delay, so listeners fire only once typing pauses. With 500ms and
        // keys at 0, 200 and 400ms, the firing happens near 900ms.
        typingDelayTimer.scheduleIn(typingDelayInterval);
        closeBtn.setVisible(hasText());
        repaint();
      }

      public void insertUpdate(DocumentEvent de)
      {
        typingDelayTimer.scheduleIn(typingDelayInterval);
        closeBtn.setVisible(hasText());
        repaint();
      }

      public void removeUpdate(DocumentEvent de)
      {
        typingDelayTimer.scheduleIn(typingDelayInterval);
        closeBtn.setVisible(hasText());
        repaint();
      }
    });

    // Add a focus listener to record status and act appropriately (hide the buttons if
    // need be)
    addFocusListener(new FocusListener()
    {
      public void focusGained(FocusEvent fe)
      {
        // Reset the pending action timer on focus gain
        if (typingDelayTimer.isScheduled())
          typingDelayTimer.scheduleIn(typingDelayInterval);
        isEditing = true;
        // The close button is shown on focus gain even when the field is empty.
        closeBtn.setVisible(true);
        repaint();
      }

      public void focusLost(FocusEvent fe)
      {
        // A temporary loss, such as to a popup, keeps edit mode. The close button and the hidden
        // background text stay as they are.
        if (!fe.isTemporary())
        {
          isEditing = false;
          closeBtn.setVisible(hasText());
        }
        // A pending change is delivered at once on any focus loss, temporary or not, instead of
        // waiting out the delay.
        if (typingDelayTimer.isScheduled())
        {
          typingDelayTimer.cancel();
          timerAction.run();
        }
        repaint();
      }
    });

    // Initialize the visual design of the component/re-design for Mac UI if necessary
    if (HAS_MAC_CLIENT_PROPS)
      configureMac();
    else
      configure();

    // Setup keystrokes for some common actions.
    bindKeystroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), execSearch);
    bindKeystroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelSearch);
    bindKeystroke(KeyStroke.getKeyStroke(KeyEvent.VK_CANCEL, 0), cancelSearch);
    bindKeystroke(KeyStroke.getKeyStroke(KeyEvent.VK_CLEAR, 0), cancelSearch);
    bindKeystroke(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), showHistory);
    bindKeystroke(KeyStroke.getKeyStroke(65488, 0), showHistory);
    bindKeystroke(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), showHistory);
    bindKeystroke(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), showHistory);
  }

  /**
   * Initialize (standard) non-Mac UI display details and behaviors
   */
  public void configure()
  {
    // Configure the button elements
    closeBtn.setToolTipText(i18n.getString(StringsProperties.SEARCHTEXTFIELD_SEARCHCANCELTIP));
    closeBtn.setBorderPainted(false);
    closeBtn.setContentAreaFilled(false);
    closeBtn.setMargin(new Insets(0, 0, 0, 0));
    closeBtn.setCursor(Cursor.getDefaultCursor());
    closeBtn.setFocusable(false);
    closeBtn.setVisible(false);
    historyBtn.setToolTipText(i18n.getString(StringsProperties.SEARCHTEXTFIELD_SEARCHHISTORYTIP));
    historyBtn.setBorderPainted(false);
    historyBtn.setContentAreaFilled(false);
    historyBtn.setMargin(new Insets(0, 2, 0, 1));
    historyBtn.setCursor(Cursor.getDefaultCursor());
    historyBtn.setFocusable(false);
    historyBtn.setEnabled(false);

    // Add the parts
    add(label);
    add(historyBtn);
    add(closeBtn);

    // Calculate the text margin, preserving the current border if any
    setupMargin();

    // Add an action listener to clear the field in response to the user activating the
    // 'x' button.
    closeBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        setText("");
        // Moving focus away after clearing ends edit mode, so the background text can be shown
        // again.
        transferFocus();
      }
    });

    PopupGestureHandler popupHandler = new PopupGestureHandler(historyMenu, 1)
    {
      @Override
      protected Point determineInitialPosition(MouseEvent me, Component c)
      {
        Point pt = getHistoryPopupLocation();
        // The location is computed in field coordinates and converted to those of the component
        // that received the mouse event.
        return SwingUtilities.convertPoint(SearchTextField.this, pt, c);
      }

      @Override
      protected boolean prepareToShow(MouseEvent me)
      {
        return prepareHistoryMenu();
      }
    };

    label.addMouseListener(popupHandler);
    historyBtn.addMouseListener(popupHandler);
    addMouseListener(new PopupGestureHandler(historyMenu)
    {
      @Override
      protected Point determineInitialPosition(MouseEvent me, Component c)
      {
        Point pt = getHistoryPopupLocation();
        return SwingUtilities.convertPoint(SearchTextField.this, pt, c);
      }

      @Override
      protected boolean prepareToShow(MouseEvent me)
      {
        return prepareHistoryMenu();
      }
    });
  }

  /**
   * Initialize with client properties in mind to support more customized native behavior
   */
  private void configureMac()
  {
    // With the native search variant, configure() is not run, so the label and buttons are never
    // added. Find, cancel and the popup are passed as client properties instead.
    putClientProperty("JTextField.variant", "search");
    putClientProperty("JTextField.Search.FindPopup", historyMenu);
    putClientProperty("JTextField.Search.FindAction", execSearch);
    putClientProperty("JTextField.Search.CancelAction", cancelSearch);

    // Fill the popup with the current history just before it is shown
    PopupMenuListener historyMenuListener = new PopupMenuListener()
    {
      public void popupMenuCanceled(PopupMenuEvent ev)
      {
      }

      public void popupMenuWillBecomeInvisible(PopupMenuEvent ev)
      {
      }

      public void popupMenuWillBecomeVisible(PopupMenuEvent ev)
      {
        // The return value is ignored here. Without history, the menu is shown empty.
        prepareHistoryMenu();
      }
    };

    historyMenu.addPopupMenuListener(historyMenuListener);
  }

  /**
   * Binds an action to a particular keystroke, active when the field or one of its children has focus. The action is
   * registered in the action map under its name.
   *
   * @param key the keystroke to bind
   * @param act the action to run for the keystroke
   */
  private void bindKeystroke(KeyStroke key, Action act)
  {
    String name = (String) act.getValue(Action.NAME);
    // Bound for the field or any of its descendants. The input map holds the action name, so
    // several keystrokes bound to one action share one action map entry.
    InputMap imap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap amap = getActionMap();
    imap.put(key, name);
    amap.put(name, act);
  }

  /**
   * Return the current interval of time that must elapse between the last keystroke in the field and the firing of a
   * change event containing the text property in the field.
   *
   * @return get delay in milliseconds
   */
  public long getTypingDelayInterval()
  {
    return typingDelayInterval;
  }

  /**
   * Set the delay interval. The shortest allowable interval is 100ms.
   *
   * @param delay set delay in milliseconds. Silently limited to a minimum of 100ms.
   */
  public void setTypingDelayInterval(long delay)
  {
    // Example: a request for 30ms gives 100ms.
    typingDelayInterval = Math.max(100L, delay);
  }

  /**
   * Adds listeners for events within the search field.
   *
   * @param l The add feature for the TextChangeListener object
   */
  public void addTextChangeListener(TextListener l)
  {
    if (l == null)
      return;
    synchronized (listenerLock)
    {
      // Copy-on-write. A listener already present is ignored, so it is notified once per firing.
      ArrayList doppleganger = null;

      if (listeners == null)
      {
        doppleganger = new ArrayList(1);
        doppleganger.add(l);
        listeners = doppleganger;
      }
      else if (!listeners.contains(l))
      {
        doppleganger = new ArrayList(listeners.size() + 1);
        doppleganger.addAll(listeners);
        doppleganger.add(l);
        listeners = doppleganger;
      }
    }
  }

  /**
   * Remove a listener from the receiver.
   *
   * @param l The text change listener to be removed
   */
  public void removeTextChangeListener(TextListener l)
  {
    if (l == null)
      return;
    synchronized (listenerLock)
    {
      if ((listeners != null) && listeners.contains(l))
      {
        ArrayList doppleganger = new ArrayList(listeners.size());
        doppleganger.addAll(listeners);
        doppleganger.remove(l);
        listeners = doppleganger;
      }
    }
  }

  /**
   * Manage creation and sending of distributing TextEvents to interested receivers.
   */
  protected void fireTextChangeListeners()
  {
    // Skip firing when the text is the same (identical or equal) as at the last firing.
    final String s = getText();
    // The identity test also covers both values being null. prevText starts out null, so the first
    // firing with a non-null text always goes through.
    if (s == prevText)
      return;
    if ((s != null) && (prevText != null) && s.equals(prevText))
      return;
    prevText = s;
    Iterator it = null;
    TextEvent ev = null;
    // Only the reference is read under the lock. add and remove always install a new list and
    // never modify one already published, so this iterator can walk its list unlocked while
    // listeners are added or removed.
    synchronized (listenerLock)
    {
      if (listeners == null)
        return;
      it = listeners.iterator();
    }
    while (it.hasNext())
    {
      Object cur = it.next();
      try
      {
        TextListener l = (TextListener) cur;
        // One event is created lazily and shared by every listener. If there are no listeners,
        // none is created.
        if (ev == null)
          ev = new TextEvent(this, TextEvent.TEXT_VALUE_CHANGED);
        l.textValueChanged(ev);
      }
      catch (Throwable t)
      {
        LogSupport.exception(this, "fireTextChangeListeners", t, true, "Processing " + ev +
                                                                      " with " + cur);
      }
    }
  }

  /**
   * Get the background text to be painted on the component when not in edit mode
   *
   * @return the background text string, if any
   */
  public String getBackgroundText()
  {
    return bkgText;
  }

  /**
   * Set the text that will be painted on the component when it is not in edit mode and has no text.
   *
   * @param txt the background text string to set, or null to erase
   */
  public void setBackgroundText(String txt)
  {
    bkgText = txt;
    invalidate();
    repaint();
  }

  /**
   * Get the color for painting the background text on this object
   *
   * @return the background text color
   */
  public Color getBackgroundTextColor()
  {
    return bkgColor;
  }

  /**
   * Set the color for painting the background text on this object
   *
   * @param c the color to set
   */
  public void setBackgroundTextColor(Color c)
  {
    bkgColor = c;
    repaint();
  }

  /**
   * Returns the icon displayed in the text field (usually an icon indicating that this is some sort of search)
   *
   * @return the icon or null, if there is none
   */
  public Icon getIcon()
  {
    return icon;
  }

  /**
   * Sets the icon to be displayed within the search field, typically a magnifying glass or equivalent. Calling this
   * method with null results in no icon being displayed at the left of the text field.
   *
   * @param icon the new icon
   */
  public void setIcon(Icon icon)
  {
    this.icon = icon;
    label.setIcon(icon);
    label.setVisible(icon != null);
    invalidate();
    setupMargin();
    repaint();
  }

  /**
   * Accesses the maximum number of search strings to include in the history menu. If History length is 0, the entire
   * history button is hidden
   *
   * @return the maximum allowable length for the history menu
   */
  public int getMaximumHistoryLength()
  {
    return maxHistoryLen;
  }

  /**
   * Sets the maximum number of search strings to include in the history menu.
   *
   * @param len the new max length
   */
  public void setMaximumHistoryLength(int len)
  {
    boolean hadHistory = (maxHistoryLen > 0);

    // Negative values are treated as 0, which hides the history button. On Mac, 0 also removes the
    // native find popup.
    maxHistoryLen = Math.max(0, len);
    SwingRunnerSupport.invokeLater(new Runnable()
    {
      public void run()
      {
        historyBtn.setVisible(maxHistoryLen > 0);
      }
    });

    if (HAS_MAC_CLIENT_PROPS)
      if (maxHistoryLen > 0)
        putClientProperty("JTextField.Search.FindPopup", historyMenu);
      else
        putClientProperty("JTextField.Search.FindPopup", null);
  }

  /**
   * Accesses the minimum length of a search string that can be used to add to the history menu.
   *
   * @return min length
   */
  public int getMinimumHistoryStringLength()
  {
    return minHistoryStringLen;
  }

  /**
   * Sets the minimum length of a search string that can be used to add to the history menu.
   *
   * @param len The min length feature for the MinimumHistoryStringLength property
   */
  public void setMinimumHistoryStringLength(int len)
  {
    minHistoryStringLen = len;
  }

  /**
   * Returns an array of recent strings for user selection. The most recent items come first.
   *
   * @return a copy of the recent history
   */
  public String[] getHistory()
  {
    synchronized (history)
    {
      // Returns a copy taken under the history lock.
      return (String[]) history.toArray(new String[history.size()]);
    }
  }

  /**
   * Supply or "forget" the current search string history. This may be a convenient way of sharing search string history
   * from one search field to another.
   *
   * @param h The new history array
   */
  public void setHistory(String[] h)
  {
    // h must not be null. The maximum is raised so later trimming in addToHistory does not cut the
    // supplied entries. Null entries are skipped.
    if (h.length > maxHistoryLen)
      setMaximumHistoryLength(h.length);
    synchronized (history)
    {
      history.clear();
      history.ensureCapacity(h.length);
      for (int ix = 0; ix < h.length; ix++)
        if (h[ix] != null)
          history.add(h[ix]);
    }
    SwingRunnerSupport.invokeLater(new Runnable()
    {
      public void run()
      {
        historyBtn.setVisible(maxHistoryLen > 0);
        // Enabled only while there is history to show.
        historyBtn.setEnabled(history.size() > 0);
      }
    });
  }

  /**
   * Clear any existing search string history.
   */
  public void clearHistory()
  {
    synchronized (history)
    {
      history.clear();
    }
    SwingRunnerSupport.invokeLater(new Runnable()
    {
      public void run()
      {
        historyBtn.setVisible(maxHistoryLen > 0);
        historyBtn.setEnabled(history.size() > 0);
      }
    });
  }

  /**
   * Adds an item to the search history (used for the dropdown menu).
   *
   * @param toAdd The new item to add
   */
  public void addToHistory(String toAdd)
  {
    if (toAdd == null)
      return;
    if (maxHistoryLen <= 0)
      return;
    // With the default minimum of 3, clearing the field (""), or one or two characters, never
    // enters history.
    if (toAdd.length() < minHistoryStringLen)
      return;
    synchronized (history)
    {
      for (int ix = 0; ix < history.size(); ix++)
      {
        String s = (String) history.get(ix);
        // A string starts with itself, so an exact duplicate is removed too. An older entry that
        // is a prefix of the new text is also dropped: adding "search" removes "sea". Only the
        // first such match is removed.
        if (toAdd.startsWith(s))
        {
          // only one version of this can be in the list...
          history.remove(ix);
          break;
        }
      }
      // Trims to max-1 entries before the insertion at the front, so the list never exceeds
      // maxHistoryLen. With max 10 and 10 entries, index 9 goes and the new text becomes entry 0.
      // After the maximum is lowered, index max-1 is removed repeatedly until the list fits.
      while (history.size() > (maxHistoryLen - 1))
        history.remove(maxHistoryLen - 1);
      history.add(0, toAdd);
    }
    historyBtn.setEnabled(true);
  }

  /**
   * A convenience function returning the right/bottom most location for popping up the history button dropdown menu,
   * which should be to the right of the history button and at the bottom of the field.
   *
   * @return the location of the history popup
   */
  protected Point getHistoryPopupLocation()
  {
    // x is the right edge of the history button and y the bottom of the inner area, both in this
    // field's coordinates.
    int x = historyBtn.getX() + historyBtn.getWidth();
    int y = getHeight() - getInsets().bottom;
    return new Point(x, y);
  }

  /**
   * Rebuilds the popup history menu from the current history items. Returns true if the menu is ready to show, false if
   * history is disabled or empty.
   *
   * @return true if menu is ready to use, false if not
   */
  protected boolean prepareHistoryMenu()
  {
    // The menu is cleared first, so it is empty whenever false is returned. It is rebuilt on every
    // showing to reflect the current history.
    historyMenu.removeAll();
    if (maxHistoryLen < 1)
      return false;
    String[] itemList = getHistory();
    if ((itemList == null) || (itemList.length == 0))
      return false;
    ActionListener l = new ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
      {
        // Choosing an entry goes through setText, which moves it to the front of history and
        // notifies listeners.
        String s = ((JMenuItem) ev.getSource()).getText();
        setText(s);
      }
    };
    for (int ix = 0; ix < itemList.length; ix++)
    {
      JMenuItem item = historyMenu.add(itemList[ix]);
      item.addActionListener(l);
    }
    return true;
  }

  /**
   * This method overrides the superclass setText function by adding the new text to the popup search history, then
   * firing any attached text change listeners. Null is not an acceptable value for the text property and will be
   * treated as the empty string.
   *
   * @param text The new value for the receiver's text property
   */
  public void setText(String text)
  {
    // Null is stored as the empty string so that hasText(), history and the change comparison
    // never see a null text.
    if (text == null)
      text = "";
    super.setText(text);
    // During superclass construction the subclass fields are not yet initialized.
    if (closeBtn == null)
      return;
    // Programmatic text is recorded and announced at once. super.setText has already restarted the
    // typing timer through the document listener, but prevText is updated here first, so that
    // timer later finds the text unchanged and fires nothing.
    addToHistory(text);
    closeBtn.setVisible(hasText());
    repaint();
    fireTextChangeListeners();
  }

  /**
   * Determine whether the field contains any existing text (in distinction with text that has been cleared)
   *
   * @return true if the field has any actual text in it, false otherwise
   */
  public boolean hasText()
  {
    String text = super.getText();
    return ((text != null) && (text.length() > 0));
  }

  /**
   * Calculates the preferred size of the field: the base width, and a height tall enough for the text and the
   * buttons/icon.
   *
   * @return this objects natural preferred size
   */
  public Dimension getPreferredSize()
  {
    Insets insets = getInsets();
    Dimension baseSize = super.getPreferredSize();
    Dimension closeSize = closeBtn.getPreferredSize();
    Dimension histSize = historyBtn.getPreferredSize();
    Dimension labelSize = label.getPreferredSize();
    int h = Math.max(baseSize.height, closeSize.height);
    h = Math.max(h, histSize.height);
    // The label is placed inside the insets, so its height needs them added. The buttons' heights
    // are compared without them.
    if (label.isVisible())
      h = Math.max(h, labelSize.height + insets.top + insets.bottom);
    return new Dimension(baseSize.width, h);
  }

  /**
   * Lays out the history button and icon in the left margin and the close button in the right margin reserved by the
   * compound border.
   */
  public void doLayout()
  {
    super.doLayout();

    Insets insets = getInsets();
    Dimension dim = getSize();
    int width = dim.width - insets.left - insets.right;
    int height = dim.height - insets.top - insets.bottom;
    Dimension closeSize = closeBtn.getPreferredSize();
    Dimension histSize = historyBtn.getPreferredSize();
    int iconWidth = (icon == null ? 0 : label.getPreferredSize().width);
    int iconHeight = (icon == null ? 0 : label.getPreferredSize().height);

    int x, y, w, h;

    // History button first
    w = histSize.width;
    h = Math.min(height, histSize.height);
    // insets.left includes the margin border, so this places the button just left of the text
    // area, inside the reserved left margin.
    x = insets.left - w - 2;
    // Vertically centred. For a 20-pixel inner height and a 16-pixel button, y = top + 2. When the
    // button is taller than the field, it is clipped to height.
    y = insets.top + (Math.max(0, height - h) / 2);
    historyBtn.setBounds(x, y, w, h);

    // Label/icon
    w = iconWidth;
    h = Math.min(height, iconHeight);
    // The icon sits further left again, separated from the history button by PADDING.
    x = x - w - PADDING;
    y = insets.top + (Math.max(0, height - h) / 2);
    label.setBounds(x, y, w, h);

    // Close button
    w = closeSize.width;
    h = Math.min(height, closeSize.height);
    // Starts just inside the right margin reserved by the margin border.
    x = dim.width - insets.right + 1;
    y = insets.top + (Math.max(0, height - h) / 2);
    closeBtn.setBounds(x, y, w, h);
  }

  /**
   * Overrides the base setBorder to properly manage interplay of inner and outer borders, setting the inner text margin
   * appropriately for placing the button components.
   *
   * @param border the new border that should be wrapped around the margin area
   */
  public void setBorder(Border border)
  {
    // While uberBorder is null, as when the look and feel installs its border before setupMargin
    // has run, the border is installed unwrapped. Afterwards it becomes the outer part, with the
    // margin border kept inside. Null becomes an empty border so the button margins survive.
    if (uberBorder == null)
    {
      textBorder = border;
      super.setBorder(border);
    }
    else
    {
      textBorder = (border == null ? BorderFactory.createEmptyBorder() : border);
      uberBorder = BorderFactory.createCompoundBorder(textBorder, marginBorder);
      super.setBorder(uberBorder);
    }
  }

  /**
   * Overridden to return the outer text border instead of the compound border that is actually installed.
   *
   * @return the current border shown on the 'editable' portion of the field
   */
  public Border getBorder()
  {
    // Returns the outer border rather than the compound one, so a caller doing
    // setBorder(getBorder()) does not nest a second margin.
    if (textBorder != null)
      return textBorder;
    return super.getBorder();
  }

  /**
   * Set the text left/right margins to accommodate the icon/button components on the left and right.
   */
  private void setupMargin()
  {
    Dimension histSize = historyBtn.getPreferredSize();
    Dimension closeSize = closeBtn.getPreferredSize();
    // Example: history button 12 wide, close button 14 wide, icon 16 wide, PADDING 3 gives left =
    // 12+3+16+3 = 34 and right = 14+3 = 17.
    int left = (histSize.width + PADDING);
    int right = (closeSize.width + PADDING);
    if (icon != null)
      left += icon.getIconWidth() + PADDING;
    marginBorder = BorderFactory.createEmptyBorder(0, left, 0, right);
    // The first time, the border already installed (usually the look-and-feel border) is kept as
    // the outer border.
    if (textBorder == null)
      textBorder = super.getBorder();
    if (textBorder == null)
      textBorder = BorderFactory.createEmptyBorder();
    uberBorder = BorderFactory.createCompoundBorder(textBorder, marginBorder);
    super.setBorder(uberBorder);
  }

  /**
   * Overridden to paint the background text (if set) when the field has no text and is not being edited.
   *
   * @param g the painting context
   */
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    // Background text shows only when not editing, the field is empty, and a text is set.
    if (isEditing || hasText() || (bkgText == null))
      return;
    Graphics gc = null;

    try
    {
      Insets insets = getInsets();
      Dimension dim = getSize();
      int textHeight = dim.height - insets.bottom - insets.top;
      // Font and colour are set on a copy so the caller's Graphics is unchanged. The copy is
      // disposed even if drawing throws.
      gc = g.create();
      gc.setFont(getFont());
      gc.setColor(bkgColor);
      FontMetrics fm = gc.getFontMetrics();
      // Centres the line vertically. With textHeight 20, ascent 12 and descent 4, vPad is 2 and
      // the baseline is drawn at top + 14.
      int vPad = Math.max(0, textHeight - fm.getAscent() - fm.getDescent()) / 2;
      gc.drawString(bkgText, insets.left, insets.top + fm.getAscent() + vPad);
    }
    finally
    {
      if (gc != null)
        gc.dispose();
    }
  }

}
