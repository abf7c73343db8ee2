/*
 * Extends Command with setters for a message, added recipients and an announcing flag, a query for
 * available ChatRecipient entries, and string keys for these parameters plus four recipient names.
 */
package com.dormelio.engine.command;

import com.dormelio.engine.model.ChatRecipient;

public interface SendChatMessageCommand extends Command
{
    String ALL_ROOMS_RECIPIENT = "all_rooms"; // NOI18N
    String THIS_ROOM_RECIPIENT = "this_room"; // NOI18N
    String MODERATORS_RECIPIENT = "moderators"; // NOI18N
    String SELECTED_PARTICIPANTS_RECIPIENT = "selected_participants"; // NOI18N
    String PARAM_MESSAGE = "message"; // NOI18N
    String PARAM_RECIPIENTS = "recipients"; // NOI18N
    String PARAM_ANNOUNCING = "announcing"; // NOI18N


    void setMessage(String value);

    ChatRecipient[] getAvailableRecipients();

    void addRecipient(String value);

    void setAnnouncing(boolean enable);
}
