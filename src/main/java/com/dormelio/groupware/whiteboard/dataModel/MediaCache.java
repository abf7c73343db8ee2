package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.compatibility.CSoftReference;
import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.WBImage;
import com.dormelio.groupware.whiteboard.conference.RefCount;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.DeferredImageContent;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.CPropertyChangeSupport;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.image.gif.ImageObject;

import java.awt.Image;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

import org.jdom.Attribute;
import org.jdom.DataConversionException;

/**
 * Cache for storing multiple MediaData objects (organized by mediaID) and
 * managing their relationship to MediaListeners and ScreenModels.
 * 
 * This class also reports whether the cache is within size limits and notifies the 
 * expiry of instance data according to size and LRU (least recently used) strategy.
 * 
 */
public class MediaCache {
	/** Standard <code>I18n</code> object */
	private static I18n i18n = I18n.create(new Object() {
	});

	/**
	 * Estimated bytes per decoded pixel, used for instance sizing and the instanceTooBig check.
	 */
	private static int BYTES_PER_PIXEL = 4;

	// Responsibilities:
	// 1) store MediaData objects for imported images
	// 2) control size limits for this cache
	// 3) control size limits for all instances of MediaData objects (held by a SoftReference)

	/** Debug flag */
	public static final boolean DEBUG = false;

	public static final String MEDIA_CACHE_SIZE_PROP = "cacheSize";
	public static final String GLOBAL_MEDIA_CACHE_SIZE_PROP = "globalMediaCacheSize";
	public static final String MEDIA_INSTANCE_SIZE_PROP = "mediaBufferSize";
	public static final String GLOBAL_MEDIA_INSTANCE_SIZE_PROP = "globalMediaBufferSize";
	public static final String CRC_STRING = "CRC";
	public static final String LENGTH_STRING = "size";
	public static final String MEDIA_CACHE_NAME = "_MediaCache";
	public static final String MEDIA_ELEMENT_NAME = "Media";

	private HashMap mediaCache = new HashMap();
	private HashMap mediaListeners = new HashMap();
	private ArrayList mediaAddRemoveListeners = null;

	private ArrayList mediaListenersListener = new ArrayList();
	private LinkedList mediaLRUList = new LinkedList();

	private long maxImageCache = 20000000;
	private long maxImageInstance = 20000000;
	private long cacheSize = 0; // sum of raw media data array sizes in cache
	private long instanceSize = 0; // sum of cached media instances

	private CPropertyChangeSupport changeSupport = new CPropertyChangeSupport(this);

	private HashMap screenUIDHashSetByMediaID = new HashMap();
	private HashMap mediaIDHashSetByScreenUID = new HashMap();
	private HashMap screenUIDByRefObject = new HashMap();
	private HashMap refObjectHashSetByScreenUID = new HashMap();

	private WhiteboardContext context = null;

	/**
	 * constructor
	 * @param context - the enclosing Context
	 *
	 */
	public MediaCache(WhiteboardContext context) {
		super();
		this.context = context;
	} // constructor

	/**
	 * Return maximum cache size in bytes
	 * @return max bytes
	 */
	public long getMaxImageCache() {
		return maxImageCache;
	} // getMaxImageCache

	/**
	 * set the maximum number of bytes allowed for cached media instances
	 * - distribute this preference through clientList: GLOBAL_MEDIA_INSTANCE_SIZE_PROP
	 * @param newMaxInstance long value for maximum of cached instances
	 */
	public void setMaxImageInstance(long newMaxInstance) {
		setMaxImageInstance(newMaxInstance, true);
	} // setMaxImageInstance

	/**
	 * set the maximum number of bytes allowed for cached media instances
	 * - if distribute, publish this preference through clientList: GLOBAL_MEDIA_INSTANCE_SIZE_PROP
	 * @param newMaxInstance long value for maximum of cached instances
	 * @param distribute whether to publish the new value and fire a property change
	 */
	public void setMaxImageInstance(long newMaxInstance, boolean distribute) {
		long oldMax = maxImageInstance;
		maxImageInstance = newMaxInstance;
		if (distribute && context.getClientList() != null) {
			// Published only when a client list exists, but the property change below fires either
			// way.
			context.getClientList().setProperty(GLOBAL_MEDIA_INSTANCE_SIZE_PROP, new Long(newMaxInstance));
		} // if
		if (distribute) {
			changeSupport.firePropertyChange(GLOBAL_MEDIA_INSTANCE_SIZE_PROP, oldMax, newMaxInstance);
		} // if
		// Runs even when not distributing, so a lowered limit takes effect at once.
		cleanMediaInstances();
	} // setMaxImageInstance

	/**
	 * getMaxImageInstance
	 * @return max size in bytes of cached media instances
	 */
	public long getMaxImageInstance() {
		return maxImageInstance;
	} // getMaxImageInstance

	/**
	 * setMaxImageCache
	 * @param newMax - max global image cache size
	 */
	public void setMaxImageCache(long newMax) {
		setMaxImageCache(newMax, true);
	} // setMaxImageCache

