package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.ChairProtocol;

import javax.swing.JMenu;

class ViewMenu extends JMenu
{
    private final WhiteboardBean bean;

    ViewMenu(WhiteboardBean bean)
    {
        this.bean = bean;
    }

    /**
     * We show the "Show Viewed Screens" menu item only when we are the chair.
     *
     * @see JMenu#setVisible
     */
    public void setVisible(boolean visible)
    {
        // This is recomputed on every call, so the item follows chair changes, and it is set
        // before the menu itself is shown. bean.context must already be set.
        boolean enable = ChairProtocol.getChair(
            bean.context.getClientList().getConnection()).isMe();

        bean.showViewedScreens.setVisible(enable);
        super.setVisible(visible);
    }

}
