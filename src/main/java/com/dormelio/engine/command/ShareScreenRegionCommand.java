/*
 * Extends Command with a region as x, y, width and height, a presenting flag, and keys for both.
 */
package com.dormelio.engine.command;

public interface ShareScreenRegionCommand extends Command
{
    String PARAM_REGION = "region"; // NOI18N
    String PARAM_PRESENTING = "presenting"; // NOI18N


    void setRegion(int x, int y, int width, int height);

    void setPresenting(boolean enable);
}
