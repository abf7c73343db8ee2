/*
 * Lists the string keys of the Java Sound audio support, where each constant holds the dotted
 * property name that its propName() returns.
 */
package com.dormelio.groupware.audio.module.javasound;

import com.dormelio.util.PropertiesEnum;

/**
 * The keys of the strings the Java Sound audio support reads.
 */
public enum StringsProperties implements PropertiesEnum
{
    /**
     * Each key is "JavaSoundAudioSupport." plus a short name, so JSA_CANT_OPEN_MIC gives
     * JavaSoundAudioSupport.cantOpenMic.
     */
    JSA_CANT_OPEN_MIC("JavaSoundAudioSupport.cantOpenMic"),
    JSA_CANT_OPEN_SPKR("JavaSoundAudioSupport.cantOpenSpkr"),
    JSA_INPUT_SELECTION_TEXT("JavaSoundAudioSupport.inputSelectionText"),
    JSA_OUTPUT_SELECTION_TEXT("JavaSoundAudioSupport.outputSelectionText"),
    JSA_REFRESH_BTN_NAME("JavaSoundAudioSupport.refreshBtnName");

    private final String propertyName;

    private StringsProperties(String propName)
    {
        propertyName = propName;
    }

    /**
     * Returns the name set by the constructor, which the final field keeps fixed.
     */
    public String propName()
    {
        return propertyName;
    }
}
