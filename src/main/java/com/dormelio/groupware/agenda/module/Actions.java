/*
 * Keeps a static catalogue of the actions an agenda task can run and turns stored agenda
 * executables into configured engine commands. A static initializer calls init once; init
 * registers each localized action group and its actions, with their parameters and default values.
 * The catalogue can then be read by group, by fully qualified command interface name, or by file
 * extension for load actions. setupExecutable writes an action's parameter defaults into an
 * executable, and setupCommand later reads those same parameter names back to configure a Command,
 * opening Swing dialogs when a stored value matches nothing the command offers. A cancelled dialog
 * surfaces as a private checked exception, which setupCommand turns into a false result.
 */
package com.dormelio.groupware.agenda.module;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.engine.command.AddRecordingIndexEntryCommand;
import com.dormelio.engine.command.ChangeWhiteboardScreenCommand;
import com.dormelio.engine.command.CloseAllRoomsCommand;
import com.dormelio.engine.command.CloseRoomCommand;
import com.dormelio.engine.command.Command;
import com.dormelio.engine.command.CreateRoomCommand;
import com.dormelio.engine.command.CreateRoomsAndDistributeCommand;
import com.dormelio.engine.command.CreateRoomsAndSplitCommand;
import com.dormelio.engine.command.GoToNextWhiteboardScreenCommand;
import com.dormelio.engine.command.GoToPreviousWhiteboardScreenCommand;
import com.dormelio.engine.command.HidePollResponsesCommand;
import com.dormelio.engine.command.LoadFileCommand;
import com.dormelio.engine.command.LoadMultimediaCommand;
import com.dormelio.engine.command.LoadQuizCommand;
import com.dormelio.engine.command.LoadWhiteboardCommand;
import com.dormelio.engine.command.LockPollResponsesCommand;
import com.dormelio.engine.command.PauseRecordingCommand;
import com.dormelio.engine.command.PauseSharingCommand;
import com.dormelio.engine.command.PauseTimerCommand;
import com.dormelio.engine.command.PlayMultimediaCommand;
import com.dormelio.engine.command.PresentCommand;
import com.dormelio.engine.command.PublishPollStatisticsToWhiteboardCommand;
import com.dormelio.engine.command.PublishWebTourURLToChatCommand;
import com.dormelio.engine.command.PushURLCommand;
import com.dormelio.engine.command.ResumeSharingCommand;
import com.dormelio.engine.command.ResumeTimerCommand;
import com.dormelio.engine.command.ReturnAllToMainRoomCommand;
import com.dormelio.engine.command.ReturnAllToPreviousRoomsCommand;
import com.dormelio.engine.command.SetMaximumCamerasCommand;
import com.dormelio.engine.command.SetMaximumTalkersCommand;
import com.dormelio.engine.command.SetPollTypeCommand;
import com.dormelio.engine.command.ShareApplicationCommand;
import com.dormelio.engine.command.ShareScreenCommand;
import com.dormelio.engine.command.ShareScreenRegionCommand;
import com.dormelio.engine.command.ShowPollResponsesCommand;
import com.dormelio.engine.command.StartQuizCommand;
import com.dormelio.engine.command.StartRecordingCommand;
import com.dormelio.engine.command.StartTimerCommand;
import com.dormelio.engine.command.StartWebTourCommand;
import com.dormelio.engine.command.StopMultimediaCommand;
import com.dormelio.engine.command.StopPresentingCommand;
import com.dormelio.engine.command.StopQuizCommand;
import com.dormelio.engine.command.StopSharingCommand;
import com.dormelio.engine.command.StopTimerCommand;
import com.dormelio.engine.command.StopWebTourCommand;
import com.dormelio.engine.command.UnlockPollResponsesCommand;
import com.dormelio.engine.model.PresentableContent;
import com.dormelio.engine.model.ShareableApplication;
import com.dormelio.groupware.agenda.Agenda;
import com.dormelio.groupware.agenda.AgendaAction;
import com.dormelio.groupware.agenda.AgendaExecutable;
import com.dormelio.groupware.agenda.AgendaFile;
import com.dormelio.groupware.agenda.AgendaNode;
import com.dormelio.groupware.agenda.module.action.ActionGroup;
import com.dormelio.groupware.agenda.module.action.ActionInfo;
import com.dormelio.groupware.agenda.module.action.ActionParameter;
import com.dormelio.groupware.agenda.module.action.ActionParameterValue;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This class manages meta-data about all of the command actions that can be
 * executed by agende tasks, and provides helpers for managing execution of the
 * commands from a task.
 */
class Actions
{
	// The definitions of all of the action groups and actions is kept in this class

	// Data structures for tracking organizational and lookup information
	private static TreeSet groups = new TreeSet(new GroupComparator());
	/**
	 * Maps the fully qualified name of each command interface to its ActionInfo. registerAction
	 * fills it and getAction reads it, so lookups need the full name that Class.getName returns.
	 * Registering the same interface twice would replace the first entry.
	 */
	private static HashMap actions = new HashMap();

	/**
	 * Holds only the actions whose ActionInfo reports isLoadAction, sorted by display name through
	 * ActionComparator. Because a TreeSet treats a comparator result of 0 as a duplicate, an
	 * action whose display name equals one already present is not added here. It still stays in
	 * the actions map and in its group.
	 */
	private static TreeSet loadActions = new TreeSet(new ActionComparator());


	/**
	 * The Class object representing this class.
	 */
	static Class actionsClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * ShareApplicationCommand interface.
	 */
	static Class shareApplicationCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * ShareScreenCommand interface.
	 */
	static Class shareScreenCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * ShareScreenRegionCommand interface.
	 */
	static Class shareScreenRegionCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * PauseSharingCommand interface.
	 */
	static Class pauseSharingCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * ResumeSharingCommand interface.
	 */
	static Class resumeSharingCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * StopSharingCommand interface.
	 */
	static Class stopSharingCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * CreateRoomCommand interface.
	 */
	static Class createRoomCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * CreateRoomsAndDistributeCommand interface.
	 */
	static Class createRoomsAndDistributeCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * CreateRoomsAndSplitCommand interface.
	 */
	static Class createRoomsAndSplitCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * ReturnAllToMainRoomCommand interface.
	 */
	static Class returnAllToMainRoomCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * ReturnAllToPreviousRoomsCommand interface.
	 */
	static Class returnAllToPreviousRoomsCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * CloseRoomCommand interface.
	 */
	static Class closeRoomCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * CloseAllRoomsCommand interface.
	 */
	static Class closeAllRoomsCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * LoadFileCommand interface.
	 */
	static Class loadFileCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * LoadMultimediaCommand interface.
	 */
	static Class loadMultimediaCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * PlayMultimediaCommand interface.
	 */
	static Class playMultimediaCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * StopMultimediaCommand interface.
	 */
	static Class stopMultimediaCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * SetPollTypeCommand interface.
	 */
	static Class setPollTypeCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * HidePollResponsesCommand interface.
	 */
	static Class hidePollResponsesCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * ShowPollResponsesCommand interface.
	 */
	static Class showPollResponsesCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * LockPollResponsesCommand interface.
	 */
	static Class lockPollResponsesCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * UnlockPollResponsesCommand interface.
	 */
	static Class unlockPollResponsesCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * PublishPollStatisticsToWhiteboardCommand interface.
	 */
	static Class publishPollStatisticsToWhiteboardCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * PresentCommand interface.
	 */
	static Class presentCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * StopPresentingCommand interface.
	 */
	static Class stopPresentingCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * LoadQuizCommand interface.
	 */
	static Class loadQuizCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * StartQuizCommand interface.
	 */
	static Class startQuizCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * StopQuizCommand interface.
	 */
	static Class stopQuizCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * StartRecordingCommand interface.
	 */
	static Class startRecordingCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * PauseRecordingCommand interface.
	 */
	static Class pauseRecordingCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * AddRecordingIndexEntryCommand interface.
	 */
	static Class addRecordingIndexEntryCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * StartTimerCommand interface.
	 */
	static Class startTimerCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * PauseTimerCommand interface.
	 */
	static Class pauseTimerCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * ResumeTimerCommand interface.
	 */
	static Class resumeTimerCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * StopTimerCommand interface.
	 */
	static Class stopTimerCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * StartWebTourCommand interface.
	 */
	static Class startWebTourCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * StopWebTourCommand interface.
	 */
	static Class stopWebTourCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * PublishWebTourURLToChatCommand interface.
	 */
	static Class publishWebTourURLToChatCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * PushURLCommand interface.
	 */
	static Class pushURLCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * LoadWhiteboardCommand interface.
	 */
	static Class loadWhiteboardCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * GoToNextWhiteboardScreenCommand interface.
	 */
	static Class goToNextWhiteboardScreenCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * GoToPreviousWhiteboardScreenCommand interface.
	 */
	static Class goToPreviousWhiteboardScreenCommandClass;

	/**
	 * The Class object representing the com.dormelio.engine.command.
	 * ChangeWhiteboardScreenCommand interface.
	 */
	static Class changeWhiteboardScreenCommandClass;

	// Define all of the action groups and actions
	static {
		// Static fields initialize in textual order, so groups, actions and loadActions already
		// exist when init runs. If those declarations were moved below this block, registerGroup
		// and registerAction would hit null collections during class initialization.
		init();
	}

	/**
	 * The class holds only static state and helpers, so no instance is ever created.
	 */
	private Actions()
	{
	}

