/*
 * Names the resource keys this module looks up through I18n, one enum constant per key. Each
 * constant stores its key text, and propName hands that text out in place of the constant's own
 * name.
 */
package com.dormelio.groupware.participant.module;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties implements PropertiesEnum
{
	/**
	 * Renaming a constant changes only the Java name; the quoted key is what lookups use, so
	 * changing it must be matched in the string resources.
	 */
	PARTICIPANTMODULE_USERJOINEDNOTIFICATION("ParticipantModule.userJoinedNotification"),
	PARTICIPANTMODULE_HIDEARGUMENT("ParticipantModule.hideArgument"),
	PARTICIPANTMODULE_SHOWTOOLICON("ParticipantModule.showToolIcon"),
	PARTICIPANTMODULE_AWAYTOOLICON("ParticipantModule.awayToolIcon"),
	PARTICIPANTMODULE_BACKTOOLICON("ParticipantModule.backToolIcon"),
	PARTICIPANTMODULE_AWAYAPI_AWAYHANDPROVIDER("ParticipantModule.AwayAPI.AwayHandProvider"),
	PARTICIPANTINFOTEXTRENDERER_GROUP("ParticipantInfoTextRenderer.group"),
	PARTICIPANTINFOTEXTRENDERER_MEMBER("ParticipantInfoTextRenderer.member"),
	PARTICIPANTINFOTEXTRENDERER_LASTMEMBER("ParticipantInfoTextRenderer.lastMember"),
	/**
	 * SortPopupClerk parses this value with Boolean.parseBoolean to choose whether the two
	 * keep-on-top check boxes exclude each other.
	 */
	PARTICIPANTINFOBEAN_KEEPONTOPEXCLUSIVE("ParticipantInfoBean.keepOnTopExclusive"),
	PARTICIPANTINFOBEAN_SHOWSORTICON("ParticipantInfoBean.showSortIcon"),
	PARTICIPANTS_ACCESSIBLETABLENAME("Participants.accessibleTableName"),
	/**
	 * Supplies the word placed into the keep-on-top label for the user's own entry.
	 */
	PARTICIPANTINFOBEAN_ME("ParticipantInfoBean.me"),
	/**
	 * A pattern given one argument by SortPopupClerk: either the text from PARTICIPANTINFOBEAN_ME
	 * or the moderator label.
	 */
	PARTICIPANTINFOBEAN_KEEPONTOP("ParticipantInfoBean.keepOnTop"),
	/**
	 * A pattern given one argument by SortPopupClerk, a sortable column's description, to form
	 * each sort-by item's label.
	 */
	PARTICIPANTINFOBEAN_SORTBY("ParticipantInfoBean.sortBy"),
	PARTICIPANTINFOBEAN_RESETCOLUMNSITEM("ParticipantInfoBean.resetColumnsItem"),
	PARTICIPANTINFOBEAN_SORTTOOLTIP("ParticipantInfoBean.sortToolTip"),
	PARTICIPANTINFOBEAN_USERDRAGICON("ParticipantInfoBean.userDragIcon"),
	PARTICIPANTINFOBEAN_USERTABLE_DRAGOUTLINECOLOR("ParticipantInfoBean.userTable.dragOutlineColor"),
	PARTICIPANTINFOBEAN_USERTABLE_DRAGFILLCOLOR("ParticipantInfoBean.userTable.dragFillColor"),
	PARTICIPANTINFOBEAN_USERTEXTFORMAT("ParticipantInfoBean.userTextFormat"),
	PARTICIPANTINFOBEAN_USERJOINEDMESSAGE("ParticipantInfoBean.userJoinedMessage"),
	PARTICIPANTINFOBEAN_NEWPARTICIPANTALERT("ParticipantInfoBean.newParticipantAlert"),
	PARTICIPANTINFOBEAN_NEWPARTICIPANTALERTNAME("ParticipantInfoBean.newParticipantAlertName"),
	PARTICIPANTINFOBEAN_NEWPARTICIPANTALERTDESC("ParticipantInfoBean.newParticipantAlertDesc"),
	PARTICIPANTINFOBEAN_LEFTPARTICIPANTALERT("ParticipantInfoBean.leftParticipantAlert"),
	PARTICIPANTINFOBEAN_LEFTPARTICIPANTALERTNAME("ParticipantInfoBean.leftParticipantAlertName"),
	PARTICIPANTINFOBEAN_LEFTPARTICIPANTALERTDESC("ParticipantInfoBean.leftParticipantAlertDesc"),
	PARTICIPANTMODULE_TITLE("ParticipantModule.title"),
	PARTICIPANTMODULE_MENULABEL("ParticipantModule.menuLabel"),
	PARTICIPANTMODULE_AWAYLABEL("ParticipantModule.awayLabel"),
	PARTICIPANTMODULE_AWAYTIP("ParticipantModule.awayTip"),
	PARTICIPANTMODULE_REJOINTIP("ParticipantModule.rejoinTip"),
	PARTICIPANTMODULE_SAVEMENUITEM("ParticipantModule.saveMenuItem"),
	PARTICIPANTMODULE_SAVEDIALOGTITLE("ParticipantModule.saveDialogTitle"),
	PARTICIPANTMODULE_SAVETEXTFILTERDESC("ParticipantModule.saveTextFilterDesc"),
	PARTICIPANTMODULE_PRINTMENUITEM("ParticipantModule.printMenuItem"),
	PARTICIPANTINFOTEXTRENDERER_ME("ParticipantInfoTextRenderer.me"),
	PARTICIPANTINFOTEXTRENDERER_AUDIOSETUP("ParticipantInfoTextRenderer.audioSetup"),
	PARTICIPANTINFOTEXTRENDERER_AWAY("ParticipantInfoTextRenderer.away"),
	PARTICIPANTINFOTEXTRENDERER_BRIDGE("ParticipantInfoTextRenderer.bridge"),
	PARTICIPANTINFOTEXTRENDERER_PROFILE("ParticipantInfoTextRenderer.profile"),
	NAMEINFOCOLUMN_DESCRIPTION("NameInfoColumn.description"),
	NAMEINFOCOLUMN_COLUMNTOOLTIP("NameInfoColumn.columnTooltip"),
	NAMEINFOCOLUMN_COLUMNTOOLTIPCHAIR("NameInfoColumn.columnTooltipChair"),
	PARTICIPANTPUBLISHER_TYPE_USER_JOINED("ParticipantPublisher.type.userJoined"),
	PARTICIPANTPUBLISHER_TYPE_USER_LEFT("ParticipantPublisher.type.userLeft"),
	PARTICIPANTPUBLISHER_DISPLAYNAME("ParticipantPublisher.displayName"),
	PARTICIPANTPUBLISHER_ICON("ParticipantPublisher.icon"),
	PARTICIPANTPUBLISHER_TYPE_USER_AUDIO_SETUP("ParticipantPublisher.type.userAudioSetup"),
	PARTICIPANTPUBLISHER_TYPE_USER_AWAY("ParticipantPublisher.type.userAway"),
	PARTICIPANTPUBLISHER_TYPE_USER_RETURNED("ParticipantPublisher.type.userReturned"),
	PARTICIPANTMODULE_AWAYMSG("ParticipantModule.awayMsg"),
	PARTICIPANTMODULE_RETURNMSG("ParticipantModule.returnMsg"),
	PARTICIPANTINFOBEAN_USERLEFTMESSAGE("ParticipantInfoBean.userLeftMessage");

	/**
	 * Null only for constants built with the no-argument constructor; every constant listed here
	 * passes a key.
	 */
	private String propertyName;

	/**
	 * Lets a constant be declared without a key, in which case propName falls back to name().
	 */
	private StringsProperties()
	{
	}

	private StringsProperties(String propName)
	{
		this.propertyName = propName;
	}

	public String propName()
	{
		// Example: PARTICIPANTINFOBEAN_SORTBY yields ParticipantInfoBean.sortBy, while a constant
		// without a key would yield its own name.
		return propertyName == null ? name() : propertyName;
	}
}
