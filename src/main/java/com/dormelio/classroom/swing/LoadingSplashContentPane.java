package com.dormelio.classroom.swing;

import com.dormelio.classroom.client.BrandingI18nProvider;
import com.dormelio.classroom.swing.location.SplashLocationHandler;
import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.framework.feature.LocationHandler;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nProvider;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.VersionManager;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LoadingSplashContentPane extends SplashContentPane {

    private JLabel progressBar;
    private JFrame splashFrame;
    private JPanel loadingPanel;
    private int lastLevel;
    private Component currentlyDisplayed;
    private boolean readyToClose = true;
    private boolean closeWhenReady = false;
    private SplashLocationHandler locationHandler;
    private ContentCapture contentCapture;
    private I18n i18n;

    /**
     * Creates an instance of <code>LoadingSplashContentPane</code>.
     */
    @Inject
    public LoadingSplashContentPane(VersionManager versionManager, BrandingI18nProvider brandingProvider,
            ContentCaptureProvider contentCaptureProvider, I18nProvider i18nProvider) {
        super(versionManager, brandingProvider);

        contentCapture = contentCaptureProvider.get();
        i18n = i18nProvider.get(this);

        loadingPanel = new JPanel(new BorderLayout());
        // The loading panel asks for 100 x 80 pixels, with the icon above the text.
        loadingPanel.setPreferredSize(new Dimension(100, 80));

        loadingPanel.setOpaque(false);
        this.progressBar = new JLabel(branding.getIcon(BrandingI18nProvider.Values.SPLASH_PROGRESS_00));
        String progressBarText = i18n.getString(StringsProperties.LOADINGSPLASHSCREEN_PROGRESSTEXT);

        progressLabel = new JLabel(progressBarText);
        progressLabel.getAccessibleContext().setAccessibleName(progressBarText);
        progressLabel.setBorder(BorderFactory.createEmptyBorder(0, 55, 35, 0));
        progressLabel.setFont(new Font("Arial", Font.PLAIN, 11));
        progressLabel.setForeground(SplashContentPane.FONT_LABEL_COLOR);

        loadingPanel.add(this.progressBar, BorderLayout.NORTH);
        loadingPanel.add(progressLabel, BorderLayout.SOUTH);

        left.add(loadingPanel, BorderLayout.SOUTH);
        // The loading panel is the first displayed component, and restoreOriginalDisplayComponent
        // brings it back.
        currentlyDisplayed = loadingPanel;
        left.requestFocusInWindow();
        progressLabel.requestFocusInWindow();
    }

    /**
     * Initialize the location handler
     *
     * @param locationHandler the handler
     */
    @Inject
    public void initLocationHandler(SplashLocationHandler locationHandler) {
        this.locationHandler = locationHandler;
        // The handler keeps a back reference to this pane.
        locationHandler.setSplashContentPane(this);
    }

    /**
     * Get the location handler
     *
     * @return the handler
     */
    public LocationHandler getLocationHandler() {
        return locationHandler;
    }

    /**
     * Return ready to close
     *
     * @return ready status
     */
    public boolean isReadyToClose() {
        return readyToClose;
    }

    /**
     * Change ready to close setting
     *
     * @param b true if ready to close
     */
    public void setReadyToClose(boolean b) {
        readyToClose = b;
        // A close requested while the pane was not ready completes here. closeWhenReady is never
        // cleared, so later true settings call close again.
        if (readyToClose && closeWhenReady) {
            close();
        }
    }

    /**
     * Return displayed or not
     *
     * @param c component to inquire about
     * @return displayed or not
     */
    public boolean isDisplayedComponent(Component c) {
        return c == currentlyDisplayed;
    }

    /**
     * Add component to be displayed
     *
     * @param c add a new component
     */
    public void addDisplayComponent(Component c) {
        // Re-adding the component already shown does nothing.
        if (c == currentlyDisplayed) {
            return;
        }

        // Only one component occupies the south slot at a time, so the current one is removed
        // first.
        if (currentlyDisplayed != null) {
            left.remove(currentlyDisplayed);
        }

        left.add(c, BorderLayout.SOUTH);

        currentlyDisplayed = c;

        left.revalidate();
        left.repaint();
    }

    /**
     * Set the frame used
     *
     * @param splashFrame the frame
     */
    public void setFrame(JFrame splashFrame) {
        this.splashFrame = splashFrame;
    }

    /**
     * Get the frame being used
     *
     * @return the frame
     */
    public JFrame getFrame() {
        return splashFrame;
    }

    /**
     * Close down this splash screen
     *
     * @return success status
     */
    public boolean close() {
        // While the pane is not ready, close only records the request and returns false.
        // setReadyToClose(true) finishes it later.
        if (!readyToClose) {
            closeWhenReady = true;
            return false;
        }
        contentCapture.removeAlwaysEcho(this);
        // setFrame must have been called before a successful close.
        splashFrame.dispose();
        return true;
    }

    /**
     * Remove this component
     *
     * @param c the component to remove
     */
    public void removeDisplayComponent(Component c) {
        // Only the displayed component may be removed. Null passes this check only when nothing is
        // displayed.
        if (c != currentlyDisplayed) {
            throw new IllegalStateException("Component to be removed is not currently displayed.");
        }
        if (currentlyDisplayed != null) {
            left.remove(currentlyDisplayed);
        }
        currentlyDisplayed = null;

        left.revalidate();
        left.repaint();
    }

    /**
     * Remove any components and put back the original progress bar
     */
    public void restoreOriginalDisplayComponent() {
        addDisplayComponent(loadingPanel);
    }

    /**
     * Change the icon to indicate the current progress.
     *
     * @param value current increment
     * @param max maximum number of increments
     * @param progressDescription the description of progress
     */
    public void setProgress(final int value, final int max, String progressDescription) {
        SwingRunnerSupport.invokeLater(new Runnable() {

            @Override
            public void run() {
                // For example, with value 45 and max 100 the step is 20, giving level 2 and the
                // text "45.0%". Value equal to max gives level 5.
                int level = value / Math.max(1, max / 5);
                double loadPercent = Math.round(100 * value / max);
                String loadPercentText = "" + loadPercent + "%";

                // The icon is swapped only when the level changes and stays within 0..5. lastLevel
                // starts at 0, so level 0 keeps the initial icon.
                if (lastLevel != level && level <= 5) {

                    loadingPanel.remove(progressBar);
                    String s = "Splash.progress" + level;

                    progressBar = new JLabel(branding.getIcon(s));
                    String updatedProgressText = loadPercentText;

                    // The percentage is only announced as an accessible description and never
                    // shown on progressLabel.
                    progressBar.getAccessibleContext().firePropertyChange("AccessibleDescription", "", updatedProgressText);

                    loadingPanel.add(progressBar, BorderLayout.NORTH);
                    loadingPanel.revalidate();
                    loadingPanel.repaint();

                }
                // This is recorded even when the level is above 5 and no icon was shown for it.
                lastLevel = level;
            }
        });
    }
}
