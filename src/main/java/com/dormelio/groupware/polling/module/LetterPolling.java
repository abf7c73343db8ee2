/*
 * Presents letter-choice polls (A–C, A–D, A–E) as three enumerated features under one feature path
 * and passes the user's choice on to PollingModel. setupFeatures must run first: it fills the icon
 * and label maps and creates the three features, and all three share one change listener.
 * updateFeature withdraws whatever feature sits at the path and publishes the one for polling mode
 * 2, 3 or 4, recording it as currentFeature. A change of choice reaches letterEnumerationChanged,
 * which stores the letter in the model and puts the same icon on all three features so they stay
 * in step.
 */
package com.dormelio.groupware.polling.module;

import com.dormelio.framework.feature.AbstractFeature;
import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;

import java.awt.Image;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LetterPolling type.
 */
public class LetterPolling extends PollingTypeAdapter {
    /**
     * All three features register under this path; updateFeature looks up the feature found here
     * to withdraw it before publishing another.
     */
    private static final String FEATURE_PATH = "/polling/letter";

    private EnumeratedFeature<Character> letterAtoCFeature = null;
    private EnumeratedFeature<Character> letterAtoDFeature = null;
    private EnumeratedFeature<Character> letterAtoEFeature = null;
    /**
     * The feature for the mode seen by the last updateFeature call; null when that mode was not 2,
     * 3 or 4.
     */
    private EnumeratedFeature<Character> currentFeature = null;

    /**
     * One listener instance is added to all three features, and cleanupFeature passes that same
     * object when detaching.
     */
    private MetaDataListener changeListener = null;
    /**
     * Keyed by letter, with ' ' for no response; insertion order is a to e, then the space.
     */
    private Map<Character, Image> letterImages = new LinkedHashMap<Character, Image>();
    private Map<Character, String> letterStrings = new LinkedHashMap<Character, String>();

    @Override
    public void setupFeatures() {
        initializeMap();
        setupLetterFeature();
    }

    /**
     * The space is the model's no-response value, so it gets its own icon and label here.
     */
    private void initializeMap() {
        letterImages.put('a', i18n.getImage(StringsProperties.POLLINGMODULE_AICON));
        letterImages.put('b', i18n.getImage(StringsProperties.POLLINGMODULE_BICON));
        letterImages.put('c', i18n.getImage(StringsProperties.POLLINGMODULE_CICON));
        letterImages.put('d', i18n.getImage(StringsProperties.POLLINGMODULE_DICON));
        letterImages.put('e', i18n.getImage(StringsProperties.POLLINGMODULE_EICON));
        letterImages.put(' ', i18n.getImage(StringsProperties.POLLINGMODULE_NONEICON));

        letterStrings.put('a', i18n.getString(StringsProperties.POLLINGMODULE_AMENU));
        letterStrings.put('b', i18n.getString(StringsProperties.POLLINGMODULE_BMENU));
        letterStrings.put('c', i18n.getString(StringsProperties.POLLINGMODULE_CMENU));
        letterStrings.put('d', i18n.getString(StringsProperties.POLLINGMODULE_DMENU));
        letterStrings.put('e', i18n.getString(StringsProperties.POLLINGMODULE_EMENU));
        letterStrings.put(' ', i18n.getString(StringsProperties.POLLINGMODULE_NONEMENU));
    }

    /**
     * The listener must exist before the setup methods run, because each one registers it on its
     * new feature.
     */
    private void setupLetterFeature() {
        changeListener = new MetaDataListener() {
            @Override
            public void metaDataChanged(MetaDataEvent ev) {
                letterEnumerationChanged(ev);
            }
        };

        setupAtoCFeature();
        setupAtoDFeature();
        setupAtoEFeature();
    }

    /**
     * Gives each allowed value its label and icon, and ignores null or empty input. For ' ' the
     * label is the no-response string, not the none-menu string that letterStrings holds.
     */
    private void setPollResultValues(EnumeratedFeature<Character> feature, Character[] values) {
        if (feature != null && values != null && values.length > 0) {
            for (Character c : values) {
                feature.setValueText(c, getStringForResponseOption(c));
                feature.setValueIconImage(c, letterImages.get(c));
            }
        }
    }

    private String getStringForResponseOption(Character response) {
        switch(response) {
            case 'a':
                return i18n.getString(StringsProperties.POLLINGMODULE_AMENU);
            case 'b':
                return i18n.getString(StringsProperties.POLLINGMODULE_BMENU);
            case 'c':
                return i18n.getString(StringsProperties.POLLINGMODULE_CMENU);
            case 'd':
                return i18n.getString(StringsProperties.POLLINGMODULE_DMENU);
            case 'e':
                return i18n.getString(StringsProperties.POLLINGMODULE_EMENU);
            default:
                return i18n.getString(StringsProperties.POLLINGMODULE_NORESPONSEMENU);
        }
    }

    private void setupAtoCFeature() {
        Character[] supported = {
                'a',
                'b',
                'c',
                ' '
        };

        // Along with the path, the call gets the value type, a flag, ' ', the supported values and
        // the response label twice.
        letterAtoCFeature = broker.createEnumeratedFeature(
                this,
                FEATURE_PATH,
                Character.class,
                true,
                ' ',
                supported,
                i18n.getString(StringsProperties.POLLINGMODULE_RESPONSE), // TODO.. better label(s)
                i18n.getString(StringsProperties.POLLINGMODULE_RESPONSE));

        setPollResultValues(letterAtoCFeature, supported);

        letterAtoCFeature.setDefaultIcon(i18n.getImage(StringsProperties.POLLINGMODULE_LETTERPOLLICONACTIVE));
        // Changes to this feature's value are passed to letterEnumerationChanged.
        letterAtoCFeature.addValueChangeListener(changeListener);
    }

