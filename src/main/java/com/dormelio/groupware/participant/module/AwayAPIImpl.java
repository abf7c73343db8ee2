package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.imps.SteppedAwayAPI;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;

/**
 * AwayAPIImpl implements the {@link SteppedAwayAPI} by maintaining
 * requested states as local participant property values.  Away state cannot be
 * set or reflected without a {@link ClientList} to manage the global database
 * of properties.
 *
 */
class AwayAPIImpl implements SteppedAwayAPI
{
   private I18n i18n;
   private ClientList clients;
   private AwayUIVisibility awayUI;
   private int ctlCount = 0;
   private boolean isSetup = false;

   /**
    * Initialize this instance.
    *
    * @param clients  master client list
    * @param awayUI   object that implements show and hide
    * @param i18n     the I18n instance for localization
    */
   AwayAPIImpl(ClientList clients, AwayUIVisibility awayUI, I18n i18n)
   {
      this.clients = clients;
      this.awayUI = awayUI;
      this.i18n = i18n;
   }

   public String getProvider()
   {
      return i18n.getString(StringsProperties.PARTICIPANTMODULE_AWAYAPI_AWAYHANDPROVIDER);
   }

   public byte getTier()
   {
      return IMPS_TIER_FULL;
   }

   public void setSettingUpAudio(boolean state)
   {
      if (!isReady())
      {
         return;
      }

      ClientInfo ci = clients.getMyClient();

      if (ci != null)
      {
         ci.setProperty("participant.settingUpAudio", state);
      }
   }

   public void setSteppedAway(boolean state)
   {
      if (!isReady())
      {
         return;
      }

      ClientInfo ci = clients.getMyClient();

      if (ci != null)
      {
         ci.setProperty("participant.steppedAway", state);
      }
   }

   public boolean isSteppedAway()
   {
      if (!isReady())
      {
         return false;
      }

      ClientInfo ci = clients.getMyClient();

      return ci!=null && ci.getProperty("participant.steppedAway", false);
   }

   /**
    * Nesting counter: the away UI is hidden only when the first holder takes control, and only
    * once setup has run. Each call must be paired with one releaseControl.
    */
   public void takeControl()
   {
      if (ctlCount == 0 && isSetup)
      {
         awayUI.hide();
      }

      ctlCount++;
   }

   public void releaseControl()
   {
      ctlCount--;

      // The UI is shown again only when the last holder releases. With two holders, the first
      // release leaves it hidden.
      if (ctlCount == 0 && isSetup)
      {
         awayUI.show();
      }
   }

   void setup()
   {
      isSetup = true;

      // Setup shows the UI only if nobody holds control. Otherwise the final releaseControl shows
      // it.
      if (ctlCount == 0)
      {
         awayUI.show();
      }
   }

   void shutdown()
   {
      // Hide only when the UI is showing, meaning no holder has already hidden it.
      if (ctlCount == 0)
      {
         awayUI.hide();
      }

      isSetup = false;
   }

   /**
    * Before setup, or without a client list, the setters do nothing and isSteppedAway reports
    * false.
    */
   private boolean isReady()
   {
      return clients != null && isSetup;
   }

}
