package com.dormelio.classroom.swing;

/**
 * A top-level panel of the main window that takes part in panel navigation
 * (F6 cycles the focus through the receivers in {@link PanelNavigation}).
 */
public interface TopFocusReceiver {

    /**
     * Requests focus on the "current" component (or first request focus child).
     *
     * @return true if a request is made, otherwise false.
     */
    public boolean requestTopFocus();

}
