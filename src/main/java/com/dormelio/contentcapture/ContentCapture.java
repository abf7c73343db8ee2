package com.dormelio.contentcapture;

import com.dormelio.util.ApplicationProperties;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Serves the content of the program's modules to capture clients, such as the MRF client that
 * records it: image feeds as tiles of their rendered components, audio feeds and text feeds.
 * Modules register their feeds with the program's instance and get a feed object back, which
 * is itself a ContentCapture for that feed.
 */
public abstract class ContentCapture
{
    private static ContentCapture instance;

    /**
     * Sets the program's content capture, the one that {@link #get} returns.
     */
    public static void setInstance(ContentCapture contentCapture)
    {
        instance = contentCapture;
    }

    /**
     * @return the program's content capture, which holds the feeds of all modules.
     */
    public static ContentCapture get()
    {
        return instance;
    }

    // Feed registration

    public abstract ContentCapture registerImageModule(String moduleName, String feedName,
        Container container, ImageIcon icon, byte panelMode, byte layer);

    public abstract ContentCapture registerTextModule(String moduleName, String feedName,
        CaptureBacklogCallback callback, CaptureTextInput textInput, ImageIcon icon,
        byte panelMode, byte layer);

    public abstract ContentCapture registerAudioModule(String moduleName, String feedName,
        ImageIcon icon, byte panelMode, byte layer);

    public abstract boolean bindImageComponent(String moduleName, String feedName,
        Container container);

    // State

    public abstract AbstractButton getContentCaptureRecordingButton();

    public abstract boolean isContentCaptureEnabled();

    public abstract boolean isCapturingData();

    public abstract boolean isEchoingData();

    /** Components painted on screen even while the captured content is not echoed there. */
    private final java.util.Set<JComponent> alwaysEchoed =
        java.util.Collections.synchronizedSet(new java.util.HashSet<JComponent>());

    public void addAlwaysEcho(JComponent component)
    {
        alwaysEchoed.add(component);
    }

    public void removeAlwaysEcho(JComponent component)
    {
        alwaysEchoed.remove(component);
    }

    /**
     * Whether the component, or one that holds it, is painted on screen even while the captured
     * content is not echoed there.
     */
    public boolean alwaysEcho(JComponent component)
    {
        for (java.awt.Container c = component; c != null; c = c.getParent())
        {
            if (alwaysEchoed.contains(c))
            {
                return true;
            }
        }
        return false;
    }

    public abstract void processArguments(ApplicationProperties appProps);

    public abstract void start();

    public abstract void shutdown();

    public abstract boolean canQuit(Component component);

    public abstract void iconifyIfNotEchoing(Frame frame);

    public abstract int getSendDelay();

    public abstract boolean allowUpscale();

    // Feed content

    public abstract void setConditionData(byte[] conditionData);

    public abstract void sendAudio(short talkerAddress, byte[] codedAudio);

    public abstract void sendAudioGrant(short talkerAddress, boolean grant);

    public abstract void sendIndexMark(String modName, String kind, String detail, long time);

    public abstract void setSessionName(String title);

    public abstract void setText(String text);

    public abstract void setText(short author, String text);

    public abstract void setTime(long time);

    public abstract void setTitle(String title);

    public abstract void setFeedVisible(boolean visible);

    public abstract void sendImageTiles(CaptureTile[] tileArray);

    public abstract void acceptSubscriberTextInput(String textInput);

    // Feeds and their clients

    public abstract void addClient(CaptureClientConnection connection);

    public abstract void subscribeFeed(String feedName, CaptureClientConnection connection,
        boolean reconnect);

    public abstract void unsubscribeFromFeed(String feedName, CaptureClientConnection connection);

    public abstract short getFeedIndex(String feedName);

    public abstract ContentCapture getFeed(short feedIndex);

    public abstract ContentCapture getFeed(String feedName);

    public abstract String getFeedName(short feedIndex);

    public abstract String getFeedName();

    public abstract CaptureLogicalImageRoot getImageRoot();

    public abstract Dimension getImageSize();

    public abstract boolean isImageSizeSet();

    public abstract void setSizeChanged(Dimension imageSize);

    public abstract long sessionTime(long timeIn);

    public abstract long sessionTime();
}
