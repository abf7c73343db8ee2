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

/***************************************************************************************************
 ** This is the caption-module for connected clients that the client uses to see caption and
 ** input caption data.
 **
 */
public class CaptionModule extends AbstractClientModule
    implements ModulePublisherInfo, PropertyChangeListener,
    PlaybackTimeListener, CaptureBacklogCallback
{
  private Boolean isHandlingEvent = false;
  /** Caption bean name */
  public static final String             MODULE_NAME           = "Captioning";

  /** Property suffix for the show-captions setting */
  public static final String             SHOW_PROP             = ".showCaptions";

  /** the resource table containing caption module information */
  private I18n                           i18n;
  private Imps                           imps;

  /** the caption model */
  private CaptionModel                   model;

  /**
   * Provider used to create a new CaptionSources object we need a new one cause the
   * CaptionSources wraps the captionModel and there could be two models at the same time.
   */
  private Provider<CaptionSources>       captionSourcesProvider;

  /** current caption sources */
  private CaptionSources                 sources;

  private BooleanFeature                 showMenuFeature;

  /** FeatureBroker instance */
  private FeatureBroker                  broker;

  /** The main caption message feature */
  private ListFeature<String>            captionMessageFeature;

  /** The caption input feature */
  private ActionFeature                  captionInputFeature;

  /** Provides access to the client */
  private ClientProvider                 clientProvider;

  /** retains the current captioning mode (0 = none, 1 = viewing, 2 = sending) */
  private int                            mode                  = 0;

  /** retain mode as a variable access lock */
  private Object                         modeLock              = new Object();

  /** Feature for the caption panel */
  private BooleanFeature                 captionPanelFeature;

  /** Reference to the "Show Captioning" button. */
  private BooleanFeature                 showBtnFeature;

  /** Factory for creating a feature to manage caption permissions */
  private PermissionFeatureFactory       permissionFeatureFactory;

  /** Delegate for setting and getting permission values for this module */
  private CaptionPermissionDelegate      captionPermissionDelegate;

  /** Reference to a receiver of data coming from the caption source */
  private CaptionTerminal                terminal;

  /** Used to access the session permissions */
  private CRSession                      session;

  /** Feature used to manage caption permissions */
  private BooleanFeature                 captionPermissionFeature;

  private BooleanFeature                 showMenuModeratorFeature;

  /** if true, I am chair */
  private boolean                        isChair;

  /** a client list kept independently */
  private ClientList                     clients               = null;

  /** The terminal and client list listeners added at attach, removed again at detach */
  private ChannelDataListener            channelDataListener;
  private ClientListener                 clientListener;

  /**
   * Participants that currently hold the caption permission.
   */
  private List<CRParticipant>            permissionCounter     = new ArrayList<CRParticipant>();

  /** First show, e.g., when panel shown */
  private boolean                        firstShow             = true;

  /**
   * ContentCaptureProvider injected here.
   */
  private ContentCaptureProvider         contentCaptureProvider;

  private ContentCapture                 contentCapture        = null;

  @Inject
  public CaptionModule(CaptionModel captionModel)
  {
    model = captionModel;
  }

  @Inject
  public void initFeatureBroker(FeatureBroker broker)
  {
    this.broker = broker;
  }

  @Inject
  public void initCaptionSourcesProvider(Provider<CaptionSources> provider)
  {
    captionSourcesProvider = provider;
  }

  @Inject
  public void initClientProvider(ClientProvider clientProvider)
  {
    this.clientProvider = clientProvider;
  }

  @Inject
  public void initCaptionTerminal(CaptionTerminal terminal)
  {
    this.terminal = terminal;
  }

  @Inject
  public void initI18n(I18n i18n)
  {
    this.i18n = i18n;
  }

  @Inject
  public void initImps(Imps imps)
  {
    this.imps = imps;
  }

  @Inject
  protected void initPermissionFeatureFactory(PermissionFeatureFactory permissionFeatureFactory)
  {
    this.permissionFeatureFactory = permissionFeatureFactory;
  }

  @Inject
  protected void initCaptionPermissionDelegate(CaptionPermissionDelegate captionPermissionDelegate)
  {
    this.captionPermissionDelegate = captionPermissionDelegate;
  }

  @Inject
  protected void initSession(CRSession session)
  {
    this.session = session;
  }

  public String getNameOfModule()
  {
    return MODULE_NAME;
  }

  /**
   * Provides the title that appears in the top of the panel
   */
  public String getDisplayNameOfModule()
  {
    return i18n.getString(StringsProperties.CAPTIONMODULE_EMPTYTITLE);
  }

  /**
   * Provides the icon that appears next to the caption panel
   */
  public Icon getModuleIcon()
  {
    return i18n.getIcon("CaptionColumn.accessIcon");
  }

  /***
   * This method is used to call <code>changeMode()</code> so that it can modify the state of
   * captioning.
   *
   * @param captioningSelected <code>true</code>if the caption state should be set to either
   *          viewing or sending; <code>false</code>otherwise (meaning used
   *          to stop captioning.)
   * @param isInputWindow <code>true</code>if captioning should be set to sending; or
   *          <code>false</code>otherwise (setting to viewing)
   */
  private void modifyCaptioningState(boolean captioningSelected, boolean isInputWindow)
  {
    // This guard exists because changeMode sets the show button and both menu features, and their
    // value listeners call back into this method. While the flag is set, those nested calls return
    // here instead of changing the mode a second time.
    if (isHandlingEvent)
      return;

    synchronized (isHandlingEvent)
    {
      String showTip;
      try
      {
        // The flag is raised before changeMode so that the callbacks it triggers are ignored. It
        // is cleared in the finally block so that an exception does not leave every later toggle
        // ignored.
        isHandlingEvent = true;
        if (isInputWindow)
        {
          // A client that is not connected always falls back to mode 0, whatever was selected.
          if (captioningSelected && clientProvider.get().isConnected())
          {
            changeMode(mode, 2);
          }
          else
          {
            changeMode(mode, 0);
          }
        }
        else // set to viewer.
        {
          if (captioningSelected && clientProvider.get().isConnected())
          {
            changeMode(mode, 1);
          }
          else
          {
            changeMode(mode, 0);
          }
        }
        // The tooltip is chosen after changeMode has set the button value, so it describes the new
        // state.
        if (showBtnFeature.getValue())
        {
          showTip = i18n.getString(StringsProperties.CAPTIONMODULE_HIDETIP);
        }
        else
        {
          showTip = i18n.getString(StringsProperties.CAPTIONMODULE_SHOWTIP);
        }
        showBtnFeature.setDescription(showTip);
      }
      finally
      {
        isHandlingEvent = false;
      }
    }
  }

  /**
   * listens for changes in the client roster
   */
  public void propertyChange(PropertyChangeEvent event)
  {
    // Events are ignored before attach and after detach, since clients is null then.
    if (clients == null)
    {
      return;
    }

    clients.getMyClient();
    String pName = event.getPropertyName();
    // Only "chair" changes update isChair. "caption.access" changes also arrive here but change
    // nothing.
    if (pName.equals("chair"))
    {
      Chair chair = ChairProtocol.getChair(clients);
      isChair = chair.isMe();
    }
  }

  /**
   * Provides an opportunity for the module to prevent termination.
   */
  public boolean requestClose()
  {
    return true;
  }

  /**
   * When a button press toggles the display the mode is changed
   *
   * @param from the mode to be changed from
   * @param to the mode to be changed to
   */
  private void changeMode(int from, int to)
  {
    synchronized (modeLock)
    {
      // The panel is published lazily on the first mode change. It is published when there is no
      // capture provider, or when the capture echoes data.
      if (!captionPanelFeature.isPublished())
      {
        broker.setFeaturePublished(captionPanelFeature, contentCaptureProvider == null
            || contentCaptureProvider.get().isEchoingData());
      }

      // The enabled state is refreshed before the early return, so it follows the requested mode
      // even when no change happens.
      captionPanelFeature.setEnabled(to != 0);
      if (mode == to)
        return;
      // The change is applied only when the current mode still equals the caller's expected
      // starting mode. resetSession passes the model's mode, so no change is made when the module
      // and the model disagree.
      if (mode == from)
      {
        // The model is updated first, which fires its "mode.change" listeners that publish the
        // message and input features. Next come the participant properties and the three toggle
        // features. mode is assigned last.
        model.setMode(to);
        updateModeProperties(to);
        showBtnFeature.setValue(to != 0);
        showMenuFeature.setValue(to == 1);
        showMenuModeratorFeature.setValue(to == 2);
        mode = to;
        // firstShow is cleared the first time a non-zero mode is reached and is never set back to
        // true.
        if (mode != 0 && firstShow == true)
        {
          firstShow = false;
        }
      }
    }
  }

  /**
   * Updates the caption properties of this participant to match the new mode.
   *
   * @param to The new caption mode.
   */
  private void updateModeProperties(int to)
  {
    // Mode 1 sets only "caption.viewing" and mode 2 sets only "caption.sending"; mode 0 clears
    // both. With no participant, nothing is reset.
    CRParticipant participant = session.getMe();

    // need to reset caption related properties
    if (participant != null)
    {
      participant.getPropertyStore().setProperty("caption.viewing", to == 1);
      participant.getPropertyStore().setProperty("caption.sending", to == 2);
    }
  }

  /**
   * Indicates the module should perform any required initialization.
   */
  public void start()
  {
  }

  /**
   * creates the main menu for the module
   */
  private void createFeatures()
  {
    createCaptionMessagesFeature();
    createCaptionInputFeature();

    // This menu item toggles viewing mode (mode 1).
    showMenuFeature = broker.createBooleanFeature(this, "/caption/show", true /* published */,
        false /* pinnable */,
        "caption_show" /* actionGroup */, null /* iconName */);
    showMenuFeature.setTrueText(i18n.getString(StringsProperties.CAPTIONMODULE_SHOWMENU));
    showMenuFeature.setFalseText(i18n.getString(StringsProperties.CAPTIONMODULE_SHOWMENU));
    showMenuFeature.addValueChangeListener(new MetaDataListener()
    {
      public void metaDataChanged(MetaDataEvent event)
      {
        boolean value = Boolean.parseBoolean(event.getNewValue().toString());
        modifyCaptioningState(value, false);
      }
    });

    // **** Moderators implementation of captions
    showMenuModeratorFeature = broker.createBooleanFeature(this, "/caption/showModerator",
        true /* published */, false /* pinnable */,
        "caption_showModerator" /* actionGroup */, null /* iconName */);
    // The moderator menu item toggles sending mode (mode 2).
    showMenuModeratorFeature.setTrueText(i18n.getString(StringsProperties.CAPTIONMODULE_SENDMENU));
    showMenuModeratorFeature.setFalseText(i18n.getString(StringsProperties.CAPTIONMODULE_SENDMENU));

    showMenuModeratorFeature.addValueChangeListener(new MetaDataListener()
    {
      public void metaDataChanged(MetaDataEvent event)
      {
        boolean value = Boolean.parseBoolean(event.getNewValue().toString());
        modifyCaptioningState(value, true);
      }
    });

    showBtnFeature = broker.createBooleanFeature(this, "/caption/showBtn", true /* published */,
        false /* pinnable */, "caption_showBtn" /* actionGroup */, null /* iconName */);
    showBtnFeature.setTrueText(i18n.getString(StringsProperties.CAPTIONMODULE_SHOWMENU));
    showBtnFeature.setFalseText(i18n.getString(StringsProperties.CAPTIONMODULE_SHOWMENU));
    showBtnFeature.setTrueIcon(i18n.getImage("CaptionModule.showBtn"));
    showBtnFeature.setFalseIcon(i18n.getImage("CaptionModule.showBtn"));
    showBtnFeature.setPressedIcon(i18n.getImage("CaptionModule.showPressedBtn"));
    showBtnFeature.setRolloverTrueIcon(i18n.getImage("CaptionModule.showRolloverBtn"));
    showBtnFeature.setRolloverFalseIcon(i18n.getImage("CaptionModule.showRolloverBtn"));
    showBtnFeature.addValueChangeListener(new MetaDataListener()
    {
      public void metaDataChanged(MetaDataEvent ev)
      {
        // The button picks sending or viewing from the client's "caption.access" property. If that
        // property is missing or not a Boolean, the click changes nothing.
        if (clients != null)
        {
          boolean value = Boolean.parseBoolean(ev.getNewValue().toString());
          ClientInfo ci = (clients == null ? null : clients.getMyClient());
          if (ci != null)
          {
            Object prop = ci.getProperty("caption.access");
            if (prop instanceof Boolean)
            {
              modifyCaptioningState(value, (Boolean) prop);
            }
          }
        }
      }
    });

    // The panel feature starts unpublished; changeMode publishes it on first use.
    captionPanelFeature = broker.createBooleanFeature(
        this, "/caption/captionPanel",
        false,
        false,
        i18n.getString(StringsProperties.CAPTIONMODULE_EMPTYTITLE),
        null);

    // ** captionpermission feature for caption viewers
    captionPermissionFeature =
        permissionFeatureFactory.createParticipantPermissionFeature(this,
            "CaptionPermission",
            "/caption/captionPermission",
            i18n.getString(StringsProperties.CAPTIONCOLUMN_DESC),
            "Caption",
            i18n);
    captionPermissionFeature
        .setAccessibleName(i18n.getString(StringsProperties.CAPTIONCOLUMN_DESC_ACCESSIBLENAME));

    // clients is dereferenced in this block and below, so createFeatures must run after attach()
    // has set it.
    if (captionPermissionDelegate != null)
    {
      captionPermissionDelegate.setClientProvider(clientProvider);
      captionPermissionDelegate.setSession(session);
      // Install the permissions into the session and associate them to the delegates
      CRPermissionFactory permissionFactory =
          new CRPermissionFactory("CaptionPermission",
              "CaptionPermission", CRPermissionScope.PARTICIPANT,
              captionPermissionDelegate);
      session.registerPermission(permissionFactory);

      // Register the permission delegates in the client property provider framework
      clients.addPropertyChangeListener(captionPermissionDelegate.getPropertyName(),
          (byte) 0, captionPermissionDelegate);
      clients.addDefaultPropertyChangeListener(captionPermissionDelegate.getPropertyName(),
          (byte) 0, captionPermissionDelegate);
    }

    // Only value changes are handled; default changes are ignored.
    session.addPermissionChangeListener("CaptionPermission",
        new CRPermissionChangeListener()
        {
          public void onPermissionValueChange(CRPermissionChangeEvent event)
          {
            handlePermissionValueChanged(event);
          }

          public void onPermissionDefaultChange(CRPermissionChangeEvent event)
          {
          }
        });

    // Register the Annotation for providing captain activity icon
    clients.addPropertyChangeListener((byte) 0, new CaptainAnnotationProvider());

    // The annotation is set to 1 or 0 per client by CaptainAnnotationProvider.
    session.registerAnnotation("CaptionActivityAnnotation", 0);

  }


  /**
   * Creates the caption input feature.
   */
  private void createCaptionInputFeature()
  {
    ActionParameterDescriptor paramDesc =
        new ActionParameterDescriptor("text", ActionParameterDescriptor.Type.STRING);
    Collection<ActionParameterDescriptor> params = new ArrayList<ActionParameterDescriptor>();
    params.add(paramDesc);

    captionInputFeature = broker.createActionFeature(this, "/caption/input", params,
        i18n.getString(StringsProperties.CAPTION_INPUT), null);
    captionInputFeature.addActionFeatureListener(new ActionFeatureListener()
    {
      public void actionPerformed(ActionFeatureEvent ev)
      {
        // A null text is dropped, but an empty string is still sent to the wire.
        String text = ev.getParameterAs(String.class, "text");
        if (text != null)
          terminal.sendToWire(text);
      }
    });

    model.addPropertyChangeListener("mode.change", new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent evt)
      {
        Integer toMode = (Integer) evt.getNewValue();
        // Caption input is offered only while sending (mode 2).
        broker.setFeaturePublished(captionInputFeature, (toMode == 2));
      }
    });
  }

  /**
   * Creates the main caption messages feature.
   */
  private void createCaptionMessagesFeature()
  {

    captionMessageFeature = broker.createListFeature(this,
        "/caption/messages",
        String.class,
        null /* paramDescriptors */,
        i18n.getString(StringsProperties.CAPTION_MESSAGES),
        null /* actionGroup */);

    model.addPropertyChangeListener("mode.change", new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent evt)
      {
        Integer toMode = (Integer) evt.getNewValue();
        // Caption messages are visible in modes 0 and 1 and hidden while sending.
        boolean published = (toMode == 1) || (toMode == 0);
        broker.setFeaturePublished(captionMessageFeature, published);
      }
    });

    model.addPropertyChangeListener("source.change", new PropertyChangeListener()
    {

      public void propertyChange(PropertyChangeEvent evt)
      {
        String msg = null;

        if (model.getSource() == null)
          msg = i18n.getString(StringsProperties.CAPTIONBEAN_NOSRCMSG);
        else
          msg = i18n.getString(StringsProperties.CAPTIONBEAN_CHANGESRCMSG,
              new Object[] { model.getSource().getDisplayName() });
        // Blank lines around the notice keep it apart from the caption text in the list.
        sendToCaptionMessageFeature("\n" + msg + "\n");
      }
    });
  }

  /**
   * Indicates that the module has been attached to the client context.
   */
  public void attach()
  {
    // A fresh CaptionSources is obtained on every attach, wrapping the current model.
    sources = captionSourcesProvider.get();
    sources.setupSources();
    terminal.addChannelDataListener(channelDataListener = new ChannelDataListener()
    {

      public void onChannelData(ChannelDataEvent event)
      {
        handleIncommingCaptionerData(event);
      }
    });

    clients = clientProvider.get().getClientList();
    clients.addClientPropertyChangeListener("caption.access", this);
    clients.addPropertyChangeListener("chair", this);

    clients.addClientListener(clientListener = new ClientListener()
    {

      public void onAddClient(ClientEvent e)
      {
        // When this client itself joins, the menu is restored and viewing resumes if the show
        // button is on.
        if (e.getAddress() == clientProvider.get().getAddress())
        {
          broker.addFeature(showMenuFeature);
          if (showBtnFeature.getValue())
          {
            changeMode(mode, 1);
          }
        }
      }

      public void onRemoveClient(ClientEvent e)
      {
        if (e.getAddress() == clientProvider.get().getAddress())
        {
          broker.removeFeature(showMenuFeature);
          // When this client itself leaves, captioning is turned off.
          changeMode(mode, 0);
        }
      }

    });

    // Get notified of user seeking actions
    PlaybackTimeAPI playbackTimeApi =
        imps.findBest(PlaybackTimeAPI.class);
    if (playbackTimeApi != null)
    {
      playbackTimeApi.addPlaybackTimeListener(this);
    }

    contentCapture = getContentCapture();
  }

  /**
   * Handles incoming data that is received on the channel for the given caption source. The
   * length prefix is removed and the text is passed on to the caption messages and the content
   * capture.
   *
   * @param event The event containing the source information.
   */
  protected void handleIncommingCaptionerData(ChannelDataEvent event)
  {
    if (event == null)
    {
      return;
    }
    // If UTF-8 decoding fails, an empty string is still passed on below.
    String decodedContents = "";
    try
    {
      decodedContents = new String(decode(event.getContents()), "UTF8");
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }

    // Only show text from the current source, and only when the capture echoes data.
    if ((model.getSource() != null) && model.getSource().getID() == event.getSourceAddress())
    {
      // Text is shown only for the selected source, and only when the capture echoes data.
      if (getContentCapture().isEchoingData())
        sendToCaptionMessageFeature(decodedContents);
    }

    // The capture receives text from every source, not just the selected one.
    sendMessageToContentCapture(event.getSourceAddress(), decodedContents);
  }

  /***
   * This method will remove the first two bytes that the thin clients send which represent the
   * length of the incoming chars received. An example would be if the thin client is to display 3
   * characters, the encoded data sent is: (0 3 ; a ; b ; c) this method will remove the first two
   * bytes and return as many bytes as the length gives.
   *
   * @param contents The data-byteArray containing the first two bytes to remove.
   * @return <code>contents</code> unchanged if there are less than two bytes, or the byteArray
   *         with its first two bytes removed.
   */
  private byte[] decode(byte[] contents)
  {
    // Null and empty input come back as they are. A single byte has no room for the length prefix
    // and is returned unchanged below.
    if (contents == null || contents.length == 0)
      return contents;
    if (contents.length >= 2)
    {
      ByteBuffer bb = ByteBuffer.allocate(2);
      bb.put(contents[0]);
      bb.put(contents[1]);
      // The first two bytes are read big-endian as an unsigned length, masked with 0xFFFF so
      // values above 32767 do not turn negative. The length is clamped to the bytes actually
      // present, so for {0, 3, 'a', 'b', 'c'} sz = min(3, 3) = 3, while for {1, 0, 'a'} sz =
      // min(256, 1) = 1.
      int sz = Math.min(bb.getShort(0) & 0xFFFF, contents.length - 2);

      byte[] reply = new byte[sz];
      for (int i = 0; i < sz; i++)
      {
        reply[i] = contents[i + 2]; // the two byte offset.
      }
      return reply;
    }
    else
    {
      return contents;
    }

  }

  /**
   *
   * Sends a string to the caption list feature. If the caption feature has not been published, it
   * will schedule a timer to add the data shortly afterwards.
   *
   * @param msg The string to print out to the list.
   */
  private void sendToCaptionMessageFeature(final String msg)
  {
    // A disabled feature drops the message. An enabled but unpublished one retries once after 100
    // ms without checking again whether it has been published.
    if (captionMessageFeature.isEnabled())
    {
      if (captionMessageFeature.isPublished())
      {
        captionMessageFeature.add(msg);
      }
      else
      {
        LightweightTimerFactory factory = new LightweightTimerFactory();
        factory.create((byte) 1, new Runnable()
        {
          public void run()
          {
            captionMessageFeature.add(msg);
          }
        }).scheduleIn(100L);
      }
    }
  }

  /**
   * Indicates that the module has been detached from the client context.
   */
  public void detach()
  {

    PlaybackTimeAPI playbackTimeApi = imps.findBest(PlaybackTimeAPI.class);
    if (playbackTimeApi != null)
    {
      playbackTimeApi.removePlaybackTimeListener(this);
    }
    terminal.removeChannelDataListener(channelDataListener);
    clients.removeClientPropertyChangeListener("caption.access", this);
    clients.removePropertyChangeListener("chair", this);
    clients.removeClientListener(clientListener);
    // Once clients is null, the roster and annotation listeners return early.
    clients = null;
  }

  /**
   * Indicates the module should perform any required shutdown tasks because the client is
   * terminating.
   */
  public void stop()
  {
  }

  /**
   * Performs one-time setup of user interface related items. Note that the UI may not exist after
   * calling this method if the module is running in headless mode.
   */
  public void setupUI()
  {
    createFeatures();
  }

  /**
   * Performs one-time cleanup of user interface related items. Note that the UI may not exist when
   * this method is called.
   */
  public void cleanupUI()
  {
  }

  /**
   * Sets the linearity state of the module. This value is based on the linearity of the recording
   * being played back, if any.
   *
   * @param linearity the linearity of the recording
   * */
  public void setLinearity(Linearity linearity)
  {
  }

  /**
   * When the session is reset reset the buttons to correct states.
   */
  public void resetSession()
  {
    // A reset asks for viewing mode, starting from whatever mode the model reports.
    changeMode(model.getMode(), 1);
  }

  /**
   * Handles a permission change.
   *
   * @param event The permission event.
   */
  private void handlePermissionValueChanged(CRPermissionChangeEvent event)
  {
    // permissionCounter holds one entry per grant, and that entry may be null when the participant
    // lookup fails. A repeated grant adds the participant again and each revoke removes one entry,
    // so the button stays published until every entry is gone.
    synchronized (permissionCounter)
    {
      CRPermission permission = (CRPermission) event.getSource();
      CRParticipant participant = session.getParticipantById(permission.getID());

      boolean captioningSelected = true;
      // Add these features when one participants permissions are allowed
      if (event.getValueChange() == CRPermissionChangeEventType.FALSE_TO_TRUE)
      {
        permissionCounter.add(participant);
        broker.setFeaturePublished(showBtnFeature, true);
        if (participant != null && participant.isMe())
        {
          broker.setFeaturePublished(showMenuModeratorFeature, true);
        }
      }
      // Remove these features when all participants permissions are denied
      else if (event.getValueChange() == CRPermissionChangeEventType.TRUE_TO_FALSE)
      {
        if ((participant != null) && participant.isMe())
          captioningSelected = false;
        // Entries are removed only while the show button is published.
        if (showBtnFeature.isPublished() && permissionCounter.contains(participant))
        {
          permissionCounter.remove(participant);
        }
        // When the last holder is revoked, the button is hidden and captioning stops.
        if (permissionCounter.size() == 0)
        {
          broker.setFeaturePublished(showBtnFeature, false);
          captioningSelected = false;
        }
        if (participant != null && participant.isMe())
        {
          broker.setFeaturePublished(showMenuModeratorFeature, false);
        }
      }
      // only when the caption panel is published and enabled.
      if (captionPanelFeature.isPublished() && captionPanelFeature.isEnabled())
      {
        boolean isInput = false;
        CRParticipant me = session.getMe();

        if (me != null)
          isInput = Boolean.TRUE.equals(me.getPropertyStore().getProperty("caption.access"));
        modifyCaptioningState(captioningSelected, isInput);
      }
    }
  }

  /**
   * Listens for caption activity changes of the clients and updates the caption activity
   * annotation.
   *
   */
  private class CaptainAnnotationProvider implements PropertyChangeListener
  {

    /**
     * Called when a client property has changed.
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
      if (clients == null)
      {
        return;
      }

      String propertyName = evt.getPropertyName();
      // The owning client is resolved from the property source, and events from unknown owners are
      // ignored.
      short ownerId = clients.getPropertyOwner(evt.getSource());
      ClientInfo ci = clients.get(ownerId);
      if (ci == null)
      {
        return;
      }
      // Only "caption.active" changes update the annotation. It becomes 1 only when both access
      // and activity are true, and a missing property counts as false.
      if (propertyName.equals("caption.active"))
      {
        boolean access = ci.getProperty("caption.access", false);
        boolean active = ci.getProperty("caption.active", false);
        if (access && active)
        {
          // enable the Captain annotation
          session.setAnnotationValue(ownerId, "CaptionActivityAnnotation",
              Integer.valueOf(1));
        }
        else
        {
          session.setAnnotationValue(ownerId, "CaptionActivityAnnotation",
              Integer.valueOf(0));
        }
      }
    }
  }


  /*****************************************************************************
   * (non-Javadoc)
   *
   * @see com.dormelio.contentcapture.CaptureBacklogCallback#captureBacklogCallback(com.dormelio
   *      .contentcapture.CaptureFeedSubscription)
   */
  public void captureBacklogCallback(CaptureFeedSubscription feedSubscription)
  {

    /*********************************************************************************************
     * This method is not implemented -- previous caption data is not replayed; only new data is
     * captured.
     ********************************************************************************************/

  }

  /***************************************************************************
   * Injects the provider of the content capture.
   */
  @Inject
  public void initContentCaptureProvider(ContentCaptureProvider contentCaptureProvider)
  {
    this.contentCaptureProvider = contentCaptureProvider;
  }

  /*************************************************************************************************
   * Sends the received caption text to the content capture when it is capturing data.
   *
   */
  private void sendMessageToContentCapture(short addr, String body)
  {
    // Nothing is sent when there is no capture or it is not capturing.
    if (getContentCapture() != null && getContentCapture().isCapturingData())
    {
      getContentCapture().setText(addr, body);
    }
  }

  /*************************************************************************************************
   * gets the content capture via the provider
   */
  private ContentCapture getContentCapture()
  {
    // The capture is fetched once and cached. If it is capturing at that moment, this module also
    // registers itself as the "Caption" text module on that first call.
    if (contentCapture == null && contentCaptureProvider != null)
    {
      contentCapture = contentCaptureProvider.get();

      if (contentCapture.isCapturingData())
        return contentCaptureProvider
            .get()
            .registerTextModule(
                "Caption",
                "Caption",
                this,
                null,
                i18n.getIcon("CaptionBean.thinClientIcon"),
                (byte) 4,
                (byte) 60);

    }
    return contentCapture;
  }

}
