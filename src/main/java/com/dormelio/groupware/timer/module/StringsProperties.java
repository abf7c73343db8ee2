/*
 * Maps symbolic constants for the timer module's icons, menu items, tooltips, setup dialog labels,
 * published event text and command error messages to dotted property-name strings. Each constant
 * stores its string in a field when it is constructed, and propName() returns that string, falling
 * back to the constant's own name when none was given. Constants are grouped by a component prefix
 * that begins both the constant name and its property string.
 */
package com.dormelio.groupware.timer.module;

import com.dormelio.util.PropertiesEnum;

/**
 * Symbolic names for the timer module's resources along with the unique
 * property names of those resources.
 */
public enum StringsProperties
	implements PropertiesEnum
{
	// TimerModule properties
	TIMERMODULE_STARTTIMERICON("TimerModule.startTimerIcon"),
	/**
	 * Each constant name is its property string upper-cased with the dot replaced by an
	 * underscore, so TIMERMODULE_STOPTIMERICON maps to "TimerModule.stopTimerIcon".
	 */
	TIMERMODULE_STOPTIMERICON("TimerModule.stopTimerIcon"),
	TIMERMODULE_SHOWHIDETIMERICON("TimerModule.showHideTimerIcon"),
	
	// TimerBean properties
	TIMERBEAN_AUXSELECTORICON("TimerBean.auxSelectorIcon"),
	/**
	 * The paused and running icons are separate keys, so each state's image is looked up
	 * independently.
	 */
	TIMERBEAN_PAUSEDICON("TimerBean.pausedIcon"),
	TIMERBEAN_RUNNINGICON("TimerBean.runningIcon"),
	
	/**
	 * Entries from here on are not sorted by component, so a new key's prefix must be written out
	 * rather than inferred from the entries around it.
	 */
	TIMERMODULE_EMPTYTITLE("TimerModule.emptyTitle"),
	TIMERMODULE_STARTTIMERMENUITEM("TimerModule.startTimerMenuItem"),
	TIMERMODULE_SHOWHIDETIMERMENUITEM("TimerModule.showHideTimerMenuItem"),
	TIMERMODULE_STOPTIMERMENUITEM("TimerModule.stopTimerMenuItem"),
	TIMERMODULE_STARTTIMERTOPBARMENUITEM("TimerModule.startTimerTopBarMenuItem"),
	TIMERMODULE_STOPTIMERTOPBARMENUITEM("TimerModule.stopTimerTopBarMenuItem"),
	/**
	 * The setup dialog entries mix group titles, option labels and messages under the single
	 * TimerSetupDialog prefix.
	 */
	TIMERSETUPDIALOG_TYPEGROUPTITLE("TimerSetupDialog.typeGroupTitle"),
	TIMERSETUPDIALOG_COUNTUP("TimerSetupDialog.countUp"),
	TIMERSETUPDIALOG_COUNTDOWN("TimerSetupDialog.countDown"),
	TIMERSETUPDIALOG_VISIBILITYTITLE("TimerSetupDialog.visibilityTitle"),
	TIMERSETUPDIALOG_VISIBILITYALL("TimerSetupDialog.visibilityAll"),
	TIMERSETUPDIALOG_VISIBILITYMODERATORS("TimerSetupDialog.visibilityModerators"),
	TIMERSETUPDIALOG_VISUALALERT("TimerSetupDialog.visualAlert"),
	TIMERSETUPDIALOG_AUDIOALERT("TimerSetupDialog.audioAlert"),
	TIMERSETUPDIALOG_ALERTTITLE("TimerSetupDialog.alertTitle"),
	/**
	 * Extra underscores in the constant name do not have to match the string:
	 * TIMERSETUPDIALOG_MESSAGE_TITLE maps to "TimerSetupDialog.messageTitle" with no separator in
	 * the key.
	 */
	TIMERSETUPDIALOG_MESSAGE_TITLE("TimerSetupDialog.messageTitle"),
	TIMERSETUPDIALOG_MESSAGE_TOOL_TIP("TimerSetupDialog.messageToolTip"),
	/**
	 * The string spells "timerSetUpDialogTitle" with a capital U, and propName() returns exactly
	 * that spelling, not one derived from the constant name.
	 */
	TIMERMODULE_TIMERSETUPDIALOGTITLE("TimerModule.timerSetUpDialogTitle"),
	TIMERSETUPDIALOG_TIMERSTARTBUTTON("TimerSetupDialog.timerStartButton"),
	TIMERMODULE_ALREADYSTARTEDMSG("TimerModule.alreadyStartedMsg"),
	TIMERMODULE_ALREADYSTARTEDTITLE("TimerModule.alreadyStartedTitle"),
	/**
	 * The timeout title and message are paired keys, and the message has a second variant with its
	 * own key.
	 */
	TIMERBEAN_TIMEOUTTITLE("TimerBean.timeoutTitle"),
	TIMERBEAN_TIMEOUTMSG("TimerBean.timeoutMsg"),
	TIMERBEAN_TIMEOUTMSGWITHINSERT("TimerBean.timeoutMsgWithInsert"),
	TIMERSETUPDIALOG_INVALIDCOUNTOWNTIMEMSG("TimerSetupDialog.invalidCountOwnTimeMsg"),
	TIMERSETUPDIALOG_INVALIDCOUNTOWNTIMETITLE("TimerSetupDialog.invalidCountOwnTimeTitle"),
	TIMERBEAN_AUXSTOPTIMERMENU("TimerBean.auxStopTimerMenu"),
	TIMERBEAN_AUXPAUSETIMERMENU("TimerBean.auxPauseTimerMenu"),
	TIMERBEAN_AUXRESUMETIMERMENU("TimerBean.auxResumeTimerMenu"),
	TIMERBEAN_STOPBUTTON("TimerBean.stopButton"),
	TIMERBEAN_RESUMEBUTTON("TimerBean.resumeButton"),
	TIMERBEAN_PAUSEBUTTON("TimerBean.pauseButton"),
	
	/**
	 * Menu tips and tooltips are distinct keys from the matching menu item labels declared above.
	 */
	TIMERMODULE_STARTTIMERMENUTIP("TimerModule.startTimerMenuTip"),
	TIMERMODULE_STARTTIMERTOOLTIP("TimerModule.startTimerTooltip"),
	TIMERMODULE_SHOWTIMERTOOLTIP("TimerModule.showTimerTooltip"),
	TIMERMODULE_HIDETIMERTOOLTIP("TimerModule.hideTimerTooltip"),
	TIMERBEAN_AUXSTOPTIMERMENUTOOLTIP("TimerBean.auxStopTimerMenuTooltip"),
	TIMERMODULE_STOPTIMERTOOLTIP("TimerModule.stopTimerTooltip"),
	TIMERMODULE_STOPTIMERMENUTIP("TimerModule.stopTimerMenuTip"),
	TIMERMODULE_TIMEREXPIREDNOTIFICATION("TimerModule.timerExpiredNotification"),

	/**
	 * Button and aux-menu tooltips each have their own key, so the same action can carry different
	 * hint text in each place.
	 */
	TIMERBEAN_STOPBUTTONTOOLTIP("TimerBean.stopButtonTooltip"),
	TIMERBEAN_AUXRESUMETIMERMENUTOOLTIP("TimerBean.auxResumeTimerMenuTooltip"),
	TIMERBEAN_RESUMEBUTTONTOOLTIP("TimerBean.resumeButtonTooltip"),
	TIMERBEAN_AUXPAUSETIMERMENUTOOLTIP("TimerBean.auxPauseTimerMenuTooltip"),
	TIMERBEAN_PAUSEBUTTONTOOLTIP("TimerBean.pauseButtonTooltip"),
	TIMERBEAN_AUXSELECTORHIDDENTIP("TimerBean.auxSelectorHiddenTip"),
	TIMERBEAN_AUXSELECTORSHOWNTIP("TimerBean.auxSelectorShownTip"),

	/**
	 * Tooltips for the setup dialog's controls, one key per control.
	 */
	TIMERSETUPDIALOG_TIMERSTARTBUTTONTOOLTIP("TimerSetupDialog.timerStartButtonTooltip"),
	TIMERSETUPDIALOG_TIMERCANCELBUTTONTOOLTIP("TimerSetupDialog.timerCancelButtonTooltip"),
	TIMERSETUPDIALOG_AUDIOALERTTOOLTIP("TimerSetupDialog.audioAlertTooltip"),
	TIMERSETUPDIALOG_VISUALALERTTOOLTIP("TimerSetupDialog.visualAlertTooltip"),
	TIMERSETUPDIALOG_TIMESPINNERTOOLTIP("TimerSetupDialog.timeSpinnerTooltip"),
	TIMERSETUPDIALOG_VISIBILITYMODERATORSTOOLTIP("TimerSetupDialog.visibilityModeratorsTooltip"),
	TIMERSETUPDIALOG_VISIBILITYALLTOOLTIP("TimerSetupDialog.visibilityAllTooltip"),
	TIMERSETUPDIALOG_COUNTDOWNTOOLTIP("TimerSetupDialog.countDownTooltip"),
	TIMERSETUPDIALOG_COUNTUPTOOLTIP("TimerSetupDialog.countUpTooltip"),
	
	/**
	 * This is the only tooltip key for the paused spinner state.
	 */
	TIMERBEAN_PAUSEDSPINNERTOOLTIP("TimerBean.pausedSpinnerTooltip"),

	// TimerPublisher properties
	TIMERPUBLISHER_DISPLAYNAME("TimerPublisher.displayName"),
	/**
	 * Publisher strings use extra dots, so "TimerPublisher.start.message" has three segments; the
	 * underscores in the constant name line up with those dots.
	 */
	TIMERPUBLISHER_START_MESSAGE("TimerPublisher.start.message"),
	TIMERPUBLISHER_STOPPED_MESSAGE("TimerPublisher.stopped.message"),
	TIMERPUBLISHER_PAUSED_MESSAGE("TimerPublisher.paused.message"),
	TIMERPUBLISHER_RESUMED_MESSAGE("TimerPublisher.resumed.message"),
	TIMERPUBLISHER_WENT_OFF_MESSAGE("TimerPublisher.wentOff.message"),
	/**
	 * These type keys parallel the message keys above, with one of each for started, stopped,
	 * paused, resumed and went off.
	 */
	TIMERPUBLISHER_TYPE_TIMER_STARTED("TimerPublisher.type.timerStarted"),
	TIMERPUBLISHER_TYPE_TIMER_STOPPED("TimerPublisher.type.timerStopped"),
	TIMERPUBLISHER_TYPE_TIMER_PAUSED("TimerPublisher.type.timerPaused"),
	TIMERPUBLISHER_TYPE_TIMER_RESUMED("TimerPublisher.type.timerResumed"),
	TIMERPUBLISHER_TYPE_TIMER_WENT_OFF("TimerPublisher.type.timerWentOff"),

	// PauseTimerCmd properties
	PAUSETIMERCMD_BADCONTEXTNOTIMERACTIVE("PauseTimerCmd.badContextNoTimerActive"),
	// ResumeTimerCmd properties
	RESUMETIMERCMD_BADCONTEXTNOTIMERPAUSED("ResumeTimerCmd.badContextNoTimerPaused"),
	// StartTimerCmd properties
	STARTTIMERCMD_BADCONTEXTTIMERALREADYACTIVE("StartTimerCmd.badContextTimerAlreadyActive"),
	/**
	 * This start-command key reports a bad parameter, unlike the bad-context keys around it, which
	 * report a timer state that does not allow the command.
	 */
	STARTTIMERCMD_BADPARAMINVALIDNOTIFICATIONTYPE("StartTimerCmd.badParamInvalidNotificationType"),
	// StopTimerCmd properties
	STOPTIMERCMD_BADCONTEXTNOTIMEREXISTS("StopTimerCmd.badContextNoTimerExists")
	;

	/**
	 * Stays null only for a constant declared without an argument, through the no-argument
	 * constructor; that null is what makes propName() fall back to name().
	 */
	private String propertyName;

	/**
	 * Private default constructor for basic enum declarations
	 */
	private StringsProperties()
	{
	}

	/**
	 * Private constructor for declaring an enum symbolic name that does not
	 * match the property name
	 * 
	 * @param propName Property name to associate with the current symbolic name
	 */
	private StringsProperties(String propName)
	{
		// Stores the string given in the declaration so that propName() returns it in place of the
		// enum name.
		propertyName = propName;
	}

	/**
	 * For TIMERBEAN_PAUSEDICON this returns "TimerBean.pausedIcon"; a constant declared with no
	 * argument would return its own name, such as "FOO" for a constant FOO.
	 */
	public String propName() { return (propertyName == null)
			? name() : propertyName; }
}
