package com.dormelio.framework.feature;

import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.dormelio.util.event.ThrowableListener;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.Component;
import java.util.Collection;

/**
 * Provides access to features in the FDS. This class eliminates the
 * need for classes accessing features in the FDS from needing to inject both
 * a {@link FeatureFactory} and a {@link FeatureDirectory} and acts as a proxy for
 * operations on Features by delegating operations to the respective instances.
 */
@Singleton
public class FeatureBroker
{
	/**
	 * Each collaborator is set once by injection; the init methods below throw if one is set a
	 * second time.
	 */
	private FeatureFactory featureFactory;
	/**
	 * Stays null until initRoot runs, so every method that reaches the root requires injection to
	 * have completed.
	 */
	private FeatureDirectory root = null;
	private FeaturePathSupport pathSupport;
	private ContentCaptureProvider contentCaptureProvider;
	private NotificationFactory notificationFactory;
	/**
	 * Listeners for notification announce, deliver and abort events. Created in
	 * initThrowableListener so that listener failures go to the injected ThrowableListener.
	 */
	private ListenerRegistry<NotificationListener> notifyListeners;
	
	/**
	 * Only one root may ever be installed; a second call throws and leaves the first root in
	 * place.
	 */
	@Inject
	public void initRoot(FeatureDirectory root)
	{
		if(this.root != null)
		{
			throw new IllegalStateException("ROOT already set");
		}
		
		// The root's path is set to "/" before it is stored. If initPath throws, this.root stays
		// null and a later call may still succeed.
		root.initPath("/");
		this.root = root;
	}
	
	@Inject
	public void initFeatureFactory(FeatureFactory featureFactory)
	{
		if(this.featureFactory != null)
		{
			throw new IllegalStateException("featureFactory already initialized");
		}
		
		this.featureFactory = featureFactory;
	}
	
	@Inject
	public void initNotificationFactory(NotificationFactory notificationFactory)
	{
		if(this.notificationFactory != null)
		{
			throw new IllegalStateException("notificationFactory already initialized");
		}
		
		this.notificationFactory = notificationFactory;
	}
	
	@Inject
	public void initPathSupport(FeaturePathSupport pathSupport)
	{
		if(this.pathSupport != null)
		{
			throw new IllegalStateException("pathSupport already initialized");
		}
		
		this.pathSupport = pathSupport;
	}

	/**
	 * There is no once-only guard here. Calling it again replaces the registry and drops every
	 * NotificationListener added before.
	 */
	@Inject
	public void initThrowableListener(ThrowableListener lst)
	{
		notifyListeners = new ListenerRegistry<NotificationListener>(lst);
	}
		
	/**
	 * There is no once-only guard here either; the last injected provider is the one
	 * sendNotification consults.
	 */
	@Inject
	public void initContentCapture(ContentCaptureProvider contentCaptureProvider)
	{
		this.contentCaptureProvider = contentCaptureProvider;
	}
	
	/**
	 * Creates a new {@link ActionFeature} instance at the specified path. The
	 * ActionFeature is not assigned a set of {@link ActionParameterDescriptor}
	 * when created by this method. 
	 * 
	 * @param owner
	 *            The owner of the new ActionFeature
	 * @param path
	 *            The absolute path to the new ActionFeature
	 * @param name
	 *            The name of the new ActionFeature
	 * @param desc
	 *            The description to assign to the new ActionFeature
	 * @return ActionFeature
	 * @throws IllegalArgumentException
	 *             if the specified feature path is the ROOT
	 */
	public ActionFeature createActionFeature(
		Object owner, 
		String path,
		String name, 
		String desc)
	{
		// Every create method rejects "/", because that path always belongs to the root directory.
		// The check runs before the factory is called, so nothing is created for a rejected path.
		if(pathSupport.isRootPath(path))
		{
			throw new IllegalArgumentException("Feature path cannot be ROOT");
		}
		
		// The cast picks the Collection overload of the factory. A bare null would be ambiguous
		// between the Collection and array overloads and would not compile.
		return featureFactory.createActionFeature(
			owner,
			path, 
			(Collection<ActionParameterDescriptor>)null, 
			name, 
			desc);
	}
	
	/**
	 * Creates a new {@link ActionFeature} instance at the specified path and
	 * assigns the specified set of {@link ActionParameterDescriptor} values to
	 * the new ActionFeature.
	 * 
	 * @param owner
	 *            The owner of the new ActionFeature
	 * @param path
	 *            The absolute path to the new ActionFeature
	 * @param paramDesc
	 *            The parameter descriptor for the new ActionFeature
	 * @param name
	 *            The name of the new ActionFeature
	 * @param desc
	 *            The description of the new ActionFeature
	 * @return ActionFeature
	 * @throws IllegalArgumentException
	 *             if the specified feature path is the root
	 */
	public ActionFeature createActionFeature(
		Object owner,
		String path,
		Collection<ActionParameterDescriptor> paramDesc,
		String name, 
		String desc)
	{
		if(pathSupport.isRootPath(path))
		{
			throw new IllegalArgumentException("Feature path cannot be ROOT");
		}
		
		return featureFactory.createActionFeature(
			owner,
			path, 
			paramDesc, 
			name, 
			desc);
	}
	
