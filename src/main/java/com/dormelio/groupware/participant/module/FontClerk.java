/*
 * Builds bold, italic and bold-italic variants of the Look and Feel table font once, at
 * construction. Unlike ColorClerk it has no update method, so a later theme change does not reach
 * these fonts.
 */
package com.dormelio.groupware.participant.module;

import com.dormelio.gui.FontUtils;

import java.awt.Font;

import javax.swing.UIManager;

/**
 * FontClerk provides Fonts for GUI elements.
 *
 */
public class FontClerk
{
   private Font chairFont;
   private Font awayFont;
   private Font chairAwayFont;

   public FontClerk()
   {
      Font f = UIManager.getFont("Table.font");

      chairFont = FontUtils.setFontStyle(f, Font.BOLD);
      awayFont = FontUtils.setFontStyle(f, Font.ITALIC);
      chairAwayFont = FontUtils.setFontStyle(f, Font.ITALIC|Font.BOLD);
   }

   public Font getChairFont()
   {
      return chairFont;
   }

   public Font getAwayFont()
   {
      return awayFont;
   }

   public Font getChairAwayFont()
   {
      return chairAwayFont;
   }
}
