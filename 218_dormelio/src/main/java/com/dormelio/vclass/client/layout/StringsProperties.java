/*
 * Binds each constant to a dotted resource property key under the VClassLayoutController or
 * ControlStrip prefix. It implements PropertiesEnum, so callers can ask any constant for its key
 * through propName() rather than spelling the string out.
 */
package com.dormelio.vclass.client.layout;

import com.dormelio.util.PropertiesEnum;

/**
 * Property enumeration class.
 *
 * @IgnoreInspection
 * @see PropertiesEnum
 */
public enum StringsProperties implements PropertiesEnum
{
    /**
     * Each constant's argument is its resource key. The constant name is that key upper-cased with
     * the dot turned into an underscore, e.g. "VClassLayoutController.stdLayoutIcon" becomes
     * VCLASSLAYOUTCONTROLLER_STDLAYOUTICON, so keep the two in step when adding entries.
     */
    VCLASSLAYOUTCONTROLLER_STDSMALLLAYOUTICON("VClassLayoutController.stdSmallLayoutIcon"),
    VCLASSLAYOUTCONTROLLER_STDLAYOUTICON("VClassLayoutController.stdLayoutIcon"),
    VCLASSLAYOUTCONTROLLER_WIDESMALLLAYOUTICON("VClassLayoutController.wideSmallLayoutIcon"),
    VCLASSLAYOUTCONTROLLER_WIDELAYOUTICON("VClassLayoutController.wideLayoutIcon"),
    VCLASSLAYOUTCONTROLLER_TALLSMALLLAYOUTICON("VClassLayoutController.tallSmallLayoutIcon"),
    VCLASSLAYOUTCONTROLLER_TALLLAYOUTICON("VClassLayoutController.tallLayoutIcon"),
    VCLASSLAYOUTCONTROLLER_MINSMALLLAYOUTICON("VClassLayoutController.minSmallLayoutIcon"),
    VCLASSLAYOUTCONTROLLER_MINLAYOUTICON("VClassLayoutController.minLayoutIcon"),
    VCLASSLAYOUTCONTROLLER_FLATSMALLLAYOUTICON("VClassLayoutController.flatSmallLayoutIcon"),
    VCLASSLAYOUTCONTROLLER_FLATLAYOUTICON("VClassLayoutController.flatLayoutIcon"),
    VCLASSLAYOUTCONTROLLER_DOCKLEFTSMALLLAYOUTICON("VClassLayoutController.dockLeftSmallLayoutIcon"),
    VCLASSLAYOUTCONTROLLER_DOCKLEFTLAYOUTICON("VClassLayoutController.dockLeftLayoutIcon"),
    VCLASSLAYOUTCONTROLLER_DOCKRIGHTSMALLLAYOUTICON("VClassLayoutController.dockRightSmallLayoutIcon"),
    VCLASSLAYOUTCONTROLLER_DOCKRIGHTLAYOUTICON("VClassLayoutController.dockRightLayoutIcon"),
    VCLASSLAYOUTCONTROLLER_WHITEBOARDSMALLLAYOUTICON("VClassLayoutController.whiteboardSmallLayoutIcon"),
    VCLASSLAYOUTCONTROLLER_WHITEBOARDLAYOUTICON("VClassLayoutController.whiteboardLayoutIcon"),
    VCLASSLAYOUTCONTROLLER_PRESENTOPTOUTBTNICON("VClassLayoutController.presentOptOutBtnIcon"),
    /**
     * These two ControlStrip keys are the only ones in the list outside the VClassLayoutController
     * prefix.
     */
    CONTROLSTRIP_OPENICON("ControlStrip.openIcon"),
    CONTROLSTRIP_CLOSEICON("ControlStrip.closeIcon"),
    /**
     * From here the keys come in menu/tip pairs, one pair per layout, in the same order as the
     * icon keys above, ending with a lone tip for the present-opt-out button.
     */
    VCLASSLAYOUTCONTROLLER_STDLAYOUTMENU("VClassLayoutController.stdLayoutMenu"),
    VCLASSLAYOUTCONTROLLER_STDLAYOUTTIP("VClassLayoutController.stdLayoutTip"),
    VCLASSLAYOUTCONTROLLER_WIDELAYOUTMENU("VClassLayoutController.wideLayoutMenu"),
    VCLASSLAYOUTCONTROLLER_WIDELAYOUTTIP("VClassLayoutController.wideLayoutTip"),
    VCLASSLAYOUTCONTROLLER_TALLLAYOUTMENU("VClassLayoutController.tallLayoutMenu"),
    VCLASSLAYOUTCONTROLLER_TALLLAYOUTTIP("VClassLayoutController.tallLayoutTip"),
    VCLASSLAYOUTCONTROLLER_MINLAYOUTMENU("VClassLayoutController.minLayoutMenu"),
    VCLASSLAYOUTCONTROLLER_MINLAYOUTTIP("VClassLayoutController.minLayoutTip"),
    VCLASSLAYOUTCONTROLLER_FLATLAYOUTMENU("VClassLayoutController.flatLayoutMenu"),
    VCLASSLAYOUTCONTROLLER_FLATLAYOUTTIP("VClassLayoutController.flatLayoutTip"),
    VCLASSLAYOUTCONTROLLER_DOCKLEFTLAYOUTMENU("VClassLayoutController.dockLeftLayoutMenu"),
    VCLASSLAYOUTCONTROLLER_DOCKLEFTLAYOUTTIP("VClassLayoutController.dockLeftLayoutTip"),
    VCLASSLAYOUTCONTROLLER_DOCKRIGHTLAYOUTMENU("VClassLayoutController.dockRightLayoutMenu"),
    VCLASSLAYOUTCONTROLLER_DOCKRIGHTLAYOUTTIP("VClassLayoutController.dockRightLayoutTip"),
    VCLASSLAYOUTCONTROLLER_WHITEBOARDLAYOUTMENU("VClassLayoutController.whiteboardLayoutMenu"),
    VCLASSLAYOUTCONTROLLER_WHITEBOARDLAYOUTTIP("VClassLayoutController.whiteboardLayoutTip"),
    VCLASSLAYOUTCONTROLLER_PRESENTOPTOUTBTNTIP("VClassLayoutController.presentOptOutBtnTip"),
    /**
     * The lone semicolon closes the constant list; the trailing comma before it is legal Java, so
     * a new constant can be appended without touching the previous line.
     */
    ;

    /** The name of the resource property this enum element is bound to. */
    private String propertyName;

    /**
     * Private constructor.
     *
     * @param propName The name of the resource property
     */
    private StringsProperties(String propName)
    {
        // Stores the key exactly as given; nothing is checked here, and a null key makes
        // propName() fall back to the constant name.
        propertyName = propName;
    }

    /** Private constructor. */
    private StringsProperties() { }

    /**
     * Returns the bound resource key; when propertyName is null (for example, after the
     * no-argument constructor), the enum constant's own name() is returned instead, so the result
     * is never null.
     */
    public String propName()
    {
        return (propertyName == null) ? name() : propertyName;
    }
}
