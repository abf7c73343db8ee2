/*
 * Decodes one encoded frame per decode call into 192 samples, built as four subframes of 48. Each
 * call unpacks the frame, looks up codebook, gain and delay tables, builds an excitation, passes
 * it through the predictor and then postFilter, and writes clamped, rounded samples. The previous
 * frame's LSP frequencies, the filter memories and the two smoothed power levels carry over
 * between calls, so frames must be decoded in stream order, with reset between unrelated streams.
 */
package com.dormelio.groupware.audio.module.ecelp;

public class Decoder extends Base {
    float[] decode_acBuf;
    float[] decode_excitation;
    float[] decode_lspFreq;
    PF decode_predictor;
    float[] decode_prevLSPFreq;
    float[] decode_scaledLSPFreq;
    float[] postFilter_ast;
    float postFilter_powerin;
    float[] postFilter_newpowerin;
    float postFilter_powerout;
    float[] postFilter_newpowerout;
    PF postFilter_pf;
    float[] postFilter_rcexp2;
    ZF postFilter_zf;
    ZF1 postFilter_zf1;
    static final float SPEECH_MAX = 32767.0F;
    static final float SPEECH_MIN = -32768.0F;

    /**
     * Allocates every working buffer once so that decode allocates nothing per frame, then calls
     * reset so that scaledLSPFreq starts from InitLSPFreq.
     */
    Decoder() {
        super();
        this.decode_acBuf = new float[195];
        this.decode_excitation = new float[48];
        this.decode_lspFreq = new float[10];
        this.decode_predictor = new PF();
        this.decode_prevLSPFreq = new float[10];
        this.decode_scaledLSPFreq = new float[10];
        this.postFilter_ast = new float[2];
        this.postFilter_newpowerin = new float[49];
        this.postFilter_newpowerout = new float[49];
        this.postFilter_pf = new PF();
        this.postFilter_rcexp2 = new float[10];
        this.postFilter_zf = new ZF();
        this.postFilter_zf1 = new ZF1();
        this.reset();
    }

    /**
     * Writes speechBuf[speechOff] through speechBuf[speechOff + 191], and reads the lspi, sci,
     * sgi, adi and agi fields after unpack has run.
     */
    void decode(final byte[] encodingBuf, final int encodingOff, final short[] speechBuf, final int speechOff) {
        final float[] acBuf = this.decode_acBuf;
        final float[] excitation = this.decode_excitation;
        final float[] lspFreq = this.decode_lspFreq;
        final PF predictor = this.decode_predictor;
        final float[] prevLSPFreq = this.decode_prevLSPFreq;
        final float[] scaledLSPFreq = this.decode_scaledLSPFreq;
        this.unpack(encodingBuf, encodingOff);
        int i;
        // Copying the old scaledLSPFreq before overwriting it keeps the previous frame's values
        // for interpolation; the new table values are divided by 8000.
        for (i = 0; i < 10; ++i) {
            prevLSPFreq[i] = scaledLSPFreq[i];
            scaledLSPFreq[i] = (float) Base.LspFreqTbl[this.lspi[i]][i] / 8000;
        }
        for (int subframeIdx = 0; subframeIdx < 4; ++subframeIdx) {
            // The offset steps by two per index and counts down: sci 511 gives offset 0, and sci 0
            // gives 1022.
            final int sCodeOff = 2 * (511 - this.sci[subframeIdx]);
            final float sGain = Base.SGainTbl[this.sgi[subframeIdx]];
            for (i = 0; i < 48; ++i) {
                excitation[i] = sGain * Base.SCodebook[i + sCodeOff];
            }
            final float aDelay = Base.ADelayTbl[this.adi[subframeIdx]];
            final float aGain = Base.AGainTbl[this.agi[subframeIdx]];
            this.updateACB(aDelay, aGain, acBuf, excitation);
            // Blends the old and new LSPs with weights (7,1), (5,3), (3,5) and (1,7), each pair
            // over 8, for subframes 0 to 3; for example, prev 0.2 and new 0.4 give 0.225 in
            // subframe 0.
            for (i = 0; i < 10; ++i) {
                lspFreq[i] = (((8 - 2 * subframeIdx) - 1) * prevLSPFreq[i] + (2 * subframeIdx + 1) * scaledLSPFreq[i]) / 8;
            }
            lsptopc(lspFreq, predictor.getCoeffs());
            predictor.filter(48, excitation);
            this.postFilter(predictor.getCoeffs(), excitation);
            // Clamps each sample to the 16-bit range, then rounds half away from zero because the
            // short cast truncates: 2.5 becomes 3 and -2.5 becomes -3.
            for (i = 0; i < 48; ++i) {
                if (excitation[i] < -32768.0F) {
                    excitation[i] = -32768.0F;
                }
                else if (excitation[i] > 32767.0F) {
                    excitation[i] = 32767.0F;
                }
                speechBuf[48 * subframeIdx + i + speechOff] = (short)(excitation[i] + ((excitation[i] < 0) ? -0.5 : 0.5));
            }
        }
    }

