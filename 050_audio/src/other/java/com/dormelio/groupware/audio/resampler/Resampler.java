package com.dormelio.groupware.audio.resampler;

/**---------------------------------------------------------------------------*
 * This class provides a leaky-bucket resampler for 16 bit integer samples.
 * The resampling algorithm is based on a filtered interpolation scheme that
 * uses a sinc(x) window.
 *----------------------------------------------------------------------------
 */
public class Resampler
{
	//--------------------------------------------------------------------------
	// Constants
	//--------------------------------------------------------------------------

	private static final int CHUNK_SIZE = 2000;

	//--------------------------------------------------------------------------
	// Instance variables
	//--------------------------------------------------------------------------

	private short[] chunkBuf;

	/**
	 * Source samples consumed since the last reset. Output positions are derived from this running
	 * total, so fractional steps carry across calls instead of drifting; being long, cumSrcCnt *
	 * resRate is computed in 64 bits.
	 */
	private long cumSrcCnt = 0L;

	/**
	 * -1 makes the first reset always allocate chunkBuf.
	 */
	private int delayCnt = -1;

	private ButterworthLPF lowpassFilter = null;

	private int srcRate;

	/**
	 * Built lazily by xSincOfX for the current denominator.
	 */
	private float[] xSincOfXTbl = null;

	/**---------------------------------------------------------------------*
	 * Create a new <CODE>Resampler</CODE> object.  The object will be set up
	 * to convert <CODE>short</CODE>s which occur at a rate of
	 * <CODE>srcRate</CODE> data elements per second into a desired rate that
	 * may be different than <CODE>srcRate</CODE>.
	 *
	 * @param       srcRate the rate (in elements/second) of the source
	 *              <CODE>short</CODE> array to be resampled.
	 * @param       delayCnt the number of delay elements that must be kept on
	 *              hand so that any converted data will match the source data
	 *              without any propagation delay.
	 *
	 * @exception   java.lang.IllegalArgumentException if <CODE>srcRate</CODE>
	 *              is less than one or <CODE>delayCnt</CODE> is less than
	 *              zero.
	 *----------------------------------------------------------------------*/

	public Resampler(int srcRate, int delayCnt)
	{
		// Validation and buffer allocation are done by reset.
		reset(srcRate, delayCnt);
	}

	//--------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------

	/**---------------------------------------------------------------------*
	 * Resample the samples in the given source <CODE>short</CODE> array at
	 * the given offset <CODE>srcOff</CODE> and for the given source sample
	 * count <CODE>srcCnt</CODE> into the given result <CODE>short</CODE>
	 * array at the given output offset <CODE>resOff</CODE>.  The resampled
	 * data will be of the same type as the source data, but the rate will now
	 * be that specified by <CODE>resRate</CODE>.  If the same array is used
	 * for both the source and result, then <CODE>srcOff</CODE> and
	 * <CODE>resOff</CODE> must be specified so that they guarantee that
	 * resampling will be done from the high to the low side of the array.
	 * Otherwise the resampled data might clobber source data that hasn't been
	 * processed yet.
	 *
	 * @param       srcBuf the source <CODE>short</CODE> array.
	 * @param       srcOff the offset in the source array to the data to be
	 *              resampled.
	 * @param       srcCnt the count of source samples to be resampled.
	 * @param       resRate the desired output rate (in elements/second) of
	 *              the <CODE>short</CODE>s to be returned.
	 * @param       resBuf the output <CODE>short</CODE> array.
	 * @param       resOff the offset in the output array at which the
	 *              resampled data will be placed.
	 * @param       antialias whether or not to prefilter the data so aliasing
	 *              effects are reduced.  If <CODE>srcRate >= resRate</CODE>
	 *              and the pre-filtering parameter is <CODE>true</CODE>,
	 *              aliasing artifacts will be minimized.
	 *
	 * @return      the number of resampled elements placed in
	 *              <CODE>resBuf</CODE>.
	 *----------------------------------------------------------------------*/

