/*
 * Builds each kind of feature in the same order: it constructs the object with new, has the
 * injector fill its members, then init sets owner, path, name and description before the
 * type-specific setup runs. Both the injector and the path support arrive through injected
 * methods, so both must be set before any create method is called. Value-holding features pass
 * through initValue, which assigns a non-null starting value and only then fixes mutability. The
 * createEnumeratedFeature overloads that take texts call the plain overloads first and then attach
 * a label to each allowed value.
 */
package com.dormelio.framework.feature;

import com.google.inject.Inject;
import com.google.inject.Injector;

import java.awt.Component;
import java.util.Collection;
import java.util.Iterator;

/**
 * Creates features through the injector and gives each its owner, path, name and description.
 * A null name or description is inferred from the path: the last name of the path.
 */
public class FeatureFactory
{
    /**
     * Set by initInjector and used in init to inject the members of features built with new, since
     * the injector does not create them itself.
     */
    private Injector injector;
    /**
     * Used only to derive a default name or description from the path's base name.
     */
    private FeaturePathSupport pathSupport;

    @Inject
    public void initInjector(Injector injector)
    {
        this.injector = injector;
    }

    @Inject
    public void initPathSupport(FeaturePathSupport pathSupport)
    {
        this.pathSupport = pathSupport;
    }

    /**
     * Name and description fall back independently. For example, a name of "Open" with a null
     * description still gives a description equal to the path's base name, not "Open".
     */
    private <F extends AbstractFeature> F init(F feature, Object owner, String path, String name,
        String desc)
    {
        injector.injectMembers(feature);
        feature.initOwner(owner);
        feature.initPath(path);
        feature.setName(name != null ? name : pathSupport.getBaseName(path));
        feature.setDescription(desc != null ? desc : pathSupport.getBaseName(path));
        return feature;
    }

    /**
     * The two createActionFeature overloads differ only in whether the parameter descriptors come
     * as a collection or as an array.
     */
    public ActionFeature createActionFeature(Object owner, String path,
        Collection<ActionParameterDescriptor> paramDesc, String name, String desc)
    {
        ActionFeature feature = init(new ActionFeature(), owner, path, name, desc);
        feature.initParameterDescriptors(paramDesc);
        return feature;
    }

    public ActionFeature createActionFeature(Object owner, String path,
        ActionParameterDescriptor[] paramDesc, String name, String desc)
    {
        ActionFeature feature = init(new ActionFeature(), owner, path, name, desc);
        feature.initParameterDescriptors(paramDesc);
        return feature;
    }

    /**
     * The feature takes one or more files under {@link LoadFeature#FILES_PARAM}.
     */
    public LoadFeature createLoadFeature(Object owner, String path, String name, String desc)
    {
        LoadFeature feature = init(new LoadFeature(), owner, path, name, desc);
        // A single FILE parameter with bounds 1 and Integer.MAX_VALUE lets callers pass any number
        // of files, but at least one.
        feature.initParameterDescriptors(new ActionParameterDescriptor[] {
            new ActionParameterDescriptor(LoadFeature.FILES_PARAM,
                ActionParameterDescriptor.Type.FILE, 1, Integer.MAX_VALUE) });
        return feature;
    }

    public BooleanFeature createBooleanFeature(Object owner, String path, boolean mutable,
        boolean initValue, String name, String desc)
    {
        // The value is set before mutability is fixed, the same order initValue uses. A primitive
        // boolean cannot be null, so no null check is needed.
        BooleanFeature feature = init(new BooleanFeature(), owner, path, name, desc);
        feature.setValue(initValue);
        feature.initMutable(mutable);
        return feature;
    }

    public ComponentFeature createComponentFeature(Object owner, String path,
        ComponentProvider factory, String name, String desc)
    {
        // The component comes either from a provider, here, or from a ready component in the next
        // overload.
        ComponentFeature feature = init(new ComponentFeature(), owner, path, name, desc);
        feature.initFactory(factory);
        return feature;
    }

    public ComponentFeature createComponentFeature(Object owner, String path, Component comp,
        String name, String desc)
    {
        ComponentFeature feature = init(new ComponentFeature(), owner, path, name, desc);
        feature.initComponent(comp);
        return feature;
    }

    public <T> EnumeratedFeature<T> createEnumeratedFeature(Object owner, String path,
        Class<T> type, boolean mutable, T initValue, T[] allowedValues, String name, String desc)
    {
        EnumeratedFeature<T> feature = init(new EnumeratedFeature<T>(), owner, path, name, desc);
        // The type and the allowed values are set before the initial value is assigned.
        feature.initType(type);
        feature.initEnumeration(allowedValues);
        return initValue(feature, mutable, initValue);
    }

    /**
     * The i-th text labels the i-th allowed value.
     */
    public <T> EnumeratedFeature<T> createEnumeratedFeature(Object owner, String path,
        Class<T> type, boolean mutable, T initValue, T[] allowedValues, String[] valueText,
        String name, String desc)
    {
        EnumeratedFeature<T> feature = createEnumeratedFeature(owner, path, type, mutable,
            initValue, allowedValues, name, desc);
        // A null valueText leaves every value unlabelled. Texts pair with values by index, so
        // valueText[1] labels allowedValues[1].
        for (int i = 0; valueText != null && i < valueText.length; i++)
        {
            feature.setValueText(allowedValues[i], valueText[i]);
        }
        return feature;
    }

