/*
 * Builds and holds the whiteboard's subsystems (template registry, object manager, caches, ACL
 * manager, data model, exporter and client identification), passing itself to each so they can
 * reach one another through its getters. It also keeps the shared session state: the online,
 * client, playback and chair flags, scale factors, the two clipboards, the client list, and the
 * screen and topic last reported to the recorder index. Listeners for accessibility, canvas,
 * clipboard, online, delete, selection, attribute and shutdown events are called synchronously on
 * the caller's thread. A go-to-screen request posts its index marks at once if the screen's object
 * exists, or stays pending until nodeAdded sees that object arrive. svcStop disposes the data
 * processor, status indicators and timer under the data model lock, then tells the shutdown
 * listeners.
 */
package com.dormelio.groupware.whiteboard;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.imps.RecorderIndexAPI;
import com.dormelio.groupware.whiteboard.acl.ACLEntry;
import com.dormelio.groupware.whiteboard.acl.ACLManager;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.conference.ClientIdentification;
import com.dormelio.groupware.whiteboard.conference.DataExporter;
import com.dormelio.groupware.whiteboard.conference.GroupManager;
import com.dormelio.groupware.whiteboard.conference.ItemCache;
import com.dormelio.groupware.whiteboard.conference.StatusIndicators;
import com.dormelio.groupware.whiteboard.conference.WhiteboardDataProcessor;
import com.dormelio.groupware.whiteboard.dataModel.DataModel;
import com.dormelio.groupware.whiteboard.dataModel.DataModelListener;
import com.dormelio.groupware.whiteboard.dataModel.MediaCache;
import com.dormelio.groupware.whiteboard.dataModel.NodeList;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.TemplateRegistry;
import com.dormelio.groupware.whiteboard.dataModel.UniqueObjectManager;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.dataModel.WBNodeProxy;
import com.dormelio.groupware.whiteboard.interfaces.ControllerPaneInterface;
import com.dormelio.groupware.whiteboard.interfaces.WBClipboardInterface;
import com.dormelio.groupware.whiteboard.listeners.DeleteListener;
import com.dormelio.groupware.whiteboard.listeners.SelectionListener;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.I18nText;
import com.dormelio.util.TimedExecution;
import com.dormelio.util.event.DefaultThrowableListener;
import com.dormelio.util.event.ThrowableListener;
import com.dormelio.util.log.LogSupport;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import javax.swing.UIManager;

/**
 * Aggregates all of the major subsystems of the whiteboard.
 * 
 */
public class WhiteboardContext implements DataModelListener
{
	/**
	 * Each shared constant is a single instance used by every caller, so the Rectangle, the list
	 * and the arrays must not be changed.
	 */
	public static final Rectangle NULL_RECTANGLE = new Rectangle();
	public static final short NULL_ADDRESS = -32767;
	public static final Short[] NO_CLIENTS = new Short[0];
	/**
	 * A one-element array holding only the server's client ID.
	 */
	public static final Short[] SERVER_CLIENT = { ClientIdentification.SERVER_ID };
	public static final ArrayList EMPTY_ARRAYLIST = new ArrayList(0);
	public static final NodeList EMPTY_NODELIST = new NodeList(null, 0);
	public static final int WIDTH_DEFAULT	= 651;
	public static final int HEIGHT_DEFAULT	= 551;
	/**
	 * The default whiteboard size, 651 by 551.
	 */
	public static final Dimension	DEFAULT_SIZE = new Dimension(WIDTH_DEFAULT, HEIGHT_DEFAULT);

	/**
	 * Static, so this one lock object is shared by every context in the JVM.
	 */
	public static Object JimiLock = new Object();

	private ACLManager	aclManager;
	private TemplateRegistry templateRegistry;
	private UniqueObjectManager uniqueObjectManager;
	private DataModel dataModel;
	private ControllerPaneInterface controller = null;
	private MediaCache mediaCache	= null;
	private ItemCache itemCache		= null;
	private HashMap	commStateData	= new HashMap(); // state info in playback
	private ClientIdentification clientIdentification = null;
	private StatusIndicators statusIndicators = null;
	private ApplicationBean bean = null;
	private WhiteboardDataProcessor dataProcessor;
	private DataExporter dataExporter = null;
	private TimedExecution timedExecution = null;
	/**
	 * Created first in the constructor, before any other subsystem.
	 */
	private WBNodeProxy nodeProxy	= null;

