/*
 * Declares a fixed list of constants, each bound through its one-argument constructor to a dotted
 * key string held in propertyName. propName() hands that string back and falls back to name() only
 * when no string was stored. Every constant shown passes a key, so this list is the whole mapping
 * from identifier to key. Most keys are a first segment such as AudioBean or AudioSetupWizard, a
 * dot, and a camel-case entry. Some add a third segment such as accessibleName. propertyName is
 * private and set only in a constructor, so no key changes after the constants are built.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.util.PropertiesEnum;

/**
 * Maps each identifier to the dotted key string that propName() returns. The key is the string
 * argument, not the constant name, so renaming a constant leaves its key unchanged while editing
 * the string changes it.
 */
public enum StringsProperties implements PropertiesEnum
{
	/**
	 * Declaration order fixes ordinal() and the order of values(). Inserting a constant in the
	 * middle shifts every later ordinal, so anything that stores or compares ordinals changes with
	 * it.
	 */
	AUDIOBEAN_AUDIOSETUPERRORCAP("AudioBean.audioSetupErrorCap"),
	AUDIOBEAN_MAXTALKERSMSG("AudioBean.maxTalkersMsg"),
	/**
	 * This key has two segments ("AudioBean.maxTalkersAccessibleDescription"), unlike the
	 * three-segment ".accessibleName" keys. The identifier suffix does not tell which form the key
	 * takes.
	 */
	AUDIOBEAN_MAXTALKERS_ACCESSIBLE_DESC("AudioBean.maxTalkersAccessibleDescription"),
	AUDIOBEAN_CONFIRMSPKRMUTE("AudioBean.confirmSpkrMute"),
	AUDIOBEAN_CONFIRMSPKRUNMUTE("AudioBean.confirmSpkrUnmute"),
	/**
	 * An icon key such as 'AudioBean.decIcon' is followed by a separate constant whose key appends
	 * '.accessibleName'. The two are independent entries, so adding a new icon constant does not
	 * create its companion; that needs its own line.
	 */
	AUDIOBEAN_DECICON("AudioBean.decIcon"),
	/**
	 * Identifiers join the key's segments with underscores and upper-case them.
	 * "AudioBean.decIcon.accessibleName" becomes AUDIOBEAN_DECICON_ACCESSIBLENAME, while the key
	 * keeps its mixed case.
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
	AUDIOBEAN_SWITCHTOTELECONFERENCETITLE("AudioBean.switchToTeleconferenceTitle"),
	AUDIOBEAN_SWITCHTOTELECONFERENCENOINFOMSG("AudioBean.switchToTeleconferenceNoInfoMsg"),
	AUDIOBEAN_SWITCHTOTELECONFERENCECHAIRMSG("AudioBean.switchToTeleconferenceChairMsg"),
	AUDIOBEAN_SWITCHTOTELECONFERENCEPARTICIPANTMSG("AudioBean.switchToTeleconferenceParticipantMsg"),
	AUDIOBEAN_SWITCHTOVOIPTITLE("AudioBean.switchToVoipTitle"),
	AUDIOBEAN_SWITCHTOVOIPCHAIRMSG("AudioBean.switchToVoipChairMsg"),
	AUDIOBEAN_SWITCHTOVOIPPARTICIPANTMSG("AudioBean.switchToVoipParticipantMsg"),
	AUDIOBEAN_SWITCHTOVOIPNOPHONEMSG("AudioBean.switchToVoipNoPhoneMsg"),
	AUDIOBEAN_PHONEWITHPIN("AudioBean.phoneWithPin"),
	AUDIOBEAN_PHONENOPIN("AudioBean.phoneNoPin"),
	AUDIOBEAN_HTMLPHONEWITHPIN("AudioBean.htmlPhoneWithPin"),
	AUDIOBEAN_HTMLPHONENOPIN("AudioBean.htmlPhoneNoPin"),
	AUDIOBEAN_TALK("AudioBean.talk"),
	/**
	 * 'AudioBean.talk', 'AudioBean.talkPlain' and 'AudioBean.talkWithKeystroke' share a prefix but
	 * are three unrelated keys. The key string has no structure beyond its dots, so 'talk' is not
	 * a parent of 'talkPlain'.
	 */
	AUDIOBEAN_TALKPLAIN("AudioBean.talkPlain"),
	AUDIOBEAN_TALKWITHKEYSTROKE("AudioBean.talkWithKeystroke"),
	AUDIOBEAN_TALKTIP("AudioBean.talkTip"),
	/**
	 * The identifier abbreviates here while the key does not: AUDIOBEAN_ACCESSIBLE_SPKR_LEVEL maps
	 * to "accessible.speakerLevel". A key cannot be rebuilt mechanically from the identifier.
	 */
	AUDIOBEAN_ACCESSIBLE_TALK("AudioBean.accessible.talk"),
	AUDIOBEAN_ACCESSIBLE_MIKE_LEVEL("AudioBean.accessible.mikeLevel"),
	AUDIOBEAN_ACCESSIBLE_SPKR_LEVEL("AudioBean.accessible.speakerLevel"),
	AUDIOBEAN_TALKICON("AudioBean.talkIcon"),
	AUDIOBEAN_TALKICON_ACCESSIBLENAME("AudioBean.talkIcon.accessibleName"),
	AUDIOBEAN_TALKINGTIP("AudioBean.talkingTip"),
	AUDIOBEAN_OTHERTALKINGTIP("AudioBean.otherTalkingTip"),
	AUDIOBEAN_TELEPHONEICON("AudioBean.telephoneIcon"),
	AUDIOBEAN_TELEPHONEICON_ACCESSIBLENAME("AudioBean.telephoneIcon.accessibleName"),
	AUDIOBEAN_TELEPHONETALKINGTIP("AudioBean.telephoneTalkingTip"),
	AUDIOBEAN_TELEPHONEMODEMSG("AudioBean.telephoneModeMsg"),
	AUDIOBEAN_TELEPHONEMODENOINFOMSG("AudioBean.telephoneModeNoInfoMsg"),
	AUDIOBEAN_TELEPHONEMODEICON("AudioBean.telephoneModeIcon"),
	AUDIOBEAN_TELEPHONEMODEICON_ACCESSIBLENAME("AudioBean.telephoneModeIcon.accessibleName"),
	AUDIOBEAN_VOIPMODEMSG("AudioBean.voipModeMsg"),
	AUDIOBEAN_VOIPMODEICON("AudioBean.voipModeIcon"),
	AUDIOBEAN_VOIPMODEICON_ACCESSIBLENAME("AudioBean.voipModeIcon.accessibleName"),
	AUDIOBEAN_VOIPMODEWARNICON("AudioBean.voipModeWarnIcon"),
	AUDIOBEAN_VOIPMODEWARNICON_ACCESSIBLENAME("AudioBean.voipModeWarnIcon.accessibleName"),
	AUDIOBEAN_UNMUTESELECTEDTALKERSSPKRS("AudioBean.unmuteSelectedTalkersSpkrs"),
	AUDIOBEAN_WAITFORLISTENERS("AudioBean.waitForListeners"),
	AUDIOBEAN_WAITFORSELECTEDLISTENERS("AudioBean.waitForSelectedListeners"),
	/**
	 * The first segment switches here from AudioBean to AudioEngine. In this leading run each
	 * group follows the last with no blank line between them.
	 */
	AUDIOENGINE_BACKLOGMSG("AudioEngine.backlogMsg"),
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
	AUDIOMODULE_AUDIOACCESSICON("AudioModule.audioAccessIcon"),
	AUDIOMODULE_AUDIOACCESSICON_ACCESSIBLENAME("AudioModule.audioAccessIcon.accessibleName"),
	AUDIOMODULE_AUDIOACTIVEICON("AudioModule.audioActiveIcon"),
	AUDIOMODULE_AUDIOACTIVEICON_ACCESSIBLENAME("AudioModule.audioActiveIcon.accessibleName"),
	AUDIOMODULE_AUDIOTOOLICON("AudioModule.audioToolIcon"),
	AUDIOMODULE_AUDIOTOOLICON_ACCESSIBLENAME("AudioModule.audioToolIcon.accessibleName"),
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
	AUDIOMODULE_AUXMIKEICON("AudioModule.auxMikeIcon"),
	AUDIOMODULE_AUXMIKEICON_ACCESSIBLENAME("AudioModule.auxMikeIcon.accessibleName"),
	/**
	 * Here the identifier spells ACCESSIBLEDESCRIPTION in full and the key has three segments. It
	 * is the counterpart of the shortened _ACCESSIBLE_DESC identifier in AudioBean, whose key has
	 * only two segments.
	 */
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
	AUDIOMODULE_MODULETITLE("AudioModule.moduleTitle"),
	/**
	 * The identifier has no ICON word, yet this key still gets '.accessibleName' and
	 * '.accessibleDescription' companions, so those companions are not limited to keys ending in
	 * Icon.
	 */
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
	 * The key is 'setUpAudio' with a capital U, while AUDIOSETUPWIZARD_SETUPAUDIO maps to
	 * 'setupAudio'. Upper-casing makes both identifiers end in SETUPAUDIO, so the identifier
	 * cannot show which spelling its key uses.
	 */
	AUDIOMODULE_SETUPAUDIO("AudioModule.setUpAudio"),
	AUDIOMODULE_TALKHOTKEYDESC("AudioModule.talkHotKeyDesc"),
	AUDIOSETUPWIZARD_TITLE("AudioSetupWizard.title"),
	AUDIOSETUPWIZARD_CANCELBTNLABEL("AudioSetupWizard.cancelBtnLabel"),
	AUDIOSETUPWIZARD_CHECKPLAYTEXT("AudioSetupWizard.checkPlayText"),
	AUDIOSETUPWIZARD_CHECKPLAYTITLE("AudioSetupWizard.checkPlayTitle"),
	AUDIOSETUPWIZARD_CHECKREPLAYTEXT("AudioSetupWizard.checkReplayText"),
	AUDIOSETUPWIZARD_CHECKREPLAYTITLE("AudioSetupWizard.checkReplayTitle"),
	AUDIOSETUPWIZARD_ERRORCAP("AudioSetupWizard.errorCap"),
	AUDIOSETUPWIZARD_FINALETEXT("AudioSetupWizard.finaleText"),
	AUDIOSETUPWIZARD_FINALETITLE("AudioSetupWizard.finaleTitle"),
	AUDIOSETUPWIZARD_HELPPLAYTEXTDYNAMIC("AudioSetupWizard.helpPlayTextDynamic"),
	AUDIOSETUPWIZARD_HELPPLAYTEXTSTATIC("AudioSetupWizard.helpPlayTextStatic"),
	AUDIOSETUPWIZARD_HELPPLAYTITLE("AudioSetupWizard.helpPlayTitle"),
	AUDIOSETUPWIZARD_HELPRECORDTEXTDYNAMIC("AudioSetupWizard.helpRecordTextDynamic"),
	AUDIOSETUPWIZARD_HELPRECORDTEXTSTATIC("AudioSetupWizard.helpRecordTextStatic"),
	AUDIOSETUPWIZARD_HELPRECORDTITLE("AudioSetupWizard.helpRecordTitle"),
	AUDIOSETUPWIZARD_MIKERELFAILMSG("AudioSetupWizard.mikeRelFailMsg"),
	AUDIOSETUPWIZARD_MIKEREQFAILMSG("AudioSetupWizard.mikeReqFailMsg"),
	AUDIOSETUPWIZARD_NOBTNLABEL("AudioSetupWizard.noBtnLabel"),
	AUDIOSETUPWIZARD_OKBTNLABEL("AudioSetupWizard.okBtnLabel"),
	AUDIOSETUPWIZARD_PLAYBTNICON("AudioSetupWizard.playBtnIcon"),
	AUDIOSETUPWIZARD_PLAYBTNICON_ACCESSIBLENAME("AudioSetupWizard.playBtnIcon.accessibleName"),
	AUDIOSETUPWIZARD_PLAYBTNLABEL("AudioSetupWizard.playBtnLabel"),
	AUDIOSETUPWIZARD_PLAYTEXT("AudioSetupWizard.playText"),
	AUDIOSETUPWIZARD_PLAYTITLE("AudioSetupWizard.playTitle"),
	AUDIOSETUPWIZARD_RECORDBTNICON("AudioSetupWizard.recordBtnIcon"),
	AUDIOSETUPWIZARD_RECORDBTNICON_ACCESSIBLENAME("AudioSetupWizard.recordBtnIcon.accessibleName"),
	AUDIOSETUPWIZARD_RECORDBTNLABEL("AudioSetupWizard.recordBtnLabel"),
	AUDIOSETUPWIZARD_RECORDBTNWAITLABEL("AudioSetupWizard.recordBtnWaitLabel"),
	AUDIOSETUPWIZARD_RECORDTEXT("AudioSetupWizard.recordText"),
	AUDIOSETUPWIZARD_RECORDTITLE("AudioSetupWizard.recordTitle"),
	AUDIOSETUPWIZARD_REPLAYTEXT("AudioSetupWizard.replayText"),
	AUDIOSETUPWIZARD_REPLAYTITLE("AudioSetupWizard.replayTitle"),
	AUDIOSETUPWIZARD_SELECTINPUTTITLE("AudioSetupWizard.selectInputTitle"),
	AUDIOSETUPWIZARD_SELECTOUTPUTTITLE("AudioSetupWizard.selectOutputTitle"),
	AUDIOSETUPWIZARD_SETUPAUDIO("AudioSetupWizard.setupAudio"),
	AUDIOSETUPWIZARD_SETUPAUDIOBACKUP("AudioSetupWizard.setupAudioBackup"),
	AUDIOSETUPWIZARD_STOPBTNICON("AudioSetupWizard.stopBtnIcon"),
	AUDIOSETUPWIZARD_STOPBTNICON_ACCESSIBLENAME("AudioSetupWizard.stopBtnIcon.accessibleName"),
	AUDIOSETUPWIZARD_STOPBTNLABEL("AudioSetupWizard.stopBtnLabel"),
	AUDIOSETUPWIZARD_TRYAGAINBTNLABEL("AudioSetupWizard.tryAgainBtnLabel"),
	AUDIOSETUPWIZARD_YESBTNLABEL("AudioSetupWizard.yesBtnLabel"),
	AUDIOSETUPWIZARD_NARROWRANGE("AudioSetupWizard.narrowRange"),
	AUDIOSETUPWIZARD_WIDERANGE("AudioSetupWizard.wideRange"),
	AUDIOSYSTEM_ERRORTITLE("AudioSystem.errorTitle"),
	AUDIOSYSTEM_QUERYTITLE("AudioSystem.queryTitle"),
	AUDIOSYSTEM_WARNINGTITLE("AudioSystem.warningTitle"),
	BROWSERAUDIOSUPPORT_THINCLIENTICON("BrowserAudioSupport.thinClientIcon"),
	BROWSERAUDIOSUPPORT_THINCLIENTICON_ACCESSIBLENAME("BrowserAudioSupport.thinClientIcon.accessibleName"),
	/**
	 * MicrophoneSettings keys begin here. The later echoCancellationBox, refreshBtnName and
	 * webrtcGainControlBox entries share this prefix but sit at the end of the list, so their
	 * ordinals do not follow these.
	 */
	MICROPHONESETTINGS_TITLE("MicrophoneSettings.title"),
	MICROPHONESETTINGS_GAINCONTROLBOX("MicrophoneSettings.gainControlBox"),
	MICROPHONESETTINGS_PEAKLIMITERBOX("MicrophoneSettings.peakLimiterBox"),
	/**
	 * The same words as 'AudioSetupWizard.narrowRange', under a different first segment and with a
	 * Button suffix, form a distinct key. The two constants return different strings.
	 */
	MICROPHONESETTINGS_NARROWRANGEBUTTON("MicrophoneSettings.narrowRangeButton"),
	MICROPHONESETTINGS_WIDERANGEBUTTON("MicrophoneSettings.wideRangeButton"),
	MICROPHONESETTINGS_TRANSMITSILENCEBOX("MicrophoneSettings.transmitSilenceBox"),
	MICROPHONESETTINGS_TRANSMITSILENCETEXT("MicrophoneSettings.transmitSilenceText"),
	MICROPHONESETTINGS_SAMPLERATELABEL("MicrophoneSettings.sampleRateLabel"),
	MICROPHONESETTINGS_SAMPLERATETEXT("MicrophoneSettings.sampleRateText"),
	MICROPHONESETTINGS_BOOSTBOX("MicrophoneSettings.boostBox"),
	SPEAKERSETTINGS_TITLE("SpeakerSettings.title"),
	SPEAKERSETTINGS_MUTESPEAKERSBOX("SpeakerSettings.muteSpeakersBox"),
	/**
	 * 'SpeakerSettings.sampleRateLabel' and 'MicrophoneSettings.sampleRateLabel' differ only in
	 * their first segment. That segment alone keeps the two keys, and the two identifiers, apart.
	 */
	SPEAKERSETTINGS_SAMPLERATELABEL("SpeakerSettings.sampleRateLabel"),
	SPEAKERSETTINGS_SAMPLERATETEXT("SpeakerSettings.sampleRateText"),

