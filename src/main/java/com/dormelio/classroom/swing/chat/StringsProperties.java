/*
 * Lists the string keys this package looks up through I18n. Each key's property name is the
 * constant's own name, unless a constant is built with an explicit name.
 */
package com.dormelio.classroom.swing.chat;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties
    implements PropertiesEnum
{
    SAVE_CHAT,
    CHAT_SAVEERROR,
    CHAT_SAVEERROR_TITLE,
    CHAT_SAVETODIRERROR,
    CHATFILEFILTER_DESCRIPTION,
    CHATMESSAGEPANEL_AX_NAME,
    CHATMESSAGEPANEL_TOOLTIPTEXT,
    CHATMESSAGEPANEL_PRIVATEMESSAGETOOOLTIP,
    CHATMESSAGEPANEL_PRIVATEMESSAGEICONPATH;
    
    private String      propertyName;
    
    StringsProperties()
    {
        
    }
    StringsProperties(final String propName)
    {
        propertyName = propName;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String propName()
    {
        // None of the constants here pass a name, so each one currently returns name().
        return (propertyName == null) ? name() : propertyName;
    }
}
