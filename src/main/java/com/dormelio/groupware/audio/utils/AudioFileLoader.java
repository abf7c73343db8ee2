package com.dormelio.groupware.audio.utils;

import com.dormelio.groupware.audio.resampler.Resampler;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.log.LogSupport;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * A utility class that supports loading various audio data files. It contains
 * methods for loading audio in a variety of formats. It returns an array of
 * linear sample values, regardless of the original encoding format of the
 * sample data. And it resamples the data to match the sampling rate needed
 * for the audio playback subsystem.
 */
public class AudioFileLoader
{
  /** Debug flag for controlling logging of audio file loading. */
  public static final DebugFlag                             LOADER               = DebugFlag.get("audio.loader.debug");

  /**
   * The extension we look for to determine if the file contains raw sample
   * data.
   */
  private static final String                               RAW_DATA_EXTENSION   = ".samples";

  /**
   * Load and return linear sample values from the given file.
   * 
   * @param f
   *          the file to load
   * @param sampleRate
   *          the playback sampling rate for the desired samples
   * @return an array of linear sample values, or null if the file cannot be
   *         loaded.
   */
  public static short[] loadAudioFile(final File f, final float sampleRate)
  {
    short[] result = null;

    try
    {
      // Raw sample files are returned as stored and never resampled, so they must already be at
      // the playback rate; the suffix test is case-sensitive.
      if (f.getName().endsWith(RAW_DATA_EXTENSION))
        result = loadRawSamples(f);
      else
        result = loadJavaSound(f.toURL(), sampleRate);
    }
    catch (Throwable t)
    {
      LogSupport.message(AudioFileLoader.class, "loadAudioFile", "Cannot load file " + f + ": " + t);
      result = null;
    }

    if (result != null && LOADER.show())
      LogSupport.message(AudioFileLoader.class, "loadAudioFile", "Loaded " + result.length + " samples, " + result.length / sampleRate + " seconds");

    return result;
  }

  /**
   * Load and return linear sample values from the given URL.
   * 
   * @param url
   *          the URL from which to load the data
   * @param sampleRate
   *          the playback sampling rate for the desired samples
   * @return an array of linear sample values, or null if the URL cannot be
   *         loaded.
   */
  public static short[] loadAudioFile(final URL url, final float sampleRate)
  {
    short[] result = null;
    // getPath leaves out any query string, so the extension test still sees the file name.
    String name = url.getPath();

    try
    {
      if (name.endsWith(RAW_DATA_EXTENSION))
        result = loadRawSamples(url);
      else
        result = loadJavaSound(url, sampleRate);
    }
    catch (Throwable t)
    {
      LogSupport.message(AudioFileLoader.class, "loadAudioFile", "Cannot load URL " + url + ": " + t);
      result = null;
    }

    if (result != null && LOADER.show())
      LogSupport.message(AudioFileLoader.class, "loadAudioFile", "Loaded " + result.length + " samples, " + result.length / sampleRate + " seconds ");

    return result;
  }

