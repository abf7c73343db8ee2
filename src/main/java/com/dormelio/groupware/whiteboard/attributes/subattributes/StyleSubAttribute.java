/*
 * Abstract sub-attribute base whose constructors hand the context, a name and an optional id
 * unchanged to AbstractSubAttribute.
 */
package com.dormelio.groupware.whiteboard.attributes.subattributes;

import com.dormelio.groupware.whiteboard.WhiteboardContext;

public abstract class StyleSubAttribute extends AbstractSubAttribute {
    static final String toolName = "SubAttribute";

    public StyleSubAttribute(WhiteboardContext context) {
        // Without a given name, the shared toolName constant is used as the name.
        this(context, toolName);
    }

    public StyleSubAttribute(WhiteboardContext context, String name) {
        super(context, name);
    }

    public StyleSubAttribute(WhiteboardContext context, String name, int id) {
        super(context, name, id);
    }

}
