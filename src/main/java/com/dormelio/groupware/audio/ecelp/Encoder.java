package com.dormelio.groupware.audio.ecelp;

/**
 * CELP encoder.
 */
public class Encoder extends Base
{
    /**
     * Float multiplier for a gamma of 0.8.
     */
    static final float Gamma2 = (float)0.8;

    /**
     * Number of top stochastic codebook correlations kept as candidates.
     */
    static final int TACCnt = 10;

    /**
     * An integer value for <code>2 ^ 28</code>
     */
    static final int TwoTo28 = 0x10000000;

    /**
     * A floating point value for <code>2 ^ 32</code>
     */
    static final float TwoTo32 = (float)0x100000000L;

    /**
     * Unquantized predictor coefficents - used by {@link #encode encode()}
     */
    float[] encode_fpc;

    /**
     * Hamming window and the {@link ZF2 zero} and {@link PF2 pole} filters
     * of the high-pass pre-filter - used by {@link #encode encode()}.
     */
    float[] encode_hamw;
    PF2 encode_hppf;
    ZF2 encode_hpzf;

    /**
     * Interpolated LSP frequencies - used by {@link #encode encode()}.
     */
    float[] encode_lspFreq;

    /**
     * New and old frames' LSP frequencies - used by {@link #encode encode()}.
     */
    float[] encode_newLSPFreq;
    float[] encode_prevLSPFreq;

    /**
     * Old speech buffer - used by {@link #encode encode()}.
     */
    float[] encode_sold;

    /**
     * Predictor coefficients for each sub-frame - passed to
     * {@link #encodeSubframe encodeSubframe()}.
     */
    float[] encode_spc;

    /**
     * New speech buffer - used by {@link #encode encode()}.
     */
    float[] encode_snew;

    /**
     * Speech samples of each of the four sub-frames - used
     * by {@link #encode encode()}.
     */
    float[][] encode_ssub;

    /**
     * Working buffers used by {@link #encodeSubframe encodeSubframe()}.
     */
    float[] encodeSubframe_acBuf;
    float[] encodeSubframe_e0;
    float[] encodeSubframe_e1;

    /**
     * Filters used by {@link #encodeSubframe encodeSubframe()}.
     */
    PF encodeSubframe_predictor;
    float[] encodeSubframe_predictorMemSave;
    PF encodeSubframe_pwpf;
    float[] encodeSubframe_pwpfMemSave;
    ZF encodeSubframe_pwzf;
    float[] encodeSubframe_pwzfMemSave;
    float[] encodeSubframe_fctemp;

    /**
     * Impulse response of the weighting pole filter - used by
     * {@link #encodeSubframe encodeSubframe()} and {@link #searchACB
     * searchACB()}.
     */
    float[] encodeSubframe_h;

    /**
     * Stochastic codebook excitation - used by {@link #encodeSubframe
     * encodeSubframe()} and {@link #searchSCB searchSCB()}.
     */
    float[] encodeSubframe_v;

    /**
     * Working buffers used by {@link #searchACB searchACB()}.
     */
    float[] searchACB_gain;
    float[] searchACB_match;
    float[] searchACB_y;
    float[] searchACB_y2;

    /**
     * Working buffers used by {@link #searchSCB searchSCB()}.
     */
    float[] searchSCB_cor;
    float[] searchSCB_topAbsCor;
    int[] searchSCB_topAbsCorLoc;
    float[] searchSCB_y;
    float[] searchSCB_z;

    /**
     * A reverse index to {@link #ADelayTbl ADelayTbl[]} that can be used to
     * convert an integer "delay" value to its corresponding index within the
     * table.
     */
    static int[] intADelayIdx = new int[148];


    static {
        /*
         * Table indexed by the delay value expressed as an int, mapping
         * each integer delay back to its index in ADelayTbl.  Entries for
         * delays not in the table are -1.
         */
        for (int intTblIdx = 0; intTblIdx < intADelayIdx.length; intTblIdx++)
            intADelayIdx[intTblIdx] = -1;

        // Only whole-number delays get a reverse entry; fractional delays leave their slot at -1.
        // Every whole-number delay in ADelayTbl must be below 148, the length of intADelayIdx, or
        // this loop throws.
        for (int tblIdx = 0; tblIdx < ADelayTbl.length; tblIdx++) {
            int intEntry = (int)ADelayTbl[tblIdx];
            if (ADelayTbl[tblIdx] == intEntry)
                intADelayIdx[intEntry] = tblIdx;
        }
    }

