/*
 * Runs the captioning feature of a client session in one of three modes (none, viewing captions,
 * sending captions) and exposes it to the UI as broker features. Caption data arrives from the
 * terminal as length-prefixed UTF-8 bytes; it is shown in the message list only when it comes from
 * the model's selected source, and it goes to content capture in every case. Permission changes
 * and the show/menu features decide the mode through modifyCaptioningState and changeMode. These
 * update the model, participant properties and feature values under modeLock. attach must run
 * before setupUI, because createFeatures registers listeners on the client list that attach
 * obtains.
 */
package com.dormelio.groupware.caption.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.contentcapture.CaptureBacklogCallback;
import com.dormelio.contentcapture.CaptureFeedSubscription;
import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.ActionParameterDescriptor;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.ListFeature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRPermission;
import com.dormelio.framework.session.CRPermissionFactory;
import com.dormelio.framework.session.CRPermissionScope;
import com.dormelio.framework.session.CRSession;
import com.dormelio.framework.session.listener.CRPermissionChangeListener;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEvent;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEventType;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.PlaybackTimeAPI;
import com.dormelio.groupware.imps.PlaybackTimeListener;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.groupware.module.PermissionFeatureFactory;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimerFactory;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

public class CaptionModule extends AbstractClientModule implements ModulePublisherInfo, PropertyChangeListener, PlaybackTimeListener, CaptureBacklogCallback {
	/**
	 * Guards against re-entry: changeMode sets feature values whose value listeners call
	 * modifyCaptioningState again, and while this flag is true those nested calls return at once.
	 */
	private Boolean isHandlingEvent = false;

	private ContentCaptureProvider contentCaptureProvider;
	public final static String MODULE_NAME = "Captioning";

	private ListFeature<String> captionMessageFeature;
	private ActionFeature captionInputFeature;
	private FeatureBroker broker;
	private CaptionModel model;
	/**
	 * Guards mode and the feature updates made in changeMode, so a transition is applied as one
	 * step.
	 */
	private Object modeLock = new Object();
	// 0 = no captions, 1 = viewing captions, 2 = sending captions
	private int mode = 0;
	/**
	 * Null before attach and after detach; the listeners check it and do nothing while it is null.
	 */
	private ClientList clients = null;
	// The terminal and client list listeners added at attach, removed again at detach
	private ChannelDataListener channelDataListener;
	private ClientListener clientListener;
	private BooleanFeature showMenuFeature;
	private Provider<CaptionSources> captionSourcesProvider;
	private BooleanFeature showMenuModeratorFeature;
	private BooleanFeature showBtnFeature;
	private CaptionPermissionDelegate captionPermissionDelegate;
	private BooleanFeature captionPermissionFeature;
	private I18n i18n;
	private CaptionSources sources;
	private CaptionTerminal terminal;
	private ClientProvider clientProvider;
	private Imps imps;
	private boolean firstShow = true;
	private BooleanFeature captionPanelFeature;
	private CRSession session;
	private boolean isChair;
	private PermissionFeatureFactory permissionFeatureFactory;
	/**
	 * Participants whose CaptionPermission went from false to true, kept so the show button stays
	 * published while any remain; add does not check for duplicates, a null participant can be
	 * added, and remove takes out one occurrence.
	 */
	private List<CRParticipant> permissionCounter = new ArrayList<CRParticipant>();
	public static final String SHOW_PROP = ".showCaptions";

	@Inject
	public CaptionModule(CaptionModel newModel) {
		model = newModel;
	}

	@Inject
	public void initFeatureBroker(FeatureBroker newBroker) {
		broker = newBroker;
	}

	@Inject
	public void initCaptionSourcesProvider(Provider<CaptionSources> newSources) {
		captionSourcesProvider = newSources;
	}

	@Inject
	public void initClientProvider(ClientProvider newClientProvider) {
		clientProvider = newClientProvider;
	}

	@Inject
	public void initCaptionTerminal(CaptionTerminal captionTerminal) {
		terminal = captionTerminal;
	}

	@Inject
	public void initI18n(I18n i18n2) {
		i18n = i18n2;
	}

	@Inject
	public void initImps(Imps imps2) {
		imps = imps2;
	}

	@Inject
	protected void initPermissionFeatureFactory(PermissionFeatureFactory newPermissionFeatureFactory) {
		permissionFeatureFactory = newPermissionFeatureFactory;
	}

