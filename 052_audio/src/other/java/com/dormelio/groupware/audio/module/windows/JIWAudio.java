package com.dormelio.groupware.audio.module.windows;

/**
 * Wraps the native methods for accessing Windows waveform audio. Provides
 * support for a single audio input device (microphone) and a single audio output
 * device (speaker).
 */
public class JIWAudio {

	/** Maximum volume, used in specifying waveform-audio volume. */
	static public final int MAX = 0xffff;

	/** Dynamically loaded library name. */
	private static final String LIB_NAME = "JIWAudio";

	static {
		// Loading happens once, when the class is initialized. If the library cannot be found,
		// initialization fails with UnsatisfiedLinkError, and every later use of JIWAudio in the
		// same JVM fails as well.
		System.loadLibrary(LIB_NAME);
	}

	// -------------------
	// native method calls
	// -------------------

	private static native void nativeCloseWaveIn();

	/**
	 * Every native method is static, so device state lives in the native library and is shared
	 * across the whole JVM. There is one input device and one output device at a time, whichever
	 * object calls.
	 */
	private static native void nativeCloseWaveOut();

	private static native void nativeFlushWaveIn();

	private static native void nativeFlushWaveOut();

	private static native int nativeGetWaveInBuffered();

	private static native String nativeGetWaveInDevName();

	private static native int nativeGetWaveOutBuffered();

	private static native String nativeGetWaveOutDevName();

	private static native int nativeGetWaveOutVolume();

	private static native boolean nativeIsWaveInOpen();

	private static native boolean nativeIsWaveInRateOkay(int dwSamplesPerSec);

	private static native boolean nativeIsWaveOutOpen();

	private static native boolean nativeIsWaveOutRateOkay(int dwSamplesPerSec);

	/**
	 * The open calls take a buffer count and the length of each buffer. WinAudioSupport passes 16
	 * input or 4 output buffers, each sized to hold 240 ms of samples.
	 */
	private static native void nativeOpenWaveIn(int dwSamplesPerSec,
			int dwBufferCnt, int dwBufferLen);

	private static native void nativeOpenWaveOut(int dwSamplesPerSec,
			int dwBufferCnt, int dwBufferLen);

	/**
	 * Offset and length index into the short array, so they count 16-bit samples, not bytes.
	 */
	private static native void nativeReadWaveIn(short[] sData, int dwOff,
			int dwLen);

	private static native boolean nativeSetWaveOutVolume(int dwVolume);

	private static native void nativeWriteWaveOut(short[] sData, int dwOff,
			int dwLen);

	// ---------------------------
	// java to native method calls
	// ---------------------------

	/**
	 * Closes the waveform-audio input device.
	 * <p>
	 * Implementation: Calls the <code>waveInClose</code> Windows multimedia
	 * function to close the waveform-audio input device.
	 * </p>
	 */
	public static void closeWaveIn() {
		// The wrappers in this class add no checks of their own. The exceptions listed in these
		// descriptions can only come from the native side.
		nativeCloseWaveIn();
	}

	/**
	 * Closes the waveform-audio output device.
	 * <p>
	 * Implementation: Calls the <code>waveOutClose</code> Windows multimedia
	 * function to close the waveform-audio output device.
	 * </p>
	 */
	public static void closeWaveOut() {
		nativeCloseWaveOut();
	}

	/**
	 * Flushes pending data from the waveform-audio input device buffers.
	 * <p>
	 * Implementation: Calls the <code>waveInReset</code> Windows multimedia
	 * function to flush all pending data from the waveform-audio input device
	 * buffers.
	 * </p>
	 */
	public static void flushWaveIn() {
		nativeFlushWaveIn();
	}

	/**
	 * Flushes pending data from the waveform-audio output device buffers.
	 * <p>
	 * Implementation: Calls the <code>waveOutReset</code> Windows multimedia
	 * function to flush all pending data from the waveform-audio output device
	 * buffers.
	 * </p>
	 */
	public static void flushWaveOut() {
		nativeFlushWaveOut();
	}

	/**
	 * Returns the number of buffered, unprocessed, processed and returned
	 * waveform-audio input buffers.
	 * <p>
	 * Implementation: Returns the number of buffered, unprocessed, processed
	 * and returned input buffers.
	 * </p>
	 * 
	 * @return the number of buffers in each buffered, unprocessed, processed
	 *         and returned state
	 */
	public static int getWaveInBuffered() {
		return nativeGetWaveInBuffered();
	}

	/**
	 * Returns an identifier for the waveform-audio input device.
	 * <p>
	 * Implementation: Returns a string containing the device identifiers such
	 * as "\\[driver name]".
	 * </p>
	 * 
	 * @return a string containing the driver ID for the the open waveform-audio
	 *         input device or <code>null</code> if the no waveform-audio
	 *         input is open
	 */
	public static String getWaveInDevName() {
		// Returns null when no input device is open. WinAudioSupport reads this before it opens
		// anything and logs "none" for null.
		return nativeGetWaveInDevName();
	}

