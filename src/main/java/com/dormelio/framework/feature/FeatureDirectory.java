package com.dormelio.framework.feature;

import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The feature directory is published like any other feature, but can contain published
 * child features. The feature path of each child feature is relative to its containing
 * directory. Directories are used to organize groups of published features.<br>
 * <br>
 * A ROOT directory exists at "/", and directories along that path are implicitly
 * created.<br>
 * <br>
 * For each node in a feature's absolute path except the ROOT characterizes the directory
 * that the feature is contained in relative to its parent directory - e.g.
 * "/my_module/my_method" means "my_method" is contained in "my_module". The ROOT contains
 * "my_module".
 */
public class FeatureDirectory extends AbstractFeature
{
    /** The local path and feature lookup table. */
    private final Map<String, Feature> map = new TreeMap<String, Feature>();
    /** The local publication listeners registry. */
    private final ListenerRegistry<FeaturePublicationListener> pubListeners = new ListenerRegistry<FeaturePublicationListener>(throwableProxy);
    /** The feature directory factory. */
    private FeatureDirectoryFactory factory;
    /** The parent directory. */
    private FeatureDirectory parent;

    /**
     * Set the internal factory. May only be called once and must be called before
     * initializing any further services.
     *
     * @param factory The factory implementation
     *
     * @throws IllegalStateException if called more than once
     */
    @Inject
    public void initFactory(FeatureDirectoryFactory factory)
    {
        // Once-only, so every directory made below this one comes from the same factory.
        if (this.factory != null) {
            throw new IllegalStateException("Factory already set");
        }
        this.factory = factory;
    }

    /**
     * Initialize the parent. May only be called once.
     *
     * @param parent The parent
     *
     * @throws IllegalStateException if called more than once
     */
    void initParent(FeatureDirectory parent)
    {
        // This is set exactly once, by makeDirectory when the child is created. The root keeps a
        // null parent.
        if (this.parent != null) {
            throw new IllegalStateException("Parent already set");
        }
        // Event propagation climbs parent links, so a directory that is its own parent would make
        // the fire methods recurse without end.
        if (parent == this) {
            throw new IllegalArgumentException("Self-referential parent");
        }
        this.parent = parent;
    }

    /**
     * Returns this directory's feature path as a prefix.
     */
    private String getPathAsPrefix()
    {
        String prefix = getPath();
        // "/" stays "/" while "/a" becomes "/a/", so the prefix always ends in exactly one
        // separator.
        if (!prefix.endsWith("/")) {
            prefix = prefix + "/";
        }
        return prefix;
    }

    /**
     * Determine if the provided absolute feature path is part of the subtree rooted at
     * this directory, i.e. {@code featurePath} starts with this directory's path
     * followed by "/".
     *
     * @param featurePath The absolute feature path
     *
     * @return {@code true} if the provided feature path is rooted in this subtree
     */
    public boolean isContainedPath(String featurePath)
    {
        if (!pathSupport.isAbsolutePath(featurePath)) {
            throw new IllegalArgumentException("Not an absolute path");
        }
        // The trailing separator keeps sibling names apart. For "/a", "/a/x" is contained, but
        // neither "/ab/x" nor "/a" itself is.
        return featurePath.startsWith(getPathAsPrefix());
    }

    /**
     * Determine if the provided absolute feature path is a local publication path with
     * this directory, i.e. it is rooted in this directory and the remainder after this
     * directory's path contains no subcomponents.
     *
     * @param featurePath The absolute feature path
     *
     * @return {@code true} if the provided feature path is a local publication path
     */
    public boolean isLocalPath(String featurePath)
    {
        if (!pathSupport.isAbsolutePath(featurePath)) {
            throw new IllegalArgumentException("Not an absolute path");
        }

        try {
            LocalPath localPath = new LocalPath(featurePath);
            // A null subpath means one token remains: for "/a", "/a/b" is local but "/a/b/c" is
            // not.
            return localPath.subpath == null;
        } catch (Throwable ignored) {
            // an invalid path or one rooted elsewhere is not local
            return false;
        }
    }