	/**
	 * Initialize the definitions of all of the action groups and actions.
	 */
	private static void init()
	{
		// Obtain a reference to our internationalized properties
		I18n i18n = I18n.create(actionsClass == null ? (actionsClass = classForName("com.dormelio.groupware.agenda.module.Actions")) : actionsClass);

		// Our group of application sharing actions
		Icon appSharingIcon = i18n.getIcon("Actions.appSharingActionIcon");
		// Each block below follows the same pattern. It registers a group, registers each action
		// with the group's icon, sets the action's default description, then builds and adds
		// ActionParameter objects. The parameter name strings given here must match the names the
		// setup methods further down pass to getStringParameter, getBooleanParameter and the like;
		// renaming only one side silently leaves the command unconfigured.
		ActionGroup grp = registerGroup(i18n.getString("Actions.appSharingGroupName"), appSharingIcon);
		// The conditional expression loads the interface class by name the first time, caches it
		// in the static field, and reuses the cached Class afterwards. Since init runs once, each
		// field is normally filled here. registerAction keys the action under that class's name.
		ActionInfo act = registerAction(grp, (shareApplicationCommandClass == null ? (shareApplicationCommandClass = classForName("com.dormelio.engine.command.ShareApplicationCommand")) : shareApplicationCommandClass), appSharingIcon, i18n.getString("Actions.shareApplicationName"));
		act.setDefaultDescription(i18n.getString("Actions.shareApplicationDefaultDescription"));
		// The "application" parameter has no default; setupShareApplication reads it and resolves
		// it to a shareable application, prompting the user when it is ambiguous or unknown.
		act.addParameter(new ActionParameter("application", i18n.getString("Actions.shareApplicationApplicationLabel"),
				5, i18n.getString("Actions.shareApplicationApplicationTip")));
		// "includeScreenMenuBar" starts as the text "false". setupShareApplication reads it back
		// with getBooleanParameter and passes it to setIncludeScreenMenuBar.
		ActionParameter param = new ActionParameter("includeScreenMenuBar", i18n.getString("Actions.shareApplicationIncludeMenuBarBox"),
				1, i18n.getString("Actions.shareApplicationIncludeMenuBarTip"));
		param.setDefaultValue("false");
		act.addParameter(param);
		// The "presenting" flag is shared by the three sharing actions in this group, each with
		// its own label and tip, and each defaulting to "false".
		param = new ActionParameter("presenting", i18n.getString("Actions.shareApplicationPresentingBox"),
				1, i18n.getString("Actions.shareApplicationPresentingTip"));
		param.setDefaultValue("false");
		act.addParameter(param);
		// Screen sharing takes only the presenting flag; setupShareScreen reads nothing else.
		act = registerAction(grp, (shareScreenCommandClass == null ? (shareScreenCommandClass = classForName("com.dormelio.engine.command.ShareScreenCommand")) : shareScreenCommandClass), appSharingIcon, i18n.getString("Actions.shareScreenName"));
		act.setDefaultDescription(i18n.getString("Actions.shareScreenDefaultDescription"));
		param = new ActionParameter("presenting", i18n.getString("Actions.shareScreenPresentingBox"),
				1, i18n.getString("Actions.shareScreenPresentingTip"));
		param.setDefaultValue("false");
		act.addParameter(param);
		// Region sharing adds a "region" parameter ahead of its presenting flag.
		act = registerAction(grp, (shareScreenRegionCommandClass == null ? (shareScreenRegionCommandClass = classForName("com.dormelio.engine.command.ShareScreenRegionCommand")) : shareScreenRegionCommandClass), appSharingIcon, i18n.getString("Actions.shareScreenRegionName"));
		act.setDefaultDescription(i18n.getString("Actions.shareScreenRegionDefaultDescription"));
		param = new ActionParameter("region", i18n.getString("Actions.shareScreenRegionRegionLabel"),
				7, i18n.getString("Actions.shareScreenRegionRegionTip"));
		// The default region is stored as text of four comma-separated numbers.
		// setupShareScreenRegion later reads it back through getRectangleParameter and hands its
		// x, y, width and height to the command.
		param.setDefaultValue("0,0,400,400");
		act.addParameter(param);
		param = new ActionParameter("presenting", i18n.getString("Actions.shareScreenRegionPresentingBox"),
				1, i18n.getString("Actions.shareScreenRegionPresentingTip"));
		param.setDefaultValue("false");
		act.addParameter(param);
		// Pausing, resuming and stopping sharing carry no parameters. Their setup methods are
		// empty, so only the default description is set here.
		act = registerAction(grp, (pauseSharingCommandClass == null ? (pauseSharingCommandClass = classForName("com.dormelio.engine.command.PauseSharingCommand")) : pauseSharingCommandClass), appSharingIcon, i18n.getString("Actions.pauseSharingName"));
		act.setDefaultDescription(i18n.getString("Actions.pauseSharingDefaultDescription"));
		act = registerAction(grp, (resumeSharingCommandClass == null ? (resumeSharingCommandClass = classForName("com.dormelio.engine.command.ResumeSharingCommand")) : resumeSharingCommandClass), appSharingIcon, i18n.getString("Actions.resumeSharingName"));
		act.setDefaultDescription(i18n.getString("Actions.resumeSharingDefaultDescription"));
		act = registerAction(grp, (stopSharingCommandClass == null ? (stopSharingCommandClass = classForName("com.dormelio.engine.command.StopSharingCommand")) : stopSharingCommandClass), appSharingIcon, i18n.getString("Actions.stopSharingName"));
		act.setDefaultDescription(i18n.getString("Actions.stopSharingDefaultDescription"));

		// Our group of audio actions
		Icon audioIcon = i18n.getIcon("Actions.audioActionIcon");
		grp = registerGroup(i18n.getString("Actions.audioGroupName"), audioIcon);
		// Audio and video actions use class literals and public parameter-name constants from the
		// command interfaces themselves. setupSetMaximumTalkers and setupSetMaximumCameras read
		// the same constants, so the names cannot drift apart.
		act = registerAction(grp, SetMaximumTalkersCommand.class, audioIcon, i18n.getString("Actions.setMaximumTalkersName"));
		act.setDefaultDescription(i18n.getString("Actions.setMaximumTalkersDefaultDescription"));
		// The largest count is the editor option's maximum (AgendaPreferences), 6 until it is set.
		param = new ActionParameter(SetMaximumTalkersCommand.PARAM_TALKER_COUNT, i18n.getString("Actions.setMaximumTalkersCountLabel"),
				2, i18n.getString("Actions.setMaximumTalkersCountTip"));
		// The talker count defaults to "1" and is bounded from 1 to 6 here. Enforcement of the
		// bounds is left to ActionParameter and the editor that uses it; setupSetMaximumTalkers
		// passes whatever integer is stored.
		param.setDefaultValue("1");
		param.setMinimumValue(1);
		param.setMaximumValue(6);
		act.addParameter(param);

		// Our group of breakout room actions
		Icon breakoutIcon = i18n.getIcon("Actions.breakoutRoomActionIcon");
		// Breakout room actions. Create, close and split/distribute actions share parameter names
		// such as "roomName", "baseRoomName" and "includeModerators", each read back by its own
		// setup method.
		grp = registerGroup(i18n.getString("Actions.breakoutGroupName"), breakoutIcon);
		act = registerAction(grp, (createRoomCommandClass == null ? (createRoomCommandClass = classForName("com.dormelio.engine.command.CreateRoomCommand")) : createRoomCommandClass), breakoutIcon, i18n.getString("Actions.createRoomName"));
		act.setDefaultDescription(i18n.getString("Actions.createRoomDefaultDescription"));
		param = new ActionParameter("roomName", i18n.getString("Actions.createRoomNameLabel"),
				3, i18n.getString("Actions.createRoomNameTip"));
		// The default room name is a localized string, so an executable set up through
		// setupExecutable stores the name in the language that was active at that moment.
		param.setDefaultValue(i18n.getString("Actions.createRoomDefaultRoomName"));
		act.addParameter(param);
		act = registerAction(grp, (createRoomsAndDistributeCommandClass == null ? (createRoomsAndDistributeCommandClass = classForName("com.dormelio.engine.command.CreateRoomsAndDistributeCommand")) : createRoomsAndDistributeCommandClass), breakoutIcon, i18n.getString("Actions.createRoomsAndDistributeName"));
		act.setDefaultDescription(i18n.getString("Actions.createRoomsAndDistributeDefaultDescription"));
		// "roomCount" defaults to "4" and is read back as an Integer by
		// setupCreateRoomsAndDistribute; no minimum or maximum is set for it here.
		param = new ActionParameter("roomCount", i18n.getString("Actions.createRoomsAndDistributeRoomCountLabel"),
				2, i18n.getString("Actions.createRoomsAndDistributeRoomCountTip"));
		param.setDefaultValue("4");
		act.addParameter(param);
		param = new ActionParameter("baseRoomName", i18n.getString("Actions.createRoomsAndDistributeBaseRoomNameLabel"),
				3, i18n.getString("Actions.createRoomsAndDistributeBaseRoomNameTip"));
		param.setDefaultValue(i18n.getString("Actions.createRoomsAndDistributeDefaultBaseRoomName"));
		act.addParameter(param);
		param = new ActionParameter("includeModerators", i18n.getString("Actions.createRoomsAndDistributeIncludeModeratorsBox"),
				1, i18n.getString("Actions.createRoomsAndDistributeIncludeModeratorsTip"));
		param.setDefaultValue("false");
		act.addParameter(param);
		act = registerAction(grp, (createRoomsAndSplitCommandClass == null ? (createRoomsAndSplitCommandClass = classForName("com.dormelio.engine.command.CreateRoomsAndSplitCommand")) : createRoomsAndSplitCommandClass), breakoutIcon, i18n.getString("Actions.createRoomsAndSplitName"));
		act.setDefaultDescription(i18n.getString("Actions.createRoomsAndSplitDefaultDescription"));
		// "groupSize" also defaults to "4"; setupCreateRoomsAndSplit passes it to setGroupSize
		// when it parses as an Integer.
		param = new ActionParameter("groupSize", i18n.getString("Actions.createRoomsAndSplitGroupSizeLabel"),
				2, i18n.getString("Actions.createRoomsAndSplitGroupSizeTip"));
		param.setDefaultValue("4");
		act.addParameter(param);
		param = new ActionParameter("baseRoomName", i18n.getString("Actions.createRoomsAndSplitBaseRoomNameLabel"),
				3, i18n.getString("Actions.createRoomsAndSplitBaseRoomNameTip"));
		param.setDefaultValue(i18n.getString("Actions.createRoomsAndSplitDefaultBaseRoomName"));
		act.addParameter(param);
		param = new ActionParameter("includeModerators", i18n.getString("Actions.createRoomsAndSplitIncludeModeratorsBox"),
				1, i18n.getString("Actions.createRoomsAndSplitIncludeModeratorsTip"));
		param.setDefaultValue("false");
		act.addParameter(param);
		// Returning everyone to the main room takes no parameters. The return-to-previous-rooms
		// action registered next adds only "includeModerators".
		act = registerAction(grp, (returnAllToMainRoomCommandClass == null ? (returnAllToMainRoomCommandClass = classForName("com.dormelio.engine.command.ReturnAllToMainRoomCommand")) : returnAllToMainRoomCommandClass), breakoutIcon, i18n.getString("Actions.returnAllParticipantsToMainRoomName"));
		act.setDefaultDescription(i18n.getString("Actions.returnAllParticipantsToMainRoomDefaultDescription"));
		act = registerAction(grp, (returnAllToPreviousRoomsCommandClass == null ? (returnAllToPreviousRoomsCommandClass = classForName("com.dormelio.engine.command.ReturnAllToPreviousRoomsCommand")) : returnAllToPreviousRoomsCommandClass), breakoutIcon, i18n.getString("Actions.returnAllParticipantsToPreviousRoomsName"));
		act.setDefaultDescription(i18n.getString("Actions.returnAllParticipantsToPreviousRoomDefaultDescription"));
		param = new ActionParameter("includeModerators", i18n.getString("Actions.returnAllParticipantsToPreviousRoomsIncludeModeratorsBox"),
				1, i18n.getString("Actions.returnAllParticipantsToPreviousRoomsIncludeModeratorsTip"));
		param.setDefaultValue("false");
		act.addParameter(param);
		// Closing one room takes the room name. Closing all rooms, registered after it, takes
		// nothing.
		act = registerAction(grp, (closeRoomCommandClass == null ? (closeRoomCommandClass = classForName("com.dormelio.engine.command.CloseRoomCommand")) : closeRoomCommandClass), breakoutIcon, i18n.getString("Actions.closeRoomName"));
		act.setDefaultDescription(i18n.getString("Actions.closeRoomDefaultDescription"));
		param = new ActionParameter("roomName", i18n.getString("Actions.closeRoomNameLabel"),
				3, i18n.getString("Actions.closeRoomNameTip"));
		param.setDefaultValue(i18n.getString("Actions.closeRoomDefaultRoomName"));
		act.addParameter(param);
		act = registerAction(grp, (closeAllRoomsCommandClass == null ? (closeAllRoomsCommandClass = classForName("com.dormelio.engine.command.CloseAllRoomsCommand")) : closeAllRoomsCommandClass), breakoutIcon, i18n.getString("Actions.closeAllRoomsName"));
		act.setDefaultDescription(i18n.getString("Actions.closeAllRoomsDefaultDescription"));

		// Our group of file transfer actions
		Icon transferIcon = i18n.getIcon("Actions.fileTransferActionIcon");
		grp = registerGroup(i18n.getString("Actions.fileTransferGroupName"), transferIcon);
		// LoadFile is a load action with a token description, which setupActionDescription fills
		// with a file name through MessageFormat.
		act = registerAction(grp, (loadFileCommandClass == null ? (loadFileCommandClass = classForName("com.dormelio.engine.command.LoadFileCommand")) : loadFileCommandClass), transferIcon, i18n.getString("Actions.loadFileName"));
		act.setDefaultDescription(i18n.getString("Actions.loadFileDefaultDescription"));
		act.setTokenDescription(i18n.getString("Actions.loadFileTokenDescription"));
		// The "*" extension makes this action the fallback in getBestLoadAction when no load
		// action claims a specific extension.
		act.addExtension("*");
		act.addParameter(new ActionParameter("file", i18n.getString("Actions.loadFileFileLabel"),
				6, i18n.getString("Actions.loadFileFileTip")));
		// "promptParticipants" defaults to "true". setupLoadFile reads it for both AgendaAction
		// and AgendaFile executables.
		param = new ActionParameter("promptParticipants", i18n.getString("Actions.loadFilePromptParticipantsBox"),
				1, i18n.getString("Actions.loadFilePromptParticipantsTip"));
		param.setDefaultValue("true");
		act.addParameter(param);

		// Our group of multimedia actions
		Icon multimediaIcon = i18n.getIcon("Actions.multimediaActionIcon");
		grp = registerGroup(i18n.getString("Actions.multimediaGroupName"), multimediaIcon);
		// Multimedia loading lists its extensions in lower case. getFileExtension lowercases what
		// it extracts, so names such as "Clip.MP4" yield "mp4" to compare against this list.
		act = registerAction(grp, (loadMultimediaCommandClass == null ? (loadMultimediaCommandClass = classForName("com.dormelio.engine.command.LoadMultimediaCommand")) : loadMultimediaCommandClass), multimediaIcon, i18n.getString("Actions.loadMultimediaName"));
		act.setDefaultDescription(i18n.getString("Actions.loadMultimediaDefaultDescription"));
		act.setTokenDescription(i18n.getString("Actions.loadMultimediaTokenDescription"));
		act.addExtension("swf");
		act.addExtension("mpg");
		act.addExtension("mpe");
		act.addExtension("mpeg");
		act.addExtension("qt");
		act.addExtension("mov");
		act.addExtension("m4v");
		act.addExtension("mp4");
		act.addExtension("mp3");
		act.addParameter(new ActionParameter("file", i18n.getString("Actions.loadMultimediaFileLabel"),
				6, i18n.getString("Actions.loadMultimediaFileTip")));
		// Playing multimedia is configured by "fileName", a plain text parameter.
		// setupPlayMultimedia passes it through as is, without the embedded-file URL rewriting the
		// load actions use.
		act = registerAction(grp, (playMultimediaCommandClass == null ? (playMultimediaCommandClass = classForName("com.dormelio.engine.command.PlayMultimediaCommand")) : playMultimediaCommandClass), multimediaIcon, i18n.getString("Actions.playMultimediaName"));
		act.setDefaultDescription(i18n.getString("Actions.playMultimediaDefaultDescription"));
		act.setTokenDescription(i18n.getString("Actions.playMultimediaTokenDescription"));
		act.addParameter(new ActionParameter("fileName", i18n.getString("Actions.playMultimediaFileNameLabel"),
				3, i18n.getString("Actions.playMultimediaFileNameTip")));
		act = registerAction(grp, (stopMultimediaCommandClass == null ? (stopMultimediaCommandClass = classForName("com.dormelio.engine.command.StopMultimediaCommand")) : stopMultimediaCommandClass), multimediaIcon, i18n.getString("Actions.stopMultimediaName"));
		act.setDefaultDescription(i18n.getString("Actions.stopMultimediaDefaultDescription"));

		// Our group of polling actions
		Icon pollingIcon = i18n.getIcon("Actions.pollingActionIcon");
		grp = registerGroup(i18n.getString("Actions.pollingGroupName"), pollingIcon);
		act = registerAction(grp, (setPollTypeCommandClass == null ? (setPollTypeCommandClass = classForName("com.dormelio.engine.command.SetPollTypeCommand")) : setPollTypeCommandClass), pollingIcon, i18n.getString("Actions.setPollTypeName"));
		act.setDefaultDescription(i18n.getString("Actions.setPollTypeDefaultDescription"));
		// The stored poll type is one of these value strings, defaulting to "yes_no". At run time
		// setupSetPollType matches it without regard to case against command.getAvailableTypes().
		// A value the command does not offer triggers a selection dialog instead of failing.
		param = new ActionParameter("type", i18n.getString("Actions.setPollTypePollTypeLabel"),
				8, i18n.getString("Actions.setPollTypePollTypeTip"));
		param.addPossibleValue(new ActionParameterValue("none", i18n.getString("Actions.setPollTypeOptionNone")));
		param.addPossibleValue(new ActionParameterValue("yes_no", i18n.getString("Actions.setPollTypeOptionYesNo")));
		param.addPossibleValue(new ActionParameterValue("a_to_c", i18n.getString("Actions.setPollTypeOptionAToC")));
		param.addPossibleValue(new ActionParameterValue("a_to_d", i18n.getString("Actions.setPollTypeOptionAToD")));
		param.addPossibleValue(new ActionParameterValue("a_to_e", i18n.getString("Actions.setPollTypeOptionAToE")));
		param.addPossibleValue(new ActionParameterValue("pacing", i18n.getString("Actions.setPollTypeOptionPace")));
		param.setDefaultValue("yes_no");
		act.addParameter(param);
		// Hiding, showing, locking, unlocking and publishing poll responses carry no parameters;
		// their setup methods are empty.
		act = registerAction(grp, (hidePollResponsesCommandClass == null ? (hidePollResponsesCommandClass = classForName("com.dormelio.engine.command.HidePollResponsesCommand")) : hidePollResponsesCommandClass), pollingIcon, i18n.getString("Actions.hidePollResponsesName"));
		act.setDefaultDescription(i18n.getString("Actions.hidePollResponsesDefaultDescription"));
		act = registerAction(grp, (showPollResponsesCommandClass == null ? (showPollResponsesCommandClass = classForName("com.dormelio.engine.command.ShowPollResponsesCommand")) : showPollResponsesCommandClass), pollingIcon, i18n.getString("Actions.showPollResponsesName"));
		act.setDefaultDescription(i18n.getString("Actions.showPollResponsesDefaultDescription"));
		act = registerAction(grp, (lockPollResponsesCommandClass == null ? (lockPollResponsesCommandClass = classForName("com.dormelio.engine.command.LockPollResponsesCommand")) : lockPollResponsesCommandClass), pollingIcon, i18n.getString("Actions.lockPollResponsesName"));
		act.setDefaultDescription(i18n.getString("Actions.lockPollResponsesDefaultDescription"));
		act = registerAction(grp, (unlockPollResponsesCommandClass == null ? (unlockPollResponsesCommandClass = classForName("com.dormelio.engine.command.UnlockPollResponsesCommand")) : unlockPollResponsesCommandClass), pollingIcon, i18n.getString("Actions.unlockPollResponsesName"));
		act.setDefaultDescription(i18n.getString("Actions.unlockPollResponsesDefaultDescription"));
		act = registerAction(grp, (publishPollStatisticsToWhiteboardCommandClass == null ? (publishPollStatisticsToWhiteboardCommandClass = classForName("com.dormelio.engine.command.PublishPollStatisticsToWhiteboardCommand")) : publishPollStatisticsToWhiteboardCommandClass), pollingIcon, i18n.getString("Actions.publishPollStatisticsToWhiteboardName"));
		act.setDefaultDescription(i18n.getString("Actions.publishPollStatisticsToWhiteboardDefaultDescription"));

		// Our group of presentation actions
		Icon presentationIcon = i18n.getIcon("Actions.presentationActionIcon");
		grp = registerGroup(i18n.getString("Actions.presentationGroupName"), presentationIcon);
		act = registerAction(grp, (presentCommandClass == null ? (presentCommandClass = classForName("com.dormelio.engine.command.PresentCommand")) : presentCommandClass), presentationIcon, i18n.getString("Actions.presentName"));
		act.setDefaultDescription(i18n.getString("Actions.presentDefaultDescription"));
		// Presentation content is stored as one of these names and defaults to "Whiteboard".
		// setupPresent compares it without regard to case to PresentableContent.getName() of each
		// available content.
		param = new ActionParameter("content", i18n.getString("Actions.presentContentLabel"),
				8, i18n.getString("Actions.presentContentTip"));
		param.addPossibleValue(new ActionParameterValue("ApplicationSharing", i18n.getString("Actions.presentOptionApplicationSharing")));
		param.addPossibleValue(new ActionParameterValue("Whiteboard", i18n.getString("Actions.presentOptionWhiteboard")));
		param.setDefaultValue("Whiteboard");
		act.addParameter(param);
		// "presentLocally" defaults to "false" and is passed to PresentCommand.setPresentLocally.
		param = new ActionParameter("presentLocally", i18n.getString("Actions.presentLocallyBox"),
				1, i18n.getString("Actions.presentLocallyTip"));
		param.setDefaultValue("false");
		act.addParameter(param);
		act = registerAction(grp, (stopPresentingCommandClass == null ? (stopPresentingCommandClass = classForName("com.dormelio.engine.command.StopPresentingCommand")) : stopPresentingCommandClass), presentationIcon, i18n.getString("Actions.stopPresentingName"));
		act.setDefaultDescription(i18n.getString("Actions.stopPresentingDefaultDescription"));

		// Our group of quiz actions
		Icon quizIcon = i18n.getIcon("Actions.quizActionIcon");
		grp = registerGroup(i18n.getString("Actions.quizGroupName"), quizIcon);
		// Quizzes load through the single "vcq" extension. The "file" parameter gets the same
		// embedded-file URL rewriting as the other load actions.
		act = registerAction(grp, (loadQuizCommandClass == null ? (loadQuizCommandClass = classForName("com.dormelio.engine.command.LoadQuizCommand")) : loadQuizCommandClass), quizIcon, i18n.getString("Actions.loadQuizName"));
		act.setDefaultDescription(i18n.getString("Actions.loadQuizDefaultDescription"));
		act.setTokenDescription(i18n.getString("Actions.loadQuizTokenDescription"));
		act.addExtension("vcq");
		act.addParameter(new ActionParameter("file", i18n.getString("Actions.loadQuizFileLabel"),
				6, i18n.getString("Actions.loadQuizFileTip")));
		act = registerAction(grp, (startQuizCommandClass == null ? (startQuizCommandClass = classForName("com.dormelio.engine.command.StartQuizCommand")) : startQuizCommandClass), quizIcon, i18n.getString("Actions.startQuizName"));
		act.setDefaultDescription(i18n.getString("Actions.startQuizDefaultDescription"));
		act.setTokenDescription(i18n.getString("Actions.startQuizTokenDescription"));
		// StartQuiz has a token description and takes the quiz name plus a "timeLimit" whose
		// default is "0". setupStartQuiz reads the limit as an Integer and leaves the command
		// untouched when it does not parse.
		act.addParameter(new ActionParameter("quizName", i18n.getString("Actions.startQuizNameLabel"),
				3, i18n.getString("Actions.startQuizNameTip")));
		param = new ActionParameter("timeLimit", i18n.getString("Actions.startQuizTimeLimitLabel"),
				10, i18n.getString("Actions.startQuizTimeLimitTip"));
		param.setDefaultValue("0");
		act.addParameter(param);
		act = registerAction(grp, (stopQuizCommandClass == null ? (stopQuizCommandClass = classForName("com.dormelio.engine.command.StopQuizCommand")) : stopQuizCommandClass), quizIcon, i18n.getString("Actions.stopQuizName"));
		act.setDefaultDescription(i18n.getString("Actions.stopQuizDefaultDescription"));

		// Our group of recorder actions
		Icon recorderIcon = i18n.getIcon("Actions.recorderActionIcon");
		grp = registerGroup(i18n.getString("Actions.recorderGroupName"), recorderIcon);
		// Recorder actions: only adding an index entry takes a parameter, "entryName", with a
		// localized default.
		act = registerAction(grp, (startRecordingCommandClass == null ? (startRecordingCommandClass = classForName("com.dormelio.engine.command.StartRecordingCommand")) : startRecordingCommandClass), recorderIcon, i18n.getString("Actions.startRecordingName"));
		act.setDefaultDescription(i18n.getString("Actions.startRecordingDefaultDescription"));
		act = registerAction(grp, (pauseRecordingCommandClass == null ? (pauseRecordingCommandClass = classForName("com.dormelio.engine.command.PauseRecordingCommand")) : pauseRecordingCommandClass), recorderIcon, i18n.getString("Actions.pauseRecordingName"));
		act.setDefaultDescription(i18n.getString("Actions.pauseRecordingDefaultDescription"));
		act = registerAction(grp, (addRecordingIndexEntryCommandClass == null ? (addRecordingIndexEntryCommandClass = classForName("com.dormelio.engine.command.AddRecordingIndexEntryCommand")) : addRecordingIndexEntryCommandClass), recorderIcon, i18n.getString("Actions.addRecordingIndexEntryName"));
		act.setDefaultDescription(i18n.getString("Actions.addRecordingIndexEntryDefaultDescription"));
		param = new ActionParameter("entryName", i18n.getString("Actions.addRecordingIndexEntryDescriptionLabel"),
				3, i18n.getString("Actions.addRecordingIndexEntryDescriptionTip"));
		param.setDefaultValue(i18n.getString("Actions.addRecordingIndexEntryDefaultName"));
		act.addParameter(param);

		// Our group of timer actions
		Icon timerIcon = i18n.getIcon("Actions.timerActionIcon");
		grp = registerGroup(i18n.getString("Actions.timerGroupName"), timerIcon);
		act = registerAction(grp, (startTimerCommandClass == null ? (startTimerCommandClass = classForName("com.dormelio.engine.command.StartTimerCommand")) : startTimerCommandClass), timerIcon, i18n.getString("Actions.startTimerName"));
		act.setDefaultDescription(i18n.getString("Actions.startTimerDefaultDescription"));
		// "startingTime" defaults to "300" and is read back as an Integer by setupStartTimer.
		param = new ActionParameter("startingTime", i18n.getString("Actions.startTimerStartTimeLabel"),
				9, i18n.getString("Actions.startTimerStartTimeTip"));
		param.setDefaultValue("300");
		act.addParameter(param);
		// "notificationTypes" stores one or more type names joined with "+", defaulting to
		// "message+sound". setupStartTimer splits on "+", matches each part and rejoins the
		// matches with commas.
		param = new ActionParameter("notificationTypes", i18n.getString("Actions.startTimerNotificationTypeLabel"),
				8, i18n.getString("Actions.startTimerNotificationTypeTip"));
		// The empty value yields no tokens in setupStartTimer, so the command receives an empty
		// notification type list without a prompt.
		param.addPossibleValue(new ActionParameterValue("", i18n.getString("Actions.startTimerNotificationOptionNone")));
		param.addPossibleValue(new ActionParameterValue("message", i18n.getString("Actions.startTimerNotificationOptionMessage")));
		param.addPossibleValue(new ActionParameterValue("sound", i18n.getString("Actions.startTimerNotificationOptionSound")));
		param.addPossibleValue(new ActionParameterValue("message+sound", i18n.getString("Actions.startTimerNotificationOptionBoth")));
		param.setDefaultValue("message+sound");
		act.addParameter(param);
		// "visibleToParticipants" defaults to "true" and is passed to setVisibleToParticipants.
		param = new ActionParameter("visibleToParticipants", i18n.getString("Actions.startTimerVisibleToParticipantsBox"),
				1, i18n.getString("Actions.startTimerVisibleToParticipantsTip"));
		param.setDefaultValue("true");
		act.addParameter(param);
		act = registerAction(grp, (pauseTimerCommandClass == null ? (pauseTimerCommandClass = classForName("com.dormelio.engine.command.PauseTimerCommand")) : pauseTimerCommandClass), timerIcon, i18n.getString("Actions.pauseTimerName"));
		act.setDefaultDescription(i18n.getString("Actions.pauseTimerDefaultDescription"));
		act = registerAction(grp, (resumeTimerCommandClass == null ? (resumeTimerCommandClass = classForName("com.dormelio.engine.command.ResumeTimerCommand")) : resumeTimerCommandClass), timerIcon, i18n.getString("Actions.resumeTimerName"));
		act.setDefaultDescription(i18n.getString("Actions.resumeTimerDefaultDescription"));
		act = registerAction(grp, (stopTimerCommandClass == null ? (stopTimerCommandClass = classForName("com.dormelio.engine.command.StopTimerCommand")) : stopTimerCommandClass), timerIcon, i18n.getString("Actions.stopTimerName"));
		act.setDefaultDescription(i18n.getString("Actions.stopTimerDefaultDescription"));

		// Our group of video actions
		Icon videoIcon = i18n.getIcon("Actions.videoActionIcon");
		grp = registerGroup(i18n.getString("Actions.videoGroupName"), videoIcon);
		// Cameras default to "1" like talkers but accept 0 as a minimum, so a range of 0 to 6 is
		// offered. setupSetMaximumCameras passes the stored integer through unchanged.
		act = registerAction(grp, SetMaximumCamerasCommand.class, videoIcon, i18n.getString("Actions.setMaximumCamerasName"));
		act.setDefaultDescription(i18n.getString("Actions.setMaximumCamerasDefaultDescription"));
		param = new ActionParameter(SetMaximumCamerasCommand.PARAM_CAMERA_COUNT, i18n.getString("Actions.setMaximumCamerasCountLabel"),
				2, i18n.getString("Actions.setMaximumCamerasCountTip"));
		param.setDefaultValue("1");
		param.setMinimumValue(0);
		param.setMaximumValue(6);
		act.addParameter(param);

		// Our group of web tour actions
		Icon webTourIcon = i18n.getIcon("Actions.webTourActionIcon");
		grp = registerGroup(i18n.getString("Actions.webTourGroupName"), webTourIcon);
		// Web tour actions. Only starting a tour and pushing a URL take a "url" parameter, and
		// neither has a default, so setupExecutable stores whatever getDefaultValue returns for
		// them.
		act = registerAction(grp, (startWebTourCommandClass == null ? (startWebTourCommandClass = classForName("com.dormelio.engine.command.StartWebTourCommand")) : startWebTourCommandClass), webTourIcon, i18n.getString("Actions.startWebTourName"));
		act.setDefaultDescription(i18n.getString("Actions.startWebTourDefaultDescription"));
		act.addParameter(new ActionParameter("url", i18n.getString("Actions.startWebTourURLLabel"),
				3, i18n.getString("Actions.startWebTourURLTip")));
		act = registerAction(grp, (stopWebTourCommandClass == null ? (stopWebTourCommandClass = classForName("com.dormelio.engine.command.StopWebTourCommand")) : stopWebTourCommandClass), webTourIcon, i18n.getString("Actions.stopWebTourName"));
		act.setDefaultDescription(i18n.getString("Actions.stopWebTourDefaultDescription"));
		act = registerAction(grp, (publishWebTourURLToChatCommandClass == null ? (publishWebTourURLToChatCommandClass = classForName("com.dormelio.engine.command.PublishWebTourURLToChatCommand")) : publishWebTourURLToChatCommandClass), webTourIcon, i18n.getString("Actions.publishWebTourURLToChatName"));
		act.setDefaultDescription(i18n.getString("Actions.publishWebTourURLToChatDefaultDescription"));
		act = registerAction(grp, (pushURLCommandClass == null ? (pushURLCommandClass = classForName("com.dormelio.engine.command.PushURLCommand")) : pushURLCommandClass), webTourIcon, i18n.getString("Actions.pushURLName"));
		act.setDefaultDescription(i18n.getString("Actions.pushURLDefaultDescription"));
		act.addParameter(new ActionParameter("url", i18n.getString("Actions.pushURLLabel"),
				3, i18n.getString("Actions.pushURLTip")));

		// Our group of whiteboard actions
		Icon whiteboardIcon = i18n.getIcon("Actions.whiteboardActionIcon");
		grp = registerGroup(i18n.getString("Actions.whiteboardGroupName"), whiteboardIcon);
		// Whiteboard loading accepts two extensions and, alongside "file", takes an insert mode, a
		// target screen and two search flags. setupLoadWhiteboard reads them all back.
		act = registerAction(grp, (loadWhiteboardCommandClass == null ? (loadWhiteboardCommandClass = classForName("com.dormelio.engine.command.LoadWhiteboardCommand")) : loadWhiteboardCommandClass), whiteboardIcon, i18n.getString("Actions.loadWhiteboardName"));
		act.setDefaultDescription(i18n.getString("Actions.loadWhiteboardDefaultDescription"));
		act.setTokenDescription(i18n.getString("Actions.loadWhiteboardTokenDescription"));
		act.addExtension("wbd");
		act.addExtension("wbp");
		act.addParameter(new ActionParameter("file", i18n.getString("Actions.loadWhiteboardFileLabel"),
				6, i18n.getString("Actions.loadWhiteboardFileTip")));
		// The insert mode defaults to "after". setupLoadWhiteboard matches it without regard to
		// case against command.getAvailableActions() and prompts when nothing matches.
		param = new ActionParameter("action", i18n.getString("Actions.loadWhiteboardActionLabel"), 8,
				i18n.getString("Actions.loadWhiteboardActionTip"));
		param.addPossibleValue(new ActionParameterValue("replace", i18n.getString("Actions.loadWhiteboardActionOptionReplace")));
		param.addPossibleValue(new ActionParameterValue("subtopic", i18n.getString("Actions.loadWhiteboardActionOptionSubTopic")));
		param.addPossibleValue(new ActionParameterValue("after", i18n.getString("Actions.loadWhiteboardActionOptionAfter")));
		param.addPossibleValue(new ActionParameterValue("before", i18n.getString("Actions.loadWhiteboardActionOptionBefore")));
		param.setDefaultValue("after");
		act.addParameter(param);
		act.addParameter(new ActionParameter("screen", i18n.getString("Actions.loadWhiteboardTargetScreenLabel"),
				3, i18n.getString("Actions.loadWhiteboardTargetScreenTip")));
		// Both search flags default to "true" and mirror the identically named parameters of
		// ChangeWhiteboardScreen below, which uses its own labels and tips.
		param = new ActionParameter("searchFromScreenGroup", i18n.getString("Actions.loadWhiteboardSearchFromScreenGroupBox"),
				1, i18n.getString("Actions.loadWhiteboardSearchFromScreenGroupTip"));
		param.setDefaultValue("true");
		act.addParameter(param);
		param = new ActionParameter("searchSubTopics", i18n.getString("Actions.loadWhiteboardSearchSubTopicsBox"),
				1, i18n.getString("Actions.loadWhiteboardSearchSubTopicsTip"));
		param.setDefaultValue("true");
		act.addParameter(param);
		// Next and previous screen navigation each take one "withinCurrentTopic" flag, defaulting
		// to "true".
		act = registerAction(grp, (goToNextWhiteboardScreenCommandClass == null ? (goToNextWhiteboardScreenCommandClass = classForName("com.dormelio.engine.command.GoToNextWhiteboardScreenCommand")) : goToNextWhiteboardScreenCommandClass), whiteboardIcon, i18n.getString("Actions.goToNextWhiteboardScreenName"));
		act.setDefaultDescription(i18n.getString("Actions.goToNextWhiteboardScreenDefaultDescription"));
		param = new ActionParameter("withinCurrentTopic", i18n.getString("Actions.goToNextWhiteboardScreenWithinCurrentTopic"),
				1, i18n.getString("Actions.goToNextWhiteboardScreenWithinCurrentTip"));
		param.setDefaultValue("true");
		act.addParameter(param);
		act = registerAction(grp, (goToPreviousWhiteboardScreenCommandClass == null ? (goToPreviousWhiteboardScreenCommandClass = classForName("com.dormelio.engine.command.GoToPreviousWhiteboardScreenCommand")) : goToPreviousWhiteboardScreenCommandClass), whiteboardIcon, i18n.getString("Actions.goToPreviousWhiteboardScreenName"));
		act.setDefaultDescription(i18n.getString("Actions.goToPreviousWhiteboardScreenDefaultDescription"));
		param = new ActionParameter("withinCurrentTopic", i18n.getString("Actions.goToPreviousWhiteboardScreenWithinCurrentTopic"),
				1, i18n.getString("Actions.goToPreviousWhiteboardScreenWithinCurrentTip"));
		param.setDefaultValue("true");
		act.addParameter(param);
		// Changing screens has a token description and takes the target screen plus the same two
		// search flags as loading a whiteboard.
		act = registerAction(grp, (changeWhiteboardScreenCommandClass == null ? (changeWhiteboardScreenCommandClass = classForName("com.dormelio.engine.command.ChangeWhiteboardScreenCommand")) : changeWhiteboardScreenCommandClass), whiteboardIcon, i18n.getString("Actions.changeWhiteboardScreenName"));
		act.setDefaultDescription(i18n.getString("Actions.changeWhiteboardScreenDefaultDescription"));
		act.setTokenDescription(i18n.getString("Actions.changeWhiteboardScreenTokenDescription"));
		act.addParameter(new ActionParameter("screen", i18n.getString("Actions.changeWhiteboardTargetScreenLabel"),
				3, i18n.getString("Actions.changeWhiteboardTargetScreenTip")));
		param = new ActionParameter("searchFromScreenGroup", i18n.getString("Actions.changeWhiteboardScreenSearchFromScreenGroupBox"),
				1, i18n.getString("Actions.changeWhiteboardScreenSearchFromScreenGroupTip"));
		param.setDefaultValue("true");
		act.addParameter(param);
		param = new ActionParameter("searchSubTopics", i18n.getString("Actions.changeWhiteboardScreenSearchSubTopicsBox"),
				1, i18n.getString("Actions.changeWhiteboardScreenSearchSubTopicsTip"));
		param.setDefaultValue("true");
		act.addParameter(param);
	}

