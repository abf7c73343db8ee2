/*
 * Maps each importer string to a property key: every constant carries a dotted key whose prefix
 * names the PowerPoint importer, the StarOffice importer or loader, or presentation import in
 * general. The type implements PropertiesEnum, and propName returns the stored key, or the
 * constant's own name when none was given.
 */
package com.dormelio.groupware.whiteboard.module.presentations;

import com.dormelio.util.PropertiesEnum;

/**
 * Property keys for the presentation importers' strings.
 */
public enum StringsProperties implements PropertiesEnum
{
    /**
     * The string passed to each constant is what propName returns, so editing it changes the key
     * while the constant's name stays the same. Renaming a constant leaves its key untouched.
     */
    POWERPOINTIMPORT_CALLFAILURE("PowerPointImport.callFailure"),
    POWERPOINTIMPORT_INUSENARRATIVE("PowerPointImport.inUseNarrative"),
    POWERPOINTIMPORT_LOADDIALOGTITLE("PowerPointImport.loadDialogTitle"),
    POWERPOINTIMPORT_NOTINSTALLED("PowerPointImport.notInstalled"),
    POWERPOINTIMPORT_SOFTWAREERROR("PowerPointImport.softwareError"),
    POWERPOINTIMPORT_USERCANCELLEDMSG("PowerPointImport.userCancelledMsg"),
    POWERPOINTIMPORT_WRONGVERSION("PowerPointImport.wrongVersion"),
    POWERPOINTIMPORT_BETTERBUTTONTEXT("PowerPointImport.betterButtonText"),
    POWERPOINTIMPORT_BETTERBUTTONTIP("PowerPointImport.betterButtonTip"),
    POWERPOINTIMPORT_BESTBUTTONTEXT("PowerPointImport.bestButtonText"),
    POWERPOINTIMPORT_BESTBUTTONTIP("PowerPointImport.bestButtonTip"),
    POWERPOINTIMPORT_DESCRIPTION("PowerPointImport.description"),
    POWERPOINTIMPORT_DESCRIPTIONNOXML("PowerPointImport.descriptionNoXML"),
    POWERPOINTIMPORT_FASTERBUTTONTEXT("PowerPointImport.fasterButtonText"),
    POWERPOINTIMPORT_FASTERBUTTONTIP("PowerPointImport.fasterButtonTip"),
    POWERPOINTIMPORT_QUALITYTITLE("PowerPointImport.qualityTitle"),
    POWERPOINTIMPORT_LOADERTITLE("PowerPointImport.loaderTitle"),
    POWERPOINTIMPORT_CONVERTING("PowerPointImport.converting"),
    POWERPOINTIMPORT_LOADING("PowerPointImport.loading"),
    POWERPOINTIMPORT_PROCESSINGSLIDE("PowerPointImport.processingSlide"),
    POWERPOINTIMPORT_CANCELBTN("PowerPointImport.cancelBtn"),
    POWERPOINTIMPORT_CANCELMSG("PowerPointImport.cancelMsg"),
    POWERPOINTIMPORT_DEFAULTSLIDETITLE("PowerPointImport.defaultSlideTitle"),
    POWERPOINTIMPORT_ACCESSIBILITYOPTION("PowerPointImport.accessibilityOption"),
    POWERPOINTIMPORT_INCLUDENOTES("PowerPointImport.includeNotes"),
    POWERPOINTIMPORT_INCLUDENOTESTIP("PowerPointImport.includeNotesTip"),
    /**
     * This is the one key whose prefix names neither importer nor the loader.
     */
    PRESENTATIONIMPORT_CANTLOAD("PresentationImport.cantLoad"),
    STAROFFICEIMPORT_LOADDIALOGTITLE("StarOfficeImport.loadDialogTitle"),
    STAROFFICEIMPORT_CALLFAILURE("StarOfficeImport.callFailure"),
    STAROFFICEIMPORT_NOTINSTALLED("StarOfficeImport.notInstalled"),
    STAROFFICEIMPORT_CANNOTSTART("StarOfficeImport.cannotStart"),
    STAROFFICEIMPORT_SOFTWAREERROR("StarOfficeImport.softwareError"),
    STAROFFICEIMPORT_USERCANCELLEDMSG("StarOfficeImport.userCancelledMsg"),
    STAROFFICEIMPORT_FASTERBUTTONTEXT("StarOfficeImport.fasterButtonText"),
    STAROFFICEIMPORT_FASTERBUTTONTIP("StarOfficeImport.fasterButtonTip"),
    STAROFFICEIMPORT_BETTERBUTTONTEXT("StarOfficeImport.betterButtonText"),
    STAROFFICEIMPORT_BETTERBUTTONTIP("StarOfficeImport.betterButtonTip"),
    STAROFFICEIMPORT_QUALITYTITLE("StarOfficeImport.qualityTitle"),
    STAROFFICEIMPORT_ACCESSIBILITYOPTION("StarOfficeImport.accessibilityOption"),
    STAROFFICEIMPORT_INCLUDENOTES("StarOfficeImport.includeNotes"),
    STAROFFICEIMPORT_INCLUDENOTESTIP("StarOfficeImport.includeNotesTip"),
    STAROFFICEIMPORT_CONVERTING("StarOfficeImport.converting"),
    STAROFFICEIMPORT_LOADERTITLE("StarOfficeImport.loaderTitle"),
    STAROFFICEIMPORT_LOADING("StarOfficeImport.loading"),
    STAROFFICEIMPORT_PROCESSINGSLIDE("StarOfficeImport.processingSlide"),
    STAROFFICEIMPORT_CANCELBTN("StarOfficeImport.cancelBtn"),
    STAROFFICEIMPORT_CANCELMSG("StarOfficeImport.cancelMsg"),
    STAROFFICEIMPORT_DESCRIPTION("StarOfficeImport.description"),
    /**
     * Loader keys mix case and underscores, as in "StarOfficeLoader.Connecting_to". The constant
     * names upper-case that text, so the key can't be rebuilt from name() and must be passed in.
     */
    STAROFFICELOADER_CONNECTING_TO("StarOfficeLoader.Connecting_to"),
    STAROFFICELOADER_STARTING_STAROFFICE("StarOfficeLoader.Starting_StarOffice"),
    STAROFFICELOADER_PROGRESS_STRING("StarOfficeLoader.progress_String"),
    /**
     * The trailing underscore belongs to the key text itself. The constant name keeps it so the
     * two still line up.
     */
    STAROFFICELOADER_INCOMPLETE_READ_OF_("StarOfficeLoader.Incomplete_read_of_"),
    STAROFFICELOADER_SCREEN("StarOfficeLoader.Screen"),
    STAROFFICELOADER_PROGRESS_STRING1("StarOfficeLoader.progress_String1"),
    STAROFFICELOADER_PROGRESS_STRING2("StarOfficeLoader.progress_String2"),
    STAROFFICELOADER_PROGRESS_STRING3("StarOfficeLoader.progress_String3"),
    STAROFFICELOADER_PROGRESS_STRING4("StarOfficeLoader.progress_String4"),
    STAROFFICELOADER_MEMORYERROR("StarOfficeLoader.memoryError"),
    STAROFFICELOADER_MEMORYERRORTITLE("StarOfficeLoader.memoryErrorTitle");

    /**
     * This stays null only for a constant built with the no-argument constructor. Every constant
     * listed above passes a key.
     */
    private String propertyName = null;

    /**
     * A constant declared without an argument comes through here and keeps a null key, so propName
     * falls back to the constant's name.
     */
    StringsProperties() {}
    StringsProperties(String propName) { this.propertyName = propName; }

    /**
     * Returns the property key for this constant. For example, POWERPOINTIMPORT_LOADING gives
     * "PowerPointImport.loading", while a constant FOO declared with no argument would give "FOO".
     */
    public String propName()
    {
        // The fallback to name() covers only the null key; an empty key string is returned as it
        // is.
        return (propertyName == null ? name() : propertyName);
    }
}
