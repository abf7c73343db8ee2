package com.dormelio.groupware.audio.ecelp;

import com.dormelio.util.log.LogSupport;

/**
 * Wraps an ECELP decoder and encoder that are opened, reset and closed independently. Each side
 * uses the native library when it loaded, otherwise the Java classes. The public methods that
 * touch state are synchronized, so one instance's Java Decoder/Encoder buffers are never used by
 * two threads at once.
 */
public class ECELPCodec
{
	// -- Constants --

	private static final String CODEC_NAME = "Dormelio CELP";

	private static final int DATA_FORMAT = 1;

	/**
	 * System.loadLibrary maps this name to the platform's file name for a native library.
	 */
	private static final String LIB_NAME = "JINECELP";

	/**
	 * Length of an encoded frame in bytes.
	 */
	public static final int ENCODED_FRAME_SIZE = 18;

	/**
	 * Length of an uncompressed frame in shorts (one short is 16 bits).
	 */
	public static final int FRAME_LEN = 160;

	/**
	 * Frame duration in milliseconds.
	 */
	public static final int FRAME_MILLIS = 20;

	/**
	 * Sample rate in samples per second.
	 */
	public static final int SAMP_RATE = 8000;

	/**
	 * Handle value that indicates a codec is closed (i.e., inactive).
	 */
	private static final int CLOSED_HND = 0;

	// -- State --

	Decoder decoder = null;

	/**
	 * CLOSED_HND (0) means no native decoder is open. Any other value belongs to the native side
	 * until nativeCloseDecoder.
	 */
	long decoderHnd = 0L;

	Encoder encoder = null;

	long encoderHnd = 0L;

	/**
	 * Selects the branch taken by decode, reset and close. It is set to true only when
	 * nativeOpenDecoder returns a non-zero handle.
	 */
	boolean usingNativeDecoder = false;

	boolean usingNativeEncoder = false;

	private static boolean nativeLibLoaded = false;

	static
	{
		try
		{
			// Throwable is caught because a missing library raises UnsatisfiedLinkError, which is
			// an Error. On failure nativeLibLoaded stays false and every open uses the Java codec.
			System.loadLibrary(LIB_NAME);
			nativeLibLoaded = true;
			LogSupport.message("Loaded native library " + LIB_NAME + ", version " + nativeGetVersion());
		}
		catch (Throwable thr)
		{
			LogSupport.message("Using Java ECELP codec because native not available:\n" + thr);
		}
	}

	/**
	 * Creates a new codec instance.
	 */
	public ECELPCodec()
	{
	}

	// -- Native Support Methods --

	private static native void nativeCloseDecoder(long decoderHnd);

	private static native void nativeCloseEncoder(long encoderHnd);

	/**
	 * Decodes every frame in one call. Array lengths are validated by decode(byte[], short[])
	 * before this is reached.
	 */
	private static native void nativeDecode(long decoderHnd, byte[] encoding, short[] speech);

	private static native void nativeEncode(long encoderHnd, short[] speech, byte[] encoding);

	/**
	 * Returns a version identifier for the native library.
	 */
	private static native String nativeGetVersion();

	/**
	 * Creates a new decoder. Returns a decoder handle that is passed to
	 * {@link #nativeCloseDecoder(long)}, {@link #nativeResetDecoder(long)} and
	 * {@link #nativeDecode(long, byte[], short[])}.
	 */
	private static native long nativeOpenDecoder();

	/**
	 * Creates a new encoder. Returns an encoder handle that is passed to
	 * {@link #nativeCloseEncoder(long)}, {@link #nativeResetEncoder(long)} and
	 * {@link #nativeEncode(long, short[], byte[])}.
	 */
	private static native long nativeOpenEncoder();

	private static native void nativeResetDecoder(long decoderHnd);

	private static native void nativeResetEncoder(long encoderHnd);

	// -- Codec API --

