package com.dormelio.groupware.whiteboard.interfaces;

import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.xml.WBElement;

/**
 * An object that is saved to and read from a whiteboard (.wbd) XML document.
 */
public interface JDOMTransferrable
{
    RegisteredTemplate elementToObject(WBElement element, ProgressUpdate progress) throws Exception;

    /**
     * @return the element written under the parent
     */
    WBElement objectToElement(WBElement parent, ProgressUpdate progress) throws Exception;
}
