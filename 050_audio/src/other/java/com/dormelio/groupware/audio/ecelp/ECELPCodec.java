/*
 * Encodes speech in blocks of 192 samples into 18-byte frames and decodes them back. The work is
 * done either by native routines from a library loaded once for the class, or by the Java Encoder
 * and Decoder. Each direction is opened, used, reset and closed on its own. An open uses native
 * code when the library loaded and returns a nonzero handle. It falls back to the Java object only
 * if the library is absent or the native open throws. Every public method is synchronized on the
 * instance, so calls on one codec object run one at a time.
 */
package com.dormelio.groupware.audio.ecelp;

import com.dormelio.util.Debug;

//----------------------------------------------------------------------------
//
//	Class:			ECELPCodec
//
//	Description:	This Codec class tries to use a native ECELP encoder/
//					decoder pair (uses the JINECELP native library)
//					but falls back to pure Java if a useable native
//					library is not found. This class is thread-safe.
//
//  See Also:       Decoder, Encoder
//
//----------------------------------------------------------------------------

public class ECELPCodec {
    private static final int  DATA_FORMAT = 1;

    // ===================================================================
    // Public methods
    // ===================================================================

    // -------------------------------------------------------------------
    // closeDecoder()
    // -------------------------------------------------------------------

    public synchronized void closeDecoder() {
        // usingNativeDecoder is cleared with the handle so that a later openDecoder may choose
        // either mode again. In Java mode, dropping the reference is all that closing needs.
        // Closing a decoder that is not open changes nothing.
        if (usingNativeDecoder) {
            usingNativeDecoder = false;

            if (decoderHnd != CLOSED_HND) {
                nativeCloseDecoder(decoderHnd);
                decoderHnd = CLOSED_HND;
            }
        } else {
            decoder = null;
        }
    }

    // -------------------------------------------------------------------
    // closeEncoder()
    // -------------------------------------------------------------------

    public synchronized void closeEncoder() {
        if (usingNativeEncoder) {
            usingNativeEncoder = false;

            if (encoderHnd != CLOSED_HND) {
                nativeCloseEncoder(encoderHnd);
                encoderHnd = CLOSED_HND;
            }
        } else {
            encoder = null;
        }
    }

    // -------------------------------------------------------------------
    // decode(byte[])
    // -------------------------------------------------------------------

    public synchronized short[] decode(byte[] data) {
        // The decoder counts as open when either the Java object exists or a native handle is
        // held.
        if (decoder == null && decoderHnd == CLOSED_HND) {
            throw new IllegalStateException("Decoder not open.");
        }

        // Input must consist of whole 18-byte frames. An empty array passes this check and yields
        // an empty result.
        if (data == null || data.length % 18 != 0) {
            throw new IllegalArgumentException("Encoded data invalid.");
        }

        int frameCnt = data.length / 18;
        short[] result = new short[frameCnt * 192];

        if (usingNativeDecoder) {
            // Native code receives the whole input and the presized result in a single call.
            nativeDecode(decoderHnd, data, result);
        } else {
            // Frame k reads bytes from offset 18k and writes samples from offset 192k, so in a
            // 36-byte input, frame 1 starts at byte 18 and sample 192. Decoder keeps state between
            // frames, so successive calls must carry consecutive parts of one stream.
            for (int frameIdx = 0; frameIdx < frameCnt; frameIdx++) {
                decoder.decode(data, frameIdx * 18,
                               result, frameIdx * 192);
            }
        }

        return result;
    }

    // -------------------------------------------------------------------
    // encode(short[])
    // -------------------------------------------------------------------

    public synchronized byte[] encode(short[] samples) {
        if (encoder == null && encoderHnd == CLOSED_HND) {
            throw new IllegalStateException("Encoder not open.");
        }

        // This mirrors decode: only whole 192-sample blocks are accepted, each producing 18 bytes,
        // so 384 samples give 36 bytes.
        if (samples == null || samples.length % 192 != 0) {
            throw new IllegalArgumentException("Sample data invalid.");
        }

        int frameCnt = samples.length / 192;
        byte[] result = new byte[frameCnt * 18];

        if (usingNativeEncoder) {
            nativeEncode(encoderHnd, samples, result);
        } else {
            for (int frameIdx = 0; frameIdx < frameCnt; frameIdx++) {
                encoder.encode(samples, frameIdx * 192,
                               result, frameIdx * 18);
            }
        }

        return result;
    }

    // -------------------------------------------------------------------
    // isDecoderOpen()
    // -------------------------------------------------------------------

    public synchronized boolean isDecoderOpen() {
        // Which test applies depends on the mode chosen at open, because only the handle or only
        // the Java object is in use at a time.
        return (usingNativeDecoder ? decoderHnd != CLOSED_HND : decoder != null);
    }

    // -------------------------------------------------------------------
    // isEncoderOpen()
    // -------------------------------------------------------------------

    public synchronized boolean isEncoderOpen() {
        return (usingNativeEncoder ? encoderHnd != CLOSED_HND : encoder != null);
    }

    // -------------------------------------------------------------------
    // openDecoder()
    // -------------------------------------------------------------------

