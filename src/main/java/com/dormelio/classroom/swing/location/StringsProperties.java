package com.dormelio.classroom.swing.location;

import com.dormelio.util.PropertiesEnum;

/**
 * Each constant names a key for I18n lookup. Constants given no argument use their own name as the
 * key.
 */
public enum StringsProperties implements PropertiesEnum
{
    /**
     * Keys up to this point are given explicitly, so renaming one of these constants leaves its
     * lookup key unchanged.
     */
    GENERALPREFSOWNER_TITLE("GeneralPrefsOwner.title"),
    MENUHANDLER_INTERACTIVEITEM("MenuHandler.interactiveItem"),

    VISUALNOTIFICATIONPREFS_TITLE("VisualNotificationPrefs.title"),
    VISUALNOTIFICATIONPREFS_EXPLANATION("VisualNotificationPrefs.explanation"),
    VISUALNOTIFICATIONPREFS_NOTIFICATIONCOLUMN("VisualNotificationPrefs.notificationColumn"),
    VISUALNOTIFICATIONPREFS_ENABLEDCOLUMN("VisualNotificationPrefs.enabledColumn"),
    
    AUDIOALERTSPREFS_TITLE("AudioAlertPrefs.title"),
    AUDIOALERTSPREFS_EXPOSITORYTEXT("AudioAlertPrefs.expositoryText"),
    AUDIOALERTSPREFS_ALLBUTTON("AudioAlertPrefs.allButton"),
    AUDIOALERTSPREFS_STANDARDBUTTON("AudioAlertPrefs.standardButton"),
    AUDIOALERTSPREFS_NAMECOLUMN("AudioAlertPrefs.nameColumn"),
    AUDIOALERTSPREFS_ENABLEDCOLUMN("AudioAlertPrefs.enabledColumn"),
    AUDIOALERTSPREFS_PREVIEWCOLUMN("AudioAlertPrefs.previewColumn"),
    AUDIOALERTSPREFS_PLAYICON("AudioAlertPrefs.playIcon"),
    AUDIOALERTSPREFS_PLAYBTNTIP("AudioAlertPrefs.playBtnTip"),
    AUDIOALERTSPREFS_PLAYBTNNAME("AudioAlertPrefs.playBtnName"),
    AUDIOALERTSPREFS_CHECKBOXTIP("AudioAlertPrefs.checkBoxTip"),
    
    HOTKEYS_TITLE("HotKeys.title"),
    HOTKEYS_EXPOSITORYTEXT("HotKeys.expositoryText"),

    HOTKEYS_DESCCOLUMN("HotKeys.descColumn"),
    HOTKEYS_KEYSEQCOLUMN("HotKeys.keySeqColumn"),
    HOTKEYS_VALIDCOLUMN("HotKeys.validColumn"),
    HOTKEYS_CHANGEBTN("HotKeys.changeBtn"),
    HOTKEYS_CHANGEBTNTIP("HotKeys.changeBtnTip"),

    HOTKEYS_EDITDIALOGTITLE("HotKeys.editDialogTitle"),
    HOTKEYS_USEANYWAY("HotKeys.useAnyway"),
    HOTKEYS_USEANYWAYTITLE("HotKeys.useAnywayTitle"),
    HOTKEYS_NOKEY("KetKeys.noKey"),

    /**
     * From here on, renaming a constant also changes the key it looks up, because the key is the
     * constant name.
     */
    CONTENTLOADER_LOAD_CONTENT_TITLE,
    CONTENTLOADER_LOAD_CONTENT_BUTTON,
    CONTENTLOADER_CANNOT_LOAD_TITLE,
    CONTENTLOADER_CANNOT_LOAD_TEXT,
    CONTENTLOADER_CANNOT_LOAD_COMMA,
    CONTENTLOADER_CANNOT_LOAD_AND,
    CONTENTLOADER_UNSUPPORTED_CONTENT_TITLE,
    CONTENTLOADER_UNSUPPORTED_CONTENT_PROMPT,
    CONTENTLOADER_UNSUPPORTED_CONTENT_THIS,
    CONTENTLOADER_UNSUPPORTED_CONTENT_THESE,

    CAPTIONINPUT_ENTER_TEXT,

    CAPTIONWINDOW_TITLE,
    ;

    /** The property name corresponding to this enumeration constant. */
    private String propertyName;

    /**
     * Creates a new localized strings enumeration constant with the property
     * name defaulted to the constant's name.
     */
    private StringsProperties()
    {
    }

    /**
     * Creates a new localized strings enumeration constant with the specified
     * property name.
     *
     * @param propName the property name to associate with this constant.
     */
    private StringsProperties(String propName)
    {
        this.propertyName = propName;
    }

    /**
     * Gets the property name corresponding to this enumeration constant.
     *
     * @return the property name corresponding to this enumeration constant.
     */
    public String propName()
    {
        // Constants built with the no-argument constructor leave propertyName null, so the key
        // falls back to name(). For example, CAPTIONWINDOW_TITLE looks up "CAPTIONWINDOW_TITLE".
        return propertyName == null ? name() : propertyName;
    }
}
