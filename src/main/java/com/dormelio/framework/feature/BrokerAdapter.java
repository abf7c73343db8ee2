package com.dormelio.framework.feature;

import com.dormelio.framework.feature.hints.HintEnum;
import com.dormelio.framework.feature.hints.Hintable;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extracts location hints from Hintables and delivers them to filtered
 * LocationHandlers.
 */
@Singleton
public class BrokerAdapter
               implements FeaturePublicationListener, NotificationListener {

    private static final String DEFAULT_LOCATION_HINT = "location";

    private FeatureBroker broker;

    private String locationHint = DEFAULT_LOCATION_HINT;

    /**
     * Guards handlerMap and defaultInfo. Every read or change of those collections happens inside
     * this lock.
     */
    private Object lock = new Object();

    // a map of location ids to location handlers
    private Map<String, List<LocationHandler>> handlerMap =
                   new HashMap<String, List<LocationHandler>>();
    private List<LocationHandler> defaultInfo = new ArrayList<LocationHandler>();

    private LocationWhitelist locationWhitelist;

    /**
     * Create a new BrokerAdapter.
     *
     */
    @Inject
    public BrokerAdapter(FeatureBroker broker,
                         LocationWhitelist locationWhitelist)
    {
        this.broker = broker;
        // Registration happens in the constructor, so events arrive as soon as the adapter exists.
        // dispose removes both listeners.
        broker.addFeaturePublicationListener(this);
        broker.addNotificationListener(this);
        this.locationWhitelist = locationWhitelist;
    }

    /**
     * Disposes this object, removing listeners from the broker.
     * This object is invalid after this method is called.
     */
    public void dispose()
    {
        broker.removeFeaturePublicationListener(this);
        broker.removeNotificationListener(this);
    }

    /**
     * Set the name of the hint to extract the location id from.
     *
     * @param name hint name
     */
    public void setLocationHintName(String name)
    {
        locationHint = name;
    }

    /**
     * Add an LocationHandler for the given location id.  Pairs of LocationHandlers and
     * id strings are added at this point.  Subsequently, whenever a Feature
     * that belongs at the given location is published, announced, or
     * removed, its addFeature(), announceFeature(), or removeFeature() method
     * respectively will be called.  Also, whenever a Notification belonging at
     * the given location is delivered, aborted, or announced, its deliverNotification(),
     * abortNotification() or announceNotification method respectively will be called.
     *
     * @param location location id
     * @param handler user interface adapter to notify
     */
    public void addLocationHandler(String location, LocationHandler handler)
    {
        mapInsert(location, handler);
    }

    /**
     * Add the handler to the map if the location is whitelisted.
     *
     * @param location location id
     * @param handler user interface adapter to notify
     */
    private void mapInsert(String location, LocationHandler handler)
    {
        synchronized (lock)
        {
            // A handler for a location that is not whitelisted is dropped with no error and is
            // never called. mapRemove has no whitelist check, so removing such a handler simply
            // finds nothing.
            if (!locationWhitelist.checkLocation(location))
            {
                return;
            }

            List<LocationHandler> list = handlerMap.get(location);
            if (list == null)
            {
                list = new ArrayList<LocationHandler>();
                handlerMap.put(location, list);
            }
            // Duplicates are not checked. A handler added twice to one location is called twice
            // for each event.
            list.add(handler);
        }
    }

    /**
     * Remove the handler.
     *
     * @param location location id
     * @param handler user interface adapter to notify
     */
    public void removeLocationHandler(String location, LocationHandler handler)
    {
        mapRemove(location, handler);
    }

    /**
     * Remove the handler from the map.
     *
     * @param location location id
     * @param handler user interface adapter to notify
     */
    private void mapRemove(String location, LocationHandler handler)
    {
        synchronized (lock)
        {
            // remove handler if found
            List<LocationHandler> handlers = handlerMap.get(location);
            if (handlers != null) {
               // List.remove drops only the first occurrence. An emptied list stays in the map and
               // matches nothing.
               handlers.remove(handler);
            }
        }
    }

    /**
     * Add an LocationHandler as the default handler.
     *
     * @param handler user interface adapter to notify
     */
    public void addDefaultLocationHandler(LocationHandler handler)
    {
        synchronized (lock)
        {
            defaultInfo.add(handler);
        }
    }

    /**
     * Remove a default handler.
     *
     * @param handler user interface adapter to remove
     */
    public void removeDefaultLocationHandler(LocationHandler handler)
    {
        synchronized (lock)
        {
            defaultInfo.remove(handler);
        }
    }

    /**
     * Get the handlers for the locations hinted by the given hintable,
     * or the default handlers if none match.
     *
     * @param hintable feature or notification carrying the location hint
     */
    private List<LocationHandler> getHandlers(Hintable hintable)
    {
        // The hint value is read as a Set of HintEnum, and each entry is matched by getName.
        // locationHint is read outside the lock.
        Set<HintEnum> locations =
            hintable.getHintValue(locationHint, Set.class);
        List<LocationHandler> handlers = null;
        synchronized (lock)
        {
            if (locations != null) {
                for (HintEnum loc : locations) {
                    List<LocationHandler> list = handlerMap.get(loc.getName());
                    if (list != null && !list.isEmpty()) {
                        // The first matching list is copied, and a second match is added to a
                        // copy, so registered lists are never altered or exposed. For example, locations
                        // holding [A] and [B] yield a new list [A, B], and a handler registered at
                        // both locations appears twice.
                        if (handlers == null) {
                            handlers = new ArrayList<LocationHandler>(list);
                        }
                        else {
                            handlers = new ArrayList<LocationHandler>(handlers);
                            handlers.addAll(list);
                        }
                    }
                }
            }
            // Default handlers are used only when no hinted location has registered handlers,
            // including when the hint is missing.
            if (handlers == null)
            {
                handlers = new ArrayList<LocationHandler>(defaultInfo);
            }
        }
        return handlers;
    }

    /**
     * Called when a feature is published. Forwards this event to all
     * registered LocationHandlers having the same location id.
     */
    @Override
    public void featureAdded(FeaturePublicationEvent event)
    {
        // Handlers run on the caller's thread, in list order.
        Feature feature = event.getSourceFeature();
        for (LocationHandler handler : getHandlers(feature)) {
            handler.addFeature(feature);
        }
    }

    /**
     * Called when a feature is unpublished. Forwards this event to all
     * registered LocationHandlers having the same location id.
     */
    @Override
    public void featureRemoved(FeaturePublicationEvent event)
    {
        Feature feature = event.getSourceFeature();
        for (LocationHandler handler : getHandlers(feature)) {
            handler.removeFeature(feature);
        }
    }

    /**
     * Called when a feature appearance has changed. Forwards this event to
     * all registered LocationHandlers having the same location id.
     */
    @Override
    public void featureAnnounced(FeaturePublicationEvent event)
    {
        Feature feature = event.getSourceFeature();
        for (LocationHandler handler : getHandlers(feature)) {
            handler.announceFeature(feature);
        }
    }

    /**
     * Notifications are routed by the same location hint as features.
     */
    @Override
    public void deliverNotification(Notification notification) {
        for (LocationHandler handler : getHandlers(notification)) {
            handler.deliverNotification(notification);
        }
    }

    @Override
    public void abortNotification(Notification notification) {
        for (LocationHandler handler : getHandlers(notification)) {
            handler.abortNotification(notification);
        }
    }

    @Override
    public void announceNotification(Notification notification) {
        for (LocationHandler handler : getHandlers(notification)) {
            handler.announceNotification(notification);
        }
    }
}