	/**
	 * setMaxImageCache
	 * @param newMax - max global image cache size
	 * @param distribute whether to publish the new value and fire a property change
	 */
	public void setMaxImageCache(long newMax, boolean distribute) {
		long oldMax = maxImageCache;
		// Changing this limit evicts nothing; it only changes what isCacheFull and willExceedCache
		// report.
		maxImageCache = newMax;
		if (distribute && context.getClientList() != null) {
			context.getClientList().setProperty(GLOBAL_MEDIA_CACHE_SIZE_PROP, new Long(newMax));
		} // if
		if (distribute) {
			changeSupport.firePropertyChange(GLOBAL_MEDIA_CACHE_SIZE_PROP, oldMax, newMax);
		} // if
	} // setMaxImageCache

	/**
	 * cache is full if payload size (bytes) exceeds limit
	 * @return true if cache size > maxImageCache bytes
	 */
	public boolean isCacheFull() {
		return cacheSize > maxImageCache;
	} // isCacheFull

	/**
	 * willExceedCache
	 * @param additionalSize bytes to add
	 * @return true if adding the bytes would exceed the cache limit
	 */
	public boolean willExceedCache(int additionalSize) {
		return (cacheSize + additionalSize) > maxImageCache;
	} // willExceedCache

	/**
	 * How much space left (or neg number) in media cache
	 * @param additionalSize bytes to add
	 * @return int of space left
	 */
	public int spaceRemaining(int additionalSize) {
		// Goes negative once over the limit: with a limit of 20,000,000, 19,000,000 cached and
		// 2,000,000 more, the result is -1,000,000.
		return (int)(maxImageCache - (cacheSize + additionalSize));
	} // spaceRemaining

	/**
	 * get size of media cache in bytes
	 * @return long number of bytes
	 */
	public long getCacheSize() {
		return cacheSize;
	} // getCacheSize

	/**
	 * get size of media instance cache in bytes
	 * @return long number of bytes
	 */
	public long getInstanceSize() {
		return instanceSize;
	} // getInstanceSize

	/**
	 * add a listener to this Cache's property change support
	 * @param lst PropertyChangeListener
	 */
	public void addPropertyChangeListener(PropertyChangeListener lst) {
		changeSupport.addPropertyChangeListener(lst);
	} // addPropertyChangeListener

	/**
	 * Add a listener to this Cache's property change support
	 * @param prop String name of property
	 * @param lst PropertyChangeListener
	 */
	public void addPropertyChangeListener(String prop, PropertyChangeListener lst) {
		changeSupport.addPropertyChangeListener(prop, lst);
	} // addPropertyChangeListener

	/**
	 * Remove a listener from this Cache's property change support
	 * @param lst PropertyChangeListener
	 */
	public void removePropertyChangeListener(PropertyChangeListener lst) {
		changeSupport.removePropertyChangeListener(lst);
	} // removePropertyChangeListener

	/**
	 * Remove a listener from this Cache's property change support
	 * @param prop String name of property
	 * @param lst PropertyChangeListener
	 */
	public void removePropertyChangeListener(String prop, PropertyChangeListener lst) {
		changeSupport.removePropertyChangeListener(prop, lst);
	} // removePropertyChangeListener

	/**
	 * add a new MediaData object to the cache
	 * @param mediaData MediaData
	 * @param screenUID Long screen referencing the media
	 * @return MediaData the added data (may be an existing object with equal bytes and crc)
	 */
	public MediaData add(MediaData mediaData, Long screenUID) {
		MediaItem item = null;
		item = (MediaItem)mediaCache.get(mediaData.getMediaID());

		// Only the first MediaData for an ID is stored; later equal objects just add a screen
		// reference and leave the cache size unchanged.
		if (item == null) {
			// this is the first reference to this object
			item = new MediaItem(mediaData);
			mediaCache.put(mediaData.getMediaID(), item);
			// Data without media yet contributes nothing to cacheSize until define supplies the
			// bytes.
			if (mediaData.getMedia() != null) {
				updateCacheSize(mediaData, true);
			} // if
		} // if

		item.addScreen(screenUID);
		noteMediaReference(mediaData);

		// May return a different object from the argument; callers should keep the returned one.
		return item.getMediaData();
	} // add

	/**
	 * define new media object w/o adding screenUID origination info
	 *
	 * @param mediaData MediaData
	 * @param originatorId Short originator of the media (may be null)
	 * @return MediaData the actual data object cached (may be an equal item already in cache)
	 */
	public MediaData define(MediaData mediaData, Short originatorId) {
		MediaItem item;

		if (!mediaCache.containsKey(mediaData.getMediaID())) {
			// this is the first reference to this object
			item = new MediaItem(mediaData);
			mediaCache.put(mediaData.getMediaID(), item);
			// A new ID must arrive with media, since updateCacheSize reads its length.
			updateCacheSize(mediaData, true);
		} else {
			item = (MediaItem)mediaCache.get(mediaData.getMediaID());

			// Data that already has media wins; the argument is dropped and no event is fired.
			if (item.getMediaData().getMedia() != null) {
				// we already have this data
				return item.getMediaData();
			} else {
				// we have this data but no media yet - insert the new media data object here
				updateCacheSize(mediaData, true);
				// Fills in a placeholder entry created by add before its bytes were known, keeping
				// existing screen references on the item.
				item.setMediaData(mediaData);
			} // if

		} // if

		// Listeners hear code 1 both for a new ID and for a placeholder that just received its
		// media.
		MediaEvent event = new MediaEvent(item, 1, originatorId);
		fireMediaListeners(event);

		noteMediaReference(mediaData);

		return item.getMediaData();
	} // define

