/*
 * Holds one annotation type's name, default value and listener registry, and hands out per-id
 * annotation objects bound to this factory. The registry is injected, init sets the name and
 * default, and fireAnnotationEvent hands change events to the registry to deliver to its
 * listeners.
 */
package com.dormelio.framework.session;

import com.dormelio.framework.session.listener.CRAnnotationChangeListener;
import com.dormelio.framework.session.listener.event.CRAnnotationChangeEvent;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.google.inject.Inject;

/**
 * A factory class for creating {@link CRAnnotation}s. It holds the
 * annotation's name, default value and the registry of listeners that are
 * notified of annotation value changes.
 * 
 */
public class CRAnnotationFactory
{
	private String name = null;
	private Object defaultValue = null;
	private ListenerRegistry<CRAnnotationChangeListener> annotationListenerRegistry = null;

	@Inject
	protected void initAnnotationListenerRegistry(ListenerRegistry<CRAnnotationChangeListener> registry)
	{
		annotationListenerRegistry = registry;
	}

	/**
	 * Until this runs, getName and getDefaultValue return null.
	 */
	void init(String name, Object defaultValue)
	{
		this.name = name;
		this.defaultValue = defaultValue;
	}

	/**
	 * Null listeners are ignored rather than passed to the registry.
	 */
	synchronized void addListener(CRAnnotationChangeListener listener)
	{
		if (listener != null)
		{
			annotationListenerRegistry.add(listener);
		}
	}

	synchronized void removeListener(CRAnnotationChangeListener listener)
	{
		if (listener != null)
		{
			annotationListenerRegistry.remove(listener);
		}
	}

	void fireAnnotationEvent(final CRAnnotationChangeEvent event)
	{
		FiringFunctor<CRAnnotationChangeListener> ff = null;
		ff = new FiringFunctor<CRAnnotationChangeListener>()
		{
			// The registry calls this for a listener, and every call forwards the same event.
			public void fire(CRAnnotationChangeListener listener)
			{
				listener.onAnnotationValueChange(event);
			}
		};
		if (ff != null)
		{
			annotationListenerRegistry.fire(ff);
		}
	}

	/**
	 * Each call builds a new CRAnnotation, so two calls with the same id give distinct objects
	 * that share this factory.
	 */
	public CRAnnotation getAnnotationInstance(short id)
	{
		return new CRAnnotation(id, this);
	}

	public String getName()
	{
		return name;
	}

	public Object getDefaultValue()
	{
		return defaultValue;
	}
	
}