    /**
     * Returns a path relative to this directory, assuming it is rooted in this
     * directory, based on the provided absolute feature path.
     *
     * @param featurePath The absolute feature path
     *
     * @return The relative feature path, relative to this directory
     *
     * @throws IllegalArgumentException if the provided path is not rooted within this
     *         directory's subtree
     */
    public String getSelfRelativePath(String featurePath)
    {
        if (!pathSupport.isAbsolutePath(featurePath)) {
            throw new IllegalArgumentException("Not an absolute path");
        }
        String prefix = getPathAsPrefix();
        if (!featurePath.startsWith(prefix)) {
            throw new IllegalArgumentException("Feature rooted in another subtree: "
                                               + featurePath);
        }
        // For directory "/a", "/a/b/c" gives "b/c"; for the root, "/a/b" gives "a/b".
        return featurePath.substring(prefix.length());
    }

    /**
     * Returns the parent feature directory or {@code null} if there is no parent
     *
     * @return the parent feature directory
     */
    public FeatureDirectory getParent()
    {
        return parent;
    }

    /**
     * Is the feature directory empty?
     *
     * @return {@code true} if the directory is empty
     */
    public boolean isEmpty()
    {
        synchronized (this) {
            // Map access locks on the directory itself, the same monitor that the synchronized
            // makeDirectory uses.
            return map.isEmpty();
        }
    }

    /*
     * Get the feature count.
     *
     * @return the feature count
     */
    public int getCount()
    {
        synchronized (this) {
            return map.size();
        }
    }

    /**
     * Get an array of all the absolute paths contained in the directory. The paths are
     * not necessarily in the order they were added.
     *
     * @return an array of all registered paths
     */
    public String[] getPaths()
    {
        ArrayList<String> result;

        synchronized (this) {
            result = new ArrayList<String>(map.size());

            // The keys come from a TreeMap, so paths are returned in sorted name order, for
            // example ".../b" before ".../c".
            for (String key : map.keySet()) {
                result.add(pathSupport.composePath(getPath(), key));
            }
        }

        // The array is built from a list filled under the lock, so later changes to the directory
        // do not show in it.
        return result.toArray(new String[result.size()]);
    }

    /**
     * Get a path iterator for the contents of the directory. If content is modified
     * during iteration, {@code ConcurrentModificationException} may be thrown.
     *
     * @return the path iterator
     */
    public Iterator<String> pathIterator()
    {
        // The iterator reads the map without taking the lock.
        return new PathIterator();
    }

    /**
     * Get an iterator over all Feature instances contained in the directory. The
     * iterator is backed by the directory contents.
     *
     * @return the feature iterator
     */
    public Iterator<Feature> featureIterator()
    {
        synchronized (this) {
            // Only creating the iterator is locked. Iterating is not, and TreeMap iterators fail
            // fast if the map changes in the meantime.
            return map.values().iterator();
        }
    }

    /**
     * Test if a feature is found at the given, possibly relative, path.
     *
     * @param featurePath the feature path
     *
     * @return whether or not a feature is defined at the provided relative path
     */
    public boolean hasFeature(String featurePath)
    {
        return getFeature(featurePath) != null;
    }

    /**
     * Lookup a feature at the given, possibly relative, path.
     *
     * @param featurePath the feature path
     *
     * @return the Feature instance or {@code null} if none is defined for that path
     */
    public Feature getFeature(String featurePath)
    {
        // Relative paths are used as given. Absolute ones are first made relative to this
        // directory and must lie inside it.
        LocalPath localPath = new LocalPath(featurePath);

        Feature feature;
        // The lock is held only for the local lookup. The recursion into a child happens after
        // release, so this lookup never holds two directory locks at once.
        synchronized (this) {
            feature = map.get(localPath.name);
        }
        // On the last token, whatever is stored is returned, which may be null, a leaf or a
        // directory.
        if (localPath.subpath == null) {
            return feature;
        }

        if (feature == null) {
            return null;
        }

        // A leaf in the middle of a path is an error, not a miss: "a/b" throws when "a" is a leaf.
        if (!(feature instanceof FeatureDirectory)) {
            throw new IllegalArgumentException("Invalid path '" + featurePath + "' at token " + localPath.name);
        }
        FeatureDirectory dir = (FeatureDirectory)feature;
        return dir.getFeature(localPath.subpath);
    }

    /**
     * Lookup a feature as a specific implementation at the given, possibly relative,
     * path.
     *
     * @param <T> The implementation type
     * @param type The implementation class
     * @param featurePath The feature path
     *
     * @return The feature published at the specified location or {@code null} if no
     *         feature has been published there.
     */
    @SuppressWarnings("unchecked")
    public <T extends Feature> T getFeatureAs(Class<T> type, String featurePath)
    {
        Feature feature = getFeature(featurePath);
        if (feature == null) {
            return null;
        }
        // The runtime class decides, so a subclass instance satisfies its superclass type.
        if (type.isAssignableFrom(feature.getClass())) {
            return (T)feature;
        }
        throw new IllegalArgumentException("Feature at " + featurePath
                                           + " cannot be coerced to " + type);
    }

