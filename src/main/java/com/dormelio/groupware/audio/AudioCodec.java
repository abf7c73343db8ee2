package com.dormelio.groupware.audio;

/**
 * Specifies the interface that all codecs must implement for use with <code>
 * SampleDataEvent</code>.
 */
public interface AudioCodec
{
	/**
	 * Returns a short description of the codec that implements this interface. This can
	 * be used when reporting errors.
	 * 
	 * @return descriptive string for the codec
	 */
	String getName();
	
	/**
	 * Returns the <code>SampleDataEvent</code> data format value for this codec. All
	 * codec implementations must have a data format value from 1 to 63 range.
	 * 
	 * @return unique value for this codec - will be from 1 to 63 range
	 */
	byte getDataFormat();
	
	/**
	 * Opens the encoder for this codec. This method may fail if there are system
	 * requirements missing, native libraries are unloadable, etc. If this method fails
	 * for any reason, it should return <code>false</code> and not throw any errors.
	 * 
	 * @return <code>true</code> if the encoder was opened
	 */
	boolean openEncoder();
	
	/**
	 * Closes the encoder for this codec. This method must work if openEncoder() fails or
	 * if it was not called at all.
	 */
	void closeEncoder();
	
	/**
	 * Resets an open encoder to the initial state. This prepares the encoder as if the
	 * encoder had just been opened with openEncoder(). This method should cause any
	 * maintained state within the encoder to be reset for the next encoder operation.
	 * <p>
	 * This method should do nothing (no error) if the encoder is not open.
	 * </p>
	 */
	void resetEncoder();
	
	/**
	 * Returns a boolean state indicating whether the encoder is open for this codec.
	 * 
	 * @return <code>true</code> if the encoder is open.
	 */
	boolean isEncoderOpen();
	
	/**
	 * Performs encoding of an array of 16-bit audio samples and returns the encoded data
	 * as an array of encoded bytes. If encoder is not open when this method is called,
	 * this method must return <code>null</code>.
	 * 
	 * @param samples - array of 16-bit PCM audio samples to encode
	 * @return array of encoded bytes -or- <code>null</code> if encoder is closed
	 */
	byte[] encode(short[] samples);
	
	/**
	 * Opens the decoder for this codec. The decoder should always be able to open when
	 * the encoder opens. If this method fails for any reason, it should return <code>
	 * false</code> and not throw any errors.
	 * 
	 * @return <code>true</code> if the decoder was opened
	 */
	boolean openDecoder();
	
	/**
	 * Closes the decoder for this codec. This method must work if openDecoder() fails or
	 * if it was not called at all.
	 */
	void closeDecoder();
	
	/**
	 * Resets an open decoder to the initial state. This prepares the decoder as if the
	 * decoder had just been opened with openDecoder(). This method should cause any
	 * maintained state within the decoder to be reset for the next decoder operation.
	 * <p>
	 * This method should do nothing (no error) if the decoder is not open.
	 * </p>
	 */
	void resetDecoder();
	
	/**
	 * Returns a boolean state indicating whether the decoder is open for this codec.
	 * 
	 * @return <code>true</code> if the decoder is open.
	 */
	boolean isDecoderOpen();
	
	/**
	 * Performs decoding of an encoded array of audio bytes and returns the decoded data
	 * as an array of 16-bit audio samples. If decoder is not open when this method is
	 * called, this method must return <code>null</code>.
	 * 
	 * @param data - array of encoded audio data bytes
	 * @return array of 16-bit PCM audio samples in decoded data -or- <code>null</code>
	 * 		if decoder is closed
	 */
	short[] decode(byte[] data);
}
