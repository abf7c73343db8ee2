/*
 * Defines the property keys for the Windows audio messages; each constant carries the name used to
 * look up its text through PropertiesEnum.
 */
package com.dormelio.groupware.audio.module.windows;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties implements PropertiesEnum
{
   WINAUDIO_ERRORTITLE("WinAudio.errorTitle"),
   WINAUDIO_WARNINGTITLE("WinAudio.warningTitle"),
   WINAUDIO_CANTCONNECTAUDIODEVICE("WinAudio.cantConnectAudioDevice"),
   WINAUDIO_INPUTSELECTIONTEXT("WinAudio.inputSelectionText"),
   WINAUDIO_MASTERMUTEQUERY("WinAudio.masterMuteQuery"),
   WINAUDIO_MIKEBOOSTDISABLEDQUERY("WinAudio.mikeBoostDisabledQuery"),
   WINAUDIO_MIKEBOOSTENABLEDQUERY("WinAudio.mikeBoostEnabledQuery"),
   WINAUDIO_MICECHOQUERY("WinAudio.micEchoQuery"),
   WINAUDIO_MICMUTEQUERY("WinAudio.micMuteQuery"),
   WINAUDIO_MICSELECTQUERY("WinAudio.micSelectQuery"),
   WINAUDIO_OUTPUTSELECTIONTEXT("WinAudio.outputSelectionText"),
   WINAUDIO_REFRESHBTNNAME("WinAudio.refreshBtnName"),
   WINAUDIO_SPKRMUTEQUERY("WinAudio.spkrMuteQuery");

   /**
    * The lookup key given to the constant; stays null only for a constant made by the no-argument
    * constructor.
    */
   private String propertyName;

   private StringsProperties()
   {
   }

   private StringsProperties(String propName)
   {
      propertyName = propName;
   }


   public String propName()
   {
      // A constant declared without an argument has a null propertyName, so its enum name, such as
      // "WINAUDIO_ERRORTITLE", serves as the key instead.
      return propertyName == null ? name() : propertyName;
   }
}