    /**
     * Instantiate an encoder.
     */
    Encoder() {
        // Instantiate buffes and filter objects.
        encode_fpc = new float[11];
        encode_hamw = new float[160];
        encode_hppf = new PF2();
        encode_hpzf = new ZF2();
        encode_lspFreq = new float[10];
        encode_newLSPFreq = new float[11];
        encode_prevLSPFreq = new float[10];
        encode_snew = new float[160];
        encode_sold = new float[160];
        encode_spc = new float[11];
        encode_ssub = new float[4][40];
        // acBuf holds 147 samples of past excitation followed by the 40-sample current code
        // vector, which the searches read from index 147 on.
        encodeSubframe_acBuf = new float[187];
        encodeSubframe_e0 = new float[40];
        encodeSubframe_e1 = new float[40];
        encodeSubframe_fctemp = new float[11];
        encodeSubframe_h = new float[40];
        encodeSubframe_predictor = new PF();
        encodeSubframe_predictorMemSave = new float[11];
        encodeSubframe_pwpf = new PF();
        encodeSubframe_pwpfMemSave = new float[11];
        encodeSubframe_pwzf = new ZF();
        encodeSubframe_pwzfMemSave = new float[11];
        encodeSubframe_v = new float[40];
        // One gain and match slot per adaptive delay index, matching the 256-index absolute search
        // limit in searchACB.
        searchACB_gain = new float[256];
        searchACB_match = new float[256];
        searchACB_y = new float[40];
        searchACB_y2 = new float[40];
        // Room for one correlation per codeword when odd subframes search the full 512-entry
        // codebook.
        searchSCB_cor = new float[512];
        searchSCB_topAbsCor = new float[TACCnt];
        searchSCB_topAbsCorLoc = new int[TACCnt];
        searchSCB_y = new float[40];
        searchSCB_z = new float[40];

        // Initialize the various filter coefficents and other buffers.
        float hppfCoeffs [] = { (float)1.0
                              , (float)-1.889033
                              , (float)0.8948743
                              };
        float hpzfCoeffs [] = { (float)0.946
                              , (float)-1.892
                              , (float)0.946
                              };

        // setCoeffs copies, so the local coefficient arrays are not kept. PF2 reads only coeffs[1]
        // and coeffs[2], so the leading 1.0 of the pole set is never used.
        encode_hppf.setCoeffs(hppfCoeffs);
        encode_hpzf.setCoeffs(hpzfCoeffs);
        initHammingWindow(160, encode_hamw);

        // Finish up with a reset
        reset();
    }

    /**
     * Compute the dot product of two float arrays.  This implementation uses
     * loop unrolling.
     *
     * @param   n
     *          Number of elements to include in the computation.  Only the
     *          first <code>n</code> elements in each array are used.
     * @param   u
     *          First array to include.
     * @param   v
     *          Second array to include.
     *
     * @return  The dot product of <code>u[]</code> and <code>v[]</code>.
     */
    static float dotProduct(int n, float[] u, float[] v)
    {
        // First take care of remaining values so the loop unrolling is is able
        // to work in multiples of 4.
        float dotProd = 0;
        // Peel off the n mod 4 trailing elements first so the unrolled loop only sees multiples of
        // 4. For n = 7, indices 6, 5 and 4 are added here and 0 to 3 in one unrolled step; n = 40
        // skips this loop. n <= 0 returns 0.
        while (n > 0 && (n & 0x3) != 0) {
            --n;
            dotProd += u[n] * v[n];
        }

        // Perform the unwound loop.
        while (n > 0) {
            // n stays a multiple of 4, so it reaches exactly 0 and no index goes negative.
            n -= 4;
            dotProd += u[n + 3] * v[n + 3]
                     + u[n + 2] * v[n + 2]
                     + u[n + 1] * v[n + 1]
                     + u[n] * v[n];
        }

        return dotProd;
    }

