package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLEntry;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.listeners.DeleteListener;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.tree.TreePath;

/**
 * The main data interface to the whiteboard. This class holds a list of the
 * screen groups and notifies registered DataModelListeners of changes.
 * Provides the interface for adding and removing screen groups.
 */
public class DataModel implements DeleteListener {
    static final int MODEL_DEFAULT_SIZE = 5;

    /**
     * Starts as a bundle keyed to an anonymous class. The field is static and every DataModel
     * constructor replaces it with one built from its context, so the latest construction applies
     * to all instances.
     */
    static I18n i18n = I18n.create(new Object(){});

    /**
     * Null until initializeScreenGroups runs. addScreenGroup, getGroupRoot, and getPublicScreens
     * (when publicRoot is null) dereference it, so that call must come first.
     */
    ScreenGroups screenGroups = null;
    DisplayModel displayModel = null;

    /**
     * initializeScreenGroups sets only one of these two roots: privateRoot on a client and
     * publicRoot otherwise. The other stays null.
     */
    ScreenRoot privateRoot = null;
    ScreenRoot publicRoot = null;

    /**
     * The registered DataModelListeners that are told about added and
     * removed nodes.
     * @see com.dormelio.groupware.whiteboard.dataModel.DataModelListener
     */
    ArrayList listenerList = new ArrayList(1);

    WhiteboardContext context = null;

    /**
     * Registers for object deletions and adds the context as the first DataModelListener. The
     * context therefore hears of each added or removed node before any listener registered later.
     */
    public DataModel(WhiteboardContext context) {
        this.context = context;
        i18n = I18n.create(context);
        context.addDeleteListener(this);
        addDataModelListener(context);
    }

    /**
     * Builds the group collection and exactly one root group with a first screen. Any exception is
     * logged and swallowed, and whatever was built before it stays in place.
     */
    public void initializeScreenGroups() {
        try {
            screenGroups = new ScreenGroups(context);

            if (context.isClient()) {
                privateRoot = new ScreenRoot(i18n.getString("DataModel.DefaultWorkGroupName"), context);
                privateRoot.setTemplate(context);
                // The root is put in the object map and given its ACLs before addScreenGroup
                // passes it to the data exporter and fires nodeAdded.
                context.getObjectManager().setObjectInMap(privateRoot);
                setPrivateRootACLs(privateRoot);
                addScreenGroup(privateRoot);
                // Creates the group's first screen at index 0. Its ACL terms are then cleared and
                // rebuilt through getScreenDelegate.
                ActionUtilities.createScreen(ActionUtilities.nextScreenName(privateRoot, context), context, null, privateRoot, 0, false);
                ScreenModel scrn = privateRoot.getScreenDelegate();
                setPrivateScreenACLs(scrn);

                privateRoot.setDeletable(false);
                privateRoot.setScreenSize(0,0);
            } else {
                publicRoot = new ScreenRoot(context.getDefaultPublicGroupName(), context);
                publicRoot.setTemplate(context);
                context.getObjectManager().setObjectInMap(publicRoot);
                setPublicRootACLs(publicRoot);
                addScreenGroup(publicRoot);
                ActionUtilities.createScreen(ActionUtilities.nextScreenName(publicRoot, context), context, null, publicRoot, 0, false);
                ScreenModel scrn = publicRoot.getScreenDelegate();
                setPublicScreenACLs(scrn);

                publicRoot.setDeletable(false);
                publicRoot.setScreenSize(0,0);
            }
        } catch (Exception ex) {
            Debug.exception(this, "initializeScreenGroups", ex, true);
        }
    }

