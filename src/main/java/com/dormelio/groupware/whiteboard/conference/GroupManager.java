package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLEntry;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.DataModelListener;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.ScreenGroups;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.util.Debug;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
	Class <CODE>GroupManager></CODE> manages client groups, including
	default "follow the instructor" information.
*/

public class GroupManager
		implements	DataModelListener {

/****************************************************************************/
/****************************************************************************
/* CLASS VARIABLES                                                          */
/****************************************************************************/
/****************************************************************************/

/**
	The default group ID.
*/

static public final Short MAIN_GROUP_ID = new Short((short)0);

/****************************************************************************/
/****************************************************************************
/* INSTANCE VARIABLES                                                        */
/****************************************************************************/
/****************************************************************************/

/**
	A map of groups being managed.
*/

private HashMap groupMap = new HashMap();

private WhiteboardContext context;

/****************************************************************************/
/****************************************************************************
/* CONSTRUCTORS                                                        */
/****************************************************************************/
/****************************************************************************/

public GroupManager(WhiteboardContext context) {
	this.context = context;
	// Registers for data model events so that removing a screen can move groups that were on it.
	context.getDataModel().addDataModelListener(this);
	}

/****************************************************************************/
/****************************************************************************
/* INSTANCE METHODS                                                      */
/****************************************************************************/
/****************************************************************************/

/**
	Define the null group.
*/

public void defineNullGroup() {
	GroupInfo	groupInfo;

	// Outside a client the null group starts on the public screens and follows when follow-default
	// or supervised mode is on.
	if (! context.isClient()) {
		groupInfo = new GroupInfo(	context.isFollowDefault() || context.isSupervised(),
									ACLEntry.NULL_GROUP,
									context.getDataModel().getPublicScreens().getObjectID());
	}
	else {
		//Client does not care about public vs private.
		groupInfo = new GroupInfo(	false,
									ACLEntry.NULL_GROUP,
									context.getDataModel().getPrivateScreens().getObjectID());
	}
	// Replaces any earlier entry for the null group.
	groupMap.put(ACLEntry.NULL_GROUP, groupInfo);
	}



/**
	Return the GroupInfo for this client.
	<P>
	@return The GroupInfo for the this client.
*/

public GroupInfo getGroupInfo() {
	return getGroupInfo(context.getIDProcessor().getMyGroupId());
	}

/**
	Return the GroupInfo for a group.
	<P>
	@return The GroupInfo for the group.
*/

public GroupInfo getGroupInfo(Short groupId) {
	// Returns null both for an unknown group and for any failure during the lookup.
	try {
		return (GroupInfo)groupMap.get(groupId);
		}
	catch (Exception ex) {
		return null;
		}
	}


/**
	Set the instructor-follow state for a group.
	<P>
	@param groupId The ID of the group.
	@param screenUID The UID of the screen.
*/

public void setFollowInstructor(Short groupId, Long screenUID) {
	try {
		GroupInfo groupInfo = (GroupInfo)groupMap.get(groupId);

		if (groupInfo == null)	{
			//This funny order avoids "screenUID going to zero until set" when no previous info.
			groupInfo = new GroupInfo(true, groupId, screenUID);
			groupMap.put(groupId, groupInfo);
		} else {
			// An existing group keeps its entry; only the follow flag and the screen change.
			groupInfo.setFollowInstructor(true);
			groupInfo.setScreenUID(screenUID);
		}
	}
	catch (Exception ex) {
		Debug.exception(this, "setFollowInstructor", ex, true);
	}


}

//Tracking the page a group is currently looking at.
public boolean setScreenUID(Short groupId, Long screenUID) {
	try {
		GroupInfo groupInfo = (GroupInfo)groupMap.get(groupId);

		// Returns true only when the stored screen changes; an unknown group or an unchanged
		// screen gives false.
		if (groupInfo == null)	{
			return false;
		}
		else if (groupInfo.getScreenUID() == null ? screenUID == null : groupInfo.getScreenUID().equals(screenUID))	{
			return false;
		}

		groupInfo.setScreenUID(screenUID);
	}
	catch (Exception ex) {
		Debug.exception(this, "setFollowInstructor", ex, true);
	}
	return true;
}


/**
	Clear the instructor-follow state for a group.
	<P>
	@param groupId The ID of the group.
*/

public void clearFollowInstructor(Short groupId) {
	try {
		GroupInfo groupInfo = (GroupInfo)groupMap.get(groupId);

		if (groupInfo == null)	{
			// A missing group is created only so the follow flag can be cleared; its null screen
			// later resolves to the group root.
			groupInfo = new GroupInfo(true, groupId, null);
			groupMap.put(groupId, groupInfo);
		}
		groupInfo.setFollowInstructor(false);
	} 
	catch (Exception ex) {
		Debug.exception(this, "clearFollowInstructor", ex, true);
	}

	}


/**
	Write all of the groups to a
	stream. The data model lock must be set when this is
	called.
	<P>
	@param ostr The Output stream.
*/

public void groupsToStream(WBOutputStream ostr)
	throws Exception
	{

	// Java monitors are reentrant, so a caller already holding the data model lock does not block
	// here.
	synchronized (context.getDataModel()) {
		// The count is a short, matching the short read back in streamToGroups.
		ostr.writeShort((short)groupMap.size());

		Iterator iter = groupMap.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();
			GroupInfo groupInfo = (GroupInfo)entry.getValue();

			groupInfo.groupInfoToStream(ostr);
			}
		}
	}