	/**
	 * Keys from here on are grouped by the text before the first dot. Blank lines only separate
	 * groups and carry no meaning.
	 */
	AUDIOINFOCOLUMN_COLUMNTOOLTIP("AudioInfoColumn.columnTooltip"),
	AUDIOINFOCOLUMN_COLUMNTOOLTIPCHAIR("AudioInfoColumn.columnTooltipChair"),

	/**
	 * The full first segment is repeated in the identifier, so each of these names runs to two
	 * long upper-case halves joined by one underscore.
	 */
	PARTICIPANTKEEPTELECONFERENCEALWAYSFIRST_KEEPTELECONFERENCEONTOP("ParticipantKeepTeleconferenceAlwaysFirst.keepTeleconferenceOnTop"),
	PARTICIPANTKEEPTELECONFERENCEALWAYSFIRST_KEEPTELECONFERENCEONTOPDESC("ParticipantKeepTeleconferenceAlwaysFirst.keepTeleconferenceOnTopDesc"),
	PARTICIPANTKEEPTELECONFERENCEALWAYSLAST_KEEPTELECONFERENCEONBOTTOM("ParticipantKeepTeleconferenceAlwaysLast.keepTeleconferenceOnBottom"),
	PARTICIPANTKEEPTELECONFERENCEALWAYSLAST_KEEPTELECONFERENCEONBOTTOMDESC("ParticipantKeepTeleconferenceAlwaysLast.keepTeleconferenceOnBottomDesc"),
	PARTICIPANTKEEPTELECONFERENCEFIRSTWHENMUTED_KEEPTELECONFERENCEONTOPWHENMUTED("ParticipantKeepTeleconferenceFirstWhenMuted.keepTeleconferenceOnTopWhenMuted"),
	PARTICIPANTKEEPTELECONFERENCEFIRSTWHENMUTED_KEEPTELECONFERENCEONTOPWHENMUTEDDESC("ParticipantKeepTeleconferenceFirstWhenMuted.keepTeleconferenceOnTopWhenMutedDesc"),