    /**
     * The screen defaults must come first because setPublicScreenACLs clears "disribution", "edit
     * background" and "visible". Calling it after the root-only rules below would wipe them. Term
     * names must match getACLTerm exactly as written.
     */
    public void setPublicRootACLs(ScreenRoot root) {
        setPublicScreenACLs(root);
        root.setEditable(false);
        root.setPrivate(false);
        root.getACLTerm("disribution").setDefaultAllow(true);
        root.getACLTerm("edit background").addAcceptEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.CHAIR_ROLE));
        ACLTerm visibleACL = root.getACLTerm("visible");
        // Deny entry for every role in NOT_CURRENT_GROUP, while chairs get the defining entry for
        // visibility.
        visibleACL.addDenyEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS, ACLEntry.NOT_CURRENT_GROUP, null, ACLEntry.ALL_ROLES));
        visibleACL.addDefiningEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.CHAIR_ROLE));
        root.setRootACLs();
    }

    /**
     * Resets every named term. Create, delete and delete others' tools get a deny for all roles
     * plus a chair defining entry, and the rest are left empty.
     */
    public void setPublicScreenACLs(ScreenModel scrn) {
        clearACL(scrn, "accessible");
        clearACL(scrn, "copy");
        ACLTerm createACL = clearACL(scrn, "create");
        createACL.addDenyEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.ALL_ROLES));
        createACL.addDefiningEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.CHAIR_ROLE));
        ACLTerm deleteACL = clearACL(scrn, "delete");
        deleteACL.addDenyEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.ALL_ROLES));
        deleteACL.addDefiningEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.CHAIR_ROLE));
        ACLTerm deleteOthersACL = clearACL(scrn, "delete others' tools");
        deleteOthersACL.addDenyEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.ALL_ROLES));
        deleteOthersACL.addDefiningEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.CHAIR_ROLE));
        clearACL(scrn, "access tools");
        clearACL(scrn, "delete own tools");
        clearACL(scrn, "disribution");
        clearACL(scrn, "edit background");
        clearACL(scrn, "print");
        clearACL(scrn, "save");
        clearACL(scrn, "set access");
        clearACL(scrn, "visible");
        scrn.setScreenACLs();
    }

    /**
     * Empties the named term and returns it so the caller can add fresh entries.
     */
    private ACLTerm clearACL(ScreenModel screen, String aclName) {
        ACLTerm aclTerm =  screen.getACLTerm(aclName);
        aclTerm.clearAll();
        return aclTerm;
    }

    /**
     * Touches only the root terms named here and never calls the screen setup. Distribution is
     * denied by default, and the group creator defines access, background editing and
     * accessibility.
     */
    public void setPrivateRootACLs(ScreenRoot root) {
        root.setEditable(false);
        root.setPrivate(true);
        ACLEntry groupCreator = new ACLEntry(context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.GROUP_CREATOR_ROLE);
        root.getACLTerm("set access").addDefiningEntry(groupCreator);
        root.getACLTerm("disribution").setDefaultAllow(false);
        root.getACLTerm("edit background").addDefiningEntry(groupCreator);
        root.getACLTerm("accessible").addDefiningEntry(ACLTerm.GROUP_CREATOR_ENTRY);
        root.setRootACLs();
    }

    /**
     * Only the group creator defines visibility and creation, while chairs still define removal of
     * others' tools. Unlike setPublicScreenACLs, the delete term is left untouched here.
     */
    public void setPrivateScreenACLs(ScreenModel scrn) {
        ACLEntry groupCreator = new ACLEntry(context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.GROUP_CREATOR_ROLE);
        ACLTerm term;
        term  = clearACL(scrn, "visible");
        term.addDefiningEntry(groupCreator);

        term  = clearACL(scrn, "create");
        term.addDenyEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.ALL_ROLES));
        term.addDefiningEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.GROUP_CREATOR_ROLE));
        clearACL(scrn, "accessible");
        clearACL(scrn, "copy");
        ACLTerm deleteOthersACL = clearACL(scrn, "delete others' tools");
        deleteOthersACL.addDenyEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.ALL_ROLES));
        deleteOthersACL.addDefiningEntry(new ACLEntry(context, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.CHAIR_ROLE));
        clearACL(scrn, "access tools");
        clearACL(scrn, "delete own tools");
        clearACL(scrn, "disribution");
        clearACL(scrn, "edit background");
        clearACL(scrn, "print");
        clearACL(scrn, "save");
        clearACL(scrn, "set access");
        scrn.setScreenACLs();
    }

    /**
     * Called with each deleted object's ID, and only tool models are acted on. A failed lookup, or
     * an object that is not a RegisteredTemplate, throws inside the try and is logged and ignored.
     */
    public void onDelete(Long id) {
        RegisteredTemplate template = null;
        try {
            template = (RegisteredTemplate)context.getObjectManager().getObjectFromMap(id);
        } catch (Exception ex) {
            Debug.exception(this, "onDelete", ex, true);
            return;
        }
        if (template instanceof AbstractToolModel) {
            // A tool with no screen parent has no selection to leave.
            ScreenModel screen = ((AbstractToolModel)template).findScreenParent();
            if (screen != null) screen.deSelectTool((AbstractToolModel)template);
        }
    }

    /**
     * Get the root of the model.
     * @return the root of the screen group list
     */
    public WBNode getRoot() {
        return screenGroups;
    }

    /**
     * Renames the screen behind the given tree path, if the new value is a
     * string and the screen is editable.
     * @param path the tree path of the edited display node
     * @param newValue the new screen name
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
        // Assumes every path ends in a DisplayNode. Non-screen nodes and non-string values are
        // ignored.
        Object obj = ((DisplayNode)path.getLastPathComponent()).getUserObject();
        if (obj instanceof ScreenModel) {
            ScreenModel screen = (ScreenModel)obj;
            if (newValue instanceof String && screen.isEditable()) {
                screen.setScreenNameLocal((String)newValue);
            }
        }
    }

    /**
     * Get the screen group containing the private screens.
     * @return the private screen model
     */
    public ScreenRoot getPrivateScreens() {
        return privateRoot;
    }

    /**
     * Get the screen group containing the public screens.
     * @return the public screen root, or null if there is none
     */
    public ScreenRoot getPublicScreens() {
        // On a client publicRoot is never set, so the public root is found as the first top-level
        // screen that is a non-private ScreenRoot and cannot be deleted.
        if (publicRoot != null) return publicRoot;
        Iterator iter = screenGroups.iterateScreens();
        while (iter.hasNext()) {
            ScreenModel screen = (ScreenModel)iter.next();
            if (!screen.isPrivate() && screen instanceof ScreenRoot && !screen.canDelete()) {
                return (ScreenRoot)screen;
            }
        }
        return null;
    }

    /**
     * Find the screen root belonging to a group ID. The null group maps to
     * the public root.
     * @param groupId the group to look up
     * @return the group's screen root or null
     */
    public ScreenRoot getGroupRoot(Short groupId) {
        // NULL_GROUP maps straight to publicRoot, which is null on a client. A null groupId throws
        // NullPointerException.
        if (groupId.equals(ACLEntry.NULL_GROUP)) return publicRoot;
        Iterator iter = screenGroups.iterateScreens();
        while (iter.hasNext()) {
            // Every top-level child of screenGroups must be a ScreenRoot, or this cast throws
            // ClassCastException.
            ScreenRoot root = (ScreenRoot)iter.next();
            if (root.getGroupID() == groupId.shortValue()) {
                return root;
            }
        }
        return null;
    }

    /**
     * No duplicate check: a listener added twice is notified twice, and removing it drops one
     * occurrence.
     */
    public void addDataModelListener(DataModelListener l) {
        listenerList.add(l);
    }

    public void removeDataModelListener(DataModelListener l) {
        listenerList.remove(l);
    }

    /**
     * When a node is added call the nodeAdded method of all of the registered
     * DataModelListeners.
     * @param addedNode the added node
     * @param parentNode the added node's parent node
     */
    public void fireNodeAdded(WBNode addedNode, WBNode parentNode) {
        // Listeners run in registration order. Adding or removing a listener from inside a
        // callback makes this iterator throw ConcurrentModificationException.
        Iterator iter = listenerList.iterator();
        while (iter.hasNext()) {
            DataModelListener listener = (DataModelListener)iter.next();
            listener.nodeAdded(addedNode, parentNode);
        }
    }

    /**
     * When a node is removed call the nodeRemoved method of all of the
     * registered DataModelListeners.
     * @param removedNode the removed node
     * @param removedIndex the node's previous index in the tree
     * @param parentNode the screen that removedNode was a part of
     */
    public void fireNodeRemoved(WBNode removedNode, int removedIndex, WBNode parentNode) {
        Iterator iter = listenerList.iterator();
        while (iter.hasNext()) {
            DataModelListener listener = (DataModelListener)iter.next();
            listener.nodeRemoved(removedNode, removedIndex, parentNode);
        }
    }

    /**
     * Add a screen group to the list of screen groups in the model.
     * @param model the screen group to add
     */
    public void addScreenGroup(ScreenRoot model) {
        // Lock tracing brackets the monitor on this model.
        Debug.lockEnter(this, "DataModel.addScreenGroup", "DataModel", context.getDataModel());
        synchronized(this) {
            // The group is added and parented before the exporter sees it, and listeners are
            // notified last, with the lock still held.
            screenGroups.add(model);
            model.setInConference(true);
            model.setParent(screenGroups);
            context.getDataExporter().addToConference(model);
            fireNodeAdded(model, screenGroups);
        }
        Debug.lockLeave(this, "DataModel.addScreenGroup", "DataModel", context.getDataModel());
    }

    /**
     * Remove the screen group from the list of screen groups in the model.
     * @param model the screen group to remove
     */
    public void removeScreenGroup(ScreenRoot model) {
        Debug.lockEnter(this, "DataModel.removeScreenGroup", "DataModel", context.getDataModel());
        synchronized(this) {
            // Reverse order of addScreenGroup. The index is read before removal so listeners
            // receive the position the group used to hold.
            context.getDataExporter().removeFromConference(model);
            if (displayModel != null && model.getDisplayPeer() != null) displayModel.removeNodeFromParent(model.getDisplayPeer());
            int index = screenGroups.getIndex(model);
            screenGroups.remove(model);
            model.setParent(null);
            model.removePeer();
            fireNodeRemoved(model, index, screenGroups);
        }
        Debug.lockLeave(this, "DataModel.removeScreenGroup", "DataModel", context.getDataModel());
    }

    /**
     * Get the display model associated with the data model.
     * @return displayModel
     */
    public DisplayModel getDisplayModel() {
        return displayModel;
    }

    /**
     * Set the display model used with the data model. A null value is ignored.
     * @param displayModel the TreeModel implementation used with the graphical
     * display of the model
     */
    public void setDisplayModel(DisplayModel displayModel) {
        if (displayModel == null) return;
        this.displayModel = displayModel;
    }

    /**
     * Detaches the screen from its own parent under this model's lock. Unlike removeScreenGroup,
     * it fires no listener event and does not touch the conference. A screen with no parent throws
     * NullPointerException.
     */
    public void removeScreenModel(ScreenModel model) {
        Debug.lockEnter(this, "DataModel.removeScreenModel", "DataModel", context.getDataModel());
        synchronized (this) {
            model.getParent().remove(model);
        }
        Debug.lockLeave(this, "DataModel.removeScreenModel", "DataModel", context.getDataModel());
    }

}
