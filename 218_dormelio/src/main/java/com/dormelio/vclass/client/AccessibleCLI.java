/*
 * Provides an accessibility command interpreter whose command words come from localized strings.
 * The constructor registers handler classes with the inherited interpreter, choosing either the
 * playback set or the live-session set. processCLICommand runs a string through the inherited
 * processCommand and rethrows any CLICommandException as an AccessibilityCLIException, with a
 * localized detail picked from the exception's type or cause. Most nested handlers only map
 * parameter words, either to whole command classes or to option values that configureCommand
 * applies to one command class. ChatHandler instead parses its text itself, resolving an optional
 * '@' recipient against the command's available recipients.
 */
package com.dormelio.vclass.client;

import com.dormelio.accessibility.cli.AbstractCommandHandler;
import com.dormelio.accessibility.cli.AccessibilityInterpreter;
import com.dormelio.accessibility.cli.CLICommandAssistanceException;
import com.dormelio.accessibility.cli.CLICommandException;
import com.dormelio.accessibility.cli.CLICommandUsageException;
import com.dormelio.accessibility.cli.CommandMapCommandHandler;
import com.dormelio.accessibility.cli.OptionMapCommandHandler;
import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandInstantiationException;
import com.dormelio.engine.CommandNotChairException;
import com.dormelio.engine.CommandNotFoundException;
import com.dormelio.engine.CommandNotOnlineException;
import com.dormelio.engine.CommandNotPlaybackException;
import com.dormelio.engine.CommandParameterException;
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
 * This class implements the Accessibility CLI.
 */
class AccessibleCLI extends AccessibilityInterpreter implements AccessibilityCLIAPI
{
    /* Localized strings */
    private static I18n i18n = I18n.create(AccessibleCLI.class);

