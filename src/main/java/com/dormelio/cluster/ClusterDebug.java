package com.dormelio.cluster;

import com.dormelio.util.DebugFlag;

/**
 * <p>ClusterDebug is where initialiation of cluster-specific
 * debug settings takes places</p>
 */
public class ClusterDebug {
	/**
	 * Static flag for the key clustering.mergeEventListener, looked up once when this class loads.
	 */
	public static final DebugFlag CLUSTERING_MERGE_EVENT_LISTENER = DebugFlag.get("clustering.mergeEventListener");
}
