package com.dormelio.groupware.whiteboard;

import com.dormelio.util.Preferences;

/**
 * Interface that defines method signatures required by event handling so that
 * the whiteboard can interact with the WhiteboardBean.
 */
public interface WhiteboardBeanInterface 
{
	/**
	 * Event handling reports the document as changed or unchanged through this.
	 */
	public void setDocumentChanged(boolean changed);
	
	public void saveComplete();

	public boolean isPlayback();
	
    public boolean areThumbnailsShowing();
	    
    public Preferences getPreferences();
    
    public String getOwnerPrefix();
}