	/**
	 * Creates a new {@link ActionFeature} instance at the specified path and
	 * assigns the specified set of {@link ActionParameterDescriptor} values to
	 * the new ActionFeature.
	 * 
	 * @param owner
	 *            The owner of the new ActionFeature
	 * @param path
	 *            The absolute path to the new ActionFeature
	 * @param paramDesc
	 *            The parameter descriptor for the new ActionFeature
	 * @param name
	 *            The name of the new ActionFeature
	 * @param desc
	 *            The description of the new ActionFeature
	 * @return ActionFeature
	 * @throws IllegalArgumentException
	 *             if the specified feature path is the root
	 */
	public ActionFeature createActionFeature(
		Object owner,
		String path,
		ActionParameterDescriptor[] paramDesc,
		String name, 
		String desc)
	{
		// Same as the Collection overload; only the container type of the parameter descriptors
		// differs.
		if(pathSupport.isRootPath(path))
		{
			throw new IllegalArgumentException("Feature path cannot be ROOT");
		}
		
		return featureFactory.createActionFeature(
			owner,
			path, 
			paramDesc, 
			name, 
			desc);
	}
	
	/**
	 * Creates a new {@link LoadFeature} instance at the specified path.
	 * 
	 * @param owner
	 *            the owner for the new Feature
	 * @param path
	 *            the path of the new Feature
	 * @param name
	 *            the name of the new Feature
	 * @param desc
	 *            the description of the new Feature
	 * @return LoadFeature
	 * @throws IllegalArgumentException
	 *             if the specified feature path is the ROOT
	 */
	public LoadFeature createLoadFeature(
		Object owner,
		String path,
		String name, 
		String desc)
	{
		if(pathSupport.isRootPath(path))
		{
			throw new IllegalArgumentException("Feature path cannot be ROOT");
		}
		
		return featureFactory.createLoadFeature(
			owner,
			path, 
			name, 
			desc);
	}
	
	/**
	 * Creates a new {@link BooleanFeature} instance at the specified path.
	 * 
	 * @param owner
	 *            the owner for the new Feature
	 * @param path
	 *            The absolute path to the BooleanFeature instance
	 * @param mutable
	 *            true if the new Feature is mutatable
	 * @param initValue
	 *            the initial value of the new Feature
	 * @param name
	 *            the name of the Feature - if <code>null</code>, the name is inferred from the path
	 * @param desc
	 *            the description of the Feature - if <code>null</code>, the description is inferred from the path
	 * @return BooleanFeature 
	 * @throws IllegalArgumentException
	 *             if the specified feature path is the ROOT
	 */
	public BooleanFeature createBooleanFeature(Object owner, String path, boolean mutable, boolean initValue, String name, String desc)
	{
		if(pathSupport.isRootPath(path))
		{
			throw new IllegalArgumentException("Feature path cannot be ROOT");
		}
		
		return featureFactory.createBooleanFeature(owner, path, mutable, initValue, name, desc);
	}
	
	/**
	 * Creates a new {@link ComponentFeature} instance at the specified path.
	 * 
	 * @param owner
	 *            the owner for the new Feature
	 * @param path
	 *            The absolute path to the Feature instance
	 * @param factory
	 *            the ComponentProvider that provides a {@link Component}
	 *            associated for the new Feature
	 * @param name
	 *            the name of the Feature - if <code>null</code>, the name is inferred from the path
	 * @param desc
	 *            the description of the Feature - if <code>null</code>, the description is inferred from the path
	 * @return ComponentFeature
	 * @throws IllegalArgumentException
	 *             if the specified feature path is the ROOT
	 */
	public ComponentFeature createComponentFeature(Object owner, String path,
			ComponentProvider factory, String name, String desc)
	{
		if(pathSupport.isRootPath(path))
		{
			throw new IllegalArgumentException("Feature path cannot be ROOT");
		}
		
		return featureFactory.createComponentFeature(owner, path, factory, name, desc);
	}
	
        /**
	 * Creates a new {@link ComponentFeature} instance at the specified path.
	 * 
	 * @param owner
	 *            the owner for the new Feature
	 * @param path
	 *            The absolute path to the Feature instance
	 * @param comp the component to be associated for the new Feature
	 * @param name
	 *            the name of the Feature - if <code>null</code>, the name is inferred from the path
	 * @param desc
	 *            the description of the Feature - if <code>null</code>, the description is inferred from the path
	 * @return ComponentFeature
	 * @throws IllegalArgumentException
	 *             if the specified feature path is the ROOT
	 */
	public ComponentFeature createComponentFeature(Object owner, String path, 
		    Component comp, String name, String desc)
	{
		if(pathSupport.isRootPath(path))
		{
			throw new IllegalArgumentException("Feature path cannot be ROOT");
		}
		
		return featureFactory.createComponentFeature(owner, path, comp, name, desc);
	}
	
