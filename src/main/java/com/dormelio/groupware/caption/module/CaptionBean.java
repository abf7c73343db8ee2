package com.dormelio.groupware.caption.module;

import com.dormelio.contentcapture.CaptureBacklogCallback;
import com.dormelio.contentcapture.CaptureFeedSubscription;
import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.caption.CaptionDebug;
import com.dormelio.groupware.caption.CaptionProtocol;
import com.dormelio.groupware.module.JinxTerminal;
import com.dormelio.gui.FontUtils;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.AccessibleToolBar;
import com.dormelio.gui.component.CToolBarButton;
import com.dormelio.gui.component.FileSaveDialog;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.ShortList;
import com.dormelio.util.StringComparator;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.io.FileSysUtils;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * JavaBean version of the caption module.
 *
 */
public class CaptionBean extends JPanel implements ChannelListener,
                                                   ChannelDataListener,
                                                   CaptureBacklogCallback,
                                                   PropertyChangeListener,
                                                   ItemSelectable {
    private static final long serialVersionUID = 1L;
	/**
	 * The action key bound to the caption accelerator in the window-wide input map.
	 */
	public static final String HIDE_CAPTION_WINDOW = "hide-caption-window";

	/**
     * The Java package containing the captioner implementations.
     */
    public static final String CAPTIONER_BASE =
        "com.dormelio.groupware.caption.module.captioner";

    /**
     * The list of available captioners.  Simple flat text display captioners
     * should be listed higher in the list than more complicated captioners.
     */
    public static final String[] CAPTIONERS = new String[] {
        "KeyboardCaptioner"
    };

    /**
     * Name of the {@link java.beans.Bean} property representing the
     * availability of captions.  When a caption source exists, this property
     * is set to <CODE>true</CODE>, and to <CODE>false</CODE> when no caption
     * source exists.  Users of this {@link java.beans.Bean} can attach a
     * {@link PropertyChangeListener} to this property and enable or disable
     * access to the caption bean accordingly.
     */
    public static final String AVAILABLE_PROP = "available";

    /**
     * Name of the {@link java.beans.Bean} property representing the required
     * size of the {@link JPanel} to show all of the caption text.
     */
    public static final String SIZE_PROP = "size";


    /**
     * Preference key for specifying the caption font size.
     */
    public static final String PP_FONT_SIZE = ".fontSize";

    /**
     * Preference key for the caption size.
     */
    public static final String PP_SIZE = ".size";

    //  Modes
    private static final int MODE_UNINITIALIZED = -1;
    /** No active captioning occurring in the module. */
    public static final int  MODE_NONE = 0;
    /** Caption display mode. */
    public static final int  MODE_DISPLAY = 1;
    /** Caption creator mode. */
    public static final int  MODE_CREATE = 2;

    //  Miscellaneous constants.
    /** Time interval between sending caption data. */
    public static final long SEND_INTERVAL = 500L;
    /** Size of buffer to hold caption backlog. */
    public static final int  BUFFER_SIZE = 1024;

    /** Class-specific localizer. */
    private static I18n i18n = I18n.create(CaptionBean.class);

    /** Content capture service. */
    private ContentCapture contentCapture;
    /** Registers us as a capture source when the service is available. */
    private ContentCaptureProvider contentCaptureProvider;
    /** ItemListeners that listen to the close window actions. */
    private List itemListenerList = new ArrayList();
    /** Icon for use with save button. */
    private ImageIcon saveIcon = i18n.getIcon("CaptionBean.saveIcon");
    /** Top-level tool bar. */
    private JToolBar toolbar = new AccessibleToolBar();
    /** The container's layout manager. */
    private BorderLayout paneLayout = new BorderLayout();

    /** Display attributes for normal display. */
    private MutableAttributeSet dftAttrs = new SimpleAttributeSet();
    /** Display attributes for various command messages. */
    private MutableAttributeSet cmdAttrs = new SimpleAttributeSet();

    /** List of possible sources. */
    private JComboBox preference = new JComboBox();
    /** Panel containing caption display area. */
    private javax.swing.JScrollPane captionScroller = new JScrollPane();
    /** Caption display area. */
    private javax.swing.JTextPane captions = new JTextPane();
    /** Source label for caption source display. */
    private JLabel srcLabel = new JLabel();
    /** Label for font size selector. */
    private JLabel fontSizeLabel = new JLabel();
    /** Selects font size. */
    private JComboBox fontSizeSelector = new JComboBox();
    /** Label for choice of captioners. */
    private JLabel captionerLabel = new JLabel();
    /** Select the captioner to use. */
    private JComboBox captionerSelector = new JComboBox();
    /** Caption source name. */
    private JLabel srcName = new JLabel();
    /** Source preference label. */
    private JLabel prefLabel = new JLabel();
    /** The button to save the captions. */
    private CToolBarButton saveBtn = new CToolBarButton();

    /** Keeps track of what client sourceable captions exist where. */
    private Map sources = new HashMap();
    /** Reverse lookup for sources. */
    private Map reverseSourcesLookup = new HashMap();
    /** Keeps track of whether or sourceable captions exist. */
    private boolean available = false;

    /** Current working directory for save. */
    private String wdir = System.getProperty("user.home");

    /** Current operating mode. */
    private int mode = MODE_UNINITIALIZED;
    /** Current captioner. */
    private Captioner captioner = null;
    /** Set of all available captioners. */
    private TreeMap captioners = new TreeMap(new StringComparator(false,
        1));
    /** Buffer for caption text awaiting sending. */
    private CaptionBuffer buffer = new CaptionBuffer(BUFFER_SIZE);
    /** Timer to process send requests. */
    private LightweightTimer sendTimer = null;

   /** Current font size in use. */
    private int fontSize = 24;
    /** True when in the process of updating the source name area. */
    private boolean sourceUpdate = false;
    /** Address of current source of captions (-32767 for none). */
    private short sourceAddress = -32767;
    /** Current set of unique "recent" sources. */
    private TreeSet prefSet =
        new TreeSet(new StringComparator(false,
        1));

    /**
     * Flag indicating if one-time setup has been performed for the captioner
     * that about to be used.
     */
    private boolean doSetup = true;

    /** Provides access to the local client. */
    private ClientProvider clientProvider;

    /**
     *  This method initializes the client provider.
     *
     * @param clProvider    The client provider
     */
    @Inject
    public void initClientProvider(ClientProvider clProvider) {
        clientProvider = clProvider;
    }
    /** List of clients. */
    private ClientList clients;

    /** Jinx channel terminal. */
    private JinxTerminal terminal = null;

    /**
     * This method initializes the Jinx terminal and the client list.
     *
     * @param terminal    The Jinx terminal to be initialized
     */
    @Inject
    public void initJinxTerminal(JinxTerminal terminal) {
        this.terminal = terminal;
        // The client list comes from the terminal, so every use of clients depends on this
        // injection having happened.
        clients = terminal.getClientList();
    }
    /** Supplies the specific parent for the modal dialog, if needed. */
    private DialogParentProvider parentProv = null;

    /**
     * This method initializes the DialogParentProvider.
     *
     * @param parentProv    The parentProvider to be initialized
     */
    @Inject
    public void initDialogparentProvider(DialogParentProvider parentProv) {
        this.parentProv = parentProv;
    }

    /**
     * This method initializes the content capture provider.
     * @param contentCaptureProvider The Content Capture provider
     */
    @Inject
    public void initContentCaptureProvider(
            ContentCaptureProvider contentCaptureProvider) {
        // Kept for later, because setVisible and sendMessage check capture state again on each
        // call.
        this.contentCaptureProvider = contentCaptureProvider;

        // Do not set up capture feed if no content capture service is
        // active.
        if (contentCaptureProvider.get().isCapturingData()) {
            // contentCapture is assigned only when capture is active at injection time; otherwise
            // it stays null. Every later use is guarded by the same isCapturingData check and a
            // null check.
            contentCapture = contentCaptureProvider.get().registerTextModule("Caption",
                "Caption", this, null,
                i18n.getIcon("CaptionBean.thinClientIcon"),
                (byte) 4,
                (byte) 60);
            // The feed starts hidden and then follows the bean's visibility through setVisible.
            contentCapture.setFeedVisible(false);
        }
    }

    private CRSession session;
    private LightweightTimer activityTimer;

    @Inject
    protected void initSession(CRSession session) {
        // The activity timer uses the session, so it must be injected before any caption is
        // displayed.
        this.session = session;
    }

    /**
     * Construct the bean.
     */
    public CaptionBean() {
        // This must run before jbInit, because the captioner selector is filled from the loaded
        // map and selects the current captioner's name. If no captioner loads, this constructor
        // throws.
        loadCaptioners();

        StyleConstants.setItalic(cmdAttrs, true);

        try {
            // Any failure while building the UI is only logged, so the bean can exist with a
            // partly built layout.
            jbInit();
        } catch (Exception e) {
            LogSupport.error(this, "constructor", e.getMessage());
        }

        //  Create a timer for sending caption messages.
        sendTimer =
            new LightweightTimer(LightweightTimer.CONTEXT_SWING, new Runnable() {
            // This array is reused on every tick, so one message carries at most BUFFER_SIZE
            // (1024) characters.
            char[] chars = new char[BUFFER_SIZE];

            public void run() {
                if (!buffer.isEmpty()) {
                    int nread = buffer.read(chars);
                    ChannelDataEvent cde = ChannelDataEvent.getInstance(this,
                            (short) -4,
                            (byte) 1);
                    DataOutputStream ostr = cde.write();

                    try {
                        String s = new String(chars, 0, nread);
                        // writeUTF caps the encoded text at 65535 bytes. Since 1024 characters
                        // take at most 3072 bytes, this stays well within the limit.
                        ostr.writeUTF(s);
                        // The stream is closed before the event is passed to the channel, so the
                        // written payload is complete when it is dispatched.
                        ostr.close();
                        terminal.getChannel().onChannelData(cde);
                    } catch (IOException iox) {
                        LogSupport.exception(this, "run", iox, true);
                        // On a write failure the event is not sent; this close only releases the
                        // stream.
                        try {
                            ostr.close();
                        } catch (IOException cx) {
                        }
                    }
                }
            }
            });

        //  Create a timer for clearing the caption activity annotation.
        activityTimer =
            new LightweightTimer(LightweightTimer.CONTEXT_SWING, new Runnable() {
            public void run() {
                // This reads sourceAddress when the timer fires, not when it was scheduled. A
                // source change within the delay therefore clears the new source's annotation.
                session.setAnnotationValue(sourceAddress, 
                    "CaptionActivityAnnotation", 0);
            }
        });
    }


    /**
     * Adds an <code>ItemListener</code> to listen to caption bean events.
     *
     * The item state change event listener gets an ItemEvent with the id
     * event type: ItemEvent.SELECTED, ItemEvent.DESELECTED with state
     * change: ItemEvent.SELECTED, ItemEvent.DESELECTED
     *
     * @param l the item listener
     */
    public void addItemListener(ItemListener l) {
        // Null listeners are not stored, so dispatch never meets a null entry.
        if (l == null) {
            return;
        }

        // Guarded by the list's own lock; getSelectedObjects copies the list under the same lock.
        synchronized (itemListenerList) {
            itemListenerList.add(l);
        }
    }

    // ------------------------------------------------------------------------
    //
    // ItemSelectable methods
    //
    // ------------------------------------------------------------------------

    /**
     * Return the list of item listeners.
     *
     * @return array of <code>ItemListeners</code> or <code>null</code> if
     *         no listeners or null
     */
    public Object[] getSelectedObjects() {
        // This ItemSelectable method returns the registered item listeners, not selected items,
        // and returns null when there are none. fireItemListener uses it as its snapshot.
        Object[] reply = null;

        synchronized (itemListenerList) {
            if (false == itemListenerList.isEmpty()) {
                reply = itemListenerList.toArray(new Object[0]);
            }
        }

        return reply;
    }

    /**
     * Removes an <code>ItemListener</code> from the component.
     *
     * @param l the item listener
     */
    public void removeItemListener(ItemListener l) {
        if (l == null) {
            return;
        }

        synchronized (itemListenerList) {
            itemListenerList.remove(l);
        }
    }

    /**
     * Make the component visible or invisible, and show or hide the
     * capture feed accordingly.
     *
     * @param  visible  true if the component is visible, false if not
     */
    public void setVisible(boolean visible) {
        // The content capture provider must be injected before the first call.
        if (contentCaptureProvider.get().isCapturingData() && contentCapture != null) {
            contentCapture.setFeedVisible(visible);
        }
        super.setVisible(visible);
    }

    /**
     * Preload all of the captioners so we can fill up the screen menu.
     */
    private void loadCaptioners() {
        // Captioners that fail to load are skipped silently; only an empty result is an error.
        for (int i = 0; i < CAPTIONERS.length; ++i) {
            loadCaptioner(CAPTIONERS[i]);
        }

        if (CaptionDebug.DUMMY.show()) {
            loadCaptioner("DummyCaptioner");
        }

        if (captioners.isEmpty()) {
            throw new RuntimeException("No Captioners available.");
        }

        // A captioner flagged as default wins. Otherwise the first key in the map's comparator
        // order is used.
        if (captioner == null) {
            captioner = (Captioner)captioners.get(captioners.firstKey());
        }
    }

    /**
     * Load a captioner so we can display its name in the menu.
     *
     * @param  name  captioner name
     */
    private void loadCaptioner(String name) {
        try {
            // Each name is a simple class name under CAPTIONER_BASE, and the class needs an
            // accessible no-argument constructor.
            Class<?> cls = Class.forName(CAPTIONER_BASE + "." + name);
            Captioner c = (Captioner)cls.newInstance();
            // The map is keyed by display name, so a later captioner with the same name replaces
            // an earlier one, and the last default loaded wins.
            captioners.put(c.getName(), c);

            if (c.isDefaultCaptioner()) {
                captioner = c;
            }
        } catch (Throwable t) {
            //  Ignore all errors.
        }
    }

    /**
     * Set up our client.
     */
    public void setClient() {
        // Must run after the terminal and client provider are injected. This bean is passed as
        // each of the three listener arguments.
        terminal.setProtocolAndListeners(new CaptionProtocol(),
                this,
                this,
                this);

        //  We need to listen for changes in group membership.
        clientProvider.get().addClientGroupListener(new ClientGroupListener() {
            public void clientGroupCreated(ClientGroupEvent e) {
            }

            public void clientGroupDeleted(ClientGroupEvent e) {
                // A deleted group's source set is dropped at once; no source refresh is queued
                // here.
                sources.remove(ShortList.get(e.getGroupID()));
            }

            public void clientGroupRenamed(ClientGroupEvent e) {
            }

            public void clientGroupChanged(ClientGroupEvent e) {
                groupChange(e.getClient(),
                        e.getPreviousGroupID(),
                        e.getGroupID());
            }
        });
    }

    /**
     * Handle channel state changes.
     *
     * @param  e  the state change event
     */
    public void channelStateChanged(ChannelEvent e) {
    }

    /**
     * Handle messages from other clients.
     *
     * @param  e  event containing the received message
     */
    public void onChannelData(ChannelDataEvent e) {
        // The stream is read on the delivering thread; only the decoded string is handed to the
        // event thread.
        DataInputStream istr = e.read();
        try {
            final String s = istr.readUTF();

            class CaptionUI implements Runnable {
                short from;
                String txt;

                public CaptionUI(short frm, String msg) {
                    from = frm;
                    txt = msg;
                }

                /**
                 * Runs on the event thread. Every message goes to content capture first, whatever
                 * the mode or source, and is filtered for display only afterwards.
                 */
                public void run() {
                    //  Pass the received text to be sent as a content capture
                    //  text update.
                    sendMessage(from, txt);

                    //  We don't process display if we aren't in the DISPLAY
                    //  mode.  There's really no need since it wouldn't be
                    //  displayed anyway.
                    if (mode != MODE_DISPLAY) {
                        return;
                    }

                    //  Only show messages from the source we're watching.
                    if (from != sourceAddress) {
                        return;
                    }

                    StyledDocument doc = captions.getStyledDocument();

                    //  We need to check for backspaces at the beginning of the
                    //  text.
                    int idx = 0;

                    // Only leading backspaces are interpreted; a later '\b' is inserted as text.
                    // Each one removes the last character unless that is a newline, in which case
                    // it is used up with no effect. Example: document "ab\nc" and text "\b\bx"
                    // give "ab\nx".
                    while (idx < txt.length() && txt.charAt(idx) == '\b') {
                        ++idx;

                        if (doc.getLength() > 0) {
                            //  Backspace by removing the last character
                            //  of the document if it exists and isn't
                            //  a newline.  We always preserve newlines to
                            //  maintain the structure of the text.
                            try {
                                if (!"\n".equals(
                                        doc.getText(doc.getLength() - 1,
                                        1))) {
                                    doc.remove(doc.getLength() - 1, 1);
                                }
                            } catch (BadLocationException blx) {
                                LogSupport.exception(this, "onChannelData",
                                        blx,
                                        true);
                            }
                        }
                    }

                    try {
                        if (idx == 0) {
                            //  No backspaces, so display entire text
                            doc.insertString(doc.getLength(), txt, dftAttrs);
                        } else {
                            //  Skip the initial backspaces before insertion
                            doc.insertString(doc.getLength(),
                                    txt.substring(idx),
                                    dftAttrs);
                        }
                    } catch (BadLocationException blx) {
                        LogSupport.exception(this, "run", blx, true);
                    }

                    //  Keep the newly added text in view.
                    captions.setCaretPosition(doc.getLength());

                    //  Set the activity timer, which takes the activity
                    //  annotation for this captioner to 0 (disabling its
                    //  display in the user list), in two seconds
                    activityTimer.scheduleIn(2000L);
                }
            }

            // The sender's address travels with the text, so the event-thread check compares
            // against the sender of this very message.
            SwingRunnerSupport.invokeLater(new CaptionUI(e.getSourceAddress(),
                    s));
        } catch (IOException iox) {
            LogSupport.exception(this, "onChannelData", iox, true);
        } finally {
            try {
                // The stream is closed whether or not decoding succeeded, and a close failure is
                // ignored.
                istr.close();
            } catch (IOException cx) {
            }
        }
    }

    /**
     * Handle property changes.
     *
     * @param  e  property change event
     */
    public void propertyChange(PropertyChangeEvent e) {
        String pName = e.getPropertyName();

        // Only caption.sending is handled; all other property changes are ignored.
        if (pName.equals("caption.sending")) {
            // The owner may no longer be in the client list, in which case the change is dropped.
            short src = clients.getPropertyOwner(e.getSource());
            ClientInfo ci = clients.get(src);

            if (ci == null) {
                return;
            }

            boolean pValue =
                    ci.getProperty("caption.sending", false);
            // Availability follows the client's current property value, while the preference list
            // below follows the event's new value.
            changeSourceAvail(ci.getGroupID(), ci.getAddress(), pValue);

            // The source choice is refreshed only for changes inside our own group, but the source
            // map is updated for every group.
            if (ci.getGroupID() == terminal.getClient().getGroupID()) {
                SwingRunnerSupport.invokeLater(new SourceUpdate());
            }

            //  We add to the preference list, except if it's from ourselves.
            //  We only add, never remove.

            if (src != terminal.getClient().getAddress()) {
                // Only a true value adds a name; false or null leave the preference list
                // unchanged.
                Boolean enabled = (Boolean)e.getNewValue();

                if (enabled != null) {
                    if (enabled.booleanValue()) {
                        final String name = ci.getDisplayName();

                        class PrefAddUI implements Runnable {
                            String nm;

                            public PrefAddUI(String nm) {
                                this.nm = nm;
                            }

                            public void run() {
                                // Duplicates are judged by the set's comparator.
                                if (!prefSet.contains(nm)) {
                                    prefSet.add(nm);

                                    //  Replace the source list
                                    //   with a properly sorted
                                    //  list of valid sources.
                                    String selected =
                                            (String)preference.getSelectedItem();
                                    // Rebuilding the list fires item events, and each one queues a
                                    // SourceUpdate. Because they are queued, they run only after
                                    // the rebuild and the restored selection are complete.
                                    preference.removeAllItems();
                                    preference.addItem(i18n.getString(
                                            StringsProperties.CAPTIONBEAN_NONE) +
                                            " ");

                                    for (Iterator i = prefSet.iterator();
                                        i.hasNext();) {
                                        preference.addItem(i.next());
                                    }

                                    // Restores the selection held before the rebuild.
                                    preference.setSelectedItem(selected);
                                }
                            }
                        }

                        SwingRunnerSupport.invokeLater(new PrefAddUI(name));
                    }
                }
            }
        }
    }

    /**
     * Returns whether or not captions are currently available for viewing.
     *
     * @return available
     */
    public boolean isAvailable() {
        return available;
    }

    /**
     * Set the operating mode.
     *
     * @param  newMode  the new mode
     */
    protected void setMode(final int newMode) {
        // Callable from any thread; the mode change itself is handed to the event thread.
        Runnable r = new Runnable() {
            public void run() {
                setModeSwing(newMode);
            }
        };
        SwingRunnerSupport.invokeOnEventThread(r);
    }

    private void setModeSwing(int newMode) {
        // Only the first call positions the window, because mode leaves MODE_UNINITIALIZED below
        // and never returns to it.
        if (mode == MODE_UNINITIALIZED) {
            //  This is the first time we're being called, so set
            //  our initial position in the parent window with respect to
            //  the parent's frame.
            Frame frm = parentProv.getDialogParent();
            Rectangle rect = frm.getBounds();
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            // Example: a parent at (800, 50) sized 800x600, on a 1280x1024 screen with a 640x120
            // preferred size, starts at (800, 650). Since 800 + 640 > 1280, x moves to 640; 650 +
            // 120 stays under 1024 - 50, so y is kept.
            Point posn = new Point(rect.x, rect.y + rect.height);
            Dimension size = getPreferredSize();

            //  Keep the window on the screen: shrink it if it is wider
            //  than the screen, otherwise shift it left.
            if (posn.x + size.width > screen.width) {
                
                if (screen.width < size.width) {
                    size.width = screen.width;
                }
                else {
                    posn.x = screen.width - size.width;
                }
            }

            // Keeps a 50-pixel margin above the bottom edge of the screen.
            if (posn.y + size.height > (screen.height - 50)) {
                posn.y = screen.height - size.height - 50;
            }

            //  Traverse the parent chain until we hit a Window.
            Component c = this;

            while (c != null) {
                if (c instanceof Window) {
                    // If the first enclosing window is the parent frame itself, nothing is moved.
                    // Otherwise pack sizes the window to its preferred size after it is placed.
                    if (c != frm) {
                        Window w = (Window)c;
                        w.setLocation(posn);
                        w.pack();
                    }

                    break;
                }

                c = c.getParent();
            }
        }

        //  Leave the previous mode.
        switch (mode) {
            case MODE_UNINITIALIZED:
                break;
            case MODE_NONE:
                break;

            case MODE_DISPLAY:
                break;

            case MODE_CREATE:

                // Only leaving create mode needs cleanup; the entered mode clears the document
                // itself.
                if (captioner != null) {
                    captioner.stop(captions);
                }

                break;
        }

        mode = newMode;

        boolean timer = false;
        boolean showSource = false;

        switch (mode) {
            case MODE_NONE:
                break;

            case MODE_DISPLAY:

                String msg = null;

                // -32767 means no source is selected.
                if (sourceAddress == -32767) {
                    msg = i18n.getString(StringsProperties.CAPTIONBEAN_NOSRCMSG);
                } else {
                    msg =
                            i18n.getString(StringsProperties.CAPTIONBEAN_CHANGESRCMSG,
                            new Object[] {srcName.getText()});
                }

                clearDocument(msg);
                showSource = true;

                break;

            case MODE_CREATE:
                clearDocument(i18n.getString(
                        StringsProperties.CAPTIONBEAN_ENTERTEXT));

                // One-time setup happens on the first entry into create mode; later entries only
                // restart the captioner. Switching captioners in the selector sets up the new one
                // directly.
                if (doSetup) {
                    captioner.setup(this, captions);
                    doSetup = false;
                }

                captioner.start(captions, buffer);
                timer = true;

                break;
        }

        // The send timer runs only in create mode. Every other mode cancels it, so nothing is sent
        // while displaying.
        if (timer) {
            sendTimer.scheduleEvery(SEND_INTERVAL);
        } else {
            sendTimer.cancel();
        }

        srcLabel.setVisible(showSource);
        srcName.setVisible(showSource);
        prefLabel.setVisible(showSource);
        preference.setVisible(showSource);
        // The captioner choice appears only in create mode, and only when more than one captioner
        // has loaded.
        captionerLabel.setVisible((mode == MODE_CREATE) &&
                (captioners.size() > 1));
        captionerSelector.setVisible((mode == MODE_CREATE) &&
                (captioners.size() > 1));
    }

    /**
     * Clear the caption display area.
     *
     * @param  msg  optional message to show or null
     */
    private void clearDocument(String msg) {
        class ClearUI implements Runnable {
            String msg = null;

            public ClearUI(String msg) {
                this.msg = msg;
            }

            public void run() {
                StyledDocument doc = captions.getStyledDocument();

                try {
                    doc.remove(0, doc.getLength());

                    if (msg != null) {
                        doc.insertString(0, msg + "\n", cmdAttrs);
                    }
                } catch (BadLocationException blx) {
                    LogSupport.exception(this, "run", blx, true);
                }
            }
        }

        // Queued even when already on the event thread, so the document changes only after the
        // current event completes.
        SwingRunnerSupport.invokeLater(new ClearUI(msg));
    }

    /**
     * Set the size of the font used to display captions.
     *
     * @param  sz  the new font size
     */
    public void setFontSize(int sz) {
        // Equal sizes return at once. This check also ends the round trip through the font
        // selector listener.
        if (sz == fontSize) {
            return;
        }

        Font oldFont = captions.getFont();
        Font newFont = FontUtils.setFontSize(oldFont, sz);

        FontMetrics oldMetrics = captions.getFontMetrics(oldFont);
        FontMetrics newMetrics = captions.getFontMetrics(newFont);
        Dimension size = captionScroller.getViewport().getSize();

        //  Compute an adjustment in height.
        double ratio =
                ((double)newMetrics.getHeight()) / ((double)oldMetrics.getHeight());
        // Only the viewport height is scaled, and the difference is added to the whole bean.
        // Example: a viewport 84 high with line heights going from 28 to 37 gives 84 * 37 / 28 =
        // 111, so delta is 27 and the bean grows by 27 pixels.
        int delta = (int)(size.height * ratio) - size.height;

        Dimension oldSize = getSize();
        size = new Dimension(oldSize);
        captions.setFont(newFont);
        size.height += delta;
        setPreferredSize(size);

        // This must be set before the selector is updated. The selector's listener calls
        // setFontSize again with the same size, which then returns at the equality check instead
        // of looping.
        fontSize = sz;
        firePropertyChange(SIZE_PROP, oldSize, size);

        // A size missing from the list, such as a stored 15, leaves the non-editable selector
        // showing its previous value while the font uses the new size.
        fontSizeSelector.setSelectedItem(Integer.toString(sz));
    }

    /**
     * Set our initial preferred size.  The user can adjust this if they so
     * desire since this is the initial size only.
     */
    public void setInitialSize() {
        Dimension cSize = getPreferredSize();
        Dimension vSize = captions.getPreferredSize();
        FontMetrics metrics =
                captions.getFontMetrics(captions.getFont());
        int w = 640;
        // Allows three text lines plus whatever the bean needs beyond the text pane. Example: line
        // height 29, bean preferred height 150 and pane preferred height 100 give 87 + 50 = 137.
        int h = (metrics.getHeight() * 3) + cSize.height - vSize.height;

        Dimension nSize = new Dimension(w, h);
        setPreferredSize(nSize);

        firePropertyChange(SIZE_PROP, cSize, nSize);
    }

    /**
     * Method to handle change in caption sending state.
     *
     * @param  grp   address of the client group of the item that has
     *               changed state
     * @param  addr  address of the item that has changed state
     * @param  add   true to add the sender to the list,
     *               false to remove it
     */
    private void changeSourceAvail(short grp, short addr, boolean add) {
        //  Ignore our own caption source for the string list.
        if (clients.getMyAddress() == addr) {
            // The local client is never recorded as a source.
            return;
        }

        class ChangeSrcUI implements Runnable {
            Short gid;
            Short uid;
            boolean adding;

            public ChangeSrcUI(short grp, short addr, boolean add) {
                gid = ShortList.get(grp);
                uid = ShortList.get(addr);
                adding = add;
            }

            /**
             * Runs on the event thread. The map goes from group ID to a set of sender addresses. A
             * group key exists only while its set is non-empty, and SourceUpdate reads the
             * presence of a key as "captions available".
             */
            public void run() {
                //  Add the name of the new source captioner
                //   to our lists of sources for the appropriate group.

                HashSet srcs = (HashSet)sources.get(gid);

                if (srcs == null) {
                    // Removing from a group that has no set does nothing.
                    if (!adding) {
                        return;
                    } else {
                        srcs = new HashSet();
                        sources.put(gid, srcs);
                    }
                }

                if (adding) {
                    srcs.add(uid);
                } else {
                    srcs.remove(uid);

                    if (srcs.isEmpty()) {
                        sources.remove(gid);
                    }
                }
            }
        }

        SwingRunnerSupport.invokeLater(new ChangeSrcUI(grp, addr, add));
    }

    /**
     * Method to handle changes of group membership (moving between groups).
     *
     * @param  who   the client who's membership changed
     * @param  from  the address of the from (previous) group
     * @param  to    the address of the to (current) group
     */
    private void groupChange(ClientInfo who, short from, short to) {
        short gid = terminal.getClient().getGroupID();

        if (who.getProperty("caption.sending", false)) {
            short addr = who.getAddress();
            // Removal from the old group is queued before addition to the new one, so both run in
            // that order on the event thread.
            changeSourceAvail(from, addr, false);
            changeSourceAvail(to, addr, true);
        }

        // Refresh only when our own group gains or loses the sender.
        if ((gid == from) || (gid == to)) {
            SwingRunnerSupport.invokeLater(new SourceUpdate());
        }
    }

    /**
     * Method to set the availability of captions as a bean property
     * and fire the change notice.
     *
     * @param  avail  new availability property
     */
    private void setAvailable(boolean avail) {
        // Fires only on an actual change.
        if (avail != available) {
            available = avail;
            firePropertyChange(AVAILABLE_PROP, !avail, avail);
        }
    }

    /**
     * Starts output on the capture subscription when backlog capture commences.
     *
     * @param  subscription  Content capture subscription for this text module.
     */
    public void captureBacklogCallback(CaptureFeedSubscription subscription) {
        //  Captions are shown in a fixed area, so output always starts on
        //  subscribe.
        subscription.startOutput();
    }

    /**
     * Sends a caption message to the content capture provider if appropriate.
     *
     * @param  from  source address of caption message
     * @param  txt   text of the caption message
     */
    private void sendMessage(short from, String txt) {
        if (!contentCaptureProvider.get().isCapturingData() || contentCapture == null) {
            return;
        }

        contentCapture.setText(from, txt);
    }

    /**
    * Fires <code>ItemEvent</code>s to the item listeners.
    *
    * @param source the item selectable source
    * @param id the identifier for the item event
    * @param item identifier to a specific item
    * @param stateChange the state change: ItemEvent.SELECTED,
    *        ItemEvent.DESELECTED
    */
   private void fireItemListener(ItemSelectable source, int id, Object item,
      int stateChange) {
      // Listeners are called on a copy taken under the lock, so a listener may add or remove
      // listeners while being notified. Each listener receives its own event.
      Object[] listeners = getSelectedObjects();

      if (listeners != null) {
         for (int i = 0; i < listeners.length; i++) {
            ItemEvent event = new ItemEvent(source, id,
                  item, stateChange);
            ((ItemListener) listeners[i]).itemStateChanged(event);
         }
      }
   }


   private void registerCloseWindowAccelerator() {
       // WHEN_IN_FOCUSED_WINDOW makes the accelerator work anywhere focus is inside the window,
       // not only on the bean.
       InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
       inputMap.put(CaptionModule.showCaptionAccelerator, HIDE_CAPTION_WINDOW);

       getActionMap().put(HIDE_CAPTION_WINDOW, new AbstractAction() {
           public void actionPerformed(ActionEvent e) {
               // In other modes the key is ignored. In display mode, listeners get DESELECTED with
               // a null item.
               if (MODE_DISPLAY == mode) {
                   fireItemListener(CaptionBean.this, e.getID(),
                           null,
                           ItemEvent.DESELECTED);
               }
           }
       });
   }

    /**
     * Initialize the visual components of the module.
     *
     * @throws  Exception  for any error
     */
    private void jbInit() throws Exception {

        registerCloseWindowAccelerator();

        setLayout(paneLayout);

        // Bold 24-point matches the initial fontSize and the selector's default "24", so a first
        // setFontSize(24) changes nothing.
        captions.setFont(FontUtils.setFontStyleAndSize(getFont(), Font.BOLD,
                24));
        captions.setEditable(false);
        captions.setMargin(new Insets(1, 4, 1, 4));
        captions.addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent e) {
                int dot = e.getDot();
                int mark = e.getMark();
                int len = captions.getDocument().getLength();

                // Pins the caret and selection to the end of the document, so appended text stays
                // in view and nothing can be selected. Once dot and mark both equal the length the
                // condition fails, which stops the caret events these setters cause.
                if ((dot != len) || (dot != mark)) {
                    captions.setCaretPosition(len);
                    captions.setSelectionStart(len);
                    captions.setSelectionEnd(len);
                }
            }
        });

        captions.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent keyEvent) {
                ClientInfo ci = clients.get(clientProvider.get().getAddress());
                // Typing marks the local client caption-active and losing focus clears it; both do
                // nothing if the local client is not in the list.
                if (ci != null) ci.setProperty("caption.active", true);
            }
        });
        captions.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent focusEvent) {
                ClientInfo ci = clients.get(clientProvider.get().getAddress());
                if (ci != null) ci.setProperty("caption.active", false);
            }
        });

        captionScroller.setViewportView(captions);
        // With no horizontal scrolling, text wraps to the viewport width. The vertical bar is
        // always shown, which keeps that width fixed as text grows.
        captionScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        captionScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        captionScroller.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        srcLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        srcLabel.setText(i18n.getString(StringsProperties.CAPTIONBEAN_SOURCE));


        fontSizeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        fontSizeLabel.setText(i18n.getString(StringsProperties.CAPTIONBEAN_FONTSIZE));
        fontSizeLabel.setLabelFor(fontSizeSelector);

        fontSizeSelector.getAccessibleContext()
                .setAccessibleName(
                i18n.getString(StringsProperties.CAPTIONBEAN_FONTSIZE));
        fontSizeSelector.getAccessibleContext()
                .setAccessibleDescription(
                i18n.getString(StringsProperties.CAPTIONBEAN_FONTSIZE));
        fontSizeSelector.setToolTipText(i18n
                .getString(StringsProperties.CAPTIONBEAN_FONTTIP));
        fontSizeSelector.setEditable(false);
        fontSizeSelector.addItem("8");
        fontSizeSelector.addItem("9");
        fontSizeSelector.addItem("10");
        fontSizeSelector.addItem("11");
        fontSizeSelector.addItem("12");
        fontSizeSelector.addItem("13");
        fontSizeSelector.addItem("14");
        fontSizeSelector.addItem("16");
        fontSizeSelector.addItem("18");
        fontSizeSelector.addItem("20");
        fontSizeSelector.addItem("24");
        fontSizeSelector.addItem("32");
        fontSizeSelector.setSelectedItem("24");
        // Capped at its minimum size so the toolbar does not stretch it.
        fontSizeSelector.setMaximumSize(fontSizeSelector.getMinimumSize());
        fontSizeSelector.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                int sz =
                        Integer.parseInt((String)fontSizeSelector.getSelectedItem());
                setFontSize(sz);
            }
        });

        srcName.setBorder(
                BorderFactory
                .createCompoundBorder(
                        BorderFactory
                        .createLineBorder(
                                Color.gray,
                                1),
                        BorderFactory.createEmptyBorder(2,
                                6,
                                2,
                                6)));
        srcName.setText(i18n.getString(StringsProperties.CAPTIONBEAN_NONE));

        prefLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        prefLabel.setText(i18n.getString(StringsProperties.CAPTIONBEAN_PREFERENCE));
        prefLabel.setLabelFor(preference);

        preference.getAccessibleContext()
                .setAccessibleName(
                i18n.getString(StringsProperties.CAPTIONBEAN_PREFERENCE));
        preference.getAccessibleContext()
                .setAccessibleDescription(
                i18n.getString(StringsProperties.CAPTIONBEAN_PREFERENCE));
        preference.setToolTipText(
                i18n.getString(StringsProperties.CAPTIONBEAN_PREFTIP));
        preference.addItem(i18n.getString(StringsProperties.CAPTIONBEAN_NONE));
        preference.setMaximumSize(
                new Dimension(0, preference.getMinimumSize().height));
        preference.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Queued so the refresh runs after the selection change, including changes made
                // during a list rebuild.
                SwingRunnerSupport.invokeLater(new SourceUpdate());
            }
        });

        saveBtn.setIcon(saveIcon);
        saveBtn.setText("");
        saveBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveBtn_actionPerformed(e);
            }
        });

        captionerLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        captionerLabel.setText(
                i18n.getString(StringsProperties.CAPTIONBEAN_CAPTIONERSELECT));
        captionerLabel.setLabelFor(captionerSelector);

        captionerSelector.getAccessibleContext()
                .setAccessibleName(
                i18n.getString(StringsProperties.CAPTIONBEAN_CAPTIONERSELECT));
        captionerSelector.getAccessibleContext()
                .setAccessibleDescription(
                i18n.getString(StringsProperties.CAPTIONBEAN_CAPTIONERSELECT));
        captionerSelector.setToolTipText(i18n
                .getString(StringsProperties.CAPTIONBEAN_CAPTIONERSELTIP));
        captionerSelector.setEditable(false);

        for (Iterator i = captioners.keySet().iterator(); i.hasNext();) {
            String cName = (String)i.next();
            captionerSelector.addItem(cName);
        }

        // Requires loadCaptioners to have chosen a captioner.
        captionerSelector.setSelectedItem(captioner.getName());
        captionerSelector.setMaximumSize(
                new Dimension(0, captionerSelector.getMinimumSize().height));
        captionerSelector.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                //  Switch to the new captioner.
                if (e.getStateChange() != ItemEvent.SELECTED) {
                    return;
                }

                Captioner c =
                        (Captioner)captioners.get(e.getItem());
                // The old captioner stops before the new one is set up and started on the same
                // text pane and buffer. This happens in any mode.
                captioner.stop(captions);
                captioner = c;
                captioner.setup(CaptionBean.this, captions);
                captioner.start(captions, buffer);
            }
        });

        toolbar.setFloatable(false);
        toolbar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY),
                toolbar.getBorder()));
        toolbar.add(saveBtn);
        toolbar.add(Box.createHorizontalStrut(6));
        toolbar.add(fontSizeLabel);
        toolbar.add(Box.createHorizontalStrut(2));
        toolbar.add(fontSizeSelector);
        toolbar.add(Box.createHorizontalStrut(6));
        toolbar.add(srcLabel);
        toolbar.add(Box.createHorizontalStrut(2));
        toolbar.add(srcName);
        toolbar.add(Box.createHorizontalStrut(6));
        toolbar.add(prefLabel);
        toolbar.add(Box.createHorizontalStrut(2));
        toolbar.add(preference);
        toolbar.add(Box.createHorizontalStrut(6));
        toolbar.add(captionerLabel);
        toolbar.add(Box.createHorizontalStrut(2));
        toolbar.add(captionerSelector);
        toolbar.add(Box.createHorizontalGlue());

        add(toolbar, BorderLayout.NORTH);
        add(captionScroller, BorderLayout.CENTER);

        // Must come after the toolbar and scroller are added, because it compares the bean's
        // preferred height with the text pane's.
        setInitialSize();
    }


    /**
     * Save preferences for the caption module.
     *
     * @param  prefix       preference prefix
     * @param  preferences  preferences object to be saved
     */
    public void savePreferences(String prefix, Preferences preferences) {
        // Only the font size is stored.
        preferences.setSetting(prefix + PP_FONT_SIZE, fontSize);
    }

    /**
     * Load preferences for the caption module.
     *
     * @param  prefix       preference prefix
     * @param  preferences  preferences object to be loaded
     */
    public void loadPreferences(String prefix, Preferences preferences) {
        // Defaults to 24 when unset, which equals the initial size, so nothing changes in that
        // case.
        int fs = preferences.getIntegerSetting(prefix + PP_FONT_SIZE, 24);
        setFontSize(fs);
    }

    /**
     * Save the caption display text area to a file.
     *
     * @param  e  the action event that spawned this method call
     */
    void saveBtn_actionPerformed(ActionEvent e) {
        FileSaveDialog dlg = new FileSaveDialog(wdir);
        dlg.addChoosableFileFilter(new FileFilter() {
            public String getDescription() {
                return i18n
                        .getString(StringsProperties.CAPTIONBEAN_TXTFILTERDESC);
            }

            public boolean accept(File f) {
                if (FileSysUtils.isTraversableDirectory(f)) {
                    return true;
                }

                if (f.isFile()) {
                    String nm = f.getName();
                    int ln = nm.length();

                    // Requires a non-empty base name before ".txt", in any letter case, so a file
                    // named just ".txt" is not listed.
                    if (ln < 5) {
                        return false;
                    }

                    if (nm.substring(ln - 4).equalsIgnoreCase(".txt")) {
                        return true;
                    }
                }

                return false;
            }
        });

        if (dlg.showSaveDialog(CaptionBean.this) == JFileChooser.APPROVE_OPTION) {
            File f = dlg.getSelectedFile();
            // The chosen directory is remembered for the next save.
            wdir = dlg.getCurrentDirectory().getAbsolutePath();

            // The extension is added only while the text filter is selected. Example: "notes"
            // becomes "notes.txt", "Log.TXT" is kept, and ".txt" becomes ".txt.txt".
            if (dlg.getFileFilter() !=
                    dlg.getAcceptAllFileFilter()) {
                String nm = f.getName();
                int ln = nm.length();

                if (ln < 5) {
                    f = new File(f.getAbsolutePath() + ".txt");
                } else {
                    if (!nm.substring(ln - 4).equalsIgnoreCase(".txt"))
                    {
                        f = new File(f.getAbsolutePath() + ".txt");
                    }
                }
            }

            FileWriter fw = null;
            PrintWriter print = null;

            try {
                fw =
                        new FileWriter(f);
                print =
                        new PrintWriter(fw);
                // Saves the whole document, including the italic status messages mixed in with the
                // captions.
                print.print(captions.getText());
            } catch (IOException iox) {
                // PrintWriter does not throw from print, so this dialog appears when the file
                // cannot be opened.
                ModalDialog
                        .showMessageDialogAsync(-1,
                        CaptionBean.this,
                        i18n
                        .getString(StringsProperties.CAPTIONBEAN_WRITEERRORMSG,
                        new Object[] {f.toString(),
                        iox.getMessage()}),
                        i18n
                        .getString(StringsProperties.CAPTIONBEAN_WRITEERRORTITLE),
                        JOptionPane.ERROR_MESSAGE);
            } finally {
                // Closing the PrintWriter also closes fw, so the second close has no further
                // effect. Errors from either close are ignored.
                if (print != null) {
                    try {
                        print.close();
                    } catch (Throwable x) {
                    }
                }

                if (fw != null) {
                    try {
                        fw.close();
                    } catch (Throwable x) {
                    }
                }
            }
        }
    }

    /**
     * Runnable that updates the caption source on the event thread.
     */
    class SourceUpdate implements Runnable {
        /**
         * Entry point.
         */
        public void run() {
            // Chooses the source for the local client's group, in this order: none if the group
            // has no sources; the current source while it is valid and still preferred; the
            // preferred name if it is a source here; the current source if it is still valid; and
            // finally any known source in the set.
            Short gid =
                ShortList.get(terminal.getClient().getGroupID());
            String pref = (String)preference.getSelectedItem();

            HashSet srcs =
                    (HashSet)sources.get(gid);

            boolean invalid = false;

            //  The module should always be available if there are sources
            //  available.
            setAvailable(srcs != null);

            //  If we have no sources, then select "None" and return.

            if (srcs == null) {
                // Clears only when a source is set, so the no-source message is not repeated.
                if (sourceAddress != -32767) {
                    setSource(null);
                }

                return;
            }

            //  Check if any of our available sources include the current
            //  source.  If so, check to see if the we're still preferring
            //   the same source.  If we are, then just return.  If not,
            //   then configure the caption module for the new source.  If
            //   the current source is invalid, use the preference, and if
            //  that's invalid, pick a valid one.

            if (srcs.contains(ShortList
                        .get(sourceAddress))) {
                ClientInfo ci =
                        clients.get(sourceAddress);

                if (ci != null) {
                    if (pref.equals(ci.getDisplayName())) {
                        return;
                    }
                }
            } else {
                invalid = true;
            }

            //  If the preferred source is available, configure for it.
            ClientInfo ci =
                    clients.getVisible(pref);

            // The preferred name is looked up among visible clients, and that client must also be
            // a source in our group.
            if (ci != null) {
                if (srcs.contains(ShortList
                            .get(ci.getAddress()))) {
                    setSource(ci);

                    return;
                }
            }

            //  Update the display if appropriate.
            if (!invalid) {
                // A still-valid current source is kept even when it is not the preferred one.
                return;
            }

            //  Old source is invalid and the new one isn't, so use a different
            //   one.
            for (Iterator i = srcs.iterator();
                    i.hasNext();) {
                // HashSet order is unspecified, so which fallback source is chosen is not fixed.
                // Addresses with no client entry are skipped, and if none remain the source is
                // left unchanged.
                ci =
                        clients.get((Short)i.next());

                if (ci != null) {
                    setSource(ci);

                    return;
                }
            }
        }

        /**
         * Set the source address to be displayed.
         *
         * @param  ci  ClientInfo of the source to be used
         */
        private void setSource(ClientInfo ci) {
            String name =
            i18n.getString(StringsProperties.CAPTIONBEAN_NONE);
            // -32767 marks no source, matching the checks in setModeSwing and SourceUpdate.
            short addr = -32767;
            String msg = null;

            if (ci != null) {
                name =
                    ci.getDisplayName();
                addr =
                    ci.getAddress();
                msg =
                    i18n
                    .getString(StringsProperties.CAPTIONBEAN_CHANGESRCMSG,
                        new Object[] {name});
            } else {
                msg =
                    i18n.getString(StringsProperties.CAPTIONBEAN_NOSRCMSG);
            }

            sourceAddress =
                addr;
            srcName.setText(name);

            //  If we're in MODE_CREATE, we shouldn't write any messages
            //  to the user.

            if (mode == MODE_CREATE) {
                // In create mode only the name changes; the document is left to the local
                // captioner.
                return;
            }

            //  Write the appropriate message in the caption display
            //   area.
            try {
                StyledDocument doc =
                    captions.getStyledDocument();

                int len = doc.getLength();

                //  Put in a little space to set it apart from
                // captions.
                if (len != 0) {
                    // Example: with "hello" shown, the message is appended as "\nmsg\n", so it
                    // sits on its own line.
                    msg = "\n" + msg + "\n";
                } else {
                    msg = msg + "\n";
                }

                doc.insertString(len, msg, cmdAttrs);
            } catch (BadLocationException blx) {
                LogSupport.exception(this, "setSource", blx,
                    true);
            }
        }
    }
}