/**
	Read all of the groups from a
	stream. The data model lock must be set when this is
	called.
	<P>
	@param istr The input stream.
*/

public void streamToGroups(WBInputStream istr)
	throws Exception
	{

	synchronized (context.getDataModel()) {
		short groupCount = WBUtils.readShort(istr, "GroupManager.streamToGroups reads group count");

		// The stream replaces the map wholesale; groups absent from the stream are dropped.
		groupMap.clear();

		for (int i=0; i < groupCount; ++i) {
			GroupInfo groupInfo = new GroupInfo();

			groupInfo.groupInfoFromStream(istr);
			// If the stream carries a group ID twice, the later entry wins.
			groupMap.remove(groupInfo.getGroupId());
			groupMap.put(groupInfo.getGroupId(), groupInfo);
			}
		}
	}

/**
	Return a string describing the groups. Useful for
	debugging. The data model lock must be set when this is
	called.
	<P>
	@param istr The input stream.
*/

public String streamToGroupString(WBInputStream istr)
	{
	StringBuffer  buf = new StringBuffer("GroupManager:\n");

	try {
		// Reads the same layout as streamToGroups; on an error the text gathered so far is still
		// returned.
		short groupCount = WBUtils.readShort(istr, "GroupManager.streamToGroups reads group count");

		for (int i=0; i < groupCount; ++i) {
			GroupInfo groupInfo = new GroupInfo();

			groupInfo.groupInfoFromStream(istr);
			buf.append("\t" + groupInfo + "\n");
			}
		}
	catch (Exception ex) {
		Debug.exception(this, "streamToGroupString", ex, true);
		}

	return buf.toString();
	}

/******************************************************************************

								GroupInfo object
								
A GroupInfo object records the latest "follow" and "screen" UID.
							
******************************************************************************/