	/**
	 * Creates a new {@link EnumeratedFeature} instance at the specified path.
	 * 
	 * @param <T>
	 *            the enumeration type for the Feature
	 * @param owner
	 *            the owner for the new Feature
	 * @param path
	 *            The absolute path to the Feature instance
	 * @param type
	 *            the enumerated type of the new Feature
	 * @param mutable
	 *            true if the new Feature is mutatable
	 * @param initValue
	 *            the initial value of the new Feature
	 * @param allowedValues
	 *            an array of allowed values for the new Feature
	 * @param name
	 *            the name of the Feature - if <code>null</code>, the name is inferred from the path
	 * @param desc
	 *            the description of the Feature - if <code>null</code>, the description is inferred from the path
	 * @return EnumeratedFeature instance
	 * @throws IllegalArgumentException
	 *             if the specified feature path is the ROOT
	 */
	public <T> EnumeratedFeature<T> createEnumeratedFeature(Object owner,
		String path, Class<T> type, boolean mutable, T initValue, T[] allowedValues,
		String name, String desc)
	{
		if(pathSupport.isRootPath(path))
		{
			throw new IllegalArgumentException("Feature path cannot be ROOT");
		}

		// The array and Collection variants of allowedValues go to matching factory overloads.
		// Neither is converted here.
		return featureFactory.createEnumeratedFeature(
			owner,
			path, 
			type, 
			mutable, 
			initValue, 
			allowedValues, 
			name, 
			desc);
	}

	/**
	 * Creates a new {@link EnumeratedFeature} instance at the specified path.
	 * 
	 * @param <T>
	 *            the enumeration type for the Feature
	 * @param owner
	 *            the owner for the new Feature
	 * @param path
	 *            The absolute path to the Feature instance
	 * @param type
	 *            the enumerated type of the new Feature
	 * @param mutable
	 *            true if the new Feature is mutatable
	 * @param initValue
	 *            the initial value of the new Feature
	 * @param allowedValues
	 *            an array of allowed values for the new Feature
	 * @param valueText
	 *            strings to used when filling the value selecting element in a
	 *            ui
	 * @param name
	 *            the name of the Feature - if <code>null</code>, the name is inferred from the path
	 * @param desc
	 *            the description of the Feature - if <code>null</code>, the description is inferred from the path
	 * @return EnumeratedFeature instance
	 * @throws IllegalArgumentException
	 *             if the specified feature path is the ROOT
	 */
	public <T> EnumeratedFeature<T> createEnumeratedFeature(Object owner,
		String path, Class<T> type, boolean mutable, T initValue, T[] allowedValues,
		String[] valueText, String name, String desc)
	{
		if(pathSupport.isRootPath(path))
		{
			throw new IllegalArgumentException("Feature path cannot be ROOT");
		}
		
		return featureFactory.createEnumeratedFeature(
			owner,
			path, 
			type, 
			mutable, 
			initValue, 
			allowedValues, 
			valueText, 
			name, 
			desc);
	}
	
	/**
	 * Creates a new {@link EnumeratedFeature} instance at the specified path.
	 * 
	 * @param <T>
	 *            the enumeration type for the Feature
	 * @param owner
	 *            the owner for the new Feature
	 * @param path
	 *            The absolute path to the Feature instance
	 * @param type
	 *            the enumerated type of the new Feature
	 * @param mutable
	 *            true if the new Feature is mutatable
	 * @param initValue
	 *            the initial value of the new Feature
	 * @param allowedValues
	 *            a Collection of allowed values for the new Feature
	 * @param name
	 *            the name of the Feature - if <code>null</code>, the name is inferred from the path
	 * @param desc
	 *            the description of the Feature - if <code>null</code>, the description is inferred from the path
	 * @return EnumeratedFeature instance
	 * @throws IllegalArgumentException
	 *             if the specified feature path is the ROOT
	 */
	public <T> EnumeratedFeature<T> createEnumeratedFeature(Object owner,
		String path, Class<T> type, boolean mutable, T initValue, Collection<T> allowedValues,
		String name, String desc)
	{
		if(pathSupport.isRootPath(path))
		{
			throw new IllegalArgumentException("Feature path cannot be ROOT");
		}
		
		return featureFactory.createEnumeratedFeature(
			owner,
			path, 
			type, 
			mutable, 
			initValue, 
			allowedValues, 
			name, 
			desc);
	}
	
