/*
 * Finds module classes by name on the classpath, driven by comma-separated properties. Properties
 * are gathered into one shared Properties object. They are either replaced wholesale, or merged
 * from classpath files and other Properties, where a key seen again has its values joined with
 * commas. locateModuleClasses then splits the package list, the module list and the optional
 * subpackage list. For each module not excluded through noteNotloadedModules, it builds candidate
 * class names under every base package and loads the first one that exists. Properties must be
 * supplied, and exclusions noted, before locating.
 */
package com.dormelio.framework.moduleloading.locator;

import com.dormelio.framework.moduleloading.Module;
import com.dormelio.framework.moduleloading.ModuleLocator;
import com.dormelio.util.log.LogSupport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;

public class ClassPathModuleLocator<T extends Module> implements ModuleLocator<T>
{
    /**
     * Property keys holding comma-separated lists; only the subpackages entry is optional when
     * locating.
     */
    protected static final String MODULE_PACKAGES = "module.packages";
    protected static final String MODULE_SUBPACKAGES = "subpackages";
    protected static final String MODULE_LIST = "module.list";
    protected static final String MODULE_UNLOAD_LIST = "unload";

    /**
     * Accumulated configuration shared by every append and by locateModuleClasses; null until a
     * setter or appender runs.
     */
    private Properties props;
    /**
     * Module names to skip, compared exactly against each trimmed module name.
     */
    private String[] notLoadedModules;

    /**
     * @see com.dormelio.framework.moduleloading.ModuleLocator#appendPropertiesLocation(java.lang.String)
     */
    @Override
    public void appendPropertiesLocation(String propsFileLocation)
    {
        if (props == null)
        {
            props = new Properties();
        }
        
        appendPropertiesFromClasspath(propsFileLocation, props);
    }

    /**
     * @see com.dormelio.framework.moduleloading.ModuleLocator#setProperties(java.util.Properties)
     */
    @Override
    public void setProperties(Properties p)
    {
        // Replaces any accumulated properties instead of merging, so later appends write into p
        // itself.
        props = p;
    }
    
    /**
     * @see com.dormelio.framework.moduleloading.ModuleLocator#appendProperties(java.util.Properties)
     */
    @Override
    public void appendProperties(Properties p)
    {
        if (props == null)
        {
            props = new Properties();
        }
        
        if (p != null)
        {
            for (Enumeration keys = p.keys(); keys.hasMoreElements();)
            {
                String key = (String) keys.nextElement();
                mergeProperty(key, p.getProperty(key), props);
            }
        }
    }
    
    protected void appendPropertiesFromClasspath(String propsFileLocation, Properties origProps)
    {
        if (propsFileLocation == null)
        {
            throw new IllegalStateException("The location containing the list of modules to load can not be null");  //$NON-NLS-1$
        }
        
        if (origProps == null)
        {
            throw new IllegalStateException("The properties file to populate can not be null");  //$NON-NLS-1$
        }
        
        // Reading into a fresh Properties first means a file that fails to load leaves origProps
        // untouched.
        Properties props = new Properties();
        
        boolean loaded = false;

        InputStream is;
        
        try
        {
            // A leading slash makes Class.getResourceAsStream resolve from the classpath root
            // rather than relative to this class's package.
            if (!propsFileLocation.startsWith("/")) //$NON-NLS-1$
            {
                propsFileLocation = "/" + propsFileLocation; //$NON-NLS-1$
            }
            
            is = getClass().getResourceAsStream(propsFileLocation);
            // A missing resource gives a null stream, so load throws and the catch leaves loaded
            // false, which ends in MissingResourceException.
            props.load(is);
            is.close();
            loaded = true;
        }
        catch(Exception e)
        {
        }

        if (!loaded)
        {
            throw new MissingResourceException("Unable to find properties file", null, null);
        }
        
        for (Enumeration keys = props.keys(); keys.hasMoreElements();)
        {
            String key = (String) keys.nextElement();
            mergeProperty(key, props.getProperty(key), origProps);
        }
    }
    
