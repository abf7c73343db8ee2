/*
 * Starts the session audio conference by asking the telephony module to send a connect. Checks run
 * first, in a fixed order: the caller is online and chairing, teleconferencing is available, a
 * teleconference is set up, and the module is disconnected. Each failed check throws
 * CommandContextException with a localized message, so the connect is sent only when every check
 * passes.
 */
package com.dormelio.groupware.telephony.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.ConnectTeleconferenceCommand;
import com.dormelio.groupware.Module;
import com.dormelio.util.I18n;

/**
 * This command starts the audio conference.
 *
 */
public class ConnectTeleconferenceCmd extends AbstractCommand implements ConnectTeleconferenceCommand
{
   private I18n i18n = new I18n(this);

   /**
    * Creates a new ConnectTeleconferenceCmd object.
    *
    * @param module the telephony module this command acts on.
    */
   public ConnectTeleconferenceCmd(Module module)
   {
      super(module);
   }


   /**
    * Connects the configured session teleconference if it is not already
    * connected.
    */
   public void doexecute() throws CommandExecutionException
   {

      this.validateIsOnlineAndIsChair();
      // The cast assumes the constructor was given a TelephonyModule; any other Module ends
      // execution with ClassCastException.
      TelephonyModule mod = (TelephonyModule) module;

      if (!mod.isSessionTeleconferencingAvailable())
      {
        throw new CommandContextException("Telephony is not available",
                                          i18n.getString(StringsProperties.TELECONFERENCECMD_BADCONTEXTTELEPHONYNOTAVAILABLE));
      }

      // ConfigureTeleconferenceCmd sets up the teleconference through setUpSessionTeleconference,
      // so connecting before it runs is refused here.
      if (!mod.isSessionTeleconferenceSetUp())
      {
         throw new CommandContextException("Teleconference is not configured",
                                           i18n.getString(StringsProperties.TELECONFERENCECMD_BADCONTEXTNOTCONFIGURED));
      }

      // Refuses when the module does not report itself disconnected, which blocks a repeated
      // connect.
      if (!mod.isDisconnected())
      {
         throw new CommandContextException("Teleconference is already connected",
                                           i18n.getString(StringsProperties.CONNECTTELECONFERENCECMD_BADCONTEXTALREADYCONNECTED));
      }

      mod.sendConnect();
   }
}
