/*
 * Turns typed accessibility command lines into conferencing engine commands. The constructor
 * registers one handler class per localized command word, choosing either the live set or the
 * playback set. The inherited interpreter then hands each line to a handler. Most handlers map the
 * next word either to a Command class or to an option value that configures a single Command
 * class. ChatHandler instead parses free text and resolves an optional @recipient against the
 * command's available recipients. processCLICommand wraps the whole dispatch and turns each
 * CLICommandException into an AccessibilityCLIException that carries a localized message for the
 * user.
 */
package com.dormelio.groupware.activity.accessibility;

import com.dormelio.accessibility.cli.AbstractCommandHandler;
import com.dormelio.accessibility.cli.AccessibilityInterpreter;
import com.dormelio.accessibility.cli.CLICommandAssistanceException;
import com.dormelio.accessibility.cli.CLICommandException;
import com.dormelio.accessibility.cli.CLICommandUsageException;
import com.dormelio.accessibility.cli.CommandMapCommandHandler;
import com.dormelio.accessibility.cli.OptionMapCommandHandler;
import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandInstantiationException;
import com.dormelio.engine.CommandNoPermissionException;
import com.dormelio.engine.CommandNotChairException;
import com.dormelio.engine.CommandNotFoundException;
import com.dormelio.engine.CommandNotOnlineException;
import com.dormelio.engine.CommandNotPlaybackException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.engine.command.AnswerPollCommand;
import com.dormelio.engine.command.Command;
import com.dormelio.engine.command.ConnectTeleconferenceCommand;
import com.dormelio.engine.command.DisconnectTeleconferenceCommand;
import com.dormelio.engine.command.LowerHandCommand;
import com.dormelio.engine.command.PausePlaybackCommand;
import com.dormelio.engine.command.PreviewVideoCommand;
import com.dormelio.engine.command.RaiseHandCommand;
import com.dormelio.engine.command.SendChatMessageCommand;
import com.dormelio.engine.command.SetStatusCommand;
import com.dormelio.engine.command.ShowEmotionCommand;
import com.dormelio.engine.command.StartPlaybackCommand;
import com.dormelio.engine.command.StopAudioCommand;
import com.dormelio.engine.command.StopPlaybackCommand;
import com.dormelio.engine.command.StopVideoCommand;
import com.dormelio.engine.command.TransmitAudioCommand;
import com.dormelio.engine.command.TransmitVideoCommand;
import com.dormelio.engine.model.ChatRecipient;
import com.dormelio.groupware.imps.AccessibilityCLIAPI;
import com.dormelio.groupware.imps.AccessibilityCLIException;
import com.dormelio.util.I18n;
import com.dormelio.util.QuotedStringTokenizer;

import java.util.ArrayList;

/**
 * AccessibleCLI implements the accessible CLI commands for the framework. This
 * CLI parser has both a playback and a live mode. In live mode, it registers
 * the interactive commands such as chat, raise hand, etc. In playback mode it
 * registers only the playback command (start, pause, stop).
 */
