package com.dormelio.groupware.imps;

import com.dormelio.audio.AudioAlert;
import com.dormelio.imps.ImpsAPI;

/**
 * This interface provides access to certain audio related APIs in the application.
 */
public interface AudioAPI extends ImpsAPI
{
    /**
     * Plays a custom audio alert.
     *
     * @param alert a description for the alert to be delivered
     */
    public void playCustomAlert(AudioAlert alert);
}

// AudioAPI
