package com.dormelio.classroom.swing.caption;

import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared holder of caption colours and fonts; each setter notifies only the listeners registered
 * for that one property.
 */
@Singleton
public class CaptionWindowModel
{
	/** Property name for change event when the background color changes */
	public static final String BGCOLOR = "Caption.bgcolor";
	/** Property name for change event when the foreground color changes */
	public static final String FGCOLOR = "Caption.fgcolor";
	/** Property name for change event when the font family changes */
	public static final String FONTFAMILY = "Caption.fontfamily";
	/** Property name for change event when the font size changes */
	public static final String FONTSIZE = "Caption.fontsize";

	/**
	 * Static, so one lock guards the fields and the listener map of every instance.
	 */
	private static final Object lock = new Object();

	/** The current default font point size */
	private int fontSize   = -1;

	/** The current default font family */
	private String fontFamily = null;

	/** The default background color */
	private Color bgColor  = null;

	/** The default foreground color */
	private Color fgColor  = null;

	/**
	 * Supplies a fresh registry for a property the first time a listener is added for it.
	 */
	private Provider<ListenerRegistry<PropertyChangeListener>> registryProvider;

	private Map<String, ListenerRegistry<PropertyChangeListener>> propertyListenerMap;

	public CaptionWindowModel()
	{
		propertyListenerMap = new HashMap<String, ListenerRegistry<PropertyChangeListener>>();
	}

	@Inject
	public void initListenerRegistryProvider(Provider<ListenerRegistry<PropertyChangeListener>> lrp)
	{
		registryProvider = lrp;
	}


	public void addPropertyChangeListener(String property, PropertyChangeListener listener)
	{
		if ( listener == null || property == null )
			return;

		synchronized (lock)
		{
			if ( propertyListenerMap.containsKey(property) )
				propertyListenerMap.get(property).add(listener);
			else
			{
				// Needs the provider injected before the first listener for a new property is
				// added.
				ListenerRegistry<PropertyChangeListener> reg = registryProvider.get();
				reg.add(listener);
				propertyListenerMap.put(property, reg);
			}
		}
	}


	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		synchronized (lock)
		{
			// The nested call takes the same lock again, which Java locks allow without blocking.
			for (String prop : propertyListenerMap.keySet())
				removePropertyChangeListener(prop, listener);
		}
	}

	public void removePropertyChangeListener(String property, PropertyChangeListener listener)
	{
		synchronized (lock)
		{
			if ( propertyListenerMap.containsKey(property) )
				propertyListenerMap.get(property).remove(listener);
		}
	}

	public int getFontSize()
	{
		return fontSize;
	}

	public void setFontSize(int sz)
	{
		// Setting the current value sends no event; fontSize starts at -1, so the first real size
		// always notifies.
		if ( sz == fontSize )
			return;

		// keep the original value for notification
		int oldSize = -1;
		synchronized (lock)
		{
			oldSize = fontSize;
			fontSize = sz;
		}
		// Fired outside the lock, so listeners can call back into the model without deadlock.
		firePropertyChange(FONTSIZE, oldSize, sz);
	}

	public String getFontName()
	{
		return fontFamily;
	}

	public void setFontFamily(String name)
	{
		if ( name == fontFamily )
			return;

		// keep the original value for notification
		String oldName = null;
		synchronized (lock)
		{
			oldName = fontFamily;
			fontFamily = name;
		}

		firePropertyChange(FONTFAMILY, oldName, name);
	}

	public Color getBgColor()
	{
		return bgColor;
	}

	public void setBgColor(Color color)
	{
		if ( color == bgColor)
			return;

		// keep the original value for notification
		Color oldColor = null;
		synchronized (lock)
		{
			oldColor = bgColor;
			bgColor = color;
		}

		firePropertyChange(BGCOLOR, oldColor, color);
	}

	public Color getFgColor()
	{
		return fgColor;
	}

	public void setFgColor(Color color)
	{
		if ( color == fgColor )
			return;

		// keep the original value for notification
		Color oldColor = null;
		synchronized (lock)
		{
			oldColor = fgColor;
			fgColor = color;
		}

		firePropertyChange(FGCOLOR, oldColor, color);
	}


	/**
	 * Notifies the listeners registered for the given property.
	 *
	 * @param prop
	 * @param oldVal
	 * @param newVal
	 */
	private void firePropertyChange(final String prop, final Object oldVal, final Object newVal)
	{
		ListenerRegistry<PropertyChangeListener> sendTo = null;

		synchronized (lock)
		{
			if ( propertyListenerMap.containsKey(prop) )
				sendTo = propertyListenerMap.get(prop);
		}

		// No event is built when nobody has registered for this property.
		if ( sendTo == null )
			return;

		sendTo.fire(new FiringFunctor<PropertyChangeListener>()
		{
			public void fire(PropertyChangeListener listener)
			{
				listener.propertyChange(new PropertyChangeEvent(this, prop, oldVal, newVal));
			}
		});
	}
}
