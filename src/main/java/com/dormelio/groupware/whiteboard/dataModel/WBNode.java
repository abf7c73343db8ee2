/*
 * Base class for every node in the whiteboard tree. It holds the node's identity (a current object
 * UID, plus the first UID ever assigned, which fixes equality and hash code), its revision and
 * last modifier, parent and root links, screen and tool child lists, attributes, ACL terms and its
 * display peer. Attaching a node through setParent pushes root, originator and conference state
 * down the subtree, exports the node to the conference, fires a node-added event and then lets
 * proxies read from a stream reparent their nodes. Nodes are written and read as a binary stream,
 * where objectToStream, streamToObject and streamToString must keep the same field order, and as
 * XML elements. merge folds an incoming copy into an existing node, and delete tears a subtree
 * down.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardBeanInterface;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.attributes.AttributePlaceholder;
import com.dormelio.groupware.whiteboard.conference.ClientIdentification;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.interfaces.ACLList;
import com.dormelio.groupware.whiteboard.interfaces.AttributeList;
import com.dormelio.groupware.whiteboard.interfaces.JDOMTransferrable;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.interfaces.UniqueObjectID;
import com.dormelio.groupware.whiteboard.interfaces.WBNodeInterface;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.GroupToolModel;
import com.dormelio.groupware.whiteboard.tools.PointerToolModel;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.util.Debug;
import com.dormelio.util.StringComparator;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Icon;

/**
 * <p>
 * The WBNode class defines all the elements common to all components of
 * the WhiteBoard model. Shared elements are: ObjectID, ObjectRevision,
 * ModifiedById, Attributes, and node children.
 * </p><p>
 * Children are managed by both screenList and toolList; childList refers
 * to one of them and backs getChildCount and getChildAt. The screen index
 * does not include tools.
 * </p>
 */


