/*
 * Keeps an ordered list of child nodes for one parent WBNode and caches each node's position in
 * its nodeIndex field, so indexOf can usually skip a linear scan. maxKnownIndex marks the end of
 * the prefix whose cached indices are trusted. Each synchronized mutator either moves that mark
 * back to just before the first shifted slot or resets it to -1. The list can also be read from
 * and written to a WBInputStream or WBOutputStream as a short count followed by one entry per
 * node. Entries read from a stream become WBNodeProxy objects, which realIterator skips.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class NodeList extends ArrayList {
   private static final boolean DEBUG_INDEX = false;
   private WBNode    parent = null;
   /**
    * Indices 0..maxKnownIndex have correct nodeIndex values. At -1, no cached index is trusted.
    */
   int       maxKnownIndex = -1;

   /**
    * Creates a new NodeList object.
    */
   public NodeList(WBNode parent) {
      super();
      this.parent = parent;
   }

   /**
    * Creates a new NodeList object.
    */
   public NodeList(WBNode parent, Collection c) {
      super(c);
      this.parent = parent;
   }

   /**
    * Creates a new NodeList object.
    */
   public NodeList(WBNode parent, int initialCapacity) {
      super(initialCapacity);
      this.parent = parent;
   }

   // Uses the node's cached index when still valid, otherwise refreshes the
   // cached indices beyond maxKnownIndex and falls back to a linear search.
   public synchronized int indexOf(Object object) {
      if (!(object instanceof WBNode)) {
         return super.indexOf(object);
      }

      WBNode    node = (WBNode)object;

      // Removals can shrink the list below the trusted prefix, so a mark that runs past the end is
      // discarded.
      if (maxKnownIndex >= size()) {
         maxKnownIndex = -1;
      }

      // If the cached index is missing, lies beyond the trusted prefix, or points at a different
      // node, the cache is refreshed for every slot after the prefix. For example, with [A,B,C]
      // and a mark of -1, indexOf(C) sets A=0, B=1, C=2 and the mark to 2.
      if ((node.nodeIndex < 0) || (node.nodeIndex > maxKnownIndex) ||
            (node != get(node.nodeIndex))) {
         node.nodeIndex = -1;

         for (int index = maxKnownIndex + 1; index < size(); index++) {
            WBNode nodeAtIndex = (WBNode)get(index);

            nodeAtIndex.nodeIndex = index;
            maxKnownIndex = index;
         }
      }

      // This runs when the node is not in the list, or when it sits inside the trusted prefix with
      // a stale index, because the refresh only touches slots after the prefix. It falls back to
      // the ArrayList scan, which gives -1 if the node is absent.
      if (node.nodeIndex < 0) {
         node.nodeIndex = super.indexOf(node);
      }

      return node.nodeIndex;
   }

   public WBNode getParent() {
      return parent;
   }

   public Iterator realIterator() {
      return new Iterator() {
            Object    object;
            Iterator   iter = NodeList.this.iterator();

            // Each call advances the underlying iterator to the next element that is not a
            // WBNodeProxy and buffers it, so hasNext must be called exactly once before each next.
            public boolean hasNext() {
               while (iter.hasNext()) {
                  object = iter.next();

                  if (!(object instanceof WBNodeProxy)) {
                     return true;
                  }
               }

               return false;
            }

            public Object next() {
               return object;
            }

            public void remove() {
               iter.remove();

               // A removal shifts later elements, so every cached index is distrusted.
               synchronized (NodeList.this) {
                  maxKnownIndex = -1;
               }
            }
         };
   }

   public synchronized boolean add(Object o) {
      boolean    added = super.add(o);

      // An appended node's position is always the last slot, and the trusted prefix is unaffected.
      if (o instanceof WBNode) {
         ((WBNode)o).nodeIndex = super.size() - 1;
      }

      return added;
   }

   public synchronized boolean remove(Object o) {
      boolean    removed = super.remove(o);

      if (removed && (o instanceof WBNode) && (((WBNode)o).nodeIndex >= 0)) {
         // Positions before the removed node's cached index did not move, so the prefix stays
         // trusted up to just before it.
         maxKnownIndex = ((WBNode)o).nodeIndex - 1;
         ((WBNode)o).nodeIndex = -1;
      } else {
         maxKnownIndex = -1;
      }

      return removed;
   }

   public synchronized boolean addAll(Collection c) {
      boolean    added = super.addAll(c);

      return added;
   }

   public synchronized boolean addAll(int index, Collection c) {
      boolean    added = super.addAll(index, c);

      // Inserting shifts every element from index onward, so only the indices before it remain
      // trusted.
      if (index <= maxKnownIndex) {
         maxKnownIndex = index - 1;
      }

      return added;
   }

   public synchronized boolean removeAll(Collection c) {
      boolean    removed = super.removeAll(c);

      maxKnownIndex = -1;

      return removed;
   }

   public synchronized boolean retainAll(Collection c) {
      boolean    retained = super.retainAll(c);

      maxKnownIndex = -1;

      return retained;
   }

   public synchronized void clear() {
      super.clear();
      maxKnownIndex = -1;
   }

   public synchronized Object set(int index, Object element) {
      Object    object = super.set(index, element);

      if (element instanceof WBNode) {
         ((WBNode)element).nodeIndex = index;
      }

      return object;
   }

   public synchronized void add(int index, Object element) {
      super.add(index, element);

      if (element instanceof WBNode) {
         ((WBNode)element).nodeIndex = index;
      }

      if (index <= maxKnownIndex) {
         maxKnownIndex = index - 1;
      }
   }

   public synchronized Object remove(int index) {
      Object    object = super.remove(index);

      // The prefix before index is kept only when the removed node's cached index matched its real
      // slot. Otherwise nothing is trusted.
      if (index <= maxKnownIndex) {
         if (object instanceof WBNode) {
            if (index != ((WBNode)object).nodeIndex) {
               maxKnownIndex = -1;
            } else {
               maxKnownIndex = index - 1;
            }

            ((WBNode)object).nodeIndex = -1;
         } else {
            maxKnownIndex = -1;
         }
      }

      return object;
   }

   public void streamToObject(WBInputStream istr, WBNode parent)
                       throws Exception {
      int       nodeCount =
         WBUtils.readShort(istr, "WBNodeList reads count");

      // Calls the ArrayList clear directly, so maxKnownIndex keeps its old value. indexOf's size
      // check and identity check discard stale entries.
      super.clear();
      super.ensureCapacity(nodeCount);

      for (int i = 0; i < nodeCount; i++) {
         // Each entry is read as a node proxy, stamped with the stream's originator, registered
         // with the object manager under its object id, and attached to the given parent before
         // the add that caches its index.
         WBNodeProxy    proxy = (WBNodeProxy)parent.getContext()
                                                   .getNodeProxy()
                                                   .streamToObject(istr);

         proxy.setOriginator(istr.getOriginatorId());
         istr.getContext().getObjectManager().setObjectInMap(proxy,
            proxy.getObjectID(), false);
         proxy.setParent(parent);
         add(proxy);
      }
   }

   public void objectToStream(WBOutputStream ostr)
                       throws Exception {
      // The count is written as a short, matching the readShort in streamToObject.
      ostr.writeShort(size());

      for (Iterator iter = iterator(); iter.hasNext();) {
         WBNode    node = (WBNode)iter.next();

         if (node instanceof WBNode) {
            WBNodeProxy.nodeToStream(ostr, node);
         } else if (node instanceof WBNodeProxy) {
            node.objectToStream(ostr);
         }
      }
   }

   public String streamToString(WBInputStream istr) {
      StringBuffer    buf = new StringBuffer();

      try {
         int       nodeCount =
            WBUtils.readShort(istr, "WBNodeList string reads count");

         for (int i = 0; i < nodeCount; i++) {
            // Uses the context of the list's own parent, not a parameter. A read failure is
            // appended to the text instead of being thrown.
            buf.append(parent.getContext().getNodeProxy().streamToString(istr));

            if (i < (nodeCount - 1)) {
               buf.append(", ");
            }
         }
      } catch (Exception e) {
         buf.append(" exception: " + e.getMessage());
      }

      return buf.toString();
   }

   public synchronized String toString() {
      StringBuffer    buf = new StringBuffer();

      buf.append("NodeList: realSize=" + size() + ", maxKnownIndex: " +
         maxKnownIndex);

      for (Iterator iter = iterator(); iter.hasNext();) {
         buf.append(", " + iter.next());
      }

      return buf.toString();
   }
}
