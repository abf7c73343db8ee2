/*
 * Maps each recorder string to the resource key used to look it up: callers hand a constant to
 * I18n.getString, which obtains the key through propName. Every constant shown supplies its key
 * explicitly, so no key depends on the Java constant name; that fallback applies only to a
 * constant built with the no-argument constructor.
 */
package com.dormelio.groupware.recorder.module;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties implements PropertiesEnum{

    RECORDERBEAN_RECORDINGICON ("RecorderBean.recordingIcon"),
    RECORDERBEAN_DISABLEDICON ("RecorderBean.disabledIcon"),
    RECORDERBEAN_BLANKICON ("RecorderBean.blankIcon"),
    RECORDERBEAN_RECORDICON ("RecorderBean.recordIcon"),
    RECORDERBEAN_PAUSEICON ("RecorderBean.pauseIcon"),
    
    /**
     * Read by the RecorderModule constructor, which registers the text as both the module title
     * and its mnemonic.
     */
    RECORDERMODULE_TITLE ("RecorderModule.title"),
    RECORDERBEAN_RECORDINGTIP ("RecorderBean.recordingTip"),
    RECORDERBEAN_PAUSEDTIP ("RecorderBean.pausedTip"),
    RECORDERBEAN_RECORDING ("RecorderBean.recording"),
    RECORDERBEAN_RECORD ("RecorderBean.record"),
    RECORDERBEAN_RECORDONTIP ("RecorderBean.recordOnTip"),
	RECORDERBEAN_RECORDOFFTIP ("RecorderBean.recordOffTip"),
	RECORDERBEAN_CLEARMENU ("RecorderBean.clearMenu"),
	RECORDERBEAN_CLEARCONFIRM ("RecorderBean.clearConfirm"),
	RECORDERBEAN_CLEARCONFIRMTITLE ("RecorderBean.clearConfirmTitle"),
	RECORDERBEAN_CLEARFAILED ("RecorderBean.clearFailed"),
	RECORDERBEAN_CLEARFAILEDTITLE ("RecorderBean.clearFailedTitle"),
	RECORDERBEAN_ADDINDEXMENUITEM ("RecorderBean.addIndexMenuItem"),
	RECORDERBEAN_ADDINDEXINPUTTITLE ("RecorderBean.addIndexInputTitle"),
	RECORDERBEAN_ADDINDEXINPUTMSG ("RecorderBean.addIndexInputMsg"),
	RECORDERBEAN_STARTCONFIRM ("RecorderBean.startConfirm"),
	RECORDERBEAN_STARTCONFIRMTITLE ("RecorderBean.startConfirmTitle"),
	RECORDERBEAN_STOPCONFIRM ("RecorderBean.stopConfirm"),
	RECORDERBEAN_STOPCONFIRMTITLE ("RecorderBean.stopConfirmTitle"),
	RECORDERBEAN_PRERELEASEMSG ("RecorderBean.prereleaseMsg"),
	RECORDERBEAN_PRERELEASETITLE ("RecorderBean.prereleaseTitle"),
	RECORDERBEAN_STARTRECORDINGTEXT ("RecorderBean.startRecordingText"),
	RECORDERBEAN_STARTRECORDINGDESCRIPTION ("RecorderBean.startRecordingDescription"),
	RECORDERBEAN_STARTRECORDINGAUDIO ("RecorderBean.startRecordingAudio"),
	RECORDERBEAN_STARTRECORDINGAUDIOBACKUP ("RecorderBean.startRecordingAudioBackup"),
	RECORDERBEAN_STOPRECORDINGTEXT ("RecorderBean.stopRecordingText"),
	RECORDERBEAN_STOPRECORDINGDESCRIPTION ("RecorderBean.stopRecordingDescription"),
	RECORDERBEAN_STOPRECORDINGAUDIO ("RecorderBean.stopRecordingAudio"),
	RECORDERBEAN_STOPRECORDINGAUDIOBACKUP ("RecorderBean.stopRecordingAudioBackup"),
	RECORDERBEAN_RECORDINGINPROGRESSTEXT ("RecorderBean.recordingInProgressText"),
	RECORDERBEAN_RECORDINGINPROGRESSDESCRIPTION ("RecorderBean.recordingInProgressDescription"),
	RECORDERBEAN_RECORDINGINPROGRESSAUDIO ("RecorderBean.recordingInProgressAudio"),
	RECORDERBEAN_RECORDINGINPROGRESSAUDIOBACKUP ("RecorderBean.recordingInProgressAudioBackup"),
	RECORDERBEAN_DONTFORGETTOSTARTRECORDINGTITLE ("RecorderBean.dontForgetToStartRecordingTitle"),
	RECORDERBEAN_RECORDINGNOTSTARTEDREMINDER ("RecorderBean.recordingNotStartedReminder"),
	RECORDERBEAN_STARTRECORDINGBUTTONLABEL ("RecorderBean.startRecordingButtonLabel"),
	RECORDERBEAN_CLOSEBUTTONLABEL ("RecorderBean.closeButtonLabel"),
	RECORDERBEAN_DONTASKMETHISAGAIN ("RecorderBean.dontAskMeThisAgain"),
	/**
	 * Failure texts for the commands: the entry-name key is thrown for a null or empty index name,
	 * the not-recording key by both the pause and add-index commands, and the already-recording
	 * key by the start command.
	 */
	ADDRECORDINGINDEXENTRYCMD_BADPARAMENTRYNAMENOTSET ("AddRecordingIndexEntryCmd.badParamEntryNameNotSet"),
	RECORDINGCMD_BADCONTEXTNOTRECORDING ("RecordingCmd.badContextNotRecording"),
	RECORDINGCMD_BADCONTEXTALREADYRECORDING ("RecordingCmd.badContextAlreadyRecording"),

	REMINDERPREFSPANEL_TITLE ("ReminderPrefsPanel.title"),
	/**
	 * The text is formatted with one argument, the moderator label that
	 * RecReminderPrefsPanel.populate fetches from the client list.
	 */
	REMINDERPREFSPANEL_REMINDTORECORD ("ReminderPrefsPanel.remindToRecord"),
	RECORDERMODULE_PREFTITLE ("RecorderModule.prefTitle"),
	
	/**
	 * Publisher display name and the two message-type labels read by RecorderPublisher when it
	 * builds its metadata.
	 */
	RECORDERPUBLISHER_DISPLAYNAME ("RecorderPublisher.displayName"),
	RECORDERPUBLISHER_ICON ("RecorderPublisher.icon"),
	RECORDERPUBLISHER_TYPE_STARTED ("RecorderPublisher.type.started"),
    RECORDERPUBLISHER_TYPE_PAUSED ("RecorderPublisher.type.paused"),
	
	/**
	 * Message bodies chosen by RecorderPublisher.sendRecorderStatusMessage: the started text when
	 * its flag is true, the paused text when false.
	 */
	RECORDERBEAN_RECORDING_STARTED_MESSAGE ("RecorderBean.recordingStartedMessage"),
	RECORDERBEAN_RECORDING_PAUSED_MESSAGE ("RecorderBean.recordingPausedMessage");

    /**
     * Stays null only for a constant built with the no-argument constructor.
     */
    private String propertyName;

    private StringsProperties (){}
    private StringsProperties (String propName){
        propertyName = propName;
    }

    @Override
    public String propName (){
        // For example, RECORDERMODULE_TITLE yields "RecorderModule.title"; a constant without a
        // key would yield its own name instead.
        return ((propertyName == null) ? this.name () : propertyName);
    }
}
