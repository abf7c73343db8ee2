package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.util.I18n;

/**
 * Formats the name of a screen
 * 
 */
public class I18nScreenNameFormat extends ScreenNameFormat {
    /**
     * Strings are looked up through ActionUtilities' resources.
     */
    private static I18n i18n = I18n.create(ActionUtilities.class);
    
    private StringsProperties key; 
    /**
     * Creates a naming format from a localized string key
     * 
     */
    public I18nScreenNameFormat(StringsProperties key) {
        this.key = key;
    }
    
    /**
     * Format the name of a screen
     */
    public String format (Object index) {
        // The index is passed as the only message argument.
        return i18n.getString(key, new Object[] {index});
    }
}
