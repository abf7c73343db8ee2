package com.dormelio.framework.moduleloading;

import java.util.List;
import java.util.Properties;

/**
 * Finds the classes of the modules that a {@link ModuleContainer} loads, from module-loading
 * properties.
 *
 * @param <T> The parent type of all modules this locator finds
 */
public interface ModuleLocator<T extends Module>
{
    /**
     * Merges the properties file at the given class path location into the current properties.
     */
    void appendPropertiesLocation(String propsFileLocation);

    /**
     * Replaces the current properties.
     */
    void setProperties(Properties p);

    /**
     * Merges the given properties into the current properties.
     */
    void appendProperties(Properties p);

    /**
     * @return A non-null list of the module classes named by the current properties
     */
    List<Class<T>> locateModuleClasses();
}
