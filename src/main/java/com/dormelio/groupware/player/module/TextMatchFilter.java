package com.dormelio.groupware.player.module;

import com.dormelio.jinx.VCRFile;
import com.dormelio.util.StringUtils;

/**
 * This filter passes all index entries that contain a specific text pattern in their kind or detail
 * string.
 * 
 */
public class TextMatchFilter implements IndexFilter
{
   /**
    * Stays null until a pattern is set.
    */
   private String pattern = null;
   private boolean active = false;


   /**
    * Construct a text-match filter with no default pattern. A pattern must be provided by calling
    * {@link #setPattern(String)}.
    */
   public TextMatchFilter()
   {
   }


   /**
    * Construct a text-match filter that uses the specified pattern string.
    * 
    * @param pattern the pattern string to match against index entry's kind or detail fields
    */
   public TextMatchFilter(String pattern)
   {
      setPattern(pattern);
   }


   /**
    * Sets the pattern used by the filter.
    * 
    * @param newPattern the new pattern string
    */
   public void setPattern(String newPattern)
   {
      pattern = newPattern;
      // A null or zero-length pattern leaves the filter inactive, so accept() passes every entry.
      active = newPattern != null && newPattern.length() > 0;
   }


   /**
    * Answers the current pattern for this filter.
    * 
    * @return the current pattern string
    */
   public String getPattern()
   {
      return pattern;
   }


   /** {@inheritDoc} */
   @Override
   public boolean accept(VCRFile.IndexEntry[] entryList, int idx)
   {
      // Inactive filters pass everything, so the matching calls below never receive a null
      // pattern.
      if (!active)
      {
         return true;
      }

      // Matching is case-insensitive. Kind is tested first and detail only if kind misses. idx
      // must be a valid index into entryList.
      if (StringUtils.containsIgnoreCase(entryList[idx].getKind(), pattern))
      {
         return true;
      }

      if (StringUtils.containsIgnoreCase(entryList[idx].getDetail(), pattern))
      {
         return true;
      }

      return false;
   }


   /** {@inheritDoc} */
   @Override
   public String toString()
   {
      return super.toString() + " pattern=" + pattern;
   }
}
