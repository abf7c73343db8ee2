/*
 * Stand-in for a sound device, which a machine without one (as under Xvfb)
 * lacks: Java Sound lists no mixer there, so the audio module can neither talk
 * nor play. This mixer provider, registered in
 * META-INF/services/javax.sound.sampled.spi.MixerProvider, gives Java Sound one
 * mixer (SoundDevice) that the module's JavaSoundAudioSupport finds and opens as
 * it does a real sound card: a microphone that reads the WAV file the
 * sound.microphone setting names (silence without it) and a speaker that writes
 * what it plays to the WAV file the sound.speaker setting names.
 */
package com.dormelio.stub.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * The provider of the stand-in's one mixer.
 */
public class SoundDeviceProvider extends MixerProvider
{
    public Mixer.Info[] getMixerInfo()
    {
        return new Mixer.Info[] { SoundDevice.INFO };
    }

    /** This provider's mixer, also when the default one (null) is asked for. */
    public Mixer getMixer(Mixer.Info info)
    {
        if (info != null && !info.equals(SoundDevice.INFO))
            throw new IllegalArgumentException("Not a mixer of this provider: " + info);
        return SoundDevice.DEVICE;
    }
}
