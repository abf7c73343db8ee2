package com.dormelio.framework.feature;

import com.dormelio.util.I18nMessage;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * <tt>ActionFeatureEvent</tt> represents action event which is dispatched to
 * {@link ActionFeatureListener} objects registered with a
 * {@link ActionFeature}.
 * 
 * @see ActionFeatureListener
 * @see ActionFeature
 * @see ActionParameterDescriptor
 */
public class ActionFeatureEvent extends FeatureEvent
{
   /**
    * Optional user-defined data.
    */
   private Object userData;

   /**
    * Completion status of this event
    */
   private final ActionFeatureStatus status = new ActionFeatureStatus();

   /**
    * Unmodifiable view of the parameter assignments for this event. This is a
    * shallow-map of 'key' and a value or a list of values.
    */
   private final Map<String, Object> parameterList;

   /**
    * Constructs an <tt>ActionFeatureEvent</tt> object with the specified source
    * ActionFeature, parameter list and no user data.
    * 
    * @param source the <tt>ActionFeature</tt> object responsible for
    * generating the event
    * @param parameterList parameter list as name-value pairs
    */
   public ActionFeatureEvent(ActionFeature source,
         Map<String, Object> parameterList)
   {
      this(source, parameterList, null);
   }

   /**
    * Constructs an <tt>ActionFeatureEvent</tt> object with the specified source
    * ActionFeature, parameter list and user data.
    * 
    * @param source the <tt>ActionFeature</tt> object responsible for
    * generating the event
    * @param parameterList parameter list as name-value pairs
    * @param userData optional custom data
    */
   public ActionFeatureEvent(ActionFeature source,
         Map<String, Object> parameterList, Object userData)
   {
      super(source);
      if (parameterList == null)
      {
         // A null map becomes an empty one so the accessors never test for null.
         this.parameterList = Collections.emptyMap();
      }
      else
      {
         // This is a read-only view, not a copy. Listeners cannot change the parameters, but
         // changes made through the caller's map show through.
         this.parameterList = Collections.unmodifiableMap(parameterList);
      }
      this.userData = userData;
   }

   /**
    * Gets the source feature as a properly-typed ActionFeature.
    * 
    * @return source ActionFeature
    */
   public ActionFeature getSourceActionFeature()
   {
      return (ActionFeature) super.getSourceFeature();
   }

   /**
    * Whether or not the assigned action parameter list for this event is empty.
    * 
    * @return true if at least one parameter assignment is present.
    */
   public boolean hasParameters()
   {
      return (parameterList.size() > 0);
   }

   /**
    * Returns the number of parameters in this event. 
    * 
    * @return non-negative number
    */
   public int getParameterCount()
   {
      return parameterList.size();
   }

   /**
    * Returns a set of the parameter keys assigned in this event.
    * 
    * @return set of parameter keys
    * 
    * @see ActionFeature#getParameterKeys()
    */
   public Set<String> getParameterKeys()
   {
      return Collections.unmodifiableSet(parameterList.keySet());
   }

   /**
    * Returns whether or not this ActionFeatureEvent contains
    * a parameter associated with the specified key.
    * 
    * @param key the key to test
    * 
    * @return true if an assignment is present using the specified key
    */
   public boolean hasParameter(String key)
   {
      return parameterList.containsKey(key);
   }

   /**
    * Gets the cardinality of a parameter.  0 indicates that a parameter has
    * not been assigned.  1 indicates a single-valued parameter and so on.
    * 
    * @param key the key for the desired parameter
    * 
    * @return cardinality of the parameter.
    */
   public int getParameterCardinality(String key)
   {
      Object val = parameterList.get(key);
      // A missing key and a null value both give 0, as does an empty collection. A list of three
      // values gives 3, and any other non-null value gives 1.
      if (val == null)
      {
         return 0;
      }
      if (val instanceof Collection<?>)
      {
         return ((Collection<?>)val).size();
      }
      return 1;
   }

   /**
    * Returns the ActionParameterDescriptor for the specified key.
    * 
    * @param key parameter key
    * 
    * @return parameter descriptor for the parameter with the specified key
    */
   public ActionParameterDescriptor getParameterDescriptor(String key)
   {
      return getSourceActionFeature().getParameterDescriptor(key);
   }

   /**
    * Returns the implementation type declared by the descriptor of the
    * specified parameter.
    * 
    * @param key parameter key
    * 
    * @return implementation type of the parameter
    * 
    * @throws IllegalArgumentException if the key is not recognized
    */
   public Class<?> getParameterImplementationType(String key)
   {
      // Descriptors come from the source feature, so the key must be one the feature declares,
      // whether or not this event assigns it.
      ActionParameterDescriptor desc =
         getSourceActionFeature().getParameterDescriptor(key);
      if (desc == null)
      {
         throw new IllegalArgumentException("Unrecognized parameter key: "
               + key);
      }
      return desc.getImplementationType();
   }

   /**
    * Gets the raw value assigned to a parameter, which may be a collection of
    * values.
    * 
    * @param key parameter key
    * 
    * @return specified parameter value or null if the key has not been
    * assigned.
    */
   public Object getParameter(String key)
   {
      return parameterList.get(key);
   }

