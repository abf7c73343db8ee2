/*
 * Names each text and icon key of the quiz module as an enum constant that implements
 * PropertiesEnum, storing the key string it was built with and handing it back through propName.
 * QuizPublisher passes its QUIZPUBLISHER constants to I18n.getString while it registers, to name
 * itself and its three message types. Constants are grouped in sections by the class in their
 * prefix, and several classes have two sections, one for icons and a later one for tips and text.
 */
package com.dormelio.groupware.quiz.module;

import com.dormelio.util.PropertiesEnum;

/**
 * Maps each constant to the property key handed to I18n.getString, as StopQuizCmd does with
 * STOPQUIZCMD_BADCONTEXTNOTQUIZZING. Lookups go through propName, so editing a key string changes
 * what is looked up, while renaming a constant changes only the callers' Java references.
 */
public enum StringsProperties implements PropertiesEnum
{
	/////////////////////////////////////////////////////
	// QuestionPanel =>
	/////////////////////////////////////////////////////

	QUESTIONPANEL_QUESTIONICON("QuestionPanel.questionIcon"),
	/**
	 * Keys follow the "ClassName.name" form of the section they sit in. Constant names are that
	 * key upper-cased with the dot turned into an underscore.
	 */
	QUESTIONPANEL_RIGHTICON("QuestionPanel.rightIcon"),
	QUESTIONPANEL_WRONGICON("QuestionPanel.wrongIcon"),
	QUESTIONPANEL_UNKNOWNICON("QuestionPanel.unknownIcon"),
	QUESTIONPANEL_BLANKICON("QuestionPanel.blankIcon"),
	QUESTIONPANEL_UPICON("QuestionPanel.upIcon"),
	QUESTIONPANEL_DOWNICON("QuestionPanel.downIcon"),
	QUESTIONPANEL_DELETEICON("QuestionPanel.deleteIcon"),
	QUESTIONPANEL_SELECTEDICON("QuestionPanel.selectedIcon"),
	QUESTIONPANEL_UNSELECTEDICON("QuestionPanel.unselectedIcon"),

	/////////////////////////////////////////////////////
	// QuizPanel =>
	/////////////////////////////////////////////////////

	QUIZPANEL_FIRSTICON("QuizPanel.firstIcon"),
	/**
	 * These four navigation icon keys pair one to one with the four tips in the later QuizPanel
	 * section, which also has a SELECTTIP with no icon key.
	 */
	QUIZPANEL_PREVICON("QuizPanel.prevIcon"),
	QUIZPANEL_NEXTICON("QuizPanel.nextIcon"),
	QUIZPANEL_LASTICON("QuizPanel.lastIcon"),

	/////////////////////////////////////////////////////
	// QuizDesigner =>
	/////////////////////////////////////////////////////

	QUIZDESIGNER_NEWICON("QuizDesigner.newIcon"),
	/**
	 * Each of these eight icon keys has a matching tip key of the same stem in the later
	 * QuizDesigner section, such as newMCIcon and newMCTip.
	 */
	QUIZDESIGNER_DELETEICON("QuizDesigner.deleteIcon"),
	QUIZDESIGNER_UPICON("QuizDesigner.upIcon"),
	QUIZDESIGNER_DOWNICON("QuizDesigner.downIcon"),
	QUIZDESIGNER_NEWMCICON("QuizDesigner.newMCIcon"),
	QUIZDESIGNER_NEWSAICON("QuizDesigner.newSAIcon"),
	QUIZDESIGNER_DONEICON("QuizDesigner.doneIcon"),
	QUIZDESIGNER_CANCELICON("QuizDesigner.cancelIcon"),

	/////////////////////////////////////////////////////
	// QuizLibrary =>
	/////////////////////////////////////////////////////

