package com.dormelio.gui.dnd;

import com.dormelio.util.Debug;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DataFlavorManager
 * 
 */
public class DataFlavorManager 
{
    /** A mapping of all data flavors supported and the drop helper that
     * handles it.
     */
    private Map dataFlavors = new HashMap();

    /**
     * list of PrioritizedDataFlavor
     */
    private List priorityList = new ArrayList();

    /**
     * comparator used for the priorityList
     */
    private PriorityComparator comparator = new PriorityComparator();

    /**
     * default constructor
     */
    public DataFlavorManager()
    {
    }

    /**
     * setDataFlavorsMap
     *
     * @param dataFlavors a Map
     */
    public void setDataFlavorsMap(Map dataFlavors)
    {
        // Replaces the helper map only; priorityList is left unchanged.
        this.dataFlavors = dataFlavors;
    }

    /**
     * getDataFlavorsMap
     *
     * @return Map
     */
    public Map getDataFlavorsMap()
    {
        // Returns the live map, so changes to it change which flavors are supported.
        return dataFlavors;
    }

    /**
     * getDataFlavor
     *
     * @return Set
     */
    public Set getDataFlavors()
    {
        // A live key set view of the map, not a copy.
        return dataFlavors.keySet();
    }

    /**
     * getDropHelpers
     *
     * @return Collection
     */
    public Collection getDropHelpers()
    {
        return dataFlavors.values();
    }


    /**
     * addDataFlavor
     *
     * @param dataFlavor a DataFlavor
     * @param dropHelper a DropHelperInterface
     * @param priority the priority of the flavor, only used when greater than 0
     */
    public void addDataFlavor(DataFlavor dataFlavor, DropHelperInterface dropHelper,
                              int priority)
    {
        // Registering a flavor again replaces its helper.
        dataFlavors.put(dataFlavor, dropHelper);
        // Only positive priorities enter priorityList. Once it holds any entry, chooseBestFlavor
        // considers prioritized flavors only, so a flavor added with 0 or less is then never
        // chosen.
        if (priority > 0) {
            // The copy is built from the full MIME string, which carries the representation class,
            // so it equals the registered flavor under DataFlavor.equals.
            PrioritizedDataFlavor pdf = new PrioritizedDataFlavor(this,
                    dataFlavor.getMimeType(), dataFlavor.getHumanPresentableName(), priority);
            // Adding the same flavor twice with a priority leaves two entries.
            priorityList.add(pdf);
            // sort ascending DataFlavor against the priority.
            Collections.sort(priorityList, comparator);
        }
    }

    /**
     * removeDataFlavor
     *
     * @param dataFlavor a DataFlavor
     */
    public void removeDataFlavor(DataFlavor dataFlavor)
    {
        // Removes the helper and any priorityList entry for this flavor.
        dataFlavors.remove(dataFlavor);
        for (Iterator it = priorityList.iterator(); it.hasNext(); ) {
            if (((DataFlavor)it.next()).equals(dataFlavor)) {
                it.remove();
            }
        }
    }

    /**
     * getDropHelper
     *
     * @param dataFlavor a DataFlavor
     * @return the DropHelperInterface associated with dataFlavor
     */
    public DropHelperInterface getDropHelper(DataFlavor dataFlavor)
    {
        return (DropHelperInterface)dataFlavors.get(dataFlavor);
    }