	/**
	 * Returns the number of buffered, unprocessed, processed and returned
	 * waveform-audio output buffers.
	 * <p>
	 * Implementation: Returns the number of buffered, unprocessed, processed
	 * and returned output buffers.
	 * </p>
	 * 
	 * @return the number of buffers in each buffered, unprocessed, processed
	 *         and returned state
	 */
	public static int getWaveOutBuffered() {
		return nativeGetWaveOutBuffered();
	}

	/**
	 * Returns an identifier for the waveform-audio output device.
	 * <p>
	 * Implementation: Returns a string containing the device identifiers such
	 * as "\\[driver name]".
	 * </p>
	 * 
	 * @return a string containing the driver ID for the the open waveform-audio
	 *         output device or <code>null</code> if the no waveform-audio
	 *         output is open
	 */
	public static String getWaveOutDevName() {
		return nativeGetWaveOutDevName();
	}

	/**
	 * Returns the current volume setting of a waveform-audio output device.
	 * <p>
	 * Implementation: Queries the waveform-audio output device and returns the
	 * current volume setting of the device. Can be used only if the device
	 * supports volume control.
	 * </p>
	 * 
	 * @return a value from 0 to <code>MAX</code> corresponding to the full
	 *         volume range of the output device, or -1, corresponding to no
	 *         volume control available
	 */
	public static int getWaveOutVolume() {
		// A result of -1 means the device has no volume control. WinAudioSupport keeps that -1 as
		// "volume unknown" and probes again later.
		return nativeGetWaveOutVolume();
	}

	/**
	 * Returns the opened state of the waveform-audio input device.
	 * <p>
	 * Implementation: Attempts to read the driver ID for the waveform-audio
	 * input device and returns <code>true</code> if successful.
	 * </p>
	 * 
	 * @return <code>true</code> if the waveform-audio input device is open
	 */
	public static boolean isWaveInOpen() {
		return nativeIsWaveInOpen();
	}

	/**
	 * Returns the availability of a sampling rate for a waveform-audio input
	 * device.
	 * <p>
	 * Implementation: Queries the waveform-audio input device and returns
	 * <code>true</code> if the device supports the request sampling rate.
	 * </p>
	 * 
	 * @param dwSPS
	 *            requested number of samples per second
	 * 
	 * @return <code>true</code> if the waveform-audio input device can support
	 *         the request sampling rate
	 */
	public static boolean isWaveInRateOkay(int dwSPS) {
		return nativeIsWaveInRateOkay(dwSPS);
	}

	/**
	 * Returns the opened state of the waveform-audio output device.
	 * <p>
	 * Implementation: Attempts to read the driver ID for the waveform-audio
	 * output device and returns <code>true</code> if successful.
	 * </p>
	 * 
	 * @return <code>true</code> if the waveform-audio output device is open
	 */
	public static boolean isWaveOutOpen() {
		return nativeIsWaveOutOpen();
	}

	/**
	 * Returns the availability of a sampling rate for a waveform-audio output
	 * device.
	 * <p>
	 * Implementation: Queries the waveform-audio output device and returns
	 * <code>true</code> if the device supports the request sampling rate.
	 * </p>
	 * 
	 * @param dwSPS
	 *            requested number of samples per second
	 * 
	 * @return <code>true</code> if the waveform-audio output device can
	 *         support the request sampling rate
	 */
	public static boolean isWaveOutRateOkay(int dwSPS) {
		// A true result only says the device reports the rate. WinAudioSupport still catches
		// failures from the open that follows.
		return nativeIsWaveOutRateOkay(dwSPS);
	}

	/**
	 * Opens a waveform-audio input device and provides the necessary
	 * parameters.
	 * <p>
	 * Implementation: Uses the <code>waveInOpen</code> Windows multimedia
	 * function to open a waveform-audio input device using the supplied
	 * parameter values. If a sampling rate is not supported by the device the
	 * nearest value will be used.
	 * </p>
	 * 
	 * @param dwSPS
	 *            number of samples per second to input
	 * @param dwBufCnt
	 *            The number of buffers to utilize.
	 * @param dwBufByteSz
	 *            Length of each buffer.
	 * @exception SecurityException
	 *                thrown if the input device is already open
	 * @exception RuntimeException
	 *                thrown if the current waveform-audio input device state is
	 *                different than the required state
	 * @exception IllegalArgumentException
	 *                thrown if any of the supplied parameters are found to be
	 *                invalid
	 */
	public static void openWaveIn(int dwSPS, int dwBufCnt, int dwBufByteSz) {
		// Opening an input device that is already open is reported as SecurityException, so a
		// caller that may reopen has to close first.
		nativeOpenWaveIn(dwSPS, dwBufCnt, dwBufByteSz);
	}

