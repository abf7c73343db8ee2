/*
 * Gathers encoded protocol buffers into one fixed array of MAX_SIZE bytes taken from a shared
 * object pool, then hands the filled prefix to an async endpoint for writing. A caller should
 * check remaining() before write(), because write copies the whole payload at offset. Buffers can
 * be chained through poNext.
 */
package com.dormelio.jinx;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOListener;
import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;

import java.io.IOException;

/**
 * A pooled buffer used to collect outgoing network traffic before it is
 * written.
 */
public class AsyncWriteBuffer extends PooledObject {
	public static final int MAX_SIZE = 1600;
	private static ObjectPool pool = null;
	private byte [] buffer = new byte[MAX_SIZE];
	private int offset = 0;


	@Override
	public void poCleanup() {
		// Stale bytes past offset are never flushed, so clearing offset is enough for reuse.
		offset = 0;
	}


	public AsyncWriteBuffer getNext() {
		return (AsyncWriteBuffer)poNext;
	}


	public void setNext(AsyncWriteBuffer next) {
		this.poNext = next;
	}


	public int remaining() {
		return buffer.length - offset;
	}


	public int size() {
		return offset;
	}


	public boolean isEmpty() {
		return offset == 0;
	}


	public void write(ProtocolBuffer buf) {
		int len = buf.getSize();
		buf.writeTo(buffer, offset, len);
		offset += len;
	}


	public boolean flush(AsyncEndpoint ep, AsyncIOListener lst) throws IOException {
		return ep.beginWriteFully(buffer, 0, offset, lst);
	}


	public static AsyncWriteBuffer getInstance() {
		// The pool is created on first request.
		if (pool == null) {
			pool = ObjectPool.getInstance(AsyncWriteBuffer.class);
		}
		return (AsyncWriteBuffer)pool.alloc();
	}
}
