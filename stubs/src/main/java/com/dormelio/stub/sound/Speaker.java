/*
 * Stand-in for a sound card's speaker (see SoundDeviceProvider): it plays what
 * is written to it in real time (a write waits while the line's buffer is
 * full) and keeps it. Each time a line closes, what it played is added to what
 * the program's speakers played before, and all of it is written as a WAV file
 * (in the format of the first line opened, converted by Java Sound) to the file
 * that the sound.speaker setting names; the file starts anew when the
 * program's first line opens, or when the setting names another file. Without
 * the setting the sound goes nowhere. A named file that cannot be written keeps
 * the line from opening.
 */
package com.dormelio.stub.sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * The stand-in's playback line.
 */
class Speaker extends DeviceLine implements SourceDataLine
{
    static final String SETTING = "sound.speaker";

    /** What the program's speakers played to the file, in the format of the first line opened. */
    private static ByteArrayOutputStream heard;
    private static AudioFormat heardFormat;
    private static String heardFile;

    /** What this line played. */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();

    /** When all that was written will have played. */
    private long endNanos;

    Speaker()
    {
        super(SoundDevice.SPEAKER);
    }

    public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException
    {
        super.open(format, bufferSize);
        endNanos = System.nanoTime();
        try
        {
            keep(new byte[0], format);
        }
        catch (IOException | IllegalArgumentException ex)
        {
            this.format = null;
            throw (LineUnavailableException) new LineUnavailableException(SETTING + ": " + ex).initCause(ex);
        }
    }

    public synchronized void close()
    {
        if (format != null)
        {
            try
            {
                keep(played.toByteArray(), format);
            }
            catch (IOException | IllegalArgumentException ex)
            {
                System.err.println(SETTING + ": " + ex);
            }
        }
        played.reset();
        super.close();
    }

    /** Adds what a line played to what the speakers played, and writes it all to the file. */
    private static synchronized void keep(byte[] bytes, AudioFormat format) throws IOException
    {
        String file = System.getProperty(SETTING, "");
        if (file.isEmpty())
            return;
        if (!file.equals(heardFile))
        {
            heard = new ByteArrayOutputStream();
            heardFormat = format;
            heardFile = file;
        }
        AudioInputStream sound =
            new AudioInputStream(new ByteArrayInputStream(bytes), format, bytes.length / format.getFrameSize());
        if (!format.matches(heardFormat))
            sound = AudioSystem.getAudioInputStream(heardFormat, sound);
        sound.transferTo(heard);
        byte[] all = heard.toByteArray();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(all), heardFormat,
            all.length / heardFormat.getFrameSize()), AudioFileFormat.Type.WAVE, new File(file));
    }

    /** The bytes written and not yet played. */
    private int queued()
    {
        return format == null ? 0 : (int) Math.max(bytes(endNanos - System.nanoTime()), 0);
    }

    /** Waits while the buffer has no room for the bytes. */
    public synchronized int write(byte[] b, int off, int len)
    {
        if (format == null)
            return 0;
        len -= len % format.getFrameSize();
        while (queued() > 0 && queued() + len > bufferSize && pause())
            ;
        if (format == null)
            return 0;
        played.write(b, off, len);
        long now = System.nanoTime();
        if (endNanos - now < 0)
            endNanos = now;
        endNanos += (long) (len / format.getFrameSize() * 1e9 / format.getSampleRate());
        return len;
    }

    public synchronized int available()
    {
        return format == null ? 0 : bufferSize - Math.min(queued(), bufferSize);
    }

    /** Waits until all that was written has played. */
    public synchronized void drain()
    {
        while (queued() > 0 && pause())
            ;
    }

    /** Drops what was written and not yet played. */
    public synchronized void flush()
    {
        byte[] kept = played.toByteArray();
        played.reset();
        played.write(kept, 0, kept.length - Math.min(queued(), kept.length));
        endNanos = System.nanoTime();
    }

    public synchronized long getLongFramePosition()
    {
        return (played.size() - queued()) / format.getFrameSize();
    }
}
