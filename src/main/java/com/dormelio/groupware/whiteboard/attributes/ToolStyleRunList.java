package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.subattributes.AbstractSubAttribute;
import com.dormelio.groupware.whiteboard.attributes.subattributes.StyleRunSubAttribute;

/**
 * Keeps style runs (offset, length, style id) over a text document and moves them as text is
 * inserted, removed or restyled. New runs are appended at the end, so the list is not kept in
 * offset order.
 */
public class ToolStyleRunList extends AbstractAttributeList
{
    private static final String toolName = "TOOLSTYLERUNLIST";

    public ToolStyleRunList (WhiteboardContext context)
    {
        super (context);
    }

    public ToolStyleRunList (WhiteboardContext context, String toolName)
    {
        super (context, toolName);
    }


    public void insertUpdate (int offset, int length, int styleId, int docLen)
    {
        // With no runs yet, the inserted text simply becomes the first run.
        if (attributeList.size() == 0)
        {
            StyleRunSubAttribute firstRun =
                new StyleRunSubAttribute (context, getName(), offset, length, styleId);
            attributeList.add(firstRun);
            notifyVisibleChange();
            setAttributeChanged();
            notifySizingChange();
            notifyAttributeChange();
            return;
        }

        int endPos = offset + length;
        int newOffset = 0;
        boolean updated = false;

        // The loop walks a snapshot, so runs added inside it are not visited again.
        Object[] attributes = attributeList.toArray();

        for (int i = attributes.length - 1; i >= 0; i--)
        {
            StyleRunSubAttribute sa = (StyleRunSubAttribute) attributes[i];
            int saEndPos = sa.getOffset() + sa.getLength();
            if (saEndPos < offset)
            {
                // before insertion point - nothing to do
            }
            else if (saEndPos == offset)
            {
                if (sa.getSaId() == styleId)
                {
                    sa.setLength(sa.getLength() + length);
                    attributeList.set(i, sa);
                }
                else
                {
                    // different color
                    StyleRunSubAttribute colorChange =
                        new StyleRunSubAttribute (context, sa.getName(), offset,
                            length, styleId);
                    attributeList.add(colorChange);
                }
                updated = true;
            }
            else if (sa.getOffset() < offset && saEndPos > offset)
            {
                if (sa.getSaId() != styleId)
                {
                    // split old attribute and add new one
                    StyleRunSubAttribute colorChange = new StyleRunSubAttribute
                        (context, sa.getName(), offset, length, styleId);
                    attributeList.add(colorChange);

                    int oldSaLength = sa.getLength();
                    sa.setLength(offset - sa.getOffset());
                    attributeList.set(i, sa);

                    int newLen = oldSaLength - sa.getLength();
                    StyleRunSubAttribute saNew = new StyleRunSubAttribute (context,
                        sa.getName(), endPos, newLen, sa.getSaId());
                    attributeList.add(saNew);
                }
                else
                {
                    // add inserted text to old attribute
                    sa.setLength(sa.getLength() + length);
                    attributeList.set(i, sa);
                }
                updated = true;
            }
            else if (sa.getOffset() >= offset)
            {
                // typed ahead - move one up
                newOffset = sa.getOffset() + length;
                if (newOffset > docLen)
                {
                    attributeList.remove(i);
                }
                else
                {
                    sa.setOffset(newOffset);
                    attributeList.set(i, sa);
                }
                updated = true;
            }
        }
        // If no run was touched, the text gets its own run.
        if (!updated)
        {
            // push new attribute - special case
            StyleRunSubAttribute sa =
                new StyleRunSubAttribute (context, getName(), offset, length, styleId);
            attributeList.add(sa);
        }
        notifyVisibleChange();
        setAttributeChanged();
        notifySizingChange();
        notifyAttributeChange();
    }

