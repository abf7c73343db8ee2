/*
 * Ends the session audio conference by calling the telephony module's disconnect. It uses the same
 * ordered checks as ConnectTeleconferenceCmd, except that the last one is inverted: the module
 * must not report itself disconnected. Every failed check throws CommandContextException with a
 * localized message and leaves the module untouched.
 */
package com.dormelio.groupware.telephony.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.DisconnectTeleconferenceCommand;
import com.dormelio.groupware.Module;
import com.dormelio.util.I18n;

/**
 * This command ends the audio conference.
 *
 */
public class DisconnectTeleconferenceCmd extends AbstractCommand implements DisconnectTeleconferenceCommand
{
   private I18n i18n = new I18n(this);

   /**
    * Creates a new DisconnectTeleconferenceCmd object.
    *
    * @param module the telephony module this command acts on.
    */
   public DisconnectTeleconferenceCmd(Module module)
   {
      super(module);
   }


   /**
    * Disconnects the session teleconference if it is connected.
    */
   public void doexecute() throws CommandExecutionException
   {

      // Only an online chair may end the conference, and this check runs before any module state
      // is read.
      this.validateIsOnlineAndIsChair();
      TelephonyModule mod = (TelephonyModule) module;

      if (!mod.isSessionTeleconferencingAvailable())
      {
        throw new CommandContextException("Telephony is not available",
                                          i18n.getString(StringsProperties.TELECONFERENCECMD_BADCONTEXTTELEPHONYNOTAVAILABLE));
      }

      if (!mod.isSessionTeleconferenceSetUp())
      {
         throw new CommandContextException("Teleconference is not configured",
                                           i18n.getString(StringsProperties.TELECONFERENCECMD_BADCONTEXTNOTCONFIGURED));
      }

      // Disconnecting a module that already reports itself disconnected is refused rather than
      // ignored, so the caller gets the error.
      if (mod.isDisconnected())
      {
         throw new CommandContextException("Teleconference is not connected",
                                           i18n.getString(StringsProperties.TELECONFERENCECMD_BADCONTEXTNOTCONNECTED));
      }

      mod.disconnect();
   }
}