	/**
	 * Records (or removes) the association between a referencing object, its screen
	 * and a media ID.
	 *
	 */
	public void registerMediaScreenReference(Long refObjectID, boolean createReference,
			ScreenModel screen, MediaID mediaID) {

		// Any null argument makes this a no-op for both creating and removing.
		if ((refObjectID != null) && (screen != null) && (mediaID != null)) {
			Long screenUID = screen.getObjectID();
			Long mediaIDLong = mediaID.getMediaIDLong();

			if (createReference) {
				// Each ref object maps to a single screen; registering it again replaces the
				// earlier screen.
				screenUIDByRefObject.put(refObjectID, screenUID);

				// mediaID Key
				HashSet existingSet = (HashSet)mediaIDHashSetByScreenUID.get(screenUID);

				if (existingSet == null) {
					existingSet = new HashSet();
					mediaIDHashSetByScreenUID.put(screenUID, existingSet);
				} // if

				existingSet.add(mediaIDLong);

				existingSet = (HashSet)screenUIDHashSetByMediaID.get(mediaIDLong);

				if (existingSet == null) {
					existingSet = new HashSet();
					screenUIDHashSetByMediaID.put(mediaIDLong, existingSet);
				} // if

				existingSet.add(screenUID);

				// screenUID Key
				existingSet = (HashSet)refObjectHashSetByScreenUID.get(screenUID);

				if (existingSet == null) {
					existingSet = new HashSet();
					refObjectHashSetByScreenUID.put(screenUID, existingSet);
				} // if

				existingSet.add(refObjectID);
			} else {
				screenUIDByRefObject.remove(refObjectID);

				// mediaID Key
				HashSet existingSet = (HashSet)mediaIDHashSetByScreenUID.get(screenUID);

				if (existingSet != null) {
					existingSet.remove(mediaIDLong);

					// Empty sets are dropped so the maps hold only live associations and toString
					// lists no stale keys.
					if (existingSet.isEmpty()) {
						mediaIDHashSetByScreenUID.remove(screenUID);
					} // if
				} // if

				existingSet = (HashSet)screenUIDHashSetByMediaID.get(mediaIDLong);

				if (existingSet != null) {
					existingSet.remove(screenUID);

					if (existingSet.isEmpty()) {
						screenUIDHashSetByMediaID.remove(mediaIDLong);
					}

				} // if

				// screenUID Key
				existingSet = (HashSet)refObjectHashSetByScreenUID.get(screenUID);

				if (existingSet != null) {
					existingSet.remove(refObjectID);

					if (existingSet.isEmpty()) {
						refObjectHashSetByScreenUID.remove(screenUID);
					} // if
				} // if
			} // if
		} // if
	} // registerMediaScreenReference

	/**
	 * getScreenUIDSet
	 * @param mediaID
	 * @return HashSet
	 */
	public HashSet getScreenUIDSet(Long mediaID) {
		HashSet screenUIDs = (HashSet)screenUIDHashSetByMediaID.get(mediaID);

		// The stored set is returned live when present; an absent ID yields a fresh empty set that
		// is not stored.
		if (screenUIDs == null) {
			screenUIDs = new HashSet();
		} // if

		return screenUIDs;
	} // getScreenUIDSet

	/**
	 * Are all the conference screens this media item references saveable by the user
	 * @param mediaId MediaID id of a cached item
	 */
	public boolean isMediaSaveable(MediaID mediaId) {
		boolean canPublish = true;

		MediaItem mediaItem = getMediaItem(mediaId);
		// Only checks screens when the item's screen flag is set; an absent item, or one with the
		// flag clear, counts as saveable.
		if ((mediaItem != null) && mediaItem.calculateScreenUIDs()) {
			HashSet screenUIDSet = new HashSet();
			ScreenModel screen = null;
			ArrayList mediaList2 = (ArrayList)mediaListeners.get(mediaId);

			if (mediaList2 != null) {
				Iterator iter = mediaList2.iterator();

				while (iter.hasNext()) {
					Object object = iter.next();
					if (object instanceof WBImage) {
						WBImage wbImage = (WBImage)object;
						if (wbImage.getParent() != null) {
							screen = wbImage.getParent().getScreenParent();
							// Non-conference screens are ignored; one conference screen that
							// cannot save makes the whole result false.
							if (screen != null && screen.isConferenceNode()) {
								canPublish &= screen.canSave();
							} // if
						} // if
					} // if
				} // while
			} // if
		} // if
		return canPublish;
	} // isMediaSaveable

	/**
	 * remove a screen reference to a MediaData object; when no references remain,
	 * remove it from the cache and notify listeners
	 * @param mediaData MediaData
	 * @param screenUID Long screen releasing the media
	 * @return true if the item was found in the cache
	 */
	public boolean remove(MediaData mediaData, Long screenUID) {
		boolean canRemove = false;

		MediaItem item = (MediaItem)mediaCache.get(mediaData.getMediaID());
		if (item != null) {
			int refCount = item.removeScreen(screenUID);

			if (refCount <= 0) {
				// remove the image from cache and notify listeners it has been removed
				if (mediaData.getMedia() != null) {
					updateCacheSize(mediaData, false);
				} // if

				// Listeners are told with code 2, distinct from the 1 used by define, before the
				// item leaves mediaCache.
				MediaEvent event = new MediaEvent(item, 2, null);
				fireMediaListeners(event);

				boolean inTransit = this.isInTransit(mediaData.getMediaID());
				mediaCache.remove(mediaData.getMediaID());
				mediaData.setMedia(null);

				try {
					if (inTransit) {
						context.getDataExporter().doneDataInTransit(
							mediaData.getMediaID().getMediaIDLong(),
							null, null, false, null);
					} // if
				} catch (Exception ignore) {}

				mediaListeners.remove(mediaData.getMediaID());
			} // if

			synchronized (mediaLRUList) {
				mediaLRUList.remove(mediaData);
				// True whenever the item was found, even if other screens still hold references
				// and the item stays cached.
				canRemove = true;
			} // synch
		} // if

		return canRemove;
	} // remove

