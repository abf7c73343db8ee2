/*
 * Maps a feature's window.persistence hint to which window bounds are kept. HintEnum ordinals 1 to
 * 4 select BOUNDS, POSITION, SIZE or NONE, and a missing hint or any other ordinal gives BOUNDS.
 */
package com.dormelio.classroom.swing.location;

import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.hints.HintEnum;

public class WindowInfo
{
    /**
     * Hint keys; only PERSISTENCE_HINT is read in this class.
     */
    public static final String INITIAL_POSITION_HINT = "window.initialPosition";
    public static final String INITIAL_SIZE_HINT = "window.initialSize";
    public static final String PERSISTENCE_HINT = "window.persistence";
    
    protected static enum Persistence
    {
        BOUNDS(1),
        POSITION(2),
        SIZE(3),
        NONE(4);
        int hintOrdinal;
        
        Persistence(int mapping)
        {
            this.hintOrdinal = mapping;
        }
        
        public static Persistence fromHint(Feature f)
        {
            HintEnum value = f.getHintValue(PERSISTENCE_HINT, HintEnum.class);
            if(value == null)
                return BOUNDS;
            
            int ordinal = value.getOrdinal();
            for(Persistence pos: values())
                if(pos.hintOrdinal == ordinal)
                    return pos;
            
            return BOUNDS;
        }
    }
}
