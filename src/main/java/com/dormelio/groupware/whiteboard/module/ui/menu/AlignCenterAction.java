/*
 * Moves selected tools vertically so their vertical centers meet one line, taken from the first
 * selected tool or, for a single selection, from half the canvas height.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import java.util.Iterator;

import java.awt.Font;
import java.awt.event.ActionEvent;

public class AlignCenterAction extends WBAbstractAction {
	
	int toolcount;	
	ScreenModel screen;	
	
	public AlignCenterAction(WhiteboardContext context, Object housing, ScreenModel sm)
	{
		super(context, housing, "AlignCenterAction");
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
		Iterator iter = screen.getSelectedToolList().iterator();
		
		// With one tool the iterator is left unread, so that tool is centered on the canvas.
		if (screen.getSelectedToolCount() == 1)
		{
			yAnchor = screen.getScreenSize().height/2.;
			
		} else
		{
			// The first tool sets the anchor at its own center and stays put.
			AbstractToolModel temp = (AbstractToolModel) iter.next();
			yAnchor = temp.getLocation().getY() + (temp.getSize().getHeight()/2.);
		}
		
		while (iter.hasNext())
		{
			AbstractToolModel atm = (AbstractToolModel) iter.next();
			
			if (yAnchor - atm.getSize().getHeight()/2. 
				!= atm.getLocation().getY())
			{
				// Places the top so the center lands on the anchor: anchor 50 and height 20 give y
				// 40.
				atm.setLocation(atm.getLocation().getX(), 
					yAnchor - atm.getSize().getHeight()/2.);
			}
		}
		
		
	}
}
