/*
 * Lists the lookup keys for the whiteboard attribute strings as enum constants, so callers pick a
 * key by constant instead of typing the literal. A constant built with a string carries that
 * string as its key. A constant built without one falls back on its own constant name. propName is
 * the single place that chooses between the two, and both choices are fixed once the enum class is
 * loaded.
 */
package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties implements PropertiesEnum
{

	/**
	 * Pointer image keys come in groups of four per pointer: the image itself, its button, its
	 * animated button and its hot spot. For example, Laser, LaserButton, AnimatedLaserButton and
	 * LaserHotSpot all share the PointerImageAttribute prefix.
	 */
	POINTERIMAGEATTRIBUTE_DEFAULTNAME("PointerImageAttribute.defaultName"),
	POINTERIMAGEATTRIBUTE_IMAGENAMES("PointerImageAttribute.imageNames"),
	POINTERIMAGEATTRIBUTE_LASER("PointerImageAttribute.Laser"),
	POINTERIMAGEATTRIBUTE_LASERBUTTON("PointerImageAttribute.LaserButton"),
	POINTERIMAGEATTRIBUTE_ANIMATEDLASERBUTTON("PointerImageAttribute.AnimatedLaserButton"),
	POINTERIMAGEATTRIBUTE_LASERHOTSPOT("PointerImageAttribute.LaserHotSpot"),
    POINTERIMAGEATTRIBUTE_RIGHTHAND("PointerImageAttribute.RightHand"),
	POINTERIMAGEATTRIBUTE_RIGHTHANDBUTTON("PointerImageAttribute.RightHandButton"),
	POINTERIMAGEATTRIBUTE_ANIMATEDRIGHTHANDBUTTON("PointerImageAttribute.AnimatedRightHandButton"),
	POINTERIMAGEATTRIBUTE_RIGHTHANDHOTSPOT("PointerImageAttribute.RightHandHotSpot"),
	POINTERIMAGEATTRIBUTE_LEFTHAND("PointerImageAttribute.LeftHand"),
	POINTERIMAGEATTRIBUTE_LEFTHANDBUTTON("PointerImageAttribute.LeftHandButton"),
	POINTERIMAGEATTRIBUTE_ANIMATEDLEFTHANDBUTTON("PointerImageAttribute.AnimatedLeftHandButton"),
	POINTERIMAGEATTRIBUTE_LEFTHANDHOTSPOT("PointerImageAttribute.LeftHandHotSpot"),
    POINTERIMAGEATTRIBUTE_CURSOR("PointerImageAttribute.Cursor"),
	POINTERIMAGEATTRIBUTE_CURSORBUTTON("PointerImageAttribute.CursorButton"),
	POINTERIMAGEATTRIBUTE_ANIMATEDCURSORBUTTON("PointerImageAttribute.AnimatedCursorButton"),
	POINTERIMAGEATTRIBUTE_CURSORHOTSPOT("PointerImageAttribute.CursorHotSpot"),
	POINTERIMAGEATTRIBUTE_EXCLAIM("PointerImageAttribute.Exclaim"),
	POINTERIMAGEATTRIBUTE_EXCLAIMBUTTON("PointerImageAttribute.ExclaimButton"),
	POINTERIMAGEATTRIBUTE_ANIMATEDEXCLAIMBUTTON("PointerImageAttribute.AnimatedExclaimButton"),
	POINTERIMAGEATTRIBUTE_EXCLAIMHOTSPOT("PointerImageAttribute.ExclaimHotSpot"),
	POINTERIMAGEATTRIBUTE_UPARROW("PointerImageAttribute.UpArrow"),
	POINTERIMAGEATTRIBUTE_UPARROWBUTTON("PointerImageAttribute.UpArrowButton"),
	POINTERIMAGEATTRIBUTE_ANIMATEDUPARROWBUTTON("PointerImageAttribute.AnimatedUpArrowButton"),
	POINTERIMAGEATTRIBUTE_UPARROWHOTSPOT("PointerImageAttribute.UpArrowHotSpot"),
	POINTERIMAGEATTRIBUTE_THOUGHT("PointerImageAttribute.Thought"),
	POINTERIMAGEATTRIBUTE_THOUGHTBUTTON("PointerImageAttribute.ThoughtButton"),
	POINTERIMAGEATTRIBUTE_ANIMATEDTHOUGHTBUTTON("PointerImageAttribute.AnimatedThoughtButton"),
	POINTERIMAGEATTRIBUTE_THOUGHTHOTSPOT("PointerImageAttribute.ThoughtHotSpot"),
	POINTERIMAGEATTRIBUTE_CHECKMARK("PointerImageAttribute.CheckMark"),
	POINTERIMAGEATTRIBUTE_CHECKMARKBUTTON("PointerImageAttribute.CheckMarkButton"),
	POINTERIMAGEATTRIBUTE_ANIMATEDCHECKMARKBUTTON("PointerImageAttribute.AnimatedCheckMarkButton"),
	POINTERIMAGEATTRIBUTE_CHECKMARKHOTSPOT("PointerImageAttribute.CheckMarkHotSpot"),
	POINTERIMAGEATTRIBUTE_HAPPYFACE("PointerImageAttribute.HappyFace"),
	POINTERIMAGEATTRIBUTE_HAPPYFACEBUTTON("PointerImageAttribute.HappyFaceButton"),
	POINTERIMAGEATTRIBUTE_ANIMATEDHAPPYFACEBUTTON("PointerImageAttribute.AnimatedHappyFaceButton"),
	POINTERIMAGEATTRIBUTE_HAPPYFACEHOTSPOT("PointerImageAttribute.HappyFaceHotSpot"),
	POINTERIMAGEATTRIBUTE_STAR("PointerImageAttribute.Star"),
	POINTERIMAGEATTRIBUTE_STARBUTTON("PointerImageAttribute.StarButton"),
	POINTERIMAGEATTRIBUTE_ANIMATEDSTARBUTTON("PointerImageAttribute.AnimatedStarButton"),
	POINTERIMAGEATTRIBUTE_STARHOTSPOT("PointerImageAttribute.StarHotSpot"),
    /**
     * Here the constant names are all upper case while the key text keeps a lowercase v (vClass,
     * AnimatedvClassButton), so the key string must be copied as written rather than built from
     * the constant name.
     */
    POINTERIMAGEATTRIBUTE_VCLASS("PointerImageAttribute.vClass"),
	POINTERIMAGEATTRIBUTE_VCLASSBUTTON("PointerImageAttribute.vClassButton"),
	POINTERIMAGEATTRIBUTE_ANIMATEDVCLASSBUTTON("PointerImageAttribute.AnimatedvClassButton"),
	POINTERIMAGEATTRIBUTE_VCLASSHOTSPOT("PointerImageAttribute.vClassHotSpot"),
    POINTERIMAGEATTRIBUTE_X("PointerImageAttribute.X"),
	POINTERIMAGEATTRIBUTE_XBUTTON("PointerImageAttribute.XButton"),
	POINTERIMAGEATTRIBUTE_ANIMATEDXBUTTON("PointerImageAttribute.AnimatedXButton"),
	POINTERIMAGEATTRIBUTE_XHOTSPOT("PointerImageAttribute.XHotSpot"),

	/**
	 * These remaining keys are single entries under other prefixes, and their first segment starts
	 * in lower case, as in imageProperties.tabIcon, unlike the capitalised PointerImageAttribute
	 * prefix.
	 */
	IMAGEPROPERTIES_TABICON("imageProperties.tabIcon"),
	SHAPEPROPERTIES_TABICON("shapeProperties.tabIcon"),
	FILLEDSHAPEPROPERTIES_TABICON("filledShapeProperties.tabIcon"),
	TEXTPROPERTIES_TABICON("textProperties.tabIcon"),
	WBIMAGE_CACHELIMIT("WBImage.cacheLimit"),
	SCREENNAME_DEFAULTBLANKNAME("ScreenName.defaultBlankName"),
	IMAGEPROPERTIES_TABNAME("imageProperties.tabName"),
	IMAGEPROPERTIES_TABTIP("imageProperties.tabTip"),
	SHAPEPROPERTIES_TABNAME("shapeProperties.tabName"),
	SHAPEPROPERTIES_TABTIP("shapeProperties.tabTip"),
	FILLEDSHAPEPROPERTIES_TABNAME("filledShapeProperties.tabName"),
	FILLEDSHAPEPROPERTIES_TABTIP("filledShapeProperties.tabTip"),
	TEXTPROPERTIES_TABNAME("textProperties.tabName"),
	TEXTPROPERTIES_TABTIP("textProperties.tabTip"),
	/**
	 * Declared without a key, so it uses the no-argument constructor and propertyName stays null;
	 * propName then returns the constant name itself, INSUFFICIENT_MEMORY_FOR_IMAGE.
	 */
	INSUFFICIENT_MEMORY_FOR_IMAGE;

	/**
	 * Null for any constant built with the no-argument constructor, otherwise the key given at
	 * declaration; nothing in this enum reassigns it afterwards.
	 */
	private String propertyName;

	/**
	 * Leaves propertyName null, which propName reads as the signal to use name() instead.
	 */
	StringsProperties()
	{

	}

	/**
	 * Stores the key exactly as given; passing null here would behave the same as the no-argument
	 * constructor, because propName only checks for null.
	 */
	StringsProperties(String propertyName)
	{
		this.propertyName = propertyName;
	}

	/**
	 * Returns the stored key when one was given, otherwise the constant's name(). For example,
	 * POINTERIMAGEATTRIBUTE_STAR yields PointerImageAttribute.Star, while a constant declared
	 * without a string yields its own upper-case name.
	 */
	public String propName()
	{
		return (propertyName == null) ? name() : propertyName;
	}
}