    /**
     * Encode a frame of 160 16-bit signed linear (short) samples into the
     * output buffer.
     *
     * @param   speechBuf
     *          Buffer containing 16-bit signed, linear samples of speech data.
     * @param   speechOff
     *          Offset in <code>speechBuf[]</code> at which the first sample to
     *          be encoded is located.
     * @param   encodingBuf
     *          Output buffer containing 8-bit signed values.
     * @param   encodingOff
     *          Offset in <code>encodingBuf[]</code> at which the first byte of
     *          the returned array is to be stored.
     */
    void encode(short[] speechBuf, int speechOff, byte[] encodingBuf, int encodingOff)
    {
        // Local copies of the instance members
        float Omega = 0.994127F;
        float[] fpc = encode_fpc;
        float[] hamw = encode_hamw;
        PF2 hppf = encode_hppf;
        ZF2 hpzf = encode_hpzf;
        float[] lspFreq = encode_lspFreq;
        float[] newLSPFreq = encode_newLSPFreq;
        float[] prevLSPFreq = encode_prevLSPFreq;
        float[] snew = encode_snew;
        float[] sold = encode_sold;
        float[] spc = encode_spc;
        float[][] ssub = encode_ssub;

        int sampleIdx;

        // The encoder processes a frame of 160 speech samples and produces
        // a set of parameters to be transmitted to the decoder. The frame
        // is segmented into four 40 sample subframes.

        // The first two subframes take the second half of the previous
        // frame's preprocessed speech.

        // (1) Frame pre-process
        // Copy the input speech into the new speech buffer.
        for (sampleIdx = 0; sampleIdx < 160; sampleIdx++)
            snew[sampleIdx] = speechBuf[sampleIdx + speechOff];

        // a) High Pass Filter
        hpzf.filter(160, snew);
        // The zero and pole halves each keep their own memory across calls, so filtering runs on
        // continuously from frame to frame; reset() clears both.
        hppf.filter(160, snew);

        // Copy sub-frame signals to our buffer for processing.
        for (sampleIdx = 0; sampleIdx < 80; sampleIdx++) {

            // Subframes 0 and 1 come from the second half of the previous frame and subframes 2
            // and 3 from the first half of this one, so the coded speech lags the input by 80
            // samples. For sampleIdx 45: ssub[1][5] = sold[125] and ssub[3][5] = snew[45].
            ssub[sampleIdx / 40] [sampleIdx % 40]
            = sold[sampleIdx + 80]; // Buffer the high-pass filtered speech

            ssub[sampleIdx / 40 + 2] [sampleIdx % 40]
            = snew[sampleIdx];              // Sub-frame signal is new samples
        }

        // b) Calculate the Autocorrelations
        if (!analAutocor(Omega, snew, hamw, fpc)) {

            // If analAutocor failed to find a valid spectrum, zero the
            // coefficient array (the first is unity by definition).

            fpc[0] = (float)1.0;
            // Falls back to a flat spectrum, [1, 0, ..., 0], so the LSP conversion still gets
            // usable coefficients.
            for (sampleIdx = 1; sampleIdx <= 10; sampleIdx++)
                fpc[sampleIdx] = (float)0.0;
        }

        // c) LPC to LSP Conversion
        pctolsp(fpc, newLSPFreq);

        // d) Quantize LSP Parameters
        this.quantizeLSPFreqs(newLSPFreq, lspi);

        // Process the 4 sub-frames
        for (int subframeIdx = 0; subframeIdx < 4; subframeIdx++) {

            // e) Interpolate LSPs
            // Interpolate the next subframe's LSP frequencies between the
            // received (old) and new frames' LSPs (weighted at 1/8).
            for (sampleIdx = 0; sampleIdx < 10; sampleIdx++)
                lspFreq[sampleIdx]
                    = ((7 - (2 * subframeIdx)) * prevLSPFreq[sampleIdx]
                        + (1 + (2 * subframeIdx)) * newLSPFreq[sampleIdx]) / 8;

            // Convert the subframe's LSP frequencies to predictor coefficients
            // and encode the subframe's speech.
            lsptopc(lspFreq, spc);
            // The interpolation above weights old and new LSPs 7:1, 5:3, 3:5 and 1:7 over the four
            // subframes, always summing to 8. Subframes must run in order: filter memories, acBuf
            // and the previous subframe's adi carry from one to the next. prevLSPFreq and sold are
            // overwritten only after this loop because it still reads the old values.
            encodeSubframe(subframeIdx, ssub[subframeIdx], spc);
        }

        // New previous frame lsp's
        System.arraycopy(newLSPFreq, 0, prevLSPFreq, 0, 10);

        // New old buffer for next time
        System.arraycopy(snew, 0, sold, 0, 160);

        // Pack the encoding to the specified output buffer.
        this.pack(encodingBuf, encodingOff);
    }

