/*
 * Moves selected whiteboard tools vertically so their bottom edges meet one line, taken from the
 * first selected tool or, for a single selection, from the canvas bottom.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import java.util.Iterator;

import java.awt.Font;
import java.awt.event.ActionEvent;

public class AlignBottomAction extends WBAbstractAction{
	
	ScreenModel screen;
	
	
	public AlignBottomAction(WhiteboardContext context, Object housing, ScreenModel sm)
	{
		super(context, housing, "AlignBottomAction");
		setScreen(sm);
	}
	
	public void setScreen(ScreenModel sm)
	{
		screen = sm;
		
		setEnabled(screen != null &&
			screen.getSelectedToolList().size()>0);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		double yAnchor;
		double yItem;
		Iterator iter = screen.getSelectedToolList().iterator();
		// One selection aligns to the canvas height; a fresh iterator replaces the first one so
		// that tool is also visited.
		if (screen.getSelectedToolCount() == 1)
		{
			yAnchor = screen.getScreenSize().height;
			iter = screen.getSelectedToolListIterator();
			
		}
		else
		{
			// The first tool only supplies the anchor and is not moved.
			AbstractToolModel temp = (AbstractToolModel) iter.next();
			yAnchor = temp.getVBounds().y + temp.getVBounds().height;
		
		}
		while (iter.hasNext())
		{
			
			AbstractToolModel atm = (AbstractToolModel) iter.next();
			yItem = atm.getVBounds().y + atm.getVBounds().height;
			
			if (yAnchor != yItem)
			{
				// Shifts by the gap: anchor 100, tool y 40 and height 30 give a bottom of 70, so
				// it moves down 30.
				atm.setLocation(
					atm.getLocation().getX(),
					atm.getLocation().getY() + yAnchor - yItem);
			}
		}
		
		
	}
}