    /**
     * is one of these dataflavor supported?
     *
     * @param incomingDataFlavors a List of DataFlavors
     * @return true if one is supported, false if none is
     */
    public boolean isFlavorSupported(List incomingDataFlavors)
    {
        try {
            for (Iterator it = getDataFlavors().iterator(); it.hasNext(); ) {
                DataFlavor dataFlavor = (DataFlavor)it.next();
                // Any registered flavor counts here, prioritized or not.
                if (incomingDataFlavors.contains(dataFlavor)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Debug.exception(this, "chooseBestFlavor", e, true);
        }

        return false;
    }

    /**
     * Pick the best data flavor from this list of incoming flavors,
     * they are in order of "most descriptive" to "least descriptive"
     *
     * @param incomingDataFlavors incomingDataFlavors
     * @return a DataFlavor
     */
    public DataFlavor chooseBestFlavor(DataFlavor[] incomingDataFlavors)
    {
        try {
            // Without priorities, the offered order alone decides: the first offered flavor that
            // has a helper wins.
            if (priorityList.isEmpty()) {
                return chooseBestFlavor(incomingDataFlavors, dataFlavors.keySet());
            }
            // build a list of PrioritizedDataFlavor with same priority
            // Look for the DataFlavor with the highest priority.
            List singlePrList = new ArrayList();
            int priority = -1;   // priority of the singlePrList
            // priorityList is sorted ascending, so groups of equal priority are tried from the
            // smallest number up, and the first group holding any offered flavor wins. Example:
            // text at 1, image at 2, offered [image, text]: group 1 is tried first and text is
            // returned.
            for (Iterator it = priorityList.iterator(); it.hasNext(); ) {
                PrioritizedDataFlavor pdf = (PrioritizedDataFlavor)it.next();
                // The starting value -1 never equals a stored priority, since only positive ones
                // are stored, so the first entry always opens a group.
                if (priority != pdf.getPriority()) {
                    if (!singlePrList.isEmpty()) {
                        // look for a supported dataflavor for the 
                        // singlePrList having the highest priority
                        DataFlavor df = chooseBestFlavor(incomingDataFlavors,
                                                         singlePrList);
                        // is a DataFlavor has been found, stop this method
                        if (df != null) {
                            return df;
                        }
                        else {
                            // continue on looking for another priority.
                            singlePrList.clear();
                        }
                    }
                    // create a new singlePrList
                    singlePrList.add(pdf);
                    priority = pdf.getPriority();
                }
                else {
                    singlePrList.add(pdf);
                }
            }

            // look for the last singlePrList
            if (singlePrList.isEmpty()) {
                return null;
            }
            else {
                return chooseBestFlavor(incomingDataFlavors, singlePrList);
            }
        } catch (Exception e) {
            Debug.exception(this, "chooseBestFlavor", e, true);
        }

        return null;
    }

    /**
     * Pick the best data flavor from this list of incoming flavors,
     * they are in order of "most descriptive" to "least descriptive"
     *
     * @param incomingFlavors incomingFlavors
     * @param targetFlavors the flavors we are looking for
     * @return a DataFlavor
     */
    private DataFlavor chooseBestFlavor(DataFlavor[] incomingFlavors,
                                        Collection targetFlavors)
    {
        // Within a target set the offered order decides. The offered instance is returned, not the
        // registered one, so helper lookup relies on DataFlavor equals and hashCode.
        for (int i = 0; i < incomingFlavors.length; i++) {
            if (targetFlavors.contains(incomingFlavors[i])) {
                return incomingFlavors[i];
            }
        }
        return null;
    }




    // ================ INNER CLASS ====================
    static class PrioritizedDataFlavor extends DataFlavor {

        private int priority;

        private final DataFlavorManager dataFlavorManager;

        public PrioritizedDataFlavor(DataFlavorManager dataFlavorManager,
                                     String mimeType,
                                     String humanPresentableName,
                                     int priority) {
            super(mimeType, humanPresentableName);
            this.dataFlavorManager = dataFlavorManager;
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }
    }



    /**
     * Comparator used to sort ascending all PrioritizedDataFlavor
     * according to their priority
     */
    class PriorityComparator implements Comparator
    {

        /**
         * Orders by ascending priority number, which chooseBestFlavor relies on to try groups from
         * the smallest number up.
         */
        public int compare(Object o1, Object o2)
        {
            int p1 = ((PrioritizedDataFlavor)o1).getPriority();
            int p2 = ((PrioritizedDataFlavor)o2).getPriority();

            if (p1 == p2) {
                if (((DataFlavor)o1).equals((DataFlavor)o2)) {
                    return 0;
                }
                else {
                    return 1;
                }
            }
            else {
                return p1 - p2;
            }
        }
    }

}
