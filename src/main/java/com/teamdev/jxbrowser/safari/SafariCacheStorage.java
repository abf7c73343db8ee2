package com.teamdev.jxbrowser.safari;

import com.teamdev.jxbrowser.cache.CacheStorage;
import com.teamdev.jxbrowser.webkit.SafariEngine;

/**
 * Represents a cache storage for Safari engine.
 *
 * @see com.teamdev.jxbrowser.cache.CacheStorage
 */
public class SafariCacheStorage extends CacheStorage {

    /**
     * {@inheritDoc}
     */
    public void clearCache() {
        // This is a static engine call, not tied to any single browser instance.
        SafariEngine.removeAllCachedResponses();
    }
}