	/**
	 * Creates a new {@link EnumeratedFeature} instance at the specified path.
	 * 
	 * @param <T>
	 *            the enumeration type for the Feature
	 * @param owner
	 *            the owner for the new Feature
	 * @param path
	 *            The absolute path to the Feature instance
	 * @param type
	 *            the enumerated type of the new Feature
	 * @param mutable
	 *            true if the new Feature is mutatable
	 * @param initValue
	 *            the initial value of the new Feature
	 * @param allowedValues
	 *            a Collection of allowed values for the new Feature
	 * @param valueText
	 *            a Collection of strings to used when filling the value selecting element in a
	 *            ui
	 * @param name
	 *            the name of the Feature - if <code>null</code>, the name is inferred from the path
	 * @param desc
	 *            the description of the Feature - if <code>null</code>, the description is inferred from the path
	 * @return EnumeratedFeature instance
	 * @throws IllegalArgumentException
	 *             if the specified feature path is the ROOT
	 */
	public <T> EnumeratedFeature<T> createEnumeratedFeature(Object owner,
		String path, Class<T> type, boolean mutable, T initValue, Collection<T> allowedValues,
		Collection<String> valueText, String name, String desc)
	{
		if(pathSupport.isRootPath(path))
		{
			throw new IllegalArgumentException("Feature path cannot be ROOT");
		}
		
		return featureFactory.createEnumeratedFeature(
			owner,
			path, 
			type, 
			mutable, 
			initValue, 
			allowedValues, 
			valueText, 
			name, 
			desc);
	}
	
	/**
	 * Creates a new {@link NumericFeature} instance at the specified path.
	 * 
	 * @param owner
	 *            the owner for the new Feature
	 * @param path
	 *            The absolute path to the Feature
	 * @param mutable
	 *            true if the new Feature is mutable
	 * @param initValue
	 *            the initial value of the Feature
	 * @param name
	 *            the name of the Feature - if <code>null</code>, the name is inferred from the path
	 * @param desc
	 *            the description of the Feature - if <code>null</code>, the description is inferred from the path
	 * @return NumericFeature
	 * @throws IllegalArgumentException
	 *             if the specified feature path is the ROOT
	 */
	public NumericFeature<Integer> createNumericFeature(Object owner,
			String path, boolean mutable, int initValue, String name, String desc)
	{
		if(pathSupport.isRootPath(path))
		{
			throw new IllegalArgumentException("Feature path cannot be ROOT");
		}

		// The int overloads produce NumericFeature<Integer> and the double overload produces
		// NumericFeature<Double>. Which one runs is chosen by the static type of initValue, so
		// passing 5 rather than 5.0 yields an Integer feature.
		return featureFactory.createNumericFeature(
				owner,
				path, 
				mutable, 
				initValue, 
				name, 
				desc);
	}
	
	/**
	 * Creates a new {@link NumericFeature} instance at the specified path that
	 * is constrained to the specified range.
	 * 
	 * @param owner
	 *            the owner for the new Feature
	 * @param path
	 *            The absolute path to the Feature
	 * @param mutable
	 *            true if the new Feature is mutable
	 * @param initValue
	 *            the initial value of the Feature
	 * @param minValue
	 *            the minimum value for the Feature
	 * @param maxValue
	 *            the maximum value for the Feature
	 * @param name
	 *            the name of the Feature - if <code>null</code>, the name is inferred from the path
	 * @param desc
	 *            the description of the Feature - if <code>null</code>, the description is inferred from the path
	 * @return NumericFeature
	 * @throws IllegalArgumentException
	 *             if the specified feature path is the ROOT
	 */
	public NumericFeature<Integer> createNumericFeature(Object owner,
			String path, boolean mutable, int initValue, int minValue, int maxValue,
			String name, String desc)
	{
		if(pathSupport.isRootPath(path))
		{
			throw new IllegalArgumentException("Feature path cannot be ROOT");
		}

		return featureFactory.createNumericFeature(
				owner, 
				path, 
				mutable, 
				initValue, 
				minValue,
				maxValue,
				name, 
				desc);
	}

	/**
	 * Creates a new {@link NumericFeature} instance at the specified path.
	 * 
	 * @param owner
	 *            the owner for the new Feature
	 * @param path
	 *            The absolute path to the Feature
	 * @param mutable
	 *            true if the new Feature is mutable
	 * @param initValue
	 *            the initial value of the Feature
	 * @param name
	 *            the name of the Feature - if <code>null</code>, the name is inferred from the path
	 * @param desc
	 *            the description of the Feature - if <code>null</code>, the description is inferred from the path
	 * @return NumericFeature
	 * @throws IllegalArgumentException
	 *             if the specified feature path is the ROOT
	 */
	public NumericFeature<Double> createNumericFeature(Object owner,
			String path, boolean mutable, double initValue, String name, String desc)
	{
		if(pathSupport.isRootPath(path))
		{
			throw new IllegalArgumentException("Feature path cannot be ROOT");
		}

		return featureFactory.createNumericFeature(
				owner,
				path, 
				mutable, 
				initValue, 
				name, 
				desc);
	}
	

