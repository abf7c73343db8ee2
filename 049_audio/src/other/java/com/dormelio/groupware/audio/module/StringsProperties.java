/*
 * Maps each constant to a fixed text key and hands that key out through propName, so callers can
 * name a string by constant rather than by literal text. Constants are grouped by the part of the
 * key before its first dot, such as AudioBean, AudioEngine, AudioModule and AudioSetupWizard, with
 * blank lines between groups. Every constant listed passes its key to the one-argument
 * constructor, which stores it in propertyName. propName returns that stored text and falls back
 * to the constant's own name only when nothing was stored. No field changes after the constants
 * are built.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties implements PropertiesEnum
{
	/**
	 * Most constant names are the key upper-cased with each dot turned into an underscore, so
	 * AudioBean.audioSetupErrorCap becomes AUDIOBEAN_AUDIOSETUPERRORCAP. propName returns the key,
	 * not the constant name, so renaming a constant leaves its key unchanged, while editing the
	 * quoted text changes the key.
	 */
	AUDIOBEAN_AUDIOSETUPERRORCAP("AudioBean.audioSetupErrorCap"),
	AUDIOBEAN_MAXTALKERSMSG("AudioBean.maxTalkersMsg"),
	AUDIOBEAN_CONFIRMSPKRMUTE("AudioBean.confirmSpkrMute"),
	AUDIOBEAN_CONFIRMSPKRUNMUTE("AudioBean.confirmSpkrUnmute"),
	AUDIOBEAN_DECICON("AudioBean.decIcon"),
	/**
	 * A key with an .accessibleName suffix sits right after the key it extends, here
	 * AudioBean.decIcon, and its constant takes a matching _ACCESSIBLENAME suffix.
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
	AUDIOBEAN_REMOTEMODECHANGEVOIPTIP("AudioBean.remoteModeChangeVoIPTip"),
	AUDIOBEAN_REMOTEMODECHANGETELEPHONE("AudioBean.remoteModeChangeTelephone"),
	AUDIOBEAN_REMOTEMODECHANGETELEPHONETIP("AudioBean.remoteModeChangeTelephoneTip"),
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
	 * The teleconference switch keys pair a title with NoInfo, Chair and Participant messages. The
	 * VoIP switch keys below pair a title with Chair, Participant and NoPhone messages, so the two
	 * sets are not mirror images.
	 */
	AUDIOBEAN_SWITCHTOTELECONFERENCETITLE("AudioBean.switchToTeleconferenceTitle"),
	AUDIOBEAN_SWITCHTOTELECONFERENCENOINFOMSG("AudioBean.switchToTeleconferenceNoInfoMsg"),
	AUDIOBEAN_SWITCHTOTELECONFERENCECHAIRMSG("AudioBean.switchToTeleconferenceChairMsg"),
	AUDIOBEAN_SWITCHTOTELECONFERENCEPARTICIPANTMSG("AudioBean.switchToTeleconferenceParticipantMsg"),
	AUDIOBEAN_SWITCHTOVOIPTITLE("AudioBean.switchToVoipTitle"),
	AUDIOBEAN_SWITCHTOVOIPCHAIRMSG("AudioBean.switchToVoipChairMsg"),
	AUDIOBEAN_SWITCHTOVOIPPARTICIPANTMSG("AudioBean.switchToVoipParticipantMsg"),
	AUDIOBEAN_SWITCHTOVOIPNOPHONEMSG("AudioBean.switchToVoipNoPhoneMsg"),
	/**
	 * There are two plain and two Html phone keys, each in a WithPin and a NoPin form. Which one
	 * applies is chosen by the caller, not by this enum.
	 */
	AUDIOBEAN_PHONEWITHPIN("AudioBean.phoneWithPin"),
	AUDIOBEAN_PHONENOPIN("AudioBean.phoneNoPin"),
	AUDIOBEAN_HTMLPHONEWITHPIN("AudioBean.htmlPhoneWithPin"),
	AUDIOBEAN_HTMLPHONENOPIN("AudioBean.htmlPhoneNoPin"),
	AUDIOBEAN_TALK("AudioBean.talk"),
	AUDIOBEAN_TALKPLAIN("AudioBean.talkPlain"),
	AUDIOBEAN_TALKWITHKEYSTROKE("AudioBean.talkWithKeystroke"),
	AUDIOBEAN_TALKTIP("AudioBean.talkTip"),
	/**
	 * These three accessible keys break the usual naming rule. AUDIOBEAN_ACCESSIBLE_MIKE_LEVEL
	 * puts an underscore inside mikeLevel, and AUDIOBEAN_ACCESSIBLE_SPKR_LEVEL maps to
	 * AudioBean.accessible.speakerLevel, so the key can't be rebuilt from the constant name here.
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
	 * Ordinals keep counting through the whole list, and blank lines between groups have no effect
	 * on them. The AudioBean group holds 83 constants, numbered 0 to 82, so AUDIOENGINE_BACKLOGMSG
	 * has ordinal 83. Inserting a constant above any point shifts the ordinal of every constant
	 * after it.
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

	/**
	 * Some AudioModule icons carry both an .accessibleName and an .accessibleDescription key, as
	 * auxMikeIcon does with three entries. Others, such as audioAccessIcon, have only a name key.
	 */
	AUDIOMODULE_AUDIOACCESSICON("AudioModule.audioAccessIcon"),
	AUDIOMODULE_AUDIOACCESSICON_ACCESSIBLENAME("AudioModule.audioAccessIcon.accessibleName"),
	AUDIOMODULE_AUDIOACTIVEICON("AudioModule.audioActiveIcon"),
	AUDIOMODULE_AUDIOACTIVEICON_ACCESSIBLENAME("AudioModule.audioActiveIcon.accessibleName"),
	AUDIOMODULE_AUDIOTOOLICON("AudioModule.audioToolIcon"),
	AUDIOMODULE_AUDIOTOOLICON_ACCESSIBLENAME("AudioModule.audioToolIcon.accessibleName"),
	AUDIOMODULE_ADJUSTMIKEGAIN("AudioModule.adjustMikeGain"),
	AUDIOMODULE_ADJUSTMIKEGAINDOWN("AudioModule.adjustMikeGainDown"),
	AUDIOMODULE_ADJUSTMIKEGAINDOWNTIP("AudioModule.adjustMikeGainDownTip"),
	AUDIOMODULE_ADJUSTMIKEGAINUP("AudioModule.adjustMikeGainUp"),
	AUDIOMODULE_ADJUSTMIKEGAINUPTIP("AudioModule.adjustMikeGainUpTip"),
	AUDIOMODULE_ADJUSTSPKRVOLUME("AudioModule.adjustSpkrVolume"),
	AUDIOMODULE_ADJUSTSPKRVOLUMEDOWN("AudioModule.adjustSpkrVolumeDown"),
	AUDIOMODULE_ADJUSTSPKRVOLUMEDOWNTIP("AudioModule.adjustSpkrVolumeDownTip"),
	AUDIOMODULE_ADJUSTSPKRVOLUMEUP("AudioModule.adjustSpkrVolumeUp"),
	AUDIOMODULE_ADJUSTSPKRVOLUMEUPTIP("AudioModule.adjustSpkrVolumeUpTip"),
	AUDIOMODULE_AUDIOMODETELEPHONEMENUITEM("AudioModule.audioModeTelephoneMenuItem"),
	AUDIOMODULE_AUDIOMODETELEPHONEMENUTIP("AudioModule.audioModeTelephoneMenuTip"),
	AUDIOMODULE_AUDIOMODETELEPHONEBUTTONTIP("AudioModule.audioModeTelephoneButtonTip"),
	AUDIOMODULE_AUDIOMODEVOIPBUTTONTIP("AudioModule.audioModeVoipButtonTip"),
	AUDIOMODULE_AUDIOMODEVOIPMENUITEM("AudioModule.audioModeVoipMenuItem"),
	AUDIOMODULE_AUDIOMODEVOIPMENUTIP("AudioModule.audioModeVoipMenuTip"),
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
	AUDIOMODULE_INPUTSELECTTIP("AudioModule.inputSelectTip"),
	AUDIOMODULE_MENUTEXT("AudioModule.menuText"),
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
	AUDIOMODULE_OUTPUTSELECTTIP("AudioModule.outputSelectTip"),
	AUDIOMODULE_SETMAXTALKERS("AudioModule.setMaxTalkers"),
	AUDIOMODULE_SETMAXTALKERSTIP("AudioModule.setMaxTalkersTip"),
	/**
	 * The key keeps its camel case, setUpAudio, while the constant flattens it to SETUPAUDIO.
	 * AudioSetupWizard.setupAudio further down uses a lower-case u, so those two keys differ in
	 * case as well as in prefix.
	 */
	AUDIOMODULE_SETUPAUDIO("AudioModule.setUpAudio"),
	AUDIOMODULE_SETUPTIP("AudioModule.setUpTip"),
	AUDIOMODULE_TALKHOTKEYDESC("AudioModule.talkHotKeyDesc"),

	/**
	 * Most wizard steps have a Title and a Text key, such as checkPlayTitle and checkPlayText.
	 * Button labels and icons follow, and each icon is paired with an .accessibleName key.
	 */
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

	AUDIOSYSTEM_ERRORTITLE("AudioSystem.errorTitle"),
	AUDIOSYSTEM_QUERYTITLE("AudioSystem.queryTitle"),
	AUDIOSYSTEM_WARNINGTITLE("AudioSystem.warningTitle"),

	BROWSERAUDIOSUPPORT_THINCLIENTICON("BrowserAudioSupport.thinClientIcon"),
	BROWSERAUDIOSUPPORT_THINCLIENTICON_ACCESSIBLENAME("BrowserAudioSupport.thinClientIcon.accessibleName"),

	/**
	 * From here on, short groups begin with a title key and then list message and option keys
	 * under the same prefix. SampleRate, MicrophoneBoost, MuteSound, SilenceSuppression and ALC
	 * all follow this pattern.
	 */
	SAMPLERATE_TITLE("SampleRate.title"),
	SAMPLERATE_SAMPRATEMSG("SampleRate.sampRateMsg"),
	SAMPLERATE_SAMPRATEFORMIKE("SampleRate.sampRateForMike"),
	SAMPLERATE_SAMPRATEFORSPKR("SampleRate.sampRateForSpkr"),

	MICROPHONEBOOST_TITLE("MicrophoneBoost.title"),
	MICROPHONEBOOST_BOOSTMIKEGAINMSG("MicrophoneBoost.boostMikeGainMsg"),
	MICROPHONEBOOST_BOOSTMIKEGAIN("MicrophoneBoost.boostMikeGain"),

	MUTESOUND_TITLE("MuteSound.title"),
	/**
	 * MuteSound.muteWhenTalking and AudioBean.muteWhenTalking share a suffix but differ in prefix,
	 * so they are separate keys. Nothing in the enum rejects two constants with identical key
	 * text, and such constants would both resolve to one key.
	 */
	MUTESOUND_MUTEWHENTALKINGMSG("MuteSound.muteWhenTalkingMsg"),
	MUTESOUND_MUTEWHENTALKING("MuteSound.muteWhenTalking"),

	SILENCESUPPRESSION_TITLE("SilenceSuppression.title"),
	SILENCESUPPRESSION_SILENCESUPPRESSIONMSG("SilenceSuppression.silenceSuppressionMsg"),
	SILENCESUPPRESSION_SUPPRESSSILENCE("SilenceSuppression.suppressSilence"),

	/**
	 * ALC is an all-capital prefix, so its constants repeat it unchanged: ALC.agc becomes ALC_AGC.
	 */
	ALC_TITLE("ALC.title"),
	ALC_ALCMSG("ALC.alcMsg"),
	ALC_PEAKLIMIT("ALC.peakLimit"),
	ALC_AGC("ALC.agc"),

	/**
	 * The tooltip key has a second, Chair form beside the plain one, and the sort description key
	 * has only one form.
	 */
	AUDIOINFOCOLUMN_COLUMNTOOLTIP("AudioInfoColumn.columnTooltip"),
	AUDIOINFOCOLUMN_COLUMNTOOLTIPCHAIR("AudioInfoColumn.columnTooltipChair"),
	AUDIOINFOCOLUMN_SORTDESCRIPTION("AudioInfoColumn.sortDescription"),

	/**
	 * In each of the three participant-ordering pairs, the Desc key directly follows its base key.
	 * The constant names repeat the full prefix, which makes them long.
	 */
	PARTICIPANTKEEPTELECONFERENCEALWAYSFIRST_KEEPTELECONFERENCEONTOP("ParticipantKeepTeleconferenceAlwaysFirst.keepTeleconferenceOnTop"),
	PARTICIPANTKEEPTELECONFERENCEALWAYSFIRST_KEEPTELECONFERENCEONTOPDESC("ParticipantKeepTeleconferenceAlwaysFirst.keepTeleconferenceOnTopDesc"),

	PARTICIPANTKEEPTELECONFERENCEALWAYSLAST_KEEPTELECONFERENCEONBOTTOM("ParticipantKeepTeleconferenceAlwaysLast.keepTeleconferenceOnBottom"),
	PARTICIPANTKEEPTELECONFERENCEALWAYSLAST_KEEPTELECONFERENCEONBOTTOMDESC("ParticipantKeepTeleconferenceAlwaysLast.keepTeleconferenceOnBottomDesc"),

	PARTICIPANTKEEPTELECONFERENCEFIRSTWHENMUTED_KEEPTELECONFERENCEONTOPWHENMUTED("ParticipantKeepTeleconferenceFirstWhenMuted.keepTeleconferenceOnTopWhenMuted"),
	PARTICIPANTKEEPTELECONFERENCEFIRSTWHENMUTED_KEEPTELECONFERENCEONTOPWHENMUTEDDESC("ParticipantKeepTeleconferenceFirstWhenMuted.keepTeleconferenceOnTopWhenMutedDesc"),

	/**
	 * Each of the three command prefixes gets one or two bad-prefixed keys, and they end the list.
	 */
	SETMAXIMUMTALKERSCMD_BADPARAMTALKERCOUNTINVALID("SetMaximumTalkersCmd.badParamTalkerCountInvalid"),
	SETMAXIMUMTALKERSCMD_BADRESULTERROROCCURRED("SetMaximumTalkersCmd.badResultErrorOccurred"),

	STOPAUDIOCMD_BADCONTEXTCANNOTSTOP("StopAudioCmd.badContextCannotStop"),

	TRANSMITAUDIOCMD_BADCONTEXTCANNOTTRANSMIT("TransmitAudioCmd.badContextCannotTransmit"),
	/**
	 * The lone semicolon closes the constant list, and Java accepts the comma after the last
	 * constant. A new constant can be added just above this line in the same form as its
	 * neighbours.
	 */
	;

	/**
	 * Holds the key text for this constant. Only the one-argument constructor assigns it, and it
	 * stays null for a constant built with the no-argument constructor. It is read only by
	 * propName.
	 */
	private String propertyName;

	/**
	 * Leaves propertyName null. A constant declared without an argument, say FOO, would use this
	 * constructor, and propName would then return FOO as its key.
	 */
	private StringsProperties()
	{

	}

	/**
	 * Stores the given key as passed, with no check. A null argument leaves propertyName null, so
	 * propName falls back to name() just as it does after the no-argument constructor.
	 */
	private StringsProperties(String propName)
	{
		this.propertyName = propName;
	}

	/**
	 * Supplies the key that PropertiesEnum asks for: the stored text when there is one, otherwise
	 * the enum constant's name.
	 */
	@Override
	public String propName()
	{
		// For AUDIOBEAN_START the stored text is AudioBean.start, so that text is returned. name()
		// supplies the key only when propertyName is null, and since each constant is built once,
		// the result never changes between calls.
		return null != propertyName ? propertyName : name();
	}
}
