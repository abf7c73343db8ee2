package com.dormelio.groupware.audio.ecelp;

/**
 * <p> This class defines the ECELP decoder; that is, a codec that takes 18 byte
 * blocks of data as input, and generates 160 samples (320 bytes) of speech as
 * output. </p>
 * <p/>
 * <p> All functions in this class work on arrays indexed from 0. The sci, sgi,
 * adi and agi arrays are indexed at 0 thru 3, one entry per subframe. </p>
 */
public class Decoder extends Base {
    /**
     * The decode_ and postFilter_ fields are state and scratch buffers kept between calls, so
     * decode allocates nothing per frame. Because of this, one Decoder must not run decode on two
     * threads at once. decode_acBuf is only cleared by reset.
     */
    float[] decode_acBuf = new float[187];
    float[] decode_excitation = new float[40];
    float[] decode_lspFreq = new float[10];
    PF decode_predictor = new PF();
    float[] decode_prevLSPFreq = new float[10];
    float[] decode_scaledLSPFreq = new float[10];
    float[] postFilter_ast = new float[2];
    float[] postFilter_newpowerin = new float[41];
    float[] postFilter_newpowerout = new float[41];
    PF postFilter_pf = new PF();
    float[] postFilter_rcexp2 = new float[10];
    float postFilter_powerin;
    float postFilter_powerout;
    ZF postFilter_zf = new ZF();
    ZF1 postFilter_zf1 = new ZF1();

    // Largest 16 bit signed integer.
    static final float SPEECH_MAX = (float)32767.0;

    // Smallest 16 bit signed integer.
    static final float SPEECH_MIN = (float)(-32768.0);

    // ======================================================================

    // ----------------------------------------------------------------------
    // This class constructor resets the decoder state.
    // ----------------------------------------------------------------------
    Decoder() {
        // Reset all the data.
        reset();
    }

    // ----------------------------------------------------------------------
    // This is the main ECELP decoder function.
    // ----------------------------------------------------------------------
    void decode(byte[] encodingBuf, int encodingOff, short[] speechBuf,
                int speechOff) {
        // The 18 byte encoding of the various ECELP parameters:
        //   - Static codebook indices and gains
        //   - Adaptive codebook delays and gains
        //   - LSP frequencies

        // The 160 samples of decoded speech.
        final float[] acBuf = decode_acBuf;
        final float[] excitation = decode_excitation;
        final float[] lspFreq = decode_lspFreq;
        final PF predictor = decode_predictor;

        // Contains the LSP Frequencies from the previous frame.
        final float[] prevLSPFreq = decode_prevLSPFreq;

        // Scaled version of the unpacked LSP frequencies. Used as current
        // reference point for linear LSP interpolation.
        final float[] scaledLSPFreq = decode_scaledLSPFreq;

        // Loop index.
        int i;

        // Unpack the 18 byte encoding into its components.
        unpack(encodingBuf, encodingOff);

        // Scale the unpacked LSP Indices and Frequencies.
        for (i = 0; i < 10; i++) {
            // LspFreqTbl is scaled to range from 0 to F_max (=8k).
            prevLSPFreq[i] = scaledLSPFreq[i];
            // prevLSPFreq must take the old scaledLSPFreq before it is overwritten, because
            // interpolation needs both frames. Table values are divided by 8000, so 4000 becomes
            // 0.5.
            scaledLSPFreq[i] = LspFreqTbl[lspi[i]][i] / 8000.0F;
        }
        // Start of the main decode loop.
        for (int isfr = 0; isfr < 4; isfr++) {
            // Indices step backwards through SCodebook, two entries per index. sci 511 starts at 0
            // and sci 0 starts at 1022, so sci 0 reads entries 1022..1061. Neighbouring
            // codevectors overlap.
            int st2 = 2 * (511 - sci[isfr]);
            float sSgn = SGainTbl[sgi[isfr]];
            for (i = 0; i < 40; i++) {
                excitation[i] = sSgn * SCodebook[st2 + i];
            }

            // Compute the values of the next adaptive code book
            // delay and scaling factor.  Get the current adaptive
            // codevector based on the current adaptive codebook
            // delay and update the value of excitation for the
            // current subframe.
            float lag = ADelayTbl[adi[isfr]];
            float agSgn = AGainTbl[agi[isfr]];
            updateACB(lag, agSgn, acBuf, excitation);

            // Compute the values of the next LSP frequency by
            // linear interpolation, and then LSP to prediction
            // coefficient conversion for current subframe.
            for (i = 0; i < 10; i++) {
                // The weights always sum to 8. Subframes 0..3 get prev:current of 7:1, 5:3, 3:5
                // and 1:7. Subframe 0 is therefore 7/8 of the previous frame's LSPs.
                lspFreq[i] = ((7 - 2 * isfr) * prevLSPFreq[i]
                        + (1 + 2 * isfr) * scaledLSPFreq[i]) / 8.0F;
            }
            // lsptopc writes straight into the predictor's coefficient array. The synthesis filter
            // and postFilter both read those coefficients for this subframe.
            lsptopc(lspFreq, predictor.getCoeffs());

            // Compute the value of the output of LPC synthesis
            // filter, do the required bound checking.  Updates are made
            // at appropriate locations as it depends on values of
            // current subframe only.
            predictor.filter(40, excitation);
            postFilter(predictor.getCoeffs(), excitation);
            // The clamp must come before rounding. The short cast narrows through int, so an
            // unclamped 40000 would wrap to a negative sample.
            for (i = 0; i < 40; i++) {
                if (excitation[i] < SPEECH_MIN) {
                    excitation[i] = SPEECH_MIN;
                } else if (excitation[i] > SPEECH_MAX) {
                    excitation[i] = SPEECH_MAX;
                }
                // So after checking/bounding excitation
                // array we write this array, rounded, in speech
                // array.
                speechBuf[40 * isfr + i + speechOff] =
                        (short)(excitation[i] + (excitation[i] < 0.0D ? -0.5D :
                                0.5D));
            }
        }
    }

