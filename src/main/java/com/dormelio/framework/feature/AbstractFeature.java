package com.dormelio.framework.feature;

import com.dormelio.framework.feature.hints.AbstractHintable;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.dormelio.util.event.ThrowableListener;
import com.google.inject.Inject;

import java.util.Map;
import java.util.TreeMap;

/**
 * Base class for all Feature implementations. This takes care of the lion's
 * share of overhead tasks for Features and supplies base properties and
 * functionality.
 * 
 * @see Feature
 */
public abstract class AbstractFeature extends AbstractHintable implements
      Feature
{
   // ---------------------------------------------------------------
   // public constants
   // ---------------------------------------------------------------

   /**
    * Meta-datum key for "Name" property
    */
   public static final String NAME = "Feature.name"; //$NON-NLS-1$

   /**
    * Meta-datum key for "Long Name" property
    */
   public static final String LONG_NAME = "Feature.longName"; //$NON-NLS-1$

   /**
    * Meta-datum key for "Short Name" property
    */
   public static final String SHORT_NAME = "Feature.shortName"; //$NON-NLS-1$

   /**
    * Meta-datum key for "Accessible Name" property. This is the name used by
    * screen readers, speech recognition systems and blindness APIs in general.
    */
   public static final String AX_NAME = "Feature.accessibleName"; //$NON-NLS-1$

   /**
    * Meta-datum key for "Description" property
    */
   public static final String DESCRIPTION = "Feature.description"; //$NON-NLS-1$

   /**
    * Meta-datum key for "Accessible Description" property. This is the name
    * used by screen readers, speech recognition systems and blindness APIs in
    * general.
    */
   public static final String AX_DESCRIPTION =
      "Feature.accessibileDescription"; //$NON-NLS-1$

   /**
    * Meta-datum key for "Enabled" property
    */
   public static final String ENABLED = "Feature.enabled"; //$NON-NLS-1$

   // ---------------------------------------------------------------
   // instance fields
   // ---------------------------------------------------------------

   /**
    * This Feature's path. Once assigned via initPath(), this property becomes
    * immutable.
    */
   private String path;

   /**
    * True once this Feature has been published.
    */
   private boolean isPublished = false;

   /**
    * This Feature's meta-data storage.
    */
   private final Map<String, Object> metaData;

   /**
    * Mapping of meta-datum keys to their required types. If a key is associated
    * with a non-null value, the value must be an instance of that Class.
    */
   private final Map<String, Class<?>> metaTypes;

   /**
    * List of MetaDataListeners registered to receive event notifications for
    * all meta-data properties.
    */
   private final ListenerRegistry<MetaDataListener> metaListeners;

   /**
    * List of Registries of MetaDataListeners registered to receive event
    * notifications about changes to specific meta-datum keys. The Registries
    * within this mapping are indexed by the meta-datum key they are interested
    * in.
    */
   private final Map<String, ListenerRegistry<MetaDataListener>> keyedMetaListeners;

   /**
    * Registered client exception listener.
    */
   private ThrowableListener throwableListener = null;

   /**
    * Limited-scope throwable listener that is installed in the Registries that
    * keep listeners for this Feature. This listener proxy forwards to the
    * {@link #throwableListener} field if it is set. If no target is available,
    * a stack trace is written to System.err.
    */
   protected final ThrowableListener throwableProxy =
      new ThrowableListenerProxy();

   /**
    * Path support object supplied through injection.
    */
   protected FeaturePathSupport pathSupport;

   /**
    * General lock object to synchronize on when critical code needs protection
    * against other threads.
    */
   protected Object lock = new Object();

   // ---------------------------------------------------------------
   // constructor
   // ---------------------------------------------------------------

   /**
    * Sole constructor, meant to be invoked by a subclass constructor.
    * 
    */
   protected AbstractFeature()
   {
      // TreeMap keeps keys in natural String order and throws NullPointerException for a null key,
      // so every meta-datum getter and setter rejects a null key.
      metaData = new TreeMap<String, Object>();
      metaTypes = new TreeMap<String, Class<?>>();
      // throwableProxy is a field initializer and therefore already exists when the constructor
      // body runs; the general registry is handed this proxy, not the client listener directly.
      metaListeners =
         new ListenerRegistry<MetaDataListener>(throwableProxy);
      keyedMetaListeners =
         new TreeMap<String, ListenerRegistry<MetaDataListener>>();
      // Types registered here are enforced by validateMetaDatumAssignment. For example,
      // setMetaDatum(ENABLED, "yes") throws IllegalArgumentException, while null is accepted for
      // any key.
      initMetaDatumType(NAME, String.class);
      initMetaDatumType(LONG_NAME, String.class);
      initMetaDatumType(SHORT_NAME, String.class);
      initMetaDatumType(AX_NAME, String.class);
      initMetaDatumType(DESCRIPTION, String.class);
      initMetaDatumType(AX_DESCRIPTION, String.class);
      initMetaDatumType(ENABLED, Boolean.class);
   }

   // ---------------------------------------------------------------
   // lifecycle methods
   // ---------------------------------------------------------------

   /**
    * Get notified when a client-specified exception handler is available.
    * We're smart enough to not let this occur twice.
    * 
    * @param tl the handler for application exceptions that have occurred
    *            within this Feature
    */
   @Inject
   public void initThrowableListener(ThrowableListener tl)
   {
      // The already-set test comes first, so a second call fails with IllegalStateException even
      // when its argument is null.
      if (throwableListener != null)
      {
         throw new IllegalStateException("ThrowableListener already set");
      }
      if (tl == null)
      {
         throw new IllegalArgumentException(
               "Null ThrowableListener not allowed");
      }
      throwableListener = tl;
   }

   /**
    * Get notified when the PathSupport object is available. We only want this
    * to happen once.
    * 
    * @param pathSupport path assistance for this feature
    */
   @Inject
   public void initPathSupport(FeaturePathSupport pathSupport)
   {
      // Unlike initThrowableListener, null is accepted here and leaves the field unset, so a later
      // call can still assign it. initPath dereferences pathSupport, so this must be set before
      // the path is.
      if (this.pathSupport != null)
      {
         throw new IllegalStateException("PathSupport already set");
      }
      this.pathSupport = pathSupport;
   }

   /**
    * Assigns the {@link #path} property. Confines this to one-time execution.
    * 
    * @param path the path to be assigned
    */
   void initPath(String path)
   {
      // The checks run in this order and the field is assigned last. A path rejected by
      // validatePath or by the absolute-path test leaves the feature without a path, and initPath
      // may be called again.
      if (getPath() != null)
      {
         throw new IllegalStateException("Feature path already set");
      }
      if (path == null)
      {
         throw new IllegalArgumentException("Null feature path");
      }
      pathSupport.validatePath(path);
      if (!pathSupport.isAbsolutePath(path))
      {
         throw new IllegalArgumentException("Relative path not allowed: "
               + path);
      }
      this.path = path;
   }

   /**
    * Defines the type of a meta-datum without initializing it to a value.
    * 
    * @param key the key to define
    * @param type the type of data that value for the key must maintain
    */
   protected void initMetaDatumType(String key, Class<?> type)
   {
      // A later call for the same key replaces the earlier type, which lets a subclass narrow a
      // base type. Values already stored are not rechecked against the new type.
      synchronized (lock)
      {
         metaTypes.put(key, type);
      }
   }

   // ---------------------------------------------------------------
   // generic
   // ---------------------------------------------------------------

   /**
    * Get the absolute path.
    * 
    * @return path
    */
   @Override
   public String getPath()
   {
      return path;
   }

   /**
    * Return the path and all hints in a string.
    * 
    */
   @Override
   public String toString()
   {
      StringBuilder result = new StringBuilder();
      // Before initPath has run, the path prints as "null".
      result.append(getClass().getSimpleName() + ":" + path);
      String[] hintList = getHintList();
      if (hintList.length > 0)
      {
         result.append(" { ");
         // The separator goes before every hint but the first, giving for example "ActionFeature:p
         // { x=1, y=2 }".
         boolean firstTrip = true;
         for (String hintName : hintList)
         {
            if (!firstTrip)
            {
               result.append(", ");
            }
            result.append(hintName + "=" + getHintValue(hintName));
            firstTrip = false;
         }
         result.append(" }");
      }
      return result.toString();
   }

   /**
    * Returns true if this Feature has been published.
    * 
    * @return true if published, false otherwise
    * 
    * @see Feature#isPublished()
    */
   @Override
   public boolean isPublished()
   {
      boolean pub = false;
      // Read under the same lock as setPublished, so a change made on another thread is seen here.
      synchronized (lock)
      {
         pub = isPublished;
      }
      return pub;
   }

   /**
    * Set published flag.
    * 
    * @param b is Feature to be pulished.
    */
   void setPublished(boolean b)
   {
      synchronized (lock)
      {
         isPublished = b;
      }
   }

   // ---------------------------------------------------------------
   // name property
   // ---------------------------------------------------------------

   /**
    * Get this Feature's name property.
    * 
    * @return name
    */
   public String getName()
   {
      return getMetaDatumAs(String.class, NAME);
   }

   /**
    * Set this Feature's name property. This method also sets the accessible
    * name property if it is currently null.
    * 
    * @param name name to be set
    */
   public void setName(String name)
   {
      setMetaDatum(NAME, name);
      // The accessible name is filled in only while it is unset, so it follows the first non-null
      // name and later renames leave it alone. setName("&File") then setName("Open") keeps the
      // accessible name "File". A null name leaves it unset.
      if (getMetaDatumAs(String.class, AX_NAME) == null)
      {
         setAccessibleName(name);
      }
   }

   // ---------------------------------------------------------------
   // long-name property
   // ---------------------------------------------------------------

   /**
    * Get long name
    * 
    * @return name
    */
   public String getLongName()
   {
      // An unset long name falls back to the name; the short and accessible names behave the same
      // way.
      String result = getMetaDatumAs(String.class, LONG_NAME);
      if (result == null)
      {
         result = getName();
      }
      return result;
   }

   /**
    * Set long name
    * 
    * @param name
    */
   public void setLongName(String name)
   {
      setMetaDatum(LONG_NAME, name);
   }

   // ---------------------------------------------------------------
   // short-name property
   // ---------------------------------------------------------------

   /**
    * Get short name
    * 
    * @return name
    */
   public String getShortName()
   {
      String result = getMetaDatumAs(String.class, SHORT_NAME);
      if (result == null)
      {
         result = getName();
      }
      return result;
   }

   /**
    * Set short name
    * 
    * @param name
    */
   public void setShortName(String name)
   {
      setMetaDatum(SHORT_NAME, name);
   }

   // ---------------------------------------------------------------
   // accessible-name property
   // ---------------------------------------------------------------

   /**
    * Get accessible name.
    * 
    * @return name
    */
   public String getAccessibleName()
   {
      String result = getMetaDatumAs(String.class, AX_NAME);
      if (result == null)
      {
         // This fallback returns the raw name, so ampersands that setAccessibleName would strip
         // are still present.
         result = getName();
      }
      return result;
   }

   /**
    * Set accessible name. Stray ampersands are removed from the name first.
    * 
    * @param name name to be set
    */
   public void setAccessibleName(String name)
   {
      name = cleanAXName(name);
      setMetaDatum(AX_NAME, name);
   }

   /**
    * Remove "naked" ampersands (mnemonic markers) from a name. An ampersand
    * directly followed by a non-space character is removed.
    * 
    * @param name name to be cleaned
    * @return cleaned reference
    */
   private String cleanAXName(String name)
   {
      // Null passes through, so setAccessibleName(null) clears the property.
      if (name == null)
      {
         return name;
      }
      String cleaned = name;
      char[] chars = cleaned.toCharArray();
      char previous = 0;
      for (int i = 0; i < chars.length; i++)
      {
         char current = chars[i];
         if (current == '&')
         {
            char next = ((i + 1) < chars.length ? chars[i + 1] : 0);
            // Removal is decided per ampersand. "&File" becomes "File", "Save & Exit" is left as
            // is, and a trailing ampersand is kept.
            if ((previous != 0 && previous != ' ') || (next != 0 && next != ' '))
            {
               // Removed characters are first marked with NUL so the array length does not change
               // during the scan.
               chars[i] = 0;
            }
         }
      }
      cleaned = String.valueOf(chars);
      // This strips every NUL, including any that were already in the input name.
      cleaned = cleaned.replace("\0", "");
      return cleaned;
   }

   // ---------------------------------------------------------------
   // description property
   // ---------------------------------------------------------------

   /**
    * Get description.
    * 
    * @return description
    */
   public String getDescription()
   {
      return getMetaDatumAs(String.class, DESCRIPTION);
   }

   /**
    * Set description.
    * 
    * @param name name to be set
    */
   public void setDescription(String name)
   {
      setMetaDatum(DESCRIPTION, name);
   }

   // ---------------------------------------------------------------
   // accessible-description property
   // ---------------------------------------------------------------

   /**
    * Get accessible description.
    * 
    * @return description
    */
   public String getAccessibleDescription()
   {
      String result = getMetaDatumAs(String.class, AX_DESCRIPTION);
      if (result == null)
      {
         result = getDescription();
      }
      return result;
   }

   /**
    * Set accessible description
    * 
    * @param name name to be set
    */
   public void setAccessibleDescription(String name)
   {
      setMetaDatum(AX_DESCRIPTION, name);
   }

   // ---------------------------------------------------------------
   // enabled property
   // ---------------------------------------------------------------

   /**
    * Get enabled status
    * 
    * @return enabled flag
    */
   public boolean isEnabled()
   {
      // An unset ENABLED meta-datum counts as enabled.
      Boolean result = getMetaDatumAs(Boolean.class, ENABLED);
      if (result == null)
      {
         return true;
      }
      else
      {
         return result;
      }
   }

   /**
    * Set enabled status
    * 
    * @param enabled enabled flag
    */
   public void setEnabled(boolean enabled)
   {
      setMetaDatum(ENABLED, enabled);
   }

   // ---------------------------------------------------------------
   // property and meta-data access
   // ---------------------------------------------------------------

   /**
    * Returns the expected implementation Class for a given meta-datum key. If
    * the key is unrecognized or no specific type has been defined, Object.class
    * is returned. Unrecognized meta-datum keys can still be assigned to the
    * using {@link #setMetaDatum(String, Object)} method.
    * 
    * @param key the key to get the type for
    * 
    * @return type for the meta-datum. If no type for a given key was ever
    *         defined, {@link Object}.class is returned.
    * 
    * @see Feature#getMetaDatumType(String)
    */
   @Override
   public Class<?> getMetaDatumType(String key)
   {
      Class<?> result;
      synchronized (lock)
      {
         result = metaTypes.get(key);
      }
      if (result == null)
      {
         result = Object.class;
      }
      return result;
   }

   /**
    * Get the meta-datum associated with a given key. Returns null if the key is
    * unassigned or unrecognized.
    * 
    * @param key the key to retrieve the meta-datum for
    * 
    * @return the associated meta-datum
    * 
    * @see Feature#getMetaDatum(String)
    */
   @Override
   public Object getMetaDatum(String key)
   {
      synchronized (lock)
      {
         // No type check is made here; getMetaDatumAs adds one.
         return metaData.get(key);
      }
   }

   /**
    * Get the meta-datum associated with a given key, as an instance of a given
    * Class type. Returns null if the key is unassigned or unrecognized.
    * 
    * @param <T> the type of the requested meta datum
    * @param type the required meta-datum type
    * @param key the key to retrieve the meta-datum for
    * 
    * @return the associated meta-datum, cast as an instance of T
    * 
    * @throws IllegalArgumentException if the assigned value is not an instance
    *            of the requested Class type
    * 
    * @see Feature#getMetaDatumAs(Class, String)
    */
   @Override
   public <T extends Object> T getMetaDatumAs(Class<T> type, String key)
   {
      Object value;
      synchronized (lock)
      {
         value = metaData.get(key);
      }
      if (value == null)
      {
         return null;
      }
      // The test uses the value's runtime class, so a subclass instance satisfies its superclass
      // and every value satisfies Object.class.
      if (!type.isAssignableFrom(value.getClass()))
      {
         String msg =
            "Cannot coerce " + value.getClass().getName() + " meta-datum '"
                  + key + "' of feature " + getPath() + " to "
                  + type.getName();
         throw new IllegalArgumentException(msg);
      }
      return type.cast(value);
   }

   /**
    * Set a meta-datum and notify listeners if it has changed because of the
    * call.
    * 
    * @param key the key to set the meta-datum for
    * @param value the meta-datum value to assign
    * 
    * @see Feature#setMetaDatum(String, Object)
    */
   @Override
   public void setMetaDatum(String key, Object value)
   {
      Object oldValue = null;
      synchronized (lock)
      {
         // Validation runs while holding lock, so overrides of validateMetaDatumAssignment also
         // run under it. The type check and the put cannot be split by another thread's
         // initMetaDatumType.
         validateMetaDatumAssignment(key, value);
         oldValue = metaData.get(key);
         // Equality is tested by identity and by equals in both directions, and any match means no
         // change: nothing is stored or fired and the stored instance is kept. Two nulls return at
         // the identity test.
         if (value == oldValue)
         {
            return;
         }
         if (value != null && value.equals(oldValue))
         {
            return;
         }
         if (oldValue != null && oldValue.equals(value))
         {
            return;
         }
         // A null value is stored as a mapping rather than removed; readers see null either way.
         metaData.put(key, value);
      }
      // Listeners are notified after the lock is released, so they never run while holding it.
      // Another thread may already have changed the value again, so the event describes only this
      // call.
      fireMetaDataChanged(key, oldValue, value);
   }

   /**
    * General meta-datum assignment validation, called by
    * {@link #setMetaDatum(String, Object)} before the value is actually
    * assigned. This implementation just checks for type-safe assignments.
    * Subclasses may override it to perform narrower type checking or other
    * validation steps.
    * 
    * @param key the key being used for the assignment
    * @param value the value to be assigned
    * 
    * @throws IllegalArgumentException if the meta-datum is not valid within the
    *            requirements of this Feature
    */
   protected void validateMetaDatumAssignment(String key, Object value)
   {
      if (value != null)
      {
         // This reads metaTypes without taking lock; setMetaDatum calls it while holding the lock.
         // Null is accepted for every key, and keys without a registered type accept any value.
         Class<?> type = metaTypes.get(key);
         if (type != null && !type.isAssignableFrom(value.getClass()))
         {
            throw new IllegalArgumentException(getPath() + "." + key
                  + " requires a " + type.getName() + ", not a "
                  + value.getClass().getName());
         }
      }
   }

   // ---------------------------------------------------------------
   // meta-data listener mgmt
   // ---------------------------------------------------------------

   /**
    * Add a MetaDataListener to this Feature's general registry. These
    * listeners will be delivered MetaDataEvents when any meta-data is changed.
    * 
    * @param l listener to be notified of changes within meta-data
    * 
    * @see Feature#addMetaDataListener(MetaDataListener)
    */
   @Override
   public void addMetaDataListener(MetaDataListener l)
   {
      metaListeners.add(l);
   }

   /**
    * Removes a MetaDataListener from this Feature's general registry.
    * 
    * @param l listener to be removed
    */
   @Override
   public void removeMetaDataListener(MetaDataListener l)
   {
      metaListeners.remove(l);
   }

   /**
    * Add a MetaDataListener for a specific key to this Feature's general
    * registry. These listeners will be delivered MetaDataEvents when the
    * meta-datum associated with the specified key is changed.
    * 
    * @param key the key that <tt>l</tt> is interested in
    * @param l listener to be notified of changes within meta-data
    * 
    * @see Feature#addMetaDataListener(String, MetaDataListener)
    */
   @Override
   public void addMetaDataListener(String key, MetaDataListener l)
   {
      ListenerRegistry<MetaDataListener> reg;
      // keyedMetaListeners is guarded by its own monitor rather than by lock, and the listener
      // itself is added outside that block.
      synchronized (keyedMetaListeners)
      {
         reg = keyedMetaListeners.get(key);
         if (reg == null)
         {
            // Registries are created on first use for each key and are never removed, even once
            // their last listener is gone.
            reg = new ListenerRegistry<MetaDataListener>(throwableProxy);
            keyedMetaListeners.put(key, reg);
         }
      }
      reg.add(l);
   }

   /**
    * Removes a MetaDataListener for a specific key from this Feature's general
    * registry.
    * 
    * @param key the key that <tt>l</tt> is interested in
    * @param l listener to be notified of changes within meta-data
    * 
    * @see Feature#removeMetaDataListener(String, MetaDataListener)
    */
   @Override
   public void removeMetaDataListener(String key, MetaDataListener l)
   {
      ListenerRegistry<MetaDataListener> reg;
      synchronized (keyedMetaListeners)
      {
         reg = keyedMetaListeners.get(key);
      }
      if (reg != null)
      {
         reg.remove(l);
      }
   }

   /**
    * Fires a MetaDataEvent to Listeners for a specific key as well as to
    * 'general' MetaDataListeners not interested in a specific key. This is
    * called from within {@link #setMetaDatum(String, Object)} after the
    * {@link #metaData} mapping has been modified to contain the specified value
    * for the specified key. Nothing is fired while the Feature is unpublished.
    * 
    * @param key the key to have been assigned
    * @param oldValue previous value of the key
    * @param newValue current value of the key
    * 
    * @see #setMetaDatum(String, Object)
    */
   protected void fireMetaDataChanged(String key, final Object oldValue,
                                      final Object newValue)
   {
      // Changes made while unpublished are stored but never announced, and publishing does not
      // replay them.
      if (!isPublished())
      {
         return;
      }
      FiringFunctor<MetaDataListener> ff = new FiringFunctor<MetaDataListener>()
      {
         // The event is built on the first delivery and then reused, so every keyed and general
         // listener receives the same event object. None is built if no listener is registered.
         private MetaDataEvent ev = null;

         @Override
         public void fire(MetaDataListener l)
         {
            if (ev == null)
            {
               ev = new MetaDataEvent(AbstractFeature.this, key, oldValue,
                     newValue);
            }
            l.metaDataChanged(ev);
         }
      };
      ListenerRegistry<MetaDataListener> forKey;
      synchronized (keyedMetaListeners)
      {
         forKey = keyedMetaListeners.get(key);
      }
      if (forKey != null)
      {
         // Listeners for the specific key are fired before the general ones.
         forKey.fire(ff);
      }
      metaListeners.fire(ff);
   }

   // ---------------------------------------------------------------
   // inner classes - Feature throwable listener
   // ---------------------------------------------------------------

   /**
    * Proxy that forwards throwables to the registered
    * {@link AbstractFeature#throwableListener}, or prints them to System.err
    * when none is set.
    * 
    * @see ThrowableListener
    */
   private class ThrowableListenerProxy implements ThrowableListener
   {
      @Override
      public void exceptionThrown(Exception ex)
      {
         // The field is read once so the null test and the call use the same reference.
         ThrowableListener tl = throwableListener;
         if (tl != null)
         {
            tl.exceptionThrown(ex);
         }
         else
         {
            fallback(ex);
         }
      }

      @Override
      public void errorThrown(Error err)
      {
         ThrowableListener tl = throwableListener;
         if (tl != null)
         {
            tl.errorThrown(err);
         }
         else
         {
            fallback(err);
         }
      }

      private void fallback(Throwable t)
      {
         // Both the header and the stack trace go to System.err.
         System.err.println("Throwable encountered w/p handler:");
         t.printStackTrace();
      }
   }

}