    /**
     * Lookup a directory at the given, possibly relative, path.
     *
     * @param featurePath the feature path
     *
     * @return the FeatureDirectory instance or {@code null} if none is defined for that path
     */
    public FeatureDirectory getFeatureDirectory(String featurePath)
    {
        // A leaf at the path throws IllegalArgumentException rather than returning null.
        return getFeatureAs(FeatureDirectory.class, featurePath);
    }

    /**
     * Set the published state of the provided feature.
     *
     * @param feature The feature to set
     * @param publish {@code true} if the feature should be published
     *
     * @return the previous published state
     */
    public boolean setFeaturePublished(Feature feature, boolean publish)
    {
        // The feature's own flag decides the outcome. When it already matches publish, nothing
        // changes and no event fires.
        boolean wasPublished = feature.isPublished();
        if (publish != wasPublished) {
            if (publish) {
                addFeature(feature);
            } else {
                removeFeature(feature);
            }
        }
        return wasPublished;
    }

    /**
     * Adds a new Feature at its path, creating intermediate FeatureDirectory instances
     * as needed. If a FeatureDirectory is given, an {@code IllegalArgumentException} is
     * thrown.
     *
     * @param feature the Feature to add
     *
     * @throws IllegalStateException if a different feature is already published at the
     *         same path
     */
    public void addFeature(Feature feature)
    {
        // Directories are only made by makeDirectory, which also sets their path and parent.
        if (feature instanceof FeatureDirectory) {
            throw new IllegalArgumentException("Cannot manually add FeatureDirectory: "
                                               + feature);
        }

        // The path is split into its first token and the rest; "x/y" gives "x" and "y".
        LocalPath localPath = new LocalPath(feature.getPath());

        if (localPath.subpath == null) {
            boolean wasPublished = false;
            synchronized (this) {
                Feature orig = map.get(localPath.name);
                // Republishing the very same instance is allowed; only a different occupant is
                // refused.
                if (orig != null && orig != feature) {
                    throw new IllegalStateException("A different feature is published as "
                                                    + feature.getPath() + ": " + orig);
                }
                // A true value means this instance was already stored. The put then changes
                // nothing and no second event is fired.
                wasPublished = orig != null;
                map.put(localPath.name, feature);
            }

            // The flag is set and the event fired after the lock is released, so listeners run
            // without this directory locked.
            if (!wasPublished) {
                if (feature instanceof AbstractFeature) {
                    ((AbstractFeature)feature).setPublished(true);
                }
                fireFeatureAdded(feature);
            }
            return;
        }

        // Intermediate directories are created and published without an added event. A leaf in the
        // way throws IllegalArgumentException.
        FeatureDirectory dir = makeDirectory(localPath.name);
        // The child receives the full path and strips its own longer prefix itself.
        dir.addFeature(feature);
    }

    /**
     * Add a directory at the specified feature path.
     *
     * @param featurePath The path where the feature is to be published
     *
     * @return The newly added feature directory
     */
    public FeatureDirectory addFeatureDirectory(String featurePath)
    {
        LocalPath localPath = new LocalPath(featurePath);
        // Each token creates or reuses one level, so "a/b" makes "a" here and "b" inside it.
        FeatureDirectory dir = makeDirectory(localPath.name);
        if (localPath.subpath != null) {
            return dir.addFeatureDirectory(localPath.subpath);
        }
        return dir;
    }

    /**
     * Removes the provided feature's binding from this FeatureDirectory if its declared
     * path is mapped here.<br>
     * <br>
     * If the Feature is removed, {@code true} is returned. Otherwise the feature is
     * marked as unpublished and {@code false} is returned. If a different Feature is
     * found at the specified path an {@code IllegalArgumentException} is thrown.
     *
     * @param feature the Feature to remove.
     *
     * @return Whether or not the feature was removed
     *
     * @throws IllegalArgumentException if a different feature is found at the specified
     *         path
     */
    public boolean removeFeature(Feature feature)
    {
        // A different feature at the path throws before this point. If nothing was there, the flag
        // is still cleared below.
        if (removeFeature(feature.getPath(), feature)) {
            return true;
        }
        if (feature instanceof AbstractFeature) {
            ((AbstractFeature)feature).setPublished(false);
        }
        return false;
    }

