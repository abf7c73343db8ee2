package com.dormelio.framework.feature;

/**
 * Listener interface for {@link MetaData} instances.
 */
public interface MetaDataListener
{
	/**
	 * Receiver method for {@link MetaData} changed events. 
	 * @param ev the event instance with the changed information
	 */
	public void metaDataChanged(MetaDataEvent ev);
}
