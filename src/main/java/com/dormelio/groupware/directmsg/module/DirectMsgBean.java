/*
 * Builds and runs a Swing direct-messaging panel: a filtered conversation view sits above an
 * editor with a recipient combo box, a send button, a chair-only announce toggle and a monitoring
 * indicator. Guice supplies the collaborators through the constructor and the @Inject init
 * methods. Incoming messages reach messageRecieved, are stored in Messages under chatLock and are
 * then shown on the UI thread through updateUiWithIncomingMsg, which either appends them to the
 * VisibleMsgsDoc or raises the unseen warning. Changing the filter, the time display or the font
 * rebuilds the whole document from the stored messages in refilter. Outgoing text goes from
 * processInput to send, which maps the chosen combo item to a ToSelection for the terminal. Client
 * and session property listeners keep the enabled state, the announce toggle and the eyeball
 * indicator current.
 */
package com.dormelio.groupware.directmsg.module;

import com.dormelio.audio.AudioAlert;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.directmsg.Address;
import com.dormelio.groupware.directmsg.DirectMessage;
import com.dormelio.groupware.directmsg.DirectMsgDebug;
import com.dormelio.groupware.directmsg.DirectMsgProtocol;
import com.dormelio.groupware.imps.module.AuxiliaryControllerAPI;
import com.dormelio.groupware.module.ApplicationBean;
import com.dormelio.groupware.module.ModuleUIStatusAdapter;
import com.dormelio.groupware.module.ModuleUIStatusEvent;
import com.dormelio.groupware.module.ModuleUIStatusListener;
import com.dormelio.groupware.module.ParticipantSelectionEvent;
import com.dormelio.groupware.module.ParticipantSelectionListener;
import com.dormelio.groupware.module.ParticipantSelector;
import com.dormelio.groupware.module.contentcapture.AttendeeService;
import com.dormelio.groupware.module.contentcapture.AttendeeServiceClerk;
import com.dormelio.groupware.module.contentcapture.AttendeeTextInput;
import com.dormelio.groupware.module.contentcapture.BacklogCallback;
import com.dormelio.groupware.module.contentcapture.FeedSubscription;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.gui.FontUtils;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.component.FileSaveDialog;
import com.dormelio.gui.component.FileSaveDialogFactory;
import com.dormelio.gui.component.FlaggedBorder;
import com.dormelio.gui.component.RollOverToggleButton;
import com.dormelio.gui.event.FocusOwnerTracker;
import com.dormelio.gui.event.PopupGestureHandler;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.gui.textparser.HyperlinkMouseHandler;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxServerProps;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.SwingRunner;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

