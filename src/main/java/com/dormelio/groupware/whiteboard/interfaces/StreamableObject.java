package com.dormelio.groupware.whiteboard.interfaces;

import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;

/**
 * An object that is sent to the other participants in binary form.
 */
public interface StreamableObject
{
    void objectToStream(WBOutputStream str) throws Exception;

    RegisteredTemplate streamToObject(WBInputStream str) throws Exception;

    /**
     * @return a one line description of the object at the start of the stream
     */
    String streamToString(WBInputStream str);
}
