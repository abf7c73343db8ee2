package com.dormelio.cluster;

/**
 * A cluster message published to the nodes of a cluster on a "Gemini." topic through
 * {@link Clustering#sendGeminiEvent}; subclasses carry the event's fields.
 */
public abstract class GeminiEvent extends ClusterMsg
{
    private static final long serialVersionUID = 1L;

    protected GeminiEvent(short version, short... argPairs)
    {
        super(version, argPairs);
    }
}
