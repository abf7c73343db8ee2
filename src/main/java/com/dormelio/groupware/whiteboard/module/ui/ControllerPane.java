/*
 * Builds the whiteboard's main panel and keeps it in step with the shared WhiteboardContext. The
 * panel has a scrolling canvas in the center, the tool slip with scale and keyboard buttons on the
 * west, and the navigator with the follow and roam check boxes on the north. Screen changes go
 * through onGotoScreen, which resolves a UID through the object manager and records it as pending
 * if no model exists yet; otherwise DoGoto runs on the Swing thread to move listeners, rescale the
 * canvas and refill the tool slip. processScaleChange turns the aspect mode and viewport size into
 * the context's X and Y scale factors and the canvas view size. Four ACL terms decide whether the
 * follow and roam check boxes are shown and enabled; the follow and roam state then pick the
 * screen to return to and whether the north panel is tinted pink. Menu items exist only after
 * onSwingInitialized, so code that touches them tests a menu field for null first.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.compatibility.CompatibleUIUtilities;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ModuleUIStatusListener;
import com.dormelio.groupware.whiteboard.ButtonBehaviour;
import com.dormelio.groupware.whiteboard.CanvasChangeListener;
import com.dormelio.groupware.whiteboard.OnlineListener;
import com.dormelio.groupware.whiteboard.ScreenClipboardListener;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLEntry;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.comm.GoToScreen;
import com.dormelio.groupware.whiteboard.conference.GroupManager;
import com.dormelio.groupware.whiteboard.conference.SendFollowInstructor;
import com.dormelio.groupware.whiteboard.dataModel.ACLChangeListener;
import com.dormelio.groupware.whiteboard.dataModel.DataModelListener;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenResolver;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.ACLList;
import com.dormelio.groupware.whiteboard.interfaces.ControllerPaneInterface;
import com.dormelio.groupware.whiteboard.interfaces.ControllerPaneUIInterface;
import com.dormelio.groupware.whiteboard.interfaces.ToolSelectionListener;
import com.dormelio.groupware.whiteboard.module.ProtectedPolicyAPI;
import com.dormelio.groupware.whiteboard.module.WhiteboardBean;
import com.dormelio.groupware.whiteboard.module.WhiteboardModule;
import com.dormelio.groupware.whiteboard.module.ui.dnd.WBNodeSelection;
import com.dormelio.groupware.whiteboard.module.ui.dnd.WBToolPasteHelper;
import com.dormelio.groupware.whiteboard.module.ui.keyboard.KeyBoard;
import com.dormelio.groupware.whiteboard.module.ui.keyboard.KeyboardDialog;
import com.dormelio.groupware.whiteboard.module.ui.menu.AlignDistributeAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ExploreScreensAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ExploreToolsAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ImportWBDAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavExportAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavPrintAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.NewScreenAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.NewScreenGroupAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ScreenPropertiesAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolPropertiesAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolPropertiesDialog;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolPropertiesPanel;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolPropertiesPanelInterface;
import com.dormelio.groupware.whiteboard.module.ui.menu.WBAbstractAction;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.gui.Mnemonic;
import com.dormelio.gui.dnd.DTListener;
import com.dormelio.gui.dnd.DataFlavorManager;
import com.dormelio.gui.dnd.UriListDataFlavor;
import com.dormelio.gui.dnd.XJavaSerializedObjectDataFlavor;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.im.InputMethodRequests;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

/**
 * The primary UI collection for an instance of Whiteboard.  Realizes
 * the ControllerPaneInterface so that other tools and objects can interact
 * usefully with an instance of Whiteboard.
 */