	/**
	 * Only setRegistryOnline changes this flag; setClientOnline does not.
	 */
	private boolean online;
	private boolean client;
	private boolean chair			= false;
	private boolean playback		= false;
	/**
	 * Combined with the playback flag by isAccessible.
	 */
	private boolean accessible  = true;
	private boolean defaultAccess = false;
	private boolean supervised = true;
	/**
	 * While true, getScaleX and getScaleY report 1.0 and the stored factors are kept unchanged.
	 */
	private boolean autoScaleMask = false;

	/**
	 * Scale factors; the setters reject values below 0.05, so these never drop under that bound.
	 */
	private double scaleX		= 1.0;
	private double scaleY		= 1.0;

	/**
	 * Zero until setConferenceUID is called.
	 */
	private long conferenceUID		= 0;
	/**
	 * Null until setClientList; setClientOnline(true) and participantsExcept read it, so the list
	 * must be set before either is called.
	 */
	private ClientList clients		= null;
	private ArrayList deleteListeners		= new ArrayList();
	private ArrayList selectionListeners	= new ArrayList();
	private ArrayList shutdownListeners		= new ArrayList();
	/**
	 * Null until set; the getters replace null with an empty array of the matching element type.
	 */
	private Object []screenClipboard		= null;
	private Object []toolClipboard			= null;
	/**
	 * The add methods skip a listener already in the list, so each is called once per change.
	 */
	LinkedList toolClipboardListeners		= new LinkedList();
	LinkedList screenClipboardListeners		= new LinkedList();
	private WBClipboardInterface wbClipboard = null;
	private com.dormelio.framework.imps.Imps imps = null;
	private ThrowableListener throwableListener = null;
	/**
	 * Start folders for the file dialogs: the user's home, none, and the platform's default
	 * folder.
	 */
	public File oldImageFile = new File(System.getProperty("user.home"));
	public File fileToSave = null;
	public File fileToLoad = Platform.getDefaultDir();
	ButtonBehaviour buttonBehaviour			= new ButtonBehaviour();
	/**
	 * Built on first use by their getters.
	 */
	GroupManager groupManager				= null;
	ChairManager chairManager				= null;
	private ArrayList	onlineListeners		= new ArrayList();
	private LinkedList	attributeChangeListeners	= new LinkedList();

	/**
	 * Generation count for tool clipboard data that changes each time a new
	 * item is copied to the tool clipboard.
	 */
	private int toolClipboardGeneration		= 0;
	private boolean followDefault			= true;
	private boolean scaleWithButtons		= false;
	/**
	 * Sets, so a listener added twice is kept once; the order in which listeners are called is not
	 * defined.
	 */
	private HashSet accessibleChangeListeners = new HashSet();
	private HashSet canvasChangeListeners = new HashSet();
	/**
	 * The screen last passed to the data exporter, and a screen whose object has not yet arrived,
	 * waiting for nodeAdded.
	 */
	private Long onScreen					= null;
	private Long pendingGoToUID				= null;
	private static final Long NO_TOPIC_UID	= new Long(-1);
	/**
	 * The topic last marked in the recorder index; -1 also stands for a screen with no parent.
	 */
	private Long currentTopicUID			= NO_TOPIC_UID;
	/**
	 * Found by setClientOnline(true); null while offline or when the lookup fails, and then no
	 * index marks are posted.
	 */
	private RecorderIndexAPI recorderIndexAPI = null;
	private I18nText i18n = new I18nText(this);
	private Properties params = null;
	/**
	 * Read from the message bundle at construction; the setters replace them only with non-null
	 * values.
	 */
	private String defaultPublicScreenName = i18n.getString("DataModel.DefaultClassScreenName");
	private String defaultPublicGroupName = i18n.getString("DataModel.DefaultClassGroupName");