   /**
    * Returns a parameter as an instance of the specified class type. If the
    * assignment is a collection, its single value is returned; an empty
    * collection yields null and a multi-value collection is rejected.
    * 
    * @param <T> the required result of the method
    * @param type the specific type required
    * @param key the parameter key
    * 
    * @return the key-associated value cast to a T (or null to a null key)
    */
   @SuppressWarnings(value="unchecked")
   public <T extends Object> T getParameterAs(Class<T> type, String key)
   {
      Object val = parameterList.get(key);
      if (val == null)
      {
         return null;
      }
      if (val instanceof Collection)
      {
         Collection<Object> col = (Collection<Object>)val;
         // An empty collection reads as unassigned, a single element is unwrapped, and more than
         // one is refused. For example, [5] yields 5.
         if (col.size() < 1)
         {
            return null;
         }
         if (col.size() > 1)
         {
            throw new IllegalStateException(
                  "Cannot retrieve a multi-value parameter as scalar: " + key);
         }
         val = col.iterator().next();
      }
      // The check is against the runtime class, so a subclass instance satisfies a superclass
      // type.
      if (!type.isAssignableFrom(val.getClass()))
      {
         throw new IllegalArgumentException("Cannot coerce "
               + val.getClass().getName() + " value for " + key + " to "
               + type.getName());
      }
      return (T)val;
   }

   /**
    * Returns a Collection of values of the specified type for a given
    * parameter key. A scalar value is wrapped into a single-value list.
    * 
    * @param <T> the type of result objects
    * @param type the required type of Collection item
    * @param key parameter key
    * 
    * @return collection of parameter assignments for the key, or an empty list
    * if the key has not been assigned.
    */
   @SuppressWarnings(value="unchecked")
   public <T extends Object> Collection<T> getParameterAsCollectionOf(Class<T> type,
         String key)
   {
      Object val = parameterList.get(key);
      if (val == null)
      {
         return Collections.emptyList();
      }
      // The scalar test comes first. When type accepts the collection itself, such as
      // Object.class, the whole collection is returned as the single element of a one-item list.
      if (type.isAssignableFrom(val.getClass()))
      {
         // Arrays.asList gives a fixed-size list.
         return Arrays.asList((T) val);
      }
      if (!(val instanceof Collection<?>))
      {
         throw new IllegalArgumentException("Cannot coerce "
               + val.getClass().getName() + " value for " + key
               + " to Collection<" + type.getName() + ">");
      }
      for (Object o : ((Collection<?>)val))
      {
         if (!type.isAssignableFrom(o.getClass()))
         {
            throw new IllegalArgumentException("Cannot coerce "
                  + o.getClass().getName() + " value for " + key + " to "
                  + type.getName());
         }
      }
      // Every element has been checked, and the stored collection itself is returned, not a copy.
      return (Collection<T>) val;
   }

   /**
    * Returns custom user data for this event, or null if no data was
    * supplied.
    * 
    * @return user data
    */
   public Object getUserData()
   {
      return userData;
   }

   /**
    * Returns the user-defined data as an instance of the specified class type.
    * 
    * @throws IllegalArgumentException if the parameter value cannot be cast to
    * type <tt>T</tt>
    * 
    * @param <T> the class type
    * @param type the class type
    * 
    * @return the {@link #userData} field converted to instance of T
    */
   public <T extends Object> T getUserDataAs(Class<T> type)
   {
      if (userData == null)
      {
         return null;
      }
      if (!type.isAssignableFrom(userData.getClass()))
      {
         throw new IllegalArgumentException("Cannot coerce "
               + userData.getClass().getName() + " user data to "
               + type.getName());
      }
      return type.cast(userData);
   }

   // ---------------------------------------------------------------
   // rendezvous status
   // ---------------------------------------------------------------

   /**
    * Returns the rendezvous status for this event. This is a recorder for any
    * client-introduced issues that may have occurred during event dispatch.
    * 
    * @return rendezvous status
    */
   public ActionFeatureStatus getStatus()
   {
      return status;
   }

   /**
    * Returns true if this event has been completely processed (dispatch has
    * finished). If this event has been successfully processed, this method
    * always returns <tt>true</tt>.
    * 
    * @return true if event can be considered complete
    */
   public boolean isComplete()
   {
      return status.isComplete();
   }

   /**
    * Returns true if this event has been completely processed and no clients
    * have reported errors.
    * 
    * @return true if event can be considered complete and successful
    */
   public boolean isSuccessful()
   {
      return status.isSuccessful();
   }

   /**
    * Sets the completion status of this event.
    * 
    * @param successful true if processing of the event was successful and is
    *            now complete.
    */
   public void setComplete(boolean successful)
   {
      status.setComplete(successful);
   }

   /**
    * Adds an issue object to the status of the event and, if the
    * issue's type is ERROR, marks the event as having been unsuccessful.
    * 
    * @param type issue type
    * @param message issue description
    */
   public void addIssue(ActionFeatureStatus.IssueType type, I18nMessage message)
   {
      status.addIssue(type, message);
   }
}