public class GroupInfo {

/**
 * Non-static inner class: getScreenUID reaches the enclosing manager's context for the group root.
 */
private boolean followInstructor	= false;
private Long 	screenUID;
private Short	groupId;

/**
	Construct an empty GroupInfo object (i.e., for streaming in).
	<P>
*/

public GroupInfo() {
	groupId = null; screenUID = null;
	}

/**
	Construct a group information object.
	<P>
	@param followDefault The default "follow instructor" setting.
	@param groupId The group ID.
	@param screenUID The screen UID.
*/

public GroupInfo(boolean followDefault, Short groupId, Long screenUID) {
	this.followInstructor = followDefault;
	this.groupId = groupId;
	this.screenUID = screenUID;
	}

/**
	Return whether the group has a default "follow the instructor"
	state.
	<P>
	@return The default "follow the instructor" state for this group.
*/

public boolean isFollowInstructor() {
	return followInstructor;
	}

/**
	Set whether the group has a default "follow the instructor"
	state.
	<P>
	@param followInstructor Whether the group is to follow the instructor.
*/

public void setFollowInstructor(boolean followInstructor) {
	this.followInstructor = followInstructor;
	}

/**
	Return the group id.
	<P>
	@return The group id.
*/

public Short getGroupId() {
	return groupId;
	}

/**
	Set the group id.
	<P>
	@param groupId The group id.
*/

public void setGroupId(Short groupId) {
	this.groupId = groupId;
	}

/**
	Return the screen UID.
	<P>
	@return The screen UID.
*/

public Long getScreenUID() {
	if (screenUID == null) {
		// No screen set yet: fall back to the root of the group, if any.
		if (context.getDataModel().getGroupRoot(groupId) != null) {
			return context.getDataModel().getGroupRoot(groupId).getObjectID();
		}
		// Null when no screen was set and the group has no root.
		return null;
	}
	return screenUID;
	}

/**
	Set the screen UID.
	<P>
	@param screenUID The screen UID.
*/

public void setScreenUID(Long screenUID) {
	this.screenUID = screenUID;
	}

/**
	Write group information to a stream.
	<P>
	@param ostr the Output stream.
*/

public void groupInfoToStream(WBOutputStream ostr)
	throws Exception
	{
	// The group ID must be non-null. Field order must match groupInfoFromStream: short ID, boolean
	// follow, then the screen UID.
	ostr.writeShort(groupId.shortValue());
	ostr.writeBoolean(followInstructor);
	// Writes the stored screen, not the group-root fallback, so an unset screen stays unset on the
	// reader.
	ObjectUID.objectUIDToStream(screenUID, ostr);
	}

/**
	Read group information from a stream.
	<P>
	@param istr the Input stream.
*/

public void groupInfoFromStream(WBInputStream istr)
	throws Exception
	{
	groupId 			= new Short(WBUtils.readShort(istr, "GroupInfo reads groupId"));
	followInstructor	= WBUtils.readBoolean(istr, "GroupInfo reads followInstructor");
	screenUID 			= ObjectUID.objectUIDFromStream(istr);
	}


/**
 * Returns a human readable string describing this GroupInfo instance;
 * composed of group id, screen uid and follow instructor flag.
 *
 * @return a human readable description
 */
public String toString() {
	return "GroupInfo: groupId: " + groupId + ", screenUID: " + screenUID + ", " +
			"followInstructor: " + followInstructor;
}




} // GroupInfo

	//DataModelListener iface
public void nodeAdded(WBNode aNode, WBNode parent)	{
	};

/**
 * Every group is checked, since any of them may be on the removed screen.
 */
public void nodeRemoved(WBNode aNode, int indexOfRemovedItem, WBNode parent)	{
	Iterator iter = groupMap.entrySet().iterator();

	while (iter.hasNext()) {
		Map.Entry entry = (Map.Entry)iter.next();
		GroupInfo groupInfo = (GroupInfo)entry.getValue();

		if (groupInfo != null)	{
			groupInfo.getGroupId();
			updateFollowingScreen(groupInfo, aNode, indexOfRemovedItem, parent);
		}

	}
}

private void updateFollowingScreen
( GroupInfo groupInfo,
WBNode removedItem,
int indexOfRemovedItem,
WBNode parent
)
{
	Long newUID = null;

	// Only removed screens can change a group's current page.
	if (!(removedItem instanceof ScreenModel))	{
		return;
	}

	// Screens removed outside a conference node do not move any group.
	if (! parent.isConferenceNode()) {

		return;
	}

	Long puid = groupInfo.getScreenUID();
	ScreenModel gotoNode = null;

	if (puid != null && removedItem instanceof ScreenModel)	{
		
		// Groups whose current screen is not within the removed screen keep it.
		if (!ActionUtilities.isUIDInScreen(puid, removedItem))	{
			return;
		}

		// && binds tighter than ||: the parent must have both root and parent, or else be a
		// ScreenGroups.
		if (parent.getRoot() != null && parent.getParent() != null || parent instanceof ScreenGroups)	{
			gotoNode = ActionUtilities.getGotoTarget(new WBNode[] {removedItem}, indexOfRemovedItem, parent, groupInfo.getScreenUID());
			if (gotoNode != null)	{
				// With no target found, the group keeps its old screen UID.
				setScreenUID(groupInfo.getGroupId(), gotoNode.getObjectID());
			}
		}
	}
}
}
