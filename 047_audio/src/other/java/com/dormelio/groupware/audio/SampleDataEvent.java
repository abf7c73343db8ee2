package com.dormelio.groupware.audio;

import com.dormelio.util.Debug;

import java.util.EventObject;

/**
 * Encapsulation of raw PCM audio samples. This event can be used to handoff
 * one channel of PCM audio samples as either a byte array or a short array.
 * <p>
 * Service providers can make their own codecs and register those with the
 * SampleDataEvent. Codecs should all register when SampleDataEvent class
 * is loaded to ensure that registration is complete at codec
 * operation time. Yet, the class should be allocated in a lazy instantiation
 * so that the framework does not have to pay the cost of initialization
 * for each codec unless it is used.
 * </p>
 *
 */
public class SampleDataEvent extends EventObject
{
	/** A constant for when the operation is not defined properly. */
	public static final byte UNDEFINED		= 0;

	/** A constant for when the operation is sending audio data. */
	public static final byte AUDIO_SAMPLES	= 1;

	/**
	 * Audio samples data begins with this operation (but may have more
	 * data in future events). This is used by audio abstractions to mark
	 * when the audio devices should be initialized and such. Some error
	 * needs to be produced if AUDIO_BEGIN is being ignored and an
	 * AUDIO_SAMPLES event is encountered.
	 */
	public static final byte AUDIO_BEGIN	= 2;

	/** Final audio samples data is sent with this operation type. */
	public static final byte AUDIO_END		= 3;

	/**
	 * The byte array data is format as big-endian, where the first byte of a pair
	 * represents the 8 most-significant bits.
	 */
	public static final byte BIG_ENDIAN		= -1;

	/**
	 * The byte array data is format as little-endian, where the second byte of a pair
	 * represents the 8 most-significant bits.
	 */
	public static final byte LITTLE_ENDIAN	= -2;
	
	/**
	 * Special value use when calling {@link #getData(byte)} to indicate the raw
	 * data format in which samples were originally provided.
	 */
	public static final byte RAW = -3;
	
	/**
	 * Special value use when calling {@link #getData(byte)} to indicate that the
	 * encoded data format will be determined by the transmitCodec.
	 */
	public static final byte ENCODED = -4;

	/**
	 * Array of all loadable codecs. Neither this array nor any codec entries
	 * should be altered outside of this class during run-time.
	 */
	private static AudioCodec[] codecs = new AudioCodec[64];

	/** Holds the AudioCodec chosen for transmit if system supports it. */
	private static AudioCodec transmitCodec = null;

	/**
	 * Specifies the operation type of this event object. Every audio operation
	 * needs to have this value set before any audio data is stored.
	 */
	byte op = UNDEFINED;

	/**
	 * Storage of the audio samples when they are provided from a byte array.
	 * For the encoded data format, data is a byte array used in the
	 * endpoints and samples will never be saved. When samples are needed for
	 * audio processing, they will be decoded during processing with the saved
	 * codec type.
	 */
	byte[] data = null;
	
	/**
	 * Storage of the audio samples when they are provided from a short array.
	 */
	short[] samples = null;

	/**
	 * Records the format in which sample data is stored. If data is specified then
	 * these are the decoding method to use when sample are needed (if samples
	 * doesn't already have the values).
	 */
	byte dataFormat = UNDEFINED;

	/**
	 * Slots are indexed by codec data format, so only 1 to 63 are ever filled; slot 0 matches
	 * UNDEFINED.
	 */
	static
	{
		/* Clear out codecs */
		for (int i = 0; i < codecs.length; i++)
		{
			codecs[i] = null;
		}
	}
	
	/**
	 * Constructs a <code>SampleDataEvent</code> object from an array
	 * of bytes representing 16-bit raw or encoded audio samples in the
	 * runtime byte ordering.
	 *
	 * @param source The object on which the Event initially occurred.
	 * @param data The array of audio sample bytes.
	 * @param length number of bytes in the array valid from index 0
	 * @param format determines sample bit ordering or encoding
	 */
	public SampleDataEvent(Object source, byte[] data, int length, byte format)
	{
		super(source);
		// setData also sets the operation to AUDIO_SAMPLES and throws IllegalArgumentException for
		// an unregistered format.
		setData(data, length, format);
	}

	/**
	 * Constructs a <code>SampleDataEvent</code> object from an array of
	 * 16-bit values representing raw audio samples.
	 *
	 * @param source The object on which the Event initially occurred.
	 * @param samples The array of audio samples.
	 * @param length number of 16-bit samples in the array valid from
	 * index 0
	 * @throws NullPointerException if samples is <code>null</code>
	 */
	public SampleDataEvent(Object source, short[] samples, int length)
	{
		super(source);
		// Copies only the first length samples; a length beyond the array fails in
		// System.arraycopy.
		setSamples(samples, length);
	}