	public int resample(short[] srcBuf,
			int srcOff,
			int srcCnt,
			int resRate,
			short[] resBuf,
			int resOff,
			boolean antialias)
	{
		//
		// Check parameters
		//

		if (srcBuf == null)
		{
			throw new IllegalArgumentException("srcBuf = null");
		}

		if (srcOff < 0)
		{
			throw new IllegalArgumentException("srcOff (" + srcOff + ") < 0");
		}

		if (srcOff >= srcBuf.length)
		{
			throw new IllegalArgumentException("srcOff (" + srcOff + ") >= "
					+ "srcBuf.length (" + srcBuf.length + ")");
		}

		if (srcCnt < 1)
		{
			throw new IllegalArgumentException("srcCnt (" + srcCnt + ") < 1");
		}

		if (srcOff + srcCnt > srcBuf.length)
		{
			throw new IllegalArgumentException("srcOff (" + srcOff + ") + "
					+ "srcCnt (" + srcCnt + ") > "
					+ "srcBuf.length (" + srcBuf.length + ")");
		}

		if (resRate < 1)
		{
			throw new IllegalArgumentException("resRate (" + resRate + ") < 1");
		}

		if (resBuf == null)
		{
			throw new IllegalArgumentException("resBuf = null");
		}

		if (resOff < 0)
		{
			throw new IllegalArgumentException("resOff (" + resOff + ") < 0");
		}

		// Counts output indices j with j*srcRate/resRate in [cumSrcCnt, cumSrcCnt + srcCnt), as a
		// difference of ceilings. With srcRate 3, resRate 2, cumSrcCnt 0 and srcCnt 4: ceil(8/3) -
		// 0 = 3 outputs, at source positions 0, 1.5 and 3.
		int resCnt = (int) (((srcCnt + cumSrcCnt) * resRate + srcRate - 1) /
				srcRate -
				(cumSrcCnt * resRate + srcRate - 1) / srcRate);
		// A block too short to yield any output is rejected with cumSrcCnt untouched, so those
		// samples are not consumed.
		if (resCnt < 1)
		{
			throw new IllegalArgumentException("resCnt (" + resCnt + ") < 1");
		}

		// Checked once for the whole call; the per-chunk counts below telescope to this total.
		if (resOff + resCnt > resBuf.length)
		{
			throw new IllegalArgumentException("resOff (" + resOff + ") + "
					+ "resCnt (" + resCnt + ") > "
					+ "resBuf.length (" + resBuf.length + ")");
		}

		//
		// Do the resampling in chunks
		//

		int chunkCnt = CHUNK_SIZE,
				origResOff = resOff;
		while (srcCnt > 0)
		{
			if (srcCnt < CHUNK_SIZE)
			{
				chunkCnt = srcCnt;
			}
			// The cutoff of 49% of resRate sits just below the new Nyquist, e.g. 3920 for resRate
			// 8000. Integer division makes it 0 for resRate below 3, which designFilter rejects. A
			// change of resRate redesigns the filter and drops its state. Output goes to chunkBuf,
			// never srcBuf, so filter state carries across chunks.
			if (resRate <= srcRate && antialias)
			{

				if (lowpassFilter == null)
				{
					// Created on first use, sixth order, and kept across calls and resets.
					lowpassFilter = new ButterworthLPF(6);
				}
				// Pre-filter the data to reduce aliasing effects,
				// but only if we are decimating (lowering the
				// sample rate)
				lowpassFilter.applyFilter(srcRate, 49 * resRate / 100,
						srcBuf, srcOff, chunkCnt, chunkBuf, 2 * delayCnt);
			}
			else
			{
				// Simple copy when upsampling or when no
				// filtering is wanted
				System.arraycopy(srcBuf, srcOff, chunkBuf, 2 * delayCnt, chunkCnt);
			}
			// Must run before cumSrcCnt advances, because resampleChunk locates the chunk from the
			// total consumed before it.
			resCnt = resampleChunk(chunkCnt, resRate, resBuf, resOff);
			resOff += resCnt;
			// Move the last 2*delayCnt samples to the front as history and look-ahead for the next
			// chunk; this must follow resampleChunk, which still reads them.
			System.arraycopy(chunkBuf, chunkCnt, chunkBuf, 0, 2 * delayCnt);
			cumSrcCnt += chunkCnt;
			srcCnt -= chunkCnt;
			srcOff += chunkCnt;
		}
		return resOff - origResOff;
	}

