/*
 * Derives table colors from the current Look and Feel, falling back to system colors, then shifts
 * each foreground so it stays readable against the background it is drawn on. update fills every
 * derived field, so until it first runs every getter except getMyColor and getAwayColor returns
 * null. deriveColor relies on two measures: brightness, a weighted channel sum from 0 to 255000,
 * and colorContrast, a sum of channel differences from 0 to 765.
 */
package com.dormelio.groupware.participant.module;

import java.awt.Color;
import java.awt.SystemColor;

import javax.swing.UIManager;

/**
 * ColorClerk manages GUI colors.  Certain foreground color values are guranteed
 * to be readable against their expected background colors. The clerk must be
 * notified of Look and Feel changes by calling {@link #update()}.
 *
 */
public class ColorClerk
{

   /**
    * These two base hues never change; update recomputes their readable variants for both the
    * normal and the selected background.
    */
   private Color myColor = Color.blue;
   private Color awayColor = Color.gray;
   private Color normalFG, normalBG;
   private Color selectFG, selectBG;
   private Color alternBG;
   private Color normalME, selectME;
   private Color normalAway, selectAway;

   /**
    * Update all colors to reflect the current Look and Feel theme.
    */
   public void update()
   {
      normalBG = UIManager.getColor("Table.background");
      selectBG = UIManager.getColor("Table.selectionBackground");
      normalFG = UIManager.getColor("Table.foreground");
      selectFG = UIManager.getColor("Table.selectionForeground");

      // Any key the Look and Feel leaves undefined falls back to the matching SystemColor, so the
      // derivations below never receive null.
      if (normalFG == null)
      {
         normalFG = SystemColor.textText;
      }

      if (normalBG == null)
      {
         normalBG = SystemColor.text;
      }

      if (selectFG == null)
      {
         selectFG = SystemColor.textHighlightText;
      }

      if (selectBG == null)
      {
         selectBG = SystemColor.textHighlight;
      }

      // The alternate background is taken from the raw background, while the foregrounds are
      // adjusted against their own backgrounds.
      alternBG = makeAlternateColor(normalBG);
      normalFG = deriveColor(normalFG, normalBG);
      selectFG = deriveColor(selectFG, selectBG);

      normalME = deriveColor(myColor, normalBG);
      selectME = deriveColor(myColor, selectBG);

      normalAway = deriveColor(awayColor, normalBG);
      selectAway = deriveColor(awayColor, selectBG);
   }

   private Color deriveColor(Color fg, Color bg)
   {
      int fgB = brightness(fg);
      int bgB = brightness(bg);
      int r = fg.getRed();
      int g = fg.getGreen();
      int b = fg.getBlue();
      int deltaB = Math.abs(fgB-bgB);
      int deltaC = colorContrast(fg, bg);

      // Inverts the foreground when brightness gap and contrast together are too low; the contrast
      // needed shrinks as the gap grows. Example: (200,200,200) on white has gap 55000 and
      // contrast 165, so it becomes (55,55,55) with gap 200000.
      if ((deltaB>150000&&deltaC<250||deltaB>125000&&deltaC<350||deltaB<=125000&&deltaC<500))
      {
         r = 255-r;
         g = 255-g;
         b = 255-b;
         fgB = brightness(r, g, b);
         deltaB = Math.abs(fgB-bgB);
      }

      // Steps all channels by 10 away from the background until the brightness gap reaches 125000.
      // Example: (120,120,120) on (130,130,130) inverts to (135,135,135), then takes 13 steps down
      // to (5,5,5) with a gap of exactly 125000. The loop always ends, because a fully clamped
      // color differs from the background by at least 127500.
      for (; deltaB<125000; deltaB = Math.abs(fgB-bgB))
      {
         int adjust;

         if (bgB<127500)
         {
            adjust = 10;
         }
         else
         {
            adjust = -10;
         }

         r = Math.min(255, Math.max(0, r+adjust));
         g = Math.min(255, Math.max(0, g+adjust));
         b = Math.min(255, Math.max(0, b+adjust));
         fgB = brightness(r, g, b);
      }

      return new Color(r, g, b);
   }

   private int brightness(Color c)
   {
      return brightness(c.getRed(), c.getGreen(), c.getBlue());
   }

   private int brightness(int r, int g, int b)
   {
      // The weights sum to 1000, so white scores 255000 and 127500 is the midpoint that the
      // dark-or-light tests use.
      return r*299+g*587+b*114;
   }

   private int colorContrast(Color a, Color b)
   {
      int ac[] =
      {
         a.getRed(), a.getGreen(), a.getBlue()
      };
      int bc[] =
      {
         b.getRed(), b.getGreen(), b.getBlue()
      };
      int diff = 0;

      for (int i = 0; i<3; i++)
      {
         diff += Math.max(ac[i], bc[i])-Math.min(ac[i], bc[i]);
      }

      return diff;
   }

   private Color makeAlternateColor(Color c)
   {
      // Dark backgrounds are lightened and light ones darkened by (18,12,1), clamped to 0..255;
      // white becomes (237,243,254).
      if (brightness(c)<127500)
      {
         return new Color(Math.min(255, c.getRed()+18),
                          Math.min(255, c.getGreen()+12),
                          Math.min(255, c.getBlue()+1));
      }
      else
      {
         return new Color(Math.max(0, c.getRed()-18),
                          Math.max(0, c.getGreen()-12),
                          Math.max(0, c.getBlue()-1));
      }
   }

   public Color getSelectAway()
   {
      return selectAway;
   }

   public Color getMyColor()
   {
      return myColor;
   }

   public Color getAwayColor()
   {
      return awayColor;
   }

   public Color getNormalFG()
   {
      return normalFG;
   }

   public Color getNormalBG()
   {
      return normalBG;
   }

   public Color getSelectFG()
   {
      return selectFG;
   }

   public Color getSelectBG()
   {
      return selectBG;
   }

   public Color getAlternBG()
   {
      return alternBG;
   }

   public Color getNormalME()
   {
      return normalME;
   }

   public Color getSelectME()
   {
      return selectME;
   }

   public Color getNormalAway()
   {
      return normalAway;
   }
}
