/*
 * Notifies that a DataProvider changed, recording the creation time in milliseconds so that
 * listeners can read both timestamp and age.
 */
package com.dormelio.util.event;

import java.util.EventObject;

public class DataChangeEvent extends EventObject
{   private long when;

    public DataChangeEvent(DataProvider provider)
    {   super(provider);
        // Fixed at construction; getAge subtracts it from the clock at each call.
        when = System.currentTimeMillis();
    }

    public DataProvider getProvider()
    {   return (DataProvider)getSource();
    }

    /**
     * Reads the provider's data when called, not as it was when the event was made.
     */
    public Object getDataValue()
    {   return getProvider().getData();
    }

    public long getTimeStamp()
    {   return when;
    }

    public long getAge()
    {   return System.currentTimeMillis() - when;
    }

    public String toString()
    {   return getClass().getName() + " " +
                   getProvider().getClass().getName() +
                   "#" + getProvider().hashCode() +
                   " changed: " + getProvider();
    }
}
