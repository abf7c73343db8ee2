/*
 * Lists the hand module's localization keys; each constant carries the property name that I18n
 * lookups use, such as ShowEmotionCmd's error texts and HandPublisher's type names and messages.
 * propName returns the stored key, falling back to the constant's own name when none was given.
 * Constant names mostly mirror their keys but not always: HANDBEAN_MYHANDUPALERTNAME maps to
 * "HandBean.myHandRaisedAlertName". When searching for a key, check the string, not the constant
 * name.
 */
package com.dormelio.groupware.hand.module;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties implements PropertiesEnum
{
    /**
     * Icon keys come in pairs, each followed by an accessibleName key for the same icon.
     */
    HANDINFOCOLUMN_HEADERICON("HandInfoColumn.headerIcon"),
    HANDINFOCOLUMN_HEADERICON_ACCESSIBLENAME("HandInfoColumn.headerIcon.accessibleName"),
    HANDINFOCOLUMN_LAUGHICON("HandInfoColumn.laughIcon"),
    HANDINFOCOLUMN_LAUGHICON_ACCESSIBLENAME("HandInfoColumn.laughIcon.accessibleName"),
    HANDINFOCOLUMN_CLAPICON("HandInfoColumn.clapIcon"),
    HANDINFOCOLUMN_CLAPICON_ACCESSIBLENAME("HandInfoColumn.clapIcon.accessibleName"),
    HANDINFOCOLUMN_CONFUSEDICON("HandInfoColumn.confusedIcon"),
    HANDINFOCOLUMN_CONFUSEDICON_ACCESSIBLENAME("HandInfoColumn.confusedIcon.accessibleName"),
    HANDINFOCOLUMN_ANGRYICON("HandInfoColumn.angryIcon"),
    HANDINFOCOLUMN_ANGRYICON_ACCESSIBLENAME("HandInfoColumn.angryIcon.accessibleName"),
    HANDBEAN_ALARMNAME("HandBean.alarmName"),
    HANDBEAN_ALARMDESC("HandBean.alarmDesc"),
    /**
     * The constant names say UP and DOWN while the keys say Raised and Lowered. Code refers to the
     * constants, but the lookup uses the strings.
     */
    HANDBEAN_MYHANDUPALERTNAME("HandBean.myHandRaisedAlertName"),
    HANDBEAN_MYHANDUPALERTDESC("HandBean.myHandRaisedAlertDesc"),
    HANDBEAN_MYHANDUPALERTSOUND("HandBean.myHandRaisedAlertSound"),
    HANDBEAN_MYHANDDOWNALERTNAME("HandBean.myHandLoweredAlertName"),
    HANDBEAN_MYHANDDOWNALERTDESC("HandBean.myHandLoweredAlertDesc"),
    HANDBEAN_MYHANDDOWNALERTSOUND("HandBean.myHandLoweredAlertSound"),
    HANDBEAN_RAISEHAND("HandBean.raiseHand"),
    HANDBEAN_RAISEHAND_ACCESSIBLENAME("HandBean.raiseHand.accessibleName"),
    HANDBEAN_LOWERHAND("HandBean.lowerHand"),
    HANDBEAN_LOWERHAND_ACCESSIBLENAME("HandBean.lowerHand.accessibleName"),
    HANDBEAN_LAUGHICON("HandBean.laughIcon"),
    HANDBEAN_LAUGHICON_ACCESSIBLENAME("HandBean.laughIcon.accessibleName"),
    HANDBEAN_CLAPICON("HandBean.clapIcon"),
    HANDBEAN_CLAPICON_ACCESSIBLENAME("HandBean.clapIcon.accessibleName"),
    HANDBEAN_CONFUSEDICON("HandBean.confusedIcon"),
    HANDBEAN_CONFUSEDICON_ACCESSIBLENAME("HandBean.confusedIcon.accessibleName"),
    HANDBEAN_ANGRYICON("HandBean.angryIcon"),
    HANDBEAN_ANGRYICON_ACCESSIBLENAME("HandBean.angryIcon.accessibleName"),
    HANDBEAN_INICON("HandBean.inIcon"),
    HANDBEAN_INICON_ACCESSIBLENAME("HandBean.inIcon.accessibleName"),
    HANDBEAN_AWAYICON("HandBean.awayIcon"),
    HANDBEAN_AWAYICON_ACCESSIBLENAME("HandBean.awayIcon.accessibleName"),
    /**
     * HandModule keys, which again pair each icon with an accessible name.
     */
    HANDMODULE_AUXSTATUSICON("HandModule.auxStatusIcon"),
    HANDMODULE_AUXSTATUSICON_ACCESSIBLENAME("HandModule.auxStatusIcon.accessibleName"),
    HANDMODULE_AUXSTATUSACTIVEICON("HandModule.auxStatusActiveIcon"),
    HANDMODULE_AUXSTATUSACTIVEICON_ACCESSIBLENAME("HandModule.auxStatusActiveIcon.accessibleName"),
    HANDMODULE_AUXSTATUSALARMICON("HandModule.auxStatusAlarmIcon"),
    HANDMODULE_AUXSTATUSALARMICON_ACCESSIBLENAME("HandModule.auxStatusAlarmIcon.accessibleName"),
    HANDINFOCOLUMN_DESCRIPTION("HandInfoColumn.description"),
    HANDMODULE_TITLE("HandModule.title"),
    HANDMODULE_AUXSTATUSTIP("HandModule.auxStatusTip"),
    HANDMODULE_AUXMENULOWERALL("HandModule.auxMenuLowerAll"),
    HANDMODULE_AUXPOPUPMENUITEM("HandModule.auxPopupMenuItem"),
    HANDMODULE_AUXLOWERMENU("HandModule.auxLowerMenu"),
    HANDBEAN_NHANDSRAISED1("HandBean.nHandsRaised1"),
    HANDBEAN_NHANDSRAISED2("HandBean.nHandsRaised2"),
    HANDBEAN_PARTICIPANTCOUNT1("HandBean.participantCount1"),
    HANDBEAN_PARTICIPANTCOUNT2("HandBean.participantCount2"),
    HANDBEAN_PARTICIPANTSCOUNT1("HandBean.participantsCount1"),
    HANDBEAN_PARTICIPANTSCOUNT2("HandBean.participantsCount2"),
    HANDBEAN_STATUS_ACCESSIBLEHELP("HandBean.status.accessibleHelp"),
    HANDBEAN_RAISETIP("HandBean.raiseTip"),
    HANDBEAN_LOWERTIP("HandBean.lowerTip"),
    HANDBEAN_LAUGHTOOLTIP("HandBean.laughToolTip"),
    HANDBEAN_CLAPTOOLTIP("HandBean.clapToolTip"),
    HANDBEAN_CONFUSEDTOOLTIP("HandBean.confusedToolTip"),
    HANDBEAN_ANGRYTOOLTIP("HandBean.angryToolTip"),
    HANDBEAN_INTOOLTIP("HandBean.inToolTip"),
    HANDBEAN_AWAYTOOLTIP("HandBean.awayToolTip"),
    HANDBEAN_AWAYMENU("HandBean.awayMenu"),
    HANDBEAN_AUTORAISETITLE("HandBean.autoRaiseTitle"),
    HANDBEAN_AUTORAISETOOLTIP("HandBean.autoRaiseToolTip"),
    HANDBEAN_RAISEMENU("HandBean.raiseMenu"),
    HANDBEAN_EMOTICONMENU("HandBean.emoticonMenu"),
    HANDBEAN_LAUGHMENU("HandBean.laughMenu"),
    HANDBEAN_CLAPMENU("HandBean.clapMenu"),
    HANDBEAN_CONFUSEDMENU("HandBean.confusedMenu"),
    HANDBEAN_ANGRYMENU("HandBean.angryMenu"),
    HANDBEAN_BEEPMENU("HandBean.beepMenu"),
    HANDBEAN_EMOTIONTOOLTIP("HandBean.emotionToolTip"),
    HANDBEAN_SMILEMENU("HandBean.smileMenu"),
    HANDBEAN_APPROVEMENU("HandBean.approveMenu"),
    HANDBEAN_SLOWERMENU("HandBean.slowerMenu"),
    HANDBEAN_FASTERMENU("HandBean.fasterMenu"),
    HANDBEAN_NOEMOTICONMENU("HandBean.noEmoticonMenu"),
    HANDINFOCOLUMN_COLUMNTOOLTIP("HandInfoColumn.columnTooltip"),
    HANDINFOCOLUMN_COLUMNTOOLTIPCHAIR("HandInfoColumn.columnTooltipChair"),
    /**
     * Used by ShowEmotionCmd: the not-set key applies when the type is null or empty. The invalid
     * key receives the rejected type as its one format argument.
     */
    SHOWEMOTIONCMD_BADPARAMTYPENOTSET("ShowEmotionCmd.badParamTypeNotSet"),
    SHOWEMOTIONCMD_BADPARAMTYPEINVALID("ShowEmotionCmd.badParamTypeInvalid"),
    
    // HandPublisher keys
    HANDPUBLISHER_DISPLAYNAME("HandPublisher.displayName"),
    HANDPUBLISHER_ICON("HandPublisher.icon"),
    
    // MessageType Definitions
    HANDPUBLISHER_TYPE_HAND_UP("HandPublisher.type.handUp"),
    /**
     * HandPublisher.initMessageTypes reads these as the display names of its message types, one
     * key per type constant in HandPublisher.
     */
    HANDPUBLISHER_TYPE_HAND_DOWN("HandPublisher.type.handDown"),
    HANDPUBLISHER_TYPE_EMOT_LAUGH("HandPublisher.type.emotLaugh"),
    HANDPUBLISHER_TYPE_EMOT_CONFUSED("HandPublisher.type.emotConfused"),
    HANDPUBLISHER_TYPE_EMOT_ANGRY("HandPublisher.type.emotAngry"),
    HANDPUBLISHER_TYPE_EMOT_CLAP("HandPublisher.type.emotClap"),
    HANDPUBLISHER_TYPE_EMOT_SMILE("HandPublisher.type.emotSmile"),
    HANDPUBLISHER_TYPE_EMOT_APPROVE("HandPublisher.type.emotApprove"),
    HANDPUBLISHER_TYPE_EMOT_SLOWER("HandPublisher.type.emotSlower"),
    HANDPUBLISHER_TYPE_EMOT_FASTER("HandPublisher.type.emotFaster"),
    
    // Message definitions
    HANDPUBLISHER_HAND_UP_MESSAGE("HandPublisher.handUpMessage"),
    /**
     * Other-user messages: HandPublisher passes the acting user as the single format argument.
     */
    HANDPUBLISHER_HAND_DOWN_MESSAGE("HandPublisher.handDownMessage"),
    HANDPUBLISHER_EMOT_LAUGH_MESSAGE("HandPublisher.emotLaughMessage"),
    HANDPUBLISHER_EMOT_CONFUSED_MESSAGE("HandPublisher.emotConfusedMessage"),
    HANDPUBLISHER_EMOT_ANGRY_MESSAGE("HandPublisher.emotAngryMessage"),
    HANDPUBLISHER_EMOT_CLAP_MESSAGE("HandPublisher.emotClapMessage"),
    HANDPUBLISHER_EMOT_SMILE_MESSAGE("HandPublisher.emotSmileMessage"),
    HANDPUBLISHER_EMOT_APPROVE_MESSAGE("HandPublisher.emotApproveMessage"),
    HANDPUBLISHER_EMOT_SLOWER_MESSAGE("HandPublisher.emotSlowerMessage"),
    HANDPUBLISHER_EMOT_FASTER_MESSAGE("HandPublisher.emotFasterMessage"),
    /**
     * Self variants are fetched without arguments and are chosen when isMe is true.
     */
    HANDPUBLISHER_HAND_UP_MESSAGE_SELF("HandPublisher.handUpMessageSelf"),
    HANDPUBLISHER_HAND_DOWN_MESSAGE_SELF("HandPublisher.handDownMessageSelf"),
    HANDPUBLISHER_EMOT_LAUGH_MESSAGE_SELF("HandPublisher.emotLaughMessageSelf"),
    HANDPUBLISHER_EMOT_CONFUSED_MESSAGE_SELF("HandPublisher.emotConfusedMessageSelf"),
    HANDPUBLISHER_EMOT_ANGRY_MESSAGE_SELF("HandPublisher.emotAngryMessageSelf"),
    HANDPUBLISHER_EMOT_CLAP_MESSAGE_SELF("HandPublisher.emotClapMessageSelf"),
    HANDPUBLISHER_EMOT_SMILE_MESSAGE_SELF("HandPublisher.emotSmileMessageSelf"),
    HANDPUBLISHER_EMOT_APPROVE_MESSAGE_SELF("HandPublisher.emotApproveMessageSelf"),
    HANDPUBLISHER_EMOT_SLOWER_MESSAGE_SELF("HandPublisher.emotSlowerMessageSelf"),
    HANDPUBLISHER_EMOT_FASTER_MESSAGE_SELF("HandPublisher.emotFasterMessageSelf");
    

    /**
     * Holds the key given to the constructor; it stays null only for a constant built with the
     * no-argument constructor.
     */
    private String propertyName;
    
    /**
     * Every constant listed passes a key, so propName's fallback to name() applies only to a
     * constant declared without arguments.
     */
    private StringsProperties()
    {
    }
    
    private StringsProperties(String propName)
    {
        this.propertyName = propName;
    }

    /**
     * Returns the stored key, e.g. HANDMODULE_TITLE yields "HandModule.title". Without a key it
     * yields the constant name itself, such as "HANDMODULE_TITLE".
     */
    public String propName()
    {
        return (this.propertyName != null ? this.propertyName : name());
    }
}
