/*
 * Extends Command with an integer camera count and its key.
 */
package com.dormelio.engine.command;

public interface SetMaximumCamerasCommand extends Command
{
    String PARAM_CAMERA_COUNT = "cameraCount"; // NOI18N


    void setCameraCount(int c);
}
