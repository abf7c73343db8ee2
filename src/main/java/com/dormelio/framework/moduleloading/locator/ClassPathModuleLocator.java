package com.dormelio.framework.moduleloading.locator;

import com.dormelio.framework.moduleloading.Module;
import com.dormelio.framework.moduleloading.ModuleLocator;
import com.dormelio.util.log.LogSupport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * This provides the base implementation/features for locating classes in the class path.
 * This is existed only to avoid having to know about class paths or other module locating work
 * from other code bases.
 *
 * @param <T> The parent type of all module this locator could find
 */
public class ClassPathModuleLocator<T extends Module> implements ModuleLocator<T> {
    /**
     * The class looks up these four keys. Each value is a comma-separated list, and lists merged
     * from several sources are joined with commas.
     */
    protected static final String MODULE_PACKAGES = "module.packages";
    protected static final String MODULE_SUBPACKAGES = "subpackages";
    protected static final String MODULE_LIST = "module.list";
    protected static final String MODULE_UNLOAD_LIST = "unload";
    private Properties props;
    private String[] notLoadedModules;

    /**
     * {@inheritDoc}
     */
    public void appendPropertiesLocation(String propsFileLocation) {
        if (props == null) {
            props = new Properties();
        }
        // Appending with no earlier properties starts from an empty set, so a first call behaves
        // like a plain load.
        appendPropertiesFromClasspath(propsFileLocation, props);
    }

    /**
     * {@inheritDoc}
     */
    public void setProperties(Properties p) {
        // Later appends merge into this same instance, so the caller's Properties object changes
        // too.
        props = p;
    }

    /**
     * {@inheritDoc}
     */
    public void appendProperties(Properties p) {
        if (props == null) {
            props = new Properties();
        }
        if (p != null) {
            final Enumeration keys = p.keys();
            while (keys.hasMoreElements()) {
                final String key = (String) keys.nextElement();
                mergeProperty(key, p.getProperty(key), props);
            }
        }
    }

