/*
 * Keeps the local view mode in step with a "view.mode" property stored on the client's current
 * group, and offers that mode as an enumerated UI feature. A user pick goes from the feature to
 * requestValueChange and then requestMode, which writes the encoded mode to the group property
 * only when the switch policy allows it. Property changes for the client's own group come back
 * through propertyChange and are applied with api.changeMode. The api's mode listener then copies
 * the new mode into the feature. Joining, leaving or changing group re-reads the property through
 * updateMode. Once the session reports the "me" participant, that participant's permission changes
 * re-run the switch policy.
 */
package com.dormelio.groupware.view.module;

import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.ValueChangeRequestListener;
import com.dormelio.framework.feature.ValueFeature;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.session.CRSession;
import com.dormelio.framework.session.listener.CRParticipantAdapter;
import com.dormelio.framework.session.listener.CRPermissionChangeListener;
import com.dormelio.framework.session.listener.event.CRParticipantEvent;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEvent;
import com.dormelio.groupware.imps.view.ViewAPI;
import com.dormelio.groupware.imps.view.ViewMode;
import com.dormelio.groupware.imps.view.ViewModeEvent;
import com.dormelio.groupware.imps.view.ViewModeListener;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.groupware.view.ViewDebug;
import com.dormelio.groupware.view.ViewProtocol;
import com.dormelio.groupware.view.ViewSwitchEnabledRule;
import com.dormelio.groupware.view.ViewSwitchPolicy;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.ComponentRegistrar;
import com.dormelio.util.I18n;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * View module, which manages the current view mode.
 *
 */