    /**
     * Announce a feature, which may be unpublished, to the publication listeners of
     * this directory and its parents. This method DOES NOT update the published state
     * of the feature.
     *
     * @param feature The feature to announce
     */
    public void announceFeature(Feature feature)
    {
        fireFeatureAnnounced(feature);
    }

    /**
     * Removes the Feature bound to the given, possibly relative, path from this
     * FeatureDirectory. If the Feature is removed, {@code true} is returned. If no
     * Feature had been published at the path {@code false} is returned. If a
     * FeatureDirectory is found at the specified path instead of a Feature an {@code
     * IllegalArgumentException} is thrown.
     *
     * @param featurePath the feature path
     *
     * @return Whether or not the feature was removed
     *
     * @throws IllegalArgumentException if a FeatureDirectory is found at the specified
     *         path
     */
    public boolean removeFeature(String featurePath)
    {
        // A null orig removes whatever leaf is bound to the path.
        return removeFeature(featurePath, null);
    }

    /**
     * Removes the Feature bound to the given, possibly relative, path. If orig is
     * non-{@code null} then the feature stored at that path must be orig or an
     * {@code IllegalArgumentException} is thrown.
     *
     * @param featurePath the feature path
     * @param orig the feature that must be bound to the provided path, or {@code null} to
     *        remove whatever feature is bound to that path
     *
     * @return if the feature was removed.
     *
     * @throws IllegalArgumentException if a FeatureDirectory is found at the provided
     *         path or a Feature other than orig is found at that path
     */
    private boolean removeFeature(String featurePath, Feature orig)
    {
        LocalPath localPath = new LocalPath(featurePath);

        if (localPath.subpath == null) {
            Feature feature = null;
            synchronized (this) {
                feature = map.get(localPath.name);
                if (feature != null) {
                    // Directories are never removed, even when empty.
                    if (feature instanceof FeatureDirectory) {
                        throw new IllegalArgumentException("Cannot remove FeatureDirectory: "
                                                           + feature);
                    }
                    if (orig != null && orig != feature) {
                        throw new IllegalArgumentException("Feature published at "
                                                           + featurePath + " is not Feature being removed: "
                                                           + orig);
                    }
                    // Only the map change happens under the lock; the flag update and the event
                    // follow after release.
                    map.remove(localPath.name);
                }
            }

            if (feature != null) {
                if (feature instanceof AbstractFeature) {
                    ((AbstractFeature)feature).setPublished(false);
                }
                fireFeatureRemoved(feature);
                return true;
            }
            return false;
        }

        Feature node = null;
        synchronized (this) {
            node = map.get(localPath.name);
        }
        // A missing intermediate directory returns false, and nothing is created, unlike in
        // addFeature.
        if (node == null) {
            return false;
        }
        // A leaf in the middle of the path throws, matching getFeature.
        if (!(node instanceof FeatureDirectory)) {
            throw new IllegalArgumentException("Invalid path '" + featurePath + "' at token " + localPath.name);
        }
        FeatureDirectory dir = (FeatureDirectory)node;
        // Directories emptied by a removal stay in the tree.
        return dir.removeFeature(localPath.subpath, orig);

    }

    /**
     * Adds the specified listener.
     *
     * @param l the listener
     */
    public void addFeaturePublicationListener(FeaturePublicationListener l)
    {
        pubListeners.add(l);
    }

    /**
     * Removes the specified listener.
     *
     * @param l the listener
     */
    public void removeFeaturePublicationListener(FeaturePublicationListener l)
    {
        pubListeners.remove(l);
    }

    /**
     * Broadcasts an event to all listeners and to the parent if any.
     *
     * @param feature the feature being added
     */
    protected void fireFeatureAdded(final Feature feature)
    {
        pubListeners.fire(new FiringFunctor<FeaturePublicationListener>()
        {
            private FeaturePublicationEvent event = null;

            @Override
            public void fire(FeaturePublicationListener l)
            {
                // The event is built once, on the first listener, and shared by all listeners of
                // this directory. No event is made when there are none, and each ancestor builds
                // its own.
                if (event == null) {
                    event = new FeaturePublicationEvent(feature);
                }
                l.featureAdded(event);
            }
        });

        // Local listeners hear first, then each parent in turn, from the deepest directory up to
        // the root.
        if (parent != null) {
            parent.fireFeatureAdded(feature);
        }
    }

