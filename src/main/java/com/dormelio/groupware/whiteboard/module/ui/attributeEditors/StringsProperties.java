/*
 * Maps each constant to the resource key string under which the attribute editors' text and icons
 * are looked up. Every constant declared here passes its key to the one-argument constructor, and
 * propName hands that key back, falling back to the constant's name only when the stored key is
 * null.
 */
package com.dormelio.groupware.whiteboard.module.ui.attributeEditors;

import com.dormelio.util.PropertiesEnum;

/**
 * Enums of all the property strings for module.ui.attributeEditors
 */
public enum StringsProperties
   implements PropertiesEnum
{

//@formatter:off
   TOOLFONTEDITORUI_BOLDICON         ("ToolFontEditorUI.boldIcon"),
   /**
    * Like the bold key above, this key and the underline key are read with getIcon by
    * ToolFontEditorUI as the style button icons.
    */
   TOOLFONTEDITORUI_ITALICICON       ("ToolFontEditorUI.italicIcon"),
   TOOLFONTEDITORUI_UNDERLINEICON    ("ToolFontEditorUI.underlineIcon"),
   /**
    * ToolFontEditorUI fetches this message with the minimum and maximum font sizes as arguments
    * when typed size text fails to parse or is negative, and shows it under the title from the
    * next key.
    */
   TOOLFONTEDITORUI_BADSIZE          ("ToolFontEditorUI.badSize"),
   TOOLFONTEDITORUI_BADSIZETITLE     ("ToolFontEditorUI.badSizeTitle"),
   /**
    * ToolColorEditorUI uses this key for the title of its panel border.
    */
   TOOLCOLOREDITORUI_PANELBORDERTITLE("ToolColorEditorUI.panelBorderTitle"),
   TOOLCOLOREDITORUI_CHOOSECOLOR     ("ToolColorEditorUI.chooseColor"),
   EDITORS_CUSTOM                    ("editors.custom"),
   EDITORS_NOCHANGE                  ("editors.noChange"),
   EDITORS_BLACK                     ("editors.Black"),
   EDITORS_GRAY                      ("editors.Gray"),
   EDITORS_MAROON                    ("editors.Maroon"),
   EDITORS_OLIVE                     ("editors.Olive"),
   EDITORS_FOREST                    ("editors.Forest"),
   EDITORS_TEAL                      ("editors.Teal"),
   EDITORS_NAVY                      ("editors.Navy"),
   EDITORS_PURPLE                    ("editors.Purple"),
   EDITORS_PEACH                     ("editors.Peach"),
   EDITORS_WHITE                     ("editors.White"),
   EDITORS_LIGHTGRAY                 ("editors.LightGray"),
   EDITORS_RED                       ("editors.Red"),
   EDITORS_YELLOW                    ("editors.Yellow"),
   EDITORS_GREEN                     ("editors.Green"),
   EDITORS_CYAN                      ("editors.Cyan"),
   EDITORS_BLUE                      ("editors.Blue"),
   EDITORS_MAGENTA                   ("editors.Magenta"),
   EDITORS_BROWN                     ("editors.Brown"),
   IMAGEALPHA_HIDEFRAME              ("imageAlpha.hideFrame"),
   IMAGEALPHA_SHOWFRAME              ("imageAlpha.showFrame"),
   QUICKSTROKEPANEL_STROKETIP("QuickStrokePanel.strokeTip"),
   QUICKSTROKEPANEL_STROKEITEMTEXT("QuickStrokePanel.strokeItemText"),
   QUICKMENIPICKER_BACKGROUNDLEFT("QuickMenuPicker.backgroundLeft"),
   QUICKMENIPICKER_BACKGROUNDMID("QuickMenuPicker.backgroundMid"),
   QUICKMENIPICKER_BACKGROUNDRIGHT("QuickMenuPicker.backgroundRight"),
   QUICKALPHAPICKER_PULLDOWNICON("QuickAlphaPicker.pulldownIcon"),
   QUICKALPHAPICKER_PULLDOWNROLLOVERICON("QuickAlphaPicker.pulldownRolloverIcon"),
   QUICKALPHAPICKER_PULLDOWNSELECTEDICON("QuickAlphaPicker.pulldownSelectedIcon"),
   QUICKALPHAPICKER_GENERICALPHATEXT("QuickAlphaPicker.genericAlphaText"),
//@formatter:on
   ;

   /**
    * Null when a constant is declared without a key string.
    */
   private String propertyName;

   /**
    * A constant declared without arguments would come through here and keep a null key.
    */
   StringsProperties()
   {
   }

   StringsProperties(String propName)
   {
      // A null argument is stored as is and then treated like a missing key by propName.
      propertyName = propName;
   }

   /**
    * Returns the resource key, for example "editors.Black" for EDITORS_BLACK, or the constant's
    * own name when no key was given.
    */
   public String propName()
   {
      return propertyName == null ? name() : propertyName;
   }
}