	@Inject
	protected void initCaptionPermissionDelegate(CaptionPermissionDelegate newCaptionPermissionDelegate) {
		captionPermissionDelegate = newCaptionPermissionDelegate;
	}

	@Inject
	protected void initSession(CRSession crSession) {
		session = crSession;
	}

	@Override
	public String getNameOfModule() {
		return MODULE_NAME;
	}

	@Override
	public String getDisplayNameOfModule() {
		return i18n.getString(StringsProperties.CAPTIONMODULE_EMPTYTITLE);
	}

	@Override
	public Icon getModuleIcon() {
		return i18n.getIcon("CaptionColumn.accessIcon");
	}

	/**
	 * Chooses the target mode: a selected input window on a connected client gives 2, a selected
	 * viewer gives 1, and anything else, including a disconnected client, gives 0; it then sets
	 * the button tooltip.
	 */
	private void modifyCaptioningState(boolean captioningSelected, boolean isInputWindow) {
		if (isHandlingEvent)
			return;

		synchronized (isHandlingEvent) {

			try {

				isHandlingEvent = true;

				if (isInputWindow) {
					if (captioningSelected && clientProvider.get().isConnected())
						changeMode(mode, 2);
					else
						changeMode(mode, 0);
				} else {
					if (captioningSelected && clientProvider.get().isConnected())
						changeMode(mode, 1);
					else
						changeMode(mode, 0);
				}

				String showTip;
				// Reads the button value after changeMode, so the tooltip follows the state just
				// set, for example true gives the hide tip.
				if ((Boolean) showBtnFeature.getValue())
					showTip = i18n.getString(StringsProperties.CAPTIONMODULE_HIDETIP);
				else
					showTip = i18n.getString(StringsProperties.CAPTIONMODULE_SHOWTIP);

				showBtnFeature.setDescription(showTip);

			} finally {
				// Clearing the flag in finally keeps a throwing changeMode from leaving every
				// later call returning early.
				isHandlingEvent = false;
			}

		}

	}

	/**
	 * Registered for "chair" and for the clients' "caption.access" property, but only a chair
	 * change is acted on, by recomputing whether this client holds the chair.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (clients == null)
			return;

		ClientInfo me = clients.getMyClient();
		String pName = event.getPropertyName();

		if (pName.equals("chair")) {
			Chair chair = ChairProtocol.getChair(clients);
			isChair = chair.isMe();
		}
	}

	@Override
	public boolean requestClose() {
		return true;
	}

	/**
	 * Applies a transition only when the current mode still equals from. For example,
	 * changeMode(1, 2) with mode 1 sets the model to 2, sets caption.viewing false and
	 * caption.sending true, sets the button true, the view menu false and the moderator menu true.
	 */
	private void changeMode(int from, int to) {

		synchronized (modeLock) {
			// feature must be published and
			// enabled when viewing captions
			if (!captionPanelFeature.isPublished())
				broker.setFeaturePublished(captionPanelFeature, true);
			// Publishing and enabling the panel happen before the checks below, so they take
			// effect even when no transition follows.
			captionPanelFeature.setEnabled(to != 0);

			if (mode == to)
				return;

			// When mode differs from from, for example when resetSession passes a model mode that
			// disagrees with this field, nothing changes.
			if (mode == from) {
				model.setMode(to);
				updateModeProperties(to);
				// Setting these values may fire their value listeners, which call
				// modifyCaptioningState; when the call came from there, isHandlingEvent stops the
				// nested call.
				showBtnFeature.setValue(to != 0);
				showMenuFeature.setValue(to == 1);
				showMenuModeratorFeature.setValue(to == 2);

				mode = to;
				if (mode != 0 && firstShow) {
					firstShow = false;
				}
			}
		}

	}

	/**
	 * Publishes the mode as two boolean properties of the local participant; both are false for
	 * mode 0, and nothing is written when the session has no local participant.
	 */
	private void updateModeProperties(int to) {
		CRParticipant participant = session.getMe();
		if (participant != null) {
			participant.getPropertyStore().setProperty("caption.viewing", to == 1);
			participant.getPropertyStore().setProperty("caption.sending", to == 2);
		}
	}

	@Override
	public void start() {

	}

