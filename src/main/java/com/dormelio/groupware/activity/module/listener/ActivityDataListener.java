package com.dormelio.groupware.activity.module.listener;

/**
 * Told by the activity model of the messages it keeps for display.
 */
public interface ActivityDataListener
{
    /**
     * A message was added to the model.
     *
     * @param index the message's index in the model
     */
    void newMessageAvailable(int index);

    /**
     * The model dropped all its messages.
     */
    void clearMessages();
}
