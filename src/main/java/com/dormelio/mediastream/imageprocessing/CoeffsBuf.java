package com.dormelio.mediastream.imageprocessing;

/**
 * Reference-counted 64-byte buffers, recycled through one shared free stack. Every get() or
 * share() must be paired with exactly one release().
 */
public class CoeffsBuf {
	/**
	 * 3 * 3600 = 10800 free buffers kept at most.
	 */
	private static final int DEFAULT_MAX_FREE_COEFFS_BUFS = 3 * 3600;
	private static int maxFreeCoeffsBufs = DEFAULT_MAX_FREE_COEFFS_BUFS;
	private static CoeffsBuf[] coeffsBufStack = null;
	private static int coeffsBufFreeCnt = 0;

	private static Object coeffsBufStackLock = new Object();

	private static int coeffsBufCreateCnt = 0;
	private static int coeffsBufDiscardCnt = 0;

	public byte[] buffer;
	private int refCnt = 1;

	/**
	 * Constructor. Allocates a 64 byte buffer.
	 */
	private CoeffsBuf () {
		buffer = new byte[64];
	}

	/**
	 * Obtain a CoeffsBuf. Return a stored one if available, otherwise allocate.
	 */
	public static CoeffsBuf get () {
		CoeffsBuf cb;
		synchronized (coeffsBufStackLock) {
			if (coeffsBufFreeCnt < 1) {
				cb = new CoeffsBuf();
				coeffsBufCreateCnt += 1;
			} else {
				// Pop from the top. Clearing the slot stops the stack from holding a buffer that
				// is back in use.
				cb = coeffsBufStack[--coeffsBufFreeCnt];
				coeffsBufStack[coeffsBufFreeCnt] = null;
				// A recycled buffer may have dropped to zero references, so it starts again at
				// one, like a new one.
				cb.refCnt = 1;
			}
		}
		return cb;
	}

	/**
	 * Drop one reference. When the last reference is released the buffer is
	 * returned to the free stack, or discarded if the stack is full.
	 */
	public synchronized void release () {
		// Releasing more times than the buffer was obtained or shared throws instead of pushing it
		// twice.
		if (refCnt < 1) {
			throw new IllegalArgumentException("Invalid refCnt: " + refCnt);
		} else if (--refCnt < 1) {
			// Lock order is this instance, then the stack lock. unshare() keeps the same order
			// through get().
			synchronized (coeffsBufStackLock) {
				if (coeffsBufFreeCnt >= maxFreeCoeffsBufs) {
					// Only buffers not kept on the stack lose their array. Pooled buffers keep
					// their 64 bytes for get() to reuse.
					buffer = null;
					coeffsBufDiscardCnt += 1;
				} else {
					if (coeffsBufStack == null)
						coeffsBufStack = new CoeffsBuf[maxFreeCoeffsBufs];
					coeffsBufStack[coeffsBufFreeCnt++] = this;
				}
			}
		}
	}

	/**
	 * Set the maximum coefficient buffers that will be held, and rebuild the internal stack if the
	 * length changes.
	 */
	public static void setMaxFreeCoeffsBufs (int newMaxFreeCoeffsBufs) {
		synchronized (coeffsBufStackLock) {
			// With no stack yet, only the limit is recorded. The stack is later created at that
			// size.
			if (coeffsBufStack != null && coeffsBufStack.length != newMaxFreeCoeffsBufs) {
				CoeffsBuf[] newStack = new CoeffsBuf[newMaxFreeCoeffsBufs];
				int oldStackLen = coeffsBufStack.length;
			    if (coeffsBufFreeCnt <= newMaxFreeCoeffsBufs)
					System.arraycopy(coeffsBufStack, 0, newStack, 0, coeffsBufFreeCnt);
				else {
					// When shrinking below the free count, the lowest entries are kept and the
					// ones above are dropped along with their arrays.
					System.arraycopy(coeffsBufStack, 0, newStack, 0, newMaxFreeCoeffsBufs);
					for (int cnt = newMaxFreeCoeffsBufs; cnt < coeffsBufFreeCnt; ++cnt) {
						coeffsBufStack[cnt].buffer = null;
						coeffsBufStack[cnt] = null;
					}
					coeffsBufFreeCnt = newMaxFreeCoeffsBufs;
				}
				coeffsBufStack = newStack;
			}
			maxFreeCoeffsBufs = newMaxFreeCoeffsBufs;
		}
	}

	/**
	 * Obtain a new reference to this buffer (will need to be release()ed).
	 */
	public synchronized CoeffsBuf share () {
		refCnt += 1;
		return this;
	}

	/**
	 * Return an unshared version of this buffer. If this copy is the only reference, this will
	 * simply return this. Otherwise a copy is made and this buffer's reference count is
	 * decremented.
	 */
	public synchronized CoeffsBuf unshare () {
		if (refCnt < 2)
			return this;
		// The copy goes into a fresh buffer. The caller's reference moves to the copy, so one
		// count comes off the original.
		CoeffsBuf coeffsBuf = get();
		System.arraycopy(buffer, 0, coeffsBuf.buffer, 0, buffer.length);
		refCnt -= 1;
		return coeffsBuf;
	}
}
