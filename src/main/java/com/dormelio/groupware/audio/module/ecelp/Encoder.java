package com.dormelio.groupware.audio.module.ecelp;

/**
 * CELP encoder
 *
 */
public class Encoder extends Base {

  float[] encode_fpc = new float[11];
  float[] encode_hamw;
  PF2 encode_hppf;
  ZF2 encode_hpzf;
  float[] encode_lspFreq;
  float[] encode_newLSPFreq;
  float[] encode_prevLSPFreq;
  float[] encode_snew;
  float[] encode_sold;
  float[] encode_spc;
  float[][] encode_ssub;
  float[] encodeSubframe_acBuf;
  float[] encodeSubframe_e0;
  float[] encodeSubframe_e1;
  float[] encodeSubframe_fctemp;
  float[] encodeSubframe_h;
  PF encodeSubframe_predictor;
  float[] encodeSubframe_predictorMemSave;
  PF encodeSubframe_pwpf;
  float[] encodeSubframe_pwpfMemSave;
  ZF encodeSubframe_pwzf;
  float[] encodeSubframe_pwzfMemSave;
  float[] encodeSubframe_v;
  float[] searchACB_gain;
  float[] searchACB_match;
  float[] searchACB_y;
  float[] searchACB_y2;
  float[] searchSCB_cor;
  float[] searchSCB_topAbsCor;
  int[] searchSCB_topAbsCorLoc;
  float[] searchSCB_y;
  float[] searchSCB_z;
  static int[] intADelayIdx;
  static final float Gamma2 = 0.8f;
  static final int TACCnt = 10; // # of top alternate codevectors
  static final int TwoTo28 = 0x10000000;
  static final float TwoTo32 = (float) (1l << 32);

  // Map each integer adaptive delay to its index in ADelayTbl (-1 if absent)
  static {
    // The table is indexed by integer delay, so every whole-number delay in ADelayTbl must be at
    // most 147 or class initialisation fails. Fractional delays stay -1, and a repeated delay
    // keeps its last index.
    intADelayIdx = new int[148];
    for (int i = 0; i < intADelayIdx.length; i++) {
      intADelayIdx[i] = -1;
    }
    for (int i = 0; i < ADelayTbl.length; i++) {
      int adi = (int) ADelayTbl[i];
      if (ADelayTbl[i] == adi) {
        intADelayIdx[adi] = i;
      }
    }
  }

  Encoder() {
    encode_hamw = new float[192];
    encode_hppf = new PF2();
    encode_hpzf = new ZF2();
    encode_lspFreq = new float[10];
    encode_newLSPFreq = new float[11];
    encode_prevLSPFreq = new float[10];
    encode_snew = new float[192];
    encode_sold = new float[192];
    encode_spc = new float[11];
    encode_ssub = new float[4][48];
    encodeSubframe_acBuf = new float[195];
    encodeSubframe_e0 = new float[48];
    encodeSubframe_e1 = new float[48];
    encodeSubframe_fctemp = new float[11];
    encodeSubframe_h = new float[48];
    encodeSubframe_predictor = new PF();
    encodeSubframe_predictorMemSave = new float[11];
    encodeSubframe_pwpf = new PF();
    encodeSubframe_pwpfMemSave = new float[11];
    encodeSubframe_pwzf = new ZF();
    encodeSubframe_pwzfMemSave = new float[11];
    encodeSubframe_v = new float[48];
    searchACB_gain = new float[256];
    searchACB_match = new float[256];
    searchACB_y = new float[48];
    searchACB_y2 = new float[48];
    searchSCB_cor = new float[512];
    searchSCB_topAbsCor = new float[TACCnt];
    searchSCB_topAbsCorLoc = new int[TACCnt];
    searchSCB_y = new float[48];
    searchSCB_z = new float[48];

    // Initialize the pre-processing filters
    float[] a12 =
    {
      1.0f, -1.889033f, 0.8948743f
    };
    float[] bh = {
      0.946f, -1.892f, 0.946f
    };
    encode_hppf.setCoeffs(a12);
    encode_hpzf.setCoeffs(bh);

    // Initialize the Hamming window
    initHammingWindow(192, encode_hamw);

    reset();
  }