	/**
	 * Initialize the Whiteboard data structures.
	 */
	public WhiteboardContext(boolean client, boolean playback)
	{
		// Each subsystem receives this context, so it can reach the others through its getters.
		this.nodeProxy = new WBNodeProxy(this);
		online = false;
		this.client = client;
		this.playback = playback;
		this.templateRegistry = new TemplateRegistry(this);
		this.uniqueObjectManager = new UniqueObjectManager(this);
		this.mediaCache = new MediaCache(this);
		this.itemCache = new ItemCache();
		this.aclManager = new ACLManager(this);
		this.dataModel	= new DataModel(this);
		// Initialized only after the object manager, caches, ACL manager and data model exist.
		this.templateRegistry.initialize();
		// Stays null until setDataProcessor is called.
		this.dataProcessor = null;
		this.dataExporter = new DataExporter(this);
		this.clientIdentification = new ClientIdentification(this);
		// A context that is neither a client nor playback takes address 0 at once; the others get
		// their address from setClientList.
		if (!client && !playback)
		{
			this.clientIdentification.setMyAddress((short)0);
		}
	}

	public void setBean(ApplicationBean bean)
	{
		this.bean = bean;
	}
	/**
	 * Get the current conference identifier.
	 */
	public long getConferenceUID()
	{
		return conferenceUID;
	}

	/**
	 * Set the current conference identifier.
	 */
	public void setConferenceUID(long conferenceUID)
	{
		this.conferenceUID = conferenceUID;
	}
	
	public DataExporter getDataExporter()
	{
		return dataExporter;
	}

	public GroupManager getGroupManager()
	{
		// Locked on the data model, so concurrent first calls share one group manager.
		synchronized (dataModel)
		{
			if (groupManager == null)
			{
				groupManager = new GroupManager(this);
			}

			return groupManager;
		}
	}

	public StatusIndicators getStatus()
	{
		// Returns null on a client. Otherwise it is built on first call and registered with the
		// chair manager; after svcStop clears it, the next call builds a fresh one.
		synchronized (dataModel)
		{
			if (statusIndicators == null && !client)
			{
				statusIndicators = new StatusIndicators(this);
				getChairManager().addChairListener(statusIndicators);
			}
			return statusIndicators;
		}
	}

	public ChairManager getChairManager()
	{
		// Built on first call and reused after that.
		if (chairManager == null)
		{
			chairManager = new ChairManager(this);
		}
		return chairManager;
	}

	public ApplicationBean getBean()
	{
		return bean;
	}

	/**
	 * The program's service registry (IMPS), that the whiteboard finds other modules' services in,
	 * or <code>null</code> before the module sets it.
	 */
	public com.dormelio.framework.imps.Imps getImps()
	{
		return imps;
	}

	public void setImps(com.dormelio.framework.imps.Imps imps)
	{
		this.imps = imps;
	}

	/**
	 * The receiver of the exceptions of the whiteboard's controls: the program's, once the module
	 * sets it, else one that logs them.
	 */
	public ThrowableListener getThrowableListener()
	{
		// The logging default is built once and kept; after setThrowableListener(null), the next
		// call builds a new default.
		if (throwableListener == null)
			throwableListener = new DefaultThrowableListener(LogSupport.getInstance());
		return throwableListener;
	}

	public void setThrowableListener(ThrowableListener throwableListener)
	{
		this.throwableListener = throwableListener;
	}

	/**
	 * The frame that the whiteboard's dialogs open over: the application's frame, or
	 * <code>null</code> before the bean is set.
	 */
	public Frame getDialogParentFrame()
	{
		return bean == null ? null : bean.getAppFrame();
	}

	/**
	 * The font of the whiteboard's lists and popup menus: the look and feel's label font.
	 */
	public Font getDisplayFont()
	{
		// UIManager returns null if the look and feel defines no such key.
		return UIManager.getFont("Label.font");
	}

	public TimedExecution getTimedExecution()
	{
		// svcStop shuts this down and clears it, so a call after stopping gets a new one.
		if (timedExecution == null)
		{
			timedExecution = new TimedExecution();
		}
		return timedExecution;
	}

	public WBNodeProxy getNodeProxy()
	{
		return nodeProxy;
	}

	/**
	 * Set the online state of the registries only.
	 */
	public void setRegistryOnline(boolean mode)
	{
		this.online = mode;
		// Reset OFFLINE/ONLINE roles accordingly.
		getACLManager().changeRole(ACLEntry.ONLINE_ROLE);
		getACLManager().changeRole(ACLEntry.OFFLINE_ROLE);
	}