	/**
	 * Constructs a <code>SampleDataEvent</code> object with just the operation
	 * specified. The event should have valid data specified immediately after the
	 * constructor has been used for event instantiation.
	 *
	 * @param source The object on which the Event initially occurred.
	 * @param operation The type of sampled data operation this event represents.
	 */
    public SampleDataEvent(Object source, byte operation)
    {
        super(source);
        // Only the operation is set; data and samples stay null until setData or setSamples is
        // called.
        op = operation;
    }

	/**
	 * Returns the operation value for this sampled data event.
	 *
	 * @return the operation
	 */
	public byte getOperation()
	{
		return op;
	}
	
	/**
	 * Returns the data format type for the current data array. The data format values
	 * are defined in the SampleDataEvent class and will be BYTEORDER specification
	 * (BIG/LITTLE ENDIAN) or any value available from codec.getDataFormat(). If the
	 * sample data is actually sample values rather than a data array, the value will
	 * be <code>UNDEFINED</code>.
	 * 
	 * @return the data format byte value for the current data array or UNDEFINED if
	 *    sample values are being stored
	 */
	public byte getDataFormat()
	{
		return dataFormat;
	}

	/**
	 * Returns this event's data as a byte array in the specified format. Format
	 * specifications may be a raw byte ordering specification such as BIG_ENDIAN/
	 * LITTLE_ENDIAN or a data format value associated with a registered AudioCodec
	 * instance.
	 * <p>
	 * If the format specified is the same as the format of the data currently
	 * saved in this event's internal storage, then the internal byte array is
	 * returned. Otherwise the internal storage is converted to the requested
	 * format and returned.
	 * </p>
	 * 
	 * @param format - BIG_ENDIAN, LITTLE_ENDIAN, RAW, ENCODED or a registered codec
	 * 		data format value
	 * @return array of byte data in the specified format or <code>null</code> if no
	 * 		transmit codec is available for ENCODED or no data is stored
	 * @throws IllegalArgumentException if the data format specified is not valid
	 */
	public byte[] getData(byte format)
	{
		// RAW becomes whatever format is stored now; for a samples-only event that is UNDEFINED,
		// which encodeSamples rejects through checkFormat.
		if (format == RAW)
		{
			format = dataFormat;
		}
		if (format == ENCODED)
		{
			if (transmitCodec == null)
			{
				return null;
			}
			// ENCODED resolves to the transmit codec, so it yields null rather than an error when
			// no encoder opened.
			format = transmitCodec.getDataFormat();
		}
		
		/* check for simple case when format already used */
		if ((data != null) && (format == dataFormat))
		{
			// The internal array itself is returned, not a copy, so callers share it with this
			// event.
			return data;
		}
		if ((data == null) && (samples == null))
		{
			return null;
		}
		
		// Both formats are byte orders and they differ here, so a byte swap in place converts them
		// without decoding. Any array already handed out, including one stored by reference in
		// setData, is altered too.
		if (data != null && format < 0 && dataFormat < 0)
		{
			swapData();
			dataFormat = format;
			return data;
		}
		
		/* Must construct the encoded audio data and store */
		if (samples != null)
		{
			// Samples are kept alongside the new data, so a later conversion can skip decoding.
			data = encodeSamples(format);
			dataFormat = format;
		}
		else	/* must decode samples from data before encoding for new format */
		{
			// Converting between two encodings goes through PCM: decode with the stored format,
			// then encode with the new one. The decoded samples stay cached.
			samples = decodeSamples();
			data = encodeSamples(format);
			dataFormat = format;
		}
		
		return data;
	}
	
	/**
	 * Swaps the word bytes of data storage. This is used for converting between 
	 * big and little endian storage of sampled data. Internal data storage
	 * must not be null when calling this method.
	 */
	private void swapData()
	{
		if (AudioDebug.CODING.show())
		{
			Debug.message(this, "swapData", "Swapping byte array byte ordering");
		}
		
		// Each 16-bit sample occupies one pair of bytes; pairs are swapped in a copy, so the
		// caller's array keeps its order.
		data = (byte[]) data.clone();
		for (int i = 0; i < data.length; i += 2)
		{
			byte b = data[i];
			
			data[i] = data[i + 1];
			data[i + 1] = b;
		}
	}
	