  // Compute the dot product of two vectors
  static float dotProduct(int len, float[] u, float[] v) {
    // Compute the dot product
    float res = 0.0f;

    // Handle leftover elements so the remaining length is a multiple of 4
    while (len > 0 && (len & 3) != 0) {
      len--;
      res += u[len] * v[len];
    }

    while (len > 0) {
      len -= 4;
      res += u[len + 3] * v[len + 3] + u[len + 2] * v[len + 2] +
              u[len + 1] * v[len + 1] + u[len + 0] * v[len + 0];
    }
    return res;
  }

  /*--------------------------------------------------------------------------
   * Function: encode
   * Purpose: Encode speechBuf, placing the encoded bits in encodingBuf,
   * using and updating the encoder state.
   * Arguments:
   *  speechBuf= speech to be encoded
   *  encodingBuf= buffer to place encoded data
   *--------------------------------------------------------------------------*/
  void encode(short[] speechBuf, int speechOff, byte[] encodingBuf,
          int encodingOff) {
    int i;

    // Buffers aliases to shorten access names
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

    // Copy speech from input buffer and convert to float
    for (i = 0; i < 192; i++) {
      snew[i] = speechBuf[i + speechOff];
    }

    // Remove DC component from s
    hpzf.filter(192, snew);

    // Remove NF component from s
    hppf.filter(192, snew);

    // Setup subframe speech data: last half of old frame, first half of new
    for (i = 0; i < 48 * 2; i++) {
      // Rows 0-1 take sold[96..191] and rows 2-3 take snew[0..95], so coding lags analysis by half
      // a frame. sold must still hold the previous frame here, which is why it is overwritten only
      // after the subframe loop.
      ssub[i / 48][i % 48] = sold[i + 48 * 2];
      ssub[i / 48 + 2][i % 48] = snew[i];
    }

    // From s, get pc
    if (!analAutocor(0.994127f, snew, hamw, fpc)) {
      // When analAutocor returns false, fall back to the predictor 1, 0, ..., 0.
      fpc[0] = 1.0f;
      for (i = 1; i <= 10; i++) {
        fpc[i] = 0.0f;
      }
    }

    // From pc, get lsp's
    pctolsp(fpc, newLSPFreq);

    // Quantize lsp's, place rcv lsp's in lspi
    quantizeLSPFreqs(newLSPFreq, lspi);

    // Code subframe data
    for (int subf = 0; subf < 4; subf++) {
      // Interpolate lsp's for this subframe: for the first subframe, take 7/8
      // of previous lsp + 1/8 of the current lsp, etc.
      for (i = 0; i < 10; i++) {
        // The weights per subframe are 7:1, 5:3, 3:5 and 1:7, over 8.
        lspFreq[i] = ((7 - subf * 2) * prevLSPFreq[i] +
                (1 + subf * 2) * newLSPFreq[i]) / 8;
      }

      lsptopc(lspFreq, spc); // from lsp, get pc

      // Code subframe
      encodeSubframe(subf, ssub[subf], spc);
    }

    // save new lsp's
    System.arraycopy(newLSPFreq, 0, prevLSPFreq, 0, 10);

    // save the current frame of speech for the next time around
    System.arraycopy(snew, 0, sold, 0, 192);

    // Pack the new information into the encoder buffer
    pack(encodingBuf, encodingOff);
  }