	/**
	 * Closes the decoder. The same decoder instance can be reused by calling
	 * {@link #openDecoder()} again, but the instance can never be considered
	 * the decoder previously opened.
	 */
	public synchronized void closeDecoder()
	{
		// A second close is harmless: the handle is reset to CLOSED_HND and the Java reference is
		// dropped.
		if (usingNativeDecoder)
		{
			usingNativeDecoder = false;
			if (decoderHnd != CLOSED_HND)
			{
				nativeCloseDecoder(decoderHnd);
				decoderHnd = CLOSED_HND;
			}
		}
		else
		{
			decoder = null;
		}
	}

	/**
	 * Closes the encoder. The same encoder instance can be reused by calling
	 * {@link #openEncoder()} again, but the instance can never be considered
	 * the encoder previously opened.
	 */
	public synchronized void closeEncoder()
	{
		if (usingNativeEncoder)
		{
			usingNativeEncoder = false;
			if (encoderHnd != CLOSED_HND)
			{
				nativeCloseEncoder(encoderHnd);
				encoderHnd = CLOSED_HND;
			}
		}
		else
		{
			encoder = null;
		}
	}

	/**
	 * Decodes frames of ECELP-encoded data into a speech stream of 16 bit 8
	 * Khz samples. A new array is created for the decoded speech. The decoder
	 * must be opened before calling this method, or an
	 * {@link IllegalStateException} will occur.
	 * 
	 * @return Decoded speech as signed 16 bit samples.
	 * 
	 * @param encoding
	 *            array containing an ECELP encoding of frames of speech.
	 * 
	 * @throws IllegalArgumentException
	 *             if {@code encoding} is null or its length is not a non-zero
	 *             multiple of the encoded frame size.
	 * @throws IllegalStateException
	 *             if the decoder has not been opened.
	 */
	public short[] decode(byte[] encoding)
	{
		return decode(encoding, null);
	}

	/**
	 * Decodes frames of ECELP-encoded data into a speech stream of 16 bit 8
	 * Khz samples. If {@code speech} is null or its length is not equal to the
	 * number of speech samples that results from the ECELP-encoded data, a new
	 * array is created for the decoded speech. The decoder must be opened
	 * before calling this method, or an {@link IllegalStateException} will
	 * occur.
	 * 
	 * @return Decoded speech as signed 16 bit samples.
	 * 
	 * @param encoding
	 *            array containing an ECELP encoding of frames of speech.
	 * @param speech
	 *            array in which decoded speech should be stored; if null or of
	 *            a different length a new array will be created and returned.
	 * 
	 * @throws IllegalArgumentException
	 *             if {@code encoding} is null or its length is not a non-zero
	 *             multiple of the encoded frame size.
	 * @throws IllegalStateException
	 *             if the decoder has not been opened.
	 */
	public synchronized short[] decode(byte[] encoding, short[] speech)
	{
		// Open means either a Java decoder exists or a native handle is held.
		if ((decoder == null) && (decoderHnd == CLOSED_HND))
		{
			throw new IllegalStateException("Decoder not open.");
		}

		if (encoding == null)
		{
			throw new IllegalArgumentException("null source");
		}
		// Rejects empty input and partial frames. 54 bytes is 3 frames (480 samples), while 0 or
		// 20 bytes throw.
		if ((encoding.length < ENCODED_FRAME_SIZE) || ((encoding.length % ENCODED_FRAME_SIZE) != 0))
		{
			throw new IllegalArgumentException("source length not a multiple of " + ENCODED_FRAME_SIZE + ": "
					+ encoding.length);
		}

		int frames = encoding.length / ENCODED_FRAME_SIZE;
		int shorts = frames * FRAME_LEN;
		// The caller's array is reused only when its length is exact. Callers must use the
		// returned array.
		if ((speech == null) || (speech.length != shorts))
		{
			speech = new short[shorts];
		}

		if (usingNativeDecoder)
		{
			nativeDecode(decoderHnd, encoding, speech);
		}
		else
		{
			for (int i = 0; i < frames; i++)
			{
				// Frame i reads bytes 18*i..18*i+17 and writes samples 160*i..160*i+159. Decoder
				// state carries across frames and across calls until reset.
				decoder.decode(encoding, i * ENCODED_FRAME_SIZE, speech, i * FRAME_LEN);
			}
		}
		return speech;
	}