	/**
	 * Called from setupUI; it dereferences clients and session, so attach and injection must
	 * already have happened. The message and input features are created first because they add the
	 * model's mode.change listeners.
	 */
	private void createFeatures() {

		createCaptionMessagesFeature();

		createCaptionInputFeature();

		showMenuFeature = broker.createBooleanFeature(this, "/caption/show", true, false, "caption_show", null);
		showMenuFeature.setTrueText(i18n.getString(StringsProperties.CAPTIONMODULE_SHOWMENU));
		showMenuFeature.setFalseText(i18n.getString(StringsProperties.CAPTIONMODULE_SHOWMENU));
		// A new menu value is parsed from its string form and handled as a viewer request, so true
		// asks for mode 1.
		showMenuFeature.addValueChangeListener(new MetaDataListener() {

			@Override
			public void metaDataChanged(MetaDataEvent event) {
				boolean value = Boolean.parseBoolean(event.getNewValue().toString());
				modifyCaptioningState(value, false);
			}
		});

		showMenuModeratorFeature = broker.createBooleanFeature(this, "/caption/showModerator", true, false, "caption_showModerator", null);
		showMenuModeratorFeature.setTrueText(i18n.getString(StringsProperties.CAPTIONMODULE_SENDMENU));
		showMenuModeratorFeature.setFalseText(i18n.getString(StringsProperties.CAPTIONMODULE_SENDMENU));
		// The moderator menu is handled as an input window request, so true asks for mode 2.
		showMenuModeratorFeature.addValueChangeListener(new MetaDataListener() {

			@Override
			public void metaDataChanged(MetaDataEvent event) {
				boolean value = Boolean.parseBoolean(event.getNewValue().toString());
				modifyCaptioningState(value, true);
			}
		});

		showBtnFeature = broker.createBooleanFeature(this, "/caption/showBtn", true, false, "caption_showBtn", null);
		showBtnFeature.setTrueText(i18n.getString(StringsProperties.CAPTIONMODULE_SHOWMENU));
		showBtnFeature.setFalseText(i18n.getString(StringsProperties.CAPTIONMODULE_SHOWMENU));
		showBtnFeature.setTrueIcon(i18n.getImage("CaptionModule.showBtn"));
		showBtnFeature.setFalseIcon(i18n.getImage("CaptionModule.showBtn"));
		showBtnFeature.setPressedIcon(i18n.getImage("CaptionModule.showPressedBtn"));
		showBtnFeature.setRolloverTrueIcon(i18n.getImage("CaptionModule.showRolloverBtn"));
		showBtnFeature.setRolloverFalseIcon(i18n.getImage("CaptionModule.showRolloverBtn"));
		// The button picks viewer or sender from the local client's "caption.access" property:
		// true asks for sending, false for viewing. It does nothing when that property is missing
		// or not a Boolean.
		showBtnFeature.addValueChangeListener(new MetaDataListener() {

			@Override
			public void metaDataChanged(MetaDataEvent event) {
				if (clients != null) {
					boolean value = Boolean.parseBoolean(event.getNewValue().toString());
					ClientInfo clientInfo = (clients == null ? null : clients.getMyClient());
					if (clientInfo != null) {
						Object prop = clientInfo.getProperty("caption.access");
						if (prop instanceof Boolean) {
							modifyCaptioningState(value, (Boolean) prop);
						}
					}
				}
			}
		});

		// Created unpublished; changeMode publishes it and keeps it enabled only while the target
		// mode is nonzero.
		captionPanelFeature = broker.createBooleanFeature(this, "/caption/captionPanel", false, false, i18n.getString(StringsProperties.CAPTIONMODULE_EMPTYTITLE), null);

		captionPermissionFeature =
			permissionFeatureFactory.createParticipantPermissionFeature(this, "CaptionPermission", "/caption/captionPermission", i18n.getString(StringsProperties.CAPTIONCOLUMN_DESC),
					"Caption", i18n);
		captionPermissionFeature.setAccessibleName(i18n.getString(StringsProperties.CAPTIONCOLUMN_DESC_ACCESSIBLENAME));

		// The delegate becomes the factory for the participant-scoped permission and listens to
		// its property for both per-client and default values.
		if (captionPermissionDelegate != null) {
			captionPermissionDelegate.setClientProvider(clientProvider);
			captionPermissionDelegate.setSession(session);
			final CRPermissionFactory permissionFactory = new CRPermissionFactory("CaptionPermission", "CaptionPermission", CRPermissionScope.PARTICIPANT, captionPermissionDelegate);
			session.registerPermission(permissionFactory);
			clients.addPropertyChangeListener(captionPermissionDelegate.getPropertyName(), (byte) 0, captionPermissionDelegate);
			clients.addDefaultPropertyChangeListener(captionPermissionDelegate.getPropertyName(), (byte) 0, captionPermissionDelegate);
		}

		// Only value changes are handled; changes of the default are ignored.
		session.addPermissionChangeListener("CaptionPermission", new CRPermissionChangeListener() {

			@Override
			public void onPermissionValueChange(CRPermissionChangeEvent event) {
				handlePermissionValueChanged(event);
			}

			@Override
			public void onPermissionDefaultChange(CRPermissionChangeEvent event) {

			}
		});

		// Keeps the CaptionActivityAnnotation of each client in step with its caption properties.
		clients.addPropertyChangeListener((byte) 0, new CaptainAnnotationProvider());
		session.registerAnnotation("CaptionActivityAnnotation", 0);
	}