    /**
     * Shifts and stretches runs for inserted text without creating any runs. Unlike insertUpdate,
     * a run is lengthened only when it extends strictly past endPos, and a run ending exactly at
     * the offset is left alone.
     */
    public void updateExisting (int offset, int length, int docLen)
    {
        if (attributeList.size() == 0)
        {
            // no attributes, nothing to do
            return;
        }

        int endPos = offset + length;
        int newOffset = 0;
        boolean updated = false;

        Object[] attributes = attributeList.toArray();

        for (int i = attributes.length - 1; i >= 0; i--)
        {
            StyleRunSubAttribute sa = (StyleRunSubAttribute) attributes[i];
            int saEndPos = sa.getOffset() + sa.getLength();
            if (saEndPos < offset)
            {
                // before insertion point - nothing to do
            }
            else if (saEndPos == offset)
            {
                // nothing to do - we are at boundary
            }
            else if (sa.getOffset() < offset && saEndPos > endPos)
            {
                // inside attribute - lengthen
                sa.setLength(sa.getLength() + length);
                attributeList.set(i, sa);
                updated = true;
            }
            else if (sa.getOffset() >= offset)
            {
                // typed ahead - move one up
                newOffset = sa.getOffset() + length;
                if (newOffset > docLen)
                {
                    attributeList.remove(i);
                }
                else
                {
                    sa.setOffset(newOffset);
                    attributeList.set(i, sa);
                }
                updated = true;
            }
        }
        // Notices are sent only when some run changed.
        if (updated)
        {
            notifyVisibleChange();
            setAttributeChanged();
            notifySizingChange();
            notifyAttributeChange();
        }
    }

    /**
     * When a section of text is deleted, the remaining attribute runs must be
     * redrawn. If the old run is over the deleted section, it is shortened by
     * the amount deleted.
     *
     * @param offset the position in the document of the changed text
     * @param length the length of the changed text
     */
    public void removeUpdate ( int offset, int length )
    {
        int endPos = offset + length;
        int newOffset = 0;
        int newLength = 0;
        boolean updated = false;

        Object[] attributes = attributeList.toArray();

        // Walks backwards so that removing entry i does not shift the entries still to be visited.
        for (int i = attributes.length - 1; i >= 0; i--)
        {
            StyleRunSubAttribute sa = (StyleRunSubAttribute) attributes[i];
            int saEndPos = sa.getOffset() + sa.getLength();
            if (saEndPos < offset)
            {
                // before deletion point
            }
            else
            {
                if (sa.getOffset() > endPos)
                {
                    // move one down
                    newOffset = sa.getOffset() - length;
                    sa.setOffset(newOffset);
                    attributeList.set(i, sa);
                }
                else if (isInRange(sa.getOffset(), offset, endPos))
                {
                    if (saEndPos <= endPos)
                    {
                        // inside deletion - delete StyleRun
                        attributeList.remove(i);
                    }
                    else
                    {
                        // shorten length and move
                        newOffset = offset;
                        // For example, deleting 4 characters at 5 (endPos 9) from a run at 7 with
                        // length 6 leaves a run at 5 with length 4, which is the surviving text
                        // 9..13 moved down.
                        newLength = sa.getLength() - (endPos - sa.getOffset());
                        sa.setOffset(newOffset);
                        sa.setLength(newLength);
                        attributeList.set(i, sa);
                    }
                }
                else if (isInRange(offset, sa.getOffset(), saEndPos))
                {
                    // For a run that starts before the deletion, it shrinks by the whole deleted
                    // length if the deletion ends inside it, or else by the part from offset to
                    // the run end. For example, a run at 0 with length 10 and a deletion at 8 with
                    // length 5 give length 8.
                    if (endPos <= saEndPos)
                    {
                        // shorten length
                        newLength = sa.getLength() - length;
                    }
                    else
                    {
                        // shorten length more
                        newLength = sa.getLength() - (saEndPos - offset);
                    }
                    sa.setLength(newLength);
                    attributeList.set(i, sa);
                }
                // Set for every run that does not end before the offset, even if no branch changed
                // it.
                updated = true;
            }
        }
        if (updated)
        {
            notifyVisibleChange();
            setAttributeChanged();
            notifySizingChange();
            notifyAttributeChange();
        }
    }

