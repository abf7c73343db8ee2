package com.dormelio.jinx;

import java.util.EventObject;

/**
 * A notable event reported by a protocol responder: a category and the data
 * that goes with it.
 */
public class NotableEventEvent extends EventObject
{
    private String category;
    private Object data;

    public NotableEventEvent(Object source, String category, Object data)
    {
        super(source);
        this.category = category;
        this.data = data;
    }

    public String getCategory()
    {
        return category;
    }

    public Object getData()
    {
        return data;
    }
}
