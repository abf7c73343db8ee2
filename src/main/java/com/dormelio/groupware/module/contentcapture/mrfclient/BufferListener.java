/*
 * Callback that receives a byte buffer with its selection key and returns a boolean.
 */
package com.dormelio.groupware.module.contentcapture.mrfclient;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

/**
 * BufferListener
 */
public interface BufferListener {
    public boolean onBuffer(ByteBuffer buffer, SelectionKey selectionKey);
}
