/*
 * Keeps an array of client addresses whose "chair.role" property is true, driven by property
 * change events from a ClientList. The constructor registers this listener and dispose unregisters
 * it. Each event turns a role change into adding or removing the owning client's address,
 * optionally logs it, then republishes the array as the list's "chair" property.
 */
package com.dormelio.groupware.chair;

import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.PropertyValue;
import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class LegacyChairSupport implements PropertyChangeListener
{
	ClientList clients;
	/**
	 * Replaced with a new array on every change, so earlier arrays are never modified here;
	 * addresses stay in the order they became chair.
	 */
	short[] chairs = new short[0];

	public LegacyChairSupport(ClientList clist)
	{
		clients = clist;
		clients.addClientPropertyChangeListener("chair.role", this);
	}

	public void dispose()
	{
		clients.removeClientPropertyChangeListener("chair.role", this);
		clients = null;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if ("chair.role".equals(evt.getPropertyName()))
		{
			Boolean oldValue = (Boolean) evt.getOldValue();
			Boolean newValue = (Boolean) evt.getNewValue();
			// A null value counts as false.
			boolean wasChair = oldValue == null ? false : oldValue.booleanValue();
			boolean isChair = newValue == null ? false : newValue.booleanValue();
			short addr = clients.getPropertyOwner(evt.getSource());
			if (ChairDebug.LEGACY.show())
				LogSupport.message(
						"chair.role(" + addr + ") "
								+ "changing from " + wasChair + " to " + isChair);
			// Skips a change whose effective value is the same, for example null to false.
			if (isChair == wasChair)
				return;
			if (isChair)
			{
				short[] newChairs = new short[chairs.length + 1];
				System.arraycopy(chairs, 0, newChairs, 0, chairs.length);
				newChairs[chairs.length] = addr;
				chairs = newChairs;
			} else
			{
				// Drops every entry equal to addr: {3,7} with addr 7 gives {3}.
				short[] newChairs = new short[chairs.length - 1];
				int j = 0;
				for (int i = 0; i < chairs.length; ++i)
				{
					if (chairs[i] != addr)
						newChairs[j++] = chairs[i];
				}
				// j falls short when addr appeared more than once.
				if (j != newChairs.length)
				{
					LogSupport.error(this, "propertyChange", // $NON-NLS-1$
							"Inconsistent chair list - expected " + newChairs.length + " elements, got " + j);
				}
				chairs = newChairs;
			}
			if (ChairDebug.LEGACY.show())
			{
				// Produces output like "chair = short[2] {3,7}".
				StringBuffer msg = new StringBuffer(
						"chair = " + "short[" + chairs.length + "] {");
				boolean first = true;
				for (short c : chairs)
				{
					if (first)
						first = false;
					else
						msg.append(',');
					msg.append(c);
				}
				msg.append("}");
				LogSupport.message(msg.toString());
			}
			// Only while the list holds the shared "chair" property: when the connection ends, the
			// list's properties are reset before its members' roles, and setting it then would
			// define a local one holding the wrapper instead of the list.
			if (clients.getProperty("chair") != null)
				clients.setProperty("chair", new PropertyValue(chairs));
		}
	}
}
