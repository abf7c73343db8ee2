package com.dormelio.classroom.swing;

/**
 * Used by classes that load content.
 */
public interface ContentLoader {

    /**
     * Sets whether content is loadable.  This is a locking action to prevent
     * certain events from generating their normal response and should mean
     * that no new or additional data should be loaded.  Loading a set of data
     * or clear canvas requests should be a normal response when contentLoadable
     * is equal to <code>true</code>.
     *
     * @param contentLoadable indicates if content may be loaded.
     */
    public void setContentLoadable(boolean contentLoadable);

}