    public synchronized boolean openDecoder() {
        // Opening twice without closing is refused. closeDecoder clears the handle or the object,
        // so this check passes again afterwards.
        if (decoder != null || decoderHnd != CLOSED_HND) {
            throw new IllegalStateException("Decoder already open.");
        }

        if (nativeLibLoaded) {
            try {
                // A zero handle makes this return false without creating the Java decoder, so the
                // decoder stays closed. Only a thrown error falls through to the Java path below.
                decoderHnd = nativeOpenDecoder();
                usingNativeDecoder = decoderHnd != CLOSED_HND;
                return usingNativeDecoder;
            } catch (Throwable t) {
                Debug.message(this, "openDecoder",
                              "Falling back to pure Java decoder: " + t);
            }
        }

        // Reached when the library did not load or the native open threw. The new Decoder resets
        // itself in its constructor, and this path returns true.
        decoder = new Decoder();
        usingNativeDecoder = false;

        return (decoder != null);
    }

    // -------------------------------------------------------------------
    // openEncoder()
    // -------------------------------------------------------------------

    public synchronized boolean openEncoder() {
        if (encoder != null || encoderHnd != CLOSED_HND) {
            throw new IllegalStateException("Encoder already open.");
        }

        if (nativeLibLoaded) {
            try {
                // As in openDecoder, a zero handle returns false with no Java fallback, and only a
                // thrown error reaches the Java encoder.
                encoderHnd = nativeOpenEncoder();
                usingNativeEncoder = encoderHnd != CLOSED_HND;
                return usingNativeEncoder;
            } catch (Throwable t) {
                Debug.message(this, "openEncoder",
                              "Falling back to pure Java encoder: " + t);
            }
        }

        encoder = new Encoder();
        usingNativeEncoder = false;

        return (encoder != null);
    }

    // -------------------------------------------------------------------
    // resetDecoder()
    // -------------------------------------------------------------------

    public synchronized void resetDecoder() {
        // Resets whichever implementation is active and does nothing when neither is open, so the
        // next decode starts a fresh stream.
        if (usingNativeDecoder) {
            if (decoderHnd != CLOSED_HND) {
                nativeResetDecoder(decoderHnd);
            }
        } else if (decoder != null) {
            decoder.reset();
        }
    }

    // -------------------------------------------------------------------
    // resetEncoder()
    // -------------------------------------------------------------------

    public synchronized void resetEncoder() {
        if (usingNativeEncoder) {
            if (encoderHnd != CLOSED_HND) {
                nativeResetEncoder(encoderHnd);
            }
        } else if (encoder != null) {
            encoder.reset();
        }
    }

    // ===================================================================
    // Private members
    // ===================================================================

    // -------------------------------------------------------------------
    // Private constants
    // -------------------------------------------------------------------

    private static final String CODEC_NAME = "Dormelio CELP";
    /**
     * Passed to System.loadLibrary, which maps it to the platform's file name, such as
     * libJINECELP.so or JINECELP.dll.
     */
    private static final String LIB_NAME = "JINECELP";

    /**
     * Marks that no native coder is held; a native open that returns this value counts as failure.
     */
    private static final int CLOSED_HND = 0;

    // -------------------------------------------------------------------
    // Members
    // -------------------------------------------------------------------

    Decoder decoder = null;
    int decoderHnd = CLOSED_HND;
    Encoder encoder = null;
    int encoderHnd = CLOSED_HND;
    /**
     * Static, so the single load attempt and its outcome are shared by every instance.
     */
    private static boolean nativeLibLoaded = false;
    boolean usingNativeDecoder = false;
    boolean usingNativeEncoder = false;

    // -------------------------------------------------------------------
    // Static class constructor
    // -------------------------------------------------------------------

    static {
        // Runs once when the class is initialised. Any Throwable, such as UnsatisfiedLinkError
        // when the library is missing, is logged and leaves nativeLibLoaded false, so every
        // instance uses the Java coders. The flag is set before the version query, so an error
        // from nativeGetVersion is logged but leaves native mode enabled.
        try {
            System.loadLibrary(LIB_NAME);
            nativeLibLoaded = true;
            Debug.message("Loaded native library " + LIB_NAME
                          + ", version " + nativeGetVersion());
        } catch (Throwable t) {
            Debug.message("Using Java ECELP codec because native not available:\n"
                          + t);
        }
    }

    // -------------------------------------------------------------------
    // Native methods
    // -------------------------------------------------------------------

    private native static int nativeOpenDecoder();

    private native static int nativeOpenEncoder();

    private native static void nativeCloseDecoder(int decoderHnd);

    private native static void nativeCloseEncoder(int encoderHnd);

    /**
     * Called with the full encoded input and a result array already sized at 192 samples per
     * 18-byte frame.
     */
    private native static void nativeDecode(int decoderHnd, byte[] data,
                                            short[] samples);

    private native static void nativeEncode(int encoderHnd, short[] samples,
                                            byte[] data);

    private native static void nativeResetDecoder(int decoderHnd);

    private native static void nativeResetEncoder(int encoderHnd);

    private native static String nativeGetVersion();
}
