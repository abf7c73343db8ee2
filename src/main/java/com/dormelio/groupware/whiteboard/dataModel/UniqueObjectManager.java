/*
 * Hands out and tracks IDs for whiteboard objects, keeping a map from ID to registered object and
 * a map of field links that wait for a target still to be registered. Objects enter through
 * setObjectInMap, either under their existing ID or under a fresh ID built from a seed in the high
 * 32 bits and a running sequence in the low bits. snapLink writes a target into a named public
 * field of a registered object at once, or queues the link when the target is absent; registering
 * the target later fills the field and drops the queue. One lock guards both maps and the counter.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.interfaces.UniqueObjectID;
import com.dormelio.util.Debug;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class UniqueObjectManager {
    
    /**
     * Last sequence number handed out; newObjectUId increments it and masks it to 30 bits.
     */
    private int objectSequence = 0;
    private java.util.HashMap objectMap = new java.util.HashMap();
    /**
     * Maps the ID of a target that is not yet registered to a LinkedList of LinkSnap entries
     * waiting for it; the entry is removed once that target is registered.
     */
    private java.util.HashMap dynamicMap = new java.util.HashMap();
    private WhiteboardContext context = null;
    /**
     * The methods that change the maps or the counter synchronize on this object; Java monitors
     * are re-entrant, so nested calls such as removeObject to removeObject or LinkSnap to
     * getObjectFromMap do not block.
     */
    private Object lock = new Object();
    
    
    public UniqueObjectManager(WhiteboardContext context) {
        objectSequence = 0;
        objectMap = new java.util.HashMap();
        this.context = context;
    }
    
    
    public short getClientId() {
        context.getIDProcessor();

        return 0;
    }
    
    
    /**
     * The client ID is decoded from the bits of the object ID by ObjectUID, so the ID need not be
     * registered.
     */
    public short getClientId(Long objectId) {
        return ObjectUID.decodeClientId(objectId);
    }
    
    
    public int getObjectSequence() { return objectSequence; }
    public int getObjectSequence(long objectId) {
        return ObjectUID.decodeSequence(objectId);
    }
    
    
    /***
     * Object management.
     */    
    public Object getObjectFromMap(Long objectUID) throws Exception {
        // A null ID throws instead of being looked up; snapLink relies on this to fail on a null
        // target ID.
        if (objectUID == null)
            throw new Exception("UniqueObjectManager: Request for object with null UID.");
        
        synchronized (lock) {
            return objectMap.get(objectUID);
        }
    }

    
    public Long setObjectInMap(UniqueObjectID object, Long key) {
        return setObjectInMap(object, key, false);
    }


    public Long setObjectInMap(UniqueObjectID object, Long key, boolean replace) {
        Object oldObject = null;
        synchronized (lock) {            
            // The key only decides whether an entry exists and which one is removed; the new entry
            // is put under the object's own ID, which need not equal key.
            if (objectMap.containsKey(key)) {
                if (!replace) {
                    Debug.lockLeave(this, "UniqueObjectManager.setObjectInMap", "DataModel", context.getDataModel());
                    // -1 means the key was already taken and nothing changed; the one-argument
                    // overload checks for it before resolving links.
                    return new Long(-1);
                }

                oldObject = objectMap.remove(key);
                if (object == null)
                    Debug.message(this, "setObjectInMap","key not removed from commStateData: " + key);
            } else if (replace)
                Validator.logAlways("Replaced Object did not exist in map: " + WBUtils.objectName(object));

            objectMap.put(object.getObjectID(), object);
        }
        return object.getObjectID();
    }
    
    
    /**
     * An object without an ID gets a new one from seed 0. An object with an ID is stored under it
     * without replacing. Either way, once stored, links waiting on it are resolved.
     */
    public Long setObjectInMap(UniqueObjectID object) {
        if (object.getObjectID() == null) {
            context.getIDProcessor();
            return setObjectInMap(object, 0);
        }
        Long id = setObjectInMap(object, object.getObjectID());
        // A refused duplicate leaves the links waiting on this ID queued.
        if (id.longValue() != -1)
            resolveReferences(object);
        return id;
    }

    
    public void removeObject(UniqueObjectID obj) {
        synchronized (lock) {
            removeObject(obj.getObjectID());
        }
    }
    
    
    public void removeObject(Long key) {        
        synchronized (lock) {
            // A null key is reported as an error and nothing is removed.
            if (key != null) {
                Object object = objectMap.get(key);

                // The object's ID is cleared before the entry goes, so a later
                // setObjectInMap(object) treats it as new and gives it a fresh ID from seed 0.
                if (object != null)
                    ((UniqueObjectID)object).setObjectID(null);

                if (objectMap.remove(key) == null)
                    Debug.message(this, "removeObject", "key not removed from objectMap: " + key);
            } else
                Debug.error(this, "removeObject", "Remove Object without UID.");
        }
    }    
    
    
    /**
     * Returns the registered objects owned by the given client.
     */
    public List returnClientsObjectIDs(Short clientId) {
        // The list holds the objects themselves, not their IDs; a null clientId gives an empty
        // list.
        LinkedList list = new LinkedList();
        synchronized (lock) {
            if (clientId != null) {
                Iterator objectIterator = objectMap.values().iterator();
                while (objectIterator.hasNext()) {
                    Object object = objectIterator.next();
                    if ((object instanceof UniqueObjectID) && (((UniqueObjectID)object).getObjectID() != null)) {
                        // Ownership comes from the client ID packed into each object ID, so
                        // objects with no ID are skipped.
                        short owner = getClientId(((UniqueObjectID)object).getObjectID());
                        if (owner == clientId.shortValue())
                            list.add(object);
                    }
                }
            }
        }
        return list;
    }
    
    
    private Long setObjectInMap(UniqueObjectID object, int seed) {
        synchronized (lock) {
            Long objectId = newObjectUId(seed);
            
            // A null ID means newObjectUId found no free key.
            if (objectId == null) {
                Debug.lockLeave(this, "UniqueObjectManager.setObjectInMap", "DataModel", context.getDataModel());
                return new Long(-1);
            }
            
            if (objectMap.put(objectId, object) != null) {
                Debug.lockLeave(this, "UniqueObjectManager.setObjectInMap", "DataModel", context.getDataModel());
                return new Long(-1);
            }
            
            // An object that already has an ID keeps it, even though it is stored under the new
            // key.
            if (object.getObjectID() == null)
                object.setObjectID(objectId);
            
            // Links queued under the object's own ID are resolved now that it is registered.
            resolveReferences(object);
            return objectId;        
        }
    }


    /**
     * Writes the object registered as targetUID into the public field fieldName of reference,
     * which must itself have an ID. If the target is not registered yet, the field is set to null
     * and the link is queued under targetUID, to be filled when that target is registered. Any
     * failure, including a null targetUID, surfaces as a RuntimeException.
     */
    public void snapLink(Long targetUID, Object reference, String fieldName) throws RuntimeException {
        synchronized (lock) {
            if (!(reference instanceof UniqueObjectID))
                throw new RuntimeException("Cannot link to a non-ObjectUID object.");

            // Verify the reference object is in the map.
            Long objectUID = ((UniqueObjectID)reference).getObjectID();
            if (objectUID == null)
                throw new RuntimeException("UniqueObjectManager(snapLink): reference object is not registered.");

            // Set up the link snap.
            Class objectClass = reference.getClass();
            Field field;

            try {
                // getField finds only public fields, inherited ones included, so a non-public
                // field cannot be linked.
                field = objectClass.getField(fieldName);
            } catch (NoSuchFieldException nsfe) {
                throw new RuntimeException("UniqueObjectManager(snapLink): Object(" + objectClass.getName() + ") does not have the specified field: " + fieldName);
            }

            try {
                Object target = getObjectFromMap(targetUID);
                field.set(reference, target);

                // The link is queued under the reference's ID, not the object, so LinkSnap looks
                // the reference up again when filling it and does nothing if it was removed
                // meanwhile.
                if (target == null)
                    deferSnapLink(objectUID, fieldName, targetUID);
            } catch (Exception e) {
                throw new RuntimeException("UniqueObjectManager(snapLink): " + e.getMessage());
            }
        }
    }
        
    
    /** 
     * Resolve all dynamic references for the given target.
     */
    private void resolveReferences(UniqueObjectID target) {
        synchronized (lock) {
            // Pending links are keyed by the target's own ID.
            LinkedList referenceList = (LinkedList)dynamicMap.get(target.getObjectID());
            
            if (referenceList == null) {
                Debug.lockLeave(this, "UniqueObjectManager.resolveReferences", "DataModel", context.getDataModel());
                return;
            }
            
            Iterator iter = referenceList.iterator();            
            while (iter.hasNext()) {
                LinkSnap ref = (LinkSnap)iter.next();
                // A failing link is logged and still removed, so one bad entry neither blocks the
                // rest nor is retried.
                try {
                    ref.snapLink(target);
                } catch (Exception ex) {
                    Debug.exception(this, "resolveReferences", ex, true, "In snapLink");
                }
                iter.remove();
            }
            
            if (dynamicMap.remove(target.getObjectID()) == null)
                Debug.message(this, "resolveReferences", "target not removed from dynamicMap: " + target);
        }
    }
    
    
    private void deferSnapLink(Long objectUID, String fieldName, Long targetUID) {
        synchronized (lock) {
            LinkedList targetList = (LinkedList)dynamicMap.get(targetUID);
            
            if (targetList == null) {
                targetList = new LinkedList();
                dynamicMap.put(targetUID, targetList);
            }
            
            targetList.add(new LinkSnap(objectUID, fieldName));
        }
    }
    
    
    private Long newObjectUId(int seed) {
        // The seed fills the high 32 bits and the sequence the low bits: seed 0 with
        // objectSequence at 5 gives key 6, and seed 1 would give 0x100000006.
        long localSeed = ((long)seed << 32);
        Long key;
        int loopLimit = 10000;
    
        synchronized (lock) {
            do {
                int objectSeq = ++objectSequence;
                // The key uses the incremented value before masking; the mask then keeps the
                // counter within 30 bits, so after 0x3FFFFFFF it starts again from 0.
                objectSequence = 0x3FFFFFFF & objectSequence;
                key = new Long(localSeed + objectSeq);
                // Keys already in the map are skipped, and null is returned after about 10000
                // collisions in a row.
                if (loopLimit-- < 0)
                    return null;
            } while (objectMap.containsKey(key));
		}        
		return key;
	}
	
	
    public String toStaticString() {
        synchronized (lock) {
            context.getIDProcessor();
            StringBuffer result = new StringBuffer("UniqueObjectManager: Session: " + 0);
            
            result.append(", CurrentSequence: " + objectSequence);
            result.append(", ObjectMapSize: " + objectMap.size());
            Set keySet = objectMap.keySet();
            Iterator iter = keySet.iterator();

            while (iter.hasNext()) {
                Long key = (Long)iter.next();
                UniqueObjectID obj = (UniqueObjectID)objectMap.get(key);

                // Each line shows the map key beside the object's own ID, which can differ when an
                // object was stored under a key other than its ID.
                result.append("\n  " + WBUtils.uniqueIDAsHex(key));
                result.append(", Object: " + obj);
                result.append("\t\tinternal UID: " + WBUtils.uniqueIDAsHex(obj.getObjectID()));
            }
        
            result.append("\n");
            
            return Utils.StringBufferToString(result);
        }
    }


    public String toString() {
        return toStaticString();
    }


    /**
     * A pending link, made of the ID of the object that owns the field and the name of the public
     * field to fill when the target is registered.
     */
    public class LinkSnap {

        private Long objectUID;
        private String fieldName;


        LinkSnap(Long uid, String name) {
            objectUID = uid;
            fieldName = name;
        }

        public boolean snapLink(Object target) throws Exception {
            // The owning object is looked up again by ID, so if it was removed meanwhile the
            // method returns false and sets nothing.
            Object referenceObject = getObjectFromMap(objectUID);

            if (referenceObject == null)
                return false;

            Class objectClass = referenceObject.getClass();
            Field field = objectClass.getField(fieldName);
            field.set(referenceObject, target);

            return true;
        }
    }    
}
