package com.dormelio.groupware.player.module;

import com.dormelio.jinx.VCRFile;
import com.dormelio.util.StringUtils;

/**
 * A text filter that matches if the given pattern is contained (case
 * insensitive) in either the kind or detail fields.
 * 
 */
public class TextMatchFilter implements IndexFilter
{
   private String pattern = null;
   private boolean active = false;
   
   /**
    * Create a new instance.
    */
   public TextMatchFilter()
   {
   }
   
   /**
    * Create a new instance and set the filter pattern to the given string.
    * 
    * @param pattern the pattern to match
    */
   public TextMatchFilter(String pattern)
   {
      setPattern(pattern);
   }
   
   /**
    * Set the filter pattern to the given string.
    * 
    * @param pattern the pattern to match
    */
   public void setPattern(String pattern)
   {
      this.pattern = pattern;
      // A null or empty pattern turns the filter off. accept then passes every entry without
      // calling containsIgnoreCase.
      active = this.pattern != null && this.pattern.length() > 0;
   }
   
   /**
    * Return the currently set filter pattern.
    * 
    * @return the filter pattern
    */
   public String getPattern()
   {
      return pattern;
   }
   
   /**
    * Return whether the entry at the given index passes this filter.
    * 
    * @param entryList the entry list
    * @param idx the entry index
    * @return true if the entry passes the filter
    */
   public boolean accept(VCRFile.IndexEntry[] entryList, int idx)
   {
      // idx is not range-checked when the filter is active, so callers must pass a valid index
      // into entryList.
      if(!active)
         return true;
         
      // Kind is tested before detail, and a match in either one is enough.
      if(StringUtils.containsIgnoreCase(entryList[idx].getKind(), pattern))
         return true;
      if(StringUtils.containsIgnoreCase(entryList[idx].getDetail(), pattern))
         return true;
         
      return false;
   }
   
   /**
    * Return a debugging string.
    * 
    * @return debugging string
    */
   public String toString()
   {
      return super.toString() + " pattern=" + pattern;
   }
}
