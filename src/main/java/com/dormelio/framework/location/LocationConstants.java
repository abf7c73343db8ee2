package com.dormelio.framework.location;

/**
 * {@code com.dormelio.framework.location}-wide constants
 */

public class LocationConstants
{
    /**
     * the default hint name for the location
     */

    public static final String LOCATION_HINT = "location";
}
