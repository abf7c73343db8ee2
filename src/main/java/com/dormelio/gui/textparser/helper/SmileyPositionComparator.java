/*
 * Orders SmileyPosition objects by ascending start position, so sorting puts smileys in text
 * order.
 */
package com.dormelio.gui.textparser.helper;

import java.util.Comparator;

public class SmileyPositionComparator implements Comparator
{

    public int compare(Object o1, Object o2)
    {
        if ((o1 instanceof SmileyPosition) && (o2 instanceof SmileyPosition))
        {
            return ((SmileyPosition) o1).smileyStartPosition - ((SmileyPosition) o2).smileyStartPosition;
        }
        else
        {
            // Any pair that is not two SmileyPositions compares as equal.
            return 0;
        }
    }
}
