package com.dormelio.groupware.player.module;

import com.dormelio.jinx.VCRFile;
import com.dormelio.util.StringUtils;

/**
 * This class implements an index filter that matches entries in which a
 * given pattern appears within the kind or detail text of the entry. The
 * pattern match is case-insensitive in all cases.
 */
public class TextMatchFilter implements IndexFilter {
   /**
    * Only setPattern assigns these two fields, so active always matches the current pattern.
    */
   private String pattern = null;
   private boolean active = false;

   /**
    * Constructor. Leaves the filter object in an <i>inactive</i> state,
    * which means it will accept all entries. To begin using it call the
    * <code>setPattern</code> method.
    */
   public TextMatchFilter() {
   }

   /**
    * Constructor. Leaves the filter object in an <i>active</i> state that
    * matches entries based on the given pattern.
    *
    * @param pattern the pattern to match
    */
   public TextMatchFilter(String pattern) {
      setPattern(pattern);
   }

   /**
    * Set the filter pattern to the given value. After this method returns
    * the filter will match entries for which the pattern appears in the
    * entry kind or detail, case-insensitively. If passed the value null or
    * an empty string the filter will be <i>deactivated</i> and will accept
    * all entries.
    *
    * @param s the pattern to match
    */
   public void setPattern(String s) {
      pattern = s;
      // Computed once here so accept() can skip both text tests while inactive.
      active = pattern != null && pattern.length() > 0;
   }

   /**
    * Return the current match pattern.
    *
    * @return the current match pattern
    */
   public String getPattern() {
      return pattern;
   }

   /**
    * Return whether the specified entry is accepted by this filter.
    * If this filter is <i>inactive</i>, this method will always return
    * the value true.
    *
    * @param entryList the array of index entries to filter
    * @param idx       the index of the entry to return a value on
    * @return true if the entry is accepted by this filter, or
    *         false otherwise.
    */
   public boolean accept(VCRFile.IndexEntry[] entryList, int idx) {
      if (!active) {
         return true;
      }

      // idx must be a valid index into entryList; there is no bounds check here. A match on kind
      // returns without looking at detail.
      if (StringUtils.containsIgnoreCase(entryList[idx].getKind(),
            pattern)) {
         return true;
      }

      if (StringUtils.containsIgnoreCase(entryList[idx].getDetail(),
            pattern)) {
         return true;
      }

      return false;
   }

   /**
    * Return a string representation of this filter. This string includes
    * the current text pattern used to filter entries, if any.
    *
    * @return a string representation of this filter
    */
   public String toString() {
      // Prints "pattern=null" when no pattern was set.
      return super.toString() + " pattern=" + pattern;
   }
}
