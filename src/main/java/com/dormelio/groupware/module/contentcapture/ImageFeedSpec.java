/*
 * Holds the fixed parameters of one image feed (name, width, height and encoding byte), set only
 * in the constructor.
 */
package com.dormelio.groupware.module.contentcapture;

import java.awt.Dimension;

class ImageFeedSpec {

    private byte encoding;
    private String feedName;
    private int height;
    private Dimension size;
    private int width;

    public ImageFeedSpec(String feedName, int width, int height, byte encoding) {
        this.encoding = encoding;
        this.feedName = feedName;
        this.height = height;
        this.width = width;
        // The width and height are also kept as a Dimension, built once here and returned as the
        // same object by getSize.
        size = new Dimension(width, height);
    }

    public byte getEncoding() {
        return encoding;
    }

    public String getFeedName() {
        return feedName;
    }

    public int getHeight() {
        return height;
    }

    public Dimension getSize() {
        return size;
    }

    public int getWidth() {
        return width;
    }
}