	/**
	 * Define a new action group using the supplied information.
	 *
	 * @param displayName  the group's display name
	 * @param icon  an icon representing the group
	 * @return  the defined action group
	 */
	private static ActionGroup registerGroup(String displayName, Icon icon)
	{
		// Groups live in a TreeSet ordered by display name, so getGroups returns them
		// alphabetically rather than in registration order. A second group with an equal display
		// name would not be stored, yet it is still returned and its actions still register.
		ActionGroup grp = new ActionGroup(displayName, icon);
		groups.add(grp);
		return grp;
	}

	/**
	 * Define a new action and add it to the specified group.
	 *
	 * @param group  the group to add the action
	 * @param commandInterface  the command interface implemented by this action
	 * @param icon  the icon representing the action
	 * @param displayName  the action's display name
	 * @return  the defined action
	 */
	private static ActionInfo registerAction(ActionGroup group, Class commandInterface, Icon icon, String displayName)
	{
		// The action is added to its group, indexed by interface name for getAction and, when
		// ActionInfo reports it as a load action, added to the sorted loadActions set that
		// getBestLoadAction scans.
		ActionInfo act = new ActionInfo(commandInterface, icon, displayName);
		group.addAction(act);
		actions.put(commandInterface.getName(), act);
		if (act.isLoadAction()) loadActions.add(act);
		return act;
	}