	/**
	 * Notify the online listeners of the client's online state and
	 * look up the recorder index service when going online.
	 */
	public void setClientOnline(boolean online)
	{
		Iterator	iter = onlineListeners.iterator();

		// Listeners hear the new state before the recorder lookup runs; an exception from one ends
		// the loop and skips the lookup.
		while (iter.hasNext())
		{
			OnlineListener	l = (OnlineListener)iter.next();

			l.onOnline(online);
		}
		
		if (!online)
		{
			recorderIndexAPI = null;
		}
		else
		{
			Object	context = clients.getConnection();
			
			try
			{
				// Any failure in the lookup is caught and leaves the recorder unset, so going
				// online never fails on it.
				recorderIndexAPI = (RecorderIndexAPI) Imps.findBest(RecorderIndexAPI.class, context);
			}
			catch (Throwable t)
			{
				recorderIndexAPI = null;
			}
		}
	}

	/**
	 * Get the online state.
	 */
	public boolean isOnline()
	{
		return online;
	}

	public boolean isClient()
	{
		return client;
	}

	public boolean isPlayback()
	{
		return playback;
	}

	public void setPlayback(boolean playback)
	{
		this.playback = playback;
	}

	/**
	 * See if the objectUID belongs to me.
	 */
	public boolean isMe(Long objectUID)
	{
		// Decodes the client ID held in the UID and compares it with this context's own ID from
		// the object manager.
		return isMe(ObjectUID.decodeClientId(objectUID.longValue()));
	}

	/**
	 * See if the address belongs to me.
	 */
	public boolean isMe(short clientId)
	{
		return clientId == getObjectManager().getClientId();
	}

	/**
	 * See if the objectUID belongs to the server.
	 */
	public boolean isServer(Long objectUID)
	{
		// Wraps the decoded ID in a Short and asks the client identification.
		return isServer(new Short(ObjectUID.decodeClientId(objectUID.longValue())));
	}

	/**
	 * See if the address belongs to the server.
	 */
	public boolean isServer(Short clientId)
	{
		return this.getIDProcessor().isServer(clientId);
	}

	public boolean isChair()
	{
		return chair;
	}

	public void setChair(boolean chair)
	{
		this.chair = chair;
		// The controller, if one is set, is told after the flag changes, so it sees the new value.
		if (controller != null)
		{
			controller.setChair();
		}
	}
	
	public boolean isScaleButtons()
	{
		return scaleWithButtons;
	}
	
	public void setScaleButtons(boolean scaleButtons)
	{
		scaleWithButtons = scaleButtons;
	}
	public boolean isFollowDefault()
	{
		return followDefault;
	}
	
	public void setFollowDefault(boolean followDefault)
	{
		this.followDefault = followDefault;
	}

	public boolean isSupervised()
	{
		return supervised;
	}

	public void setSupervised(boolean supervised)
	{
		this.supervised = supervised;
	}

	public boolean isDefaultAccess()
	{
		return defaultAccess;
	}

	public void setDefaultAccess(boolean defaultAccess)
	{
		this.defaultAccess = defaultAccess;
	}

	public boolean isAccessible()
	{
		// Always false during playback, whatever the stored flag says.
		return accessible && !isPlayback();
	}

	public void setAccessible(boolean accessible)
	{
		this.accessible = accessible;
		// Listeners get the stored flag, not isAccessible(), so during playback they may receive
		// true while isAccessible() returns false.
		fireAccessibleChangeListeners();
	}

	public void addAccessibleChangeListener(AccessibleChangeListener l)
	{
		accessibleChangeListeners.add(l);
	}

	public void removeAccessibleChangeListener(AccessibleChangeListener l)
	{
		accessibleChangeListeners.remove(l);
	}

	private void fireAccessibleChangeListeners()
	{
		Iterator iter = accessibleChangeListeners.iterator();
		while (iter.hasNext())
		{
			// Exceptions are dropped silently, so one failing listener does not keep the rest from
			// being told.
			try
			{
				((AccessibleChangeListener) iter.next()).onAccessibleChange(accessible);
			}
			catch (Exception ex)
			{
			}
		}
	}

	public void addCanvasChangeListener(CanvasChangeListener l)
	{
		canvasChangeListeners.add(l);
	}

	public void removeCanvasChangeListener(CanvasChangeListener l)
	{
		canvasChangeListeners.remove(l);
	}

	public void fireCanvasChangeListeners()
	{
		Iterator iter = canvasChangeListeners.iterator();
		while (iter.hasNext())
		{
			// As with the accessibility listeners, exceptions are ignored and the loop goes on.
			try
			{
				((CanvasChangeListener) iter.next()).onCanvasChange();
			}
			catch (Exception ex)
			{
			}
		}
	}