  /**
   * Load a compressed audio file using JavaSound, and decode and resample it to
   * match the desired sample rate. Return an array of samples that can be used
   * to synthesize tones and perform other audio signal operations.
   * <p>
   * This method handles ALAW, ULAW, Signed/Unsigned PCM data of virtually any
   * sampling rate and any number of channels.
   * 
   * @param url
   *          the URL to load
   * @param sampleRate
   *          the playback sampling rate for the desired samples
   * @return an array of linear sample values, or null if the file holds no
   *         usable samples.
   * @throws IOException
   *           if the file cannot be loaded.
   * @throws UnsupportedAudioFileException
   *           if the file format cannot be understood.
   */
  private static short[] loadJavaSound(final URL url, float sampleRate) throws IOException, UnsupportedAudioFileException
  {
    byte[] data = null;
    short[] samples = null;
    String name = url.getFile();

    AudioFileFormat fileFmt = AudioSystem.getAudioFileFormat(url);
    if (LOADER.show())
      LogSupport.message(AudioFileLoader.class, "loadJavaSound", "Loading " + name + ": " + fileFmt);

    float fileRate = fileFmt.getFormat().getSampleRate();
    // Also rejects an unspecified rate, which AudioSystem reports as -1.
    if (fileRate < 1000)
    {
      LogSupport.message(AudioFileLoader.class, "loadJavaSound", "Invalid sample rate for " + name + ": " + fileRate + " Hz " + fileFmt);

      return null;
    }

    // An unknown length is reported as -1 and is rejected below along with empty files.
    int nSamples = fileFmt.getFrameLength();
    if (nSamples <= 0)
    {
      LogSupport.message(AudioFileLoader.class, "loadJavaSound", "Failed to load any samples from " + name + " " + fileFmt);

      return null;
    }

    // if the file rate is within 5% of the playback rate, skip resampling
    if (((Math.abs(fileRate - sampleRate) / sampleRate)) < 0.05f)
    {
      // Logs only when the rates really differ, so an exact match stays quiet.
      if (LOADER.show() && Math.abs(fileRate - sampleRate) > 1.0)
        LogSupport.message(AudioFileLoader.class, "loadJavaSound", "Sample rate for file " + name + " " + fileRate + " Hz is within 5% of the playback rate. The audio " + " data will be time-shifted rather than resampled.");

      // change the filerate to the sampleRate - this will mean the audio is
      // played slightly faster or slower
      fileRate = sampleRate;
    }

    // get the current format
    final AudioFormat origFmt = fileFmt.getFormat();
    // we set the new playback rate
    final AudioFormat fmt = new AudioFormat(origFmt.getEncoding(), fileRate, origFmt.getSampleSizeInBits(), origFmt.getChannels(), origFmt.getFrameSize(), fileRate, true);

    // now read the new audio
    data = readAudioData(url, fmt);
    // The sample count is recomputed from the bytes actually read, since the converted stream can
    // yield a different number of frames than the file header reported.
    nSamples = data.length / fmt.getFrameSize();

    // now convert the data to audio samples (converting from ulaw etc)
    samples = convertAudioData(data, fmt, nSamples);

    // if the file rate still differs from the playback rate, resample
    if (fileRate != sampleRate)
    {
      // The resampler takes whole-number rates, so 22050.0 Hz becomes 22050.
      samples = resampleAudio(Math.round(fileRate), samples, nSamples, Math.round(sampleRate));
    }

    return samples;
  }

  /**
   * Gets the raw audio data at this AudioFormat.
   * 
   * @param url
   *          the URL to read
   * @param fmt
   *          the desired audio format
   * @return the data
   * @throws IOException
   *           if the data cannot be loaded.
   * @throws UnsupportedAudioFileException
   *           if the URL's format cannot be understood.
   */
  private static byte[] readAudioData(final URL url, final AudioFormat fmt) throws IOException, UnsupportedAudioFileException
  {
    AudioInputStream rawStrm = null;
    AudioInputStream fmtStrm = null;
    byte[] data = null;

    try
    {
      rawStrm = AudioSystem.getAudioInputStream(url);
      // now set the format required
      fmtStrm = AudioSystem.getAudioInputStream(fmt, rawStrm);
      // the size of one frame in bytes
      final int frameSize = fmtStrm.getFormat().getFrameSize();
      // the number of frames available from the stream
      final int nFrames = (int) fmtStrm.getFrameLength();
      // so the buffer is the number of frames x frame size
      data = new byte[nFrames * frameSize];

      // Read the audio samples.
      readFully(fmtStrm, data);
    }
    finally
    {
      // The conversion call can hand back the source stream itself when no conversion is needed;
      // closing it only here when it is distinct keeps the source from being closed twice.
      if (fmtStrm != null && fmtStrm != rawStrm)
      {
        try
        {
          fmtStrm.close();
        }
        catch (Throwable ignore)
        {
          // ignore close failures
        }
      }

      fmtStrm = null;

      if (rawStrm != null)
      {
        try
        {
          rawStrm.close();
        }
        catch (Throwable ignore)
        {
          // ignore close failures
        }
      }

      rawStrm = null;
    }

    return data;
  }

