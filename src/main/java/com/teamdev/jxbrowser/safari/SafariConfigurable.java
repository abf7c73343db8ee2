/*
 * Maps three Feature values to small changers that each edit one shared WebPreferences object
 * taken from the browser's engine and then push it back with setPreferences. The constructor turns
 * the Java plug-in off, and the plug-ins changer keeps it off, so no public call here turns Java
 * on. Fonts read and write the same preferences directly, while zoom is not supported.
 */
package com.teamdev.jxbrowser.safari;

import com.teamdev.jxbrowser.Configurable;
import com.teamdev.jxbrowser.Feature;
import com.teamdev.jxbrowser.webkit.webkit.WebPreferences;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides methods for manipulating browser-specific options.
 */
class SafariConfigurable implements Configurable {

    private SafariBrowser browser;
    /**
     * One preferences object is shared by all changers; each change mutates it and then hands the
     * whole object back to the engine.
     */
    private WebPreferences preferences;

    /**
     * Only these keys are acted on; any other Feature passed to enable, disable or setFeatures is
     * ignored.
     */
    private final Map<Feature, FeatureStateChanger> features;

    /**
     * Initializes a new instance of this class with specified browser instance.
     *
     * @param browser the receiver browser instance.
     */
    SafariConfigurable(SafariBrowser browser) {
        this.browser = browser;
        this.preferences = browser.getPeer().getPreferences();
        this.features = new HashMap<Feature, FeatureStateChanger>();
        this.features.put(Feature.DOWNLOAD_IMAGES, new ImagesStateChanger());
        this.features.put(Feature.JAVASCRIPT, new JavascriptStateChanger());
        this.features.put(Feature.PLUGINS, new PluginsStateChanger());

        // Runs once per browser after the map is built, so the Java plug-in starts disabled.
        new JavaPluginStateChanger().change(false);
    }

    /**
     * {@inheritDoc}
     */
    public void disableFeature(Feature feature) {
        update(feature, false);
    }

    /**
     * {@inheritDoc}
     */
    public void enableFeature(Feature feature) {
        update(feature, true);
    }

    /**
     * {@inheritDoc}
     */
    public Map<Feature, Boolean> getFeatures() {
        // The live preferences are read on each call, so the values reflect earlier changes, and
        // the returned map is a new one the caller may edit.
        Map<Feature, Boolean> result = new HashMap<Feature, Boolean>();
        result.put(Feature.DOWNLOAD_IMAGES, preferences.canLoadsImagesAutomatically());
        result.put(Feature.JAVASCRIPT, preferences.isJavaScriptEnabled());
        // PLUGINS reflects the plug-ins setting only; Java is kept disabled separately.
        result.put(Feature.PLUGINS, preferences.arePlugInsEnabled());
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public void setFeatures(Map<Feature, Boolean> features) {
        for (Feature key : features.keySet()) {
            // A key mapped to null throws NullPointerException when unboxed to boolean, and a null
            // map fails at keySet.
            update(key, features.get(key));
        }
    }

    /**
     * {@inheritDoc}
     */
    public Font getDefaultFont() {
        final String familyName = preferences.standardFontFamily();
        final int size = preferences.defaultFontSize();
        // The result is always plain style.
        return new Font(familyName, Font.PLAIN, size);
    }

    /**
     * {@inheritDoc}
     */
    public void setDefaultFont(Font newFont) {
        // Only the family name and point size are stored, so a style on the passed Font is
        // dropped.
        preferences.setStandardFontFamily(newFont.getName());
        preferences.setDefaultFontSize(newFont.getSize());
    }

    /**
     * {@inheritDoc}
     */
    public int getZoomValue() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public void setZoomValue(int newValue) {
        // Values outside 10 to 1000 get IllegalArgumentException, while in-range values still
        // reach UnsupportedOperationException; for example, 5 fails the range check and 100 fails
        // as unsupported.
        if ((newValue < 10) || (newValue > 1000)) {
            throw new IllegalArgumentException("Zoom value must be between 10 and 1000.");
        }
        throw new UnsupportedOperationException();
    }

    ////////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS


    private void update(Feature feature, boolean enabled) {
        // An unmapped feature returns without any change.
        if (features.containsKey(feature)) {
            features.get(feature).change(enabled);
        }
    }

    private interface FeatureStateChanger {

        void change(boolean enabled);
    }

    // Toggles automatic image loading.
    private class ImagesStateChanger implements FeatureStateChanger {

        public void change(boolean enabled) {
            preferences.setLoadsImagesAutomatically(enabled);
            browser.getPeer().setPreferences(preferences);
        }

    }

    // Toggles JavaScript usage.
    private class JavascriptStateChanger implements FeatureStateChanger {

        public void change(boolean enabled) {
            preferences.setJavaScriptEnabled(enabled);
            browser.getPeer().setPreferences(preferences);
        }
    }

    // Toggles plugin usage; Java stays disabled.
    private class PluginsStateChanger implements FeatureStateChanger {

        public void change(boolean enabled) {
            preferences.setPlugInsEnabled(enabled);
            // The Java flag is forced off on each call, so enableFeature(PLUGINS) turns plug-ins
            // on but leaves Java disabled.
            preferences.setJavaEnabled(false);
            browser.getPeer().setPreferences(preferences);
        }
    }

    // Toggles the Java plug-in.
    private class JavaPluginStateChanger implements FeatureStateChanger {

        /**
         * {@inheritDoc}
         */
        public void change(boolean enabled) {
            preferences.setJavaEnabled(enabled);
            browser.getPeer().setPreferences(preferences);
        }

    }
}
