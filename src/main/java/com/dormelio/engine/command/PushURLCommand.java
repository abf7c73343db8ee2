package com.dormelio.engine.command;

/**
 * Pushes a URL to every participant's own web browser.
 */
public interface PushURLCommand extends Command
{
    String PARAM_URL = "url"; // NOI18N


    /**
     * @param value the URL to push
     */
    void setURL(String value);
}