	/**---------------------------------------------------------------------*
	 * Resample the samples in the given source <CODE>short</CODE> array at
	 * the given offset <CODE>srcOff</CODE> and for the given source sample
	 * count <CODE>srcCnt</CODE> into the given result <CODE>short</CODE>
	 * array at the given output offset <CODE>resOff</CODE>, pre-filtering
	 * the data when decimating.  If the same array is used for both the
	 * source and result, then <CODE>srcOff</CODE> and <CODE>resOff</CODE>
	 * must be specified so that they guarantee that resampling will be done
	 * from the high to the low side of the array.  Otherwise the resampled
	 * data might clobber source data that hasn't been processed yet.
	 *
	 * @param       srcBuf the source <CODE>short</CODE> array.
	 * @param       srcOff the offset in the source array to the data to be
	 *              resampled.
	 * @param       srcCnt the count of source samples to be resampled.
	 * @param       resRate the desired output rate (in elements/second) of
	 *              the <CODE>short</CODE>s to be returned.
	 * @param       resBuf the output <CODE>short</CODE> array.
	 * @param       resOff the offset in the output array at which the
	 *              resampled data will be placed.
	 *
	 * @return      the number of resampled elements placed in
	 *              <CODE>resBuf</CODE>.
	 *----------------------------------------------------------------------*/

	public int resample(short[] srcBuf,
			int srcOff,
			int srcCnt,
			int resRate,
			short[] resBuf,
			int resOff)
	{
		return resample(srcBuf, srcOff, srcCnt, resRate, resBuf, resOff, true);
	}

	/**---------------------------------------------------------------------*
	 * Resample the samples in the given source <CODE>short</CODE> array at
	 * the given offset <CODE>srcOff</CODE> and for the given source sample
	 * count <CODE>srcCnt</CODE> into the given result <CODE>short</CODE>
	 * array at the given output offset <CODE>resOff</CODE>, without any
	 * pre-filtering.  If the same array is used for both the source and
	 * result, then <CODE>srcOff</CODE> and <CODE>resOff</CODE> must be
	 * specified so that they guarantee that resampling will be done from the
	 * high to the low side of the array.  Otherwise the resampled data might
	 * clobber source data that hasn't been processed yet.
	 *
	 * @param       srcBuf the source <CODE>short</CODE> array.
	 * @param       srcOff the offset in the source array to the data to be
	 *              resampled.
	 * @param       srcCnt the count of source samples to be resampled.
	 * @param       resRate the desired output rate (in elements/second) of
	 *              the <CODE>short</CODE>s to be returned.
	 * @param       resBuf the output <CODE>short</CODE> array.
	 * @param       resOff the offset in the output array at which the
	 *              resampled data will be placed.
	 *
	 * @return      the number of resampled elements placed in
	 *              <CODE>resBuf</CODE>.
	 *----------------------------------------------------------------------*/

	public int resampleWithoutFiltering(short[] srcBuf,
			int srcOff,
			int srcCnt,
			int resRate,
			short[] resBuf,
			int resOff)
	{
		return resample(srcBuf, srcOff, srcCnt, resRate, resBuf, resOff, false);
	}