    /**
     * Helper routine to encode a subframe. The subframe is analyzed, a code vector is found,
     * the forward predictor memories are reconstructed, and the target is formed for the next
     * subframe's search.
     *
     * @param   subframeIdx The subframe index for the subframe to be encoded.
     * @param   s           Original speech values - this section of the buffer is
     *                      one subframe in length.
     * @param   pc          The predictor coefficients for the sub-frame.
     */
    void encodeSubframe(int subframeIdx, float[] s, float[] pc)
    {
        // Local copy of instance data
        float[] acBuf = encodeSubframe_acBuf;
        float[] e0 = encodeSubframe_e0;
        float[] e1 = encodeSubframe_e1;
        float[] h = encodeSubframe_h;
        PF predictor = encodeSubframe_predictor;
        float[] predictorMemSave = encodeSubframe_predictorMemSave;
        PF pwpf = encodeSubframe_pwpf;
        float[] pwpfMemSave = encodeSubframe_pwpfMemSave;
        ZF pwzf = encodeSubframe_pwzf;
        float[] pwzfMemSave = encodeSubframe_pwzfMemSave;
        float[] v = encodeSubframe_v;

        // (2) Save filter memories

        System.arraycopy(predictor.getMemory(), 0, predictorMemSave, 0, 11);
        System.arraycopy(pwpf.getMemory(), 0, pwpfMemSave, 0, 11);
        System.arraycopy(pwzf.getMemory(), 0, pwzfMemSave, 0, 11);

        // (3) Get LPC Excitation
        // Filter a zero signal (0-ing is easier than allocating a new buffer)
        zeroArray(e0);
        // Filtering zeros through the predictor gives only the ringing of the previous subframe's
        // memory, which is then subtracted from the speech.
        predictor.setCoeffs(pc);
        predictor.filter(40, e0);    // Filter through predictor.

        // New excitation is the original signal less the above filtered signals.
        for (int sampleIdx = 0; sampleIdx < 40; sampleIdx++)
            e0[sampleIdx] = s[sampleIdx] - e0[sampleIdx];

        // (4) Weighted LPC Excitation
        // Set the zero filter's coefficients to the predictor coefficents.
        pwzf.setCoeffs(pc);
        // Filter excitation.
        pwzf.filter(40, e0);

        // Expand the predictor's bandwidth (gamma 0.8) directly into the
        // pole filter's coefficients.
        expandBandwidth(Gamma2, pc, pwpf.getCoeffs());
        // Filter the excitation (again)
        pwpf.filter(40, e0);

        // Simple impulse response
        // Calculate the impulse response of the predict weight pole filter
        zeroArray(h);
        // Unit impulse. With pwpf memory zeroed, h depends only on the bandwidth-expanded
        // coefficients, which expandBandwidth wrote straight into pwpf's live coefficient array.
        h[0] = (float)1.0;
        // And zero PWPF memory
        pwpf.zeroMemory();
        // Then filter the impulse.
        pwpf.filter(40, h);

        // (5) Adaptive Codeword Search
        predictor.setMemory(predictorMemSave);  // Restore the predictor's filter history
        pwpf.setMemory(pwpfMemSave);    // Restore the Predict Weight Pole's History
        pwzf.setMemory(pwzfMemSave);    // Restore the Predict Weight Zero's history
        // searchACB sets adi and agi for this subframe and leaves the gain-scaled adaptive code
        // vector in e1.
        searchACB(subframeIdx, e0, h, acBuf, e1);

        // (6) Stochastic Codeword Search
        // Filter the ACB output (re-using the e1 sample)
        predictor.filter(40, e1);
        // Rebuild the excitation's "error signal" less the above value and re-filter.
        for (int sampleIdx = 0; sampleIdx < 40; sampleIdx++)
            e1[sampleIdx] = s[sampleIdx] - e1[sampleIdx];
        pwzf.filter(40, e1);

        // (7) SCB Target Deviser
        pwpf.filter(40, e1);
        // Estimate the energy ratio of the excitation to the calculated error signal.
        float e0Eng = dotProduct(40, e0, e0);
        float ccor = dotProduct(40, e0, e1);

        // If e0 is all zeros, both its energy and the correlation are 0, so skipping the division
        // leaves ccor at 0 and scale drops to the 0.2 floor.
        if (e0Eng != 0)
            ccor /= e0Eng;

        // Scale is the square root of the normalized cross-correlation, floored at 0.2. Above 0.9
        // it is boosted by 1.4, so 0.95 becomes 1.33; values from 0.2 to 0.9 pass unchanged.
        float scale = (float)Math.sqrt(Math.abs(ccor));
        if (scale < 0.2f)
            scale = 0.2f;
        else if (scale > 0.9f)
            scale *= 1.4f;

        // searchSCB sets sci and sgi and writes the gain-scaled stochastic codeword into v.
        searchSCB(subframeIdx, scale, e1, h, v);

        // (8) Memory Update Reconstruction
        // Update the ACB and copy the info from Old ACB info to NewACB
        float aDelay = ADelayTbl[adi[subframeIdx]];
        float aGain = AGainTbl[agi[subframeIdx]];
        updateACB(aDelay, aGain, acBuf, v);

        // (9) Reexecute the reconstructed speech Run-up.
        predictor.setMemory(predictorMemSave);  // Restore the predictor's filter history
        pwpf.setMemory(pwpfMemSave);    // Restore the Predict Weight Pole's History
        pwzf.setMemory(pwzfMemSave);    // Restore the Predict Weight Zero's history
        predictor.filter(40, v);
        // v, run through the predictor, stands in for the reconstructed speech. The weighting
        // filters then advance on its error, leaving the memories the next subframe starts from.
        for (int sampleIdx = 0; sampleIdx < 40; sampleIdx++)
            e0[sampleIdx] = s[sampleIdx] - v[sampleIdx];

        pwzf.filter(40, e0);
        pwpf.filter(40, e0);
    }

