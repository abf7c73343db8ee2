/*
 * Maps each string or icon resource used by the audio parts of the program to a dotted lookup key,
 * so code refers to an enum constant instead of repeating the key text. Each constant hands its
 * key to the one-argument constructor, which stores it in propertyName. propName later returns
 * that stored key, or falls back to the constant's own name() when no key was stored. propertyName
 * is private and assigned only in a constructor, so no constant changes after class
 * initialization, and calls need no particular order.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.util.PropertiesEnum;

/**
 * A collection of properties used for looking up string resources.
 */
public enum StringsProperties implements PropertiesEnum
   {
   /**
    * Each key joins a group prefix and an entry name with a dot;
    * AUDIOBEAN_AUDIOSETUPERRORCAP.propName() yields "AudioBean.audioSetupErrorCap". The mixed case
    * after the dot is lost in the upper-case constant name, so the key cannot be rebuilt from
    * name() and is written out for every constant.
    */
   AUDIOBEAN_AUDIOSETUPERRORCAP("AudioBean.audioSetupErrorCap"),
   AUDIOBEAN_MAXTALKERSMSG("AudioBean.maxTalkersMsg"),
   /**
    * The key here spells out "accessibleDescription" while the constant name shortens it to DESC,
    * so constant names and keys do not map word for word; always read the string argument to learn
    * the real key.
    */
   AUDIOBEAN_MAXTALKERS_ACCESSIBLE_DESC("AudioBean.maxTalkersAccessibleDescription"),
   AUDIOBEAN_CONFIRMSPKRMUTE("AudioBean.confirmSpkrMute"),
   AUDIOBEAN_CONFIRMSPKRUNMUTE("AudioBean.confirmSpkrUnmute"),
   AUDIOBEAN_DECICON("AudioBean.decIcon"),
   /**
    * An icon constant is paired with a second constant whose key adds ".accessibleName" to the
    * icon key, as with "AudioBean.decIcon" and "AudioBean.decIcon.accessibleName". The two strings
    * are independent literals, so renaming one key of a pair leaves the other untouched unless
    * both are edited.
    */
   AUDIOBEAN_DECICON_ACCESSIBLENAME("AudioBean.decIcon.accessibleName"),
   AUDIOBEAN_DECTIP("AudioBean.decTip"),
   AUDIOBEAN_DIALOGTELEPHONEICON("AudioBean.dialogTelephoneIcon"),
   AUDIOBEAN_DIALOGTELEPHONEICON_ACCESSIBLENAME("AudioBean.dialogTelephoneIcon.accessibleName"),
   AUDIOBEAN_GETFLR("AudioBean.getFlr"),
   AUDIOBEAN_INCICON("AudioBean.incIcon"),
   AUDIOBEAN_INCICON_ACCESSIBLENAME("AudioBean.incIcon.accessibleName"),
   AUDIOBEAN_INCTIP("AudioBean.incTip"),
   AUDIOBEAN_INPUTSELECTIONDLGTITLE("AudioBean.inputSelectionDlgTitle"), 
   AUDIOBEAN_INPUTSELECTIONWHILETALKINGMSG("AudioBean.inputSelectionWhileTalkingMsg"),
   AUDIOBEAN_MAXTALKERSTITLE("AudioBean.maxTalkersTitle"),
   AUDIOBEAN_MIKEBORDER("AudioBean.mikeBorder"), 
   AUDIOBEAN_MIKEICON("AudioBean.mikeIcon"), 
   AUDIOBEAN_MIKEICON_ACCESSIBLENAME("AudioBean.mikeIcon.accessibleName"), 
   AUDIOBEAN_MIKELEVELTIP("AudioBean.mikeLevelTip"),
   AUDIOBEAN_MIKEOPENEDALERTNAME("AudioBean.mikeOpenedAlertName"),
   AUDIOBEAN_MIKEOPENEDALERTDESC("AudioBean.mikeOpenedAlertDesc"),
   AUDIOBEAN_MIKEOPENEDALERTSOUND("AudioBean.mikeOpenedAlertSound"),
   AUDIOBEAN_MIKECLOSEDALERTNAME("AudioBean.mikeClosedAlertName"),
   AUDIOBEAN_MIKECLOSEDALERTDESC("AudioBean.mikeClosedAlertDesc"),
   AUDIOBEAN_MIKECLOSEDALERTSOUND("AudioBean.mikeClosedAlertSound"),
   AUDIOBEAN_MULTIPLETALKERSDESC("AudioBean.multipleTalkersDesc"),
   AUDIOBEAN_MUTEDICON("AudioBean.mutedIcon"), 
   AUDIOBEAN_MUTEDICON_ACCESSIBLENAME("AudioBean.mutedIcon.accessibleName"), 
   AUDIOBEAN_MUTESELECTEDTALKERSSPKRS("AudioBean.muteSelectedTalkersSpkrs"), 
   AUDIOBEAN_MUTEWHENTALKINGMSG("AudioBean.muteWhenTalkingMsg"),
   AUDIOBEAN_MUTEWHENTALKING("AudioBean.muteWhenTalking"),
   AUDIOBEAN_NOAUDIOMSG("AudioBean.noAudioMsg"),
   AUDIOBEAN_ONTHEAIRICON("AudioBean.onTheAirIcon"),
   AUDIOBEAN_ONTHEAIRICON_ACCESSIBLENAME("AudioBean.onTheAirIcon.accessibleName"),
   AUDIOBEAN_OUTPUTSELECTIONDLGTITLE("AudioBean.outputSelectionDlgTitle"), 
   AUDIOBEAN_RELFLR("AudioBean.relFlr"),
   /**
    * Two variants of one message are kept as two whole keys differing only in their last word. The
    * enum has no method that builds a key from parts, so every variant needs its own constant.
    */
   AUDIOBEAN_REMOTEMODECHANGEVOIP("AudioBean.remoteModeChangeVoIP"),
   AUDIOBEAN_REMOTEMODECHANGETELEPHONE("AudioBean.remoteModeChangeTelephone"),
   AUDIOBEAN_SERVICENOTRESPONDING("AudioBean.serviceNotResponding"),
   AUDIOBEAN_SETUPWHILETALKINGMSG("AudioBean.setupWhileTalkingMsg"),
   AUDIOBEAN_SPEAKERBORDER("AudioBean.speakerBorder"), 
   AUDIOBEAN_SPEAKERICON("AudioBean.speakerIcon"), 
   AUDIOBEAN_SPEAKERICON_ACCESSIBLENAME("AudioBean.speakerIcon.accessibleName"), 
   AUDIOBEAN_SPKRLEVELTIP("AudioBean.spkrLevelTip"),
   AUDIOBEAN_SPKRSMUTEDBYCHAIR("AudioBean.spkrsMutedByChair"), 
   AUDIOBEAN_SPKRSUNMUTEDBYCHAIR("AudioBean.spkrsUnmutedByChair"),
   AUDIOBEAN_START("AudioBean.start"),
   AUDIOBEAN_STOP("AudioBean.stop"),
   /**
    * The switch-to-teleconference and switch-to-VoIP messages each come as a title key plus
    * several message keys told apart by a suffix such as ChairMsg, ParticipantMsg, NoInfoMsg or
    * NoPhoneMsg. Nothing here chooses among them; each case is a separate constant.
    */
   AUDIOBEAN_SWITCHTOTELECONFERENCETITLE("AudioBean.switchToTeleconferenceTitle"),
   AUDIOBEAN_SWITCHTOTELECONFERENCENOINFOMSG("AudioBean.switchToTeleconferenceNoInfoMsg"),
   AUDIOBEAN_SWITCHTOTELECONFERENCECHAIRMSG("AudioBean.switchToTeleconferenceChairMsg"),
   AUDIOBEAN_SWITCHTOTELECONFERENCEPARTICIPANTMSG("AudioBean.switchToTeleconferenceParticipantMsg"),
   AUDIOBEAN_SWITCHTOVOIPTITLE("AudioBean.switchToVoipTitle"),
   AUDIOBEAN_SWITCHTOVOIPCHAIRMSG("AudioBean.switchToVoipChairMsg"),
   AUDIOBEAN_SWITCHTOVOIPPARTICIPANTMSG("AudioBean.switchToVoipParticipantMsg"),
   AUDIOBEAN_SWITCHTOVOIPNOPHONEMSG("AudioBean.switchToVoipNoPhoneMsg"),

   //
   // Phone numbers
   //
   AUDIOBEAN_PHONEWITHPIN("AudioBean.phoneWithPin"),
   /**
    * Plain and HTML forms of the phone-number text are separate keys, so "AudioBean.phoneNoPin"
    * and "AudioBean.htmlPhoneNoPin" resolve on their own and editing one leaves the other as it
    * was.
    */
   AUDIOBEAN_PHONENOPIN("AudioBean.phoneNoPin"),
   AUDIOBEAN_HTMLPHONEWITHPIN("AudioBean.htmlPhoneWithPin"),
   AUDIOBEAN_HTMLPHONENOPIN("AudioBean.htmlPhoneNoPin"),
   
   //
   // Talk button strings
   //
   AUDIOBEAN_TALK("AudioBean.talk"),
   /**
    * "AudioBean.talk" is a leading substring of the other talk keys, such as
    * "AudioBean.talkPlain". Each constant still returns its complete key, and nothing in this enum
    * matches keys by prefix.
    */
   AUDIOBEAN_TALKPLAIN("AudioBean.talkPlain"),
   AUDIOBEAN_TALKWITHKEYSTROKE("AudioBean.talkWithKeystroke"),
   AUDIOBEAN_TALKTIP("AudioBean.talkTip"),
   AUDIOBEAN_ACCESSIBLE_TALK("AudioBean.accessible.talk"),

   //
   // Volume control strings
   //
   AUDIOBEAN_SPEAKERVOLUME("AudioBean.speakerVolume"),
   AUDIOBEAN_MIKEVOLUME("AudioBean.mikeVolume"),
   /**
    * These accessible keys put "accessible" as a middle segment, as in
    * "AudioBean.accessible.mikeLevel", rather than as the ".accessibleName" suffix the icon pairs
    * use. The constant for the speaker level abbreviates SPKR while its key spells "speakerLevel".
    */
   AUDIOBEAN_ACCESSIBLE_MIKE_LEVEL("AudioBean.accessible.mikeLevel"),
   AUDIOBEAN_ACCESSIBLE_SPKR_LEVEL("AudioBean.accessible.speakerLevel"),
   
   //
   // Headline and Multiple talker info
   //
   AUDIOBEAN_TALKICON("AudioBean.talkIcon"),
   AUDIOBEAN_TALKICON_ACCESSIBLENAME("AudioBean.talkIcon.accessibleName"),
   AUDIOBEAN_TALKINGTIP("AudioBean.talkingTip"),
   AUDIOBEAN_TITLE("AudioBean.title"),
   AUDIOBEAN_OTHERTALKINGTIP("AudioBean.otherTalkingTip"),

   //
   // Telephone presence info
   //
   AUDIOBEAN_TELECONFERENCINGMSG("AudioBean.teleconferencingMsg"),
   /**
    * Another icon and accessible-name pair; the telephone icon under the AudioBean prefix is a
    * different key from the dialog telephone icon declared earlier, so each resolves on its own.
    */
   AUDIOBEAN_TELEPHONEICON("AudioBean.telephoneIcon"),
   AUDIOBEAN_TELEPHONEICON_ACCESSIBLENAME("AudioBean.telephoneIcon.accessibleName"),
   AUDIOBEAN_TELEPHONETALKINGTIP("AudioBean.telephoneTalkingTip"),
   
   //
   // Telephone presence info button tip
   //
   AUDIOBEAN_TELEPHONEMODEMSG("AudioBean.telephoneModeMsg"),
   AUDIOBEAN_TELEPHONEMODENOINFOMSG("AudioBean.telephoneModeNoInfoMsg"),
   AUDIOBEAN_TELEPHONEMODEICON("AudioBean.telephoneModeIcon"),
   AUDIOBEAN_TELEPHONEMODEICON_ACCESSIBLENAME("AudioBean.telephoneModeIcon.accessibleName"),

   //
   // VoIP mode button tip
   //
   AUDIOBEAN_VOIPMODEMSG("AudioBean.voipModeMsg"),
   AUDIOBEAN_VOIPMODEICON("AudioBean.voipModeIcon"),
   AUDIOBEAN_VOIPMODEICON_ACCESSIBLENAME("AudioBean.voipModeIcon.accessibleName"),
   AUDIOBEAN_VOIPMODEWARNICON("AudioBean.voipModeWarnIcon"),
   AUDIOBEAN_VOIPMODEWARNICON_ACCESSIBLENAME("AudioBean.voipModeWarnIcon.accessibleName"),

   //
   // Other strings
   //
   AUDIOBEAN_UNMUTESELECTEDTALKERSSPKRS("AudioBean.unmuteSelectedTalkersSpkrs"),
   AUDIOBEAN_WAITFORLISTENERS("AudioBean.waitForListeners"),
   AUDIOBEAN_WAITFORSELECTEDLISTENERS("AudioBean.waitForSelectedListeners"),

   //
   // Errors
   //
   AUDIOENGINE_BACKLOGMSG("AudioEngine.backlogMsg"),
   /**
    * The AudioEngine group starts a second key prefix. The enum spans many prefixes, yet each
    * constant carries its full key, so callers never pass a prefix separately.
    */
   AUDIOENGINE_BROWSERSUPPORT("AudioEngine.browserSupport"),
   AUDIOENGINE_CANTCONNECTMIKEMSG("AudioEngine.cantConnectMikeMsg"),
   AUDIOENGINE_CANTCONNECTSPKRMSG("AudioEngine.cantConnectSpkrMsg"),
   AUDIOENGINE_CANTLOAD("AudioEngine.cantLoad"),
   AUDIOENGINE_CANTREADMIKEMSG("AudioEngine.cantReadMikeMsg"),
   AUDIOENGINE_CANTWRITESPKRMSG("AudioEngine.cantWriteSpkrMsg"),
   AUDIOENGINE_JAVASUPPORT("AudioEngine.javaSupport"),
   AUDIOENGINE_MACSUPPORT("AudioEngine.macSupport"),
   AUDIOENGINE_MACOSXSUPPORT("AudioEngine.macOSXSupport"),
   AUDIOENGINE_NOAUDIOSUPPORT("AudioEngine.noAudioSupport"),
   AUDIOENGINE_WINSUPPORT("AudioEngine.winSupport"),
   
   //
   // Audio Module
   //

   AUDIOMODULE_AUDIOACCESSICON("AudioModule.audioAccessIcon"),
   /**
    * AudioModule icons again come with ".accessibleName" companions, and some, such as
    * auxMikeIcon, also carry an ".accessibleDescription" key, giving three constants for one icon.
    */
   AUDIOMODULE_AUDIOACCESSICON_ACCESSIBLENAME("AudioModule.audioAccessIcon.accessibleName"),
   AUDIOMODULE_AUDIOACTIVEICON("AudioModule.audioActiveIcon"),
   AUDIOMODULE_AUDIOACTIVEICON_ACCESSIBLENAME("AudioModule.audioActiveIcon.accessibleName"),
   AUDIOMODULE_AUDIOTOOLICON("AudioModule.audioToolIcon"),
   AUDIOMODULE_AUDIOTOOLICON_ACCESSIBLENAME("AudioModule.audioToolIcon.accessibleName"),
   /**
    * Each adjustment control has a base key plus Down and Up variants, as in
    * "AudioModule.adjustMikeGainDown", so three constants cover one control.
    */
   AUDIOMODULE_ADJUSTMIKEGAIN("AudioModule.adjustMikeGain"),
   AUDIOMODULE_ADJUSTMIKEGAINDOWN("AudioModule.adjustMikeGainDown"),
   AUDIOMODULE_ADJUSTMIKEGAINUP("AudioModule.adjustMikeGainUp"),
   AUDIOMODULE_ADJUSTSPKRVOLUME("AudioModule.adjustSpkrVolume"),
   AUDIOMODULE_ADJUSTSPKRVOLUMEDOWN("AudioModule.adjustSpkrVolumeDown"),
   AUDIOMODULE_ADJUSTSPKRVOLUMEUP("AudioModule.adjustSpkrVolumeUp"),
   AUDIOMODULE_AUDIOMODETELEPHONEMENUITEM("AudioModule.audioModeTelephoneMenuItem"),
   AUDIOMODULE_AUDIOMODETELEPHONEBUTTONTIP("AudioModule.audioModeTelephoneButtonTip"),
   AUDIOMODULE_AUDIOMODEVOIPBUTTONTIP("AudioModule.audioModeVoipButtonTip"),
   AUDIOMODULE_AUDIOMODEVOIPMENUITEM("AudioModule.audioModeVoipMenuItem"),
   AUDIOMODULE_VOIPMODE_ICON("AudioModule.audioModePhoneIcon"),
   AUDIOMODULE_VOIPMODE_PRESSED_ICON("AudioModule.audioModePhonePressedIcon"),
   AUDIOMODULE_VOIPMODE_ROLLOVER_ICON("AudioModule.audioModePhoneRolloverIcon"),
   AUDIOMODULE_PHONEMODE_ICON("AudioModule.audioModeVoipIcon"),
   AUDIOMODULE_PHONEMODE_PRESSED_ICON("AudioModule.audioModeVoipPressedIcon"),
   AUDIOMODULE_PHONEMODE_ROLLOVER_ICON("AudioModule.audioModeVoipRolloverIcon"),
   AUDIOMODULE_AUXMIKEICON("AudioModule.auxMikeIcon"),
   AUDIOMODULE_AUXMIKEICON_ACCESSIBLENAME("AudioModule.auxMikeIcon.accessibleName"),
   AUDIOMODULE_AUXMIKEICON_ACCESSIBLEDESCRIPTION("AudioModule.auxMikeIcon.accessibleDescription"),
   AUDIOMODULE_AUXMIKEACTIVEICON("AudioModule.auxMikeActiveIcon"),
   AUDIOMODULE_AUXMIKEACTIVEICON_ACCESSIBLENAME("AudioModule.auxMikeActiveIcon.accessibleName"),
   AUDIOMODULE_AUXMIKEACTIVEICON_ACCESSIBLEDESCRIPTION("AudioModule.auxMikeActiveIcon.accessibleDescription"),
   AUDIOMODULE_COLUMNNAME("AudioModule.columnName"),
   AUDIOMODULE_HEADERICON("AudioModule.headerIcon"),
   AUDIOMODULE_HEADERICON_ACCESSIBLENAME("AudioModule.headerIcon.accessibleName"),
   AUDIOMODULE_HEADERICON_ACCESSIBLEDESCRIPTION("AudioModule.headerIcon.accessibleDescription"),
   AUDIOMODULE_INPUTSELECT("AudioModule.inputSelect"),
   AUDIOMODULE_MENUTEXT("AudioModule.menuText"),
   AUDIOMODULE_MENUTEXT_ACCESSIBLENAME("AudioModule.menuText.accessibleName"),
   AUDIOMODULE_MODULETITLE("AudioModule.moduleTitle"),
   AUDIOMODULE_OFFACTIVE("AudioModule.offActive"),
   AUDIOMODULE_OFFACTIVE_ACCESSIBLENAME("AudioModule.offActive.accessibleName"),
   AUDIOMODULE_OFFACTIVE_ACCESSIBLEDESCRIPTION("AudioModule.offActive.accessibleDescription"),
   AUDIOMODULE_OFFICON("AudioModule.offIcon"),
   AUDIOMODULE_OFFICON_ACCESSIBLENAME("AudioModule.offIcon.accessibleName"),
   AUDIOMODULE_OFFICON_ACCESSIBLEDESCRIPTION("AudioModule.offIcon.accessibleDescription"),
   AUDIOMODULE_TELEPHONYACTIVE("AudioModule.telephonyActive"),
   AUDIOMODULE_TELEPHONYACTIVE_ACCESSIBLENAME("AudioModule.telephonyActive.accessibleName"),
   AUDIOMODULE_TELEPHONYOFF("AudioModule.telephonyOff"),
   AUDIOMODULE_TELEPHONYOFF_ACCESSIBLENAME("AudioModule.telephonyOff.accessibleName"),
   AUDIOMODULE_OUTPUTSELECT("AudioModule.outputSelect"),
   AUDIOMODULE_SETMAXTALKERS("AudioModule.setMaxTalkers"),
   /**
    * This key is "AudioModule.setUpAudio" with a capital U, while the wizard's constant below uses
    * "AudioSetupWizard.setupAudio". This is another case where the case of a key cannot be read
    * off the constant name.
    */
   AUDIOMODULE_SETUPAUDIO("AudioModule.setUpAudio"),
   AUDIOMODULE_SETUPAUDIOTIP("AudioModule.setUpAudioTip"),
   /**
    * A button icon here has separate pressed and rollover keys alongside the plain one, each a
    * distinct constant.
    */
   AUDIOMODULE_SETUPAUDIOICON("AudioModule.setUpAudioIcon"),
   AUDIOMODULE_SETUPAUDIO_PRESSED_ICON("AudioModule.setUpAudioPressedIcon"),
   AUDIOMODULE_SETUPAUDIO_ROLLOVER_ICON("AudioModule.setUpAudioRolloverIcon"),

   //
   // Talk Hot Key Menu Descriptions
   //

   AUDIOMODULE_TALKHOTKEYDESC
   (
      "AudioModule.talkHotKeyDesc"
   ),

   //
   // Setup Wizard
   //

   AUDIOSETUPWIZARD_TITLE
   (
      "AudioSetupWizard.title"
   ),

   //
   // Setup Wizard labels and texts
   //

   AUDIOSETUPWIZARD_CANCELBTNLABEL
   (
      "AudioSetupWizard.cancelBtnLabel"
   ),
   /**
    * These multi-line constants are the same one-argument constructor call as the one-line ones.
    * The layout has no effect on the stored key.
    */
   AUDIOSETUPWIZARD_CHECKPLAYTEXT
   (
      "AudioSetupWizard.checkPlayText"
   ),
   AUDIOSETUPWIZARD_CHECKPLAYTITLE
   (
      "AudioSetupWizard.checkPlayTitle"
   ),
   AUDIOSETUPWIZARD_CHECKREPLAYTEXT
   (
      "AudioSetupWizard.checkReplayText"
   ),
   AUDIOSETUPWIZARD_CHECKREPLAYTITLE
   (
      "AudioSetupWizard.checkReplayTitle"
   ),
   AUDIOSETUPWIZARD_ERRORCAP
   (
      "AudioSetupWizard.errorCap"
   ),
   AUDIOSETUPWIZARD_FINALETEXT
   (
      "AudioSetupWizard.finaleText"
   ),
   AUDIOSETUPWIZARD_FINALETITLE
   (
      "AudioSetupWizard.finaleTitle"
   ),
   /**
    * Dynamic and Static variants of the same help text are separate keys. A caller names the
    * constant it wants, and the enum does not choose between them.
    */
   AUDIOSETUPWIZARD_HELPPLAYTEXTDYNAMIC
   (
      "AudioSetupWizard.helpPlayTextDynamic"
   ),
   AUDIOSETUPWIZARD_HELPPLAYTEXTSTATIC
   (
      "AudioSetupWizard.helpPlayTextStatic"
   ),
   AUDIOSETUPWIZARD_HELPPLAYTITLE
   (
      "AudioSetupWizard.helpPlayTitle"
   ),
   AUDIOSETUPWIZARD_HELPRECORDTEXTDYNAMIC
   (
      "AudioSetupWizard.helpRecordTextDynamic"
   ),
   AUDIOSETUPWIZARD_HELPRECORDTEXTSTATIC
   (
      "AudioSetupWizard.helpRecordTextStatic"
   ),
   AUDIOSETUPWIZARD_HELPRECORDTITLE
   (
      "AudioSetupWizard.helpRecordTitle"
   ),
   AUDIOSETUPWIZARD_MIKERELFAILMSG
   (
      "AudioSetupWizard.mikeRelFailMsg"
   ),
   AUDIOSETUPWIZARD_MIKEREQFAILMSG
   (
      "AudioSetupWizard.mikeReqFailMsg"
   ),
   AUDIOSETUPWIZARD_NOBTNLABEL
   (
      "AudioSetupWizard.noBtnLabel"
   ),
   AUDIOSETUPWIZARD_OKBTNLABEL
   (
      "AudioSetupWizard.okBtnLabel"
   ),
   /**
    * A wizard button has an icon, an accessible name for that icon and a text label, which gives
    * three independent lookups for one button.
    */
   AUDIOSETUPWIZARD_PLAYBTNICON
   (
      "AudioSetupWizard.playBtnIcon"
   ),
   AUDIOSETUPWIZARD_PLAYBTNICON_ACCESSIBLENAME
   (
      "AudioSetupWizard.playBtnIcon.accessibleName"
   ),
   AUDIOSETUPWIZARD_PLAYBTNLABEL
   (
      "AudioSetupWizard.playBtnLabel"
   ),
   AUDIOSETUPWIZARD_PLAYTEXT
   (
      "AudioSetupWizard.playText"
   ),
   AUDIOSETUPWIZARD_PLAYTITLE
   (
      "AudioSetupWizard.playTitle"
   ),
   AUDIOSETUPWIZARD_RECORDBTNICON
   (
      "AudioSetupWizard.recordBtnIcon"
   ),
   AUDIOSETUPWIZARD_RECORDBTNICON_ACCESSIBLENAME
   (
      "AudioSetupWizard.recordBtnIcon.accessibleName"
   ),
   AUDIOSETUPWIZARD_RECORDBTNLABEL
   (
      "AudioSetupWizard.recordBtnLabel"
   ),
   /**
    * The record button has an extra wait-label key, so record has four constants where play has
    * three: icon, accessible name, label, and here the wait label.
    */
   AUDIOSETUPWIZARD_RECORDBTNWAITLABEL
   (
      "AudioSetupWizard.recordBtnWaitLabel"
   ),
   AUDIOSETUPWIZARD_RECORDTEXT
   (
      "AudioSetupWizard.recordText"
   ),
   AUDIOSETUPWIZARD_RECORDTITLE
   (
      "AudioSetupWizard.recordTitle"
   ),
   AUDIOSETUPWIZARD_REPLAYTEXT
   (
      "AudioSetupWizard.replayText"
   ),
   AUDIOSETUPWIZARD_REPLAYTITLE
   (
      "AudioSetupWizard.replayTitle"
   ),
   AUDIOSETUPWIZARD_SELECTINPUTTITLE
   (
      "AudioSetupWizard.selectInputTitle"
   ),
   AUDIOSETUPWIZARD_SELECTOUTPUTTITLE
   (
      "AudioSetupWizard.selectOutputTitle"
   ),
   AUDIOSETUPWIZARD_SETUPAUDIO
   (
      "AudioSetupWizard.setupAudio"
   ),   
   AUDIOSETUPWIZARD_SETUPAUDIOBACKUP
   (
      "AudioSetupWizard.setupAudioBackup"
   ),
   AUDIOSETUPWIZARD_STOPBTNICON
   (
      "AudioSetupWizard.stopBtnIcon"
   ),
   AUDIOSETUPWIZARD_STOPBTNICON_ACCESSIBLENAME
   (
      "AudioSetupWizard.stopBtnIcon.accessibleName"
   ),
   AUDIOSETUPWIZARD_STOPBTNLABEL
   (
      "AudioSetupWizard.stopBtnLabel"
   ),
   AUDIOSETUPWIZARD_TRYAGAINBTNLABEL
   (
      "AudioSetupWizard.tryAgainBtnLabel"
   ),
   AUDIOSETUPWIZARD_YESBTNLABEL
   (
      "AudioSetupWizard.yesBtnLabel"
   ),

   //
   // Setup Wizard Microphone setup panel strings
   //

   AUDIOSETUPWIZARD_NARROWRANGE
   (
      "AudioSetupWizard.narrowRange"
   ),
   /**
    * The wizard's narrow and wide range keys sit under the AudioSetupWizard prefix, distinct from
    * the MicrophoneSettings range-button keys further down. Similar-sounding entries in two groups
    * resolve to different keys.
    */
   AUDIOSETUPWIZARD_WIDERANGE
   (
      "AudioSetupWizard.wideRange"
   ),

   //
   // Audio System
   //

   AUDIOSYSTEM_ERRORTITLE
   (
      "AudioSystem.errorTitle"
   ),   
   /**
    * The AudioSystem group holds dialog title keys for error, query and warning, each a separate
    * constant.
    */
   AUDIOSYSTEM_QUERYTITLE
   (
      "AudioSystem.queryTitle"
   ),   
   AUDIOSYSTEM_WARNINGTITLE
   (
      "AudioSystem.warningTitle"
   ),
   
   //
   // Browser support
   // 
   BROWSERAUDIOSUPPORT_THINCLIENTICON
   (
      "BrowserAudioSupport.thinClientIcon"
   ),
   BROWSERAUDIOSUPPORT_THINCLIENTICON_ACCESSIBLENAME
   (
      "BrowserAudioSupport.thinClientIcon.accessibleName"
   ),
   //
   // Microphone Settings
   //

   MICROPHONESETTINGS_TITLE
   (
      "MicrophoneSettings.title"
   ),
   MICROPHONESETTINGS_GAINCONTROLBOX
   (
      "MicrophoneSettings.gainControlBox"
   ),
   MICROPHONESETTINGS_PEAKLIMITERBOX
   (
      "MicrophoneSettings.peakLimiterBox"
   ),
   MICROPHONESETTINGS_NARROWRANGEBUTTON
   (
      "MicrophoneSettings.narrowRangeButton"
   ),
   MICROPHONESETTINGS_WIDERANGEBUTTON
   (
      "MicrophoneSettings.wideRangeButton"
   ),
   MICROPHONESETTINGS_TRANSMITSILENCEBOX
   (
      "MicrophoneSettings.transmitSilenceBox"
   ),
   MICROPHONESETTINGS_TRANSMITSILENCETEXT
   (
      "MicrophoneSettings.transmitSilenceText"
   ),
   MICROPHONESETTINGS_SAMPLERATELABEL
   (
      "MicrophoneSettings.sampleRateLabel"
   ),
   MICROPHONESETTINGS_SAMPLERATETEXT
   (
      "MicrophoneSettings.sampleRateText"
   ),

   /**
    * The constants return to the one-line form; as above, layout does not matter.
    */
   MICROPHONESETTINGS_BOOSTBOX("MicrophoneSettings.boostBox"),

   /**
    * Input selection text has several variants told apart by a suffix on both the constant and the
    * key. The enum holds no logic to pick one, so the choice is left to whoever reads the
    * constant.
    */
   MICROPHONESETTINGS_INPUTSELECTIONTEXT("MicrophoneSettings.inputSelectionText"),
   MICROPHONESETTINGS_INPUTSELECTIONTEXTWINPREVISTA("MicrophoneSettings.inputSelectionTextWinPreVista"),
   MICROPHONESETTINGS_INPUTSELECTIONTEXTMACOSX("MicrophoneSettings.inputSelectionTextMacOSX"),
   MICROPHONESETTINGS_INPUTSELECTIONTEXTJS("MicrophonSettings.inputSelectionTextJavaSound"),

   //
   // Microphone settings button names
   //

   MICROPHONESETTINGS_REFRESH_BTN_NAME
   (
      "MicrophoneSettings.refreshBtnName"
   ),
   MICROPHONESETTINGS_USEDEFAULTBTNNAME
   (
      "MicrophoneSettings.useDefaultBtnName"
   ),

   //
   // Microphone selection error message and title
   //

   MICROPHONESETTINGS_SELECTFAILEDMSG
   (
      "MicrophoneSettings.selectFailedMsg"
   ),
   /**
    * A failure message and its title are two keys, so a dialog built from them performs two
    * lookups.
    */
   MICROPHONESETTINGS_SELECTFAILEDTITLE
   (
      "MicrophoneSettings.selectFailedTitle"
   ),

   //
   // Speaker settings
   //

   SPEAKERSETTINGS_TITLE
   (
      "SpeakerSettings.title"
   ),
   /**
    * The speaker settings keys use the SpeakerSettings prefix, separate from MicrophoneSettings
    * even where the entry names match, as with sampleRateLabel.
    */
   SPEAKERSETTINGS_MUTESPEAKERSBOX("SpeakerSettings.muteSpeakersBox"),
   SPEAKERSETTINGS_SAMPLERATELABEL("SpeakerSettings.sampleRateLabel"),
   SPEAKERSETTINGS_SAMPLERATETEXT("SpeakerSettings.sampleRateText"),

   SPEAKERSETTINGS_OUTPUTSELECTIONTEXT("SpeakerSettings.outputSelectionText"),
   SPEAKERSETTINGS_OUTPUTSELECTIONTEXTWINPREVISTA("SpeakerSettings.outputSelectionTextWinPreVista"),
   SPEAKERSETTINGS_OUTPUTSELECTIONTEXTJS("SpeakerSettings.outputSelectionTextJavaSound"),
   SPEAKERSETTINGS_OUTPUTSELECTIONTEXTMACOSX("SpeakerSettings.outputSelectMessageMacOSX"),

   /**
    * A preferences button here gets icon, name and description keys as three separate constants.
    */
   SPEAKERSETTINGS_OUTPUTSELECTPREFSBTNICON("SpeakerSettings.outputSelectPrefsBtnIcon"),
   SPEAKERSETTINGS_OUTPUTSELECTPREFSBTNNAME("SpeakerSettings.outputSelectPrefsBtnName"),
   SPEAKERSETTINGS_OUTPUTSELECTPREFSBTNDESC("SpeakerSettings.outputSelectPrefsBtnDesc"),
   SPEAKERSETTINGS_REFRESHBTNNAME
   (
      "SpeakerSettings.refreshBtnName"
   ),
   
    
   //
   // Audio Information Column
   //
   
   AUDIOINFOCOLUMN_COLUMNTOOLTIP
   (
      "AudioInfoColumn.columnTooltip"
   ),
   /**
    * The column tooltip has a plain key and a Chair variant; each is looked up by its own
    * constant.
    */
   AUDIOINFOCOLUMN_COLUMNTOOLTIPCHAIR
   (
      "AudioInfoColumn.columnTooltipChair"
   ),
      
   //
   // Participant Keep Teleconference On Top Control
   //

   PARTICIPANTKEEPTELECONFERENCEALWAYSFIRST_KEEPTELECONFERENCEONTOP
   (
      "ParticipantKeepTeleconferenceAlwaysFirst.keepTeleconferenceOnTop"
   ),
   /**
    * Each keep-teleconference control pairs a label key with a Desc key. The long group prefix is
    * repeated in the constant names, which keeps them unique across the enum.
    */
   PARTICIPANTKEEPTELECONFERENCEALWAYSFIRST_KEEPTELECONFERENCEONTOPDESC
   (
      "ParticipantKeepTeleconferenceAlwaysFirst.keepTeleconferenceOnTopDesc"
   ),

   //
   // Participant Keep Teleconference On Bottom Control
   //

   PARTICIPANTKEEPTELECONFERENCEALWAYSLAST_KEEPTELECONFERENCEONBOTTOM
   (
      "ParticipantKeepTeleconferenceAlwaysLast.keepTeleconferenceOnBottom"
   ),
   PARTICIPANTKEEPTELECONFERENCEALWAYSLAST_KEEPTELECONFERENCEONBOTTOMDESC
   (
      "ParticipantKeepTeleconferenceAlwaysLast.keepTeleconferenceOnBottomDesc"
   ),

   //
   // Participant Keep Teleconference On Top When Muted Control
   //

   PARTICIPANTKEEPTELECONFERENCEFIRSTWHENMUTED_KEEPTELECONFERENCEONTOPWHENMUTED
   (
      "ParticipantKeepTeleconferenceFirstWhenMuted.keepTeleconferenceOnTopWhenMuted"
   ),
   PARTICIPANTKEEPTELECONFERENCEFIRSTWHENMUTED_KEEPTELECONFERENCEONTOPWHENMUTEDDESC
   (
      "ParticipantKeepTeleconferenceFirstWhenMuted.keepTeleconferenceOnTopWhenMutedDesc"
   ),
   
   // 
   // Bad commands
   //
   SETMAXIMUMTALKERSCMD_BADPARAMTALKERCOUNTINVALID("SetMaximumTalkersCmd.badParamTalkerCountInvalid"),
   /**
    * The command keys follow the same Prefix.entry form. Java requires unique constant names, but
    * nothing checks that key strings are unique, so two constants given one key would return the
    * same string from propName.
    */
   SETMAXIMUMTALKERSCMD_BADRESULTERROROCCURRED("SetMaximumTalkersCmd.badResultErrorOccurred"),
   STOPAUDIOCMD_BADCONTEXTCANNOTSTOP("StopAudioCmd.badContextCannotStop"),
   TRANSMITAUDIOCMD_BADCONTEXTCANNOTTRANSMIT("TransmitAudioCmd.badContextCannotTransmit"),
   
   //
   // Audio Publisher
   //
   AUDIOPUBLISHER_DISPLAYNAME("AudioPublisher.displayName"),
   AUDIOPUBLISHER_ICON("AudioPublisher.icon"),
   
   // Types
   AUDIOPUBLISHER_TYPE_MIC_ON("AudioPublisher.type.micOn"),
   /**
    * These keys add a third segment, "type", between the prefix and the entry, as in
    * "AudioPublisher.type.micOn"; any number of dotted segments is stored as given.
    */
   AUDIOPUBLISHER_TYPE_MIC_OFF("AudioPublisher.type.micOff"),
   AUDIOPUBLISHER_TYPE_USER_TALKING("AudioPublisher.type.userTalking"),

   //
   // Alert Names
   //
   AUDIOPUBLISHER_MIC_ON("AudioPublisher.MicOn"),
   AUDIOPUBLISHER_MIC_OFF("AudioPublisher.MicOff"),
   AUDIOPUBLISHER_TYPE_TALK_ENABLED("AudioPublisher.type.talkEnabled"),
   AUDIOPUBLISHER_TYPE_TALK_DISABLED("AudioPublisher.type.talkDisabled"),
   
   /**
    * Message keys put "message" as the final segment, as in "AudioPublisher.talkEnabled.message".
    */
   AUDIOPUBLISHER_TALK_ENABLED_MESSAGE("AudioPublisher.talkEnabled.message"),
   /**
    * The semicolon after this constant ends the constant list. A new constant must go before it,
    * and inserting one in the middle shifts ordinal() for every later constant and changes the
    * order returned by values().
    */
   AUDIOPUBLISHER_TALK_DISABLED_MESSAGE("AudioPublisher.talkDisabled.message");
   
   /**
    * Holds the key passed to the constructor. It stays null for a constant built through the
    * no-argument constructor, and propName reads null as "use the constant name".
    */
   private String propertyName;

   /**
    * Leaves propertyName null. A constant declared as just FOO, with no argument, would make
    * propName return "FOO".
    */
   StringsProperties()
   {
   }


   /**
    * Stores the key as given, with no check. Passing null behaves like the no-argument form, since
    * only null triggers the fallback in propName.
    */
   StringsProperties(String propName)
   {
      propertyName = propName;
   }


   /**
    * Returns the stored key when present, otherwise name(). For example, AUDIOBEAN_TALK.propName()
    * returns "AudioBean.talk", not "AUDIOBEAN_TALK". name() itself is final in Enum, so it still
    * gives the constant name whatever key was stored.
    */
   public String propName()
   {
      // The null test is the only branch. It is what lets the two constructors share this one
      // method: a set key wins, and an unset one falls back to the identifier.
      return (propertyName == null) ?
             name() : propertyName;
   }
}
