/*
 * Plugs the recorder bean into the application as a module that works online only; the no-argument
 * configure always throws ModuleInapplicableException. configure(Client, Frame) creates the bean
 * and listens for chair and forced changes. Those changes add the bean's record and clear menu
 * items for the chair when recording is not forced, and remove them otherwise. configure must run
 * before any property change arrives, because propertyChange uses rBean.
 */
package com.dormelio.groupware.recorder.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.recorder.RecorderProtocol;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.util.VersionManager;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;

import javax.swing.JMenuItem;

public class RecorderModule extends ModuleAdapter
{
	private RecorderBean rBean = null;
	private ClientList clients = null;

	/**
	 * Construct a recorder module
	 */
	public RecorderModule()
	{
		super("Recorder");
		
		VersionManager.getInstance().registerComponent(this);

		registerModuleType(3);
	}

	//
	// ModuleInterface
	//
	
	public void configure() throws ModuleInapplicableException
	{
		// The recorder module is inapplicable when running offline.
		throw new ModuleInapplicableException("The " + this.getClass().getName()
				+ " module is inapplicable offline.");
	}

	public void configure(Client theClient, Frame top)
	{
		// Requires a Connection; the cast fails for any other Client.
		clients = ((Connection) theClient).getClientList();
		rBean = new RecorderBean();
		// The frame is the parent for the bean's confirmation and error dialogs.
		rBean.setAppFrame(top);
		rBean.setClient(theClient);

		clients.addPropertyChangeListener("chair", this);
		clients.addPropertyChangeListener(RecorderProtocol.FORCED_PROPERTY, this);
		setBean(rBean);
	}

	public void unconfigure()
	{
		// Calling this without a prior configure does nothing.
		if (!isConfigured())
		{
			return;
		}

		clients.removePropertyChangeListener("chair", this);
		clients.removePropertyChangeListener(RecorderProtocol.FORCED_PROPERTY, this);
		clients = null;
		setBean(null);
	}

	//
	// PropertyChangeListener
	//

	public void propertyChange(final PropertyChangeEvent e)
	{
		super.propertyChange(e);

		if (e.getPropertyName().equals("chair")
			|| e.getPropertyName().equals(RecorderProtocol.FORCED_PROPERTY))
		{
			Chair chair = ChairProtocol.getChair(clients);
			JMenuItem clear = rBean.getClearMenuItem();
			JMenuItem record = rBean.getRecordMenuItem();
			boolean wasVisible = false;
			boolean isVisible = false;
			// Starts as forced, so the items stay hidden when clients is null.
			boolean forced = true;

			if (app != null)
			{
				// Reading the current state lets items be added or removed only on a real
				// transition, never twice.
				wasVisible = app.isInterfaceItemVisible(this, record);
			}
			if (clients != null)
			{
				forced = clients.getProperty(RecorderProtocol.FORCED_PROPERTY, true);
			}

			isVisible = chair.isMe() && !forced;
			// Items are added record first and removed clear first; removal needs no app check
			// because wasVisible can only be true when app was non-null.
			if (isVisible && !wasVisible && app != null)
			{
				app.addInterfaceItem(this, 1, 2, record);
				app.addInterfaceItem(this, 1, 2, clear);
			}
			else if (!isVisible && wasVisible)
			{
				app.removeInterfaceItem(this, 1, 2, clear);
				app.removeInterfaceItem(this, 1, 2, record);
			}
		}
	}
}