	QUIZLIBRARY_NEWICON("QuizLibrary.newIcon"),
	/**
	 * The six library icon keys here match the six tip keys further down by stem, from new through
	 * view.
	 */
	QUIZLIBRARY_OPENICON("QuizLibrary.openIcon"),
	QUIZLIBRARY_SAVEICON("QuizLibrary.saveIcon"),
	QUIZLIBRARY_DELICON("QuizLibrary.delIcon"),
	QUIZLIBRARY_EDITICON("QuizLibrary.editIcon"),
	QUIZLIBRARY_VIEWICON("QuizLibrary.viewIcon"),

	/////////////////////////////////////////////////////
	// QuizViewer =>
	/////////////////////////////////////////////////////

	QUIZVIEWER_TIMEICON("QuizViewer.timeIcon"),
	/**
	 * The six viewer icon keys here pair with the six tips of the same stem in the later
	 * QuizViewer section, from time through review.
	 */
	QUIZVIEWER_DONEICON("QuizViewer.doneIcon"),
	QUIZVIEWER_STOPICON("QuizViewer.stopIcon"),
	QUIZVIEWER_STARTICON("QuizViewer.startIcon"),
	QUIZVIEWER_HANDINICON("QuizViewer.handInIcon"),
	QUIZVIEWER_REVIEWICON("QuizViewer.reviewIcon"),

	/////////////////////////////////////////////////////
	// QuizModule =>
	/////////////////////////////////////////////////////

	QUIZMODULE_SHOWTOOL("QuizModule.showTool"),
	QUIZMODULE_QUIZICON("QuizModule.quizIcon"),

	/////////////////////////////////////////////////////
	// AnsweredIconSelector =>
	/////////////////////////////////////////////////////

	ANSWEREDICONSELECTOR_ANSWERED("AnsweredIconSelector.answered"),
	/**
	 * AnsweredIconSelector has two keys, for answered and unanswered, while CorrectIconSelector
	 * below has three states, unknown, correct and incorrect.
	 */
	ANSWEREDICONSELECTOR_UNANSWERED("AnsweredIconSelector.unanswered"),


	/////////////////////////////////////////////////////
	// CorrectIconSelector =>
	/////////////////////////////////////////////////////

	CORRECTICONSELECTOR_UNKNOWN("CorrectIconSelector.unknown"),
	CORRECTICONSELECTOR_CORRECT("CorrectIconSelector.correct"),
	CORRECTICONSELECTOR_INCORRECT("CorrectIconSelector.incorrect"),


	/////////////////////////////////////////////////////
	// QuestionPanel =>
	/////////////////////////////////////////////////////

	QUESTIONPANEL_UPTIP("QuestionPanel.upTip"),
	/**
	 * QuestionPanel gets a second section here. Enum constant names must be unique across the
	 * whole enum, so these tips stay apart from the icon constants of the first section only by
	 * their suffixes, as with UPICON and UPTIP.
	 */
	QUESTIONPANEL_DOWNTIP("QuestionPanel.downTip"),
	QUESTIONPANEL_DELETETIP("QuestionPanel.deleteTip"),
	QUESTIONPANEL_NOANSWER("QuestionPanel.noAnswer"),
	QUESTIONPANEL_NEWANSWER("QuestionPanel.newAnswer"),
	QUESTIONPANEL_YOURANSWER("QuestionPanel.yourAnswer"),
	QUESTIONPANEL_CORRECTANSWER("QuestionPanel.correctAnswer"),
	QUESTIONPANEL_STATS("QuestionPanel.stats"),

	/////////////////////////////////////////////////////
	// QuizPanel =>
	/////////////////////////////////////////////////////

	QUIZPANEL_FIRSTTIP("QuizPanel.firstTip"),
	QUIZPANEL_PREVTIP("QuizPanel.prevTip"),
	QUIZPANEL_NEXTTIP("QuizPanel.nextTip"),
	QUIZPANEL_LASTTIP("QuizPanel.lastTip"),
	QUIZPANEL_SELECTTIP("QuizPanel.selectTip"),

	/////////////////////////////////////////////////////
	// QuizDesigner =>
	/////////////////////////////////////////////////////