@Singleton
public class DirectMsgBean extends ApplicationBean
        implements ParticipantSelectionListener, SelectionInvalidationListener, BacklogCallback , AttendeeTextInput, DirectMsgTerminalListener {

    /**
     * Set in the constructor from the injected module bundle, or from a bundle created for this
     * class when the constructor receives null.
     */
    private final I18n i18n;

    // PERF - Pre-compute component menu strings that don't change:
    final String ALL;
    /**
     * Each of these labels is a localized string with one trailing space, filled in by the
     * constructor. They appear as filter combo entries and reach filter.setFilter unchanged.
     * removeItem finds them again by equality, so they must not change after construction.
     */
    final String ALL_SELECTED;
    final String ANY_SELECTED;
    final String PUBLIC;
    final String PRIVATE;

    // Property names:
    final String DISPLAY_FONT_PROP = ".fontSize";
    /**
     * These suffixes are appended to the caller's prefix in loadPreferences and savePreferences.
     * For example, the prefix "dm" gives the keys "dm.fontSize", "dm.editFontSize" and
     * "dm.dividerPos".
     */
    final String EDIT_FONT_PROP = ".editFontSize";
    final String DIVIDER_POS_PROP = ".dividerPos";
    /**
     * One cap on message length. It applies to the editor through FixedDocument, where typing past
     * it flashes the editor, and to outgoing messages through terminal.setMaxMsgLength.
     */
    public static final int MAX_MESSAGE_LENGTH = 1500;

    /**
     * Created here rather than injected. The resizers, menus and preference code use it to move
     * between size strings, numeric sizes and positions in the size list.
     */
    private FontClerk fontClerk = new FontClerkImpl();
    private SaveErrorClerk saveErrorClerk;
    private SaveClerk saveClerk;
    private FileSaveDialogFactory fileSaveDialogFactory;

    private SwingRunner swingRunner;
    private DirectMsgProtocol msgProtocol;
    private ChairProtocol chairProtocol;
    private DirectMsgTerminal terminal;
    private ErrorHandler errorHandler;
    private ScrollPositionTracker scrollPositionTracker;
    private Logger log;
    private Provider<Client> clientProvider;
    private DirectMsgPublisher publisher;

    @Inject
    public void initDirectMsgPublisher(DirectMsgPublisher pub) {
      this.publisher = pub;
    }

    @Inject
    public void initLogger(Logger log) {
        this.log = log;
    }

    @Inject
    public void initChairProtocol(ChairProtocol cp) {
        this.chairProtocol = cp;
    }

    @Inject
    public void initSwingRunner(SwingRunner swingRunner) {
        this.swingRunner = swingRunner;
    }

    @Inject
    public void initSaveErrorClerk(SaveErrorClerk errorClerk) {
        this.saveErrorClerk = errorClerk;
    }

    @Inject
    public void initFileSaveDialogFactory(FileSaveDialogFactory factory) {
        this.fileSaveDialogFactory = factory;
    }

    @Inject
    public void initSaveClerk(SaveClerk clerk) {
        this.saveClerk = clerk;
    }

    /**
     * Builds a new dialog on each call, seeded with the file chosen last, so no dialog state is
     * carried from one save to the next.
     */
    private FileSaveDialog getFileSaveDialog(File fileToSave) {
        return fileSaveDialogFactory.makeFileSaveDialog(fileToSave);
    }

    SendToModel getSendToModel() {
        return model;
    }

    /**
     * Puts the conversation pane into the injected scroll pane and places that pane in the centre
     * of commonPanel, under the filter row that jbInit puts at the top. The vertical scroll bar
     * stays visible all the time.
     */
    @Inject
    public void initScrollPane(ScrollPane sp) {
        this.conversationScroller = sp;

        conversationScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        viewport = conversationScroller.getViewport();
        viewport.setView(conversation);
        // One Runnable is made once and reused for every viewport change. syncWithViewPort is
        // deferred with invokeLater, so the tracker reads the viewport only after the current
        // layout or scroll event has finished.
        viewport.addChangeListener(new ChangeListener() {
            Runnable runner = new Runnable() {
                public void run() {
                    scrollPositionTracker.syncWithViewPort();
                }
            };

            public void stateChanged(ChangeEvent ev) {
                swingRunner.invokeLater(runner);
            }
        });

        commonPanel.add(conversationScroller, BorderLayout.CENTER);

        // On Aqua, clear the scroll pane's background and wrap a corrected
        // version of its border, repainting the scroller on focus changes.
        Border brdr = conversationScroller.getBorder();

        // Only the two named Aqua border classes are swapped. The replacement class is loaded by
        // reflection, and any failure leaves the original border in place.
        if (Platform.getLAF() == Platform.LAF_AQUA) {
            try {
                Class correctedBorder = null;
                String clssName = brdr.getClass().getName();
                
                if (clssName.equals("apple.laf.AquaScrollListBorder")) {
                    correctedBorder = Class.forName("com.dormelio.gui.macosx.CAquaScrollListBorder");
                } else if (clssName.equals("apple.laf.CUIAquaScrollRegionBorder")) {
                    correctedBorder = Class.forName("com.dormelio.gui.macosx.CAquaScrollRegionBorder");
                }
                
                if (correctedBorder != null) {
                    conversationScroller.setBackground(null);
                    // A 2-pixel empty margin goes outside the replacement border, and
                    // setBackground(null) lets the scroll pane take its parent's background.
                    conversationScroller.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), (Border)correctedBorder.newInstance()));

                    conversation.addFocusListener(new FocusListener() {
                        public void focusGained(FocusEvent e) {
                            conversationScroller.repaint();
                        }

                        public void focusLost(FocusEvent e) {
                            conversationScroller.repaint();
                        }
                    });
                }
            } catch (Throwable error) {}
        }
    }

    /**
     * Configures the injected editor: word wrap, a plain font at the document's normal size and a
     * length-capped document. The editor goes into msgScroll and then into msgPanel. This method
     * also wires sending, the active-typing flag and a cut/copy/paste plus font-size context menu.
     */
    @Inject
    public void initMsgEditor( FlashableTextArea fta ) {
        this.msgEditor = fta;

        msgEditor.setFont(deriveNormalFont());
        msgEditor.setLineWrap(true);
        msgEditor.setWrapStyleWord(true);
        msgEditor.setEnabled(true);
        msgEditor.setMargin(new Insets(1, 3, 1, 3));
        msgEditor.setToolTipText(i18n.getString(StringsProperties.DIRECTMSGBEAN_ENTERMSGTIP));
        msgEditor.setDocument(makeFixedDocument());
        msgScroll.getViewport().setView(msgEditor);

        msgPanel.add(msgScroll, BorderLayout.CENTER);

        AccessibilityUtils.initComponent(msgEditor);

        // Reset the editor's forward and backward focus traversal keys,
        // looked up by reflection; failures are ignored.
        try {
            Method setFocusTraversalKeysMethod = msgEditor.getClass().getMethod("setFocusTraversalKeys", new Class[] { int.class, Set.class });
            // These values equal KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS and
            // BACKWARD_TRAVERSAL_KEYS. Passing null makes the component inherit the traversal keys
            // of its focus cycle root.
            int FORWARD_TRAVERSAL_KEYS = 0;
            int BACKWARD_TRAVERSAL_KEYS = 1;

            setFocusTraversalKeysMethod.invoke(msgEditor, new Integer(FORWARD_TRAVERSAL_KEYS), null);
            setFocusTraversalKeysMethod.invoke(msgEditor, new Integer(BACKWARD_TRAVERSAL_KEYS), null);
        } catch (Exception ex) {

        }
    
        // Only the "enter-action" command sends. The text is read from the editor at that moment,
        // and send clears the editor afterwards.
        msgEditor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if ("enter-action".equals(e.getActionCommand())) {
                    processInput(msgEditor.getText());
                }
            }

        });

        // Both key callbacks go through checkActive, so the client's directMessagingActive
        // property follows whether the editor holds any non-blank text.
        msgEditor.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                message_keyTyped(e);
            }

            @Override
            public void keyPressed(KeyEvent e) {
                message_keyPressed(e);
            }

        });

        // Control context menu:
        JMenuItem controlCutItem = new JMenuItem(i18n.getString(StringsProperties.DIRECTMSGBEAN_CUTCONTEXTMENUITEM));
        JMenuItem controlCopyItem = new JMenuItem(i18n.getString(StringsProperties.DIRECTMSGBEAN_COPYCONTEXTMENUITEM));
        JMenuItem controlPasteItem = new JMenuItem(i18n.getString(StringsProperties.DIRECTMSGBEAN_PASTECONTEXTMENUITEM));
        // This is the platform's menu shortcut modifier, so the accelerators are Ctrl+X/C/V or
        // their platform equivalent.
        int accelMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

        controlCutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, accelMask));
        controlCutItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                msgEditor.cut();
            }

        });

        controlCopyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, accelMask));
        controlCopyItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                msgEditor.copy();
            }

        });

        controlPasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, accelMask));
        controlPasteItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                msgEditor.paste();
            }

        });

        controlContextMenu = new CPopupMenu();
        controlContextMenu.add(controlCutItem);
        controlContextMenu.add(controlCopyItem);
        controlContextMenu.add(controlPasteItem);
        controlContextMenu.addSeparator();
        controlContextMenu.add(makeBiggerItem(controlResizer));
        controlContextMenu.add(makeSmallerItem(controlResizer));
        controlContextMenu.add(makeRestoreDefaultItem(controlResizer));
        controlContextMenu.add(makeSizeMenu(controlResizer));
        controlContextMenu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuCanceled(PopupMenuEvent pme) {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {
            }

            // The items are re-enabled each time the menu opens. Paste needs clipboard contents
            // that offer the string flavor, and cut and copy need a selection in the editor. Any
            // error while reading the clipboard simply disables paste.
            public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
                // Check for paste-ability:
                boolean canPaste = false;

                try {
                    Toolkit toolkit = Toolkit.getDefaultToolkit();
                    Transferable contents = toolkit.getSystemClipboard().getContents(null);

                    if (contents != null) {
                        canPaste = contents.isDataFlavorSupported(DataFlavor.stringFlavor);
                    }
                } catch (Throwable error) {
                    canPaste = false;
                }

                // Check for copy or cut-ability:
                boolean canCopyOrCut = false;

                if (msgEditor != null) {
                    canCopyOrCut = (msgEditor.getSelectedText() != null);
                }
                controlCutItem.setEnabled(canCopyOrCut);
                controlCopyItem.setEnabled(canCopyOrCut);
                controlPasteItem.setEnabled(canPaste);
            }

        });

        // The handler opens controlContextMenu on the platform's popup gesture over the editor.
        msgEditor.addMouseListener(new PopupGestureHandler(controlContextMenu));
    }

    /** <code>DateFormat</code> used to format the joining date for session. */
    private DateFormat joinDateFormat = DateFormat.getDateInstance(DateFormat.LONG);


    /** <code>DateFormat</code> used to format the joining time for session. */
    private DateFormat joinTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    /** <code>DateFormat</code> used to format the time for each direct message. */
    private DateFormat msgTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    // GUI setup:

    private static class ClampedSplitPane extends JSplitPane {
        /**
         * The key binding is removed from this split pane only. Swing's default JSplitPane maps F6
         * to moving focus between the two sides.
         */
        ClampedSplitPane(int orient, boolean continuous, Component left, Component right) {
            super(orient, continuous, left, right);

            // Remove the split pane's F6 key binding.
            GuiUtils.removeKeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), this);
        }

        /**
         * For example, with a minimum of 40, a maximum of 300 and a divider laid out at 10, the
         * divider jumps to 300 and the pane is laid out a second time so the children match. When
         * the maximum is not above the minimum, as in a very small pane, the position is left
         * alone.
         */
        @Override
        public void doLayout() {
            super.doLayout();

            // If the divider ended up below its minimum location, move it to
            // the maximum and lay out again.
            int pos = getDividerLocation();
            int minPos = getMinimumDividerLocation();
            int maxPos = getMaximumDividerLocation();

            if (pos < minPos && maxPos > minPos) {
                setDividerLocation(maxPos);
                super.doLayout();
            }
        }

    }

    ;
    /**
     * upperPanel holds commonPanel (the filter row and the conversation) and lowerPanel holds the
     * editor controls. The splitter stacks them vertically, and its resize weight of 1 gives any
     * extra height to the upper side.
     */
    private JPanel upperPanel = new JPanel(new BorderLayout());
    private JPanel lowerPanel = new JPanel(new BorderLayout());
    private JSplitPane splitter = new ClampedSplitPane(JSplitPane.VERTICAL_SPLIT, true, upperPanel, lowerPanel);
    /**
     * This is the unit that moves between the bean and the auxiliary controller. showInAuxCon,
     * showInBean and the auxSelector listener all act on it.
     */
    private JPanel commonPanel = new JPanel(new BorderLayout(8, 8));
    private BorderLayout directMsgLayout = new BorderLayout();
    private JTextPane conversation;
    private VisibleMsgsDoc doc;
    private JPanel controlPanel = new JPanel();
    private BorderLayout controlLayout = new BorderLayout(8, 8);
    private JButton send = new JButton();
    private JToggleButton announce = new RollOverToggleButton();
    private JLabel eyeball = new JLabel();
    private JPanel msgPanel = new JPanel();
    private FlashableTextArea msgEditor;
    private BorderLayout msgLayout = new BorderLayout();
    private JPanel sendToPanel = new JPanel();
    private GridBagLayout sendToLayout = new GridBagLayout();
    private JScrollPane msgScroll = new JScrollPane();
    private SendToModel model;
    private JComboBox sendTo = new JComboBox();
    private JLabel toLabel = new JLabel();
    private JPopupMenu conversationFontMenu = null;
    private JPopupMenu controlContextMenu = null;
    private JScrollPane conversationScroller;

    /**
     * Only send and sendTo report to this tracker. updateState uses it to move focus to the
     * conversation when the focused control becomes disabled.
     */
    private FocusOwnerTracker focusTracker = new FocusOwnerTracker();

    /**
     * Remembers the last file chosen in save, so the next save dialog opens at that file or its
     * folder.
     */
    private File fileToSave = null;

    /**
     * Mirrors this client's own directMessagingFloor property. The property listener sets it, and
     * updateState reads it.
     */
    private boolean enabled = false;
    /**
     * Set by selector events of type 1 and cleared by type 2. ToSelected and the selection-based
     * filters depend on it.
     */
    private ParticipantSelector selector = null;

    // NOTE: This is a quantity, not the most upper index inside filterSelector.
    private int nFixedFilters = 3;

    /**
     * Holds every stored message and status line in arrival order. Reads and changes are guarded
     * by chatLock.
     */
    private Messages messages;
    private DirectMsgFilter filter;

    // Whether the filter follows the participant selection.
    private boolean trackingSelection = false;

    // Active count of unseen DM's against the current filter:
    private int nUnseen = 0;
    /**
     * Guards messages, nUnseen and the seen/included flags. It is needed because messageRecieved
     * and backlogCallback may run off the UI thread. Java monitors are reentrant, so append can
     * call setUnseen and refilter can call append while this lock is already held.
     */
    private Object chatLock = new Object();
    // GUI setup:
    private JPanel filterPanel = new JPanel();
    /**
     * setUnseen flags this red border while any message is hidden by the filter.
     */
    private FlaggedBorder filterBorder = new FlaggedBorder(new Color(255, 96, 96), 1, 1, 5, false);
    private JComboBox filterSelector = new JComboBox();
    private GridBagLayout filterLayout = new GridBagLayout();
    private JLabel filterLabel = new JLabel();
    private JToggleButton showTimes = new RollOverToggleButton();
    private JViewport viewport;
    /**
     * Built in directMsgInit. setUnseen starts it once a second while the unseen count is above
     * zero and cancels it at zero.
     */
    private LightweightTimer flasher = null;
    private ResizeableText conversationResizer;
    private ResizeableText controlResizer;
    // Integrated Attendee reports features
    private AttendeeServiceClerk attendeeClerk;
    /**
     * Created lazily by getAttendeeServer, and null until attendee capture has been active once.
     */
    private AttendeeService attendeeServer = null;

    /**
     * Font size of the conversation display.
     */
    private int fontSize;
    /**
     * Holds the editor size as last requested, before it is clamped to an acceptable font size.
     * This unclamped value is what gets saved to preferences.
     */
    private int msgEditorFontSize;
    // Aux controller support
    private DirectMsgModule module = null;
    private ModuleUIStatusListener modListener = null;
    /**
     * These two flags decide whether newly appended messages count as seen, and which visibility
     * value updateUnseen passes to countUnseen.
     */
    private boolean isBeanShowing = false;
    private boolean isAuxShowing = false;
    /**
     * Makes sure the divider is positioned only the first time the bean container becomes
     * available.
     */
    private boolean dividerSet = false;
    /**
     * -1 means no divider position was loaded. The position is read once, when the container first
     * becomes available.
     */
    private int initDividerPos = -1;
    private JToggleButton auxSelector = new RollOverToggleButton();
    private ImageIcon auxIcon;
    private ImageIcon auxAlarmIcon;
    /**
     * True while commonPanel has been taken out of upperPanel for the auxiliary controller. It
     * makes showInAuxCon and showInBean safe to call repeatedly.
     */
    private boolean auxInstalled = false;
    private AudioAlert messageReceivedAlert;

    @Inject
    public DirectMsgBean(VisibleMsgsDoc doc, Logger log, JTextPane conversation, SendToModel model, I18n moduleI18n) {
        i18n = moduleI18n == null ? I18n.create(DirectMsgBean.class) : moduleI18n;

        ALL = i18n.getString(StringsProperties.DIRECTMSGBEAN_ALL) + " ";
        ALL_SELECTED = i18n.getString(StringsProperties.DIRECTMSGBEAN_ALLSELECTED) + " ";
        ANY_SELECTED = i18n.getString(StringsProperties.DIRECTMSGBEAN_ANYSELECTED) + " ";
        PUBLIC = i18n.getString(StringsProperties.DIRECTMSGBEAN_PUBLIC) + " ";
        PRIVATE = i18n.getString(StringsProperties.DIRECTMSGBEAN_PRIVATE) + " ";
        auxIcon = i18n.getIcon("DirectMsgBean.auxSelectorIcon");
        auxAlarmIcon = i18n.getIcon("DirectMsgBean.auxAlarmIcon");
        messageReceivedAlert = AudioAlert.get("DirectMsg.messageReceivedAlert",
                i18n.getString(StringsProperties.DIRECTMSGBEAN_MESSAGERECEIVEDALERTNAME),
                null, this, i18n,
                StringsProperties.DIRECTMSGBEAN_MESSAGERECEIVEDALERTSOUND,
                null);
        messageReceivedAlert.setDefaultEnabled(false);

        this.log = log;
        this.conversation = conversation;
        this.model = model;
        this.doc = doc;
        // The document takes the pane's font before it is attached. directMsgInit later resets
        // both to the plain normal-size font.
        doc.setFont(conversation.getFont());
        conversation.setDocument(doc.getDocument());
        sendTo.setModel(model);

        directMsgInit();

        // Aux controller module UI status listener
        modListener = new ModuleUIStatusAdapter() {
            // Called when the bean's own container becomes available or goes away. When it is
            // available, commonPanel moves back into the bean and the bean counts as showing.
            public void moduleContainerChanged(ModuleUIStatusEvent ev) {
                if (ev.isAvailable()) {
                    showInBean();
                    isBeanShowing = true;
                    isAuxShowing = false;

                    if (!dividerSet) {
                        dividerSet = true;
                        // This is deferred so the split pane has a real size. The stored position
                        // is then clamped into the legal range. For example, with a minimum of 40
                        // and a maximum of 300, a stored 500 becomes 300 and -1 becomes 300.
                        swingRunner.invokeLater(new Runnable() {
                            public void run() {
                                // See if there was a previously set version of the divider location property:
                                if (initDividerPos < 0) {
                                    initDividerPos = splitter.getMaximumDividerLocation();
                                }

                                if (initDividerPos < splitter.getMinimumDividerLocation()) {
                                    initDividerPos = splitter.getMinimumDividerLocation();
                                }

                                if (initDividerPos > splitter.getMaximumDividerLocation()) {
                                    initDividerPos = splitter.getMaximumDividerLocation();
                                }

                                splitter.setDividerLocation(initDividerPos);
                            }
                        });
                    }
                } else {
                    isBeanShowing = false;
                }

                // Visibility has changed, so unseen messages are recounted. The warning is redrawn
                // only if the count actually changed.
                if (updateUnseen()) {
                    setUnseen();
                }
            }

            // When the auxiliary controller becomes available, the bean stops counting as showing
            // and commonPanel leaves upperPanel.
            public void moduleAuxControllerChanged(ModuleUIStatusEvent ev) {
                if (ev.isAvailable()) {
                    isBeanShowing = false;
                    showInAuxCon();
                }

                if (updateUnseen()) {
                    setUnseen();
                }
            }

            public void moduleAuxContentChanged(ModuleUIStatusEvent ev) {
                if (ev.isAvailable()) {
                    isAuxShowing = true;
                } else {
                    isAuxShowing = false;
                    // Deselecting the toggle fires its change listener, which removes the content
                    // from the auxiliary controller and restores the hidden-state tooltip.
                    auxSelector.setSelected(false);
                }

                if (updateUnseen()) {
                    setUnseen();
                }
            }

        };
    }

    public DirectMsgBean(VisibleMsgsDoc doc, Logger log) {
        // These convenience constructors make a fresh pane or model where none is given. They pass
        // a null bundle, so the strings come from this class's own bundle.
        this(doc, log, new JTextPane(), new SendToModel(), null);
    }

    public DirectMsgBean(VisibleMsgsDoc doc, Logger log, SendToModel model) {
        this(doc, log, new JTextPane(), model, null);
    }

    public DirectMsgBean(VisibleMsgsDoc doc, Logger log, JTextPane conversation) {
        this(doc, log, conversation, new SendToModel(), null);
    }

    @Inject
    public void initMessages(Messages messages) {
        this.messages = messages;
    }

    @Inject
    public void initAttendeeClerk(AttendeeServiceClerk clerk) {
        this.attendeeClerk = clerk;
    }

    @Inject
    public void initClientProvider(Provider<Client> clProvider) {
        this.clientProvider = clProvider;
    }

    /**
     * Posts the UI update to the Swing thread. messageRecieved, welcome and goodbye call this from
     * whatever thread delivers the event.
     */
    public void requestUpdateUiWithIncomingMsg(final MsgInfo mi) {
        swingRunner.invokeLater(new Runnable() {
            public void run() {
                updateUiWithIncomingMsg(mi);
            }

        });
    }

    /**
     * Runs on the caller's thread and forwards only the DirectMessage, unlike the UI path, which
     * is deferred.
     */
    public void updateNotificationsWithIncomingMsg(final MsgInfo mi) {
        publisher.sendRouterMessage(mi.getMsg());
    }

    /**
     * Append <code>msg</code> to the display, and add its <code>Address</code>
     * to the <code>filterSelector</code> if unseen.
     */
    public void updateUiWithIncomingMsg(MsgInfo mi) {
        // Special status message, not a real message:
        if (mi.getTxt() != null) {
            // A MsgInfo with text is a status line such as a join or exit notice. It skips
            // filtering and the filter combo entirely.
            updateUiWithIncomingLocalMsg(mi);
            return;
        }

        // The sender, and every HDR_TO recipient of a private message, are added to the filter
        // combo so the user can later filter on them. Duplicate names are ignored.
        checkFilter(mi.getMsg().getOriginator());

        if (mi.getMsg().isPrivate()) {
            Iterator i = mi.getMsg().getRecipients().iterator();
            while (i.hasNext()) {
                Address addr = (Address) i.next();

                if (addr.getType() == DirectMsgProtocol.HDR_TO) {
                    checkFilter(addr);
                }
            }
        }

        // Announcements bypass the filter. start and finish record the message's range in the
        // document, with finish as the index of its last character: a length of 120 before and 180
        // after gives 120 and 179.
        if (mi.getMsg().isAnnouncement() || filter.showMessage(mi.getMsg())) {
            mi.setStart(doc.getLength());
            append(mi.getMsg());
            mi.setFinish(doc.getLength() - 1);
            sendMessageToAttendeeService(mi.getMsg());
        } else {
            // The message is hidden, so only the warning is refreshed. messageRecieved has already
            // counted it in nUnseen.
            setUnseen();
        }

        // Show message as an announcement if announcing room wide messages
        if (!mi.getMsg().isFromMe() && mi.getMsg().isAnnouncement() && attendeeClerk.isEchoingData()) {
            // Only announcements from other participants are echoed to the module, and only while
            // the attendee clerk is echoing data.
            displayAnnouncement(mi.getMsg());
        }
    }

    /**
     * Snatch the contents of a status message and append it to the display.
     */
    private void updateUiWithIncomingLocalMsg(MsgInfo mi) {
        // Status lines are shown whatever the filter. A separator goes first only when the
        // document already has text, so the very first entry has none.
        mi.setStart(doc.getLength());

        try {
            if (doc.getLength() != 0) {
                doc.appendSeparator();
            }
            doc.appendEvent(mi.getTxt());
        } catch (Exception ex) {
            LogSupport.exception(this, "channelStateChanged", ex, true);
        }
        mi.setFinish(doc.getLength() - 1);
        scrollPositionTracker.updateScrollPosition(mi);
    }

    /**
     * Does nothing when the editor is disabled, as during playback. Otherwise it raises the
     * enclosing internal frame and focuses the editor on the UI thread.
     */
    public void setFocus() {
        swingRunner.invokeLater(new Runnable() {
            public void run() {
                if (!msgEditor.isEnabled()) {
                    return;
                }

                showInternalFrame();
                msgEditor.requestFocus();
            }

        });
    }

    /**
     * Restores the frame from its icon, shows it and selects it. A vetoed change is logged and the
     * remaining steps are skipped.
     */
    private void showInternalFrame() {
        JInternalFrame frame = findParentInternalFrame();

        if (frame == null) {
            return;
        }

        try {
            frame.setIcon(false);  // Deiconify
            frame.show();
            frame.setSelected(true);
        } catch (PropertyVetoException ex) {
            LogSupport.exception(this, "showInternalFrame", ex, true);
        }
    }

    private JInternalFrame findParentInternalFrame() {
        return findParentInteralFrame(this);
    }

    /**
     * Walks up the parent chain until it finds a JInternalFrame. It returns null when the chain
     * ends without one.
     */
    private JInternalFrame findParentInteralFrame(Component c) {
        if (c == null || (c instanceof JInternalFrame)) {
            return (JInternalFrame) c;
        } else {
            return findParentInteralFrame(c.getParent());
        }
    }

    /**
     * Runs on the UI thread. The editor is filled first so the text is visible, then it is sent
     * through the same path as typed input, which clears the editor again.
     */
    public void textInput(final String text) {
        // Put the text into the editor and send it, on the UI thread
        swingRunner.invokeLater(new Runnable() {
            public void run() {
                msgEditor.setText(text);
                processInput(text);
            }

        });
    }

    /**
     * Replays a subscription's backlog into Messages while holding chatLock. Any exception ends
     * the call silently, and the lock tracing still closes in the finally block.
     */
    public void backlogCallback(FeedSubscription subscription) {
        try {
            Debug.lockEnter(this, "backlogCallback", "chatLock", chatLock);
            synchronized (this.chatLock) {
                messages.backlogCallback(subscription);
            }
        } catch (Exception e) {
            return;
        } finally {
            Debug.lockLeave(this, "backlogCallback", "chatLock", chatLock);
        }
    }

    /**
     * Send message to Attendee Service Clerk.
     */
    private void sendMessageToAttendeeService(DirectMessage msg) {
        // Nothing goes to the attendee service unless it is capturing, and private messages are
        // never passed on.
        if (!attendeeClerk.isCapturingData()) {
            return;
        }
        
        String body = msg.getText();
        Address from = msg.getOriginator();
        StringBuffer hdr = new StringBuffer();

        // Don't send private messages
        if (msg.isPrivate()) {
            return;
        }

        // Header with the sender's name
        if (from.isMe()) {
            hdr.append(i18n.getString(StringsProperties.DIRECTMSGBEAN_ME));
        } else {
            hdr.append(from.getName());
        }

        hdr.append(" - " + body);

        // This call may register the text module now if capture has just started.
        if (this.getAttendeeServer() != null) {

            // Find the address of the sending client
            ClientList clientList = this.client.getClientList();
            ClientInfo fromClient = clientList.getVisible(from.getName());
            short addr = (short) -1;

            if (fromClient != null) {
                addr = fromClient.getAddress();
            } else {
                // Fall back to matching the display name over the whole list
                synchronized (clientList) {
                    Iterator iter = clientList.iterator();
                    while (iter.hasNext()) {
                        fromClient = (ClientInfo) iter.next();
                        if (fromClient.getDisplayName().equals(from.getName())) {
                            addr = fromClient.getAddress();
                        }
                    }
                }
            }
            this.getAttendeeServer().setText(addr, body);
        }
    }

    /**
     * Injects the client
     */
    public void setClient(Client theClient) {
        setClient();
    }

    /**
     * Takes the client from the injected provider and gives its client list to the protocol. It
     * then registers protocol, terminal and floor listener with the base class and creates the
     * terminal's channels. Finally it binds the send-to model and subscribes to the floor, chair,
     * monitoring and label properties before filling the tooltip once.
     */
    private void setClient() {
        Client theClient = clientProvider.get();
        ClientList theClientList = theClient.getClientList();
        getMsgProtocol().setClientList(theClientList);
        PropertyChangeListener jinxPropertyListener = makeJinxPropertyListener();
        super.setClient(theClient, getMsgProtocol(), terminal, terminal, jinxPropertyListener);
        terminal.createChannels();
        getSendToModel().setClient(theClient);
        getSendToModel().addSelectionInvalidationListener(this);

        // The floor listener is per client and watches directMessagingFloor on each client. The
        // chair, monitoring and label listeners watch shared properties.
        clients.addClientPropertyChangeListener("directMessagingFloor", jinxPropertyListener);
        clients.addPropertyChangeListener("chair", makeChairListener());
        clients.addPropertyChangeListener("directMessagingMonitored", makeDirectMsgProtocolPropListener());

        PropertyChangeListener sessionPropertyListener = makeSessionPropertyListener();
        clients.addPropertyChangeListener("Label.session", sessionPropertyListener);
        clients.addPropertyChangeListener("Label.moderators", sessionPropertyListener);
        updateLabels();
    }

    /**
     * Finds which client owns the changed property. A property from an unknown client is ignored.
     * Only a change on this client's own record updates enabled and then runs updateState.
     */
    private PropertyChangeListener makeJinxPropertyListener() {
        return new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                short addr = clients.getPropertyOwner(e.getSource());
                ClientInfo ci = clients.get(addr);

                if (GroupwareDebug.EVENTS.show()) {
                    LogSupport.message(this, "propertyChange", e.toString());
                }

                if (ci == null) {
                    return;
                }

                if (addr == client.getAddress()) {
                    enabled = ci.getProperty("directMessagingFloor", false);

                    updateState();
                }
            }

        };
    }

    /**
     * Shows the eyeball icon while the directMessagingMonitored property is true. A missing
     * property counts as false.
     */
    private PropertyChangeListener makeDirectMsgProtocolPropListener() {
        return new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                eyeball.setVisible(clients.getProperty("directMessagingMonitored", false));
            }
        };
    }

    private PropertyChangeListener makeChairListener() {
        return new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // The announce toggle and send-to options depend on whether this client holds the
                // chair.
                updateState(); // Depends on who the chair is.
            }
        };
    }

    private PropertyChangeListener makeSessionPropertyListener() {
        return new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updateLabels();
            }
        };
    }

    /**
     * Rebuilds the eyeball tooltip from the current session label and moderator label. It runs on
     * setup and whenever either label property changes.
     */
    private void updateLabels() {
        String sessionLabel = JinxServerProps.get(clients, "Label.session");
        String chairLabel = LabelProps.get(clients, "Label.moderators");
        eyeball.setToolTipText(i18n.getString(StringsProperties.DIRECTMSGBEAN_EYEBALLTIP, new Object[]{sessionLabel, chairLabel}));
    }

    /**
     * Select a DirectMessaging module to use.
     *
     */
    void setModule(DirectMsgModule mod) {
        // Moves the status listener from the old module to the new one. Passing null just detaches
        // the listener.
        if (module != null) {
            module.removeModuleUIStatusListener(modListener);
        }

        module = mod;

        if (module != null) {
            module.addModuleUIStatusListener(modListener);
        }
    }

    /**
     * Getter, used by <code>DirectMsgModule</code> to install the aux selector
     * button on the aux controller panel.
     */
    Component getAuxSelector() {
        // Returns the aux selector button itself, not a copy.
        return auxSelector;
    }

    /**
     * Install bean content into the aux controller area.
     */
    private void showInAuxCon() {
        // commonPanel is taken out of upperPanel with a fixed 256x192 preferred size, ready for
        // the auxiliary controller. The auxInstalled guard makes repeated calls do nothing.
        if (auxInstalled) {
            return;
        }

        upperPanel.remove(commonPanel);
        commonPanel.revalidate();
        commonPanel.setPreferredSize(new Dimension(256, 192));
        auxInstalled = true;
    }

    /**
     * Install bean content back into the bean.
     */
    private void showInBean() {
        // Puts commonPanel back into upperPanel and clears the fixed preferred size, so the bean's
        // own layout sizes it again.
        if (!auxInstalled) {
            return;
        }

        commonPanel.setPreferredSize(null);
        upperPanel.add(commonPanel, BorderLayout.CENTER);
        commonPanel.revalidate();
        auxInstalled = false;
    }

    /**
     * Initializes GUI components
     */
    private void directMsgInit() {
        // Assign Chat pane
        conversation.setFont(deriveNormalFont());
        // The document's font must match the pane's so the text it inserts matches the pane.
        doc.setFont(conversation.getFont());

        /**
         * Make resizers for text fields.
         */
        conversationResizer = new ResizeableText() {
            public void setTextSize(String size) {
                setFontSize(size);
            }

            public void setDefaultTextSize() {
                setFontSize(fontClerk.lookupDefaultFontSizeString());
            }

            public int getTextSize() {
                return fontSize;
            }

        };
        // Parses the size string and stores it unclamped, then applies the nearest acceptable size
        // to the editor font while keeping its style. Input that does not parse, such as "big", is
        // logged and leaves the font as it was.
        controlResizer = new ResizeableText() {
            public void setTextSize(String size) {
                try {
                    int val = Integer.parseInt(size);
                    msgEditorFontSize = val;

                    Font oldFont = msgEditor.getFont();
                    int newVal = FontUtils.getAcceptableFontSize(val);
                    Font newFont = oldFont.deriveFont(oldFont.getStyle(), newVal);
                    msgEditor.setFont(newFont);
                    msgEditor.repaint();

                    if (DirectMsgDebug.FONT.show()) {
                        log.message(this, "setTextSize", "Changed message font: " + oldFont + " => " + newFont);
                    }
                } catch (Throwable error) {
                    log.exception(this, "setTextSize", error, true, size);
                }
            }

            public void setDefaultTextSize() {
                setTextSize(fontClerk.lookupEditorDefaultFontSizeString());
            }

            public int getTextSize() {
                return msgEditorFontSize;
            }

        };

        // Alternates the aux selector between its normal icon and its alarm icon on each tick. Any
        // other icon is left as it is.
        Runnable flasherAction = new Runnable() {
            public void run() {
                if (auxSelector.getIcon() == auxIcon) {
                    auxSelector.setIcon(auxAlarmIcon);
                } else if (auxSelector.getIcon() == auxAlarmIcon) {
                    auxSelector.setIcon(auxIcon);
                }
            }

        };

        flasher = new LightweightTimer(LightweightTimer.CONTEXT_SWING, flasherAction);

        // A failure while building the components is logged, and construction still completes.
        try {
            jbInit();
        } catch (Exception ex) {
            log.exception(this, "directMsgInit", ex, true);
        }
    }

    /**
     * Returns a plain-style font at the document's normal size, derived from the conversation
     * pane's current font.
     */
    private Font deriveNormalFont() {
        return conversation.getFont().deriveFont(Font.PLAIN, doc.getNormalFontSize());
    }

    /**
     * Component initialization
     */
    private void jbInit() throws Exception {
        setLayout(directMsgLayout);

        conversation.setEditable(false);
        conversation.setMargin(new Insets(1, 0, 1, 0));

        AccessibilityUtils.initComponent(conversation);

        // The send button starts disabled. updateState turns it on once the terminal is connected
        // and playback is off.
        send.setEnabled(false);
        send.setText(i18n.getString(StringsProperties.DIRECTMSGBEAN_SEND));
        send.setToolTipText(i18n.getString(StringsProperties.DIRECTMSGBEAN_SENDTIP));

        if (Platform.getLAF() == Platform.LAF_AQUA) {
            send.putClientProperty("JButton.buttonType", "icon");
        }

        send.addFocusListener(focusTracker);

        Dimension prefSize = send.getPreferredSize();

        // The button is widened to at least 55 pixels while keeping its natural height.
        if (prefSize.width < 55) {
            send.setPreferredSize(new Dimension(55, prefSize.height));
        }

        send.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                send_actionPerformed(e);
            }

        });

        // Minimum and preferred sizes are both 225x200.
        setMinimumSize(new Dimension(225, 200));
        setPreferredSize(new Dimension(225, 200));
        sendToPanel.setLayout(sendToLayout);

        // Conversation pane context menu:
        conversationFontMenu = new CPopupMenu();
        conversationFontMenu.add(makeBiggerItem(conversationResizer));
        conversationFontMenu.add(makeSmallerItem(conversationResizer));
        conversationFontMenu.add(makeRestoreDefaultItem(conversationResizer));
        conversationFontMenu.add(makeSizeMenu(conversationResizer));
        conversation.addMouseListener(new PopupGestureHandler(conversationFontMenu));

        // hyperlink mouse listeners
        HyperlinkMouseHandler mouseHandler = new HyperlinkMouseHandler();
        conversation.addMouseMotionListener(mouseHandler);
        conversation.addMouseListener(mouseHandler);

        toLabel.setText(" " + i18n.getString(StringsProperties.DIRECTMSGBEAN_TOLABEL) + " ");
        toLabel.setLabelFor(sendTo);

        // The editor's scroll pane starts at 388x24, about one line tall.
        msgScroll.setPreferredSize(new Dimension(388, 24));

        Border brdr = msgScroll.getBorder();

        if (Platform.getLAF() == Platform.LAF_AQUA) {
            try {
                Class correctedBorder = null;
                String clssName = brdr.getClass().getName();

                if (clssName.equals("apple.laf.AquaScrollListBorder")) {
                    correctedBorder = Class.forName("com.dormelio.gui.macosx.CAquaScrollListBorder");
                } else if (clssName.equals("apple.laf.CUIAquaScrollRegionBorder")) {
                    correctedBorder = Class.forName("com.dormelio.gui.macosx.CAquaScrollRegionBorder");
                }

                if (correctedBorder != null) {
                    msgScroll.setBackground(null);
                    msgScroll.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), (Border) correctedBorder.newInstance()));
                    msgEditor.addFocusListener(new FocusListener() {
                        public void focusGained(FocusEvent e) {
                            msgScroll.repaint();
                        }

                        public void focusLost(FocusEvent e) {
                            msgScroll.repaint();
                        }
                    });
                }

            } catch (Throwable error) {
            }
        }

        // The combo starts disabled. updateState enables it from the floor state and playback.
        sendTo.setEnabled(false);
        sendTo.setMaximumRowCount(5);
        sendTo.setToolTipText(i18n.getString(StringsProperties.DIRECTMSGBEAN_TOTIP));
        sendTo.addFocusListener(focusTracker);

        // Hidden until updateState finds that this client holds the chair.
        announce.setVisible(false);
        announce.setIcon(i18n.getIcon("DirectMsgBean.announceIcon"));
        announce.setPreferredSize(new Dimension(20, 20));
        announce.setMinimumSize(new Dimension(20, 20));
        announce.setMaximumSize(new Dimension(20, 20));
        announce.setToolTipText(i18n.getString(StringsProperties.DIRECTMSGBEAN_ANNOUNCETIP));
        announce.setBorderPainted(false);
        announce.setFocusable(true);

        // Hidden until the directMessagingMonitored property turns it on.
        eyeball.setVisible(false);
        eyeball.setIcon(i18n.getIcon("DirectMsgBean.eyeballIcon"));
        eyeball.setPreferredSize(new Dimension(20, 20));
        eyeball.setToolTipText(i18n.getString(StringsProperties.DIRECTMSGBEAN_EYEBALLTIPOFFLINE));

        filterPanel.setLayout(filterLayout);

        Border inner = BorderFactory.createEmptyBorder(0, 3, 0, 0);
        Border border = BorderFactory.createCompoundBorder(filterBorder, inner);
        filterPanel.setBorder(border);
        filterPanel.setBackground(null);
        filterLabel.setText(i18n.getString(StringsProperties.DIRECTMSGBEAN_FILTERLABEL));
        filterLabel.setLabelFor(filterSelector);
        // These three fixed entries match the initial nFixedFilters of 3. Participant names are
        // kept sorted below them.
        filterSelector.addItem(ALL);
        filterSelector.addItem(PUBLIC);
        filterSelector.addItem(PRIVATE);
        filterSelector.setToolTipText(i18n.getString(StringsProperties.DIRECTMSGBEAN_FILTERTIP));
        filterSelector.setMaximumSize(new Dimension(32767, 25));
        filterSelector.setSelectedItem(ALL);
        // A combo selection change fires one deselect and one select event. setFilter therefore
        // runs for the old item and then the new one, and the new one ends up applied.
        filterSelector.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                setFilter((String) e.getItem());
            }

        });

        showTimes.setIcon(i18n.getIcon("DirectMsgBean.timeIcon"));
        showTimes.setPreferredSize(new Dimension(20, 20));
        showTimes.setToolTipText(i18n.getString(StringsProperties.DIRECTMSGBEAN_TIMETIP));
        // Toggling times rebuilds the display, because times are written into the document as each
        // message is appended.
        showTimes.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                showTimes_itemStateChanged(e);
            }

        });
        showTimes.setFocusable(true);

        controlPanel.setLayout(controlLayout);
        controlPanel.add(msgPanel, BorderLayout.CENTER);
        controlPanel.add(sendToPanel, BorderLayout.SOUTH);
        lowerPanel.add(controlPanel, BorderLayout.CENTER);

        msgPanel.setLayout(msgLayout);

        // The send row uses one shared constraints object. The send button and the label are sized
        // to fit, the combo takes all spare width, and the announce toggle and eyeball follow. The
        // eyeball keeps the 5-pixel left inset set for announce.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weightx = 0;

        // On Aqua before 10.5, wrap the Send button in a panel with a
        // negative top inset.
        if (Platform.getLAF() == Platform.LAF_AQUA && !Platform.checkOSVersion(202, "10.5+")) {
            JPanel sendPanel = new JPanel(new BorderLayout(0, 0));
            sendPanel.add(send, BorderLayout.CENTER);
            sendPanel.setBorder(BorderFactory.createEmptyBorder(-4, 0, 0, 0));
            sendToPanel.add(sendPanel, gbc);
        } else {
            sendToPanel.add(send, gbc);
        }

        gbc.gridx = 1;
        gbc.weightx = 0;
        sendToPanel.add(toLabel, gbc);
        gbc.gridx = 2;
        gbc.weightx = 100;
        sendToPanel.add(sendTo, gbc);
        gbc.gridx = 3;
        gbc.weightx = 0;
        gbc.insets.left = 5;
        sendToPanel.add(announce, gbc);
        gbc.gridx = 4;
        gbc.weightx = 0;
        gbc.insets.left = 5;
        sendToPanel.add(eyeball, gbc);
        commonPanel.add(filterPanel, BorderLayout.NORTH);
        upperPanel.add(commonPanel, BorderLayout.CENTER);

        // The filter row gets fresh constraints so the send row's insets do not carry over: the
        // label, then the wide filter combo, then the times toggle.
        gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.insets.left = 0;
        filterPanel.add(filterLabel, gbc);
        gbc.gridx = 1;
        gbc.weightx = 100;
        gbc.insets.left = 5;
        filterPanel.add(filterSelector, gbc);
        gbc.gridx = 2;
        gbc.weightx = 0;
        gbc.insets.left = 5;
        filterPanel.add(showTimes, gbc);

        // Select initial send mode:
        getSendToModel().setSelectedItem(getSendToModel().getToChairs());

        add(splitter, BorderLayout.CENTER);

        splitter.setBorder(BorderFactory.createEmptyBorder());
        splitter.setUI(new SplitterUI(this));

        // The divider is 3 pixels on Aqua and 7 elsewhere.
        if (Platform.getLAF() == Platform.LAF_AQUA) {
            splitter.setDividerSize(3);
        } else {
            splitter.setDividerSize(7);
        }
        splitter.setResizeWeight(1d);

        // Aux(iliary) controller button setup
        auxSelector.setSelected(false);

        String auxTip = i18n.getString(StringsProperties.DIRECTMSGBEAN_AUXSELECTORHIDDENTIP);
        auxSelector.setToolTipText(auxTip);
        auxSelector.setIcon(auxIcon);
        // The button shows the unseen count as text right next to its icon, in a font 1.5 points
        // smaller than the default.
        auxSelector.setText("" + nUnseen);
        auxSelector.setIconTextGap(0);
        auxSelector.setMargin(new Insets(0, 0, 0, 0));

        Font auxFont = auxSelector.getFont();

        auxSelector.setFont(auxFont.deriveFont(auxFont.getSize() - 1.5f));

        // This listener runs on every change to the button's model and acts on the current
        // selected state. It does nothing until a module is set and an auxiliary controller
        // implementation is found.
        auxSelector.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent ev) {
                if (module == null) {
                    return;
                }

                AuxiliaryControllerAPI auxapi = (AuxiliaryControllerAPI) Imps.findBest(AuxiliaryControllerAPI.class);

                if (auxapi == null) {
                    return;
                }

                if (auxSelector.isSelected()) {
                    // commonPanel leaves upperPanel only when the auxiliary area is already
                    // showing. Otherwise it is only handed to the controller.
                    if (auxapi.isAuxiliaryShowing()) {
                        showInAuxCon();
                    }

                    auxapi.setAuxiliaryContent(module, commonPanel);
                    String tip = i18n.getString(StringsProperties.DIRECTMSGBEAN_AUXSELECTORSHOWNTIP);
                    auxSelector.setToolTipText(tip);
                } else {
                    auxapi.removeAuxiliaryContent(module, commonPanel);
                    String tip = i18n.getString(StringsProperties.DIRECTMSGBEAN_AUXSELECTORHIDDENTIP);
                    auxSelector.setToolTipText(tip);
                }
            }

        });
    }

    /**
     * The document limits input to MAX_MESSAGE_LENGTH characters. Input past the limit makes the
     * editor flash.
     */
    private Document makeFixedDocument() {
        return new FixedDocument(MAX_MESSAGE_LENGTH, new LimitListener() {
            public void overLimit() {
                msgEditor.requestFlash();
            }

        });
    }

    private void displayAnnouncement(DirectMessage message) {
        // The header carries the sender name and the message time, followed by a newline and the
        // message body.
        String hdr = i18n.getString(StringsProperties.DIRECTMSGBEAN_ANNOUNCEMESSAGE, new Object[]{message.getOriginator().getName(), msgTimeFormat.format(message.getTimestamp())});
        module.postAnnouncement(hdr + "\n" + message.getText());
    }

    /**
     * Names are inserted after the fixed entries, which include the two selection entries while a
     * selector is present.
     */
    void checkFilter(Address addr) {
        insertName(filterSelector, nFixedFilters, addr.getName());
    }

    /**
     * Recount the unseen messages in
     * <code>chat</code>.
     */
    public boolean updateUnseen() {
        boolean result = false;
        Debug.lockEnter(this, "setUnseen", "chatLock", chatLock);
        synchronized (this.chatLock) {
            int counter = messages.countUnseen((isBeanShowing || isAuxShowing));

            if (nUnseen != counter) {
                nUnseen = counter;
                result = true;
            }
        }
        Debug.lockLeave(this, "setUnseen", "chatLock", chatLock);

        return result;
    }

    /**
     * Update the unseen warning. Assume
     * <code>chat</code> is up-to-date.
     */
    void setUnseen() {
        // Read unseen count
        Debug.lockEnter(this, "setUnseen", "chatLock", chatLock);
        int unseenCount;
        synchronized (this.chatLock) {
            unseenCount = nUnseen;
        }
        Debug.lockLeave(this, "setUnseen", "chatLock", chatLock);


        if (unseenCount > 0) {
            filterPanel.setBackground(Color.PINK);

            String tip = i18n.getString(StringsProperties.DIRECTMSGBEAN_FILTERWARNINGTIP);
            filterPanel.setToolTipText(tip);
            flasher.scheduleEvery(1000L);
        } else {
            flasher.cancel();
            filterPanel.setToolTipText(null);
            filterPanel.setBackground(null);

            swingRunner.invokeLater(new Runnable() {
                public void run() {
                    auxSelector.setIcon(auxIcon);
                }
            });
        }

        filterBorder.setFlagged(unseenCount > 0);

        auxSelector.setText("" + unseenCount);
    }

    /**
     * Append <code>msg</code> to the display and update the scroll position.
     */
    private void append(DirectMessage msg) {
        append(msg, true);
    }

    /**
     * Append <code>msg</code> to the display, marking it included and
     * tracking whether it has been seen.
     *
     * @param updateScrollPos Specifies whether the scroll position should be
     * updated.
     */
    private void append(DirectMessage msg, boolean updateScrollPos) {

        // The chair is fetched before taking chatLock and is used below to decide how the message
        // is rendered.
        Chair chair = getChair();

        // Track unseen messages
        Debug.lockEnter(this, "append", "chatLock", chatLock);
        synchronized (this.chatLock) {
            msg.setIncluded(true);

            // A message that was unseen becomes seen here if the bean or aux view is showing. The
            // count never drops below zero.
            if (!msg.isSeen()) {
                if (isBeanShowing || isAuxShowing) {
                    msg.setSeen(true);

                    if (nUnseen > 0) {
                        nUnseen--;
                    }
                }

                setUnseen();
            }
        }
        Debug.lockLeave(this, "append", "chatLock", chatLock);

        // Send the message to the display
        try {
            scrollPositionTracker.syncViewRect();  // Measure before appending

            // The old end of the document marks where the new message begins. The tracker uses it
            // to decide how to scroll.
            int endOfLastMsg = doc.getLength();

            // Times are rendered when the times toggle is on. The last argument is true when the
            // chair is held by more than one participant.
            doc.append(msg, showTimes.isSelected(), chair.getCount() > 1);

            if (updateScrollPos) {
                scrollPositionTracker.updateViewTextEnd(endOfLastMsg);

                Runnable r = new Runnable() {
                    public void run() {
                        scrollPositionTracker.updateScrollPosition();
                    }

                };

                // The scroll update always runs on the event thread, whichever thread called
                // append.
                SwingRunnerSupport.invokeOnEventThread(r);
            }
        } catch (Exception ex) {
            log.exception(this, "append", ex, true);
        }
    }

    /**
     * Empty document and reset counters.
     */
    public void reset() {
        // Stored messages are cleared under the lock. A refilter with no anchor then empties the
        // view and scrolls to the default position.
        synchronized (this.chatLock) {
            messages.clear();
        }
        requestRefilter(null);
    }

    /**
     * Called by the UI thread to put <code>name</code> in its sorted place in
     * <code>box</code>, unless it is already there. <code>nFixed</code> is the
     * number of items which should remain fixed at the top of
     * <code>box</code>. The selection is kept on the same item.
     */
    private void insertName(final JComboBox box, final int nFixed, final String name) {
        // Binary search over the sorted region from nFixed to the end. When the loop ends, lo is
        // the insertion point. With three fixed entries followed by "ann" and "zed", inserting
        // "bob" tests index 3 and then 4, and ends with lo at 4. Comparison uses String.compareTo,
        // so case matters. An existing name returns at once without any change.
        int lo = nFixed;
        int hi = box.getItemCount() - 1;
        int sel = box.getSelectedIndex();

        while (lo <= hi) {
            int mid = (lo + hi) >> 1;
            String entry = (String) box.getItemAt(mid);
            int cmp = entry.compareTo(name);

            if (cmp == 0) {
                return;
            }

            if (cmp > 0) {
                hi = mid - 1;
            } else {
                lo = mid + 1;
            }
        }
        box.insertItemAt(name, lo);

        // A selection at or after the insertion point moves down one place so it stays on the same
        // item. A selection on "zed" at 4 moves to 5.
        if (sel >= lo) {
            ++sel;
        }
        box.setSelectedIndex(sel);
    }

    // ParticipationSelectionListener implementation.

    /**
     * Keep track of which participants are selected.
     */
    public void participantSelectionChanged(ParticipantSelectionEvent e) {
        switch (e.getType()) {
            case 1:
                // Selector added: allow sending to it and add its filters
                selector = e.getParticipantSelector();
                getSendToModel().setExternalAllowed(true);
                // The two selection entries go in just after the fixed ones, at 3 and then 4.
                // nFixedFilters rises to 5, so participant names keep sorting below them.
                filterSelector.insertItemAt(ALL_SELECTED, nFixedFilters++);
                filterSelector.insertItemAt(ANY_SELECTED, nFixedFilters++);
                break;
            case 2:
                selector = null;
                getSendToModel().setExternalAllowed(false);
                filterSelector.removeItem(ALL_SELECTED);
                filterSelector.removeItem(ANY_SELECTED);
                // The two selection entries are removed and the fixed count goes back to 3.
                nFixedFilters -= 2;
                break;
            case 3:
                // Only while the filter follows the selection, its name list is rebuilt from the
                // selected participants' display names before the view is refreshed.
                if (trackingSelection) {
                    ClientInfo[] users = selector.getSelectedParticipants();
                    filter.clearNames();

                    for (int i = 0; i < users.length; ++i) {
                        filter.addName(users[i].getDisplayName());
                    }
                    requestRefilter();
                }
                break;
        }
    }

    /**
     * Only safe to call from the UI thread!
     */
    private void requestRefilter() {
        // Anchors the rebuilt view on the message at the tracked end of the visible text. A
        // negative end means there is no anchor.
        int viewTextEnd = scrollPositionTracker.getViewTextEnd();
        requestRefilter(viewTextEnd >= 0 ? findMsg(viewTextEnd) : null);
    }

    /**
     * Schedule a refilter on the UI thread, showing <code>msgInfo</code>
     * afterwards if it is not <code>null</code>.
     */
    private void requestRefilter(final MsgInfo msgInfo) {
        swingRunner.invokeLater(new Runnable() {
            public void run() {
                refilter(msgInfo);
            }

        });
    }

    /**
     * Rebuild the displayed document from the stored messages in
     * <code>messages</code> using the current filter, then show the
     * <code>MsgInfo</code> referred to by
     * <code>show</code> if it's not
     * <code>null</code>. Only safe be called from the UI thread!
     */
    private void refilter(MsgInfo show) {
        // Clears the document and replays every stored message through the current filter, holding
        // chatLock throughout. Start and finish offsets are reset for every entry, so findMsg
        // stays correct. Messages the filter hides are marked not included, while status lines are
        // always shown. append is called with false, so scrolling happens once at the end instead
        // of once per message.
        Debug.lockEnter(this, "refilter", "chatLock", chatLock);
        synchronized (this.chatLock) {
            try {
                doc.clear();
            } catch (BadLocationException ex) {
                LogSupport.exception(this, "refilter", ex, true);
            }

            Iterator<MsgInfo> it = messages.iterator();

            while (it.hasNext()) {
                MsgInfo mi = it.next();
                mi.setStart(doc.getLength());

                if (mi.getTxt() == null) {
                    if (filter.showMessage(mi.getMsg())) {
                        append(mi.getMsg(), false);
                    } else {
                        mi.getMsg().setIncluded(false);
                    }
                } else {
                    try {
                        doc.appendJoinOrLeaveEvent(mi);
                    } catch (Exception ex) {
                        LogSupport.exception(this, "channelStateChanged", ex, true);
                    }
                }
                mi.setFinish(doc.getLength() - 1);
            }
        }
        Debug.lockLeave(this, "refilter", "chatLock", chatLock);
        repaint();

        // The anchor message is scrolled into view if there is one. Otherwise the tracker simply
        // refreshes its scroll position.
        if (show != null) {
            requestShowMsg(show);
        } else {
            Runnable r = new Runnable() {
                public void run() {
                    scrollPositionTracker.updateScrollPosition();
                }

            };
            swingRunner.invokeLater(r);
        }
    }

    /**
     * Tell the
     * <code>DirectMsgFilter</code> which privacy filter page to use. Possible
     * arguments: One name out of <code>getModel()</code>, or
     * <code>ALL</code>, <code>ALL_SELECTED</code>,
     * <code>ANY_SELECTED</code>.
     */
    public void setFilter(String selected) {
        // The filter reports whether the chosen page follows the participant selection. That
        // result decides whether later selection events refilter.
        trackingSelection = filter.setFilter(selected, selector);

        requestRefilter();
    }

    /**
     * Sends a string to the default recipients
     */
    public void sendURL(String url) {
        // Sends the URL to everyone, without announcing, and resets the announce toggle.
        send(getSendToModel().getToAll(), url, false, true);
    }

    /**
     * Broadcast a line of text, without end-of-line.
     */
    private void processInput(String input) {
        // Uses the current combo target and the announce toggle's state.
        send((String) sendTo.getSelectedItem(), input, announce.isSelected(), true);
    }

    /**
     * Send a line of text to the right people, without end-of-line. Return value
     * is whether it successfully got sent.
     */
    public boolean send(String item, String text, boolean announce, boolean handleUI) {
        // The editor is cleared before any check, so the text is gone even when the send then
        // fails. A missing target reports an error only when there is no attendee server or the
        // clerk is echoing. The method returns true once the message has been handed to the
        // terminal.
        Chair chair = getChair();
        msgEditor.setText("");
        checkActive();

        if (item == null) {
            if (getAttendeeServer() == null || this.attendeeClerk.isEchoingData()) {
                this.errorHandler.reportError(i18n.getString(StringsProperties.DIRECTMSGBEAN_NOSELECTION), i18n.getString(StringsProperties.DIRECTMSGBEAN_CANTSENDTITLE));
            }
            return false;
        }

        ToSelection addressee = null;

        // Targets are matched in a fixed order: all rooms, all, chairs, then the selection when a
        // selector exists. Any other item is treated as a visible client name, and an unknown name
        // returns false without an error.
        if (item.equals(getSendToModel().getToAllRooms())) {
            addressee = new ToAllRooms();
        } else if (item.equals(getSendToModel().getToAll())) {
            addressee = new ToAll();
        } else if (item.equals(getSendToModel().getToChairs())) {
            addressee = new ToChairs(chair, errorHandler, getSendToModel().getToChairs(), i18n);
        } else if (item.equals(getSendToModel().getToSelected()) && selector != null) {
            ToSelected to = new ToSelected(selector.getSelectedParticipants(), chair, client);
            to.initErrorHandler(errorHandler);
            to.initI18n(i18n);
            addressee = to;
        } else {

            ClientInfo ci = clients.getVisible(item);

            if (ci == null) {
                return false;
            }
            addressee = new ToClient(ci);
        }

        terminal.send(addressee, text, announce, errorHandler);

        if (handleUI) {
            this.announce.setSelected(false);
        }

        return true;
    }

    private Chair getChair() {
        return chairProtocol.fetchChair(clients);
    }

    /**
     * Registers the terminal with the base class as well as keeping it here, and passes it the
     * shared length cap.
     */
    @Inject
    public void initTerminal(DirectMsgTerminal terminal) {
        super.setTerminal(terminal);
        this.terminal = terminal;
        terminal.setMaxMsgLength(MAX_MESSAGE_LENGTH);
    }

    @Inject
    public void initErrorHandler(ErrorHandler errHandler) {
        this.errorHandler = errHandler;
    }

    /**
     * Empty the message editor.
     */
    public void selectionInvalidated(SelectionInvalidationEvent e) {
        this.msgEditor.setText("");
        checkActive();
    }

    void send_actionPerformed(ActionEvent e) {
        processInput(msgEditor.getText());
    }

    /**
     * Given some state change, call out the necessary UI actions. Assume this
     * setup depends on knowledge gleaned from
     * <code>jinx</code>.
     */
    private void updateState() {
        // Runs on the UI thread. demoting is true when the announce toggle is visible but this
        // client no longer holds the chair. broadcast is true only when demoting, or when the
        // combo is disabled, and the editor is empty as well. Playback turns off the combo, the
        // send button and the editor.
        swingRunner.invokeLater(new Runnable() {
            public void run() {
                boolean demoting = false;

                if (clients != null) {
                    Chair chair = ChairProtocol.getChair(clients);
                    demoting = (announce.isVisible() && !chair.isMe());
                }

                boolean broadcast = false;

                if (demoting || !sendTo.isEnabled()) {
                    broadcast = (msgEditor.getText() == null || msgEditor.getText().length() == 0);
                }

                boolean playback = isPlayback();
                getSendToModel().setEnabled(enabled, broadcast);
                sendTo.setEnabled(enabled && !playback);
                send.setEnabled(terminal.isConnected() && !playback);
                msgEditor.setEnabled(!playback);

                Component focusOwner = focusTracker.getFocusOwner();

                // If the control that last had focus is now disabled, focus moves to the
                // conversation pane so it does not stay on a dead control.
                if (focusOwner != null && !focusOwner.isEnabled()) {
                    conversation.requestFocus();
                }

                boolean vis = false;

                if (clients != null) {
                    Chair chair = ChairProtocol.getChair(clients);
                    vis = chair.isMe();
                }
                // Only the chair sees the announce toggle. Hiding it also clears it, so a later
                // send cannot be an announcement by accident.
                announce.setVisible(vis);

                if (!vis) {
                    announce.setSelected(false);
                }

                if (module != null) {
                    module.updateState(terminal.isConnected(), playback);
                }
            }

        });
    }

    /**
     * Typing while the editor lacks focus pulls focus to the panel and then into the editor.
     */
    public void message_keyTyped(KeyEvent e) {
        if (!msgEditor.hasFocus()) {
            requestFocus();
            msgEditor.requestFocus();
        }

        checkActive();
    }

    public void message_keyPressed(KeyEvent e) {
        checkActive();
    }

    /**
     * Does nothing while disconnected. Otherwise it runs on the UI thread and writes
     * directMessagingActive only when its value would change. Text of only spaces, such as "   ",
     * counts as empty, so it clears the flag.
     */
    private void checkActive() {
        if (!client.isConnected()) {
            return;
        }

        swingRunner.invokeLater(new Runnable() {
            public void run() {
                String text = msgEditor.getText();
                ClientList clients = getClientList();
                ClientInfo ci = clients.getMyClient();

                if (ci == null) {
                    return;
                }
                boolean active = ci.getProperty("directMessagingActive", false);
                // whitespace doesn't count as input
                boolean empty = (text == null || text.trim().equals(""));

                if (active && empty) {
                    ci.setProperty("directMessagingActive", false);
                } else if (!active && !empty) {
                    ci.setProperty("directMessagingActive", true);
                }
            }

        });
    }

    /**
     * Previous user-selected filename may be used as default to save on return.
     */
    public void save() {
        boolean saved = false;
        DirectMsgFileFilter directMsgFilter = new DirectMsgFileFilter();
        FileSaveDialog chooser = getFileSaveDialog(fileToSave);

        // Clean Direct Messaging's file filter default setup:
        chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
        chooser.setFileFilter(directMsgFilter);
        chooser.setRequiredSuffix(directMsgFilter, "txt");

        while (!saved) {
            // The last file's folder is reused, and the file itself is preselected only if it
            // still exists as a plain file.
            if (fileToSave != null) {
                chooser.setCurrentDirectory(fileToSave);

                if (fileToSave.isFile()) {
                    chooser.setSelectedFile(fileToSave);
                    chooser.ensureFileIsVisible(fileToSave);
                }
            } else {
                chooser.setCurrentDirectory(Platform.getDefaultDir());
            }

            chooser.setDialogTitle(i18n.getString(StringsProperties.DIRECTMSGBEAN_SAVEDIALOGTITLE));

            // Anything but approval cancels the save
            if (chooser.showSaveDialog(getAppFrame()) != 0) {
                return;
            }

            fileToSave = chooser.getSelectedFile();

            if (fileToSave == null) {
                saved = false;
                return;
            }

            if (fileToSave.isDirectory()) {
                saveErrorClerk.showSaveToDirError(fileToSave);
                continue;
            }

            try {
                saved = saveClerk.save(fileToSave, conversation.getDocument());
            } catch (Exception e) {
                if (!saveErrorClerk.showSaveErrorRetry(fileToSave, e)) {
                    return;
                }
            }
        }
    }

    /**
     * Call
     * <code>refilter</code> with the message found just above the bottom
     * left corner of the visible window.
     */
    public void showTimes_itemStateChanged(ItemEvent e) {
        // Finds the message just inside the bottom-left corner of the view, then rebuilds around
        // it so it stays in view. For a visible rectangle (0,100,300,200), the probe point is
        // (5,295).
        Rectangle r = conversation.getVisibleRect();
        Point p = new Point(r.x + 5, r.y + r.height - 5);
        long idx = conversation.viewToModel(p);
        MsgInfo msg = findMsg(idx);

        requestRefilter(msg);
    }

    /**
     * Return the <code>MsgInfo</code> whose included text is in the document
     * location
     * <code>idx</code>, or
     * <code>null</code> if this
     * <code>idx</code> is out of range.
     */
    MsgInfo findMsg(long idx) {
        // Looks up the message under chatLock, relying on the offsets that append and refilter
        // recorded.
        synchronized (this.chatLock) {
            return messages.find(idx);
        }
    }

    /**
     * Make the "Make Bigger" menu item appropriate for a bean or edit text
     */
    private JMenuItem makeBiggerItem(final ResizeableText textItem) {
        JMenuItem item = new CMenuItem(i18n.getString(StringsProperties.DIRECTMSGBEAN_MAKEBIGGER));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ev) {
                // Moves one step up from the nearest listed size. For example, a size at index 3
                // becomes the size at index 4. Make Smaller below steps down the same way.
                int ix = fontClerk.lookupNearestFontIndex(textItem.getTextSize()) + 1;
                textItem.setTextSize(fontClerk.getFontSizeString(ix));
            }

        });

        return item;
    }

    /**
     * Make the "Make Smaller" menu item for the popup menu appropriate for a
     * bean or edit text
     */
    JMenuItem makeSmallerItem(final ResizeableText textItem) {
        JMenuItem item = new CMenuItem(i18n.getString(StringsProperties.DIRECTMSGBEAN_MAKESMALLER));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                int ix = fontClerk.lookupNearestFontIndex(textItem.getTextSize()) - 1;
                textItem.setTextSize(fontClerk.getFontSizeString(ix));
            }

        });

        return item;
    }

    /**
     * Make the "Use Default Font" menu item for the popup menu appropriate for
     * a bean or edit text
     */
    JMenuItem makeRestoreDefaultItem(final ResizeableText textItem) {
        JMenuItem item = new CMenuItem(i18n.getString(StringsProperties.DIRECTMSGBEAN_RESTOREDEFAULT));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                textItem.setDefaultTextSize();
            }

        });

        return item;
    }

    /**
     * Make the font size submenu appropriate for a bean or edit text
     */
    JMenu makeSizeMenu(final ResizeableText textItem) {
        // Every size item uses its size string as its action command, so one listener applies
        // whichever item was chosen.
        ActionListener act = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                textItem.setTextSize(ev.getActionCommand());
            }

        };
        JMenu sizeMenu = new CMenu(i18n.getString(StringsProperties.DIRECTMSGBEAN_FONTSIZE));

        for (String fontSize : fontClerk.getSizeStrings()) {
            JMenuItem item = new JMenuItem(fontSize);
            item.setActionCommand(fontSize);
            item.addActionListener(act);

            sizeMenu.add(item);
        }

        // The listener gets the menu, the text it controls, both icons and the font clerk, and is
        // attached to the submenu's popup.
        SizeMenuListener sml = new SizeMenuListener(sizeMenu, textItem);
        sml.initBlankIcont(i18n.getIcon("DirectMsgModule.blankIcon"));
        sml.initCheckMarkIcon(i18n.getIcon("DirectMsgModule.checkIcon"));
        sml.initFontClerk(fontClerk);

        sizeMenu.getPopupMenu().addPopupMenuListener(sml);

        return sizeMenu;
    }

    // Accessors for Display Text menu

    JMenuItem makeConversationBiggerItem() {
        // Each call builds a new component, so every menu that includes one gets its own instance.
        return makeBiggerItem(conversationResizer);
    }

    JMenuItem makeConversationSmallerItem() {
        return makeSmallerItem(conversationResizer);
    }

    JMenuItem makeConversationRestoreDefaultItem() {
        return makeRestoreDefaultItem(conversationResizer);
    }

    JMenu makeConversationSizeMenu() {
        return makeSizeMenu(conversationResizer);
    }

    // Accessors for Send Text menu

    JMenuItem makeControlBiggerItem() {
        return makeBiggerItem(controlResizer);
    }

    JMenuItem makeControlSmallerItem() {
        return makeSmallerItem(controlResizer);
    }

    JMenuItem makeControlRestoreDefaultItem() {
        return makeRestoreDefaultItem(controlResizer);
    }

    JMenu makeControlSizeMenu() {
        return makeSizeMenu(controlResizer);
    }

    /**
     * Create a save menu to show the "Save Conversation As..." menu item.
     */
    JMenuItem makeSaveMenu() {
        // The item runs save, which shows the dialog and loops until a save succeeds or the user
        // cancels.
        CMenuItem menu = new CMenuItem(i18n.getString(StringsProperties.DIRECTMSGMODULE_CONVERSATION));

        menu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                save();
            }

        });

        return menu;
    }

    /**
     * Make the "Display Text" menu item.
     */
    JMenu makeDisplayFontMenu() {
        JMenu menu = new CMenu(i18n.getString(StringsProperties.DIRECTMSGMODULE_DISPLAYTEXTMENU));

        menu.add(makeConversationBiggerItem());
        menu.add(makeConversationSmallerItem());
        menu.add(makeConversationRestoreDefaultItem());
        menu.add(makeConversationSizeMenu());

        return menu;
    }

    /**
     * Make the "Send Text" menu item.
     */
    JMenu makeSendFontMenu() {
        JMenu menu = new CMenu(i18n.getString(StringsProperties.DIRECTMSGMODULE_CONTROLTEXTMENU));

        menu.add(makeControlBiggerItem());
        menu.add(makeControlSmallerItem());
        menu.add(makeControlRestoreDefaultItem());
        menu.add(makeControlSizeMenu());

        return menu;
    }

    /**
     * Make the "Enter Direct Message" menu item.
     */
    JMenuItem makeEnterMenu() {
        CMenuItem enterMenu = new CMenuItem(i18n.getString(StringsProperties.DIRECTMSGMODULE_ENTERMENUITEM));

        // Bound to the platform shortcut modifier plus M, and created disabled. When chosen, it
        // moves focus to the editor through setFocus.
        enterMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        enterMenu.setEnabled(false);
        enterMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setFocus();
            }

        });

        return enterMenu;
    }

    /**
     * Load settings from the given
     * <code>Preferences</code>.
     */
    public void loadPreferences(String prefix, Preferences preferences) {
        // The display size defaults to the clerk's default, and the editor size falls back to its
        // resizer default.
        String setting = preferences.getSetting(prefix + DISPLAY_FONT_PROP, String.valueOf(fontClerk.getDefaultFontSize()));

        this.setFontSize(setting);

        setting = preferences.getSetting(prefix + EDIT_FONT_PROP);

        if (setting != null) {
            controlResizer.setTextSize(setting);
        } else {
            controlResizer.setDefaultTextSize();
        }

        setting = preferences.getSetting(prefix + DIVIDER_POS_PROP);

        if (setting != null) {
            try {
                // A stored value that does not parse is logged and treated as -1, meaning no
                // divider position was loaded.
                initDividerPos = Integer.parseInt(setting);
            } catch (Throwable error) {
                initDividerPos = -1;
                log.message(this, "loadPreferences", "Divider location property: " + setting + "\n" + Debug.getStackTrace(error));
            }
        }
        messageReceivedAlert.loadPreferences(preferences);
    }

    /**
     * Store settings into the given
     * <code>Preferences</code>.
     */
    public void savePreferences(String prefix, Preferences preferences) {
        // The display size is saved in its parsed numeric form. The editor size is saved
        // unclamped, and the divider is saved where it sits now.
        preferences.setSetting(prefix + DISPLAY_FONT_PROP, fontSize);

        preferences.setSetting(prefix + EDIT_FONT_PROP, controlResizer.getTextSize());

        preferences.setSetting(prefix + DIVIDER_POS_PROP, splitter.getDividerLocation());
        messageReceivedAlert.savePreferences(preferences);
    }

    public Component getInitialFocusComponent() {
        return msgEditor;
    }

    /**
     * A size string that cannot be parsed stores the default size and returns without touching the
     * document. Otherwise the size is clamped and compared with the document's normal size. For
     * example, a normal size of 12 and a request for "14" gives a delta of +2, which restyles the
     * document and rebuilds the display. A delta of zero does nothing.
     */
    private void setFontSize(String size) {
        // Calculate the numeric size:
        try {
            this.fontSize = fontClerk.getFontSize(size);
        } catch (Exception e) {
            this.fontSize = fontClerk.getDefaultFontSize();

            return;
        }

        int newFontSize = FontUtils.getAcceptableFontSize(fontSize);
        int fontDelta = newFontSize - doc.getNormalFontSize();

        if (fontDelta == 0) {
            return;
        }

        doc.adjustFontSize(fontDelta);

        if (DirectMsgDebug.FONT.show()) {
            log.message(this, "setFontSize", "Changed normalStyle: " + doc.debugNormalStyle());
        }

        requestRefilter(null);
        conversation.repaint();
    }

    /**
     * Optional setter. Without it, getMsgProtocol builds a default protocol the first time it is
     * needed.
     */
    public void intMsgProtocol(DirectMsgProtocol protocol) {
        msgProtocol = protocol;
    }

    private DirectMsgProtocol getMsgProtocol() {
        if (msgProtocol == null) {
            msgProtocol = new DirectMsgProtocol(false, false);
        }

        return msgProtocol;
    }

    /**
     * Show the exit message and pass it to the attendee service.
     */
    public void goodbye(Date time) {
        // The exit line shows the date in long form and the time in short form. It is shown like a
        // status line and also passed to the attendee service with its timestamp.
        String exitMsg = i18n.getString(StringsProperties.DIRECTMSGBEAN_EXITMSG, new Object[]{joinDateFormat.format(time),
                            joinTimeFormat.format(time)});
        requestUpdateUiWithIncomingMsg(messages.makeMsgInfo(exitMsg));

        if (getAttendeeServer() != null) {
            this.getAttendeeServer().setTime(time.getTime());
            this.getAttendeeServer().setText((short) -2, exitMsg);
        }
    }

    /**
     * Store a received message, show it and notify about it.
     */
    public void messageRecieved(DirectMessage msg) {
        MsgInfo mi;

        Debug.lockEnter(this, "onChannelData", "chatLock", chatLock);
        // The new message is counted as unseen up front. append lowers the count again if a view
        // is showing when the message is displayed.
        synchronized (this.chatLock) {
            mi = messages.makeMsgInfo(msg);
            ++nUnseen;
        }
        Debug.lockLeave(this, "onChannelData", "chatLock", chatLock);
        requestUpdateUiWithIncomingMsg(mi);
        // Notification happens right away on this thread, while the display update is queued for
        // the UI thread.
        updateNotificationsWithIncomingMsg(mi);

        // The alert sounds only for messages from other participants.
        if (!msg.isFromMe()) {
            messageReceivedAlert.playCustomSound();
        }
    }

    /**
     * Show the join message and pass it to the attendee service.
     */
    public void welcome(Date time) {
        // Built and delivered the same way as the exit line in goodbye, using the join string.
        String joinMsg = i18n.getString(StringsProperties.DIRECTMSGBEAN_JOINMSG, new Object[]{joinDateFormat.format(time), joinTimeFormat.format(time)});
        requestUpdateUiWithIncomingMsg(messages.makeMsgInfo(joinMsg));

        if (getAttendeeServer() != null) {
            this.getAttendeeServer().setTime(time.getTime());
            this.getAttendeeServer().setText((short) -2, joinMsg);
        }
    }

    public void connectionChanged(boolean connected) {
        updateState();
    }

    /**
     * Check if an AttendeeService object is hooked up.
     */
    private AttendeeService getAttendeeServer() {
        // The text module is registered the first time capture is found active. After that the
        // same server is returned even if capture later stops.
        if (attendeeServer == null && attendeeClerk.isCapturingData()) {
            attendeeServer = attendeeClerk.registerTextModule("Chat", "Chat", this, this,
                    i18n.getIcon("DirectMsgBean.thinClientIcon"),
                    (byte) 4, (byte) 60);
        }

        return attendeeServer;
    }

    @Inject
    public void initFilter(DirectMsgFilter filter) {
        this.filter = filter;
    }

    @Inject
    public void initScrollPositionTracker(ScrollPositionTracker spt) {
        this.scrollPositionTracker = spt;
    }

    private void showMsg(final MsgInfo show) {
        synchronized (chatLock) {
            // With no stored messages there is nothing to show. Otherwise the tracker is told
            // whether the anchor is the last stored message.
            if (messages.isEmpty()) {
                return;
            }
            scrollPositionTracker.showMsg(show, show == messages.getLast());
        }
    }

    private void requestShowMsg(final MsgInfo show) {
        // Deferred to the UI thread, after the refilter has finished rebuilding the document.
        swingRunner.invokeLater(new Runnable() {
            public void run() {
                showMsg(show);
            }

        });
    }

}
