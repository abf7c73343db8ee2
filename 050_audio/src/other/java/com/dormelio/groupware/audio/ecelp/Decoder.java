/*
 * Decodes packed frames of coded speech into 192 16-bit samples each, as four subframes of 48
 * samples. For each subframe, decode builds an excitation from codebook and gain tables and passes
 * it through updateACB, the predictor and postFilter. It then clamps and rounds the result into
 * the output array. Table indices, filter memories, the previous frame's scaled frequencies and
 * smoothed power levels are kept in fields and carry from frame to frame, so frames must be
 * decoded in stream order; reset restores the starting state.
 */
package com.dormelio.groupware.audio.ecelp;

//----------------------------------------------------------------------------
//
//	Class:			Decoder
//
//	Description:	The Decoder class decodes ECELP coded speech, giving
//                  reconstructed speech at 8000 samples per second and
//                  16 bits per sample.
//
//  See Also:       Encoder
//
//----------------------------------------------------------------------------

public class Decoder
    extends Base {
    static final float SPEECH_MAX = 32767.0F;
    static final float SPEECH_MIN = -32768.0F;

    // -------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------

    Decoder() {
        decode_predictor = new PF();
        decode_prevLSPFreq = new float[10];
        decode_scaledLSPFreq = new float[10];
        postFilter_ast = new float[2];
        postFilter_newpowerin = new float[49];
        postFilter_newpowerout = new float[49];
        postFilter_pf = new PF();
        postFilter_rcexp2 = new float[10];
        postFilter_zf = new ZF();
        postFilter_zf1 = new ZF1();

        // reset needs the arrays and filters created above, because it copies into
        // decode_scaledLSPFreq and clears each filter's memory.
        reset();
    }

    // -------------------------------------------------------------------
    // decode(byte[], int, short[], int)
    // -------------------------------------------------------------------

    void decode(byte[] inputBuf,
                int inputOff,
                short[] outputBuf,
                int outputOff) {
        float[] acBuf = decode_acBuf;
        float[] excitation = decode_excitation;
        float[] lspFreq = decode_lspFreq;
        PF predictor = decode_predictor;
        float[] prevLSPFreq = decode_prevLSPFreq;
        float[] scaledLSPFreq = decode_scaledLSPFreq;

        // The frame's bytes are handed to unpack before any table lookup; the loops below then
        // index the tables with lspi, sci, sgi, adi and agi.
        unpack(inputBuf, inputOff);

        int i;

        // The last frame's values move to prevLSPFreq before the new ones are looked up and
        // divided by 8000, so each frame interpolates from the one before; after reset that is
        // InitLSPFreq.
        for (i = 0; i < 10; i++) {
            prevLSPFreq[i] = scaledLSPFreq[i];
            scaledLSPFreq[i] = LspFreqTbl[lspi[i]][i] / 8000.0F;
        }

        for (int subframeIdx = 0; subframeIdx < 4; subframeIdx++) {
            // The offset falls as the index rises: an sci of 511 gives 0 and an sci of 0 gives
            // 1022, so the 48 reads reach as far as SCodebook[1069].
            int sCodeOff = 2 * (511 - sci[subframeIdx]);
            float sGain = SGainTbl[sgi[subframeIdx]];

            for (i = 0; i < 48; i++) {
                excitation[i] = sGain * SCodebook[i + sCodeOff];
            }

            float aDelay = ADelayTbl[adi[subframeIdx]];
            float aGain = AGainTbl[agi[subframeIdx]];

            updateACB(aDelay, aGain, acBuf, excitation);

            //  Interpolate LSP frequencies between previous and current frame
            for (i = 0; i < 10; i++) {
                // The weights always sum to 8: subframe 0 uses 7/8 previous and 1/8 current, then
                // 5/8 and 3/8, then 3/8 and 5/8, and finally 1/8 previous and 7/8 current.
                lspFreq[i] = ((7 - 2 * subframeIdx) * prevLSPFreq[i]
                              + (1 + 2 * subframeIdx) * scaledLSPFreq[i]) / 8;
            }

            lsptopc(lspFreq, predictor.getCoeffs());
            predictor.filter(48, excitation);
            postFilter(predictor.getCoeffs(), excitation);

            for (i = 0; i < 48; i++) {
                if (excitation[i] < SPEECH_MIN) {
                    excitation[i] = SPEECH_MIN;
                } else if (excitation[i] > SPEECH_MAX) {
                    excitation[i] = SPEECH_MAX;
                }

                // Adding 0.5 with the sample's sign and then truncating toward zero rounds halves
                // away from zero, so 2.5 becomes 3 and -2.5 becomes -3. The clamp above keeps
                // 32767.5 inside the short range.
                outputBuf[48 * subframeIdx + i + outputOff] =
                    (short) (int) (excitation[i] +
                                   (excitation[i] < 0 ? -0.5 : 0.5));
            }
        }
    }

    // -------------------------------------------------------------------
    // postFilter(float[], float[])
    // -------------------------------------------------------------------

    void postFilter(float[] fci, float[] speech) {
        final float Alpha = (float) 0.8;
        final float Beta = (float) 0.5;
        final double TC = (double) 1.0 / 100;   //  Power smoothing factor
        final double TC_c = (double) 1.0 - TC;

        float[] ast = postFilter_ast;
        float[] newpowerin = postFilter_newpowerin;
        float[] newpowerout = postFilter_newpowerout;
        PF pf = postFilter_pf;
        float[] rcexp2 = postFilter_rcexp2;
        ZF zf = postFilter_zf;
        ZF1 zf1 = postFilter_zf1;

        // Slot 0 carries the last smoothed input power from the previous subframe. The 49 slots
        // hold that value plus one value per sample, each computed as p = 0.99·p + 0.01·s².
        newpowerin[0] = postFilter_powerin;

        int i;

        for (i = 0; i < 48; i++) {
            float sample = speech[i];

            if (sample < SPEECH_MIN) {
                sample = SPEECH_MIN;
                speech[i] = sample;
            } else if (sample > SPEECH_MAX) {
                sample = SPEECH_MAX;
                speech[i] = sample;
            }

            newpowerin[i + 1] = (float) (TC_c * newpowerin[i]
                                         + TC * sample * sample);
        }

        postFilter_powerin = newpowerin[48];

        expandBandwidth(Beta, fci, zf.getCoeffs());
        expandBandwidth(Alpha, fci, pf.getCoeffs());

        zf.filter(48, speech);
        pf.filter(48, speech);
        pctorc(pf.getCoeffs(), rcexp2);

        // The last stage's coefficients are 1 and -0.5 times pctorc's first value when that value
        // is positive, and otherwise 0. For example, an rcexp2[0] of 0.6 gives 1 and -0.3.
        ast[0] = 1;
        ast[1] = (float) (rcexp2[0] > 0 ? -0.5 * rcexp2[0] : 0);

        zf1.setCoeffs(ast);

        zf1.filter(48, speech);

        newpowerout[0] = postFilter_powerout;

        for (i = 0; i < 48; i++) {
            newpowerout[i + 1] = (float) (TC_c * newpowerout[i]
                                          + TC * speech[i] * speech[i]);
        }

        postFilter_powerout = newpowerout[48];

        //  Scale output to match the input power
        for (i = 0; i < 48; i++) {
            // Each sample is scaled by the square root of smoothed input power over smoothed
            // output power, so a sample whose output power is 1/4 of its input power is doubled. A
            // zero output power leaves the sample unscaled and avoids dividing by zero.
            if (newpowerout[i + 1] > 0) {
                speech[i] *= (float) Math.sqrt(newpowerin[i + 1]
                                               / newpowerout[i + 1]);
            }
        }
    }

    // -------------------------------------------------------------------
    // reset()
    // -------------------------------------------------------------------

    void reset() {
        // prevLSPFreq needs no clearing, because decode overwrites it from decode_scaledLSPFreq
        // before reading it.
        resetBase();

        zeroArray(decode_acBuf);
        decode_predictor.zeroMemory();
        System.arraycopy(InitLSPFreq, 0,
                         decode_scaledLSPFreq, 0, InitLSPFreq.length);
        postFilter_pf.zeroMemory();
        postFilter_powerin = 0;
        postFilter_powerout = 0;
        postFilter_zf1.zeroMemory();
        postFilter_zf.zeroMemory();
    }

    // ===================================================================
    // Members
    // ===================================================================

    //  Decoder:

    float[] decode_acBuf = new float[195];
    float[] decode_excitation = new float[48];
    float[] decode_lspFreq = new float[10];
    PF decode_predictor;
    float[] decode_prevLSPFreq;
    float[] decode_scaledLSPFreq;

    //  Post-filter:

    float[] postFilter_ast;
    float[] postFilter_newpowerin;
    float[] postFilter_newpowerout;
    PF postFilter_pf;
    float[] postFilter_rcexp2;
    /**
     * Smoothed power carried from one subframe to the next; reset sets both values to 0.
     */
    float postFilter_powerin;
    float postFilter_powerout;
    ZF postFilter_zf;
    ZF1 postFilter_zf1;
}