	SETMAXIMUMTALKERSCMD_BADPARAMTALKERCOUNTINVALID("SetMaximumTalkersCmd.badParamTalkerCountInvalid"),
	SETMAXIMUMTALKERSCMD_BADRESULTERROROCCURRED("SetMaximumTalkersCmd.badResultErrorOccurred"),

	/**
	 * These two keys have different first segments, StopAudioCmd and TransmitAudioCmd, yet they
	 * share one block. A blank line therefore does not mark every change of first segment.
	 */
	STOPAUDIOCMD_BADCONTEXTCANNOTSTOP("StopAudioCmd.badContextCannotStop"),
	TRANSMITAUDIOCMD_BADCONTEXTCANNOTTRANSMIT("TransmitAudioCmd.badContextCannotTransmit"),
	
	AUDIOPUBLISHER_DISPLAYNAME("AudioPublisher.displayName"),
	AUDIOPUBLISHER_ICON("AudioPublisher.icon"),
	
	/**
	 * These keys use a ".type." middle segment. The AUDIOPUBLISHER_MIC_ON and
	 * AUDIOPUBLISHER_MIC_OFF keys just below omit it and capitalise the last segment, so they are
	 * separate entries.
	 */
	AUDIOPUBLISHER_TYPE_MIC_ON("AudioPublisher.type.micOn"),
	AUDIOPUBLISHER_TYPE_MIC_OFF("AudioPublisher.type.micOff"),
	AUDIOPUBLISHER_TYPE_USER_TALKING("AudioPublisher.type.userTalking"),
	AUDIOPUBLISHER_MIC_ON("AudioPublisher.MicOn"),
	AUDIOPUBLISHER_MIC_OFF("AudioPublisher.MicOff"),
	AUDIOPUBLISHER_TYPE_TALK_ENABLED("AudioPublisher.type.talkEnabled"),
	AUDIOPUBLISHER_TYPE_TALK_DISABLED("AudioPublisher.type.talkDisabled"),
	/**
	 * A key with a trailing ".message" segment. The matching identifier ends in _MESSAGE after the
	 * TALK_ENABLED or TALK_DISABLED part.
	 */
	AUDIOPUBLISHER_TALK_ENABLED_MESSAGE("AudioPublisher.talkEnabled.message"),
	AUDIOPUBLISHER_TALK_DISABLED_MESSAGE("AudioPublisher.talkDisabled.message"),
	/**
	 * More AudioBean keys, including these maxTalkers echo variants, come after the AudioPublisher
	 * group and not beside AUDIOBEAN_MAXTALKERSMSG. So values() does not return all AudioBean
	 * constants or all maxTalkers keys together.
	 */
	AUDIOBEAN_MAXTALKERSECHOOFFMSG("AudioBean.maxTalkersEchoOffMsg"),
	AUDIOBEAN_MAXTALKERSECHOONMSG("AudioBean.maxTalkersEchoOnMsg"),
	AUDIOBEAN_MIKEVOLUME("AudioBean.mikeVolume"),
	AUDIOBEAN_SPEAKERVOLUME("AudioBean.speakerVolume"),
	AUDIOBEAN_SWITCHTOVOIPCANCELBTNTXT("AudioBean.switchToVoipCancelBtnTxt"),
	AUDIOBEAN_SWITCHTOVOIPOKBTNTXT("AudioBean.switchToVoipOkBtnTxt"),
	AUDIOBEAN_TELECONFERENCINGMSG("AudioBean.teleconferencingMsg"),
	/**
	 * Each of these three PHONEMODE constants returns an 'audioModeVoip' key, and the three
	 * VOIPMODE ones below return 'audioModePhone' keys. propName() goes only by the string, so
	 * swapping either the identifiers or the strings changes which key a caller receives.
	 */
	AUDIOMODULE_PHONEMODE_ICON("AudioModule.audioModeVoipIcon"),
	AUDIOMODULE_PHONEMODE_PRESSED_ICON("AudioModule.audioModeVoipPressedIcon"),
	AUDIOMODULE_PHONEMODE_ROLLOVER_ICON("AudioModule.audioModeVoipRolloverIcon"),
	/**
	 * The mode word is reversed here too. For example, AUDIOMODULE_VOIPMODE_PRESSED_ICON yields
	 * 'AudioModule.audioModePhonePressedIcon'.
	 */
	AUDIOMODULE_VOIPMODE_ICON("AudioModule.audioModePhoneIcon"),
	AUDIOMODULE_VOIPMODE_PRESSED_ICON("AudioModule.audioModePhonePressedIcon"),
	AUDIOMODULE_VOIPMODE_ROLLOVER_ICON("AudioModule.audioModePhoneRolloverIcon"),
	/**
	 * Appending 'LegacyAddition' makes a sibling of 'AudioSetupWizard.recordText' and not a
	 * segment beneath it, because no dot separates the added words.
	 */
	AUDIOSETUPWIZARD_RECORDTEXTLEGACYADDITION("AudioSetupWizard.recordTextLegacyAddition"),
	MICROPHONESETTINGS_ECHOCANCELLATIONBOX("MicrophoneSettings.echoCancellationBox"),
	/**
	 * The identifier splits REFRESH_BTN_NAME into words, while the key runs them together as
	 * 'refreshBtnName'. Underscores inside a name do not stand for dots in the key.
	 */
	MICROPHONESETTINGS_REFRESH_BTN_NAME("MicrophoneSettings.refreshBtnName"),
	/**
	 * New constants appended after this one take the next ordinals without shifting any existing
	 * ones. 'webrtcGainControlBox' is a separate key from 'MicrophoneSettings.gainControlBox', not
	 * a variant of it.
	 */
	MICROPHONESETTINGS_WEBRTCGAINCONTROLBOX("MicrophoneSettings.webrtcGainControlBox"),
	/**
	 * The lone semicolon ends the constant list. Java requires it before the field and
	 * constructors that follow, and it lets the last constant keep a trailing comma.
	 */
	;