public class ControllerPane
    extends JPanel
    implements ACLChangeListener,
               ACLList,
               ControllerPaneInterface,
               ControllerPaneUIInterface,
               NavigationListener,
               OnlineListener,
               PropertyChangeListener,
               ScreenClipboardListener,
               ScreenResolver,
               ToolSelectionListener,
               ClipboardOwner
{
    /**
     * Package-visible debug switch, fixed at false in this class.
     */
    static final boolean DEBUG = false;

    /**
     * Shared source of the localized strings and icons that this class looks up by key, such as
     * check box texts, tool tips and button icons.
     */
    private static I18n i18n = I18n.create(new Object() {});

    /**
     * Aspect modes kept in aspectMode and read by processScaleChange: FILL_PAGE keeps proportions
     * using the smaller of the two scales, FILL_WIDTH and FILL_HEIGHT scale to one axis and scroll
     * along the other, and FILL_SCREEN scales each axis on its own.
     */
    public static final int FILL_PAGE = 0;
    public static final int FILL_WIDTH = 1;
    public static final int FILL_HEIGHT = 2;
    public static final int FILL_SCREEN = 3;

    /** Contains the <i>current</i> screen that is "canvas." */
    private Canvas canvas;

    /** The scroller provided by Swing */
    private JScrollPane canvasScroller = new JScrollPane();

    /** The viewport from the scroller */
    private JViewport canvasViewport;

    /** This is a flow layout that serves as a base for toolbar portals. */
    private JPanel westControls = new JPanel();

    /**
     * Navigator pane in the center of the north panel; this class passes it the current screen,
     * enable flags, accessibility, background colour and the mouse adapter.
     */
    protected NavigatorPane navControls = null;
    /**
     * Tool palette in the west panel; jbInit also registers it as the handler for most external
     * data flavors, so dropped files, images and text reach it.
     */
    ToolSlip toolSlip       = null;

    /** The panel to manage the container for <code>canvas</code>. */
    private JPanel scrollContainer = new JPanel();

    /**
     * Left-aligned with zero gaps, so the canvas sits at the top-left corner of the scroll
     * container instead of being centred when the view is larger than the canvas.
     */
    private FlowLayout scrollContainerLayout = new FlowLayout();

    /**
     * Holds the navigator in its center and controlPanel in its east; setControllerAnnunciation
     * colours it pink while annunciation is on.
     */
    JPanel northPanel = new JPanel(new BorderLayout());
    /**
     * Holds the tool slip in its center and, at its south, the aspect buttons above the keyboard
     * panel.
     */
    JPanel westPanel = new JPanel(new BorderLayout());
    /**
     * One row of three cells: protected label, follow check box and roam check box, in that order.
     */
    private JPanel controlPanel = new JPanel(new GridBagLayout());
    /**
     * Holds the right-button and keyboard toggles; hidden until enableOneButtonOperation(true)
     * shows it.
     */
    private JPanel keyboardPanel = new JPanel(new BorderLayout());

    /** should be at the south of the contentpane, housing quick edit tools */
    JPanel quickEditorsPanel = null;

    /**
     * Visible only while proprietary whiteboards are enabled through enableProprietaryWhiteboards.
     */
    private JLabel protectedLabel = new JLabel();

    /** Determines to follow the {@link GroupManager.GroupInfo group
        leader}. */
    private JCheckBox followInstructorCheckbox = new JCheckBox();

    /** Determines to allow roaming if the participant is the {@link
        GroupManager.GroupInfo group leader}. */
    private JCheckBox roamCheckbox = new JCheckBox();

    /**
     * Shows or hides the on-screen KeyBoard through KeyboardAction; the keyboard itself is built
     * on the first selection.
     */
    private JToggleButton keyboardButton = new JToggleButton();
    /**
     * Sticky toggle: while selected, isRightButton reports a right-button press for any click,
     * until consumeRightButton clears it.
     */
    private JToggleButton rightButton = new JToggleButton();

    /** Contains all the scale mode toggle buttons */
    private JPanel aspectPanel = new JPanel(new GridLayout(0, 2));

    /** button for no scaling */
    JToggleButton noScale = new JToggleButton();

    /** button to fill the scroller */
    JToggleButton fillPage = new JToggleButton();

    /** button to fill the scroller in the width dimension */
    JToggleButton fillWidth = new JToggleButton();

    /** button to fill the whole scroller */
    JToggleButton fillScreen = new JToggleButton();

    /** maintains scale mode buttons */
    ButtonGroup aspectGroup = new ButtonGroup();

    /** The menubar */
    private JMenuBar menuBar = null;

    /**
     * Menu items and their actions stay null until onSwingInitialized builds them, so every use of
     * them below first checks for null or runs after that call.
     */
    private NewScreenAction newScreenAction = null;
    private JMenuItem newScreenMenu = null;

    private NewScreenGroupAction newScreenGroupAction = null;
    private JMenuItem newScreenGroupMenu = null;

    private JMenuItem navImportMenu = null;
    private NavExportAction navExportAction = null;
    private JMenuItem navExportMenu = null;

    private JMenuItem screenPropertiesMenuItem = null;
    private ScreenPropertiesAction screenPropertiesAction = null;

    private JMenuItem toolPropertiesMenuItem = null;
    private ToolPropertiesAction toolPropertiesAction = null;

    private JMenuItem exploreScreensMenuItem = null;
    private ExploreScreensAction exploreScreensAction = null;
    private JMenuItem exploreToolsMenuItem = null;
    private ExploreToolsAction exploreToolsAction = null;

    private JMenuItem printMenuItem = null;
    private NavPrintAction printAction = null;

    private JMenuItem moveOnscreen = null;

    /** Menu item to align selected tools  */
    private JMenuItem alignToolsMenuItem = null;

    /** The various functions to align tools  */
    private AlignDistributeAction alignToolsAction = null;

    /**
     * Panel taken from toolPropertiesInterface in onSwingInitialized; while it is null the tool
     * slip template calls below do nothing.
     */
    private ToolPropertiesPanel toolPropertiesPanel = null;
    private ToolPropertiesPanelInterface toolPropertiesInterface = null;
    // state value
    private boolean postToolNavigator = false;
    /**
     * Floating tool navigator, created on the first postNavigator(true) and kept afterwards;
     * postToolNavigator records whether it should be showing, so DoGoto can post it again for each
     * new screen.
     */
    private ToolNavigator toolNavigator = null;

    /** The rectangle to use for selections */
    private Rectangle selectionRectangle = new Rectangle();
    private boolean showSelectionRectangle = false;

    /** fetches pseudoKeys and routse them to canvas */
    private KeyBoard keyBoard;

    /** Dispatches mouse events to the canvas */
    private ControllerPaneMouseAdapter mouseAdapter;
    /**
     * Cached accessible flag of the current screen; setWhiteboardAccessible changes it only when
     * the screen's value differs, so the UI refresh runs once per change.
     */
    private boolean whiteboardAccessible = false;
    /**
     * When true, processScaleChange fits the canvas to the viewport according to aspectMode; when
     * false the canvas is drawn at 1:1.
     */
    private boolean autoScale = false;

    /**
     * Tool held for other components through getToolCreche and setToolCreche; this class only
     * stores it.
     */
    private AbstractToolModel toolCreche = null;

    /**
     * UID of a screen that was requested before its model existed; onGotoScreen sets it for an
     * unknown UID and clears it once a screen resolves, and gotoUIScreen looks the UID up again
     * while it is set.
     */
    private Long pendingScreenUID = null;

    /** ACL list management and definitions */
    private HashMap aclMap = new HashMap();
    /**
     * Parent returned by getACLParent; this class never assigns it beyond the null it starts with.
     */
    private ACLList aclParent = null;

    /**
     * Place a checkmark in the checkbox to indicate that the
     * participant is following the group's instructor into and out of
     * screens and participant groups. Uncheck this or a peer or the
     * instructor to allow roaming in groups.
     */
    private ACLTerm followLeaderACL = null;

    /**
     * Place a checkmark in the checkbox to indicate that the
     * participant is be able to enable / disable following into and
     * out of screens and participant groups. Uncheck this or a peer
     * or the instructor to allow roaming in groups.
     */
    private ACLTerm followLeaderAccessACL = null;

    /** Test to see if a participant can roam out of his group */
    private ACLTerm roamAbleACL = null;

    /**
     * Test to see if a participant can roam out of his group. This is
     * controlled by the whiteboard moderator.
     */
    private ACLTerm roamAbleAccessACL = null;

    /**
     * Shared whiteboard state: data model, object manager, ID processor, group manager, data
     * processor and scale factors are all reached through it.
     */
    private WhiteboardContext context = null;

    private KeyboardDialog keyboardDialog = null;

    /**
     * Screen to go back to when roaming stops; set when roaming starts on a non-private screen,
     * when following is turned on, and by gotoConferenceScreen and gotoUIScreen.
     */
    private Long roamReturnScreenUID;
    /**
     * Roam state seen by the last manageRoaming call, so that call can tell a start of roaming
     * from a stop.
     */
    private boolean wasRoaming = false;
    /**
     * Follow check box state last acted on; followInstructorAction compares against it so the
     * group manager and peers are told only when the state really changes.
     */
    private boolean lastFollowInstructor = false;

    /**
     * Previous annunciation state, returned by setControllerAnnunciation.
     */
    private boolean annunciateState = true;

    /**
     * Built on the first postNewScreenDialog call and reused after that.
     */
    private NewScreenDialog newScreenDialog = null;
    /**
     * Listeners told about accessibility changes; addAccessibleListener refuses duplicates.
     */
    private LinkedList accessibleListeners = new LinkedList();

    /**
     * Last tool reported selected on the current screen; canvasSizeChanged scrolls to it, and it
     * is cleared when that same tool is deselected.
     */
    private AbstractToolModel selectedTool = null;

    /**
     * If autoScale is true, this is a switch to determine how to
     * autoscale the canvas.
     *
     * Values: FILL_PAGE, FILL_WIDTH, FILL_HEIGHT, FILL_SCREEN
     */
    private int aspectMode = FILL_PAGE;

    /**
     * Whiteboards proprietary to a conference cannot be exported out of the conference cell.
     */
    private boolean proprietaryWhiteboards = false;

    /** the current view width */
    private int viewWidth = 100;

    /** the current view height */
    private int viewHeight = 100;

    /**
     * Created in onSwingInitialized; onOnline enables it only while online.
     */
    private ImportWBDAction importWBDAction;

    /**
     * Set while a key event is being passed to the navigator, so a nested processNavKey call made
     * during that time does nothing.
     */
    private boolean processingNavKey = false;

    /**
     * Clicks on the pane, the west panel or the north panel give keyboard focus back to the canvas
     * on both press and release.
     */
    public MouseAdapter focusMouseAdapter = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
            canvas.requestFocus();
        }

        public void mouseReleased(MouseEvent e) {
            canvas.requestFocus();
        }
    };

    // data flavor management stuff
    private long messageCounter;

    /**
     * The canvas drop target accepts copy drops only.
     */
    private int dropActions = DnDConstants.ACTION_COPY;

    /**
     * Created on first use by getDataFlavorManager; jbInit registers the flavors before the drop
     * listener reads this field.
     */
    private DataFlavorManager dfManager;

    /**
     * Looked up through Imps.findBest; isProprietary and enableProtectedAction call isActive on
     * it.
     */
    private ProtectedPolicyAPI protectedPolicy = null;

    private ControllerPane()
    {
        this(null);
    }

    public ControllerPane(WhiteboardContext context)
    {
        // Order matters: the canvas and the context's controller link must exist before
        // NavigatorPane and ToolSlip are built with this pane, and jbInit uses all of them.
        this.context = context;
        canvas = new Canvas(context);
        context.setController(this);
        navControls = new NavigatorPane(context, this);
        toolSlip = new ToolSlip(context, this);

        // The best ProtectedPolicyAPI implementation Imps can find; proprietary checks below
        // depend on its isActive result.
        protectedPolicy = (ProtectedPolicyAPI)Imps.findBest(ProtectedPolicyAPI.class);

        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            // Logged instead of thrown, so construction goes on to the listener registrations
            // below even when the layout is only partly built.
            Debug.exception(this, "constructor", ex, true);
        }

        // Registers a ControllerPane$3 instance as the module's UI status listener for this pane.
        ModuleUIStatusListener uil = new ControllerPane$3(this);
        ((WhiteboardBean)context.getBean()).getModule().addModuleUIStatusListener(uil);

        // offscreen detection
        context.getDataModel().addDataModelListener(new DataModelListener() {
            // Adding or removing any data-model node can put tools in or out of view, so the
            // move-onscreen menu item is evaluated again.
            public void nodeAdded(WBNode addedNode, WBNode parentNode) {
                enableOffscreenMove();
            }

            public void nodeRemoved(WBNode removedNode, int removedIndex,
                                    WBNode parentNode) {
                enableOffscreenMove();
            }
        });
    }

    /**
     * This method articulates everything during the creation of the display.
     */
    private void jbInit()
        throws Exception
    {
        // Border layout with 2-pixel gaps: scroller in the center, west and north panels, and
        // later the quick editors at the south.
        setLayout(new BorderLayout(2, 2));
        canvasViewport = canvasScroller.getViewport();
        // The viewport uses the bean background, so the area beside a canvas smaller than the view
        // matches the rest of the bean.
        canvasViewport.setBackground(context.getBean().getBackground());

        canvasScroller.setAlignmentX(0.0F);
        canvasScroller.setAlignmentY(0.0F);
        // No border on the scroller, so getViewportBorderBounds in processScaleChange measures the
        // full area the canvas can use.
        canvasScroller.setBorder(new EmptyBorder(0, 0, 0, 0));
        canvasScroller.setDoubleBuffered(true);

        westControls.setBackground(context.getBean().getBackground());
        westControls.setAlignmentX(0.0F);
        westControls.setAlignmentY(0.0F);
        westControls.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        setAlignmentX(0.0F);
        setAlignmentY(0.0F);
        scrollContainer.setLayout(scrollContainerLayout);
        scrollContainerLayout.setAlignment(FlowLayout.LEFT);
        scrollContainerLayout.setHgap(0);
        scrollContainerLayout.setVgap(0);
        scrollContainer.setAlignmentX((float)0.0);
        scrollContainer.setAlignmentY((float)0.0);
        controlPanel.setLayout(new GridBagLayout());

        protectedLabel.setText(i18n.getString("ControllerPane.protectedLabel"));

        followInstructorCheckbox.setAlignmentY(0.0F);
        followInstructorCheckbox.setText(i18n.getString("ControllerPane.FollowText", ""));
        followInstructorCheckbox.setToolTipText(i18n.getString("ControllerPane.FollowToolTip",
                                                              LabelProps.get(context.getClientList(), "Label.participants"),
                                                              LabelProps.get(context.getClientList(), "Label.moderator")));

        roamCheckbox.setAlignmentY(0.0F);
        roamCheckbox.setText(i18n.getString("ControllerPane.RoamText"));
        roamCheckbox.setToolTipText(i18n.getString("ControllerPane.RoamToolTip",
                                                   LabelProps.get(context.getClientList(), "Label.participants"),
                                                   LabelProps.get(context.getClientList(), "Label.Moderator")));

        canvas.setAlignmentX(0.0F);
        canvas.setAlignmentY(0.0F);
        westPanel.setAlignmentX(0.0F);
        westPanel.setAlignmentY(0.0F);
        toolSlip.setAlignmentX(0.0F);
        toolSlip.setAlignmentY(0.0F);
        keyboardPanel.setAlignmentX(0.0F);
        keyboardPanel.setAlignmentY(0.0F);
        keyboardButton.setAlignmentY(0.0F);
        keyboardButton.setMargin(new Insets(0, 0, 0, 0));
        northPanel.setAlignmentY(0.0F);
        navControls.setAlignmentY(0.0F);
        controlPanel.setAlignmentX(0.0F);
        controlPanel.setAlignmentY(0.0F);
        // The canvas sits in a flow panel that serves as the scroller's view; processScaleChange
        // later sets that panel's preferred size to the view size, so the scroll bars follow the
        // scaled canvas.
        scrollContainer.add(canvas, null);
        canvas.setPreferredSize(WhiteboardContext.DEFAULT_SIZE);
        canvasScroller.getViewport().setView(scrollContainer);
        add(canvasScroller, BorderLayout.CENTER);
        westPanel.add(westControls, BorderLayout.CENTER);
        JPanel westSouthPanel = new JPanel();
        westSouthPanel.setLayout(new BorderLayout());
        // Aspect buttons get a place only when the platform supports scale transforms;
        // setScaleButtons fills aspectPanel later.
        if (CompatibleUIUtilities.supportScaleTransform()) {
            // Add fill buttons to the left panel in Java2 improved graphics mode
            westSouthPanel.add(aspectPanel, BorderLayout.NORTH);
        }
        westSouthPanel.add(keyboardPanel, BorderLayout.SOUTH);
        westPanel.add(westSouthPanel, BorderLayout.SOUTH);
        // Right-button toggle above the keyboard toggle; both take the normal button border from
        // the context's button behaviour.
        keyboardPanel.add(rightButton, BorderLayout.NORTH);
        context.getButtonBehaviour().setButtonBehaviour(rightButton, ButtonBehaviour.normalBorder, false);
        rightButton.setIcon(i18n.getIcon("ControllerPane.rightButtonIcon"));
        keyboardPanel.add(keyboardButton, BorderLayout.CENTER);
        keyboardButton.setIcon(i18n.getIcon("ControllerPane.keyboardIcon"));
        context.getButtonBehaviour().setButtonBehaviour(keyboardButton, ButtonBehaviour.normalBorder, false);
        keyboardButton.addActionListener(new KeyboardAction());

        add(westPanel, BorderLayout.WEST);
        westControls.add(toolSlip, null);

        // navigator pane
        add(northPanel, BorderLayout.NORTH);
        northPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        northPanel.add(navControls, BorderLayout.CENTER);
        northPanel.setAlignmentX((float)0.0);
        navControls.setAlignmentX((float)0.0);
        northPanel.add(controlPanel, BorderLayout.EAST);
        // Row 0 of controlPanel, columns 0 to 2, each cell anchored east with a 6-pixel left
        // inset.
        controlPanel.add(protectedLabel,   new GridBagConstraint(0, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.EAST, 0, new Insets(0, 6, 0, 0), 0, 0));
        controlPanel.add(followInstructorCheckbox,    new GridBagConstraint(1, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.EAST, 0, new Insets(0, 6, 0, 0), 0, 0));
        controlPanel.add(roamCheckbox,    new GridBagConstraint(2, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.EAST, 0, new Insets(0, 6, 0, 0), 0, 0));
        // The follow box starts visible only when online and not proprietary, and disabled until
        // ValidateFollowLeaderRunnable enables it from the ACL terms.
        followInstructorCheckbox.setVisible(context.isOnline() && !isProprietary());
        followInstructorCheckbox.setEnabled(false);
        protectedLabel.setVisible(false);

        // The roam box stays hidden until SetChairRunnable or ValidateRoamRunnable shows it.
        roamCheckbox.setVisible(false);
        roamCheckbox.setEnabled(true);
        // The first private screen is shown first; the mouse adapter is built ahead of
        // onGotoScreen because code reached from a screen change, such as the accessibility
        // refresh and postNavigator, calls into it.
        ScreenModel scrn = (ScreenModel)context.getDataModel().getPrivateScreens().getChildAt(0);
        mouseAdapter = new ControllerPaneMouseAdapter(context, this);
        navControls.registerControllerPaneAdapter(mouseAdapter);
        onGotoScreen(scrn.getObjectID());

        // Enable Drag etc
        scrollContainer.addMouseListener(mouseAdapter);
        scrollContainer.addMouseMotionListener(mouseAdapter);

        // The viewport reports changes to its view, extent and position here, so an auto-scaled
        // canvas follows every resize of the window.
        canvasViewport.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                processScaleChange();
            }
        });

        addMouseListener(focusMouseAdapter);
        westPanel.addMouseListener(focusMouseAdapter);
        northPanel.addMouseListener(focusMouseAdapter);
        // Key and focus events of this pane go to the mouse adapter, which also hears tool slip
        // changes; the navigator listens to mouse events on the tool slip.
        addKeyListener(mouseAdapter);
        addFocusListener(mouseAdapter);
        toolSlip.addToolSlipListener(mouseAdapter);
        toolSlip.addMouseListener(navControls);
        // The ACL terms must exist before the validate runnables read them; those runnables skip
        // their work while the terms are null.
        establishACLs();
        keyboardPanel.setVisible(false);
        // The check box listeners hand off to public methods, so the same follow and roam logic
        // can also be called from other code.
        followInstructorCheckbox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                followInstructorAction(e);
            }
        });

        roamCheckbox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                roamAction(e);
            }
        });

        followInstructorCheckbox.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                followInstructorMouseClicked(e);
            }
        });

        // Online changes arrive in onOnline.
        context.addOnlineListener(this);
        // Resizing the scroller keeps the cursor tool or the selected tool in view through
        // canvasSizeChanged.
        canvasScroller.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                canvasSizeChanged();
            }
        });

        context.addScreenClipboardListener(this);
        // Canvas change events re-evaluate whether new screens may be created on the screen now
        // shown.
        context.addCanvasChangeListener(new CanvasChangeListener() {
            public void onCanvasChange() {
                enableCanvasAccess(canvas.getScreen());
            }
        });

        // DataFlavor management stuff.
        getDataFlavorManager().addDataFlavor(WBNodeSelection.wbXMLFlavor,
                new WBToolPasteHelper(context), 1);
        // Each external flavor below is handed to the tool slip; the numeric third argument goes
        // to DataFlavorManager as given.
        getDataFlavorManager().addDataFlavor(new UriListDataFlavor(),
                toolSlip,
                3);
        getDataFlavorManager().addDataFlavor(new XJavaSerializedObjectDataFlavor(),
                toolSlip,
                3);
        getDataFlavorManager().addDataFlavor(DataFlavor.javaFileListFlavor,
                toolSlip, 2);
        // These flavors name their representation class in the MIME string: InputStream for PICT,
        // RTF and UTF-16 text, and Reader for Unicode text.
        getDataFlavorManager().addDataFlavor(new DataFlavor("image/x-pict; class=java.io.InputStream", "Mac PICT image"),
                toolSlip, 2);
        getDataFlavorManager().addDataFlavor(new DataFlavor("text/rtf; class=java.io.InputStream", "rtftext inputstream"),
                toolSlip, 2);
        getDataFlavorManager().addDataFlavor(DataFlavor.imageFlavor,
                toolSlip, 2);
        getDataFlavorManager().addDataFlavor(DataFlavor.stringFlavor,
                toolSlip, 5);
        getDataFlavorManager().addDataFlavor(new DataFlavor(
                "text/plain; class=java.io.Reader; charset=Unicode", "plain text reader"),
                toolSlip, 5);
        getDataFlavorManager().addDataFlavor(new DataFlavor(
                "text/plain; class=java.io.InputStream; charset=UTF-16", "plain text inputstream"),
                toolSlip, 5);

        // initialize drag and drop
        DTListener dtListener = new DTListener(dfManager);
        // Built with active state true, the drop target takes copy drops on the canvas and passes
        // them to a DTListener over the same flavor manager, so drops use the flavors registered
        // above.
        DropTarget dt = new DropTarget(
                canvas, // component
                dropActions, // actions
                dtListener, // listener
                true); // active state

        // key and input method events have to be enabled explicitly
        enableEvents(AWTEvent.INPUT_METHOD_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);

        // input method stuff
        inputMethodRequests = new WBInputMethodRequests(this);
    }

    // Input Method handling
    public void processInputMethodEvent(InputMethodEvent e)
    {
        // Only text-changed and caret-moved events go to the mouse adapter, which handles the
        // composed text; all other event IDs are ignored.
        switch (e.getID())
        {
            case InputMethodEvent.INPUT_METHOD_TEXT_CHANGED:
                mouseAdapter.inputMethodTextChanged(e);
                break;

            case InputMethodEvent.CARET_POSITION_CHANGED:
                mouseAdapter.caretPositionChanged(e);
                break;

            default:
                break;
        }
    }

    /**
     * Answers the input method framework's requests for this pane; it is created at the end of
     * jbInit, so it stays null if jbInit stopped earlier.
     */
    private WBInputMethodRequests inputMethodRequests;

    /**
     * @see java.awt.Component#getInputMethodRequests()
     */
    public InputMethodRequests getInputMethodRequests()
    {
        // Returns the instance created in jbInit, which may be null as noted on the field.
        return inputMethodRequests;
    }

    /**
     * Scale the behaviour of the canvas.
     */
    public void setScaleButtons(boolean scaleButtons)
    {
        // The buttons are grouped, placed and given listeners only when the context enables scale
        // buttons; the scaleButtons argument then only controls their visibility.
        if (context.isScaleButtons())
        {
            aspectGroup.add(noScale);
            aspectGroup.add(fillScreen);
            aspectGroup.add(fillWidth);
            aspectGroup.add(fillPage);

            aspectPanel.add(noScale, null);
            aspectPanel.add(fillScreen, null);
            aspectPanel.add(fillWidth, null);
            aspectPanel.add(fillPage, null);

            // One listener for all four buttons: noScale turns auto scaling off, and each fill
            // button calls setAspectMode, which selects it and turns auto scaling on;
            // showBehaviours then refreshes the group's look.
            ActionListener aspectListener = new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    if (e.getSource() == noScale)
                    {
                        setAutoScale(false);
                    }
                    else if (e.getSource() == fillScreen) {
                        setAspectMode(FILL_SCREEN);
                    }
                    else if (e.getSource() == fillWidth) {
                        setAspectMode(FILL_WIDTH);
                    }
                    else if (e.getSource() == fillPage) {
                        setAspectMode(FILL_PAGE);
                    }

                    ButtonBehaviour.showBehaviours(aspectGroup);
                }
            };

            noScale.addActionListener(aspectListener);
            setupButton(noScale,
                        i18n.getIcon("ControllerPane.noScaleIcon"),
                        null,
                        i18n.getString("ControllerPane.noScaleToolTip"));

            fillScreen.addActionListener(aspectListener);
            setupButton(fillScreen,
                        i18n.getIcon("ControllerPane.fillScreenIcon"),
                        null,
                        i18n.getString("ControllerPane.fillScreenToolTip"));

            fillWidth.addActionListener(aspectListener);
            setupButton(fillWidth,
                        i18n.getIcon("ControllerPane.fillWidthIcon"),
                        null,
                        i18n.getString("ControllerPane.fillWidthToolTip"));

            fillPage.addActionListener(aspectListener);
            setupButton(fillPage,
                        i18n.getIcon("ControllerPane.fillpageIcon"),
                        null,
                        i18n.getString("ControllerPane.fillPageToolTip"));
        }

        // Visibility is set even when the context flag is off, in which case the buttons were
        // never added to aspectPanel.
        noScale.setVisible(scaleButtons);
        fillScreen.setVisible(scaleButtons);
        fillPage.setVisible(scaleButtons);
        fillWidth.setVisible(scaleButtons);
    }

    /**
     * Set up a toggle button with the given icons and tool tip.
     */
    private void setupButton(AbstractButton button,
                             Icon normalIcon,
                             Icon selectedIcon,
                             String toolTip)
    {
        // A null selected icon leaves the button's selected icon as it was.
        button.setIcon(normalIcon);
        if (selectedIcon != null) {
            button.setSelectedIcon(selectedIcon);
        }
        // Same size as the tool slip buttons, with no margin, so the aspect buttons line up with
        // the palette.
        button.setPreferredSize(ToolSlip.BUTTON_SIZE);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setToolTipText(toolTip);
        context.getButtonBehaviour().setButtonBehaviour(button, ButtonBehaviour.normalBorder, false);
    }

    public void setAspectMode(int aspectMode) {
        // Stores the mode, selects the matching toggle, and then turns auto scaling on in every
        // case. FILL_HEIGHT has no button, so it and any unknown value select noScale;
        // setAutoScale(true) then clears noScale again for those modes.
        this.aspectMode = aspectMode;

        switch (aspectMode) {
            case FILL_PAGE:
                fillPage.setSelected(true);
                break;

            case FILL_WIDTH:
                fillWidth.setSelected(true);
                break;

            case FILL_SCREEN:
                fillScreen.setSelected(true);
                break;

            default:
                noScale.setSelected(true);
        }

        setAutoScale(true);
    }

    public void setAutoScale(boolean autoScale)
    {
        // For FILL_SCREEN and FILL_PAGE under auto scaling both scroll bars are hidden, since the
        // canvas is made to fit; otherwise bars appear as needed and noScale mirrors the negated
        // flag. FILL_WIDTH and FILL_HEIGHT then force one bar in processScaleChange.
        this.autoScale = autoScale;

        if (autoScale &&
            (aspectMode == FILL_SCREEN || aspectMode == FILL_PAGE))
        {
            canvasScroller.setHorizontalScrollBarPolicy(
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            canvasScroller.setVerticalScrollBarPolicy(
                    JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        }
        else
        {
            noScale.setSelected(!autoScale);
            canvasScroller.setHorizontalScrollBarPolicy(
                    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            canvasScroller.setVerticalScrollBarPolicy(
                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        }

        // Canvas and mouse adapter get the same mode, so drawing and mouse handling scale alike.
        canvas.setAutoScaleMode(autoScale);
        mouseAdapter.setAutoScaleMode(autoScale);

        // Rescaling waits until the canvas is visible and has a screen; DoGoto and the viewport
        // listener run it again later.
        if (canvas.isVisible() && canvas.getScreen() != null)
        {
            processScaleChange();
        }
    }

    public void processScaleChange()
    {
        // Computes the scale factors and the view size, stores the factors in the context and
        // resizes the canvas; with auto scaling off it falls back to a 1:1 scale at the screen's
        // own size.
        if (autoScale)
        {
            if (canvas.getScreen() != null)
            {
                // Viewport border bounds are the area inside the scroller's border, so the scale
                // is based on the room the canvas actually has.
                Rectangle rect = canvasScroller.getViewportBorderBounds();

                // The viewport may report a zero size; keep at least 20
                // pixels in each dimension.
                viewWidth = Math.max(20, rect.width);
                viewHeight = Math.max(20, rect.height);

                double screenWidth = canvas.getScreen().getScreenSize().width;
                double screenHeight = canvas.getScreen().getScreenSize().height;
                double scaleX;
                double scaleY;

                // A screen with zero or negative size falls back to 1:1, which avoids dividing by
                // zero.
                if ((screenWidth > 0) && (screenHeight > 0))
                {
                    scaleX = (double)viewWidth / screenWidth;
                    scaleY = (double)viewHeight / screenHeight;
                }
                else
                {
                    scaleX = 1.0;
                    scaleY = 1.0;
                }

                switch (aspectMode)
                {
                    // Uses the smaller scale for both axes and shrinks the other view side to
                    // match. Example: view 800x600 and screen 1000x500 give scaleX 0.8 and scaleY
                    // 1.2; scaleX is not larger, so scaleY becomes 0.8 and viewHeight becomes
                    // ceil(0.8 × 500) = 400, for an 800x400 view.
                    case FILL_PAGE:

                        if (scaleX > scaleY)
                        {
                            scaleX = scaleY;
                            viewWidth = (int)Math.ceil(scaleX * screenWidth);
                        }
                        else
                        {
                            scaleY = scaleX;
                            viewHeight = (int)Math.ceil(scaleY * screenHeight);
                        }

                        break;

                    // Keeps both scales, stretching each axis on its own; the same 800x600 view on
                    // a 1000x500 screen gives 0.8 across and 1.2 down.
                    case FILL_SCREEN:
                        break;

                    // Height follows the width scale and the vertical bar is always shown.
                    // Example: view 800x600 and screen 1000x1000 give scale 0.8 on both axes and
                    // viewHeight 800, which the user scrolls through vertically.
                    case FILL_WIDTH:
                        canvasScroller.setVerticalScrollBarPolicy(
                                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
                        scaleY = scaleX;
                        viewHeight = (int)Math.ceil(scaleX * screenHeight);
                        canvasScroller.setHorizontalScrollBarPolicy(
                                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                        break;

                    // Mirror of FILL_WIDTH: the width follows the height scale and the horizontal
                    // bar is always shown.
                    case FILL_HEIGHT:
                        canvasScroller.setHorizontalScrollBarPolicy(
                                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
                        scaleX = scaleY;
                        viewWidth = (int)Math.ceil(scaleY * screenWidth);
                        canvasScroller.setVerticalScrollBarPolicy(
                                JScrollPane.VERTICAL_SCROLLBAR_NEVER);
                        break;
                }

                // Other code reads these factors back from the context to map between screen and
                // view coordinates.
                context.setScaleX(scaleX);
                context.setScaleY(scaleY);

                // Set the canvas to the currently displayed screen
                setSize();
            }
        }
        else
        {
            // Without auto scaling the view takes the screen's own size at 1:1; with no screen the
            // previous view size is kept.
            context.setScaleX(1.0);
            context.setScaleY(1.0);
            if ((canvas != null) && (canvas.getScreen() != null))
            {
                viewWidth = canvas.getScreen().getScreenSize().width;
                viewHeight = canvas.getScreen().getScreenSize().height;
            }

            // Make sure the canvas is sized accordingly
            setSize();
        }

        // The scroll container's preferred size and the title text are updated later on the Swing
        // thread; revalidate makes the scroller lay out again with the new view size.
        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                scrollContainer.setPreferredSize(getViewSize());
                scrollContainer.revalidate();

                ((WhiteboardBean)context.getBean()).displayTitleText();
            }
        });
    }

    /**
     * Get the value of autoScale
     * @return value of autoScale
     */
    public boolean getAutoScale()
    {
        // Last value set through setAutoScale.
        return autoScale;
    }

    public int getAspectMode() {
        return aspectMode;
    }

    /**
     * The current view size (canvas size)
     *
     * @return view size
     */
    public Dimension getViewSize()
    {
        // A new Dimension holding the view size computed by processScaleChange, so callers can
        // change it without affecting this pane.
        return new Dimension(viewWidth, viewHeight);
    }

    /**
     * The current view extent size (scroller area size)
     *
     * @return view extent size
     */
    public Dimension getViewExtentSize()
    {
        return canvasViewport.getExtentSize();
    }

    /**
     * Create the default ACLs for general functions. These all test to see
     * <ul>
     *   <li>if the caller is chair_of_record, and then</li>
     *   <li>if the caller is a chair.</li>
     * </ul>
     * Other roles may be added or removed to tailor for the particular functions.
     */
    private void establishACLs() {
        // Each term is an instance of a numbered inner class, built with this pane, its name, this
        // pane again, the context and false, and is then given its entries below.
        followLeaderACL = new ControllerPane$13(this, "FollowLeader", this, context, false);

        followLeaderAccessACL = new ControllerPane$14(this, "FollowLeaderAccess", this, context, false);

        roamAbleACL = new ControllerPane$15(this, "RoamAble", this, context, false);

        roamAbleAccessACL = new ControllerPane$16(this, "RoamAbleAccess", this, context, false);

        // Each term names the chair of record in its defining entry and accepts any chair.
        followLeaderACL.addDefiningEntry(new ACLEntry(context,
                ACLEntry.ALL_CLIENTS,
                ACLEntry.ALL_GROUPS,
                "",
                ACLEntry.CHAIR_OF_RECORD_ROLE));
        // All entries cover all clients and all groups; only the role differs between the defining
        // entry and the accepting entry.
        followLeaderACL.addAcceptEntry(new ACLEntry(context,
                ACLEntry.ALL_CLIENTS,
                ACLEntry.ALL_GROUPS,
                "",
                ACLEntry.CHAIR_ROLE));

        roamAbleACL.addDefiningEntry(new ACLEntry(context,
                ACLEntry.ALL_CLIENTS,
                ACLEntry.ALL_GROUPS,
                "",
                ACLEntry.CHAIR_OF_RECORD_ROLE));
        roamAbleACL.addAcceptEntry(new ACLEntry(context,
                ACLEntry.ALL_CLIENTS,
                ACLEntry.ALL_GROUPS,
                "",
                ACLEntry.CHAIR_ROLE));

        followLeaderAccessACL.addDefiningEntry(new ACLEntry(context,
                ACLEntry.ALL_CLIENTS,
                ACLEntry.ALL_GROUPS,
                "",
                ACLEntry.CHAIR_OF_RECORD_ROLE));
        followLeaderAccessACL.addAcceptEntry(new ACLEntry(context,
                ACLEntry.ALL_CLIENTS,
                ACLEntry.ALL_GROUPS,
                "",
                ACLEntry.CHAIR_ROLE));

        roamAbleAccessACL.addDefiningEntry(new ACLEntry(context,
                ACLEntry.ALL_CLIENTS,
                ACLEntry.ALL_GROUPS,
                "",
                ACLEntry.CHAIR_OF_RECORD_ROLE));
        roamAbleAccessACL.addAcceptEntry(new ACLEntry(context,
                ACLEntry.ALL_CLIENTS,
                ACLEntry.ALL_GROUPS,
                "",
                ACLEntry.CHAIR_ROLE));
    }

    /**
     * A change to either follow term re-runs the follow check, and a change to either roam term
     * re-runs the roam check; the Boolean argument is not used, since the checks read the terms
     * again.
     */
    public void notifyFollowLeader(Boolean state) {
        validateFollowLeader();
    }

    public void notifyFollowLeaderAccess(Boolean state) {
        validateFollowLeader();
    }

    public void notifyRoamAble(Boolean state) {
        validateRoam();
    }

    public void notifyRoamAbleAccess(Boolean state) {
        validateRoam();
    }

    private boolean isFollowing() {
        // True when either follow term allows and the current screen's tree belongs to this
        // client's own group and is not private; it decides whether the follow box is enabled and
        // feeds setAnnunciateState.
        return (followLeaderAccessACL.allows() || followLeaderACL.allows()) &&
                getScreen().getRoot() != null &&
                getScreen().getRoot().getGroupID() == context.getIDProcessor().getMyGroupId().shortValue() &&
                !getScreen().isPrivate();
    }

    private void validateFollowLeader() {
        // Runs at once on the Swing thread and is posted to it otherwise, so the check box is only
        // touched from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            new ValidateFollowLeaderRunnable().run();
        } else {
            Debug.swingInvokeLater(new ValidateFollowLeaderRunnable());
        }
    }

    private void validateRoam() {
        // Posted even when already on the Swing thread, so it runs after the current event has
        // finished.
        Debug.swingInvokeLater(new ValidateRoamRunnable());
    }

    public void roamAction(ActionEvent e) {
        // The user toggled the roam box: manageRoaming records or restores the screen, then focus
        // and the annunciation colour are updated.
        manageRoaming();
        requestFocus();
        setAnnunciateState();
    }

    public boolean isRoamSelected() {
        // A box that is checked but disabled, because roaming is no longer allowed, counts as not
        // roaming.
        return roamCheckbox.isSelected() && roamCheckbox.isEnabled();
    }

    public void setRoam(boolean selected) {
        // setSelected fires no action event, so manageRoaming is not run here; setExplorer adds
        // that call.
        roamCheckbox.setSelected(selected);
        setAnnunciateState();
    }

    /**
     * Whether this participant explores the screens on its own (roams) while the others follow.
     */
    public boolean isExplorerSelected() {
        return isRoamSelected();
    }

    /**
     * Starts or stops exploring the screens on one's own, as the roam check box does.
     */
    public void setExplorer(boolean explore) {
        setRoam(explore);
        manageRoaming();
    }

    private void manageRoaming() {
        // Works on the change of roam state. Stop (was roaming, now not): go back to
        // roamReturnScreenUID if one is set. Start (now roaming, was not): remember the current
        // screen unless it is private. Example: roaming starts on public screen 42 and the user
        // wanders; unchecking returns to 42, or to a later screen that gotoConferenceScreen
        // recorded meanwhile.
        if (!isRoamSelected()) {
            if (wasRoaming && roamReturnScreenUID != null)
                onGotoScreen(roamReturnScreenUID);
        } else if (!wasRoaming){
            if (!getScreen().isPrivate() ) {
                roamReturnScreenUID = getScreen().getObjectID();
            }
        }

        // Stored after every call, so the next call compares against the state seen now.
        wasRoaming = isRoamSelected();
    }

    public void saveDocument() {
        // Runs the export action with a null event; navExportAction exists only after
        // onSwingInitialized.
        navExportAction.actionPerformed(null);
    }

    public boolean isProprietary() {
        // True only when proprietary whiteboards were enabled through enableProprietaryWhiteboards
        // and the protected policy reports itself active.
        return proprietaryWhiteboards  && protectedPolicy.isActive();
    }

    /**
     * Change the group, protect UI elements.
     */
    public void changeGroup(Short clientId, Short newGroupId, Short oldGroupId) {
        // Only a group change of the local client matters; the follow setting comes from the new
        // group's info, using NULL_GROUP when the new group is null, and stays false when no info
        // exists.
        boolean setting = false;

        if (context.getIDProcessor().isLocalClient(clientId)) {
            Short groupId = newGroupId == null ? ACLEntry.NULL_GROUP : newGroupId;
            GroupManager.GroupInfo info = context.getGroupManager().getGroupInfo(groupId);
            if (info != null) {
                setting = info.isFollowInstructor();
            }

            setFollowInstructor(setting);
        }
    }

    public void propertyChange(PropertyChangeEvent e)
    {
        // Looks at one property name per event and may take several of the branches below.
        String property = e.getPropertyName();
        ClientInfo ci = context.getClientList().getMyClient();

        // A floor or chair change recomputes accessibility from the local client's whiteboardFloor
        // property, false by default and true when there is no local client, then fires the canvas
        // change listeners, which re-run enableCanvasAccess.
        if (property.equals("whiteboardFloor") || property.equals("chair"))
        {
            boolean accessible = true;

            if (ci != null)
            {
                accessible = ci.getProperty("whiteboardFloor", false);
            }

            context.setAccessible(accessible);
            context.fireCanvasChangeListeners();
        }

        if (property.equals("Label.Moderator"))
        {
            // The follow text embeds the moderator label, so it is rebuilt when that label
            // changes.
            followInstructorCheckbox.setText(
                    i18n.getString("ControllerPane.FollowText",
                                   LabelProps.get(context.getClientList(), "Label.Moderator")));
        }

        if (property.equals("Label.Moderator") ||
            property.equals("Label.participants"))
        {
            // Tool tip texts embed both labels, so each is rebuilt when a label key its branch
            // tests for changes.
            roamCheckbox.setToolTipText(
                    i18n.getString("ControllerPane.RoamToolTip",
                                   LabelProps.get(context.getClientList(), "Label.participants"),
                                   LabelProps.get(context.getClientList(), "Label.Moderator")));
        }

        if (property.equals("Label.moderator") ||
            property.equals("Label.participants"))
        {
            followInstructorCheckbox.setToolTipText(
                    i18n.getString("ControllerPane.FollowToolTip",
                                   LabelProps.get(context.getClientList(), "Label.participants"),
                                   LabelProps.get(context.getClientList(), "Label.moderator")));
        }
    }

    /**
     * This interface holds the cursor appropriate to the tool that is
     * activated. Note that this is _not_ dependent on the accessibility of the
     * whiteboard.
     */
    public Cursor getCanvasCursor()
    {
        // Returns the canvas cursor whether or not the board is accessible.
        return canvas.getCursor();
    }

    public void setCanvasCursor(Cursor cursor)
    {
        // The cursor is set only when it is a different instance, which avoids needless cursor
        // updates on the canvas.
        if (canvas.getCursor() != cursor)
        {
            canvas.setCursor(cursor);
        }
    }

    public void onOnline(boolean online)
    {
        // Going offline: the context is marked accessible (the negated flag is true here),
        // following is cleared, the navigator is enabled only when not proprietary, and a
        // proprietary board moves to the root of the private screens.
        if (!online)
        {
            context.setAccessible(!online);
            followInstructorCheckbox.setSelected(false);
            setFollowInstructor(false);
            navControls.setEnabled(!isProprietary());

            if (isProprietary()) {
                // gotoConferenceScreen also records this screen as the roam return, and moves
                // there only while not roaming.
                if (context.getDataModel().getPrivateScreens().getObjectID() != null) {
                    gotoConferenceScreen(context.getDataModel().getPrivateScreens().getObjectID());
                }
            }
        }
        else
        {
            navControls.setEnabled(true);
        }

        // Import is allowed only while online; both the action and its menu item follow the flag
        // once they exist.
        if (importWBDAction != null) {
            importWBDAction.setEnabled(online);
        }

        if (navImportMenu != null) {
            navImportMenu.setEnabled(online);
        }
    }

    public void setChair() {
        // A chair's context accessibility takes the current screen's accessible flag.
        if (context.isChair()) {
            context.setAccessible(whiteboardAccessible);
        }

        Short groupId = context.getIDProcessor().getMyGroupId();
        if (groupId != null) {
            // A non-chair who follows the instructor and is not on the group's screen is sent to
            // that screen.
            if (!context.isChair() && isFollowInstructorSelected()) {
                GroupManager.GroupInfo info = context.getGroupManager().getGroupInfo(groupId);
                if (info != null && getScreen().getObjectID() != null &&
                    !getScreen().getObjectID().equals(info.getScreenUID())) {
                    context.getController().gotoConferenceScreen(info.getScreenUID());
                }
            }
        }

        // Menu items are updated at once and the check boxes later on the Swing thread.
        enableScreenAndGroupItems();
        Debug.swingInvokeLater(new SetChairRunnable());
    }

    public void processNavKey(KeyEvent keyEvent) {
        // The flag is set around the call, so a nested call made while the navigator handles the
        // key does nothing.
        if (navControls != null && !processingNavKey) {
            processingNavKey = true;
            navControls.keyEvent(keyEvent);
            processingNavKey = false;
        }
    }

    class SetChairRunnable implements Runnable {
        /**
         * The chair sees the follow box (unless proprietary) and the roam box, and gets the
         * navigator and tool slip enabled; a non-chair has roaming turned off.
         * validateFollowLeader, run next on this same thread, sets the follow box visibility again
         * from the online and proprietary state, so its value is the one that stays.
         */
        public void run() {
            followInstructorCheckbox.setVisible(context.isChair() && !isProprietary());

            if (context.isChair())
            {
                navControls.setEnabled(true);
                toolSlip.setEnabled(true);
            }
            else
            {
                setRoam(false);
            }

            roamCheckbox.setVisible(context.isChair());
            validateRoam();
            validateFollowLeader();
            enableNavigation();
        }
    }

    /** new group action and leave group need to be managed */
    private void enableScreenAndGroupItems() {
        // New screens may be created on a private screen, or by a chair when the board is
        // accessible; new screen groups need both chair and accessibility.
        boolean enableNew = canvas.getScreen().isPrivate();

        if (newScreenMenu != null) {
            newScreenMenu.setEnabled(enableNew ||
                                     (context.isChair() && whiteboardAccessible));
        }

        if (newScreenGroupMenu != null) {
            newScreenGroupMenu.setEnabled(context.isChair() && whiteboardAccessible);
        }
    }

    /**
     * This fires when any given screen's accessible property is modified.
     * Current screen lock down is based on this value for either the current
     * screen or the private screen.
     */
    private void setWhiteboardAccessible()
    {
        // Reads the current screen's accessible flag and queues the UI refresh only when it
        // differs from the cached value.
        if (whiteboardAccessible != getScreen().isAccessible())
        {
            whiteboardAccessible = getScreen().isAccessible();

            Debug.swingInvokeLater(new SetWhiteboardAccessibleRunnable());
        }
    }

    class SetWhiteboardAccessibleRunnable implements Runnable {
        /**
         * Locking deselects every tool on the screen, passes the flag to the navigator, mouse
         * adapter and listeners, disables the explore-tools item and hides the tool navigator;
         * actions then point at the current screen and the move-onscreen item is re-evaluated.
         */
        public void run() {
            enableScreenAndGroupItems();

            if (!whiteboardAccessible)
            {
                getScreen().deSelectAllTools();
            }

            navControls.setWhiteboardAccessible(whiteboardAccessible);
            mouseAdapter.setWhiteboardAccessible(whiteboardAccessible);

            if (exploreToolsMenuItem != null)
            {
                if (exploreToolsMenuItem.isEnabled() != whiteboardAccessible)
                {
                    exploreToolsMenuItem.setEnabled(whiteboardAccessible);
                }

                if (!whiteboardAccessible)
                {
                    postNavigator(false);
                }
            }

            fireAccessibleListeners(whiteboardAccessible);
            setPaths();

            if (screenPropertiesAction != null) {
            }

            enableOffscreenMove();
        }
    }

    public void addAccessibleListener(AccessibleListener l) {
        // A listener already in the list is not added twice.
        if (!accessibleListeners.contains(l)) {
            accessibleListeners.add(l);
        }
    }

    public void removeAccessibleListener(AccessibleListener l) {
        accessibleListeners.remove(l);
    }

    private void fireAccessibleListeners(boolean accessible) {
        // The list is copied to an array first, so a listener may add or remove listeners during
        // its callback without breaking the loop.
        AccessibleListener[] listeners = new AccessibleListener[accessibleListeners.size()];
        listeners = (AccessibleListener [])accessibleListeners.toArray(listeners);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].onAccessible(accessible);
        }
    }

    /**
     * This is meant to set the runtime property change listener paths
     * to the clientlist.
     */
    public void setClientList(ClientList clients)
    {
        // Registers only for whiteboardFloor and chair, the two properties whose change recomputes
        // accessibility in propertyChange.
        clients.addPropertyChangeListener("whiteboardFloor", this);
        clients.addPropertyChangeListener("chair", this);
    }

    /**
     * Lets the navigator re-evaluate the screen change.
     */
    public void evaluateScreenChange()
    {
        // The navigator decides what the screen change means for its own display.
        navControls.evaluateScreenChange();
    }

    /**
     * Posts the Tool Properties dialog for modification.
     */
    public void postToolPropertiesDialog()
    {
        // Needs onSwingInitialized to have created the interface; a dialog is placed relative to
        // the canvas before it is shown.
        if (toolPropertiesInterface instanceof JDialog) {
            ((JDialog)toolPropertiesInterface).setLocationRelativeTo(canvas);
        }

        toolPropertiesInterface.setVisible(true);
    }

    public Long getPendingScreenUID() {
        return pendingScreenUID;
    }

    public void setPendingScreenUID(Long uid) {
        pendingScreenUID = uid;
    }

    /**
     * Posts the "New Screen" dialog to accept the posting of a new screen or
     * screen set.
     */
    public void postNewScreenDialog(final Component component,
                                    final ScreenModel [] parents)
    {
        // The dialog is built once and reused; each call shows it for the given parent screens.
        if (newScreenDialog == null)
        {
            newScreenDialog = new NewScreenDialog(context);
        }

        newScreenDialog.setVisible(true, parents);
    }

    public void gotoConferenceScreen(Long screenUID) {
        // The target is recorded as the roam return in every case; while roaming the move waits
        // until roaming stops, when manageRoaming goes there.
        roamReturnScreenUID = screenUID;
        if (!isRoamSelected()) {
             onGotoScreen(screenUID);
        }
    }

    public void gotoUIScreen(Long screenUID, boolean forceFollow) {
        // Goes to the screen locally and, when this client leads its group, tells the group to
        // follow.
        ScreenModel initialScreen = getScreen();

        onGotoScreen(screenUID);

        ScreenModel newScreen = getScreen();
        WBNode targetNode = null;

        if (initialScreen == newScreen && getPendingScreenUID() != null) {
            /** Make sure we are advised to goto a screen not equal to currently
                displayed one, just in case it was sync'd up by onGotoScreen()
                in the meantime. */
            try {
                targetNode = (WBNode) context.getObjectManager().getObjectFromMap(screenUID);
            } catch (Exception e) {
            }
        }

        // When the screen did not change and the pending UID cannot be found, the target falls
        // back to the current screen, which equals the starting screen, so nothing is sent.
        if (targetNode == null)
            targetNode = newScreen;

        if (initialScreen != targetNode) {
            if (targetNode.isConferenceNode()) {
                // Leading requires following plus either forceFollow or local chair status; the
                // target must also be in this client's group tree, the roam box unchecked and the
                // tree not private. The group manager records the screen and a GoToScreen
                // directive is sent.
                if (isFollowInstructorSelected() && (forceFollow || context.getIDProcessor().isChair(context.getIDProcessor().getMyId()))) {
                    Short groupId = context.getIDProcessor().getMyGroupId();
                    if (groupId.shortValue() == targetNode.getRoot().getGroupID()) {
                        if (!roamCheckbox.isSelected() &&
                            !targetNode.getRoot().isPrivate()) {
                            context.getGroupManager().setScreenUID(groupId, screenUID);
                            GoToScreen gotoScreen = new GoToScreen(context, screenUID, groupId);
                            context.getDataProcessor().sendDirective((byte) 5, gotoScreen);
                        }
                    }
                } else {
                    // A client who does not lead remembers the screen as the roam return unless
                    // roaming, so stopping roaming later comes back here.
                    if (!roamCheckbox.isSelected()) {
                        roamReturnScreenUID = screenUID;
                    }
                }
            }
        }
    }

    /**
     * Checks if there are objects that are not visible under the current scaling
     * value.
     *
     * @return true if there are any tools that are not visible
     */
    private boolean objectsOffscreen() {
        // A tool counts as off-screen when its bounds do not intersect the screen rectangle: the
        // screen size at the origin under auto scaling, the canvas bounds otherwise. The first
        // such tool ends the scan, and nodes that are not tools are skipped.
        boolean offscreen = false;

        if (getScreen() != null) {
            for (int i = 0; i < getScreen().getToolCount(); i++) {
                WBNode node = (WBNode)getScreen().getToolAt(i);

                if (node instanceof AbstractToolModel) {
                    AbstractToolModel tool = (AbstractToolModel)node;
                    Rectangle screenBounds;
                    if (autoScale) {
                        screenBounds = new Rectangle(getScreen().getScreenSize());
                    } else {
                        screenBounds = canvas.getBounds();
                    }

                    if (!screenBounds.intersects(tool.getBounds())) {
                        offscreen = true;
                        break;
                    }
                }
            }
        }

        return offscreen;
    }

    /**
     * This should show a screen specified by the method parameter.
     */
    public void onGotoScreen(Long screenUID)
    {
        // A null UID is ignored.
        if (screenUID == null)
            return;

        ScreenModel screen = null;

        try {
            // A failed lookup is treated like an unknown screen.
            screen = (ScreenModel)context.getObjectManager().getObjectFromMap(screenUID);
        } catch (Exception e) {
            screen = null;
        }

        // When the UID resolves to the screen already shown, only the navigator popup is closed.
        if (screen != null && screen.getScreenDelegate() == getScreen()) {
            navControls.cancelPopup();
            return;
        }

        // Try to save UID if we are not in 'pending' mode
        Long oldPending = getPendingScreenUID();
        // The exporter's "from" screen is the pending UID if one is set, else the UID of the
        // screen shown now.
        if (oldPending == null && getScreen() != null) {
            oldPending = getScreen().getObjectID();
        }

        // An unknown screen is remembered as pending, and the exporter is told about the UID that
        // will be used once the screen is created.
        if (screen == null) {
            setPendingScreenUID(screenUID);

            // Inform files exporter of the screen to which we will be emitted
            // upon screen creation
            context.getDataExporter().goneToScreen(oldPending, getPendingScreenUID());
        } else {
            setPendingScreenUID(null);

            // The screen's delegate is what gets shown and reported, not the screen looked up.
            ScreenModel target = screen.getScreenDelegate();

            // Inform files exporter of the screen we are going to
            context.getDataExporter().goneToScreen(oldPending, target.getObjectID());

            DoGoto doGoto = new DoGoto(target);
            // Runs at once on the Swing thread and is posted otherwise, so all component changes
            // happen on that thread.
            if (SwingUtilities.isEventDispatchThread()) {
                doGoto.run();
            } else {
                Debug.swingInvokeLater(doGoto);
            }
        }
    }

    /**
     * Shows the given screen on the canvas.
     */
    class DoGoto implements Runnable {
        /**
         * Screen to show, fixed when the task is built.
         */
        ScreenModel screen;

        public DoGoto(ScreenModel screen) {
            this.screen = screen;
        }

        public void run() {
            // The ACL and selection listeners are taken off the old screen only when the target is
            // a different screen.
            if (screen != getScreen()) {
                if (getScreen() != null) {
                    getScreen().removeACLChangeListener(ControllerPane.this);
                    getScreen().removeToolSelectionListener(ControllerPane.this);
                }
            }

            // A deleted screen is dropped silently; a live screen without a root is logged and
            // dropped.
            if (screen == null || screen.isDeleted() || screen.getRoot() == null) {
                if (!screen.isDeleted()) {
                    Debug.error(this, "run", new StringBuffer("Attempt to goto screen with no root: ").append(screen).toString());
                }
                return;
            }

            // The canvas takes the screen first, because getScreen returns canvas.getScreen(), and
            // accessibility, scaling and the navigator all read it.
            canvas.noteScreen(screen);
            setWhiteboardAccessible();
            processScaleChange();
            navControls.setCurrentScreen(screen);
            // The main window's screen navigator (the action bar's buttons) follows too.
            WhiteboardModule module = ((WhiteboardBean) context.getBean()).getModule();
            if (module != null && module.getScreenNavigator() != null)
                module.getScreenNavigator().setCurrentScreen(screen);
            setControllerTitle(screen.getRoot().getScreenName());

            ((WhiteboardBean)context.getBean()).setScreenTitle(screen.getTitle());

            // The properties panel exists only after onSwingInitialized.
            if (toolPropertiesPanel != null) {
                toolPropertiesPanel.populateProperties(screen);
            }

            toolSlip.populateToolSlip(screen);
            // Tools are usable when the screen allows tool access or the local client is chair.
            toolSlip.setEnabled(screen.canAccessTools() || context.isChair());

            // Listeners are attached to the new screen so ACL changes reach onACLChange and
            // selection changes reach onSelectTool and onDeSelectTool.
            if (screen != null) {
                screen.addACLChangeListener(ControllerPane.this);
                screen.addToolSelectionListener(ControllerPane.this);
            }

            // Actions are pointed at the new screen, the tool navigator is shown again in its last
            // state, and the follow box is checked again, since following depends on the screen's
            // group.
            setPaths();
            enableAlignMenu();
            postNavigator(postToolNavigator);
            validateFollowLeader();
       }
    }

   /**
     * This fires when any given screen's ACL changes.
     */
    public void onACLChange(ACLTerm aclTerm) {
        try {
            // Terms without a parent or name are logged and ignored.
            if (aclTerm == null || aclTerm.getParent() == null || aclTerm.getName() == null) {
                Debug.error(this, "onACLChange", new StringBuffer("Found ACL term bad: ").append(aclTerm).toString());
                return;
            }

            // Only the accessible and visible terms matter here; exceptions from the handlers are
            // caught and discarded, so they do not reach the screen that reported the change.
            if (aclTerm.getName().equals("accessible")) {
                setWhiteboardAccessible();
            }

            if (aclTerm.getName().equals("visible")) {
                navControls.evaluateVisible(aclTerm.getParent());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets the time of last activity.
     */
    public void noteActivity(Short clientId, WBNode node)
    {
        ((WhiteboardBean)context.getBean()).noteActivity(clientId, node);
    }

    /**
     * This notifies this screen controller that the current mode of this
     * will be the reference for the given screen.
     */
    public void createdPeer(ScreenModel screen)
    {
        // Goes back through onGotoScreen when the peer is the screen shown; if that screen's
        // delegate is itself, this only closes the navigator popup, and otherwise it moves to the
        // delegate.
        if (screen == getScreen()) {
            onGotoScreen(screen.getObjectID());
        }
    }

    /**
     * Gets the current ScreenModel.
     */
    public ScreenModel getScreen()
    {
        // The canvas holds the only record of the current screen.
        return canvas.getScreen();
    }

    public void screenNameChanged(ScreenModel screen) {
        if (screen == getScreen()) {
            navControls.repaint();
        }
    }

    public AlignDistributeAction getAlignAction() {
        return alignToolsAction;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    /**
     * Sets the <code>canvas</code>'s sizes in response to a change in the
     * selected screen.
     */
    public void setSize()
    {
        // The canvas takes its size from the current view, the scroller is marked for layout and
        // the whole canvas is repainted.
        canvas.setSize();
        canvasScroller.invalidate();
        canvas.repaintAll();
    }

    /**
     * Repaints the canvas area covered by the given tool or rectangle.
     */
    public void repaint(Object object)
    {
        // A tool repaints its view bounds padded to at least 3 wide and 5 high plus 4 on each
        // side; for example, a 0x0 tool at (10,10) repaints 7x9 at (10,10). A rectangle is used as
        // given, and any other object leaves all four values at 0.
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;

        if (object instanceof AbstractToolModel)
        {
            AbstractToolModel tool = (AbstractToolModel)object;
            x = tool.getVBounds().x;
            y = tool.getVBounds().y;
            width = Math.max(tool.getVBounds().width, 3) + 4;
            height = Math.max(tool.getVBounds().height, 5) + 4;
        }
        else if (object instanceof Rectangle)
        {
            Rectangle rect = (Rectangle)object;
            x = rect.x;
            y = rect.y;
            width = rect.width;
            height = rect.height;
        }

        canvas.repaint(x, y, width, height);
    }

    public void repaint(int x, int y, int width, int height)
    {
        canvas.repaint(x, y, width, height);
    }

    public void repaint(Rectangle area)
    {
        canvas.repaint(area.x, area.y, area.width, area.height);
    }

    /**
     * Overridden to do nothing, so calls such as those in roamAction and followInstructorAction
     * leave focus where it is; requestKeyboardFocus reaches the real Component method.
     */
    public void requestFocus() {
    }

    /**
     * Goes past this class's empty requestFocus to the Component method.
     */
    public void requestKeyboardFocus() {
        super.requestFocus();
    }

    /**
     * @param post pass true and the navigator will be posted, pass false and
     * the navigator will wink out of existence.
     */
    public void postNavigator(boolean post)
    {
        try {
            // The navigator is built only when posting; once it exists, every call points it at
            // the current screen and registers it for that screen's selection events.
            if (toolNavigator != null || post) {
                if (toolNavigator == null) {
                    toolNavigator = new ToolNavigator(context, getScreen(), mouseAdapter);
                    toolNavigator.setVisible(true);
                    context.getIDProcessor().addClientIDListener(toolNavigator);
                }

                toolNavigator.setScreen(getScreen());
                getScreen().addToolSelectionListener(toolNavigator);
            }

            // Visibility changes only when it differs from the request.
            if (toolNavigator != null && toolNavigator.isVisible() != post) {
                toolNavigator.setVisible(post);
            }

            postToolNavigator = post;
        } catch (Exception e) {
            // Any failure drops the navigator reference, so the next post builds a fresh one;
            // postToolNavigator is not updated in that case.
            toolNavigator = null;
        }
    }

    /**
     * Get the value of postToolNavigator
     * @return value of postToolNavigator
     */
    public boolean getPostToolNavigator()
    {
        return postToolNavigator;
    }

    /**
     * Passes the post parameter to the navigator pane control so it can do
     * the posting or retraction of the screen explorer.
     */
    public void postScreenNavigator(boolean post)
    {
        // The navigator pane owns the screen explorer; this pane only passes the flag through.
        navControls.postScreenExplorer(post);
    }

    public boolean getPostScreenNavigator() {
        return navControls.getPostScreenExplorer();
    }

    public void showSelectionRectangle(Point press, Point release)
    {
        canvas.setSelectionRectangle(press, release);
    }

    public void clearSelectionRectangle()
    {
        canvas.clearSelectionRectangle();
    }

    /**
     * Clears the list of viewed screens.
     */
    public void initializeViewedScreens()
    {
        // Empties the exporter's record of viewed screens.
        context.getDataExporter().getViewedScreens().clear();
    }

    public void setControllerTitle(String title) {
        ((WhiteboardBean)context.getBean()).setTitleScreenName(title);
        navControls.setTitlePath(getScreen());
    }

    /**
     * Sets the tool that should be the keyboard tool.
     */
    public void setKeyboardTool(AbstractToolModel keyboardTool)
    {
        // The mouse adapter sends key input to this tool.
        mouseAdapter.setKeyboardTool(keyboardTool);
    }

    /**
     * Get the value of toolCreche
     * @return value of toolCreche
     */
    public AbstractToolModel getToolCreche()
    {
        return toolCreche;
    }

    /**
     * Sets the value of the toolCreche.
     *
     * @param toolCreche Value to assign to toolCreche.
     */
    public void setToolCreche(AbstractToolModel toolCreche)
    {
        this.toolCreche = toolCreche;
    }

    public void cancelPopup()
    {
        navControls.cancelPopup();
    }

    public void followInstructorAction(ActionEvent e)
    {
        // Acts only on a real change compared with lastFollowInstructor. Turning following on
        // records the current screen as the roam return and makes it the group's followed screen;
        // turning it off clears that; either way peers are told through sendFollowInstructor.
        Short groupId = context.getIDProcessor().getMyGroupId();

        if (followInstructorCheckbox.isSelected() != lastFollowInstructor) {
            enableNavigation();

            if (followInstructorCheckbox.isSelected())
            {
                roamReturnScreenUID = getScreen().getObjectID();
                context.getGroupManager().setFollowInstructor(groupId, getScreen().getObjectID());
            }
            else
            {
                context.getGroupManager().clearFollowInstructor(groupId);
            }

            sendFollowInstructor(groupId, followInstructorCheckbox.isSelected(), getScreen().getObjectID());
        }

        // Stored after every click, so a repeated event with the same state does nothing.
        lastFollowInstructor = followInstructorCheckbox.isSelected();

        requestFocus();
        setAnnunciateState();
    }

    public void sendFollowInstructor(Short groupId, boolean follow, Long screenUID) {
        // The directive is sent through the context's data processor with the same directive code
        // that gotoUIScreen uses for GoToScreen.
        SendFollowInstructor sfi = new SendFollowInstructor(context,
                                                            groupId,
                                                            follow,
                                                            screenUID);

        context.getDataProcessor().sendDirective((byte) 5,
                                                 sfi);
    }

    /**
     * This makes the follow bit button reflect the current state of local
     * binding.
     */
    public void setFollowInstructor(boolean selected)
    {
        // The remembered state changes now, forced true when proprietary, so a later
        // followInstructorAction sees no change; the check box changes later on the Swing thread,
        // and setSelected fires no action event, so no directive is sent.
        lastFollowInstructor = selected || isProprietary();

        Debug.swingInvokeLater(new SetFollowInstructorRunnable(selected));
    }

    class SetFollowInstructorRunnable implements Runnable {
        /**
         * State to apply to the check box when the task runs.
         */
        boolean selected;

        public SetFollowInstructorRunnable(boolean selected) {
            this.selected = selected;
        }

        public void run() {
            followInstructorCheckbox.setSelected(selected);
            enableNavigation();
        }
    }

    /**
     * Determines if the user wants to follow the instructor.
     */
    public boolean isFollowInstructorSelected()
    {
        // Also requires a nonzero conference UID, so a checked box does not count while that UID
        // is 0.
        return followInstructorCheckbox.isSelected() && context.getConferenceUID() != 0;
    }

    public boolean isAccessible() {
        // The cached accessible flag of the current screen, not the context's value.
        return whiteboardAccessible;
    }

    public void endComposition() {
        // Ends any text composition in progress in this pane's input context.
        if (getInputContext() != null) {
            getInputContext().endComposition();
        }
    }

    /**
     * Enables the menu item that moves off-screen tools back onto the
     * current screen.
     */
    public void enableOffscreenMove() {
        if (moveOnscreen != null) {
            // Enabled only while the board is accessible and at least one tool is out of view.
            moveOnscreen.setEnabled(whiteboardAccessible && objectsOffscreen());
        }
    }

    public void enableOneButtonOperation(boolean enabled) {
        // The keyboard is built by its button (KeyboardAction), once the canvas is shown.
        if (keyBoard != null) {
            // The keyboard exists only after its toggle was first selected; it shows only when
            // both the toggle and the mode are on.
            keyBoard.setVisible(keyboardButton.isSelected() && enabled);
        }

        keyboardPanel.setVisible(enabled);
    }

    public void enableProprietaryWhiteboards(boolean enabled, boolean uiSet) {
        // Stores the flag, disables export and print when the policy is active, swaps the follow
        // box for the protected label and forces following. setFollowInstructor only queues the
        // check box update, so the test below still sees the box's old state; when the call came
        // from the UI and the board is proprietary, following is broadcast for the current screen.
        proprietaryWhiteboards = enabled;
        enableProtectedAction(navExportAction);
        enableProtectedAction(printAction);
        protectedLabel.setVisible(proprietaryWhiteboards);
        followInstructorCheckbox.setVisible(!proprietaryWhiteboards);
        setFollowInstructor(true);

        if (uiSet && isProprietary() && !followInstructorCheckbox.isSelected()) {
            Short groupId = context.getIDProcessor().getMyGroupId();
            sendFollowInstructor(groupId, true, getScreen().getObjectID());
        }

        enableNavigation();
    }

    private void enableProtectedAction(Action action) {
        if (action != null) {
            // Enabled unless proprietary boards are on and the policy is active; a null action is
            // skipped.
            action.setEnabled(!proprietaryWhiteboards || !protectedPolicy.isActive());
        }
    }

    /**
     * Whether this participant may go to other screens.
     */
    public boolean canNavigate() {
        // Navigation is allowed when neither following nor proprietary, or for the chair, or when
        // the conference UID is 0; for example, a participant who follows the instructor in a
        // conference cannot navigate.
        return (!followInstructorCheckbox.isSelected() && !isProprietary()) || context.isChair() || (context.getConferenceUID() == 0);
    }

    /**
     * Disabled navigation if the user does not have the means to jump 'round
     * screens.
     */
    private void enableNavigation() {
        // Runs later on the Swing thread; when navigation is refused the screen explorer is also
        // closed.
        Debug.swingInvokeLater(new Runnable() {
            public void run() {
	        boolean canNavigate = canNavigate();

                navControls.enableNavigation(canNavigate);

	        if (exploreScreensMenuItem != null) {
                    exploreScreensMenuItem.setEnabled(canNavigate);
                }

	        if (exploreScreensAction != null) {
	            exploreScreensAction.setEnabled(canNavigate);
                }

                if (!canNavigate) {
                    postScreenNavigator(false);
                }
                setAnnunciateState();
            }
        });
    }

    /**
     * Shows or hides the position of text in the navigator.
     */
    public void enablePositionOfText(boolean showPositionOfText) {
        navControls.enablePositionOfText(showPositionOfText);
    }

    public void followInstructorMouseClicked(MouseEvent e) {
        // A right click on the follow box clears the sticky right-button toggle.
        if (isRightButton(false, e)) {
            consumeRightButton();
        }
    }

    public void setAnnunciateState() {
        // Annunciates only for the chair, and only when it is not locked to the group: follow box
        // unchecked, roaming, or not following per isFollowing. For example, a chair with the box
        // checked, not roaming and on its group's public screen is not annunciated.
        setControllerAnnunciation(context.isChair() && (!followInstructorCheckbox.isSelected() || isRoamSelected() || !isFollowing()));
    }

    /**
     * This annunciates the state of controller, telling that the
     * moderator is not in sync with the group and can then roam.
     * @param state true to enable annunciation of the control pane, false to
     * disable it.
     * @return true if the previous state was annunciated.
     */
    public boolean setControllerAnnunciation(boolean state) {
        // Proprietary mode tints the control and north panels pink even when the state is off, but
        // keeps the navigator in the bean background; returns the state stored before this call.
        boolean oldState = annunciateState;
        Color annunciateColor = state ? Color.pink : context.getBean().getBackground();

        if (state || isProprietary()) {
            controlPanel.setBackground(Color.pink);
            followInstructorCheckbox.setBackground(Color.pink);
            roamCheckbox.setBackground(Color.pink);

            if (isProprietary()) {
                navControls.setBackground(context.getBean().getBackground());
            } else {
                navControls.setBackground(annunciateColor);
            }

            northPanel.setBackground(Color.pink);
        } else {
            controlPanel.setBackground(context.getBean().getBackground());
            followInstructorCheckbox.setBackground(context.getBean().getBackground());
            roamCheckbox.setBackground(context.getBean().getBackground());
            navControls.setBackground(context.getBean().getBackground());
            northPanel.setBackground(context.getBean().getBackground());
        }

        annunciateState = state;
        return oldState;
    }
    
    /**
     * Enables the new screen items according to whether the screen allows
     * creation.
     */
    private void enableCanvasAccess(ScreenModel screen) {
        // A null screen leaves the items as they are; otherwise the new screen item and action
        // follow the screen's canCreate.
        if (screen == null) {
            return;
        }

        if (newScreenMenu != null) {
            newScreenMenu.setEnabled(screen.canCreate());
        }

        if (newScreenAction != null) {
            newScreenAction.setEnabled(screen.canCreate());
        }
    }

    /**
     * The pseudoKeys for one-button operation.
     */
    private void createKeyboard() {
        // Instantiate the keyboard board
        keyBoard = new KeyBoard("Keyboard");
        // The keyboard receives pseudo-key, canvas key and mouse events, and is placed on the
        // popup layer at the canvas origin in layered-pane coordinates; if the canvas has no
        // layered pane yet it is not placed. The position is computed only here.
        keyBoard.addPseudoKeyListener(mouseAdapter);
        canvas.addKeyListener(keyBoard);
        mouseAdapter.addMouseMotionListener(keyBoard);
        mouseAdapter.addMouseListener(keyBoard);
        JLayeredPane layeredPane = Utils.getLayeredPane(canvas);
        if (layeredPane != null)
        {
            layeredPane.add(keyBoard, JLayeredPane.POPUP_LAYER);

            Point loc = SwingUtilities.convertPoint(canvas, 0, 0, layeredPane);

            keyBoard.setLocation(loc);
        }
    }

    public boolean isRightButton(boolean eventRightState, MouseEvent me) {
        // Combines the caller's flag, the platform's popup trigger for the event and the sticky
        // right-button toggle; any one of them makes it a right-button press.
        boolean result = eventRightState;
        if (me != null) {
            result |= Platform.isPopupTrigger(me);
        }

        result |= rightButton.isSelected();
        return result;
    }

    public void consumeRightButton() {
        // Clears the sticky toggle and refreshes its look.
        rightButton.setSelected(false);
        ButtonBehaviour.showBehaviour(rightButton);
    }

    class KeyboardAction implements ActionListener {
        /**
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent e)
        {
            // The first selection builds the keyboard; after that the toggle only shows or hides
            // it.
            if (keyboardButton.isSelected()) {
                if (keyBoard == null) {
                    createKeyboard();
                } else {
                    keyBoard.setVisible(true);
                }
            } else if (keyBoard != null) {
                keyBoard.setVisible(false);
            }
        }
    }

    /* ACL term implementation */
    public ACLTerm getACLTerm(String name) {
        // Terms are kept by name, so a later term with the same name replaces the earlier one.
        if (aclMap == null)
            return null;

        return (ACLTerm)aclMap.get(name);
    }

    public void addACLTerm(ACLTerm aclTerm) {
        // The map is created again with room for 5 terms if it was null.
        if (aclMap == null)
            aclMap = new HashMap(5);

        aclMap.put(aclTerm.getName(), aclTerm);
    }

    public void removeACLTerm(String name) {
        if (aclMap == null)
            return;
        aclMap.remove(name);
    }

    /* ACL list implementation */
    public ACLList getACLParent() {
        // The ACL parent is null for now; ACLTerm takes this into account.
        return aclParent;
    }

    /**
     * Satisfies the realization of cross-linking the menu after the main frame
     * is created.  This is called by the module frame after it is created and
     * makes the basis to repopulate the menu bar.
     *
     * @param frame is a reference to the ModuleFrame for this program.
     */
    public void onSwingInitialized(Frame frame)
    {
        // Called after the module frame exists; the properties dialog comes first because the
        // panel it provides is used for the tool slip properties, the screen's properties and the
        // quick editors.
        if (toolPropertiesInterface == null) {
            toolPropertiesInterface = new ToolPropertiesDialog(context, null);
        }

        toolPropertiesPanel = toolPropertiesInterface.getPanel();

        toolSlip.initializeToolProperties();

        toolPropertiesPanel.populateProperties(getScreen());
        quickEditorsPanel = toolPropertiesPanel.quickEditorsFactory();
        // Quick editors go to the south of this pane only when the factory provides them.
        if(quickEditorsPanel != null)
        {
            add(quickEditorsPanel, BorderLayout.SOUTH);
        }
        // A one-element path whose DisplayNode wraps the current screen; setPaths builds a new one
        // on each screen change.
        TreePath [] paths = new TreePath[1];

        DisplayNode pathPeer = new DisplayNode();
        pathPeer.setUserObject(getScreen());

        paths[0] = new TreePath(pathPeer);

        String whiteboardTag = i18n.getString("ControllerPane.whiteboard");

        // Add new screen menu.
        newScreenAction =
            new NewScreenAction(context, null, paths);

        // Each item is built from its action and placed by the module through showItem, with the
        // numeric arguments passed as given.
        newScreenMenu = WBAbstractAction.menuItemFactory(newScreenAction);
        newScreenAction.evaluateEnable(newScreenMenu);
        ((WhiteboardBean)context.getBean()).getModule().showItem(true, 1, 4, newScreenMenu);

        newScreenGroupAction =
                new NewScreenGroupAction(context, null);

        newScreenGroupMenu = WBAbstractAction.menuItemFactory(newScreenGroupAction);
        newScreenGroupAction.evaluateEnable(newScreenGroupMenu);
        ((WhiteboardBean)context.getBean()).getModule().showItem(true, 1, 4, newScreenGroupMenu);

        // Configure Import Menu
        importWBDAction =
            new ImportWBDAction(context,
                                null,
                                null,
                                "ImportWBDAction");
        // The import action and item are shared with the tool slip.
        navImportMenu = WBAbstractAction.menuItemFactory(importWBDAction);
        toolSlip.setOpenAction(importWBDAction, navImportMenu);
        Mnemonic.setTextAndMnemonic(navImportMenu,
                whiteboardTag + "...");
        ((WhiteboardBean)context.getBean()).getModule().showItem(true, 1, 5, navImportMenu);

        // Configure Export Menu
        navExportAction =
            new NavExportAction(context,
                                null,
                                null,
                                1);
        navExportMenu = navExportAction.menuItemFactory();
        Mnemonic.setTextAndMnemonic(navExportMenu,
                whiteboardTag + "...");
        ((WhiteboardBean)context.getBean()).getModule().showItem(true, 1, 6, navExportMenu);

        // Configure print menu. Only if printing is allowed on this platform.
        if (PrinterJob.getPrinterJob() != null) {
            // The fourth argument to the print action is passed as Integer.MAX_VALUE.
            printAction = new NavPrintAction(context,
                                             null,
                                             null,
                                             Integer.MAX_VALUE);
            printMenuItem = printAction.menuItemFactory();

            ((WhiteboardBean)context.getBean()).getModule().showItem(true, 1, 8, printMenuItem);
        }

        // align menu item
        alignToolsAction =
                new AlignDistributeAction(context, null, getScreen());
        alignToolsMenuItem = alignToolsAction.menuItemFactory();

        ((WhiteboardBean)context.getBean()).getModule().showItem(true, 1, 2, alignToolsMenuItem);
        // Align is enabled only once the screen has more than one selected tool.
        enableAlignMenu();

        // offscreen dectection
        moveOnscreen = new JMenuItem();
        Mnemonic.setTextAndMnemonic(moveOnscreen, i18n.getString("ControllerPane.moveOnscreen"));

        ((WhiteboardBean)context.getBean()).getModule().showItem(true, 1, 2, moveOnscreen);
        // Moves each off-screen tool of the current screen to the screen centre, marked as a UI
        // move.
        moveOnscreen.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (getScreen() != null) {
                    for (int i = 0; i < getScreen().getToolCount(); i++) {
                        moveToolOnScreen((WBNode)getScreen().getToolAt(i), true);
                    }
                }
            }
        });

        // Set once here, then kept current by the data-model listener and by accessibility
        // changes.
        enableOffscreenMove();

        // tool properties menu item
        ((WhiteboardBean)context.getBean()).getModule().showItem(true, 1, 2, new JSeparator());
        toolPropertiesAction =
            new ToolPropertiesAction(context, null, getScreen());

        toolPropertiesMenuItem = toolPropertiesAction.menuItemFactory();

        ((WhiteboardBean)context.getBean()).getModule().showItem(true, 1, 2, toolPropertiesMenuItem);

        // Screen Properties menu item
        screenPropertiesAction =
            new ScreenPropertiesAction(context, null, paths);
        screenPropertiesMenuItem = screenPropertiesAction.menuItemFactory();

        ((WhiteboardBean)context.getBean()).getModule().showItem(true, 1, 2, screenPropertiesMenuItem);

        // show screen explorer item
        ((WhiteboardBean)context.getBean()).getModule().showItem(true, 1, 2, new JSeparator());
        exploreScreensAction =
            new ExploreScreensAction(context, null);

        exploreScreensMenuItem = exploreScreensAction.menuItemFactory();
        ((WhiteboardBean)context.getBean()).getModule().showItem(true, 1, 2, exploreScreensMenuItem);

        // show tool explorer item
        exploreToolsAction =
            new ExploreToolsAction(context, null);

        exploreToolsMenuItem = exploreToolsAction.menuItemFactory();
        ((WhiteboardBean)context.getBean()).getModule().showItem(true, 1, 2, exploreToolsMenuItem);
    }

    private void setPaths() {
        // Points the actions at the current screen; only newScreenAction is tested because
        // onSwingInitialized creates it together with the import, export and screen properties
        // actions.
        TreePath [] paths = new TreePath[1];

        DisplayNode pathPeer = new DisplayNode();
        pathPeer.setUserObject(getScreen());

        paths[0] = new TreePath(pathPeer);

        if (newScreenAction != null) {
            newScreenAction.setPaths(paths);
            importWBDAction.setPaths(null);
            navExportAction.setPaths(null);
            screenPropertiesAction.setPaths(paths);
            enableAlignMenu();
        }
    }

    private void enableAlignMenu() {
        // Enabled only when more than one tool is selected on a non-null screen.
        boolean enabled = getScreen() != null ? getScreen().getSelectedToolCount() > 1 : false;

        if (alignToolsAction != null) {
            alignToolsAction.setEnabled(enabled);
            alignToolsAction.setScreen(getScreen());
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onSelectTool(AbstractToolModel tool) {
        // A newly selected tool is scrolled into view and the align state is updated.
        selectedTool = tool;
        scrollToTool(tool);
        enableAlignMenu();
    }

    /**
     * {@inheritDoc}
     */
    public void onDeSelectTool(AbstractToolModel tool) {
        // The remembered tool is cleared only when that same tool is deselected.
        if (tool == selectedTool) {
            selectedTool = null;
        }
        enableAlignMenu();
    }

    /**
     * Moves the tool to the center of the screen, only if it is off-screen.
     *
     * @param node The tool to move
     * @param forUI If the move is caused by the UI
     */
    public void moveToolOnScreen(WBNode node, boolean forUI) {
        // A tool moves only when its centroid lies outside the bounds, and is shifted so the
        // centroid lands at the centre. Example: bounds 1000x500 and centroid (1200,100) give dx =
        // 500 − 1200 = −700 and dy = 250 − 100 = 150, moving the centroid to (500,250).
        if (node instanceof AbstractToolModel) {
            AbstractToolModel tool = (AbstractToolModel)node;
            Point centroid = tool.getCentroid().getIntLocation();
            Rectangle screenBounds;

            if (autoScale) {
                screenBounds = new Rectangle(getScreen().getScreenSize());
            } else {
                screenBounds = canvas.getBounds();
            }

            if (!screenBounds.contains(centroid)) {
                double dx = ((double)screenBounds.width / 2.0d) - tool.getCentroid().getX();
                double dy = ((double)screenBounds.height / 2.0d) - tool.getCentroid().getY();

                if (forUI) {
                    // Marks this client as the origin of the move when it came from the UI.
                    tool.setOriginator();
                }

                tool.moveTool(dx, dy);
            }
        }
    }

    final void canvasSizeChanged() {
        // The tool under the cursor takes priority over the selected tool.
        if (mouseAdapter.getCursorTool() != null) {
            scrollToTool(mouseAdapter.getCursorTool());
        } else if (selectedTool != null) {
            scrollToTool(selectedTool);
        }
    }

    /**
     * Scroll to the given tool
     * @param tool the tool to scroll to
     */
    protected void scrollToTool(AbstractToolModel tool) {
        // Clamps the tool's view bounds into the canvas before scrolling. Example: canvas 800x600
        // and bounds (−50,550,200,100) give x = 0, width stays 200, y stays 550 and height becomes
        // 600 − 550 = 50, so (0,550,200,50) is scrolled into view.
        if (tool != null) {
            Rectangle scrollRect = new Rectangle(tool.getVBounds());

            // Adjust scrollbox position to stay in the canvas area
            if (scrollRect.x < 0) {
                scrollRect.x = 0;
            }

            if (scrollRect.x >= canvas.getBounds().width) {
                scrollRect.x = canvas.getBounds().width - 1;
            }

            if (scrollRect.x + scrollRect.width > canvas.getBounds().width) {
                scrollRect.width = canvas.getBounds().width - scrollRect.x;
            }

            if (scrollRect.y < 0) {
                scrollRect.y = 0;
            }

            if (scrollRect.y >= canvas.getBounds().height) {
                scrollRect.y = canvas.getBounds().height - 1;
            }

            if (scrollRect.y + scrollRect.height > canvas.getBounds().height) {
                scrollRect.height = canvas.getBounds().height - scrollRect.y;
            }

            canvas.scrollRectToVisible(scrollRect);
        }
    }

    public void onScreenClipboard(Object[] obj) {
    }

    /**
     * This is used to manage a shared console between tool sessions.
     */
    public void setToolSlipTool(AbstractToolModel tool, boolean isTemplate) {
        // Does nothing until onSwingInitialized has created the properties panel; the same holds
        // for the two methods below.
        if (toolPropertiesPanel != null) {
            toolPropertiesPanel.setToolSlipTool(tool, isTemplate);
        }
    }

    /**
     * This should be an authorized going away of a tool from the console.
     */
    public void unsetToolSlipTool(AbstractToolModel tool) {
        if (toolPropertiesPanel != null) {
            toolPropertiesPanel.unsetToolSlipTool(tool);
        }
    }

    /**
     * Removes all toolslip templates.
     */
    public void clearToolSlipTools() {
        if (toolPropertiesPanel != null) {
            toolPropertiesPanel.clearToolSlipTools();
        }
    }

    /**
     * Puts the tool slip into select mode.
     */
    public void setSelectMode() {
        toolSlip.setSelectMode();
    }

    /**
     * Lets the tool slip set the appropriate next tool mode.
     */
    public void setNextMode() {
        toolSlip.setNextMode();
    }

    public ControllerPaneMouseAdapter getMouseListener() {
        return mouseAdapter;
    }

    public JPanel getPropertiesPanel() {
        return toolPropertiesPanel;
    }

    public DataFlavorManager getDataFlavorManager() {
        // Created on first use; jbInit calls this before it reads the field directly for the drop
        // listener.
        if (dfManager == null) {
            dfManager = new DataFlavorManager();
        }
        return dfManager;
    }

    /**
     * @see java.awt.datatransfer.ClipboardOwner#lostOwnership(java.awt.datatransfer.Clipboard, java.awt.datatransfer.Transferable)
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        // we don't care...
    }

    class ValidateFollowLeaderRunnable implements Runnable {
        /**
         * Shows the follow box when online and not proprietary, enables it only when isFollowing
         * holds, then updates the annunciation colour; exceptions are logged.
         */
        public void run() {
            try {
                if (followLeaderACL != null) {
                    followInstructorCheckbox.setVisible(context.isOnline() && !isProprietary());

                    if (followLeaderAccessACL != null) {
                        followInstructorCheckbox.setEnabled(isFollowing());
                        setAnnunciateState();
                    }
                }
            } catch (Exception ex) {
                Debug.exception(this, "run", ex, true);
            }
        }
    }

    class ValidateRoamRunnable implements Runnable {
        /**
         * Enables the roam box only when RoamAble allows and shows it when either roam term
         * allows. manageRoaming then runs, so revoking RoamAble while a client roams disables the
         * box, isRoamSelected turns false, and the client goes back to its roam return screen.
         */
        public void run() {
            try {
                if (roamAbleACL != null) {
                    roamCheckbox.setEnabled(roamAbleACL.allows());

                    if (roamAbleAccessACL != null) {
                        roamCheckbox.setVisible(roamAbleAccessACL.allows() || roamAbleACL.allows());
                    }
                }

                manageRoaming();
            } catch (Exception ex) {
                Debug.exception(this, "run", ex, true);
            }
        }
    }

}