	/**
	 * Creates a new {@link StringFeature} instance at the specified path.
	 * 
	 * @param owner
	 *            the owner for the new Feature
	 * @param path
	 *            The absolute path to the StringFeature
	 * @param mutable
	 *            true if the new Feature is mutable
	 * @param initialValue
	 *            the initial value of the Feature
	 * @param name
	 *            the name of the Feature - if <code>null</code>, the name is inferred from the path
	 * @param desc
	 *            the description of the Feature - if <code>null</code>, the description is inferred from the path
	 * @return StringFeature
	 * @throws IllegalArgumentException
	 *             if the specified feature path is the ROOT
	 */
	public StringFeature createStringFeature(Object owner, String path,
			boolean mutable, String initialValue, String name, String desc)
	{
		if(pathSupport.isRootPath(path))
		{
			throw new IllegalArgumentException("Feature path cannot be ROOT");
		}
		
		return featureFactory.createStringFeature(
			owner,
			path, 
			mutable, 
			initialValue, 
			name, 
			desc);
	}
	
	/**
	 * Creates a new {@link ValueFeature} instance at the specified path.
	 * 
	 * @param owner
	 *            the owner for the new Feature
	 * @param path
	 *            The absolute path to the Feature
	 * @param mutable
	 *            true if the new Feature is mutable
	 * @param initalValue
	 *            the initial value of the Feature
	 * @param name
	 *            the name of the Feature - if <code>null</code>, the name is inferred from the path
	 * @param desc
	 *            the description of the Feature - if <code>null</code>, the description is inferred from the path
	 * @return ValueFeature
	 * @throws IllegalArgumentException
	 *             if the specified feature path is the ROOT
	 */
	public <T> ValueFeature<T> createValueFeature(Object owner, String path,
			boolean mutable, T initalValue, String name, String desc)
	{
		if(pathSupport.isRootPath(path))
		{
			throw new IllegalArgumentException("Feature path cannot be ROOT");
		}
		// The explicit type argument keeps T tied to the caller's initial value when the factory
		// result is returned.
		return featureFactory.<T>createValueFeature(
			owner,
			path, 
			mutable, 
			initalValue, 
			name, 
			desc);
	}
	
	/**
	 * Creates a new {@link StringFeature} instance at the specified path with
	 * the specified {@link StringFeature.Validator}.
	 * 
	 * @param owner
	 *            the owner for the new Feature
	 * @param path
	 *            The absolute path to the StringFeature
	 * @param mutable
	 *            true if the new Feature is mutable
	 * @param initialValue
	 *            the initial value of the Feature
	 * @param validator
	 *            the validator to use to ensure values are valid
	 * @param name
	 *            the name of the Feature - if <code>null</code>, the name is inferred from the path
	 * @param desc
	 *            the description of the Feature - if <code>null</code>, the description is inferred from the path
	 * @return StringFeature
	 * @throws IllegalArgumentException
	 *             if the specified feature path is the ROOT
	 */
	public StringFeature createStringFeature(Object owner, String path,
			boolean mutable, String initialValue, StringFeature.Validator validator,
			String name, String desc)
	{
		if(pathSupport.isRootPath(path))
		{
			throw new IllegalArgumentException("Feature path cannot be ROOT");
		}
		
		return featureFactory.createStringFeature(
			owner,
			path, 
			mutable, 
			initialValue, 
			validator, 
			name, 
			desc);
	}
	
	/**
	 * Creates a new {@link ListFeature} instance at the specified path.
	 * 
	 * @param <T>
	 *            the type of elements managed by the ListFeature
	 * @param owner
	 *            the owner for the new Feature
	 * @param path
	 *            The absolute path to the Feature
	 * @param type
	 *            the type of the element managed by the new Feature
	 * @param initalVals
	 *            a Collection of values to populate the Feature instance with
	 * @param name
	 *            the name of the Feature - if <code>null</code>, the name is inferred from the path
	 * @param desc
	 *            the description of the Feature - if <code>null</code>, the description is inferred from the path
	 * @return ListFeature
	 * @throws IllegalArgumentException
	 *             if the specified feature path is the ROOT
	 */
	public <T> ListFeature<T> createListFeature(Object owner, String path,
			Class<T> type, Collection<T> initalVals, String name, String desc)
	{
		if(pathSupport.isRootPath(path))
		{
			throw new IllegalArgumentException("Feature path cannot be ROOT");
		}
		return featureFactory.<T>createListFeature(owner, path, type, initalVals, name, desc);
	}
	
	/**
	 * Determines if the specified location contains a feature.
	 * @param featurePath the location to check for the feature
	 * @return <code>true</code> if the specified location contains a feature
	 */
	public boolean hasFeature(String featurePath)
	{
		// This goes through getFeature, so a relative path throws instead of returning false, and
		// "/" always reports true because the root is returned.
		return getFeature(featurePath) != null;
	}
	
