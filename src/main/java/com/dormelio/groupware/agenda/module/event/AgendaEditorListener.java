package com.dormelio.groupware.agenda.module.event;

import java.util.EventListener;

/**
 * Listener for events pertaining to the agenda editor.
 */
public interface AgendaEditorListener
    extends EventListener
{
    /**
     * Called when the status graphic in an agenda node is clicked.
     *
     * @param event agenda editor event
     */
    public void nodeStatusClicked(AgendaEditorEvent event);

    /**
     * Called when an agenda node is clicked.
     *
     * @param event agenda editor event
     */
    public void nodeClicked(AgendaEditorEvent event);

    /**
     * Called when the duration field in an agenda node is clicked.
     *
     * @param event agenda editor event
     */
    public void nodeDurationClicked(AgendaEditorEvent event);

    /**
     * Called when the current indicator has been dragged.
     *
     * @param event agenda editor event
     */
    public void currentIndicatorMoved(AgendaEditorEvent event);

    /**
     * Called when an agenda node has been moved.
     *
     * @param event agenda editor event
     */
    public void nodeMoved(AgendaEditorEvent event);
}
