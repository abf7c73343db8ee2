package com.dormelio.gui;

import com.dormelio.gui.swing.CLabel;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;

import java.awt.Color;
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
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

/**
 * An extended <CODE>JTextField</CODE> with some extra capabilities. A
 * 'cancel' icon is added to the right side, as are listener callbacks
 * that do not slow down user edits. The listeners are notified after a
 * slight delay following the last keystroke. If the user keeps typing,
 * the notification is postponed.
 */
public class SearchTextField extends JTextField
{
    // Constants
    private static final int PADDING = 3;

    // Delegates
    private I18n i18n = I18n.create(this);

    // State Variables
    private boolean isEditing = false;
    private boolean textMarginsSet = false;
    private Insets origTextMargin = null;

    // Graphic Variables
    private Color bkgColor = Color.GRAY;
    private Icon icon = i18n.getIcon("SearchTextField.defaultIcon");
    private String bkgText = i18n.getString("SearchTextField.backgroundText");
    private JLabel label = new CLabel(icon);
    private JButton closeBtn =
            new JButton(i18n.getIcon("SearchTextField.searchCancelIcon"));
    private JButton historyBtn =
            new JButton(i18n.getIcon("SearchTextField.searchHistoryIcon"));
    JPopupMenu historyMenu = new CPopupMenu();
    private CompoundBorder uberBorder = null;
    private Border textBorder = null;
    private Border marginBorder = null;

    // Auto Fired Event Variables
    private long typingDelayInterval = 500;
    /**
     * Run by the timer after typing pauses, and run directly on Enter and on focus loss. It
     * records the text in the history and then notifies listeners.
     */
    Runnable timerAction;
    private LightweightTimer typingDelayTimer;
    private String prevText = null;

    // Event Listener Registration
    private ArrayList listeners = null;
    private Object listenerLock = new Object();

    // History Settings
    private int maxHistoryLen = 10;
    private int minHistoryStringLen = 3;

    // History
    private ArrayList history = new ArrayList(maxHistoryLen);

    /** Creates a new empty <CODE>SearchTextField</CODE> */
    public SearchTextField()
    {
        super();
        initialize();
    }

    /** Creates a new empty <CODE>SearchTextField</CODE> */
    public SearchTextField(int columns)
    {
        super(columns);
        initialize();
    }

    /** Creates a new <CODE>SearchTextField</CODE> with the specified text */
    public SearchTextField(String text)
    {
        super(text);
        initialize();
    }

    /**
     * Creates a new <CODE>SearchTextField</CODE> with the specified text and
     * character width.
     */
    public SearchTextField(String text, int columns)
    {
        super(text, columns);
        initialize();
    }

    /**
     * Creates a new <CODE>SearchTextField</CODE> that uses the given
     * text storage model and the given number of columns. This
     * is used to create a <CODE>SearchTextField</CODE> with a customized
     * document model.
     */
    public SearchTextField(Document doc, String text, int columns)
    {
        super(doc, text, columns);
        initialize();
    }