	/**
	 * Obtain a list of action groups.
	 *
	 * @return  a sorted list of action groups.
	 */
	public static ActionGroup[] getGroups()
	{
		// Copies the sorted set into a new array, so callers can reorder or replace entries
		// without touching the catalogue. The groups and actions inside are the shared registered
		// objects.
		return (ActionGroup[])groups.toArray(new ActionGroup[0]);
	}

	/**
	 * Obtain a reference to the specified action.
	 *
	 * @param commandName  The name of the command interface for the action
	 * @return  the action or <code>null</code> if not known
	 */
	public static ActionInfo getAction(String commandName)
	{
		// Expects the fully qualified interface name, such as
		// "com.dormelio.engine.command.LoadFileCommand". A simple name returns null.
		return (ActionInfo)actions.get(commandName);
	}

	/**
	 * Obtain a list of load file actions, sorted by display name.
	 *
	 * @return  an array of load file action objects
	 */
	public static ActionInfo[] getLoadActions()
	{
		// Returns load actions in display-name order, the same order getBestLoadAction walks them
		// in.
		return (ActionInfo[])loadActions.toArray(new ActionInfo[0]);
	}

	/**
	 * Find the best load action to handle the specified file extension.
	 *
	 * @param extension  the extension of the file to load
	 * @return  the load action or <code>null</code> if no load action is
	 * available to handle files of this type
	 */
	public static ActionInfo getBestLoadAction(String extension)
	{
		// Walks load actions in display-name order. The first action whose containsExtension
		// accepts the extension is returned at once. Otherwise the first action that accepts "*"
		// is remembered and returned at the end. With the extensions registered in init, "wbd"
		// reaches the whiteboard loader and "vcq" the quiz loader. An extension that no loader
		// lists falls back to LoadFile, the only one registered with "*". Null is returned when
		// neither case applies.
		synchronized (loadActions) {
			ActionInfo dfault = null;
			Iterator itr = loadActions.iterator();
			while (itr.hasNext()) {
				ActionInfo act = (ActionInfo)itr.next();
				if (act.containsExtension(extension))
					return act;
				if (dfault == null && act.containsExtension("*"))
					dfault = act;
			}
			return dfault;
		}
	}

