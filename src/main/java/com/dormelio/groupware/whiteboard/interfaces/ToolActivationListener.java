package com.dormelio.groupware.whiteboard.interfaces;

import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;

/**
 * This interface provides callback mechanisms for alerting certain listening
 * objects about changes in tool activation. This mechanism provides a way of
 * loosely coupling some interested tools without causing explicit dependencies
 * between them.
 * 
 *
 */
public interface ToolActivationListener {
    /**
     * This method is called to indicate that a particular tool has been newly
     * activated.
     * 
     * @param activeTool The tool that is now activating itself.
     */
    void onActivateTool(AbstractToolModel activeTool);
    
    
    /**
     * This method is called to indicate that a particular tool has been newly
     * deactivated.
     * 
     * @param activeTool The tool that is now deactivating.
     */
    void onDeActivateTool(AbstractToolModel activeTool);


}
