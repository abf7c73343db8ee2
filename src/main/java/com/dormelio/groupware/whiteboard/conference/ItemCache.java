package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;

import java.util.HashMap;

/**
 * ItemCache is a reference-counted cache of the serialized form of items,
 * keyed by node and revision.
 */

public class ItemCache
{

	/**
	 * Holds no lock; callers must not use one cache from several threads at once.
	 */
	private static final boolean DEBUG = false;
	
	// Cache entries keyed by node and revision.
	private HashMap cacheMap = new HashMap();


	/**
	 * Get the buffer for the object based on the supplied node and revision. A reference count is
	 * <b>NOT</b> incremented. Returns <b>null</b> if not found.
	 * 
	 * @param node 	object to get buffer for (must match equals)
	 * @param revision
	 * @return the byte array buffer or null if not found
	 */
	public byte[] getBuffer(RegisteredTemplate node, short revision) {

		NodeKey nodeKey = new NodeKey(node, revision);
		ItemCacheEntry entry = (ItemCacheEntry)cacheMap.get(nodeKey);

		// The instanceof test also yields null for a missing entry.
		return (entry instanceof ItemCacheEntry) ? entry.getBuffer() : null;
	}

	/**
	* Get the buffer for the object based on the supplied node and revision. A reference count is
	* incremented. Returns <b>null</b> if not found.
	* 
	* @param node  object to get buffer for (must match equals)
	* @param revision
	* @return the byte array buffer or null if not found
	*/
	public byte[] refBuffer(RegisteredTemplate node, short revision) {

		NodeKey nodeKey = new NodeKey(node, revision);
		ItemCacheEntry entry = (ItemCacheEntry)cacheMap.get(nodeKey);

		if (entry instanceof ItemCacheEntry) {
			entry.incrementRefCount();
			return entry.getBuffer();
		}

		return null;
	}

	/**
     * Put an object buffer in to the cache, unless one is already cached
     * for the node's current revision.
     *
	 * @param node
	 * @param buffer
	 * @return reference count that buffer was put in at
	 */
	public int putBuffer(RegisteredTemplate node, byte[] buffer) {

		// Keyed by the node's current revision, or 0 when it is not a WBNode. An existing entry is
		// kept and the new buffer is discarded.
		NodeKey nodeKey = new NodeKey(node);
		ItemCacheEntry entry = (ItemCacheEntry)cacheMap.get(nodeKey);

		if (entry == null) {
			entry = new ItemCacheEntry(buffer);
			cacheMap.put(nodeKey, entry);
		}

		return entry.getRefCount();
	}

	/**
     * Dispose a buffer. Reference count is decremented, and buffer
     * removed if it reaches zero.
     *
	 * @param node (should match equals) identifies buffer instance
	 * @param revision
	 * @return reference count left after disposing, or 0 if not found
	 */
	public int disposeBuffer(RegisteredTemplate node, short revision) {

		NodeKey nodeKey = new NodeKey(node, revision);
		ItemCacheEntry entry = (ItemCacheEntry)cacheMap.get(nodeKey);

		if (entry == null) {
			return 0;
		}

		// The entry leaves the map when its count reaches zero; the count after the decrement is
		// returned.
		if (entry.decrementRefCount() == 0) {
			cacheMap.remove(nodeKey);
		}

		return entry.getRefCount();
	}

	/**
	 * Get reference count for the supplied <b>node</b> (<i>should</i>
	 * match <b>equals</b> object). The <b>getBufferRef</b> may be used
	 * to determine if a <b>node</b> is currently buffered.
	 *
	 * @param node
	 * @param revision
	 * @return reference count for node, or <code>-1</code> if the node
	 *	  is not buffered
	 */
	public int getBufferRef(RegisteredTemplate node, short revision) {

		NodeKey nodeKey = new NodeKey(node, revision);
		ItemCacheEntry entry = (ItemCacheEntry)cacheMap.get(nodeKey);

		if (entry == null) {
			return -1;
		}

		return entry.getRefCount();
	}

	class NodeKey {

		RegisteredTemplate node;
		int hash;
		/**
		 * Stays 0 for nodes that are not WBNode, matching the revision ItemData uses for them.
		 */
		int revision = 0;

		public NodeKey(RegisteredTemplate node) {
			this.node = node;

			if (node instanceof WBNode) {
				this.revision = ((WBNode)node).getRevision();
			}

			// Example: node hash 0x10 with revision 3 gives 0x13, so each revision of a node
			// usually falls in its own bucket.
			hash = node.hashCode() ^ revision;
		}

		public NodeKey(RegisteredTemplate node, short revision) {
			this.node = node;
			this.revision = revision;
			hash = node.hashCode() ^ revision;
		}

		public boolean equals(Object object) {

			if (! (object instanceof NodeKey)) {
				return false;
			}

			NodeKey objKey = (NodeKey)object;

			if (! node.equals(objKey.node)) {
				return false;
			}

			// For WBNode keys the revisions recorded in the two keys must match; other nodes
			// match on equals alone.
			if (objKey.node instanceof WBNode) {
				return objKey.revision == this.revision;
			}

			return true;
		}

		public int hashCode() {
			return hash;
		}

		public String toString() {

			return "NodeKey: " + node + ", hash: " + hash +
				   ", revision: " + revision;
		}
	}
}
