package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

/**
 * Three-valued answer to a shutdown query; STOP outranks both other values when several modules
 * answer.
 */
public interface DisconnectQueryAPI extends ImpsAPI
{
    byte DISCONNECT_STOP = -1;
    byte DISCONNECT_OK = 0;
    byte DISCONNECT_CONFIRMED = 1;

    /**
     * return <code>DISCONNECT_STOP</code> to stop processing the shutdown;
     * return <code>DISCONNECT_OK</code> to proceed with other shutdown processing;
     * return <code>DISCONNECT_CONFIRMED</code> to stop all further shutdown processing.
     * <p>
     * Note that <code>DISCONNECT_STOP</code> takes priority over
     * <code>DISCONNECT_CONFIRMED</code> and <code>DISCONNECT_OK</code>
     * and will stop all shutdown processing.
     * @return disconnect status
     */
    byte mayDisconnect();
}