  /**
   * Convert the raw byte array into 16 bit Java audio samples, mixing all
   * channels down to one.
   * 
   * @param data
   *          the raw data
   * @param fmt
   *          the format for the data
   * @param nSamples
   *          the number of frames to convert
   * @return the audio samples (16bit)
   * @throws IOException
   */
  private static short[] convertAudioData(final byte[] data, final AudioFormat fmt, final int nSamples) throws IOException
  {
    final int ALAW_MASK = 0x010000;
    final int ULAW_MASK = 0x020000;
    final int SIGNED_PCM_MASK = 0x040000;
    final int UNSIGNED_PCM_MASK = 0x080000;
    final int FMT_ALAW_8 = ALAW_MASK | 8;
    final int FMT_ULAW_8 = ULAW_MASK | 8;
    final int FMT_SPCM_8 = SIGNED_PCM_MASK | 8;
    final int FMT_SPCM_16 = SIGNED_PCM_MASK | 16;
    final int FMT_SPCM_32 = SIGNED_PCM_MASK | 32;
    final int FMT_UPCM_8 = UNSIGNED_PCM_MASK | 8;
    final int FMT_UPCM_16 = UNSIGNED_PCM_MASK | 16;

    ByteArrayInputStream byteStrm = null;
    DataInputStream dataStrm = null;
    final short[] samples = new short[nSamples];
    final int nChannels = fmt.getChannels();
    int sampleFormat = fmt.getSampleSizeInBits();
    final AudioFormat.Encoding encoding = fmt.getEncoding();

    if (AudioFormat.Encoding.ALAW.equals(encoding))
      sampleFormat |= ALAW_MASK;
    else if (AudioFormat.Encoding.ULAW.equals(encoding))
      sampleFormat |= ULAW_MASK;
    else if (AudioFormat.Encoding.PCM_SIGNED.equals(encoding))
      sampleFormat |= SIGNED_PCM_MASK;
    else if (AudioFormat.Encoding.PCM_UNSIGNED.equals(encoding))
      sampleFormat |= UNSIGNED_PCM_MASK;

    try
    {
      byteStrm = new ByteArrayInputStream(data);
      dataStrm = new DataInputStream(byteStrm);

      // One output sample per frame; each frame holds one value per channel in interleaved order,
      // so the inner loop must read every channel even though they are mixed to one.
      for (int ix = 0; ix < nSamples; ix++)
      {
        // Channels are summed in an int so that several full-scale 16-bit values, e.g. 2 x 32767 =
        // 65534, cannot wrap before the average is taken.
        int val = 0;

        for (int cx = 0; cx < nChannels; cx++)
        {
          // The key joins the encoding mask with the bit size, so only the listed combinations are
          // decoded; any other size (such as 24-bit) or an unrecognised encoding, which leaves the
          // bare bit size, reaches the default and throws.
          switch (sampleFormat)
          {
          case FMT_ALAW_8:
            val += fromALAW(dataStrm.readUnsignedByte());
            break;

          case FMT_ULAW_8:
            val += fromULAW(dataStrm.readUnsignedByte());
            break;

          case FMT_SPCM_8:
            // Scales signed 8-bit to the 16-bit range: 127 becomes 32512 and -128 becomes -32768.
            val += dataStrm.readByte() * 256;
            break;

          case FMT_SPCM_16:
            // readShort reads big-endian, which matches the big-endian format requested in
            // loadJavaSound.
            val += dataStrm.readShort();
            break;

          case FMT_SPCM_32:
            // Keeps the top 16 bits; division truncates toward zero, so negative values round
            // differently from a right shift.
            val += dataStrm.readInt() / 65536;
            break;

          case FMT_UPCM_8:
            // Unsigned 8-bit is centred on 128: 0 becomes -32768 and 255 becomes 32512.
            val += (dataStrm.readUnsignedByte() - 128) * 256;
            break;

          case FMT_UPCM_16:
            // Unsigned 16-bit is centred on 32768: 0 becomes -32768 and 65535 becomes 32767.
            val += dataStrm.readUnsignedShort() - 32768;
            break;

          default:
            throw new RuntimeException("Unsupported audio format: " + fmt);
          }
        }

        // Adding half the channel count before dividing rounds the average instead of truncating
        // it when the sum is non-negative, e.g. channels 100 and 101 give (201 + 1) / 2 = 101.
        samples[ix] = (short) ((val + nChannels / 2) / nChannels);
      }
    }
    finally
    {
      if (dataStrm != null)
      {
        try
        {
          dataStrm.close();
        }
        catch (Throwable ignore)
        {
          // ignore close failures.
        }
      }

      if (byteStrm != null)
      {
        try
        {
          byteStrm.close();
        }
        catch (Throwable ignore)
        {
          // ignore close failures.
        }
      }
    }

    return samples;
  }

