/*
 * Maps each enum constant to a property key string; propName returns the key given at
 * construction, or the constant's own name when the no-argument constructor left propertyName
 * null.
 */
package com.dormelio.groupware.module.contentcapture;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties implements PropertiesEnum {
    CONTENTCAPTURE_RECORDINGRELEASEDICON("ContentCapture.recordingReleasedIcon"),
    CONTENTCAPTURE_RECORDINGPRESSEDICON("ContentCapture.recordingPressedIcon"),
    CONTENTCAPTURE_CANCLOSESERVERTITLE("ContentCapture.canCloseServerTitle"),
    CONTENTCAPTURE_CANCLOSESERVER("ContentCapture.canCloseServer"),
    ;

    StringsProperties() { }
    StringsProperties(String propName) { propertyName = propName; }

    public String propName() {
        return propertyName == null ? name() : propertyName;
    }

    private String propertyName;
}