    // ----------------------------------------------------------------------
    // Post-filters one subframe of speech, with tilt compensation and
    // power normalization.
    // ----------------------------------------------------------------------
    void postFilter(float[] fci, float[] speech) {
        final float Alpha = (float)0.8;
        final float Beta = (float)0.5;
        // This is a leaky average, p = 0.99*p + 0.01*x². A steady amplitude of 1000 converges to a
        // power of 1e6.
        final double TC = 0.01;
        float[] ast = postFilter_ast;

        // Running input power; entry 0 holds the previous subframe's value.
        float[] newpowerin = postFilter_newpowerin;

        // Running output power; entry 0 holds the previous subframe's value.
        float[] newpowerout = postFilter_newpowerout;
        PF pf = postFilter_pf;
        float[] rcexp2 = postFilter_rcexp2;
        ZF zf = postFilter_zf;
        ZF1 zf1 = postFilter_zf1;

        // Loop variable
        int i;

        // Compute the power of the incoming speech.
        newpowerin[0] = postFilter_powerin;
        for (i = 0; i < 40; i++) {
            // Bounds check the incoming speech.
            if (speech[i] < SPEECH_MIN) {
                speech[i] = SPEECH_MIN;
            } else if (speech[i] > SPEECH_MAX) {
                speech[i] = SPEECH_MAX;
            }
            newpowerin[i + 1] = (float)(0.99 * newpowerin[i]
                    + TC * speech[i] * speech[i]);
        }
        postFilter_powerin = newpowerin[40];

        // Do postfiltering.
        expandBandwidth(Beta, fci, zf.getCoeffs());
        expandBandwidth(Alpha, fci, pf.getCoeffs());
        zf.filter(40, speech);
        pf.filter(40, speech);
        pctorc(pf.getCoeffs(), rcexp2);

        // Do tilting compensation, first compute tilt comp coeff.
        ast[0] = (float)1.0;
        // The tilt coefficients are {1, -0.5*rc0} only when the first reflection coefficient is
        // positive. For rc0 0.6 the second coefficient is -0.3. Otherwise it is 0 and the tilt
        // filter has only its leading term.
        ast[1] = rcexp2[0] > 0.0F ? (float)(-0.5 * rcexp2[0]) : 0.0F;
        zf1.setCoeffs(ast);
        zf1.filter(40, speech);

        // Compute the power of the speech after postfiltering and
        // tilt compensation.
        newpowerout[0] = postFilter_powerout;
        for (i = 0; i < 40; i++) {
            newpowerout[i + 1] = (float)(0.99 * newpowerout[i]
                    + TC * speech[i] * speech[i]);
        }
        postFilter_powerout = newpowerout[40];

        // Compute the scaling factor and scale the postfiltered
        // speech.
        for (i = 0; i < 40; i++) {
            // Each sample is scaled by sqrt(input power / output power) to restore the pre-filter
            // level. For 4e6/1e6 the gain is 2. When the output power is zero the sample is left
            // unscaled, which avoids dividing by zero.
            if (newpowerout[i + 1] > 0.0) {
                speech[i] *=
                        (float)Math.sqrt(newpowerin[i + 1] / newpowerout[i + 1]);
            }
        }
    }

    // ----------------------------------------------------------------------
    // Resets all the data fields.
    // ----------------------------------------------------------------------
    void reset() {
        // Set up the variables in the base class.
        resetBase();

        // Clear the adaptive codebook buffer.
        zeroArray(decode_acBuf);

        // Zero the linear synthesis filter memories.
        decode_predictor.zeroMemory();

        // Start from the initial LSP frequencies.
        System.arraycopy(InitLSPFreq, 0, decode_scaledLSPFreq, 0,
                         InitLSPFreq.length);

        // ****** Reset the post-filter ********************************

        // Clear the pf predictor memory, the pf zero predictor memory,
        // the pf tilt compensation memory, and the pf input and output
        // powers.
        postFilter_pf.zeroMemory();
        // Zero powers mean the first subframe after reset has no carried-over level.
        postFilter_powerin = 0.0F;
        postFilter_powerout = 0.0F;
        postFilter_zf1.zeroMemory();
        postFilter_zf.zeroMemory();
    }

    // ======================================================================
}
