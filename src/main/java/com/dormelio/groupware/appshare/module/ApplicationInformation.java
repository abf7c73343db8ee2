package com.dormelio.groupware.appshare.module;

/**
 * A running application that a host can share: its windows (as
 * {@link ApplicationWindows} describes them) and the path of its program.
 */
public interface ApplicationInformation
    extends ApplicationWindows
{
    /**
     * Get the full path of the application's program, where the platform
     * tells it.
     *
     * @return the program path, or <code>null</code> if it is not known
     */
    public abstract String getAppPath();
}
