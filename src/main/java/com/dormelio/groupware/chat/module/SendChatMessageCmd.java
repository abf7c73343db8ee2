package com.dormelio.groupware.chat.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandNoPermissionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.SendChatMessageCommand;
import com.dormelio.engine.model.ChatRecipient;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRSession;
import com.dormelio.util.I18n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility command for submitting a predefined Chat message
 * to a room or participants.
 */
public class SendChatMessageCmd
        extends AbstractCommand
        implements SendChatMessageCommand {

    /**
     * Holds the recipients the chat message is sent to (this room, all rooms,
     * announcements, moderators or participant names).
     */
    private ArrayList<String>
            recipients = new ArrayList<>();

    /**
     * The message string to sent as chat
     */
    private String
            messageToBeSent = "";

    /**
     * When set, doexecute requires the sender to be a chair. The flag is passed with every send.
     */
    private boolean
            announce;

    /**
     * If the message recipients or message text is incorrect, we
     * throw a {@link CommandParameterException} or
     * {@link CommandExecutionException}, so this supplies the localized
     * error strings.
     */
    private I18n i18n =
            I18n.create(SendChatMessageCmd.class);

    /**
     * So we can use it to send
     * chats.
     */
    private static ChatModule chatModule;

    /**
     * So we can check permissions
     */
    private static CRSession session;

    /**
     * This stores a static field, so every instance of this command shares it, and the last call
     * wins. The same holds for setSession.
     */
    public void setChatModule(ChatModule chatModuleIn) {
        chatModule = chatModuleIn;
    }

    public void setSession(CRSession sessionIn) {
        session = sessionIn;
    }

    /**
     * Sets the chat message to be sent.
     * @param message the chat message text.
     */
    public void setMessage(String message) {
        this.messageToBeSent = message;
    }

    /**
     * Returns list of recipients that are applicable to
     * this command.
     * @return the ChatRecipients for this command.
     */
    @Override
    public ChatRecipient[] getAvailableRecipients() {
        List<ChatRecipient> list = getAvailableRecipientsList();
        return list.toArray(new ChatRecipient[0]);
    }

    /**
     * Adds a chat recipient to this command. Multiple addRecipient()
     * calls send the message to each of the given recipients.
     *
     * @param recipient a chat recipient returned by getAvailableRecipients().
     */
    @Override
    public void addRecipient(String recipient) {
        // Duplicates are kept. A group name added twice is sent twice, and a participant name
        // added twice goes into the participant list twice.
        recipients.add(recipient);
    }

    /**
     * Sets the announcing flag of this chat message.  This is intended for chair use only.
     *
     * @param announceIn whether the message is an announcement
     */
    public void setAnnouncing(boolean announceIn) {
        announce = announceIn;
    }


    /**
     * Returns list of recipients that are applicable to
     * this command.
     * @return the ChatRecipients for this command.
     */
    private List<ChatRecipient> getAvailableRecipientsList() {
        // The four group names come first, then one entry per participant. The group names must
        // match the keys in getAvailableToSelectionList. Requires setSession to have been called.
        ArrayList<ChatRecipient> list = new ArrayList<>();
        ChatRecipientImpl cr = new ChatRecipientImpl();
        cr.name = "this_room";
        cr.displayName = "this_room";
        list.add(cr);
        cr = new ChatRecipientImpl();
        cr.name = "all_rooms";
        cr.displayName = "all_rooms";
        list.add(cr);
        cr = new ChatRecipientImpl();
        cr.name = "announcement";
        cr.displayName = "announcement";
        list.add(cr);
        cr = new ChatRecipientImpl();
        cr.name = "moderators";
        cr.displayName = "moderators";
        list.add(cr);
        Iterator<CRParticipant> itr = session.getParticipantIterator();
        while (itr.hasNext()) {
            CRParticipant p = itr.next();
            cr = new ChatRecipientImpl();
            cr.name = p.getName();
            cr.displayName = p.getDisplayName();
            list.add(cr);
        }
        return list;
    }


    /**
     * Returns a map from the group recipient names to the ToSelection
     * instances used to send to them. Individual participants are collected
     * in the "selected_participants" entry.
     * @return The Map of Strings to ToSelection associations.
     */
    private Map<String, ToSelection> getAvailableToSelectionList() {
        // A new map is built on each call, so the selected_participants list starts empty on every
        // execution.
        Map<String, ToSelection> toSelectionMap =
                new HashMap<>();
        // "announcement" resolves to the same selection type as "all_rooms". Only the announce
        // flag passed to sendChat tells them apart.
        toSelectionMap.put("this_room", new ToAll());
        toSelectionMap.put("all_rooms", new ToAllRooms());
        toSelectionMap.put("announcement", new ToAllRooms());
        toSelectionMap.put("moderators", new ToChairs(null, null, null, null));
        toSelectionMap.put("selected_participants", new ToParticipants(new ArrayList<>()));
        return toSelectionMap;
    }


    /**
     * Executes the command.
     * Resolves the recipient strings given to this command and sends the chat
     * message to them. Note that recipients may be groups or individuals.
     * @throws CommandExecutionException when the message cannot be sent.
     */
    @Override
    public void doexecute()
            throws CommandExecutionException {
        // Checks run in this order: a current participant, Chat permission, chair status for
        // announcements, then a non-blank message. Nothing is sent until all of them pass.
        CRParticipant me = session.getMe();

        if (me != null) {

            if (!session.getPermissionValue("ChatPermission", me.getID())) {
                throw new CommandNoPermissionException("You have no Chat permission.");
            }

            if (announce) {
                validateIsChair();
            }
        } else {
            throw new CommandNoPermissionException("No Me Participant.");
        }

        // The trimmed copy is only used to reject blank text. The untrimmed messageToBeSent is
        // what gets sent, so " hi " goes out as " hi ".
        String msg = this.messageToBeSent;
        if (msg != null) {
            msg = msg.trim();
        }
        if (msg == null || msg.length() == 0) {
            throw new CommandParameterException(
                    "No message to be sent.",
                    i18n.getString(StringsProperties.SENDCHATMESSAGECMD_BADPARAMMESSAGENOTSET));
        }

        // Resolve the recipient type
        Map<String, ToSelection> m =
                getAvailableToSelectionList();

        ToParticipants toParticipants = null;
        String messageType = null;
        // Recipients are handled in the order they were added. Group names are sent right away,
        // and any other entry is looked up as a participant name and batched. An unknown name
        // throws after any earlier groups were already sent.
        for (String entry : recipients) {
            ToSelection to = m.get(entry);
            if (to != null) {
                try {
                    // resolved recipient type
                    chatModule.sendChat(entry, to, this.messageToBeSent, this.announce);
                } catch (Exception ex) {
                    // handleSendChatException always throws, so the first failed send ends
                    // execution.
                    handleSendChatException(entry, null);
                    continue;
                }
            } else {
                // The list is fetched once, so every named participant goes into the same list.
                if (toParticipants == null) {
                    toParticipants = (ToParticipants) m.get(
                            "selected_participants");
                }
                messageType = "selected_participants";
                CRParticipant p = session.getParticipantByName(entry);
                if (p != null) {
                    toParticipants.getToList().add(p);
                } else {
                    // Cannot find the specified recipient
                    throw new CommandExecutionException(
                            "Cannot find the specified recipient: " +
                            entry,
                            i18n.getString(
                                    StringsProperties.SENDCHATMESSAGECMD_BADRESULTERROROCCURRED,
                                    new Object[]{entry}));
                }
            }
        }


        // Send to the collected individual participants together
        if (toParticipants != null
            && toParticipants.getToList().size() > 0) {
            // All named participants receive one combined send, which runs after every group send
            // has finished.
            try {
                // resolved recipient type
                chatModule.sendChat(messageType, toParticipants, this.messageToBeSent, this.announce);
            } catch (Exception ex) {
                handleSendChatException("selected_participants", toParticipants);
            }
        }
    }

    /**
     * Some exception occurred when calling
     * sending a chat message through the chat engine.
     * Reports the recipient, with the participant names if given.
     */
    private void handleSendChatException(String entry,
                                         ToParticipants toParticipants) throws CommandExecutionException {
        // Builds "entry[p1,p2]" from the participants' names, or just the entry when there is no
        // participant list.
        StringBuilder sb =
                new StringBuilder();
        if (toParticipants != null) {
            for (CRParticipant p : toParticipants.getToList()) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(p.getName());
            }
            if (sb.length() > 0) {
                sb.insert(0, entry + "[");
                sb.append("]");
            }
        } else {
            sb.append(entry);
        }
        // This method always throws. It never returns normally.
        throw new CommandExecutionException(
                "Cannot send chat message to recipients: " +
                sb,
                i18n.getString(
                        StringsProperties.SENDCHATMESSAGECMD_BADRESULTERROROCCURRED,
                        new Object[]{sb}));
    }

    private static class ChatRecipientImpl
            implements ChatRecipient {
        public String name;

        public String displayName;

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }
}
