/*
 * Maps each text and icon resource of the polling module to the key used to look it up. Each
 * constant is built with a key string made of a class name, a dot and a camel-case item, and
 * propName hands that key back, or the constant's own name when none was given. Callers such as
 * PollInfoColumn and SetPollTypeCmd pass constants to I18n.getString. PollInfoColumn looks up its
 * icons by literal strings that equal the icon keys here, so renaming one of those keys means
 * changing the literal as well.
 */
package com.dormelio.groupware.polling.module;

import com.dormelio.util.PropertiesEnum;

/**
 * Implements PropertiesEnum, so a constant can be handed to I18n and its key read through
 * propName.
 */
public enum StringsProperties implements PropertiesEnum
{

    /**
     * Icon keys come in pairs: the plain key and the same key with .accessibleName appended, as in
     * PollInfoColumn.yesIcon and PollInfoColumn.yesIcon.accessibleName. New icons follow the same
     * pattern.
     */
    POLLINFOCOLUMN_YESICON("PollInfoColumn.yesIcon"),
    POLLINFOCOLUMN_YESICON_ACCESSIBLENAME("PollInfoColumn.yesIcon.accessibleName"),
    POLLINFOCOLUMN_NOICON("PollInfoColumn.noIcon"),
    POLLINFOCOLUMN_NOICON_ACCESSIBLENAME("PollInfoColumn.noIcon.accessibleName"),
    POLLINFOCOLUMN_AICON("PollInfoColumn.aIcon"),
    POLLINFOCOLUMN_AICON_ACCESSIBLENAME("PollInfoColumn.aIcon.accessibleName"),
    POLLINFOCOLUMN_BICON("PollInfoColumn.bIcon"),
    POLLINFOCOLUMN_BICON_ACCESSIBLENAME("PollInfoColumn.bIcon.accessibleName"),
    POLLINFOCOLUMN_CICON("PollInfoColumn.cIcon"),
    POLLINFOCOLUMN_CICON_ACCESSIBLENAME("PollInfoColumn.cIcon.accessibleName"),
    POLLINFOCOLUMN_DICON("PollInfoColumn.dIcon"),
    POLLINFOCOLUMN_DICON_ACCESSIBLENAME("PollInfoColumn.dIcon.accessibleName"),
    POLLINFOCOLUMN_EICON("PollInfoColumn.eIcon"),
    POLLINFOCOLUMN_EICON_ACCESSIBLENAME("PollInfoColumn.eIcon.accessibleName"),
    POLLINFOCOLUMN_SLOWERICON("PollInfoColumn.slowerIcon"),
    POLLINFOCOLUMN_SLOWERICON_ACCESSIBLENAME("PollInfoColumn.slowerIcon.accessibleName"),
    POLLINFOCOLUMN_FASTERICON("PollInfoColumn.fasterIcon"),
    POLLINFOCOLUMN_FASTERICON_ACCESSIBLENAME("PollInfoColumn.fasterIcon.accessibleName"),
    /**
     * These header keys match the icons that PollInfoColumn.modeToIcon picks by group mode: 0
     * none, 1 yesNo, 2 aToC, 3 aToD, 4 aToE, 5 speed. They are listed here in a different order,
     * which has no effect, since lookups go by key.
     */
    POLLINFOCOLUMN_NONEHEADERICON("PollInfoColumn.noneHeaderIcon"),
    POLLINFOCOLUMN_NONEHEADERICON_ACCESSIBLENAME("PollInfoColumn.noneHeaderIcon.accessibleName"),
    POLLINFOCOLUMN_YESNOHEADERICON("PollInfoColumn.yesNoHeaderIcon"),
    POLLINFOCOLUMN_YESNOHEADERICON_ACCESSIBLENAME("PollInfoColumn.yesNoHeaderIcon.accessibleName"),
    POLLINFOCOLUMN_SPEEDHEADERICON("PollInfoColumn.speedHeaderIcon"),
    POLLINFOCOLUMN_SPEEDHEADERICON_ACCESSIBLENAME("PollInfoColumn.speedHeaderIcon.accessibleName"),
    POLLINFOCOLUMN_ATOCHEADERICON("PollInfoColumn.aToCHeaderIcon"),
    POLLINFOCOLUMN_ATOCHEADERICON_ACCESSIBLENAME("PollInfoColumn.aToCHeaderIcon.accessibleName"),
    POLLINFOCOLUMN_ATODHEADERICON("PollInfoColumn.aToDHeaderIcon"),
    POLLINFOCOLUMN_ATODHEADERICON_ACCESSIBLENAME("PollInfoColumn.aToDHeaderIcon.accessibleName"),
    POLLINFOCOLUMN_ATOEHEADERICON("PollInfoColumn.aToEHeaderIcon"),
    POLLINFOCOLUMN_ATOEHEADERICON_ACCESSIBLENAME("PollInfoColumn.aToEHeaderIcon.accessibleName"),
    /**
     * The PollingModule icon keys repeat the answer set of PollInfoColumn under another prefix.
     * Because the keys are distinct, the two sets can resolve to different images.
     */
    POLLINGMODULE_SHOWICON("PollingModule.showIcon"),
    POLLINGMODULE_SHOWICON_ACCESSIBLENAME("PollingModule.showIcon.accessibleName"),
    POLLINGMODULE_LOCKICON("PollingModule.lockIcon"),
    POLLINGMODULE_LOCKICON_ACCESSIBLENAME("PollingModule.lockIcon.accessibleName"),
    POLLINGMODULE_PUBLISHICON("PollingModule.publishIcon"),
    POLLINGMODULE_PUBLISHICON_ACCESSIBLENAME("PollingModule.publishIcon.accessibleName"),
    POLLINGMODULE_YESICON("PollingModule.yesIcon"),
    POLLINGMODULE_YESICON_ACCESSIBLENAME("PollingModule.yesIcon.accessibleName"),
    POLLINGMODULE_NOICON("PollingModule.noIcon"),
    POLLINGMODULE_NOICON_ACCESSIBLENAME("PollingModule.noIcon.accessibleName"),
    POLLINGMODULE_AICON("PollingModule.aIcon"),
    POLLINGMODULE_AICON_ACCESSIBLENAME("PollingModule.aIcon.accessibleName"),
    POLLINGMODULE_BICON("PollingModule.bIcon"),
    POLLINGMODULE_BICON_ACCESSIBLENAME("PollingModule.bIcon.accessibleName"),
    POLLINGMODULE_CICON("PollingModule.cIcon"),
    POLLINGMODULE_CICON_ACCESSIBLENAME("PollingModule.cIcon.accessibleName"),
    POLLINGMODULE_DICON("PollingModule.dIcon"),
    POLLINGMODULE_DICON_ACCESSIBLENAME("PollingModule.dIcon.accessibleName"),
    POLLINGMODULE_EICON("PollingModule.eIcon"),
    POLLINGMODULE_EICON_ACCESSIBLENAME("PollingModule.eIcon.accessibleName"),
    POLLINGMODULE_SLOWERICON("PollingModule.slowerIcon"),
    POLLINGMODULE_SLOWERICON_ACCESSIBLENAME("PollingModule.slowerIcon.accessibleName"),
    POLLINGMODULE_FASTERICON("PollingModule.fasterIcon"),
    POLLINGMODULE_FASTERICON_ACCESSIBLENAME("PollingModule.fasterIcon.accessibleName"),
    /**
     * Read in the PollInfoColumn constructor and passed to setDescription.
     */
    POLLINFOCOLUMN_DESCRIPTION("PollInfoColumn.description"),
    POLLINGMODULE_TITLE("PollingModule.title"),
    POLLINGMODULE_SHOWTIP("PollingModule.showTip"),
    POLLINGMODULE_HIDETIP("PollingModule.hideTip"),
    POLLINGMODULE_LOCKTIP("PollingModule.lockTip"),
    POLLINGMODULE_UNLOCKTIP("PollingModule.unlockTip"),
    POLLINGMODULE_PUBLISHTIP("PollingModule.publishTip"),
    POLLINGMODULE_YESTIP("PollingModule.yesTip"),
    POLLINGMODULE_NOTIP("PollingModule.noTip"),
    POLLINGMODULE_ATIP("PollingModule.aTip"),
    POLLINGMODULE_BTIP("PollingModule.bTip"),
    POLLINGMODULE_CTIP("PollingModule.cTip"),
    POLLINGMODULE_DTIP("PollingModule.dTip"),
    POLLINGMODULE_ETIP("PollingModule.eTip"),
    POLLINGMODULE_SLOWERTIP("PollingModule.slowerTip"),
    POLLINGMODULE_FASTERTIP("PollingModule.fasterTip"),
    POLLINGMODULE_NONETIP("PollingModule.noneTip"),
    POLLINGMODULE_YESMENU("PollingModule.yesMenu"),
    POLLINGMODULE_NOMENU("PollingModule.noMenu"),
    POLLINGMODULE_AMENU("PollingModule.aMenu"),
    POLLINGMODULE_BMENU("PollingModule.bMenu"),
    POLLINGMODULE_CMENU("PollingModule.cMenu"),
    POLLINGMODULE_DMENU("PollingModule.dMenu"),
    POLLINGMODULE_EMENU("PollingModule.eMenu"),
    POLLINGMODULE_SLOWERMENU("PollingModule.slowerMenu"),
    POLLINGMODULE_FASTERMENU("PollingModule.fasterMenu"),
    POLLINGMODULE_NONEMENU("PollingModule.noneMenu"),
    POLLINGMODULE_YESNOMENU("PollingModule.yesNoMenu"),
    POLLINGMODULE_ATOCMENU("PollingModule.aToCMenu"),
    POLLINGMODULE_ATODMENU("PollingModule.aToDMenu"),
    POLLINGMODULE_ATOEMENU("PollingModule.aToEMenu"),
    POLLINGMODULE_PACEMENU("PollingModule.paceMenu"),
    POLLINGMODULE_NONEMODETIP("PollingModule.noneModeTip"),
    POLLINGMODULE_YESNOMODETIP("PollingModule.yesNoModeTip"),
    POLLINGMODULE_ATOCMODETIP("PollingModule.aToCModeTip"),
    POLLINGMODULE_ATODMODETIP("PollingModule.aToDModeTip"),
    POLLINGMODULE_ATOEMODETIP("PollingModule.aToEModeTip"),
    POLLINGMODULE_PACEMODETIP("PollingModule.paceModeTip"),
    /**
     * The summary entries here and the SummaryDialog entries below are text keys only. None of
     * them has an accessibleName partner.
     */
    POLLINGMODULE_SHOWSUMMARY("PollingModule.showSummary"),
    POLLINGMODULE_SUMMARYTIP("PollingModule.summaryTip"),
    POLLINGMODULE_SHOWANSWERSMENU("PollingModule.showAnswersMenu"),
    POLLINGMODULE_LOCKANSWERSMENU("PollingModule.lockAnswersMenu"),
    POLLINGMODULE_PUBLISHMENU("PollingModule.publishMenu"),
    POLLINGMODULE_SUMMARYTITLE("PollingModule.summaryTitle"),
    POLLINGMODULE_DISPLAY_NAME("PollingModule.displayName"),
    POLLINGMODULE_TYPE("PollingModule.type"),
    POLLINGMODULE_RESPONSE("PollingModule.response"),
    POLLINGMODULE_NORESPONSEMENU("PollingModule.noResponseMenu"),
    POLLINGMODULE_CLEARRESPONSES("PollingModule.clearResponses"),
    POLLINGMODULE_NONEICON("PollingModule.noneIcon"),
    POLLINGMODULE_YESNOPOLLICONINACTIVE("PollingModule.yesNoPollIconInactive"),
    POLLINGMODULE_LETTERPOLLICONACTIVE("PollingModule.letterPollIconActive"),
    POLLINGMODULE_LETTERPOLLICONINACTIVE("PollingModule.letterPollIconInactive"),
    SUMMARYDIALOG_DONEBTN("SummaryDialog.doneBtn"),
    SUMMARYDIALOG_NOANSWER("SummaryDialog.noAnswer"),
    SUMMARYDIALOG_POLLINGSUMMARY("SummaryDialog.pollingSummary"),
    SUMMARYDIALOG_PUBLISH("SummaryDialog.publish"),
    SUMMARYDIALOG_CANTPUBLISHMSG("SummaryDialog.cantPublishMsg"),
    SUMMARYDIALOG_CANTPUBLISHTITLE("SummaryDialog.cantPublishTitle"),
    /**
     * The PollInfoColumn constructor passes this text to setHeaderTooltip with false as the second
     * argument.
     */
    POLLINFOCOLUMN_COLUMNTOOLTIP("PollInfoColumn.columnTooltip"),
    /**
     * The chair variant of the header tooltip. The constructor passes it to setHeaderTooltip with
     * true.
     */
    POLLINFOCOLUMN_COLUMNTOOLTIPCHAIR("PollInfoColumn.columnTooltipChair"),
    /**
     * Used for the message of the CommandParameterException that SetPollTypeCmd.doexecute throws
     * when the poll type is null or has length zero.
     */
    SETPOLLTYPECMD_BADPARAMPOLLTYPENOTSET("SetPollTypeCmd.badParamPollTypeNotSet"),
    /**
     * Formatted with one argument, the rejected poll type, passed as new Object[]{ pollType }. For
     * an unknown type such as "x", that argument is "x".
     */
    SETPOLLTYPECMD_BADPARAMPOLLTYPEINVALID("SetPollTypeCmd.badParamPollTypeInvalid"),
    /**
     * This message is formatted with the rejected response as its single argument.
     */
    ANSWERPOLLCMD_BADPARAMRESPONSEINVALID("AnswerPollCmd.badParamResponseInvalid");

    /**
     * The lookup key for this constant. It stays null only for a constant made by the no-argument
     * constructor, and propName then falls back to name().
     */
    private String propertyName;

    /**
     * Construct a new enum entry using the entry's name.
     */
    StringsProperties()
    {
    }

    /**
     * Construct a new enum entry using the specified property name.
     */
    StringsProperties(String propName)
    {
        // Keeps the key exactly as given. For POLLINGMODULE_TITLE the key is PollingModule.title,
        // not the constant's name.
        this.propertyName = propName;
    }

    /**
     * Returns the string value of the property name.
     */
    public String propName()
    {
        // Returns the stored key when one was given. For SETPOLLTYPECMD_BADPARAMPOLLTYPENOTSET
        // that is SetPollTypeCmd.badParamPollTypeNotSet. A constant declared without an argument,
        // say FOO, would instead yield FOO, its declared name.
        return (propertyName == null) ? name() : propertyName;
    }
}
