package com.dormelio.groupware.agenda.event;

import java.util.EventListener;

/**
 * One callback per progress state, matching the ProgressEvent ids. Implementers that need only
 * some of them can extend ProgressAdapter instead of writing empty bodies.
 */
public interface ProgressListener extends EventListener {
    /**
     * Notifies this listener that an operation has started, so that progress
     * bars and the like may be initialized appropriately.
     *
     * @param evt the progress event.
     */
    void progressStarted(ProgressEvent evt);

    /**
     * Notifies this listener that an operation has made progress, so that
     * progress bars and the like may be updated appropriately.
     *
     * @param evt the progress event.
     */
    void progressChanged(ProgressEvent evt);

    /**
     * Notifies this listener that an operation has finished, so that
     * progress bars and the like may be removed or re-initialized as
     * appropriate.
     *
     * @param evt the progress event.
     */
    void progressFinished(ProgressEvent evt);

    /**
     * Notifies this listener that an operation has been canceled, so that
     * progress bars and the like may be removed or re-initialized as
     * appropriate.
     *
     * @param evt the progress event.
     */
    void progressCanceled(ProgressEvent evt);

    /**
     * Notifies this listener that an operation has failed due to some error,
     * so that error messages, progress bars and the like may be removed or
     * re-initialized as appropriate.
     *
     * @param evt the progress event.
     */
    void progressError(ProgressEvent evt);
}