    /**
     * Reset the encoder to its initial state.
     */
    void reset()
    {
        super.resetBase();

        // Zero all of the filter memories.
        encode_hppf.zeroMemory();
        encode_hpzf.zeroMemory();

        // The first frame after a reset interpolates its LSPs from the fixed InitLSPFreq set.
        System.arraycopy(InitLSPFreq, 0, encode_prevLSPFreq, 0, 10);

        // A zero old buffer makes subframes 0 and 1 of the first frame silence.
        zeroArray(encode_sold);

        // Clear the adaptive codebook buffer.
        zeroArray(encodeSubframe_acBuf);

        // Zero the filter memories.
        encodeSubframe_predictor.zeroMemory();
        encodeSubframe_pwpf.zeroMemory();
        encodeSubframe_pwzf.zeroMemory();
    }

    /**
     * Encode a subframe using the ACB (adaptive codebook).
     *
     * @param   subframeIdx
     *          The subframe index for the subframe to be encoded.
     * @param   e
     *          Target signal (filtered pitch prediction error).
     * @param   h
     *          Weighting filter impulse response.
     * @param   acBuf
     *          The adaptive codebook information.
     * @param   v
     *          An output array that will include the adaptive codebook
     *          excitation.  Must be 40 samples in length.
     */
    void searchACB(int subframeIdx, float[] e, float[] h, float[] acBuf, float[] v)
    {
        // Local limits
        final int ADI_ABS_LIM = 256;
        // ADI_REL_LIM sets the width of the window searched on odd subframes.
        final int ADI_REL_LIM = 64;
        // The impulse response is truncated to its first IRLen taps in every convolution below.
        final int IRLen = 20;

        // Local references to the working buffers.
        float[] gain = searchACB_gain;
        float[] match = searchACB_match;
        float[] y = searchACB_y;
        float[] y2 = searchACB_y2;

        /*
         * This section is supposed to find the optimal adi and corresponding
         * gain that minimize the squared error between the original and
         * weighted excitation,  e[].
         */

        int aDelayIdx0;
        int aDelayIdx1;

        // Even subframes search all 256 delay indices. Odd ones search a 64-index window from prev
        // - 31 to prev + 32, shifted to stay within 0..255. For prev = 100 that is 69..132; prev =
        // 10 gives 0..63; prev = 240 gives 192..255.
        if (subframeIdx % 2 == 0) {
            aDelayIdx0 = 0;
            aDelayIdx1 = ADI_ABS_LIM - 1;
        } else {
            aDelayIdx0 = adi[subframeIdx - 1] - ADI_REL_LIM / 2 + 1;
            aDelayIdx1 = adi[subframeIdx - 1] + ADI_REL_LIM / 2;
            if (aDelayIdx0 < 0) {
                aDelayIdx0 = 0;
                aDelayIdx1 = ADI_REL_LIM - 1;
            }
            if (aDelayIdx1 > ADI_ABS_LIM - 1) {
                aDelayIdx1 = ADI_ABS_LIM - 1;
                aDelayIdx0 = ADI_ABS_LIM - ADI_REL_LIM;
            }
        }

        // Coarse search over the integer delays in range
        int intMaxADelayIdx = aDelayIdx0;
        // Every computed match is at least 0, so the first integer delay always displaces this -1.
        // If no integer delay lies in the window, the index stays at aDelayIdx0.
        float maxMatchIntDelay = (float)-1.0;
        int firstCalc = 1;      // Flag indicating whether initial calculations are needed.

        for (int aDelayIdx = aDelayIdx0; aDelayIdx <= aDelayIdx1; aDelayIdx++) {

            float ccor;     // Cross-correlation of target error signal with y.
            float eng;      // Energy in the matched (wghted & conv) code vector.

            float d = ADelayTbl[aDelayIdx];
            // Fractional delays are skipped here and only examined in the refinement around the
            // best integer delay.
            int dIdx = (int)d;
            if (d != dIdx)
                continue;

            // Match only integer delay values.  The fractional delays are
            // done separately.
            //
            // The following loops calculate the convolution of the delayed
            // code vector with impulse response h[] over the subframe.
            //
            // Position in acBuf of the sample delayed by dIdx.
            int acOffset = 147 - dIdx;
            if (firstCalc == 1) {
                for (int sampleIdx = 0; sampleIdx < 40; sampleIdx++) {

                    float sum = (float)0.0;
                    // jbeg keeps the read index at or below acOffset + dIdx - 1 = 146, so only
                    // past excitation is used. The repeats of the vector inside the subframe are
                    // added through y2 below.
                    int jbeg = sampleIdx + 1 < dIdx ? 0 : sampleIdx + 1 - dIdx;
                    int jend = sampleIdx + 1 < IRLen ? sampleIdx + 1 : IRLen;
                    for (int j = jbeg; j < jend; j++)
                        sum += h[j] * acBuf[acOffset + sampleIdx  - j];

                    y[sampleIdx] = sum;
                }
                firstCalc = 0;
            } else {
                // Later delays update y with a one-sample shift plus the new oldest sample times
                // h. This holds only if successive integer delays in the table differ by exactly
                // one. Past IRLen the samples just shift, matching the tap truncation.
                for (int sampleIdx = 40 - 1; sampleIdx >= IRLen; sampleIdx--)
                    y[sampleIdx] = y[sampleIdx - 1];

                float xtmp = acBuf[acOffset];
                for (int sampleIdx = IRLen - 1; sampleIdx > 0; sampleIdx--)
                    y[sampleIdx] = y[sampleIdx - 1] + h[sampleIdx] * xtmp;

                // Special case for kmin=0
                y[0] = h[0] * xtmp;
            }

            // Find the inner product between the target signal and filtered code vector; search for the best delay.
            // This part is an attempt to maximize both the correlation
            // with and energy of the matched code vector.
            if (dIdx < 40) {
                // A delay shorter than the 40-sample subframe makes the code vector repeat with
                // period dIdx. A copy of y shifted by dIdx is added, and a second one at 2 * dIdx
                // when dIdx < 20. For dIdx = 15 the copies start at 15 and 30.
                System.arraycopy(y, 0, y2, 0, 40);
                for (int sampleIdx = dIdx; sampleIdx < 40; sampleIdx++)
                    y2[sampleIdx] += y[sampleIdx - dIdx];

                if (dIdx < IRLen)
                    for (int sampleIdx = 2 * dIdx; sampleIdx < 40; sampleIdx++)
                        y2[sampleIdx] += y[sampleIdx - 2 * dIdx];

                ccor = dotProduct(40, y2, e);
                eng = dotProduct(40, y2, y2);
            } else {
                ccor = dotProduct(40, y, e);
                eng = dotProduct(40, y, y);
            }
            // Gain is ccor / eng and match is ccor^2 / eng, so negative correlations rank by
            // magnitude too. A zero-energy y has ccor 0, giving gain and match of 0.
            gain[aDelayIdx] = eng <= (float)0.0 ? ccor : ccor / eng;
            match[aDelayIdx] = ccor * gain[aDelayIdx];

            if (match[aDelayIdx] > maxMatchIntDelay) {
                maxMatchIntDelay = match[aDelayIdx];
                intMaxADelayIdx = aDelayIdx;
            }
        }

        // An attempt to see if there is a better integer delay having negligible impact.
        // It tries integer submultiples of the bestIntDelay.
        if (subframeIdx % 2 == 0) {

            // Runs only on even subframes, where every integer delay was scored above, so match[]
            // is current for any ndi. A submultiple of the best delay replaces it when its match
            // is at least 0.88 of the best.
            float maxSubmultMatch = (float)-1.0;
            int submultMaxADelayIdx = -1;        // Index for the max sub-multiple delay (index within ADelayTbl - nominal - submultiples are integral)
            // For a best delay of 120, divisors k = nr2 down to 2 try 120 / k rounded, such as 60
            // for k = 2 and 40 for k = 3. Only results that are integer table entries count.
            int nr2 = (int)(ADelayTbl[intMaxADelayIdx] / ADelayTbl[0] + 0.5);
            for (int submultDelay = nr2; submultDelay >= 2; submultDelay--) {
                int nd = (int)(ADelayTbl[intMaxADelayIdx] / (float)submultDelay + 0.5);
                int ndi = intADelayIdx[nd];
                if (ndi >= 0 && match[ndi] > maxSubmultMatch) {
                    maxSubmultMatch = match[ndi];
                    submultMaxADelayIdx = ndi;
                }
            }

            float eps = (float)0.88;
            // If no submultiple was found, maxSubmultMatch stays at -1 and fails this test, since
            // the best match is at least 0.
            if (maxSubmultMatch >= eps * maxMatchIntDelay)
                intMaxADelayIdx = submultMaxADelayIdx;
        }

        // Locate the range of delays within 0.5 of the best integer delay,
        // which is searched for a fractional delay.

        int flIdx;      // Index representing the lower trial delay for the search.
        // Widen to every table entry within 0.5 of the best integer delay, staying inside the
        // searched window. This relies on ADelayTbl ascending.
        for (flIdx = intMaxADelayIdx; flIdx > aDelayIdx0; flIdx--)
            if (ADelayTbl[intMaxADelayIdx] - ADelayTbl[flIdx - 1] > (float)0.5)
                break;

        int fhIdx;      // Index representing the higher trial delay for the search.
        for (fhIdx = intMaxADelayIdx; fhIdx < aDelayIdx1; fhIdx++)
            if (ADelayTbl[fhIdx + 1] - ADelayTbl[intMaxADelayIdx] > (float)0.5)
                break;

        // Search for the highest match (gain*corr)
        int maxADelayIdx = intMaxADelayIdx;

        // Begin the search for the possibly fractional delay value.  Loop
        // through each delay from the lower trial index to the higher.
        for (int aDelayIdx = flIdx; aDelayIdx <= fhIdx; aDelayIdx++) {      // Loop through delays
            // Calculate the delayed codebook signal with the current/active delay.
            if (aDelayIdx != intMaxADelayIdx) {

                // Construct a vector matched to the delay.
                getACodeVec8(ADelayTbl[aDelayIdx], acBuf);
                // The convolution below reads the trial vector from acBuf[147] on.
                int acOffset = 147;

                // (h * vn)
                for (int sampleIdx = 0; sampleIdx < 40; sampleIdx++) {

                    float sum = (float)0.0;
                    // Full causal convolution truncated to IRLen taps; unlike the coarse search,
                    // no periodic extension is added.
                    int jend = sampleIdx < IRLen ? sampleIdx + 1 : IRLen;
                    for (int j = 0; j < jend; j++)
                        sum += h[j] * acBuf[ sampleIdx-j + acOffset];

                    y[sampleIdx] = sum;
                }

                // Find the inner product between the target signal and filtered code vector
                // and determine which delay leads to the highest correlation.
                float ccor = dotProduct(40, y, e);
                float eng = dotProduct(40, y, y);

                gain[aDelayIdx] = eng <= (float)0.0 ? ccor : ccor / eng;
                match[aDelayIdx] = ccor * gain[aDelayIdx];
                // Strict comparison keeps the earlier or integer delay on ties.
                if (match[aDelayIdx] > match[maxADelayIdx])
                    maxADelayIdx = aDelayIdx;
            }
        }

        // (i) Determine the best delay (maxADelayIdx), as the one with the largest match
        // Correct adi vector.
        adi[subframeIdx] = maxADelayIdx;
        // (iii) Determine the best adaptive gain and quantize it
        agi[subframeIdx] = quantizeAGain(gain[maxADelayIdx]);

        // Determine the preliminary signal from adaptive codebook for the
        // updating of the ACB in encodeSubframe.
        float d = ADelayTbl[adi[subframeIdx]];
        // The table values are used, so v carries the quantized delay and gain, not the raw
        // optimum.
        float AGain = AGainTbl[agi[subframeIdx]];

        // Construct a vector matched to the full part of the delay.
        getACodeVec40(d, acBuf);
        // Start of the current code vector within acBuf.
        int acOffset = 147;

        // Save scaled code vector in v
        for (int sampleIdx = 0; sampleIdx < 40; sampleIdx++)
            v[sampleIdx] = AGain * acBuf[sampleIdx + acOffset];
    }

