package com.dormelio.framework.location;

import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.util.SwingRunnerSupport;

import java.awt.Component;
import java.awt.Container;

/**
 * A base class for adapters that handle connection of <code>Feature</code> objects
 * to external GUI elements.
 * <p>
 * If a hint prefix is given, name and tooltip overrides are read from the
 * feature hints <i>prefix.nameOverride</i> and <i>prefix.tooltipOverride</i>.
 *
 * @see Feature
 */

public abstract class FeatureAdapter implements MetaDataListener
{
    /**
     * Appended to the hint prefix, e.g. prefix "chat" reads hint "chat.nameOverride".
     */
    public static final String      NAME_OVERRIDE_HINT      = ".nameOverride";
    public static final String      TIP_OVERRIDE_HINT       = ".tooltipOverride";

    private Component               component;
    private Container               parent;
    private Feature                 feature;
    /**
     * Without a prefix no hints are read, and both overrides stay null.
     */
    private String                  hintPrefix              = null;
    private String                  nameOverride            = null;
    private String                  tooltipOverride         = null;

    /**
     * A class that passes metadata events to an adapter in a delayed manner.
     */

    class MetaDataRunner implements Runnable
    {
        // Instance Attributes : --------------------------------------------------------------

        /**
         * Metadata event to dispatch.
         */

        MetaDataEvent event;

        /**
         * Reference to the adapter that owns this runnable.
         */

        FeatureAdapter adapter;

        // Public Instance Methods : ----------------------------------------------------------

        /**
         * Creates a runner that will dispatch a single event to the doMetaDataChanged method
         * of a <code>FeatureAdapter</code> object from the event queue.
         *
         * @param adapter     the target adapter.
         * @param ev          the metadata event to respond to.
         */

        public MetaDataRunner(FeatureAdapter adapter, MetaDataEvent ev)
        {
            // Each runner holds one event, so every queued runnable delivers the event it was
            // created for.
            this.adapter = adapter;
            this.event = ev;
        }

        /**
         * Dispatches the attached metadata event.
         */

        public void run()
        {
            adapter.doMetaDataChanged(event);
        }
    }

    /**
     * Base constructor, prevents explicit creation of adapters.
     */

    protected FeatureAdapter()
    {
    }

    /**
     * Base initializer that gets named overrides for feature settings. Classes
     * extending this base class will most likely define an init method and
     * pass relevant class types to the base class for initialization.
     *
     * @param hintPrefix  the string (without the trailing '.') to prepend to the
     *                    feature.
     * @param feature     the bound feature.
     * @param component   the component in the GUI that represents the feature.
     * @param parent      the parent of the component (usually a menu or panel).
     */

    protected void init(String hintPrefix, Feature feature, Component component,
                        Container parent)
    {
        // A null component is rejected before any field is set; feature must be non-null because
        // its path goes into the message.
        if (component == null)
            throw new IllegalArgumentException("Component is null for " + feature.getPath());
        this.feature = feature;
        this.component = component;
        this.parent = parent;
        this.hintPrefix = hintPrefix;
        if (this.hintPrefix != null)
        {
            // The hint is looked up as a String; a missing hint leaves the override null.
            nameOverride = feature.getHintValue(hintPrefix +
                                                         NAME_OVERRIDE_HINT, String.class);
            tooltipOverride = feature.getHintValue(hintPrefix +
                                                            TIP_OVERRIDE_HINT, String.class);
        }
    }

    /**
     * Kills an adapter and detaches it from the owning feature. This routine
     * should destroy all registered listeners so that the GUI never receives
     * feature events.  This class should <i>not</i> assume that it will be
     * called prior to garbage collection, resources should be claimed and
     * released based on GUI requirements.
     */

    public abstract void dispose();

    /**
     * Requests that this adapter operate, or stop operating, on tooltips related to the feature.
     *
     * @param hasToolTip    set true to allow the adapter to work on tooltips,
     *                      false to ignore tooltips.
     */

    public abstract void setHasToolTip(boolean hasToolTip);

    /**
     * Requests that this adapter operate, or stop operating, on text related to the feature.
     *
     * @param hasText    set true to allow the adapter to affect text, false to
     *                   have the adapter ignore text.
     */

    public abstract void setHasText(boolean hasText);

    /**
     * Returns the feature associated with this adapter.
     *
     * @return the bound feature.
     */
    public Feature getFeature()
    {
        return feature;
    }

    /**
     * Returns the component associated with this adapter.
     *
     * @return the GUI component to which the feature is bound.
     */
    public Component getComponent()
    {
        return component;
    }

    /**
     * Returns the parent component of the component given by the
     * <code>getComponent</code> method call.
     *
     * @return the component containing the primary component.
     */
    public Container getParent()
    {
        return parent;
    }

    /**
     * Returns the feature location hint sub-paths being used to connect the
     * adapter to GUI components.
     *
     * @return the remaining path pieces needed to extract location data for the
     *         feature from the hints file.
     */
    public String getHintPrefix()
    {
        return hintPrefix;
    }

    /**
     * Returns the override name to be placed on the main GUI component.
     *
     * @return the text that should be associated with the GUI component controlling
     *         the feature.
     */
    public String getNameOverride()
    {
        return nameOverride;
    }

    /**
     * Returns the override tooltip to be placed on the main GUI component.
     *
     * @return the tooltip text that should be associated with the GUI component
     *         controlling the feature.
     */
    public String getTooltipOverride()
    {
        return tooltipOverride;
    }


    /**
     * Forwards metadata activity to the GUI.
     *
     * @param ev   the metadata change event.
     * @see com.dormelio.framework.feature.MetaDataListener#metaDataChanged(com.dormelio.framework.feature.MetaDataEvent)
     */
    public final void metaDataChanged(MetaDataEvent ev)
    {
        // Final, so subclasses cannot skip the queueing; they override doMetaDataChanged instead.
        // Handling is deferred, so the GUI can briefly lag the feature.
        SwingRunnerSupport.invokeLater(new MetaDataRunner(this, ev));
    }

    /**
     * Handles metadata activity on the event queue; subclasses that receive
     * metadata events override this method.
     *
     * @param ev   the metadata change event.
     */
    public void doMetaDataChanged(MetaDataEvent ev)
    {
        // A subclass that registers as a listener without overriding this method fails here on the
        // event queue.
        throw new UnsupportedOperationException();
    }
}
