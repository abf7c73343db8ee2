package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.subattributes.AbstractSubAttribute;
import com.dormelio.groupware.whiteboard.attributes.subattributes.SmileySubAttribute;

/**
 * The attribute map for smileys, keyed by pattern.
 */
public class ToolSmileyMap extends AbstractAttributeMap
{
    private static final String toolName = "SMILEYMAP";

    /**
     * Create a new map with the specified context.
     *
     * @param context The specified context.
     */
    public ToolSmileyMap (WhiteboardContext context)
    {
        super (context, toolName);
    }

    /**
     * setAttribute
     *
     * @param attributeKey Object
     */
    public void setAttribute (Object attributeKey)
    {
        // Only String keys are accepted. An existing pattern is ignored, so it keeps its original
        // id.
        if (attributeKey instanceof String && !attributeMap.containsKey(attributeKey))
        {
            String pattern = (String)attributeKey;
            // Any override of attributeFactory must keep returning a SmileySubAttribute, or this
            // cast fails.
            SmileySubAttribute sa = (SmileySubAttribute)attributeFactory();
            sa.setSaId(getNextId());
            sa.setPattern(pattern);
            // The sub-attribute is registered both by pattern and by id; the two maps must stay in
            // step.
            attributeMap.put(attributeKey, sa);
            getAttributeIdMap().put(new Integer(sa.getSaId()), sa);
            notifyVisibleChange();
            setAttributeChanged();
            notifySizingChange();
            notifyAttributeChange();
        }
    }

    /**
     * getAttribute
     *
     * @param attributeKey Object
     * @return AbstractSubAttribute
     */
    public AbstractSubAttribute getAttribute (Object attributeKey)
    {
        // Returns null for an unknown pattern. The cast fails if the map holds another
        // sub-attribute type.
        return (SmileySubAttribute)attributeMap.get(attributeKey);
    }

    /**
     * attributeKeyFactory
     *
     * @param sa AbstractSubAttribute
     * @return Object
     */
    public Object attributeKeyFactory (AbstractSubAttribute sa)
    {
        // The key is the pattern, the same key setAttribute stores under. Other sub-attribute
        // types give null.
        if (sa instanceof SmileySubAttribute)
        {
            String theKey = ((SmileySubAttribute)sa).getPattern();
            return (theKey);
        }
        return (null);
    }

    /**
     * attributeFactory
     *
     * @return AbstractSubAttribute
     */
    public AbstractSubAttribute attributeFactory ()
    {
        return new SmileySubAttribute(context);
    }
}