	/**
	 * Returns the feature at the specified location or <code>null</code> if the
	 * specified location has no feature.
	 * 
	 * @param featurePath
	 *            the absolute path to the feature
	 * @return feature
	 * @throws IllegalArgumentException
	 *             if the specified path is not absolute
	 */
	public Feature getFeature(String featurePath)
	{
		// Relative paths are rejected before the root check. "foo" throws here even though it
		// never reaches the directory.
		if(pathSupport.isAbsolutePath(featurePath) == false)
		{
			throw new IllegalArgumentException("Path is not absolute: " + featurePath);
		}
		
		// The root is answered directly, because the root directory does not look itself up by
		// path.
		if(pathSupport.isRootPath(featurePath))
		{
			return root;
		}
		
		return root.getFeature(featurePath);
	}
	
	/**
	 * Get the feature at the specified path and return is as a feature of the
	 * specified type. If an instance of the feature cannot be coerced into the
	 * specified type, an IllegalArgumentException will be thrown.
	 * 
	 * @param <T>
	 *            the type of feature to return
	 * @param type
	 *            the type of feature to return
	 * @param featurePath
	 *            the path to the feature
	 * @return feature instance coerced to the specified type, otherwise null if
	 *         the feature does not exist
	 */
	public <T extends Feature> T getFeatureAs(Class<T> type, String featurePath)
	{
		// A missing feature returns null. A feature of the wrong type throws instead, so null
		// means only absence.
		Feature feature = getFeature(featurePath);
		if(feature == null)
		{
			return null;
		}
		
		// The runtime class is tested, so a subtype of the requested type is accepted; for
		// example, a LoadFeature can be fetched as an ActionFeature.
		if(type.isAssignableFrom(feature.getClass()) == true)
		{
			// The isAssignableFrom test above guarantees this unchecked cast succeeds.
			return (T)feature;
		}
		
		throw new IllegalArgumentException("Cannot coerce " + feature + " to " + type.getName()); 
	}
	
	/**
	 * Return the {@link FeatureDirectory} instance at the specified path. If
	 * the path is not associated with a FeatureDirectory instance,
	 * <code>null</code> is returned otherwise an IllegalArgumentException is
	 * thrown.
	 * 
	 * @param featurePath
	 *            the path to search
	 * @return FeatureDirectory instance if it exists and null otherwise
	 * @throws IllegalArgumentException
	 *             if the feature found at the path does not implement
	 *             FeatureDirectory
	 */
	public FeatureDirectory getFeatureDirectory(String featurePath)
	{
		if(pathSupport.isAbsolutePath(featurePath) == false)
		{
			throw new IllegalArgumentException("Path is not absolute: " + featurePath);
		}
		
		// "/" short-circuits to the root, as in getFeature; other paths are resolved by the root
		// directory.
		if(pathSupport.isRootPath(featurePath))
		{
			return root;
		}
		
		return root.getFeatureDirectory(featurePath);
	}
	
	/**
	 * Announce the specified feature to listening observers.
	 * <p>
	 * The announcement is only sent to observers and is not retained by the
	 * containing directory, so the feature cannot be removed from the
	 * directory at a later date.
	 * <p>
	 * As per the contract of {@link Feature}, the name and description of the
	 * specified feature should not change in between the time it is announced
	 * and added to a directory.
	 * 
	 * @param feature the feature to announce
	 * @throws IllegalArgumentException
	 *             if the specified feature is the ROOT
	 */
	public void announceFeature(Feature feature)
	{
		// The root is detected by its path, so a null feature fails here with a
		// NullPointerException before the directory is consulted.
		if(pathSupport.isRootPath(feature.getPath()))
		{
			throw new IllegalArgumentException("Cannot announce the ROOT");
		}
		
		root.announceFeature(feature);
	}
	
	/**
	 * Add or remove a feature from the Feature Directory Service without
	 * changing the owning {@link FeatureDirectory}.
	 * 
	 * <ul>
	 * <li> Clients should check the value returned by this method to see if
	 * they should proceed with any action. If <code>true</code> is returned,
	 * the feature was succesfully published or unpublished. If false is
	 * returned, the published state of the feature was not changed because it
	 * was already published/unpublished
	 * 
	 * @param feature the feature to add or remove
	 * @param publish if <tt>true</tt>, add the feature, otherwise remove it
	 * @return true if the published state has changed
	 * @throws IllegalArgumentException
	 *             if the specified feature is the ROOT
	 */
	public boolean setFeaturePublished(Feature feature, boolean publish)
	{
		// The root check uses the feature's own path, so the path must already be set on the
		// feature.
		if(pathSupport.isRootPath(feature.getPath()))
		{
			throw new IllegalArgumentException("Cannot add/remove the ROOT");
		}
		
		return root.setFeaturePublished(feature, publish);
	}
	
