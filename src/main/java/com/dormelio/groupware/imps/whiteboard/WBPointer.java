package com.dormelio.groupware.imps.whiteboard;

/**
 * This interface determines the appearance and position of pointers
 * (a.k.a. wand notes) inside screens.
 *
 */
public interface WBPointer
{
	/**
	 * Returns the current x coordinate of the displayed pointer.
	 *
	 * @return the current x position of the pointer
	 */
	int getX();


	/**
	 * Returns the current y coordinate of the displayed pointer.
	 *
	 * @return the current y position of the pointer
	 */
	int getY();


	/**
	 * Returns the owner of the displayed pointer.
	 *
	 * @return the owner of the pointer
	 */
	short getOwner();



	/**
	 * Returns an enumeration value that defines the graphical object
	 * that is used to display the pointer.
	 *
	 * @return graphic encoding for the indicated pointer
	 */
	WBPointerGlyph getGlyph();
}