	/**
	 * Encodes frames of an 8 Khz, 16 bit speech stream into a sequence of
	 * bytes that can be saved and later decoded. A new encoding array is
	 * created in this method. The encoder must be opened before calling this
	 * method, or an {@link IllegalStateException} results.
	 * 
	 * @param speech
	 *            a speech stream of 16 bit samples.
	 * 
	 * @return array containing an ECELP encoding of the speech.
	 * 
	 * @throws IllegalArgumentException
	 *             if {@code speech} is null or its length is not a non-zero
	 *             multiple of the frame length.
	 * @throws IllegalStateException
	 *             if the encoder has not been opened.
	 */
	public byte[] encode(short[] speech)
	{
		return encode(speech, null);
	}

	/**
	 * Encodes frames of an 8 Khz, 16 bit speech stream into a sequence of
	 * bytes that can be saved and later decoded. A new array is created for the
	 * encoding if {@code encoding} is null or its length is not equal to the
	 * expected length of the encoded bytes for the specified speech data. The
	 * encoder must be opened before calling this method, or an {@link
	 * IllegalStateException} results.
	 * 
	 * @param speech
	 *            PCM signed linear samples.
	 * @param encoding
	 *            array that will contain the encoding of the speech; if null or
	 *            of a different length a new array is created and returned.
	 * 
	 * @return array containing an ECELP encoding of the speech.
	 * 
	 * @throws IllegalArgumentException
	 *             if {@code speech} is null or its length is not a non-zero
	 *             multiple of the frame length.
	 * @throws IllegalStateException
	 *             if the encoder has not been opened.
	 */
	public synchronized byte[] encode(short[] speech, byte[] encoding)
	{
		if ((encoder == null) && (encoderHnd == CLOSED_HND))
		{
			throw new IllegalStateException("Encoder not open.");
		}

		if (speech == null)
		{
			throw new IllegalArgumentException("null source");
		}
		// Same rule as decode: 480 samples is 3 frames (54 bytes), while 0 or 200 samples throw.
		if ((speech.length < FRAME_LEN) || ((speech.length % FRAME_LEN) != 0))
		{
			throw new IllegalArgumentException("source length not a multiple of " + FRAME_LEN + ": " + speech.length);
		}

		int frames = speech.length / FRAME_LEN;
		int bytes = frames * ENCODED_FRAME_SIZE;
		if ((encoding == null) || (encoding.length != bytes))
		{
			encoding = new byte[bytes];
		}

		if (usingNativeEncoder)
		{
			nativeEncode(encoderHnd, speech, encoding);
		}
		else
		{
			for (int i = 0; i < frames; i++)
			{
				// Frame i reads samples 160*i.. and writes bytes 18*i...
				encoder.encode(speech, i * FRAME_LEN, encoding, i * ENCODED_FRAME_SIZE);
			}
		}
		return encoding;
	}

	/**
	 * Indicates if the decoder is open. If it is, its state is such that it
	 * expects an encoding to be passed to {@link #decode(byte[], short[])}.
	 */
	public synchronized boolean isDecoderOpen()
	{
		return usingNativeDecoder ? (decoderHnd != CLOSED_HND) : (decoder != null);
	}

	/**
	 * Indicates if the encoder is open. If it is, its state is such that it
	 * expects PCM samples to be passed to {@link #encode(short[],
	 * byte[])}.
	 */
	public synchronized boolean isEncoderOpen()
	{
		return usingNativeEncoder ? (encoderHnd != CLOSED_HND) : (encoder != null);
	}