	/**
	 * prune from cache all unreferenced media items
	 */
	public void pruneUnreferenced() {
		// The values are copied into an array first because remove deletes from mediaCache, which
		// would break a live iterator over it.
		MediaItem[] items = new MediaItem[mediaCache.size()];
		int entryCount = 0;

		synchronized (mediaCache) {
			Iterator iter = mediaCache.values().iterator();
			while (iter.hasNext()) {
				items[entryCount++] = (MediaItem)iter.next(); // avoid build a list
			} // while
		} // synchronized

		for (int i = 0; i < items.length; i++) {
			// Only unreferenced items with non-empty media are removed; a null screenUID is
			// passed since no screen is being released.
			if (items[i].getRefCount() == 0) {
				if (items[i].getMediaData().getMedia() != null && items[i].getMediaData().getMedia().length > 0) {
					remove(items[i].getMediaData(), null);
				}
			}
		}
	} // pruneUnreferenced

	/**
	 * Is this media item currently in transit
	 * @param mediaID MediaID
	 * @return true if in transit; otherwise false
	 */
	public boolean isInTransit(MediaID mediaID) {
		boolean rc = false;
		MediaItem mediaItem = (MediaItem)mediaCache.get(mediaID);

		if (mediaItem != null) {
			rc = mediaItem.isInTransit();
		} // if

		return rc;
	} // isInTransit

	/**
	 * decrementInTransit
	 * @param mediaID MediaID id of a cached item
	 */
	public boolean decrementInTransit(MediaID mediaID) {
		boolean isFinished = false;
		MediaItem mediaItem = (MediaItem)mediaCache.get(mediaID);

		if (mediaItem != null) {
			// False when the ID is not cached.
			isFinished = mediaItem.decrementInTransit();
		} // if

		return isFinished;
	} // decrementInTransit

	/**
	 * incrementInTransit
	 * @param mediaID MediaID id of a cached item
	 */
	public void incrementInTransit(MediaID mediaID) {
		MediaItem mediaItem = (MediaItem)mediaCache.get(mediaID);

		if (mediaItem != null) {
			mediaItem.incrementInTransit();
		} // if
	} // incrementInTransit

	/**
	 * Updates size of cache in bytes as MediaData is added or removed
	 */
	private void updateCacheSize(MediaData mediaData, boolean add) {
		long oldSize = cacheSize;

		if (add) {
			cacheSize += mediaData.getMedia().length;
		} else {
			cacheSize -= mediaData.getMedia().length;
		} // if
		// Requires non-null media, since the length is read directly.
		changeSupport.firePropertyChange(MEDIA_CACHE_SIZE_PROP, oldSize, cacheSize);
	} // updateCacheSize

	/**
	 * add a MediaListener to the Cache mapped to the MediaData mediaId
	 * @param l MediaListener to add
	 * @param mediaData MediaData
	 */
	public void addMediaListener(MediaListener l, MediaData mediaData) {
		ArrayList mediaList = (ArrayList)mediaListeners.get(mediaData.getMediaID());

		if (mediaList == null) {
			mediaList = new ArrayList();
			mediaListeners.put(mediaData.getMediaID(), mediaList);
		} // if

		// Duplicates are allowed; the same listener added twice is called twice per event.
		mediaList.add(l);
		fireMediaListenersListeners(mediaData, l, true);
		// The media must already be cached, since the item is looked up without a null check.
		getMediaItem(mediaData.getMediaID()).setCalculateScreenUIDs(true);
	} // addMediaListener

	/**
	 * removeMediaListener
	 * @param l MediaListener
	 * @param mediaData MediaData
	 */
	public void removeMediaListener(MediaListener l, MediaData mediaData) {
		if (mediaData == null) {
			System.out.println("MediaCache, remove listener for null data: " + mediaData);
		} // if

		ArrayList mediaList = (ArrayList)mediaListeners.get(mediaData.getMediaID());

		if (mediaList != null) {
			mediaList.remove(l);

			if (mediaList.isEmpty()) {
				if (mediaListeners.remove(mediaData.getMediaID()) == null) {
					Debug.message(this, "removeMediaListeners", "mediaId not removed from mediaListeners: "
							+ mediaData.getMediaID());
				} // if
			} // if
		} // if

		fireMediaListenersListeners(mediaData, l, false);
		MediaItem item = getMediaItem(mediaData.getMediaID());
		if (item != null) {
			item.setCalculateScreenUIDs(true);
		} // if
	} // removeMediaListener

	/**
	 * addMediaListenerListener
	 * @param l MediaListenersListener
	 */
	public void addMediaListenerListener(MediaListenersListener l) {
		if (!mediaListenersListener.contains(l)) {
			mediaListenersListener.add(l);
		} // if
	} // addMediaListenerListener

