/*
 * Stand-in for a sound card's mixer (see SoundDeviceProvider): one capture
 * line, the Microphone, and one playback line, the Speaker, both of 16-bit
 * signed PCM, mono or stereo, in either byte order, at any rate.
 */
package com.dormelio.stub.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * The stand-in's mixer. Each line asked for is a new one; the mixer itself is
 * always open.
 */
class SoundDevice extends PlainLine implements Mixer
{
    static final Mixer.Info INFO = new Mixer.Info("Stand-in Sound Device", "stubs",
        "WAV file microphone and speaker", "1.0")
    {
    };

    static final SoundDevice DEVICE = new SoundDevice();

    private static final AudioFormat[] FORMATS = {
        format(1, false), format(1, true), format(2, false), format(2, true) };

    static final DataLine.Info MICROPHONE =
        new DataLine.Info(TargetDataLine.class, FORMATS, 32, AudioSystem.NOT_SPECIFIED);

    static final DataLine.Info SPEAKER =
        new DataLine.Info(SourceDataLine.class, FORMATS, 32, AudioSystem.NOT_SPECIFIED);

    private static AudioFormat format(int channels, boolean bigEndian)
    {
        return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16,
            channels, 2 * channels, AudioSystem.NOT_SPECIFIED, bigEndian);
    }

    public Mixer.Info getMixerInfo()
    {
        return INFO;
    }

    public Line.Info[] getSourceLineInfo()
    {
        return new Line.Info[] { SPEAKER };
    }

    public Line.Info[] getTargetLineInfo()
    {
        return new Line.Info[] { MICROPHONE };
    }

    public Line.Info[] getSourceLineInfo(Line.Info info)
    {
        return info.matches(SPEAKER) ? getSourceLineInfo() : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info info)
    {
        return info.matches(MICROPHONE) ? getTargetLineInfo() : new Line.Info[0];
    }

    public boolean isLineSupported(Line.Info info)
    {
        return info.matches(MICROPHONE) || info.matches(SPEAKER);
    }

    public Line getLine(Line.Info info)
    {
        if (info.matches(MICROPHONE))
            return new Microphone();
        if (info.matches(SPEAKER))
            return new Speaker();
        throw new IllegalArgumentException("No such line: " + info);
    }

    public int getMaxLines(Line.Info info)
    {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    /**
     * No lines are listed even while some are open, unlike a Java Sound Mixer, whose
     * getSourceLines gives the source lines open on it; getTargetLines below does the same.
     */
    public Line[] getSourceLines()
    {
        return new Line[0];
    }

    public Line[] getTargetLines()
    {
        return new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync)
    {
        throw new IllegalArgumentException("Lines are not synchronized");
    }

    public void unsynchronize(Line[] lines)
    {
        throw new IllegalArgumentException("Lines are not synchronized");
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync)
    {
        return false;
    }

    public Line.Info getLineInfo()
    {
        return new Line.Info(Mixer.class);
    }

    public void open()
    {
    }

    public void close()
    {
    }

    /**
     * Always true, even after close, unlike a Java Sound line, which reports false once closed;
     * open and close above do nothing.
     */
    public boolean isOpen()
    {
        return true;
    }
}