    /**
     * Loads the properties file from the class path and appends the result to the give Properties instance.
     *
     * @param propsFileLocation A non-null name of the properties file
     * @param origProps         The properties file to be updated with the modification from the new file
     */
    protected void appendPropertiesFromClasspath(String propsFileLocation, Properties origProps) {
        if (propsFileLocation == null) {
            throw new IllegalStateException("The location containing the list of modules to load can not be null");
        }
        if (origProps == null) {
            throw new IllegalStateException("The properties file to populate can not be null");
        }
        // The file is loaded into a fresh set first and then merged key by key. Keys that already
        // exist are extended instead of overwritten.
        final Properties props = new Properties();

        try {
            // A leading slash makes the lookup resolve from the class path root rather than
            // relative to this class's package.
            if (!propsFileLocation.startsWith("/")) {
                propsFileLocation = "/" + propsFileLocation;
            }
            InputStream is = getClass().getResourceAsStream(propsFileLocation);
            props.load(is);
            is.close();
        } catch (Exception e) {
            // Every failure, including a resource that is absent, becomes a
            // MissingResourceException.
            throw new MissingResourceException("Unable to find properties file", null, null);
        }

        final Enumeration keys = props.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            mergeProperty(key, props.getProperty(key), origProps);
        }
    }

    private void mergeProperty(String key, String value, Properties props) {
        // Repeated keys are joined with a comma. For example, "A,B" merged with "C" gives "A,B,C",
        // which the later split(",") turns back into three entries.
        if (props.containsKey(key)) {
            props.put(key, props.get(key) + "," + value);
        } else {
            props.put(key, value);
        }
    }

    /**
     * Finds a module that can be instantiated from the given list of modules
     *
     * @param basePaths   A non-null, possible empty, collection of packages to search
     * @param subPackages The subpackages to search in order to find a module with the given name
     * @param modules     The non-null, possible empty list of modules to find
     * @return A possible empty list of found modules
     */
    protected List<Class<T>> findModuleClasses(String[] basePaths, String[] subPackages,
                                               String[] modules) {
        final List<Class<T>> moduleClasses = new ArrayList<>();

        for (String module : modules) {
            // Names are trimmed because the comma-split lists may carry spaces, such as "A, B".
            module = module.trim();
            boolean loadModule = true;
            if (notLoadedModules != null && notLoadedModules.length > 0) {
                for (String unloaded : notLoadedModules) {
                    // The exclusion list is matched with exact, case-sensitive equals against the
                    // trimmed name.
                    if (unloaded.equals(module)) {
                        loadModule = false;
                        break;
                    }
                }
            }
            if (loadModule) {
                // Every base package is searched with no early exit. A module found under two
                // packages is added once for each.
                for (String pkg : basePaths) {
                    pkg = pkg.trim();
                    Class<T> c = findModuleClass(module, pkg, subPackages);
                    if (c != null) {
                        moduleClasses.add(c);
                    }
                }
            }
        }

        return moduleClasses;
    }

    /**
     * Using a base package make a best effort attempt to find the named module
     *
     * @param moduleName  A non-null name of a module
     * @param pkg         A non-null base package to start the search in
     * @param subPackages The subpackages to search in order to find a module with the given name
     * @return A possible null class that represents the found class
     */
    protected Class<T> findModuleClass(String moduleName, String pkg, String[] subPackages) {
        final String modulePackage = moduleName.toLowerCase(Locale.ENGLISH);
        final String moduleClass = moduleName + "Module";
        // The package part is the lower-cased name and the class gets a "Module" suffix. For
        // example, "Chat" in "com.x" gives "com.x.chat.ChatModule", and with sub-package "ui" it
        // gives "com.x.chat.ui.ChatModule".
        String fullName = pkg + "." + modulePackage + "." + moduleClass;
        Class<T> c = findClass(fullName);
        if (c != null) {
            return c;
        } else {
            // Sub-packages are tried in listed order only when the direct location fails, and the
            // first match wins.
            for (String subPkg : subPackages) {
                subPkg = subPkg.trim();
                fullName = pkg + "." + modulePackage + "." + subPkg + "." + moduleClass;
                c = findClass(fullName);
                if (c != null) {
                    return c;
                }
            }
        }

        LogSupport.log("Unable to find/load the [" + moduleName + "] Module in [" + pkg + "]");
        return null;
    }

    private Class<T> findClass(String fullName) {
        try {
            // Class.forName also initializes the class. Only Exceptions are turned into null, so
            // Errors raised while loading still propagate.
            return (Class<T>) Class.forName(fullName);
        } catch (Exception notFound) {
            return null;
        }
    }

    /**
     * @param notLoadedModules A list of modules to not load
     */
    public void noteNotloadedModules(String[] notLoadedModules) {
        this.notLoadedModules = notLoadedModules;
    }

    /**
     * Generates a list of class that implement Module. A basic sanity check is performed to validate that the list was
     * loaded
     *
     * @return A non-null list of classes derived from Module
     */
    public List<Class<T>> locateModuleClasses() {
        if (props == null) {
            throw new IllegalStateException("A module list has not been provided");
        }
        // These tokens can't be null by convention, so they will be accessed directly.
        final String[] basePackages = props.getProperty(ClassPathModuleLocator.MODULE_PACKAGES).split(",");
        final String[] modules = props.getProperty(ClassPathModuleLocator.MODULE_LIST).split(",");
        String[] subPackages = new String[0];
        try {
            // With no sub-packages key the array stays empty, so only the direct package location
            // is tried.
            subPackages = props.getProperty(ClassPathModuleLocator.MODULE_SUBPACKAGES).split(",");
        } catch (NullPointerException ignore) {
            // This is not a required field so if it isn't present then we will skip it.
        }
        return findModuleClasses(basePackages, subPackages, modules);
    }
}
