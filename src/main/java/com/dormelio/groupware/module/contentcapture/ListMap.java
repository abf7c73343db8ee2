/*
 * Keeps key–value pairs in insertion order with lookup by key. A HashMap maps each key to its node
 * in a doubly linked list that runs between two sentinel nodes. add appends a new key or moves an
 * existing one to the end, removeFirst takes the oldest entry, and remove and removeElement drop
 * an entry by key. Public methods synchronize on the instance, which keeps the map and the list in
 * step.
 */
package com.dormelio.groupware.module.contentcapture;

import java.util.HashMap;

public class ListMap {
    private HashMap map;
    /**
     * The head and tail sentinels hold no key, so every real node always has non-null neighbours
     * and the list code never checks for the ends.
     */
    private ListElement listHead = new ListElement(null, null);
    private ListElement listTail = new ListElement(null, null);

    public ListMap() {
        map = new HashMap();

        listHead.setNext(listTail);
        listHead.setPrevious(null);
        listTail.setNext(null);
        listTail.setPrevious(listHead);
    }

    /**
     * Adds the object to the list or moves it to the end.
     * @param key Usage is same as Map interface
     * @param value See above
     */
    public synchronized void add(Object key, Object value) {
        ListElement element = (ListElement)map.get(key);

        if (element == null) {
            element = new ListElement(key, value);
            map.put(key, element);
        } else {
            // An existing node is reused, so it keeps its first value and the new value is
            // dropped; only its position changes.
            listRemove(element);
        }

        listAdd(element);
    }

    public synchronized boolean contains(Object object) {
        return map.containsKey(object);
    }

    public synchronized boolean isEmpty() {
        return map.isEmpty();
    }

    private void listAdd(ListElement element) {
        element.setPrevious(listTail.getPrevious());
        element.setNext(listTail);
        listTail.getPrevious().setNext(element);
        listTail.setPrevious(element);
    }

    private void listRemove(ListElement element) {

        if (element != null) {
            // Unlinks the node from its neighbours and clears its own links, so a removed node
            // holds no references into the list.
            element.getPrevious().setNext(element.getNext());
            element.getNext().setPrevious(element.getPrevious());
            element.setPrevious(null);
            element.setNext(null);
        }
    }

    public synchronized Object remove(Object key) {
        ListElement element = removeElement(key);
        return element == null ? null : element.getValue();
    }

    public synchronized ListElement removeElement(Object key) {
        ListElement element = (ListElement)map.remove(key);

        if (element != null) {
            listRemove(element);
        }

        return (element);
    }

    public synchronized ListElement removeFirst() {
        // The list is empty when the map is empty; otherwise the node after the head is the oldest
        // entry.
        if (isEmpty()) {
            return null;
        }

        ListElement element = listHead.getNext();
        map.remove(element.getKey());
        listRemove(element);
        return (element);
    }

    public class ListElement {
        private Object key;
        private ListElement next = null;
        private ListElement previous = null;
        private Object value;

        public ListElement(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        public Object getKey() {
            return key;
        }

        public ListElement getNext() {
            return next;
        }

        private void setNext(ListElement next) {
            this.next = next;
        }

        public ListElement getPrevious() {
            return previous;
        }

        private void setPrevious(ListElement previous) {
            this.previous = previous;
        }

        public Object getValue() {
            return value;
        }
    }
}