	/**
	 * Assigned only in the one-argument constructor. It stays null for a constant built with the
	 * no-argument one.
	 */
	private String propertyName;
	
	/**
	 * A constant declared without an argument leaves propertyName null, so propName() falls back
	 * to name() and its key becomes the upper-case identifier itself.
	 */
	private StringsProperties() {
		
	}
	
	/**
	 * The key is stored exactly as written. Case and segment structure are kept, so
	 * "AudioPublisher.MicOn" and "AudioPublisher.type.micOn" are distinct keys.
	 */
	private StringsProperties(String propName) {
		// The argument is stored without a null check. A constant built with null would behave
		// like one built with no argument, and propName() would return its name().
		propertyName = propName;
	}

	
	
	/**
	 * Returns the key string given to the constructor, or the constant's own name() when none was
	 * given. For every constant listed above a key is supplied, so the result is always that
	 * string. For example, AUDIOBEAN_ACCESSIBLE_SPKR_LEVEL yields
	 * "AudioBean.accessible.speakerLevel", not its identifier.
	 */
	public String propName() {
		// The result is never null, because an enum constant's name() is never null. A
		// hypothetical constant FOO_BAR built without a key would yield 'FOO_BAR', with no dot at
		// all.
		return (propertyName == null ? name() : propertyName);
	}
}
