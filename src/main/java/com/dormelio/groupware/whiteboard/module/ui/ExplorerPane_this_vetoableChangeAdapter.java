/*
 * Relays each vetoable property change event it receives to the explorer pane, so the pane decides
 * whether the change may go ahead.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

/**
 * Forwards vetoable property changes to the explorer pane.
 */
class ExplorerPane_this_vetoableChangeAdapter implements VetoableChangeListener {
    ExplorerPane adaptee;


    ExplorerPane_this_vetoableChangeAdapter(ExplorerPane adaptee) {
        this.adaptee = adaptee;
    }


    @Override
    public void vetoableChange(PropertyChangeEvent e) throws PropertyVetoException {
        // Any PropertyVetoException the pane throws propagates unchanged, signalling a veto to
        // whoever fired the change.
        adaptee.this_vetoableChange(e);
    }
}
