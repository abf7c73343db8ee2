/*
 * Adapts a JinxTerminal for captions. setupCaptionTerminal installs CaptionProtocol with three
 * listeners; each runs this class's protected hook for its event kind, then passes the event to
 * every listener added through the matching add method. sendToWire packs text into a channel data
 * event and hands it to the terminal. The listener registries and logger are injected, and the add
 * methods and callbacks use them.
 */
package com.dormelio.groupware.caption.module;

import com.dormelio.groupware.caption.CaptionDebug;
import com.dormelio.groupware.caption.CaptionProtocol;
import com.dormelio.groupware.module.JinxTerminal;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.io.IOException;

public class CaptionTerminal implements ChannelListener, ChannelDataListener
{
	private JinxTerminal terminal;
	private Logger log;
	/**
	 * One registry per event kind, filled by the add and remove methods and fired from the
	 * listeners built in setupCaptionTerminal.
	 */
	private ListenerRegistry<ChannelListener> clReg;
	private ListenerRegistry<ChannelDataListener> cdlReg;
	private ListenerRegistry<PropertyChangeListener> pclReg;
	
	@Inject
	public CaptionTerminal(final JinxTerminal jt)
	{
		this.terminal = jt;
	}
	
	@Inject
	public void initListenerRegistries(ListenerRegistry<ChannelListener> cl, ListenerRegistry<ChannelDataListener> cld, ListenerRegistry<PropertyChangeListener> pcl)
	{
		this.clReg = cl;
		this.cdlReg = cld;
		this.pclReg = pcl;
	}
	
	@Inject
	public void initLogger(Logger l)
	{
		this.log = l;
	}

	/**
	 * Hook first, registered listeners after, for each event kind; CaptionSources calls this from
	 * setupSources before adding its property listener.
	 */
	public void setupCaptionTerminal()
	{
		final ChannelListener cLst = new ChannelListener()
		{
			@Override
			public void channelStateChanged(final ChannelEvent event)
			{
				handleChannelStateChanged(event);
				clReg.fire(new FiringFunctor<ChannelListener>()
				{
					@Override
					public void fire(ChannelListener listener)
					{
						listener.channelStateChanged(event);
					}	
				});
			}
		};
		final ChannelDataListener dLst = new ChannelDataListener()
		{

			@Override
			public void onChannelData(final ChannelDataEvent event)
			{
				handleChannelData(event);
				cdlReg.fire(new FiringFunctor<ChannelDataListener>()
				{
					@Override
					public void fire(ChannelDataListener listener)
					{
						listener.onChannelData(event);
						
					}
				});
				
			}
		};
		final PropertyChangeListener pLst = new PropertyChangeListener()
		{
			@Override
			public void propertyChange(final PropertyChangeEvent evt)
			{
				handlePropertyChange(evt);
				pclReg.fire(new FiringFunctor<PropertyChangeListener>()
				{
					@Override
					public void fire(PropertyChangeListener listener)
					{
						listener.propertyChange(evt);
					}
				});
				
			}
		};
		
		terminal.setProtocolAndListeners(new CaptionProtocol(), cLst, dLst, pLst);
	}
	
	/**
	 * Empty here, as is handleChannelStateChanged; a subclass may override it to act before the
	 * registered listeners run.
	 */
	protected void handlePropertyChange(final PropertyChangeEvent evt)
	{
	}

	/**
	 * Logs only when terminal debugging is on; the contents are decoded with the platform default
	 * charset.
	 */
	protected void handleChannelData(final ChannelDataEvent event)
	{
		if (CaptionDebug.TERMINAL.show())
		{
			log.message("handleChannelData-event: " + event.toString());
			log.message("\tcontents: " + new String(event.getContents()));
		}
	}

	protected void handleChannelStateChanged(final ChannelEvent event)
	{
	}

	/**
	 * Events from the terminal go to the anonymous listeners made in setupCaptionTerminal, not to
	 * this method or channelStateChanged, both of which are empty.
	 */
	@Override
	public void onChannelData(final ChannelDataEvent event)
	{
	}

	@Override
	public void channelStateChanged(final ChannelEvent event)
	{
	}
	
	public void addChannelDataListener(final ChannelDataListener l)
	{
		cdlReg.add(l);
	}
	
	public void removeChannelDataListener(final ChannelDataListener l)
	{
		cdlReg.remove(l);
	}
	
	public void addChannelListener(final ChannelListener l)
	{
		clReg.add(l);
	}
	
	public void addPropertyChangeListener(final PropertyChangeListener l)
	{
		pclReg.add(l);
	}

	public void sendToWire(String text)
	{
		// The event's source is this terminal; the two numeric arguments are passed as given.
		final ChannelDataEvent cde = ChannelDataEvent.getInstance(this, (short) -4, (byte) 1);
		final DataOutputStream ostr = cde.write();
		try
		{
			if(CaptionDebug.TERMINAL.show())
			{
				// Each byte is shown as "[n] ", so "A" logs "[65] "; getBytes uses the platform
				// default charset, which may differ from what writeUTF writes.
				String byteRepresentation = "";
				for(byte b : text.getBytes())
				{
					byteRepresentation += "["+b+"] ";
				}
				log.message("Sending caption text [byte representation] over the network: "+ byteRepresentation);
				log.message("  as text: "+text);
			}
			// writeUTF writes a two-byte length and modified UTF-8, so text over 65535 encoded
			// bytes throws an IOException; closing before firing gives the event its complete
			// contents.
			ostr.writeUTF(text);
			ostr.close();
			terminal.fireChannelData(cde);
		}
		catch (final IOException iox)
		{
			// On failure the event is never fired; a failing second close is logged only in debug
			// mode.
			log.exception(this, "run", iox, true);
			try
			{
				ostr.close();
			}
			catch(final IOException cx)
			{
				if(CaptionDebug.TERMINAL.show())
				{
					log.message("Error writing to jinx from CaptionTerminal: "+cx.getMessage());
				}
			}
		}
	}
}
