/*
 * Stand-in for a sound card's microphone (see SoundDeviceProvider): it captures
 * the WAV file that the sound.microphone setting names, from its beginning each
 * time the line opens, in real time and converted to the line's format by Java
 * Sound; after the file's end, and without the setting, it captures silence. A
 * named file that cannot be read keeps the line from opening.
 */
package com.dormelio.stub.sound;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * The stand-in's capture line.
 */
class Microphone extends DeviceLine implements TargetDataLine
{
    static final String SETTING = "sound.microphone";

    /** The file's sound in the line's format; null for silence. */
    private AudioInputStream sound;

    /** Bytes captured while the line ran before its last start. */
    private long capturedBefore;

    /** When the line last started. */
    private long startNanos;

    /** Bytes read or dropped. */
    private long taken;

    Microphone()
    {
        super(SoundDevice.MICROPHONE);
    }

    public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException
    {
        super.open(format, bufferSize);
        String wav = System.getProperty(SETTING, "");
        if (wav.isEmpty())
            return;
        try
        {
            sound = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(wav)));
        }
        catch (UnsupportedAudioFileException | IOException | IllegalArgumentException ex)
        {
            this.format = null;
            throw (LineUnavailableException) new LineUnavailableException(SETTING + " " + wav + ": " + ex)
                .initCause(ex);
        }
    }

    public synchronized void close()
    {
        super.close();
        try
        {
            if (sound != null)
                sound.close();
        }
        catch (IOException ex)
        {
        }
        sound = null;
    }

    public synchronized void start()
    {
        if (!running)
            startNanos = System.nanoTime();
        super.start();
    }

    public synchronized void stop()
    {
        capturedBefore = captured();
        super.stop();
    }

    private long captured()
    {
        return capturedBefore + (running ? bytes(System.nanoTime() - startNanos) : 0);
    }

    /** The bytes waiting to be read; beyond the buffer the oldest are lost, as on a device. */
    private int backlog()
    {
        long backlog = captured() - taken;
        if (backlog > bufferSize)
        {
            take(new byte[(int) (backlog - bufferSize)], 0, (int) (backlog - bufferSize));
            backlog = bufferSize;
        }
        return (int) backlog;
    }

    /** Takes the next bytes of the sound, silence past its end. */
    private void take(byte[] b, int off, int len)
    {
        int n = 0;
        try
        {
            if (sound != null)
                n = Math.max(sound.readNBytes(b, off, len), 0);
        }
        catch (IOException ex)
        {
        }
        Arrays.fill(b, off + n, off + len, (byte) 0);
        taken += len;
    }

    public synchronized int available()
    {
        return format == null ? 0 : backlog();
    }

    /** Waits, while the line runs, until the bytes asked for are captured. */
    public synchronized int read(byte[] b, int off, int len)
    {
        if (format == null)
            return 0;
        len -= len % format.getFrameSize();
        while (running && backlog() < len && pause())
            ;
        if (format == null)
            return 0;
        len = Math.min(len, backlog());
        take(b, off, len);
        return len;
    }

    public synchronized void flush()
    {
        if (format != null)
        {
            int n = backlog();
            take(new byte[n], 0, n);
        }
    }

    public void drain()
    {
    }

    public long getLongFramePosition()
    {
        return taken / format.getFrameSize();
    }
}
