package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The class for Debug flags.  These are debug states that code can key
 * on, so debug display is only performed in code that checks a specific
 * state.
 */
public final class
        DebugFlag
{
  public static final String SHOW_PROPERTY = "debugEnabled";

  /**
   * Flag map maps flag names to flag objects.  This map/list is used to
   * maintain a global list of flags so reuse can be ensured.
   */
  private static final HashMap<String, DebugFlag> flags =
          new HashMap<String, DebugFlag>();

  /**
   * Gets the requested debug flag, creating it if it does not exist.  The
   * value will be off unless set to true either by a java system property,
   * or by calling the {@code setEnabled} method.
   *
   * @param name the name of the flag to lookup.
   */
  public static DebugFlag get( String name )
  {
    return get(name, false, null);
  }

  /**
   * Gets the requested debug flag, creating it if it does not exist.  The
   * value will be off unless set to true either by a java system property,
   * or by calling the {@code setEnabled} method.
   *
   * @param name     the name of the flag to lookup.
   * @param lst      the listener to add to the debug flag's listeners
   */
  public static DebugFlag get( String name, PropertyChangeListener lst )
  {
    return get( name, false, lst );
  }

  /**
   * Gets the requested debug flag, if it exists.  If the flag does not
   * exist, a new flag will be created.  Since DebugFlags are singletons,
   * the same instance is returned for every lookup of a name.
   *
   * @param name     the name of the flag to lookup.
   * @param initialState the initial debug state of the flag.
   */
  private static DebugFlag get( String name, boolean initialState )
  {
    return get( name, initialState, null );
  }

  /**
   * Gets the requested debug flag, if it exists.  If the flag does not
   * exist, a new flag will be created.  Since DebugFlags are singletons,
   * the same instance is returned for every lookup of a name.
   *
   * @param name     the name of the flag to lookup.
   * @param initialState the initial debug state of the flag.  If true, a
   * newly created flag is enabled regardless of the system property.
   * @param lst      a listener to add to the debug flag's listeners
   */
  private static DebugFlag get( String name, boolean initialState,
                                PropertyChangeListener lst )
  {
    DebugFlag flag = null;

    synchronized (flags)
    {
      if ( flags.containsKey(name) )
      {
        flag = flags.get( name );
      }
      else
      {
        // The system property is read only when the flag is first created, so setting it later has
        // no effect. Boolean.getBoolean is true only for the value "true", in any case.
        boolean override =
                Boolean.getBoolean( "com.dormelio.debugFlag." + name );

        flag = new DebugFlag( name );
        // A new flag starts off, so setEnabled is called only when the flag must turn on. No
        // listener is attached yet, so only the log line shows this change.
        if ( initialState || override != flag.isEnabled() )
        {
          flag.setEnabled( initialState || override );
        }

        flags.put( name, flag );
      }
    }

    // The listener is added after creation and outside the lock. It never sees the initial enable,
    // only later changes.
    if ( lst != null )
    {
      flag.addPropertyChangeListener( lst );
    }


    // This runs whenever true is passed, even if the flag already existed, so each such lookup
    // logs a stack trace.
    if ( initialState )
    {
      LogSupport.message( Debug.class, "getDebugFlag",
                          "Flag '" + name + "' is initialized to " +
                          initialState + "\n"
                          + Debug.getStackTrace(new Exception()));
    }

    return flag;
  }

  /**
   * Gets a list of the debug flags with their values.
   */
  public static String getList(boolean all)
  {
    StringBuilder flagInfo = new StringBuilder();
    synchronized (flags)
    {
      for (String key : flags.keySet())
      {
        DebugFlag flag = flags.get(key);

        // With all false, only enabled flags are listed, so every entry ends in '+'. With all true
        // the list looks like "net+,ui-", in HashMap order rather than by name or creation.
        if ( all || flag.show() )
        {
          if ( flagInfo.length() > 0 )
          {
            flagInfo.append( "," );
          }

          flagInfo.append(key);
          flagInfo.append(flag.show() ? '+' : '-');
        }
      }
    }
    return flagInfo.toString();
  }

  public static boolean exists(String name)
  {
    boolean exists = false;

    synchronized (flags)
    {
      exists = flags.containsKey( name );
    }

    return exists;
  }

  /**
   * Sets all debug flags to false.
   */
  public static void clearAll()
  {
    synchronized (flags)
    {
      // Each flag that was on fires its change event while the flags lock is held.
      for (Iterator i = flags.values().iterator(); i.hasNext(); )
      {
        DebugFlag flag = (DebugFlag)i.next();
        flag.setEnabled(false);
      }
    }
  }

  public static Iterator<DebugFlag> iterator()
  {
    return flags.values().iterator();
  }




                                       // INSTANCE MEMBERS

  private boolean enabled = false;
  private String name = null;
  private CPropertyChangeSupport pcs = null;

  /**
   * Creates a new debug flag with the given name. The debug flags should
   * only be created from within the static get() method.
   */
  private DebugFlag( String nm )
  {
    name = nm;
    pcs = new CPropertyChangeSupport(this);
  }

  /**
   * Adds a property change listener to the flag.
   */
  public void addPropertyChangeListener( PropertyChangeListener lst )
  {
    pcs.addPropertyChangeListener( lst );
  }

  /**
   * Adds a named property change listener to the flag.
   */
  public void addPropertyChangeListener( String prop,
                                         PropertyChangeListener lst )
  {
    pcs.addPropertyChangeListener( prop, lst );
  }

  /**
   * Removes a property change listener from the flag.
   */
  public void removePropertyChangeListener( PropertyChangeListener lst )
  {
    pcs.removePropertyChangeListener( lst );
  }

  /**
   * Removes a named property change listener from the flag.
   */
  public void removePropertyChangeListener( String prop,
                                            PropertyChangeListener lst )
  {
    pcs.removePropertyChangeListener( prop, lst );
  }

  /**
   * Gets the name for this debug flag.
   */
  public String getName()
  {
    return name;
  }

  /**
   * @return whether the flag is currently on
   */
  public boolean show()
  {
    return enabled;
  }

  /**
   * @return whether the flag is currently on
   */
  public boolean isEnabled()
  {
    return enabled;
  }

  /**
   * Set the debug state.
   */
  public void setEnabled( boolean state )
  {
    boolean prev = enabled;

    enabled = state;
    // Setting the current value again fires no event and writes no log line.
    if ( prev != enabled )
    {
      pcs.firePropertyChange( SHOW_PROPERTY, prev, enabled );
      LogSupport.message( this, "setEnabled", toString() );
    }
  }

  /**
   * Flags compare by name only, which matches hashCode.
   */
  public boolean equals( Object o )
  {
    if ( o instanceof DebugFlag )
      return name.equals( ((DebugFlag)o).getName() );
    else
      return false;
  }

  public int hashCode()
  {
    return name.hashCode();
  }

  /**
   * For debug printing.
   */
  public String toString()
  {
    return name + "=" + (enabled ? "ON" : "OFF");
  }
}