	/**
	 * Encodes the short array representation of sample data into byte array representation
     * using the specified architecture/codec data format value. If an endian format value
     * is specified, then samples are converted into bytes according to the format value.
     * <p>If a codec value is specified, then the registered codec for that id is fetched
	 * and used to encode audio samples into a byte array for that codec's transfer
	 * format.</p>
	 * 
	 * @param fmt the encoding format value
	 * @return byte array containing encoded audio samples in the specified format
	 * @throws IllegalArgumentException if the endian order specified is not LITTLE_ENDIAN
	 * 		or BIG_ENDIAN or if the format is out of range or codec not registered
	 * @throws IllegalStateException if the encoder for the codec specified has not been
	 * 		opened via AudioCodec.openEncoder()
	 */
	private byte[] encodeSamples(byte fmt)
	{
		int b = 0;
		byte[] encoded;
		
		// Validation comes first, so only BIG_ENDIAN and LITTLE_ENDIAN reach the negative branch;
		// RAW, ENCODED and unregistered codecs throw.
		checkFormat(fmt);
		
		/* checking for special data formats first */
		if (fmt < 0)
		{
			if (AudioDebug.CODING.show())
			{
				Debug.message(this, "encodeSamples",
						"Encoding samples to " + (fmt == LITTLE_ENDIAN?
								"Little" : "Big") + "Endian (" + fmt + ") byte array");
			}
			
			encoded = new byte[samples.length * 2];
			
			for (int i = 0; i < samples.length; i++)
			{
				if (fmt == LITTLE_ENDIAN)
				{
					// Low byte first: sample 0x1234 becomes 0x34, 0x12; the big endian branch
					// gives 0x12, 0x34.
					encoded[b++] = (byte)(samples[i] & 0xff);
					encoded[b++] = (byte)((samples[i] >> 8) & 0xff);
				}
				else	// must be big endian
				{
					encoded[b++] = (byte)((samples[i] >> 8) & 0xff);
					encoded[b++] = (byte)(samples[i] & 0xff);
				}
			}
		}
		else	// codec format
		{
			// registerCodec opens the encoder only for the transmit codec, so any other registered
			// codec fails here unless its encoder was opened elsewhere.
			if (!codecs[fmt].isEncoderOpen())
			{
				throw new IllegalStateException(
						codecs[fmt].getName() + "(" + fmt + ") is not configured to " +
						"encode audio data.");
			}
			
			if (AudioDebug.CODING.show())
			{
				Debug.message(this, "encodeSamples",
						"Encoding samples using " + codecs[fmt].getName() + " codec");
			}
			
			long dt = System.currentTimeMillis();
			encoded = codecs[fmt].encode(samples);
			dt = System.currentTimeMillis() - dt;
			
			if (AudioDebug.CODEC_TIME.show())
			{
				/* check to see if the encoder can perform at realtime */
				Debug.message(this, "encodeSamples",
						samples.length + " samples in " + dt + " msec, " +
						(dt * 100) / (samples.length / 8) + " % realtime");
			}
		}
		
		return encoded;
	}
	
	/**
	 * Decodes the byte array sample data into a short array representation that is
	 * typically used by other Java APIs.
	 * 
	 * @return short array containing decoded audio samples
	 */
	private short[] decodeSamples()
	{
		short[] decoded;
		
		if (dataFormat < 0)
		{
			int b = 0;
			
			// An odd trailing byte is dropped by the integer division.
			decoded = new short[data.length / 2];
			
			if (AudioDebug.CODING.show())
			{
				Debug.message(this, "decodeSamples",
						"Decoding samples from " + (dataFormat == BIG_ENDIAN?
								"Big" : "Little") + "Endian byte array");
			}
			
			for (int i = 0; i < decoded.length; i++)
			{
				if (dataFormat == LITTLE_ENDIAN)
				{
					// Masking stops the low byte sign-extending over the high byte; the shifted
					// high byte carries the sign, so 0x00, 0x80 little endian decodes to -32768.
					decoded[i] = (short)((((short)data[b]) & 0xff));
					decoded[i] |= ((short)(data[b + 1] << 8));
				}
				else	// big endian
				{
					decoded[i] = (short)((((short)data[b + 1]) & 0xff));
					decoded[i] |= ((short)(data[b] << 8));
				}
				b += 2;
			}
		}
		else
		{
			if (AudioDebug.CODING.show())
			{
				Debug.message(this, "decodeSamples",
						"Decoding samples using " + codecs[dataFormat].getName() +
						" codec");
			}
			
			// An unregistered format yields null samples rather than an exception.
			if (codecs[dataFormat] == null)
			{
				decoded = null;
			}
			else
			{
				decoded = codecs[dataFormat].decode(data);
			}
		}
		
		return decoded;
	}
	
