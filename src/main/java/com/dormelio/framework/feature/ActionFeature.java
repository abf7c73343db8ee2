package com.dormelio.framework.feature;

import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;

import java.awt.Image;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Feature type providing support for the dispatch of actions to response
 * mechanisms within features. Clients of actions register an
 * {@link ActionFeatureListener} directly with the ActionFeature. See
 * {@link #addActionFeatureListener(ActionFeatureListener)}.
 * <p>
 * Presentational aspects of an action (icons, keystroke, interactivity) are
 * kept in the ActionFeature's meta-data. Listeners are only fired while the
 * feature is published and enabled.
 * 
 * @see Feature
 * @see ActionFeatureListener
 * @see ActionFeatureEvent
 * @see ActionParameterDescriptor
 */
public class ActionFeature extends AbstractFeature
{

   // ---------------------------------------------------------------
   // public keys for base-defined meta-data
   // ---------------------------------------------------------------

   /**
    * <tt>java.awt.Image</tt>-valued key for the default icon.
    */
   public static final String DEFAULT_ICON = "Action.dftIcon"; //$NON-NLS-1$

   /**
    * <tt>java.awt.Image</tt>-valued key for the pressed icon.
    */
   public static final String PRESSED_ICON = "Action.pressedIcon"; //$NON-NLS-1$

   /**
    * <tt>java.awt.Image</tt>-valued key for the disabled icon.
    */
   public static final String DISABLED_ICON = "Action.disabledIcon"; //$NON-NLS-1$

   /**
    * <tt>java.awt.Image</tt>-valued key for the rollover (aka interactive)
    * icon.
    */
   public static final String ROLLOVER_ICON = "Action.rolloverIcon"; //$NON-NLS-1$

   /**
    * <tt>boolean</tt>-valued key indicating if this ActionFeature is
    * "interactive." An interactive feature is a feature which can generally be
    * performed without interfering with other functions; i.e. undo.
    */
   public static final String INTERACTIVE = "Action.interactive"; //$NON-NLS-1$

   /**
    * Key for the keystroke String that should be associated with the action.
    * The value of this meta datum should be parsable by
    * {@link javax.swing.KeyStroke#getKeyStroke(String)}
    */
   public static final String KEYSTROKE = "Action.keystroke"; //$NON-NLS-1$

   // ---------------------------------------------------------------
   // instance fields
   // ---------------------------------------------------------------

   /**
    * List of all registered listeners for this ActionFeature. This is the sole
    * source for handling dispatch.
    */
   private ListenerRegistry<ActionFeatureListener> actionListenerRegistry;

   /**
    * The list of ActionParameterDescriptors for this feature. If empty, this
    * feature's action routine does not accept any parameters.
    */
   private final Map<String, ActionParameterDescriptor> parameterList;

   // ---------------------------------------------------------------
   // constructor
   // ---------------------------------------------------------------

   /**
    * Creates a new instance of ActionFeature
    */
   public ActionFeature()
   {
      // The superclass constructor has already built throwableProxy, so this registry is handed
      // the same proxy as the meta-data registries.
      actionListenerRegistry =
         new ListenerRegistry<ActionFeatureListener>(throwableProxy);
      parameterList = new TreeMap<String, ActionParameterDescriptor>();
      // Each icon must be an Image or a subclass of it. INTERACTIVE takes a Boolean, so
      // setMetaDatum(INTERACTIVE, "true") throws IllegalArgumentException.
      initMetaDatumType(DEFAULT_ICON, Image.class);
      initMetaDatumType(PRESSED_ICON, Image.class);
      initMetaDatumType(DISABLED_ICON, Image.class);
      initMetaDatumType(ROLLOVER_ICON, Image.class);
      initMetaDatumType(INTERACTIVE, Boolean.class);
      initMetaDatumType(KEYSTROKE, String.class);
   }

   // ---------------------------------------------------------------
   // lifecycle methods
   // ---------------------------------------------------------------

   /**
    * Initializes the parameter definitions for this ActionFeature. This can
    * only be done once.
    * <p>
    * If this method is not invoked, the feature accepts no parameters.
    * 
    * @param params a collection of parameter descriptions
    */
   public void initParameterDescriptors(
         Collection<ActionParameterDescriptor> params)
   {
      // The once-only guard tests emptiness, so a call with null or an empty collection leaves the
      // feature open to a later call. If a descriptor is rejected partway, those added before it
      // stay and block another call.
      if (!parameterList.isEmpty())
      {
         throw new IllegalStateException("Parameter list already initialized");
      }
      if (params != null)
      {
         for (ActionParameterDescriptor desc : params)
         {
            addParameterDescriptor(desc);
         }
      }
   }

   /**
    * Initializes the parameter definitions for this ActionFeature. This can
    * only be done once.
    * <p>
    * If this method is not invoked, the feature accepts no parameters.
    * 
    * @param params an array of parameter descriptions
    */
   public void initParameterDescriptors(ActionParameterDescriptor[] params)
   {
      // This is the same guard as the Collection overload: a null or empty array does not count as
      // initialization.
      if (!parameterList.isEmpty())
      {
         throw new IllegalStateException("Parameter list already initialized");
      }
      if (params != null)
      {
         for (ActionParameterDescriptor desc : params)
         {
            addParameterDescriptor(desc);
         }
      }
   }

   /**
    * Adds a single ActionParameterDescriptor to the internal list.
    * 
    * @param desc parameter descriptor to be added
    */
   private void addParameterDescriptor(ActionParameterDescriptor desc)
   {
      if (desc == null)
      {
         throw new IllegalArgumentException("Null parameter descriptor");
      }
      // Keys must be unique. A descriptor whose getKey() returns null makes the TreeMap throw
      // NullPointerException.
      if (parameterList.containsKey(desc.getKey()))
      {
         throw new IllegalArgumentException("Duplicate parameter key: "
               + desc.getKey());
      }
      // The TreeMap keeps parameters sorted by key, which fixes the iteration order of
      // getParameterKeys and getParameterList.
      parameterList.put(desc.getKey(), desc);
   }

   // ---------------------------------------------------------------
   // parameters
   // ---------------------------------------------------------------

   /**
    * Returns true if this ActionFeature defines at least one parameter.
    * 
    * @return true if this feature has at least one parameter, false otherwise.
    */
   public boolean hasParameters()
   {
      return getParameterCount() > 0;
   }

   /**
    * Returns the number of parameters defined for this feature. 
    * 
    * @return a non-negative number
    */
   public int getParameterCount()
   {
      return parameterList.size();
   }

   /**
    * Returns the set of parameter keys defined for this ActionFeature. If the
    * feature has no parameters, an empty set is returned.
    * 
    * @return set of parameter keys
    */
   public Set<String> getParameterKeys()
   {
      if (parameterList.isEmpty())
      {
         return Collections.emptySet();
      }
      // This returns an unmodifiable view of the live key set, not a copy.
      return Collections.unmodifiableSet(parameterList.keySet());
   }

   /**
    * Returns true if this ActionFeature expects a parameter bearing the
    * specified key, false otherwise
    * 
    * @param key the parameter key to test
    * 
    * @return true if <tt>key</tt> specifies a valid parameter key
    */
   public boolean hasParameter(String key)
   {
      return parameterList.containsKey(key);
   }

   /**
    * Get a parameter descriptor
    * 
    * @param key the key of the ActionParameterDescriptor to retrieve
    * 
    * @return the matching ActionParameterDescriptor, or null if no matching
    *         descriptor could be found.
    */
   public ActionParameterDescriptor getParameterDescriptor(String key)
   {
      return parameterList.get(key);
   }

   /**
    * Returns an unmodifiable collection of all parameter descriptors defined
    * for this ActionFeature. If the feature defines no parameters, an empty
    * collection is returned.
    * 
    * @return collection of ActionParameterDescriptors
    */
   public Collection<ActionParameterDescriptor> getParameterList()
   {
      if (parameterList.isEmpty())
      {
         return Collections.emptyList();
      }
      return Collections.unmodifiableCollection(parameterList.values());
   }

   /**
    * Returns validation status from the ActionParameterDescriptor associated
    * with <tt>key</tt> with <tt>value</tt>. This is so the client can determine
    * whether the value is suitable for the parameter.
    * 
    * ActionFeature calls validation itself before dispatching events.
    * 
    * @param key the parameter key
    * @param value the value to test
    * 
    * @return true if the value for the associated parameter key is in valid
    *         range of the descriptor, false otherwise.
    * 
    * @see ActionParameterDescriptor#isValid(Object)
    */
   public boolean isParameterValueValid(String key, Object value)
   {
      // An unknown key is an error here, not merely an invalid value.
      ActionParameterDescriptor desc = getParameterDescriptor(key);
      if (desc == null)
      {
         throw new IllegalArgumentException("Unrecognized parameter: " + key);
      }
      return desc.isValid(value);
   }

   /**
    * Parameter list validation. Fails early for invocations which do not
    * adhere to the parameter specification of the feature.
    * 
    * @param params the parameter list to test
    */
   private void verifyParameterList(Map<String, Object/*Collection|Object*/> params)
   {
      // Start by cycling through the assignments looking for invalid keys and
      // values.
      if (params != null)
      {
         // A null map counts as no assignments. Unknown keys are rejected first. isValid receives
         // each raw value, which may be a Collection for a multi-valued parameter.
         for (String key : params.keySet())
         {
            ActionParameterDescriptor desc = getParameterDescriptor(key);
            if (desc == null)
            {
               throw new RuntimeException("Unexpected parameter: " + key);
            }
            Object val = params.get(key);
            if (!desc.isValid(val))
            {
               throw new RuntimeException("Invalid value for " + desc + ": "
                     + val);
            }
         }
      }
      // Now move on to verify that required assignments were made.
      for (ActionParameterDescriptor desc : getParameterList())
      {
         if (desc.isOptional())
         {
            continue;
         }
         // Because the test is containsKey, a key mapped to null counts as supplied; whether null
         // is acceptable was already left to isValid above.
         if (params == null || !params.containsKey(desc.getKey()))
         {
            throw new RuntimeException("Missing required parameter: " + desc);
         }
      }
   }

   // ---------------------------------------------------------------
   // icons
   // ---------------------------------------------------------------

   /**
    * Sets the default icon for this ActionFeature.
    * 
    * @param icon image to be set
    */
   public void setDefaultIcon(Image icon)
   {
      setMetaDatum(DEFAULT_ICON, icon);
   }

   /**
    * Get the default icon for this ActionFeature.
    * 
    * @return image
    */
   public Image getDefaultIcon()
   {
      return getMetaDatumAs(Image.class, DEFAULT_ICON);
   }

   /**
    * Sets the pressed icon for this ActionFeature.
    * 
    * @param icon image to be set
    */
   public void setPressedIcon(Image icon)
   {
      setMetaDatum(PRESSED_ICON, icon);
   }

   /**
    * Get the pressed icon for this ActionFeature.
    * 
    * @return image
    */
   public Image getPressedIcon()
   {
      return getMetaDatumAs(Image.class, PRESSED_ICON);
   }

   /**
    * Sets the disabled icon for this ActionFeature.
    * 
    * @param icon image to be set
    */
   public void setDisabledIcon(Image icon)
   {
      setMetaDatum(DISABLED_ICON, icon);
   }

   /**
    * Get the disabled icon for this ActionFeature.
    * 
    * @return image
    */
   public Image getDisabledIcon()
   {
      return getMetaDatumAs(Image.class, DISABLED_ICON);
   }

   /**
    * Sets the rollover icon for this ActionFeature.
    * 
    * @param icon image to be set
    */
   public void setRolloverIcon(Image icon)
   {
      setMetaDatum(ROLLOVER_ICON, icon);
   }

   /**
    * Get the rollover icon for this ActionFeature.
    * 
    * @return image
    */
   public Image getRolloverIcon()
   {
      return getMetaDatumAs(Image.class, ROLLOVER_ICON);
   }

   // ---------------------------------------------------------------
   // interactive-ness
   // ---------------------------------------------------------------

   /**
    * Sets a flag indicating if this ActionFeature is "interactive."
    * Interactive actions can be performed without interfering with other
    * current activities; i.e. undo.
    * 
    * @param flag if true, this Feature describes an interactive activity
    */
   public void setInteractive(boolean flag)
   {
      setMetaDatum(INTERACTIVE, flag);
   }

   /**
    * Gets a flag indicating if this ActionFeature is "interactive." Interactive
    * actions can be performed without interfering with other current
    * activities; i.e. undo.
    * 
    * @return true if this feature describes an interactive function.
    */
   public boolean isInteractive()
   {
      // An unset INTERACTIVE meta-datum counts as false.
      Boolean b = getMetaDatumAs(Boolean.class, INTERACTIVE);
      if (b != null)
      {
         return b;
      }
      return false;
   }

   // ---------------------------------------------------------------
   // keystroke
   // ---------------------------------------------------------------

   /**
    * Gets the keystroke that should trigger the ActionFeature
    * 
    * @return the keystroke
    */
   public String getKeyStroke()
   {
      return super.getMetaDatumAs(String.class, KEYSTROKE);
   }

   /**
    * Sets the keystroke that should trigger the ActionFeature
    * 
    * @param keystroke the keystroke that should trigger the feature
    */
   public void setKeyStroke(String keystroke)
   {
      super.setMetaDatum(KEYSTROKE, keystroke);
   }

   // ---------------------------------------------------------------
   // main action routine listener
   // ---------------------------------------------------------------

   /**
    * Adds the specified ActionFeatureListener to receive ActionFeatureEvents
    * from this ActionFeature.
    * 
    * @param l ActionFeatureListener to be added
    */
   public void addActionFeatureListener(ActionFeatureListener l)
   {
      actionListenerRegistry.add(l);
   }

   /**
    * Removes the specified ActionFeatureListener from receiving
    * ActionFeatureEvents from this ActionFeature.
    * 
    * @param l ActionFeatureListener to be removed
    */
   public void removeActionFeatureListener(ActionFeatureListener l)
   {
      actionListenerRegistry.remove(l);
   }

   /**
    * Calls '<tt>fireActionFeatureListeners(null, null)</tt>'
    * 
    * @return the action rendezvous status following completion of the action
    *         routine
    */
   public ActionFeatureStatus fireActionFeatureListeners()
   {
      return fireActionFeatureListeners(null, null);
   }

   /**
    * Calls '<tt>fireActionFeatureListeners(null, userData)</tt>'
    * 
    * @param userData optional custom data
    * 
    * @return the action rendezvous status following completion of the action
    *         routine
    */
   public ActionFeatureStatus fireActionFeatureListeners(Object userData)
   {
      return fireActionFeatureListeners(null, userData);
   }

   /**
    * Calls '<tt>fireActionFeatureListeners(params, null)</tt>'
    * 
    * @param params parameter assignments for the activity (json style)
    * 
    * @return the action rendezvous status following completion of the action
    *         routine
    */
   @SuppressWarnings(value="unchecked")
   public ActionFeatureStatus fireActionFeatureListeners(Map<String, Object> params)
   {
      return fireActionFeatureListeners(params, null);
   }

   /**
    * Fire an ActionFeatureEvent to all registered ActionFeatureListeners. If
    * <tt>params</tt> or <tt>userData</tt> is not null, it is automatically
    * injected into the event which is created to fire.
    * 
    * @param params parameter assignments for the activity (json style)
    * @param userData optional custom data
    * 
    * @return the action rendezvous status following completion of the action
    *         routine
    */
   @SuppressWarnings(value="unchecked")
   public ActionFeatureStatus fireActionFeatureListeners(Map<String, Object> params, 
         Object userData)
   {
      ActionFeatureStatus status = null;
      // Verification comes before the published and enabled test, so a malformed call throws
      // RuntimeException even when nothing would be delivered.
      verifyParameterList(params);
      if (isPublished() && isEnabled())
      {
         FireActionFeatureFunctor firer =
            new FireActionFeatureFunctor(params, userData);
         actionListenerRegistry.fire(firer);
         // The status is whatever the listeners recorded on the shared event; if none of them
         // called setComplete, it is still incomplete.
         status = firer.getStatus();
      }
      // This covers the unpublished, disabled and no-listener cases. The fresh status reports
      // neither complete nor successful.
      if (status == null)
      {
         return new ActionFeatureStatus();
      }
      return status;
   }

   /**
    * Functor used to pass an event to all action listeners and store the
    * resulting rendezvous status.
    * 
    */
   private class FireActionFeatureFunctor implements
         FiringFunctor<ActionFeatureListener>
   {
      // ---------------------------------------------------------------
      // instance fields
      // ---------------------------------------------------------------

      private Map<String, Object> parameters;

      private Object userData;

      /**
       * One event is shared by every listener, so issues and completion marks from all of them
       * accumulate on a single status.
       */
      private ActionFeatureEvent event = null;

      // ---------------------------------------------------------------
      // constructor
      // ---------------------------------------------------------------

      /**
       * Prepares for a parameter-specific event to be dispatched to all
       * registered listeners.
       * 
       * @param parameters map of parameter assignments
       * @param userData optional custom data
       */
      @SuppressWarnings(value="unchecked")
      FireActionFeatureFunctor(Map<String, Object> parameters, Object userData)
      {
         // The map is kept by reference. The event wraps it in an unmodifiable view, so later
         // changes made by the caller remain visible to listeners.
         this.parameters = parameters;
         this.userData = userData;
      }

      // ---------------------------------------------------------------
      // event delivery
      // ---------------------------------------------------------------

      @Override
      public void fire(ActionFeatureListener l)
      {
         if (event == null)
         {
            event =
               new ActionFeatureEvent(ActionFeature.this, parameters,
                     userData);
         }
         l.actionPerformed(event);
      }

      /**
       * Get the completion status of the event as stored in the event
       * 
       * @return the action status following dispatch, or null if no event was
       *         created.
       */
      public ActionFeatureStatus getStatus()
      {
         // This is null when no listener was called, and fireActionFeatureListeners replaces that
         // with a fresh status.
         if (event == null)
         {
            return null;
         }
         return event.getStatus();
      }
   }

}
