/*
 * Declares the UI behaviour an image tool needs: painting the tool's current state, three dialogs
 * that each yield a WBImage for a given screen, and loaders that build a WBImage within a
 * whiteboard context from a file, an AWT image or a byte stream.
 */
package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.WBImage;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

import java.awt.Graphics;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;

/**
 * UI element required to support the <I>ImageToolModel</I> object.
 */

public interface ImageUIInterface
extends AbstractUIInterface
{
    /**
     * The model is typed as the general AbstractToolModel rather than an image-specific one.
     */
    public void draw(Graphics g, AbstractToolModel toolModel);

    /**
     * Each dialog method takes a window title and a button label as text alongside the target
     * screen.
     */
    public WBImage postFileDialog(String title, String button, ScreenModel screen);
    public WBImage postClipArtDialog(String title, String button, ScreenModel screen);
    public WBImage postScreenCaptureDialog(String title, String button, ScreenModel screen);
    
    // loadImage methods to support external data
    public WBImage loadImage(WhiteboardContext context, File imageFile);
    public WBImage loadImage(WhiteboardContext context, Image imageObject);
    public WBImage loadImage(WhiteboardContext context, InputStream is);
}