	/**
	 * Stores data as a new byte array for this event class. The format specification
     * value should be LITTLE_ENDIAN, BIG_ENDIAN or a data format value associated
     * with a registered AudioCodec instance.
     *
	 * @param data - array of byte audio data to send with this event
	 * @param length - number of bytes in the data array to store
	 * @param format - format of the data array being stored
	 * @throws IllegalArgumentException if format is not LITTLE_ENDIAN or BIG_ENDIAN
	 * 		or a registered codec data format in the range 1 to 63
	 */
	public void setData(byte[] data, int length, byte format)
	{
		// Validated before any field changes, so an invalid format leaves the event untouched.
		checkFormat(format);
		op = AUDIO_SAMPLES;
		
		if (data == null)
		{
			// Null data still marks the event as AUDIO_SAMPLES, but with no data and an UNDEFINED
			// format.
			this.data = null;
			dataFormat = UNDEFINED;
		}
		else if (length < data.length)
		{
			// A shorter length copies the prefix; otherwise the caller's array is kept by
			// reference (byte swaps work on a copy). A length above data.length keeps the whole
			// array.
			this.data = new byte[length];
			System.arraycopy(data, 0, this.data, 0, length);
			dataFormat = format;
		}
		else
		{
			this.data = data;
			dataFormat = format;
		}
		// Cached samples from earlier data would no longer match, so they are dropped.
		samples = null;
	}
	
	/**
	 * Internal method to check data format values for exceptions. The format values
	 * must be either LITTLE_ENDIAN, BIG_ENDIAN or a value registered with
	 * registerCodec().
	 * 
	 * @param format - data format value to validate
	 * @throws IllegalArgumentException if format is not LITTLE_ENDIAN or BIG_ENDIAN
	 * 		or a registered codec data format in the range 1 to 63
	 */
	private void checkFormat(byte format)
	{
		if ((format != BIG_ENDIAN) && (format != LITTLE_ENDIAN))
		{
			// Bounds are checked before indexing; negative bytes such as RAW or ENCODED, and
			// UNDEFINED (0), are rejected here.
			if ((format <= 0) || (format >= codecs.length) || (codecs[format] == null))
			{
				throw new IllegalArgumentException(
						"Invalid sampled data format (" + format + ")");
			}
		}
	}
	
	/**
	 * Returns the length of the byte data associated with this event.
	 * 
	 * @return number of bytes of data, -1 if no byte data is stored
	 */
	public int getDataLength()
	{
		if (data == null)
		{
			return -1;
		}
		
		return data.length;
	}
	
	/**
	 * Returns an array of sample values associated with this event instance.
	 * 
	 * @return array of sample data associated with event
	 */
	public short[] getSamples()
	{
		if ((samples == null) && (data != null))
		{
			// Decoded lazily and cached; null if the stored codec is not registered. The cached
			// array is returned directly.
			samples = decodeSamples();
		}
		
		return samples;
	}
	
	/**
	 * Stores a copy of the provided audio sample data values using the
	 * specified number of samples.
	 * 
	 * @param samples - array of 16-bit audio sample values
	 * @param length - number of samples to make a copy for
	 */
	public void setSamples(short[] samples, int length)
	{
		op = AUDIO_SAMPLES;
		// Always copies, so the caller may reuse its array; a null array throws
		// NullPointerException.
		this.samples = new short[length];
		
		System.arraycopy(samples, 0, this.samples, 0, length);
		data = null;
		dataFormat = UNDEFINED;
	}

	/**
	 * Returns the number of samples for this sampled data event. If the
	 * sample count is not defined by the current event data storage, this
	 * method returns -1.
	 * 
	 * @return number of samples, -1 if the length isn't defined by internal
	 * 		state
	 */
	public int getSampleLength()
	{
		if (samples == null)
		{
			// Byte-ordered data has two bytes per sample, e.g. 320 bytes gives 160; codec output
			// has no fixed ratio, so -1.
			if ((dataFormat == BIG_ENDIAN) || (dataFormat == LITTLE_ENDIAN))
			{
				return data.length / 2;
			}
			return -1;
		}
		return samples.length;
	}

