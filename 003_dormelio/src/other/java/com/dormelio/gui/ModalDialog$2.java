package com.dormelio.gui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

class ModalDialog$2 extends ModalDialog.QueuedRequest {

    Component
    initFocus;

    Class
    initFocusClass;

    int
    focusWeight;

    private final Object
    focus;

    final JOptionPane
    opt;

    private final Component
    parentComponent;

    private final String
    title;

    final int
    timeout;

    ModalDialog$2 (
        boolean doOnSwing, Object f, final JOptionPane anOpt, Component pc,
        String  aTitle, int to )
    {
        super(doOnSwing);
        this.focus = f;
        this.opt = anOpt;
        this.parentComponent = pc;
        this.title = aTitle;
        this.timeout = to;
        // At most one of initFocus and initFocusClass is set. With a class, initFocus stays null
        // until a search finds a match.
        initFocus = (this.focus instanceof Component) ? (Component) this.focus : null;
        initFocusClass = (this.focus instanceof Class) ? (Class) this.focus : null;
        focusWeight = Integer.MAX_VALUE;
    }

/**
 * <i>Implementation method:</i> finds the initial focus component somewhere
 * in the component hierarchy starting at <code>cmp</code>.
 *
 *  @param cmp the component that is being tested. All of its descendants or
 *  children are recursively searched, too. */
    final void findInitFocusComponent (Component cmp)
    {
        if (initFocusClass == null)
            findInitFocusComponentByWeight(cmp);
        else
            findInitFocusComponentByClass(cmp);
    }

/**
 * <i>Implementation method:</i> finds the initial focus component somewhere
 * in the component hierarchy starting at <code>cmp</code> using component
 * weights.
 *
 *  @param cmp the component that is being tested. All of its descendants or
 *  children are recursively searched, too. */
    private void findInitFocusComponentByWeight (Component cmp)
    {
        int cur = ModalDialog.getInputPriority(cmp);
        // Strictly greater, so on a tie the first component in depth-first order wins. The root is
        // always taken first; for example, a label (1) followed by an editable field (10) ends on
        // the field.
        if ((cur > focusWeight) || (initFocus == null))
        {
            initFocus = cmp;
            focusWeight = cur;
        }

        if (cmp instanceof Container)
        {
            Component[] list = ((Container) cmp).getComponents();
            for (int ix = 0; ix < list.length; ix++)
                findInitFocusComponentByWeight(list[ix]);
        }
    }

/**
 * <i>Implementation method:</i> finds the initial focus component somewhere
 * in the component hierarchy starting at <code>cmp</code> using component
 * class.
 *
 *  @param cmp the component that is being tested. All of its descendants or
 *  children are recursively searched, too. */
    private void findInitFocusComponentByClass (Component cmp)
    {
        // The first match in depth-first order wins. The MAX_VALUE weight tells the loops above to
        // stop.
        if (initFocusClass.isInstance(cmp))
        {
            initFocus = cmp;
            focusWeight = Integer.MAX_VALUE;
            return;
        }

        if (cmp instanceof Container)
        {
            Component[] list = ((Container) cmp).getComponents();
            for (int ix = 0; ix < list.length; ix++)
            {
                findInitFocusComponentByClass(list[ix]);
                if (initFocus != null && focusWeight == Integer.MAX_VALUE)
                    return;
            }
        }
    }

    public void run ()
    {
        // createDialog yields a modal dialog. The listener is added before it is shown so that its
        // opened and activated events are caught.
        final JDialog dlg = opt.createDialog(parentComponent, title);
        dlg.addWindowListener(new ModalDialog$3(this, dlg));

        // Replaces the location createDialog chose.
        ModalDialog.positionWindow(dlg, parentComponent);

        boolean invalid = false;
        do
        {
            // The lock is taken for each showing of the dialog; show() blocks until the dialog is
            // hidden.
            revealLockID = ModalDialog.acquireRevealLock();
            try
             { dlg.show(); }
            finally
            {
                // The token field is cleared before the release, and the revealer timer does the
                // same check. Whichever path runs second sees zero and does not release the token
                // again.
                int tmp = revealLockID;
                if (tmp != 0)
                {
                    revealLockID = 0;
                    ModalDialog.releaseRevealLock(tmp);
                }
            }

            if (opt.getWantsInput())
                result = opt.getInputValue();
            else
                result = opt.getValue();

            // A rejected result shows the same dialog again, and it is disposed only once a result
            // is accepted.
            if (verifier != null)
                invalid = !verifier.verify(result, verifierContext);
        } while (invalid);

        dlg.dispose();
    }
}
