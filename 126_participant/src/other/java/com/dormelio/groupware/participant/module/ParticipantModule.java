package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.imps.SteppedAwayAPI;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxLabelProps;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JToggleButton;

/**
 * This class bundles the {@link ParticipantInfoBean} (participant list and
 * controls widgets) into an application module.
 */

public class ParticipantModule extends ModuleAdapter implements ItemListener, PropertyChangeListener
{
   ImageIcon show = null;
   ImageIcon away = null;
   ImageIcon back = null;
   JToggleButton showTool = null;
   JCheckBoxMenuItem showMenu = null;
   JToggleButton awayTool = null;
   JCheckBoxMenuItem awayMenu = null;
   private boolean recursive = false;
   private I18n i18n = new I18n(this);
   private ClientList clients = null;
   private AwayAPI api = new AwayAPI();


   /**
    * Creates a new module to view participant info.  The menu item and tool
    * button created are registered as interface items of this module.
    */

   public ParticipantModule()
   {
      super("Participant Info");

      VersionManager.getInstance().registerComponent(this);

      // Get the icons for the tool bar and menu

      show = i18n.getIcon("ParticipantModule.showToolIcon");
      away = i18n.getIcon("ParticipantModule.awayToolIcon");
      back = i18n.getIcon("ParticipantModule.backToolIcon");

      showTool = new JToggleButton(show);
      showMenu = new CCheckBoxMenuItem(i18n.getString("ParticipantModule.menuLabel"));
      showMenu.addItemListener(this);
      registerInterfaceItem(1, 1, showMenu);

      showTool.addItemListener(this);
      registerInterfaceItem(2, 1, showTool);

      awayTool = new JToggleButton(away);
      awayTool.setSelectedIcon(back);

      awayMenu = new CCheckBoxMenuItem(i18n.getString("ParticipantModule.awayLabel"));
      awayMenu.addItemListener(this);
      awayTool.addItemListener(this);

      awayTool.setPreferredSize(new Dimension(28,28));
      showTool.setPreferredSize(new Dimension(28,28));

      // clients is still null here because it is assigned only in configure(Client, Frame).
      String awayTip = i18n.getString("ParticipantModule.awayTip",
                                      JinxLabelProps.get(clients,"Label.session"));

      awayTool.setToolTipText(awayTip);
      awayMenu.setToolTipText(awayTip);

      registerModuleType(5);
      registerTitleAndMnemonic(i18n.getString("ParticipantModule.title"));
   }


   /**
    * Configures this basic module instance with a new participant info bean.
    */

   public void configure()
   {
      // Without a client, clients stays null and no stepped-away listener is added.
      setBean(new ParticipantInfoBean());
   }


   /**
    * Configure this module instance with a participant info bean.  The bean
    * will be given references to the client handle and application top-level
    * frame reference when it is set.
    *
    * @param client the client that provides messaging to the session
    * @param top the top-level frame running the application
    *
    */

   public void configure(Client client, Frame top)
   {
      ParticipantInfoBean pi = new ParticipantInfoBean();
      pi.setAppFrame(top);
      pi.setClient(client);
      // Must be assigned before the listener is added and before the API is provided, since both
      // read clients.
      clients = client.getClientList();
      setBean(pi);

      clients.addClientPropertyChangeListener("participant.steppedAway", this);

      //  STEPPED AWAY - Provide implementation of the stepped away queries

      Imps.provideAPI(SteppedAwayAPI.class, api);
      //  END STEPPED AWAY
   }


   /**
    * Starts the participant bean and associated widgets.
    */

   public void start()
   {
      ParticipantInfoBean pi = (ParticipantInfoBean)getBean();
      pi.start();
   }


   /**
    * Stops the participant info bean if running.
    */

   public void stop()
   {
      ParticipantInfoBean pi = (ParticipantInfoBean)getBean();
      pi.stop();
   }


   /**
    * Allow the bean/panels to update themselves for a new look and feel.
    */

   public void updateLookAndFeel()
   {
      ParticipantInfoBean pi = (ParticipantInfoBean)getBean();
      pi.updateLookAndFeel();
   }


