/*
 * Lists the localization keys of the captioning module. Each constant either carries an explicit
 * resource key or uses its own name, and propName returns the one in use.
 */
package com.dormelio.groupware.caption.module;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties implements PropertiesEnum
{
	/**
	 * CaptionModule passes several of these constants to i18n.getString, so changing a key string
	 * here changes which resource entry those calls read.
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
	 * These two constants have no key string, so their propName is the constant name itself.
	 */
	CAPTION_MESSAGES,
	CAPTION_INPUT;	

	/**
	 * Set by the one-argument constructor and left null by the no-argument one.
	 */
	private String propertyName;

	private StringsProperties()
	{

	}

	private StringsProperties(String propName)
	{
		this.propertyName = propName;
	}

	public String propName()
	{
		// Example: CAPTIONMODULE_SHOWMENU yields "CaptionModule.showMenu", while CAPTION_INPUT,
		// with a null propertyName, yields "CAPTION_INPUT".
		return null == propertyName ? name() : propertyName;
	}
}