	/**
	 * Opens a waveform-audio output device and provides the necessary
	 * parameters.
	 * <p>
	 * Implementation: Uses the <code>waveOutOpen</code> Windows multimedia
	 * function to open a waveform-audio output device using the supplied
	 * parameter values. If a sampling rate is not supported by the device
	 * nearest value will be used.
	 * </p>
	 * 
	 * @param dwSPS
	 *            number of samples per second to output
	 * @param dwBufCnt
	 *            The number of buffers to utilize.
	 * @param dwBufByteSz
	 *            Length of each buffer.
	 * @exception SecurityException
	 *                thrown if the output device is already open
	 * @exception RuntimeException
	 *                thrown if the current waveform-audio output device state is
	 *                different than the required state
	 * @exception IllegalArgumentException
	 *                thrown if any of the supplied parameters are found to be
	 *                invalid
	 */
	public static void openWaveOut(int dwSPS, int dwBufCnt, int dwBufByteSz) {
		// Opening an output device that is already open throws. isSpkrRateOkay relies on catching
		// this when it briefly opens the device to read its volume.
		nativeOpenWaveOut(dwSPS, dwBufCnt, dwBufByteSz);
	}

	/**
	 * Reads (captures) data from a waveform-audio input device.
	 * <p>
	 * Implementation: Uses the <code>waveInAddBuffer</code> and
	 * <code>waveInStart</code> Windows multimedia functions to submit
	 * <b>ALL</b> requested data to a waveform-audio input device to be
	 * captured. This function will block until the entire request is satisfied.
	 * </p>
	 * 
	 * @param sData
	 *            array to receive data from the input device
	 * @param dwOff
	 *            offset within the array to store the data
	 * @param dwLen
	 *            length of the input data requested
	 * @exception IndexOutOfBoundsException
	 *                thrown if the requested data would not fit within the array
	 * @exception SecurityException
	 *                thrown if the input device is not open
	 * @exception RuntimeException
	 *                thrown if the current waveform-audio input device state is
	 *                different than the required state
	 * @exception IllegalArgumentException
	 *                thrown if any of the supplied parameters are found to be
	 *                invalid
	 */
	public static void readWaveIn(short[] sData, int dwOff, int dwLen) {
		// Blocks the calling thread until the whole requested range is filled, so it should not
		// run on a thread that must stay responsive.
		nativeReadWaveIn(sData, dwOff, dwLen);
	}

	/**
	 * Sets the volume of a waveform-audio output device.
	 * <p>
	 * Implementation: Sets the waveform-audio output device to the specified
	 * volume. The volume can range from <code>0</code> to <code>MAX</code>,
	 * and <code>MAX</code> corresponds to the full volume range of the output
	 * device. If -1 is supplied then no volume control available.
	 * </p>
	 * 
	 * @param dwVolume
	 *            the new device volume (0 .. MAX) or -1
	 * 
	 * @return <code>true</code> is the volume was set, otherwise
	 *         <code>false</code>
	 * 
	 * @exception IllegalArgumentException
	 *                thrown if any of the supplied parameters are found to be
	 *                invalid
	 */
	public static boolean setWaveOutVolume(int dwVolume) {
		// Full scale here is JIWAudio.MAX (0xffff), not JIWMixer.MAX (10000). Callers convert
		// percentages to this scale themselves. The boolean result is the only report of failure.
		return nativeSetWaveOutVolume(dwVolume);
	}

	/**
	 * Write data to a waveform-audio output device.
	 * <p>
	 * Implementation: Uses the <code>waveOutWrite</code> Windows multimedia
	 * function to write <b>ALL</b> supplied data to the waveform-audio
	 * output device to be played. This function will block until the entire
	 * request is satisfied.
	 * </p>
	 * 
	 * @param sData
	 *            array to containing the data to be written
	 * @param dwOff
	 *            offset within the array of the data to write
	 * @param dwLen
	 *            number of samples to write to the output device
	 * @exception IndexOutOfBoundsException
	 *                thrown if the supplied data buffer is not available
	 * @exception SecurityException
	 *                thrown if the output device is not open
	 * @exception RuntimeException
	 *                thrown if the current waveform-audio output device state is
	 *                different than the required state
	 * @exception IllegalArgumentException
	 *                thrown if any of the supplied parameters are found to be
	 *                invalid
	 */
	public static void writeWaveOut(short[] sData, int dwOff, int dwLen) {
		// Blocks until all len samples from the array have been accepted by the device.
		nativeWriteWaveOut(sData, dwOff, dwLen);
	}

}