	public double getScaleX()
	{
		// While the mask is on this returns 1.0; the stored factor comes back once the mask is
		// cleared.
		return autoScaleMask ? 1.0 : scaleX;
	}

	public void setScaleX(double scaleX)
	{
		// Too-small values are ignored without error: setScaleX(0.01) keeps the old factor, while
		// 0.05 is accepted.
		if (scaleX < .05) return;
		this.scaleX = scaleX;
	}

	public double getScaleY()
	{
		return autoScaleMask ? 1.0 : scaleY;
	}

	public void setScaleY(double scaleY)
	{
		if (scaleY < .05) return;
		this.scaleY = scaleY;
	}

	public boolean maskAutoScale()
	{
		return autoScaleMask;
	}

	public boolean maskAutoScale(boolean maskAutoScale)
	{
		// Returns the previous mask, so a caller can restore it: old = maskAutoScale(true); ...;
		// maskAutoScale(old).
		boolean		result = autoScaleMask;

		autoScaleMask = maskAutoScale;

		return result;
	}

	public ClientIdentification getIDProcessor()
	{
		return clientIdentification;
	}

	public Object[] getScreenClipboard()
	{
		// After setScreenClipboard(null), this call builds a new empty array, so callers never
		// receive null.
		if (screenClipboard == null)
		{
			screenClipboard = new ScreenModel[0];
		}
		return screenClipboard;
	}

	public void setScreenClipboard(Object[] obj)
	{
		this.screenClipboard = obj;
		// Listeners receive the same array that is stored, not a copy.
		fireScreenClipboardListeners(obj);
	}

	private void fireScreenClipboardListeners(Object[] obj)
	{
		Iterator	i = screenClipboardListeners.iterator();

		// Unlike the delete and selection listeners, an exception here ends the loop and the
		// remaining listeners are skipped.
		while (i.hasNext())
		{
			ScreenClipboardListener l = (ScreenClipboardListener)i.next();

			l.onScreenClipboard(obj);
		}
	}

	public void addScreenClipboardListener(ScreenClipboardListener l)
	{
		if (!screenClipboardListeners.contains(l))
		{			
			screenClipboardListeners.add(l);
		}
	}

	public void removeScreenClipboardListener(ScreenClipboardListener l)
	{
		screenClipboardListeners.remove(l);
	}

	/**
	 * Get the tool clipboard.
	 */
	public Object[] getToolClipboard()
	{
		if (toolClipboard == null)
		{
			toolClipboard = new AbstractToolModel[0];
		}

		return toolClipboard;
	}

	/**
	 * Set the tool clipboard.
	 */
	public void setToolClipboard(Object[] obj)
	{
		// Incremented on every set, even for the same array: if a caller noted generation 3, one
		// set makes it 4, and a mismatch tells the caller the contents were replaced.
		toolClipboardGeneration++;
		this.toolClipboard = obj;
		fireToolClipboardListeners(obj);
	}

	/**
	 * Get the tool clipboard's generation count to determine if a recently
	 * loaded item is still the contents of the tool clipboard.
	 */
	public int getToolClipboardGeneration()
	{
		return toolClipboardGeneration;
	}

	/**
	 * Fire the tool clipboard listeners with the new contents.
	 */
	private void fireToolClipboardListeners(Object[] obj)
	{
		Iterator	i = toolClipboardListeners.iterator();

		while (i.hasNext())
		{
			ToolClipboardListener l = (ToolClipboardListener)i.next();

			l.onToolClipboard(obj);
		}
	}

	/**
	 * Add a tool clipboard listener.
	 */
	public void addToolClipboardListener(ToolClipboardListener l)
	{
		if (!toolClipboardListeners.contains(l))
		{			
			toolClipboardListeners.add(l);
		}
	}

