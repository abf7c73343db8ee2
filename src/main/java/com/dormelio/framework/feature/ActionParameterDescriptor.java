package com.dormelio.framework.feature;

import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRRoom;

import java.io.File;
import java.util.Collection;

/**
 * Describes a parameter used to configure an ActionFeature.
 */
public class ActionParameterDescriptor
{

    /**
     * Type of this parameter.
     */
    public enum Type
    {
        INVALID,
        PARTICIPANT,
        ROOM,
        FILE,
        STRING,
        BOOLEAN
    }

    /**
     * Interface for creating a callback method for a parameter to be used for
     * soft validation of an actual proposed parameter value for a particular
     * ActionFeature invocation.
     */
    public interface Validator
    {
        /**
         * Determines if a proposed parameter value is valid.
         *
         * @param value proposed value
         * @return true if the value is valid, otherwise false.
         */
        public boolean isValid(Object value);
    }

    private String key = null;

    private ActionParameterDescriptor.Type type = Type.INVALID;
    private Class implType = null;

    private int minCount = 1;
    private int maxCount = 1;

    private String description = null;

    private Validator validator = null;

    /**
     * Constructor.
     *
     * @param key parameter key
     * @param type parameter type
     */
    public ActionParameterDescriptor(String key, Type type)
    {
        this(key, type, 1, 1, null, null);
    }

    /**
     * Constructor.
     *
     * @param key parameter key
     * @param type parameter type
     * @param minCount the minimum number of values allowed with this key
     * @param maxCount the maximum number of values allowed with this key
     */
    public ActionParameterDescriptor(String key, Type type, 
                    int minCount, int maxCount)
    {
        this(key, type, minCount, maxCount, null, null);
    }

    /**
     * Constructor.
     *
     * @param key parameter key
     * @param type parameter type
     * @param description description of parameter purpose and validation
     *  criteria
     * @param validator callback validator
     */
    public ActionParameterDescriptor(String key, Type type, 
                    String description, Validator validator)
    {
        this(key, type, 1, 1, description, validator);
    }

    /**
     * Constructor.
     *
     * @param key parameter key
     * @param type parameter type
     * @param minCount the minimum number of values allowed with this key
     * @param maxCount the maximum number of values allowed with this key
     * @param description description of parameter purpose and validation
     *  criteria
     * @param validator callback validator
     */
    public ActionParameterDescriptor(String key, Type type, 
                    int minCount, int maxCount,
                    String description, Validator validator)
    {
        // Rules every descriptor keeps: the key is non-null, minCount is at least 0, maxCount is
        // at least 1, and minCount is no greater than maxCount. For example, (0, 1) is optional
        // and singular, while (2, 1) is rejected.
        if (key == null)
        { throw new IllegalArgumentException("null parameter key"); }
        if (minCount < 0)
        { throw new IllegalArgumentException("invalid minCount: " + minCount); }
        // Zero is allowed for minCount but not for maxCount, so every descriptor admits at least
        // one value.
        if (maxCount < 1)
        { throw new IllegalArgumentException("invalid maxCount: " + maxCount); }
        if (maxCount < minCount)
        {
            throw new IllegalArgumentException("invalid count range: "
                            + minCount + ".." + maxCount);
        }
        this.key = key;
        this.type = type;
        this.minCount = minCount;
        this.maxCount = maxCount;
        this.description = description;
        this.validator = validator;
        // Each usable type maps to the class that values must be assignable to. INVALID falls to
        // the default and is rejected. A null type throws NullPointerException at the switch, so
        // implType is never null after construction.
        switch (type)
        {
        case PARTICIPANT:
            implType = CRParticipant.class;
            break;
        case ROOM:
            implType = CRRoom.class;
            break;
        case FILE:
            implType = File.class;
            break;
        case STRING:
            implType = String.class;
            break;
        case BOOLEAN:
            implType = Boolean.class;
            break;
        default:
            throw new IllegalArgumentException("Invalid parameter type: " + type);
        }
    }

