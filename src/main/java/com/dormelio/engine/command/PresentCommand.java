package com.dormelio.engine.command;

import com.dormelio.engine.model.PresentableContent;

/**
 * Presents content (a module) to everyone in the session, or locally only.
 */
public interface PresentCommand extends Command
{
    /**
     * @return the contents that can be presented now
     */
    PresentableContent[] getAvailableContent();

    /**
     * @param content the content to present, one of {@link #getAvailableContent()}
     */
    void setContent(PresentableContent content);

    /**
     * @param presentLocally true to present to oneself only, false to present to everyone
     */
    void setPresentLocally(boolean presentLocally);
}
