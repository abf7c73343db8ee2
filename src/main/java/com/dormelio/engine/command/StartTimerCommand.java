/*
 * Extends Command with setters for an integer starting time, visibility to participants,
 * notification types picked from a listed set, and a message, plus string keys for these four
 * parameters.
 */
package com.dormelio.engine.command;

public interface StartTimerCommand extends Command
{
    String PARAM_STARTING_TIME = "startingTime"; // NOI18N
    String PARAM_VISIBLE_TO_PARTICIPANTS = "visibleToParticipants"; // NOI18N
    String PARAM_NOTIFICATION_TYPES = "notificationTypes"; // NOI18N
    String PARAM_MESSAGE = "message"; // NOI18N


    void setStartingTime(int value);

    void setVisibleToParticipants(boolean enable);

    String[] getAvailableNotificationTypes();

    void setNotificationTypes(String value);

    void setMessage(String value);
}