    /**
     * Returns a string representation of this parameter descriptor.
     *
     * @return string representation of this parameter descriptor
     */
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append(getClass().getName());
        result.append("{");
        result.append("key=" + key);
        result.append(",type=" + type);
        result.append(",count=" + minCount + ".." + maxCount);
        result.append("}");
        return result.toString();
    }

    /**
     * Gets the key of the parameter used to store values for the parameter
     * in invocation parameter maps.
     *
     * @return parameter key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * Gets the type of the parameter.
     *
     * @return type of parameter
     */
    public ActionParameterDescriptor.Type getType()
    {
        return type;
    }

    /**
     * Gets the implementation type used to store parameter values.
     *
     * @return implementation type
     */
    public Class getImplementationType()
    {
        return implType;
    }

    /**
     * Gets the minimum number of parameter values allowed.
     *
     * @return minimum number of values allowed
     */
    public int getMinCount()
    {
        return minCount;
    }

    /**
     * Gets the maximum number of parameter values allowed.
     *
     * @return maximum number of values allowed
     */
    public int getMaxCount()
    {
        return maxCount;
    }

    /**
     * Gets the description, if any, for this parameter descriptor.
     *
     * @return description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Indicates if the parameter's descriptor is optional.
     *
     * @return true if the parameter's minCount is zero, otherwise false
     */
    public boolean isOptional()
    {
        // Always the opposite of isRequired, because minCount is never negative.
        return minCount < 1;
    }

    /**
     * Indicates if the parameter's descriptor is required.
     *
     * @return true if the parameter's minCount is greater than zero,
     *  otherwise false
     */
    public boolean isRequired()
    {
        return minCount > 0;
    }

    /**
     * Indicates if the parameter's descriptor is singular.
     *
     * @return true if the parameter's maxCount is one,
     *  otherwise false
     */
    public boolean isSingular()
    {
        // Always the opposite of isPlural, because maxCount is never below 1.
        return maxCount == 1;
    }

    /**
     * Indicates if the parameter's descriptor is plural.
     *
     * @return true if the parameter's maxCount is greater than one,
     *  otherwise false
     */
    public boolean isPlural()
    {
        return maxCount > 1;
    }

    /**
     * Tests whether a proposed value is acceptable
     * for this descriptor's parameter.
     *
     * @param val proposed value
     * @return true if proposed value is valid, otherwise false
     */
    public boolean isValid(Object val)
    {
        // NB: Arrays are NOT explicitly supported
        if (isValidScalar(val))
        {
            // A lone value counts as one value, so it passes only when minCount is 0 or 1. No
            // upper check is needed because maxCount is at least 1. For example, with minCount 2 a
            // single String returns false.
            if (1 < minCount) { return false; }
            return true;
        }
        // Collections are checked against minCount here, then for size and element type. Any other
        // container, including an array, falls through to false.
        if (val instanceof Collection)
        {
            Collection col = (Collection) val;
            if (col.size() < minCount) { return false; }
            return isValidNoMinCount(col);
        }
        return false;
    }

    /**
     * Tests whether a proposed collection of values is acceptable
     * for this descriptor's parameter.
     *
     * @param col proposed collection of values
     * @return true if proposed collection of values is valid, otherwise false
     */
    public boolean isValidNoMinCount(Collection col)
    {
        // minCount is deliberately not checked, so an empty collection passes here. With maxCount
        // 3, a four-element list fails.
        if (col.size() > maxCount) { return false; }
        for (Object val : col)
        {
            if (!isValidScalar(val)) { return false; }
        }
        return true;
    }

    /**
     * Tests whether a proposed value is acceptable
     * for this descriptor's parameter.
     *
     * @param val proposed value
     * @return true if proposed value is valid, otherwise false
     */
    public boolean isValidScalar(Object val)
    {
        // Null is never valid, and subclasses of implType are accepted. The validator runs last,
        // so it only ever sees non-null values of the right class.
        if (val == null) { return false; }
        if (!implType.isAssignableFrom(val.getClass())) { return false; }
        if (validator != null)
        {
            if (!validator.isValid(val)) { return false; }
        }
        return true;
    }
}