public class AccessibleCLI extends AccessibilityInterpreter implements
		AccessibilityCLIAPI {
	/**
	 * Shared by the outer class and every nested handler. Each command word, parameter word and
	 * user message is looked up through it by StringsProperties key, so the words a user types
	 * come from the localized strings.
	 */
	private static I18n i18n = I18n.create(AccessibleCLI.class);

	/**
	 * Creates a new AccessibleCLI
	 * 
	 * @param playbackMode
	 *            should the AccessibleCLI be in playback mode (true) or in live
	 *            mode (false)?
	 * @param conferencingEngine
	 *            the ConferencingEngine used by this interpreter
	 */
	public AccessibleCLI(boolean playbackMode, ConferencingEngine conferencingEngine) {
		setConferencingEngine(conferencingEngine);
		// Live and playback modes register disjoint sets: eight interactive handlers when
		// playbackMode is false, and only PlaybackHandler when it is true. A playback word is
		// therefore not registered in a live session, and the live words are not registered in
		// playback.
		if (!playbackMode) {
			// Interactive commands such as raise hand, chat, etc.
			// are registered only in live mode.
			registerCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_HANDCOMMAND),
					HandHandler.class);
			registerCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_STATUSCOMMAND),
					StatusHandler.class);
			registerCommand(
					i18n.getString(StringsProperties.ACCESSIBLECLI_REACTCOMMAND),
					ReactHandler.class);
			registerCommand(
					i18n.getString(StringsProperties.ACCESSIBLECLI_ANSWERCOMMAND),
					AnswerHandler.class);
			registerCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_TALKCOMMAND),
					TalkHandler.class);
			registerCommand(
					i18n.getString(StringsProperties.ACCESSIBLECLI_VIDEOCOMMAND),
					VideoHandler.class);
			registerCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_CHATCOMMAND),
					ChatHandler.class);
			registerCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_AUDIOCOMMAND),
					AudioHandler.class);
		}
		if (playbackMode) {
			registerCommand(
					i18n.getString(StringsProperties.ACCESSIBLECLI_PLAYBACKCOMMAND),
					PlaybackHandler.class);
		}
	}

	/**
	 * Fixed provider label reported through AccessibilityCLIAPI.
	 */
	public String getProvider() {
		return "Framework";
	}

	public byte getTier() {
		return IMPS_TIER_FULL;
	}

	/**
	 * Returns whatever the inherited processCommand returns. On a CLICommandException it picks the
	 * user-facing text by kind. A usage error yields the usage template, an assistance error
	 * yields its own message, and any other error is matched on its cause class in the order
	 * below, with the first match winning. A cause that matches none of those leaves the message
	 * null. In every case the raw command line goes into the thrown exception's first argument.
	 */
	public boolean processCLICommand(String commandLine) throws AccessibilityCLIException {
		try {
			return super.processCommand(commandLine);
		} catch (CLICommandException ex) {
			String dmsg = null;
			if (ex instanceof CLICommandUsageException) {
				CLICommandUsageException cuex = (CLICommandUsageException) ex;
				// The command name and its parameter usage are joined by one space into the
				// template's single argument.
				dmsg = i18n.getString(
						StringsProperties.ACCESSIBLECLI_COMMANDUSAGEMESSAGE,
						new Object[] { cuex.getCommandName() + " "
								+ cuex.getParameterUsage() });
			} else if (ex instanceof CLICommandAssistanceException) {
				CLICommandAssistanceException carex = (CLICommandAssistanceException) ex;
				// Assistance errors already carry text for the user, such as ChatHandler's list of
				// ambiguous recipients.
				dmsg = carex.getAssistanceMsg();
			} else {
				// For any other CLICommandException, only the class of the wrapped cause decides
				// the message.
				Throwable cause = ex.getCause();
				if (cause instanceof CommandNotOnlineException) {
					dmsg = i18n.getString(StringsProperties.ACCESSIBLECLI_COMMANDNOTONLINEMESSAGE);
				} else if (cause instanceof CommandNotChairException) {
					dmsg = i18n.getString(StringsProperties.ACCESSIBLECLI_COMMANDNOTCHAIRMESSAGE);
				} else if (cause instanceof CommandNoPermissionException) {
					dmsg = i18n.getString(StringsProperties.ACCESSIBLECLI_COMMANDNOPERMISSIONMESSAGE);
				} else if (cause instanceof CommandNotPlaybackException) {
					dmsg = i18n.getString(StringsProperties.ACCESSIBLECLI_COMMANDNOTPLAYBACKMESSAGE);
				} else if (cause instanceof CommandParameterException) {
					dmsg = i18n.getString(StringsProperties.ACCESSIBLECLI_COMMANDPARAMETERMESSAGE);
				} else if (cause instanceof CommandContextException) {
					dmsg = i18n.getString(StringsProperties.ACCESSIBLECLI_COMMANDCONTEXTMESSAGE);
				}
			}
			throw new AccessibilityCLIException("A command exception occurred: "
					+ commandLine, dmsg);
		}
	}

	/*****************************************************************************
	 * Parameter handlers.
	 *****************************************************************************/

	/**
	 * Handles the hand parameter
	 */
	public static class HandHandler extends CommandMapCommandHandler {
		/**
		 * Creates a new HandHandler
		 */
		public HandHandler() {
			// Each parameter word maps straight to a Command class with no further configuration:
			// the up word raises the hand and the down word lowers it.
			mapCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_HANDUPPARAMETER),
					RaiseHandCommand.class);
			mapCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_HANDDOWNPARAMETER),
					LowerHandCommand.class);
		}
	}

	/**
	 * Handles the status parameter
	 */
	public static class StatusHandler extends OptionMapCommandHandler {
		/**
		 * Creates a new StatusHandler
		 */
		public StatusHandler() {
			// The one command class this handler builds. The value mapped to the typed word is
			// then handed to configureCommand.
			super(SetStatusCommand.class);
			// The away word maps to available = false and the back word to available = true.
			mapOption(i18n.getString(StringsProperties.ACCESSIBLECLI_STATUSAWAYPARAMETER),
					Boolean.FALSE);
			mapOption(i18n.getString(StringsProperties.ACCESSIBLECLI_STATUSBACKPARAMETER),
					Boolean.TRUE);
		}

		/**
		 * {@inheritDoc}
		 */
		public void configureCommand(Command command, Object option) {
			// option is the value that mapOption registered for the typed word. The casts hold
			// only while every mapped value is a Boolean.
			SetStatusCommand cmd = (SetStatusCommand) command;
			Boolean avail = (Boolean) option;
			cmd.setAvailable(avail);
		}
	}

	/**
	 * Handles the react parameter
	 */
	public static class ReactHandler extends OptionMapCommandHandler {
		/**
		 * Creates a new ReactHandler
		 */
		public ReactHandler() {
			// Each reaction word maps to a fixed emotion type string, which configureCommand
			// passes to setType unchanged. That string, not the localized word, is what reaches
			// the command.
			super(ShowEmotionCommand.class);
			mapOption(
					i18n.getString(StringsProperties.ACCESSIBLECLI_REACTLAUGHTERPARAMETER),
					"laughter");
			mapOption(
					i18n.getString(StringsProperties.ACCESSIBLECLI_REACTAPPLAUSEPARAMETER),
					"applause");
			mapOption(
					i18n.getString(StringsProperties.ACCESSIBLECLI_REACTCONFUSIONPARAMETER),
					"confusion");
			mapOption(
					i18n.getString(StringsProperties.ACCESSIBLECLI_REACTDISAPPROVALPARAMETER),
					"disapproval");
			mapOption(
					i18n.getString(StringsProperties.ACCESSIBLECLI_REACTAPPROVALPARAMETER),
					"approval");
			mapOption(
					i18n.getString(StringsProperties.ACCESSIBLECLI_REACTFASTERPARAMETER),
					"faster");
			mapOption(
					i18n.getString(StringsProperties.ACCESSIBLECLI_REACTSLOWERPARAMETER),
					"slower");
		}

		/**
		 * {@inheritDoc}
		 */
		public void configureCommand(Command command, Object option) {
			ShowEmotionCommand cmd = (ShowEmotionCommand) command;
			String type = (String) option;
			cmd.setType(type);
		}
	}

	/**
	 * Handles the answer parameter
	 */
	public static class AnswerHandler extends OptionMapCommandHandler {
		/**
		 * Creates a new AnswerHandler
		 */
		public AnswerHandler() {
			// Eight answers are accepted: none, yes, no and the choices a to e. The mapped string
			// becomes the poll response.
			super(AnswerPollCommand.class);
			mapOption(
					i18n.getString(StringsProperties.ACCESSIBLECLI_ANSWERNONEPARAMETER),
					"none");
			mapOption(i18n.getString(StringsProperties.ACCESSIBLECLI_ANSWERYESPARAMETER),
					"yes");
			mapOption(i18n.getString(StringsProperties.ACCESSIBLECLI_ANSWERNOPARAMETER),
					"no");
			mapOption(i18n.getString(StringsProperties.ACCESSIBLECLI_ANSWERAPARAMETER),
					"a");
			mapOption(i18n.getString(StringsProperties.ACCESSIBLECLI_ANSWERBPARAMETER),
					"b");
			mapOption(i18n.getString(StringsProperties.ACCESSIBLECLI_ANSWERCPARAMETER),
					"c");
			mapOption(i18n.getString(StringsProperties.ACCESSIBLECLI_ANSWERDPARAMETER),
					"d");
			mapOption(i18n.getString(StringsProperties.ACCESSIBLECLI_ANSWEREPARAMETER),
					"e");
		}

		/**
		 * {@inheritDoc}
		 */
		public void configureCommand(Command command, Object option) {
			AnswerPollCommand cmd = (AnswerPollCommand) command;
			String resp = (String) option;
			cmd.setResponse(resp);
		}
	}

	/**
	 * Handles the talk parameter
	 */
	public static class TalkHandler extends CommandMapCommandHandler {
		/**
		 * Creates a new TalkHandler
		 */
		public TalkHandler() {
			// The on word starts audio transmission and the off word stops it, each as its own
			// Command class.
			mapCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_TALKONPARAMETER),
					TransmitAudioCommand.class);
			mapCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_TALKOFFPARAMETER),
					StopAudioCommand.class);
		}
	}

	/**
	 * Handles the video parameter
	 */
	public static class VideoHandler extends CommandMapCommandHandler {
		/**
		 * Creates a new VideoHandler
		 */
		public VideoHandler() {
			// Three words map to three video commands: preview, start transmitting and stop
			// transmitting.
			mapCommand(
					i18n.getString(StringsProperties.ACCESSIBLECLI_VIDEOPREVIEWPARAMETER),
					PreviewVideoCommand.class);
			mapCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_VIDEOONPARAMETER),
					TransmitVideoCommand.class);
			mapCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_VIDEOOFFPARAMETER),
					StopVideoCommand.class);
		}
	}

	/**
	 * Handles the chat parameter
	 */
	public static class ChatHandler extends AbstractCommandHandler {
		/**
		 * Filled by each '@' parse and read by getAmbiguousRecipientsMsg, so a handler instance
		 * keeps recipient state from its last parse. The lists are cleared only when a new '@'
		 * message arrives.
		 */
		ArrayList<String> trueRecipients = new ArrayList<String>();
		/**
		 * Parallel to trueRecipients: holds the position in msg where the message text starts for
		 * the recipient at the same index.
		 */
		ArrayList<Integer> trueMsgIndices = new ArrayList<Integer>();
		/**
		 * Holds the remaining text from the tokenizer, with the leading '@' removed once an
		 * addressed message is parsed.
		 */
		String msg = null;

		/**
		 * Retrieves the parameter usage for this AbstractCommandHandler
		 * 
		 * @return the parameter usage
		 */
		public String getParameterUsage() {
			return joinParameters(new String[] {
					i18n.getString(StringsProperties.ACCESSIBLECLI_CHATRECIPIENTPARAMETER),
					i18n.getString(StringsProperties.ACCESSIBLECLI_CHATMESSAGEPARAMETER) });
		}

		/**
		 * Retrieves the message to be communicated to the user should an ambiguous recipient
		 * be referenced
		 * 
		 * @return the message to be communicated to the user should an ambiguous recipient be
		 * referenced
		 */
		public String getAmbiguousRecipientsMsg() {
			// Needs at least one entry in trueRecipients, or the trim below gets a negative end
			// index. prepareCommand calls it only when there are two or more.
			String ambiguousRecipientsList = "";
			String orText = i18n.getString(StringsProperties.ACCESSIBLECLI_CHATORCONNECTOR);
			for (int i = 0; i < trueRecipients.size(); i++) {
				// Each name is quoted and followed by a space, the connector and a space, which
				// leaves one extra connector at the end.
				ambiguousRecipientsList =
						ambiguousRecipientsList + "\"" + trueRecipients.get(i)
								+ "\"" + " " + orText + " ";
			}
			// Drops that trailing connector and its two spaces. Example: with connector or and
			// names Ann and Bob, the text "Ann" or "Bob" or loses 2 + 2 = 4 characters and leaves
			// "Ann" or "Bob".
			ambiguousRecipientsList =
					ambiguousRecipientsList.substring(0, ambiguousRecipientsList.length()
							-orText.length()-2);
			return i18n.getString(
					StringsProperties.ACCESSIBLECLI_CHATAMBIGUOUSRECIPIENTS,
					new Object[] { ambiguousRecipientsList });
		}
		
		/**
		 * {@inheritDoc}
		 */
		public Command prepareCommand(QuotedStringTokenizer args)
				throws CommandNotFoundException, CommandInstantiationException,
				CLICommandUsageException, CLICommandAssistanceException {
			// Candidate names, with the position where the message would start if that candidate
			// is the recipient stored at the same index.
			ArrayList<String> possibleRecipients = new ArrayList<String>();
			ArrayList<Integer> possibleMsgIndices = new ArrayList<Integer>();
			int tokenCount = args.countTokens();
			// With nothing after the command word there is neither a recipient nor a message.
			if (tokenCount < 1)
				throw new CLICommandUsageException();

			msg = args.getRemaining(true);

			SendChatMessageCommand cmd =
					(SendChatMessageCommand) createCommand(SendChatMessageCommand.class);

			// A leading '@' marks an addressed message. Any other first character sends the whole
			// text to the room.
			if (msg.charAt(0) == '@') {
				trueRecipients.clear();
				trueMsgIndices.clear();

				// From here on, every index refers to msg without the '@'.
				msg = msg.substring(1);
				int recipParseIndex = 0;
				int startQuoteIndex, endQuoteIndex;
				boolean quotedRecipientFound = false;

				// Look for quoted recipients first
				while (recipParseIndex < msg.length()) {
					// Handle quoted recipient names
					if (!quotedRecipientFound && msg.charAt(recipParseIndex) == '"') {
						// Only the first quoted name is taken, because the loop breaks right after
						// it. A quote with no closing quote adds no candidate, and the unquoted
						// search then starts at the end of msg, so the result is a usage error.
						quotedRecipientFound = true;
						if (recipParseIndex + 1 < msg.length())
							recipParseIndex++;

						// Save the index for later extraction
						startQuoteIndex = recipParseIndex;

						// Advance until final quote
						while (recipParseIndex < msg.length()) {
							if (msg.charAt(recipParseIndex) == '"') {
								endQuoteIndex = recipParseIndex;

								if (recipParseIndex + 1 < msg.length())
									recipParseIndex++;

								// Skips the spaces after the closing quote so the stored index
								// points at the first message character. Example: for "Ann Lee"
								// hi, the name is substring(1, 8) = Ann Lee and the index lands on
								// h at 11.
								while (recipParseIndex < msg.length()
										&& Character.isWhitespace(msg
												.charAt(recipParseIndex)))
									recipParseIndex++;

								possibleRecipients.add(msg.substring(startQuoteIndex,
										endQuoteIndex));
								possibleMsgIndices.add(recipParseIndex);
								break;
							}
							recipParseIndex++;
						}
					} else if (Character.isWhitespace(msg.charAt(recipParseIndex))) {
						recipParseIndex++;
					} else {
						break;
					}
				}

				// Look for non-quoted recipients
				if (possibleRecipients.size() == 0) {
					// Unquoted form: every prefix of msg that ends just before a space followed by
					// a non-space becomes a candidate, and so does the whole of msg. Example: Ann
					// Lee hello gives Ann (index 3), Ann Lee (index 7) and Ann Lee hello (index
					// 13), so a recipient name may contain spaces.
					while (recipParseIndex < msg.length()) {
						if (Character.isWhitespace(msg.charAt(recipParseIndex))) {
							if (recipParseIndex + 1 < msg.length()
									&& !Character.isWhitespace(msg
											.charAt(recipParseIndex + 1))) {
								possibleRecipients.add(msg.substring(0,
										recipParseIndex));
								// The stored index is the space itself, so the message text for
								// this candidate keeps its leading space.
								possibleMsgIndices.add(recipParseIndex);
							}
						}
						if (recipParseIndex + 1 >= msg.length()) {
							// Taking the whole text as the name leaves an empty message, because
							// its index is msg.length().
							possibleRecipients.add(msg.substring(0, recipParseIndex + 1));
							possibleMsgIndices.add(recipParseIndex + 1);
						}
						recipParseIndex++;
					}
				}

				// Parsing finished.

				int recipIndex = 0;
				// A candidate is kept only if some available recipient's display name equals it
				// after trimming, ignoring case. The first such recipient in the list wins.
				while (recipIndex < possibleRecipients.size()) {
					String recipName = possibleRecipients.get(recipIndex);
					String recipient = null;

					// Check to see if recipName is a legitimate recipient name
					for (ChatRecipient recip : cmd.getAvailableRecipients()) {
						if (!recipName.trim().equalsIgnoreCase(recip.getDisplayName().trim()))
							continue;

						// The recipient's name is what goes to the command. The display name is
						// used only when the name is null.
						recipient = recip.getName();
						if (recipient == null) {
							recipient = recip.getDisplayName();
						}

						break;
					}

					if (recipient != null) {
						trueRecipients.add(recipient);
						trueMsgIndices.add(possibleMsgIndices.get(recipIndex));
					}
					recipIndex++;
				}

				// No match is a usage error and exactly one match sends the message. Several
				// matches raise an assistance error that lists them; this happens, for example,
				// when display names Ann and Ann Lee both exist. Quoting one name then yields a
				// single candidate.
				if (trueRecipients.size() == 0) {
					throw new CLICommandUsageException();
				} else if (trueRecipients.size() == 1) {
					cmd.addRecipient(trueRecipients.get(0));
					// The message text starts at the index saved for that candidate, for example "
					// hello" for Ann Lee in the example above.
					cmd.setMessage(msg.substring(trueMsgIndices.get(0)));
					return cmd;
				} else {
					String ambiguousRecipientMessage = getAmbiguousRecipientsMsg();
					CLICommandAssistanceException exc = new CLICommandAssistanceException();
					exc.setAssistanceMsg(ambiguousRecipientMessage);
					throw exc;
				}
			} else {
				// Unaddressed messages go to the fixed recipient "this_room" with the text
				// unchanged.
				cmd.addRecipient("this_room");
				cmd.setMessage(msg);
				return cmd;
			}
		}
	}

	/**
	 * Handles the audio parameter
	 */
	public static class AudioHandler extends CommandMapCommandHandler {
		/**
		 * Creates a new AudioHandler
		 */
		public AudioHandler() {
			// The phone word connects the teleconference and the computer word disconnects it.
			mapCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_AUDIOPHONEPARAMETER),
					ConnectTeleconferenceCommand.class);
			mapCommand(i18n
					.getString(StringsProperties.ACCESSIBLECLI_AUDIOCOMPUTERPARAMETER),
					DisconnectTeleconferenceCommand.class);
		}
	}

	/**
	 * Handles the playback parameter
	 */
	public static class PlaybackHandler extends CommandMapCommandHandler {
		/**
		 * Creates a new PlaybackHandler
		 */
		public PlaybackHandler() {
			// Registered only in playback mode. The start, pause and stop words each map to their
			// own playback Command.
			mapCommand(
					i18n.getString(StringsProperties.ACCESSIBLECLI_PLAYBACKSTARTPARAMETER),
					StartPlaybackCommand.class);
			mapCommand(
					i18n.getString(StringsProperties.ACCESSIBLECLI_PLAYBACKPAUSEPARAMETER),
					PausePlaybackCommand.class);
			mapCommand(
					i18n.getString(StringsProperties.ACCESSIBLECLI_PLAYBACKSTOPPARAMETER),
					StopPlaybackCommand.class);
		}
	}
}
