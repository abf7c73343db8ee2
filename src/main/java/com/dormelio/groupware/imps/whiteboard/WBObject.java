package com.dormelio.groupware.imps.whiteboard;

import java.util.Iterator;

/**
 * The interface for an object registered within a whiteboard screen model.
 */
public interface WBObject
{
	/**
	 * Returns the parent of this whiteboard screen object.
	 *
	 * @return the parent of this object
	 */
	public abstract WBObject getParent();


	/**
	 * Returns the unique identifier associated with this whiteboard screen
	 * object.
	 *
	 * @return this object's identifier
	 */
	public abstract int getUID();


	/**
	 * Returns all the defined attribute keys for this object.
	 *
	 * @return all keys to attributes
	 */
	public abstract String[] getAttributeNames();


	/**
	 * Returns the attribute associated with the indicated key, or null if no
	 * attribute exists with that key.
	 *
	 * @param key the name of the attribute to get the value of
	 */
	public abstract String getAttributeValue(String key);


	/**
	 * Returns the content text of this whiteboard screen object or a null
	 * string if no content exists.
	 */
	public abstract String getContent();


	/**
	 * Returns the graphic of this whiteboard screen object represented in SVG
	 * format or a null string if no SVG graphic exists.
	 */
	public abstract String getSVG();


	/**
	 * Returns an iterator providing access to the sequence of children
	 * objects contained in this screen object.
	 */
	public abstract Iterator<WBObject> children();


	/**
	 * Returns the child object at the specified order index.
	 *
	 * @param index the index of the child to return
	 * @exception IllegalStateException thrown if this object is terminated
	 */
	public abstract WBObject getChildAt(int index);


	/**
	 * Returns the media object id for the media object if any associated with
	 * this object.
	 */
	public abstract int getMediaUID();

}
