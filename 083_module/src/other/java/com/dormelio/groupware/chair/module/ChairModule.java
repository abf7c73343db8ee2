package com.dormelio.groupware.chair.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.groupware.module.ModuleAdapter;
import com.dormelio.groupware.module.ModuleInapplicableException;
import com.dormelio.groupware.module.ParticipantSelectionEvent;
import com.dormelio.groupware.module.ParticipantSelectionListener;
import com.dormelio.groupware.module.ParticipantSelector;
import com.dormelio.groupware.module.messaging.ModulePublisherInfo;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.VersionManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * The graphical interface that manages the management of moderators within a
 * conference.
 * 
 * <h3>Interface:</h3>
 * The interface contains the following component(s):
 * <ol>
 * <li>A menu item that allows the selected participant(s) to be removed from
 * the conference.</li>
 * <li>A menu item that allows moderator status to be given to one or more
 * participants.</li>
 * <li>A menu item that allows moderator status to be taken back from one or
 * more participants.</li>
 * <li>A check box menu item that indicates whether new participants are allowed
 * to join the conference or not. It is also responsible for locking and
 * unlocking the conference for new participants.</li>
 * </ol>
 */
@Singleton
public class ChairModule extends ModuleAdapter implements ActionListener,
      ItemListener, PropertyChangeListener, ParticipantSelectionListener,
      ModulePublisherInfo
{
   /** The timeout passed when posting a moderator granted notification. */
   private static final int CHAIR_CONFIRM_TIMEOUT = 8;

   /** Used for localization of strings */
   I18n i18n = I18n.create(this);

   /** The component for removing participants. */
   JMenuItem remove = new CMenuItem();

   /** The component for giving chair to participant(s). */
   JMenuItem give = new CMenuItem();

   /** The component for taking chair back from participant(s). */
   JMenuItem take = new CMenuItem();

   /** The component for removing participants from a pulldown/popup menu. */
   JMenuItem removePopup = new CMenuItem();

   /** The component for giving chair to participant(s) from a pulldown/popup menu. */
   JMenuItem givePopup = new CMenuItem();

   /** The component for taking chair back from participant(s) to a pulldown/popup menu. */
   JMenuItem takePopup = new CMenuItem();

   /** The component for indicating whether new participants may join. */
   JCheckBoxMenuItem unlocked = new CCheckBoxMenuItem();

   /** The chair bean component used to manage the state of the interface. */
   ChairBean chairBean = null;
   
   /** The conference client. */
   Client client = null;
   
   /** The client list that contains the state of the module. */
   ClientList clients = null;

   /** The title to display for the module */
   String title = i18n.getString(StringsProperties.CHAIRMODULE_TITLE);

   /** The selector used to select participants */
   ParticipantSelector selector = null;

   /** True during the handling of a gui event to prevent recursion */
   boolean recursive = false;

   /** Provides {@code ChairBean} instances **/
   private Provider<ChairBean> beanProvider;
   
   private static final String MODERATOR_GRANTED_NOTIFICATION = "moderatorGrantedNotification";

   /**
    * Create a module for controlling the state of the chair within the
    * conference. Tell the base class the name of this module.
    */
   public ChairModule()
   {
      // The module name given here is what getNameOfModule reports, so ChairPublisher uses it as
      // the publisher's module name.
      super("Chair");
      
      // Register with the version manager
      VersionManager.getInstance().registerComponent(this);
      
      registerModuleType(1);
      // The field initializer for title has already run, and it needs i18n to be declared first;
      // updateLabels later replaces this title with the moderator label.
      registerTitleAndMnemonic(title);
      registerIcon(i18n.getIcon("ChairModule.moduleIcon"));
      registerSelectionListener(this);

      remove.addActionListener(this);
      give.addActionListener(this);
      take.addActionListener(this);

      removePopup.addActionListener(this);
      givePopup.addActionListener(this);
      takePopup.addActionListener(this);

      // allow for new participants by default
      unlocked.setState(true);
      // The item listener is added after the initial setState so that this default does not write
      // "chair.locked" back.
      unlocked.addItemListener(this);
   }

   /**
    * Sets the {@code ChairBean} provider.  Guice calls this method,
    * passing the {@code ChairBean} provider.
    * 
    * @param   provider  provides {@code ChairBean} instances
    */
   @Inject
   public void initChairBeanProvider(Provider<ChairBean> provider)
   {
      // Guice must call this before configure(Client, Frame), which gets the bean from this
      // provider.
      beanProvider = provider;
   }
   
   public String getNameOfModule() 
   {
      return super.getModuleName();
   }
   
   public String getDisplayNameOfModule() 
   {
      return super.getTitle();
   }
   
   public Icon getModuleIcon() 
   {
      return super.getIcon();
   }
   
   /**
    * {@inheritDoc}
    */
   public void configure()
      throws ModuleInapplicableException
   {
      // This module applies only inside a conference, so only the client-based configure succeeds.
      throw new ModuleInapplicableException("The "+this.getClass().getName()
            +" module is irrelevant outside of a conference.");
   }

   /**
    * {@inheritDoc}
    */
   public void configure(Client client, Frame top)
   {
      // Create a chair bean to manage the gui components.
      chairBean = beanProvider.get();
      chairBean.setAppFrame(top);
      chairBean.setClient(client);
      this.setBean(chairBean);

      // discover the client list for the conference
      this.client = client;
      // clients must be set before the listeners are added and before updateLabels, because both
      // read it.
      clients = client.getClientList();

      // get notified when chair or label properties change
      clients.addPropertyChangeListener("chair", this);
      clients.addPropertyChangeListener("chair.locked", this);
      clients.addPropertyChangeListener("Label.Moderator", this);
      clients.addPropertyChangeListener("Label.Participants", this);
      clients.addPropertyChangeListener("Label.Participant", this);
      clients.addPropertyChangeListener("Label.Session", this);
      // Labels are filled in once here; after that, property changes on the four label keys keep
      // them current.
      updateLabels();
      
      registerNotification(MODERATOR_GRANTED_NOTIFICATION,
                           i18n.getString(StringsProperties.CHAIRMODULE_MODERATORGRANTEDNOTIFICATION),
                           true);
   }

   /**
    * {@inheritDoc}
    */
   public Object getCurrentState()
   {
      // The result stays null when there is no client and when there is nothing to report, so
      // callers get null, never an empty buffer.
      StringBuffer result = null;

      if (client != null)
      {
         // Chair-Of-Record takes precedence; a user who is both is reported only as
         // Chair-Of-Record.
         if (ChairProtocol.getChairOfRecord(client).isMe())
         {
            if (result == null)
            {
               result = new StringBuffer();
            }
            else if (result.length() > 0)
            {
               result.append(",");
            }

            result.append("Chair-Of-Record");
         }
         else if (ChairProtocol.getChair(client).isMe())
         {
            if (result == null)
            {
               result = new StringBuffer();
            }
            else if (result.length() > 0)
            {
               result.append(",");
            }

            result.append("Chair");
         }

         // Every chair except the local user is appended by address. For example, a local chair
         // with two other chairs gives "Chair,addrA,addrB".
         ClientInfo[] chairList = ChairProtocol.getChair(client).getClients();

         for (ClientInfo chair : chairList)
         {
            if (!chair.isMe())
            {
               if (result == null)
               {
                  result = new StringBuffer();
               }
               else if (result.length() > 0)
               {
                  result.append(",");
               }

               result.append(chair.getAddress());
            }
         }
      }

      return result;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getTitle()
   {
      return title;
   }

   /**
    * Set the title of this module. If the title is changed, also change it
    * within the application framework.
    * 
    * @param newTitle the module's title
    */
   public void setTitle(String newTitle)
   {
      title = newTitle;

      // app is null until the module is attached; until then the title is only stored.
      if (app != null)
      {
         app.setModuleTitle(this, title);
      }
   }

   /**
    * {@inheritDoc}
    */
   public void actionPerformed(ActionEvent e)
   {
      ClientInfo[] who = null;
      Object src = e.getSource();
      Chair ofRecord = ChairProtocol.getChairOfRecord(clients);

      if (selector != null)
         who = selector.getSelectedParticipants();

      // A missing selector or a null selection counts as an empty selection, so every branch below
      // can use who.length.
      if (who == null)
         who = new ClientInfo[0];

      // remove participant(s)
      if ((src == remove) || (src == removePopup))
      {
         if (who.length == 0)
         {
            ModalDialog.showMessageDialogAsync(-1,
                  remove,
                  i18n.getString(StringsProperties.CHAIRMODULE_REMOVESELECTREQD,
                                 new Object[] { LabelProps.get(clients,
                                                "Label.participant") }),
                  i18n.getString(StringsProperties.CHAIRMODULE_REMOVETITLE,
                                 new Object[] { LabelProps.get(clients,
                                                "Label.participant") }),
                  0);

            return;
         }

         // One self or chair-of-record entry cancels the whole removal. updateUI refreshes menu
         // state later on the Swing thread, so these rules are checked again here.
         for (int i = 0; i < who.length; i++)
         {
            if (who[i].isMe())
            {
               ModalDialog.showMessageDialogAsync(-1,
                     remove,
                     i18n.getString(StringsProperties.CHAIRMODULE_SELFREMOVE),
                     i18n.getString(StringsProperties.CHAIRMODULE_REMOVETITLE,
                                    new Object[] { LabelProps.get(clients,
                                                   "Label.participant") }),
                     0);

               return;
            }
            else if (ofRecord.contains(who[i].getAddress()))
            {
               ModalDialog.showMessageDialogAsync(-1,
                     remove,
                     i18n.getString(StringsProperties.CHAIRMODULE_REMOVECHAIROFRECORD,
                                    new Object[] { LabelProps.get(clients,
                                                   "Label.moderator"),
                                    who[i].getDisplayName() }),
                     i18n.getString(StringsProperties.CHAIRMODULE_REMOVETITLE,
                                    new Object[] { LabelProps.get(clients,
                                                   "Label.moderator") }),
                     0);

               return;
            }
         }

         chairBean.removeParticipants(who, true);
      }

      // give chair to participant(s)
      else if ((src == give) || (src == givePopup))
      {
         if (who.length < 1)
         {
            ModalDialog.showMessageDialogAsync(-1,
                  remove,
                  i18n.getString(StringsProperties.CHAIRMODULE_GIVESELECTREQD,
                                 new Object[] { LabelProps.get(clients,
                                                "Label.moderator"),
                                 LabelProps.get(clients,
                                                "Label.participant") }),
                  i18n.getString(StringsProperties.CHAIRMODULE_GIVETITLE,
                                 new Object[] { LabelProps.get(clients,
                                                "Label.moderator") }),
                  0);

            return;
         }

         chairBean.giveChair(who, true);
      }

      // take chair from participants
      else if ((src == take) || (src == takePopup))
      {
         if (who.length < 1)
         {
            ModalDialog.showMessageDialogAsync(-1,
                  remove,
                  i18n.getString(StringsProperties.CHAIRMODULE_TAKESELECTREQD,
                                 new Object[] { LabelProps.get(clients,
                                                "Label.moderator"),
                                 LabelProps.get(clients,
                                                "Label.participant") }),
                  i18n.getString(StringsProperties.CHAIRMODULE_TAKETITLE,
                                 new Object[] { LabelProps.get(clients,
                                                "Label.moderator") }),
                  0);

            return;
         }

         // step through selected to be sure none are the chair of record
         for (int ix=0; ix<who.length; ix++)
         {
            // A chair of record can never lose chair; the first one found aborts the request, and
            // nobody in the selection is changed.
            if (ofRecord.contains(who[ix].getAddress()))
            {
               ModalDialog.showMessageDialogAsync(-1,
                     remove,
                     i18n.getString(StringsProperties.CHAIRMODULE_TAKECHAIROFRECORD,
                                    new Object[] { LabelProps.get(clients,
                                                   "Label.moderator"),
                                    who[ix].getDisplayName() }),
                     i18n.getString(StringsProperties.CHAIRMODULE_TAKETITLE,
                                    new Object[] { LabelProps.get(clients,
                                                   "Label.moderator") }),
                  0);
               return;
            }
         }

         chairBean.takeChair(who);
      }
   }

   /**
    * {@inheritDoc}
    */
   public void itemStateChanged(ItemEvent e)
   {
      // ignore if this is a recursive call
      if (recursive)
         return;

      // Guards against the setState call in propertyChange, which would otherwise write the same
      // value straight back into "chair.locked".
      recursive = true;

      // act on lock/unlock state or request
      boolean newLocked = !unlocked.getState();
      boolean wasLocked = clients.getProperty("chair.locked",
                                              false);

      // The property is written only when it differs, so repeated item events do not cause extra
      // property change events.
      if (newLocked != wasLocked)
         clients.setProperty("chair.locked", newLocked);
      recursive = false;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void propertyChange(PropertyChangeEvent e)
   {
      final String nm = e.getPropertyName();

      if (nm.equals("chair.locked"))
      {
         // The current value is read from the client list, not from the event, and the check box
         // is updated on the Swing thread.
         final boolean open = !clients.getProperty("chair.locked",
                                                   false);

         SwingRunnerSupport.invokeLater(new Runnable() 
         {
            public void run() 
            {
               // recursive makes itemStateChanged ignore this programmatic change.
               recursive = true;
               unlocked.setState(open);
               recursive = false;
            }
         });
      }
      
      else if (nm.equals("Label.Moderator") ||
               nm.equals("Label.Participants") ||
               nm.equals("Label.Participant") ||
               nm.equals("Label.Session"))
         updateLabels();

      // Every watched property, including "chair", ends with a refresh of the menu state.
      updateUI();

      super.propertyChange(e);
   }

   /**
    * Participant selection in the parent has changed, check if the set is 
    * relevant
    * 
    * @param e the event
    */
   public void participantSelectionChanged(final ParticipantSelectionEvent e)
   {  
      // note the selection or deselection
      switch (e.getType())
      {
         // Type 1 supplies a new selector, type 2 drops it, and any other type keeps the current
         // one; the menus are refreshed in every case.
         case 1:
            selector = e.getParticipantSelector();
            break;
            
         case 2:
            selector = null;
            break;
            
         default:
            break;
      }

      updateUI();
   }

   /**
    * Update the display of the user interface components that provide feedback
    * to the user.
    */
   public void updateUI()
   {
      // This runs later on the Swing thread, so the selection and chair state are read when it
      // runs, not when updateUI is called.
      SwingRunnerSupport.invokeLater(new Runnable() 
      {
         public void run() 
         {
            Chair chair = ChairProtocol.getChair(client);
            Chair ofRecord = ChairProtocol.getChairOfRecord(clients);
            ClientInfo[] who = (selector != null) ? selector.getSelectedParticipants()
                                                  : new ClientInfo[0];
            if (who == null)
               who = new ClientInfo[0];

            boolean hasGroupSelected = (selector != null) ? (selector
                  .getSelectedGroupCount() > 0) : false;

            boolean hasBridgeSelected = false;

            // Note if any audio bridges are selected
            TelephonyAPI telephony = (TelephonyAPI) Imps.findBest(TelephonyAPI.class);

            if ((telephony != null) && (who != null))
            {
               // The loop stops at the first participant whose audio mode is 3; one such
               // participant blocks give and remove.
               for (int ix = 0; !hasBridgeSelected && (ix < who.length); ix++)
                  hasBridgeSelected = telephony.getAudioMode(who[ix].getAddress()) == 3;
            }

            // Give is disabled when every selected participant is already a chair.
            boolean canGive = (who.length >= 1) && !hasBridgeSelected
                  && !hasGroupSelected && !chair.containsEvery(who);
            // Take needs at least one selected chair and no chair of record in the selection.
            boolean canTake = (who.length >= 1) && chair.containsAny(who)
                  && !hasGroupSelected && !ofRecord.containsAny(who);
            // Only a chair can remove others, and the loop below also rules out the local user and
            // any chair of record.
            boolean canRemove = (who.length > 0) && !hasBridgeSelected
                  && !hasGroupSelected && chair.isMe();

            if (canRemove)
            {
               for (int i = 0; i < who.length; i++)
               {
                  if (who[i].isMe() || ofRecord.contains(who[i].getAddress()))
                  {
                     canRemove = false;
                     break;
                  }
               }
            }

            remove.setEnabled(who.length > 0);
            give.setEnabled(canGive);
            take.setEnabled(canTake);
            remove.setEnabled(canRemove);

            // Enabled states are set even before the module is attached to an app; only adding and
            // removing items needs app.
            if (app == null)
               return;

            // The four menu items and the moderator title are shown only while the local user is a
            // chair.
            if (chair.isMe())
            {
               String chairDesc = LabelProps.get(clients,
                                                 "Label.Moderator");

               app.addInterfaceItem(ChairModule.this, 1, 2,
                     give);
               app.addInterfaceItem(ChairModule.this, 1, 2,
                     take);
               app.addInterfaceItem(ChairModule.this, 1, 2,
                     remove);
               app.addInterfaceItem(ChairModule.this, 1, 2,
                     unlocked);
               app.setModuleTitle(ChairModule.this, chairDesc);
            }
            else
            {
               app.removeInterfaceItem(ChairModule.this, 1,
                     2, give);
               app.removeInterfaceItem(ChairModule.this, 1,
                     2, take);
               app.removeInterfaceItem(ChairModule.this, 1,
                     2, remove);
               app.removeInterfaceItem(ChairModule.this, 1,
                     2, unlocked);
            }

            if (chair.isMe() && canGive)
               app.addInterfaceItem(ChairModule.this, 3, 2,
                     givePopup);
            else
               app.removeInterfaceItem(ChairModule.this, 3,
                     2, givePopup);

            if (chair.isMe() && canTake)
               app.addInterfaceItem(ChairModule.this, 3, 2,
                     takePopup);
            else
               app.removeInterfaceItem(ChairModule.this, 3,
                     2, takePopup);

            // The remove popup is always taken out first and added back only when removal is
            // allowed.
            app.removeInterfaceItem(ChairModule.this, 3, 2,
                  removePopup);
            if (canRemove)
               app.addInterfaceItem(ChairModule.this, 3, 2,
                     removePopup);
         }
      });
   }

   /** Update the language-valued components. */
   private void updateLabels()
   {
      Runnable run = new Runnable()
      {
         public void run()
         {
            setTitle(LabelProps.get(clients, "Label.Moderator"));

            remove.setText(i18n.getString(StringsProperties.CHAIRMODULE_REMOVEMENU,
                  new Object[] { LabelProps.get(clients, "Label.Participant") }));

            give.setText(i18n.getString(StringsProperties.CHAIRMODULE_GIVECHAIRMENU,
                  new Object[] { LabelProps.get(clients, "Label.Moderator") }));

            take.setText(i18n.getString(StringsProperties.CHAIRMODULE_TAKECHAIRMENU,
                  new Object[] { LabelProps.get(clients, "Label.Moderator") }));

            removePopup.setText(i18n.getString(StringsProperties.CHAIRMODULE_REMOVEMENU,
                  new Object[] { LabelProps.get(clients, "Label.Participant") }));
                              
            givePopup.setText(i18n.getString(StringsProperties.CHAIRMODULE_GIVECHAIRMENU,
                  new Object[] { LabelProps.get(clients, "Label.Moderator") }));

            takePopup.setText(i18n.getString(StringsProperties.CHAIRMODULE_TAKECHAIRMENU,
                  new Object[] { LabelProps.get(clients, "Label.Moderator") }));

            unlocked.setText(i18n.getString(StringsProperties.CHAIRMODULE_ALLOWNEWPARTICIPANTS,
                  new Object[] { LabelProps.get(clients, "Label.Participants"), 
                  LabelProps.get(clients, "Label.Session") }));

         }
      };

      // On the Swing thread the labels change at once; from any other thread the change is queued.
      if (SwingUtilities.isEventDispatchThread())
         run.run();
      else
         SwingRunnerSupport.invokeLater(run);
   }
   
   /**
    * Post a moderator granted notification to the notification area.
    * 
    * @param message the message text
    */
   void postModeratorGranted(String message)
   {
      // Uses the notification name registered in configure, so configure must run before this.
      postNotification(MODERATOR_GRANTED_NOTIFICATION, message,
                       CHAIR_CONFIRM_TIMEOUT);
   }
}
