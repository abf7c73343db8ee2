package com.dormelio.groupware.telephony.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.ConfigureTeleconferenceCommand;
import com.dormelio.groupware.Module;
import com.dormelio.util.I18n;
import com.dormelio.util.TelephonyUtils;

/**
 * This command configures the telephony module.  It sets the phone numbers
 * and PINs needed to connect to the audio conference.
 *
 */
public class ConfigureTeleconferenceCmd extends AbstractCommand implements ConfigureTeleconferenceCommand
{
   /**
    * Number to be displayed in the dialog for use dialling in.
    */
   private String participantNumber = null;

   /**
    * PIN to be displayed in the dialog for use dialling in.
    */
   private String participantPIN = null;

   /**
    * Number to be displayed in the dialog for moderator dialing in.
    */
   private String moderatorNumber = null;

   /**
    * PIN to be displayed in the dialog for moderator dialling in.
    */
   private String moderatorPIN = null;

   /**
    * Number or URI to be called by the server to start the audio conference
    */
   private String sessionNumberOrSIP = null;

   /**
    * PIN to be sent by the server to log in to the audio conference
    */
   private String sessionPIN = null;

   private I18n i18n = new I18n(this);

   /**
    * Creates a new ConfigureTeleconferenceCmd object.
    *
    * @param module the telephony module this command acts on.
    */
   public ConfigureTeleconferenceCmd(Module module)
   {
      super(module);
   }

   /**
    * Sets the participantNumber.
    *
    * @param participantNumber The participantNumber to set.
    */
   public void setParticipantNumber(String participantNumber)
   {
      this.participantNumber = participantNumber;
   }

   /**
    * Sets the participantPIN.
    *
    * @param participantPIN The participantPIN to set.
    */
   public void setParticipantPIN(String participantPIN)
   {
      this.participantPIN = participantPIN;
   }

   /**
    * Sets the moderatorNumber.
    *
    * @param moderatorNumber The moderatorNumber to set.
    */
   public void setModeratorNumber(String moderatorNumber)
   {
      this.moderatorNumber = moderatorNumber;
   }

   /**
    * Sets the moderatorPIN.
    *
    * @param moderatorPIN The moderatorPIN to set.
    */
   public void setModeratorPIN(String moderatorPIN)
   {
      this.moderatorPIN = moderatorPIN;
   }

   /**
    * Sets the sessionNumberOrSIP.
    *
    * @param sessionNumberOrSIP The sessionNumberOrSIP to set.
    */
   public void setSessionNumberOrSIP(String sessionNumberOrSIP)
   {
      this.sessionNumberOrSIP = sessionNumberOrSIP;
   }

   /**
    * Sets the sessionPIN.
    *
    * @param sessionPIN The sessionPIN to set.
    */
   public void setSessionPIN(String sessionPIN)
   {
      this.sessionPIN = sessionPIN;
   }


   /**
    * Validates the configured numbers and PINs and sets up the session
    * teleconference with them.
    */
   public void doexecute() throws CommandExecutionException
   {

      // Context checks run before any value is examined, so a caller that is offline, not chair,
      // or without telephony gets a context error rather than a parameter error.
      this.validateIsOnlineAndIsChair();
      // The cast assumes the command was built with a TelephonyModule; any other module fails here
      // with a ClassCastException.
      TelephonyModule mod = (TelephonyModule) module;

      if (!mod.isSessionTeleconferencingAvailable())
      {
        throw new CommandContextException("Telephony is not available",
                                          i18n.getString(StringsProperties.TELECONFERENCECMD_BADCONTEXTTELEPHONYNOTAVAILABLE));
      }

      // Unset values become empty strings, so each format check and each error message always
      // receive a non-null string. Whether an empty value passes is decided by TelephonyUtils.
      String partNum = (participantNumber != null) ? participantNumber : "";

      // Check the participant number format
      if (!TelephonyUtils.checkTelephonyNumberIsATelephoneNumber(partNum))
      {
         // Each error message carries the rejected value as its argument, so the user sees exactly
         // which input failed.
         throw new CommandParameterException("Invalid participant telephone number",
                                             i18n.getString(StringsProperties.CONFIGURETELECONFERENCECMD_BADPARAMETERPARTICIPANTNUMBERINVALID,
                                                            new Object[]{partNum}));
      }

      String partPIN = (participantPIN != null) ? participantPIN : "";

      // Check the participant PIN format
      if (!TelephonyUtils.isStringAPin(partPIN))
      {
         throw new CommandParameterException("Invalid participant PIN",
                                             i18n.getString(StringsProperties.CONFIGURETELECONFERENCECMD_BADPARAMETERPARTICIPANTPININVALID,
                                                            new Object[]{partPIN}));
      }

      String modNum = (moderatorNumber != null) ? moderatorNumber : "";

      // Check the moderator number format
      if (!TelephonyUtils.checkTelephonyNumberIsATelephoneNumber(modNum))
      {
         throw new CommandParameterException("Invalid moderator telephone number",
                                             i18n.getString(StringsProperties.CONFIGURETELECONFERENCECMD_BADPARAMETERMODERATORNUMBERINVALID,
                                                            new Object[]{modNum}));
      }

      String modPIN = (moderatorPIN != null) ? moderatorPIN : "";

      // Check the moderator PIN format
      if (!TelephonyUtils.isStringAPin(modPIN))
      {
         throw new CommandParameterException("Invalid moderator PIN",
                                             i18n.getString(StringsProperties.CONFIGURETELECONFERENCECMD_BADPARAMETERMODERATORPININVALID,
                                                            new Object[]{modPIN}));
      }

      // The session value is tried as a telephone number first, then as a SIP URI. Only one of
      // sessNum and sessSIP receives it and the other stays empty. A value accepted by both checks
      // is treated as a number.
      String sessNum = "";
      String sessSIP = "";
      String sessNumOrSIP = (sessionNumberOrSIP != null) ? sessionNumberOrSIP : "";
      if (TelephonyUtils.isStringATelephoneNumber(sessNumOrSIP, false))
      {
         sessNum = sessNumOrSIP;
      }
      else if (TelephonyUtils.isStringAValidSipURI(sessNumOrSIP))
      {
         sessSIP = sessNumOrSIP;
      }
      else
      {
         throw new CommandParameterException("Invalid session telephone number or SIP URI",
                                             i18n.getString(StringsProperties.CONFIGURETELECONFERENCECMD_BADPARAMETERSESSIONNUMBERORSIPINVALID,
                                                            new Object[]{sessNumOrSIP}));
      }


      String sessPIN = (sessionPIN != null) ? sessionPIN : "";

      // Check the session PIN format
      if (!TelephonyUtils.isStringAPin(sessPIN))
      {
         throw new CommandParameterException("Invalid session PIN",
                                             i18n.getString(StringsProperties.CONFIGURETELECONFERENCECMD_BADPARAMETERSESSIONPININVALID,
                                                            new Object[]{sessPIN}));
      }

      // Now that all the details are sanitized, set them up
      mod.setUpSessionTeleconference(partNum, partPIN, modNum, modPIN, sessNum, sessSIP, sessPIN);
   }
}