    /**
     * When the style attribute changes (color or font, for example), rearrange
     * the attributes for the full length of the selection.
     *
     * There are five conditions:
     *
     * 1) There are no attributes.
     *      This is easy, create a new attribute for the selection.
     * 2) The selection falls into an old attribute, like this:
     *          old style              old  style
     *              :------------|-----------:
     *                        select
     *      In this case, reduce the length of the style before the selection,
     *      create a style for the selection, and a third one after.
     * 3) An older style falls entirely inside the selection:
     *                              select
     *              :------------|-----------:----------:-------------:
     *          old style              old style      old style
     *      In this case, the old style takes over the position, length and
     *      style of the selection.
     * 4) The selection starts outside of an older style and ends inside:
     *              select
     *              :------------:-----------|----------:
     *          new style      old style
     *      In this case, create a new style for the selection, move the start
     *      of the old style to the end of the selection, and reduce the length.
     * 5) The selection starts inside of an older style and ends outside:
     *                           select
     *                       :----------|----------:-------------:
     *               old style                new style         old style
     *      In this case, reduce the end of the old style and create a new
     *      style for the selection.
     *
     * @param offset the position in the document of the changed text
     * @param length the length of the changed text
     * @param styleId the new style that has been applied
     */
    public void changeUpdate ( int offset, int length, int styleId )
    {
        if (attributeList.size() == 0)
        {
            // empty list - 1st attribute
            StyleRunSubAttribute firstRun =
                new StyleRunSubAttribute (context, getName(), offset, length, styleId);

            attributeList.add(firstRun);
            notifyVisibleChange();
            setAttributeChanged();
            notifySizingChange();
            notifyAttributeChange();

            return;
        }

        int endPos = offset + length;
        boolean updated = false;

        Object[] attributes = attributeList.toArray();

        for (int i = 0; i < attributes.length; i++)
        {
            StyleRunSubAttribute sa = (StyleRunSubAttribute) attributes[i];
            int saEndPos = sa.getOffset() + sa.getLength();
            if (saEndPos < offset)
            {
                // before selection
            }
            else
            {
                // The run is rewritten to cover exactly the selection with the new style.
                if (sa.getOffset() >= offset && saEndPos <= endPos) // case 3
                {
                    // sa falls inside selection - old colors obliterated
                    sa.setOffset(offset);
                    sa.setLength(length);
                    sa.setSaId(styleId);
                    attributeList.set(i, sa);
                    updated = true;
                }
                else if (sa.getOffset() < offset && saEndPos > endPos) // case 2
                {
                    // entirely inside sa, split and insert new style
                    if (sa.getSaId() != styleId)
                    {
                        // split this up
                        // add new one for selection
                        StyleRunSubAttribute colorChange = new StyleRunSubAttribute
                            (context, sa.getName(), offset, length, styleId);
                        attributeList.add(colorChange);
                        // shorten old one
                        sa.setLength(offset - sa.getOffset());
                        attributeList.set(i, sa);
                        // add new one from end of selection
                        StyleRunSubAttribute saNew = new StyleRunSubAttribute (context,
                            sa.getName(), endPos, saEndPos - endPos, sa.getSaId());
                        attributeList.add(saNew);
                    }
                    updated = true;
                }
                else if (sa.getOffset() < offset && isInRange(saEndPos, offset, endPos)) // case 5
                {
                    // spanning more than one attribute
                    if (sa.getSaId() == styleId)
                    {
                        // simply lengthen
                        sa.setLength(sa.getLength() + (endPos - saEndPos));
                        attributeList.set(i, sa);
                    }
                    else
                    {
                        // shorten this one, add new one for selection
                        sa.setLength(offset - sa.getOffset());
                        attributeList.set(i, sa);
                        StyleRunSubAttribute colorChange = new StyleRunSubAttribute
                            (context, sa.getName(), offset, length, styleId);
                        attributeList.add(colorChange);
                    }
                    updated = true;
                }
                else if (isInRange(sa.getOffset(), offset, endPos) && saEndPos > endPos) // case 4
                {
                    // beginning entirely inside
                    if (sa.getSaId() == styleId)
                    {
                        // extend start back to the selection
                        sa.setOffset(offset);
                        // saEndPos was taken before any change, so this keeps the old end while
                        // the start moves back.
                        sa.setLength(saEndPos - offset);
                        attributeList.set(i, sa);
                    }
                    else
                    {
                        // different styles - separate and split
                        // add text after selection back in as style
                        sa.setLength(saEndPos - endPos); // length of end after selection
                        // Both setters use saEndPos from before the change, so their order does
                        // not matter.
                        sa.setOffset(endPos); // after selection
                        attributeList.set(i, sa);
                        // add new style for selection
                        StyleRunSubAttribute colorChange = new StyleRunSubAttribute
                            (context, sa.getName(), offset, length, styleId);
                        attributeList.add(colorChange);
                    }
                    updated = true;
                }
            }
        }

        if (!updated)
        {
            // no existing run touched by the selection - add a new one
            StyleRunSubAttribute sa =
                new StyleRunSubAttribute (context, getName(), offset, length, styleId);
            attributeList.add(sa);
        }
        notifyVisibleChange();
        setAttributeChanged();
        notifySizingChange();
        notifyAttributeChange();
    }

    @Override
    public void setAttribute (AbstractSubAttribute attribute)
    {
        // Appends as is, without notices or merging with neighbouring runs.
        attributeList.add(attribute);
    }

    @Override
    public AbstractSubAttribute attributeFactory ()
    {
        return new StyleRunSubAttribute (context);
    }

}
