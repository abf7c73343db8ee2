/*
 * Holds fixed name strings, so code that looks up a cluster queue or topic through these constants
 * reaches the same named object.
 */
package com.dormelio.cluster;

/**
 * <p>Simple container class for static strings that represent various cluster-aware
 * topic names.
 */
public class ClusterNames {
	/**
	 * Changing a value here changes which cluster object is named, so all members must use
	 * matching values.
	 */
	public static final String TA_SESSION_STATE_QUEUE = "TA_Session_event";
	public static final String TA_REQUEST_QUEUE = "TA_req";
	public static final String TA_RESOURCE_QUEUE = "TA_resource";
	public static final String TA_CONFERENCE_EMPTY_QUEUE = "TA_Conference_empty_event";
	public static final String SAS_TA_RESPONSE_QUEUE = "SAS/TA_responses";
	public static final String RESOURCE_TA_RESPONSE_QUEUE = "RESOURCE/TA_responses";
	/**
	 * Prefixes end in a dot; appending a suffix, e.g. "Node." + "a", gives "Node.a".
	 */
	public static final String GEMINI_EVENT_PREFIX = "Gemini.";
	public static final String NODE_QUEUE_PREFIX = "Node.";
	public static final String WAIT_QUEUE_PREFIX = "Wait.";
	public static final String CONFIG_RELOAD_QUEUE_PREFIX = "ConfigReload.";

	// Generic event names
	public static final String EV_DIAL = "DIAL";
	public static final String EV_CONFERENCE_EMPTY = "CONFERENCE_EMPTY";
}