	/**
	 * removeMediaListenerListener
	 * @param l MediaListenersListener
	 */
	public void removeMediaListenerListener(MediaListenersListener l) {
		mediaListenersListener.remove(l);
	} // removeMediaListenerListener

	/**
	 * fireMediaListenersListeners
	 * @param mediaData MediaData
	 * @param l MediaListener
	 * @param added boolean
	 */
	void fireMediaListenersListeners(MediaData mediaData, MediaListener l, boolean added) {
		Iterator iter = mediaListenersListener.iterator();

		while (iter.hasNext()) {
			((MediaListenersListener)iter.next()).onMediaListenersChange(mediaData, l, added);
		} // while
	} // fireMediaListenersListeners

	/**
	 * addMediaListener
	 * @param l MediaListener
	 */
	public void addMediaListener(MediaListener l) {
		// The list is created on demand and reset to null when it empties, so firing costs nothing
		// when nobody listens.
		if (mediaAddRemoveListeners == null) { // null is an efficiency if no listeners are registered
			mediaAddRemoveListeners = new ArrayList();
		} // if

		synchronized (mediaAddRemoveListeners) {
			mediaAddRemoveListeners.add(l);
		} // synch
	} // addMediaListener

	/**
	 * removeMediaListener
	 * @param l MediaListener
	 */
	public void removeMediaListener(MediaListener l) {
		if (mediaAddRemoveListeners != null) {
			synchronized (mediaAddRemoveListeners) {
				mediaAddRemoveListeners.remove(l);
				if (mediaAddRemoveListeners.isEmpty())
					mediaAddRemoveListeners = null;
			} // synch
		} // if
	} // removeMediaListener

	/**
	 * fireMediaListeners
	 * @param event MediaEvent
	 */
	private void fireMediaListeners(MediaEvent event) {
		ArrayList mediaList = (ArrayList)mediaListeners.get(event.getMediaItem().getMediaData().getMediaID());

		if (mediaAddRemoveListeners != null) { // assume not if no listeners registered
			MediaListener[] listeners = null;

			synchronized (mediaAddRemoveListeners) {
				// Listeners are copied under the lock and called outside it, so a callback can add
				// or remove listeners without deadlock or concurrent modification.
				listeners = new MediaListener[mediaAddRemoveListeners.size()];
				listeners = (MediaListener[])mediaAddRemoveListeners.toArray(listeners);
			} // synch

			for (int i = 0; i < listeners.length; i++) {
				// A listener that returns true is treated as one-shot and removed.
				if (listeners[i].onMedia(event) && (mediaAddRemoveListeners != null)) {
					synchronized (mediaAddRemoveListeners) {
						mediaAddRemoveListeners.remove(listeners[i]);
					} // synch
				} // if
			} // for

			if (mediaAddRemoveListeners != null) {
				synchronized (mediaAddRemoveListeners) {
					if (mediaAddRemoveListeners.isEmpty()) { // keep 'null' the efficient default
						mediaAddRemoveListeners = null;
					} // if
				} // synch
			} // if
		} // if

		// Per-media listeners are called after the global ones, directly from the live list;
		// returning true removes them the same way.
		if (mediaList != null) {
			Iterator iter = mediaList.iterator();

			while (iter.hasNext()) {
				MediaListener l = (MediaListener)iter.next();
				boolean removeListener = l.onMedia(event);

				if (removeListener) {
					iter.remove();
				} // if
			} // while

			// Drops the map entry once the last per-media listener has gone.
			if (mediaList.isEmpty() && (mediaListeners.remove(event.getMediaItem().getMediaData().getMediaID()) == null)) {
				Debug.message(this, "fireMediaListeners", "mediaId not removed from mediaListeners: "
						+ event.getMediaItem().getMediaData().getMediaID());
			} // if
		} // if
	} // fireMediaListeners

	/**
	 * get number of refs to the MediaData object associated with the give mediaID
	 * @param mediaID MediaID
	 * @return int number of refs or zero
	 */
	public int getRefCount(MediaID mediaID) {
		MediaItem item = getMediaItem(mediaID);
		return item != null ? item.getRefCount() : 0;
	} // getRefCount

	/**
	 * getMediaItem
	 * @param mediaID MediaID
	 * @return MediaItem
	 */
	public MediaItem getMediaItem(MediaID mediaID) {
		return (MediaItem)mediaCache.get(mediaID);
	}

	/**
	 * Returns the cached MediaData for these bytes, or a new MediaData if the
	 * cache does not contain them.
	 *
	 * @param mediaBytes raw media bytes.
	 * @return the cached or newly created MediaData.
	 */
	public MediaData newMediaData(byte[] mediaBytes) {
		MediaItem mediaItem = null;
		MediaData mediaData = null;
		// The MediaID is derived from the bytes, so equal bytes return the cached MediaData; a new
		// MediaData is not added to the cache here.
		MediaID mediaID = new MediaID(mediaBytes);

		synchronized (this) {
			mediaItem = (MediaItem)mediaCache.get(mediaID);

			if (mediaItem == null) {
				mediaData = new MediaData(context, mediaBytes);
			} else {
				mediaData = mediaItem.getMediaData();
			} // if
		} // synch

		return mediaData;
	} // newMediaData

	/**
	 * Is this MediaID in the cache?
	 * @param mediaID MediaID
	 * @return true if found, else false
	 */
	public boolean contains(MediaID mediaID) {
		return mediaCache.containsKey(mediaID);
	} // contains