   /**
    * Set the hidden status of the panel when the show menu item/button is
    * changed, or the stepped away status when the away menu item/button is
    * changed.
    */

   public void itemStateChanged(ItemEvent e)
   {
      Object item = e.getSource();

      // The show items only change panel visibility and are handled before the re-entry guard, so
      // they are never suppressed by it.
      if (item == showMenu || item == showTool)
      {
         visibilityItemStateChanged(e);
         return;
      }

      // Stops the loop between the toggles and the shared property: AwayUI sets this flag while it
      // calls setSelected, so the item events it fires end here and are not written back to the
      // client property.
      if (recursive) return;
      recursive = true;

      ClientInfo ci = clients.getMyClient();
      boolean away = (e.getStateChange() == ItemEvent.SELECTED ? true : false);

      String sessionLabel = JinxLabelProps.get(clients,"Label.session");

      if (away)
      {
         awayTool.setToolTipText(i18n.getString("ParticipantModule.rejoinTip",
                                                sessionLabel));
         awayMenu.setToolTipText(i18n.getString("ParticipantModule.rejoinTip",
                                                sessionLabel));
      }
      else
      {
         awayTool.setToolTipText(i18n.getString("ParticipantModule.awayTip",
                                                sessionLabel));
         awayMenu.setToolTipText(i18n.getString("ParticipantModule.awayTip",
                                                sessionLabel));
      }

      // Writes the property only if the local client already has one. Before that, toggling
      // changes only the tooltips. The other away item is brought in line later by propertyChange,
      // not here.
      if (ci != null && ci.getProperty("participant.steppedAway") != null)
      {
         ci.setProperty("participant.steppedAway", away);
      }

      recursive = false;
   }


   /**
    * Setup a change in participant away status saved in client info.
    */

   public void propertyChange(PropertyChangeEvent e)
   {
      if (!e.getPropertyName().equals("participant.steppedAway"))
         return;

      short owner = clients.getPropertyOwner(e.getSource());
      short me = clients.getMyAddress();

      // A first value on the local client's own property means away status has just become
      // available, so the away items are added through setup.
      if (e.getOldValue() == null && me == owner)
      {
         api.setup();
      }
      else
      {
         // Runs setSelected and setToolTipText on the widgets through Debug.swingInvokeLater
         // rather than inside the listener call.
         class AwayUI implements Runnable
         {
            boolean away = false;

            public AwayUI(boolean isAway) { this.away = isAway; }

            public void run()
            {
               recursive = true;

               awayMenu.setSelected(away);
               awayTool.setSelected(away);

               String sessionLabel = JinxLabelProps.get(clients,"Label.session");

               if (away)
               {
                  awayTool.setToolTipText(i18n.getString("ParticipantModule.rejoinTip",
                                                         sessionLabel));
                  awayMenu.setToolTipText(i18n.getString("ParticipantModule.rejoinTip",
                                                         sessionLabel));
               }
               else
               {
                  awayTool.setToolTipText(i18n.getString("ParticipantModule.awayTip",
                                                         sessionLabel));
                  awayMenu.setToolTipText(i18n.getString("ParticipantModule.awayTip",
                                                         sessionLabel));
               }

               recursive = false;
            }
         }

         // Removal of the local client's own property hides the away items and resets both toggles
         // to not away.
         if (e.getNewValue() == null && me == owner)
         {
            api.shutdown();
            Debug.swingInvokeLater(new AwayUI(false));
         }
         else
         {
            // Any other change, including one on another client, re-reads the local client's value
            // rather than using the event's new value. With no local client the toggles are left
            // as they are.
            ClientInfo ci = clients.getMyClient();

            if (ci != null)
            {
               boolean away = ci.getProperty("participant.steppedAway", false);

               Debug.swingInvokeLater(new AwayUI(away));
            }
         }
      }
   }


   /**
    * Checks for the localized hide argument and hides this module.
    *
    * @param arg command line argument to process
    * @param argIter iterator containing further command line arguments
    * @return true if the argument was accepted
    */