	QUIZDESIGNER_NEWTIP("QuizDesigner.newTip"),
	QUIZDESIGNER_DELETETIP("QuizDesigner.deleteTip"),
	QUIZDESIGNER_UPTIP("QuizDesigner.upTip"),
	QUIZDESIGNER_DOWNTIP("QuizDesigner.downTip"),
	QUIZDESIGNER_NEWMCTIP("QuizDesigner.newMCTip"),
	QUIZDESIGNER_NEWSATIP("QuizDesigner.newSATip"),
	QUIZDESIGNER_DONETIP("QuizDesigner.doneTip"),
	QUIZDESIGNER_CANCELTIP("QuizDesigner.cancelTip"),
	/**
	 * These two keys are separate from the tips above, although they share the QuizDesigner prefix
	 * and section.
	 */
	QUIZDESIGNER_NEWQUESTIONTEXT("QuizDesigner.newQuestionText"),
	QUIZDESIGNER_NEWANSWERTEXT("QuizDesigner.newAnswerText"),
	QUIZDESIGNER_INVALID("QuizDesigner.invalid"),
	QUIZDESIGNER_MODIFIEDEXIT("QuizDesigner.modifiedExit"),
	QUIZDESIGNER_CONFIRMEXIT("QuizDesigner.confirmExit"),
	QUIZDESIGNER_TITLETIP("QuizDesigner.titleTip"),

	/////////////////////////////////////////////////////
	// QuizLibrary =>
	/////////////////////////////////////////////////////

	QUIZLIBRARY_LISTTITLE("QuizLibrary.listTitle"),
	QUIZLIBRARY_NEWTIP("QuizLibrary.newTip"),
	QUIZLIBRARY_OPENTIP("QuizLibrary.openTip"),
	QUIZLIBRARY_SAVETIP("QuizLibrary.saveTip"),
	QUIZLIBRARY_DELTIP("QuizLibrary.delTip"),
	QUIZLIBRARY_EDITTIP("QuizLibrary.editTip"),
	QUIZLIBRARY_VIEWTIP("QuizLibrary.viewTip"),
	QUIZLIBRARY_WRITEFAILED("QuizLibrary.writeFailed"),
	QUIZLIBRARY_WRITEFAILTITLE("QuizLibrary.writeFailTitle"),
	QUIZLIBRARY_READFAILED("QuizLibrary.readFailed"),
	QUIZLIBRARY_READFAILTITLE("QuizLibrary.readFailTitle"),
	QUIZLIBRARY_IMPORTERROR("QuizLibrary.importError"),

	/////////////////////////////////////////////////////
	// QuizViewer =>
	/////////////////////////////////////////////////////

	QUIZVIEWER_TITLE("QuizViewer.title"),
	QUIZVIEWER_TIMETIP("QuizViewer.timeTip"),
	QUIZVIEWER_DONETIP("QuizViewer.doneTip"),
	QUIZVIEWER_STOPTIP("QuizViewer.stopTip"),
	QUIZVIEWER_STARTTIP("QuizViewer.startTip"),
	QUIZVIEWER_HANDINTIP("QuizViewer.handInTip"),
	QUIZVIEWER_REVIEWTIP("QuizViewer.reviewTip"),
	QUIZVIEWER_SELECTORTIP("QuizViewer.selectorTip"),
	QUIZVIEWER_STATUSTIMETIP("QuizViewer.statusTimeTip"),
	QUIZVIEWER_STATUSCOUNTTIP("QuizViewer.statusCountTip"),
	QUIZVIEWER_SUMMARY("QuizViewer.summary"),
	/**
	 * The summary marks come in three keys, one for each of all, some and none.
	 */
	QUIZVIEWER_MARKSALL("QuizViewer.marksAll"),
	QUIZVIEWER_MARKSSOME("QuizViewer.marksSome"),
	QUIZVIEWER_MARKSNONE("QuizViewer.marksNone"),
	QUIZVIEWER_TIMEPROMPT("QuizViewer.timePrompt"),
	QUIZVIEWER_TIMETITLE("QuizViewer.timeTitle"),
	QUIZVIEWER_INVALIDTIMEMSG("QuizViewer.invalidTimeMsg"),
	QUIZVIEWER_INVALIDTIMETITLE("QuizViewer.invalidTimeTitle"),
	QUIZVIEWER_OKBUTTON("QuizViewer.okButton"),
	QUIZVIEWER_CANCELBUTTON("QuizViewer.cancelButton"),
	QUIZVIEWER_HANDIN("QuizViewer.handIn"),

