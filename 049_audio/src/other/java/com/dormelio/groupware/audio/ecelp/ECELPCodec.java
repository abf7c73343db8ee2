package com.dormelio.groupware.audio.ecelp;

import com.dormelio.util.Debug;

/**
 * ECELP codec.
 */
public class ECELPCodec
{
	private static final String CODEC_NAME = "Dormelio CELP";
	private static final String LIB_NAME = "JINECELP";
	private static final int DATA_FORMAT = 1;

	/** Sample rate of the ECELP codec. */
	public static final int SAMP_RATE = 8000;

	/** Number of samples per frame of the ECELP codec. */
	public static final int FRAME_LEN = 160;

	/** Number of milliseconds per frame of the ECELP codec. */
	public static final int FRAME_MILLIS = FRAME_LEN * 1000 / SAMP_RATE;

	/** Number of bytes required for a frame encoded with the ECELP codec. */
	public static final int ENCODED_FRAME_SIZE = 18;

	/** Value used to represent a closed native handle. */
	private static final int CLOSED_HND = 0;

	/** The pure Java decoder, or null when not in use. */
	Decoder decoder = null;

	/** The native decoder handle, or 0 to use the pure Java decoder. */
	long decoderHnd = 0;

	/** The pure Java encoder, or null when not in use. */
	Encoder encoder = null;

	/** The native encoder handle, or 0 to use the pure Java encoder. */
	long encoderHnd = 0;

	/** True if using native decoder. */
	boolean usingNativeDecoder = false;

	/** True if using native encoder. */
	boolean usingNativeEncoder = false;

	/** Flag indicating if the native library was loaded successfully. */
	private static boolean nativeLibLoaded = false;

	/**
	 * Runs once per class load. Any Throwable, including a missing library, leaves nativeLibLoaded
	 * false, so every later open uses the pure Java codec.
	 */
	static
	{
		try
		{
			// Load native library
			System.loadLibrary(LIB_NAME);
			// This is set before the version lookup, so a failure in nativeGetVersion is logged by
			// the catch but native use stays enabled.
			nativeLibLoaded = true;
			Debug.message("Loaded native library " + LIB_NAME + ", version "
					+ nativeGetVersion());
		}
		catch (Throwable t)
		{
			Debug.message("Using Java ECELP"
					+ " codec because native not available:\n" + t);
		}
	}

	private static native void nativeCloseDecoder(long handle);

	private static native void nativeCloseEncoder(long handle);

	private static native void nativeDecode(long handle, byte[] source,
			short[] result);

	private static native void nativeEncode(long handle, short[] source,
			byte[] result);

	private static native String nativeGetVersion();

	private static native long nativeOpenDecoder();

	private static native long nativeOpenEncoder();

	private static native void nativeResetDecoder(long handle);

	private static native void nativeResetEncoder(long handle);

	/**
	 * Closes the decoder.
	 */
	public synchronized void closeDecoder()
	{
		if (usingNativeDecoder)
		{
			// Native code should still be loaded
			usingNativeDecoder = false;
			// Clearing the handle lets a second close do nothing, makes isDecoderOpen report
			// closed, and lets openDecoder pass its already-open check again.
			if (decoderHnd != CLOSED_HND)
			{
				nativeCloseDecoder(decoderHnd);
				decoderHnd = CLOSED_HND;
			}
		}
		else
		{
			// Using pure Java decoder
			decoder = null;
		}
	}

	/**
	 * Closes the encoder.
	 */
	public synchronized void closeEncoder()
	{
		if (usingNativeEncoder)
		{
			// Native code should still be loaded...
			usingNativeEncoder = false;
			if (encoderHnd != CLOSED_HND)
			{
				nativeCloseEncoder(encoderHnd);
				encoderHnd = CLOSED_HND;
			}
		}
		else
		{
			// Using pure Java encoder
			encoder = null;
		}
	}

	/**
	 * <p>
	 * Decodes one or more encoded frames.
	 * 
	 * @param source
	 *            encoded frame(s).
	 * @return decoded samples (8kHz, 16-bit signed PCM).
	 * @see #decode(byte[],short[])
	 */
	public short[] decode(byte[] source)
	{
		return decode(source, null);
	}