	/**
	 * Opens the decoder. The codec instance can be reused by calling {@link
	 * #closeDecoder} and then this method again on the almost new instance.
	 * This method must be called before {@link #decode(byte[], short[])}
	 * can be called successfuly, otherwise an {@link IllegalStateException} is
	 * thrown.
	 * 
	 * @return {@code true} if the decoder was successfully opened.
	 * 
	 * @throws IllegalStateException
	 *             if the decoder is already open.
	 */
	public synchronized boolean openDecoder()
	{
		// Opening twice throws instead of leaking the current native handle or Java decoder.
		if ((decoder == null) && (decoderHnd == CLOSED_HND))
		{
			if (nativeLibLoaded)
			{
				try
				{
					decoderHnd = nativeOpenDecoder();
					// If the native open returns 0, this returns false and leaves the decoder
					// closed. Only a thrown Throwable falls back to Java.
					usingNativeDecoder = (decoderHnd != CLOSED_HND);
					return usingNativeDecoder;
				}
				catch (Throwable thr)
				{
					LogSupport.message(this, "openDecoder", "Falling back to pure Java decoder: " + thr);
				}
			}

			decoder = new Decoder();
			usingNativeDecoder = false;
			// new never yields null, so the Java path always returns true.
			return (decoder != null);
		}
		else
		{
			throw new IllegalStateException("Decoder already open.");
		}
	}

	/**
	 * Opens the encoder. The codec instance can be reused by calling {@link
	 * #closeEncoder} and then this method again on the almost new instance.
	 * This method must be called before {@link #encode(short[], byte[])} can
	 * be called successfully, otherwise an {@link IllegalStateException} is
	 * thrown.
	 * 
	 * @return {@code true} if encoder was successfully opened.
	 * 
	 * @throws IllegalStateException
	 *             if the encoder is already open.
	 */
	public synchronized boolean openEncoder()
	{
		if ((encoder == null) && (encoderHnd == CLOSED_HND))
		{
			if (nativeLibLoaded)
			{
				try
				{
					encoderHnd = nativeOpenEncoder();
					usingNativeEncoder = (encoderHnd != CLOSED_HND);
					return usingNativeEncoder;
				}
				catch (Throwable thr)
				{
					LogSupport.message(this, "openEncoder", "Falling back to pure Java encoder: " + thr);
				}
			}

			encoder = new Encoder();
			usingNativeEncoder = false;
			return (encoder != null);
		}
		else
		{
			throw new IllegalStateException("Encoder already open.");
		}
	}

	/**
	 * <p>
	 * Resets the decoder. This method can be called after {@link #openDecoder()}
	 * is called to reset the internal state of the decoder. Calling {@link
	 * #closeDecoder} followed by {@code openDecoder} has the same effect.
	 * </p>
	 * <p/>
	 * <p>
	 * Instead of using {@code closeDecoder/openDecoder}, this method is useful
	 * when decoding a disparate speech streams. This will eliminate "click"
	 * artifacts at the beginning of each new stream caused by carry-over from
	 * the previous stream. It should also be called between every adjacent -
	 * but still disparate - frames. The {@link #resetDecoder} method has no
	 * adverse effects if it is called when no frames have been decoded or if it
	 * is called more than once in succession.
	 * </p>
	 * <p/>
	 * <p>
	 * If the decoder is not open, this method does nothing.
	 * </p>
	 */
	public synchronized void resetDecoder()
	{
		// Does nothing when closed, so repeated or early resets are harmless.
		if (usingNativeDecoder)
		{
			if (decoderHnd != CLOSED_HND)
			{
				nativeResetDecoder(decoderHnd);
			}
		}
		else
		{
			if (decoder != null)
			{
				decoder.reset();
			}
		}
	}

	/**
	 * <p>
	 * Resets the encoder. This method can be called after {@link #openEncoder()}
	 * is called to reset the internal state of the encoder. Calling {@link
	 * #closeEncoder} followed by {@code openEncoder} has the same effect.
	 * </p>
	 * <p/>
	 * <p>
	 * Instead of using {@code closeEncoder/openEncoder}, this method is useful
	 * when encoding two disparate speech streams. This will eliminate
	 * "click" artifacts at the beginning of each new stream caused by carry-over
	 * from the previous stream. The {@link #resetEncoder} method has no adverse
	 * effects if it is called when no data has been encoded or if it is called more
	 * than once in succession.
	 * </p>
	 * <p/>
	 * <p>
	 * If the encoder is not open, this method does nothing.
	 * </p>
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
		else
		{
			if (encoder != null)
			{
				encoder.reset();
			}
		}
	}
}