    /**
     * Encode a subframe using the SCB (stochastic codebook).
     *
     * @param   subframeIdx
     *          The subframe index for the subframe to be encoded.
     * @param   gainScale
     *          The optimum scaling factor for the SCB gain.
     * @param   e1
     *          The "error signal".  This is the weighted input speech less
     *          the ACB excitation results.
     * @param   h
     *          Weighting filter impulse response.
     * @param   v
     *          <b>Output</b>  The SCB excitation.
     */
    void searchSCB(int subframeIdx, float gainScale, float[] e1, float[] h, float[] v)
    {
        // Local copies of class member information.
        float[] cor = searchSCB_cor;
        float[] topAbsCor = searchSCB_topAbsCor;
        int[] topAbsCorLoc = searchSCB_topAbsCorLoc;
        float[] y = searchSCB_y;
        float[] z = searchSCB_z;

        // The filtered excitation SCB signals have the following format
        //    if codebook entry n is zero:     y(n)=0;
        //    if codebook entry n is positive: y(n)=+h(n);
        //    if codebook entry n is negative: y(n)=-h(n);

        int sCodeLim = 256;

        // (1) Backward Filtering
        // Correlate e with h in order to use z to correlate with c instead of y
        for (int sampleIdx = 0; sampleIdx < 40; sampleIdx++) {
            float sum = (float)0.0;
            // z[n] is the sum over j of h[j] * e1[n + j], the target filtered backwards through h.
            // A codeword's correlation with its filtered form h * c then equals c . z, so each
            // codeword costs 40 additions instead of a convolution.
            for (int j = 40 - sampleIdx - 1; j >= 0; j--)
                sum += h[j] * e1[sampleIdx  + j];
            z[sampleIdx] = sum;
        }

        // (2) Selection procedure based on Schwartz inequality
        for (int sampleIdx = 0; sampleIdx < TACCnt; sampleIdx++) {
            // TACCnt=10
            topAbsCorLoc[sampleIdx] = -1;
            // The -1 sentinels are below any absolute correlation, so the first ten codewords
            // always fill the list and no location is -1 after the search.
            topAbsCor[sampleIdx] = (float)-1;
        }

        // On odd sub-frames, search the full 512-entry codebook.
        if (subframeIdx % 2 == 1)
            sCodeLim *= 2;

        // Even subframes search codewords 0..255, odd ones 0..511. Codeword k starts at
        // SCodebook[2 * (511 - k)]: k = 0 at 1022, k = 511 at 0. Codewords overlap, and SCodebook
        // needs at least 1062 entries.
        for (int sCodeIdx = 0; sCodeIdx < sCodeLim; sCodeIdx++) {
            // Codewords overlap, spaced two samples apart from the end of the codebook.
            int Codx = 2 * (511 - sCodeIdx);
            float Rcorr = (float) 0.0;
            for (int i = 0; i < 40; i++) {
                // Only the sign of each codebook entry enters the correlation.
                if (SCodebook[i + Codx] == 0)
                    continue;
                if (SCodebook[i + Codx] < 0)
                    Rcorr -= z[i];
                else
                    Rcorr += z[i];
            }

            cor[sCodeIdx] = Rcorr;
            float absRcorr = Rcorr;
            if (absRcorr < 0)
                absRcorr = -absRcorr;

            // 10 values in topCorr sorted in descending order
            // Update topCorr
            if (absRcorr > topAbsCor[9]) {
                // 9 = TACCnt-1
                int ccIdx;
                for (ccIdx = 0; ccIdx < TACCnt; ccIdx++)
                    if (absRcorr > topAbsCor[ccIdx])
                        break;

                for (int i = TACCnt - 1; i > ccIdx; i--) {
                    topAbsCor[i] = topAbsCor[i - 1];
                    topAbsCorLoc[i] = topAbsCorLoc[i - 1];
                }

                topAbsCor[ccIdx] = absRcorr;
                topAbsCorLoc[ccIdx] = sCodeIdx;
            }
        }

        // (3) Verification step for the candidate of optimal innovation sequence
        // The weighted (rate distortion error function) with quantized (by scaling) gain squared error
        // betaOpt and sci are the optimum global gain and the candidacy
        float maxMatch = (float)-1.0;
        float betaOpt = (float)0.0;

        int sciTmp = 0;

        for (int cIdx = 0; cIdx < TACCnt; cIdx++) {

            int n = topAbsCorLoc[cIdx];
            int Codx = 2 * (511 - n);

            // Reconstruct corresponding Innovative Sequence
            zeroArray(y);
            // Each candidate's filtered vector is rebuilt exactly to get its true energy, which
            // the correlation screen above ignores.
            for (int i = 0; i < 40; i++) {
                if (SCodebook[i + Codx] == 0)
                    continue;
                if (SCodebook[i + Codx] < 0)
                    for (int j = 0; j < 40 - i; j++)
                        y[i + j] -= h[j];
                else
                    for (int j = 0; j < 40 - i; j++)
                        y[i + j] += h[j];
            }

            // Get optimum globalgain(non-quantized))
            float engT = dotProduct(40, y, y);

            // cor[n] equals y . e1, so zero energy means cor[n] is 0 as well, and beta and match
            // are both 0.
            float beta = engT <= 0 ? cor[n] : cor[n] / engT;

            // Get the criterion: match = beta * cor;
            float match = beta * cor[n];

            // Choose the best
            if (match > maxMatch) {
                // match is cor^2 / engT; strict comparison keeps the earlier candidate on ties.
                maxMatch = match;
                betaOpt = beta;
                sciTmp = n;
            }
        }
        // Candidate with highest maxMatch is the best.

        // (4) Make preliminary innovation signal for later use in Updating the ACB vector

        // (4.a) Quantize the scaled optimum gain.
        int sgiTmp = quantizeSGain(gainScale * betaOpt);

        // (4.b) Apply gain
        betaOpt = SGainTbl[sgiTmp];

        // v is the unfiltered codeword times the quantized gain, which includes gainScale from
        // encodeSubframe.
        int Codx = 2 * (511 - sciTmp);
        for (int sampleIdx = 0; sampleIdx < 40; sampleIdx++)
            v[sampleIdx] = betaOpt * SCodebook[sampleIdx + Codx];

        // (4.c) Save the code book index associated with the segment
        sci[subframeIdx] = sciTmp;
        sgi[subframeIdx] = sgiTmp;
    }
}
