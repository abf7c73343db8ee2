package com.dormelio.groupware.module;

import com.dormelio.jinx.Client;

import java.awt.Frame;

import javax.swing.Icon;

/**
 * A view of the stage that a {@link ClientModule} shows (e.g. the web tour, application sharing),
 * as the presentation layout takes what may be presented: a module of the view mode's name
 * (<code>WebTour</code>), with the title and icon of the module that shows it, its owner. It has no
 * window of its own: its content is the stage's, which the view module switches to it for those
 * who follow its presentation.
 */
public class PresentableView extends com.dormelio.groupware.ModuleAdapter
{
    private final Object owner;

    public PresentableView(Object owner, String name, String title, Icon icon)
    {
        super(name);
        this.owner = owner;
        registerTitle(title);
        registerIcon(icon);
    }

    /**
     * The module that shows this view, which the newer presentation API hands out as presented.
     */
    public Object getOwner()
    {
        return owner;
    }

    public void configure(Client client, Frame parentFrame)
    {
    }

    public void configure()
    {
    }

    public boolean setVisible(boolean visible)
    {
        return true;
    }

    public boolean isContentVisible()
    {
        return true;
    }
}