  /**
   * Convert a value from ALAW (G.711) to linear (short).
   * 
   * @param aVal
   *          the ALAW value
   * @return the linear value
   */
  private static int fromALAW(int aVal)
  {
    int tmp, seg;

    // A-law stores alternate bits inverted; the XOR restores them before the segment and mantissa
    // are taken apart.
    aVal ^= 0x55;
    tmp = (aVal & 0x0F) << 4;
    seg = (aVal & 0x70) >> 4;

    switch (seg)
    {
    case 0:
      tmp += 8;
      break;

    case 1:
      tmp += 0x108;
      break;

    default:
      tmp += 0x108;
      tmp <<= seg - 1;
      break;
    }

    // After the XOR a set top bit means positive; the largest magnitude is (0xF0 + 0x108) << 6 =
    // 32256.
    return ((aVal & 0x80) != 0 ? tmp : -tmp);
  }

  /**
   * Convert a value from ULAW (G.711) to linear (short).
   * 
   * @param uVal
   *          the ULAW value
   * @return the linear value
   */
  private static int fromULAW(int uVal)
  {
    int tmp;

    /* Complement to obtain normal u-law value. */
    uVal = ~uVal;

    /*
     * Extract and bias the quantization bits. Then shift up by the segment
     * number and subtract out the bias.
     */
    tmp = ((uVal & 0x0F) << 3) + 0x84;
    tmp <<= (uVal & 0x70) >> 4;

    // After the complement a set top bit means negative; removing the 0x84 bias gives a largest
    // magnitude of (0x78 + 0x84) << 7 - 0x84 = 32124.
    return ((uVal & 0x80) != 0 ? 0x84 - tmp : tmp - 0x84);
  }