	/**
	 * <p>
	 * Decodes one or more encoded frames.
	 * <p>
	 * Use <code>openDecoder</code> first, and when done, <code>closeDecoder</code>.
	 * 
	 * @param source
	 *            encoded frame(s).
	 * @param result
	 *            array to contain decoded samples (null for automatic).
	 * @return decoded samples (8kHz, 16-bit signed PCM).
	 * @see #openDecoder()
	 * @see #closeDecoder()
	 */
	public synchronized short[] decode(byte[] source, short[] result)
	{
		// Either a Java decoder or a nonzero handle counts as open.
		if (decoder == null && decoderHnd == 0)
		{
			throw new IllegalStateException("Decoder not open.");
		}

		// Empty input is rejected, as is any length that splits a frame. For example, 36 bytes is
		// 2 frames, which decode to 320 samples.
		if (source == null)
		{
			throw new IllegalArgumentException("null source");
		}
		else if (source.length < 1 || source.length % ENCODED_FRAME_SIZE != 0)
		{
			throw new IllegalArgumentException(
					"source length not a multiple of " + ENCODED_FRAME_SIZE
							+ ": " + source.length);
		}

		// Determine number of frames to decode
		int frameCnt = source.length / ENCODED_FRAME_SIZE;

		// Create result array if necessary
		int sampleSize = frameCnt * FRAME_LEN;
		// A caller's array is reused only on an exact length match; otherwise a new one is
		// returned, so callers must use the return value.
		if (result == null || result.length != sampleSize)
		{
			result = new short[sampleSize];
		}

		// Decode
		if (usingNativeDecoder)
		{
			// The native call gets the whole buffer at once.
			nativeDecode(decoderHnd, source, result);
		}
		else
		{
			// Frame i reads bytes from i*18 and writes samples from i*160, so decoder state
			// carries from one frame to the next.
			for (int frameIdx = 0; frameIdx < frameCnt; frameIdx++)
			{
				decoder.decode(source, frameIdx * ENCODED_FRAME_SIZE, result,
						frameIdx * FRAME_LEN);
			}
		}

		// Done
		return result;
	}

	/**
	 * <p>
	 * Encodes one or more frames of sample data.
	 * 
	 * @param source
	 *            samples (8kHz, 16-bit signed PCM).
	 * @return encoded frame(s).
	 * @see #encode(short[],byte[])
	 */
	public byte[] encode(short[] source)
	{
		return encode(source, null);
	}

	/**
	 * <p>
	 * Encodes one or more frames of sample data.
	 * <p>
	 * Use <code>openEncoder</code> first, and when done, <code>closeEncoder</code>.
	 * 
	 * @param source
	 *            samples (8kHz, 16-bit signed PCM).
	 * @param result
	 *            array to contain encoded frame(s) (null for automatic).
	 * @return encoded frame(s).
	 * @see #openEncoder()
	 * @see #closeEncoder()
	 */
	public synchronized byte[] encode(short[] source, byte[] result)
	{
		// Either a Java encoder or a nonzero handle counts as open.
		if (encoder == null && encoderHnd == 0)
		{
			throw new IllegalStateException("Encoder not open.");
		}

		// Empty input is rejected, as is any partial frame. For example, 320 samples is 2 frames,
		// which encode to 36 bytes.
		if (source == null)
		{
			throw new IllegalArgumentException("null source");
		}
		else if (source.length < 1 || source.length % FRAME_LEN != 0)
		{
			throw new IllegalArgumentException(
					"source length not a multiple of " + FRAME_LEN + ": "
							+ source.length);
		}

		// Determine number of frames to encode
		int frameCnt = source.length / FRAME_LEN;

		// Create destination if necessary
		int arraySize = frameCnt * ENCODED_FRAME_SIZE;
		// A mismatched or null result array is replaced, so callers must use the returned array.
		if (result == null || result.length != arraySize)
		{
			result = new byte[arraySize];
		}

		// Encode
		if (usingNativeEncoder)
		{
			nativeEncode(encoderHnd, source, result);
		}
		else
		{
			for (int frameIdx = 0; frameIdx < frameCnt; frameIdx++)
			{
				encoder.encode(source, frameIdx * FRAME_LEN, result, frameIdx
						* ENCODED_FRAME_SIZE);
			}
		}

		// Done
		return result;
	}

