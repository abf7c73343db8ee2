/*
 * Lists the resource keys for every localized command word, parameter word and user message of the
 * accessible CLI, so callers pass an enum constant to I18n rather than a raw key string. Each
 * constant holds its key, and propName returns it for the lookup.
 */
package com.dormelio.groupware.activity.accessibility;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties implements PropertiesEnum {
	/**
	 * Each constant's argument is the exact key looked up in the strings resource. It must match
	 * the resource entry character for character, including its spelling. Changing a key here
	 * without changing the resource alters the words a user types or the messages shown. Several
	 * constants here are not read by AccessibleCLI's handlers, and adding one has no effect until
	 * some code looks it up.
	 */
	ACCESSIBLECLI_HANDCOMMAND("AccessibleCLI.handCommand"), ACCESSIBLECLI_HANDUPPARAMETER(
			"AccessibleCLI.handUpParameter"), ACCESSIBLECLI_HANDDOWNPARAMETER(
			"AccessibleCLI.handDownParameter"), ACCESSIBLECLI_STATUSCOMMAND(
			"AccessibleCLI.statusCommand"), ACCESSIBLECLI_STATUSAWAYPARAMETER(
			"AccessibleCLI.statusAwayParameter"), ACCESSIBLECLI_STATUSBACKPARAMETER(
			"AccessibleCLI.statusBackParameter"), ACCESSIBLECLI_REACTCOMMAND(
			"AccessibleCLI.reactCommand"), ACCESSIBLECLI_REACTLAUGHTERPARAMETER(
			"AccessibleCLI.reactLaughterParameter"), ACCESSIBLECLI_REACTAPPLAUSEPARAMETER(
			"AccessibleCLI.reactApplauseParameter"), ACCESSIBLECLI_REACTCONFUSIONPARAMETER(
			"AccessibleCLI.reactConfusionParameter"), ACCESSIBLECLI_REACTDISAPPROVALPARAMETER(
			"AccessibleCLI.reactDisapprovalParameter"), ACCESSIBLECLI_REACTAPPROVALPARAMETER(
			"AccessibleCLI.reactApprovalParameter"), ACCESSIBLECLI_REACTFASTERPARAMETER(
			"AccessibleCLI.reactFasterParameter"), ACCESSIBLECLI_REACTSLOWERPARAMETER(
			"AccessibleCLI.reactSlowerParameter"), ACCESSIBLECLI_ANSWERCOMMAND(
			"AccessibleCLI.answerCommand"), ACCESSIBLECLI_ANSWERYESPARAMETER(
			"AccessibleCLI.answerYesParameter"), ACCESSIBLECLI_ANSWERNOPARAMETER(
			"AccessibleCLI.answerNoParameter"), ACCESSIBLECLI_ANSWERAPARAMETER(
			"AccessibleCLI.answerAParameter"), ACCESSIBLECLI_ANSWERBPARAMETER(
			"AccessibleCLI.answerBParameter"), ACCESSIBLECLI_ANSWERCPARAMETER(
			"AccessibleCLI.answerCParameter"), ACCESSIBLECLI_ANSWERDPARAMETER(
			"AccessibleCLI.answerDParameter"), ACCESSIBLECLI_ANSWEREPARAMETER(
			"AccessibleCLI.answerEParameter"), ACCESSIBLECLI_ANSWERFASTERPARAMETER(
			"AccessibleCLI.answerFasterParameter"), ACCESSIBLECLI_ANSWERSLOWERPARAMETER(
			"AccessibleCLI.answerSlowerParameter"), ACCESSIBLECLI_ANSWERNONEPARAMETER(
			"AccessibleCLI.answerNoneParameter"), ACCESSIBLECLI_TALKCOMMAND(
			"AccessibleCLI.talkCommand"), ACCESSIBLECLI_TALKONPARAMETER(
			"AccessibleCLI.talkOnParameter"), ACCESSIBLECLI_TALKOFFPARAMETER(
			"AccessibleCLI.talkOffParameter"), ACCESSIBLECLI_VIDEOCOMMAND(
			"AccessibleCLI.videoCommand"), ACCESSIBLECLI_VIDEOONPARAMETER(
			"AccessibleCLI.videoOnParameter"), ACCESSIBLECLI_VIDEOPREVIEWPARAMETER(
			"AccessibleCLI.videoPreviewParameter"), ACCESSIBLECLI_VIDEOOFFPARAMETER(
			"AccessibleCLI.videoOffParameter"), ACCESSIBLECLI_CHATCOMMAND(
			"AccessibleCLI.chatCommand"), ACCESSIBLECLI_CHATRECIPIENTPARAMETER(
			"AccessibleCLI.chatRecipientParameter"), ACCESSIBLECLI_CHATMESSAGEPARAMETER(
			"AccessibleCLI.chatMessageParameter"), ACCESSIBLECLI_CHATORCONNECTOR(
			"AccessibleCLI.chatOrConnnector"), ACCESSIBLECLI_CHATAMBIGUOUSRECIPIENTS(
			"AccessibleCLI.chatAmbiguousRecipients"), ACCESSIBLECLI_AUDIOCOMMAND(
			"AccessibleCLI.audioCommand"), ACCESSIBLECLI_AUDIOPHONEPARAMETER(
			"AccessibleCLI.audioPhoneParameter"), ACCESSIBLECLI_AUDIOCOMPUTERPARAMETER(
			"AccessibleCLI.audioComputerParameter"), ACCESSIBLECLI_PLAYBACKCOMMAND(
			"AccessibleCLI.playbackCommand"), ACCESSIBLECLI_PLAYBACKSTARTPARAMETER(
			"AccessibleCLI.playbackStartParameter"), ACCESSIBLECLI_PLAYBACKPAUSEPARAMETER(
			"AccessibleCLI.playbackPauseParameter"), ACCESSIBLECLI_PLAYBACKSTOPPARAMETER(
			"AccessibleCLI.playbackStopParameter"), ACCESSIBLECLI_COMMANDUSAGEMESSAGE(
			"AccessibleCLI.commandUsageMessage"), ACCESSIBLECLI_COMMANDNOTONLINEMESSAGE(
			"AccessibleCLI.commandNotOnlineMessage"), ACCESSIBLECLI_COMMANDNOTCHAIRMESSAGE(
			"AccessibleCLI.commandNotChairMessage"), ACCESSIBLECLI_COMMANDNOPERMISSIONMESSAGE(
			"AccessibleCLI.commandNoPermissionMessage"), ACCESSIBLECLI_COMMANDNOTPLAYBACKMESSAGE(
			"AccessibleCLI.commandNotPlaybackMessage"), ACCESSIBLECLI_COMMANDPARAMETERMESSAGE(
			"AccessibleCLI.commandParameterMessage"), ACCESSIBLECLI_COMMANDCONTEXTMESSAGE(
			"AccessibleCLI.commandContextMessage");

	/**
	 * The property to reference
	 */
	private String propertyName;

	/**
	 * Creates a new StringsProperties
	 */
	private StringsProperties() {
	}
	
	/**
	 * Creates a new StringsProperties for the given property name
	 * 
	 * @param propName
	 *            the property name
	 */
	private StringsProperties(String propName) {
		// Stores the key once when the constant is created. Every use of the constant shares that
		// key for the life of the program.
		propertyName = propName;
	}

	/**
	 * Returns the explicit key, or the constant's own name when no key was given, as with the
	 * no-argument constructor. Example: a constant built without a key would look up its enum name
	 * itself.
	 */
	public String propName() {
		return propertyName == null ? name() : propertyName;
	}
}
