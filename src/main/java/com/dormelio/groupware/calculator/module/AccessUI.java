package com.dormelio.groupware.calculator.module;

import com.dormelio.groupware.ApplicationBean;

/**
 * Runnable that adjusts the enabled states of the various UI components as
 * needed to adjust what actions on which the current user may perform.
 *
 */
class AccessUI implements Runnable
{
    private final CalculatorBean bean;

    boolean write;
    boolean chair;

    boolean locked;

    /**
     * Construct an <code>AccessUI</code> Runnable that will adjust the
     * enabled states of the UI components of the specified calculator.
     *
     * @param bean the calculator whose UI components are adjusted
     * @param write whether the current user holds write access
     * @param chair whether the current user holds the chair access
     * @param locked whether the calculator is currently locked by the chair
     */
    public AccessUI(CalculatorBean bean, boolean write, boolean chair, boolean locked)
    {
        this.bean = bean;
        this.write = write;
        this.chair = chair;
        this.locked = locked;
    }

    /**
     * Perform necessary work to adjust the enabled states of the UI.
     */
    public void  run()
    {
        //////////////////////////////////////////////////////////////////////////
        // If current user lacks write access, the show-point mode is selected
        // and the graph's click and drag actions are reset to mode 0.
        if (!write)
        {
            // Show-point is selected before line 72 disables it, so a user without write access
            // stays in show-point mode and cannot switch away.
            bean.showPoint.setSelected(true);
            bean.graph.setClickAction(0);
            bean.graph.setDragAction(0);
        }
        // With write access and show-point mode selected, the graph's click
        // and drag actions are set to mode 3.
        else
        {
            // With write access, click and drag actions change only when show-point is selected;
            // any other selected mode keeps its current actions.
            if (bean.showPoint.isSelected())
            {
                bean.graph.setClickAction(3);
                bean.graph.setDragAction(3);
            }
        }

        // The lock button is only available to the chair user and only then if
        // the channel is up.
        bean.lock.setEnabled(chair && ((ApplicationBean) bean).getChannel().isUp());
        // The lock button's selection always mirrors the locked flag, even when the button is
        // disabled for a non-chair user or a down channel.
        bean.lock.setSelected(locked);

        // These modification actions always have the same enabled state as the
        // current write access state.
        bean.zoomIn.setEnabled(write);
        bean.zoomOut.setEnabled(write);
        bean.move.setEnabled(write);
        bean.showPoint.setEnabled(write);
        bean.f1.setEnabled(write);
        bean.f2.setEnabled(write);
        bean.grid.setEnabled(write);
        bean.xMin.setEnabled(write);
        bean.xMax.setEnabled(write);
        bean.yMin.setEnabled(write);
        bean.yMax.setEnabled(write);
        bean.center.setEnabled(write);
        bean.stdLayout.setEnabled(write);

        // The context selector is available to all users when unlocked, and
        // only the chair may use it while locked.
        bean.selectContext.setEnabled(!locked || chair);
    }
}
