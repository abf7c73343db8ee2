/*
 * Exposes the session's moderator controls as broker features: give or take the moderator role,
 * remove participants, and a boolean that allows new participants by inverting the client list's
 * "chair.locked" property. Guice injects the collaborators; start obtains the ChairBean, and
 * attach binds to the client list, registers property listeners and calls updateFeatures, which
 * creates the features on its first run and then recomputes their enabled and published states.
 * Chair, lock and label property changes and participant selection changes all lead back to
 * updateFeatures. Action listeners validate the selection, show an asynchronous dialog on bad
 * input and hand the work to ChairBean, while label text is rebuilt on the Swing event thread.
 */
package com.dormelio.groupware.chair.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.ActionParameterDescriptor;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.chair.ChairDebug;
import com.dormelio.groupware.chair.LegacyChairSupport;
import com.dormelio.groupware.imps.ParticipantSelectionListener;
import com.dormelio.groupware.imps.ParticipantSelectorAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.ComponentRegistrar;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * A client module that allows giving and taking the moderator role,
 * removing participants, and locking the session to new participants.
 */
@Singleton
public class ChairModule extends AbstractClientModule implements PropertyChangeListener,
      ParticipantSelectionListener, ModulePublisherInfo
{
   private static final I18n i18n = I18n.create(ChairModule.class);

   private static final String MODULE_NAME = "Chair";
   private static final Icon MODULE_ICON = i18n.getIcon(StringsProperties.CHAIRMODULE_ICON);

   /**
    * Obtained in start and first used by attach, so start must run before attach.
    */
   private ChairBean chairBean = null;

   private Client client = null;
   /**
    * Null until attach runs; doTakeAction and doRemoveAction return false without a dialog while
    * it is null.
    */
   private ClientList clients = null;
   private String title = i18n.getString(StringsProperties.CHAIRMODULE_TITLE);
   /**
    * Found in setupUI and may stay null, in which case getSelectedClients yields an empty array
    * and the selection-based actions stay disabled.
    */
   private ParticipantSelectorAPI selector = null;
   /**
    * Stops the lock listener from re-entering itself while it writes "chair.locked", because that
    * write comes back through propertyChange and updateFeatures to setValue on the same feature.
    */
   private boolean recursive = false;
   /**
    * Created in attach and released and cleared in detach.
    */
   private LegacyChairSupport legacySupport;

   private Imps imps;
   private ClientProvider clientProvider;
   private Provider<ChairBean> beanProvider;
   private DialogParentProvider parentProvider;
   private Logger logger;
   private ChairProtocol chairProtocol;
   private FeatureBroker broker;
   /**
    * The six feature fields are null until the first updateFeatures call creates them all
    * together; unlockedFeature being non-null marks that creation as done.
    */
   private BooleanFeature unlockedFeature;
   private ActionFeature giveFeature;
   private ActionFeature giveParameterizedFeature;
   private ActionFeature takeFeature;
   private ActionFeature takeParameterizedFeature;
   private ActionFeature removeFeature;
   /**
    * Set while updateFeatures runs, so overlapping calls, for example from an action listener and
    * a property change, return at once instead of queueing.
    */
   private boolean updating;

   /**
    * Announced in setupUI and sent by postModeratorGranted; both must use the same path.
    */
   private static final String MODERATOR_GRANTED_NOTIFICATION = "/chair/moderatorGranted";

   @Inject
   public void initChairProtocol(ChairProtocol proto)
   {
      chairProtocol = proto;
   }

   @Inject
   protected void initImps(Imps imps)
   {
      this.imps = imps;
   }

   @Inject
   public void initFeatureBroker(FeatureBroker broker)
   {
      this.broker = broker;
   }

   @Inject
   protected void initChairBeanProvider(Provider<ChairBean> provider)
   {
      beanProvider = provider;
   }

   @Inject
   protected void initClientProvider(ClientProvider clientProvider)
   {
      this.clientProvider = clientProvider;
   }

   @Inject
   protected void initDialogParentProvider(DialogParentProvider dpp)
   {
      this.parentProvider = dpp;
   }

   @Inject
   public ChairModule(ComponentRegistrar registrar, Logger logger)
   {
      registrar.registerComponent(this);
      this.logger = logger;
   }

   /**
    * A missing "chair.locked" property reads as false, so the session counts as unlocked. The
    * parameterized actions only need the local client to be chair, because they carry their own
    * participants, while give, take and remove also depend on the current selection. All six
    * features are published only to the chair.
    */
   public void updateFeatures()
   {
      ChairProtocol chairProtocol = new ChairProtocol();
      boolean isChair = chairProtocol.fetchChair(clients).isMe();
      boolean isUnlocked = !clients.getProperty("chair.locked", false);

      // The check and set happen under the lock so exactly one caller proceeds; a caller that
      // finds updating already set returns without updating anything.
      synchronized (this)
      {
         if (updating)
         {
            return;
         }
         updating = true;
      }
      // Does nothing after the first call, since createFeatures returns early once unlockedFeature
      // exists.
      createFeatures(isUnlocked);
      giveFeature.setEnabled(isChair && getCanGive());
      giveParameterizedFeature.setEnabled(isChair);
      takeFeature.setEnabled(isChair && getCanTake());
      takeParameterizedFeature.setEnabled(isChair);
      removeFeature.setEnabled(isChair && getCanRemove());
      unlockedFeature.setEnabled(isChair);
      unlockedFeature.setValue(isUnlocked);

      broker.setFeaturePublished(giveFeature, isChair);
      broker.setFeaturePublished(giveParameterizedFeature, isChair);
      broker.setFeaturePublished(takeFeature, isChair);
      broker.setFeaturePublished(takeParameterizedFeature, isChair);
      broker.setFeaturePublished(removeFeature, isChair);
      broker.setFeaturePublished(unlockedFeature, isChair);
      synchronized (this)
      {
         updating = false;
      }
   }

   /**
    * Returns true only on the call that creates the features and false on every later call. The
    * texts given here are replaced with formatted labels by updateLabels at the end.
    */
   private boolean createFeatures(boolean isUnlocked)
   {
      if (unlockedFeature != null)
      {
         return false;
      }
      unlockedFeature = broker.createBooleanFeature(this,
            "/chair/unlocked",
            true,
            isUnlocked,
            i18n.getString(StringsProperties.CHAIRMODULE_ALLOWNEWPARTICIPANTS),
            i18n.getString(StringsProperties.CHAIRMODULE_ALLOWNEWPARTICIPANTS));
      unlockedFeature.setTrueText(i18n.getString(StringsProperties.CHAIRMODULE_ALLOWNEWPARTICIPANTS));
      unlockedFeature.setFalseText(i18n.getString(StringsProperties.CHAIRMODULE_ALLOWNEWPARTICIPANTS));
      unlockedFeature.addValueChangeListener(new MetaDataListener()
      {
         @Override
         public void metaDataChanged(MetaDataEvent event)
         {
            if (recursive)
            {
               return;
            }
            recursive = true;
            // The feature holds "unlocked", so locked is its negation: unchecking gives getValue
            // false, newLocked true, and if "chair.locked" was false the property is set to true,
            // which fires propertyChange for every listener.
            boolean newLocked = !unlockedFeature.getValue();
            boolean wasLocked = clients.getProperty("chair.locked", false);
            if (ChairDebug.TRACE.show())
            {
               logger.message(this, "metaDataChanged", "newLocked:" + newLocked + ", wasLocked: " + wasLocked);
            }
            // Writing only on a real change avoids a property event when the feature merely echoes
            // the current state.
            if (newLocked != wasLocked)
            {
               clients.setProperty("chair.locked", newLocked);
            }
            recursive = false;
         }
      });

      // Acts on the participant selector's current selection and then refreshes the feature
      // states, since the chair has changed.
      giveFeature = broker.createActionFeature(this, "/chair/give",
            i18n.getString(StringsProperties.CHAIRMODULE_GIVETITLE),
            i18n.getString(StringsProperties.CHAIRMODULE_GIVETITLE));
      giveFeature.addActionFeatureListener(new ActionFeatureListener()
      {
         @Override
         public void actionPerformed(ActionFeatureEvent event)
         {
            doGiveAction(getSelectedClients());
            updateFeatures();
         }
      });
      // A single "participants" parameter of participant type, from one up to Integer.MAX_VALUE
      // entries.
      List<ActionParameterDescriptor> paramDescs = new ArrayList<>();
      paramDescs.add(new ActionParameterDescriptor("participants", ActionParameterDescriptor.Type.PARTICIPANT, 1,
                                                   Integer.MAX_VALUE));
      giveParameterizedFeature = broker.createActionFeature(this, "/chair/giveParameterized", paramDescs, null, null);
      giveParameterizedFeature.addActionFeatureListener(new ActionFeatureListener()
      {
         @Override
         public void actionPerformed(ActionFeatureEvent e)
         {
            List<ClientInfo> list = new ArrayList<>();
            // Each participant ID is looked up in the client list and IDs with no entry are
            // dropped; with three IDs of which one has left, two clients are passed on.
            for(CRParticipant p : e.getParameterAsCollectionOf(CRParticipant.class, "participants"))
            {
               ClientInfo info = clients.get(p.getID());
               if(info != null)
               {
                  list.add(info);
               }
            }
            boolean success = false;
            // If no ID resolves, the action completes with false without calling doGiveAction, so
            // no dialog appears.
            if(!list.isEmpty())
            {
               success = doGiveAction(list.toArray(new ClientInfo[0]));
            }
            // Reports the result to the caller; unlike the selection-based listener, this one does
            // not call updateFeatures.
            e.setComplete(success);
         }
      });
      
      // Like the give feature, this acts on the current selection and then refreshes the feature
      // states.
      takeFeature = broker.createActionFeature(this, "/chair/take",
            i18n.getString(StringsProperties.CHAIRMODULE_TAKETITLE),
            i18n.getString(StringsProperties.CHAIRMODULE_TAKETITLE));
      takeFeature.addActionFeatureListener(new ActionFeatureListener()
      {
         @Override
         public void actionPerformed(ActionFeatureEvent event)
         {
            doTakeAction(getSelectedClients());
            updateFeatures();
         }
      });
      paramDescs = new ArrayList<>();
      paramDescs.add(new ActionParameterDescriptor("participants", ActionParameterDescriptor.Type.PARTICIPANT, 1,
                                                   Integer.MAX_VALUE));
      takeParameterizedFeature = broker.createActionFeature(this, "/chair/takeParameterized", paramDescs, null, null);
      takeParameterizedFeature.addActionFeatureListener(new ActionFeatureListener()
      {
         @Override
         public void actionPerformed(ActionFeatureEvent e)
         {
            List<ClientInfo> list = new ArrayList<>();
            // Resolves participant IDs the same way as the parameterized give action; unknown IDs
            // are skipped.
            for(CRParticipant p : e.getParameterAsCollectionOf(CRParticipant.class, "participants"))
            {
               ClientInfo info = clients.get(p.getID());
               if(info != null)
               {
                  list.add(info);
               }
            }
            boolean success = false;
            if(!list.isEmpty())
            {
               success = doTakeAction(list.toArray(new ClientInfo[0]));
            }
            e.setComplete(success);
         }
      });
      
      // Unlike give and take, remove has only a selection-based form.
      removeFeature = broker.createActionFeature(this, "/chair/remove",
            i18n.getString(StringsProperties.CHAIRMODULE_REMOVETITLE),
            i18n.getString(StringsProperties.CHAIRMODULE_REMOVETITLE));
      removeFeature.addActionFeatureListener(new ActionFeatureListener()
      {
         @Override
         public void actionPerformed(ActionFeatureEvent event)
         {
            doRemoveAction(getSelectedClients());
            updateFeatures();
         }
      });
      // Replaces the placeholder names with text built from the session labels; off the event
      // thread this runs later.
      updateLabels();
      return true;
   }

   @Override
   public String getNameOfModule()
   {
      return MODULE_NAME;
   }

   @Override
   public String getDisplayNameOfModule()
   {
      return getTitle();
   }

   @Override
   public Icon getModuleIcon()
   {
      return MODULE_ICON;
   }

   @Override
   public void start()
   {
      // The bean is created and registered here, before attach calls its init.
      chairBean = beanProvider.get();
      chairBean.registerProvider();
   }

   @Override
   public void attach()
   {
      // The order matters: clients must be set before listeners are registered, LegacyChairSupport
      // is built and updateFeatures reads it.
      chairBean.init();
      client = clientProvider.get();
      clients = client.getClientList();
      clients.addPropertyChangeListener("chair", this);
      clients.addPropertyChangeListener("chair.locked", this);
      clients.addPropertyChangeListener("Label.Moderator", this);
      clients.addPropertyChangeListener("Label.Participants", this);
      clients.addPropertyChangeListener("Label.Participant", this);
      clients.addPropertyChangeListener("Label.Session", this);
      legacySupport = new LegacyChairSupport(clients);

      updateFeatures();
   }

   @SuppressWarnings("unchecked")
   @Override
   public void setupUI()
   {
      updateLabels();
      // The best available selector is used when there is one; without it, no selection listener
      // is registered.
      selector = imps.findBest(ParticipantSelectorAPI.class);
      if (selector != null)
      {
         selector.addSelectionListener(this);
      }
      broker.announceNotification(this, MODERATOR_GRANTED_NOTIFICATION);

   }

   @Override
   public void cleanupUI()
   {
   }

   @Override
   public void detach()
   {
      legacySupport.dispose();
      legacySupport = null;
   }

   @Override
   public void stop()
   {
   }

   /**
    * updateLabels overwrites this with the session's moderator label, so getDisplayNameOfModule
    * follows that label.
    */
   public String getTitle()
   {
      return title;
   }

   public void setTitle(String newTitle)
   {
      title = newTitle;
   }

   /**
    * Takes the moderator role from the selected clients through ChairBean. An empty selection
    * shows a dialog, and so does the first selected client flagged "chair.ofRecord", which the
    * dialog names. Returns true only when takeChair was called.
    */
   private boolean doTakeAction(final ClientInfo[] selectedClients)
   {
      if (ChairDebug.TRACE.show())
      {
         logger.message(this, "doTakeAction", "take: [" + selectedClients.length + "]");
      }
      if (chairProtocol == null || clients == null)
      {
         return false;
      }
      boolean takeFailed = false;
      if (selectedClients.length < 1)
      {
         // The dialog is asynchronous, so the action listener returns without waiting for the
         // user.
         ModalDialog.showMessageDialogAsync(-1,
               parentProvider.getDialogParent(),
               i18n.getString(StringsProperties.CHAIRMODULE_TAKESELECTREQD,
                     new Object[]{LabelProps.get(clients, "Label.moderator"),
                     LabelProps.get(clients, "Label.participant")}),
               i18n.getString(StringsProperties.CHAIRMODULE_TAKETITLE,
                     new Object[]{LabelProps.get(clients, "Label.moderator")}),
               0);
         takeFailed = true;
      }
      else
      {
         // Check if any clients have a chair of record flag set
         for (int ix = 0; ix < selectedClients.length; ix++)
         {
            if (selectedClients[ix].getProperty("chair.ofRecord", false))
            {
               ModalDialog.showMessageDialogAsync(-1,
                     parentProvider.getDialogParent(),
                     i18n.getString(StringsProperties.CHAIRMODULE_TAKECHAIROFRECORD,
                           new Object[]{LabelProps.get(clients, "Label.moderator"),
                           selectedClients[ix].getDisplayName()}),
                     i18n.getString(StringsProperties.CHAIRMODULE_TAKETITLE,
                           new Object[]{LabelProps.get(clients, "Label.moderator")}),
                     0);
               takeFailed = true;
               break;
            }
         }
      }

      if (!takeFailed)
      {
         chairBean.takeChair(selectedClients);
      }
      return !takeFailed;
   }

   /**
    * Gives the moderator role to the selected clients. The only check is a non-empty selection; a
    * rejected selection shows a dialog and returns false, otherwise giveChair is called and the
    * result is true.
    */
   private boolean doGiveAction(ClientInfo[] selectedClients)
   {
      if (ChairDebug.TRACE.show())
      {
         logger.message(this, "doGiveAction", "give: [" + selectedClients.length + "]");
      }
      boolean giveFailed = false;

      if (selectedClients.length < 1)
      {
         ModalDialog.showMessageDialogAsync(-1,
               parentProvider.getDialogParent(),
               i18n.getString(StringsProperties.CHAIRMODULE_GIVESELECTREQD,
                     new Object[]{LabelProps.get(clients, "Label.moderator"),
                     LabelProps.get(clients, "Label.participant")}),
               i18n.getString(StringsProperties.CHAIRMODULE_GIVETITLE,
                     new Object[]{LabelProps.get(clients, "Label.moderator")}),
               0);
         giveFailed = true;
      }
      else
      {
         chairBean.giveChair(selectedClients, true);
      }
      return !giveFailed;
   }

   /**
    * Removes the selected participants through ChairBean after checking that the selection is
    * non-empty, has no local client and has no chair-of-record client. The checks stop at the
    * first offending entry; for a selection of another client followed by the local client, the
    * self-removal dialog appears.
    */
   private boolean doRemoveAction(ClientInfo[] selectedClients)
   {
      if (ChairDebug.TRACE.show())
      {
         logger.message(this, "doRemoveAction", "remove: [" + selectedClients.length + "]");
      }
      if (chairProtocol == null || clients == null)
      {
         return false;
      }
      boolean removedFailed = false;
      if (selectedClients.length == 0)
      {
         ModalDialog.showMessageDialogAsync(-1,
               parentProvider.getDialogParent(),
               i18n.getString(StringsProperties.CHAIRMODULE_REMOVESELECTREQD,
                     new Object[]{LabelProps.get(clients, "Label.participant")}),
               i18n.getString(StringsProperties.CHAIRMODULE_REMOVETITLE,
                     new Object[]{LabelProps.get(clients, "Label.participant")}),
               0);
         removedFailed = true;
      }
      else
      {
         // Check for any illegal selections
         for (int i = 0; i < selectedClients.length; i++)
         {
            if (selectedClients[i].isMe())
            {
               ModalDialog.showMessageDialogAsync(-1,
                     parentProvider.getDialogParent(),
                     i18n.getString(StringsProperties.CHAIRMODULE_SELFREMOVE),
                     i18n.getString(StringsProperties.CHAIRMODULE_REMOVETITLE,
                           new Object[]{LabelProps.get(clients, "Label.participant")}),
                     0);
               removedFailed = true;
               break;
            }
            if (selectedClients[i].getProperty("chair.ofRecord", false))
            {
               ModalDialog.showMessageDialogAsync(-1,
                     parentProvider.getDialogParent(),
                     i18n.getString(StringsProperties.CHAIRMODULE_REMOVECHAIROFRECORD,
                           new Object[]{LabelProps.get(clients, "Label.moderator"),
                           selectedClients[i].getDisplayName()}),
                     i18n.getString(StringsProperties.CHAIRMODULE_REMOVETITLE,
                           new Object[]{LabelProps.get(clients, "Label.moderator")}),
                     0);
               removedFailed = true;
               break;
            }
         }
      }

      if (!removedFailed)
      {
         chairBean.removeParticipants(selectedClients, true);
      }
      return !removedFailed;
   }

   /**
    * A change to a label property rebuilds the feature names first. Every subscribed property
    * change, including "chair" and "chair.locked", ends in updateFeatures, which recomputes
    * enabled and published states.
    */
   @Override
   public void propertyChange(PropertyChangeEvent e)
   {
      final String propertyName = e.getPropertyName();
      if (propertyName.equals("chair.locked"))
      {
         updateFeatures();
      }
      else if (propertyName.equals("Label.Moderator") || propertyName.equals("Label.Participants")
            || propertyName.equals("Label.Participant") || propertyName.equals("Label.Session"))
      {
         updateLabels();
      }
      else if (e.getPropertyName().equals("chair"))
      {
         updateFeatures();
      }
      updateFeatures();
   }

   /**
    * A new selection can change whether give, take or remove apply, so the states are recomputed.
    */
   @Override
   public void participantSelectionChanged()
   {
      if (ChairDebug.TRACE.show())
      {
         logger.message(this, "participantSelectionChanged", "selection changed");
      }
      updateFeatures();
   }

   /**
    * Returns false when no telephony service is found or the array is null; otherwise the loop
    * stops at the first client whose audio mode marks it as a bridge.
    */
   private boolean getHasBridgeSelected(final ClientInfo[] selectedClients)
   {
      boolean hasBridgeSelected = false;
      TelephonyAPI telephony = imps.findBest(TelephonyAPI.class);

      if (telephony != null && selectedClients != null)
      {
         for (int ix = 0; !hasBridgeSelected && ix < selectedClients.length; ix++)
         {
            // audio mode 3 marks a telephone bridge
            hasBridgeSelected = telephony.getAudioMode(selectedClients[ix].getAddress()) == 3;
         }
      }
      if (ChairDebug.TRACE.show())
      {
         logger.message(this, "gethasBridgeSelected", "hasBridgeSelected = " + hasBridgeSelected);
      }
      return hasBridgeSelected;
   }

   /**
    * Converts the selector's list to an array in the selector's order; with no selector the result
    * has length zero.
    */
   private ClientInfo[] getSelectedClients()
   {
      List<ClientInfo> selectedClients = selector != null ? selector.getSelectedClients() : new ArrayList<ClientInfo>();
      if (ChairDebug.TRACE.show())
      {
         logger.message(this,
               "getSelectedClients",
               "selected clients: who.length=" + (selectedClients != null ? selectedClients.size() : 0));
      }
      ClientInfo[] info = new ClientInfo[selectedClients.size()];
      return selectedClients.toArray(info);
   }

   /**
    * Any selected room counts, so one room among many participants is enough to block give, take
    * and remove.
    */
   private boolean getHasGroupSelected()
   {
      boolean hasGroupSelected = selector != null ? selector.getSelectedRoomCount() > 0 : false;
      if (ChairDebug.TRACE.show())
      {
         logger.message(this, "getHasGroupSelected", "hasGroupSelected = " + hasGroupSelected);
      }
      return hasGroupSelected;
   }

   /**
    * Giving is allowed when at least one client is selected, none is a bridge, no room is
    * selected, and not every selected client already holds the chair. With the chair held by A,
    * selecting A and B allows it, but selecting only A does not.
    */
   private boolean getCanGive()
   {
      Chair chair = chairProtocol.fetchChair(clients);
      if (ChairDebug.TRACE.show())
      {
         logger.message(this, "getCanGive", "chair = " + chair);
      }
      final ClientInfo[] selectedClients = getSelectedClients();
      boolean hasGroupSelected = getHasGroupSelected();
      boolean hasBridgeSelected = getHasBridgeSelected(selectedClients);

      boolean canGive = selectedClients != null && selectedClients.length >= 1 && !hasBridgeSelected && !hasGroupSelected
            && !chair.containsEvery(selectedClients);
      if (ChairDebug.TRACE.show())
      {
         logger.message(this, "getCanGive", "canGive = " + canGive);
      }
      return canGive;
   }

   /**
    * Taking needs at least one selected client who holds the chair, no selected room and no
    * chair-of-record client. With the chair held by A, selecting A and B allows it. Bridges are
    * not checked here.
    */
   private boolean getCanTake()
   {
      Chair chair = chairProtocol.fetchChair(clients);
      if (ChairDebug.TRACE.show())
      {
         logger.message(this, "getCanTake", "chair = " + chair);
      }
      final ClientInfo[] selectedClients = getSelectedClients();
      boolean hasGroupSelected = getHasGroupSelected();

      boolean ofRecord = false;
      for (ClientInfo ci : selectedClients)
      {
         if (ci.getProperty("chair.ofRecord", false))
         {
            ofRecord = true;
            break;
         }
      }
      // This check runs after the loop, which already read every element, so an empty selection
      // simply leaves ofRecord false.
      boolean canTake = selectedClients != null && selectedClients.length >= 1 && chair.containsAny(selectedClients)
            && !hasGroupSelected && !ofRecord;
      if (ChairDebug.TRACE.show())
      {
         logger.message(this, "getCanTake", "canTake = " + canTake);
      }
      return canTake;
   }

   /**
    * Removal needs the local client to hold the chair, a non-empty selection with no bridge and no
    * room, and no selected entry that is the local client or flagged "chair.ofRecord". The
    * per-client loop only runs once the cheaper checks have passed.
    */
   private boolean getCanRemove()
   {
      Chair chair = chairProtocol.fetchChair(clients);
      if (ChairDebug.TRACE.show())
      {
         logger.message(this, "getCanRemove", "chair = " + chair);
      }
      final ClientInfo[] selectedClients = getSelectedClients();
      boolean hasGroupSelected = getHasGroupSelected();
      boolean hasBridgeSelected = getHasBridgeSelected(selectedClients);
      boolean canRemove = selectedClients != null && selectedClients.length > 0 && !hasBridgeSelected && !hasGroupSelected
            && chair.isMe();
      if (ChairDebug.TRACE.show())
      {
         logger.message(this, "getCanRemove", "canRemove = " + canRemove);
      }
      if (canRemove)
      {
         for (int i = 0; selectedClients != null && i < selectedClients.length; i++)
         {
            if (selectedClients[i].isMe() || selectedClients[i].getProperty("chair.ofRecord", false))
            {
               canRemove = false;
               break;
            }
         }
      }
      return canRemove;
   }

   /**
    * Builds feature names from the session's Moderator, Participant, Participants and Session
    * labels and also makes the moderator label the module title. The work runs directly on the
    * event dispatch thread and is posted there from any other thread, so callers off that thread
    * return before the labels change.
    */
   private void updateLabels()
   {
      Runnable run = new Runnable()
      {
         @Override
         public void run()
         {
            String moderatorTitle = LabelProps.get(clients, "Label.Moderator");
            String participantTitle = LabelProps.get(clients, "Label.Participant");
            String participantPluralTitle = LabelProps.get(clients, "Label.Participants");
            String sessionTitle = LabelProps.get(clients, "Label.Session");

            giveFeature.setName(i18n.getString(StringsProperties.CHAIRMODULE_GIVECHAIRMENU,
                                               new Object[]{moderatorTitle}));
            giveFeature.setAccessibleName(i18n.getString(StringsProperties.CHAIRMODULE_GIVECHAIRMENU,
                                                         new Object[]{moderatorTitle}));
            takeFeature.setName(i18n.getString(StringsProperties.CHAIRMODULE_TAKECHAIRMENU,
                                               new Object[]{moderatorTitle}));
            takeFeature.setAccessibleName(i18n.getString(StringsProperties.CHAIRMODULE_TAKECHAIRMENU,
                                                         new Object[]{moderatorTitle}));
            removeFeature.setName(i18n.getString(StringsProperties.CHAIRMODULE_REMOVEMENU,
                                                 new Object[]{participantTitle}));
            removeFeature.setAccessibleName(i18n.getString(StringsProperties.CHAIRMODULE_REMOVEMENU,
                                                           new Object[]{participantTitle}));
            // The lock toggle's name and both of its state texts all use the same message,
            // formatted with the plural participant label and the session label.
            unlockedFeature.setName(i18n.getString(StringsProperties.CHAIRMODULE_ALLOWNEWPARTICIPANTS,
                                                   new Object[]{participantPluralTitle,
                                                   sessionTitle}));
            unlockedFeature.setFalseText(i18n.getString(StringsProperties.CHAIRMODULE_ALLOWNEWPARTICIPANTS,
                  new Object[]{participantPluralTitle, sessionTitle}));
            unlockedFeature.setTrueText(i18n.getString(StringsProperties.CHAIRMODULE_ALLOWNEWPARTICIPANTS,
                  new Object[]{participantPluralTitle, sessionTitle}));
            if (ChairDebug.TRACE.show())
            {
               logger.message(this,
                     "updateLabels",
                     "sessionTitle = "
                           + sessionTitle
                           + "\nmoderatorTitle = "
                           + moderatorTitle
                           + "\nparticipantTitle = "
                           + participantTitle
                           + "\nparticipantPluralTitle = "
                           + participantPluralTitle
                           + "\nmoderatorTitle = "
                           + moderatorTitle
                           + "\nmoderatorTitle = "
                           + moderatorTitle);
            }
            setTitle(moderatorTitle);
         }
      };

      if (SwingUtilities.isEventDispatchThread())
      {
         run.run();
      }
      else
      {
         SwingRunnerSupport.invokeLater(run);
      }
   }

   /**
    * Needs attach to have run, because the session time comes from the client set there; the
    * notification carries the given message under the announced path.
    */
   void postModeratorGranted(String message)
   {
      broker.sendNotification(this, MODERATOR_GRANTED_NOTIFICATION, message, client.getSessionTime());
   }
}
