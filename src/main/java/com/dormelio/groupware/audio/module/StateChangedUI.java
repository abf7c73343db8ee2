/*
 * Runs on behalf of an audio change event and refreshes one level slider: source 1 updates the
 * microphone slider, source 2 the speaker slider, and any other value does nothing.
 */
package com.dormelio.groupware.audio.module;

class StateChangedUI implements Runnable
{
    private AudioEngine.ChangeEvent event;
    private final AudioBean audioBean;
    public StateChangedUI(AudioBean audioBean, AudioEngine.ChangeEvent e)
    {
        this.audioBean = audioBean;
        event = e;
    }
    public void run()
    {
        // the event source carries the kind of change
        switch((Integer) event.getSource())
        {
            case 1:
                audioBean.updateMikeLevelSlider();
                break;
            case 2:
                audioBean.updateSpkrLevelSlider();
                break;
        }
        
    }   
}