   public boolean checkArgument(String arg, Iterator argIter)
      throws IllegalArgumentException
   {
      boolean accepted = false;

      String hideParticipant = i18n.getString("ParticipantModule.hideArgument");

      // The accepted argument is a localized string, so its spelling follows the locale.
      if (arg.equals(hideParticipant))
      {
         setVisible(false);
         accepted = true;
      }

      return accepted;
   }

   /**
    * Stepped Away implementation class
    */

   class AwayAPI implements SteppedAwayAPI
   {
      private int ctlCount = 0;
      private boolean isSetup = false;
      private boolean away = false;


      /**
       * The supplied brief title describing this API.
       *
       * @return an appropriate brief description
       */

      public String getProvider()
      {
         return i18n.getString("ParticipantModule.AwayAPI.AwayHandProvider");
      }


      /**
       * The priority or authorization necessary for access to the API being
       * registered.
       *
       * @return a byte indicating the authorization of the registrant
       */

      public byte getTier()
      {
         return 32;
      }


      /**
       * Sets the audio settings in progress property for the active client.
       *
       * @param state true if audio setup is in progress
       */

      public void setSettingUpAudio(boolean state)
      {
         // Reads the field once, so the null check and the call use the same reference.
         ClientList c = clients;

         if (c != null && isSetup)
         {
            ClientInfo ci = c.getMyClient();

            if (ci != null)
               ci.setProperty("participant.settingUpAudio", state);
         }
      }

      /**
       * Sets the stepped away status of a client participant.
       *
       * @param state true if away from the keyboard
       */

      public void setSteppedAway(boolean state)
      {
         ClientList c = clients;

         // Recorded even when not set up, but the property is written only once setup has run.
         away = state;

         if (c != null && isSetup)
         {
            ClientInfo ci = c.getMyClient();

            if (ci != null)
               ci.setProperty("participant.steppedAway", state);
         }
      }

      /**
       * Returns the stepped away status of the local client participant.
       *
       * @return boolean true if away from the keyboard
       */

      public boolean isSteppedAway()
      {
         ClientList c = clients;

         if (c != null && isSetup)
         {
            ClientInfo ci = c.getMyClient();

            if (ci != null)
               return ci.getProperty("participant.steppedAway", false);
         }

         // Reports not away until setup has run or when there is no local client.
         return false;
      }


      /**
       * Takes control and hides the UI elements for participant
       * away status.
       */

      public void takeControl()
      {
         // Control can be taken several times. The items are hidden only on the first take and
         // shown again only when the count returns to zero, and only while set up.
         if (ctlCount == 0 && isSetup)
         {
            hide();
         }

         ++ctlCount;
      }


      /**
       * Relinquishes control and shows the UI elements for participant
       * away status.
       */

      public void releaseControl()
      {
         --ctlCount;

         if (ctlCount == 0 && isSetup)
         {
            show();
         }
      }


      /**
       * Sets up this away status and displays main UI elements.
       */

      void setup()
      {
         isSetup = true;

         // While someone holds control, setup only marks the API ready. The items appear on the
         // final releaseControl.
         if (ctlCount == 0)
            show();
      }


      /**
       * Hides main UI elements of the away status.
       */

      void shutdown()
      {
         // Hides before clearing isSetup. Afterwards take and release only adjust the count and
         // never show the items.
         if (ctlCount == 0)
            hide();

         isSetup = false;
      }


      /**
       * Displays the away menu item and button.
       */

      private void show()
      {
         if (app != null)
         {
            // Group 1 holds menu items and group 2 tool buttons, the same split the constructor
            // uses. With no app nothing is added, and nothing retries it later.
            app.addInterfaceItem(ParticipantModule.this, 1, 9, awayMenu);
            app.addInterfaceItem(ParticipantModule.this, 2, 9, awayTool);
         }
      }


      /**
       * Hides the away menu item and button.
       */

      private void hide()
      {
         if (app != null)
         {
            app.removeInterfaceItem(ParticipantModule.this, 1, 9, awayMenu);
            app.removeInterfaceItem(ParticipantModule.this, 2, 9, awayTool);
         }
      }
   }
}