    /**
     * Broadcasts an event to all listeners and to the parent if any.
     *
     * @param feature the feature being removed
     */
    protected void fireFeatureRemoved(final Feature feature)
    {
        pubListeners.fire(new FiringFunctor<FeaturePublicationListener>()
        {
            private FeaturePublicationEvent event = null;

            @Override
            public void fire(FeaturePublicationListener l)
            {
                if (event == null) {
                    event = new FeaturePublicationEvent(feature);
                }
                l.featureRemoved(event);
            }
        });

        if (parent != null) {
            parent.fireFeatureRemoved(feature);
        }
    }

    /**
     * Broadcasts an event to all listeners and to the parent if any.
     *
     * @param feature the feature being announced
     */
    protected void fireFeatureAnnounced(final Feature feature)
    {
        pubListeners.fire(new FiringFunctor<FeaturePublicationListener>()
        {
            private FeaturePublicationEvent event = null;

            @Override
            public void fire(FeaturePublicationListener l)
            {
                if (event == null) {
                    event = new FeaturePublicationEvent(feature);
                }
                l.featureAnnounced(event);
            }
        });

        if (parent != null) {
            parent.fireFeatureAnnounced(feature);
        }
    }

    /**
     * Returns the child directory with the given name, creating and publishing it if it
     * does not exist yet.
     *
     * @param nodeName the name of the path node
     *
     * @return the FeatureDirectory for the node
     * @throws IllegalArgumentException if a leaf feature is found
     */
    private synchronized FeatureDirectory makeDirectory(String nodeName)
    {
        // Because this method is synchronized, two threads asking for the same name get the one
        // instance.
        Feature node = map.get(nodeName);
        if (node != null) {
            if (!(node instanceof FeatureDirectory)) {
                String featurePath = pathSupport.composePath(getPath(), nodeName);
                throw new IllegalArgumentException("Path '" + featurePath + "' includes leaf node at "
                                                   + nodeName);
            }
            return (FeatureDirectory)node;
        }

        String dirPath = pathSupport.composePath(getPath(), nodeName);
        // Path, parent and published flag are all set before the put, so readers that lock this
        // directory never see a half-built child.
        FeatureDirectory dir = factory.create(dirPath);
        dir.initPath(dirPath);
        dir.initParent(this);
        dir.setPublished(true);
        map.put(nodeName, dir);
        return dir;
    }

    //--------------------------------------------------------------------------
    // PathIterator
    // --------------------------------------------------------------------------

    /**
     * Implements a simple iterator over available paths.
     */
    private class PathIterator implements Iterator<String>
    {
        /** The key iterator. */
        private Iterator<String> keyIterator = map.keySet().iterator();

        /*
         * @see java.util.Iterator#hasNext()
         */
        public boolean hasNext()
        {
            return keyIterator.hasNext();
        }

        /*
         * @see java.util.Iterator#next()
         */
        public String next()
        {
            return pathSupport.composePath(getPath(), keyIterator.next());
        }

        /*
         * @see java.util.Iterator#remove()
         */
        public void remove()
        {
            // Removal must go through removeFeature so that the published flag and the events stay
            // in step with the map.
            throw new UnsupportedOperationException();
        }
    }

    //--------------------------------------------------------------------------
    // LocalPath
    // --------------------------------------------------------------------------

    /**
     * Typesafe container for a path token and the remaining path after it, if any.
     */
    private class LocalPath
    {
        /** The name component of the path. */
        private String name = null;
        /** The remaining path. */
        private String subpath = null;

        /**
         * Create an instance.
         *
         * @param featurePath The feature path
         */
        private LocalPath(String featurePath)
        {
            // Malformed paths fail here, before any splitting.
            pathSupport.validatePath(featurePath);
            String relPath = featurePath;
            if (pathSupport.isAbsolutePath(featurePath)) {
                // A path outside this subtree throws IllegalArgumentException from
                // getSelfRelativePath.
                relPath = getSelfRelativePath(featurePath);
            }

            // With a limit of 2, "a/b/c" gives "a" and "b/c", and the child handles the rest.
            // Quoting keeps the separator literal.
            String[] tokens = relPath.split(Pattern.quote("/"), 2);
            name = tokens[0];
            // A null subpath marks the final token of the path.
            subpath = tokens.length == 1 ? null : tokens[1];
        }
    }
}
