/*
 * Puts two codec implementations behind AudioCodec. A static initializer tries once per class load
 * to load the native library, and each open call then creates either a native handle or a Java
 * Decoder or Encoder. The encoder and decoder sides keep separate state and are opened, reset and
 * closed independently. encode and decode need their side to be open and accept only whole frames;
 * they pass the full buffers to one native call or loop over the frames with matching byte and
 * sample offsets, and opening an already open side throws.
 */
package com.dormelio.groupware.audio.module.ecelp;

import com.dormelio.groupware.audio.AudioCodec;
import com.dormelio.util.Debug;

/**
 * Uses the native library when it loaded, otherwise the Java Decoder/Encoder. The nativeLibLoaded
 * flag decides whether an open creates an int handle or an object. A frame is 192 samples, or 18
 * bytes once encoded.
 */
public class ECELPCodec implements AudioCodec {
    private static final String LIB_NAME = "JINECELP";
    private static final int DATA_FORMAT = 1;
    private static final String CODEC_NAME = "Dormelio CELP";
    /**
     * The value -1 marks that no native instance exists, and a native open that returns it counts
     * as a failure.
     */
    private static final int CLOSED_HND = -1;
    Decoder decoder;
    int decoderHnd;
    Encoder encoder;
    int encoderHnd;
    /**
     * The flag is static, so when openDecoder clears it, every codec instance opened afterwards
     * uses the Java code.
     */
    private static boolean nativeLibLoaded;

    public ECELPCodec() {
        super();
        this.decoder = null;
        this.decoderHnd = CLOSED_HND;
        this.encoder = null;
        this.encoderHnd = CLOSED_HND;
    }

    public byte getDataFormat() {
        return 1;
    }

    public String getName() {
        return CODEC_NAME;
    }

    /**
     * At most one of the handle and the object is set at a time, so this releases whichever
     * exists; calling it on a closed side changes nothing.
     */
    public void closeDecoder() {
        if (this.decoderHnd != CLOSED_HND) {
            nativeCloseDecoder(this.decoderHnd);
            this.decoderHnd = CLOSED_HND;
        }
        else {
            this.decoder = null;
        }
    }

    public void closeEncoder() {
        if (this.encoderHnd != CLOSED_HND) {
            nativeCloseEncoder(this.encoderHnd);
            this.encoderHnd = CLOSED_HND;
        }
        else {
            this.encoder = null;
        }
    }

    /**
     * Each 18-byte frame yields 192 samples: 36 bytes give a 384-sample result, with frame 1 read
     * from byte 18 into sample 192. An empty array passes the check and yields an empty result.
     */
    public short[] decode(final byte[] source) {
        if (this.decoder == null && this.decoderHnd == CLOSED_HND) {
            throw new IllegalStateException("Decoder not open.");
        }
        if (source == null || source.length % 18 != 0) {
            throw new IllegalArgumentException("Encoded data invalid.");
        }
        final int frameCnt = source.length / 18;
        final short[] result = new short[frameCnt * 192];
        if (this.decoderHnd != CLOSED_HND) {
            nativeDecode(this.decoderHnd, source, result);
        }
        else {
            for (int frameIdx = 0; frameIdx < frameCnt; ++frameIdx) {
                this.decoder.decode(source, frameIdx * 18, result, frameIdx * 192);
            }
        }
        return result;
    }

    /**
     * Every 192 samples become 18 bytes, and a length that is not a multiple of 192 is rejected
     * before any output is allocated.
     */
    public byte[] encode(final short[] source) {
        if (this.encoder == null && this.encoderHnd == CLOSED_HND) {
            throw new IllegalStateException("Encoder not open.");
        }
        if (source == null || source.length % 192 != 0) {
            throw new IllegalArgumentException("Sample data invalid.");
        }
        final int frameCnt = source.length / 192;
        final byte[] result = new byte[frameCnt * 18];
        if (this.encoderHnd != CLOSED_HND) {
            nativeEncode(this.encoderHnd, source, result);
        }
        else {
            for (int frameIdx = 0; frameIdx < frameCnt; ++frameIdx) {
                this.encoder.encode(source, frameIdx * 192, result, frameIdx * 18);
            }
        }
        return result;
    }

    public boolean isDecoderOpen() {
        // Either an open native handle or a Java object shows that the codec is open.
        return (this.decoderHnd != CLOSED_HND) || (this.decoder != null);
    }

    public boolean isEncoderOpen() {
        return (this.encoderHnd != CLOSED_HND) || (this.encoder != null);
    }

    /**
     * Returns false, with no Java fallback, if the native open yields -1. A LinkageError instead
     * clears the shared flag, is logged, and falls through to building the Java decoder.
     */
    public boolean openDecoder() {
        if (this.decoder == null && this.decoderHnd == CLOSED_HND) {
            boolean result;
            if (ECELPCodec.nativeLibLoaded) {
                try {
                    return ((this.decoderHnd = nativeOpenDecoder()) != CLOSED_HND);
                }
                catch (LinkageError lkerr) {
                    ECELPCodec.nativeLibLoaded = false;
                    Debug.message(this, "openDecoder", "Fall back to pure Java decoder: " + lkerr);
                }
            }
            this.decoder = new Decoder();
            result = (this.decoder != null);
            return result;
        }
        throw new IllegalStateException("Decoder already open.");
    }

    /**
     * The native open here has no catch, so the Java encoder is built only while the flag is
     * already false, which includes after openDecoder has cleared it.
     */
    public boolean openEncoder() {
        if (this.encoder == null && this.encoderHnd == CLOSED_HND) {
            boolean result = false;
            if (ECELPCodec.nativeLibLoaded) {
                result = ((this.encoderHnd = nativeOpenEncoder()) != CLOSED_HND);
            }
            else {
                this.encoder = new Encoder();
                result = (this.encoder != null);
            }
            return result;
        }
        throw new IllegalStateException("Encoder already open.");
    }

    /**
     * Clears the codec state without closing it, and does nothing when this side is not open.
     */
    public void resetDecoder() {
        if (this.decoderHnd != CLOSED_HND) {
            nativeResetDecoder(this.decoderHnd);
        }
        else if (this.decoder != null) {
            this.decoder.reset();
        }
    }

    public void resetEncoder() {
        if (this.encoderHnd != CLOSED_HND) {
            nativeResetEncoder(this.encoderHnd);
        }
        else if (this.encoder != null) {
            this.encoder.reset();
        }
    }

    /**
     * In the native calls below, the int argument is a handle returned by the matching native
     * open.
     */
    private static native int nativeOpenDecoder();

    private static native int nativeOpenEncoder();

    private static native void nativeCloseDecoder(final int p0);

    private static native void nativeCloseEncoder(final int p0);

    private static native void nativeResetDecoder(final int p0);

    private static native void nativeResetEncoder(final int p0);

    private static native void nativeEncode(final int p0, final short[] p1, final byte[] p2);

    private static native void nativeDecode(final int p0, final byte[] p1, final short[] p2);

    static {
        // Any failure to load, whether an Error such as UnsatisfiedLinkError or an Exception such
        // as SecurityException, is logged and leaves the flag false.
        ECELPCodec.nativeLibLoaded = false;
        try {
            System.loadLibrary(LIB_NAME);
            ECELPCodec.nativeLibLoaded = true;
        }
        catch (Error e) {
            Debug.message("Using Java ECELP codec because native not available:\n" + e);
        }
        catch (Exception e2) {
            Debug.message("Using Java ECELP codec because native not available:\n" + e2);
        }
    }
}