	/////////////////////////////////////////////////////
	// QuizModule =>
	/////////////////////////////////////////////////////

	QUIZMODULE_TITLE("QuizModule.title"),
	QUIZMODULE_SHOWMENU("QuizModule.showMenu"),
	QUIZMODULE_SHOWTIP("QuizModule.showTip"),
	QUIZMODULE_HIDETIP("QuizModule.hideTip"),
	QUIZMODULE_QUIZMENU("QuizModule.quizMenu"),
	QUIZMODULE_NEWTIP("QuizModule.newTip"),
	QUIZMODULE_OPENTIP("QuizModule.openTip"),
	QUIZMODULE_SAVETIP("QuizModule.saveTip"),
	QUIZMODULE_MODIFIEDEXIT("QuizModule.modifiedExit"),
	QUIZMODULE_CONFIRMEXIT("QuizModule.confirmExit"),
	/**
	 * These three exit keys sit beside the generic modifiedExit and confirmExit keys; each is a
	 * key of its own.
	 */
	QUIZMODULE_EXITQUIZBEINGADMINISTERED("QuizModule.exitQuizBeingAdministered"),
	QUIZMODULE_EXITQUIZLIBRARYNOTSAVED("QuizModule.exitQuizLibraryNotSaved"),
	QUIZMODULE_QUIZNOTHANDEDINONEXIT("QuizModule.quizNotHandedInOnExit"),
	QUIZMODULE_LOADFEATUREICON("QuizModule.loadFeatureIcon"),


	/////////////////////////////////////////////////////
	// QuizBean =>
	/////////////////////////////////////////////////////

	QUIZBEAN_OPFAILED("QuizBean.opFailed"),
	QUIZBEAN_NEWDURINGTEST("QuizBean.newDuringTest"),
	QUIZBEAN_LOADDURINGTEST("QuizBean.loadDuringTest"),
	QUIZBEAN_UNAVAILABLE("QuizBean.unavailable"),
	QUIZBEAN_NOQUIZZESTOSAVE("QuizBean.noQuizzesToSave"),
	/**
	 * Hand-in confirmation has two separate keys, one for a complete hand-in and one for a partial
	 * one, and they share the title key above.
	 */
	QUIZBEAN_HANDINTITLE("QuizBean.handInTitle"),
	QUIZBEAN_COMPLETEHANDINCONFIRM("QuizBean.completeHandInConfirm"),
	QUIZBEAN_PARTIALHANDINCONFIRM("QuizBean.partialHandInConfirm"),
	/**
	 * Here the constant name splits words with underscores while the key is camel case, so the key
	 * cannot be rebuilt from the constant name; only the string passed in is looked up.
	 */
	QUIZBEAN_QUIZ_STARTED_MSG("QuizBean.quizStartedMsg"),
	QUIZBEAN_QUIZ_STOPPED_MSG("QuizBean.quizStoppedMsg"),
	QUIZBEAN_QUIZ_HANDED_IN_MSG("QuizBean.quizHandedInMsg"),
	QUIZBEAN_QUIZ_COMPLETED_MSG("QuizBean.quizCompletedMsg"),

	/////////////////////////////////////////////////////
	// QuizPublisher =>
	/////////////////////////////////////////////////////

	QUIZPUBLISHER_DISPLAY_NAME("QuizPublisher.displayName"),
	/**
	 * The QuizPublisher constructor looks up each of these three once while it registers. It
	 * stores the returned text as the display name of the matching message type, and the
	 * displayName key above becomes the publisher's display name.
	 */
	QUIZPUBLISHER_TYPE_QUIZ_STARTED("QuizPublisher.typeQuizStarted"),
	QUIZPUBLISHER_TYPE_QUIZ_STOPPED("QuizPublisher.typeQuizStopped"),
	QUIZPUBLISHER_TYPE_QUIZ_HANDED_IN("QuizPublisher.typeQuizHandedIn"),