  /*--------------------------------------------------------------------------
   * Function: encodeSubframe
   * Purpose: Encode subframe number subf, storing the codebook indices in
   * the encoder state.
   * Arguments:
   *  subf= subframe number
   *  ss= speech samples of the subframe
   *  spc= LPC coefficients for the subframe
   *--------------------------------------------------------------------------*/
  void encodeSubframe(int subf, float[] ss, float[] spc) {
    // Buffer aliases to shorten access names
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
    float[] v = encodeSubframe_v; // linear pred. output

    // Save predictor and perceptual weighting filter memories
    System.arraycopy(predictor.getMemory(), 0, predictorMemSave, 0, 11);
    System.arraycopy(pwpf.getMemory(), 0, pwpfMemSave, 0, 11);
    System.arraycopy(pwzf.getMemory(), 0, pwzfMemSave, 0, 11);

    // Subtract out the linear prediction, then compute the
    // perceptually weighted speech e0[i].

    zeroArray(e0);
    predictor.setCoeffs(spc);
    predictor.filter(48, e0);
    for (int i = 0; i < 48; i++) {
      e0[i] = ss[i] - e0[i];
    }
    pwzf.setCoeffs(spc);
    pwzf.filter(48, e0);
    expandBandwidth(Gamma2, spc, pwpf.getCoeffs());
    pwpf.filter(48, e0);

    // Get impulse response of the weighting pole filter
    zeroArray(h);
    h[0] = 1.0f;
    // The impulse response needs zero starting state; the memory is restored below.
    pwpf.zeroMemory();
    pwpf.filter(48, h);

    // Reset data in predictor, pwpf, pwzf
    predictor.setMemory(predictorMemSave);
    pwpf.setMemory(pwpfMemSave);
    pwzf.setMemory(pwzfMemSave);

    // Search for adaptive codebook vector, and get resulting contribution.
    searchACB(subf, e0, h, acBuf, e1);

    // Pass the adaptive codebook contribution through the predictor,
    // subtract it from the speech and perceptually weight the result.
    predictor.filter(48, e1);

    for (int i = 0; i < 48; i++) {
      e1[i] = ss[i] - e1[i];
    }

    pwzf.filter(48, e1);
    pwpf.filter(48, e1);

    // Compute gain term to modulate the stochastic codebook entry
    // Compute dot products for x and y
    float e0e0 = dotProduct(48, e0, e0);
    float e0e1 = dotProduct(48, e0, e1);
    // Zero weighted-speech energy would divide by zero, so the raw cross product is used instead.
    float ccor = (e0e0 == 0) ? e0e1 : e0e1 / e0e0;
    float agcf = (float) Math.sqrt(Math.abs(ccor));
    // Values below 0.2 are raised to 0.2; values above 0.9 are boosted by 1.4 rather than capped,
    // so 0.95 gives 1.33.
    if (agcf < 0.2f) {
      agcf = 0.2f;
    } else if (agcf > 0.9f) {
      agcf *= 1.4f;
    }

    // Search the stochastic codebook
    searchSCB(subf, agcf, e1, h, v);

    // Save reconstructed data for next time into acBuf
    float aDelay = ADelayTbl[adi[subf]];
    float aGain = AGainTbl[agi[subf]];
    // updateACB receives v before predictor.filter overwrites it in place, so it stores the
    // unfiltered excitation.
    updateACB(aDelay, aGain, acBuf, v);

    // Compute new error signal, starting from the memories saved for this subframe
    predictor.setMemory(predictorMemSave);
    pwpf.setMemory(pwpfMemSave);
    pwzf.setMemory(pwzfMemSave);
    predictor.filter(48, v);
    for (int i = 0; i < 48; i++) {
      e0[i] = ss[i] - v[i];
    }
    pwzf.filter(48, e0);
    pwpf.filter(48, e0);
  }

