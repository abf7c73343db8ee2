/*
 * Maps each key of the whiteboard tools' Strings resource file to an enum constant, so callers can
 * look a property up by constant instead of by a literal key string. Each constant is built with
 * its key text, which the constructor stores in a per-constant field, and propName hands that key
 * back. propName falls back to the constant's own name only when no key was stored. The constants
 * come in three runs: cursor hot-spot keys, image and icon keys, and string keys for display
 * names, tooltips, cursor names, dialog text and tool defaults.
 */
package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.util.PropertiesEnum;

/**
 * Java-style properties enum for the tools Strings resource file
 */
public enum StringsProperties implements PropertiesEnum
   {
   /**
    * Hot-spot keys come in pairs per tool: a plain key and one whose tool segment ends in "16".
    * The pair differs only in that segment, so a new tool cursor usually needs both constants and
    * both entries in the resource file.
    */
   ELLIPSETOOL_CURSORHOTSPOT("ellipsetool.cursorHotSpot"),
   ELLIPSETOOL16_CURSORHOTSPOT("ellipsetool16.cursorHotSpot"),
   FILLEDELLIPSETOOL_CURSORHOTSPOT("filledellipsetool.cursorHotSpot"),
   FILLEDELLIPSETOOL16_CURSORHOTSPOT("filledellipsetool16.cursorHotSpot"),
   FILLEDRECTANGLETOOL_CURSORHOTSPOT("filledrectangletool.cursorHotSpot"),
   FILLEDRECTANGLETOOL16_CURSORHOTSPOT("filledrectangletool16.cursorHotSpot"),
   HIGHLIGHTTOOL_CURSORHOTSPOT("highlighttool.cursorHotSpot"),
   HIGHLIGHTTOOL16_CURSORHOTSPOT("highlighttool16.cursorHotSpot"),
   IMAGETOOL_CURSORHOTSPOT("imagetool.cursorHotSpot"),
   IMAGETOOL16_CURSORHOTSPOT("imagetool16.cursorHotSpot"),
   /**
    * Declaration order fixes each constant's ordinal() and its place in values(). Here the "16"
    * clip-art key comes before the plain one, unlike the neighbouring pairs, so reordering these
    * lines shifts ordinals for every constant below.
    */
   IMAGETOOL16_FROMCLIPART_CURSORHOTSPOT("imagetool16.fromClipArt.cursorHotSpot"),
   IMAGETOOL_FROMCLIPART_CURSORHOTSPOT("imagetool.fromClipArt.cursorHotSpot"),
   IMAGETOOL_FROMFILE_CURSORHOTSPOT("imagetool.fromFile.cursorHotSpot"),
   IMAGETOOL16_FROMFILE_CURSORHOTSPOT("imagetool16.fromFile.cursorHotSpot"),
   IMAGETOOL_FROMSCREENCAPTURE_CURSORHOTSPOT("imagetool.fromScreenCapture.cursorHotSpot"),
   IMAGETOOL16_FROMSCREENCAPTURE_CURSORHOTSPOT("imagetool16.fromScreenCapture.cursorHotSpot"),
   LINETOOL_CURSORHOTSPOT("linetool.cursorHotSpot"),
   LINETOOL16_CURSORHOTSPOT("linetool16.cursorHotSpot"),
   PENTOOL_CURSORHOTSPOT("pentool.cursorHotSpot"),
   PENTOOL16_CURSORHOTSPOT("pentool16.cursorHotSpot"),
   POINTERTOOL_CURSORHOTSPOT("pointertool.cursorHotSpot"),
   POINTERTOOL16_CURSORHOTSPOT("pointertool16.cursorHotSpot"),
   RECTANGLETOOL_CURSORHOTSPOT("rectangletool.cursorHotSpot"),
   RECTANGLETOOL16_CURSORHOTSPOT("rectangletool16.cursorHotSpot"),
   TEXTEDITORTOOL_CURSORHOTSPOT("texteditortool.cursorHotSpot"),
   TEXTEDITORTOOL16_CURSORHOTSPOT("texteditortool16.cursorHotSpot"),

   /************************************************************************
    *       IMAGE PROPERTIES                                               *
    ************************************************************************/

   ABSTRACTTOOLMODEL_DEFAULTICON("AbstractToolModel.defaultIcon"),
   /**
    * Icon keys use the ".icon" suffix, and cursor images use ".cursorIcon". The hot-spot keys
    * above use the same tool prefixes, so a tool's cursor image and its hot spot are linked only
    * by matching key prefixes.
    */
   BACKGROUND_ICON("background.icon"),
   /**
    * The "reciprocal" keys insert an extra segment before the suffix. They are separate entries,
    * not variants derived from background.icon at runtime.
    */
   BACKGROUND_RECIPROCAL_ICON("background.reciprocal.icon"),
   ELLIPSETOOL_ICON("ellipsetool.icon"),
   ELLIPSETOOL_CURSORICON("ellipsetool.cursorIcon"),
   ELLIPSETOOL16_CURSORICON("ellipsetool16.cursorIcon"),
   FILLEDELLIPSETOOL_ICON("filledellipsetool.icon"),
   FILLEDELLIPSETOOL_CURSORICON("filledellipsetool.cursorIcon"),
   FILLEDELLIPSETOOL16_CURSORICON("filledellipsetool16.cursorIcon"),
   FILLEDRECTANGLETOOL_ICON("filledrectangletool.icon"),
   FILLEDRECTANGLETOOL_CURSORICON("filledrectangletool.cursorIcon"),
   FILLEDRECTANGLETOOL16_CURSORICON("filledrectangletool16.cursorIcon"),
   GROUPTOOL_ICON("grouptool.icon"),
   GROUPTOOL_RECIPROCAL_ICON("grouptool.reciprocal.icon"),
   HIGHLIGHTTOOL_ICON("highlighttool.icon"),
   HIGHLIGHTTOOL_CURSORICON("highlighttool.cursorIcon"),
   HIGHLIGHTTOOL16_CURSORICON("highlighttool16.cursorIcon"),
   IMAGETOOL_ICON("imagetool.icon"),
   IMAGETOOL_FROMFILE_ICON("imagetool.fromFile.icon"),
   IMAGETOOL_FROMCLIPART_ICON("imagetool.fromClipArt.icon"),
   IMAGETOOL_FROMSCREENCAPTURE_ICON("imagetool.fromScreenCapture.icon"),
   /**
    * The image tool has a general cursor key plus one per image source (file, clip art, screen
    * capture), each again in plain and "16" forms. That gives eight cursor-icon keys here and a
    * matching eight cursor-name keys further down.
    */
   IMAGETOOL_CURSORICON("imagetool.cursorIcon"),
   IMAGETOOL16_CURSORICON("imagetool16.cursorIcon"),
   IMAGETOOL_FROMFILE_CURSORICON("imagetool.fromFile.cursorIcon"),
   IMAGETOOL16_FROMFILE_CURSORICON("imagetool16.fromFile.cursorIcon"),
   IMAGETOOL_FROMCLIPART_CURSORICON("imagetool.fromClipArt.cursorIcon"),
   IMAGETOOL16_FROMCLIPART_CURSORICON("imagetool16.fromClipArt.cursorIcon"),
   IMAGETOOL_FROMSCREENCAPTURE_CURSORICON("imagetool.fromScreenCapture.cursorIcon"),
   IMAGETOOL16_FROMSCREENCAPTURE_CURSORICON("imagetool16.fromScreenCapture.cursorIcon"),
   LINETOOL_ICON("linetool.icon"),
   LINETOOL_CURSORICON("linetool.cursorIcon"),
   LINETOOL16_CURSORICON("linetool16.cursorIcon"),
   PENTOOL_ICON("pentool.icon"),
   PENTOOL_CURSORICON("pentool.cursorIcon"),
   PENTOOL16_CURSORICON("pentool16.cursorIcon"),
   POINTERTOOL_ICON("pointertool.icon"),
   POINTERTOOL_CURSORICON("pointertool.cursorIcon"),
   POINTERTOOL16_CURSORICON("pointertool16.cursorIcon"),
   /**
    * This key keeps an upper-case, underscore-separated final segment. It is passed through
    * exactly as written, so the resource file must spell it the same way.
    */
   POINTERTOOLMODEL_PRESSED_CURSOR("PointerToolModel.PRESSED_CURSOR"),
   RECTANGLETOOL_ICON("rectangletool.icon"),
   RECTANGLETOOL_CURSORICON("rectangletool.cursorIcon"),
   RECTANGLETOOL16_CURSORICON("rectangletool16.cursorIcon"),
   TEXTTOOL_ICON("texttool.icon"),
   TEXTEDITORTOOL_ICON("texteditortool.icon"),
   TEXTEDITORTOOL_CURSORICON("texteditortool.cursorIcon"),
   TEXTEDITORTOOL16_CURSORICON("texteditortool16.cursorIcon"),
   /************************************************************************
    *       STRING PROPERTIES                                              *
    ************************************************************************/
   BACKGROUND_DISPLAYNAME("background.displayName"),
   BACKGROUND_TOOLTIP("background.toolTip"),
   BACKGROUND_RECIPROCAL_TOOLTIP("background.reciprocal.toolTip"),
   ELLIPSETOOL_DISPLAYNAME("ellipsetool.displayName"),
   ELLIPSETOOL_TOOLTIP("ellipsetool.toolTip"),
   ELLIPSETOOL_CURSORNAME("ellipsetool.cursorName"),
   ELLIPSETOOL16_CURSORNAME("ellipsetool16.cursorName"),
   FILLEDELLIPSETOOL_DISPLAYNAME("filledellipsetool.displayName"),
   FILLEDELLIPSETOOL_TOOLTIP("filledellipsetool.toolTip"),
   FILLEDELLIPSETOOL_CURSORNAME("filledellipsetool.cursorName"),
   FILLEDELLIPSETOOL16_CURSORNAME("filledellipsetool16.cursorName"),
   FILLEDRECTANGLETOOL_DISPLAYNAME("filledrectangletool.displayName"),
   FILLEDRECTANGLETOOL_TOOLTIP("filledrectangletool.toolTip"),
   FILLEDRECTANGLETOOL_CURSORNAME("filledrectangletool.cursorName"),
   FILLEDRECTANGLETOOL16_CURSORNAME("filledrectangletool16.cursorName"),
   GROUPTOOL_DISPLAYNAME("grouptool.displayName"),
   GROUPTOOL_TOOLTIP("grouptool.toolTip"),
   GROUPTOOL_RECIPROCAL_TOOLTIP("grouptool.reciprocal.toolTip"),
   HIGHLIGHTTOOL_DISPLAYNAME("highlighttool.displayName"),
   HIGHLIGHTTOOL_TOOLTIP("highlighttool.toolTip"),
   HIGHLIGHTTOOL_CURSORNAME("highlighttool.cursorName"),
   HIGHLIGHTTOOL16_CURSORNAME("highlighttool16.cursorName"),
   /**
    * Keys starting with "ImageTool." differ only in case from the "imagetool." keys. Property-file
    * keys are case-sensitive, so these are distinct entries, and changing their case breaks the
    * lookup.
    */
   IMAGETOOL_CANTLOADMSG("ImageTool.cantLoadMsg"),
   IMAGETOOL_CANTLOADTITLE("ImageTool.cantLoadTitle"),
   IMAGETOOL_DISPLAYNAME("imagetool.displayName"),
   IMAGETOOL_FROMFILE_TOOLTIP("imagetool.fromFile.toolTip"),
   IMAGETOOL_FROMCLIPART_TOOLTIP("imagetool.fromClipArt.toolTip"),
   IMAGETOOL_FROMSCREENCAPTURE_TOOLTIP("imagetool.fromScreenCapture.toolTip"),
   IMAGETOOL_CURSORNAME("imagetool.cursorName"),
   IMAGETOOL16_CURSORNAME("imagetool16.cursorName"),
   IMAGETOOL_FROMFILE_CURSORNAME("imagetool.fromFile.cursorName"),
   IMAGETOOL16_FROMFILE_CURSORNAME("imagetool16.fromFile.cursorName"),
   IMAGETOOL_FROMCLIPART_CURSORNAME("imagetool.fromClipArt.cursorName"),
   IMAGETOOL16_FROMCLIPART_CURSORNAME("imagetool16.fromClipArt.cursorName"),
   IMAGETOOL_FROMSCREENCAPTURE_CURSORNAME("imagetool.fromScreenCapture.cursorName"),
   IMAGETOOL16_FROMSCREENCAPTURE_CURSORNAME("imagetool16.fromScreenCapture.cursorName"),
   /**
    * The dialog title and button keys come in one title-plus-button pair for each image source:
    * file, clip art and screen capture.
    */
   IMAGETOOLMODEL_FILEDIALOGTITLE("ImageToolModel.fileDialogTitle"),
   IMAGETOOLMODEL_FILEDIALOGBUTTON("ImageToolModel.fileDialogButton"),
   IMAGETOOLMODEL_CLIPARTDIALOGTITLE("ImageToolModel.clipArtDialogTitle"),
   IMAGETOOLMODEL_CLIPARTDIALOGBUTTON("ImageToolModel.clipArtDialogButton"),
   IMAGETOOLMODEL_SCREENCAPTUREDIALOGTITLE("ImageToolModel.screenCaptureDialogTitle"),
   IMAGETOOLMODEL_SCREENCAPTUREDIALOGBUTTON("ImageToolModel.screenCaptureDialogButton"),
   LINETOOL_DISPLAYNAME("linetool.displayName"),
   LINETOOL_TOOLTIP("linetool.toolTip"),
   LINETOOL_CURSORNAME("linetool.cursorName"),
   LINETOOL16_CURSORNAME("linetool16.cursorName"),
   PENTOOL_DISPLAYNAME("pentool.displayName"),
   PENTOOL_TOOLTIP("pentool.toolTip"),
   PENTOOL_CURSORNAME("pentool.cursorName"),
   PENTOOL16_CURSORNAME("pentool16.cursorName"),
   POINTERTOOL_DISPLAYNAME("pointertool.displayName"),
   POINTERTOOL_TOOLTIP("pointertool.toolTip"),
   POINTERTOOL_CURSORNAME("pointertool.cursorName"),
   POINTERTOOL16_CURSORNAME("pointertool16.cursorName"),
   POINTERTOOLMODEL_DISPLAYNAME("PointerToolModel.displayname"),
   RECTANGLETOOL_DISPLAYNAME("rectangletool.displayName"),
   RECTANGLETOOL_TOOLTIP("rectangletool.toolTip"),
   RECTANGLETOOL_CURSORNAME("rectangletool.cursorName"),
   RECTANGLETOOL16_CURSORNAME("rectangletool16.cursorName"),
   TEXTTOOL_DISPLAYNAME("texttool.displayName"),
   TEXTTOOL_TOOLTIP("texttool.toolTip"),
   /**
    * The two paste keys form a message-and-title pair, like the cantLoad pair of the image tool
    * above.
    */
   TEXTTOOLMODEL_CANNOTPASTE("TextToolModel.cannotPaste"),
   TEXTTOOLMODEL_CANNOTPASTETITLE("TextToolModel.cannotPasteTitle"),
   /**
    * The "tool." keys carry no tool-specific prefix. Colour, transparency, font, stroke and border
    * settings are looked up under one shared key each, not once per tool.
    */
   TOOL_BORDERCOLOR("tool.borderColor"),
   TOOL_BORDERTRANSPARENCY("tool.borderTransparency"),
   TOOL_FILLCOLOR("tool.fillColor"),
   TOOL_FONT("tool.font"),
   TOOL_IMAGEBORDER("tool.imageBorder"),
   TOOL_STROKE("tool.stroke"),
   TOOL_STROKECOLOR("tool.strokeColor"),
   TOOL_TEXTCOLOR("tool.textColor"),
   FILLEDSHAPE_COLORNAME("filledshape.colorName"),
   TEXTEDITORTOOL_DISPLAYNAME("texteditortool.displayName"),
   TEXTEDITORTOOL_TOOLTIP("texteditortool.toolTip"),
   TEXTEDITORTOOL_CURSORNAME("texteditortool.cursorName"),
   TEXTEDITORTOOL16_CURSORNAME("texteditortool16.cursorName"),
   /**
    * The semicolon ends the constant list. Any constant added after this line must also take a key
    * argument, or it falls through to the name-based fallback in propName.
    */
   TOOL_SELECTION("tool.selection");
   /**
    * Constructor.
    * @param propName property name
    */
   StringsProperties(String propName)
      {
      // The key is stored as given, with no trimming or check, so a mistyped key surfaces only
      // when the resource lookup fails.
      propertyName = propName;
      }

   /**
    * No-arg constructor; the property name then falls back to the constant's name.
    */
   StringsProperties() {}

   /**
    * The name of the property as it appears in the resource file.
    */
   private String propertyName;

   /**
    * Returns the property's string name.
    * @return property name
    */
   public String propName()
      {
      // Every constant shown passes a key, so the fallback never applies to them. For example,
      // PENTOOL_ICON.propName() yields "pentool.icon", not "PENTOOL_ICON". A constant built with
      // the no-arg constructor leaves propertyName null, so propName returns its enum name, and
      // the resource file would need an entry under that exact upper-case name.
      return (propertyName != null) ? propertyName : name();
      }
   }