    /**
     * Appends rather than overwrites: an existing module.list of Core merged with Web becomes
     * Core,Web, and duplicates are kept.
     */
    private void mergeProperty(String key, String value, Properties props)
    {
        if (props.containsKey(key))
        {
            props.put(key, props.get(key) + "," + value); //$NON-NLS-1$
        }
        else
        {
            props.put(key, value);
        }
    }

    protected List<Class<T>> findModuleClasses(String[] basePaths, String[] subPackages, String[] modules)
    {
        List<Class<T>> moduleClasses = new ArrayList<Class<T>>();

        // Result order follows module order, then base-package order; a module found under two
        // base packages is added twice.
        for (String module : modules)
        {
            module = module.trim();

            boolean loadModule = true;
            
            if (notLoadedModules != null && notLoadedModules.length > 0)
            {
                for (String unloaded : notLoadedModules)
                {
                    if (unloaded.equals(module))
                    {
                        loadModule = false;
                        break;
                    }
                }
            }
            
            if (loadModule)
            {
                for (String pkg : basePaths)
                {
                    pkg = pkg.trim();
                    
                    Class<T> c = findModuleClass(module, pkg, subPackages);
                    
                    if (c != null)
                    {
                        moduleClasses.add(c);
                    }
                }
            }
        }
        
        return moduleClasses;
    }
    
    /**
     * For module Billing in package a.b, the candidates are a.b.billing.BillingModule, then
     * a.b.billing.<sub>.BillingModule for each subpackage in order. The first class that loads is
     * returned; otherwise a message is logged and null is returned.
     */
    protected Class<T> findModuleClass(String moduleName, String pkg, String[] subPackages)
    {
        String modulePackage = moduleName.toLowerCase();
        String moduleClass = moduleName + "Module"; //$NON-NLS-1$
        String fullName = pkg + "." + modulePackage + "." + moduleClass;
        
        Class<T> c = findClass(fullName);
        
        if (c != null)
        {
            return c;
        }
        
        for (String subPkg : subPackages)
        {
            subPkg = subPkg.trim();
            
            fullName = pkg + "." + modulePackage + "." + subPkg + "." + moduleClass;
            
            c = findClass(fullName);
            
            if (c != null)
            {
                return c;
            }
        }

        LogSupport.log("Unable to find/load the [" + moduleName + "] Module in [" + pkg + "]");

        return null;
    }
    
    @SuppressWarnings("unchecked")
    private Class<T> findClass(String fullName)
    {
        try
        {
            // Class.forName also initializes the class; any failure becomes null so the caller
            // moves on to the next candidate.
            return (Class<T>) Class.forName(fullName);
        }
        catch(Exception notFound)
        {
            return null;
        }
    }
    
    /**
     * Must be called before locateModuleClasses to take effect; the array is kept by reference,
     * not copied.
     */
    public void noteNotloadedModules(String[] notLoadedModules)
    {
        this.notLoadedModules = notLoadedModules;
    }
    
    /**
     * @see com.dormelio.framework.moduleloading.ModuleLocator#locateModuleClasses()
     */
    @Override
    public List<Class<T>> locateModuleClasses()
    {
        if (props == null)
        {
            throw new IllegalStateException("A module list has not been provided");
        }
        
        String[] basePackages = props.getProperty(MODULE_PACKAGES).split(",");
        String[] modules = props.getProperty(MODULE_LIST).split(",");
        // Subpackages are optional: when the key is absent, getProperty returns null and split
        // throws, so this empty array stays and only the direct module package is tried.
        String[] subPackages = new String[0];
        
        try
        {
            subPackages = props.getProperty(MODULE_SUBPACKAGES).split(",");
        }
        catch(NullPointerException ignore)
        {
        };

        return findModuleClasses(basePackages, subPackages, modules);
    }

}