	/**
	 * Adds the specified feature to the root directory at its the feature's
	 * defined path.
	 * <p>
	 * Depending on the implementation of the root directory, existing features
	 * in the directory may be incrementally replaced with the specified
	 * instance.
	 * 
	 * @param feature feature to add
	 * @throws IllegalArgumentException
	 *             if the resolved directory does not implement
	 *             FeatureDirectory
	 * @throws IllegalArgumentException
	 *             if the specified feature is the ROOT
	 */
	public void addFeature(Feature feature)
	{
		// A feature whose path is "/" is refused, so the root is never replaced through this
		// method.
		if(pathSupport.isRootPath(feature.getPath()))
		{
			throw new IllegalArgumentException("Cannot replace the ROOT");
		}
		root.addFeature(feature);
	}
	
	/**
	 * Resolve the path and ensure that feature directories exist for all path
	 * elements up to but not including the basename of the path. If the path
	 * resolves to the ROOT, then the ROOT is returned and no new features are
	 * created.
	 * 
	 * @param featurePath
	 *            the absolute path of the feature
	 * @return the directory feature assigned to the specified location
	 * @throws IllegalArgumentException
	 *             if the specified path is not absolute
	 */
	public FeatureDirectory addFeatureDirectory(String featurePath)
	{
		if(pathSupport.isAbsolutePath(featurePath) == false)
		{
			throw new IllegalArgumentException("Path is not absolute: " + featurePath);
		}
		
		// "/" returns the existing root and creates nothing, as the method contract promises.
		if(pathSupport.isRootPath(featurePath))
		{
			return root;
		}
		
		return root.addFeatureDirectory(featurePath);
	}
	
	/**
	 * Removes the specified feature from the containing {@link FeatureDirectory},
	 * if it exists.
	 * <p>
	 * If the specified feature does not exist is the directory , nothing occurs
	 * and <tt>false</tt> is returned.
	 * 
	 * @param feature
	 *            the feature to remove
	 * @return <tt>true</tt> if the root contained the specified feature
	 */
	public boolean removeFeature(Feature feature)
	{
		// The root is recognised here by identity, not by path. Only the injected root instance is
		// refused.
		if(feature == root)
		{
			throw new IllegalArgumentException("Cannot remove the ROOT");
		}
		
		return root.removeFeature(feature);
	}
	
	/**
	 * Resolves the specified path to a feature in the root and removes it from
	 * its containing directory.
	 * <p>
	 * If the specified feature does not exist, <code>false</code> is returned
	 * and no operation is performed.
	 * 
	 * @param featurePath
	 *            the path of the feature to remove
	 * @return true if the specified feature was removed from the root
	 * @throws IllegalArgumentException
	 *             if the specified path is not absolute or resolves to the ROOT
	 */
	public boolean removeFeature(String featurePath)
	{
		// The absolute check comes before the root check, so a relative path throws the "not
		// absolute" error even if it would resolve to the root.
		if(pathSupport.isAbsolutePath(featurePath) == false)
		{
			throw new IllegalArgumentException("Path is not absolute: " + featurePath);
		}
		
		// Unlike getFeature, "/" is an error here rather than a lookup.
		if(pathSupport.isRootPath(featurePath))
		{
			throw new IllegalArgumentException("Cannot remove the ROOT");
		}
		
		return root.removeFeature(featurePath);
	}
	
	/**
	 * Adds the specified {@link FeaturePublicationListener} to the list of
	 * registered listeners on the ROOT {@link FeatureDirectory}.
	 * 
	 * @param l the listener to add
	 */
	public void addFeaturePublicationListener(FeaturePublicationListener l)
	{
		root.addFeaturePublicationListener(l);
	}
	
	/**
	 * Adds the specified {@link FeaturePublicationListener} to the {@link FeatureDirectory}
	 * assigned to the specified path. 
	 * 
	 * @param l the listener to add
	 */
	public void addFeaturePublicationListener(String featurePath, FeaturePublicationListener l)
	{
		// This check repeats the one in addFeatureDirectory so the error is raised before any
		// directory is created.
		if(pathSupport.isAbsolutePath(featurePath) == false)
		{
			throw new IllegalArgumentException("Path is not absolute: " + featurePath);
		}
		
		// addFeatureDirectory is used rather than getFeatureDirectory, so registering a listener
		// creates any missing directories along the path, and the listener is attached even before
		// features exist there. "/" yields the root.
		FeatureDirectory dir = addFeatureDirectory(featurePath);
		dir.addFeaturePublicationListener(l);
	}
	
	
	/**
	 * Removes the specified {@link FeaturePublicationListener} from the ROOT.
	 * <p>
	 * If the specified listener is not registered with this FeaturePublisher,
	 * this method does nothing.
	 * 
	 * @param l the listener to remove
	 */
	public void removeFeaturePublicationListener(FeaturePublicationListener l)
	{
		root.removeFeaturePublicationListener(l);
	}
	
