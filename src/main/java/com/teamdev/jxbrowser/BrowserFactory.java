/*
 * Creates Browser instances for a BrowserType by loading a concrete factory named in a properties
 * file beside the type's class and then calling its create(). A static default type backs the
 * no-argument createBrowser(). That default is picked from the platform when the class loads and
 * can be replaced through the setter. Unsupported types are rejected before any loading, and
 * loading failures are logged and rethrown unchecked.
 */
package com.teamdev.jxbrowser;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BrowserFactory {

    private static final Logger logger = LoggerFactory.getLogger(BrowserFactory.class);
    private static BrowserType defaultBrowserType;

    static {
        // Runs once, when the class is first initialized, before the default type is chosen.
        d.a().b();

        defaultBrowserType = BrowserType.getPlatformSpecificBrowser();
    }

    protected abstract Browser create();

    public static Browser createBrowser(BrowserType browserType) {
        // Checked first, so an unsupported type never reaches the properties lookup. The exception
        // message includes the environment description.
        if (!browserType.isSupported()) {
            String environment = Environment.getInstance().getInfo();
            throw new UnsupportedBrowserTypeException(
                    browserType,
                    browserType + " engine doesn't support current environment: " +
                            environment);
        }
        BrowserFactory factory;

        try {
            Properties properties = new Properties();
            // A relative name passed to getResourceAsStream resolves against the package of the
            // type's concrete class, so each engine supplies its own engine.properties next to its
            // BrowserType subclass. A missing file gives a null stream, which load rejects, and
            // control lands in the catch below.
            properties.load(browserType.getClass().getResourceAsStream("engine.properties"));

            String className = properties.getProperty("browser.factory.class.name");
            Class<?> aClass = Class.forName(className);
            Class<? extends BrowserFactory> factoryClass = aClass.asSubclass(BrowserFactory.class);
            // The named class must extend BrowserFactory and have an accessible no-argument
            // constructor; otherwise asSubclass or newInstance throws.
            factory = factoryClass.newInstance();
        } catch (Exception ex) {
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append("Cannot create ");
            errorMessage.append(browserType);
            errorMessage.append(" Browser instance on ");
            errorMessage.append(Environment.getInstance().getInfo());

            logger.error(errorMessage.toString(), ex);
            throw new RuntimeException(errorMessage.toString(), ex);
        }

        // This call sits outside the try, so exceptions from the engine's create() reach the
        // caller unwrapped.
        return factory.create();
    }

    /**
     * Creates a browser of the default browser type.
     *
     * @return the created Browser.
     */
    public static Browser createBrowser() {
        return createBrowser(defaultBrowserType);
    }

    public static void setDefaultBrowserType(BrowserType defaultBrowserType) {
        BrowserFactory.defaultBrowserType = defaultBrowserType;
    }

    public static BrowserType getDefaultBrowserType() {
        return defaultBrowserType;
    }
}
