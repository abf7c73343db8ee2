/*
 * Shows each client's raised-hand index in a participant column and, for clients whose
 * "hand.emotion" property is not blank, alternates every 300 ms between that index and an emoticon
 * icon. Changes to "hand.emotion" and "hand.index" update the emoticons set and rewrite the
 * client's "hand.display" property. The timer starts when the set gains its first member, or when
 * listeners attach while members remain. It is cancelled when the set empties or listeners are
 * removed. Chair clicks on a cell, group or header become channel data events with distinct type
 * bytes, which are passed to the hand channel.
 */
package com.dormelio.groupware.hand.module;

import com.dormelio.groupware.PropertyInfoColumn;
import com.dormelio.groupware.hand.HandProtocol;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.ImageIcon;

public class HandInfoColumn extends PropertyInfoColumn implements PropertyChangeListener
{
	static final String DISPLAY_PROP = "hand.display";

	/**
	 * Read once into a local by propertyChange; null means listeners are detached and property
	 * events are ignored.
	 */
	volatile ClientList clients;
	Channel channel;

	I18n i18n = new I18n(this);

	/**
	 * Flash phase, flipped on each timer tick: true shows the emoticon and false shows the index.
	 */
	boolean showEmoticon = false;

	LightweightTimer flasher;
	/**
	 * Clients with a non-blank emotion; its monitor also guards the showEmoticon flip inside the
	 * timer task.
	 */
	HashSet emoticons = new HashSet();

	ImageIcon laughIcon = i18n.getIcon("HandInfoColumn.laughIcon");
	ImageIcon clapIcon = i18n.getIcon("HandInfoColumn.clapIcon");
	ImageIcon confusedIcon = i18n.getIcon("HandInfoColumn.confusedIcon");
	ImageIcon angerIcon = i18n.getIcon("HandInfoColumn.angryIcon");


	public HandInfoColumn(Channel chnl)
	{
		// DISPLAY_PROP names the client property this column presents, the one setDisplayProp
		// writes.
		super(null, null, DISPLAY_PROP, Object.class, 32);

		setDescription(i18n.getString("HandInfoColumn.description"));
		setHeaderIcon(i18n.getIcon("HandInfoColumn.headerIcon"));

		channel = chnl;

		// Toggles between hand index and emoticon for every client showing an emoticon.
		flasher = new LightweightTimer(new Runnable()
			{
				public void run()
					{
						synchronized (emoticons)
						{
							showEmoticon = !showEmoticon;

							Iterator it = emoticons.iterator();
							while (it.hasNext())
							{
								ClientInfo ci = (ClientInfo)it.next();
								setDisplayProp(ci);
							}
						}
					}
			});
	}


	public Object getValue(ClientInfo ci, ClientGroup cg)
	{
		// Provide the header object.

		if (ci == null)
			return getHeaderIcon();

		// Get the raised hand index, and suppress zeros.

		Object value = super.getValue(ci, cg);
		if (value instanceof Short && ((Short)value).shortValue() == 0)
		{
			value = null;
		}

		return value;
	}


	public void addListeners(ClientList clients, PropertyChangeListener lst)
	{
		this.clients = clients;

		synchronized (emoticons)
		{
			// removeListeners cancels the timer but keeps the set, so remaining members need the
			// flasher restarted here.
			if (!emoticons.isEmpty())
				flasher.scheduleEvery(300);
		}

		clients.addClientPropertyChangeListener("hand.emotion", this);
		clients.addClientPropertyChangeListener("hand.index", this);

		super.addListeners(clients, lst);
	}


	public void removeListeners(ClientList clients, PropertyChangeListener lst)
	{
		clients.removeClientPropertyChangeListener("hand.emotion", this);
		clients.removeClientPropertyChangeListener("hand.index", this);

		super.removeListeners(clients, lst);

		// Clearing this makes later property events return early in propertyChange.
		this.clients = null;

		synchronized (emoticons)
		{
			flasher.cancel();
		}
	}


	public void handleClick(ClientInfo ci, boolean chair)
	{
		// Ignore participant.

		if (!chair)
		{
			return;
		}

		// Ignore unraised hands.

		if (!HandProtocol.isHandRaised(ci))
		{
			return;
		}

		// Format the message.

		ChannelDataEvent e = ChannelDataEvent.getInstance(this, (short) 0, (byte) 2);
		try
		{
			DataOutputStream str = e.write();
			// The payload is the clicked client's address, written as a short.
			str.writeShort(ci.getAddress());
			str.close();
		}
		catch (Exception ex)
		{
			Debug.exception(this, "handleClick", ex, true);
			// The half-written event is disposed and never delivered to the channel.
			e.dispose();
			return;
		}

		// Deliver it to the channel.

		channel.onChannelData(e);
	}


	public void handleGroupClick(ClientGroup cg, boolean chair)
	{
		// Ignore participant.

		if (!chair)
			return;

		// Format the message.

		ChannelDataEvent e = ChannelDataEvent.getInstance(this, (short) 0, (byte) 4);
		try
		{
			DataOutputStream str = e.write();
			// The payload is the group's ID, written as a short.
			str.writeShort(cg.getGroupID());
			str.close();
		}
		catch (Exception ex)
		{
			Debug.exception(this, "handleGroupClick", ex, true);
			e.dispose();
			return;
		}

		// Deliver it to the channel.

		channel.onChannelData(e);
	}


	public void handleHeaderClick(boolean chair)
	{
		// Ignore participant.

		if (!chair)
		{
			return;
		}

		// Format the message.

		ChannelDataEvent e = ChannelDataEvent.getInstance(this, (short) 0, (byte) 3);

		// Deliver it to the channel.

		channel.onChannelData(e);
	}


	public void propertyChange(PropertyChangeEvent e)
	{
		ClientList clist = clients;
		if (clist == null)
			return;

		short addr = clist.getPropertyOwner(e.getSource());
		ClientInfo ci = clist.get(addr);
		if (ci == null)
			return;

		// A missing property defaults to ' ', which counts as no emotion.
		char emoticon = ci.getProperty("hand.emotion", ' ');
		if (emoticon == ' ')
		{
			synchronized (emoticons)
			{
				emoticons.remove(ci);
				if (emoticons.isEmpty())
				{
					flasher.cancel();
				}
			}
		}
		else if (!emoticons.contains(ci))
		{
			synchronized (emoticons)
			{
				// Scheduling before the add lets only the first member start the timer; later
				// members join the running flash.
				if (emoticons.isEmpty())
					flasher.scheduleEvery(300);
				emoticons.add(ci);
			}
		}

		// Runs for "hand.index" changes too, so the shown index refreshes even when the emotion is
		// unchanged.
		setDisplayProp(ci);
	}


	final void setDisplayProp(ClientInfo ci)
	{
		Object show = null;

		// Example: a client with 'c' gets clapIcon on a tick where showEmoticon is true and its
		// hand index on the next. Any other character leaves show null.
		if(showEmoticon && emoticons.contains(ci))
		{
			char emoticon = ci.getProperty("hand.emotion", ' ');
			switch(emoticon)
			{
			case 'l':
				show = laughIcon;
				break;
			case 'c':
				show = clapIcon;
				break;
			case '?':
				show = confusedIcon;
				break;
			case 'a':
				show = angerIcon;
				break;
			case ' ':
				show = ci.getProperty("hand.index");
			}
		}
		else
		{
			show = ci.getProperty("hand.index");
		}

		ci.setProperty(DISPLAY_PROP, show);
	}

}
