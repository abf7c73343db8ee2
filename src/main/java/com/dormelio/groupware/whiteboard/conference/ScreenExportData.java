/*
 * Queues the export work still due for one screen: whole tools to send, attribute changes grouped
 * per node, and the indices of screen and tool proxies. Adding a tool throws away any attribute
 * changes queued for it, and attributes of a tool that is already queued are ignored, so each node
 * is served either whole or as attribute changes. A sender checks hasWork, takes items with
 * getBestTool and getBestAttributeChange, and later removes them with removeTool or
 * removeAttributeChange. cleanExportData drops the screen from the participant's proxy registry
 * once both proxy maps are empty, and drops this whole object once both queues are empty too.
 */
package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.Validator;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.dataModel.WBNodeProxy;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.util.Debug;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class ScreenExportData
{
    static final boolean DEBUG_PRINT = false;
    /**
     * Created lazily by addTool and reset to null by removeTool once emptied, so every reader
     * tests for null first; the values are the queued tool nodes themselves.
     */
    private HashMap toolsToServe; // map of tool ID (Long) to tool
    /**
     * Also created lazily and nulled when emptied; it holds one AttributeChange per node, which
     * gathers every queued attribute of that node.
     */
    private HashMap attributesToServe; // map of node ID (Long) to AttributeChange
    /**
     * Keyed by the proxy node itself and mapped to its index at the time it was added; it is
     * assigned only here, so it is never null.
     */
    private HashMap screenProxies = new HashMap(3); // map of screen proxies
    /**
     * Keyed by the tool's object ID rather than by the node, and mapped to the tool's index when
     * it was recorded.
     */
    private HashMap toolProxies = new HashMap(3); // map of tool proxies
    private ParticipantData participantData = null;

    private ScreenModel screen = null;
    private WhiteboardContext context = null;

    public ScreenExportData(WhiteboardContext context,
        ParticipantData participantData, ScreenModel screen)
    {
        this.context = context;
        this.participantData = participantData;
        this.screen = screen;

        // Both queues start null and are created only when the first tool or attribute arrives.
        toolsToServe = null;
        attributesToServe = null;
    }
    
    public ScreenModel getScreen()
    {
        return screen;
    }
    
    /** Returns the screen proxies to be exported */
    public HashMap getScreenProxies()
    {
        return screenProxies;
    }

    /** Returns the tool proxies to be exported */
    public HashMap getToolProxies()
    {
        return toolProxies;
    }

    /**
     * Records a screen proxy only when it is not a node replacing a proxy and its parent container
     * has already been sent. It registers this object under that parent, then stores the proxy's
     * index. The result is true only for a first insertion; re-adding a known proxy overwrites its
     * index and returns false.
     */
    boolean addScreenProxy(WBNode screenProxy)
    {
        // create a proxy of the given screen
        if (!screenProxy.isNodeReplacingProxy() &&
            participantData.isContainerSent(screenProxy.getParent()))
        {
            // add the parent that's about to be exported to registry cache
            // so that it knows about the screen to export next time
            participantData.addScreensWithProxies(screenProxy.getParent(), this);

            // mark for export of the proxy screen
            return (screenProxies.put(screenProxy,
                new Integer(screenProxy.getIndex())) == null);
        }

        return false;
    }

    public boolean containsScreenProxy(WBNode screenProxy)
    {
        return screenProxies.containsKey(screenProxy);
    }

    /**
     * Returns null when the proxy was never recorded.
     */
    public Integer getScreenProxyIndex(WBNode screenProxy)
    {
        return (Integer) screenProxies.get(screenProxy);
    }

    public void removeScreenProxy(WBNode screenProxy)
    {
        screenProxies.remove(screenProxy);

        cleanExportData();
    }

    /**
     * Teardown in two stages: with no screen or tool proxies left, the screen leaves the
     * participant's proxy registry; if no tools or attribute changes are queued either,
     * removeScreenExportData is called for the screen. A queue counts as empty whether it is null
     * or merely emptied.
     */
    public void cleanExportData()
    {
        if (toolProxies.isEmpty() && screenProxies.isEmpty())
        {
            participantData.getScreensWithProxies().remove(screen);

            if ((toolsToServe == null || toolsToServe.isEmpty()) &&
                (attributesToServe == null || attributesToServe.isEmpty()))
            {
                participantData.removeScreenExportData(screen);
            }
        }
    }

    /**
     * Returns true when the tool was handled and false when its ID was already queued.
     */
    boolean addTool(WBNode tool, boolean createProxy)
    {
        // create a proxy of the given tool  
        if (tool.isReparenting())
        {
            // A reparenting tool is not queued for sending: at most its proxy index is recorded
            // and registered under the screen. Its reparenting flag is then cleared before the
            // method returns true.
            if (createProxy)
            {
                toolProxies.put(tool.getObjectID(), new Integer(tool.getIndex()));
    
                // add the parent that's about to be exported to registry cache
                // so that it knows about the screen to export next time
                participantData.addScreensWithProxies(screen, this);
            }

            tool.setNodeReparenting(false);

            return true;
        }

        if (toolsToServe == null)
            toolsToServe = new HashMap();

        Long toolID = tool.getObjectID();

        // put returns null only on a first insertion. A repeated add replaces the stored node
        // under the same ID and returns false without touching attributes or proxies.
        if (toolsToServe.put(toolID, tool) == null)
        {
            // since all attributes for the given tool have become redundant
            // we can cleanup the attributes being served for this tool

            if (attributesToServe != null)
            {
                // Attribute changes queued for this tool are dropped because the whole tool will
                // be sent; a missing entry is ignored.
                if (attributesToServe.remove(toolID) == null)
                {
                    // could not clean up attributes for the given tool
                }

                // This cannot unregister the object, since toolsToServe now holds the tool. It can
                // still drop the screen from the proxy registry when no proxies remain.
                cleanExportData();
            }

            // A node that replaces a proxy gets no proxy entry of its own; addToolProxy may still
            // decline if the parent was not sent.
            if (createProxy && !tool.isNodeReplacingProxy())
                addToolProxy(tool);

            return true;
        }

        return false;
    }

    /**
     * Records the proxy's index by object ID only when its parent is a container that was already
     * sent. Unlike addScreenProxy, it registers this object under the screen rather than the
     * parent, and its result does not tell a new entry apart from an overwrite.
     */
    boolean addToolProxy(WBNode toolProxy)
    {
        WBNode parent = toolProxy.getParent();
        if (parent.isContainer() && participantData.isContainerSent(parent))
        {
            toolProxies.put(toolProxy.getObjectID(),
                new Integer(toolProxy.getIndex()));

            // add the parent that's about to be exported to registry cache
            // so that it knows about the screen to export next time
            participantData.addScreensWithProxies(screen, this);

            return true;
        }

        return false;
    }

    public boolean containsToolProxy(WBNode toolProxy)
    {
        // The lookup goes by object ID, so a different node object carrying the same ID also
        // matches.
        return toolProxies.containsKey(toolProxy.getObjectID());
    }

    public Integer getToolProxyIndex(WBNode toolProxy)
    {
        return (Integer) toolProxies.get(toolProxy.getObjectID());
    }

    public void removeToolProxy(WBNode toolProxy)
    {
        // A missing entry only produces a debug message; cleanup still runs afterwards.
        if (toolProxies.remove(toolProxy.getObjectID()) == null)
        {
            // debug message failed  remove toolproxy
            Debug.message(this, "removeToolProxy",
                          "node not removed from toolProxies: " +
                          toolProxy);
        }

        cleanExportData();
    }

    /**
     * Returns true only when the node was queued as a whole tool; removing its attribute changes
     * or its proxy entry does not change the result.
     */
    boolean removeTool(WBNode tool)
    {
        boolean retValue = false;

        Debug.lockEnter(this, "ScreenExportData.removeTool", "DataModel",
            context.getDataModel());
        synchronized (context.getDataModel()) // lock DataModel
        {
            Long toolID = tool.getObjectID();

            if (toolsToServe != null)
            {
                retValue = (toolsToServe.remove(toolID) != null);
                // The emptied map is dropped so that null again means nothing is queued, matching
                // the lazy creation in addTool.
                if (retValue && toolsToServe.isEmpty())
                    toolsToServe = null; // get rid of the map
            }

            // if the node was not being served as a tool, remove any
            // attribute changes queued for it instead

            if (retValue == false && attributesToServe != null)
            {
                // Attribute changes are looked at only when the node was not queued as a tool,
                // because addTool already discarded them for queued tools.
                if (attributesToServe.remove(tool.getObjectID()) != null)
                    if (attributesToServe.isEmpty())
                        attributesToServe = null; // get rid of the map
            }

            // the following statement can fail since the node itself
            // can be a proxy, in which case it was never added to toolProxies
            // therefore we won't print any diagnostic messages

            toolProxies.remove(tool.getObjectID());

            // Here the screen leaves the proxy registry only when the tool's parent container was
            // sent; cleanExportData below repeats the emptiness test without that condition.
            if (participantData.isContainerSent(tool.getParent()) &&
                toolProxies.isEmpty() && screenProxies.isEmpty())
            {
                participantData.getScreensWithProxies().remove(screen);
            }

            cleanExportData();
        }
        Debug.lockLeave(this, "ScreenExportData.removeTool", "DataModel",
            context.getDataModel());

        return (retValue);
    }

    /**
     * Merges changes per owning node. All attributes of one node share a single AttributeChange,
     * created on first use, which the sender later takes as one unit.
     */
    public void addAttribute(AbstractAttribute attribute)
    {
        Debug.lockEnter(this, "ScreenExportData.addAttribute", "DataModel",
            context.getDataModel());
        synchronized (context.getDataModel()) // lock DataModel
        {
            Long objectID = attribute.getParent().getObjectID();

            // no need to send attributes of a tool that is itself already queued for export
            if (attribute.getParent() instanceof AbstractToolModel &&
                toolsToServe != null && toolsToServe.containsKey(objectID))
            {
                // The early exit calls lockLeave by hand to keep the debug trace paired; returning
                // from inside synchronized releases the monitor.
                Debug.lockLeave(this, "ScreenExportData.addAttribute",
                    "DataModel", context.getDataModel());
                return;
            }

            if (attributesToServe == null)
                attributesToServe = new HashMap();

            AttributeChange attributeChange = (AttributeChange)
                attributesToServe.get(objectID);
            if (attributeChange == null)
            {
                attributeChange = new AttributeChange(context, objectID);
                attributesToServe.put(objectID, attributeChange);
            }

            attributeChange.addAttribute(attribute);
        }
        Debug.lockLeave(this, "ScreenExportData.addAttribute", "DataModel",
            context.getDataModel());
    }

    /**
     * Returns true if the attribute was taken out of its node's change, or if the emptied change
     * was taken out of the queue.
     */
    public boolean removeAttribute(AbstractAttribute attribute)
    {
        boolean retValue = false;

        // The null test runs before locking, so when nothing is queued no lock is taken and
        // cleanExportData does not run.
        if (attributesToServe == null)
            return retValue;

        Debug.lockEnter(this, "ScreenExportData.removeAttribute", "DataModel",
            context.getDataModel());
        synchronized (context.getDataModel()) // lock DataModel
        {
            Long objectID = attribute.getParent().getObjectID();

            AttributeChange attributeChange = (AttributeChange)
                attributesToServe.get(objectID);
            if (attributeChange != null)
            {
                if (attributeChange.removeAttribute(attribute))
                    retValue = true;
                else
                {
                    Debug.message(this, "removeAttribute",
                                  "Did not remove attribute change");
                }

                // An emptied change is removed so this path does not leave an empty change in the
                // queue; the map itself is nulled once its last change goes.
                if (attributeChange.isEmpty())
                {
                    if (attributesToServe.remove(objectID) != null)
                        retValue = true;
                    else
                    {
                        Debug.message(this, "removeAttribute",
                                      "attribute not removed from screensWithData: " +
                                      attribute);
                    }

                    if (attributesToServe.isEmpty())
                        attributesToServe = null;
                }
            }

            cleanExportData();
        }
        Debug.lockLeave(this, "ScreenExportData.removeAttribute", "DataModel",
            context.getDataModel());

        return (retValue);
    }

    /**
     * Drops every queued attribute of one node at once; unlike the other removals, it does not run
     * cleanExportData.
     */
    boolean removeAttributes(WBNode attributesParent)
    {
        boolean retValue = false;

        Debug.lockEnter(this, "ScreenExportData.removeAttributes", "DataModel",
            context.getDataModel());
        synchronized (context.getDataModel()) // lock DataModel
        {
            if (attributesToServe != null)
            {
                retValue = (attributesToServe.remove(attributesParent.getObjectID()) != null);
                if (attributesToServe.isEmpty())
                    attributesToServe = null;
            }
        }
        Debug.lockLeave(this, "ScreenExportData.removeAttributes", "DataModel",
            context.getDataModel());

        return (retValue);
    }

    /**
     * Only the two queues count as work; recorded proxy indices alone do not.
     */
    public boolean hasWork()
    {
        return ((attributesToServe != null && !attributesToServe.isEmpty()) ||
            (toolsToServe != null && !toolsToServe.isEmpty()));
    }

    /**
     * The change is matched by its parent's object ID, so whatever change is queued for that node
     * is removed, even a different AttributeChange object.
     */
    public boolean removeAttributeChange(AttributeChange attributeChange)
    {
        boolean retValue = false;

        Debug.lockEnter(this, "ScreenExportData.removeAttributeChange",
            "DataModel", context.getDataModel());
        // try/finally makes sure lockLeave also runs on the early return false inside the lock.
        try
        {
            synchronized (context.getDataModel()) // lock DataModel
            {
        
                if (attributesToServe == null || attributesToServe.isEmpty())
                    return false;
        
                retValue = (attributesToServe.remove(attributeChange.getParent().getObjectID()) != null);
        
                if (attributesToServe.isEmpty())
                    attributesToServe = null;
        
                cleanExportData();
            }
        }
        finally
        {
            Debug.lockLeave(this, "ScreenExportData.removeAttributeChange",
                "DataModel", context.getDataModel());
        }

        return (retValue);
    }

    /**
     * Returns the first entry, in HashMap iteration order, whose object lookup does not throw;
     * entries whose lookup throws are logged and skipped. A change whose parent is null or deleted
     * is removed from the queue but still returned.
     */
    public AttributeChange getBestAttributeChange()
    {
        AttributeChange attributeChange = null;

        // Tested before locking, so an empty queue returns null without synchronizing.
        if (attributesToServe == null || attributesToServe.isEmpty())
            return null;

        Debug.lockEnter(this, "ScreenExportData.getBestAttributeChange",
            "DataModel", context.getDataModel());

        synchronized (context.getDataModel()) // lock DataModel
        {
            Iterator iter = attributesToServe.entrySet().iterator();

            while (iter.hasNext())
            {
                Map.Entry entry = (Map.Entry) iter.next();
                Long objectID = (Long) entry.getKey();

                try
                {
                    // The looked-up object is not used; only an exception from this call affects
                    // the outcome, by skipping the entry.
                    context.getObjectManager().getObjectFromMap(objectID);

                    attributeChange = (AttributeChange) entry.getValue();
                    if (attributeChange.getParent() == null ||
                        attributeChange.getParent().isDeleted())
                    {
                        Debug.message(this, "getBestAttributeChange",
                            "ScreenExportData finds attributes for deleted node: " +
                            attributeChange);

                        // Removing through the iterator drops the entry mid-iteration without a
                        // ConcurrentModificationException.
                        iter.remove();
                    }

                    Debug.lockLeave(this, "ScreenExportData.attributeChange",
                        "DataModel", context.getDataModel());

                    return attributeChange;
                }
                catch (Exception ex)
                {
                    Debug.exception(this, "getBestAttributeChange", ex, true);
                }
            }
        }
        Debug.lockLeave(this, "ScreenExportData.attributeChange", "DataModel",
            context.getDataModel());

        return null;
    }

    /**
     * retValue is still null at the first entry, and the loop breaks as soon as it is set. The
     * result is therefore the first tool in HashMap iteration order, or null when nothing is
     * queued, and the index comparison never sees a non-null retValue. The tool stays queued;
     * removing it is left to removeTool.
     */
    public WBNode getBestTool()
    {
        WBNode retValue = null;

        Debug.lockEnter(this, "ScreenExportData.getBestTool", "DataModel",
            context.getDataModel());
        synchronized (context.getDataModel()) // lock DataModel
        {
            if (toolsToServe != null && !toolsToServe.isEmpty())
            {
                Iterator iter = toolsToServe.entrySet().iterator();

                while (iter.hasNext())
                {
                    Map.Entry entry = (Map.Entry) iter.next();
                    try
                    {
                        // go with any node (stop with the first);
                        // tools may be sent in any order
                        WBNode oTool = (WBNode) entry.getValue();
                        if (retValue == null ||
                            oTool.getIndex() > retValue.getIndex())
                        {
                            retValue = oTool;

                            break;
                        }
                    }
                    catch (Exception ex)
                    {
                        // A value that is not a WBNode throws ClassCastException, which is logged
                        // before the next entry is tried.
                        Debug.exception(this, "getBestTool", ex, true);
                    }
                }
            }
        }
        Debug.lockLeave(this, "ScreenExportData.getBestTool", "DataModel",
            context.getDataModel());

        if (retValue instanceof WBNodeProxy)
        {
            Validator.log("getBestTool returns: " +
                WBUtils.objectName(retValue));
        }

        return retValue;
    }

    /**
     * Returns false without locking when no tool queue exists.
     */
    public boolean hasTool(AbstractToolModel tool)
    {
        if (toolsToServe == null)
            return false;

        boolean retValue = false;

        Debug.lockEnter(this, "ScreenExportData.hasTool", "DataModel",
            context.getDataModel());
        synchronized (context.getDataModel()) // lock DataModel
        {
            retValue = toolsToServe.containsKey(tool.getObjectID());
        }
        Debug.lockLeave(this, "ScreenExportData.hasTool", "DataModel",
            context.getDataModel());

        return (retValue);
    }

    /**
     * A diagnostic dump of both queues and both proxy maps, built under the data model lock so the
     * maps cannot change while they are iterated.
     */
    public String toString()
    {
        boolean printedScreen = false;
        StringBuffer buff = new StringBuffer("  SCREEN: " +
            screen.getScreenName());

        Debug.lockEnter(this, "ScreenExportData.toString", "DataModel",
            context.getDataModel());
        synchronized (context.getDataModel()) // lock DataModel
        {
            buff.append("\n ScreenExportData: ToolsToServe");
            // dump ToolsToServe
            if (toolsToServe != null)
            {
                Collection entries = toolsToServe.keySet();
                Iterator iter = entries.iterator();
                while (iter.hasNext())
                {
                    Long keyID = (Long) iter.next();
                    WBNode value = (WBNode) toolsToServe.get(keyID);

                    // The first tool names its screen parent when it has one; each later tool
                    // takes the else branch, because printedScreen is already true.
                    if (!printedScreen && value.findScreenParent() != null)
                    {
                        buff.append(": for Screen - " + WBUtils.objectName(value.findScreenParent()));
                        printedScreen = true;
                    }
                    else
                    {
                        buff.append(": within data for Screen -" +
                            screen.getScreenName());
                        printedScreen = true;
                    }

                    buff.append(
                        "\n  Tool:" + WBUtils.uniqueIDAsHex(keyID) + ", " +
                        WBUtils.objectName(value));
                }
            }

            buff.append("\n ScreenExportData: AttributesToServe\n");
            // dump AttributesToServe
            if (attributesToServe != null)
            {
                Collection entries = attributesToServe.keySet();
                Iterator iter = entries.iterator();

                while (iter.hasNext())
                {
                    Long keyID = (Long) iter.next();
                    AttributeChange value = (AttributeChange)
                        attributesToServe.get(keyID);

                    buff.append("\n  Node:" + WBUtils.uniqueIDAsHex(keyID) +
                        ", attributes: " + value.toString());
                }
            }

            buff.append("\n ScreenExportData: ScreenProxies\n");
            // dump ScreenExportData: ScreenProxies
            if (screenProxies != null)
            {
                Iterator iter = screenProxies.entrySet().iterator();

                while (iter.hasNext())
                {
                    Map.Entry entry = (Map.Entry) iter.next();
                    WBNode value = (WBNode) entry.getKey();

                    buff.append("Node: " + WBUtils.objectName(value) +
                        ", index: " + entry.getValue() + "\n");
                }
            }

            buff.append("\n ScreenExportData: ToolProxies\n");
            // dump ScreenExportData: ToolProxies

            if (toolProxies != null)
            {
                Iterator iter = toolProxies.entrySet().iterator();

                while (iter.hasNext())
                {
                    Map.Entry entry = (Map.Entry) iter.next();
                    Long key = (Long) entry.getKey();

                    // Tool proxies are keyed by ID, so the name is resolved through the context
                    // rather than from a node.
                    buff.append("Node: " +
                        WBUtils.objectName(key, context) +
                        ", index: " + entry.getValue() + "\n");
                }
            }

            if (buff.length() > 0)
                buff.append("\n");
        }
        Debug.lockLeave(this, "ScreenExportData.toString", "DataModel",
            context.getDataModel());

        return buff.toString();
    }

    /**
     * Runs only when tools are queued; with a null queue it returns true without checking the
     * screen. clientID and scrn appear only in log messages. Each queued tool must resolve,
     * through the object manager, to the very same object stored in the queue; a null or different
     * object fails that tool and skips its own validate.
     */
    public boolean validate(Short clientID, ScreenModel scrn)
    {
        if (toolsToServe == null)
            return true;

        boolean success = true;

        if (screen == null)
        {
            Validator.log("Validate ScreenExportData: screen is null");
            success = Validator.setValid(success, false);
        }
        else
        {
            if (screen.getParent() == null)
            {
                Validator.log("Validate ScreenExportData: screen parent is null");
                success = Validator.setValid(success, false);
            }

            if (screen.getScreenName() == null)
            {
                Validator.log("Validate ScreenExportData: screen name is null");
                success = Validator.setValid(success, false);
            }
        }

        // Prints the current stack to show which caller reached the invalid screen state.
        if (!success)
            Thread.dumpStack();

        Iterator iter = toolsToServe.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();
            Long key = (Long) entry.getKey();
            AbstractToolModel value = (AbstractToolModel) entry.getValue();
            try
            {
                // A lookup result that is not a RegisteredTemplate throws ClassCastException,
                // which the catch below records as a failure.
                RegisteredTemplate template =
                    (RegisteredTemplate) context.getObjectManager().getObjectFromMap(key);
                if (template == null)
                {
                    Validator.log("Validate ScreenExportData.tools(" + clientID.shortValue() + ", screen: " + scrn.getScreenName() + "): " +
                        "null template for tool: " + WBUtils.objectName(value));
                    success = Validator.setValid(success, false);
                    continue;
                }
                else if (template != value)
                {
                    Validator.log("Validate ScreenExportData.tools(" + clientID.shortValue() + ", screen: " + scrn.getScreenName() + "): " +
                        "key reference does not equal value's tool: " + WBUtils.objectName(value));
                    success = Validator.setValid(success, false);
                    continue;
                }

                // The non-short-circuit AND still runs the tool's own validation but keeps success
                // false once any earlier check has failed.
                success &= value.validate();
            }
            catch (Exception excp)
            {
                Validator.log("Exception(" + clientID.shortValue() + "): " + excp.getMessage() +
                    "while evaluation ObjectID of Tool in ScreenExportData.tools(" + clientID.shortValue() + ", screen: " + scrn.getScreenName());
                success = Validator.setValid(success, false);
            }
        }

        if (!success)
            Validator.log("Validate ScreenExportData(" + clientID.shortValue() + ") ERROR.");

        return success;
    }
}
