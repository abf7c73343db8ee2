/*
 * Extends Command with a URL setter and its parameter key.
 */
package com.dormelio.engine.command;

public interface StartWebTourCommand extends Command
{
    String PARAM_URL = "url"; // NOI18N


    void setURL(String value);
}
