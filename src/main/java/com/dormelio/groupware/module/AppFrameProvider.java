package com.dormelio.groupware.module;

import com.google.inject.Provider;

import java.awt.Frame;

/**
 * Provides the application's main frame to Guice-built modules, once the application sets it.
 */
public class AppFrameProvider implements Provider<Frame>
{
    private volatile Frame appFrame;

    public AppFrameProvider(Frame appFrame)
    {
        this.appFrame = appFrame;
    }

    public void setAppFrame(Frame appFrame)
    {
        this.appFrame = appFrame;
    }

    public Frame get()
    {
        return appFrame;
    }
}
