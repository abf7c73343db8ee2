/*
 * Stand-in for a sound card's data line (see SoundDeviceProvider): what the
 * Microphone and the Speaker share. Its sound runs in real time, as a device's
 * does; it has no controls (gain and volume are then applied to the samples by
 * the audio module) and sends no line events.
 */
package com.dormelio.stub.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;

/**
 * A data line of the stand-in's mixer.
 */
abstract class DeviceLine extends PlainLine implements DataLine
{
    private final DataLine.Info info;

    /** The format the line is open in; null while it is closed. */
    protected AudioFormat format;

    /** The line's buffer in bytes, a whole number of frames. */
    protected int bufferSize;

    protected boolean running;

    DeviceLine(DataLine.Info info)
    {
        this.info = info;
    }

    public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException
    {
        if (!info.isFormatSupported(format) || format.getSampleRate() <= 0)
            throw new IllegalArgumentException("Unsupported format: " + format);
        int frameSize = format.getFrameSize();
        this.bufferSize = Math.max(bufferSize - bufferSize % frameSize, frameSize);
        this.format = format;
    }

    public void open(AudioFormat format) throws LineUnavailableException
    {
        open(format, (int) format.getSampleRate() * format.getFrameSize());
    }

    public synchronized void close()
    {
        running = false;
        format = null;
        notifyAll();
    }

    /** Bytes the line plays or captures in this many nanoseconds. */
    protected long bytes(long nanos)
    {
        return (long) (nanos * (double) format.getSampleRate() / 1e9) * format.getFrameSize();
    }

    /** Waits a little for the sound to go on; false once the thread is interrupted. */
    protected boolean pause()
    {
        try
        {
            wait(2);
            return true;
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public synchronized void start()
    {
        running = true;
    }

    public synchronized void stop()
    {
        running = false;
        notifyAll();
    }

    public boolean isRunning()
    {
        return running;
    }

    public boolean isActive()
    {
        return running;
    }

    public boolean isOpen()
    {
        return format != null;
    }

    public AudioFormat getFormat()
    {
        return format;
    }

    public int getBufferSize()
    {
        return bufferSize;
    }

    public DataLine.Info getLineInfo()
    {
        return info;
    }

    public void open() throws LineUnavailableException
    {
        open(info.getFormats()[0]);
    }

    public int getFramePosition()
    {
        return (int) getLongFramePosition();
    }

    public long getMicrosecondPosition()
    {
        return (long) (getLongFramePosition() * 1e6 / format.getSampleRate());
    }

    public float getLevel()
    {
        return AudioSystem.NOT_SPECIFIED;
    }
}
