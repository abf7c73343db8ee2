package com.dormelio.groupware.whiteboard.compatibility;

import java.awt.Font;

/**
 * This class represents a compatible font wrapper.  This aids in older whiteboard
 * font compatibility so that we can do underlines.
 */
public class CompatibleFont
    extends		Font
{

	/**
	 * Construct CompatibleFont Font
	 *
	 */

	public CompatibleFont ( String name, int style, int size )
	{
		super (name, style, size);

		setUnderline(false);
	}

	/**
	 * Construct CompatibleFont Font
	 *
	 */
	public CompatibleFont ( String name, int style, int size, boolean underline )
	{
		super (name, style, size);
		setUnderline(underline);
	}

    /**
	 * setUnderline(boolean )
	 *
	 */
	public void setUnderline(boolean ul)
	{
		underline = ul;
	}

	/**
	 * isUnderline()
	 *
	 */
   public boolean isUnderline()
   {
		return (underline);
   }

	/**
	 * Field initializers run after super() and before the rest of the constructor body, so this
	 * false never overrides the setUnderline calls in the constructors.
	 */
	private boolean underline = false;

	/**
    * This method compares this font object to the specified object.  The two
    * font objects are equal if all attributes are equil and if the underline
    * attribute is equal.
    *
    * @param obj The object to compare this to
    *
    * @return True of the compare is equal, false if not.
    *
    * @see Object#equals(Object)
    * @see Font#equals(Object)
    */
   public boolean equals (Object obj)
   {
      boolean equal = false;
      
      if(obj == this)
         equal = true;
      else if(obj != null) {
         try {
            // For a non-CompatibleFont, the failed cast leaves equal false, so a plain Font is
            // never equal from this side.
            CompatibleFont font = (CompatibleFont)obj;
            
            // Underline must match as well as every Font attribute.
            equal = (isUnderline() == font.isUnderline())
            && super.equals(obj);
         } catch(ClassCastException cce) {
         }
      }

      return equal;
   }

};
