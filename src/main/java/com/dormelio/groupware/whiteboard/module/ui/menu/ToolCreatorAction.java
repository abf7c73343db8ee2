/*
 * Menu action whose label names who created the tools selected on a screen; its actionPerformed
 * does nothing and the action starts disabled. It walks the selected tools, skips tools owned by
 * the server ID, and remembers the first client name. If a later non-empty name differs, the label
 * becomes the multiple-creators text; otherwise it becomes the created-by text followed by that
 * name.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.ClientIdentification;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;

import java.awt.event.ActionEvent;
import java.util.Iterator;

public class ToolCreatorAction extends WBAbstractAction
{

    public ToolCreatorAction(WhiteboardContext context, Object housing, ScreenModel screen)
    {
        super(context, housing, "ToolCreatorAction");
        //start the button off at disabled
        setEnabled(false);

        //add in the name of the originator
        Iterator it = screen.getSelectedToolListIterator();

        String originatorName = null;
        while(it.hasNext())
        {
            AbstractToolModel tool = (AbstractToolModel) it.next();
            // The owning client is looked up from the tool's object ID through its own context's
            // object manager.
            Short clientId = new Short(tool.getContext().getObjectManager().getClientId(tool.getObjectID()));

            //we are not interested in the server itself
            if(ClientIdentification.SERVER_ID.equals(clientId))
                continue;

            String name = tool.getContext().getIDProcessor().getClientName(clientId);
            if(originatorName == null)
            {
                originatorName = name;
                continue;
            }
            else if(!"".equals(name) && !name.equals(originatorName)) //we have multiple names for creators
            {
                try
                {
                    String actionName = i18n.getString("ToolCreatorAction.multiple");
                    putValue(NAME, actionName);
                }
                catch(Exception ex)
                {}

                // Clearing the name stops the created-by label below from overwriting the multiple
                // text.
                originatorName = null;
                break;
            }
        }

        // Still null when every selected tool belongs to the server or none is selected, so the
        // action keeps its default name.
        if(originatorName != null)
        {
            try
            {
                String actionName = i18n.getString("ToolCreatorAction.createdBy");
                actionName = actionName + " " + originatorName;
                putValue(NAME, actionName);
            }
            catch(Exception ex)
            {}
        }
    }

    public void actionPerformed(ActionEvent e)
    {}
}