    private void initialize()
    {
        closeBtn.setToolTipText(i18n.getString("SearchTextField.searchCancelTip"));
        closeBtn.setBorderPainted(false);
        closeBtn.setContentAreaFilled(false);
        closeBtn.setMargin(new Insets(0, 0, 0, 0));
        closeBtn.setCursor(Cursor.getDefaultCursor());
        closeBtn.setFocusable(false);
        closeBtn.setVisible(false);

        historyBtn.setToolTipText(i18n.getString("SearchTextField.searchHistoryTip"));
        historyBtn.setBorderPainted(false);
        historyBtn.setContentAreaFilled(false);
        historyBtn.setMargin(new Insets(0, 2, 0, 1));
        historyBtn.setCursor(Cursor.getDefaultCursor());
        historyBtn.setFocusable(false);
        historyBtn.setEnabled(false);

        add(label);
        add(historyBtn);
        add(closeBtn);

        setupMargin();


        // The timer fires when typing pauses and the document has not been edited for
        // typingDelayInterval.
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

        getDocument().addDocumentListener(new DocumentListener()
            {
                public void changedUpdate(DocumentEvent de)
                {
                    // Each edit pushes the firing back by a full interval. At 500 ms, keystrokes
                    // 300 ms apart fire once, 500 ms after the last one.
                    typingDelayTimer.scheduleIn(typingDelayInterval);
                    closeBtn.setVisible(hasText() || isEditing);
                    SearchTextField.this.repaint();
                }

                public void insertUpdate(DocumentEvent de)
                {
                    typingDelayTimer.scheduleIn(typingDelayInterval);
                    closeBtn.setVisible(hasText() || isEditing);
                    SearchTextField.this.repaint();
                }

                public void removeUpdate(DocumentEvent de)
                {
                    typingDelayTimer.scheduleIn(typingDelayInterval);
                    closeBtn.setVisible(hasText() || isEditing);
                    SearchTextField.this.repaint();
                }
            });
        addFocusListener(new FocusListener()
            {
                public void focusGained(FocusEvent fe)
                {
                    // Restarts a pending delay only; it does not start one when nothing is
                    // pending.
                    if (typingDelayTimer.isScheduled())
                        typingDelayTimer.scheduleIn(typingDelayInterval);

                    isEditing = true;
                    closeBtn.setVisible(true);
                    SearchTextField.this.repaint();
                }

                public void focusLost(FocusEvent fe)
                {
                    // A temporary focus loss, such as to a popup, keeps edit mode, so the close
                    // button and the hidden background text stay as they are.
                    if (!fe.isTemporary())
                    {
                        isEditing = false;
                        closeBtn.setVisible(hasText());
                    }

                    // Flushes a pending notification at once, so history and listeners see the
                    // text before focus moves on.
                    if (typingDelayTimer.isScheduled())
                    {
                        typingDelayTimer.cancel();
                        timerAction.run();
                    }

                    SearchTextField.this.repaint();
                }
            });

        // Listener to clear the field when the close button is clicked.
        closeBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    setText("");
                    // Moving focus away ends edit mode, so the close button hides and the
                    // background text can show again.
                    transferFocus();
                }
            });

        // Popup Gesture Handler.
        PopupGestureHandler popupHandler = new PopupGestureHandler(
            historyMenu, 1)
            {
                protected boolean showMenu(Object obj, JPopupMenu menu, Point pt)
                {
                    if (!prepareHistoryMenu())
                        return (false);

                    pt = getHistoryPopupLocation();
                    menu.show(SearchTextField.this, pt.x, pt.y);

                    return (true);
                }
            };

        label.addMouseListener(popupHandler);
        historyBtn.addMouseListener(popupHandler);
        // On the field itself showMenu always returns false and never shows the menu.
        addMouseListener(new PopupGestureHandler(historyMenu)
            {
                protected boolean showMenu(Object obj, JPopupMenu menu, Point pt)
                {
                    return (false);
                }
            });

        Action showHistory = new ShowHistoryAction(this,
                "show-search-history");
        Action execSearch = new AbstractAction("execute-search")
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // Enter commits at once instead of waiting out the typing delay.
                    typingDelayTimer.cancel();
                    timerAction.run();
                }
            };

        // Cover all the bases on cancel keystrokes.
        Action cancelSearch = new AbstractAction("cancel-search")
            {
                public void actionPerformed(ActionEvent ae)
                {
                    setText("");
                }
            };

        // Creates a new unnamed keymap whose parent is the current one. These bindings then
        // override keys without changing the shared parent keymap.
        Keymap kmap = JTextComponent.addKeymap(null, getKeymap());

        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            execSearch);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            cancelSearch);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_CANCEL,
                0), cancelSearch);

        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
            showHistory);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke(
                65488, 0), showHistory);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,
                0), showHistory);
        kmap.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN,
                0), showHistory);

        setKeymap(kmap);
    }

    /** Get the interval used for delaying the firing of the auto fired events. */
    public long getTypingDelayInterval()
    {
        return (typingDelayInterval);
    }

    /**
     * Set the interval used to delay the auto fired events while the user
     * types. While in edit mode, the user may be typing. Each keystroke resets
     * the wait timer.
     */
    public void setTypingDelayInterval(long millis)
    {
        // Floors the interval at 100 ms. For example, 20 becomes 100.
        typingDelayInterval = Math.max(100, millis);
    }

    /**
     * Add a listener to be notified if the text value changes.
     *
     * @param tl the listener to add.
     */
    public void addTextChangeListener(TextListener tl)
    {
        // Null is ignored. A listener already present is not added a second time.
        if (tl == null)
            return;

        synchronized (listenerLock)
        {
            ArrayList doppleganger = null;

            if (listeners == null)
            {
                doppleganger = new ArrayList(1);
                doppleganger.add(tl);
                listeners = doppleganger;
            }
            else if (!listeners.contains(tl))
            {
                // Builds a new list and swaps it in, rather than changing the list an ongoing fire
                // may be iterating.
                doppleganger = new ArrayList(listeners.size() + 1);
                doppleganger.addAll(listeners);
                doppleganger.add(tl);
                listeners = doppleganger;
            }
        }
    }

    /**
     * Remove a text change listener.
     *
     * @param tl the listener to remove.
     */
    public void removeTextChangeListener(TextListener tl)
    {
        if (tl == null)
            return;

        synchronized (listenerLock)
        {
            if ((listeners != null) && listeners.contains(tl))
            {
                ArrayList doppleganger = new ArrayList(listeners.size());

                listeners.iterator();
                doppleganger.addAll(listeners);

                doppleganger.remove(tl);
                listeners = doppleganger;
            }
        }
    }

    /** Inform the listeners that the text value has changed. */
    protected void fireTextChangeListeners()
    {
        String s = getText();

        // The reference check also covers both texts being null. Equal text is never reported
        // twice, so the timer firing after setText stays silent.
        if (s == prevText)
            return;

        if ((s != null) && (prevText != null) && s.equals(prevText))
            return;

        prevText = s;

        // default values
        Iterator it = null;
        TextEvent ev;

        // grab a snapshot of the listeners
        synchronized (listenerLock)
        {
            if (listeners == null)
                return;

            // The iterator covers a list that is never changed after publication, so using it
            // outside the lock is consistent.
            it = listeners.iterator();
            ev = null;
        }

        // report to the listeners
        while (it.hasNext())
        {
            Object cur = it.next();

            try
            {
                TextListener tl = (TextListener) cur;

                if (ev == null)
                    ev = new TextEvent(this, TextEvent.TEXT_VALUE_CHANGED);

                tl.textValueChanged(ev);
            }
            catch (Throwable t)
            {
                // A failing listener is logged and the remaining listeners are still notified.
                Debug.exception(this, "fireTextChangeListeners", t, true,
                        "Processing " + ev + " with " + cur);
            }
        }
    }

    /** Get the background text that is displayed when not editing. */
    public String getBackgroundText()
    {
        return (bkgText);
    }

    /** Set the background text when not editing. */
    public void setBackgroundText(String txt)
    {
        bkgText = txt;
        invalidate();
        repaint();
    }

    /** Get the background text color. */
    public Color getBackgroundTextColor()
    {
        return (bkgColor);
    }

    /** Set the background text color. */
    public void setBackgroundTextColor(Color c)
    {
        bkgColor = c;
        repaint();
    }

    public Icon getIcon()
    {
        return (icon);
    }

    public void setIcon(Icon icon)
    {
        this.icon = icon;
        label.setIcon(icon);
        label.setVisible(icon != null);
        invalidate();
        setupMargin();
        repaint();
    }

    /** Get the maximum number of entries to remember in the history. */
    public int getMaximumHistoryLength()
    {
        return (maxHistoryLen);
    }

    /** Set the maximum number of entries to remember in the history. */
    public void setMaximumHistoryLength(int len)
    {
        boolean hadHistory = maxHistoryLen > 0;

        // Negative lengths become 0, which turns history off. Existing entries are not trimmed
        // here; the next addToHistory call trims them when the new length is positive.
        maxHistoryLen = Math.max(0, len);
        Debug.swingInvokeLater(new Runnable()
            { public void run() { historyBtn.setVisible(maxHistoryLen > 0);
                                }
            });
    }

    /**
     * Get the minimum number of characters required before a string may be
     * placed in the history.
     */
    public int getMinimumHistoryStringLength()
    {
        return (minHistoryStringLen);
    }

    /**
     * Set the minimum number of characters required before a string may be
     * placed in the history.
     */
    public void setMinimumHistoryStringLength(int len)
    {
        minHistoryStringLen = len;
    }

    /**
     * Retrieve the entries in the history.
     *
     * @return an array of the most recent strings. The newest string is at
     *     the start of the list. This is a copy of the actual history so
     *     changes to the array are not reflected in the history itself.
     */
    public String[] getHistory()
    {
        synchronized (history)
        { return ((String[]) history.toArray(new String[history.size()])); }
    }

    /**
     * Set the history to the array of strings.
     *
     * @param h a list of the most recent strings, newest first. Null entries
     *     are skipped. The strings are copied into the history, so later
     *     changes to the array are not reflected in the history.
     */
    public void setHistory(String[] h)
    {
        // h must not be null. The maximum grows to fit the array. Null entries are skipped, so the
        // history can end up shorter than h.
        if (h.length > maxHistoryLen)
            setMaximumHistoryLength(h.length);

        synchronized (history)
        {
            history.clear();
            history.ensureCapacity(h.length);

            for (int ix = 0; ix < h.length; ++ix)
                if (h[ix] != null)
                    history.add(h[ix]);
        }

        Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    historyBtn.setVisible(maxHistoryLen > 0);
                    historyBtn.setEnabled(history.size() > 0);
                }
            });
    }

    /** Clear the history. */
    public void clearHistory()
    {
        synchronized (history)
        { history.clear(); }

        Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    historyBtn.setVisible(maxHistoryLen > 0);
                    historyBtn.setEnabled(history.size() > 0);
                }
            });
    }

    /** Add a string to the history. */
    public void addToHistory(String toAdd)
    {
        // With a minimum length of 0 or less, empty text can enter the history.
        if (toAdd == null)
            return;

        if (maxHistoryLen <= 0)
            return;

        if (toAdd.length() < minHistoryStringLen)
            return;

        synchronized (history)
        {
            // As the user types, the shorter strings are accepted.
            // To save space in the history, remove previous shorter entries.
            for (int ix = 0; ix < history.size(); ++ix)
            {
                String s = (String) history.get(ix);

                // Only the first entry that is a prefix of toAdd is removed. An equal entry also
                // matches, so repeating a search moves it to the front and does not duplicate it.
                if (toAdd.startsWith(s))
                {
                    history.remove(ix);

                    // A shorter prefix was found.
                    break;
                }
            }

            // Leaves room for the new entry. For example, with a maximum of 10 and 10 entries,
            // index 9 is dropped and the insert brings the count back to 10.
            while (history.size() > maxHistoryLen - 1)
                history.remove(maxHistoryLen - 1);

            history.add(0, toAdd);
        }

        historyBtn.setEnabled(true);
    }

    protected Point getHistoryPopupLocation()
    {
        // Places the popup under the right edge of the history button, at the inner bottom of the
        // field.
        int x = historyBtn.getX() + historyBtn.getWidth();
        int y = getHeight() - getInsets().bottom;

        return (new Point(x, y));
    }

    protected boolean prepareHistoryMenu()
    {
        // Cleared first, so stale items never remain even when this returns false.
        historyMenu.removeAll();

        if (maxHistoryLen < 1)
            return (false);

        String[] itemList = getHistory();

        if ((itemList == null) || (itemList.length == 0))
            return (false);

        ActionListener l = new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    // Get the selected item from the list, and set the text
                    // into this text field.
                    String s = ((JMenuItem) ev.getSource()).getText();

                    // Choosing an entry goes through setText, so it is recorded again and
                    // listeners are notified.
                    setText(s);
                }
            };

        for (int ix = 0; ix < itemList.length; ++ix)
        {
            JMenuItem item = historyMenu.add(itemList[ix]);

            item.addActionListener(l);
        }
        return (true);
    }

    public void setText(String text)
    {
        // Null is stored as empty text.
        if (text == null)
            text = "";

        // This edit also schedules the typing timer. Because listeners are notified here, that
        // later firing finds the text unchanged and is skipped.
        super.setText(text);
        addToHistory(text);

        // One quick check for display and then a call to the update listeners.
        closeBtn.setVisible(hasText() || isEditing);
        repaint();
        fireTextChangeListeners();
    }

    public boolean hasText()
    {
        String text = super.getText();

        return ((text != null) && (text.length() > 0));
    }

    public Dimension getPreferredSize()
    {
        Insets insets = getInsets();
        Dimension baseSize = super.getPreferredSize();
        Dimension closeSize = closeBtn.getPreferredSize();
        Dimension histSize = historyBtn.getPreferredSize();
        Dimension labelSize = label.getPreferredSize();
        // Only the height is adjusted. It is the tallest of the text, either button, and the icon
        // plus the insets.
        int h = Math.max(baseSize.height, closeSize.height);

        h = Math.max(h, histSize.height);

        if (label.isVisible())
        {
            h = Math.max(h, labelSize.height + insets.top + insets.bottom);
        }

        return (new Dimension(baseSize.width, h));
    }

    public void doLayout()
    {
        super.doLayout();

        // Layout the left and right buttons in their locations.
        // Vertically center them until they get too big.
        Insets insets = getInsets();
        Dimension dim = getSize();
        int width = dim.width - insets.left - insets.right;
        int height = dim.height - insets.top - insets.bottom;

        Dimension closeSize = closeBtn.getPreferredSize();
        Dimension histSize = historyBtn.getPreferredSize();
        int iconWidth = (icon == null) ? 0
                : label.getPreferredSize().width;
        int iconHeight = (icon == null) ? 0
                : label.getPreferredSize().height;
        int w;
        int h;
        int x;
        int y;

        w = histSize.width;
        h = Math.min(height, histSize.height);
        // Insets include the margin border, so the history button sits inside that left margin, 2
        // px clear of the text area.
        x = insets.left - w - 2; // minimum margin of 2px.
        // Centers each child vertically, and clips it to the inner height when it is taller. For
        // example, a height of 20 and a 16 px button give y = top + 2.
        y = insets.top + Math.max(0, height - h) / 2;

        historyBtn.setBounds(x, y, w, h);

        w = iconWidth;
        h = Math.min(height, iconHeight);
        // The icon label sits to the left of the history button.
        x = x - w - PADDING; // minimum margin of 3px.
        y = insets.top + Math.max(0, height - h) / 2;

        label.setBounds(x, y, w, h);

        w = closeSize.width;
        h = Math.min(height, closeSize.height);
        // The close button sits in the right margin, just past the inner text edge.
        x = dim.width - insets.right + 1;
        y = insets.top + Math.max(0, height - h) / 2;

        closeBtn.setBounds(x, y, w, h);
    }

    public void setBorder(Border b)
    {
        // while running the constructor, this is getting created.
        if (uberBorder == null)
        {
            textBorder = b;
            super.setBorder(b);

            return;
        }

        // A null border is stored as an empty border, so the compound border always has a base.
        textBorder = (b == null) ? BorderFactory.createEmptyBorder()
                : b;

        uberBorder = BorderFactory.createCompoundBorder(textBorder, marginBorder);

        super.setBorder(uberBorder);
    }

    public Border getBorder()
    {
        // Reports the text border without the margin that holds the buttons and the icon.
        if (textBorder != null)
            return (textBorder);

        return (super.getBorder());
    }

    private void setupMargin()
    {
        // Should really only be done when the fonts change or buttons change.
        Dimension histSize = historyBtn.getPreferredSize();
        Dimension closeSize = closeBtn.getPreferredSize();
        // Reserves room for the controls. A 16 px history button, 16 px icon and 14 px close
        // button give left = 16+3+16+3 = 38 and right = 14+3 = 17.
        int left = histSize.width + PADDING;
        int right = closeSize.width + PADDING;

        if (icon != null)
            left += (icon.getIconWidth() + PADDING);

        marginBorder = BorderFactory.createEmptyBorder(0, left, 0, right);

        if (textBorder == null)
            textBorder = super.getBorder();

        if (textBorder == null)
            textBorder = BorderFactory.createEmptyBorder();

        uberBorder = BorderFactory.createCompoundBorder(textBorder, marginBorder);
        super.setBorder(uberBorder);
    }

    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        // The background text is only drawn when not editing and empty.
        if (isEditing || hasText() || (bkgText == null))
            return;

        Graphics gc = null;

        try
        {
            Insets insets = getInsets();
            Dimension dim = getSize();
            Dimension closeSize = historyBtn.getSize();
            int textHeight = dim.height - insets.bottom - insets.top;

            gc = g.create();
            gc.setFont(getFont());
            gc.setColor(bkgColor);

            // Center the string vertically.
            FontMetrics fm = gc.getFontMetrics();
            // Centers one line of text vertically. With an inner height of 20, ascent 12 and
            // descent 4, vPad is 2.
            int vPad = Math.max(0, textHeight - fm.getAscent()
                    - fm.getDescent()) / 2;

            gc.drawString(bkgText, insets.left, insets.top + fm.getAscent()
                    + vPad);
        }
        finally
        {
            if (gc != null)
                gc.dispose();
        }
    }
} // end com.dormelio.gui.component.SearchTextField
