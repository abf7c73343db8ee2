package com.dormelio.groupware.audio.module;

import java.util.EventListener;

/**
 * Receives the audio engine's microphone events: buffers of samples, and the microphone starting
 * and stopping.
 */
public interface InputListener extends EventListener
{
    void onInput(InputEvent ie);
}