	/**
	 * Returns true if the decoder is open.
	 * 
	 * @return true if the decoder is open.
	 */
	public synchronized boolean isDecoderOpen()
	{
		// The mode flag decides which state is checked.
		return usingNativeDecoder ? (decoderHnd != CLOSED_HND) : decoder != null;
	}

	/**
	 * Returns true if the encoder is open.
	 * 
	 * @return true if the encoder is open.
	 */
	public synchronized boolean isEncoderOpen()
	{
		return usingNativeEncoder ? (encoderHnd != CLOSED_HND) : encoder != null;
	}

	/**
	 * <p>
	 * Opens the decoder.
	 * <p>
	 * Use <code>closeDecoder</code> when finished with the decoder object.
	 * 
	 * @return true if the decoder was opened successfully.
	 * @see #closeDecoder()
	 */
	public synchronized boolean openDecoder()
	{
		// Check current state
		if (decoder != null || decoderHnd != CLOSED_HND)
		{
			throw new IllegalStateException("Decoder already open.");
		}

		// Attempt to use native code first
		if (nativeLibLoaded)
		{
			try
			{
				// A zero handle means the native open failed. This returns false without trying
				// the Java decoder.
				decoderHnd = nativeOpenDecoder();
				usingNativeDecoder = (decoderHnd != CLOSED_HND);
				return usingNativeDecoder;
			}
			catch (Throwable t)
			{
				// Only a thrown exception leads to the Java fallback.
				Debug.message(this, "openDecoder",
						"Falling back to pure Java decoder: " + t);
			}
		}

		// Try pure Java
		decoder = new Decoder();
		usingNativeDecoder = false;
		// Always true, because new never yields null.
		return decoder != null;
	}

	/**
	 * <p>
	 * Opens the encoder.
	 * <p>
	 * Use <code>closeEncoder</code> when finished with the encoder object.
	 * 
	 * @return true if the encoder was opened successfully.
	 * @see #closeEncoder()
	 */
	public synchronized boolean openEncoder()
	{
		// Check current state
		if (encoder != null || encoderHnd != CLOSED_HND)
		{
			throw new IllegalStateException("Encoder already open.");
		}

		// Attempt to use native code first
		if (nativeLibLoaded)
		{
			try
			{
				// A zero handle returns false with no Java fallback.
				encoderHnd = nativeOpenEncoder();
				usingNativeEncoder = (encoderHnd != CLOSED_HND);
				return usingNativeEncoder;
			}
			catch (Throwable t)
			{
				// Only a thrown exception leads to the Java fallback.
				Debug.message(this, "openEncoder",
						"Falling back to pure Java encoder: " + t);
			}
		}

		// Try pure Java
		encoder = new Encoder();
		usingNativeEncoder = false;
		return encoder != null;
	}

	/**
	 * Resets the decoder.
	 * <p>
	 * This method should be used when not decoding continuously from one point to
	 * another in the audio stream.
	 */
	public synchronized void resetDecoder()
	{
		// Resetting a closed codec does nothing.
		if (usingNativeDecoder)
		{
			if (decoderHnd != CLOSED_HND)
			{
				nativeResetDecoder(decoderHnd);
			}
		}
		else if (decoder != null)
		{
			decoder.reset();
		}
	}

	/**
	 * Resets the encoder.
	 * <p>
	 * This method should be used when not encoding continuously from one point to
	 * another in the audio stream.
	 */
	public synchronized void resetEncoder()
	{
		if (usingNativeEncoder)
		{
			if (encoderHnd != CLOSED_HND)
			{
				nativeResetEncoder(encoderHnd);
			}
		}
		else if (encoder != null)
		{
			encoder.reset();
		}
	}
}
