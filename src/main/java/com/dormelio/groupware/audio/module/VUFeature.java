package com.dormelio.groupware.audio.module;

import com.dormelio.framework.feature.NumericFeature;
import com.dormelio.platform.Platform;
import com.dormelio.util.SwingRunnerSupport;

/**
 * A feature used within a <CODE>AudioBean</CODE> to report local mic audio levels. Multiple
 * components will need to watch this feature for AWT events as it is modifyable by the code that
 * needs to report levels but the components need to display it.
 */
public class VUFeature {

    // Minimum time between updates.
    static final long MIN_UPDATE_DELTA = 100L;
    long lastUpdateTime = 0;
    NumericFeature<Integer> feature = null;

    VUFeature(NumericFeature<Integer> inFeature) {
        feature = inFeature;
    }

    public void setPeakAudioLevel(int newValue) {
        long now = Platform.currentTimeMillis();

        // Updates closer than MIN_UPDATE_DELTA to the last applied change are dropped, but not a
        // level of 0: the bean resets a meter with it when a talker stops, often within that time
        // of the last peak, and a dropped reset left the meter showing the last peak.
        if (newValue != 0 && (now - lastUpdateTime) < MIN_UPDATE_DELTA) {
            return;
        }

        // Use log except we want to insure we don't try log(0)
        if (newValue == 0) newValue = 1;

        // Scale the log of the range from 1 to at max 16bits (=65536) to the
        // range of VU levels (currently 0 to 32767) then shift it down
        // 1/2 of full scale, to give a more performing response in the lower
        // part of the of measured level range.
        // Convert to int because the VU controls expect Integer.
        int VU = (int) ((Math.log10(newValue) / Math.log10(65536) - .5) * 2.0 * Short.MAX_VALUE);
        // Inputs below 256 map below zero and are clamped to 0. For example, 256 gives 0, 4096
        // gives (12/16 - 0.5) * 2 * 32767 = 16383, and 65536 gives 32767.
        if (VU < 0) VU = 0;

        setVU(VU);
        return;
    }

    private void setVU(final int VU) {
        final long now = Platform.currentTimeMillis();

        // This check protects from feature change events trying to set a feature to the value it is
        // already at, but should not abort an update just because the time delta has not yet
        // expired as we will be in different micro-thread then the update thread, yields a possible
        // race otherwise.
        // A 0 is posted even when the feature shows 0 already, as a peak posted before it may not
        // have been applied yet.
        if (VU != 0 && feature.getValue() == VU) {
            return;
        }
        // The throttle clock advances only when the value actually changes, so repeated identical
        // levels do not delay the next real change.
        lastUpdateTime = now;

        // We need to put the feature set on the swing thread so we dont get a NPE from the inline
        // repaints on the GUIs. Sometimes the setValue gets called from an engine thread.
        SwingRunnerSupport.invokeLater(new Runnable() {
            public void run() {
                // The feature is written only when it is enabled and mutable. Otherwise the update
                // is silently dropped.
                if (feature != null &&
                        feature.isEnabled() &&
                        feature.isMutable()) {
                    feature.setValue(VU);
                }
            }
        });
    }
}
