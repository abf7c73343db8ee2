/*
 * Stand-in for the audio engine's WebRTC audio processing (echo cancellation, gain control and
 * noise suppression), a native library that is not in the repository. The engine uses it only on
 * Windows and Mac OS X; initialization answers failure, so the engine keeps to its own (legacy)
 * processing, as it does when the library cannot be loaded.
 */
package com.dormelio.groupware.audio.webrtc;

public class WebRTC
{
    /** What the processing calls answer: the library is not available. */
    private static final int UNAVAILABLE = -1;

    public int defaultInit(int sampleRate)
    {
        return UNAVAILABLE;
    }

    public int initAEC(boolean enable)
    {
        return UNAVAILABLE;
    }

    public int initAGC(boolean enable)
    {
        return UNAVAILABLE;
    }

    /**
     * Leaves the samples as they are.
     *
     * @return the microphone gain to use: the current one
     */
    public int processStream(int count, short[] samples, int micGain, int latency)
    {
        return micGain;
    }

    public void analyzeReverseStream(int count, short[] samples)
    {
    }

    public boolean hasEcho()
    {
        return false;
    }

    public void setTargetLevel(int level)
    {
    }

    public void setCompressionGain(int gain)
    {
    }

    public void setNoiseSuppression(boolean enable)
    {
    }

    public void setNoiseSuppressionLevel(int level)
    {
    }

    public void setEchoCancellationLevel(int level)
    {
    }

    public void enableMetrics(boolean enable)
    {
    }

    public void startDebugRecording()
    {
    }

    public void stopDebugRecording()
    {
    }

    public void destroy()
    {
    }
}
