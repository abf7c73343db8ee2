/*
 * Turns a Swing action into a synthetic key-release event that carries a fixed key code, and
 * passes it to the whiteboard context's controller so that key bindings reuse its navigation-key
 * handling.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.interfaces.ControllerPaneInterface;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;

class NavAction extends AbstractAction
{
    final int code;

    private final WhiteboardBean bean;

    NavAction(WhiteboardBean bean, int keyCode)
    {
        this.bean = bean;
        this.code = keyCode;
    }

    public void actionPerformed(ActionEvent actionEv)
    {
        // With no context or no controller there is nowhere to send the key, so the action quietly
        // does nothing.
        if(bean.context == null)
            return;

        ControllerPaneInterface controller = bean.context.getController();
        if(controller == null)
            return;

        Component src = null;
        Object actionSrc = actionEv.getSource();

        // A KeyEvent needs a Component source, so when the action came from a non-component the
        // bean is used as the source.
        if(actionSrc instanceof Component)
            src = (Component)actionSrc;
        else
            src = bean;

        // Modifiers are 0 and the char is undefined, so the controller sees only the stored key
        // code, stamped with the action's time.
        KeyEvent keyEv = new KeyEvent(src, KeyEvent.KEY_RELEASED,
            actionEv.getWhen(), 0, code, KeyEvent.CHAR_UNDEFINED);

        controller.processNavKey(keyEv);
    }
}