	/**
	 * Removes the specified {@link FeaturePublicationListener} from the
	 * {@link FeatureDirectory} assigned to the specified path.
	 * <p>
	 * If no directory exists at the path, this method does nothing.
	 * 
	 * @param l the listener to remove
	 */
	public void removeFeaturePublicationListener(String featurePath, FeaturePublicationListener l)
	{
 
		if(pathSupport.isAbsolutePath(featurePath) == false)
		{
			throw new IllegalArgumentException("Path is not absolute: " + featurePath);
		}
		
		// getFeatureDirectory is used so removal never creates directories. A null result means
		// nothing was registered, and the call does nothing.
		FeatureDirectory dir = getFeatureDirectory(featurePath);
		if(dir != null)
		{
			dir.removeFeaturePublicationListener(l);
		}

	}

	/**
	 * Creates a new Notification with the specified path, message and timestamp.
	 */
	private Notification createNotification(Object owner, String path, String message, long timestamp)
	{
		// Notifications follow the same path rule as features. A root path throws here, before any
		// listener is told anything.
		if(pathSupport.isRootPath(path))
		{
			throw new IllegalArgumentException("Notification path cannot be ROOT");
		}
		
		return notificationFactory.createNotification(owner, path, message, timestamp);
	}
	
	/**
	 * Adds the specified {@link NotificationListener} to the list of registered
	 * listeners. The listener gets notified of changes in notification announcement,
	 * sending and aborting.
 	 * 
	 * @param l the listener to add
	 */
	public void addNotificationListener(NotificationListener l)
	{
		// Listeners are held in the registry built by initThrowableListener, so they are lost if
		// that method runs again.
		notifyListeners.add(l);
	}
	
	/**
	 * Removes the specified {@link NotificationListener} from the list of registered
	 * listeners.
	 * <p>
	 * If the specified listener is not registered, this method does nothing.
	 * 
	 * @param l the listener to remove
	 */
	public void removeNotificationListener(NotificationListener l)
	{
		notifyListeners.remove(l);
	}
	
	/**
	 * Sends a 'notification annoucement' 
	 * 
	 * @param owner
	 *            the owner of the message
	 * @param path
	 *            the path of the message
	 */
	public void announceNotification(Object owner, final String path)
	{
		// An announcement carries only owner and path; the message is empty and the timestamp is
		// 0.
		final Notification n = createNotification(
				owner, 
				path,
				"", 
				0L);

		// Announcements fire whatever the content capture state is; only sendNotification is
		// gated.
		notifyListeners.fire(new FiringFunctor<NotificationListener>()
		{
			@Override
			public void fire(NotificationListener lst)
			{
				// The same Notification instance is passed to every listener, so a listener that
				// changes it affects those called after it.
				lst.announceNotification(n);
			}
		});
	}
	

	/**
	 * Sends a zero-length message with the value unchanged.
	 * 
	 * @param owner
	 *            the owner of the message
	 * @param path
	 *            the path of the message
	 */
	public void sendNotification(Object owner, String path)
	{
		// The timestamp is taken at the moment of sending, not when the caller composed the
		// notification.
		sendNotification(owner, path, "", System.currentTimeMillis());
	}
	
	/**
	 * Sends a message with the specified modified value.
	 * 
	 * @param owner
	 *            the owner of the message
	 * @param path
	 *            the path of the message
	 * @param msg
	 *            the message
	 */
	public void sendNotification(Object owner, String path, String msg)
	{
		sendNotification(owner, path, msg, System.currentTimeMillis());
	}

	/**
	 * Sends a message with the specified modified value and timestamp.
	 * Listeners are only notified while content capture is echoing data.
	 * 
	 * @param owner
	 *            the owner of the message
	 * @param path
	 *            the path of the message
	 * @param msg
	 *            the message
	 * @param timestamp
	 *            the time at which the message was originally composed
	 */
	public void sendNotification(Object owner, String path, String msg, long timestamp)
	{
		// The notification is built and its path validated even when nothing will be delivered, so
		// a root path throws regardless of capture state.
		final Notification n = createNotification(
				owner, 
				path,
				msg, 
				timestamp);
		
		// The capture state is read on every send, so delivery starts and stops as echoing turns
		// on and off. While echoing is off, the notification is dropped without error.
		if(contentCaptureProvider.get().isEchoingData())
		{			
			notifyListeners.fire(new FiringFunctor<NotificationListener>()
			{
				@Override
				public void fire(NotificationListener lst)
				{
					lst.deliverNotification(n);
				}
			});
		}
	}
	
	/**
	 * Sends a message with abort flag - the receiver should not process this message.
	 * 
	 * @param owner
	 *            The owner of the notification
	 * @param path
	 *            the path of the notification
	 */
	public void abortNotification(Object owner, final String path)
	{
		// An abort, like an announcement, carries only owner and path: an empty message and a
		// timestamp of 0.
		final Notification n = createNotification(
				owner, 
				path,
				"", 
				0L);

		// Aborts fire unconditionally and are not gated on content capture.
		notifyListeners.fire(new FiringFunctor<NotificationListener>()
		{
			@Override
			public void fire(NotificationListener lst)
			{
				lst.abortNotification(n);
			}
		});
		
	}
}
