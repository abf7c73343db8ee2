package com.dormelio.classroom.client;

/**
 * Receives the application's lifecycle notifications so that the user
 * interface can follow startup, loading, running and shutdown.
 */
public interface ApplicationUIProxy {

    public void applicationStarting();

    /**
     * Reports loading progress as a loaded count against an entry count, with a message to show.
     */
    public void applicationLoading(int entryCount, int loadedCount, String message);

    public void start();

    public void attach();

    public void detach();

    public void stop();

    public void applicationRunning();

    /**
     * The boolean answer is separate from applicationQuitting(), which reports that quitting is
     * under way.
     */
    public boolean quitApplicationRequested();

    public void applicationQuitting();
}