	/**---------------------------------------------------------------------*
	 * Resample a chunk of elements that are currently in the
	 * <CODE>chunkBuf</CODE> at <CODE>resRate</CODE> and place the result in
	 * <CODE>resBuf</CODE>.  Note that <CODE>chunkCnt</CODE> should not be
	 * greater than <CODE>CHUNK_SIZE</CODE> and that the <CODE>delayCnt</CODE>
	 * elements before the chunk start and those after the chunk end must
	 * be valid.
	 *
	 * @param       chunkCnt the count of source elements in the current
	 *              chunk.
	 * @param       resRate the desired output rate (in elements/second) of
	 *              the <CODE>short</CODE>s to be returned.
	 * @param       resBuf the output <CODE>short</CODE> array.
	 * @param       resOff the offset in the output array at which the
	 *              resampled data will be placed.
	 *
	 * @return      the number of resampled elements placed in
	 *              <CODE>resBuf</CODE>.
	 *----------------------------------------------------------------------*/

	private int resampleChunk(int chunkCnt, int resRate, short[] resBuf,
			int resOff)
	{
		long resFirst = (cumSrcCnt * resRate + srcRate - 1) / srcRate,
				resLimit = ((cumSrcCnt + chunkCnt) * resRate + srcRate - 1) / srcRate;
		int resChunkCnt = (int) (resLimit - resFirst);
		// When the rates are equal, every output falls on a source sample, so the
		// delayed samples are copied straight through.
		if (resRate == srcRate)
		{
			System.arraycopy(chunkBuf, delayCnt, resBuf, resOff, chunkCnt);
			return chunkCnt;
		}
		for (int resIdx = 0; resIdx < resChunkCnt; resIdx++)
		{
			// Output index times srcRate/resRate splits into an integer source position and a
			// remainder. With srcRate 3 and resRate 2, output 1 gives temp 3, xFloor 1 and iFract
			// 1, so xFract is 0.5.
			long temp = (resFirst + resIdx) * srcRate,
					xFloor = temp / resRate;
			int iFract = (int) (temp % resRate),
					jval;
			float y,
			xFract = (float) iFract / resRate;
			// The + delayCnt skips the history block; the window chunkIdx - delayCnt .. chunkIdx +
			// delayCnt stays inside chunkBuf.
			int chunkIdx = (int) (xFloor - cumSrcCnt) + delayCnt;
			// A nonzero iFract keeps xFract in (0, 1), so no divisor xFract - jdx is zero.
			if (iFract != 0)
			{
				// Alternating-sign sum of the neighbouring samples divided by
				// their distance from the interpolation point
				float sum = 0.0F;
				// Sinc interpolation factored: sin(pi(f - j)) = (-1)^j sin(pi f), so the sum takes
				// alternating signs and sin(pi f)/pi is applied once afterwards. jdx advances
				// twice per pass, adding terms at even distance from -delayCnt and subtracting the
				// odd ones.
				for (int jdx = -delayCnt; jdx <= delayCnt; jdx++)
				{
					sum += ((float) chunkBuf[chunkIdx + jdx] /
							(xFract - jdx));
					if (++jdx > delayCnt)
					{
						break;
					}
					sum -= ((float) chunkBuf[chunkIdx + jdx] /
							(xFract - jdx));
				}
				y = sum * xSincOfX(iFract, resRate);
				// The first term, at jdx = -delayCnt, was added with a plus sign, but its true
				// sign is (-1)^delayCnt, so an odd delayCnt flips the whole sum.
				if ((delayCnt & 1) != 0)
				{
					y = -y;
				}
				// Same branchless clamp to the short range as in ButterworthLPF.
				int ival = (int) y;
				jval = -32768 - ival;
				ival += jval & ~(jval >> 31);
				jval = 32767 - ival;
				ival += jval & (jval >> 31);
				resBuf[resIdx + resOff] = (short) ival;
			}
			else
			{
				// The source position falls exactly on a sample, so it is copied as is.
				resBuf[resIdx + resOff] = chunkBuf[chunkIdx];
			}
		}
		return resChunkCnt;
	}