	/**
	 * Remove a tool clipboard listener.
	 */
	public void removeToolClipboardListener(ToolClipboardListener l)
	{
		toolClipboardListeners.remove(l);
	}
	/**
	 * A null UID only drops any pending screen. If informController is true and a controller is
	 * set, the controller navigates and the exporter and onScreen are left unchanged here.
	 * Otherwise the exporter gets the old and new UIDs and onScreen moves to the new one.
	 */
	public void gotoScreen(Long screenUID, boolean informController)
	{
		// must post the index mark when the screen has become available.
		// that means, either immediately or after "nodeAdded" is called.
		if (screenUID == null)
		{
			this.pendingGoToUID = null;
			return;
		}
		if (informController && controller != null)
		{
			controller.gotoConferenceScreen(screenUID);
		}
		else
		{
			getDataExporter().goneToScreen(onScreen, screenUID);
			onScreen = screenUID;
		}
		try
		{
			// If the screen's object exists the index marks go out now; otherwise the UID is kept
			// for nodeAdded.
			Object template = this.uniqueObjectManager.getObjectFromMap(screenUID);
			if (template != null)
			{
				reportGoTo(screenUID);
			}
			else
			{
				this.pendingGoToUID = screenUID;
			}
		}
		catch (Exception ex)
		{
			Debug.exception(this, "gotoScreen", ex, false);
		}
	}

	/**
	 * Returns before clearing the pending UID when the object is a proxy, so that screen stays
	 * pending. Otherwise it clears the pending UID, and only with a recorder present posts a slide
	 * mark, then a topic mark when the screen's parent differs from the last topic marked.
	 */
	private void reportGoTo(Long screenUID)
	{
		try
		{
			// we should always get a ScreenModel here, but it could conceivably be something else
			Object template = this.uniqueObjectManager.getObjectFromMap(screenUID);
			if (template instanceof WBNodeProxy)
			{
				// we can't report real-time proxy objects.  do nothing.
				return;
			}
			this.pendingGoToUID = null;
			if (this.recorderIndexAPI != null)
			{
				if (template instanceof ScreenModel)
				{
					try
					{
						String screenName = ((ScreenModel) template).getScreenName();
						I18nMessage mod  = this.i18n.getMessage("WhiteboardContext.indexIcon");
						I18nMessage kind = this.i18n.getMessage("WhiteboardContext.indexSlideChange");
						this.recorderIndexAPI.addIndexMark(mod, kind, new I18nMessage(screenName));

						// also mark a topic change when the screen's parent differs from the current topic
						String topicName = null;
						Long targetTopicUID = null;
						// Example: screen A under parent 7 while the current topic is -1 posts a
						// slide mark and a topic mark, and 7 becomes the topic; a later screen B
						// under 7 posts only a slide mark.
						WBNode parent = ((ScreenModel)template).getParent();
						if (parent != null)
						{
							targetTopicUID = parent.getObjectID();
							if (parent instanceof ScreenModel)
							{
								topicName = ((ScreenModel)parent).getScreenName();
							}
							else
							{
								topicName = parent.getDisplayName();
							}
						}
						else
						{
							// A screen without a parent counts as topic -1 with an empty name, so
							// moving from a topic to a top-level screen still marks a change.
							targetTopicUID = NO_TOPIC_UID;
							topicName = "";
						}
						if (this.currentTopicUID == null || !this.currentTopicUID.equals(targetTopicUID))
						{
							if (topicName == null)
							{
								topicName = "";
							}
							kind = this.i18n.getMessage("WhiteboardContext.indexTopicChange");
							this.recorderIndexAPI.addIndexMark(mod, kind, new I18nMessage(topicName));
							this.currentTopicUID = targetTopicUID;
						}
					}
					catch (Throwable t)
					{
						// A failure in either mark is logged; the pending UID is already cleared,
						// so this screen is not retried.
						Debug.exception(this, "reportGoTo", t, true, "Failed to add index mark: "+screenUID);
					}
				}
				else
				{
					// Reached when the object is not a screen; only a debug message is written.
					Debug.message(this, "reportGoTo", "ObjectUID "+screenUID+" does not refer to a ScreenModel: "+(template == null ? "N/A" : template.getClass().getName())+" "+template);
				}
			}
		}
		catch (Exception ex)
		{
		}
	}

	public void nodeAdded(WBNode addedNode, WBNode parentNode)
	{
		// Long.equals compares by value, so any node with the pending UID fires the report, and
		// only once, because reportGoTo clears the pending UID.
		if (this.pendingGoToUID != null && this.pendingGoToUID.equals(addedNode.getObjectID()))
		{
			reportGoTo(pendingGoToUID);
		}
	}