	/**
	 * The input action takes one string parameter named "text"; a null text is ignored, and any
	 * other text is sent through the terminal.
	 */
	private void createCaptionInputFeature() {
		final ActionParameterDescriptor paramDesc = new ActionParameterDescriptor("text", ActionParameterDescriptor.Type.STRING);
		Collection<ActionParameterDescriptor> params = new ArrayList<ActionParameterDescriptor>();
		params.add(paramDesc);
		captionInputFeature = broker.createActionFeature(this, "/caption/input", params, i18n.getString(StringsProperties.CAPTION_INPUT), null);
		captionInputFeature.addActionFeatureListener(new ActionFeatureListener() {

			@Override
			public void actionPerformed(ActionFeatureEvent event) {
				String text = event.getParameterAs(String.class, "text");
				if (text != null) {					
					terminal.sendToWire(text);
				}
			}
		});

		// The input action is published only while the model reports sending mode 2.
		model.addPropertyChangeListener("mode.change", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				Integer toMode = (Integer) evt.getNewValue();
				broker.setFeaturePublished(captionInputFeature, toMode == 2);
			}
		});
	}

	/**
	 * Caption messages are published in modes 0 and 1 and hidden while sending.
	 */
	private void createCaptionMessagesFeature() {
		captionMessageFeature = broker.createListFeature(this, "/caption/messages", String.class, null, i18n.getString(StringsProperties.CAPTION_MESSAGES), null);

		model.addPropertyChangeListener("mode.change", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				Integer toMode = (Integer) evt.getNewValue();
				boolean published = toMode == 1 || toMode == 0;
				broker.setFeaturePublished(captionMessageFeature, published);
			}
		});

		// A source change appends a notice wrapped in newlines that names the new source or says
		// none is selected.
		model.addPropertyChangeListener("source.change", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {

				String msg;
				if (model.getSource() == null) {
					msg = i18n.getString(StringsProperties.CAPTIONBEAN_NOSRCMSG);
				} else {
					msg = i18n.getString(StringsProperties.CAPTIONBEAN_CHANGESRCMSG, new Object[] { model.getSource().getDisplayName() });
				}

				sendToCaptionMessageFeature("\n" + msg + "\n");

			}
		});
	}

	/**
	 * Sets up sources and data, client and playback listeners; the listeners are kept in fields so
	 * detach can remove the same instances.
	 */
	@Override
	public void attach() {
		sources = captionSourcesProvider.get();
		sources.setupSources();
		
		terminal.addChannelDataListener(channelDataListener = new ChannelDataListener() {

			@Override
			public void onChannelData(ChannelDataEvent event) {
				handleIncommingCaptionerData(event);
			}
		});

		clients = clientProvider.get().getClientList();
		clients.addClientPropertyChangeListener("caption.access", this);
		clients.addPropertyChangeListener("chair", this);

		clients.addClientListener(clientListener = new ClientListener() {

			@Override
			public void onRemoveClient(ClientEvent e) {
				// Only the local client's own removal or re-addition matters: removal hides the
				// view menu and drops to mode 0, and re-addition restores it and returns to
				// viewing if the button is still true.
				if (e.getAddress() == clientProvider.get().getAddress()) {
					broker.removeFeature(showMenuFeature);
					changeMode(mode, 0);
				}
			}

			@Override
			public void onAddClient(ClientEvent e) {
				if (e.getAddress() == clientProvider.get().getAddress()) {
					broker.addFeature(showMenuFeature);
					if ((Boolean) showBtnFeature.getValue())
						changeMode(mode, 1);
				}
			}
		});
		
		PlaybackTimeAPI playbackTimeApi = imps.findBest(PlaybackTimeAPI.class);
		if (playbackTimeApi != null)
			playbackTimeApi.addPlaybackTimeListener(this);
        
		// Content capture is obtained once here; if capturing starts after attach, it is not
		// picked up until the next attach.
		contentCapture = getContentCapture();

	}

	/**
	 * A null event is ignored. After decoding, the text is shown only when the event's source
	 * address equals the selected source's ID.
	 */
	protected void handleIncommingCaptionerData(ChannelDataEvent event) {
		if (event == null)
			return;

		// Stays empty if decoding throws, so an empty text is still forwarded to content capture.
		String decodedContents = "";

		try {
			decodedContents = new String(decode(event.getContents()), "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (model.getSource() != null && model.getSource().getID() == event.getSourceAddress()) {
			sendToCaptionMessageFeature(decodedContents);
		}

		// send caption messages to the content-capture whether the source
		// is subscribed or not
		sendMessageToContentCapture(event.getSourceAddress(), decodedContents);
	}

	// Reads the two-byte length prefix and returns the payload that follows it.
	private byte[] decode(byte[] contents) {
		// Null and empty input are returned as is, and so is a one-byte array, which falls through
		// to the last return.
		if (contents == null || contents.length == 0)
			return contents;
		if (contents.length >= 2) {
			ByteBuffer buffer = ByteBuffer.allocate(2);
			buffer.put(contents[0]);
			buffer.put(contents[1]);
			// ByteBuffer reads big-endian. For example, {0x00, 0x03, 'a', 'b', 'c', 'd'} gives
			// size 3 and returns "abc", dropping the trailing byte.
			short size = buffer.getShort(0);
			// A size with the high bit set reads as negative, and a size larger than the bytes
			// present is rejected; both give an empty array.
			if (size < 0 || size > contents.length - 2)
				return new byte[0];
			byte[] reply = new byte[size];
			for (short i = 0; i < size; i++)
				reply[i] = contents[i + 2];
			return reply;
		}
		return contents;

	}

	/**
	 * Nothing is added while the feature is disabled; an unpublished feature gets the message
	 * through a timer scheduled with scheduleIn(100), and the add then runs whether or not the
	 * feature has been published by that time.
	 */
	private void sendToCaptionMessageFeature(final String msg) {
		if (captionMessageFeature.isEnabled()) {
			if (captionMessageFeature.isPublished()) {
				captionMessageFeature.add(msg);
			} else {
				// The list feature is not published yet, so add the
				// message after a short delay.
				LightweightTimerFactory factory = new LightweightTimerFactory();
				factory.create((byte) 1, new Runnable() {

					@Override
					public void run() {
						captionMessageFeature.add(msg);
					}
				}).scheduleIn(100);
			}
		}
	}

	@Override
	public void detach() {
		// Removes exactly what attach added, then nulls clients so listeners still registered
		// through createFeatures become no-ops.
		PlaybackTimeAPI playbackTimeApi = imps.findBest(PlaybackTimeAPI.class);
		if (playbackTimeApi != null)
			playbackTimeApi.removePlaybackTimeListener(this);
		terminal.removeChannelDataListener(channelDataListener);
		clients.removeClientPropertyChangeListener("caption.access", this);
		clients.removePropertyChangeListener("chair", this);
		clients.removeClientListener(clientListener);
		clients = null;
	}

	@Override
	public void stop() {
	}

	@Override
	public void setupUI() {
		// Features are built here, not in attach, but they depend on the client list that attach
		// sets.
		createFeatures();

	}

	@Override
	public void cleanupUI() {

	}

	@Override
	public void setLinearity(Linearity speed) {
	}

	@Override
	public void resetSession() {
		// Passes the model's mode as from, so the switch to viewing happens only when that matches
		// this class's mode field.
		changeMode(model.getMode(), 1);
	}

	/**
	 * A grant adds the participant and publishes the button, plus the moderator menu when it is
	 * the local participant. A revoke deselects captioning for the local participant and
	 * unpublishes the button once the list is empty. For example, two grants followed by two
	 * revokes leave the button published after the first revoke and hidden after the second.
	 */
	private void handlePermissionValueChanged(CRPermissionChangeEvent event) {

		synchronized (permissionCounter) {
			CRPermission permission = (CRPermission) event.getSource();
			CRParticipant participant = session.getParticipantById(permission.getID());
			boolean captioningSelected = true;

			if (event.getValueChange() == CRPermissionChangeEventType.FALSE_TO_TRUE) {
				permissionCounter.add(participant);
				broker.setFeaturePublished(showBtnFeature, true);
				if (participant != null && participant.isMe())
					broker.setFeaturePublished(showMenuModeratorFeature, true);
			} else if (event.getValueChange() == CRPermissionChangeEventType.TRUE_TO_FALSE) {
				if (participant != null && participant.isMe())
					captioningSelected = false;
				// Removal happens only while the button is published, so a revoke then leaves the
				// list unchanged.
				if (showBtnFeature.isPublished() && permissionCounter.contains(participant)) {
					permissionCounter.remove(participant);
				}
				if (permissionCounter.size() == 0) {
					broker.setFeaturePublished(showBtnFeature, false);
					captioningSelected = false;
				}
				if (participant != null && participant.isMe())
					broker.setFeaturePublished(showMenuModeratorFeature, false);

			}

			// Acts only while captions are shown, since the panel stays enabled only after a
			// nonzero target. The input flag comes from the local participant's caption.access,
			// and a missing value counts as false.
			if (captionPanelFeature.isPublished() && captionPanelFeature.isEnabled()) {
				boolean isInput = false;
				CRParticipant me = session.getMe();
				if (me != null) {
					isInput = Boolean.TRUE.equals(me.getPropertyStore().getProperty("caption.access"));
				}

				modifyCaptioningState(captioningSelected, isInput);
			}
		}
	}

	/**
	 * Sets a client's annotation to 1 when it has both caption.access and caption.active, and to 0
	 * otherwise. Only caption.active changes trigger an update, and events whose owner is not in
	 * the client list are ignored.
	 */
	private class CaptainAnnotationProvider implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (clients == null)
				return;

			String propertyName = evt.getPropertyName();
			short ownerId = clients.getPropertyOwner(evt.getSource());
			ClientInfo ci = clients.get(ownerId);
			if (ci == null)
				return;

			if (propertyName.equals("caption.active")) {
				boolean access = ci.getProperty("caption.access", false);
				boolean active = ci.getProperty("caption.active", false);

				if (access && active) {
					session.setAnnotationValue(ownerId, "CaptionActivityAnnotation", 1);
				} else {
					session.setAnnotationValue(ownerId, "CaptionActivityAnnotation", 0);
				}

			}
		}
	}
	
	@Inject
	public void initContentCaptureProvider(ContentCaptureProvider contentCaptureProvider)
	{
		this.contentCaptureProvider = contentCaptureProvider;
	}
	
	/**
	 * Null when no provider was injected or it was not capturing at attach time.
	 */
	private ContentCapture contentCapture = null;
	
	/**
	 * Text is dropped while there is no capture or it is not currently capturing.
	 */
	private void sendMessageToContentCapture(short addr, String body)
	{
		if (contentCapture != null && contentCapture.isCapturingData())
		{
			contentCapture.setText(addr, body);
		}
	}
	
	private ContentCapture getContentCapture()
	{
		// Registers this module as a text source only when the provider is capturing right now;
		// otherwise it returns null.
		if (contentCapture == null && contentCaptureProvider != null 
				&& contentCaptureProvider.get().isCapturingData())
		{
			return contentCaptureProvider.get().registerTextModule("Caption", "Caption",
					this, null,
					i18n.getIcon("CaptionBean.thinClientIcon"),
					(byte) 4, (byte) 60);
		}
		return null;
	}
	
	/**
	 * Backlog requests from capture are accepted and ignored.
	 */
	@Override
	public void captureBacklogCallback(CaptureFeedSubscription feedSubscription)
	{
	
	}
	
	
}
