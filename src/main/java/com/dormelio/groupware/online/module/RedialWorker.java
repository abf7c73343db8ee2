package com.dormelio.groupware.online.module;

/**
 * This Runnable is used for performing reconnections in a separate thread
 */
class RedialWorker implements Runnable {
    /** The status dialog to update */
    CallStatus status;

    /** The module on whose behalf the reconnection is attempted */
    private final OnlineModule module;


    /**
     * Construct this worker to place a reconnection attempt asynchronously.
     *
     * @param module The module on whose behalf the reconnection is attempted.
     * @param status The CallStatus dialog to report call progress.
     */
    public RedialWorker(OnlineModule module, CallStatus status) {
        this.module = module;
        this.status = status;
    }


    /**
     * Attempt the reconnection in a separate processing thread.
     */
    public void run() {
        try {
            // A failure is reported with reconnect true, so choosing to retry calls rejoin(),
            // which starts another RedialWorker.
            module.client.redial(status);
        } catch (Exception ex) {
            module.connectionFailed(ex, status, true);
        }
    }
}