    /**
     * Construct an accessible CLI. In playback mode only the playback handler
     * is registered; otherwise all live-session handlers are registered.
     *
     * @param playbackMode
     *            {@code true} if VClass is running in playback mode
     */
    public AccessibleCLI(boolean playbackMode)
    {
        // The two branches are mutually exclusive: a live session gets the eight interactive
        // handlers and no playback handler, while playback mode gets only the playback handler.
        // Each command word is looked up through i18n, so the word a user types depends on the
        // active locale.
        if (!playbackMode) {
            registerCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_HANDCOMMAND), HandHandler.class);
            registerCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_STATUSCOMMAND), StatusHandler.class);
            registerCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_REACTCOMMAND), ReactHandler.class);
            registerCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_ANSWERCOMMAND), AnswerHandler.class);
            registerCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_TALKCOMMAND), TalkHandler.class);
            registerCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_VIDEOCOMMAND), VideoHandler.class);
            registerCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_CHATCOMMAND), ChatHandler.class);
            registerCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_AUDIOCOMMAND), AudioHandler.class);
        }

        if (playbackMode) {
            registerCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_PLAYBACKCOMMAND), PlaybackHandler.class);
        }
    }

    /**
     * Return the provider of this {@code CLI}
     *
     * @return the provider name
     */
    @Override
    public String getProvider()
    {
        return "Framework";
    }

    /**
     * Return the Accessibility tier provided by this {@code CLI}
     *
     * @return the tier
     */
    @Override
    public byte getTier()
    {
        return 32;
    }

    /**
     * Process a CLI command string.
     *
     * @param cmdString
     *            the command string
     * @return true if the command executed; false if not
     */
    @Override
    public boolean processCLICommand(String cmdString) throws AccessibilityCLIException
    {

        // Stays false unless processCommand returns normally with true; on any CLICommandException
        // the method throws instead of returning, and other exception types propagate uncaught.
        boolean cmdExecuted = false;

        try {
            cmdExecuted = super.processCommand(cmdString);
        } catch (CLICommandException e) {

            // Remains null when the exception is neither a usage nor an assistance exception and
            // its cause matches none of the five engine exception types tested below; the
            // exception is still thrown with that null detail.
            String dmsg = null;

            if (e instanceof CLICommandUsageException) {
                CLICommandUsageException cuex = (CLICommandUsageException)e;
                // Joins the command name and the parameter usage reported by the exception with
                // one space and inserts the result into the localized usage template.
                dmsg = i18n.getString(StringsProperties.ACCESSIBLECLI_COMMANDUSAGEMESSAGE, cuex.getCommandName() +
                        " " + cuex.getParameterUsage());
            } else if (e instanceof CLICommandAssistanceException) {
                CLICommandAssistanceException carex = (CLICommandAssistanceException)e;
                // Assistance exceptions carry finished text, such as the ambiguous-recipient list
                // that ChatHandler sets, so it is used as is.
                dmsg = carex.getAssistanceMsg();
            } else {
                // Other command exceptions are classified by their cause, tested in this order;
                // the first matching type picks the localized message.
                Throwable cause = e.getCause();
                if (cause instanceof CommandNotOnlineException) {
                    dmsg = i18n.getString(StringsProperties.ACCESSIBLECLI_COMMANDNOTONLINEMESSAGE);
                } else if (cause instanceof CommandNotChairException) {
                    dmsg = i18n.getString(StringsProperties.ACCESSIBLECLI_COMMANDNOTCHAIRMESSAGE);
                } else if (cause instanceof CommandNotPlaybackException) {
                    dmsg = i18n.getString(StringsProperties.ACCESSIBLECLI_COMMANDNOTPLAYBACKMESSAGE);
                } else if (cause instanceof CommandParameterException) {
                    dmsg = i18n.getString(StringsProperties.ACCESSIBLECLI_COMMANDPARAMETERMESSAGE);
                } else if (cause instanceof CommandContextException) {
                    dmsg = i18n.getString(StringsProperties.ACCESSIBLECLI_COMMANDCONTEXTMESSAGE);
                }
            }

            // The first argument includes the raw command string, while the second carries the
            // localized text chosen above.
            AccessibilityCLIException ret = new AccessibilityCLIException("A command exception occurred: " + cmdString,
                    dmsg);
            throw ret;
        }

        return cmdExecuted;
    }

    /**
     * Handler for HAND commands
     */
    public static class HandHandler extends CommandMapCommandHandler
    {
        public HandHandler()
        {
            mapCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_HANDUPPARAMETER), RaiseHandCommand.class);
            mapCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_HANDDOWNPARAMETER), LowerHandCommand.class);
        }
    }

    /**
     * Handler for STATUS commands
     */
    public static class StatusHandler extends OptionMapCommandHandler
    {
        public StatusHandler()
        {
            // Every STATUS parameter produces a SetStatusCommand; the word only selects the
            // Boolean passed to setAvailable, with the away word giving false and the back word
            // giving true.
            super(SetStatusCommand.class);
            mapOption(i18n.getString(StringsProperties.ACCESSIBLECLI_STATUSAWAYPARAMETER), Boolean.FALSE);
            mapOption(i18n.getString(StringsProperties.ACCESSIBLECLI_STATUSBACKPARAMETER), Boolean.TRUE);
        }

        @Override
        public void configureCommand(Command command, Object option)
        {
            SetStatusCommand cmd = (SetStatusCommand)command;
            // These casts rely on the class passed to super and the Boolean values mapped in the
            // constructor; mapping another type would fail with ClassCastException.
            Boolean avail = (Boolean)option;
            cmd.setAvailable(avail);
        }
    }

    /**
     * Handler for REACT commands
     */
    public static class ReactHandler extends OptionMapCommandHandler
    {
        public ReactHandler()
        {
            // Each reaction word maps to a fixed emotion type string that configureCommand hands
            // to setType; these strings are not localized, unlike the words users type.
            super(ShowEmotionCommand.class);
            mapOption(i18n.getString(StringsProperties.ACCESSIBLECLI_REACTLAUGHTERPARAMETER),
                    "laughter");
            mapOption(i18n.getString(StringsProperties.ACCESSIBLECLI_REACTAPPLAUSEPARAMETER),
                    "applause");
            mapOption(i18n.getString(StringsProperties.ACCESSIBLECLI_REACTCONFUSIONPARAMETER),
                    "confusion");
            mapOption(i18n.getString(StringsProperties.ACCESSIBLECLI_REACTDISAPPROVALPARAMETER),
                    "disapproval");
        }

        @Override
        public void configureCommand(Command command, Object option)
        {
            ShowEmotionCommand cmd = (ShowEmotionCommand)command;
            String type = (String)option;
            cmd.setType(type);
        }
    }

    /**
     * Handler for ANSWER commands
     */
    public static class AnswerHandler extends OptionMapCommandHandler
    {
        public AnswerHandler()
        {
            // Ten words map to response strings: none, yes, no, the letters a to e, faster and
            // slower; configureCommand passes the chosen string to setResponse.
            super(AnswerPollCommand.class);
            mapOption(i18n.getString(StringsProperties.ACCESSIBLECLI_ANSWERNONEPARAMETER),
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
            mapOption(i18n.getString(StringsProperties.ACCESSIBLECLI_ANSWERFASTERPARAMETER),
                    "faster");
            mapOption(i18n.getString(StringsProperties.ACCESSIBLECLI_ANSWERSLOWERPARAMETER),
                    "slower");
        }

        @Override
        public void configureCommand(Command command, Object option)
        {
            AnswerPollCommand cmd = (AnswerPollCommand)command;
            String resp = (String)option;
            cmd.setResponse(resp);
        }
    }

    /**
     * Handler for TALK commands
     */
    public static class TalkHandler extends CommandMapCommandHandler
    {
        /**
         * The on word selects TransmitAudioCommand and the off word StopAudioCommand.
         */
        public TalkHandler()
        {
            mapCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_TALKONPARAMETER),
                    TransmitAudioCommand.class);
            mapCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_TALKOFFPARAMETER),
                    StopAudioCommand.class);
        }
    }

    /**
     * Handler for VIDEO commands
     */
    public static class VideoHandler extends CommandMapCommandHandler
    {
        /**
         * Three words select previewing, transmitting or stopping video, each as its own command
         * class.
         */
        public VideoHandler()
        {
            mapCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_VIDEOPREVIEWPARAMETER),
                    PreviewVideoCommand.class);
            mapCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_VIDEOONPARAMETER),
                    TransmitVideoCommand.class);
            mapCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_VIDEOOFFPARAMETER),
                    StopVideoCommand.class);
        }
    }

    /**
     * Handler for CHAT commands
     */
    public static class ChatHandler extends AbstractCommandHandler
    {

        /**
         * Recipients from the last '@' parse that matched an available recipient, in candidate
         * order; getAmbiguousRecipientsMsg reads this list, so it must be filled before that call.
         */
        ArrayList<String> trueRecipients = new ArrayList<String>();
        /**
         * Parallel to trueRecipients: for each matched recipient, the index in msg, after the '@'
         * is stripped, where that recipient's message text starts.
         */
        ArrayList<Integer> trueMsgIndices = new ArrayList<Integer>();
        /**
         * Text remaining after the command word, replaced on every prepareCommand call and, for an
         * '@' message, stripped of that first character.
         */
        String msg = null;

        @Override
        public String getParameterUsage()
        {
            return joinParameters(i18n.getString(StringsProperties.ACCESSIBLECLI_CHATRECIPIENTPARAMETER),
                    i18n.getString(StringsProperties.ACCESSIBLECLI_CHATMESSAGEPARAMETER));
        }

        public String getAmbiguousRecipientsMsg()
        {
            String ambiguousRecipientsList = "";
            String orText = i18n.getString(StringsProperties.ACCESSIBLECLI_CHATORCONNECTOR);
            for (int i = 0; i < trueRecipients.size(); i++) {
                ambiguousRecipientsList += "\"" + trueRecipients.get(i) + "\"" + " " + orText + " ";
            }
            // Removes the trailing connector, which is a space, orText and another space. With
            // recipients Ann and Bo and orText "or", the loop builds 17 characters ending in " or
            // "; removing 2 plus 2 leaves 13, ending at the closing quote of "Bo". prepareCommand
            // calls this only with two or more recipients.
            ambiguousRecipientsList = ambiguousRecipientsList.substring(0, ambiguousRecipientsList.length()
                    - orText.length() - 2);
            return i18n.getString(StringsProperties.ACCESSIBLECLI_CHATAMBIGUOUSRECIPIENTS,
                    ambiguousRecipientsList);
        }

        @Override
        public Command prepareCommand(QuotedStringTokenizer args) throws CommandNotFoundException,
                CommandInstantiationException, CLICommandUsageException, CLICommandAssistanceException
        {
            ArrayList<String> possibleRecipients = new ArrayList<String>();
            ArrayList<Integer> possibleMsgIndices = new ArrayList<Integer>();
            int recipIndex;
            String recipName;
            String ambiguousRecipientMessage;
            CLICommandAssistanceException exc;

            // Everything left in the tokenizer makes up the message; without any
            // remaining tokens the command usage is reported.
            int tokenCount = args.countTokens();
            // Checked before getRemaining, which takes all remaining tokens at once, so the count
            // reflects everything after the command word.
            if (tokenCount < 1) {
                throw new CLICommandUsageException();
            }

            // Once the message has been grabbed, the SendChatCommand object can be created
            msg = args.getRemaining(true);
            // Created before parsing because its getAvailableRecipients list is what each
            // candidate name is matched against below.
            SendChatMessageCommand cmd = (SendChatMessageCommand)createCommand(SendChatMessageCommand.class);

            // sending only to certain individual(s)
            if (msg.charAt(0) == '@') {
                // clear previous lists
                trueRecipients.clear();
                // Both result lists are fields, so they are cleared here so that names matched in
                // an earlier call on this handler do not count toward this one; messages without
                // '@' leave them untouched.
                trueMsgIndices.clear();

                // strip @ symbol
                msg = msg.substring(1);

                int recipParseIndex;
                // Once one quoted name has been read, this flag makes every later quote count as
                // an ordinary character, so at most one quoted candidate is collected.
                boolean quotedRecipientFound = false;

                // find the possible recipients (denoted by quotes)
                for (recipParseIndex = 0; recipParseIndex < msg.length(); recipParseIndex++) {
                    // Leading whitespace is skipped; the first other character stops the scan,
                    // either when no quote opens the text or after the quoted name has been read.
                    // For the text "  Ann hi" the scan passes the two spaces and stops at index 2.
                    if (quotedRecipientFound || msg.charAt(recipParseIndex) != '"') {
                        if (!Character.isWhitespace(msg.charAt(recipParseIndex))) {
                            break;
                        }
                    } else {
                        int startQuoteIndex, endQuoteIndex;
                        quotedRecipientFound = true;

                        // determine beginning of recipient string
                        if (recipParseIndex + 1 < msg.length()) {
                            // Steps past the opening quote; when that quote is the last character
                            // the index stays on it, so the inner loop finds the same quote as
                            // closing and the candidate is empty.
                            recipParseIndex++;
                        }
                        startQuoteIndex = recipParseIndex;

                        // determine the end of the recipient string
                        for (; recipParseIndex < msg.length(); recipParseIndex++) {
                            if (msg.charAt(recipParseIndex) == '"') {

                                // For the text "Ann Lee" hi, the opening quote is at 0, the name
                                // starts at 1 and the closing quote is at 8; the index moves to 9
                                // and past the space to 10, so the candidate is Ann Lee with
                                // message index 10, giving the message hi.
                                endQuoteIndex = recipParseIndex;

                                // step past the closing quote
                                if (recipParseIndex + 1 < msg.length()) {
                                    recipParseIndex++;
                                }

                                // skip whitespace before the rest of the message
                                for (; recipParseIndex < msg.length()
                                        && Character.isWhitespace(msg.charAt(recipParseIndex)); recipParseIndex++) {

                                }

                                // save possible recipient and beginning index of message for later extraction
                                // note that the message index may change depending on whether the recipient name is
                                // valid
                                possibleRecipients.add(msg.substring(startQuoteIndex, endQuoteIndex));
                                possibleMsgIndices.add(recipParseIndex);
                                break;
                            }
                        }
                    }
                }

                // Also runs when no quoted name was found; an unclosed quote leaves the index past
                // the end, so no candidate is added here and the usage exception follows.
                if (possibleRecipients.size() == 0) {
                    // find the possible recipients (denoted by whitespace)
                    for (; recipParseIndex < msg.length(); recipParseIndex++) {
                        // Each word boundary, whitespace followed by non-whitespace, yields the
                        // prefix before it as a candidate. For Ann Lee hi the candidates are Ann
                        // at 3, Ann Lee at 7 and Ann Lee hi at 10; the saved index points at the
                        // whitespace, so a match on Ann Lee gives the message " hi" with its
                        // leading space.
                        if (Character.isWhitespace(msg.charAt(recipParseIndex)) && recipParseIndex + 1 < msg.length()
                                && !Character.isWhitespace(msg.charAt(recipParseIndex + 1))) {

                            // save possible recipient and beginning index of message for later extraction
                            // note that the message index may change depending on whether the recipient name is
                            // valid
                            possibleRecipients.add(msg.substring(0, recipParseIndex));
                            possibleMsgIndices.add(recipParseIndex);

                        } else if (recipParseIndex + 1 >= msg.length()) {

                            // Reached on the final character, so the whole text is also a
                            // candidate, with an empty message.
                            possibleRecipients.add(msg.substring(0, recipParseIndex + 1));
                            possibleMsgIndices.add(recipParseIndex + 1);
                        }
                    }
                }

                // Find recipient(s) that are valid from the available recipients
                for (recipIndex = 0; recipIndex < possibleRecipients.size(); recipIndex++) {
                    recipName = possibleRecipients.get(recipIndex);
                    String recipient = null;
                    // Only the first available recipient whose display name equals the candidate,
                    // ignoring case and surrounding whitespace, is used; its name is preferred,
                    // with the display name as fallback when the name is null.
                    for (ChatRecipient recip : cmd.getAvailableRecipients()) {
                        if (recipName.trim().equalsIgnoreCase(recip.getDisplayName().trim())) {
                            recipient = recip.getName();
                            if (recipient == null) {
                                recipient = recip.getDisplayName();
                            }
                            break;
                        }
                    }

                    // If the recipient parameter isn't found in the list of available recipients, the parameter
                    // is not considered valid and will not be added to the recipient list.
                    if (recipient != null) {
                        // Every matching candidate adds an entry, so overlapping names can match
                        // twice: with available recipients Ann and Ann Lee, the text Ann Lee hi
                        // matches both and is reported as ambiguous.
                        trueRecipients.add(recipient);
                        trueMsgIndices.add(possibleMsgIndices.get(recipIndex));
                    }
                }

                // There must be at least 1 valid recipient. Else an error is displayed.
                if (trueRecipients.size() == 0) {
                    // Also reached when the text after '@' is empty or only whitespace, since no
                    // candidate is produced.
                    throw new CLICommandUsageException();
                }
                // if there is only one recipient specified, the message is sent to that person
                else if (trueRecipients.size() == 1) {
                    cmd.addRecipient(trueRecipients.get(0));
                    // The message starts at the index saved with the matched candidate, so the
                    // name, its quotes and any text before them are dropped.
                    cmd.setMessage(msg.substring(trueMsgIndices.get(0).intValue()));
                    return cmd;
                }
                // if there is more than one recipient specified, an error message is given
                // and the message is not sent
                else {
                    // Ambiguity is thrown as an assistance exception carrying the quoted names
                    // joined by the localized connector.
                    ambiguousRecipientMessage = getAmbiguousRecipientsMsg();
                    exc = new CLICommandAssistanceException();
                    exc.setAssistanceMsg(ambiguousRecipientMessage);
                    throw exc;
                }
            }

            // No recipient or recipients were specified, so add "this_room" to the recipient list
            else {
                // Without a leading '@' the whole remaining text goes to the fixed recipient
                // "this_room", and the recipient fields keep whatever an earlier call left in
                // them.
                cmd.addRecipient("this_room");
                cmd.setMessage(msg);
                return cmd;
            }
        }

    }

    /**
     * Handler for AUDIO commands
     */
    public static class AudioHandler extends CommandMapCommandHandler
    {
        public AudioHandler()
        {
            // The phone word connects the teleconference and the computer word disconnects it,
            // each as its own command class.
            mapCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_AUDIOPHONEPARAMETER),
                    ConnectTeleconferenceCommand.class);
            mapCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_AUDIOCOMPUTERPARAMETER),
                    DisconnectTeleconferenceCommand.class);
        }
    }

    /**
     * Handler for PLAYBACK commands
     */
    public static class PlaybackHandler extends CommandMapCommandHandler
    {
        public PlaybackHandler()
        {
            // Registered only in playback mode; start, pause and stop each map to a separate
            // playback command class.
            mapCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_PLAYBACKSTARTPARAMETER),
                    StartPlaybackCommand.class);
            mapCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_PLAYBACKPAUSEPARAMETER),
                    PausePlaybackCommand.class);
            mapCommand(i18n.getString(StringsProperties.ACCESSIBLECLI_PLAYBACKSTOPPARAMETER),
                    StopPlaybackCommand.class);
        }
    }
}
