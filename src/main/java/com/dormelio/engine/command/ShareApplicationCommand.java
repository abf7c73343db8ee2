/*
 * Extends Command with queries for all ShareableApplication entries or those matching an
 * expression, a setApplication taking a parameter name and a value, and setters for a file, screen
 * menu bar, presenting and launch timeout.
 */
package com.dormelio.engine.command;

import com.dormelio.engine.model.ShareableApplication;

public interface ShareApplicationCommand extends Command
{
    String PARAM_APPLICATION = "application"; // NOI18N
    String PARAM_FILE = "file"; // NOI18N
    String PARAM_INCLUDE_SCREEN_MENU_BAR = "includeScreenMenuBar"; // NOI18N
    String PARAM_PRESENTING = "presenting"; // NOI18N


    ShareableApplication[] getAvailableApplications();

    ShareableApplication[] getMatchingApplications(String expr);

    void setApplication(String param, Object value);

    void setFile(String value);

    void setIncludeScreenMenuBar(boolean enable);

    void setPresenting(boolean enable);

    void setLaunchTimeout(int wait);
}