public abstract class WBNode extends RegisteredTemplate implements ACLList,
   AttributeList, Cloneable, JDOMTransferrable, ModifiedByInformation,
   UniqueObjectID, WBNodeInterface
{
   private static final boolean DEBUG_ELEMENTS = false;
   private static final boolean DEBUG = false;

   /**
    * Current ID, which may be null. setObjectID refuses to null it while the node has a parent,
    * and merge nulls it on the incoming node before deleting that node.
    */
   private   Long                   objectUID = null;
   private   short                  revision = 0;
   /**
    * Starts as the local client. streamToObject overwrites it, and objectToStream unboxes it, so
    * it must not be set to null.
    */
   private   Short                  modifiedById = ClientIdentification.CLIENT_LOCAL;
   /**
    * Used only while there is no board parent, because getParentUID prefers the live parent's ID.
    */
   private   Long                   parentUID = null;
   /**
    * Assigning this field directly skips all of setParent's side effects. streamToObject does
    * exactly that to clear it without triggering an attach.
    */
   public    WBNode                 parent;
   private   ScreenModel            root = null;
   protected NodeList               screenList = null;   // child screens
   protected NodeList               toolList = null;     // child tools
   /**
    * Backs getChildCount, getChildAt and iterateContainer. clone remaps it to the copy's own list
    * of the same kind, so it never points into another node's lists.
    */
   protected NodeList               childList = null;    // refers to screenList or toolList
   /**
    * Starts as the context's EMPTY_ARRAYLIST constant, which addAttribute tests by identity. The
    * first add replaces it with a private list, and delete and clone put the constant back. Its
    * order is the order in which attributes are streamed and read.
    */
   protected List                   attributeList = WhiteboardContext.EMPTY_ARRAYLIST;
   /**
    * Created on the first addACLTerm and keyed by term name through StringComparator. Values are
    * therefore visited in key order, which keeps the ACL write and read sequences aligned.
    */
   protected TreeMap                aclMap = null;
   /**
    * While true, onAttributeChange neither bumps the revision nor exports anything.
    * elementToObject and merge set it for the duration of a bulk update.
    */
   private   boolean                suppressAttributeNotify = false;
   private   DisplayNode            displayPeer = null;

   private   boolean                nodeIsTool = false;
   protected boolean                nodeIsContainer = false;
   private   boolean                nodeReplacingProxy = false;
   protected boolean                reparentNode = false;
   private   boolean                deleted = false;
   private   boolean                inConference = false;
   /**
    * Set by streamToObject when a child list reads back non-empty. processDeferredProxies consumes
    * it once and then clears it.
    */
   private   boolean                needsProcessDeferredProxies = false;
   protected int                    nodeIndex = -1;

   /**
    * The first non-null UID given to setObjectID. Nothing in this class clears it except clone, so
    * equals, hashCode and toString keep working after objectUID is nulled. It also makes a second
    * assignment throw.
    */
   protected Long                   assignedObjectUID = null;
   /**
    * Zero means no UID has been assigned yet, and hashCode() throws in that state.
    */
   private   int                    hashCode = 0;

   /**
    * When true, delete clears the root links of the whole subtree before removing the children.
    */
   protected boolean                autoDeleteChildren = false;
   protected boolean                deleteOnDisconnect = false;

   public WBNode(WhiteboardContext context)
   {
      this.context = context;
      setOriginator(null);
   }

   /**
    * Makes a shallow copy with Object.clone, then resets identity, tree links, conference state,
    * flags and the display peer so the copy is a fresh, unattached node. Children are deep-cloned
    * and added back through the subclass's add, except pointer tools. Attributes and ACL terms are
    * not carried over.
    */
   @Override
   public Object clone() throws CloneNotSupportedException
   {
      WBNode wbTreeNode = (WBNode) super.clone();

      // Both UIDs have to be cleared: the shallow copy inherits the original's assignedObjectUID,
      // and setObjectID throws on any node whose assignedObjectUID is already set.
      wbTreeNode.objectUID = null;
      wbTreeNode.assignedObjectUID = null;
      context.getObjectManager().setObjectInMap(wbTreeNode);
      wbTreeNode.revision = 0;
      wbTreeNode.parent = null;
      wbTreeNode.setRoot(null);
      wbTreeNode.setInConference(false);
      wbTreeNode.reparentNode = false;
      wbTreeNode.nodeIndex = -1;
      wbTreeNode.nodeReplacingProxy = false;
      wbTreeNode.suppressAttributeNotify = false;
      wbTreeNode.setDisplayPeer(null);

      if (screenList != null)
      {
         // The list starts empty and is filled through the abstract add, so the subclass decides
         // where each copied child lands.
         wbTreeNode.screenList = new NodeList(this, screenList.size());
         for (Iterator iter = screenList.iterator() ; iter.hasNext(); )
         {
            Object object = iter.next();

            // Entries can be full nodes or proxies. Each kind is cloned with its own clone; an
            // entry of any other type is not copied.
            if (object instanceof WBNode)
            {
               WBNode node = (WBNode) object;
               wbTreeNode.add((WBNode) node.clone());
            }
            else if (object instanceof WBNodeProxy)
               wbTreeNode.add((WBNodeProxy) ((WBNodeProxy) object).clone());
         }
      }
      if (toolList != null)
      {
         wbTreeNode.toolList = new NodeList(this, toolList.size());
         for (Iterator iter = toolList.iterator() ; iter.hasNext(); )
         {
            WBNode tool = (WBNode) iter.next();
            // Pointer tools are left out of the copy. Every other tool is cloned.
            if (!(tool instanceof PointerToolModel))
               wbTreeNode.add((WBNode) tool.clone());
         }
      }
      if (childList != null)
         wbTreeNode.childList = (childList == screenList ? wbTreeNode.screenList : wbTreeNode.toolList);
      // Without these resets the copy would share the original's attribute list and ACL map
      // through the shallow clone.
      wbTreeNode.attributeList = WhiteboardContext.EMPTY_ARRAYLIST;
      wbTreeNode.aclMap = null;

      return wbTreeNode;
   }

   /**
    * Two nodes are equal when their assigned object UIDs match.
    * @param o The Object to compare, presumably another WBNode.
    * @return true if equal.
    */
   @Override
   public boolean equals(Object o)
   {
      //
      // This is only comparing assignedUID values.
      //
      boolean equals =
         o instanceof WBNode && assignedObjectUID.equals(((WBNode) o).assignedObjectUID);
      // Equality compares only assignedObjectUID. A node keeps comparing equal under its first UID
      // even after objectUID is cleared, and the receiver must have had a UID set.
      return equals;
   }

   /**
    * The value is computed once in setObjectID from the first UID, through
    * ObjectUID.objectUIDHash. It therefore agrees with equals, which also reads assignedObjectUID.
    * A node cannot go into a hash-based collection before it has an ID, because hashCode() throws
    * until then.
    */
   @Override
   public int hashCode()
   {
      if (this.hashCode == 0)
         throw new RuntimeException("use of WBNode hash code prior to initialization.");
      return hashCode;
   }
   
   /**
    * A deleted node never counts as in conference, even if its flag is still set. delete sets
    * deleted first, so the node drops out of conference as soon as teardown begins.
    */
   public boolean isConferenceNode()
   {
      return (inConference && !isDeleted());
   }
   
   public void setInConference(boolean inConference)
   {
      this.inConference = inConference;
   }
   
   @Override
   public boolean isContainer()
   {
      return(nodeIsContainer);
   }

   @Override
   public boolean isTool()
   {
      return nodeIsTool;
   }

   public void setAsTool(boolean nodeIsTool)
   {
      this.nodeIsTool = nodeIsTool;
   }

   @Override
   public boolean isReparenting()
   {
      return reparentNode;
   }

   public void setNodeReparenting(boolean reparentNode)
   {
      this.reparentNode = reparentNode;
   }

   /**
    * Clears the flag over the whole subtree, tools before screens. It uses iterateTools and
    * iterateScreens directly, so it descends into every node that has lists, not only containers.
    */
   public void clearNodeReparenting()
   {
      setNodeReparenting(false);
      for (Iterator iter = iterateTools(); iter.hasNext(); )
         ((WBNode) iter.next()).clearNodeReparenting();

      for (Iterator iter = iterateScreens(); iter.hasNext(); )
         ((WBNode) iter.next()).clearNodeReparenting();
   }

   public NodeList getScreenList()
   {
      return screenList;
   }

   public short getRevision()
   {
      return (revision);
   }

   public Short getModfiedById()
   {
      return (modifiedById);
   }

   /**
    * On a client that is not in playback and has a bean, the change is reported as activity. The
    * cast requires that bean to implement ActivityDisplay. streamToObject calls this method too,
    * so remote edits are reported as well.
    */
   public void setModifiedById(Short modifiedById)
   {
      this.modifiedById = modifiedById;
      if (context.isClient() && !context.isPlayback() && context.getBean() != null)
      {
         ((ActivityDisplay) context.getBean()).noteActivity(modifiedById, this);
      }
   }

   /**
    * The position is counted among siblings of the same kind. A tool is looked up in the parent's
    * tool list and any other node in the screen list. For example, a tool third in its parent's
    * tool list returns 2 however many screens the parent has. The result is -1 when there is no
    * parent or no match.
    */
   public int getIndex()
   {
      if (getParent() == null)
         return -1;
      return getParent().getIndex(this);
   }

   public int getIndex(WBNode node)
   {
      if (node.isTool())
         return (toolList != null ? toolList.indexOf(node) : -1);
      return (screenList != null ? screenList.indexOf(node) : -1);
   }

   /**
    * This is short arithmetic: from 32767 the cast wraps the next revision to -32768.
    */
   public void incrementRevision()
   {
      setRevision((short) (getRevision()+1));
   }

   public void setRevision(short revision)
   {
      this.revision = revision;
   }

   public boolean isNodeReplacingProxy()
   {
      return(this.nodeReplacingProxy);
   }

   public void setNodeReplacingProxy(boolean nodeReplacingProxy)
   {
      this.nodeReplacingProxy = nodeReplacingProxy;
   }

   public DisplayNode getDisplayPeer()
   {
      return displayPeer;
   }

   public void setDisplayPeer(DisplayNode displayPeer)
   {
      this.displayPeer = displayPeer;
   }

   /**
    * Subclasses build their DisplayNode here. createChildPeers calls it only for nodes that have
    * no peer yet.
    */
   public abstract void createPeer();

   public void removePeer()
   {
      removePeer(this);
   }

   /**
    * Recursively creates the missing peers. It does not descend below reparenting nodes, matching
    * removePeer, which leaves the peer branch of such a node intact.
    */
   public void createChildPeers(Iterator iter)
   {
      while (iter.hasNext())
      {
         WBNode node = (WBNode) iter.next();
         if (node.getDisplayPeer() == null)
            node.createPeer();
         if (!node.isReparenting())
            createChildPeers(node.iterateContainer());
      }
   }

   /**
    * Detaches the peer from its display model and its parent. A reparenting node keeps its peer
    * and child peers so the whole branch can be hung again elsewhere. Otherwise the method
    * recurses through each child peer that maps back to a whiteboard node and then drops this
    * node's peer.
    */
   private void removePeer(WBNode node)
   {
      if (node.getDisplayPeer() != null)
      {
         DisplayModel displayModel = node.getDisplayPeer().getDisplayModel();
         if (displayModel != null)
            displayModel.removeNodeFromParent(node.getDisplayPeer());
         node.getDisplayPeer().setParent(null);

         if (!node.isReparenting())
         {
            // The peer was only detached from its own parent, so its children are still under it
            // and can be walked here.
            Enumeration enumeration = node.getDisplayPeer().children();
            while (enumeration.hasMoreElements())
            {
               DisplayNode peer = (DisplayNode) enumeration.nextElement();
               if (peer.whiteboardPeer() != null)
                  removePeer(peer.whiteboardPeer());
            }
            node.setDisplayPeer(null);
         }
      }
   }

   public boolean isAttributeNotificationSuppressed()
   {
      return(suppressAttributeNotify);
   }

   public void setSuppressAttributeNotification()
   {
      suppressAttributeNotify = true;
   }

   public void clearSuppressAttributeNotification()
   {
      suppressAttributeNotify = false;
   }

   /**
    * The first add swaps the empty constant for a list of capacity 5. Because streaming reads and
    * writes attributes in list order, sender and receiver must add the same attributes in the same
    * order.
    */
   protected void addAttribute(RegisteredTemplate attribute)
   {
      if (attributeList == WhiteboardContext.EMPTY_ARRAYLIST)
         attributeList = new ArrayList(5);
      attributeList.add(attribute);
      attribute.setTemplate(context);

      if (attribute instanceof AbstractAttribute)
      {
         AbstractAttribute ta = (AbstractAttribute)attribute;
         ta.setParent(this);
      }
   }

   @Override
   public List getAttributeList()
   {
      return attributeList;
   }

   /**
    * Linear search by registered ID. It casts every entry to AbstractAttribute and returns null
    * when the list is empty or nothing matches.
    */
   public AbstractAttribute getAttribute(Short registeredId)
   {
      AbstractAttribute attribute = null;

      for (Iterator iter = attributeList.iterator(); iter.hasNext(); )
      {
         attribute = (AbstractAttribute) iter.next();
         if (attribute.getRegisteredID().equals(registeredId))
            return attribute;
      }
      return null;
   }

   /**
    * Each unsuppressed attribute change bumps the node's revision by one. For a conference node
    * that is not deleted, the attribute is also exported.
    */
   public void onAttributeChange(AbstractAttribute attribute)
   {
      if (!isAttributeNotificationSuppressed() )
      {
         //
         // TODO add in the AbstractAttribute inConference flag and attribute?
         //
         incrementRevision();
         if(isConferenceNode())
            context.getDataExporter().addToConference(attribute);
      }
   }

   @Override
   public void notifyDisplayNodeChange()
   {
      if (getDisplayPeer() != null && getDisplayPeer().getDisplayModel() != null)
         getDisplayPeer().getDisplayModel().nodeChanged(getDisplayPeer());
   }

   @Override
   public ACLTerm getACLTerm(String name)
   {
      // Null both when no term was ever added and when the name is absent.
      if (aclMap == null)
         return null;
      return (ACLTerm) aclMap.get(name);
   }

   @Override
   public void addACLTerm(ACLTerm aclTerm)
   {
      // A term with the same name replaces the earlier one, because the map is keyed by name.
      if (aclMap == null)
         aclMap = new TreeMap(new StringComparator());

      aclMap.put(aclTerm.getName(), aclTerm);
   }

   @Override
   public void removeACLTerm(String name)
   {
      if (aclMap != null)
         aclMap.remove(name);
   }

   /**
    * The parent is always a WBNode, which implements ACLList, so in practice this returns the
    * parent itself, or null when detached.
    */
   @Override
   public ACLList getACLParent()
   {
      return (parent instanceof ACLList ? parent : null);
   }

   /**
    * Re-evaluates every stored ACL term, passing null as the argument.
    */
   protected void reEvaluateACLs()
   {
      if (aclMap != null)
      {
         for (Iterator iter = aclMap.values().iterator(); iter.hasNext(); )
         {
            Object object = iter.next();

            if (object instanceof ACLTerm)
               ((ACLTerm) object).reEvaluateTerm(null);
         }
      }
   }

   /**
    * Only full nodes are returned. A proxy at that position yields null, and so does a node
    * without a child list.
    */
   public WBNode getChildAt(int childIndex)
   {
      if (childList == null)
         return(null);

      Object object = childList.get(childIndex);

      if (object instanceof WBNode)
         return ((WBNode) object);
      return(null);
   }

   public int getToolCount()
   {
      return (toolList != null ? toolList.size() : 0);
   }

   /**
    * @return the number of this node's child screens that have been received (not proxies)
    */
   public int getRealScreenCount()
   {
      int count = 0;
      if (screenList != null)
         for (Iterator iter = screenList.realIterator(); iter.hasNext(); iter.next())
            count++;
      return count;
   }

   /**
    * @return the one-based position of the screen among this node's received child screens, or
    *         0 when it is not one of them
    */
   public int getPositionInRealScreenCount(ScreenModel screen)
   {
      int position = 0;
      if (screenList != null)
         for (Iterator iter = screenList.realIterator(); iter.hasNext();)
         {
            position++;
            if (iter.next() == screen)
               return position;
         }
      return 0;
   }

   public int getScreenCount()
   {
      return(screenList != null ? screenList.size() : 0);
   }

   public Object getToolAt(int index)
   {
      return(toolList == null ? null : toolList.get(index));
   }

   public Object getScreenAt(int index)
   {
      return(screenList == null ? null : screenList.get(index));
   }

   public int getChildCount()
   {
      return (childList != null ? childList.size() : 0);
   }

   /**
    * Returns -1 rather than 0 when the node is null or the matching list does not exist, which
    * differs from the no-argument getChildCount.
    */
   public int getChildCount(WBNode node)
   {
      if (node != null)
      {
         if (node.isTool())
            return (toolList == null ? -1 : toolList.size());
         return (screenList == null ? -1 : screenList.size());
      }
      return -1;
   }

   // index of the first non-background tool, if any,
   // otherwise return the supplied default value

   public int firstNonBackground(int defaultIndex)
   {
      AbstractToolModel tool = null;
      int            newIndex = 0;

      if (toolList != null)
      {
         for (newIndex = 0; newIndex < toolList.size(); newIndex++)
         {
            tool = (AbstractToolModel) toolList.get(newIndex);
            if (tool.getZOrder() != -1)
               return newIndex;

         }
      }
      return (defaultIndex);
   }

   /**
    * Starts from the node itself. The walk ends at a ScreenRoot because getBoardParent returns
    * null there.
    */
   public ScreenModel findScreenParent()
   {
      for (WBNode node = this; node != null; node = node.getBoardParent())
      {
         if (node instanceof ScreenModel)
            return((ScreenModel) node);
      }
      return(null);
   }

   public WBNode getParent()
   {
      return(parent);
   }

   /**
    * Every call marks the document changed when a bean exists. A ScreenRoot only roots itself.
    * Attaching to a non-null parent copies the root, originator and conference state down the
    * subtree, exports the node, fires node-added and runs deferred proxies, in that order.
    * Detaching a tool releases it from the controller's tool slip, and descendants are left
    * untouched.
    */
   public void setParent(WBNode parent)
   {
      this.parent = parent;
      if (context.getBean() != null)
        ((WhiteboardBeanInterface) context.getBean()).setDocumentChanged(true);

      if (this instanceof ScreenRoot)
         setRoot((ScreenRoot) this);
      else if (parent != null)
      {
         // The root must come from the new parent before propagateRooting, which copies this
         // node's root onto every descendant.
         setRoot(parent.getRoot());
         propagateRooting();
         setInConference(parent.isConferenceNode());
         propagateInConference(this);
         // Export happens only when the tree is anchored at a ScreenRoot and an originator is
         // known, after the conference flags have been pushed down.
         if (getRoot() instanceof ScreenRoot && originator != null)
         {
           context.getDataExporter().addToConference(this, originator);
         }
         context.getDataModel().fireNodeAdded(this, parent);
         // Runs last so that the nodes the proxies reparent find this node already rooted and
         // carrying its conference state.
         processDeferredProxies();
      }
      else if (context.getController() != null && this instanceof AbstractToolModel)
      {
         context.getController().unsetToolSlipTool((AbstractToolModel) this);
      }
   }

   /*
    * Lets the child proxies read from the stream reparent their nodes
    * once this node has been attached.
    */
   public void processDeferredProxies()
   {
      if (needsProcessDeferredProxies)
      {
         if (toolList != null)
         {
            for (Iterator iter = toolList.iterator() ; iter.hasNext(); )
            {
               WBNode child = (WBNode) iter.next();
               if (child instanceof WBNodeProxy)
               {
                  WBNodeProxy childProxy = (WBNodeProxy) child;
                  childProxy.proxyReparentsNode(this, -1, 32767);
               }
            }
         }
         if (screenList != null)
         {
            for (Iterator iter = screenList.iterator() ; iter.hasNext(); )
            {
               WBNode child = (WBNode) iter.next();
               if (child instanceof WBNodeProxy)
               {
                  WBNodeProxy childProxy = (WBNodeProxy) child;
                  childProxy.proxyReparentsNode(this, -1, 32767);
               }
            }
         }
         needsProcessDeferredProxies = false; 
      }
   }

   public void setRoot(ScreenModel root)
   {
      this.root = root;
   }

   public ScreenModel getRoot()
   {
      return(root);
   }

   /**
    * Clears root links down the subtree. Tool children always lose their root. Screen children
    * lose theirs only through the recursive call, which happens only for containers.
    */
   private void unRootTree(WBNodeContainer container)
   {
      if (container instanceof WBNode)
      {
         WBNode thisNode = (WBNode) container;

         if (thisNode.screenList != null)
         {
            for (Iterator iter = thisNode.screenList.iterator() ; iter.hasNext(); )
            {
               WBNode   node = (WBNode)iter.next();
               if (node instanceof WBNodeContainer)
               {
                  unRootTree((WBNodeContainer) node);
               }
            }
         }

         if (thisNode.toolList != null)
         {
            for (Iterator iter = thisNode.toolList.iterator() ; iter.hasNext(); )
            {
               WBNode node = (WBNode) iter.next();
               if (node instanceof WBNodeContainer)
               {
                  unRootTree((WBNodeContainer) node);
               }
               node.root = null;
            }
         }
         thisNode.root = null;
      }
   }

   public boolean isLeaf()
   {
      return(getChildCount() == 0);
   }

   /**
    * Returns empty iterators instead of null, so callers can loop without null checks.
    */
   public Iterator iterateScreens()
   {
      return(screenList == null ? WhiteboardContext.EMPTY_NODELIST.iterator() : screenList.iterator());
   }

   public Iterator iterateTools()
   {
      return(toolList == null ? WhiteboardContext.EMPTY_NODELIST.iterator() : toolList.iterator());
   }

   /**
    * Non-containers always yield an empty iterator, which is what stops the propagation recursions
    * at leaves.
    */
   public Iterator iterateContainer()
   {
      return(isContainer() && childList != null ? childList.iterator() : WhiteboardContext.EMPTY_NODELIST.iterator());
   }

   public void propagateRooting()
   {
      propagateRooting(this);
   }

   /**
    * Every child receives the given node's root and originator, and recursion continues only into
    * containers. A screen's tools are walked separately because its childList covers only one of
    * its two lists.
    */
   public void propagateRooting(WBNode node)
   {
      Iterator  iter;
      WBNode    child;

      if (node instanceof ScreenModel)
      {
         ScreenModel screen = (ScreenModel)node;
         for (iter = screen.iterateTools(); iter.hasNext(); )
         {
            child = (WBNode)iter.next();

            child.setRoot(node.getRoot());
            child.setOriginator(node.getOriginator());
            if (child.isContainer())
               propagateRooting(child);
         }
      }
      iter = node.iterateContainer();
      if (iter != null)
      {
         while (iter.hasNext())
         {
            child = (WBNode) iter.next();

            child.setRoot(node.getRoot());
            child.setOriginator(node.getOriginator());
            if (child.isContainer())
               propagateRooting(child);
         }
      }
   }

   public void propagateInConference()
   {
      propagateInConference(this);
   }

   /**
    * Children are set from isConferenceNode() of the node on which the walk started, not from
    * their own parent. The recursion keeps the same receiver, so the whole subtree takes the top
    * node's state.
    */
   public void propagateInConference(WBNode node)
   {
      Iterator  iter;
      WBNode    child;

      if (node instanceof ScreenModel)
      {
         ScreenModel screen = (ScreenModel)node;
         for (iter = screen.iterateTools(); iter.hasNext(); )
         {
            child = (WBNode)iter.next();

            child.setInConference(isConferenceNode());
            if (child.isContainer())
               propagateInConference(child);
         }
      }
      iter = node.iterateContainer();
      if (iter != null)
      {
         while (iter.hasNext())
         {
            child = (WBNode) iter.next();

            child.setInConference(isConferenceNode());
            if (child.isContainer())
               propagateInConference(child);
         }
      }
   }

   /**
    * Subclasses decide placement in the lists. merge calls the two-argument form with the proxy
    * being replaced as the constraint.
    */
   public abstract void add(WBNode child);
   public abstract void add(WBNode node, Object constraint);
   public abstract void insert(WBNode child, int pos);
   public abstract void remove(WBNode child);

   public boolean isDeleted()
   {
      return (deleted);
   }

   /**
    * Marks the node deleted first, so it stops counting as a conference node during teardown.
    */
   public void delete()
   {
      Iterator iter;
      Object[] children;
      int      i;
      AbstractAttribute   attribute;

      deleted = true;
      if (autoDeleteChildren && this instanceof WBNodeContainer)
         unRootTree((WBNodeContainer) this);

      if (screenList != null)
      {
         // Children are snapshotted into an array because remove changes the list that is being
         // walked. Each child is removed and then recursively deleted.
         children = screenList.toArray();
         for (i =0; i < children.length; i++)
         {
            remove((WBNode)children[i]);
            ((WBNode)children[i]).delete();
         }
         screenList.clear();
      }

      if (toolList != null)
      {
         children = toolList.toArray();
         for (i =0; i < children.length; i++)
         {
            remove((WBNode)children[i]);
            ((WBNode)children[i]).delete();
         }
         toolList.clear();
      }

      // Attributes in WBNode:
      for (iter = attributeList.iterator(); iter.hasNext(); )
      {
         attribute = (AbstractAttribute) iter.next();
         iter.remove();
         attribute.delete();
      }
      super.delete();
      parent = null;
      root = null;

      // A node whose ID was nulled (merge does this to the incoming node) is not removed from the
      // object manager here.
      if (getObjectID() != null)
         context.getObjectManager().removeObject(this);
      attributeList = WhiteboardContext.EMPTY_ARRAYLIST;
   }

   public boolean autoDeletesChildren ()
   {
      return (autoDeleteChildren);
   }

   public boolean shouldDeleteOnDisconnect()
   {
      return(deleteOnDisconnect);
   }

   /**
    * Acts only on attached nodes. A selected tool is first deselected through its screen parent,
    * and then the node is flagged as reparenting and as no longer replacing a proxy.
    */
   public void determineNodeReparenting()
   {
      if (getParent() != null)
      {
         if (this instanceof AbstractToolModel && ((AbstractToolModel)this).isSelected())
         {
            AbstractToolModel tool = (AbstractToolModel)this;
            ScreenModel  screenModel = tool.getScreenParent();
            screenModel.deSelectTool(tool);
         }
         setNodeReparenting(true);
         setNodeReplacingProxy(false);
      }
   }
   
   /**
    * Withdraws each attribute and then this node. Children are not touched.
    */
   public void removeFromConference()
   {
      if(attributeList != null)
      {
	      for(Iterator iter = attributeList.iterator(); iter.hasNext(); )
	      {
	         AbstractAttribute attribute = (AbstractAttribute)iter.next();
	         attribute.removeFromConference();
	      }
      }
      setInConference(false);
   }
   
   public Long getObjectID()
   {
      return objectUID;
   }

   /**
    * A UID cannot be nulled while the node has a parent. The first non-null UID fixes
    * assignedObjectUID and the hash code, and any later non-null UID throws, even the same value.
    * Nulling a detached node's UID is allowed and leaves assignedObjectUID in place.
    */
   public void setObjectID(Long uid)
   {
      if (uid == null && getParent() != null)
         throw new RuntimeException("setting UID null on connected node: " + toString());

      this.objectUID = uid;
      if (uid != null)
      {
         if (assignedObjectUID != null)
            throw new RuntimeException("Re-use of previously used WBNode: " + toString());

         this.hashCode = ObjectUID.objectUIDHash(uid);
         this.assignedObjectUID = uid;
      }
   }

   /**
    * The live board parent's ID wins. The stored value is reported only when there is no board
    * parent, for example for a node just read from a stream, whose parent field was cleared, until
    * it is attached.
    */
   public Long getParentUID()
   {
      return((getBoardParent() == null ? parentUID : getBoardParent().getObjectID()));
   }

   public void setParentUID(Long parentUID)
   {
      this.parentUID = parentUID;
   }

   /**
    * A ScreenRoot reports no board parent even though its parent field is set, which validate
    * requires.
    */
   public WBNode getBoardParent()
   {
      return(this instanceof ScreenRoot ? null : getParent());
   }

   /**
    * Climbs only through group tools. For a tool inside a group inside a screen, this returns the
    * screen. Any other non-screen ancestor, such as a non-group tool, ends the search with null.
    */
   public ScreenModel getScreenParent()
   {
      WBNode   myParent = getBoardParent();

      while (myParent != null)
      {
         if (myParent instanceof ScreenModel)
            return ((ScreenModel) myParent);
         if (!(myParent instanceof GroupToolModel))
            return null;

         myParent = ((GroupToolModel) myParent).getBoardParent();
      }
      return null;
   }

   public Icon getIcon()
   {
      return null;
   }

   public String getDisplayName()
   {
      return toString();
   }

   @Override
   public  String toString()
   {
      // Uses the assigned UID, so the text still identifies the node after objectUID is cleared.
      String   objectId = WBUtils.uniqueIDAsHex(assignedObjectUID);

      return(getName() + " " + objectId + ", revision: " + getRevision() + WBUtils.uniqueIDAsHex(getParentUID()) +
         (isDeleted() ? " - Deleted -" : "") + "\n");
   }

   /**
    * Reads fields in the order objectToStream writes them: modifier, object UID, parent UID,
    * revision, tool flag, screen list, tool list, attributes, then ACL terms. streamToString reads
    * the same sequence, so a layout change must be made in all three methods.
    */
   @Override
   public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception
   {
      Short          modifier = ClientIdentification.NULL_CLIENT;
      Long           objId;
      Long           parentUID;
      short          revision;
      AbstractAttribute     attribute;
      Object         obj;
      Iterator       iter;
      super.streamToObject(istr);

      modifier = WBUtils.readClientId(istr, "Template reads ModifiedById");
      // On the server, the modifier in the data is replaced by the originator ID carried by the
      // stream itself.
      if (!context.isClient() )
         modifier = istr.getOriginatorId();

      setModifiedById(modifier);

      objId = ObjectUID.objectUIDFromStream(istr);
      // A null UID is only logged. It is still passed on, and setObjectID accepts it because
      // parent is still unset at this point.
      if (objId == null)
         Validator.log("Null UID for " + getName());

      setObjectID(objId);

      parentUID = ObjectUID.objectUIDFromStream(istr);

      setParentUID(parentUID);
      // The field is cleared directly rather than through setParent, so no attach side effects
      // run. The real attach later uses the parentUID held above.
      this.parent = null;
      this.nodeIndex = -1;

      // Kept in a local and applied only at the end, so nothing done while the lists, attributes
      // and ACLs are read can leave a different revision behind.
      revision = WBUtils.readShort(istr, "WBNode reads revision");
      setAsTool(WBUtils.readBoolean(istr, "WBNode reads nodeIsTool"));

      if (screenList != null)
      {
         // Lists are read in place with this node as owner. Any child read back marks the node so
         // processDeferredProxies runs when it is attached.
         screenList.streamToObject(istr, this);
         if (!screenList.isEmpty())
            this.needsProcessDeferredProxies = true;
      }

      if (toolList != null)
      {
         toolList.streamToObject(istr, this);
         if (!toolList.isEmpty())
            this.needsProcessDeferredProxies = true;
      }

      for (iter = attributeList.iterator(); iter.hasNext(); )
      {
         attribute = (AbstractAttribute) iter.next();
         // Each attribute is read with notifications suppressed and a null originator. It is then
         // stamped with the node's modifier, so it reports the same client as the node.
         attribute.setOriginator(ClientIdentification.NULL_CLIENT);
         attribute.setAttributeNotificationSuppression();
         attribute.streamToObject(istr);
         //
         // Now, set the attribute's modified by ID to the ID that modified the tool.
         //
         attribute.setModifiedById(getModfiedById());
         attribute.clearAttributeNotificationSuppression(true);
      }

        // Values are read only into terms already in the map, visited in name order, so the reader
        // must hold the same set of terms as the writer.
        if (aclMap != null && !aclMap.isEmpty())
      {
         for (iter = aclMap.values().iterator() ; iter.hasNext(); )
         {
            obj = iter.next();
            if (obj instanceof ACLTerm)
               ((ACLTerm) obj).streamToObject(istr);
         }
      }
      setRevision(revision);
      return(this);
   }

   /**
    * Parses the same layout as streamToObject without changing the node, for diagnostics. A short
    * index is read after the fixed fields whenever a parent ID is present. Any exception becomes
    * the returned text instead of propagating.
    */
   @Override
   public String streamToString(WBInputStream istr)
   {
      try
      {
         StringBuffer   msg = new StringBuffer();
         Long           objectID;
         Long           parentId;
         short          revision;
         Iterator       iter;
         Object         obj;
         short          modifiedById =  -1;
         short          index = -1;
         boolean        nodeIsTool;

         msg.append(super.streamToString(istr));

         modifiedById = WBUtils.readClientId(istr, "Template reads ModifiedById");
         if (!context.isClient() )
            modifiedById = istr.getOriginatorId();

         msg.append(", modified by: " + modifiedById);
         objectID = ObjectUID.objectUIDFromStream(istr);
         parentId = ObjectUID.objectUIDFromStream(istr);
         revision = WBUtils.readShort(istr, getName() + " reads revision");
         nodeIsTool = WBUtils.readBoolean(istr, getName() + " reads nodeIsTool");

         if (parentId != null)
            index = WBUtils.readShort(istr, getName() + " reads index");

               msg.append(getName() + ": " +
            "ObjectID: "     + WBUtils.uniqueIDAsHex(objectID) +

            ", ParentID: "   + WBUtils.uniqueIDAsHex(parentId) +
            ", Revision: "   + revision +
            ", nodeIsTool: " + nodeIsTool +
            "\n");

         if (screenList != null)
            msg.append(screenList.streamToString(istr));

         if (toolList != null)
            msg.append(toolList.streamToString(istr));

         for (iter = attributeList.iterator(); iter.hasNext(); )
         {
            msg.append(", ");
            msg.append(((AbstractAttribute) iter.next()).streamToString(istr));
         }

         if (aclMap != null && !aclMap.isEmpty())
         {
            for (iter = aclMap.values().iterator() ; iter.hasNext(); )
            {
               obj = iter.next();
               if (obj instanceof ACLTerm)
               {
                  msg.append(", ");
                  msg.append(((ACLTerm) obj).streamToString(istr));
               }
            }
         }
         return(msg.toString());
      }
      catch (Exception ex)
      {
         return("streamToObjectID: " + ex.getMessage());
      }
   }

   /**
    * Writes the layout that streamToObject reads back. ACL terms go out in name order because they
    * come from the TreeMap.
    */
   @Override
   public void objectToStream(WBOutputStream ostr) throws Exception
   {
      AbstractAttribute attribute;
      Iterator          iter;
      Object            obj;

      super.objectToStream(ostr);
      ostr.writeShort(this.modifiedById.shortValue());

      ObjectUID.objectUIDToStream(getObjectID(), ostr);
      ObjectUID.objectUIDToStream(getParentUID(), ostr);

      ostr.writeShort(this.revision);
      ostr.writeBoolean(isTool());
      if (screenList != null)
         screenList.objectToStream(ostr);

      if (toolList != null)
         toolList.objectToStream(ostr);

      for (iter = attributeList.iterator(); iter.hasNext(); )
      {
         attribute = (AbstractAttribute) iter.next();
         attribute.objectToStream(ostr);
      }

      if (aclMap != null && !aclMap.isEmpty())
      {
         for (iter = aclMap.values().iterator() ; iter.hasNext(); )
         {
            obj = iter.next();
            if (obj instanceof ACLTerm)
               ((ACLTerm) obj).objectToStream(ostr);
         }
      }
   }

   /**
    * Writes the registered ID followed by the object and parent UIDs. A registered ID of 0 is
    * reported through Debug but still written.
    */
   protected void objectIDToStream(WBOutputStream ostr) throws Exception
   {
      if (this.getRegisteredID().shortValue() == 0 )
      {
         Debug.error(this, "objectIDToStream", " ***************** Streamout of Unregistered template");
      }
      ostr.writeShort(this.getRegisteredID().shortValue());

      ObjectUID.objectUIDToStream(getObjectID(), ostr);
      ObjectUID.objectUIDToStream(getParentUID(), ostr);
   }

   /**
    * The whole load runs with node-level notification suppressed. Attributes that use the header
    * read from the node's own element; the others read from the first child element whose
    * lowercased name equals the attribute's name or alternate name. Placeholders are skipped, and
    * a missing non-optional attribute is only logged.
    */
   @Override
   public RegisteredTemplate elementToObject(WBElement element, ProgressUpdate progress) throws Exception
   {
      setSuppressAttributeNotification();

      for (Iterator itr = attributeList.iterator(); itr.hasNext();)
      {
         Object obj = itr.next();

         if (obj instanceof AbstractAttribute)
         {
            AbstractAttribute ta = (AbstractAttribute) obj;

            if (ta.usesHeader() && !(ta instanceof AttributePlaceholder))
            {
               ta.setAttributeNotificationSuppression(); // No semantic stuff here
               ta.elementToObject(element, progress);
               ta.clearAttributeNotificationSuppression(true);
            }
            else if (!(ta instanceof AttributePlaceholder))
            {
               WBElement attrElement = null;

               for (Iterator elIter = element.getChildren().iterator(); elIter.hasNext();)
               {
                  attrElement = (WBElement) elIter.next();
                  String childName = attrElement.getName().toLowerCase();

                  // Only the child's name is lowercased. A child named FillColor matches an
                  // attribute named fillcolor, but not one named FillColor.
                  if (childName.equals(ta.getName()) ||
                      childName.equals(ta.getAlternateName()))
                  {
                     break;
                  }
                  // Reset so that running off the end of the loop leaves null, which means no
                  // match.
                  attrElement = null;
               }
               if (attrElement != null)
               {
                  if (progress != null)
                  {
                     progress.setValue(attrElement);
                  }
                  ta.elementToObject(attrElement, progress);
               }
               else if (!ta.isOptional())
                  Debug.error("elementToToolHeader(" + getName() +
                     "): No XML ELEMENT for Attribute: " +
                     ta.getName());
            }
         }
      }
      clearSuppressAttributeNotification(); // Clear this now that the element is out of scope.
      return(this);
   }

   /**
    * Each non-placeholder attribute appends its own element under the given parent. The method
    * itself builds no element and returns null.
    */
   @Override
   public WBElement objectToElement(WBElement parent, ProgressUpdate progress) throws Exception
   {
      WBElement   me = null;

      for (Iterator itr = attributeList.iterator(); itr.hasNext(); )
      {
         Object obj = itr.next();

         if (obj instanceof AbstractAttribute)
         {
            AbstractAttribute ta = (AbstractAttribute) obj;

            if (!(ta instanceof AttributePlaceholder) )
               ta.objectToElement(parent, progress);
         }
      }
      return(me);
   }

   /**
    * Each attribute is stamped with the node's originator before the request is forwarded to it.
    */
   public void addMediaRequest(Short clientId)
   {
      for ( Iterator iter = attributeList.iterator() ; iter.hasNext(); )
      {
         AbstractAttribute attribute = (AbstractAttribute)iter.next();
         attribute.setOriginator(this.getOriginator());
         attribute.addMediaRequest(clientId);
      }
   }

   /**
    * Incoming children are taken out of newNode's lists. An equal child held here as a proxy is
    * replaced through add(child, proxy); an equal real child already present leaves the incoming
    * one unadded; unknown children are appended. Attributes are merged by registered ID with
    * notifications suppressed, then the revision is copied, the display refreshed and newNode
    * discarded.
    */
   public void merge(WBNode newNode)
   {
      Iterator               iter;
                           int      index;
                           WBNode   newChild;

      if (newNode.screenList != null)
         for (iter = newNode.screenList.iterator() ; iter.hasNext(); )
         {
            newChild = (WBNode)iter.next();
            iter.remove();
            // indexOf relies on equals, so a match means the same assigned UID.
            index = screenList.indexOf(newChild);
            if (index >= 0)
            {
               if (screenList.get(index) instanceof WBNodeProxy)
                  add(newChild, (WBNode) screenList.get(index));
            }
            else
               add(newChild);
         }

      if (newNode.toolList != null)
         for (iter = newNode.toolList.iterator() ; iter.hasNext(); )
         {
            newChild = (WBNode)iter.next();
            iter.remove();
            index = toolList.indexOf(newChild);
            if (index >= 0)
            {
               if (toolList.get(index) instanceof WBNodeProxy)
                  add(newChild, (WBNode) toolList.get(index));
            }
            else
               add(newChild);
         }

      setSuppressAttributeNotification();
      for (iter = attributeList.iterator() ; iter.hasNext(); )
      {
         AbstractAttribute myAttribute = (AbstractAttribute) iter.next();
         if (myAttribute != null)
         {
            AbstractAttribute newAttribute = newNode.getAttribute(myAttribute.getRegisteredID() );

            if (newAttribute != null)
            {
               newAttribute.setOriginator(newNode.getOriginator() );
               myAttribute.merge(newAttribute);
            }
         }
      }
      clearSuppressAttributeNotification();
      setRevision(newNode.getRevision());
      if (getDisplayPeer() != null && getDisplayPeer().getDisplayModel() != null)
         getDisplayPeer().getDisplayModel().nodeChanged(getDisplayPeer());
      // setObjectID(null) throws if newNode still has a parent, so newNode must arrive detached.
      // Nulling the ID also keeps delete from removing it from the object manager.
      newNode.setObjectID(null);
      newNode.delete();
   }

   /**
    * Every check runs even after one fails, and each result is folded into valid through
    * Validator.setValid. An exception inside a check group counts as a failure. Only screen
    * children are recursed into, each one checked to report its list position as its index. Tools
    * are not validated here.
    */
   public boolean validate()
   {
      boolean           valid = true;
      WBNode            child;
      int               childIndex;

      try
      {
         if (getObjectID() == null)
         {
            Validator.log(getClass().getName() + " has a null ObjectID: " +
               toString());
            valid = Validator.setValid(valid, false);
         }

         if (context.getObjectManager().getObjectFromMap(getObjectID()) == null)
         {
            Validator.log(getClass().getName() + " is not in ObjectMap: " +
               WBUtils.objectName(this));
            valid = Validator.setValid(valid, false);
         }
      }
      catch (Exception e)
      {
         Validator.log(getClass().getName() + ": Exception: " +
            e.getMessage() + ", checking ObjectMap for: " + WBUtils.objectName(this));
         valid = Validator.setValid(valid, false);
      }

      if (isReparenting())
      {
         Validator.log(getClass().getName() + ": is flagged as reparenting");
         valid = Validator.setValid(valid, false);
      }

      try
      {
         if (!isTool() && this instanceof AbstractToolModel)
         {
            Validator.log(getClass().getName() +
               ": is an AbstractToolModel not flagged as a tool");
            valid = Validator.setValid(valid, false);
         }
      }
      catch (Exception ex)
      {
         Validator.log("Exception checking isTool in: " + toString());
         valid = Validator.setValid(valid, false);
      }

      try
      {
         if (!(getRoot() instanceof ScreenRoot))
         {
            Validator.log(getClass().getName() +
               " does not have a valid ScreenRoot: " + WBUtils.objectName(this) +
               ", root: " + getRoot());
            valid = Validator.setValid(valid, false);
         }
      }
      catch (Exception ex)
      {
         Validator.log("Exception checking getRoot in: " + toString());
         valid = Validator.setValid(valid, false);
      }

      try
      {
         // Both branches require a parent, but a ScreenRoot is exempt from the index check.
         if (this instanceof ScreenRoot)
         {
            if (getParent() == null)
            {
               Validator.log(getClass().getName() + " has a null parent: " +
                  WBUtils.objectName(this));
               valid = Validator.setValid(valid, false);
            }
         }
         else if (getParent() == null)
         {
            Validator.log(getClass().getName() + " has a null parent: " +
               WBUtils.objectName(this));
            valid = Validator.setValid(valid, false);
         }
         else if (getIndex() < 0)
         {
            Validator.log(getClass().getName() + "'s parent does not have child: " +
               WBUtils.objectName(this));
            valid = Validator.setValid(valid, false);
         }
      }
      catch (Exception ex)
      {
         Validator.log("Exception checking ScreenRoot and parentage in: " +
            toString());
         valid = Validator.setValid(valid, false);
      }

                     // check the screen index values here
                     try
                     {
                        childIndex = 0;
                        if (screenList != null)
         {
            for (Iterator iter = screenList.iterator() ; iter.hasNext(); )
            {
               child = (WBNode) iter.next();
               if (child.getIndex() != childIndex)
               {
                  Validator.log(getClass().getName() + " child: " +
                     child.getIndex() + " should have index: " + childIndex + ": " +
                     WBUtils.objectName(child));
                  valid = Validator.setValid(valid, false);
               }
               childIndex++;
               // Recursion into each child also checks that child's own children, attributes and
               // ACL terms.
               valid &= child.validate();
            }
         }
      }
      catch (Exception ex)
      {
         Validator.log(getClass().getName() + " check getIndex: " + toString());
         valid = Validator.setValid(valid, false);
      }

      try
      {
         for (Iterator iter = attributeList.iterator() ; iter.hasNext(); )
         {
            Object obj = iter.next();
            if (obj instanceof AbstractAttribute)
               valid &= ((AbstractAttribute) obj).validate(this);
         }
      }
      catch (Exception ex)
      {
         Validator.log(getClass().getName() + " check attributeList: " +
            toString());
         valid = Validator.setValid(valid, false);
      }

      try
      {
         if (aclMap != null)
         {
            for (Iterator iter = aclMap.entrySet().iterator() ; iter.hasNext(); )
            {
               Map.Entry   entry = (Map.Entry) iter.next();
               String       aclName = (String) entry.getKey();
               ACLTerm aclTerm = (ACLTerm)entry.getValue();

               // Each term must be stored under its own name and must name this node as its
               // parent.
               if (!aclTerm.getName().equals(aclName))
               {
                  Validator.log(getClass().getName() + " aclTerm: " +
                     aclTerm.getName() + ", known as: " + aclName + ", in the aclMap.");
                  valid = Validator.setValid(valid, false);
               }
               if (aclTerm.getParent() != this)
               {
                  Validator.log(getClass().getName() + " aclTerm: " +
                     aclTerm.getName() + " believes its parent is not this node.");
                  valid = Validator.setValid(valid, false);
               }
               valid &= aclTerm.validate(this);
            }
         }
      }
      catch (Exception ex)
      {
         Validator.log(getClass().getName() + " check ACLS: " +
            toString());
         valid = Validator.setValid(valid, false);
      }

      // The non-short-circuit & makes super.validate run, and log, even when this level already
      // failed.
      return(valid & super.validate());
   }

   /**
    * Indentation grows by four spaces per level. Screens are listed before tools, and each line
    * carries the node's index and its display peer's index.
    */
   public String display(String  indent)
   {
      StringBuffer   buf = new StringBuffer();
      Iterator       iter;
      WBNode         node;

      buf.append(indent + getClass().getName() +
         WBUtils.uniqueIDAsHex(getObjectID()) + ", index: " +
         getIndex() + "\n");

      if (getDisplayPeer() != null)
      {
         if (getDisplayPeer().getParent() != null)
         {
            buf.append(indent + "  DisplayPeer index: " +
               getDisplayPeer().getParent().getIndex(getDisplayPeer()) + "\n");
         }
         else
         {
            buf.append(indent + "  DisplayPeer has no parent" + "\n");
         }
      }

      for (iter = iterateScreens(); iter.hasNext(); )
      {
         node = (WBNode) iter.next();
         buf.append(node.display(indent + "    "));
      }

      for (iter = iterateTools(); iter.hasNext(); )
      {
         node = (WBNode) iter.next();
         buf.append(node.display(indent + "    "));
      }

      return(buf.toString());
   }
}