    /**
	 * Returns a meaningful string describing the SampleDataEvent.
	 *
	 * @see Object#toString()
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(getClass().getName());
		buf.append(": [");
        switch(op)
		{
			case AUDIO_SAMPLES:
				buf.append("AudioSamples");
				break;
			case AUDIO_BEGIN:
				buf.append("AudioBegin");
				break;
			case AUDIO_END:
				buf.append("AudioEnd");
				break;
			default:
				buf.append("**INVALID**");
		}
		buf.append(", ");
        
		/* Provide first few samples */
		if (samples != null)
		{
			int limit = 8;
			if (samples.length < limit)
			{
				limit = samples.length;
			}
			
			if (limit > 0)
			{
				buf.append(", " + samples.length + "samples = ");
			}
			else
			{
				buf.append(", no samples.");
			}
			for (int i = 0; i < limit; i++)
			{
				buf.append(samples[i]);
				buf.append(",");
			}
			if (samples.length > limit)
			{
				buf.append(",...");
			}
		}
		else if (data != null)
		{
			int limit = 8;
			if (data.length < limit)
			{
				limit = data.length;
			}
			
			if (limit > 0)
			{
				buf.append(", " + data.length + "bytes = ");
			}
			else
			{
				buf.append(", no data.");
			}
			for (int i = 0; i < limit; i++)
			{
				buf.append(data[i]);
				buf.append(",");
			}
			if (data.length > limit)
			{
				buf.append(",...");
			}
		}

		return buf.toString();
	}

	/**
	 * Registers a service provider for an audio codec. The first registered
	 * codec whose encoder opens will be considered the transmission codec.
	 * Any subsequent codec registrations will be made, but only that codec
	 * gets used for encoding operations.
	 * <p>
	 * This method will automatically attempt to open the decoder portion
	 * for the codec registered. If it is unsuccessful, an exception will
	 * be thrown because the codec will not be available if the decoder
	 * portion couldn't be opened. If the encoder portion can be opened,
	 * the codec will be available for transmission.
	 * </p>
	 * 
	 * @param codec the new codec implementation to register
	 * @throws IllegalArgumentException if the codec data format is already 
	 * 		being used
	 * @throws UnsupportedOperationException if the codec decoder could not be opened
	 */
	public static void registerCodec(AudioCodec codec)
	{
		// The format is used directly as an index; a value outside 0 to 63 throws
		// ArrayIndexOutOfBoundsException.
		byte fmt = codec.getDataFormat();
		
		// The duplicate check comes before openDecoder, so a rejected codec is never opened.
		if (codecs[fmt] != null)
		{
			throw new IllegalArgumentException(
				"Attempt to register multiple codecs with DataFormat=" + fmt +
				": (" + codec.getName() + "," + codecs[fmt].getName() + ")");
		}
		
		if (codec.openDecoder() != true)
		{
			throw new com.sun.java.util.collections.UnsupportedOperationException(
				"Unable to initialize " + codec.getName() +
					" audio decoder.");
		}
		
		// Stored only after its decoder opens; a codec whose encoder fails stays registered for
		// decoding only.
		codecs[fmt] = codec;
		if (transmitCodec == null)
		{
			// Only the first codec whose encoder opens becomes the transmit codec; encoders of
			// later codecs are never opened here.
			if (codec.openEncoder() == true)
			{
				transmitCodec = codec;
			}
		}
	}
	
	/**
	 * Returns the name of a registered codec if provided a valid reference.
	 * 
	 * @param fmt the codec value to find name for
	 * @return the name of the registered codec -or- <code>null</code> if there's
	 * 		no registered codec for the codec value specified
	 */
	public static String getCodecName(byte fmt)
	{
		// The range check before indexing lets callers pass any byte, such as a command minus
		// AUDIO_DATA.
		if ((fmt < 1) || (fmt > 63))
		{
			return null;
		}
		else if (codecs[fmt] == null)
		{
			return null;
		}
		return codecs[fmt].getName();
	}
	
	/**
	 * Returns the AudioCodec chosen for transmission, or <code>null</code> if no
	 * registered codec could open its encoder.
	 * 
	 * @return the transmit AudioCodec -or- <code>null</code> if no audio codec is available
	 */
	public static AudioCodec getTransmitCodec()
	{
		return transmitCodec;
	}
	
	/**
	 * Resets all open decoders on known codecs. The specific decoders that will be
	 * used can't be determined, so all registered decoders must be reset.
	 */
	public static void resetDecoders()
	{
		for (int i = 0; i < codecs.length; i++)
		{
			// The codec that incoming data uses is not known in advance, so every registered slot
			// with an open decoder is reset.
			if ((codecs[i] != null) && (codecs[i].isDecoderOpen()))
			{
				codecs[i].resetDecoder();
			}
		}
	}

	/**
	 * Resets the encoder being used to transmit encoded audio samples. If no
	 * transmit codec is available, this method has no effect.
	 */
	public static void resetEncoders()
	{
		if (transmitCodec != null)
		{
			// Only the transmit codec is reset, since it is the only encoder registerCodec opens.
			transmitCodec.resetEncoder();
		}
	}
}
