/*
 * Enumerates the localization keys of the caption module, each constant resolving to a property
 * name through propName. The source feature built by CaptionSources, for example, takes its label
 * from CAPTIONBEAN_SOURCE and its none entry from CAPTION_SOURCES_NONE.
 */
package com.dormelio.groupware.caption.module;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties
    implements PropertiesEnum
{
    /**
     * Keys follow a Class.member naming pattern, and many button and icon keys are paired with an
     * accessibleName variant for assistive text.
     */
    CAPTIONMODULE_SHOWBTN("CaptionModule.showBtn"),
    CAPTIONMODULE_SHOWBTN_ACCESSIBLENAME("CaptionModule.showBtn.accessibleName"),
    CAPTIONMODULE_SENDBTN("CaptionModule.sendBtn"),
    CAPTIONMODULE_SENDBTN_ACCESSIBLENAME("CaptionModule.sendBtn.accessibleName"),
    CAPTIONMODULE_SAVE("CaptionModule.save"),

    CAPTIONCOLUMN_HEADERICON("CaptionColumn.headerIcon"),
    CAPTIONCOLUMN_HEADERICON_ACCESSIBLENAME("CaptionColumn.headerIcon.accessibleName"),

    CAPTIONCOLUMN_ACCESSICON("CaptionColumn.accessIcon"),
    CAPTIONCOLUMN_ACCESSICON_ACCESSIBLENAME("CaptionColumn.accessIcon.accessibleName"),

    CAPTIONCOLUMN_SENDINGICON("CaptionColumn.sendingIcon"),
    CAPTIONCOLUMN_SENDINGICON_ACCESSIBLENAME("CaptionColumn.sendingIcon.accessibleName"),
    CAPTIONCOLUMN_VIEWINGICON("CaptionColumn.viewingIcon"),
    CAPTIONCOLUMN_VIEWINGICON_ACCESSIBLENAME("CaptionColumn.viewingIcon.accessibleName"),

    CAPTIONCOLUMN_VIEWACCESSICON("CaptionColumn.viewAccessIcon"),
    CAPTIONCOLUMN_VIEWACCESSICON_ACCESSIBLENAME("CaptionColumn.viewAccessIcon.accessibleName"),

    CAPTIONBEAN_SAVEICON("CaptionBean.saveIcon"),
    CAPTIONBEAN_SAVEICON_ACCESSIBLENAME("CaptionBean.saveIcon.accessibleName"),

    CAPTIONBEAN_THINCLIENTICON("CaptionBean.thinClientIcon"),
    CAPTIONBEAN_THINCLIENTICON_ACCESSIBLENAME("CaptionBean.thinClientIcon.accessibleName"),

    CAPTIONMODULE_EMPTYTITLE("CaptionModule.emptyTitle"),
    CAPTIONMODULE_SHOWMENU("CaptionModule.showMenu"),
    CAPTIONMODULE_CCHOTKEYDESC("CaptionModule.ccHotKeyDesc"),
    CAPTIONMODULE_SHOWTIP("CaptionModule.showTip"),
    CAPTIONMODULE_HIDETIP("CaptionModule.hideTip"),
    CAPTIONMODULE_SENDMENU("CaptionModule.sendMenu"),
    CAPTIONMODULE_SENDSHOWTIP("CaptionModule.sendShowTip"),
    CAPTIONMODULE_SENDHIDETIP("CaptionModule.sendHideTip"),
    CAPTIONMODULE_SHOWCOLUMNMENU("CaptionModule.showColumnMenu"),

    CAPTIONCOLUMN_DESC("CaptionColumn.desc"),
    CAPTIONCOLUMN_DESC_ACCESSIBLENAME("CaptionColumn.desc.accessibleName"),

    /**
     * Label of the enumerated source feature that CaptionSources publishes.
     */
    CAPTIONBEAN_SOURCE("CaptionBean.source"),
    CAPTIONBEAN_FONTSIZE("CaptionBean.fontSize"),
    CAPTIONBEAN_FONTTIP("CaptionBean.fontTip"),
    CAPTIONBEAN_NONE("CaptionBean.none"),
    CAPTIONBEAN_PREFERENCE("CaptionBean.preference"),
    CAPTIONBEAN_PREFTIP("CaptionBean.prefTip"),
    CAPTIONBEAN_CAPTIONERSELECT("CaptionBean.captionerSelect"),
    CAPTIONBEAN_CAPTIONERSELTIP("CaptionBean.captionerSelTip"),
    CAPTIONBEAN_NOSRCMSG("CaptionBean.noSrcMsg"),
    CAPTIONBEAN_CHANGESRCMSG("CaptionBean.changeSrcMsg"),
    CAPTIONBEAN_ENTERTEXT("CaptionBean.enterText"),
    CAPTIONBEAN_TXTFILTERDESC("CaptionBean.txtFilterDesc"),
    CAPTIONBEAN_WRITEERRORMSG("CaptionBean.writeErrorMsg"),
    CAPTIONBEAN_WRITEERRORTITLE("CaptionBean.writeErrorTitle"),

    CAPTIONINFOCOLUMN_COLUMNTOOLTIP("CaptionInfoColumn.columnTooltip"),
    CAPTIONINFOCOLUMN_COLUMNTOOLTIPCHAIR("CaptionInfoColumn.columnTooltipChair"),

    /**
     * These three take no explicit name, so their key is the constant name itself;
     * CAPTION_SOURCES_NONE, for example, resolves to CAPTION_SOURCES_NONE.
     */
    CAPTION_MESSAGES,
    CAPTION_INPUT,
    CAPTION_SOURCES_NONE;

    /**
     * Stays null for constants built with the no-argument constructor.
     */
    private String propertyName;
    private StringsProperties() { }
    private StringsProperties(String propName) { propertyName = propName; }
    @Override
    public String propName() {
        // Falls back to name() when no explicit property name was given, so every constant yields
        // a non-null key.
        return propertyName == null ? name() : propertyName;
    }
}
