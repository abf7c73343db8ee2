/*
 * Lists message keys as enum constants, each paired with the property name used to look it up
 * through PropertiesEnum. propName returns that stored name and falls back to the constant's own
 * name when none was given.
 */
package com.dormelio.groupware.audio.module.windows;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties implements PropertiesEnum
{
    WINAUDIO_ERROR_TITLE("WinAudio.errorTitle"),
    WINAUDIO_WARNING_TITLE("WinAudio.warningTitle"),
    WINAUDIO_CANT_CONNECT_AUDIO_DEVICE("WinAudio.cantConnectAudioDevice"),
    WINAUDIO_INPUT_SELECTION_TEXT("WinAudio.inputSelectionText"),
    WINAUDIO_MASTER_MUTE_QUERY("WinAudio.masterMuteQuery"),
    WINAUDIO_MIC_ECHO_QUERY("WinAudio.micEchoQuery"),
    WINAUDIO_MIC_MUTE_QUERY("WinAudio.micMuteQuery"),
    WINAUDIO_MIC_SELECT_QUERY("WinAudio.micSelectQuery"),
    WINAUDIO_MIKE_BOOST_DISABLED_QUERY("WinAudio.mikeBoostDisabledQuery"),
    WINAUDIO_MIKE_BOOST_ENABLED_QUERY("WinAudio.mikeBoostEnabledQuery"),
    WINAUDIO_OUTPUT_SELECTION_TEXT("WinAudio.outputSelectionText"),
    WINAUDIO_REFRESH_BTN_NAME("WinAudio.refreshBtnName"),
    WINAUDIO_SPKR_MUTE_QUERY("WinAudio.spkrMuteQuery");

    private String propertyName;

    /**
     * None of the current constants use this constructor; a constant declared without an argument
     * would leave propertyName null and so report its enum name.
     */
    private StringsProperties()
    {
    }

    private StringsProperties(String propName)
    {
        propertyName = propName;
    }

    public String propName()
    {
        // For example, WINAUDIO_ERROR_TITLE returns "WinAudio.errorTitle".
        return propertyName != null ? propertyName : name();
    }
}