	public void nodeRemoved(WBNode removedNode, int removedIndex, WBNode parentNode)
	{
		// no op
	}
	/**
	 * Get an array of unpacked addresses for all clients in
	 * the conference except for me and the omitted address.
	 */
	public short[] participantsExcept(short omitAddress)
	{
		// Example: clients at addresses 0 (this client), 3 and 5 with omitAddress 5 give [3].
		// Duplicate addresses in the list are each kept.
		LinkedList	participants = new LinkedList();
		short []targets;
		Iterator	iter = clients.iterator();

		while (iter.hasNext())
		{
			ClientInfo	client = (ClientInfo)iter.next();

			if (!client.isMe() && (client.getAddress() != omitAddress))
			{
				participants.add(new Short(client.getAddress()));
			}
		}

		// Copied into a primitive array whose size equals the count gathered above.
		targets = new short[participants.size()];
		iter = participants.iterator();
		for (int i = 0; iter.hasNext(); i++)
		{
			targets[i] = ((Short)iter.next()).shortValue();
		}

		return targets;
	}

	/**
	* Get the HashMap holding parsed state information out of
	* the file during playback.
	*/
	public HashMap getCommStateData()
	{
		// Returns the live map, so changes made by callers are seen here and in toString.
		return commStateData;
	}

	public void addOnlineListener(OnlineListener l)
	{
		onlineListeners.add(l);
	}

	public void removeOnlineListener(OnlineListener l)
	{
		onlineListeners.remove(l);
	}

	public void addDeleteListener(DeleteListener l)
	{
		deleteListeners.add(l);
	}

	public void removeDeleteListener(DeleteListener l)
	{
		deleteListeners.remove(l);
	}

	public void fireDeletion(Long id)
	{
		Iterator iter = deleteListeners.iterator();

		// Each exception is logged and the loop goes on to the next listener.
		while (iter.hasNext())
		{
			try
			{
				((DeleteListener)iter.next()).onDelete(id);
			}
			catch (Exception ex)
			{
				Debug.exception(this, "fireDeletion", ex, true);
			}
		}
	}

	public void addSelectionListener(SelectionListener l)
	{
		selectionListeners.add(l);
	}

	public void removeSelectionListener(SelectionListener l)
	{
		selectionListeners.remove(l);
	}

	public void fireSelection(AbstractToolModel tool, boolean selected)
	{
		Iterator iter = selectionListeners.iterator();

		while (iter.hasNext())
		{
			try
			{
				((SelectionListener)iter.next()).onSelect(tool, selected);
			}
			catch (Exception ex)
			{
				Debug.exception(this, "fireSelection", ex, true);
			}
		}
	}

	public void addShutdownListener(ShutdownListener l)
	{
		// A listener already registered is not added again, so it hears shutdown once.
		if (!shutdownListeners.contains(l))
		{
			shutdownListeners.add(l);
		}
	}

	public void removeShutdownListener(ShutdownListener l)
	{
		shutdownListeners.remove(l);
	}

	private void fireShutdown()
	{
		// Iterates a copy, so a listener can remove itself in onShutdown without breaking the
		// loop.
		ArrayList	shutdowns = (ArrayList)shutdownListeners.clone();
		Iterator	iter = shutdowns.iterator();

		while (iter.hasNext())
		{
			try
			{
				((ShutdownListener)iter.next()).onShutdown();
			}
			catch (Exception ex)
			{
				Debug.exception(this, "fireShutdown", ex, true);
			}
		}
	}

	public void addAttributeChangeListener(AttributeChangeListener l)
	{
		attributeChangeListeners.add(l);
	}

	public void removeAttributeChangeListener(AttributeChangeListener l)
	{
		attributeChangeListeners.remove(l);
	}

	public void fireAttributeChange(AbstractAttribute attribute)
	{
		Iterator	iter = attributeChangeListeners.iterator();

		while (iter.hasNext())
		{
			try
			{
				((AttributeChangeListener)iter.next()).onAttributeChange(attribute);
			}
			catch (Exception ex)
			{
				Debug.exception(this, "fireAttributeChange", ex, true);
			}
		}
	}

	public ButtonBehaviour getButtonBehaviour()
	{
		return buttonBehaviour;
	}

	public ACLManager getACLManager()
	{
		return aclManager;
	}

	/**
	 * Get the client list.
	 */
	public ClientList getClientList()
	{
		return clients;
	}

	/**
	 * Associate a client list with this context.
	 */
	public void setClientList(ClientList clients)
	{
		this.clients = clients;
		// The list must be non-null; its address becomes this context's own address before the
		// controller is told.
		getIDProcessor().setMyAddress(clients.getMyAddress());

		if (controller != null)
		{
			controller.setClientList(clients);
		}
	}