  /**
   * Resample linear audio data using the
   * {@link com.dormelio.groupware.audio.resampler.Resampler} class.
   * 
   * @param sourceRate
   *          the sample rate of the source audio data
   * @param source
   *          an array of audio sample data to be resampled
   * @param nSamples
   *          the number of used samples in the source array.
   * @param targetRate
   *          the desired sample rate
   * @return a new array holding the linear resampled data, or null if no
   *         samples result.
   */
  private static short[] resampleAudio(final int sourceRate, final short[] source, final int nSamples, final int targetRate)
  {
    // The delay is 2.5 ms of source audio, e.g. 44100 / 400 = 110 samples; the input is padded
    // with that many zero samples so the tail of the audio is flushed out of the resampler.
    final int delay = sourceRate / 400;
    final Resampler resampler = new Resampler(sourceRate, delay);

    // Ceiling division, so a partial output sample is kept: 1000 samples from 44100 Hz to 8000 Hz
    // gives 182, not 181.
    final int targetLength = (int) (((long) nSamples * targetRate + sourceRate - 1) / sourceRate);
    if (targetLength < 1)
      return null;

    final short[] buffer = new short[nSamples + delay];
    final short[] target = new short[targetLength + delay];

    System.arraycopy(source, 0, buffer, 0, nSamples);
    java.util.Arrays.fill(buffer, nSamples, source.length, (short) 0);

    if (LOADER.show())
      LogSupport.message(AudioFileLoader.class, "resampleAudio", "Resampling " + nSamples + " @ " + sourceRate + " => " + targetLength + " @ " + targetRate);

    final int nOutputSamples = resampler.resample(buffer, 0, buffer.length, targetRate, target, 0);

    if (nOutputSamples < 1)
      return null;

    // skip the resampler's delay at the start of the output
    final short[] result = new short[targetLength];
    // The first delay output samples are discarded; target was sized with delay extra samples so
    // this copy stays in bounds.
    System.arraycopy(target, delay, result, 0, targetLength);

    return result;
  }

  /**
   * Read an array of bytes from the given input stream.
   * 
   * @param strm
   *          the input stream
   * @param buf
   *          the buffer to read the data into
   * @throws IOException
   *           if the data cannot be wholly read.
   */
  private static void readFully(final InputStream strm, final byte[] buf) throws IOException
  {
    int totalRead = 0;
    int nRead = 0;

    // A read returning 0 just loops again; end of stream before the buffer is full raises
    // EOFException.
    for (int nToRead = buf.length; nToRead > 0; nToRead -= nRead)
    {
      nRead = strm.read(buf, totalRead, nToRead);
      if (nRead < 0)
        throw new EOFException();

      totalRead += nRead;
    }
  }

  /**
   * Load and return the samples from the specified file.
   * 
   * @param f
   *          the file to read.
   * @return the sample data.
   * @throws IOException
   *           if the file cannot be opened or the data cannot be wholly read.
   */
  private static short[] loadRawSamples(final File f) throws IOException
  {
    // Raw files hold 2-byte samples; an odd trailing byte is ignored.
    return loadRawSamples(new FileInputStream(f), (int) (f.length() / 2));
  }

  /**
   * Load and return the samples from a byte array.
   * 
   * @param bytes
   *          the byte array.
   * @return the sample data.
   * @throws IOException
   *           if the data cannot be wholly read.
   */
  private static short[] loadRawSamples(final byte[] bytes) throws IOException
  {
    return loadRawSamples(new ByteArrayInputStream(bytes), bytes.length / 2);
  }

  /**
   * Load and return the samples from the specified URL.
   * 
   * @param url
   *          the URL to read.
   * @return the sample data.
   * @throws IOException
   *           if the URL cannot be opened, the content length determined, or
   *           the data cannot be wholly read.
   */
  private static short[] loadRawSamples(final URL url) throws IOException
  {
    final URLConnection con = url.openConnection();
    // An unknown content length is -1, which divides to 0 and yields an empty array.
    return loadRawSamples(con.getInputStream(), con.getContentLength() / 2);
  }

  /**
   * Generic routine that loads the raw audio data content from the specified
   * input stream.
   * 
   * @param is
   *          the input stream.
   * @param nSamples
   *          the number of audio samples expected.
   * @return an array of sample data loaded from the input stream.
   * @throws IOException
   *           if an I/O exception occurs.
   */
  private static short[] loadRawSamples(final InputStream is, final int nSamples) throws IOException
  {
    final short[] samples = new short[nSamples];
    final DataInputStream dis = new DataInputStream(is);

    try
    {
      // Samples are big-endian; a stream shorter than expected throws EOFException.
      for (int i = 0; i < samples.length; i++)
        samples[i] = dis.readShort();
    }
    finally
    {
      // Closing the data stream also closes the given stream, so this method owns it.
      dis.close();
    }

    return samples;
  }
}