public class ViewModule
   extends AbstractClientModule
   implements PropertyChangeListener, ClientGroupListener, ClientListener,
      ValueChangeRequestListener<String>
{
   /** Module Name */
   final static String MODULE_NAME = "View";

   /** Mode feature path */
   private static final String MODE_PATH = "/view/mode";

   /* Suffixes for various features component keys */
   private static final String DESCRIPTION = ".desc";
   /**
    * These suffixes are added to a mode's enum name to build i18n keys, so WEBTOUR gives
    * "WEBTOUR.desc" and "WEBTOUR.name".
    */
   private static final String NAME = ".name";

   /**
    * Bound to this instance; used only in setupUI to look up the labels and descriptions for each
    * mode.
    */
   private I18n i18n = I18n.create(this);

   /** Feature Broker */
   private FeatureBroker broker = null;

   /** Client provider */
   private ClientProvider clientProvider = null;

   /** Local Client */
   private Client client = null;

   /** Client list */
   private ClientList clients = null;

   private Logger logger = null;

   private Imps imps = null;

   /** view API */
   private ViewAPIImpl api = null;

   /** view mode feature */
   private EnumeratedFeature<String> modeFeature = null;

   /**
    * Set by initCrSession; requestMode and the policy code read the local participant from it
    * through getMe().
    */
   private CRSession session;

   /**
    * Decides whether the local participant may switch to a mode; its rules are added in
    * setUpViewSwitching.
    */
   private ViewSwitchPolicy viewSwitchPolicy;

   /**
    * constructor to inject the component registrar and ensure the view module
    * is setup properly
    * @param cr
    *           component registrar
    */
   @Inject
   public ViewModule(ComponentRegistrar cr)
   {
      // Registration happens at construction, before any of the @Inject setters below have run.
      cr.registerComponent(this);  
   }

   @Inject
   public void initViewSwitchPolicy(ViewSwitchPolicy policy){
      viewSwitchPolicy = policy;
   }

   /**
    * init the view api and add a listener to it
    * @param api view api
    */
   @Inject
   public void intiViewAPI(ViewAPIImpl api)
   {
      this.api = api;
      // The feature only exists after setupUI, so the null check drops mode changes that arrive
      // before the UI is set up.
      api.addViewModeListener(new ViewModeListener(){

         public void modeChanged(ViewModeEvent event)
         {
            if(modeFeature != null){
               modeFeature.setValue(event.getNewMode().name());
            }
            
         } });
   }
   
   /**
    * add a listener to the CRSession to trigger setup of the view switching policy
    * once the "me" client is added to the session
    * @param session cr session
    */
   @Inject
   public void initCrSession(CRSession session)
   {
      this.session = session;
      // Policy setup waits for this event because setUpViewSwitching calls session.getMe() to
      // register permission listeners.
      session.addParticipantListener(new CRParticipantAdapter(){
         public void onMeAdded(CRParticipantEvent event) {
            setUpViewSwitching();
         }
      });
   }

   @Inject
   public void initFeatureBroker(FeatureBroker broker)
   {
      this.broker = broker;
   }

   @Inject
   public void initClientProvider(ClientProvider cp)
   {
      clientProvider = cp;
   }

   @Inject
   public void initLogger(Logger logger)
   {
      this.logger = logger;
   }

   @Inject
   public void initImps(Imps imps)
   {
      this.imps = imps;
   }

   /**
    * {@inheritDoc}
    */
   public void propertyChange(PropertyChangeEvent event)
   {
      String name = event.getPropertyName();

      if("view.mode".equals(name)){
         // Property events can come from any group; the source is mapped to a group id so that
         // only the group this client belongs to changes the local view.
         short gid = this.clients.getPropertyGroup(event.getSource());
         if(ViewDebug.TRACE.show()){
            logger.message(this, "propertyChange", "GID = " + gid + ", myGroupID = "
               + clients.getMyGroupID());
         }
         if(gid == clients.getMyGroupID()){
            // The value is the string written by ViewProtocol.encode, and it is passed unchanged
            // to api.changeMode.
            String value = (String)event.getNewValue();
            if(ViewDebug.TRACE.show()){
               logger.message(this, "propertyChange", "View mode changed to '" + value
                  + "' from '" + event.getOldValue() + "' by server");
            }
            api.changeMode(value);
         }
      }
   }

   /**
    * {@inheritDoc}
    */
   public void requestValueChange(ValueFeature<String> feature, String requestedValue)
   {
      if(ViewDebug.TRACE.show()){
         logger.message(this, "requestValueChange", "View mode change requested to '"
            + requestedValue + "' by user");
      }
      try{
         // valueOf rejects any name that is not a ViewMode constant. The catch logs that failure
         // and leaves the mode unchanged, and a false result from requestMode is ignored here.
         ViewMode newMode = ViewMode.valueOf(requestedValue);
         requestMode(newMode);
      }catch(Throwable t){
         logger.exception(this, "requestValueChange", t, true);
      }
   }

   /**
    * <p>
    * Request a change of the view mode for the current group by setting the
    * group property, if the view switch policy allows it.
    * </p>
    *
    * @param newMode
    *           new View Mode for the session
    * @return true if the group property was set
    * @throws IllegalArgumentException
    *            if new mode is invalid
    */
   boolean requestMode(ViewMode newMode) throws IllegalArgumentException
   {
      System.out.println("requesting " + newMode);
      // clients is null before attach and again after detach, so requests outside that window are
      // refused.
      if(clients == null){
         logger.error(this, "requestMode", "Change to mode with no client list.");
         return false;
      }

      ClientGroup group = clients.getMyGroup();
      // The local client's address is encoded into the property together with the mode.
      short addr = client.getAddress();
      if(group != null){
         // Only the group property is set here; the local view changes when that property comes
         // back through propertyChange or updateMode.
         if (viewSwitchPolicy.canSwitchTo(newMode, session.getMe())) {
            group.setProperty("view.mode", ViewProtocol
                     .encode(newMode, addr));
            return true;
         }
         else
            return false;
      } else{
         logger.error(this, "requestMode", "Change to mode when not in a group!");
         return false;
      }
   }

   /**
    * <p>
    * Bring the current view mode into sync with the group property
    * </p>
    */
   private void updateMode(String reason)
   {
      if(clients == null){
         logger.error(this, "updateMode", "Change to mode with no client list.");
         return;
      }

      ClientGroup group = clients.getMyGroup();
      if(group != null){
         // If the group has no "view.mode" yet, the default is WHITEBOARD encoded with address 0,
         // so a new group starts in whiteboard mode.
         String value = group.getProperty("view.mode", ViewProtocol
            .encode(ViewMode.WHITEBOARD, (short)0));
         if(ViewDebug.TRACE.show()){
            logger.message(this, "updateMode", "Updating mode to " + value + " on "
               + reason);
         }
         api.changeMode(value);
      } else{
         logger.error(this, "updateMode", "Change to mode when not in a group!: " + reason);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void cleanupUI()
   {
      if(this.modeFeature != null){
         // Removes the feature only if setupUI created one.
         broker.removeFeature(this.modeFeature);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setupUI()
   {
      ViewMode[] modes = ViewMode.values();
      String[] values = new String[modes.length];
      for (int i = 0; i < modes.length; i++) {
         values[i] = modes[i].name();
      }
      // The allowed values are the ViewMode names and the starting value is the api's current
      // mode, so setupUI requires the api to have been injected already.
      this.modeFeature = broker.createEnumeratedFeature(this, MODE_PATH, String.class,
         false, api.getMode().name(), values, "Mode", "The viewing mode of the session");
      modeFeature.setValueChangeRequestListener(this);
      for(String nm : values){
         modeFeature.setValueDescription(nm, i18n.getStringLegacy(nm + DESCRIPTION));
         modeFeature.setValueText(nm, i18n.getStringLegacy(nm + NAME));
      }
      // The feature is disabled before the broker publishes it.
      modeFeature.setEnabled(false);
      broker.addFeature(modeFeature);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void attach()
   {
      if(ViewDebug.TRACE.show()){
         logger.message("Attaching view");
      }

      // The client list comes from the provided client, so attach must run before requestMode or
      // updateMode can do any work.
      this.client = clientProvider.get();
      this.clients = client.getClientList();
      client.addClientGroupListener(this);
      clients.addClientListener(this);
      // Group-level "view.mode" changes and client-level "chair" changes both go to
      // propertyChange, which acts only on "view.mode".
      this.clients.addGroupPropertyChangeListener("view.mode", this);
      this.clients.addPropertyChangeListener("chair", this);
     }

   /**
    * {@inheritDoc}
    */
   @Override
   public void detach()
   {
      if(clients != null){
         if(ViewDebug.TRACE.show()){
            logger.message("Detaching view");
         }
         // Listeners are removed to match attach. Setting both fields to null afterwards makes
         // requestMode and updateMode log an error and return.
         clients.removeGroupPropertyChangeListener("view.mode", this);
         clients.removePropertyChangeListener("chair", this);
         clients.removeClientListener(this);
         client.removeClientGroupListener(this);
         clients = null;
         client = null;
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void start()
   {
      // Publishes the api under ViewAPI.class; stop revokes the same instance.
      imps.provideAPI(ViewAPI.class, api);
   }

   private void setUpViewSwitching()
   {
      CRPermissionChangeListener listener = new CRPermissionChangeListener() {
         public void onPermissionValueChange(CRPermissionChangeEvent event)
         {
            evalEnabledSwitches();// when a permission changes evaluate enable switches
         }
         public void onPermissionDefaultChange(CRPermissionChangeEvent event)
         {}
      };

      // These are the permissions of the local participant that can change which view switches are
      // allowed.
      String[] permisions = new String[] {"ChairPermission", "WebTourPermission",
         "AppSharePermission",};
      // listen to the permissions that affect view switching

      for (String p : permisions) {
         // One listener instance is registered for every permission name, and each value change
         // re-evaluates the whole policy.
         session.getMe().addPermissionChangeListener(p, listener);
      }

      // The api receives the policy's results.
      viewSwitchPolicy.setViewSwitchPolicyListener(api);
      // Each mode gets a rule built from the permission names that bear on it; WHITEBOARD's rule
      // is given both AppSharePermission and WebTourPermission.
      viewSwitchPolicy.addRule(ViewMode.WHITEBOARD, new ViewSwitchEnabledRule(
         new String[] {"AppSharePermission","WebTourPermission"}));
      viewSwitchPolicy.addRule(ViewMode.APPSHARE, new ViewSwitchEnabledRule(
         new String[] {"AppSharePermission"}));
      viewSwitchPolicy.addRule(ViewMode.WEBTOUR, new ViewSwitchEnabledRule(
         new String[] {"WebTourPermission"}));
      // An initial evaluation applies the current permissions without waiting for the first
      // change.
      evalEnabledSwitches();
   }

   /**
    * This is called each time the "me" client has a permission value change:
    * update the enabledness of the various view switches based on the roles of the "me"
    * client
    */
   public void evalEnabledSwitches()
   {
      // Evaluates the rules against the current local participant.
      viewSwitchPolicy.evalPolicy(session.getMe());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void stop()
   {
      // Revokes the api published in start, then drops the reference.
      imps.revokeAPI(ViewAPI.class, api);
      api = null;
   }

   /**
    * {@inheritDoc}
    */
   public void clientGroupCreated(ClientGroupEvent event)
   {
   }

   /**
    * {@inheritDoc}
    */
   public void clientGroupDeleted(ClientGroupEvent event)
   {
   }

   /**
    * {@inheritDoc}
    */
   public void clientGroupChanged(ClientGroupEvent event)
   {
      // Only a group change of the local client affects which group property drives the view.
      if(event.getClient().isMe()){
         if(ViewDebug.TRACE.show()){
            ClientGroup grp = event.getGroup();
            // This lookup only feeds the trace message; its plain-name default differs from the
            // encoded default that updateMode applies.
            String value = grp.getProperty("view.mode", ViewMode.WHITEBOARD
               .name());
            logger.message(this, "clientGroupChanged", "Setting view mode to " + value
               + " on entry to group '" + grp.getName() + "'");
         }

         // Re-syncs from the new group's property, or logs an error if the client is now in no
         // group.
         updateMode("group change");
      }
   }

   /**
    * {@inheritDoc}
    */
   public void clientGroupRenamed(ClientGroupEvent event)
   {
   }

   /**
    * {@inheritDoc}
    */
   public void onAddClient(ClientEvent e)
   {
      // When the local client joins, the view is synced from its group's current property.
      if(e.isMe()){
         updateMode("join");
      }
   }

   /**
    * {@inheritDoc}
    */
   public void onRemoveClient(ClientEvent e)
   {
      // The same sync runs when the local client is removed; if it is no longer in a group,
      // updateMode logs an error instead.
      if(e.isMe()){
         updateMode("leave");
      }
   }
}
