package com.dormelio.framework.feature;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;

/**
 * A ComponentFeature is a GUI object that may be incorporated in a host
 * application's window framework.
 */
public class ComponentFeature
        extends AbstractFeature
{
    /**
     * Key for image for the feature visual reference, if any.
     *
     * Actual type of value is <code>java.awt.Image</code>.
     */
    public static final String ICON_IMAGE = "ComponentFeature.iconImage";

    /**
     * Key for size requested for the feature component, if any.
     *
     * Actual type of value is <code>java.awt.Dimension</code>.
     */
    public static final String REQUESTED_SIZE = "ComponentFeature.requestedSize";

    private Component component = null;
    private ComponentProvider provider;

    /**
     * ComponentFeature constructor.
     */
    public ComponentFeature()
    {
        // Image<icon>
        initMetaDatumType(ICON_IMAGE, Image.class);

        // Size<requestedSize>
        initMetaDatumType(REQUESTED_SIZE, Dimension.class);
    }

    /**
     * A provider and a component are mutually exclusive, and each can be set only once. A second
     * call of either init method throws.
     */
    public void initFactory(ComponentProvider provider) {
        if (this.provider != null) {
            throw new IllegalStateException("provider already initialized");
        }
        if (component != null) {
            throw new IllegalStateException("component already initialized");
        }
        this.provider = provider;
    }

    public void initComponent(Component component) {
        if (this.component != null) {
            throw new IllegalStateException("component already initialized");
        }
        if (provider != null) {
            throw new IllegalStateException("provider already initialized");
        }
        this.component = component;
    }

    /**
     * Gets the Component to be displayed for this feature.
     * Calls {@code ComponentProvider.get(this)} if necessary.
     *
     * @return <code>java.awt.Component</code> to be displayed
     * @throws RuntimeException if the provider returned no component
     */
    public Component getComponent() {
        // The component is built lazily, once, under the lock, so concurrent callers share one
        // instance. If the provider returns null, the call throws and component stays null, so the
        // next call asks the provider again. With neither a provider nor a component set, this
        // throws NullPointerException.
        synchronized (lock) {
            if (component == null) {
                component = provider.get(this);
                if (component == null) {
                    throw new RuntimeException("ComponentProvider failed to provide: " + getPath());
                }
            }
        }
        return component;
    }

    /**
     * Sets the image for the feature.
     *
     * @param image new feature icon image
     */
    public void setIconImage(Image image)
    {
        setMetaDatum(ICON_IMAGE, image);
    }

    /**
     * Gets the image for the feature, if any.
     *
     * @return feature icon image
     */
    public Image getIconImage()
    {
        return getMetaDatumAs(Image.class, ICON_IMAGE);
    }

    /**
     * Sets the size requested for the feature component, if any.
     *
     * @param size requested component size
     */
    public void setRequestedSize(Dimension size)
    {
        setMetaDatum(REQUESTED_SIZE, size);
    }

    /**
     * Gets the size requested for the feature component, if any.
     *
     * @return requested component size
     */
    public Dimension getRequestedSize()
    {
        return getMetaDatumAs(Dimension.class, REQUESTED_SIZE);
    }
  }