  /*--------------------------------------------------------------------------
   * Function: reset
   * Purpose: Initialize the encoder state to the 'base' state.
   *--------------------------------------------------------------------------*/
  void reset() {
    resetBase();
    encode_hppf.zeroMemory();
    encode_hpzf.zeroMemory();
    System.arraycopy(InitLSPFreq, 0, encode_prevLSPFreq, 0, 10);
    // With sold zeroed, the first two subframes of the first frame are coded from silence.
    zeroArray(encode_sold);
    zeroArray(encodeSubframe_acBuf);
    encodeSubframe_predictor.zeroMemory();
    encodeSubframe_pwpf.zeroMemory();
    encodeSubframe_pwzf.zeroMemory();
  }

  void searchACB(int subf, float[] target, float[] h, float[] acBuf, float[] v) {
    // Aliases to shorten array names
    float[] gain = searchACB_gain;
    float[] match = searchACB_match;
    float[] y = searchACB_y;
    float[] y2 = searchACB_y2;

    int adrMin = 0; // index of adrv for first delay to be checked
    int adrMax = 0; // index of adrv for last delay to be checked
    // Odd subframes search a 64-entry window [adi-31, adi+32] around the previous subframe's delay
    // index, shifted to stay inside 0..255: adi 20 gives 0..63, adi 240 gives 192..255. This needs
    // subframes encoded in order.
    if (subf % 2 == 0) {
      adrMin = 0;
      adrMax = 255;
    } else {
      adrMin = adi[subf - 1] - 31;
      adrMax = adi[subf - 1] + 32;
      if (adrMin < 0) {
        adrMin = 0;
        adrMax = 63;
      }
      if (adrMax > 255) {
        adrMax = 255;
        adrMin = 192;
      }
    }

    int maxJ = adrMin;
    float maxMatch = -1.0f;
    boolean noYetYs = true;
    for (int i = adrMin; i <= adrMax; i++) {
      int d = (int) ADelayTbl[i];
      if (ADelayTbl[i] == (float) d) {
        // The codevector for delay d starts d samples before acBuf[147], the end of past
        // excitation. When s+1 >= d, kMin drops terms that would read past that end; those terms
        // are added below by repeating the response every d samples.
        int acbp = 147 - d;
        if (noYetYs) {
          for (int s = 0; s < 48; s++) {
            float acc = 0;
            int kMin = (s + 1 < d) ? 0 : s + 1 - d;
            int kMax = (s + 1 < 24) ? s + 1 : 24;
            for (int k = kMin; k < kMax; k++) {
              acc += h[k] * acBuf[acbp + s - k];
            }
            y[s] = acc;
          }
          noYetYs = false;
        } else {
          // Update the previous response for the next integer delay
          int s;
          for (s = 48 - 1; s >= 24; s--) {
            y[s] = y[s - 1];
          }
          float tmp = acBuf[acbp];
          for (; s > 0; s--) {
            y[s] = y[s - 1] + h[s] * tmp;
          }
          y[0] = h[0] * tmp;
        }

        float numerator;
        float denominator;
        // A delay shorter than the subframe repeats its codevector: y2[s] = y[s] + y[s-d], plus
        // y[s-2d] when d < 24. For example, d=30 adds y[0..17] into y2[30..47].
        if (d < 48) {
          System.arraycopy(y, 0, y2, 0, 48);
          for (int s = d; s < 48; s++) {
            y2[s] += y[s - d];
          }
          if (d < 24) {
            for (int s = 2 * d; s < 48; s++) {
              y2[s] += y[s - 2 * d];
            }
          }
          numerator = dotProduct(y2.length, y2, target);
          denominator = dotProduct(y2.length, y2, y2);
        } else {
          numerator = dotProduct(y.length, y, target);
          denominator = dotProduct(y.length, y, y);
        }

        // match = numerator^2 / denominator, the error-energy reduction at the optimal gain. It is
        // never negative, so the first delay scanned always beats the -1 start. A nonpositive
        // energy falls back to gain = numerator.
        gain[i] = (denominator <= 0) ? numerator : numerator / denominator;
        match[i] = numerator * gain[i];
        if (match[i] > maxMatch) {
          maxMatch = match[i];
          maxJ = i;
        }
      }
    }

    // If measuring an even subframe, look for higher matches on submultiples
    // of the best approximant, but only accept if reasonable values of delay
    // and gain!
    if (subf % 2 == 0) {
      float maxSubMatch = -1.0f;
      int subJ = -1;
      // cand is the best delay divided by the first table delay, rounded. For example, a best
      // delay of 120 with a first delay of 20 checks 60, 40, 30, 24 and 20.
      int cand = (int) (ADelayTbl[maxJ] / ADelayTbl[0] + 0.5);
      while (cand >= 2) {
        int d = (int) (ADelayTbl[maxJ] / cand + 0.5);
        int j = intADelayIdx[d]; // !!!! requires exact delay in table
        // match[j] is from this call only because even subframes score every entry 0..255. j is -1
        // for delays that are fractional or absent from the table.
        if ((j >= 0) && (match[j] > maxSubMatch)) {
          maxSubMatch = match[j];
          subJ = j;
        }
        cand--;
      }

      // Accept the submultiple if its match is within 88% of the best one
      if (maxSubMatch >= 0.88f * maxMatch) {
        maxJ = subJ;
      }
    }

    // Check subset of delay to verify minimum
    int sm = maxJ;
    // Widen to neighbours within 0.5 of the chosen delay, staying inside the search window; this
    // assumes ADelayTbl ascends.
    while ((sm > adrMin) && (ADelayTbl[maxJ] - ADelayTbl[sm - 1] <= 0.5)) {
      sm--;
    }
    int sp = maxJ;
    while ((sp < adrMax) && (ADelayTbl[sp + 1] - ADelayTbl[maxJ] <= 0.5)) {
      sp++;
    }
    int minJ = maxJ;

    int adrTop = maxJ;
    for (int i = sm; i <= sp; i++) {
      if (i != adrTop) {
        getACodeVec8(ADelayTbl[i], acBuf);

        for (int s = 0; s < 48; s++) {
          float acc = 0;
          int kMax = (s < 24) ? s + 1 : 24;
          for (int k = 0; k < kMax; k++) {
            acc += h[k] * acBuf[147 + s - k];
          }
          y[s] = acc;
        }

        float numerator = dotProduct(y.length, y, target);
        float denominator = dotProduct(y.length, y, y);
        gain[i] = (denominator <= 0) ? numerator : numerator / denominator;
        match[i] = numerator * gain[i];
        // minJ tracks the highest match; the chosen entry keeps its first-pass score.
        if (match[i] > match[minJ]) {
          minJ = i;
        }
      }
    }
    maxJ = minJ;

    adi[subf] = maxJ;
    agi[subf] = quantizeAGain(gain[maxJ]);

    float ad = ADelayTbl[adi[subf]];
    float ag = AGainTbl[agi[subf]];
    getACodeVec40(ad, acBuf);
    for (int i = 0; i < 48; i++) {
      v[i] = ag * acBuf[147 + i];
    }
  }