	/**
	 * Tell the client list component to change into select mode.
	 */
	public void setSelectMode()
	{
		if (controller != null)
		{
			controller.setSelectMode();
		}
	}

	/**
	 * Get the application's clipboard implementation.
	 */
	public WBClipboardInterface getWBClipboard()
	{
		return wbClipboard;
	}

	/**
	 * Set the application's clipboard implementation.
	 */
	public void setWBClipboard(WBClipboardInterface wbClipboard)
	{
		this.wbClipboard = wbClipboard;
	}

	/**
	 * Get the main controller pane interface exposed here to allow
	 * non-GUI classes to find and use this UI component.
	 */
	public ControllerPaneInterface getController()
	{
		return controller;
	}

	/**
	 * Set the main controller pane interface exposed here to allow
	 * non-GUI classes to find and use this UI component.
	 */
	public void setController(ControllerPaneInterface controller)
	{
		this.controller = controller;
	}

	public DataModel getDataModel()
	{
		return dataModel;
	}

	public WhiteboardDataProcessor getDataProcessor()
	{
		return dataProcessor;
	}

	public void setDataProcessor(WhiteboardDataProcessor processor)
	{
		dataProcessor = processor;
	}

	public UniqueObjectManager getObjectManager()
	{
		return uniqueObjectManager;
	}

	public MediaCache getMediaCache()
	{
		return mediaCache;
	}

	public ItemCache getItemCache()
	{
		return itemCache;
	}

	public TemplateRegistry getTemplateRegistry()
	{
		return templateRegistry;
	}

	public void clearTemplateRegistry()
	{
		templateRegistry.clear();
	}
	public void svcStop()
	{
		synchronized (dataModel)
		{
			// The processor is disposed but its reference kept, while the status indicators and
			// timer are cleared so that their getters build new ones.
			if (dataProcessor != null)
			{
				dataProcessor.dispose();
			}
			if (statusIndicators != null)
			{
				statusIndicators.shutdown();
				statusIndicators = null;
			}
			if (timedExecution != null)
			{
				timedExecution.shutdown();
				timedExecution = null;
			}
		}
		// Called after the data model lock is released, so listeners can call back into locked
		// getters.
		fireShutdown();
	}

	public String toString()
	{
		// Only the keys of the comm state map are listed; the clipboards print as array
		// references, not their contents.
		StringBuffer	buf = new StringBuffer();
		Iterator		iter;

		buf.append("\nWhiteboardContext");
		buf.append(": online: ");
		buf.append(online);
		buf.append(", client: ");
		buf.append(client);
		buf.append(", chair: ");
		buf.append(chair);
		buf.append(", conferenceUID: ");
		buf.append(conferenceUID);
		buf.append("\n");

		buf.append("CommStateData: ");
		iter = commStateData.keySet().iterator();
		while (iter.hasNext())
		{
			buf.append(iter.next());
			// Keys are joined by a newline and tab, with a newline after the last; an empty map
			// adds nothing.
			if (iter.hasNext())
			{	
				buf.append("\n\t");
			}
			else
			{
				buf.append("\n");
			}
		}

		buf.append(" ScreenClipboard: ");
		buf.append(screenClipboard);
		buf.append(", toolClipboard: ");
		buf.append(toolClipboard);

		buf.append("  oldImageFile: ");
		buf.append(oldImageFile);
		buf.append(", fileToSave: ");
		buf.append(fileToSave);
		buf.append(", fileToLoad: ");
		buf.append(fileToLoad);
		buf.append("\n");

		return buf.toString();
	}

	public String getDefaultPublicGroupName()
	{
		return defaultPublicGroupName;
	}

	public String getDefaultPublicScreenName()
	{
		return defaultPublicScreenName;
	}

	public void setDefaultPublicGroupName(String defaultPublicGroupName)
	{
		// A null name is ignored and the previous name is kept.
		if (defaultPublicGroupName != null)
		{
			this.defaultPublicGroupName = defaultPublicGroupName;
		}
	}

	public void setDefaultPublicScreenName(String defaultPublicScreenName)
	{
		if (defaultPublicScreenName != null)
		{
			this.defaultPublicScreenName = defaultPublicScreenName;
		}
	}
}
