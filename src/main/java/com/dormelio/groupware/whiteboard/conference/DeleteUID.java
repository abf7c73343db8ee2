/*
 * Carries the UID and revision of a node to be deleted, built from explicit values, from a
 * UniqueObjectID, or from a stream. The wire form holds only the UID, so writing and then reading
 * it keeps the node's identity but not its revision.
 */
package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.interfaces.UniqueObjectID;

import java.io.IOException;

/******************************************************************************

This is an auxiliary class passed from the client
to the conference to request that a node be deleted.


******************************************************************************/

public class DeleteUID {

Long UID;
short revision;
WhiteboardContext context;

public DeleteUID(Long UID, short revision, WhiteboardContext context) {
	this.UID = UID;
	this.revision = revision;
	this.context = context;
	}

public DeleteUID(UniqueObjectID node, WhiteboardContext context) {
	if (node == null		||
		node.getObjectID()	== null) {
		// A null node or a node with no object ID is rejected here, so instances built this way
		// always hold a non-null UID.
		throw new RuntimeException("Uninitialized UniqueObjectID sent to DeleteUID.");
		}
	UID = node.getObjectID();
	revision = node.getRevision();
	this.context = context;
	}

/**
	Construct from a stream.
*/

public DeleteUID(WBInputStream istr)
	throws IOException {
	this.context = istr.getContext();
	// Only the UID is read, matching objectToStream, so revision stays at its default of 0.
	UID = ObjectUID.objectUIDFromStream(istr);
	}

/**
	Write to the output stream.
*/

public void objectToStream(WBOutputStream ostr) throws IOException {
	ObjectUID.objectUIDToStream(UID, ostr);
	}


public Long getUID() {
	return UID;
	}

public short getRevision() {
	return revision;
	}

public String toString() {
	// The context is used only here, to turn the UID into a readable node name.
	return	"DeleteUID: revision: " + revision + "\n   Node: " + WBUtils.objectName(UID, context);
	}
}
