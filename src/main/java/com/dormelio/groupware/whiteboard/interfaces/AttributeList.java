package com.dormelio.groupware.whiteboard.interfaces;

import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;

import java.util.List;

/**
 * An object that holds attributes.
 */
public interface AttributeList
{
    /**
     * @return the attributes held
     */
    List getAttributeList();

    /**
     * @return the attribute of that registered id, or <code>null</code>
     */
    AbstractAttribute getAttribute(Short registeredId);
}
