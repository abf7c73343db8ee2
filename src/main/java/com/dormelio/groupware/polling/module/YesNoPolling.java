/*
 * Provides the yes/no answer type for polling by registering an enumerated feature at FEATURE_PATH
 * with the values 'y', 'n' and ' ' (no response), each with its own text and icon. When the user
 * picks a value, the feature's listener stores it in the model and makes the matching icon the
 * feature's default icon. updateFeature publishes the feature only while the model is in polling
 * mode 1 and enables it unless polling is locked; lockFeature follows later lock changes. The
 * image and string maps answer per-response lookups from other polling code.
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
 * Implementation of a yes/no question type in polling.  
 *
 */
public class YesNoPolling extends PollingTypeAdapter {

    private static final String FEATURE_PATH = "/polling/yesno";

    private EnumeratedFeature<Character> yesNoResponseFeature = null;
    /**
     * Insertion order y, n, ' ' is kept, and getResponseOptions exposes the images in that order.
     */
    private Map<Character, Image> yesNoImages = new LinkedHashMap<Character, Image>(); 
    private Map<Character, String> yesNoStrings = new LinkedHashMap<Character, String>(); 

    private MetaDataListener changeListener = null;

    
    @Override
    public void setupFeatures() {
        // The listener is created before setupYesNoFeature registers it, and initializeMap runs
        // first so that yesNoResponseChanged finds the icon map already filled.
        changeListener = new MetaDataListener() {
            public void metaDataChanged(MetaDataEvent ev) {
                yesNoResponseChanged(ev);
            }
        };        
        initializeMap();
        setupYesNoFeature();
    }


    private void initializeMap() {
        yesNoImages.put('y', i18n.getImage(StringsProperties.POLLINGMODULE_YESICON));
        yesNoImages.put('n', i18n.getImage(StringsProperties.POLLINGMODULE_NOICON));
        yesNoImages.put(' ', i18n.getImage(StringsProperties.POLLINGMODULE_NONEICON));

        yesNoStrings.put('y', i18n.getString(StringsProperties.POLLINGMODULE_YESMENU));
        yesNoStrings.put('n', i18n.getString(StringsProperties.POLLINGMODULE_NOMENU));
        yesNoStrings.put(' ', i18n.getString(StringsProperties.POLLINGMODULE_NONEMENU));
    }
    
    private void setupYesNoFeature() {
        // ' ' is both one of the supported values and the default passed to the broker, and it
        // stands for no response.
        Character[] supported = { 'y', 'n', ' ' };
        
        yesNoResponseFeature = broker.createEnumeratedFeature(
                this, FEATURE_PATH, Character.class, true, ' ',
                supported,
                i18n.getString(StringsProperties.POLLINGMODULE_RESPONSE),
                i18n.getString(StringsProperties.POLLINGMODULE_RESPONSE));
        yesNoResponseFeature.setValueText('y', i18n.getString(StringsProperties.POLLINGMODULE_YESMENU));
        yesNoResponseFeature.setValueIconImage('y', i18n.getImage(StringsProperties.POLLINGMODULE_YESICON));
        yesNoResponseFeature.setValueText('n', i18n.getString(StringsProperties.POLLINGMODULE_NOMENU));
        yesNoResponseFeature.setValueIconImage('n', i18n.getImage(StringsProperties.POLLINGMODULE_NOICON));
        yesNoResponseFeature.setValueText(' ',
                i18n.getString(StringsProperties.POLLINGMODULE_NORESPONSEMENU));
        yesNoResponseFeature.setValueIconImage(' ', i18n.getImage(StringsProperties.POLLINGMODULE_NONEICON));
        yesNoResponseFeature.setDefaultIcon(i18n
                .getImage(StringsProperties.POLLINGMODULE_YESNOPOLLICONINACTIVE));
        yesNoResponseFeature.addValueChangeListener(changeListener);
    }

    /**
     * Change the user's polling response and icon when they change the response in their room.
     * @param ev the meta data event.
     */
    private void yesNoResponseChanged(MetaDataEvent ev) {
        //see if they have answered the question - if not, set the icon to
        //the yes/no polling only mode icon
        Character response = ' ';
        // Example: a new value 'n' stores 'n' in the model and shows the no icon; a null event, a
        // null value or ' ' stores ' ' and keeps the inactive poll icon.
        Image icon = i18n.getImage(StringsProperties.POLLINGMODULE_YESNOPOLLICONINACTIVE);
        if (ev != null && ev.getNewValue() != null) {
            response = (Character) ev.getNewValue();
            if (response != ' ') {
                icon = yesNoImages.get(response);
            }
        }
        model.setPollResponse(response);
        yesNoResponseFeature.setDefaultIcon(icon);
    }

    @Override
    public void clearResponse() {
        // Resets both the model's response and the feature's shown value to no response.
        model.setPollResponse(' ');
        yesNoResponseFeature.setValue(' ');
    }

    @Override
    public void updateFeature() {
        // Whatever feature sits at the path is first disabled and unpublished, so in any mode
        // other than 1 it stays hidden; in mode 1 it is published again and enabled unless polling
        // is locked.
        Feature current = broker.getFeature(FEATURE_PATH);
        if (current != null) {
            ((AbstractFeature) current).setEnabled(false);
            broker.setFeaturePublished(current, false);
        }

        // mode 1 is the yes/no poll
        if (model.getPollingMode() == 1) {
            yesNoResponseFeature.setEnabled(!model.isPollingLocked());
            broker.setFeaturePublished(yesNoResponseFeature, true);
        }
    }

    @Override
    public void lockFeature(Boolean locked) {
        // A null lock state leaves the enabled state unchanged; true disables the feature and
        // false enables it.
        if (locked != null) {
            yesNoResponseFeature.setEnabled(!locked);
        }
    }

    @Override
    public void cleanupFeatures() {
        // Removes the feature from the broker, then detaches the listener added in
        // setupYesNoFeature.
        broker.removeFeature(yesNoResponseFeature);
        yesNoResponseFeature.removeMetaDataListener(changeListener);
    }

    @Override
    public Image getImageFor(Character c) {
        return yesNoImages.get(c);
    }

    @Override
    public String getTextFor(Character c) {
        return yesNoStrings.get(c);
    }

    @Override
    public Map<Character, Image> getResponseOptions() {
        // Outside mode 1 the result is null; in mode 1 it is a read-only view of the three images
        // in y, n, ' ' order.
        if (model.getPollingMode() == 1) {
            return Collections.unmodifiableMap(yesNoImages);
        }
        return null;
    }
    
}