	/**
	 * emitDefinedMedia - write out to the provided output stream the MediaID and
	 *  number of refs for each item in this MediaCache that isDefined()
	 * @param ostr WBOutputStream to write
	 */
	public void emitDefinedMedia(WBOutputStream ostr) {
		LinkedList mediaExchangeList = new LinkedList();

		Iterator iter = mediaCache.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();

			MediaID key = (MediaID)entry.getKey();
			MediaItem item = (MediaItem)entry.getValue();

			if (item.isDefined()) {
				MediaExchangeEntry mediaExchangeEntry = this.new MediaExchangeEntry(key, item.getRefCount());
				mediaExchangeList.add(mediaExchangeEntry);
			} // if
		} // while

		try {
			// Entry count is written as a short, then each entry as MediaID followed by its ref
			// count as a short; readDefinedMedia reads in the same order.
			ostr.writeShort(mediaExchangeList.size());
			iter = mediaExchangeList.iterator();
			while (iter.hasNext()) {
				MediaExchangeEntry mediaExchangeEntry = (MediaExchangeEntry)iter.next();
				mediaExchangeEntry.objectToStream(ostr);
			} // while
		} catch (Exception ex) {
			ex.printStackTrace();
		} // try
	} // emitDefinedMedia

	/**
	 * readDefinedMedia - read from the given input stream the MediaID and RefCount 
	 *  for each media item written by emitDefinedMedia
	 * @param istr WBInputStream to read
	 * @return HashMap of MediaIDs & mapped RefCounts
	 */
	public HashMap readDefinedMedia(WBInputStream istr) {
		HashMap resultHash = new HashMap();
		try {
			int numEntries = istr.readShort();
			for (int i = 0; i < numEntries; i++) {
				MediaExchangeEntry entry = this.new MediaExchangeEntry(istr);
				resultHash.put(entry.getMediaID(), entry.getRefCount());
			} // for
		} catch (Exception ex) {
			ex.printStackTrace();
		} // try

		return resultHash;
	} // readDefinedMedia

	class MediaExchangeEntry {
		private MediaID mediaID;
		private RefCount refCount;

		/**
		 * Constructor
		 * @param mediaID MediaID
		 * @param refCount int
		 */
		public MediaExchangeEntry(MediaID mediaID, int refCount) {
			this.mediaID = mediaID;
			this.refCount = new RefCount(refCount);
		} // constructor

		/**
		 * Constructor
		 * @param istr input stream to read
		 */
		public MediaExchangeEntry(WBInputStream istr) {
			try {
				this.mediaID = MediaID.streamToObject(istr);
				this.refCount = new RefCount(istr.readShort());
			} catch (Exception ex) {
				ex.printStackTrace();
			} // try
		} // constructor

		/**
		 * toString
		 * @return String
		 */
		public String toString() {
			return this.mediaID.toString() + ", ref: " + this.refCount;
		} // toString

		/**
		 * Gets the mediaID attribute
		 * @return The mediaID value
		 */
		public MediaID getMediaID() {
			return this.mediaID;
		} // getMediaID

		/**
		 * Gets the refCount attribute
		 * @return The refCount value
		 */
		public RefCount getRefCount() {
			return this.refCount;
		} // getRefCount

		/**
		 * Write this MediaExchangeEntry to the provided output stream
		 * @param ostr WBOutputStream
		 */
		public void objectToStream(WBOutputStream ostr) {
			try {
				this.mediaID.objectToStream(ostr);
				ostr.writeShort(this.refCount.getRefCount());
			} catch (Exception e) {
				e.printStackTrace();
			} // try
		} // objectToStream

	} // inner class MediaExchangeEntry

	/**
	 * noteMediaReference - update LRU structure and the bookkeeping stats. Note: if
	 * the new media data object equals the head object in the list, then the list is
	 * unchanged.
	 * @param mediaData MediaData
	 */
	public void noteMediaReference(MediaData mediaData) {
		synchronized (mediaLRUList) {
			// The head test compares identity, while remove below uses equals, so an equal but
			// distinct object at the head is still moved and a clean pass still runs.
			if (mediaLRUList.isEmpty() || (mediaData != mediaLRUList.getFirst())) {
				if (mediaData != null && mediaData.getMediaID() != null) {
					mediaLRUList.remove(mediaData); // remove the item
					mediaLRUList.addFirst(mediaData); // bubble current MediaData up to head of list
					// Eviction is checked only when the LRU order changes; repeated references to
					// the head object cost nothing.
					cleanMediaInstances();
				} // if
			} // if
		} // synch
	} // noteMediaReference

	/**
	 * cleanMediaInstances - if too many instances cached, remove some (and fire changeSupport change)
	 */
	private void cleanMediaInstances() {
		long oldSize = instanceSize;

		synchronized (mediaLRUList) {
			if (mediaLRUList.isEmpty()) {
				return;
			} // if

			instanceSize = calculateInstanceSize();
			// frees oldest batch of 1/3
			if (instanceSize > maxImageInstance) {
				// Eviction stops at two thirds of the limit rather than just under it, so the next
				// few references do not trigger another pass at once; with the default 20,000,000
				// bytes the target is 13,333,333.
				long targetSize = (2 * maxImageInstance) / 3; // remove 1/3th
				// Walks from the tail, which holds the least recently referenced MediaData because
				// noteMediaReference always moves a reference to the head.
				ListIterator lIter = mediaLRUList.listIterator(mediaLRUList.size());

				while (lIter.hasPrevious() && instanceSize > targetSize) {
					MediaData data = (MediaData)lIter.previous();

					if (data.getMediaInstance() == null) {
						// nothing to free
					} else if (data.getMediaInstance().get() instanceof ImageObject) {
						ImageObject imageObject = (ImageObject)(data.getMediaInstance().get());
						instanceSize -= imageObject.getPixelSum() * BYTES_PER_PIXEL;
						imageObject.flush();

						data.setMediaInstance(null);
					} else if (data.getMediaInstance().get() instanceof Image) {
						((Image)data.getMediaInstance().get()).flush();
					} // if
				} // while
			} // if
		} // synch

		// Fires even when nothing was freed; the early return on an empty list above fires
		// nothing.
		changeSupport.firePropertyChange(MEDIA_INSTANCE_SIZE_PROP, oldSize, instanceSize);
	} // cleanMediaInstances

	/**
	 * calculateInstanceSize - sum the MediaData objects and set the instanceSize member
	 * @return long bytes in media instance cache
	 */
	private long calculateInstanceSize() {
		MediaItem mediaItem;
		CSoftReference instance;
		ImageObject imageObject;

		synchronized (mediaCache) {
			// Writes the field as well as returning the sum, so instanceSize is recomputed from
			// scratch on every clean pass.
			instanceSize = 0;
			Iterator iter = mediaCache.values().iterator();

			while (iter.hasNext()) {
				mediaItem = (MediaItem)iter.next();
				instance = mediaItem.getMediaData().getMediaInstance();

				if (instance != null) {

					// A decoded ImageObject is estimated at 4 bytes per pixel, e.g. 100 x 100
					// pixels adds 40,000 bytes.
					if (instance.get() instanceof ImageObject) {
						imageObject = (ImageObject)instance.get();
						instanceSize += (imageObject.getPixelSum() * BYTES_PER_PIXEL);
					} // if

					// The raw media length is added for every item that holds an instance of any
					// type, on top of any pixel estimate.
					instanceSize += mediaItem.getMediaData().getMediaID().getLength();
				} // if

			} // while
		} // synch

		return instanceSize;
	} // calculateInstanceSize

	/**
	 * instanceTooBig - does instance of this size reach the limit (maxImageInstance)
	 * @param pixelCount int number of pixels to be allocated in the image instance
	 * @return true iff byte count reaches or exceeds the limit
	 */
	public boolean instanceTooBig(int pixelCount) {
		// At or above the limit counts as too big, so an image of exactly maxImageInstance bytes
		// is rejected.
		return (pixelCount * BYTES_PER_PIXEL) >= maxImageInstance;
	} // instanceTooBig

	/**
	 * elementToMediaCache - insert each of the media items found in the media cache element
	 *				<_MediaCache>
	 *					<Media size="..." CRC="...">hex bytes</Media>
	 *				</_MediaCache>
	 * @param mediaElement WBElement holding the Media children
	 * @param progress to update
	 */
	public void elementToMediaCache(WBElement mediaElement, ProgressUpdate progress) throws Exception {

		Iterator iter = mediaElement.getChildren().iterator();

		try {
			while (iter.hasNext()) {
				WBElement element = (WBElement)iter.next();

				if (element != null && element.getName().equals(MediaCache.MEDIA_ELEMENT_NAME)) {
					// validates the size and CRC attributes
					element.getAttribute(MediaCache.LENGTH_STRING).getIntValue();
					element.getAttribute(MediaCache.CRC_STRING).getLongValue();
					byte[] bytes = Utils.bytesFromHex(element.getText());

					// The child is taken out of the source element once its bytes are decoded, so
					// processed media is consumed from the element.
					iter.remove();

					MediaData mediaData = new MediaData(context, bytes);
					define(mediaData, null);
				} // if
			} // while
		} catch (DataConversionException ex) {
			// Children handled before the bad one stay defined; the dialog appears only when a
			// controller exists.
			if (context.getController() != null) {
				ModalDialog.showMessageDialog(context.getBean().getAppFrame(),
						i18n.getString("MediaCache.badMedia"), i18n.getString("MediaCache.badMediaTitle"),
						JOptionPane.ERROR_MESSAGE);
			} // if
		} // try
	} // elementToMediaCache

	/**
	 * emitMediaCache -- create an element for the media item set provided (or all items in
	 * cache) and add it to the passed whiteboardModel.
	 * @param whiteboardModel element to add media to
	 * @param mediaSet only add these items (all cached items if null or empty)
	 * @param progress to update
	 */
	public void emitMediaCache(WBElement whiteboardModel, Set mediaSet, ProgressUpdate progress) throws Exception {
		WBElement imElement = null;
		Set instanceSet = new HashSet();
		MediaItem mediaItem;
		MediaID mediaID;
		Iterator iter;
		int numOfItems;

		if ((mediaSet == null) || mediaSet.isEmpty()) {
			iter = mediaCache.values().iterator();
			numOfItems = mediaCache.size();
		} else {
			// A supplied set is iterated as MediaItem objects, so it must hold items, not IDs.
			iter = mediaSet.iterator();
			numOfItems = mediaSet.size();
		} // if

		WBElement element = new WBElement(MediaCache.MEDIA_CACHE_NAME);
		progress.incrementMaximum(numOfItems);

		while (iter.hasNext()) {
			mediaItem = (MediaItem)iter.next();
			mediaID = mediaItem.getMediaData().getMediaID();

			// Only defined, saveable, still referenced items are written, and only when their
			// length is above zero.
			if ((mediaItem != null) && mediaItem.isDefined() && (mediaItem.getMediaData() != null)
					&& isMediaSaveable(mediaID) && (mediaItem.getRefCount() > 0)) {

				if (mediaID.getLength() > 0) {
					imElement = new WBElement(MediaCache.MEDIA_ELEMENT_NAME);

					if (mediaItem.getMediaData() != null) {
						imElement.setAttribute(new Attribute(MediaCache.LENGTH_STRING, Integer.toString(
								mediaID.getLength())));

						imElement.setAttribute(new Attribute(MediaCache.CRC_STRING, Long.toString(mediaID.getCRC())));

						imElement.addContent(new DeferredImageContent(mediaItem.getMediaData().getMedia()));
					} // if

					element.addContent(imElement);
				} // if
			}

			// Progress advances for every item, written or skipped, so it reaches the maximum set
			// above.
			progress.setValue(progress.getValue() + 1);
		} // while

		whiteboardModel.addContent(element);
		return;
	} // emitMediaCache

	/**
	 * toString
	 * @return String representation of this object
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("MediaCache(" + mediaCache.size() + "):\n");
		Iterator iter1 = mediaCache.entrySet().iterator();

		while (iter1.hasNext()) {
			Map.Entry entry = (Map.Entry)iter1.next();
			buf.append("   " + (MediaItem)entry.getValue());
		} // while

		buf.append("MediaListeners(" + mediaListeners.size() + "):\n");
		iter1 = mediaListeners.entrySet().iterator();
		while (iter1.hasNext()) {
			Map.Entry entry = (Map.Entry)iter1.next();
			ArrayList list = (ArrayList)entry.getValue();
			Iterator iter2 = list.iterator();
			buf.append("media: " + entry.getKey() + ", listeners:\n");
			while (iter2.hasNext()) {
				buf.append("           " + (MediaListener)iter2.next() + "\n");
			}
		} // while

		buf.append("\nMediaIDHashSetByScreenUID(" + mediaIDHashSetByScreenUID.size() + "):\n");
		iter1 = mediaIDHashSetByScreenUID.entrySet().iterator();
		while (iter1.hasNext()) {
			Map.Entry entry = (Map.Entry)iter1.next();
			HashSet existingSet = (HashSet)entry.getValue();
			Long tempLong;

			buf.append("screenUID: " + WBUtils.uniqueIDAsHex((Long)entry.getKey()) + " mediaIDs: \n");
			Iterator iter2 = existingSet.iterator();

			while (iter2.hasNext()) {
				tempLong = (Long)iter2.next();
				buf.append("  " + getMediaItem(new MediaID(tempLong)));
			} // while
		} // while

		buf.append("\nScreenUIDHashSetByMediaID(" + screenUIDHashSetByMediaID.size() + "):\n");
		iter1 = screenUIDHashSetByMediaID.entrySet().iterator();
		while (iter1.hasNext()) {
			Map.Entry entry = (Map.Entry)iter1.next();
			HashSet existingSet = (HashSet)entry.getValue();
			Long tempLong1 = (Long)entry.getKey();

			int lineLimit = 0;

			buf.append("mediaID: " + getMediaItem(new MediaID(tempLong1)) + " screenUIDs:  ");

			Iterator iter2 = existingSet.iterator();

			while (iter2.hasNext()) {
				Long tempLong = (Long)iter2.next();
				buf.append(WBUtils.uniqueIDAsHex(tempLong));
				// Breaks the line after every 13 IDs.
				if (iter2.hasNext() && (lineLimit < 12)) {
					buf.append(", ");
					lineLimit++;
				} else {
					buf.append("\n  ");
					lineLimit = 0;
				} // if
			} // while
		} // while

		buf.append("\nRefObjectHashSetByScreenUID(" + refObjectHashSetByScreenUID.size() + "):\n");
		iter1 = refObjectHashSetByScreenUID.entrySet().iterator();
		while (iter1.hasNext()) {
			Map.Entry entry = (Map.Entry)iter1.next();
			HashSet existingSet = (HashSet)entry.getValue();

			int lineLimit = 0;

			buf.append("screenUID: " + WBUtils.uniqueIDAsHex((Long)entry.getKey()) + ",  refObjects:\n");
			Iterator iter2 = existingSet.iterator();

			while (iter2.hasNext()) {
				buf.append("  " + WBUtils.uniqueIDAsHex((Long)iter2.next()));
				if (iter2.hasNext() && (lineLimit < 12)) {
					buf.append(", ");
					lineLimit++;
				} else {
					buf.append("\n  ");
					lineLimit = 0;
				} // if
			} // while
		} // while
		buf.append("\nScreenUIDByRefObject(" + screenUIDByRefObject.size() + "):\n");
		iter1 = screenUIDByRefObject.entrySet().iterator();

		while (iter1.hasNext()) {
			Map.Entry entry = (Map.Entry)iter1.next();
			Long tempLong = (Long)entry.getValue();

			buf.append("refObject: " + WBUtils.uniqueIDAsHex((Long)entry.getKey()) + " screenUID: "
					+ WBUtils.uniqueIDAsHex(tempLong) + "\n");
		} // while

		buf.append("\n");

		return buf.toString();
	} // toString

} // MediaCache
