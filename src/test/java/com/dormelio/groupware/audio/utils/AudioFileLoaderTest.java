/*
 * Writes seven seconds of a 440 Hz, 44.1 kHz, 16-bit mono tone to a WAV file in a temporary
 * folder. It then loads the file with AudioFileLoader.loadAudioFile at 8000 Hz, and expects a
 * non-null result of exactly seven seconds at the new rate.
 */
package com.dormelio.groupware.audio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sound files (alerts, announcements) are loaded at the rate they are played at.
 */
public class AudioFileLoaderTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void aSevenSecondCdRateFileIsResampledToSevenSecondsAtEightKilohertz() throws Exception
    {
        int rate = 44100;
        // 7 × 44100 samples × 2 bytes = 617400 bytes.
        byte[] data = new byte[7 * rate * 2];
        for (int i = 0; i < data.length / 2; i++)
        {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
            // Low byte first, matching the little-endian format.
            data[2 * i] = (byte) s;
            data[2 * i + 1] = (byte) (s >> 8);
        }
        AudioFormat fmt = new AudioFormat(rate, 16, 1, true, false);
        File wav = dir.newFile("alert.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), fmt, data.length / 2),
            AudioFileFormat.Type.WAVE, wav);

        short[] samples = AudioFileLoader.loadAudioFile(wav, 8000.0f);
        assertNotNull("not loaded", samples);
        // 7 × 8000 = 56000 samples: the length must scale exactly with the rate, with none lost or
        // added.
        assertEquals(7 * 8000, samples.length);
    }
}