  /*--------------------------------------------------------------------------
   * Function: searchSCB
   * Purpose: Search the stochastic codebook to find the closest match
   * to the passed target, using a perceptually weighted
   * mean squared error metric.
   * Arguments:
   *  subf= subframe number of scb search
   *  agcf= adaptive gain correction factor
   *  target= signal to approximate
   *  h= impulse response of the weighting filter
   *  y= quantized excitation
   *--------------------------------------------------------------------------*/
  void searchSCB(int subf, float agcf, float[] target, float[] h, float[] y) {
    // Aliases to shorten access array names
    float[] cor = searchSCB_cor;
    float[] topAbsCor = searchSCB_topAbsCor;
    int[] topAbsCorLoc = searchSCB_topAbsCorLoc;
    float[] y2 = searchSCB_y;
    float[] z = searchSCB_z;

    // Compute z[i]= the correlation between target and h
    for (int i = 0; i < 48; i++) {
      // z is the target correlated with h, so each codevector's correlation is a signed sum of z
      // entries.
      float zi = 0.0f;
      int g = 48 - i - 1;
      for (int k = g; k >= 0; k--) {
        zi += h[k] * target[i + k];
      }
      z[i] = zi;
    }

    // Starting at -1 lets every nonnegative |cor| in, so the first TACCnt codevectors always fill
    // the list and no -1 location reaches the full search.
    for (int i = 0; i < TACCnt; i++) {
      topAbsCorLoc[i] = -1;
      topAbsCor[i] = -1;
    }

    // Odd subframes search the whole codebook, even ones only the first half
    int w1 = ((subf % 2) == 1) ? 512 : 256;

    int bestSCBInd = 0;
    int scbi = 0;
    /*--------------------------------------------
     * Quick search of Stochastic Codebook for
     * the maximum absolute correlation with the
     * target.
     *--------------------------------------------*/
    for (int i = 0; i < w1; i++) {
      float cori = 0;
      // Codevectors overlap with a shift of 2: i=0 starts at 1022 and i=511 at 0, so SCodebook
      // needs at least 1070 entries.
      int w = 2 * (511 - i);
      for (int k = 0; k < 48; k++) {
        // Only the sign of each nonzero entry enters this quick correlation; the entry values
        // themselves are used only in the final excitation.
        if (SCodebook[w + k] != 0) {
          if (SCodebook[w + k] < 0) {
            cori -= z[k];
          } else {
            cori += z[k];
          }
        }
      }
      cor[i] = cori;
      if (cori < 0.0f) {
        cori = -cori;
      }
      if (cori > topAbsCor[TACCnt - 1]) {
        // Find where cori is in the sorted output list
        int m = 0;
        for (; m < TACCnt; m++) {
          // Strict > keeps the list descending and leaves earlier codevectors ahead on ties.
          if (cori > topAbsCor[m]) {
            break;
          }
        }
        // shuffle stuff below and including pos, to allow insert
        for (int k = TACCnt - 1; k > m; k--) {
          topAbsCor[k] = topAbsCor[k - 1];
          topAbsCorLoc[k] = topAbsCorLoc[k - 1];
        }
        // Insert new value into list
        topAbsCor[m] = cori;
        topAbsCorLoc[m] = i;
      }
    }

    float gCB = 0.0f;
    /*--------------------------------------------
     * Now, fully search the top-correlation SC
     * to find the best match to the target.
     *--------------------------------------------*/
    float maxMatch = -1.0f;
    for (int k = 0; k < TACCnt; k++) {
      scbi = topAbsCorLoc[k];
      zeroArray(y2);
      int w = 2 * (511 - scbi);
      for (int i = 0; i < 48; i++) {
        if (SCodebook[w + i] != 0) {
          if (SCodebook[w + i] < 0) {
            for (int j = 0; j < 48 - i; j++) {
              y2[i + j] -= h[j];
            }
          } else {
            for (int j = 0; j < 48 - i; j++) {
              y2[i + j] += h[j];
            }
          }
        }
      }
      float vcy = dotProduct(y2.length, y2, y2);
      float g = (vcy <= 0) ? cor[scbi] : cor[scbi] / vcy;
      float match = g * cor[scbi];
      if (match > maxMatch) {
        maxMatch = match;
        gCB = g;
        bestSCBInd = scbi;
      }
    }

    /*-----------------------------------------------
     * Rather than using the optimum gain directly,
     * scale it by agcf before quantizing.
     *-----------------------------------------------*/
    int qgi = quantizeSGain(agcf * gCB);
    // The excitation uses the quantized gain, not the optimum.
    gCB = SGainTbl[qgi];
    for (int i = 0, w = 2 * (511 - bestSCBInd); i < 48; i++) {
      y[i] = gCB * SCodebook[w + i];
    }

    sci[subf] = bestSCBInd;
    sgi[subf] = qgi;
  }
}
