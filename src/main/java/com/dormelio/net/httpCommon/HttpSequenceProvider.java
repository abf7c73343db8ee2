package com.dormelio.net.httpCommon;

/**
 * Numbers the requests of one HTTP tunnel session.
 */
public interface HttpSequenceProvider
{
    /**
     * @return the next sequence number
     */
    public int nextSequenceNo();
}