    /**
     * Filters speech in place, then rescales each sample so that its smoothed power follows the
     * smoothed power of the input.
     */
    void postFilter(final float[] fci, final float[] speech) {
        final float[] ast = this.postFilter_ast;
        final float[] newpowerin = this.postFilter_newpowerin;
        final float[] newpowerout = this.postFilter_newpowerout;
        final PF pf = this.postFilter_pf;
        final float[] rcexp2 = this.postFilter_rcexp2;
        final ZF zf = this.postFilter_zf;
        final ZF1 zf1 = this.postFilter_zf1;
        // Index 0 seeds the running input power from the last call; each later index is 99% of the
        // previous value plus 1% of the squared clamped sample.
        newpowerin[0] = this.postFilter_powerin;
        for (int i = 0; i < 48; ++i) {
            float sample = speech[i];
            if (sample < -32768.0F) {
                speech[i] = -32768.0F;
                sample = -32768.0F;
            }
            else if (sample > 32767.0F) {
                speech[i] = 32767.0F;
                sample = 32767.0F;
            }
            newpowerin[i + 1] = (float)(0.99 * newpowerin[i] + 0.01 * sample * sample);
        }
        this.postFilter_powerin = newpowerin[48];
        // zf gets fci expanded with factor 0.5 and pf gets it expanded with 0.8, and speech passes
        // through zf and then pf.
        Base.expandBandwidth(0.5f, fci, zf.getCoeffs());
        Base.expandBandwidth(0.8f, fci, pf.getCoeffs());
        zf.filter(48, speech);
        pf.filter(48, speech);
        pctorc(pf.getCoeffs(), rcexp2);
        // The zf1 pair uses rcexp2[0] only when it is positive, so 0.4 gives {1, -0.2}, and any
        // other value gives {1, 0}.
        ast[0] = 1.0f;
        ast[1] = (float)((rcexp2[0] > 0) ? (-0.5 * rcexp2[0]) : 0.0);
        zf1.setCoeffs(ast);
        zf1.filter(48, speech);
        newpowerout[0] = this.postFilter_powerout;
        for (int i = 0; i < 48; ++i) {
            newpowerout[i + 1] = (float)(0.99 * newpowerout[i] + 0.01 * speech[i] * speech[i]);
        }
        this.postFilter_powerout = newpowerout[48];
        // The gain is sqrt(input power / output power) per sample, so 4 over 1 doubles the sample;
        // zero output power leaves the sample unscaled and avoids a division by zero.
        for (int i = 0; i < 48; ++i) {
            if (newpowerout[i + 1] > 0.0) {
                speech[i] *= (float)Math.sqrt(newpowerin[i + 1] / newpowerout[i + 1]);
            }
        }
    }

    /**
     * Clears all state carried between frames; the LSP history restarts at InitLSPFreq rather than
     * at zeros.
     */
    void reset() {
        this.resetBase();
        Base.zeroArray(this.decode_acBuf);
        this.decode_predictor.zeroMemory();
        System.arraycopy(Base.InitLSPFreq, 0, this.decode_scaledLSPFreq, 0, Base.InitLSPFreq.length);
        this.postFilter_pf.zeroMemory();
        this.postFilter_powerin = 0.0f;
        this.postFilter_powerout = 0.0f;
        this.postFilter_zf1.zeroMemory();
        this.postFilter_zf.zeroMemory();
    }
}