	/**
	 * Obtain the extension portion of the name of a file embedded in the agenda.
	 *
	 * @param file  an embedded file
	 * @return  the lower-case extension or <code>null</code> if the file has
	 * no extension
	 */
	private static String getFileExtension(AgendaFile file)
	{
		// Takes the text after the last dot and lowercases it. For "slides.final.WBD" that is
		// "wbd"; "notes" (no dot) and "notes." (trailing dot) both give null. A leading dot as in
		// ".profile" yields "profile".
		String name = file.getName();
		int pos = name.lastIndexOf(".");
		if (pos == -1 || pos == name.length()-1) return null;
		return name.substring(pos+1).toLowerCase();
	}

	/**
	 * Determine if the description for the supplied action has been customized.
	 *
	 * @param action  the action to check
	 * @return  <code>true</code> if the description has been chnaged
	 */
	public static boolean isActionDescriptionCustomized(AgendaAction action)
	{
		// Returns false for a null command name, an unknown command or a null description.
		// Otherwise a description equal to the default counts as not customized. When the action
		// has a token description containing "{0}", a description that keeps the text before and
		// after the placeholder also counts as generated. With "Load {0}" the parts are "Load "
		// and "", so "Load intro.wbd" is not customized while "Warm-up" is. A differing
		// description with no usable token description counts as customized.
		String cmdName = action.getCommandName();
		if (cmdName != null) {
			ActionInfo act = getAction(cmdName);
			if (act != null) {
				String desc = action.getDescription();
				if (desc != null && !act.getDefaultDescription().equals(desc)) {
					String tokDesc = act.getTokenDescription();
					if (tokDesc != null) {
						// Only the first "{0}" is used to split the template. Text matched by
						// startsWith and endsWith may overlap when the description is shorter than
						// both parts together.
						int pos = tokDesc.indexOf("{0}");
						if (pos != -1) {
							String[] parts = new String[2];
							parts[0] = tokDesc.substring(0, pos);
							parts[1] = tokDesc.substring(pos+3);
							return (!desc.startsWith(parts[0]) || !desc.endsWith(parts[1]));
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Initialize the default description for supplied action assuming that its
	 * description has not been customized.
	 *
	 * @param action  the action
	 */
	public static void setupActionDescription(AgendaAction action)
	{
		// Delegates with a null token, which always yields the plain default description.
		setupActionDescription(action, null);
	}

	/**
	 * Initialize the default description for supplied action assuming that its
	 * description has not been customized.
	 *
	 * @param action  the action
	 * @param descriptionToken  the optional token to include in the description.
	 * only used for actions that have a token description, set to
	 * <code>null</code> if no token is desired
	 */
	public static void setupActionDescription(AgendaAction action, String
			descriptionToken)
	{
		// Starts from the default description and, when a token is given and the action has a
		// token description, formats the token into it. MessageFormat treats single quotes in the
		// template as quoting, so literal apostrophes in localized token descriptions must be
		// doubled. The action is written only when the result differs from its current
		// description; an unknown or null command name leaves it untouched.
		String cmdName = action.getCommandName();
		if (cmdName != null) {
			ActionInfo act = getAction(cmdName);
			if (act != null) {
				String desc = act.getDefaultDescription();
				if (descriptionToken != null) {
					String tokDesc = act.getTokenDescription();
					if (tokDesc != null)
						desc = MessageFormat.format(tokDesc, descriptionToken);
				}
				if (desc != null && !desc.equals(action.getDescription()))
					action.setDescription(desc);
			}
		}
	}

	/**
	 * Setup default values for the supplied executable.
	 *
	 * @param executable  the executable
	 * @param commandInterface  the new command interface for the executable
	 */
	public static void setupExecutable(AgendaExecutable executable, Class commandInterface)
	{
		// A null interface clears the executable's command name. In that case, or when the name is
		// not in the catalogue, no parameters are written.
		String cmdName = null;
		if (commandInterface != null)
			cmdName = commandInterface.getName();
		executable.setCommandName(cmdName);

		if (cmdName != null) {
			ActionInfo act = getAction(cmdName);
			if (act != null) {
				ActionParameter[] params = act.getParameters();
				// Every declared parameter is written with its default, replacing any value
				// already stored under that name. Parameters stored under other names are left as
				// they are.
				for (int i = 0; i < params.length; i++) {
					executable.setCommandParameter(params[i].getName(),
							params[i].getDefaultValue());
				}
			}
		}
	}

	/**
	 * Setup a command as defined by the supplied executable.
	 *
	 * @param command  the command
	 * @param executable  the executable that defines the command values
	 * @param bean the agenda displaying the task
	 * @return  <code>true</code> if the command was set up
	 */
	public static boolean setupCommand(Command command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
		// Dispatches on the command's runtime type, one branch per catalogued interface. If a
		// command implements several of these interfaces, only the first branch in this order
		// runs. A command matching no branch is left unconfigured but still reported as set up.
		try {
			if (command instanceof AddRecordingIndexEntryCommand)
				setupAddRecordingIndexEntry((AddRecordingIndexEntryCommand)command,
						executable, bean, i18n);
			else if (command instanceof ChangeWhiteboardScreenCommand)
				setupChangeWhiteboardScreen((ChangeWhiteboardScreenCommand)command,
						executable, bean, i18n);
			else if (command instanceof CloseAllRoomsCommand)
				setupCloseAllRooms((CloseAllRoomsCommand)command, executable, bean, i18n);
			else if (command instanceof CloseRoomCommand)
				setupCloseRoom((CloseRoomCommand)command, executable, bean, i18n);
			else if (command instanceof CreateRoomCommand)
				setupCreateRoom((CreateRoomCommand)command, executable, bean, i18n);
			else if (command instanceof CreateRoomsAndDistributeCommand)
				setupCreateRoomsAndDistribute((CreateRoomsAndDistributeCommand)command,
						executable, bean, i18n);
			else if (command instanceof CreateRoomsAndSplitCommand)
				setupCreateRoomsAndSplit((CreateRoomsAndSplitCommand)command,
						executable, bean, i18n);
			else if (command instanceof GoToNextWhiteboardScreenCommand)
				setupGoToNextWhiteboardScreen((GoToNextWhiteboardScreenCommand)command,
						executable, bean, i18n);
			else if (command instanceof GoToPreviousWhiteboardScreenCommand)
				setupGoToPreviousWhiteboardScreen((GoToPreviousWhiteboardScreenCommand)command,
						executable, bean, i18n);
			else if (command instanceof HidePollResponsesCommand)
				setupHidePollResponses((HidePollResponsesCommand)command, executable,
						bean, i18n);
			else if (command instanceof LoadFileCommand)
				setupLoadFile((LoadFileCommand)command, executable, bean, i18n);
			else if (command instanceof LoadMultimediaCommand)
				setupLoadMultimedia((LoadMultimediaCommand)command, executable, bean, i18n);
			else if (command instanceof LoadQuizCommand)
				setupLoadQuiz((LoadQuizCommand)command, executable, bean, i18n);
			else if (command instanceof LoadWhiteboardCommand)
				setupLoadWhiteboard((LoadWhiteboardCommand)command, executable,
						bean, i18n);
			else if (command instanceof LockPollResponsesCommand)
				setupLockPollResponses((LockPollResponsesCommand)command, executable,
						bean, i18n);
			else if (command instanceof PauseRecordingCommand)
				setupPauseRecording((PauseRecordingCommand)command, executable, bean, i18n);
			else if (command instanceof PauseSharingCommand)
				setupPauseSharing((PauseSharingCommand)command, executable, bean, i18n);
			else if (command instanceof PauseTimerCommand)
				setupPauseTimer((PauseTimerCommand)command, executable, bean, i18n);
			else if (command instanceof PlayMultimediaCommand)
				setupPlayMultimedia((PlayMultimediaCommand)command, executable,
						bean, i18n);
			else if (command instanceof PresentCommand)
				setupPresent((PresentCommand)command, executable, bean, i18n);
			else if (command instanceof PublishPollStatisticsToWhiteboardCommand)
				setupPublishPollStatisticsToWhiteboard((PublishPollStatisticsToWhiteboardCommand)command,
						executable, bean, i18n);
			else if (command instanceof PublishWebTourURLToChatCommand)
				setupPublishWebTourURLToChat((PublishWebTourURLToChatCommand)command,
						executable, bean, i18n);
			else if (command instanceof PushURLCommand)
				setupPushURL((PushURLCommand)command, executable, bean, i18n);
			else if (command instanceof ResumeSharingCommand)
				setupResumeSharing((ResumeSharingCommand)command, executable, bean, i18n);
			else if (command instanceof ResumeTimerCommand)
				setupResumeTimer((ResumeTimerCommand)command, executable, bean, i18n);
			else if (command instanceof ReturnAllToMainRoomCommand)
				setupReturnAllToMainRoom((ReturnAllToMainRoomCommand)command,
						executable, bean, i18n);
			else if (command instanceof ReturnAllToPreviousRoomsCommand)
				setupReturnAllToPreviousRooms((ReturnAllToPreviousRoomsCommand)command,
						executable, bean, i18n);
			else if (command instanceof SetMaximumCamerasCommand)
				setupSetMaximumCameras((SetMaximumCamerasCommand)command, executable);
			else if (command instanceof SetMaximumTalkersCommand)
				setupSetMaximumTalkers((SetMaximumTalkersCommand)command, executable);
			else if (command instanceof SetPollTypeCommand)
				setupSetPollType((SetPollTypeCommand)command, executable, bean, i18n);
			else if (command instanceof ShareApplicationCommand)
				setupShareApplication((ShareApplicationCommand)command, executable,
						bean, i18n);
			else if (command instanceof ShareScreenCommand)
				setupShareScreen((ShareScreenCommand)command, executable, bean, i18n);
			else if (command instanceof ShareScreenRegionCommand)
				setupShareScreenRegion((ShareScreenRegionCommand)command, executable,
						bean, i18n);
			else if (command instanceof ShowPollResponsesCommand)
				setupShowPollResponses((ShowPollResponsesCommand)command, executable,
						bean, i18n);
			else if (command instanceof StartQuizCommand)
				setupStartQuiz((StartQuizCommand)command, executable, bean, i18n);
			else if (command instanceof StartRecordingCommand)
				setupStartRecording((StartRecordingCommand)command, executable,
						bean, i18n);
			else if (command instanceof StartTimerCommand)
				setupStartTimer((StartTimerCommand)command, executable, bean, i18n);
			else if (command instanceof StartWebTourCommand)
				setupStartWebTour((StartWebTourCommand)command, executable, bean, i18n);
			else if (command instanceof StopMultimediaCommand)
				setupStopMultimedia((StopMultimediaCommand)command, executable,
						bean, i18n);
			else if (command instanceof StopPresentingCommand)
				setupStopPresenting((StopPresentingCommand)command, executable,
						bean, i18n);
			else if (command instanceof StopQuizCommand)
				setupStopQuiz((StopQuizCommand)command, executable, bean, i18n);
			else if (command instanceof StopSharingCommand)
				setupStopSharing((StopSharingCommand)command, executable, bean, i18n);
			else if (command instanceof StopTimerCommand)
				setupStopTimer((StopTimerCommand)command, executable, bean, i18n);
			else if (command instanceof StopWebTourCommand)
				setupStopWebTour((StopWebTourCommand)command, executable, bean, i18n);
			else if (command instanceof UnlockPollResponsesCommand)
				setupUnlockPollResponses((UnlockPollResponsesCommand)command,
						executable, bean, i18n);
			// True means every prompt, if any, completed. Runtime exceptions from the setters or
			// dialogs are not caught here and reach the caller.
			return true;
		} catch (CommandCanceledException ex) {
			// A dialog cancelled anywhere in the chosen setup method ends here. Setters that ran
			// before the cancellation have already changed the command.
			return false;
		}
	}

	/**
	 * These two setups read their counts through the interface constants used in init. A missing
	 * or non-integer value leaves the command's own count unchanged.
	 */
	private static void setupSetMaximumCameras(SetMaximumCamerasCommand command, AgendaExecutable executable)
	{
		Integer count = executable.getIntegerParameter(SetMaximumCamerasCommand.PARAM_CAMERA_COUNT);
		if (count != null)
			command.setCameraCount(count.intValue());
	}

	private static void setupSetMaximumTalkers(SetMaximumTalkersCommand command, AgendaExecutable executable)
	{
		Integer count = executable.getIntegerParameter(SetMaximumTalkersCommand.PARAM_TALKER_COUNT);
		if (count != null)
			command.setTalkerCount(count.intValue());
	}

	private static void setupAddRecordingIndexEntry(AddRecordingIndexEntryCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
		// As in most setup methods, a null parameter leaves the command's own value in place
		// instead of setting null.
		String entryName = executable.getStringParameter("entryName");
		if (entryName != null)
			command.setEntryName(entryName);
	}

	private static void setupChangeWhiteboardScreen(ChangeWhiteboardScreenCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
		// All three values are optional and applied independently, so a stored screen with
		// unparseable flags still sets the screen.
		String screen = executable.getStringParameter("screen");
		if (screen != null)
			command.setScreen(screen);
		Boolean searchFromScreenGroup = executable.getBooleanParameter("searchFromScreenGroup");
		if (searchFromScreenGroup != null)
			command.setSearchFromScreenGroup(searchFromScreenGroup.booleanValue());
		Boolean searchSubTopics = executable.getBooleanParameter("searchSubTopics");
		if (searchSubTopics != null)
			command.setSearchSubTopics(searchSubTopics.booleanValue());
	}

	/**
	 * Commands with no catalogued parameters get empty setup methods so that setupCommand still
	 * has a branch for them.
	 */
	private static void setupCloseAllRooms(CloseAllRoomsCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
	}

	private static void setupCloseRoom(CloseRoomCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
		String roomName = executable.getStringParameter("roomName");
		if (roomName != null)
			command.setRoomName(roomName);
	}

	private static void setupCreateRoom(CreateRoomCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
		// The room name is passed through as stored; no check for an empty string happens here.
		String roomName = executable.getStringParameter("roomName");
		if (roomName != null)
			command.setRoomName(roomName);
	}

	private static void setupCreateRoomsAndDistribute(CreateRoomsAndDistributeCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
		Integer roomCount;
		// The assignment inside the condition reads the parameter once; a value that does not
		// parse as an Integer leaves the command's room count unchanged.
		if ((roomCount = executable.getIntegerParameter("roomCount")) != null)
			command.setRoomCount(roomCount.intValue());
		String baseRoomName = executable.getStringParameter("baseRoomName");
		if (baseRoomName != null)
			command.setBaseRoomName(baseRoomName);
		Boolean includeModerators = executable.getBooleanParameter("includeModerators");
		if (includeModerators != null)
			command.setIncludeModerators(includeModerators.booleanValue());
	}

	private static void setupCreateRoomsAndSplit(CreateRoomsAndSplitCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
		Integer groupSize;
		// Same pattern as the distribute setup, with a group size instead of a room count.
		if ((groupSize = executable.getIntegerParameter("groupSize")) != null)
			command.setGroupSize(groupSize.intValue());
		String baseRoomName = executable.getStringParameter("baseRoomName");
		if (baseRoomName != null)
			command.setBaseRoomName(baseRoomName);
		Boolean includeModerators = executable.getBooleanParameter("includeModerators");
		if (includeModerators != null)
			command.setIncludeModerators(includeModerators.booleanValue());
	}

	private static void setupGoToNextWhiteboardScreen(GoToNextWhiteboardScreenCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
		// Reads the single navigation flag; the previous-screen setup below is identical apart
		// from the command type.
		Boolean withinCurrentTopic = executable.getBooleanParameter("withinCurrentTopic");
		if (withinCurrentTopic != null)
			command.setWithinCurrentTopic(withinCurrentTopic.booleanValue());
	}

	private static void setupGoToPreviousWhiteboardScreen(GoToPreviousWhiteboardScreenCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
		Boolean withinCurrentTopic = executable.getBooleanParameter("withinCurrentTopic");
		if (withinCurrentTopic != null)
			command.setWithinCurrentTopic(withinCurrentTopic.booleanValue());
	}

	/**
	 * These empty setups (hide, lock, pause, stop and so on) exist only so setupCommand has a
	 * branch for each catalogued interface.
	 */
	private static void setupHidePollResponses(HidePollResponsesCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
	}

	private static void setupLoadFile(LoadFileCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
		// An AgendaAction names its file in the "file" parameter, while an AgendaFile executable
		// is itself the file and supplies its own name. Any other executable leaves file null and
		// the command's file unset.
		String file = null;
		if (executable instanceof AgendaAction) {
			file = executable.getStringParameter("file");
		} else if (executable instanceof AgendaFile) {
			file = ((AgendaFile)executable).getName();
		}
		// If the agenda holds an embedded file of that name, the command receives an agenda URL
		// for it instead of the bare name. A name with no matching embedded file, such as an
		// external path, is passed through unchanged. getParentAgenda returns null for executables
		// that are neither nodes nor files.
		if (file != null) {
			Agenda ag = getParentAgenda(executable);
			AgendaFile f = ag.getFileByName(file);
			if (f != null)
				file = createAgendaURL(ag, file);
			command.setFile(file);
		}
		// Read even for AgendaFile executables, so the flag depends on getBooleanParameter of
		// whichever executable was given.
		Boolean promptParticipants = executable.getBooleanParameter("promptParticipants");
		if (promptParticipants != null)
			command.setPromptParticipants(promptParticipants.booleanValue());
	}

	private static void setupLoadMultimedia(LoadMultimediaCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
		// Same file resolution as setupLoadFile, without the prompt flag; the quiz and whiteboard
		// setups below repeat it.
		String file = null;
		if (executable instanceof AgendaAction) {
			file = executable.getStringParameter("file");
		} else if (executable instanceof AgendaFile) {
			file = ((AgendaFile)executable).getName();
		}
		if (file != null) {
			Agenda ag = getParentAgenda(executable);
			AgendaFile f = ag.getFileByName(file);
			if (f != null)
				file = createAgendaURL(ag, file);
			command.setFile(file);
		}
	}

	private static void setupLoadQuiz(LoadQuizCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
		// Resolves the quiz file exactly as the multimedia loader does before handing it to the
		// command.
		String file = null;
		if (executable instanceof AgendaAction) {
			file = executable.getStringParameter("file");
		} else if (executable instanceof AgendaFile) {
			file = ((AgendaFile)executable).getName();
		}
		if (file != null) {
			Agenda ag = getParentAgenda(executable);
			AgendaFile f = ag.getFileByName(file);
			if (f != null)
				file = createAgendaURL(ag, file);
			command.setFile(file);
		}
	}

	private static void setupLoadWhiteboard(LoadWhiteboardCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n) throws CommandCanceledException
	{
		// Resolves the file like the other load setups, then configures insert mode, target screen
		// and search flags.
		String file = null;
		if (executable instanceof AgendaAction) {
			file = executable.getStringParameter("file");
		} else if (executable instanceof AgendaFile) {
			file = ((AgendaFile)executable).getName();
		}
		if (file != null) {
			Agenda ag = getParentAgenda(executable);
			AgendaFile f = ag.getFileByName(file);
			if (f != null)
				file = createAgendaURL(ag, file);
			command.setFile(file);
		}
		String requestedAction = executable.getStringParameter("action");
		if (requestedAction != null) {
			String act = null;
			// Matching ignores case, and the command's own spelling is kept, so a stored "AFTER"
			// becomes whatever form getAvailableActions returns.
			String[] availActions = command.getAvailableActions();
			for (int i = 0; i < availActions.length; i++) {
				if (availActions[i].equalsIgnoreCase(requestedAction)) {
					act = availActions[i];
					break;
				}
			}
			if (act == null) {
				// With no match, the user picks from the command's actions. A cancel throws
				// CommandCanceledException, aborting the rest of this setup, and setupCommand then
				// returns false.
				int choice = showSelectionDialog(i18n.getString("ExecutableTask.whiteboardActionSelectionDialogTitle"),
						i18n.getString("ExecutableTask.whiteboardActionSelectionDialogText", requestedAction),
						availActions, bean, i18n);
				act = availActions[choice];
			}
			if (act != null)
				command.setAction(act);
		}
		String screen = executable.getStringParameter("screen");
		if (screen != null)
			command.setScreen(screen);
		Boolean searchFromScreenGroup = executable.getBooleanParameter("searchFromScreenGroup");
		if (searchFromScreenGroup != null)
			command.setSearchFromScreenGroup(searchFromScreenGroup.booleanValue());
		Boolean searchSubTopics = executable.getBooleanParameter("searchSubTopics");
		if (searchSubTopics != null)
			command.setSearchSubTopics(searchSubTopics.booleanValue());
	}

	private static void setupLockPollResponses(LockPollResponsesCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
	}

	private static void setupPauseRecording(PauseRecordingCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
	}

	private static void setupPauseSharing(PauseSharingCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
	}

	private static void setupPauseTimer(PauseTimerCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
	}

	private static void setupPlayMultimedia(PlayMultimediaCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
		String fileName = executable.getStringParameter("fileName");
		if (fileName != null)
			command.setFileName(fileName);
	}

	private static void setupPresent(PresentCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n) throws CommandCanceledException
	{
		// Matches the stored content name without regard to case against each available content's
		// getName. The dialog instead lists getDisplayName values in the same order, so the
		// returned index maps straight back into availContents.
		String requestedContent = executable.getStringParameter("content");
		if (requestedContent != null) {
			PresentableContent content = null;
			PresentableContent[] availContents = command.getAvailableContent();
			for (int i = 0; i < availContents.length; i++) {
				if (availContents[i].getName().equalsIgnoreCase(requestedContent)) {
					content = availContents[i];
					break;
				}
			}
			if (content == null) {
				String[] names = new String[availContents.length];
				for (int i = 0; i < availContents.length; i++)
					names[i] = availContents[i].getDisplayName();
				int choice = showSelectionDialog(i18n.getString("ExecutableTask.presentContentSelectionDialogTitle"),
						i18n.getString("ExecutableTask.presentContentSelectionDialogText", requestedContent),
						names, bean, i18n);
				content = availContents[choice];
			}
			if (content != null)
				command.setContent(content);
		}
		// The presentLocally flag is applied even when no content parameter is stored.
		Boolean presentLocally = executable.getBooleanParameter("presentLocally");
		if (presentLocally != null)
			command.setPresentLocally(presentLocally.booleanValue());
	}

	private static void setupPublishPollStatisticsToWhiteboard(PublishPollStatisticsToWhiteboardCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
	}

	private static void setupPublishWebTourURLToChat(PublishWebTourURLToChatCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
	}

	private static void setupPushURL(PushURLCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
		// The URL is passed through unchanged, with no encoding or validation here;
		// setupStartWebTour does the same.
		String url = executable.getStringParameter("url");
		if (url != null)
			command.setURL(url);
	}

	private static void setupResumeSharing(ResumeSharingCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
	}

	private static void setupResumeTimer(ResumeTimerCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
	}

	private static void setupReturnAllToMainRoom(ReturnAllToMainRoomCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
	}

	private static void setupReturnAllToPreviousRooms(ReturnAllToPreviousRoomsCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
		// The only configurable value for returning to previous rooms; null keeps the command's
		// default.
		Boolean includeModerators = executable.getBooleanParameter("includeModerators");
		if (includeModerators != null)
			command.setIncludeModerators(includeModerators.booleanValue());
	}

	private static void setupSetPollType(SetPollTypeCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n) throws CommandCanceledException
	{
		// Same matching scheme as the whiteboard action: an exact match ignoring case first, then
		// a prompt listing every available type.
		String requestedType = executable.getStringParameter("type");
		if (requestedType != null) {
			String type = null;
			String[] availTypes = command.getAvailableTypes();
			for (String availType : availTypes) {
				if (availType.equalsIgnoreCase(requestedType)) {
					type = availType;
					break;
				}
			}
			if (type == null) {
				int choice = showSelectionDialog(i18n.getString("ExecutableTask.pollTypeSelectionDialogTitle"),
						i18n.getString("ExecutableTask.pollTypeSelectionDialogText", requestedType),
						availTypes, bean, i18n);
				type = availTypes[choice];
			}
			if (type != null)
				command.setType(type);
		}
	}

	private static void setupShareApplication(ShareApplicationCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n) throws CommandCanceledException
	{
		// Resolution depends on what getMatchingApplications returns. A single match is used
		// directly. Any other non-null array, including an empty one, is offered in the selection
		// dialog. A null result falls back to a platform lookup of the requested reference.
		String requestedApplication = executable.getStringParameter("application");
		if (requestedApplication != null) {
			String path = null;
			Object uid = null;
			ShareableApplication[] availApps = command.getMatchingApplications(requestedApplication);
			if (availApps != null) {
				if (availApps.length == 1) {
					path = availApps[0].getPath();
					uid = availApps[0].getUID();
				} else {
					Object choice = showApplicationSelectionDialog(requestedApplication,
							null, availApps, bean, i18n);
					if (choice instanceof ShareableApplication) {
						ShareableApplication shareableApp = (ShareableApplication)choice;
						path = shareableApp.getPath();
						uid = shareableApp.getUID();
					} else if (choice instanceof File) {
						path = ((File)choice).getAbsolutePath();
						uid = null;
					}
				}
			} else {
				// A platform lookup hit is used without a prompt except on Unix, where the dialog
				// is shown with the found file as its existing application and every available
				// application listed.
				File app = Platform.findAppByReference(requestedApplication);
				if (app != null && Platform.getPlatform() != Platform.PLATFORM_UNIX) {
					path = app.getAbsolutePath();
					uid = null;
				} else {
					Object choice = showApplicationSelectionDialog(requestedApplication,
							app, command.getAvailableApplications(), bean, i18n);
					// A ShareableApplication choice gives both path and UID. A File choice, from
					// the file chooser or the dialog's launch button, gives a path with a null
					// UID. Any other result leaves both null, and setApplication is then skipped.
					if (choice instanceof ShareableApplication) {
						ShareableApplication shareableApp = (ShareableApplication)choice;
						path = shareableApp.getPath();
						uid = shareableApp.getUID();
					} else if (choice instanceof File) {
						path = ((File)choice).getAbsolutePath();
						uid = null;
					}
				}
			}
			if (path != null || uid != null)
				command.setApplication(path, uid);
		}
		// The menu bar and presenting flags are applied whether or not an application was stored
		// or resolved.
		Boolean includeScreenMenuBar = executable.getBooleanParameter("includeScreenMenuBar");
		if (includeScreenMenuBar != null)
			command.setIncludeScreenMenuBar(includeScreenMenuBar.booleanValue());
		Boolean presenting = executable.getBooleanParameter("presenting");
		if (presenting != null)
			command.setPresenting(presenting.booleanValue());
	}

	private static void setupShareScreen(ShareScreenCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
		Boolean presenting = executable.getBooleanParameter("presenting");
		if (presenting != null)
			command.setPresenting(presenting.booleanValue());
	}

	private static void setupShareScreenRegion(ShareScreenRegionCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
		// getRectangleParameter interprets the stored region text; a null result leaves the
		// command's region unchanged.
		Rectangle region = executable.getRectangleParameter("region");
		if (region != null)
			command.setRegion(region.x, region.y, region.width, region.height);
		Boolean presenting = executable.getBooleanParameter("presenting");
		if (presenting != null)
			command.setPresenting(presenting.booleanValue());
	}

	private static void setupShowPollResponses(ShowPollResponsesCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
	}

	private static void setupStartQuiz(StartQuizCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
		// Quiz name and time limit are applied independently; either may be missing.
		String quizName = executable.getStringParameter("quizName");
		if (quizName != null)
			command.setQuizName(quizName);
		Integer timeLimit = executable.getIntegerParameter("timeLimit");
		if (timeLimit != null)
			command.setTimeLimit(timeLimit.intValue());
	}

	private static void setupStartRecording(StartRecordingCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
	}

	private static void setupStartTimer(StartTimerCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n) throws CommandCanceledException
	{
		// Starting time and visibility are applied before notification types, so a cancelled
		// notification prompt leaves those two already set on the command.
		Integer startingTime = executable.getIntegerParameter("startingTime");
		if (startingTime != null)
			command.setStartingTime(startingTime.intValue());
		Boolean visibleToParticipants = executable.getBooleanParameter("visibleToParticipants");
		if (visibleToParticipants != null)
			command.setVisibleToParticipants(visibleToParticipants.booleanValue());
		String requestedTypes = executable.getStringParameter("notificationTypes");
		if (requestedTypes != null) {
			ArrayList types = new ArrayList();
			String[] availTypes = command.getAvailableNotificationTypes();
			// Splits the stored text on "+" and trims each part. For "message+sound" the parts are
			// "message" and "sound". Each is matched ignoring case, and an unmatched part opens
			// its own dialog, so two unknown parts mean two prompts. Duplicates are kept:
			// "sound+sound" yields "sound,sound".
			StringTokenizer st = new StringTokenizer(requestedTypes, "+");
			while (st.hasMoreTokens()) {
				String type = null;
				String requestedType = st.nextToken().trim();
				for (String availType : availTypes) {
					if (availType.equalsIgnoreCase(requestedType)) {
						type = availType;
						break;
					}
				}
				if (type == null) {
					int choice = showSelectionDialog(i18n.getString("ExecutableTask.notificationTypeSelectionDialogTitle"),
							i18n.getString("ExecutableTask.notificationTypeSelectionDialogText", requestedType),
							availTypes, bean, i18n);
					type = availTypes[choice];
				}
				if (type != null)
					types.add(type);
			}
			// Joins the matched types with commas; for example "message" and "sound" become
			// "message,sound". An empty list yields "", which is still passed to
			// setNotificationTypes.
			String notificationTypes = "";
			final Iterator itr = types.iterator();
			while (itr.hasNext()) {
				if (notificationTypes.length() != 0)
					notificationTypes += ",";
				notificationTypes += (String)itr.next();
			}
			command.setNotificationTypes(notificationTypes);
		}
	}

	private static void setupStartWebTour(StartWebTourCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
		String url = executable.getStringParameter("url");
		if (url != null)
			command.setURL(url);
	}

	private static void setupStopMultimedia(StopMultimediaCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
	}

	private static void setupStopPresenting(StopPresentingCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
	}

	private static void setupStopQuiz(StopQuizCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
	}

	private static void setupStopSharing(StopSharingCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
	}

	private static void setupStopTimer(StopTimerCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
	}

	private static void setupStopWebTour(StopWebTourCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
	}

	private static void setupUnlockPollResponses(UnlockPollResponsesCommand command, AgendaExecutable executable, AgendaBean bean, I18n i18n)
	{
	}

	/**
	 * Builds a modal-style chooser listing availableValues in a single-selection list under the
	 * prompt. It returns the index of the chosen entry, or throws CommandCanceledException when
	 * the dialog reports cancellation. Callers index their own arrays with the result, so the list
	 * order must match theirs.
	 */
	private static int showSelectionDialog(String title, String prompt, String[] availableValues, AgendaBean bean, I18n i18n) throws CommandCanceledException
	{
		// Display our selection dialog
		EasyDialog d = new EasyDialog(bean, title);
		d.setResizable(true);
		JPanel p = new JPanel(new BorderLayout(0, 6));
		d.setContent(p);
		p.add(new MultilineLabel(prompt), BorderLayout.NORTH);
		final JButton chooseButton = d.makeButton(i18n.getString("ExecutableTask.chooseButtonLabel"));
		d.addActionButton(chooseButton, true);
		d.addCancelButton(d.makeButton(0));
		final JList list = new JList(availableValues);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The choose button follows the selection once adjustment finishes, so it is enabled only
		// while a row is selected.
		list.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				if (!e.getValueIsAdjusting())
					chooseButton.setEnabled(list.getSelectedValue() != null);
			}
		});
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Double-clicking an entry acts like pressing the choose button
				if (e.getClickCount() == 2 && list.getSelectedValue() != null)
					chooseButton.doClick();
			}
		});
		// The vertical scrollbar is always shown and horizontal scrolling is disabled, so long
		// entries are clipped instead of widening the list.
		JScrollPane sp = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// Adjust the scroll pane's appearance for this look and feel
		if (Platform.getLAF() == Platform.LAF_AQUA) {
			// On the Aqua look and feel the scroll pane's background is cleared and a 2-pixel
			// empty border is wrapped around its existing border.
			sp.setBackground(null);
			sp.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(2, 2, 2, 2), sp.getBorder()));
		}
		p.add(sp, BorderLayout.CENTER);
		// Starts disabled because no row is selected yet; the selection listener enables it
		// afterwards.
		chooseButton.setEnabled(false);
		d.setInitialFocus(list);
		d.show();
		// Cancellation becomes an exception so callers need not check for a sentinel index.
		if (d.wasCanceled()) throw new CommandCanceledException();
		return list.getSelectedIndex();
	}

	/**
	 * Shows ChooseApplicationDialog and returns the chosen ShareableApplication or File. When the
	 * dialog leaves no selection, a file chooser follows, limited to ApplicationFilter with the
	 * accept-all filter removed. Cancelling either dialog throws CommandCanceledException.
	 */
	private static Object showApplicationSelectionDialog(String requestedApplication, File existingApplication, ShareableApplication[] availableApplications, AgendaBean bean, I18n i18n) throws CommandCanceledException
	{
		// Display our application selection dialog
		ChooseApplicationDialog d = new ChooseApplicationDialog(bean, i18n,
				requestedApplication, existingApplication, availableApplications);
		d.show();
		if (d.wasCanceled()) throw new CommandCanceledException();

		// Extract the selected application
		Object app = d.getSelectedApplication();

		// The user needs to select a different application
		if (app == null) {
			CFileChooser c = new CFileChooser();
			c.setAcceptAllFileFilterUsed(false);
			c.addChoosableFileFilter(new ApplicationFilter(i18n));
			int result = c.showOpenDialog(bean);
			// Any chooser result other than 0 is treated as cancellation.
			if (result != 0) throw new CommandCanceledException();
			app = c.getSelectedFile();
		}

		return app;
	}

	/**
	 * Lists candidate applications with ApplicationRenderer and records the user's pick in
	 * selectedApplication. Choose stores the selected row, while the alternate button stores the
	 * existing file or null; null tells showApplicationSelectionDialog to open a file chooser.
	 * Cancellation is reported through EasyDialog.wasCanceled.
	 */
	static class ChooseApplicationDialog extends EasyDialog
	{
		private File existingApplication;
		JList list;
		JButton chooseButton;
		private Object selectedApplication;

		public ChooseApplicationDialog(Component parent, I18n i18n, String requestedApplication, File existingApplication, ShareableApplication[] availableApplications)
		{
			super(parent, i18n.getString("ExecutableTask.applicationSelectionDialogTitle"));
			setResizable(true);

			this.existingApplication = existingApplication;

			JPanel p = new JPanel(new BorderLayout(0, 6));
			setContent(p);
			// The prompt names the found file's absolute path when one was supplied, otherwise the
			// reference as requested.
			String app = requestedApplication;
			if (existingApplication != null)
				app = existingApplication.getAbsolutePath();
			p.add(new MultilineLabel(i18n.getString("ExecutableTask.applicationSelectionDialogText", app)), BorderLayout.NORTH);
			list = new JList(availableApplications);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setCellRenderer(new ApplicationRenderer());
			list.addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e)
				{
					if (!e.getValueIsAdjusting())
						ChooseApplicationDialog.this.updateChooseButtonEnabled();
				}
			});
			list.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e)
				{
					// Double-clicking an entry acts like pressing the choose button
					if (e.getClickCount() == 2 && list.getSelectedValue() != null)
						chooseButton.doClick();
				}
			});
			JScrollPane sp = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			// Adjust the scroll pane's appearance for this look and feel
			if (Platform.getLAF() == Platform.LAF_AQUA) {
				sp.setBackground(null);
				sp.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createEmptyBorder(2, 2, 2, 2), sp.getBorder()));
			}
			p.add(sp, BorderLayout.CENTER);
			// The choose button is created after the list and its listeners, but those listeners
			// only run on later user events, by which time the field is assigned.
			chooseButton = makeButton(i18n.getString("ExecutableTask.chooseButtonLabel"));
			chooseButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					ChooseApplicationDialog.this.doChooseButton();
				}
			});
			addActionButton(chooseButton, true);
			addCancelButton(makeButton(0));
			// With an existing application the alternate button is labelled to launch it; without
			// one it is labelled to browse, and pressing it leaves the selection null.
			JButton b = makeButton(existingApplication != null ? i18n.getString("ExecutableTask.launchButtonLabel") : i18n.getString("ExecutableTask.browseButtonLabel"));
			b.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					ChooseApplicationDialog.this.doAlternateButton();
				}
			});
			addAlternateActionButton(b);
			// Sets the initial enabled state; with no row selected the choose button starts
			// disabled.
			updateChooseButtonEnabled();
			setInitialFocus(list);
		}

		public Object getSelectedApplication()
		{
			return selectedApplication;
		}

		private void updateChooseButtonEnabled()
		{
			chooseButton.setEnabled(list.getSelectedValue() != null);
		}

		private void doChooseButton()
		{
			// Stores whatever row is selected at press time; the button is enabled only while one
			// is.
			selectedApplication = list.getSelectedValue();
		}

		private void doAlternateButton()
		{
			// Overwrites any earlier choice, so pressing choose and then the alternate button
			// keeps the alternate result.
			if (existingApplication != null)
				selectedApplication = existingApplication;
			else
				selectedApplication = null;
		}
	}
	/**
	 * Renders ShareableApplication rows with their small icon and a label built from the display
	 * name and window titles. It also serves as a blank 16 by 16 Icon for applications that have
	 * no icon of their own. Values of any other type keep the default rendering set up by the
	 * superclass call.
	 */
	private static class ApplicationRenderer extends DefaultListCellRenderer implements Icon
	{
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focused)
		{
			super.getListCellRendererComponent(list, value, index, selected, focused);

			if (value instanceof ShareableApplication) {
				ShareableApplication app = (ShareableApplication)value;
				Icon icon = app.getSmallIcon();
				if (icon == null)
					icon = this;
				setIcon(icon);
				String txt = app.getDisplayName();
				String[] titles = app.getWindowTitles();
				// Appends at most three window titles in parentheses, each cut to 32 characters,
				// trimmed and followed by "...". An application with titles "Budget" and "Notes"
				// shows as "Name (Budget, Notes)". An empty title array adds nothing.
				if (titles.length != 0) {
					txt += " (";
					for (int i = 0; i < Math.min(3, titles.length); i++) {
						if (i != 0) txt += ", ";
						String title = titles[i];
						if (title.length() > 32)
							title = title.substring(0, 32).trim() + "...";
						txt += title;
					}
					txt += ")";
				}
				setText(txt);
			}
			return this;
		}

		@Override
		public int getIconWidth()
		{
			// Fixed width and height of 16 pixels; paintIcon draws nothing, so the icon only takes
			// up space.
			return 16;
		}

		@Override
		public int getIconHeight()
		{
			return 16;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
		}

	}

	/**
	 * Nodes are checked before files, so an executable that is both takes its agenda from the node
	 * path. Any other executable gets null.
	 */
	private static Agenda getParentAgenda(AgendaExecutable executable)
	{
		if (executable instanceof AgendaNode) {
			return ((AgendaNode)executable).getParentAgenda();
		} else if (executable instanceof AgendaFile) {
			return ((AgendaFile)executable).getParentAgenda();
		}
		return null;
	}

	private static String createAgendaURL(Agenda agenda, String embeddedFileName)
	{
		try {
			return "agenda://"+agenda.getID()+"/files/"+URLEncoder.encode(embeddedFileName, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			// Java requires UTF-8 support on every platform, so this fallback to the bare name is
			// not expected to run.
			return embeddedFileName;
		}
	}

	/**
	 * Orders actions by display name with String.compareTo, which compares by character code, so
	 * upper-case letters sort before lower-case ones. A result of 0 makes the TreeSet treat two
	 * actions as one. equals counts any two instances of this comparator as equal.
	 */
	private static class ActionComparator implements Comparator
	{
		@Override
		public int compare(Object obj1, Object obj2)
		{
			ActionInfo act1 = (ActionInfo)obj1;
			ActionInfo act2 = (ActionInfo)obj2;
			return act1.getDisplayName().compareTo(act2.getDisplayName());
		}

		@Override
		public boolean equals(Object obj)
		{
			return (obj != null && obj.getClass() == getClass());
		}

	}

	/**
	 * Same ordering rule for groups, as used by the groups TreeSet behind getGroups.
	 */
	private static class GroupComparator implements Comparator
	{
		@Override
		public int compare(Object obj1, Object obj2)
		{
			ActionGroup grp1 = (ActionGroup)obj1;
			ActionGroup grp2 = (ActionGroup)obj2;
			return grp1.getDisplayName().compareTo(grp2.getDisplayName());
		}

		@Override
		public boolean equals(Object obj)
		{
			return (obj != null && obj.getClass() == getClass());
		}

	}

	/**
	 * This exception is thrown if a command is canceled.
	 */
	private static class CommandCanceledException extends Exception
	{
		/**
		 * Checked, and caught only in setupCommand, so every setup method that can open a dialog
		 * declares it.
		 */
		public CommandCanceledException()
		{
			super();
		}
	}

	/**
	 * Turns a missing class into NoClassDefFoundError. Since init runs inside the static
	 * initializer, a missing command interface makes the Actions class itself fail to initialize,
	 * and it stays unusable afterwards.
	 */
	static Class classForName(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

}