	/**---------------------------------------------------------------------*
	 * Initialize for resampling.  The object will be set up to convert
	 * <CODE>short</CODE>s which occur at a rate of <CODE>srcRate</CODE> data
	 * elements per second into a desired rate that may be different than
	 * <CODE>srcRate</CODE>.  If <CODE>delayCnt</CODE> is the same as in the
	 * last call to <CODE>Resampler.reset</CODE>, the existing chunk buffer is
	 * cleared and reused instead of being reallocated.
	 *
	 * @param       srcRate the rate (in elements/second) of the source
	 *              <CODE>short</CODE> array to be resampled.
	 * @param       delayCnt the number of delay elements that must be kept on
	 *              hand so that any converted data will match the source data
	 *              without any propagation delay.
	 *
	 * @exception   java.lang.IllegalArgumentException if <CODE>srcRate</CODE>
	 *              is less than one or <CODE>delayCnt</CODE> is less than
	 *              zero.
	 *----------------------------------------------------------------------*/

	public void reset(int srcRate, int delayCnt)
	{
		if (srcRate < 1)
		{
			throw new IllegalArgumentException("srcRate (" + srcRate + ") < 1");
		}

		if (delayCnt < 0)
		{
			throw new IllegalArgumentException("delayCnt (" + delayCnt + ") < 0");
		}

		this.srcRate = srcRate;
		// A changed delayCnt reallocates a zero-filled buffer; otherwise the buffer is zeroed in
		// place. Either way the history starts as silence.
		if (delayCnt != this.delayCnt)
		{
			this.delayCnt = delayCnt;
			// Layout is delayCnt samples of history, the chunk, then delayCnt of look-ahead. New
			// samples land at 2*delayCnt and output i reads chunkBuf[delayCnt + i], so output lags
			// input by delayCnt samples.
			chunkBuf = new short[delayCnt + CHUNK_SIZE + delayCnt];
		}
		else
		{
			for (int n = 0; n < chunkBuf.length; n++)
			{
				chunkBuf[n] = 0;
			}
		}
		cumSrcCnt = 0L;

		// The filter keeps its design; only its sample history is cleared.
		if (lowpassFilter != null)
		{
			lowpassFilter.reset();
		}
	}

	/**---------------------------------------------------------------------*
	 * Compute <CODE>sin(pi * x) / pi</CODE> for
	 * <CODE>x = xNumer / xDenom</CODE>.  The computation is performed by
	 * interpolating between two consecutive values stored in a look-up table
	 * that holds every fourth value of <CODE>xNumer</CODE>.
	 *
	 * @param       xNumer used with <CODE>xDenom</CODE> to describe the offset
	 *              in the signal interpolation.
	 * @param       xDenom the denominator of the offset.
	 *
	 * @return      the value of <CODE>sin(pi * x) / pi</CODE> for the given
	 *              <CODE>xNumer</CODE> and <CODE>xDenom</CODE>.
	 *----------------------------------------------------------------------*/

	private float xSincOfX(int xNumer, int xDenom)
	{
		// Every fourth numerator is stored; the +2 covers index (xDenom-1)>>2 plus the next entry
		// read by interpolation. For xDenom 11025 the table has 2758 entries.
		int xSincOfXTblLen = ((xDenom - 1) >> 2) + 2;
		// Rebuilt when the length needed for xDenom differs from the current table.
		if (xSincOfXTbl == null || xSincOfXTbl.length != xSincOfXTblLen)
		{
			xSincOfXTbl = new float[xSincOfXTblLen];
			for (int idx = 0; idx < xSincOfXTblLen; idx++)
			{
				xSincOfXTbl[idx] = (float) (Math.sin(4 * Math.PI * idx / xDenom) /
						Math.PI);
			}
		}
		int xNumerDiv4 = xNumer >> 2,
				xNumerMod4 = xNumer & 0x3;
		if (xNumerMod4 == 0)
		{
			return xSincOfXTbl[xNumerDiv4];
		}
		else
		{
			// Linear interpolation between neighbouring entries with weights (4 - m)/4 and m/4;
			// xNumer 6 blends entries 1 and 2 equally.
			return (0.25F *
					((4 - xNumerMod4) * xSincOfXTbl[xNumerDiv4] +
							xNumerMod4 * xSincOfXTbl[xNumerDiv4 + 1]));
		}
	}
}
