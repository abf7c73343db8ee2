/*
 * Swing bean for a video module that drives local and remote video through an integer event and
 * state machine, keeps decoder data for each remote filmer and display data for each view, and
 * builds its controls from localized strings and icons. The constructor allocates the filmer
 * slots, loads labels and icons, registers with the best ImageAcceptAPI it finds, and sets up
 * callbacks: a watchdog that posts EV_TIMEOUT to updateState, and a test-pattern listener that
 * refreshes the buttons. It then runs jbInit and installs a listener that moves the UI between the
 * bean and an auxiliary controller. addFilmer binds a filmer address to a slot in filmersInf and
 * to a view in viewsInf, evicting any earlier holder of either. FilmerInf.reset and
 * ViewInf.clearViewPane run under receiveVideoDataLock, so they serialize with any other code that
 * holds that lock.
 */
package com.dormelio.groupware.video.module;
import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ModuleUIStatusAdapter;
import com.dormelio.groupware.ModuleUIStatusEvent;
import com.dormelio.groupware.ModuleUIStatusListener;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.imps.ImageAcceptData;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.VideoFrame;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.gui.component.CToolBarToggleButton;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SerializerThread;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JToggleButton;

public class VideoBean extends ApplicationBean implements ChannelDataListener,
	ChannelListener, ImageAcceptAccessibleListener, PropertyChangeListener,
	ReceiveListener
{
    // Module Debug Flags
    private static final boolean PRINT_QUEUE_STATS = false;

    // Event Queue
    private static final int MAX_QUEUED_EVENTS = 4096;
    private static final int MAX_QUEUE_HYSTERESIS = 0;

    // Events
    private static final int EV_INVALID = 0;

    /**
     * Event codes run consecutively from 1 and double as indexes into decodeEvent, whose entry 0
     * is EV_INVALID, so a new event needs a matching string at the same position.
     */
    private static final int EV_CHANNEL_DOWN = 1;
    private static final int EV_CHANNEL_UP = 2;
    private static final int EV_FILMING_ALLOWED = 3;
    private static final int EV_FILMING_BANNED = 4;
    private static final int EV_FLOOR_GRANTED_ME = 5;
    private static final int EV_FLOOR_GRANTED_OTHER = 6;
    private static final int EV_FLOOR_REVOKED_ME = 7;
    private static final int EV_FLOOR_REVOKED_OTHER = 8;
    private static final int EV_PREVIEW_BUTTON_PRESSED = 9;
    private static final int EV_PREVIEW_BUTTON_RELEASED = 10;
    private static final int EV_RESUME = 11;
    private static final int EV_SUSPEND = 12;
    private static final int EV_TIMEOUT = 13;
    private static final int EV_TRANSMIT_BUTTON_PRESSED = 14;
    private static final int EV_TRANSMIT_BUTTON_RELEASED = 15;
    private static final int EV_VIDEO_BEGIN = 16;
    private static final int EV_VIDEO_END = 17;
    private static final int EV_VIDEO_FRAME = 18;

    /**
     * Indexed by event code to get a printable name: decodeEvent[EV_TIMEOUT] is decodeEvent[13],
     * which is "EV_TIMEOUT". The order must track the constants above.
     */
    private static final String[] decodeEvent = {
	    "EV_INVALID",

	    "EV_CHANNEL_DOWN",
	    "EV_CHANNEL_UP",
	    "EV_FILMING_ALLOWED",
	    "EV_FILMING_BANNED",
	    "EV_FLOOR_GRANTED_ME",
	    "EV_FLOOR_GRANTED_OTHER",
	    "EV_FLOOR_REVOKED_ME",
	    "EV_FLOOR_REVOKED_OTHER",
	    "EV_PREVIEW_BUTTON_PRESSED",
	    "EV_PREVIEW_BUTTON_RELEASED",
	    "EV_RESUME",
	    "EV_SUSPEND",
	    "EV_TIMEOUT",
	    "EV_TRANSMIT_BUTTON_PRESSED",
	    "EV_TRANSMIT_BUTTON_RELEASED",
	    "EV_VIDEO_BEGIN",
	    "EV_VIDEO_END",
	    "EV_VIDEO_FRAME"
	};

    // States
    private static final int ST_INVALID = 0;

    /**
     * State codes follow the same scheme as events, running 1 to 15 with 0 reserved for
     * ST_INVALID, and they index decodeState.
     */
    private static final int ST_AWAITING_CAMERA = 1;
    private static final int ST_AWAITING_FLOOR = 2;
    private static final int ST_CONNECTED = 3;
    private static final int ST_DISCONNECTED = 4;
    private static final int ST_EXCHANGING = 5;
    private static final int ST_FILMING = 6;
    private static final int ST_PREVIEW_AWAITING_CAMERA = 7;
    private static final int ST_PREVIEW_AWAITING_FLOOR = 8;
    private static final int ST_PREVIEW_RELEASING_CAMERA = 9;
    private static final int ST_PREVIEW_RELEASING_FLOOR = 10;
    private static final int ST_PREVIEWING = 11;
    private static final int ST_RELEASING_CAMERA = 12;
    private static final int ST_RELEASING_FLOOR = 13;
    private static final int ST_SUSPENDED = 14;
    private static final int ST_WATCHING = 15;

    /**
     * decodeState[state] names the current state; the initial value ST_DISCONNECTED is 4, which
     * gives decodeState[4] = "ST_DISCONNECTED".
     */
    private static final String[] decodeState = {
	    "ST_INVALID",

	    "ST_AWAITING_CAMERA",
	    "ST_AWAITING_FLOOR",
	    "ST_CONNECTED",
	    "ST_DISCONNECTED",
	    "ST_EXCHANGING",
	    "ST_FILMING",
	    "ST_PREVIEW_AWAITING_CAMERA",
	    "ST_PREVIEW_AWAITING_FLOOR",
	    "ST_PREVIEW_RELEASING_CAMERA",
	    "ST_PREVIEW_RELEASING_FLOOR",
	    "ST_PREVIEWING",
	    "ST_RELEASING_CAMERA",
	    "ST_RELEASING_FLOOR",
	    "ST_SUSPENDED",
	    "ST_WATCHING"
	};

    // I18N Properties
    private final I18n i18n = new I18n(this);

    /**
     * These final labels and icons are assigned exactly once in the constructor from the i18n
     * bundle, so they are fixed for the life of the bean.
     */
    private final String AdvancedLabel;
    private final ImageIcon AuxHideIcon;
    private final ImageIcon AuxShowIcon;
    private final String DeviceLabel;
    private final ImageIcon ExpandIcon;
    private final String GetFlrLabel;
    private final ImageIcon LessDlgIcon;
    private final ImageIcon MoreDlgIcon;
    private final String PreviewLabel;
    private final String RelFlrLabel;
    private final ImageIcon ShrinkIcon;
    private final ImageIcon SnapshotIcon;
    private final String StartLabel;
    private final String StopLabel;
    private final String TransmitLabel;

    // Filmer Data
    class FilmerInf
    {
	// Decoder State
	volatile boolean awaitingFrameSync;
	long earliestShowTime;
	byte[] encodingInBuf;
	int encodingInLen;
	boolean encodingStarted;
	/**
	 * NULL_ADDRESS marks the slot as free; addFilmer treats any other value as an occupied slot
	 * and evicts its holder first.
	 */
	short filmerAddr;
	/**
	 * addFilmer sets this back to 0 whenever the slot is given to a filmer.
	 */
	byte seqNum;
	boolean usingCRC;

	// Codec Data
	VideoFrame videoFrame;

	/**
	 * videoFrame must be created before reset(), because reset() calls videoFrame.clear() and
	 * would otherwise hit a null reference.
	 */
	FilmerInf()
	{
	    videoFrame = new VideoFrame();
	    reset();
	}

	/**
	 * Returns every decoder field to its empty value, with filmerAddr set to NULL_ADDRESS so the
	 * slot reads as free. It clears the frame while holding the enclosing bean's
	 * receiveVideoDataLock, so a reset cannot interleave with other code that holds that lock.
	 */
	void reset()
	{
	    synchronized(receiveVideoDataLock)
	    {
		awaitingFrameSync = false;
		earliestShowTime = 0L;
		encodingInBuf = null;
		encodingInLen = 0;
		encodingStarted = false;
		filmerAddr = NULL_ADDRESS;
		seqNum = 0;
		usingCRC = false;
		videoFrame.clear();
	    }
	}
    }

    /**
     * A view is free while its filmerAddr is NULL_ADDRESS; addFilmer claims a free view by looking
     * up that address.
     */
    class ViewInf
    {
	short filmerAddr;        // Address of the current filmer
	VideoDisplayPanel viewPane;  // The view pane
	JPanel viewPanel;        // The view pane parent

	ViewInf()
	{
	    filmerAddr = NULL_ADDRESS;
	    viewPane = null;
	    viewPanel = null;
	}

	/**
	 * Requires viewPane to have been set, since it is null after construction; the clear runs
	 * under receiveVideoDataLock, like FilmerInf.reset.
	 */
	void clearViewPane()
	{
	    synchronized(receiveVideoDataLock) { viewPane.clear(); }
	}
    }

    // Global Constants
    static final boolean CLOSE_AUTOMATICALLY_DEFAULT = false;
    private static final String CLOSE_AUTOMATICALLY_PREF = ".autoHide";
    private static final int DEFAULT_WATCHDOG_PERIOD = 5000;
    static final boolean DISCONNECT_ON_CLOSE_DEFAULT = false;
    private static final String DISCONNECT_ON_CLOSE_PREF = ".disconnectOnClose";
    private static final boolean ENABLED = true;
    private static final boolean EXCLUDE_SELF = true;
    private static final int EVENT_HIST_LEN = 100;
    private static final int FINE_FRAME_HEIGHT = 240;
    private static final int FINE_FRAME_WIDTH = 320;
    public static final int HIGHEST_FRAME_RATE = 30;
    /**
     * Evaluates to false, the inverse of EXCLUDE_SELF.
     */
    private static final boolean INCLUDE_SELF = !EXCLUDE_SELF;
    private static final long LOAD_TIME = Platform.currentTimeMillis();
    /**
     * Sizes filmersInf at 9 slots and viewsInf at 10, so there is one view more than there are
     * filmer slots.
     */
    private static final int MAX_FILMERS_LIMIT = 9;
    static final int MAX_FRAME_RATE_DEFAULT = 10;
    private static final String MAX_FRAME_RATE_PREF = ".defaultMaxFrameRate";
    private static final int MAX_MSG_LEN = 500;
    private static final int MIN_LARGE_VIEW_DISPLAY_HEIGHT = 768;
    static final int MVS_SMALL = 1;
    static final int MVS_MEDIUM = 2;
    static final int MVS_LARGE = 3;
    /**
     * Sentinel meaning no client. It marks free filmer slots and views, and addFilmer rejects it
     * as a real filmer address.
     */
    private static final short NULL_ADDRESS = -32767;
    private static final int NUM_QUALITY_LEVELS = 6;
    static final boolean OPEN_AUTOMATICALLY_DEFAULT = true;
    private static final String OPEN_AUTOMATICALLY_PREF = ".autoShow";
    private static final boolean PRESSED = true;
    private static final int SEND_BURST_MILLIS = 750;
    private static final int SEND_BURST_FRAME_LIM = 4;
    static final boolean SHOW_FRAME_RATE_DEFAULT = false;
    private static final String SHOW_FRAME_RATE_PREF = ".defaultShowFrameRate";
    private static final boolean SMALL_CHANGES_SIGNIFICANT = true;

    // General State Variables
    private volatile boolean awaitingFloorRelease = false;
    private volatile boolean awaitingVideoDataAck = false;
    private volatile int buttonUpdatesPending = 0;
    private volatile int captureRes = 1;
    private volatile boolean connected = false;
    private volatile boolean ignoreTransmitHotkey = false;
    private volatile boolean isMuted = false;
    private volatile boolean isMutedForPreview = false;
    private volatile boolean isSeeking = false;
    private volatile int msgNumber = 1;
    private volatile boolean reservingMainView = false;
    private volatile boolean suspended = false;
    private volatile boolean suspending = false;

    // Dynamic Components
    private JButton advancedBtn = new JButton();
    private AttendeeService attendeeServer;
    private JMenuItem auxAdvancedMenuItem = null;
    private JMenuItem auxDeviceMenuItem = null;
    private MouseListener auxMouseListener = null;
    private JPopupMenu auxPopupMenu = new CPopupMenu();
    private CCheckBoxMenuItem[] auxQualityItem = new CCheckBoxMenuItem[NUM_QUALITY_LEVELS];
    private JToggleButton auxSelector = new CToolBarToggleButton();
    private Runnable auxTipUpdater = null;
    private Object awaitingVideoDataAckLock = new Object();
    private Box beanBox = Box.createVerticalBox();
    private boolean cameraIsConnected = false;
    private boolean cameraIsOpen = false;
    private ArrayList changeListeners = new ArrayList();
    private Object[] comboItemProxy = new Object[NUM_QUALITY_LEVELS];
    private boolean contentVisible = false;
    private byte[] crcMsgBuf = new byte[MAX_MSG_LEN];
    private String currentCameraHandle = null;
    private String currentCameraName = null;
    private FlowLayout deviceAdvancedLayout
				    = new FlowLayout(FlowLayout.CENTER, 2, 3);
    private JPanel deviceAdvancedPanel = new JPanel(deviceAdvancedLayout);
    private JButton deviceBtn = new JButton();
    private byte[] encodingOutBuf = null;
    private int encodingOutLen = 0;
    private int eventDropCount = 0;
    private int eventHistCnt = 0;
    /**
     * Three parallel arrays of EVENT_HIST_LEN (100) entries each, holding an event, a state and a
     * time for each record.
     */
    private int[] eventHistEvents = new int[EVENT_HIST_LEN];
    private int[] eventHistStates = new int[EVENT_HIST_LEN];
    private long[] eventHistTimes = new long[EVENT_HIST_LEN];
    private JButton expandViewBtn = new JButton();
    private FilmerInf[] filmersInf = new FilmerInf[MAX_FILMERS_LIMIT];
    private boolean filmingAllowed = false;
    private JCheckBox followMeCheckBox = new JCheckBox();
    private JPanel followMePanel = new JPanel(new BorderLayout());
    /**
     * One int per pixel of a 320 x 240 frame, which is 76800 entries.
     */
    private int[] frameIn = new int[FINE_FRAME_WIDTH * FINE_FRAME_HEIGHT];
    private int frameInCnt = 0;
    /**
     * Both timestamp arrays hold HIGHEST_FRAME_RATE (30) entries.
     */
    private long[] frameInTime = new long[HIGHEST_FRAME_RATE];
    private int frameOutCnt = 0;
    private long[] frameOutTime = new long[HIGHEST_FRAME_RATE];
    private boolean haveTheFloor = false;
    private FlowLayout iconBtnsLayout
				    = new FlowLayout(FlowLayout.CENTER, 2, 3);
    private JPanel iconBtnsCore = new JPanel(iconBtnsLayout);
    private JPanel iconBtnsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,
							     0, 0));
    private boolean largeMainViewAllowed = false;
    private JToggleButton lastToggledBtn = null;
    private GridBagLayout mainControlsLayout = new GridBagLayout();
    private JPanel mainControlsPanel = new JPanel(mainControlsLayout);
    private ViewInf mainView = null;
    private int mainViewSize = MVS_SMALL;
    private int maxFilmers = 1;
    private int maxFilmersLimit = 6;
    private int maxFrameRate = MAX_FRAME_RATE_DEFAULT;
    private boolean mayHavePropsDialog = true;
    private VideoModule module = null;
    private ModuleUIStatusListener modListener = null;
    private JButton moreDlgBtn = new JButton();
    private short myAddr = NULL_ADDRESS;
    private VideoSupport nativeVideoSupport = null;
    private boolean playingRecording = false;
    private PropertyChangeListener preferenceChangeListener;
    private JToggleButton previewBtn = new JToggleButton();
    private boolean previewForPropsDlg = false;
    private FlowLayout previewTransmitLayout
				    = new FlowLayout(FlowLayout.CENTER, 2, 3);
    private JPanel previewTransmitCore = new JPanel(previewTransmitLayout);
    private JPanel previewTransmitPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,
							 0, 0));
    private Box primaryPanel = Box.createVerticalBox();
    private JComboBox qualityCombo = new JComboBox();
    private JMenu qualityMenu = null;
    private JPanel qualityPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,
							    0, 2));
    private Thread readerThread = null;
    private Object receiveVideoDataLock = new Object();
    private ReceiveQueue recvQ = null;
    private GridBagLayout secondaryCoreLayout = new GridBagLayout();
    private JPanel secondaryCore = new JPanel(secondaryCoreLayout);
    private Box secondaryPanel = Box.createVerticalBox();
    private JSeparator secondarySeparator = new JSeparator(JSeparator.HORIZONTAL);
    private int sendBurstByteCnt = 0;
    private int sendBurstFrameCnt = 0;
    private byte seqNum = 0;
    private SerializerThread serialThread = new SerializerThread("Video Access Thread");
    private boolean settingButtonState = false;
    private boolean showMoreDlg = false;
    private boolean showingAuxContent = false;
    private JButton shrinkViewBtn = new JButton();
    private JPanel sigChgPanel = new JPanel();
    private JSlider sigChgSlider = null;
    private ImageAcceptAPI snapshotAPI = null;
    private JButton snapshotBtn = new JButton();
    private ImageAcceptData snapshotData = null;
    /**
     * The state machine starts disconnected; stateLock is the object kept for guarding it.
     */
    private int state = ST_DISCONNECTED;
    private Object stateLock = new Object();
    private JToggleButton transmitBtn = new JToggleButton();
    private boolean usingAuxCon = false;
    private int videoQuality = -1;
    private VideoSupport videoSupport = null;
    /**
     * Sized MAX_FILMERS_LIMIT + 1; addFilmer handles index 0 separately from the other views.
     */
    private ViewInf[] viewsInf = new ViewInf[MAX_FILMERS_LIMIT + 1];
    private GridBagLayout viewsLayout = new GridBagLayout();
    private JPanel viewsPanel = new JPanel(viewsLayout);

    private boolean wasAutoShown = false;
    private boolean childWindowShowing = false;

    private int watchdogPeriod = DEFAULT_WATCHDOG_PERIOD;
    private LightweightTimer watchdogTimer = null;

    /**
     * Rotates the active views with direction 'L'; pageDownAction below does the same with 'R'.
     */
    ActionListener pageUpAction = new ActionListener()
    {
	public void actionPerformed(ActionEvent e)
	{
	    rotateActiveViews('L');
	}
    };

    ActionListener pageDownAction = new ActionListener()
    {
	public void actionPerformed(ActionEvent e)
	{
	    rotateActiveViews('R');
	}
    };

    /**
     * The field initializers have already run when this body starts, so receiveVideoDataLock
     * exists when each new FilmerInf calls reset() and takes that lock.
     */
    public VideoBean()
    {
	for(int i=0; i < filmersInf.length; i++)
	    filmersInf[i] = new FilmerInf();

	AdvancedLabel = i18n.getString(StringsProperties.VIDEOBEAN_ADVANCED);
	AuxHideIcon = i18n.getIcon("VideoBean.auxHideIcon");
	AuxShowIcon = i18n.getIcon("VideoBean.auxShowIcon");
	ExpandIcon = i18n.getIcon("VideoBean.expandIcon");
	MoreDlgIcon = i18n.getIcon("VideoBean.moreDlgIcon");
	LessDlgIcon = i18n.getIcon("VideoBean.lessDlgIcon");
	DeviceLabel = i18n.getString(StringsProperties.VIDEOBEAN_DEVICE);
	GetFlrLabel = i18n.getString(StringsProperties.VIDEOBEAN_GETFLR);
	PreviewLabel = i18n.getString(StringsProperties.VIDEOBEAN_PREVIEW);
	RelFlrLabel = i18n.getString(StringsProperties.VIDEOBEAN_RELFLR);
	ShrinkIcon = i18n.getIcon("VideoBean.shrinkIcon");
	SnapshotIcon = i18n.getIcon("VideoBean.snapshotIcon");
	StartLabel = i18n.getString(StringsProperties.VIDEOBEAN_START);
	StopLabel = i18n.getString(StringsProperties.VIDEOBEAN_STOP);
	TransmitLabel = i18n.getString(StringsProperties.VIDEOBEAN_TRANSMIT);

	// Imps.findBest may return null; in that case no accessible listener is registered, and
	// snapshotAPI stays null for the rest of the bean.
	snapshotAPI = (ImageAcceptAPI) Imps.findBest(
	    ImageAcceptAPI.class);
	if(snapshotAPI != null)
	    snapshotAPI.addAccessibleListener(this);

	// Each expiry of the watchdog is fed into the state machine as EV_TIMEOUT with no argument.
	watchdogTimer = new LightweightTimer(new Runnable()
	    {
		public void run()
		{
		    updateState(EV_TIMEOUT, null);
		}
	    });

	auxTipUpdater = new Runnable()
	    {
		public void run()
		{
		    updateAuxConToolTips();
		}
	    };

	// Any property change on the test-pattern debug setting refreshes the button state.
	VideoDebug.TEST_PATTERN.addPropertyChangeListener(
	    new PropertyChangeListener()
		{
		    public void propertyChange(PropertyChangeEvent e)
		    {
			refreshButtonState();
		    }
		});

	// A failure in jbInit is logged through Debug.exception and not rethrown, so construction goes
	// on and modListener is still installed.
	try
	{
	    jbInit();
	}
	catch(Exception ex)
	{
	    Debug.exception(this, "VideoBean", ex, true);
	}

	modListener = new ModuleUIStatusAdapter()
	{
	    public void moduleAuxContentChanged(ModuleUIStatusEvent ev)
	    {
		// Only new states 1 and 9 act here; any other value falls through the switch unhandled.
		switch(ev.getNewState())
		{
		    case 1:
			setContentVisible(true);
			break;
		    // Hiding is posted through Debug.swingInvokeLater, and usingAuxCon is read again when
		    // the runnable executes, so the content is hidden only if the aux controller is still
		    // in use at that moment.
		    case 9:
			Debug.swingInvokeLater(new Runnable()
			{
			    public void run()
			    {
				if(usingAuxCon)
				    setContentVisible(false);
			    }
			});
			break;
		}
	    }

	    public void moduleAuxControllerChanged(ModuleUIStatusEvent ev)
	    {
		switch(ev.getNewState())
		{
		    // Moves the controls into the aux controller. When the state shows live video
		    // (previewing, filming, exchanging or watching), the content is shown there too.
		    case 1:
			showInAuxCon();
			if(state == ST_PREVIEWING || state == ST_FILMING
				|| state == ST_EXCHANGING || state == ST_WATCHING)
			{
			    // Show the video content in the aux controller
			    showAuxContent(true);
			}
			break;
		    // Moves the controls back into the bean. If the content was visible but the module
		    // window is hidden, the window is reopened; otherwise a visible window marks the
		    // content as visible.
		    case 12:
			showInBean();
			if(contentVisible)
			{
			    if(!module.isVisible())
				module.showVideoWindow(true);
			}
			else if(module.isVisible())
			    setContentVisible(true);
			break;
		}
	    }
	};
    }

    /**
     * Rejects NULL_ADDRESS and any index outside 0 to 8. Example: filmer A sits in slot 2 and
     * addFilmer(A, 5) is called; removeFilmer(A) runs first, then removeFilmer runs for any other
     * filmer in slot 5, and only then is A written into slot 5 with seqNum 0.
     */
    private void addFilmer(short filmerAddr, int filmerIdx)
    {
	if(filmerAddr == NULL_ADDRESS)
	    throw new IllegalArgumentException("filmerAddr = NULL_ADDRESS");
	if(filmerIdx < 0 || filmerIdx >= filmersInf.length)
	    throw new IllegalArgumentException("filmerIdx = " + filmerIdx);

	// A non-negative result means this address already holds a slot, so it is removed before being
	// placed again.
	int i = getFilmerIndex(filmerAddr);
	if(i >= 0)
	{
	    // The client lookup only supplies a name for the log message, and "Unknown" is used when
	    // the address is not in clients.
	    ClientInfo ci = (ClientInfo) clients.get(filmerAddr);
	    String dn = (ci == null) ? "Unknown" : ci.getDisplayName();

	    Debug.message(this, "addFilmer", "Duplicate filmerAddr: " + dn);
	    removeFilmer(filmerAddr);
	}

	// Checked after the removal above, so if A previously held this same slot, that removal has
	// run before the slot is tested.
	if(filmersInf[filmerIdx].filmerAddr != NULL_ADDRESS)
	{
	    ClientInfo ci = (ClientInfo) clients.get(filmerAddr);
	    String dn = (ci == null) ? "Unknown" : ci.getDisplayName();

	    Debug.message(this, "addFilmer", "Duplicate filmerIdx: " + dn);
	    removeFilmer(filmersInf[filmerIdx].filmerAddr);
	}

	filmersInf[filmerIdx].filmerAddr = filmerAddr;
	filmersInf[filmerIdx].seqNum = 0;

	// Reuses a view already bound to this address; otherwise it claims a view whose filmerAddr is
	// NULL_ADDRESS.
	int viewIdx = getViewIndex(filmerAddr);

	if(viewIdx < 0)
	{
	    viewIdx = getViewIndex(NULL_ADDRESS);
	    if(viewIdx < 0)
	    {
		ClientInfo ci = (ClientInfo) clients.get(filmerAddr);
		String dn = (ci == null) ? "Unknown" : ci.getDisplayName();

		// The filmer slot was written above before this point, so after this exception that slot
		// still holds filmerAddr.
		throw new RuntimeException("Cannot assign a view to"
			+ " the filmer: " + dn);
	    }

	    viewsInf[viewIdx].filmerAddr = filmerAddr;
	}

	boolean layoutChanged = false;

	// Getting view 0 ends any main-view reservation and sends a channel data command carrying
	// mainView.filmerAddr, without a relayout; every other view index marks the layout as changed
	// instead.
	if(viewIdx == 0)
	{
	    reservingMainView = false;

	    // Request the main view's filmer, in follow-me mode if selected
	    byte cmd = (followMeCheckBox.isSelected())
		    ? (byte) 21
		    : (byte) 20;
	    fireChannelData(cmd, mainView.filmerAddr);
	}
	else
	    layoutChanged = true;

	// An unknown client gives a null display name, which becomes the view pane's tooltip text.
	ClientInfo ci = (ClientInfo) clients.get(filmerAddr);
	String filmerName = (ci == null) ? null : ci.getDisplayName();

	viewsInf[viewIdx].viewPane.setToolTipText(filmerName);

	// The window is laid out again only when a view other than 0 was assigned.
	if(layoutChanged)
	    layoutWindow();

	// The filmer description is refreshed for both view 0 and the other views.
	updateFilmerDesc();
    }
}