    public <T> EnumeratedFeature<T> createEnumeratedFeature(Object owner, String path,
        Class<T> type, boolean mutable, T initValue, Collection<T> allowedValues, String name,
        String desc)
    {
        EnumeratedFeature<T> feature = init(new EnumeratedFeature<T>(), owner, path, name, desc);
        feature.initType(type);
        feature.initEnumeration(allowedValues);
        return initValue(feature, mutable, initValue);
    }

    /**
     * The texts label the allowed values in the order of both collections.
     */
    public <T> EnumeratedFeature<T> createEnumeratedFeature(Object owner, String path,
        Class<T> type, boolean mutable, T initValue, Collection<T> allowedValues,
        Collection<String> valueText, String name, String desc)
    {
        EnumeratedFeature<T> feature = createEnumeratedFeature(owner, path, type, mutable,
            initValue, allowedValues, name, desc);
        if (valueText != null)
        {
            Iterator<String> text = valueText.iterator();
            // The loop stops when either iterator runs out. With three values and two texts, the
            // third value keeps no label.
            for (Iterator<T> value = allowedValues.iterator(); value.hasNext() && text.hasNext();)
            {
                feature.setValueText(value.next(), text.next());
            }
        }
        return feature;
    }

    /**
     * Sets the value, unless it is null, then fixes the mutability.
     */
    private <T, F extends ValueFeature<T>> F initValue(F feature, boolean mutable, T initValue)
    {
        // Skipping null leaves whatever value the new feature starts with, while mutability is
        // still applied.
        if (initValue != null)
        {
            feature.setValue(initValue);
        }
        feature.initMutable(mutable);
        return feature;
    }

    public NumericFeature<Integer> createNumericFeature(Object owner, String path,
        boolean mutable, int initValue, String name, String desc)
    {
        NumericFeature<Integer> feature = init(new NumericFeature<Integer>(), owner, path, name,
            desc);
        feature.initType(Integer.class);
        // The int is boxed to an Integer here, so it is never null and the value is always set.
        return initValue(feature, mutable, initValue);
    }

    public NumericFeature<Integer> createNumericFeature(Object owner, String path,
        boolean mutable, int initValue, int minValue, int maxValue, String name, String desc)
    {
        NumericFeature<Integer> feature = init(new NumericFeature<Integer>(), owner, path, name,
            desc);
        feature.initType(Integer.class);
        // The bounds are set before the initial value is assigned.
        feature.setMinimumValue(minValue);
        feature.setMaximumValue(maxValue);
        return initValue(feature, mutable, initValue);
    }

    public NumericFeature<Double> createNumericFeature(Object owner, String path,
        boolean mutable, double initValue, String name, String desc)
    {
        NumericFeature<Double> feature = init(new NumericFeature<Double>(), owner, path, name,
            desc);
        feature.initType(Double.class);
        // The double is boxed, so the value is always set.
        return initValue(feature, mutable, initValue);
    }

    public StringFeature createStringFeature(Object owner, String path, boolean mutable,
        String initialValue, String name, String desc)
    {
        // A null initialValue leaves the string unset; mutability is still applied.
        return initValue(init(new StringFeature(), owner, path, name, desc), mutable,
            initialValue);
    }

    public StringFeature createStringFeature(Object owner, String path, boolean mutable,
        String initialValue, StringFeature.Validator validator, String name, String desc)
    {
        StringFeature feature = init(new StringFeature(), owner, path, name, desc);
        // The validator and the initial value are handed over together, and mutability is fixed
        // afterwards.
        feature.setValidator(validator, initialValue);
        feature.initMutable(mutable);
        return feature;
    }

    /**
     * The value type is the class of the initial value; a null initial value leaves it unset.
     */
    @SuppressWarnings("unchecked")
    public <T> ValueFeature<T> createValueFeature(Object owner, String path, boolean mutable,
        T initalValue, String name, String desc)
    {
        ValueFeature<T> feature = init(new ValueFeature<T>(), owner, path, name, desc);
        if (initalValue != null)
        {
            // The cast is unchecked, which is why the warning is suppressed. An Integer value of 5
            // gives Integer.class as the type.
            feature.initType((Class<T>) initalValue.getClass());
        }
        return initValue(feature, mutable, initalValue);
    }

    /**
     * The initial values, if any, fill the list before it is published.
     */
    public <T> ListFeature<T> createListFeature(Object owner, String path, Class<T> type,
        Collection<T> initalVals, String name, String desc)
    {
        ListFeature<T> feature = init(new ListFeature<T>(), owner, path, name, desc);
        if (initalVals != null)
        {
            // The initial values are assigned only when a collection is given, so a null leaves
            // the list as the new feature starts.
            feature.assign(initalVals);
        }
        return feature;
    }
}
