/*
 * Callback through which a DataProvider hands out DataChangeEvent notifications.
 */
package com.dormelio.util.event;

public interface DataChangeListener
{   void dataChanged(DataChangeEvent dce);
}
