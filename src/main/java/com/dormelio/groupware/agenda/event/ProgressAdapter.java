package com.dormelio.groupware.agenda.event;

/**
 * Every callback is an empty method, so a subclass overrides only the progress states it cares
 * about and ignores the rest.
 */
public abstract class ProgressAdapter implements ProgressListener {
    /**
     * Notifies this listener that an operation has started, so that progress
     * bars and the like may be initialized appropriately.
     *
     * @param evt the progress event.
     */
    public void progressStarted(ProgressEvent evt) {}

    /**
     * Notifies this listener that an operation has made progress, so that
     * progress bars and the like may be updated appropriately.
     *
     * @param evt the progress event.
     */
    public void progressChanged(ProgressEvent evt) {}

    /**
     * Notifies this listener that an operation has finished, so that
     * progress bars and the like may be removed or re-initialized as
     * appropriate.
     *
     * @param evt the progress event.
     */
    public void progressFinished(ProgressEvent evt) {}

    /**
     * Notifies this listener that an operation has been canceled, so that
     * progress bars and the like may be removed or re-initialized as
     * appropriate.
     *
     * @param evt the progress event.
     */
    public void progressCanceled(ProgressEvent evt) {}

    /**
     * Notifies this listener that an operation has failed due to some error,
     * so that error messages, progress bars and the like may be removed or
     * re-initialized as appropriate.
     *
     * @param evt the progress event.
     */
    public void progressError(ProgressEvent evt) {}
}
