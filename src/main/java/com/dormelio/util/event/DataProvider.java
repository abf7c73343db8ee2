/*
 * Exposes a data value and its type, and registers or removes DataChangeListener callbacks.
 */
package com.dormelio.util.event;

public interface DataProvider
{   public Object getData();

    public Class getType();

    public void addDataChangeListener(DataChangeListener listener);

    public void removeDataChangeListener(DataChangeListener listener);
}
