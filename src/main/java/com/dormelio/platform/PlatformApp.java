package com.dormelio.platform;

/**
 * The application that the platform reports its About, Preferences and
 * Quit requests to (e.g. from the Mac OS X application menu).
 *
 * @see Platform#setApplication(PlatformApp)
 */
public interface PlatformApp
{
    /** Show the application's About box. */
    void doAbout();

    /** Show the application's preferences. */
    void doPreferences();

    /**
     * Quit the application.
     *
     * @return false if the quit was cancelled
     */
    boolean doQuit();
}