    private void setupAtoDFeature() {
        Character[] supported = {
                'a',
                'b',
                'c',
                'd',
                ' '
        };

        letterAtoDFeature = broker.createEnumeratedFeature(
                this,
                FEATURE_PATH,
                Character.class,
                true,
                ' ',
                supported,
                i18n.getString(StringsProperties.POLLINGMODULE_RESPONSE), // TODO.. better label(s)
                i18n.getString(StringsProperties.POLLINGMODULE_RESPONSE));

        setPollResultValues(letterAtoDFeature, supported);

        letterAtoDFeature.setDefaultIcon(i18n.getImage(StringsProperties.POLLINGMODULE_LETTERPOLLICONACTIVE));
        letterAtoDFeature.addValueChangeListener(changeListener);
    }

    private void setupAtoEFeature() {
        Character[] supported = {
                'a',
                'b',
                'c',
                'd',
                'e',
                ' '
        };

        letterAtoEFeature = broker.createEnumeratedFeature(
                this,
                FEATURE_PATH,
                Character.class,
                true,
                ' ',
                supported,
                i18n.getString(StringsProperties.POLLINGMODULE_RESPONSE), // TODO.. better label(s)
                i18n.getString(StringsProperties.POLLINGMODULE_RESPONSE));

        setPollResultValues(letterAtoEFeature, supported);

        letterAtoEFeature.setDefaultIcon(i18n.getImage(StringsProperties.POLLINGMODULE_LETTERPOLLICONINACTIVE));
        letterAtoEFeature.addValueChangeListener(changeListener);
    }

    private void cleanupFeature(EnumeratedFeature<Character> feature) {
        broker.removeFeature(feature);
        feature.removeMetaDataListener(changeListener);
        feature = null;
    }

    /**
     * A null event or null value counts as no response. For example a new value 'b' stores 'b' in
     * the model and puts the B icon on all three features, while ' ' keeps the inactive poll icon.
     */
    private void letterEnumerationChanged(MetaDataEvent ev) {
        char response = ' ';
        Image icon = i18n.getImage(StringsProperties.POLLINGMODULE_LETTERPOLLICONINACTIVE);

        if (ev != null && ev.getNewValue() != null) {
            response = (Character)ev.getNewValue();
            if (response != ' ') {
                icon = letterImages.get(response);
            }
        }

        model.setPollResponse(response);
        // All three features get the icon, not only the published one, so a later change of mode
        // shows the same state.
        letterAtoCFeature.setDefaultIcon(icon);
        letterAtoDFeature.setDefaultIcon(icon);
        letterAtoEFeature.setDefaultIcon(icon);
    }

    @Override
    public void cleanupFeatures() {
        cleanupFeature(letterAtoCFeature);
        cleanupFeature(letterAtoDFeature);
        cleanupFeature(letterAtoEFeature);
    }

    /**
     * The model is cleared before the features. If a setValue call then notifies the listener with
     * ' ', setPollResponse sees no change and writes nothing.
     */
    @Override
    public void clearResponse() {
        model.setPollResponse(' ');
        letterAtoCFeature.setValue(' ');
        letterAtoDFeature.setValue(' ');
        letterAtoEFeature.setValue(' ');
    }

    @Override
    public void lockFeature(Boolean locked) {
        // A null argument leaves every feature as it was; true disables all three and false
        // enables them.
        if (locked != null) {
            letterAtoCFeature.setEnabled(!locked);
            letterAtoDFeature.setEnabled(!locked);
            letterAtoEFeature.setEnabled(!locked);
        }
    }

    @Override
    public void updateFeature() {
        // The feature published at the path is disabled and unpublished first, so the earlier
        // letter feature is withdrawn before the new one goes out.
        Feature current = broker.getFeature(FEATURE_PATH);
        if (current != null) {
            ((AbstractFeature) current).setEnabled(false);
            broker.setFeaturePublished(current, false);
        }

        // Mode 2 selects A–C, 3 selects A–D and 4 selects A–E, and the chosen feature is enabled
        // only while polling is unlocked. Any other mode publishes nothing new and sets
        // currentFeature to null.
        switch(model.getPollingMode()) {
            case 2:
                letterAtoCFeature.setEnabled(!model.isPollingLocked());
                broker.setFeaturePublished(letterAtoCFeature, true);
                currentFeature = letterAtoCFeature;
                break;
            case 3:
                letterAtoDFeature.setEnabled(!model.isPollingLocked());
                broker.setFeaturePublished(letterAtoDFeature, true);
                currentFeature = letterAtoDFeature;
                break;
            case 4:
                letterAtoEFeature.setEnabled(!model.isPollingLocked());
                broker.setFeaturePublished(letterAtoEFeature, true);
                currentFeature = letterAtoEFeature;
                break;
            default:
                currentFeature = null;
        }
    }

    @Override
    public Image getImageFor(Character c) {
        return letterImages.get(c);
    }

    @Override
    public String getTextFor(Character c) {
        return letterStrings.get(c);
    }

    @Override
    public Map<Character, Image> getResponseOptions() {
        // When no feature is selected yet, updateFeature runs first. The result pairs each allowed
        // value of the current feature with its icon, in allowed-value order, and is read-only.
        Map<Character, Image> reply = new LinkedHashMap<Character, Image>();
        if (currentFeature == null) {
            updateFeature();
        }

        Character[] values = currentFeature.getAllowedValues();
        for (Character character : values) {
            reply.put(character, currentFeature.getValueIconImage(character));
        }

        return Collections.unmodifiableMap(reply);
    }
}
