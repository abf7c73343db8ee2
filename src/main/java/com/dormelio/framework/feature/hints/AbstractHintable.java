package com.dormelio.framework.feature.hints;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

/**
 * This basic class implements the Hintable interface and provides a basis for
 * specifying Hintable behavior.
 */
public abstract class AbstractHintable implements Hintable
{
	/** The hinting engine for this hintable object. */
	private HintingEngine engine;

	/** The object which defines this hintable. */
	private Object owner;

	/** Indicates if hints are loaded */
	private boolean isLoaded = false;

	/** Stores all of the hint/value pairs for this hintable object. */
	private Map<String, Object> hints = new HashMap<String, Object>();

	/**
	 * Initializes the hinting engine to be used; called by the Guice injector.
	 *
	 * @param engine
	 *            the hinting engine used to load the hints of this object.
	 */
	@Inject
	public void initHintingEngine(HintingEngine engine)
	{
		// The engine is used lazily on the first hint read. If it was never injected, that read
		// throws NullPointerException.
		this.engine = engine;
	}

	/**
	 * Initializes the object that should be returned by {@link #getOwner()}.
	 *
	 * @param owner
	 *            the owner of this hintable. May be {@code null} to indicate no
	 *            owner.
	 */
	public void initOwner(Object owner)
	{
		this.owner = owner;
	}

	@Override
	public Object getOwner()
	{
		return owner;
	}

	@Override
	public void addHint(String name, Object value)
	{
		// Hints are *not* resolved here since this can be called during
		// hint initialization (ie. hint 'applies' during initial config)
		synchronized (hints)
		{
			// A later put replaces an earlier value of the same name. Java monitors are reentrant,
			// so an engine that adds hints from inside the load below, on the same thread, does
			// not block.
			hints.put(name, value);
		}
	}

	@Override
	public boolean hasHint(String name)
	{
		// A hint stored with a null value counts as absent.
		return getHintValue(name) != null;
	}

	@Override
	public boolean hasHintValue(String name, Object value)
	{
		Object hv = getHintValue(name);
		// Two nulls match, so a missing hint matches a null value.
		if (hv == value) return true;
		if ((hv == null) || (value == null)) return false;
		return hv.equals(value);
	}

	@Override
	public Object getHintValue(String name)
	{
		synchronized (hints)
		{
			// Load the hints from the engine on first access
			if (!isLoaded)
			{
				// Loads at most once, under the hints lock. isLoaded is set only after hint
				// returns, so if the engine throws, the next access tries again.
				engine.hint(this);
				isLoaded = true;
			}
			return hints.get(name);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getHintValue(String name, Class<T> type)
	{
		// The type argument only guides inference. A mismatched value fails with
		// ClassCastException at the caller's assignment, not here.
		return (T)getHintValue(name);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getHintValue(String name, T dftValue)
	{
		T value = (T)getHintValue(name);
		// A missing hint and a hint stored as null both yield the default.
		if (value == null) value = dftValue;
		return value;
	}

	/**
	 * Retrieves the names of all hints of this object, loading them first if
	 * needed.
	 *
	 * @return the hint names.
	 */
	public String[] getHintList()
	{
		synchronized (hints)
		{
			if (!isLoaded)
			{
				engine.hint(this);
				isLoaded = true;
			}
			// Returns a snapshot; hints added later do not appear in the array.
			return hints.keySet().toArray(new String[hints.size()]);
		}
	}

}
