package com.dormelio.groupware.whiteboard.comm;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;

/**
 * The header of a message that the whiteboard sends to the other participants. Each kind of
 * message is a template registered under its name; on receipt the registered template reads the
 * message from the stream ({@link RegisteredTemplate#streamToObject}) and acts on it. A message
 * made to be sent is linked to that registered template, and so carries its id.
 */
public abstract class AbstractCommContainer extends RegisteredTemplate
{
    /**
     * @param context the whiteboard context the message belongs to
     * @param name the name the message's template is registered under
     */
    public AbstractCommContainer(WhiteboardContext context, String name)
    {
        setName(name);
        // Links a message made for sending to the template registered under its name, whose id
        // heads the message on the wire; the registered template itself stays unlinked.
        setContext(context);
    }
}
