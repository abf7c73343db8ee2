/*
 * Lists the resource keys this package looks up through I18n, one constant per key. The keys cover
 * module, column and bean strings, plus icon keys with their accessible names. propName gives the
 * lookup key: the string passed to the constructor, or the constant's own name when none was
 * given.
 */
package com.dormelio.groupware.caption.module;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties
    implements PropertiesEnum
{
    /**
     * Some keys here are the same strings passed as literals to i18n.getIcon, such as
     * "CaptionModule.showBtn" for the show button's icon.
     */
    CAPTIONMODULE_SHOWBTN("CaptionModule.showBtn"),
    CAPTIONMODULE_SHOWBTN_ACCESSIBLENAME("CaptionModule.showBtn.accessibleName"),
    CAPTIONMODULE_SENDBTN("CaptionModule.sendBtn"),
    CAPTIONMODULE_SENDBTN_ACCESSIBLENAME("CaptionModule.sendBtn.accessibleName"),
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
    CAPTIONMODULE_SHOWCOLUMNTIP("CaptionModule.showColumnTip"),
    CAPTIONMODULE_HIDECOLUMNTIP("CaptionModule.hideColumnTip"),
    CAPTIONCOLUMN_DESC("CaptionColumn.desc"),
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
    /**
     * Used by CaptionColumn for its header tooltip. The CHAIR variant is registered with the chair
     * flag set to true.
     */
    CAPTIONINFOCOLUMN_COLUMNTOOLTIP("CaptionInfoColumn.columnTooltip"),
    CAPTIONINFOCOLUMN_COLUMNTOOLTIPCHAIR("CaptionInfoColumn.columnTooltipChair")
    ;

    /**
     * Null only for a constant built with the no-argument constructor. Every constant listed
     * passes a key.
     */
    private String propertyName;

    /**
     * Leaves propertyName null, which makes propName fall back to name().
     */
    private StringsProperties()
    {
    }

    private StringsProperties(String propertyName)
    {
        this.propertyName = propertyName;
    }

    public String propName()
    {
        // For example, CAPTIONCOLUMN_DESC gives "CaptionColumn.desc". A constant without a key
        // would give its own name, such as "CAPTIONCOLUMN_DESC".
        return propertyName == null ? name() : propertyName;
    }
}