	/////////////////////////////////////////////////////
	// QuizSaveDialog =>
	/////////////////////////////////////////////////////

	QUIZSAVEDIALOG_TITLE("QuizSaveDialog.title"),
	QUIZSAVEDIALOG_SAVEALL("QuizSaveDialog.saveAll"),
	QUIZSAVEDIALOG_SAVESELECTED("QuizSaveDialog.saveSelected"),
	QUIZSAVEDIALOG_SAVEBTN("QuizSaveDialog.savebtn"),
	QUIZSAVEDIALOG_CANCELBTN("QuizSaveDialog.cancelBtn"),

	/////////////////////////////////////////////////////
	// QuizFileFilter =>
	/////////////////////////////////////////////////////

	QUIZFILEFILTER_DESCRIPTION("QuizFileFilter.description"),

	/////////////////////////////////////////////////////
	// QuizSave =>
	/////////////////////////////////////////////////////

	QUIZSAVE_OVERWRITEWARNING("QuizSave.overwriteWarning"),
	QUIZSAVE_OVERWRITEDIALOGTITLE("QuizSave.overwriteDialogtitle"),


	/////////////////////////////////////////////////////
	// LoadQuizCmd =>
	/////////////////////////////////////////////////////

	LOADQUIZCMD_BADPARAMFILENOTSET("LoadQuizCmd.badParamFileNotSet"),
	LOADQUIZCMD_BADPARAMURLNOTSUPPORTED("LoadQuizCmd.badParamURLNotSupported"),
	LOADQUIZCMD_BADPARAMINVALIDURL("LoadQuizCmd.badParamInvalidURL"),


	/////////////////////////////////////////////////////
	// StartQuizCmd =>
	/////////////////////////////////////////////////////

	STARTQUIZCMD_BADCONTEXTQUIZALREADYQUIZZING("StartQuizCmd.badContextQuizAlreadyQuizzing"),
	STARTQUIZCMD_BADPARAMQUIZNAMENOTSET("StartQuizCmd.badParamQuizNameNotSet"),
	STARTQUIZCMD_BADPARAMQUIZNOTFOUND("StartQuizCmd.badParamQuizNotFound"),


	/////////////////////////////////////////////////////
	// StopQuizCmd =>
	/////////////////////////////////////////////////////

	STOPQUIZCMD_BADCONTEXTNOTQUIZZING("StopQuizCmd.badContextNotQuizzing"),
	/**
	 * This semicolon ends the constant list. The trailing comma before it is legal Java, so a new
	 * constant can be appended above it without touching its neighbour.
	 */
	;

	/**
	 * Each enum constant is one shared instance, so whatever this field holds is the key seen by
	 * every caller that uses that constant.
	 */
	private String propertyName;

	/**
	 * Leaves propertyName null so that propName falls back to name(). Every constant shown passes
	 * a key, so this path is unused by them.
	 */
	StringsProperties() {}

	/**
	 * Enum constructors are implicitly private, so only the constant declarations above can supply
	 * a key.
	 */
	StringsProperties(String propName)
	{
		// The field is private and assigned only here, so each constant's key is fixed once the
		// enum is initialised.
		propertyName = propName;
	}

	/**
	 * The result is never null, because the stored key is used when present and otherwise name(),
	 * which returns the constant's declared identifier.
	 */
	public String propName()
	{
		// The explicit key wins, so QUIZSAVEDIALOG_SAVEBTN yields "QuizSaveDialog.savebtn" exactly
		// as written, case included. Only a constant built with the no-argument constructor falls
		// back to its own name, such as "FOO" for a constant FOO.
		return (propertyName == null) ? name() : propertyName;
	}
}

// Local Variables:
// mode: java
// End:
